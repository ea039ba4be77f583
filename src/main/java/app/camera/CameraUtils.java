package app.camera;

import android.hardware.Camera;

/** Opens a camera through the scanner library: id -1 is the default camera; null on failure. */
public class CameraUtils {
    public static Camera open(int cameraId) {
        return me.dm7.barcodescanner.core.CameraUtils.getCameraInstance(cameraId);
    }
}
