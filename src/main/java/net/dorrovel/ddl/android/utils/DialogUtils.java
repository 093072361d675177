/*
 * Static helpers that build the app's Android dialogs: loading and progress windows, yes/no
 * notices, name-entry prompts for files and folders, a positioned edit menu and a certificate-key
 * prompt. Some methods only build the dialog and return it, and the caller must show it. The
 * notice, prompt and menu methods show the dialog themselves. Every dialog window is typed as a
 * system alert, and many are built on the application context or on the activity held by
 * AppManager rather than on the caller's context. The name and key prompts stay open after a bad
 * entry because setDialogDismissEnable flips the dialog's showing flag; setDialog's Cancel button
 * and key listener set it back.
 */
package net.dorrovel.ddl.android.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.app.AppManager;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.utils.ImageLoader.OnLoaded;
import net.dorrovel.ddl.android.view.MyDialog;

public class DialogUtils {
	/**
	 * Upper limit, in characters, on names accepted by showCreateFolderDialog and
	 * showRenameDialog; a 251-character name is refused with a toast that quotes this value.
	 */
	public static int MAX_FOLDER_LENGTH = 250;
	/**
	 * Count of failed key attempts, shared by every certificate-key dialog. The second consecutive
	 * failure starts a certificate reload. The count returns to zero on Cancel or after that
	 * reload's retry.
	 */
	static int DECRYPT_ERROR = 0;

	/**
	 * 显示loading提示框
	 */
	public static Dialog showLoadingDialog(Context context) {
		// Returns the dialog unshown; the caller decides when to show it and when to dismiss it.
		return showDialog(context, R.string.loading);
	}

	/**
	 * Both wrappers put a fixed action text in front of fileType to form the title, and return the
	 * progress dialog unshown.
	 */
	public static ProgressDialog showOpenFileDia(Context context, String fileType, myOnClickListener listener) {
		return showProgressDia(context, fileType, "正在打开文件", listener);
	}
	public static ProgressDialog showExportFileDia(Context context, String fileType, myOnClickListener listener) {
		return showProgressDia(context, fileType, "正在导出文件", listener);
	}

	/**
	 * Builds a horizontal, determinate progress dialog that the platform cannot cancel. The only
	 * ways out are the Cancel button and the key listener, and both call listener.onClick, so the
	 * caller is responsible for stopping the work and dismissing.
	 */
	public static ProgressDialog showProgressDia(Context context, String fileType, String type, myOnClickListener listener) {
		ProgressDialog dia = new ProgressDialog(context);
		dia.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dia.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_drawable));
		dia.setTitle(type+fileType);
		dia.setButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onClick();
			}
		});
		dia.setIndeterminate(false);
		dia.setCancelable(false);
		// Calls listener.onClick for any key event and returns true, so the dialog does none of
		// its own key handling, such as closing on Back.
		dia.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				listener.onClick();
				return true;
			}
		});
		// The system alert type lets the window be added without an activity's window token, which
		// is what allows dialogs built on non-activity contexts here to show.
		dia.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		return dia;
	}

	/**
	 * 显示loading提示框
	 */
	public static Dialog showDialog(Context context, int stringId) {
		// The text from stringId is written into the layout's loading_text view; stringId must be
		// a string resource.
		Dialog dia = new Dialog(context, R.style.transparentDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.loading_lay, null);
		((TextView) view.findViewById(R.id.loading_text)).setText(stringId);
		dia.setContentView(view);
		dia.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		return dia;
	}

	/**
	 * 显示loading提示框
	 */
	public static Dialog showFileDialog(Context context, int id) {
		Dialog dia = new Dialog(context, R.style.transparentDialog);
		// Unlike showDialog, a touch outside does not close this one, and the text is drawn black
		// over a content background set here.
		dia.setCanceledOnTouchOutside(false);
		View view = LayoutInflater.from(context).inflate(R.layout.loading, null);
		TextView mText = ((TextView) view.findViewById(R.id.listview_foot_more));
		mText.setText(id);
		mText.setTextColor(context.getResources().getColor(R.color.black));
		view.setBackgroundResource(R.drawable.dialog_content_bg);
		dia.setContentView(view);
		dia.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		return dia;
	}

	/**
	 * 显示启动页
	 */
	public static Dialog showStartDialog(Context context) {
		Dialog dia = new Dialog(context, R.style.transparentDialog);
		// Reuses the about layout as a start screen: the version view is hidden and the image gets
		// the start drawable.
		View view = LayoutInflater.from(context).inflate(R.layout.about, null);
		view.findViewById(R.id.version).setVisibility(View.GONE);
		((ImageView) view.findViewById(R.id.about)).setBackgroundResource(R.drawable.start);
		dia.setContentView(view);
		dia.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		return dia;
	}

	/**
	 * 显示搜索框
	 */
	public static Dialog showSearchDialog(Context context) {
		// The window attributes get top gravity and the full screen width; the dialog is returned
		// unshown.
		int width = SystemUtils.getScreenWidth();
		Dialog dia = new Dialog(context, R.style.dialog);
		dia.setContentView(R.layout.search_lay);
		Window win = dia.getWindow();
		win.setGravity(Gravity.TOP);
		WindowManager.LayoutParams params = win.getAttributes();
		params.width = width;
		return dia;
	}

	/**
	 * 显示列表对话框
	 */
	public static Dialog showListviewDialog(Context context, List<Map<String, Object>> data) {
		Dialog dia = new Dialog(context, R.style.dialog);
		dia.setContentView(R.layout.dialog_list);
		ListView mLv = (ListView) dia.findViewById(R.id.dia_lv);
		// Each map in data supplies a "name" value for item_name and an "icon" value for item_icon
		// in one dialog_item row. No item click listener is attached here.
		SimpleAdapter adapter = new SimpleAdapter(context, data, R.layout.dialog_item, new String[] { "name", "icon" }, new int[] { R.id.item_name, R.id.item_icon });
		mLv.setAdapter(adapter);
		dia.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		return dia;
	}

	/**
	 * 显示删除提示框
	 */
	public static void showDeleNotify(Context context, boolean isPage, myOnClickListener onclick) {
		// The message names a page when isPage is true and a file otherwise; the notice uses the
		// default sure/cancel buttons.
		showNotify(context, "确定删除此" + (isPage ? "页面" : "文件"), onclick);
	}

	/**
	 * 显示注销提示框
	 */
	public static void showLoginOutNotify(Context context, myOnClickListener onclick) {
		showNotify(context, "确定注销登录", onclick);
	}

	/**
	 * 显示清除缓存提示框
	 */
	public static void showCleanCacheNotify(Context context, myOnClickListener onclick) {
		showNotify(context, "确定清除缓存数据", onclick);
	}

	/**
	 * 显示放弃操作提示框
	 */
	public static void showGiveUpNotify(Context context, myOnClickListener onclick) {
		showNotify(context, "您上次的录音文件未上传，是否舍弃", onclick);
	}

	/**
	 * 显示文件正在下载舍弃提示框
	 */
	public static void showGiveUpExportNotify(Context context, myOnClickListener onclick) {
		showNotify(context, "文件正在下载,是否舍弃", onclick);
	}

	/**
	 * 显示离开并删除未上传文件提示框
	 */
	public static void showDeleAudioNotify(Context context, myOnClickListener onclick) {
		// These use leave/cancel buttons and, unlike the plain notices, do not close when the user
		// touches outside.
		showLNotify(context, "您的文件未上传，离开后将被删除，是否离开", onclick);
	}

	/**
	 * 显示退出录音提示框
	 */
	public static void showCancleRecordNotify(Context context, myOnClickListener onclick) {
		showLNotify(context, "您当前正在录音，离开后将停止录音并删除录音文件，是否离开", onclick);
	}

	/**
	 * 显示提示框离开
	 */
	public static void showLNotify(Context context, String msg, myOnClickListener onClikListener) {
		showNotify(context, msg, R.string.leave, R.string.cancel, false, onClikListener);
	}

	/**
	 * 显示提示框
	 */
	public static void showNotify(Context context, String msg, myOnClickListener onClikListener) {
		// Default notice: sure and cancel buttons, and it closes on an outside touch. Closing that
		// way calls neither callback.
		showNotify(context, msg, R.string.sure, R.string.cancel, true, onClikListener);
	}

	/**
	 * 显示提示框
	 */
	public static AlertDialog showNotify(Context context, int msg, int posBtn, int negaBtn, myOnClickListener onClikListener) {
		return showNotify(context, context.getString(msg), posBtn, negaBtn, true, onClikListener);
	}

	/**
	 * 显示提示框
	 */
	public static AlertDialog showNotify(Context context, int msg, int posBtn, int negaBtn, boolean isCancelOnTouch, myOnClickListener onClikListener) {
		return showNotify(context, context.getString(msg), posBtn, negaBtn, isCancelOnTouch, onClikListener);
	}

	/**
	 * 显示提示框
	 */
	public static AlertDialog showNotify(Context context, String msg, int posBtn, int negaBtn, boolean isCancelOnTouch, myOnClickListener onClikListener) {
		// Built on the application context, which has no window token, so the system alert type
		// set below is what lets it be shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(context.getApplicationContext());
		builder.setTitle(msg);
		builder.setNegativeButton(negaBtn, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onClikListener.onClickCancel();
			}
		});
		builder.setPositiveButton(posBtn, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onClikListener.onClick();
			}
		});
		AlertDialog noticeDialog = builder.create();
		noticeDialog.setCanceledOnTouchOutside(isCancelOnTouch);
		noticeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// Shown here and also returned, so callers can dismiss it themselves.
		noticeDialog.show();
		return noticeDialog;
	}

	/**
	 * 显示wifi提示框
	 */
	public static void showWifiNotify(Context context, onClickListener onclick) {
		// Forces a choice: neither an outside touch nor Back closes it, so exactly one callback
		// fires. The positive button reports "wifi", and the negative button reports an empty type
		// string.
		AlertDialog.Builder builder = new AlertDialog.Builder(context.getApplicationContext());
		builder.setTitle(R.string.wifi_notify);
		builder.setPositiveButton(R.string.only_wifi, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onclick.onClick("wifi");
			}
		});
		builder.setNegativeButton(R.string.not_wifi, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onclick.onClick("");
			}
		});
		AlertDialog noticeDialog = builder.create();
		noticeDialog.setCanceledOnTouchOutside(false);
		noticeDialog.setCancelable(false);
		noticeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		noticeDialog.show();
	}

	/**
	 * 显示编辑菜单
	 */
	public static Dialog showOptionsDia(Context context, final CheckBox box, boolean isDialog) {
		// Places an options popup level with the checkbox. Any way of dismissing the popup
		// unchecks box again.
		AppContext appContext = (AppContext) context.getApplicationContext();
		int optionsHeight = appContext.getOptionsHeight();
		int height = SystemUtils.getScreenHeight();
		int width = SystemUtils.getScreenWidth();
		int statusHeight = appContext.getStatusHeight();
		MyDialog dia = new MyDialog(context, R.style.transparentDialog);
		dia.setCanceledOnTouchOutside(true);
		dia.setContentView(R.layout.options_lay);
		View view = dia.findViewById(R.id.options_layout);
		dia.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				box.setChecked(false);
			}
		});
		Rect r = new Rect();
		box.getGlobalVisibleRect(r);
		// Screen coordinates include the status bar, so its height is subtracted unless the caller
		// is itself a dialog. Example: centre 1000, status bar 50, screen 1280, options height 200
		// gives y = 950. That exceeds 1280 - 400 - 10 = 870, so the menu moves up 200 to 750 and
		// uses the upward background.
		int y = r.centerY() - (isDialog ? 0 : statusHeight);
		if (y > height - optionsHeight * 2 - 10) {
			y -= optionsHeight;
			view.setBackgroundResource(R.drawable.options_up);
		}

		Window win = dia.getWindow();
		win.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// Top-right gravity makes params.y an offset from the top of the screen.
		win.setGravity(Gravity.TOP | Gravity.RIGHT);
		WindowManager.LayoutParams params = win.getAttributes();
		params.y = y;
		params.width = width;
		dia.show();
		return dia;
	}

	/**
	 * 显示文件已存在
	 */
	public static void showFileExistDia(Context context, String path, final OnLoaded onLoaded) {
		// Reports the choice as "rename" or "cover" through onLoaded. Cancel has no listener and
		// closes without a callback. Unlike the notices, this dialog is built on the caller's
		// context.
		Builder builder = new Builder(context);
		AlertDialog dia = builder.setTitle("文件已存在").setMessage(path + "已存在").setPositiveButton(R.string.rename, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onLoaded.onLoaded("rename");
			}
		}).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.cover, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onLoaded.onLoaded("cover");
			}
		}).create();
		dia.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dia.show();
	}

	/**
	 * 重命名文件对话框
	 */
	public static void showRenameFileDialog(final Context context, final String path, String fileName, final OnLoaded onLoaded) {
		final View lay = getCreateFolderView(context);
		final EditText edit = (EditText) lay.findViewById(R.id.et_filepath);
		Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.rename).setView(lay).setPositiveButton(R.string.sure, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Blocking dismissal first means any failed check below leaves the dialog open
				// with a toast.
				setDialogDismissEnable(dialog, false);
				String name = edit.getText().toString();
				if ("".equals(name.trim())) {
					SystemUtils.ToastTop(context, "文件名称不能为空");
				} else {
					// Example: path "/sdcard/docs" and name "a" check /sdcard/docs/a.
					File file = new File(path + "/" + name);
					if (file.exists()) {
						SystemUtils.ToastTop(context, "重命名的文件已存在");
					} else {
						// 试建同名目录来检验名称是否合法
						if (file.mkdir()) {
							// Dismissal is re-enabled only once the probe directory was made, and
							// the directory is deleted again before the name goes to onLoaded.
							setDialogDismissEnable(dialog, true);
							file.delete();
							onLoaded.onLoaded(name);
						} else {
							SystemUtils.ToastTop(context, "文件名称不得包含特殊字符");
						}
					}
				}
			}
		});
		setDialog(builder);
	}

	/**
	 * 创建文件夹对话框
	 */
	public static void showFolderDialog(final Context context, final String path) {
		// Makes the folder itself, creating any missing parents. It then broadcasts the folder's
		// absolute path under the action below and closes the dialog.
		final View lay = getCreateFolderView(context);
		final EditText edit = (EditText) lay.findViewById(R.id.et_filepath);
		Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.createFolder).setView(lay);
		builder.setPositiveButton(R.string.create, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setDialogDismissEnable(dialog, false);
				String name = edit.getText().toString();
				if ("".equals(name.trim())) {
					SystemUtils.ToastTop(context, "文件夹名称不能为空");
				} else {
					File file = new File(path + "/" + name);
					if (!file.exists()) {
						if (file.mkdirs()) {
							setDialogDismissEnable(dialog, true);
							SystemUtils.ToastTop(context, "文件夹创建成功");
							context.sendBroadcast(new Intent("ner.dorrovel.ddl.android.folder").putExtra("path", file.getAbsolutePath()));
							dialog.dismiss();
						} else {
							SystemUtils.ToastTop(context, "文件夹创建失败");
						}
					} else {
						SystemUtils.ToastTop(context, "文件夹已存在");
					}
				}
			}
		});
		setDialog(builder);
	}

	@SuppressLint("NewApi")
	public static void showCreateFolderDialog(final Context ctx, final OnLoaded onLoaded) {
		final View lay = getCreateFolderView(ctx);
		final EditText edit = (EditText) lay.findViewById(R.id.et_filepath);
		// Only validates the name and hands it back; no folder is made here. The input view is
		// built on ctx, but the dialog is built on the activity from AppManager, with the holo
		// style from API 11 on.
		Context context = AppManager.getAppManger().getActivity();
		Builder builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(context, R.style.dialog_holo);
		} else {
			builder = new AlertDialog.Builder(context);
		}
		builder.setTitle(R.string.createFolder).setView(lay);
		builder.setPositiveButton(R.string.create, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setDialogDismissEnable(dialog, false);
				String name = edit.getText().toString();
				if ("".equals(name.trim())) {
					SystemUtils.ToastTop(context, "文件名称不能为空");
				} else if (name.length() > MAX_FOLDER_LENGTH) {
					SystemUtils.ToastTop(context, "文件名称过长,请控制在" + MAX_FOLDER_LENGTH + "字符以内");
				} else {
					setDialogDismissEnable(dialog, true);
					dialog.dismiss();
					onLoaded.onLoaded(name);
				}
			}
		});
		setDialog(builder);
	}

	@SuppressLint("NewApi")
	public static void showRenameDialog(final Context ctx, final Document doc, final OnLoaded onLoaded) {
		final Context context = AppManager.getAppManger().getActivity();
		final View lay = getCreateFolderView(ctx);
		final EditText edit = (EditText) lay.findViewById(R.id.et_filepath);
		String name = doc.getTitle();
		// Example for a non-bundle file titled "report.pdf.dsf": the ".dsf" is removed, extension
		// becomes ".pdf", the field shows "report", and confirming "notes" returns "notes.pdf".
		if (name.endsWith(".dsf")) {
			name = name.replace(".dsf", "");
		}
		// Only a file's extension (as written) is kept aside; pages and names without a dot have none.
		final String extension = doc.isFile() && name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
		if (!doc.isBundle()) {
			name = name.substring(0, name.length() - extension.length());
		}
		edit.setText(name);
		// The caret goes to the end and focus is requested, so the keyboard forced visible below
		// edits the name straight away.
		edit.setSelection(edit.getText().length());
		edit.requestFocus();
		Builder builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(context, R.style.dialog_holo);
		} else {
			builder = new AlertDialog.Builder(context);
		}
		builder.setTitle(R.string.rename).setView(lay);
		builder.setPositiveButton(R.string.sure, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setDialogDismissEnable(dialog, false);
				String name = edit.getText().toString();
				if ("".equals(name.trim())) {
					SystemUtils.ToastTop(context, "文件名称不能为空");
				} else if (name.length() > MAX_FOLDER_LENGTH) {
					SystemUtils.ToastTop(context, "文件名称过长,请控制在" + MAX_FOLDER_LENGTH + "字符以内");
				} else {
					setDialogDismissEnable(dialog, true);
					dialog.dismiss();
					onLoaded.onLoaded(doc.isFile() ? name + extension : name);
				}
			}
		});
		// setDialog has already shown the dialog; the soft input mode is then set on its window to
		// keep the keyboard up.
		setDialog(builder).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@SuppressLint("NewApi")
	public static Dialog showCertificateKeyDialog(final Context ctx, final onPositiveClickListener listener) {
		// Key prompt that stays open on a wrong or empty key. The red line under the field says
		// why, and the spinner appears while a check runs.
		View lay = getInputKeyView(ctx);
		final EditText edit = (EditText) lay.findViewById(R.id.et_filepath);
		final TextView text = (TextView) lay.findViewById(R.id.notify_wrong);
		final ProgressBar bar = (ProgressBar) lay.findViewById(R.id.progressbar);
		Context context = AppManager.getAppManger().getActivity();
		Builder builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(context, R.style.dialog_holo);
		} else {
			builder = new AlertDialog.Builder(context);
		}

		builder.setTitle(R.string.input_certificate_key).setView(lay);
		builder.setPositiveButton(R.string.sure, new OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int which) {
				setDialogDismissEnable(dialog, false);
				// Resets the message line to the default description before each attempt.
				text.setText(R.string.desc);
				final String name = edit.getText().toString();
				if ("".equals(name.trim())) {
					text.setText(R.string.certificate_key_empty);
				} else if (AppContext.certificateEncrypt == null) {
					text.setText(R.string.certificate_null);
				} else {
					bar.setVisibility(View.VISIBLE);

					// listener.onClick checks the key on the UI thread, and true means it was
					// accepted. Dismissal is re-enabled so the close that follows the button click
					// can take the dialog down.
					if (listener.onClick(name)) {
						text.setText(R.string.desc);
						SystemUtils.hideInputSoft(context, edit.getWindowToken());
						setDialogDismissEnable(dialog, true);
					} else {
						// Example: a first wrong key makes the count 1 and only shows key_wrong; a
						// second makes it 2 and takes the reload path, with the spinner left
						// running.
						DECRYPT_ERROR++;
						// 多次失败后重新加载证书再试一次
						if (DECRYPT_ERROR > 1) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									// Clearing the shared certificate first makes presses during
									// the wait report certificate_null instead of checking the
									// key.
									AppContext.certificateEncrypt = null;
									try {
										Thread.sleep(5000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// The reload runs on this worker thread after a five-second
									// wait. The retry is then posted to the UI thread because it
									// touches views.
									AppClient.loadCertificate();
									AppManager.getAppManger().getActivity().runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// A Cancel in the meantime sets the count to zero, and
											// that skips the retry.
											if (DECRYPT_ERROR != 0) {
												if (listener.onClick(name)) {
													text.setText(R.string.desc);
													setDialogDismissEnable(dialog, true);
													// The button click ended long ago, while dismissal
													// was blocked, so the dialog is closed explicitly
													// once the flag is restored.
													dialog.dismiss();
													SystemUtils.hideInputSoft(context, edit.getWindowToken());
												} else {
													bar.setVisibility(View.GONE);
													text.setText(R.string.key_wrong);
												}
												// The count goes back to zero after the retry either
												// way, so the next failure starts a fresh cycle.
												DECRYPT_ERROR = 0;
											}
										}
									});
								}
							}).start();
						} else {
							bar.setVisibility(View.GONE);
							text.setText(R.string.key_wrong);
						}
					}
				}
			}

		});
		builder.setNegativeButton(R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel clears the message and the count and restores dismissal, so this button
				// always closes the dialog.
				text.setText(R.string.desc);
				setDialogDismissEnable(dialog, true);
				SystemUtils.hideInputSoft(context, edit.getWindowToken());
				DECRYPT_ERROR = 0;
			}
		});
		AlertDialog dia = builder.create();
		dia.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dia.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Any key, Back included, restores dismissal. Returning false lets the platform
				// still handle the key, so Back can close a dialog held open by a failed check.
				setDialogDismissEnable(dialog, true);
				return false;
			}
		});
		dia.show();
		return dia;
	}

	/**
	 * Finishing step shared by the name prompts. It installs a Cancel button that restores
	 * dismissal, replacing any negative button the builder had. It also sets the system alert type
	 * and a key listener that restores dismissal on any key, then shows and returns the dialog.
	 */
	public static Dialog setDialog(Builder builder) {

		builder.setNegativeButton(R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setDialogDismissEnable(dialog, true);
			}
		});
		AlertDialog dia = builder.create();
		dia.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dia.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				setDialogDismissEnable(dialog, true);
				return false;
			}
		});
		dia.show();
		return dia;
	}

	public static View getCreateFolderView(Context context) {
		LinearLayout lay = new LinearLayout(context);
		// The same MATCH_PARENT params object is used for both the row and the edit field.
		ViewGroup.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lay.setLayoutParams(params);
		lay.setOrientation(LinearLayout.HORIZONTAL);
		ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.file_type_folder);
		image.setPadding(0, 10, 0, 10);
		lay.addView(image);
		EditText edit = new EditText(context);
		// Callers look the field up by this id; getInputKeyView gives its key field the same id.
		edit.setId(R.id.et_filepath);
		edit.setSingleLine(true);
		edit.setLayoutParams(params);
		lay.addView(edit, params);
		lay.setPadding(10, 10, 10, 10);
		return lay;
	}

	/**
	 * A vertical layout: first a row holding the key field, weighted to take the free width, and a
	 * hidden progress bar; then a red message line with id notify_wrong.
	 */
	public static View getInputKeyView(Context context) {
		LinearLayout lay = new LinearLayout(context);
		ViewGroup.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lay.setLayoutParams(params);
		lay.setOrientation(LinearLayout.VERTICAL);
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		ProgressBar bar = new ProgressBar(context);
		bar.setId(R.id.progressbar);
		bar.setVisibility(View.GONE);
		EditText edit = new EditText(context);
		edit.setId(R.id.et_filepath);
		edit.setSingleLine(true);
		// The password variation masks the typed key.
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edit.setLayoutParams(params);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		layout.addView(edit, lp);
		layout.addView(bar);
		lay.addView(layout, params);
		lay.setPadding(10, 10, 10, 10);
		TextView text = new TextView(context);
		text.setId(R.id.notify_wrong);
		text.setTextColor(context.getResources().getColor(R.color.red));
		lay.addView(text, params);
		lay.setPadding(10, 10, 10, 10);
		return lay;
	}

	/**
	 * Callback base with empty methods, so a caller overrides only what it needs. onClickCancel is
	 * called only by the negative button of the full showNotify.
	 */
	public static class myOnClickListener {
		public void onClick() {
		}

		public void onClickCancel() {
		}
	}

	/**
	 * 回调
	 * 
	 * @param type
	 */
	public interface onClickListener {
		public void onClick(String type);
	}

	/**
	 * Returns whether the key was accepted; the certificate dialog closes only on true.
	 */
	public interface onPositiveClickListener {
		public boolean onClick(String key);
	}

	/**
	 * 控制dialog是否取消
	 * 
	 * @param dia
	 * @param isDismiss
	 */
	public static void setDialogDismissEnable(DialogInterface dia, boolean isDismiss) {
		// Writes the private mShowing field declared in the direct superclass of the dialog's
		// class, which for AlertDialog is Dialog. While that field reads false, the platform's
		// dismiss treats the dialog as already hidden and leaves it up. Reflection failures are
		// printed and ignored, so the dialog keeps closing normally.
		try {
			Field field = dia.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dia, isDismiss);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示无网络提示框
	 */
	public static void showNetworkNotify(Context context) {
		// Not cancelable, so only the buttons close it. The positive button just dismisses; the
		// negative one opens a settings screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(context.getApplicationContext());
		builder.setTitle(R.string.no_network);
		builder.setPositiveButton(R.string.cancle, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.set, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {// 3.0以上打开设置界面，也可以直接用ACTION_WIRELESS_SETTINGS打开到wifi界面
					// Started from the activity held by AppContext, because this dialog is built
					// on the application context.
					AppContext.getInstance().getActivity().startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				} else {
					AppContext.getInstance().getActivity().startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
				}
			}
		});
		AlertDialog noticeDialog = builder.create();
		noticeDialog.setCanceledOnTouchOutside(false);
		noticeDialog.setCancelable(false);
		noticeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		noticeDialog.show();
	}

}
