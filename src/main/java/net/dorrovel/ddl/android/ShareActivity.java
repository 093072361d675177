/*
 * Receives images sent from other apps and forwards their file paths to sign-in or team selection.
 * onCreate collects paths for ACTION_SEND or ACTION_SEND_MULTIPLE. It starts SwitchTeamActivity
 * when a session exists, or LoginActivity otherwise, with the paths in the "path" extra. It
 * finishes in every case without setting a layout of its own.
 */
package net.dorrovel.ddl.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;
import net.dorrovel.ddl.android.utils.FileUtils;
import net.dorrovel.ddl.android.utils.ImageUtils;

public class ShareActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		ArrayList<String> paths = new ArrayList<String>();
		if (Intent.ACTION_SEND.equals(action)) {
			paths = getShareContent(extras);
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			paths = getMultiShareContent(extras);
		}
		// A null or empty list means nothing usable was shared, so no next screen is started.
		if(paths != null && paths.size() > 0){
			if(AppContext.getInstance().isLogin()){
				startActivity(SwitchTeamActivity.class,paths);
			}else {
				startActivity(LoginActivity.class,paths);
			}
		}
		finish();
	}
	
	public void startActivity(Class clazz,  ArrayList<String> paths){
		Intent intent = new Intent(this, clazz);
		intent.putStringArrayListExtra("path", paths);
		startActivity(intent);
	}

	/**
	 * Returns a one-element list. It returns null with a toast when a content uri cannot be
	 * resolved or the file is not an image, and any exception also yields null.
	 */
	private ArrayList<String> getShareContent(Bundle extras) {		
		ArrayList<String> paths = new ArrayList<String>();
		if (extras.containsKey(Intent.EXTRA_STREAM)) {
			try {
				Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
				// A content uri is resolved to a file path and made a file uri. The filter and
				// getEncodedPath then work the same for both schemes.
				if (uri.getScheme().equals("content")) {
					String path = ImageUtils.getFileRealPathFromUri(getContentResolver(), uri);
					if(path == null){
						Toast.makeText(ShareActivity.this, "文件读取失败", Toast.LENGTH_SHORT).show();
						return null;
					}
					uri = Uri.fromFile(new File(path));
				}
				if (!FileUtils.fileFilter(uri.toString(), FileUtils.IMAGE_TYPE)) {
					Toast.makeText(ShareActivity.this, "图片格式错误", Toast.LENGTH_SHORT).show();
					return null;
				}
				// Decoding turns escapes back into characters, so /sdcard/a%20b.jpg becomes
				// /sdcard/a b.jpg.
				String path = Uri.decode(uri.getEncodedPath());
				paths.add(path);
				return paths;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} 
		return null;
	}
	
	/**
	 * Unresolvable and non-image entries are skipped rather than failing the batch. An exception
	 * stops the loop but keeps the paths found so far. The method never returns null and shows a
	 * toast when the result is empty.
	 */
	private ArrayList<String> getMultiShareContent(Bundle extras){
		ArrayList<String> paths = new ArrayList<String>();
		if (extras.containsKey(Intent.EXTRA_STREAM)) {
			try {
				ArrayList<Uri> uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
				for(Uri  uri : uris){
					if (uri.getScheme().equals("content")) {
						String path = ImageUtils.getFileRealPathFromUri(getContentResolver(), uri);
						if(path == null){
							continue;
						}
						uri = Uri.fromFile(new File(path));
					}
					if (FileUtils.fileFilter(uri.toString(), FileUtils.IMAGE_TYPE)) {
						String path = Uri.decode(uri.getEncodedPath());
						paths.add(path);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		if(paths.size() == 0){
			Toast.makeText(getApplicationContext(), "只支持图片格式", Toast.LENGTH_SHORT).show();
		}
		return paths;
	}
}
