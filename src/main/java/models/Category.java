package models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An entry of the product category tree (the server's "products" answer). A category with
 * subcategories is a group; a leaf opens its products by key ("key", or "key/providerId" for one
 * provider); a non-empty category id points at another entry of the tree. The labels say how the
 * order screens name the customer id (null: no customer id), the provider and the voucher.
 */
public class Category implements Serializable {
    private String id = "";
    private String key = "";
    private String categoryId = "";
    private String title = "";
    private String name = "";
    private String icon = "";
    private String customerIdLabel;
    private String providerLabel = "";
    private String voucherLabel = "";
    private boolean phoneRequired;
    private ArrayList<Category> subcategories = new ArrayList<>();

    public static Category fromJson(JSONObject json) throws JSONException {
        Category category = new Category();
        category.id = json.optString("id", "");
        category.key = json.getString("key");
        category.categoryId = json.optString("category_id", "");
        category.title = json.getString("title");
        category.name = json.optString("name", category.title);
        category.icon = json.optString("icon", "");
        category.customerIdLabel = json.isNull("customer_id_label") ? null : json.getString("customer_id_label");
        category.providerLabel = json.optString("provider_label", "");
        category.voucherLabel = json.optString("voucher_label", "");
        category.phoneRequired = json.optBoolean("phone_required", false);
        JSONArray children = json.optJSONArray("subcategories");
        for (int i = 0; children != null && i < children.length(); i++) {
            category.subcategories.add(fromJson(children.getJSONObject(i)));
        }
        return category;
    }

    public String getId() {
        return id;
    }

    /** "key" or "key/providerId". */
    public String getKey() {
        return key;
    }

    /** The key sent as requests[vouchers][product]. */
    public String getCode() {
        return getKey();
    }

    /** The id of the entry this one leads to; "" for a leaf. */
    public String getCategoryId() {
        return categoryId;
    }

    public String getTitle() {
        return title;
    }

    public String getProductName() {
        return name;
    }

    public String getName() {
        return getProductName();
    }

    /** The icon URL, "" for none. */
    public String getIcon() {
        return icon;
    }

    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    public String getCustomerIdHint() {
        return getCustomerIdLabel();
    }

    public boolean isPhoneRequired() {
        return phoneRequired;
    }

    public boolean hasPhoneInput() {
        return isPhoneRequired();
    }

    public String getProviderLabel() {
        return providerLabel;
    }

    public String getProviderHint() {
        return getProviderLabel();
    }

    public String getProviderName() {
        return getProviderLabel();
    }

    public String getVoucherLabel() {
        return voucherLabel;
    }

    public ArrayList<Category> getSubcategories() {
        return subcategories;
    }
}
