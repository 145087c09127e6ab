/*
 * Part of the start command's host: stands for the phone's compositor. A SurfaceView on a window shown on screen
 * gets its surface (its holder's callbacks hear surfaceCreated, then surfaceChanged with the view's size) and
 * loses it when it is no longer shown, e.g. when its activity is covered (surfaceDestroyed). There is no GL on this
 * host: a GLSurfaceView's own render thread is not handed a surface, only the app's callbacks on its holder are.
 */
package host;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

final class Surfaces {

    private static final List<SurfaceView> withSurface = new ArrayList<SurfaceView>();

    private Surfaces() {
    }

    /** Gives a surface to each SurfaceView now shown, and takes it from those no longer shown. */
    static void step(List<View> windows) {
        List<SurfaceView> shown = new ArrayList<SurfaceView>();
        for (View root : windows) {
            collect(root, shown);
        }
        for (int i = withSurface.size() - 1; i >= 0; i--) {
            SurfaceView v = withSurface.get(i);
            if (!shown.contains(v)) {
                withSurface.remove(i);
                tell(v, false);
            }
        }
        for (SurfaceView v : shown) {
            if (!withSurface.contains(v)) {
                withSurface.add(v);
                tell(v, true);
            }
        }
    }

    private static void collect(View v, List<SurfaceView> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof SurfaceView) {
            out.add((SurfaceView) v);
        } else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void tell(SurfaceView v, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            if (cb == v && v instanceof GLSurfaceView) {
                continue;
            }
            if (created) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
            } else {
                cb.surfaceDestroyed(holder);
            }
        }
        StartApp.say((created ? "surface for " : "surface gone: ") + v.getClass().getName());
    }
}
