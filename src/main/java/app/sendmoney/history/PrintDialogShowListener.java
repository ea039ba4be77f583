/*
 * Completes the printer dialog once it is showing, using the views and the device and name lists
 * that the fragment built. On show it sizes the device drop-down and hooks the search button to a
 * discovery listener. It also hooks the print button, which stays disabled until a printer socket
 * exists. A print click saves the trimmed header and footer to preferences, then passes them and
 * the fee field to a background print task, but only when a socket is present.
 */
package app.sendmoney.history;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class PrintDialogShowListener implements DialogInterface.OnShowListener {
    final SendMoneyHistoryFragment fragment;
    final ArrayList deviceNames;
    final AutoCompleteTextView deviceView;
    final View dialogView;
    final AlertDialog dialog;
    final ArrayList devices;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;
    final TextInputEditText feeInput;

    PrintDialogShowListener(SendMoneyHistoryFragment fragment, ArrayList deviceNames,
                            AutoCompleteTextView deviceView, View dialogView, AlertDialog dialog,
                            ArrayList devices, TextInputEditText headerInput,
                            TextInputEditText footerInput, TextInputEditText feeInput) {
        this.fragment = fragment;
        this.deviceNames = deviceNames;
        this.deviceView = deviceView;
        this.dialogView = dialogView;
        this.dialog = dialog;
        this.devices = devices;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
        this.feeInput = feeInput;
    }

    /**
     * Dismisses the dialog, reads the header and footer, saves the non-empty ones and starts the
     * print. The header is capped at 32 characters and the footer at 160, so a 40-character header
     * is saved and printed as its first 32.
     */
    private void savePrintSettingsAndPrint(AlertDialog dialog, TextInputEditText headerInput,
                                           TextInputEditText footerInput, TextInputEditText feeInput,
                                           View view) {
        dialog.dismiss();
        String headerText;

        // An empty header becomes the empty string, which makes the print task print the session
        // display name instead; the stored header is left unchanged.
        if (headerInput.getText() == null || headerInput.getText().toString().isEmpty()) {
            headerText = "";
        } else {
            if (headerInput.getText().length() > 32) {
                headerText = headerInput.getText().toString().substring(0, 32);
            } else {
                headerText = headerInput.getText().toString();
            }

            if (!headerText.isEmpty()) {
                this.fragment.session.getPreferences().edit().putString("print_header",
                        headerText).apply();
            } else {
                this.fragment.session.getPreferences().edit().remove("print_header").apply();
            }
        }
        String footerText = "";

        // As with the header, an empty footer leaves the stored value alone and no custom footer
        // is printed.
        if (footerInput.getText() != null && !footerInput.getText().toString().isEmpty()) {
            if (footerInput.getText().length() > 160) {
                footerText = footerInput.getText().toString().substring(0, 160);
            } else {
                footerText = footerInput.getText().toString();
            }

            if (!footerText.isEmpty()) {
                this.fragment.session.getPreferences().edit().putString("print_footer",
                        footerText).apply();
            } else {
                this.fragment.session.getPreferences().edit().remove("print_footer").apply();
            }
        }

        // With no socket the settings are still saved but nothing is printed. The fee field is
        // passed as a view, so the task reads and parses it on its own thread.
        if (this.fragment.printerSocket != null) {
            (new PrintTask(this, headerText, feeInput, footerText)).start();
        }
    }

    public void onShow(DialogInterface dialog) {
        // With more than three names, the drop-down gets a fixed height equal to the dialog view's
        // height, rounded through two decimals; for example, 900 px stays 900.
        if (this.deviceNames.size() > 3) {
            this.deviceView.setDropDownHeight((int) (new BigDecimal(String.valueOf((double) (float) this.dialogView.getHeight())))
                    .setScale(2, RoundingMode.HALF_UP).doubleValue());
        }

        // This button was built with a null listener and is given its listener only after show, so
        // a click does not dismiss the dialog and searching leaves it open.
        Button searchButton = this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        searchButton.setOnClickListener(new DiscoverDevicesClickListener(this, searchButton));

        // The fragment keeps the print button so its connection callbacks can enable it on connect
        // and disable it on disconnect.
        this.fragment.printButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (this.fragment.printerSocket == null) {
            this.fragment.printButton.setEnabled(false);
        }

        this.fragment.printButton.setOnClickListener((view) ->
                this.savePrintSettingsAndPrint(this.dialog, this.headerInput, this.footerInput, this.feeInput, view));
    }
}
