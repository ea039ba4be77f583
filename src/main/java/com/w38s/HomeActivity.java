/*
 * Builds the home screen: a drawer, top and bottom navigation bars, and a vertical stack of
 * sections the server describes, namely banner carousels, category grids, product lists, scrolling
 * text and embedded web pages. onCreate styles the menus and sends one combined request for
 * account, drawer links, unread count, payments and either the popup or the privacy policy. It
 * then waits for the top card's first layout to learn its width, and builds sections from the
 * cached main page or fetches them with loadMainPage. buildSections hands each section object to a
 * create method that returns a view. Product sections load their items asynchronously, hide
 * themselves on failure, and share the widths and display flags kept in the fields.
 */
package com.w38s;

import base.BaseActivity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.order.AlertHelper;
import app.order.OrderDialog;

import dialog.LoadingDialog;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.jama.carouselview.CarouselView;
import com.signaltronik.R;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import adapter.CategoryAdapter;
import adapter.ProductGridAdapter;
import adapter.ProductListAdapter;

import data.Banner;
import models.Category;
import models.Product;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.ApiClient;
import util.IconProvider;
import util.NavigationHelper;
import util.ToastHelper;
import util.WebAppBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the drawer's item listener. Drawer links added from the server carry their own
 * per-item click listeners instead.
 */
public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    Menu topMenu, drawerMenu;
    /**
     * Set by a first back press and cleared by a callback posted two seconds later. A second press
     * while it is true exits the app.
     */
    boolean exitPending = false;
    /**
     * Session settings read once in onCreate. The image toggles change the session value but not
     * imagesShown, so the width listeners of sections built later still see the value from
     * creation.
     */
    boolean imagesShown, showToggle;
    /**
     * Width in pixels of the top navigation card, stored on its first non-zero layout. Sections
     * are only built after that, and createBanner shrinks any banner wider than this.
     */
    long cardWidth;
    TextView nameText, emailText;
    /**
     * Read from the session in onCreate and again after loadMainPage saves fresh products.
     * Category sections and the all-categories sheet index into this list by adapter position.
     */
    ArrayList<Category> categories;
    ApiClient apiClient;
    String displayMode;
    /**
     * Pixel item widths measured once by the first horizontal product section to lay out:
     * listWidth from its shimmer, gridWidth from its frame layout. Zero means not yet measured,
     * and later sections reuse the stored values.
     */
    int listWidth, gridWidth;

    private static void dismissDialog(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();
    }

    /**
     * Runs from the sheet's show listener because only then does dialogView have a real height.
     * Using that height as the peek height makes the sheet open fully rather than partly.
     */
    private void setupCategorySheet(View dialogView, CategoryAdapter categoryAdapter, ArrayList<Category> categories, DialogInterface dialog) {
        final BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null)
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());

        categoryAdapter.setListener(new CategoryAdapter.CategoryListener() {
            @Override
            public void onItemClick(int i) {
                sheetDialog.dismiss();
                // Position i indexes the same list the adapter was built from, so the tapped tile
                // and the opened category match.
                Category category = categories.get(i);
                session.openCategory(category);
            }

            @Override
            public void onMoreClick(int i) {
            }
        });

        // The header close button dismisses the sheet through the static helper.
        dialogView.findViewById(R.id.sClose).setOnClickListener(v -> dismissDialog(dialog, v));
    }

    /**
     * Shows the privacy policy HTML in a bottom sheet that cannot be cancelled. With preferences
     * true, as at startup, both disagree and agree buttons stay. With false, disagree is hidden
     * and agree becomes a full-width close button. Either way onPolicySheetShown wires that button
     * to acceptPolicy, so closing also stores show_privacy_policy as false.
     */
    private void showPolicySheet(String termsOfService, boolean preferences) {
        View dialogView = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.privacy_policy);
        WebView webView = dialogView.findViewById(R.id.webView);

        if (!preferences) {
            dialogView.findViewById(R.id.disagree).setVisibility(View.GONE);
            Button closeButton = dialogView.findViewById(R.id.agree);
            closeButton.setText(R.string.close);
            closeButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }

        dialogView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        // A load error hides the web view. Every link tap is swallowed by returning true from
        // shouldOverrideUrlLoading, so the policy text cannot navigate the sheet away.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Pairs with the disabling after loadDataWithBaseURL: the agree or close button
                // only becomes usable once the page has finished rendering.
                dialogView.findViewById(R.id.agree).setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        webView.getSettings().setUserAgentString("WebView");

        // Wraps the server's HTML fragment in a full document with a mobile viewport and a
        // stylesheet link. The null base URL means relative links in the content resolve against
        // about:blank.
        final StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>");
        html.append("<html>");
        html.append("<head>");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>");
        html.append("<link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\">");
        html.append("</head>");
        html.append("<body>");
        html.append(termsOfService);
        html.append("</body>");
        html.append("</html>");
        webView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);

        // Disabled after loading has started and re-enabled in onPageFinished. A page that fails
        // to load therefore leaves the button disabled on a sheet that cannot be cancelled.
        dialogView.findViewById(R.id.agree).setEnabled(false);
        BottomSheetDialog sheetDialog = new BottomSheetDialog(context);
        sheetDialog.setContentView(dialogView);
        sheetDialog.setCancelable(false);
        // Button listeners, dim removal and peek height are applied in onPolicySheetShown, once
        // the sheet is on screen and its view has a height.
        sheetDialog.setOnShowListener(dialog -> onPolicySheetShown(dialogView, dialog));
        sheetDialog.show();
    }

    /**
     * Adds server navigation links to the drawer; each entry needs url and label strings. A label
     * equal to the localized contact-us string reuses the existing contact item rather than adding
     * a second one. Every other label becomes a new item whose icon IconProvider picks by title. A
     * malformed entry throws and ends the loop, keeping the items already added; an empty array
     * changes nothing.
     */
    private void addDrawerMenuItems(JSONArray jsonArray) {
        if (jsonArray.length() > 0) {
            try {
                IconProvider iconProvider = new IconProvider(context);
                MenuItem menuItem;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject menuEntry = jsonArray.getJSONObject(i);
                    String url = menuEntry.getString("url"), title = menuEntry.getString("label");
                    if (title.equals(getString(R.string.contact_us))) {
                        menuItem = drawerMenu.findItem(R.id.navd_contact_us);
                        // The server URL is attached to the built-in contact item through its own
                        // click listener, which returns true to report the click as handled.
                        menuItem.setOnMenuItemClickListener(clickedItem -> onContactUsSelected(url, clickedItem));
                    } else {
                        menuItem = drawerMenu.add(title);
                        menuItem.setIcon(iconProvider.getIcon(title));
                        menuItem.setOnMenuItemClickListener(clickedItem -> onMenuLinkSelected(url, clickedItem));
                    }

                    // Both reused and new items get the shared style, so added links look like the
                    // built-in ones.
                    applyMenuItemStyle(menuItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns each section object into a view in array order and appends it to layout. The id field
     * selects the builder; unknown ids and empty banner or product data add nothing. A missing
     * required key throws JSONException out of the loop, so later sections are not built. The
     * caller in onCreate then falls back to loadMainPage, and loadMainPage shows an alert.
     */
    private void buildSections(LinearLayout layout, JSONArray sections) throws JSONException {
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            View sectionView = null;
            switch (section.getString("id")) {
                case "banner":
                    JSONArray bannerData = section.getJSONArray("data");
                    if (bannerData.length() > 0) {
                        // Each banner entry must have image and url strings; an empty url later
                        // leaves that slide without a click listener.
                        ArrayList<Banner> banners = new ArrayList<>();
                        for (int j = 0; j < bannerData.length(); j++) {
                            Banner banner = new Banner();
                            banner.setImage(bannerData.getJSONObject(j).getString("image"));
                            banner.setUrl(bannerData.getJSONObject(j).getString("url"));
                            banners.add(banner);
                        }
                        // A missing config becomes an empty object, which createBanner fills with
                        // its defaults.
                        sectionView = createBanner(banners, section.has("config") ? section.getJSONObject("config") : new JSONObject());
                    }
                    break;
                case "category":
                    // The title defaults to the localized category label. A title present but
                    // empty hides the heading in createCategorySection.
                    String title = section.has("title") ? section.getString("title") : getString(R.string.category);
                    int maxVisible = 0;
                    boolean circleIcon = true;
                    // data may be an object holding max_visible and circle_icon. Any other type
                    // keeps maxVisible 0 and round icons.
                    if (section.get("data") instanceof JSONObject) {
                        JSONObject categoryConfig = section.getJSONObject("data");
                        maxVisible = categoryConfig.getInt("max_visible");
                        circleIcon = categoryConfig.getBoolean("circle_icon");
                    }
                    sectionView = createCategorySection(title, categories, maxVisible, circleIcon);
                    break;
                case "product":
                    JSONArray productData = section.getJSONArray("data");
                    if (productData.length() > 0) {
                        List<Integer> productIds = new ArrayList<>();
                        // Ids are read as ints in server order. Orientation "horizontal" picks the
                        // horizontal scroller; any other value picks the vertical list, which adds
                        // a view-more button past ten ids.
                        for (int j = 0; j < productData.length(); j++) productIds.add(j, productData.getInt(j));
                        boolean isHorizontal = section.getString("orientation").equals("horizontal");
                        String productTitle = section.getString("title");
                        sectionView = isHorizontal ? createHorizontalProducts(productTitle, productIds) : createProductList(productTitle, productIds);
                    }
                    break;
                case "text_marquee":
                    // With no config, createTextMarquee fills in a white background and black
                    // text.
                    sectionView = createTextMarquee(section.getString("text"), section.has("config") ? section.getJSONObject("config") : new JSONObject());
                    break;
                case "webview":
                    // data holds the page URL as a plain string here, not an array.
                    sectionView = createWebSection(section.getString("data"));
                    break;
            }
            if (sectionView != null) layout.addView(sectionView);
        }
    }

    /**
     * Opens a bottom sheet listing every category in a four-column grid, with maxVisible passed as
     * 0. The sheet's title is replaced only when a non-empty one is given; otherwise the layout's
     * own text stays.
     */
    private void showAllCategories(String title, ArrayList<Category> categories, boolean circleIcon) {
        View dialogView = View.inflate(context, R.layout.home_all_category_dialog, null);
        if (!title.isEmpty()) ((TextView) dialogView.findViewById(R.id.title)).setText(title);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
        CategoryAdapter categoryAdapter = new CategoryAdapter(categories, 0, circleIcon);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(categoryAdapter);
        BottomSheetDialog sheetDialog = new BottomSheetDialog(context);
        sheetDialog.setContentView(dialogView);
        sheetDialog.setOnShowListener(dialog -> setupCategorySheet(dialogView, categoryAdapter, categories, dialog));
        sheetDialog.show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void handlePopupWebview(String url) {
        View dialogView = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.app_name);
        dialogView.findViewById(R.id.disagree).setVisibility(View.GONE);
        Button close = dialogView.findViewById(R.id.agree);
        close.setText(R.string.close);
        close.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        WebView webView = dialogView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("WebView");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                dialogView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                session.openUrl(link);
                return true;
            }
        });
        // The intent may carry a relative path; session.getAbsoluteUrl turns it into a full URL
        // before loading.
        webView.loadUrl(session.getAbsoluteUrl(url));
        BottomSheetDialog sheetDialog = new BottomSheetDialog(context);
        sheetDialog.setContentView(dialogView);
        // The close listener is set after the dialog exists because it must capture sheetDialog to
        // dismiss it.
        close.setOnClickListener(v -> sheetDialog.dismiss());
        sheetDialog.show();
    }

    /** A notice from the server: {title?, content (HTML), image? (URL), url? (opened by "Open")}. */
    private void handlePopup(JSONObject response) {
        String content = response.optString("content");
        // FROM_HTML_MODE_LEGACY is used on API 24 and later, and the single-argument fromHtml
        // before that. Close only dismisses the dialog.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                .setTitle(response.optString("title", getString(R.string.app_name)))
                .setMessage(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(content))
                .setPositiveButton(R.string.close, null);
        // Both keys are optional. An image is loaded into an ImageView that becomes the dialog's
        // custom view, with image_broken shown on error. A url adds a neutral Open button that
        // passes it to session.openUrl.
        String image = response.optString("image"), url = response.optString("url");
        if (!image.isEmpty()) {
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            Picasso.get().load(session.getAbsoluteUrl(image)).error(R.drawable.image_broken).into(imageView);
            builder.setView(imageView);
        }
        if (!url.isEmpty()) builder.setNeutralButton(R.string.open, (dialog, which) -> session.openUrl(url));
        builder.show();
    }

    /**
     * Builds a banner carousel. Missing config keys are written into config itself with defaults:
     * left offset, no scaling, no autoplay, hidden indicator, first item, 280 by 120 dp. Sizes are
     * converted from dp to pixels by screen density. scale_on_scroll forces a centred offset;
     * otherwise offset_type "left" gives START and any other value CENTER.
     */
    private View createBanner(ArrayList<Banner> banners, JSONObject config) throws JSONException {
        if (!config.has("offset_type")) config.put("offset_type", "left");
        if (!config.has("scale_on_scroll")) config.put("scale_on_scroll", false);
        if (!config.has("auto_play")) config.put("auto_play", false);
        if (!config.has("hide_indicator")) config.put("hide_indicator", true);
        if (!config.has("current_item")) config.put("current_item", 0);
        if (!config.has("width")) config.put("width", 280);
        if (!config.has("height")) config.put("height", 120);

        float density = context.getResources().getDisplayMetrics().density;
        int width = (int) (config.getInt("width") * density), height = (int) (config.getInt("height") * density);
        boolean scaleOnScroll = config.getBoolean("scale_on_scroll");
        OffsetType offsetType = scaleOnScroll ? OffsetType.CENTER : config.getString("offset_type").equals("left") ? OffsetType.START : OffsetType.CENTER;

        View carouselContent = View.inflate(context, R.layout.home_banner_content, null);
        CarouselView carousel = carouselContent.findViewById(R.id.carouselView);

        // A banner wider than the top card is narrowed to the card's width, keeping its aspect
        // ratio rounded to two decimals. Example: at density 3, 280 by 120 dp is 840 by 360 px
        // with ratio 2.33. With an 800 px card it becomes 800 by 343 px.
        if (width > cardWidth) {
            double ratio = new BigDecimal(String.valueOf((double) width / height)).setScale(2, RoundingMode.HALF_UP).doubleValue();
            width = (int) cardWidth;
            height = (int) (width / ratio);
        }

        carousel.setSize(banners.size());
        carousel.setResource(R.layout.center_carousel_item);
        carousel.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
        carousel.setCarouselOffset(offsetType);
        carousel.setSpacing(0);
        carousel.setAutoPlay(config.getBoolean("auto_play"));
        carousel.hideIndicator(config.getBoolean("hide_indicator"));
        carousel.enableSnapping(true);
        carousel.setScaleOnScroll(scaleOnScroll);
        // Effectively final copies so the per-item lambda can capture the possibly narrowed size.
        int finalWidth = width, finalHeight = height;
        // Each slide is sized, given its image and made clickable in styleBannerItem.
        carousel.setCarouselViewListener((view, position) -> styleBannerItem(finalWidth, finalHeight, scaleOnScroll, offsetType, banners, view, position));
        carousel.show();
        // current_item counts from one: 3 selects index 2, while 0 or a negative value selects the
        // first slide.
        carousel.setCurrentItem(config.getInt("current_item") > 0 ? config.getInt("current_item") - 1 : 0);

        return carouselContent;
    }

    /**
     * Category grid section in four columns. An empty title hides the heading row (the title's
     * parent) and the divider. maxVisible and circleIcon go to the adapter, and its more action
     * opens showAllCategories with the same title, list and icon shape.
     */
    private View createCategorySection(String title, ArrayList<Category> categories, int maxVisible, boolean circleIcon) {
        View categoryContent = View.inflate(context, R.layout.home_category_content, null);
        if (title.isEmpty()) {
            ((LinearLayout) categoryContent.findViewById(R.id.title).getParent()).setVisibility(View.GONE);
            categoryContent.findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            ((TextView) categoryContent.findViewById(R.id.title)).setText(title);
        }

        RecyclerView recyclerView = categoryContent.findViewById(R.id.recyclerView);
        CategoryAdapter categoryAdapter = new CategoryAdapter(categories, maxVisible, circleIcon);
        categoryAdapter.setListener(new CategoryAdapter.CategoryListener() {
            @Override
            public void onItemClick(int i) {
                Category category = categories.get(i);
                session.openCategory(category);
            }

            @Override
            public void onMoreClick(int i) {
                showAllCategories(title, categories, circleIcon);
            }
        });

        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(categoryAdapter);

        return categoryContent;
    }

    /**
     * Horizontal product scroller. It shows a shimmer while fetching up to ten products by id, and
     * measures item widths through two one-shot layout listeners. Taps open product details, the
     * more action opens ProductChoicesActivity, and the order action opens OrderDialog. The view
     * is returned at once; items are added later in the request callback.
     */
    private View createHorizontalProducts(String title, List<Integer> productIds) {
        View productContent = View.inflate(context, R.layout.home_product_content_horizontal, null);
        ((TextView) productContent.findViewById(R.id.title)).setText(title);

        RecyclerView recyclerView = productContent.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ShimmerFrameLayout shimmer = productContent.findViewById(R.id.shimmer);
        FrameLayout frameLayout = productContent.findViewById(R.id.frameLayout);

        ProductGridAdapter adapter = new ProductGridAdapter(context);
        // The adapter is given the full id count and a cap of ten, the same limit used when
        // joining ids for the request below.
        adapter.setExpectedCount(productIds.size());
        adapter.setMaxCount(10);
        // Stores listWidth from the shimmer's first non-zero layout. Only the first section to lay
        // out measures; later sections take the else branch and reuse the stored width. Either way
        // the listener removes itself. The width is applied only outside grid-with-images mode,
        // and the adapter is refreshed only if items have already arrived.
        shimmer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onGlobalLayout() {
                if (listWidth == 0) {
                    if (shimmer.getWidth() == 0) return;
                    listWidth = shimmer.getWidth();
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (displayMode.equals("grid") && imagesShown) return;
                    adapter.setItemWidth(listWidth);
                    if (adapter.getItemCount() == 0) return;
                } else {
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (displayMode.equals("grid") && imagesShown) return;
                    adapter.setItemWidth(listWidth);
                    if (adapter.getItemCount() == 0) return;
                }

                adapter.notifyDataSetChanged();
            }
        });
        // The grid counterpart: it stores gridWidth from the frame layout and applies it only in
        // grid mode with images shown. Its condition is the opposite of the listener above, so at
        // most one of the two widths is applied to this adapter.
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onGlobalLayout() {
                if (gridWidth == 0) {
                    if (frameLayout.getWidth() == 0) return;
                    gridWidth = frameLayout.getWidth();
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!displayMode.equals("grid") || !imagesShown) return;
                    adapter.setItemWidth(gridWidth);
                    if (adapter.getItemCount() == 0) return;
                } else {
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!displayMode.equals("grid") || !imagesShown) return;
                    adapter.setItemWidth(gridWidth);
                    if (adapter.getItemCount() == 0) return;
                }

                adapter.notifyDataSetChanged();
            }
        });

        adapter.setListener(new ProductGridAdapter.ProductGridListener() {
            @Override
            public void onItemClick(int i) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                // The tapped product goes to the details screen as the productModel extra.
                intent.putExtra("productModel", adapter.getItem(i));
                startActivity(intent);
            }

            @Override
            public void onMoreClick(int i) {
                Intent products = new Intent(context, ProductChoicesActivity.class);
                products.putExtra("title", title);
                // List.toString gives the bracketed form, e.g. ids 5 and 7 become "[5, 7]". The
                // view-more button of createProductList sends the same form.
                products.putExtra("product", productIds.toString());
                startActivity(products);
            }

            @Override
            public void onOrderClick(int i) {
                OrderDialog dialog = new OrderDialog(HomeActivity.this);
                dialog.setProductInfo(adapter.getItem(i));
                // The order dialog starts with phone and customer id unset. A tap on either
                // field's icon records that field with setActiveInput before openInputPicker runs.
                dialog.setPhone(null);
                dialog.setCustomerId(null);
                dialog.setOrderListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onPhoneIconClick(TextInputEditText editText) {
                        setActiveInput(editText);
                        openInputPicker();
                    }

                    @Override
                    public void onCustomerIdIconClick(TextInputEditText editText) {
                        setActiveInput(editText);
                        openInputPicker();
                    }

                    @Override
                    public void onErrorMessage(String alert) {
                        // Order errors are shown through AlertHelper with its flag false, the same
                        // call the load failures use.
                        AlertHelper.show(context, alert, false);
                    }

                    @Override
                    public void onTransactionCreated(int transactionId) {
                        Intent order = new Intent(context, TransactionDetailsActivity.class);
                        order.putExtra("id", transactionId);
                        startActivity(order);
                        // After a transaction is created its details screen opens and home
                        // finishes, so back from there does not return here.
                        finish();
                    }
                });
                dialog.show();
            }
        });

        recyclerView.setAdapter(adapter);

        // The image toggle appears only when the session allows it; otherwise the button is
        // hidden.
        if (showToggle)
            productContent.findViewById(R.id.showHideImage).setOnClickListener(v -> toggleGridImages(adapter, v));
        else productContent.findViewById(R.id.showHideImage).setVisibility(View.GONE);

        // Only the first ten ids are joined, each preceded by a comma, so ids 5 and 7 give ",5,7".
        StringBuilder joinedIds = new StringBuilder();
        for (int j = 0; j < productIds.size(); j++) {
            if (j < 10) {
                joinedIds.append(",").append(productIds.get(j));
            }
        }

        Map<String, String> params = session.getBaseParams();
        params.put("requests[vouchers_by_id][id]", joinedIds.toString());

        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The UI work runs 400 ms later through a Handler. It then swaps the shimmer for
                // the list and adds items one by one.
                new Handler().postDelayed(() -> {
                    recyclerView.setVisibility(View.VISIBLE);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Both the overall success flag and vouchers_by_id.success must be true;
                        // otherwise, or on malformed JSON, the whole section hides. Descriptions
                        // keyed by id string are saved in one batch, and only when at least one
                        // result has one.
                        if (jsonObject.getBoolean("success") && jsonObject.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray products = jsonObject.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> descriptions = new HashMap<>();
                            for (int j = 0; j < products.length(); j++) {
                                JSONObject product = products.getJSONObject(j);
                                if (product.has("description"))
                                    descriptions.put(String.valueOf(product.getInt("id")), product.getString("description"));
                                adapter.addItem(Product.fromJson(product));
                            }

                            if (descriptions.size() > 0) session.saveProductDescriptions(descriptions);
                        } else productContent.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        productContent.setVisibility(View.GONE);
                    }
                }, 400L);
            }

            @Override
            public void onFailure(String message) {
                // On a failed request the shimmer stops and the section hides, leaving no empty
                // block in the page.
                shimmer.stopShimmer();
                productContent.setVisibility(View.GONE);
            }
        });

        return productContent;
    }

    /**
     * Single-line scrolling text section with HTML content. Colours default to white background
     * and black text, and are parsed with Color.parseColor. That call accepts forms such as
     * #RRGGBB and throws IllegalArgumentException, not JSONException, on a malformed value.
     */
    private View createTextMarquee(String text, JSONObject config) throws JSONException {
        if (!config.has("background_color")) config.put("background_color", "#ffffff");
        if (!config.has("text_color")) config.put("text_color", "#000000");

        View textMarqueeContent = View.inflate(context, R.layout.home_text_marquee_content, null);

        ((MaterialCardView) textMarqueeContent.findViewById(R.id.materialCardView)).setCardBackgroundColor(Color.parseColor(config.getString("background_color")));
        TextView textView = textMarqueeContent.findViewById(R.id.text);
        textView.setTextColor(Color.parseColor(config.getString("text_color")));
        textView.setText(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text));
        // Selection is what lets a marquee TextView scroll. setSingleLine keeps the text on one
        // row so it runs sideways.
        textView.setSelected(true);
        textView.setSingleLine();

        return textMarqueeContent;
    }

    /**
     * Vertical product list. Its layout manager comes from the session according to whether images
     * are shown, and it fetches at most the first ten ids. More than ten ids adds a view-more
     * button. Unlike the horizontal section, results are applied as soon as the request succeeds,
     * with no delay.
     */
    private View createProductList(String title, List<Integer> productIds) {
        View productContent = View.inflate(context, R.layout.home_product_content, null);
        ((TextView) productContent.findViewById(R.id.title)).setText(title);

        RecyclerView recyclerView = productContent.findViewById(R.id.recyclerView);
        // isProductImageShown is read from the session here rather than from imagesShown, so a
        // list built after a toggle matches the current setting.
        recyclerView.setLayoutManager(session.getProductLayoutManager(session.isProductImageShown()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ShimmerFrameLayout shimmer = productContent.findViewById(R.id.shimmer);

        ProductListAdapter adapter = new ProductListAdapter(context);
        adapter.setListener(new ProductListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int i) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getItem(i));
                startActivity(intent);
            }

            @Override
            public void onOrderClick(int i) {
                OrderDialog dialog = new OrderDialog(HomeActivity.this);
                dialog.setProductInfo(adapter.getItem(i));
                dialog.setPhone(null);
                dialog.setCustomerId(null);
                dialog.setOrderListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onPhoneIconClick(TextInputEditText editText) {
                        setActiveInput(editText);
                        openInputPicker();
                    }

                    @Override
                    public void onCustomerIdIconClick(TextInputEditText editText) {
                        setActiveInput(editText);
                        openInputPicker();
                    }

                    @Override
                    public void onErrorMessage(String alert) {
                        AlertHelper.show(context, alert, false);
                    }

                    @Override
                    public void onTransactionCreated(int transactionId) {
                        Intent order = new Intent(context, TransactionDetailsActivity.class);
                        order.putExtra("id", transactionId);
                        startActivity(order);
                        finish();
                    }
                });
                dialog.show();
            }
        });
        recyclerView.setAdapter(adapter);

        if (showToggle)
            productContent.findViewById(R.id.showHideImage).setOnClickListener(v -> toggleListImages(recyclerView, adapter, v));
        else productContent.findViewById(R.id.showHideImage).setVisibility(View.GONE);

        // The same comma-prefixed join of at most ten ids as in the horizontal section.
        StringBuilder joinedIds = new StringBuilder();
        for (int i = 0; i < productIds.size(); i++) {
            if (i < 10) {
                joinedIds.append(",").append(productIds.get(i));
            }
        }

        // Example: 14 ids fetch the first ten and show a button whose label has {NAME} replaced by
        // the lower-cased title. Its click opens all 14 in ProductChoicesActivity.
        if (productIds.size() > 10) {
            MaterialButton viewMore = productContent.findViewById(R.id.viewMore);
            viewMore.setText(getString(R.string.view_more).replace("{NAME}", title.toLowerCase()));
            viewMore.setVisibility(View.VISIBLE);
            viewMore.setOnClickListener(v -> openProductChoices(title, productIds, v));
        }

        Map<String, String> params = session.getBaseParams();
        params.put("requests[vouchers_by_id][id]", joinedIds.toString());

        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                recyclerView.setVisibility(View.VISIBLE);
                shimmer.stopShimmer();
                shimmer.setVisibility(View.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success") && jsonObject.getJSONObject("vouchers_by_id").getBoolean("success")) {
                        JSONArray products = jsonObject.getJSONObject("vouchers_by_id").getJSONArray("results");
                        Map<String, String> descriptions = new HashMap<>();
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject product = products.getJSONObject(i);
                            if (product.has("description"))
                                descriptions.put(String.valueOf(product.getInt("id")), product.getString("description"));
                            adapter.addItem(Product.fromJson(product));
                        }

                        // Descriptions are saved only when at least one product had one, as in the
                        // horizontal section.
                        if (descriptions.size() > 0) session.saveProductDescriptions(descriptions);
                    } else productContent.setVisibility(View.GONE);
                } catch (JSONException e) {
                    productContent.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String message) {
                shimmer.stopShimmer();
                productContent.setVisibility(View.GONE);
            }
        });

        return productContent;
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private View createWebSection(String url) {
        View webContent = View.inflate(context, R.layout.home_webview_content, null);
        WebView webView = webContent.findViewById(R.id.webView);
        ProgressBar progress = webContent.findViewById(R.id.progressBar);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loadingUrl) {
                // Both URLs get a trailing slash and are compared case-insensitively, so a link
                // ending in /Promo matches a section URL ending in /promo/. A link handed on to
                // openUrl keeps any slash added here.
                String mainUrl = session.getAbsoluteUrl(url).toLowerCase();
                if (!mainUrl.endsWith("/")) mainUrl += "/";
                if (!loadingUrl.endsWith("/")) loadingUrl += "/";
                if (loadingUrl.toLowerCase().equals(mainUrl)) return false;
                session.openUrl(loadingUrl);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // These request-based error callbacks also fire for failed sub-resources such as
                // images, so one broken resource hides the section.
                webContent.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                webContent.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                handler.proceed(session.getAuthUsername(), session.getAuthPassword());
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString("WebView");
        webView.addJavascriptInterface(new WebAppBridge(HomeActivity.this), "w38s");
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(true);
        // The first load uses session.getWebViewUrl, while link matching compares against
        // session.getAbsoluteUrl of the same url.
        webView.loadUrl(session.getWebViewUrl(url));

        return webContent;
    }

    /**
     * Fetches products and the main page layout behind a loading dialog that cannot be cancelled.
     * On success it saves products, re-reads categories, caches other_menu when present, then
     * saves the page list and rebuilds the sections. An empty page list shows an alert and leaves
     * the cache and the screen as they were. A network failure falls back to the error_connecting
     * text when the message is null.
     */
    private void loadMainPage() {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map<String, String> params = session.getBaseParams();
        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");

        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String message) {
                loadingDialog.dismiss();
                AlertHelper.show(context, message == null ? getString(R.string.error_connecting) : message, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        session.saveProducts(jsonObject.getJSONObject("products").getJSONArray("results"));
                        categories = session.getCategories();
                        if (jsonObject.has("other_menu")) {
                            session.getPreferences().edit().putString("other_menu", jsonObject.getJSONObject("other_menu").getJSONArray("results").toString()).apply();
                        }

                        JSONArray pages = jsonObject.getJSONObject("main_page").getJSONArray("results");
                        if (pages.length() == 0)
                            AlertHelper.show(context, "Tidak ada konten yang ditampilkan.", false);
                        else {
                            session.saveMainPage(pages);
                            // Clearing first means a reload, or a fallback after buildSections
                            // built only part of the cached page, does not duplicate sections.
                            LinearLayout layout = findViewById(R.id.pages);
                            layout.removeAllViews();
                            buildSections(layout, pages);
                        }
                    } else {
                        // A response with success false shows the server's message, with
                        // AlertHelper's flag set to true.
                        AlertHelper.show(context, jsonObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    AlertHelper.show(context, e.getMessage() != null ? e.getMessage() : getString(R.string.error_connecting), false);
                }
            }
        });
    }

    /**
     * Fetches the policy text and shows it read-only through showPolicySheet. Network failure,
     * missing content or malformed JSON opens the configured privacy page through session.openUrl
     * instead. A response with success false only dismisses the loading dialog. This also replaces
     * the apiClient field with a new client.
     */
    private void loadPrivacyPolicy() {
        Map<String, String> params = session.getBaseParams();
        apiClient = new ApiClient(this);
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        params.put("requests[0]", "privacy_policy");
        loadingDialog.show();

        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(String message) {
                loadingDialog.dismiss();
                session.openUrl(session.getConfigUrl("privacy_url", "privacy-policy").toString());
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.has("privacy_policy")) {
                            showPolicySheet(jsonObject.getJSONObject("privacy_policy").getString("content"), false);
                        } else {
                            session.openUrl(session.getConfigUrl("privacy_url", "privacy-policy").toString());
                        }
                    }
                } catch (JSONException e) {
                    session.openUrl(session.getConfigUrl("privacy_url", "privacy-policy").toString());
                }
            }
        });
    }

    /**
     * Reached only for slides whose url is non-empty; the position indexes the same list the
     * carousel was sized from.
     */
    private void openBannerLink(ArrayList<Banner> banners, int position, View v) {
        session.openUrl(banners.get(position).getUrl());
    }

    /**
     * Binds one carousel slide to the size createBanner computed. Scale-on-scroll mode clears the
     * side margins. START offset doubles the left margin of the first slide and the right margin
     * of the last, giving the ends a wider inset. The image loads through Picasso with
     * image_broken on error.
     */
    private void styleBannerItem(int width, int height, boolean scaleOnScroll, OffsetType offsetType, ArrayList<Banner> banners, View view, int position) {
        final MaterialCardView imgCard = view.findViewById(R.id.materialCardView);
        final ImageView imgView = view.findViewById(R.id.imageView);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imgCard.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        if (scaleOnScroll) {
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
        } else if (offsetType == OffsetType.START) {
            if (position == 0)
                layoutParams.leftMargin = layoutParams.leftMargin * 2;
            if (position == banners.size() - 1)
                layoutParams.rightMargin = layoutParams.rightMargin * 2;
        }
        RequestCreator imgRequest = Picasso.get().load(banners.get(position).getImage());
        imgRequest.error(R.drawable.image_broken);
        imgRequest.into(imgView);

        // Only slides with a link become clickable.
        if (!banners.get(position).getUrl().isEmpty())
            imgCard.setOnClickListener(v -> openBannerLink(banners, position, v));
    }

    private void toggleGridImages(ProductGridAdapter grid, View v) {
        // Does nothing until both widths are measured, since either may be needed below.
        if (gridWidth == 0 || listWidth == 0) return;

        // Flips the session's image setting for a horizontal section. Hiding images uses
        // listWidth. Showing uses gridWidth only when the session's display mode is grid,
        // otherwise listWidth.
        if (session.isProductImageShown()) {
            session.setProductImageShown(false);
            grid.setItemWidth(listWidth);
            grid.setShowImages(false);
            ToastHelper.make(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.STYLE_DEFAULT).show();
        } else {
            session.setProductImageShown(true);
            grid.setItemWidth(session.getProductDisplayMode().equals("grid") ? gridWidth : listWidth);
            grid.setShowImages(true);
            ToastHelper.make(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.STYLE_DEFAULT).show();
        }
    }

    /**
     * The vertical counterpart: it swaps in the session's layout manager for the new image state
     * and updates the adapter, with the same toasts.
     */
    private void toggleListImages(RecyclerView recyclerView, ProductListAdapter adapter, View v) {
        if (session.isProductImageShown()) {
            session.setProductImageShown(false);
            recyclerView.setLayoutManager(session.getProductLayoutManager(false));
            adapter.setShowImages(false);
            ToastHelper.make(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.STYLE_DEFAULT).show();
        } else {
            session.setProductImageShown(true);
            recyclerView.setLayoutManager(session.getProductLayoutManager(true));
            adapter.setShowImages(true);
            ToastHelper.make(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.STYLE_DEFAULT).show();
        }
    }

    /**
     * Opens the full product choice screen with the title and every id in list form, not only the
     * ten fetched.
     */
    private void openProductChoices(String title, List<Integer> productIds, View v) {
        Intent products = new Intent(context, ProductChoicesActivity.class);
        products.putExtra("title", title);
        products.putExtra("product", productIds.toString());
        startActivity(products);
    }

    /**
     * Posted two seconds after a first back press, ending the double-press window.
     */
    private void resetExitPending() {
        exitPending = false;
    }

    /**
     * Reloads by starting this activity's own intent again with animation "none" and finishing
     * this one. The popup extras were removed in onCreate, so they are not replayed.
     */
    private void reloadActivity(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setRefreshing(false);
        startActivity(getIntent().putExtra("animation", "none"));
        finish();
    }

    private void scheduleReload(SwipeRefreshLayout refreshLayout) {
        // The refresh spinner stays visible for the one-second delay before the activity restarts.
        new Handler().postDelayed(() -> reloadActivity(refreshLayout), 1000);
    }

    /**
     * Disagree path of the policy sheet: it dismisses the sheet and exits the whole application.
     */
    private void exitApp(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();
        ExitActivity.exitApplication(context);
    }

    /**
     * Storing false makes later onCreate calls stop asking for the policy, and requests[4] goes
     * back to requesting the popup.
     */
    private void acceptPolicy(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();
        session.getPreferences().edit().putBoolean("show_privacy_policy", false).apply();
    }

    /**
     * Wires the policy sheet once it is shown. Clearing FLAG_DIM_BEHIND leaves the screen behind
     * undimmed. A peek height equal to the view's measured height opens the sheet fully.
     */
    private void onPolicySheetShown(View view, DialogInterface dialog) {
        view.findViewById(R.id.disagree).setOnClickListener(v -> exitApp(dialog, v));
        view.findViewById(R.id.agree).setOnClickListener(v -> acceptPolicy(dialog, v));

        final BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;

        if (sheetDialog.getWindow() != null)
            sheetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null)
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
    }

    /**
     * Opens the server link and closes the drawer. Returning true reports the menu click as
     * handled.
     */
    private boolean onContactUsSelected(String url, MenuItem menuItem) {
        session.openUrl(session.getAbsoluteUrl(url));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Same as the contact handler, for links added as new drawer items.
     */
    private boolean onMenuLinkSelected(String url, MenuItem menuItem) {
        session.openUrl(session.getAbsoluteUrl(url));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int menuItemId = menuItem.getItemId();
        if (menuItemId == R.id.navd_profile) {
            intent = new Intent(this, AccountActivity.class);
            startActivity(intent);
        } else if (menuItemId == R.id.navd_testimonial) {
            intent = new Intent(this, TestimonialActivity.class);
            startActivity(intent);
        } else if (menuItemId == R.id.navd_blog) {
            intent = new Intent(this, BlogActivity.class);
            startActivity(intent);
        } else if (menuItemId == R.id.navd_tos) {
            intent = new Intent(this, TosActivity.class);
            startActivity(intent);
        } else if (menuItemId == R.id.navd_privacy) {
            loadPrivacyPolicy();
        } else if (menuItemId == R.id.navd_faq) {
            intent = new Intent(this, FaqActivity.class);
            startActivity(intent);
        } else if (menuItemId == R.id.navd_contact_us) {
            intent = new Intent(this, ContactUsActivity.class);
            startActivity(intent);
        } else if (menuItemId == R.id.navd_transaction) {
            intent = new Intent(this, TransactionsActivity.class);
            startActivity(intent);
        } else if (menuItemId == R.id.navd_balance) {
            intent = new Intent(this, BalanceActivity.class);
            startActivity(intent);
        } else if (menuItemId == R.id.navd_notification) {
            intent = new Intent(this, NotificationsActivity.class);
            startActivity(intent);
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Home is ignored because this screen is already home. Every other bottom item is routed by
     * NavigationHelper.
     */
    public void menuClickListener(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.navb_home)
            NavigationHelper.navigate(context, menuItem);
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
        else {
            if (exitPending) {
                ExitActivity.exitApplication(context);
            } else {
                exitPending = true;
                ToastHelper.make(this, getString(R.string.click2exit), 2000, ToastHelper.STYLE_DEFAULT).show();
                new Handler().postDelayed(this::resetExitPending, 2000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        // Zero transitions pair with the animation "none" extra that reloadActivity passes, so a
        // reload does not visibly animate.
        overridePendingTransition(0, 0);

        final SwipeRefreshLayout refreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh restarts the activity after a one-second delay instead of refreshing in
        // place.
        refreshLayout.setOnRefreshListener(() -> scheduleReload(refreshLayout));

        String bgColor = session.getBackgroundColor();
        // A session background colour, when one is set, is parsed and applied to the refresh
        // layout.
        if (bgColor != null) refreshLayout.setBackgroundColor(Color.parseColor(bgColor));

        categories = session.getCategories();
        displayMode = session.getProductDisplayMode();
        imagesShown = session.isProductImageShown();
        showToggle = session.isImageToggleEnabled();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        drawerMenu = navigationView.getMenu();

        for (int i = 0; i < drawerMenu.size(); i++)
            applyMenuItemStyle(drawerMenu.getItem(i));

        final NavigationBarView navBottom = findViewById(R.id.navigation_bottom);
        // When a custom_top_menu_1 drawable exists, tinting is removed so the icons keep their own
        // colours. The top bar below uses the same check.
        if (getResources().getIdentifier("custom_top_menu_1", "drawable", getPackageName()) != 0)
            navBottom.setItemIconTintList(null);

        Menu bottomMenu = navBottom.getMenu();
        bottomMenu.findItem(R.id.navb_home).setChecked(true);

        for (int i = 0; i < bottomMenu.size(); i++) {
            applyMenuItemStyle(bottomMenu.getItem(i));
        }

        View headerView = navigationView.getHeaderView(0);
        nameText = headerView.findViewById(R.id.navHeaderName);
        emailText = headerView.findViewById(R.id.navHeaderEmail);

        final NavigationBarView navTop = findViewById(R.id.navigation_top);
        if (getResources().getIdentifier("custom_top_menu_1", "drawable", getPackageName()) != 0)
            navTop.setItemIconTintList(null);

        topMenu = navTop.getMenu();
        topMenu.findItem(R.id.navt_hidden).setChecked(true);
        // Cached balance, name and email show at once, with the dot3 placeholder before any fetch.
        // They are replaced when the request below succeeds.
        topMenu.findItem(R.id.navt_saldo).setTitle(session.getPreferences().getString("balance_str", getString(R.string.dot3)));
        nameText.setText(session.getPreferences().getString("user_name", getString(R.string.dot3)));
        emailText.setText(session.getPreferences().getString("user_email", getString(R.string.dot3)));
        for (int i = 0; i < topMenu.size(); i++) {
            applyMenuItemStyle(topMenu.getItem(i));
        }

        Map<String, String> params = session.getBaseParams();
        apiClient = new ApiClient(this);

        // Requests are indexed keys in one call. requests[4] is either popup or privacy_policy, so
        // while the policy is not yet accepted no popup is requested.
        params.put("requests[0]", "account");
        params.put("requests[1]", "navigation_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[3]", "payments");
        params.put("requests[4]", "popup");
        if (session.getPreferences().getBoolean("show_privacy_policy", true)) params.put("requests[4]", "privacy_policy");

        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            // Failures are ignored, and the cached header and menu values stay.
            @Override
            public void onFailure(String message) {
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        // Account results must include name, email, balance_str and phone. A
                        // missing key throws and skips the rest of the handler, including the
                        // drawer links, payments and policy sheet.
                        JSONObject userDetails = jsonObject.getJSONObject("account").getJSONObject("results");
                        nameText.setText(userDetails.getString("name"));
                        emailText.setText(userDetails.getString("email"));

                        if (jsonObject.has("unread_notification_count")) {
                            int total = jsonObject.getJSONObject("unread_notification_count").getInt("result");
                            // A badge is created only for a non-zero count. A count longer than
                            // three characters is shortened by BadgeDrawable.
                            if (total != 0) {
                                BadgeDrawable badge = navTop.getOrCreateBadge(R.id.navt_notifikasi);
                                badge.setMaxCharacterCount(3);
                                badge.setNumber(total);
                            }
                        }

                        // popup may not be an object; only an object with success true is shown,
                        // using its results.
                        if (jsonObject.has("popup") && jsonObject.get("popup") instanceof JSONObject) {
                            JSONObject popupContent = (JSONObject) jsonObject.get("popup");
                            if (popupContent.getBoolean("success"))
                                handlePopup(popupContent.getJSONObject("results"));
                        }

                        JSONArray jsonArray = jsonObject.getJSONObject("navigation_menu").getJSONArray("results");
                        // Values are cached for the next start, where they fill the header and
                        // balance before this request returns.
                        session.getPreferences().edit()
                                .putString("balance_str", userDetails.getString("balance_str"))
                                .putString("user_name", userDetails.getString("name"))
                                .putString("user_email", userDetails.getString("email"))
                                .putString("user_phone", userDetails.getString("phone")).apply();

                        MenuItem saldo = topMenu.findItem(R.id.navt_saldo);
                        saldo.setTitle(userDetails.getString("balance_str"));
                        applyMenuItemStyle(saldo);

                        addDrawerMenuItems(jsonArray);

                        JSONArray payments = jsonObject.getJSONObject("payments").getJSONArray("results");
                        session.savePayments(payments);

                        if (jsonObject.has("privacy_policy")) {
                            // preferences is true here, so the startup sheet keeps both buttons
                            // and disagree exits the app.
                            showPolicySheet(jsonObject.getJSONObject("privacy_policy").getString("content"), true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        final MaterialCardView topCard = (MaterialCardView) navTop.getParent();
        // Sections are built only after the card has a non-zero width, because createBanner needs
        // cardWidth. The listener removes itself, so this runs once per activity instance.
        topCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (topCard.getWidth() == 0)
                    return;
                topCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                cardWidth = topCard.getWidth();
                try {
                    String pages = session.getMainPage();
                    LinearLayout layout = findViewById(R.id.pages);
                    JSONArray jsonArray = new JSONArray(pages);
                    // An empty cached list, unparsable cache, or a JSONException from
                    // buildSections all fall back to loadMainPage. Otherwise sections are built
                    // from the cache without a network call.
                    if (jsonArray.length() == 0) loadMainPage();
                    else {
                        buildSections(layout, jsonArray);
                    }

                } catch (JSONException e) {
                    loadMainPage();
                }
            }
        });

        // Forces a layout pass so the listener above runs.
        topCard.requestLayout();

        // Only the first launch extra present is handled: webview, then popup_webview, then popup.
        // Each is removed after use, so reloadActivity, which reuses this intent, does not show it
        // again.
        if (getIntent().hasExtra("webview")) {
            session.openUrl(getIntent().getStringExtra("webview"));
            getIntent().removeExtra("webview");
        } else if (getIntent().hasExtra("popup_webview")) {
            handlePopupWebview(getIntent().getStringExtra("popup_webview"));
            getIntent().removeExtra("popup_webview");
        } else if (getIntent().hasExtra("popup")) {
            try {
                String popupContent = getIntent().getStringExtra("popup");
                if (popupContent != null) {
                    handlePopup(new JSONObject(popupContent));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getIntent().removeExtra("popup");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this screen restores the top bar's checked item to navt_hidden.
        topMenu.findItem(R.id.navt_hidden).setChecked(true);
    }
}
