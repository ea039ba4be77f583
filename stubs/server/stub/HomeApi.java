package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in's home area: the {@code main_page}, {@code other_menu}, {@code navigation_menu},
 * {@code unread_notification_count}, {@code popup}, {@code privacy_policy} and {@code tos} blocks.
 * State: {@code main_page} (sections), {@code other_menu} and {@code navigation_menu} (links),
 * {@code popup} (the current announcement or null) with {@code popup_seen} (who has had it),
 * {@code privacy_policy} and {@code terms_of_service} (HTML, also the site pages /privacy-policy
 * and /tos) and {@code pages} (the site's other pages by path); it reads {@code notifications}.
 */
class HomeApi {

    static void register(StubServer server) {
        JSONObject state = server.state();
        server.block("main_page", (args, user) -> StubServer.results(state.getJSONArray("main_page")));
        server.block("other_menu", (args, user) -> StubServer.results(state.getJSONArray("other_menu")));
        server.block("navigation_menu", (args, user) -> StubServer.results(state.getJSONArray("navigation_menu")));
        server.block("unread_notification_count", (args, user) -> {
            if (user == null) return StubServer.failure("Please log in first");
            return new JSONObject().put("success", true).put("result", unread(state, user));
        });
        // each signed-in user gets the announcement once
        server.block("popup", (args, user) -> {
            JSONArray seen = state.getJSONArray("popup_seen");
            if (state.isNull("popup") || user == null || contains(seen, user.getString("username"))) {
                return StubServer.failure("No announcement");
            }
            seen.put(user.getString("username"));
            return StubServer.results(state.getJSONObject("popup"));
        });
        server.block("privacy_policy", (args, user) -> content(state.getString("privacy_policy")));
        server.block("tos", (args, user) -> content(state.getString("terms_of_service")));
        server.page("/tos", (path, user) -> state.getString("terms_of_service"));
        server.page("/privacy-policy", (path, user) -> state.getString("privacy_policy"));
        server.page("/", (path, user) -> state.getJSONObject("pages").optString(path, null));
    }

    private static JSONObject content(String html) throws JSONException {
        return new JSONObject().put("success", true).put("content", html);
    }

    private static int unread(JSONObject state, JSONObject user) throws JSONException {
        int count = 0;
        JSONArray all = state.optJSONArray("notifications") == null ? new JSONArray() : state.getJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject notification = all.getJSONObject(i);
            if (notification.getString("user").equals(user.getString("username"))
                    && !notification.getBoolean("is_already_read")) count++;
        }
        return count;
    }

    private static boolean contains(JSONArray names, String name) throws JSONException {
        for (int i = 0; i < names.length(); i++) {
            if (names.getString(i).equals(name)) return true;
        }
        return false;
    }
}
