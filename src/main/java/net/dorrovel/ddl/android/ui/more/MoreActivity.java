/*
 * Settings screen for the signed-in account. initView wires each row to onClick and each switch to
 * onCheckedChanged, which store the push and Wi-Fi-only upload settings in AppContext and start or
 * stop the push service. The album backup label follows the current team's BackupManger; it is set
 * at creation and again when the backup screen returns RESULT_OK. Server switching lists the two
 * known servers in a dialog and runs AppContext.switchServer on a worker thread. The result is
 * handled on the main thread, and the old server is put back if the switch fails.
 */
package net.dorrovel.ddl.android.ui.more;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.SignInActivity;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Server;
import net.dorrovel.ddl.android.ui.input.AgentTaskActivity;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.UpdateManger;
import net.dorrovel.ddl.android.view.SwitchButton;

public class MoreActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {

    private AppContext appContext;
    private Dialog dia;
    private TextView mBackupState;
    private SwitchButton mWifiBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_lay);
        appContext = (AppContext) this.getApplicationContext();
        initView();
    }

    public void initView() {
        findViewById(R.id.title_left).setVisibility(View.INVISIBLE);
        findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.more);
        findViewById(R.id.more_switch).setOnClickListener(this);
        findViewById(R.id.more_loginout).setOnClickListener(this);
        findViewById(R.id.more_clean).setOnClickListener(this);
        findViewById(R.id.more_server).setOnClickListener(this);
        findViewById(R.id.more_about).setOnClickListener(this);
        findViewById(R.id.more_version).setOnClickListener(this);

        // Users without agent rights don't see the agent row or its divider, though the row still
        // gets the click listener.
        if (!AppContext.getInstance().isAuthAgent()) {
            findViewById(R.id.more_agent_list).setVisibility(View.GONE);
            findViewById(R.id.agent_split).setVisibility(View.GONE);
        }
        findViewById(R.id.more_agent_list).setOnClickListener(this);

        findViewById(R.id.more_album_backup).setOnClickListener(this);
        mBackupState = (TextView) findViewById(R.id.backup_state);
        setBackupState();


        ((TextView) findViewById(R.id.more_account)).setText(appContext.getAccount());
        // The update manager is obtained for this activity before its static update flag is read
        // to show or hide the new-version mark.
        UpdateManger.getUpdateManger(this);
        if (UpdateManger.isUpdate()) {
            findViewById(R.id.version_new).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.version_new).setVisibility(View.GONE);
        }

        SwitchButton mSwitchBtn = (SwitchButton) findViewById(R.id.more_notify);
        // The switch gets the stored value before its listener is attached, so this first sync
        // does not start or stop the push service.
        mSwitchBtn.setChecked(appContext.isPush());
        mSwitchBtn.setOnCheckedChangeListener(this);

        mWifiBtn = (SwitchButton) findViewById(R.id.more_wifi);
        // Its checked state is set in onResume, after the listener exists, so the stored value is
        // reapplied each time the screen returns.
        mWifiBtn.setOnCheckedChangeListener(this);

    }

    /**
     * Cleared by onResume just before it changes the Wi-Fi switch in code, so the listener call
     * this causes skips the toast; onCheckedChanged sets it back to true.
     */
    private boolean isWifiNotify = true;

    @Override
    protected void onResume() {
        boolean isWifi = appContext.isWifiUpload();
        // suppress the toast when the switch is only synced to the stored setting
        if (isWifi != mWifiBtn.isChecked()) {
            isWifiNotify = false;
        }
        mWifiBtn.setChecked(appContext.isWifiUpload());
        super.onResume();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.more_wifi:
                if (isWifiNotify) {
                    if (isChecked) {
                        Toast.makeText(this, R.string.open_wifi, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.close_wifi, Toast.LENGTH_SHORT).show();
                    }
                }
                isWifiNotify = true;
                // The setting is stored on every change, including the sync from onResume.
                appContext.setWifiUpload(isChecked);
                break;
            case R.id.more_notify:
                appContext.setPush(isChecked);

                if (isChecked) {
                    appContext.startPushService();
                } else {
                    appContext.stopPushService();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_switch:

                Intent intent = new Intent(MoreActivity.this, SwitchTeamActivity.class);
                startActivity(intent);

                break;
            case R.id.more_loginout:

                // Logs out only after the user confirms, then opens sign-in and calls clearTask on
                // the app context.
                DialogUtils.showLoginOutNotify(this, new DialogUtils.myOnClickListener() {
                    @Override
                    public void onClick() {
                        appContext.loginOut();
                        Intent intent = new Intent(MoreActivity.this.appContext, SignInActivity.class);
                        startActivity(intent);
                        appContext.clearTask();
                    }
                });
                break;
            case R.id.more_album_backup:
                intent = new Intent(this, AlbumBackupActivity.class);
                // Started for a result so the backup label can be refreshed when that screen
                // returns.
                startActivityForResult(intent, CODE_BACKUP);
                break;
            case R.id.more_agent_list:
                intent = new Intent(this, AgentTaskActivity.class);
                startActivity(intent);
                break;
            case R.id.more_clean:
                DialogUtils.showCleanCacheNotify(this, new DialogUtils.myOnClickListener() {
                    @Override
                    public void onClick() {
                        appContext.cleanCache();
                    }
                });

                break;
            case R.id.more_server:
                switchServer();
                break;
            case R.id.more_version:
                UpdateManger.getUpdateManger(this).checkUpdate(false);
                break;
            case R.id.more_about:
                intent = new Intent(MoreActivity.this, AboutActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Request code that onActivityResult matches to refresh the backup label.
     */
    private final int CODE_BACKUP = 10;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CODE_BACKUP:
                    setBackupState();
                    break;
            }
        }
    }

    /**
     * Later checks override earlier ones, so the last matching state wins. A running manager with
     * three queued paths shows running, a stopped one with paths left shows paused, and an empty
     * queue shows the default text. While running, this activity's listener replaces the manager's
     * current one, so later pause, resume and completion events update this label. The onStart
     * call that setRespnseHandler makes at once is not overridden here and changes nothing.
     */
    public void setBackupState() {
        if (BackupManger.getInstance().isRunning()) {
            mBackupState.setText(R.string.album_backup_state_running);
            BackupManger.getInstance().setRespnseHandler(new BackupManger.ResponseHandler() {

                @Override
                public void onCompleted() {
                    mBackupState.setText(R.string.desc);
                }


                @Override
                public void onPause() {
                    mBackupState.setText(R.string.album_backup_state_pause);
                }

                @Override
                public void onPrepare() {
                    mBackupState.setText(R.string.album_backup_state_running);
                }

            });
        }

        if (BackupManger.getInstance().isPause()) {
            mBackupState.setText(R.string.album_backup_state_pause);
        }
        if (BackupManger.getInstance().getTaskSize() == 0) {
            mBackupState.setText(R.string.desc);
        }
    }

    /**
     * Builds the dialog rows for the main and wiki servers, with the current one placed first.
     */
    public void switchServer() {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        addData(Server.getServer(), data);
        addData(Server.getWikiServer(), data);
        dia = DialogUtils.showListviewDialog(this, data);
        dia.show();
        ((ListView) dia.findViewById(R.id.dia_lv)).setOnItemClickListener(this);

    }

    /**
     * pos goes back to 0 because the row marked as current is inserted at index 0. If the wiki
     * server is current, the main row is added first and the wiki row goes in front, giving wiki
     * (selected), then main.
     */
    public void addData(Server server, List<Map<String, Object>> data) {

        pos = 0;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", server.getName());
        map.put("server", server);
        // the current server is listed first and marked as selected
        if (server.getDomain().equals(appContext.getUrlManager().URL_ROOT)) {
            map.put("icon", R.drawable.item_selected);
            data.add(0, map);
        } else {
            map.put("icon", 0);
            data.add(map);
        }
    }

    /**
     * Index of the row whose icon shows as selected; onItemClick clears it there before marking
     * the tapped row.
     */
    int pos = 0;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // getChildAt takes an index among the row views now on screen; a null view is skipped.
        View selectView = parent.getChildAt(pos);

        if (selectView != null) {
            ImageView imageView = (ImageView) selectView.findViewById(R.id.item_icon);
            imageView.setImageResource(0);
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.item_icon);
        imageView.setImageResource(R.drawable.item_selected);
        pos = position;


        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) parent.getAdapter().getItem(position);
        Server server = (Server) map.get("server");
        dia.dismiss();
        switchServerHandler(server);
    }

    public void switchServerHandler(final Server server) {
        // This progress dialog hides the field holding the server list, which onItemClick has
        // already dismissed.
        final Dialog dia = DialogUtils.showDialog(this, R.string.switching);
        dia.show();
        // Kept so a failed switch can put the previous server back.
        final Server currentServer = appContext.getServer();
        // Created on the main thread without an explicit looper, so handleMessage runs there and
        // may touch views and start activities; what is -1 on success and 1 on failure.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == -1) {
                    // Team info from the old server is cleared before MainActivity is started
                    // again.
                    appContext.cleanTeamInfo();

                    Intent intent = new Intent(appContext, MainActivity.class);
                    startActivity(intent);
                    MoreActivity.this.finish();
                    Toast.makeText(appContext, "切换服务器成功", Toast.LENGTH_SHORT).show();
                } else {
                    appContext.setServer(currentServer);
                    Toast.makeText(appContext, "切换服务器失败", Toast.LENGTH_SHORT).show();
                }
                dia.dismiss();

            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = appContext.switchServer(server);

                handler.sendEmptyMessage(result ? -1 : 1);
            }
        }).start();
    }

    /**
     * Fetches team data on a worker thread; the result is not used here.
     */
    public void switchTeam() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                appContext.getTeam();
            }
        }).start();
    }
}
