/*
 * Shows product swatches in a horizontal snapping list under a product card and tracks which
 * swatch sits at the screen centre. Adapter position 0 and the last position are transparent
 * padding views, so swatch k of upcSwatches lives at adapter position k + 1 and every lookup
 * subtracts one. As the list scrolls, the swatch crossing an edge of the card's area becomes
 * selected: it is widened to the card's width, the other visible swatches shrink to squares, the
 * card shows that product and the callback is told. All sizes come from the card's measured size
 * once its first layout has run; before that they read as zero.
 */
package com.selverel.mfehairkit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selverel.hairtracker.model.UPCSwatch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BottomProductScrollbar extends RelativeLayout {

    /**
     * productSelected gets true for isResetProduct only when a tap on the centred swatch applies
     * it; scrolling and the initial scroll pass false.
     */
    public interface SelectionCallback {
        public void productSelected(UPCSwatch selectedUpcSwatch, boolean isResetProduct);
        public void productRemoved(UPCSwatch selectedUpcSwatch);
        public void fireProductChangedAnalytics(UPCSwatch selectedUpcSwatch);
    }

    /**
     * Replaced as a whole by setAvailableUpcSwatches, so the adapter reads whatever list the
     * caller passed in.
     */
    private ArrayList<UPCSwatch> upcSwatches = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    private RecyclerView recyclerView;
    /**
     * Side of a square, non-centred swatch: 70% of the card height.
     */
    private int swatchWidthHeight;
    /**
     * Gap between swatches: 15% of the card height, split half to each side horizontally.
     */
    private int swatchSpacing;
    /**
     * Equals the card's measured width; the click handler also uses an item's width matching this
     * value to recognise the centred item.
     */
    private int centerProductWidth;
    private int screenWidth;
    private ProductAdapter adapter = new ProductAdapter();
    private SelectionCallback selectionCallback;
    private BottomProductCard bottomProductCard;
    /**
     * Adapter position, not list index, of the centred swatch; it starts at 1, the first real item
     * after the leading padding view.
     */
    private int currentMiddle = 1;
    /**
     * Limits the analytics call to once per gesture: dragging or settling clears it, and the first
     * idle after that sets it.
     */
    private boolean productChangedAnalyticsFired = false;

    public BottomProductScrollbar(@NonNull Context context) {
        super(context);
        init();
    }

    public BottomProductScrollbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomProductScrollbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // attachToRoot true places the inflated views under this view, which is what lets the
        // findViewById calls below find the list and the card.
        LayoutInflater.from(getContext()).inflate(R.layout.bottom_product_scrollbar, this, true);

        setBackgroundColor(Color.WHITE);

        // Screen width in pixels drives every centre calculation; the cast requires the context to
        // be an Activity.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;

        recyclerView = findViewById(R.id.bottom_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // The snap helper settles the list after a fling so that an item's centre lines up with
        // the list's centre.
        new LinearSnapHelper().attachToRecyclerView(recyclerView);

        bottomProductCard = findViewById(R.id.bottom_product_card);

        // Posting defers the read until after layout, when the card has a real size; for example,
        // a card 100 px high gives 70 px swatches and 15 px spacing.
        bottomProductCard.post(new Runnable() {
            @Override
            public void run() {
                centerProductWidth = bottomProductCard.getWidth();
                swatchWidthHeight = (int) (bottomProductCard.getHeight() * 0.7f);
                swatchSpacing = (int) (bottomProductCard.getHeight() * 0.15f);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Reports the product that is centred when scrolling stops; currentMiddle
                        // - 1 turns the adapter position into a list index.
                        if (productChangedAnalyticsFired == false) {
                            productChangedAnalyticsFired = true;
                            //Have to do -1 because the first index is actually a padding view
                            //in order to allow the users to scroll the item all the way to the center
                            selectionCallback.fireProductChangedAnalytics(upcSwatches.get(currentMiddle - 1));
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        productChangedAnalyticsFired = false;
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();

                // The card covers the screen span from leftBound to rightBound; for example, a
                // 1080 px screen and a 300 px card give 390 to 690.
                int leftBound = screenWidth / 2 - centerProductWidth / 2;
                int rightBound = screenWidth / 2 + centerProductWidth / 2;
                int closestMiddlePosition = -1;

                for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                    View targetView = linearLayoutManager.findViewByPosition(i);

                    int[] location = new int[2];
                    targetView.getLocationOnScreen(location);
                    int viewLeft = location[0];
                    int viewRight = viewLeft + targetView.getWidth();

                    // Items starting left of the card pin their image to their start edge and the
                    // others to their end edge, so the image keeps to the side nearest the card
                    // while its width changes.
                    if (viewLeft < leftBound) {
                        ((ImageView) targetView).setScaleType(ImageView.ScaleType.FIT_START);
                    } else {
                        ((ImageView) targetView).setScaleType(ImageView.ScaleType.FIT_END);
                    }

                    // Only square swatches count here, so the item already widened to the card
                    // width is never picked again.
                    if (targetView.getLayoutParams().width == swatchWidthHeight) {
                        // With dx negative the items move right and the one straddling the left
                        // bound is entering the card; with dx positive it is the one straddling
                        // the right bound. A dx of 0 picks nothing.
                        if (dx < 0) {
                            if (viewRight > leftBound && viewLeft < leftBound) {
                                //-1 b/c of the first index being a padding view
                                indexSelected(i - 1);
                                currentMiddle = i;
                                closestMiddlePosition = i; //Scrolling left; take the first item crossing the left boundary
                                break;
                            }
                        } else if (dx > 0) {
                            if (viewLeft < rightBound && viewRight > rightBound) {
                                indexSelected(i - 1);
                                currentMiddle = i;
                                closestMiddlePosition = i; //Scrolling right; take the first item crossing the right boundary
                                break;
                            }
                        }
                    }
                }

                // If no square swatch crosses an edge during this scroll step, every width stays
                // as it is.
                if (closestMiddlePosition == -1) {
                    return; //No large items on screen; No need to set new widths
                }

                // Resize pass: the new centre takes the card width and every other visible real
                // item becomes square, which leaves one wide item among the visible ones.
                for (int i = firstVisiblePosition; i <= lastVisiblePosition; i ++) {
                    if (isFirstOrLastPaddingView(i)) {
                        continue; //Ignore padding views
                    } else if (i == closestMiddlePosition) {
                        setViewWidth(linearLayoutManager.findViewByPosition(i), centerProductWidth);
                    } else {
                        setViewWidth(linearLayoutManager.findViewByPosition(i), swatchWidthHeight);
                    }
                }
            }

        });
    }

    public void setSelectionCallback(SelectionCallback callback) {
        selectionCallback = callback;
    }

    /**
     * Redraws with the new data, then centres the given swatch, or the middle one when it is null
     * or not in the list; for example, 5 swatches and no match give index 2. The lookup relies on
     * UPCSwatch equality.
     */
    public void setAvailableUpcSwatches(ArrayList<UPCSwatch> upcSwatches, UPCSwatch selectedUPCSwatch) {
        this.upcSwatches = upcSwatches;
        adapter.notifyDataSetChanged();

        int initialScrollIndex = upcSwatches.size() / 2; //Defaults to the middle
        if (selectedUPCSwatch != null && this.upcSwatches.indexOf(selectedUPCSwatch) != -1) {
            initialScrollIndex = this.upcSwatches.indexOf(selectedUPCSwatch);
        }

        setInitialScroll(initialScrollIndex);
    }

    private void setInitialScroll(int index) {
        // The offset puts the item's left edge at the card's left edge less half a gap; with a
        // 1080 px screen, a 300 px card and 15 px spacing: 540 - 150 - 7 = 383 px.
        linearLayoutManager.scrollToPositionWithOffset(index + 1, screenWidth / 2 - centerProductWidth / 2 - swatchSpacing / 2);
        currentMiddle = index + 1; //+1 b/c of the first index being a padding view
        indexSelected(index);
    }

    /**
     * Takes a list index, not an adapter position. The callback is skipped while none is set, but
     * the card is updated in every case.
     */
    private void indexSelected(int index) {
        if (selectionCallback != null) {
            selectionCallback.productSelected(upcSwatches.get(index), false);
        }

        bottomProductCard.setProduct(upcSwatches.get(index));
    }

    /**
     * Reuses the view's existing params so that its margins are kept; only the width changes.
     */
    private void setViewWidth(View view, int w) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        lp.width = w;
        view.setLayoutParams(lp);
    }

    /**
     * The padding views bracket the list; for example, 3 swatches put them at positions 0 and 4.
     */
    private boolean isFirstOrLastPaddingView(int position) {
        return position == 0 || position == (upcSwatches.size() + 1);
    }

    public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView view;

            ViewHolder(ImageView v) {
                super(v);
                view = v;
            }
        }

        @Override
        @NonNull
        public ProductAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Items are plain ImageViews built in code; their size and margins come from
            // onBindViewHolder.
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
                    int adapterPosition = recyclerView.getChildAdapterPosition(v);
                    // A tap on the centred item toggles whether its product is applied and tells
                    // the callback either way; a tap on any other swatch scrolls it toward the
                    // centre.
                    if (lp.width == centerProductWidth) {
                        if (bottomProductCard.isApplied()) {
                            bottomProductCard.setApplied(false);
                            selectionCallback.productRemoved(upcSwatches.get(adapterPosition - 1));
                        } else {
                            bottomProductCard.setApplied(true);
                            selectionCallback.productSelected(upcSwatches.get(adapterPosition - 1), true);
                        }
                    } else {
                        // The distance is the number of positions from the centred one times one
                        // swatch step; for example, tapping position 5 with currentMiddle 3, 70 px
                        // swatches and 15 px spacing scrolls 170 px.
                        recyclerView.smoothScrollBy((adapterPosition - currentMiddle) * (swatchWidthHeight + swatchSpacing), 0);
                    }

                }
            });

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ProductAdapter.ViewHolder holder, int position) {
            if (isFirstOrLastPaddingView(position)) {
                holder.view.setBackgroundColor(Color.TRANSPARENT);
                holder.view.setImageDrawable(null);
                // Each padding view is half the screen width less two swatch widths, which gives
                // the first and last swatches room to scroll toward the centre.
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(screenWidth / 2 - swatchWidthHeight * 2, swatchWidthHeight);
                holder.view.setLayoutParams(lp);
            } else {
                // Images load from assets at swatch/<upc>.png. A missing file is logged and leaves
                // the view without an image, not a recycled one's.
                String path = "swatch/" + upcSwatches.get(position - 1).getUpc() + ".png";
                try (InputStream in = getContext().getAssets().open(path)) {
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    holder.view.setImageBitmap(bmp);
                } catch (IOException e) {
                    holder.view.setImageDrawable(null);
                    e.printStackTrace();
                }

                // The item at currentMiddle binds at the card width, so a centre item that is
                // rebound or newly shown keeps its wide size.
                int width = (position == currentMiddle) ? centerProductWidth : swatchWidthHeight;
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(width, swatchWidthHeight);
                //We want equal spacing on all sides instead of half it on one side/the other
                lp.setMargins(swatchSpacing / 2, swatchSpacing, swatchSpacing / 2, swatchSpacing);
                holder.view.setLayoutParams(lp);
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the leading and trailing padding views.
            return upcSwatches.size() + 2; //Plus 2 because of padding views
        }
    }
}
