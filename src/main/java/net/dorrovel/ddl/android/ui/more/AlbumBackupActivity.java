/*
 * Shows and drives a photo-album backup screen whose work runs in the shared BackupManger
 * singleton, which survives this screen. A small state machine in `state` (init, scanning, idle,
 * running, paused, wifi-disconnected) is moved by three sources: the backup check box listener, a
 * connectivity broadcast receiver, and callbacks from the manager's response handler. scanData
 * first makes sure a backup folder id exists through checkBackupFolder, which calls scanData again
 * on success. It then compares the local album files with the files already on the server in a
 * background task, and either shows a summary or hands the pending list to uplod. Several paths
 * set `state` before calling setChecked, because the check box listener branches on `state`.
 */
package net.dorrovel.ddl.android.ui.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.app.AppLogger;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.net.AsyncHttpRequest;
import net.dorrovel.ddl.android.utils.BitmapUtils;
import net.dorrovel.ddl.android.utils.FileUtils;
import net.dorrovel.ddl.android.utils.SystemUtils;
import net.dorrovel.ddl.android.utils.TimeUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumBackupActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Album ids chosen for backup. They are loaded from AppContext at creation and replaced by the
     * "dir" extra returned from AlbumBackupSelectActivity.
     */
    private ArrayList<String> albums = new ArrayList<String>();
    /**
     * Request code for a plain album selection: the result triggers a rescan without starting a
     * backup.
     */
    private final int CODE_ALBUM_SELECT = 101;
    /**
     * Request code used when backup was started with no albums chosen: the result starts a backup,
     * or unchecks the box if still empty.
     */
    private final int CODE_ALBUM_SELECT_BACKUP = 102;
    /**
     * Set only inside the first scan's background work while server files are loaded. A wifi
     * change during it sends the receiver back to the init handling.
     */
    private final int STATE_SCANNING = 3;
    private final int STATE_PAUSE = 2;
    private final int STATE_RUNNING = 1;
    private final int STATE_IDLE = 0;
    /**
     * Initial state. scanData treats it as "first scan": it needs wifi, shows the scanning view,
     * and reconciles with the server.
     */
    private final int STATE_INIT = -1;
    /**
     * Backup was cut off because wifi dropped. The next check of the box resumes from here.
     */
    private final int STATE_WIFI_DISCONNECT = -2;
    private int state = STATE_INIT;

    private CheckBox mBackupBox;
    private ImageView mBackupBreath;
    private Animation animIn;
    private Animation animOut;
    private View mWifiLay;
    private TextView mSlogon;
    private TextView mLastTime;
    private TextView mSuccCount;
    private TextView mErrText;
    private TextView mErrRemain;
    private TextView mPause;
    private View mFinishState;
    private TextView mFinishStatetitle;

    private View mScanning;
    private View mRunState;
    private ImageView mThumbnail;
    private TextView mRemain;
    private String folderId;
    /**
     * Set when the team is not personal or the server answers 403. It disables the check box and
     * makes the receiver ignore connectivity changes.
     */
    boolean isForbid = false;

    /**
     * Shared across activity instances, so a backup started earlier can still be running when this
     * screen is recreated.
     */
    private BackupManger mBackupManger = BackupManger.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albumbackup);
        // Loaded before initView, which reads `albums` to decide whether a backup has ever been
        // set up.
        albums = AppContext.getInstance().getAlbumBackupDir();
        initTitle();
        initView();
        IntentFilter filter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy, so connectivity changes are handled for
        // the whole life of the activity.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case CODE_ALBUM_SELECT:
                // Plain selection: store the new albums and refresh the pending count without
                // uploading.
                albums = (ArrayList<String>) data.getSerializableExtra("dir");
                scanData(false);
                break;
            case CODE_ALBUM_SELECT_BACKUP:
                // Selection made while starting a backup. An empty choice unchecks the box, which
                // runs the unchecked branch of the listener; that branch only cancels when state
                // is running.
                albums = (ArrayList<String>) data.getSerializableExtra("dir");
                if (!albums.isEmpty()) {
                    scanData(true);
                } else {
                    mBackupBox.setChecked(false);
                }
                break;
            }
        }
    }

    /**
     * Hides the generic right title area and reuses the right button as the album picker, handled
     * in onClick.
     */
    public void initTitle() {
        findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
        findViewById(R.id.title_left).setOnClickListener(this);
        Button mRightBtn = (Button) findViewById(R.id.title_right_btn);
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setOnClickListener(this);
        mRightBtn.setText(R.string.select_album);

        TextView mTitle = (TextView) findViewById(R.id.title_text);
        mTitle.setText(R.string.album_backup);

    }

    /**
     * Finds the views, wires the check box, then sets the first state from the team type, the
     * manager's status and wifi. The listener touches views assigned later in this method, so the
     * setChecked call at the end must stay after all findViewById calls.
     */
    public void initView() {
        mBackupBreath = (ImageView) findViewById(R.id.backup_breath);
        animIn = AnimationUtils.loadAnimation(this, R.anim.backup_breath_in);
        animOut = AnimationUtils.loadAnimation(this, R.anim.backup_breath_out);
        // Both animations share one listener class, which alternates between them to give a
        // breathing loop while the box is checked.
        animIn.setAnimationListener(new MyAnimationListener());
        animOut.setAnimationListener(new MyAnimationListener());
        final ViewSwitcher mSwitcher = (ViewSwitcher) findViewById(R.id.backup_switcher);
        mBackupBox = (CheckBox) findViewById(R.id.backup_btn);
        mBackupBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            mBackupBreath.setVisibility(View.VISIBLE);
                            mBackupBreath
                                    .startAnimation(animIn);
                            mPause.setVisibility(View.GONE);
                            mFinishState.setVisibility(View.GONE);
                            mSwitcher.showNext();
                            // Every check records a backup time in AppContext, before any upload
                            // has actually finished.
                            AppContext.getInstance().saveAlbumBackupTime();
                            // Reached when the receiver re-checks the box after wifi returns. The
                            // manager resumes a run it saw cut off; one it did not is restarted here.
                            if (state == STATE_WIFI_DISCONNECT) {
                                mThumbnail
                                        .setVisibility(View.VISIBLE);
                                state = STATE_RUNNING;
                                if (!mBackupManger.isRunning() && !mBackupManger.isInterrupted()) {
                                    // Only restarts when the manager is neither running nor marked
                                    // interrupted; otherwise the manager is left to carry on with
                                    // its own list.
                                    uplod(mBackupManger.getTaskList());
                                }

                            } else if (state == STATE_PAUSE) {
                                mThumbnail
                                        .setVisibility(View.VISIBLE);
                                // Resumes from a manual pause using the task list the manager kept
                                // when it was cancelled.
                                uplod(mBackupManger.getTaskList());
                            } else {
                                // Any other state, such as idle, init or running as set by
                                // initView, starts a new backup round through backupAlbum.
                                backupAlbum();
                            }

                        } else {
                            mBackupBreath.setVisibility(View.INVISIBLE);
                            mBackupBreath.clearAnimation();
                            mSwitcher.showPrevious();
                            // Only an active run is cancelled. The remaining count is kept so the
                            // same list can be resumed on the next check.
                            if (state == STATE_RUNNING) {
                                BackupManger.getInstance().cancel();
                                String msg = getResources().getString(
                                        R.string.album_backup_img_wait,
                                        mBackupManger.getTaskSize());
                                // If wifi is still up, the user unchecked the box, so this is a
                                // pause. Otherwise the receiver unchecked it after losing wifi, so
                                // the run is marked as a wifi disconnect.
                                if (SystemUtils.isWifi()) {
                                    state = STATE_PAUSE;
                                    mPause.setVisibility(View.VISIBLE);
                                    mThumbnail
                                            .setVisibility(View.GONE);
                                    mRemain.setText(msg);
                                } else {
                                    state = STATE_WIFI_DISCONNECT;
                                    mErrText.setText(R.string.album_backup_wifi_disconnect);
                                    mErrRemain.setText(msg);

                                }
                            }
                            AppLogger.i(state + "   mBackupBox "+ mBackupBox.isEnabled());

                        }
                    }
                });
        //Wifi未连接提示
        mWifiLay = findViewById(R.id.err_layout);
        mSlogon = (TextView) findViewById(R.id.backup_slogon);
        mErrRemain = (TextView) findViewById(R.id.backup_img_err_remain);
        mErrText = (TextView) findViewById(R.id.backup_state_error_text);
        //备份完成提示
        mFinishState = findViewById(R.id.backup_state_finished);
        mFinishStatetitle = (TextView) findViewById(R.id.backup_finish_title);
        mLastTime = (TextView) findViewById(R.id.backup_last_time);
        mSuccCount = (TextView) findViewById(R.id.backup_succ_count);
        //扫描
        mScanning = findViewById(R.id.backup_state_scanning);
        //备份中提示
        mThumbnail = (ImageView) findViewById(R.id.backup_thumbnail);
        mRunState = findViewById(R.id.backup_state_run_or_pause);
        mRemain = (TextView) findViewById(R.id.backup_img_remain);
        mPause = (TextView) findViewById(R.id.backup_state_pause_text);
        findViewById(R.id.bottom_btn).setOnClickListener(this);

        // Non-personal teams get a disabled box and an explanation; the handler is not attached
        // and no scan is started.
        if (!AppContext.getInstance().getTeam().isPersonal()) {
            //不允许备份
            isForbid = true;
            mBackupBox.setEnabled(false);
            mSlogon.setVisibility(View.VISIBLE);
            mSlogon.setText(R.string.album_backup_unallowed);
            mWifiLay.setVisibility(View.GONE);
        } else {
            // Attaches this screen's handler to the singleton, so callbacks from an ongoing backup
            // update this instance.
            mBackupManger.setRespnseHandler(responseHandler);
            // A run already in progress: folderId and state are set before setChecked(true), so
            // the listener's backupAlbum call reaches scanData with a folder id while the manager
            // is running, and neither a new folder request nor a new scan is started.
            if (mBackupManger.isRunning()) {
                folderId = mBackupManger.getFolderId();
                state = STATE_RUNNING;
                mWifiLay.setVisibility(View.GONE);
                mRunState.setVisibility(View.VISIBLE);
                mBackupBox.setChecked(true);
            } else if (mBackupManger.isInterrupted()) {
                state = STATE_WIFI_DISCONNECT;
                folderId = mBackupManger.getFolderId();
                String msg = getResources().getString(R.string.album_backup_img_wait,
                        mBackupManger.getTaskSize());
                mErrText.setText(R.string.album_backup_wifi_disconnect);
                mErrRemain.setText(msg);
            } else {
                if (!SystemUtils.isWifi()) {
                    //Wifi未连接，提示连接
                    mBackupBox.setEnabled(false);
                    mWifiLay.setVisibility(View.VISIBLE);
                } else {
                    //Wifi连接成功
                    mWifiLay.setVisibility(View.GONE);
                    String time = AppContext.getInstance().getAlbumBackupTime();
                    // With no previous backup time and no albums chosen, the intro slogan is shown
                    // instead of scanning.
                    if (time == null && albums.isEmpty()) {
                        //从来没备份过
                        mSlogon.setVisibility(View.VISIBLE);
                        mFinishState.setVisibility(View.GONE);
                    } else {
                        mSlogon.setVisibility(View.GONE);
                        scanData(false);
                    }
                }
            }
        }
    }
    
    /**
     * Reacts to connectivity changes by enabling or disabling the box and moving `state`, unless
     * backup is forbidden.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && !isForbid) {
                if (SystemUtils.isWifi()) {
                    mBackupBox.setEnabled(true);
                    mWifiLay.setVisibility(View.GONE);
                    switch (state) {
                    case STATE_WIFI_DISCONNECT:
                        // Checking the box runs the listener's wifi-disconnect branch, which sets
                        // state to running and resumes if needed. If the box was already checked,
                        // the listener does not fire.
                        mBackupBox.setChecked(true);
                        mRunState.setVisibility(View.VISIBLE);
                        break;
                    case STATE_PAUSE:
                        mRunState.setVisibility(View.VISIBLE);
                        //继续，等待中
                        String msg = getResources().getString(R.string.album_backup_img_wait,
                                mBackupManger.getTaskSize());
                        mPause.setVisibility(View.VISIBLE);
                        mRemain.setText(msg);
                        break;
                        
                    case STATE_IDLE:
                        // Idle screens refresh their pending count when wifi comes back.
                        mFinishState.setVisibility(View.VISIBLE);
                        scanData(false);
                        break;
                    case STATE_SCANNING:
                        // A scan cut off mid-way is reset to init and falls through to the init
                        // case, so the full server comparison runs again.
                        state = STATE_INIT;
                    case STATE_INIT:
                        String time = AppContext.getInstance().getAlbumBackupTime();
                        if (time == null && albums.isEmpty()) {
                            mSlogon.setVisibility(View.VISIBLE);
                            mFinishState.setVisibility(View.GONE);
                        } else {
                            mSlogon.setVisibility(View.GONE);
                            scanData(false);
                        }
                        break;
                    default:
                        break;
                    }

                } else {
                    mRunState.setVisibility(View.GONE);
                    mFinishState.setVisibility(View.GONE);
                    mSlogon.setVisibility(View.GONE);
                    mScanning.setVisibility(View.GONE);
                    mWifiLay.setVisibility(View.VISIBLE);
                    mBackupBox.setEnabled(false);
                    // If backing up, state is forced to running before unchecking, so the listener
                    // cancels the manager and, with wifi gone, records the wifi-disconnect state.
                    if (mBackupBox.isChecked()) {
                        state = STATE_RUNNING;
                        mBackupBox.setChecked(false);
                    } else if (!BackupManger.getInstance().isInterrupted()) {
                        mErrText.setText(R.string.album_backup_wifi_disconnect2);
                        mErrRemain.setText(R.string.desc);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_left:
            onBackPressed();
            break;
        case R.id.title_right_btn:
            // Changing albums is refused while forbidden or during a run, since the running task
            // list was built from the current albums.
            if(isForbid){
                SystemUtils.toastShort(this, R.string.album_backup_unallowed);
            }else if (state == STATE_RUNNING) {
                SystemUtils.toastShort(this, R.string.album_choose_disabled);
            } else {
                startAlbumSelect(CODE_ALBUM_SELECT);
            }
            break;
        case R.id.bottom_btn:
            Intent intent = new Intent(AlbumBackupActivity.this, AlbumBackupPicActivity.class);
            // Passes the manager's collection of backed-up files to the picture list screen.
            intent.putExtra("data", mBackupManger.getBackupFiles());
            startActivity(intent);
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Always reports success to the caller, whether or not a backup ran.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    public void startActivity(Class<?> clazz) {
        Intent intent = new Intent(AlbumBackupActivity.this, clazz);
        startActivity(intent);
    }

    /**
     * Starts a backup round: with no albums it first asks for a selection (result handled as
     * CODE_ALBUM_SELECT_BACKUP), otherwise it scans and uploads.
     */
    public void backupAlbum() {
        if (albums.isEmpty()) {
            startAlbumSelect(CODE_ALBUM_SELECT_BACKUP);
        } else {
            scanData(true);
        }
    }

    /**
     * Sends the current selection so the picker can show it preselected; the chosen request code
     * decides what onActivityResult does next.
     */
    public void startAlbumSelect(int code) {
        Intent intent = new Intent(AlbumBackupActivity.this, AlbumBackupSelectActivity.class);
        intent.putExtra("albums", albums);
        startActivityForResult(intent, code);
    }

    /**
     * Works out which local files still need backup and then either shows the result or starts
     * uploading when isBackup is true. In init state it does nothing without wifi. Without a
     * folder id it first asks the server for one; that request calls scanData again on success.
     */
    public void scanData(final boolean isBackup) {
        if (state == STATE_INIT) {
            if (!SystemUtils.isWifi()) {
                return;
            }
            mScanning.setVisibility(View.VISIBLE);
            mSlogon.setVisibility(View.GONE);
            mFinishState.setVisibility(View.INVISIBLE);
        }
        // folderId is null before any request or after a failed one. It holds the string "null"
        // while a request is pending, and the check below skips the scan in that case.
        if (folderId == null) {
            checkBackupFolder(isBackup);
        } else {
            if (!BackupManger.getInstance().isRunning() && !"null".equals(folderId)) {
                new AsyncTask<Void, Void, List<String>>() {
                    @Override
                    protected List<String> doInBackground(Void... params) {
                        List<String> list;
                        // After the first scan only the local difference is computed; the server
                        // is queried once per screen while state is init.
                        if (state != STATE_INIT) {
                            list = filterFile();
                        } else {
                            state = STATE_SCANNING;
                            ArrayList<String> serverFiles = AppContext.getInstance()
                                    .loadBackupFiles(folderId);
                            // Keeps only local entries whose resource id the server still reports.
                            // For example, server ids [A, B, C] with local map {A: p1, D: p4}
                            // leave the backup files as {A: p1} and reset the local map to {A:
                            // p1}.
                            Map<String, String> locationfiles = mBackupManger.getLocationfiles();
                            mBackupManger.getBackupFiles().clear();
                            HashMap<String, String> tempData = new HashMap<String, String>();
                            for (String rid : serverFiles) {
                                if (locationfiles.containsKey(rid)) {
                                    String path = locationfiles.get(rid);
                                    mBackupManger.addBacupFile(rid, path);
                                    tempData.put(rid, path);
                                }
                            }
                            // A paused run that is only being displayed resets the manager's
                            // tracker to the count of files already on the server, with zero for
                            // the second value.
                            if (mBackupManger.isPause() && !isBackup) {
                                mBackupManger.getTaskTracker().init(
                                        mBackupManger.getBackupFiles().size(), 0);
                            }
                            locationfiles.clear();
                            locationfiles.putAll(tempData);
                            // Set before filterFile so the post-execute branches see idle rather
                            // than scanning.
                            state = STATE_IDLE;
                            list = filterFile();
                        }
                        return list;
                    }

                    @Override
                    protected void onPostExecute(List<String> result) {
                        mScanning.setVisibility(View.GONE);
                        // If an upload started while scanning, the result is dropped so the
                        // running task list is not replaced.
                        if (!mBackupManger.isRunning()) {
                            if (state == STATE_WIFI_DISCONNECT) {
                                //wifi意外断开，加载文件
                                mBackupManger.setTaskList(result);
                                mErrText.setText(R.string.album_backup_wifi_disconnect);
                                mErrRemain.setText(getResources().getString(
                                        R.string.album_backup_img_wait, result.size()));
                            } else if (!result.isEmpty()
                                    && (state == STATE_PAUSE || (mBackupManger.isPause() && !isBackup))) {
                                //加载未备份完的文件
                                mBackupManger.setTaskList(result);
                                if (SystemUtils.isWifi()) {
                                    String msg = getResources().getString(
                                            R.string.album_backup_img_wait,
                                            mBackupManger.getTaskSize());
                                    mRunState.setVisibility(View.VISIBLE);
                                    mPause.setVisibility(View.VISIBLE);
                                    mThumbnail.setVisibility(View.GONE);
                                    mRemain.setText(msg);
                                }
                            } else {
                                if (SystemUtils.isWifi()) {
                                    //正常模式
                                    String time = AppContext.getInstance().getAlbumBackupTime();
                                    AppLogger.i("需备份文件  " + result.size());
                                    // An empty result means everything is backed up: the list is
                                    // cleared, the box is unchecked and the finished summary is
                                    // shown. The summary includes the last backup time when one
                                    // exists.
                                    if (result.isEmpty()) {
                                        mBackupManger.setTaskList(result);
                                        if (mBackupBox.isChecked()) {
                                            mBackupBox.setChecked(false);
                                        }
                                        //备份完成
                                        mRunState.setVisibility(View.GONE);
                                        mFinishState.setVisibility(View.VISIBLE);
                                        mSuccCount.setVisibility(View.GONE);
                                        mFinishStatetitle.setText(R.string.album_backup_state_finished2);
                                        if (time != null) {
                                            mLastTime.setVisibility(View.VISIBLE);
                                            mLastTime.setText(getResources().getString(R.string.album_backup_last_time, time));
                                        } else {
                                            mLastTime.setVisibility(View.GONE);
                                        }
                                    } else {
                                        // Only an explicit backup request uploads; a display scan
                                        // just shows how many files are pending.
                                        if (isBackup) {
                                            mThumbnail.setVisibility(View.VISIBLE);
                                            mRunState.setVisibility(View.VISIBLE);
                                            uplod(result);
                                        } else {
                                            //未备份
                                            mFinishState.setVisibility(View.VISIBLE);
                                            mFinishStatetitle.setText(getResources().getString(
                                                    R.string.album_backup_collect_count,
                                                    result.size()));
                                            if (time != null) {
                                                mLastTime.setVisibility(View.VISIBLE);
                                                mLastTime.setText(getResources().getString(
                                                        R.string.album_backup_last_time, time));
                                            } else {
                                                mLastTime.setVisibility(View.GONE);
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }.execute();
            }

        }
    }

    /**
     * Collects every file of every selected album through FileUtils, then removes those in the
     * manager's backed-up collection. For example, albums with files [a, b] and [c], with b
     * already backed up, give [a, c].
     */
    public List<String> filterFile() {
        List<String> uploadFiles = new ArrayList<String>();
        for (String albumId : albums) {
            uploadFiles.addAll(FileUtils.readAlbumData(albumId));
        }
        uploadFiles.removeAll(mBackupManger.getBackupFiles());
        return uploadFiles;
    }
    
    /**
     * Asks the server to create, or return the existing, backup folder named after the device
     * model under parent "0". On success it stores the folder id and scans again.
     */
    public synchronized void checkBackupFolder(final boolean isBackup){
        RequestParams params = new RequestParams();
        params.put("access_token", AppContext.getInstance().getToken());
        params.put("func", "createFolder");
        params.put("teamCode", AppContext.getInstance().getTeamCode());
        params.put("fileName", Build.MODEL);
        params.put("existed", "return");
        params.put("parentRid", "0");
        // Marks a request in flight so that further scanData calls skip scanning until a response
        // arrives.
        folderId = "null";
        AsyncHttpRequest.Post(this, AppContext.getInstance().getUrlManager().URL_RESOURCE_OPER, params, new AsyncHttpResponseHandler() {
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String value = new String(response);
                try {
                    JSONObject json = new JSONObject(value);
                    boolean result = json.getBoolean("result");
                    AppLogger.i("加载备份文件夹   "+value);
                    // A false result or a JSON error leaves folderId as "null" and does not scan
                    // again.
                    if(result){
                        JSONObject jsonObj = json.getJSONObject("resource");
                        Document doc = Document.parse(jsonObj);
                        folderId = doc.getrId();
                        scanData(isBackup);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                // Cleared so a later scanData call retries the request. A 403 response blocks
                // backup like a non-personal team and shows the limit text.
                folderId = null;
                if(statusCode == 403){
                    isForbid = true;
                    mBackupBox.setEnabled(false);
                    mSlogon.setVisibility(View.VISIBLE);
                    mSlogon.setText(R.string.album_backup_limit);
                }
            }
        });
    }

    /**
     * Called by the manager as each file starts: shows the file as a compressed thumbnail and the
     * remaining and failed counts.
     */
    public void updateNotify(String file, int remain) {
        mThumbnail.setImageBitmap(BitmapUtils.compress(file, BitmapUtils.MAX_80));
        mRemain.setText(getResources().getString(R.string.album_backup_img_remain, remain,mBackupManger.getFailCount()));
    }

    /**
     * Sets state to running before handing the list and folder id to the manager, so the listener
     * and receiver treat the backup as active.
     */
    public void uplod(List<String> data) {
        state = STATE_RUNNING;
        mBackupManger.execute(data,folderId);

    }

    /**
     * Receives the manager's progress on the main screen. It is set on the singleton in initView,
     * so only the latest screen gets callbacks.
     */
    public BackupManger.ResponseHandler responseHandler = new BackupManger.ResponseHandler() {

        @Override
        public void onSuccess(int statusCode, String response, String filePath) {
            // While paused, each late success only refreshes the waiting count.
            if (state == STATE_PAUSE) {
                String msg = getResources().getString(R.string.album_backup_img_wait,
                        mBackupManger.getTaskSize());
                mRemain.setText(msg);
            }

        }

        @Override
        public void onCompleted() {
            // Set to idle before unchecking, so the listener's unchecked branch sees no active run
            // and does not call cancel.
            state = STATE_IDLE;
            mBackupBox.setChecked(false);
            mThumbnail.setVisibility(View.GONE);
            mRunState.setVisibility(View.GONE);
            mFinishState.setVisibility(View.VISIBLE);
            mFinishStatetitle.setText(R.string.album_backup_state_finished);
            mLastTime.setVisibility(View.VISIBLE);
            // The finished view shows the current time as the last backup and the manager's
            // success count.
            mLastTime.setText(getResources().getString(R.string.album_backup_last_time,TimeUtils.formatTime(System.currentTimeMillis())));
            mSuccCount.setText(getResources().getString(R.string.album_backup_succ_count,mBackupManger.getSuccCount()));
        }

        @Override
        public void onStart(String path, int remain) {
            updateNotify(path, remain);
        }

    };

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Keeps the breathing image pulsing: each finished animation starts the other one while the
     * box stays checked. Unchecking stops the loop because nothing restarts it.
     */
    public class MyAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == animIn) {
                if (mBackupBox.isChecked()) {
                    mBackupBreath.startAnimation(animOut);
                }
            }
            if (animation == animOut) {
                if (mBackupBox.isChecked()) {
                    mBackupBreath.startAnimation(animIn);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

}
