/*
 * Drives the analog-input screen end to end: a stored input, optionally tied to a thermostat row,
 * is opened and checked by what the gauge draws or what the thermostat panel shows. Sending the
 * thermostat and refreshing both go through the shared SMS helpers, where the radio's result
 * decides which dialog appears. A refresh reply opens a new screen and finishes the old one. Each
 * test starts from the device and input stored in startAppWithDevice, so deviceId and inputId are
 * set before any helper reads them.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.SmsManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v7.widget.SwitchCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.b.Thermostat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.util.Collections;
import java.util.List;

/**
 * Legacy graphics mode makes Robolectric record draw calls on a ShadowCanvas, which drawGauge
 * reads back.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AnalogInputScreenTest extends AppTest {

    private int deviceId;
    private int inputId;

    @Before
    public void startAppWithDevice() throws Exception {
        startApp();
        // A device in language 1 with admin rights; the Italian test later switches it to language
        // 0.
        deviceId = storeDevice(1, 1);
        DatabaseHelper db = new DatabaseHelper(app);
        AnalogInput input = new AnalogInput();
        input.number = 2;
        input.name = "AI2";
        input.min = 0;
        input.max = 1000;
        input.unit = "bar";
        // Status 250 on the range 0..1000 is what the first test expects to see as a quarter-lit
        // gauge.
        input.status = 250;
        input.deviceId = deviceId;
        inputId = (int) db.insertAnalogInput(input);
        db.closeDatabase();
    }

    /**
     * heating becomes the output's state: "1" shows the lit flame and "0" the unlit one. The
     * thermostat's threshold is stored in tenths, so 215 is shown as 21°C and sets the seek bar to
     * 21.
     */
    private void addThermostat(String heating) {
        DatabaseHelper db = new DatabaseHelper(app);
        DigitalOutput output = new DigitalOutput();
        output.number = 1;
        output.name = "DO1";
        output.state = heating;
        output.deviceId = deviceId;
        Thermostat thermostat = new Thermostat();
        thermostat.analogInputId = inputId;
        // The output must be inserted first, because the thermostat stores the new output's id.
        thermostat.digitalOutputId = (int) db.insertDigitalOutput(output);
        thermostat.temperature = 19.5f;
        thermostat.threshold = 215;
        // A value of 1 makes the panel's switch start checked.
        thermostat.thermostat = 1;
        db.insertThermostat(thermostat);
        db.closeDatabase();
    }

    private AIActivity openInput() {
        // The screen needs both ids as extras; with a thermostat stored, it shows the panel
        // instead of the gauge.
        Intent intent = new Intent(app, AIActivity.class).putExtra("device_id", deviceId)
                .putExtra("analog_input_id", inputId);
        return Robolectric.buildActivity(AIActivity.class, intent).setup().get();
    }

    // What the gauge draws: its text and how many of its 360 ticks are lit
    private static String drawGauge(Activity screen) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        // Only the ticks view is drawn, so the first text event is the gauge's value and unit, and
        // each lit tick adds one line-paint event.
        screen.findViewById(R.id.ticks).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        return drawn.getDrawnTextEvent(0).text + ", lit " + drawn.getLinePaintHistoryCount();
    }

    @Test
    public void tappingAnInputRowShowsTheGaugeWithTheStoredValueUnitAndRange() throws Exception {
        IOActivity io = open(IOActivity.class, deviceId);
        // rows: AI header, AI2
        ((ListView) io.findViewById(R.id.io_list)).performItemClick(null, 1, 0);
        AIActivity screen = follow(io);

        // 250 on 0..1000 lights a quarter of the ticks (0..90)
        assertEquals("250.0 bar, lit 91", drawGauge(screen));
        // An input without a thermostat has no thermostat switch on its screen.
        assertNull(screen.findViewById(R.id.thermostat));
    }

    @Test
    public void thermostatPanelShowsTemperatureSwitchThresholdAndFlame() {
        addThermostat("1");
        AIActivity screen = openInput();

        // With a thermostat, the gauge's ticks view is absent.
        assertNull(screen.findViewById(R.id.ticks));
        assertEquals("19.5°C", ((TextView) screen.findViewById(R.id.temperature)).getText().toString());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.thermostat)).isChecked());
        assertEquals("21°C", ((TextView) screen.findViewById(R.id.thresholdValue)).getText().toString());
        assertEquals(21, ((SeekBar) screen.findViewById(R.id.threshold)).getProgress());
        ImageView flame = (ImageView) screen.findViewById(R.id.heating);
        assertEquals(R.drawable.ic_flame_on, shadowOf(flame.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sendingTheThermostatSendsThermWithSwitchAndThreshold() throws Exception {
        addThermostat("0");
        AIActivity screen = openInput();
        assertEquals(R.drawable.ic_flame_off,
                shadowOf(((ImageView) screen.findViewById(R.id.heating)).getDrawable()).getCreatedFromResId());

        ((SwitchCompat) screen.findViewById(R.id.thermostat)).performClick();
        ((SeekBar) screen.findViewById(R.id.threshold)).setProgress(25);
        assertEquals("25°C", ((TextView) screen.findViewById(R.id.thresholdValue)).getText().toString());
        screen.findViewById(R.id.send).performClick();
        assertEquals("1 SMS will be sent. Continue?", dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);

        // The SMS names the input by its number 2, not its row id, followed by the switch state
        // and the new threshold 25.
        assertEquals(Collections.singletonList(PHONE + ": THERM 2 OFF 25"), radio(Activity.RESULT_OK));
        assertEquals("SMS sent.", dialog().getContentView().getText().toString());
    }

    @Test
    public void italianDeviceGetsTermostatoAndANotSentResultIsShown() throws Exception {
        DatabaseHelper db = new DatabaseHelper(app);
        Device device = db.getDeviceById(deviceId);
        // Language 0 makes the command word TERMOSTATO; the switch and threshold are untouched, so
        // ON 21 is sent.
        device.language = 0;
        db.updateDevice(device);
        db.closeDatabase();
        addThermostat("0");
        AIActivity screen = openInput();

        screen.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);

        assertEquals(Collections.singletonList(PHONE + ": TERMOSTATO 2 ON 21"),
                radio(SmsManager.RESULT_ERROR_NO_SERVICE));
        assertEquals("The SMS could not be sent.", dialog().getContentView().getText().toString());
    }

    @Test
    public void refreshSendsDevioAndTheReplyUpdatesTheGauge() throws Exception {
        AIActivity screen = openInput();

        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        press(DialogAction.POSITIVE);
        List<String> sent = radio(Activity.RESULT_OK);
        // DEVIO is followed by four word characters, which the pattern accepts without fixing
        // their value.
        assertTrue(sent.toString(), sent.get(0).matches("\\+391234567890: DEVIO \\w{4}"));

        // 200 on 100..300 lights half the ticks
        deviceReplies(PHONE, "3/1/Q1/E\n1:2'AI2'100'300'1'bar'200");
        AIActivity reloaded = follow(screen);
        // The reply opens a fresh screen and finishes the one that sent the refresh.
        assertTrue(screen.isFinishing());
        assertEquals("200.0 bar, lit 180", drawGauge(reloaded));
    }
}
