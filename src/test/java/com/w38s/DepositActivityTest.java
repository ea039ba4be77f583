/*
 * Tests the deposit flow. DepositActivity loads payment methods and history from the stub, and a
 * deposit with an amount and a method leads to DepositDetailsActivity with the new id. That screen
 * then fetches and shows the transfer details. A missing method is caught on the form, while
 * amount limits are enforced by the server.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DepositActivityTest extends AppTest {

    private DepositActivity open() throws Exception {
        signIn("budi", "tok-budi-1");
        DepositActivity activity = Robolectric.buildActivity(DepositActivity.class).setup().get();
        // Methods arrive from the server, and no method can be picked until the dropdown has an
        // adapter.
        waitFor(() -> ((AutoCompleteTextView) activity.findViewById(R.id.method)).getAdapter() != null);
        return activity;
    }

    private static String text(DepositDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void makesADepositAndShowsWhatToTransfer() throws Exception {
        DepositActivity activity = open();
        // The stub already holds two deposits, shown as two history rows.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.history)).getChildCount());
        ((EditText) activity.findViewById(R.id.amount)).setText("20000");
        AutoCompleteTextView method = activity.findViewById(R.id.method);
        assertEquals("Transfer BCA", method.getAdapter().getItem(0));
        // Calls the item listener directly, which picks position 0 without opening the popup.
        method.getOnItemClickListener().onItemClick(null, null, 0, 0);
        activity.findViewById(R.id.button).performClick();
        waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        // Two deposits already exist, so the new one is expected as id 3.
        assertEquals(3, next.getIntExtra("id", 0));
        DepositDetailsActivity details = Robolectric.buildActivity(DepositDetailsActivity.class, next).setup().get();
        waitFor(() -> details.findViewById(R.id.details).getVisibility() == View.VISIBLE);
        // The details screen is expected to show Rp 20.103, not the 20000 typed.
        assertEquals("Rp 20.103", text(details, R.id.amount));
        assertEquals("1234567890", text(details, R.id.account));
        assertEquals(View.VISIBLE, details.findViewById(R.id.transferHelp).getVisibility());
    }

    @Test
    public void aMissingMethodIsMarkedAndASmallAmountRefused() throws Exception {
        DepositActivity activity = open();
        ((EditText) activity.findViewById(R.id.amount)).setText("500");
        // With no method chosen, the form marks the method field and sends nothing, so no dialog
        // appears.
        activity.findViewById(R.id.button).performClick();
        TextInputLayout method = (TextInputLayout) activity.findViewById(R.id.method).getParent().getParent();
        assertEquals(activity.getString(R.string.error_deposit_method), method.getError().toString());
        assertNull(dialogMessage());

        ((AutoCompleteTextView) activity.findViewById(R.id.method)).getOnItemClickListener().onItemClick(null, null, 1, 1);
        // With a method picked, 500 reaches the server. The server refuses it with a range message
        // and the deposit count stays at two.
        activity.findViewById(R.id.button).performClick();
        waitFor(() -> dialogMessage() != null && dialogMessage().startsWith("The amount must be between"));
        assertEquals(2, server.state().getJSONArray("deposits").length());
    }

    @Test
    public void anUnknownDepositIsReported() throws Exception {
        signIn("budi", "tok-budi-1");
        // Id 99 does not exist in the stub, so the details stay hidden and a not-found dialog
        // appears.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DepositDetailsActivity.class).putExtra("id", 99);
        DepositDetailsActivity details = Robolectric.buildActivity(DepositDetailsActivity.class, intent).setup().get();
        waitFor(() -> "Deposit not found".equals(dialogMessage()));
        assertEquals(View.GONE, details.findViewById(R.id.details).getVisibility());
    }
}
