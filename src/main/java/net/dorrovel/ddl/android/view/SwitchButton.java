package net.dorrovel.ddl.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * On/off switch of the settings and upload screens: a CheckBox, so it is a CompoundButton with
 * setChecked/isChecked/OnCheckedChangeListener.
 */
public class SwitchButton extends CheckBox {

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
