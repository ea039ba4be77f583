/*
 * Shows the signed-in user's account screen, with an account menu tab and a profile tab, filled
 * from one combined server request. If there is no saved session it goes to LoginActivity instead.
 * onCreate builds the tabs and calls load(), whose success callback hands the response to show().
 * show() builds the Account and both fragments, then asks for the options menu to be rebuilt.
 * onCreateOptionsMenu adds the edit item only once that Account exists.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.signaltronik.R;

import java.util.Map;

import app.account2.AccountMenuFragment;
import app.account2.AccountProfileFragment;
import app.order.AlertHelper;
import models.Account;
import util.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account hub: a menu tab (counters, the server's links, settings, exit) and a profile tab,
 * both filled from one request. The toolbar's edit item opens EditProfileActivity.
 */
public class AccountActivity extends BaseFontActivity {

    /**
     * Null until show() parses the server's account block; onCreateOptionsMenu checks it to decide
     * whether the edit item appears.
     */
    private Account account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments take their data in constructors and setters, so they are built afresh
        // from the server each time rather than restored.
        super.onCreate(null);
        setContentView(R.layout.account_activity);
        // An empty username or token means there is no session: this screen closes, login opens,
        // and the return skips the toolbar, tabs and request.
        if (appConfig.getUsername().isEmpty() || appConfig.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.account));
        tabs.addTab(tabs.newTab().setText(R.string.profile));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is the account menu and position 1 the profile, so selecting either
                // tab leaves exactly one container visible.
                findViewById(R.id.menuContainer).setVisibility(tab.getPosition() == 0 ? View.VISIBLE : View.GONE);
                findViewById(R.id.profileContainer).setVisibility(tab.getPosition() == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        load();
    }

    private void load() {
        Map<String, String> params = appConfig.getRequestParams();
        // The three named requests travel in one call, and the response carries one block per
        // name; show() reads the "account", "navigation_menu" and "unread_notification_count"
        // blocks from it.
        params.put("requests[0]", "account");
        params.put("requests[1]", "navigation_menu");
        params.put("requests[2]", "unread_notification_count");
        new ApiClient(this).request(appConfig.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The spinner is hidden on every outcome, whether success, server refusal,
                // malformed JSON or a network error.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        show(object);
                    } else {
                        AlertHelper.show(hostContext, object.getString("message"), true);
                    }
                } catch (JSONException e) {
                    AlertHelper.show(hostContext, e.getMessage(), true);
                }
            }

            @Override
            public void onError(String message) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                AlertHelper.show(hostContext, message, true);
            }
        });
    }

    private void show(JSONObject object) throws JSONException {
        // The account fields use strict getters, so any missing field throws a JSONException that
        // load's callback catches and shows as an alert; no fragment is attached then.
        JSONObject results = object.getJSONObject("account").getJSONObject("results");
        account = new Account();
        account.setId(results.getInt("id"));
        account.setUsername(results.getString("username"));
        account.setName(results.getString("name"));
        account.setEmail(results.getString("email"));
        account.setPhone(results.getString("phone"));
        account.setBalance(results.getInt("balance"));
        account.setBalanceStr(results.getString("balance_str"));
        account.setGender(results.getString("gender"));
        account.setAddress(results.getString("address"));
        account.setStatus(results.getString("status"));
        account.setType(results.getString("type"));
        account.setRegisteredDate(results.getString("registered_date"));
        // The formatted balance is also written to preferences under "balance_str".
        appConfig.getPreferences().edit().putString("balance_str", account.getBalanceStr()).apply();

        // The links and the unread count come from blocks of their own; without them the menu
        // keeps its fixed items.
        JSONObject links = object.optJSONObject("navigation_menu");
        JSONObject unread = object.optJSONObject("unread_notification_count");

        AccountMenuFragment menu = new AccountMenuFragment(this);
        AccountProfileFragment profile = new AccountProfileFragment();
        profile.setAccount(account);
        // commitNow runs the replacement at once, so the new fragments are already attached when
        // the setters below give them their data.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menuContainer, menu)
                .replace(R.id.profileContainer, profile)
                .commitNow();
        menu.setAccount(account);
        menu.setBalanceText(account.getBalanceStr());
        // optInt gives 0 when the account results have no "total_transactions".
        menu.setTransactionText(String.valueOf(results.optInt("total_transactions")));
        if (unread != null) menu.setNotificationCount(unread.optInt("result"));
        // The menu always gets an array: an empty one when the navigation block or its "results"
        // array is absent.
        JSONArray items = links != null && links.optJSONArray("results") != null ? links.getJSONArray("results") : new JSONArray();
        menu.setMenuItems(items);
        // The options menu is built again now that account is set, so the edit item appears.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before show() has run, the menu stays empty.
        if (account != null) {
            MenuItem edit = menu.add(R.string.edit_profile);
            edit.setIcon(R.drawable.ic_edit_white_24dp);
            edit.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            edit.setOnMenuItemClickListener(item -> {
                startActivity(new Intent(hostContext, EditProfileActivity.class).putExtra("account", account));
                return true;
            });
        }
        return true;
    }
}
