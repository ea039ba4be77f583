package captcha;

import com.google.android.gms.common.api.ApiException;

/** A reCAPTCHA check that Play services refused or could not run. */
public class RecaptchaException extends Exception {

    public RecaptchaException(ApiException cause) {
        super(cause.getMessage(), cause);
    }
}
