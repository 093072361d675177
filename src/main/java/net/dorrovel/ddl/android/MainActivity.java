/*
 * Hosts the app's five tab screens and keeps shared app state in step with them. onCreate
 * registers itself with AppContext, builds the tabs, starts the notice-count load and registers a
 * connectivity receiver. It may also start the push service, then picks the starting tab from the
 * launch intent. A radio group drives the TabHost by tag, and a network banner follows
 * connectivity both from the receiver and on each resume. In the background it checks the agent
 * state for the current account, and for one result code it asks the user before calling
 * authAgent.
 */
package net.dorrovel.ddl.android;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.Serializable;

import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.app.AppManager;
import net.dorrovel.ddl.android.entity.Team;
import net.dorrovel.ddl.android.slidingmenu.FragmentChangeActivity;
import net.dorrovel.ddl.android.ui.input.InputActivity;
import net.dorrovel.ddl.android.ui.more.MoreActivity;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;
import net.dorrovel.ddl.android.ui.notice.NoticeActivity;
import net.dorrovel.ddl.android.ui.update.UpdateActivity;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.OptionsOnClickListener;
import net.dorrovel.ddl.android.utils.SystemUtils;
import net.dorrovel.ddl.android.utils.UpdateManger;

public class MainActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener {
	private static final String    TAB_TAG_PAGE     = "tab_tag_recent_update";
	private static final String    TAB_TAG_MYNAVIGATION    = "tab_tag_my_navigation";
	private static final String    TAB_TAG_UPDATE   = "tab_tag_recent_read";
	private static final String    TAB_TAG_NOTICE   = "tab_tag_notice";
	private static final String    TAB_TAG_INPUT      = "tab_tag_input";
	private static final String    TAB_TAG_MORE     = "tab_tag_more";
	private RadioGroup  radioGroup;
	private RadioButton mPage;
	private TabHost mTabHost;
	private TextView mNoticeNum;
	private AppContext appContext;
	/**
	 * Tab request from the launch intent's "type" extra, or -1 when absent.
	 */
	private int type;
	final String ACTION_NET = "android.net.conn.CONNECTIVITY_CHANGE";
	private View  mNetStatus;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		appContext = (AppContext) getApplicationContext();
		appContext.setActivity(this);
		radioGroup = (RadioGroup) findViewById(R.id.main_tab);
		radioGroup.setOnCheckedChangeListener(this);
		mPage = (RadioButton)findViewById(R.id.radio_button0);
		Intent intent = getIntent();
		isNotifi = intent.getBooleanExtra("isNotifi", false);
		// A launch from a notification can carry a team, which is stored in AppContext;
		// AppContext.clearTask is then called.
		if(isNotifi){
			Serializable ser = intent.getSerializableExtra("team");
			if(ser != null){
			  Team  team =  (Team) ser;
			  appContext.setTeam(team);
			  Log.i("test", "teamCode     "+team.getName());
			}
			appContext.clearTask();
		}
		mNetStatus = findViewById(R.id.netstatus);
		mNetStatus.setOnClickListener(this);
		mNoticeNum = (TextView) findViewById(R.id.notice_number);
		appContext.setmNoticeNum(mNoticeNum);
		setupIntent();
		loadNoticeCount();
		IntentFilter filter = new IntentFilter(ACTION_NET);
		// Registered for the whole activity lifetime and unregistered in onDestroy.
		registerReceiver(receiver, filter);
		AppManager.getAppManger().addActivity(this);
		appContext.setLogo(false);
		if(appContext.isPush()){
			appContext.startPushService();
		}
		type = intent.getIntExtra("type", -1);
		if(type == SwitchTeamActivity.TYPE_NOTICE){
			radioGroup.check(R.id.radio_button3);
		}else if(type == SwitchTeamActivity.TYPE_UPDATE){
			radioGroup.check(R.id.radio_button1);
		}
		// This check comes after the type check, so a notification launch always lands on the
		// notice tab and skips the update check.
		if(isNotifi){
			radioGroup.check(R.id.radio_button3);
		}else {
			UpdateManger.getUpdateManger(this).checkUpdate(true);
		}
		plumbAgent();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		AppManager.getAppManger().finishActivity(this);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if(AppContext.isShowAnimal){
			overridePendingTransition(R.anim.animal_enter, R.anim.animal_exit);
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		// The decor view is handed to AppContext on every resume, so AppContext holds the view of
		// the window now showing.
		View    mainView = getWindow().getDecorView();
		appContext.setMainView(mainView);
		// Gives the banner its correct state on each resume, before any connectivity broadcast
		// arrives.
		if(!SystemUtils.isNetworkValid(this)){
			mNetStatus.setVisibility(View.VISIBLE);
		}else {
			mNetStatus.setVisibility(View.GONE);
		}
		super.onResume();
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    // Only the first tab's activity is asked to redraw, and only when it is a
	    // FragmentChangeActivity. The shared options dialog is closed whichever tab is showing.
	    if(mPage.isChecked()){
	    	Activity activity = getCurrentActivity();
			if (activity instanceof FragmentChangeActivity) {
				FragmentChangeActivity mActivity = (FragmentChangeActivity) activity;
				mActivity.invalidate();
			}
	    }
	    if(OptionsOnClickListener.dia != null){
	    	OptionsOnClickListener.dia.dismiss();
	    }
	}



	/**
	 * Maps each radio id to a tab tag; ids not listed here leave the current tab as it is.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio_button0:
			mTabHost.setCurrentTabByTag(TAB_TAG_PAGE);
			break;
		case R.id.radio_button1:
			mTabHost.setCurrentTabByTag(TAB_TAG_UPDATE);
			break;
		case R.id.radio_button3:
			mTabHost.setCurrentTabByTag(TAB_TAG_NOTICE);
			break;
		case R.id.radio_button4:
			mTabHost.setCurrentTabByTag(TAB_TAG_INPUT);
			break;
		case R.id.radio_button5:
			mTabHost.setCurrentTabByTag(TAB_TAG_MORE);
			break;
		}
	}

	/**
	 * Tabs are added in this order and selected by tag, so these tags must match the ones used in
	 * onCheckedChanged. The first tab's activity class comes from AppContext.getPageActivity.
	 */
	private void setupIntent() {
		mTabHost = this.getTabHost();
		mTabHost.addTab(buildTabSpec(TAB_TAG_PAGE, R.string.main_document,
				R.drawable.icon_document,new Intent(this, AppContext.getPageActivity())));
		mTabHost.addTab(buildTabSpec(TAB_TAG_UPDATE, R.string.main_collect,
				R.drawable.icon_update, new Intent(this,UpdateActivity.class)));
		mTabHost.addTab(buildTabSpec(TAB_TAG_NOTICE, R.string.main_search,
				R.drawable.icon_notice, new Intent(this,NoticeActivity.class)));
		mTabHost.addTab(buildTabSpec(TAB_TAG_INPUT, R.string.main_input,
				R.drawable.icon_input, new Intent(this,InputActivity.class)));
		mTabHost.addTab(buildTabSpec(TAB_TAG_MORE, R.string.main_more,
				R.drawable.icon_more, new Intent(this,MoreActivity.class)));
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return mTabHost
				.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon))
				.setContent(content);
	}
	
	/**
	 * The count travels as Message.what, and the Handler is built on the UI thread so the badge is
	 * updated there. A count of 0 leaves the badge untouched; a count of 5 shows "5".
	 */
	public void loadNoticeCount() {
		final Handler handler  = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if(msg.what != 0){
					mNoticeNum.setText(String.valueOf(msg.what));
					mNoticeNum.setVisibility(View.VISIBLE);
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				int count = appContext.loadNoticeCount();
				handler.sendEmptyMessage(count);
				
			}
		}).start();
	}
	
	/**
	 * Fires on each connectivity change. It shows the banner when the network is unusable and
	 * hides it otherwise.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(SystemUtils.isNetworkValid(appContext)){
				mNetStatus.setVisibility(View.GONE);
			}else {
				mNetStatus.setVisibility(View.VISIBLE);
			}
		}
	};
	private boolean isNotifi  = false;
	
	/**
	 * Asks the server about the agent for the current account off the UI thread, then acts on the
	 * main thread. Code 0 sets the auth-agent flag to true and calls authAgent without a toast.
	 * Code -1 shows a prompt whose confirm button calls authAgent with a toast. Any other code
	 * does nothing.
	 */
	public void plumbAgent(){
		new Thread(new Runnable() {
			
			public void run() {
				final int code = AppClient.plumbAgent(appContext.getAccount());
				runOnUiThread(new Runnable() {
					
					public void run() {
						if(code == 0){
							appContext.setAuthAgent(true);
							authAgent(false);
						}else if(code==-1){
							DialogUtils.showNotify(appContext, R.string.agent_auth,R.string.auth, R.string.cancel, new DialogUtils.myOnClickListener() {
								
								@Override
								public void onClick() {
									 authAgent(true);									
								}
							});
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Calls AppClient.authAgent off the UI thread and always stores the result in AppContext.
	 * isNotify only decides whether a success or failure toast is shown.
	 */
	public void authAgent(final boolean isNotify){
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean isAuthAgent = AppClient.authAgent(appContext.getAccount());
				runOnUiThread(new Runnable() {
					
					public void run() {
						appContext.setAuthAgent(isAuthAgent);
						if(isNotify){
							if(isAuthAgent){
								SystemUtils.toastShort(MainActivity.this, R.string.auth_succ);
							}else {
								SystemUtils.toastShort(MainActivity.this, R.string.auth_failed);
							}
						}
					}
				});
			}
		}).start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.netstatus:
			// Tapping the network banner opens the system wireless settings.
			Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The exit item calls AppContext.exit, and the call still falls through to the default
		// handling.
		switch(item.getItemId()){
		case R.id.exit:
			appContext.exit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Back does not finish this activity; AppContext.startLuncher runs instead.
		appContext.startLuncher();
	}

	
}
