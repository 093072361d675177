/*
 * Lets the user browse folders on external storage and export the current document into the folder
 * shown. getFileFolder is the single way to move: it writes the target path into mFilePath, shows
 * a progress dialog, lists the folder on a worker thread and swaps the result into the list on the
 * main thread. The text of mFilePath is the shared record of the current folder, read by export,
 * going up, the breadcrumb list and onStop. onStop saves it so the next visit starts there. Export
 * checks for an existing file with the same name, offers to cover or rename it, and requires a
 * valid network before calling AppContext.exportFile.
 */
package net.dorrovel.ddl.android.ui.page;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.FileUtils;
import net.dorrovel.ddl.android.utils.ImageLoader;
import net.dorrovel.ddl.android.utils.SystemUtils;

public class PageExportActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * A broadcast with this action and a "path" extra inside the browsed tree moves the browser to
	 * that path. The receiver is registered in onCreate and unregistered in onDestroy.
	 */
	public static final String ACTION_FOLDER = "ner.dorrovel.ddl.android.folder";
	private ListView mFileLv;
	private ListView mPathLv;
	private TextView mFilePath;
	private ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> pathData = new ArrayList<Map<String, Object>>();
	private SimpleAdapter mAdapter;
	private SimpleAdapter mPathAdapter;
	private AppContext appContext;

	/**
	 * The parent of the storage root, set in initView. It bounds broadcast navigation and is
	 * stripped from paths for the breadcrumb; a root of "/mnt/sdcard" makes it "/mnt".
	 */
	private String rootDir = "";
	private Document doc;
	private ArrayList<String> mBackPaths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_export_lay);

		appContext = (AppContext) getApplicationContext();
		doc = (Document) getIntent().getSerializableExtra("doc");
		initTitle();
		initView();
		IntentFilter filter = new IntentFilter(ACTION_FOLDER);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		// Saved on every stop and read back by initView as the starting folder.
		appContext.setExportPath(mFilePath.getText().toString());
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Balances registerReceiver in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String path = intent.getStringExtra("path");
			// A missing path, or one outside rootDir or climbing out of it, is ignored.
			if (path != null && path.startsWith(rootDir + "/") && !path.contains("/..")) {
				// With rootDir "/mnt", a path such as "/mnt/sdcard/Music" is followed, while
				// "/mntx/a" and "/mnt/sdcard/../x" are ignored.
				getFileFolder(path);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs one folder; fileUp leaves the screen only from the top level.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			fileUp();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void initTitle() {
		findViewById(R.id.title_left).setOnClickListener(this);
		((TextView) findViewById(R.id.title_text)).setText(R.string.exportLoca);
		ImageButton mTitleRight = (ImageButton) findViewById(R.id.title_right);
		mTitleRight.setOnClickListener(this);
		mTitleRight.setImageResource(R.drawable.icon_menu_add_folder);
	}

	public void initView() {
		mFilePath = (TextView) findViewById(R.id.file_path);
		mFilePath.setOnClickListener(this);
		findViewById(R.id.file_up).setOnClickListener(this);
		mPathLv = (ListView) findViewById(R.id.file_path_lv);
		mPathAdapter = new SimpleAdapter(this, pathData,
				R.layout.file_list_item, new String[] { "name", "icon" },
				new int[] { R.id.text, R.id.select_icon });
		mPathLv.setAdapter(mPathAdapter);
		mPathLv.setOnItemClickListener(this);

		mFileLv = (ListView) findViewById(R.id.file_lv);
		mAdapter = new SimpleAdapter(this, data, R.layout.file_list_item,
				new String[] { "name", "icon" }, new int[] { R.id.text,
						R.id.select_icon });
		mFileLv.setAdapter(mAdapter);
		mFileLv.setOnItemClickListener(this);
		// While the breadcrumb list is open, a touch on the file list only closes it and is
		// consumed, so it cannot open an entry.
		mFileLv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!pathData.isEmpty()) {
					hideFilestruct();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.file_cancle).setOnClickListener(this);
		findViewById(R.id.file_export).setOnClickListener(this);

		String rootPath = SystemUtils.getSDRoot();
		// Cuts at the last slash, so "/mnt/sdcard" gives "/mnt".
		rootDir = rootPath.substring(0, rootPath.lastIndexOf("/"));
		String path = appContext.getExportPath();
		// Without a saved path, browsing starts at the storage root.
		if (path == null) {
			path = rootPath;
		}
		getFileFolder(path);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == mFileLv) {
			Map<String, Object> currentPath = (Map<String, Object>) parent
					.getAdapter().getItem(position);
			// Entries are maps from FileUtils. Only entries flagged as folders navigate; files do
			// nothing.
			if ((Boolean) currentPath.get("isFolder")) {
				getFileFolder((String) currentPath.get("path"));
			}
		} else {
			// Any other list is the breadcrumb, where the row index picks the path depth.
			jumpDir(position);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.file_up:
			fileUp();
			break;
		case R.id.file_path:
			showFileStruct();
			break;
		case R.id.title_left:
			fileUp();
			break;
		case R.id.title_right:
			final String currentPath = mFilePath.getText().toString();
			DialogUtils.showFolderDialog(getApplicationContext(), currentPath);			
			break;
		case R.id.file_export:
			final String dir = mFilePath.getText().toString();
			// The export target is named after the document title inside the current folder.
			File file = new File(dir, doc.getTitle());

			// When a file with the same title exists, the dialog returns "cover" to overwrite or
			// "rename" to pick a new name. Any other value exports nothing. The old file is removed
			// before a cover, as the writer appends to an existing file.
			if (file.exists()) {
				DialogUtils.showFileExistDia(appContext,
						file.getAbsolutePath(),
						new ImageLoader.OnLoaded() {
							@Override
							public void onLoaded(String value) {
								if ("cover".equals(value)) {
									new File(dir, doc.getTitle()).delete();
									export(dir);
								} else if ("rename".equals(value)) {
									renameFile(dir);
								}
							}
						});
			} else {
				export(dir);
			}
			break;
		case R.id.file_cancle:
			onBackPressed();
			break;

		}
	}

	public void showFileStruct() {
		String path = mFilePath.getText().toString();
		// Works on the path below rootDir. For example, "/mnt/sdcard/Download" becomes
		// "/sdcard/Download", which splits into "", "sdcard" and "Download" and gives the
		// breadcrumb rows sdcard and Download. Empty segments and "mnt" segments are skipped.
		path = path.replace(rootDir, "");

		// Acts as a toggle: an empty list is built and shown, and a filled one is cleared and
		// hidden.
		if (pathData.isEmpty()) {
			pathData.clear();
			String[] paths = path.split("/");
			for (String str : paths) {
				if (str.equals("") || str.equals("mnt"))
					continue;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", str);
				map.put("icon", R.drawable.file_type_folder);
				pathData.add(map);
			}
			mPathLv.setVisibility(View.VISIBLE);
		} else {
			mPathLv.setVisibility(View.GONE);
			pathData.clear();
		}
		if (mPathAdapter != null)
			mPathAdapter.notifyDataSetChanged();
	}

	public void hideFilestruct() {
		if (!pathData.isEmpty()) {
			pathData.clear();
			mPathAdapter.notifyDataSetChanged();
			mPathLv.setVisibility(View.GONE);
		}
	}

	public void jumpDir(int position) {
		// Closes the open breadcrumb before navigating.
		showFileStruct();
		String path = mFilePath.getText().toString();
		path = path.replace(rootDir, "");
		String[] paths = path.split("/");
		StringBuilder sb = new StringBuilder();
		sb.append(rootDir);
		// paths[0] is the empty piece before the leading slash, so row n uses pieces 1 to n+1.
		// With rootDir "/mnt" and path "/mnt/sdcard/Download", row 0 yields "/mnt/sdcard" and row
		// 1 yields "/mnt/sdcard/Download".
		for (int i = 1; i <= position + 1; ++i) {
			sb.append("/").append(paths[i]);
		}
		getFileFolder(sb.toString());
	}

	public void fileUp() {
		hideFilestruct();
		String currentPath = mFilePath.getText().toString();
		int index = currentPath.lastIndexOf("/");
		// Goes to the parent unless that parent sits directly under "/". For example,
		// "/mnt/sdcard/Download" moves to "/mnt/sdcard", while "/mnt/sdcard" (whose parent is
		// "/mnt") leaves the screen. A path whose last slash is at index 0, or one with no slash,
		// also leaves the screen.
		if (index > 0) {
			String parent = currentPath.substring(0, index);
			int splashIndex = parent.lastIndexOf("/");
			if (splashIndex == 0) {
				onBackPressed();
			} else {
				getFileFolder(parent);
			}
		} else {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void renameFile(final String dir) {
		DialogUtils.showRenameFileDialog(appContext, dir, doc.getTitle(),
				new ImageLoader.OnLoaded() {
					@Override
					public void onLoaded(String name) {
						// The chosen name replaces the document title, so this export and any
						// later one use it.
						doc.setTitle(name);
						export(dir);
					}
				});
	}

	public void export(final String dir) {
		// Without a valid network only a notice is shown and nothing is exported.
		if(!SystemUtils.isNetworkValid(this)){
			DialogUtils.showNetworkNotify(this);
		}else{
			// The "isAgent" extra defaults to false and is passed through to exportFile.
			boolean isAgent = getIntent().getBooleanExtra("isAgent", false);
			appContext.exportFile(doc, dir, isAgent,new ImageLoader.OnLoaded() {
				@Override
				public void onLoaded(String value) {
					// Success is judged by whether the callback value contains the target folder;
					// null or any other value counts as failure.
					if (value != null && value.contains(dir)) {
						// The toast uses the application context, so it still shows after this
						// screen closes.
						onBackPressed();
						Toast.makeText(appContext, "导出文件成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(appContext, "导出文件失败", Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
		}
	}

	public void getFileFolder(final String path) {
		// The path text changes at once, before the listing arrives.
		mFilePath.setText(path);
		final Dialog dia = DialogUtils.showFileDialog(PageExportActivity.this,
				R.string.refresh_file);
		dia.show();
		// Every caller runs on the main thread, including the receiver's onReceive, so this
		// Handler delivers there.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Object obj = msg.obj;
				// The dialog closes whatever the result. A null listing leaves the previous
				// entries in place.
				dia.dismiss();
				if (obj != null) {
					// Replaces rather than appends, so the list shows only the new folder.
					data.clear();
					data.addAll((ArrayList<Map<String, Object>>) obj);
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Map<String, Object>> list = FileUtils
						.getFileFolder(path);
				Message msg = new Message();
				msg.obj = list;
				handler.sendMessage(msg);
			}
		}).start();
	}
}
