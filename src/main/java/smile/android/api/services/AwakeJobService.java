/*
 * JobIntentService that handles each queued Intent on a background worker by logging and calling
 * ClientUtils.getLocalIpAddress(), ignoring the intent's contents and the returned value.
 */
package smile.android.api.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.ClientUtils;

public class AwakeJobService extends JobIntentService {

    static final int JOB_ID = 1055;

    public AwakeJobService() {

    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static public void enqueueWork(Context context, Intent work) {
        // JobIntentService requires all work for one class to share a single fixed job id.
        enqueueWork(context, AwakeJobService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        ClientSingleton.toLog("AwakeJobService", "onHandleWork()");

        ClientUtils.getLocalIpAddress();
    }
}
