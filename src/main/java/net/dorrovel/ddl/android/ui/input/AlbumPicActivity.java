/*
 * Lets the user pick images from a list of paths passed in the "data" extra and upload them to a
 * chosen folder. The grid adapter records selection as a select-all flag plus a list of positions,
 * and the activity mirrors that into the title button's text and the upload button's count. The
 * target folder is chosen in PageFolderOperActivity, whose result replaces paths, pathId, folderId
 * and folderName; those values are sent back to it the next time. upload asks AppContext about
 * Wi-Fi first, then uploads on a background thread and finishes with RESULT_OK.
 */
package net.dorrovel.ddl.android.ui.input;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.page.PageFolderOperActivity;
import net.dorrovel.ddl.android.utils.ImageCache;
import net.dorrovel.ddl.android.utils.ImageLoader;
import net.dorrovel.ddl.android.view.MultiPicturesChildImageView;

/**
 * 选择多个图片，上传
 */
public class AlbumPicActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private MyAdapter mAdapter;
	private boolean isAll = false;
	private Button mRightBtn;
	/**
	 * Request code for the folder picker, matched again in onActivityResult.
	 */
	private final int CODE_FOLDER = 0;
	private Button mLocation;
	private Button mUpload;
	/**
	 * Stays null until the folder picker returns; while it is null, labels fall back to the team
	 * name.
	 */
	private String folderName;
	/**
	 * "0" is the same id that selectUploadFolder gives the team root; initView replaces it with the
	 * open folder's id, so the team root is the target only when no folder is open or chosen.
	 */
	private String folderId = "0";
	private boolean isTumbnail = true;

	/**
	 * Folder path state exchanged with PageFolderOperActivity. It stays empty until the first
	 * pick, and selectUploadFolder uses that emptiness to seed it from AppContext.
	 */
	private ArrayList<String> paths = new ArrayList<String>();
	private HashMap<String, String> pathId = new HashMap<String, String>();

	public ArrayList<String> data = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_pic_lay);
		initTitle();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void initTitle() {
		findViewById(R.id.title_left).setOnClickListener(this);
		((TextView) findViewById(R.id.title_text)).setText(R.string.select_pic);

		findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
		mRightBtn = (Button) findViewById(R.id.title_right_btn);
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setText(R.string.checkAll);
		mRightBtn.setOnClickListener(this);
	}

	public void initView() {
		mLocation = (Button) findViewById(R.id.btn_location);
		mLocation
				.setText(AppContext.currentDoc == null ? AppContext
						.getInstance().getTeamName()
						: AppContext.currentDoc.getTitle());
		folderId = AppContext.currentDoc == null ? folderId : AppContext.currentDoc.getrId();
		mLocation.setOnClickListener(this);

		mUpload = (Button) findViewById(R.id.btn_upload);
		mUpload.setText(R.string.upload);
		mUpload.setOnClickListener(this);

		data = new ArrayList<String>();
		// Only an ArrayList extra is used; anything else leaves the grid empty.
		Serializable ser = getIntent().getSerializableExtra("data");
		if (ser != null && ser instanceof ArrayList) {
			data = (ArrayList<String>) ser;
		}

		GridView mGrid = (GridView) findViewById(R.id.album_pic_grid);

		// The adapter keeps this same list, so getSelectedValues returns entries from it.
		mAdapter = new MyAdapter(this, data);

		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the previous folder and path state untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CODE_FOLDER:
				// The picker's result replaces the path state rather than merging into it.
				paths.clear();
				pathId.clear();
				paths.addAll(data.getStringArrayListExtra("paths"));
				pathId.putAll((HashMap<String, String>) data
						.getSerializableExtra("pathId"));
				folderId = data.getStringExtra("folderId");
				folderName=data.getStringExtra("folderName");
				if(folderName!=null){
					mLocation.setText(folderName);
				}else{
					mLocation.setText(AppContext.getInstance().getTeamName());
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_upload:
			upload();
			break;
		case R.id.btn_location:
			selectUploadFolder();
			break;
		case R.id.title_left:
			onBackPressed();
			break;
		// setAll also clears the individual picks, so the count is either every image or zero.
		// With 5 images, the first toggle gives Upload(5) and the title button shows cancel; the
		// second gives 0 and disables upload.
		case R.id.title_right_btn:
			mAdapter.setAll();
			isAll = mAdapter.isAll();
			int size = mAdapter.getSeclectedSize();
			setUploadText(size);
			mRightBtn.setText(isAll ? R.string.cancel : R.string.checkAll);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the tapped cell is redrawn, through the image view that getView stored as the
		// cell's tag, instead of refreshing the whole grid.
		mAdapter.setSelected(position);
		MultiPicturesChildImageView image = (MultiPicturesChildImageView) view
				.getTag();
		image.setSelectedFlag(mAdapter.isSelected(position));
		setUploadText(mAdapter.getSeclectedSize());
		// The title button text changes only when select-all flips, for example when the last
		// unpicked image is tapped.
		if (mAdapter.isAll() != isAll) {
			isAll = mAdapter.isAll();
			mRightBtn.setText(isAll ? R.string.cancel : R.string.checkAll);
		}
	}

	/**
	 * A count of 0 disables the button and dims its text; a count of 3 shows the upload label
	 * followed by "(3)".
	 */
	public void setUploadText(int num) {
		String text = getResources().getString(R.string.upload);
		if (num != 0) {
			text = text + "(" + num + ")";
			mUpload.setEnabled(true);
			mUpload.setTextColor(getResources().getColor(R.color.white));
		} else {
			mUpload.setEnabled(false);
			mUpload.setTextColor(getResources().getColor(R.color.transparent_cover));
		}
		mUpload.setText(text);
	}

	public void upload() {
		// The selection is read on the UI thread before the Wi-Fi check, so the background upload
		// gets a fixed list.
		final List<String> values = mAdapter.getSelectedValues();
		final String teamCode = AppContext.getInstance().getTeamCode();

		AppContext.getInstance().checkWifiUpload(new AppContext.myListener() {
			@Override
			public void listener(Object obj) {
				final int state = (Integer) obj;
				new Thread(new Runnable() {
					@Override
					public void run() {
						AppContext.getInstance().upload(folderId, values,
								teamCode, state);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setResult(RESULT_OK);
								finish();
							}
						});

					}
				}).start();
			}
		});

	}

	/**
	 * On the first call (paths empty) the target comes from AppContext.currentDoc. When that is
	 * null, a team-root Document with rId "0" is created and stored in AppContext.currentDoc,
	 * which other screens also read. The global path lists get the team name at their head and are
	 * copied in. Later calls rebuild the target from the last picked folderName and folderId.
	 */
	public void selectUploadFolder() {
		Document docment = new Document();
		if (paths.size() == 0) {
			if (AppContext.currentDoc == null) {
				docment.setTitle(AppContext.getInstance().getTeamName());
				docment.setrId("0");
				AppContext.currentDoc = docment;
			} else {
				docment = AppContext.currentDoc;
			}
			formatPathData();
			paths.addAll(AppContext.paths);
			pathId.putAll(AppContext.pathId);
		} else {
			docment.setTitle(folderName != null ? folderName : AppContext.getInstance().getTeamName());
			docment.setrId(folderId);
		}
		Intent intent = new Intent(this, PageFolderOperActivity.class);
		intent.putExtra("doc", docment);
		intent.putExtra("type", R.string.selected);
		intent.putExtra("paths", paths);
		intent.putExtra("pathId", pathId);
		startActivityForResult(intent, CODE_FOLDER);
	}

	/**
	 * Maps the team name to "0" and inserts it at index 0 only if it is missing, so repeated calls
	 * don't duplicate the root in AppContext.paths.
	 */
	private void formatPathData() {
		String teamName = AppContext.getInstance().getTeamName();
		AppContext.pathId.put(teamName, "0");
		if (!AppContext.paths.contains(teamName)) {
			AppContext.paths.add(0, teamName);
		}
	}

	public class MyAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * Holds picked positions in tap order. After setAll it is empty and isAll alone marks
		 * everything picked; setSelected instead fills it with every index.
		 */
		private ArrayList<Integer> selected = new ArrayList<Integer>();
		private boolean isAll = false;
		private List<String> data;
		private LayoutInflater mInflater;
		private ImageLoader mLoader;

		public MyAdapter(Context context, List<String> data) {
			this.mContext = context;
			this.data = data;
			mInflater = LayoutInflater.from(context);
			// 去除磁盘图片缓存
			ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(null);
			params.isDiskCache = false;
			// Each adapter builds its own memory-only cache, so decoded thumbnails are not reused
			// across screens.
			mLoader = new ImageLoader(context, ImageCache.createCache(
					mContext, params));
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public int getSeclectedSize() {
			return isAll ? data.size() : selected.size();
		}

		/**
		 * Under select-all this returns the adapter's own data list, not a copy. Otherwise values
		 * follow tap order: tapping 2 then 0 gives data[2], data[0].
		 */
		public List<String> getSelectedValues() {
			List<String> values = new ArrayList<String>();
			if (isAll) {
				values = data;
			} else {
				for (int index : selected) {
					values.add(data.get(index));
				}
			}
			return values;
		}

		public void setAll() {
			isAll = !isAll;
			selected.clear();
			notifyDataSetInvalidated();
		}

		public boolean isSelected(Integer pos) {
			return selected.contains(pos);
		}

		public boolean isAll() {
			return isAll;
		}

		/**
		 * pos must stay an Integer: selected.remove(pos) then removes that value through
		 * remove(Object), whereas an int would remove by index. For example, with 4 images under
		 * select-all, tapping 1 first fills [0,1,2,3], then removes 1 to leave [0,2,3]; the size 3
		 * differs from 4, so isAll becomes false.
		 */
		public void setSelected(Integer pos) {
			// Under select-all every image is picked, so a tap takes one out of the whole list.
			if (isAll) {
				selected.clear();
				for (int i = 0; i < data.size(); i++) {
					selected.add(i);
				}
			}
			if (selected.contains(pos)) {
				selected.remove(pos);
			} else {
				selected.add(pos);
			}
			// 判断是否为全选
			if (selected.size() == data.size()) {
				isAll = true;
			} else {
				isAll = false;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MultiPicturesChildImageView image = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.album_pic_item, null);
				image = (MultiPicturesChildImageView) convertView
						.findViewById(R.id.pic_image);
				convertView.setTag(image);
			} else {
				image = (MultiPicturesChildImageView) convertView.getTag();
			}
			// A cell shows as picked if its position is listed or select-all is on, because setAll
			// leaves the list empty.
			if (selected.contains(position) || isAll) {
				image.setSelectedFlag(true);
			} else {
				image.setSelectedFlag(false);
			}
			mLoader.load(image, data.get(position));
			return convertView;
		}

	}
}
