/*
 * Tops up the balance. load() fetches the "deposit" block, and show() fills the limits hint, the
 * bank dropdown and the history rows. submit() posts the amount and the chosen method id. The
 * server's deposit id opens DepositDetailsActivity, both from a new deposit and from a tapped
 * history row. methodIds and methodId link the dropdown positions to the ids that submit() sends.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import java.util.ArrayList;
import java.util.Map;

import app.order.AlertHelper;
import dialog.LoadingDialog;
import util.ApiClient;
import util.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tops up the balance: the user picks an amount and a bank; the server answers with a deposit
 * whose transfer details DepositDetailsActivity shows. Recent deposits are listed below.
 */
public class DepositActivity extends BaseFontActivity {

    /**
     * Kept parallel to the dropdown's name list: the entry at index i is the id of the method
     * shown at position i.
     */
    private final ArrayList<String> methodIds = new ArrayList<>();
    private TextInputEditText amountInput;
    private AutoCompleteTextView methodInput;
    /**
     * Stays empty until a dropdown item is clicked; text typed into the field does not set it, so
     * submit() rejects the form until an item is picked.
     */
    private String methodId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        amountInput = findViewById(R.id.amount);
        methodInput = findViewById(R.id.method);
        // Position indexes methodIds directly because show() adds ids and names in the same loop
        // and order.
        methodInput.setOnItemClickListener((parent, view, position, id) -> methodId = methodIds.get(position));
        findViewById(R.id.button).setOnClickListener(v -> submit());
        load();
    }

    private void load() {
        Map<String, String> params = appConfig.getRequestParams();
        params.put("requests[0]", "deposit");
        new ApiClient(this).request(appConfig.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(response);
                    // Either level can fail. When the top level fails, the short-circuit skips the
                    // nested check, and the message comes from the deposit block if present, else
                    // from the top level. When only the deposit block fails, its own message is
                    // shown.
                    if (!object.getBoolean("success") || !object.getJSONObject("deposit").getBoolean("success")) {
                        JSONObject failed = object.optJSONObject("deposit") != null ? object.getJSONObject("deposit") : object;
                        AlertHelper.show(hostContext, failed.getString("message"), false);
                        return;
                    }
                    show(object.getJSONObject("deposit").getJSONObject("results"));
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

    private void show(JSONObject results) throws JSONException {
        ((TextInputLayout) amountInput.getParent().getParent()).setHelperText(
                getString(R.string.deposit_limits).replace("{MIN}", results.getString("min_str")).replace("{MAX}", results.getString("max_str")));
        ArrayList<String> names = new ArrayList<>();
        JSONArray methods = results.getJSONArray("methods");
        // Each method contributes its id and its name in one pass, which keeps the two lists
        // aligned.
        for (int i = 0; i < methods.length(); i++) {
            methodIds.add(methods.getJSONObject(i).getString("id"));
            names.add(methods.getJSONObject(i).getString("name"));
        }
        methodInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));

        LinearLayout history = findViewById(R.id.history);
        JSONArray deposits = results.getJSONArray("history");
        for (int i = 0; i < deposits.length(); i++) {
            JSONObject deposit = deposits.getJSONObject(i);
            View row = getLayoutInflater().inflate(R.layout.deposit_item, history, false);
            ((TextView) row.findViewById(R.id.amount)).setText(deposit.getString("transfer_amount_str"));
            ((TextView) row.findViewById(R.id.method)).setText(deposit.getJSONObject("method").getString("name"));
            ((TextView) row.findViewById(R.id.date)).setText(deposit.getString("date"));
            ((TextView) row.findViewById(R.id.status)).setText(deposit.getString("status"));
            // The id is copied into a local per row, so each row's click opens its own deposit.
            int id = deposit.getInt("id");
            row.setOnClickListener(v -> startActivity(new Intent(hostContext, DepositDetailsActivity.class).putExtra("id", id)));
            history.addView(row);
        }
        // The history heading shows only when there is at least one past deposit.
        findViewById(R.id.historyTitle).setVisibility(deposits.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void submit() {
        String amount = amountInput.getText() == null ? "" : amountInput.getText().toString();
        TextInputLayout amountLayout = (TextInputLayout) amountInput.getParent().getParent();
        TextInputLayout methodLayout = (TextInputLayout) methodInput.getParent().getParent();
        // Both errors are set before the early return, so an empty amount and a missing bank are
        // reported together.
        amountLayout.setError(amount.isEmpty() ? getString(R.string.error_deposit_amount) : null);
        methodLayout.setError(methodId.isEmpty() ? getString(R.string.error_deposit_method) : null);
        // The amount is only checked for emptiness here; any limits are left to the server.
        if (amount.isEmpty() || methodId.isEmpty()) return;

        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(hostContext)
                .setMessage(getString(R.string.processing)).setCancelable(false).build();
        loading.show();
        Map<String, String> params = appConfig.getRequestParams();
        params.put("amount", amount);
        params.put("method", methodId);
        new ApiClient(this).request(appConfig.getUrl("deposit"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        ToastHelper.make(hostContext, object.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                        // The new deposit's id is read from the response's results, and this
                        // screen finishes so going back does not return to the filled form.
                        startActivity(new Intent(hostContext, DepositDetailsActivity.class)
                                .putExtra("id", object.getJSONObject("results").getInt("id")));
                        finish();
                    } else {
                        AlertHelper.show(hostContext, object.getString("message"), false);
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
