/*
 * An address held both by id and by name: the province and the city each keep their server id next
 * to their label. fromCursor builds one from a database row, while the setters let other code fill
 * it from other sources. Text fields start as "", so a new instance reads empty until set.
 */
package models;

import android.annotation.SuppressLint;
import android.database.Cursor;

import java.io.Serializable;

/** A receiver's address (a row of the local shipping_address table) or a shipment's origin. */
public class ShippingAddress implements Serializable {
    private int id;
    private String name = "";
    private String phone = "";
    private int provinceId;
    private String province = "";
    private int cityId;
    private String city = "";
    private String postalCode = "";
    private String address = "";

    /**
     * getColumnIndex returns -1 for an unknown column. The lint check is silenced because every
     * column read here is expected to exist in shipping_address.
     */
    @SuppressLint("Range")
    public static ShippingAddress fromCursor(Cursor cursor) {
        // Reads the row the cursor currently points at, so the caller must move the cursor onto a
        // row before calling.
        final ShippingAddress address = new ShippingAddress();

        address.setId(cursor.getInt(cursor.getColumnIndex("id")));
        // For a NULL column, a SQLite cursor's getString gives null, which replaces the "" default
        // of that field.
        address.setName(cursor.getString(cursor.getColumnIndex("name")));
        address.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        // The province id and the province name come from separate columns and are stored side by
        // side, with no check that they match.
        address.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
        address.setProvince(cursor.getString(cursor.getColumnIndex("province")));
        // The city is stored the same way, with its id and its name read from separate columns.
        address.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
        address.setCity(cursor.getString(cursor.getColumnIndex("city")));
        address.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
        address.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        // The new object has its own copies of the values, so closing or moving the cursor
        // afterwards does not change it.
        return address;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public int getProvinceId() { return provinceId; }
    public void setProvinceId(int provinceId) { this.provinceId = provinceId; }
    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = province; }
    public int getCityId() { return cityId; }
    public void setCityId(int cityId) { this.cityId = cityId; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
}
