/*
 * Singleton that runs avatar-loading tasks on a two-thread pool and delivers their results on the
 * main thread. startDownload takes a reusable AvatarImageRunnable from a queue or creates one,
 * binds it to a view stub and executes it. Workers report back through handleState; the
 * main-looper handler then sets or clears the view's bitmap or requests an avatar load, and puts
 * the task back for reuse. removeDownload and cancelAll interrupt running task threads.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import smile.android.api.client.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarImagesPoolLoader {

    /**
     * Message codes passed to handleState and dispatched in handleMessage.
     */
    public static final int BITMAP_IS_NULL = 0;

    public static final int TASK_COMPLETE = 2;

    final static public int TASK_LOAD_BITMAP = 3;

    private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 4;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT;
    private static int NUMBER_OF_CORES;
    /**
     * Core and maximum sizes are equal and the work queue is unbounded, so the pool never runs
     * more than two threads; extra tasks wait in the queue.
     */
    private static final int CORE_POOL_SIZE = 2;
    private static final int MAXIMUM_POOL_SIZE = 2;
    private String TAG = this.getClass().getSimpleName();

    private final BlockingQueue<Runnable> mDownloadWorkQueue;
    /**
     * Finished tasks kept for reuse by startDownload, which avoids allocating a task per request.
     */
    private final Queue<AvatarImageRunnable> mContentImageRunnables;
    private static AvatarImagesPoolLoader sInstance = null;
    private final ThreadPoolExecutor mDownloadThreadPool;

    static {
        NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        sInstance = new AvatarImagesPoolLoader();

    }

    private AvatarImagesPoolLoader() {
        mDownloadWorkQueue = new LinkedBlockingQueue<>();
        mContentImageRunnables = new LinkedBlockingQueue<>();
        mDownloadThreadPool = new ThreadPoolExecutor(
                CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDownloadWorkQueue);
    }

    public static AvatarImagesPoolLoader getInstance() {
        return sInstance;
    }
    /**
     * Bound to the main looper so every view update in handleMessage runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            AvatarImageRunnable downLoadTask = (AvatarImageRunnable) msg.obj;
            AvatarImageViewStub mPhoto = downLoadTask.getMyImageView();
            // When the task has no view, the method returns early and the task is not offered back
            // for reuse.
            if (mPhoto == null) {
                return;
            }

            switch (msg.what) {

                case TASK_COMPLETE:
                    mPhoto.setBitmap();
                    recycleTask(downLoadTask);
                    break;

                case BITMAP_IS_NULL:
                    mPhoto.clearBitmap();
                    recycleTask(downLoadTask);
                    break;

                case TASK_LOAD_BITMAP:
                    Object objectInfo = downLoadTask.getObjectInfo();
                    if (objectInfo instanceof ContactInfo) {
                        ClientSingleton.getClientConnector().loadAvatar(((ContactInfo) objectInfo));
                    } else {
                        // Only the session load is wrapped, and any exception it throws is logged.
                        try {
                            ClientSingleton.getClientConnector().loadAvatar(((SessionInfo) objectInfo));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    recycleTask(downLoadTask);
                    break;

                default:
                    // Unknown codes go to the base Handler, which does nothing, and the task is
                    // not recycled.
                    super.handleMessage(msg);
            }

        }
    };

    /**
     * Called from worker threads and safe for that, since the message is queued to the main-looper
     * handler.
     */
    public void handleState(AvatarImageRunnable currentTask, int state) {
        mHandler.obtainMessage(state, currentTask).sendToTarget();
    }


    /**
     * Copies the waiting queue into a fixed-size array, then interrupts threads under the same
     * lock that removeDownload uses.
     */
    public static void cancelAll() {

        int size = sInstance.mDownloadWorkQueue.size();
        AvatarImageRunnable[] taskArray = new AvatarImageRunnable[size];
        sInstance.mDownloadWorkQueue.toArray(taskArray);
        synchronized (sInstance) {
            for (int taskArrayIndex = 0; taskArrayIndex < size; taskArrayIndex++) {
                Thread thread = taskArray[taskArrayIndex].mThreadThis;
                if (null != thread) {
                    thread.interrupt();
                }
            }
        }
    }

    /**
     * Interrupts the task if it is running, then removes its runnable from the executor queue so a
     * task that has not started never runs. A null task is ignored.
     */
    public static void removeDownload(AvatarImageRunnable DownloadTask) {
        if (DownloadTask != null) {
            synchronized (sInstance) {
                Thread thread = DownloadTask.getCurrentThread();
                if (null != thread)
                    thread.interrupt();
            }
            sInstance.mDownloadThreadPool.remove(DownloadTask.getAvatarDownloadRunnable());
        }
    }

    /**
     * poll returns null when no finished task is waiting, and a new one is created then. The
     * returned task can later be passed to removeDownload.
     */
    public static AvatarImageRunnable startDownload(AvatarImageViewStub imageView) {
        AvatarImageRunnable downloadTask = sInstance.mContentImageRunnables.poll();
        if (null == downloadTask) {
            downloadTask = new AvatarImageRunnable();
        }
        downloadTask.initializeDownloaderTask(imageView, sInstance);
        sInstance.mDownloadThreadPool.execute(downloadTask.getAvatarDownloadRunnable());
        return downloadTask;
    }

    /**
     * The task is reset before it is queued, so a reused task starts with no stale view or object.
     * The queue is unbounded, so offer always succeeds.
     */
    private void recycleTask(AvatarImageRunnable downloadTask) {
        downloadTask.recycle();
        mContentImageRunnables.offer(downloadTask);
    }

}
