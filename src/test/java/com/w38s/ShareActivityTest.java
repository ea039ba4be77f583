/*
 * Tests that ShareActivity, given a PrintDocument plus header, footer, price and logo extras,
 * draws the receipt, writes it as a PNG through the content resolver and returns the stored
 * image's URI, or ends cancelled when the media store refuses the insert. Each test builds the
 * activity with Robolectric and waits until it finishes on its own. It then checks its views and
 * its result through the activity shadow.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import models.PrintDocument;

public class ShareActivityTest extends AppTest {

    @Test
    public void drawsTheReceiptAndReturnsThePicture() throws Exception {
        PrintDocument receipt = new PrintDocument();
        receipt.setDate("2026-12-01 10:15");
        receipt.setTitle("PROOF OF PURCHASE");
        // The second body row holds the {HARGA} placeholder, and the assertion on the body's
        // second child expects it to show the "harga" extra instead.
        receipt.setBody(new ArrayList<>(Arrays.asList(new String[]{"Product", "Telkomsel 10.000"}, new String[]{"Price", "{HARGA}"})));
        receipt.setSnLabel("Serial number");
        receipt.setSnValue("4120 8812 3301 0001");
        receipt.setFooter("Thank you for your transaction");
        // MediaStore's first new row; its stream is a file here
        File png = File.createTempFile("receipt", ".png");
        // Whatever the activity writes to this URI ends up in the temp file, so the length check
        // at the end shows that the picture was really encoded and written.
        Uri saved = Uri.parse("content://media/external/images/media/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(saved, new FileOutputStream(png));

        // The empty "footer" extra and print_logo set to false are the inputs behind the two GONE
        // assertions below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("file_name", "Transaction details-1001.png").putExtra("header", "KIOS BUDI").putExtra("footer", "")
                .putExtra("harga", "Rp 12.000").putExtra("print_logo", false).putExtra("data", receipt);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The activity saves and finishes without being driven, so the test only polls until it is
        // finishing before reading its state.
        waitFor(activity::isFinishing);

        LinearLayout body = activity.findViewById(R.id.body);
        assertEquals("Rp 12.000", ((TextView) body.getChildAt(1).findViewById(R.id.text2)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.footer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logo).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries the URI as a string under "image_uri", and it must equal the
        // registered URI exactly.
        assertEquals(saved.toString(), shadowOf(activity).getResultIntent().getStringExtra("image_uri"));
        assertTrue(png.length() > 0);
    }

    @Test
    public void aPictureThatCannotBeStoredEndsCancelled() throws Exception {
        // the media store takes no new picture (a full storage, say)
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
            @Override public String getType(Uri uri) { return null; }
            // Returning null from insert is the refusal, and the test expects RESULT_CANCELED
            // rather than a crash or an OK result.
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        PrintDocument receipt = new PrintDocument();
        receipt.setTitle("PROOF OF PURCHASE");
        receipt.setBody(new ArrayList<>(Arrays.asList(new String[][]{{"Price", "{HARGA}"}})));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("file_name", "Transaction details-1001.png").putExtra("header", "KIOS BUDI").putExtra("footer", "")
                .putExtra("harga", "Rp 12.000").putExtra("data", receipt);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
