package net.dorrovel.ddl.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import net.dorrovel.ddl.android.app.AppManager;

/**
 * Base of the fragment hosts (layout page_detail with the R.id.container slot). Registers with
 * AppManager like BaseActivity.
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppManager.getAppManger().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManger().finishActivity(this);
		super.onDestroy();
	}

	/**
	 * Shows f in R.id.container. The first fragment (isInit) is not put on the back stack, so Back
	 * then leaves the screen. Later ones are pushed under their class name, which the hosts compare
	 * with PageFolderFragment's to decide how Back behaves.
	 */
	public static void changeFragment(FragmentManager fm, Fragment f, boolean isInit) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.container, f);
		if (!isInit) {// 不是初始化的话，就添加进栈
			ft.addToBackStack(f.getClass().getName());
		}
		ft.commit();
	}
}
