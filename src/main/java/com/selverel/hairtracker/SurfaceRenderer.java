/*
 * Draws a texture onto an output surface through a HairTracker, with the drawing run on the thread
 * owned by an EglSurface. setSurface stores the target surface and its size and then notifies a
 * listener. renderSurface queues one frame on that thread: it gathers debug info, skips the frame
 * while no size is set, clears the default framebuffer, and builds a quad from the overridable
 * createVertices and createTextureCoords. It then starts the tracker on first use, renders, and
 * swaps buffers. release stops the tracker on the same thread before closing it.
 */
package com.selverel.hairtracker;

import android.opengl.EGLContext;
import android.opengl.GLES20;

import com.selverel.hairtracker.tracker.HairTracker;
import com.selverel.hairtracker.api.MFEDebugInfo;
import com.selverel.hairtracker.util.ElapsedTimer;
import com.selverel.hairtracker.util.EglSurface;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class used to draw a texture to an output surface on its own GL thread.
 */
public class SurfaceRenderer {
    /**
     * Shared by all instances so each GL thread gets a distinct name: the first is MFESurfGL0 and
     * the next MFESurfGL1.
     */
    private static AtomicLong SURFACE_COUNTER = new AtomicLong(0l);
    /**
     * Name for the debug record created when no provider supplies one.
     */
    private static final String SURFACE_NAME = "Surface";

    static private String nextSurfaceName() {
        return "MFESurfGL" + SURFACE_COUNTER.getAndIncrement();
    }

    private EglSurface glThread;
    /**
     * Created with this object, started lazily inside renderSurface, and stopped in release.
     */
    private final HairTracker renderer = new HairTracker();

    /**
     * In the shown code this is only written into debug info and does not change what is drawn.
     */
    private AtomicBoolean renderBefore = new AtomicBoolean(false);
    /**
     * Atomics because setSurface writes these on the caller's thread while the render task reads
     * them on the GL thread.
     */
    private AtomicInteger surfaceWidth = new AtomicInteger(0);
    private AtomicInteger surfaceHeight = new AtomicInteger(0);

    protected SurfaceRenderer(EGLContext eglContext) {
        this(false, eglContext);
    }

    protected SurfaceRenderer(boolean isSurfaceLess, EGLContext context) {
        glThread = new EglSurface(nextSurfaceName(), context, isSurfaceLess);
    }

    /**
     * Weak references keep the renderer from holding providers or listeners alive; when get()
     * returns null they are simply skipped.
     */
    private WeakReference<DebugInfoProvider> debugInfoProvider = new WeakReference<>(null);
    private WeakReference<SurfaceListener> surfaceListener = new WeakReference<>(null);

    void setSurfaceListener(SurfaceListener l){
        this.surfaceListener = new WeakReference<>(l);
    }

    /**
     * Stops the renderer on the opengl thread, then releases that thread and its EGL context.
     */
    public void release() {
        // stop is queued before close, so it runs while the GL thread and its context still exist.
        this.glThread.runOnGLThreadSync(new Runnable() {
            @Override
            public void run() {
                renderer.stop();
            }
        });
        this.glThread.close();
    }

    //surface is input texture bounds
    public void renderSurface(final int surfaceWidth, final int surfaceHeight,final int renderTexture,final Long presentationTimeNs) {
        // surfaceWidth and surfaceHeight inside this task are the method parameters, the input
        // texture size, which shadow the fields. The output size is read from the fields through
        // SurfaceRenderer.this.
        this.glThread.runOnGLThreadSync(new Runnable() {
            @Override
            public void run() {
                final ElapsedTimer t = new ElapsedTimer();

                // Read once, so the logged value matches this frame even if setRenderBefore runs
                // meanwhile.
                final boolean renderBeforeState = renderBefore.get();
                final DebugInfoProvider debugInfoProvider = SurfaceRenderer.this.debugInfoProvider.get();
                MFEDebugInfo debugInfo = null;
                if (debugInfoProvider != null) {
                    debugInfo = debugInfoProvider.getDebugInfo();
                }
                // Falls back to a fresh record when there is no provider or it returns null, so
                // the logging calls below never touch null.
                if (debugInfo == null) {
                    debugInfo = new MFEDebugInfo(SURFACE_NAME);
                }

                debugInfo.addSimpleDebugInfo("render before", renderBeforeState);

                final int currentSurfaceWidth = SurfaceRenderer.this.surfaceWidth.get();
                final int currentSurfaceHeight = SurfaceRenderer.this.surfaceHeight.get();
                debugInfo.addDetailedDebugInfo("surface width", currentSurfaceWidth);
                debugInfo.addDetailedDebugInfo("surface height", currentSurfaceHeight);

                // While no surface is set (clearSurface stores 0 by 0), the frame is dropped
                // before any GL call or swap, and the provider does not get the record back.
                if (currentSurfaceWidth <= 0 || currentSurfaceHeight <= 0) {
                    return;
                }

                GLES20.glFlush();
                //Bind to the default display framebuffer.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                // The viewport spans the whole output surface, for example 1080 by 1920, so quad
                // corners at -1 and 1 fill it.
                GLES20.glViewport(0, 0, currentSurfaceWidth, currentSurfaceHeight);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                // These are the input texture sizes passed to renderSurface, not the output
                // surface size.
                debugInfo.addDetailedDebugInfo("framebuffer width", surfaceWidth);
                debugInfo.addDetailedDebugInfo("framebuffer height", surfaceHeight);
                final float[] vertices = createVertices(surfaceWidth, surfaceHeight, currentSurfaceWidth,currentSurfaceHeight);
                final float[] textureCoordinates = createTextureCoords(surfaceWidth, surfaceHeight, currentSurfaceWidth,currentSurfaceHeight);

                // Guards overrides: four corners of two floats each make 8 values. Any other
                // result skips both drawing and the swap.
                if (vertices == null || vertices.length != 8 || textureCoordinates == null || textureCoordinates.length != 8) {
                    return;
                }
                debugInfo.addDetailedDebugInfo("vertices", Arrays.toString(vertices));
                debugInfo.addDetailedDebugInfo("texture coordinates", Arrays.toString(textureCoordinates));

                // If start leaves the tracker inactive, the render below is skipped but the buffer
                // is still swapped, showing the cleared black frame.
                if (!renderer.isActive()) {
                    final long initStart = t.elapsedMillis();
                    renderer.start();
                    debugInfo.addDetailedDebugInfo("native initialization", true);
                    debugInfo.addDetailedDebugInfo("native initialization time (ms)", t.elapsedMillis() - initStart);
                }

                if (renderer.isActive()) {
                    final long surfaceStartTS = t.elapsedMillis();
                    renderer.render(renderTexture, vertices, textureCoordinates, debugInfo);
                    debugInfo.addDetailedDebugInfo("native render surface time (ms)", t.elapsedMillis() - surfaceStartTS);
                }

                final long displayStartTS = t.elapsedMillis();
                // A null timestamp skips setPresentationTime entirely.
                if (presentationTimeNs != null) {
                    glThread.setPresentationTime(presentationTimeNs);
                }
                glThread.swapBuffer();
                debugInfo.addDetailedDebugInfo("native render surface to display time (ms)", t.elapsedMillis() - displayStartTS);

                // t was created at the top of this task, so this covers the whole frame, including
                // any native start.
                debugInfo.addSimpleDebugInfo("total render surface time (ms)", t.elapsedMillis());
                if (debugInfoProvider != null) {
                    debugInfoProvider.setDebugInfo(debugInfo);
                }
            }
        });
    }

    public void setRenderBefore(boolean bool) {
        renderBefore.set(bool);
    }

    public void setDebugInfoProvider(DebugInfoProvider debugInfoProvider) {
        this.debugInfoProvider = new WeakReference<>(debugInfoProvider);
    }

    /**
     * The listener is notified on the caller's thread after the surface and its size are stored,
     * so it sees the new values.
     */
    public void setSurface(Object surface,int surfaceWidth ,int surfaceHeight) {
        final SurfaceListener listener = this.surfaceListener.get();
        this.glThread.setSurface(surface);
        this.surfaceWidth.set(surfaceWidth);
        this.surfaceHeight.set(surfaceHeight);
        //notify listeners
        if(listener!=null) {
            listener.onSurfaceChanged(this);
        }
    }

    /**
     * With a size of 0, renderSurface drops every frame until a new surface is set.
     */
    public void clearSurface() {
        setSurface(null,0,0);
    }

    /**
     * Override to control the vertex positions of the drawn quad.
     */
    protected float[] createVertices(int framebufferWidth,int framebufferHeight ,int surfaceWidth,int surfaceHeight){
        // Ignores all four sizes and returns a full-viewport quad in clip space, ordered
        // bottom-left, bottom-right, top-left, top-right.
        return new float[]{
                -1.f, -1.f,
                1.f, -1.f,
                -1.f, 1.f,
                1.f, 1.f
        };
    }

    protected float[] createTextureCoords(int framebufferWidth,int framebufferHeight ,int surfaceWidth,int surfaceHeight){
        // Matches the vertex order. The bottom-left corner gets (0,1) and the top-left gets (0,0),
        // so the texture's v axis runs opposite to the quad's y axis.
        return new float[]{
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f
        };
    }



    /**
     * Lets a caller supply the record each frame fills in and receive it back once the frame
     * reaches its swap.
     */
    public interface DebugInfoProvider {
        MFEDebugInfo getDebugInfo();
        void setDebugInfo(MFEDebugInfo debugInfo);
    }

    /**
     * Package-private; registered through setSurfaceListener and called only from setSurface.
     */
    interface SurfaceListener{
        void onSurfaceChanged(SurfaceRenderer renderer);
    }

}
