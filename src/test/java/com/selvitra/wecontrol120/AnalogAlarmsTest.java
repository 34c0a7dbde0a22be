/*
 * Robolectric tests of the analog alarm screen, opened by long-pressing AI1 and choosing alarms.
 * They set alarms A and B and check the ALARMAI commands and the values stored once the sends
 * succeed. Thresholds are scaled by the input's decimals. A refresh sends DEVALARMS and fills the
 * screen from a faked reply, switching alarm B off resends the input configuration, and invalid
 * fields are refused in a fixed order. An Italian device gets ALLARMEAI.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.DialogAction;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AnalogAlarmsTest extends IoConfigurationTest {

    private AlarmAIActivity openAlarms() throws Exception {
        confAIActivity configuration = longPress(AI1);
        configuration.findViewById(R.id.alarms).performClick();
        press(DialogAction.POSITIVE);
        return follow(configuration);
    }

    /**
     * Each test's device has AI1 as its first analog input, so get(0) is the input under test.
     */
    private AnalogInput storedInput() {
        DatabaseHelper db = new DatabaseHelper(app);
        AnalogInput input = db.getAnalogInputsByDevice(device.id).get(0);
        db.closeDatabase();
        return input;
    }

    @Test
    public void setAlarmsAAndBSendsAlarmaiAndStoresThemOnSent() throws Exception {
        // Setting decimals to 1 before the screen opens makes thresholds go out in tenths: 4.1 is
        // sent as 41 and 5 as 50, and each is stored as the sent number, 41.0 and 50.0.
        AnalogInput tenths = storedInput();
        tenths.decimals = 1;
        DatabaseHelper db = new DatabaseHelper(app);
        db.updateAnalogInput(tenths);
        db.closeDatabase();
        AlarmAIActivity screen = openAlarms();
        screen.findViewById(R.id.enable_a).performClick();
        screen.findViewById(R.id.condition_a_label).performClick();
        pick(0);
        type(screen, R.id.threshold_a, "4.1");
        type(screen, R.id.delay_a, "30");
        type(screen, R.id.message_a, "High level");
        screen.findViewById(R.id.digital_output_a_label).performClick();
        pick(1);
        screen.findViewById(R.id.mode_a_label).performClick();
        pick(2);
        screen.findViewById(R.id.enable_b).performClick();
        type(screen, R.id.threshold_b, "5");
        type(screen, R.id.message_b, "Low");
        screen.findViewById(R.id.mode_b_label).performClick();
        pick(0);
        screen.findViewById(R.id.send).performClick();
        assertEquals("2 SMS will be sent. Continue?", dialogText());
        press(DialogAction.POSITIVE);

        // In each command, pick 0 of the condition gives H, and B, left unset, gets L. Output pick
        // 1 gives 1, and mode picks 2 and 0 give 3 and 1. An empty delay is sent as 0.
        assertEquals(Arrays.asList(PHONE + ": ALARMAI 1234  1 A 41 H 30 1 3 High level",
                PHONE + ": ALARMAI 1234  1 B 50 L 0 0 1 Low"), radio(Activity.RESULT_OK));
        // The count checks the total number of dialogs shown during the flow.
        assertEquals(2, shownDialogs());
        AnalogInput input = storedInput();
        assertEquals("1 41.0 H 30 3 High level", input.alarmAEnabled + " " + input.thresholdA + " "
                + input.hlA + " " + input.delayA + " " + input.doModeA + " " + input.messageA);
        assertEquals("1 50.0 L 0 1 Low", input.alarmBEnabled + " " + input.thresholdB + " " + input.hlB
                + " " + input.delayB + " " + input.doModeB + " " + input.messageB);
    }

    @Test
    public void refreshFillsTheScreenFromTheAlarmsReplyAndSwitchingOneOffResendsTheConfiguration()
            throws Exception {
        AlarmAIActivity screen = openAlarms();
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        press(DialogAction.POSITIVE);
        List<String> sent = radio(Activity.RESULT_OK);
        // The request carries a four-character id, as made by IdGenerator.generate(4).
        assertTrue(sent.get(0), sent.get(0).matches("\\+391234567890: DEVALARMS \\w{4}"));

        // The faked reply's alarm A fields fill the screen: 125 appears as 125.0, the message as
        // Tank high, and output 1 as DO1. Alarm B's row in the reply makes its layout visible.
        deviceReplies(PHONE, "5/1/AL01/E\n1:1'A'125'H'30'1'3'Tank high\n1'B'50'L'0'0'1'Low");
        AlarmAIActivity reloaded = follow(screen);
        assertTrue(((CompoundButton) reloaded.findViewById(R.id.enable_a)).isChecked());
        assertEquals("125.0 Tank high DO1", text(reloaded, R.id.threshold_a) + " "
                + text(reloaded, R.id.message_a) + " " + text(reloaded, R.id.digital_output_a));
        assertEquals(View.VISIBLE, reloaded.findViewById(R.id.layout_alarm_b).getVisibility());

        reloaded.findViewById(R.id.enable_b).performClick();
        reloaded.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);
        // Switching B off resends the input configuration and alarm A alone, so B is not sent. B
        // is stored as 0 and A as 1.
        assertEquals(Arrays.asList(PHONE + ": CONF AI 1234  1 AI1 0 1024 0 ",
                PHONE + ": ALARMAI 1234  1 A 125 H 30 1 3 Tank high"), radio(Activity.RESULT_OK));
        assertEquals("1 0", storedInput().alarmAEnabled + " " + storedInput().alarmBEnabled);
    }

    @Test
    public void invalidAlarmFieldsAreRefusedAndItalianDevicesGetAllarmeai() throws Exception {
        italian();
        AlarmAIActivity screen = openAlarms();
        screen.findViewById(R.id.enable_a).performClick();
        // The fields are checked in order and each error stops the send: a negative threshold,
        // then a delay above 65535, then a message with "!", then a missing mode.
        type(screen, R.id.threshold_a, "-1");
        screen.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.positive_float), error(screen, R.id.threshold_a));

        type(screen, R.id.threshold_a, "7");
        type(screen, R.id.delay_a, "65536");
        screen.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.positive_integer_max_65535), error(screen, R.id.delay_a));

        type(screen, R.id.delay_a, "30000");
        type(screen, R.id.message_a, "Alarm!");
        screen.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.valid_text), error(screen, R.id.message_a));

        type(screen, R.id.message_a, "Alarm");
        screen.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.is_required), error(screen, R.id.mode_a_label));

        screen.findViewById(R.id.mode_a_label).performClick();
        pick(1);
        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);
        // Threshold 7 goes out unscaled and the condition defaults to L. Mode pick 1 gives 2, and
        // the unchosen output is sent as 0.
        assertEquals(Collections.singletonList(PHONE + ": ALLARMEAI 1234  1 A 7 L 30000 0 2 Alarm"),
                radio(Activity.RESULT_OK));
    }
}
