/*
 * Runs Runnables one at a time, in arrival order, on a single-thread executor owned by one
 * process-wide instance. addTask submits a task at once when the queue is empty and nothing is
 * marked running; otherwise it queues the task. The queue only advances when runTask is called,
 * and no method here calls it. TaskTracker keeps a count that addTask raises, and runTask and
 * failed submissions lower.
 */
package net.dorrovel.ddl.android.net;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskManger{
    private static TaskManger mTaskManger;
    private final String LOGTAG = "test";
    private Handler mHandler;
    private ExecutorService executorService;
    private TaskSubmiter mSubmiter;
    private ArrayList<Runnable> mTaskList;
    private TaskTracker mTracker;
    /**
     * Holds the last submitted task's future; it is null when nothing was submitted or the
     * submission failed.
     */
    private Future<?> futureTask;
    private Thread mReconnectThread;
    /**
     * Set when a task is submitted and cleared by runTask, clear or cancelCurrentTask; guarded by
     * mTaskList in addTask, runTask and clear.
     */
    private boolean running = false;
    
    private TaskManger(){
        super();
        // A single worker thread keeps tasks from overlapping.
        executorService = Executors.newSingleThreadExecutor();
        mSubmiter = new TaskSubmiter(this);
        mTracker = new TaskTracker(this);
        mTaskList = new ArrayList<Runnable>();
        // A Handler made without a Looper argument binds to the current thread's Looper, so the
        // first getTaskManger call must run on a thread that has one.
        mHandler = new Handler();
    }
    
    public static TaskManger getTaskManger(){
        if(mTaskManger == null){
            mTaskManger = new TaskManger();
        }
        return mTaskManger;
    }
    
    public ExecutorService getExecutorService() {
        return executorService;
    }

    public TaskTracker getTaskTracker() {
        return mTracker;
    }

    public Handler getHandler() {
        return mHandler;
    }
    
    /**
     * Returns the live queue, not a copy.
     */
    public List<Runnable> getTaskList() {
        return mTaskList;
    }

    /**
     * 获取当前等待队列中的任务数
     */
    public int getTaskSize() {
        return mTaskList.size();
    }

    /**
     * 获取当前Future任务
     */
    public Future<?> getFutureTask() {
        return futureTask;
    }


    /**
     * 获取当前任务数目
     */
    public int getTaskCount() {
        return this.mTracker.count;
    }

    /**
     * 启动任务 按照队列顺序执行FIFO
     * */
    public void runTask() {
        Log.d(LOGTAG, "runTask()...");
        // Decrements once for the task just finished, and once more if the next submission
        // returned null.
        synchronized (mTaskList) {
            running = false;
            futureTask = null;
            if (!mTaskList.isEmpty()) {
                Runnable r = mTaskList.get(0);
                mTaskList.remove(0);
                running = true;
                futureTask = mSubmiter.submit(r);
                if (futureTask == null) {
                    this.mTracker.decrease();
                }
            }
            this.mTracker.decrease();
            Log.d(LOGTAG, "runTask()...done");
        }
    }

    /**
     * 添加任务
     */
    public void addTask(Runnable runnable) {
        Log.d(LOGTAG, "addTask(runnable)...");

        // one task running, all others wait.
        if (executorService.isShutdown()) {
            synchronized (executorService) {
                executorService.notifyAll();
            }
        }
        this.mTracker.increase();
        synchronized (mTaskList) {
            // For example, if A is running and B is added, B is queued until runTask is called.
            if (mTaskList.isEmpty() && !running) {
                running = true;
                futureTask = mSubmiter.submit(runnable);
                if (futureTask == null) {
                    this.mTracker.decrease();
                }
            } else {
                mTaskList.add(runnable);
            }
        }
        Log.d(LOGTAG, "addTask(runnable)...done");
    }

    
    public class TaskSubmiter {
        private final TaskManger service;

        public TaskSubmiter(TaskManger service) {
            this.service = service;
        }

        @SuppressWarnings("rawtypes")
        public Future submit(Runnable runnable) {
            ExecutorService executor = service.getExecutorService();
            // Returns null for a shut-down executor or a null runnable, which callers treat as a
            // failed submission.
            if (!executor.isTerminated() && !executor.isShutdown() && runnable != null) {
                return executor.submit(runnable);
            }
            return null;
        }
    }

    public class TaskTracker {
        private int count;
        private final TaskManger service;

        public TaskTracker(TaskManger service) {
            this.service = service;
            count = 0;
        }

        public void increase() {
            synchronized (service.getTaskTracker()) {
                service.getTaskTracker().count++;

            }
        }

        public void decrease() {
            synchronized (service.getTaskTracker()) {
                service.getTaskTracker().count--;

            }
        }

    }
    

    /**
     * 清除当前所有任务
     */
    public void clear() {
        // Waiting tasks are dropped, a task already on the executor keeps running, and the count
        // is not reset.
        synchronized (mTaskList) {
            running = false;
            mTaskList.clear();
        }
    }

    public void cancle() {
        executorService.shutdownNow();
    }

    /**
     * 取消当前任务
     */
    public void cancelCurrentTask() {
        // Only clears the flag, so the next addTask with an empty queue submits directly; the
        // running task is not interrupted.
        running = false;
    }

    public static interface TaskFinishListener {
        public void finish(Object data);
    }
}
