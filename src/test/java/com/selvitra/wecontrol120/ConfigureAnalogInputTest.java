/*
 * Covers the long-press configuration screen for an analog input, both as a plain input and as a
 * thermostat. Values the user types are checked, scaled to integers and sent by SMS after a
 * confirm dialog. The database changes only when the radio reports the SMS as sent, so a failure
 * result leaves the stored rows as they were. The base class supplies the device and the helpers
 * for long-pressing, typing, picking and reading errors; storedInput and storedThermostat read the
 * device's first analog input and its thermostat straight from the database.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Thermostat;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class ConfigureAnalogInputTest extends IoConfigurationTest {

    private AnalogInput storedInput() {
        DatabaseHelper db = new DatabaseHelper(app);
        AnalogInput input = db.getAnalogInputsByDevice(device.id).get(0);
        db.closeDatabase();
        return input;
    }

    private Thermostat storedThermostat() {
        DatabaseHelper db = new DatabaseHelper(app);
        // When no thermostat row exists, the test expects a thermostat with id 0.
        Thermostat thermostat = db.getThermostatByAnalogInput(storedInput().id);
        db.closeDatabase();
        return thermostat;
    }

    @Test
    public void configureAsPlainInputSendsConfAiAndStoresItOnSent() throws Exception {
        confAIActivity screen = longPress(AI1);
        // An unconfigured input shows the range 0 to 1024.
        assertEquals("0 1024", text(screen, R.id.min) + " " + text(screen, R.id.max));
        type(screen, R.id.name, "Tank");
        // With one decimal chosen, -2.5 and 12.7 are sent and stored as -25 and 127, each
        // multiplied by 10.
        type(screen, R.id.min, "-2.5");
        type(screen, R.id.max, "12.7");
        screen.findViewById(R.id.decimals_label).performClick();
        pick(1);
        type(screen, R.id.um, "bar");
        screen.findViewById(R.id.send).performClick();
        assertEquals("1 SMS will be sent. Continue?", dialogText());
        press(DialogAction.POSITIVE);

        assertEquals(Collections.singletonList(PHONE + ": CONF AI 1234  1 Tank -25 127 1 bar"),
                radio(Activity.RESULT_OK));
        assertEquals("SMS sent.", dialogText());
        assertEquals(1, shownDialogs());
        AnalogInput input = storedInput();
        // The stored values are the scaled integers that were sent.
        assertEquals("Tank -25 127 1 bar", input.name + " " + input.min + " " + input.max + " "
                + input.decimals + " " + input.unit);
    }

    @Test
    public void configureAsThermostatSendsSetthermAndStoresTheThermostatOnSent() throws Exception {
        confAIActivity screen = longPress(AI1);
        // Turning on the thermostat mode changes the command to SETTHERM and asks for a threshold
        // plus an output and an input.
        screen.findViewById(R.id.set_as_thermostat).performClick();
        type(screen, R.id.name, "Living");
        type(screen, R.id.threshold, "21.5");
        screen.findViewById(R.id.label_digital_output).performClick();
        pick(0);
        screen.findViewById(R.id.label_digital_input).performClick();
        pick(1);
        assertEquals("DO1 DI2", text(screen, R.id.digital_output) + " " + text(screen, R.id.digital_input));
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);

        // 21.5 is sent as 215, and the picks at positions 0 and 1 become output 1 and input 2 at
        // the end of the SMS.
        assertEquals(Collections.singletonList(PHONE + ": SETTHERM 1234  1 Living 700 -80 215 1 2"),
                radio(Activity.RESULT_OK));
        Thermostat thermostat = storedThermostat();
        assertEquals("Living", thermostat.name);
        assertEquals(215, thermostat.threshold);
        // Storing a thermostat sets the input's unit to °C.
        assertEquals("\u00b0C", storedInput().unit);

        // Switched off, the row goes; switched on again, it is stored anew
        screen.findViewById(R.id.set_as_thermostat).performClick();
        type(screen, R.id.um, "bar");
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);
        radio(Activity.RESULT_OK);
        // After the SMS with the thermostat switched off is sent, no thermostat row is found for
        // the input.
        assertEquals(0, storedThermostat().id);
        screen.findViewById(R.id.set_as_thermostat).performClick();
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);
        radio(Activity.RESULT_OK);
        assertEquals("Living", storedThermostat().name);
    }

    @Test
    public void invalidFieldsAreRefusedWithTheirErrorsAndNothingIsQueued() throws Exception {
        confAIActivity screen = longPress(AI1);
        type(screen, R.id.name, "my tank");
        screen.findViewById(R.id.send).performClick();
        // A name containing a space is refused with the text-validation error.
        assertEquals(app.getString(R.string.valid_string), error(screen, R.id.name));

        type(screen, R.id.name, "Tank");
        // 1.25 needs two decimals, so it is refused while fewer decimals are chosen.
        type(screen, R.id.max, "1.25");
        screen.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.signed_float), error(screen, R.id.max));
        // Two decimals chosen, two are taken
        screen.findViewById(R.id.decimals_label).performClick();
        pick(2);
        screen.findViewById(R.id.send).performClick();
        // With the fields valid, send opens the confirm dialog; pressing negative cancels it, so
        // no SMS is queued.
        assertNull(error(screen, R.id.max));
        press(DialogAction.NEGATIVE);

        screen.findViewById(R.id.set_as_thermostat).performClick();
        type(screen, R.id.threshold, "-3");
        screen.findViewById(R.id.send).performClick();
        // A thermostat threshold must be a positive number.
        assertEquals(app.getString(R.string.positive_float), error(screen, R.id.threshold));

        type(screen, R.id.threshold, "20");
        screen.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.is_required), error(screen, R.id.label_digital_output));
        // No refused attempt handed an SMS to the radio, so the queue is empty.
        assertEquals(Collections.emptyList(), radio(Activity.RESULT_OK));
    }

    @Test
    public void italianDeviceGetsSettermAndANotSentResultStoresNothing() throws Exception {
        italian();
        confAIActivity screen = longPress(AI1);
        screen.findViewById(R.id.set_as_thermostat).performClick();
        type(screen, R.id.threshold, "20");
        screen.findViewById(R.id.label_digital_output).performClick();
        pick(1);
        screen.findViewById(R.id.label_digital_input).performClick();
        pick(0);
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);

        // In Italian the command is SETTERM and the name stays AI1. 20 is sent as 200, and the
        // picks give output 2 and input 1.
        assertEquals(Collections.singletonList(PHONE + ": SETTERM 1234  1 AI1 700 -80 200 2 1"),
                radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        assertEquals(app.getString(R.string.SMSnotSent), dialogText());
        assertEquals(0, storedThermostat().id);
    }

    @Test
    public void aDeviceNotConfiguredOffersNoConfigurationOnLongPress() {
        // With the device marked unconfigured, the I/O list sets no long-click listener, so
        // configuration cannot be opened.
        device.configured = 0;
        DatabaseHelper db = new DatabaseHelper(app);
        db.updateDevice(device);
        db.closeDatabase();
        IOActivity io = open(IOActivity.class, device.id);
        assertNull(((ListView) io.findViewById(R.id.io_list)).getOnItemLongClickListener());
    }

    @Test
    public void refreshSendsDevioAndTheReplyReloadsTheScreen() throws Exception {
        confAIActivity screen = longPress(AI1);
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        press(DialogAction.POSITIVE);
        List<String> sent = radio(Activity.RESULT_OK);
        assertTrue(sent.get(0), sent.get(0).matches("\\+391234567890: DEVIO \\w{4}"));

        deviceReplies(PHONE, "3/1/Q1/E\n1:1'Pressure'0'60'1'bar'12,5");
        confAIActivity reloaded = follow(screen);
        assertTrue(screen.isFinishing());
        // The reply's range 0..60 with one decimal is shown as 0.0 to 6.0, each divided by 10.
        assertEquals("Pressure 0.0 6.0 1", text(reloaded, R.id.name) + " " + text(reloaded, R.id.min)
                + " " + text(reloaded, R.id.max) + " " + text(reloaded, R.id.decimals));
    }
}
