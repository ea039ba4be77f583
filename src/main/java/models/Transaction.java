/*
 * Mutable holder for one sale in a product's sold list, filled through setters. The name, phone,
 * customer id and date are all text and read null until set. The isUser flag starts false.
 */
package models;

/** One sale of a product as its "sold" list shows it; isUser marks the signed-in user's own. */
public class Transaction {
    private boolean isUser;
    private String name;
    private String phone;
    private String customerId;
    private String date;

    public boolean isUser() {
        return isUser;
    }

    public void setUser(boolean isUser) {
        this.isUser = isUser;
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

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
