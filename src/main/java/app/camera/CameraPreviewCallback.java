package app.camera;

/** Takes the camera that CameraHandlerThread opened (null when none could be opened). */
public interface CameraPreviewCallback {
    void setupCameraPreview(CameraWrapper cameraWrapper);
}
