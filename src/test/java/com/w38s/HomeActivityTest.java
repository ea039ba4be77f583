/*
 * Drives the home screen against the test server, whose account data and main page layout fill the
 * header, the drawer and a column of section views inside the pages layout. openSignedIn signs in
 * and sets the privacy flag before the activity is built. settle advances the main looper's fake
 * clock between polls so that work posted with a delay gets to run. Sections are read by index
 * once the pages layout holds five children. Some tests first change the server state, for example
 * to clear the popup or empty the main page. The sheet and shown helpers search every dialog shown
 * so far for one that is still showing.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.RecyclerView;

import app.order.OrderDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.signaltronik.R;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import models.Product;

public class HomeActivityTest extends AppTest {

    @Before
    public void picasso() {
        // the banners load through Picasso, as the app's provider sets it up
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * setup drives the activity through create, start and resume with the given intent before
     * returning it.
     */
    private HomeActivity open(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private HomeActivity openSignedIn(boolean policyAccepted) {
        signIn("budi", "tok-budi-1");
        // The preference records whether the policy must still be shown, so it is stored as the
        // inverse of policyAccepted. Passing true therefore skips the sheet.
        session().getPreferences().edit().putBoolean("show_privacy_policy", !policyAccepted).apply();
        return open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    /** Like waitFor, with the main looper's clock moving on (the product row shows 400 ms late). */
    private void settle(BooleanSupplier condition) throws InterruptedException {
        // Each poll first idles the main looper for 100 ms of fake time, so delayed handlers such
        // as the product row's run. A plain poll would leave them queued.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static BottomSheetDialog sheet() {
        // ShadowDialog keeps every dialog shown during the test, including dismissed ones, so only
        // one still showing counts. The method returns null when none is showing, which tests use
        // to check that a sheet has closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof BottomSheetDialog && dialog.isShowing()) return (BottomSheetDialog) dialog;
        }
        return null;
    }

    private static boolean shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only showing dialogs are searched, through the platform message view, and a dialog
            // without that view is skipped.
            TextView text = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (text != null && message.equals(text.getText().toString())) return true;
        }
        return false;
    }

    @Test
    public void headerBalanceBadgeAndServerLinksComeFromTheAccount() throws Exception {
        HomeActivity activity = openSignedIn(true);
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The checks wait until the drawer holds twelve items before reading the header, the
        // balance title and the badge.
        settle(() -> drawer.size() == 12);

        assertEquals("Budi Santoso", activity.nameText.getText().toString());
        assertEquals("budi@example.com", activity.emailText.getText().toString());
        assertEquals("Rp 150.000", activity.topMenu.findItem(R.id.navt_saldo).getTitle().toString());
        BottomNavigationView top = activity.findViewById(R.id.navigation_top);
        // The notifications tab of the top bar carries a badge numbered 2 from the account data.
        assertEquals(2, top.getBadge(R.id.navt_notifikasi).getNumber());
        // Drawer item 10 is a server-supplied link. Invoking it starts SMActivity, and that start
        // is read from the application's shadow rather than the activity's.
        assertEquals("Send money", drawer.getItem(10).getTitle().toString());

        // the server's link to a page the app has a screen for opens that screen
        ((MenuItemImpl) drawer.getItem(10)).invoke();
        assertEquals(SMActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyPolicyIsAgreedToOnce() throws Exception {
        HomeActivity activity = openSignedIn(false);
        // With policyAccepted false the preference is true, so the policy sheet comes up with the
        // page loaded as data.
        settle(() -> sheet() != null);

        WebView page = sheet().findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("We never sell them"));
        Button agree = sheet().findViewById(R.id.agree);
        // Agree stays disabled until the WebView reports a finished load, which the shadow
        // callback fakes. Clicking agree then stores false and dismisses the sheet.
        assertFalse(agree.isEnabled());
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        agree.performClick();
        assertFalse(session().getPreferences().getBoolean("show_privacy_policy", true));
        assertNull(sheet());
    }

    @Test
    public void mainPageSectionsAreBuiltFromTheServer() throws Exception {
        HomeActivity activity = openSignedIn(true);
        LinearLayout pages = activity.findViewById(R.id.pages);
        // Five section views are expected. The server's layout is also kept in the session, where
        // the marquee section type shows up.
        settle(() -> pages.getChildCount() == 5);
        assertTrue(session().getMainPage().contains("text_marquee"));

        // Index 3 is a horizontal product row and index 4 a product list; their item counts are 11
        // and 4.
        RecyclerView row = pages.getChildAt(3).findViewById(R.id.recyclerView);
        RecyclerView list = pages.getChildAt(4).findViewById(R.id.recyclerView);
        // ten cards of the eleven products, then "See all"
        settle(() -> row.getAdapter().getItemCount() == 11 && list.getAdapter().getItemCount() == 4
                && row.findViewHolderForAdapterPosition(0) != null);
        // Tapping the first card starts ProductDetailsActivity with the Product passed as the
        // serializable "productModel" extra, here with id 101.
        row.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(101, ((Product) details.getSerializableExtra("productModel")).getId());
    }

    @Test
    public void aCategoryOpensItsOrderScreenAlsoFromTheFullSheet() throws Exception {
        HomeActivity activity = openSignedIn(true);
        LinearLayout pages = activity.findViewById(R.id.pages);
        settle(() -> pages.getChildCount() == 5);
        // Section 2 is the category grid. Waiting for position 7 makes sure all eight cells have
        // view holders before any is clicked.
        RecyclerView grid = pages.getChildAt(2).findViewById(R.id.recyclerView);
        settle(() -> grid.findViewHolderForAdapterPosition(7) != null);

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A category without subcategories starts its order screen directly, with the category key
        // in the "key" extra.
        assertEquals("pulsa", shadowOf(activity).getNextStartedActivity().getStringExtra("key"));

        // a category with subcategories lists them first
        grid.findViewHolderForAdapterPosition(4).itemView.performClick();
        // The started intent is fed into a real SubcategoryActivity so that its first row can be
        // tapped; that row starts the order screen for "plnpasca".
        SubcategoryActivity bills = Robolectric.buildActivity(SubcategoryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView rows = bills.findViewById(R.id.recyclerView);
        settle(() -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("plnpasca", shadowOf(activity).getNextStartedActivity().getStringExtra("key"));

        // seven of the nine categories, then "More" opens them all in a sheet
        assertEquals(8, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(7).itemView.performClick();
        settle(() -> sheet() != null);
        RecyclerView all = sheet().findViewById(R.id.recyclerView);
        settle(() -> all.getAdapter().getItemCount() == 9 && all.findViewHolderForAdapterPosition(8) != null);
        // Tapping the sheet's last category opens OrderActivity for "donasi" and closes the sheet.
        all.findViewHolderForAdapterPosition(8).itemView.performClick();
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("donasi", order.getStringExtra("key"));
        assertNull(sheet());
    }

    /** The main page's section at index, once the server's sections are built. */
    private View section(HomeActivity activity, int index) throws InterruptedException {
        // Every lookup waits for all five sections, so indexes 0 to 4 always resolve to a view.
        LinearLayout pages = activity.findViewById(R.id.pages);
        settle(() -> pages.getChildCount() == 5);
        return pages.getChildAt(index);
    }

    /**
     * The row holds eleven items, ten product cards plus "See all", and position 0 must be bound
     * before callers click it.
     */
    private RecyclerView productRow(HomeActivity activity) throws InterruptedException {
        RecyclerView row = section(activity, 3).findViewById(R.id.recyclerView);
        settle(() -> row.getAdapter().getItemCount() == 11 && row.findViewHolderForAdapterPosition(0) != null);
        return row;
    }

    @Test
    public void aBannerTapOpensItsUrl() throws Exception {
        HomeActivity activity = openSignedIn(true);
        // The carousel's first child is its inner RecyclerView of banner pages.
        RecyclerView pages = (RecyclerView) ((ViewGroup) section(activity, 0).findViewById(R.id.carouselView)).getChildAt(0);
        settle(() -> pages.findViewHolderForAdapterPosition(0) != null);
        // its picture comes from the server
        ImageView picture = pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView);
        // The check waits until Picasso has decoded the server's banner into a bitmap 64 pixels
        // wide, proving the picture came over the network before the card is clicked.
        settle(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64);
        pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.materialCardView).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The banner's relative link is joined to the server_url resource, giving server_url
        // followed by "promo/pulsa".
        assertEquals(activity.getString(R.string.server_url) + "promo/pulsa", page.getStringExtra("url"));
    }

    @Test
    public void moreOfAProductSectionOpensItsChoices() throws Exception {
        HomeActivity activity = openSignedIn(true);
        RecyclerView row = productRow(activity);
        // Scrolling to position 10 lays out the last item, the "See all" cell, which needs a view
        // holder before it can be clicked.
        row.scrollToPosition(10);
        settle(() -> row.findViewHolderForAdapterPosition(10) != null);
        row.findViewHolderForAdapterPosition(10).itemView.performClick();
        Intent choices = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductChoicesActivity.class.getName(), choices.getComponent().getClassName());
        assertEquals("Popular", choices.getStringExtra("title"));
        // The choices screen receives the section's title and all eleven product ids, in the
        // server's order, as one bracketed list string.
        assertEquals("[101, 201, 301, 501, 502, 601, 602, 701, 801, 102, 103]", choices.getStringExtra("product"));
    }

    @Test
    public void aProductsOrderButtonOpensTheOrderDialog() throws Exception {
        // Clearing the server's popup keeps another dialog from becoming the latest one ahead of
        // the order dialog.
        server.state().put("popup", JSONObject.NULL);
        HomeActivity activity = openSignedIn(true);
        productRow(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buy).performClick();
        settle(() -> ShadowDialog.getLatestDialog() instanceof OrderDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theWebviewExtraOpensThePage() {
        signIn("budi", "tok-budi-1");
        session().getPreferences().edit().putBoolean("show_privacy_policy", false).apply();
        // The "webview" extra "/promo/pln" is joined to server_url without its leading slash. It
        // opens WebViewActivity right during setup and is then removed from the activity's intent.
        HomeActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("webview", "/promo/pln"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(activity.getString(R.string.server_url) + "promo/pln", page.getStringExtra("url"));
        assertFalse(activity.getIntent().hasExtra("webview"));
    }

    @Test
    public void productImagesToggleWhereTheConfigAllowsIt() throws Exception {
        HomeActivity activity = openSignedIn(true);
        RecyclerView row = productRow(activity);
        assertEquals(View.VISIBLE, row.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).getVisibility());
        // The section's toggle turns off the session flag and rebinds the row with its images
        // gone. A second tap turns the flag back on.
        section(activity, 3).findViewById(R.id.showHideImage).performClick();
        settle(() -> row.findViewHolderForAdapterPosition(0) != null
                && row.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).getVisibility() == View.GONE);
        assertFalse(session().isProductImageShown());
        section(activity, 3).findViewById(R.id.showHideImage).performClick();
        assertTrue(session().isProductImageShown());
    }

    @Test
    public void anEmptyMainPageIsReported() throws Exception {
        // An empty main page array, with the popup cleared, makes the screen show a message dialog
        // carrying the fixed text checked below.
        server.state().put("main_page", new JSONArray()).put("popup", JSONObject.NULL);
        openSignedIn(true);
        settle(() -> shown("Tidak ada konten yang ditampilkan."));
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        // With the server stopped the load fails, and the failure is shown in a dialog whose
        // message holds the checked text.
        server.stop();
        openSignedIn(true);
        settle(() -> dialogMessage() != null && dialogMessage().contains("18080"));
    }

    @Test
    public void aPopupFromTheNotificationIsShownOnce() throws Exception {
        server.state().put("popup", JSONObject.NULL);
        signIn("budi", "tok-budi-1");
        session().getPreferences().edit().putBoolean("show_privacy_policy", false).apply();
        // The popup extra is a JSON string with a title and content. Its content is shown in a
        // dialog, and the extra is removed from the intent afterwards.
        HomeActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("popup", new JSONObject().put("title", "Maintenance").put("content", "Back at 10:00").toString()));
        settle(() -> shown("Back at 10:00"));
        assertFalse(activity.getIntent().hasExtra("popup"));
    }

    @Test
    public void drawerPrivacyItemShowsThePolicyWithCloseOnly() throws Exception {
        server.state().put("popup", JSONObject.NULL);
        HomeActivity activity = openSignedIn(true);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navd_privacy, 0);
        settle(() -> sheet() != null);

        // Opened from the drawer, the policy sheet is read-only: disagree is hidden and the agree
        // button is relabeled close.
        assertEquals(View.GONE, sheet().findViewById(R.id.disagree).getVisibility());
        assertEquals(activity.getString(R.string.close), ((Button) sheet().findViewById(R.id.agree)).getText().toString());
    }

    @Test
    public void backTwiceLeavesTheApp() {
        HomeActivity activity = openSignedIn(true);
        // The first back press starts nothing, and a second one starts ExitActivity.
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertEquals(ExitActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void orderFieldPickerOffersTheSavedContacts() {
        HomeActivity activity = openSignedIn(true);
        // Saved contacts sit in the "contact_list" preference as a JSON array. Picking one writes
        // its phone number into the active field in local form: "+62 812-3456-7890" becomes
        // "081234567890", with the country code replaced by a leading 0 and the spaces and dashes
        // dropped.
        session().getPreferences().edit().putString("contact_list", "[{\"name\":\"Ibu\",\"phone\":\"+62 812-3456-7890\"}]").apply();
        TextInputEditText field = new TextInputEditText(activity);
        // The picker fills whichever field was made active before openInputPicker is called.
        activity.setActiveInput(field);
        activity.openInputPicker();

        ListView contacts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        assertEquals("081234567890", field.getText().toString());
    }
}
