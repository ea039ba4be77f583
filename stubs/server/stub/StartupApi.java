package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in's start, login and registration: the startup blocks of {@code get} (config,
 * splash_screen, product_layout, show_hide_image, max_cart_item, regional) and the endpoints
 * login (with the OTP step for users whose {@code login_otp} names a channel), register-terms
 * and register.
 */
class StartupApi {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer server) {
        JSONObject state = server.state();

        server.block("config", (args, user) -> StubServer.results(new JSONObject(state.getJSONObject("config").toString())));
        server.block("splash_screen", (args, user) -> splash(state.getJSONObject("splash_screen"), args));
        server.block("product_layout", (args, user) -> result(state.getString("product_layout")));
        server.block("show_hide_image", (args, user) -> result(state.getBoolean("show_hide_image")));
        server.block("max_cart_item", (args, user) -> result(state.getInt("max_cart_item")));
        server.block("regional", (args, user) -> StubServer.results(state.getJSONArray("regional")));

        server.endpoint("login", (form, user) -> login(state, form));
        server.endpoint("register-terms", (form, user) -> {
            JSONObject terms = state.getJSONObject("register_terms");
            return new JSONObject().put("success", true)
                    .put("recaptcha_key", terms.getString("recaptcha_key"))
                    .put("tos", new JSONObject().put("content", terms.getString("content")));
        });
        server.endpoint("register", (form, user) -> register(state, form));
    }

    private static JSONObject result(Object value) throws JSONException {
        return new JSONObject().put("success", true).put("result", value);
    }

    /** The splash image whose shape is nearest the screen's, if any. */
    private static JSONObject splash(JSONObject splash, Map<String, String> args) throws JSONException {
        JSONArray images = splash.getJSONArray("images");
        if (images.length() == 0) return StubServer.failure("No splash screen");
        double width = Double.parseDouble(args.getOrDefault("screen_width", "0"));
        double height = Double.parseDouble(args.getOrDefault("screen_height", "0"));
        double ratio = height > 0 ? width / height : 9.0 / 16;
        JSONObject best = null;
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            double diff = Math.abs(image.getDouble("width") / image.getDouble("height") - ratio);
            if (best == null || diff < Math.abs(best.getDouble("width") / best.getDouble("height") - ratio)) {
                best = image;
            }
        }
        return StubServer.results(new JSONObject()
                .put("image_url", best.getString("image_url"))
                .put("timeout", splash.getInt("timeout"))
                .put("expired", splash.getLong("expired")));
    }

    private static JSONObject login(JSONObject state, Map<String, String> form) throws JSONException {
        String username = form.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT);
        String password = form.getOrDefault("password", "");
        if (username.isEmpty() || password.isEmpty()) {
            return StubServer.failure("Enter your username and password");
        }
        JSONObject found = findUser(state, "username", username);
        if (found == null) return StubServer.failure("Wrong username or password");

        JSONObject otps = state.optJSONObject("login_otps");
        if (otps == null) state.put("login_otps", otps = new JSONObject());
        String pending = otps.optString(username, "");
        if (!pending.isEmpty() && password.equals(pending)) {
            otps.remove(username);
            return signedIn(found);
        }
        if (!password.equals(found.getString("password"))) {
            return StubServer.failure(pending.isEmpty() ? "Wrong username or password" : "Wrong OTP code");
        }
        String channel = found.optString("login_otp", "");
        if (channel.isEmpty()) return signedIn(found);

        // the code goes out by the user's channel; here it is kept in the state (the "SMS")
        String code = String.format(Locale.ROOT, "%05d", RANDOM.nextInt(100000));
        otps.put(username, code);
        String to = channel.equals("email") ? maskEmail(found.getString("email")) : StubServer.maskPhone(found.getString("phone"));
        return new JSONObject().put("success", true).put("message", "Verification code sent")
                .put("results", new JSONObject().put("otp", channel).put("otp_value", to).put("token", ""));
    }

    private static JSONObject signedIn(JSONObject user) throws JSONException {
        return new JSONObject().put("success", true).put("message", "Welcome, " + user.getString("name"))
                .put("results", new JSONObject().put("otp", "").put("token", user.getString("token")));
    }

    private static JSONObject register(JSONObject state, Map<String, String> form) throws JSONException {
        String username = form.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT);
        String email = form.getOrDefault("email", "").trim();
        String phone = form.getOrDefault("phone", "").trim();
        String password = form.getOrDefault("password", "");
        if (!username.matches("[a-z0-9_]{4,32}")) {
            return StubServer.failure("A username has 4 to 32 letters, digits or _");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return StubServer.failure("Enter a valid email address");
        if (!phone.matches("08\\d{8,12}")) return StubServer.failure("Enter a phone number starting with 08");
        if (password.length() < 6 || password.length() > 32) {
            return StubServer.failure("A password has 6 to 32 characters");
        }
        if (!state.getJSONObject("register_terms").getString("recaptcha_key").isEmpty()
                && form.getOrDefault("token", "").isEmpty()) {
            return StubServer.failure("Captcha verification failed, please try again");
        }
        if (findUser(state, "username", username) != null) return StubServer.failure("That username is already taken");
        if (findUser(state, "email", email) != null) return StubServer.failure("That email address is already registered");
        if (findUser(state, "phone", phone) != null) return StubServer.failure("That phone number is already registered");

        JSONObject user = new JSONObject()
                .put("username", username).put("password", password)
                .put("token", "tok-" + username + "-" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE))
                .put("name", username).put("phone", phone).put("email", email).put("balance", 0)
                .put("referrer", form.getOrDefault("ref", ""));
        state.getJSONArray("users").put(user);
        return new JSONObject().put("success", true).put("message", "Registration successful, you can now log in")
                .put("results", new JSONObject().put("username", username));
    }

    private static JSONObject findUser(JSONObject state, String field, String value) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.optString(field).equalsIgnoreCase(value)) return user;
        }
        return null;
    }

    private static String maskEmail(String email) {
        int at = email.indexOf('@');
        return at < 2 ? email : email.charAt(0) + "***" + email.substring(at);
    }
}
