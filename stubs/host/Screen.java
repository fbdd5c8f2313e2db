package host;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's screen: the windows in front (the top activity's and those shown
 * over it: dialogs, overlays), where a person finds a view, reads the texts, or takes a
 * screenshot (target/screens/NAME.png with NAME.txt beside it; NATIVE graphics paint the text).
 */
public class Screen {

    /** The windows on screen, bottom first: from the top activity's window up. */
    public static List<View> windows() {
        List<View> all = ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        Activity top = Activities.top();
        int from = top == null ? -1 : all.indexOf(top.getWindow().getDecorView());
        return new ArrayList<>(all.subList(Math.max(from, 0), all.size()));
    }

    /** Shown and at least partly on screen (not on a pager's page off to the side, say). */
    static boolean seen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** The view with this id that is seen in the front-most window having one, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(int id) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && seen(view))
                return (T) view;
        }
        return null;
    }

    /** The texts shown, window by window, one a line ("[hint]" for an empty field). */
    public static String texts() {
        StringBuilder out = new StringBuilder();
        for (View window : windows())
            texts(window, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!seen(view))
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
                out.append(view instanceof EditText ? "[" + text.getText() + "]" : text.getText()).append('\n');
            else if (text.getHint() != null)
                out.append('[').append(text.getHint()).append("]\n");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Paints the windows as the display does each frame, which moves on what scrolls and animates
     * in drawing (a pager turning its page).
     */
    static Bitmap paint() {
        List<View> windows = windows();
        View first = windows.get(0);
        Bitmap screen = Bitmap.createBitmap(Math.max(first.getWidth(), 1), Math.max(first.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.WHITE);
        Rect bounds = new Rect(0, 0, screen.getWidth(), screen.getHeight()), at = new Rect();
        for (View window : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            Gravity.apply(params.gravity == 0 ? Gravity.TOP | Gravity.LEFT : params.gravity, window.getWidth(), window.getHeight(), bounds, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        return screen;
    }

    /** The screen as it is into target/screens/NAME.png, the texts on it into NAME.txt. */
    public static File shot(String name) throws IOException {
        Bitmap screen = paint();
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(dir, name + ".txt").toPath(), texts().getBytes(StandardCharsets.UTF_8));
        return png;
    }
}
