/*
 * Checks the Input tab's five entries by clicking each one and reading the intent it queues. It
 * then checks that the upload-list entry counts the uploads in the queue. Two uploads are queued
 * with the network off, and the tab is left and reopened before the label is read. A connectivity
 * broadcast after the network returns lets the queue drain until the count disappears from the
 * label.
 */
package net.dorrovel.ddl.android.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.MediaRows;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.input.AlbumSelectActivity;
import net.dorrovel.ddl.android.ui.input.AudioInputActivity;
import net.dorrovel.ddl.android.ui.input.FileUploadActivity;
import net.dorrovel.ddl.android.ui.input.InputActivity;
import net.dorrovel.ddl.android.ui.input.TaskActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 40: the Input tab and its five entries; the upload count follows the queue. */
public class InputHubTest extends Host {

	/**
	 * Clicks the view with that id and reports the screen it starts: the class name when the
	 * intent names a component, otherwise its action, as for the camera.
	 */
	private String started(Activity a, int id) {
		a.findViewById(id).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
	}

	@Test
	public void entriesOpenTheirScreensAndTheCountFollowsTheQueue() throws Exception {
		MediaRows.install();
		signIn("alice", "alice123");
		network(true, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		InputActivity input = inputTab(main);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started(input, R.id.input_camera));
		assertEquals(AlbumSelectActivity.class.getName(), started(input, R.id.input_picture));
		assertEquals(FileUploadActivity.class.getName(), started(input, R.id.input_file));
		assertEquals(AudioInputActivity.class.getName(), started(input, R.id.input_record));
		assertEquals(TaskActivity.class.getName(), started(input, R.id.input_tasks));

		// two uploads wait for the network: the entry shows (2); once they are done it shows none
		network(false, false);
		File dir = new File(Environment.getExternalStorageDirectory(), "hub");
		File a = MediaRows.photo(new File(dir, "a.jpg"), 40, 30);
		File b = MediaRows.photo(new File(dir, "b.jpg"), 40, 30);
		// Two photos are queued through the app while both network flags are off, so they stay
		// pending.
		app().upload("0", Arrays.asList(a.getPath(), b.getPath()), 13, false);
		final TextView count = (TextView) input.findViewById(R.id.input_tasks);
		// The label is read after switching to another tab and back to the Input tab.
		main.findViewById(R.id.radio_button5).performClick();
		inputTab(main);
		assertEquals("上传列表(2)", count.getText().toString());

		network(true, true);
		// The broadcast reports the network change. The label loses its count once the queue is
		// empty, and both titles are then on the server.
		app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		waitFor(() -> "上传列表".equals(count.getText().toString()));
		assertNotNull(server.findByTitle("physics", "a.jpg"));
		assertNotNull(server.findByTitle("physics", "b.jpg"));
	}
}
