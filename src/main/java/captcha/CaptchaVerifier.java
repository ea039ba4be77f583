package captcha;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * The app's reCAPTCHA check: SafetyNet shows the challenge for the server's site key and gives a
 * token that the server verifies. Failures from Play services arrive as RecaptchaException.
 * Usage: {@code CaptchaVerifier.create(ctx).setSiteKey(key).onSuccess(activity, ok).onFailure(activity, err)}.
 */
public class CaptchaVerifier {

    private final SafetyNetClient client;
    private Task<SafetyNetApi.RecaptchaTokenResponse> task;

    private CaptchaVerifier(SafetyNetClient client) {
        this.client = client;
    }

    public static CaptchaVerifier create(Context context) {
        return new CaptchaVerifier(SafetyNet.getClient(context));
    }

    /** Starts the check for this site key. */
    public CaptchaVerifier setSiteKey(String siteKey) {
        task = client.verifyWithRecaptcha(siteKey);
        return this;
    }

    public CaptchaVerifier onSuccess(Activity activity, OnSuccessListener<RecaptchaResult.CaptchaResult> listener) {
        task.addOnSuccessListener(activity, response -> listener.onSuccess(new RecaptchaResult.CaptchaResult(response)));
        return this;
    }

    public CaptchaVerifier onFailure(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, e -> listener.onFailure(
                e instanceof ApiException ? new RecaptchaException((ApiException) e) : e));
        return this;
    }
}
