/*
 * Shows the account's transactions in five status tabs that share one SearchFilter, with a
 * bottom-sheet form for narrowing them. onCreate sends the user to login when the session is
 * empty, then builds the filter from the intent extras and hands that same instance to each tab's
 * TransactionsFragment. While the search form is open, each field writes into the filter through a
 * SearchFieldWatcher. Applying or clearing the search, and toggling images, all work the same way:
 * the values go into this activity's own intent, the activity starts itself again with it and then
 * finishes, so the new instance rebuilds everything from the extras.
 */
package com.w38s;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.signaltronik.R;

import adapter.TabPagerAdapter;

import app.account.TransactionsFragment;

import dialogs.DialogBuilder;

import models.Category;
import model.SearchFilter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import util.NavigationHelper;
import util.ToastHelper;

public class TransactionsActivity extends BaseFontActivity {
    /**
     * Built in onCreate from the intent extras. The same object is passed to all five fragments,
     * written by the search dialog's watchers, and read back into extras by applySearch.
     */
    SearchFilter searchFilter;
    /**
     * Index i here matches index i + 1 in the dropdown names built in setupSearchDialog, because
     * dropdown position 0 is the "all" entry.
     */
    ArrayList<Category> products;

    /**
     * Parses text in the dd-MM-yyyy form that applyPickedDate writes, using the configuration
     * locale, and returns epoch milliseconds. An empty or unparsable string throws ParseException
     * and gives 0, which every caller treats as "no date".
     */
    private long parseDate(String date) {
        long result = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            Date parsedDate = sdf.parse(date);
            Objects.requireNonNull(parsedDate);
            result = parsedDate.getTime();
        }catch (ParseException e){
            // unparsable dates count as unset
        }
        return result;
    }

    /**
     * TabLayoutMediator calls this for each position. The tab text is the title that was passed
     * with addFragment for that page.
     */
    private static void configureTab(TabPagerAdapter tabAdapter, TabLayout.Tab tab, int pos) {
        tab.setText(tabAdapter.getPageTitle(pos));
    }

    /**
     * Copies one search field's text into the matching SearchFilter setter, chosen by a key given
     * at construction. Only afterTextChanged does any work.
     */
    class SearchFieldWatcher implements TextWatcher {
        String fieldName;

        SearchFieldWatcher(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The keys are the same strings used as intent extra names in onCreate, applySearch
            // and clearSearch. A key not listed here does nothing.
            switch (fieldName) {
                case "s_name":
                    // Choosing the localized "all" entry from the product dropdown is stored as an
                    // empty name, which is the same value the menu badge check treats as unset.
                    if (s.toString().equals(getResources().getString(R.string.__all__))) {
                        searchFilter.setName("");
                    } else {
                        searchFilter.setName(s.toString());
                    }
                    break;
                case "s_sid":
                    searchFilter.setSid(s.toString());
                    break;
                case "s_from_date":
                    searchFilter.setFromDate(s.toString());
                    break;
                case "s_to_date":
                    searchFilter.setToDate(s.toString());
                    break;
            }
        }
    }

    // onClick
    class DatePickerClickListener implements View.OnClickListener {
        /**
         * Opens a calendar dialog for one date field. The title tells the two modes apart: the
         * from-date title gives a plain picker, and any other title makes a to-date picker bounded
         * by the from date.
         */
        TextInputEditText dateField;
        String title;

        DatePickerClickListener(TextInputEditText dateField, String title) {
            this.dateField = dateField;
            this.title = title;
        }

        /**
         * CalendarView months are zero-based, so one is added. Day and month are zero-padded so
         * that parseDate can read the text back: day 5 with month index 2 becomes "05-03-"
         * followed by the year. Setting the text fires this field's SearchFieldWatcher, which
         * stores the date in the filter.
         */
        private void applyPickedDate(
                DialogInterface dialog, CalendarView view, int yyyy, int mm, int dd
        ) {
            String day = String.valueOf(dd);
            String month = String.valueOf(mm + 1);
            String year = String.valueOf(yyyy);
            day = day.length() == 1 ? "0" + day : day;
            month = month.length() == 1 ? "0" + month : month;
            dateField.setText(day + "-" + month + "-" + year);
            dialog.dismiss();
        }

        /**
         * The listener is attached only once the dialog is shown, so the setDate calls made
         * earlier in onClick cannot trigger it and close the dialog before the user picks.
         */
        private void bindDateListener(CalendarView calendarView, DialogInterface dialog) {
            calendarView.setOnDateChangeListener((view, yyyy, month, day) ->
                    applyPickedDate(dialog, view, yyyy, month, day));
        }

        @Override
        public void onClick(View v) {
            // Clearing the field fires its SearchFieldWatcher, which passes empty text to the
            // filter's setter for this field before the picker opens.
            dateField.setText("");

            CalendarView calendarView = new CalendarView(hostContext);
            // Dates after the current moment cannot be picked.
            calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());

            long dateMillis;

            if (title.equals(getResources().getString(R.string.from_date))) {
                if (!searchFilter.getFromDate().isEmpty()) {
                    dateMillis = parseDate(searchFilter.getFromDate());
                    if (dateMillis != 0) calendarView.setDate(dateMillis);
                }
            } else {
                // In to-date mode the from date becomes the earliest selectable day. When the from
                // date is empty or unparsable, parseDate returns 0 and no minimum is set.
                dateMillis = parseDate(searchFilter.getFromDate());
                if (dateMillis != 0) {
                    calendarView.setMinDate(dateMillis);
                }
                if (!searchFilter.getToDate().isEmpty()) {
                    dateMillis = parseDate(searchFilter.getToDate());
                    if (dateMillis != 0) calendarView.setDate(dateMillis);
                }
            }

            Dialog alertDialog = new DialogBuilder(hostContext).setTitle(title).setView(calendarView).create();
            // The show listener supplies the DialogInterface that applyPickedDate needs in order
            // to dismiss the dialog.
            alertDialog.setOnShowListener(dialogInterface -> bindDateListener(calendarView, dialogInterface));
            alertDialog.show();
        }
    }

    private void onSearchClicked(View v) {
        showSearchDialog();
    }

    /**
     * Saves the setting and restarts the activity with its current intent. Because the current
     * search extras stay in that intent, the filter survives the restart. Returning true marks the
     * click as handled.
     */
    private boolean onHideImagesClicked(MenuItem item) {
        appConfig.setShowImages(false);
        ToastHelper.makeText(hostContext, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Mirror of onHideImagesClicked: it turns images on and restarts in the same way.
     */
    private boolean onShowImagesClicked(MenuItem item) {
        appConfig.setShowImages(true);
        ToastHelper.makeText(hostContext, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    private void onProductSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is an index into the dropdown names, where 0 is "all", so one is subtracted
        // to reach products. For example, position 3 gives products.get(2).getKey(), and "all"
        // gives an empty key.
        searchFilter.setKey(position == 0 ? "" : products.get(position - 1).getKey());
    }

    private static void dismissDialog(
            DialogInterface dialog, View view
    ) {
        dialog.dismiss();
    }

    /**
     * Writes all five filter values into this activity's intent and restarts, so the new
     * instance's onCreate rebuilds the filter from them.
     */
    private void applySearch(
            DialogInterface dialogInterface, View view
    ) {
        dialogInterface.dismiss();

        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra("s_key", searchFilter.getKey());
        intent.putExtra("s_name", searchFilter.getName());
        intent.putExtra("s_sid", searchFilter.getSid());
        intent.putExtra("s_from_date", searchFilter.getFromDate());
        intent.putExtra("s_to_date", searchFilter.getToDate());
        startActivity(intent);
        finish();
    }

    /**
     * Same restart as applySearch, but every search extra is blanked, so the new instance starts
     * with an empty filter.
     */
    private void clearSearch(
            DialogInterface dialogInterface, View view
    ) {
        dialogInterface.dismiss();

        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra("s_key", "");
        intent.putExtra("s_name", "");
        intent.putExtra("s_sid", "");
        intent.putExtra("s_from_date", "");
        intent.putExtra("s_to_date", "");
        startActivity(intent);
        finish();
    }

    private void setupSearchDialog(View view, DialogInterface dialogInterface) {
        // Runs from the show listener, once the form has been laid out, so getHeight returns its
        // real height. Using that as the peek height shows the whole form without dragging.
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }

        AutoCompleteTextView productAutoCompleteView = view.findViewById(R.id.sProduk);
        TextInputEditText nomorEditText = view.findViewById(R.id.sNomor);
        TextInputEditText fromDateEditText = view.findViewById(R.id.sDate1);
        TextInputEditText toDateEditText = view.findViewById(R.id.sDate2);

        // Prefilling happens before the watchers are added at the end of this method, so these
        // setText calls do not write back into the filter.
        productAutoCompleteView.setText(searchFilter.getName());
        nomorEditText.setText(searchFilter.getSid());
        fromDateEditText.setText(searchFilter.getFromDate());
        toDateEditText.setText(searchFilter.getToDate());

        // With no products the whole product row is hidden. The three getParent steps reach the
        // LinearLayout that wraps the field in the dialog layout.
        if (products.size() == 0) {
            LinearLayout productParent = (LinearLayout) productAutoCompleteView.getParent().getParent().getParent();
            productParent.setVisibility(View.GONE);
        } else {
            // The array is one longer than products because slot 0 holds the "all" label.
            String[] productNames = new String[products.size() + 1];
            productNames[0] = getString(R.string.__all__);
            for (int i = 0; i < products.size(); i++) {
                productNames[i + 1] = products.get(i).getName();
            }
            ArrayAdapter<String> productNameAdapter = new ArrayAdapter<>(
                    hostContext,
                    android.R.layout.simple_spinner_dropdown_item,
                    productNames
            );
            productAutoCompleteView.setAdapter(productNameAdapter);

            // The clicked position counts only the currently filtered dropdown entries, so the
            // clicked text is looked up in the full array instead. If typing leaves only
            // productNames[4] visible, position 0 resolves to index 4 and then to products.get(3).
            // When two names are equal, indexOf returns the first.
            productAutoCompleteView.setOnItemClickListener(
                    (parent, clickedView, position, id) -> onProductSelected(parent, clickedView, Arrays.asList(productNames).indexOf(parent.getItemAtPosition(position)), id)
            );
        }

        fromDateEditText.setOnClickListener(new DatePickerClickListener(
                fromDateEditText, getResources().getString(R.string.from_date)
        ));

        toDateEditText.setOnClickListener(new DatePickerClickListener(
                toDateEditText, getResources().getString(R.string.to_date)
        ));

        view.findViewById(R.id.sClose).setOnClickListener(btnView ->
                dismissDialog(dialogInterface, btnView));

        view.findViewById(R.id.sButton1).setOnClickListener(btnView ->
                applySearch(dialogInterface, btnView));

        view.findViewById(R.id.sButton2).setOnClickListener(btnView ->
                clearSearch(dialogInterface, btnView));

        // Watchers are attached last, after prefilling and listener setup, so only the user's own
        // edits and the date picks reach the filter.
        productAutoCompleteView.addTextChangedListener(new SearchFieldWatcher("s_name"));
        nomorEditText.addTextChangedListener(new SearchFieldWatcher("s_sid"));
        fromDateEditText.addTextChangedListener(new SearchFieldWatcher("s_from_date"));
        toDateEditText.addTextChangedListener(new SearchFieldWatcher("s_to_date"));
    }

    /**
     * A new form is inflated each time, and setupSearchDialog fills it from the current filter
     * when it shows.
     */
    private void showSearchDialog() {
        View dialogView = View.inflate(hostContext, R.layout.transactions_search_dialog, null);
        BottomSheetDialog alertDialog = new BottomSheetDialog(hostContext);
        alertDialog.setContentView(dialogView);

        alertDialog.setOnShowListener(
                dialogInterface -> setupSearchDialog(dialogView, dialogInterface)
        );
        alertDialog.show();
    }

    /**
     * The transactions item is this screen, so selecting it does nothing. Every other item is
     * passed to NavigationHelper.
     */
    public void menuClickListener(MenuItem item) {
        int id = item.getItemId();
        // change page
        if (id != R.id.navb_transaksi) {
            NavigationHelper.navigate(hostContext, item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Turns off the exit animation for going back.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transactions_activity);

        // require a logged-in session
        if (appConfig.getSessionToken().isEmpty() || appConfig.getSessionId().isEmpty()) {
            // Without both a session token and a session id, the activity closes and opens
            // LoginActivity. The return skips all setup, including the filter.
            finish();
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            return;
        }

        overridePendingTransition(0, 0);

        // setup actionbar
        setSupportActionBar(findViewById(R.id.toolbar));

        // Each search value comes from an extra of the same name, as written by applySearch or
        // clearSearch on the previous instance.
        products = appConfig.getProducts();
        searchFilter = new SearchFilter();
        searchFilter.setKey(getIntent().getStringExtra("s_key"));
        searchFilter.setName(getIntent().getStringExtra("s_name"));
        searchFilter.setSid(getIntent().getStringExtra("s_sid"));
        searchFilter.setFromDate(getIntent().getStringExtra("s_from_date"));
        searchFilter.setToDate(getIntent().getStringExtra("s_to_date"));

        // bottom navigation
        BottomNavigationView nav = findViewById(R.id.navigation_bottom);
        Menu navMenu = nav.getMenu();
        navMenu.findItem(R.id.navb_transaksi).setChecked(true);

        // Applies the title font to each bottom navigation item and to every item of any non-empty
        // submenu.
        for (int i = 0; i < navMenu.size(); i++) {
            MenuItem menuItem = navMenu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    setTitleFont(subMenuItem);
                }
            }
            setTitleFont(menuItem);
        }

        // view pager
        ViewPager2 pager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        TabPagerAdapter tabAdapter = new TabPagerAdapter(getSupportFragmentManager(), getLifecycle());

        // Five pages, one per status code, each with its own title and the shared filter. Their
        // order sets the tab order.
        tabAdapter.addFragment(new TransactionsFragment("all", searchFilter), getString(R.string.all));
        tabAdapter.addFragment(new TransactionsFragment("ok", searchFilter), getString(R.string.status_ok));
        tabAdapter.addFragment(new TransactionsFragment("ip", searchFilter), getString(R.string.status_ip));
        tabAdapter.addFragment(new TransactionsFragment("wp", searchFilter), getString(R.string.status_wp));
        tabAdapter.addFragment(new TransactionsFragment("cl", searchFilter), getString(R.string.status_cl));

        pager.setAdapter(tabAdapter);

        new TabLayoutMediator(tabLayout, pager, (tab, position) ->
                configureTab(tabAdapter, tab, position)
        ).attach();

        // tabs
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        // Runs after attach(), once the mediator has created the tabs. The first child of the
        // TabLayout holds one view per tab, and each TextView inside those views is set in the
        // bold typeface.
        int tabsCount = tabStrip.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(j);
            int tabChildCount = tabView.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = tabView.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(getBoldTypeface(), Typeface.BOLD);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search action always shows in the toolbar, drawn as a custom view with a badge.
        MenuItem item = menu.add(R.string.search);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        View view = View.inflate(hostContext, R.layout.search_menu_item, null);
        // The badge stays visible only when at least one of name, sid, from date or to date is
        // non-empty. The product key is not checked.
        if (searchFilter.getName().isEmpty() && searchFilter.getSid().isEmpty() && searchFilter.getFromDate().isEmpty() && searchFilter.getToDate().isEmpty()) {
            view.findViewById(R.id.badge).setVisibility(View.GONE);
        }
        item.setActionView(view);

        // An item with an action view gets its clicks on that view, so the listener is set there.
        view.setOnClickListener(v -> onSearchClicked(v));

        // Only one toggle item is added, and it offers the opposite of the current image setting.
        if (appConfig.canToggleImages()) {
            if (appConfig.isShowImages()) {
                MenuItem hideImagesItem = menu.add(getString(R.string.hide_images));
                hideImagesItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                hideImagesItem.setOnMenuItemClickListener(clickedItem -> onHideImagesClicked(clickedItem));
            } else {
                MenuItem showImagesItem = menu.add(getString(R.string.show_images));
                showImagesItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                showImagesItem.setOnMenuItemClickListener(clickedItem -> onShowImagesClicked(clickedItem));
            }
        }
        return true;
    }
}
