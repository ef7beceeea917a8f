package com.selverel.hairtracker.util;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.FutureTask;

/**
 * A thread that owns an EGL context shared with another one, and the surface it draws to: a 1x1
 * pbuffer until setSurface gives it a window (for example an encoder's input surface), or none
 * when surfaceless.
 */
public class EglSurface {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final HandlerThread thread;
    private final Handler handler;
    private final boolean surfaceless;

    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface pbuffer;
    private EGLSurface window;
    private Object windowTarget;

    public EglSurface(String name, final EGLContext sharedContext, boolean surfaceless) {
        this.surfaceless = surfaceless;
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
        runAsync(new Runnable() {
            @Override
            public void run() {
                createContext(sharedContext);
            }
        });
    }

    public Handler getHandler() {
        return handler;
    }

    public void runAsync(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Runs on this thread and waits for it; runs at once when called on this thread.
     */
    public void runOnGLThreadSync(Runnable runnable) {
        if (Thread.currentThread() == thread) {
            runnable.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(runnable, null);
        if (!handler.post(task)) {
            return;
        }
        try {
            task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds the context against the (possibly new) shared context after onPause.
     */
    public void onResume(final EGLContext sharedContext) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    createContext(sharedContext);
                }
            }
        });
    }

    public void onPause() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                releaseContext();
            }
        });
    }

    public void close() {
        onPause();
        thread.quitSafely();
    }

    @Override
    public void finalize() {
        thread.quit();
    }

    /**
     * A window surface on the given Surface or SurfaceTexture, made current; null goes back to the
     * pbuffer.
     */
    public void setSurface(final Object surface) {
        runOnGLThreadSync(new Runnable() {
            @Override
            public void run() {
                windowTarget = surface;
                if (context != null) {
                    createWindow();
                }
            }
        });
    }

    public void setPresentationTime(long presentationTimeNs) {
        if (window != null) {
            EGLExt.eglPresentationTimeANDROID(display, window, presentationTimeNs);
        }
    }

    public void swapBuffer() {
        if (window != null) {
            EGL14.eglSwapBuffers(display, window);
        }
    }

    private static boolean isNone(Object eglObject, Object none) {
        return eglObject == null || eglObject.equals(none);
    }

    private void createContext(EGLContext sharedContext) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        config = configs[0];
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, config,
                isNone(sharedContext, EGL14.EGL_NO_CONTEXT) ? EGL14.EGL_NO_CONTEXT : sharedContext,
                contextAttributes, 0);
        if (!surfaceless) {
            int[] pbufferAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
            pbuffer = EGL14.eglCreatePbufferSurface(display, config, pbufferAttributes, 0);
        }
        if (windowTarget != null) {
            createWindow();
        } else {
            makeCurrent(pbuffer);
        }
    }

    private void createWindow() {
        destroyWindow();
        if (windowTarget != null) {
            window = EGL14.eglCreateWindowSurface(display, config, windowTarget, new int[]{EGL14.EGL_NONE}, 0);
            makeCurrent(window);
        } else {
            makeCurrent(pbuffer);
        }
    }

    private void makeCurrent(EGLSurface surface) {
        EGLSurface target = surface == null ? EGL14.EGL_NO_SURFACE : surface;
        EGL14.eglMakeCurrent(display, target, target, context);
    }

    private void destroyWindow() {
        if (!isNone(window, EGL14.EGL_NO_SURFACE)) {
            EGL14.eglDestroySurface(display, window);
        }
        window = null;
    }

    private void releaseContext() {
        if (context == null) {
            return;
        }
        destroyWindow();
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (!isNone(pbuffer, EGL14.EGL_NO_SURFACE)) {
            EGL14.eglDestroySurface(display, pbuffer);
        }
        EGL14.eglDestroyContext(display, context);
        pbuffer = null;
        context = null;
    }
}
