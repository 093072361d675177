/*
 * Lists the teams the user can pick and acts on the pick in one of two modes. With no "path"
 * extra, a pick stores that team and starts MainActivity. With a "path" list, the screen works as
 * a team chooser: a pick opens PageFolderOperActivity to upload those paths, and a RESULT_OK
 * coming back closes this screen too. onCreate reads the extras, builds the title and list, then
 * loads teams on a worker thread whose handler appends them to the data list behind the adapter.
 */
package net.dorrovel.ddl.android.ui.more;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.CopyAdapter;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.Team;
import net.dorrovel.ddl.android.ui.page.PageFolderOperActivity;
import net.dorrovel.ddl.android.view.MyPullToRefreshListView;

/**
 * 切换团队
 */
public class SwitchTeamActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Values for the "type" extra; TYPE_SHARE replaces whatever type was sent whenever a "path"
	 * list arrives.
	 */
	public static int TYPE_UPDATE =1;
	public static int TYPE_NOTICE =2;
	public static int TYPE_SHARE =-2;
	private AppContext appContext;
	private CopyAdapter mAdapter;
	private List<Team> data = new ArrayList<Team>();	
	private ArrayList<String> sharePath;
	/**
	 * Set in switchTeam from the app-wide isShowAnimal flag so that onPause plays the back
	 * transition as MainActivity takes over.
	 */
	boolean isShowAnimal=false;
	/**
	 * Stays -1 when no "type" extra is given; it is handed to the adapter and forwarded to
	 * MainActivity on a switch.
	 */
	private int type=-1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doc_lay);
		type =getIntent().getIntExtra("type", -1);
		sharePath =getIntent().getStringArrayListExtra("path");
		// A share list overrides the type read from the intent, so the adapter is built in share
		// mode.
		if (sharePath!=null){
			type=TYPE_SHARE;
		}
		appContext = (AppContext)getApplicationContext();
		initTitle();
		initView();
		loadTeams();
	}
	
	/**
	 * 初始化头部
	 */
	public void initTitle(){
		findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
		findViewById(R.id.title_left).setOnClickListener(this);
		TextView mTitleTv = (TextView) findViewById(R.id.title_text);
		if (sharePath!=null){
			mTitleTv.setText(R.string.selectTeam);
		}else{
			mTitleTv.setText(R.string.switchTeam);
		}
	}
	
	/**
	 * 初始化View
	 */
	public void initView(){
		final MyPullToRefreshListView refreshLv= (MyPullToRefreshListView)findViewById(R.id.doc_lv);
		refreshLv.setHeaderGone();
		refreshLv.setOnItemClickListener(this);
		refreshLv.setOnRefreshListener(new MyPullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Pull to refresh does not reload anything; it only ends the refresh state at
				// once.
				refreshLv.onRefreshComplete();
			}
		});
		// The adapter wraps the data list itself, which is empty here and filled later by the
		// handler in loadTeams.
		mAdapter = new CopyAdapter(this, data, type);
		mAdapter.setModel(false);
		refreshLv.setAdapter(mAdapter);
	}
	
	/**
	 * 加载团队信息
	 */
	public void loadTeams(){
		// Created from onCreate on the UI thread, so handleMessage runs there; it appends to data
		// without clearing it.
		final Handler handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				Object obj =msg.obj;
				if(obj!=null){
					@SuppressWarnings("unchecked")
					List<Team> teams = (List<Team>)obj;
					data.addAll(teams);
					if(mAdapter!=null){
						mAdapter.notifyDataSetChanged();
					}
				}
			};
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Team> teams = appContext.loadTeams();
				// When the personal entry is enabled, its label uses the user name if one is set,
				// otherwise the first loaded team's display name; with neither, no entry is added.
				if(AppContext.isShowMeePo){
					String displayName=null;
					if(AppContext.getUserName()!=null){
						displayName= getString(R.string.meepo, AppContext.getUserName());
					}else if(teams.size()>0){
						Team temp= teams.get(0);
						displayName= getString(R.string.meepo_team,temp.getDisplayName());
					}
					if (displayName!=null){
						Team team=new Team();
						// The entry's name is the value of getAccount() with "_pan" appended.
						// switchTeam compares this name against the current team code.
						team.setName(AppContext.getInstance().getAccount()+"_pan");
						team.setDisplayName(displayName);
						team.setBeta(true);
						team.setPersonal(true);
						// Inserted at index 0 so the beta, personal entry heads the list.
						teams.add(0,team);
					}
				}
				Message msg = new Message();
				msg.obj=teams;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	@Override
	protected void onPause() {
		if (isShowAnimal){
			overridePendingTransition(R.anim.back_enter,R.anim.back_exit);
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.title_left:
				onBackPressed();
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// A result is set only when there are at least two entries. It carries the display name of
		// the entry at index 1. It is set before the screen finishes, which sends it.
		if (data.size()>1){
			Team team =data.get(1);
			Intent intent =new Intent();
			intent.putExtra("teamName", team.getDisplayName());
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
		// The app-wide flag set by the opening screen is consumed here, so the exit plays the back
		// animation once and the flag does not carry over to later screens.
		if(AppContext.isShowAnimal){
			overridePendingTransition(0,R.anim.back_exit);
			AppContext.isShowAnimal=false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// List positions run one ahead of the adapter, so position 1 is adapter item 0.
		Team team = mAdapter.getItem(pos - 1);
		// The mode depends on sharePath alone: either switch the app's team, or upload the shared
		// paths using the picked team's name as the team code.
		if(sharePath==null){
			switchTeam(team);
		}else{
			uploadFolder(team.getName());
		}
	}
	
	/**
	 * 切换团队
	 * @param team
	 */
	public void switchTeam(Team team){
		// The beta flag is copied from the picked entry before the same-team check, so it changes
		// even when the switch is refused.
		AppContext.isBetaModel = team.isBeta();
		if(team.getName().equals(appContext.getTeamCode())){
			Toast.makeText(appContext, "您所选择的为当前团队，不能切换", Toast.LENGTH_SHORT).show();
		}else{
			// Moves the app-wide animation flag into this screen so that onPause applies it as
			// this screen leaves.
			if(AppContext.isShowAnimal){
				isShowAnimal=true;
				AppContext.isShowAnimal=false;
			}
			// The team is stored before MainActivity starts, and clearTask is called only after
			// MainActivity has been started.
			appContext.setTeam(team);
			Intent intent = new Intent(this,MainActivity.class);
			intent.putExtra("type", type);
			startActivity(intent);
			appContext.clearTask();
		}
	}
	
	/**
	 * 上传文件至所选团队
	 */
	public void uploadFolder(String teamCode){
		// A document titled with the current team name and an rId of "0" is passed as "doc",
		// together with the shared paths and the picked team code; "type" carries the upload
		// string resource id.
		Document docment = new Document();
		docment.setTitle(AppContext.getInstance().getTeamName());
		docment.setrId("0");
		Intent intent = new Intent(this,PageFolderOperActivity.class);
		intent.putExtra("doc", docment);
		intent.putStringArrayListExtra("path", sharePath);
		intent.putExtra("teamcode", teamCode);
		intent.putExtra("type", R.string.upload);
		startActivityForResult(intent, 12);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked: any RESULT_OK, such as one from the upload screen,
		// closes this chooser.
		if (resultCode==RESULT_OK){
			finish();
		}
	}
	
}
