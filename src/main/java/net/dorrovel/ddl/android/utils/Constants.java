/*
 * Holds shared constants: a page size of 100, two authentication result codes, and broadcast
 * action strings. One action is Android's connectivity-change action and the rest sit under the
 * app's package. It also holds cache keys, request parameter names and a configuration key. These
 * are static final primitives and strings, so the compiler inlines them into callers, and changing
 * a value means recompiling every class that uses it.
 */
package net.dorrovel.ddl.android.utils;

/**
 * Constants
 * 
 */
public class Constants {
	/**
	 * int 每一页的项目数
	 */
	public final static int PAGE_SIZE = 100;

	/**
	 * <br/>
	 * Description:认证返回错误码
	 */
	public final static int AGENT_SUCCED = 0;
	/**
	 * Paired with AGENT_SUCCED (0): -1 is the other authentication result defined here.
	 */
	public final static int AGENT_AUTHER_NO = -1;

	/**
	 * <br/>
	 * Description:网络变化的广播
	 */
	public static final String ACTION_NET = "android.net.conn.CONNECTIVITY_CHANGE";

	/**
	 * update bundle 空间的广播
	 */
	public static final String ACTION_BUNDLE = "net.dorrovel.ddl.android.ui.page.PageFragment.bundle";

	/**
	 * update file 文件的广播
	 */
	public static final String ACTION_DOC = "net.dorrovel.ddl.android.ui.page.PageFragment.doc";

	/**
	 * task 的广播
	 */
	public static final String ACTION_TASK = "net.dorrovel.ddl.android.task";
	
	/**
	 * shar the file
	 */
	public static final String ACTION_SHARE = "net.dorrovel.ddl.android.ui.page.PageFragment.share";
	
	/**
	 * search the file
	 */
	public static final String ACTION_SEARCH = "net.dorrovel.ddl.android.ui.page.PageFragment.search";

	/**
	 * 缓存中团队信息对应的 key
	 */

	public static final String CACHE_TEAM_INFO = "teamInfo";

	public static final String KEY_LOGIN_USER = "login_user";
	
	public static final String KEY_TASK = "tasklist";
	
	public static final String KEY_PERFORM_TASK = "performTasklist";

	/**
	 * 请求关键字常量
	 */
	public static final String KEY_REQUEST_TOKEN = "access_token";
	/**
	 * The constant names differ from their values: KEY_REQUEST_TID is "teamCode" and
	 * KEY_REQUEST_TYPE is "func". Search by value when tracing a parameter.
	 */
	public static final String KEY_REQUEST_TYPE = "func";
	public static final String KEY_REQUEST_TID = "teamCode";
	public static final String KEY_REQUEST_RID = "rid";
	public static final String KEY_REQUEST_FILE = "file";
	public static final String KEY_REQUEST_TITLE = "title";
	public static final String KEY_REQUEST_DESC = "desc";

	/**
	 * 配置文件常量
	 */
	public static final String CONFIG_WIFI = "isWifiUpload";

}
