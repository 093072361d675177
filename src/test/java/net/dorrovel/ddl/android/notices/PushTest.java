/*
 * Drives the message-polling service, the boot receiver and the connectivity receiver under
 * Robolectric. It checks the notification a poll posts, where a tap on it leads, and how queued
 * uploads pause and resume as the network changes. The push test takes the service intent that
 * opening the main screen starts and builds the service from it. It then forces further polls by
 * running the service's timer task directly, and calls idle before each assertion. The
 * connectivity test reads the static AppContext.taskList, whose order follows the order of the
 * upload calls.
 */
package net.dorrovel.ddl.android.notices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimerTask;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.ProgressEntity;
import net.dorrovel.ddl.android.entity.Team;
import net.dorrovel.ddl.android.service.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Jobs 68 (message polling and its notification) and 69 (the boot and connectivity receiver). */
public class PushTest extends NoticesBase {

	/**
	 * The application's NotificationManager; its shadow keeps what was posted, and the tests read
	 * the notification back by the id R.string.app_name.
	 */
	private NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** One more run of the service's poll, as its timer makes every 60 s. */
	private static void poll(PushService service) throws Exception {
		// Reflection reaches the private field "task" so a poll runs now instead of after the
		// timer's delay; renaming that field in PushService makes this helper throw
		// NoSuchFieldException.
		java.lang.reflect.Field task = PushService.class.getDeclaredField("task");
		task.setAccessible(true);
		((TimerTask) task.get(service)).run();
		idle();
	}

	@Test
	public void pollingPostsTheCountsAndItsTapOpensTheNoticesTabOfThatTeam() throws Exception {
		signIn("alice", "alice123");
		openMain(new Intent(app(), MainActivity.class));
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(PushService.class.getName(), start.getComponent().getClassName());
		// the system creates the service; its timer polls at once
		ServiceController<PushService> push = Robolectric.buildService(PushService.class, start).create();
		// create() alone is enough for the first poll; waitFor keeps checking until exactly one
		// notification is posted, whose text reports five messages.
		waitFor(() -> shadowOf(notifications()).size() == 1);
		Notification n = shadowOf(notifications()).getNotification(R.string.app_name);
		assertEquals("科研在线", shadowOf(n).getContentTitle());
		assertEquals("您有5条新消息", shadowOf(n).getContentText());
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);

		// nothing new: the notification stays; one new message: its text, and the unread total
		poll(push.get());
		// assertSame rather than assertEquals: a poll with nothing new must leave the very same
		// Notification object in place, not post a new one.
		assertSame(n, shadowOf(notifications()).getNotification(R.string.app_name));
		bobRecommends("run-001.txt");
		poll(push.get());
		n = shadowOf(notifications()).getNotification(R.string.app_name);
		assertEquals("李四 推荐了文件《run-001.txt》", n.tickerText);
		// The ticker names only the newest message, while the content text now counts six, one
		// more than the five reported before.
		assertEquals("您有6条未读消息", shadowOf(n).getContentText());

		// a tap while another team is current: the main tabs, on the Notices tab of the message's team
		for (Team t : app().loadTeams()) {
			// The current team is switched to chem before the tap, so finding physics afterwards
			// shows that the tap carries the message's own team.
			if ("chem".equals(t.getName())) {
				app().setTeam(t);
			}
		}
		// getSavedIntent reads the intent wrapped in the PendingIntent, so the tap can be replayed
		// through openMain without clicking a notification.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		openMain(tap);
		assertEquals("tab_tag_notice", main.getTabHost().getCurrentTabTag());
		assertEquals("physics", app().getTeamCode());
		// The list is that of the message's team, with the newly recommended file as its first
		// row.
		assertEquals(Arrays.asList("run-001.txt", "课题组简介", "report.pdf"), titles(list(main.getCurrentActivity(), R.id.notice_lv)));

		// the service stops (push turned off, logout, exit): its notification goes
		push.destroy();
		// Destroying the service must cancel its notification, leaving none posted.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void bootStartsThePushServiceOnlyWhenPushIsOn() throws Exception {
		signIn("alice", "alice123");
		// Right after sign-in, a boot broadcast starts PushService.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(PushService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// Push is switched off and the running service stopped before the second boot, so a null
		// next started service shows the receiver checked the setting.
		app().setPush(false);
		app().stopPushService();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app()).getNextStartedService());
	}

	/**
	 * Writes a small UTF-8 file under notices/ on external storage, creating the folder first, and
	 * returns its path for an upload; the content includes the name, so every file differs.
	 */
	private static String file(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "notices/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("内容 " + name).getBytes("UTF-8"));
		return f.getPath();
	}

	/**
	 * Sets the network state, sends the connectivity action by its string name, then idles so the
	 * receiver has run before the caller asserts.
	 */
	private void connectivity(boolean connected, boolean wifi) {
		network(connected, wifi);
		app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		idle();
	}

	@Test
	public void connectivityPausesTheQueueAndResumesWhatTheWifiRuleAllows() throws Exception {
		signIn("alice", "alice123");
		network(false, false);
		// Three tasks, added in this order: w waits for Wi-Fi, then a and b are ready; the indices
		// 0 to 2 read below rely on this order.
		app().upload("0", Arrays.asList(file("w.txt")), "physics", ProgressEntity.STATE_WAIT_WIFI);
		app().upload("0", Arrays.asList(file("a.txt"), file("b.txt")), "physics", ProgressEntity.STATE_PREPARE);
		final ProgressEntity w = AppContext.taskList.get(0);
		ProgressEntity a = AppContext.taskList.get(1);
		ProgressEntity b = AppContext.taskList.get(2);

		// Offline, the Wi-Fi-only task keeps its own state while the ready tasks switch to waiting
		// for a network.
		connectivity(false, false);
		assertEquals(ProgressEntity.STATE_WAIT_WIFI, w.getState());
		assertEquals(ProgressEntity.STATE_WAIT_NET, a.getState());
		assertEquals(ProgressEntity.STATE_WAIT_NET, b.getState());

		// mobile data: the Wi-Fi-only task keeps waiting, the others run
		connectivity(true, false);
		// Finished tasks leave the list, so a size of 1 means a and b completed and only w
		// remains.
		waitFor(() -> AppContext.taskList.size() == 1);
		assertSame(w, AppContext.taskList.get(0));
		assertEquals(ProgressEntity.STATE_WAIT_WIFI, w.getState());
		assertEquals(ProgressEntity.STATE_FINISH, a.getState());
		assertEquals(ProgressEntity.STATE_FINISH, b.getState());

		connectivity(false, false);
		assertEquals(ProgressEntity.STATE_WAIT_WIFI, w.getState());
		// Only a Wi-Fi connection releases w; the list then empties and w ends finished.
		connectivity(true, true);
		waitFor(() -> AppContext.taskList.isEmpty());
		assertEquals(ProgressEntity.STATE_FINISH, w.getState());
	}
}
