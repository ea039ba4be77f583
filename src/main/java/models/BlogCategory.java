/*
 * Mutable holder for a blog category's id, name, slug and post count, filled through setters; the
 * texts read null and the numbers read 0 until set.
 */
package models;

/** A category of blog posts. */
public class BlogCategory {
    private int id;
    private String name;
    private String slug;
    private int totalPosts;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setTotalPosts(int totalPosts) {
        this.totalPosts = totalPosts;
    }
}
