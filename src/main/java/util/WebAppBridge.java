package util;

import android.app.Activity;

/**
 * The object the app's web pages reach as {@code window.w38s}. The screen that shows the page is
 * kept for the JavaScript methods that subclasses add (WebViewActivity: pickContact, scanBarcode,
 * showCalendar); the home screen's web sections get it without any.
 */
public class WebAppBridge {

    protected final Activity activity;

    public WebAppBridge(Activity activity) {
        this.activity = activity;
    }
}
