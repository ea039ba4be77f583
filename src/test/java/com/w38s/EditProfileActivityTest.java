/*
 * Tests the profile editor. The account's one-line address is split into street, city, province,
 * postal code and country fields, and the city list comes from the regional data saved in the
 * session. Saving goes through the first menu item, sends the edited fields to the stub and is
 * checked in the stored user. A postal code that is too short stops the save on the form.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import models.Account;

public class EditProfileActivityTest extends AppTest {

    private EditProfileActivity open() throws Exception {
        return open("Jl. Merdeka 10, Bandung, Jawa Barat 40111 - Indonesia");
    }

    private EditProfileActivity open(String address) throws Exception {
        signIn("budi", "tok-budi-1");
        // Two provinces are saved, the first with two cities; the city dropdown should offer only
        // the cities of the province read from the address.
        session().saveRegional(new JSONArray("[{\"id\": 9, \"name\": \"Jawa Barat\", \"cities\": "
                + "[{\"id\": 1, \"name\": \"Bandung\"}, {\"id\": 2, \"name\": \"Bogor\"}]},"
                + "{\"id\": 11, \"name\": \"Jawa Timur\", \"cities\": [{\"id\": 3, \"name\": \"Surabaya\"}]}]"));
        Account account = new Account();
        account.setName("Budi Santoso");
        account.setEmail("budi@example.com");
        account.setPhone("081234567890");
        account.setGender("Laki-laki");
        account.setAddress(address);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class).putExtra("account", account);
        return Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
    }

    private static String text(EditProfileActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void splitsTheAddressAndSavesTheProfile() throws Exception {
        EditProfileActivity activity = open();
        assertEquals("Jl. Merdeka 10", text(activity, R.id.alamat));
        assertEquals("Bandung", text(activity, R.id.kota));
        assertEquals("Jawa Barat", text(activity, R.id.provinsi));
        // Trimmed before comparing, so only the digits are checked.
        assertEquals("40111", text(activity, R.id.kodePos).trim());
        assertEquals("Indonesia", text(activity, R.id.negara));
        // Two cities, not all three, shows that the list follows the parsed province.
        assertEquals(2, ((AutoCompleteTextView) activity.findViewById(R.id.kota)).getAdapter().getCount());

        ((EditText) activity.findViewById(R.id.namaLengkap)).setText("Budi Santosa");
        ((EditText) activity.findViewById(R.id.jenisKelamin)).setText("Perempuan");
        // Menu item 0 is the save action.
        shadowOf(activity).clickMenuItem(0);
        waitFor(activity::isFinishing);

        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());
        assertEquals(AccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        JSONObject budi = server.state().getJSONArray("users").getJSONObject(0);
        assertEquals("Budi Santosa", budi.getString("name"));
        // The gender typed in the field is stored by the server as "female".
        assertEquals("female", budi.getString("gender"));
        // The address is rebuilt from the split fields into the same one-line form it was read
        // from.
        assertEquals("Jl. Merdeka 10, Bandung, Jawa Barat 40111 - Indonesia", budi.getString("address"));
    }

    @Test
    public void anAddressWithoutAPostalCodeStillOpens() throws Exception {
        // This address has no postal code after the province, yet the parse must still fill street
        // and city and keep the screen open.
        EditProfileActivity activity = open("Jl. Mawar 5, Mataram, NTB - Indonesia");
        assertEquals("Jl. Mawar 5", text(activity, R.id.alamat));
        assertEquals("Mataram", text(activity, R.id.kota));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aShortPostalCodeIsNotSent() throws Exception {
        EditProfileActivity activity = open();
        ((EditText) activity.findViewById(R.id.kodePos)).setText("401");
        ((EditText) activity.findViewById(R.id.namaLengkap)).setText("Budi Santosa");
        shadowOf(activity).clickMenuItem(0);
        // Idles the main looper so the save click and its validation run before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        TextInputLayout postal = (TextInputLayout) activity.findViewById(R.id.kodePos).getParent().getParent();
        assertEquals(activity.getString(R.string.error_postal_code_length), postal.getError().toString());
        assertFalse(activity.isFinishing());
        // Gives any request that was sent time to reach the stub, then checks that the stored name
        // keeps its old value.
        Thread.sleep(300);
        assertEquals("Budi Santoso", server.state().getJSONArray("users").getJSONObject(0).getString("name"));
    }
}
