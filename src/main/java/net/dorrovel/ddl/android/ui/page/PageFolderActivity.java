/*
 * Browses a folder tree of documents one level at a time, starting from the folder document passed
 * in the intent. The current location is kept in three forms that must stay in step: paths holds
 * the segment names, mFilePath shows them joined with "/", and pathId maps each joined path to the
 * folder id used to fetch it. getFileFolder updates these, loads a page of entries on a background
 * thread and merges it into data through a Handler. Scrolling to the footer requests the next
 * page, and back, up and path-list clicks move to an ancestor through jumpDir.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.GroupListAdapter;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.view.MyPullToRefreshListView;

public class PageFolderActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    public AppContext appContext;
    public Document doc;
    private TextView mTitleTv;
    private MyPullToRefreshListView mFileLv;
    private GroupListAdapter mAdapter;
    private View lv_footer;
    private TextView mNodataTv;
    /**
     * Entries shown by mAdapter; replaced on a fresh load, appended to when paging, and trimmed by
     * the broadcast receiver.
     */
    private List<Object> data = new ArrayList<Object>();
    /**
     * Entry count returned by the last loadData call; paging continues only while data holds fewer
     * entries than this.
     */
    private int total;
    private ListView mPathLv;
    private SimpleAdapter mPathAdapter;
    /**
     * Rows for the path list. An empty list doubles as the flag that the path list is hidden.
     */
    private ArrayList<Map<String, Object>> pathData = new ArrayList<Map<String, Object>>();
    private TextView mFilePath;
    /**
     * Folder names from the starting folder down to the current one; the last element is the
     * current folder.
     */
    protected ArrayList<String> paths = new ArrayList<String>();
    /**
     * Keyed by the full "/"-joined path, so the same folder name under different parents gets
     * separate entries.
     */
    protected HashMap<String, String> pathId = new HashMap<String, String>();
    private final int REQUEST_CODE = 10;
    private final String ACTIPN_BUNDLE = "net.dorrovel.ddl.android.ui.page.PageFragment.bundle";
    /**
     * Stored as the file list's tag: MORE lets the next page be requested, LOADING blocks further
     * requests until the running one finishes.
     */
    private final int LISTVIEW_DATA_MORE = 9;
    private final int LISTVIEW_DATA_LOADING = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_folder_lay);
        appContext = (AppContext) getApplicationContext();
        doc = (Document) getIntent().getSerializableExtra("doc");

        initTitle();
        initView();

        IntentFilter fil = new IntentFilter(ACTIPN_BUNDLE);
        registerReceiver(receiver, fil);

        // When the launch is marked with the selected type and carries a saved path, the passed
        // paths and pathId replace the ones initView set up, and the path label is rebuilt by
        // joining the segments, e.g. ["Docs","Q1"] gives "Docs/Q1".
        if (getIntent().getIntExtra("type", -1) == R.string.selected) {
            if (getIntent().hasExtra("pathId")) {
                paths = getIntent().getStringArrayListExtra("paths");
                pathId = (HashMap<String, String>) getIntent()
                        .getSerializableExtra("pathId");
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < paths.size(); i++) {
                if (sb.length() > 0) {
                    sb.append("/");
                }
                sb.append(paths.get(i));
            }
            mFilePath.setText(sb.toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the receiver is removed before the activity is
        // destroyed.
        unregisterReceiver(receiver);// 销毁广播
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks up one folder instead of closing; only at the starting folder does fileUp
        // fall through to onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            fileUp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void initTitle() {
        findViewById(R.id.title_left).setOnClickListener(this);
        mTitleTv = (TextView) findViewById(R.id.title_text);
        ImageButton mTitleRight = (ImageButton) findViewById(R.id.title_right);

        mTitleRight.setOnClickListener(this);
    }

    public void initView() {
        mFilePath = (TextView) findViewById(R.id.folder_path);
        mFilePath.setOnClickListener(this);
        findViewById(R.id.folder_up).setOnClickListener(this);
        mPathLv = (ListView) findViewById(R.id.folder_path_lv);
        mPathAdapter = new SimpleAdapter(this, pathData,
                R.layout.file_list_item, new String[] { "name", "icon" },
                new int[] { R.id.text, R.id.select_icon });
        mPathLv.setAdapter(mPathAdapter);
        mPathLv.setOnItemClickListener(this);

        lv_footer = LayoutInflater.from(this).inflate(R.layout.loading, null);
        mNodataTv = (TextView) LayoutInflater.from(this).inflate(
                R.layout.no_data, null);
        mNodataTv.setText("无文档");

        mFileLv = (MyPullToRefreshListView) findViewById(R.id.folder_lv);
        mAdapter = new GroupListAdapter(appContext, ACTIPN_BUNDLE, data);
        mFileLv.setAdapter(mAdapter);
        mFileLv.setOnItemClickListener(this);
        mFileLv.setOnRefreshListener(new MyPullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the current folder from its first page, finding its id through the
                // displayed path, without the progress dialog.
                String dir = mFilePath.getText().toString();
                String bundlId = pathId.get(dir);
                getFileFolder(dir, bundlId, false, false);
            }
        });
        mFileLv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 使得文件结构隐藏
                if (!pathData.isEmpty()) {
                    // While the path list is open, a touch on the file list only closes it and is
                    // consumed.
                    hideFilestruct();
                    return true;
                }
                return false;
            }
        });

        // The loading footer is added once here and afterwards only toggled by visibility.
        mFileLv.addFooterView(lv_footer);
        lv_footer.setVisibility(View.GONE);
        mFileLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mFileLv.onScrollStateChanged(view, scrollState);
                // 还有未加载的数据时才继续
                if (data.size() < total) {
                    // 显示“正在加载”
                    lv_footer.setVisibility(View.VISIBLE);

                    // 判断滚动到底部
                    boolean scrollEnd = false;
                    try {
                        // The footer counts as reached when its position equals the last visible
                        // position; any exception from this lookup leaves scrollEnd false.
                        if (view.getPositionForView(lv_footer) == view
                                .getLastVisiblePosition())
                            scrollEnd = true;
                    } catch (Exception e) {
                    }

                    int lvDataState = (Integer) mFileLv.getTag();
                    // Setting LOADING before calling getFileFolder stops further scroll events
                    // from starting a second request for the same page; the Handler sets MORE
                    // again when results arrive.
                    if (scrollEnd && lvDataState == LISTVIEW_DATA_MORE) {
                        mFileLv.setTag(LISTVIEW_DATA_LOADING);
                        lv_footer.setVisibility(View.VISIBLE);

                        String path = mFilePath.getText().toString();
                        String rid = pathId.get(path);
                        getFileFolder(path, rid, false, true);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                mFileLv.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        });

        // The starting folder becomes the first path segment and is loaded with the dialog shown.
        paths.add(doc.getTitle());
        getFileFolder(doc.getTitle(), doc.getrId(), true, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (parent == mFileLv) {
            // 点击数据列表事件
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) parent
                    .getAdapter();
            GroupListAdapter adapter = (GroupListAdapter) headerAdapter
                    .getWrappedAdapter();
            if (position <= adapter.getCount()) {
                Document doc = adapter.getItem(position);
                // A file opens through the application context, a page opens the detail screen,
                // and a folder appends its title to paths and loads the extended path; any other
                // kind is ignored.
                if (doc.isFile()) {
                    appContext.loadFile(doc);
                } else if (doc.isPage()) {
                    loadContent(doc);
                } else if (doc.isBundle()) {
                    String rid = doc.getrId();
                    // The child path is the displayed path plus "/" plus the title, the same key
                    // format getFileFolder stores in pathId.
                    String path = mFilePath.getText().toString() + "/"
                            + doc.getTitle();
                    paths.add(doc.getTitle());
                    getFileFolder(path, rid, true, false);
                }
            }
        } else {
            // Any click outside the file list comes from the path list, whose row position is
            // passed to jumpDir.
            jumpDir(position, true);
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
        case R.id.folder_path:
            showFileStruct();
            break;
        default:
            break;
        }
        // Runs after the built-in cases for every click, so a subclass can handle further views
        // here.
        myOnClick(v);
    }

    public void myOnClick(View v) {
    }

    public void onClickTitleRiht() {
        mFileLv.clickRefresh();
    }

    public void loadContent(Document doc) {
        Intent intent = new Intent(appContext, PageDetailActivity.class);
        intent.putExtra("doc", doc);
        startActivityForResult(intent, REQUEST_CODE);
    }

    public void showFileStruct() {
        // Acts as a toggle: an empty pathData is filled from paths, skipping "" and "mnt"
        // segments, and the list is shown; otherwise the list is hidden and emptied.
        if (pathData.isEmpty()) {
            pathData.clear();
            Map<String, Object> map;
            for (String path : paths) {
                if (!path.equals("") && !path.equals("mnt")) {
                    map = new HashMap<String, Object>();
                    map.put("name", path);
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

    public void hideFilestruct() {
        if (!pathData.isEmpty()) {
            pathData.clear();
            mPathAdapter.notifyDataSetChanged();
            mPathLv.setVisibility(View.GONE);
        }
    }

    /**
     * 路径跳转
     * @param position
     * @param isShowStruct
     */
    public void jumpDir(int position, boolean isShowStruct) {
        if (isShowStruct) {
            showFileStruct();
        }

        ArrayList<String> tempPaths = new ArrayList<String>();
        // Keeps segments 0 through position and reloads that folder; for paths ["A","B","C"] and
        // position 1 the list becomes ["A","B"] and "A/B" is looked up in pathId. A position equal
        // to paths.size() does nothing.
        if (position != paths.size()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= position; i++) {
                if (sb.length() > 0) {
                    sb.append("/");
                }
                sb.append(paths.get(i));
                tempPaths.add(paths.get(i));
            }
            paths.clear();
            paths.addAll(tempPaths);

            String dir = sb.toString();
            String bundlId = pathId.get(dir);
            getFileFolder(dir, bundlId, true, false);
        }
    }

    /**
     * 父目录
     */
    public void fileUp() {
        hideFilestruct();
        // With one segment left the activity is at its starting folder, so it is closed instead.
        if (paths.size() > 1) {
            jumpDir(paths.size() - 2, false);
        } else { // 根目录，直接销毁activity
            onBackPressed();
        }
    }

    public void getFileFolder(final String path, final String rid,
            final boolean isShowDia, final boolean isMore) {
        // Nothing happens when rid is null, which is what pathId returns for a path it never
        // stored.
        if (rid != null) {
            mFilePath.setText(path);
            // Below the starting folder the title shows just the last folder name; at the start it
            // shows the path itself.
            if (paths.size() > 1) {
                mTitleTv.setText(paths.get(paths.size() - 1));
            } else {
                mTitleTv.setText(path);
            }
            // The first id recorded for a path is kept; later calls with the same path do not
            // overwrite it.
            if (!pathId.containsKey(path)) {
                pathId.put(path, rid);
            }

            final Dialog dia = DialogUtils.showFileDialog(this,
                    R.string.refresh_file);
            if (isShowDia) {
                dia.show();
            }
            // Bound to the thread that calls getFileFolder; the worker thread posts its results
            // here so the views are updated on that thread.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    // 关闭progressDialog
                    dia.dismiss();
                    Object object = msg.obj;
                    if (object != null) {
                        @SuppressWarnings("unchecked")
                        List<Object> docs = (List<Object>) object;
                        // A fresh load replaces the list; a paged load (isMore) appends to it.
                        if (!isMore) {
                            data.clear(); // 先清除原有数据
                        }
                        data.addAll(docs);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged(); // 重新加载数据
                        }
                        lv_footer.setVisibility(View.GONE); // 隐藏底部栏
                    }
                    if (mFileLv != null) {
                        mFileLv.onRefreshComplete();// 取消顶部得刷新
                    }
                    // The no-data footer is removed and re-added only when the adapter ends up
                    // empty, so it appears at most once.
                    mFileLv.removeFooterView(mNodataTv);
                    if (mAdapter.getCount() == 0) {
                        mFileLv.addFooterView(mNodataTv);
                    }

                    // 将listview的footerview得状态值修改
                    mFileLv.setTag(LISTVIEW_DATA_MORE);
                }
            };

            // 新建线程获取文件夹
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Document> docs = new ArrayList<Document>();
                    // total is written here on the worker thread and read by the scroll listener
                    // on later scroll events.
                    total = loadData(docs, rid, isMore);

                    Message msg = new Message();
                    msg.obj = docs;
                    // 发送消息
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    public int loadData(List<Document> docs, String rid, boolean isMore) {
        // The offset is the number of entries already held when paging and 0 otherwise, e.g. with
        // 20 entries loaded the next page starts at 20.
        return appContext.loadBundle(docs, rid, isMore ? data.size() : 0);
    }

    public String getCurrentRid() {
        // Resolves the id through the displayed path, so it is null if that path was never stored
        // in pathId.
        String path = mFilePath.getText().toString();
        return pathId.get(path);
    }

    public String getCurrentName() {
        // Returns null at the starting folder, where paths has a single segment.
        if (paths.size() > 1) {
            return paths.get(paths.size() - 1);
        }
        return null;
    }

    public void addData(Document doc) {
        // New entries go to the top, and the no-data footer is removed since the list is no longer
        // empty.
        data.add(0, doc);
        mAdapter.notifyDataSetChanged(); // 重新加载数据
        mFileLv.removeFooterView(mNodataTv);
    }

    public void setShowOptions(boolean isShowOptions) {
        mAdapter.setShowOptions(isShowOptions);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int pos = intent.getIntExtra("pos", -1);
            if (action.equals(ACTIPN_BUNDLE)) {
                // A missing position (default -1) or one out of range removes nothing, but the
                // adapter is refreshed either way.
                if (pos >= 0 && pos < data.size()) {
                    data.remove(pos);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    };
}
