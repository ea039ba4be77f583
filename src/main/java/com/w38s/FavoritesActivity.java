/*
 * Shows the user's saved favorite vouchers as a paged list. On create it checks the session, reads
 * every favorite voucher id from the local "favorites" table, then fetches voucher details from
 * the server in batches of pageSize ids, loading the next batch each time the nested scroll view
 * reaches its bottom. allVoucherIds holds the full ordered id list and loadedVoucherIds the latest
 * batch; loadNextPage continues after the last id of that batch, so loadFavoriteIds must run
 * before the first loadNextPage. A swiped row leaves the adapter at once, but its database row is
 * deleted only when the undo snackbar is dismissed, with pendingDeleteVoucherId carrying the id
 * between those callbacks.
 */
package com.w38s;

import base.BaseActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.signaltronik.R;

import app.order.AlertHelper;
import app.order.OrderDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import models.Product;
import data.AppSession;

import adapter.ProductListAdapter;

import util.DatabaseHelper;
import util.NavigationHelper;
import utils.SwipeDecorator;
import util.ApiClient;
import util.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavoritesActivity extends BaseActivity {

//settings
    AppSession settings;
    Context context;
    SQLiteDatabase database;
    ApiClient apiClient;

//views
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    ProgressBar progressBar;
    BottomNavigationView bottomNavigation;

//parameters
    int pendingDeleteVoucherId;

//vouchers
    ProductListAdapter adapter;
    /**
     * Every favorite voucher id in query order (last_order, then id descending), filled once by
     * loadFavoriteIds; each batch is cut from this list.
     */
    ArrayList<Integer> allVoucherIds = new ArrayList<>();
    /**
     * Holds only the most recent batch, not every loaded id: loadNextPage clears it before
     * building the next batch, and onSuccess checks returned ids against it.
     */
    ArrayList<Integer> loadedVoucherIds = new ArrayList<>();//voucher id loaded into the adapter

//pagination
    int pageSize = 10;
    /**
     * Ids per request; with 23 favorites the batches hold 10, 10 and 3 ids.
     */
    int currentPage = 1;
    /**
     * Set once in onCreate as ceil(count / pageSize), e.g. ceil(23 / 10) = 3; onScrollChanged
     * requests no more pages once currentPage reaches it.
     */
    int pageCount = 0;
    /**
     * Set by onScrollChanged before a request and cleared in both network callbacks, so repeated
     * bottom-of-scroll events do not start overlapping requests.
     */
    boolean isLoading = false;
    //number of last items that triggers loading the next page
    int loadThreshold = 1;

    /**
     * Snapshots taken at each bottom-of-scroll event and compared in onScrollChanged with
     * loadThreshold.
     */
    int totalItemCount = 0;
    int lastVisiblePosition = 0;

    /**
     * Builds the screen and wires its listeners. Without a session token and customer id it leaves
     * for login before any other setup, so apiClient, database and the views stay unset in that
     * case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites_activity);

        context = FavoritesActivity.this;

        settings = AppSession.get(FavoritesActivity.this);

        // Either value being empty means no usable session; finish comes before startActivity so
        // this screen leaves the back stack, and return skips the rest of setup.
        if ((settings.getSessionToken().isEmpty() || settings.getCustomerId().isEmpty())) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        } else {
            apiClient = new ApiClient(FavoritesActivity.this);
        }

//create custom transition
        overridePendingTransition(0, 0);

//toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);

//database
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        database = dbHelper.getReadableDatabase();

//favorites count
        long count = DatabaseUtils.queryNumEntries(database, "favorites");
        //calculate page count based on stored favorites
        pageCount = (int) Math.ceil((double) count / (double) pageSize);

        // With no rows the empty state replaces the list; loadNextPage still runs below but
        // returns at once because allVoucherIds stays empty.
        if (count == 0) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            findViewById(R.id.nestedScrollView).setVisibility(View.GONE);
        }

//bottom navigation
        bottomNavigation = findViewById(R.id.navigation_bottom);
        Menu menu = bottomNavigation.getMenu();
        menu.findItem(R.id.navb_favorite).setChecked(true);
        // Applies setTitleFont to every bottom navigation item and to every item of its submenus,
        // one level deep.
        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int subIndex = 0; subIndex < subMenu.size(); subIndex++) {
                    MenuItem subMenuItem = subMenu.getItem(subIndex);
                    setTitleFont(subMenuItem);
                }
            }
            setTitleFont(item);
        }

//progress loader
        progressBar = findViewById(R.id.progressBar);

//pull-to-refresh
        SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeRefreshLayout);
        // reloadActivity restarts the whole activity, so a refresh re-reads the database and
        // starts again from page one.
        swipeLayout.setOnRefreshListener(this::reloadActivity);

//recyclerview
        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        recyclerView = findViewById(R.id.recyclerView);
        // Kept in a field because onScrollChanged reads item counts from it and the image toggles
        // replace it.
        layoutManager = settings.createLayoutManager(settings.isImageModeEnabled());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

//recyclerview adapter
        adapter = new ProductListAdapter(context);
        adapter.setItemClickListener(new ProductListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Passes the adapter's Product at the tapped position under the "productModel"
                // extra.
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getItem(pos));
                startActivity(intent);
            }

            @Override
            public void onOrderClick(int pos) {
                // The order dialog opens for the tapped product with phone and customer id set to
                // null; both icon callbacks pass their field to onTextInputChanged and then call
                // refreshOrderState.
                OrderDialog orderDialog = new OrderDialog(FavoritesActivity.this);
                orderDialog.setProductInfo(adapter.getItem(pos));

                orderDialog.setPhone(null);
                orderDialog.setCustomerId(null);
                orderDialog.setOrderListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onPhoneIconClick(TextInputEditText editText) {
                        FavoritesActivity.this.onTextInputChanged(editText);
                        refreshOrderState();
                    }

                    @Override
                    public void onCustomerIdIconClick(TextInputEditText editText) {
                        FavoritesActivity.this.onTextInputChanged(editText);
                        refreshOrderState();
                    }

                    @Override
                    public void onErrorMessage(String message) {
                        AlertHelper.showMessage(context, message, false);
                    }

                    // Opens the new transaction by id and finishes this screen, so back does not
                    // return to the favorites list.
                    @Override
                    public void onTransactionCreated(int transactionId) {
//open the created transaction
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", transactionId);
                        startActivity(intent);
                        finish();//finish current activity
                    }
                });
                orderDialog.show();
            }
        });
//set the adapter
        recyclerView.setAdapter(adapter);

//setup swipe to delete
        setupSwipeToDelete();

//nestedscrollview
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this::onScrollChanged);

        // Must precede loadNextPage, which reads allVoucherIds to cut the first batch.
        loadFavoriteIds();

        // currentPage is still 1 here, which tells both callbacks to stop and hide the shimmer
        // placeholder for this first page.
        loadNextPage();

    }

    /**
     * Attaches an ItemTouchHelper that accepts left or right swipes and refuses drags, since
     * onMove always returns false.
     */
    private void setupSwipeToDelete() {
//swipe to delete
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
//remove from the list, the database row is deleted when the snackbar closes
                int position = viewHolder.getAdapterPosition();
                // The Product is captured before removal so the undo action can reinsert it at the
                // same position.
                Product model = adapter.getItem(position);
                adapter.removeItem(position);

//undo snackbar
                Snackbar snackbar = Snackbar.make(viewHolder.itemView,
                        R.string.deleted_from_favorites,
                        Snackbar.LENGTH_LONG);
                // Undo zeroes pendingDeleteVoucherId; the snackbar is still dismissed afterwards,
                // and onDismissed then sees zero and skips the database delete.
                snackbar.setAction(R.string.cancel, view -> {
//reinsert data
                    pendingDeleteVoucherId = 0;//reset
                    adapter.insertItem(position, model);
                });
                // onShown sets the pending id and slides the bottom navigation down by its height;
                // onDismissed performs the delete if still pending and slides the navigation back.
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
//delete when the removal cannot be undone anymore
                        if (pendingDeleteVoucherId != 0) {
                            // Removes only this voucher's row, then counts the remaining rows; at
                            // zero the empty layout is shown, while the list itself is already
                            // empty in the adapter.
                            database.delete("favorites", "voucher_id=" + pendingDeleteVoucherId, null);
                            long count = DatabaseUtils.queryNumEntries(database, "favorites");
                            if (count == 0) {
//show empty layout
                                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                            }
                        }
//reverse animation
                        bottomNavigation.animate().translationY(0).alpha(1.0f).setListener(null);
                    }

                    @Override
                    public void onShown(Snackbar transientBottomBar) {
                        super.onShown(transientBottomBar);
                        // The pending id is recorded when the snackbar appears, not at the swipe;
                        // zero is the "nothing pending" value checked in onDismissed.
                        pendingDeleteVoucherId = model.getId();

//animate bottom navigation
                        bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1.0f).setListener(null);
                    }
                });
                // Yellow action text for the undo button.
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Paints the danger color and a delete icon behind the row while it is dragged,
                // before the default drawing moves the row by dX.
                new SwipeDecorator.Builder(context, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        .addBackgroundColor(ContextCompat.getColor(context, R.color.danger))
                        .addActionIcon(R.drawable.ic_delete_forever_white_24dp)
                        .create()
                        .decorate();
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        };

        // Binds the swipe behavior to the list; without this the callback above never fires.
        new ItemTouchHelper(simpleCallback).attachToRecyclerView(recyclerView);

    }

    /**
     * The show/hide image pair is added only when shouldShowImageToggle is true, with just one of
     * them visible to match the current image mode; the delete-all item is always added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (settings.shouldShowImageToggle()) {
            final MenuItem itemShowImg = menu.add(getString(R.string.show_images));
            itemShowImg.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            final MenuItem itemHideImg = menu.add(getString(R.string.hide_images));
            itemHideImg.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            itemShowImg.setOnMenuItemClickListener(mi -> showImages(itemShowImg, itemHideImg, mi));
            itemHideImg.setOnMenuItemClickListener(mi -> hideImages(itemHideImg, itemShowImg, mi));

            if (settings.isImageModeEnabled()) {
                itemShowImg.setVisible(false);
            } else {
                itemHideImg.setVisible(false);
            }
        }

        final MenuItem itemClearFavorites = menu.add(getString(R.string.delete_all));
        itemClearFavorites.setOnMenuItemClickListener(mi -> onDeleteAllSelected(mi));
        return true;
    }

    /**
     * Persists image mode, then swaps in a layout manager built for it and tells the adapter; the
     * field is replaced too so onScrollChanged reads from the manager actually in use. Returns
     * true to mark the click handled.
     */
    private boolean showImages(MenuItem itemShowImg, MenuItem itemHideImg, MenuItem item) {
        itemShowImg.setVisible(false);
        itemHideImg.setVisible(true);
        settings.setImageMode(true);
        ToastHelper.makeToast(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
        layoutManager = settings.createLayoutManager(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setShowImages(true);
        return true;
    }

    /**
     * Mirror of showImages: persists image mode off, installs the matching layout manager, stores
     * it in the field and turns adapter images off.
     */
    private boolean hideImages(MenuItem itemHideImg, MenuItem itemShowImg, MenuItem item) {
        itemHideImg.setVisible(false);
        itemShowImg.setVisible(true);
        settings.setImageMode(false);
        ToastHelper.makeToast(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
        layoutManager = settings.createLayoutManager(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setShowImages(false);
        return true;
    }

    /**
     * Only opens the confirmation dialog; nothing is deleted until the user confirms.
     */
    private boolean onDeleteAllSelected(MenuItem item) {
        showClearConfirmDialog();
        return true;
    }

    /**
     * Negative leaves the favorites untouched; positive clears them through clearAllFavorites.
     */
    private void showClearConfirmDialog() {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.delete_all)
                .setMessage(getString(R.string.clear_favorite_message))
                .setNegativeButton(R.string.no, (dialogInterface, which) -> onClearCancelled(dialogInterface, which))
                .setPositiveButton(R.string.yes, (dialogInterface, which) -> clearAllFavorites(dialogInterface, which)).show();
    }

    /**
     * Intentionally empty: choosing no just lets the dialog close.
     */
    private static void onClearCancelled(DialogInterface dialogInterface, int which) {

    }

    /**
     * Deletes every row of the favorites table, then restarts the activity so the lists, page
     * count and empty state are rebuilt from the now empty table.
     */
    private void clearAllFavorites(DialogInterface dialogInterface, int which) {
//clear database
        database.delete("favorites", null, null);
//notify user
        ToastHelper.makeToast(context, getString(R.string.favorites_deleted_all), android.widget.Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
// Refreshing activity
        reloadActivity();
    }

    /**
     * Tapping the current favorites tab does nothing; any other item is handed to
     * NavigationHelper.navigate.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() == R.id.navb_favorite) {
            return;
        }
        NavigationHelper.navigate(context, item);
    }

    /**
     * Calling overridePendingTransition(0, 0) after super.onBackPressed turns off the exit
     * animation, matching the one set in onCreate.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
//custom transition
        overridePendingTransition(0, 0);
    }

    /**
     * Walks the cursor exactly rowCount times, adding each row's voucher_id to allVoucherIds; with
     * zero rows the loop never runs. The ordering is last_order ascending, with ties broken by id
     * descending.
     */
    private void loadFavoriteIds() {
        Cursor cursor = database.rawQuery("select * from favorites order by last_order, id desc", null);
        int rowCount = cursor.getCount();
        cursor.moveToFirst();
        for (int counter = 0; counter < rowCount; counter++) {
            allVoucherIds.add(cursor.getInt(cursor.getColumnIndex("voucher_id")));
            cursor.moveToNext();
        }
        cursor.close();
    }

    private void loadNextPage() {
        // No favorites means no request, so neither callback runs.
        if (allVoucherIds.size() == 0) {
            return;
        }
//start position of the next batch
        int positionOffset = 0;
//continue after the last loaded voucher id
        if (loadedVoucherIds.size() != 0) {
            // Continues after the last id of the previous batch: if that id sits at index 9 of
            // allVoucherIds, the offset becomes 10. indexOf returns the first match, so this
            // assumes each voucher id occurs once in the list.
            positionOffset = allVoucherIds.indexOf(loadedVoucherIds.get(loadedVoucherIds.size() - 1)) + 1;
            loadedVoucherIds.clear();
        }

        int available = allVoucherIds.size();
//create a batch of voucher ids
        StringBuilder ids = new StringBuilder();
        // The i < available check trims the final batch: with 23 ids and offset 20, only indices
        // 20 to 22 are added.
        for (int i = positionOffset; i < positionOffset + pageSize; i++) {
            if (i < available) {
                if (loadedVoucherIds.size() >= pageSize) {
                    break;
                }
                loadedVoucherIds.add(allVoucherIds.get(i));
                // Every id is prefixed with a comma, so the request value starts with one, e.g.
                // ",5,9,3".
                ids.append(",").append(allVoucherIds.get(i));
            }
        }


        // Sends the session's request parameters plus this batch's ids to the "get" endpoint built
        // by settings.buildUrl.
        Map<String, String> params = settings.getRequestParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());

        apiClient.request(settings.buildUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // The shimmer placeholder only covers the first page; later pages rely on the
                // progress bar shown by onScrollChanged.
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer);
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
                AlertHelper.showMessage(context, message, false);
                // Clearing the flag lets the next bottom-of-scroll event start another request.
                isLoading = false;

//show bottom nav
                bottomNavigation.animate().translationY(0).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {

                if (currentPage == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer);
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject root = new JSONObject(response);

                    // Expected shape: top-level success, then vouchers_by_id.success, then
                    // vouchers_by_id.results; a false flag at either level shows that level's
                    // message.
                    boolean success = root.getBoolean("success");
                    if (success) {
                        boolean vouchersSuccess = root.getJSONObject("vouchers_by_id").getBoolean("success");
                        if (vouchersSuccess) {
//render vouchers gotten
                            JSONArray vouchers = root.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> descriptions = new HashMap<>();
                            for (int index = 0; index < vouchers.length(); index++) {
                                JSONObject voucher = vouchers.getJSONObject(index);
//delete ids that were not requested
                                if (!loadedVoucherIds.contains(voucher.getInt("id"))) {
                                    database.delete("favorites", "voucher_id=" + voucher.getInt("id"), null);
                                }
                                // Descriptions are keyed by voucher id as a string and cached once
                                // for the whole batch, and only when at least one was present.
                                if (voucher.has("description")) {
                                    descriptions.put(String.valueOf(voucher.getInt("id")), voucher.getString("description"));
                                }
                                Product productModel = Product.fromJson(voucher);
                                adapter.addItem(productModel);

                            }
//cache descriptions
                            if (descriptions.size() > 0) {
                                settings.cacheDescriptions(descriptions);
                            }
                        } else {
                            AlertHelper.showMessage(context, root.getJSONObject("vouchers_by_id").getString("message"), false);
                        }
                    } else {
                        AlertHelper.showMessage(context, root.getString("message"), false);
                    }


                } catch (JSONException e) {
                    // A malformed response shows the parser's message; the loading state below is
                    // reset in every outcome.
                    AlertHelper.showMessage(context, e.getMessage(), false);
                }

                // Reset after success, a failure message or a parse error alike, so scrolling can
                // trigger the next page.
                isLoading = false;
//show bottom nav
                bottomNavigation.animate().translationY(0).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Relaunches this activity with its own intent plus an "animation" extra and finishes the
     * current one, so every field and view starts fresh.
     */
    private void reloadActivity() {
//refresh
        startActivity(getIntent().putExtra("animation", ""));
        finish();
    }

    /**
     * Acts only when scrollY equals the child's height minus the viewport height, i.e. exactly at
     * the bottom; e.g. a 3000 px child in a 1200 px viewport triggers at scrollY 1800.
     */
    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
//bottom of the scroll view has been reached
        if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {

//capture last visible position
            totalItemCount = layoutManager.getItemCount();
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

            // Stops once every page is requested and while a request is already in flight.
            if (currentPage < pageCount && isLoading == false) {
//loadThreshold refers to the available last items to trigger another load
                if (totalItemCount <= (lastVisiblePosition + loadThreshold)) {
                    isLoading = true;
                    // Incremented before the request, so the callbacks see currentPage above 1 and
                    // leave the shimmer alone.
                    currentPage++;
                    loadNextPage();
                    progressBar.setVisibility(View.VISIBLE);
//hide bottom nav
                    bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1.0f).setListener(null);
                }
            }

        }
    }
}
