package data;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.recyclerview.widget.GridLayoutManager;

import com.signaltronik.R;
import com.w38s.OrderActivity;
import com.w38s.SubcategoryActivity;
import com.w38s.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import model.Province;
import models.Category;
import models.PaymentMethod;
import models.Product;
import util.NavigationHelper;

/**
 * The app's session, one per process: its preferences, the signed-in user, what the server sent
 * at startup (catalogue, main page, regions, payments, config), and the URLs of the server it
 * talks to (the {@code server_url} setting).
 */
public class AppSession {

    private static AppSession instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final String serverUrl;
    private final Map<String, String> descriptions = new HashMap<>();

    private AppSession(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String url = context.getString(R.string.server_url);
        serverUrl = url.endsWith("/") ? url : url + "/";
    }

    /** The session; a null context is accepted once the session exists. */
    public static synchronized AppSession getInstance(Context context) {
        if (instance == null) {
            instance = new AppSession(context.getApplicationContext());
        }
        return instance;
    }

    public static AppSession get(Context context) {
        return getInstance(context);
    }

    // ---- preferences

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public SharedPreferences getPrefs() {
        return preferences;
    }

    public SharedPreferences getDefaultPrefs() {
        return preferences;
    }

    public SharedPreferences prefs() {
        return preferences;
    }

    public SharedPreferences getUserPreferences() {
        return preferences;
    }

    /** A value of the server's {@code config}, or def. */
    public Object getPref(String key, Object def) {
        try {
            JSONObject config = new JSONObject(preferences.getString("config", "{}"));
            return config.has(key) ? config.get(key) : def;
        } catch (JSONException e) {
            return def;
        }
    }

    public Object getSetting(String key, Object def) {
        return getPref(key, def);
    }

    // ---- the signed-in user

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public String getUserName() {
        return getUsername();
    }

    public String getSessionId() {
        return getUsername();
    }

    public String getCustomerId() {
        return getUsername();
    }

    public void setUsername(String username) {
        preferences.edit().putString("username", username).apply();
    }

    /** The login token, "" while signed out. */
    public String getToken() {
        return preferences.getString("token", "");
    }

    public String getUserToken() {
        return getToken();
    }

    public String getAuthToken() {
        return getToken();
    }

    public String getSessionToken() {
        return getToken();
    }

    public void setToken(String token) {
        preferences.edit().putString("token", token).apply();
    }

    public void setSessionValue(String value) {
        preferences.edit().putString("session_value", value).apply();
    }

    /** The push-messaging token, kept apart from the login token. */
    public String getFcmToken() {
        return preferences.getString("fcm_token", "");
    }

    public void saveToken(String token) {
        preferences.edit().putString("fcm_token", token).apply();
    }

    /** The app lock PIN, "" when none is set. */
    public String getPin() {
        return preferences.getString("pin", "");
    }

    public void setPin(String pin) {
        preferences.edit().putString("pin", pin).apply();
    }

    public String getDisplayName() {
        return preferences.getString("user_name", getUsername());
    }

    /** Credentials for the site's web sections. */
    public String getAuthUsername() {
        return getUsername();
    }

    public String getAuthPassword() {
        return getToken();
    }

    // ---- server URLs

    /** The API URL of an endpoint, e.g. "get". */
    public String getApiUrl(String endpoint) {
        return serverUrl + "api/v2/" + endpoint;
    }

    public String getUrl(String endpoint) {
        return getApiUrl(endpoint);
    }

    public String url(String endpoint) {
        return getApiUrl(endpoint);
    }

    public String getEndpoint(String endpoint) {
        return getApiUrl(endpoint);
    }

    public String getRequestUrl(String endpoint) {
        return getApiUrl(endpoint);
    }

    public String endpoint(String endpoint) {
        return getApiUrl(endpoint);
    }

    public String buildUrl(String endpoint) {
        return getApiUrl(endpoint);
    }

    /** A site page's absolute URL, from a path with or without a leading "/". */
    public String buildPath(String path) {
        return serverUrl + (path.startsWith("/") ? path.substring(1) : path);
    }

    public String getPageUrl(String page) {
        return buildPath(page);
    }

    /** An absolute URL as it is; a relative one on the site. */
    public String getAbsoluteUrl(String url) {
        return Uri.parse(url).getScheme() != null ? url : buildPath(url);
    }

    public String resolveUrl(String url) {
        return getAbsoluteUrl(url);
    }

    /** A page bundled with the app, e.g. "tos". */
    public String assetUrl(String name) {
        return "file:///android_asset/" + name + ".html";
    }

    /** The site's host, lower case, without "www.". */
    public String getDomain() {
        String host = Uri.parse(serverUrl).getHost().toLowerCase(Locale.ROOT);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /** Whether host is the site's own, with or without "www.". */
    public boolean isSiteHost(String host) {
        return host != null && host.toLowerCase(Locale.ROOT).replaceFirst("^www\\.", "").equals(getDomain());
    }

    /** A site URL that first signs the web session in as the app's user, then goes to url. */
    public String getAutoLoginUrl(String url) {
        return Uri.parse(getApiUrl("autologin")).buildUpon()
                .appendQueryParameter("username", getUsername())
                .appendQueryParameter("token", getToken())
                .appendQueryParameter("redirect", getAbsoluteUrl(url))
                .build().toString();
    }

    public String getWebViewUrl(String url) {
        return getAutoLoginUrl(url);
    }

    /** The URL the server's config gives under key, else the site path def. */
    public Object getConfigUrl(String key, String def) {
        Object url = getPref(key, "");
        return getAbsoluteUrl(url.toString().isEmpty() ? def : url.toString());
    }

    /**
     * Opens a link: a site page the app has a screen for opens that screen, the site's other pages
     * the app's web screen, other hosts the browser.
     */
    public void openUrl(String url) {
        String absolute = getAbsoluteUrl(url);
        Uri uri = Uri.parse(absolute);
        Intent intent;
        if (isSiteHost(uri.getHost())) {
            intent = getIntentForPath(uri.getPath());
            if (intent == null) intent = new Intent(context, WebViewActivity.class).putExtra("url", absolute);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void openLink(String url) {
        openUrl(url);
    }

    /** The app screen for a site path, or null. */
    public Intent getIntentForPath(String path) {
        return NavigationHelper.getIntentForPath(context, path);
    }

    public void downloadFile(String url) {
        Uri uri = Uri.parse(getAbsoluteUrl(url));
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    // ---- request parameters

    /** A fresh map of the parameters every request carries: the signed-in user. */
    public Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("auth_username", getUsername());
        params.put("auth_token", getToken());
        return params;
    }

    public Map<String, String> getDefaultParams() {
        return getRequestParams();
    }

    public Map<String, String> defaultParams() {
        return getRequestParams();
    }

    public Map<String, String> params() {
        return getRequestParams();
    }

    public Map<String, String> getAuthParams() {
        return getRequestParams();
    }

    public Map<String, String> getBaseParams() {
        return getRequestParams();
    }

    public Map<String, String> getParams() {
        return getRequestParams();
    }

    public Map<String, String> createParams() {
        return getRequestParams();
    }

    // ---- what the server sent at startup

    public void saveMainPage(JSONArray pages) {
        preferences.edit().putString("main_page", pages.toString()).apply();
    }

    /** The main page's sections as JSON array text, "" when none is saved. */
    public String getMainPage() {
        return preferences.getString("main_page", "");
    }

    public void clearMainPage() {
        preferences.edit().remove("main_page").apply();
    }

    public void clearOtherMenu() {
        preferences.edit().remove("other_menu").apply();
    }

    public void setMainPageBgColor(String color) {
        preferences.edit().putString("main_page_bgcolor", color).apply();
    }

    /** "#rrggbb", or null. */
    public String getBackgroundColor() {
        return preferences.getString("main_page_bgcolor", null);
    }

    public void setProductLayout(String layout) {
        preferences.edit().putString("product_layout", layout).apply();
    }

    /** "grid" or "list". */
    public String getProductDisplayMode() {
        return preferences.getString("product_layout", "grid");
    }

    public void saveRegional(JSONArray regional) {
        preferences.edit().putString("regional", regional.toString()).apply();
    }

    /**
     * Keeps the list: a start asks for it only while none is saved (StartupActivity), so an answer
     * without it leaves the saved one in place.
     */
    public void clearRegional() {
    }

    public List<JSONObject> getRegionalResults() {
        List<JSONObject> results = new ArrayList<>();
        try {
            JSONArray regional = new JSONArray(preferences.getString("regional", "[]"));
            for (int i = 0; i < regional.length(); i++) {
                results.add(regional.getJSONObject(i));
            }
        } catch (JSONException ignored) {
        }
        return results;
    }

    public ArrayList<Province> getProvinces() {
        ArrayList<Province> provinces = new ArrayList<>();
        for (JSONObject province : getRegionalResults()) {
            provinces.add(Province.fromJson(province));
        }
        return provinces;
    }

    public void savePayments(JSONArray payments) {
        preferences.edit().putString("payments", payments.toString()).apply();
    }

    public void storePayments(JSONArray payments) {
        savePayments(payments);
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        ArrayList<PaymentMethod> methods = new ArrayList<>();
        try {
            JSONArray payments = new JSONArray(preferences.getString("payments", "[]"));
            for (int i = 0; i < payments.length(); i++) {
                methods.add(PaymentMethod.fromJson(payments.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
        return methods;
    }

    // ---- catalogue

    /** The product categories (the startup "products" answer). */
    public void saveProducts(JSONArray categories) {
        preferences.edit().putString("products", categories.toString()).apply();
    }

    public void clearProducts() {
        preferences.edit().remove("products").apply();
    }

    public ArrayList<Category> getProducts() {
        ArrayList<Category> categories = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(preferences.getString("products", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                categories.add(Category.fromJson(saved.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
        return categories;
    }

    public ArrayList<Category> getCategories() {
        return getProducts();
    }

    /** The category with this key, or null. */
    public Category getCategory(String key) {
        return find(getProducts(), key, false);
    }

    public Category findCategoryById(String id) {
        return find(getProducts(), id, true);
    }

    private static Category find(List<Category> categories, String value, boolean byId) {
        for (Category category : categories) {
            if ((byId ? category.getId() : category.getKey()).equals(value)) return category;
        }
        for (Category category : categories) {
            Category found = find(category.getSubcategories(), value, byId);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens what a category leads to: its subcategories, or the order screen of its products. */
    public void openCategory(Category category) {
        Intent intent;
        if (!category.getSubcategories().isEmpty()) {
            intent = new Intent(context, SubcategoryActivity.class)
                    .putExtra("title", category.getTitle())
                    .putExtra("categories", category.getSubcategories())
                    .putExtra("animation", "left");
        } else {
            String[] key = category.getKey().split("/");
            intent = new Intent(context, OrderActivity.class).putExtra("key", key[0]);
            if (key.length > 1) intent.putExtra("provider_id", Integer.parseInt(key[1]));
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public Category findCategory(String key) {
        return getCategory(key);
    }

    /** The vouchers of one category, as last loaded (a fresh list). */
    public ArrayList<Product> getProducts(String code) {
        ArrayList<Product> products = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(preferences.getString("vouchers_" + code, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                products.add(Product.fromJson(saved.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
        return products;
    }

    public void saveProducts(String code, JSONArray vouchers) {
        preferences.edit().putString("vouchers_" + code, vouchers.toString()).apply();
    }

    public JSONArray getValidators() {
        try {
            return new JSONArray(preferences.getString("validators", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void setValidators(JSONArray validators) {
        preferences.edit().putString("validators", validators.toString()).apply();
    }

    /** Drops the loaded vouchers and validators. */
    public void clearCache() {
        SharedPreferences.Editor editor = preferences.edit().remove("validators");
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("vouchers_")) editor.remove(key);
        }
        editor.apply();
    }

    /** Voucher descriptions by voucher id, kept for this run. */
    public void cacheDescriptions(Map<String, String> voucherDescriptions) {
        descriptions.putAll(voucherDescriptions);
    }

    public void saveProductDescriptions(Map<String, String> voucherDescriptions) {
        cacheDescriptions(voucherDescriptions);
    }

    public void cachePpobDescriptions(Map<String, String> voucherDescriptions) {
        cacheDescriptions(voucherDescriptions);
    }

    /** A voucher's description, from the cache or the category's loaded vouchers; or null. */
    public String getDescription(String key, int voucherId) {
        String description = descriptions.get(String.valueOf(voucherId));
        if (description != null) return description;
        for (Product product : getProducts(key)) {
            if (product.getVoucherId() == voucherId) return product.getDescription();
        }
        return null;
    }

    // ---- display settings

    public boolean isShowImages() {
        return preferences.getBoolean("show_images", true);
    }

    public void setShowImages(boolean show) {
        preferences.edit().putBoolean("show_images", show).apply();
    }

    public boolean isProductImageShown() {
        return isShowImages();
    }

    public void setProductImageShown(boolean show) {
        setShowImages(show);
    }

    public boolean isImageModeEnabled() {
        return isShowImages();
    }

    public void setImageMode(boolean show) {
        setShowImages(show);
    }

    public boolean isGridMode() {
        return isShowImages();
    }

    public void setGridMode(boolean show) {
        setShowImages(show);
    }

    public boolean isImagesShown() {
        return isShowImages();
    }

    public void setImagesShown(boolean show) {
        setShowImages(show);
    }

    /** Whether the server lets the user show or hide product images. */
    public boolean canToggleImages() {
        return preferences.getBoolean("show_images_toggle", true);
    }

    public void setShowImagesEnabled(boolean enabled) {
        preferences.edit().putBoolean("show_images_toggle", enabled).apply();
    }

    public boolean isImageToggleEnabled() {
        return canToggleImages();
    }

    public boolean shouldShowImageToggle() {
        return canToggleImages();
    }

    public boolean hasImageToggle() {
        return canToggleImages();
    }

    public boolean isImagesEnabled() {
        return canToggleImages();
    }

    /** Two columns of product cards with images, one column of rows without. */
    public GridLayoutManager createLayoutManager(boolean imagesShown) {
        return new GridLayoutManager(context, imagesShown ? 2 : 1);
    }

    public GridLayoutManager getProductLayoutManager(boolean imagesShown) {
        return createLayoutManager(imagesShown);
    }

    public boolean isSortByPrice() {
        return preferences.getBoolean("sort_by_price", false);
    }

    public void setSortByPrice(boolean byPrice) {
        preferences.edit().putBoolean("sort_by_price", byPrice).apply();
    }

    public List<String> getPaperSizes() {
        return Arrays.asList("58mm", "80mm");
    }

    /** Rupiah text, e.g. "Rp 3.500". */
    public String formatCurrency(long amount) {
        return "Rp " + NumberFormat.getNumberInstance(new Locale("in", "ID")).format(amount);
    }

    public String formatPrice(int amount) {
        return formatCurrency(amount);
    }

    // ---- request throttles (epoch seconds)

    public long getFeedbackTime() {
        return preferences.getLong("feedback_time", 0);
    }

    public void setFeedbackTime(long time) {
        preferences.edit().putLong("feedback_time", time).apply();
    }

    public long getPaymentRequestTime() {
        return preferences.getLong("payment_request_time", 0);
    }

    public void setPaymentRequestTime(long time) {
        preferences.edit().putLong("payment_request_time", time).apply();
    }
}
