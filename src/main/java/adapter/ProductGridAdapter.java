package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import java.util.ArrayList;

import data.AppSession;
import models.Product;

/**
 * A home section's products as cards in a horizontal row, each with a Buy button, and a last
 * "See all" card when the section has more products than the row shows. With images on, a card
 * starts with a picture tile (the provider's initial, no product pictures being sent).
 */
public class ProductGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ProductGridListener {
        void onItemClick(int position);

        void onMoreClick(int position);

        void onOrderClick(int position);
    }

    private static final int TYPE_PRODUCT = 0, TYPE_MORE = 1;
    private static final int[] TILE_COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFFEF6C00, 0xFF6A1B9A, 0xFF00838F, 0xFFC62828};

    private final ArrayList<Product> items = new ArrayList<>();
    private int expectedCount, maxCount, itemWidth;
    private boolean showImages;
    private ProductGridListener listener;

    public ProductGridAdapter(Context context) {
        showImages = AppSession.getInstance(context).isProductImageShown();
    }

    /** How many products the section has in all. */
    public void setExpectedCount(int expectedCount) {
        this.expectedCount = expectedCount;
    }

    /** How many of them the row shows before the "See all" card. */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /** The width of a card in pixels (0: as wide as its content). */
    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
        notifyDataSetChanged();
    }

    public void setListener(ProductGridListener listener) {
        this.listener = listener;
    }

    public void addItem(Product product) {
        items.add(product);
        notifyDataSetChanged();
    }

    public Product getItem(int position) {
        return items.get(position);
    }

    private boolean hasMore() {
        return !items.isEmpty() && expectedCount > maxCount;
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasMore() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_PRODUCT : TYPE_MORE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_MORE ? R.layout.home_product_grid_more : R.layout.home_product_grid_item;
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View card = holder.itemView;
        if (getItemViewType(position) == TYPE_MORE) {
            card.setOnClickListener(v -> {
                if (listener != null) listener.onMoreClick(holder.getAdapterPosition());
            });
            return;
        }
        ViewGroup.LayoutParams params = card.getLayoutParams();
        params.width = itemWidth > 0 ? itemWidth : ViewGroup.LayoutParams.WRAP_CONTENT;
        card.setLayoutParams(params);
        Product product = items.get(position);
        TextView image = card.findViewById(R.id.image);
        image.setVisibility(showImages ? View.VISIBLE : View.GONE);
        String provider = product.getProviderName();
        image.setText(provider.isEmpty() ? "" : provider.substring(0, 1).toUpperCase());
        image.setBackgroundColor(TILE_COLORS[Math.abs(product.getProviderId()) % TILE_COLORS.length]);
        ((TextView) card.findViewById(R.id.name)).setText(product.getVoucherName());
        ((TextView) card.findViewById(R.id.provider)).setText(provider);
        ((TextView) card.findViewById(R.id.price)).setText(product.getPriceText());
        card.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(holder.getAdapterPosition());
        });
        card.findViewById(R.id.buy).setOnClickListener(v -> {
            if (listener != null) listener.onOrderClick(holder.getAdapterPosition());
        });
    }
}
