/*
 * Full-screen pager over album backup image paths passed in the "data" extra, starting at
 * "position". fillContent fills data, which getCount and every page lookup read. A path that
 * exists on the device is shown through readPicture with the gif and large web views hidden. A
 * missing path is turned into a Document keyed by BackupManger's backup id and passed to the
 * inherited Document overload of handlePage.
 */
package net.dorrovel.ddl.android.ui.more;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.gallery.GalleryActivity;
import net.dorrovel.ddl.android.utils.FileUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class AlbumBackupGalleryActivity extends GalleryActivity {
	private ArrayList<String> data;

	@Override
	public void fillContent() {
		mAdapter = new MyImagePagerAdapter();

		// The extra must be present and must hold the requested position, or the size and get
		// calls fail.
		data = (ArrayList<String>) getIntent().getSerializableExtra("data");
		mTotalTv.setText(String.valueOf(data.size()));
		int position = getIntent().getIntExtra("position", 0);
		mTitleTv.setText(FileUtils.getFileName(data.get(position)));
	}

	@Override
	public void onViewPageSelected(int position) {
		mTitleTv.setText(FileUtils.getFileName(data.get(position)));
		// The counter is one-based, so page 0 shows "1".
		mPosText.setText(String.valueOf(position + 1));
	}

	@Override
	public void handlePage(int position, View contentView, boolean fromInstantiateItem) {
		String path = data.get(position);
		File file = new File(path);
		// No local copy: the page is built from the backup record rather than the file.
		if (!file.exists()) {
			Document document = new Document();
			document.setItemId(BackupManger.getInstance().getBackupId(path));
			document.setItemType(FileUtils.getFileExtension(path));
			document.setTitle(FileUtils.getFileName(path));
			handlePage(document, position, contentView, fromInstantiateItem);
		} else {
			PhotoView imageView = (PhotoView) contentView.findViewById(R.id.image);
			// Starts invisible; from here on its visibility is left to readPicture, which also
			// gets the hidden web views and the error label.
			imageView.setVisibility(View.INVISIBLE);
			imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					// Both view taps and photo taps go to the same gallery click handler.
					onGalleryClickHandler();
				}
			});
			imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					onGalleryClickHandler();
				}
			});
			WebView gif = (WebView) contentView.findViewById(R.id.gif);
			gif.setBackgroundColor(getResources().getColor(R.color.transparent));
			gif.setVisibility(View.GONE);
			WebView large = (WebView) contentView.findViewById(R.id.large);
			large.setBackgroundColor(getResources().getColor(R.color.transparent));
			large.setVisibility(View.GONE);
			TextView readError = (TextView) contentView.findViewById(R.id.error);
			// The same local path is passed as both source arguments.
			readPicture(imageView, gif, large, readError, path, path);
		}
	}

	public class MyImagePagerAdapter extends ImagePagerAdapter {
		public MyImagePagerAdapter() {
		}

		@Override
		public int getCount() {
			// Sized by data, so it holds only after fillContent has run.
			return data.size();
		}
	}

}
