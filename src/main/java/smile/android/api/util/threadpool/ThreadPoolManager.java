package smile.android.api.util.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    /**
     * Manages the task thread queues providing thread pooling
     */

    private final BlockingQueue<Runnable> mWorkQueue;

    private final ThreadPoolExecutor mThreadPool;

    // Sets the amount of time an idle thread will wait for a task before terminating
    private static final int KEEP_ALIVE_TIME = 1;

    // Sets the Time Unit to seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    // Sets the initial threadpool size to 2
    private static final int CORE_POOL_SIZE = 2;

    // Sets the maximum threadpool size to 2
    private static final int MAXIMUM_POOL_SIZE = 2;

    // A single instance of ThreadPoolManager, used to implement the
    // singleton pattern; declared after KEEP_ALIVE_TIME_UNIT so that it is set when the constructor runs
    private static ThreadPoolManager sInstance = new ThreadPoolManager();


    /**
     * Constructs the work queue and the thread pool.
     */
    private ThreadPoolManager() {

        /*
         * Creates a work queue for the pool of Thread objects, using a linked
         * list queue that blocks when the queue is empty.
         */
        mWorkQueue = new LinkedBlockingQueue<>();

        // The queue is unbounded, so the pool never grows past the two core threads and extra
        // tasks wait in FIFO order. Core threads are not timed out by default, so the keep-alive
        // matters only above core size, which never happens here.
        mThreadPool = new ThreadPoolExecutor(
                CORE_POOL_SIZE,       // Initial pool size
                MAXIMUM_POOL_SIZE,    // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mWorkQueue
        );
    }

    static public ThreadPoolManager getInstance(){
        return sInstance;
    }

    /**
     * Executes a Runnable.
     */
    public void execute(Runnable r) {
        // No task is rejected for lack of room while the pool is running, since the queue has no
        // capacity limit. A null r throws NullPointerException.
        mThreadPool.execute(r);
    }
}
