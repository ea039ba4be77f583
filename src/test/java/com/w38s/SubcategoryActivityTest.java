/*
 * Tests where SubcategoryActivity rows lead. A category with children opens another
 * SubcategoryActivity, and a leaf opens OrderActivity with its key and provider id. A row linked
 * to another category opens OrderActivity for that category's key. The category tree comes from
 * the server state stored in the session.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import models.Category;

public class SubcategoryActivityTest extends AppTest {

    /**
     * Builds a fresh activity for the intent, waits for the row at the position to be bound,
     * clicks it and returns the started intent. getNextStartedActivity removes that intent from
     * the queue, so each tap sees only its own.
     */
    private Intent tap(Intent intent, int position) throws Exception {
        SubcategoryActivity activity = Robolectric.buildActivity(SubcategoryActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static int position(ArrayList<Category> categories, String key) {
        // Linear search for the first category with the key. If none matches, get() runs past the
        // end and throws, which fails the test.
        int i = 0;
        while (!categories.get(i).getKey().equals(key)) i++;
        return i;
    }

    @Test
    public void rowsOpenTheNextLevelTheOrderScreenOrTheLinkedCategory() throws Exception {
        session().saveProducts(server.state().getJSONArray("categories"));
        ArrayList<Category> categories = session().getCategories();
        Intent top = new Intent(RuntimeEnvironment.getApplication(), SubcategoryActivity.class)
                .putExtra("title", "Semua").putExtra("categories", categories);

        Intent games = tap(top, position(categories, "game"));
        assertEquals(SubcategoryActivity.class.getName(), games.getComponent().getClassName());
        // Going one level deeper passes the animation extra "left".
        assertEquals("left", games.getStringExtra("animation"));
        Intent freeFire = tap(games, 0);
        assertEquals(OrderActivity.class.getName(), freeFire.getComponent().getClassName());
        assertEquals("game", freeFire.getStringExtra("key"));
        assertEquals(21, freeFire.getIntExtra("provider_id", 0));

        Intent bills = tap(top, position(categories, "tagihan"));
        // Row 1 of the bills level is expected to open OrderActivity with the key "pln" from its
        // linked category, not the bills key.
        Intent linked = tap(bills, 1);
        assertEquals(OrderActivity.class.getName(), linked.getComponent().getClassName());
        assertEquals("pln", linked.getStringExtra("key"));
    }
}
