/*
 * A test-side push server that listens on a loopback ServerSocket with a free port and accepts one
 * client connection lazily, on its first read or write. Constructing it also marks Wi-Fi connected
 * and writes the host, port and credentials into KKapplication.sPref, so it must exist before any
 * push client starts. receive decodes one length-prefixed frame into a CmdEntity, and send writes
 * raw chunks with pauses between them. The static await and assertLoopEnds helpers serve the push
 * tests.
 */
package cn.com.selnotix.pushnotice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import cn.com.selnotix.kits.KKapplication;
import cn.com.selnotix.lma.R;
import cn.com.selnotix.lma.lma;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The tests' push server: one connection on 127.0.0.1, frames as the push clients write them. */
public class FrameServer implements Closeable {
	/**
	 * Port 0 picks a free port; a backlog of 1 is enough because only one client is expected.
	 */
	private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	private Socket socket;

	/** Also sets the device's state: Wi-Fi connected, pushSetting pointing here. */
	public FrameServer() throws IOException {
		// accept waits at most 5 s and then throws SocketTimeoutException, so a client that never
		// connects cannot hang the test.
		server.setSoTimeout(5000);
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// port() already works here because the field initializer bound the socket. These values
		// are what the login assertions expect.
		KKapplication.sPref.edit().putString("HOST", "127.0.0.1").putString("PORT", String.valueOf(port()))
				.putString("USERNAME", "ann").putString("PASSWORD", "secret").putString("DEVICETOKEN", "token-1")
				.putString("MYID", "7").commit();
	}

	public int port() {
		return server.getLocalPort();
	}

	private Socket socket() throws IOException {
		// The first caller accepts the connection and later calls reuse it; a second client
		// connection is never accepted.
		if (socket == null) {
			socket = server.accept();
			socket.setSoTimeout(5000);
		}
		return socket;
	}

	public CmdEntity receive() throws Exception {
		DataInputStream in = new DataInputStream(socket().getInputStream());
		// Waiting for available bytes first, with the main looper idling, lets the client's posted
		// work run; readInt would otherwise block for up to the 5 s socket timeout.
		await(() -> in.available() > 0);
		// The int gives the body length, and the payload is the body minus its first 5 bytes and
		// its last byte. For example, a 20-byte payload arrives as length 26.
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return new CmdEntity(new String(body, 5, body.length - 6, "UTF-8"));
	}

	/** True when the client closed without sending anything. */
	public boolean endOfStream() throws IOException {
		// read blocks for up to 5 s. -1 means the client closed, any byte means it sent something,
		// and a timeout throws.
		return socket().getInputStream().read() == -1;
	}

	/** Writes each chunk, then pauses so that the client reads it alone. */
	public void send(byte[]... chunks) throws Exception {
		for (byte[] chunk : chunks) {
			// The 300 ms pause lets each chunk arrive as a read of its own, which is how the
			// reader test splits and joins frames at chosen bytes.
			socket().getOutputStream().write(chunk);
			Thread.sleep(300);
		}
	}

	public static byte[] frame(String payload) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Using the client's own frame writer keeps the test frames in the exact format the app
		// reads.
		SocketClient.writeFrame(out, payload);
		return out.toByteArray();
	}

	/** Both push clients post a MESSAGE as notification 153. */
	public void sendMessageAndCheckNotification() throws Exception {
		send(frame("<cmd=MESSAGE><msg=Meet me at the north gate><count=2><username=bob>"));
		NotificationManager manager = KKapplication.getInstance().notificationManager;
		// The notification is posted through main-looper work, so await idles the looper until
		// notification 153 exists.
		await(() -> shadowOf(manager).getNotification(153) != null);
		Notification notification = shadowOf(manager).getNotification(153);
		// The title carries the count field, 2. The ticker is the first 12 characters of msg
		// followed by "...", and tapping the notification opens lma.
		assertEquals("KK 2条未读消息", shadowOf(notification).getContentTitle());
		assertEquals("Meet me at the north gate", shadowOf(notification).getContentText());
		assertEquals("Meet me at t...", notification.tickerText);
		assertEquals(Uri.parse("android.resource://cn.com.selnotix.lma/" + R.raw.new_msg), notification.sound);
		assertEquals(lma.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Polls for up to 5 s, idling the main looper, where the apps' handlers run. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Unlike UpdateTest.await, this returns quietly on timeout, and the caller's next
		// assertion reports the failure.
		for (long end = System.currentTimeMillis() + 5000; !condition.call() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Wakes each thread of the type: a loop told to stop then ends. */
	public static void assertLoopEnds(Class<? extends Thread> type) throws InterruptedException {
		// Collects every live thread of the type; finding none at all fails, so a loop that never
		// started cannot pass.
		List<Thread> threads = Thread.getAllStackTraces().keySet().stream().filter(type::isInstance).toList();
		assertFalse(threads.isEmpty());
		for (Thread thread : threads) {
			// The interrupt wakes a sleeping or waiting loop, which must then end within 3 s.
			thread.interrupt();
			thread.join(3000);
			assertFalse(thread.isAlive());
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
		if (socket != null) {
			socket.close();
		}
	}
}
