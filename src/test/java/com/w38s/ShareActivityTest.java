package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        receipt.setBody(new ArrayList<>(Arrays.asList(new String[]{"Product", "Telkomsel 10.000"}, new String[]{"Price", "{HARGA}"})));
        receipt.setSnLabel("Serial number");
        receipt.setSnValue("4120 8812 3301 0001");
        receipt.setFooter("Thank you for your transaction");
        // MediaStore's first new row; its stream is a file here
        File png = File.createTempFile("receipt", ".png");
        Uri saved = Uri.parse("content://media/external/images/media/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(saved, new FileOutputStream(png));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("file_name", "Transaction details-1001.png").putExtra("header", "KIOS BUDI").putExtra("footer", "")
                .putExtra("harga", "Rp 12.000").putExtra("print_logo", false).putExtra("data", receipt);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        waitFor(activity::isFinishing);

        LinearLayout body = activity.findViewById(R.id.body);
        assertEquals("Rp 12.000", ((TextView) body.getChildAt(1).findViewById(R.id.text2)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.footer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logo).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(saved.toString(), shadowOf(activity).getResultIntent().getStringExtra("image_uri"));
        assertTrue(png.length() > 0);
    }
}
