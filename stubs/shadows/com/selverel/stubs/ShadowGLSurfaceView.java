package com.selverel.stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the GL device, which Robolectric does not have: drives a GLSurfaceView's Renderer
 * as a device's GL thread does, on one background thread per view. The first draw is preceded by
 * onSurfaceCreated, and every size change by onSurfaceChanged with the view's size; requestRender
 * and queueEvent run on that thread, several pending requests make one draw. No EGL surface is
 * made: Robolectric's EGL14 answers the renderer's EGL calls. Listed in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    @RealObject
    private GLSurfaceView view;

    private GLSurfaceView.Renderer renderer;
    private Handler glThread;
    private boolean surfaceCreated;
    private int width = -1;
    private int height = -1;
    private final AtomicBoolean drawPending = new AtomicBoolean(false);

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        HandlerThread thread = new HandlerThread("GLThread " + System.identityHashCode(view));
        thread.start();
        glThread = new Handler(thread.getLooper());
    }

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        if (glThread != null && drawPending.compareAndSet(false, true)) {
            glThread.post(new Runnable() {
                @Override
                public void run() {
                    drawPending.set(false);
                    draw();
                }
            });
        }
    }

    @Implementation
    protected void queueEvent(Runnable runnable) {
        if (glThread != null) {
            glThread.post(runnable);
        }
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void draw() {
        if (!surfaceCreated) {
            surfaceCreated = true;
            renderer.onSurfaceCreated(null, null);
        }
        if (view.getWidth() != width || view.getHeight() != height) {
            width = view.getWidth();
            height = view.getHeight();
            renderer.onSurfaceChanged(null, width, height);
        }
        renderer.onDrawFrame(null);
    }
}
