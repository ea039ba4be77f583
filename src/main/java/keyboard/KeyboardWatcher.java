package keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/** Tells when the soft keyboard shows or hides over an activity's window. */
public class KeyboardWatcher {

    public interface Listener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Watches the window's visible frame: when it loses more than 15% of the root view's height,
     * the keyboard is taken as shown. The listener hears each change, not each layout pass.
     */
    public static void observe(Activity activity, Listener listener) {
        final View root = activity.getWindow().getDecorView().getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private Boolean shown;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                root.getWindowVisibleDisplayFrame(frame);
                int height = root.getHeight();
                boolean visible = height > 0 && height - frame.height() > height * 0.15;
                if (shown == null || shown != visible) {
                    shown = visible;
                    listener.onVisibilityChanged(visible);
                }
            }
        });
    }
}
