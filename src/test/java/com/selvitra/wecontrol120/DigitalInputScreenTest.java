/*
 * Exercises the digital-input detail screen, started either from a row of the I/O list or directly
 * with device and input ids. A mode 0 input shows the label of its stored status and hides start
 * and stop. A mode 1 input shows its count, and its start and stop buttons send START or STOP with
 * the input name. Refresh sends DEVIO, and a reply finishes the screen and reopens it with the new
 * labels; a refresh whose SMS failed stops waiting for that reply.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.DigitalInput;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

public class DigitalInputScreenTest extends AppTest {

    private int deviceId;

    @Before
    public void startAppWithDevice() throws Exception {
        startApp();
        deviceId = storeDevice(1, 1);
        DatabaseHelper db = new DatabaseHelper(app);
        db.closeDatabase();
    }

    /**
     * Stores an input named DI plus its number, with Off and On labels, and returns the new row id
     * that the screen takes as digital_input_id.
     */
    private int addInput(int number, int mode, int status) {
        DigitalInput input = new DigitalInput();
        input.number = number;
        input.name = "DI" + number;
        input.mode = mode;
        input.offLabel = "Off";
        input.onLabel = "On";
        input.status = status;
        input.deviceId = deviceId;
        DatabaseHelper db = new DatabaseHelper(app);
        int id = (int) db.insertDigitalInput(input);
        db.closeDatabase();
        return id;
    }

    private ActivityController<DIActivity> startInput(int inputId) {
        Intent intent = new Intent(app, DIActivity.class).putExtra("device_id", deviceId)
                .putExtra("digital_input_id", inputId);
        // setup runs create, start and resume, so the returned controller can later pause, stop
        // and restart the screen, as the counter test does.
        return Robolectric.buildActivity(DIActivity.class, intent).setup();
    }

    private DIActivity openInput(int inputId) {
        return startInput(inputId).get();
    }

    private static String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void tappingAnInputRowShowsTheLabelOfItsStoredState() throws Exception {
        addInput(1, 0, 1);
        IOActivity io = open(IOActivity.class, deviceId);
        ListView rows = (ListView) io.findViewById(R.id.io_list);
        // rows: AI header, DI header, DI1
        rows.performItemClick(null, 2, 0);

        DIActivity screen = follow(io);
        assertEquals("On", status(screen));
        // A mode 0 input shows neither start nor stop.
        assertEquals(View.GONE, screen.findViewById(R.id.start).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.stop).getVisibility());
        // Status 0 shows the off label, where status 1 above showed the on label.
        assertEquals("Off", status(openInput(addInput(2, 0, 0))));
    }

    @Test
    public void counterShowsItsCountAndStartAndStopSendTheInputName() throws Exception {
        // In mode 1, status 42 is shown as the number itself rather than a label.
        ActivityController<DIActivity> shown = startInput(addInput(3, 1, 42));
        DIActivity screen = shown.get();
        assertEquals("42", status(screen));

        screen.findViewById(R.id.start).performClick();
        press(DialogAction.POSITIVE);
        // The command word is followed by the input's name, DI3.
        assertEquals(Collections.singletonList(PHONE + ": START DI3"), radio(Activity.RESULT_OK));
        assertEquals("SMS sent.", dialog().getContentView().getText().toString());
        // One result, one dialog
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        press(DialogAction.POSITIVE);

        screen.findViewById(R.id.stop).performClick();
        press(DialogAction.POSITIVE);
        // The result comes while the screen is hidden, and shows when it is back
        shown.pause().stop();
        assertEquals(Collections.singletonList(PHONE + ": STOP DI3"),
                radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        shown.restart().resume();
        assertEquals("The SMS could not be sent.", dialog().getContentView().getText().toString());
    }

    @Test
    public void refreshSendsDevioAndTheReplyUpdatesTheLabels() throws Exception {
        DIActivity screen = openInput(addInput(1, 0, 0));

        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        press(DialogAction.POSITIVE);
        List<String> sent = radio(Activity.RESULT_OK);
        assertTrue(sent.toString(), sent.get(0).matches("\\+391234567890: DEVIO \\w{4}"));

        deviceReplies(PHONE, "3/1/Q1/E\n3:1'DI1'0'Open'Closed'1");
        // The reply finishes the waiting screen, and its replacement reads the new status 1 as the
        // reply's label Open.
        assertTrue(screen.isFinishing());
        assertEquals("Open", status(follow(screen)));
    }

    @Test
    public void refreshNotSentShowsTheErrorAndEndsTheWait() throws Exception {
        DIActivity screen = openInput(addInput(1, 0, 1));

        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        press(DialogAction.POSITIVE);
        // NO_SERVICE is a second failure code, and it gives the same not-sent dialog as the
        // generic failure in the counter test.
        radio(SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals("The SMS could not be sent.", dialog().getContentView().getText().toString());

        // A reply that comes anyway no longer reloads the screen
        deviceReplies(PHONE, "3/1/Q1/E\n3:1'DI1'0'Open'Closed'0");
        assertFalse(screen.isFinishing());
    }
}
