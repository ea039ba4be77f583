package data;

import android.content.Context;
import android.content.SharedPreferences;

import com.signaltronik.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's session, one per process: its preferences, the signed-in user and the URLs of the
 * server it talks to (the {@code server_url} setting).
 */
public class AppSession {

    private static AppSession instance;

    private final SharedPreferences preferences;
    private final String serverUrl;

    private AppSession(Context context) {
        preferences = context.getSharedPreferences("app_session", Context.MODE_PRIVATE);
        String url = context.getString(R.string.server_url);
        serverUrl = url.endsWith("/") ? url : url + "/";
    }

    public static synchronized AppSession getInstance(Context context) {
        if (instance == null) {
            instance = new AppSession(context.getApplicationContext());
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public void setUsername(String username) {
        preferences.edit().putString("username", username).apply();
    }

    /** The login token, "" while signed out. */
    public String getToken() {
        return preferences.getString("token", "");
    }

    public void setToken(String token) {
        preferences.edit().putString("token", token).apply();
    }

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

    public Map<String, String> params() {
        return getRequestParams();
    }
}
