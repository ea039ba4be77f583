/*
 * Balance history rows are appended one at a time by addItem and never removed, so a row's
 * position equals its arrival order. onBindViewHolder decides per row whether it is a credit or a
 * debit, then picks both the sign and the colour from that one decision. The amount and balance
 * strings are shown exactly as stored.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import java.util.ArrayList;

import app.model.BalanceItem;

/**
 * Balance history rows in arrival order: date, description, the amount (credit in green with
 * "+", debit in red with "-") and the balance after it.
 */
public class BalanceHistoryAdapter extends RecyclerView.Adapter<BalanceHistoryAdapter.ViewHolder> {

    private final ArrayList<BalanceItem> items = new ArrayList<>();

    public void addItem(BalanceItem item) {
        items.add(item);
        // The row just appended sits at index size - 1, so only that row is announced and the rest
        // are not rebound.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the layout params, but attachToRoot is false because RecyclerView
        // attaches the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.balance_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BalanceItem item = items.get(position);
        // A non-empty credit marks a credit row; a null or empty credit makes it a debit. For
        // example, credit "10.000" shows "+10.000" in green, and credit "" with debit "5.000"
        // shows "-5.000" in red.
        boolean credit = item.getCredit() != null && !item.getCredit().isEmpty();
        holder.date.setText(item.getDate());
        holder.description.setText(item.getDescription());
        holder.amount.setText(credit ? "+" + item.getCredit() : "-" + item.getDebit());
        holder.amount.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), credit ? R.color.success : R.color.danger));
        holder.balance.setText(item.getFinalBalance());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView date, description, amount, balance;

        ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.date);
            description = itemView.findViewById(R.id.description);
            amount = itemView.findViewById(R.id.amount);
            balance = itemView.findViewById(R.id.balance);
        }
    }
}
