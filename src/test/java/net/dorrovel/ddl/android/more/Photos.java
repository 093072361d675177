package net.dorrovel.ddl.android.more;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

/**
 * The host's photo store (MediaStore images): real PNG files on the external storage, listed by a
 * provider under the "media" authority with the columns the app asks for. Newest first when asked
 * for DATE_MODIFIED desc.
 */
public class Photos extends ContentProvider {

	static final List<String[]> rows = new ArrayList<String[]>(); // bucket id, album name, path, date

	/** Installs the store with no photos. */
	static void install() {
		rows.clear();
		Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
	}

	/** A w x h photo named name in album (bucket id = album name), taken at date; returns its file. */
	static File add(String album, String name, int w, int date) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album);
		dir.mkdirs();
		File f = new File(dir, name);
		BufferedImage img = new BufferedImage(w, w / 2 + 1, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0xe07030 + date);
		ImageIO.write(img, "png", f);
		rows.add(new String[] { album, album, f.getAbsolutePath(), String.valueOf(date) });
		return f;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] r : rows) {
			if (selection == null || r[0].equals(args[0])) {
				found.add(r);
			}
		}
		if (sort != null && sort.endsWith("desc")) {
			found.sort((a, b) -> Integer.parseInt(b[3]) - Integer.parseInt(a[3]));
		}
		MatrixCursor c = new MatrixCursor(projection);
		for (String[] r : found) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String col = projection[i];
				values[i] = col.equals(MediaStore.Images.Media.BUCKET_ID) ? r[0]
						: col.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? r[1]
								: col.equals(MediaStore.Images.Media.DATA) ? r[2] : r[3];
			}
			c.addRow(values);
		}
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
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
