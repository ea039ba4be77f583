/*
 * Verifies the user's email with a five-character code. Status comes from the "verification_data"
 * intent extra when present, otherwise from the "my_verification" request. If the email is already
 * verified the screen closes; otherwise it shows the address and asks the server to send a code.
 * Typing the fifth character submits the code, and each send request, successful or not, disables
 * the resend button for a 120-second countdown. All three requests share the loadingDialog field,
 * which also gates code submission.
 */
package com.w38s;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import dialog.LoadingDialog;

import com.google.android.material.button.MaterialButton;
import com.signaltronik.R;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;
import java.util.Objects;

import app.order.AlertHelper;
import util.ApiClient;
import util.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailVerificationActivity extends BaseFontActivity {

    TextView messageView;
    MaterialButton resendButton;
    CountDownTimer resendTimer;
    PassCodeView passCodeView;
    ApiClient apiClient;
    /**
     * Null until the first request starts; while it is null or showing, entered codes are not
     * sent.
     */
    LoadingDialog loadingDialog;
    JSONObject verificationData;
    
    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onResendClicked(View v) {
        requestEmailVerification();
    }

    private void onCodeChanged(String code) {
        // Only a complete five-character code is sent, and never while another request's dialog is
        // showing, so a second submission cannot start during one in flight.
        if (code.length() == 5 && loadingDialog != null && !loadingDialog.isShowing()) {
            sendEmailCode(code);
        }
    }

    private void requestEmailVerification() {
        loadingDialog = new LoadingDialog.LoadingDialogBuilder(hostContext)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        apiClient.request(appConfig.url("verification/request/email"), appConfig.params(), new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // The countdown starts on failure as well, so resending is always delayed after an
                // attempt.
                startResendTimer();
                loadingDialog.dismiss();
                AlertHelper.showAlert(hostContext, message, false);
            }

            @Override
            public void onSuccess(String response) {
                startResendTimer();
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getBoolean("success")) {
                        ToastHelper.show(hostContext, jsonObject.getString("message"), Toast.LENGTH_LONG, ToastHelper.STYLE_DEFAULT).show();
                    } else {
                        AlertHelper.showAlert(hostContext, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    AlertHelper.showAlert(hostContext, e.getMessage(), false);
                }
            }
        });
    }

    private void sendEmailCode(String code) {
        loadingDialog = new LoadingDialog.LoadingDialogBuilder(hostContext)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        Map<String, String> requestParams = appConfig.params();
        requestParams.put("code", code);

        apiClient.request(appConfig.url("verification/send/email"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                AlertHelper.showAlert(hostContext, message, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        ToastHelper.show(hostContext, jsonObject.getString("message"), Toast.LENGTH_LONG, ToastHelper.STYLE_DEFAULT).show();
                        onBackPressed();
                    } else {
                        ToastHelper.show(hostContext, jsonObject.getString("message"), Toast.LENGTH_LONG, ToastHelper.STYLE_ERROR).show();
                        // Marks the code as wrong. A new submission happens only when the entered
                        // code changes again.
                        passCodeView.setError(true);
                    }
                } catch (JSONException e) {
                    AlertHelper.showAlert(hostContext, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Callers catch the JSONException thrown when "verifications", "email", "verified" or "data"
     * is missing. An already verified email closes the screen without requesting a code.
     */
    private void showVerificationState() throws JSONException {
        JSONObject verifications = verificationData.getJSONObject("verifications");

        if (verifications.getJSONObject("email").getBoolean("verified")) {
            ToastHelper.show(hostContext, getString(R.string.your_email_is_verified), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
            onBackPressed();
            return;
        }

        String emailAddress = verifications.getJSONObject("email").getString("data");
        messageView.setText(getResources().getString(R.string.verification_sent_to).replace("{SOURCE}", emailAddress));
        messageView.setVisibility(View.VISIBLE);
        requestEmailVerification();
    }

    private void startResendTimer() {
        // Cancelling the previous countdown keeps two timers from writing to the button at once.
        if (resendTimer != null) resendTimer.cancel();
        resendButton.setEnabled(false);
        resendTimer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds, rounded down: 119,600 ms left shows 119.
                long seconds = millisUntilFinished / 1000;
                resendButton.setText(getResources().getString(R.string.resend_timer).replace("{TIMER}", String.valueOf(seconds)));
            }

            @Override
            public void onFinish() {
                resendButton.setText(R.string.resend);
                resendButton.setEnabled(true);
            }
        }.start();
    }

    private void requestVerificationStatus() {
        loadingDialog = new LoadingDialog.LoadingDialogBuilder(hostContext)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        apiClient.request(appConfig.url("my_verification"), appConfig.params(), new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                AlertHelper.showAlert(hostContext, message, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getBoolean("success")) {
                        verificationData = jsonObject.getJSONObject("results");
                        showVerificationState();
                    } else {
                        AlertHelper.showAlert(hostContext, jsonObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    AlertHelper.showAlert(hostContext, e.getMessage(), false);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer update the button of a destroyed screen.
        if (resendTimer != null) resendTimer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.email_verification_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(this::onBackClicked);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        apiClient = new ApiClient(this);
        messageView = findViewById(R.id.message);
        resendButton = findViewById(R.id.resend);
        resendButton.setOnClickListener(this::onResendClicked);
        passCodeView = findViewById(R.id.pass_code_view);
        passCodeView.setOnTextChangeListener(this::onCodeChanged);

        // The extra is a JSON string; when it is absent the status is fetched from the server
        // instead.
        if (getIntent().getStringExtra("verification_data") == null) {
            requestVerificationStatus();
        } else {
            try {
                verificationData = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("verification_data")));
                showVerificationState();
            } catch (JSONException e) {
                // Unparseable extra data closes the screen after showing the parser's message.
                ToastHelper.show(hostContext, e.getMessage(), Toast.LENGTH_LONG,
                        ToastHelper.STYLE_ERROR).show();
                onBackPressed();
            }
        }
    }
}
