/*
 * Tests blog paging against the stub. The first page loads two categories and five posts, and
 * scrolling the NestedScrollView to its end asks for the next page. The currentPage, totalPages
 * and loading fields of BlogActivity are read directly to check that a failed page leaves the
 * counters where they were.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BlogActivityTest extends AppTest {

    private static void scrollToBottom(BlogActivity activity) {
        NestedScrollView scrollView = activity.findViewById(R.id.nestedScrollView);
        // The largest scroll offset is the content height minus the viewport height, which puts
        // the view at its bottom.
        scrollView.scrollTo(0, scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight());
    }

    @Test
    public void loadsCategoriesAndPostsThenPagesOnScroll() throws Exception {
        BlogActivity activity = Robolectric.buildActivity(BlogActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() >= 5);

        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
        assertEquals(2, activity.blogAdapter.getCategories().size());
        assertEquals(2, activity.totalPages);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("New payment methods", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("News", ((TextView) first.findViewById(R.id.category)).getText().toString());

        scrollToBottom(activity);
        // Page two adds two posts to the five, so a count of seven with loading cleared means the
        // page finished.
        waitFor(() -> list.getAdapter().getItemCount() == 7 && !activity.loading);
        assertEquals(2, activity.currentPage);
        assertEquals(View.GONE, activity.loadingIndicator.getVisibility());
    }

    @Test
    public void failedPageRollsBackSoTheSamePageIsAskedAgain() throws Exception {
        BlogActivity activity = Robolectric.buildActivity(BlogActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 5);

        server.stop();
        scrollToBottom(activity);
        waitFor(() -> dialogMessage() != null);
        // After the failed request currentPage is still 1 and loading is false, so the next scroll
        // asks for page 2 again.
        assertEquals(1, activity.currentPage);
        assertEquals(false, activity.loading);
        assertEquals(5, list.getAdapter().getItemCount());
        assertNotNull(dialogMessage());
    }
}
