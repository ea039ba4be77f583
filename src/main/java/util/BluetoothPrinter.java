package util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * A Bluetooth receipt printer reached over RFCOMM (the serial port profile): finds the adapter and
 * the paired devices, connects one on a worker thread and keeps its socket. What happens is told
 * to the {@link PrinterCallback}; connect results arrive on the worker thread.
 */
public class BluetoothPrinter {

    /** The serial port profile every ESC/POS Bluetooth printer offers. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * What the printer reports. Some screens name the same events differently (onPermissionRequired,
     * onBluetoothUnsupported, onConnectFailed, onDisconnected); those names are joined here.
     */
    public interface PrinterCallback {
        void onAdapterReady(BluetoothAdapter adapter);

        void onConnected(BluetoothSocket socket);

        /** Called on the caller's thread when a connect begins: no socket until onConnected. */
        default void onConnecting() { onDisconnected(); }

        default void onDisconnected() { }

        default void onConnectError(BluetoothDevice device, IOException e) { onConnectFailed(device, e); }

        default void onConnectFailed(BluetoothDevice device, IOException e) { }

        /** Bluetooth is off or the app may not use it yet. */
        default void onPermissionNeeded() { onPermissionRequired(); }

        default void onPermissionRequired() { }

        default void onUnsupported() { onBluetoothUnsupported(); }

        default void onBluetoothUnsupported() { }
    }

    /** ESC/POS commands for the receipt's layout. */
    public static class PrinterCodes {
        public static final byte[] RESET = {0x1B, 0x40};
        public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
        public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
        public static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};
        /** Plain text again: bold off, normal size. */
        public static final byte[] TEXT_NORMAL = {0x1B, 0x45, 0x00, 0x1B, 0x21, 0x00};
        public static final byte[] TEXT_BOLD = {0x1B, 0x21, 0x08};
        public static final byte[] TEXT_LARGE = {0x1B, 0x21, 0x30};
        public static final byte[] DIVIDER = TEXT_NORMAL;
        public static final byte[] STYLE_PRIMARY = TEXT_BOLD;
        public static final byte[] STYLE_SECONDARY = {0x1B, 0x21, 0x38};
        public static final byte[] STYLE_RESET = TEXT_NORMAL;
        public static final byte[] SECTION_START = ALIGN_CENTER;
        public static final byte[] FOOTER_START = TEXT_BOLD;
        public static final byte[] FOOTER_END = TEXT_NORMAL;
        /** Feeds three lines so the paper can be torn off, then resets the printer. */
        public static final byte[] FINISH = {0x1B, 0x64, 0x03, 0x1B, 0x40};
    }

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private PrinterCallback callback;
    private BluetoothSocket socket;
    private Thread connectThread;

    public void setCallback(PrinterCallback callback) {
        this.callback = callback;
    }

    /** Reports whether printing can go on: no adapter, not allowed or off, or ready. */
    public void start() {
        if (adapter == null) {
            callback.onUnsupported();
            return;
        }
        try {
            if (!adapter.isEnabled()) {
                callback.onPermissionNeeded();
                return;
            }
            adapter.getBondedDevices();
        } catch (SecurityException e) {
            callback.onPermissionNeeded();
            return;
        }
        callback.onAdapterReady(adapter);
    }

    public void reset() { start(); }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public BluetoothAdapter getBluetoothAdapter() { return getAdapter(); }

    /** The paired devices; empty without an adapter or permission. */
    public ArrayList<BluetoothDevice> getDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        try {
            Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
            if (bonded != null) devices.addAll(bonded);
        } catch (SecurityException ignored) {
            // not allowed: no devices to offer
        }
        return devices;
    }

    /** Drops any open socket and connects the device on a worker thread. */
    public void connect(BluetoothDevice device) {
        disconnect();
        callback.onConnecting();
        PrinterCallback target = callback;
        connectThread = new Thread(() -> {
            BluetoothSocket opened = null;
            try {
                opened = device.createRfcommSocketToServiceRecord(SPP_UUID);
                opened.connect();
                synchronized (this) {
                    socket = opened;
                }
                target.onConnected(opened);
            } catch (IOException | SecurityException e) {
                closeQuietly(opened);
                target.onConnectError(device, e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e));
            }
        }, "printer-connect");
        connectThread.start();
    }

    /** Closes the socket, if one is open. */
    public synchronized void disconnect() {
        closeQuietly(socket);
        socket = null;
    }

    /** Frees the socket and stops a connect still under way; start() can be called again. */
    public void release() {
        disconnect();
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }
    }

    public void clearDevice() { release(); }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
