/*
 * Builds the push connection from the shared "pushSetting" preferences. instance keeps at most one
 * client and closes the previous one each time it opens a new one. Payloads are sent framed by
 * writeFrame, which IMRouter also uses.
 */
package cn.com.selnotix.pushnotice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.com.selnotix.kits.KKapplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * The push connection: a TCP socket to pushSetting's HOST:PORT. Frame layout: a 4-byte big-endian length L
 * of what follows, 5 header bytes, the UTF-8 payload (L-6 bytes), 1 closing byte.
 */
public class SocketClient {
	private static final String TAG = "SocketClient";
	/**
	 * These are reloaded from the preferences on every call to instance, even one that then
	 * returns null.
	 */
	public static String PUSH_USERNAME = "";
	public static String DEVICETOKEN = "";
	public static String PUSH_ID = "";
	private static SocketClient s_client = null;
	private final Socket mSocket = new Socket();

	/**
	 * Opens a new connection, closing the one made before. Null when the settings give no usable host
	 * and port; a client that is not connected when the connection fails.
	 */
	public static synchronized SocketClient instance() {
		// MODE_MULTI_PROCESS makes the preferences reread their file, so values written by another
		// process of the app are seen.
		SharedPreferences settings = KKapplication.getInstance().getSharedPreferences("pushSetting", Context.MODE_MULTI_PROCESS);
		PUSH_USERNAME = settings.getString("USERNAME", "");
		DEVICETOKEN = settings.getString("DEVICETOKEN", "");
		PUSH_ID = settings.getString("MYID", "");
		String host = settings.getString("HOST", "");
		if (host.isEmpty()) {
			return null;
		}
		InetSocketAddress address;
		try {
			// A missing or non-numeric port makes parseInt throw NumberFormatException, and an
			// out-of-range port makes InetSocketAddress throw IllegalArgumentException. Both are
			// caught here, before the old client is closed, so it stays open.
			address = new InetSocketAddress(host, Integer.parseInt(settings.getString("PORT", "")));
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (s_client != null) {
			s_client.close();
		}
		s_client = new SocketClient();
		try {
			s_client.mSocket.connect(address, 10000);
		} catch (IOException e) {
			Log.e(TAG, "connect " + address + " failed: " + e);
		}
		return s_client;
	}

	public boolean isConnect() {
		return mSocket.isConnected() && !mSocket.isClosed();
	}

	public Socket getIMSocket() {
		return mSocket;
	}

	public void SendData(CmdEntity cmdEntity) {
		try {
			writeFrame(mSocket.getOutputStream(), cmdEntity.getString());
		} catch (IOException e) {
			Log.e(TAG, "send failed: " + e);
		}
	}

	public static void writeFrame(OutputStream out, String payload) throws IOException {
		byte[] data = payload.getBytes("UTF-8");
		ByteBuffer frame = ByteBuffer.allocate(4 + 5 + data.length + 1);
		// For example, the payload "ab" gives a 12-byte frame whose length field is 8. The five
		// header bytes and the closing byte stay zero because ByteBuffer.allocate zero-fills, and
		// the length is big-endian because that is ByteBuffer's default order.
		frame.putInt(5 + data.length + 1).position(4 + 5);
		frame.put(data);
		out.write(frame.array());
		out.flush();
	}

	private void close() {
		try {
			mSocket.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed: " + e);
		}
	}
}
