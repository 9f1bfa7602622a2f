package cn.com.selnotix.lma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import cn.com.selnotix.kits.DownLoadActivity;
import cn.com.selnotix.kits.LMSoftwareVersion;
import cn.com.selnotix.kits.UpdateActivity;
import cn.com.selnotix.kits.VersionInfo;
import cn.com.selnotix.kits.XmlParserUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Version check and update, from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/** Idles the main looper until probe gives non-null, 5 s at most. */
	static <T> T await(Supplier<T> probe) throws InterruptedException {
		// Each round idles the main looper so that posted work can run, then probes, and sleeps 20
		// ms before the next round. It returns the first non-null value and throws AssertionError
		// after 5 s.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			T value = probe.get();
			if (value != null) {
				return value;
			}
		}
		throw new AssertionError("timed out");
	}

	private static String serve(HttpServer server, String path, byte[] body) {
		// The handler answers every request to the path with status 200, the body's exact length
		// and the body itself.
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// The port is read back from the server because binding to port 0 lets the OS choose it.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** As the engine does; gives toast text or started intent. */
	private static Object checkVersion(lma activity, String url) throws InterruptedException {
		// Written to Cocos2dxPrefsFile, the file the engine helper reads its keys from; commit
		// writes it synchronously before the check runs.
		activity.getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putString("mobileupdateurl", url).commit();
		// Clearing toasts keeps an earlier call's toast from being taken as this call's result.
		ShadowToast.reset();
		new LMSoftwareVersion().checkVersion();
		// A toast wins over a started activity. When there is neither, the probe gives null and
		// polling goes on.
		return await(() -> ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast()
				: shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void versionCheckOpensUpdateOnlyForNewerVersion() throws Exception {
		lma activity = Robolectric.buildActivity(lma.class).setup().get();
		// Port 0 means any free port, and backlog 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String same = serve(server, "/same.xml", "<u><version>1.0.0</version></u>".getBytes());
		String newer = serve(server, "/new.xml", "<u><version>1.0.1</version></u>".getBytes());
		// Cases: the same version, a newer one, one whose middle part 11 is larger but whose first
		// part 0 is smaller, and a two-part version.
		String older = serve(server, "/old.xml", "<u><version>0.11.0</version></u>".getBytes());
		String shorter = serve(server, "/short.xml", "<u><version>1.1</version></u>".getBytes());
		server.start();
		try {
			Intent update = (Intent) checkVersion(activity, newer);
			assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
			assertEquals("1.0.1", ((VersionInfo) update.getSerializableExtra("info")).getVersion());
			assertEquals(activity.getString(R.string.no_need_to_update), checkVersion(activity, same));
			// 0.11.0 counts as older than 1.0.0, so the first part decides before the second is
			// looked at.
			assertEquals(activity.getString(R.string.no_need_to_update), checkVersion(activity, older));
			// 1.1 counts as newer although it has only two parts.
			assertEquals("1.1", ((VersionInfo) ((Intent) checkVersion(activity, shorter)).getSerializableExtra("info"))
					.getVersion());
		} finally {
			server.stop(0);
		}
		// With the server stopped, the fetch fails and the check toasts
		// unable_to_get_software_version instead.
		assertEquals(activity.getString(R.string.unable_to_get_software_version), checkVersion(activity, same));
	}

	@Test
	public void updateDownloadsApkAndStartsInstall() throws Exception {
		lma activity = Robolectric.buildActivity(lma.class).setup().get();
		// 5000 bytes from a seeded Random, so the downloaded file can be compared byte for byte.
		byte[] apk = new byte[5000];
		new Random(1).nextBytes(apk);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The XML embeds the URL from serve, so downloadURL points at the local server; the
		// context is added before start.
		VersionInfo info = XmlParserUtil.getUpdateInfo(new ByteArrayInputStream(("<u><version>1.0.1</version>"
				+ "<appName>lma.apk</appName><downloadURL>" + serve(server, "/lma.apk", apk)
				+ "</downloadURL><releaseNotes>Fixes.</releaseNotes></u>").getBytes()));
		server.start();
		try {
			UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class,
					new Intent(activity, UpdateActivity.class).putExtra("info", info)).setup().get();
			// The title is the version_update string followed directly by the version.
			assertEquals(activity.getString(R.string.version_update) + "1.0.1",
					((TextView) update.findViewById(R.id.update_title)).getText());
			assertEquals("Fixes.", ((TextView) update.findViewById(R.id.update_notes)).getText());

			// Clicking exitBtn0 starts DownLoadActivity with the intent that is reused below.
			update.findViewById(R.id.exitBtn0).performClick();
			Intent download = shadowOf(update).getNextStartedActivity();
			assertEquals(DownLoadActivity.class.getName(), download.getComponent().getClassName());

			// With storage removed, the download screen shows an alert carrying version_no_sd.
			// await is used because the dialog may appear only after posted work runs.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			Robolectric.buildActivity(DownLoadActivity.class, download).setup();
			assertEquals(activity.getString(R.string.version_no_sd),
					shadowOf(await(ShadowAlertDialog::getLatestAlertDialog)).getMessage().toString());

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			DownLoadActivity loader = Robolectric.buildActivity(DownLoadActivity.class, download).setup().get();
			Intent install = await(() -> shadowOf(loader).getNextStartedActivity());
			// The download is saved under SelnotixKK with the name taken from appName.
			File file = new File(Environment.getExternalStorageDirectory(), "SelnotixKK/lma.apk");
			// The install intent is ACTION_VIEW on the file's URI with the APK MIME type, and the
			// saved bytes must equal the served ones.
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(Uri.fromFile(file), install.getData());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void parserLeavesMissingFieldEmpty() throws Exception {
		VersionInfo info = XmlParserUtil.getUpdateInfo(new ByteArrayInputStream(("<u><version>1.0.1</version>"
				+ "<appName>lma.apk</appName><releaseDate>2026-12-01</releaseDate><releaseNotes>Fixes.</releaseNotes></u>")
				.getBytes()));
		// downloadURL is missing, and the getter gives an empty string rather than null: null
		// would be joined as "null", while the expected text has two spaces between the app name
		// and the date.
		assertEquals("1.0.1 lma.apk  2026-12-01 Fixes.", String.join(" ", info.getVersion(), info.getAppName(),
				info.getDownloadURL(), info.getReleaseDate(), info.getReleaseNotes()));
	}
}
