/*
 * Raises the contrast of an image on the GPU by stretching each color away from a mean color. The
 * strength is weighted per pixel by a mask alpha, and the result is blended with the original by
 * an effect amount. Mean color, effect amount and mask flag are cached in fields and uploaded as
 * uniforms once the program is initialized, so the setters work both before and after
 * initialization.
 */
package com.selverel.haircolorstudio.base.gpu.filters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

public class GPUMFShineFilter extends GPUImageTwoInputFilter{

    /**
     * The contrast factor is mask*0.7+1, from 1.0 to 1.7. With mean 0.5, channel 0.7 and mask 1:
     * 0.2*1.7+0.5 = 0.84, then clamped to 0..1 and blended by effectAmount. Without hasMask the
     * image's own alpha serves as the mask, and output alpha always equals input alpha.
     */
    private final static String FRAGMENT_SHADER=""+
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform highp float effectAmount;\n" +
            "uniform highp float hasMask;\n" +
            "uniform highp vec3 meanColor;\n" +
            "void main()\n" +
            "{\n" +
            "highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "highp float effectMaskValue = textureColor.a;\n" +
            "if (hasMask > 0.5) {\n" +
            "effectMaskValue = texture2D(inputImageTexture2, textureCoordinate).a;\n" +
            "}\n" +
            "highp float contrastFactor = effectMaskValue * 0.7 + 1.0;\n" +
            "highp vec4 newColor;\n" +
            "newColor.rgb = textureColor.rgb - meanColor;\n" +
            "newColor.rgb = newColor.rgb * contrastFactor;\n" +
            "newColor.rgb = newColor.rgb + meanColor;\n" +
            "newColor.rgb = clamp(newColor.rgb, 0.0, 1.0);\n" +
            "newColor.a = textureColor.a;\n" +
            "highp vec4 outputColor = mix(textureColor, newColor, effectAmount);\n" +
            "gl_FragColor = outputColor;\n" +
            "}";

    private int mEffectAmountLocation;
    private int mHasMaskLocation;
    private int mMeanColorLocation;

    private float mEffectAmountFloat=1.0f;
    private float mHasMaskFloat=0.0f;
    private float[] mMeanColorVec3=new float[3];


    public GPUMFShineFilter() {
        super(FRAGMENT_SHADER);
        // A mid-gray default mean makes contrast pivot around 0.5 until setMeanColor is called.
        mMeanColorVec3[0] = 0.5f;
        mMeanColorVec3[1] = 0.5f;
        mMeanColorVec3[2] = 0.5f;
    }

    @Override
    public void onInit() {
        super.onInit();
        mEffectAmountLocation = GLES20.glGetUniformLocation(getProgram(), "effectAmount");
        mHasMaskLocation = GLES20.glGetUniformLocation(getProgram(), "hasMask");
        mMeanColorLocation=GLES20.glGetUniformLocation(getProgram(),"meanColor");

    }

    /**
     * The setters store the same cached values back into their fields, so these calls effectively
     * just upload them now that the program exists.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        setMeanColor(mMeanColorVec3[0], mMeanColorVec3[1], mMeanColorVec3[2]);
        setEffectAmount(mEffectAmountFloat);
        updateHasMask();
    }

    /**
     * Reset restores the constructor's mid-gray mean, so contrast stretches away from 0.5 again.
     */
    public void reset() {
        setMeanColor(0.5f, 0.5f, 0.5f);
        setEffectAmount(1.0f);
        setHasMask(false);
    }

    /**
     * The whole vec3 is uploaded on each call, in the shader's 0..1 color units.
     */
    public void setMeanColor(float r, float g, float b)
    {
        mMeanColorVec3[0] = r;
        mMeanColorVec3[1] = g;
        mMeanColorVec3[2] = b;

        if(isInitialized())
        {
            setFloatVec3(mMeanColorLocation, mMeanColorVec3);
        }
    }

    /**
     * An amount of 0 leaves the image unchanged and 1 gives the full contrast result, with values
     * in between mixing linearly.
     */
    public void setEffectAmount(float effectAmount) {
        this.mEffectAmountFloat = effectAmount;
        if (isInitialized()) {
            setFloat(mEffectAmountLocation, mEffectAmountFloat);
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

    private void updateHasMask() {
        if (isInitialized()) {
            setFloat(mHasMaskLocation, mHasMaskFloat);
        }
    }
}
