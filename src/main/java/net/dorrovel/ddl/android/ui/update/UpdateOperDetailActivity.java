/*
 * Shows a read-only list of Update.Event entries handed over in the launching Intent's "data"
 * extra, under the title given in the "title" extra. It reuses the doc_lay list layout but hides
 * the refresh header and the right title button, because nothing is fetched here. Any
 * pull-to-refresh completes at once, and the left title button returns through onBackPressed.
 */
package net.dorrovel.ddl.android.ui.update;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.UpdateOperAdapter;
import net.dorrovel.ddl.android.entity.Update;
import net.dorrovel.ddl.android.view.MyPullToRefreshListView;

public class UpdateOperDetailActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Replaced in onCreate by whatever the "data" extra holds; that value, not this empty list, is
     * what the adapter receives.
     */
    private List<Update.Event> data = new ArrayList<Update.Event>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doc_lay);
        // Must run before initView, because the adapter is built from the data reference as it
        // stands at that point.
        data = (List<Update.Event>)getIntent().getSerializableExtra("data");
        initView();
        initTitle();
    }
    
    public void initTitle() {
        // Hidden because the list has no source to reload from.
        findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
        findViewById(R.id.title_left).setOnClickListener(this);
        TextView mTitleTv = (TextView) findViewById(R.id.title_text);
        mTitleTv.setText(getIntent().getStringExtra("title"));
    }
    
    
    public void initView() {
        final MyPullToRefreshListView refreshLv = (MyPullToRefreshListView) findViewById(R.id.doc_lv);
        refreshLv.setHeaderGone();
        refreshLv.setOnRefreshListener(new MyPullToRefreshListView.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // Ends the refresh right away, since all events arrive with the Intent and
                        // there is nothing to fetch.
                        refreshLv.onRefreshComplete();
                    }
                });
        UpdateOperAdapter adapter=new UpdateOperAdapter(this, data);
        refreshLv.setAdapter(adapter);
      }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;

            default:
                break;
        }
    }
}
