/*
 * Keeps the push connection alive: it logs in over SocketClient.instance(), starts a
 * SocketInputThread to read replies, then sends a LIFE heartbeat on each pass of a roughly
 * 7-second loop while the network is available. Each heartbeat raises KKapplication.LIFE_COUNT and
 * each LIFE reply handled by the input thread lowers it, so the count tracks unanswered
 * heartbeats. At 5, with the network up, a relogin broadcast goes out and the count is reset.
 * stopThread ends the loop, after which the input thread is stopped.
 */
package cn.com.selnotix.pushnotice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.com.selnotix.kits.KKapplication;
import cn.com.selnotix.lma.PushService;

public class SocketHeartThread extends Thread{
	
	static final String TAG = "SocketHeartThread";
	boolean isStop = false;
	static SocketHeartThread s_instance;
	boolean mIsConnectSocketSuccess = false;
	SocketClient socket_client;
	private static String PUSH_USERNAME = "";
	private static String DEVICETOKEN = "";
	private static String PUSH_HOST = "";
	private static String PUSH_PORT = "";
	private static String PUSH_ID = "";
	private SocketInputThread mInputThread = null;
	private SocketClient socketClient_thread;
		
	boolean resultCode = false ;
	/**
	 * Of the settings loaded here, only PUSH_ID is read in this class, by SendLIFE; login takes
	 * its values from SocketClient's own fields.
	 */
	public SocketHeartThread(){
		SharedPreferences settings = KKapplication.getInstance().getSharedPreferences("pushSetting",Context.MODE_PRIVATE+Context.MODE_MULTI_PROCESS);
		PUSH_USERNAME = settings.getString("USERNAME", "");
		DEVICETOKEN = settings.getString("DEVICETOKEN", "");
		PUSH_HOST = settings.getString("HOST", "");
		PUSH_PORT = settings.getString("PORT", "");
		PUSH_ID = settings.getString("MYID", "");
	}
	
	public void stopThread(){
		this.isStop = true;
	}
	
	/**
	 * Only clears the stop flag; it does not start the thread.
	 */
	public void startThread(){
		this.isStop = false;
	}
	
	@Override
	public void run() {
			initSocket();
			// The reader starts only when initSocket found the client connected and sent LOGIN. A
			// client that exists but is not connected still enters the loop, which sends
			// heartbeats only once isConnect turns true.
			if(socket_client != null){
				if(resultCode == false){
					mInputThread = new SocketInputThread(socket_client);
			        mInputThread.start();
			        mInputThread.setStart(true);
				}
			}else{
				// A null client skips the loop, which calls isConnect on it.
				isStop = true;
			}
			
			while(false == isStop){
				if(PushService.isNetworkAvailable(KKapplication.getInstance())){
					if(socket_client.isConnect()){
						SendLIFE();
						synchronized (KKapplication.class) {
							KKapplication.LIFE_COUNT++;
						}
					}
				}
				try {
					// With 7-second passes, five heartbeats in a row without a reply bring the
					// count to 5 after about 35 seconds.
					Thread.sleep(7000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 心跳包连续五次未得到应答，视为服务器断开
				if(KKapplication.LIFE_COUNT == 5){
					Log.e(TAG, "服务器断开连接！");
					// No heartbeats are sent without network, so if it is down here the count
					// stays at 5 unless a reply lowers it, and the broadcast is retried on a later
					// pass.
					if(PushService.isNetworkAvailable(KKapplication.getInstance())){
						Log.e(TAG, "重新登陆！");
						Log.e(TAG, "30秒重连中======！");
						
						Intent intentrelogin = new Intent();
			    		intentrelogin.setAction("cn.com.selnotix.im.broadcast");
			    		intentrelogin.putExtra("operator", "relogin");
			    		KKapplication.getInstance().sendBroadcast(intentrelogin);
			    		KKapplication.LIFE_COUNT=0;
					}
				}
			}
			if(mInputThread != null)
				mInputThread.setStart(false);
	}
	
	public void SendLIFE(){
		CmdEntity cmdEntity = new CmdEntity();
		cmdEntity.putAttrib("cmd" , "LIFE");
		cmdEntity.putAttrib("fromuid" , "0");
		cmdEntity.putAttrib("time" , "0");
		cmdEntity.putAttrib("touid" , "0");
		cmdEntity.putAttrib("utf-8" , "1");
		cmdEntity.putAttrib("xns" , "XNS_PUSH");
		cmdEntity.putAttrib("userid" , PUSH_ID);
		cmdEntity.putAttrib("clienttype" , "1");
		
		
		socket_client.SendData(cmdEntity);
	}

	/**
	 * Returns false on success (connected and LOGIN sent) and true otherwise; run reads resultCode
	 * to decide whether to start the reader.
	 */
	public boolean initSocket() {
		socket_client = SocketClient.instance();
		
		 if(socket_client == null){
			 Log.e(TAG, "getSocketClient create socket error");
			 resultCode = true;
			 return resultCode;
		 }else{
			 boolean result = false;
		    if(socket_client!=null){
				result = socket_client.isConnect();
		    }
			if(result==false){
				Log.e(TAG, "getSocketClient connect error");
				resultCode = true;
			}
			Log.e(TAG, "ISCONNECT:"+result);
			if (result) {
				Log.e(TAG, "进入登陆！！");
				doLogin(SocketClient.PUSH_USERNAME, SocketClient.DEVICETOKEN, SocketClient.PUSH_ID);
				resultCode = false;
			}else{
				resultCode = true;
			}
			
			return resultCode;
		}
	}
	public void doLogin(String username,String deviceToken,String userid){
		System.out.println("================================");
		CmdEntity cmdEntity = new CmdEntity();
		cmdEntity.putAttrib("cmd" , "LOGIN");
		cmdEntity.putAttrib("fromuid" , "0");
		cmdEntity.putAttrib("logintype" , "0");
		cmdEntity.putAttrib("touid" , "0");
		cmdEntity.putAttrib("utf-8" , "1");
		cmdEntity.putAttrib("xns" , "XNS_PUSH");
		cmdEntity.putAttrib("clienttype" , "1");
		cmdEntity.putAttrib("userid" , userid);
		cmdEntity.putAttrib("status" , "10");
		cmdEntity.putAttrib("username" , username);
		cmdEntity.putAttrib("deviceToken" , deviceToken);
		cmdEntity.putAttrib("version" , "1");
		socket_client.SendData(cmdEntity);
	}

}
