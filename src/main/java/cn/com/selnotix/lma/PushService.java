/*
 * Keeps the push socket connection from SocketThreadManager alive in the background, restarting it
 * as network and call state change. onCreate registers one receiver for connectivity and
 * phone-state broadcasts, and another for the app's "cn.com.selnotix.im.broadcast" commands. The
 * connection is requested with sharedInstance and dropped with releaseInstance. Most branches act
 * only while KKapplication.m_Foreground is false: startPushService clears that flag, while
 * stopPushService and onStart set it. onStart also handles restart requests sent by BrotherService
 * and boot starts. relogin retries every 50 seconds until the connection no longer reports
 * failure.
 */
package cn.com.selnotix.lma;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.selnotix.kits.KKapplication;
import cn.com.selnotix.pushnotice.SocketThreadManager;

import java.util.List;

public class PushService extends Service {
	static
	{
		System.loadLibrary("cocos2dcpp");
	}
	public static final String TAG = "PushService";

	public final static int NETWORKTYPE_INVALID = 0;
	public final static int NETWORKTYPE_WIFI = 1;
	public final static int NETWORKTYPE_2G = 2;
	public final static int NETWORKTYPE_3G = 3;
	public final static int NETWORKTYPE_WAP = 4;
	/**
	 * Set by the connectivity receiver to WIFI, 2G for any mobile data, or INVALID when neither is
	 * connected.
	 */
	int mNetWorkType = NETWORKTYPE_INVALID;
	AlarmManager mAlarmManager = null;
	PendingIntent mPendingIntent = null;
	
	/**
	 * Read from the intent in onStart and cleared by startPushService and stopPushService. While
	 * it is true, gaining mobile or Wi-Fi recreates the connection even with m_Foreground set.
	 */
	public boolean bootCompleted;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
        // The base implementation calls onStart, which is where the "push" and "BOOT_COMPLETED"
        // extras are read.
        return super.onStartCommand(intent, flags, startId);  
    } 
    @Override  
    public void onCreate() {  
        super.onCreate(); 
        IntentFilter ITFNetChange = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION); 
        // The same receiver is registered under two filters, so it runs for connectivity and
        // phone-state broadcasts alike and performs the network checks on both.
        registerReceiver(mChangeReceiver, ITFNetChange);
        
        
        IntentFilter filter =new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);  
        filter.setPriority(Integer.MAX_VALUE);  
        //注册广播  
        registerReceiver(mChangeReceiver,filter);
        
        IntentFilter ITFNotice=new IntentFilter("cn.com.selnotix.im.broadcast");
		registerReceiver(mChangePushReceiver, ITFNotice);
        
        Notification notification = new Notification();  
        notification.flags |= Notification.FLAG_NO_CLEAR;  
        notification.flags |= Notification.FLAG_ONGOING_EVENT;  
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;  
        notification.icon = R.drawable.icon;
        // Id 3 keeps this notification distinct from BrotherService's id 2.
        startForeground(3, notification); 
        
        Log.e("TAG", "推送服务启动了push！！");
        if (Build.VERSION.SDK_INT > 9) 
		{
		    // permitAll lifts StrictMode's thread checks for the main thread, so network or disk
		    // work done there is not rejected.
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
       
    }
    //网络切换及电话状态
    BroadcastReceiver mChangeReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("receiver", "My");  
            ConnectivityManager cnnm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
            // Both states default to DISCONNECTED so that a network type for which getNetworkInfo
            // returns null counts as disconnected.
            NetworkInfo.State state_mobile=NetworkInfo.State.DISCONNECTED;  
            NetworkInfo.State state_wifi=NetworkInfo.State.DISCONNECTED;
            if (cnnm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null)
            {
            	state_wifi = cnnm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() ;
            }
            if (cnnm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null)
            {
            	state_mobile = cnnm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() ;    
            }
            
            // Branch choice: Wi-Fi CONNECTED takes the third branch whatever the mobile state is.
            // Wi-Fi not connected with mobile CONNECTED takes the first, and neither connected
            // takes the second. Intermediate states such as CONNECTING count as not connected.
            if(state_wifi != null && state_mobile != null   
                    && NetworkInfo.State.CONNECTED != state_wifi   
                    && NetworkInfo.State.CONNECTED == state_mobile   
                    ){  
                //手机网络连接成功  
                System.out.println("广播接收:"+"手机网络连接成功  ");  
                mNetWorkType = NETWORKTYPE_2G;
                
                // Release followed by sharedInstance is the restart pattern used throughout: the
                // old connection is dropped before a new one is requested over the network that
                // just came up.
                if (!KKapplication.m_Foreground||bootCompleted)
                {
                	//已经后台启动push了、或则是重启push
                	SocketThreadManager.releaseInstance();
                	SocketThreadManager.sharedInstance();
                }
                
            }else if(state_wifi != null && state_mobile != null   
                    && NetworkInfo.State.CONNECTED != state_wifi   
                    && NetworkInfo.State.CONNECTED != state_mobile   
                    ){   
                //手机没有任何的网络  
                System.out.println("广播接收:"+"手机没有任何的网络    ");  
                
                mNetWorkType = NETWORKTYPE_INVALID;
                // With no network, the connection is only dropped; it is requested again when a
                // later broadcast reports Wi-Fi or mobile connected.
                if (!KKapplication.m_Foreground)
                {
                	//已经后台启动push了，如果在前台状态，不做任何的处理
                	SocketThreadManager.releaseInstance();
                }
            }else if(state_wifi != null && NetworkInfo.State.CONNECTED == state_wifi){   
                //无线网络连接成功  
                System.out.println("广播接收:"+"无线网络连接成功    ");  
                mNetWorkType = NETWORKTYPE_WIFI;
                
                if (!KKapplication.m_Foreground||bootCompleted)
                {
                	//已经后台启动push了、或则是重启push
                	SocketThreadManager.releaseInstance();
                	SocketThreadManager.sharedInstance();
                }
            }
			
            String action =intent.getAction();
            
            // Any other action, including connectivity changes, reaches the call-state switch
            // below.
            if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                incomingFlag =false;  
                incoming_number =intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);  
                System.out.println("call OUT:"+incoming_number); 
                
            }  
            else {     //如果是来电  
 
            
            TelephonyManager tm =(TelephonyManager)context.getSystemService(Service.TELEPHONY_SERVICE);         
            
            // Trace of an incoming call in the background: RINGING sets incomingFlag and restarts
            // the connection, OFFHOOK drops it, and IDLE restarts it. OFFHOOK and IDLE do nothing
            // unless a RINGING was seen first.
            switch (tm.getCallState()) {  
                case TelephonyManager.CALL_STATE_RINGING:  
                    incomingFlag =true;//标识当前是来电  
                    incoming_number =intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);  
                    System.out.println("广播接收:"+"来电在响:incoming_number:"+incoming_number);  
                    
                    if (!KKapplication.m_Foreground)
                    {
                    	//已经后台启动push了，如果在前台状态，不做任何的处理
                    	SocketThreadManager.releaseInstance();
                    	SocketThreadManager.sharedInstance();
                    }
                    
                    break;  
                case TelephonyManager.CALL_STATE_OFFHOOK:  
                    if(incomingFlag)  
                    {
                    	 System.out.println("广播接收:"+"接起电话 incoming ACCEPT :"+ incoming_number);
                    	 
                    	 if (!KKapplication.m_Foreground)
                         {
                    		 SocketThreadManager.releaseInstance();
                         }
                    }
                    break;  
                case TelephonyManager.CALL_STATE_IDLE:  
                    if(incomingFlag)  
                    {
                    	System.out.println("广播接收:"+"电话中断 incoming IDLE:"+incoming_number); 
                    	if (!KKapplication.m_Foreground)
                        {
                        	//已经后台启动push了，如果在前台状态，不做任何的处理
                        
                    		SocketThreadManager.releaseInstance();
                    		SocketThreadManager.sharedInstance();
                    		
                        }
                    }
                    break;  
            }   
            }  

		}
	};
	/**
	 * Returns true as soon as any network from getAllNetworkInfo is CONNECTED. It returns false
	 * when the service or the array is null, or when nothing is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {  
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        if (cm != null) {  
            NetworkInfo[] info = cm.getAllNetworkInfo();  
            if (info != null) {  
                for (int i = 0; i < info.length; i++) {  
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {  
                        return true;  
                    }  
                }  
            }  
        }  
        return false;  
    } 
	//推送服务广播
	BroadcastReceiver mChangePushReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, 	Intent intent) {
			String action =intent.getAction();
			if (action.equals("cn.com.selnotix.im.broadcast"))
			{
				// Only the values "startpush", "stoppush" and "relogin" act; any other value is
				// ignored.
				String operator =intent.getStringExtra("operator");
				Log.e("TAG", "operator:"+operator);
				if (operator.equals("startpush"))
				{
					startPushService();
				}else 
					if(operator.equals("stoppush"))
					{
						stopPushService();
					}else 
						if(operator.equals("relogin"))
						{
							//收到此广播，隔一段时间再去重连
							relogin();
						}
			}
		}
		
	};
	
	private static String PUSH_USERNAME="";
	private static String PUSH_PASSWORD="";
	private static String PUSH_HOST="";
	private static String PUSH_PORT="";
	private static String PUSH_ID="";
	
	 /**
	  * These are static, so the RINGING state seen by one broadcast carries over to the OFFHOOK
	  * and IDLE broadcasts that follow.
	  */
	 private static boolean incomingFlag =false;   
	 private static String incoming_number =null;   
	
    @Override  
    public void onStart(Intent intent, int startId) {  
        super.onStart(intent, startId);  
        
        //是否重新启动 socket 连接
        KKapplication.m_Foreground=true;
        // A null intent, as delivered when the system restarts a sticky service, leaves isRestart
        // false and bootCompleted at its previous value.
        boolean isRestart=false;
        if (intent!=null)
        	isRestart =intent.getBooleanExtra("push", false);
        if (isRestart)
        {
        	Log.e("TAG", "isRestart:"+isRestart);
        	 SocketThreadManager.releaseInstance();
        	 SocketThreadManager.sharedInstance();
		
        }
        
        //是否开机启动 socket 连接
        if (intent!=null)
        	bootCompleted=intent.getBooleanExtra("BOOT_COMPLETED", false);
        
        if (bootCompleted)
        {
        	Log.e("TAG", "bootCompleted:"+bootCompleted);
        	// A boot start requests the connection without releasing one first.
        	SocketThreadManager.sharedInstance();
        }
        
    }
   
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Drops any pending relogin retry so the runnable does not run after the service is gone.
    	handler.removeCallbacks(runnable);
    	if (mChangeReceiver!=null)
    		unregisterReceiver(mChangeReceiver);
    	if (mChangePushReceiver!=null)
    		unregisterReceiver(mChangePushReceiver);
    	stopForeground(true);
    	Log.e(TAG, "推送服务销毁！！");
    }
   
    public void startPushService()
    {
    	// Marks the app as in the background so the receivers start managing the connection, then
    	// requests the connection.
    	KKapplication.m_Foreground=false;
    	KKapplication.m_Background=true;
    	bootCompleted=false;
        SocketThreadManager.sharedInstance();
        
    }
    public void stopPushService()
    {
    	// The reverse of startPushService: the receivers stop recreating the connection in most
    	// branches, and the connection is dropped.
    	KKapplication.m_Foreground=true;
    	bootCompleted=false;
    	SocketThreadManager.releaseInstance();
    	
    }
    public void relogin()
    {
    	
    	// The handler was created on the thread that constructed the service, so the retry runs on
    	// that thread 50 seconds after the broadcast.
    	handler.postDelayed(runnable, 50000);
    }
    
    Handler handler=new Handler();
    Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			
			Log.e("TAG", "重连执行=======！");
			SocketThreadManager.releaseInstance();
			    startPushService();
			// isConnectFail decides the loop. If it is false, retries stop; if it is true, another
			// try is posted 50 s later. For example, fail, fail, then success gives tries at 50,
			// 100 and 150 s, and then the loop ends.
			boolean loginresult=SocketThreadManager.sharedInstance().isConnectFail();
			Log.e("TAG", "当前状态为："+loginresult);
		    if (!loginresult)
		    {
		    	Log.e("TAG", "取消定时器！");
		    	handler.removeCallbacks(runnable);
		    }else{
		    	handler.postDelayed(runnable, 50000);
		    }
			
		}
	};
	
    /**
     * Compares class names against the argument, which must be a fully qualified class name. At
     * most 30 running services are examined, and an empty list gives false.
     */
    public boolean isServiceRunning(String servicename){
    	boolean isRunning = false;
    	ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningServiceInfo> serviceList =activityManager.getRunningServices(30);
    	if(serviceList.size()>0){
    		for(int i=0; i<serviceList.size(); i++){
    			ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
    			String localClassName = serviceInfo.service.getClassName();
    			if (localClassName.equals(servicename))
				{
					isRunning=true;
					break;
				}
    		}
    	}else{
    		return false;
    	}
    	return isRunning;
    }
    
    /**
     * Same exact-name scan as in BrotherService, returning false on an empty list.
     */
    public boolean isProcessInfoRunning(String processName){
    	boolean isRunning = false;
    	ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
    	if(processList.size()>0){
    		for(int i=0; i<processList.size(); i++){
    			ActivityManager.RunningAppProcessInfo processInfo = processList.get(i);
    			if(processInfo.processName.equals(processName)){
    				isRunning = true;
    				break;
    			}
    		}
    	}else{
    		return false;
    	}
    	return isRunning;
    }
}
