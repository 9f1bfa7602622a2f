/*
 * Sorts connectivity into "WIFI", "2G/3G" or "NONETWORK" from the Wi-Fi and mobile states. When
 * the result differs from the last one reported, it is saved under "WORK_STATUS" in
 * KKapplication.sPref and passed to the native getNetWorkState. NET_STATE and OLD_STATE are
 * static, so the last value outlives each receiver instance within the process.
 */
package cn.com.selnotix.kits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.util.Log;

public class KKNetWorkState extends BroadcastReceiver {
	static {
		System.loadLibrary("cocos2dcpp");
	}
	private static String NET_STATE = "";
	private static String OLD_STATE = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("receiver", "My KKNetWorkState");
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		State wifiState;

		// When there is no network info for a type, that type counts as DISCONNECTED, so a device
		// without a mobile radio still gets a result.
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
			wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.getState();
		} else {
			wifiState = State.DISCONNECTED;
		}

		State mobileState;

		if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
			mobileState = cm
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		} else {
			mobileState = State.DISCONNECTED;
		}

		// Any state other than CONNECTED, such as CONNECTING, counts as not connected. Wi-Fi
		// connected gives WIFI whatever the mobile state, mobile alone gives 2G/3G, and neither
		// gives NONETWORK.
		if ((wifiState != null) && (mobileState != null)
				&& State.CONNECTED != wifiState
				&& State.CONNECTED == mobileState) {
			Log.e("TAG", "手机网络连接成功  ");
			NET_STATE = "2G/3G";
		} else if (wifiState != null && mobileState != null

		&& State.CONNECTED != wifiState && State.CONNECTED != mobileState) {
			Log.e("TAG", "手机没有任何的网络    ");
			NET_STATE = "NONETWORK";
		} else if (wifiState != null && State.CONNECTED == wifiState) {
			Log.e("TAG", "无线网络连接成功    ");
			NET_STATE = "WIFI";
		}

		
		noticejni(NET_STATE);
	}

	public void noticejni(String Net_status) {
		// OLD_STATE starts empty, so the first result is always reported; after that only changes
		// pass.
		if (!OLD_STATE.equals(NET_STATE)) { //oldState和NetState不等,就发送通知,免发送多次重复通知
			OLD_STATE = NET_STATE;

			Log.e("TAG", "KKNE:" + NET_STATE);
			
			// commit writes the value synchronously before native code is told.
			KKapplication.sPref.edit().putString("WORK_STATUS", NET_STATE)
					.commit();
			
			getNetWorkState(NET_STATE);
		}
	}

	public native void getNetWorkState(String NET);
}
