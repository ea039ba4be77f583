/*
 * Shows a pageable list of products whose ids arrive as a bracketed, comma-separated string in the
 * "product" extra. Ids are sent ten at a time to the "get" endpoint; the first page loads in
 * onCreate and each later page when the scroll view reaches its bottom with the last item nearly
 * in view. Each returned voucher becomes a Product added to the adapter, and any descriptions are
 * cached in the session. The paging fields are shared between the scroll handler and the request
 * callbacks, which roll them back on failure. Item taps open product details or an order dialog,
 * and an optional menu switches between grid and list layouts.
 */
package com.w38s;

import base.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.signaltronik.R;

import app.order.AlertHelper;
import app.order.OrderDialog;

import adapter.ProductListAdapter;

import data.AppSession;
import models.Product;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductChoicesActivity extends BaseActivity {

    /**
     * appContext is this activity, set in onCreate before the first request.
     */
    Context appContext;
    AppSession preferences;
    ApiClient apiClient;

    RecyclerView recyclerView;
    ProductListAdapter adapter;
    GridLayoutManager layoutManager;
    /**
     * Built by Arrays.asList, so the list is fixed-size and holds the ids as strings in their
     * original order.
     */
    List<String> productIds;

    /**
     * currentPage starts at 1 to count the first page loaded in onCreate. More pages load only
     * while it is below totalPages. lastLoadedIndex is the index of the last id sent.
     */
    int pageSize = 10, pageItemCount = 0, lastLoadedIndex = 0, currentPage = 1, totalPages = 0;
    /**
     * Set only by the scroll handler and cleared by both callbacks, so scrolling cannot start a
     * second page while one is pending.
     */
    boolean loading = false;
    int prefetchThreshold = 1; // Number of items before the end to trigger loading
    /**
     * Captured from the layout manager each time the bottom of the scroll view is reached.
     */
    int totalItemCount = 0, lastVisible = 0;

    private void loadNextPage() {
        // pageItemCount counts the ids in this page, so onFailure can roll back lastLoadedIndex by
        // that amount.
        pageItemCount = 0;
        if (productIds.size() == 0) return;
        // lastLoadedIndex is 0 both before any load and after a page that sent only index 0, so
        // either case starts at 0. After a first page of 10 ids it is 9, so the next start is 10.
        int start = lastLoadedIndex <= 0 ? 0 : lastLoadedIndex + 1;
        int listSize = productIds.size();
        StringBuilder ids = new StringBuilder();
        // The loop stops at the end of the list. With 23 ids, the third page sends indices 20 to
        // 22 and pageItemCount ends at 3.
        for (int i = start; i < start + pageSize; i++) {
            if (i < listSize && pageItemCount < pageSize) {
                pageItemCount++;
                lastLoadedIndex = i;
                // Each id is prefixed with a comma, so ids 5, 8 and 13 become ",5,8,13".
                ids.append(",").append(productIds.get(i));
            }
        }
        Map<String, String> params = preferences.getAuthParams();
        // The whole id string goes under this single request key.
        params.put("requests[vouchers_by_id][id]",ids.toString());
        apiClient.request(preferences.getEndpoint("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String message) {
                // Rolling back by the ids just sent makes the next load retry them: after a failed
                // second page, 19 minus 10 gives 9, so the retry starts again at 10.
                lastLoadedIndex -= pageItemCount;
                // The shimmer is removed only while currentPage is 1, that is, for the first
                // page.
                if(currentPage == 1) {
                    ShimmerFrameLayout shimmerLayout = findViewById(R.id.shimmer);
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                }
                // Undoing the increment from onScrolled lets scrolling request the same page
                // again. If the first page fails, currentPage drops to 0, and the next bottom
                // scroll loads it and raises it back to 1.
                --currentPage;
                AlertHelper.showAlert(appContext,message,false);
                loading = false;
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.getBoolean("success")) {
                        // Both the outer reply and its "vouchers_by_id" part must report success;
                        // each level has its own message for the alert.
                        if (jsonResponse.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray results = jsonResponse.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> descriptions = new HashMap<>();
                            for(int i = 0; i < results.length(); i++ ) {
                                JSONObject voucher = results.getJSONObject(i);
                                if(voucher.has("description")) {
                                    // Descriptions are keyed by the voucher id as a string;
                                    // vouchers without one are still added to the adapter.
                                    descriptions.put(String.valueOf(voucher.getInt("id")), voucher.getString("description"));
                                }
                                Product item = Product.fromJson(voucher);
                                adapter.addProduct(item);
                            }
                            // The session cache is touched only when at least one voucher in this
                            // page had a description.
                            if(descriptions.size() > 0) preferences.cacheDescriptions(descriptions);
                        } else {
                            AlertHelper.showAlert(appContext,jsonResponse.getJSONObject("vouchers_by_id").getString("message"),false);
                        }
                    } else {
                        AlertHelper.showAlert(appContext,jsonResponse.getString("message"),false);
                    }
                } catch (JSONException e) {
                    AlertHelper.showAlert(appContext,e.getMessage(),false);
                }
                // Reached after every reply, including error alerts and parse failures, so the
                // next page can be requested.
                loading = false;
                if(currentPage == 1) {
                    ShimmerFrameLayout shimmerLayout = findViewById(R.id.shimmer);
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                }
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Restarting with the same intent discards all loaded items and paging state and begins again
     * from page one.
     */
    private void reload() {
        startActivity(getIntent());
        finish();
    }

    private static void scrollDown(NestedScrollView scrollView) {
        // Called after the progress bar becomes visible so it scrolls into view.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void onScrolled(NestedScrollView scrollView, NestedScrollView root, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The bottom is reached when scrollY equals the content height minus the viewport height;
        // any other offset does nothing.
        if (scrollY == root.getChildAt(0).getMeasuredHeight() - root.getMeasuredHeight()) {
            totalItemCount = layoutManager.getItemCount();
            lastVisible = layoutManager.findLastVisibleItemPosition();
            // With 23 ids, totalPages is 3, so at most two pages follow the first;
            // prefetchThreshold 1 lets the load start when the last or second-to-last item is
            // visible.
            if (currentPage < totalPages && !loading && totalItemCount <= (lastVisible + prefetchThreshold)) {
                loading = true;
                // currentPage is raised before the request; onFailure lowers it again.
                ++currentPage;
                ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                // Posting defers the scroll until the progress bar has been laid out.
                progressBar.post(() -> {
                    scrollDown(scrollView);
                });
                loadNextPage();
            }
        }
    }

    /**
     * Stores the choice in the session so later screens and menus start in the same mode, then
     * swaps in a new layout manager and flips which menu item is shown. Returning true consumes
     * the click.
     */
    private boolean showGridView(MenuItem hideImagesItem, MenuItem showImagesItem, MenuItem item) {
        preferences.setGridMode(true);
        layoutManager = preferences.createLayoutManager(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setListView(true);
        hideImagesItem.setVisible(true);
        showImagesItem.setVisible(false);
        return true;
    }

    /**
     * Mirror of showGridView for the other mode, with the same session and menu updates.
     */
    private boolean showListView(MenuItem showImagesItem, MenuItem hideImagesItem, MenuItem item) {
        preferences.setGridMode(false);
        layoutManager = preferences.createLayoutManager(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setListView(false);
        showImagesItem.setVisible(true);
        hideImagesItem.setVisible(false);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are required; without them the screen leaves before any view or field is set
        // up.
        if (getIntent().getStringExtra("title") == null || getIntent().getStringExtra("product") == null) {
            onBackPressed();
            return;
        }
        setContentView(R.layout.product_choices_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String productIdsString = getIntent().getStringExtra("product");
        // Drops the first and last characters, so "[3, 7, 12]" becomes "3, 7, 12" and then the ids
        // "3", "7" and "12"; the separator must be exactly a comma and a space.
        productIdsString = productIdsString.substring(1, productIdsString.length() - 1);
        productIds = Arrays.asList(productIdsString.split(", "));
        // Rounds up so a partial page counts: 23 ids give 2.3, so 3 pages.
        totalPages = (int) Math.ceil((double) productIds.size() / pageSize);
        appContext = this;
        preferences = AppSession.getInstance(this);
        apiClient = new ApiClient(this);
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> reload());
        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = preferences.createLayoutManager(preferences.isGridMode());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        adapter = new ProductListAdapter(appContext);
        adapter.setItemClickListener(new ProductListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(appContext, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getProduct(position));
                startActivity(intent);
            }
            @Override
            public void onOrderClick(int position) {
                // The order dialog starts with no phone or customer id; its two icons both point
                // the contact picker at the tapped field.
                OrderDialog dialog = new OrderDialog(ProductChoicesActivity.this);
                dialog.setProductInfo(adapter.getProduct(position));
                dialog.setPhone(null);
                dialog.setCustomerId(null);
                dialog.setOrderListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onPhoneIconClick(TextInputEditText phoneEditText) {
                        setTargetInput(phoneEditText);
                        openContactPicker();
                    }
                    @Override
                    public void onCustomerIdIconClick(TextInputEditText customerIdEditText) {
                        setTargetInput(customerIdEditText);
                        openContactPicker();
                    }
                    @Override
                    public void onErrorMessage(String errorMessage) { 
                        AlertHelper.showAlert(appContext,errorMessage,false); 
                    }
                    @Override
                    public void onTransactionCreated(int transactionId) {
                        Intent intent = new Intent(appContext, TransactionDetailsActivity.class);
                        intent.putExtra("id", transactionId);
                        startActivity(intent);
                        // A created transaction opens its details screen and closes this list.
                        finish();
                    }
                });
                dialog.show();
            }
        });
        recyclerView.setAdapter(adapter);
        // The cast selects NestedScrollView's listener type; the scroll view itself is passed on
        // so onScrolled can scroll it.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
        (root, scrollX, scrollY, oldScrollX, oldScrollY) -> 
            onScrolled(nestedScrollView, root, scrollX, scrollY, oldScrollX, oldScrollY)
        );
        // Loads the first page; currentPage is already 1, so this load is not counted again.
        loadNextPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are added only when the session enables the image toggle, and only the one
        // leading to the other mode is visible.
        if (preferences.hasImageToggle()) {
            MenuItem showImagesItem = menu.add(getString(R.string.show_images));
            showImagesItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem hideImagesItem = menu.add(getString(R.string.hide_images));
            hideImagesItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            if (preferences.isGridMode()) showImagesItem.setVisible(false);
            else hideImagesItem.setVisible(false);
            showImagesItem.setOnMenuItemClickListener(item -> {
                return showGridView(hideImagesItem,showImagesItem,item);
            });
            hideImagesItem.setOnMenuItemClickListener(item -> {
                return showListView(showImagesItem,hideImagesItem,item);
            });
        }
        return super.onCreateOptionsMenu(menu);
    }
}
