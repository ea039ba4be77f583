/*
 * Robolectric tests drive the transactions list screen. Before each test, the server's
 * transactions are replaced with three rows for two users, and the screen is opened signed in as
 * one of them. The tests wait for the first tab's fragment to load its RecyclerView. They check
 * that only the signed-in user's rows show, that a row opens its details, and that a product
 * search narrows the list and marks the toolbar badge. They also check that the image toggle saves
 * to the session and relaunches, that an empty answer shows a note, and that without a session the
 * screen sends the user to login.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

public class TransactionsActivityTest extends AppTest {

    /**
     * Builds one server-side transaction row. The status text follows the two flags: success wins
     * over waiting, and neither gives the failed status. The price text is made from the id, so id
     * 3 gives "Rp 3.500". The voucher id reuses the transaction id.
     */
    private static JSONObject transaction(int id, String user, String product, String voucher, String customer, String date,
                                          boolean success, boolean waiting) throws Exception {
        return new JSONObject().put("id", id).put("user", user).put("image", "")
                .put("product", new JSONObject().put("id", product).put("name", product))
                .put("voucher", new JSONObject().put("id", id).put("name", voucher))
                .put("customer_id", customer).put("price_str", "Rp " + id + ".500").put("date", date)
                .put("status", success ? "Sukses" : waiting ? "Menunggu Pembayaran" : "Gagal")
                .put("is_success", success).put("is_in_process", false).put("is_waiting_payment", waiting);
    }

    /**
     * Registers Picasso's content provider so Picasso has a context when the rows load images. It
     * then seeds ids 1 and 3 for the signed-in user and id 2 for another user.
     */
    @Before
    public void seedTransactions() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        server.state().put("transactions", new JSONArray()
                .put(transaction(1, "budi", "pulsa", "Pulsa 5.000", "081234567890", "2026-11-29 08:30", true, false))
                .put(transaction(2, "sari", "pulsa", "Pulsa 10.000", "085712345678", "2026-11-30 08:30", true, false))
                .put(transaction(3, "budi", "pln", "PLN 20.000", "123456789012", "2026-12-05 10:00", false, true)));
    }

    /**
     * Signs in before building, since without a session the screen finishes and opens login (see
     * the last test).
     */
    private TransactionsActivity open(Intent intent) {
        signIn("budi", "tok-budi-1");
        return Robolectric.buildActivity(TransactionsActivity.class, intent).setup().get();
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), TransactionsActivity.class);
    }

    /**
     * Returns null until the fragment tagged f0 and its view exist, so callers poll through
     * waitFor instead of reading it once.
     */
    private static View tab(TransactionsActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("f0");
        return fragment == null ? null : fragment.getView();
    }

    private static RecyclerView list(TransactionsActivity activity) {
        return tab(activity) == null ? null : tab(activity).findViewById(R.id.recyclerView);
    }

    /**
     * The holder at that adapter position must already be laid out, or
     * findViewHolderForAdapterPosition returns null and this throws.
     */
    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheUsersTransactionsAndOpensOne() throws Exception {
        TransactionsActivity activity = open(intent());
        // Two rows, not three, because the other user's transaction 2 is left out. The later-dated
        // id 3 is at position 0, and tapping position 1 starts details with id 1.
        waitFor(() -> list(activity) != null && list(activity).getAdapter().getItemCount() == 2);

        RecyclerView list = list(activity);
        assertEquals("PLN 20.000", row(list, 0, R.id.product));
        assertEquals("Menunggu Pembayaran", row(list, 0, R.id.status));
        assertEquals("081234567890", row(list, 1, R.id.customerId));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("id", 0));
    }

    @Test
    public void theSearchNarrowsByProductAndShowsItsBadge() throws Exception {
        // The s_key and s_name extras start the screen already filtered. Waiting for the progress
        // layout to hide means loading has ended, after which only the one matching row remains
        // and the search action view shows its badge.
        TransactionsActivity activity = open(intent().putExtra("s_key", "pln").putExtra("s_name", "pln"));
        waitFor(() -> list(activity) != null && tab(activity).findViewById(R.id.progressLayout).getVisibility() == View.GONE);

        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("PLN 20.000", row(list(activity), 0, R.id.product));
        View search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView();
        assertEquals(View.VISIBLE, search.findViewById(R.id.badge).getVisibility());
    }

    @Test
    public void aFilteredProductSuggestionSearchesThatProduct() throws Exception {
        session().saveProducts(server.state().getJSONArray("categories"));
        TransactionsActivity activity = open(intent());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView().performClick();
        // idle runs the posted work that shows the search sheet, so getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        AutoCompleteTextView product = sheet.findViewById(R.id.sProduk);

        product.setText("Dona");
        waitFor(() -> product.getAdapter().getCount() == 1);
        product.showDropDown();
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        sheet.findViewById(R.id.sButton1).performClick();

        assertEquals("donasi", shadowOf(activity).getNextStartedActivity().getStringExtra("s_key"));
    }

    @Test
    public void theImageToggleHidesImagesAndRelaunches() throws Exception {
        TransactionsActivity activity = open(intent());
        waitFor(() -> list(activity) != null && list(activity).getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, list(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).getVisibility());

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(activity.getString(R.string.hide_images), menu.getItem(1).getTitle().toString());
        ((MenuBuilder) menu).performItemAction(menu.getItem(1), 0);
        assertFalse(session().isShowImages());
        assertEquals(activity.getString(R.string.image_hidden), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(TransactionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noTransactionsShowsTheNote() throws Exception {
        // An empty transactions array gives an empty adapter and makes the tab show layoutInfo.
        server.state().put("transactions", new JSONArray());
        TransactionsActivity activity = open(intent());
        waitFor(() -> tab(activity) != null && tab(activity).findViewById(R.id.layoutInfo).getVisibility() == View.VISIBLE);
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void withoutASessionItOpensLogin() {
        // Only create runs, with no sign-in. The screen finishes and starts LoginActivity straight
        // away.
        TransactionsActivity activity = Robolectric.buildActivity(TransactionsActivity.class, intent()).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
