/*
 * Shows the team's notices in two tabs, messages and followed feeds, each kept in its own cache
 * list. A radio tab sets which cache currentCache points at, and notifyDataSetChanged copies that
 * cache into data, the list the adapter shows. loadNotice refills the current cache on a worker
 * thread. Back on the UI thread, it then updates the list, the app's notice badge, and the loading
 * and empty footers. Reloads come from pull to refresh, the title's refresh button, an empty tab,
 * a broadcast and a flag checked in onResume; tapping a row opens the item according to its
 * document kind.
 */
package net.dorrovel.ddl.android.ui.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.UpdateAdapter;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.Tag;
import net.dorrovel.ddl.android.entity.Update;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;
import net.dorrovel.ddl.android.ui.page.PageDetailActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderFragment;
import net.dorrovel.ddl.android.view.MyPullToRefreshListView;

/**
 * 通知
 */
public class NoticeFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	AppContext appContext;
	private final int REQUEST_CODE = 10;
	private UpdateAdapter adapter;
	private List<Update> data = new ArrayList<Update>();
	private MyPullToRefreshListView refreshLv;
	private TextView mNodataTv;
	private LayoutInflater inflater;
	private View lv_footer;
	private List<Update> currentCache;
	/**
	 * currentCache always points at one of these two caches. data is the copy shown by the adapter.
	 */
	private List<Update> MyFeeds= new ArrayList<Update>();
	private List<Update> MyMessage = new ArrayList<Update>();
	private final int PAGE_SIZE = 100;
	private final String ACTION_NOTICE="net.dorrovel.ddl.android.ui.notice";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notice_lay, null);
		appContext=AppContext.getInstance();
		this.inflater = inflater;
		// The messages tab is the starting cache, so the first load calls loadMyMsg.
		currentCache = MyMessage;
		initView(view);
		initTitle(view);
		loadNotice();
		// A delete from the row options sends ACTION_NOTICE: the list is loaded again.
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_NOTICE));
		return view;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadNotice();
		}
	};

	@Override
	public void onDestroyView() {
		// Matches the registration in onCreateView, which runs again each time the view is
		// rebuilt.
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		
		// The flag is app-wide and is cleared before reloading, so each request causes one reload.
		if(appContext.isRefreshNotice){
			appContext.isRefreshNotice =false;
			loadNotice();
		}
		super.onResume();
	}
	/**
	 * 初始化头部
	 */
	public void initTitle(View view){
		view.findViewById(R.id.title_left).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.title_right).setOnClickListener(this);
		TextView mTitleTv = (TextView)view.findViewById(R.id.title_text);
		TextView mMiddleTv = (TextView)view.findViewById(R.id.title_middle_text);
		mMiddleTv.setText("通知-"+appContext.getTeamName());
		mMiddleTv.setOnClickListener(this);
		view.findViewById(R.id.title_middle_lay).setVisibility(View.VISIBLE);
		mTitleTv.setVisibility(View.GONE);
	}
	
	/**
	 * 初始化View
	 */
	public void initView(View view){
		RadioGroup rg = (RadioGroup)view.findViewById(R.id.notice_radiogroup);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The empty-state footer belongs to the tab being left, so it is removed before
				// the switch.
				refreshLv.removeFooterView(mNodataTv);
				refreshLv.setCurrentScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				if(checkedId==R.id.notice_msg){
					currentCache = MyMessage;
				}else{
					currentCache = MyFeeds;
				}
				notifyDataSetChanged();
				// A tab that already holds data is shown from its cache without reloading; an
				// empty tab shows the loading footer and fetches.
				if(currentCache.isEmpty()){
					lv_footer.setVisibility(View.VISIBLE);
					refreshLv.removeFooterView(mNodataTv);
					loadNotice();	
				}
			}
		});	
		
		// The loading footer is visible while the first load runs; the load handler hides it.
		lv_footer = inflater.inflate(R.layout.loading, null);
		refreshLv = (MyPullToRefreshListView)view.findViewById(R.id.notice_lv);
		refreshLv.setOnItemClickListener(this);
		refreshLv.addFooterView(lv_footer);
		mNodataTv = (TextView) inflater.inflate(R.layout.no_data, null);
		mNodataTv.setText("无通知");
		refreshLv	.setOnRefreshListener(new MyPullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadNotice();
			}
		});
		
		// The adapter reads the data list, not a cache, so rows change only after
		// notifyDataSetChanged copies a cache in.
		adapter = new UpdateAdapter(appContext, data, ACTION_NOTICE, UpdateAdapter.TYPE_NOTICE);
		refreshLv.setAdapter(adapter);
	}
	
	/**
	 * 加载通知
	 */
	public void loadNotice(){
			// The cache being loaded is fixed now, and the worker fills a list of its own that the
			// UI thread puts into it, so a tab switch or a second load meanwhile sees whole lists.
			final List<Update> cache = currentCache;
			final Handler handler = new Handler(){
				public void handleMessage(android.os.Message msg) {
					// The fetched list replaces the cache's old contents, and then the current tab
					// is copied to data; if the tab changed during the load, the cache just filled
					// is not the one shown.
					cache.clear();
					cache.addAll((List<Update>) msg.obj);
					notifyDataSetChanged();
					// msg.what carries the count the loader returned: 0 hides the badge, and 3
					// shows it with the text "3".
					int count = msg.what;
					if(count==0){
						appContext.getmNoticeNum().setVisibility(View.GONE);
					}else{
						appContext.getmNoticeNum().setText(String.valueOf(count));
						appContext.getmNoticeNum().setVisibility(View.VISIBLE);
					}
					
					if(refreshLv!=null){
						refreshLv.onRefreshComplete();
					}
					if(lv_footer!=null){
						lv_footer.setVisibility(View.GONE);	
					}
					// Removing the footer first keeps at most one copy; it is added back only when
					// the adapter has no rows.
					refreshLv.removeFooterView(mNodataTv);
					if(adapter.getCount()==0){
						refreshLv.addFooterView(mNodataTv);
					}
				};
			};
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The identity check picks the loader that matches the cache.
					List<Update> list = new ArrayList<Update>();
					int count;
					if(cache==MyMessage){
						count = appContext.loadMyMsg(list);
					}else{
						count = appContext.loadMyAttention(list);
					}
					handler.sendMessage(handler.obtainMessage(count, list));
				}
			}).start();
	}

	/**
	 * 更改数据
	 */
	public void notifyDataSetChanged(){
		// data is a separate copy, so clearing a cache leaves the rows on screen unchanged until
		// this runs.
		data.clear();
		data.addAll(currentCache);
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The first item is at position 1, so this check skips footer rows: with 5 items, position
		// 6 is ignored.
		if(position <= adapter.getCount()){
			Update update = adapter.getItem(position - 1);
			if(update.isDele){
				Toast.makeText(appContext, "该文件已被删除，不能查看", Toast.LENGTH_SHORT).show();
			}else{
				Document document = update.getDocument();
				// Pictures open in the gallery as a one-item list, other files are fetched,
				// bundles open as a folder inside NoticeActivity, and everything else opens the
				// page detail screen.
				if(document.isFile()){
					if(document.isPic()){
						ArrayList<Document> docs = new ArrayList<Document>();
						docs.add(document);
						AppContext.getInstance().starGallery(new Tag(), docs, 0,5);
						return ;
					}else{
						loadFile(document);
					}
				}else if(document.isBundle()){
					NoticeActivity.changeFragment(new PageFolderFragment(document));
				}else{
					loadContent(document);
				}
			}
		}
	}
	
	/**
	 * 加载文件资料
	 * @param document
	 */
	public void loadFile(final Document document){
		final Handler handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// Runs on the UI thread after the worker has stored the queried version on the
				// document, so loadFile sees it.
				appContext.loadFile(document);
			};
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				String version = appContext.queryVersion(document.getItemId());
				document.setLastVersion(version);
				handler.sendEmptyMessage(-1);
			}
		}).start();
	}
	
	/**
	 * 查看页面相关信息
	 * @param doc
	 */
	public void loadContent(Document doc){
		Intent intent = new Intent(appContext,PageDetailActivity.class);
		intent.putExtra("doc", doc);
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.title_right:refreshLv.clickRefresh();break;
			case R.id.title_middle_text:switchTeam();break;
		}
				
	}
	
	/**
	 * 切换团队
	 */
	public void switchTeam(){
		// Raised here for SwitchTeamActivity, which takes the flag over for its exit animation;
		// TYPE_NOTICE is passed on to MainActivity if the team is switched.
		AppContext.isShowAnimal=true;
		Intent intent = new Intent(getActivity(),SwitchTeamActivity.class);
		intent.putExtra("type",SwitchTeamActivity.TYPE_NOTICE);
		startActivity(intent);
	}

}
