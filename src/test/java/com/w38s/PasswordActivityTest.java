/*
 * Checks the password reset screen against the server. submit() opens the screen, types a username
 * or email and taps the button. A known address gets a toast and a return to login, an unknown one
 * gets an alert, and a name that is too short gets an inline error with nothing sent.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PasswordActivityTest extends AppTest {

    /**
     * Builds a fresh activity each time and submits at once, so the result depends only on the
     * given text.
     */
    private PasswordActivity submit(String user) {
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        activity.findViewById(R.id.button).performClick();
        return activity;
    }

    @Test
    public void sendsTheResetLinkAndReturnsToLogin() throws Exception {
        // On success the screen finishes, shows a toast naming the address used, and starts
        // LoginActivity.
        PasswordActivity activity = submit("sari@example.com");
        waitFor(activity::isFinishing);
        assertEquals("A link to reset your password was sent to sari@example.com", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownUserIsReported() throws Exception {
        PasswordActivity activity = submit("nobody");
        waitFor(() -> "No account has that username or email".equals(dialogMessage()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aShortNameIsMarkedAndNotSent() {
        // "bud" is three characters long. The field error is checked right after the tap with no
        // wait, and neither an alert nor a new screen follows.
        PasswordActivity activity = submit("bud");
        TextInputLayout layout = (TextInputLayout) activity.findViewById(R.id.username).getParent().getParent();
        assertEquals(activity.getString(R.string.error_usermail_length), layout.getError().toString());
        assertNull(dialogMessage());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
