/*
 * Shows the upload tasks and lets the user delete a selection of them. invitate rebuilds the list
 * data from AppContext.taskList followed by AppContext.performTaskList and tells the adapter how
 * many leading rows come from taskList. While nothing is selected the task_all view shows; any
 * selection swaps it for the options holding cancel and delete. The list is rebuilt on resume and
 * on each task broadcast received while the screen is in front.
 */
package net.dorrovel.ddl.android.ui.input;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.TaskAdapter;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.ProgressEntity;

public class TaskActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Copy of both global task lists in display order; row positions from the adapter index this
     * list.
     */
    private ArrayList<ProgressEntity> data = new ArrayList<ProgressEntity>();
    private ListView lv;
    private TaskAdapter mAdapter;
    private View mAllTv;
    private View mOptions;
    private AppContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_list);
        appContext = (AppContext) getApplicationContext();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("net.dorrovel.ddl.android.task");
        registerReceiver(receiver, filter);
        invitate();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("net.dorrovel.ddl.android.task")) {
                invitate();
            }
        }
    };

    public void initView() {
        findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
        findViewById(R.id.title_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.uploadlist);

        lv = (ListView) findViewById(R.id.task_lv);
        mAdapter = new TaskAdapter(this, data);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);
        findViewById(R.id.task_bottom).setOnClickListener(this);
        mAllTv = findViewById(R.id.task_all);
        mOptions = findViewById(R.id.task_opr);
        findViewById(R.id.task_cancle).setOnClickListener(this);
        findViewById(R.id.task_dele).setOnClickListener(this);
    }

    /**
     * Clearing first keeps repeated refreshes from duplicating rows; the taskList count tells the
     * adapter where performTaskList entries begin.
     */
    public void invitate() {
        data.clear();
        data.addAll(AppContext.taskList);
        data.addAll(AppContext.performTaskList);
        mAdapter.setTaskCount(AppContext.taskList.size());
        mAdapter.notifyDataSetChanged();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAdapter.onItemClick(view, position);
        // After each toggle the bottom area follows the selection: the options when at least one
        // row is selected, the all view otherwise.
        if (mAdapter.getSelects().size() == 0) {
            mAllTv.setVisibility(View.VISIBLE);
            mOptions.setVisibility(View.INVISIBLE);
        } else {
            mAllTv.setVisibility(View.INVISIBLE);
            mOptions.setVisibility(View.VISIBLE);
        }

    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_left:
            onBackPressed();
            break;
        case R.id.task_bottom:
            switchBottom();
            break;
        case R.id.task_dele:
            delete();
            break;
        case R.id.task_cancle:
            mAdapter.setSelectAll(false);
            mAllTv.setVisibility(View.VISIBLE);
            mOptions.setVisibility(View.INVISIBLE);
            break;
        }
    }

    public void switchBottom() {
        // Only acts while nothing is selected: it selects every row and shows the options, which
        // the cancel button undoes.
        if (mAllTv.getVisibility() == View.VISIBLE) {
            mAdapter.setSelectAll(true);
            mAllTv.setVisibility(View.INVISIBLE);
            mOptions.setVisibility(View.VISIBLE);
        }
    }

    public void delete() {
        // Positions index data, which stays unchanged during this loop because it is rebuilt only
        // afterwards. An entry in STATE_RUNING stops the current upload before it is removed.
        for (int i : mAdapter.getSelects()) {
            ProgressEntity e = data.get(i);
            // performTaskList entries are only dropped; taskList entries also update the
            // notification through notif(false).
            if (AppContext.performTaskList.contains(e)) {
                AppContext.performTaskList.remove(e);
            } else {
                if (e.getState() == ProgressEntity.STATE_RUNING) {
                    appContext.stopCurrentUpload();
                }
                AppContext.taskList.remove(e);
                appContext.notif(false);
            }
        }
        // After the removals uploadTaskList is called, the selection is cleared before the rebuild
        // so old positions do not carry over, and the changed task list is saved.
        appContext.uploadTaskList();
        mAdapter.clearSelect();
        invitate();
        appContext.saveTaskList();
        mAllTv.setVisibility(View.VISIBLE);
        mOptions.setVisibility(View.INVISIBLE);
    }
}
