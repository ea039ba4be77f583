/*
 * Checks ExitActivity.exitApp: it starts ExitActivity in a cleared task. That activity removes the
 * cached preference keys and finishes at once, leaving other keys alone.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ExitActivityTest extends AppTest {

    @Test
    public void clearsTheCachedPreferencesAndCloses() {
        // commit() writes synchronously, so the keys are present before exitApp runs.
        session().getPreferences().edit().putBoolean("testimonial_alert", true)
                .putString("contact_list", "[]").putString("kept", "yes").commit();

        ExitActivity.exitApp(RuntimeEnvironment.getApplication());
        Intent started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK removes the rest of the task when the exit screen starts.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        ExitActivity activity = Robolectric.buildActivity(ExitActivity.class, started).setup().get();
        assertTrue(activity.isFinishing());
        assertFalse(session().getPreferences().contains("testimonial_alert"));
        assertFalse(session().getPreferences().contains("contact_list"));
        // A key that is not among the cleared ones keeps its value.
        assertEquals("yes", session().getPreferences().getString("kept", ""));
    }
}
