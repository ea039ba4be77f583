/*
 * Checks the identity card photo flow with only the camera permission granted. Sending before any
 * photo only shows a toast. The camera result is faked by writing a sideways JPEG into the cache
 * file the screen reads and then delivering RESULT_OK. Sending the decoded, upright photo then
 * uploads it, and the screen finishes. Native graphics mode makes the JPEG really encode and
 * decode, which the width check depends on.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.signaltronik.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KtpVerificationActivityTest extends AppTest {

    @Test
    public void asksForAPhotoThenUploadsItUpright() throws Exception {
        signIn("budi", "tok-budi-1");
        // only the camera is allowed: recent Android never grants storage writes
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        KtpVerificationActivity activity = Robolectric.buildActivity(KtpVerificationActivity.class).setup().get();
        // the buttons are wired once my_verification has answered
        waitFor(() -> activity.findViewById(R.id.take).hasOnClickListeners());

        // Before a photo exists, send only shows the toast checked below and finishes nothing.
        activity.findViewById(R.id.send).performClick();
        assertEquals("Silakan ambil foto terlebih dahulu", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.imageView2).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes a 40x20 photo taken sideways into the shared file
        File file = new File(activity.getCacheDir(), "Verifikasi-KTP.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // EXIF orientation 90 makes the screen rotate the 40x20 bitmap on load, so the stored
        // photo is 20 wide and 40 tall.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> activity.photo != null);
        assertEquals(20, activity.photo.getWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());

        activity.findViewById(R.id.send).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Your identity card photo was received and will be reviewed", ShadowToast.getTextOfLatestToast());
        // The server records uploads per user, and a non-zero size shows that image bytes arrived.
        JSONObject upload = server.state().getJSONObject("ktp_uploads").getJSONObject("budi");
        assertTrue(upload.getInt("size") > 0);
    }
}
