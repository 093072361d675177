/*
 * Stand-in for cn.sharesdk.onekeyshare.OnekeyShare (ShareSDK), which is not served by Maven
 * Central. The share service is not rebuilt: show(Context) opens a plain list of the custom
 * logos and of one platform, the device's own send ("System"); share(...) hands title, text and
 * link to ACTION_SEND. No network, no keys. Only the members the app calls.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {

	/** the one platform offered: the device's own send */
	private static final String PLATFORM_SYSTEM = "System";

	private final HashMap<String, Object> fields = new HashMap<String, Object>();
	private final ArrayList<String> logoLabels = new ArrayList<String>();
	private final ArrayList<View.OnClickListener> logoListeners = new ArrayList<View.OnClickListener>();
	private ThemeShareCallback callback;
	private Context context;
	private AlertDialog dialog;

	public void disableSSOWhenAuthorize() {
		// no SSO in the stand-in
	}

	public void setTitle(String title) {
		fields.put("title", title);
	}

	public void setText(String text) {
		fields.put("text", text);
	}

	public void setImagePath(String imagePath) {
		fields.put("imagePath", imagePath);
	}

	public void setLatitude(float latitude) {
		fields.put("latitude", latitude);
	}

	public void setLongitude(float longitude) {
		fields.put("longitude", longitude);
	}

	public void setDialogMode() {
		// always a dialog in the stand-in
	}

	public void setThemeShareCallback(ThemeShareCallback callback) {
		this.callback = callback;
	}

	/**
	 * Adds a list entry labelled label that runs listener (with a null View). The logo is not
	 * shown.
	 */
	public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
		logoLabels.add(label);
		logoListeners.add(listener);
	}

	/**
	 * Opens the list: the custom logos, then the "System" platform. Picking the platform calls
	 * the ThemeShareCallback with {platform: its fields}, or shares at once when there is none.
	 */
	public void show(Context context) {
		this.context = context;
		final int logoCount = logoLabels.size();
		String[] items = new String[logoCount + 1];
		for (int i = 0; i < logoCount; i++) {
			items[i] = logoLabels.get(i);
		}
		items[logoCount] = PLATFORM_SYSTEM;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dia, int which) {
				if (which < logoCount) {
					View.OnClickListener listener = logoListeners.get(which);
					if (listener != null) {
						listener.onClick(null);
					}
				} else {
					HashMap<Platform, HashMap<String, Object>> data = new HashMap<Platform, HashMap<String, Object>>();
					data.put(new Platform(PLATFORM_SYSTEM), new HashMap<String, Object>(fields));
					if (callback != null) {
						callback.doShare(data);
					} else {
						share(data);
					}
				}
			}
		});
		dialog = builder.create();
		if (!(context instanceof Activity)) {
			// Not an activity (e.g. the application): show it as a system window, as the app's
			// own dialogs do.
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.show();
	}

	/**
	 * Hands each platform's title, text and link ("url") to the device's ACTION_SEND chooser.
	 */
	public void share(HashMap<Platform, HashMap<String, Object>> data) {
		Context ctx = context != null ? context : ShareSDK.getContext();
		if (ctx == null || data == null) {
			return;
		}
		for (Map.Entry<Platform, HashMap<String, Object>> entry : data.entrySet()) {
			HashMap<String, Object> values = entry.getValue();
			Object title = values.get("title");
			Object text = values.get("text");
			Object url = values.get("url");
			StringBuilder sb = new StringBuilder();
			if (text != null) {
				sb.append(text);
			}
			if (url != null) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(url);
			}
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			if (title != null) {
				send.putExtra(Intent.EXTRA_SUBJECT, title.toString());
			}
			send.putExtra(Intent.EXTRA_TEXT, sb.toString());
			Intent chooser = Intent.createChooser(send, title != null ? title.toString() : null);
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(chooser);
		}
	}

	/**
	 * Closes the list.
	 */
	public void finish() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
