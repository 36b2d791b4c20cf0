/*
 * A plain RelativeLayout subclass with only the two-argument constructor used when a layout is
 * inflated from XML.
 */
package com.renvovan.openportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** 网页界面的相对布局 */
public class KeyboardListenRelativeLayout extends RelativeLayout {

	public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
