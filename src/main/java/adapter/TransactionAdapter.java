/*
 * Lists transactions with TestimonialAdapter's holder and layout. The customer id is bound in the
 * message slot, and the user's own rows are highlighted the same way.
 */
package adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import models.Transaction;

/** A product's sales in the order they arrive; the signed-in user's own stand out. */
public class TransactionAdapter extends RecyclerView.Adapter<TestimonialAdapter.ViewHolder> {

    private final ArrayList<Transaction> items = new ArrayList<>();

    public void add(Transaction transaction) {
        items.add(transaction);
        // Only the new last row is announced.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public TestimonialAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return TestimonialAdapter.ViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(TestimonialAdapter.ViewHolder holder, int position) {
        Transaction item = items.get(position);
        holder.bind(item.getName() + " · " + item.getPhone(), item.getDate(), item.getCustomerId(), item.isUser());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
