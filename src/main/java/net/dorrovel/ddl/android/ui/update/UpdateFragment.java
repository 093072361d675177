/*
 * Shows the team's updates in a pull-to-refresh list, fetching them on a background thread and
 * handing each page to a main-thread Handler that merges it into data, the list the UpdateAdapter
 * also holds. Pull-to-refresh, the title refresh button, the ACTION_UPDATE broadcast and the first
 * view creation all reload from the start. Scrolling to the footer fetches the next page, keyed by
 * the date of the last loaded item. The list's tag holds the paging state: LISTVIEW_DATA_MORE
 * allows a next page, and LISTVIEW_DATA_LOADING blocks repeats until the handler resets it.
 * Tapping an item opens a file, a page or a folder depending on the document's kind.
 */
package net.dorrovel.ddl.android.ui.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.UpdateAdapter;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.Tag;
import net.dorrovel.ddl.android.entity.Update;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;
import net.dorrovel.ddl.android.ui.page.PageDetailActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderFragment;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.view.MyPullToRefreshListView;

public class UpdateFragment extends Fragment  implements AdapterView.OnItemClickListener, View.OnClickListener{
	
	private static FragmentManager fm;
	private final int REQUEST_CODE = 10;

    /**
     * The same list object is given to the adapter in initView, so the handler's clear and addAll
     * show up after notifyDataSetChanged without a new adapter.
     */
    private List<Update> data = new ArrayList<Update>();
	/**
	 * Passed as the count for each fetch; the date cursor, not an offset, picks which page comes
	 * back.
	 */
	private final int PAGE_SIZE = 100;
	AppContext appContext;

	private UpdateAdapter adapter;
	int offset = 0;
	/**
	 * Set false when a fetch returns an empty list, which stops scroll paging; any non-empty page
	 * sets it true again, even one shorter than PAGE_SIZE, so one more fetch is needed before
	 * paging stops.
	 */
	private boolean isHasMore = true;
    private TextView mNodataTv;
    private LayoutInflater inflater;
    private final String ACTION_UPDATE = "net.dorrovel.ddl.android.ui.update";
    private MyPullToRefreshListView refreshLv;
    private View lv_footer;
    private final int LISTVIEW_DATA_MORE = 0x09;
    private final int LISTVIEW_DATA_LOADING = 0x08;
    /**
     * Reloads the first page whenever the ACTION_UPDATE broadcast arrives; registered in
     * onCreateView and unregistered in onDestroyView, so it lives as long as the view.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

	                @Override
	                public void onReceive(Context context, android.content.Intent intent) {
	                    if (intent.getAction().equals(ACTION_UPDATE)) {
	                        loadTeamUpdate(false);
	                    }
	                }
	            };
	
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        // Saved before initView, which inflates the footer and the no-data view with it.
	        this.inflater=inflater;
	        View view = inflater.inflate(R.layout.doc_lay, null);
	        // appContext must be set before initView builds the adapter and before initTitle reads
	        // the team name.
	        appContext = (AppContext) getActivity().getApplicationContext();
	        initView(view);
	        initTitle(view);
	        // data is an instance field, so it outlives a recreated view. Only an empty list
	        // starts a fresh load; otherwise the loading footer is just hidden and the new list is
	        // ready to page.
	        if (data.size()==0) {
	            loadTeamUpdate(false);
	        } else {
	            // With items already loaded there is no fetch to wait for, so the footer is hidden
	            // and the tag set to MORE to allow scroll paging on the new list.
	            lv_footer.setVisibility(View.GONE);
	            refreshLv.setTag(LISTVIEW_DATA_MORE);
	        }
	        
	        IntentFilter filter = new IntentFilter(ACTION_UPDATE);
	        getActivity().registerReceiver(receiver, filter);
	        return view;
	    }
		
		
	    @Override
	    public void onDestroyView() {
	        getActivity().unregisterReceiver(receiver);
	        super.onDestroyView();
	    }
		
		
	    public void initTitle(View view) {
	        view.findViewById(R.id.title_left).setVisibility(View.INVISIBLE);
	        view.findViewById(R.id.title_right).setOnClickListener(this);
	        TextView mTitleTv = (TextView) view.findViewById(R.id.title_text);
	        TextView mMiddleTv = (TextView) view.findViewById(R.id.title_middle_text);
	        mMiddleTv.setText("更新-"+appContext.getTeamName());
	        mMiddleTv.setOnClickListener(this);
	        view.findViewById(R.id.title_middle_lay).setVisibility(View.VISIBLE);
	        mTitleTv.setVisibility(View.GONE);
	    }

		
		public void initView(View view) {
		        // The footer is added before setAdapter at the end of this method, an order older
		        // ListView versions require for footer views.
		        lv_footer = inflater.inflate(R.layout.loading, null);
		        refreshLv = (MyPullToRefreshListView) view.findViewById(R.id.doc_lv);
		        refreshLv.addFooterView(lv_footer);
		        // Not attached here; the handler adds it as a footer only when the adapter ends up
		        // empty.
		        mNodataTv = (TextView) inflater.inflate(R.layout.no_data, null);
		        mNodataTv.setText("无更新");
		        refreshLv.setOnItemClickListener(this);
		        refreshLv.setOnRefreshListener(new MyPullToRefreshListView.OnRefreshListener() {

		                    @Override
		                    public void onRefresh() {
		                        // 更新数据
		                        loadTeamUpdate(false);
		                    }
		                });
		        refreshLv.setOnScrollListener(new AbsListView.OnScrollListener() {
		                    
		                    @Override
		                    public void onScrollStateChanged(AbsListView view, int scrollState) {
		                        refreshLv.onScrollStateChanged(view, scrollState);
		                        // No paging before anything has loaded or after an empty page.
		                        if (data.isEmpty() || !isHasMore)
		                            return;
		                        boolean loadMore = false;
		                        try {
		                            // Paging starts only when the loading footer is the last
		                            // visible row; if the lookup throws, loadMore stays false and
		                            // nothing loads.
		                            if (view.getPositionForView(lv_footer) == view.getLastVisiblePosition())
		                                loadMore = true;
		                        } catch (Exception e) {
		                        }
		                        Object object = refreshLv.getTag();
		                        // A missing tag counts as -1, which never equals
		                        // LISTVIEW_DATA_MORE, so no paging happens until a first load
		                        // completes and sets the tag.
		                        int lvDataState = (Integer) (object == null ? Integer.valueOf(-1) : object);
		                        if (loadMore && lvDataState == LISTVIEW_DATA_MORE) {
		                            // Marking LOADING before the fetch keeps a second scroll stop
		                            // from requesting the same page again.
		                            refreshLv.setTag(LISTVIEW_DATA_LOADING);
		                            lv_footer.setVisibility(View.VISIBLE);
		                            loadTeamUpdate(true);
		                        }
		                    }

		                    @Override
		                    public void onScroll(AbsListView view, int firstVisibleItem,
		                            int visibleItemCount, int totalItemCount) {
		                        refreshLv.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		                    }
		                });
		      adapter = new UpdateAdapter(appContext, data, ACTION_UPDATE, UpdateAdapter.TYPE_UPDATE);
		      refreshLv.setAdapter(adapter);
		    }
		
		public void loadTeamUpdate(final boolean isMore) {
		        // A Handler built with no looper argument binds to the calling thread, here the
		        // main thread, so handleMessage may touch views and data safely while the fetch
		        // runs elsewhere.
		        final Handler handler = new Handler() {
		            @Override
		            public void handleMessage(Message msg) {
		                Object o = msg.obj;
		                // Removed first so the no-data footer is never added twice across repeated
		                // loads.
		                refreshLv.removeFooterView(mNodataTv);
		                // A null result leaves data as it was; the refresh still completes and the
		                // tag is still reset below.
		                if (o != null) {
		                    List<Update> list = (List<Update>) o;
		                    // A first-page load replaces the list; a next-page load appends to it.
		                    if (!isMore)
		                        data.clear();
		                    data.addAll(list);
		                    if (adapter != null)
		                        adapter.notifyDataSetChanged();

		                    lv_footer.setVisibility(View.GONE);
		                    if (list.isEmpty())
		                        isHasMore = false;
		                    else
		                        isHasMore = true;
		                }
		                if (refreshLv != null)
		                    refreshLv.onRefreshComplete();
		                    // An empty adapter after the load, for example a refresh that returned
		                    // no updates, shows the "无更新" footer.
		                    if (adapter.getCount()==0) {
		                        refreshLv.addFooterView(mNodataTv);
		                    }
		                // Reset after every completion, so a failed or empty fetch does not leave
		                // paging stuck in LOADING.
		                refreshLv.setTag(LISTVIEW_DATA_MORE);
		            }
		        };
		        new Thread() {
		            @Override
		            public void run() {
		                // An empty date asks for the newest updates; for a next page, the last
		                // item's date serves as the cursor.
		                String date = "";
		                if (isMore)
		                    date = data.get(data.size() - 1).getDate();
		                
		                Log.i("test", "日期     "+date);
		                List<Update> list = appContext.loadTeamUpdate(date, PAGE_SIZE);
		                Message msg = new Message();
		                msg.obj = list;
		                handler.sendMessage(msg);
		            }
		        }.start();
		    }

	 
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        // Position 0 is the pull-to-refresh header, so item i sits at position i+1. With 3
	        // items, positions 1 to 3 map to items 0 to 2, and the footer at position 4 is
	        // rejected because 4 > 3.
	        if (position>adapter.getCount()) {
				return;
			}
	        final Update update = adapter.getItem(position-1);
	        if (update.isDele) {
	            Toast.makeText(appContext, "该文件已被删除，不能查看", Toast.LENGTH_SHORT).show();
	            return;
	        }
	        final Document document=update.getDocument();
	        if(document.isFile()){
	            // Encrypted .dsf files need the certificate; when verification fails, a password
	            // dialog opens, and the file is opened only after decryptCertificate accepts the
	            // password and it is stored as the AES key. The boolean goes back to the dialog.
	            if (document.getTitle().endsWith(".dsf")&&!AppContext.verfiyCertificate()) {
	                DialogUtils.showCertificateKeyDialog(appContext,new DialogUtils.onPositiveClickListener() {
	                    @Override
	                    public boolean onClick(String password) {
	                        if (AppClient.decryptCertificate(password)) {
	                            AppContext.setAESKey(password);
	                            loadFile(document);
	                            return true;
	                        }else
	                            return false;
	                    }
	                });
	            }else
	                loadFile(document);
	        }else if (document.isPage())
	            loadContent(document);
	        else if (document.isBundle()) {
	            refreshLv.setCurrentScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
	            // Opens the folder through the host activity's static switch; since mFragment then
	            // becomes a PageFolderFragment, Back moves up through folders instead of leaving.
	            UpdateActivity.changeFragment(new PageFolderFragment(document));
	        }
	    }
	
	
	    public void loadFile(Document document) {
	        // A picture opens in the gallery as a one-item list starting at index 0; any other
	        // file goes to appContext.loadFile.
	        if (document.isPic()) {
	            ArrayList<Document> docs=new ArrayList<Document>();
	            docs.add(document);
	            appContext.starGallery(new Tag(), docs, 0, 5);
	        } else 
	            appContext.loadFile(document);
	    }

	    public void loadContent(Document doc) {
	        Intent intent = new Intent(appContext,PageDetailActivity.class);
	        intent.putExtra("doc",doc);
	        startActivityForResult(intent, REQUEST_CODE);
	    }
	
	
	  @Override
	    public void onClick(View v) {
	        switch (v.getId()) {
	            case R.id.title_right:
	                // Triggers the same reload as a pull-down, through the list's own refresh
	                // path.
	                refreshLv.clickRefresh();
	                break;
	            case R.id.title_middle_text:
	                switchTeam();
	                break;
	            default:
	                break;
	        }
	    }
	  
	  public void switchTeam() {
	        AppContext.isShowAnimal = true;
	        Intent intent=new Intent(getActivity(), SwitchTeamActivity.class);
	        // SwitchTeamActivity.TYPE_UPDATE is passed under the "type" extra, so the team
	        // switcher knows it was opened from this screen.
	        intent.putExtra("type", SwitchTeamActivity.TYPE_UPDATE);
	        startActivity(intent);

	    }

}
