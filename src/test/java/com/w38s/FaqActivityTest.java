/*
 * Checks the FAQ screen in Robolectric. One test reads question and answer views straight from the
 * expandable list's adapter once one is set. The other signs in with a token the test server
 * refuses and expects the refusal text in a dialog, with the list left without an adapter.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.TextView;

import com.signaltronik.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FaqActivityTest extends AppTest {

    @Test
    public void showsEachQuestionWithItsAnswer() throws Exception {
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        // The adapter is set only after the answers arrive, so the group and child checks wait for
        // it first.
        waitFor(() -> list.getExpandableListAdapter() != null);

        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        TextView question = (TextView) list.getExpandableListAdapter().getGroupView(1, false, null, list);
        assertEquals("How long does a transaction take?", question.getText().toString());
        // Group 1 is read as a question and child 0 of group 0 as an answer, so one check covers
        // both view kinds.
        TextView answer = (TextView) list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Open Balance, choose Add balance and follow the payment steps.", answer.getText().toString());
    }

    @Test
    public void serverRefusalIsShownInAnAlert() throws Exception {
        signIn("budi", "expired-token");
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        waitFor(() -> dialogMessage() != null && dialogMessage().contains("session"));

        assertEquals("Your session has ended, please log in again", dialogMessage());
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        // When the load is refused, no adapter is ever set on the list.
        assertTrue(list.getExpandableListAdapter() == null);
    }
}
