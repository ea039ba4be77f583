package models;

import java.io.Serializable;

/**
 * The signed-in user's account as the server's {@code account} block gives it; passed between
 * screens as the extra "account". Gender, status and type are the server's display labels
 * (e.g. "Perempuan", "Terverifikasi", "Reseller").
 */
public class Account implements Serializable {
    private int id;
    private int balance;
    private String username = "", name = "", email = "", phone = "", balanceStr = "";
    private String gender = "", address = "", status = "", type = "", registeredDate = "";

    public void setId(int id) { this.id = id; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getName() { return name; }
    public String getFullName() { return getName(); }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setBalance(int balance) { this.balance = balance; }
    public String getBalanceStr() { return balanceStr; }
    public void setBalanceStr(String balanceStr) { this.balanceStr = balanceStr; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    /** "street, city, province postal - country", as EditProfileActivity writes it. */
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    /** The verification status label. */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    /** The account type label. */
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getRegisteredDate() { return registeredDate; }
    public void setRegisteredDate(String registeredDate) { this.registeredDate = registeredDate; }
}
