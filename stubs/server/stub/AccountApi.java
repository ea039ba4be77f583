/*
 * Registers handlers that read and change one shared JSON state object in place. Each handler gets
 * the request's arguments and the user object (null when signed out) and returns a result, a
 * failure or a page. Every handler except forgot-password sends a signed-out caller the same login
 * failure. Form amounts count only when they are 1 to 12 digits; any other text counts as 0. New
 * deposit and history ids are one more than the last row's id, or 1 when the array is empty.
 * Balance moves go through addHistory, which changes the user's balance and adds a row to
 * balance_history in the same step.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in's account area: the {@code account}, {@code balance}, {@code balance_history},
 * {@code transactions}, {@code deposit} and {@code deposit_details} blocks, and the endpoints
 * send-balance, deposit, forgot-password, change-password, pin-trx and logout-devices.
 * State: the users' balance, password, token, type, registered_date and pin_trx fields;
 * {@code balance_history} (rows per user, amounts as numbers), {@code deposits},
 * {@code deposit_limits}; it reads {@code transactions} and {@code payments}.
 * Other areas that move a balance call {@link #addHistory}.
 */
class AccountApi {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    static void register(StubServer server) {
        JSONObject state = server.state();

        server.block("account", (args, user) -> user == null ? signedOut() : StubServer.results(account(state, user)));
        server.block("balance", (args, user) -> user == null ? signedOut() : StubServer.results(new JSONObject()
                .put("balance", user.getLong("balance")).put("balance_str", rupiah(user.getLong("balance")))));

        server.block("balance_history", (args, user) -> {
            if (user == null) return signedOut();
            String type = args.getOrDefault("jenis", "");
            JSONArray rows = new JSONArray();
            JSONArray all = state.getJSONArray("balance_history");
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject row = all.getJSONObject(i);
                if (!own(row, user) || (type.equals("debet") && row.getLong("debet") == 0)
                        || (type.equals("kredit") && row.getLong("kredit") == 0) || !inRange(row.getString("tanggal"), args)) {
                    continue;
                }
                rows.put(new JSONObject().put("id", row.getInt("id"))
                        .put("debet", row.getLong("debet") == 0 ? "" : rupiah(row.getLong("debet")))
                        .put("kredit", row.getLong("kredit") == 0 ? "" : rupiah(row.getLong("kredit")))
                        .put("saldo_akhir", rupiah(row.getLong("saldo_akhir")))
                        .put("keterangan", row.getString("keterangan"))
                        .put("tanggal", row.getString("tanggal")));
            }
            return StubServer.page(rows, state.getInt("balance_history_page_size"), args);
        });

        server.block("transactions", (args, user) -> {
            if (user == null) return signedOut();
            String status = args.getOrDefault("status", "all");
            String product = args.getOrDefault("product", "");
            String customer = args.getOrDefault("customer_id", "");
            JSONArray rows = new JSONArray();
            JSONArray all = state.optJSONArray("transactions") == null ? new JSONArray() : state.getJSONArray("transactions");
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject trx = all.getJSONObject(i);
                if (own(trx, user) && hasStatus(trx, status)
                        && (product.isEmpty() || product.equals(trx.getJSONObject("product").getString("id")))
                        && trx.optString("customer_id").contains(customer) && inRange(trx.optString("date"), args)) {
                    rows.put(trx);
                }
            }
            return StubServer.page(rows, state.getInt("transactions_page_size"), args);
        });

        server.block("deposit", (args, user) -> {
            if (user == null) return signedOut();
            JSONArray methods = new JSONArray();
            for (JSONObject method : depositMethods(state)) {
                methods.put(new JSONObject().put("id", method.getString("id")).put("name", method.getString("name")));
            }
            JSONArray history = new JSONArray();
            JSONArray deposits = state.getJSONArray("deposits");
            for (int i = deposits.length() - 1; i >= 0 && history.length() < 10; i--) {
                if (own(deposits.getJSONObject(i), user)) history.put(deposit(state, deposits.getJSONObject(i)));
            }
            JSONObject limits = state.getJSONObject("deposit_limits");
            return StubServer.results(new JSONObject().put("min", limits.getLong("min")).put("max", limits.getLong("max"))
                    .put("min_str", rupiah(limits.getLong("min"))).put("max_str", rupiah(limits.getLong("max")))
                    .put("methods", methods).put("history", history));
        });

        server.block("deposit_details", (args, user) -> {
            if (user == null) return signedOut();
            JSONObject found = findDeposit(state, user, args.getOrDefault("id", ""));
            return found == null ? StubServer.failure("Deposit not found") : StubServer.results(deposit(state, found));
        });

        server.endpoint("deposit", (form, user) -> {
            if (user == null) return signedOut();
            JSONObject limits = state.getJSONObject("deposit_limits");
            long amount = number(form.getOrDefault("amount", ""));
            if (amount < limits.getLong("min") || amount > limits.getLong("max")) {
                return StubServer.failure("The amount must be between " + rupiah(limits.getLong("min")) + " and " + rupiah(limits.getLong("max")));
            }
            JSONObject method = null;
            for (JSONObject candidate : depositMethods(state)) {
                if (candidate.getString("id").equals(form.getOrDefault("method", ""))) method = candidate;
            }
            if (method == null) return StubServer.failure("Choose a payment method");
            JSONArray deposits = state.getJSONArray("deposits");
            int id = deposits.length() == 0 ? 1 : deposits.getJSONObject(deposits.length() - 1).getInt("id") + 1;
            LocalDateTime now = LocalDateTime.now();
            deposits.put(new JSONObject().put("id", id).put("user", user.getString("username")).put("amount", amount)
                    .put("unique_code", 100 + id % 900).put("method", method.getString("id")).put("status", "waiting")
                    .put("date", now.format(STAMP)).put("expired", now.plusDays(1).format(STAMP)));
            return StubServer.results(new JSONObject().put("id", id))
                    .put("message", "Deposit request #" + id + " was made; please transfer the exact amount");
        });

        server.endpoint("send-balance", (form, user) -> {
            if (user == null) return signedOut();
            JSONObject receiver = findUser(state, form.getOrDefault("receiver", ""));
            long amount = number(form.getOrDefault("amount", ""));
            if (receiver == null) return StubServer.failure("User " + form.get("receiver") + " was not found");
            if (receiver == user) return StubServer.failure("You cannot send balance to yourself");
            if (amount < 1000) return StubServer.failure("The least you can send is " + rupiah(1000));
            if (!user.getString("password").equals(form.getOrDefault("user_password", ""))) {
                return StubServer.failure("Your password is wrong");
            }
            if (user.getLong("balance") < amount) return StubServer.failure("Your balance is not enough");
            String note = form.getOrDefault("note", "").trim();
            String suffix = note.isEmpty() ? "" : " (" + note + ")";
            addHistory(state, user, -amount, "Send balance to " + receiver.getString("username") + suffix);
            addHistory(state, receiver, amount, "Balance from " + user.getString("username") + suffix);
            return done(rupiah(amount) + " was sent to " + receiver.getString("name"));
        });

        server.endpoint("forgot-password", (form, user) -> {
            JSONObject found = findUser(state, form.getOrDefault("user", "").trim());
            if (found == null) return StubServer.failure("No account has that username or email");
            return done("A link to reset your password was sent to " + found.getString("email"));
        });

        server.endpoint("change-password", (form, user) -> {
            if (user == null) return signedOut();
            String password = form.getOrDefault("new_password", "");
            if (!user.getString("password").equals(form.getOrDefault("old_password", ""))) {
                return StubServer.failure("Your current password is wrong");
            }
            if (password.length() < 6) return StubServer.failure("The new password needs at least 6 characters");
            user.put("password", password);
            return done("Your password has been changed");
        });

        server.endpoint("pin-trx", (form, user) -> {
            if (user == null) return signedOut();
            String pin = form.getOrDefault("pin", "");
            if (!user.getString("password").equals(form.getOrDefault("password", ""))) {
                return StubServer.failure("Your password is wrong");
            }
            if (!pin.matches("\\d{4,6}")) return StubServer.failure("The PIN must be 4 to 6 digits");
            user.put("pin_trx", pin);
            return done("Your transaction PIN has been saved");
        });

        server.endpoint("logout-devices", (form, user) -> {
            if (user == null) return signedOut();
            if (!user.getString("password").equals(form.getOrDefault("password", ""))) {
                return StubServer.failure("Your password is wrong");
            }
            String token = "tok-" + user.getString("username") + "-" + UUID.randomUUID();
            user.put("token", token);
            return StubServer.results(new JSONObject().put("token", token))
                    .put("message", "Every other device has been signed out");
        });
    }

    /** Moves a user's balance by change (negative = out) and writes the history row. */
    static void addHistory(JSONObject state, JSONObject user, long change, String description) throws JSONException {
        long balance = user.getLong("balance") + change;
        user.put("balance", balance);
        JSONArray history = state.getJSONArray("balance_history");
        int id = history.length() == 0 ? 1 : history.getJSONObject(history.length() - 1).getInt("id") + 1;
        history.put(new JSONObject().put("id", id).put("user", user.getString("username"))
                .put("debet", change < 0 ? -change : 0).put("kredit", change > 0 ? change : 0).put("saldo_akhir", balance)
                .put("keterangan", description).put("tanggal", LocalDateTime.now().format(STAMP)));
    }

    /** Rupiah text, e.g. "Rp 150.000". */
    static String rupiah(long amount) {
        return "Rp " + NumberFormat.getNumberInstance(new Locale("in", "ID")).format(amount);
    }

    /** Whether the user has passed every verification the server requires. */
    static boolean verified(JSONObject state, JSONObject user) {
        JSONObject required = state.optJSONObject("verification_required");
        for (String kind : new String[]{"phone", "email", "ktp"}) {
            if ((required == null ? !kind.equals("ktp") : required.optBoolean(kind)) && !user.optBoolean(kind + "_verified")) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject account(JSONObject state, JSONObject user) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        int index = 0;
        while (users.getJSONObject(index) != user) index++;
        boolean verified = verified(state, user);
        int transactions = 0;
        JSONArray all = state.optJSONArray("transactions");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (own(all.getJSONObject(i), user)) transactions++;
        }
        return new JSONObject().put("id", user.optInt("id", index + 1))
                .put("username", user.getString("username")).put("name", user.getString("name"))
                .put("email", user.getString("email")).put("phone", user.getString("phone"))
                .put("balance", user.getLong("balance")).put("balance_str", rupiah(user.getLong("balance")))
                .put("gender", user.optString("gender").equals("female") ? "Perempuan" : "Laki-laki")
                .put("address", user.optString("address"))
                .put("status", verified ? "Terverifikasi" : "Belum Terverifikasi")
                .put("type", user.optString("type", "Member"))
                .put("registered_date", user.optString("registered_date"))
                .put("total_transactions", transactions);
    }

    /** A deposit as the app shows it: the amount to transfer carries the unique code. */
    private static JSONObject deposit(JSONObject state, JSONObject stored) throws JSONException {
        long transfer = stored.getLong("amount") + stored.getInt("unique_code");
        JSONObject method = new JSONObject().put("id", stored.getString("method")).put("name", stored.getString("method"));
        JSONObject account = null;
        JSONArray payments = state.optJSONArray("payments");
        for (int i = 0; payments != null && i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            if (payment.getString("id").equals(stored.getString("method"))) {
                method.put("name", payment.getString("name"));
                account = payment.optJSONObject("account");
            }
        }
        String status = stored.getString("status");
        return new JSONObject().put("id", stored.getInt("id"))
                .put("amount_str", rupiah(stored.getLong("amount")))
                .put("transfer_amount", transfer).put("transfer_amount_str", rupiah(transfer))
                .put("method", method).put("account", account == null ? JSONObject.NULL : account)
                .put("status", status.equals("paid") ? "Paid" : status.equals("waiting") ? "Waiting for payment" : "Cancelled")
                .put("is_paid", status.equals("paid")).put("is_waiting", status.equals("waiting"))
                .put("date", stored.getString("date")).put("expired", stored.getString("expired"));
    }

    private static Iterable<JSONObject> depositMethods(JSONObject state) throws JSONException {
        java.util.List<JSONObject> methods = new java.util.ArrayList<>();
        JSONArray payments = state.optJSONArray("payments");
        for (int i = 0; payments != null && i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            if (payment.optBoolean("enabled") && payment.optJSONObject("account") != null) methods.add(payment);
        }
        return methods;
    }

    private static JSONObject findDeposit(JSONObject state, JSONObject user, String id) throws JSONException {
        JSONArray deposits = state.getJSONArray("deposits");
        for (int i = 0; i < deposits.length(); i++) {
            JSONObject deposit = deposits.getJSONObject(i);
            if (own(deposit, user) && String.valueOf(deposit.getInt("id")).equals(id)) return deposit;
        }
        return null;
    }

    /** A user by username or email, or null. */
    private static JSONObject findUser(JSONObject state, String name) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!name.isEmpty() && (name.equalsIgnoreCase(user.getString("username")) || name.equalsIgnoreCase(user.getString("email")))) {
                return user;
            }
        }
        return null;
    }

    private static boolean hasStatus(JSONObject trx, String status) {
        boolean ok = trx.optBoolean("is_success"), ip = trx.optBoolean("is_in_process"), wp = trx.optBoolean("is_waiting_payment");
        switch (status) {
            case "ok": return ok;
            case "ip": return ip;
            case "wp": return wp;
            case "cl": return !ok && !ip && !wp;
            default: return true;
        }
    }

    /** Whether a stamp ("yyyy-MM-dd…" or "dd-MM-yyyy…") is within args dari_tanggal..ke_tanggal (dd-MM-yyyy). */
    private static boolean inRange(String stamp, Map<String, String> args) {
        String from = args.getOrDefault("dari_tanggal", ""), to = args.getOrDefault("ke_tanggal", "");
        if (from.isEmpty() && to.isEmpty()) return true;
        try {
            LocalDate day = stamp.matches("\\d{4}-\\d{2}-\\d{2}.*") ? LocalDate.parse(stamp.substring(0, 10)) : LocalDate.parse(stamp.substring(0, 10), DAY);
            return (from.isEmpty() || !day.isBefore(LocalDate.parse(from, DAY))) && (to.isEmpty() || !day.isAfter(LocalDate.parse(to, DAY)));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean own(JSONObject row, JSONObject user) throws JSONException {
        return row.optString("user").equals(user.getString("username"));
    }

    private static long number(String text) {
        return text.matches("\\d{1,12}") ? Long.parseLong(text) : 0;
    }

    private static JSONObject signedOut() {
        return StubServer.failure("Please log in first");
    }

    private static JSONObject done(String message) throws JSONException {
        return new JSONObject().put("success", true).put("message", message);
    }
}
