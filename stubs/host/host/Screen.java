/*
 * Part of the start command's host: stands for the phone's screen and the user's finger. The windows
 * shown, top first (the resumed activity's, its dialogs, overlays such as a float window), their
 * views found by id name or text, touches and the back key given as a finger gives them (through
 * Robolectric's input injection, so the app's touch listeners see them), and the screen as a PNG.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowUiAutomation;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class Screen {

    private static final int STEPS = 10;

    private Screen() {
    }

    /** The windows shown, top first: the top activity's and its dialogs, then sub and system windows above. */
    static List<View> windows(Activity top) {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        IBinder topToken = top == null ? null : top.getWindow().getAttributes().token;
        String[] names = wm.getViewRootNames();
        List<View> roots = new ArrayList<View>();
        // Later windows lie above earlier ones of the same type.
        for (int i = names.length - 1; i >= 0; i--) {
            View root = wm.getRootView(names[i]);
            if (root == null || !root.isShown() || root.getWidth() == 0) {
                continue;
            }
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if (lp.type <= WindowManager.LayoutParams.LAST_APPLICATION_WINDOW
                    && (topToken == null || lp.token != topToken)) {
                continue;
            }
            roots.add(root);
        }
        Collections.sort(roots, new Comparator<View>() {
            @Override
            public int compare(View a, View b) {
                return type(b) - type(a);
            }
        });
        return roots;
    }

    private static int type(View root) {
        return ((WindowManager.LayoutParams) root.getLayoutParams()).type;
    }

    /** The first shown view, top window first, whose id name, else text, is the key. */
    static View find(List<View> roots, String key) {
        for (View root : roots) {
            for (int pass = 0; pass < 3; pass++) {
                View v = find(root, key, pass);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The first view of that key in the nearest group around the view of the text (the switch of a list's row). */
    static View findIn(List<View> roots, String key, String around) {
        View v = find(roots, around);
        while (v != null && v.getParent() instanceof View) {
            v = (View) v.getParent();
            View found = find(Collections.singletonList(v), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View v, String key, int pass) {
        if (!v.isShown()) {
            return null;
        }
        String text = text(v);
        if (onScreen(v) && (pass == 0 ? key.equals(idName(v))
                : pass == 1 ? key.equals(text) : text != null && key.equalsIgnoreCase(text.trim()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key, pass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Each window with its views that have an id of the app, a text, or take a touch. */
    static void show(List<View> roots, Activity top) {
        if (roots.isEmpty()) {
            StartApp.say("(nothing on screen)");
        }
        for (View root : roots) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            StartApp.say(header(root, top) + " at " + at[0] + "," + at[1] + " size "
                    + root.getWidth() + "x" + root.getHeight());
            tree(root, 1);
        }
    }

    private static String header(View root, Activity top) {
        if (top != null && root == top.getWindow().getDecorView()) {
            return "activity " + top.getClass().getName();
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getWindow() != null && d.getWindow().peekDecorView() == root) {
                CharSequence title = ((ShadowDialog) Shadow.extract(d)).getTitle();
                return "dialog " + d.getClass().getName() + (title == null ? "" : " " + StartApp.quote(title.toString()));
            }
        }
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        return "window " + root.getClass().getName() + " type " + lp.type;
    }

    private static void tree(View v, int depth) {
        if (!v.isShown()) {
            return;
        }
        if (onScreen(v) && worth(v)) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                line.append("  ");
            }
            StartApp.say(line.append(describe(v)).toString());
            depth++;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                tree(group.getChildAt(i), depth);
            }
        }
    }

    /** Shown and not wholly outside its window or scrolled or clipped away. */
    private static boolean onScreen(View v) {
        return v.getGlobalVisibleRect(new Rect());
    }

    private static boolean worth(View v) {
        String text = text(v);
        return (v.getId() != View.NO_ID && idName(v) != null
                && v.getContext().getPackageName().equals(v.getResources().getResourcePackageName(v.getId())))
                || (text != null && !text.isEmpty()) || v.isClickable() || v.isLongClickable()
                || v instanceof Checkable || v instanceof ProgressBar;
    }

    /** Id name, class, text and state of a view. */
    static String describe(View v) {
        String id = idName(v);
        String cls = v.getClass().getSimpleName().isEmpty() ? v.getClass().getName() : v.getClass().getSimpleName();
        StringBuilder s = new StringBuilder(id == null ? "-" : id).append(' ').append(cls);
        String text = text(v);
        if (text != null && !text.isEmpty()) {
            s.append(' ').append(StartApp.quote(text));
        }
        if (v instanceof Checkable) {
            s.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
        }
        if (!v.isEnabled()) {
            s.append(" [disabled]");
        }
        if (v.isSelected()) {
            s.append(" [selected]");
        }
        if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
            s.append(" progress ").append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax());
        }
        if (v instanceof ImageView) {
            appendDrawable(s, " img=", ((ImageView) v).getDrawable(), v.getResources());
        }
        appendDrawable(s, " bg=", v.getBackground(), v.getResources());
        return s.toString();
    }

    private static void appendDrawable(StringBuilder s, String label, Drawable d, Resources res) {
        if (d == null) {
            return;
        }
        Object shadow = Shadow.extract(d);
        int resId = shadow instanceof ShadowDrawable ? ((ShadowDrawable) shadow).getCreatedFromResId() : 0;
        if (resId != 0 && resId != -1) {
            try {
                s.append(label).append(res.getResourceEntryName(resId));
            } catch (Resources.NotFoundException e) {
                // a drawable of no known resource: left out
            }
        }
    }

    static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        return v.getContentDescription() == null ? null : v.getContentDescription().toString();
    }

    /** A dialog's class and title with the texts it shows. */
    static String dialogText(Dialog d) {
        CharSequence title = ((ShadowDialog) Shadow.extract(d)).getTitle();
        String texts = d.getWindow() == null || d.getWindow().peekDecorView() == null ? "" : texts(d.getWindow().peekDecorView());
        boolean titleShown = title == null || texts.contains(StartApp.quote(title.toString()));
        return d.getClass().getName() + (titleShown ? "" : " " + StartApp.quote(title.toString()))
                + (texts.isEmpty() ? "" : " " + texts);
    }

    /** The texts a view shows, as quoted strings joined by spaces. */
    static String texts(View v) {
        StringBuilder s = new StringBuilder();
        collect(v, s);
        return s.toString().trim();
    }

    private static void collect(View v, StringBuilder s) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            s.append(' ').append(StartApp.quote(((TextView) v).getText().toString()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    /** A finger on the view's centre, held holdMs, moved by dx,dy, then lifted. */
    static void touch(View v, float dx, float dy, long holdMs, StartApp host) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        gesture(x, y, x + dx, y + dy, holdMs, host);
    }

    /** Drags the bar's thumb from where it is to the place of the progress. */
    static void seek(SeekBar bar, int progress, StartApp host) {
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        float left = at[0] + bar.getPaddingLeft();
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float range = Math.max(1, bar.getMax() - bar.getMin());
        float y = at[1] + bar.getHeight() / 2f;
        gesture(left + width * (bar.getProgress() - bar.getMin()) / range, y,
                left + width * (progress - bar.getMin()) / range, y, 0, host);
    }

    private static void gesture(float x0, float y0, float x1, float y1, long holdMs, StartApp host) {
        long down = SystemClock.uptimeMillis();
        motion(down, MotionEvent.ACTION_DOWN, x0, y0);
        if (holdMs > 0) {
            host.pass(holdMs);
        }
        if (x1 != x0 || y1 != y0) {
            for (int i = 1; i <= STEPS; i++) {
                host.pass(20);
                motion(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / STEPS, y0 + (y1 - y0) * i / STEPS);
            }
        }
        motion(down, MotionEvent.ACTION_UP, x1, y1);
    }

    private static void motion(long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        ShadowUiAutomation.injectInputEvent(e);
        e.recycle();
    }

    /** The back key, to the focused window on top. */
    static void back() {
        long now = SystemClock.uptimeMillis();
        ShadowUiAutomation.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        ShadowUiAutomation.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /**
     * The screen as a PNG: each window drawn at its place, the lowest first. Text and colours show
     * with native graphics (StartApp has them).
     */
    static String png(List<View> roots, String file) throws Exception {
        Point size = new Point();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealSize(size);
        Bitmap shot = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.BLACK);
        for (int i = roots.size() - 1; i >= 0; i--) {
            int[] at = new int[2];
            roots.get(i).getLocationOnScreen(at);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) roots.get(i).getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            canvas.save();
            canvas.translate(at[0], at[1]);
            roots.get(i).draw(canvas);
            canvas.restore();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file + " " + size.x + "x" + size.y;
    }
}
