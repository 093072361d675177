/*
 * Decodes standard Base64 text into raw bytes through Android's Base64 with its default flags.
 */
package net.dorrovel.ddl.android.utils.RSA;

import android.util.Base64;

/**
 * Base64（标准字母表）
 */
public class Base64Helper {

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
