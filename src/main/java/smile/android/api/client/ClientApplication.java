/*
 * Process-wide application object that sets up shared state at start. It stores the application
 * context in a static field, applies image defaults and feature flags, probes whether two
 * broadcast receivers exist, and records the screen size. It then creates the ClientSingleton,
 * starts Foreground tracking and, if contact access is granted, starts the contact watch service.
 * Other classes reach that state through the static getters, flags and helpers without a context
 * of their own, so these are valid only after onCreate has run. It also owns the lazily built
 * image cache, which it clears on low memory, and it sends analytics events and error logs.
 */
package smile.android.api.client;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import smile.android.api.R;
import smile.android.api.notification.RingotelNotificationReceiver;
import smile.android.api.receivers.SensorRestarterBroadcastReceiver;
import smile.android.api.services.contactobserver.ContactWatchService;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.util.ResourceStore;

public class ClientApplication extends Application {
  private static ImageCache imageCache;
  private ClientSingleton clientSingleton;

  private static Intent contactWatchService;

  public static boolean IS_RINGOTEL_CALL_ACTIVITY = true;
  public static boolean IS_RINGOTEL_NOTIFICATION = true;
  public static boolean IS_RINGOTEL_RINGTONE = true;
  public static boolean IS_RESTARTER_RECEIVER = true;
  public static boolean SHARE_TO_EXTERNAL_STORE = false;
  private static FirebaseAnalytics mFirebaseAnalytics;


  public static int SCREEN_WIDTH = 0;
  public static int SCREEN_HEIGHT = 0;


  private static Context context;

  @Override
  public void onCreate() {
    super.onCreate();
    Log.e(getClass().getSimpleName(),"-----------------------------------------"+hashCode()+" ClientApplication onCreated");

    // A policy built with no detect calls replaces any earlier one, so no VM-level StrictMode
    // checks stay active.
    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

    // Set early because the static getters, CallConstants and initContactObserver all read this
    // field.
    context = this;

    // The flag is forced true, so the default image resources below are always applied.
    IS_RINGOTEL_CALL_ACTIVITY = true;
    if(IS_RINGOTEL_CALL_ACTIVITY){
      ImageCache.DEFAULT_IMAGE = R.raw.ic_gallery;
      ImageCache.DEFAULT_CONTACT_IMAGE = R.raw.ic_account_small;
      ImageCache.DEFAULT_GROUP_IMAGE = R.raw.ic_account_56_group;
    }
    IS_RINGOTEL_RINGTONE = true;
    // a missing receiver component makes the lookup throw
    try {
      ComponentName receiver = new ComponentName(getApplicationContext(), SensorRestarterBroadcastReceiver.class);
      getPackageManager().getComponentEnabledSetting(receiver);
      IS_RESTARTER_RECEIVER = true;
    } catch (Exception e) {
      IS_RESTARTER_RECEIVER = false;
    }
    // Same probe as above, for the notification receiver.
    try {
      ComponentName receiver = new ComponentName(getApplicationContext(), RingotelNotificationReceiver.class);
      getPackageManager().getComponentEnabledSetting(receiver);
      IS_RINGOTEL_NOTIFICATION = true;
    } catch (Exception e) {
      IS_RINGOTEL_NOTIFICATION = false;
    }
    // Display size in pixels, read once at start.
    SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
    SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    SHARE_TO_EXTERNAL_STORE = true;

    ClientSingleton.toLog(getClass().getSimpleName(), System.currentTimeMillis()+": ClientApplication.IS_RINGOTEL_CALL_ACTIVITY " +IS_RINGOTEL_CALL_ACTIVITY+"\n ROOT_DIRECTORY Mobile One");
    clientSingleton = new ClientSingleton();

    Foreground.init(this);

        // Exceptions from starting the service are dropped, so a failed start does not stop
        // application creation.
        try {
            initContactObserver();
        }catch (Exception e){
        }
  }

  /**
   * True when at least one activity resolves for the intent with MATCH_DEFAULT_ONLY, that is,
   * among activities accepting the default category.
   */
  private boolean isActivityAvailable(Intent activityIntent){
    final PackageManager packageManager = getPackageManager();
    List invocationActivities = packageManager.queryIntentActivities(activityIntent,PackageManager.MATCH_DEFAULT_ONLY);
    if(invocationActivities.size()>0){
      return true;
    }
    return false;
  }

  /**
   * Same test for services, and it also logs the resolved list. It uses the static context, so it
   * relies on onCreate having run.
   */
  private boolean isServiceAvailable(Intent serviceIntent){
    final PackageManager packageManager = context.getPackageManager();
    List resolveInfo =  packageManager.queryIntentServices(serviceIntent,PackageManager.MATCH_DEFAULT_ONLY);
    ClientSingleton.toLog(getClass().getSimpleName(), System.currentTimeMillis()+": isServiceAvailable "+resolveInfo);
    if(resolveInfo.size()>0){
      return true;
    }
    return false;
  }

  public static Context getMyApplicationContext(){
    return context;
  }

  /**
   * Starts ContactWatchService at most once per process, with the stored intent marking it as
   * started. Without the READ_CONTACTS grant, nothing is started or stored, so a later call made
   * after the grant starts it.
   */
  public static void initContactObserver() throws Exception{
    if(contactWatchService==null&&(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_GRANTED)){
      Intent serviceIntent = new Intent(ClientSingleton.getApplicationContext(), ContactWatchService.class);
      context.startService(serviceIntent);
      contactWatchService = serviceIntent;
    }
  }

  /**
   * Returns the same context as getMyApplicationContext.
   */
  public static Context getClassSingleton(){
    return context;
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    // imageCache is set only by getImageCache. If it was never requested, this call fails and the
    // catch lets the callback finish.
    try {
      imageCache.clearCacheOnLowMemory();
    } catch (Exception e) {
      e.printStackTrace();
    }
    toLog(getClass().getSimpleName(), hashCode()+" WARNING onTerminate");
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    // Frees cached images, with the same guard as in onTerminate.
    try {
      imageCache.clearCacheOnLowMemory();
    } catch (Exception e) {
      e.printStackTrace();
    }
    toLog(getClass().getSimpleName(), hashCode()+" WARNING onLowMemory");
  }

  /**
   * Created on first request; synchronized, as loader threads and the UI ask for it at once.
   */
  public static synchronized ImageCache getImageCache(){
    if(imageCache==null){
      imageCache = new ImageCache();
    }
    return imageCache;
  }

  /**
   * On a pool thread, logs an event named category_action with one parameter named after action,
   * holding "1". For example, ("call", "answer") becomes event call_answer with answer = "1". The
   * analytics instance is fetched on first use.
   */
  public static void sendTrackerCustomEvent(String category, String action) {
    ThreadPoolManager.getInstance().execute(
            () -> {
              if (mFirebaseAnalytics==null) {
                mFirebaseAnalytics=FirebaseAnalytics.getInstance(ClientSingleton.getApplicationContext());
              }
              Bundle bundle = new Bundle();
              bundle.putString(action, "1");
              mFirebaseAnalytics.logEvent(category+"_"+action, bundle);
            }
    );
  }

  /**
   * Formats the entry as "TAG : text" before handing it to ResourceStore.
   */
  public static void toLog(String TAG, String txt){
    ResourceStore.toLog(TAG+" : "+txt);
  }

  /**
   * Looks up a resource id by reflection in the app's generated R class. pckg names the nested
   * class, such as "drawable", and resType names the static field. Nested class names look like
   * pkg.R$drawable, so only the part after $ is compared. Returns 0 when no class or field matches
   * or reflection fails.
   */
  public static int getResourceIdByName(String pckg, String resType) {
    Class[] pakages;
    try {
      pakages = Class.forName(getClassSingleton().getPackageName()+".R").getClasses();
      Class desireClass = null;
      for (int i = 0; i<pakages.length;i++) {
        if(pakages[i].getName().split("\\$")[1].equals(pckg)){
          desireClass = pakages[i];
          break;
        }
      }
      if(desireClass!=null)
        return desireClass.getField(resType).getInt(desireClass);
    }catch (Exception e){
    }
    return 0;
  }

  /**
   * Prints the stack trace to standard error and also uploads it as a log file.
   */
  public static void errorToLog(Exception e){
    StringWriter errors = new StringWriter();
    e.printStackTrace(new PrintWriter(errors));
    System.err.println(errors);
    ClientSingleton.sendLogFile(true, errors.toString());
  }


}
