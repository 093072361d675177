/*
 * Writes info logs to Android's Log only while isLog is true.
 */
package net.dorrovel.ddl.android.utils;

import android.util.Log;

public class LogUtils {
	static boolean isLog = false; 
	public static void i(String tag , String msg){
		if(isLog){
			Log.i(tag, ""+msg);
		}
	}
}
