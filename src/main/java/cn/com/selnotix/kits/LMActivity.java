/*
 * Base activity that pauses the cocos2d-x view in onStop when the app's top task no longer has the
 * Cocos2dxActivity class as its base. It resumes the view in the next onStart, and a flag limits
 * handleResume to cases where this activity did the pausing.
 */
package cn.com.selnotix.kits;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class LMActivity extends Activity {

	protected void onStop() {
		super.onStop();
		Log.d("LMActivity", "onStop");
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Takes the base activity of the top task; get(0) assumes the list is not empty.
		ComponentName topActivity = mActivityManager.getRunningTasks(1).get(0).baseActivity;
		if(!topActivity.getClassName().equals(Cocos2dxActivity.getContext().getClass().getName())) {
			Log.d("LMAcitvity", "SurfaceView Pause");
			((Cocos2dxActivity)Cocos2dxActivity.getContext()).handlePause();
			isSurfaceViewPaused = true;
		}
	}
	
	protected void onStart(){
		super.onStart();
		Log.d("LMActivity", "onStart");
		if(isSurfaceViewPaused){
			Log.d("LMAcitvity", "SurfaceView Resume");
			((Cocos2dxActivity)Cocos2dxActivity.getContext()).handleResume();
			isSurfaceViewPaused = false;
		}
	}
	
	protected void onResume(){
		super.onResume();
		Log.d("LMAcitvity", "onResume");
	}
	
	protected void onPause(){
		super.onPause();
		Log.d("LMAcitvity", "onPause:class is " + getClass().getName());
	}
	
	/**
	 * Set in onStop and cleared in onStart, so handleResume only follows a handlePause made by
	 * this activity.
	 */
	private boolean isSurfaceViewPaused = false;
}
