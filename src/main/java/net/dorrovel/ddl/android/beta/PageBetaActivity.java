/*
 * Hosts the beta page list: it loads the page_detail layout with its title and options bar hidden,
 * and shows PageBetaFragment as the first fragment. Static helpers let other code swap fragments
 * through the FragmentManager stored in onCreate, so they must not be called before this activity
 * has been created. The Back key is redirected to moving up one folder when a folder fragment is
 * on top.
 */
package net.dorrovel.ddl.android.beta;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

import net.dorrovel.ddl.android.BaseFragmentActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.page.PageFolderFragment;

public class PageBetaActivity extends BaseFragmentActivity {
    /**
     * Static so the static changeFragment helpers can reach it; it is null until onCreate runs.
     */
    private static FragmentManager fm;
    public static Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fm = getSupportFragmentManager();

        setContentView(R.layout.page_detail);
        findViewById(R.id.page_title).setVisibility(View.GONE);
        findViewById(R.id.options_lay).setVisibility(View.GONE);
        initFragment(new PageBetaFragment());
    }

    public static void changeFragment(Fragment f) {
        // Ordinary navigation: the fragment is swapped with isInit set to false.
        changeFragment(f, false);
    }

    public static void initFragment(Fragment f) {
        // Used for the first fragment, with isInit set to true.
        changeFragment(f, true);
    }

    public static void changeFragment(Fragment f, boolean isInit) {
        // mFragment is the fragment last shown through here; a pop does not update it, so
        // onKeyDown asks the container for the fragment it shows.
        mFragment = f;
        changeFragment(fm, f, isInit);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here only when there is a back-stack entry; otherwise the default
        // behaviour applies.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && fm.getBackStackEntryCount() > 0) {
            String fragmentName = fm.getBackStackEntryAt(
                    fm.getBackStackEntryCount() - 1).getName();
            // Both the name of the top entry and the fragment actually in the container must be
            // PageFolderFragment. In that case Back moves up one folder and the event is consumed
            // instead of popping the stack.
            if (fragmentName.equals(PageFolderFragment.class.getName())
                    && fm.findFragmentById(R.id.container) instanceof PageFolderFragment) {
                PageFolderFragment fragment = (PageFolderFragment) fm.findFragmentById(R.id.container);
                fragment.fileUp();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
