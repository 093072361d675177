/*
 * Shows a tag's documents in a pull-to-refresh list that can be sorted by time or by title and
 * that loads the next page when its footer scrolls into view. loadDocument fetches one page on a
 * background thread through AppContext and posts the list to a Handler, which merges it into data,
 * the list behind GroupListAdapter. The same thread rebuilds imageData, the picture subset that
 * the gallery is opened with. The list view's tag holds the paging state: the handler sets
 * LISTVIEW_DATA_MORE, and the scroll listener sets LISTVIEW_DATA_LOADING before asking for more,
 * so further scrolling starts no new request until the handler runs. A broadcast on the adapter's
 * action string removes one item from both lists.
 */
package net.dorrovel.ddl.android.beta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.GroupListAdapter;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.Tag;
import net.dorrovel.ddl.android.slidingmenu.FragmentChangeActivity;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;
import net.dorrovel.ddl.android.ui.page.PageDetailActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderFragment;
import net.dorrovel.ddl.android.ui.page.PageSearchFrgment;
import net.dorrovel.ddl.android.utils.OptionsOnClickListener;
import net.dorrovel.ddl.android.utils.SystemUtils;
import net.dorrovel.ddl.android.view.MyPullToRefreshListView;

/**
 * The lint check is suppressed because of the constructor that takes a Tag; a fragment the system
 * recreates goes through the no-argument constructor and so shows the all-documents tag.
 */
@SuppressLint("ValidFragment")
public class PageBetaFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Shared by the adapter, the handler, the broadcast receiver and the paging code; its size is
     * the offset for the next page.
     */
    private List<Object> data = new ArrayList<Object>();

    private final int PAGE_SIZE = 100;
    /**
     * Count reported by the last load, written on the worker thread; while data.size() is below
     * it, the footer stays visible and reaching it requests another page.
     */
    private int total = 0;
    /**
     * Matched in onActivityResult so that only a result from the detail screen started in
     * loadContent reloads the list.
     */
    private final int REQUEST_CODE = 10;
    private GroupListAdapter adapter; // 适配器
    private MyPullToRefreshListView refreshLv;
    private TextView mNodataTv;
    private ImageButton mTitleRight; // 标题右边按钮
    private LayoutInflater inflater;
    private View mMiddleLay; // 中间布局
    private TextView mMiddleTv; // 标题
    private String[] filters;
    private String[] types;
    private View lv_footer;
    /**
     * The two paging states stored as the tag of refreshLv.
     */
    private final int LISTVIEW_DATA_MORE = 9;
    private final int LISTVIEW_DATA_LOADING = 8;
    AppContext appContext;
    private CheckBox mTimeCheck, mTitleCheck;
    private TextView mSearchNodataTv;
    private Tag tag;

    /**
     * Id of the sort box changed last; the listener compares against it to tell a direction flip
     * from a switch of sort key.
     */
    private int selectedId = R.id.filter_time;

    /**
     * Builds the all-documents tag (id -1, group "0", query type "tagQuery"); setRetainInstance
     * keeps this instance and its loaded data across configuration changes.
     */
    public PageBetaFragment() {
        Tag tag = new Tag();
        tag.setGroupTag("common");
        tag.setId(-1);
        tag.setGroupId("0");
        tag.setTitle(AppContext.getInstance().getResources()
                .getString(R.string.all_docment));
        tag.setPinyin("all");
        tag.setQueryType("tagQuery");
        this.tag = tag;
        this.setRetainInstance(true);
    }

    /**
     * The caller's Tag object itself is kept and its page type is cleared, so the caller sees that
     * change too.
     */
    public PageBetaFragment(Tag tag) {
        this.tag = tag;
        this.tag.setPageType(null);
        this.setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The same action string is handed to GroupListAdapter in initRefreshView, so both sides
        // must use one value.
        IntentFilter filter = new IntentFilter("net.dorrovel.ddl.android.ui.page.PageFragment.doc");
        getActivity().registerReceiver(receiver, filter);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // The receiver is kept, so a retained instance attached again after a configuration
        // change registers it again in onAttach.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        appContext = (AppContext) (getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.doc_lay, null);
        // The options view is handed to AppContext before initView and the adapter are set up.
        appContext.setOptionsView(view.findViewById(R.id.options_layout));
        initView(view);
        initRefreshView(view);
        // The first page is loaded directly rather than through the refresh control.
        loadDocument(false);
        return view;
    }

    @Override
    public void onResume() {
        // The flag is cleared before reloading, so each time it is set causes only one reload.
        if (appContext.isRefreshDoc) {
            appContext.isRefreshDoc = false;
            loadDocument(false);
        }
        super.onResume();
    }

    @SuppressWarnings("deprecation")
    private void initView(View view) {
        mTitleRight = (ImageButton) view.findViewById(R.id.title_right);
        mTitleRight.setOnClickListener(this);
        mTitleRight.setImageResource(R.drawable.title_search);
        ImageButton mTitleLeft = (ImageButton) view.findViewById(R.id.title_left);
        mTitleLeft.setImageResource(R.drawable.title_menu);
        mTitleLeft.setOnClickListener(this);
        view.findViewById(R.id.title_text).setVisibility(View.GONE);
        mMiddleLay = view.findViewById(R.id.title_middle_lay);
        mMiddleTv = (TextView) view.findViewById(R.id.title_middle_text);
        mMiddleTv.setText(appContext.getTeamName());
        mMiddleTv.setOnClickListener(this);
        mMiddleLay.setVisibility(View.VISIBLE);
        view.findViewById(R.id.temp_space).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.filter_lay).setVisibility(View.VISIBLE);
        ListView mFilterLv = (ListView) view.findViewById(R.id.filter_lv);
        mFilterLv.setOnItemClickListener(this);
        view.findViewById(R.id.filter_shade).setVisibility(View.GONE);
        mTimeCheck = (CheckBox) view.findViewById(R.id.filter_time);
        mTimeCheck.setOnCheckedChangeListener(mCheckedListener);
        mTitleCheck = (CheckBox) view.findViewById(R.id.filter_title);
        mTitleCheck.setOnCheckedChangeListener(mCheckedListener);
        view.findViewById(R.id.filter_all).setVisibility(View.GONE);
    }

    /**
     * Order codes: time gives 1 when checked and 0 otherwise, title gives 3 or 2. When the tapped
     * box is not the one selected, setChecked(!isChecked) puts its state back and changeFilter
     * restyles both boxes, so the first tap switches the sort key and later taps flip the
     * direction.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.filter_time:
                    if (selectedId == R.id.filter_title) {
                        mTimeCheck.setChecked(!isChecked);
                        changeFilter(true);
                    }
                    tag.setOrderBy(mTimeCheck.isChecked() ? 1 : 0);
                    break;
                case R.id.filter_title:
                    if (selectedId == R.id.filter_time) {
                        mTitleCheck.setChecked(!isChecked);
                        changeFilter(false);
                    }
                    tag.setOrderBy(mTitleCheck.isChecked() ? 3 : 2);
                    break;
                default:
                    break;
            }
            // Updated only after the switch, so the checks above compare against the previously
            // chosen box.
            selectedId = buttonView.getId();
            // Old rows are cleared before the refresh so that rows in the old order are not shown
            // meanwhile.
            data.clear();
            adapter.notifyDataSetChanged();
            refreshLv.clickRefresh();
        }
    };

    /**
     * The chosen box gets the selected background for its side and the filter arrow; the other box
     * gets the unselected background and an arrow, down or up, taken from its own checked state.
     */
    private void changeFilter(boolean isLeft) {
        CheckBox selectedCheck = isLeft ? mTimeCheck : mTitleCheck;
        CheckBox unSelectedCheck = isLeft ? mTitleCheck : mTimeCheck;
        selectedCheck.setBackgroundResource(isLeft ? R.drawable.selected_left
                : R.drawable.selected_right);
        setCheckArrow(selectedCheck, R.drawable.filter_arrow);
        selectedCheck.setTextColor(getResources().getColor(
                R.color.filter_text_selected));
        int stateId = unSelectedCheck.isChecked() ? R.drawable.arrow_down
                : R.drawable.arrow_up;
        unSelectedCheck
                .setBackgroundResource(isLeft ? R.drawable.unselected_right
                        : R.drawable.unselected_left);
        setCheckArrow(unSelectedCheck, stateId);
        unSelectedCheck.setTextColor(getResources().getColor(
                R.color.filter_text_unselected));
    }

    /**
     * setCompoundDrawables draws with the drawable's current bounds, so they are set to its
     * intrinsic size first or nothing would show.
     */
    private void setCheckArrow(CheckBox checkBox, int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        checkBox.setCompoundDrawables(null, null, drawable, null);
    }

    private void initRefreshView(View view) {
        // The loading footer is added before setAdapter, which ListView on older Android releases
        // requires.
        lv_footer = inflater.inflate(R.layout.loading, null);
        refreshLv = (MyPullToRefreshListView) view.findViewById(R.id.doc_lv);
        refreshLv.addFooterView(lv_footer);
        mNodataTv = (TextView) inflater.inflate(R.layout.no_data, null);
        mNodataTv.setText(AppContext.getInstance().getResources()
                .getString(R.string.no_docment));
        refreshLv.setOnItemClickListener(this);
        refreshLv
                .setOnRefreshListener(new MyPullToRefreshListView.OnRefreshListener() {
                    public void onRefresh() {
                        loadDocument(false);
                    }
                });
        refreshLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Example: total 250 and 100 rows loaded; if the footer is the last visible row and
            // the state is MORE, the state becomes LOADING and loadDocument(true) asks for rows
            // from offset 100.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                refreshLv.onScrollStateChanged(view, scrollState);
                if (data.size() < total) {
                    lv_footer.setVisibility(View.VISIBLE);
                    boolean scrollEnd = false;
                    // Any exception from the position lookup counts as not being at the end, so no
                    // page is requested.
                    try {
                        if (view.getPositionForView(lv_footer) == view.getLastVisiblePosition())
                            scrollEnd = true;
                    } catch (Exception e) {
                        scrollEnd = false;
                    }
                    int lvDataState = (Integer) refreshLv.getTag();
                    if (scrollEnd && lvDataState == LISTVIEW_DATA_MORE) {
                        refreshLv.setTag(LISTVIEW_DATA_LOADING);
                        lv_footer.setVisibility(View.VISIBLE);
                        loadDocument(true);
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                refreshLv.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }

        });

        // The adapter holds the same data list, so every change to data must be followed by
        // notifyDataSetChanged.
        adapter = new GroupListAdapter(appContext, "net.dorrovel.ddl.android.ui.page.PageFragment.doc", data);
        // After an item option is carried out, the whole list is refreshed.
        adapter.setListener(new OptionsOnClickListener.OperateListener() {
            @Override
            public void oper(int pos) {
                refreshLv.clickRefresh();
            }
        });
        refreshLv.setAdapter(adapter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int pos = intent.getIntExtra("pos", -1);
            if (action.equals("net.dorrovel.ddl.android.ui.page.PageFragment.doc")) {
                if (pos != -1) {
                    Document doc = (Document) data.get(pos);
                    if (imageData.contains(doc)) {
                        imageData.remove(doc);
                    }
                    data.remove(pos);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * With isMore false the list is replaced starting from offset 0; with isMore true rows are
     * appended, using data.size() as the offset.
     */
    public void loadDocument(final boolean isMore) {

        // Handler() binds to the looper of the thread that calls loadDocument, so that thread must
        // have one, and handleMessage changes the views on it.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                mMiddleTv.setText(appContext.getTeamName());
                if (msg.obj != null) {
                    List<Document> list = (List<Document>) msg.obj;
                    // A refresh replaces the rows, while paging appends to them.
                    if (!isMore) data.clear();
                    data.addAll(list);
                    if (adapter != null) adapter.notifyDataSetChanged();
                    lv_footer.setVisibility(View.GONE);
                }
                if (refreshLv != null) refreshLv.onRefreshComplete();
                // The no-data footer is removed and then added back only when the adapter is
                // empty, so it appears at most once.
                refreshLv.removeFooterView(mNodataTv);
                if (adapter.getCount() == 0) refreshLv.addFooterView(mNodataTv);
                // Resets the paging state so that scrolling to the footer can request the next
                // page again.
                refreshLv.setTag(LISTVIEW_DATA_MORE);
            }
        };
        new Thread(new Runnable() {
            public void run() {
                // The team is fetched first when none is set, since the documents are loaded for
                // the current team.
                if (!appContext.isHasTeam()) appContext.getTeam();
                List<Document> list = new ArrayList<Document>();
                total = appContext.loadDocument(list, tag, PAGE_SIZE, isMore ? data.size() : 0);
                Message msg = new Message();
                msg.obj = list;
                handler.sendMessage(msg);
                // A refresh starts the picture list over; paging appends the pictures from the new
                // page after the existing ones.
                if (!isMore) imageData.clear();
                for (Document doc : list) {
                    if (doc.isPic()) {
                        imageData.add(doc);
                    }
                }
            }
        }).start();
    }

    /**
     * The left button opens the sliding menu, the right one shows search and the title opens the
     * team switcher, with AppContext.isShowAnimal set first.
     */
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.title_left :
                FragmentChangeActivity fragmentActivity = (FragmentChangeActivity)getActivity();
                fragmentActivity.showMenu();
                break;
            case R.id.title_right :
                switchFragment(new PageSearchFrgment());
                break;
            case R.id.title_middle_text :
                AppContext.isShowAnimal = true;
                intent = new Intent(getActivity(), SwitchTeamActivity.class);
                startActivity(intent);
                break;

        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only taps on the document list open items; the filter list is ignored here.
        if (parent == refreshLv) {
            loadPage(parent, position);
        }
    }

    private ArrayList<Document> imageData = new ArrayList<Document>();

    public void loadPage(final AdapterView<?> parent, final int position) {
        // The list's adapter is wrapped because of the footer views, so the GroupListAdapter is
        // taken out of the wrapper to read the item.
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) parent
                .getAdapter();
        GroupListAdapter adapter = (GroupListAdapter) headerAdapter
                .getWrappedAdapter();
        if (position <= adapter.getCount()) {
            final Document doc = adapter.getItem(position);
            // Deleted documents only show a toast; folders open as a new fragment, pictures open
            // the gallery, other files go to AppContext.loadFile and pages open the detail screen.
            if (doc.isDelete()) {
                SystemUtils.toastShort(getActivity(),
                        R.string.document_deleted);
            } else if (doc.isBundle()) {
                refreshLv.setCurrentScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                switchFragment(new PageFolderFragment(doc));
            } else if (doc.isFile()) {
                if (doc.isPic()) {
                    // The gallery starts at the tapped picture's index within imageData.
                    appContext.starGallery(tag, imageData, imageData.indexOf(doc), 1);
                } else {
                    appContext.loadFile(doc);
                }
            } else if (doc.isPage()) {
                loadContent(doc);
            }
        }
    }

    public void loadContent(Document doc) {
        Intent intent = new Intent(appContext, PageDetailActivity.class);
        intent.putExtra("doc", doc);
        // Started for a result so that an OK return reloads the list in onActivityResult.
        startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE :
                    loadDocument(false);
                    break;

                default :
                    break;
            }
        }
    }

    /**
     * With no attached activity nothing happens; otherwise the fragment is handed to whichever
     * host type is attached, PageBetaActivity through its static method.
     */
    private void switchFragment(Fragment fragment) {
        if(getActivity() == null){
            return;
        }
        if (getActivity() instanceof FragmentChangeActivity) {
            FragmentChangeActivity fca = (FragmentChangeActivity) getActivity();
            fca.changeFragment(fragment);
        }
        if (getActivity() instanceof PageBetaActivity) {
            PageBetaActivity.changeFragment(fragment);
        }
    }

}
