/*
 * Part of the start command's host: stands for the phone's GPU behind a GLSurfaceView. There is no
 * EGL here, so the views' render thread is this shadow's own (one for all views): it gives a renderer
 * onSurfaceCreated and onSurfaceChanged (with the view's size) once, then onDrawFrame for each
 * requestRender (RENDERMODE_WHEN_DIRTY), or about 30 times a second while the view is attached
 * (RENDERMODE_CONTINUOUSLY, the default), as GLSurfaceView's GL thread does. The app's renderers
 * draw through the camera driver's stand-in, so they take no GL10.
 */
package host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(GLSurfaceView.class)
public class Gpu extends ShadowGLSurfaceView {

    @RealObject
    private GLSurfaceView view;
    private static final ScheduledExecutorService GL_THREAD = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "GLThread");
            t.setDaemon(true);
            return t;
        }
    });

    private volatile GLSurfaceView.Renderer renderer;
    private ScheduledFuture<?> continuous;
    private volatile int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean created;
    private final AtomicBoolean pending = new AtomicBoolean();

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        continuous = GL_THREAD.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY && view.isAttachedToWindow()) {
                    draw();
                }
            }
        }, 33, 33, TimeUnit.MILLISECONDS);
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        if (renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY && continuous != null) {
            continuous.cancel(false);
        }
    }

    @Implementation
    protected void requestRender() {
        if (renderer == null || !pending.compareAndSet(false, true)) {
            return;
        }
        GL_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                pending.set(false);
                draw();
            }
        });
    }

    private void draw() {
        if (!created) {
            created = true;
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        }
        renderer.onDrawFrame(null);
    }
}
