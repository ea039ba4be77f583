/*
 * Keeps products in the adapter's own list and shows them as cards in a RecyclerView. The insert,
 * remove and clear methods each send the matching change notice. Some methods only forward to
 * another under a second name, so callers may use either. The image setting starts from the
 * session and can be changed later, which rebinds every card. While images are on, each card's
 * picture is fetched with Picasso from a path built from the product's type.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import data.AppSession;
import models.Product;

/**
 * Products as cards: image (while images are shown), name, provider, price and a buy button.
 * A tap opens the product; the buy button or a long press orders it.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {

    /**
     * Both callbacks get the adapter position when the event fires. onOrderClick serves both the
     * buy button and a long press.
     */
    public interface ItemClickListener {
        void onItemClick(int position);

        void onOrderClick(int position);
    }

    private final ArrayList<Product> items = new ArrayList<>();
    /**
     * Kept so image URLs can be built on each bind, not only to read the starting image setting.
     */
    private final AppSession session;
    private ItemClickListener listener;
    /**
     * Starts from the session's setting. Changes through setShowImages stay in this adapter and
     * are not written to the session.
     */
    private boolean showImages;

    public ProductListAdapter(Context context) {
        session = AppSession.getInstance(context);
        showImages = session.isShowImages();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setListener(ItemClickListener listener) {
        setItemClickListener(listener);
    }

    public Product getItem(int position) {
        return items.get(position);
    }

    public Product getProduct(int position) {
        return getItem(position);
    }

    public void addItem(Product product) {
        // Appending goes through insertItem, so a single-item insert notice is sent instead of a
        // full refresh.
        insertItem(items.size(), product);
    }

    public void add(Product product) {
        addItem(product);
    }

    public void addProduct(Product product) {
        addItem(product);
    }

    /**
     * position must be between 0 and the current size inclusive; ArrayList throws otherwise.
     */
    public void insertItem(int position, Product product) {
        items.add(position, product);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        // position must name an existing item. Later items shift down by one, and the notice lets
        // the view animate that shift.
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        items.clear();
        // A full refresh, since every item is gone.
        notifyDataSetChanged();
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
        // Every visible card must rebind to show or hide its image, hence the full refresh.
        notifyDataSetChanged();
    }

    /**
     * Forwards the flag unchanged to setShowImages.
     */
    public void setListView(boolean showImages) {
        setShowImages(showImages);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Product product = items.get(position);
        holder.name.setText(product.getVoucherName());
        holder.provider.setText(product.getProviderName());
        holder.price.setText(product.getPriceText());
        holder.image.setVisibility(showImages ? View.VISIBLE : View.GONE);
        if (showImages) {
            // the product's picture on the site, as transactions show it
            Picasso.get().load(session.buildPath("/assets/" + product.getType() + ".png"))
                    .placeholder(R.drawable.image_default).error(R.drawable.image_broken).into(holder.image);
        }
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(holder.getAdapterPosition());
        });
        // The long press is consumed only when a listener exists to receive the order.
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onOrderClick(holder.getAdapterPosition());
            return listener != null;
        });
        holder.order.setOnClickListener(v -> {
            if (listener != null) listener.onOrderClick(holder.getAdapterPosition());
        });
    }

    /**
     * Looks up each child view once per holder, so binds need no findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name, provider, price;
        final View order;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imageView);
            name = itemView.findViewById(R.id.name);
            provider = itemView.findViewById(R.id.provider);
            price = itemView.findViewById(R.id.price);
            order = itemView.findViewById(R.id.order);
        }
    }
}
