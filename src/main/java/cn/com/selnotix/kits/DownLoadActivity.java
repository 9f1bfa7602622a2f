/*
 * Downloads an update APK described by a VersionInfo passed under "infoEx", then opens the system
 * installer on the saved file. onCreate starts a thread running downLoadRunnable. That thread
 * streams the download URL into SelnotixKK/<app name> on external storage and stores the
 * percentage done in pbnum. After each read it posts message 1, and at end of stream it posts
 * message 0. On the main thread the handler either moves the progress bar or calls installApk.
 * closeUpdate sets isstopdown, which makes the copy loop stop early.
 */
package cn.com.selnotix.kits;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import cn.com.selnotix.lma.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadActivity extends LMActivity {

	private VersionInfo versionInfo;

	private ProgressBar pb;
	private int pbnum = 0;
	/**
	 * Set by closeUpdate and read by the download thread after each chunk it writes.
	 */
	private boolean isstopdown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pb);

		pb = (ProgressBar) findViewById(R.id.pb_update_progress);

		versionInfo = (VersionInfo) getIntent()
				.getSerializableExtra("infoEx");
		isstopdown = false;
		downLoadApk();
	}

	/**
	 * Stopping this way never posts message 0, so no install starts and a partial file is left
	 * behind.
	 */
	public void closeUpdate(View v) {
		isstopdown = true;
		finish();
	}

	protected void downLoadApk() {
		Thread downThread = new Thread(downLoadRunnable);
		downThread.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pb.setVisibility(View.INVISIBLE);
				installApk();
				break;
			case 1:
				pb.setProgress(pbnum);
				break;
			default:
				break;
			}
		}
	};

	private Runnable downLoadRunnable = new Runnable() {

		@Override
		public void run() {

			// Without mounted storage nothing is downloaded; only a notice dialog appears and the
			// screen stays open.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// 对话框只能在主线程中创建
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								DownLoadActivity.this);
						builder.setTitle(R.string.version_notice);
						builder.setMessage(R.string.version_no_sd);
						builder.setPositiveButton(R.string.version_sure, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			} else {
				URL urlapk;
				try {
					urlapk = new URL(versionInfo.getDownloadURL());

					HttpURLConnection con = (HttpURLConnection) urlapk
							.openConnection();
					con.connect();
					// Used as the divisor for progress: with length 2048 and 1024 bytes read,
					// pbnum becomes 50.
					final int length = con.getContentLength();
					InputStream is = con.getInputStream();

					File file = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/SelnotixKK/");

					if (!file.exists()) {
						file.mkdir();
					}
					// 重写需要的新文件
					File newapkfile = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/SelnotixKK/" + versionInfo.getAppName());
					FileOutputStream fos = new FileOutputStream(newapkfile);

					// 读取写入
					byte[] buf = new byte[1024];
					int numread = 0;
					int count = 0;
					do {
						numread = is.read(buf);
						// At end of stream read returns -1, and that is added too. For example, a
						// count of 2048 drops to 2047 and the last progress shown is 99, not 100.
						count += numread;
						// 计算进度条
						pbnum = (int) (((float) count / length) * 100);
						// 更新进度
						handler.sendEmptyMessage(1);

						// The end check comes after the progress update; message 0 is what starts
						// the install.
						if (numread <= 0) {
							handler.sendEmptyMessage(0);
							break;
						}
						fos.write(buf, 0, numread);
						if (isstopdown) {
							break;
						}
					} while (true);
					fos.close();
					is.close();
					con.disconnect();
				} catch (IOException e) {
					// An I/O failure is only printed: no install happens and any partial file
					// stays.
					e.printStackTrace();
				}
			}
		}
	};

	protected void installApk() {
		File apkfile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/SelnotixKK/"
				+ versionInfo.getAppName());

		// The installer opens only if the file exists at the same path the download wrote to.
		if (apkfile.exists()) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(apkfile),
					"application/vnd.android.package-archive");
			startActivity(i);
		}

	}

}
