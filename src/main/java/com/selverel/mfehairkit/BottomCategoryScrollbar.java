/*
 * A horizontally scrolling strip of category labels that snaps so one label sits under the
 * screen's center; that label is highlighted and reported as the current category.
 * setAvailableCategories swaps the list and nudges the strip by a pixel. Tapping a label or
 * calling selectCategory smooth-scrolls toward centering it. When scrolling settles to idle, the
 * scroll listener resets the style of every created label, highlights the one straddling the
 * horizontal center of the screen, and calls the CategoryChangedListener only if that category
 * differs from previousCategory. selectCategory clears previousCategory so that the next settle
 * reports again.
 */
package com.selverel.mfehairkit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class BottomCategoryScrollbar extends FrameLayout {

  private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,false);
  private RecyclerView recyclerView;
  private CategoryAdapter adapter = new CategoryAdapter();
  /**
   * Each map supplies its label text through a lookup with Settings.CURRENT_LANGUAGE; the maps are
   * also compared by reference to detect changes.
   */
  ArrayList<HashMap<String, String>> categoryList = new ArrayList<>();
  /**
   * Every TextView the adapter has created, kept so the idle handler can reset labels that are
   * scrolled off screen too; the list only grows.
   */
  private ArrayList<TextView> textViews = new ArrayList<>();
  int screenWidth;
  private CategoryChangedListener listener;

  public BottomCategoryScrollbar(Context context) {
    super(context);
    init();
  }

  public BottomCategoryScrollbar(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BottomCategoryScrollbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }
  public void setCategoryChangedListener(CategoryChangedListener categoryChangedListener){
    this.listener = categoryChangedListener;
  }
  /**
   * The last category reported to the listener, or null before the first report and after
   * selectCategory.
   */
  HashMap<String,String> previousCategory;
  /**
   * Compares with ==, so a map that is equal but a different object counts as a change; the
   * position's map is then recorded as the new previous category.
   */
  private boolean isThePreviousCategoryAndUpdate(int position){
    boolean isLastCategory = previousCategory == categoryList.get(position);
    previousCategory = categoryList.get(position);
    return isLastCategory;
  }

  SnapHelper snapHelper;
  private void init(){
    recyclerView = new RecyclerView(getContext());
    addView(recyclerView);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    // The context must be an Activity, or this cast throws ClassCastException.
    Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
    display.getMetrics(displayMetrics);
    screenWidth = displayMetrics.widthPixels;
    recyclerView.setClipToPadding(false);
    // Half-screen padding on each side, with clipping to padding turned off, lets the first and
    // last labels reach the center while items still draw inside the padding.
    recyclerView.setPadding(screenWidth / 2, 0, screenWidth / 2, 0);

    snapHelper = new LinearSnapHelper();
    snapHelper.attachToRecyclerView(recyclerView);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Highlighting waits for the idle state, so it runs once after the snap settles rather
        // than on every frame.
        if(newState == RecyclerView.SCROLL_STATE_IDLE){
          for(TextView textView : textViews) {
            textView.setTextColor(Color.parseColor("#666666"));
            textView.setTypeface(Typeface.DEFAULT);
            // Index 3 is the bottom compound drawable; the label layout must provide one. It is
            // hidden with alpha 0 rather than removed.
            textView.getCompoundDrawables()[3].setAlpha(0);
          }
          for(int i = 0; i < categoryList.size(); i++){
            View childView = linearLayoutManager.findViewByPosition(i);
            if(childView != null) {
              TextView textView = (TextView) childView;
              int[] locations = new int[2];
              textView.getLocationOnScreen(locations);
              // Uses screen coordinates. With a 1080 px screen the center is 540, so a label whose
              // left edge is at 480 and whose width is 120 spans 480 to 600 and is selected.
              if(locations[0] < screenWidth / 2 && locations[0] + textView.getWidth() > screenWidth / 2){
                textView.setTextColor(Color.parseColor("#000000"));
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.getCompoundDrawables()[3].setAlpha(255);
                // Captured before the update, so hadPrevious is false for the first report after
                // construction or after selectCategory.
                boolean hadPreviousCategory = (previousCategory != null);
                // Repeated idle events over the same centered label don't fire the listener again.
                if(!isThePreviousCategoryAndUpdate(i)){
                  listener.categoryChanged(categoryList.get(i), hadPreviousCategory);
                }
              }
            }
          }
        }
        super.onScrollStateChanged(recyclerView, newState);
      }
    });
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.setAdapter(adapter);
  }

  public void setAvailableCategories(ArrayList<HashMap<String, String>> availableCategories){
    this.categoryList = availableCategories;
    adapter.notifyDataSetChanged();
    // Posting runs after the next layout pass, and the 1 px scroll ends in an idle state, so the
    // centered label gets highlighted and reported without any user input.
    recyclerView.post(new Runnable() {
      @Override
      public void run() {
        recyclerView.smoothScrollBy(1, 0);
      }
    });
  }

  public void selectCategory(HashMap<String, String> category){
    // With the previous category cleared, the next idle check reports even if the same category
    // stays centered, passing hadPrevious as false.
    previousCategory = null;
    final int categoryPosition = categoryList.indexOf(category);
    // The jump lays out the target item, and the posted runnable waits for that layout so
    // findViewByPosition can find it. When the item is already centered, no scroll starts and so
    // no idle event follows.
    linearLayoutManager.scrollToPosition(categoryPosition);
    recyclerView.post(new Runnable() {
      @Override
      public void run() {
        View targetView = linearLayoutManager.findViewByPosition(categoryPosition);
        if(targetView != null) {
          int[] distance = snapHelper.calculateDistanceToFinalSnap(linearLayoutManager, targetView);
          if (distance[0] != 0) {
            recyclerView.smoothScrollBy(distance[0], 0);
          }
        }
      }
    });
  }
  public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder>{

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
      // Each new label starts in the unselected style and is registered in textViews for later
      // restyling.
      TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.bottom_category_text_view, viewGroup, false);
      textView.setTextColor(Color.parseColor("#666666"));
      textView.setTypeface(Typeface.DEFAULT);
      textView.getCompoundDrawables()[3].setAlpha(0);
      textViews.add(textView);
      textView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          int[] locations = new int[2];
          view.getLocationOnScreen(locations);
          // Distance from the screen center to the label's center; for example, a left edge at
          // 700, a width of 100 and a 1080 px screen give 700 - 540 + 50 = 210 px to scroll right.
          int transX = locations[0] - screenWidth / 2 + view.getWidth() / 2;
          recyclerView.smoothScrollBy(transX, 0);
        }
      });
      return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
      // Only the text is rebound, so a recycled label keeps its previous style until the next idle
      // check restyles it.
      viewHolder.view.setText(categoryList.get(i).get(Settings.CURRENT_LANGUAGE));
    }

    @Override
    public int getItemCount() {
      return categoryList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
      TextView view;
      public ViewHolder(TextView view) {
        super(view);
        this.view = view;
      }
    }
  }

  public interface CategoryChangedListener {
    public void categoryChanged(HashMap<String,String> curCategory, boolean hadPrevious);
  }
}
