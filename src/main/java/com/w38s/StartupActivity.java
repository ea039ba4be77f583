/*
 * Decides where the app goes on launch and prepares cached data for it. onCreate shows an optional
 * bundled splash and reads a deep-link action/data pair from the intent, taken either from
 * explicit extras or from one of several id extras. It fetches a push-messaging token if none is
 * saved, then calls resolveStartupState. That method sends users without a username or token to
 * login, shows the PIN screen when a PIN is set, or waits for the container to be measured and
 * fetches the startup config with that size. A successful response fills appConfig caches and
 * preferences, then navigateNext routes by action or shows a remote splash through SplashPresenter
 * before opening the home screen; failures show a dialog with exit and retry or login choices.
 */
package com.w38s;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.signaltronik.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.w38s.services.W38sService;

import dialogs.DialogBuilder;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;

import util.ApiClient;
import util.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are shared by the asynchronous callbacks below; action and data are settled in
 * onCreate before any of them can run.
 */
public class StartupActivity extends BaseFontActivity {

    /**
     * Deep-link route name; when it stays null, navigateNext takes the splash or plain home path
     * instead of a routed screen.
     */
    String action;
    /**
     * Argument for action: an integer id string for the detail screens, or a value passed
     * unchanged to HomeActivity for the webview and popup routes.
     */
    String data;
    ProgressBar progressBar;
    RelativeLayout splashLayout;
    NestedScrollView pinLayout;
    ImageView splashImage;
    LinearLayout container;
    /**
     * Only wired up when a PIN is saved; its text listener drives onPinEntered.
     */
    PassCodeView passCodeView;
    // Picasso keeps its Target only weakly, so the presenter (which holds it) is kept here
    SplashPresenter presenter;

    /**
     * Chooses the next screen once config loading ends or is abandoned. With both action and data
     * set, the webview and popup cases start HomeActivity and return, while the detail cases and
     * the default fall through to the single startActivity at the end. Without them, non-null
     * splashData hands control to SplashPresenter and returns, and null goes straight home.
     */
    private void navigateNext(SplashData splashData) {
        // Start background service if custom contact list is enabled
        if ((Boolean) appConfig.getPref("custom_contact_list", false)) {
            startService(new Intent(hostContext, W38sService.class));
        }

        Intent intent;

        // Both must be non-null; an action with null data is handled like no action at all.
        if (action != null && data != null) {
            switch (action) {
                case "transaction_details":
                    // finish() only marks the activity to close; execution continues to the
                    // startActivity call at the end of the method.
                    finish();
                    // data is parsed as a decimal int, e.g. "1234" is sent as extra id 1234.
                    intent = new Intent(hostContext, TransactionDetailsActivity.class)
                            .putExtra("id", Integer.parseInt(data));

                    break;
                case "webview":
                    // These three routes pass "startup" plus the raw data under the action's own
                    // key, and return early because they start the activity themselves.
                    intent = new Intent(hostContext, HomeActivity.class)
                            .putExtra("startup", true)
                            .putExtra("webview", data);
                    startActivity(intent);
                    finish();

                    return;
                case "popup":
                    intent = new Intent(hostContext, HomeActivity.class)
                            .putExtra("startup", true)
                            .putExtra("popup", data);
                    startActivity(intent);
                    finish();

                    return;
                case "popup_webview":
                    intent = new Intent(hostContext, HomeActivity.class)
                            .putExtra("startup", true)
                            .putExtra("popup_webview", data);
                    startActivity(intent);
                    finish();

                    return;
                case "deposit_details":
                    finish();
                    intent = new Intent(hostContext, DepositDetailsActivity.class)
                            .putExtra("id", Integer.parseInt(data));

                    break;
                // An unknown action name still opens HomeActivity, but its data is dropped.
                default:
                    finish();
                    intent = new Intent(hostContext, HomeActivity.class)
                            .putExtra("startup", true);
            }
        } else {
            // splashData is non-null only when the response's splash_screen block reported
            // success.
            if (splashData != null) {
                // Kept in the field rather than a local so the image load keeps its target while
                // it runs.
                presenter = new SplashPresenter(splashData);
                presenter.setListener(new SplashListener() {
                    @Override
                    public void onSplashReady(Bitmap bitmap, int timeout, long expired) {
                        // Replaces the spinner and PIN views with the remote image, fades it in
                        // over 300 ms, then waits timeout seconds before going home.
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));

                        splashImage.setImageBitmap(bitmap);
                        splashLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        splashLayout.setVisibility(View.VISIBLE);
                        splashImage.animate().setDuration(300).alpha(1).start();
                        progressBar.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);

                        // The multiplication is done in long arithmetic; e.g. a timeout of 3 posts
                        // goToHome 3000 ms later.
                        new Handler().postDelayed(this::goToHome, timeout * 1000L);
                    }

                    @Override
                    public void onSplashSkipped() {
                        finish();
                        startActivity(new Intent(hostContext, HomeActivity.class)
                                .putExtra("startup", true)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }

                    private void goToHome() {
                        finish();
                        startActivity(new Intent(hostContext, HomeActivity.class)
                                .putExtra("startup", true)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                });
                // May call back at once for the skip case, or later when the image load completes.
                presenter.loadAndShow();

                // Returns so the shared startActivity below is not reached; the listener starts
                // HomeActivity instead.
                return;
            } else {
                finish();
                intent = new Intent(hostContext, HomeActivity.class)
                        .putExtra("startup", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }

        startActivity(intent);
    }

    /**
     * The config request needs the container's pixel size for the splash image. If the container
     * is already measured, the fetch runs at once. Otherwise a global layout listener waits for
     * the first pass with a non-zero width.
     */
    private void loadWhenLaidOut() {
        if (container.getWidth() != 0) {
            fetchStartupConfig(container.getWidth(), container.getHeight());
        } else {
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout passes can report width 0 before the view is sized, so the listener
                    // stays registered until a real width arrives.
                    if (container.getWidth() != 0) {
                        // Removed before fetching so later layout passes cannot send the request
                        // again.
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        fetchStartupConfig(container.getWidth(), container.getHeight());
                    }
                }
            });
        }
    }

    /**
     * Builds one batched "get" request naming each dataset to return, plus the screen size for the
     * splash. Index 2 is left out when regional results are already cached, so the keys then run
     * 0, 1, 3 through 7.
     */
    private void fetchStartupConfig(int screenWidth, int screenHeight) {
        Map<String, String> params = appConfig.getRequestParams();

        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");
        if (appConfig.getRegionalResults().size() == 0) {
            params.put("requests[2]", "regional");
        }
        params.put("requests[3]", "product_layout");
        params.put("requests[4]", "payments");
        params.put("requests[5]", "show_hide_image");
        params.put("requests[6]", "max_cart_item");
        params.put("requests[7]", "config");
        params.put("requests[splash_screen][screen_width]", String.valueOf(screenWidth));
        params.put("requests[splash_screen][screen_height]", String.valueOf(screenHeight));

        // ApiClient reports either the raw response body to onSuccess or a message string to
        // onError.
        new ApiClient(this).request(appConfig.getRequestUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // These caches are cleared before the response is parsed (clearRegional keeps the
                // regional list). If parsing fails or success is false, they stay empty until a
                // later successful fetch.
                appConfig.clearMainPage();
                appConfig.clearProducts();
                appConfig.clearRegional();
                appConfig.clearOtherMenu();

                try {
                    JSONObject json = new JSONObject(response);

                    // main_page, products and payments are read without a has() check; if one is
                    // absent, a JSONException jumps to the catch, which calls navigateNext(null).
                    if (json.getBoolean("success")) {
                        appConfig.saveMainPage(json.getJSONObject("main_page").getJSONArray("results"));
                        appConfig.saveProducts(json.getJSONObject("products").getJSONArray("results"));

                        if (json.has("regional")) {
                            appConfig.saveRegional(json.getJSONObject("regional").getJSONArray("results"));
                        }

                        if (json.has("other_menu")) {
                            // other_menu goes straight into prefs as the text of its JSON array.
                            appConfig.getPrefs().edit().putString("other_menu", json.getJSONObject("other_menu").getJSONArray("results").toString()).apply();
                        }

                        if (json.has("show_hide_image")) {
                            boolean showHideImage = json.getJSONObject("show_hide_image").getBoolean("result");

                            appConfig.setShowImages(showHideImage);

                            // A false result also turns the image toggle off; a true result leaves
                            // the toggle as it was.
                            if (!showHideImage) {
                                appConfig.setShowImagesEnabled(false);
                            }
                        }

                        if (json.has("config")) {
                            JSONObject config = json.getJSONObject("config").getJSONObject("results");

                            // Both this branch and the else branch below guarantee the stored
                            // config carries custom_contact_list, defaulting to true.
                            if (!config.has("custom_contact_list")) {
                                config.put("custom_contact_list", true);
                            }

                            appConfig.getPrefs().edit().putString("config", config.toString()).apply();

                            // A missing or empty main_page_bgcolor stores null, clearing any color
                            // saved by an earlier launch.
                            if (config.has("main_page_bgcolor") && !config.getString("main_page_bgcolor").isEmpty()) {
                                appConfig.setMainPageBgColor(config.getString("main_page_bgcolor"));
                            } else {
                                appConfig.setMainPageBgColor(null);
                            }
                        } else {
                            JSONObject configData = new JSONObject().put("custom_contact_list", true);
                            appConfig.getPrefs().edit().putString("config", configData.toString()).apply();
                            appConfig.setMainPageBgColor(null);
                        }

                        // Below API 24 the layout is always "list"; on API 24 and up the server
                        // value is used, with "list" as the default.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (json.has("product_layout")) {
                                appConfig.setProductLayout(json.getJSONObject("product_layout").getString("result"));
                            } else {
                                appConfig.setProductLayout("list");
                            }
                        } else {
                            appConfig.setProductLayout("list");
                        }

                        SplashData splashData = null;

                        // The splash block must itself report success; its results then need
                        // image_url, timeout and expired, and a missing one throws and abandons
                        // the whole response through the catch.
                        if (json.has("splash_screen") && json.getJSONObject("splash_screen").getBoolean("success")) {
                            JSONObject splashScreen = json.getJSONObject("splash_screen").getJSONObject("results");

                            splashData = new SplashData();
                            splashData.setImageUrl(splashScreen.getString("image_url"));
                            splashData.setTimeout(splashScreen.getInt("timeout"));
                            // The int from JSON widens into the long field and is later compared
                            // with the current time in seconds.
                            splashData.setExpired(splashScreen.getInt("expired"));
                        }

                        // Saved after every other cache, so a missing payments block aborts
                        // navigation only after the earlier values have already been written.
                        appConfig.savePayments(json.getJSONObject("payments").getJSONArray("results"));

                        navigateNext(splashData);
                    } else if (json.has("error_code") && json.getString("error_code").equals("unverified")) {
                        ToastHelper.makeToast(hostContext, json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                        startActivity(new Intent(hostContext, VerificationsActivity.class));
                    } else {
                        String message = json.getString("message");
                        View dialogContent = View.inflate(hostContext, R.layout.error_dialog, null);

                        TextView textLabel = dialogContent.findViewById(R.id.message);
                        textLabel.setText(message);

                        MaterialButton close = dialogContent.findViewById(R.id.close);
                        close.setText(R.string.exit);

                        MaterialButton button = dialogContent.findViewById(R.id.button);
                        button.setText(R.string.relogin);

                        DialogBuilder builder = new DialogBuilder(hostContext);
                        builder.setView(dialogContent);
                        builder.setCancelable(false);

                        final Dialog dialog = builder.create();
                        // Click handlers are attached once the dialog is shown, and each one
                        // dismisses the dialog before acting.
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                close.setOnClickListener(view -> {
                                    dialogInterface.dismiss();

                                    ExitActivity.exitApp(hostContext);
                                });
                                button.setOnClickListener(v -> {
                                    dialogInterface.dismiss();

                                    goToLogin();
                                });
                            }
                        });
                        dialog.show();
                    }
                } catch (JSONException e) {
                    // A malformed success body is handled like a start with no splash:
                    // navigateNext(null) routes by action or goes home.
                    navigateNext(null);
                }
            }

            @Override
            public void onError(String message) {
                View dialogContent = View.inflate(hostContext, R.layout.error_dialog, null);

                TextView textLabel = dialogContent.findViewById(R.id.message);
                textLabel.setText(message);

                MaterialButton close = dialogContent.findViewById(R.id.close);
                close.setText(R.string.exit);

                MaterialButton button = dialogContent.findViewById(R.id.button);
                button.setText(R.string.keep_logged_in);
                // With no cached regional results the continue button is hidden, leaving exit as
                // the only choice.
                if (appConfig.getRegionalResults().size() == 0) {
                    button.setVisibility(View.GONE);
                }

                DialogBuilder builder = new DialogBuilder(hostContext);
                builder.setView(dialogContent);
                builder.setCancelable(false);

                final Dialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        close.setOnClickListener(v -> {
                            dialogInterface.dismiss();

                            ExitActivity.exitApp(hostContext);
                        });
                        button.setOnClickListener(v -> {
                            dialogInterface.dismiss();

                            navigateNext(null);
                        });
                    }
                });
                dialog.show();
            }
        });
    }

    private void goToLogin() {
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Saves the token and continues startup.
     */
    private void onTokenReceived(String token) {
        appConfig.saveToken(token);
        resolveStartupState();
    }

    /**
     * A failed token fetch does not block startup; the exception is ignored and startup continues
     * the same way.
     */
    private void onTokenFailed(Exception e) {
        resolveStartupState();
    }

    /**
     * Called on every text change with the full text entered so far, so lengths 1 to 3 do nothing.
     * For PIN "1234", the entry "1234" matches at length 4. For PIN "123456", the entries "1234"
     * and "12345" return silently, and "123456" matches.
     */
    private void onPinEntered(String pin, String text) {
        // PINs may have 4 to 6 digits; only a wrong 6-digit entry is flagged as an error
        if (text.length() == 4 || text.length() == 5 || text.length() == 6) {
            if (!text.equals(pin)) {
                if (text.length() == 6) {
                    passCodeView.setError(true);
                }

                return;
            }

            // The listener is removed first so further keystrokes cannot start the config load a
            // second time.
            passCodeView.removeOnTextChangeListener();
            progressBar.setVisibility(View.VISIBLE);
            splashLayout.setVisibility(View.GONE);
            pinLayout.setVisibility(View.GONE);

            loadWhenLaidOut();
        }
    }

    /**
     * The way out of a forgotten PIN: this activity closes and the login screen opens.
     */
    private void onReloginClicked(DialogInterface dialog, int which) {
        finish();
        startActivity(new Intent(hostContext, LoginActivity.class));
    }

    /**
     * The cancel button's handler does nothing.
     */
    private static void onCancelClicked(DialogInterface dialog, int which) {
    }

    /**
     * Bound to the forgot-PIN link on the PIN screen.
     */
    private void showForgotPinDialog(View v) {
        new DialogBuilder(hostContext)
                .setTitle(R.string.forgot_pin)
                .setMessage(getString(R.string.reset_pin_message))
                .setPositiveButton(R.string.relogin, this::onReloginClicked)
                .setNegativeButton(R.string.cancel, StartupActivity::onCancelClicked)
                .show();
    }

    /**
     * Runs once the token step has finished. A missing username or user token leads to login. A
     * saved PIN shows the PIN screen with a white, light-styled navigation bar. With no PIN,
     * loading starts at once.
     */
    private void resolveStartupState() {
        if (appConfig.getUsername().isEmpty() || appConfig.getUserToken().isEmpty()) {
            goToLogin();

            return;
        }

        // Captured once so the listener compares every entry against this value.
        final String pin = appConfig.getPin();

        if (!pin.isEmpty()) {
            passCodeView.setTypeFace(getRegularTypeface());
            passCodeView.setOnTextChangeListener(text -> onPinEntered(pin, text));

            getWindow().setNavigationBarColor(getResources().getColor(R.color.white));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }

            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);

            findViewById(R.id.forgot_pin).setOnClickListener(this::showForgotPinDialog);
        } else {
            loadWhenLaidOut();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.startup_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        progressBar = findViewById(R.id.progressBar);
        splashLayout = findViewById(R.id.splashLayout);
        pinLayout = findViewById(R.id.pinLayout);
        splashImage = findViewById(R.id.imageView);

        container = findViewById(R.id.linear);
        // Requests a layout pass so the container gets measured for loadWhenLaidOut.
        container.requestLayout();

        // Show the bundled splash drawable if the build provides one
        int splashResId = getResources().getIdentifier("splash", "drawable", getPackageName());
        // getIdentifier returns 0 when the build has no drawable named "splash"; the spinner then
        // stays and the navigation bar turns white.
        if (splashResId != 0) {
            Drawable activitySplash = ContextCompat.getDrawable(hostContext, splashResId);

            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
            splashImage.setImageDrawable(activitySplash);
            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.VISIBLE);
        } else {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.white));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }

        // Explicit action and data extras take priority over the id extras checked below.
        action = getIntent().getStringExtra("action");
        data = getIntent().getStringExtra("data");

        // Each launch sets share_location_rejected to true and removes two default-pref keys.
        appConfig.getPrefs().edit().putBoolean("share_location_rejected", true).apply();

        appConfig.getDefaultPrefs().edit()
                .remove("testimonial_alert")
                .remove("contact_list")
                .apply();

        passCodeView = findViewById(R.id.pass_code_view);
        passCodeView.setKeyTextColor(getResources().getColor(R.color.white));

        // Only used when no action extra was given. The first match in the order transaction_id,
        // deposit_id, webview, popup_webview, popup wins, so an intent with both deposit_id and
        // webview becomes deposit_details.
        if (action == null && getIntent().getExtras() != null) {
            if (getIntent().hasExtra("transaction_id")) {
                action = "transaction_details";
                data = getIntent().getStringExtra("transaction_id");
            } else if (getIntent().hasExtra("deposit_id")) {
                action = "deposit_details";
                data = getIntent().getStringExtra("deposit_id");
            } else if (getIntent().hasExtra("webview")) {
                action = "webview";
                data = getIntent().getStringExtra("webview");
            } else if (getIntent().hasExtra("popup_webview")) {
                action = "popup_webview";
                data = getIntent().getStringExtra("popup_webview");
            } else if (getIntent().hasExtra("popup")) {
                action = "popup";
                data = getIntent().getStringExtra("popup");
            }
        }

        // The token fetch is asynchronous; both of its callbacks lead to resolveStartupState, as
        // the else branch does.
        if (appConfig.getFcmToken().isEmpty()) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(this::onTokenReceived)
                    .addOnFailureListener(this::onTokenFailed);
        } else {
            resolveStartupState();
        }
    }

    /**
     * The link between SplashPresenter and the activity: each loadAndShow call leads to one of
     * these two methods.
     */
    interface SplashListener {
        void onSplashReady(Bitmap bitmap, int timeout, long expired);
        void onSplashSkipped();
    }

    /**
     * Holds the parsed splash_screen results; expired is in seconds since the epoch, matching the
     * check in loadAndShow.
     */
    private static class SplashData {
        private String imageUrl;
        private int timeout;
        private long expired;

        long getExpired() {
            return expired;
        }

        String getImageUrl() {
            return imageUrl;
        }

        int getTimeout() {
            return timeout;
        }

        void setExpired(long expired) {
            this.expired = expired;
        }

        void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        void setTimeout(int timeout) {
            this.timeout = timeout;
        }

    }

    static class SplashPresenter {
        private final SplashData splashData;
        private SplashListener listener;
        /**
         * The field holds the image-load target for as long as the presenter lives.
         */
        private Target target;

        SplashPresenter(SplashData splashData) {
            this.splashData = splashData;
        }

        void setListener(SplashListener listener) {
            this.listener = listener;
        }

        /**
         * setListener must be called first, because both the skip path and the image callbacks use
         * the listener. For example, expired 1000 with the current time at 1500 seconds skips the
         * splash.
         */
        void loadAndShow() {
            // An expiry of 0 means the splash never expires
            if (splashData.getImageUrl().isEmpty() || (splashData.getExpired() != 0 && splashData.getExpired() < (System.currentTimeMillis() / 1000))) {
                listener.onSplashSkipped();

                return;
            }

            Picasso.get()
                    .load(splashData.getImageUrl())
                    .into(target = new Target() {
                        @Override
                        public void onBitmapFailed(Exception e, Drawable drawable) {
                            listener.onSplashSkipped();
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            listener.onSplashReady(bitmap, splashData.getTimeout(), splashData.getExpired());
                        }

                        @Override
                        public void onPrepareLoad(Drawable drawable) {
                            // nothing to do here
                        }
                    });
        }
    }
}
