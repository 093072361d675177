/*
 * Stand-in for cn.sharesdk.onekeyshare.ThemeShareCallback (ShareSDK OnekeyShare), which is not
 * served by Maven Central. Called with the chosen platform and its share fields.
 */
package cn.sharesdk.onekeyshare;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

public interface ThemeShareCallback {

	void doShare(HashMap<Platform, HashMap<String, Object>> shareData);
}
