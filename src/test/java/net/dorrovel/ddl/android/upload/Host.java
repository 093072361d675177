package net.dorrovel.ddl.android.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.input.InputActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderOperActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the upload tests, with the host's parts: photos on the device, MediaStore's image rows,
 * a source file the test can hold back; and the user's way through the Input tab, list rows and the
 * folder picker.
 */
abstract class Host extends ServerTest {

	/** A JPEG of w x h pixels at file (made the way a camera app would save one). */
	static File photo(File file, int w, int h) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(40, 120, 200));
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The file behind a MediaStore content uri (the camera app writes its photo there). */
	static File file(Uri uri) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		File file = new File(c.getString(0));
		c.close();
		return file;
	}

	/**
	 * Registers MediaStore's image table (the device's media provider) for this test; the platform
	 * also asks it to scan a camera intent's output file.
	 */
	static void mediaStore() {
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
	}

	/** One picture row in MediaStore, as the device's scanner adds it; returns its content uri. */
	static Uri addPhoto(File file, String bucketId, String bucketName, long modified) {
		return RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row(file, bucketId, bucketName, modified));
	}

	private static ContentValues row(File file, String bucketId, String bucketName, long modified) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		v.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
		v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
		v.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
		return v;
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
			waitFor(() -> (row[0] = row(list, title)) > 0 && list.getChildAt(row[0]) != null);
			tapRow(list, row[0]);
		}
		picker.findViewById(R.id.folder_option).performClick();
		waitFor(() -> picker.isFinishing());
		answer(caller, started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The list position of the folder row with that title, or -1. */
	private static int row(ListView list, String title) {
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

	/** MediaStore.Images.Media rows in a plain table. */
	public static class MediaRows extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table images (_id integer primary key autoincrement, _data text, bucket_id text,"
					+ " bucket_display_name text, date_modified integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			if (uri.getLastPathSegment().matches("\\d+")) {
				selection = "_id = " + uri.getLastPathSegment();
			}
			return db.query("images", columns, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		/** scan_file (the platform's, for a camera intent's output file): adds the file's row. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			File f = new File(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					row(f, f.getParent(), f.getParentFile().getName(), f.lastModified() / 1000)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
