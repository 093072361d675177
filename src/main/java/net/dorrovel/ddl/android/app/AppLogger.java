/*
 * Sends messages to logcat under one fixed tag and, through saveLog, also appends them with a
 * timestamp to a file in the application's files directory. saveLog is synchronized, so lines
 * written from different threads are not mixed within the file.
 */
package net.dorrovel.ddl.android.app;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志：android.util.Log 固定 tag，saveLog 追加到日志文件
 */
public class AppLogger {
	public static final String TAG = "ddl";
	private static final String LOG_FILE = "ddl_log.txt";

	public static void i(String msg) {
		// Prefixing "" turns a null msg into the text "null" before it reaches Log.
		Log.i(TAG, "" + msg);
	}

	public static void e(String msg) {
		Log.e(TAG, "" + msg);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, "" + msg, tr);
	}

	/**
	 * Appends one time-stamped line to the log file in the app's files dir. Does nothing before
	 * the application has started.
	 */
	public static synchronized void saveLog(String msg) {
		Log.i(TAG, "" + msg);
		AppContext context = AppContext.getInstance();
		if (context == null) {
			return;
		}
		FileWriter writer = null;
		try {
			File dir = context.getFilesDir();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The true flag opens the file for appending, so lines from earlier calls are kept.
			writer = new FileWriter(new File(dir, LOG_FILE), true);
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			writer.write(time + " " + msg + "\n");
		} catch (IOException e) {
			Log.e(TAG, "saveLog", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
