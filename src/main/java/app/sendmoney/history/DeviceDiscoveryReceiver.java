/*
 * Reacts to Bluetooth discovery broadcasts for the printer dialog. It reads and writes the
 * dialog's shared device and name lists through the listener chain it is given. A start event
 * disables the search button and shows the dialog's progress bar. Each found device whose address
 * is not yet listed is appended to both lists, and the drop-down is rebuilt. A finished event seen
 * after a start restores the button, hides the progress bar and unregisters this receiver; one
 * instance is registered per search click, so each serves one scan.
 */
package app.sendmoney.history;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class DeviceDiscoveryReceiver extends BroadcastReceiver {
    final DiscoverDevicesClickListener btnDiscoverClickListener;
    /** Set by this run's start event; a finished event before it ends the scan that was cancelled. */
    boolean started;

    DeviceDiscoveryReceiver(DiscoverDevicesClickListener listener) {
        this.btnDiscoverClickListener = listener;
    }

    /**
     * Events with no action are ignored. Otherwise the action picks one of the three branches, and
     * any other action has no effect.
     */
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                this.started = true;
                // The button stays disabled for the whole scan, so a second search cannot register
                // another receiver while this one runs.
                this.btnDiscoverClickListener.discoverButton.setEnabled(false);
                this.btnDiscoverClickListener.dialogListener.fragment.printProgress
                        .setVisibility(View.VISIBLE);
            } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // The found device comes as a parcelable extra; a null device is skipped rather
                // than listed.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Devices are matched by hardware address, so a device reported several times in a
                // scan, or already listed when the dialog opened, is added only once.
                if (device != null && !this.btnDiscoverClickListener.dialogListener
                        .fragment.containsDevice(this.btnDiscoverClickListener.dialogListener.devices,
                                device.getAddress())) {
                    // The device field is disabled when the dialog opens with no devices; the
                    // first device found enables it.
                    this.btnDiscoverClickListener.dialogListener
                            .fragment.deviceLayout.setEnabled(true);
                    // Both lists grow in step, so a name's position in the drop-down is its
                    // device's position in the device list, which the fragment's item click uses
                    // to pick the device to connect.
                    this.btnDiscoverClickListener.dialogListener.devices.add(device);

                    // A device with no name is shown by its address.
                    this.btnDiscoverClickListener.dialogListener.deviceNames.add((device.getName() != null)
                            ? device.getName() : device.getAddress());

                    // A new adapter is set each time, so the drop-down shows the grown name list.
                    this.btnDiscoverClickListener.dialogListener.deviceView
                            .setAdapter(new ArrayAdapter<>(this.btnDiscoverClickListener.dialogListener
                                    .fragment.activity, android.R.layout.simple_spinner_dropdown_item,
                                    this.btnDiscoverClickListener.dialogListener.deviceNames));

                    if (this.btnDiscoverClickListener.dialogListener.deviceNames.size() > 3) {
                        // With more than three devices, the drop-down height is half the dialog
                        // view height; for example, 900 px gives 450.
                        this.btnDiscoverClickListener.dialogListener.deviceView.setDropDownHeight(
                                (int) (new BigDecimal(String.valueOf((float) this.btnDiscoverClickListener
                                        .dialogListener.dialogView.getHeight() / 2.0)))
                                        .setScale(2, RoundingMode.HALF_UP).doubleValue());
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()) && this.started) {
                // This runs only for a finish that follows this receiver's own start event.
                this.btnDiscoverClickListener.dialogListener.fragment.printProgress.setVisibility(View.GONE);
                this.btnDiscoverClickListener.discoverButton.setEnabled(true);

                // Unregistering ends this receiver's part; a later search click registers a fresh
                // one.
                this.btnDiscoverClickListener.dialogListener.fragment.activity.unregisterReceiver(this);
            }
        }
    }
}
