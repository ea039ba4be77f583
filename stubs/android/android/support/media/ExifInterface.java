package android.support.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * STAND-IN for the pre-AndroidX support library's ExifInterface, which picasso 2.71828 and
 * subsampling-scale-image-view 3.10.0 were built against and no registry serves. It is
 * androidx.exifinterface's class under the old name, with the constructors they call.
 */
public class ExifInterface extends androidx.exifinterface.media.ExifInterface {

    public ExifInterface(String filename) throws IOException {
        super(filename);
    }

    public ExifInterface(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
