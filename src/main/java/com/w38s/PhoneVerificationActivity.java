/*
 * Verifies the user's phone number with a five-digit code. Verification data comes either as a
 * JSON string in the intent or from the "my_verification" endpoint, and handleVerificationData
 * either leaves at once for an already verified phone or shows where the code goes and requests
 * one. Each code request, successful or not, locks the resend button behind a 300-second
 * countdown. Typing the fifth digit sends the code to "verification/send/phone"; acceptance closes
 * the screen, rejection marks the code view as wrong. The loadingDialog field is replaced by every
 * request and doubles as the guard against sending a code while a request is still running.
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

public class PhoneVerificationActivity extends BaseFontActivity {

    PassCodeView passCodeView;
    MaterialButton resendButton;
    /**
     * At most one countdown runs: it is cancelled before being replaced and again in onDestroy.
     */
    CountDownTimer resendTimer;
    ApiClient apiClient;
    /**
     * Holds the dialog of the most recent request; it stays null until the first request starts.
     */
    LoadingDialog loadingDialog;
    TextView messageView;
    /**
     * Must contain a "verifications" object whose "phone" entry has "verified" and "data".
     */
    JSONObject verificationData;

    /**
     * Used only when the intent carries no verification data. A false "success" shows the message
     * with the dismissable flag set to true, unlike other errors.
     */
    private void requestVerificationStatus() {
        loadingDialog =
        new LoadingDialog.LoadingDialogBuilder(hostContext)
        .setMessage(getString(R.string.loading))
        .setCancelable(false)
        .build();

        loadingDialog.show();

        Map<String, String> parameters = appConfig.getAuthParams();
        apiClient.request(appConfig.getEndpoint("my_verification"), parameters, new ApiClient.ApiCallback() {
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
                    if (jsonResponse.getBoolean("success")) {
                        verificationData = jsonResponse.getJSONObject("results");
                        handleVerificationData();
                    } else  showError(jsonResponse.getString("message"),true);
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void onResendClick(View v) {
        requestPhoneVerification();
    }

    /**
     * Runs on every text change of the code view; only a full five-character code is acted on.
     */
    private void onCodeEntered(String code) {
        if (code.length() == 5) {
            // A code is sent only after some request has created a dialog and only when that
            // dialog is no longer showing, so a fifth digit typed during a pending request is
            // ignored.
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                sendPhoneCode(code);
            }
        }
    }

    private void requestPhoneVerification() {
        loadingDialog =
        new LoadingDialog.LoadingDialogBuilder(hostContext)
        .setMessage(getString(R.string.loading))
        .setCancelable(false)
        .build();

        loadingDialog.show();

        Map<String, String> parameters = appConfig.getAuthParams();
        apiClient.request(appConfig.getEndpoint("verification/request/phone"), parameters, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String errorMessage) {
                // The timer starts in both outcomes, so even a failed request disables resend for
                // 300 seconds.
                startResendTimer();
                loadingDialog.dismiss();
                showError(errorMessage);
            }
            @Override
            public void onResponse(String response) {
                startResendTimer();
                loadingDialog.dismiss();
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.getBoolean("success")) {
                        ToastHelper.makeToast(hostContext,jsonResponse.getString("message"),Toast.LENGTH_LONG,ToastHelper.SUCCESS).show();
                    } 
                    else showError(jsonResponse.getString("message"));
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    private void sendPhoneCode(String code) {
        loadingDialog =
        new LoadingDialog.LoadingDialogBuilder(hostContext)
        .setMessage(getString(R.string.processing))
        .setCancelable(false)
        .build();

        loadingDialog.show();

        Map<String, String> parameters = appConfig.getAuthParams();
        // The code travels alongside the session's auth parameters.
        parameters.put("code", code);
        apiClient.request(appConfig.getEndpoint("verification/send/phone"), parameters, new ApiClient.ApiCallback() {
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
                    if (jsonResponse.getBoolean("success")) {
                        ToastHelper.makeToast(hostContext,jsonResponse.getString("message"),Toast.LENGTH_LONG,ToastHelper.SUCCESS).show();
                        // The verified result ends the screen through the custom back transition.
                        onBackPressed();
                    } 
                    else {
                        // A rejected code gets an error toast instead of an alert and leaves the
                        // screen open, so the user can retype.
                        ToastHelper.makeToast(hostContext,jsonResponse.getString("message"),Toast.LENGTH_LONG,ToastHelper.ERROR).show();
                        passCodeView.setError(true);
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Missing keys throw JSONException to the caller: from a server reply that becomes an alert,
     * from onCreate an error toast and a return to the previous screen.
     */
    private void handleVerificationData() throws JSONException {
        JSONObject verifications = verificationData.getJSONObject("verifications");
        if(verifications.getJSONObject("phone").getBoolean("verified")) {
            ToastHelper.makeToast(hostContext,getString(R.string.your_phone_is_verified),Toast.LENGTH_SHORT,ToastHelper.INFO).show();
            onBackPressed();
            return;
        }
        // The {SOURCE} placeholder is replaced with the phone entry's "data" value.
        String message = getResources().getString(R.string.verification_sent_to).replace("{SOURCE}",verifications.getJSONObject("phone").getString("data"));
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        // Every time an unverified phone reaches this point, a new code request is sent without
        // the user pressing resend.
        requestPhoneVerification();
    }
    private void startResendTimer() {
        if (resendTimer != null) resendTimer.cancel();
        resendButton.setEnabled(false);
        // Ticks every second for 300000 ms; the button is disabled until onFinish.
        resendTimer = new CountDownTimer(300000, 1000) { // 300000 milliseconds = 300 seconds
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 299500 ms left shows as 299.
                long secondsRemaining = millisUntilFinished / 1000;
                String timerText = getResources().getString(R.string.resend_timer).replace("{TIMER}",String.valueOf(secondsRemaining));
                resendButton.setText(timerText);
            }
            public void onFinish() {
                // Restores the plain label and re-enables resend once the full 300 seconds have
                // passed.
                resendButton.setText(R.string.resend);
                resendButton.setEnabled(true);
            }
        };
        resendTimer.start();
    }
    private void showError(String errorMessage) {
        showError(errorMessage,false);
    }
    private void showError(String errorMessage, boolean dismissable) {
        AlertHelper.showAlert(hostContext,errorMessage,dismissable);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slides out with the right-side animations, mirroring the entry animation in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from updating the button of a destroyed activity.
        if (resendTimer != null) resendTimer.cancel();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_verification_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackClick(v));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        // apiClient must exist before either branch below, since both can issue requests.
        apiClient = new ApiClient(this);
        messageView = findViewById(R.id.message);
        resendButton = findViewById(R.id.resend);
        resendButton.setOnClickListener(v -> onResendClick(v));
        passCodeView = findViewById(R.id.pass_code_view);
        passCodeView.setOnTextChangeListener(code -> onCodeEntered(code));
        // Without the extra the status is fetched from the server first; with it the JSON is
        // parsed locally.
        if(getIntent().getStringExtra("verification_data") == null) {
            requestVerificationStatus();
        }
        else {
            try {
                // requireNonNull cannot fail here because the null case took the other branch.
                verificationData = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("verification_data")));
                handleVerificationData();
            } catch (JSONException e) {
                ToastHelper.makeToast(hostContext,e.getMessage(),Toast.LENGTH_LONG,ToastHelper.ERROR).show();
                onBackPressed();
            } 
        }
    }
}
