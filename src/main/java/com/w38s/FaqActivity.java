/*
 * Shows the FAQ list. onCreate sets the layout and toolbar, then loadFaqs requests the "faqs"
 * resource from the "get" endpoint, turns each result into a FaqItem and hands the list to an
 * expandable list view. Every failure ends in an alert through showError.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.ExpandableListView;

import dialog.LoadingDialog;

import com.signaltronik.R;

import adapter.FaqAdapter;

import model.FaqItem;

import java.util.ArrayList;
import java.util.Map;

import app.order.AlertHelper;
import util.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity extends BaseFontActivity {

    private void loadFaqs() {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(hostContext)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        Map<String, String> urlParams = appConfig.params();
        // Names the one resource to fetch. The response carries it under the same "faqs" key, and
        // the "results" array inside it is read below.
        urlParams.put("requests[0]", "faqs");

        new ApiClient(this).request(appConfig.url("get"), urlParams, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                showError(message, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getBoolean("success")) {
                        ArrayList<FaqItem> faqItems = new ArrayList<>();
                        // A missing key or wrongly typed field throws JSONException, so no list is
                        // shown at all, only an alert with the exception message.
                        JSONArray jsonResults = jsonObject.getJSONObject("faqs").getJSONArray("results");
                        for (int i = 0; i < jsonResults.length(); i++) {
                            JSONObject jsonFaq = jsonResults.getJSONObject(i);
                            FaqItem item = new FaqItem();
                            item.setId(jsonFaq.getInt("id"));
                            item.setTitle(jsonFaq.getString("title"));
                            item.setContent(jsonFaq.getString("content"));
                            faqItems.add(item);
                        }

                        FaqAdapter faqAdapter = new FaqAdapter(faqItems);
                        ExpandableListView listView = findViewById(R.id.expandableListView);
                        listView.setAdapter(faqAdapter);
                    } else {
                        showError(jsonObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    showError(e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Passes dismissable straight to AlertHelper.showAlert; only a server response with success
     * false passes true.
     */
    private void showError(String message, boolean dismissable) {
        AlertHelper.showAlert(hostContext, message, dismissable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_activity);

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts the request only after setContentView and the toolbar are set, so the success
        // callback can find the list view.
        loadFaqs();
    }
}
