/*
 * Shows the team's tag menu. Fixed tags built from resource arrays are merged with tags loaded
 * through AppContext on a background thread, and a Handler created on the calling thread copies
 * the result into data, refreshes the adapter and ends the pull-to-refresh. Tapping a tag hands a
 * new content fragment to FragmentChangeActivity. onCreateView builds the fixed tags before
 * loadTag starts because the thread reads tags, and the Handler checks adapter and refreshLv for
 * null because loading begins before initRefreshView creates them.
 */
package net.dorrovel.ddl.android.slidingmenu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.TagMenuAdapter;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.beta.PageBetaFragment;
import net.dorrovel.ddl.android.entity.Tag;
import net.dorrovel.ddl.android.ui.page.PageFragment;
import net.dorrovel.ddl.android.ui.page.ShareFragment;
import net.dorrovel.ddl.android.view.MyPullToRefreshListView;

/**
 * 
 * @ClassName: TagMenuFragment
 * @Description: 团队tag菜单
 */
public class TagMenuFragment extends Fragment implements View.OnClickListener ,AdapterView.OnItemClickListener{
	AppContext appContext;
	private MyPullToRefreshListView refreshLv;
	
	private TagMenuAdapter adapter;
	private List<Object> data = new ArrayList<Object>();
	private List<Tag> tags = new ArrayList<Tag>();
	private TextView mTitleTv;

	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle savedInstanceState) {
		appContext = (AppContext)this.getActivity().getApplicationContext();
		View view = inflater.inflate(R.layout.doc_lay, null);
		initPageTag();
		loadTag();
		initView(view);
		initRefreshView(view);

		return view;
	}
	/**
	 * Each title pairs with the time range at the same index. If the two arrays differ in length,
	 * tags stays empty and only loaded tags are shown. Beta mode reads the beta arrays instead.
	 */
	private void initPageTag(){
		int tagArray = R.array.page_tag;
		int tagTimeArraty = R.array.page_tag_time;
		if(AppContext.isBetaModel){
			tagArray = R.array.page_tag_beta;
			tagTimeArraty = R.array.page_tag_time_beta;
		}
		tags.clear();
		String[] titles = this.getResources().getStringArray(tagArray);
		String[] timeRanges = this.getResources().getStringArray(tagTimeArraty);
		int len = titles.length;
		if(len==timeRanges.length){
			for(int i=0;i<len;i++){
				Tag tag = new Tag();
				tag.setGroupTag("common");
				tag.setId(-1);
				tag.setGroupId("0");
				tag.setTitle(titles[i]);
				tag.setPinyin("");
				tag.setTimeRange(timeRanges[i]);
				tag.setQueryType("tagQuery");
				// Time range "null" marks the starred-files entry (id -10), and "share" marks the
				// entry that onItemClick sends to ShareFragment (id -11).
				if("null".equals(timeRanges[i])){
					tag.setId(-10);
					tag.setQueryType("myStarFiles");
				}
				if("share".equals(timeRanges[i])){
					tag.setId(-11);
				}
				tags.add(tag);
			}
		}
	}
	private void initView(View view) {
		view.findViewById(R.id.title_right).setVisibility(View.GONE);
		ImageButton mTitleLeft = (ImageButton) view.findViewById(R.id.title_left);
		mTitleLeft.setImageResource(R.drawable.title_refresh);
		mTitleLeft.setOnClickListener(this);
		mTitleTv = (TextView)view.findViewById(R.id.title_text);
		mTitleTv.setText(appContext.getTeamName());
	}

	private void initRefreshView(View view) {
		refreshLv = (MyPullToRefreshListView) view.findViewById(R.id.doc_lv);
		refreshLv.setOnRefreshListener(new MyPullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadTag();
			}
		});

		adapter = new TagMenuAdapter(appContext, data);
		refreshLv.setAdapter(adapter);
		refreshLv.setOnItemClickListener(this);

	}
	/*
	 * 添加pageTag记录
	 */
	public void loadTag() {
		Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(android.os.Message msg) {
				// The loader thread below sends what 0, so its results take the else branch; what
				// 10 only updates the title.
				if(msg.what == 10){
					mTitleTv.setText(appContext.getTeamName());
				}else{
					
					
					Object obj = msg.obj;
					if (obj != null) {
						List<Tag> list = (List<Tag>) obj;
						data.clear();
						data.addAll(list);
					}
					// 刷新
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
					if (refreshLv != null) {
						refreshLv.onRefreshComplete();
					}
				}
			};
		};
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Fetches the team first when none is held, before loading its tags.
				if(!appContext.isHasTeam()){
					appContext.getTeam();
				}
				List<Tag> list = appContext.loadTags();
				// Fixed tags go after the first loaded tag, or at the start of an empty list:
				// loaded [A, B] with fixed [X, Y] gives [A, X, Y, B].
				list.addAll(list.size()<1?0:1, tags);
				Message msg = new Message();
				msg.obj = list;
				handler.sendMessage(msg);
			}

		});
		thread.start();
	}

	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		case R.id.title_left:
			refreshLv.clickRefresh();
			break;
		default:
			break;
		}
	}

	/**
	 * Casts without a check, so the host must be a FragmentChangeActivity.
	 */
	public void showMenu() {
		FragmentChangeActivity fragmentActivity = (FragmentChangeActivity) this
				.getActivity();
		fragmentActivity.showMenu();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		adapter.setSelected(position);
		Tag tag = adapter.getItem(position);
		// Id -11 opens ShareFragment in both modes; in beta mode any other tag opens a
		// PageBetaFragment that is not given the tag.
		if(AppContext.isBetaModel){
			if(tag.getId()==-11){
				ShareFragment fragment = new ShareFragment(tag);
				switchFragment(fragment);
			}else{
				PageBetaFragment fragment = new PageBetaFragment();
				switchFragment(fragment);
			}
		}else{
			if(tag.getId()==-11){
				ShareFragment fragment = new ShareFragment(tag);
				switchFragment(fragment);
			}else{
				PageFragment fragment = new PageFragment(tag);
				switchFragment(fragment);
			}
		}
	}
	/* 
	 * 切换fragment
	 * @param fragment
	 */
	private void switchFragment(Fragment fragment) {

		// Does nothing while detached or when the host is not a FragmentChangeActivity.
		if (getActivity() == null) {
			return;
		}
		if (getActivity() instanceof FragmentChangeActivity) {
			FragmentChangeActivity fca = (FragmentChangeActivity) getActivity();
			fca.switchContent(fragment);
		}

	}
}
