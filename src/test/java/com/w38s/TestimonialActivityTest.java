/*
 * Tests TestimonialActivity's paged list. The first load shows at least four items, with the
 * signed-in user's own entry on the highlight colour and the others on white. Scrolling to the
 * bottom loads page 2, bringing the list to six items. An empty list shows no items and no alert.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TestimonialActivityTest extends AppTest {

    @Test
    public void loadsPagesAndMarksTheUsersOwn() throws Exception {
        signIn("sari", "tok-sari-1");
        TestimonialActivity activity = Robolectric.buildActivity(TestimonialActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() >= 4);

        View second = list.findViewHolderForAdapterPosition(1).itemView;
        // The name line joins the name and a masked phone number with a middle dot, keeping the
        // first four and last four digits.
        assertEquals("Sari Dewi · 0857****5678", ((TextView) second.findViewById(R.id.name)).getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.highlight), ((ColorDrawable) second.getBackground()).getColor());
        assertEquals(ContextCompat.getColor(activity, R.color.white),
                ((ColorDrawable) list.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());

        NestedScrollView scrollView = activity.findViewById(R.id.nestedScrollView);
        // Scrolling so that the content's bottom meets the viewport's bottom is what triggers the
        // next page load.
        scrollView.scrollTo(0, scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight());
        // Waiting on loading as well as on the count ensures currentPage is read only after the
        // request has finished.
        waitFor(() -> list.getAdapter().getItemCount() == 6 && !activity.loading);
        assertEquals(2, activity.currentPage);
    }

    @Test
    public void emptyListShowsNoItemsAndNoError() throws Exception {
        server.state().put("testimonials", new JSONArray());
        TestimonialActivity activity = Robolectric.buildActivity(TestimonialActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);

        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // dialogMessage() returning null means no alert was shown for the empty result.
        assertNull(dialogMessage());
    }
}
