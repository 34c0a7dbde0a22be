/*
 * Covers the long-press configuration of a digital input and its alarm screen. The user's fields
 * are validated and sent as one or two SMS after a confirm dialog, and they are stored only when
 * the radio reports them as sent. A DEVIO or DEVALARMS refresh is answered by a device reply that
 * reopens the screen with the new values. Italian devices get different command and mode words,
 * and the tests check those too. storedInput reads the device's first digital input, and
 * openAlarms reaches the alarm screen through its confirm dialog.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.DialogAction;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.DigitalInput;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConfigureDigitalInputTest extends IoConfigurationTest {

    private DigitalInput storedInput() {
        DatabaseHelper db = new DatabaseHelper(app);
        DigitalInput input = db.getDigitalInputsByDevice(device.id).get(0);
        db.closeDatabase();
        return input;
    }

    private AlarmDIActivity openAlarms() throws Exception {
        confDIActivity configuration = longPress(DI1);
        configuration.findViewById(R.id.alarms).performClick();
        // Opening the alarms goes through a confirm dialog first; the alarm screen opens only
        // after positive is pressed.
        press(DialogAction.POSITIVE);
        return follow(configuration);
    }

    @Test
    public void nameModeAndLabelsSendConfDiAndAreStoredOnSent() throws Exception {
        confDIActivity screen = longPress(DI1);
        type(screen, R.id.name, "Door");
        type(screen, R.id.label_open, "Open");
        type(screen, R.id.label_close, "Closed");
        screen.findViewById(R.id.mode_label).performClick();
        // Position 2 is the RESET mode, stored as mode 2.
        pick(2);
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);

        assertEquals(Collections.singletonList(PHONE + ": CONF DI 1234  1 Door RESET Open Closed"),
                radio(Activity.RESULT_OK));
        assertEquals("SMS sent.", dialogText());
        assertEquals(1, shownDialogs());
        DigitalInput input = storedInput();
        // The text typed as the open label is stored as offLabel and the close label as onLabel,
        // in the same order the SMS sends them.
        assertEquals("Door 2 Open Closed", input.name + " " + input.mode + " " + input.offLabel + " " + input.onLabel);
    }

    @Test
    public void counterParametersSendCounterAndAreStoredOnSent() throws Exception {
        confDIActivity screen = longPress(DI1);
        screen.findViewById(R.id.mode_label).performClick();
        // Position 1 selects COUNTER, which adds a second SMS carrying the start, the sending
        // frequency, the activation threshold and the picked output's number.
        pick(1);
        type(screen, R.id.start, "5");
        type(screen, R.id.sending_frequency, "60");
        type(screen, R.id.threshold_activation, "10");
        screen.findViewById(R.id.label_digital_output).performClick();
        pick(2);
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);

        assertEquals(Arrays.asList(PHONE + ": CONF DI 1234  1 DI1 COUNTER Off On",
                PHONE + ": COUNTER 1234  1 5 60 10 2"), radio(Activity.RESULT_OK));
        DigitalInput input = storedInput();
        // The activation threshold typed as 10 is stored in the stop field.
        assertEquals("1 5 60 10 DO2", input.mode + " " + input.start + " " + input.sendFrequency + " "
                + input.stop + " " + text(screen, R.id.digital_output));
    }

    @Test
    public void invalidFieldsAreRefusedAndItalianDevicesGetNormaleAndContatore() throws Exception {
        italian();
        confDIActivity screen = longPress(DI1);
        // A label containing a space is refused.
        type(screen, R.id.label_close, "is on");
        screen.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.valid_string), error(screen, R.id.label_close));

        type(screen, R.id.label_close, "On");
        screen.findViewById(R.id.mode_label).performClick();
        pick(1);
        type(screen, R.id.start, "-5");
        screen.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.positive_integer), error(screen, R.id.start));

        type(screen, R.id.start, "0");
        type(screen, R.id.name, "Gate");
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);
        // With no output picked, the counter SMS ends in an empty field after the three zeros.
        assertEquals(Arrays.asList(PHONE + ": CONF DI 1234  1 Gate CONTATORE Off On",
                PHONE + ": CONTATORE 1234  1 0 0 0 "), radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        assertEquals(app.getString(R.string.SMSnotSent), dialogText());
        // The SMS failed, so the stored name stays DI1 instead of Gate.
        assertEquals("DI1", storedInput().name);
    }

    @Test
    public void refreshSendsDevioAndTheReplyReloadsTheScreen() throws Exception {
        confDIActivity screen = longPress(DI1);
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        press(DialogAction.POSITIVE);
        List<String> sent = radio(Activity.RESULT_OK);
        assertTrue(sent.get(0), sent.get(0).matches("\\+391234567890: DEVIO \\w{4}"));

        deviceReplies(PHONE, "3/1/Q1/E\n3:1'Window'0'Shut'Ajar'0");
        confDIActivity reloaded = follow(screen);
        // The reply's first label fills the close field and the second fills the open field.
        assertEquals("Window Shut Ajar", text(reloaded, R.id.name) + " " + text(reloaded, R.id.label_close)
                + " " + text(reloaded, R.id.label_open));
    }

    @Test
    public void setAlarmsHAndLSendsAlarmdiAndStoresThemOnSent() throws Exception {
        AlarmDIActivity screen = openAlarms();
        screen.findViewById(R.id.enable_a).performClick();
        type(screen, R.id.delay_a, "30");
        type(screen, R.id.message_a, "Door open");
        screen.findViewById(R.id.enable_b).performClick();
        type(screen, R.id.message_b, "Closed");
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);

        // Alarm A is sent with H and alarm B with L; B's empty delay goes out as 0.
        assertEquals(Arrays.asList(PHONE + ": ALARMDI 1234  1 H 30 Door open",
                PHONE + ": ALARMDI 1234  1 L 0 Closed"), radio(Activity.RESULT_OK));
        DigitalInput input = storedInput();
        assertEquals("1 30 Door open 1 0 Closed", input.enableA + " " + input.delayA + " " + input.messageA
                + " " + input.enableB + " " + input.delayB + " " + input.messageB);
    }

    @Test
    public void alarmsRefreshFillsTheScreenAndSwitchingOneOffResendsTheConfiguration() throws Exception {
        AlarmDIActivity screen = openAlarms();
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        press(DialogAction.POSITIVE);
        List<String> sent = radio(Activity.RESULT_OK);
        assertTrue(sent.get(0), sent.get(0).matches("\\+391234567890: DEVALARMS \\w{4}"));

        // Section 2 of the reply holds two alarm rows for input 1, one with H and one with L.
        deviceReplies(PHONE, "5/1/AL02/E\n1:1'A'125'H'30'1'3'Tank\n2:1'H'5'Door open\n1'L'0'Shut");
        AlarmDIActivity reloaded = follow(screen);
        assertTrue(((CompoundButton) reloaded.findViewById(R.id.enable_a)).isChecked());
        // The message text "Door open" from the reply is shown in the field without its space, as
        // "Dooropen".
        assertEquals("5 Dooropen 0 Shut", text(reloaded, R.id.delay_a) + " " + text(reloaded, R.id.message_a)
                + " " + text(reloaded, R.id.delay_b) + " " + text(reloaded, R.id.message_b));

        reloaded.findViewById(R.id.enable_a).performClick();
        reloaded.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);
        // With A switched off, the input's configuration is sent again in NORMAL mode, and only
        // the L alarm follows it.
        assertEquals(Arrays.asList(PHONE + ": CONF DI 1234  1 DI1 NORMAL Off On",
                PHONE + ": ALARMDI 1234  1 L 0 Shut"), radio(Activity.RESULT_OK));
        assertEquals(0, storedInput().enableA);
    }

    @Test
    public void invalidAlarmFieldsAreRefusedAndItalianDevicesGetAllarmedi() throws Exception {
        italian();
        AlarmDIActivity screen = openAlarms();
        screen.findViewById(R.id.enable_b).performClick();
        type(screen, R.id.delay_b, "70000");
        screen.findViewById(R.id.send).performClick();
        // A delay above 65535 is refused.
        assertEquals(app.getString(R.string.positive_integer_max_65535), error(screen, R.id.delay_b));

        type(screen, R.id.delay_b, "2");
        type(screen, R.id.message_b, "Off!");
        screen.findViewById(R.id.send).performClick();
        // The "!" makes the message fail the text check.
        assertEquals(app.getString(R.string.valid_text), error(screen, R.id.message_b));

        type(screen, R.id.message_b, "Off");
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);
        assertEquals(Collections.singletonList(PHONE + ": ALLARMEDI 1234  1 L 2 Off"), radio(Activity.RESULT_OK));
    }
}
