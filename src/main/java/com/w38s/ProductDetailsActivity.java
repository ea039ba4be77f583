/*
 * Shows the detail screen for one product. It fills the views from a product passed in the intent,
 * or else from a server lookup by numeric id, and in both cases it then refreshes counts, images,
 * shipping origin and description from the server. populateProduct binds the static fields and
 * wires the buttons, and loadProductDetails adds the server data on top. The sold and review
 * counters open bottom sheets that page through transactions or reviews, and both sheets share one
 * set of paging fields and views, so each sheet resets them when it opens. Favourites live in a
 * local SQLite table that is opened during population and closed in onDestroy.
 */
package com.w38s;

import base.BaseActivity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.jama.carouselview.CarouselView;
import com.signaltronik.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import adapter.TestimonialAdapter;
import adapter.TransactionAdapter;

import app.order.OrderDialog;
import app.order.AlertHelper;

import models.Category;
import models.Product;
import models.Testimonial;
import models.Transaction;
import data.AppSession;

import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

import util.DatabaseHelper;
import util.ApiClient;
import util.ToastHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shown product and its category, the favourite flag, and the paging state used by the
 * transactions and reviews sheets. ApiClient callbacks update these fields and the views directly.
 */
public class ProductDetailsActivity extends BaseActivity {
    /**
     * Totals from the details response. While a total is zero, its sold or review row does not
     * open a sheet.
     */
    private int totalTransactions = 0;
    private int totalReviews = 0;
    /**
     * Paging state reused by both sheets. page is the last page requested and starts at 1,
     * totalPages is taken from each list response, and isLoading blocks a new request while one is
     * in flight.
     */
    private int page;
    private int totalPages;
    private boolean isLoading;
    /**
     * Set by handleScroll from the layout manager just before the load-more check, and reset to 0
     * whenever a sheet opens.
     */
    private int lastVisiblePosition;
    private int totalItemCount;
    /**
     * Mirrors whether a favorites row exists for this voucher. toggleFavorite flips it together
     * with the row and the icon.
     */
    boolean isFavorite;
    /**
     * These views belong to whichever sheet was opened last. showTransactionsDialog and
     * showReviewsDialog reassign them, and the load callbacks update whatever they point to at
     * that moment.
     */
    RecyclerView recyclerView;
    RelativeLayout progressLayout;
    BottomSheetDialog bottomSheet;
    TransactionAdapter transactionAdapter;
    TestimonialAdapter reviewAdapter;

    /**
     * Optional intent extras passed to the order dialog as presets. They are null when the caller
     * did not send them.
     */
    String phoneNumber;
    String customerId;
    Context context;
    AppSession settings;
    ApiClient apiClient;
    /**
     * Readable database from DatabaseHelper. It is opened in populateProduct and closed in
     * onDestroy, and stays null if population ended before reaching it.
     */
    SQLiteDatabase database;

    /**
     * Either deserialized from the intent or built from the details response. populateProduct
     * needs it set before it runs.
     */
    Product product;
    Category category;
    WebView descriptionWebView;
    CarouselView imageCarousel;

    /**
     * Scroll container of the open sheet, assigned when the sheet is shown. nextReviewPage and
     * nextTransactionPage scroll it to the end.
     */
    NestedScrollView scrollView;
    ProgressBar progressBar;
    /**
     * Display size in pixels, filled in onCreate. Its width sizes the carousel header and each
     * carousel image so they come out about square.
     */
    Point screenSize;

    /**
     * Marks a load as started and shows the spinner at once, then posts the page step to run later
     * on the UI thread. Setting isLoading before the post stops scroll events that arrive in
     * between from starting a second load.
     */
    private void loadMoreReviews() {
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(() -> nextReviewPage());
    }

    /**
     * Same flow as loadMoreReviews, but for the transactions sheet.
     */
    private void loadMoreTransactions() {
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(() -> nextTransactionPage());
    }

    /**
     * Rounds half up to one decimal by scaling by 10. For example, 1.25 becomes 12.5, Math.round
     * gives 13, and dividing by 10 gives 1.3.
     */
    private double roundToOneDecimal(double value) {
        double scale = Math.pow(10, 1);
        return Math.round(value * scale) / scale;
    }

    /**
     * Binds the product already in the field to the toolbar, labels, favourite button and click
     * handlers. If settings has no category for the product id, it leaves the screen instead.
     */
    private void populateProduct() {
        if ((category = settings.getCategory(product.getProductId())) == null) {
            onBackPressed();
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(product.getVoucherName());
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The sales summary row stays visible unless the "sales_summary" setting is false; an
        // unset setting counts as true.
        if (!(boolean) settings.getSetting("sales_summary", true)) {
            findViewById(R.id.salesSummary).setVisibility(View.GONE);
        }
        toolbar.setNavigationOnClickListener(view -> goBack(view));
        // A description cached by loadProductDetails on an earlier visit is rendered right away,
        // so the section is filled before the request answers.
        String description = settings.getDescription(product.getProductId(), product.getVoucherId());
        if (description != null && !description.isEmpty()) {
            findViewById(R.id.description).setVisibility(View.VISIBLE);
            // Wraps the HTML fragment in a page with a fixed, non-zoomable viewport, an external
            // stylesheet and the bundled OpenSans font.
            String html = "<!DOCTYPE html>" +
                    "<html>" +
                    "<head>" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
                    "<link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\">" +
                    "<style type=\"text/css\">" +
                    "@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');}" +
                    "body{font-family: 'OpenSans-Regular';}" +
                    "</style>" +
                    "</head>" +
                    "<body>" +
                    description +
                    "</body>" +
                    "</html>";
            // Using the asset folder as the base URL lets the font-face rule's asset path resolve.
            descriptionWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }
        database = new DatabaseHelper(this).getReadableDatabase();
        // A product counts as a favourite when any row matches its voucher id. The database stays
        // open until onDestroy because the toggle listener below uses it.
        isFavorite = (DatabaseUtils.queryNumEntries(database, "favorites", "voucher_id=" + product.getVoucherId(), null) != 0);
        // The layout's default icon stands for "not a favourite", so only the favourite state
        // needs an icon change here.
        ImageButton buttonFavorite = findViewById(R.id.buttonFavorite);
        if (isFavorite) {
            buttonFavorite.setImageDrawable(ContextCompat.getDrawable(hostContext, R.drawable.ic_favorite_primary_24dp));
        }
        // toggleFavorite receives the database opened above, so each tap writes through the same
        // connection.
        buttonFavorite.setOnClickListener(view -> toggleFavorite(database, buttonFavorite, view));
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        // A transparent expanded title hides the name while the header is expanded. The name shows
        // only once the toolbar collapses.
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        collapsingToolbarLayout.setCollapsedTitleTypeface(getBoldTypeface());
        collapsingToolbarLayout.setExpandedTitleTypeface(getBoldTypeface());
        // The product name comes from the category, not the product. Tapping its row opens
        // OrderActivity for the whole product.
        TextView productName = findViewById(R.id.productName);
        productName.setText(settings.getCategory(product.getProductId()).getProductName());
        ((RelativeLayout) productName.getParent()).setOnClickListener(view -> openOrder(view));
        ((TextView) findViewById(R.id.providerName)).setText(product.getProviderName());
        ((TextView) findViewById(R.id.voucher)).setText(product.getVoucherName());
        ((TextView) findViewById(R.id.price)).setText(product.getPriceText());
        ((TextView) findViewById(R.id.paymentAmount)).setText(product.getPriceText());
        // Weight is shown only when non-zero: below 1000 grams in grams, otherwise in kilograms to
        // one decimal. For example, 999 gives "999 gr", and 1250 gives 1250 / 1000.0 = 1.25,
        // rounded to "1.3 kg".
        if (product.getWeight() != 0) {
            TextView weight = findViewById(R.id.weight);
            if (product.getWeightGrams() < 1000) {
                weight.setText(product.getWeightGrams() + " gr");
            } else {
                weight.setText(roundToOneDecimal(product.getWeightGrams() / 1000.0) + " kg");
            }
            weight.setVisibility(View.VISIBLE);
        }
        // Tapping the provider row opens OrderActivity narrowed to this product's provider.
        if (category != null) {
            TextView labelProviderName = findViewById(R.id.labelProviderName);
            labelProviderName.setText(category.getProviderName());
            ((RelativeLayout) labelProviderName.getParent()).setOnClickListener(view -> openProviderOrder(view));
        }
        // The button label is picked by the first match, in this order: a product id starting with
        // "rental" or "sewa", then "donasi", then a voucher name starting with "cek" or "bayar" in
        // any case. Anything else keeps the layout's label.
        MaterialButton buttonBuy = findViewById(R.id.buttonBuy);
        if (product.getProductId().startsWith("rental") || product.getProductId().startsWith("sewa")) {
            buttonBuy.setText(R.string.rent);
        } else if (product.getProductId().startsWith("donasi")) {
            buttonBuy.setText(R.string.donation);
        } else if (product.getVoucherName().toLowerCase().startsWith("cek")) {
            buttonBuy.setText(R.string.cek);
        } else if (product.getVoucherName().toLowerCase().startsWith("bayar")) {
            buttonBuy.setText(R.string.bayar);
        }
        buttonBuy.setOnClickListener(view -> showBuyDialog(view));
        // The counter rows open their sheets only once the matching total is non-zero.
        findViewById(R.id.layoutSold).setOnClickListener(view -> onSoldClicked(view));
        findViewById(R.id.layoutReview).setOnClickListener(view -> onReviewClicked(view));
    }

    /**
     * Requests details for the given id and merges the result into the screen. When the activity
     * started without a product model, this is what sets product and calls populateProduct.
     */
    private void loadProductDetails(int productId) {
        // The settings request params form the base of the request, and the details id is added
        // under the product_details request key.
        Map<String, String> request = settings.getRequestParams();
        request.put("requests[product_details][id]", String.valueOf(productId));
        new ApiClient(this).request(settings.getApiUrl("get"), request, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // On a network or server error the spinner is hidden and the message is shown as a
                // toast. The screen stays open with whatever was already bound.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                ToastHelper.makeText(context, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    // The response is read as success plus product_details holding its own
                    // success, message and results. A false at either level shows the message and
                    // leaves the screen.
                    JSONObject jsonResult = new JSONObject(response);
                    String message;
                    if (jsonResult.getBoolean("success")) {
                        if (jsonResult.getJSONObject("product_details").getBoolean("success")) {
                            JSONObject json = jsonResult.getJSONObject("product_details").getJSONObject("results");
                            // When the product came from the intent, onCreate already bound it, so
                            // population is skipped here and the handlers are not wired twice.
                            if (product == null) {
                                product = Product.fromJson(json);
                                populateProduct();
                            }
                            // "{CITY}" in the shipping string is replaced with the server value,
                            // and the row is shown only when that value is non-empty.
                            if (!json.getString("shipping_from").isEmpty()) {
                                TextView shippingAddress = findViewById(R.id.shippingAddress);
                                shippingAddress.setText(getString(R.string.shipping_from).replace("{CITY}", json.getString("shipping_from")));
                                ((RelativeLayout) shippingAddress.getParent()).setVisibility(View.VISIBLE);
                            }
                            JSONArray carouselArray = json.getJSONArray("images");
                            // The carousel is shown only when the image preference is on and the
                            // server sent at least one URL. It gets one page per URL, no autoplay
                            // and a hidden indicator.
                            if (settings.isImagesShown() && carouselArray.length() > 0) {
                                imageCarousel.setSize(carouselArray.length());
                                imageCarousel.setResource(R.layout.product_details_carousel_item);
                                imageCarousel.setAutoPlay(false);
                                imageCarousel.hideIndicator(true);
                                imageCarousel.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
                                imageCarousel.setCarouselOffset(OffsetType.CENTER);
                                imageCarousel.setCarouselViewListener((view, position) -> bindImage(carouselArray, view, position));
                                imageCarousel.show();
                                imageCarousel.setVisibility(View.VISIBLE);
                            }
                            // These counts fill the sold and review labels and gate the sheets
                            // those rows open.
                            totalTransactions = json.getInt("total_transactions");
                            totalReviews = json.getInt("total_reviews");
                            ((TextView) findViewById(R.id.sold)).setText(String.valueOf(totalTransactions));
                            ((TextView) findViewById(R.id.review)).setText(String.valueOf(totalReviews));
                            // The description is cached under productId for the next visit. It is
                            // rendered only if no cached copy already made the section visible.
                            if (!json.getString("description").isEmpty()) {
                                Map<String, String> descriptions = new HashMap<>();
                                descriptions.put(String.valueOf(productId), json.getString("description"));
                                settings.cacheDescriptions(descriptions);
                                LinearLayout linearLayout = findViewById(R.id.description);
                                if (linearLayout.getVisibility() == View.GONE) {
                                    linearLayout.setVisibility(View.VISIBLE);
                                    String html = "<!DOCTYPE html>" +
                                            "<html>" +
                                            "<head>" +
                                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
                                            "<link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\">" +
                                            "<style type=\"text/css\">" +
                                            "@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');}" +
                                            "body{font-family: 'OpenSans-Regular';}" +
                                            "</style>" +
                                            "</head>" +
                                            "<body>" +
                                            json.getString("description") +
                                            "</body>" +
                                            "</html>";
                                    descriptionWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                                }
                            }
                        } else {
                            ToastHelper.makeText(context, jsonResult.getJSONObject("product_details").getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                            onBackPressed();
                        }
                    } else {
                        message = jsonResult.getString("message");
                        ToastHelper.makeText(context, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    // A malformed response only shows the parser message, and the screen keeps
                    // what was bound so far.
                    ToastHelper.makeText(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                }
            }

            // Fills one carousel page with the image URL at position and sizes the image to the
            // screen width. Picasso shows a placeholder while loading and a broken-image drawable
            // on failure; an unreadable array entry gets the same drawable.
            private void bindImage(JSONArray carouselArray, View view, int position) {
                ImageView imageView = view.findViewById(R.id.imageView);
                imageView.getLayoutParams().height = screenSize.x - 1;
                try {
                    RequestCreator request = Picasso.get().load(carouselArray.getString(position));
                    request.placeholder(R.drawable.image_default);
                    request.error(R.drawable.image_broken);
                    request.into(imageView);
                } catch (JSONException e) {
                    imageView.setImageResource(R.drawable.image_broken);
                }
            }
        });
    }

    /**
     * Fetches the reviews page given by the page field and appends them to reviewAdapter. Callers
     * set page before calling.
     */
    private void loadReviews() {
        isLoading = true;
        Map<String, String> request = settings.getRequestParams();
        request.put("requests[voucher_reviews][id]", String.valueOf(product.getVoucherId()));
        request.put("requests[voucher_reviews][page]", String.valueOf(page));
        apiClient.request(settings.getApiUrl("get"), request, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // An error clears the loading flag so later scrolling can retry. It hides the
                // full-sheet loader only when the first page failed.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                if (page == 1) {
                    progressLayout.setVisibility(View.GONE);
                }
                ToastHelper.makeText(context, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                // progressLayout covers the sheet only until the first page answers; later pages
                // use the small progressBar instead.
                if (page == 1) {
                    progressLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject jsonResult = new JSONObject(response);
                    if (jsonResult.getBoolean("success")) {
                        JSONArray results = jsonResult.getJSONObject("voucher_reviews").getJSONArray("results");
                        // totalPages is read from each response, so the scroll checks compare page
                        // against the latest count.
                        totalPages = jsonResult.getJSONObject("voucher_reviews").getInt("pages");
                        // Each entry needs is_user, name, phone, message and date. A missing key
                        // throws, which stops the loop but keeps the reviews already added.
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            Testimonial testimonial = new Testimonial();
                            testimonial.setUser(result.getBoolean("is_user"));
                            testimonial.setName(result.getString("name"));
                            testimonial.setPhone(result.getString("phone"));
                            testimonial.setMessage(result.getString("message"));
                            testimonial.setDate(result.getString("date"));
                            reviewAdapter.addItem(testimonial);
                        }
                    } else {
                        String message = jsonResult.getString("message");
                        ToastHelper.makeText(context, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.makeText(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                }
                // Reached after success, server failure and parse error alike, so a finished
                // request always clears isLoading and the spinner.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same paging flow as loadReviews, but for the voucher's transactions, which carry customer_id
     * instead of a message.
     */
    private void loadTransactions() {
        isLoading = true;
        Map<String, String> request = settings.getRequestParams();
        request.put("requests[voucher_transactions][id]", String.valueOf(product.getVoucherId()));
        request.put("requests[voucher_transactions][page]", String.valueOf(page));
        apiClient.request(settings.getApiUrl("get"), request, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                if (page == 1) {
                    progressLayout.setVisibility(View.GONE);
                }
                ToastHelper.makeText(context, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                if (page == 1) {
                    progressLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject jsonResult = new JSONObject(response);
                    if (jsonResult.getBoolean("success")) {
                        JSONArray results = jsonResult.getJSONObject("voucher_transactions").getJSONArray("results");
                        totalPages = jsonResult.getJSONObject("voucher_transactions").getInt("pages");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            Transaction transaction = new Transaction();
                            transaction.setUser(result.getBoolean("is_user"));
                            transaction.setName(result.getString("name"));
                            transaction.setPhone(result.getString("phone"));
                            transaction.setCustomerId(result.getString("customer_id"));
                            transaction.setDate(result.getString("date"));
                            transactionAdapter.add(transaction);
                        }
                    } else {
                        String message = jsonResult.getString("message");
                        ToastHelper.makeText(context, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.makeText(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                }
                // Runs whatever the parse outcome, the same as in loadReviews.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void goBack(View view) {
        onBackPressed();
    }

    /**
     * Deletes or inserts the row keyed by voucher id, swaps the icon, and flips isFavorite so the
     * next tap takes the other branch. Both branches show a success toast.
     */
    private void toggleFavorite(SQLiteDatabase database, ImageButton buttonFavorite, View view) {
        String message;
        if (isFavorite) {
            isFavorite = false;
            database.delete("favorites", "voucher_id=" + product.getVoucherId(), null);
            buttonFavorite.setImageDrawable(ContextCompat.getDrawable(hostContext, R.drawable.ic_favorite_border_black_24dp));
            message = view.getContext().getString(R.string.deleted_from_favorites);
        } else {
            isFavorite = true;
            ContentValues values = new ContentValues();
            // The row stores the product, provider and voucher ids. The count in populateProduct
            // and the delete above match on voucher_id only.
            values.put("product_id", product.getProductId());
            values.put("provider_id", product.getProviderId());
            values.put("voucher_id", product.getVoucherId());
            database.insert("favorites", null, values);
            buttonFavorite.setImageDrawable(ContextCompat.getDrawable(hostContext, R.drawable.ic_favorite_primary_24dp));
            message = view.getContext().getString(R.string.added_to_favorites);
        }
        ToastHelper.makeText(view.getContext(), message, Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
    }

    /**
     * Opens OrderActivity with the product id only.
     */
    private void openOrder(View view) {
        Intent intent = new Intent(context, OrderActivity.class);
        intent.putExtra("id", product.getProductId());
        startActivity(intent);
    }

    /**
     * Same as openOrder, with provider_id added so the order screen gets the provider as well.
     */
    private void openProviderOrder(View view) {
        Intent intent = new Intent(context, OrderActivity.class);
        intent.putExtra("id", product.getProductId());
        intent.putExtra("provider_id", product.getProviderId());
        startActivity(intent);
    }

    /**
     * Opens the order dialog preset with this product and with any phone number or customer id
     * from the intent.
     */
    private void showBuyDialog(View view) {
        OrderDialog orderDialog = new OrderDialog(this);
        orderDialog.setProductInfo(product);
        orderDialog.setCustomerId(customerId);
        orderDialog.setPresetPhone(phoneNumber);
        orderDialog.setOrderListener(new OrderDialog.OrderListener() {
            @Override
            public void onPhoneIconClick(TextInputEditText textInputEditText) {
                peekSheetDetails(textInputEditText);
                ProductDetailsActivity.this.onTransactionCreated();
            }

            @Override
            public void onCustomerIdIconClick(TextInputEditText textInputEditText) {
                peekSheetDetails(textInputEditText);
                ProductDetailsActivity.this.onTransactionCreated();
            }

            @Override
            public void onErrorMessage(String message) {
                // Order errors are shown in an alert rather than a toast.
                AlertHelper.showMessage(context, message, false);
            }

            @Override
            public void onTransactionCreated(int transactionId) {
                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                intent.putExtra("id", transactionId);
                startActivity(intent);
                finish();
            }
        });
        orderDialog.show();
    }

    /**
     * Does nothing while totalTransactions is zero, for example before the details response
     * arrives.
     */
    private void onSoldClicked(View view) {
        if (totalTransactions != 0) {
            showTransactionsDialog();
        }
    }

    private void onReviewClicked(View view) {
        if (totalReviews != 0) {
            showReviewsDialog();
        }
    }

    /**
     * Scrolls to the end so the spinner under the list is in view, then requests the next page.
     * For example, after page 1 of 3 this loads page 2.
     */
    private void nextReviewPage() {
        scrollView.fullScroll(View.FOCUS_DOWN);
        ++page;
        loadReviews();
    }

    private void nextTransactionPage() {
        scrollView.fullScroll(View.FOCUS_DOWN);
        ++page;
        loadTransactions();
    }

    /**
     * Stores the preference, restarts the activity with the same intent (its "animation" extra set
     * to empty) and finishes this instance, so the carousel and menu are rebuilt. Returning true
     * consumes the click.
     */
    private boolean showImages(MenuItem item) {
        settings.setImagesShown(true);
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Same restart as showImages, with the preference turned off.
     */
    private boolean hideImages(MenuItem item) {
        settings.setImagesShown(false);
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back, toolbar up and every error exit come through here and fade out.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.product_details_activity);
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        customerId = getIntent().getStringExtra("customerId");
        context = this;
        settings = AppSession.getInstance(this);
        apiClient = new ApiClient(this);
        imageCarousel = findViewById(R.id.carouselView);
        descriptionWebView = findViewById(R.id.webView);
        descriptionWebView.getSettings().setUserAgentString("WebView");
        // Every link tapped in the description goes to settings.openLink. Returning true keeps the
        // WebView from navigating on its own.
        descriptionWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                settings.openLink(url);
                return true;
            }
        });
        getWindowManager().getDefaultDisplay().getSize(screenSize = new Point());
        // The header height is the screen width minus one, making the header about square.
        findViewById(R.id.carouselHeader).getLayoutParams().height = screenSize.x - 1;
        int productId;
        // Without a model, the numeric "id" extra is required. A 0 or missing value shows an error
        // and leaves before any request is sent.
        if (getIntent().getSerializableExtra("productModel") == null) {
            if (getIntent().getIntExtra("id", 0) != 0) {
                productId = getIntent().getIntExtra("id", 0);
            } else {
                ToastHelper.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                onBackPressed();
                return;
            }
        } else {
            // With a model, the page is populated at once and details are then requested by the
            // voucher id.
            product = (Product) getIntent().getSerializableExtra("productModel");
            populateProduct();
            productId = product.getVoucherId();
        }
        loadProductDetails(productId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database was opened in populateProduct. The null check covers runs that left before
        // that point.
        if (database != null) {
            database.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;
        if (settings.isImagesEnabled()) {
            if (settings.isImagesShown()) {
                menuItem = menu.add(getString(R.string.hide_images));
                menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                menuItem.setOnMenuItemClickListener(item -> hideImages(item));
            } else {
                menuItem = menu.add(getString(R.string.show_images));
                menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                menuItem.setOnMenuItemClickListener(item -> showImages(item));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the transactions sheet: resets the shared paging state to page 1, builds a fresh list
     * and adapter, starts loading page 1, and then shows the sheet.
     */
    private void showTransactionsDialog() {
        page = 1;
        isLoading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        totalItemCount = 0;
        View dialogView = View.inflate(context, R.layout.product_transactions_dialog, null);
        progressLayout = dialogView.findViewById(R.id.progressLayout);
        progressBar = dialogView.findViewById(R.id.progressBar);
        recyclerView = dialogView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        transactionAdapter = new TransactionAdapter();
        recyclerView.setAdapter(transactionAdapter);
        loadTransactions();
        bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(dialogView);
        bottomSheet.setCancelable(true);
        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                FrameLayout bottomSheetLayout = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                // The peek height is set to the content view's height once the sheet is shown and
                // measured, so the sheet opens at its full content height.
                if (bottomSheetLayout != null) {
                    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
                    bottomSheetBehavior.setPeekHeight(dialogView.getHeight());
                }
                // The scroll listeners are attached only once the sheet is shown, because
                // scrollView is assigned here and they read it.
                scrollView = dialogView.findViewById(R.id.nestedScrollView);
                scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (scrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> handleScroll(layoutManager, scrollView, scrollX, scrollY, oldScrollX, oldScrollY));
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Loads more while the list is no taller than the scroll view, for example
                        // when a short first page leaves empty space below it.
                        if (page < totalPages && !isLoading && recyclerView.getHeight() <= scrollView.getHeight()) {
                            loadMoreTransactions();
                        }
                    }
                });
                dialogView.findViewById(R.id.close).setOnClickListener(view -> dismissSheet(view));
            }

            // Loads the next page once the scroll view reaches its bottom
            private void handleScroll(LinearLayoutManager layoutManager, NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The bottom is reached when scrollY equals content height minus viewport height,
                // for example 2000 − 800 = 1200. The load also requires the last item to be
                // visible: 20 items with last visible position 19 gives 20 <= 20.
                if (scrollY == scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight()) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    if (page < totalPages && !isLoading && totalItemCount <= lastVisiblePosition + 1) {
                        loadMoreTransactions();
                    }
                }
            }

            private void dismissSheet(View view) {
                // Closes only the sheet; the paging state is reset the next time a sheet opens.
                bottomSheet.dismiss();
            }
        });
        bottomSheet.show();
    }

    /**
     * Same setup as showTransactionsDialog, but for reviews, with their own layout and adapter.
     */
    private void showReviewsDialog() {
        page = 1;
        isLoading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        totalItemCount = 0;
        View dialogView = View.inflate(context, R.layout.product_reviews_dialog, null);
        progressLayout = dialogView.findViewById(R.id.progressLayout);
        progressBar = dialogView.findViewById(R.id.progressBar);
        recyclerView = dialogView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        reviewAdapter = new TestimonialAdapter();
        recyclerView.setAdapter(reviewAdapter);
        loadReviews();
        bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(dialogView);
        bottomSheet.setCancelable(true);
        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                FrameLayout bottomSheetLayout = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheetLayout != null) {
                    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
                    bottomSheetBehavior.setPeekHeight(dialogView.getHeight());
                }
                scrollView = dialogView.findViewById(R.id.nestedScrollView);
                scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (scrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> handleScroll(layoutManager, scrollView, scrollX, scrollY, oldScrollX, oldScrollY));
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Loads more reviews while the list is shorter than the scroll view, for
                        // example when a short first page leaves empty space below it.
                        if (page < totalPages && !isLoading && recyclerView.getHeight() <= scrollView.getHeight()) {
                            loadMoreReviews();
                        }
                    }
                });
                dialogView.findViewById(R.id.close).setOnClickListener(view -> dismissSheet(view));
            }

            // Loads the next page once the scroll view reaches its bottom
            private void handleScroll(LinearLayoutManager layoutManager, NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Same bottom check as in the transactions sheet: scrollY must equal content
                // height minus viewport height, and the last item must be visible.
                if (scrollY == scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight
                        ()) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    if (page < totalPages && !isLoading && totalItemCount <= lastVisiblePosition + 1) {
                        loadMoreReviews();
                    }
                }
            }

            private void dismissSheet(View view) {
                // Closes only the sheet; the next sheet opened resets the shared paging fields.
                bottomSheet.dismiss();
            }
        });
        bottomSheet.show();
    }
}
