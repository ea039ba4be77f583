/*
 * Reads the Account passed in the intent, shows its username and email, and posts the password to
 * the logout-devices endpoint. The token in the answer replaces the session's token, so this
 * device stays signed in.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.signaltronik.R;

import java.util.HashMap;
import java.util.Map;

import models.Account;

/**
 * The account's security (extra "account"): signs every other device out by giving this one a
 * new token, confirmed with the password.
 */
public class SecurityActivity extends SettingsFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account account = (Account) getIntent().getSerializableExtra("account");
        // Without the extra there is nothing to show, so the screen closes before any layout is
        // set.
        if (account == null) {
            finish();
            return;
        }
        setForm(R.layout.settings_security_activity);
        ((TextView) findViewById(R.id.username)).setText(account.getUsername() + " · " + account.getEmail());
        findViewById(R.id.button).setOnClickListener(v -> signOutOthers());
    }

    private void signOutOthers() {
        if (error(R.id.password, text(R.id.password).length() < 6, R.string.password_length_helper)) return;
        Map<String, String> params = new HashMap<>();
        params.put("password", text(R.id.password));
        post("logout-devices", params, answer -> {
            // If results.token is missing, the JSONException reaches post's handler and shows an
            // alert, and the screen stays open.
            appConfig.setToken(answer.getJSONObject("results").getString("token"));
            finish();
        });
    }
}
