package smile.android.api.util.threadpool.update;

import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;

/**
 * Runs list reloads one at a time, in order, on a worker thread of their own, so a reload never
 * waits behind other events and two reloads never run together.
 */
public class UpdateThreadPoolManager extends EventThreadPoolManager {

    private static final UpdateThreadPoolManager sInstance = new UpdateThreadPoolManager();

    static public UpdateThreadPoolManager getInstance() {
        return sInstance;
    }
}
