/*
 * Setters only store their values; nothing takes effect until show(), which attaches the snap
 * helper when snapping is on, sets the adapter, makes one dot per page and starts the auto-play
 * loop. select() records the current page and restyles every dot, hiding the row when there are
 * fewer than two pages. Auto play reposts advance every three seconds, wrapping from the last page
 * back to the first; detaching from the window cancels it, and reattaching restarts it once an
 * adapter is set. setCurrentItem clamps the index, jumps there, then settle() moves the page into
 * its offset position after layout.
 */
package com.jama.carouselview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

/**
 * STAND-IN for com.jama:carouselview's CarouselView (served only by JitPack, not reachable here).
 * A horizontal RecyclerView of {@code size} pages inflated from {@code resource} and bound by the
 * listener, with snapping, auto play, scale-on-scroll and a row of dots under it. Only the
 * members the app calls.
 */
public class CarouselView extends FrameLayout {

    public interface CarouselViewListener {
        void onBindView(View view, int position);
    }

    private static final long AUTO_PLAY_DELAY = 3000;

    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final LinearLayout indicator;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper() {
        @Override
        public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager lm, @NonNull View target) {
            if (offsetType == OffsetType.START)
                return new int[]{lm.getDecoratedLeft(target) - lm.getPaddingLeft(), 0};
            return super.calculateDistanceToFinalSnap(lm, target);
        }
    };
    private final Runnable advance = this::advance;

    private int size, resource, spacing, currentItem;
    private boolean autoPlay, snapping, scaleOnScroll, indicatorHidden;
    private OffsetType offsetType = OffsetType.CENTER;
    private IndicatorAnimationType indicatorAnimationType;
    private CarouselViewListener listener;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        recyclerView.addItemDecoration(new Edges());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (scaleOnScroll) scalePages();
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
                if (state != RecyclerView.SCROLL_STATE_IDLE) return;
                View page = snapHelper.findSnapView(layoutManager);
                if (page != null) select(layoutManager.getPosition(page));
            }
        });
        int dp = Math.round(getResources().getDisplayMetrics().density);
        recyclerView.setPadding(0, 0, 0, 14 * dp);
        recyclerView.setClipToPadding(false);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        indicator = new LinearLayout(context);
        indicator.setGravity(Gravity.CENTER);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, 14 * dp, Gravity.BOTTOM));
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(@LayoutRes int resource) {
        this.resource = resource;
    }

    /** Pixels between two pages. */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setIndicatorAnimationType(IndicatorAnimationType type) {
        indicatorAnimationType = type;
    }

    public void hideIndicator(boolean hide) {
        indicatorHidden = hide;
        indicator.setVisibility(hide ? GONE : VISIBLE);
    }

    public void setCarouselOffset(OffsetType offsetType) {
        this.offsetType = offsetType;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void enableSnapping(boolean snapping) {
        this.snapping = snapping;
    }

    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    /** Builds the pages; the resource and the listener must be set first. */
    public void show() {
        snapHelper.attachToRecyclerView(snapping ? recyclerView : null);
        recyclerView.setAdapter(new Pages());
        indicator.removeAllViews();
        for (int i = 0; i < size; i++) indicator.addView(new View(getContext()));
        select(0);
        removeCallbacks(advance);
        if (autoPlay && size > 1) postDelayed(advance, AUTO_PLAY_DELAY);
    }

    public void setCurrentItem(int item) {
        select(Math.max(0, Math.min(item, size - 1)));
        layoutManager.scrollToPositionWithOffset(currentItem, 0);
        recyclerView.post(this::settle);
    }

    private void advance() {
        recyclerView.smoothScrollToPosition(currentItem = (currentItem + 1) % size);
        select(currentItem);
        postDelayed(advance, AUTO_PLAY_DELAY);
    }

    /** Lines the current page up with the offset type (centred, or at the left edge). */
    private void settle() {
        View page = layoutManager.findViewByPosition(currentItem);
        if (page == null) return;
        int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, page);
        recyclerView.scrollBy(distance[0], 0);
        if (scaleOnScroll) scalePages();
    }

    private void select(int position) {
        currentItem = position;
        int dot = Math.round(6 * getResources().getDisplayMetrics().density);
        boolean stretch = indicatorAnimationType == IndicatorAnimationType.THIN_WORM;
        for (int i = 0; i < indicator.getChildCount(); i++) {
            boolean on = i == position;
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dot);
            shape.setColor(on ? 0xFF424242 : 0x55424242);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(on && stretch ? dot * 2 : dot, dot);
            lp.setMargins(dot / 2, 0, dot / 2, 0);
            View view = indicator.getChildAt(i);
            view.setLayoutParams(lp);
            view.setBackground(shape);
        }
        indicator.setVisibility(indicatorHidden || size < 2 ? GONE : VISIBLE);
    }

    /** Pages away from the centre shrink, down to 85 %. */
    private void scalePages() {
        float centre = recyclerView.getWidth() / 2f;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - centre);
            float scale = 1f - 0.15f * Math.min(1f, distance / Math.max(1f, centre));
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(advance);
        if (autoPlay && size > 1 && recyclerView.getAdapter() != null) postDelayed(advance, AUTO_PLAY_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    private class Pages extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(resource, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            listener.onBindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return size;
        }
    }

    /** Spacing between pages; with CENTER, room at both ends so the first and last can centre. */
    private class Edges extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int edge = 0;
            if (offsetType == OffsetType.CENTER && view.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT) {
                view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                edge = Math.max(0, (layoutManager.getWidth() - view.getMeasuredWidth()) / 2);
            }
            outRect.left = position == 0 ? edge : spacing;
            outRect.right = position == size - 1 ? edge : 0;
        }
    }
}
