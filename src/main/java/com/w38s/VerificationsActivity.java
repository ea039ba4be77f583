/*
 * Fetches the account's verification status and shows three cards, for phone, email and KTP, each
 * marked required or optional and with a check icon once verified. Each unverified card opens its
 * own verification activity, passing along the whole results object as a JSON string. The data is
 * loaded in onCreate and again in every onResume, so returning from a verification screen
 * refreshes the cards. Back always restarts StartupActivity in a fresh task.
 */
package com.w38s;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.signaltronik.R;

import app.order.AlertHelper;

import util.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationsActivity extends BaseFontActivity {
    /**
     * The "results" object from the last successful response. It is null until a load succeeds.
     */
    JSONObject verificationData;

    /**
     * Sends the stored request params to the my_verification URL. A response with success true is
     * stored and rendered; a false one shows the server's message; a JSON error shows the
     * exception message.
     */
    private void loadVerifications() {
        ApiClient apiClient = new ApiClient(this);
        apiClient.request(
                appConfig.getUrl("my_verification"),
                appConfig.getRequestParams(),
                new ApiClient.ApiCallback() {
                    @Override
                    public void onError(String message) {
                        AlertHelper.show(hostContext, message, true);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.getBoolean("success")) {
                                verificationData = object.getJSONObject("results");
                                showVerificationStatus();
                            } else {
                                AlertHelper.show(hostContext, object.getString("message"), true);
                            }
                        } catch (JSONException e) {
                            AlertHelper.show(hostContext, e.getMessage(), false);
                        }
                    }
                }
        );
    }

    /**
     * The card click listeners are set only in showVerificationStatus, after verificationData has
     * been assigned, so it is never null when any of these open methods runs.
     */
    private void openPhoneVerification(View view) {
        startActivity(
                new Intent(hostContext, PhoneVerificationActivity.class)
                        .putExtra("verification_data", verificationData.toString())
        );
    }

    private void openEmailVerification(View view) {
        startActivity(
                new Intent(hostContext, EmailVerificationActivity.class)
                        .putExtra("verification_data", verificationData.toString())
        );
    }

    private void openKtpVerification(View view) {
        startActivity(
                new Intent(hostContext, KtpVerificationActivity.class)
                        .putExtra("verification_data", verificationData.toString())
        );
    }

    private void goHome(View v) {
        onBackPressed();
    }

    /**
     * Fills the three cards from the "required" and "verifications" objects. Any missing key
     * throws a JSONException, which onSuccess catches and shows. In that case the progress bar is
     * not hidden, because the last two lines are never reached.
     */
    private void showVerificationStatus() throws JSONException {
        ProgressBar progressBar = findViewById(R.id.progressBar);

        NestedScrollView scrollView = findViewById(R.id.verificationLayout);

        MaterialCardView phoneCard = findViewById(R.id.phoneNumberCard);
        TextView phoneNumber = findViewById(R.id.phoneNumber);
        TextView phoneNumberInfo = findViewById(R.id.phoneNumberInfo);

        MaterialCardView emailCard = findViewById(R.id.emailCard);
        TextView email = findViewById(R.id.email);
        TextView emailInfo = findViewById(R.id.emailInfo);

        MaterialCardView ktpCard = findViewById(R.id.ktpCard);
        TextView ktpInfo = findViewById(R.id.ktpInfo);

        JSONObject required = verificationData.getJSONObject("required");
        JSONObject verifications = verificationData.getJSONObject("verifications");

        // phonenumber
        phoneNumber.setText(verifications.getJSONObject("phone").getString("data"));
        // Phone and email show "option" when they are not required, while KTP shows
        // "not_required".
        phoneNumberInfo.setText(
                required.getBoolean("phone") ? getString(R.string.required) : getString(R.string.option)
        );
        // A verified item gets a check icon and loses any click listener an earlier load set, so
        // it cannot be opened again.
        if (verifications.getJSONObject("phone").getBoolean("verified")) {
            phoneCard.setOnClickListener(null);
            ImageView chevron1 = findViewById(R.id.chevron1);
            chevron1.setImageDrawable(
                    ContextCompat.getDrawable(
                            hostContext,
                            R.drawable.ic_check_circle_success_24dp
                    )
            );
        } else {
            phoneCard.setOnClickListener(this::openPhoneVerification);
        }

        // email
        email.setText(verifications.getJSONObject("email").getString("data"));
        emailInfo.setText(
                required.getBoolean("email") ? getString(R.string.required) : getString(R.string.option)
        );
        if (verifications.getJSONObject("email").getBoolean("verified")) {
            emailCard.setOnClickListener(null);
            ImageView chevron2 = findViewById(R.id.chevron2);
            chevron2.setImageDrawable(
                    ContextCompat.getDrawable(
                            hostContext,
                            R.drawable.ic_check_circle_success_24dp
                    )
            );
        } else {
            emailCard.setOnClickListener(this::openEmailVerification);
        }

        // ktp
        ktpInfo.setText(
                required.getBoolean("ktp") ? getString(R.string.required) : getString(R.string.not_required)
        );
        // The KTP card has no data text, only the required label and the verified state.
        if (verifications.getJSONObject("ktp").getBoolean("verified")) {
            ktpCard.setOnClickListener(null);
            ImageView chevron3 = findViewById(R.id.chevron3);
            chevron3.setImageDrawable(
                    ContextCompat.getDrawable(
                            hostContext,
                            R.drawable.ic_check_circle_success_24dp
                    )
            );
        } else {
            ktpCard.setOnClickListener(this::openKtpVerification);
        }

        // The home button goes through onBackPressed, so it also leads to StartupActivity.
        findViewById(R.id.buttonHome).setOnClickListener(this::goHome);

        // The progress bar is swapped for the content only after every card has been filled.
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // super is not called. NEW_TASK together with CLEAR_TASK starts StartupActivity in a fresh
        // task and removes the existing task's activities, this one included.
        Intent intent = new Intent(hostContext, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.verifications_activity);

        // setup actionbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // default white navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The light navigation bar flag needs API 26, which is why this is inside the version
            // check. It switches the bar's icons to dark so they show on the white bar.
            getWindow().setNavigationBarColor(getColor(R.color.white));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        loadVerifications();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads every time the activity returns to the foreground, so a status changed in a
        // verification screen shows up on return. onResume also follows onCreate, so a first start
        // loads twice.
        loadVerifications();
    }
}
