package net.dorrovel.ddl.android;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: MediaStore's image table (the device's media provider) in a plain SQLite table,
 * with the photos on the external storage; the platform also asks it to scan a camera intent's
 * output file.
 */
public class MediaRows extends ContentProvider {
	private SQLiteDatabase db;

	/** Registers the provider, with no photos, for this test. */
	public static void install() {
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
	}

	/** A picture of w x h pixels at file, PNG or JPEG by its name (as a camera app would save one). */
	public static File photo(File file, int w, int h) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(40, 120, w % 256));
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** One picture row, as the device's scanner adds it; returns its content uri. */
	public static Uri add(File file, String bucketId, String bucketName, long modified) {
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
