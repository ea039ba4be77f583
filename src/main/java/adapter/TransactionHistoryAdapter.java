/*
 * Shows transfer records in a RecyclerView, appending them one by one and clearing them with a
 * range notice. Each bind fills amount, bank, account and time, and picks the status text colour
 * from the status string. Taps go to an optional listener with the clicked view and its current
 * position.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import java.util.ArrayList;

import data.TransferRecord;

/**
 * The send-money history rows: amount, destination, status label (coloured by outcome) and time.
 */
public class TransactionHistoryAdapter extends RecyclerView.Adapter<TransactionHistoryAdapter.ViewHolder> {

    public interface OnItemClickListener {
        /**
         * Gets the tapped row view as well as its position.
         */
        void onItemClick(View view, int position);
    }

    private final ArrayList<TransferRecord> items = new ArrayList<>();
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void addItem(TransferRecord record) {
        items.add(record);
        notifyItemInserted(items.size() - 1);
    }

    public void clear() {
        // The size is taken before clearing, because the removed range needs it; clearing an empty
        // list sends a zero-length notice.
        int count = items.size();
        items.clear();
        notifyItemRangeRemoved(0, count);
    }

    public TransferRecord getItem(int position) {
        return items.get(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sm_history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TransferRecord item = items.get(position);
        holder.amount.setText(item.getAmountStr());
        holder.bank.setText(item.getBankName());
        // Account number and account name are joined with a dash into one line.
        holder.account.setText(item.getAccountNumber() + " - " + item.getAccountName());
        holder.status.setText(item.getStatus());
        int color;
        // Only three exact status strings get their own colour. Any other value, including another
        // letter case, is shown grey.
        switch (item.getStatus()) {
            case "SUKSES": color = R.color.success; break;
            case "GAGAL": color = R.color.danger; break;
            case "PROSES": color = R.color.warning; break;
            default: color = R.color.grey;
        }
        holder.status.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), color));
        holder.time.setText(item.getShortTime());
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time. NO_POSITION, seen during a removal or a pending
            // layout, is skipped so the listener never gets -1.
            int at = holder.getAdapterPosition();
            if (listener != null && at != RecyclerView.NO_POSITION) listener.onItemClick(v, at);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView amount, bank, account, status, time;

        ViewHolder(View itemView) {
            super(itemView);
            amount = itemView.findViewById(R.id.amount);
            bank = itemView.findViewById(R.id.bank);
            account = itemView.findViewById(R.id.accountNumber);
            status = itemView.findViewById(R.id.status);
            time = itemView.findViewById(R.id.time);
        }
    }
}
