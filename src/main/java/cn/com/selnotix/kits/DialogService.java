/*
 * A service that loads the native cocos2dcpp library and, when created, runs in the foreground
 * with a notification that opens the lma launcher activity. Binding is not supported, since onBind
 * returns null.
 */
package cn.com.selnotix.kits;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.com.selnotix.lma.R;
import cn.com.selnotix.lma.lma;

public class DialogService extends Service implements Runnable {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void run() {

	}

	static {
		// Runs once, when the class is first loaded, so the library is in place before the native
		// BackgroundRun can be called.
		System.loadLibrary("cocos2dcpp");
	}

	public native void BackgroundRun();

	@Override
	public void onCreate() {
		super.onCreate();

		System.out.println(" diaglog service onCreate");

		Notification notification = new Notification();
		notification.icon = R.drawable.icon;

		Intent notificationIntent = new Intent(getApplicationContext(),
				lma.class);

		notificationIntent.setAction(Intent.ACTION_MAIN);

		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// NEW_TASK is needed to start an activity from a service context; the other two flags
		// bring an existing task forward instead of stacking a new copy.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// FLAG_UPDATE_CURRENT makes a later call with request code 0 update the existing
		// PendingIntent rather than keep the old one.
		PendingIntent p_intent = PendingIntent.getActivity(
				getApplicationContext(), 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// A failure to set the text is only printed, so the service still goes to the foreground
		// with just the icon.
		try {
			notification.setLatestEventInfo(this, "欢迎使用 移动KK", "", p_intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Id 1 names this notification; startForeground keeps it shown for as long as the service
		// runs in the foreground.
		startForeground(1, notification);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println(" diaglog service onDestroy");
	}
}
