/*
 * Tests the upload queue against the stub server. Queued files run one after another, with an
 * ongoing notification and progress rows, and an expired access token is refreshed and the file
 * sent again. A team the user has left fails every queued file, and a queue left waiting for the
 * network is read back by the app's onCreate and then sent. dir is the folder on external storage
 * that file(...) writes into.
 */
package net.dorrovel.ddl.android.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.ProgressEntity;
import net.dorrovel.ddl.android.net.TaskManger;
import net.dorrovel.ddl.android.ui.input.TaskActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 46: the upload queue. */
public class UploadQueueTest extends Host {
	private final File dir = new File(Environment.getExternalStorageDirectory(), "up");

	/**
	 * Creates dir if needed, writes text as UTF-8 into the named file and returns its path.
	 */
	private String file(String name, String text) throws Exception {
		dir.mkdirs();
		return Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * The upload notification, posted under the id R.string.uploadid. The shadow gives null once
	 * it is gone, which the first test checks at the end.
	 */
	private Notification notice() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(R.string.uploadid);
	}

	@Test
	public void uploadsRunOneAtATimeWithProgressAndNotice() throws Exception {
		signIn("alice", "alice123");
		network(true, true);
		File live = pipe(new File(dir, "live.txt"));
		app().upload("0", Arrays.asList(live.getPath(), file("next.txt", "second")), 1, false);
		// Two files are queued, but the task manager holds a single task, so uploads run one at a
		// time.
		assertEquals(1, TaskManger.getTaskManger().getTaskSize());
		final ProgressEntity first = AppContext.taskList.get(0);
		waitFor(() -> first.getState() == ProgressEntity.STATE_RUNING);
		// While the first upload runs on the held live.txt, the second stays in STATE_PREPARE.
		assertEquals(ProgressEntity.STATE_PREPARE, AppContext.taskList.get(1).getState());

		Notification notice = notice();
		// The notice counts both queued uploads and is flagged ongoing.
		assertEquals("2个任务正在上传", shadowOf(notice).getContentText().toString());
		assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Robolectric keeps the pending intent's intent instead of sending it, so the list screen
		// is built from it by hand.
		Intent list = shadowOf(notice.contentIntent).getSavedIntent();
		TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class, list).setup().get();
		final ListView rows = (ListView) tasks.findViewById(R.id.task_lv);
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals("正在上传(2)", ((TextView) rows.getChildAt(0).findViewById(R.id.group_list_item_tag)).getText().toString());
		final ProgressBar bar = (ProgressBar) rows.getChildAt(0).findViewById(R.id.progress_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());

		release(live);
		// The bar taken from row 0 must reach 100, so progress keeps reaching the running row
		// until the upload ends.
		waitFor(() -> AppContext.taskList.isEmpty() && bar.getProgress() == 100);
		assertNotNull(server.findByTitle("physics", "live.txt"));
		assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), server.findByTitle("physics", "next.txt").bytes);
		// Both uploads move to performTaskList once done, with the first in STATE_FINISH. The
		// notice is then gone and a toast reports completion.
		assertEquals(2, AppContext.performTaskList.size());
		assertEquals(ProgressEntity.STATE_FINISH, AppContext.performTaskList.get(0).getState());
		assertNull(notice());
		assertEquals("上传完成", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The server expires alice's tokens before the upload. The file still arrives and the app's
	 * token changes, so the rejected send was retried with a refreshed token.
	 */
	@Test
	public void expiredTokenIsRefreshedAndTheFileSentAgain() throws Exception {
		signIn("alice", "alice123");
		network(true, true);
		String token = app().getToken();
		server.expireAccessTokens("alice");
		app().upload("0", Arrays.asList(file("again.txt", "x")), 1, false);
		waitFor(() -> AppContext.taskList.isEmpty());
		assertNotNull(server.findByTitle("physics", "again.txt"));
		assertEquals(ProgressEntity.STATE_FINISH, AppContext.performTaskList.get(0).getState());
		assertNotEquals(token, app().getToken());
	}

	/**
	 * Leaving the team makes the server refuse the upload. Both queued files end in STATE_LIMIT
	 * with a permission toast, and not even the first one is stored.
	 */
	@Test
	public void forbiddenFailsTheWholeQueue() throws Exception {
		signIn("alice", "alice123");
		network(true, true);
		server.leaveTeam("alice", "physics");
		app().upload("0", Arrays.asList(file("one.txt", "1"), file("two.txt", "2")), 1, false);
		waitFor(() -> AppContext.taskList.isEmpty());
		assertEquals("任务失败，无操作权限", ShadowToast.getTextOfLatestToast());
		assertEquals(2, AppContext.performTaskList.size());
		for (ProgressEntity e : AppContext.performTaskList) {
			assertEquals(ProgressEntity.STATE_LIMIT, e.getState());
		}
		assertNull(server.findByTitle("physics", "one.txt"));
	}

	@Test
	public void queueSurvivesARestart() throws Exception {
		signIn("alice", "alice123");
		network(false, false);
		// With no network the queue cannot start, and the second entry is marked STATE_WAIT_NET.
		app().upload("0", Arrays.asList(file("r1.txt", "1"), file("r2.txt", "2")), 13, false);
		assertEquals(ProgressEntity.STATE_WAIT_NET, AppContext.taskList.get(1).getState());

		// a new process: nothing in memory, the app starts with the network back
		AppContext.taskList.clear();
		network(true, true);
		// taskList was emptied above, so onCreate must read both entries back from what the app
		// stored and send them now that the network is back.
		app().onCreate();
		assertEquals(2, AppContext.taskList.size());
		waitFor(() -> AppContext.taskList.isEmpty());
		assertNotNull(server.findByTitle("physics", "r1.txt"));
		assertNotNull(server.findByTitle("physics", "r2.txt"));
	}
}
