package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

/**
 * Starts a Bluetooth scan each time the dialog's neutral button is pressed.
 */
class DiscoverClickListener implements View.OnClickListener
{
	final DialogShowListener dialogListener;
	final Button button;

	DiscoverClickListener(DialogShowListener dialogListener, Button button) 
	{
		this.dialogListener = dialogListener;
		this.button = button;
	}

	@Override
	public void onClick(View view) 
	{
	    // Register the BroadcastReceiver
		DiscoveryReceiver receiver = new DiscoveryReceiver(this);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		dialogListener.transactionActivity.registerReceiver(receiver, filter);
		// Closing the dialog stops the scan, whose finished event then unregisters the receiver.
		BluetoothAdapter adapter = dialogListener.transactionActivity.printer.getBluetoothAdapter();
		dialogListener.dialog.setOnDismissListener(dialog -> adapter.cancelDiscovery());

		// A running scan is cancelled first so that startDiscovery begins a new one.
		if(dialogListener.transactionActivity.printer.getBluetoothAdapter().isDiscovering()) {
			dialogListener.transactionActivity.printer.getBluetoothAdapter().cancelDiscovery();
		}
		// A scan that does not start sends no events, so its receiver is unregistered here.
		if(!dialogListener.transactionActivity.printer.getBluetoothAdapter().startDiscovery()) {
			dialogListener.transactionActivity.unregisterReceiver(receiver);
		}

	}

}
