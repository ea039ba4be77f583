/*
 * Tests the login screen against the test server. logIn fills both fields and taps the button.
 * next peeks at the application's next started intent without consuming it, so repeated checks see
 * the same intent. A success restarts the app at StartupActivity and stores the name and token in
 * the session, while a refusal leaves the token empty. A short username fails locally, and one
 * account must also pass a code sheet whose code is read from the server's state.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.arjsna.passcodeview.PassCodeView;

public class LoginActivityTest extends AppTest {

    private LoginActivity logIn(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button).performClick();
        return activity;
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    @Test
    public void signsInAndRestartsTheApp() throws Exception {
        LoginActivity activity = logIn("budi", "rahasia1");
        waitFor(() -> next() != null);

        assertEquals(StartupActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("budi", session().getUsername());
        assertEquals("tok-budi-1", session().getToken());
    }

    @Test
    public void wrongPasswordIsShownInAnAlert() throws Exception {
        logIn("budi", "salah123");
        waitFor(() -> dialogMessage() != null);

        assertEquals("Wrong username or password", dialogMessage());
        // After a refused login the session token stays the empty string.
        assertEquals("", session().getToken());
    }

    @Test
    public void tooShortUsernameIsNotSent() {
        LoginActivity activity = logIn("bu", "rahasia1");
        // The error is set on the TextInputLayout, two parents up from the EditText, and no dialog
        // is shown.
        TextInputLayout layout = (TextInputLayout) activity.findViewById(R.id.username).getParent().getParent();

        assertEquals(activity.getString(R.string.error_username_length), layout.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void asksForTheCodeSentBySmsAndRetriesAWrongOne() throws Exception {
        LoginActivity activity = logIn("sari", "rahasia2");
        // The code sheet is the latest dialog that holds the pass code view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pass_code_view) != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The phone number appears masked in the sheet's message.
        assertEquals("Enter the verification code we sent to 0857****5678.",
                ((TextView) sheet.findViewById(R.id.message)).getText().toString());

        // The expected code is taken from the server's state for this account. The wrong guess is
        // built to differ from it: "11111" when the code is "00000", otherwise "00000".
        String code = server.state().getJSONObject("login_otps").getString("sari");
        PassCodeView pad = sheet.findViewById(R.id.pass_code_view);
        PhoneVerificationActivityTest.type(pad, code.equals("00000") ? "11111" : "00000");
        waitFor(() -> activity.getString(R.string.wrong_otp_code).equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code only shows a toast and starts nothing, so the same pad can be typed into
        // again.
        assertNull(next());

        PhoneVerificationActivityTest.type(pad, code);
        waitFor(() -> next() != null);
        assertEquals(StartupActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("tok-sari-1", session().getToken());
        // The right code closes the sheet, restarts at StartupActivity and stores this account's
        // own token.
        assertFalse(sheet.isShowing());
    }
}
