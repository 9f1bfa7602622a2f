/*
 * Tests the first push client against FrameServer. PushService logs in, sends a heartbeat, turns
 * MESSAGE frames into notifications, logs in again and stops on broadcasts. The boot broadcast and
 * BrotherService start PushService only when no ":push" process runs. SocketInputThread splits and
 * rejoins frames across reads, and both command parsers stop at a bad segment. Each socket test
 * opens FrameServer first, because its constructor writes the host and port the client connects
 * to.
 */
package cn.com.selnotix.pushnotice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.com.selnotix.kits.KKapplication;
import cn.com.selnotix.lma.BrotherService;
import cn.com.selnotix.lma.PushService;
import cn.com.selnotix.notification.CmdPacket;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The first push client, its frame reader, and what keeps it alive. */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
	@Test
	public void pushServiceLogsInBeatsNotifiesAndStopsOnBroadcast() throws Exception {
		try (FrameServer server = new FrameServer()) {
			PushService service = Robolectric.buildService(PushService.class, new Intent().putExtra("push", true))
					.create().startCommand(0, 1).get();
			// The first frame is LOGIN, carrying the username, token and id that FrameServer
			// stored.
			CmdEntity login = server.receive();
			assertEquals(List.of("LOGIN", "ann", "token-1", "7"), List.of(login.getAttrib("cmd"),
					login.getAttrib("username"), login.getAttrib("deviceToken"), login.getAttrib("userid")));
			// A LIFE heartbeat follows on the same connection.
			assertEquals("LIFE", server.receive().getAttrib("cmd"));
			server.sendMessageAndCheckNotification();
			// A new login goes over the existing connection, since FrameServer never accepts a
			// second one.
			SocketThreadManager.sharedInstance().doLogin("bob", "token-2", "8");
			assertEquals("bob", server.receive().getAttrib("username"));

			// a relogin that connects is not retried
			RuntimeEnvironment.getApplication()
					.sendBroadcast(new Intent("cn.com.selnotix.im.broadcast").putExtra("operator", "relogin"));
			// Idling 50 s of looper time lets any retry the handler had scheduled come due; the
			// runnable must not be pending afterwards.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
			Handler handler = ReflectionHelpers.getField(service, "handler");
			assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(service, "runnable")));

			RuntimeEnvironment.getApplication()
					.sendBroadcast(new Intent("cn.com.selnotix.im.broadcast").putExtra("operator", "stoppush"));
			shadowOf(Looper.getMainLooper()).idle();
			// After stoppush, the heartbeat thread has to end once it is woken.
			FrameServer.assertLoopEnds(SocketHeartThread.class);
		}
	}

	@Test
	public void bootAndBrotherStartPushServiceWhenNoPushProcessRuns() {
		var app = RuntimeEnvironment.getApplication();
		var activityManager = shadowOf(app.getSystemService(ActivityManager.class));
		// A process named with the ":push" suffix counts as the push process running, so the boot
		// broadcast starts nothing.
		activityManager.setProcesses(
				List.of(new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":push", 2, null)));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		// With only the main process listed, boot starts PushService and flags it with
		// BOOT_COMPLETED.
		activityManager.setProcesses(List.of(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null)));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent boot = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), boot.getComponent().getClassName());
		assertTrue(boot.getBooleanExtra("BOOT_COMPLETED", false));

		Robolectric.buildService(BrotherService.class).create().startCommand(0, 1);
		// BrotherService's intent carries push=true, and resolving it through the package manager
		// shows it reaches PushService.
		Intent restart = shadowOf(app).getNextStartedService();
		assertTrue(restart.getBooleanExtra("push", false));
		assertEquals(PushService.class.getName(), app.getPackageManager().resolveService(restart, 0).serviceInfo.name);
	}

	@Test
	public void readerDeliversEachFrameOnceAndDropsOneWithoutCmd() throws Exception {
		try (FrameServer server = new FrameServer()) {
			SocketInputThread reader = new SocketInputThread(SocketClient.instance());
			reader.start();
			byte[] life = FrameServer.frame("<cmd=LIFE><userid=7>");
			// twoLives holds two LIFE frames back to back.
			byte[] twoLives = SocketInputThread.byteMerger(life, life);
			int lifeCount = KKapplication.LIFE_COUNT;
			// Expected decrements: two frames in one read (2), a frame without cmd that is dropped
			// (0), one frame split at byte 12 (1), and a whole frame plus 9 bytes followed by the
			// rest (2). That makes 5 LIFE frames, each lowering LIFE_COUNT by one.
			server.send(twoLives, FrameServer.frame("<userid=7>"),
					Arrays.copyOf(life, 12), Arrays.copyOfRange(life, 12, life.length),
					// a whole frame and a 9-byte remainder
					Arrays.copyOf(twoLives, life.length + 9), Arrays.copyOfRange(twoLives, life.length + 9, twoLives.length));
			// The MESSAGE frame is sent last, so once its notification shows, every earlier frame
			// has been read.
			server.sendMessageAndCheckNotification(); // read after all the frames above
			assertEquals(lifeCount - 5, KKapplication.LIFE_COUNT);
			// Clearing the flag and then closing the server lets the reader's loop end before
			// join.
			reader.setStart(false);
			server.close();
			reader.join(3000);
		}
	}

	@Test
	public void parsingStopsAtMalformedSegmentKeepingPairsBefore() {
		// Three bad endings: a space before the next segment, a segment with no '=', and an
		// unclosed segment. Both parsers keep the two pairs before it, and getString rebuilds only
		// those.
		for (String text : List.of("<cmd=LIFE><userid=7> <time=0>", "<cmd=LIFE><userid=7><time>",
				"<cmd=LIFE><userid=7><time=0")) {
			assertEquals("<cmd=LIFE><userid=7>", new CmdEntity(text).getString());
			assertEquals("<cmd=LIFE><userid=7>", new CmdPacket(text).getString());
		}
	}
}
