/*
 * Builds the options popup for one document in the beta list and carries out the action picked
 * from it: share or cancel sharing, export, move, rename or delete. The same listener instance is
 * attached to the row's options view and to every button in the popup, so onClick is entered once
 * to open the dialog and again for each choice. Long-running server calls run on plain threads,
 * and their results come back to the UI thread through runOnUiThread or a Handler. Successful
 * deletes and share cancellations are reported by broadcasting an intent that carries the list
 * position.
 */
package net.dorrovel.ddl.android.beta;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ThemeShareCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.page.PageExportActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderOperActivity;
import net.dorrovel.ddl.android.ui.page.PageMemeberActivity;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.FileUtils;
import net.dorrovel.ddl.android.utils.ImageCache;
import net.dorrovel.ddl.android.utils.ImageLoader;
import net.dorrovel.ddl.android.utils.OptionsOnClickListener;
import net.dorrovel.ddl.android.utils.SystemUtils;
import net.dorrovel.ddl.android.view.MyDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Options listener for a single document row; it keeps its own copies of the constructor values
 * for use in the beta-specific overrides.
 */
public class OptionsBetaOnClickListener extends OptionsOnClickListener {
	private Document doc;
	private String action;
	private OperateListener mOperListener;
	/**
	 * List position of the document, sent back in broadcasts and intents so the list can update
	 * that row.
	 */
	private int pos = -1;
	private AppContext appContext;
	/**
	 * True when the row lives inside a dialog, which changes how the popup's vertical offset is
	 * computed.
	 */
	private boolean isDialog = false;

	public OptionsBetaOnClickListener(Document doc, OperateListener listener,
			String action, int pos, boolean isDialog) {
		super(doc, listener, action, pos, isDialog);
		this.isDialog = isDialog;
		this.doc = doc;
		this.pos = pos;
		this.action = action;
		this.mOperListener = listener;
	}

	@Override
	public void onClick(View v) {
		// The application context is fetched lazily on the first click, because it is only
		// reachable through a View, and the operation listener is registered with it at the same
		// time.
		if (appContext == null) {
			appContext = (AppContext) v.getContext().getApplicationContext();
			appContext.setOperateListener(mOperListener);
		}
		switch (v.getId()) {
		// Tapping the row's options area opens the popup and wires its buttons back to this
		// listener.
		case R.id.options_lay:
			dia = showOptionsDia(v.getContext(),
					(CheckBox) v.findViewById(R.id.options_icon), isDialog);
			// An item that already has a share URL only offers cancelling the share. The break
			// skips the listener wiring below, so in this state only the share button responds,
			// and tapping the popup background does not dismiss it.
			if (!TextUtils.isEmpty(doc.getShareUrl())) {
				Button shareBtn = ((Button) dia
						.findViewById(R.id.options_share));
				shareBtn.setText(R.string.share_cancel);
				shareBtn.setOnClickListener(this);
				dia.findViewById(R.id.options_dele).setVisibility(View.GONE);
				dia.findViewById(R.id.options_move).setVisibility(View.GONE);
				dia.findViewById(R.id.options_rename).setVisibility(View.GONE);
				dia.findViewById(R.id.options_export).setVisibility(View.GONE);
				break;
			}
			dia.findViewById(R.id.options_layout).setOnClickListener(this);
			dia.findViewById(R.id.options_move).setOnClickListener(this);
			dia.findViewById(R.id.options_rename).setOnClickListener(this);
			dia.findViewById(R.id.options_dele).setOnClickListener(this);
			dia.findViewById(R.id.options_export).setOnClickListener(this);
			dia.findViewById(R.id.options_share).setOnClickListener(this);
			// 如果是页面或者加密文件不显示分享
			if (doc.isPage() || doc.isEncrypt()) {
				dia.findViewById(R.id.options_share).setVisibility(View.GONE);
			}
			// 如果是bundle则不显示导出和分享
			if (doc.isBundle()) {
				dia.findViewById(R.id.options_export).setVisibility(View.GONE);
				dia.findViewById(R.id.options_share).setVisibility(View.GONE);
			}
			break;
		// Tapping the popup's background layout just closes it.
		case R.id.options_layout:
			dia.dismiss();
			break;
		case R.id.options_share:// 分享或取消分享
			dia.dismiss();

			if (!TextUtils.isEmpty(doc.getShareUrl())) {
				deleteShare();
			} else {
				startShare();
			}
			break;
		case R.id.options_export:// 导出
			starExport();
			break;
		case R.id.options_move:// 移动
			startMoveOrCopy(R.string.move);
			break;
		case R.id.options_rename:// 重命名
			dia.dismiss();
			showRename();
			break;
		case R.id.options_dele:// 删除
			dia.dismiss();
			DialogUtils.showDeleNotify(appContext, doc.isPage(),
					new DialogUtils.myOnClickListener() {

						@Override
						public void onClick() {
							delete();
						}
					});
			break;
		}
	}

	/**
	 * 取消分享
	 */
	@Override
	public void deleteShare() {
		// The field dialog is dismissed here as well as in onClick, so this method can also be
		// called on its own.
		dia.dismiss();
		final Dialog loadingDialog = DialogUtils.showFileDialog(appContext,
				R.string.share_cancel_ing);
		loadingDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The server call takes a list of share ids, but this path always sends exactly
				// one.
				List<String> ids = new ArrayList<String>();
				ids.add(doc.getShareId());
				final boolean isSucc = AppClient
						.deleteShare(ids, AppContext.isBetaModel);
				// UI updates must happen on the main thread, so the result is posted through the
				// current activity.
				appContext.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						loadingDialog.dismiss();
						// On success the fragment listening for the share action updates the row
						// at pos; on failure only a toast is shown.
						if (isSucc) {
							Intent intent = new Intent(
									"net.dorrovel.ddl.android.ui.page.PageFragment.share");
							intent.putExtra("pos", pos);
							appContext.sendBroadcast(intent);
						} else {
							SystemUtils.toastShort(appContext,
									R.string.share_cancel_failed);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 分享
	 */
	@Override
	public void startShare() {
		// Pages and encrypted items are shared by inviting members instead of through the external
		// share panel.
		if (doc.isPage() || doc.isEncrypt()) {
			startActivity(PageMemeberActivity.class);
		} else {
			if (dia != null) {
				dia.dismiss();
			}
			String iconPath = getIcon();
			showShare(iconPath);
		}
	}

	@Override
	public String getIcon() {
		Bitmap bitmap;
		int id = FileUtils.getShareIcon(doc);
		bitmap = BitmapFactory.decodeResource(appContext.getResources(), id);
		File f = ImageCache.getTempCachePath(appContext);
		String iconPath = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			iconPath = f.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return iconPath;
	}

	/**
	 * 显示分享的方式
	 * 
	 * @param iconPath
	 *            分享图标的路径
	 */
	private void showShare(final String iconPath) {
		// Initialises the share library, then sets up the panel: title, the document title as
		// text, the icon, a location and dialog mode.
		ShareSDK.initSDK(appContext);
		final OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// title标题
		oks.setTitle(appContext.getString(R.string.share_title));

		// text是分享文本
		oks.setText(doc.getTitle());

		// imagePath是图片的本地路径
		oks.setImagePath(iconPath);

		// latitude是纬度信息
		oks.setLatitude(23.056082f);
		// longitude是经度信息
		oks.setLongitude(113.385710f);

		oks.setDialogMode();
		// The callback runs when the user picks a platform. The link is created first, and the
		// data for each platform is filled in only after the server answers.
		oks.setThemeShareCallback(new ThemeShareCallback() {

			@Override
			public void doShare(final HashMap<Platform, HashMap<String, Object>> shareData) {
				createShareUrl(new OnLoadedListener() {
					public void onLoaded(Object bean) {
						Map<String, String> map = (Map<String, String>) bean;
						String text = null;
						// A fetch code is appended to the text only when it is present and not the
						// literal string "null", which the server result may contain.
						if (!TextUtils.isEmpty(map.get("fetchCode")) && !"null".equals(map.get("fetchCode"))) {
							text = doc.getTitle() + "("
									+ appContext.getString(R.string.fetch_code,
											map.get("fetchCode")) + ")";
						} else {
							text = doc.getTitle();
						}
						for (Map.Entry<Platform, HashMap<String, Object>> entry : shareData.entrySet()) {
							entry.getValue().put("url", map.get("url"));
							entry.getValue().put("text", text);
							Platform platform = entry.getKey();
							// For the platform named WechatMoments, the title is also set to the
							// text.
							if(platform.getName().equals("WechatMoments")){
								entry.getValue().put("title", text);
							}
						}
						oks.share(shareData);
					}
					
				});
				
			}

		});
		// Adds two custom entries to the panel. The first, the team entry, opens member management
		// and closes the panel.
		Bitmap bitmap = BitmapFactory.decodeResource(
				appContext.getResources(), R.drawable.share_team);
		String label = appContext.getResources().getString(R.string.share_team);
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(PageMemeberActivity.class);

				oks.finish();
			}
		};
		oks.setCustomerLogo(bitmap, label, listener);
		bitmap = BitmapFactory.decodeResource(
				appContext.getResources(), R.drawable.share_link);
		label = appContext.getResources().getString(R.string.copy_link);
		// The second entry copies the link. The panel is closed right away, and the clipboard copy
		// and toast happen later, once the link request finishes.
		listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createShareUrl(new OnLoadedListener() {
					public void onLoaded(Object bean) {
						Map<String, String> map = (Map<String, String>) bean;
						String text;
						if (!TextUtils.isEmpty(map.get("fetchCode")) && !"null".equals(map.get("fetchCode"))) {
							// With a fetch code, the copied text comes from a format string that
							// combines the URL and the code; without one, only the URL is copied.
							text = appContext.getString(
									R.string.copy_link_content, map.get("url"),
									map.get("fetchCode"));
						} else {
							text = map.get("url");
						}
						SystemUtils.copy(appContext, text);
						Toast.makeText(appContext, R.string.copy_link_succ,
								Toast.LENGTH_SHORT).show();
					}
				});
				oks.finish();
			}
		};
		oks.setCustomerLogo(bitmap, label, listener);
		oks.show(appContext);
	}

	/**
	 * 创建或获取url
	 * 
	 * @param listener
	 */
	@Override
	public void createShareUrl(final OnLoadedListener listener) {
		// This local dia shadows the field, so the options popup and this progress dialog are
		// tracked separately.
		final Dialog dia = DialogUtils.showDialog(appContext,
				R.string.create_link);
		dia.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Map<String, String> result = AppClient.createShareUrl(doc
						.getItemId(), false);
				appContext.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						dia.dismiss();
						// A result without a "url" key counts as failure, and the listener is
						// never called in that case.
						if (result.containsKey("url")) {
							listener.onLoaded(result);
						} else {
							SystemUtils.toastShort(appContext,
									R.string.create_link_failed);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 显示移动、复制对话框
	 * 
	 * @param type
	 */
	@Override
	public void startMoveOrCopy(int type) {
		// Builds a placeholder root folder, titled with the team name and with rId "0", as the
		// starting point of the folder picker.
		Document docment = new Document();
		docment.setTitle(AppContext.getInstance().getTeamName());
		docment.setrId("0");
		Intent intent = new Intent(appContext, PageFolderOperActivity.class);
		// The activity is started from the application context rather than an Activity, so it
		// needs FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("doc", docment);
		// type is the string resource id passed in, for example R.string.move from onClick.
		intent.putExtra("type", type);
		// rid and parentRid identify the item being moved and its current folder.
		intent.putExtra("rid", doc.getrId());
		intent.putExtra("parentRid", doc.getParentRid());
		intent.putExtra("pos", pos);
		appContext.startActivity(intent);
		if (dia != null) {
			dia.dismiss();
		}
	}

	/**
	 * 显示重命名界面
	 */
	@Override
	public void showRename() {
		DialogUtils.showRenameDialog(appContext, doc, new ImageLoader.OnLoaded() {

			@Override
			public void onLoaded(String name) {
				rename(name);
			}
		});
	}

	/**
	 * 重命名
	 * 
	 * @param name
	 */
	@Override
	public void rename(final String name) {

		final Dialog dia = DialogUtils.showFileDialog(appContext,
				R.string.renameing);
		dia.show();
		// The Handler is bound to the thread that calls rename. Here that is the UI thread,
		// reached through the rename dialog's callback, so handleMessage can safely touch views.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				dia.dismiss();
				// Defaults to the failure text. It stays that way when the response is null or its
				// JSON cannot be parsed.
				String str = "重命名失败";
				if (msg.obj != null) {
					String json = (String) msg.obj;
					JSONObject obj;
					try {
						obj = new JSONObject(json);
						boolean result = obj.getBoolean("result");
						// On success the local document takes the title returned by the server,
						// not the name typed by the user, and the listener is told to refresh.
						if (result) {
							str = "重命名成功";
							JSONObject resObj = obj.getJSONObject("resource");
							String newName = resObj.getString("title");
							doc.setTitle(newName);
							mOperListener.oper(OPER_RENAME);
						} else {
							// On failure the server's own message is shown.
							str = obj.getString("message");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				Toast.makeText(appContext, str, Toast.LENGTH_SHORT).show();
			}
		};
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = appContext.rename(doc.getrId(), name);
				Message msg = new Message();
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 开始导出
	 */
	@Override
	public void starExport() {
		// Export opens its own activity through the inherited startActivity helper.
		startActivity(PageExportActivity.class);
	}

	/**
	 * 删除 包括Bundle 和文件
	 */
	@Override
	public void delete() {
		final Dialog dia = DialogUtils.showDialog(appContext, R.string.deleing);
		dia.show();
		final Handler handler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				dia.dismiss();
				// The toast label depends on the item kind: file, page, or otherwise Bundle.
				String type = "";
				if (doc.isFile()) {
					type = "文件";
				} else if (doc.isPage()) {
					type = "页面";
				} else {
					type = "Bundle";
				}
				super.handleMessage(msg);
				// The status returned by delePage arrives as msg.what. It can be 1 for success,
				// which broadcasts action with pos; 2 for failure; 0 for no permission; -2 for not
				// found; -1 for locked while someone edits; or -3 for already deleted. Any other
				// value only closes the progress dialog.
				switch (msg.what) {
				case 2:
					Toast.makeText(appContext, type + "删除失败",
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(appContext, "删除成功", Toast.LENGTH_SHORT)
							.show();
					Intent intent = new Intent(action);
					intent.putExtra("pos", pos);
					appContext.sendBroadcast(intent);
					break;
				case 0:
					Toast.makeText(appContext, "您没有权限进行该操作",
							Toast.LENGTH_SHORT).show();
					break;
				case -2:
					Toast.makeText(appContext, type + "不存在", Toast.LENGTH_SHORT)
							.show();
					break;
				case -1:// 页面锁定
					Toast.makeText(appContext, type + "有人在编辑，操作被锁定，不能删除",
							Toast.LENGTH_SHORT).show();
					break;
				case -3:
					Toast.makeText(appContext, type + "已被删除",
							Toast.LENGTH_SHORT).show();
					break;
				}

			}
		};
		new Thread(new Runnable() {

			@Override
			public void run() {
				int status = appContext.delePage(doc.getrId(), doc.getItemId(),
						doc.getItemType());
				handler.sendEmptyMessage(status);
			}
		}).start();

	}

	public static Dialog showOptionsDia(final Context context,
			final CheckBox box, boolean isDialog) {
		AppContext appContext = (AppContext) context.getApplicationContext();
		int heightOption = appContext.getOptionsHeight();
		int screenHeight = SystemUtils.getScreenHeight();
		int width = SystemUtils.getScreenWidth();
		int statusHeight = appContext.getStatusHeight();
		final MyDialog dia = new MyDialog(context, R.style.transparentDialog);
		dia.setCanceledOnTouchOutside(true);
		dia.setContentView(R.layout.options_beta_lay);
		View view = dia.findViewById(R.id.options_layout);

		dia.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				box.setChecked(false);
			}
		});
		Rect rect = new Rect();
		box.getGlobalVisibleRect(rect);
		// Uses the vertical centre of the checkbox on screen. Outside a dialog, the status bar
		// height is subtracted, because window offsets start below the status bar.
		int y = rect.centerY() - (isDialog ? 0 : statusHeight);
		// Flips the popup upward when it would run off the bottom of the screen. For example, with
		// a screen height of 1920 and an option height of 200, the limit is 1920 - 400 - 10 =
		// 1510, so y = 1600 becomes 1400 and the upward background is used.
		if (y > (screenHeight - heightOption * 2 - 10)) {
			y = y - heightOption;
			view.setBackgroundResource(R.drawable.options_up);
		}
		Window win = dia.getWindow();
		// Because the gravity is TOP, params.y is measured from the top edge; the width fills the
		// screen.
		win.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		win.setGravity(Gravity.RIGHT | Gravity.TOP);
		WindowManager.LayoutParams params = win.getAttributes();
		params.y = y;
		params.width = width;
		dia.show();
		return dia;
	}

}
