/*
 * Keeps the app's ":push" process alive by restarting it whenever it is missing. onCreate puts
 * this service in the foreground, schedules a repeating alarm that starts this same service again,
 * and registers a minute-tick receiver. Both the alarm-driven onStart and the tick receiver scan
 * the running processes for the package name plus ":push". If no such process is found, they send
 * a startService intent with the restart action and the "push" extra set to true.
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
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import java.util.List;

public class BrotherService extends Service{
	
	/**
	 * 与 push 进程互相保活：每分钟（TIME_TICK）检查 push 进程是否存活，如果已经被杀了，则执行startService重新启动推送服务；
	 * AlarmManager 定时唤起本服务，在 onStart 中做同样的检查
	 */
	static
	{
		// The static initializer runs once per process, when the class is first loaded, before any
		// instance is created.
		System.loadLibrary("cocos2dcpp");
	}
	AlarmManager mAlarmManager=null;
	PendingIntent mPendingIntent =null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
        // The base implementation forwards to onStart, where the process check runs, so every
        // alarm delivery repeats the check.
        return super.onStartCommand(intent, Service.START_STICKY, startId);  
    } 
    @Override  
    public void onCreate() {  
        super.onCreate();  
        Notification notification = new Notification();  
        notification.flags |= Notification.FLAG_NO_CLEAR;  
        notification.flags |= Notification.FLAG_ONGOING_EVENT;  
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;  
        notification.icon = R.drawable.icon;
        // Id 2 is this service's foreground notification; PushService uses 3, so the two keep
        // separate notifications.
        startForeground(2, notification);  
        
        if (Build.VERSION.SDK_INT > 9) 
		{
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
       
        Intent i=new Intent(getApplicationContext(),BrotherService.class);
        mAlarmManager =(AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent targets this service with request code 0, so each alarm firing goes
        // through onStartCommand and onStart.
        mPendingIntent=PendingIntent.getService(this, 0, i, 0);
		
		long time = System.currentTimeMillis();
		// An RTC alarm does not wake the device. The first trigger is now and the requested
		// interval is 1000 ms, but the inexact form lets the system batch and stretch that
		// interval.
		mAlarmManager.setInexactRepeating(AlarmManager.RTC, time, 1000, mPendingIntent);
    	
    	IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        // ACTION_TIME_TICK fires once a minute and is only delivered to receivers registered in
        // code, so the registration has to happen here.
        registerReceiver(checkBrotherReceiver, timeTickFilter);
    }
    BroadcastReceiver checkBrotherReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action =intent.getAction();
            if (action.equals(Intent.ACTION_TIME_TICK))
            {
            	// This name must equal the process name the push service runs in; otherwise the
            	// check never matches and a restart is sent every tick.
            	String pushpro=context.getPackageName()+":push";
				boolean isRunning =isProcessInfoRunning(pushpro);
				if (!isRunning)
				{
					//执行重启服务器操作
					Intent ischeckservice=new Intent();
					ischeckservice.putExtra("push", true);
					ischeckservice.setAction("cn.com.selnotix.lma.pushservice.restart");
					// setPackage limits the action-only intent to this app; the "push" extra makes
					// PushService.onStart release and recreate its socket connection.
					ischeckservice.setPackage(context.getPackageName());
					startService(ischeckservice);
					
				}
            }
		}
	};
	
    @Override  
    public void onStart(Intent intent, int startId) {  
        super.onStart(intent, startId); 
        String pushpro=getPackageName()+":push";
		boolean isRunning =isProcessInfoRunning(pushpro);
		if (!isRunning)
		{
			Log.e("TAG","重启push");
			//执行重启服务器操作
			Intent ischeckservice=new Intent();
			ischeckservice.putExtra("push", true);
			ischeckservice.setAction("cn.com.selnotix.lma.pushservice.restart");
			ischeckservice.setPackage(getPackageName());
			startService(ischeckservice);
			
		}
    }
   
   
    /**
     * Matches process names exactly against getRunningAppProcesses. It returns false when the list
     * is empty or when no entry matches, and stops at the first match.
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
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// The field is assigned at construction, so this unregister always runs and pairs with the
    	// registration in onCreate.
    	if (checkBrotherReceiver!=null)
    	{
    		this.unregisterReceiver(checkBrotherReceiver);
    	}
    	
    }
   
}
