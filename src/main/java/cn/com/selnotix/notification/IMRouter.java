/*
 * Keeps one process-wide connection. readytoLogin replaces any current socket, connects with a
 * ten-second timeout, starts a reader thread bound to the new socket and reports OnConnected.
 * SendData frames a packet with SocketClient.writeFrame. The synchronized methods guard the shared
 * socket field, while the reader thread calls the notify interface on its own thread.
 */
package cn.com.selnotix.notification;

import android.util.Log;

import cn.com.selnotix.pushnotice.SocketClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The connection of the second push client: connects, writes packets in the push frame layout, and hands
 * each received payload, and the server's close, to its IMRouterNotifyInterface.
 */
public class IMRouter {
	private static final String TAG = "IMRouter";
	private static IMRouter s_instance = new IMRouter();
	private IMRouterNotifyInterface mNotify;
	private Socket mSocket;

	public static IMRouter getInstance() {
		return s_instance;
	}

	public void setNotify(IMRouterNotifyInterface notify) {
		mNotify = notify;
	}

	public synchronized boolean readytoLogin(String host, int port) {
		Close();
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), 10000);
		} catch (IOException e) {
			Log.e(TAG, "connect " + host + ":" + port + " failed: " + e);
			return false;
		}
		mSocket = socket;
		new ReadThread(socket).start();
		mNotify.OnConnected();
		return true;
	}

	public synchronized void SendData(CmdPacket rCmdPacket) {
		if (mSocket == null) {
			return;
		}
		try {
			SocketClient.writeFrame(mSocket.getOutputStream(), rCmdPacket.getString());
		} catch (IOException e) {
			Log.e(TAG, "send failed: " + e);
		}
	}

	public synchronized boolean IsConnected() {
		return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
	}

	public synchronized void Close() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed: " + e);
			}
			mSocket = null;
		}
	}

	private class ReadThread extends Thread {
		/**
		 * Each reader keeps its own socket, so a reader left on a replaced connection ends when
		 * Close closes that socket.
		 */
		private final Socket socket;

		ReadThread(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					try {
						// For example, a length field of 8 gives an 8-byte body whose payload is
						// bytes 5 and 6, matching writeFrame. A body shorter than 6 bytes throws
						// here and is only logged.
						mNotify.OnDataArrived(new String(body, 5, body.length - 6, "UTF-8"));
					} catch (RuntimeException e) {
						Log.e(TAG, "bad packet: " + e);
					}
				}
			} catch (IOException e) {
				// A socket closed on this side ends the reader silently. Any other read failure,
				// including end of stream, is reported as the server's close.
				if (!socket.isClosed()) {
					mNotify.OnServerClose();
				}
			}
		}
	}
}
