/*
 * Builds a small modal dialog in code, with no layout resource: a spinner followed by a message.
 * The nested builder collects the message and the cancelable flag, and build() passes them to the
 * constructor, which creates the views. Without any setter, the message is "" and the dialog can
 * be cancelled. Changing the fields after build() does not alter a dialog that already exists.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal spinner with a message, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    LoadingDialog(Context context, String message, boolean cancelable) {
        super(context);
        // Converts 24 dp to pixels; density 2.0 gives 48 px, and density 1.5 gives 36 px after
        // rounding.
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        // A LinearLayout lies out horizontally by default, so the spinner sits left of the text,
        // with both centred vertically.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        // Padding on the left only, which opens a gap between the spinner and the text.
        text.setPadding(padding, 0, 0, 0);
        text.setText(message);
        layout.addView(text);
        setContentView(layout);
        setCancelable(cancelable);
    }

    /**
     * The dialog's constructor is package-private, so code outside this package creates the dialog
     * through this builder.
     */
    public static class LoadingDialogBuilder {
        private final Context context;
        private String message = "";
        private boolean cancelable = true;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Alias of setMessage; it returns the same builder, so calls can be chained.
         */
        public LoadingDialogBuilder message(String message) {
            return setMessage(message);
        }

        public LoadingDialogBuilder cancelable(boolean cancelable) {
            return setCancelable(cancelable);
        }

        public LoadingDialog build() {
            return new LoadingDialog(context, message, cancelable);
        }
    }
}
