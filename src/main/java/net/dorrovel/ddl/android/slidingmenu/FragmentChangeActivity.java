package net.dorrovel.ddl.android.slidingmenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.app.AppManager;
import net.dorrovel.ddl.android.beta.PageBetaFragment;
import net.dorrovel.ddl.android.ui.page.PageFolderFragment;
import net.dorrovel.ddl.android.ui.page.PageFragment;

/**
 * The Documents tab: the tag menu (TagMenuFragment) in a side frame that showMenu opens beside
 * the content frame, which holds the document list (PageFragment, or PageBetaFragment in beta
 * mode). Search and folders are pushed onto the back stack by changeFragment.
 */
public class FragmentChangeActivity extends FragmentActivity {
	private FragmentManager fm;
	private View mMenuFrame;
	/**
	 * Set while a folder's fileUp runs. At the root fileUp calls onBackPressed again, which must
	 * then pop the folder instead of calling fileUp once more.
	 */
	private boolean isFileUp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scr_sliding);
		AppManager.getAppManger().addActivity(this);
		fm = getSupportFragmentManager();
		mMenuFrame = findViewById(R.id.menu_frame);
		invalidate();
		Fragment content;
		if (AppContext.isBetaModel) {
			content = new PageBetaFragment();
		} else {
			content = new PageFragment();
		}
		fm.beginTransaction().replace(R.id.menu_frame, new TagMenuFragment())
				.replace(R.id.content_frame, content).commit();
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManger().finishActivity(this);
		super.onDestroy();
	}

	/**
	 * Opens the tag menu, or closes it when it is open.
	 */
	public void showMenu() {
		if (mMenuFrame.getVisibility() == View.VISIBLE) {
			mMenuFrame.setVisibility(View.GONE);
		} else {
			mMenuFrame.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the main content (a tag picked in the menu) and closes the menu. Pushed pages
	 * (search, folders) are dropped first, so Back does not return into the old list.
	 */
	public void switchContent(Fragment fragment) {
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
		mMenuFrame.setVisibility(View.GONE);
	}

	/**
	 * Pushes a page over the current content under its class name; Back returns to the one below.
	 */
	public void changeFragment(Fragment fragment) {
		fm.beginTransaction().replace(R.id.content_frame, fragment)
				.addToBackStack(fragment.getClass().getName()).commit();
	}

	/**
	 * Lays the menu out again for the current screen width (called on configuration change): the
	 * menu takes three quarters of the width.
	 */
	public void invalidate() {
		ViewGroup.LayoutParams params = mMenuFrame.getLayoutParams();
		params.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
		mMenuFrame.setLayoutParams(params);
	}

	/**
	 * Back closes the menu first. On a folder it goes up one folder (PageFolderFragment.fileUp,
	 * which at the root comes back here to pop the folder); other pushed pages are popped. With
	 * nothing left, Back goes to the tab host (MainActivity sends the app home).
	 */
	@Override
	public void onBackPressed() {
		if (mMenuFrame.getVisibility() == View.VISIBLE) {
			mMenuFrame.setVisibility(View.GONE);
			return;
		}
		int count = fm.getBackStackEntryCount();
		if (count > 0) {
			String fragmentName = fm.getBackStackEntryAt(count - 1).getName();
			Fragment current = fm.findFragmentById(R.id.content_frame);
			if (!isFileUp && PageFolderFragment.class.getName().equals(fragmentName)
					&& current instanceof PageFolderFragment) {
				isFileUp = true;
				((PageFolderFragment) current).fileUp();
				isFileUp = false;
				return;
			}
			fm.popBackStack();
			return;
		}
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
