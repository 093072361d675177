/*
 * Uploads a queue of local photo paths one at a time into a server folder, keeping one manager per
 * team code. checkBackupFolder gets a device-model folder from the server, gathers the paths of
 * the chosen albums and calls execute, which starts a run under a new random id. runTask submits
 * the head path as a BackupTask to a single-thread executor, and the task hands the upload to the
 * UI thread. Each upload callback removes its path, updates the TaskTracker counts and calls
 * runTask again while the run id still matches. A connectivity receiver pauses the run when Wi-Fi
 * drops and resumes it when Wi-Fi returns.
 */
package net.dorrovel.ddl.android.ui.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.app.AppLogger;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.net.AsyncHttpRequest;
import net.dorrovel.ddl.android.utils.FileUtils;
import net.dorrovel.ddl.android.utils.SystemUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupManger {
    /**
     * Set by runTask only when a path is submitted, and cleared by cancel, clear and
     * checkBackupFolder; upload callbacks continue the queue only while it is true.
     */
    private boolean isRunning = false;
    /**
     * Paths still to upload, with the one in progress at the head. A path leaves only when its
     * upload finishes, fails on Wi-Fi or its file can't be opened. runTask also locks on this
     * list.
     */
    private List<String> mTaskList = new ArrayList<String>();

    /**
     * Maps a server rid to the local path uploaded under it. It is loaded from the stored album
     * backup record when the manager is built, and saved back after each successful upload.
     */
    protected HashMap<String, String> locationfiles = new HashMap<String, String>();

    /**
     * Reverse lookup from local path to the rid it got; if a path is uploaded again, only its
     * latest rid is kept.
     */
    protected HashMap<String, String> locationIds = new HashMap<String, String>();

    protected ArrayList<String> backupFiles = new ArrayList<String>();
    private String folderId;
    private ExecutorService executorService;
    private Future<?> futureTask;
    /**
     * Set only when a Wi-Fi loss cancels a running upload, so the receiver resumes runs it paused
     * itself and not runs stopped by other callers of cancel.
     */
    private boolean isInterrupted = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Losing Wi-Fi mid-run cancels the run and marks it interrupted. A later connectivity
            // broadcast with Wi-Fi back resumes the remaining paths in the same folder, under a
            // fresh run id from execute.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                if (!SystemUtils.isWifi() && isRunning) {
                    setInterrupted(true);
                    cancel();
                } else if (SystemUtils.isWifi() && isInterrupted()) {
                    setInterrupted(false);
                    handler.onPrepare();
                    execute(mTaskList, getFolderId());
                }
            }
        }
    };

    /**
     * Private, so instances come only from getInstance; the connectivity receiver is registered
     * with the application context rather than an activity.
     */
    private BackupManger() {
        locationfiles = AppContext.getInstance().getAlbumBackupFile();
        handler = new ResponseHandler();
        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        AppContext.getInstance().registerReceiver(receiver, filter);
    }

    public List<String> getTaskList() {
        return mTaskList;
    }

    public void setTaskList(List<String> mTaskList) {
        this.mTaskList = mTaskList;
    }

    public HashMap<String, String> getLocationfiles() {
        return locationfiles;
    }

    public ArrayList<String> getBackupFiles() {
        return backupFiles;
    }

    public void addBacupFile(String rid, String path) {
        if (!backupFiles.contains(path)) {
            backupFiles.add(path);
        }
        locationIds.put(path, rid);
    }

    public String getBackupId(String path) {
        return locationIds.get(path);
    }

    // 资源数量
    public int getTaskSize() {
        return mTaskList.size();
    }

    // 成功资源
    public int getSuccCount() {
        return mTracker.succCount;
    }

    // 失败
    public int getFailCount() {
        return mTracker.failCount;
    }

    public void resetTracker() {
        mTracker.reset();
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * shutdownNow stops the executor, so later submits return null until execute makes a new one,
     * and every HTTP request tied to the app context is cancelled. The queue is left intact, so
     * isPause becomes true and execute can pick up the remaining paths.
     */
    public void cancel() {
        isRunning = false;
        executorService.shutdownNow();
        asyncHttpClient.cancelRequests(AppContext.getInstance(), true);
        handler.onPause();
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Paused means paths remain but nothing runs, as after a Wi-Fi drop or cancel.
     */
    public boolean isPause() {
        return !mTaskList.isEmpty() && !isRunning;
    }

    private ResponseHandler handler;

    /**
     * If paths remain, the new listener gets onStart at once with the head path and the full queue
     * size, whereas runTask passes the size minus the path being started.
     */
    public void setRespnseHandler(ResponseHandler handler) {
        this.handler = handler;

        if (!mTaskList.isEmpty()) {
            handler.onStart(mTaskList.get(0), mTaskList.size());
        }
    }

    /**
     * Clears the upload records and counts but not the queue; checkBackupFolder calls it before
     * each fresh run.
     */
    public void reset() {
        backupFiles.clear();
        locationfiles.clear();
        locationIds.clear();
        mTracker.reset();
    }

    /**
     * With three paths queued, listeners see onStart(first, 2). Each finished upload removes its
     * path and calls back here, giving onStart(second, 1), onStart(third, 0) and then onCompleted.
     * onCompleted fires before the counts are reset, so a listener can still read getSuccCount and
     * getFailCount there.
     */
    public void runTask(String id) {
        synchronized (mTaskList) {
            isRunning = false;
            futureTask = null;
            if (!mTaskList.isEmpty()) {
                String path = mTaskList.get(0);
                Runnable runnable = new BackupTask(path, id);
                handler.onStart(path, mTaskList.size() - 1);
                isRunning = true;
                futureTask = mSubmiter.submit(runnable);
            } else {
                handler.onCompleted();
                mTracker.reset();
            }
        }
    }

    /**
     * A fresh UUID replaces the run id, so callbacks still pending from an earlier run see a
     * mismatch and stop chaining. The list is kept by reference, so the upload callbacks' removals
     * show in the caller's list too.
     */
    public void execute(List<String> mTaskList, String folderId) {
        // cancel shuts the executor down, so a resumed run needs a new one.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }
        this.mTaskList = mTaskList;
        this.folderId = folderId;
        id = UUID.randomUUID().toString();
        runTask(id);
    }

    public class BackupTask implements Runnable {
        String path;
        String id;

        public BackupTask(String path, String id) {
            this.path = path;
            this.id = id;
        }

        @Override
        public void run() {
            // uploads are started from the UI thread
            AppContext.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backup(path, id);
                }
            });
        }
    }

    public void clear() {
        isRunning = false;
        this.mTaskList.clear();
    }

    public static interface TaskFinishListener {
        void finish(Object result);
    }

    /**
     * Listener with empty defaults, so callers override only the events they need; the instance
     * made by the constructor ignores every event.
     */
    public static class ResponseHandler {
        public void onCompleted() {

        }

        public void onPause() {

        }

        public void onPrepare() {

        }

        public void onSuccess(int statusCode, String response, String path) {

        }

        public void onStart(String path, int remainCount) {

        }

        public void onFailure(int statusCode, String errorSponse, Throwable throwable) {

        }
    }

    public class TaskSubmiter {

        private final BackupManger service;

        public TaskSubmiter(BackupManger backupManger) {
            this.service = backupManger;
        }

        public Future submit(Runnable task) {
            ExecutorService executor = service.getExecutorService();

            if (executor.isTerminated() || executor.isShutdown() || task == null) {
                return null;
            }
            return executor.submit(task);
        }
    }

    public AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    /**
     * Posts one file as a multipart upload into folderId, titled with its file name and filed
     * under the device model.
     */
    public void backup(final String path, final String id) {
        RequestParams params = new RequestParams();

        File myFile = new File(path);
        // Only the trailing extension is cut off.
        String fileName = FileUtils.removeExtension(FileUtils.getFileName(path));
        params.put("access_token", AppContext.getInstance().getToken());
        params.put("title", fileName);
        params.put("func", "photo");
        params.put("parentRid", folderId);
        params.put("folderName", Build.MODEL);
        // The response callbacks call runTask; a file that can't be opened counts as failed in
        // the catch below, which goes on with the next.
        try {
            params.put("file", myFile);
            asyncHttpClient.post(AppContext.getInstance(), AppContext.getInstance()
                    .getUrlManager().URL_UPLOAD
                    + "?teamCode=" + AppContext.getInstance().getTeamCode(), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    AppLogger.i(mTaskList.size() + "       " + statusCode + "   " + id + "              "
                            + FileUtils.getFileName(path));
                    try {
                        JSONObject json = new JSONObject(new String(response));
                        // A response without "rid", or one that isn't JSON, drops the path as a
                        // failure.
                        if (json.has("rid")) {
                            String rid = json.getString("rid");
                            BackupManger.getInstance().addBacupFile(rid, path);
                            locationfiles.put(rid, path);
                            mTracker.success();
                            AppContext.getInstance().savaAlbumBackupFile(locationfiles);
                        } else {
                            mTracker.failure();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mTracker.failure();
                    }
                    // The path is removed even when the response held no rid, so a bad response is
                    // not retried.
                    mTaskList.remove(path);
                    handler.onSuccess(statusCode, new String(response), path);

                    // continue only if this upload belongs to the current run
                    if (isRunning && id.equals(BackupManger.this.getId())) {
                        runTask(id);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorSponse, Throwable throwable) {
                    // Off Wi-Fi nothing is recorded and the path stays queued, so a later resume
                    // retries it. On Wi-Fi the path counts as failed and the run moves on.
                    if (SystemUtils.isWifi()) {
                        mTaskList.remove(path);
                        mTracker.failure();
                        handler.onFailure(statusCode, errorSponse != null ? new String(errorSponse) : "", throwable);
                        if (isRunning && id.equals(BackupManger.this.getId())) {
                            runTask(id);
                        }
                    }
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mTaskList.remove(path);
            mTracker.failure();
            if (isRunning && id.equals(BackupManger.this.getId())) {
                runTask(id);
            }
        }
    }

    /**
     * Clearing isRunning and issuing a new run id first stops uploads still in flight from
     * chaining. The request asks for a device-model folder under parent 0. Only a response whose
     * result is true starts a run, into the returned resource's rid, with the paths read from each
     * chosen album directory. A false result, bad JSON or a failed request leaves the manager
     * idle.
     */
    public synchronized void checkBackupFolder() {
        isRunning = false;
        id = UUID.randomUUID().toString();
        RequestParams params = new RequestParams();
        params.put("access_token", AppContext.getInstance().getToken());
        params.put("func", "createFolder");
        params.put("teamCode", AppContext.getInstance().getTeamCode());
        params.put("fileName", Build.MODEL);
        params.put("existed", "return");
        params.put("parentRid", "0");
        AsyncHttpRequest.Post(AppContext.getInstance().getUrlManager().URL_RESOURCE_OPER, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String value = new String(response);
                try {
                    JSONObject json = new JSONObject(value);
                    boolean result = json.getBoolean("result");
                    if (result) {
                        JSONObject jsonObj = json.getJSONObject("resource");
                        Document doc = Document.parse(jsonObj);
                        ArrayList<String> albums = AppContext.getInstance().getAlbumBackupDir();
                        List<String> uploadFiles = new ArrayList<String>();
                        for (String albumId : albums) {
                            uploadFiles.addAll(FileUtils.readAlbumData(albumId));
                        }
                        BackupManger.this.reset();
                        BackupManger.this.execute(uploadFiles, doc.getrId());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
            }

        });
    }


    /**
     * Success and failure counts for the current run; they are reset when the queue empties, and
     * by reset and resetTracker.
     */
    public class TaskTracker {

        private int succCount;
        private int failCount;
        private final BackupManger mBackupManger;

        public TaskTracker(BackupManger backupManger) {
            this.mBackupManger = backupManger;
        }

        public void reset() {
            this.succCount = 0;
            this.failCount = 0;
        }

        public void init(int succCount, int failCount) {
            this.succCount = succCount;
            this.failCount = failCount;
        }

        /**
         * Locks the manager's tracker, which is this same object for the tracker the manager
         * creates with itself.
         */
        public void success() {
            synchronized (mBackupManger.getTaskTracker()) {
                mBackupManger.getTaskTracker().succCount++;
            }
        }

        public void failure() {
            synchronized (mBackupManger.getTaskTracker()) {
                mBackupManger.getTaskTracker().failCount++;
            }
        }
    }

    long time = 0;

    private TaskTracker mTracker = new TaskTracker(this);

    public TaskTracker getTaskTracker() {
        return this.mTracker;
    }

    private TaskSubmiter mSubmiter = new TaskSubmiter(this);

    // one manager per team
    private static Map<String, BackupManger> mangerMap = new HashMap<String, BackupManger>();


    /**
     * Looks up the manager for the team code current at call time, creating and caching one on
     * first use. After a team switch, callers get a different manager with its own queue, counts
     * and receiver.
     */
    public static BackupManger getInstance() {
        String teamCode = AppContext.getInstance().getTeamCode();
        BackupManger backupManger;
        if (mangerMap.containsKey(teamCode)) {
            backupManger = mangerMap.get(teamCode);
        } else {
            backupManger = new BackupManger();
            mangerMap.put(teamCode, backupManger);
        }
        return backupManger;
    }

    public boolean isInterrupted() {
        return isInterrupted;
    }

    public void setInterrupted(boolean isInterrupted) {
        this.isInterrupted = isInterrupted;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * Id of the current run; each upload callback compares its own id to it before continuing.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
