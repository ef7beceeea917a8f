/*
 * Shows a model photo through a GPU color effect, with a scroll/zoom layer and a vertical
 * intensity slider stacked on top of it. setModel builds a SingleColorEffect, installs its filter
 * on the GPU image view and pushes the mask, user histogram and current intensity into it. Matrix
 * changes from the scroll/zoom layer and slider moves are turned into effect updates, each
 * followed by a render request. redraw, setHairColor, resetHairColor and getFinalBitmap use
 * mEffect without a null check, so setModel with a non-null model must come first.
 */
package com.selverel.haircolorstudio.base.gpu.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.selverel.haircolorstudio.base.R;
import com.selverel.haircolorstudio.base.data.ColorData;
import com.selverel.haircolorstudio.base.data.ModelData;
import com.selverel.haircolorstudio.base.gpu.effect.SingleColorEffect;
import com.selverel.haircolorstudio.base.gpu.filters.GPUMFHairColorFilter;
import com.selverel.haircolorstudio.base.utils.LayoutSizes;
import com.selverel.haircolorstudio.base.utils.MemoryManager;
import com.selverel.haircolorstudio.base.utils.ViewUtility;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.libs.widget.VerticalSeekBar;
import com.selverel.utils.DeviceInfo;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class GPUHairView extends FrameLayout implements ModelData.Delegate {

	public static final String TAG = GPUHairView.class.getSimpleName();
	/**
	 * Optional listener; each call site checks it for null first.
	 */
	Delegate delegate;
	GPUImageView mGPUImageView;
	ScrollZoomView mScrollZoomView;
	/**
	 * Holds the nine values of the latest scroll/zoom matrix, written in onMatrixChanged and read
	 * by updateTransformation.
	 */
	float[] scrollZoomMatrixBuffer;
	SingleColorEffect mEffect;

	/**
	 * The slider runs 0..100 and intensity is progress / 100, so the initial 50 gives 0.5.
	 */
	final int MAX_SLIDER_VALUE = 100;
	final int INITIAL_SLIDER_VALUE = 50;

	VerticalSeekBar mVSeekBar;

	ModelData mModelData;

	ColorData mCurHairColor;
	float mIntensity;

	boolean mIsShowingBefore;

	public GPUHairView(Context context) {
		super(context);
		setupScrollImage();
		setupSeekBar();
	}

	public GPUHairView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupScrollImage();
		setupSeekBar();
	}

	/**
	 * A null model only requests a render. A non-null model gets a fresh effect each time, and
	 * this view registers as the model's delegate so later mask changes reach onMaskChange.
	 */
	public void setModel(ModelData model) {
		mModelData = model;
		if (mModelData != null) {
			mEffect = new SingleColorEffect();
			mEffect.setContentSizeListener(new SingleColorEffect.ContentSizeListener() {
				@Override
				public void onContentSizeChanged(
						final SingleColorEffect caller, final int width,
						final int height) {
					if (delegate != null) {
						delegate.onContentSizeSet(width, height);
					}
					// Bitmap size used by updateTransformation to centre the content.
					mBitmap_w = width;
					mBitmap_h = height;
					// The scroll view must be updated on the UI thread
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							mScrollZoomView.setContentSize(width, height);
							mScrollZoomView.fitContents();
						}
					});
					// The listener detaches itself after handling one report.
					caller.removeContentSizeListener();
				}
			});
			mGPUImageView.setFilter(mEffect.getFilter());
			mGPUImageView.setImage(mModelData.getOriginalBitmap());
			// The mask and user histogram are applied only when a mask exists; onMaskChange
			// applies them once it does.
			if (mModelData.getMaskBitmap() != null) {
				mEffect.updateDefaultMask(mModelData.getMaskBitmap());
				mEffect.updateUserHistogram(mModelData.getUserHist());
			}

			mEffect.updatePrimaryIntensity(mIntensity);

			mModelData.delegate = this;
		}
		mGPUImageView.requestRender();
	}

	@Override
	public void onMaskChange(ModelData model) {
		// Mask changes that arrive before setModel has created an effect are ignored.
		if (model.getMaskBitmap() != null && mEffect != null) {
			mEffect.updateDefaultMask(model.getMaskBitmap());
			mEffect.updateUserHistogram(model.getUserHist());
		}
	}

	/**
	 * The working bitmap is reset before the delegate draws on it, so its edits start from a fresh
	 * copy; the color histogram and transform are then reapplied and the after image is shown.
	 */
	public void redraw() {
		if (mModelData != null) {
			mModelData.resetWorkingBitmap();
			if (delegate != null) {
				delegate.drawBlemish(this, mModelData.getWorkingBitmap());
			}
			if (mCurHairColor != null) {
				mEffect.updatePrimaryTargetHistogram(mCurHairColor);
			}
			updateTransformation();
			showBitmap(false);
		}
	}

	/**
	 * Coloring is on only for the working (after) image. Intensity is pushed again after the image
	 * swap, and the delegate is told which state is showing.
	 */
	private void showBitmap(boolean before) {
		mGPUImageView.deleteImage();
		if (before) {
			mGPUImageView.setImage(mModelData.getOriginalBitmap());
		} else {
			mGPUImageView.setImage(mModelData.getWorkingBitmap());
		}
		mEffect.toggleColoring(!before);
		mEffect.updatePrimaryIntensity(mIntensity);
		mGPUImageView.requestRender();
		mIsShowingBefore = before;

		if (delegate != null) {

			delegate.onShowStateChanged(this, before);
		}
	}

	/**
	 * Clears the color and puts the slider and intensity back to the initial 50 / 0.5.
	 */
	public void resetHairColor() {
		mCurHairColor = null;
		mEffect.removeColoring();
		mVSeekBar.setProgressAndThumb(INITIAL_SLIDER_VALUE);
		mIntensity = (float) INITIAL_SLIDER_VALUE / MAX_SLIDER_VALUE;
		mEffect.updatePrimaryIntensity(mIntensity);
		mGPUImageView.requestRender();
	}

	public void setHairColor(ColorData colorData) {
		mCurHairColor = colorData;
		mEffect.updatePrimaryTargetHistogram(colorData);
		showAfter();
	}

	public void setHairAlpha(float alpha) {
		mIntensity = alpha;
		// Without an effect the value is only kept; setModel applies it.
		if (mEffect != null)
			mEffect.updatePrimaryIntensity(mIntensity);
		mGPUImageView.requestRender();
	}

	/**
	 * Clear resources and reset the view.
	 */
	public void resetForNewPhoto() {
		// A plain filter replaces the effect's filter before the effect is dropped, and the
		// scroll/zoom matrix goes back to identity. The intensity and slider position are kept.
		mGPUImageView.setFilter(new GPUImageFilter());
		mModelData = null;
		mGPUImageView.deleteImage();
		mEffect = null;
		mIsShowingBefore = false;
		mCurHairColor = null;
		mScrollZoomView.setInnerTransformMatrix(new Matrix());
	}

	public void getFinalBitmap(GPUMFHairColorFilter.OnCaptureListener listener) {
		// Unit scale and zero translation make the capture cover the whole image without the
		// on-screen zoom; the zoomed transform returns on the next updateTransformation call.
		mEffect.updateTransformation(1.0f, 1.0f, 0, 0);
		mEffect.capture(listener);
		mGPUImageView.requestRender();
	}

	public void showBefore() {
		showBitmap(true);
	}

	public void showAfter() {
		showBitmap(false);
	}

	public void showSlider() {
		mVSeekBar.setVisibility(View.VISIBLE);
	}

	public void hideSlider() {
		mVSeekBar.setVisibility(View.GONE);
	}

	public boolean isShowingBefore() {
		return mIsShowingBefore;
	}

	protected void setupScrollImage() {
		mGPUImageView = new GPUImageView(getContext());
		mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
		addView(mGPUImageView);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mGPUImageView
				.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		mScrollZoomView = new ScrollZoomView(getContext());
		addView(mScrollZoomView);
		FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) mScrollZoomView
				.getLayoutParams();
		params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params2.height = ViewGroup.LayoutParams.MATCH_PARENT;

		scrollZoomMatrixBuffer = new float[9];
		mScrollZoomView.setMinZoom(LayoutSizes.minZoom);
		mScrollZoomView.setMaxZoom(LayoutSizes.maxZoom);
		mScrollZoomView
				.setOnMatrixChangedListener(new ScrollZoomView.OnMatrixChangedListener() {

					@Override
					public void onMatrixChanged(ScrollZoomView view, Matrix m) {
						m.getValues(scrollZoomMatrixBuffer);
						updateTransformation();
						mGPUImageView.requestRender();
					}
				});
	}

	/**
	 * Stay -1 until set: the bitmap size by the content size listener, the display size by
	 * onSizeChanged.
	 */
	int mBitmap_w = -1, mBitmap_h = -1, mDisplay_w = -1,
			mDisplay_h = -1;

	/**
	 * Convert the scroll/zoom matrix into scale and a translation in
	 * normalized device coordinates for the effect.
	 */
	protected void updateTransformation() {
		// tx and ty are the offset, in pixels, of the scaled content's centre from the view's
		// centre. Example: bitmap 1000 wide, display 500, sx 0.5, MTRANS_X 50 gives tx = 50 + (250
		// - 250) = 50, which becomes 2 * 50 / 500 = 0.2 in device coordinates. The y value is
		// negated because screen y grows downward while device y grows upward.
		float sx, sy, tx, ty;
		sx = scrollZoomMatrixBuffer[Matrix.MSCALE_X];
		sy = scrollZoomMatrixBuffer[Matrix.MSCALE_Y];
		tx = scrollZoomMatrixBuffer[Matrix.MTRANS_X]
				+ (mBitmap_w * sx / 2.0f - mDisplay_w / 2.0f);
		ty = scrollZoomMatrixBuffer[Matrix.MTRANS_Y]
				+ (mBitmap_h * sy / 2.0f - mDisplay_h / 2.0f);
		
		if(mEffect!=null)
			mEffect.updateTransformation(sx, sy,
				2.0f * tx / mDisplay_w, -2.0f * ty
						/ mDisplay_h);
	}

	protected void setupSeekBar() {
		// The slider is as wide as the larger of 5% of the screen width and half of
		// DeviceInfo.ppc(), six times as tall, with a right margin of half its width.
		int w = (int) Math.max(DeviceInfo.getScreenWidth() * 0.05,
				DeviceInfo.ppc() * 0.5);
		int h = w * 6;

		mVSeekBar = new VerticalSeekBar(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		params.setMargins(0, 0, w / 2, 0);
		mVSeekBar.setLayoutParams(params);
		ViewUtility.applyThemeToSeekBar(mVSeekBar, w, h, (getResources()
				.getColor(R.color.background_gray_dark)), getResources()
				.getColor(R.color.highlight_light));
		mVSeekBar.setMaximum(MAX_SLIDER_VALUE);
		mVSeekBar.setProgressAndThumb(INITIAL_SLIDER_VALUE);
		mVSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 75 gives intensity 0.75; setHairAlpha then pushes it to the effect when
				// one exists and requests a render.
				mIntensity = progress / (float) MAX_SLIDER_VALUE;
				setHairAlpha(mIntensity);
			}
		});
		addView(mVSeekBar);
		// Starts the intensity in step with the slider's initial position.
		mIntensity = (float) INITIAL_SLIDER_VALUE / MAX_SLIDER_VALUE;
	}

	/**
	 * Returns null when no color is chosen. Otherwise it builds a preview: a plain colorBase
	 * background when fileName is empty, or else a drawable loaded from the file and capped at the
	 * large-icon pixel count.
	 */
	public View getSelectedHairColor() {
		if (mCurHairColor == null)
			return null;
		int width = (int) (LayoutSizes.secondaryMenuHeight * 1.5);
		int height = LayoutParams.MATCH_PARENT;
		ImageView preview = new ImageView(getContext());
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		preview.setLayoutParams(params);
		preview.setPadding(0, 0, 0, 0);
		preview.setBackgroundColor(Color.TRANSPARENT);
		preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (TextUtils.isEmpty(mCurHairColor.fileName)) {
			preview.setBackgroundColor(mCurHairColor.colorBase);
		} else {
			ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(
					mCurHairColor.fileName);
			dr.maxPixelCount = MemoryManager.getPixelCountForLargeIcon();
			preview.setImageDrawable(dr);
		}
		return preview;
	}

	/**
	 * Callbacks for painting onto the working bitmap, for before/after switches and for the
	 * content size reported by the effect.
	 */
	public interface Delegate {
		public void drawBlemish(GPUHairView v, Bitmap bitmap);

		public void onShowStateChanged(GPUHairView v, boolean isShowingBefore);

		public void onContentSizeSet(int w, int h);
	}

	public void setDelegate(Delegate d) {
		this.delegate = d;
	}
	

	public ScrollZoomView getScrollZoomView(){
		return mScrollZoomView;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mDisplay_w=w;
		mDisplay_h=h;
	}
}
