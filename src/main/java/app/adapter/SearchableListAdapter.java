/*
 * Shows a pick list that a Filter narrows by title. allItems is the fixed source and shownItems is
 * whatever the last filter published. At first both point to the caller's list. The Filter matches
 * against allItems, and publishResults swaps shownItems and redraws everything. A tap reports the
 * position within the filtered list together with the item at that position.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.session.SelectionItem;

/**
 * A pick list (icon, title, subtitle) that the search box narrows by title. A tap hands the
 * chosen item to the listener.
 */
public class SearchableListAdapter extends RecyclerView.Adapter<SearchableListAdapter.ViewHolder>
        implements Filterable {

    public interface OnItemClickListener {
        void onItemClick(int position, SelectionItem item);
    }

    private final List<SelectionItem> allItems;
    private List<SelectionItem> shownItems;
    private final OnItemClickListener listener;

    public SearchableListAdapter(List<SelectionItem> items, OnItemClickListener listener) {
        // Both fields refer to the caller's list rather than a copy, so the first filter result is
        // the first point where they differ.
        this.allItems = items;
        this.shownItems = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.searchable_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SelectionItem item = shownItems.get(position);
        holder.icon.setImageResource(item.getIcon());
        holder.title.setText(item.getTitle());
        holder.subtitle.setText(item.getSubtitle());
        // GONE rather than INVISIBLE, so a row without a subtitle collapses to the title's height.
        holder.subtitle.setVisibility(item.getSubtitle().isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            // Both the position and the item come from shownItems, so while filtered the index
            // refers to the narrowed list, not to allItems.
            if (at != RecyclerView.NO_POSITION) listener.onItemClick(at, shownItems.get(at));
        });
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes "". Since every title contains "", clearing the search
                // restores the full list. For example, " Bca " becomes "bca" and matches "Bank
                // BCA".
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                List<SelectionItem> found = new ArrayList<>();
                for (SelectionItem item : allItems) {
                    // Both sides are lowercased with Locale.ROOT, so matching does not change with
                    // the device language.
                    if (item.getTitle().toLowerCase(Locale.ROOT).contains(query)) found.add(item);
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only shownItems is replaced and allItems stays untouched, so each new query
                // filters the full list again.
                shownItems = (List<SelectionItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title, subtitle;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
        }
    }
}
