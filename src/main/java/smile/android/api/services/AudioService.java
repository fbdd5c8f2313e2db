/*
 * Bound service that switches the resumed activity, or the singleton's context as a fallback, into
 * a full-screen, black, keep-screen-on mode with its content view hidden, and can switch it back.
 * Clients bind, receive AudioServiceBinder from onBind and call getService() to reach this
 * instance. setWindowAttributes hides the first content child, and clearWindowAttributes restores
 * the window only while that child is GONE, so calling clear first leaves the window unchanged.
 * Both post their window work to the activity's UI thread.
 */
package smile.android.api.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Foreground;

public class AudioService extends Service {

    private final IBinder binder = new AudioServiceBinder();

    // Class used for the client Binder.
    public class AudioServiceBinder extends Binder {
        /**
         * Returning the outer instance lets a client in the same process call its public methods
         * directly.
         */
        public AudioService getService() {
            // Return this instance so clients can call public methods
            return AudioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onExit() {
        // Ends a started service; while clients stay bound, the system destroys it only after they
        // unbind.
        stopSelf();
    }




    public void setWindowAttributes() {
        // If both the resumed activity and the singleton's context are null, the runOnUiThread
        // call below throws a NullPointerException.
        final Activity activity = (Foreground.currentResumedActivity != null) ? Foreground.currentResumedActivity
                : smile.android.api.client.ClientSingleton.getClassSingleton().getContext();

        // Window and view changes must run on the UI thread, so this method can be called from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window w = activity.getWindow();
                WindowManager.LayoutParams layout = w.getAttributes();
                ViewGroup parentLayout = ((ViewGroup)w.getDecorView().findViewById(android.R.id.content));
                // The first child of the content frame is the root of the activity's layout; if
                // the frame has no children this is null and the next line throws.
                final View v = parentLayout.getChildAt(0);
                // Thrown and caught only to log the current visibility with a stack trace
                try {
                    throw new Exception("setWindowAttributes view="+v.getVisibility());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                w.getDecorView().setBackgroundColor(Color.BLACK);

                // Editing the params object alone changes nothing on screen; setAttributes is what
                // applies the new fullscreen flag.
                layout.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                w.setAttributes(layout);
                v.setVisibility(View.GONE);
                w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            }
        });
    }

    public static void clearWindowAttributes() {
        final Activity activity = (Foreground.currentResumedActivity != null) ? Foreground.currentResumedActivity
                : ClientSingleton.getClassSingleton().getContext();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window w = activity.getWindow();
                WindowManager.LayoutParams layout = w.getAttributes();
                ViewGroup parentLayout = ((ViewGroup)w.getDecorView().findViewById(android.R.id.content));
                final View v = parentLayout.getChildAt(0);
                // Thrown and caught only to log the current visibility with a stack trace
                try {
                    throw new Exception("clearWindowAttributes view="+v.getVisibility());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A GONE root view marks that setWindowAttributes ran, so other windows are left
                // as they are.
                if(v.getVisibility() == View.GONE) {
                    v.setVisibility(View.VISIBLE);
                    layout.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    w.setAttributes(layout);
                    w.getDecorView().setBackgroundColor(Color.WHITE);
                    v.setVisibility(View.VISIBLE);
                    w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
}
