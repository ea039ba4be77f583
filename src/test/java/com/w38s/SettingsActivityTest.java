/*
 * Tests the settings menu and the screens it opens. Every screen is built with an Account extra
 * from account(). The menu test drives the NavigationView's MenuBuilder directly and checks which
 * activity each item starts and that the account travels with it. The password, transaction PIN
 * and device screens sign in first and compare the server's stored user with what was typed. The
 * app PIN and printer screens only write the local session and preferences.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationView;
import com.signaltronik.R;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.settings.PrintReceiptActivity;
import com.w38s.settings.SecurityActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import models.Account;

public class SettingsActivityTest extends AppTest {

    private static Account account() {
        Account account = new Account();
        account.setUsername("budi");
        account.setEmail("budi@example.com");
        return account;
    }

    /**
     * The generic type hands each test its own screen class back without a cast.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("account", account());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private JSONObject budi() throws Exception {
        // Reads the first user in the server state. The tests that call it sign in as that same
        // account, so that account must remain the first entry.
        return server.state().getJSONArray("users").getJSONObject(0);
    }

    @Test
    public void eachItemOpensItsScreen() {
        SettingsActivity activity = open(SettingsActivity.class);
        MenuBuilder menu = (MenuBuilder) ((NavigationView) activity.findViewById(R.id.menu)).getMenu();
        // performItemAction runs the item as a tap would, so the menu's selection listener starts
        // the matching screen.
        menu.performItemAction(menu.findItem(R.id.setting_security), 0);
        Intent security = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecurityActivity.class.getName(), security.getComponent().getClassName());
        assertEquals("budi", ((Account) security.getSerializableExtra("account")).getUsername());
        menu.performItemAction(menu.findItem(R.id.setting_pin_app), 0);
        assertEquals(PinAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAnAccountItCloses() {
        // Only create() runs here. Without the account extra the screen is expected to be
        // finishing already after onCreate.
        assertTrue(Robolectric.buildActivity(SettingsActivity.class).create().get().isFinishing());
    }

    @Test
    public void changesThePassword() throws Exception {
        signIn("budi", "tok-budi-1");
        PasswordActivity activity = open(PasswordActivity.class);
        type(activity, R.id.oldPassword, "salah99");
        type(activity, R.id.newPassword, "baru1234");
        type(activity, R.id.confirmPassword, "baru1234");
        activity.findViewById(R.id.button).performClick();
        // A wrong current password returns the server's message and keeps the screen open. Typing
        // the right one then finishes the screen, and the server holds the new password.
        waitFor(() -> "Your current password is wrong".equals(dialogMessage()));

        type(activity, R.id.oldPassword, "rahasia1");
        activity.findViewById(R.id.button).performClick();
        waitFor(activity::isFinishing);
        assertEquals("baru1234", budi().getString("password"));
    }

    @Test
    public void setsTheTransactionPin() throws Exception {
        signIn("budi", "tok-budi-1");
        PinTrxActivity activity = open(PinTrxActivity.class);
        type(activity, R.id.pin, "4321");
        type(activity, R.id.confirmPin, "4321");
        type(activity, R.id.password, "rahasia1");
        activity.findViewById(R.id.button).performClick();
        waitFor(activity::isFinishing);
        assertEquals("4321", budi().getString("pin_trx"));
    }

    @Test
    public void setsTheAppPinOnlyWhenBothMatch() {
        PinAppActivity activity = open(PinAppActivity.class);
        type(activity, R.id.pin, "1234");
        // Mismatched entries must leave the stored PIN at its empty default; only matching entries
        // save it and close the screen.
        type(activity, R.id.confirmPin, "1243");
        activity.findViewById(R.id.button).performClick();
        assertEquals("", session().getPin());

        type(activity, R.id.confirmPin, "1234");
        activity.findViewById(R.id.button).performClick();
        assertEquals("1234", session().getPin());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesThePrinterSettings() {
        PrintReceiptActivity activity = open(PrintReceiptActivity.class);
        ((AutoCompleteTextView) activity.findViewById(R.id.paperSize)).setText("80mm");
        type(activity, R.id.header, "Toko Budi");
        activity.findViewById(R.id.button).performClick();
        assertEquals("80mm", session().getPreferences().getString("print_size", ""));
        assertEquals("Toko Budi", session().getPreferences().getString("print_header", ""));
        // The footer was never typed, so it is expected not to be written at all, rather than
        // saved as an empty string.
        assertTrue(!session().getPreferences().contains("print_footer"));
    }

    @Test
    public void signsOtherDevicesOut() throws Exception {
        signIn("budi", "tok-budi-1");
        SecurityActivity activity = open(SecurityActivity.class);
        type(activity, R.id.password, "rahasia1");
        activity.findViewById(R.id.button).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Every other device has been signed out", ShadowToast.getTextOfLatestToast());
        // Signing other devices out gives this device a new token. The session must hold the token
        // the server now stores, which differs from the one used to sign in.
        assertEquals(budi().getString("token"), session().getToken());
        assertTrue(!session().getToken().equals("tok-budi-1"));
    }
}
