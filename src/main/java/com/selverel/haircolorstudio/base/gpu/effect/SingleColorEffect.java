/*
 * Wraps one hair-color filter in a filter group, so callers get a single GPUImageFilter to render
 * while this class tracks the chosen target histogram and whether coloring is active. Most calls
 * pass straight to the filter, with two added rules. A stored target histogram can be switched off
 * and back on without being sent again. Intensity is forced to zero while no target color is
 * active. Content size reports from the filter are passed on with this effect attached, so one
 * listener can tell several effects apart.
 */
package com.selverel.haircolorstudio.base.gpu.effect;

import android.graphics.Bitmap;

import com.selverel.haircolorstudio.base.data.ColorData;
import com.selverel.haircolorstudio.base.gpu.filters.GPUMFHairColorFilter;
import com.selverel.haircolorstudio.base.gpu.nativelink.GPUColorJNI;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class SingleColorEffect implements GPUMFHairColorFilter.ContentSizeListener {

    @SuppressWarnings("unused")
    public static final String TAG = SingleColorEffect.class.getSimpleName();

    public interface ContentSizeListener {
        void onContentSizeChanged(SingleColorEffect singleColorEffect, int width, int height);
    }

    /**
     * Called by the wrapped filter, which registers this object in the constructor.
     */
    @Override
    public void onContentSizeChanged(int width, int height) {
        if (mSizeListener != null) {
            mSizeListener.onContentSizeChanged(this, width, height);
        }
    }

    private ContentSizeListener mSizeListener;

    protected GPUImageFilterGroup mFilters;
    protected GPUMFHairColorFilter mPrimaryColorFilter;
    protected ColorData mUserHistogram;
    protected ColorData mPrimaryTargetHistogram;
    protected boolean mHasPrimaryColor;

    public SingleColorEffect() {
        // The group holds this one filter; getFilter hands out the group, not the filter.
        mFilters = new GPUImageFilterGroup();
        mPrimaryColorFilter= new GPUMFHairColorFilter();
        mFilters.addFilter(mPrimaryColorFilter);
        mUserHistogram = null;
        mPrimaryTargetHistogram = null;
        mHasPrimaryColor = false;
        mPrimaryColorFilter.setContentSizeListener(this);
    }

    public void reset()
    {
        mPrimaryColorFilter.reset();
    }

    /**
     * The bitmap is converted natively first, and the mask flag is turned on so the shader's mask
     * read takes effect.
     */
    public void updateDefaultMask(Bitmap inputBitmap)
    {
        inputBitmap = GPUColorJNI.convertAlphaMask(inputBitmap);
        mPrimaryColorFilter.setBitmap(inputBitmap);
        mPrimaryColorFilter.setHasMask(true);
    }

    /**
     * Turning off removes the filter's target data but keeps mPrimaryTargetHistogram, so a later
     * true restores it; true with nothing stored does nothing. The flag only affects later
     * updatePrimaryIntensity calls, because the intensity uniform is not touched here.
     */
    public void toggleColoring(boolean colorPreference)
    {
        if(colorPreference) {
            if (mPrimaryTargetHistogram != null)
            {
                mPrimaryColorFilter.setTargetHairColorHistogram(mPrimaryTargetHistogram);
                mHasPrimaryColor = true;
            }

        } else {
            mPrimaryColorFilter.removeTargetHairColor();
            mHasPrimaryColor = false;
        }
    }

    /**
     * Unlike toggleColoring(false), this also forgets the stored histogram, so toggling back on
     * has nothing to restore.
     */
    public void removeColoring()
    {
        mPrimaryColorFilter.removeTargetHairColor();
        mPrimaryTargetHistogram = null;
        mHasPrimaryColor = false;
    }

    /**
     * With no active color the requested value is ignored and 0 is sent; for example, 1.0 after
     * removeColoring yields 0.
     */
    public void updatePrimaryIntensity(float intensity)
    {
        if(mHasPrimaryColor) {
            mPrimaryColorFilter.setIntensityAmount(intensity);
        } else {
            mPrimaryColorFilter.setIntensityAmount(0f);
        }
    }

    public void updateUserHistogram(ColorData inputUserHistogram)
    {
        mPrimaryColorFilter.setUserInputHistogram(inputUserHistogram);
        mUserHistogram = inputUserHistogram;
    }

    /**
     * Also sets the active flag, so a following updatePrimaryIntensity takes effect.
     */
    public void updatePrimaryTargetHistogram(ColorData inputEffectHistogram)
    {
        mPrimaryColorFilter.setTargetHairColorHistogram(inputEffectHistogram);
        mPrimaryTargetHistogram = inputEffectHistogram;
        mHasPrimaryColor = true;
    }

    public void updateTransformation(float scaleX, float scaleY, float translationX, float translationY)
    {
        mPrimaryColorFilter.setTransformation(scaleX, scaleY, translationX, translationY);
    }

    public GPUImageFilter getFilter()
    {
        return mFilters;
    }

    public void capture(GPUMFHairColorFilter.OnCaptureListener listener)
    {
        mPrimaryColorFilter.capture(listener);
    }

    public void setContentSizeListener(ContentSizeListener listener)
    {
        mSizeListener = listener;
    }

    public void removeContentSizeListener()
    {
        mSizeListener = null;
    }
}
