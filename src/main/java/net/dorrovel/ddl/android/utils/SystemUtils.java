/*
 * Wraps Android system services and display resources in static helpers that keep no state of
 * their own. Helpers that take a Context use it for the lookup. isWifi and the screen-size helpers
 * go through the AppContext singleton instead, so the application must already be set up. Several
 * helpers check a service lookup for null and then answer false or do nothing.
 */
package net.dorrovel.ddl.android.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import net.dorrovel.ddl.android.app.AppContext;

/**
 * 系统相关工具：网络、存储卡、屏幕、提示、剪贴板、软键盘
 */
public class SystemUtils {

	/**
	 * 是否有已连接的网络
	 */
	public static boolean isNetworkValid(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as having no network.
		if (cm == null) {
			return false;
		}
		// With no active network, info is null and the result is false. A network that is still
		// connecting has info, but isConnected is false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 当前连接的网络是否为wifi
	 */
	public static boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A mobile connection, any other type or no connection at all gives false.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * SD卡是否可用
	 */
	public static boolean isSDValid() {
		// Only the fully mounted state counts. A card mounted read-only (MEDIA_MOUNTED_READ_ONLY)
		// gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * SD卡根目录, e.g. "/mnt/sdcard" (no trailing "/")
	 */
	public static String getSDRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static int getScreenWidth() {
		DisplayMetrics dm = AppContext.getInstance().getResources()
				.getDisplayMetrics();
		// In pixels, read from the application's resources rather than from an activity's.
		return dm.widthPixels;
	}

	public static int getScreenHeight() {
		DisplayMetrics dm = AppContext.getInstance().getResources()
				.getDisplayMetrics();
		return dm.heightPixels;
	}

	/**
	 * 设备标识 (ANDROID_ID), "" when the system gives none
	 */
	public static String getDevicedId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Settings can give null; returning the empty string spares callers a null check.
		return id == null ? "" : id;
	}

	public static Vibrator vibration(Context context) {
		// Returns the service for the caller to use; this method makes nothing vibrate.
		return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static void toastShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void toastShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 在屏幕上方显示提示
	 */
	public static void ToastTop(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		// Places the toast at the top centre with no offset. Without setGravity the toast would
		// use the platform's default position near the bottom.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	/**
	 * 复制到剪贴板
	 */
	public static void copy(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip has a null label and replaces whatever primary clip was there.
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideInputSoft(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Flags 0 hide the keyboard however it was shown. The token picks the window whose
			// input is closed.
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	/**
	 * 显示软键盘
	 */
	public static void showInputSoft(EditText edit) {
		// Focus comes first because showSoftInput acts on the view that holds input focus.
		edit.requestFocus();
		InputMethodManager imm = (InputMethodManager) edit.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// SHOW_IMPLICIT marks the request as not forced by the user, so the system may decline
			// it or hide the keyboard again more readily.
			imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
