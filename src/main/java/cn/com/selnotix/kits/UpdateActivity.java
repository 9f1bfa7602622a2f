/*
 * Shows the release title and notes for a newer version passed in by intent, and on confirmation
 * hands off to DownLoadActivity. It also holds a download path. downLoadRunnable streams the
 * package to a folder on external storage on a worker thread and posts progress through handler.
 * On completion, handler hides the bar and installApk launches the system installer.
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
import android.widget.TextView;

import cn.com.selnotix.lma.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateActivity extends LMActivity {

	private String mLocalVersion;
	private VersionInfo versionInfo;

	private TextView updatetitle;
	private TextView updatenotes;
	private ProgressBar pb;

	private boolean isstopdown = false;

	/**
	 * Percent complete, written by the download thread and read by handler when it updates the
	 * bar.
	 */
	private int pbnum = 0;

	// 这个线程主要使用来下载的，并且发送消息给handler更新progressbar
	private Runnable downLoadRunnable = new Runnable() {
		@Override
		public void run() {
			// 先判断sd卡是否存在
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
				builder.setTitle(R.string.version_notice);
				builder.setMessage(R.string.version_no_sd);
				builder.setPositiveButton(R.string.version_sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			} else {
				try {
					// 先实例化一个URL，用versionInfo的DownLoadURL作为参数，然后用openConnection进行网络链接，并封装好inputstream和outputstream，并告诉pb链接多少流

					URL urlapk = new URL(versionInfo.getDownloadURL());
					HttpURLConnection con = (HttpURLConnection) urlapk
							.openConnection();
					con.connect();
					int length = con.getContentLength();
					InputStream is = con.getInputStream();
					// The package goes to the SelnotixKK folder under the external storage root,
					// named after the app name in VersionInfo. installApk rebuilds the same path,
					// so the two must stay in step.
					File file = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/" + "SelnotixKK" + "/");
					if (!file.exists()) {
						file.mkdir();
					}
					String apkFile = Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/"
							+ "SelnotixKK"
							+ "/"
							+ versionInfo.getAppName();
					File newapkfile = new File(apkFile);
					FileOutputStream fos = new FileOutputStream(newapkfile);
					int count = 0;
					// 创建一个缓存区，然后read到buf里并write，然后将pbnum传回handler，handler回现progressbar
					byte[] buf = new byte[1024];
					for (;;) {
						int numread = is.read(buf);
						count += numread;
						// Percent is computed from bytes read so far; for example, 512000 of
						// 2048000 bytes gives 25.
						pbnum = (int) (((float) count / length) * 100);
						handler.sendEmptyMessage(1);
						// A read of zero or less ends the loop and posts message 0, which starts
						// installation; a stop request breaks out without posting it.
						if (numread <= 0) {
							handler.sendEmptyMessage(0);
							break;
						}
						fos.write(buf, 0, numread);
						// isstopdown is checked after each chunk is written, so one more buffer
						// may be written after it is set.
						if (isstopdown)
							break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Created on the main thread along with the activity, so messages from the download thread are
	 * handled where views may be touched. What 0 means finished and 1 means progress.
	 */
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
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent must carry a VersionInfo under the key info, as LMSoftwareVersion sends it.
		this.setContentView(R.layout.update_dialog);
		versionInfo = (VersionInfo) getIntent().getSerializableExtra("info");
		updatetitle = (TextView) findViewById(R.id.update_title);
		updatenotes = (TextView) findViewById(R.id.update_notes);
		updatetitle.setText(getString(R.string.version_update)
				+ versionInfo.getVersion());
		updatenotes.setText(versionInfo.getReleaseNotes());
	}

	// 确定下载
	public void update(View v) {
		showDownloadDialog();
	}

	// 取消下载
	public void cancel(View v) {
		isstopdown = false;
		this.finish();
	}

	// 跳转到下载页面
	protected void showDownloadDialog() {
		// This screen closes before DownLoadActivity starts, and the info is passed on under the
		// key infoEx.
		this.finish();
		Intent intent = new Intent(this, DownLoadActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("infoEx", versionInfo);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// 开启 用于下载的子线程
	protected void downLoadApk() {
		// Runs the download on a new thread, keeping network and file work off the main thread.
		Thread downThread = new Thread(downLoadRunnable);
		downThread.start();
	}

	// 安装下载好的apk
	protected void installApk() {
		File apkfile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/"
				+ "SelnotixKK"
				+ "/"
				+ versionInfo.getAppName());
		// If the file is missing, nothing happens; otherwise an ACTION_VIEW intent with the
		// package archive MIME type asks the system installer to open it.
		if (apkfile.exists()) {

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.fromFile(apkfile),
					"application/vnd.android.package-archive");
			startActivity(i);
		}
	}
}
