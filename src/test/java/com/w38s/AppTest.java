package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import data.AppSession;
import stub.StubServer;

/** Runs each test against a fresh stand-in server, with a fresh session. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // the session is a per-process singleton; each test is a new app
        java.lang.reflect.Field instance = AppSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = StubServer.start(StubServer.PORT);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    protected AppSession session() {
        return AppSession.getInstance(RuntimeEnvironment.getApplication());
    }

    protected void signIn(String username, String token) {
        session().setUsername(username);
        session().setToken(token);
    }

    /** Runs the main looper until the condition holds (server answers come on other threads). */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** A paired "Printer58", saved as the print device, with Bluetooth on and allowed; its socket. */
    protected BluetoothSocket pairSavedPrinter() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice printer = bluetooth.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(printer).setName("Printer58");
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(printer));
        session().getPreferences().edit().putString("print_device", "00:11:22:33:AA:BB").apply();
        // Robolectric hands out one socket, without its device: give it the printer, as a real one has
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ReflectionHelpers.setField(socket, "mDevice", printer);
        return socket;
    }

    /** Moves what the printer got so far into printed; true once it holds end. */
    protected static boolean readPrinted(InputStream paper, ByteArrayOutputStream printed, String end) {
        try {
            while (paper.available() > 0) printed.write(paper.read());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return printed.toString().contains(end);
    }

    /** What a browser gets for url: a redirect's Location, else the status and the page. */
    protected static String browse(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        if (status == 302) return connection.getHeaderField("Location");
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The message of the dialog on screen, or null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
