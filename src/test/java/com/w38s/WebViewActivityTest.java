package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WebViewActivityTest extends AppTest {

    private static final String PROMO = "http://127.0.0.1:18080/promo/pln";

    private static WebViewActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void aSitePageOpensSignedInThroughAutoLogin() {
        signIn("budi", "tok-budi-1");
        WebViewActivity activity = open(PROMO);

        String loaded = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:18080/api/v2/autologin"));
        assertEquals(PROMO, Uri.parse(loaded).getQueryParameter("redirect"));
    }

    @Test
    public void anotherSiteOpensInTheBrowser() {
        WebViewActivity activity = open("https://example.com/help");

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLinkToAPageTheAppHasOpensItsScreen() {
        WebViewActivity activity = open(PROMO);
        WebView page = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(page).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(page, "http://127.0.0.1:18080/promo/pulsa"));
        assertTrue(client.shouldOverrideUrlLoading(page, "http://127.0.0.1:18080/faq"));
        assertEquals(FaqActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedPageShowsTheErrorAndReloads() {
        WebViewActivity activity = open(PROMO);
        WebView page = activity.findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, null, null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(activity.getString(R.string.webview_error_message), ((TextView) activity.findViewById(R.id.message)).getText().toString());
        activity.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }
}
