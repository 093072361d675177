/*
 * Drives the upload list screen (TaskActivity) with uploads queued through app().upload, opening
 * the list from the Input tab. It checks the grouped rows, deleting one row and then all rows, and
 * that a reused row view does not show another upload's progress. Both tests keep one upload
 * running on a pipe(...) file until release(...), then wait for AppContext.taskList to drain.
 */
package net.dorrovel.ddl.android.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.ProgressEntity;
import net.dorrovel.ddl.android.ui.input.InputActivity;
import net.dorrovel.ddl.android.ui.input.TaskActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 47: the upload list, with running and finished uploads; some or all deleted. */
public class TaskListTest extends Host {

	/**
	 * Returns the text of view id inside the row-th child of the ListView. Children are only the
	 * rows on screen, so row counts from the first visible row, not from the adapter's first item.
	 */
	private static String text(ListView rows, int row, int id) {
		return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** The upload list, opened from the Input tab. */
	private static TaskActivity openTaskList() {
		// Robolectric records the intent of a started activity but does not launch it, so the
		// TaskActivity is built and set up here from the intent the click produced.
		InputActivity input = inputTab();
		input.findViewById(R.id.input_tasks).performClick();
		return Robolectric.buildActivity(TaskActivity.class, shadowOf(input).getNextStartedActivity()).setup().get();
	}

	@Test
	public void deletingStopsTheRunningUploadAndClearsTheList() throws Exception {
		signIn("alice", "alice123");
		network(true, true);
		File dir = new File(Environment.getExternalStorageDirectory(), "up");
		dir.mkdirs();
		String ok = Files.write(new File(dir, "ok.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8)).toString();
		String next = Files.write(new File(dir, "next.txt").toPath(), "2".getBytes(StandardCharsets.UTF_8)).toString();
		// An upload into folder "0" that finishes, so the list gets a finished row.
		app().upload("0", Arrays.asList(ok), 1, false);
		waitFor(() -> AppContext.taskList.isEmpty());
		// An upload into a folder the server does not know, which ends failed and becomes the
		// finished group's second row.
		app().upload("no-such-folder", Arrays.asList(ok), 1, false);
		waitFor(() -> AppContext.taskList.isEmpty());
		// live is written through pipe, so the test relies on its upload staying running until
		// release(live), with next.txt waiting behind it.
		File live = pipe(new File(dir, "live.txt"));
		app().upload("0", Arrays.asList(live.getPath(), next), 1, false);
		// The running entry is kept here so it can still be checked after it leaves taskList.
		final ProgressEntity running = AppContext.taskList.get(0);
		waitFor(() -> running.getState() == ProgressEntity.STATE_RUNING);

		TaskActivity tasks = openTaskList();
		final ListView rows = (ListView) tasks.findViewById(R.id.task_lv);
		// Two groups of two rows. Row 0 is the running upload and carries the running group's
		// header with its count, and row 1 is the waiting next.txt. Row 2 is the failed upload and
		// carries the finished group's header, and row 3 is the finished one.
		waitFor(() -> rows.getChildCount() == 4);
		assertEquals("正在上传(2)", text(rows, 0, R.id.group_list_item_tag));
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.progress_bar).getVisibility());
		assertEquals("等待上传", text(rows, 1, R.id.progress_tv));
		assertEquals("上传完成(2)", text(rows, 2, R.id.group_list_item_tag));
		assertEquals("上传失败", text(rows, 2, R.id.progress_tv));

		// a row ticked and unticked by cancel; then the running one ticked and deleted
		tapRow(rows, 3);
		// Ticking row 3 shows the task_opr action bar. task_cancle must untick it and bring back
		// task_all, so the delete below removes only row 0.
		assertEquals(View.VISIBLE, tasks.findViewById(R.id.task_opr).getVisibility());
		tasks.findViewById(R.id.task_cancle).performClick();
		assertEquals(View.VISIBLE, tasks.findViewById(R.id.task_all).getVisibility());
		tapRow(rows, 0);
		// Deleting the ticked running row removes it from taskList at once. After release(live)
		// the queue goes on to next.txt, and live.txt never reaches the server, so the delete also
		// stopped the upload in flight.
		tasks.findViewById(R.id.task_dele).performClick();
		assertTrue(!AppContext.taskList.contains(running));
		release(live);
		waitFor(() -> AppContext.taskList.isEmpty() && server.findByTitle("physics", "next.txt") != null);
		assertNull(server.findByTitle("physics", "live.txt"));

		// all ticked and deleted: the list and the kept queue are empty
		waitFor(() -> rows.getChildCount() == AppContext.performTaskList.size());
		tasks.findViewById(R.id.task_bottom).performClick();
		tasks.findViewById(R.id.task_dele).performClick();
		waitFor(() -> rows.getChildCount() == 0);
		// Reading the task list back checks that the delete emptied what the app keeps as well as
		// the rows on screen.
		app().readTaskList();
		assertTrue(AppContext.performTaskList.isEmpty() && AppContext.taskList.isEmpty());
	}

	/**
	 * Eight uploads make the list longer than the screen, with the first held running. Scrolling
	 * to the end pushes the running row off, and its view is reused for a waiting upload.
	 */
	@Test
	public void aRowScrolledOntoAnotherUploadShowsOnlyThatOnesProgress() throws Exception {
		signIn("alice", "alice123");
		network(true, true);
		File dir = new File(Environment.getExternalStorageDirectory(), "up");
		List<String> paths = new ArrayList<String>();
		File live = pipe(new File(dir, "live.txt"));
		paths.add(live.getPath());
		for (int i = 0; i < 7; i++) {
			paths.add(Files.write(new File(dir, i + ".txt").toPath(), "1".getBytes(StandardCharsets.UTF_8)).toString());
		}
		app().upload("0", paths, 1, false);
		final ProgressEntity running = AppContext.taskList.get(0);
		waitFor(() -> running.getState() == ProgressEntity.STATE_RUNING);
		final ListView rows = (ListView) openTaskList().findViewById(R.id.task_lv);
		waitFor(() -> rows.getChildCount() > 0);
		// the running upload's row scrolls off, and its view comes back for a waiting one
		while (rows.getLastVisiblePosition() < rows.getCount() - 1) {
			// Scrolls one row height at a time until the last item is on screen.
			rows.scrollListBy(rows.getChildAt(0).getHeight());
		}
		// Position 0, the running upload, is now off the screen.
		assertTrue(rows.getFirstVisiblePosition() > 0);
		// A progress update for the off-screen upload must not reach the reused view, so every
		// visible row still shows the waiting text.
		running.updateProgress(50);
		for (int i = 0; i < rows.getChildCount(); i++) {
			assertEquals("等待上传", text(rows, i, R.id.progress_tv));
		}
		// Ends the held upload and waits for the queue to drain, so no upload is left running
		// after the test.
		release(live);
		waitFor(() -> AppContext.taskList.isEmpty());
	}
}
