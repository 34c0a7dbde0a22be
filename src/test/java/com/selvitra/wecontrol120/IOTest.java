/*
 * Tests the device I/O screen reached by tapping a grid cell. It covers the sectioned list of
 * inputs and outputs, the navigation drawer and its administrator rows, and refreshing with DEVIO
 * and applying the multi-line reply to the database. It also covers switching outputs and the
 * handling of error texts, timeouts, partial replies and unrelated messages. Screens waiting for a
 * reply show a progress dialog until the reply ends, the send fails or the wait runs out.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalOutput;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

public class IOTest extends AppTest {


    /**
     * A password is passed only for admin 1, so admin 0 gives a user's device; tapping cell 0
     * opens that device's I/O screen.
     */
    private IOActivity openDevice(int admin) throws Exception {
        DevicesActivity grid = addDevice(1, admin == 1 ? "1234" : null, "Home", PHONE);
        GridView gridView = (GridView) grid.findViewById(R.id.MyGrid);
        gridView.performItemClick(gridView.getAdapter().getView(0, null, gridView), 0, 0);
        return follow(grid);
    }

    private static int rowOf(ListView list, String name) {
        // Returns the first row whose name view shows the given text, or -1; rows without a name
        // view are skipped by the null check.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.name);
            if (text != null && text.getText().toString().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String valueOf(ListView list, String name) {
        View row = list.getAdapter().getView(rowOf(list, name), null, list);
        return ((TextView) row.findViewById(R.id.value)).getText().toString();
    }

    /**
     * Runs one confirmed refresh with RESULT_OK and returns the word after DEVIO, which the tests
     * put back into the reply header.
     */
    private String refresh(Activity screen) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        press(DialogAction.POSITIVE);
        List<String> sent = radio(Activity.RESULT_OK);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith(PHONE + ": DEVIO "));
        return sent.get(0).substring((PHONE + ": DEVIO ").length());
    }

    @Test
    public void openADeviceListsItsInputsAndOutputsAndTheDrawerSections() throws Exception {
        IOActivity io = openDevice(1);
        ListView list = (ListView) io.findViewById(R.id.io_list);
        // 3 headers, 2 AI, 4 DI, 2 DO
        assertEquals(11, list.getAdapter().getCount());
        assertEquals(io.getString(R.string.analog_inputs),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.subheader)).getText().toString());
        // A new device's digital inputs start in the off state.
        assertEquals("Off", valueOf(list, "DI1"));

        ListView drawer = (ListView) io.findViewById(R.id.left_drawer);
        // The drawer has seven rows, and for an administrator row 6 is visible.
        assertEquals(7, drawer.getAdapter().getCount());
        assertEquals(View.VISIBLE, drawer.getAdapter().getView(6, null, drawer).getVisibility());
        // Rows are indexed as shown, and the header is never recycled as a row
        assertEquals(io.getString(R.string.menu_title_system), drawer.getItemAtPosition(6));
        assertTrue(drawer.getAdapter().getItemViewType(0) != drawer.getAdapter().getItemViewType(1));
    }

    @Test
    public void theDrawerHidesTheAdministratorSectionsOfAUsersDevice() throws Exception {
        IOActivity io = openDevice(0);
        ListView drawer = (ListView) io.findViewById(R.id.left_drawer);
        assertEquals(View.VISIBLE, drawer.getAdapter().getView(2, null, drawer).getVisibility());
        // For a user's device, row 2 stays visible while rows 3 to 6 are hidden but still counted.
        for (int row = 3; row <= 6; row++) {
            assertEquals(View.GONE, drawer.getAdapter().getView(row, null, drawer).getVisibility());
        }
    }

    @Test
    public void refreshSendsDevioAndTheReplyUpdatesTheDatabaseAndTheList() throws Exception {
        IOActivity io = openDevice(1);
        String key = refresh(io);

        // Each line after the header is one channel, prefixed by kind and number; the checks below
        // read kind 1 as an analog input, 3 as a digital input and 4 as a digital output. Kind 2
        // attaches a thermostat to analog input 2, and decimals arrive with a comma.
        deviceReplies(PHONE, "3/1/" + key + "/E\n1:1'Tank'0'1000'1'bar'12,5\n3:1'Door'0'Open'Closed'1\n"
                + "3:2'Count'1'On'Off'0'42'0'0'1\n4:1'Pump'0'Running'Stopped'0'1\n2:2'Temp'0'400'5'5'7'0'A'21,5\n"
                + "3:3'Gate'1'On'Off'0'0'0'0'6");

        IOActivity reloaded = follow(io);
        ListView list = (ListView) reloaded.findViewById(R.id.io_list);
        // 12,5 in the reply is shown as 12.5 followed by the unit.
        assertEquals("12.5 bar", valueOf(list, "Tank"));
        assertEquals("Open 42", valueOf(list, "Door") + " " + valueOf(list, "Count"));
        assertEquals("Running", valueOf(list, "Pump"));
        DatabaseHelper db = new DatabaseHelper(app);
        Device device = db.getDeviceByPhone(PHONE);
        assertEquals("bar", db.getAnalogInputByNumber(device.id, 1).unit);
        assertEquals("1", db.getDigitalOutputByNumber(device.id, 1).state);
        // Outputs and inputs that a row names but the device lacks are stored with their number
        assertEquals(db.getDigitalOutputByNumber(device.id, 5).id, db.getThermostatByAnalogInput(
                db.getAnalogInputByNumber(device.id, 2).id).digitalOutputId);
        assertTrue(db.getDigitalInputByNumber(device.id, 7).id > 0);
        // The Gate row, digital input 3, ends in 6 and is linked to digital output 6.
        assertEquals(db.getDigitalOutputByNumber(device.id, 6).id, db.getDigitalInputByNumber(device.id, 3).digitalOutputId);
        db.closeDatabase();
    }

    @Test
    public void scrolledRowsSendNothingAndKeepEachOutputsSwitchOrPulseButton() throws Exception {
        IOActivity io = openDevice(1);
        // Pump is sent with mode 0 and state 1, and Gate with mode 2, the pulse mode.
        deviceReplies(PHONE, "3/1/" + refresh(io) + "/E\n4:1'Pump'0'Running'Stopped'0'1\n4:2'Gate'2'Open'Shut'0'0'5");
        ListView list = (ListView) follow(io).findViewById(R.id.io_list);
        // Counted now, so the check below proves that rebinding a row opened no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();

        View row = list.getAdapter().getView(rowOf(list, "Gate"), null, list);
        // Measuring and laying out at 480 px checks that the pulse button ends at the right
        // padding and the name still gets some width.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 480, row.getMeasuredHeight());
        assertEquals(480 - row.getPaddingRight(), row.findViewById(R.id.pulse).getRight());
        assertTrue(row.findViewById(R.id.name).getWidth() > 0);

        // The Gate row scrolls off and comes back as Pump's
        assertSame(row, list.getAdapter().getView(rowOf(list, "Pump"), row, list));
        // The reused view must now show Pump's switch, checked for state 1, although it last held
        // Gate's pulse button.
        CompoundButton enable = (CompoundButton) row.findViewById(R.id.enable);
        assertEquals(View.VISIBLE, enable.getVisibility());
        assertTrue(enable.isChecked());
        // Checking the switch while rebinding must not act as a user toggle: no new dialog appears
        // and no SMS goes out.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(List.of(), radio(Activity.RESULT_OK));
    }

    @Test
    public void switchingAnOutputSendsOnAndStoresTheStateWhenSent() throws Exception {
        IOActivity io = openDevice(1);
        ListView list = (ListView) io.findViewById(R.id.io_list);
        View row = list.getAdapter().getView(rowOf(list, "DO2"), null, list);
        ((CompoundButton) row.findViewById(R.id.enable)).performClick();
        // Toggling DO2 asks for confirmation before ON 2 is sent.
        press(DialogAction.POSITIVE);

        assertEquals(List.of(PHONE + ": ON 2"), radio(Activity.RESULT_OK));
        DatabaseHelper db = new DatabaseHelper(app);
        DigitalOutput output = db.getDigitalOutputByNumber(db.getDeviceByPhone(PHONE).id, 2);
        db.closeDatabase();
        // The state is stored as the string "1" once the radio reports success.
        assertEquals("1", output.state);
        assertEquals(io.getString(R.string.SMSsent), dialog().getContentView().getText().toString());
    }

    @Test
    public void anOutputThatIsNotSentSwitchesBackAndShowsTheError() throws Exception {
        IOActivity io = openDevice(1);
        ListView list = (ListView) io.findViewById(R.id.io_list);
        CompoundButton enable = (CompoundButton) list.getAdapter().getView(rowOf(list, "DO1"), null, list)
                .findViewById(R.id.enable);
        enable.performClick();
        press(DialogAction.POSITIVE);

        assertEquals(List.of(PHONE + ": ON 1"), radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        // On failure the switch turns back off, and the stored state stays "0".
        assertFalse(enable.isChecked());
        assertEquals(io.getString(R.string.SMSnotSent), dialog().getContentView().getText().toString());
        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals("0", db.getDigitalOutputByNumber(db.getDeviceByPhone(PHONE).id, 1).state);
        db.closeDatabase();
    }

    @Test
    public void errorRepliesShowTheirDialogsOnTheWaitingScreen() throws Exception {
        IOActivity io = openDevice(1);
        String key = refresh(io);

        deviceReplies(PHONE, "PASSWORD ERRATA");
        // Each error text from the device shows its own dialog while the refresh is still waiting.
        assertEquals(io.getString(R.string.wrong_password), dialog().getContentView().getText().toString());
        deviceReplies(PHONE, "ERRORE PARAMETRI COMANDO");
        assertEquals(io.getString(R.string.error_parameters), dialog().getContentView().getText().toString());
        // The wait goes on until the reply, which ends it
        deviceReplies(PHONE, "3/1/" + key + "/E\n1:1'AI1'0'1024'0''0");
        assertTrue(io.isFinishing());
    }

    @Test
    public void noReplyWithinTheWaitShowsNoSmsReceived() throws Exception {
        IOActivity io = openDevice(1);
        refresh(io);

        // Sleeping 51 s of real time outlasts the reply wait, and idle lets the screen react to
        // it.
        Thread.sleep(51000);
        idle();
        assertEquals(io.getString(R.string.noSMSreceived), dialog().getContentView().getText().toString());
    }

    @Test
    public void aFirstPartOfTheReplyEarnsEachRefreshingScreenAnotherWait() throws Exception {
        IOActivity io = openDevice(1);
        DatabaseHelper db = new DatabaseHelper(app);
        Device device = db.getDeviceByPhone(PHONE);
        Intent extras = new Intent().putExtra("device_id", device.id)
                .putExtra("analog_input_id", db.getAnalogInputByNumber(device.id, 1).id)
                .putExtra("digital_input_id", db.getDigitalInputByNumber(device.id, 1).id);
        db.closeDatabase();
        // Four screens that each offer a refresh, all pointed at the same device and its first
        // inputs.
        List<Activity> screens = List.of(io, start(AIActivity.class, extras), start(AddUserActivity.class, extras),
                start(confDIActivity.class, extras));
        // A request that was not sent ends its wait, and its timer does not end the next one
        for (int result : new int[]{SmsManager.RESULT_ERROR_GENERIC_FAILURE, Activity.RESULT_OK}) {
            for (Activity screen : screens) {
                shadowOf(screen).clickMenuItem(R.id.action_refresh);
                press(DialogAction.POSITIVE);
            }
            // Each round sends four refresh requests at once: all fail in the first round and all
            // succeed in the second.
            assertEquals(4, radio(result).size());
        }
        // These two reply headers lack the closing /E, so they are first parts only; after the
        // sleep, all four progress dialogs must still be showing.
        deviceReplies(PHONE, "3/1/K1\n1:1'AI1'0'1024'0''0");
        deviceReplies(PHONE, "2/1/K2\n+393331234567'Mario'1'1'3'2'DI1'0800'1800");

        Thread.sleep(51000);
        idle();
        assertEquals(4, ShadowDialog.getShownDialogs().stream()
                .filter(shown -> shown instanceof ProgressDialog && shown.isShowing()).count());
    }

    /**
     * Builds the given screen with the extras and runs it through to resume.
     */
    private <T extends Activity> T start(Class<T> screen, Intent extras) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtras(extras)).setup().get();
    }

    @Test
    public void otherTextFromADeviceBecomesANotificationThatOpensItsIoScreen() throws Exception {
        openDevice(1);
        // A message from the stored device that is not a recognised reply becomes a single
        // notification titled with the device name.
        deviceReplies(PHONE, "Allarme ingresso 1");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Home", shadowOf(notifications.get(0)).getContentTitle().toString());
        Intent opens = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(IOActivity.class.getName(), opens.getComponent().getClassName());
        DatabaseHelper db = new DatabaseHelper(app);
        // The notification's intent carries that device's id as device_id.
        assertEquals(db.getDeviceByPhone(PHONE).id, opens.getIntExtra("device_id", 0));
        db.closeDatabase();

        // A sender that is no stored device is named by its number
        deviceReplies("+393335550000", "Ciao, ci vediamo alle 8");
        assertEquals(List.of("+393335550000", "Home"), shadowOf(manager).getAllNotifications().stream()
                .map(n -> shadowOf(n).getContentTitle().toString()).sorted().collect(Collectors.toList()));
    }
}
