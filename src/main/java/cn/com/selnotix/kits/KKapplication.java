/*
 * Process-wide setup: opens the "pushSetting" preferences and publishes them, the context and the
 * Application object in static fields for other classes, such as the push service reading
 * credentials. It also caches the bell and vibrate switches and installs CrashHandler.
 */
package cn.com.selnotix.kits;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;

/**
 * 整个程序的Application
 * 
 */
public class KKapplication extends Application {

	public static final String TAG = "KKApplication";

	public static Context sContext;
	public static KKapplication instance;

	/**
	 * Null until onCreate runs; the static setters and getters below depend on that order.
	 */
	public static SharedPreferences sPref;
	public static int LIFE_COUNT=0;

	// 消息通知管理
	public NotificationManager notificationManager;
	// 声音开关
	public static boolean MsgBell;
	// 震动开关
	public static boolean MsgVibrator;

	// app是否处于后台
	public static boolean m_Background = false;
	public static boolean m_Foreground = false;

	public void onCreate() {
		super.onCreate();
		
		Log.e("TAG", "APPLICATION!!!!!");
		// MODE_MULTI_PROCESS makes the preferences reload values written by other processes, such
		// as the push service.
		sPref = getSharedPreferences("pushSetting", Context.MODE_MULTI_PROCESS);
		sContext = getApplicationContext();
		instance = this;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// 声音开关
		MsgBell = sPref.getBoolean("MSG_BELL", true);
		// 震动开关
		MsgVibrator = sPref.getBoolean("MSG_VIBRATOR", true);
		CrashHandler crashHandler = CrashHandler.getInstance();
		Log.e("TAG", "path is :"+Environment.getExternalStorageDirectory().getAbsolutePath());
		crashHandler.init(getApplicationContext());
	}
	
	public static KKapplication getInstance() {
		return instance;
	}
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		System.out.println("onTrimMemory exit1");	
     }
	
	
	public void onTerminate() {

		super.onTerminate();
	}

	/**
	 * Writes synchronously with commit but leaves the cached MsgBell unchanged until getMsgBell
	 * reads it again.
	 */
	public static void setMsgBell(boolean MsgBell) {
		sPref.edit().putBoolean("MSG_BELL", MsgBell).commit();
	}

	public static void setMsgVibrator(boolean MsgVibrator) {
		sPref.edit().putBoolean("MSG_VIBRATOR", MsgVibrator).commit();

	}

	/**
	 * Refreshes the cached field from preferences, with true as the default.
	 */
	public static boolean getMsgBell() {
		MsgBell = sPref.getBoolean("MSG_BELL", true);

		return MsgBell;

	}

	public static boolean getMsgVibrator() {
		MsgVibrator = sPref.getBoolean("MSG_VIBRATOR", true);
		return MsgVibrator;

	}

}
