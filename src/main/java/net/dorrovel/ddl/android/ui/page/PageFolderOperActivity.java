/*
 * Reuses the folder browser as a destination picker, acting on the operation named by the "type"
 * intent extra: returning the chosen folder, uploading files, or moving or copying the item "rid"
 * into the folder shown. Network calls run on worker threads, and their JSON replies are handled
 * on main-thread Handlers that toast the outcome. Creating a folder or copying/moving into the
 * caller's own folder (parentRid) sets isRefresh, which makes the code report -1 through
 * appContext.oper instead of the item's position.
 */
package net.dorrovel.ddl.android.ui.page;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.ProgressEntity;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.ImageLoader;
import net.dorrovel.ddl.android.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件夹选择，文件拷贝
 * 
 */
public class PageFolderOperActivity extends PageFolderActivity {

	/**
	 * True only when type is R.string.move; it chooses between move and copy for both the call and
	 * the messages.
	 */
	boolean isMove = false;

	private TextView mOptionTv;

	/**
	 * 操作类型
	 */
	private int type;

	/**
	 * 当前操作项目的Id
	 */
	private String rid;

	/**
	 * Position of the operated item, from the intent; it is reported through appContext.oper after
	 * a move.
	 */
	private int pos = -1;

	/**
	 * Set when a folder is created or an item lands in the parentRid folder; after that, -1 is
	 * reported through oper instead of pos.
	 */
	private boolean isRefresh = false;

	String parentRid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowOptions(false);
		((ImageButton) findViewById(R.id.title_right))
				.setImageResource(R.drawable.icon_menu_add_folder);
		findViewById(R.id.folder_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.folder_cancle).setOnClickListener(this);
		mOptionTv = (TextView) findViewById(R.id.folder_option);
		mOptionTv.setOnClickListener(this);
		Intent intent = getIntent();
		type = intent.getIntExtra("type", -1);
		rid = intent.getStringExtra("rid");
		parentRid = intent.getStringExtra("parentRid");
		pos = intent.getIntExtra("pos", -1);
		// type is a string resource id that also labels the option button; -1 (missing) leaves the
		// label unchanged.
		if (type != -1) {
			if (type == R.string.move) {
				isMove = true;
			}
			mOptionTv.setText(type);
		}
		findViewById(R.id.folder_split).setVisibility(View.GONE);
		findViewById(R.id.text_header).setVisibility(View.VISIBLE);
	}

	@Override
	public void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.folder_option:
			// Returns the chosen folder's id and name (null at the root) along with the whole
			// trail and the path-to-id map.
			if (type == R.string.selected) {// 选中
				Intent intent = new Intent();
				intent.putExtra("folderId", getCurrentRid());
				intent.putExtra("folderName", getCurrentName());
				intent.putExtra("paths", paths);
				intent.putExtra("pathId", pathId);
				setResult(RESULT_OK, intent);
				finish();
			} else if (type == R.string.upload) {
				upload();
			} else {// 确认移动/复制
				operate();
			}

			break;
		case R.id.folder_cancle:
			// Cancelling an upload still reports RESULT_OK.
			if (type == R.string.upload) {
				setResult(RESULT_OK);
				finish();
			} else {
				// If a folder was created in the caller's folder, -1 is sent through oper before
				// leaving.
				if (isRefresh) {
					appContext.oper(-1);
				}
				onBackPressed();
			}
		default:
			break;
		}
	}

	@Override
	public void onClickTitleRiht() {
		DialogUtils.showCreateFolderDialog(appContext,
				new ImageLoader.OnLoaded() {
					public void onLoaded(String fileName) {
						createFolder(fileName);
					};
				});
	}

	@Override
	public int loadData(List<Document> list, String rid, boolean isMore) {
		// Uses the intent's team code, falling back to the current team.
		String teamCode = getIntent().getStringExtra("teamcode");
		if (teamCode == null) {
			teamCode = AppContext.getInstance().getTeamCode();
		}
		return appContext.loadFolder(list, teamCode, rid);
	}

	/*** 上传文件 */
	public void upload() {
		// This local list of file paths, from the "path" extra, hides the inherited paths trail
		// inside this method.
		final List<String> paths = getIntent().getStringArrayListExtra("path");
		final int state;
		// The network state is read once, before the thread starts, and decides the initial upload
		// state.
		if (SystemUtils.isNetworkValid(getApplicationContext())) {
			state = ProgressEntity.STATE_PREPARE;
		} else {
			state = ProgressEntity.STATE_WAIT_NET;
		}
		final String teamCode = getIntent().getStringExtra("teamcode");
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppContext.getInstance().upload(getCurrentRid(), paths,
						teamCode, state);
				// finish must run on the main thread, so it is posted there after the upload call
				// returns.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}).start();

	}

	/**
	 * 创建文件夹
	 */
	public void createFolder(final String fileName) {
		final Dialog dia = DialogUtils.showFileDialog(appContext,
				R.string.creating);
		dia.show();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				dia.dismiss();
				// Kept when the reply is null or cannot be parsed as JSON.
				String message = "创建失败";
				if (msg.obj != null) {
					String value = (String) msg.obj;
					try {
						JSONObject json = new JSONObject(value);
						boolean result = json.getBoolean("result");
						if (result) {
							message = "创建成功";
							JSONObject jsonObj = json.getJSONObject("resource");
							Document doc = Document.parse(jsonObj);

							PageFolderOperActivity.this.addData(doc);
							// The new folder is shown at once; creating it inside the parentRid
							// folder means the caller's list needs a refresh.
							if (getCurrentRid().equals(
									PageFolderOperActivity.this.parentRid)) {
								isRefresh = true;
							}

						} else {
							message = json.getString("message");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(PageFolderOperActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				String rid = getCurrentRid();
				String value = appContext.createFolder(rid, fileName);
				Message msg = new Message();
				msg.obj = value;
				handler.sendMessage(msg);
			}
		}).start();

	}

	/**
	 * 文件移动复制移动及复制
	 */
	public void operate() {
		final Dialog dia = DialogUtils.showFileDialog(appContext,
				isMove ? R.string.movine : R.string.copying);
		dia.show();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				dia.dismiss();
				if (msg.obj != null) {
					String value = (String) msg.obj;
					// Shown when the reply gives no message, or is not JSON (for example "403").
					String failed = getString(isMove ? R.string.move : R.string.copy) + "失败";
					try {
						JSONObject json = new JSONObject(value);
						boolean result = json.getBoolean("result");
						String message = json.optString("message", failed);
						Toast.makeText(
								PageFolderOperActivity.this,
								result ? getString((isMove ? R.string.move
										: R.string.copy))
										+ "成功"
										: message, Toast.LENGTH_SHORT).show();
						if (result) {
							if (getCurrentRid().equals(parentRid)) {
								isRefresh = true;
							}
							finish();
							// A move into another folder reports pos; any move or copy into
							// parentRid reports -1; a copy elsewhere reports nothing.
							if (isMove || isRefresh) {
								appContext.oper((isRefresh) ? -1 : pos);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(PageFolderOperActivity.this, failed, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				if (isMove) {
					// rid is the item being acted on, and getCurrentRid() is the destination
					// folder.
					result = appContext.move(rid, getCurrentRid());
				} else {
					result = appContext.copy(rid, getCurrentRid());
				}
				Message msg = new Message();
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();

	}

}
