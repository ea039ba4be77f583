/*
 * Appends testimonials one at a time and binds each to a row showing name with phone, date and
 * message. The row is tinted when the testimonial is the user's own. Its ViewHolder is shared with
 * TransactionAdapter, so layout inflation and binding live in the holder's create and bind methods
 * rather than in this adapter.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import java.util.ArrayList;

import models.Testimonial;

/**
 * Testimonials in the order they arrive; the signed-in user's own stands out.
 */
public class TestimonialAdapter extends RecyclerView.Adapter<TestimonialAdapter.ViewHolder> {

    private final ArrayList<Testimonial> items = new ArrayList<>();

    public void addItem(Testimonial testimonial) {
        items.add(testimonial);
        // The index of the item just added, so only that row is announced.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Testimonial item = items.get(position);
        // Name and phone are joined with a middle dot into one line.
        holder.bind(item.getName() + " · " + item.getPhone(), item.getDate(), item.getMessage(), item.isUser());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** A person's row (also a product's sales, TransactionAdapter); the user's own stands out. */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, date, message;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            date = itemView.findViewById(R.id.date);
            message = itemView.findViewById(R.id.message);
        }

        /**
         * Both adapters build holders here, so they inflate the same testimonial_item layout.
         */
        static ViewHolder create(ViewGroup parent) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.testimonial_item, parent, false));
        }

        void bind(String who, String when, String text, boolean own) {
            name.setText(who);
            date.setText(when);
            message.setText(text);
            // The background is set both ways on each bind, because a reused row may have been
            // highlighted before.
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), own ? R.color.highlight : R.color.white));
        }
    }
}
