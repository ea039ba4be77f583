/*
 * Starts a Bluetooth device scan when the printer dialog's search button is clicked. Each click
 * registers a fresh discovery receiver for found, started and finished events before the scan
 * starts, and makes closing the dialog cancel discovery. A scan that is already running is
 * cancelled first, so the run that follows is a new scan.
 */
package app.sendmoney.history;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class DiscoverDevicesClickListener implements View.OnClickListener {
    final PrintDialogShowListener dialogListener;
    final Button discoverButton;

    DiscoverDevicesClickListener(PrintDialogShowListener listener, Button button) {
        this.dialogListener = listener;
        this.discoverButton = button;
    }

    public void onClick(View v) {
        // The receiver keeps this listener so it can reach the button and the dialog's lists.
        DeviceDiscoveryReceiver discoveryReceiver = new DeviceDiscoveryReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registration comes before the scan starts, so the started event reaches the receiver;
        // without that event the receiver ignores the finished event.
        this.dialogListener.fragment.activity.registerReceiver(discoveryReceiver, filter);
        // Closing the dialog stops the scan, whose finished event then unregisters the receiver.
        BluetoothAdapter adapter = this.dialogListener.fragment.bluetoothPrinter.getAdapter();
        this.dialogListener.dialog.setOnDismissListener(dialog -> adapter.cancelDiscovery());
        // Bluetooth manager
        if (this.dialogListener.fragment.bluetoothPrinter.getAdapter().isDiscovering()) {
            // startDiscovery is called below in either case. Cancelling first means a scan already
            // in progress is replaced rather than continued.
            this.dialogListener.fragment.bluetoothPrinter.getAdapter().cancelDiscovery();
        }
        // A scan that does not start sends no events, so its receiver is unregistered here.
        if (!this.dialogListener.fragment.bluetoothPrinter.getAdapter().startDiscovery()) {
            this.dialogListener.fragment.activity.unregisterReceiver(discoveryReceiver);
        }
    }
}
