/*
 * Recolors the masked region of an image on the GPU by looking up a target color for each pixel's
 * gray level and blending it in. Histogram data are packed natively into small bitmaps and handed
 * to the base class as extra inputs. Intensity and the mask flag are cached in fields and pushed
 * as uniforms once the program exists, so setters may run before or after initialization. A
 * capture request is a flag that the next draw consumes: that frame is rendered untransformed,
 * read back from the content rect, flipped, and posted as a bitmap to the main thread.
 */
package com.selverel.haircolorstudio.base.gpu.filters;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.selverel.haircolorstudio.base.data.ColorData;
import com.selverel.haircolorstudio.base.gpu.filters.core.GPUImageFourInputTransFilter;
import com.selverel.haircolorstudio.base.gpu.nativelink.GPUColorJNI;
import com.selverel.libs.utils.AssertUtils;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.ThreadUtils;

import java.nio.IntBuffer;

public class GPUMFHairColorFilter extends GPUImageFourInputTransFilter {
    public interface OnCaptureListener {
        void onCaptured(Bitmap bitmap);
    }

    public interface ContentSizeListener {
        void onContentSizeChanged(int width, int height);
    }

    /**
     * Receives only width and height from onContentSizeChanged; the start offsets are dropped.
     */
    ContentSizeListener mContentSizeListener;

    @SuppressWarnings("unused")
    public static final String TAG = GPUMFHairColorFilter.class.getSimpleName();

    /**
     * The shader averages RGB into a gray level and samples the first lookup at
     * x=(gray*255+0.5)/256; gray 0.5 gives x 0.5. That texel's red and green bytes form an index
     * R+256*G, capped at 1023 and floored. The index picks texel floor(index/4) and channel index
     * mod 4 of a row at y 0.25; index 10 reads texel 2, blue. That channel value selects the
     * target color texel at y 0.75. The output is mix(input, target, maskAlpha*intensity), so with
     * hasMask off maskAlpha is 0 and the pixel is unchanged.
     */
    private final static String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform sampler2D inputImageTexture3;\n" +
            "uniform sampler2D inputImageTexture4;\n" +
            "uniform highp float intensity;\n" +
            "uniform highp float hasMask;\n" +
            "void main()\n" +
            "{\n" +
            "highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +

            "highp float grayTextureCoordinateX = dot(textureColor.rgb, vec3(0.33, 0.34, 0.33));\n" +
            "grayTextureCoordinateX = ((grayTextureCoordinateX * 255.0) + 0.5) / 256.0;\n" +
            "highp float grayTextureCoordinateY = 0.5;\n" +
            "highp vec2 grayTextureCoordinate = vec2(grayTextureCoordinateX, grayTextureCoordinateY);\n" +

            "highp vec4 percentVec4 = texture2D(inputImageTexture3, grayTextureCoordinate);\n" +
            "highp float percentIndexFloat = (percentVec4.r * 255.0) + (percentVec4.g * 65280.0);\n" +
            "percentIndexFloat = min(percentIndexFloat, 1023.0);\n" +
            "percentIndexFloat = floor(percentIndexFloat);\n" +
            "highp float percentTextureCoordinateX = (floor(percentIndexFloat/4.0) + 0.5)/256.0;\n" +
            "highp float percentTextureCoordinateY = 0.25;\n" +
            "highp vec2 percentTextureCoordinate = vec2(percentTextureCoordinateX, percentTextureCoordinateY);\n" +
            "highp float percentComponentFloat = mod(percentIndexFloat, 4.0);\n" +
            "highp int percentComponentInt = int(percentComponentFloat);\n" +
            "highp float grayIndexF = texture2D(inputImageTexture4, percentTextureCoordinate)[percentComponentInt];\n" +
            "highp float targetColorTextureCoordinateX = ((grayIndexF * 255.0) + 0.5)/256.0;\n" +
            "highp float targetColorTextureCoordinateY = 0.75;\n" +
            "highp vec2 targetColorTextureCoordinate = vec2(targetColorTextureCoordinateX, targetColorTextureCoordinateY);\n" +
            "highp vec4 targetColor = texture2D(inputImageTexture4, targetColorTextureCoordinate);\n" +

            "highp float alpha = intensity;\n" +
            "highp float maskAlpha = 0.0;\n" +
            "if (hasMask > 0.5) {\n" +
            "highp vec4 maskColor = texture2D(inputImageTexture2, textureCoordinate);\n" +
            "maskAlpha = maskColor.a;\n" +
            "}\n" +
            "highp vec4 finalColor = mix(textureColor, targetColor, maskAlpha * intensity);\n" +
            "gl_FragColor = finalColor;\n" +
            "}";

    private int mIntensityLocation;
    private int mHasMaskLocation;

    /**
     * Stored already scaled by 0.75; this default equals what reset's setIntensityAmount(0.8f)
     * produces, 0.6.
     */
    private float mIntensityFloat = 0.75f * 0.8f;
    private float mHasMaskFloat = 0.0f;

    public GPUMFHairColorFilter() {
        super(FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Uniform locations can only be looked up after super.onInit() has built the program.
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        mHasMaskLocation = GLES20.glGetUniformLocation(getProgram(), "hasMask");
    }

    /**
     * Setters called before initialization only cache their values, so the cached intensity and
     * mask flag are uploaded here.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(mIntensityLocation, mIntensityFloat);
        updateHasMask();
    }

    /**
     * The bitmap given to setBitmap is left in place, but with hasMask off the shader's maskAlpha
     * is 0, so the output equals the input.
     */
    public void reset()
    {
        setIntensityAmount(0.8f);
        setHasMask(false);
        setBitmap2(null);
        setBitmap3(null);
    }

    @Override
    public void onContentSizeChanged(int startX, int startY, int contentWidth, int contentHeight) {
        super.onContentSizeChanged(startX, startY, contentWidth, contentHeight);
        if (mContentSizeListener != null) {
            mContentSizeListener.onContentSizeChanged(contentWidth, contentHeight);
        }
    }

    /**
     * All four arrays must hold 256 entries, and a null histogramData fails before any check. The
     * native call fills a fresh 256x2 bitmap, which replaces any earlier third input.
     */
    public void setTargetHairColorHistogram(ColorData histogramData)
    {
        AssertUtils.assertOn(histogramData.colorhistogram.length == 256, "Histogram C size must be 256");
        AssertUtils.assertOn(histogramData.rhistogram.length == 256, "Histogram R size must be 256");
        AssertUtils.assertOn(histogramData.ghistogram.length == 256, "Histogram G size must be 256");
        AssertUtils.assertOn(histogramData.bhistogram.length == 256, "Histogram B size must be 256");

        Bitmap dataBitmap = BitmapUtils.createBitmap(256, 2, Bitmap.Config.ARGB_8888);
        GPUColorJNI.jniProcessTargetColorHistogramToBitmap(dataBitmap, histogramData.rhistogram, histogramData.ghistogram, histogramData.bhistogram, histogramData.colorhistogram, histogramData.totalpixels);

        setBitmap3(dataBitmap);
    }

    public void removeTargetHairColor()
    {
        setBitmap3(null);
    }

    /**
     * Only the color histogram is checked and used; it is packed into a 256x1 bitmap and given as
     * the second input.
     */
    public void setUserInputHistogram(ColorData histogramData)
    {
        AssertUtils.assertOn(histogramData.colorhistogram.length == 256, "Histogram C size must be 256");

        Bitmap dataBitmap = BitmapUtils.createBitmap(256, 1, Bitmap.Config.ARGB_8888);
        GPUColorJNI.jniProcessUserHistogramToBitmap(dataBitmap, histogramData.colorhistogram, histogramData.totalpixels);
        setBitmap2(dataBitmap);
    }

    /**
     * The value is scaled by 0.75 before storage, so 1.0 gives a blend weight of 0.75 and 0.8
     * gives 0.6.
     */
    public void setIntensityAmount(float intensityAmount) {
        this.mIntensityFloat = 0.75f * intensityAmount;
        if (isInitialized()) {
            setFloat(mIntensityLocation, mIntensityFloat);
        }
    }

    public void setHasMask(boolean hasMask) {
        if (hasMask) {
            mHasMaskFloat = 1.0f;
        } else {
            mHasMaskFloat = 0.0f;
        }
        updateHasMask();
    }

    /**
     * For a capture frame the transformation uniform is swapped for identity, so the read-back
     * shows the content without the current scale and translation.
     */
    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        if (capture) {
            float[] identityMatrix = new float[16];
            Matrix.setIdentityM(identityMatrix, 0);
            setUniformMatrix4f(mTransformationUniform, identityMatrix);
        }
    }

    @Override
    protected void onDrawArrayPost() {
        // The flag is cleared first so only one frame is read, and the stored matrix is restored
        // even when no listener is set.
        if (capture) {
            capture = false;
            setUniformMatrix4f(mTransformationUniform, mTransformationMatrix);
            if (mCaptureListener != null) {
                int realWidth = mContentOutputRect.width();
                // Rect.height() is bottom minus top, so negating it gives a positive row count
                // only if the rect's top value exceeds its bottom, as in GL's bottom-up
                // coordinates; reading starts at row bottom.
                int realHeight = -mContentOutputRect.height();
                int realStartX = mContentOutputRect.left;
                int realStartY = mContentOutputRect.bottom;
                IntBuffer pixelBuffer = IntBuffer.allocate(realWidth * realHeight);
                GLES20.glReadPixels(realStartX, realStartY, realWidth, realHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
                int pixels[]=pixelBuffer.array();
                int maxX = realWidth;
                int maxY = realHeight/2;
                // glReadPixels returns the lowest row first, while a Bitmap expects the top row
                // first, so rows y and height-1-y are swapped. With height 4, rows 0↔3 and 1↔2
                // swap; an odd height leaves the middle row in place.
                for (int x = 0; x < maxX; x ++) {
                    for (int y = 0; y < maxY; y++) {
                        int topIndex = y * realWidth + x;
                        int btmIndex = (realHeight - y - 1) * realWidth + x;
                        int temp=pixels[topIndex];
                        pixels[topIndex]=pixels[btmIndex];
                        pixels[btmIndex]=temp;
                    }
                }

                android.graphics.Matrix matrix=new android.graphics.Matrix();
                matrix.setTranslate(realStartX, realStartY);
                final Bitmap bitmap = BitmapUtils.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
                // The listener is always called on the main thread, not the GL thread that did the
                // readback. It is the one set when this frame was read, even if capture is called
                // again before the post runs.
                final OnCaptureListener listener = mCaptureListener;
                ThreadUtils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCaptured(bitmap);
                    }
                });
            }
        }
    }

    /**
     * Uploading waits until initialization; onInitialized calls this again to push the cached
     * flag.
     */
    private void updateHasMask() {
        if (isInitialized()) {
            setFloat(mHasMaskLocation, mHasMaskFloat);
        }
    }

    //capture result
    OnCaptureListener mCaptureListener;
    private boolean capture = false;

    /**
     * Only arms the capture, and the readback happens on this filter's next draw. A second call
     * before then just replaces the listener.
     */
    public void capture(OnCaptureListener listener) {
        mCaptureListener = listener;
        capture = true;
    }


    public void setContentSizeListener(ContentSizeListener listener) {
        mContentSizeListener = listener;
    }
}
