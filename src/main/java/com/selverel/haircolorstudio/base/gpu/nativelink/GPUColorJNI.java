package com.selverel.haircolorstudio.base.gpu.nativelink;

import android.graphics.Bitmap;

import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.libs.utils.AssertUtils;
import com.selverel.libs.utils.BitmapUtils;

/**
 * Provide some generic GPU based JNI to apply a specific color/histogram to an
 * image.
 */
public class GPUColorJNI {
	static {
		// The library must load before registerNatives, which is itself native; no other native
		// method here works until it has run.
		JNIHelper.smartLoadLibrary("selverel");
		registerNatives();
	}

	/**
	 * Convert a ALPHA_8 mask. The return one would be ARGB_8888.
	 */
	public static Bitmap convertAlphaMask(Bitmap maskBitmap) {
		// Only ALPHA_8 masks are accepted. The result has the same width and height, in ARGB_8888.
		AssertUtils.assertOn(maskBitmap.getConfig() == Bitmap.Config.ALPHA_8,
				"mask must be alpha 8");
		Bitmap bitmap = BitmapUtils.createBitmap(maskBitmap.getWidth(),
				maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		jniConvertMask(maskBitmap, bitmap);
		return bitmap;
	}

	/**
	 * Register the native function with JNI.
	 */
	public static native void registerNatives();

	/**
	 * Writes into bitmapOut and does not allocate it, so the caller must pass a bitmap of the same
	 * size.
	 */
	public static native void jniConvertMask(Bitmap bitmap, Bitmap bitmapOut);

	/**
	 * Create one histogram per color channel from a bitmap.
	 * 
	 * @param bitmap
	 *            The image to read.
	 * @param maskBitmap
	 *            The area the histogram is calculated on.
	 */
	public static native int jniCreateHistogramFromImage(Bitmap bitmap,
			Bitmap maskBitmap, int[] histogramR, int[] histogramG,
			int[] histogramB, int[] histogramA, int[] coloredPixelsCount);

	/**
	 * Apply a prepared histogram to an image.
	 * 
	 * @param bitmap
	 *            The image to process.
	 * @param preparedHistogramR
	 *            The histogram for Red channel.
	 * @param preparedHistogramG
	 *            The histogram for Green channel.
	 * @param preparedHistogramB
	 *            The histogram for Blue channel.
	 * @param preparedHistogramA
	 *            The histogram for Alpha channel.
	 * @param intensity
	 *            Defines how much the image will be colored.
	 */
	public static native void jniProcessTargetColorHistogramToBitmap(
			Bitmap bitmap, int[] preparedHistogramR, int[] preparedHistogramG,
			int[] preparedHistogramB, int[] preparedHistogramA, int intensity);

	/**
	 * Apply a prepared histogram to an image.
	 * 
	 * @param bitmap
	 *            The image to process.
	 * @param preparedHistogram
	 *            The histogram for value channel.
	 * @param intensity
	 *            Defines how much the image will be modified.
	 */
	public static native void jniProcessUserHistogramToBitmap(Bitmap bitmap,
			int[] preparedHistogram, int intensity);
}
