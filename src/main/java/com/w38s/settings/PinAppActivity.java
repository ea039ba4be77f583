/*
 * Stores or clears the local PIN through the session, with no server call. The save button and the
 * remove button both end in saved(), which writes the PIN, shows a toast and closes.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.signaltronik.R;

import util.ToastHelper;

/** Sets or removes the app-lock PIN that the start screen asks for; it stays on this device. */
public class PinAppActivity extends SettingsFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setForm(R.layout.settings_pin_app_activity);
        findViewById(R.id.button).setOnClickListener(v -> save());
        // Remove shows only when a PIN is already saved. Removing writes an empty PIN, which the
        // session treats as no PIN set.
        findViewById(R.id.remove).setVisibility(appConfig.getPin().isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.remove).setOnClickListener(v -> saved("", R.string.pin_app_removed));
    }

    private void save() {
        String pin = text(R.id.pin);
        // Four to six digits: "1234" passes, while "123" and "12a4" fail.
        boolean bad = error(R.id.pin, !pin.matches("\\d{4,6}"), R.string.error_pin_length);
        bad |= error(R.id.confirmPin, !pin.equals(text(R.id.confirmPin)), R.string.error_pin_confirm);
        if (!bad) saved(pin, R.string.pin_app_saved);
    }

    private void saved(String pin, int message) {
        appConfig.setPin(pin);
        ToastHelper.make(hostContext, getString(message), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
        finish();
    }
}
