/*
 * Lets a user ask the server to reset the password for a username or email they type in. On
 * submit, input shorter than four characters is flagged on the input layout and never sent.
 * Otherwise a blocking loading dialog covers the request to the "forgot-password" endpoint, whose
 * JSON reply decides between an alert and a success toast. The referrer extra, read once in
 * onCreate, both hides the footer and picks where a successful reset leads.
 */
package com.w38s;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import dialog.LoadingDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import app.order.AlertHelper;

import java.util.Map;
import java.util.Objects;

import util.ApiClient;
import util.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends BaseFontActivity {

    private TextInputEditText usernameInput;
    private TextInputLayout usernameLayout;
    /**
     * Null when the screen was opened without a "referrer" extra; any non-null value hides the
     * footer, and only "forgot_password" leads back after success.
     */
    private String referrer;

    private void onSubmitClick(View v) {
        requestPasswordReset();
    }

    private void onLoginClick(View v) {
        Intent intent = new Intent(hostContext, LoginActivity.class);
        intent.putExtra("animation", "right");
        startActivity(intent);
        finish();
    }

    private void requestPasswordReset() {
        // requireNonNull turns a null Editable into a NullPointerException instead of an empty
        // username.
        String username = Objects.requireNonNull(usernameInput.getText()).toString();
        // A three-character entry such as "abc" sets the error and stops here; the error is not
        // cleared by this method on a later valid submit.
        if (username.length() < 4) {
            usernameLayout.setError(getString(R.string.error_usermail_length));
            usernameLayout.setErrorEnabled(true);
        } else {
            // Not cancelable, so the user cannot dismiss it and submit again while the request is
            // pending; both callbacks dismiss it.
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(hostContext)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
                
            loadingDialog.show();
            Map<String, String> parameters = appConfig.getAuthParams();
            // The auth username and token are taken out of the parameter map, so the request goes
            // out with the remaining session parameters plus the typed "user".
            parameters.remove("auth_username");
            parameters.remove("auth_token");
            parameters.put("user", username);
            ApiClient apiClient = new ApiClient(this);
            apiClient.request(appConfig.getEndpoint("forgot-password"), parameters, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(String errorMessage) {
                    loadingDialog.dismiss();
                    showError(errorMessage);
                }
                @Override
                public void onResponse(String response) {
                    loadingDialog.dismiss();
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // getBoolean and getString throw JSONException when "success" or "message"
                        // is missing, which lands in the catch and shows the exception text.
                        if (jsonResponse.getBoolean("success")) {
                            String msg = jsonResponse.getString("message");
                            ToastHelper.makeToast(hostContext,msg,Toast.LENGTH_LONG,ToastHelper.SUCCESS).show();
                            // Null referrer goes forward to the login screen; "forgot_password"
                            // returns to the previous screen; any other referrer stays here after
                            // the toast.
                            if(referrer == null) {
                                Intent intent = new Intent(hostContext, LoginActivity.class);
                                intent.putExtra("animation", "right");
                                startActivity(intent);
                                finish();
                            }
                            else if(referrer.equals("forgot_password")) {
                                // finish after onBackPressed ensures this activity is closed even
                                // if the back handling did not finish it.
                                onBackPressed();
                                finish();
                            }

                        } 
                        else {
                            showError(jsonResponse.getString("message"));
                        }
                    } catch (JSONException e) {
                        showError(e.getMessage());
                    }
                }
            });
        }
    }

    private void showError(String errorMessage) {
        AlertHelper.showAlert(hostContext,errorMessage,false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Fade exit matches the fade entry set in onCreate.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_activity);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(getColor(R.color.white));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        usernameInput = findViewById(R.id.username);
        // The layout is reached as the edit text's grandparent, so the cast fails with
        // ClassCastException if the layout nests the field differently.
        usernameLayout = (TextInputLayout)(usernameInput.getParent().getParent());
        referrer = getIntent().getStringExtra("referrer");
        if(referrer != null) findViewById(R.id.footer).setVisibility(View.GONE);
        findViewById(R.id.button).setOnClickListener(v -> onSubmitClick(v));
        findViewById(R.id.btn_login).setOnClickListener(v -> onLoginClick(v));
    }
}
