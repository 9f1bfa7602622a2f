/*
 * Installs itself as the process's default uncaught-exception handler and keeps the handler it
 * replaces. On a crash it writes the stack trace to a new file named after the current time. It
 * then hands the same thread and exception to the kept handler, so the usual crash handling still
 * follows.
 */
package cn.com.selnotix.kits;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * 未捕获异常处理：把异常堆栈写到 SD 卡的 SelnotixKK 目录，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		// This must be read before the replacement below, or the previous handler would be lost.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SelnotixKK/");
		dir.mkdirs();
		File file = new File(dir, "crash-" + System.currentTimeMillis() + ".log");
		try {
			PrintStream out = new PrintStream(new FileOutputStream(file), true, "UTF-8");
			ex.printStackTrace(out);
			out.close();
			Log.e(TAG, "crash log: " + file.getAbsolutePath());
		} catch (Exception e) {
			// A failed write is only logged, and the exception still reaches the previous handler.
			Log.e(TAG, "unable to write crash log", e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
