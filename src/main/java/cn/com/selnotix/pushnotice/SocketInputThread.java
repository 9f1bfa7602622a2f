/*
 * Reads the push socket, splits the byte stream into length-prefixed frames and acts on each
 * decoded command. run polls the buffered input every 100 ms, puts any bytes kept from the
 * previous read in front, and passes the result to unpack. unpack decodes whole frames and keeps a
 * trailing partial frame in tempDataBuffer for the next read. OnDataArrived parses each payload as
 * a CmdEntity. LIFE replies lower the heartbeat count that SocketHeartThread raises, and MESSAGE
 * commands post a status bar notification through sendNotification.
 */
package cn.com.selnotix.pushnotice;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cn.com.selnotix.kits.KKapplication;
import cn.com.selnotix.lma.PushService;
import cn.com.selnotix.lma.R;
import cn.com.selnotix.lma.lma;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

public class SocketInputThread extends Thread {
	private static String TAG = "SocketInputThread";
	private SocketClient socketClient;
	private boolean isStart = true;

	BufferedOutputStream bufferedOutputStream = null;
	BufferedInputStream bufferedInputStream = null;
	/**
	 * Bytes of an incomplete frame carried between reads; null when nothing is pending.
	 */
	private byte[] tempDataBuffer = null;
	private boolean ifcontinue = true;
	InputStream inputStream = null;
	OutputStream outputStream = null;
	  private   int NOTIFICATION_ID = 0;

	public SocketInputThread(SocketClient client) {
		this.socketClient = client;
		try {
			// If the client is not connected, this return exits the constructor before the streams
			// are wrapped, so both buffered streams stay null.
			if (this.socketClient.isConnect() == false)
				return;
			inputStream = socketClient.getIMSocket().getInputStream();
			outputStream = socketClient.getIMSocket().getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		bufferedOutputStream = new BufferedOutputStream(
				outputStream);
		bufferedInputStream = new BufferedInputStream(inputStream);
	}

	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}

	@Override
	public void run() {
		// setStart(false) is seen only between reads, since read blocks until data arrives or the
		// stream ends.
		while (isStart) {
			if(PushService.isNetworkAvailable(KKapplication.getInstance())){
			if (socketClient.getIMSocket().isConnected()) {
				byte[] buffer = new byte[4096];
				try {
					// Reads at most 4096 bytes; -1 marks end of stream, which is skipped and
					// polled again after the sleep.
					int i = bufferedInputStream.read(buffer);
					
					
					if (i != -1) {
						System.out.println("ANDROID:rec 2");
						byte[] packet = cutOutByte(buffer, i);
						System.out.println("收到一个包:" + packet);
						if (tempDataBuffer != null) {
							packet = byteMerger(tempDataBuffer,packet);
							tempDataBuffer = null;
						}
						unpack(packet);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			}

			try {
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void unpack(byte[] packet) {
		try {
			int TotalLeng = packet.length;
			byte[] frontbuffer = new byte[4];
			System.arraycopy(packet, 0, frontbuffer, 0, 4);
			int FrontLeng = bytesToInt(frontbuffer);// 包头四字节标记的后续长度

			// Frame layout as used below: a 4-byte big-endian length L counts the bytes after it,
			// so a frame spans L + 4 bytes, and the payload starts at offset 9 and is L - 6 bytes
			// long. For L = 20 the frame is 24 bytes and the payload is bytes 9 to 22, leaving
			// byte 23 undecoded.
			int BeginLeng = 9;
			System.out.println("totalLeng : " + TotalLeng + "frontleng :"
					+ FrontLeng);
			// A packet of 9 bytes or fewer, or a length outside 7 to 12287, is dropped along with
			// any pending bytes rather than kept for merging.
			if (TotalLeng > 9 && socketClient.getIMSocket() != null
					&& FrontLeng > 6 && FrontLeng < 12288) {
				ifcontinue = true;
				while (ifcontinue) {
					if (TotalLeng == FrontLeng + 4) {
						// 刚好包含一条消息
						byte[] databuffer = new byte[FrontLeng - 5 - 1];
						System.arraycopy(packet, BeginLeng, databuffer, 0,
								FrontLeng - 5 - 1);
						String strdata = new String(databuffer, "UTF-8");
						OnDataArrived(strdata);
						System.out.println("解包所得数据:" + strdata);
						ifcontinue = false;

					} else if (TotalLeng > FrontLeng + 4) {
						// 包含不只一条消息，剩余部分的前四个字节为下条消息的包长

						byte[] databuffer = new byte[FrontLeng - 6];
						System.arraycopy(packet, BeginLeng, databuffer, 0,
								FrontLeng - 6);
						String strdata = new String(databuffer, "UTF-8");
						OnDataArrived(strdata);

						// The remainder is decoded as the next frame only if it holds 10 to 12287
						// bytes. Otherwise only the remainder is stored, to be merged with the next read.
						if ((TotalLeng - FrontLeng - 4) > 9
								&& (TotalLeng - FrontLeng - 4) < 12288) {
							// 包含 超过一条消息 重新赋值包
							byte[] tempbuffer = new byte[TotalLeng
									- FrontLeng - 4];
							System.arraycopy(packet, FrontLeng + 4,
									tempbuffer, 0, TotalLeng - FrontLeng
											- 4);
							// The remainder becomes the packet and its first four bytes the next
							// length, and the loop tests it against the same three cases.
							packet = tempbuffer;
							byte[] tempfourbuffer = new byte[4];
							System.arraycopy(tempbuffer, 0, tempfourbuffer,
									0, 4);
							FrontLeng = bytesToInt(tempfourbuffer);
							TotalLeng = packet.length;
							ifcontinue = true;
						} else {
							// 不能构成包
							System.out.println("段包 处理");
							ifcontinue = false;
							// Only bytes after the decoded frame are kept: a 24-byte frame in a
							// 30-byte packet leaves 6 bytes, too few to decode.
							tempDataBuffer = Arrays.copyOfRange(packet, FrontLeng + 4, TotalLeng);
						}
					} else if (TotalLeng < FrontLeng + 4) {
						// The whole packet is kept, header included, so the next read can complete
						// it; with L = 100 and 60 bytes received, 44 more are needed.
						ifcontinue = false;
						tempDataBuffer =  packet;
						// 保存字节 合包
					}
				}
			} else {// 消息异常 删除
				System.out.println("消息异常 删除信息1");
				ifcontinue = false;
				tempDataBuffer = null;
			}
		} catch (Exception e) {
			// Any exception, such as a header copy from fewer than 4 bytes or a failure while
			// handling a payload, clears pending bytes so the next read starts fresh.
			tempDataBuffer = null;
			System.out.println("消息异常 删除信息2");
			e.printStackTrace();
		}
	}

	public void OnDataArrived(String strData) {

		CmdEntity cmdEntity = new CmdEntity(strData);
		// A payload without cmd makes getAttrib return null, and toString then throws outside this
		// method's try, reaching unpack's catch.
		String CMD = cmdEntity.getAttrib("cmd").toString();
		System.out.println("CMD:" + CMD);

		System.out.println("ANDROID DATA:" + strData);
		try {
			// MESSAGE needs msg, count and username; a missing one throws inside the try and only
			// prints the trace.
			if (CMD.equals("MESSAGE")) {
				String strMsg = cmdEntity.getAttrib("msg").toString();
				String strcount = cmdEntity.getAttrib("count").toString();
				String username = cmdEntity.getAttrib("username").toString();
				System.out.println("ANDROID msg:" + strMsg + "count :"
						+ strcount);
				sendNotification(username, strMsg, strcount);

			} else if (CMD.equals("LIFE")) {
				// Locks the same class object as SocketHeartThread's increment, so the two
				// threads' updates do not interleave.
				synchronized (KKapplication.class) {
					KKapplication.LIFE_COUNT--;
				}
			} else if (CMD.equals("LOGIN")) {
				Log.e("TAG", "登陆:" + strData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 截取数组前 leng 个字节 */
	public static byte[] cutOutByte(byte[] result, int leng) {

		// Returns null for an empty buffer or zero length; otherwise leng must not exceed the
		// buffer's length.
		if (result.length == 0 || leng == 0) {
			return null;
		}
		byte[] cutBt = new byte[leng];
		for (int i = 0; i < leng; i++) {
			cutBt[i] = result[i];
		}
		return cutBt;
	}

	/** 合并byte[] 获取真实的消息包 */
	public static byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
		byte[] byte_3 = new byte[byte_1.length + byte_2.length];
		System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
		System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
		return byte_3;
	}

	public static int bytesToInt(byte[] bytes) {
		// Big-endian: bytes {0, 0, 1, 2} give 258. Masking each shifted byte stops sign extension,
		// and a first byte of 0x80 or more gives a negative int, which unpack's length check
		// rejects.
		int addr = bytes[3] & 0xFF;
		addr |= ((bytes[2] << 8) & 0xFF00);
		addr |= ((bytes[1] << 16) & 0xFF0000);
		addr |= ((bytes[0] << 24) & 0xFF000000);
		return addr;
	}

	public void doLogin(String username, String deviceToken, String userid) {
		System.out.println("================================");
		CmdEntity cmdEntity = new CmdEntity();
		cmdEntity.putAttrib("cmd", "LOGIN");
		cmdEntity.putAttrib("fromuid", "0");
		cmdEntity.putAttrib("logintype", "0");
		cmdEntity.putAttrib("touid", "0");
		cmdEntity.putAttrib("utf-8", "1");
		cmdEntity.putAttrib("xns", "XNS_PUSH");
		cmdEntity.putAttrib("clienttype", "1");
		cmdEntity.putAttrib("userid", userid);
		cmdEntity.putAttrib("status", "10");
		cmdEntity.putAttrib("username", username);
		cmdEntity.putAttrib("deviceToken", deviceToken);
		cmdEntity.putAttrib("version", "1");
		socketClient.SendData(cmdEntity);
	}

	public static boolean sendNotification(String username, String msg, String count) {

		// Cancelling id 153 and posting under the same id leaves one notification, which each
		// message replaces.
		KKapplication.getInstance().notificationManager.cancel(153);
		Log.e("TAG", "MSG:" + msg + count);

		AudioManager audioManager = (AudioManager) KKapplication
				.getInstance().getSystemService(Context.AUDIO_SERVICE);
		int type = audioManager.getRingerMode();
		System.out.println("audioManager type:"
				+ type);
		String newMsg = "";
		// The ticker shows at most 12 characters plus "...": "Hello world, again" becomes "Hello
		// world,...", while the expanded text keeps the full msg.
		if (msg.length() >= 12) {
			newMsg = msg.substring(0, 12) + "...";
		}

		// 新建一个声明状态栏通知的对象
		Notification notification = null;
		/*
		 * Notification(int icon, CharSequence tickerText, long when)
		 * icon：状态栏图标 tickerText：状态栏标题 when：发出通知的时间
		 */
		if (msg.length() >= 12)
			notification = new Notification(R.drawable.icon, newMsg,
					System.currentTimeMillis());
		else
			notification = new Notification(R.drawable.icon, msg,
					System.currentTimeMillis());

        notification.ledOnMS = 300; //闪光时间，毫秒
        notification.ledOffMS = 1000; //熄灭时间，毫秒

		// Vibration needs vibrate or normal ringer mode, sound needs normal mode, and each also
		// needs its user setting.
		if (type == AudioManager.RINGER_MODE_VIBRATE
				|| type == AudioManager.RINGER_MODE_NORMAL) {
			if (KKapplication.getMsgVibrator()) {
				// Per Notification.vibrate: wait 10 ms, vibrate 200 ms, pause 200 ms, vibrate 350
				// ms.
				notification.vibrate = new long[] { 10, 200, 200, 350 };
			}
		}

		System.out.println("audioManager type:" + type);
		if (type == AudioManager.RINGER_MODE_NORMAL) {
			if(KKapplication.getMsgBell()){
			// 通知音
			notification.sound = Uri.parse("android.resource://"
					+ KKapplication.getInstance().getPackageName()
					+ "/" + R.raw.new_msg);
			}
		}

		// 通知被点击的时候自动销毁
        notification.flags = Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(KKapplication.getInstance(), lma.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// FLAG_ONE_SHOT lets this pending intent fire once; tapping opens lma as the launcher
		// entry and brings an existing task forward.
		PendingIntent p_intent = PendingIntent.getActivity(
				KKapplication.getInstance(), 0, intent,
				PendingIntent.FLAG_ONE_SHOT);

		// 设置通知的具体参数
		notification.setLatestEventInfo(KKapplication.getInstance(), "KK "
				+ count + "条未读消息", msg, p_intent);

		// 用来显示未读消息个数(MIUI)
		  
		String manufacturer = android.os.Build.MANUFACTURER;
        // Only on devices reporting this manufacturer, a vendor notification class is filled by
        // reflection with the unread count and attached through the extraNotification field.
        if("Xiaomi".equals(manufacturer)){
            try{
                Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                Object miuiNotification = miuiNotificationClass.newInstance();
                Field field = miuiNotification.getClass().getDeclaredField("messageCount");
                field.setAccessible(true);
                // A non-numeric count throws NumberFormatException, a subclass of
                // IllegalArgumentException, so it is caught below and the notification is still
                // posted without the count.
                field.set(miuiNotification, Integer.valueOf(count));
                field = notification.getClass().getField("extraNotification");
                field.set(notification, miuiNotification);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

		// 把通知发起到状态栏上
		KKapplication.getInstance().notificationManager.notify(153,
				notification);
		return true;
	}
}
