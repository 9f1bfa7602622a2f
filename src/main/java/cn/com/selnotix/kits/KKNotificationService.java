/*
 * Android service that keeps a push connection alive and turns server packets into notifications.
 * On start it loads credentials from KKapplication.sPref, connects through IMRouter and sends a
 * LOGIN packet. A ThreadFresh thread wakes every 8 seconds and posts LIFE_SEND to the main-thread
 * handler, which sends a heartbeat. Each heartbeat adds one to LIFE_NUM and each LIFE reply in
 * OnDataArrived takes one off; three unanswered heartbeats trigger a close and re-login.
 * mChangeReceiver writes the shared static MY_NET and thStop flags from connectivity and
 * call-state broadcasts, and these flags gate the heartbeat loop.
 */
package cn.com.selnotix.kits;

import android.app.Activity;
import android.app.ActivityManager;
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
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.com.selnotix.notification.CmdPacket;
import cn.com.selnotix.notification.IMRouter;
import cn.com.selnotix.notification.IMRouterNotifyInterface;
import cn.com.selnotix.pushnotice.SocketInputThread;

import java.util.List;

/**
 * 推送Service
 * 
 */
public class KKNotificationService extends Service implements Runnable,IMRouterNotifyInterface {
	// 已发送但尚未收到回应的心跳数
	private static int LIFE_NUM = 0;
	/**
	 * Loop flag for ThreadFresh: onDestroy, loss of every network and answering an incoming call
	 * set it true; the loop only sees it at the top of each 8-second pass.
	 */
	private static boolean thStop = false;
	/**
	 * Credentials and server address are filled in onCreate and read again by the reconnect path
	 * in ThreadFresh.
	 */
	private static String PUSH_USERNAME ="";
	private static String PUSH_PASSWORD ="";
	private static String PUSH_HOST ="";
	private static String PUSH_PORT ="";
	private static String PUSH_ID ="";
	/**
	 * Holds "2G/3G", "WIFI" or "NONETWORD"; the code only ever compares it with "NONETWORD", which
	 * blocks heartbeats and logins.
	 */
	private static String MY_NET ="";

	/**
	 * Built with the constructor, so it is a separate object from the service the system starts;
	 * this object is the one registered with IMRouter for callbacks.
	 */
	private static KKNotificationService instance = new KKNotificationService();

	public static KKNotificationService getInstance(){
		return instance;
	}

	/**
	 * 原来那个Acitiv的指针
	 */
	private static Activity myActivity = new Activity();
	/**
	 * Returning null means the service can only be started, not bound.
	 */
	public IBinder onBind(Intent arg0) {

		return null;
	}

	public void run() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 动态注册一个广播
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// The same receiver is registered under two filters; the single unregisterReceiver in
		// onDestroy removes both.
		registerReceiver(mChangeReceiver, filter);
		//监听电话状态的广播
		IntentFilter filter2 = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Maximum priority puts this receiver first when the phone-state broadcast is delivered in
		// order.
		filter2.setPriority(Integer.MAX_VALUE);
		registerReceiver(mChangeReceiver, filter2);
		
		// Login here and SendLIFE through the handler both do socket work on the main thread, so
		// the thread policy is opened; StrictMode exists only from API 9 on.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		System.out.println(" KKNotificationService service onCreate");

		// Missing keys read as empty strings, which skips the login below.
		PUSH_USERNAME = KKapplication.sPref.getString("USERNAME", "");
		PUSH_PASSWORD = KKapplication.sPref.getString("PASSWORD", "");
		PUSH_HOST = KKapplication.sPref.getString("HOST", "");
		PUSH_PORT = KKapplication.sPref.getString("PORT", "");
		PUSH_ID = KKapplication.sPref.getString("MYID", "");
		System.out.println(" KKNotificationService PUSH_USERNAME:"+ PUSH_USERNAME
				+ " PUSH_HOST:"
				+ PUSH_HOST + "PUSH_PORT:" + PUSH_PORT + "  PUSH_ID:"
				+ PUSH_ID);
		// Any connected network, Wi-Fi included, is recorded as "2G/3G" at this point.
		boolean network = isNetworkAvailable(this);
		if (network) {
			MY_NET = "2G/3G";
		} else {
			MY_NET = "NONETWORD";
		}
		if (!MY_NET.equals("NONETWORD")) {
			// All five values must be non-empty; a PORT that is not numeric makes parseInt throw
			// out of onCreate.
			if (!TextUtils.isEmpty(PUSH_USERNAME)
					&& !TextUtils.isEmpty(PUSH_PASSWORD)
					&& !TextUtils.isEmpty(PUSH_HOST)
					&& !TextUtils.isEmpty(PUSH_PORT)
					&& !TextUtils.isEmpty(PUSH_ID)) {
				// The listener is set before connecting so that replies to the LOGIN below have
				// somewhere to go.
				IMRouter.getInstance().setNotify(getInstance());
				boolean result = IMRouter.getInstance().readytoLogin(PUSH_HOST,Integer.parseInt(PUSH_PORT));
				// A failed connect returns before thStop and refresh, so no heartbeat thread
				// starts until a connectivity broadcast calls refresh.
				if(!result){
					return;
				}
				Log.e("TAG", "pushID"+PUSH_ID);
				doLogin(PUSH_USERNAME, PUSH_PASSWORD,PUSH_ID);
			}
		}
		// Also reached with no network or missing credentials; the thread then idles, because it
		// only sends when MY_NET is not "NONETWORD" and IMRouter reports a connection.
		thStop=false;
		refresh();
	}
	/**
	 * Sends the LOGIN packet; the server's reply comes back through OnDataArrived(String) as cmd
	 * LOGIN and is only logged.
	 */
	public void doLogin(String username, String password, String userid) {
		System.out.println("================================");
		CmdPacket rCmdPacket = new CmdPacket();
		rCmdPacket.putAttrib("cmd", "LOGIN");
		rCmdPacket.putAttrib("fromuid", "0");
		rCmdPacket.putAttrib("logintype", "0");
		rCmdPacket.putAttrib("touid", "0");
		rCmdPacket.putAttrib("utf-8", "1");
		rCmdPacket.putAttrib("xns", "XNS_PUSH");
		rCmdPacket.putAttrib("clienttype", "1");
		rCmdPacket.putAttrib("userid", userid);
		rCmdPacket.putAttrib("status", "10");
		rCmdPacket.putAttrib("username", username);
		rCmdPacket.putAttrib("userpass", password);
		rCmdPacket.putAttrib("version", "1");
		IMRouter.getInstance().SendData(rCmdPacket);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println(" KKNotificationService service onDestroy");
		// Setting thStop lets the heartbeat thread leave after its current sleep, up to 8 seconds
		// later.
		stopForeground(true);
		thStop=true;
		IMRouter.getInstance().Close();
		// mChangeReceiver is a field set at construction, so this test always passes here.
		if (mChangeReceiver != null) {
			unregisterReceiver(mChangeReceiver);
		}
	}

	public void OnConnected() {
	}

	/**
	 * This overload does nothing; packets are parsed in the String overload.
	 */
	public void OnDataArrived(CmdPacket rCmdPacket) {

		
	}

	/**
	 * Parses the raw string. MESSAGE goes to SocketInputThread.sendNotification, LIFE settles a
	 * heartbeat, LOGIN is logged and any other command is ignored.
	 */
	public void OnDataArrived(String strData) {
		CmdPacket rCmdPacket = new CmdPacket(strData);
		String CMD = rCmdPacket.getAttrib("cmd").toString();
		System.out.println("CMD:" + CMD);
		System.out.println("ANDROID DATA:" + strData);
		try {
			if (CMD.equals("MESSAGE")) {
				String strMsg = rCmdPacket.getAttrib("msg").toString();
				String strcount = rCmdPacket.getAttrib("count").toString();
				String username = rCmdPacket.getAttrib("username").toString();
				System.out.println("ANDROID msg:" + strMsg + "count :" + strcount);
				SocketInputThread.sendNotification(username, strMsg, strcount);
				
			} else if (CMD.equals("LIFE")) {
				// Balances the increment in ThreadFresh; for example, two heartbeats sent and one
				// reply leaves LIFE_NUM at 1.
				LIFE_NUM--;
				System.out.println("success to rec a lift"+LIFE_NUM);
			}else if (CMD.equals("LOGIN")) {
			     Log.e("TAG", "登陆:"+strData);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Nothing happens on server close; a dead link is only noticed through unanswered heartbeats.
	 */
	public void OnServerClose() {
		
	}

	/**
	 * 设置原来的Activity
	 * 
	 * @param activity
	 */
	public static void setActivity(Activity activity) {
		myActivity = activity;
	}


	 /**
	  * Created without a Looper argument, so it runs on the thread that constructs the service,
	  * which is the main thread; ThreadFresh posts here so SendLIFE runs on that thread.
	  */
	 Handler handler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
			
			 switch (msg.what) {
			 
			 case LIFE_SEND:
				 // The network can drop between the post and its handling, so the check is
				 // repeated.
				 if(!MY_NET.equals("NONETWORD")){
				 SendLIFE();
				 }
				 break;
			 
			 }
			 super.handleMessage(msg);
		 }
	 };

		/**
		 * Heartbeat packet; the only per-user value is PUSH_ID, and "time" is always "0".
		 */
		public void SendLIFE() {
			CmdPacket rCmdPacket = new CmdPacket();
			rCmdPacket.putAttrib("cmd", "LIFE");
			rCmdPacket.putAttrib("fromuid", "0");
			rCmdPacket.putAttrib("time", "0");
			rCmdPacket.putAttrib("touid", "0");
			rCmdPacket.putAttrib("utf-8", "1");
			rCmdPacket.putAttrib("xns", "XNS_PUSH");
			rCmdPacket.putAttrib("userid", PUSH_ID);
			rCmdPacket.putAttrib("clienttype", "1");
			IMRouter.getInstance().SendData(rCmdPacket);
		}
	 private static final int LIFE_SEND = 1;
	    /**
	     * Keeps at most one running heartbeat thread.
	     */
	    private ThreadFresh  thfresh = null;
		/**
		 * Starts a thread when none exists or the last one has ended. If thStop turns true and
		 * back to false before the old thread wakes, that thread carries on and no second one is
		 * started.
		 */
		public void refresh()
		{
			System.out.println("success to start thread");
			if(null == thfresh)
			{
				thfresh    = new ThreadFresh();
				thfresh.start();
			}
			else
			{
				if(thfresh.isAlive())
				{
					// 心跳线程还在运行，不再启动第二个
				}
				else
				{
					thfresh    = new ThreadFresh();
					thfresh.start();
				}
			}

		}
		class ThreadFresh  extends Thread
		{
			public void run()
			{
				System.out.println("success to play a thread");
				while(!thStop)
				{
					System.out.println("success while:"+thStop);
				// Each pass with a network and a connection posts one heartbeat and counts it as
				// unanswered.
				boolean isConnected = IMRouter.getInstance().IsConnected();
					if (!MY_NET.equals("NONETWORD") && isConnected) {
						handler.sendMessage(handler.obtainMessage(LIFE_SEND));
						LIFE_NUM++;
						System.out.println("success to send a lift"+LIFE_NUM);
					}

					// Sends at 0, 8 and 16 seconds with no replies bring LIFE_NUM to 3 at the
					// 16-second pass, which triggers the reconnect.
					if (LIFE_NUM == 3) {
						System.out.println("success to server disconnected:");
						System.out.println("success to login on background");
						// Reset first so that a successful reconnect starts counting from zero.
						LIFE_NUM = 0;
						System.out.println("success to login");
						try {
							// Unlike onCreate, PUSH_ID is not tested here.
							if (!MY_NET.equals("NONETWORD") && !TextUtils.isEmpty(PUSH_USERNAME)
									&& !TextUtils.isEmpty(PUSH_PASSWORD)
									&& !TextUtils.isEmpty(PUSH_HOST)
									&& !TextUtils.isEmpty(PUSH_PORT)) {
								System.out.println("重启服务");
								// The old connection is closed and the listener set again before a
								// new connect and LOGIN.
								IMRouter.getInstance().Close();
								IMRouter.getInstance().setNotify(getInstance());
								boolean result = IMRouter.getInstance().readytoLogin(PUSH_HOST, Integer.parseInt(PUSH_PORT));
								// Putting the count back to 3 makes the next pass try again.
								if(!result){
									// 重连失败：下一轮再试
									LIFE_NUM = 3;
								}else{
									doLogin(PUSH_USERNAME, PUSH_PASSWORD, PUSH_ID);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					try {
						// One pass every 8 seconds; this sleep sets both the heartbeat rate and
						// how long stopping takes.
						Thread.sleep(1000 * 8);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		/**
		 * 判断程序是否在后台运行
		 * 
		 * @param context
		 * @return
		 */
		public static boolean isBackground(Context context) {

			// Finds this app's process by package name and returns true only when its importance
			// is BACKGROUND; if the process is not in the list, the result is false.
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
					.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(context.getPackageName())) {
					if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
						Log.i("后台", appProcess.processName);
						return true;
					} else {
						Log.i("前台", appProcess.processName);
						return false;
					}
				}
			}
			return false;
		}

		/**
		 * Returns true as soon as any network reports CONNECTED; otherwise false, including when
		 * ConnectivityManager is null.
		 */
		public boolean isNetworkAvailable(Context mContext) {

			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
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
		/**
		 * Implemented in the cocos2dcpp library, which the static block loads when the class
		 * loads; a missing library throws UnsatisfiedLinkError at that point.
		 */
		public native void BackgroundRun();
		static {
			System.loadLibrary("cocos2dcpp");
		}
		
		
		/**
		 * Records that the current call began by ringing, so that OFFHOOK and IDLE act only on
		 * incoming calls.
		 */
		private static boolean incomingFlag = false;
		private static String incoming_number = null;
		/**
		 * Every broadcast, whatever its action, first recomputes network state and then reads the
		 * call state.
		 */
		BroadcastReceiver mChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v("receiver", "My");
				NetworkInfo.State wifistate;
				NetworkInfo.State mobilestate;
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// getNetworkInfo returns null on devices without that network type, which is then
				// treated as disconnected.
				if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
					wifistate = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				} else {
					wifistate = NetworkInfo.State.DISCONNECTED;
				}
				if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
					mobilestate = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
				} else {
					mobilestate = NetworkInfo.State.DISCONNECTED;
				}
				// Mobile only sets "2G/3G", no network sets "NONETWORD" and stops the loop, and
				// Wi-Fi wins when both are up. For example, Wi-Fi CONNECTING with mobile CONNECTED
				// takes the first branch.
				if (wifistate != null && mobilestate != null
						&& NetworkInfo.State.CONNECTED != wifistate
						&& NetworkInfo.State.CONNECTED == mobilestate) {
					System.out.println("广播测试:手机网络连接成功  ");
					MY_NET = "2G/3G";
					thStop = false;
					refresh();
				} else if (wifistate != null && mobilestate != null
						&& NetworkInfo.State.CONNECTED != wifistate
						&& NetworkInfo.State.CONNECTED != mobilestate) {
					System.out.println("广播测试:手机没有任何的网络    ");
					MY_NET = "NONETWORD";
					// The thread ends after its sleep; a later connected broadcast calls refresh
					// to start a new one.
					thStop=true;
					System.out.println("android thStop:"+thStop);
				} else if (wifistate != null
						&& NetworkInfo.State.CONNECTED == wifistate) {
					System.out.println("广播测试:无线网络连接成功    ");
					MY_NET = "WIFI";
					thStop = false;
					refresh();
				}
				// An outgoing-call action keeps the dialled number and clears incomingFlag; every
				// other action, connectivity changes included, reads the current call state.
				if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
					incomingFlag = false;
					incoming_number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
					System.out.println("call OUT:" + incoming_number);

				} else {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE);
					switch (tm.getCallState()) {
					case TelephonyManager.CALL_STATE_RINGING:
						incomingFlag = true;// 如果电话铃声响起来了就把标志位置为true
						incoming_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
						System.out.println("广播测试:来电在响:incoming_number:"+incoming_number);
						// Ringing clears thStop, answering sets it, and going back to idle clears
						// it again, all without calling refresh.
						thStop=false;
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						if (incomingFlag) {
							System.out.println("广播测试:接起电话 incoming ACCEPT :" + incoming_number);
							thStop=true;
						}
						break;
					case TelephonyManager.CALL_STATE_IDLE:

						if (incomingFlag) {
							System.out.println("广播测试:电话中断 incoming IDLE:" + incoming_number);
							thStop=false;
						}
						break;
					}
				}
			}
		};
	
		
}
