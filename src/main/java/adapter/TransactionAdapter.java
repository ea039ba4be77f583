package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import java.util.ArrayList;

import models.Transaction;

/** A product's sales in the order they arrive; the signed-in user's own stand out. */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {

    private final ArrayList<Transaction> items = new ArrayList<>();

    public void add(Transaction transaction) {
        items.add(transaction);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.testimonial_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Transaction item = items.get(position);
        holder.name.setText(item.getName() + " · " + item.getPhone());
        holder.date.setText(item.getDate());
        holder.customerId.setText(item.getCustomerId());
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                item.isUser() ? R.color.highlight : R.color.white));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, date, customerId;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            date = itemView.findViewById(R.id.date);
            customerId = itemView.findViewById(R.id.message);
        }
    }
}
