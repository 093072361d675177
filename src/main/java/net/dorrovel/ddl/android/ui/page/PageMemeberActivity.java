/*
 * Loads the members for a document's item id and type into a sectioned, indexed list and lets the
 * user pick some of them. The picks are used either to share the document with an optional message
 * or, when started with type TYPE_AT, to return them as formatted @ mentions. The member map is
 * loaded on a worker thread and handed back through a Handler that builds the adapter, so mAdapter
 * stays null until that load finishes. Selection, check-all and both actions depend on it. The
 * check-all box and item clicks coordinate through the box's tag, so that unticking it after a
 * single item change does not wipe the selection.
 */
package net.dorrovel.ddl.android.ui.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.SectionListAdapter;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.view.PinnedHeaderListView;
import net.dorrovel.ddl.android.view.SideBar;

public class PageMemeberActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	AppContext appContext;
	private PinnedHeaderListView lv;
	private EditText mInput;
	private TextView mDialogText;
	Document doc;
	/**
	 * Section map shared by two users: the loader thread clears and refills it, and the adapter is
	 * built on it after the load message arrives.
	 */
	HashMap<String, ArrayList<HashMap<String, Object>>> data = new HashMap<String, ArrayList<HashMap<String, Object>>>();
	private Button mShareBtn;
	private SectionListAdapter mAdapter;
	private SideBar indexBar;
	private CheckBox mCheckBox;
	/**
	 * Read from the "type" extra and left at -1 when absent, which gives the share layout; TYPE_AT
	 * switches to the @ picker.
	 */
	int type=-1;
	public static final int TYPE_AT=100;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_share);
		appContext = (AppContext) getApplicationContext();
		type = getIntent().getIntExtra("type", -1);
		doc = (Document) getIntent().getSerializableExtra("doc");
		// The views must exist before loading starts, because the load's Handler calls
		// setSectionListAdapter, which uses lv.
		initView();
		loadTeamMember();
	}

	/**
	 * 
	 * 函数介绍：初始化视图
	 * 输入参数：N/A
	 * 输出参数：N/A
	 * 返回类型：void
	 */
	public void initView() {
		mCheckBox=(CheckBox) findViewById(R.id.check_all);
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				// Ticking selects every member and redraws the visible rows; before the members
				// load there is no adapter, so only the label changes.
				if(isChecked){
					view.setText(R.string.clearAll);
					if(mAdapter!=null){
						mAdapter.setAll();
						invalidate();
					}
				}else{
					view.setText(R.string.checkAll);
					Object object=mCheckBox.getTag();
					// A true tag means onItemClick unticked the box after a single item changed,
					// so the remaining selection is kept and only the flag is reset; a plain
					// untick by the user clears everything.
					boolean isClear=object==null?false:(Boolean) object;
					if(mAdapter!=null&&!isClear){
						mAdapter.clear();
						invalidate();
					}else if(isClear){
						mCheckBox.setTag(false);
					}
					
				}
			}
		});
		lv = (PinnedHeaderListView) findViewById(R.id.share_lv);
		lv.setOnItemClickListener(this);
		mInput = (EditText) findViewById(R.id.share_input);
		mShareBtn = (Button) findViewById(R.id.share);
		mShareBtn.setOnClickListener(this);
		findViewById(R.id.title_left).setOnClickListener(this);
		((TextView) findViewById(R.id.title_text))
				.setText(R.string.share_team);
		// In @ mode the message input is hidden, and the confirm button, handled as
		// title_right_btn in onClick, calls at() instead of share().
		if(type==TYPE_AT){
			findViewById(R.id.input_lay).setVisibility(View.GONE);
			((TextView) findViewById(R.id.check_notify)).setText("请选择@的人");
			findViewById(R.id.title_right).setVisibility(View.GONE);
			Button button=(Button) findViewById(R.id.title_right_btn);
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.sure);
			button.setOnClickListener(this);
		}else{
			findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Only the rows currently laid out are refreshed, each passed with its child index. Callers
	 * check that mAdapter is not null first.
	 */
	public void invalidate(){
		int count = lv.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = lv
					.getChildAt(i);
			mAdapter.invalidateAll(view,i);
		}
	}
	/**
	 * 
	 * 函数介绍：配置SectionList的Adapter
	 * 输入参数：N/A
	 * 输出参数：N/A
	 * 返回类型：void
	 */
	private void setSectionListAdapter() {
		mAdapter = new SectionListAdapter(getBaseContext(), data);
		lv.setAdapter(mAdapter);
		// The adapter also listens to scrolling, which drives the pinned section header.
		lv.setOnScrollListener(mAdapter);
		lv.setPinnedHeaderView(getLayoutInflater().inflate(
				R.layout.list_section, lv, false));

		// Set up the index bar
		indexBar = (SideBar) findViewById(R.id.sideBar);
		indexBar.setTextView(mDialogText);
		// The side bar jumps within lv using the section indexes the adapter derived from the data
		// map.
		indexBar.setIndex(mAdapter.getIndexs());
		indexBar.setListView(lv);
		indexBar.invalidate();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mAdapter.onItemClick(view,position);
		// After any single change "all" no longer holds, so the box is unticked with its tag set
		// to true, which tells its listener to keep the selection.
		if(mCheckBox.isChecked()){
			mCheckBox.setTag(true);
			mCheckBox.setChecked(false);
		}
	}

	/**
	 * 
	 * 函数介绍：加载团队成员
	 * 输入参数：N/A
	 * 输出参数：N/A
	 * 返回类型：void
	 */
	public void loadTeamMember() {
		// Created on the UI thread, so handleMessage runs there and may touch views; the message
		// content is not read.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				setSectionListAdapter();
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, ArrayList<HashMap<String, Object>>> result = appContext
						.loadTeamMember(doc.getItemId(), doc.getItemType());
				// The contents are replaced rather than the map itself, so the adapter is built on
				// the same instance.
				data.clear();
				data.putAll(result);
				handler.sendEmptyMessage(-1);
			}
		}).start();
	}

	/**
	 * 
	 * 函数介绍：分享操作
	 * 输入参数：N/A
	 * 输出参数：N/A
	 * 返回类型：void
	 */
	public void share() {
		// An empty selection stops with a toast and sends no request. Before the members have
		// loaded there is no adapter, so nothing is selected.
		final ArrayList<String> users = mAdapter == null ? new ArrayList<String>() : mAdapter.getSelected();
		if (users.isEmpty()) {
			Toast.makeText(this, "请选择分享对象", Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabled while the request runs so a second tap cannot send it again; the Handler
		// re-enables it whatever the outcome.
		mShareBtn.setClickable(false);
		// Read here on the UI thread, before the worker starts.
		final String extras=mInput.getText().toString();
		final Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mShareBtn.setClickable(true);
				// A null or false result counts as failure, and the screen stays open for a retry;
				// success clears the input, reports RESULT_OK and closes.
				if(msg.obj!=null&&(Boolean)msg.obj){
					mInput.setText("");
					Toast.makeText(appContext, "分享成功",
							Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					PageMemeberActivity.this.finish();
				}else{
					Toast.makeText(appContext, "分享失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result=appContext.share(users,extras, doc.getItemId(),
						doc.getItemType());
				Message msg = new Message();
				msg.obj=result;
				handler.sendMessage(msg);
			}
		}).start();
	}
	/**
	 *函数介绍：@操作
	 *输入参数：N/A
	 *输出参数：N/A
	 *返回类型：void
	 */
	public void at(){
		// The selected members are formatted and returned under the "data" extra with RESULT_OK;
		// none while the members are still loading and there is no adapter.
		ArrayList<Map<String, Object>> list=mAdapter == null ? new ArrayList<Map<String, Object>>() : mAdapter.getAts();
		// The formatted strings are returned under the "data" extra; even an empty selection
		// closes with RESULT_OK.
		ArrayList<String> htmls=appContext.formatAt(list);
		Intent intent=new Intent();
		intent.putStringArrayListExtra("data", htmls);
		setResult(RESULT_OK, intent);
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			onBackPressed();
			break;
		case R.id.share:
			share();
			break;
		case R.id.title_right_btn:
			at();
			break;
		}
	}
}
