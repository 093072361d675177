/*
 * Application subclass that serves as the app-wide hub for session, server, team, cache and upload
 * state. onCreate sets the HTTP agent string and restores the cached login. When a user is found,
 * it also restores queued uploads and builds the URL manager. Most data methods reset
 * AppClient.oauthCount and hand the call to AppClient with this context. The document, update and
 * notice loaders read serialized copies when the network is down and refresh those copies when it
 * is up. Most keys go through getKey, which prefixes the account, and some also carry a team or
 * server part. Uploads live in the static taskList, are persisted through CacheManger, and are
 * queued as runnables on TaskManger, while notif keeps a status-bar notification in step with the
 * list size.
 */
package net.dorrovel.ddl.android.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Vibrator;
import android.support.multidex.MultiDexApplication;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.beta.OptionsBetaOnClickListener;
import net.dorrovel.ddl.android.beta.URLBetaManager;
import net.dorrovel.ddl.android.entity.Comment;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.DorrovelCertificate;
import net.dorrovel.ddl.android.entity.ProgressEntity;
import net.dorrovel.ddl.android.entity.Server;
import net.dorrovel.ddl.android.entity.Tag;
import net.dorrovel.ddl.android.entity.Team;
import net.dorrovel.ddl.android.entity.Update;
import net.dorrovel.ddl.android.entity.UserEntity;
import net.dorrovel.ddl.android.gallery.GalleryActivity;
import net.dorrovel.ddl.android.net.HttpRequest;
import net.dorrovel.ddl.android.net.TaskManger;
import net.dorrovel.ddl.android.service.PushService;
import net.dorrovel.ddl.android.slidingmenu.FragmentChangeActivity;
import net.dorrovel.ddl.android.ui.input.TaskActivity;
import net.dorrovel.ddl.android.utils.BitmapUtils;
import net.dorrovel.ddl.android.utils.CacheManger;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.FileUtils;
import net.dorrovel.ddl.android.utils.ImageCache;
import net.dorrovel.ddl.android.utils.ImageLoader;
import net.dorrovel.ddl.android.utils.LogUtils;
import net.dorrovel.ddl.android.utils.OptionsOnClickListener;
import net.dorrovel.ddl.android.utils.SystemUtils;
import net.dorrovel.ddl.android.utils.TimeUtils;
import net.dorrovel.ddl.android.utils.URLManager;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class AppContext extends MultiDexApplication {
	/**
	 * Backs every saveCacheObject and readCacheObject call. It is assigned in onCreate, so any
	 * cache access before that would hit a null reference.
	 */
	private CacheManger cacheManger;
	/**
	 * Assigned first thing in onCreate. getInstance returns null until then.
	 */
	private static AppContext appContext; // 程序上下文
	/**
	 * Static, so it is shared by every caller. loadFile(Document) posts its result back through
	 * this activity's UI thread, which means setActivity must have been called first.
	 */
	private static Activity activity;
	private TaskManger taskManger;

	/**
	 * In-memory session. null means logged out to isLogin. getLoginInfo replaces it only when a
	 * cached copy exists.
	 */
	private UserEntity user;
	private Team team;
	/**
	 * onCreate starts a background certificate load only while this is still null.
	 */
	public static String certificateEncrypt;
	/**
	 * verfiyCertificate treats a non-null private key here as proof the certificate is usable.
	 * loginOut clears only that key and keeps the object.
	 */
	private static DorrovelCertificate certificate;
	private URLManager urlManager;

	/**
	 * Static navigation state, cleared together with paths and currentDoc whenever setTeam
	 * receives a non-null team.
	 */
	public static HashMap<String, String> pathId = new HashMap<String, String>();
	public static ArrayList<String> paths = new ArrayList<String>();
	// 当前打开的文档
	public static Document currentDoc;

	/**
	 * Entries waiting for upload or in progress. The list is static and saved under the
	 * account-prefixed key "tasklist".
	 */
	public static ArrayList<ProgressEntity> taskList = new ArrayList<ProgressEntity>();
	/**
	 * Saved and restored alongside taskList under "performTasklist". This class never adds to it.
	 */
	public static ArrayList<ProgressEntity> performTaskList = new ArrayList<ProgressEntity>();
	public static boolean isShowAnimal = false;
	public static boolean isRollMsg = true;
	public static boolean isShowMeePo = true;
	/**
	 * Overwritten from the cached team in getCacheTeam. It picks the URL manager class and the
	 * options listener class, and it makes loadNoticeCount return 0 without a request.
	 */
	public static boolean isBetaModel = false;

    private static String userName = null;
	/**
	 * Property name for the AES key, stored globally rather than per account.
	 */
	private static final String AES_KEY = "aes_key";
	public final static String REFRESH_TOKEN = "refresh_token";
	public final static String TOKEN = "token";
	/**
	 * Used as a raw cache file name without getKey, so only one logged-in user is cached at a
	 * time.
	 */
	private final String KEY_LOGIN_INFO = "loginInfo";
	private final String CONFIG_PUSH = "push";

	/**
	 * Cache key bases. Each goes through getKey, and CACHE_DOCUMENT gets the page offset appended
	 * while CACHE_UPDATE gets the date appended.
	 */
	private final String CACHE_DOCUMENT = "document";
	private final String CACHE_UPDATE = "teamupdate";
	private final String CACHE_NOTICE_MSG = "myMessage";
	private final String CACHE_NOTICE_ATT = "attention";
	private final String CACHE_SERVER = "server";

	/**
	 * Album backup keys have the team code appended. The first three then go through getKey, while
	 * the folder key is stored per team only.
	 */
	private final String CACHE_ALBUM_BACKUP_DIR = "album_backup_dir";
	private final String CACHE_ALBUM_BACKUP_FILE = "album_backup_file";
	private final String CACHE_ALBUM_BACKUP_TIME = "album_backup_time";
	private final String CACHE_ALBUM_BACKUP_FOLDER = "album_backup_folder";

	/**
	 * KEY_LOGO and KEY_EXPORT are global properties, while KEY_THUMB is per account.
	 */
	private final String KEY_LOGO = "logo";
	private final String KEY_EXPORT = "exportpath";
	private final String KEY_THUMB = "thumba";

	String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	/**
	 * Filled by the abort callback in addUploadTask with the request currently sending, so
	 * stopTask and stopCurrentUpload can abort it.
	 */
	HttpPost httpPost;
	/**
	 * Last multipart post returned by AppClient.upload. stopTask cancels it.
	 */
	AppClient.HttpMultipartPost post;

	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Created once by notif and reused for every repost of the upload notification.
	 */
	private PendingIntent contentIntent;

	private TextView mNoticeNum;

	private View mOptionsView;
	// 操作监听接口
	private OptionsOnClickListener.OperateListener operateListener;
	private View mainView;
	/**
	 * Cached pixel heights, where 0 means not measured yet. The getters retry the measurement on
	 * every call while the value is still 0.
	 */
	private int optionsHeight = 0;
	private int statusHeight = 0;

	// 刷新标识
	public boolean isRefreshDoc = false;
	public boolean isRefreshUpdate = false;
	public boolean isRefreshNotice = false;

	private Vibrator mVibrator;

	private Intent service;

	/**
	 * When true, loadFile(Document) asks the server about an agent copy before loading.
	 */
	private boolean isAuthAgent = false;
	/**
	 * Vibration length in milliseconds, as Vibrator.vibrate expects.
	 */
	private final int VIBRATOR_TIME = 500;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before the steps below, because code they reach may call the static
		// getInstance.
		appContext = this;
		LogUtils.i("test", "科研在线应用程序启动  *****************");
		// The cache manager has to exist before getLoginInfo reads the cached user a few lines
		// down.
		cacheManger = CacheManger.getCacheManger(this);
		taskManger = TaskManger.getTaskManger();
		// Builds a string of the form "android-ddl/<version>(<model>;<release>;<device id>)", for
		// example "android-ddl/2.0(M1;6.0;ID)".
		HttpRequest.SYSTEM_INFO = "android-ddl/" + getString(R.string.version)
				+ "(" + Build.MODEL + ";"
				+ Build.VERSION.RELEASE + ";"
				+ SystemUtils.getDevicedId(this) + ")";
		// Only a restored session reloads the persisted upload queue and builds the URL manager. A
		// fresh install skips both.
		user = getLoginInfo();
		if (user != null) {
			readTaskList();
			initManger();
			// Runs on its own thread so onCreate does not wait for it. It is skipped when
			// certificateEncrypt is already set.
			if (certificateEncrypt == null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						AppClient.loadCertificate();
					}
				}).start();
			}
			LogUtils.i("test", user.getAccount() + "  " + getTeamCode());
		}

		// 异常处理器
		Thread.setDefaultUncaughtExceptionHandler(AppException
				.getAppExceptionHandler());
	}

	public static AppContext getInstance() {
		return appContext;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		AppContext.activity = activity;
	}

	/**
	 * Drops the in-memory user and team, the cached login, the refresh token, the push service and
	 * the AES key, plus the certificate's private key. It then stops all uploads. taskList itself
	 * is kept.
	 */
	public void loginOut() {
		this.user = null;
		this.team = null;
		cleanObjectCache(KEY_LOGIN_INFO);
		removeRefreshToken();
		stopPushService();
		removeAESKey();
		if (getCertificate() != null) {
			getCertificate().setPriKey(null);
		}
		stopTask();
	}

	/**
	 * Each step is null-guarded because an upload, a notification or a task manager may never have
	 * been created.
	 */
	public void stopTask() {
		if (httpPost != null) {
			httpPost.abort();
		}
		if (post != null) {
			post.cancel(true);
		}
		if (notificationManager != null) {
			notificationManager.cancel(R.string.uploadid);
		}
		if (taskManger != null) {
			taskManger.clear();
		}
	}

	/**
	 * Cancels just the running task and its HTTP request. Unlike stopTask, the queue and the
	 * notification stay in place.
	 */
	public void stopCurrentUpload() {
		taskManger.cancelCurrentTask();
		if (httpPost != null) {
			httpPost.abort();
		}
	}

	/**
	 * Changes the in-memory list only. The removal is not persisted until saveTaskList runs.
	 */
	public void removeTask(ProgressEntity progressEntity, int offset) {
		taskList.remove(progressEntity);
	}

	/**
	 * Reads the cached or default server, records its flag in serverName and builds the URL
	 * manager for its domain. The flag matters because team cache keys start with serverName, and
	 * before this runs they begin with "null_".
	 */
	public void initManger() {
		Server s = getServer();
		serverName = s.getFlag();
		urlManager = isBetaModel ? new URLBetaManager(s.getDomain())
				: new URLManager(s.getDomain());
	}

	/**
	 * Because && binds tighter than ||, the test reads as: missing, or beta mode without a beta
	 * manager, or normal mode with a beta manager.
	 */
	public URLManager getUrlManager() {
		// 管理器类型与当前 beta 模式不一致时重新创建
		if (urlManager == null || isBetaModel
				&& !(urlManager instanceof URLBetaManager) || !isBetaModel
				&& (urlManager instanceof URLBetaManager)) {
			initManger();
		}
		return urlManager;
	}

	/**
	 * Example: account "u1" and team "t1" give the key "u1_album_backup_dirt1".
	 */
	public void savaAlbumBackupDir(ArrayList<String> dirs) {
		String key = getKey(CACHE_ALBUM_BACKUP_DIR + getTeamCode());
		saveCacheObject(dirs, key);
	}

	public ArrayList<String> getAlbumBackupDir() {
		String key = getKey(CACHE_ALBUM_BACKUP_DIR + getTeamCode());
		Serializable ser = readCacheObject(key);
		if (ser != null) {
			return (ArrayList<String>) ser;
		}
		return new ArrayList<>();
	}

	/**
	 * An empty map is not written, so any previously saved map stays in the cache.
	 */
	public void savaAlbumBackupFile(HashMap<String, String> files) {
		if (files.size() != 0) {
			String key = getKey(CACHE_ALBUM_BACKUP_FILE + getTeamCode());
			saveCacheObject(files, key);
		}
	}

	/**
	 * When nothing is cached, this returns a new empty map, and changes to it are not stored until
	 * savaAlbumBackupFile is called.
	 */
	public HashMap<String, String> getAlbumBackupFile() {
		String key = getKey(CACHE_ALBUM_BACKUP_FILE + getTeamCode());
		Serializable ser = readCacheObject(key);
		if (ser != null) {
			return (HashMap<String, String>) ser;
		}
		return new HashMap<>();
	}

	/**
	 * Stored as text formatted by TimeUtils, not as raw milliseconds.
	 */
	public void saveAlbumBackupTime() {
		String key = getKey(CACHE_ALBUM_BACKUP_TIME + getTeamCode());
		setProperty(key, TimeUtils.formatTime(System.currentTimeMillis()));
	}

	public String getAlbumBackupTime() {
		String key = getKey(CACHE_ALBUM_BACKUP_TIME + getTeamCode());
		return getProperty(key);
	}

	/**
	 * Set by initManger and used as the first part of the team cache key.
	 */
	String serverName = null;

	/**
	 * Uses the built-in default until a user is present. After that, a server cached under the
	 * account-prefixed key wins.
	 */
	public Server getServer() {
		Server server = Server.getServer();
		if (user != null) {
			String key = getKey(CACHE_SERVER);
			Serializable ser = readCacheObject(key);
			if (ser != null) {
				server = (Server) ser;
			}
		}
		return server;
	}

	/**
	 * Clearing urlManager forces the next getUrlManager call to rebuild it for the new domain.
	 */
	public void setServer(Server server) {
		String key = getKey(CACHE_SERVER);
		saveCacheObject(server, key);
		urlManager = null;
	}

	/**
	 * Logs in again on the new server with the stored account and password, then marks documents,
	 * notices and updates for refresh only if that login succeeds.
	 */
	public boolean switchServer(Server server) {
		setServer(server);

		UserEntity user = login(getAccount(), getPass());
		boolean flag = user.isLoginSucc();
		isRefreshDoc = flag;
		isRefreshNotice = flag;
		isRefreshUpdate = flag;
		return flag;
	}

	/**
	 * On success the user is stored in memory and in the cache, then getTeam loads and caches a
	 * team. On failure the current session is left untouched.
	 */
	public UserEntity login(String username, String pwd) {
		UserEntity user = AppClient.login(username, pwd);
		if (user.isLoginSucc()) {
			this.user = user;
			saveCacheObject(user, KEY_LOGIN_INFO);
			getTeam();
		}
		return user;
	}

	public void saveLoginInfo(UserEntity user) {
		this.user = user;
		saveCacheObject(user, KEY_LOGIN_INFO);
	}

	/**
	 * With no cached entry, the current field is returned unchanged, which may be null.
	 */
	public UserEntity getLoginInfo() {
		Serializable ser = readCacheObject(KEY_LOGIN_INFO);
		if (ser != null) {
			user = (UserEntity) ser;
		}
		return user;
	}

	/**
	 * Returns "" when nobody is logged in, so getKey("push") then gives "_push".
	 */
	public String getAccount() {
		if (user == null) {
			user = getLoginInfo();
		}
		return user == null ? "" : user.getAccount();
	}

	/**
	 * Unlike getAccount, this does not try to reload the user from the cache.
	 */
	public String getPass() {
		return user == null ? "" : user.getPassword();
	}

	public String getKey(String key) {
		return getAccount() + "_" + key;
	}

	public void setThumbnail(boolean isThumbnail) {
		String key = getKey(KEY_THUMB);
		setProperty(key, String.valueOf(isThumbnail));
	}

	/**
	 * An unset value counts as true.
	 */
	public boolean isThumbnail() {
		String key = getKey(KEY_THUMB);
		String value = getProperty(key);
		return value == null ? true : Boolean.valueOf(value);
	}

	/**
	 * The cache slot depends only on the offset, so offset 20 maps to "u1_document20" whatever the
	 * tag. Offline, cached rows are appended to data and the count comes from the property of the
	 * same name. Online, the fetched list and count overwrite both.
	 */
	public int loadDocument(List<Document> data, Tag tag, int limit, int offset) {
		// Each data method resets this counter to 0 before delegating, so every call starts from
		// zero.
		AppClient.oauthCount = 0;
		String key = getKey(CACHE_DOCUMENT + offset);
		int count = 0;
		if (!SystemUtils.isNetworkValid(this)) {
			Serializable ser = readCacheObject(key);
			if (ser != null) {
				List<Document> temp = (List<Document>) ser;
				data.addAll(temp);
				count = Integer.valueOf(getProperty(key));
			}
		} else {
			count = AppClient.loadDocument(this, data, tag, limit, offset);
			// The cast requires callers to pass an ArrayList. Anything already in data is saved
			// along with the new rows.
			saveCacheObject((ArrayList<Document>) data, key);
			setProperty(key, String.valueOf(count));
		}
		return count;
	}

	/**
	 * Same request as the online branch of loadDocument, but with no cache read or write.
	 */
	public int loadImage(List<Document> data, Tag tag, int limit, int offset) {
		AppClient.oauthCount = 0;
		return AppClient.loadDocument(this, data, tag, limit, offset);
	}

	public List<Team> loadTeams() {
		AppClient.oauthCount = 0;
		return AppClient.loadTeams(this);
	}

	/**
	 * Wraps the rid in a throwaway Tag so the Tag-based AppClient.loadBundle can be reused.
	 */
	public int loadBundle(List<Document> list, String rid, int offset) {
		AppClient.oauthCount = 0;
		Tag tag = new Tag();
		tag.setTid(rid);
		return AppClient.loadBundle(this, list, tag, offset);
	}

	public ArrayList<String> loadBackupFiles(String folderId) {
		AppClient.oauthCount = 0;
		Tag tag = new Tag();
		tag.setTid(folderId);
		return AppClient.loadBackupFiles(this, tag);
	}

	public int loadBundle(List<Document> list, Tag tag, int offset) {
		AppClient.oauthCount = 0;
		return AppClient.loadBundle(this, list, tag, offset);
	}

	public int loadFolder(List<Document> list, String teamCode, String rid) {
		AppClient.oauthCount = 0;
		return AppClient.loadFolder(this, list, teamCode, rid);
	}

	/**
	 * Move and copy share AppClient.operResource and differ only in the action name.
	 */
	public String move(String rid, String targetRid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("originalRid", rid);
		params.put("targetRid", targetRid);
		return AppClient.operResource(this, "move", params);
	}

	public String copy(String rid, String targetRid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("originalRid", rid);
		params.put("targetRid", targetRid);
		return AppClient.operResource(this, "copy", params);
	}

	public String createFolder(String parentRid, String folderName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("parentRid", parentRid);
		params.put("fileName", folderName);
		return AppClient.operResource(this, "createFolder", params);
	}

	/**
	 * Asks the server to create the folder under root "0", or to return it if it exists. On
	 * success the result is the folder's rid. A result of false or unparsable JSON gives null. A
	 * forbidden response is passed back unchanged, distinct from null.
	 */
	public String getBackupFolderId(String folderName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("fileName", folderName);
		params.put("existed", "return");
		params.put("parentRid", "0");
		String obj = AppClient.operResource(this, "createFolder", params);
		if (!AppClient.SC_FORBIDDEN.equals(obj)) {
			try {
				JSONObject json = new JSONObject(obj);
				boolean result = json.getBoolean("result");
				if (result) {
					JSONObject jsonObj = json.getJSONObject("resource");
					Document doc = Document.parse(jsonObj);
					obj = doc.getrId();
				} else {
					obj = null;
				}
			} catch (JSONException e) {
				obj = null;
				e.printStackTrace();
			}
		}
		return obj;
	}

	public String rename(String rid, String fileName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("rid", rid);
		params.put("fileName", fileName);
		return AppClient.operResource(this, "rename", params);
	}

	public List<Tag> loadTags() {
		AppClient.oauthCount = 0;
		return AppClient.loadDocTags(this);
	}

	/**
	 * Same call as formatUrl(pageId, pageType) with the current team.
	 */
	public String loadPageContent(String pageId, String pageType) {
		AppClient.oauthCount = 0;
		return AppClient.formatUrl(this, pageId, pageType, getTeamCode());
	}

	public String formatUrl(String pageId, String pageType, String teamCode) {
		AppClient.oauthCount = 0;
		return AppClient.formatUrl(this, pageId, pageType, teamCode);
	}

	public String formatUrl(String pageId, String pageType) {
		AppClient.oauthCount = 0;
		return AppClient.formatUrl(this, pageId, pageType, getTeamCode());
	}

	public Map<String, Object> downFile(Document doc,
			HttpRequest.AbortGet abort) {
		AppClient.oauthCount = 0;
		return AppClient.downFile(doc, getTeamCode(), 0l, 0l, abort);
	}

	public Map<String, Object> downFile(String path) {
		AppClient.oauthCount = 0;
		return AppClient.downFile(path, new HashMap<String, String>(), 0l, 0l,
				null);
	}

	/**
	 * With agent auth on, a progress dialog stays up while a background thread checks for an agent
	 * copy. The result is then handed back on the UI thread of the activity given to setActivity.
	 * Without agent auth it loads directly, with isAgent false.
	 */
	public void loadFile(final Document doc) {
		if (getInstance().isAuthAgent()) {
			final Dialog dia = DialogUtils.showDialog(appContext,
					R.string.read_pre);
			dia.show();
			new Thread(new Runnable() {
				@Override
				public void run() {

					final boolean isExits = AppClient.checkAgentFile(doc);
					getInstance().getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dia.dismiss();
							loadFile(doc, isExits);
						}
					});
				}
			}).start();
		} else {
			loadFile(doc, false);
		}
	}

	/**
	 * The loader is keyed by item id and last version, for example "42_3", so a new version gets
	 * its own key.
	 */
	public void loadFile(final Document doc, boolean isAgent) {
		ImageLoader mLoader = new ImageLoader(
				AppContext.this,
				doc.getItemId() + "_" + doc.getLastVersion());
		mLoader.load(doc, getTeamCode(), isAgent);
	}

	public void loadFile(final Document doc, final String code) {
		ImageLoader mLoader = new ImageLoader(
				AppContext.this,
				doc.getItemId() + "_" + doc.getLastVersion());
		mLoader.load(doc, code, false);
	}

	/**
	 * The export key also carries item type and team, for example "42_T_3_t1".
	 */
	public void exportFile(final Document doc, String path, boolean isAgent,
			ImageLoader.OnLoaded onLoaded) {
		ImageLoader mLoader = new ImageLoader(AppContext.this,

		doc.getItemId() + "_" + doc.getItemType() + "_" + doc.getLastVersion()
				+ "_" + getTeamCode());
		mLoader.load(doc, path, isAgent, onLoaded);
	}

	public List<Comment> loadComments(String itemId, String itemType) {
		AppClient.oauthCount = 0;
		return AppClient.loadComments(this, itemId, itemType);
	}

	public boolean deleComent(String commentId, String itemId, String itemType) {
		AppClient.oauthCount = 0;
		return AppClient.deleComment(this, commentId, itemId, itemType);
	}

	public Comment subitComment(ArrayList<String> mentionUserId, String itemId,
			String itemType, String content, String receiver) {
		AppClient.oauthCount = 0;
		return AppClient.subitComment(this, mentionUserId, itemId, itemType, content, receiver);
	}

	public HashMap<String, ArrayList<HashMap<String, Object>>> loadTeamMember(String itemId, String itemType) {
		AppClient.oauthCount = 0;
		return AppClient.loadTeamMember(this, itemId, itemType);
	}

	/**
	 * A missing "ismark" entry means false. A present one must be a Boolean.
	 */
	public boolean isMark(String itemId, String itemType) {
		AppClient.oauthCount = 0;
		Map<String, Object> map = AppClient.getPageInfo(this, itemId, itemType);
		Object object = map.get("ismark");
		if (object != null) {
			return (Boolean) object;
		}
		return false;
	}

	/**
	 * Returns -1 when the server gave no size. A present value must be a Long.
	 */
	public long getFileSize(String itemId, String itemType) {
		AppClient.oauthCount = 0;
		Map<String, Object> map = AppClient.getPageInfo(this, itemId, itemType);
		Object object = map.get("size");
		if (object != null) {
			return (Long) object;
		}
		return -1L;
	}

	public List<Team> loadCopyTeams(String itemId) {
		AppClient.oauthCount = 0;
		return AppClient.loadCopyTeams(this, itemId);
	}

	public boolean pageCopy(String rid, String itemId, String itemType,
			ArrayList<String> tids, ArrayList<String> covers, String version) {
		AppClient.oauthCount = 0;
		return AppClient.pageCopy(this, rid, itemId, itemType, tids, covers,
				version);
	}

	public boolean share(ArrayList<String> users,
			String message, String itemId, String itemType) {
		AppClient.oauthCount = 0;
		return AppClient.share(this, users, message, itemId, itemType);
	}

	public int delePage(String rid, String itemId, String itemType) {
		AppClient.oauthCount = 0;
		return AppClient.delePage(this, rid, itemId, itemType);
	}

	public boolean addStarmark(String rid, String itemId, String itemType) {
		AppClient.oauthCount = 0;
		return AppClient.changeStarmark(this, rid, itemId, itemType, "add");
	}

	public boolean deleStarmark(String rid, String itemId, String itemType) {
		AppClient.oauthCount = 0;
		return AppClient
				.changeStarmark(this, rid, itemId, itemType, "remove");
	}

	/**
	 * Updates are cached per date value, not per page size. Offline with no cache entry this
	 * returns null.
	 */
	public List<Update> loadTeamUpdate(String date, int limit) {
		AppClient.oauthCount = 0;
		String key = getKey(CACHE_UPDATE + date);
		List<Update> updates = null;
		if (!SystemUtils.isNetworkValid(this)) {
			Serializable ser = readCacheObject(key);
			if (ser != null) {
				updates = ((List<Update>) ser);
			}
		} else {
			updates = AppClient.loadTeamUpdate(this, date, limit);
			// The cast needs AppClient to return an ArrayList. The online result replaces the
			// cache entry for this date.
			saveCacheObject((ArrayList<Update>) updates, key);
		}
		return updates;
	}

	public int searchPage(List<Document> data, String keyWord, int size,
			int offset) {
		AppClient.oauthCount = 0;
		return AppClient.searchPage(this, data, keyWord, size, offset);
	}

	/**
	 * Beta mode skips the request and reports no notices.
	 */
	public int loadNoticeCount() {
		if (isBetaModel) {
			return 0;
		}
		AppClient.oauthCount = 0;
		return AppClient.loadNoticeCount(this);
	}

	/**
	 * STATE_PREPARE starts the upload now; other states only record it. The list is persisted
	 * either way.
	 */
	public void upload(ProgressEntity entity) {
		taskList.add(entity);
		if (entity.getState() == ProgressEntity.STATE_PREPARE) {
			notif(true);
			addUploadTask(entity);
		}
		saveTaskList();
	}

	/**
	 * Clears the manager's queue first, so no entity is queued twice. It then requeues only
	 * entities in STATE_PREPARE.
	 */
	public void uploadTaskList() {
		taskManger.clear();
		for (ProgressEntity progressEntity : taskList) {
			if (progressEntity.getState() == ProgressEntity.STATE_PREPARE) {
				notif(true);
				addUploadTask(progressEntity);
			}
		}
	}

	/**
	 * Uses the current team code and passes the proxy flag through.
	 */
	public void upload(String parentId, List<String> paths, int state,
			boolean isProxy) {
		String teamCode = getInstance().getTeamCode();
		upload(parentId, paths, teamCode, state, isProxy);
	}

	/**
	 * Variant for an explicit team, with agent proxy off.
	 */
	public void upload(String parentId, List<String> paths, String teamcode,
			int state) {
		upload(parentId, paths, teamcode, state, false);
	}

	/**
	 * Null paths are skipped. The title is the file name with its trailing extension cut off. The
	 * notification appears before queuing, and only when the network is up. Only STATE_PREPARE
	 * entities start now; the rest wait in taskList.
	 */
	public void upload(String parentId, List<String> paths, String teamcode,
			int state, boolean isProxy) {
		List<ProgressEntity> temp = new ArrayList<ProgressEntity>();
		for (String path : paths) {
			if (path != null) {
				ProgressEntity entity = new ProgressEntity();
				entity.setPath(path);
				entity.setTitle(FileUtils.removeExtension(FileUtils.getFileName(path)));
				entity.setDelete(false);
				entity.setTumbnail(false);
				entity.setSate(state);
				entity.setParentRid(parentId);
				entity.setTeamCode(teamcode);
				entity.setAgentProxy(isProxy);
				temp.add(entity);
			}
		}
		// Added to the shared list before notif runs, so the notification count already includes
		// them.
		taskList.addAll(temp);
		if (SystemUtils.isNetworkValid(appContext)) {
			notif(true);
		}
		for (ProgressEntity p : temp) {
			if (p.getState() == ProgressEntity.STATE_PREPARE) {
				addUploadTask(p);
			}
		}
		saveTaskList();
	}

	/**
	 * Callback used by checkWifiUpload. The value passed is the boxed upload state int.
	 */
	public interface myListener {
		void listener(Object value);
	}

	/**
	 * Reports STATE_PREPARE to run now, STATE_WAIT_WIFI to wait for wifi, or STATE_WAIT_NET when
	 * there is no network. If wifi-only is on and wifi is off, a dialog asks. Picking anything but
	 * "wifi" turns wifi-only off for this account.
	 */
	public void checkWifiUpload(final myListener listener) {
		if (isWifiUpload() && !SystemUtils.isWifi()) {
			DialogUtils.showWifiNotify(appContext, new DialogUtils.onClickListener() {
				@Override
				public void onClick(String s) {
					int state = ProgressEntity.STATE_PREPARE;
					if ("wifi".equals(s)) {
						state = ProgressEntity.STATE_WAIT_WIFI;
					} else {
						setWifiUpload(false);
						if (!SystemUtils.isNetworkValid(appContext)) {
							state = ProgressEntity.STATE_WAIT_NET;
						}
					}
					listener.listener(state);
				}
			});
		} else {
			int state = ProgressEntity.STATE_PREPARE;
			if (!SystemUtils.isNetworkValid(appContext)) {
				state = ProgressEntity.STATE_WAIT_NET;
			}
			listener.listener(state);
		}

	}

	/**
	 * Counts every entry in taskList, whatever its state.
	 */
	public int getTaskSize() {
		return taskList.size();
	}

	/**
	 * Queues an upload on the task manager. The state is forced to STATE_PREPARE before queuing. The
	 * network is checked again only when the task actually runs; if it is offline then, stopTask
	 * clears the whole queue.
	 */
	public void addUploadTask(final ProgressEntity entity) {
		entity.setSate(ProgressEntity.STATE_PREPARE);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (!SystemUtils.isNetworkValid(appContext)) {
					AppContext.getInstance().stopTask();
				} else {
					HttpRequest.AbortPost abort = new HttpRequest.AbortPost() {
						@Override
						public void abort(HttpPost post) {
							// Keeps the live request so stopTask or stopCurrentUpload can abort it
							// mid-transfer.
							httpPost = post;
						}
					};
					// A thumbnail upload first compresses the image into the temp cache, bounded
					// by BitmapUtils.MAX_800, and uploads that copy instead. The original file is
					// deleted only when the entity asks for it.
					if (entity.isThumbnail()) {
						String path = entity.getPath();
						File file = ImageCache
								.getTempCachePath(AppContext.this.getBaseContext());
						String tempPath = BitmapUtils.compressScaleAndSave(
								path, file, BitmapUtils.MAX_800);
						entity.setPath(tempPath);
						if (entity.isDelete()) {
							FileUtils.deleteFile(path);
						}
					}
					post = AppClient.upload(
							AppContext.this, entity, abort);
				}
			}
		};
		taskManger.addTask(task);
	}

	/**
	 * Starts the task manager. Calls before onCreate created it do nothing.
	 */
	public void runTask() {
		if (taskManger != null) {
			taskManger.runTask();
		}
	}

	/**
	 * Notification id is R.string.uploadid. It is cancelled when nothing is queued. Otherwise it
	 * is cancelled and reposted, so the ticker text shows again when isStart is true. The ongoing
	 * flag keeps it from being swiped away.
	 */
	public void notif(boolean isStart) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		int size = getTaskSize();

		if (size == 0) {
			notificationManager.cancel(R.string.uploadid);
		} else {
			String tickerText = "";
			if (isStart) {
				// When isStart is false the ticker is empty, so a repost updates the count without
				// scrolling text.
				tickerText = "科研在线文档库开始上传";
			}
			// The count leads the text, for example 3 queued tasks give a text starting with "3".
			String contentText = size + "个任务正在上传";
			if (contentIntent == null) {
				Intent intent = new Intent(this, TaskActivity.class);
				contentIntent = PendingIntent
						.getActivity(this, 0, intent, 0);
			}
			notificationManager.cancel(R.string.uploadid);
			notification = new Notification(R.drawable.dorrovel_logo,
					tickerText, System.currentTimeMillis());
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.setLatestEventInfo(this, "科研在线", contentText,
					contentIntent);
			notificationManager.notify(R.string.uploadid, notification);
		}
	}

	/**
	 * Views are detached before writing so only entity data goes into the cache. Any bound
	 * progress UI has to be reattached afterwards.
	 */
	public void saveTaskList() {
		LogUtils.i("test", "保存   任务列表   " + taskList.size() + "       "
				+ performTaskList.size());
		for (ProgressEntity entity : taskList) {
			entity.setBar(null);
			entity.setTextView(null);
		}
		for (ProgressEntity entity : performTaskList) {
			entity.setBar(null);
			entity.setTextView(null);
		}
		saveCacheObject(taskList, getKey("tasklist"));
		saveCacheObject(performTaskList, getKey("performTasklist"));
	}

	/**
	 * Rebuilds both static lists from the cache. Every restored task is first marked as waiting.
	 * If the list is non-empty and the network is up, each task is queued again, and addUploadTask
	 * turns it back to STATE_PREPARE. Offline, the tasks stay waiting.
	 */
	@SuppressWarnings("unchecked")
	public void readTaskList() {
		taskList.clear();
		performTaskList.clear();
		Serializable performSer = readCacheObject(getKey("performTasklist"));
		if (performSer != null) {
			performTaskList.addAll((ArrayList<ProgressEntity>) performSer);
		}

		Serializable ser = readCacheObject(getKey("tasklist"));
		if (ser != null) {
			taskList.addAll((ArrayList<ProgressEntity>) ser);
			changeTaskState();
			if (!taskList.isEmpty()) {
				if (SystemUtils.isNetworkValid(this)) {
					notif(true);
					for (ProgressEntity entity : taskList) {
						addUploadTask(entity);
					}
				}
			}
		}
		LogUtils.i("test", "读取  任务列表   " + taskList.size() + "       "
				+ performTaskList.size());
	}

	// 1运行 12 wifi 13 网络异常
	public void changeTaskState() {
		// Every entry is reset, whatever its saved state. Entries marked wifi-only wait for wifi
		// and the others wait for the network.
		for (ProgressEntity entity : taskList) {
			if (entity.isOnlyWifi()) {
				entity.setSate(ProgressEntity.STATE_WAIT_WIFI);
			} else {
				entity.setSate(ProgressEntity.STATE_WAIT_NET);
			}
		}
	}

	/**
	 * Saved under a global key, so the list is shared by all accounts.
	 */
	public void saveLoginUser(ArrayList<String> users) {
		saveCacheObject(users, "login_user");
	}

	public ArrayList<String> readLoginUser() {
		Serializable ser = readCacheObject("login_user");
		if (ser != null) {
			return (ArrayList<String>) ser;
		}
		return new ArrayList<>();
	}

	public UserEntity loadUserInfo(String userId) {
		return AppClient.loadUserInfo(this, userId);
	}

	/**
	 * Fetches up to 30 personal notices online and caches them. Offline, cached notices are
	 * appended but the returned count stays 0.
	 */
	public int loadMyMsg(List<Update> data) {
		AppClient.oauthCount = 0;
		String key = getKey(CACHE_NOTICE_MSG);
		int count = 0;
		if (!SystemUtils.isNetworkValid(this)) {
			Serializable ser = readCacheObject(key);
			if (ser != null) {
				data.addAll((List<Update>) ser);
			}
		} else {
			count = AppClient.loadNotice(this, data,
					getUrlManager().URL_NOTICE_MESSAGE, "myMessage", "Person", 30);
			saveCacheObject((ArrayList<Update>) data, key);
		}

		return count;
	}

	/**
	 * Same as loadMyMsg but for followed items, with its own cache slot.
	 */
	public int loadMyAttention(List<Update> data) {
		AppClient.oauthCount = 0;
		String key = getKey(CACHE_NOTICE_ATT);
		int count = 0;
		if (!SystemUtils.isNetworkValid(this)) {
			Serializable ser = readCacheObject(key);
			if (ser != null) {
				data.addAll((List<Update>) ser);
			}
		} else {
			count = AppClient.loadNotice(this, data,
					getUrlManager().URL_NOTICE_ATTENTION, "myFeeds", "Monitor", 30);
			saveCacheObject((ArrayList<Update>) data, key);
		}
		return count;
	}

	public Map<String, String> rollMsg() {
		AppClient.oauthCount = 0;
		return AppClient.rollMsg(this);
	}

	public String queryVersion(String rid) {
		AppClient.oauthCount = 0;
		return AppClient.queryVersion(this, rid);
	}

	public String checkVersion() {
		AppClient.oauthCount = 0;
		return AppClient.checkVersion(this);
	}

	/**
	 * Builds one mention anchor per entry: the prefix, then userExtId, then "' class='mention'>@",
	 * zname and "&nbsp</a>".
	 */
	public ArrayList<String> formatAt(ArrayList<Map<String, Object>> result) {
		ArrayList<String> at = new ArrayList<String>();
		for (Map<String, Object> map : result) {
			// Both values are cast to String. A missing zname shows up as the text "null".
			String userId = (String) map.get("userExtId");
			String name = (String) map.get("zname");
			String format = getFormatPrefix() + userId
					+ "' class='mention'>@" + name + "&nbsp</a>";
			at.add(format);
		}
		return at;
	}

	public String getFormatPrefix() {
		return "<a target='_blank' href='http://ddl.example:80/system/user/";
	}

	/**
	 * Falls back to the cached login, so a restarted process still counts as logged in.
	 */
	public boolean isLogin() {
		if (user == null) {
			user = getLoginInfo();
		}
		return user != null;
	}

	/**
	 * Key example: server flag "s1" and account "u1" give "s1_u1_teamInfo".
	 */
	public boolean isHasTeam() {
		String key = serverName + "_" + getKey("teamInfo");
		return isExitsCacheData(key);
	}

	/**
	 * Does nothing without a cached team or an account. Loading a team also overwrites the static
	 * isBetaModel flag.
	 */
	public void getCacheTeam() {
		if (!isHasTeam() || "".equals(getAccount())) {
			return;
		}
		String key = serverName + "_" + getKey("teamInfo");
		Serializable ser = readCacheObject(key);
		if (ser != null) {
			this.team = ((Team) ser);
			isBetaModel = team.isBeta();
		}
	}

	/**
	 * On a cache miss this fetches the teams and takes the first one, which setTeam persists. That
	 * choice also clears the static path state.
	 */
	public Team getTeam() {
		getCacheTeam();
		if (this.team == null) {
			List<Team> teams = loadTeams();
			if (!teams.isEmpty()) {
				setTeam(teams.get(0));
				this.team = teams.get(0);
			}
		}
		return this.team;
	}

	/**
	 * Stored per team only, not per account.
	 */
	public void saveBackupFolder(String id) {
		setProperty(CACHE_ALBUM_BACKUP_FOLDER + getTeamCode(), id);
	}

	public void cleanObjectCache(String key) {
		cacheManger.cleanObjectCache(key);
	}

	public void cleanCacheFolder(File dir, String... strs) {
		cacheManger.cleanCacheFolder(dir, strs);
	}

	/**
	 * Removes the notice caches, then hands the account-prefixed document and update key bases to
	 * CacheManger.cleanCacheFolder along with getFilesDir.
	 */
	public void cleanCache() {
		cleanObjectCache(getKey(CACHE_NOTICE_ATT));
		cleanObjectCache(getKey(CACHE_NOTICE_MSG));
		cleanCacheFolder(getFilesDir(), getKey(CACHE_DOCUMENT),
				getKey(CACHE_UPDATE));
	}

	public boolean saveCacheObject(Serializable ser, String fileName) {
		return cacheManger.saveCacheObject(ser, fileName);
	}

	private Serializable readCacheObject(String fileName) {
		return cacheManger.readCacheObject(fileName);
	}

	private boolean isExitsCacheData(String fileName) {
		return cacheManger.isExitsCacheData(fileName);
	}

	private boolean isReadCacheData(String fileName) {
		return readCacheObject(fileName) != null;
	}

	public String getCacheFileName(int type, String... strs) {
		return "";
	}

	/**
	 * All property access below goes through the AppConfig singleton for this context.
	 */
	public boolean containsProperty(String key) {
		Properties props = getProperties();
		return props.containsKey(key);
	}

	public Properties getProperties() {
		return AppConfig.getAppConfig(this).getProperties();
	}

	public void setProperties(Properties properties) {
		AppConfig.getAppConfig(this).setProperties(properties);
	}

	public String getProperty(String key) {
		return AppConfig.getAppConfig(this).getProperty(key);
	}

	public void setProperty(String key, String value) {
		AppConfig.getAppConfig(this).setProperty(key, value);
	}

	public void removeProperty(String... keys) {
		AppConfig.getAppConfig(this).remove(keys);
	}

	public void setToken(String token) {
		setProperty(TOKEN, token);
	}

	public String getRefreshToken() {
		return getProperty(REFRESH_TOKEN);
	}

	public String getToken() {
		return getProperty(AppContext.TOKEN);
	}

	public void removeRefreshToken() {
		removeProperty(REFRESH_TOKEN);
	}

	public void setRefreshToken(String token) {
		setProperty(REFRESH_TOKEN, token);
	}

	/**
	 * Static access to the stored AES key through the app instance.
	 */
	public static String getAESKey() {
		return getInstance().getProperty(AES_KEY);
	}

	public static void setAESKey(String key) {
		getInstance().setProperty(AES_KEY, key);
	}

	public static void removeAESKey() {
		getInstance().removeProperty(AES_KEY);
	}

	/**
	 * Returns the team's name, not its display name, and "" when no team is known.
	 */
	public String getTeamCode() {
		if (team == null) {
			getCacheTeam();
		}
		return team == null ? "" : team.getName();
	}

	/**
	 * Display name counterpart of getTeamCode, also "" when no team is known.
	 */
	public String getTeamName() {
		if (team == null) {
			getCacheTeam();
		}
		return team == null ? "" : team.getDisplayName();
	}

	/**
	 * Falls back to an empty PackageInfo, so callers always get an object back.
	 */
	public PackageInfo getPackgeInfo() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		if (packageInfo == null) {
			packageInfo = new PackageInfo();
		}
		return packageInfo;
	}

	/**
	 * True when at least one activity can handle the intent.
	 */
	public static boolean isActivityAvailable(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent,
				PackageManager.GET_ACTIVITIES);
		return list.size() > 0;
	}

	/**
	 * Opens the home screen. FLAG_ACTIVITY_NEW_TASK is required when starting an activity from an
	 * application context.
	 */
	public void startLuncher() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * The tag is cloned so that forcing the page type to "Picture" leaves the caller's tag
	 * unchanged.
	 */
	public void starGallery(Tag tag, ArrayList<Document> data, int pos,
			int flag) {
		Tag pTag = (Tag) tag.clone();
		pTag.setPageType("Picture");
		Intent intent = new Intent(appContext, GalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("data", data);
		intent.putExtra("position", pos);
		intent.putExtra("tag", pTag);
		intent.putExtra("flag", flag);
		startActivity(intent);
	}

	/**
	 * The vibrator is fetched once and reused.
	 */
	public void vib() {
		if (mVibrator == null) {
			mVibrator = SystemUtils.vibration(this);
		}
		mVibrator.vibrate(VIBRATOR_TIME);
	}

	/**
	 * Names ending in ".dsf" get lock icons for their inner type. For example, "Report.DOCX.dsf"
	 * lowercases to "report.docx.dsf", becomes "report.docx", yields "docx" and maps to
	 * d_doc_lock. A null name gets the plain file icon.
	 */
	public static int getFileIcon(String name) {
		int icon = R.drawable.d_file;
		if (name == null) {
			return icon;
		}
		name = name.toLowerCase();
		if (name.endsWith(".dsf")) {
			icon = getFileLock(FileUtils.getFileExtension(name.replace(".dsf",
					"")));
		} else {
			icon = getFileNormal(FileUtils.getFileExtension(name));
		}
		return icon;
	}

	public static int getFileNormal(String fileType) {
		int icon = R.drawable.d_file;
		if (fileType != null) {
			String file = FileUtils.getFileExtension(fileType);
			// Substring tests run in order, so the first match wins. For example, "docx" already
			// matches "doc".
			if (file.contains("doc") || file.contains("docx")) {
				icon = R.drawable.d_doc;
			} else if (file.contains("ppt") || file.contains("pptx")) {
				icon = R.drawable.d_ppt;
			} else if (file.contains("xls") || file.contains("xlsx")) {
				icon = R.drawable.d_xls;
			} else if (file.contains("pdf")) {
				icon = R.drawable.d_pdf;
			} else if (file.contains("png") || file.contains("gif")
					|| file.contains("jpg") || file.contains("jpeg")
					|| file.contains("bmp")) {
				icon = R.drawable.d_img;
			} else if (file.contains("zip") || file.contains("rar")) {
				icon = R.drawable.d_rar;
			} else if (file.contains("amr") || file.contains("mp3")
					|| file.contains("mp4") || file.contains("rmvb")) {
				icon = R.drawable.d_media;
			} else if (file.contains("txt")) {
				icon = R.drawable.d_txt;
			}
		}
		return icon;
	}

	public static int getFileLock(String fileType) {
		int icon = R.drawable.d_file_lock;
		if (fileType != null) {
			String file = FileUtils.getFileExtension(fileType);
			// Same ordered substring tests as getFileNormal, but picking the lock variants.
			if (file.contains("doc") || file.contains("docx")) {
				icon = R.drawable.d_doc_lock;
			} else if (file.contains("ppt") || file.contains("pptx")) {
				icon = R.drawable.d_ppt_lock;
			} else if (file.contains("xls") || file.contains("xlsx")) {
				icon = R.drawable.d_xls_lock;
			} else if (file.contains("pdf")) {
				icon = R.drawable.d_pdf_lock;
			} else if (file.contains("png") || file.contains("gif")
					|| file.contains("jpg") || file.contains("jpeg")
					|| file.contains("bmp")) {
				icon = R.drawable.d_img_lock;
			} else if (file.contains("zip") || file.contains("rar")) {
				icon = R.drawable.d_rar_lock;
			} else if (file.contains("amr") || file.contains("mp3")
					|| file.contains("mp4") || file.contains("rmvb")) {
				icon = R.drawable.d_media_lock;
			} else if (file.contains("txt")) {
				icon = R.drawable.d_txt_lock;
			}
		}
		return icon;
	}

	public void setPush(boolean isNotify) {
		String key = getKey(CONFIG_PUSH);
		setProperty(key, String.valueOf(isNotify));
	}

	/**
	 * Push notifications default to on when never set.
	 */
	public boolean isPush() {
		String key = getKey(CONFIG_PUSH);
		String value = getProperty(key);
		return value == null ? true : Boolean.valueOf(value);
	}

	public void setWifiUpload(boolean isWifiUpload) {
		String key = getKey("isWifiUpload");
		setProperty(key, String.valueOf(isWifiUpload));
	}

	/**
	 * Wifi-only upload defaults to on when never set.
	 */
	public boolean isWifiUpload() {
		String key = getKey("isWifiUpload");
		String value = getProperty(key);
		return value == null ? true : Boolean.valueOf(value);
	}

	/**
	 * The service starts at most once while the intent is held. stopPushService clears the intent
	 * so a later call can start it again.
	 */
	public void startPushService() {
		if (service == null) {
			service = new Intent(this, PushService.class);
			startService(service);
		}
	}

	public void stopPushService() {
		if (service != null) {
			stopService(service);
			service = null;
		}
	}

	/**
	 * Finishes all activities and sets the logo flag, without stopping uploads or push.
	 */
	public void clearTask() {
		AppManager.getAppManger().finishAllActivity();
		setProperty(KEY_LOGO, "true");
	}

	/**
	 * Same as clearTask, but first stops uploads and the push service.
	 */
	public void exit() {
		stopTask();
		stopPushService();
		AppManager.getAppManger().finishAllActivity();
		setProperty(KEY_LOGO, "true");
	}

	public void setLogo(boolean b) {
		setProperty(KEY_LOGO, String.valueOf(b));
	}

	public void setExportPath(String path) {
		setProperty(KEY_EXPORT, path);
	}

	public String getExportPath() {
		return getProperty(KEY_EXPORT);
	}

	/**
	 * The logo shows by default when the flag was never set.
	 */
	public boolean isShowLogo() {
		String b = getProperty(KEY_LOGO);
		return b == null ? true : Boolean.parseBoolean(b);
	}

	public void setOptionsView(View optionsView) {
		mOptionsView = optionsView;
	}

	/**
	 * Returns 0 until the options view has been laid out with a non-zero height.
	 */
	public int getOptionsHeight() {
		if (optionsHeight == 0 && mOptionsView != null) {
			optionsHeight = mOptionsView.getHeight();
		}
		return optionsHeight;
	}

	public void setOperateListener(OptionsOnClickListener.OperateListener l) {
		operateListener = l;
	}

	/**
	 * The listener is one-shot and is cleared even when it was null.
	 */
	public void oper(int pos) {
		if (operateListener != null) {
			operateListener.oper(pos);
		}
		operateListener = null;
	}

	/**
	 * The top of the visible display frame is used as the status bar height. It stays 0 until
	 * setMainView provides a view.
	 */
	public int getStatusHeight() {
		if (statusHeight == 0 && mainView != null) {
			Rect result = new Rect();
			mainView.getWindowVisibleDisplayFrame(result);
			statusHeight = result.top;
		}
		return statusHeight;
	}

	/**
	 * A null team only clears the field. It is neither cached nor does it reset the path state.
	 */
	public void setTeam(Team team) {
		if (team != null) {
			String key = serverName + "_" + getKey("teamInfo");
			saveCacheObject(team, key);
			pathId.clear();
			paths.clear();
			currentDoc = null;
		}
		this.team = team;
	}

	/**
	 * Clears memory only, so the next getTeamCode reloads the team from the cache.
	 */
	public void cleanTeamInfo() {
		this.team = null;
	}

	public void setMainView(View contentView) {
		mainView = contentView;
	}

	public TextView getmNoticeNum() {
		return mNoticeNum;
	}

	public void setmNoticeNum(TextView mNoticeNum) {
		this.mNoticeNum = mNoticeNum;
	}

	/**
	 * Wraps the value in a font tag for HTML rendering.
	 */
	public static String highLightRed(String value) {
		return "<font color=-65536>" + value + "</font>";
	}

	/**
	 * getTeamName is called for its side effect of loading the cached team, which also sets
	 * isBetaModel.
	 */
	public static Class<?> getPageActivity() {
		appContext.getTeamName();
		return FragmentChangeActivity.class;
	}

	/**
	 * The listener class follows the current beta mode.
	 */
	public static OptionsOnClickListener getOptionsOnClickListener(Document doc,
			OptionsOnClickListener.OperateListener listener, String action, int pos,
			boolean isDialog) {
		if (isBetaModel) {
			return new OptionsBetaOnClickListener(doc, listener, action, pos,
					isDialog);
		} else {
			return new OptionsOnClickListener(doc, listener, action, pos,
					isDialog);
		}
	}

    /**
     * Reads the name from the in-memory user, and returns "" when nobody is logged in.
     */
    public static String getUserName() {
        UserEntity user = getInstance().user;
        return user != null ? user.getName() : "";
    }

    public static void setUserName(String name) {
        userName = name;
    }

	/**
	 * True when the in-memory certificate already holds a private key. Otherwise the stored AES
	 * key, if any, is used to decrypt it, and with no key the result is false.
	 */
	public static boolean verfiyCertificate() {
		boolean verfiy = false;
		if (certificate != null && certificate.getPriKey() != null) {
			verfiy = true;
		} else {
			String key = getAESKey();
			if (key != null) {
				verfiy = AppClient.decryptCertificate(key);
			}
		}
		return verfiy;
	}

	public static DorrovelCertificate getCertificate() {
		return certificate;
	}

	public static void setCertificate(DorrovelCertificate certificate) {
		AppContext.certificate = certificate;
	}

	public boolean isAuthAgent() {
		return isAuthAgent;
	}

	public void setAuthAgent(boolean isAuthAgent) {
		this.isAuthAgent = isAuthAgent;
	}
}
