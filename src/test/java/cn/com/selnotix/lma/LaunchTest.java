/*
 * Launches the host activity under Robolectric and checks in one pass what startup builds: the
 * application class, the crash handler, the static activity reference, the engine view with the
 * web overlay above it, and three started services. It then shows the progress dialog and sends a
 * key that must reach the engine view. Destroying the activity comes last, because the checks
 * before it need the live activity and the last check looks for the service that shutdown stops.
 */
package cn.com.selnotix.lma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.ViewGroup;

import cn.com.selnotix.kits.CrashHandler;
import cn.com.selnotix.kits.DialogService;
import cn.com.selnotix.kits.KKapplication;
import cn.com.selnotix.kits.LMWebView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The host builds KKapplication and launches lma. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsEngineAndOverlayAndStartsServices() throws Exception {
		ActivityController<lma> controller = Robolectric.buildActivity(lma.class).setup();
		lma activity = controller.get();
		Application app = activity.getApplication();

		assertTrue(app instanceof KKapplication);
		assertTrue(KKapplication.getMsgBell());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		// The static accessor must hand back this very instance, not a copy or an earlier
		// activity.
		assertSame(activity, lma.getJavaActivity());

		ViewGroup content = activity.findViewById(android.R.id.content);
		// Child 0 is the engine's GLSurfaceView and child 1 is the LMWebView laid over it.
		assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
		assertTrue(content.getChildAt(1) instanceof LMWebView);

		ShadowApplication shadowApp = shadowOf(app);
		Set<String> started = new HashSet<String>();
		// Services may be started off the main thread, so the loop polls for up to 5 s. It sleeps
		// 20 ms whenever none is queued and stops once three distinct names are collected; repeats
		// collapse in the set.
		for (long end = System.currentTimeMillis() + 5000; started.size() < 3 && System.currentTimeMillis() < end;) {
			Intent intent = shadowApp.getNextStartedService();
			if (intent == null) {
				Thread.sleep(20);
			} else {
				started.add(intent.getComponent().getShortClassName());
			}
		}
		// getShortClassName drops the package prefix when the class sits inside the app's package,
		// so the two services there start with a dot while DialogService keeps its full name.
		assertEquals(Set.of("cn.com.selnotix.kits.DialogService", ".PushService", ".BrotherService"), started);

		activity.showProgressDialog();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The menu key sent to the activity must reach the engine view, whose key handler logs it
		// under the Cocos2dxActivity tag.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(ShadowLog.getLogsForTag("Cocos2dxActivity").stream()
				.anyMatch(l -> l.msg.equals("engine view key: " + KeyEvent.KEYCODE_MENU)));

		controller.pause().stop().destroy();
		assertEquals(DialogService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
	}
}
