package net.dorrovel.ddl.android.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.input.InputActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderOperActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the upload tests, with the host's part of a source file the test can hold back (photos
 * and MediaStore rows are MediaRows'); and the user's way through the Input tab, list rows and the
 * folder picker.
 */
abstract class Host extends ServerTest {

	/** The file behind a MediaStore content uri (the camera app writes its photo there). */
	static File file(Uri uri) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		File file = new File(c.getString(0));
		c.close();
		return file;
	}

	private final List<File> pipes = new ArrayList<File>();

	/**
	 * A named pipe as the file to upload: its upload stays in flight (reading the file) until
	 * release(pipe) ends the file, empty.
	 */
	File pipe(File file) throws Exception {
		file.getParentFile().mkdirs();
		new ProcessBuilder("mkfifo", file.getAbsolutePath()).start().waitFor();
		pipes.add(file);
		return file;
	}

	/** Waits until the upload reads the pipe, then ends the file. */
	void release(File pipe) throws Exception {
		waitFor(() -> {
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement e : stack) {
					if (e.getClassName().endsWith("FileBody") && e.getMethodName().equals("writeTo")) {
						return true;
					}
				}
			}
			return false;
		});
		new FileOutputStream(pipe).close();
		pipes.remove(pipe);
	}

	/** A pipe still held is ended, so no upload of it outlives the test (opening read-write never blocks). */
	@After
	public void endPipes() throws IOException {
		for (File pipe : pipes) {
			new RandomAccessFile(pipe, "rw").close();
		}
	}

	/** Opens the Input tab of the main screen (signed in). */
	static InputActivity inputTab() {
		return inputTab(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	static InputActivity inputTab(MainActivity main) {
		main.findViewById(R.id.radio_button4).performClick();
		return (InputActivity) main.getCurrentActivity();
	}

	/** Opens the Documents tab and taps the folders by their titles: the document list, then each folder page. */
	void openOnDocumentsTab(MainActivity main, String... titles) throws Exception {
		main.findViewById(R.id.radio_button0).performClick();
		FragmentActivity documents = (FragmentActivity) main.getCurrentActivity();
		for (final String title : titles) {
			final ListView[] list = new ListView[1];
			waitFor(() -> {
				View page = documents.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
				list[0] = (ListView) page.findViewById(page.findViewById(R.id.folder_lv) != null ? R.id.folder_lv : R.id.doc_lv);
				return documentRow(list[0], title) > 0;
			});
			int position = documentRow(list[0], title);
			list[0].performItemClick(list[0].getAdapter().getView(position, null, list[0]), position, 0);
		}
		waitFor(() -> AppContext.currentDoc != null && titles[titles.length - 1].equals(AppContext.currentDoc.getTitle()));
	}

	/** Taps the row at position as the user does (the visible row view). */
	static void tapRow(AdapterView<?> list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/**
	 * The folder picker the caller started for a result: opens the folders by their titles, taps
	 * the option button (select / upload) and hands the picker's result back when it closes.
	 */
	void pickFolder(Activity caller, String... titles) throws Exception {
		Intent started = shadowOf(caller).getNextStartedActivity();
		PageFolderOperActivity picker = Robolectric.buildActivity(PageFolderOperActivity.class, started).setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.folder_lv);
		for (final String title : titles) {
			final int[] row = new int[1];
			waitFor(() -> (row[0] = documentRow(list, title)) > 0 && list.getChildAt(row[0]) != null);
			tapRow(list, row[0]);
		}
		picker.findViewById(R.id.folder_option).performClick();
		waitFor(() -> picker.isFinishing());
		answer(caller, started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The list position of the folder row with that title, or -1. */
	static int documentRow(ListView list, String title) {
		BaseAdapter folders = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 1; i <= folders.getCount(); i++) {
			if (title.equals(((Document) folders.getItem(i)).getTitle())) {
				return i;
			}
		}
		return -1;
	}

	/** Hands a result back to the activity that started intent for a result. */
	static void answer(Activity caller, Intent started, int resultCode, Intent data) {
		shadowOf(caller).receiveResult(started, resultCode, data);
	}
}
