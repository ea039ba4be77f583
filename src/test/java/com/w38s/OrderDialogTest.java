/*
 * Walks through the order sheet that the product page opens on Buy, step by step, against the test
 * server, and checks both what the screens show and what the server state records afterwards.
 * buy() seeds the session from the server's categories and payments, opens the product page for a
 * voucher as the app does, and taps Buy. shown(), text() and row() find the newest dialog holding
 * a view, read its text and tap list rows, while started(), lastTransaction() and balance() read
 * the outcome. The tests cover paying from the balance or by transfer, refusals, an unreachable
 * server, the phone, quantity and customer checks, bills, goods with addresses and couriers, and
 * product choices made after payment.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

import app.order.OrderDialog;
import models.Product;
import util.DatabaseHelper;

/** The order sheet as the product page opens it (Buy), step by step, and the product choices. */
public class OrderDialogTest extends AppTest {

    /** Signs in, opens the product page of the voucher as the app does, and taps Buy. */
    private ProductDetailsActivity buy(String user, String token, int voucherId, String phone, String customerId) throws Exception {
        // Categories and payments are reparsed from their text so the session gets its own copies
        // rather than the server's live objects.
        signIn(user, token);
        session().saveProducts(new JSONArray(server.state().getJSONArray("categories").toString()));
        session().savePayments(new JSONArray(server.state().getJSONArray("payments").toString()));
        session().setShowImages(false);
        // The product is built from the server's voucher record found by id. Phone and customer id
        // go in as extras only when given, which decides which step the sheet shows first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class)
                .putExtra("productModel", Product.fromJson(find(server.state().getJSONArray("vouchers"), voucherId)));
        if (phone != null) intent.putExtra("phoneNumber", phone);
        if (customerId != null) intent.putExtra("customerId", customerId);
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        // Buy is tapped only once the page's progress bar is gone, after the page's own load has
        // finished.
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        activity.findViewById(R.id.buttonBuy).performClick();
        return activity;
    }

    /**
     * Scans the list by id. A missing id fails the test with an AssertionError carrying that id.
     */
    private static JSONObject find(JSONArray list, int id) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == id) return list.getJSONObject(i);
        }
        throw new AssertionError(id);
    }

    /** The newest dialog on screen that holds the view id, or null. */
    private static Dialog shown(int id) {
        // The main looper is idled first so dialogs from pending posts are counted. The search
        // runs from the newest shown dialog backwards and skips dismissed ones, since
        // getShownDialogs also keeps those.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing() && dialog.findViewById(id) != null) return dialog;
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A row of a list in a dialog, laid out so it can be tapped. */
    private static View row(Dialog dialog, int position) {
        // findViewHolderForAdapterPosition only finds laid-out rows, so the list is first measured
        // 1080 wide and up to 1920 high, then laid out by hand. A position that does not fit gives
        // null and a NullPointerException.
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for the screen the activity starts, and gives its intent. */
    private Intent started(Activity activity) throws Exception {
        // Peeks first so the wait does not consume the intent, then takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private JSONObject lastTransaction() throws Exception {
        // Transactions are appended, so the last entry is the newest order.
        JSONArray all = server.state().getJSONArray("transactions");
        return all.getJSONObject(all.length() - 1);
    }

    /**
     * Reads a user's balance from the server state by username; an unknown name fails the test.
     */
    private long balance(String username) throws Exception {
        JSONArray users = server.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) return users.getJSONObject(i).getLong("balance");
        }
        throw new AssertionError(username);
    }

    @Test
    public void buysAVoucherWithTheBalance() throws Exception {
        // Voucher 101 comes with a phone, so the phone step is prefilled and Next goes straight to
        // the details sheet.
        ProductDetailsActivity activity = buy("budi", "tok-budi-1", 101, "081234567890", null);
        shown(R.id.phoneNumber).findViewById(R.id.next).performClick();

        Dialog details = shown(R.id.buttonBuy);
        assertEquals("081234567890", text(details, R.id.phoneNumber));
        assertEquals("Rp 10.500", text(details, R.id.price));
        details.findViewById(R.id.buttonBuy).performClick();

        // The balance pays at once. The started transaction page carries the new transaction's id,
        // the balance drops from 150000 by the 10500 price to 139500, and the phone is remembered
        // as last_phone.
        Intent next = started(activity);
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        JSONObject trx = lastTransaction();
        assertEquals(trx.getInt("id"), next.getIntExtra("id", 0));
        assertEquals(101, trx.getJSONObject("voucher").getInt("id"));
        assertEquals(150000 - 10500, balance("budi"));
        assertEquals("081234567890", session().getPreferences().getString("last_phone", null));
    }

    @Test
    public void aRefusedOrderShowsTheServersMessage() throws Exception {
        // The transaction count is taken before buying so the refusal can be shown to add none.
        int before = server.state().getJSONArray("transactions").length();
        // The second user buys voucher 102, which the server turns down; its message must appear
        // as the dialog text.
        buy("sari", "tok-sari-1", 102, "085712345678", null);
        shown(R.id.phoneNumber).findViewById(R.id.next).performClick();
        shown(R.id.buttonBuy).findViewById(R.id.buttonBuy).performClick();

        waitFor(() -> "Saldo Anda tidak mencukupi".equals(dialogMessage()));
        assertEquals(before, server.state().getJSONArray("transactions").length());
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        // The server is stopped between the phone step and the final Buy, so only the order
        // request fails. The error shows in a dialog and the product page stays open.
        ProductDetailsActivity activity = buy("budi", "tok-budi-1", 101, "081234567890", null);
        shown(R.id.phoneNumber).findViewById(R.id.next).performClick();
        server.stop();
        shown(R.id.buttonBuy).findViewById(R.id.buttonBuy).performClick();

        waitFor(() -> dialogMessage() != null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void thePhoneStepAsksForAMissingPhone() throws Exception {
        // No phone extra is given, so Next on the empty field sets the layout error and keeps the
        // step open.
        buy("budi", "tok-budi-1", 101, null, null);
        Dialog step = shown(R.id.phoneNumber);
        step.findViewById(R.id.next).performClick();

        assertEquals("Phone number must be filled in", ((TextInputLayout) step.findViewById(R.id.phoneNumberLayout)).getError().toString());
        assertTrue(step.isShowing());
    }

    @Test
    public void theQuantityStepKeepsToTheLimits() throws Exception {
        // Voucher 701 begins with a quantity step limited to 1 to 7. A quantity of 9 is refused
        // with the range message, while 2 passes on to the phone step.
        buy("budi", "tok-budi-1", 701, "081234567890", null);
        Dialog step = shown(R.id.quantity);
        ((EditText) step.findViewById(R.id.quantity)).setText("9");
        step.findViewById(R.id.next).performClick();
        assertEquals("Enter a quantity from 1 to 7", ((TextInputLayout) step.findViewById(R.id.quantityLayout)).getError().toString());

        ((EditText) step.findViewById(R.id.quantity)).setText("2");
        step.findViewById(R.id.next).performClick();
        Dialog phone = shown(R.id.phoneNumber);
        ((EditText) phone.findViewById(R.id.phoneNumber)).setText("081234567890");
        phone.findViewById(R.id.next).performClick();
        Dialog details = shown(R.id.buttonBuy);
        // The details price shows unit price times quantity, 100.000 x 2 = 200.000, and this
        // voucher's button reads Rent now.
        assertEquals("Rp 100.000 x 2 = Rp 200.000", text(details, R.id.price));
        assertEquals("Rent now", text(details, R.id.buttonBuy));
    }

    /** The java.util.Timer threads running now. */
    private static Set<Thread> timers() {
        // Default java.util.Timer threads are named Timer-N, so this picks them out by that
        // prefix.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void theCustomerIsCheckedOnTheDetails() throws Exception {
        // Timer threads already running are noted first, so only those the check starts are
        // watched.
        Set<Thread> before = timers();
        buy("budi", "tok-budi-1", 301, "081234567890", null);
        Dialog step = shown(R.id.phoneNumber);
        ((EditText) step.findViewById(R.id.customerId)).setText("123456789012");
        // Voucher 301 asks for a customer id on the phone step. The details sheet then checks it
        // with the server and shows the name found.
        step.findViewById(R.id.next).performClick();
        Dialog details = shown(R.id.buttonBuy);

        waitFor(() -> details.findViewById(R.id.checkerResult).getVisibility() == View.VISIBLE);
        assertTrue(text(details, R.id.checkerResult).contains("BUDI SANTOSO"));
        // once answered, the check's timer stops
        waitFor(() -> before.containsAll(timers()));
    }

    @Test
    public void aBillIsCheckedThenPaid() throws Exception {
        // Voucher 401 comes with a customer id and no phone, so it skips the first step and opens
        // the details sheet with Check now.
        ProductDetailsActivity activity = buy("budi", "tok-budi-1", 401, null, "530000000001");
        Dialog details = shown(R.id.buttonBuy);
        assertEquals("Check now", text(details, R.id.buttonBuy));
        int before = server.state().getJSONArray("transactions").length();
        details.findViewById(R.id.buttonBuy).performClick();

        // the bill found waits on its sheet until Pay is tapped, and is paid once only
        waitFor(() -> shown(R.id.button) != null && shown(R.id.button).findViewById(R.id.button).isEnabled());
        Dialog bill = shown(R.id.button);
        // The half-second pause shows the bill sheet is not paid on its own: it is still open and
        // the balance is still 150000.
        Thread.sleep(500);
        assertTrue(bill.isShowing());
        assertEquals(150000, balance("budi"));
        bill.findViewById(R.id.button).performClick();
        // Pay opens the newest transaction, which is for voucher 402.
        int opened = started(activity).getIntExtra("id", 0);
        assertEquals(lastTransaction().getInt("id"), opened);
        assertEquals(402, lastTransaction().getJSONObject("voucher").getInt("id"));
        // Forty seconds of main-looper time pass before the totals are read. By then 150000 less
        // 90000 leaves 60000, and exactly two transactions were added in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(150000 - 90000, balance("budi"));
        assertEquals(before + 2, server.state().getJSONArray("transactions").length());
    }

    @Test
    public void goodsNeedAnAddressFirst() throws Exception {
        // With no saved address, goods voucher 601 shows a sheet whose button leads to
        // ShippingAddressActivity with add set.
        ProductDetailsActivity activity = buy("budi", "tok-budi-1", 601, null, null);
        shown(R.id.button).findViewById(R.id.button).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShippingAddressActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("add", false));
    }

    @Test
    public void goodsGoToTheChosenAddressByTheChosenCourier() throws Exception {
        // One address row is written straight into the shipping_address table so the address list
        // has an entry to pick.
        ContentValues address = new ContentValues();
        address.put("name", "Budi");
        address.put("phone", "081234567890");
        address.put("province_id", 14);
        address.put("province", "Jawa Timur");
        address.put("city_id", 1401);
        address.put("city", "Surabaya");
        address.put("postal_code", "60111");
        address.put("address", "Jl. Pemuda 1");
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("shipping_address", null, address);

        ProductDetailsActivity activity = buy("budi", "tok-budi-1", 601, null, null);
        Dialog quantity = shown(R.id.quantity);
        ((EditText) quantity.findViewById(R.id.quantity)).setText("2");
        // Quantity 2 leads to the address list, whose first row is picked.
        quantity.findViewById(R.id.next).performClick();
        row(shown(R.id.recyclerView), 0).performClick();
        // Picking the address brings up a second list dialog that is not the order sheet, and its
        // first row is taken as the courier.
        waitFor(() -> shown(R.id.recyclerView) != null && !(shown(R.id.recyclerView) instanceof OrderDialog));
        row(shown(R.id.recyclerView), 0).performClick();

        // The details show the chosen courier, its delivery time and the amount to pay. The order
        // then records that courier id and the address's city.
        Dialog details = shown(R.id.buttonBuy);
        assertEquals("JNE REG", text(details, R.id.courierName));
        assertEquals("2-3 days", text(details, R.id.etd));
        assertEquals("Rp 99.000", text(details, R.id.paymentAmount));
        details.findViewById(R.id.buttonBuy).performClick();

        started(activity);
        JSONObject shipping = lastTransaction().getJSONObject("shipping");
        assertEquals("jne_reg", shipping.getJSONObject("courier").getString("id"));
        assertEquals("Surabaya", shipping.getJSONObject("to").getString("city"));
    }

    @Test
    public void paysByBankTransfer() throws Exception {
        // The balance is the default payment. The payment row opens a list in which row 1 is the
        // transfer option.
        ProductDetailsActivity activity = buy("budi", "tok-budi-1", 101, "081234567890", null);
        shown(R.id.phoneNumber).findViewById(R.id.next).performClick();
        Dialog details = shown(R.id.buttonBuy);
        assertEquals("Saldo", text(details, R.id.selectedPaymentName));
        details.findViewById(R.id.selectedPaymentLayout).performClick();
        row(shown(R.id.recyclerView), 1).performClick();
        assertEquals("Transfer BCA", text(details, R.id.selectedPaymentName));
        details.findViewById(R.id.buttonBuy).performClick();

        // A transfer order waits for payment and leaves the balance at 150000.
        started(activity);
        assertTrue(lastTransaction().getBoolean("is_waiting_payment"));
        assertEquals("bank_bca", lastTransaction().getJSONObject("payment").getString("id"));
        assertEquals(150000, balance("budi"));
    }

    /** Buys the voucher that is paid first and chosen later; its transaction page offers the choice. */
    private TransactionDetailsActivity paidChoice() throws Exception {
        // Voucher 503 with a customer id goes from Buy straight to an order. Its transaction page
        // is then opened with the intent that order started.
        ProductDetailsActivity product = buy("budi", "tok-budi-1", 503, null, "77001234");
        shown(R.id.buttonBuy).findViewById(R.id.buttonBuy).performClick();
        Intent details = started(product);
        // the stand-in answers only after the page is set up (it answers holding its state)
        TransactionDetailsActivity activity;
        synchronized (server.state()) {
            activity = Robolectric.buildActivity(TransactionDetailsActivity.class, details).setup().get();
        }
        // The choices dialog is recognised by its sButton1 button.
        waitFor(() -> shown(R.id.sButton1) != null);
        return activity;
    }

    @Test
    public void aChosenProductOpensItsTransaction() throws Exception {
        TransactionDetailsActivity activity = paidChoice();
        Dialog choices = shown(R.id.sButton1);
        assertEquals("Pilih game", text(choices, R.id.title));
        // The first row is picked and confirmed, which makes the order voucher 501 and opens its
        // transaction.
        row(choices, 0).performClick();
        choices.findViewById(R.id.sButton1).performClick();

        int opened = started(activity).getIntExtra("id", 0);
        assertEquals(lastTransaction().getInt("id"), opened);
        assertEquals(501, lastTransaction().getJSONObject("voucher").getInt("id"));
    }

    @Test
    public void aChoiceNeedsAnItemInStock() throws Exception {
        paidChoice();
        Dialog choices = shown(R.id.sButton1);
        // Confirming with no row picked only shows a toast. Row 2 is out of stock, so confirming
        // it closes the dialog with an out-of-stock toast, and the transaction still keeps its
        // product_choices.
        choices.findViewById(R.id.sButton1).performClick();
        assertEquals("Silakan pilih item terlebih dahulu!", ShadowToast.getTextOfLatestToast());

        row(choices, 2).performClick();
        choices.findViewById(R.id.sButton1).performClick();
        waitFor(() -> !choices.isShowing());
        assertEquals("Mobile Legends 172 Diamond sedang kosong, silakan pilih item lain", ShadowToast.getTextOfLatestToast());
        assertTrue(lastTransaction().has("product_choices"));
    }
}
