/*
 * Robolectric tests drive the transaction details screen against the fake server from the base
 * class. Each test seeds or edits the server's JSON state, opens the screen for one transaction
 * id, and taps views, menu items and dialog buttons. It then checks the shown text, started
 * intents, toasts and the server state afterwards. Choreographer frames are paused while open
 * builds the screen, so frames and await move the main looper's clock by hand instead of idling
 * it. The After method turns frames back on. dialogWith, text and clickMenu find views in the
 * newest shown dialog, in the activity or in its options menu.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.signaltronik.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import models.PrintDocument;

public class TransactionDetailsActivityTest extends AppTest {

    /**
     * Signs in, copies the server's categories into the session and builds the activity through
     * setup with the transaction id as the "id" extra. The copy goes through toString, so the
     * session gets a newly parsed JSONArray rather than the live array the server keeps editing.
     */
    private TransactionDetailsActivity launch(String username, String token, int id) throws Exception {
        signIn(username, token);
        // the startup answer brings the product categories; the screen looks the product up there
        session().saveProducts(new JSONArray(server.state().getJSONArray("categories").toString()));
        return Robolectric.buildActivity(TransactionDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", id)).setup().get();
    }

    /**
     * Pauses frames before building, then steps the looper until the content view is visible or
     * the activity is finishing. Tests that expect the screen to close at once (not found,
     * unreachable server, handed to the website) therefore return instead of timing out.
     */
    private TransactionDetailsActivity open(String username, String token, int id) throws Exception {
        // frames run at their pace (see await)
        ShadowChoreographer.setPaused(true);
        TransactionDetailsActivity activity = launch(username, token, id);
        await(() -> activity.isFinishing() || activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Moves the main looper's clock 32 ms, about two 16 ms frames, and runs whatever falls due.
     * With frames paused, this is how posted work, show listeners and dismiss listeners get to
     * run.
     */
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32));
    }

    /** waitFor, a frame at a time: the pay arrow bounces for ever, so the frames never run out. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The 15 second limit is wall-clock time. Each pass idles 16 ms of looper time and then
        // sleeps 5 ms of real time, so work on other threads, such as requests to the fake server,
        // can finish between checks.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
        }
    }

    /**
     * setPaused is a static switch on ShadowChoreographer, so it is turned off after every test,
     * whichever way the test opened the screen.
     */
    @After
    public void resumeFrames() {
        ShadowChoreographer.setPaused(false);
    }

    /**
     * Opens as the default test user. The screen shows a transaction only when it belongs to the
     * signed-in user (see anotherUsersTransactionIsNotFound).
     */
    private TransactionDetailsActivity open(int id) throws Exception {
        return open("budi", "tok-budi-1", id);
    }

    /**
     * Returns the live JSONObject from the server's transactions array, so puts on it change what
     * the server serves next. Fails with the id as the message when no row has that id.
     */
    private JSONObject stored(int id) throws Exception {
        JSONArray all = server.state().getJSONArray("transactions");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        }
        throw new AssertionError(id);
    }

    /**
     * Walks the options menu in order and runs the first item whose title equals the text, through
     * MenuBuilder, as a tap would. It fails when no title matches, so a renamed or missing item
     * shows up as an assertion error.
     */
    private static void clickMenu(TransactionDetailsActivity activity, String title) {
        for (int i = 0; i < activity.menu.size(); i++) {
            MenuItem item = activity.menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                ((MenuBuilder) activity.menu).performItemAction(item, 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The newest dialog on screen that holds the view id, once its show listeners have run. */
    private static Dialog dialogWith(int id) {
        frames();
        // Searches from the end of the shown list, where the newest dialogs are, and skips
        // dismissed ones. A sheet opened a second time is therefore found instead of an earlier
        // copy that holds the same view id.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing() && dialog.findViewById(id) != null) return dialog;
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Accepts either an Activity or a Dialog as the holder. Anything else fails the cast, as does
     * a view that is not a TextView.
     */
    private static String text(Object holder, int id) {
        View view = holder instanceof Activity ? ((Activity) holder).findViewById(id) : ((Dialog) holder).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    @Test
    public void showsASuccessfulTransactionWithItsReceiptActions() throws Exception {
        // frames as they come: the server's answer is there before the first frame makes the menu
        TransactionDetailsActivity activity = launch("budi", "tok-budi-1", 1001);
        // waitFor comes from the base class. With frames running freely it can idle as it likes,
        // and one frames call afterwards lets the menu be built before its items are read by
        // index.
        waitFor(() -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        frames();

        assertEquals("Telkomsel 10.000", text(activity, R.id.voucher));
        assertEquals("Pulsa / Telkomsel", text(activity, R.id.provider));
        assertEquals("4120 8812 3301 0001", text(activity, R.id.sn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footerContent).getVisibility());
        assertEquals("Share", activity.menu.getItem(0).getTitle().toString());
        assertEquals("Print", activity.menu.getItem(1).getTitle().toString());

        activity.findViewById(R.id.productLayout).performClick();
        Intent product = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(101, product.getIntExtra("id", 0));
    }

    @Test
    public void showsAShippedOrderAndTheServersDetailRows() throws Exception {
        TransactionDetailsActivity shipped = open(1004);
        assertEquals("Jl. Melati No. 5 Jakarta Selatan - DKI Jakarta 12430", text(shipped, R.id.shippingAddress));
        assertEquals("IN TRANSIT", text(shipped, R.id.status));

        // The second screen is opened as the other test user, who owns 1005. That transaction's
        // server-sent rows fill the list (four here), while the fixed details block stays gone.
        TransactionDetailsActivity token = open("sari", "tok-sari-1", 1005);
        androidx.recyclerview.widget.RecyclerView rows = token.findViewById(R.id.recyclerView);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals(View.GONE, token.findViewById(R.id.details).getVisibility());
    }

    @Test
    public void anotherUsersTransactionIsNotFound() throws Exception {
        // 1005 belongs to the other user, so for the default user the screen finishes with a
        // not-found toast. open returns through its finishing branch.
        TransactionDetailsActivity activity = open(1005);
        assertTrue(activity.isFinishing());
        assertEquals("Transaction not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavesWhenTheServerCannotBeReached() throws Exception {
        // With the server stopped, the request fails and the screen finishes, so open returns
        // instead of waiting for content.
        server.stop();
        assertTrue(open(1001).isFinishing());
    }

    @Test
    public void otherPendingPaymentsOpenTheWebsite() throws Exception {
        // Changing the pending transaction's stored payment id sends the screen to the website
        // instead of showing in-app payment. The web intent is read from the application's started
        // list and must end in the transaction's history path with id 1002.
        stored(1002).getJSONObject("payment").put("id", "qris");
        TransactionDetailsActivity activity = open(1002);
        assertTrue(activity.isFinishing());
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(web.getStringExtra("url").endsWith("/akun/riwayat-transaksi/view/1002"));
    }

    @Test
    public void cancelsATransactionWaitingForPayment() throws Exception {
        TransactionDetailsActivity activity = open(1002);
        assertEquals("1234567890", text(activity, R.id.account));
        assertEquals("Rp 25.217", text(activity, R.id.paymentAmount));

        // The positive button of the latest dialog confirms the cancel. The screen then finishes,
        // the stored status changes, and the transactions list is started.
        clickMenu(activity, "Cancel transaction");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertEquals("Dibatalkan", stored(1002).getString("status"));
        assertEquals(TransactionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmsAPaymentTheBankHasReceived() throws Exception {
        // A received transfer with the pending transaction's payment id and amount, 25217 (shown
        // on screen as Rp 25.217), makes confirming succeed. The screen then restarts on the same
        // id 1002.
        server.state().getJSONArray("received_transfers").put(new JSONObject().put("payment", "bank_bca").put("amount", 25217));
        TransactionDetailsActivity activity = open(1002);
        activity.findViewById(R.id.confirm_button).performClick();
        await(activity::isFinishing);
        assertTrue(stored(1002).getBoolean("is_success"));
        assertEquals(1002, shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0));
    }

    @Test
    public void aPaymentNotYetReceivedLocksTheButton() throws Exception {
        // No matching transfer is seeded, so confirming disables the button, toasts the 30 second
        // wait and stores a request time in the session, which is above zero once set.
        TransactionDetailsActivity activity = open(1002);
        View confirm = activity.findViewById(R.id.confirm_button);
        confirm.performClick();
        await(() -> !confirm.isEnabled());
        assertEquals("Your payment has not been found yet. Try again in 30 seconds.", ShadowToast.getTextOfLatestToast());
        assertTrue(session().getPaymentRequestTime() > 0);
    }

    @Test
    public void otherBanksAreConfirmedWithASecurityCode() throws Exception {
        // Adds a second bank payment method, points transaction 1002 at it and seeds a matching
        // transfer. For this method, confirming first asks for a code in a dialog.
        server.state().getJSONArray("payments").put(new JSONObject().put("id", "bank_permata").put("name", "Transfer Permata")
                .put("logo", "").put("enabled", true).put("account", new JSONObject().put("account", "555").put("name", "PT Contoh Niaga")));
        stored(1002).getJSONObject("payment").put("id", "bank_permata");
        server.state().getJSONArray("received_transfers").put(new JSONObject().put("payment", "bank_permata").put("amount", 25217));
        TransactionDetailsActivity activity = open(1002);

        // captchas is the live map on the server. The await ends once the server has issued
        // exactly one captcha and the latest dialog holds the code field.
        JSONObject captchas = server.state().getJSONObject("payment_captchas");
        activity.findViewById(R.id.confirm_button).performClick();
        await(() -> captchas.length() == 1 && ShadowDialog.getLatestDialog().findViewById(R.id.code) != null);
        // The code is read from the server's own record of its only captcha, typed into the dialog
        // and sent with the positive button. Success then finishes the screen.
        String code = captchas.getJSONObject(captchas.keys().next()).getString("code");
        AlertDialog dialog = (AlertDialog) dialogWith(R.id.code);
        ((TextView) dialog.findViewById(R.id.code)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertTrue(stored(1002).getBoolean("is_success"));
    }

    @Test
    public void writesATestimonialAboutTheTransaction() throws Exception {
        TransactionDetailsActivity activity = open(1001);
        activity.findViewById(R.id.testimonial).performClick();
        // dialogWith waits for the form that holds the send view. After sending, the screen
        // finishes, and the last testimonial on the server carries the transaction id and the
        // typed message.
        Dialog form = dialogWith(R.id.send);
        ((TextView) form.findViewById(R.id.message)).setText("Arrived in seconds");
        form.findViewById(R.id.send).performClick();
        await(activity::isFinishing);

        JSONArray all = server.state().getJSONArray("testimonials");
        JSONObject mine = all.getJSONObject(all.length() - 1);
        assertEquals(1001, mine.getInt("transaction_id"));
        assertEquals("Arrived in seconds", mine.getString("message"));
    }

    @Test
    public void anExistingTestimonialOpensForReview() throws Exception {
        // Seeds a published testimonial by the same user for 1001. The testimonial button
        // therefore opens a review dialog that shows the saved message and an edit control,
        // instead of an empty form.
        server.state().getJSONArray("testimonials").put(new JSONObject().put("id", 9).put("user", "budi").put("transaction_id", 1001)
                .put("name", "Budi Santoso").put("phone", "081234567890").put("message", "Good").put("is_published", true)
                .put("timestamp", System.currentTimeMillis() / 1000).put("date", "2026-12-01"));
        TransactionDetailsActivity activity = open(1001);
        activity.findViewById(R.id.testimonial).performClick();
        Dialog review = dialogWith(R.id.edit);
        assertEquals("Good", text(review, R.id.message));
        assertEquals(View.VISIBLE, review.findViewById(R.id.edit).getVisibility());
    }

    @Test
    public void sendsAComplaintFromTheHelpMenu() throws Exception {
        TransactionDetailsActivity activity = open(1001);
        activity.findViewById(R.id.help2).performClick();
        // The help sheet's third option sends a fixed complaint for the transaction with no
        // further form. The feedback array is watched until exactly one message has arrived.
        dialogWith(R.id.help3).findViewById(R.id.help3).performClick();
        JSONArray feedback = server.state().getJSONArray("feedback");
        await(() -> feedback.length() == 1);
        assertEquals("Komplain Transaksi ID: 1001 > The product has not arrived", feedback.getJSONObject(0).getString("message"));
    }

    @Test
    public void reportsAPaymentOnceInTwoMinutes() throws Exception {
        TransactionDetailsActivity activity = open(1002);
        activity.findViewById(R.id.help).performClick();
        dialogWith(R.id.help1).findViewById(R.id.help1).performClick();
        // On a pending transaction the first help option opens a form. Its five fields are
        // appended to the feedback message as labelled lines in a fixed order, each after a
        // newline.
        Dialog sheet = dialogWith(R.id.bankName);
        ((TextView) sheet.findViewById(R.id.bankName)).setText("BANK BCA");
        ((TextView) sheet.findViewById(R.id.accountName)).setText("BUDI SANTOSO");
        ((TextView) sheet.findViewById(R.id.accountNumber)).setText("7771234");
        ((TextView) sheet.findViewById(R.id.amount)).setText("25217");
        ((TextView) sheet.findViewById(R.id.date)).setText("02-12-2026");
        sheet.findViewById(R.id.button).performClick();
        JSONArray feedback = server.state().getJSONArray("feedback");
        await(() -> feedback.length() == 1);
        assertTrue(feedback.getJSONObject(0).getString("message").endsWith("\nBANK: BANK BCA\nNAMA: BUDI SANTOSO\nNO. REK: 7771234\nJUMLAH: 25217\nTANGGAL: 02-12-2026"));

        // Once the sheet has closed, a second report through the same option within two minutes is
        // refused with a toast.
        await(() -> !sheet.isShowing());
        activity.findViewById(R.id.help).performClick();
        dialogWith(R.id.help1).findViewById(R.id.help1).performClick();
        assertEquals("You have just sent a message. Please wait two minutes before sending another.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheReceiptAsAPicture() throws Exception {
        TransactionDetailsActivity activity = open(1001);
        clickMenu(activity, "Share");
        // The share dialog shows the price and the header as editable fields. The positive button
        // passes the edited values to ShareActivity as extras and saves the header under
        // print_header. The receipt data carries the serial number and a row whose second cell is
        // the {HARGA} placeholder.
        AlertDialog dialog = (AlertDialog) dialogWith(R.id.price);
        assertEquals("Rp 10.500", text(dialog, R.id.price));
        ((TextView) dialog.findViewById(R.id.price)).setText("Rp 12.000");
        ((TextView) dialog.findViewById(R.id.header)).setText("KIOS BUDI");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();

        Intent render = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), render.getComponent().getClassName());
        assertEquals("KIOS BUDI", render.getStringExtra("header"));
        assertEquals("Rp 12.000", render.getStringExtra("harga"));
        PrintDocument receipt = (PrintDocument) render.getSerializableExtra("data");
        assertEquals("4120 8812 3301 0001", receipt.getSerialNumber());
        assertTrue(receipt.getItems().stream().anyMatch(row -> row[1].equals("{HARGA}")));
        assertEquals("KIOS BUDI", session().getPreferences().getString("print_header", ""));

        // When the render screen returns RESULT_OK with an image_uri, the activity starts an
        // intent that wraps another under EXTRA_INTENT. That inner intent streams the same uri.
        shadowOf(activity).receiveResult(render, Activity.RESULT_OK,
                new Intent().putExtra("image_uri", "content://media/external/images/media/3"));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://media/external/images/media/3", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void printsTheReceiptOnTheSavedPrinter() throws Exception {
        // pairSavedPrinter comes from the base class. The await holds until the activity has a
        // print socket and its print button exists and is enabled.
        pairSavedPrinter();

        TransactionDetailsActivity activity = open(1001);
        clickMenu(activity, "Print");
        await(() -> activity.printSocket != null && activity.printBtn != null && activity.printBtn.isEnabled());
        // The devices view names the saved printer, and the footer typed here must appear on the
        // printed receipt.
        AlertDialog dialog = (AlertDialog) dialogWith(R.id.devices);
        assertEquals("Printer58", text(dialog, R.id.devices));
        ((TextView) dialog.findViewById(R.id.footer)).setText("Thanks, come again");
        // a search for more printers, still running when Print closes the dialog, stops with it
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        activity.printBtn.performClick();

        // Robolectric's socket shadow exposes the bytes the activity wrote as an input stream.
        // They are collected until the dashed line appears, then searched for the header, the
        // title, the padded price line, the serial and the footer.
        InputStream paper = shadowOf(activity.printSocket).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        await(() -> readPrinted(paper, printed, "-----"));
        String receipt = printed.toString();
        assertTrue(receipt, receipt.contains("BUDI SANTOSO"));
        assertTrue(receipt, receipt.contains("PROOF OF PURCHASE"));
        assertTrue(receipt, receipt.contains("PRICE        : Rp 10.500"));
        assertTrue(receipt, receipt.contains("4120 8812 3301 0001"));
        assertTrue(receipt, receipt.contains("Thanks, come again"));
        // the dialog's dismiss listener, which stops the search, runs from the main looper
        frames();
        assertFalse(activity.printer.getBluetoothAdapter().isDiscovering());
    }
    @Test
    public void pollsWhileInProcessAndReloadsWhenDone() throws Exception {
        // Puts 1001 back into processing with an empty serial and a checks_in_process count for
        // the fake server. While the screen polls on pollTimer, the test expects the server to
        // turn the transaction successful, after which the screen restarts itself on the same id.
        stored(1001).put("is_in_process", true).put("is_success", false).put("status", "Diproses").put("sn", "")
                .put("checks_in_process", 1);
        TransactionDetailsActivity activity = open(1001);
        assertTrue(activity.pollTimer != null && !activity.isFinishing());

        await(activity::isFinishing);
        Intent reload = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), reload.getComponent().getClassName());
        assertEquals(1001, reload.getIntExtra("id", 0));
        assertTrue(stored(1001).getBoolean("is_success"));
    }

    @Test
    public void paysAFoundBillAgainThroughTheOrderDialog() throws Exception {
        // Builds a found bill as a copy of transaction 1003 with id 1006, a customer id and a
        // ppob_product carrying id 402. The order dialog opens on its own. Buying creates the next
        // transaction, 1007, with voucher 402 and the same customer id, and the screen moves to
        // it.
        JSONObject bill = new JSONObject(stored(1003).toString()).put("id", 1006).put("customer_id", "530000000001")
                .put("status", "Tagihan Ditemukan").put("original_amount", "Rp 0").put("is_success", true).put("is_refund", false)
                .put("product", new JSONObject().put("id", "plnpasca").put("name", "PLN Pascabayar"))
                .put("voucher", new JSONObject().put("id", 401).put("name", "Cek Tagihan PLN"))
                .put("ppob_product", new JSONObject().put("id", 402).put("product", new JSONObject().put("id", "plnpasca").put("name", "PLN Pascabayar"))
                        .put("provider", new JSONObject().put("id", 12).put("name", "PLN Pascabayar")).put("name", "Bayar Tagihan PLN")
                        .put("price", 90000).put("price_str", "Rp 90.000").put("description", ""));
        server.state().getJSONArray("transactions").put(bill);
        TransactionDetailsActivity activity = open(1006);

        Dialog order = dialogWith(R.id.buttonBuy);
        order.findViewById(R.id.buttonBuy).performClick();
        await(activity::isFinishing);
        assertEquals(1007, shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0));
        assertEquals(402, stored(1007).getJSONObject("voucher").getInt("id"));
        assertEquals("530000000001", stored(1007).getString("customer_id"));
    }

    @Test
    public void showsTheDeliveryStatusSheet() throws Exception {
        TransactionDetailsActivity activity = open(1004);
        // The status view opens a sheet whose web view loads a tracking path ending in the
        // transaction id and the shipment code. browse fetches that page from the fake server, and
        // after the close tap one frame lets the dismissal run.
        activity.findViewById(R.id.viewStatus).performClick();
        Dialog sheet = dialogWith(R.id.webView);
        String page = shadowOf((android.webkit.WebView) sheet.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(page, page.endsWith("/status-pengiriman/trx/1004/JNE0012345678"));
        assertTrue(browse(page).contains("JNE REG: in transit"));
        sheet.findViewById(R.id.close).performClick();
        frames();
        assertTrue(!sheet.isShowing());
    }
}
