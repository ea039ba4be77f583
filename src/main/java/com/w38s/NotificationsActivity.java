/*
 * Hosts a notifications screen with three tabbed lists and menu actions that mark every
 * notification read or delete notifications on the server. onCreate fills a ViewPager2 through
 * TabPagerAdapter, links it to the TabLayout and bolds the tab labels. Both menu actions follow
 * the same path: show a non-cancelable loading dialog, post the shared appConfig parameters to an
 * endpoint, dismiss the dialog in either callback, then restart this activity on success or show
 * an alert otherwise. Deletion first asks through a dialog whether to remove all notifications or
 * only the read ones.
 */
package com.w38s;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.signaltronik.R;

import dialog.LoadingDialog;

import adapter.TabPagerAdapter;

import app.order.AlertHelper;

import app.account.NotificationsFragment;

import dialogs.DialogBuilder;

import java.util.Map;

import util.ApiClient;
import util.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends BaseFontActivity
{
    /**
     * Opens a non-cancelable dialog, so only its two buttons close it. The RadioGroup is captured
     * by the confirm lambda and read only when confirm is pressed, so the user's final choice is
     * what gets sent.
     */
    private void showDeleteDialog()
    {
        View dialogView = View.inflate(hostContext, R.layout.notifications_delete_dialog, null);
        RadioGroup typeGroup = dialogView.findViewById(R.id.type);

        new DialogBuilder(this.hostContext)
                .setView(dialogView)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (dialog, which) -> ignoreClick(dialog, which))
                .setPositiveButton(R.string.confirm, (dialog, which) -> this.onDeleteConfirmed(typeGroup, dialog, which)).show();
    }

    /**
     * Sends the chosen type ("all" or "already_read") to the delete endpoint on top of the base
     * parameters from appConfig.
     */
    private void deleteNotifications(String type)
    {
        final LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(this.hostContext)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();

        // The dialog is shown before the request and dismissed first in each callback, so it never
        // outlives the request.
        dialog.show();

        Map<String, String> params = appConfig.params();
        params.put("type", type);

        new ApiClient(this).request(
                appConfig.buildUrl("delete-notifications"),
                params,
                new ApiClient.ApiCallback()
                {
                    @Override
                    public void onError(String errorMessage)
                    {
                        dialog.dismiss();
                        // The transport's error text is shown as the alert text.
                        AlertHelper.showAlert(hostContext, errorMessage, false);
                    }

                    @Override
                    public void onSuccess(String response)
                    {
                        dialog.dismiss();

                        try
                        {
                            JSONObject json = new JSONObject(response);

                            // A true "success" flag counts as done. Any other value shows the
                            // server's "message".
                            if (json.getBoolean("success"))
                            {
                                ToastHelper.show(hostContext, getString(R.string.all_notifications_deleted), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();

                                // Relaunching with the same intent and finishing this instance
                                // rebuilds the tabs, so the lists reload from the server after the
                                // change.
                                startActivity(getIntent());
                                finish();
                            }
                            else
                            {
                                AlertHelper.showAlert(hostContext, json.getString("message"), false);
                            }
                        }
                        catch (JSONException e)
                        {
                            // Also reached when "success" is missing or not a boolean, or when
                            // "message" is missing on failure, because getBoolean and getString
                            // throw JSONException in those cases.
                            AlertHelper.showAlert(hostContext, e.getMessage(), false);
                        }
                    }
                }
        );
    }

    /**
     * Negative-button handler that deliberately does nothing; cancelling simply sends no request.
     */
    private static void ignoreClick(DialogInterface dialog, int which)
    {

    }

    private void onDeleteConfirmed(RadioGroup typeGroup, DialogInterface dialog, int which)
    {
        // Any checked id other than R.id.all maps to "already_read". If no button is checked the
        // id is -1, so that case also sends "already_read".
        this.deleteNotifications(typeGroup.getCheckedRadioButtonId() == R.id.all ? "all" : "already_read");
    }

    /**
     * Tab titles come from the adapter by position, so they stay in the order the tabs were added
     * in onCreate.
     */
    private static void configureTab(TabPagerAdapter adapter, TabLayout.Tab tab, int position)
    {
        tab.setText(adapter.getTabTitle(position));
    }

    /**
     * Uses the same dialog, response and restart handling as deleteNotifications, but sends only
     * the base parameters with no "type".
     */
    private void markAllAsRead()
    {
        final LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(this.hostContext)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();

        dialog.show();
        Map<String, String> params = appConfig.params();

        new ApiClient(this).request(
                appConfig.buildUrl("notifications-mark-as-read"),
                params,
                new ApiClient.ApiCallback()
                {
                    @Override
                    public void onError(String errorMessage)
                    {
                        dialog.dismiss();
                        AlertHelper.showAlert(hostContext, errorMessage, false);
                    }

                    @Override
                    public void onSuccess(String response)
                    {
                        dialog.dismiss();

                        try
                        {
                            JSONObject json = new JSONObject(response);

                            if (json.getBoolean("success"))
                            {
                                ToastHelper.show(hostContext, getString(R.string.all_notifications_mark_as_read), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();

                                startActivity(getIntent());
                                finish();
                            }
                            else
                            {
                                AlertHelper.showAlert(hostContext, json.getString("message"), false);
                            }
                        }
                        catch (JSONException e)
                        {
                            AlertHelper.showAlert(hostContext, e.getMessage(), false);
                        }
                    }
                }
        );
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_activity);
        setSupportActionBar(findViewById(R.id.toolbar));

        // getSupportActionBar can return null, so the up arrow is enabled only when an action bar
        // exists.
        if (null != getSupportActionBar())
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        ViewPager2 viewPager = findViewById(R.id.pager);

        TabLayout tabLayout = findViewById(R.id.tabs);
        TabPagerAdapter adapter = new TabPagerAdapter(this.getSupportFragmentManager(), this.getLifecycle());

        // Tab order, and so position, follows the order of these addTab calls: all, unread, then
        // already read. Each fragment also receives this activity and its own int argument.
        adapter.addTab(new NotificationsFragment(this, 2), getString(R.string.all));
        adapter.addTab(new NotificationsFragment(this, 0), getString(R.string.unread));
        adapter.addTab(new NotificationsFragment(this, 1), getString(R.string.already_read));

        viewPager.setAdapter(adapter);

        // attach() creates the tab views from the adapter, so the bolding loop below must run
        // after it; before this call the strip would have no tabs to style.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTab(adapter, tab, position)).attach();

        // Apply the bold typeface to every tab label
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);

        // Assumes the TabLayout's first child is a ViewGroup holding one ViewGroup per tab; only
        // TextView children inside each tab are restyled.
        int tabCount = tabs.getChildCount();
        int i, j;

        ViewGroup tabView;

        for (i = 0; i < tabCount; i++)
        {
            tabView = (ViewGroup) tabs.getChildAt(i);

            for (j = 0; j < tabView.getChildCount(); j++)
            {
                View tabChild = tabView.getChildAt(j);

                if (tabChild instanceof TextView)
                {
                    ((TextView) tabChild).setTypeface(this.getBoldTypeface(), Typeface.BOLD);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notification, menu);

        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both handled items return true to consume the click; any other item, such as the up
        // arrow, falls through to the superclass.
        if (item.getItemId() == R.id.mark_as_read)
        {
            this.markAllAsRead();
            return true;
        }

        if (item.getItemId() == R.id.delete_all)
        {
            this.showDeleteDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
