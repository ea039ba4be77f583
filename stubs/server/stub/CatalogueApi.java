/*
 * Registers read-only blocks over the shared state. Vouchers are found only while their status is
 * true. The counts in product_details are the lengths of the same sales and reviews lists that the
 * paged blocks return, and is_user marks the signed-in user's rows.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The stand-in's catalogue blocks: phone-number validators, a category's vouchers, one voucher's
 * details with its sold and review counts, and the pages of its sales and reviews.
 */
class CatalogueApi {

    static void register(StubServer server) {
        JSONObject state = server.state();
        server.block("validators", (args, user) -> StubServer.results(state.getJSONArray("validators")));
        server.block("vouchers", (args, user) -> {
            String code = args.getOrDefault("product", "");
            if (!hasCategory(state.getJSONArray("categories"), code)) {
                return StubServer.failure("Produk tidak ditemukan");
            }
            JSONArray results = new JSONArray();
            JSONArray vouchers = state.getJSONArray("vouchers");
            for (int i = 0; i < vouchers.length(); i++) {
                JSONObject voucher = vouchers.getJSONObject(i);
                if (voucher.getBoolean("status") && voucher.getJSONObject("product").getString("id").equals(code)) {
                    results.put(voucher);
                }
            }
            return StubServer.results(results);
        });
        server.block("product_details", (args, user) -> {
            JSONObject voucher = findVoucher(state, args);
            if (voucher == null) return StubServer.failure("Produk tidak ditemukan");
            JSONObject details = new JSONObject(voucher.toString())
                    .put("total_transactions", sales(state, voucher.getInt("id"), user).length())
                    .put("total_reviews", reviews(state, voucher.getInt("id"), user).length());
            return StubServer.results(details);
        });
        server.block("voucher_transactions", (args, user) -> {
            JSONObject voucher = findVoucher(state, args);
            if (voucher == null) return StubServer.failure("Produk tidak ditemukan");
            return StubServer.page(sales(state, voucher.getInt("id"), user), state.getInt("catalogue_page_size"), args);
        });
        server.block("voucher_reviews", (args, user) -> {
            JSONObject voucher = findVoucher(state, args);
            if (voucher == null) return StubServer.failure("Produk tidak ditemukan");
            return StubServer.page(reviews(state, voucher.getInt("id"), user), state.getInt("catalogue_page_size"), args);
        });
    }

    /** Whether a category (at any depth) has this key. */
    private static boolean hasCategory(JSONArray categories, String key) throws JSONException {
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            if (category.getString("key").equals(key) || hasCategory(category.getJSONArray("subcategories"), key)) {
                return true;
            }
        }
        return false;
    }

    /** The voucher whose id is args "id", while it is on sale; else null. */
    private static JSONObject findVoucher(JSONObject state, Map<String, String> args) throws JSONException {
        JSONArray vouchers = state.getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            JSONObject voucher = vouchers.getJSONObject(i);
            if (String.valueOf(voucher.getInt("id")).equals(args.get("id")) && voucher.getBoolean("status")) {
                return voucher;
            }
        }
        return null;
    }

    /** The voucher's finished sales, newest first, with the buyer's phone and customer id masked. */
    private static JSONArray sales(JSONObject state, int voucherId, JSONObject user) throws JSONException {
        JSONArray sales = new JSONArray();
        JSONArray transactions = state.optJSONArray("transactions");
        for (int i = transactions == null ? -1 : transactions.length() - 1; i >= 0; i--) {
            JSONObject transaction = transactions.getJSONObject(i);
            if (transaction.getJSONObject("voucher").getInt("id") != voucherId || !transaction.getBoolean("is_success")) {
                continue;
            }
            String buyer = transaction.optString("user");
            sales.put(new JSONObject()
                    .put("is_user", user != null && user.getString("username").equals(buyer))
                    .put("name", userName(state, buyer))
                    .put("phone", StubServer.maskPhone(transaction.getString("phone")))
                    .put("customer_id", StubServer.maskPhone(transaction.getString("customer_id")))
                    .put("date", transaction.getString("date")));
        }
        return sales;
    }

    private static JSONArray reviews(JSONObject state, int voucherId, JSONObject user) throws JSONException {
        JSONArray reviews = new JSONArray();
        JSONArray all = state.getJSONArray("voucher_reviews");
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (review.getInt("voucher_id") != voucherId) continue;
            reviews.put(new JSONObject()
                    .put("is_user", user != null && user.getString("username").equals(review.getString("user")))
                    .put("name", review.getString("name"))
                    .put("phone", StubServer.maskPhone(review.getString("phone")))
                    .put("message", review.getString("message"))
                    .put("date", review.getString("date")));
        }
        return reviews;
    }

    private static String userName(JSONObject state, String username) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) {
                return users.getJSONObject(i).getString("name");
            }
        }
        return username;
    }
}
