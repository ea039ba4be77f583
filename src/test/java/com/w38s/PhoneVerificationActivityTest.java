/*
 * Verifies the phone number through its card on the verifications screen, typing codes on the
 * PassCodeView pad by finding and clicking its digit keys. The real code is read from the server's
 * stored verification codes, so a wrong code can be typed first and then the right one. The card
 * list is then resumed to see the verified mark. A user whose phone is already verified has the
 * screen closed at once.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import in.arjsna.passcodeview.PassCodeView;

public class PhoneVerificationActivityTest extends AppTest {

    /** Presses the pad's keys, one digit after another. */
    static void type(PassCodeView pad, String code) {
        // Each character is clicked as its own key, so the code must hold only digits shown on the
        // pad; a missing key gives a NullPointerException.
        for (char digit : code.toCharArray()) {
            key(pad, String.valueOf(digit)).performClick();
        }
    }

    /**
     * Searches depth-first from the given view for a clickable TextView whose text equals the
     * label, returning the first match or null.
     */
    private static View key(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.hasOnClickListeners()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = key(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void verifiesThePhoneFromItsCardAfterAWrongCode() throws Exception {
        signIn("budi", "tok-budi-1");
        ActivityController<VerificationsActivity> cards = Robolectric.buildActivity(VerificationsActivity.class).setup();
        VerificationsActivity list = cards.get();
        waitFor(() -> list.findViewById(R.id.verificationLayout).getVisibility() == View.VISIBLE);
        // The phone card starts as Required, and tapping it starts the verification screen, whose
        // intent is launched next.
        assertEquals("Required", ((TextView) list.findViewById(R.id.phoneNumberInfo)).getText().toString());
        list.findViewById(R.id.phoneNumberCard).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();

        PhoneVerificationActivity activity = Robolectric.buildActivity(PhoneVerificationActivity.class, next).setup().get();
        // Opening the screen sends a code and masks the number in the toast. The full number
        // appears in the message, and resend starts disabled.
        waitFor(() -> "A verification code was sent to 0812****7890".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Enter the 5-digit code we sent to 081234567890", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertFalse(activity.findViewById(R.id.resend).isEnabled());

        // The stored code decides the wrong one: 00000, unless the real code is 00000, in which
        // case 11111, so the first try always differs.
        String code = server.state().getJSONObject("verification_codes").getJSONObject("budi").getString("phone");
        PassCodeView pad = activity.findViewById(R.id.pass_code_view);
        type(pad, code.equals("00000") ? "11111" : "00000");
        waitFor(() -> "The verification code is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        type(pad, code);
        waitFor(activity::isFinishing);
        assertEquals("Your phone number has been verified", ShadowToast.getTextOfLatestToast());

        // After the card list is paused and resumed, the phone card's chevron must turn into the
        // success check icon.
        cards.pause().resume();
        ImageView chevron = list.findViewById(R.id.chevron1);
        waitFor(() -> shadowOf(chevron.getDrawable()).getCreatedFromResId() == R.drawable.ic_check_circle_success_24dp);
    }

    @Test
    public void aVerifiedPhoneClosesTheScreen() throws Exception {
        // The second user is already verified, so the screen closes straight away with its toast.
        signIn("sari", "tok-sari-1");
        PhoneVerificationActivity activity = Robolectric.buildActivity(PhoneVerificationActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertEquals("Your phone number is verified", ShadowToast.getTextOfLatestToast());
    }
}
