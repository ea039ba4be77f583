/*
 * Lets the user photograph a document with the camera, preview it, and upload it as a JPEG in a
 * multipart form. Verification data comes either as an intent extra or from a server fetch, and
 * the capture buttons are wired only once that data parses with a "verifications" object. Each
 * capture writes into a cache file exposed through a FileProvider URI. A background task rotates
 * the image by its EXIF orientation and deletes the file, and the resulting bitmap is held in the
 * photo field, which the send button requires before it uploads.
 */
package com.w38s;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import dialog.LoadingDialog;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.button.MaterialButton;
import com.signaltronik.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import app.order.AlertHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import util.ApiClient;
import util.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class KtpVerificationActivity extends BaseFontActivity {
    /**
     * Set either from the intent extra or from the "results" object of the fetch; bindButtons
     * requires it to hold a "verifications" object.
     */
    JSONObject verificationData;
    SubsamplingScaleImageView imageView;
    MaterialButton sendButton;
    ApiClient apiClient;
    /**
     * Compared in onRequestPermissionsResult so that only the answer to this screen's own camera
     * request opens the camera.
     */
    int permissionRequestCode;
    String[] permissions;
    /**
     * Registered in onCreate with the TakePicture contract; it is launched with photoUri, and its
     * Boolean result goes to onPhotoCaptured.
     */
    ActivityResultLauncher<Uri> cameraLauncher;
    Uri photoUri;
    /**
     * Null until the first capture is processed; onSendClicked refuses to upload while it is null,
     * and each new capture replaces it.
     */
    Bitmap photo;

    public KtpVerificationActivity() {
        permissionRequestCode = 1;
        // Only the camera needs a grant; the photo goes to the app's own cache, which needs no
        // storage permission. The result handler reads the grant at index 0.
        permissions = new String[]{ Manifest.permission.CAMERA };
    }

    /**
     * Decodes the captured file off the main thread, turns it upright by its EXIF orientation,
     * passes it through a PNG round trip and deletes the file. It then hands the bitmap to the
     * callback on the main thread.
     */
    private static class BitmapRotateTask extends AsyncTask<Void, Void, Bitmap> {
        File file;
        BitmapRotateTask.BitmapReadyCallback callback;

        public BitmapRotateTask(File source, BitmapRotateTask.BitmapReadyCallback callback) {
            super();
            this.file = source;
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap photo = BitmapFactory.decodeFile(file.getAbsolutePath());
            try {
                // Detect orientation
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                // Only the three pure rotation values are handled; undefined, normal and mirrored
                // orientations fall through and leave the bitmap as decoded.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        photo = rotateBitmap(photo, 90F);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        photo = rotateBitmap(photo, 180F);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        photo = rotateBitmap(photo, 270F);
                        break;
                    }
                }
            }catch (Exception e){
                // If the EXIF data cannot be read, the error is logged and the unrotated bitmap
                // goes on to compression.
                e.printStackTrace();
            }
            // Compress it
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 50 is ignored; the bytes are decoded
            // back into a new bitmap that replaces the rotated one.
            photo.compress(Bitmap.CompressFormat.PNG, 50, out);
            photo = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
            // Clean up
            file.delete();

            return photo;
        }

        @Override
        protected void onPostExecute(Bitmap photo) {
            super.onPostExecute(photo);
            // onPostExecute runs on the main thread, so the callback may touch views directly.
            callback.onBitmapReady(photo);
        }

        public interface BitmapReadyCallback {
            void onBitmapReady(Bitmap bitmap);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out pair that matches the slide-in played in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ktp_verification_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onToolbarBackClicked);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        apiClient = new ApiClient(this);

        // Without the extra, the data is fetched and the buttons are bound when the response
        // arrives; with it, the buttons are bound at once.
        if(getIntent().getStringExtra("verification_data") == null){
            this.fetchVerification();
        }else{
            try{
                this.verificationData = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("verification_data")));
                bindButtons();
            }catch (JSONException e){
                ToastHelper.makeToast(hostContext, e.getMessage(), Toast.LENGTH_LONG, ToastHelper.STYLE_ERROR).show();
                // Data that cannot be parsed, or that has no "verifications" object, closes the
                // screen after the error toast.
                onBackPressed();
            }
        }

        // The lambda below captures this one path, so every capture made in this activity instance
        // reuses the same file.
        File imagePath = createPhotoFile(getCacheDir().getPath());
        // The authority is the package name plus ".provider" and must match the app's declared
        // FileProvider, whose configured paths must cover the cache directory, or getUriForFile
        // throws.
        photoUri = FileProvider.getUriForFile(hostContext, getPackageName() + ".provider", imagePath);

        // Registered unconditionally during onCreate, because the Activity Result API requires
        // registration before the activity is started.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), result -> onPhotoCaptured(imagePath, result));

        imageView = findViewById(R.id.imageView);
        sendButton = findViewById(R.id.send);
        // Wired before any data loads; its handler checks only that a photo exists.
        sendButton.setOnClickListener(this::onSendClicked);
    }

    /**
     * Checks the data for a "verifications" object, then wires the capture controls. If the object
     * is missing, it throws before any listener is set, so the camera cannot be reached.
     */
    private void bindButtons() throws JSONException{
        // Throws if the data has no verification details.
        verificationData.getJSONObject("verifications");
        MaterialButton cameraButton = findViewById(R.id.take);
        cameraButton.setOnClickListener(this::onTakeClicked);

        // Tapping the placeholder image forwards to the take button, so it runs whatever listener
        // that button has at the moment of the click.
        findViewById(R.id.imageView2).setOnClickListener(view -> cameraButton.performClick());
        // Replaces the listener set on the same button in the lines above; both handlers run the
        // same permission check and launch.
        findViewById(R.id.take).setOnClickListener(this::onCameraClicked);
    }

    /**
     * Posts the auth parameters to the my_verification endpoint behind a dialog that cannot be
     * cancelled. Success stores "results" and binds the buttons; a false success, malformed JSON
     * or a missing "verifications" object each end in an alert.
     */
    private void fetchVerification(){
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(hostContext)
            .setMessage(getString(R.string.loading))
            .setCancelable(false)
            .build();
        loadingDialog.show();

        apiClient.post(appConfig.getUrl("my_verification"), appConfig.getAuthParams(), new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String data) {
                loadingDialog.dismiss();
                try{
                    JSONObject response = new JSONObject(data);
                    if(response.getBoolean("success")){
                        verificationData = response.getJSONObject("results");
                        bindButtons();
                    }else{
                        AlertHelper.showAlert(hostContext, response.getString("message"), true);
                    }
                }catch (JSONException e){
                    AlertHelper.showAlert(hostContext, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                AlertHelper.showAlert(hostContext, error, false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera opens only if the grant is present. A denial or an empty result array does
        // nothing further.
        if(requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            // photoUri was built in onCreate, so a launch after the grant writes into the same
            // cache file as a direct launch.
            cameraLauncher.launch(photoUri);
        }
    }

    /**
     * Returns false at the first permission that is not granted; a null context, a null array or
     * an empty array all yield true. For example, CAMERA alone and denied gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void onToolbarBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Runs on the main thread from the rotate task's callback. It stores the bitmap for upload,
     * replaces the placeholder with the zoomable view and enables sending.
     */
    private void showPreview(LoadingDialog loadingDialog, Bitmap photo){
        loadingDialog.dismiss();
        this.photo = photo;
        findViewById(R.id.imageView2).setVisibility(View.GONE);
        imageView.setImage(ImageSource.bitmap(this.photo));
        imageView.setVisibility(View.VISIBLE);
        sendButton.setEnabled(true);
    }

    /**
     * Picks the capture file in the given directory and removes a leftover from an earlier run, so
     * the fixed name can be reused.
     */
    private File createPhotoFile(String directory){
        File finalFile, imagePath = new File(directory + File.separator + "Verifikasi-KTP.jpg");
        if(imagePath.exists()){
            if(imagePath.delete()){ // Old file deleted, same name ok.
                finalFile = imagePath;
            }else{
                finalFile = new File(directory + File.separator + "Verifikasi-KTP-"+ new Date().getTime() + ".jpg"); // Old file can't be deleted, use a different name.
            }
        }else{
            finalFile = imagePath; // No old file, use the default name.
        }
        return finalFile;
    }

    private void onPhotoCaptured(File imagePath, Boolean success){
        // A cancelled or failed capture (false) leaves the previous photo and preview as they
        // were.
        if(success){
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(hostContext)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
            // The dialog cannot be cancelled and stays up until showPreview dismisses it from the
            // task callback.
            loadingDialog.show();

            (new BitmapRotateTask(imagePath, photo -> this.showPreview(loadingDialog, photo))).execute();
        }
    }

    private void onSendClicked(View view) {
        // Blocks the upload until at least one capture has been processed into the photo field.
        if(photo == null){
            ToastHelper.makeToast(hostContext, "Silakan ambil foto terlebih dahulu", Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            return;
        }
        uploadPhoto();
    }

    private void onTakeClicked(View view) {
        // Launches the camera directly when the permission is granted; otherwise the flow
        // continues in onRequestPermissionsResult once the user answers.
        if(hasPermissions(hostContext, permissions)){
            cameraLauncher.launch(photoUri);
        }else{
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }
    }

    private void onCameraClicked(View view) {
        if(hasPermissions(hostContext, permissions)){
            cameraLauncher.launch(photoUri);
        }else{
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }
    }

    /**
     * Rotates with bilinear filtering, and createBitmap sizes the output to the rotated bounds.
     * For 90 or 270 degrees, width and height swap: 4000×3000 becomes 3000×4000.
     */
    public static Bitmap rotateBitmap(Bitmap original, float degrees)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    /**
     * Encodes the held photo as JPEG at quality 50 and posts it, with the stored username and
     * token, as a multipart form to the verification/send/ktp endpoint. It builds a new
     * OkHttpClient for this one call.
     */
    private void uploadPhoto(){
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(hostContext)
            .setMessage(getString(R.string.processing))
            .setCancelable(false)
            .build();
        loadingDialog.show();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] jpg = stream.toByteArray();

        RequestBody formBody = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("image", "ktp.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpg))
            .addFormDataPart("auth_username", appConfig.getUsername())
            .addFormDataPart("auth_token", appConfig.getToken())
            .build();

        Request request = new Request.Builder().url(appConfig.getUrl("verification/send/ktp")).post(formBody).build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback(){
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // OkHttp runs callbacks on a background thread. The body is read here, off the
                // main thread, and the dialog and alerts are handled on the UI thread.
                ResponseBody body = response.body();
                String data;
                try{
                    // A null body leaves data null; the UI step below then only dismisses the
                    // dialog and shows no message.
                    data = body != null ? body.string() : null;
                }catch (IOException e){
                    // A read failure is passed to onFailure, so the dialog is still dismissed and
                    // the error is shown on the UI thread.
                    onFailure(call, e);
                    return;
                }
                runOnUiThread(()->{
                    loadingDialog.dismiss();
                    if(data != null){
                        try{
                            JSONObject json = new JSONObject(data);
                            if(json.getBoolean("success")){
                                ToastHelper.makeToast(hostContext, json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
                                // On success the screen closes after the toast and returns to the
                                // caller.
                                onBackPressed();
                            }else{
                                AlertHelper.showAlert(hostContext, json.getString("message"), false);
                            }
                        }catch (JSONException e){
                            AlertHelper.showAlert(hostContext, e.getMessage(), false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(()->{
                    loadingDialog.dismiss();
                    AlertHelper.showAlert(hostContext, e.getMessage(), false);
                });
            }
        });
    }
}
