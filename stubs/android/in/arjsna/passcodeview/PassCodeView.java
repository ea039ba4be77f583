/*
 * Key presses go through type() or erase(), which ignore a digit beyond the set length or an erase
 * on empty text, clear the error state, then redraw the dots and tell the listener; reset() and
 * setError() redraw without telling it. Dots for typed digits are filled and the rest outlined,
 * while in the error state all of them are filled red.
 */
package in.arjsna.passcodeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for in.arjsna:passcodeview's PassCodeView (served only by JCenter, which is gone),
 * with the members this app calls. A row of dots, one per digit (XML attribute {@code digits},
 * default 4), filled as digits are typed, over a numeric keypad: 1-9, 0 and erase. Each key
 * press hands the whole text typed so far to the TextChangeListener.
 */
public class PassCodeView extends LinearLayout {

    /** Told the whole text after each key press. */
    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    private static final int DOT_COLOR = Color.parseColor("#9E9E9E");
    private static final int ERROR_COLOR = Color.parseColor("#E53935");

    private final int digitLength;
    private final StringBuilder text = new StringBuilder();
    private final List<View> dots = new ArrayList<>();
    private final List<TextView> keys = new ArrayList<>();
    private TextChangeListener listener;
    private boolean error;

    public PassCodeView(Context context) {
        this(context, null);
    }

    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int digits = 4;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("digits".equals(attrs.getAttributeName(i))) {
                digits = attrs.getAttributeIntValue(i, digits);
            }
        }
        digitLength = Math.max(1, digits);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout dotRow = new LinearLayout(context);
        dotRow.setGravity(Gravity.CENTER);
        int dotSize = dp(14);
        for (int i = 0; i < digitLength; i++) {
            View dot = new View(context);
            LayoutParams params = new LayoutParams(dotSize, dotSize);
            params.setMargins(dp(8), dp(16), dp(8), dp(24));
            dotRow.addView(dot, params);
            dots.add(dot);
        }
        addView(dotRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "\u232B"}};
        for (String[] labels : rows) {
            LinearLayout row = new LinearLayout(context);
            for (String label : labels) {
                TextView key = new TextView(context);
                key.setText(label);
                key.setGravity(Gravity.CENTER);
                key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                key.setMinHeight(dp(64));
                if (label.equals("\u232B")) {
                    key.setContentDescription("erase");
                    key.setOnClickListener(v -> erase());
                } else if (!label.isEmpty()) {
                    key.setOnClickListener(v -> type(label));
                }
                row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                keys.add(key);
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        refreshDots();
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public void removeOnTextChangeListener() {
        listener = null;
    }

    public void setTypeFace(Typeface typeface) {
        for (TextView key : keys) key.setTypeface(typeface);
    }

    public void setKeyTextColor(int color) {
        for (TextView key : keys) key.setTextColor(color);
    }

    /** Clears the typed text. */
    public void reset() {
        text.setLength(0);
        error = false;
        refreshDots();
    }

    /** Shows the entry was wrong (red dots and a shake); with reset, the text is cleared first. */
    public void setError(boolean reset) {
        if (reset) text.setLength(0);
        error = true;
        refreshDots();
        animate().translationX(dp(12)).setDuration(60)
                .withEndAction(() -> animate().translationX(0).setDuration(60).start()).start();
    }

    private void type(String digit) {
        if (text.length() >= digitLength) return;
        error = false;
        text.append(digit);
        changed();
    }

    private void erase() {
        if (text.length() == 0) return;
        error = false;
        text.setLength(text.length() - 1);
        changed();
    }

    private void changed() {
        refreshDots();
        if (listener != null) listener.onTextChanged(text.toString());
    }

    private void refreshDots() {
        for (int i = 0; i < dots.size(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            int color = error ? ERROR_COLOR : DOT_COLOR;
            if (i < text.length() || error) {
                shape.setColor(color);
            } else {
                shape.setStroke(dp(2), color);
            }
            dots.get(i).setBackground(shape);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
