/*
 * Loads the print keys from the session's preferences into the form and writes them back on save,
 * with no server call. The paper size is picked from the session's fixed list, and save shows a
 * toast, then closes.
 */
package com.w38s.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.signaltronik.R;

import util.ToastHelper;

/**
 * The receipt printer's settings that the print dialogs read: paper size, header and footer
 * lines (removed when blank), and whether the dialogs show these fields.
 */
public class PrintReceiptActivity extends SettingsFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setForm(R.layout.settings_print_receipt_activity);
        SharedPreferences prefs = appConfig.getPreferences();
        AutoCompleteTextView size = findViewById(R.id.paperSize);
        // A fresh install shows 58mm, which matches the first of the session's paper sizes.
        size.setText(prefs.getString("print_size", "58mm"));
        size.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, appConfig.getPaperSizes()));
        ((TextInputEditText) findViewById(R.id.header)).setText(prefs.getString("print_header", ""));
        ((TextInputEditText) findViewById(R.id.footer)).setText(prefs.getString("print_footer", ""));
        ((SwitchMaterial) findViewById(R.id.showForm)).setChecked(prefs.getBoolean("print_show_form", true));
        findViewById(R.id.button).setOnClickListener(v -> save());
    }

    private void save() {
        // Size and the show-form switch are written on every save, whatever their state.
        SharedPreferences.Editor editor = appConfig.getPreferences().edit()
                .putString("print_size", ((AutoCompleteTextView) findViewById(R.id.paperSize)).getText().toString())
                .putBoolean("print_show_form", ((SwitchMaterial) findViewById(R.id.showForm)).isChecked());
        // Trimming first means a header of only spaces counts as blank, so its key is removed and
        // the next load falls back to an empty field.
        String header = text(R.id.header).trim(), footer = text(R.id.footer).trim();
        if (header.isEmpty()) editor.remove("print_header"); else editor.putString("print_header", header);
        if (footer.isEmpty()) editor.remove("print_footer"); else editor.putString("print_footer", footer);
        // apply() writes in the background, so finish() does not wait for the disk.
        editor.apply();
        ToastHelper.make(hostContext, getString(R.string.settings_saved), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
        finish();
    }
}
