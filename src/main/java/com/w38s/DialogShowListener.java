/*
 * Wires up a printer dialog once it is shown. It sizes the device drop-down, hooks the neutral
 * button to a Bluetooth scan through DiscoverClickListener, and hooks the positive button to
 * saving the header and footer and starting a PrintThread. The device lists, spinner, anchor view
 * and fields are held here. The scan receiver and the print thread both reach them through this
 * listener, so all three work on the same shared state.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class DialogShowListener implements DialogInterface.OnShowListener
{
	final TransactionDetailsActivity transactionActivity;
    /**
     * Grows in step with devices as the scan adds entries, so each name sits at the same index as
     * its device.
     */
    final ArrayList deviceNames;
    final AutoCompleteTextView deviceSpinner;
	final View anchorView;
	final AlertDialog dialog;
	final ArrayList devices;
	final TextInputEditText priceField;
	final TextInputEditText headerField;
	final TextInputEditText footerField;

	DialogShowListener(TransactionDetailsActivity transactionActivity, ArrayList deviceNames, AutoCompleteTextView deviceSpinner, View anchorView, AlertDialog dialog, ArrayList devices, TextInputEditText priceField, TextInputEditText headerField, TextInputEditText footerField)
	{
		this.transactionActivity = transactionActivity;
		this.deviceNames = deviceNames;
		this.deviceSpinner = deviceSpinner;
		this.anchorView = anchorView;
		this.dialog = dialog;
        this.devices = devices;
        this.priceField = priceField;
        this.headerField = headerField;
        this.footerField = footerField;
	}

	/**
	 * Runs on the positive button's click. That button gets its own listener after show, so the
	 * dialog no longer closes itself and is dismissed here first.
	 */
	private void saveAndPrint(AlertDialog dialog,  TextInputEditText priceField, TextInputEditText headerField, TextInputEditText footerField, View view) 
	{
		dialog.dismiss();
		// An empty or null price field falls back to the transaction amount.
		transactionActivity.printPrice = priceField.getText() != null && !priceField.getText().toString().isEmpty() ? priceField.getText().toString() : transactionActivity.transaction.getAmount();
		String header = "";
        String footer = "";
		if(headerField.getText() != null && !headerField.getText().toString().isEmpty()) {
		    // Input longer than 32 characters is cut to its first 32. An empty field skips this
		    // block, so a header saved earlier stays in the preferences while this print gets an
		    // empty header string.
		    header = headerField.getText().length() > 32 ? headerField.getText().toString().substring(0, 32) : headerField.getText().toString();
			SharedPreferences.Editor editor = !header.isEmpty() ? transactionActivity.appConfig.getPreferences().edit().putString("print_header", header) : transactionActivity.appConfig.getPreferences().edit().remove("print_header");
            editor.apply();
		}
		
		if(footerField.getText() != null && !footerField.getText().toString().isEmpty()) {
		    // Same handling as the header, with a limit of 160 characters.
		    footer = footerField.getText().length() > 160 ? footerField.getText().toString().substring(0, 160) : footerField.getText().toString();
			SharedPreferences.Editor editor = !footer.isEmpty() ? transactionActivity.appConfig.getPreferences().edit().putString("print_footer", footer) : transactionActivity.appConfig.getPreferences().edit().remove("print_footer");
			editor.apply();
		}

		// Without an open socket nothing is printed, though the price and any non-empty header and
		// footer are still stored.
		if(null != transactionActivity.printSocket) {
			new PrintThread(this, header, footer).start();
		}
	}

	@Override
	public void onShow(DialogInterface dialogInterface) 
	{
	    if(deviceNames.size() > 3) { // More than 3 devices found
	        // Half the anchor view's height, rounded to two decimals and then cut to whole pixels:
	        // a height of 1001 gives 500.5 and then 500.
	        deviceSpinner.setDropDownHeight((int) new BigDecimal(String.valueOf((float)anchorView.getHeight() / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue());
        }
		Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		button.setOnClickListener(new DiscoverClickListener(this, button));
		transactionActivity.printBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// The button is stored on the activity as printBtn; with no open socket it starts
		// disabled.
		if(null == transactionActivity.printSocket) {
			transactionActivity.printBtn.setEnabled(false);
		}
		transactionActivity.printBtn.setOnClickListener(view -> saveAndPrint(dialog, priceField, headerField, footerField, view));
	}

}
