/*
 * Checks for a newer app release. checkVersion reads the installed version name and fetches an
 * update description on an AsyncTask, from a stored or default address. The task's result then
 * opens UpdateActivity or shows a toast. State lives in static fields, so setCurrentActivity must
 * run before checkVersion, and the parsed VersionInfo is kept in info for the update screen.
 */
package cn.com.selnotix.kits;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import cn.com.selnotix.lma.R;
import cn.com.selnotix.lma.lma;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxHelper;

public class LMSoftwareVersion extends LMActivity {
	private static String mLocalVersion;
	private static VersionInfo info;
	private static Toast toast;
	private static lma m_currentActivity = null;

	public static void setCurrentActivity(lma c) {
		m_currentActivity = c;
	}

	public boolean checkVersion() {
		// 获得当前版本
		mLocalVersion = getVersionName();

		Log.v("TAG", mLocalVersion);

		// 从本地配置读取更新地址
		String path = Cocos2dxHelper.getStringForKey("mobileupdateurl", "");
		// 如果没有服务器的URL，就设定一个默认的URL
		if (path.isEmpty()) {
			path = "https://updates.example/Solution/Mobile/download/kk.xml";
		}
		// The request runs off the main thread, and checkVersion returns true at once, before any
		// answer arrives.
		UpdateVersionTask updateTask = new UpdateVersionTask(this);
		updateTask.execute(path);
		return true;
	}

	// 获得当前的版本
	private static String getVersionName() {
		PackageManager packageManager = m_currentActivity.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(
					m_currentActivity.getPackageName(), 0);
			Log.v("TAG", packInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packInfo.versionName;
	}

	// 逐段比较版本号，缺少的段按 0 算
	private static int compareVersion(String[] a, String[] b) {
		// Walks as far as the longer array. For 1.10 against 1.9, the second pass compares 10 with
		// 9 and returns 1. For 1.0 against 1 it returns 0, because the missing part counts as 0. A
		// non-numeric part makes Integer.valueOf throw.
		for (int i = 0; i < a.length || i < b.length; i++) {
			int x = i < a.length ? Integer.valueOf(a[i]) : 0;
			int y = i < b.length ? Integer.valueOf(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	class UpdateVersionTask extends AsyncTask<String, Integer, VersionInfo> {
		private Context context;

		public UpdateVersionTask(Context context) {
			this.context = context;
		}

		// 从服务器下载xml配置文档
		@Override
		protected VersionInfo doInBackground(String... params) {

			try {
				URL url = new URL(params[0]);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setUseCaches(false);

				// A new VersionInfo is stored before reading, so a failure while reading replaces
				// any earlier result held in info.
				info = new VersionInfo();

				// try-with-resources closes the stream even if parsing throws.
				try (InputStream in = conn.getInputStream()) {
					info = XmlParserUtil.getUpdateInfo(in);
				}

				Log.i("TAG", info.getAppName());
				Log.i("TAG", info.getDownloadURL());
				Log.i("TAG", info.getReleaseDate());
				Log.i("TAG", info.getReleaseNotes());
				Log.i("TAG", info.getVersion());

				conn.disconnect();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return info;
		}

		@Override
		protected void onPostExecute(VersionInfo result) {
			// An empty version string is treated as a failed fetch and reported with a toast.
			if (!"".equals(result.getVersion())) {
				String[] ser = result.getVersion().split("\\.");
				// 比较版本号，如果远程的新，就提示升级；否则就提示不用升级
				String[] loc = mLocalVersion.split("\\.");

				// Only a strictly newer server version opens UpdateActivity, which receives the
				// parsed info under the key info. An equal or older version shows the no-update
				// toast in the centre of the screen.
				if (compareVersion(ser, loc) > 0) {
					Intent intent = new Intent(m_currentActivity,
							UpdateActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("info", info);
					intent.putExtras(bundle);
					m_currentActivity.startActivity(intent);
				} else {
					m_currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toast = Toast.makeText(m_currentActivity,
									R.string.no_need_to_update,
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);// 加上这句会在正中央
							toast.show();
						}
					});
				}
			} else {
				m_currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(m_currentActivity,
								R.string.unable_to_get_software_version,
								Toast.LENGTH_LONG).show();
					}
				});
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
}
