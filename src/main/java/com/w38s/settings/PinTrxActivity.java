/*
 * Validates the PIN pair and the password on the shared frame, then posts them to the pin-trx
 * endpoint. Nothing is stored on the device, and the screen closes only once the server reports
 * success.
 */
package com.w38s.settings;

import android.os.Bundle;

import com.signaltronik.R;

import java.util.HashMap;
import java.util.Map;

/** Sets the transaction PIN kept by the server, confirmed with the account password. */
public class PinTrxActivity extends SettingsFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setForm(R.layout.settings_pin_trx_activity);
        findViewById(R.id.button).setOnClickListener(v -> save());
    }

    private void save() {
        String pin = text(R.id.pin);
        boolean bad = error(R.id.pin, !pin.matches("\\d{4,6}"), R.string.error_pin_length);
        bad |= error(R.id.confirmPin, !pin.equals(text(R.id.confirmPin)), R.string.error_pin_confirm);
        // Only the password's length of at least six is checked here; whether the password is
        // right is left to the server.
        bad |= error(R.id.password, text(R.id.password).length() < 6, R.string.password_length_helper);
        if (bad) return;
        Map<String, String> params = new HashMap<>();
        params.put("pin", pin);
        params.put("password", text(R.id.password));
        post("pin-trx", params, answer -> finish());
    }
}
