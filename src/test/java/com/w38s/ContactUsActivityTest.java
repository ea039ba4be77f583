/*
 * Tests the contact form. With a TransactionInfo extra it shows the transaction and sends a
 * complaint tied to its id. Without one, the tests check the local message-length rule and the
 * server's refusal when no one is signed in. Results are read from the stub's feedback array.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import models.TransactionInfo;

public class ContactUsActivityTest extends AppTest {

    private ContactUsActivity open(TransactionInfo transaction) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactUsActivity.class);
        // A null transaction leaves the extra off, giving the plain contact form.
        if (transaction != null) intent.putExtra("transaction", transaction);
        return Robolectric.buildActivity(ContactUsActivity.class, intent).setup().get();
    }

    private static void write(ContactUsActivity activity, String message) {
        ((TextView) activity.findViewById(R.id.message)).setText(message);
        // Types the message and taps send in one step.
        activity.findViewById(R.id.button).performClick();
    }

    @Test
    public void sendsAMessageAboutATransaction() throws Exception {
        // Registers Picasso's content provider, which initialises Picasso for the transaction
        // image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        signIn("budi", "tok-budi-1");
        TransactionInfo transaction = new TransactionInfo();
        transaction.setId(1001);
        transaction.setImage("http://127.0.0.1:9/assets/pulsa.png");
        transaction.setProductName("Pulsa");
        transaction.setVoucherName("Telkomsel 10.000");
        transaction.setStatus("Sukses");
        ContactUsActivity activity = open(transaction);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.transactionLayout).getVisibility());
        assertEquals("Sukses", ((TextView) activity.findViewById(R.id.status)).getText().toString());

        write(activity, "My number was charged twice");
        JSONArray feedback = server.state().getJSONArray("feedback");
        waitFor(activity::isFinishing);
        // The stored message carries a prefix with transaction id 1001 before the typed text.
        assertEquals("Komplain Transaksi ID: 1001 > My number was charged twice", feedback.getJSONObject(0).getString("message"));
    }

    @Test
    public void aShortMessageIsNotSent() {
        ContactUsActivity activity = open(null);
        // Two characters is under the five-character minimum, so nothing is sent and the screen
        // stays open.
        write(activity, "Hi");
        assertEquals("Write at least 5 characters.", ((TextInputLayout) activity.findViewById(R.id.messageLayout)).getError().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theServersRefusalIsShown() throws Exception {
        // There is no signIn here, so the server refuses the message and stores nothing.
        ContactUsActivity activity = open(null);
        write(activity, "Where is my order?");
        waitFor(() -> dialogMessage() != null);
        assertEquals("Please log in again", dialogMessage());
        assertTrue(server.state().getJSONArray("feedback").length() == 0);
    }
}
