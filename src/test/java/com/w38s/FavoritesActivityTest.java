/*
 * Exercises the favorites screen against a local favorites table and the test server. The open
 * helper writes rows into the table through DatabaseHelper, closes that connection, signs in, and
 * only then builds the activity, so the rows are there when the screen is created. Other tests
 * drive the options menu, the bottom tabs and a faked swipe gesture. They then read back the
 * adapter count, the table's row count or the session's image flag. Each database check opens its
 * own connection and closes it before asserting.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.signaltronik.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import util.DatabaseHelper;

public class FavoritesActivityTest extends AppTest {

    @Before
    public void picasso() {
        // the product rows load their pictures through Picasso, as the app's provider sets it up
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Each call opens a new helper on the application context, and the caller must close the
     * returned database.
     */
    private static SQLiteDatabase database() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * Each voucher id becomes one favorites row for product "pulsa" with provider 1. With no ids
     * the table stays empty, which the empty-note, tab and image tests rely on.
     */
    private FavoritesActivity open(String token, int... voucherIds) {
        SQLiteDatabase database = database();
        for (int id : voucherIds) {
            ContentValues row = new ContentValues();
            row.put("product_id", "pulsa");
            row.put("provider_id", 1);
            row.put("voucher_id", id);
            database.insert("favorites", null, row);
        }
        // The connection is closed before the activity is built, so the screen works on its own
        // connection.
        database.close();
        signIn("budi", token);
        return Robolectric.buildActivity(FavoritesActivity.class).setup().get();
    }

    @Test
    public void signedOutGoesToLogin() {
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();

        // With no signIn call, creation finishes the screen at once and starts LoginActivity.
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favoritesAreLoadedFromTheServer() throws Exception {
        FavoritesActivity activity = open("tok-budi-1", 101, 301, 501);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Three voucher ids go in and three adapter items are expected once the server answers. By
        // then both the shimmer placeholder and the empty note are hidden.
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        assertEquals(View.GONE, activity.findViewById(R.id.shimmer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void noFavoritesShowsTheNote() {
        FavoritesActivity activity = open("tok-budi-1");

        // With no rows, the note is visible and the scroll view holding the list is gone straight
        // after setup, without any wait.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nestedScrollView).getVisibility());
    }

    @Test
    public void aRefusalIsShownInAnAlert() throws Exception {
        open("expired-token", 101);
        waitFor(() -> "Your session has ended, please log in again".equals(dialogMessage()));
    }

    @Test
    public void deleteAllEmptiesTheListAfterConfirming() {
        FavoritesActivity activity = open("tok-budi-1", 101, 102);
        // RoboMenu is a fake menu. The delete-all item is found by its title text rather than by
        // position and then clicked, which raises the confirm dialog whose positive button does
        // the delete.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(R.string.delete_all).equals(menu.getItem(i).getTitle().toString())) ((RoboMenuItem) menu.getItem(i)).click();
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted delete and toast before the table is counted.
        shadowOf(Looper.getMainLooper()).idle();

        SQLiteDatabase database = database();
        assertEquals(0, DatabaseUtils.queryNumEntries(database, "favorites"));
        database.close();
        assertEquals(activity.getString(R.string.favorites_deleted_all), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBottomTabReplacesThisScreen() {
        FavoritesActivity activity = open("tok-budi-1");
        BottomNavigationView tabs = activity.findViewById(R.id.navigation_bottom);

        // Selecting this screen's own tab starts nothing, while selecting another tab starts that
        // screen and finishes this one.
        tabs.setSelectedItemId(R.id.navb_favorite);
        assertNull(shadowOf(activity).getNextStartedActivity());
        tabs.setSelectedItemId(R.id.navb_transaksi);
        assertEquals(TransactionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Swipes the first row away, as ItemTouchHelper does, and lets the undo bar come up. */
    private RecyclerView swipeFirst(FavoritesActivity activity) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Both seeded rows must be bound, so that position 0 has a view holder to hand to the
        // swipe callback.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The ItemTouchHelper is taken as the list's first item decoration, and its callback is
        // read from the private mCallback field. This lets the swipe be fired directly, with no
        // touch events.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(helper, "mCallback");
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return list;
    }

    /**
     * Counts the favorites rows through a fresh connection, which is closed before returning.
     */
    private static long favoriteRows() {
        SQLiteDatabase database = database();
        long rows = DatabaseUtils.queryNumEntries(database, "favorites");
        database.close();
        return rows;
    }

    @Test
    public void aSwipedFavoriteIsDeletedWhenTheUndoBarCloses() throws Exception {
        FavoritesActivity activity = open("tok-budi-1", 101, 102);
        RecyclerView list = swipeFirst(activity);

        // Right after the swipe the row is gone from the adapter but still in the table (2 rows).
        // Only after 5 more seconds, when the undo bar has closed, is one row deleted, leaving 1.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(2, favoriteRows());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, favoriteRows());
    }

    @Test
    public void undoPutsTheSwipedFavoriteBack() throws Exception {
        FavoritesActivity activity = open("tok-budi-1", 101, 102);
        RecyclerView list = swipeFirst(activity);

        // Tapping the snackbar action before it times out restores the row in the adapter and
        // deletes nothing, so both counts stay at 2.
        activity.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, favoriteRows());
    }

    @Test
    public void hidingImagesSwitchesToTheListAndBack() {
        FavoritesActivity activity = open("tok-budi-1");
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Items are picked by position: index 0 shows images and index 1 hides them. While images
        // are shown, only the hide item is visible.
        RoboMenuItem show = (RoboMenuItem) menu.getItem(0), hide = (RoboMenuItem) menu.getItem(1);
        assertFalse(show.isVisible());

        hide.click();
        // Hiding sets the grid to one span and stores false in the session. Showing goes back to
        // two spans and stores true.
        assertEquals(1, ((GridLayoutManager) activity.recyclerView.getLayoutManager()).getSpanCount());
        assertFalse(session().isShowImages());
        assertTrue(show.isVisible());
        show.click();
        assertEquals(2, ((GridLayoutManager) activity.recyclerView.getLayoutManager()).getSpanCount());
        assertTrue(session().isShowImages());
    }
}
