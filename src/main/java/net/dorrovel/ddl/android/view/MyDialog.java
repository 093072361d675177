package net.dorrovel.ddl.android.view;

import android.app.Dialog;
import android.content.Context;

/**
 * The options popup's dialog. Callers set setCanceledOnTouchOutside(true), so a touch outside the
 * popup closes it (Dialog does that itself).
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}
}
