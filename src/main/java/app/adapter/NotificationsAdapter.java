/*
 * Holds the notification list, which the caller grows with addItem, edits in place with updateItem
 * (for example after marking one read) and empties with clear. Each change sends a matching narrow
 * notify call. Binding picks the icon by priority and sets the title weight from the read flag. A
 * tap looks up the row's current position and passes it to the listener set through
 * setOnItemClickListener, if one is set.
 */
package app.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import java.util.ArrayList;

import app.model.NotificationItem;

/**
 * Notification rows: an icon telling unread, read, feedback and admin notes apart, the title
 * (bold while unread), the date and the message.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    /** A tap on the row at a position. */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final ArrayList<NotificationItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void addItem(NotificationItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public NotificationItem getItem(int position) {
        return items.get(position);
    }

    public void updateItem(NotificationItem item, int position) {
        items.set(position, item);
        // Only this row is rebound, so its icon and title weight update to the new flags.
        notifyItemChanged(position);
    }

    public void clear() {
        // The count is taken before clearing, because size() is 0 afterwards and the removed range
        // would then be empty.
        int count = items.size();
        items.clear();
        notifyItemRangeRemoved(0, count);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NotificationItem item = items.get(position);
        int icon;
        // Unread takes priority, so an unread feedback or admin note shows the unread icon. The
        // feedback icon appears only once the note is read.
        if (!item.isRead()) {
            icon = R.drawable.ic_notification_unread;
        } else if (item.isFeedback() || item.isForAdmin()) {
            icon = R.drawable.ic_notification_feedback;
        } else {
            icon = R.drawable.ic_notification_read;
        }
        holder.icon.setImageResource(icon);
        holder.title.setText(item.getTitle());
        // The style comes from the holder's current typeface, so the font family is kept. Both
        // branches set a style explicitly, because a recycled holder may still be bold from an
        // earlier unread row.
        holder.title.setTypeface(Typeface.create(holder.title.getTypeface(), item.isRead() ? Typeface.NORMAL : Typeface.BOLD));
        holder.date.setText(item.getDate());
        holder.message.setText(item.getMessage());
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind, because later inserts
            // shift rows. NO_POSITION, meaning the row is removed or awaiting layout, is dropped.
            int at = holder.getAdapterPosition();
            if (listener != null && at != RecyclerView.NO_POSITION) listener.onItemClick(v, at);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title, date, message;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            message = itemView.findViewById(R.id.message);
        }
    }
}
