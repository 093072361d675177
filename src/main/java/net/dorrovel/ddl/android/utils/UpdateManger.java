/*
 * Checks the server for a newer client version, offers it, downloads the package and starts its
 * install. One shared instance carries state between the steps. checkUpdate's worker thread fills
 * lastVersion, updateMsg and isForce, then posts the download address to a handler that shows the
 * notice dialog. downloadApk names its files from lastVersion, streams into a temp file and
 * reports percent to a second handler. A forced update shows a progress dialog and exits after
 * install or failure, while an optional one reports in a status-bar notification. Installs start
 * only when the package name and signatures match the running app.
 */
package net.dorrovel.ddl.android.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 功能：检测 升级，下载，安装
 */
public class UpdateManger {
	
	/**
	 * Created by the first getUpdateManger call and kept for the process, so fields set by a check
	 * are still there for a later download.
	 */
	private static UpdateManger manger;
	
	/**
	 * Application context; every dialog built from it is made a system-alert window.
	 */
	private AppContext appContext;
	// 保存的地址
	private final String SAVE_PATH = "/ddl/update/";
	private String apkName;
	private String savePath;
	/**
	 * Assigned only inside downloadApk's storage check. While it is still null, downloadApk
	 * reports that there is no storage card.
	 */
	private String apkPath;
	private String tempPath;
	
	private String version = "";
	private String lastVersion = "";
	private String updateMsg = "更新内容";
	/**
	 * Only set when the response has an isForce key; otherwise a value from an earlier check
	 * remains.
	 */
	private boolean isForce = false;

	private static final int IS_NEW = 1; 
	private static final int IS_OLD = 2;
	/**
	 * Stays -1 until a check gets a parsable answer, then becomes IS_NEW or IS_OLD. Automatic
	 * checks run only while it is -1.
	 */
	public static int updateState =-1 ;
	
	
	private Notification n;
	private NotificationManager nm;
	private Dialog dia;
	
	
	private UpdateManger(Context context){
		appContext = (AppContext)context.getApplicationContext();
		version =appContext.getResources().getString(R.string.version);
	} 
	/**
	 * 获取下载管理器
	 * @param context 
	 * @return updateManger
	 */
	public static UpdateManger getUpdateManger(Context context){
		// The context of the first call is the one kept; later contexts are ignored.
		if(manger == null){
			manger = new UpdateManger(context);
		}
		return manger;
	}
	/**
	 *  判断是否需要下载安装包
	 * @return boolean
	 */
	public static boolean isUpdate() {
		return updateState == IS_OLD;
	}
	/** 
	 * 比较版本
	 * 
	 * @param thisVersion 当前版本
	 * @param lastVersion 最新版本
	 * @return boolean
	 */
	public static boolean compareVersion(String thisVersion,
			String lastVersion) {
		
		boolean isBeta = false;
		boolean isUp = false;
		
		// A build marked Beta counts as older than the same number without the marker: 2.1 Beta
		// against 2.1 returns true.
		if(thisVersion.contains("Beta")){
			thisVersion = thisVersion.replace("Beta", "").trim();
			isBeta = true;
		}
		if(thisVersion.equals(lastVersion)){
			return isBeta;
		}else {
			int thisVerP = 0;
			// The digits after the last p are a patch number and must parse as an integer. 2.1p3
			// becomes base 2.1 with patch 3.
			if(thisVersion.contains("p")){
				int lastIndex = thisVersion.lastIndexOf("p");
				thisVerP = Integer.valueOf(thisVersion.substring(lastIndex + 1));
				thisVersion = thisVersion.substring(0, lastIndex);
			}
			int lastVerP = 0;
			if(lastVersion.contains("p")){
				int lastIndex = lastVersion.lastIndexOf("p");
				lastVerP = Integer.valueOf(lastVersion.substring(lastIndex + 1));
				lastVersion = lastVersion.substring(0, lastIndex);
			}
			// Patches decide only between equal bases, a missing patch counting as 0. 2.1 against
			// 2.1p1 is true, and 2.1p2 against 2.1p1 is false. When the bases differ, the parts
			// alone decide, so 2.1p9 against 2.2 is true.
			if(thisVersion.equals(lastVersion)){
				return lastVerP > thisVerP;
			}
			String[] thisVers = thisVersion.split("\\.");
			String[] lastVers = lastVersion.split("\\."); 
			int len = Math.max(thisVers.length, lastVers.length);
			// Parts are compared numerically over the longer version's length, a missing part
			// counting as 0, so "2.10" against "2.9" is false and "1.0" against "1.0.1" true.
			// Equal parts all the way leave isUp false.
			for(int i=0; i<len; i++){
				int tVer = i < thisVers.length ? Integer.valueOf(thisVers[i]) : 0;
				int lVer = i < lastVers.length ? Integer.valueOf(lastVers[i]) : 0;
				if(lVer>tVer){
					isUp = true;
					break;
				}else if(lVer < tVer){
					isUp = false;
					break;
				}else {
					isUp = false;
				}
			}
		}
		return isUp;
	}
	/**
	 *  
	 * 
	 * @param isAuto 是否自动检测
	 */
	public void checkUpdate(boolean isAuto){
		checkUpdate(isAuto,null);
	}
	/**
	 * 检查更新
	 * @param isAuto 是否提示弹框
	 * @param bundleMsg 远程提示信息
	 */
	public void checkUpdate(final boolean isAuto,final String bundleMsg){
		// 自动检测只在尚未检测过时进行
		if(updateState!=-1 && isAuto)
			return;
		// Only a manual check shows a waiting dialog. It is kept in dia so the handler can dismiss
		// it.
		if(!isAuto){
			dia = DialogUtils.showDialog(appContext, R.string.checkVersioning);
			dia.show();
			
		}
		// The handler binds to the calling thread's looper. This method must therefore be called
		// from a thread that has one, normally the main thread, where the dialog work below must
		// run.
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(dia != null) 
					dia.dismiss();
				// An automatic check that finds no update falls through to the last branch with no
				// address in obj, so it shows nothing.
				if(msg.what == IS_NEW && !isAuto){
					Toast.makeText(appContext,"当前已是最新版本", Toast.LENGTH_SHORT).show();
				}else if(msg.what == -1){
					// No answer, or one that is not JSON: a manual check says so.
					if(!isAuto)
						Toast.makeText(appContext,"检查新版本失败", Toast.LENGTH_SHORT).show();
				}else  {
					Object o = msg.obj;
					if(o!=null){
						String url = (String)msg.obj;
						showNoticeDialog(url,updateMsg);
					}
				}
			}
		};
		new Thread(new Runnable() {
			public void run() {
				String info = appContext.checkVersion();
				JSONObject object;
				try {
					// A null response or a JSON error sends -1 and leaves updateState unchanged.
					if(info != null){
						object = new JSONObject(info);
						// A missing version or downloadUrl key throws JSONException, which is
						// reported as -1.
						lastVersion = object.getString("version");
						Message msg = new Message();
						if(compareVersion(version,lastVersion)){
							
							String url = object.getString("downloadUrl");
							if(bundleMsg != null){
								updateMsg = bundleMsg;
							}else{
								updateMsg = object.getString("updateMessage");
							}
							if(object.has("isForce"))
								isForce = object.getBoolean("isForce");
							// Set before the message is sent, so isUpdate is already true when the
							// dialog shows.
							updateState = IS_OLD;
							msg.obj = url;
						}else{
							updateState = IS_NEW;
						}
						msg.what = updateState;
						handler.sendMessage(msg);
					}else{
						handler.sendEmptyMessage(-1);
					}
				} catch ( JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		}).start();
		
	}
	/**
	 * 更新提示框
	 * @param url 下载地址
	 * @param updateMsg 更新内容
	 */
	private void showNoticeDialog(final String url,String updateMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle("目前有新版本  V" + lastVersion);
		// Empty text and the literal text null leave the dialog without a message.
		if(updateMsg != null && !"".equals(updateMsg) && !"null".equals(updateMsg))
			builder.setMessage(updateMsg);
		builder.setPositiveButton("立即更新",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();// 取消弹出框
						downloadApk(url);
					}
				});
		builder.setNegativeButton("以后再说",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(isForce)
							appContext.exit();
					}
				});
		AlertDialog noticeDialog = builder.create();
		noticeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		if(isForce){
			noticeDialog.setCanceledOnTouchOutside(false);
			// Back cannot cancel it either: a forced update is taken or declined (which exits).
			noticeDialog.setCancelable(false);
		}
		noticeDialog.show();
	}
	
	/**
	 * 下载apk文件
	 * @param url
	 */
	public void downloadApk(final String url) {
		if(url==null || "".equals(url)){
			Toast.makeText(appContext,"下载路径损坏，无法下载", Toast.LENGTH_SHORT).show();
			return;
		}
		if(SystemUtils.isSDValid()){
			// File names follow lastVersion: 2.2 gives ddl_2.2.apk and ddl_2.2.temp under external
			// storage in ddl/update.
			apkName = "ddl_"+lastVersion+".apk";
			String tempName = "ddl_"+lastVersion+".temp";
			savePath = Environment.getExternalStorageDirectory()+SAVE_PATH;
			File dir = new File(savePath);
			if(!dir.exists()){
				dir.mkdirs();
			}
			apkPath = savePath + apkName;
			tempPath = savePath + tempName;
		}
		if(apkPath== null ||"".equals(apkPath)){
			Toast.makeText(appContext,"没有SD卡，无法下载更新文件", Toast.LENGTH_SHORT).show();
			return;
		}
		File apkFile = new File(apkPath);
		// A package left by an earlier download is installed without downloading again if it
		// passes the signer check. Otherwise it is deleted and fetched anew.
		if(apkFile.exists()){
			if(getInstallIntent() != null){
				installApk();
				if(isForce){
					appContext.exit();
				}
				return;
			}
			apkFile.delete();
		}
		// deleteOnExit only marks files for removal when the VM ends, so this call does not empty
		// the directory now.
		cleanApk(savePath);
		final ProgressDialog dia = getPercentDia();
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// -1: the download failed. Its progress goes and the failure shows; a forced update
				// then exits, as cancelling it does.
				if(msg.what == -1){
					dia.dismiss();
					if(nm != null)
						nm.cancel(R.string.app_name);
					Toast.makeText(appContext, R.string.downFail, Toast.LENGTH_SHORT).show();
					if(isForce)
						appContext.exit();
					return;
				}
				// A forced update drives the progress dialog, and at 100 it renames, installs and
				// exits. Otherwise every percent goes to the notification, which does the rename
				// and install itself at 100.
				if(isForce){
					dia.setProgress(msg.what);
					if(msg.what == 100){
						dia.dismiss();
						FileUtils.rename(tempPath, apkName);
						installApk();
						appContext.exit();
					}
				}else{
					notification(msg.what);
				}
				
			}
		};

		new Thread(new Runnable() {
			public void run() {
				try {
					File tempFile = new File(tempPath);
					FileOutputStream fos = new FileOutputStream(tempFile);
					
					URL mUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
					
					// Asks for an unencoded body, so the reported content length counts the bytes
					// actually read.
					conn.setRequestProperty("Accept-Encoding", "identity");
					conn.connect();
					
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					int count = 0;
					byte[] buffer = new byte[1024];
					int len = 0;
					int i = 0;
					int percent;
					while((len = is.read(buffer)) != -1){
						count += len;
						i++;
						fos.write(buffer, 0, len);
						// Percent is sent every 100 reads of up to 1024 bytes. With length
						// 2,000,000 and full reads, the first report has count 102,400 and sends
						// 5.
						if(i== 100){
							
							i=0;
							// Computing count * 100L as a long keeps the product from overflowing
							// int for files above about 21 MB.
							percent = (int) (count * 100L / length);
							handler.sendEmptyMessage(percent);
						}
						
					}
					fos.close();
					is.close();
					handler.sendEmptyMessage(100);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		}).start();
	}
	/**
	 * 删除下载目录中的文件
	 * @param path 下载目录
	 */
	public void cleanApk(String path){
		File dir = new File(path);
		if(dir.isDirectory()){
			File[] fi = dir.listFiles();
			for (File file : fi) {
				file.deleteOnExit();
			}
		}
	}
	/**
	 * 显示通知栏进度条
	 * @param percent 百分比
	 */
	public void notification(int percent){
		// The first call only creates the notification at 0 percent and drops the percent passed
		// in; later calls update it.
		if(n != null){
			String msg = "科研在线："+percent+"%";
			PendingIntent pd = null;
			// At 100 the notification becomes dismissible, the temp file is renamed and install
			// starts. If the package passes the signer check, tapping the notification opens the
			// installer.
			if(percent ==100){
				n.flags = Notification.FLAG_AUTO_CANCEL;
				msg = "科研在线下载完成";
				FileUtils.rename(tempPath, apkName);
				installApk();
				Intent i = getInstallIntent();
				if(i != null)
					pd = PendingIntent.getActivity(appContext, 0, i, 0);
			}
			n.setLatestEventInfo(appContext, msg, "共1款应用", pd);
			nm.notify(R.string.app_name, n);
		}else {
			nm = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			n = new Notification(R.drawable.dorrovel_logo, "科研在线正在下载", System.currentTimeMillis());
			n.flags = Notification.FLAG_ONGOING_EVENT;
			n.setLatestEventInfo(appContext, "科研在线： 0%", "共1款应用", null);
			nm.notify(R.string.app_name, n);
		}
	}
	
	/**
	 * 计数器dialog
	 * @return dia
	 */
	private ProgressDialog getPercentDia(){
		ProgressDialog dia = new ProgressDialog(appContext);
		dia.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dia.setTitle("正在更新  V" + lastVersion);
		dia.setButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				appContext.exit();
				DialogUtils.setDialogDismissEnable(dialog ,true);
			}
		});
		dia.setIndeterminate(false);
		dia.setCancelable(false);
		
		dia.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Any key, Back included, exits the app and consumes the event.
				DialogUtils.setDialogDismissEnable(dialog, true);
				appContext.exit();
				return true;
			}
		});
		dia.getWindow()
	    .setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// An optional update gets the dialog unshown, so its progress and dismiss calls have no
		// visible effect.
		if(isForce) dia.show();
		return dia;
	}
	/**
	 * 安装
	 */
	private void installApk(){
		Intent i = getInstallIntent();
		if(i != null)
			appContext.startActivity(i);
	}
	/**
	 * 安装提示
	 * @return intent
	 */
	public Intent getInstallIntent(){
		File apkfile = new File(apkPath);
		// Returns null when the file is absent or comes from another package or signer, so callers
		// start nothing.
		if (!apkfile.exists() || !hasSameSigner(apkfile)) {
			return null;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Builds a file URI of the package with the installer's MIME type. NEW_TASK is needed
		// because appContext is not an activity.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
		
	}
	/**
	 * 安装包是否与当前应用同名且签名一致
	 * @param apkfile 安装包
	 * @return boolean
	 */
	private boolean hasSameSigner(File apkfile){
		PackageManager pm = appContext.getPackageManager();
		String packageName = appContext.getPackageName();
		PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// An unreadable archive, one without signatures, or one for another package fails at once.
		if(archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !packageName.equals(archive.packageName)){
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			// Arrays.equals needs the same signatures in the same order. An installed package that
			// is not found counts as a mismatch.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
