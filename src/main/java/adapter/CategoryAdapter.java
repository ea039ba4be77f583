/*
 * Shows categories in a RecyclerView, either as icon cells or, with listRows, as horizontal rows,
 * and reports taps to a listener. getItemCount caps the count at maxVisible when that is positive.
 * isMore marks the last capped position as the "more" cell when the list is longer than the cap.
 * onBindViewHolder uses that flag to pick the title, the icon and which listener method a tap
 * calls. Icons load through Picasso unless the category's icon text is empty.
 */
package adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.signaltronik.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import models.Category;

/**
 * Categories as icon cells in a grid, or as rows of a list (icon beside the title), with round or
 * rounded-square icons. With maxVisible > 0 and more categories than that, the last visible cell
 * is a "more" cell.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    /**
     * Callbacks get the adapter position read when the event fires. Long click and more click have
     * empty defaults, so a listener need only implement onItemClick.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);

        default void onItemLongClick(int position) {
        }

        default void onMoreClick(int position) {
        }
    }

    /**
     * Adds no methods; it only gives setListener a narrower parameter type, which still goes
     * through setOnItemClickListener.
     */
    public interface CategoryListener extends OnItemClickListener {
    }

    private final ArrayList<Category> categories;
    /**
     * Zero or less means no cap: every category gets a cell and no "more" cell appears.
     */
    private final int maxVisible;
    private final boolean circleIcon, listRows;
    /**
     * May stay null; the click handlers then do nothing and a long press is not consumed.
     */
    private OnItemClickListener listener;

    public CategoryAdapter(ArrayList<Category> categories, int maxVisible, boolean circleIcon, boolean listRows) {
        this.categories = categories;
        this.maxVisible = maxVisible;
        this.circleIcon = circleIcon;
        this.listRows = listRows;
    }

    public CategoryAdapter(ArrayList<Category> categories, int maxVisible, boolean circleIcon) {
        this(categories, maxVisible, circleIcon, false);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setListener(CategoryListener listener) {
        setOnItemClickListener(listener);
    }

    /**
     * Example: maxVisible 4 and 6 categories give 4 cells, with position 3 as "more". With exactly
     * 4 categories no cell is "more", because the size must exceed the cap.
     */
    private boolean isMore(int position) {
        return maxVisible > 0 && categories.size() > maxVisible && position == maxVisible - 1;
    }

    @Override
    public int getItemCount() {
        // min keeps positions inside the list when it is shorter than the cap, so categories.get
        // never runs past its end.
        return maxVisible > 0 ? Math.min(maxVisible, categories.size()) : categories.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout cell = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        // The inflated layout is cast to LinearLayout. List mode turns it sideways so the icon
        // sits beside the title, centred vertically.
        if (listRows) {
            cell.setOrientation(LinearLayout.HORIZONTAL);
            cell.setGravity(Gravity.CENTER_VERTICAL);
        }
        return new ViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        boolean more = isMore(position);
        // Read even for the "more" cell, which still has a category at that position because there
        // are more categories than cells.
        Category category = categories.get(position);
        holder.title.setText(more ? holder.itemView.getContext().getString(R.string.more) : category.getTitle());
        // Corner size is a fraction of the icon's size: 0.5 rounds a square icon into a circle and
        // 0.15 gives a rounded square. It is set on every bind because holders are reused.
        holder.icon.setShapeAppearanceModel(ShapeAppearanceModel.builder()
                .setAllCornerSizes(new RelativeCornerSize(circleIcon ? 0.5f : 0.15f)).build());
        // getIcon must not be null. An empty icon string falls back to the default image without
        // calling Picasso, and the "more" cell always uses its own drawable.
        if (more || category.getIcon().isEmpty()) {
            holder.icon.setImageResource(more ? R.drawable.ic_more_primary_24dp : R.drawable.image_default);
        } else {
            Picasso.get().load(category.getIcon()).placeholder(R.drawable.image_default)
                    .error(R.drawable.image_broken).into(holder.icon);
        }
        // more is captured per bind, so a reused holder gets fresh handlers each time. The
        // position passed on is the one current at tap time.
        holder.itemView.setOnClickListener(v -> {
            if (listener == null) return;
            if (more) listener.onMoreClick(holder.getAdapterPosition());
            else listener.onItemClick(holder.getAdapterPosition());
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null && !more) listener.onItemLongClick(holder.getAdapterPosition());
            // Returns true only when a long click was dispatched, so the "more" cell and a missing
            // listener leave the event unconsumed.
            return listener != null && !more;
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ShapeableImageView icon;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
        }
    }
}
