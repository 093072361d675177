/*
 * Shows one document's detail and the action bar around it. onCreate stores the support
 * FragmentManager in a static field and puts either a page-content fragment or a file fragment
 * into the container, depending on doc.isPage(). Each server action (star lookup, star toggle,
 * delete) runs on its own worker thread. It reports back through a Handler created on the main
 * thread, which updates the checkbox, shows a toast or finishes the screen. Share and comment open
 * other screens with the same document, copy opens a folder picker, and key presses reach a
 * PageContentFragment before the activity.
 */
package net.dorrovel.ddl.android.ui.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.app.AppManager;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.utils.DialogUtils;

public class PageDetailActivity extends FragmentActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Static and overwritten by each onCreate, so the static fragment methods act on the most
	 * recently created instance. Calling them before any onCreate finds fm null.
	 */
	private static FragmentManager fm;
	/**
	 * The last fragment placed by changeFragment; onKeyDown checks it to decide where keys go
	 * first.
	 */
	private static Fragment mFragment;
	private CheckBox mStarmark;
	private Document doc;
	private AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_detail);
		
		appContext = (AppContext) getApplicationContext();
		// Paired with finishActivity in onDestroy, so the app-wide manager drops this screen when
		// it is destroyed.
		AppManager.getAppManger().addActivity(this);
		fm = getSupportFragmentManager();
		initView();
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManger().finishActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initView() {
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setVisibility(View.INVISIBLE);

		findViewById(R.id.options_comment).setOnClickListener(this);
		findViewById(R.id.options_share).setOnClickListener(this);
		findViewById(R.id.options_dele).setOnClickListener(this);
		findViewById(R.id.options_copy).setOnClickListener(this);
		mStarmark = (CheckBox) findViewById(R.id.options_star);
		mStarmark.setOnClickListener(this);
		// Only relabels the checkbox. Server calls come from onClick, which setChecked does not
		// fire. So the setChecked calls in loadPageInfo and after a failed toggle change the label
		// without sending a new request.
		mStarmark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mStarmark.setText(R.string.removeStar);
				} else {
					mStarmark.setText(R.string.star);
				}
			}
		});
		
		doc = (Document) getIntent().getSerializableExtra("doc");
		// Pages are shown by item id and type; anything else gets the whole Document.
		if (doc.isPage()) {
			initFragment(new PageContentFragment(doc.getItemId(), doc
					.getItemType()));
		} else {
			initFragment(new PageFileFragment(doc));
		}
		loadPageInfo();
		TextView mTitleTv = ((TextView) findViewById(R.id.title_text));
		mTitleTv.setText(doc.getTitle());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public static void changeFragment(Fragment f) {
		changeFragment(f, false);
	}

	public static void initFragment(Fragment f) {
		changeFragment(f, true);
	}

	/**
	 * Both paths replace the container's fragment. Only non-initial changes go on the back stack,
	 * so Back undoes them one at a time, while the first fragment is left only by leaving the
	 * activity.
	 */
	public static void changeFragment(Fragment f, boolean isInit) {
		mFragment = f;
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.container, f);
		if (!isInit) {// 不是初始化的话，就添加进栈
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			onBackPressed();
			break;
		case R.id.options_share:
			startShare();
			break;
		case R.id.options_dele:
			DialogUtils.showDeleNotify(this, doc.isPage(),
					new DialogUtils.myOnClickListener() {
						@Override
						public void onClick() {
							delete();
						}
					});
			break;
		case R.id.options_comment:
			startComment();
			break;
		case R.id.options_star:
			changeStarmark(mStarmark.isChecked());
			break;
		case R.id.options_copy:
			starCopy();
			break;
		}
	}
	public void startShare(){
		Intent intent = new Intent(this,PageMemeberActivity.class);
		intent.putExtra("doc", doc);
		// A negative request code makes this behave like startActivity, so no result comes back to
		// this activity.
		startActivityForResult(intent, -1);
	}
	public void startComment(){
		Intent intent = new Intent(this, PageCommentActivity.class);
		intent.putExtra("doc", doc);
		startActivity(intent);
	}
	public void starCopy(){
		// The folder picker gets a new Document titled with the team name, with rId "0", as its
		// starting folder. The document being copied is identified only by its rId in the "rid"
		// extra; "type" selects the copy action and "pos" is -1.
		Document docment = new Document();
		docment.setTitle(AppContext.getInstance().getTeamName());
		docment.setrId("0");
		Intent intent = new Intent(appContext,PageFolderOperActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("doc", docment);
		intent.putExtra("type", R.string.copy);
		intent.putExtra("rid", doc.getrId());
		intent.putExtra("pos", -1);
		startActivity(intent);
	}
	public void loadPageInfo(){
		
		
		final Handler handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				Object obj = msg.obj;
				// The boxed flag from the worker turns the checkbox on or off, and through the
				// listener in initView this also sets its label.
				if(obj != null){
					boolean isMark = (Boolean)obj;
					mStarmark.setChecked(isMark);
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isMark = appContext.isMark(doc.getItemId(), doc.getItemType());
				Message msg = new Message();
				msg.obj = isMark;
				handler.sendMessage(msg);
			}
		}).start();	
	}
	public void delete() {
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// A noun for the document kind, used to prefix the messages for codes -3, -1 and
				// -2.
				String type = doc.isFile() ? "文件" : ((doc.isPage()) ? "页面"
						: "Bundle");
				super.handleMessage(msg);
				// Status codes: 0 means no permission, 1 deleted, -3 already deleted, -1 locked
				// because someone is editing, and -2 not found. Any other value shows nothing.
				switch (msg.what) {
				case 0:
					Toast.makeText(appContext, "您没有权限进行该操作",
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(appContext, "删除成功", Toast.LENGTH_SHORT)
							.show();
					// Set before finish so the calling screen receives RESULT_OK.
					setResult(RESULT_OK);
					finish();
					break;
				case -3:
					Toast.makeText(appContext, type + "已被删除", Toast.LENGTH_SHORT)
							.show();
					break;
				case -1:
					Toast.makeText(appContext,
							type + "有人在编辑，操作被锁定，不能删除", Toast.LENGTH_SHORT)
							.show();
					break;
				case -2:
					Toast.makeText(appContext, type + "不存在", Toast.LENGTH_SHORT)
							.show();
					break;
				}
			};
		};
		new Thread(new Runnable() {

			@Override
			public void run() {
				int status = appContext.delePage(doc.getrId(),
						doc.getItemId(), doc.getItemType());
				handler.sendEmptyMessage(status);
			}
		}).start();
	}

	/**
	 * isChecked is the state the click has already given the checkbox, that is, the requested star
	 * state.
	 */
	public void changeStarmark(final boolean isChecked) {

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Object obj = msg.obj;
				if (obj != null) {
					boolean result = (Boolean) obj;
					if (result) {
						Toast.makeText(appContext,
								(isChecked ? "标记星标成功" : "移除星标成功"),
								Toast.LENGTH_SHORT).show();
					} else {
						// On failure the checkbox goes back to its state before the click, and the
						// listener restores the matching label.
						mStarmark.setChecked(!isChecked);
						Toast.makeText(appContext,
								(isChecked ? "标记星标失败" : "移除星标失败"),
								Toast.LENGTH_SHORT).show();
					}
				}
			};
		};
		new Thread(new Runnable() {
			public void run() {
				boolean result = false;
				// Checked adds a star and unchecked removes one; both calls take the same three
				// document fields.
				if (isChecked)
					result = appContext.addStarmark(doc.getrId(),doc.getItemId(), 
							doc.getItemType());
				else
					result = appContext.deleStarmark(doc.getrId(),
							doc.getItemId(), doc.getItemType());
				Message msg = new Message();
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A content fragment gets the key first. If it consumes it, returning true stops the
		// activity's default handling, such as Back closing the screen.
		if (mFragment instanceof PageContentFragment) {
			PageContentFragment f = ((PageContentFragment) mFragment);
			if (f.onKeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
