/*
 * Shows blog posts with title, a meta line of author, date and comment count, HTML content and
 * category names. Posts and categories arrive separately. Until setCategories is called,
 * categoryName returns each key as it stands. Setting the categories rebinds every row, so names
 * replace the keys.
 */
package adapters;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import java.util.ArrayList;

import models.BlogCategory;
import models.BlogPost;

/**
 * Blog posts in the order they arrive; a post's category keys are shown by their names.
 */
public class BlogAdapter extends RecyclerView.Adapter<BlogAdapter.ViewHolder> {

    /**
     * Not final because setCategories replaces it wholesale.
     */
    private ArrayList<BlogCategory> categories;
    private final ArrayList<BlogPost> posts = new ArrayList<>();

    /** null until the categories have been loaded. */
    public ArrayList<BlogCategory> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<BlogCategory> categories) {
        this.categories = categories;
        // A full refresh, because every bound row may show keys that can now be turned into names.
        notifyDataSetChanged();
    }

    public void addPost(BlogPost post) {
        posts.add(post);
        notifyItemInserted(posts.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BlogPost post = posts.get(position);
        holder.title.setText(post.getTitle());
        // The three values fill the format arguments of the blog_post_meta string resource, in
        // this order.
        holder.date.setText(holder.itemView.getContext().getString(R.string.blog_post_meta,
                post.getAuthor(), post.getDate(), post.getTotalComments()));
        // Content is parsed as HTML, so its tags format the text.
        holder.content.setText(Html.fromHtml(post.getContent()));
        ArrayList<String> names = new ArrayList<>();
        // A post with no categories leaves the category line blank.
        for (String key : post.getCategories()) {
            names.add(categoryName(key));
        }
        holder.category.setText(TextUtils.join(", ", names));
    }

    /**
     * A key matches a category's slug or its id written as text; the first match in list order
     * wins. For example, key "7" finds the category whose id is 7. Unmatched keys are shown as
     * given.
     */
    private String categoryName(String key) {
        if (categories != null) {
            for (BlogCategory category : categories) {
                if (category.getSlug().equals(key) || String.valueOf(category.getId()).equals(key)) {
                    return category.getName();
                }
            }
        }
        return key;
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, category, date, content;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            category = itemView.findViewById(R.id.category);
            date = itemView.findViewById(R.id.date);
            content = itemView.findViewById(R.id.content);
        }
    }
}
