/*
 * Tests the send-money screen and its three pager tabs: position 0 is the send form, 1 the
 * transfer history and 2 the info tab. Each test seeds or edits the server state, signs in and
 * builds the screen. Tabs are found through the fragment tags that ViewPager2 gives its fragments.
 * Polling helpers drain the main looper until a view reaches a finished state, each with a
 * 15-second wall-clock limit. The form path runs through amount, bank sheet, account number,
 * inquiry, confirmation dialog and password. History rows open detail dialogs that lead to
 * download, sharing as an image and Bluetooth printing.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import adapter.TransactionHistoryAdapter;
import models.PrintDocument;

public class SMActivityTest extends AppTest {

    @Before
    public void picasso() {
        // the send tab loads the partner logo through Picasso, as the app's provider sets it up
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Sets phone_verified on every user record with this username before signing in, so the screen
     * sees the chosen verification state on its first load.
     */
    private SMActivity open(String username, String token, boolean phoneVerified) throws Exception {
        JSONArray users = server.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) {
                users.getJSONObject(i).put("phone_verified", phoneVerified);
            }
        }
        signIn(username, token);
        return Robolectric.buildActivity(SMActivity.class).setup().get();
    }

    /**
     * Reads the balance the server now holds for the username. An unknown name fails the test with
     * that name as the message.
     */
    private long balance(String username) throws Exception {
        JSONArray users = server.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) return users.getJSONObject(i).getLong("balance");
        }
        throw new AssertionError(username);
    }

    private static View tab(SMActivity activity, int position) {
        // ViewPager2's FragmentStateAdapter tags each fragment "f" plus its item id, which by
        // default is the position. A null result means the tab has not been created yet.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("f" + position);
        return fragment == null ? null : fragment.getView();
    }

    /**
     * Switches without smooth scrolling, so no page animation has to finish before the target
     * tab's fragment is created.
     */
    private static void showTab(SMActivity activity, int position) {
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
    }

    /** Like waitFor, but lets the app's own delays (the 2 s inquiry poll) run out too. */
    private static void waitWithDelays(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            // idleFor moves the paused main looper's clock forward 250 ms per round, so delayed
            // tasks such as the 2 s poll come due. A plain idle would only run tasks that are
            // already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) return;
            // The short real-time sleep gives work off the main thread time to progress between
            // rounds.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static TextView text(View root, int id) {
        return root.findViewById(id);
    }

    /**
     * Polls until the send tab exists and its progress bar is gone, which these tests take to mean
     * the form has finished loading. It returns the tab's root view.
     */
    private static View sendForm(SMActivity activity) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            View form = tab(activity, 0);
            if (form != null && form.findViewById(R.id.progressBar).getVisibility() == View.GONE) return form;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Amount, bank (picked in its sheet, found by search) and account number, then Send. */
    private static void fillAndSend(View form, String amount, String bankSearch, String account) throws Exception {
        ((EditText) form.findViewById(R.id.amount)).setText(amount);
        // The bank field's end icon opens the picker sheet, which then becomes the latest dialog.
        // The layout holding the icon is the field's grandparent.
        TextInputLayout bankLayout = (TextInputLayout) form.findViewById(R.id.bank).getParent().getParent();
        bankLayout.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.search)).setText(bankSearch);
        RecyclerView banks = sheet.findViewById(R.id.recyclerView);
        // The search text must narrow the list to exactly one bank, and that row must be bound
        // before it can be clicked. The delay-aware wait lets any posted delayed work run.
        waitWithDelays(() -> banks.getAdapter().getItemCount() == 1 && banks.findViewHolderForAdapterPosition(0) != null);
        banks.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((EditText) form.findViewById(R.id.accountNumber)).setText(account);
        form.findViewById(R.id.button).performClick();
    }

    @Test
    public void loadsTheFormWithTheBalanceAndFillsTheInfoTab() throws Exception {
        SMActivity activity = open("sari", "tok-sari-1", true);
        View form = sendForm(activity);
        assertEquals(View.VISIBLE, form.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.info).getVisibility());
        // The balance appears in the title of the action bar item, which exists only after the
        // menu is built. 25.000 is the seeded balance that later tests also rely on.
        waitFor(() -> activity.actionMenuItem != null && activity.actionMenuItem.getTitle().toString().contains("25.000"));

        showTab(activity, 2);
        waitFor(() -> tab(activity, 2) != null && tab(activity, 2).findViewById(R.id.content).getVisibility() == View.VISIBLE);
        View info = tab(activity, 2);
        // The limits shown here are the same 10.000 to 5.000.000 range the form enforces in the
        // refusal test.
        assertEquals("Rp 10.000 - Rp 5.000.000", text(info, R.id.amountRange).getText().toString());
        String banks = text(info, R.id.banks).getText().toString();
        // Bank lines are matched by substring, so their order in the text does not matter.
        assertTrue(banks, banks.contains("BCA · open · Rp 3.500"));
        assertTrue(banks, banks.contains("Bank Syariah Mandiri · closed"));
        assertEquals("Send money terms", text(info, R.id.tosTitle).getText().toString());
    }

    @Test
    public void anUnverifiedUserIsToldWhyAndSentToVerify() throws Exception {
        SMActivity activity = open("budi", "tok-budi-1", false);
        View form = sendForm(activity);
        // For an unverified phone the form content is hidden and the info text explains why. Its
        // link starts the verification screen.
        assertEquals(View.GONE, form.findViewById(R.id.content).getVisibility());
        assertTrue(text(form, R.id.info).getText().toString().contains("verifikasi nomor HP"));

        form.findViewById(R.id.link).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VerificationsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sendsMoneyAfterTheInquiryTheConfirmationAndThePassword() throws Exception {
        SMActivity activity = open("sari", "tok-sari-1", true);
        View form = sendForm(activity);
        fillAndSend(form, "10000", "bri", "0987654321");
        // The amount is re-shown with a thousands dot, and the fee field holds the chosen bank's
        // fee of Rp 3.500.
        assertEquals("10.000", text(form, R.id.amount).getText().toString());
        assertEquals("Rp 3.500", text(form, R.id.fee).getText().toString());

        // the inquiry answers the holder on its follow-up call, two seconds later
        waitWithDelays(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.accountNumber) != null);
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("0987654321 - RINA KARTIKA", text(details.getWindow().getDecorView(), R.id.accountNumber).getText().toString());
        assertEquals("Rp 10.000", text(details.getWindow().getDecorView(), R.id.amount).getText().toString());
        // Confirming the details dialog opens the password dialog, which is the latest dialog once
        // the looper has run.
        details.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password)).setText("rahasia2");
        password.findViewById(R.id.button).performClick();
        waitFor(() -> "Rp 10.000 was sent to BRI 0987654321 (RINA KARTIKA)".equals(ShadowToast.getTextOfLatestToast()));

        // Amount plus fee is debited: 25000 − (10000 + 3500) = 11500.
        assertEquals(25000 - 13500, balance("sari"));
        // After a successful send the pager moves to the history tab. That tab should list three
        // transfers, the two seeded ones plus the new one at position 0.
        assertEquals(1, activity.tabLayout.getSelectedTabPosition());
        waitFor(() -> tab(activity, 1) != null
                && ((RecyclerView) tab(activity, 1).findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 3);
        TransactionHistoryAdapter history = (TransactionHistoryAdapter)
                ((RecyclerView) tab(activity, 1).findViewById(R.id.recyclerView)).getAdapter();
        assertEquals("RINA KARTIKA", history.getItem(0).getAccountName());
        assertEquals("SUKSES", history.getItem(0).getStatus());
    }

    @Test
    public void anAmountOutsideTheLimitsIsRefusedBeforeAsking() throws Exception {
        SMActivity activity = open("sari", "tok-sari-1", true);
        View form = sendForm(activity);
        ((EditText) form.findViewById(R.id.amount)).setText("5000");
        form.findViewById(R.id.button).performClick();

        // 5000 is below the 10.000 floor and no bank was picked, so the amount toast and the bank
        // error both show from one click.
        assertEquals("The amount must be between Rp 10.000 and Rp 5.000.000.", ShadowToast.getTextOfLatestToast());
        TextInputLayout bankLayout = (TextInputLayout) form.findViewById(R.id.bank).getParent().getParent();
        assertEquals("Choose the destination bank.", bankLayout.getError().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first so any request the click had posted would have run, which
        // makes an empty inquiries object a real check.
        assertEquals(0, server.state().getJSONObject("send_money_inquiries").length());

        // more digits than a number holds: refused the same way
        ((EditText) form.findViewById(R.id.amount)).setText("123456789012345678901");
        form.findViewById(R.id.button).performClick();
        assertEquals("The amount must be between Rp 10.000 and Rp 5.000.000.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecreatedScreenLoadsTheFormAndTheInfoAgain() throws Exception {
        signIn("sari", "tok-sari-1");
        // The controller is kept so recreate() can rebuild this same screen later.
        ActivityController<SMActivity> screen = Robolectric.buildActivity(SMActivity.class).setup();
        sendForm(screen.get());
        // as on a rotation: the system makes the screen and its tabs anew
        SMActivity activity = screen.recreate().get();
        assertEquals(View.VISIBLE, sendForm(activity).findViewById(R.id.content).getVisibility());
        // the brought-back send tab still hands its data to the info tab
        showTab(activity, 2);
        waitFor(() -> tab(activity, 2) != null && tab(activity, 2).findViewById(R.id.content).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aBlackListedAccountEndsInAnAlert() throws Exception {
        SMActivity activity = open("sari", "tok-sari-1", true);
        // This account number is given a blacklist answer by the test data. The alert shows that
        // text, and the balance stays at 25000 because nothing was sent.
        fillAndSend(sendForm(activity), "10000", "bca", "6666666666");
        waitWithDelays(() -> "BLACK LISTED".equals(dialogMessage()));
        assertEquals(25000, balance("sari"));
    }

    /**
     * Shows the history tab, then polls until its progress layout is gone and the adapter holds
     * exactly the given number of rows. The last row must also be bound so it can be clicked; for
     * example, rows 2 waits for position 1. With rows 0 there is nothing to bind, so only the
     * count is checked.
     */
    private static RecyclerView historyList(SMActivity activity, int rows) throws Exception {
        showTab(activity, 1);
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            View history = tab(activity, 1);
            if (history != null && history.findViewById(R.id.progressLayout).getVisibility() == View.GONE) {
                RecyclerView list = history.findViewById(R.id.recyclerView);
                if (list.getAdapter().getItemCount() == rows && (rows == 0 || list.findViewHolderForAdapterPosition(rows - 1) != null)) {
                    return list;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void historyListsTransfersAndOpensTheirDetails() throws Exception {
        SMActivity activity = open("sari", "tok-sari-1", true);
        RecyclerView list = historyList(activity, 2);
        // Position 0 is the newest transfer, a cancelled one of Rp 20.000.
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Rp 20.000", text(newest, R.id.amount).getText().toString());
        assertEquals("GAGAL", text(newest, R.id.status).getText().toString());

        // a cancelled transfer to a branch bank: its branch, no receipt, nothing to print
        newest.performClick();
        AlertDialog cancelled = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bandung", ((TextView) cancelled.findViewById(R.id.branch)).getText().toString());
        // The positive button (Print) and the neutral button (Download) are both hidden here, and
        // the negative button closes the dialog.
        assertEquals(View.GONE, cancelled.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, cancelled.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // a done one: Print and Download; Download fetches its receipt
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SUKSES", ((TextView) done.findViewById(R.id.status)).getText().toString());
        assertEquals(View.GONE, done.findViewById(R.id.branchLayout).getVisibility());
        assertEquals(View.VISIBLE, done.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // Download queues a DownloadManager request whose URI ends with the receipt path for
        // transfer 501 and its code.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString()
                .endsWith("/send-money/receipt/501?code=r8k2m1"));
    }

    @Test
    public void anEmptyHistoryShowsTheNote() throws Exception {
        // An empty transfers array makes the history load succeed with no rows. The empty note
        // shows and no alert is raised.
        server.state().put("send_money_transfers", new JSONArray());
        SMActivity activity = open("sari", "tok-sari-1", true);
        historyList(activity, 0);
        assertEquals(View.VISIBLE, tab(activity, 1).findViewById(R.id.layoutInfo).getVisibility());
        assertNull(dialogMessage());
    }

    @Test
    public void anUnreachableServerEndsTheLoadWithAnAlert() throws Exception {
        SMActivity activity = open("sari", "tok-sari-1", true);
        sendForm(activity);
        // The server stops only after the form has loaded, so it is the history request that
        // fails. The list ends empty with an alert, and the empty note stays hidden.
        server.stop();
        historyList(activity, 0);
        assertNotNull(dialogMessage());
        assertEquals(View.GONE, tab(activity, 1).findViewById(R.id.layoutInfo).getVisibility());
    }

    @Test
    public void sharesTheReceiptAsAnImage() throws Exception {
        SMActivity activity = open("sari", "tok-sari-1", true);
        historyList(activity, 2).findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The share control opens a dialog whose price field takes an extra fee to add.
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.price) != null);
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) share.findViewById(R.id.price)).setText("2000");
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The image is rendered by ShareActivity, started for a result. The price Rp 55.500 is the
        // transfer's 50.000 plus its 3.500 fee plus the 2.000 typed, and the fee row shows 3.500 +
        // 2.000 = 5.500.
        Intent render = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), render.getComponent().getClassName());
        assertEquals("Rp 55.500", render.getStringExtra("harga"));
        PrintDocument receipt = (PrintDocument) render.getSerializableExtra("data");
        assertEquals("BUKTI KIRIM UANG", receipt.getTitle());
        assertTrue(receipt.getItems().stream().anyMatch(row -> row[1].equals("Rp 5.500")));
        // The typed fee is remembered in preferences under send_money_fee.
        assertEquals(2000, session().getPreferences().getLong("send_money_fee", 0));

        // Feeding back a result with an image URI should start a chooser that wraps an ACTION_SEND
        // carrying that URI as its stream.
        shadowOf(activity).receiveResult(render, Activity.RESULT_OK,
                new Intent().putExtra("image_uri", "content://media/external/images/media/7"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://media/external/images/media/7", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void printsTheReceiptOnTheSavedPrinter() throws Exception {
        // The socket returned for the saved printer is where the printed bytes are read back from.
        BluetoothSocket socket = pairSavedPrinter();

        SMActivity activity = open("sari", "tok-sari-1", true);
        historyList(activity, 2).findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the saved printer is connected at once, which enables Print
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.devices) != null
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Printer58", ((TextView) dialog.findViewById(R.id.devices)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Bytes written to the socket are gathered until the dashed separator appears, then
        // checked as text.
        InputStream paper = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        waitFor(() -> readPrinted(paper, printed, "-----"));
        String receipt = printed.toString();
        assertTrue(receipt, receipt.contains("BUKTI KIRIM UANG"));
        // Labels are padded to one width before the colon. The total is 50.000 + 3.500 = 53.500,
        // with no extra fee typed in this test.
        assertTrue(receipt, receipt.contains("NAMA         : ANDI WIJAYA"));
        assertTrue(receipt, receipt.contains("JUMLAH TRF   : Rp 50.000"));
        assertTrue(receipt, receipt.contains("TOTAL        : Rp 53.500"));
    }

    @Test
    public void aFeeWithoutDigitsEndsInAnErrorWhenSharingOrPrinting() throws Exception {
        pairSavedPrinter();
        SMActivity activity = open("sari", "tok-sari-1", true);
        RecyclerView list = historyList(activity, 2);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.price) != null);
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) share.findViewById(R.id.price)).setText(".");
        int toasts = ShadowToast.shownToastCount();
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The same transfer is now printed, and the print dialog's own price field must also
        // refuse the dot with a toast.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.devices) != null
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        AlertDialog print = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) print.findViewById(R.id.price)).setText(".");
        int beforePrint = ShadowToast.shownToastCount();
        print.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > beforePrint);
    }
}
