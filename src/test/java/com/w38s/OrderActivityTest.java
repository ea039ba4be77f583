/*
 * Drives the order screen through Robolectric against the test server, with the signed-in session
 * seeded from the server's categories. Each test opens the screen through open(), which builds the
 * launch intent from a category key, a provider id and an optional phone, then waits until the
 * list or an alert reflects the server's answer. The tests cover finding the provider from a phone
 * number, search, the image and sort toggles, filling the customer id from a scanned code, and
 * what happens when the server is down or the key is unknown.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.Result;
import com.squareup.picasso.PicassoProvider;
import com.signaltronik.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.order.OrderDialog;
import barcode.BarcodeResult;
import models.Product;

public class OrderActivityTest extends AppTest {

    /**
     * Signs in, makes sure the session holds categories, starts the activity with the given
     * extras, and lets 200 ms of main-looper time pass so posted work runs before the test checks
     * views. The phone is varargs so most callers can leave it out.
     */
    private OrderActivity open(String key, int providerId, String... phone) throws Exception {
        signIn("budi", "tok-budi-1");
        // Categories are saved from the server only when the session has none, so a test that
        // stored its own edited category first, as the scan test does, keeps it.
        if (session().getCategories().isEmpty()) session().saveProducts(server.state().getJSONArray("categories"));
        // Images start off, so a single tap on the image toggle in imagesAndSortOrderToggle turns
        // them on.
        session().setShowImages(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
                .putExtra("key", key).putExtra("provider_id", providerId);
        if (phone.length > 0) intent.putExtra("phone", phone[0]);
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    @Test
    public void thePhoneNumberPicksTheProviderWhoseVouchersOpenAndOrder() throws Exception {
        OrderActivity activity = open("pulsa", 0);
        // The key "pulsa" with provider id 0 leaves the provider to be found. The test waits for
        // three provider names and expects one validator per name.
        waitFor(() -> activity.providerNames.size() == 3);
        assertEquals(3, session().getValidators().length());

        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("0812 3456 7890");
        // The spaced number typed just above must resolve to the expected provider, after which
        // the list holds that provider's two vouchers. The wait also needs row 0 laid out so it
        // can be tapped.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Telkomsel", ((AutoCompleteTextView) activity.findViewById(R.id.provider)).getText().toString());

        // Tapping the row opens the product page with voucher 101, while the row's order button
        // opens the order sheet in place.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(101, ((Product) details.getSerializableExtra("productModel")).getVoucherId());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.order).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof OrderDialog);
    }

    @Test
    public void aGivenPhonePicksItsProviderFromTheServerAndFromTheCache() throws Exception {
        // Both runs happen in one test, so the second activity starts from the session the first
        // one left behind. The provider for the given phone must come out the same either way.
        for (int run = 0; run < 2; run++) {
            OrderActivity activity = open("pulsa", 0, "081234567890");
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            waitFor(() -> list.getAdapter().getItemCount() == 2);
            assertEquals("Telkomsel", ((AutoCompleteTextView) activity.findViewById(R.id.provider)).getText().toString());
        }
    }

    @Test
    public void searchFiltersTheGivenProvidersVouchers() throws Exception {
        // Provider id 1 picks the provider directly, so its two vouchers show without a phone
        // number.
        OrderActivity activity = open("pulsa", 1);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSearch).getVisibility());
        activity.findViewById(R.id.btnSearch).performClick();
        ((EditText) activity.findViewById(R.id.search)).setText("25");
        // Searching "25" narrows the two vouchers to one, voucher 102.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(102, activity.productAdapter.getItem(0).getVoucherId());
    }

    @Test
    public void imagesAndSortOrderToggle() throws Exception {
        // Picasso is set up as a content provider here because turning images on below loads
        // pictures through it.
        Robolectric.setupContentProvider(PicassoProvider.class);
        OrderActivity activity = open("pulsa", 1);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // Images start off from open(), so one tap turns them on. The session records this and the
        // grid shows two columns; the sort tap then switches to price order.
        activity.findViewById(R.id.showHideImage).performClick();
        assertTrue(session().isShowImages());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        activity.findViewById(R.id.sort).performClick();
        assertTrue(session().isSortByPrice());
    }

    @Test
    public void aScannedCodeFillsTheCustomerId() throws Exception {
        // Copies the third server category by reparsing its text, so adding the label leaves the
        // server's own state unchanged. Saving only this one category makes open() skip its
        // reseeding.
        JSONObject pln = new JSONObject(server.state().getJSONArray("categories").getJSONObject(2).toString());
        session().saveProducts(new JSONArray().put(pln.put("customer_id_label", "Nomor Meter (QRCode)")));
        // Camera permission is granted ahead of time so the scanner opens without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        OrderActivity activity = open("pln", 0);
        // The field's grandparent is its TextInputLayout, and tapping that layout's end icon
        // starts the scanner.
        View customerId = activity.findViewById(R.id.customerID);
        ((TextInputLayout) customerId.getParent().getParent()).findViewById(R.id.text_input_end_icon).performClick();
        // the camera opens on CameraHandlerThread, then the preview is laid out in the sheet
        waitFor(() -> activity.scannerView != null && activity.scannerView.getChildCount() > 0);

        // The decoded result is handed straight to the activity, which must close the scanner and
        // put the text into the customer id field.
        activity.handleResult(new BarcodeResult(new Result("123456789012", null, null, null)));
        waitFor(() -> activity.scannerView == null);
        assertEquals("123456789012", ((EditText) customerId).getText().toString());
    }

    @Test
    public void anUnreachableServerIsShownInAnAlert() throws Exception {
        // With the server stopped before the screen opens, the failed load must end in an alert.
        server.stop();
        open("pulsa", 0);
        waitFor(() -> dialogMessage() != null);
    }

    @Test
    public void anUnknownCategoryCloses() throws Exception {
        // An unknown key finishes the activity during setup, before any product adapter is made.
        OrderActivity activity = open("nope", 0);
        assertTrue(activity.isFinishing());
        assertNull(activity.productAdapter);
    }
}
