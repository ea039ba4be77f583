/*
 * Tests ShippingAddressActivity's add form and its saved-address list against the app's SQLite
 * table shipping_address. Each test first stores the regional list from the server state in the
 * session. It then opens the activity in form mode or list mode and checks the database rows, the
 * form's error texts or the list rows.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import util.DatabaseHelper;

public class ShippingAddressActivityTest extends AppTest {

    private ShippingAddressActivity open(boolean add) throws Exception {
        // Rebuilding the array from its string gives the session its own copy, so later changes to
        // the server state do not reach the stored list. The province and city names typed below
        // are turned into ids through this list.
        session().saveRegional(new JSONArray(server.state().getJSONArray("regional").toString()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShippingAddressActivity.class);
        // Without the "add" extra the activity opens on its list, as the third test shows. With
        // the extra, the form is visible at once.
        if (add) intent.putExtra("add", true);
        return Robolectric.buildActivity(ShippingAddressActivity.class, intent).setup().get();
    }

    private static SQLiteDatabase database() {
        // The database is opened writable so that the third test can insert a row directly, before
        // the activity reads the table.
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static void type(ShippingAddressActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static View row(ShippingAddressActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Measuring the list at 1080 wide and at most 1920 tall, then laying it out, makes the
        // RecyclerView bind its rows, so findViewHolderForAdapterPosition returns a holder instead
        // of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void anAddressAddedForAnOrderIsSavedAndTheScreenCloses() throws Exception {
        ShippingAddressActivity activity = open(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.formLayout).getVisibility());
        type(activity, R.id.name, "Budi Santoso");
        // The phone number is typed with a country code, spaces and dashes, yet the stored value
        // checked below is 081234567890. This means saving replaces +62 with a leading 0 and drops
        // the separators.
        type(activity, R.id.phone, "+62 812-3456-7890");
        ((AutoCompleteTextView) activity.findViewById(R.id.province)).setText("Jawa Timur", false);
        ((AutoCompleteTextView) activity.findViewById(R.id.city)).setText("Surabaya", false);
        type(activity, R.id.postalCode, "60111");
        type(activity, R.id.address, "Jl. Pemuda 1");
        // A valid save both writes the row and finishes the activity, and both are asserted below.
        activity.findViewById(R.id.save).performClick();

        assertTrue(activity.isFinishing());
        try (Cursor row = database().rawQuery("select * from shipping_address", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("081234567890", row.getString(row.getColumnIndexOrThrow("phone")));
            // The ids 14 and 1401 do not appear in any field. They come from matching the chosen
            // province and city names against the regional list.
            assertEquals(14, row.getInt(row.getColumnIndexOrThrow("province_id")));
            assertEquals(1401, row.getInt(row.getColumnIndexOrThrow("city_id")));
        }
    }

    @Test
    public void missingFieldsAreMarkedAndNothingIsSaved() throws Exception {
        ShippingAddressActivity activity = open(true);
        ((AutoCompleteTextView) activity.findViewById(R.id.province)).setText("Jawa Timur", false);
        ((AutoCompleteTextView) activity.findViewById(R.id.city)).setText("Bandung", false);
        // The name is left empty, and the city does not belong to the chosen province. The
        // assertions show that the city is then reported as not filled in, so both errors appear
        // after a single click.
        activity.findViewById(R.id.save).performClick();

        assertEquals("Receiver's name must be filled in", ((TextInputLayout) activity.findViewById(R.id.nameLayout)).getError().toString());
        assertEquals("City must be filled in", ((TextInputLayout) activity.findViewById(R.id.cityLayout)).getError().toString());
        // When validation fails, nothing is written and the screen stays open.
        assertEquals(0, DatabaseUtils.queryNumEntries(database(), "shipping_address"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theListShowsTheSavedAddressesAndAddsOne() throws Exception {
        // The row is inserted before the activity opens, so the list must read the saved rows when
        // it starts.
        database().execSQL("insert into shipping_address (name, phone, province_id, province, city_id, city, postal_code, address)"
                + " values ('Sari', '085712345678', 11, 'DKI Jakarta', 1101, 'Jakarta Pusat', '10110', 'Jl. Thamrin 2')");
        ShippingAddressActivity activity = open(false);
        assertEquals("Sari", ((TextView) row(activity, 0).findViewById(R.id.shippingReceiver)).getText().toString());
        activity.findViewById(R.id.add).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.formLayout).getVisibility());
    }

    @Test
    public void withoutTheRegionalListTheFormSaysSo() throws Exception {
        // Emptying the regional list before open() means the session stores no regions, and the
        // form then shows the regional_not_loaded message in a dialog.
        server.state().put("regional", new JSONArray());
        open(true);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.regional_not_loaded), dialogMessage());
    }
}
