/*
 * Builds the account navigation menu and fills in its counters, extra links and actions. onAttach
 * loads the session and font, and onCreateView inflates the menu once, sets up the fixed items and
 * applies the font. The host then fills in balance, transaction and notification text,
 * server-supplied links and the account through the public setters. Every setter except setAccount
 * goes through the menu field, so it must be called only after onCreateView has run.
 */
package app.account2;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.signaltronik.R;
import com.w38s.BalanceActivity;
import com.w38s.FavoritesActivity;
import com.w38s.NotificationsActivity;
import com.w38s.SettingsActivity;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionsActivity;

import app.order.LogoutHelper;

import models.Account;
import data.AppSession;

import util.IconProvider;
import util.CustomTypefaceSpan;
import util.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountMenuFragment extends Fragment {

	/**
	 * Obtained in onAttach; used only to resolve and open link URLs.
	 */
	private AppSession session;
	/**
	 * Loaded from the asset named by R.string.font and applied to every title and counter text in
	 * the menu.
	 */
	private Typeface typeface;
	/**
	 * Kept so that onCreateView returns the same view on later calls, keeping items that
	 * setMenuItems added earlier.
	 */
	private View menuView;
	/**
	 * Null until setAccount is called; openSettings refuses to open settings while it is null.
	 */
	private Account account;
	/**
	 * Assigned in onCreateView; null before that.
	 */
	private Menu menu;

	/** The framework re-creates the fragment through this constructor. */
	public AccountMenuFragment() {}

	/** Kept for its callers; onAttach sets the fragment up from the context it is attached to. */
	public AccountMenuFragment(Context context) {}

	/**
	 * Both fields are set here because onAttach runs before onCreateView, which needs the
	 * typeface.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		session = AppSession.getInstance(context);
		typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font));
	}

	/**
	 * Wraps the whole title in a span carrying the custom typeface; titles have no typeface setter
	 * of their own.
	 */
	private void applyTypeface(MenuItem item) {
		SpannableString spanString = new SpannableString(item.getTitle());
		spanString.setSpan(new CustomTypefaceSpan("", typeface), 0, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		item.setTitle(spanString);
	}

	/**
	 * Reads the favorite and shipping address row counts from one readable database and shows them
	 * in each item's action view. The database is closed after the second count, before any view
	 * is touched.
	 */
	private void setupMenuItems() {
		menu.findItem(R.id.transaction).setOnMenuItemClickListener(		item -> openTransactions(item));
		menu.findItem(R.id.balance).setOnMenuItemClickListener(			item -> openBalance(item));
		menu.findItem(R.id.notification).setOnMenuItemClickListener(	item -> openNotifications(item));

		SQLiteDatabase db = new DatabaseHelper(getContext()).getReadableDatabase();
		// favorite
		{
			MenuItem item = menu.findItem(R.id.favorite);
			TextView tv = (TextView) item.getActionView();
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextColor(getResources().getColor(R.color.black));
			// The row count of the favorites table, shown as plain digits, for example 3 becomes
			// "3".
			tv.setText(String.valueOf(DatabaseUtils.queryNumEntries(db, "favorites")));
			tv.setTypeface(typeface);
			item.setOnMenuItemClickListener(item2 -> openFavorites(item2));
		}
		// shipping address
		{
			long numEntries = DatabaseUtils.queryNumEntries(db, "shipping_address");
			db.close();

			MenuItem item = menu.findItem(R.id.shipping_address);
			item.setVisible(true);
			TextView tv = (TextView) item.getActionView();
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextColor(getResources().getColor(R.color.black));
			tv.setText(String.valueOf(numEntries));
			tv.setTypeface(typeface);
			item.setOnMenuItemClickListener(item2 -> openShippingAddress(item2));
		}
	}

	private boolean openTransactions(MenuItem item) {
		startActivity(new Intent(getContext(), TransactionsActivity.class));
		return true;
	}

	private boolean openBalance(MenuItem item) {
		startActivity(new Intent(getContext(), BalanceActivity.class));
		return true;
	}

	private boolean openNotifications(MenuItem item) {
		startActivity(new Intent(getContext(), NotificationsActivity.class));
		return true;
	}

	private boolean openFavorites(MenuItem item) {
		startActivity(new Intent(getContext(), FavoritesActivity.class));
		return true;
	}

	private boolean openShippingAddress(MenuItem item) {
		startActivity(new Intent(getContext(), ShippingAddressActivity.class));
		return true;
	}

	/**
	 * The given URL is first resolved by the session, then opened; always returns true.
	 */
	private boolean openLink(String url, MenuItem item) {
		session.openUrl(session.resolveUrl(url));
		return true;
	}

	/**
	 * Returning false leaves the click unconsumed when no account has been set, and no settings
	 * screen opens.
	 */
	private boolean openSettings(MenuItem item) {
		if (account == null) return false;
		Intent i = new Intent(getContext(), SettingsActivity.class);
		i.putExtra("account", account);
        startActivity(i);
		return true;
	}

	private boolean logout(MenuItem item) {
		LogoutHelper.logout(getContext());
		return true;
	}

	/**
	 * Only stores the value, which openSettings passes as the "account" extra.
	 */
	public void setAccount(Account param) {
		account = param;
	}

	public void setBalanceText(String text) {
		TextView tv = (TextView) menu.findItem(R.id.balance).getActionView();
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextColor(getResources().getColor(R.color.black));
		tv.setText(text);
		tv.setTypeface(typeface);
	}

	/**
	 * Appends one item per JSON object, in array order, using its "label" as title and icon key
	 * and its "url" as click target. Settings and exit always follow. A malformed entry stops the
	 * loop, but the items already added stay and settings and exit are still appended.
	 */
	public void setMenuItems(JSONArray menuItems) {
		if (menuItems.length() > 0) {
			try {
				IconProvider iconProvider = new IconProvider(getContext());
				for (int i=0; i<menuItems.length(); i++) {
					JSONObject link = menuItems.getJSONObject(i);
					String url = link.getString("url");
					String label = link.getString("label");
					MenuItem item = menu.add(label);
					item.setIcon(iconProvider.getIcon(label));
					// The loop creates a new url local for each entry, so each item opens its own
					// link.
					item.setOnMenuItemClickListener(item2 -> openLink(url, item2));
					applyTypeface(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		{
			MenuItem item = menu.add(R.string.settings);
			item.setIcon(R.drawable.ic_settings_black_24dp);
			item.setOnMenuItemClickListener(item2 -> openSettings(item2));
			applyTypeface(item);
		}
		{
			MenuItem item = menu.add(R.string.exit);
			item.setIcon(R.drawable.ic_exit_to_app_black_24dp);
			item.setOnMenuItemClickListener(item2 -> logout(item2));
			applyTypeface(item);
		}
	}

	/**
	 * Zero leaves the current text unchanged; otherwise the count is shown in the danger color and
	 * capped, for example 7 shows "7" and 150 shows "99+".
	 */
	public void setNotificationCount(int value) {
		if (value != 0) {
			TextView tv = (TextView) menu.findItem(R.id.notification).getActionView();
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextColor(getResources().getColor(R.color.danger));
			tv.setText(value > 99 ? "99+" : String.valueOf(value));
			tv.setTypeface(typeface);
		}
	}

	public void setTransactionText(String text) {
		TextView tv = (TextView) menu.findItem(R.id.transaction).getActionView();
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextColor(getResources().getColor(R.color.black));
		tv.setText(text);
		tv.setTypeface(typeface);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		// The first inflated view is reused, so the menu is not rebuilt when the fragment's view
		// is created again.
		if (menuView != null) return menuView;
		menuView = inflater.inflate(R.layout.account_menu_fragment, container, false);

		// Turns off the overscroll effect on each direct child of the navigation view.
		NavigationView nav = menuView.findViewById(R.id.menu);
		for (int i=0; i<nav.getChildCount(); i++)
			nav.getChildAt(i).setOverScrollMode(View.OVER_SCROLL_NEVER);

		menu = nav.getMenu();
		setupMenuItems();

		for (int i=0; i<menu.size(); i++)
			applyTypeface(menu.getItem(i));

		setupMenuItems();
		return menuView;
	}

}
