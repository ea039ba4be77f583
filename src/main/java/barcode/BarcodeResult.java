package barcode;

import com.google.zxing.Result;

/** A decoded barcode or QR code. */
public class BarcodeResult {
    private final Result result;

    public BarcodeResult(Result result) {
        this.result = result;
    }

    public String getText() {
        return result.getText();
    }
}
