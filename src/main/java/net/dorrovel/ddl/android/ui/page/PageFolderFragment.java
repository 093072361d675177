/*
 * Lets the user browse a folder tree, starting at the Document passed to the constructor, with one
 * folder's contents shown in a pull-to-refresh list that loads more pages as it scrolls.
 * Navigation state is kept in three places that must agree: the trail of folder names in paths,
 * the slash-joined path string shown in mFilePath, and pathId, which maps each visited path string
 * to its folder id. Every navigation goes through getFileFolder. It updates that state and the
 * AppContext globals, then runs loadData on a worker thread and hands the result to a main-thread
 * Handler, which replaces or appends to data. A broadcast receiver lives from onCreateView to
 * onDestroyView and removes list items by position.
 */
package net.dorrovel.ddl.android.ui.page;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.GroupListAdapter;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.Tag;
import net.dorrovel.ddl.android.slidingmenu.FragmentChangeActivity;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.OptionsOnClickListener;
import net.dorrovel.ddl.android.view.MyPullToRefreshListView;

/**
 * 页面文件夹选择类
 *
 */
@SuppressLint("ValidFragment")
public class PageFolderFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * 适配器列表数据集合
	 */
	private List<Object> data = new ArrayList<Object>();
	/*** listview 布局 */
	private LayoutInflater inflater;
	public AppContext appContext;
	/**
	 * Request code for the page detail activity started by loadContent.
	 */
	private final int REQUEST_CODE = 10;
	/** listview 刷新方式 */
	private final int LISTVIEW_DATA_MORE = 9, LISTVIEW_DATA_LOADING = 8;

	/**
	 * 标签的文件目录文件列表
	 */
	private MyPullToRefreshListView mFileLv;

	/**
	 * 显示当前目录路径
	 */
	private TextView mFilePath;
	/**
	 * 目录结构
	 */
	private ListView mPathLv;
	/**
	 * 当前目录最大数量
	 */
	private int total;
	/**
	 * Added as a list footer only while the adapter is empty; it is removed before each check so
	 * it is never added twice.
	 */
	private TextView mNodataTv;
	/**
	 * 加载更多
	 */
	private View lv_footer;
	/**
	 * 顶部tv
	 */
	private TextView mTitleTv;
	/**
	 * 目录结构适配器
	 */
	private SimpleAdapter mPathAdapter;

	/**
	 * 文件夹拆分分隔符
	 */
	private final String SPLIT = "/";
	/**
	 * 目录数据
	 */
	private ArrayList<Map<String, Object>> pathData = new ArrayList<Map<String, Object>>();
	/*** 记录图片数据，放进去相片浏览里作内部使用 */
	private ArrayList<Document> imageData = new ArrayList<Document>();
	/**
	 * 列表数据
	 */
	private GroupListAdapter mAdapter;
 
	/**
	 * 多目录事例。每个目录路径为key，value为目录id。
	 */
	private HashMap<String, String> pathId = new HashMap<String, String>();

	/**
	 * 当前路径上各级目录名称集合
	 */
	private ArrayList<String> paths = new ArrayList<String>();

	/**
	 * The document's title becomes the root entry of the trail, and its rId is the first folder
	 * loaded by initView.
	 */
	public PageFolderFragment(Document doc) {
		this.doc = doc;
	}
	
	public Document doc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.page_folder_lay, null);
		// 防止穿透
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Must be set before initView, because initView builds both adapters with appContext and
		// starts the first load.
		appContext = (AppContext) getActivity().getApplicationContext();
		initTitle(view);
		initView(view);
		// Uses the same action string that is given to GroupListAdapter below, and the receiver is
		// unregistered in onDestroyView.
		IntentFilter filter = new IntentFilter(
				"net.dorrovel.ddl.android.ui.page.PageFragment.bundle");
		getActivity().registerReceiver(receiver, filter);
		return view;
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Defaults to -1 when the extra is missing; an out-of-range position removes nothing,
			// but the adapter is still notified.
			int pos = intent.getIntExtra("pos", -1);
			if ("net.dorrovel.ddl.android.ui.page.PageFragment.bundle".equals(action)) {
				if (pos >= 0 && pos < data.size()) {
					data.remove(pos);
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

	/**
	 * 初始化标题
	 * 
	 * @param view
	 */
	public void initTitle(View view) {
		// Both title_left and folder_up lead to fileUp through onClick.
		view.findViewById(R.id.title_left).setOnClickListener(this);
		mTitleTv = (TextView) view.findViewById(R.id.title_text);
		ImageButton mTitleRight = (ImageButton) view
				.findViewById(R.id.title_right);
		mTitleRight.setOnClickListener(this);
		
	}

	/**
	 * 初始化控件
	 * 
	 * @param view
	 */
	public void initView(View view) {
		mFilePath = (TextView) view.findViewById(R.id.folder_path);
		mFilePath.setOnClickListener(this);
		view.findViewById(R.id.folder_up).setOnClickListener(this);
		mPathLv = (ListView) view.findViewById(R.id.folder_path_lv);
		// Binds each pathData map's "name" and "icon" values to the row's text and icon; pathData
		// is empty whenever the path list is hidden.
		mPathAdapter = new SimpleAdapter(appContext, pathData,
				R.layout.file_list_item, new String[] { "name", "icon" },
				new int[] { R.id.text, R.id.select_icon });
		mPathLv.setAdapter(mPathAdapter);
		mPathLv.setOnItemClickListener(this);
		lv_footer = inflater.inflate(R.layout.loading, null);
		mNodataTv = (TextView) inflater.inflate(R.layout.no_data, null);
		mNodataTv.setText("无文档");
		mFileLv = (MyPullToRefreshListView) view.findViewById(R.id.folder_lv);

		mAdapter = new GroupListAdapter(appContext,
				"net.dorrovel.ddl.android.ui.page.PageFragment.bundle", data);
		// When an item operation in the adapter completes, the current folder is reloaded through
		// the pull-to-refresh path.
		mAdapter.setListener(new OptionsOnClickListener.OperateListener() {

		@Override
		public void oper(int pos) {
			mFileLv.clickRefresh();
		}
		});
		mFileLv.setAdapter(mAdapter);
		mFileLv.setOnItemClickListener(this);
		mFileLv.setOnRefreshListener(new MyPullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Reloads the folder whose path is displayed, with no dialog and isMore false, so
				// the handler replaces data instead of appending.
				String dir = mFilePath.getText().toString();
				String bundlId = pathId.get(dir);
				getFileFolder(dir, bundlId,false,false);
				
			}
		});
		mFileLv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the path list is open, the first touch on the file list only closes it and
				// is consumed; otherwise the list handles the touch normally.
				boolean flag = false;
				if (!pathData.isEmpty()) {
					hideFilestruct();
					flag = true;
				}
				return flag;
			}
		});

		mFileLv.addFooterView(lv_footer);
		lv_footer.setVisibility(View.GONE);
		mFileLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scroll events are forwarded so the pull-to-refresh view keeps its own state.
				mFileLv.onScrollStateChanged(view, scrollState);
				// A further page is requested only while fewer items are loaded than the total
				// reported by the last loadData call.
				if (data.size() < total) {
					lv_footer.setVisibility(View.VISIBLE);
					boolean scrollEnd = false;
					try {
						// The footer's position equals the last visible position only when the
						// list is scrolled to its end; any exception counts as not at the end.
						int num = view.getPositionForView(lv_footer);
						if (num == view.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						scrollEnd = false;
					}
					int lvDataState = (Integer) mFileLv.getTag();
					if (scrollEnd && lvDataState == LISTVIEW_DATA_MORE) {
						// Switching the tag to LOADING blocks further page requests until the
						// handler sets it back to LISTVIEW_DATA_MORE.
						mFileLv.setTag(LISTVIEW_DATA_LOADING);
						lv_footer.setVisibility(View.VISIBLE);
						String path = mFilePath.getText().toString();
						String rid = pathId.get(path);
						// With isMore true, loadData offsets the request by data.size() and the
						// handler appends the result.
						getFileFolder(path, rid,false,true);

					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mFileLv.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		// The root title is trail entry 0; the first load shows the progress dialog.
		paths.add(doc.getTitle());
		 
		getFileFolder(doc.getTitle(),doc.getrId(), true,false);

	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		if (parent == mFileLv) {
			// The list carries header and footer views, so its adapter is a wrapper and the
			// GroupListAdapter has to be unwrapped.
			HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) parent.getAdapter();
			final GroupListAdapter adapter = (GroupListAdapter) headerAdapter.getWrappedAdapter();
			if(position<=adapter.getCount()){
			final Document doc =  adapter.getItem(position);
			if (doc.isFile()) {
				// A ".dsf" file opens only after certificate verification; otherwise the key
				// dialog asks for a key, which is stored with setAESKey before loadFile runs, and
				// only when decryptCertificate accepts it.
				if (doc.getTitle().endsWith(".dsf") && !AppContext.verfiyCertificate()) {
					DialogUtils.showCertificateKeyDialog(appContext,new DialogUtils.onPositiveClickListener() {
						
						@Override
						public boolean onClick(String key) {
							boolean flag = false;
							if(AppClient.decryptCertificate(key)){
								AppContext.setAESKey(key);
								loadFile(doc);
								flag = true;
							}
 							return flag;
						}
					});
				} else {
					loadFile(doc);
				}
				

			} else if (doc.isPage()) {
				loadContent(doc);
			} else if (doc.isBundle()) {
                // Descends one level, e.g. displayed "Root" and folder "Sub" become the path
                // "Root/Sub" and the trail [Root, Sub].
                paths.add(doc.getTitle());
                String path = mFilePath.getText().toString() + SPLIT + doc.getTitle();
                getFileFolder(path, doc.getrId(), true,false);
			}
			}
		} else {
			// A click in the path list: the row position is used as a trail index, and passing
			// true closes the list again through showFileStruct.
			jumpDir(position, true);
		}
	}

	public void loadFile(Document doc) {
		// Pictures open in the gallery with the picture list collected by the load thread; the Tag
		// carries the id of the folder currently shown.
		if (doc.isPic()) {
			String dir = mFilePath.getText().toString();
			String bundlId = pathId.get(dir);
			Tag tag = new Tag();
			tag.setTid(bundlId);
			appContext.starGallery(tag, imageData, imageData.indexOf(doc), 2);
		} else {
			appContext.loadFile(doc);
		}
		
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			fileUp();
			break;
		case R.id.title_right:
			onClickTitleRiht();
			break;
		case R.id.folder_up:
			fileUp();
			break;
		case R.id.folder_path:// 查看当前文件路径
			showFileStruct();
			break;
		default:
			break;
		}
		// An empty hook, called after every click, including the ids handled above, so an override
		// sees all of them.
		myOnClick(v);
	}
	/**
	 * 点击其他出发事件
	 * @param v
	 */
	public void myOnClick(View v){};
	
	/**
	 * 顶部右侧事件
	 */
	public void onClickTitleRiht(){
		// The right title button only triggers a refresh here; this method is public and can be
		// overridden.
		mFileLv.clickRefresh();
	}
	
	/**
	 * 加载页面内容
	 */
	public void loadContent(Document doc) {
		Intent intent = new Intent(appContext, PageDetailActivity.class);
		intent.putExtra("doc", doc);
		startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * 展示文件结构
	 */
	public void showFileStruct() {
		// Works as a toggle: empty pathData means the list is hidden, so it is rebuilt from paths,
		// leaving out "" and "mnt", and shown; otherwise it is hidden and cleared.
		if (pathData.isEmpty()) {
			pathData.clear();
			for (String dir : paths) {
				if(!dir.equals("") && !dir.equals("mnt")){
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", dir);
					map.put("icon", R.drawable.file_type_folder);
					pathData.add(map);
				}
			}
			mPathLv.setVisibility(View.VISIBLE);
		} else {
			mPathLv.setVisibility(View.GONE);
			pathData.clear();
		}
		if (mPathAdapter != null) {
			mPathAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 隐藏文件结构
	 */
	public void hideFilestruct(){
		// Does nothing when the path list is already hidden.
		if (!pathData.isEmpty()) {
			pathData.clear();
			mPathAdapter.notifyDataSetChanged();
			mPathLv.setVisibility(View.GONE);
		}
	}

	/**
	 * 自动导航到对应目录
	 */
	public void jumpDir(final int pos,boolean isShowStruct) {
		//点击跳转文件时，判断是否显示目录结构
		if(isShowStruct){
		showFileStruct();
		}
		final ArrayList<String> tempPaths = new ArrayList<String>();
		// Valid trail indexes are 0 to paths.size()-1, so pos equal to the size navigates nowhere.
		if (pos == paths.size()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		// Rebuilds the path from the first pos+1 names and cuts the trail to match, e.g. [Root, A,
		// B] with pos 1 gives "Root/A" and [Root, A].
		for (int i = 0; i <= pos; i++) {
			if (sb.length() > 0) {
				sb.append(SPLIT);
			}
			sb.append(paths.get(i));
			tempPaths.add(paths.get(i));
 		}
		paths.clear();
		paths.addAll(tempPaths);

		String dir = sb.toString();
		// The id comes from pathId, so only paths recorded by an earlier getFileFolder call
		// resolve; a null id makes getFileFolder do nothing.
		String bundlId = pathId.get(dir);
 		getFileFolder(dir, bundlId,true,false);

	}

	/**
	 * 向上遍历文件夹
	 * 
	 */
	public void fileUp() {
		hideFilestruct();
		// With the trail [Root, A], this jumps to index 0, which is "Root"; at the root, the back
		// press leaves the screen instead.
		if (paths.size() > 1 ) {
			jumpDir(paths.size()-2,false);
		} else {
			getActivity().onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the globals that getFileFolder sets on each navigation.
		AppContext.currentDoc = null;
		AppContext.pathId.clear();
		AppContext.paths.clear();
	}

	/**
	 * 切割目录分隔符
	 * 
	 * @return
	 */
	public ArrayList<String> splitFolder() {
		// Splits the displayed path at every "/", e.g. "Root/A/B" gives [Root, A, B], and "a//b"
		// gives [a, "", b].
		ArrayList<String> values = new ArrayList<String>();
		String path = mFilePath.getText().toString();
		int split = 0;
		while (path.contains(SPLIT)) {
			split = path.indexOf(SPLIT);
			String value = path.substring(0, split);
			values.add(value);
			path = path.substring(split + SPLIT.length());
		}
		values.add(path);
		return values;
	}

	/***
	 * 获取对应标签下目录
	 * 
	 * @param path
	 */
	public void getFileFolder(String path, final String rid,boolean isShowDia,final boolean isMore) {
		// Without a folder id nothing happens: the path text, the title and the list all stay as
		// they were.
		if(rid!=null){
		/**
		 * 目录顶部显示
		 */
		mFilePath.setText(path);
		// Shows the last trail name, or the whole path at the root, where the path is just the
		// root title.
		final String fileName = paths.size() > 1 ? paths.get(paths.size() - 1) : path;
		mTitleTv.setText(fileName);

		// The first id recorded for a path is kept, and later calls never replace it.
		if (!pathId.containsKey(path)) {
			pathId.put(path, rid);
		}
		Document doc = new Document();
		doc.setTitle(fileName);
		doc.setrId(rid);
		AppContext.currentDoc = doc;
		// The global map is keyed by team name plus "/" plus the path, unlike the local pathId,
		// which has no prefix.
		AppContext.pathId.put(AppContext.getInstance().getTeamName() + "/" + path, rid);
		// A copy: the upload screens put the team name in front of AppContext.paths, which must not
		// change this page's own trail.
		AppContext.paths = new ArrayList<String>(paths);
		// The dialog is always created and always dismissed by the handler; it is shown only when
		// isShowDia is true.
		final Dialog dia = DialogUtils.showFileDialog(getActivity(), R.string.refresh_file);
		if(isShowDia){
		dia.show();
		}
		// Created on the calling thread, which is the main thread for the callers in this class,
		// so data and the adapter are changed only there.
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				dia.dismiss();
				Object obj = msg.obj;
				if (obj != null) {
					List<Object> list = (List<Object>)obj;
					if (!isMore) {
						data.clear();
					}
					data.addAll(list);
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					lv_footer.setVisibility(View.GONE);
				}
				if (mFileLv != null) {
					mFileLv.onRefreshComplete();
				}
				// Removing first and then re-adding only when empty keeps the no-data footer at
				// most once.
				mFileLv.removeFooterView(mNodataTv);
				if (mAdapter.getCount() == 0) {
					mFileLv.addFooterView(mNodataTv);
				}
				// Re-enables paging after every load, whether it succeeded or not.
				mFileLv.setTag(LISTVIEW_DATA_MORE);
			}
		};
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<Document> list = new ArrayList<Document>();
				// total holds the item count reported for the folder and drives the paging check
				// in the scroll listener.
				total = loadData(list, rid,isMore);
				Message msg = new Message();
				msg.obj = list;
				handler.sendMessage(msg);
				 // A refresh rebuilds the picture list, and a further page extends it, matching
				 // how the handler treats data.
				 if(!isMore){//刷新
					 imageData.clear();
					 }
 				 for(Document doc:list){
					 if(doc.isPic()){//记录图片数据集合
						 imageData.add(doc);
					 }
				 }
			}
		}).start();
		}
	}

	/**
	 * 加载目录数据，子类重写
	 * 
	 * @param list
	 * @param rid
	 * @return
	 */
	public int loadData(List<Document> list, String rid,boolean isMore) {
		// The offset is the number of items already loaded when paging, e.g. 20 loaded means the
		// next request starts at 20, and 0 on a refresh.
		return appContext.loadBundle(list, rid,isMore ? data.size() : 0);
	}

	/**
	 * 返回当前目录ID
	 * 
	 * @return
	 */
	public String getCurrentRid() {
		// The id is looked up by the displayed path, so it follows the folder currently shown.
		String path = mFilePath.getText().toString();
		return pathId.get(path);
	}

	public String getCurrentName() {
		// Returns null at the root, where the trail has only one entry.
		return paths.size() > 1 ? paths.get(paths.size() - 1) : null;
	}

	/**
	 * 添加数据
	 * 
	 * @param doc
	 */
	public void addData(Document doc) {
		// The new item goes to the top, and the no-data footer is dropped because the list is no
		// longer empty.
		data.add(0, doc);
		mAdapter.notifyDataSetChanged();
		mFileLv.removeFooterView(mNodataTv);
	}

	/**
	 * 设置显示
	 * 
	 * @param isShowOptions
	 */
	public void setShowOptions(boolean isShowOptions) {
		mAdapter.setShowOptions(isShowOptions);
	}
	
	/**
	 * 转换页面
	 * @param fragment
	 */
	private void switchFragment(Fragment fragment){
		// Does nothing unless the host activity is a FragmentChangeActivity.
		if(getActivity() == null)
			return;
		if(getActivity() instanceof FragmentChangeActivity){
			FragmentChangeActivity fca = (FragmentChangeActivity)getActivity();
			fca.switchContent(fragment);
		}
	}

}
