/*
 * Builds the password form on the shared settings frame. On the button it checks all three fields,
 * then posts the old and new passwords to the change-password endpoint. The screen closes only
 * after the server reports success.
 */
package com.w38s.settings;

import android.os.Bundle;

import com.signaltronik.R;

import java.util.HashMap;
import java.util.Map;

/** Changes the account's password: the current one, then the new one twice. */
public class PasswordActivity extends SettingsFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setForm(R.layout.settings_password_activity);
        findViewById(R.id.button).setOnClickListener(v -> save());
    }

    private void save() {
        String password = text(R.id.newPassword);
        boolean bad = error(R.id.oldPassword, text(R.id.oldPassword).isEmpty(), R.string.error_current_password);
        // Each check uses |= rather than ||, so every field gets its error shown or cleared in one
        // pass.
        bad |= error(R.id.newPassword, password.length() < 6, R.string.password_length_helper);
        bad |= error(R.id.confirmPassword, !password.equals(text(R.id.confirmPassword)), R.string.error_password_confirm);
        if (bad) return;
        Map<String, String> params = new HashMap<>();
        params.put("old_password", text(R.id.oldPassword));
        params.put("new_password", password);
        post("change-password", params, answer -> finish());
    }
}
