package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * The stand-in's order area: the blocks {@code products} (the category tree), {@code payments},
 * {@code vouchers_by_id}, {@code customer_info} (the customer check) and {@code shipping_costs};
 * the endpoints {@code order} and {@code product_choice} (where a transaction's product choice is
 * posted). It reads {@code categories}, {@code vouchers}, {@code payments}, {@code couriers},
 * {@code customers} (who the customer check and bill inquiries know) and {@code regional}; an
 * order adds to {@code transactions} and takes a balance payment from the user's balance.
 */
class OrderApi {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static void register(StubServer server) {
        JSONObject state = server.state();
        server.block("products", (args, user) -> StubServer.results(state.getJSONArray("categories")));
        server.block("payments", (args, user) -> StubServer.results(state.getJSONArray("payments")));
        server.block("vouchers_by_id", (args, user) -> {
            JSONArray results = new JSONArray();
            for (String id : args.getOrDefault("id", "").split(",")) {
                JSONObject voucher = id.trim().matches("\\d+") ? voucher(state, Integer.parseInt(id.trim())) : null;
                if (voucher != null && voucher.getBoolean("status")) results.put(voucher);
            }
            return results.length() == 0 ? StubServer.failure("Produk tidak ditemukan") : StubServer.results(results);
        });
        server.block("customer_info", (args, user) -> {
            JSONObject voucher = voucher(state, number(args.get("voucher_id")));
            if (voucher == null) return StubServer.failure("Produk tidak ditemukan");
            JSONObject customer = customer(state, voucher, args.getOrDefault("customer_id", "").trim());
            String result = customer == null ? "<font color=\"#C62828\">ID pelanggan tidak ditemukan</font>"
                    : "<b>" + customer.getString("name") + "</b><br/>" + customer.optString("info");
            return new JSONObject().put("success", true).put("result", result).put("timeout", state.getInt("customer_info_timeout"));
        });
        server.block("shipping_costs", (args, user) -> {
            JSONObject voucher = voucher(state, number(args.get("voucher_id")));
            if (voucher == null || voucher.getInt("mode") == 0) return StubServer.failure("Produk tidak dikirim");
            int quantity = number(args.get("quantity"));
            if (quantity < voucher.getInt("min_quantity") || quantity > voucher.getInt("max_quantity")) {
                return StubServer.failure("Jumlah harus " + voucher.getInt("min_quantity") + " sampai " + voucher.getInt("max_quantity"));
            }
            int provinceId = number(args.get("province_id"));
            if (place(state, provinceId, number(args.get("city_id"))) == null) return StubServer.failure("Alamat tujuan tidak dikenal");
            JSONArray results = new JSONArray();
            JSONArray couriers = state.getJSONArray("couriers");
            for (int i = 0; i < couriers.length(); i++) {
                JSONObject courier = couriers.getJSONObject(i);
                int cost = shippingCost(courier, voucher, quantity, provinceId);
                long total = (long) voucher.getInt("price") * quantity + cost;
                results.put(new JSONObject().put("id", courier.getString("id")).put("name", courier.getString("name"))
                        .put("cost", cost).put("cost_str", AccountApi.rupiah(cost)).put("etd", courier.getString("etd"))
                        .put("payment_amount", total).put("payment_amount_str", AccountApi.rupiah(total)));
            }
            return StubServer.results(results);
        });
        server.endpoint("order", (form, user) -> order(state, form, user));
        server.endpoint("product_choice", (form, user) -> productChoice(state, form, user));
    }

    /**
     * The transaction_details results for the order sheet's bill check ({@code is_inquiry_check}):
     * the stored transaction with its bill rows grouped by section as {@code content_details.body}.
     * A bill already paid has no ppob_product left, so the sheet opens the transaction instead.
     */
    static JSONObject inquiryResults(JSONObject stored) throws JSONException {
        JSONObject results = new JSONObject(stored.toString());
        results.remove("user");
        results.remove("inquiry_details");
        results.remove("content_details");
        if (stored.has("inquiry_details")) {
            results.put("content_details", new JSONObject().put("body", stored.getJSONObject("inquiry_details")));
        }
        return results;
    }

    private static JSONObject order(JSONObject state, Map<String, String> form, JSONObject user) throws JSONException {
        if (user == null) return StubServer.failure("Silakan login terlebih dahulu");
        JSONObject voucher = voucher(state, number(form.get("voucher_id")));
        if (voucher == null) return StubServer.failure("Produk tidak ditemukan");
        if (!voucher.getBoolean("status")) return refused("Produk sedang gangguan, silakan pilih produk lain");
        JSONObject category = category(state.getJSONArray("categories"), voucher.getJSONObject("product").getString("id"));
        int quantity = number(form.getOrDefault("quantity", "1"));
        if (quantity < voucher.getInt("min_quantity") || quantity > voucher.getInt("max_quantity")) {
            return refused("Jumlah harus " + voucher.getInt("min_quantity") + " sampai " + voucher.getInt("max_quantity"));
        }
        String customerId = form.getOrDefault("id_plgn", "").trim();
        String phone = form.getOrDefault("phone", "").replaceAll("\\D", "");
        if (category != null && !category.isNull("customer_id_label") && customerId.isEmpty()) {
            return refused(category.getString("customer_id_label") + " harus diisi");
        }
        if ((category == null || category.getBoolean("phone_required") || voucher.getInt("mode") != 0) && phone.length() < 10) {
            return refused("Nomor HP tidak valid");
        }
        String paymentId = form.getOrDefault("payment", "");
        JSONObject payment = payment(state, paymentId.isEmpty() ? "balance" : paymentId);
        if (payment == null || !payment.optBoolean("enabled", true)) return refused("Metode pembayaran tidak tersedia");

        if (voucher.optBoolean("inquiry")) return inquiry(state, user, voucher, payment, customerId, phone);

        long amount = (long) voucher.getInt("price") * quantity;
        JSONObject customer = null;
        if (isBill(state, voucher)) {
            customer = customer(state, voucher, customerId);
            if (customer == null || customer.optBoolean("paid")) return refused("Tagihan tidak ditemukan atau sudah dibayar");
            amount += customer.getLong("bill");
        }
        JSONObject shipping = null;
        if (voucher.getInt("mode") != 0) {
            JSONObject courier = find(state.getJSONArray("couriers"), "id", form.getOrDefault("shipping[courier_id]", ""));
            int provinceId = number(form.get("shipping[province_id]"));
            JSONObject[] place = place(state, provinceId, number(form.get("shipping[city_id]")));
            if (courier == null) return refused("Kurir tidak tersedia");
            if (place == null || form.getOrDefault("shipping[name]", "").trim().isEmpty()
                    || form.getOrDefault("shipping[address]", "").trim().isEmpty()) {
                return refused("Alamat pengiriman tidak lengkap");
            }
            int cost = shippingCost(courier, voucher, quantity, provinceId);
            amount += cost;
            shipping = new JSONObject().put("from", new JSONObject(voucher.getJSONObject("origin").toString()))
                    .put("to", new JSONObject().put("name", form.get("shipping[name]")).put("phone", form.getOrDefault("shipping[phone]", phone))
                            .put("province_id", provinceId).put("province", place[0].getString("name"))
                            .put("city_id", place[1].getInt("id")).put("city", place[1].getString("name"))
                            .put("postal_code", form.getOrDefault("shipping[postal_code]", "")).put("address", form.get("shipping[address]")))
                    .put("courier", new JSONObject().put("id", courier.getString("id")).put("name", courier.getString("name"))
                            .put("cost", AccountApi.rupiah(cost)).put("etd", courier.getString("etd")))
                    .put("awb_number", "").put("delivery_status", "packing");
        }

        boolean byBalance = payment.getString("id").equals("balance");
        if (byBalance && user.getLong("balance") < amount) return refused("Saldo Anda tidak mencukupi");
        JSONObject trx = newTransaction(state, user, voucher, payment, customerId, phone, quantity);
        if (shipping != null) trx.put("shipping", shipping);
        if (byBalance) {
            AccountApi.addHistory(state, user, -amount, voucher.getString("name") + " ke " + (customerId.isEmpty() ? phone : customerId));
            trx.put("original_amount", AccountApi.rupiah(amount));
            paid(state, user, trx, voucher, customer, form.get("_host"));
        } else {
            // a bank transfer is told apart by a unique code added to the amount
            trx.put("original_amount", AccountApi.rupiah(amount + trx.getInt("id") % 1000))
                    .put("status", "Menunggu Pembayaran").put("is_waiting_payment", true)
                    .put("expired_time", LocalDateTime.now().plusDays(1).format(STAMP));
            if (payment.optJSONObject("account") != null) trx.put("bank_account", payment.getJSONObject("account"));
        }
        return new JSONObject().put("success", true).put("status", true).put("message", "Transaksi berhasil dibuat")
                .put("results", new JSONObject().put("id", trx.getInt("id")));
    }

    /** A bill check: finds the customer's bill and keeps it with the voucher that pays it. */
    private static JSONObject inquiry(JSONObject state, JSONObject user, JSONObject voucher, JSONObject payment,
                                      String customerId, String phone) throws JSONException {
        JSONObject customer = customer(state, voucher, customerId);
        if (customer == null) return refused("ID pelanggan tidak ditemukan");
        if (customer.optBoolean("paid")) return refused("Tagihan " + customerId + " sudah lunas");
        JSONObject payVoucher = voucher(state, voucher.getInt("bill_voucher_id"));
        long bill = customer.getLong("bill"), admin = payVoucher.getInt("price"), total = bill + admin;
        JSONObject ppob = new JSONObject(payVoucher.toString()).put("price", total).put("price_str", AccountApi.rupiah(total));
        JSONArray who = new JSONArray().put(row("Nama", customer.getString("name"))).put(row("ID Pelanggan", customerId))
                .put(row("Tarif/Daya", customer.optString("info")));
        JSONArray what = new JSONArray().put(row("Periode", customer.optString("period"))).put(row("Tagihan", AccountApi.rupiah(bill)))
                .put(row("Admin", AccountApi.rupiah(admin)));
        JSONArray rows = new JSONArray();
        for (JSONArray part : new JSONArray[]{who, what}) {
            for (int i = 0; i < part.length(); i++) rows.put(part.get(i));
        }
        JSONObject trx = newTransaction(state, user, voucher, payment, customerId, phone, 1)
                .put("status", "Tagihan Ditemukan").put("is_success", true).put("original_amount", AccountApi.rupiah(0))
                .put("ppob_product", ppob).put("content_details", rows)
                .put("inquiry_details", new JSONObject().put("Pelanggan", who).put("Tagihan", what));
        return new JSONObject().put("success", true).put("status", true).put("message", "Tagihan ditemukan")
                .put("results", new JSONObject().put("id", trx.getInt("id")).put("is_inquiry", true)
                        .put("progress_message", "Tagihan " + customerId + " ditemukan"));
    }

    /**
     * A successful payment: the transaction is in process until its next check, or done at its
     * first one when a product is still to be chosen (it then succeeds with its serial number,
     * TransactionApi), a paid bill closed, a product choice offered.
     */
    private static void paid(JSONObject state, JSONObject user, JSONObject trx, JSONObject voucher, JSONObject customer, String host)
            throws JSONException {
        trx.put("status", "Proses").put("is_in_process", true)
                .put("checks_in_process", voucher.has("choices") ? 0 : 1);
        if (customer != null) {
            customer.put("paid", true);
            JSONArray all = state.getJSONArray("transactions");
            for (int i = 0; i < all.length(); i++) {
                JSONObject other = all.getJSONObject(i);
                if (other.optString("user").equals(user.getString("username")) && other.has("ppob_product")
                        && other.getString("customer_id").equals(customer.getString("customer_id"))) {
                    other.remove("ppob_product");
                }
            }
        }
        JSONObject choices = voucher.optJSONObject("choices");
        if (choices != null) {
            JSONArray items = new JSONArray();
            for (int i = 0; i < choices.getJSONArray("items").length(); i++) {
                JSONObject item = voucher(state, choices.getJSONArray("items").getInt(i));
                items.put(new JSONObject().put("id", String.valueOf(item.getInt("id"))).put("name", item.getString("name"))
                        .put("description", item.optString("description")).put("price", item.getString("price_str")));
            }
            trx.put("product_choices", new JSONObject().put("title", choices.getString("title"))
                    .put("message", choices.optString("message")).put("items", items).put("button", choices.getJSONObject("button"))
                    .put("url", "http://" + host + "/api/v2/product_choice"));
        }
    }

    /**
     * Claims the item picked for a paid transaction: a new transaction for it, paid by the first
     * one. An item out of stock answers a warning to show; a choice already used is refused.
     */
    private static JSONObject productChoice(JSONObject state, Map<String, String> form, JSONObject user) throws JSONException {
        if (user == null) return StubServer.failure("Silakan login terlebih dahulu");
        JSONObject trx = null;
        JSONArray all = state.optJSONArray("transactions");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (String.valueOf(t.getInt("id")).equals(form.get("transaction_id")) && t.optString("user").equals(user.getString("username"))) trx = t;
        }
        if (trx == null) return StubServer.failure("Transaksi tidak ditemukan");
        JSONObject choices = trx.optJSONObject("product_choices");
        if (choices == null) return StubServer.failure("Pilihan untuk transaksi ini sudah digunakan");
        if (find(choices.getJSONArray("items"), "id", form.getOrDefault("id", "")) == null) return StubServer.failure("Item tidak ditemukan");
        JSONObject item = voucher(state, number(form.get("id")));
        if (!item.getBoolean("status")) {
            return new JSONObject().put("success", true)
                    .put("message", new JSONArray().put(item.getString("name") + " sedang kosong, silakan pilih item lain").put(4));
        }
        JSONObject claimed = newTransaction(state, user, item, trx.getJSONObject("payment"), trx.getString("customer_id"), trx.getString("phone"), 1)
                .put("original_amount", AccountApi.rupiah(0));
        paid(state, user, claimed, item, null, form.get("_host"));
        trx.remove("product_choices");
        return new JSONObject().put("success", true).put("transaction_id", claimed.getInt("id"));
    }

    private static JSONObject newTransaction(JSONObject state, JSONObject user, JSONObject voucher, JSONObject payment,
                                             String customerId, String phone, int quantity) throws JSONException {
        JSONArray all = state.optJSONArray("transactions");
        if (all == null) state.put("transactions", all = new JSONArray());
        int id = 1001;
        for (int i = 0; i < all.length(); i++) id = Math.max(id, all.getJSONObject(i).getInt("id") + 1);
        int grams = voucher.getInt("weight") * quantity;
        JSONObject trx = new JSONObject().put("id", id).put("user", user.getString("username")).put("image", "")
                .put("product", new JSONObject(voucher.getJSONObject("product").toString()))
                .put("provider", new JSONObject(voucher.getJSONObject("provider").toString()))
                .put("voucher", new JSONObject().put("id", voucher.getInt("id")).put("name", voucher.getString("name")))
                .put("payment", new JSONObject().put("id", payment.getString("id")).put("logo", payment.optString("logo")).put("name", payment.getString("name")))
                .put("weight", grams == 0 ? "" : grams + " gram").put("customer_id", customerId).put("phone", phone)
                .put("original_amount", "").put("price_str", voucher.getString("price_str")).put("date", LocalDateTime.now().format(STAMP))
                .put("status", "Diproses").put("sn", "").put("expired_time", "").put("quantity", quantity)
                .put("is_success", false).put("is_in_process", false).put("is_waiting_payment", false)
                .put("is_refund", false).put("is_expired", false).put("shipping", JSONObject.NULL);
        all.put(trx);
        return trx;
    }

    /** Base cost, plus each started kilogram past the first, plus a fee outside the origin's province. */
    private static int shippingCost(JSONObject courier, JSONObject voucher, int quantity, int provinceId) throws JSONException {
        int kilograms = Math.max(1, (voucher.getInt("weight") * quantity + 999) / 1000);
        int cost = courier.getInt("base") + courier.getInt("per_kg") * (kilograms - 1);
        return provinceId == voucher.getJSONObject("origin").getInt("province_id") ? cost : cost + courier.getInt("other_province");
    }

    /** Whether the voucher pays a bill that an inquiry voucher of its category looks up. */
    private static boolean isBill(JSONObject state, JSONObject voucher) throws JSONException {
        JSONArray vouchers = state.getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            if (vouchers.getJSONObject(i).optInt("bill_voucher_id") == voucher.getInt("id")) return true;
        }
        return false;
    }

    private static JSONObject customer(JSONObject state, JSONObject voucher, String customerId) throws JSONException {
        JSONArray customers = state.getJSONArray("customers");
        String product = voucher.getJSONObject("product").getString("id");
        for (int i = 0; i < customers.length(); i++) {
            JSONObject customer = customers.getJSONObject(i);
            if (customer.getString("product").equals(product) && customer.getString("customer_id").equals(customerId)) return customer;
        }
        return null;
    }

    /** The province and city, if the city is in the province (or the state has no regional list). */
    private static JSONObject[] place(JSONObject state, int provinceId, int cityId) throws JSONException {
        JSONArray regional = state.optJSONArray("regional");
        if (regional == null) {
            return new JSONObject[]{new JSONObject().put("name", ""), new JSONObject().put("id", cityId).put("name", "")};
        }
        JSONObject province = find(regional, "id", String.valueOf(provinceId));
        JSONObject city = province == null ? null : find(province.getJSONArray("cities"), "id", String.valueOf(cityId));
        return city == null ? null : new JSONObject[]{province, city};
    }

    /** The category with this key, at any depth; or null. */
    private static JSONObject category(JSONArray categories, String key) throws JSONException {
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            if (category.getString("key").equals(key)) return category;
            JSONObject child = category(category.getJSONArray("subcategories"), key);
            if (child != null) return child;
        }
        return null;
    }

    private static JSONObject voucher(JSONObject state, int id) throws JSONException {
        return find(state.getJSONArray("vouchers"), "id", String.valueOf(id));
    }

    private static JSONObject payment(JSONObject state, String id) throws JSONException {
        return find(state.getJSONArray("payments"), "id", id);
    }

    /** The first object whose field, as text, equals value; or null. */
    private static JSONObject find(JSONArray list, String field, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).get(field).toString().equals(value)) return list.getJSONObject(i);
        }
        return null;
    }

    private static JSONArray row(String label, String value) {
        return new JSONArray().put(label).put(value);
    }

    private static JSONObject refused(String message) throws JSONException {
        return new JSONObject().put("success", true).put("status", false).put("message", message);
    }

    private static int number(String text) {
        return text != null && text.trim().matches("\\d{1,9}") ? Integer.parseInt(text.trim()) : 0;
    }
}
