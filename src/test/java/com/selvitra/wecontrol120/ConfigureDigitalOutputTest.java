/*
 * Drives the digital-output configuration screen that opens on a long press of DO1. Each test
 * types values, confirms the send dialog, and then checks two things: the CONF DO text handed to
 * the radio, and what the database holds afterwards. The stored row changes after a RESULT_OK, but
 * a generic failure result leaves the output as it was. A refresh sends DEVIO, and a device reply
 * reopens the screen with the reloaded values.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.DigitalOutput;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class ConfigureDigitalOutputTest extends IoConfigurationTest {

    /**
     * Reads the fixture device's first digital output afresh from the database and closes the
     * helper before returning, so assertions see what the screen committed.
     */
    private DigitalOutput storedOutput() {
        DatabaseHelper db = new DatabaseHelper(app);
        DigitalOutput output = db.getDigitalOutputsByDevice(device.id).get(0);
        db.closeDatabase();
        return output;
    }

    @Test
    public void configureAnOutputSendsConfDoAndStoresItOnSent() throws Exception {
        confDOActivity screen = longPress(DO1);
        type(screen, R.id.name, "Pump");
        screen.findViewById(R.id.mode_label).performClick();
        // Picking item 2 of the mode list selects the pulse mode, which reveals the pulse fields,
        // goes out as PULSEO and is stored as mode 2 below.
        pick(2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mode_pulse).getVisibility());
        type(screen, R.id.label_open, "Stop");
        type(screen, R.id.label_close, "Run");
        type(screen, R.id.delay, "5");
        type(screen, R.id.pulse_duration, "3");
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);

        // The message goes out only after the confirmation dialog's positive button. The expected
        // text fixes the field order: name, mode word, the two labels, delay, pulse.
        assertEquals(Collections.singletonList(PHONE + ": CONF DO 1234  1 Pump PULSEO Stop Run 5 3"),
                radio(Activity.RESULT_OK));
        assertEquals("SMS sent.", dialogText());
        assertEquals(1, shownDialogs());
        DigitalOutput output = storedOutput();
        assertEquals("Pump 2 Stop Run 5 3", output.name + " " + output.mode + " " + output.label0 + " "
                + output.label1 + " " + output.delay + " " + output.pulse);
    }

    @Test
    public void aBadDelayIsRefusedAndANotSentResultStoresNothing() throws Exception {
        confDOActivity screen = longPress(DO1);
        // 65536 is one past the highest accepted delay, so the field shows the 0–65535 error, and
        // nothing reaches the radio, as the single message checked below proves.
        type(screen, R.id.delay, "65536");
        screen.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.positive_integer_max_65535), error(screen, R.id.delay));

        type(screen, R.id.delay, "30000");
        type(screen, R.id.name, "Light");
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);
        // The mode and labels were left untouched, so they go out as OPEN, Off and On; with no
        // pulse value typed, the message ends in a space.
        assertEquals(Collections.singletonList(PHONE + ": CONF DO 1234  1 Light OPEN Off On 30000 "),
                radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        assertEquals(app.getString(R.string.SMSnotSent), dialogText());
        // The name is still DO1 because the failure result left the database untouched.
        assertEquals("DO1", storedOutput().name);
    }

    @Test
    public void refreshSendsDevioAndTheReplyReloadsThisOutput() throws Exception {
        confDOActivity screen = longPress(DO1);
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        press(DialogAction.POSITIVE);
        List<String> sent = radio(Activity.RESULT_OK);
        // The four-character word after DEVIO varies, so it is matched by pattern against PHONE's
        // literal number.
        assertTrue(sent.get(0), sent.get(0).matches("\\+391234567890: DEVIO \\w{4}"));

        deviceReplies(PHONE, "3/1/Q1/E\n4:1'Valve'3'Open'Shut'0'1'7");
        // The reply reopens the screen; the new instance shows the reply row's name, and its last
        // field as the pulse duration.
        confDOActivity reloaded = follow(screen);
        assertEquals("Valve 7", text(reloaded, R.id.name) + " " + text(reloaded, R.id.pulse_duration));
    }
}
