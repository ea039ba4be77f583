/*
 * Keeps the user's shipping address book in the local shipping_address table. The screen switches
 * between a list mode and a form mode. showList() reloads rows from the database, newest first.
 * openForm() clears the form, and save() checks it, inserts a row, then returns to the list or
 * closes in add-only mode. Typing or picking a province re-runs showCities(), which rebuilds the
 * city choices. save() accepts only a province and city that match the loaded regional list
 * exactly.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import java.util.ArrayList;

import app.order.AlertHelper;
import base.BaseActivity;
import model.City;
import model.Province;
import models.ShippingAddress;
import util.DatabaseHelper;
import util.ToastHelper;

/**
 * The user's shipping address book, kept in the local shipping_address table that the order sheet
 * reads for goods. Lists the addresses and adds new ones; with the extra "add" it opens straight on
 * a new address and closes once it is saved. Provinces and cities come from the regional list that
 * startup loads.
 */
public class ShippingAddressActivity extends BaseActivity {

    /**
     * Rows shown by the adapter; showList() clears and refills it from the database.
     */
    private final ArrayList<ShippingAddress> addresses = new ArrayList<>();
    /**
     * Taken once from appConfig at creation; when empty, openForm() warns and no province can be
     * matched, so save() never passes.
     */
    private ArrayList<Province> provinces;
    private SQLiteDatabase database;
    /**
     * With the "add" extra the screen opens on the form, saving closes it, and back leaves instead
     * of returning to the list.
     */
    private boolean addOnly;

    private View listLayout, formLayout;
    private TextInputEditText nameInput, phoneInput, postalCodeInput, addressInput;
    private AutoCompleteTextView provinceInput, cityInput;
    private RecyclerView.Adapter<AddressHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shipping_address_activity);
        setupToolbar(findViewById(R.id.toolbar));

        // One writable database is held for the activity and used both for reading the list and
        // for inserts.
        database = new DatabaseHelper(this).getWritableDatabase();
        provinces = appConfig.getProvinces();
        addOnly = getIntent().getBooleanExtra("add", false);

        listLayout = findViewById(R.id.listLayout);
        formLayout = findViewById(R.id.formLayout);
        nameInput = findViewById(R.id.name);
        phoneInput = findViewById(R.id.phone);
        postalCodeInput = findViewById(R.id.postalCode);
        addressInput = findViewById(R.id.address);
        provinceInput = findViewById(R.id.province);
        cityInput = findViewById(R.id.city);

        ArrayList<String> provinceNames = new ArrayList<>();
        for (Province province : provinces) provinceNames.add(province.getName());
        provinceInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, provinceNames));
        provinceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the province text, typed, picked or cleared, rebuilds the city
                // choices.
                showCities();
            }
        });

        ((TextInputLayout) findViewById(R.id.phoneLayout)).setEndIconOnClickListener(v -> {
            setPickerTarget(phoneInput);
            openPicker();
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<AddressHolder>() {
            @NonNull
            @Override
            public AddressHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new AddressHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shipping_address_list, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull AddressHolder holder, int position) {
                ShippingAddress address = addresses.get(position);
                // Only the first row shows its divider.
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.name.setText(address.getName());
                holder.phone.setText(address.getPhone());
                // Rendered as "street, city, province postal", e.g. "Jl. Mawar 5, Bandung, Jawa
                // Barat 40111".
                holder.address.setText(address.getAddress() + ", " + address.getCity() + ", " + address.getProvince() + " " + address.getPostalCode());
            }

            @Override
            public int getItemCount() {
                return addresses.size();
            }
        };
        recyclerView.setAdapter(adapter);

        findViewById(R.id.add).setOnClickListener(v -> openForm());
        findViewById(R.id.save).setOnClickListener(v -> save());

        // The starting mode depends on the "add" extra; showList() also does the first load from
        // the database.
        if (addOnly) openForm();
        else showList();
    }

    @Override
    public void onBackPressed() {
        // Back from the form returns to the list, except in add-only mode, where it leaves the
        // screen like back from the list.
        if (formLayout.getVisibility() == View.VISIBLE && !addOnly) showList();
        else super.onBackPressed();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void showList() {
        // Clearing before the reload keeps rows from being listed twice.
        addresses.clear();
        // The cursor is closed by try-with-resources even if fromCursor throws.
        try (Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null)) {
            while (cursor.moveToNext()) {
                addresses.add(ShippingAddress.fromCursor(cursor));
            }
        }
        adapter.notifyDataSetChanged();
        findViewById(R.id.empty).setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
        listLayout.setVisibility(View.VISIBLE);
        formLayout.setVisibility(View.GONE);
        setTitle(R.string.shipping_address);
    }

    /** The form for a new address. */
    private void openForm() {
        // Every field is reset, so a new address never inherits an earlier entry.
        for (TextView input : new TextView[]{nameInput, phoneInput, postalCodeInput, addressInput}) input.setText("");
        // false skips the dropdown filtering. Clearing the province still fires its watcher, so
        // showCities() empties the city choices.
        provinceInput.setText("", false);
        cityInput.setText("", false);
        for (int id : new int[]{R.id.nameLayout, R.id.phoneLayout, R.id.provinceLayout, R.id.cityLayout, R.id.postalCodeLayout, R.id.addressLayout}) {
            ((TextInputLayout) findViewById(id)).setError(null);
        }
        listLayout.setVisibility(View.GONE);
        formLayout.setVisibility(View.VISIBLE);
        setTitle(R.string.add_address);

        // Without regional data the form still opens, but only with a warning, since no province
        // can be chosen.
        if (provinces.isEmpty()) AlertHelper.showAlert(this, getString(R.string.regional_not_loaded), false);
    }

    /** Offers the cities of the province typed or picked; a city of another province is cleared. */
    private void showCities() {
        Province province = findProvince();
        ArrayList<String> names = new ArrayList<>();
        if (province != null) {
            for (City city : province.getCities()) names.add(city.getName());
        }
        cityInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // Switching province clears a city that is not one of the new province's cities.
        if (!names.contains(cityInput.getText().toString())) cityInput.setText("", false);
    }

    private Province findProvince() {
        for (Province province : provinces) {
            // The match is exact and case-sensitive against the typed or picked text.
            if (province.getName().equals(provinceInput.getText().toString())) return province;
        }
        return null;
    }

    private void save() {
        Province province = findProvince();
        City city = null;
        // A null province skips the loop and leaves city null; the loop does not stop early, so
        // the last city of that name wins.
        for (int i = 0; province != null && i < province.getCities().size(); i++) {
            if (province.getCities().get(i).getName().equals(cityInput.getText().toString())) city = province.getCities().get(i);
        }
        // normalizePhone's result has any dots removed before the length check.
        String phone = normalizePhone(text(phoneInput)).replace(".", "");

        // The non-short-circuit &= runs every required() call, so all missing fields show their
        // errors at once.
        boolean valid = required(R.id.nameLayout, text(nameInput).isEmpty(), R.string.receiver_name);
        valid &= required(R.id.provinceLayout, province == null, R.string.province);
        valid &= required(R.id.cityLayout, city == null, R.string.city);
        valid &= required(R.id.postalCodeLayout, text(postalCodeInput).isEmpty(), R.string.postal_code);
        valid &= required(R.id.addressLayout, text(addressInput).isEmpty(), R.string.full_address);
        TextInputLayout phoneLayout = findViewById(R.id.phoneLayout);
        // The phone has its own check: fewer than 10 characters after normalising is an error.
        phoneLayout.setError(phone.length() < 10 ? getString(R.string.order_invalid_phone) : null);
        // Passing this line means required() saw a non-null province and city, so the dereferences
        // below cannot be null.
        if (!valid || phone.length() < 10) return;

        ContentValues values = new ContentValues();
        values.put("name", text(nameInput));
        values.put("phone", phone);
        values.put("province_id", province.getId());
        values.put("province", province.getName());
        values.put("city_id", city.getId());
        values.put("city", city.getName());
        values.put("postal_code", text(postalCodeInput));
        values.put("address", text(addressInput));
        // Both the ids and the names of the province and city are stored with the row.
        database.insert("shipping_address", null, values);

        ToastHelper.makeToast(this, getString(R.string.address_saved), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
        // In add-only mode the screen closes after one save; otherwise the list reloads with the
        // new row first.
        if (addOnly) finish();
        else showList();
    }

    /** Shows the "must be filled in" error on the field when missing; returns whether it is fine. */
    private boolean required(int layoutId, boolean missing, int labelId) {
        TextInputLayout layout = findViewById(layoutId);
        // {FIELD} is filled with the field's label, e.g. the city label for a missing city; an
        // error is cleared when the field is fine.
        layout.setError(missing ? getString(R.string.error_field_empty).replace("{FIELD}", getString(labelId)) : null);
        return !missing;
    }

    /**
     * A null text counts as empty, and surrounding spaces are trimmed, so a field holding only
     * spaces fails its required check.
     */
    private static String text(TextView view) {
        return view.getText() == null ? "" : view.getText().toString().trim();
    }

    /**
     * Holds the divider and the three text views of one address row, looked up once per inflated
     * row.
     */
    static class AddressHolder extends RecyclerView.ViewHolder {
        final View divider;
        final TextView name, phone, address;

        AddressHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            name = view.findViewById(R.id.shippingReceiver);
            phone = view.findViewById(R.id.shippingPhone);
            address = view.findViewById(R.id.shippingAddress);
        }
    }
}
