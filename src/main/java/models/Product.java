package models;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One voucher (a product the user can order) as the server's vouchers, vouchers_by_id and
 * product_details answers give it. The type is the key of the category it belongs to; mode 0 is a
 * digital product, any other mode is goods that are shipped.
 */
public class Product implements Serializable {
    private int voucherId;
    private String type = "";
    private String productName = "";
    private int providerId;
    private String providerName = "";
    private String name = "";
    private int price;
    private String priceText = "";
    private int minQuantity = 1;
    private int maxQuantity = 1;
    private int mode;
    private String checkerButtonText;
    private int weight;
    private String description;

    public static Product fromJson(JSONObject json) throws JSONException {
        Product product = new Product();
        product.voucherId = json.getInt("id");
        product.type = json.getJSONObject("product").getString("id");
        product.productName = json.getJSONObject("product").optString("name", "");
        product.providerId = json.getJSONObject("provider").getInt("id");
        product.providerName = json.getJSONObject("provider").getString("name");
        product.name = json.getString("name");
        product.price = json.getInt("price");
        product.priceText = json.getString("price_str");
        product.minQuantity = json.optInt("min_quantity", 1);
        product.maxQuantity = json.optInt("max_quantity", 1);
        product.mode = json.optInt("mode", 0);
        product.checkerButtonText = json.isNull("checker") || json.optString("checker").isEmpty() ? null : json.getString("checker");
        product.weight = json.optInt("weight", 0);
        product.description = json.isNull("description") ? null : json.optString("description", null);
        return product;
    }

    /** The key of the product's category. */
    public String getType() {
        return type;
    }

    public String getProductId() {
        return getType();
    }

    public int getVoucherId() {
        return voucherId;
    }

    public int getId() {
        return getVoucherId();
    }

    public int getProviderId() {
        return providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getVoucherName() {
        return name;
    }

    public String getName() {
        return getVoucherName();
    }

    public int getPrice() {
        return price;
    }

    public String getPriceText() {
        return priceText;
    }

    public int getMinQuantity() {
        return minQuantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public int getMode() {
        return mode;
    }

    /** The label of the customer check button, or null when the product has no check. */
    public String getCheckerButtonText() {
        return checkerButtonText;
    }

    /** Weight in grams. */
    public int getWeight() {
        return weight;
    }

    public int getWeightGrams() {
        return getWeight();
    }

    /** The description HTML, or null when the answer had none. */
    public String getDescription() {
        return description;
    }
}
