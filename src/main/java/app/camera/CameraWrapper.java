package app.camera;

import android.hardware.Camera;

/** An opened camera with its id. */
public class CameraWrapper {
    public final Camera camera;
    public final int cameraId;

    private CameraWrapper(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
    }

    /** Null when the camera could not be opened. */
    public static CameraWrapper wrap(Camera camera, int cameraId) {
        return camera == null ? null : new CameraWrapper(camera, cameraId);
    }
}
