package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the app's HTTP server, for tests and the start example on this machine.
 * Plain JDK HttpServer on 127.0.0.1; its state lives in memory, seeded from stubs/seed.json,
 * and every answer is computed from the request and that state, in the app's shape
 * ({@code success}, {@code message}, one object per requested block).
 * It answers POST /api/v2/{endpoint} with form fields; {@code get} takes batched
 * {@code requests[N]=name} and {@code requests[name][arg]=value} keys.
 */
public class StubServer {

    public static final int PORT = 18080;

    private final HttpServer server;
    private final JSONObject state;

    private StubServer(int port, JSONObject state) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v2/", this::handle);
        server.start();
    }

    /** Starts a server with a fresh copy of the seed data. */
    public static StubServer start(int port) throws IOException {
        try {
            String seed = new String(Files.readAllBytes(new File("stubs/seed.json").toPath()), StandardCharsets.UTF_8);
            return new StubServer(port, new JSONObject(seed));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("stand-in server on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/");
    }

    /** The live state, for a test to change (e.g. empty a list). */
    public JSONObject state() {
        return state;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/api/v2/".length());
        JSONObject answer;
        try {
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            synchronized (state) {
                answer = answer(endpoint, form);
            }
        } catch (JSONException e) {
            answer = failure("Server error: " + e.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String endpoint, Map<String, String> form) throws JSONException {
        String token = form.getOrDefault("auth_token", "");
        JSONObject user = null;
        if (!token.isEmpty()) {
            user = findUser(form.getOrDefault("auth_username", ""), token);
            if (user == null) {
                return failure("Your session has ended, please log in again");
            }
        }
        if (endpoint.equals("get")) {
            return get(form, user);
        }
        return failure("Unknown endpoint " + endpoint);
    }

    private JSONObject get(Map<String, String> form, JSONObject user) throws JSONException {
        // requests[0]=name asks for a block without arguments, requests[name][arg]=v with them
        Map<String, Map<String, String>> requests = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : form.entrySet()) {
            String key = field.getKey();
            if (!key.startsWith("requests[")) continue;
            String[] parts = key.substring("requests[".length(), key.length() - 1).split("\\]\\[");
            if (parts.length == 1 && parts[0].matches("\\d+")) {
                requests.computeIfAbsent(field.getValue(), k -> new LinkedHashMap<>());
            } else if (parts.length == 2) {
                requests.computeIfAbsent(parts[0], k -> new LinkedHashMap<>()).put(parts[1], field.getValue());
            }
        }
        JSONObject answer = new JSONObject().put("success", true);
        for (Map.Entry<String, Map<String, String>> request : requests.entrySet()) {
            answer.put(request.getKey(), block(request.getKey(), request.getValue(), user));
        }
        return answer;
    }

    private JSONObject block(String name, Map<String, String> args, JSONObject user) throws JSONException {
        switch (name) {
            case "faqs":
                return results(state.getJSONArray("faqs"));
            case "blog_category": {
                JSONArray categories = new JSONArray();
                JSONArray all = state.getJSONArray("blog_categories");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject category = new JSONObject(all.getJSONObject(i).toString());
                    category.put("total_posts", countPosts(category.getString("slug")));
                    categories.put(category);
                }
                return results(categories);
            }
            case "blog":
                return page(state.getJSONArray("blog"), state.getInt("blog_page_size"), args);
            case "testimonial": {
                JSONArray items = new JSONArray();
                JSONArray all = state.getJSONArray("testimonials");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject stored = all.getJSONObject(i);
                    items.put(new JSONObject()
                            .put("is_user", user != null && user.getString("username").equals(stored.getString("user")))
                            .put("name", stored.getString("name"))
                            .put("phone", maskPhone(stored.getString("phone")))
                            .put("message", stored.getString("message"))
                            .put("date", stored.getString("date")));
                }
                return page(items, state.getInt("testimonial_page_size"), args);
            }
            default:
                return new JSONObject().put("success", false).put("message", "Unknown request " + name);
        }
    }

    private int countPosts(String slug) throws JSONException {
        int count = 0;
        JSONArray posts = state.getJSONArray("blog");
        for (int i = 0; i < posts.length(); i++) {
            JSONArray categories = posts.getJSONObject(i).getJSONArray("category");
            for (int j = 0; j < categories.length(); j++) {
                if (categories.getString(j).equals(slug)) count++;
            }
        }
        return count;
    }

    /** One page (args "page", 1-based) of a list, with the number of pages. */
    private static JSONObject page(JSONArray all, int size, Map<String, String> args) throws JSONException {
        int page = Math.max(1, Integer.parseInt(args.getOrDefault("page", "1")));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.length(), page * size); i++) {
            results.put(all.get(i));
        }
        return results(results).put("pages", (all.length() + size - 1) / size).put("page", page);
    }

    private static JSONObject results(JSONArray results) throws JSONException {
        return new JSONObject().put("success", true).put("results", results);
    }

    private static JSONObject failure(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String maskPhone(String phone) {
        return phone.length() < 8 ? phone : phone.substring(0, 4) + "****" + phone.substring(phone.length() - 4);
    }

    private JSONObject findUser(String username, String token) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(username) && user.getString("token").equals(token)) {
                return user;
            }
        }
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body.isEmpty()) return form;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}
