/*
 * Base for the settings and system screen tests: it stores a device with known version and signal
 * values, reads its record back from the database, and adds small helpers that set and read a text
 * view on a screen.
 */
package com.selvitra.wecontrol120;

import android.app.Activity;
import android.widget.TextView;

import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;

/** One device added by the user, and its stored record, for the settings and system screens. */
public abstract class SettingsScreensTest extends AppTest {


    /**
     * Writes version "1.0" and signal 12 into the device stored by the two-argument storeDevice,
     * so the screens have known values to show, and returns its id.
     */
    protected int storeDevice(int language) {
        int id = storeDevice(language, 1);
        Device device = stored(id);
        device.version = "1.0";
        device.signal = 12;
        DatabaseHelper helper = new DatabaseHelper(app);
        helper.updateDevice(device);
        helper.closeDatabase();
        return id;
    }

    protected Device stored(int id) {
        DatabaseHelper helper = new DatabaseHelper(app);
        Device device = helper.getDeviceById(id);
        helper.closeDatabase();
        return device;
    }

    protected static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    protected static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }
}
