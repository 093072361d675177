package net.dorrovel.ddl.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.app.AppManager;
import net.dorrovel.ddl.android.net.HttpRequest;
import net.dorrovel.ddl.android.net.TaskManger;
import net.dorrovel.ddl.android.ui.more.BackupManger;
import net.dorrovel.ddl.android.utils.CacheManger;
import net.dorrovel.ddl.android.utils.OptionsOnClickListener;
import net.dorrovel.ddl.android.utils.UpdateManger;
import net.dorrovel.ddl.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Base of the job tests: the replacement server runs once per sandbox and is reset before each
 * test, and the ddl.server setting points the app at it. The app's process-wide singletons are
 * dropped after each test, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected static StubServer server;

	@Before
	public void startServer() {
		if (server == null) {
			server = StubServer.start(0);
		} else {
			server.reset();
		}
		System.setProperty("ddl.server", server.base());
	}

	@After
	public void dropSingletons() throws Exception {
		awaitBackgroundWork();
		AppManager.getAppManger().finishAllActivity();
		TaskManger.getTaskManger().clear();
		setStatic(CacheManger.class, "cacheManger", null);
		setStatic(UpdateManger.class, "manger", null);
		setStatic(TaskManger.class, "mTaskManger", null);
		setStatic(HttpRequest.class, "httpClient", null);
		((java.util.Map<?, ?>) getStatic(BackupManger.class, "mangerMap")).clear();
		UpdateManger.updateState = -1;
		OptionsOnClickListener.dia = null;
		AppClient.oauthCount = 0;
		AppContext.certificateEncrypt = null;
		AppContext.setCertificate(null);
		AppContext.pathId.clear();
		AppContext.paths.clear();
		AppContext.currentDoc = null;
		AppContext.taskList.clear();
		AppContext.performTaskList.clear();
		AppContext.isShowAnimal = false;
		AppContext.isRollMsg = true;
		AppContext.isShowMeePo = true;
		AppContext.isBetaModel = false;
	}

	/**
	 * Waits for the app's threads that can outlive a test's last step (the start's update check,
	 * an upload in flight) and lets the main looper take their results now, so that none of them
	 * writes into the next test after the singletons are dropped.
	 */
	private static void awaitBackgroundWork() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (running(UpdateManger.class.getName(), AppClient.HttpMultipartPost.class.getName())
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether some thread is running code of one of the classes (their inner classes too). */
	protected static boolean running(String... classes) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				for (String c : classes) {
					if (frame.getClassName().startsWith(c)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		field(type, name).set(null, value);
	}

	private static Object getStatic(Class<?> type, String name) throws Exception {
		return field(type, name).get(null);
	}

	protected AppContext app() {
		return AppContext.getInstance();
	}

	/** Signs in through the app's own password login (AppContext.login), which also loads the team. */
	protected void signIn(String account, String password) {
		assertTrue(app().login(account, password).isLoginSucc());
	}

	/** Sets the connectivity the host reports: offline, or connected by Wi-Fi or mobile. */
	protected void network(boolean connected, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** The host's SD card: mounted, with room (the app's disk caches and exports need it). */
	protected static void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
	}

	/** A reader app for text files and free storage for the file cache, as the host would have them. */
	protected void hostWithTextReader() throws Exception {
		sdCard();
		ComponentName reader = new ComponentName("org.example.reader", "org.example.reader.View");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(reader);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(reader, filter);
	}

	/** A finger pulling the list down from its top in steps, far enough to release into a refresh. */
	protected static void pull(ListView lv) {
		long t = SystemClock.uptimeMillis();
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 630; y += 20) {
			lv.onTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		lv.onTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 630, 0));
	}

	/** A scroll to the list's last row, coming to rest there (the lists load their next page then). */
	protected static void scrollToEnd(ListView lv) {
		lv.setSelection(lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Runs the main looper until the condition holds; background threads post their results there. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits for the next activity the given one starts. */
	protected Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the next activity the application context starts. */
	protected Intent nextStartedByApp() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}
}
