/*
 * Robolectric tests of three application parts. The first checks the foreground notification
 * DialogService shows on creation. The second checks CrashHandler's log file and hand-on. The
 * third checks how the bell and vibration settings and the ringer mode shape a message
 * notification.
 */
package cn.com.selnotix.kits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;

import cn.com.selnotix.lma.R;
import cn.com.selnotix.lma.lma;
import cn.com.selnotix.pushnotice.SocketInputThread;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Foreground notice, crash log, message settings. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	@Test
	public void dialogServiceShowsForegroundNoticeThatOpensLma() {
		DialogService service = Robolectric.buildService(DialogService.class).create().get();
		// This is the last notification given to startForeground; its title and the activity its
		// tap intent opens are checked.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("欢迎使用 移动KK", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(lma.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void crashIsLoggedToFileAndHandedOn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] handedOn = new Throwable[1];
		// Installed before init, so CrashHandler keeps this lambda as the handler it hands on to.
		// That lets the test see the same exception arrive.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
		try {
			CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
			IllegalStateException crash = new IllegalStateException("boom in test");
			// The handler is called directly on the current thread instead of crashing a thread,
			// so the test keeps running.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

			assertSame(crash, handedOn[0]);
			File[] logs = new File(Environment.getExternalStorageDirectory(), "SelnotixKK").listFiles();
			assertEquals(1, logs.length);
			assertTrue(Files.readString(logs[0].toPath()).contains("IllegalStateException: boom in test"));
		} finally {
			// Restores the real default handler so that later tests do not run with CrashHandler
			// or the lambda installed.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	@Test
	public void messageSettingsDecideSoundAndVibration() {
		Context app = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		Notification notification = postMessage(true, true);
		// With a normal ringer and both settings on, the notification carries a vibration pattern
		// and the raw new_msg sound, whose resource URI ends with the resource id.
		assertArrayEquals(new long[] { 10, 200, 200, 350 }, notification.vibrate);
		assertTrue(notification.sound.toString().endsWith("/" + R.raw.new_msg));

		notification = postMessage(false, false);
		assertFalse(KKapplication.getMsgBell());
		assertFalse(KKapplication.getMsgVibrator());
		assertNull(notification.vibrate);
		assertNull(notification.sound);

		// In vibrate mode the vibration stays but the sound is dropped, even with the bell setting
		// on.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		notification = postMessage(true, true);
		assertTrue(notification.vibrate != null && notification.sound == null);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	}

	/**
	 * Stores both settings through KKapplication and posts a message notification through
	 * SocketInputThread. It returns the notification posted under id 153.
	 */
	private static Notification postMessage(boolean bell, boolean vibrator) {
		KKapplication.setMsgBell(bell);
		KKapplication.setMsgVibrator(vibrator);
		SocketInputThread.sendNotification("alice", "hello", "1");
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(153);
	}
}
