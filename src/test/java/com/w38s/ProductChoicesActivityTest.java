/*
 * Tests the product-choices screen under Robolectric. Each test builds the screen from an intent
 * that carries a title and a bracketed list of twelve voucher ids. The tests then check paging,
 * the shimmer placeholder and the hand-off to product details. Loading runs against the test
 * server, so assertions wait through waitFor instead of checking at once.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import models.Product;

public class ProductChoicesActivityTest extends AppTest {

    private ProductChoicesActivity open() {
        session().setShowImages(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductChoicesActivity.class)
                .putExtra("title", "Pilihan").putExtra("product", "[101, 102, 103, 104, 201, 301, 302, 401, 402, 501, 502, 601]");
        return Robolectric.buildActivity(ProductChoicesActivity.class, intent).setup().get();
    }

    @Test
    public void pagesOfTenLoadAsTheListScrollsAndATapOpensTheProduct() throws Exception {
        ProductChoicesActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 10 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.shimmer).getVisibility());

        NestedScrollView scrollView = activity.findViewById(R.id.nestedScrollView);
        // Scrolls the outer view to its last position (content height minus the viewport height),
        // which is expected to request the second page.
        scrollView.scrollTo(0, scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight());
        // The two remaining ids bring the count to 12, and the loading flag must be cleared so the
        // page has finished.
        waitFor(() -> list.getAdapter().getItemCount() == 12 && !activity.loading);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(101, ((Product) details.getSerializableExtra("productModel")).getVoucherId());
    }

    @Test
    public void aFailedFirstPageStopsTheShimmerAndAlerts() throws Exception {
        // Stopping the server before the screen is built makes the very first page fail.
        server.stop();
        ProductChoicesActivity activity = open();
        waitFor(() -> dialogMessage() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.shimmer).getVisibility());
    }
}
