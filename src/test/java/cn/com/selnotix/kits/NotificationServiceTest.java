package cn.com.selnotix.kits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.selnotix.notification.IMRouter;
import cn.com.selnotix.pushnotice.CmdEntity;
import cn.com.selnotix.pushnotice.FrameServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** J6: the second push client, KKNotificationService over IMRouter. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	@Test
	public void serviceLogsInBeatsNotifiesAndStopsOnDestroy() throws Exception {
		try (FrameServer server = new FrameServer()) {
			ServiceController<KKNotificationService> controller =
					Robolectric.buildService(KKNotificationService.class).create();
			CmdEntity login = server.receive();
			assertEquals(List.of("LOGIN", "ann", "secret", "7"), List.of(login.getAttrib("cmd"),
					login.getAttrib("username"), login.getAttrib("userpass"), login.getAttrib("userid")));
			assertEquals("LIFE", server.receive().getAttrib("cmd")); // sent once the main looper is idled
			server.sendMessageAndCheckNotification();
			controller.destroy();
			FrameServer.assertLoopEnds(KKNotificationService.ThreadFresh.class);
		} finally {
			IMRouter.getInstance().Close();
		}
	}

	@Test
	public void unreachableServerClosesOldConnectionAndSendsNoLogin() throws Exception {
		try (FrameServer server = new FrameServer()) {
			IMRouter router = IMRouter.getInstance();
			router.setNotify(KKNotificationService.getInstance());
			assertTrue(router.readytoLogin("127.0.0.1", server.port()));
			KKapplication.sPref.edit().putString("PORT", "0").commit(); // nothing listens there
			Robolectric.buildService(KKNotificationService.class).create().destroy();
			assertFalse(router.IsConnected());
			assertTrue(server.endOfStream());
			assertFalse(router.readytoLogin("127.0.0.1", 0));
		}
	}
}
