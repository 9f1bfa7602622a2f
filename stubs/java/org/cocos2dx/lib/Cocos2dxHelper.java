/*
 * Stand-in for the cocos2d-x engine's helper, which cannot be had here. The engine's settings are a
 * SharedPreferences file; an edit box result is logged as the engine would receive it.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;

public class Cocos2dxHelper {
	private static final String PREFS_NAME = "Cocos2dxPrefsFile";

	public static String getStringForKey(String key, String defaultValue) {
		return Cocos2dxActivity.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getString(key, defaultValue);
	}

	public static void setEditTextDialogResult(String text, int kind, int token) {
		Log.i("Cocos2dxHelper", "setEditTextDialogResult " + text + " " + kind + " " + token);
	}
}
