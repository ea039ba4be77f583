/*
 * Robolectric tests for the in-app web screen, which is opened with a url extra. Pages on the fake
 * server's own host load through its autologin endpoint. Other hosts and unknown schemes go to
 * outside apps, and links to pages the app has its own screen for start that screen. The other
 * tests reach into the WebView's shadow to call its client, chrome client, download listener and
 * JavaScript bridge directly. They then check the started intents, or the last javascript: url the
 * screen loaded to fill a field on the page.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.signaltronik.R;

import barcode.BarcodeResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class WebViewActivityTest extends AppTest {

    /**
     * A page on the fake server's host and port, which the screen treats as its own site.
     */
    private static final String PROMO = "http://127.0.0.1:18080/promo/pln";

    /**
     * Builds through setup with the url extra. No session is set here, so tests that need a
     * signed-in load call signIn first.
     */
    private static WebViewActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void aSitePageOpensSignedInThroughAutoLogin() throws Exception {
        signIn("budi", "tok-budi-1");
        WebViewActivity activity = open(PROMO);

        // The first url loaded is the autologin endpoint, with the page as its redirect parameter.
        // browse from the base class fetches it, and the page itself must then answer with a 200
        // status line and its content.
        String loaded = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:18080/api/v2/autologin"));
        assertEquals(PROMO, Uri.parse(loaded).getQueryParameter("redirect"));
        // the server signs the page in and sends it on to the page
        assertEquals(PROMO, browse(loaded));
        String page = browse(PROMO);
        assertTrue(page, page.startsWith("200 ") && page.contains("Token PLN promo"));
    }

    @Test
    public void anotherSiteOpensInTheBrowser() {
        WebViewActivity activity = open("https://example.com/help");

        // An outside host is handed to ACTION_VIEW with the same url, and the screen finishes at
        // once.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aHostThatOnlyLooksLikeTheSiteOpensInTheBrowser() {
        // The host starts with www- and goes on with the site's host, so it would pass a loose
        // prefix or suffix match. The screen must still send it out, both when it is followed as a
        // link and when it is the starting url.
        String other = "http://www-127.0.0.1:18080/promo/pulsa";
        WebViewActivity activity = open(PROMO);
        WebView page = activity.findViewById(R.id.webView);

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, other));
        assertEquals(other, shadowOf(activity).getNextStartedActivity().getDataString());
        WebViewActivity opened = open(other);
        assertEquals(other, shadowOf(opened).getNextStartedActivity().getDataString());
        assertTrue(opened.isFinishing());
    }

    @Test
    public void aLinkNoAppOpensLeavesTheScreenRunning() {
        WebViewActivity activity = open(PROMO);
        WebView page = activity.findViewById(R.id.webView);
        // checkActivities(true) makes startActivity throw when no app matches, so the
        // custom-scheme link has no handler. The client must still report the link handled, and no
        // exception may escape.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "whatsapp://send?phone=6281234567890"));
    }

    @Test
    public void aLinkToAPageTheAppHasOpensItsScreen() {
        WebViewActivity activity = open(PROMO);
        WebView page = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // A site page with no screen of its own loads in place, so the override returns false. The
        // faq path starts FaqActivity and closes this screen.
        assertFalse(client.shouldOverrideUrlLoading(page, "http://127.0.0.1:18080/promo/pulsa"));
        assertTrue(client.shouldOverrideUrlLoading(page, "http://127.0.0.1:18080/faq"));
        assertEquals(FaqActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedPageShowsTheErrorAndReloads() {
        WebViewActivity activity = open(PROMO);
        WebView page = activity.findViewById(R.id.webView);
        // An HTTP error for the main frame shows the error layout and its message. The refresh
        // button then calls reload once. The response argument is null here.
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, request(PROMO, true), null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(activity.getString(R.string.webview_error_message), ((TextView) activity.findViewById(R.id.message)).getText().toString());
        activity.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void aMissingPictureOnThePageShowsNoError() {
        WebViewActivity activity = open(PROMO);
        WebView page = activity.findViewById(R.id.webView);
        // A failed request that is not for the main frame, such as an icon, leaves the error
        // layout hidden.
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, request("http://127.0.0.1:18080/favicon.ico", false), null);

        assertEquals(View.GONE, activity.findViewById(R.id.errorLayout).getVisibility());
    }

    /** A request the page makes: for the page itself (mainFrame), or for a picture in it. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    @Test
    public void onlyTheSitesOwnPagesGetTheCamera() {
        WebViewActivity activity = open(PROMO);
        WebChromeClient chrome = shadowOf((WebView) activity.findViewById(R.id.webView)).getWebChromeClient();

        // Only the site's own origin is granted video capture; an origin on another host is
        // denied.
        assertEquals("granted", askForCamera(chrome, "http://127.0.0.1:18080/"));
        assertEquals("denied", askForCamera(chrome, "https://example.com/"));
    }

    /** What a page of origin gets when it asks for the camera. */
    private static String askForCamera(WebChromeClient chrome, String origin) {
        // The one-element array lets the anonymous request record which of its methods was called.
        // It stays null if the chrome client neither grants nor denies before returning.
        String[] answer = {null};
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "granted"; }
            @Override public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    /** Calls a method of the page's window.w38s object, as the page's script would. */
    private static void callBridge(WebViewActivity activity, String method, String inputId) throws Exception {
        // The bridge is fetched from the WebView's shadow under the name it was registered with.
        // The method is found by reflection with one String argument, the id of the page field to
        // fill. idle then runs whatever the bridge posted to the main thread.
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("w38s");
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, inputId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastScript(WebViewActivity activity) {
        // The screen answers the page by loading a javascript: url, so the last loaded url is the
        // script it sent most recently.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** The phone's contacts: one number, under row id 7. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query with the requested columns and adds the number only when the first
         * selection argument is 7. args must hold at least one value, or this throws.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("7".equals(args[0])) cursor.addRow(new Object[]{"+62 812-3456-7890"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPickedContactFillsThePageField() throws Exception {
        // The fake is registered under the contacts authority before the screen opens, and the
        // picked uri ends in row id 7. The page must receive "+62 812-3456-7890" as 081234567890,
        // with the leading +62 replaced by 0 and the spaces and dashes dropped.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        WebViewActivity activity = open(PROMO);
        callBridge(activity, "pickContact", "phone");

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));

        String script = lastScript(activity);
        assertTrue(script, script.startsWith("javascript:") && script.contains("\"phone\"") && script.contains("\"081234567890\""));
    }

    @Test
    public void aPickedDateFillsThePageField() throws Exception {
        WebViewActivity activity = open(PROMO);
        callBridge(activity, "showCalendar", "date");

        // The calendar's change listener sits privately inside its delegate, so it is read by
        // reflection and called directly. Months are zero-based, so month 2, day 5 must reach the
        // page as 05-03 followed by the year, and the dialog must be dismissed afterwards.
        CalendarView calendar = findCalendar(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        Object delegate = ReflectionHelpers.getField(calendar, "mDelegate");
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
        listener.onSelectedDayChange(calendar, 2026, 2, 5);

        String script = lastScript(activity);
        assertTrue(script, script.contains("\"date\"") && script.contains("\"05-03-2026\""));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Depth-first search of the view tree that returns the first CalendarView found, or null when
     * there is none.
     */
    private static CalendarView findCalendar(View view) {
        if (view instanceof CalendarView) return (CalendarView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CalendarView found = findCalendar(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aScannedBarcodeFillsThePageField() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebViewActivity activity = open(PROMO);
        callBridge(activity, "scanBarcode", "meter");
        // the camera opens on CameraHandlerThread, then the preview is laid out in the sheet
        waitFor(() -> activity.scannerView != null && activity.scannerView.getChildCount() > 0);

        // handleResult is called directly with a decoded value, as the scanner would call it. The
        // screen must then clear scannerView and send the text to the meter field.
        activity.handleResult(new BarcodeResult(new Result("123456789012", null, null, null)));
        waitFor(() -> activity.scannerView == null);
        String script = lastScript(activity);
        assertTrue(script, script.contains("\"meter\"") && script.contains("\"123456789012\""));
    }

    @Test
    public void aDownloadIsHandedToAnotherApp() {
        WebViewActivity activity = open(PROMO);
        WebView page = activity.findViewById(R.id.webView);
        // A download is passed on as ACTION_VIEW of the file url; the screen does not fetch the
        // file itself.
        shadowOf(page).getDownloadListener().onDownloadStart("http://127.0.0.1:18080/files/receipt.pdf", "WebView", "", "application/pdf", 10);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18080/files/receipt.pdf", view.getDataString());
    }

    @Test
    public void thePageFileChooserGetsThePickedFile() {
        WebViewActivity activity = open(PROMO);
        WebView page = activity.findViewById(R.id.webView);
        // chosen holds what the page's callback receives. The chooser is started for a result, and
        // RESULT_OK with a data uri must deliver exactly that one uri.
        Uri[][] chosen = new Uri[1][];
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen[0] = uris, imagePicker());

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);
    }

    @Test
    public void aCancelledFileChooserGivesThePageNoFile() {
        WebViewActivity activity = open(PROMO);
        WebView page = activity.findViewById(R.id.webView);
        // chosen starts as an empty array, so the null check proves the callback ran and that a
        // cancelled pick passes null.
        Uri[][] chosen = {new Uri[0]};
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen[0] = uris, imagePicker());

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    /**
     * Params for picking a single image. createIntent gives an ACTION_GET_CONTENT intent typed for
     * images.
     */
    private static WebChromeClient.FileChooserParams imagePicker() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    @Test
    public void backGoesBackThroughThePageBeforeClosing() {
        // With two history entries, the first back press goes back inside the WebView and keeps
        // the screen open. The test expects the second press to finish the screen.
        WebViewActivity activity = open(PROMO);
        WebView page = activity.findViewById(R.id.webView);
        shadowOf(page).pushEntryToHistory(PROMO);
        shadowOf(page).pushEntryToHistory("http://127.0.0.1:18080/promo/pulsa");

        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
