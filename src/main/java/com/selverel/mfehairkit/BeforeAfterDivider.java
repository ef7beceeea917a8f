/*
 * A RelativeLayout that adds a full-size child view, draws a vertical line across it at a fraction
 * of its width, and lets the user move that line by touching or dragging. Each touch on the child
 * goes through overlayViewOnTouch into a gesture detector. The detector's listener turns the
 * finger's x position into a fraction and passes it to setBeforeVisibleAmount. That method stores
 * the fraction, notifies the DividerListener and invalidates the child, so drawOnOverlayView
 * redraws the line. The stored fraction is the only state that drawing and touch handling share.
 */
package com.selverel.mfehairkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class BeforeAfterDivider extends RelativeLayout {
  public interface DividerListener {
    void onBeforeVisibleAmountChange(float newAmount);
  }
  private DividerListener dividerListener;

  private View mOverlayView;
  private Paint mDividerPaint = new Paint();
  /**
   * Fraction of the child's width where the line is drawn. It starts at 0.5, which centers the
   * line, and setBeforeVisibleAmount keeps it within 0.0 to 1.0.
   */
  private float mBeforeVisibleAmount = 0.5f;  // From 0.0 to 1.0
  private GestureDetectorCompat mOverlayViewGestureDetector;

  public BeforeAfterDivider(Context context) {
    super(context);
    init(context);
  }

  public BeforeAfterDivider(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public BeforeAfterDivider(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  public void setDividerListener(DividerListener dividerListener){
    this.dividerListener = dividerListener;
  }
  private void init(Context context) {
    mDividerPaint.setStyle(Paint.Style.STROKE);
    mDividerPaint.setAntiAlias(true);
    mDividerPaint.setColor(Color.BLACK);
    // Two density-independent pixels are converted to real pixels, so the line looks equally thick
    // on every screen density; at a density of 3 the stroke is 6 px.
    mDividerPaint.setStrokeWidth(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics())
    );

    mOverlayViewGestureDetector = new GestureDetectorCompat(context, new OverlayViewGestureListener());

    mOverlayView = new View(context) {
      @Override
      public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOnOverlayView(canvas);
      }
    };
    // Returning true consumes every touch, so the child keeps receiving the move events of a
    // gesture rather than only the first ACTION_DOWN.
    mOverlayView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        overlayViewOnTouch(view, event);
        return true;
      }
    });

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    );
    addView(mOverlayView, params);
  }

  protected void drawOnOverlayView(Canvas canvas) {
    float x = mBeforeVisibleAmount;
    float overlayWidth = mOverlayView.getWidth();
    float overlayHeight = mOverlayView.getHeight();
    float startY = mOverlayView.getPaddingTop();
    float endY = overlayHeight - mOverlayView.getPaddingBottom();
    // The line spans only the area inside the vertical padding, while horizontal padding is
    // ignored; with a fraction of 0.25 and a width of 800 px it is drawn at x = 200.
    canvas.drawLine(x * overlayWidth, startY, x * overlayWidth, endY, mDividerPaint);
  }

  public void setBeforeVisibleAmount(float value) {
    if (value < 0.0 || value > 1.0) {
      throw new IllegalArgumentException(
          "Cannot set the before visible amount outside of range [0.0, 1.0]"
      );
    }
    mBeforeVisibleAmount = value;
    // The listener, once set, is called on every accepted value, even when it equals the current
    // one, and before the redraw is requested.
    if (dividerListener != null) {
      dividerListener.onBeforeVisibleAmountChange(mBeforeVisibleAmount);
    }
    mOverlayView.invalidate();
  }

  protected void overlayViewOnTouch(View overlayView, MotionEvent event) {
    // Every raw event is fed to the detector, which turns the sequence into the onDown and
    // onScroll callbacks below.
    mOverlayViewGestureDetector.onTouchEvent(event);
  }

  protected class OverlayViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    private void setVisibleAmountToEventPosition(MotionEvent event) {
      if (event == null) {
        return;
      }
      // For example, a touch at x = 300 on a 600 px wide child gives 0.5. Positions dragged past
      // either edge, and the infinity or NaN that a zero width yields, fail the range check and
      // are ignored, so the line stays at its last valid spot instead of triggering the exception.
      float percent = event.getX() / mOverlayView.getWidth();
      if (percent >= 0 && percent <= 1) {
        setBeforeVisibleAmount(percent);
      }
    }

    @Override
    public boolean onDown(MotionEvent event) {
      // The line jumps to the finger on first contact, before any drag starts.
      setVisibleAmountToEventPosition(event);
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent eventDown, MotionEvent event, float distanceX, float distanceY) {
      // The current event is used, not the down event, so the line follows the finger throughout
      // the drag.
      setVisibleAmountToEventPosition(event);
      return true;
    }
  }
}
