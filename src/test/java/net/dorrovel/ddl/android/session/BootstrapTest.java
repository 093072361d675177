/*
 * Simulates a process restart of the application object. restart clears AppContext's static task
 * lists and certificate state, builds a new AppContext, attaches it to the running app's base
 * context by reflection and calls onCreate, so the new object reads the same files.
 * queueTwoUploadsOffline runs before restart: it writes two files and queues them with state 13
 * while the host reports no network. The tests check that the signed-in user, the settings and the
 * queued uploads come back, and that the uploads are sent only when the network is up.
 */
package net.dorrovel.ddl.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.ProgressEntity;
import net.dorrovel.ddl.android.utils.SystemUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 67: AppContext.onCreate after a restart; settings kept; the network state the host reports. */
public class BootstrapTest extends ServerTest {

	/** Two files queued for upload while offline (state 13), as the upload screens leave them. */
	private void queueTwoUploadsOffline() throws Exception {
		// The host reports no network and no wifi while the uploads are queued.
		network(false, false);
		List<String> paths = new ArrayList<String>();
		for (int i = 1; i <= 2; i++) {
			File file = new File(app().getFilesDir(), "boot-" + i + ".txt");
			FileWriter out = new FileWriter(file);
			out.write("queued before restart " + i);
			out.close();
			paths.add(file.getPath());
		}
		// Queues both paths for the root ("0") of team physics with state 13.
		app().upload("0", paths, "physics", 13);
	}

	/** A new process: the static state is gone, a new AppContext starts on the same files. */
	private AppContext restart() {
		// These statics outlive a test's objects; clearing them makes the new AppContext rebuild
		// its queue and certificate from stored data instead of finding them in memory.
		AppContext.taskList.clear();
		AppContext.performTaskList.clear();
		AppContext.certificateEncrypt = null;
		AppContext.setCertificate(null);
		AppContext fresh = new AppContext();
		// attachBaseContext is protected on ContextWrapper, so it is called by reflection; it must
		// run before onCreate so the new instance has a base context to read from.
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, fresh, "attachBaseContext",
				ClassParameter.from(Context.class, app().getBaseContext()));
		fresh.onCreate();
		return fresh;
	}

	@Test
	public void restartRestoresTheUserResumesUploadsAndLoadsTheCertificate() throws Exception {
		signIn("alice", "alice123");
		// Both settings are turned off first so that the restarted instance must read them back as
		// false.
		app().setWifiUpload(false);
		app().setPush(false);
		queueTwoUploadsOffline();

		// Network and wifi are up before the restart, so the reloaded uploads can be sent.
		network(true, true);
		AppContext fresh = restart();
		assertEquals("张三", AppContext.getUserName());
		assertFalse(fresh.isWifiUpload());
		assertFalse(fresh.isPush());
		waitFor(() -> server.findByTitle("physics", "boot-1.txt") != null && server.findByTitle("physics", "boot-2.txt") != null);
		// The bytes on the server match what queueTwoUploadsOffline wrote for file 2.
		assertEquals("queued before restart 2", new String(server.findByTitle("physics", "boot-2.txt").bytes, "UTF-8"));
		// The certificate loads after onCreate returns, so it is awaited.
		waitFor(() -> AppContext.getCertificate() != null);
		assertEquals("CN=alice,OU=DDL,O=Example Lab,C=CN", AppContext.getCertificate().getDN());
	}

	@Test
	public void restartOfflineReloadsTheQueueWithoutSending() throws Exception {
		signIn("alice", "alice123");
		queueTwoUploadsOffline();
		restart();
		// Offline, both tasks come back in taskList with state 13 unchanged.
		assertEquals(2, AppContext.taskList.size());
		for (ProgressEntity task : AppContext.taskList) {
			assertEquals(13, task.getState());
		}
		NotificationManager notices = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// No upload notification is shown and nothing has reached the server.
		assertNull(shadowOf(notices).getNotification(R.string.uploadid));
		assertNull(server.findByTitle("physics", "boot-1.txt"));
	}

	@Test
	public void networkStateFollowsTheHost() {
		// network(connected, wifi) sets what the host reports. isWifi is true only in the last
		// case, with both flags set.
		network(false, false);
		assertFalse(SystemUtils.isNetworkValid(app()));
		assertFalse(SystemUtils.isWifi());
		network(true, false);
		assertTrue(SystemUtils.isNetworkValid(app()));
		assertFalse(SystemUtils.isWifi());
		network(true, true);
		assertTrue(SystemUtils.isWifi());
	}
}
