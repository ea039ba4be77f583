/*
 * Tests how StartupActivity routes after launch. With a signed-in session and a saved push token,
 * it loads startup data and opens Home, a notification's transaction, verification, or a PIN pad
 * first. It sends a forgotten PIN, a refused session or a signed-out user to Login, and an
 * unreachable server with no saved data to Exit. Tests peek at the next started activity so that
 * repeated checks still see it, and they run the main looper where the activity works
 * asynchronously.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.signaltronik.R;
import com.squareup.picasso.PicassoProvider;
import com.w38s.services.W38sService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import in.arjsna.passcodeview.PassCodeView;

public class StartupActivityTest extends AppTest {

    /**
     * A null intent is passed by most tests, and Robolectric then supplies a default launch
     * intent.
     */
    private StartupActivity start(Intent intent) {
        return Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
    }

    /** Signed in, with the push token of an earlier start (so Firebase is not asked again). */
    private void signedIn() {
        signIn("budi", "tok-budi-1");
        // The last test leaves the token unset and so goes through the Firebase request path.
        session().saveToken("fcm-token-1");
    }

    private static Intent next() {
        // Peeking rather than taking leaves the intent queued, so next() and nextScreen() can be
        // called several times for the same start.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private static String nextScreen() {
        return next() == null ? null : next().getComponent().getClassName();
    }

    @Test
    public void loadsTheStartupDataAndOpensHome() throws Exception {
        signedIn();
        start(null);
        waitFor(() -> next() != null);

        assertEquals(HomeActivity.class.getName(), nextScreen());
        assertTrue(next().getBooleanExtra("startup", false));
        // Startup stores five regional entries from the server state, and the loop below checks
        // that later starts keep this count.
        assertEquals(5, session().getRegionalResults().size());
        assertEquals("#F5F5F5", session().getBackgroundColor());
        // Besides opening Home, startup also starts W38sService, checked here through the next
        // started service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(W38sService.class.getName(), service.getComponent().getClassName());

        // later starts do not ask for the list again, and keep it
        for (int i = 0; i < 2; i++) {
            // Clearing the queue makes each wait below see only the intent from the new start, not
            // one left from the earlier start.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            start(null);
            waitFor(() -> next() != null);
        }
        assertEquals(5, session().getRegionalResults().size());
    }

    @Test
    public void showsTheServerSplashBeforeHome() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Adding an image to splash_screen makes the activity load a splash image through Picasso,
        // which is why Picasso's content provider is set up first in this test.
        server.state().getJSONObject("splash_screen").getJSONArray("images").put(new JSONObject()
                .put("width", 720).put("height", 1280).put("image_url", "http://127.0.0.1:18080/images/splash.png"));
        signedIn();
        StartupActivity activity = start(null);
        // Picasso hands its results over after a short delay on its own looper: let time pass
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.findViewById(R.id.splashLayout).getVisibility() == View.VISIBLE;
        });

        // While the splash is visible nothing has been started yet. Three more seconds of looper
        // time then lead to Home, so the splash holds Home back for no more than that.
        assertNull(next());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(HomeActivity.class.getName(), nextScreen());
    }

    @Test
    public void notificationOpensItsTransaction() throws Exception {
        signedIn();
        // The notification carries transaction_id as the string "15", and the assertion reads it
        // back as the int extra "id", so startup converts the value when it forwards it.
        start(new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class).putExtra("transaction_id", "15"));
        waitFor(() -> next() != null);

        assertEquals(TransactionDetailsActivity.class.getName(), nextScreen());
        assertEquals(15, next().getIntExtra("id", 0));
    }

    @Test
    public void pinUnlocksOnlyWithTheRightDigits() throws Exception {
        signedIn();
        // A stored "pin" preference puts the PIN pad in front of Home.
        session().getPreferences().edit().putString("pin", "1234").commit();
        StartupActivity activity = start(null);
        PassCodeView pad = activity.findViewById(R.id.pass_code_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pinLayout).getVisibility());

        // Six wrong digits are entered against a four-digit PIN. After a second of looper time no
        // screen has started and the pad is still showing.
        PhoneVerificationActivityTest.type(pad, "999999");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(next());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pinLayout).getVisibility());

        PhoneVerificationActivityTest.type(pad, "1234");
        waitFor(() -> next() != null);
        assertEquals(HomeActivity.class.getName(), nextScreen());
    }

    @Test
    public void forgotPinOffersToLogInAgain() throws Exception {
        signedIn();
        session().getPreferences().edit().putString("pin", "1234").commit();
        StartupActivity activity = start(null);
        activity.findViewById(R.id.forgot_pin).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.reset_pin_message), dialogMessage());

        // Confirming the dialog both opens Login and finishes the startup screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedSessionOffersToLogInAgain() throws Exception {
        // The "expired-token" session is expected to be refused. The session-ended dialog then
        // appears, and its button leads to Login.
        signIn("budi", "expired-token");
        session().saveToken("fcm-token-1");
        start(null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("Your session has ended, please log in again", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void unverifiedAccountIsSentToVerification() throws Exception {
        // With verified_users_only set in the server state, the signed-in account is routed to
        // VerificationsActivity, and the reason is shown in a toast.
        server.state().put("verified_users_only", true);
        signedIn();
        start(null);
        waitFor(() -> next() != null);

        assertEquals(VerificationsActivity.class.getName(), nextScreen());
        assertEquals("Please verify your account before you shop", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerWithoutSavedDataOffersOnlyExit() throws Exception {
        signedIn();
        // Stopping the server before the start leaves no startup data saved. The error dialog then
        // hides R.id.button, and its close button leads to ExitActivity.
        server.stop();
        start(null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals(View.GONE, dialog.findViewById(R.id.button).getVisibility());
        dialog.findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ExitActivity.class.getName(), nextScreen());
    }

    @Test
    public void signedOutGoesToLoginOnceFirebaseAnswers() throws Exception {
        // no push token yet: Firebase is asked; offline it fails, and startup goes on
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            Robolectric.setupContentProvider(FirebaseInitProvider.class);
            StartupActivity activity = start(null);
            waitFor(() -> next() != null);

            assertEquals(LoginActivity.class.getName(), nextScreen());
            assertTrue(activity.isFinishing());
            // The failed Firebase request leaves the stored token empty, yet startup still reaches
            // Login and finishes.
            assertEquals("", session().getFcmToken());
        } finally {
            // The proxy properties are process-wide, and Firebase was initialised here, so both
            // are reset even when an assertion fails, to keep them out of later tests.
            FirebaseApp.clearInstancesForTest();
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
