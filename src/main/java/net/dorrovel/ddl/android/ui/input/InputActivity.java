/*
 * Entry screen for adding content: camera, album, file and recording buttons each open their own
 * activity, and a label shows the upload task count. Camera, album and file-browser results come
 * back through onActivityResult. A camera shot goes through startUpload, which turns its URI into
 * a checked image file path before opening UploadActivity, while album and file results only
 * refresh the count. The count is also refreshed on resume and on each task broadcast while the
 * screen is in front.
 */
package net.dorrovel.ddl.android.ui.input;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.utils.FileUtils;
import net.dorrovel.ddl.android.utils.ImageUtils;

public class InputActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes told apart in onActivityResult; CODE_UPLOAD serves both the file browser and
     * UploadActivity.
     */
    private final int CODE_CAMERA = 10;
    private final int CODE_PICTURE = 11;
    private final int CODE_UPLOAD = 20;
    /**
     * Where the camera writes its photo, taken from the camera intent; a null value leads
     * startUpload to show its storage message.
     */
    private Uri cameraUri;
    private TextView mTasksText;
    /**
     * Base text of the task label, set in initView before setTaskNum uses it.
     */
    String taskText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_lay);
        initView();
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("cameraUri");
        }
    }

    /** The camera's output location outlives the process, which may be killed while the camera is in front. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the count only follows task broadcasts while
        // the screen is in front.
        IntentFilter filter = new IntentFilter("net.dorrovel.ddl.android.task");
        registerReceiver(receiver, filter);
        setTaskNum();
    }

    private void setTaskNum() {
        // With 2 tasks the label reads as the base text followed by (2), with the number in red;
        // with 0 it is the plain text.
        int taskNum = AppContext.getInstance().getTaskSize();
        mTasksText.setText(taskNum > 0 ? Html.fromHtml(taskText + "(<font color=\"#ff0000\">" + taskNum + "</font>)")
                : taskText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("net.dorrovel.ddl.android.task")) {
                setTaskNum();
            }
        }
    };

    public void initView() {
        findViewById(R.id.title_left).setVisibility(View.GONE);
        findViewById(R.id.title_right).setVisibility(View.GONE);
        Button mTitleLeft = (Button) findViewById(R.id.title_left_btn);
        mTitleLeft.setVisibility(View.INVISIBLE);
        mTitleLeft.setText(R.string.uploadlist);

        Button mTitleRight = (Button) findViewById(R.id.title_right_btn);
        mTitleRight.setVisibility(View.INVISIBLE);
        mTitleRight.setOnClickListener(this);
        mTitleRight.setText(R.string.uploadlist);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.main_input);

        findViewById(R.id.input_camera).setOnClickListener(this);
        findViewById(R.id.input_record).setOnClickListener(this);
        findViewById(R.id.input_picture).setOnClickListener(this);
        findViewById(R.id.input_file).setOnClickListener(this);
        mTasksText = (TextView) findViewById(R.id.input_tasks);
        mTasksText.setOnClickListener(this);
        taskText = getString(R.string.uploadlist);
        mTasksText.setText(taskText);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.input_camera:
            Intent cameraIntent = ImageUtils.getCamerIntent(this);
            // onActivityResult reads the photo from this URI rather than from the result intent,
            // so it is kept here and saved across recreation.
            cameraUri = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            startActivityForResult(cameraIntent, CODE_CAMERA);
            break;
        case R.id.input_picture:
            Intent picIntent = new Intent(this, AlbumSelectActivity.class);
            startActivityForResult(picIntent, CODE_PICTURE);
            break;
        case R.id.input_file:
            Intent intent = new Intent(this, FileUploadActivity.class);
            startActivityForResult(intent, CODE_UPLOAD);
            break;
        case R.id.input_record:
            intent = new Intent(this, AudioInputActivity.class);
            startActivity(intent);
            break;
        case R.id.input_tasks:
        case R.id.title_right_btn:
            intent = new Intent(this, TaskActivity.class);
            startActivity(intent);
            break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case CODE_CAMERA:
                // The photo is read from cameraUri, and isDelete true is passed on to
                // UploadActivity as isdelete.
                startUpload(cameraUri, true);
                break;
            case CODE_PICTURE:
                setTaskNum();
                break;
            case CODE_UPLOAD:
                setTaskNum();
                break;
            }
        }
    }

    /**
     * A content URI is first resolved to a file path and re-parsed, so both kinds end as a path
     * whose decoded form is opened as a File. Each check stops with a toast: a null URI, an
     * unresolvable content URI, a name that fails the image-type filter, or a missing file.
     * UploadActivity then gets the path and isDelete, started with CODE_UPLOAD so its OK result
     * refreshes the count.
     */
    public void startUpload(Uri uri, boolean isDelete) {
        if (uri == null) {
            Toast.makeText(getBaseContext(), "存储空间不足,获取资源失败", Toast.LENGTH_SHORT).show();
        } else {
            if (uri.getScheme().equals("content")) {
                String path = ImageUtils.getFileRealPathFromUri(getContentResolver(), uri);
                if (path == null) {
                    Toast.makeText(this, "文件读取失败", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    uri = Uri.parse(path);
                }
            }
            if (!FileUtils.fileFilter(uri.toString(), FileUtils.IMAGE_TYPE)) {
                Toast.makeText(this, "图片格式错误", Toast.LENGTH_SHORT).show();
                return;
            }
            // Uri.decode undoes percent-encoding, so a name with spaces or other escaped
            // characters maps to the real file.
            String path = Uri.decode(uri.getEncodedPath());
            File file = new File(path);
            if (!file.exists()) {
                Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, UploadActivity.class);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, path);
                intent.putExtra("isdelete", isDelete);
                startActivityForResult(intent, CODE_UPLOAD);
            }
        }
    }
}
