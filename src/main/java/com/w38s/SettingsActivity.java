/*
 * Shows the settings menu for an Account received in the intent and routes item taps to the
 * matching settings screen. onCreate leaves at once when no account is passed; otherwise it sets
 * up the toolbar and applies the title font to the top-level menu items. actionSetting matches the
 * tapped item's title against string resources, and only the security screen receives the account.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.signaltronik.R;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.settings.PrintReceiptActivity;
import com.w38s.settings.SecurityActivity;

import models.Account;

/**
 * Settings activity.
 *
 * Layout: settings_activity.xml  (Toolbar + NavigationView)
 *
 * The title of each NavigationView item is compared in actionSetting()
 * to decide which screen to open.
 */
public class SettingsActivity extends BaseFontActivity {

    /**
     * Read from the "account" extra in onCreate and handed on to the security screen.
     */
    Account account;

    // ── Navigation toolbar click ──────────────────────────────────────────────
    private void onNavigationClick(View view) {
        onBackPressed();
    }

    // ── Setting trigger handler ───────────────────────────────────────────────
    /**
     * Opens the settings screen whose string matches the item title.
     */
    public void actionSetting(MenuItem item) {
        // Matching is by displayed text, so each menu title must equal its string resource
        // exactly. A title that matches none of the five checks returns without opening anything.
        String title = item.getTitle().toString();
        Intent intent;
		if (title.equals(getResources().getString(R.string.password))) {
			intent = new Intent(getApplicationContext(), com.w38s.settings.PasswordActivity.class);
        } else if (title.equals(getResources().getString(R.string.pin_trx))) {
            intent = new Intent(getApplicationContext(), PinTrxActivity.class);
        } else if (title.equals(getResources().getString(R.string.pin_app))) {
            intent = new Intent(getApplicationContext(), PinAppActivity.class);
        } else if (title.equals(getResources().getString(R.string.print_receipt))) {
            intent = new Intent(getApplicationContext(), PrintReceiptActivity.class);
        } else if (title.equals(getResources().getString(R.string.security))) {
            intent = new Intent(getApplicationContext(), SecurityActivity.class).putExtra("account", account);
        } else {
            return;
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slides right on back, reversing the left slide applied in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leave when no account was passed.
        if (getIntent().getSerializableExtra("account") == null) {
            // Closes the activity before any layout is set; the return stops the rest of onCreate
            // from running.
            onBackPressed();
            return;
        }

        account = (Account) getIntent().getSerializableExtra("account");

        setContentView(R.layout.settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Apply the title font to every menu item in the NavigationView.
        Menu menu = ((NavigationView) findViewById(R.id.menu)).getMenu();
        // Visits top-level items only; items inside submenus are not reached by this loop.
        for (int i = 0; i < menu.size(); i++) {
            setTitleFont(menu.getItem(i));
        }
    }
}
