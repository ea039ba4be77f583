/*
 * Lets the user edit their profile, starting from an Account passed in the "account" intent extra.
 * onCreate fills the form and splits the stored single-line address back into address, city,
 * province, postal code and country. It then wires the country and province drop-downs so that,
 * half a second after typing stops, a country change resets the province list and a province
 * change reloads the city list. Both watchers share one timer field and the selectedProvince
 * index. The save menu item runs saveProfile, which validates the form, rebuilds the address line
 * and posts it to "update-profile".
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import dialog.LoadingDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.signaltronik.R;

import models.Account;
import model.City;
import model.Province;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import app.order.AlertHelper;
import util.ApiClient;
import util.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends BaseFontActivity {

    TextInputEditText nameInput, emailInput, phoneInput, postalCodeInput, addressInput;
    AutoCompleteTextView genderInput, countryInput, provinceInput, cityInput;
    /**
     * Shared by the country and province watchers. A keystroke in either field cancels whatever
     * update is still pending from the other, and onDestroy cancels the last one.
     */
    Timer timer;
    Account account;
    ArrayList<Province> provinces;
    ArrayList<String> provinceNames;
    private String[] genders;
    /**
     * Index into both provinces and provinceNames, which onCreate builds in the same order. -1
     * means no province from the list is chosen, and loadCities then leaves the city list empty.
     */
    int selectedProvince = -1;
    
    private void onNavigateBack(View v) {
        onBackPressed();
    }

    /**
     * Clears the error on both focus gain and loss. The field's grandparent view must be a
     * TextInputLayout or the cast throws, and saveProfile relies on the same nesting.
     */
    private static void onFieldFocusChanged(View v, boolean hasFocus) {
        ((TextInputLayout) v.getParent().getParent()).setErrorEnabled(false);
    }

    /**
     * Every check runs even after one fails, so all invalid fields show their error at once. The
     * request is sent only if hasError is still false. Most fields are trimmed and must be 3 to 32
     * characters long.
     */
    private void saveProfile() {
        Editable nameFieldValue = nameInput.getText();
        Objects.requireNonNull(nameFieldValue);
        String name = nameFieldValue.toString();
        boolean hasError = false;

        if (name.length() < 3 || name.length() > 32) {
            hasError = true;
            TextInputLayout textInputLayout = (TextInputLayout) nameInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_full_name_length));
        }

        String gender = genderInput.getText().toString();
        // Gender must match one of the two localized drop-down labels exactly, so any other typed
        // text fails.
        if (!Arrays.asList(genders).contains(gender)) {
            hasError = true;
            TextInputLayout textInputLayout = (TextInputLayout) genderInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_gender));
        }

        String country = countryInput.getText().toString().trim();
        if (country.length() < 3 || country.length() > 32) {
            hasError = true;
            TextInputLayout textInputLayout = (TextInputLayout) countryInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_country_length));
        }

        // Commas become spaces because the stored address uses commas to separate its parts, and
        // onCreate splits on them.
        String province = provinceInput.getText().toString().trim().replace(",", " ");
        if (province.length() < 3 || province.length() > 32) {
            hasError = true;
            TextInputLayout textInputLayout = (TextInputLayout) provinceInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_province_length));
        }

        String city = cityInput.getText().toString().trim().replace(",", " ");
        if (city.length() < 3 || city.length() > 32) {
            hasError = true;
            TextInputLayout textInputLayout = (TextInputLayout) cityInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_city_length));
        }

        Editable postalCodeFieldValue = postalCodeInput.getText();
        Objects.requireNonNull(postalCodeFieldValue);
        String postalCode = postalCodeFieldValue.toString().trim().replace(",", " ");
        // The postal code must be exactly five characters after trimming. The trim also removes
        // the trailing space that onCreate leaves when it fills this field.
        if (postalCode.length() != 5) {
            hasError = true;
            TextInputLayout textInputLayout = (TextInputLayout) postalCodeInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_postal_code_length));
        }

        Editable addressFieldValue = addressInput.getText();
        Objects.requireNonNull(addressFieldValue);
        String address = addressFieldValue.toString().trim().replace(",", " ");
        if (address.length() < 3 || address.length() > 32) {
            hasError = true;
            TextInputLayout textInputLayout = (TextInputLayout) addressInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_address_length));
        }

        if (!hasError) {
            Map<String, String> params = appConfig.params();
            params.put("nama", name);
            // Anything other than the male label is sent as "female"; the check above has already
            // limited gender to the two labels.
            params.put("jenis_kelamin", gender.equals(getString(R.string.male)) ? "male" : "female");
            // Stored as "address, city, province postal - country"
            String fullAddress = address + ", " + city + ", " + province.replace("-", " ") + " " + postalCode + " - " + country.replace("-", " ");
            // Hyphens in province and country become spaces, so onCreate's split on "-" yields two
            // pieces. Example: address "Jl A", city "Kota B", province "Prov-C", postal code
            // "12345" and country "Indonesia" give "Jl A, Kota B, Prov C 12345 - Indonesia".
            params.put("alamat", fullAddress.trim());
            // The phone number comes from the account, not from phoneInput, so edits in that field
            // are not sent.
            params.put("nomor_hp", account.getPhone());

            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(hostContext)
                    .setMessage(getString(R.string.loading))
                    .setCancelable(false)
                    .build();
            loadingDialog.show();

            new ApiClient(this).request(appConfig.url("update-profile"), params, new ApiClient.ApiCallback() {
                @Override
                public void onError(String message) {
                    // Both callbacks dismiss the loading dialog first, whatever the outcome.
                    loadingDialog.dismiss();
                    // A null error message closes the dialog with no alert.
                    if (message != null) {
                        AlertHelper.showAlert(hostContext, message, false);
                    }
                }

                @Override
                public void onSuccess(String result) {
                    loadingDialog.dismiss();
                    try {
                        JSONObject response = new JSONObject(result);
                        if (response.getBoolean("success")) {
                            ToastHelper.show(hostContext, getString(R.string.edit_profile_success), Toast.LENGTH_SHORT,
                                    ToastHelper.STYLE_DEFAULT).show();
                            Intent intent = new Intent(hostContext, AccountActivity.class);
                            // With CLEAR_TOP, an AccountActivity already in the task is reused and
                            // the activities above it are closed; finish() ends this screen either
                            // way.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            // A false success shows the server's message. A response missing the
                            // "success" or "message" key goes to the JSONException branch instead.
                            AlertHelper.showAlert(hostContext, response.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        AlertHelper.showAlert(hostContext, e.getMessage(), false);
                    }
                }
            });
        }
    }

    private void loadCities() {
        // Clearing the adapter first means every early return leaves the city drop-down empty. A
        // -1 index, set when the province text matches no list entry, returns here before any list
        // access.
        cityInput.setAdapter(null);
        if (selectedProvince < 0) return;
        if (provinceNames.get(selectedProvince) == null) return;
        ArrayList<City> cities = provinces.get(selectedProvince).getCities();
        ArrayList<String> cityNames = new ArrayList<>();
        for (int i = 0; i < cities.size(); i++) {
            cityNames.add(cities.get(i).getName());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(hostContext, android.R.layout.simple_spinner_dropdown_item, cityNames);
        cityInput.setAdapter(arrayAdapter);
    }

    private void loadProvinces() {
        // Uses the full provinceNames list built once in onCreate. The country watcher removes
        // this adapter again for any country other than "Indonesia".
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(hostContext, android.R.layout.simple_spinner_dropdown_item, provinceNames);
        provinceInput.setAdapter(arrayAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out animation is set after super so it applies to the closing transition.
        // onCreate's missing-account path also goes through here.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Serializable serializedAccount = getIntent().getSerializableExtra("account");

        // Without an account extra the screen closes before setContentView, so no view or field is
        // set and the rest of this method must not run.
        if (serializedAccount == null) {
            onBackPressed();
            return;
        }

        setContentView(R.layout.edit_profile_activity);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(this::onNavigateBack);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        account = (Account) getIntent().getSerializableExtra("account");
        provinces = appConfig.getProvinces();
        provinceNames = new ArrayList<>();
        genders = new String[]{getString(R.string.male), getString(R.string.female)};

        // Filled in the same order as provinces, which keeps an index from one list valid in the
        // other.
        for (int i = 0; i < provinces.size(); i++) {
            provinceNames.add(provinces.get(i).getName());
        }

        nameInput = findViewById(R.id.namaLengkap);
        emailInput = findViewById(R.id.email);
        phoneInput = findViewById(R.id.nomorHP);
        genderInput = findViewById(R.id.jenisKelamin);
        countryInput = findViewById(R.id.negara);
        provinceInput = findViewById(R.id.provinsi);
        cityInput = findViewById(R.id.kota);
        postalCodeInput = findViewById(R.id.kodePos);
        addressInput = findViewById(R.id.alamat);

        nameInput.setText(account.getName());
        nameInput.setSelection(account.getName().length());
        emailInput.setText(account.getEmail());
        phoneInput.setText(account.getPhone());
        genderInput.setText(account.getGender());

        // Split the stored address back into its parts
        String[] addressArray = account.getAddress().split(",");
        // Only an address with exactly three comma-separated pieces is parsed; otherwise country,
        // province, city and postal code start empty. saveProfile writes this layout with commas
        // removed from address, city, province and postal code.
        if (addressArray.length == 3) {
            addressInput.setText(addressArray[0].trim());
            cityInput.setText(addressArray[1].trim());

            // Example: " C D 12345 - E" splits into " C D 12345 " and " E". A first piece shorter
            // than the six characters cut below is not in that layout and is not parsed.
            String[] provinceAndCountry = addressArray[2].split("-");
            if (provinceAndCountry.length == 2 && provinceAndCountry[0].length() >= 6) {
                // These setText calls happen before the watchers are added further down, so they
                // do not clear the province or city fields.
                countryInput.setText(provinceAndCountry[1].trim());
                // The last six characters are the five-character postal code plus the space before
                // " - ". In the example, " C D 12345 " gives province "C D" and postal code "12345
                // " with its trailing space.
                String provinceName = provinceAndCountry[0].substring(0, provinceAndCountry[0].length() - 6).trim();
                // An unknown province name yields -1, so loadCities below leaves the city list
                // empty.
                selectedProvince = provinceNames.indexOf(provinceName);
                provinceInput.setText(provinceName);
                loadProvinces();
                postalCodeInput.setText(provinceAndCountry[0].substring(provinceAndCountry[0].length() - 6));
                loadCities();
            }
        }

        View.OnFocusChangeListener onFocusChangeListener = (v, hasFocus) -> onFieldFocusChanged(v, hasFocus);
        nameInput.setOnFocusChangeListener(onFocusChangeListener);
        genderInput.setOnFocusChangeListener(onFocusChangeListener);
        countryInput.setOnFocusChangeListener(onFocusChangeListener);
        provinceInput.setOnFocusChangeListener(onFocusChangeListener);
        cityInput.setOnFocusChangeListener(onFocusChangeListener);
        addressInput.setOnFocusChangeListener(onFocusChangeListener);
        postalCodeInput.setOnFocusChangeListener(onFocusChangeListener);

        // Debounces country edits. onTextChanged cancels the pending task and afterTextChanged
        // schedules a new one 500 ms later, so only the last edit in a burst takes effect.
        countryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Each edit creates a new Timer whose task runs on a background thread, so the UI
                // work is posted back with runOnUiThread. The Editable s is read when the task
                // runs, so it holds the text at that moment rather than at scheduling.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> {
                            // Clearing the province text fires the province watcher, which in turn
                            // clears the city. Only the exact text "Indonesia" restores the
                            // province list.
                            provinceInput.setText("");
                            if (s.toString().equals("Indonesia")) {
                                loadProvinces();
                            } else {
                                provinceInput.setAdapter(null);
                            }
                        });
                    }
                }, 500);
            }
        });

        provinceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> {
                            cityInput.setText("");
                            cityInput.setAdapter(null);
                            if (countryInput.getText().toString().equals("Indonesia")) {
                                // An exact name match is needed; partial or differently cased text
                                // yields -1 and an empty city list.
                                selectedProvince = provinceNames.indexOf(s.toString());
                                loadCities();
                            } else {
                                // Outside Indonesia no province is selected, and saveProfile still
                                // accepts free text typed into the province and city fields.
                                selectedProvince = -1;
                            }
                        });
                    }
                }, 500);
            }
        });

        // "Indonesia" is the only country offered and the one value the watchers treat as having
        // province and city lists.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(hostContext, android.R.layout.simple_spinner_dropdown_item, new String[]{"Indonesia"});
        countryInput.setAdapter(arrayAdapter);

        arrayAdapter = new ArrayAdapter<>(hostContext, android.R.layout.simple_spinner_dropdown_item, genders);
        genderInput.setAdapter(arrayAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending country or province update must not run for a finished screen.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem save = menu.add(getString(R.string.save));
        save.setIcon(R.drawable.ic_check_white_24dp);
        save.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item that reaches here triggers a save; the only item added is the save action.
        saveProfile();
        return true;
    }
}
