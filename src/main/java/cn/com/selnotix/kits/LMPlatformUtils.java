/*
 * Keeps the current lma activity in a static field set through setCurrentActivity.
 */
package cn.com.selnotix.kits;

import cn.com.selnotix.lma.lma;

/**
 * 平台工具，保存当前的 Activity
 */
public class LMPlatformUtils {
	private static lma currentActivity = null;

	public static void setCurrentActivity(lma activity) {
		currentActivity = activity;
	}
}
