package app.order;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.signaltronik.R;

/**
 * A modal message with an OK button.
 */
public class AlertHelper {

    /** dismissable: whether a tap outside or Back also closes it. */
    public static void show(Context context, String message, boolean dismissable) {
        new MaterialAlertDialogBuilder(context)
                .setMessage(message)
                .setCancelable(dismissable)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void showMessage(Context context, String message, boolean dismissable) {
        show(context, message, dismissable);
    }

    public static void showAlert(Context context, String message, boolean dismissable) {
        show(context, message, dismissable);
    }
}
