/*
 * Shows a pull-to-refresh, paged list of documents for one Tag. The title bar shows the team name
 * and has controls for a type filter and for sorting by time or title. loadDocument fetches a page
 * on a worker thread and posts it to a Handler that either replaces or extends the shared `data`
 * list. GroupListAdapter renders that list, and broadcasts, filters and sort changes clear or edit
 * it before refreshing the adapter. A tapped row opens a folder fragment, a file or gallery, or a
 * page detail activity, depending on the Document's kind, and a detail activity returning
 * RESULT_OK triggers a reload.
 */
package net.dorrovel.ddl.android.ui.page;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import net.dorrovel.ddl.android.entity.Team;
import net.dorrovel.ddl.android.slidingmenu.FragmentChangeActivity;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.OptionsOnClickListener;
import net.dorrovel.ddl.android.utils.SystemUtils;
import net.dorrovel.ddl.android.view.MyPullToRefreshListView;

/**
 * Lint's ValidFragment check is suppressed because the class has a constructor taking a Tag. The
 * no-argument constructor builds a default "all documents" tag instead.
 */
@SuppressLint("ValidFragment")
public class PageFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public LayoutInflater inflater;
    public View lv_footer,search_footer;
    /**
     * Its view tag holds the paging state, LISTVIEW_DATA_MORE or LISTVIEW_DATA_LOADING, which the
     * scroll listener reads and the load Handler resets.
     */
    public MyPullToRefreshListView refreshLv;
    private Animation shadeEnter, shadeExit;
    private TextView mFillterTv;
    public GroupListAdapter adapter;
    AppContext appContext;
    public Tag tag;
    /**
     * The same list is handed to GroupListAdapter, so every change here must be followed by
     * adapter.notifyDataSetChanged().
     */
    public List<Object> data = new ArrayList<Object>();
    /**
     * Page length for each request, with data.size() as the offset when appending.
     */
    public final int PAGE_SIZE = 100;
    /**
     * Item count reported by the last load; while data.size() is below it, scrolling to the footer
     * fetches another page. Example: total 250 with 100 loaded shows the footer and requests
     * offset 100.
     */
    public int total = 0;
    public boolean isSearchHasMore = true;
    public final int REQUEST_CODE = 10;
    private final int LISTVIEW_DATA_MORE = 9;
    private final int LISTVIEW_DATA_LOADING = 8;
    private final int SWITCH_TEAM = 101;
    /**
     * Id of the sort checkbox currently selected; sorting starts by time.
     */
    private int selectedId = R.id.filter_time;
    /**
     * True only for the tag with id -10. It hides the filter bar and lets the star broadcast
     * remove rows.
     */
    private boolean isStarMark = false;
    public TextView mMiddleTv, mNodataTv, mSearchNodataTv;
    public String[] filters;
    public String[] types;
    /**
     * Rows of the filter dropdown; an empty list means the dropdown is closed, a filled one means
     * it is open.
     */
    public ArrayList<Map<String, String>> mFilterData;
    public SimpleAdapter mFilterAdapter;
    public View mMiddleLay, mFilterShade;

    private final String ACTION_STAR = "net.dorrovel.ddl.android.ui.page.PageFragment.star";
    /**
     * Picture documents from the loaded pages in load order; a picture's index here is the start
     * position passed to the gallery.
     */
    public ArrayList<Document> imageData = new ArrayList<Document>();

    /**
     * The page type is cleared so a new page starts unfiltered, matching the first filter entry.
     */
    public PageFragment(Tag t){
        this.tag = t;
        if (t.getId() == -10) {
            isStarMark = true;
        }
        t.setPageType(null);//清除页面类型
        setRetainInstance(true);
    }

    public PageFragment() {
        Tag tag = new Tag();
        tag.setGroupTag("common");
        tag.setId(-1);
        tag.setGroupId("0");
        tag.setTitle(AppContext.getInstance().getResources().getString(R.string.all_docment));
        tag.setPinyin("all");
        tag.setQueryType("tagQuery");
        this.tag = tag;
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // All three actions go to one receiver; it must be registered here and unregistered in
        // onDetach so each attach has exactly one registration.
        IntentFilter filter = new IntentFilter("net.dorrovel.ddl.android.ui.page.PageFragment.doc");
        filter.addAction("net.dorrovel.ddl.android.ui.page.PageFragment.search");
        filter.addAction(ACTION_STAR);
        getActivity().registerReceiver(receiver, filter);
        super.onAttach(activity);
    }

    /**
     * The "pos" extra is an index into data, with -1 meaning no row. The doc action removes that
     * row, and always refreshes the adapter. The search action is accepted but does nothing. The
     * star action removes the row only on the starred page, after dismissing the dialog held by
     * OptionsOnClickListener. A removed Document is also dropped from imageData so gallery indexes
     * stay consistent.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int pos = intent.getIntExtra("pos", -1);
            if (action.equals("net.dorrovel.ddl.android.ui.page.PageFragment.doc")) {
                if(pos != -1){
                    Document doc = (Document) data.get(pos);
                    if(imageData.contains(doc)) imageData.remove(doc);
                    data.remove(pos);
                }
                adapter.notifyDataSetChanged();
            } else if (action.equals("net.dorrovel.ddl.android.ui.page.PageFragment.search")) {
            } else if (action.endsWith(ACTION_STAR)) {
                if (isStarMark && pos != -1) {
                    OptionsOnClickListener.dia.dismiss();
                    Document doc = (Document) data.get(pos);
                    if(imageData.contains(doc)) imageData.remove(doc);
                    data.remove(pos);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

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
        // appContext is first set here; onResume and initView read it, so they depend on the view
        // having been created.
        appContext = (AppContext) getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.doc_lay, null);
        // The options panel of this layout is handed to the application context.
        appContext.setOptionsView(view.findViewById(R.id.options_layout));
        initView(view);
        initRefreshView(view);
        // Every new view starts with a full first page.
        loadDocument(false);
        return view;
    }

    @Override
    public void onResume() {
        // The flag is cleared before reloading so one request to refresh causes only one reload.
        if(appContext.isRefreshDoc){
            appContext.isRefreshDoc = false;
            loadDocument(false);
        }
        super.onResume();
    }

    public void initView(View view) {
        ImageButton mTitleRight = (ImageButton) view.findViewById(R.id.title_right);
        mTitleRight.setOnClickListener(this);
        mTitleRight.setImageResource(R.drawable.title_search);
        ImageButton mTitleLeft = (ImageButton) view.findViewById(R.id.title_left);
        mTitleLeft.setImageResource(R.drawable.title_menu);
        mTitleLeft.setOnClickListener(this);
        TextView titleTv = (TextView) view.findViewById(R.id.title_text);
        titleTv.setVisibility(View.GONE);
        mMiddleLay = view.findViewById(R.id.title_middle_lay);
        mMiddleTv = (TextView) view.findViewById(R.id.title_middle_text);
        String team = appContext.getTeamName();
        // With no team name stored yet, the user's first team is fetched in the background and
        // shown once it arrives.
        boolean isBlank = "".equals(team);
        if(isBlank){
            loadTeams();    // 获取当前用户的一个团队
        }else{
            mMiddleTv.setText(team);
        }
        mMiddleTv.setOnClickListener(this);
        mMiddleLay.setVisibility(View.VISIBLE);
        // Starred pages keep the filter bar hidden.
        if(!isStarMark){
            view.findViewById(R.id.temp_space).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.filter_lay).setVisibility(View.VISIBLE);
        }
        ListView mFilterLv = (ListView) view.findViewById(R.id.filter_lv);
        mFilterLv.setOnItemClickListener(this);
        // Starts empty, so the dropdown is closed until initFilterTag fills it.
        mFilterData = new ArrayList<Map<String, String>>();
        mFilterAdapter = new SimpleAdapter(getActivity(), mFilterData, R.layout.filter_item, new String[] {"title"},
                new int[] {R.id.filter_text});
        mFilterLv.setAdapter(mFilterAdapter);
        mFilterShade = view.findViewById(R.id.filter_shade);
        mFilterShade.setOnClickListener(this);
        mFilterShade.setVisibility(View.GONE);
        mFillterTv = (TextView) view.findViewById(R.id.filter_all);
        mFillterTv.setOnClickListener(this);
        mTimeCheck = (CheckBox) view.findViewById(R.id.filter_time);
        mTimeCheck.setOnCheckedChangeListener(mCheckedListener);
        mTitleCheck = (CheckBox) view.findViewById(R.id.filter_title);
        mTitleCheck.setOnCheckedChangeListener(mCheckedListener);
    }

    public CheckBox mTimeCheck, mTitleCheck;
    /**
     * A tap on the toggle that is not selected only makes it the selected one. Its checked state
     * is set back to !isChecked, so its direction is kept, and changeFilter restyles both toggles.
     * A tap on the selected toggle flips its direction. The order code is 1 or 0 for time checked
     * or unchecked, and 3 or 2 for title. Example: time selected, user taps title while unchecked
     * → it stays unchecked, orderBy becomes 2. Afterwards an open dropdown is closed, the list is
     * emptied and a refresh is requested.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
            selectedId = buttonView.getId();
            if (!mFilterData.isEmpty()) {
                initFilterTag();
            }
            data.clear();
            adapter.notifyDataSetChanged();
            refreshLv.clickRefresh();
        }
    };

    /**
     * isLeft means the time toggle is selected. The selected toggle gets filter_arrow. The other
     * toggle shows arrow_down if it is checked and arrow_up if not, so it keeps showing its last
     * direction.
     */
    private void changeFilter(boolean isLeft) {
        CheckBox selectedCheck = isLeft ? mTimeCheck : mTitleCheck;
        CheckBox unSelectedCheck = isLeft ? mTitleCheck : mTimeCheck;
        selectedCheck.setBackgroundResource(isLeft ? R.drawable.selected_left : R.drawable.selected_right);
        setCheckArrow(selectedCheck, R.drawable.filter_arrow);
        selectedCheck.setTextColor(getResources().getColor(R.color.filter_text_selected));
        unSelectedCheck.setBackgroundResource(isLeft ? R.drawable.unselected_right : R.drawable.unselected_left);
        int res = unSelectedCheck.isChecked() ? R.drawable.arrow_down : R.drawable.arrow_up;
        setCheckArrow(unSelectedCheck, res);
        unSelectedCheck.setTextColor(getResources().getColor(R.color.filter_text_unselected));
    }

    private void setCheckArrow(CheckBox checkBox, int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        // setCompoundDrawables draws using the drawable's bounds, so they must be set to the
        // intrinsic size first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        checkBox.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Opens or closes the filter dropdown depending on whether mFilterData is empty. The
     * animations are loaded once. Opening fills the rows from the page_filter array and fades the
     * shade in. Closing only starts the exit animation; the shade is hidden and the rows cleared
     * when it ends, so the list counts as open until then.
     */
    public void initFilterTag() {
        if (shadeEnter == null) {
            shadeEnter = AnimationUtils.loadAnimation(getActivity(), R.anim.shade_enter);
            shadeExit = AnimationUtils.loadAnimation(getActivity(), R.anim.shade_exit);
            shadeExit.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFilterShade.setVisibility(View.GONE);
                    mFilterData.clear();
                    if (mFilterAdapter != null)
                        mFilterAdapter.notifyDataSetChanged();
                }
            });
        }
        if (mFilterData.isEmpty()) {
            mFilterShade.setVisibility(View.VISIBLE);
            mFilterShade.startAnimation(shadeEnter);
            if (filters == null) {
                filters = getResources().getStringArray(R.array.page_filter);
            }
            for (String title : filters) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("title", title);
                mFilterData.add(map);
            }
            if (mFilterAdapter != null)
                mFilterAdapter.notifyDataSetChanged();
        } else {
            mFilterShade.startAnimation(shadeExit);
        }
    }

    public void initRefreshView(View view) {
        // Uses the inflater stored in onCreateView, so this must run after that assignment.
        lv_footer = inflater.inflate(R.layout.loading, null);
        refreshLv = (MyPullToRefreshListView) view.findViewById(R.id.doc_lv);
        refreshLv.addFooterView(lv_footer);
        // The no-data view is created here but is only added as a footer by the load Handler, when
        // the adapter is empty.
        mNodataTv = (TextView) inflater.inflate(R.layout.no_data, null);
        mNodataTv.setText(AppContext.getInstance().getResources().getString(R.string.no_docment));
        refreshLv.setOnItemClickListener(this);

        refreshLv.setOnRefreshListener(new MyPullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDocument(false);
            }
        });

        refreshLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Events are forwarded to the pull-to-refresh list before any paging check.
                refreshLv.onScrollStateChanged(view, scrollState);
                if (data.size() < total) {
                    lv_footer.setVisibility(View.VISIBLE);
                    boolean scrollEnd = false;
                    try {
                        // Reaching the end means the loading footer is the last visible position;
                        // any exception from the lookup counts as not at the end.
                        if (view.getPositionForView(lv_footer) == view
                                .getLastVisiblePosition())
                            scrollEnd = true;
                    } catch (Exception e) {
                        scrollEnd = false;
                    }

                    int lvDataState = (Integer) refreshLv.getTag();
                    // Switching the tag to LOADING first blocks a second page request until the
                    // Handler sets MORE again.
                    if (scrollEnd && lvDataState == LISTVIEW_DATA_MORE) {
                        refreshLv.setTag(LISTVIEW_DATA_LOADING);
                        lv_footer.setVisibility(View.VISIBLE);
                        loadDocument(true);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                refreshLv.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        });
        // The action string equals the receiver's doc action, and the adapter works on the same
        // data list.
        adapter = new GroupListAdapter(appContext, "net.dorrovel.ddl.android.ui.page.PageFragment.doc", data);
        adapter.setListener(new OptionsOnClickListener.OperateListener() {
            @Override
            public void oper(int pos) {
                // Using an option on a row triggers a list refresh.
                refreshLv.clickRefresh();
            }
        });
        refreshLv.setAdapter(adapter);
    }

    /**
     * 获取当前用户的团队
     */
    public void loadTeams() {
        // The team list is fetched off the main thread; only the first team is used, and an empty
        // list leaves the title unchanged.
        new Thread(new Runnable() {
            public void run() {
                final List<Team> teams = AppContext.getInstance().loadTeams();
                // 在主线程中更新UI
                // The page may have been left meanwhile; the result is then dropped.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if(!teams.isEmpty()){
                                appContext.setTeam(teams.get(0));
                                mMiddleTv.setText(appContext.getTeamName());
                            }
                        }
                    });
            }
        }).start();
    }

    public void loadDocument(final boolean isMore) {
        // Every caller runs on the main thread, so the Handler is bound there and handleMessage
        // may touch views and data.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                mMiddleTv.setText(appContext.getTeamName());
                List<Document> temp = (List<Document>) msg.obj;
                // A null result leaves the rows as they were, but the refresh indicator and paging
                // state are still reset.
                if (temp != null) {
                    if (!isMore)
                        data.clear();
                    data.addAll(temp);
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    lv_footer.setVisibility(View.GONE);
                }
                if (refreshLv != null)
                    refreshLv.onRefreshComplete();
                // The no-data footer is removed before it is added back, so it is never attached
                // twice.
                refreshLv.removeFooterView(mNodataTv);
                if (adapter.getCount() == 0) {
                    refreshLv.addFooterView(mNodataTv);
                }
                // Paging is enabled again for the next scroll to the end.
                refreshLv.setTag(LISTVIEW_DATA_MORE);
            }
        };

        new Thread(new Runnable() {
            public void run() {
                // Makes sure a team is known before documents are queried.
                if(!appContext.isHasTeam()) appContext.getTeam();
                List<Document> tmp = new ArrayList<Document>();
                // Offset is 0 for a refresh, or the current row count when appending. Example: 100
                // rows loaded → offset 100, PAGE_SIZE 100.
                total = appContext.loadDocument(tmp, tag, PageFragment.this.PAGE_SIZE, isMore ? data.size() : 0);
                Message mst = new Message();
                mst.obj = tmp;
                handler.sendMessage(mst);

                //each turn refresh will reset imageData
                if(!isMore) imageData.clear();
                for(Document doc : tmp){
                    if(doc.isPic()){
                        imageData.add(doc);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_left:
            showMenu();
            break;
        case R.id.title_right:
            //to search
            switchFragment(new PageSearchFrgment());
            break;
        case R.id.title_middle_text:// 切换团队
            AppContext.isShowAnimal = true;// 打开团队时的动画
            Intent intent = new Intent(getActivity(), SwitchTeamActivity.class);
            startActivityForResult(intent, SWITCH_TEAM);
            break;
        // The filter label and the shade both toggle the dropdown, so tapping outside the list
        // closes it.
        case R.id.filter_all:
        case R.id.filter_shade:
            initFilterTag();
            break;
        default:
            break;
        }
    }

    /**
     * The hosting activity must be a FragmentChangeActivity for the cast to succeed.
     */
    public void showMenu() {
        FragmentChangeActivity fragmentActivity = (FragmentChangeActivity) getActivity();
        fragmentActivity.showMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both the document list and the filter list report here; anything other than the document
        // list counts as a filter choice.
        if (parent == refreshLv) {
            loadPage(parent, position);
        } else {
            filter(position);
        }

    }

    /**
     * initFilterTag closes the open dropdown. Position 0 clears the page type, meaning all types.
     * Other positions take the entry at the same index in the page_type array; for example
     * position 2 sets types[2]. Then the list is emptied and refreshed.
     */
    public void filter(int position) {
        initFilterTag();
        mFillterTv.setText(filters[position]);
        if (types == null) {
            types = getResources().getStringArray(R.array.page_type);
        }
        if (position == 0) {
            tag.setPageType(null);
        } else {
            tag.setPageType(types[position]);
        }
        data.clear();
        adapter.notifyDataSetChanged();
        refreshLv.clickRefresh();
    }

    /**
     * Deleted documents only show a toast. A bundle opens a folder fragment, a file opens the
     * gallery if it is a picture or is loaded otherwise, and a page opens the detail activity.
     */
    public void loadPage(final AdapterView<?> parent, int position) {
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) parent.getAdapter();
        final GroupListAdapter adapter = (GroupListAdapter) headerAdapter.getWrappedAdapter();
        if (position <= adapter.getCount()) {
            final Document doc = adapter.getItem(position);
            if (doc.isDelete()) {
                SystemUtils.toastShort(getActivity(), R.string.document_deleted);
            } else {
                if (doc.isBundle()) {
                    refreshLv.setCurrentScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    switchFragment(new PageFolderFragment(doc));
                }
                else if (doc.isFile()) {
                    // A .dsf file needs a verified certificate. If none is verified, the entered
                    // password must decrypt it and becomes the AES key before the file opens. The
                    // dialog callback returns false when decryption fails and true after opening.
                    if(doc.getTitle().endsWith(".dsf") && !AppContext.verfiyCertificate()){
                        DialogUtils.showCertificateKeyDialog(appContext, new DialogUtils.onPositiveClickListener(){
                            @Override
                            public boolean onClick(String pwd) {
                                if(AppClient.decryptCertificate(pwd)){
                                    AppContext.setAESKey(pwd);
                                    if (doc.isPic()) {
                                        appContext.starGallery(tag,imageData, imageData.indexOf(doc),1);
                                    }else{
                                        appContext.loadFile(doc);
                                    }
                                }else{
                                    return false;
                                }
                                return true;
                            }
                        });
                    }else{
                        if (doc.isPic()) {
                            appContext.starGallery(tag,imageData, imageData.indexOf(doc),1);
                        } else {
                            appContext.loadFile(doc);
                        }
                    }
                }
                else if (doc.isPage()) {
                    loadContent(doc);
                }
            }
        }
    }

    /**
     * The detail activity is started for REQUEST_CODE; an OK result reloads the list in
     * onActivityResult.
     */
    public void loadContent(Document doc) {
        Intent intent = new Intent(appContext,
                PageDetailActivity.class);
        intent.putExtra("doc", doc);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            loadDocument(false);
        }
    }


    /**
     * Does nothing when the fragment is detached or the host is not a FragmentChangeActivity.
     */
    private void switchFragment(Fragment fragment){
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof FragmentChangeActivity) {
             FragmentChangeActivity fca = (FragmentChangeActivity) getActivity();
             fca.changeFragment(fragment);
        }
    }
}
