/*
 * Sends a support message as feedback, optionally about one transaction. onCreate shows the
 * transaction card when a TransactionInfo extra is present. send() checks the text, shows a
 * blocking loading dialog and posts to "send-feedback". A failure keeps the screen open with the
 * text for another try. A success shows the server's message as a toast and closes the screen.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.order.AlertHelper;
import dialog.LoadingDialog;
import models.TransactionInfo;
import util.ApiClient;
import util.ToastHelper;

/**
 * A message to the shop's support, sent as feedback. Opened from a transaction (extra
 * "transaction", a TransactionInfo) it shows that transaction and the message is about it, with
 * the same prefix as the details screen's complaints.
 */
public class ContactUsActivity extends BaseFontActivity {

    TransactionInfo transaction;
    TextInputEditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Null when the screen is opened without a transaction; then the transaction card is never
        // made visible and the message is sent as typed.
        transaction = (TransactionInfo) getIntent().getSerializableExtra("transaction");
        if (transaction != null) {
            ((TextView) findViewById(R.id.product)).setText(transaction.getProductName() + " " + transaction.getVoucherName()
                    + " · " + getString(R.string.id) + " " + transaction.getId());
            ((TextView) findViewById(R.id.status)).setText(transaction.getStatus());
            // The image is requested only for a non-empty URL; if loading fails the broken-image
            // drawable is shown.
            if (!transaction.getImage().isEmpty()) {
                Picasso.get().load(transaction.getImage()).error(R.drawable.image_broken).into((ImageView) findViewById(R.id.image));
            }
            findViewById(R.id.transactionLayout).setVisibility(View.VISIBLE);
        }
        message = findViewById(R.id.message);
        findViewById(R.id.button).setOnClickListener(view -> send());
    }

    private void send() {
        // The text is trimmed before the length check, so "  hi  " counts as "hi", two characters,
        // and is rejected as shorter than five.
        String text = message.getText() == null ? "" : message.getText().toString().trim();
        TextInputLayout layout = findViewById(R.id.messageLayout);
        if (text.length() < 5) {
            layout.setError(getString(R.string.error_message_length));
            return;
        }
        layout.setError(null);
        // The dialog cannot be cancelled by the user; both callbacks dismiss it before doing
        // anything else.
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(hostContext).setMessage(getString(R.string.processing)).setCancelable(false).build();
        loading.show();
        Map<String, String> params = appConfig.getRequestParams();
        // With a transaction of id 42 and text "late", the message becomes "Komplain Transaksi ID:
        // 42 > late"; without a transaction it is the trimmed text alone.
        params.put("message", transaction == null ? text : "Komplain Transaksi ID: " + transaction.getId() + " > " + text);
        // The invoice id is always sent as "0".
        params.put("invoice_id", "0");
        new ApiClient(this).request(appConfig.getApiUrl("send-feedback"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                loading.dismiss();
                AlertHelper.show(hostContext, error, false);
            }

            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject root = new JSONObject(response);
                    // A refusal shows the server's message and keeps the screen, so the user can
                    // edit and send again.
                    if (!root.getBoolean("success")) {
                        AlertHelper.show(hostContext, root.getString("message"), false);
                        return;
                    }
                    ToastHelper.make(hostContext, root.getString("message"), 1, ToastHelper.SUCCESS).show();
                    finish();
                } catch (JSONException e) {
                    AlertHelper.show(hostContext, e.getMessage(), false);
                }
            }
        });
    }
}
