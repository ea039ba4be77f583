/*
 * Drives the notifications screen, a ViewPager2 with the all tab at position 0 and the unread tab
 * at position 1, against the server's notifications array. The ViewPager2 fragment adapter tags
 * each page fragment "f" plus its item id, which by default is the position, and the tab and list
 * helpers look them up that way. Both helpers return null until the fragment and its view exist,
 * so every wait checks for null first. After menu actions, tests compare the adapter's rows with
 * the server's stored entries, found by id.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.signaltronik.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.adapter.NotificationsAdapter;

public class NotificationsActivityTest extends AppTest {

    private static View tab(NotificationsActivity activity, int position) {
        // The result is null when the page fragment has not been created yet or has no view.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("f" + position);
        return fragment == null ? null : fragment.getView();
    }

    private static RecyclerView list(NotificationsActivity activity, int position) {
        View view = tab(activity, position);
        return view == null ? null : view.findViewById(R.id.recyclerView);
    }

    /**
     * A linear search by id that returns null when no entry has that id, which the delete test
     * uses to confirm removal.
     */
    private static JSONObject stored(JSONArray notifications, int id) throws Exception {
        for (int i = 0; i < notifications.length(); i++) {
            if (notifications.getJSONObject(i).getInt("id") == id) return notifications.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void pagesTabsAndOpensAnUnreadRowMarkingItRead() throws Exception {
        // A page size of 2 makes the four notifications arrive over two requests, so reaching a
        // count of 4 proves the second page loaded.
        server.state().put("notifications_page_size", 2);
        signIn("budi", "tok-budi-1");
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // budi's four notifications come in two pages, newest first
        waitFor(() -> list(activity, 0) != null && list(activity, 0).getAdapter().getItemCount() == 4);
        RecyclerView all = list(activity, 0);
        NotificationsAdapter adapter = (NotificationsAdapter) all.getAdapter();
        // Rows are newest first, so row 0 is the unread notification with id 4.
        assertEquals("Holiday promo", adapter.getItem(0).getTitle());
        assertFalse(adapter.getItem(0).isRead());

        // Opening an unread row shows a dialog with its title and time, and marks it read both in
        // the adapter and in the server's array.
        all.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Holiday promo", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("2026-12-05 09:00", ((TextView) dialog.findViewById(R.id.subtitle)).getText().toString());
        waitFor(() -> adapter.getItem(0).isRead());
        assertTrue(stored(server.state().getJSONArray("notifications"), 4).getBoolean("is_already_read"));

        // The negative button opens the notification's link. Idling the looper lets the click's
        // posted work run before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(page.getStringExtra("url").endsWith("/blog/holiday-hours"));

        // the unread tab now holds only notification 3
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Once id 4 is read, the unread tab holds only id 3.
        waitFor(() -> list(activity, 1) != null && list(activity, 1).getAdapter().getItemCount() == 1);
        assertEquals(3, ((NotificationsAdapter) list(activity, 1).getAdapter()).getItem(0).getId());
    }

    @Test
    public void rotatingKeepsTheAllTab() throws Exception {
        signIn("budi", "tok-budi-1");
        ActivityController<NotificationsActivity> controller = Robolectric.buildActivity(NotificationsActivity.class).setup();
        waitFor(() -> list(controller.get(), 0) != null && list(controller.get(), 0).getAdapter().getItemCount() == 4);
        // recreate destroys and rebuilds the activity as a configuration change does, so the
        // restored all tab has to load all four rows again.
        controller.recreate();
        // the re-created "all" tab lists budi's four notifications, read and unread
        waitFor(() -> list(controller.get(), 0) != null && list(controller.get(), 0).getAdapter().getItemCount() == 4);
    }

    @Test
    public void markAllAsReadRestartsTheScreen() throws Exception {
        signIn("budi", "tok-budi-1");
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        waitFor(() -> list(activity, 0) != null && list(activity, 0).getAdapter().getItemCount() == 4);

        // Marking all as read finishes the screen, starts it again and sets the flag on stored ids
        // 3 and 4. Stored id 5 keeps its false flag.
        shadowOf(activity).clickMenuItem(R.id.mark_as_read);
        waitFor(activity::isFinishing);
        assertEquals("All notifications marked as read", ShadowToast.getTextOfLatestToast());
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        JSONArray stored = server.state().getJSONArray("notifications");
        assertTrue(stored(stored, 3).getBoolean("is_already_read") && stored(stored, 4).getBoolean("is_already_read"));
        assertFalse(stored(stored, 5).getBoolean("is_already_read"));
    }

    @Test
    public void deletesTheReadOnes() throws Exception {
        signIn("budi", "tok-budi-1");
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        waitFor(() -> list(activity, 0) != null && list(activity, 0).getAdapter().getItemCount() == 4);

        shadowOf(activity).clickMenuItem(R.id.delete_all);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete dialog comes with the already-read option preselected. Confirming removes ids
        // 1 and 2 from the server while id 3 stays.
        assertTrue(((android.widget.RadioButton) dialog.findViewById(R.id.already_read)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Notifications deleted", ShadowToast.getTextOfLatestToast());
        JSONArray stored = server.state().getJSONArray("notifications");
        assertNull(stored(stored, 1));
        assertNull(stored(stored, 2));
        assertEquals("budi", stored(stored, 3).getString("user"));
    }

    @Test
    public void anEndedSessionShowsTheServersMessage() throws Exception {
        signIn("budi", "tok-budi-1");
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        waitFor(() -> list(activity, 0) != null && list(activity, 0).getAdapter().getItemCount() == 4);
        // Changing the server's stored token for the first user leaves the app's token stale, so
        // the next request is refused. The refusal shows in a dialog and the screen stays open.
        server.state().getJSONArray("users").getJSONObject(0).put("token", "tok-budi-2");

        shadowOf(activity).clickMenuItem(R.id.mark_as_read);
        waitFor(() -> "Your session has ended, please log in again".equals(dialogMessage()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEmptyTabShowsItsNote() throws Exception {
        // With no notifications at all, the all tab hides its progress layout, shows the info
        // layout, lists nothing and raises no dialog.
        server.state().put("notifications", new JSONArray());
        signIn("budi", "tok-budi-1");
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        waitFor(() -> tab(activity, 0) != null && tab(activity, 0).findViewById(R.id.progressLayout).getVisibility() == View.GONE);

        assertEquals(View.VISIBLE, tab(activity, 0).findViewById(R.id.layoutInfo).getVisibility());
        assertEquals(0, list(activity, 0).getAdapter().getItemCount());
        assertNull(dialogMessage());
    }
}
