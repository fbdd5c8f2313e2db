/*
 * JobIntentService that, for each enqueued Intent, ignores its contents and runs
 * FileUtils.trimGutDirectory on the directory returned by FileLocation.getTempDirectory(), on a
 * background worker thread.
 */
package smile.android.api.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;

public class DeleteFilesService extends JobIntentService {

    static final int DELETE_JOB_ID = 12045;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static public void enqueueWork(Context context, Intent work) {
        // The job id must stay the same for this class, because JobIntentService ties this class's
        // queued work to it.
        enqueueWork(context, DeleteFilesService.class, DELETE_JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        ClientSingleton.toLog("DeleteFilesService", "onStartCommand()");

        FileUtils.trimGutDirectory(FileLocation.getTempDirectory());
    }
}
