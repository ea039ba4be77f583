/*
 * Hosts a three-tab send-money screen: a send form, a history list and an info page, paged by
 * ViewPager2 with tab titles taken from TabPagerAdapter. The send fragment drives the others. Its
 * listener pushes balance titles to the toolbar menu item and copies loaded banks, limits, fee,
 * hours and terms into the info fragment. After a transfer it switches to history and refreshes
 * it. The history fragment also reports balance titles to the same menu item. That item only
 * exists after onCreateOptionsMenu, so titles that arrive earlier are dropped.
 */
package com.w38s;

import base.BaseActivity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.signaltronik.R;

import adapter.TabPagerAdapter;

import app.sendmoney.history.SendMoneyFragment;
import app.sendmoney.history.SendMoneyHistoryFragment;
import app.sendmoney.history.InfoFragment;

import util.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send-money activity.
 *
 * Layout: sm_activity.xml  (Toolbar + ViewPager2 / 3 tabs)
 *   Tab 0 → SendMoneyFragment
 *   Tab 1 → SendMoneyHistoryFragment
 *   Tab 2 → InfoFragment
 */
public class SMActivity extends BaseActivity {

    /**
     * Holds this activity so the listener callbacks can build toasts.
     */
    Context appContext;
    /**
     * Null until onCreateOptionsMenu runs; every title update checks for null first.
     */
    MenuItem actionMenuItem;
    TabLayout tabLayout;

    // ── Navigation toolbar click ──────────────────────────────────────────────
    private void onNavigationClick(View view) {
        onBackPressed();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void setActionTitle(String title) {
        if (actionMenuItem != null) actionMenuItem.setTitle(title);
    }

    private static void bindTabTitle(TabPagerAdapter tabPagerAdapter, TabLayout.Tab tab, int position) {
        tab.setText(tabPagerAdapter.getPageTitle(position));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slides right on back, the reverse of the left slide used when opening.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sm_activity);
        androidx.appcompat.widget.Toolbar toolbar = (findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        appContext = this;

        // ── ViewPager2 + TabLayout ────────────────────────────────────────────
        ViewPager2 pager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);

        // History tab updates the menu title; info tab is filled from the send tab's data.
        // After a re-creation the pager shows the fragments the system brought back (tagged "f" +
        // position) instead of new ones, so those are the ones wired here.
        FragmentManager fragments = getSupportFragmentManager();
        // A restored fragment is cast to the type of its tab, so the tag positions must match the
        // addFragment order below: send 0, history 1, info 2.
        SendMoneyHistoryFragment sendMoneyHistoryFragment = fragments.findFragmentByTag("f1") != null
                ? (SendMoneyHistoryFragment) fragments.findFragmentByTag("f1") : new SendMoneyHistoryFragment(this);
        sendMoneyHistoryFragment.setBalanceListener(title -> setActionTitle(title));
        InfoFragment infoFragment = fragments.findFragmentByTag("f2") != null
                ? (InfoFragment) fragments.findFragmentByTag("f2") : new InfoFragment(this);

        SendMoneyFragment sendMoneyFragment = fragments.findFragmentByTag("f0") != null
                ? (SendMoneyFragment) fragments.findFragmentByTag("f0") : new SendMoneyFragment(this);

        // Set on every create, whether the fragment is new or restored, so a recreated send
        // fragment reports to this activity instance.
        sendMoneyFragment.setListener(new SendMoneyFragment.SendMoneyListener() {
            @Override
            public void onBalanceChanged(String balanceTitle) {
                if (actionMenuItem != null) actionMenuItem.setTitle(balanceTitle);
            }

            @Override
            public void onDataLoaded(JSONObject data) {
                // Every key is required. The first missing key throws, so the setters after it are
                // skipped, refresh is not called, and the error is only printed.
                try {
                    infoFragment.setBanks(data.getJSONObject("banks"));
                    infoFragment.setMinAmount(data.getLong("min"));
                    infoFragment.setMaxAmount(data.getLong("max"));
                    infoFragment.setFee(data.getLong("fee"));
                    infoFragment.setAmountLimit(data.getString("amount_limit"));
                    infoFragment.setAccountLimit(data.getString("account_limit"));
                    infoFragment.setOperationalTime(data.getJSONObject("operational_time"));
                    infoFragment.setTos(data.getJSONObject("tos"));
                    infoFragment.refresh();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAccountIconClicked(TextInputEditText fromField) {
                SMActivity.this.onAccountFieldClicked(fromField);
                refreshBalance();
            }

            @Override
            public void onTransferSent(int transferId, String message) {
                ToastHelper.make(appContext, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
                // Switching to tab 1 shows the history page before refresh reloads it with the new
                // transfer.
                tabLayout.selectTab(tabLayout.getTabAt(1));
                sendMoneyHistoryFragment.refresh();
            }
        });

        // ── Pager Adapter ──────────────────────────────────────────────────────
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), getLifecycle());
        // Insertion order sets tab positions and titles and must match the f0, f1 and f2 tags
        // looked up above.
        tabPagerAdapter.addFragment(sendMoneyFragment, getString(R.string.send));
        tabPagerAdapter.addFragment(sendMoneyHistoryFragment, getString(R.string.history));
        tabPagerAdapter.addFragment(infoFragment, getString(R.string.info));

        pager.setAdapter(tabPagerAdapter);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager, (tab, position) -> bindTabTitle(tabPagerAdapter, tab, position));
        tabLayoutMediator.attach();

        // Apply bold typeface to tab labels.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0, count = tabStrip.getChildCount(); i < count; i++) {
            ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(i);
            for (int j = 0, labelCount = tabView.getChildCount(); j < labelCount; j++) {
                View child = tabView.getChildAt(j);
                if (child instanceof TextView) {
                    ((TextView) child).setTypeface(getBoldTypeface(), Typeface.BOLD);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Starts with the dot3 string, is shown in the action bar at all times, and is retitled
        // later by the balance callbacks.
        actionMenuItem = menu.add(R.string.dot3);
        actionMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        actionMenuItem.setCheckable(false);
        return super.onCreateOptionsMenu(menu);
    }
}
