/*
 * Shows a sign-in screen with a swipeable pager of four image pages, plus sign-in and register
 * buttons. The container's background fades between per-page colors as the pager scrolls. onCreate
 * builds the page views, binds the pager to MyPagerAdapter and the circle indicator, and sends
 * scroll events through PageChangeLisener to recolor mLayout. Both buttons call onClickListener,
 * which opens OAuthActivity with the chosen URL when the network check passes and otherwise offers
 * the wireless settings.
 */
package net.dorrovel.ddl.android;

import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.SystemUtils;

public class SignInActivity extends BaseActivity {
    private ViewPager mPager ;
    /**
     * Page views shared with the adapter; its page count and page keys come straight from this
     * list.
     */
    private List<View> views = new ArrayList<View>();
    private MyPagerAdapter mAdapter;
    private CirclePageIndicator mIndicator;
    /**
     * Background colors read from a resource array in onCreate; entry i is the color for page i.
     */
    private int[] mColors ;
    private LinearLayout mLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_layout);
        mLayout =  (LinearLayout)findViewById(R.id.signin_lay);
        mColors  = getResources().getIntArray(R.array.signin_colors);
        // The list is filled only while it is empty, so the pages are never added twice.
        if(views.size()==0){
            for(int i=0;i<4;i++){
                ImageView image = new ImageView(this);
                // four consecutive guide image drawables
                image.setImageResource(2130837895+i);
            views.add(image);
            }
        }
         mPager = (ViewPager) findViewById(R.id.signin_pager);
         mAdapter = new MyPagerAdapter();
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(0);
        mIndicator =  (CirclePageIndicator) findViewById(R.id.signin_tindicator);
        mIndicator.setViewPager(mPager);
        // The page listener is given to the indicator, which was bound to the pager just above, so
        // scroll events reach the color blending through it.
        mIndicator.setOnPageChangeListener(new PageChangeLisener());

        findViewById(R.id.signin_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onClickListener(AppContext.getInstance().getUrlManager().getOAuthUrl());
            }
        });

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onClickListener(AppContext.getInstance().getUrlManager().URL_REGISTER);
            }
        });

    }

    public class MyPagerAdapter extends PagerAdapter {
        
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(views.get(position));
            // The view itself is the page key, which is why isViewFromObject can compare by
            // identity and destroyItem can remove the same view by position.
            return views.get(position);
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getCount() {
            return views.size();
        }
    }
    
    class PageChangeLisener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        	
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        	// mColors needs at least one entry per page because position indexes it directly; the
        	// last page blends with itself so position+1 stays in bounds.
        	int nowColor = mColors[position];
        	int nextColor = position==mColors.length-1?nowColor:mColors[position+1];
        	// ArgbEvaluator exists only from Honeycomb on; on older versions the background keeps
        	// whatever color it already had.
        	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
    			ArgbEvaluator argbEvaluator = new ArgbEvaluator();   
    			   mLayout.setBackgroundColor(nowColor);
    			   // Blends each ARGB channel by positionOffset. An offset of 0.5 while moving
    			   // from page 0 to page 1 gives a color halfway between mColors[0] and
    			   // mColors[1], and an offset of 0 gives the current page's color.
    			   int evaluate = (Integer) argbEvaluator.evaluate(positionOffset, nowColor, nextColor);  
                mLayout.setBackgroundColor(evaluate); 
        	}
        }

        @Override
        public void onPageSelected(int position) {
            
        }
        
    }
    /**
     * Both buttons end here. With a usable network the OAuth screen opens with the given URL under
     * the "url" extra; otherwise a notice dialog appears, and its confirm action opens the
     * wireless settings screen.
     */
    public void onClickListener(String url){
        if(SystemUtils.isNetworkValid(this)){
        Intent intent = new Intent(this, OAuthActivity.class);
        intent.putExtra("url",url);
        startActivity(intent);
        }else{
            DialogUtils.showNotify(this, R.string.login_no_net, R.string.check_net, R.string.cancel, true, new DialogUtils.myOnClickListener(){

                @Override
                public void onClick() {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivity(intent);
                }
            });
        }
    }
}
