/*
 * Tests the file entry of the Input tab against real files written under external storage: a docs
 * folder holding a subfolder and three small files. The browser lists entries as maps keyed by
 * name, and the test finds rows by that name and taps them through Host.tapRow. The first browser
 * uploads to the folder opened on the Documents tab. The second uploads to a folder chosen with
 * pickFolder, and the server is polled for the results.
 */
package net.dorrovel.ddl.android.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.input.FileUploadActivity;
import net.dorrovel.ddl.android.ui.input.InputActivity;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 44: device files browsed, ticked, sent to the open or a chosen folder. */
public class FileUploadTest extends Host {

	/**
	 * Returns the position whose map has that name, or -1 when the name is missing or its row has
	 * no child view. The child index only matches the position while the list is scrolled to its
	 * top, so callers tap only rows that are laid out.
	 */
	@SuppressWarnings("unchecked")
	private int row(ListView files, String name) {
		for (int i = 0; i < files.getCount(); i++) {
			if (name.equals(((Map<String, Object>) files.getItemAtPosition(i)).get("name"))) {
				return files.getChildAt(i) != null ? i : -1;
			}
		}
		return -1;
	}

	private void tap(final ListView files, final String name) throws Exception {
		// Waits until the row is present and laid out, because the listing changes after each
		// folder tap.
		waitFor(() -> row(files, name) >= 0);
		tapRow(files, row(files, name));
	}

	/**
	 * Each call taps the file entry and builds a new FileUploadActivity from the intent it queued.
	 */
	private static FileUploadActivity browser(InputActivity input) {
		input.findViewById(R.id.input_file).performClick();
		return Robolectric.buildActivity(FileUploadActivity.class, shadowOf(input).getNextStartedActivity()).setup().get();
	}

	@Test
	public void tickedFilesGoToTheChosenFolder() throws Exception {
		// The browser rows for this folder are sub, a.txt, b.pdf and c.txt.
		File docs = new File(Environment.getExternalStorageDirectory(), "docs");
		new File(docs, "sub").mkdirs();
		Files.write(new File(docs, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(docs, "b.pdf").toPath(), "%PDF-1.4 beta".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(docs, "c.txt").toPath(), "gamma".getBytes(StandardCharsets.UTF_8));
		signIn("alice", "alice123");
		network(true, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openOnDocumentsTab(main, "实验数据");
		InputActivity input = inputTab(main);

		// the folder open on the Documents tab is the default target
		FileUploadActivity first = browser(input);
		assertEquals("实验数据", ((Button) first.findViewById(R.id.btn_location)).getText().toString());
		// Tapping docs opens the folder and tapping c.txt ticks it; no picker is used, so the
		// default target applies.
		tap((ListView) first.findViewById(R.id.file_lv), "docs");
		tap((ListView) first.findViewById(R.id.file_lv), "c.txt");
		first.findViewById(R.id.btn_upload).performClick();
		waitFor(() -> server.findByTitle("physics", "c.txt") != null);
		assertEquals(server.findByTitle("physics", "实验数据").rid, server.findByTitle("physics", "c.txt").parent);

		FileUploadActivity browser = browser(input);
		ListView files = (ListView) browser.findViewById(R.id.file_lv);
		Button upload = (Button) browser.findViewById(R.id.btn_upload);

		tap(files, "docs");
		tap(files, "a.txt");
		// After the browser enters docs, the path label shows its full path.
		assertEquals(docs.getPath(), ((TextView) browser.findViewById(R.id.file_path)).getText().toString());
		// a folder broadcast without a path leaves the listing where it is
		app().sendBroadcast(new Intent(FileUploadActivity.ACTION_FOLDER));
		// Idling the main looper delivers the broadcast before the path and the first row, sub,
		// are checked again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(docs.getPath(), ((TextView) browser.findViewById(R.id.file_path)).getText().toString());
		assertEquals("sub", ((Map<?, ?>) files.getItemAtPosition(0)).get("name"));
		// a.txt was already ticked, so b.pdf makes two; a.txt is then unticked (count 1) and
		// ticked again (count 2).
		tap(files, "b.pdf");
		tap(files, "a.txt");
		assertEquals("上传(1)", upload.getText().toString());
		tap(files, "a.txt");
		assertEquals("上传(2)", upload.getText().toString());

		// pickFolder replaces the default target with 原始数据.
		browser.findViewById(R.id.btn_location).performClick();
		pickFolder(browser, "原始数据");
		assertEquals("原始数据", ((Button) browser.findViewById(R.id.btn_location)).getText().toString());
		upload.performClick();
		waitFor(() -> server.findByTitle("physics", "a.txt") != null && server.findByTitle("physics", "b.pdf") != null);
		Data.Res folder = server.findByTitle("physics", "原始数据");
		Data.Res a = server.findByTitle("physics", "a.txt");
		assertEquals(folder.rid, a.parent);
		assertEquals(folder.rid, server.findByTitle("physics", "b.pdf").parent);
		// The bytes of a.txt arrive unchanged.
		assertArrayEquals("alpha".getBytes(StandardCharsets.UTF_8), a.bytes);
		// The browser closes after the upload, so its finishing is polled.
		waitFor(() -> browser.isFinishing());
	}
}
