/*
 * Shows the products of one category passed in the intent, grouped by provider, and lets the user
 * open a product's details or order it. onCreate resolves the category from AppSession and wires
 * the views; 200 ms later initAfterLayout builds the product grid, inputs, search and provider
 * dropdown, then loadData fetches the products or validators that are not cached yet. The provider
 * comes from the caller, from the dropdown, or from a phone number matched against the validators'
 * regexes. Each path ends in refreshProductList, which fills productAdapter from products for
 * selectedProviderId. The search and phone watchers share searchTimer, and a barcode bottom sheet
 * or date picker can fill the customer id.
 */
package com.w38s;

import base.BaseActivity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.order.AlertHelper;
import app.order.OrderDialog;

import dialog.LoadingDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import adapter.ProductListAdapter;

import dialogs.DialogBuilder;

import scanner.BarcodeScannerView;

import data.AppSession;
import models.Category;
import models.Product;

import util.ApiClient;
import util.DatabaseHelper;
import util.ToastHelper;

import barcode.BarcodeResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Also receives decoded barcodes from the scanner shown in the bottom sheet built by startScanner.
 */
public class OrderActivity
    extends BaseActivity
    implements BarcodeScannerView.ScanResultHandler
{
    GridLayoutManager gridManager;
    Category providerConfig;
    BarcodeScannerView scannerView;
    RecyclerView productList;
    ProductListAdapter productAdapter;
    TextInputEditText searchField;
    LinearLayout toolsRow;
    TextView voucherLabelView;
    ImageButton searchButton;
    /**
     * Cached validator objects, each with a "regex" string and a "providers" array of provider
     * ids; findProviderByPhone scans them in order.
     */
    JSONArray validators;
    ProviderAdapter providerAdapter;
    ArrayList<Product> products;
    /**
     * Digits that last matched a validator; findProviderByPhone skips a new lookup while the typed
     * number only extends it, and resets it to null when nothing matches.
     */
    String lastPhone;
    AutoCompleteTextView providerField;
    TextInputEditText customerIdField;
    TextInputLayout customerIdLayout;
    /**
     * One timer reference used by both the search watcher and the phone watcher, so a keystroke in
     * either field cancels whatever lookup or filter is still pending.
     */
    Timer searchTimer;
    TextWatcher searchWatcher;
    TextInputEditText phoneField;
    TextInputLayout phoneLayout;
    Context appContext;
    /**
     * Field that handleResult writes the scanned text into; set just before the camera permission
     * is requested.
     */
    EditText targetField;
    AppSession repository;
    /**
     * Provider id as a string mapped to its name, built from products; findProviderByPhone also
     * uses its keys to tell which providers have products in this category.
     */
    HashMap<String, String> providerNames;
    /**
     * Set when the customer id hint mentions "qrcode"; the order dialog then offers scanning for
     * its customer id field.
     */
    boolean qrMode;
    boolean dateMode;
    boolean fromProvider = false;
    /**
     * Provider whose products are shown; 0 means none is selected, and refreshProductList does
     * nothing for 0.
     */
    int selectedProviderId = 0;
    com.google.android.material.bottomsheet.BottomSheetDialog scanSheet;

    /**
     * Closing the sheet fires onScanSheetDismiss, which stops the camera and clears scannerView.
     */
    @Override
    public void handleResult(BarcodeResult result) {
        targetField.setText(result.getText());
        if (scanSheet != null) {
            scanSheet.dismiss();
        }
    }

    /**
     * One dropdown row: a provider id and its display name.
     */
    private static class ProviderItem {
        private int id;
        private String name;
        private void setFlagged(boolean value) {}
        public int getId() { return id; }
        public String getName() { return name; }
        public void setId(int value) { id = value; }
        public void setName(String value) { name = value; }
    }

    /**
     * Adapter for the provider dropdown that keeps its own list, so count, item and id come from
     * items rather than ArrayAdapter's internal list. getItem returns the name, which
     * ArrayAdapter's getView writes into the R.id.name text view and which the dropdown uses as
     * text, while getItemId returns the provider id that onProviderSelected reads.
     */
    class ProviderAdapter extends ArrayAdapter {
        private final ArrayList<ProviderItem> items = new ArrayList<>();

        ProviderAdapter() {
            super(appContext, R.layout.order_provider_list, R.id.name);
        }

        /**
         * Notifying here refreshes an open dropdown as each provider is added.
         */
        private void addItem(ProviderItem item) {
            items.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).getName();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = super.getView(position, convertView, parent);
            View dividerView = itemView.findViewById(R.id.divider);
            // Only the first row shows its divider
            if (position == 0) {
                dividerView.setVisibility(View.VISIBLE);
            } else {
                dividerView.setVisibility(View.GONE);
            }
            return itemView;
        }
    }

    /**
     * Also used by onCreate to leave when the intent names no known category, with the slide-right
     * transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * "key" wins over "id" when both extras are present; with neither, or with a key AppSession
     * does not know, the activity closes before any view is set up. A nonzero "provider_id" fixes
     * the provider for this screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String providerKey = null;
        if (getIntent().getStringExtra("key") != null) {
            providerKey = getIntent().getStringExtra("key");
        } else if (getIntent().getStringExtra("id") != null) {
            providerKey = getIntent().getStringExtra("id");
        }
        if (providerKey == null) {
            onBackPressed();
            return;
        }
        appContext = this;
        repository = AppSession.getInstance(this);
        providerConfig = repository.getCategory(providerKey);
        if (providerConfig == null) {
            onBackPressed();
            return;
        }
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            fromProvider = true;
            selectedProviderId = getIntent().getIntExtra("provider_id", 0);
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.order_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        }
        toolbar.setTitle(providerConfig.getTitle());
        new DatabaseHelper(appContext).getReadableDatabase().close();
        providerNames = new HashMap<>();
        providerAdapter = new ProviderAdapter();
        products = repository.getProducts(providerConfig.getCode());
        validators = repository.getValidators();
        customerIdField = findViewById(R.id.customerID);
        // A TextInputEditText sits inside a frame inside its TextInputLayout, so the layout is two
        // parents up; the same holds for the phone, provider and search fields.
        customerIdLayout = (TextInputLayout) customerIdField.getParent().getParent();
        phoneField = findViewById(R.id.phoneNumber);
        phoneLayout = (TextInputLayout) phoneField.getParent().getParent();
        providerField = findViewById(R.id.provider);
        toolsRow = findViewById(R.id.tools);
        searchButton = findViewById(R.id.btnSearch);
        searchButton.setVisibility(View.GONE);
        // onTextChanged cancels the pending timer and afterTextChanged starts a new one, so only
        // the last edit in a 400 ms run filters. Example: typing "abc" quickly schedules three
        // timers, and only the one from "c" fires.
        searchWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Filter only after typing pauses for 400 ms
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's own thread, so the adapter is touched only
                        // through runOnUiThread.
                        runOnUiThread(() -> filterProducts(editable.toString()));
                    }
                }, 400L);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchTimer != null) {
                    searchTimer.cancel();
                }
            }
        };
        // Posted to the main thread's Handler; productAdapter, searchField and the other view
        // fields set up by initAfterLayout stay unassigned until it runs.
        new Handler().postDelayed(() -> initAfterLayout(), 200L);
        ((SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout)).setOnRefreshListener(() -> refreshPage());
    }

    private void initAfterLayout() {
        // setupProductList must run before setupProviderList, because a phone passed in the intent
        // is looked up there and that lookup fills or clears productAdapter.
        setupProductList();
        setupInputFields();
        setupSearch();
        // With no cached products the dropdown is built later, by loadData after the vouchers
        // arrive.
        if (products.size() != 0) {
            setupProviderList();
        }
        loadData();
    }

    /**
     * The customer id field appears only when the category has a hint. A hint containing "qrcode"
     * in any case switches its end icon to camera scanning; any other hint uses the picker.
     */
    private void setupInputFields() {
        if (providerConfig.getCustomerIdHint() != null) {
            customerIdLayout.setHint(providerConfig.getCustomerIdHint());
            customerIdLayout.setVisibility(View.VISIBLE);
            if (providerConfig.getCustomerIdHint().toLowerCase().contains("qrcode")) {
                qrMode = true;
                customerIdLayout.setEndIconDrawable(R.drawable.ic_crop_free_primary_24dp);
                customerIdLayout.setEndIconOnClickListener(v -> onCustomerScan(v));
            } else {
                customerIdLayout.setEndIconOnClickListener(v -> onCustomerIdIconClick(v));
            }
        }
        TextInputLayout providerLayout = (TextInputLayout) providerField.getParent().getParent();
        providerLayout.setHint(providerConfig.getProviderHint());
        // A provider fixed by the caller cannot be changed through the dropdown.
        if (fromProvider && selectedProviderId != 0) {
            providerLayout.setEnabled(false);
        }
        TextView voucherLabel = findViewById(R.id.voucherLabel);
        voucherLabel.setText(providerConfig.getVoucherLabel());
        voucherLabelView = findViewById(R.id.voucherLabel);
        voucherLabelView.setText(providerConfig.getVoucherLabel());
        // The phone icon opens the picker even though the field is hidden for categories without a
        // phone input.
        phoneLayout.setVisibility(providerConfig.hasPhoneInput() ? View.VISIBLE : View.GONE);
        phoneLayout.setEndIconOnClickListener(v -> onPhoneIconClick(v));
        if (getIntent().getStringExtra("phone") != null) {
            // Set before the phone watcher below is attached, so this text does not start the
            // delayed lookup. setupProviderList looks it up once the provider names are known,
            // unless the provider was fixed by the caller.
            phoneField.setText(getIntent().getStringExtra("phone"));
        }
        if (getIntent().getStringExtra("customer_id") != null) {
            customerIdField.setText(getIntent().getStringExtra("customer_id"));
        }
        // After a 400 ms pause the typed phone number is normalized and findProviderByPhone picks
        // the provider from it.
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // A provider passed in by the caller stays fixed
                if (fromProvider && selectedProviderId != 0) {
                    return;
                }
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> lookupProvider(editable));
                    }

                    private void lookupProvider(Editable text) {
                        findProviderByPhone(normalizePhone(text.toString()));
                    }
                }, 400L);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchTimer != null) {
                    searchTimer.cancel();
                }
            }
        });
    }

    /**
     * The search button stays hidden from onCreate until hideSearch shows it, which happens once a
     * provider is selected.
     */
    private void setupSearch() {
        searchField = findViewById(R.id.search);
        TextInputLayout searchLayout = (TextInputLayout) searchField.getParent().getParent();
        // showSearch also receives the layout so it can show it and wire its close icon.
        searchButton.setOnClickListener(v -> showSearch(searchLayout, v));
        if (repository.canToggleImages()) {
            findViewById(R.id.showHideImage).setOnClickListener(v -> toggleImages(v));
        } else {
            findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }
        findViewById(R.id.sort).setOnClickListener(v -> toggleSort(v));
    }

    /**
     * Called from the search watcher. sortedList is the same list object as products, so products
     * is sorted in place. With no provider selected nothing is shown; an empty query restores the
     * provider's full list without closing the search bar; otherwise only that provider's products
     * whose name contains the query, ignoring case, are kept. Example: "pulsa 1" keeps "Pulsa 10"
     * and "PULSA 100".
     */
    private void filterProducts(String query) {
        ArrayList<Product> sortedList;
        if (repository.isSortByPrice()) {
            sortedList = products;
            Collections.sort(sortedList, (a, b) -> a.getPrice() - b.getPrice());
        } else {
            sortedList = products;
            // String.compareTo orders by character code, so names starting in upper case come
            // before lower-case ones.
            Collections.sort(sortedList, (a, b) -> a.getName().compareTo(b.getName()));
        }
        if (selectedProviderId != 0) {
            if (query.isEmpty()) {
                refreshProductList(selectedProviderId, false);
            } else {
                productAdapter.clear();
                for (int i = 0; i < products.size(); i++) {
                    if (products.get(i).getProviderId() == selectedProviderId && products.get(i).getName().toLowerCase().contains(query.toLowerCase())) {
                        productAdapter.add(products.get(i));
                    }
                }
            }
        }
    }

    /**
     * Item taps open the details screen; order taps open an OrderDialog seeded with the current
     * phone and customer id. Both read the product from productAdapter by position, so they show
     * what the current filter left in the list.
     */
    private void setupProductList() {
        productList = findViewById(R.id.recyclerView);
        gridManager = repository.createLayoutManager(repository.isShowImages());
        productList.setLayoutManager(gridManager);
        productList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        productAdapter = new ProductListAdapter(appContext);
        productAdapter.setItemClickListener(new ProductListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent detailIntent = new Intent(appContext, ProductDetailsActivity.class);
                if (phoneField.getText() != null) {
                    detailIntent.putExtra("phoneNumber", phoneField.getText().toString());
                }
                if (customerIdField.getText() != null) {
                    detailIntent.putExtra("customerId", customerIdField.getText().toString());
                }
                detailIntent.putExtra("productModel", productAdapter.getItem(position));
                startActivity(detailIntent);
            }

            @Override
            public void onOrderClick(int position) {
                OrderDialog orderDialog = new OrderDialog(OrderActivity.this);
                orderDialog.setProductInfo(productAdapter.getItem(position));
                if (phoneField.getText() != null) {
                    orderDialog.setPhone(phoneField.getText().toString());
                }
                if (customerIdField.getText() != null) {
                    orderDialog.setCustomerId(customerIdField.getText().toString());
                    // The dialog's customer id icon mirrors this screen's mode: scan for qrMode,
                    // calendar for dateMode, default otherwise.
                    if (qrMode) {
                        orderDialog.setEndIcon(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_crop_free_primary_24dp));
                    } else if (dateMode) {
                        orderDialog.setEndIcon(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_date_range_primary_24dp));
                    }
                }
                orderDialog.setOrderListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onPhoneIconClick(TextInputEditText field) {
                        setPickerTarget(field);
                        openPicker();
                    }

                    @Override
                    public void onTransactionCreated(int transactionId) {
                        Intent detailIntent = new Intent(appContext, TransactionDetailsActivity.class);
                        detailIntent.putExtra("id", transactionId);
                        startActivity(detailIntent);
                        finish();
                    }

                    @Override
                    public void onErrorMessage(String message) {
                        AlertHelper.show(appContext, message, false);
                    }

                    // Scanned text goes into the dialog's field because targetField is set to it
                    // before the permission request.
                    @Override
                    public void onCustomerIdIconClick(TextInputEditText field) {
                        setPickerTarget(field);
                        if (qrMode) {
                            targetField = field;
                            requestCameraPermission();
                        } else if (dateMode) {
                            showDatePicker(field);
                        } else {
                            openPicker();
                        }
                    }
                });
                orderDialog.show();
            }
        });
        productList.setAdapter(productAdapter);
    }

    /**
     * Builds a fresh adapter and adds one row per provider id, in the order each id first appears
     * in products. Example: provider ids 3, 3, 5 give two rows, 3 then 5. Providers are only added
     * when their id is not yet a key of providerNames.
     */
    private void setupProviderList() {
        providerAdapter = new ProviderAdapter();
        providerField.setAdapter(providerAdapter);
        for (int i = 0; i < products.size(); i++) {
            String providerKey = String.valueOf(products.get(i).getProviderId());
            if (!providerNames.containsKey(providerKey)) {
                providerNames.put(providerKey, products.get(i).getProviderName());
                ProviderItem item = new ProviderItem();
                item.setId(products.get(i).getProviderId());
                item.setName(products.get(i).getProviderName());
                item.setFlagged(false);
                providerAdapter.addItem(item);
            }
        }
        providerField.setOnItemClickListener((parent, view, position, id) -> onProviderSelected(parent, view, position, id));
        // A provider passed in by the caller is shown and selected once its name is known from the
        // products. Otherwise a phone passed in picks the provider now.
        if (fromProvider && providerNames.containsKey(String.valueOf(selectedProviderId))) {
            providerField.setText(providerNames.get(String.valueOf(selectedProviderId)));
            selectProvider(selectedProviderId);
        } else if (!fromProvider && getIntent().getStringExtra("phone") != null) {
            findProviderByPhone(normalizePhone(getIntent().getStringExtra("phone")));
        }
    }

    /**
     * Picking the provider already shown does nothing, so the current list and search state stay
     * as they are.
     */
    private void onProviderSelected(AdapterView parent, View view, int position, long id) {
        int providerId = (int) providerAdapter.getItemId(position);
        if (selectedProviderId != providerId) {
            selectedProviderId = providerId;
            selectProvider(selectedProviderId);
        }
    }

    /**
     * Nothing is requested when both products and validators are cached, so the balance is only
     * asked for alongside a fetch. The loading dialog cannot be cancelled and is dismissed in both
     * callbacks.
     */
    private void loadData() {
        // Fetch only what is not cached yet
        if (products.size() == 0 || validators.length() == 0) {
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(appContext)
                    .setMessage(getString(R.string.loading))
                    .setCancelable(false)
                    .build();
            loadingDialog.show();
            Map<String, String> params = repository.getRequestParams();
            // The request keys name what the server returns: "validators" and "vouchers" come back
            // as objects holding a "results" array.
            params.put("requests[0]", "balance");
            if (validators.length() == 0) {
                params.put("requests[2]", "validators");
            }
            if (products.size() == 0) {
                params.put("requests[vouchers][product]", providerConfig.getCode());
            }
            new ApiClient(this).request(repository.getUrl("get"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    loadingDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("success")) {
                            if (json.has("validators")) {
                                validators = json.getJSONObject("validators").getJSONArray("results");
                                repository.setValidators(validators);
                            }
                            if (json.has("vouchers")) {
                                // Products are saved, read back from the repository, and the
                                // dropdown is rebuilt so a fixed provider or a phone from the
                                // intent is applied to the new data.
                                repository.saveProducts(providerConfig.getCode(), json.getJSONObject("vouchers").getJSONArray("results"));
                                products = repository.getProducts(providerConfig.getCode());
                                setupProviderList();
                            }
                        } else {
                            // A response with success false shows its "message" and leaves
                            // products and validators as they were.
                            AlertHelper.show(appContext, json.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        AlertHelper.show(appContext, e.getMessage(), false);
                    }
                }

                @Override
                public void onFailure(String error) {
                    loadingDialog.dismiss();
                    AlertHelper.show(appContext, error, false);
                }
            });
        }
    }

    /**
     * Relaunches with the same intent, so onCreate and loadData run again against the cleared
     * cache.
     */
    private void refreshPage() {
        repository.clearCache();
        startActivity(getIntent());
        finish();
    }

    /**
     * Sorts all of products in place by the current sort setting, then shows only the rows of
     * providerId. With hideSearchBar true the search bar closes first, which clears its text
     * without triggering a filter.
     */
    private void refreshProductList(int providerId, boolean hideSearchBar) {
        if (providerId == 0) {
            return;
        }
        if (repository.isSortByPrice()) {
            Collections.sort(products, (a, b) -> a.getPrice() - b.getPrice());
        } else {
            Collections.sort(products, (a, b) -> a.getName().compareTo(b.getName()));
        }
        if (hideSearchBar) {
            hideSearch();
        }
        providerField.setAdapter(providerAdapter);
        productAdapter.clear();
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getProviderId() == providerId) {
                productAdapter.add(products.get(i));
            }
        }
        // The tools row tracks whether the list has rows only while the search bar is closed;
        // showSearch hides it while searching.
        if (searchButton.getVisibility() == View.VISIBLE) {
            toolsRow.setVisibility(productAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // scannerView is set only between startScanner and the sheet's dismissal, so the camera
        // follows the activity's lifecycle only while scanning.
        if (scannerView != null) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    /**
     * The customer id field receives the scanned text.
     */
    private void onCustomerScan(View view) {
        targetField = customerIdField;
        requestCameraPermission();
    }

    private void onCustomerIdIconClick(View view) {
        setPickerTarget(customerIdField);
        openPicker();
    }

    private void onPhoneIconClick(View view) {
        setPickerTarget(phoneField);
        openPicker();
    }

    /**
     * The watcher is removed before setText(""), so clearing the text does not schedule a filter.
     */
    private void hideSearch() {
        searchField.removeTextChangedListener(searchWatcher);
        voucherLabelView.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        TextInputLayout searchLayout = (TextInputLayout) searchField.getParent().getParent();
        searchLayout.setVisibility(View.GONE);
        searchField.setText("");
        toolsRow.setVisibility(View.VISIBLE);
    }

    /**
     * Closing the search restores the selected provider's full, unfiltered list.
     */
    private void onSearchClose(View view) {
        hideSearch();
        selectProvider(selectedProviderId);
    }

    /**
     * The watcher is attached only while the bar is open; hideSearch detaches it, so each open
     * adds it once.
     */
    private void showSearch(TextInputLayout searchLayout, View view) {
        searchButton.setVisibility(View.GONE);
        toolsRow.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        searchField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        }
        voucherLabelView.setVisibility(View.GONE);
        searchField.addTextChangedListener(searchWatcher);
        searchLayout.setEndIconOnClickListener(v -> onSearchClose(v));
    }

    /**
     * Flips the stored setting, then builds a new layout manager for it and tells the adapter, so
     * the grid and its cells change together.
     */
    private void toggleImages(View view) {
        if (repository.isShowImages()) {
            repository.setShowImages(false);
            ToastHelper.make(appContext, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        } else {
            repository.setShowImages(true);
            ToastHelper.make(appContext, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        }
        gridManager = repository.createLayoutManager(repository.isShowImages());
        productList.setLayoutManager(gridManager);
        productAdapter.setShowImages(repository.isShowImages());
    }

    /**
     * Redisplaying through selectProvider re-sorts with the new order; with no provider selected
     * the list stays as it was.
     */
    private void toggleSort(View view) {
        if (repository.isSortByPrice()) {
            repository.setSortByPrice(false);
            ToastHelper.make(appContext, getString(R.string.sort_by_name), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        } else {
            repository.setSortByPrice(true);
            ToastHelper.make(appContext, getString(R.string.sort_by_low_price), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        }
        selectProvider(selectedProviderId);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Every validator is tested with find(), so a regex matches anywhere in the digits unless it
     * is anchored. Any match stores the digits in lastPhone, and the first provider id from a
     * matching validator that has products here is kept, later matches never replacing it.
     * Example: with validators A (providers 7, 9) and B (provider 4) both matching and only 9 and
     * 4 known, 9 is chosen. With no usable provider the text, lastPhone and list are cleared.
     */
    private void findProviderByPhone(String digits) {
        // The number still extends the one that already matched
        if (lastPhone != null && digits.startsWith(lastPhone)) {
            return;
        }
        int matchedProviderId = 0;
        try {
            for (int i = 0; i < validators.length(); i++) {
                JSONObject validator = validators.getJSONObject(i);
                String regex = validator.getString("regex");
                if (Pattern.compile(regex).matcher(digits).find()) {
                    lastPhone = digits;
                    JSONArray providerIdsArray = validator.getJSONArray("providers");
                    // Take the first provider that has products here
                    for (int j = 0; j < providerIdsArray.length(); j++) {
                        String providerKey = String.valueOf(providerIdsArray.getInt(j));
                        if (providerNames.containsKey(providerKey) && matchedProviderId == 0) {
                            matchedProviderId = providerIdsArray.getInt(j);
                        }
                    }
                }
            }
            if (matchedProviderId != 0) {
                selectedProviderId = matchedProviderId;
                providerField.setText(providerNames.get(String.valueOf(selectedProviderId)));
                selectProvider(selectedProviderId);
            } else {
                lastPhone = null;
                providerField.setText("");
                productAdapter.clear();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void selectProvider(int providerId) {
        refreshProductList(providerId, true);
    }

    /**
     * Below Android 6.0 camera permission is granted at install, so the scanner opens directly.
     * Request code 101 is matched in onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
        } else {
            startScanner();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or cancelled request does nothing, so the scanner opens only once the
        // permission is granted.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        }
    }

    /**
     * A new scanner view goes into the sheet layout's content frame each time; the camera starts
     * only when the sheet's show listener runs.
     */
    private void startScanner() {
        View sheetView = View.inflate(appContext, R.layout.barcode_scanner, null);
        ViewGroup contentFrame = sheetView.findViewById(R.id.content_frame);
        scannerView = new BarcodeScannerView(this);
        contentFrame.addView(scannerView);
        scanSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(appContext);
        scanSheet.setContentView(sheetView);
        scanSheet.setOnShowListener(dialog -> onScanSheetShow(dialog));
        scanSheet.setOnDismissListener(dialog -> onScanSheetDismiss(dialog));
        scanSheet.show();
    }

    private void onScanSheetShow(DialogInterface dialogInterface) {
        // design_bottom_sheet is the Material BottomSheetDialog's own container. A peek height
        // equal to the screen height makes the sheet open at full height, and the camera starts
        // only when that container is found.
        FrameLayout bottomSheet = ((com.google.android.material.bottomsheet.BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(metrics.heightPixels);
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    /**
     * Clearing scannerView stops onResume and onPause from restarting or stopping a camera that is
     * no longer shown.
     */
    private void onScanSheetDismiss(DialogInterface dialogInterface) {
        if (scannerView != null) {
            scannerView.stopCamera();
            scannerView = null;
        }
    }

    /**
     * CalendarView months start at 0, hence month + 1. Day and month are zero-padded to two digits
     * and the text is dd/MM/yyyy. Example: day 5 and month index 8 give "05/09/" followed by the
     * year. The dialog closes after the first pick.
     */
    private static void setDateText(EditText input, DialogInterface dialog, CalendarView calendarView, int year, int month, int dayOfMonth) {
        String dayStr = String.valueOf(dayOfMonth);
        String monthStr = String.valueOf(month + 1);
        String yearStr = String.valueOf(year);
        if (dayStr.length() == 1) {
            dayStr = "0" + dayStr;
        }
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }
        input.setText(dayStr + "/" + monthStr + "/" + yearStr);
        dialog.dismiss();
    }

    /**
     * The listener is attached when the dialog shows, so the calendar's initial date writes
     * nothing; only a tap sets the text.
     */
    private static void listenDateChange(CalendarView calendarView, EditText input, DialogInterface dialog) {
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> setDateText(input, dialog, view, year, month, dayOfMonth));
    }

    /**
     * Used for the order dialog's customer id field when dateMode is on.
     */
    private void showDatePicker(EditText input) {
        CalendarView calendarView = new CalendarView(appContext);
        Dialog dialog = new DialogBuilder(appContext)
                .setView(calendarView)
                .create();
        dialog.setOnShowListener(dialogInterface -> listenDateChange(calendarView, input, dialogInterface));
        dialog.show();
    }
}
