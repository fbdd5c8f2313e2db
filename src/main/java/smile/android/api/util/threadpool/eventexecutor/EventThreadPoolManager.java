package smile.android.api.util.threadpool.eventexecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs events off the main thread one at a time, in the order they were handed in, on a single
 * worker thread.
 */
public class EventThreadPoolManager {

    private static final EventThreadPoolManager sInstance = new EventThreadPoolManager();

    private final ExecutorService mThreadPool = Executors.newSingleThreadExecutor();

    protected EventThreadPoolManager() {
    }

    static public EventThreadPoolManager getInstance() {
        return sInstance;
    }

    /**
     * Queues r behind the tasks already handed in. A null r throws NullPointerException.
     */
    public void execute(Runnable r) {
        mThreadPool.execute(r);
    }
}
