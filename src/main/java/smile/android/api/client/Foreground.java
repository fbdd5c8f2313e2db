/*
 * Tracks which activities are visible by registering one lifecycle callback object with the
 * Application. It also keeps static collections of files and images that are currently being
 * transferred. init must run with the Application before callbacks can arrive, and calls after the
 * first do nothing. A start records the activity as current and adds it to the visible list. A
 * pause or stop can clear the current one, and a stop that leaves no current activity stops the
 * movie file executors. All state is static and shared by every caller.
 */
package smile.android.api.client;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import smile.android.api.listeners.LineActions;
import smile.cti.client.FileInfo;

public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;

    /**
     * This is set when an activity starts rather than when it resumes. It is cleared by a pause or
     * stop of any activity with the same simple class name.
     */
    public static Activity currentResumedActivity;
    private static List<Activity> allForegroundActivity = new ArrayList<Activity>();
    private static ArrayList<String> imagesUploadingList = new ArrayList<String>();
    /**
     * Entries are keyed by FileInfo.hashCode(), so two FileInfo objects with equal hash codes
     * count as one entry.
     */
    public static Hashtable<Integer, FileInfo> filesLoadingList = new Hashtable<Integer, FileInfo>();
    private static boolean isCanLostRegistration = true;

    public static boolean isFileUploading = false;

    public static void init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static Foreground get() {
        return instance;
    }

    private Foreground() {}

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentResumedActivity = activity;
        toLog(currentResumedActivity.hashCode() + " ClientApplication onActivityStarted activity=" + currentResumedActivity.getClass().getSimpleName());
        if (!allForegroundActivity.contains(activity)) {
            try {
                // The user state is read only when the first activity becomes visible and no line
                // is present. Any exception from that path is swallowed, so the activity is still
                // added to the list.
                if (allForegroundActivity.isEmpty() && !LineActions.isLinePresent()) {
                    ClientSingleton.getClientConnector().getUserInfo(false).getState();
                }
            } catch (Exception e) {
            }
            allForegroundActivity.add(activity);
            toLog(currentResumedActivity.hashCode() + " ClientApplication onActivityStarted activity=" + currentResumedActivity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The check compares simple class names, not instances. If one instance of a class is
        // paused, the current reference is cleared even when it points to a different instance of
        // that class.
        if (currentResumedActivity != null &&
                currentResumedActivity.getClass().getSimpleName().equals(activity.getClass().getSimpleName())) {
            currentResumedActivity = null;
        }
        toLog(activity.hashCode() + " ClientApplication onActivityPaused activity=" +
                activity.getClass().getSimpleName() + " currentResumedActivity=" + currentResumedActivity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        allForegroundActivity.remove(activity);
        if (currentResumedActivity != null &&
                currentResumedActivity.getClass().getSimpleName().equals(activity.getClass().getSimpleName())) {
            currentResumedActivity = null;
        }
        // This runs whenever the current reference is null after this stop, including when an
        // earlier pause had already cleared it.
        if (currentResumedActivity == null) {
            ClientSingleton.getClassSingleton().stopMovieFileExecutors();
        }
        toLog(activity.hashCode() + " ClientApplication onActivityStopped activity=" +
                activity.getClass().getSimpleName() + " currentResumedActivity=" + currentResumedActivity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        toLog(activity.hashCode() + " ClientApplication onActivitySaveInstanceState activity=" + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        toLog(activity.hashCode() + " ClientApplication onActivityDestroyed activity=" + activity);
    }

    public static void toLog(String logText){
        ClientSingleton.toLog("Foreground", logText);
    }

    public static boolean addToFilesLoadingList(FileInfo fileInfo){
        // Returns true only if this hash was not already present. A false result means a FileInfo
        // with the same hash is already listed, and the new one is not stored.
        if(!filesLoadingList.containsKey(fileInfo.hashCode())){
            filesLoadingList.put(fileInfo.hashCode(), fileInfo);
            return true;
        }
        return false;
    }

    public static void removeFromFilesLoadingList(FileInfo fileInfo){

        filesLoadingList.remove(fileInfo.hashCode());
    }

    public static boolean addToImagesUploadingList(String userId){
        // contains scans the list in a linear pass. An id that is already present returns false,
        // so each id appears at most once until removeFromImageUploadingList removes it.
        if(!imagesUploadingList.contains(userId)){
            imagesUploadingList.add(userId);
            toLog("id="+userId+" addToImagesUploadingList imagesUploadingList=" + imagesUploadingList);
            return true;
        }
        return false;
    }

    public static void removeFromImageUploadingList(String userId){

        imagesUploadingList.remove(userId);
    }
}
