/*
 * Mutable holder for a blog post, filled field by field through setters. Every text field and the
 * category list read null until their setters run. The date is kept as text and is never parsed
 * here.
 */
package models;

import java.util.ArrayList;

/** A blog post; its categories are held by their keys. */
public class BlogPost {
    private int id;
    private String title;
    private String content;
    private String slug;
    private String author;
    private String thumbnail;
    private String date;
    /**
     * setCategories stores the caller's list object and getCategories returns that same object, so
     * a change made through either reference shows in the post.
     */
    private ArrayList<String> categories;
    private int totalComments;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public ArrayList<String> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    public int getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }
}
