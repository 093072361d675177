/*
 * Lets the user pick teams to copy a document into. The teams are fetched on a worker thread,
 * handed back through a Handler to the main thread and appended to the list behind CopyAdapter.
 * Pressing the title bar's right button reads the selections the adapter has collected, runs the
 * copy on another worker thread and reports the outcome through a second Handler. A successful
 * copy closes the screen. The document arrives as the serializable "doc" extra and is read once in
 * onCreate, before the load or the copy uses it.
 */
package net.dorrovel.ddl.android.ui.page;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.CopyAdapter;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.Team;

public class PageCopyActivity extends BaseActivity implements
		View.OnClickListener {

	private CopyAdapter mAdapter;
	/**
	 * Backs mAdapter by reference. It is changed only in handleMessage on the main thread, and
	 * each change is followed by notifyDataSetChanged.
	 */
	private List<Team> data = new ArrayList<Team>();
	private Document doc;
	private AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_copy);
		appContext = (AppContext)getApplicationContext();
		// Must be present, because loadCopyTeam and pageCopy both call its getters from worker
		// threads.
		doc = (Document)getIntent().getSerializableExtra("doc");
		// initView must run first, since the load's Handler calls mAdapter.notifyDataSetChanged
		// when the teams arrive.
		initView();
		loadCopyTeam();
	}

	public void initView(){
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setVisibility(View.GONE);
		Button mTitleRight = (Button) findViewById(R.id.title_right_btn);
		mTitleRight.setVisibility(View.VISIBLE);
		mTitleRight.setText("复制");
		mTitleRight.setOnClickListener(this);
		((TextView)findViewById(R.id.title_text)).setText("复制到以下团队");
		
		ListView mLv = (ListView)findViewById(R.id.copy_lv);
		mAdapter = new CopyAdapter(this,data);
		mLv.setAdapter(mAdapter);
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Selection state lives in the adapter; getTids and getCovers in pageCopy read
				// what these clicks built.
				mAdapter.onItemClick(view,position);
			}
		});
	}

	public void loadCopyTeam(){
		// Created on the main thread, so handleMessage runs there and may touch data and the
		// adapter.
		final Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				Object obj = msg.obj;
				// A null result adds nothing. Each non-null result is appended rather than
				// replacing earlier entries.
				if(obj != null){
					List<Team> list = (List<Team>)obj;
					data.addAll(list);
					mAdapter.notifyDataSetChanged();
				}
			}
		};
		new Thread(new Runnable() {			
			@Override
			public void run() {
				List<Team> list = appContext.loadCopyTeams(doc.getItemId());
				Message msg = new Message();
				msg.obj = list;
				handler.sendMessage(msg);
			}
		}).start();
	}

	
	public void pageCopy(){
		final ArrayList<String> tids = mAdapter.getTids();
		final ArrayList<String> covers = mAdapter.getCovers();
		// With no team chosen, only a prompt is shown and nothing is sent.
		if(tids.isEmpty()){
			Toast.makeText(this, "请选择团队", Toast.LENGTH_SHORT).show();
		}else{
			final Handler handler = new Handler(){
	
				@Override
				public void handleMessage(android.os.Message msg) {
					// -1 signals a successful copy
					if (msg.what == -1) {
						Toast.makeText(appContext, "复制成功",
								Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(appContext, "复制失败",
								Toast.LENGTH_SHORT).show();
					}
				};
			};
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					boolean result = appContext.pageCopy(doc.getrId(),doc.getItemId(),doc.getItemType(),
							tids,covers,doc.getLastVersion());
					// Failure is sent as 1, which the handler's else branch reports.
					handler.sendEmptyMessage(result ? -1 : 1);
				}
			}).start(); 
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			onBackPressed();
			break;
		case R.id.title_right_btn:
			pageCopy();
			break;
		default:
			break;
		}
	}
}
