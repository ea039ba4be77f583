/*
 * Runs account registration. On create it requests the "register-terms" endpoint, shows the terms
 * in a bottom sheet that cannot be cancelled, and wires the form. The same response sets
 * recaptchaKey, which later decides whether submit asks CaptchaVerifier for a token or registers
 * with an empty one. Submit goes through validateForm and verifyCaptcha, then either
 * onCaptchaVerified or straight to startRegistration, and submitRegistration posts the fields to
 * "register". A successful response opens LoginActivity with the returned username and the typed
 * password; a failure re-enables the submit button and shows a message.
 */
package com.w38s;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import dialog.LoadingDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import java.util.Map;

import app.order.AlertHelper;

import captcha.RecaptchaException;

import util.ApiClient;
import util.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

import captcha.CaptchaVerifier;
import captcha.RecaptchaResult;

/**
 * Registration screen.
 *
 * Flow:
 *  1. Show a bottom sheet with the terms of service fetched from the API.
 *  2. On submit: validate the form, get a reCAPTCHA token when a key is set, then call the API.
 *
 * Layout: register_activity.xml
 * BottomSheet: tos_bottomsheetdialog.xml
 */
public class RegisterActivity extends BaseFontActivity {

    /**
     * Created first in onCreate, before any request, and used for both the terms request and the
     * registration post.
     */
    ApiClient apiClient;
    /**
     * Built on the first submit and reused after that, so repeated submits show the same dialog
     * instead of stacking new ones.
     */
    LoadingDialog loadingDialog;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Fades out on back, matching the fade used when this screen opens.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    TextInputEditText usernameInput;
    TextInputEditText emailInput;
    TextInputEditText phoneInput;
    TextInputEditText passwordInput;
    TextInputEditText refInput;
    MaterialButton submitButton;
    WebView tosWebView;
    /**
     * Stays null until the terms response arrives; verifyCaptcha treats null like an empty key and
     * registers without a captcha token.
     */
    String recaptchaKey;
    /**
     * Sent as "email_token", or as an empty string when null.
     */
    String emailToken;
    /**
     * When non-empty at form setup, the email field is filled with this value and disabled.
     */
    String initialEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new ApiClient(this);
        setContentView(R.layout.register_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(getColor(R.color.white));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        // ── ToS Bottom Sheet ──────────────────────────────────────────────────
        View sheetView = View.inflate(hostContext, R.layout.tos_bottomsheetdialog, null);
        // Agree stays disabled until the terms page finishes loading in the WebView, so the sheet
        // cannot be accepted before the terms appear.
        sheetView.findViewById(R.id.agree).setEnabled(false);
        tosWebView = sheetView.findViewById(R.id.webView);

        tosWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true makes a link tapped inside the terms do nothing, so the WebView
                // never navigates away from them.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                sheetView.findViewById(R.id.agree).setEnabled(true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // On a load error the WebView is hidden instead of showing the error page.
                tosWebView.setVisibility(View.GONE);
            }
        });
        tosWebView.getSettings().setUserAgentString("WebView");

        // Both callbacks hide the progress layout first, so the sheet stops showing progress
        // whether the request succeeds or fails.
        apiClient.post(appConfig.endpoint("register-terms"), appConfig.defaultParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                sheetView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    // An absent recaptcha_key reads as empty, so registration goes without a captcha.
                    recaptchaKey = json.optString("recaptcha_key");
                    String tosContent = json.getJSONObject("tos").getString("content");
                    // The literal "null" is checked too, because org.json returns a JSON null as
                    // that text through getString. Either case falls back to the "tos" asset URL.
                    if (tosContent.isEmpty() || tosContent.equals("null")) {
                        tosWebView.loadUrl(appConfig.assetUrl("tos"));
                    } else {
                        String html = "<!DOCTYPE html><html><head>" +
                                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
                                "<link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"></head><body>"
                                + tosContent + "</body></html>";
                        // The terms content is placed into the body as raw HTML. It is not
                        // escaped; loadDataWithBaseURL keeps its '#' and '%' as they are.
                        tosWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    }
                } catch (JSONException e) {
                    // Malformed JSON, a missing "tos" object or missing content all end here and
                    // load the fallback page; recaptchaKey keeps any value already read above.
                    tosWebView.loadUrl(appConfig.assetUrl("tos"));
                }
            }

            @Override
            public void onError(String error) {
                sheetView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                // A failed request leaves recaptchaKey null, so a later submit registers with an
                // empty captcha token.
                tosWebView.loadUrl(appConfig.assetUrl("tos"));
            }
        });

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(hostContext);
        bottomSheetDialog.setContentView(sheetView);
        // Not cancellable, so the agree and disagree buttons wired in the show listener are the
        // only ways to close the sheet.
        bottomSheetDialog.setCancelable(false);
        // Listeners are attached on show, where the dialog interface is available to dismiss.
        bottomSheetDialog.setOnShowListener(dialogInterface -> {
            sheetView.findViewById(R.id.disagree).setOnClickListener(v -> {
                dialogInterface.dismiss();
                // Disagree leaves registration completely: it closes the sheet, opens
                // LoginActivity and finishes this activity.
                startActivity(new Intent(hostContext, LoginActivity.class).putExtra("animation", "right"));
                finish();
            });
            sheetView.findViewById(R.id.agree).setOnClickListener(v -> dialogInterface.dismiss());

            // Remove the dimmed background behind the sheet
            BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
            if (dialog.getWindow() != null) {
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            // Peek at the full height of the sheet content.
            FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // Uses the height of sheetView as measured when the show listener runs.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
            }
        });
        bottomSheetDialog.show();

        // ── Init Input handler ───────────────────────────────────────────────────────
        usernameInput = findViewById(R.id.username);
        emailInput = findViewById(R.id.email);
        if (initialEmail != null && !initialEmail.isEmpty()) {
            emailInput.setText(initialEmail);
            emailInput.setEnabled(false);
        }

        phoneInput = findViewById(R.id.phoneNumber);
        passwordInput = findViewById(R.id.password);
        refInput = findViewById(R.id.ref);
        // Hide the referral field's layout
        TextInputLayout refOuter = (TextInputLayout) refInput.getParent().getParent();
        refOuter.setVisibility(View.GONE);
        submitButton = findViewById(R.id.button);
        submitButton.setOnClickListener(v -> validateForm(refOuter, v));
        // Referral text is upper-cased as it is typed and capped at 20 characters.
        refInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});
        findViewById(R.id.btn_login).setOnClickListener(this::onLoginClicked);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Form validation
    // ─────────────────────────────────────────────────────────────────────────

    private void validateForm(TextInputLayout refOuter, View v) {
        TextInputLayout layout;
        // Errors are cleared on all four fields first, so only the field that fails this pass
        // shows a message.
        for (View input : new View[]{usernameInput, emailInput, phoneInput, passwordInput})
            ((TextInputLayout) input.getParent().getParent()).setError(null);

        // Checks run in the order username, email, phone, password and stop at the first failure.
        // For example, a 3-character username flags only the username even if the password is also
        // too short. Username must be 4 to 32 characters.
        if (usernameInput.getText() == null || usernameInput.getText().length() < 4 || usernameInput.getText().length() > 32) {
            layout = (TextInputLayout) usernameInput.getParent().getParent();
            layout.setErrorEnabled(true);
            layout.setError(getString(R.string.error_username_length));
        } else if (emailInput.getText() == null || emailInput.getText().length() < 4) {
            layout = (TextInputLayout) emailInput.getParent().getParent();
            layout.setErrorEnabled(true);
            layout.setError(getString(R.string.error_email));
        } else if (phoneInput.getText() == null || phoneInput.getText().length() < 4) {
            layout = (TextInputLayout) phoneInput.getParent().getParent();
            layout.setErrorEnabled(true);
            layout.setError(getString(R.string.error_phone));
        } else if (passwordInput.getText() == null || passwordInput.getText().length() < 6 || passwordInput.getText().length() > 32) {
            layout = (TextInputLayout) passwordInput.getParent().getParent();
            layout.setErrorEnabled(true);
            layout.setError(getString(R.string.password_length_helper));
        } else {
            // Reached only when all four fields pass.
            verifyCaptcha();
        }
    }

    private void onLoginClicked(View v) {
        // Same exit as disagree on the terms sheet: open login and finish this activity.
        startActivity(new Intent(hostContext, LoginActivity.class).putExtra("animation", "right"));
        finish();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // reCAPTCHA verification  →  onCaptchaVerified  →  onCaptchaError
    // ─────────────────────────────────────────────────────────────────────────

    private void verifyCaptcha() {
        // recaptchaKey comes from the terms response, so the result depends on whether that
        // response carried a key.
        if (recaptchaKey == null || recaptchaKey.isEmpty()) {
            // No reCAPTCHA key — register without a token
            startRegistration("");
        } else {
            // The verifier reports through one of the two callbacks below, each tied to this
            // activity.
            CaptchaVerifier.create(hostContext).setSiteKey(recaptchaKey)
                .onSuccess(this, this::onCaptchaVerified)
                .onFailure(this, this::onCaptchaError);
        }
    }

    private void onCaptchaError(Exception ex) {
        // A RecaptchaException gets a fixed generic message; any other exception shows its own
        // message text.
        if(ex instanceof RecaptchaException){
            AlertHelper.show(hostContext, getString(R.string.cannot_verify_request), false);
        }else{
            AlertHelper.show(hostContext, ex.getMessage(), false);
        }
    }

    private void onCaptchaVerified(RecaptchaResult.CaptchaResult captchaResult) {
        // A null or empty token is refused with the same generic message and nothing is sent.
        if (captchaResult.getToken() != null && !captchaResult.getToken().isEmpty()) {
            startRegistration(captchaResult.getToken());
        } else {
            AlertHelper.show(hostContext, getString(R.string.cannot_verify_request), false);
        }
    }

    private void startRegistration(String token) {
        // Single entry point shared by the no-key path and the captcha path.
        submitRegistration(token);
    }

    /**
     * Keeps digits and dots, then turns a leading "628" into "08". For example, "+62 812-34.56"
     * becomes "6281234.56" and then "081234.56". Empty input is returned as is.
     */
    public String normalizePhone(String phone) {
        // Empty input skips both steps. A null phone would throw here, which is why
        // submitRegistration passes "" in place of null text.
        if (!phone.isEmpty()) {
            // Remove all non-numeric characters except dot
            phone = phone.replaceAll("[^\\d.]", "");
            // Convert leading 628 to 08
            if (phone.length() >= 3 && phone.startsWith("628")) {
                phone = "08" + phone.substring(3);
            }
        }
        return phone;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // API registration call
    // ─────────────────────────────────────────────────────────────────────────

    private void submitRegistration(String token) {
        // Submit is disabled before the request so a second tap cannot post again. Each failure
        // path below turns it back on, and success finishes the activity instead.
        submitButton.setEnabled(false);
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(hostContext)
                    .message(getString(R.string.processing)).cancelable(false).build();
        }
        if (!loadingDialog.isShowing()) loadingDialog.show();

        // Starts from the shared default parameters and adds the form fields. The phone is
        // normalized first, so "628123" is sent as "08123".
        Map<String, String> params = appConfig.defaultParams();
        params.put("username", usernameInput.getText() != null ? usernameInput.getText().toString() : "");
        params.put("email", emailInput.getText() != null ? emailInput.getText().toString() : "");
        params.put("phone", normalizePhone(phoneInput.getText() != null ? phoneInput.getText().toString() : ""));
        params.put("password", passwordInput.getText() != null ? passwordInput.getText().toString() : "");
        // Referral is always sent empty here, whatever the referral field holds.
        params.put("ref", "");
        params.put("email_token", emailToken != null ? emailToken : "");
        // Empty when no captcha key was configured.
        params.put("token", token);
        apiClient.post(appConfig.endpoint("register"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // A response without a boolean "success" throws and is handled by the catch
                    // below.
                    if (json.getBoolean("success")) {
                        appConfig.prefs().edit().remove("show_privacy_policy").apply();
                        ToastHelper.make(hostContext, RegisterActivity.this.getString(R.string.registration_successfull), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
                        // LoginActivity receives the username the server returns under "results"
                        // and the password as typed.
                        startActivity(new Intent(hostContext, LoginActivity.class)
                                .putExtra("username", json.getJSONObject("results").getString("username"))
                                .putExtra("password", passwordInput.getText().toString()));
                        finish();
                    } else {
                        submitButton.setEnabled(true);
                        AlertHelper.show(hostContext, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // Parse failures end here, including a success response missing
                    // results.username. They re-enable submit and show the parser's message.
                    submitButton.setEnabled(true);
                    AlertHelper.show(hostContext, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String error) {
                // Network or server errors dismiss the dialog and re-enable submit so the user can
                // retry.
                loadingDialog.dismiss();
                submitButton.setEnabled(true);
                AlertHelper.show(hostContext, error, false);
            }
        });
    }

}
