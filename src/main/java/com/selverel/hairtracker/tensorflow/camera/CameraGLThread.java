package com.selverel.hairtracker.tensorflow.camera;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.selverel.hairtracker.util.EglSurface;

/**
 * The GL thread, sharing the renderer's context, that owns the external texture the camera
 * preview is drawn into.
 */
public class CameraGLThread extends EglSurface {
    private SurfaceTexture surfaceTexture;
    private int textureId;

    public CameraGLThread(EGLContext sharedContext) {
        super("MFECameraGL", sharedContext, false);
    }

    /**
     * Created on this thread on first use.
     */
    public SurfaceTexture getSurfaceTexture() {
        runOnGLThreadSync(new Runnable() {
            @Override
            public void run() {
                if (surfaceTexture == null) {
                    int[] textures = new int[1];
                    GLES20.glGenTextures(1, textures, 0);
                    textureId = textures[0];
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
                    surfaceTexture = new SurfaceTexture(textureId);
                }
            }
        });
        return surfaceTexture;
    }

    public void destroySurfaceTexture() {
        runOnGLThreadSync(new Runnable() {
            @Override
            public void run() {
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                    surfaceTexture = null;
                    GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                }
            }
        });
    }
}
