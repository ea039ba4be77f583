/*
 * Handles the broadcasts of one Bluetooth scan started by DiscoverClickListener. Each found device
 * not yet listed is appended to the dialog's shared device and name lists, and the drop-down is
 * refreshed. The start and finish events toggle the scan button and the progress bar. When its own
 * scan finishes, the receiver unregisters itself, so the receiver from each click lives for one
 * scan.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class DiscoveryReceiver extends BroadcastReceiver
{
	final DiscoverClickListener clickListener;
	/** Set by this run's start event; a finished event before it ends the scan that was cancelled. */
	boolean started;
	
	DiscoveryReceiver(final DiscoverClickListener clickListener) 
	{
		this.clickListener = clickListener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if(intent.getAction() != null) {	
			if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Devices are matched by address through hasDeviceWithAddress, so a device
				// reported again during the scan is added once only.
				if(device != null && !clickListener.dialogListener.transactionActivity.hasDeviceWithAddress(clickListener.dialogListener.devices, device.getAddress())) {
					clickListener.dialogListener.transactionActivity.deviceLayout.setEnabled(true);
					clickListener.dialogListener.devices.add(device);
					// The name list gets the address when the device reports no name, and it is
					// appended in step with devices to keep indexes aligned.
					clickListener.dialogListener.deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
					// A fresh adapter is built over the whole name list on each new device.
					ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, clickListener.dialogListener.deviceNames);
					clickListener.dialogListener.deviceSpinner.setAdapter(adapter);
					if(clickListener.dialogListener.deviceNames.size() > 3) { // More than 3 devices found
						clickListener.dialogListener.deviceSpinner.setDropDownHeight((int) new BigDecimal(String.valueOf((float)clickListener.dialogListener.anchorView.getHeight() / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue());
					}
				}
			} else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
				started = true;
			    // The scan button stays disabled while the scan runs, so no second scan can be
			    // started from it until this one finishes.
			    clickListener.button.setEnabled(false);
		        clickListener.dialogListener.transactionActivity.progressBar.setVisibility(View.VISIBLE);
			} else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()) && started) {
				clickListener.dialogListener.transactionActivity.progressBar.setVisibility(View.GONE);
				clickListener.button.setEnabled(true);
				clickListener.dialogListener.transactionActivity.unregisterReceiver(this);
			}
		}
	}
	
}
