/*
 * Stand-in for the cocos2d-x engine's typeface cache, which cannot be had here: a font from the app's
 * assets, made once and kept.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class Cocos2dxTypefaces {
	private static final HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

	public static synchronized Typeface get(Context context, String name) {
		Typeface typeface = sTypefaces.get(name);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), name);
			sTypefaces.put(name, typeface);
		}
		return typeface;
	}
}
