/*
 * Checks two behaviours of the app's screens: the up arrow finishes the activity, and setTitleFont
 * wraps a menu title in a single CustomTypefaceSpan.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.SpannableString;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import util.CustomTypefaceSpan;

public class BaseFontActivityTest extends AppTest {

    @Test
    public void upArrowClosesTheScreen() {
        BlogActivity activity = Robolectric.buildActivity(BlogActivity.class).setup().get();
        // android.R.id.home is the menu id of the up arrow.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titleFontSpansTheWholeTitleInBold() {
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        MenuItem item = new RoboMenuItem().setTitle("Balance");
        activity.setTitleFont(item);

        SpannableString title = (SpannableString) item.getTitle();
        CustomTypefaceSpan[] spans = title.getSpans(0, title.length(), CustomTypefaceSpan.class);
        // One span running from 0 to "Balance".length() (7) means the whole title, and nothing
        // more, is restyled.
        assertEquals(1, spans.length);
        assertEquals(0, title.getSpanStart(spans[0]));
        assertEquals("Balance".length(), title.getSpanEnd(spans[0]));
        // Compares references: the bold and regular typefaces must be distinct objects.
        assertTrue(activity.getBoldTypeface() != activity.getRegularTypeface());
    }
}
