package base;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.w38s.BaseFontActivity;

import org.json.JSONArray;
import org.json.JSONException;

import data.AppSession;
import util.CustomTypefaceSpan;

/**
 * The parent of the app's main screens: the font handling of BaseFontActivity, with the
 * activity and the session under the names these screens use, their toolbar and menu styling,
 * and the phone-number picker that fills an order field from a contact.
 */
public abstract class BaseActivity extends BaseFontActivity {

    protected Context context;
    protected AppSession session;

    private TextInputEditText pickerTarget;
    private ActivityResultLauncher<Intent> contactLauncher;
    private ActivityResultLauncher<String> permissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = appConfig;
        contactLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null)
                        fillFromContact(result.getData().getData());
                });
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (granted) openPicker();
                });
    }

    /** Shows the item's title in the app's font (menus are not reached by Calligraphy). */
    public void applyMenuItemStyle(MenuItem menuItem) {
        if (menuItem.getTitle() == null) return;
        SpannableString s = new SpannableString(menuItem.getTitle());
        s.setSpan(new CustomTypefaceSpan("", getRegularTypeface()), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(s);
    }

    /** The toolbar as the action bar, with an Up arrow that goes back. */
    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /** Remembers the field that the next picked number goes into. */
    public void setPickerTarget(TextInputEditText field) {
        pickerTarget = field;
    }

    /**
     * Lets the user choose a phone number for the remembered field: from the saved contact list
     * (pref contact_list, a JSON array of {name, phone}) when there is one, else from the
     * device's contacts, asking for READ_CONTACTS first.
     */
    public void openPicker() {
        if (pickerTarget == null) return;
        try {
            JSONArray saved = new JSONArray(appConfig.getPreferences().getString("contact_list", "[]"));
            if (saved.length() > 0) {
                String[] labels = new String[saved.length()], phones = new String[saved.length()];
                for (int i = 0; i < saved.length(); i++) {
                    phones[i] = saved.getJSONObject(i).getString("phone");
                    labels[i] = saved.getJSONObject(i).optString("name", phones[i]) + "\n" + phones[i];
                }
                new MaterialAlertDialogBuilder(this)
                        .setItems(labels, (dialog, which) -> setPicked(phones[which]))
                        .show();
                return;
            }
        } catch (JSONException e) {
            // not a list of contacts: the device's contacts below
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
        } else {
            contactLauncher.launch(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
        }
    }

    private void fillFromContact(Uri contact) {
        if (contact == null) return;
        try (Cursor c = getContentResolver().query(contact, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            if (c != null && c.moveToFirst()) setPicked(c.getString(0));
        }
    }

    private void setPicked(String phone) {
        if (pickerTarget == null) return;
        pickerTarget.setText(normalizePhone(phone));
        if (pickerTarget.getText() != null) pickerTarget.setSelection(pickerTarget.getText().length());
    }

    /** Digits (and dots) only, with a leading 628 turned into 08. */
    public String normalizePhone(String phone) {
        if (phone == null) return "";
        phone = phone.replaceAll("[^\\d.]", "");
        if (phone.startsWith("628")) phone = "08" + phone.substring(3);
        return phone;
    }

    // the picker pair under the names the screens call it by
    public void setActiveInput(TextInputEditText field) { setPickerTarget(field); }
    public void openInputPicker() { openPicker(); }
    public void onTextInputChanged(TextInputEditText field) { setPickerTarget(field); }
    public void refreshOrderState() { openPicker(); }
    public void onAccountFieldClicked(TextInputEditText field) { setPickerTarget(field); }
    public void refreshBalance() { openPicker(); }
    public void setTargetInput(TextInputEditText field) { setPickerTarget(field); }
    public void openContactPicker() { openPicker(); }
    public void peekSheetDetails(TextInputEditText field) { setPickerTarget(field); }
    public void onTransactionCreated() { openPicker(); }
}
