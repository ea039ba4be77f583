package com.w38s.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import data.AppSession;

/**
 * Builds the app's own contact list (config custom_contact_list): the device's contacts that have
 * a phone number, saved as pref contact_list, a JSON array of {name, phone}, which the number
 * pickers offer. StartupActivity starts it; the list is dropped at every start and exit. Without
 * READ_CONTACTS nothing is saved and the pickers use the device's contact picker instead.
 */
public class W38sService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(() -> {
            JSONArray contacts = readContacts();
            if (contacts.length() > 0) {
                AppSession.getInstance(this).getPreferences().edit().putString("contact_list", contacts.toString()).apply();
            }
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    private JSONArray readContacts() {
        JSONArray contacts = new JSONArray();
        Set<String> seen = new HashSet<>();
        String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            while (c != null && c.moveToNext()) {
                String phone = c.getString(1);
                if (phone == null || !seen.add(phone.replaceAll("[^\\d+]", ""))) continue;
                String name = c.getString(0);
                contacts.put(new JSONObject().put("name", name == null ? phone : name).put("phone", phone));
            }
        } catch (JSONException | RuntimeException e) {
            // contacts unreadable: nothing saved
        }
        return contacts;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
