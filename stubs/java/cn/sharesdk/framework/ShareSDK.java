/*
 * Stand-in for cn.sharesdk.framework.ShareSDK (ShareSDK), which is not served by Maven Central.
 * The share service is not rebuilt: no network, no keys. Only the member the app calls.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	private static Context context;

	/**
	 * Only remembers the context.
	 */
	public static void initSDK(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	/** The context given to initSDK, or null. */
	public static Context getContext() {
		return context;
	}
}
