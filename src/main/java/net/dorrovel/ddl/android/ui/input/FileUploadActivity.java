/*
 * Lets the user browse storage from the SD root, tick files, choose a target folder and pass the
 * ticked paths to AppContext for upload. Every directory change goes through getFileFolder. It
 * shows the path at once, lists the directory on a worker thread and swaps the result into data,
 * the list behind MultiChoiceAdapter. A tap on the path text toggles pathData, a breadcrumb of
 * path segments, and its rows jump back to that level. The target folder starts from
 * AppContext.currentDoc and is replaced by each result from PageFolderOperActivity, with paths,
 * pathId, folderId and folderName passed between the two screens.
 */
package net.dorrovel.ddl.android.ui.input;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.MultiChoiceAdapter;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.app.AppLogger;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.page.PageFolderOperActivity;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.FileUtils;
import net.dorrovel.ddl.android.utils.SystemUtils;

public class FileUploadActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView mFileLv;
    private TextView mFilePath;
    private ListView mPathLv;
    private SimpleAdapter mPathAdapter;

    private MultiChoiceAdapter mAdapter;
    /**
     * Entries of the current directory as produced by FileUtils.getFileFolder; onItemClick reads
     * isFolder and path from each map, and MultiChoiceAdapter holds this same list, so it is only
     * changed in place.
     */
    private ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    /**
     * Breadcrumb rows, each with a name and a folder icon; other methods treat a non-empty
     * pathData as the breadcrumb being open.
     */
    private ArrayList<Map<String, Object>> pathData = new ArrayList<Map<String, Object>>();
    private ArrayList<String> mBackPaths = new ArrayList<String>();
    /**
     * Parent of the SD root, set in initView; only broadcast paths under it are accepted, and it
     * is stripped from the shown path when the breadcrumb is built or followed.
     */
    private String rootDir = "";
    private Button mLocation;
    private Button mUpload;
    /**
     * Request code for PageFolderOperActivity, matched in onActivityResult.
     */
    private final int CODE_FOLDER = 8;
    /**
     * Target folder id given to app.upload; "0" is the id selectUploadFolder gives the team root.
     */
    private String folderId = "0";
    private Document doc;
    private String folderName;
    /**
     * Folder trail of names and its name-to-id map, sent to PageFolderOperActivity and replaced
     * from its result; an empty paths list means no folder has been chosen yet on this screen.
     */
    private ArrayList<String> paths = new ArrayList<String>();
    private AppContext appContext;
    private HashMap<String, String> pathId = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_upload);
        appContext = (AppContext) getApplicationContext();
        doc = (Document) getIntent().getSerializableExtra("doc");
        initTitle();
        initView();
        // Registered here and unregistered in onDestroy, so an ACTION_FOLDER broadcast moves this
        // listing to its "path" extra, when inside rootDir, for the whole life of the screen.
        IntentFilter filter = new IntentFilter(ACTION_FOLDER);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("path");
            // A missing path, or one outside rootDir or climbing out of it, is ignored.
            if (path != null && path.startsWith(rootDir + "/") && !path.contains("/..")) {
                getFileFolder(path);
            }
        }
    };
    public static final String ACTION_FOLDER = "ner.dorrovel.ddl.android.folder";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            fileUp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case CODE_FOLDER:
                paths.clear();
                pathId.clear();
                paths.addAll(data.getStringArrayListExtra("paths"));
                pathId.putAll((HashMap<String, String>) data.getSerializableExtra("pathId"));
                folderId = data.getStringExtra("folderId");
                folderName = data.getStringExtra("folderName");
                if (folderName != null) {
                    mLocation.setText(folderName);
                } else {
                    mLocation.setText(AppContext.getInstance().getTeamName());
                }
                break;
            }
        }
    }

    public void initTitle() {
        findViewById(R.id.title_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.select_file);
        findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
    }

    public void initView() {
        mFilePath = (TextView) findViewById(R.id.file_path);
        mFilePath.setOnClickListener(this);
        findViewById(R.id.file_up).setOnClickListener(this);
        mPathLv = (ListView) findViewById(R.id.file_path_lv);
        mPathAdapter = new SimpleAdapter(this, pathData, R.layout.file_list_item, new String[] { "name", "icon" },
                new int[] { R.id.text, R.id.select_icon });
        mPathLv.setAdapter(mPathAdapter);
        mPathLv.setOnItemClickListener(this);

        mFileLv = (ListView) findViewById(R.id.file_lv);
        mAdapter = new MultiChoiceAdapter(this, data);
        mFileLv.setAdapter(mAdapter);
        mFileLv.setOnItemClickListener(this);
        // While the breadcrumb is open, a touch on the file list only closes it and is consumed,
        // so the list does not also act on that touch.
        mFileLv.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (!pathData.isEmpty()) {
                    hideFilestruct();
                    result = true;
                }
                return result;
            }
        });
        String sdDir = SystemUtils.getSDRoot();
        AppLogger.e("******************** " + sdDir);
        // For an SD root of /mnt/sdcard, rootDir becomes /mnt; the root needs at least one slash,
        // or substring throws.
        rootDir = sdDir.substring(0, sdDir.lastIndexOf("/"));
        getFileFolder(sdDir);
        mLocation = (Button) findViewById(R.id.btn_location);
        // The default target is the current document, or the team root when there is none.
        mLocation.setText(AppContext.currentDoc == null ? AppContext.getInstance().getTeamName() : AppContext.currentDoc.getTitle());
        // folderId keeps its default "0" when there is no current document.
        folderId = AppContext.currentDoc == null ? folderId : AppContext.currentDoc.getrId();
        mLocation.setOnClickListener(this);
        mUpload = (Button) findViewById(R.id.btn_upload);
        mUpload.setText(R.string.upload);
        mUpload.setOnClickListener(this);
    }

    /**
     * Both lists share this listener. On the file list a folder row opens that folder and a file
     * row toggles its tick; any other parent is the breadcrumb, whose row position picks the level
     * to jump to.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mFileLv) {
            Map<String, Object> currentPath = (Map<String, Object>) parent.getAdapter().getItem(position);
            if ((Boolean) currentPath.get("isFolder")) {
                getFileFolder((String) currentPath.get("path"));
            } else {
                mAdapter.onItemClick(view, position);
                setUploadText(mAdapter.getCheckedSize());
            }
        } else {
            jumpDir(position);
        }
    }

    /**
     * For num 3 the label is the upload text followed by (3) and the button is enabled. For 0 it
     * shows the bare text and is disabled, so an upload cannot start with nothing ticked.
     */
    public void setUploadText(int num) {
        String text = getResources().getString(R.string.upload);
        if (num != 0) {
            text += "(" + num + ")";
            mUpload.setEnabled(true);
            mUpload.setTextColor(getResources().getColor(R.color.white));
        } else {
            mUpload.setEnabled(false);
            mUpload.setTextColor(getResources().getColor(R.color.transparent_cover));
        }
        mUpload.setText(text);
    }

    /**
     * 跳转到选择文件夹
     */
    public void selectUploadFolder() {
        Document docment = new Document();
        if (paths.size() == 0) {
            if (AppContext.currentDoc == null) {
                docment.setTitle(AppContext.getInstance().getTeamName());
                docment.setrId("0");
                AppContext.currentDoc = docment;
            } else {
                docment = AppContext.currentDoc;
            }
            formatPathData();
            paths.addAll(AppContext.paths);
            pathId.putAll(AppContext.pathId);
        } else {
            docment.setTitle(folderName != null ? folderName : AppContext.getInstance().getTeamName());
            docment.setrId(folderId);
        }
        Intent intent = new Intent(this, PageFolderOperActivity.class);
        intent.putExtra("doc", docment);
        intent.putExtra("type", R.string.selected);
        intent.putExtra("paths", paths);
        intent.putExtra("pathId", pathId);
        startActivityForResult(intent, CODE_FOLDER);
    }

    /**
     * Makes the team name the first entry of AppContext.paths, mapped to "0" in AppContext.pathId;
     * the contains check keeps repeated calls from adding it twice.
     */
    private void formatPathData() {
        String teamName = AppContext.getInstance().getTeamName();
        AppContext.pathId.put(teamName, "0");
        if (!AppContext.paths.contains(teamName)) {
            AppContext.paths.add(0, teamName);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_upload:
            upload();
            break;
        case R.id.btn_location:
            selectUploadFolder();
            break;
        case R.id.file_up:
            fileUp();
            break;
        case R.id.file_path:
            showFileStruct();
            break;
        case R.id.title_left:
            fileUp();
            break;
        case R.id.title_right:
            String currentPath = mFilePath.getText().toString();
            DialogUtils.showFolderDialog(getApplicationContext(), currentPath);
            break;
        }
    }

    /**
     * Agents are asked first: the confirm choice uploads through the proxy and the cancel choice
     * uploads directly.
     */
    public void upload() {
        final AppContext app = AppContext.getInstance();
        if (app.isAuthAgent()) {
            DialogUtils.showNotify(appContext, R.string.auth_upload_notify, R.string.upload_proxy,
                    R.string.upload_direct, new DialogUtils.myOnClickListener() {

                        @Override
                        public void onClick() {
                            upload(true);
                        }

                        @Override
                        public void onClickCancel() {
                            upload(false);
                        }
                    });
        } else {
            upload(false);
        }
    }
    
    public void upload(final boolean isProxy) {
        // The ticked paths are read now, before the Wi-Fi check, so taps made during the check do
        // not change what is sent.
        final List<String> values = mAdapter.getCheckedFilePath();
        final AppContext app = AppContext.getInstance();
        app.checkWifiUpload(new AppContext.myListener() {
            public void listener(Object obj) {
                final int state = (Integer) obj;
                // app.upload runs off the UI thread; only after it returns is RESULT_OK set and
                // the screen finished, which makes InputActivity refresh its task count.
                new Thread(new Runnable() {
                    public void run() {
                        app.upload(folderId, values, state, isProxy);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Toggles the breadcrumb. With /mnt as rootDir and /mnt/sdcard/DCIM shown, the remainder
     * /sdcard/DCIM gives the rows sdcard and DCIM; empty segments and any segment named mnt are
     * skipped.
     */
    public void showFileStruct() {
        String path = mFilePath.getText().toString().replace(rootDir, "");
        if (pathData.isEmpty()) {
            pathData.clear();
            String[] dirs = path.split("/");
            for (String dir : dirs) {
                if (dir.equals("") || dir.equals("mnt")) {
                    continue;
                }
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", dir);
                map.put("icon", R.drawable.file_type_folder);
                pathData.add(map);
            }
            mPathLv.setVisibility(View.VISIBLE);
        } else {
            mPathLv.setVisibility(View.GONE);
            pathData.clear();
        }
        if (mPathAdapter != null) {
            mPathAdapter.notifyDataSetChanged();
        }
    }

    public void hideFilestruct() {
        if (!pathData.isEmpty()) {
            pathData.clear();
            mPathAdapter.notifyDataSetChanged();
            mPathLv.setVisibility(View.GONE);
        }
    }

    /**
     * Called from a breadcrumb row, so showFileStruct here closes the breadcrumb. Rows map to path
     * segments after rootDir: with /mnt/sdcard/DCIM/Camera shown, dirs is "", sdcard, DCIM,
     * Camera, and pos 1 rebuilds /mnt/sdcard/DCIM.
     */
    public void jumpDir(int pos) {
        showFileStruct();
        String[] dirs = mFilePath.getText().toString().replace(rootDir, "").split("/");
        StringBuilder sb = new StringBuilder();
        sb.append(rootDir);
        for (int i = 1; i <= pos + 1; i++) {
            sb.append("/").append(dirs[i]);
        }
        getFileFolder(sb.toString());
    }

    /**
     * Drops the last segment. /mnt/sdcard/DCIM opens /mnt/sdcard, but /mnt/sdcard would give /mnt,
     * whose only slash is at index 0, so the screen is left instead. A path with no slash after
     * index 0 also leaves.
     */
    public void fileUp() {
        hideFilestruct();
        String path = mFilePath.getText().toString();
        int split = path.lastIndexOf("/");
        if (split > 0) {
            String dir = path.substring(0, split);
            if (dir.lastIndexOf("/") != 0) {
                getFileFolder(dir);
                return;
            }
        }
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The path label changes at once, while the listing is filled in later by the handler.
     */
    public void getFileFolder(final String path) {
        mFilePath.setText(path);
        final Dialog dia = DialogUtils.showFileDialog(FileUploadActivity.this, R.string.refresh_file);
        dia.show();

        // Created on the calling UI thread, so handleMessage runs there and may touch the views
        // and data. The dialog is dismissed either way, and a null listing keeps the previous rows
        // under the new path label.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Object obj = msg.obj;
                dia.dismiss();
                if (obj != null) {
                    data.clear();
                    data.addAll((ArrayList<Map<String, Object>>) obj);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Map<String, Object>> list = FileUtils.getFileFolder(path);
                final Message msg = new Message();
                msg.obj = list;
                handler.sendMessage(msg);
            }
        }).start();
    }

}
