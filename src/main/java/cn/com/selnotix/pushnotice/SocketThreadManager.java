/*
 * Keeps one process-wide manager that starts a heartbeat thread on first access, logs in over that
 * thread's socket client, and reports connection failure from the thread's result flag.
 * sharedInstance creates the manager and starts the thread, while releaseInstance stops it and
 * drops the manager. doLogin must run after the thread is started, because it reads the thread's
 * client.
 */
package cn.com.selnotix.pushnotice;

import android.util.Log;

public class SocketThreadManager {
	static private SocketThreadManager s_SocketManager = null;

	private SocketHeartThread mHeartThread = null;

	private SocketClient socket_client;

	private static String TAG = "SocketThreadManager";

	private SocketThreadManager() {

	}

	/**
	 * The first call creates the manager and starts its heartbeat thread; later calls return that
	 * same manager until releaseInstance clears it.
	 */
	static public SocketThreadManager sharedInstance() {
		if (s_SocketManager == null) {
			s_SocketManager = new SocketThreadManager();
			Log.e(TAG, "s_SocketManager的值:" + s_SocketManager);
			s_SocketManager.start();
		}
		return s_SocketManager;
	}

	public void start() {
		startThreads();
	}

	public static SocketClient getIMSocket() {
		return s_SocketManager.socket_client;
	}

	private void startThreads() {
		Log.e("TAG", "startThreads!!!!!!!!");

		mHeartThread = new SocketHeartThread();
		mHeartThread.start();
	}

	/**
	 * Nulling the thread makes repeated calls do nothing.
	 */
	public void stopThreads() {
		Log.e("TAG", "stopThreads!!!!!!!!");

		if (mHeartThread != null) {
			mHeartThread.stopThread();
			mHeartThread = null;
			Log.e(TAG, "所有线程停止==========");
		}
	}

	/**
	 * The next sharedInstance call then builds a fresh manager with a new heartbeat thread.
	 */
	public static void releaseInstance() {
		if (s_SocketManager != null) {
			s_SocketManager.stopThreads();
			s_SocketManager = null;
		}

	}

	public void doLogin(String username,String deviceToken,String userid) {
		System.out.println("================================");
		CmdEntity cmdEntity = new CmdEntity();

		/* 命令名称 */
		cmdEntity.putAttrib("cmd", "LOGIN");
		/* 来源ID */
		cmdEntity.putAttrib("fromuid", "0");
		/* 登录类型 */
		cmdEntity.putAttrib("logintype", "0");
		/* 接收人ID */
		cmdEntity.putAttrib("touid", "0");
		/* 默认格式 */
		cmdEntity.putAttrib("utf-8", "1");
		cmdEntity.putAttrib("xns", "XNS_PUSH");
		/* 客户端类型 */
		cmdEntity.putAttrib("clienttype", "1");
		/* 用户ID */
		cmdEntity.putAttrib("userid", userid);
		/* 登录状态 */
		cmdEntity.putAttrib("status", "10");
		
		/* 用户名称 */
		cmdEntity.putAttrib("username", username);
		/* 设备令牌 */
		cmdEntity.putAttrib("deviceToken", deviceToken);
		/* 版本 */
		cmdEntity.putAttrib("version", "1");

		// 用心跳线程建立的连接登录
		socket_client = mHeartThread.socket_client;
		socket_client.SendData(cmdEntity);
	}

	/**
	 * With no heartbeat thread, either before start or after stopThreads, this counts as failed
	 * and returns true.
	 */
	public boolean isConnectFail() {
		if (mHeartThread != null) {
			return mHeartThread.resultCode;
		}

		return true;
	}
}
