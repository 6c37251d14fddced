package com.lanvilia.design;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button of the custom action bars (e.g. btn_next); its click goes to the layout's onClick
 * handler, GeneralActivity.onActionBarButtonClick.
 */
public class ButtonActionBar extends Button {

	public ButtonActionBar(Context context) {
		super(context);
	}

	public ButtonActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
