/*
 * Stand-in for the cocos2d-x engine's activity, which cannot be had here. It shows a plain engine view
 * (a GLSurfaceView with no renderer: nothing is drawn) and runs the engine's GL-thread work on a thread of
 * its own. Only the members the app calls.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;

public class Cocos2dxActivity extends Activity {
	private static final String TAG = "Cocos2dxActivity";
	private static Context sContext = null;
	protected GLSurfaceView mGLSurfaceView;
	private Handler mGLHandler;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		HandlerThread glThread = new HandlerThread("GLThread");
		glThread.start();
		mGLHandler = new Handler(glThread.getLooper());
		mGLSurfaceView = new GLSurfaceView(this) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				Log.d(TAG, "engine view key: " + keyCode);
				return super.onKeyDown(keyCode, event);
			}
		};
		setContentView(mGLSurfaceView);
	}

	/**
	 * This stub posts to a HandlerThread of its own; cocos2d-x's activity queues the runnable on
	 * its GLSurfaceView's render thread instead.
	 */
	public void runOnGLThread(Runnable runnable) {
		mGLHandler.post(runnable);
	}

	public void handlePause() {
		Log.d(TAG, "engine paused");
	}

	public void handleResume() {
		Log.d(TAG, "engine resumed");
	}
}
