package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the app's HTTP server, for tests and the start example on this machine.
 * Plain JDK HttpServer on 127.0.0.1; its state lives in memory, seeded from stubs/seed.json,
 * and every answer is computed from the request and that state, in the app's shape
 * ({@code success}, {@code message}, one object per requested block).
 * It answers POST /api/v2/{endpoint} with form fields; {@code get} takes batched
 * {@code requests[N]=name} and {@code requests[name][arg]=value} keys. It also serves the site:
 * the web sign-in ({@code api/v2/autologin}), its HTML pages and a picture for each image path. Each area of the app
 * registers its endpoints and blocks from a class of its own (ContentApi, OrderApi, ...).
 */
public class StubServer {

    public static final int PORT = 18080;

    /** Answers a request's form fields; user is the signed-in user, or null. */
    public interface Endpoint {
        JSONObject answer(Map<String, String> form, JSONObject user) throws JSONException;
    }

    /** A site page's HTML body for its path, or null when there is none; user is from the web sign-in. */
    public interface Page {
        String html(String path, JSONObject user) throws JSONException;
    }

    /** Answers one block of the batched {@code get}: its arguments, or none. */
    public interface Block {
        Object answer(Map<String, String> args, JSONObject user) throws JSONException;
    }

    private final HttpServer server;
    private final JSONObject state;
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private final Map<String, Block> blocks = new LinkedHashMap<>();

    private StubServer(int port, JSONObject state) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v2/", this::handle);
        server.createContext("/api/v2/autologin", this::autologin);
        server.createContext("/images/", this::image);
        server.createContext("/assets/", this::image);
        ContentApi.register(this);
        StartupApi.register(this);
        HomeApi.register(this);
        OrderApi.register(this);
        CatalogueApi.register(this);
        TransactionApi.register(this);
        AccountApi.register(this);
        SendMoneyApi.register(this);
        VerifyApi.register(this);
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
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/");
    }

    /** The live state, for a test to change (e.g. empty a list). */
    public JSONObject state() {
        return state;
    }

    public void stop() {
        server.stop(0);
    }

    /** An API endpoint, POST /api/v2/{name}. */
    public void endpoint(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    /** A block that {@code get} can be asked for. */
    public void block(String name, Block block) {
        blocks.put(name, block);
    }

    /** Site paths outside the API (a prefix), answered the same way; the path is in form "_path". */
    public void site(String prefix, Endpoint endpoint) {
        server.createContext(prefix, exchange -> respond(exchange, endpoint));
    }

    /** Site pages under a path prefix, as the app's web screen shows them; the longest prefix serves. */
    public void page(String prefix, Page page) {
        server.createContext(prefix, exchange -> page(exchange, page));
    }

    /** Signs the web session in (a cookie) when the username and token are right, then goes to redirect. */
    private void autologin(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> form = parseUrlEncoded(query == null ? "" : query);
        try {
            synchronized (state) {
                JSONObject user = findUser(form.getOrDefault("username", ""), form.getOrDefault("token", ""));
                exchange.getResponseHeaders().add("Set-Cookie", "auth=" + (user == null ? ""
                        : user.getString("username") + ":" + user.getString("token")) + "; Path=/");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Location", form.getOrDefault("redirect", "/"));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** The page's HTML for the user the auth cookie names; a 404 page when it has none. */
    private void page(HttpExchange exchange, Page page) throws IOException {
        String html;
        try {
            synchronized (state) {
                String[] auth = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).replaceAll(".*auth=([^;]*).*", "$1").split(":");
                html = page.html(exchange.getRequestURI().getPath(), auth.length == 2 ? findUser(auth[0], auth[1]) : null);
            }
        } catch (JSONException | RuntimeException e) {
            html = "<p>Server error: " + e + "</p>";
        }
        send(exchange, html == null ? 404 : 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body>"
                + (html == null ? "<h3>Page not found</h3>" : html) + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** A picture for every path: a plain square in a blue whose shade follows the path. */
    private void image(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = 0x2050A0 | (exchange.getRequestURI().getPath().hashCode() & 0x1F3F5F);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/v2/".length());
        Endpoint endpoint = name.equals("get") ? this::get : endpoints.get(name);
        respond(exchange, endpoint != null ? endpoint : (form, user) -> failure("Unknown endpoint " + name));
    }

    private void respond(HttpExchange exchange, Endpoint endpoint) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> form = parseForm(exchange);
            if (exchange.getRequestURI().getRawQuery() != null) {
                form.putAll(parseUrlEncoded(exchange.getRequestURI().getRawQuery()));
            }
            form.put("_path", exchange.getRequestURI().getPath());
            form.put("_host", String.valueOf(exchange.getRequestHeaders().getFirst("Host")));
            synchronized (state) {
                answer = authenticate(form, endpoint);
            }
        } catch (JSONException | RuntimeException e) {
            answer = failure("Server error: " + e);
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject authenticate(Map<String, String> form, Endpoint endpoint) throws JSONException {
        String token = form.getOrDefault("auth_token", "");
        JSONObject user = null;
        if (!token.isEmpty()) {
            user = findUser(form.getOrDefault("auth_username", ""), token);
            if (user == null) {
                return failure("Your session has ended, please log in again");
            }
        }
        return endpoint.answer(form, user);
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
        if (user != null && requests.containsKey("products") && state.optBoolean("verified_users_only")
                && !AccountApi.verified(state, user)) {
            // the catalogue is for verified accounts only while the server says so
            return failure("Please verify your account before you shop").put("error_code", "unverified");
        }
        JSONObject answer = new JSONObject().put("success", true);
        for (Map.Entry<String, Map<String, String>> request : requests.entrySet()) {
            Block block = blocks.get(request.getKey());
            answer.put(request.getKey(), block != null ? block.answer(request.getValue(), user)
                    : failure("Unknown request " + request.getKey()));
        }
        return answer;
    }

    /** One page (args "page", 1-based) of a list, with the number of pages. */
    static JSONObject page(JSONArray all, int size, Map<String, String> args) throws JSONException {
        int page = Math.max(1, Integer.parseInt(args.getOrDefault("page", "1")));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.length(), page * size); i++) {
            results.put(all.get(i));
        }
        return results(results).put("pages", (all.length() + size - 1) / size).put("page", page);
    }

    static JSONObject results(Object results) throws JSONException {
        return new JSONObject().put("success", true).put("results", results);
    }

    static JSONObject failure(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String maskPhone(String phone) {
        return phone.length() < 8 ? phone : phone.substring(0, 4) + "****" + phone.substring(phone.length() - 4);
    }

    JSONObject findUser(String username, String token) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(username) && user.getString("token").equals(token)) {
                return user;
            }
        }
        return null;
    }

    /** Form fields of a urlencoded or multipart body; a file part's bytes as an ISO-8859-1 string. */
    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!type.startsWith("multipart/form-data")) {
            return parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
        Map<String, String> form = new LinkedHashMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.length() - 2);
            boolean file = part.substring(0, headerEnd).contains("filename=");
            form.put(name, file ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static Map<String, String> parseUrlEncoded(String body) {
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
