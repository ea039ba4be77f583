/*
 * Shows one balance deposit whose id comes in the "id" extra. A missing id closes the screen
 * before any layout is shown. Otherwise one "get" request for the deposit_details block is made,
 * and show() fills the fields. The bank account section appears only when the server sends an
 * account, and the transfer help only while the deposit is waiting.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.signaltronik.R;

import java.util.Map;

import app.order.AlertHelper;
import util.ApiClient;
import util.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One balance deposit (extra "id"): the exact amount to transfer, the bank account it goes to,
 * its status and until when it can be paid.
 */
public class DepositDetailsActivity extends BaseFontActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 is the default when the extra is absent and is treated as "not found"; the screen then
        // closes before its layout is set.
        int id = getIntent().getIntExtra("id", 0);
        if (id == 0) {
            ToastHelper.make(hostContext, getString(R.string.deposit_not_found), Toast.LENGTH_LONG, ToastHelper.ERROR).show();
            finish();
            return;
        }
        setContentView(R.layout.deposit_details_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Map<String, String> params = appConfig.getRequestParams();
        // The request is keyed by the block's name, with the deposit id as its parameter.
        params.put("requests[deposit_details][id]", String.valueOf(id));
        new ApiClient(this).request(appConfig.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(response);
                    // On top-level success the nested block decides; on failure the top-level
                    // object is used, whose false success leads to its own message. A missing
                    // nested block throws and is shown as an alert.
                    JSONObject details = object.getBoolean("success") ? object.getJSONObject("deposit_details") : object;
                    if (details.getBoolean("success")) {
                        show(details.getJSONObject("results"));
                    } else {
                        AlertHelper.show(hostContext, details.getString("message"), false);
                    }
                } catch (JSONException e) {
                    AlertHelper.show(hostContext, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                AlertHelper.show(hostContext, message, false);
            }
        });
    }

    private void show(JSONObject deposit) throws JSONException {
        setText(R.id.depositId, "#" + deposit.getInt("id"));
        setText(R.id.date, deposit.getString("date"));
        setText(R.id.method, deposit.getJSONObject("method").getString("name"));
        setText(R.id.amount, deposit.getString("transfer_amount_str"));
        setText(R.id.status, deposit.getString("status"));
        setText(R.id.expired, deposit.getString("expired"));
        // The account block is optional; the bank account section is made visible only when it is
        // present.
        JSONObject account = deposit.optJSONObject("account");
        if (account != null) {
            setText(R.id.account, account.getString("account"));
            setText(R.id.accountName, account.getString("name"));
            findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
        }
        // The transfer help shows only while "is_waiting" is true; the details panel becomes
        // visible only after every field above parsed.
        findViewById(R.id.transferHelp).setVisibility(deposit.getBoolean("is_waiting") ? View.VISIBLE : View.GONE);
        findViewById(R.id.details).setVisibility(View.VISIBLE);
    }

    /**
     * All targets are TextViews looked up in this activity's layout.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
