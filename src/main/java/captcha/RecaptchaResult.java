package captcha;

import com.google.android.gms.safetynet.SafetyNetApi;

/** What a reCAPTCHA check gives back (SafetyNet's answers under the app's names). */
public final class RecaptchaResult {

    private RecaptchaResult() {
    }

    /** A passed check: the token the server verifies. */
    public static class CaptchaResult {

        private final SafetyNetApi.RecaptchaTokenResponse response;

        CaptchaResult(SafetyNetApi.RecaptchaTokenResponse response) {
            this.response = response;
        }

        public String getToken() {
            return response.getTokenResult();
        }
    }
}
