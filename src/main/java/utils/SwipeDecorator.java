/*
 * Paints what is uncovered behind a RecyclerView row during a swipe. Builder collects the canvas,
 * row, horizontal offset and action state, plus an optional colour and icon; create() resolves the
 * icon and margin, and decorate() draws a coloured strip over the gap and the icon near the edge
 * the row moved away from. Every field is final, offset included, so each drawn frame needs a new
 * decorator.
 */
package utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Paints what shows behind a row while it is swiped: a colour over the uncovered strip and an
 * icon in it, on whichever side the row moves away from.
 */
public class SwipeDecorator {

    private final Canvas canvas;
    private final RecyclerView.ViewHolder viewHolder;
    private final float dX;
    private final int actionState;
    private final int backgroundColor;
    private final Drawable icon;
    private final int iconMargin;

    private SwipeDecorator(Builder b) {
        canvas = b.canvas;
        viewHolder = b.viewHolder;
        dX = b.dX;
        actionState = b.actionState;
        backgroundColor = b.backgroundColor;
        // An icon id of 0, the Builder's default, means no icon.
        icon = b.iconId == 0 ? null : ContextCompat.getDrawable(b.context, b.iconId);
        // 16 dp in pixels, e.g. 48 px at density 3.0.
        iconMargin = Math.round(16 * b.context.getResources().getDisplayMetrics().density);
    }

    public void decorate() {
        // Drags and a row at rest draw nothing.
        if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE || dX == 0) return;
        View item = viewHolder.itemView;
        // Example: a row from 0 to 1080 with dX = -300 gives a strip from 780 to 1080; with dX =
        // 300 it runs from 0 to 300.
        int left = dX > 0 ? item.getLeft() : item.getRight() + (int) dX;
        int right = dX > 0 ? item.getLeft() + (int) dX : item.getRight();
        ColorDrawable background = new ColorDrawable(backgroundColor);
        background.setBounds(left, item.getTop(), right, item.getBottom());
        background.draw(canvas);
        if (icon == null) return;
        // Without an intrinsic height the icon is 1.5 margins square, e.g. 72 px with a 48 px
        // margin.
        int size = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : iconMargin + iconMargin / 2;
        // The icon stays hidden until the strip is wide enough for the margin plus the icon, so it
        // never shows half drawn as the swipe begins.
        if (right - left < size + iconMargin) return;
        int top = item.getTop() + (item.getHeight() - size) / 2;
        // Anchored one margin in from the edge the row left, not centred in the strip.
        int iconLeft = dX > 0 ? item.getLeft() + iconMargin : item.getRight() - iconMargin - size;
        icon.setBounds(iconLeft, top, iconLeft + size, top + size);
        canvas.save();
        // Clipping to the strip keeps the icon off the row; save and restore stop the clip from
        // reaching later drawing on the shared canvas.
        canvas.clipRect(left, item.getTop(), right, item.getBottom());
        icon.draw(canvas);
        canvas.restore();
    }

    public static class Builder {
        private final Context context;
        private final Canvas canvas;
        private final RecyclerView.ViewHolder viewHolder;
        private final float dX;
        private final int actionState;
        /**
         * Transparent unless addBackgroundColor is called, so the strip is then invisible.
         */
        private int backgroundColor = Color.TRANSPARENT;
        private int iconId;

        /**
         * Only context, canvas, row, dX and actionState are kept; recyclerView, dY and
         * isCurrentlyActive are accepted but not stored.
         */
        public Builder(Context context, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                       float dX, float dY, int actionState, boolean isCurrentlyActive) {
            this.context = context;
            this.canvas = canvas;
            this.viewHolder = viewHolder;
            this.dX = dX;
            this.actionState = actionState;
        }

        public Builder addBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder addActionIcon(@DrawableRes int drawableId) {
            iconId = drawableId;
            return this;
        }

        public SwipeDecorator create() {
            return new SwipeDecorator(this);
        }
    }
}
