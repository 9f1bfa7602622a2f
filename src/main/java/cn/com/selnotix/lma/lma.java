/*
 * The main Cocos2d-x activity. On creation it overlays a full-screen LMWebView and registers
 * itself with the helper classes that need an activity. It then starts DialogService, and starts
 * PushService and BrotherService from short-lived threads. It stops only DialogService on destroy
 * and routes picker results for request codes 1 to 5 to LMFilePicker.
 */
package cn.com.selnotix.lma;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import cn.com.selnotix.kits.DialogService;
import cn.com.selnotix.kits.KKNotificationService;
import cn.com.selnotix.kits.LMFilePicker;
import cn.com.selnotix.kits.LMPlatformUtils;
import cn.com.selnotix.kits.LMRecordManager;
import cn.com.selnotix.kits.LMSoftwareVersion;
import cn.com.selnotix.kits.LMVoicePlay;
import cn.com.selnotix.kits.LMWebView;

import org.cocos2dx.lib.Cocos2dxActivity;

public class lma extends Cocos2dxActivity{
	
	static
	{
		System.loadLibrary("cocos2dcpp");
	}
	private ProgressDialog mPd;
	private ProgressDialog mDialog;
	/**
	 * Set in onCreate to the most recently created instance and returned by getJavaActivity; it
	 * stays null until the first onCreate.
	 */
	public static Activity actInstance=null;
	
	private LMWebView m_webLayout;
	public NotificationManager notificationManager;

	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        actInstance=this;
        m_webLayout=new LMWebView(this);
        // addContentView layers the web view over the view set up by Cocos2dxActivity.onCreate, so
        // it has to come after super.onCreate.
        actInstance.addContentView(m_webLayout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mPd = new ProgressDialog(this);
        mPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mPd.setMessage("loanding data......");
        
        LMPlatformUtils.setCurrentActivity(this);
        LMSoftwareVersion.setCurrentActivity(this);
        LMFilePicker.setCurrentActivity(this);
        LMVoicePlay.setCurrentActivity(this);
        LMRecordManager.setCurrentActivity(this);
        KKNotificationService.setActivity(this);
        
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        
        //启动 DialogService
        Intent it=new Intent(this,DialogService.class);
        startService(it);
        
        //启动推送服务
        Thread serviceThread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				System.out.print("启动推送服务器");
				Intent pushservice=new Intent(lma.this,PushService.class);
				startService(pushservice);
			}
		});
        serviceThread.start();
        //开启守护服务
        Thread serviceRestart=new Thread(new Runnable() {
			
			@Override
			public void run() {
				System.out.print("侦听服务");
				Intent brotherservice=new Intent(lma.this,BrotherService.class);
		        startService(brotherservice);
			}
		});
        serviceRestart.start();
	} 
    
    /**
     * Returns the static reference, which is null before any onCreate.
     */
    public static Object getJavaActivity(){
		return actInstance;
	}
    
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("MESSAGE_NOTIFICATION_SUCCESS")) {
				System.out.println("MESSAGE_NOTIFICATION_SUCCESS");
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("lma ondestroy");
		Intent it=new Intent(this,DialogService.class);		
		// PushService and BrotherService are not stopped, so they keep running after the activity
		// is destroyed.
		stopService(it);
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("lma onStop");
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("lma","onKeyDown:"+keyCode);
	    // The Cocos2d-x GL view sees keys first; default handling such as the back key only runs
	    // when it declines the key.
	    if (mGLSurfaceView.onKeyDown(keyCode, event)) {
	      return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	
	
	
	/**
	 * Clearing the field lets showProgressDialog create a new dialog on its next call.
	 */
	private void closeProgressDialog() {
		if (mDialog!=null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
		
	}
	public void showProgressDialog() {
		// The null check keeps at most one dialog; the dismiss listener also clears the field when
		// the user cancels, since the dialog is cancelable.
		if (mDialog==null)
		{
			mDialog = new ProgressDialog(this);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.setMessage(" 正在下载，请等待...");
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(true);
			mDialog.setCanceledOnTouchOutside(false);
			/* 对话框关闭后释放引用 */
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDialog = null;
				}
			});
			mDialog.show();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("TAG", "图片："+resultCode);
		// Only request codes 1 to 5 are handled, and other results are dropped; the superclass is
		// not called.
		if (requestCode>=1&&requestCode<=5)
		{
			LMFilePicker.onSelectOK(requestCode,resultCode,data);
		}
	}

}
