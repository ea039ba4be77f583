package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.signaltronik.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import models.Account;

/**
 * Robolectric tests of the account screen against AppTest's server state and session. open seeds
 * one transaction, signs in, builds the activity and waits until the profile fragment has a view;
 * the helpers then reach fragment views, the NavigationView menu inside the menu fragment and
 * items by title. The tests check the profile fields and counters, that the toolbar edit action
 * and Settings hand the account on, that Exit clears the session and opens login, and that an
 * ended session is reported with no menu shown.
 */
public class AccountActivityTest extends AppTest {

    private AccountActivity open() throws Exception {
        // One transaction for this user, so the transaction counter in the first test reads "1".
        server.state().put("transactions", new JSONArray().put(new JSONObject().put("id", 1).put("user", "budi")));
        signIn("budi", "tok-budi-1");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The fragments are filled after the server replies, so setup() alone does not guarantee
        // the profile view exists.
        waitFor(() -> fragmentView(activity, R.id.profileContainer) != null);
        return activity;
    }

    private static View fragmentView(AccountActivity activity, int container) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        // Null both while the fragment is absent and before it has created its view, which the
        // waitFor polling relies on.
        return fragment == null ? null : fragment.getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Menu menu(AccountActivity activity) {
        return ((NavigationView) fragmentView(activity, R.id.menuContainer).findViewById(R.id.menu)).getMenu();
    }

    /**
     * Settings and Exit are found by their string resource text; null when no item has that title.
     */
    private static MenuItem titled(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        }
        return null;
    }

    @Test
    public void showsTheProfileAndTheCounters() throws Exception {
        AccountActivity activity = open();
        View profile = fragmentView(activity, R.id.profileContainer);
        assertEquals("Budi Santoso", text(profile, R.id.namaLengkap));
        assertEquals("Laki-laki", text(profile, R.id.jenisKelamin));
        assertEquals("Reseller", text(profile, R.id.jenisAkun));
        assertEquals("2026-11-20", text(profile, R.id.tanggalMendaftar));

        Menu menu = menu(activity);
        // The balance is shown with an "Rp " prefix and dots as thousands separators.
        assertEquals("Rp 150.000", ((TextView) menu.findItem(R.id.balance).getActionView()).getText().toString());
        assertEquals("1", ((TextView) menu.findItem(R.id.transaction).getActionView()).getText().toString());
        ((MenuBuilder) menu).performItemAction(menu.findItem(R.id.balance), 0);
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so the
        // next call sees the following start.
        assertEquals(BalanceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editAndSettingsGetTheAccount() throws Exception {
        AccountActivity activity = open();
        Menu toolbar = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is filled later than setup(), so the test waits until its single item
        // is present.
        waitFor(() -> toolbar.size() == 1);
        ((MenuBuilder) toolbar).performItemAction(toolbar.getItem(0), 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        // The account travels as a Serializable extra named "account".
        assertEquals("budi@example.com", ((Account) edit.getSerializableExtra("account")).getEmail());

        Menu menu = menu(activity);
        ((MenuBuilder) menu).performItemAction(titled(menu, activity.getString(R.string.settings)), 0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("budi", ((Account) settings.getSerializableExtra("account")).getUsername());
    }

    @Test
    public void exitSignsOut() throws Exception {
        AccountActivity activity = open();
        Menu menu = menu(activity);
        ((MenuBuilder) menu).performItemAction(titled(menu, activity.getString(R.string.exit)), 0);

        // Signing out leaves empty strings in the session rather than nulls.
        assertEquals("", session().getToken());
        assertEquals("", session().getUsername());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEndedSessionIsReported() throws Exception {
        // A token the server treats as ended, so loading the account fails.
        signIn("budi", "expired");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitFor(() -> "Your session has ended, please log in again".equals(dialogMessage()));
        // No menu fragment is added when the session has ended.
        assertNull(fragmentView(activity, R.id.menuContainer));
    }
}
