/*
 * Shows the account balance screen: the stored balance text, three history tabs, and two bottom
 * sheets, one for sending balance to another user and one for a date-range filter. onCreate sends
 * users without a saved name or token to LoginActivity. Otherwise it builds a BalanceFilter from
 * the s_from_date and s_to_date intent extras and hands that same object to every history tab. The
 * filter sheet edits that object live through text watchers. Applying, clearing or a successful
 * transfer relaunches the activity with its own intent, so onCreate rebuilds the screen from the
 * updated extras.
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
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import adapter.TabPagerAdapter;

import app.order.AlertHelper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import dialogs.DialogBuilder;

import app.account.BalanceHistoryFragment;

import util.ApiClient;
import util.NavigationHelper;
import util.ToastHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

import dialog.LoadingDialog;

import models.BalanceFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends BaseFontActivity {

    /**
     * Created on the first transfer and reused by later ones, so repeated sends share one
     * non-cancelable dialog.
     */
    LoadingDialog progressDialog;
    /**
     * Built in onCreate from the intent extras. The same instance is passed to each history tab,
     * edited by the filter sheet's text watchers, and read by the date pickers and the options
     * menu badge.
     */
    BalanceFilter filter;

    /**
     * The filter the history tabs read; a tab the framework re-creates takes it from here.
     */
    public BalanceFilter getFilter() {
        return filter;
    }

    /**
     * Shared close handler for both sheets; the clicked view is not used.
     */
    private static void dismissSheet(DialogInterface dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Reads the four fields from the send sheet and checks all of them before returning, so every
     * short field shows its error at once rather than only the first. Minimum lengths are 4
     * characters for the receiver, 3 for the amount and 6 for the password. The note is optional,
     * and a null note becomes an empty string. sendBalance is called only when no check failed.
     */
    private void validateAndSend(View anchor, View v) {
        TextInputEditText userView  = anchor.findViewById(R.id.user);
        TextInputEditText amountView  = anchor.findViewById(R.id.amount);
        TextInputEditText noteView  = anchor.findViewById(R.id.note);
        TextInputEditText passwordView  = anchor.findViewById(R.id.password);

        boolean hasError = false;
        TextInputLayout inputLayout;

        if (userView.getText() == null || userView.getText().length() < 4) {
            // The error is set on the enclosing TextInputLayout two parents up from the edit text,
            // not on the edit text itself.
            inputLayout = (TextInputLayout) userView.getParent().getParent();
            inputLayout.setError(getString(R.string.error_username_length));
            hasError = true;
        }

        if (amountView.getText() == null || amountView.getText().length() < 3) {
            inputLayout = (TextInputLayout) amountView.getParent().getParent();
            inputLayout.setError(getString(R.string.error_transfer_amount));
            hasError = true;
        }

        if (passwordView.getText() == null || passwordView.getText().length() < 6) {
            inputLayout = (TextInputLayout) passwordView.getParent().getParent();
            inputLayout.setError(getString(R.string.password_length_helper));
            hasError = true;
        }

        if (!hasError) {
            sendBalance(
                userView.getText().toString(),
                amountView.getText().toString(),
                noteView.getText() == null ? "" : noteView.getText().toString(),
                passwordView.getText().toString());
        }
    }

    /**
     * Empties both date extras and relaunches this activity with its own intent, so onCreate
     * builds an empty filter and the tabs are given no dates.
     */
    private void clearFilter(DialogInterface dialog, View v) {
        dialog.dismiss();

        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra("s_from_date", "");
        intent.putExtra("s_to_date", "");

        startActivity(intent);
        finish();
    }

    /**
     * Copies the dates typed into the sheet, which the text watchers have already stored in the
     * filter, into the intent extras and relaunches. onCreate is where the filter and tabs are
     * built from those extras.
     */
    private void applyFilter(DialogInterface dialog, View v) {
        dialog.dismiss();

        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra("s_from_date", filter.getFromDate());
        intent.putExtra("s_to_date", filter.getToDate());

        startActivity(intent);
        finish();
    }

    /**
     * Turns a dd-MM-yyyy string, the same shape onDateSelected writes, into epoch milliseconds
     * using the configured locale. An empty or malformed string fails to parse and gives 0, which
     * callers treat as no date.
     */
    private long parseDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            return Objects.requireNonNull(dateFormat.parse(date)).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Runs when the filter sheet is shown, once its views have a measured height. Setting the peek
     * height to that height lets the sheet open with all of its content visible instead of partly
     * collapsed.
     */
    private void bindFilterDialog(View sheet, DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout layout = d.findViewById(R.id.design_bottom_sheet);
        if (layout != null) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(layout);
            behavior.setPeekHeight(sheet.getHeight());
        }

        TextInputEditText fromDate = sheet.findViewById(R.id.sDate1);
        TextInputEditText toDate = sheet.findViewById(R.id.sDate2);
        // The text is filled before the watchers are added below, so the prefill does not write
        // back into the filter.
        fromDate.setText(filter.getFromDate());
        toDate.setText(filter.getToDate());

        // Each picker gets its title here. DatePickerClickListener compares the title to decide
        // whether it is picking the start or the end date.
        fromDate.setOnClickListener(new DatePickerClickListener(fromDate, getResources().getString(R.string.from_date)));
        toDate.setOnClickListener(new DatePickerClickListener(toDate, getResources().getString(R.string.to_date)));
        sheet.findViewById(R.id.sClose).setOnClickListener(v -> dismissSheet(d, v));
        sheet.findViewById(R.id.sButton1).setOnClickListener(v -> applyFilter(d, v));
        sheet.findViewById(R.id.sButton2).setOnClickListener(v -> clearFilter(d, v));

        // From here on, every edit updates the shared filter immediately, even if the sheet is
        // later closed without applying. This includes the picker's setText and the clear in
        // onClick.
        fromDate.addTextChangedListener(new DateTextWatcher("s_from_date"));
        toDate.addTextChangedListener(new DateTextWatcher("s_to_date"));
    }

    /**
     * Same peek-height setup as the filter sheet, then wires close and submit. The submit lambda
     * passes the sheet so validateAndSend can find its inputs.
     */
    private void setupSendDialog(View sheet, DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout layout = d.findViewById(R.id.design_bottom_sheet);

        if (layout != null) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(layout);
            behavior.setPeekHeight(sheet.getHeight());
        }

        sheet.findViewById(R.id.close).setOnClickListener(btn -> dismissSheet(d, btn));
        sheet.findViewById(R.id.button).setOnClickListener((btn) -> validateAndSend(sheet, btn));
    }

    /**
     * Posts a transfer to the send-balance endpoint with the default request parameters plus
     * receiver, amount, note, password and submit=send. The response is read as JSON with a
     * boolean success and a message.
     */
    private void sendBalance(String receiver, String amount, String note, String password) {

        if (progressDialog == null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(hostContext)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }

        // Avoids calling show on an already visible dialog when a second submit arrives before the
        // first answer.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        Map<String, String> defaultParams = appConfig.getDefaultParams();
        defaultParams.put("receiver", receiver);
        defaultParams.put("amount", amount);
        defaultParams.put("note", note);
        defaultParams.put("user_password", password);
        defaultParams.put("submit", "send");

        ApiClient apiClient = new ApiClient(this);

        apiClient.request(appConfig.getUrl("send-balance"), defaultParams, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();

                AlertHelper.show(hostContext, message, false);
            }

            @Override
            public void onSuccess(String result) {
                // The loading dialog is closed before parsing, so it also goes away when the body
                // is not valid JSON.
                progressDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(result);

                    if (object.getBoolean("success")) {
                        ToastHelper.make(hostContext, object.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                        // Relaunching with the same intent reloads the screen and its history
                        // tabs. The date extras are kept, so an active filter survives.
                        startActivity(getIntent().putExtra("animation", ""));
                        finish();

                    } else {
                        // A refused transfer leaves the send sheet open with its inputs, so the
                        // user can correct them.
                        AlertHelper.show(hostContext, object.getString("message"), false);
                    }
                } catch (JSONException e) {
                    AlertHelper.show(hostContext, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * A new sheet and dialog are created on each call, so bindFilterDialog attaches its watchers
     * to fresh views each time.
     */
    private void showFilterDialog() {
        final View sheet = View.inflate(hostContext, R.layout.balance_filter_dialog, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(hostContext);
        dialog.setContentView(sheet);
        dialog.setOnShowListener(d -> bindFilterDialog(sheet, d));
        dialog.show();
    }

    private void showSendDialog() {
        final View sheet = View.inflate(hostContext, R.layout.send_balance_dialog, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(hostContext);
        dialog.setContentView(sheet);
        dialog.setOnShowListener(d -> setupSendDialog(sheet, d));
        dialog.show();
    }

    /**
     * Opens the deposit screen; onCreate relabels this button as add balance.
     */
    private void onSendClick(View v) {
        startActivity(new Intent(hostContext, DepositActivity.class));
    }

    private void onFilterClick(View v) {
        showFilterDialog();
    }

    private void onAddBalanceClick(View v) {
        startActivity(new Intent(hostContext, DepositActivity.class));
    }

    /**
     * Tapping the balance view opens the transfer sheet, the same one the transfer extra opens at
     * start.
     */
    private void onBalanceClick(View v) {
        showSendDialog();
    }

    /**
     * Titles come, by position, from the names given to addFragment in onCreate.
     */
    private static void configureTab(TabPagerAdapter adapter, TabLayout.Tab tab, int position) {
        tab.setText(adapter.getPageTitle(position));
    }

    /**
     * Copies the text of one date field into the matching filter field after each edit. key names
     * which field it is, and any other key is ignored.
     */
    class DateTextWatcher implements TextWatcher {
        String key;

        DateTextWatcher(String key) {
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            switch (key) {
                case "s_from_date":
                    filter.setFromDate(editable.toString());
                    break;
                case "s_to_date":
                    filter.setToDate(editable.toString());
                    break;
            }
        }
    }

    /**
     * Opens a calendar in a dialog for one date field and writes the chosen day back into that
     * field as text.
     */
    class DatePickerClickListener implements View.OnClickListener {

        String title;
        TextInputEditText dateField;

        DatePickerClickListener(TextInputEditText dateField, String title) {
            this.dateField = dateField;
            this.title = title;
        }

        /**
         * CalendarView reports a zero-based month, hence the +1. Day and month are padded to two
         * digits to match parseDate's dd-MM-yyyy pattern, so dayOfMonth 5 and month 2 become 05
         * and 03. The setText triggers the field's DateTextWatcher, which stores the value in the
         * filter.
         */
        private void onDateSelected(DialogInterface dialog, CalendarView view, int year, int month, int dayOfMonth) {
            String day = String.valueOf(dayOfMonth);
            String dayInput = day.length() == 1 ? ("0" + day) : day;

            month = month + 1;
            String monthText = String.valueOf(month);
            String monthInput = monthText.length() == 1 ? ("0" + monthText) : monthText;

            String yearInput = String.valueOf(year);
            String dateInput = dayInput + "-" + monthInput + "-" + yearInput;

            dateField.setText(dateInput);
            dialog.dismiss();
        }

        /**
         * The listener is attached once the dialog is shown. It fires when the user taps a day,
         * which both fills the field and closes the dialog.
         */
        private void attachDateListener(CalendarView calendar, DialogInterface dialog) {
            calendar.setOnDateChangeListener((view, year, month, dayOfMonth) -> onDateSelected(dialog, view, year, month, dayOfMonth));
        }

        @Override
        public void onClick(View clickedView) {
            // Emptying the field empties its date in the filter through the text watcher, so the
            // saved dates are read first to preselect the picker.
            String fromDate = filter.getFromDate(), toDate = filter.getToDate();
            // The field stays empty if the picker is dismissed without a choice.
            dateField.setText("");

            long unixTime;
            CalendarView calendar = new CalendarView(hostContext);
            Calendar now = Calendar.getInstance();
            // Neither date may lie after the current moment.
            calendar.setMaxDate(now.getTimeInMillis());

            // The title decides the branch; the start picker only preselects a saved start date.
            if (title.equals(getResources().getString(R.string.from_date))) {
                if (!fromDate.isEmpty()) {
                    unixTime = parseDate(fromDate);
                    if (unixTime != 0) {
                        calendar.setDate(unixTime);
                    }
                }
            } else {
                // In the end picker, the saved start date becomes the earliest selectable day if
                // it parses, so the range cannot end before it starts. An empty start gives 0 and
                // no minimum.
                long minDate = parseDate(fromDate);

                if (minDate != 0) {
                    calendar.setMinDate(minDate);
                }

                if (!toDate.isEmpty()) {
                    unixTime = parseDate(toDate);
                    if (unixTime != 0) {
                        calendar.setDate(unixTime);
                    }
                }
            }

            Dialog dialog = new DialogBuilder(hostContext)
                .setTitle(title)
                .setView(calendar)
                .create();
            dialog.setOnShowListener(d -> attachDateListener(calendar, d));
            dialog.show();
        }
    }

    /**
     * Picking the balance item again does nothing; every other item goes through NavigationHelper.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.navb_saldo) {
            NavigationHelper.navigate(hostContext, item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Drops the exit animation, matching the zero transition applied on entry in onCreate.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_activity);

        // Without both a saved user name and an auth token, the screen is closed and the login
        // screen opened. None of the rest of onCreate runs, including the filter setup.
        if (appConfig.getUserName().isEmpty() || appConfig.getAuthToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            overridePendingTransition(0, 0);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            TextView accountBalanceText = findViewById(R.id.accountBalance);
            // Shows the balance text saved in preferences under balance_str, or the dot3 string
            // when none is saved.
            String accountBalance = appConfig.getPreferences().getString("balance_str", getString(R.string.dot3));

            accountBalanceText.setText(accountBalance);

            // The "transfer" extra opens the send sheet straight away. It is then taken off the
            // intent, so a relaunch through getIntent does not open it again.
            if (getIntent().getBooleanExtra("transfer", false)) {
                showSendDialog();
                getIntent().removeExtra("transfer");
            }

            MaterialButton addBalance = findViewById(R.id.addBalance);
            MaterialButton sendBalance = findViewById(R.id.send);

            // Only one button stays visible: the add button is hidden and the send button is
            // relabelled. Both of their handlers open DepositActivity.
            addBalance.setVisibility(View.GONE);
            sendBalance.setText(R.string.add_balance);
            addBalance.setOnClickListener(this::onAddBalanceClick);
            findViewById(R.id.balance).setOnClickListener(this::onBalanceClick);
            sendBalance.setOnClickListener(this::onSendClick);

            // getStringExtra gives null when an extra is absent, as on a launch without filter
            // extras.
            filter = new BalanceFilter();
            filter.setFromDate(getIntent().getStringExtra("s_from_date"));
            filter.setToDate(getIntent().getStringExtra("s_to_date"));

            BottomNavigationView bottomNavigationView = findViewById(R.id.navigation_bottom);
            Menu bottomMenu = bottomNavigationView.getMenu();
            // Marks the balance entry as the current page in the bottom navigation.
            bottomMenu.findItem(R.id.navb_saldo).setChecked(true);

            // Applies the title font to every item, and to every item of its submenu when it has
            // one.
            for (int i = 0; i < bottomMenu.size(); i++) {
                MenuItem item = bottomMenu.getItem(i);
                SubMenu subMenu = item.getSubMenu();

                if (subMenu != null && subMenu.size() > 0) {
                    for (int j = 0; j < subMenu.size(); j++) {
                        setTitleFont(subMenu.getItem(j));
                    }
                }
                setTitleFont(item);
            }

            ViewPager2 pager = findViewById(R.id.pager);
            TabLayout tabLayout = findViewById(R.id.tabs);

            TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), getLifecycle());
            // The three tabs differ only in the type string passed with the shared filter, in the
            // order all, debit, credit.
            tabPagerAdapter.addFragment(new BalanceHistoryFragment("all", filter), getString(R.string.all));
            tabPagerAdapter.addFragment(new BalanceHistoryFragment("debet", filter), getString(R.string.debit));
            tabPagerAdapter.addFragment(new BalanceHistoryFragment("kredit", filter), getString(R.string.credit));

            pager.setAdapter(tabPagerAdapter);

            TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager,
                    (tab, position) -> configureTab(tabPagerAdapter, tab, position));
            tabLayoutMediator.attach();

            // The tab views exist only after attach has created the tabs. The first child of the
            // TabLayout is taken as the strip holding one view per tab, and each TextView directly
            // inside a tab view is set bold.
            ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The filter action uses a custom view so it can carry a badge. The click listener is set
        // on that view because a custom action view takes the clicks instead of the menu item.
        MenuItem filterButton = menu.add(getString(R.string.filter));
        filterButton.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        View filterActionView = View.inflate(hostContext, R.layout.filter_menu_item, null);
        // The badge stays visible when either date is set, marking an active filter.
        boolean noFilter = filter.getFromDate().isEmpty() && filter.getToDate().isEmpty();
        if (noFilter) {
            filterActionView.findViewById(R.id.badge).setVisibility(View.GONE);
        }

        filterButton.setActionView(filterActionView);
        filterActionView.setOnClickListener(this::onFilterClick);

        return true;
    }
}
