/*
 * Binds a list of two-element string arrays to rows, index 0 as the label and index 1 as the
 * value, in list order. The list is held by reference, so changes to it show only after the caller
 * sends a change notice.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import java.util.ArrayList;

/**
 * A transaction's details as the server lists them: one {label, value} row each.
 */
public class ContentDetailsAdapter extends RecyclerView.Adapter<ContentDetailsAdapter.ViewHolder> {

    private final ArrayList<String[]> rows;

    public ContentDetailsAdapter(ArrayList<String[]> rows) {
        this.rows = rows;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.share_list, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each array needs at least two elements, or binding throws.
        holder.label.setText(rows.get(position)[0]);
        holder.value.setText(rows.get(position)[1]);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label, value;

        ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.text);
            value = itemView.findViewById(R.id.text2);
        }
    }
}
