/*
 * Tests the registration screen, which shows a terms sheet before the form can be used.
 * openAndAgree() builds the screen and takes the latest dialog as that sheet. It waits until the
 * sheet's web view has loaded either inline HTML or a URL, then fires the page-finished callback
 * by hand so the agree button becomes enabled. Every test calls it first. fill() types the four
 * fields and presses the button, and next() peeks at the started activity without consuming it.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class RegisterActivityTest extends AppTest {

    /**
     * Both fields are set by openAndAgree and read by the test methods that run after it.
     */
    private RegisterActivity activity;
    private Dialog terms;

    /** Opens the screen, waits for the terms sheet to load its page and agrees. */
    private void openAndAgree() throws Exception {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        terms = ShadowDialog.getLatestDialog();
        WebView page = terms.findViewById(R.id.webView);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null || shadowOf(page).getLastLoadedUrl() != null);
        ShadowWebView shadow = shadowOf(page);
        // The page-finished callback is invoked directly, and the agree button is asserted enabled
        // only after that call.
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        assertTrue(terms.findViewById(R.id.agree).isEnabled());
        terms.findViewById(R.id.agree).performClick();
        assertFalse(terms.isShowing());
    }

    private void fill(String username, String email, String phone, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText(phone);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button).performClick();
    }

    private static Intent next() {
        // Peeking leaves the intent queued, so repeated next() calls return the same intent, and
        // null means nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    @Test
    public void registersAndLogsInWithTheNewAccount() throws Exception {
        openAndAgree();
        assertTrue(shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("keep your password and PIN"));
        fill("Andi_1", "andi@example.com", "+62 812-9999-8888", "rahasia9");
        waitFor(() -> next() != null);

        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        // The username typed with capitals is expected back in lower case. The phone typed with a
        // country prefix, spaces and dashes is expected to be stored on the server as a plain
        // local number.
        assertEquals("andi_1", next().getStringExtra("username"));
        assertEquals("rahasia9", next().getStringExtra("password"));
        assertEquals(activity.getString(R.string.registration_successfull), ShadowToast.getTextOfLatestToast());
        JSONArray users = server.state().getJSONArray("users");
        assertEquals("081299998888", users.getJSONObject(users.length() - 1).getString("phone"));
    }

    @Test
    public void takenUsernameIsShownAndTheFormStaysOpen() throws Exception {
        openAndAgree();
        fill("budi", "budi2@example.com", "081200001111", "rahasia9");
        waitFor(() -> dialogMessage() != null);

        // The server refuses a username already in use. Its message is shown, the button stays
        // enabled and no screen is started.
        assertEquals("That username is already taken", dialogMessage());
        assertTrue(activity.findViewById(R.id.button).isEnabled());
        assertNull(next());
    }

    @Test
    public void tooShortPasswordIsNotSent() throws Exception {
        openAndAgree();
        fill("andi_1", "andi@example.com", "081299998888", "abc");
        // The error lives on the TextInputLayout, which is the edit text's grandparent.
        TextInputLayout layout = (TextInputLayout) activity.findViewById(R.id.password).getParent().getParent();

        // A three-character password fails with the length helper text right after the click, with
        // no wait.
        assertEquals(activity.getString(R.string.password_length_helper), layout.getError().toString());
        assertTrue(activity.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void unreachableServerShowsTheBundledTermsThatCanBeAccepted() throws Exception {
        // With the server stopped, the sheet must load the bundled asset page, and openAndAgree
        // still requires that page to be acceptable.
        server.stop();
        openAndAgree();

        assertEquals("file:///android_asset/tos.html", shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
