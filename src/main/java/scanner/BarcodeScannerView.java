package scanner;

import android.content.Context;

import app.camera.CameraHandlerThread;
import app.camera.CameraPreviewCallback;
import app.camera.CameraWrapper;
import barcode.BarcodeResult;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The camera preview that decodes barcodes and QR codes (ZXing). The camera is opened off the
 * main thread by app.camera.CameraHandlerThread; the first decoded code goes to the handler.
 */
public class BarcodeScannerView extends ZXingScannerView implements CameraPreviewCallback {

    public interface ScanResultHandler {
        void handleResult(BarcodeResult result);
    }

    private CameraHandlerThread cameraThread;

    public BarcodeScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ScanResultHandler handler) {
        super.setResultHandler(result -> handler.handleResult(new BarcodeResult(result)));
    }

    @Override
    public void startCamera(int cameraId) {
        if (cameraThread == null) {
            cameraThread = new CameraHandlerThread(this);
        }
        cameraThread.openCamera(cameraId);
    }

    @Override
    public void setupCameraPreview(CameraWrapper wrapper) {
        // the camera can open after the view was stopped (the sheet closed): give it back at once
        if (cameraThread == null && wrapper != null) {
            wrapper.camera.release();
            return;
        }
        setupCameraPreview(wrapper == null ? null
                : me.dm7.barcodescanner.core.CameraWrapper.getWrapper(wrapper.camera, wrapper.cameraId));
    }

    @Override
    public void stopCamera() {
        super.stopCamera();
        if (cameraThread != null) {
            cameraThread.quit();
            cameraThread = null;
        }
    }
}
