/*
 * A toggle that draws switch_on when checked and switch_off otherwise. Making it clickable lets
 * CompoundButton flip the checked state on each tap.
 */
package com.zennonex.smarteye4.config;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.zennonex.smarteye4.R;

/**
 * On/off switch: a tap toggles it; it shows switch_on or switch_off.
 */
public class SwitchButton extends CompoundButton {

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		StateListDrawable bg = new StateListDrawable();
		// The checked entry must come first because the first matching state wins and the empty
		// set matches every state.
		bg.addState(new int[] { android.R.attr.state_checked }, context.getDrawable(R.drawable.switch_on));
		bg.addState(new int[0], context.getDrawable(R.drawable.switch_off));
		setBackground(bg);
		setClickable(true);
	}
}
