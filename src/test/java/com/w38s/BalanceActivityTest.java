/*
 * Robolectric tests for the balance screen, run against the stub server from AppTest. Each test
 * signs in (or deliberately does not), builds BalanceActivity with date or transfer extras, then
 * polls with waitFor until the history tab's list or a dialog reaches the expected state. Tabs and
 * rows are found through small helpers that return null until the fragment has a view, so every
 * lookup sits inside a waitFor condition. Assertions read both the screen and server.state(), so a
 * transfer is checked on both users' stored balances.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

public class BalanceActivityTest extends AppTest {

    /**
     * Signs in first, because an activity opened without a session finishes and goes to login (see
     * withoutASessionItOpensLogin).
     */
    private BalanceActivity open(Intent intent) {
        signIn("budi", "tok-budi-1");
        return Robolectric.buildActivity(BalanceActivity.class, intent).setup().get();
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), BalanceActivity.class);
    }

    private static View tab(BalanceActivity activity, int position) {
        // Finds the tab fragment by its "f" + position tag; this is null until the fragment is
        // attached and has inflated its view.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("f" + position);
        return fragment == null ? null : fragment.getView();
    }

    private static RecyclerView list(BalanceActivity activity) {
        // Null-safe, so it can sit in a waitFor condition before the first tab exists.
        return tab(activity, 0) == null ? null : tab(activity, 0).findViewById(R.id.recyclerView);
    }

    private static String row(RecyclerView list, int position, int id) {
        // Only works for rows already laid out: findViewHolderForAdapterPosition returns null for
        // other rows, and this line would then throw.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static void type(Dialog sheet, int id, String text) {
        ((EditText) sheet.findViewById(id)).setText(text);
    }

    /** The send sheet once its show listener has wired its buttons. */
    private Dialog sendSheet() throws Exception {
        Dialog sheet = ShadowDialog.getLatestDialog();
        // A click before the show listener has wired the button would do nothing, so this waits
        // for the listener.
        waitFor(() -> sheet.findViewById(R.id.button).hasOnClickListeners());
        return sheet;
    }

    @Test
    public void showsTheBalanceAndItsHistoryNewestFirst() throws Exception {
        BalanceActivity activity = open(intent());
        // Four entries is the full history the stub returns for this user without a date filter.
        waitFor(() -> list(activity) != null && list(activity).getAdapter().getItemCount() == 4);

        assertEquals("Rp 150.000", ((TextView) activity.findViewById(R.id.accountBalance)).getText().toString());
        RecyclerView list = list(activity);
        assertEquals("Data package 1 GB to 081234567890", row(list, 0, R.id.description));
        assertEquals("-Rp 4.500", row(list, 0, R.id.amount));
        assertEquals("+Rp 60.000", row(list, 1, R.id.amount));
        // Worked check: the newest entry takes off 4.500, so the balance after the entry before it
        // must read 154.500 for the current 150.000.
        assertEquals("Rp 154.500", row(list, 1, R.id.balance));

        // The send button leads to DepositActivity, not to the transfer sheet.
        activity.findViewById(R.id.send).performClick();
        assertEquals(DepositActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDateFilterNarrowsTheHistoryAndShowsItsBadge() throws Exception {
        // The range arrives as intent extras; the stub has one entry in it, and the filter action
        // view shows its badge.
        BalanceActivity activity = open(intent().putExtra("s_from_date", "01-12-2026").putExtra("s_to_date", "02-12-2026"));
        waitFor(() -> list(activity) != null && list(activity).getAdapter().getItemCount() == 1);

        assertEquals("Balance from sari", row(list(activity), 0, R.id.description));
        View filter = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView();
        assertEquals(View.VISIBLE, filter.findViewById(R.id.badge).getVisibility());
    }

    @Test
    public void anEmptyRangeShowsTheNote() throws Exception {
        // A range with no entries shows the info layout and no error dialog, so an empty result is
        // not treated as a failure.
        BalanceActivity activity = open(intent().putExtra("s_from_date", "01-01-2020").putExtra("s_to_date", "02-01-2020"));
        waitFor(() -> tab(activity, 0) != null && tab(activity, 0).findViewById(R.id.layoutInfo).getVisibility() == View.VISIBLE);

        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertNull(dialogMessage());
    }

    @Test
    public void sendsBalanceToAnotherUser() throws Exception {
        // The transfer extra opens the send sheet straight away; the other test reaches the sheet
        // by clicking the balance view.
        BalanceActivity activity = open(intent().putExtra("transfer", true));
        Dialog sheet = sendSheet();
        type(sheet, R.id.user, "sari");
        type(sheet, R.id.amount, "10000");
        type(sheet, R.id.note, "lunch");
        type(sheet, R.id.password, "rahasia1");
        sheet.findViewById(R.id.button).performClick();
        waitFor(activity::isFinishing);

        assertEquals("Rp 10.000 was sent to Sari Dewi", ShadowToast.getTextOfLatestToast());
        // Sending 10000 moves the second stored user from 25000 to 35000 and the sender from
        // 150000 to 140000. Afterwards the activity finishes and starts BalanceActivity again.
        assertEquals(35000, server.state().getJSONArray("users").getJSONObject(1).getLong("balance"));
        assertEquals(140000, server.state().getJSONArray("users").getJSONObject(0).getLong("balance"));
        assertEquals(BalanceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordIsRefusedAndShortFieldsAreMarked() throws Exception {
        BalanceActivity activity = open(intent());
        activity.findViewById(R.id.balance).performClick();
        Dialog sheet = sendSheet();
        // A two-letter user name fails the length check on the form. The error sits on the
        // TextInputLayout two parents up from the EditText, and the sheet stays the latest dialog.
        type(sheet, R.id.user, "sa");
        sheet.findViewById(R.id.button).performClick();
        assertEquals(activity.getString(R.string.error_username_length),
                ((TextInputLayout) sheet.findViewById(R.id.user).getParent().getParent()).getError().toString());
        assertTrue(ShadowDialog.getLatestDialog() == sheet);

        type(sheet, R.id.user, "sari");
        type(sheet, R.id.amount, "10000");
        type(sheet, R.id.password, "salah123");
        sheet.findViewById(R.id.button).performClick();
        waitFor(() -> "Your password is wrong".equals(dialogMessage()));
        // The refused transfer leaves the recipient at 25000.
        assertEquals(25000, server.state().getJSONArray("users").getJSONObject(1).getLong("balance"));
    }

    @Test
    public void aPageThatFailedLoadsOnTheNextScroll() throws Exception {
        server.state().put("balance_history_page_size", 1);
        BalanceActivity activity = open(intent());
        // the rows that fill the list come one page each, then paging waits for a scroll
        waitFor(() -> list(activity) != null && list(activity).getAdapter().getItemCount() == 3);
        // With the server gone, the next page request fails and raises a dialog.
        server.stop();
        list(activity).scrollBy(0, 1000);
        waitFor(() -> dialogMessage() != null);

        // The restarted stub uses the same port and is given the page size again. A small scroll
        // must then retry the page that failed, which brings the count to four.
        server = StubServer.start(StubServer.PORT);
        server.state().put("balance_history_page_size", 1);
        list(activity).scrollBy(0, -1);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 4);
    }

    @Test
    public void rotatingShowsTheHistoryAgain() throws Exception {
        signIn("budi", "tok-budi-1");
        ActivityController<BalanceActivity> controller = Robolectric.buildActivity(BalanceActivity.class, intent()).setup();
        waitFor(() -> list(controller.get()) != null && list(controller.get()).getAdapter().getItemCount() == 4);
        // recreate() replaces the activity, so the condition calls controller.get() again to reach
        // the new instance and its new tab.
        controller.recreate();
        waitFor(() -> list(controller.get()) != null && list(controller.get()).getAdapter().getItemCount() == 4);
    }

    @Test
    public void withoutASessionItOpensLogin() {
        // Only create() runs here: with no session the activity is already finishing and has
        // started LoginActivity.
        BalanceActivity activity = Robolectric.buildActivity(BalanceActivity.class, intent()).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        // The server is stopped before the activity opens, so the first history load fails; a
        // dialog appears and the tab shows its info layout.
        server.stop();
        BalanceActivity activity = open(intent());
        waitFor(() -> dialogMessage() != null);
        assertEquals(View.VISIBLE, tab(activity, 0).findViewById(R.id.layoutInfo).getVisibility());
    }
}
