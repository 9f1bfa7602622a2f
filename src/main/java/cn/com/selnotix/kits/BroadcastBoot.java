/*
 * Restarts the app's push service when the device finishes booting, when the user unlocks the
 * screen, or when the ringer mode changes. It does so only if no running process is named with the
 * package name followed by ":push". onReceive stores its context in ctx first, because
 * reStartService and isProcessInfoRunning both depend on it.
 */
package cn.com.selnotix.kits;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.selnotix.lma.PushService;

import java.util.List;

public class BroadcastBoot extends BroadcastReceiver {
	static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	static final String ACTION_USER_RINGER_MODE_CHANGED = "android.media.RINGER_MODE_CHANGED";
	static final String ACTION_USER_PRESENT = "android.intent.action.USER_PRESENT";
	public Context ctx = null;
	public static final String TAG = "BroadcastBoot";

	@Override
	public void onReceive(Context context, Intent intent) {

		this.ctx = context;

		// All three actions lead to the same restart check; any other action is ignored.
		if (intent.getAction().equals(ACTION_BOOT_COMPLETED)) {
			reStartService();
		} else if (intent.getAction().equals(ACTION_USER_PRESENT)) {

			reStartService();
		} else if (intent.getAction().equals(ACTION_USER_RINGER_MODE_CHANGED)) {

			reStartService();
		}

	}

	/**
	 * Looks for an exact name match among the running app processes; an empty list gives false.
	 */
	public boolean isProcessInfoRunning(String processName) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> lists = activityManager
				.getRunningAppProcesses();
		if (lists.size() > 0) {
			for (int i = 0; i < lists.size(); i++) {
				if (lists.get(i).processName.equals(processName)) {
					isRunning = true;
					break;
				}
			}
		} else {
			return false;
		}
		return isRunning;
	}

	public void reStartService() {
		String PushProcess = ctx.getPackageName() + ":push";

		if (!isProcessInfoRunning(PushProcess)) {
			Log.e(TAG, "PushService重启");
			Intent startIntent = new Intent(ctx, PushService.class);
			// This extra is always true, even when the restart was triggered by unlocking or a
			// ringer change.
			startIntent.putExtra("BOOT_COMPLETED", true);
			ctx.startService(startIntent);
		}
	}

}
