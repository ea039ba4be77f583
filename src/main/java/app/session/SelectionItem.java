package app.session;

import androidx.annotation.DrawableRes;

/** One choice of a searchable pick list (a bank, a branch): its code, texts and icon. */
public class SelectionItem {

    private String id;
    private String title = "";
    private String subtitle = "";
    @DrawableRes
    private int icon;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @DrawableRes
    public int getIcon() {
        return icon;
    }

    public void setIcon(@DrawableRes int icon) {
        this.icon = icon;
    }
}
