package models;

/**
 * A customer's testimonial; isUser marks the signed-in user's own. One written about a
 * transaction also has its id, whether it is published and when it was written (epoch seconds).
 */
public class Testimonial {
    private boolean isUser;
    private String name;
    private String phone;
    private String message;
    private String date;
    private int id;
    private boolean published;
    private long timestamp;

    public boolean isUser() {
        return isUser;
    }

    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }

    public void setUser(boolean isUser) {
        setIsUser(isUser);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
