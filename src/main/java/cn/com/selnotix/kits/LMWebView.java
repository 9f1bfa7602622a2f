/*
 * A LinearLayout subclass that adds nothing beyond a constructor taking only a context.
 */
package cn.com.selnotix.kits;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * 覆盖在引擎视图之上的图层，引擎创建的 LMEditText 等控件加在这里
 */
public class LMWebView extends LinearLayout {
	public LMWebView(Context context) {
		super(context);
	}
}
