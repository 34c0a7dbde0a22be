/*
 * Drives the settings screen: typed values and switches become confirmed SMS to the device, whose
 * keywords follow the device language, and the record is written only when the send result is OK.
 * A badly formed service centre number is stopped before any dialog opens, and the refresh menu
 * sends a request whose reply reloads the screen with a new last-update time.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.telephony.SmsManager;

import com.afollestad.materialdialogs.DialogAction;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.selvitra.wecontrol120.b.Device;

import org.junit.Test;

import java.util.Arrays;

public class SettingsTest extends SettingsScreensTest {

    @Test
    public void sendsServiceCentreAlarmsAndRecurrentResetAndStoresThemOnSent() throws Exception {
        int id = storeDevice(1);
        SettingsActivity screen = open(SettingsActivity.class, id);

        type(screen, R.id.service_center, "+393358888888");
        // Both switches are clicked, and the sent list below holds three SMS in this order:
        // service centre, recurrent reset with its minutes, then alarms.
        screen.findViewById(R.id.enable_alarms).performClick();
        screen.findViewById(R.id.send_alarms_recurrently).performClick();
        type(screen, R.id.sending_frequency, "30");
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);

        assertEquals(Arrays.asList(PHONE + ": CENTER 1234 +393358888888", PHONE + ": RESETALARM 1234 ON 30",
                PHONE + ": ALARM 1234 ON"), radio(Activity.RESULT_OK));
        assertEquals(app.getString(R.string.SMSsent), dialog().getContentView().getText().toString());
        Device device = stored(id);
        assertEquals("+393358888888", device.serviceCenter);
        // The record takes the switch values as 1 and the frequency as 30 only after the OK
        // result.
        assertEquals(1, device.alarms);
        assertEquals(1, device.resetAlarms);
        assertEquals(30, device.resetAlarmTime);

        // A second screen opened for the same id reads the stored values back into its fields.
        SettingsActivity again = open(SettingsActivity.class, id);
        assertEquals("+393358888888", text(again, R.id.service_center));
        assertTrue(((SwitchCompat) again.findViewById(R.id.enable_alarms)).isChecked());
        assertEquals("30", text(again, R.id.sending_frequency));
    }

    @Test
    public void serviceCentreThatIsNotPlusAndDigitsIsRefused() {
        int id = storeDevice(1);
        SettingsActivity screen = open(SettingsActivity.class, id);

        // The space and the missing plus fail the check, so the field gets an error and no
        // confirmation dialog opens.
        type(screen, R.id.service_center, "3933 5888");
        screen.findViewById(R.id.enable_alarms).performClick();
        screen.findViewById(R.id.send).performClick();

        assertNotNull(((MaterialEditText) screen.findViewById(R.id.service_center)).getError());
        assertNull(dialog());
    }

    @Test
    public void italianKeywordsAndANotSentResultStoreNothing() throws Exception {
        int id = storeDevice(0);
        SettingsActivity screen = open(SettingsActivity.class, id);

        type(screen, R.id.service_center, "+393358888888");
        // The alarms switch is left off here, so only two Italian-keyword SMS go out, with no
        // alarm message.
        screen.findViewById(R.id.send_alarms_recurrently).performClick();
        type(screen, R.id.sending_frequency, "15");
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);

        assertEquals(Arrays.asList(PHONE + ": CENTRO 1234 +393358888888", PHONE + ": RESETALLARMI 1234 ON 15"),
                radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        assertEquals(app.getString(R.string.SMSnotSent), dialog().getContentView().getText().toString());
        // After the generic failure the record still has an empty service centre and resetAlarms
        // 0.
        assertEquals("", stored(id).serviceCenter);
        assertEquals(0, stored(id).resetAlarms);
    }

    @Test
    public void refreshSendsDevSettingsAndTheReplyReloadsTheScreen() throws Exception {
        // startApp comes first in each test here that feeds a device reply.
        startApp();
        int id = storeDevice(1);
        SettingsActivity screen = open(SettingsActivity.class, id);
        assertEquals(app.getString(R.string.last_update) + " " + app.getString(R.string.never),
                screen.getSupportActionBar().getSubtitle());

        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        press(DialogAction.POSITIVE);
        String request = radio(Activity.RESULT_OK).get(0);
        // The leading backslash makes the first character of PHONE match literally, and four word
        // characters must follow the keyword.
        assertTrue(request, request.matches("\\" + PHONE + ": DEVSETTINGS \\w{4}"));
        deviceReplies(PHONE, "1/1/K7Q2/E\nWE120'x'Home'y'1'0'10'20'1'0'08:30'15'20");

        // The reply finishes the open screen; follow picks up the one started in its place, whose
        // subtitle shows the stored lastUpdate.
        assertTrue(screen.isFinishing());
        SettingsActivity reloaded = follow(screen);
        String lastUpdate = stored(id).lastUpdate;
        assertNotNull(lastUpdate);
        assertEquals(app.getString(R.string.last_update) + " " + lastUpdate,
                reloaded.getSupportActionBar().getSubtitle());
    }
}
