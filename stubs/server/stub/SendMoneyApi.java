package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in's send money (bank transfer) block, {@code requests[send_money][action]=…}:
 * get (the form's settings), check (the account inquiry, answered on the follow-up call),
 * send (debits the balance through AccountApi.addHistory and records the transfer), history (the user's transfers, newest
 * first) and print (a transfer's receipt layout); plus the receipt download at
 * /send-money/receipt/{id}?code=…. State: send_money (settings, banks, branches),
 * send_money_accounts (the bank accounts an inquiry can find), send_money_inquiries,
 * send_money_transfers.
 */
class SendMoneyApi {

    private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static void register(StubServer server) {
        JSONObject state = server.state();
        server.block("send_money", (args, user) -> {
            if (user == null) return StubServer.failure("Please log in first");
            switch (args.getOrDefault("action", "")) {
                case "get": return settings(state, user);
                case "check": return check(state, args, user);
                case "send": return send(state, args, user);
                case "history": return history(state, args, user);
                case "print": return print(state, args, user);
                default: return StubServer.failure("Unknown send money action");
            }
        });
        server.site("/send-money/receipt/", (form, user) -> {
            String id = form.get("_path").substring("/send-money/receipt/".length());
            JSONObject transfer = id.matches("\\d+") ? findTransfer(state, Integer.parseInt(id)) : null;
            if (transfer == null || transfer.getString("receipt_code").isEmpty()
                    || !transfer.getString("receipt_code").equals(form.get("code"))) {
                return StubServer.failure("Receipt not found");
            }
            return StubServer.results(receipt(state, transfer));
        });
    }

    private static JSONObject config(JSONObject state) throws JSONException {
        return state.getJSONObject("send_money");
    }

    /** The form's settings; success only when the user has every verification it needs. */
    private static JSONObject settings(JSONObject state, JSONObject user) throws JSONException {
        JSONObject config = config(state);
        JSONObject results = new JSONObject()
                .put("min", config.getLong("min"))
                .put("max", config.getLong("max"))
                .put("fee", config.getLong("fee"))
                .put("banks", config.getJSONObject("banks"))
                .put("branches", config.getJSONObject("branches"))
                .put("amount_limit", config.getString("amount_limit"))
                .put("account_limit", config.getString("account_limit"))
                .put("operational_time", config.getJSONObject("operational_time"))
                .put("info", new JSONObject()
                        .put("tos", config.getJSONObject("tos"))
                        .put("powered", config.getJSONObject("powered")));
        String missing = missingVerification(config, user);
        JSONObject answer = new JSONObject().put("success", missing == null).put("results", results);
        if (missing != null) {
            answer.put("message", "Kirim uang memerlukan verifikasi " + missing
                    + ". Selesaikan verifikasi akun Anda terlebih dahulu.");
        }
        return answer;
    }

    private static String missingVerification(JSONObject config, JSONObject user) throws JSONException {
        JSONArray required = config.getJSONArray("required_verifications");
        for (int i = 0; i < required.length(); i++) {
            String kind = required.getString(i);
            if (!user.optBoolean(kind + "_verified")) {
                return kind.equals("phone") ? "nomor HP" : kind.equals("ktp") ? "KTP" : kind;
            }
        }
        return null;
    }

    /**
     * Checks the transfer, then asks "the bank" for the account's holder: the first call starts
     * the inquiry and answers an empty name; the follow-up call (get_account_inquiry=1) answers
     * the holder's name, or a status code for an account that may not receive money.
     */
    private static JSONObject check(JSONObject state, Map<String, String> args, JSONObject user) throws JSONException {
        String refused = refuse(state, args, user);
        if (refused != null) return StubServer.failure(refused);
        String key = user.getString("username") + "|" + args.get("bank") + "|"
                + args.getOrDefault("branch", "") + "|" + args.get("account_number");
        JSONObject inquiries = state.getJSONObject("send_money_inquiries");
        String name = "";
        if (inquiries.has(key) && "1".equals(args.get("get_account_inquiry"))) {
            name = holder(state, args.get("bank"), args.get("account_number"));
            inquiries.remove(key);
        } else {
            inquiries.put(key, true);
        }
        return StubServer.results(new JSONObject().put("account_name", name));
    }

    private static JSONObject send(JSONObject state, Map<String, String> args, JSONObject user) throws JSONException {
        String refused = refuse(state, args, user);
        if (refused != null) return StubServer.failure(refused);
        if (!user.getString("password").equals(args.getOrDefault("password", ""))) {
            return StubServer.failure("Wrong password");
        }
        String bank = args.get("bank");
        String holder = holder(state, bank, args.get("account_number"));
        if (holder.matches("[A-Z]+(_[A-Z]+)+")) {
            return StubServer.failure("This account cannot receive transfers (" + holder.replace('_', ' ') + ")");
        }
        long amount = Long.parseLong(args.get("amount"));
        long fee = fee(state, bank);
        AccountApi.addHistory(state, user, -(amount + fee), "Send money " + rupiah(amount) + " to "
                + bankName(state, bank) + " " + args.get("account_number") + " (" + holder + ")");

        JSONArray transfers = state.getJSONArray("send_money_transfers");
        int id = 0;
        for (int i = 0; i < transfers.length(); i++) {
            id = Math.max(id, transfers.getJSONObject(i).getInt("id"));
        }
        id++;
        JSONObject transfer = new JSONObject()
                .put("id", id)
                .put("user", user.getString("username"))
                .put("amount", amount)
                .put("bank_code", bank)
                .put("branch_code", needsBranch(state, bank) ? args.getOrDefault("branch", "") : "")
                .put("account_number", args.get("account_number"))
                .put("account_name", holder)
                .put("fee", fee)
                .put("status", "DONE")
                .put("date", LocalDateTime.now(ZoneId.of("Asia/Jakarta")).format(STORED))
                .put("receipt_code", Long.toString(Math.abs((long) (id * 7919L) ^ System.nanoTime()), 36));
        transfers.put(transfer);
        return StubServer.results(new JSONObject().put("id", id).put("message",
                rupiah(amount) + " was sent to " + bankName(state, bank) + " " + args.get("account_number")
                        + " (" + holder + ")"));
    }

    /** Why the transfer may not go out, or null: the app checks the same before asking. */
    private static String refuse(JSONObject state, Map<String, String> args, JSONObject user) throws JSONException {
        JSONObject config = config(state);
        String missing = missingVerification(config, user);
        if (missing != null) return "Kirim uang memerlukan verifikasi " + missing;
        String amountText = args.getOrDefault("amount", "");
        if (!amountText.matches("\\d{1,15}")) return "Enter the amount to send";
        long amount = Long.parseLong(amountText);
        if (amount < config.getLong("min") || amount > config.getLong("max")) {
            return "The amount must be between " + rupiah(config.getLong("min")) + " and " + rupiah(config.getLong("max"));
        }
        String bank = args.getOrDefault("bank", "");
        JSONObject banks = config.getJSONObject("banks");
        if (!banks.has(bank)) return "Unknown bank";
        if (!"OPERATIONAL".equals(banks.getJSONObject(bank).getString("status"))) {
            return bankName(state, bank) + " is not serving transfers now";
        }
        if (needsBranch(state, bank) && !config.getJSONObject("branches").has(args.getOrDefault("branch", ""))) {
            return "Choose the branch of " + bankName(state, bank);
        }
        if (!args.getOrDefault("account_number", "").matches("\\d{6,20}")) return "Invalid account number";
        long total = amount + fee(state, bank);
        if (total > user.getLong("balance")) {
            return "Your balance is not enough: this transfer needs " + rupiah(total);
        }
        return null;
    }

    /** The account's holder, the status code of an account that may not receive, or INVALID_ACCOUNT_NUMBER. */
    private static String holder(JSONObject state, String bank, String number) throws JSONException {
        JSONArray accounts = state.getJSONArray("send_money_accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("bank").equals(bank) && account.getString("account_number").equals(number)) {
                return account.has("status") ? account.getString("status") : account.getString("name");
            }
        }
        return "INVALID_ACCOUNT_NUMBER";
    }

    /** One page of the user's transfers, newest first, in the app's row shape. */
    private static JSONObject history(JSONObject state, Map<String, String> args, JSONObject user) throws JSONException {
        JSONArray transfers = state.getJSONArray("send_money_transfers");
        JSONArray rows = new JSONArray();
        for (int i = transfers.length() - 1; i >= 0; i--) {
            JSONObject transfer = transfers.getJSONObject(i);
            if (!transfer.getString("user").equals(user.getString("username"))) continue;
            LocalDateTime when = LocalDateTime.parse(transfer.getString("date"), STORED);
            String branch = transfer.getString("branch_code");
            rows.put(new JSONObject()
                    .put("id", transfer.getInt("id"))
                    .put("amount", transfer.getLong("amount"))
                    .put("amount_str", rupiah(transfer.getLong("amount")))
                    .put("bank_code", transfer.getString("bank_code"))
                    .put("bank_name", bankName(state, transfer.getString("bank_code")))
                    .put("branch_code", branch)
                    .put("branch_city", config(state).getJSONObject("branches").optString(branch, ""))
                    .put("account_number", transfer.getString("account_number"))
                    .put("account_name", transfer.getString("account_name"))
                    .put("fee", transfer.getLong("fee"))
                    .put("fee_str", rupiah(transfer.getLong("fee")))
                    .put("receipt", transfer.getString("receipt_code").isEmpty() ? ""
                            : "send-money/receipt/" + transfer.getInt("id") + "?code=" + transfer.getString("receipt_code"))
                    .put("status", transfer.getString("status"))
                    .put("date", transfer.getString("date"))
                    .put("short_time", when.format(DateTimeFormatter.ofPattern("dd/MM HH:mm"))));
        }
        return StubServer.page(rows, config(state).getInt("page_size"), args);
    }

    /** The receipt layout of one of the user's transfers; the app fills the amount placeholders. */
    private static JSONObject print(JSONObject state, Map<String, String> args, JSONObject user) throws JSONException {
        String id = args.getOrDefault("id", "");
        JSONObject transfer = id.matches("\\d+") ? findTransfer(state, Integer.parseInt(id)) : null;
        if (transfer == null || !transfer.getString("user").equals(user.getString("username"))) {
            return StubServer.failure("Transfer not found");
        }
        return StubServer.results(receipt(state, transfer));
    }

    private static JSONObject receipt(JSONObject state, JSONObject transfer) throws JSONException {
        JSONArray body = new JSONArray()
                .put(new JSONArray().put("ID").put(String.valueOf(transfer.getInt("id"))))
                .put(new JSONArray().put("Bank Tujuan").put(bankName(state, transfer.getString("bank_code"))));
        String branch = config(state).getJSONObject("branches").optString(transfer.getString("branch_code"), "");
        if (!branch.isEmpty()) body.put(new JSONArray().put("Cabang").put(branch));
        body.put(new JSONArray().put("No. Rekening").put(transfer.getString("account_number")))
                .put(new JSONArray().put("Nama").put(transfer.getString("account_name")))
                .put(new JSONArray().put("Jumlah TRF").put("{AMOUNT}"))
                .put(new JSONArray().put("Biaya").put("{FEE}"))
                .put(new JSONArray().put("Total").put("{TOTAL_AMOUNT}"))
                .put(new JSONArray().put("Status").put(transfer.getString("status")));
        return new JSONObject()
                .put("header", config(state).getString("receipt_header"))
                .put("body", body)
                .put("footer", config(state).getString("receipt_footer"));
    }

    private static JSONObject findTransfer(JSONObject state, int id) throws JSONException {
        JSONArray transfers = state.getJSONArray("send_money_transfers");
        for (int i = 0; i < transfers.length(); i++) {
            if (transfers.getJSONObject(i).getInt("id") == id) return transfers.getJSONObject(i);
        }
        return null;
    }

    /** What the user pays on top of the amount: the bank's fee and the base fee. */
    private static long fee(JSONObject state, String bank) throws JSONException {
        return config(state).getJSONObject("banks").getJSONObject(bank).getLong("fee") + config(state).getLong("fee");
    }

    private static boolean needsBranch(JSONObject state, String bank) throws JSONException {
        return config(state).getJSONObject("banks").getJSONObject(bank).optBoolean("needs_branch");
    }

    private static String bankName(JSONObject state, String bank) throws JSONException {
        JSONObject banks = config(state).getJSONObject("banks");
        return banks.has(bank) ? banks.getJSONObject(bank).getString("name") : bank;
    }

    /** "Rp 150.000", the server's money text. */
    static String rupiah(long amount) {
        return "Rp " + NumberFormat.getNumberInstance(new Locale("in", "ID")).format(amount);
    }
}
