/*
 * Checks the background service with READ_CONTACTS granted. It reads the contacts that a
 * RoboCursor serves for Phone.CONTENT_URI and saves them as a JSON array under contact_list in the
 * preferences.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.w38s.services.W38sService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.util.Arrays;

public class W38sServiceTest extends AppTest {

    @Test
    public void savesTheDeviceContactsWithANumberOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        // Three rows. The first two have the same number, written with and without dashes, so only
        // the first name is kept. The third has no name, and the test expects its number to stand
        // in as the name, giving two saved entries.
        contacts.setResults(new Object[][]{{"Andi", "0811-1111-2222"}, {"Andi (work)", "081111112222"}, {null, "085733334444"}});
        shadowOf(app.getContentResolver()).setCursor(Phone.CONTENT_URI, contacts);

        Robolectric.buildService(W38sService.class).create().startCommand(0, 1);
        // The saved key is awaited rather than read right after startCommand returns.
        waitFor(() -> session().getPreferences().contains("contact_list"));

        JSONArray saved = new JSONArray(session().getPreferences().getString("contact_list", ""));
        assertEquals(2, saved.length());
        assertEquals("Andi", saved.getJSONObject(0).getString("name"));
        assertEquals("085733334444", saved.getJSONObject(1).getString("name"));
    }
}
