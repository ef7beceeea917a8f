/*
 * Horizontal snapping strip with one text item per HairEffect, in enum order. Half-screen padding
 * on each side lets the first and last names reach the centre. When scrolling stops, the item
 * spanning the screen's horizontal centre is shown white, bold and with its bottom dot, the others
 * are dimmed, and the callback hears of it only when the centred index differs from the last one
 * reported. A one-pixel scroll posted after setup makes this run once at startup.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selverel.mfehairkit.Settings.HairEffect;

import java.util.ArrayList;
import java.util.Arrays;

public class TopEffectsScrollbar extends FrameLayout {
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    private RecyclerView recyclerView;
    private SnapHelper snapHelper;
    /**
     * Built from HairEffect.values(), so the list positions match enum declaration order.
     */
    ArrayList<HairEffect> effectsArray = new ArrayList<>(Arrays.asList(HairEffect.values()));
    /**
     * Index of the last reported effect; it is -1 before the first settle, so the first centred
     * effect is reported.
     */
    int previousSnapPosition = -1;
    private EffectsAdapter adapter = new EffectsAdapter();
    private SelectionCallback selectionCallback;
    int screenWidth;

    public interface SelectionCallback {
        public void effectSelected(HairEffect effect);
    }

    public TopEffectsScrollbar(Context context) {
        super(context);
        init();
    }

    public TopEffectsScrollbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopEffectsScrollbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setSelectionCallback(SelectionCallback callback) {
        this.selectionCallback = callback;
    }

    private void init() {
        recyclerView = new RecyclerView(getContext());

        addView(recyclerView);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;

        recyclerView.setClipToPadding(false);
        // Padding of half the screen width, with clipping to padding turned off, lets items scroll
        // into the padding so that even the first item can sit at the centre.
        recyclerView.setPadding(screenWidth / 2, 0, screenWidth / 2, 0);

        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    // findViewByPosition returns null for items that are not laid out, and those
                    // are skipped.
                    for (int i = 0; i < effectsArray.size(); i++) {
                        TextView targetView = (TextView) linearLayoutManager.findViewByPosition(i);
                        if(targetView == null) {
                            continue;
                        }

                        int[] location = new int[2];
                        targetView.getLocationOnScreen(location);
                        int viewLeft = location[0];

                        // The centre test: the item's left edge is before the screen centre and
                        // its right edge is past it.
                        if(viewLeft < screenWidth / 2 && viewLeft + targetView.getWidth() > screenWidth / 2) {
                            targetView.setTextColor(Color.parseColor("#ffffff"));
                            targetView.setTypeface(Typeface.DEFAULT_BOLD);

                            //Show dot
                            targetView.getCompoundDrawables()[3].setAlpha(255);

                            if(i != previousSnapPosition) {
                                // Rebinding the previously reported item resets it to the dimmed
                                // style.
                                adapter.notifyItemChanged(previousSnapPosition);
                                previousSnapPosition = i;

                                selectionCallback.effectSelected(effectsArray.get(i));
                            }
                        } else {
                            // #7fffffff is white at about half opacity, the unselected style that
                            // onBindViewHolder also applies.
                            targetView.setTextColor(Color.parseColor("#7fffffff"));
                            targetView.setTypeface(Typeface.DEFAULT);

                            //Hide dot
                            targetView.getCompoundDrawables()[3].setAlpha(0);
                        }
                    }
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // A one-pixel scroll lets the snap helper settle and ends in an idle state, so the
                // highlight and callback logic runs without user input.
                recyclerView.smoothScrollBy(1, 0);
            }
        });
    }

    public class EffectsAdapter extends RecyclerView.Adapter<EffectsAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView view;

            ViewHolder(TextView v) {
                super(v);
                view = v;
            }
        }

        @Override
        @NonNull
        public EffectsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView v = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.top_effects_text_view, parent, false);

            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    int viewLeft = location[0];

                    // Scrolls by the distance from the view's centre to the screen centre; for
                    // example, left 700, width 200 and screen 1080 give 700 - 540 + 100 = 260 px.
                    recyclerView.smoothScrollBy(viewLeft - screenWidth / 2 + v.getWidth() / 2, 0);
                }
            });

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull EffectsAdapter.ViewHolder holder, int position) {
            // displayName holds a string resource id, so setText(int) resolves it to text.
            holder.view.setText(effectsArray.get(position).displayName);
            // Binding always resets the item to the unselected style; the scroll listener restyles
            // the centred item at the next idle.
            holder.view.setTextColor(Color.parseColor("#7fffffff"));
            holder.view.setTypeface(Typeface.DEFAULT);
            holder.view.getCompoundDrawables()[3].setAlpha(0);
        }

        @Override
        public int getItemCount() {
            return effectsArray.size();
        }
    }
}
