/*
 * Setters fill one notification, field by field. The read, feedback and forAdmin flags drive
 * NotificationsAdapter: read chooses between the unread icon and the others and sets the title
 * weight, while feedback or forAdmin choose the feedback icon once the notification is read. The
 * link is stored here for callers to use.
 */
package app.model;

/** One notification of the signed-in user, as the server's notifications list gives it. */
public class NotificationItem {

    private int id;
    private String title, message, link, date;
    /**
     * The flags default to false, so an item whose read flag is never set shows as unread, in
     * bold.
     */
    private boolean read, feedback, forAdmin;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isFeedback() {
        return feedback;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    public boolean isForAdmin() {
        return forAdmin;
    }

    public void setForAdmin(boolean forAdmin) {
        this.forAdmin = forAdmin;
    }
}
