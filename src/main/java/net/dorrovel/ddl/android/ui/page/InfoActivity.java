/*
 * Shows a contact's details. onCreate reads the "id" and "name" extras, puts the name in the title
 * bar, then calls load. load shows a loading dialog and fetches the user on a background thread,
 * then hands the result to a Handler made on the main thread. That Handler dismisses the dialog
 * and either fills two lists through initView and initListView or shows a failure toast. Each list
 * pairs a string-array resource of labels with the user's values by position.
 */
package net.dorrovel.ddl.android.ui.page;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.UserEntity;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.view.MyListView;

/**
 * 联系人信息面板
 *
 */
public class InfoActivity extends BaseActivity implements View.OnClickListener {
	String id = "";
	private AppContext appContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		this.appContext = (AppContext) getApplicationContext();
		// Must be set before load runs, because the background thread reads this field when it
		// asks for the user.
		id = getIntent().getStringExtra("id");
		initTitle();
		load();
	}
	public void initTitle() {
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
		// The caller must pass a "name" extra, since trim is called on it with no null check.
		String title = getIntent().getStringExtra("name");
		((TextView) this.findViewById(R.id.title_text)).setText(title.trim());
	}
	/**
	 * 初始化视图
	 *
	 */
	public void initView(UserEntity user) {
		String[] mContacts = this.getResources().getStringArray(R.array.info_contact);
		String[] mBases = this.getResources().getStringArray(R.array.info_base);

		// initListView pairs labels and values by index, so this order must match the entries of
		// R.array.info_base; the same holds for mContactValue and R.array.info_contact.
		String[] mBaseValue = new String[] { 
				user.getUnit(), 
				user.getDepart(),
				user.getAddress() };

		String[] mContactValue = new String[] { 
				user.getEmail(),
				user.getPhone(), 
				user.getMobilePhone(), 
				user.getQQ(),
				user.getWeibo()};

		initListView(R.id.info_contact, mContacts, mContactValue);
		initListView(R.id.info_base, mBases, mBaseValue);
	}
	public void initListView(int listViewId, String[] titles, String[] contents) {
		MyListView listView = (MyListView) findViewById(listViewId);
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		// The loop follows the label count, so contents must be at least as long as titles or the
		// index runs past its end.
		int len = titles.length;
		for (int i = 0; i < len; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("title", titles[i]);
			String content = contents[i]; 
			// A missing value and the literal text "null" both show as an empty row rather than
			// the word null.
			if(content==null||"null".equals(content)){
				content = "";
			}
			map.put("content", content);
			data.add(map);
		}

		// The keys "title" and "content" bind each map to the two TextViews of the info_item
		// layout.
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.info_item, new String[] {"title", "content" }, new int[] {R.id.info_item_title, R.id.info_item_content });
		listView.setAdapter(adapter);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			this.onBackPressed();
			break;
		}
	}
	
	public void load(){
		final Dialog dia = DialogUtils.showLoadingDialog(this);
		dia.show();
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				dia.dismiss();
				Object obj = msg.obj;
				// A null result means loadUserInfo failed, and the failure toast is shown instead.
				if (obj != null) {
					UserEntity user = (UserEntity) obj;
					initView(user);
				} else {
					Toast.makeText(InfoActivity.this, "加载用户信息失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread, and its result, possibly null, reaches the Handler as
				// msg.obj.
				UserEntity user = appContext.loadUserInfo(id);
				Message msg = new Message();
				msg.obj = user;
				handler.sendMessage(msg);
			}
		}).start();
	}
}
