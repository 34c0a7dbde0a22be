/*
 * Drives the system screen of a stored device. Refresh sends a settings request and a signal
 * request, and the replies reload the screen with the new signal and a log of sent messages,
 * newest first. Factory reset, after two confirmations, rebuilds the default inputs and outputs
 * and clears users and expansions only when the send result is OK; a failed send leaves the record
 * as it was.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.b.Expansion;
import com.selvitra.wecontrol120.b.User;

import org.junit.Test;

import java.util.List;

public class SystemTest extends SettingsScreensTest {

    /**
     * Builds the row view straight from the adapter with no view to reuse, so it does not depend
     * on which rows the list has laid out.
     */
    private static String logRow(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void refreshShowsTheNewSignalWithVersionAndTheSentLogNewestFirst() throws Exception {
        startApp();
        int id = storeDevice(1);
        SystemActivity screen = open(SystemActivity.class, id);
        // These are the version and signal that storeDevice wrote into the record.
        assertEquals("1.0", text(screen, R.id.version));
        assertEquals("12", text(screen, R.id.signal));

        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        press(DialogAction.POSITIVE);
        List<String> sent = radio(Activity.RESULT_OK);
        // One refresh sends two SMS: DEVSETTINGS with a key, then SIGNAL with no password.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches("\\" + PHONE + ": DEVSETTINGS \\w{4}"));
        assertEquals(PHONE + ": SIGNAL", sent.get(1));
        deviceReplies(PHONE, "1/1/K7Q2/E\nWE120'x'Home'y'1'0'10'20'1'0'08:30'15'20");
        // The signal reply carries 18, which replaces the stored 12 on the reloaded screen.
        deviceReplies(PHONE, "GSM: 18");

        SystemActivity reloaded = follow(screen);
        assertEquals("18", text(reloaded, R.id.signal));
        ListView log = (ListView) reloaded.findViewById(R.id.sms_list);
        assertEquals(2, log.getAdapter().getCount());
        assertEquals("SIGNAL", logRow(log, 0));
        // Log rows hold the SMS text without the recipient: substring skips PHONE and the two
        // characters of ": ", so a 13-character PHONE gives substring(15).
        assertEquals(sent.get(0).substring(PHONE.length() + 2), logRow(log, 1));
    }

    @Test
    public void factoryResetRestoresTheDefaultsOnSent() throws Exception {
        int id = storeDevice(1);
        // A user and an expansion are stored first, so the reset can be seen to remove them.
        DatabaseHelper helper = new DatabaseHelper(app);
        User user = new User();
        user.deviceId = id;
        user.phoneNumber = "+393330000000";
        user.name = "Anna";
        helper.insertUser(user);
        Expansion expansion = new Expansion();
        expansion.deviceId = id;
        expansion.type = 1;
        expansion.config = "00";
        helper.insertExpansion(expansion);
        helper.closeDatabase();
        SystemActivity screen = open(SystemActivity.class, id);

        screen.findViewById(R.id.factory_reset).performClick();
        // The reset needs two positive presses before the DEFAULT SMS is sent.
        press(DialogAction.POSITIVE);
        press(DialogAction.POSITIVE);
        assertEquals(List.of(PHONE + ": DEFAULT 1234"), radio(Activity.RESULT_OK));

        helper = new DatabaseHelper(app);
        List<AnalogInput> analogInputs = helper.getAnalogInputsByDevice(id);
        List<DigitalInput> digitalInputs = helper.getDigitalInputsByDevice(id);
        assertEquals(2, analogInputs.size());
        // The second analog input is rebuilt with the name AI2 and number 2.
        assertEquals("AI2", analogInputs.get(1).name);
        assertEquals(2, analogInputs.get(1).number);
        assertEquals(4, digitalInputs.size());
        assertEquals(2, helper.getDigitalOutputsByDevice(id).size());
        assertEquals(0, helper.getUsersByDevice(id).size());
        assertEquals(0, helper.getExpansionsByDevice(id).size());
        helper.closeDatabase();
        Device device = stored(id);
        // The password and language return to "0000" and 0, and the reloaded screen shows signal
        // "0".
        assertEquals("0000", device.password);
        assertEquals(0, device.language);
        assertEquals("0", text(follow(screen), R.id.signal));
    }

    @Test
    public void italianRefreshAndResetNotSentChangeNothing() throws Exception {
        int id = storeDevice(0);
        SystemActivity screen = open(SystemActivity.class, id);
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        press(DialogAction.POSITIVE);
        // get(1) is the second refresh SMS, which in Italian is SEGNALE.
        assertEquals(PHONE + ": SEGNALE", radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE).get(1));
        assertEquals(app.getString(R.string.SMSnotSent), dialog().getContentView().getText().toString());

        screen.findViewById(R.id.factory_reset).performClick();
        press(DialogAction.POSITIVE);
        press(DialogAction.POSITIVE);
        radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // The failed reset keeps the old password, and the screen holds a fragment tagged
        // smsNotSent.
        assertEquals("1234", stored(id).password);
        assertTrue(screen.getFragmentManager().findFragmentByTag("smsNotSent") != null);
    }
}
