/*
 * Robolectric tests for the verifications screen. Signed in, it loads from the fake server and
 * shows the email, the ktpInfo note and a success icon. Its home button starts the startup screen
 * with FLAG_ACTIVITY_CLEAR_TASK set. With the server stopped, an error dialog appears and the
 * verification layout stays gone.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VerificationsActivityTest extends AppTest {

    @Test
    public void showsVerifiedItemsAndGoesHome() throws Exception {
        signIn("sari", "tok-sari-1");
        VerificationsActivity activity = Robolectric.buildActivity(VerificationsActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.verificationLayout).getVisibility() == View.VISIBLE);

        assertEquals("sari@example.com", ((TextView) activity.findViewById(R.id.email)).getText().toString());
        assertEquals("Not required", ((TextView) activity.findViewById(R.id.ktpInfo)).getText().toString());
        // getCreatedFromResId reports which drawable resource the icon was built from, so the
        // check is on the resource id and not on pixels.
        assertEquals(R.drawable.ic_check_circle_success_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.chevron2)).getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.buttonHome).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void anUnreachableServerIsToldAndNothingShows() throws Exception {
        server.stop();
        signIn("sari", "tok-sari-1");
        VerificationsActivity activity = Robolectric.buildActivity(VerificationsActivity.class).setup().get();
        // dialogMessage comes from the base class. It is polled until an error message is on
        // screen, and only then is the hidden layout checked.
        waitFor(() -> dialogMessage() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.verificationLayout).getVisibility());
    }
}
