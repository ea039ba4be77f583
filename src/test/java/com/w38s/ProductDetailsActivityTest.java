/*
 * Tests the product-details screen, which can be opened with a whole Product or with only an id.
 * open() signs in, stores the server's categories in the session and turns images off before
 * building the screen. It then waits until the progress bar is gone or the activity is finishing,
 * so callers can check both the loaded outcome and the closing outcome. product() builds the
 * Product from the server's own voucher record, so the screen and the server describe the same
 * item.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import com.signaltronik.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import models.Product;
import util.DatabaseHelper;

public class ProductDetailsActivityTest extends AppTest {

    private ProductDetailsActivity open(Intent intent) throws Exception {
        signIn("sari", "tok-sari-1");
        session().saveProducts(server.state().getJSONArray("categories"));
        session().setShowImages(false);
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        // Waiting on either condition lets the closing cases return instead of timing out on a
        // progress bar that never hides.
        waitFor(() -> activity.isFinishing() || activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(ProductDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent product(int voucherId) throws Exception {
        JSONArray vouchers = server.state().getJSONArray("vouchers");
        JSONObject voucher = null;
        // The loop has no upper bound and stops only when the id is found. A voucherId missing
        // from the list makes getJSONObject throw past the last index instead of returning null.
        for (int i = 0; voucher == null; i++) {
            if (vouchers.getJSONObject(i).getInt("id") == voucherId) voucher = vouchers.getJSONObject(i);
        }
        return new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class)
                .putExtra("productModel", Product.fromJson(voucher));
    }

    @Test
    public void showsTheProductThenItsDetailsAndItsSalesAndReviews() throws Exception {
        ProductDetailsActivity activity = open(product(101));
        assertEquals("Pulsa", text(activity, R.id.productName));
        assertEquals("Rp 10.500", text(activity, R.id.price));
        assertEquals("1", text(activity, R.id.sold));
        assertEquals("2", text(activity, R.id.review));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.description).getVisibility());

        // Tapping the reviews count opens a sheet whose adapter fills with the two reviews. The
        // sheet is dismissed before the sold count opens its own list of one sale.
        activity.findViewById(R.id.layoutReview).performClick();
        waitFor(() -> activity.reviewAdapter.getItemCount() == 2);
        activity.bottomSheet.dismiss();
        activity.findViewById(R.id.layoutSold).performClick();
        waitFor(() -> activity.transactionAdapter.getItemCount() == 1);
    }

    @Test
    public void theHeartAddsAndRemovesTheFavorite() throws Exception {
        ProductDetailsActivity activity = open(product(101));
        View heart = activity.findViewById(R.id.buttonFavorite);
        heart.performClick();
        // Each tap toggles a row in the local favorites table: after the first tap there is one
        // row for voucher 101, and after the second the whole table is empty.
        assertEquals(1, DatabaseUtils.queryNumEntries(new DatabaseHelper(activity).getReadableDatabase(), "favorites", "voucher_id=101", null));
        heart.performClick();
        assertEquals(0, DatabaseUtils.queryNumEntries(new DatabaseHelper(activity).getReadableDatabase(), "favorites"));
    }

    @Test
    public void anIdAloneIsFetchedAndAnUnknownOneCloses() throws Exception {
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("id", 301);
        ProductDetailsActivity activity = open(byId);
        assertEquals("Token PLN 20.000", text(activity, R.id.voucher));

        // A copy of the same intent with 999, an id no voucher has, is expected to leave the
        // screen finishing.
        assertTrue(open(new Intent(byId).putExtra("id", 999)).isFinishing());
    }

    @Test
    public void noProductCloses() throws Exception {
        // An intent with neither a product nor an id is also a closing case.
        assertTrue(open(new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class)).isFinishing());
    }
}
