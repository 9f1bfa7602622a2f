/*
 * Robolectric tests of KKNotificationService driving the IMRouter connection against local
 * FrameServer endpoints. They cover login and heartbeat after creation, and one heartbeat thread
 * surviving network changes with a failed reconnect retried. They also cover the old connection
 * being closed when the new server is unreachable.
 */
package cn.com.selnotix.kits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.com.selnotix.notification.IMRouter;
import cn.com.selnotix.pushnotice.CmdEntity;
import cn.com.selnotix.pushnotice.FrameServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The second push client, KKNotificationService over IMRouter. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	@Test
	public void serviceLogsInBeatsNotifiesAndStopsOnDestroy() throws Exception {
		try (FrameServer server = new FrameServer()) {
			ServiceController<KKNotificationService> controller =
					Robolectric.buildService(KKNotificationService.class).create();
			// Creating the service is enough to log in; the first frame carries the stored account
			// name, password and user id.
			CmdEntity login = server.receive();
			assertEquals(List.of("LOGIN", "ann", "secret", "7"), List.of(login.getAttrib("cmd"),
					login.getAttrib("username"), login.getAttrib("userpass"), login.getAttrib("userid")));
			assertEquals("LIFE", server.receive().getAttrib("cmd")); // sent once the main looper is idled
			server.sendMessageAndCheckNotification();
			controller.destroy();
			// Destroying the service must let the heartbeat thread's loop end.
			FrameServer.assertLoopEnds(KKNotificationService.ThreadFresh.class);
		} finally {
			// IMRouter is a process-wide singleton, so its connection is closed for the next test.
			IMRouter.getInstance().Close();
		}
	}

	@Test
	public void networkChangeKeepsOneHeartbeatThatRetriesFailedReconnect() throws Exception {
		try (FrameServer retry = new FrameServer(); FrameServer server = new FrameServer()) {
			ServiceController<KKNotificationService> controller =
					Robolectric.buildService(KKNotificationService.class).create();
			assertEquals("LOGIN", server.receive().getAttrib("cmd"));
			assertEquals("LIFE", server.receive().getAttrib("cmd"));
			// a device without Wi-Fi info, on mobile data
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
			// The broadcast must not add a second heartbeat thread: exactly one live ThreadFresh
			// is expected after it.
			List<Thread> beats = Thread.getAllStackTraces().keySet().stream()
					.filter(thread -> thread instanceof KKNotificationService.ThreadFresh && thread.isAlive()).toList();
			assertEquals(1, beats.size());

			// the third unanswered heartbeat: reconnecting fails, then succeeds a round later
			ReflectionHelpers.setStaticField(KKNotificationService.class, "LIFE_NUM", 2);
			ReflectionHelpers.setStaticField(KKNotificationService.class, "PUSH_PORT", "0");
			// The interrupt wakes the heartbeat thread from its timed wait. The reconnect to port
			// 0 closes the old connection, which the server sees as end of stream, and then fails.
			beats.get(0).interrupt();
			assertTrue(server.endOfStream());
			// Waiting for the thread to sleep again ensures the failed attempt is over before the
			// port changes.
			FrameServer.await(() -> beats.get(0).getState() == Thread.State.TIMED_WAITING);
			ReflectionHelpers.setStaticField(KKNotificationService.class, "PUSH_PORT", String.valueOf(retry.port()));
			beats.get(0).interrupt();
			// The next wake reconnects to the retry server and logs in there.
			assertEquals("LOGIN", retry.receive().getAttrib("cmd"));
			controller.destroy();
			FrameServer.assertLoopEnds(KKNotificationService.ThreadFresh.class);
		}
	}

	@Test
	public void unreachableServerClosesOldConnectionAndSendsNoLogin() throws Exception {
		try (FrameServer server = new FrameServer()) {
			IMRouter router = IMRouter.getInstance();
			router.setNotify(KKNotificationService.getInstance());
			assertTrue(router.readytoLogin("127.0.0.1", server.port()));
			// Port 0 makes the service's connect fail. Creating and destroying the service must
			// still close the connection made just above and send it no login.
			KKapplication.sPref.edit().putString("PORT", "0").commit(); // nothing listens there
			Robolectric.buildService(KKNotificationService.class).create().destroy();
			assertFalse(router.IsConnected());
			assertTrue(server.endOfStream());
			// Connecting to port 0 fails, and readytoLogin reports false.
			assertFalse(router.readytoLogin("127.0.0.1", 0));
		}
	}
}
