/*
 * Tests TosActivity. It loads the terms text into a WebView, and when the text is empty it opens
 * the site's terms page in WebViewActivity and finishes. It shows a refused session in an alert
 * with the progress hidden, and it restarts itself on pull-to-refresh.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class TosActivityTest extends AppTest {

    @Test
    public void theTermsAreShownInThePage() throws Exception {
        TosActivity activity = Robolectric.buildActivity(TosActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.webView);
        // The terms arrive as HTML data through loadDataWithBaseURL, not as a URL load, so the
        // check reads the data string recorded by the shadow.
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);

        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Balance cannot be withdrawn as cash."));
    }

    @Test
    public void emptyTermsOpenTheSitePageInstead() throws Exception {
        // An empty terms_of_service in the server state is the case that sends the user to the web
        // page instead.
        server.state().put("terms_of_service", "");
        TosActivity activity = Robolectric.buildActivity(TosActivity.class).setup().get();
        waitFor(activity::isFinishing);

        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The URL is the server's address followed by /tos.
        assertEquals("http://127.0.0.1:18080/tos", page.getStringExtra("url"));
    }

    @Test
    public void aRefusalIsShownInAnAlert() throws Exception {
        signIn("budi", "expired-token");
        TosActivity activity = Robolectric.buildActivity(TosActivity.class).setup().get();
        waitFor(() -> "Your session has ended, please log in again".equals(dialogMessage()));

        // After the refusal, the progress layout is hidden, so the alert is not left over a
        // spinner.
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsTheTerms() {
        TosActivity activity = Robolectric.buildActivity(TosActivity.class).setup().get();
        // SwipeRefreshLayout exposes no public way to trigger its listener, so the test reads the
        // private mListener field by reflection and calls it directly.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(activity.findViewById(R.id.swipeRefreshLayout), "mListener");
        pull.onRefresh();

        // A refresh starts a new TosActivity and finishes this one, instead of reloading the page
        // in place.
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(TosActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
