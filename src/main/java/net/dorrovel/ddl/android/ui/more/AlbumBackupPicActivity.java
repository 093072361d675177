package net.dorrovel.ddl.android.ui.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.utils.ImageCache;
import net.dorrovel.ddl.android.utils.ImageLoader;
import net.dorrovel.ddl.android.view.MultiPicturesChildImageView;

/**
 * Grid of the backed-up photos (paths in the "data" extra). Photos no longer on the device are
 * fetched from the server by ImageLoader. A tap opens them in AlbumBackupGalleryActivity.
 */
public class AlbumBackupPicActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ArrayList<String> data = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_backup_pic);
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title_text)).setText(R.string.scr_backup_pic_title);

		Serializable ser = getIntent().getSerializableExtra("data");
		if (ser instanceof ArrayList) {
			data = (ArrayList<String>) ser;
		}
		GridView mGrid = (GridView) findViewById(R.id.backup_pic_grid);
		mGrid.setAdapter(new PicAdapter(this, data));
		mGrid.setOnItemClickListener(this);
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
		Intent intent = new Intent(this, AlbumBackupGalleryActivity.class);
		intent.putExtra("data", data);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	private class PicAdapter extends BaseAdapter {
		private List<String> data;
		private LayoutInflater mInflater;
		private ImageLoader mLoader;

		public PicAdapter(Context context, List<String> data) {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MultiPicturesChildImageView image;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.album_pic_item, null);
				image = (MultiPicturesChildImageView) convertView.findViewById(R.id.pic_image);
				convertView.setTag(image);
			} else {
				image = (MultiPicturesChildImageView) convertView.getTag();
			}
			mLoader.load(image, data.get(position));
			return convertView;
		}
	}
}
