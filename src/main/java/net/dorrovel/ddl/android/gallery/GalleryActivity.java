package net.dorrovel.ddl.android.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.utils.BitmapUtils;
import net.dorrovel.ddl.android.utils.ImageCache;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Pages through the pictures of a document list (extras from AppContext.starGallery: "data"
 * ArrayList<Document>, "position"). Each page downloads its picture into the same per-document
 * disk cache that opening the file uses, then shows it zoomable; gifs and very long pictures are
 * shown in a WebView. Tapping the picture shows or hides the title and position bars.
 * Subclasses (AlbumBackupGalleryActivity) replace fillContent, onViewPageSelected and
 * handlePage(int, View, boolean).
 */
public class GalleryActivity extends BaseActivity implements View.OnClickListener {
	protected TextView mTitleTv;
	protected TextView mTotalTv;
	protected TextView mPosText;
	protected ImagePagerAdapter mAdapter;
	protected ViewPager mPager;
	private View mTitleBar;
	private View mBottomBar;
	/**
	 * Start page. fillContent may move it when it drops entries from "data".
	 */
	protected int mPosition;
	private ArrayList<Document> data = new ArrayList<Document>();
	/**
	 * Decoded pictures by readPicture's key, in memory only.
	 */
	private ImageCache mMemCache;
	private AppContext appContext;
	/**
	 * A picture longer than this many times its width (or wider than this many times its height)
	 * goes to the "large" WebView, where it can be scrolled at full size.
	 */
	private static final int LARGE_RATIO = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_gallery);
		appContext = (AppContext) getApplicationContext();
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(null);
		params.isDiskCache = false;
		mMemCache = ImageCache.createCache(this, params);

		mTitleBar = findViewById(R.id.gallery_title);
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
		mTitleTv = (TextView) findViewById(R.id.title_text);
		mBottomBar = findViewById(R.id.gallery_bar);
		mPosText = (TextView) findViewById(R.id.gallery_pos);
		mTotalTv = (TextView) findViewById(R.id.gallery_total);
		mPager = (ViewPager) findViewById(R.id.gallery_pager);

		mPosition = getIntent().getIntExtra("position", 0);
		fillContent();
		// A caller may pass -1 when the document is not among the pictures.
		if (mPosition < 0 || mPosition >= mAdapter.getCount()) {
			mPosition = 0;
		}
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(mPosition);
		if (mAdapter.getCount() > 0) {
			onViewPageSelected(mPosition);
		}
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				onViewPageSelected(position);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps only the picture documents of "data" and sets the adapter and the total.
	 */
	@SuppressWarnings("unchecked")
	public void fillContent() {
		mAdapter = new ImagePagerAdapter();
		ArrayList<Document> docs = (ArrayList<Document>) getIntent().getSerializableExtra("data");
		if (docs != null) {
			Document current = mPosition >= 0 && mPosition < docs.size() ? docs.get(mPosition) : null;
			for (Document doc : docs) {
				if (doc.isPic()) {
					data.add(doc);
				}
			}
			mPosition = data.indexOf(current);
		}
		mTotalTv.setText(String.valueOf(data.size()));
	}

	public void onViewPageSelected(int position) {
		mTitleTv.setText(data.get(position).getTitle());
		// Positions are zero-based, the counter starts at 1.
		mPosText.setText(String.valueOf(position + 1));
	}

	/**
	 * Fills the page view for position (called from instantiateItem).
	 */
	public void handlePage(int position, View contentView, boolean fromInstantiateItem) {
		handlePage(data.get(position), position, contentView, fromInstantiateItem);
	}

	/**
	 * Shows a picture kept on the server: it is read from the document's disk cache (the one
	 * AppContext.loadFile uses, "itemId_lastVersion", keyed by title), downloaded into it first
	 * when missing, then handed to readPicture.
	 */
	public void handlePage(final Document doc, int position, View contentView, boolean fromInstantiateItem) {
		final PhotoView image = (PhotoView) contentView.findViewById(R.id.image);
		image.setVisibility(View.INVISIBLE);
		image.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				onGalleryClickHandler();
			}
		});
		image.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) {
				onGalleryClickHandler();
			}
		});
		final WebView gif = (WebView) contentView.findViewById(R.id.gif);
		gif.setBackgroundColor(Color.TRANSPARENT);
		gif.setVisibility(View.GONE);
		final WebView large = (WebView) contentView.findViewById(R.id.large);
		large.setBackgroundColor(Color.TRANSPARENT);
		large.setVisibility(View.GONE);
		final TextView wait = (TextView) contentView.findViewById(R.id.wait);
		wait.setVisibility(View.VISIBLE);
		final TextView readError = (TextView) contentView.findViewById(R.id.error);
		readError.setVisibility(View.GONE);

		final String cacheName = doc.getItemId() + "_" + doc.getLastVersion();
		final String key = doc.getTitle();
		// Created here on the UI thread: ImageCache may toast when the disk is full.
		final ImageCache cache = ImageCache.createCache(appContext, cacheName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = cache.getFileFromDiskCache(key);
				if (path == null) {
					Map<String, Object> map = appContext.downFile(doc, null);
					InputStream in = map != null ? (InputStream) map.get("stream") : null;
					if (in != null) {
						try {
							cache.addFileToCache(key, in);
						} catch (IOException e) {
							e.printStackTrace();
						}
						path = cache.getFileFromDiskCache(key);
					}
				}
				final String file = path;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						wait.setVisibility(View.GONE);
						readPicture(image, gif, large, readError, file, cacheName);
					}
				});
			}
		}).start();
	}

	/**
	 * A tap on the picture shows or hides the title bar and the position bar.
	 */
	public void onGalleryClickHandler() {
		int visibility = mTitleBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
		mTitleBar.setVisibility(visibility);
		mBottomBar.setVisibility(visibility);
	}

	/**
	 * Shows the picture file at path: gifs in the gif WebView, very long pictures in the large
	 * WebView, others decoded (at most 1500 px, turned by EXIF) into the PhotoView. key names the
	 * decoded bitmap in the memory cache. A missing or unreadable file shows readError.
	 */
	public void readPicture(final PhotoView image, WebView gif, WebView large, final TextView readError,
			final String path, final String key) {
		if (path == null || !new File(path).exists()) {
			readError.setVisibility(View.VISIBLE);
			return;
		}
		if (path.toLowerCase().endsWith(".gif")) {
			image.setVisibility(View.GONE);
			showInWebView(gif, path);
			return;
		}
		Bitmap bmp = mMemCache.getBitmapFromMemCache(key);
		if (bmp != null) {
			image.setImageBitmap(bmp);
			image.setVisibility(View.VISIBLE);
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int width = options.outWidth;
		int height = options.outHeight;
		if (width <= 0 || height <= 0) {
			readError.setVisibility(View.VISIBLE);
			return;
		}
		if ((height > width * LARGE_RATIO || width > height * LARGE_RATIO)
				&& Math.max(width, height) > BitmapUtils.MAX_1500) {
			image.setVisibility(View.GONE);
			showInWebView(large, path);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = BitmapUtils.compressScaleAndRotate(path, BitmapUtils.MAX_1500,
						BitmapUtils.getBitmapDegree(path));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (bitmap == null) {
							readError.setVisibility(View.VISIBLE);
						} else {
							mMemCache.addBitmapToMemCache(key, bitmap);
							image.setImageBitmap(bitmap);
							image.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
	}

	private void showInWebView(WebView web, String path) {
		WebSettings settings = web.getSettings();
		settings.setAllowFileAccess(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		web.setVisibility(View.VISIBLE);
		web.loadUrl(Uri.fromFile(new File(path)).toString());
	}

	/**
	 * One page per picture: inflates scr_gallery_item and lets handlePage fill it. Subclasses
	 * change getCount to follow their own list.
	 */
	public class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View contentView = getLayoutInflater().inflate(R.layout.scr_gallery_item, null);
			((ViewPager) container).addView(contentView);
			handlePage(position, contentView, true);
			return contentView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
}
