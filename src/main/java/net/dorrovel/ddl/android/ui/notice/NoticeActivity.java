/*
 * Hosts the notice screen: it hides the page title and the options bar and starts with a
 * NoticeFragment. The fragment manager and the current fragment are kept in static fields, so
 * fragments can swap the shown fragment through static calls without a reference to the activity.
 * The latest onCreate sets the manager those calls use.
 */
package net.dorrovel.ddl.android.ui.notice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

import net.dorrovel.ddl.android.BaseFragmentActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.page.PageFolderFragment;

public class NoticeActivity extends BaseFragmentActivity{
	private static FragmentManager fm; 
	private static Fragment mFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fm = getSupportFragmentManager(); 
		setContentView(R.layout.page_detail);
		findViewById(R.id.page_title).setVisibility(View.GONE);
		findViewById(R.id.options_lay).setVisibility(View.GONE);
		initFragment(new NoticeFragment());
	}
	
	/**
	 * 切换Fragment
	 * @param f
	 */
	public static void changeFragment(Fragment f){
		changeFragment(fm,f,false);
	}
	
	public static void initFragment(Fragment f){
		changeFragment(fm,f,true);
	}
	
	/**
	 * Only this variant records mFragment, which onKeyDown checks.
	 */
	public static void changeFragment(Fragment f,boolean isInit){
		mFragment=f;
		changeFragment(fm,f,isInit);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// While a PageFolderFragment is recorded, Back moves it up a folder instead of
			// leaving, and the key event is consumed.
			if(mFragment instanceof PageFolderFragment){
				PageFolderFragment fragment = (PageFolderFragment)mFragment;
				fragment.fileUp();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
