package com.selvitra.wecontrol120;

import android.app.Activity;
import android.widget.TextView;

import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;

/** One device added by the user, and its stored record, for the settings and system screens. */
public abstract class SettingsScreensTest extends AppTest {

    protected static final String PHONE = "+391234567890";

    protected int storeDevice(int language) {
        Device device = new Device();
        device.name = "Home";
        device.phoneNumber = PHONE;
        device.password = "1234";
        device.language = language;
        device.admin = 1;
        device.configured = 1;
        device.color = "#2196F3";
        device.version = "1.0";
        device.signal = 12;
        DatabaseHelper helper = new DatabaseHelper(app);
        int id = (int) helper.insertDevice(device);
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
