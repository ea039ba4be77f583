/*
 * Opening the screen while signed in should make the stub send an email code, announced in a
 * toast. The test reads that code from the stub's state and types it into the pass code view. It
 * then expects the activity to finish and the user to be marked email-verified.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EmailVerificationActivityTest extends AppTest {

    @Test
    public void loadsTheStateAndVerifiesTheEmail() throws Exception {
        signIn("budi", "tok-budi-1");
        EmailVerificationActivity activity = Robolectric.buildActivity(EmailVerificationActivity.class).setup().get();
        waitFor(() -> "A verification code was sent to budi@example.com".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Enter the 5-digit code we sent to budi@example.com", ((TextView) activity.findViewById(R.id.message)).getText().toString());

        // The code is taken from the server state, so the test needs no fixed value.
        String code = server.state().getJSONObject("verification_codes").getJSONObject("budi").getString("email");
        PhoneVerificationActivityTest.type(activity.findViewById(R.id.pass_code_view), code);
        waitFor(activity::isFinishing);
        assertEquals("Your email has been verified", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().getJSONArray("users").getJSONObject(0).getBoolean("email_verified"));
    }
}
