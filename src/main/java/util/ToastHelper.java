/*
 * Builds a Toast whose view is a rounded TextView in white text on a colour chosen by style. make
 * picks the length from duration and the colour from style; makeText, makeToast and show just call
 * make. None of them calls show() on the toast, so the caller must.
 */
package util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.signaltronik.R;

/**
 * Toasts coloured by what they tell: an error, a success, a note or a plain message.
 */
public class ToastHelper {

    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_SUCCESS = 1;
    public static final int STYLE_ERROR = 2;
    public static final int STYLE_INFO = 3;
    public static final int STYLE_WARNING = 4;
    /**
     * Aliases with equal values, e.g. ERROR, STYLE_ERROR and TYPE_ERROR are all 2.
     */
    public static final int SUCCESS = STYLE_SUCCESS, ERROR = STYLE_ERROR, INFO = STYLE_INFO, WARNING = STYLE_WARNING;
    /**
     * DEFAULT_DURATION is 0, the same value as Toast.LENGTH_SHORT.
     */
    public static final int TYPE_ERROR = STYLE_ERROR, DEFAULT_DURATION = STYLE_DEFAULT;

    /** duration: Toast.LENGTH_SHORT / LENGTH_LONG, or milliseconds (above 2000 shows long). */
    public static Toast make(Context context, String message, int duration, int style) {
        // Example: 3500 or LENGTH_LONG (1) gives a long toast; 1500, 0 or 2000 gives a short one.
        int length = duration == Toast.LENGTH_LONG || duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, message, length);
        int color;
        switch (style) {
            case STYLE_SUCCESS: color = R.color.success; break;
            case STYLE_ERROR: color = R.color.danger; break;
            case STYLE_INFO: color = R.color.info; break;
            case STYLE_WARNING: color = R.color.warning; break;
            // Any style outside 1 to 4, STYLE_DEFAULT included, is black.
            default: color = R.color.black;
        }
        // 12 dp in pixels, e.g. 24 px at density 2.0, used as the corner radius and the vertical
        // padding, and doubled to 48 px for the sides.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(padding);
        background.setColor(ContextCompat.getColor(context, color));
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(ContextCompat.getColor(context, R.color.white));
        text.setPadding(padding * 2, padding, padding * 2, padding);
        text.setBackground(background);
        toast.setView(text);
        return toast;
    }

    public static Toast makeText(Context context, String message, int duration, int style) {
        return make(context, message, duration, style);
    }

    public static Toast makeToast(Context context, String message, int duration, int style) {
        return make(context, message, duration, style);
    }

    public static Toast show(Context context, String message, int duration, int style) {
        return make(context, message, duration, style);
    }
}
