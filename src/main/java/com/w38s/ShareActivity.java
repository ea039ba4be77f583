/*
 * Builds a receipt image from intent data. onCreate reads the header, footer, price, logo flag and
 * PrintDocument, fills the receipt layout, and posts a capture to run after layout.
 * captureAndFinish draws the content view into a bitmap, saveImage writes it as a PNG, and the
 * activity finishes with the image URI as its result. On Android 10 and later the image goes to
 * MediaStore in a Pictures subfolder named after the package. Earlier versions write a file in an
 * external-storage folder of the same name.
 */
package com.w38s;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.signaltronik.R;

import models.PrintDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import util.ToastHelper;

/**
 * Transaction receipt capture.
 *
 * Fills the receipt layout from the intent extras, renders it to a Bitmap,
 * saves it as a PNG and returns RESULT_OK with the "image_uri" extra.
 */
public class ShareActivity extends Activity {

    // Intent inputs
    String header;
    String footer;
    /**
     * Used as the saved image's display name or file name.
     */
    String fileName;
    /**
     * From the "harga" extra; it replaces every {HARGA} placeholder in item values.
     */
    String price;
    /**
     * False when the extra is absent, which hides the logo.
     */
    boolean printLogo;
    PrintDocument transaction;

    // ── Capture and finish ────────────────────────────────────────────────────

    private void captureAndFinish(LinearLayout content) {
        // The bitmap is sized from the laid-out view, so this must run after layout; a zero width
        // or height makes createBitmap throw.
        content.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(
                content.getWidth(),
                content.getHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        content.draw(canvas);
        content.setDrawingCacheEnabled(false);

        Uri uri = saveImage(fileName, bitmap);

        Intent resultIntent = new Intent();
        // Nothing saved (null): the caller gets a cancelled result and no picture.
        if (uri != null) resultIntent.putExtra("image_uri", uri.toString());
        setResult(uri != null ? RESULT_OK : RESULT_CANCELED, resultIntent);
        finish();
    }

    // ── Save image to MediaStore (Android 10+) or legacy file ─────────────────

    private Uri saveImage(String name, Bitmap bmp) {
        // Stays null on any failure, which gives the caller a cancelled result.
        Uri uri = null;
        FileOutputStream outputStream = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            contentValues.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" + getPackageName()
            );

            // insert can return null; then nothing is written and null is returned.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri != null) {
                try {
                    outputStream = (FileOutputStream) resolver.openOutputStream(uri);
                    if (outputStream != null) {
                        // Written at quality 100; PNG is lossless, so the quality value does not
                        // change the output.
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            @SuppressWarnings("deprecation")
            File dir = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName());
            @SuppressWarnings("deprecation")
            File file = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/" + name);

            // Fails early with a toast when the folder is missing and cannot be created; mkdir
            // creates only the last path segment.
            if (!dir.exists() && !dir.mkdir()) {
                ToastHelper.make(getApplicationContext(), "Gagal membuat direktori.", Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                return null;
            }

            // An earlier file with the same name is replaced.
            if (file.exists()) file.delete();
            try {
                outputStream = new FileOutputStream(file);
                // The returned URI is the plain file path parsed as a URI, with no file scheme.
                uri = Uri.parse(file.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (outputStream != null && uri != null) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return uri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ── Read Intent extras ────────────────────────────────────────────────
        header = getIntent().getStringExtra("header");
        footer = getIntent().getStringExtra("footer");
        fileName = getIntent().getStringExtra("file_name");
        price = getIntent().getStringExtra("harga");
        printLogo = getIntent().getBooleanExtra("print_logo", false);
        // Serializable PrintDocument under "data"; required, because its fields are read directly
        // below.
        transaction = (PrintDocument) getIntent().getSerializableExtra("data");

        // ── Inflate the content-only layout ──────────────────────────────────
        setContentView(R.layout.transaction_details_share);

        // ── Populate fields ───────────────────────────────────────────────────

        if (!printLogo) findViewById(R.id.logo).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.header)).setText(header);
        ((TextView) findViewById(R.id.date)).setText(transaction.getDate());
        ((TextView) findViewById(R.id.title)).setText(transaction.getTitle());

        // Subtitle
        if (transaction.getSubtitle() != null && !transaction.getSubtitle().isEmpty()) {
            ((TextView) findViewById(R.id.subtitle)).setText(transaction.getSubtitle());
        } else {
            findViewById(R.id.subtitle).setVisibility(View.GONE);
        }

        // Body rows — inflate share_list item for each transaction row
        LinearLayout body = findViewById(R.id.body);
        // Each item is a pair: index 0 is the label and index 1 the value, with {HARGA} replaced
        // by the price. For example, "Rp {HARGA}" with price "10.000" shows "Rp 10.000".
        for (int i = 0; i < transaction.getItems().size(); i++) {
            View row = View.inflate(this, R.layout.share_list, null);
            ((TextView) row.findViewById(R.id.text)).setText(transaction.getItems().get(i)[0]);
            ((TextView) row.findViewById(R.id.text2)).setText(transaction.getItems().get(i)[1].replace("{HARGA}", price));
            body.addView(row);
        }

        // Serial number
        if (!transaction.getSerialNumber().isEmpty()) {
            ((TextView) findViewById(R.id.serialNumberLabel)).setText(transaction.getSerialLabel());
            ((TextView) findViewById(R.id.sn)).setText(transaction.getSerialNumber());
        } else {
            // Hide the row that contains serialNumberLabel
            ((LinearLayout) findViewById(R.id.serialNumberLabel).getParent()).setVisibility(View.GONE);
        }

        // Footer
        if (!footer.isEmpty()) {
            ((TextView) findViewById(R.id.footer)).setText(footer);
        } else {
            // An empty footer hides its view instead of leaving a blank line.
            findViewById(R.id.footer).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.message)).setText(transaction.getMessage());

        // ── Capture after first layout pass ───────────────────────────────────
        LinearLayout content = findViewById(R.id.content);
        // Posting defers the capture until after the first layout pass, when the view has a real
        // size; the activity then finishes right after saving.
        content.post(() -> captureAndFinish(content));
    }
}
