package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The stand-in's transaction details: the {@code transaction_details}, {@code recaptcha_key},
 * {@code print_logo} and {@code payment_captcha} blocks, the endpoints {@code cancel_transaction},
 * {@code send-testimonial} and {@code send-feedback}, and the site path
 * {@code /payment/{payment}/trx/{id}} that confirms a bank transfer; the site pages of a
 * transaction and of a delivery's status. It reads {@code transactions}
 * (the order area adds them), {@code payments} and {@code users}; {@code received_transfers}
 * lists the transfers the bank has seen ({payment, amount}), which a confirmation looks for.
 * A transaction {@code is_in_process} is done once its {@code checks_in_process} looks are used up.
 */
class TransactionApi {

    /** Banks whose transfers are checked without a security code (as the app knows them). */
    private static final List<String> DIRECT_BANKS = Arrays.asList("bank_bca", "bank_bni", "bank_bri",
            "bank_mandiri", "bank_jatim", "bank_danamon", "bank_muamalat");
    /** The form field that carries a captcha's key next to the typed code. */
    private static final String CAPTCHA_FIELD = "captcha_key";
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer server) {
        JSONObject state = server.state();
        server.block("recaptcha_key", (args, user) ->
                new JSONObject().put("success", true).put("result", state.optString("recaptcha_site_key", "")));
        server.block("print_logo", (args, user) ->
                new JSONObject().put("success", true).put("result", state.optBoolean("print_logo", true)));

        server.block("transaction_details", (args, user) -> {
            JSONObject stored = user == null ? null : find(state, user, args.getOrDefault("id", ""));
            if (stored == null) return StubServer.failure("Transaction not found");
            if (stored.optBoolean("is_in_process")) progress(stored);
            if ("1".equals(args.get("is_inquiry_check"))) return StubServer.results(OrderApi.inquiryResults(stored));
            JSONObject results = new JSONObject(stored.toString());
            results.remove("user");
            results.remove("checks_in_process");
            JSONObject payment = payment(state, stored.getJSONObject("payment").getString("id"));
            if (stored.getBoolean("is_waiting_payment") && !results.has("bank_account")
                    && payment != null && payment.optJSONObject("account") != null) {
                results.put("bank_account", payment.getJSONObject("account"));
            }
            return StubServer.results(results);
        });

        server.block("payment_captcha", (args, user) -> {
            if (user == null) return StubServer.failure("Please log in again");
            JSONObject payment = payment(state, args.getOrDefault("payment", ""));
            if (payment == null || !payment.optBoolean("enabled")) return StubServer.failure("Unknown payment method");
            if (!state.optString("recaptcha_site_key").isEmpty() && args.getOrDefault("token", "").isEmpty()) {
                return StubServer.failure("The request could not be verified");
            }
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 5; i++) code.append(RANDOM.nextInt(10));
            String key = Long.toHexString(RANDOM.nextLong());
            state.getJSONObject("payment_captchas").put(key, new JSONObject()
                    .put("code", code.toString()).put("user", user.getString("username")).put("payment", payment.getString("id")));
            String token = Base64.getEncoder().encodeToString((CAPTCHA_FIELD + ":" + key).getBytes(StandardCharsets.UTF_8));
            return StubServer.results(new JSONObject().put("token", token)
                    .put("captcha", "data:image/png;base64," + Base64.getEncoder().encodeToString(picture(code.toString()))));
        });

        server.page("/akun/riwayat-transaksi/view/", (path, user) -> {
            if (user == null) return "<h3>Please log in</h3>";
            JSONObject trx = find(state, user, path.substring("/akun/riwayat-transaksi/view/".length()));
            return trx == null ? null : "<h3>Transaction #" + trx.getInt("id") + "</h3><p>" + trx.getJSONObject("voucher").getString("name")
                    + "</p><p>Status: " + trx.getString("status") + "</p><p>Total: " + trx.getString("original_amount") + "</p>";
        });
        server.page("/status-pengiriman/trx/", (path, user) -> {
            String[] parts = path.split("/");
            JSONArray all = state.getJSONArray("transactions");
            for (int i = 0; parts.length == 5 && i < all.length(); i++) {
                JSONObject shipping = all.getJSONObject(i).optJSONObject("shipping");
                if (String.valueOf(all.getJSONObject(i).getInt("id")).equals(parts[3]) && shipping != null
                        && shipping.getString("awb_number").equals(parts[4])) {
                    return "<h3>Delivery " + parts[4] + "</h3><p>" + shipping.getJSONObject("courier").getString("name")
                            + ": " + shipping.getString("delivery_status").replace('_', ' ') + "</p>";
                }
            }
            return null;
        });
        server.site("/payment/", (form, user) -> {
            if (user == null) return StubServer.failure("Please log in again");
            String[] path = form.get("_path").split("/");
            if (path.length != 5 || !path[3].equals("trx")) return StubServer.failure("Page not found");
            JSONObject trx = find(state, user, path[4]);
            if (trx == null) return StubServer.failure("Transaction not found");
            String paymentId = trx.getJSONObject("payment").getString("id");
            if (!trx.getBoolean("is_waiting_payment") || !paymentId.equals(path[2])) {
                return StubServer.failure("This transaction is not waiting for this payment");
            }
            if (!DIRECT_BANKS.contains(paymentId)) {
                JSONObject captchas = state.getJSONObject("payment_captchas");
                JSONObject captcha = captchas.optJSONObject(form.getOrDefault(CAPTCHA_FIELD, ""));
                if (captcha == null || !captcha.getString("user").equals(user.getString("username"))
                        || !captcha.getString("code").equalsIgnoreCase(form.getOrDefault("captcha", "").trim())) {
                    return StubServer.failure("The security code is incorrect");
                }
                captchas.remove(form.get(CAPTCHA_FIELD));
            }
            JSONArray transfers = state.getJSONArray("received_transfers");
            for (int i = 0; i < transfers.length(); i++) {
                JSONObject transfer = transfers.getJSONObject(i);
                if (transfer.getString("payment").equals(paymentId)
                        && transfer.getLong("amount") == digits(trx.getString("original_amount"))) {
                    transfers.remove(i);
                    trx.put("is_waiting_payment", false).put("is_success", true).put("status", "Sukses")
                            .put("sn", serialNumber(trx));
                    return new JSONObject().put("success", true).put("message", "Your payment has been received");
                }
            }
            return StubServer.failure("Your payment has not been found yet");
        });

        server.endpoint("cancel_transaction", (form, user) -> {
            if (user == null) return StubServer.failure("Please log in again");
            JSONObject trx = find(state, user, form.getOrDefault("id", ""));
            if (trx == null) return StubServer.failure("Transaction not found");
            if (!trx.getBoolean("is_waiting_payment")) return StubServer.failure("This transaction can no longer be cancelled");
            trx.put("is_waiting_payment", false).put("status", "Dibatalkan");
            return new JSONObject().put("success", true).put("message", "Transaction " + trx.getInt("id") + " has been cancelled");
        });

        server.endpoint("send-testimonial", (form, user) -> {
            if (user == null) return StubServer.failure("Please log in again");
            JSONObject trx = find(state, user, form.getOrDefault("transaction_id", ""));
            if (trx == null || !trx.getBoolean("is_success")) return StubServer.failure("Only a successful transaction can be reviewed");
            String message = form.getOrDefault("message", "").trim();
            if (message.length() < 2) return StubServer.failure("Write at least 2 characters");
            JSONArray all = state.getJSONArray("testimonials");
            long now = System.currentTimeMillis() / 1000;
            int lastId = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject testimonial = all.getJSONObject(i);
                lastId = Math.max(lastId, testimonial.optInt("id"));
                if (testimonial.optInt("transaction_id") == trx.getInt("id")) {
                    if (testimonial.getLong("timestamp") + 48 * 3600 < now) {
                        return StubServer.failure("A testimonial can only be changed within 48 hours");
                    }
                    testimonial.put("message", message);
                    return new JSONObject().put("success", true).put("message", "Your testimonial has been updated");
                }
            }
            all.put(new JSONObject().put("id", lastId + 1).put("user", user.getString("username"))
                    .put("transaction_id", trx.getInt("id")).put("name", user.getString("name"))
                    .put("phone", user.getString("phone")).put("message", message).put("is_published", true)
                    .put("timestamp", now).put("date", LocalDate.now().toString()));
            return new JSONObject().put("success", true).put("message", "Thank you for your testimonial");
        });

        server.endpoint("send-feedback", (form, user) -> {
            if (user == null) return StubServer.failure("Please log in again");
            String message = form.getOrDefault("message", "").trim();
            if (message.isEmpty()) return StubServer.failure("Write your message");
            JSONArray feedback = state.getJSONArray("feedback");
            feedback.put(new JSONObject().put("id", feedback.length() + 1).put("user", user.getString("username"))
                    .put("message", message).put("invoice_id", form.getOrDefault("invoice_id", "0"))
                    .put("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))));
            return new JSONObject().put("success", true).put("message", "Your message has been sent; we will answer soon");
        });
    }

    /** The testimonial block's answer for one transaction: the user's own testimonial, or false. */
    static JSONObject testimonialOf(JSONObject state, JSONObject user, String transactionId) throws JSONException {
        JSONArray all = state.getJSONArray("testimonials");
        for (int i = 0; user != null && i < all.length(); i++) {
            JSONObject stored = all.getJSONObject(i);
            if (String.valueOf(stored.optInt("transaction_id", -1)).equals(transactionId)
                    && stored.getString("user").equals(user.getString("username"))) {
                return StubServer.results(new JSONObject().put("id", stored.getInt("id")).put("name", stored.getString("name"))
                        .put("phone", StubServer.maskPhone(stored.getString("phone")))
                        .put("is_published", stored.getBoolean("is_published")).put("message", stored.getString("message"))
                        .put("timestamp", stored.getLong("timestamp")).put("date", stored.getString("date")));
            }
        }
        return StubServer.results(false);
    }

    /**
     * A transaction in process stays so while its {@code checks_in_process} last (each look at it
     * uses one), then the provider's answer arrives: it is done, with its serial number.
     */
    /** The serial number a finished transaction gets, in groups of four digits. */
    private static String serialNumber(JSONObject trx) throws JSONException {
        return String.format("%016d", trx.getInt("id") * 7919L).replaceAll("(\\d{4})(?=\\d)", "$1 ");
    }

    private static void progress(JSONObject trx) throws JSONException {
        int left = trx.optInt("checks_in_process");
        if (left > 0) {
            trx.put("checks_in_process", left - 1);
            return;
        }
        trx.remove("checks_in_process");
        trx.put("is_in_process", false).put("is_success", true).put("status", "Sukses")
                .put("sn", serialNumber(trx));
    }

    /** The user's transaction with this id, or null. */
    private static JSONObject find(JSONObject state, JSONObject user, String id) throws JSONException {
        JSONArray all = state.optJSONArray("transactions");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject trx = all.getJSONObject(i);
            if (String.valueOf(trx.getInt("id")).equals(id) && trx.optString("user").equals(user.getString("username"))) {
                return trx;
            }
        }
        return null;
    }

    private static JSONObject payment(JSONObject state, String id) throws JSONException {
        JSONArray payments = state.optJSONArray("payments");
        for (int i = 0; payments != null && i < payments.length(); i++) {
            if (payments.getJSONObject(i).getString("id").equals(id)) return payments.getJSONObject(i);
        }
        return null;
    }

    private static long digits(String text) {
        String digits = text.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** 3x5 dot shapes of the digits 0-9, row by row. */
    private static final String[] GLYPHS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    /** The code drawn as a PNG, black dots on white, without needing any font. */
    private static byte[] picture(String code) {
        int scale = 6, width = (code.length() * 4 + 1) * scale, height = 7 * scale;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, 0xFFFFFF);
        for (int c = 0; c < code.length(); c++) {
            String glyph = GLYPHS[code.charAt(c) - '0'];
            for (int dot = 0; dot < 15; dot++) {
                if (glyph.charAt(dot) != '1') continue;
                int left = (c * 4 + 1 + dot % 3) * scale, top = (1 + dot / 3) * scale;
                for (int x = 0; x < scale; x++) for (int y = 0; y < scale; y++) image.setRGB(left + x, top + y, 0x202020);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }
}
