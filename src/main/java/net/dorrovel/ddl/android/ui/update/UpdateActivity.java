/*
 * Hosts the update screen in the page_detail layout with its title and options bars hidden, and
 * starts it with an UpdateFragment. The fragment manager and the current fragment are kept in
 * static fields, so other classes can swap fragments through the static changeFragment methods
 * without holding this activity. Those calls depend on onCreate having set fm first. The
 * three-argument overload records the fragment in mFragment and passes the saved manager to the
 * inherited changeFragment, and onKeyDown reads mFragment to decide how Back behaves.
 */
package net.dorrovel.ddl.android.ui.update;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

import net.dorrovel.ddl.android.BaseFragmentActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.page.PageFolderFragment;

public class UpdateActivity extends BaseFragmentActivity {

    
    private static FragmentManager fm;
    private static Fragment mFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fm has to be set before initFragment below, because every static changeFragment path
        // reads it.
        fm = this.getSupportFragmentManager();
        setContentView(R.layout.page_detail);
        findViewById(R.id.page_title).setVisibility(View.GONE);
        findViewById(R.id.options_lay).setVisibility(View.GONE);
        initFragment(new UpdateFragment());
    }
   
    public static void changeFragment(Fragment fragment){
        changeFragment(fragment,false);
    }
    
    public static void initFragment(Fragment fragment){
    	changeFragment(fragment,true);
    }
    
    public static void changeFragment(Fragment fragment,boolean isInit){
        // Recorded before the switch so onKeyDown sees the newest fragment, for example a
        // PageFolderFragment opened from the update list.
        mFragment = fragment;
        changeFragment(fm,fragment,isInit);
    }

    
    /**
     * While a PageFolderFragment is current, Back moves up one folder through fileUp and is always
     * consumed. Other keys, or other fragments (also once the folder view was left), get the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag=false;
        if (keyCode == KeyEvent.KEYCODE_BACK && mFragment instanceof PageFolderFragment && mFragment.isAdded()) {
            PageFolderFragment fragment=(PageFolderFragment)mFragment;
            fragment.fileUp();
            flag=true;
        }else
            flag=super.onKeyDown(keyCode, event);
        return flag;
    }

}
