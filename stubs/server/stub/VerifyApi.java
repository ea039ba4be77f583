package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Random;

/**
 * The stand-in's notifications, profile update and verifications (phone and email codes, the
 * ID-card photo). State: {@code notifications} (per user, with read flags), {@code
 * verification_required}, {@code verification_codes} (codes issued per user and kind), {@code
 * ktp_uploads}, and the users' gender, address and *_verified fields.
 */
class VerifyApi {

    private static final Random RANDOM = new Random();

    static void register(StubServer server) {
        JSONObject state = server.state();

        server.block("notifications", (args, user) -> {
            if (user == null) return StubServer.failure("Please log in first");
            int status = Integer.parseInt(args.getOrDefault("status", "2"));
            JSONArray mine = new JSONArray();
            JSONArray all = state.getJSONArray("notifications");
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject stored = all.getJSONObject(i);
                boolean read = stored.getBoolean("is_already_read");
                if (!isOwn(stored, user) || (status == 0 && read) || (status == 1 && !read)) continue;
                mine.put(new JSONObject()
                        .put("id", stored.getInt("id"))
                        .put("title", stored.getString("title"))
                        .put("message", stored.getString("message"))
                        .put("link", stored.getString("link"))
                        .put("date", stored.getString("date"))
                        .put("is_already_read", read)
                        .put("is_feedback", stored.getBoolean("is_feedback"))
                        .put("is_for_admin", stored.getBoolean("is_for_admin")));
            }
            return StubServer.page(mine, state.getInt("notifications_page_size"), args);
        });

        server.endpoint("notifications-mark-as-read", (form, user) -> {
            if (user == null) return StubServer.failure("Please log in first");
            String id = form.getOrDefault("id", "");
            JSONArray all = state.getJSONArray("notifications");
            int marked = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject stored = all.getJSONObject(i);
                if (isOwn(stored, user) && (id.isEmpty() || id.equals(String.valueOf(stored.getInt("id"))))) {
                    stored.put("is_already_read", true);
                    marked++;
                }
            }
            if (!id.isEmpty() && marked == 0) return StubServer.failure("Notification not found");
            return done(id.isEmpty() ? "All notifications marked as read" : "Notification marked as read");
        });

        server.endpoint("delete-notifications", (form, user) -> {
            if (user == null) return StubServer.failure("Please log in first");
            String type = form.getOrDefault("type", "");
            if (!type.equals("all") && !type.equals("already_read")) return StubServer.failure("Unknown type " + type);
            JSONArray all = state.getJSONArray("notifications");
            JSONArray kept = new JSONArray();
            int deleted = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject stored = all.getJSONObject(i);
                if (isOwn(stored, user) && (type.equals("all") || stored.getBoolean("is_already_read"))) {
                    deleted++;
                } else {
                    kept.put(stored);
                }
            }
            state.put("notifications", kept);
            return done(deleted + " notifications deleted");
        });

        server.endpoint("update-profile", (form, user) -> {
            if (user == null) return StubServer.failure("Please log in first");
            String name = form.getOrDefault("nama", "").trim();
            String gender = form.getOrDefault("jenis_kelamin", "");
            String address = form.getOrDefault("alamat", "").trim();
            String phone = form.getOrDefault("nomor_hp", "").trim();
            if (name.length() < 3 || name.length() > 32) return StubServer.failure("The name must be 3 to 32 characters");
            if (!gender.equals("male") && !gender.equals("female")) return StubServer.failure("Choose a gender");
            if (address.length() < 10) return StubServer.failure("The address is too short");
            if (!phone.matches("\\+?\\d{9,15}")) return StubServer.failure("The phone number is not valid");
            if (!phone.equals(user.getString("phone"))) user.put("phone_verified", false);
            user.put("name", name).put("gender", gender).put("address", address).put("phone", phone);
            return done("Your profile has been updated");
        });

        server.endpoint("my_verification", (form, user) -> {
            if (user == null) return StubServer.failure("Please log in first");
            JSONObject verifications = new JSONObject()
                    .put("phone", new JSONObject().put("data", user.getString("phone")).put("verified", user.optBoolean("phone_verified")))
                    .put("email", new JSONObject().put("data", user.getString("email")).put("verified", user.optBoolean("email_verified")))
                    .put("ktp", new JSONObject().put("verified", user.optBoolean("ktp_verified")));
            return StubServer.results(new JSONObject()
                    .put("required", new JSONObject(state.getJSONObject("verification_required").toString()))
                    .put("verifications", verifications));
        });

        for (String kind : new String[]{"phone", "email"}) {
            String label = kind.equals("phone") ? "phone number" : "email";
            server.endpoint("verification/request/" + kind, (form, user) -> {
                if (user == null) return StubServer.failure("Please log in first");
                if (user.optBoolean(kind + "_verified")) return StubServer.failure("Your " + label + " is already verified");
                String code = String.format(Locale.ROOT, "%05d", RANDOM.nextInt(100000));
                codes(state, user).put(kind, code);
                String to = kind.equals("phone") ? StubServer.maskPhone(user.getString("phone")) : user.getString("email");
                return done("A verification code was sent to " + to);
            });
            server.endpoint("verification/send/" + kind, (form, user) -> {
                if (user == null) return StubServer.failure("Please log in first");
                if (user.optBoolean(kind + "_verified")) return StubServer.failure("Your " + label + " is already verified");
                String code = form.getOrDefault("code", "");
                JSONObject issued = codes(state, user);
                if (!issued.has(kind)) return StubServer.failure("Ask for a verification code first");
                if (!code.equals(issued.getString(kind))) return StubServer.failure("The verification code is wrong");
                issued.remove(kind);
                user.put(kind + "_verified", true);
                return done("Your " + label + " has been verified");
            });
        }

        server.endpoint("verification/send/ktp", (form, user) -> {
            if (user == null) return StubServer.failure("Please log in first");
            if (user.optBoolean("ktp_verified")) return StubServer.failure("Your identity card is already verified");
            byte[] image = form.getOrDefault("image", "").getBytes(StandardCharsets.ISO_8859_1);
            if (image.length == 0) return StubServer.failure("Please take a photo of your identity card");
            if (image.length < 3 || (image[0] & 0xFF) != 0xFF || (image[1] & 0xFF) != 0xD8) {
                return StubServer.failure("The photo must be a JPEG image");
            }
            state.getJSONObject("ktp_uploads").put(user.getString("username"), new JSONObject()
                    .put("size", image.length)
                    .put("image", Base64.getEncoder().encodeToString(image))
                    .put("status", "review"));
            return done("Your identity card photo was received and will be reviewed");
        });
    }

    private static boolean isOwn(JSONObject notification, JSONObject user) throws JSONException {
        return notification.getString("user").equals(user.getString("username"));
    }

    private static JSONObject codes(JSONObject state, JSONObject user) throws JSONException {
        JSONObject all = state.getJSONObject("verification_codes");
        String username = user.getString("username");
        if (!all.has(username)) all.put(username, new JSONObject());
        return all.getJSONObject(username);
    }

    private static JSONObject done(String message) throws JSONException {
        return new JSONObject().put("success", true).put("message", message);
    }
}
