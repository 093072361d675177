package net.dorrovel.ddl.android.ui.input;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.utils.FileUtils;
import net.dorrovel.ddl.android.utils.ImageCache;
import net.dorrovel.ddl.android.utils.ImageLoader;

/**
 * 选择相册: lists the image albums (MediaStore buckets), newest first. A tap opens the album's
 * pictures in AlbumPicActivity; when that uploads (RESULT_OK) this screen returns RESULT_OK too.
 */
public class AlbumSelectActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private final int CODE_PICTURE = 0;
	protected AlbumAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_album_select);
		initTitle();
		mAdapter = new AlbumAdapter(this, readAlbums());
		ListView mAlbumLv = (ListView) findViewById(R.id.album_lv);
		mAlbumLv.setAdapter(mAdapter);
		mAlbumLv.setOnItemClickListener(this);
	}

	public void initTitle() {
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title_text)).setText(R.string.scr_album_title);
	}

	/**
	 * One entry per bucket, in the order of the newest picture of each: its id, name, picture
	 * count and the newest picture as thumbnail.
	 */
	private List<Album> readAlbums() {
		Map<String, Album> albums = new LinkedHashMap<String, Album>();
		final String[] columns = { MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				columns, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor != null) {
			int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
			int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) {
				String id = cursor.getString(idIndex);
				Album album = albums.get(id);
				if (album == null) {
					album = new Album();
					album.id = id;
					album.name = cursor.getString(nameIndex);
					album.thumb = cursor.getString(pathIndex);
					albums.put(id, album);
				}
				album.count++;
			}
			cursor.close();
		}
		return new ArrayList<Album>(albums.values());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CODE_PICTURE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, AlbumPicActivity.class);
		intent.putExtra("data", FileUtils.readAlbumData(mAdapter.getFolderId(position)));
		startActivityForResult(intent, CODE_PICTURE);
	}

	static class Album {
		String id;
		String name;
		String thumb;
		int count;
	}

	/**
	 * Album rows. The selection holds bucket ids; a selected row's thumbnailBox background shows
	 * level 3, others level 2.
	 */
	public class AlbumAdapter extends BaseAdapter {
		private List<Album> data;
		private ArrayList<String> selected = new ArrayList<String>();
		private LayoutInflater mInflater;
		private ImageLoader mLoader;

		public AlbumAdapter(Context context, List<Album> data) {
			this.data = data;
			mInflater = LayoutInflater.from(context);
			// 去除磁盘图片缓存
			ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(null);
			params.isDiskCache = false;
			mLoader = new ImageLoader(context, ImageCache.createCache(context, params));
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public String getFolderId(int position) {
			return data.get(position).id;
		}

		public void addSelected(ArrayList<String> ids) {
			for (String id : ids) {
				addSelected(id);
			}
		}

		public void addSelected(String id) {
			if (!selected.contains(id)) {
				selected.add(id);
			}
			notifyDataSetChanged();
		}

		public void removeSelected(String id) {
			selected.remove(id);
			notifyDataSetChanged();
		}

		public ArrayList<String> getSelected() {
			return selected;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.scr_album_item, null);
			}
			Album album = data.get(position);
			((TextView) convertView.findViewById(R.id.album_name)).setText(album.name);
			((TextView) convertView.findViewById(R.id.album_count)).setText(convertView.getContext()
					.getString(R.string.scr_album_count, album.count));
			convertView.findViewById(R.id.thumbnailBox).getBackground()
					.setLevel(selected.contains(album.id) ? 3 : 2);
			mLoader.load((ImageView) convertView.findViewById(R.id.album_thumb), album.thumb);
			return convertView;
		}
	}
}
