/*
 * Gives each settings screen shared helpers: setForm installs the layout and toolbar, text and
 * error read and flag fields, and post sends a form behind a loading dialog. Subclasses call
 * setForm in onCreate before the other helpers, since those look up views in that layout.
 */
package com.w38s.settings;

import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;
import com.w38s.BaseFontActivity;

import java.util.Map;

import app.order.AlertHelper;
import dialog.LoadingDialog;
import util.ApiClient;
import util.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

/** The settings screens' frame: a form under a toolbar with Up, posted to the server. */
abstract class SettingsFormActivity extends BaseFontActivity {

    /**
     * Callback for a successful answer. It may throw JSONException, which post turns into an
     * alert.
     */
    interface Answer {
        void accept(JSONObject answer) throws JSONException;
    }

    protected void setForm(int layout) {
        setContentView(layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected String text(int id) {
        TextInputEditText input = findViewById(id);
        // A field with no editable text yields "", so callers can use isEmpty or length without
        // null checks.
        return input.getText() == null ? "" : input.getText().toString();
    }

    /** Shows error on the field's TextInputLayout when bad, clears it otherwise; returns bad. */
    protected boolean error(int id, boolean bad, int error) {
        // Assumes each input sits two levels below its TextInputLayout; any other nesting makes
        // this cast throw.
        TextInputLayout layout = (TextInputLayout) findViewById(id).getParent().getParent();
        layout.setError(bad ? getString(error) : null);
        return bad;
    }

    /** Posts params (with the session's) to endpoint; a success toasts the message, then onSuccess. */
    protected void post(String endpoint, Map<String, String> params, Answer onSuccess) {
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(hostContext)
                .setMessage(getString(R.string.processing)).setCancelable(false).build();
        loading.show();
        // getRequestParams returns a new map each time, so adding the form's fields leaves the
        // session untouched. Form keys overwrite session keys of the same name.
        Map<String, String> all = appConfig.getRequestParams();
        all.putAll(params);
        new ApiClient(this).request(appConfig.getUrl(endpoint), all, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject answer = new JSONObject(response);
                    // A success flag of false shows the server's message as an alert and keeps the
                    // screen open for another try.
                    if (answer.getBoolean("success")) {
                        ToastHelper.make(hostContext, answer.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                        onSuccess.accept(answer);
                    } else {
                        AlertHelper.show(hostContext, answer.getString("message"), false);
                    }
                } catch (JSONException e) {
                    AlertHelper.show(hostContext, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                loading.dismiss();
                AlertHelper.show(hostContext, message, false);
            }
        });
    }
}
