/*
 * Covers the two ways a session ends. Exiting from the options menu while three uploads are queued
 * must finish the main screen and its current tab, stop PushService and remove the upload
 * notification. It must also empty the task manager, so that the uploads not yet sent never reach
 * the server. Logging out from the More tab, after its confirm dialog, must start the sign-in
 * screen and clear the login flag, the refresh token and the kept AES key, and it also stops
 * PushService.
 */
package net.dorrovel.ddl.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.SignInActivity;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.net.TaskManger;
import net.dorrovel.ddl.android.service.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 9 (exit from the menu) and job 52 (log out from More). */
public class SessionEndTest extends ServerTest {

	private void assertPushStopped() {
		// Each call takes the next stop from the shadow's record, so the check runs once per
		// expected stop.
		assertEquals(PushService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void exitFromTheMenuStopsUploadsAndPushAndFinishesEveryScreen() throws Exception {
		signIn("alice", "alice123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity documents = main.getCurrentActivity();
		List<String> paths = new ArrayList<String>();
		for (int i = 1; i <= 3; i++) {
			File file = new File(app().getFilesDir(), "exit-" + i + ".txt");
			FileWriter out = new FileWriter(file);
			out.write("upload " + i);
			out.close();
			paths.add(file.getPath());
		}
		// Queues three files for the root of physics with state 1.
		app().upload("0", paths, "physics", 1);
		// the first upload reaches the server; the next ones wait for it to finish on the main thread
		long end = System.currentTimeMillis() + 10000;
		while (server.findByTitle("physics", "exit-1.txt") == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNotNull(server.findByTitle("physics", "exit-1.txt"));

		shadowOf((Activity) main).clickMenuItem(R.id.exit);
		// The exit menu item finishes both the shell and the tab activity inside it.
		assertTrue(main.isFinishing() && documents.isFinishing());
		assertPushStopped();
		NotificationManager notices = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notices).getNotification(R.string.uploadid));
		// Idles, sleeps 300 ms and idles again, so work posted by the exit or by the running
		// upload has run before the queue and the server are checked.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, TaskManger.getTaskManger().getTaskSize());
		assertNull(server.findByTitle("physics", "exit-2.txt"));
		assertNull(server.findByTitle("physics", "exit-3.txt"));
	}

	@Test
	public void logOutFromMoreClearsTheSessionAndOpensSignIn() throws Exception {
		signIn("alice", "alice123");
		// A kept AES key is set first so the test can show that logging out clears it.
		AppContext.setAESKey("alice-cert");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.radio_button5).performClick();
		Activity more = main.getCurrentActivity();
		more.findViewById(R.id.more_loginout).performClick();
		// Confirms the logout dialog, then idles the looper so the logout work runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The sign-in screen is started from the More tab's activity, and both it and the shell
		// finish.
		assertEquals(SignInActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app().isLogin());
		assertNull(app().getRefreshToken());
		assertNull(AppContext.getAESKey());
		assertPushStopped();
		assertTrue(main.isFinishing() && more.isFinishing());
	}
}
