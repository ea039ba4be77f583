/*
 * Opens a camera on a dedicated background thread and hands the wrapped result back on the main
 * thread. The thread is started in the constructor, so openCamera can post to its looper right
 * away.
 */
package app.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class CameraHandlerThread extends HandlerThread {
    private CameraPreviewCallback listener;

    public CameraHandlerThread(CameraPreviewCallback callback) {
        super("CameraHandlerThread");
        listener = callback;
        start();
    }

    public void openCamera(final int cameraId) {
        new Handler(getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // open camera blocking on background
                final Camera camera = CameraUtils.open(cameraId);
                // The callback runs on the main looper, so the listener can set up the preview
                // views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.setupCameraPreview(CameraWrapper.wrap(camera, cameraId));
                    }
                });
            }
        });
    }
}
