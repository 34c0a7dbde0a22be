/*
 * Robolectric tests of the advanced settings screen. Toggled switches and a PIN are sent as
 * separate commands, and their values are stored only after a successful send. A password change
 * is a separate send that is stored on its own success, without picking up unsent switch changes.
 * The tests also cover PIN and password input checks and the Italian keywords for a device with
 * language 0.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.selvitra.wecontrol120.b.Device;

import org.junit.Test;

import java.util.Arrays;

public class AdvancedSettingsTest extends SettingsScreensTest {

    @Test
    public void sendsEachChangedOptionAndThePinAndStoresThemOnSent() throws Exception {
        int id = storeDevice(1);
        SettingsActivity settings = open(SettingsActivity.class, id);
        settings.findViewById(R.id.advanced).performClick();
        // Confirms the dialog that opens from the settings screen's advanced button before the
        // advanced screen appears.
        press(DialogAction.POSITIVE);
        AdvancedSettingsActivity screen = follow(settings);

        screen.findViewById(R.id.enable_all).performClick();
        screen.findViewById(R.id.boot_sms).performClick();
        screen.findViewById(R.id.only_modem).performClick();
        type(screen, R.id.pin, "5678");
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);

        // One command per toggled switch is sent in screen order, followed by PIN with the new
        // value. The current password 1234 follows each keyword.
        assertEquals(Arrays.asList(PHONE + ": ALL 1234 ON", PHONE + ": BOOT 1234 ON", PHONE + ": MODEMONLY 1234 ON",
                PHONE + ": PIN 1234 5678"), radio(Activity.RESULT_OK));
        assertEquals(app.getString(R.string.SMSsent), dialog().getContentView().getText().toString());
        Device device = stored(id);
        assertEquals(1, device.enableAll);
        assertEquals(1, device.bootStatus);
        assertEquals(1, device.onlyModem);
    }

    @Test
    public void changesThePasswordAndStoresItOnSent() throws Exception {
        int id = storeDevice(1);
        AdvancedSettingsActivity screen = open(AdvancedSettingsActivity.class, id);

        // A password that was not sent is not stored by a later settings send
        screen.findViewById(R.id.change_password).performClick();
        ((TextView) dialog().getCustomView().findViewById(R.id.new_password)).setText("9999");
        press(DialogAction.POSITIVE);
        press(DialogAction.POSITIVE);
        // The failed send keeps 9999 out of the database, so the later BOOT send still carries
        // 1234 and only BOOT goes out.
        radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        screen.findViewById(R.id.boot_sms).performClick();
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);
        assertEquals(Arrays.asList(PHONE + ": BOOT 1234 ON"), radio(Activity.RESULT_OK));
        assertEquals("1234", stored(id).password);

        // A switch changed but not sent is not stored by a password change
        screen.findViewById(R.id.enable_all).performClick();
        screen.findViewById(R.id.change_password).performClick();
        ((TextView) dialog().getCustomView().findViewById(R.id.new_password)).setText("4321");
        press(DialogAction.POSITIVE);
        press(DialogAction.POSITIVE);

        // Only PASSWORD goes out. The unsent enable_all change is not sent or stored, and
        // bootStatus keeps the 1 stored by the earlier BOOT send.
        assertEquals(Arrays.asList(PHONE + ": PASSWORD 1234 4321"), radio(Activity.RESULT_OK));
        assertEquals("4321", stored(id).password);
        assertEquals(0, stored(id).enableAll);
        assertEquals(1, stored(id).bootStatus);
    }

    @Test
    public void pinOrPasswordNotDigitsIsRefusedItalianKeywordsNotSentStoresNothing() throws Exception {
        int id = storeDevice(0);
        AdvancedSettingsActivity screen = open(AdvancedSettingsActivity.class, id);

        type(screen, R.id.pin, "12a4");
        screen.findViewById(R.id.send).performClick();
        assertNotNull(((MaterialEditText) screen.findViewById(R.id.pin)).getError());
        // A PIN containing a letter sets the error and opens no dialog.
        assertNull(dialog());

        screen.findViewById(R.id.change_password).performClick();
        MaterialEditText password = (MaterialEditText) dialog().getCustomView().findViewById(R.id.new_password);
        password.setText("abc");
        press(DialogAction.POSITIVE);
        assertNotNull(password.getError());

        // An empty PIN produces no PIN command, so only the three switch commands go out.
        type(screen, R.id.pin, "");
        screen.findViewById(R.id.enable_all).performClick();
        screen.findViewById(R.id.boot_sms).performClick();
        screen.findViewById(R.id.only_modem).performClick();
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);
        assertEquals(Arrays.asList(PHONE + ": ABILITATUTTI 1234 ON", PHONE + ": STATOBOOT 1234 ON",
                PHONE + ": SOLOMODEM 1234 ON"), radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        assertEquals(app.getString(R.string.SMSnotSent), dialog().getContentView().getText().toString());
        // The failed send leaves enableAll at its stored 0.
        assertEquals(0, stored(id).enableAll);
    }
}
