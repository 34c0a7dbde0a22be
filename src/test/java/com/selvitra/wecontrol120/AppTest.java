/*
 * Stands in for the Android side of each test: permissions are granted before every test, started
 * services are run by hand, and every SMS the sender hands to the radio is queued until a test
 * reports a result for it. Incoming replies are built as real PDUs and broadcast the way the
 * system delivers an SMS. startApp, addDevice and storeDevice give subclasses a device to work on,
 * and follow, open, dialog and press move through screens and dialogs. Most helpers end by idling
 * the main looper, so that callbacks and newly shown dialogs exist before the next step runs.
 */
package com.selvitra.wecontrol120;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.telephony.SmsManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.smsManager.WE120smsReceiver;
import com.selvitra.wecontrol120.smsManager.WE120smsSender;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays what lies outside the app: the user's permission grants, Android starting the app's
 * services, the radio reporting each SMS as sent or not, and the controller device replying by SMS.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Every stored or added device in these tests uses this number, and outgoing SMS are reported
     * as "PHONE: text".
     */
    protected static final String PHONE = "+391234567890";

    protected Application app;
    /**
     * Each service controller is created once and then reused for later commands, so the service's
     * state carries over between them as it does on a device.
     */
    private ServiceController<WE120smsSender> sender;
    private ServiceController<WE120smsReceiver> receiver;
    /**
     * SMS already handed to the radio wait here, in order, until radio() reports a result for
     * them.
     */
    private final List<ShadowSmsManager.TextSmsParams> radioQueue = new ArrayList<>();

    @Before
    public void grantPermissions() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE);
    }

    protected static void idle() {
        // Runs every pending task on the main looper, so posted callbacks, results and dialogs
        // settle first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the app started, as Android does; the SMS handed to the radio wait in order. */
    protected void runServices() {
        Intent intent;
        // Starting a service can start further services; the loop keeps going until none is
        // pending.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(WE120smsReceiver.class.getName())) {
                if (receiver == null) {
                    receiver = Robolectric.buildService(WE120smsReceiver.class, intent).create();
                }
                receiver.withIntent(intent).startCommand(0, 0);
            } else {
                if (sender == null) {
                    sender = Robolectric.buildService(WE120smsSender.class, intent).create();
                }
                sender.withIntent(intent).startCommand(0, 0);
                // The shadow keeps only the last SMS sent. It is read after each command and then
                // cleared, so each SMS is queued exactly once and none is lost to a later send.
                ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
                if (radio.getLastSentTextMessageParams() != null) {
                    radioQueue.add(radio.getLastSentTextMessageParams());
                    radio.clearLastSentTextMessageParams();
                }
            }
        }
        idle();
    }

    /** The radio reports every SMS handed to it with resultCode; returns "number: text" of each. */
    protected List<String> radio(int resultCode) throws Exception {
        // Services run first, so any SMS still waiting in a started sender command reaches the
        // queue before results are given.
        runServices();
        List<String> texts = new ArrayList<>();
        for (ShadowSmsManager.TextSmsParams params : radioQueue) {
            texts.add(params.getDestinationAddress() + ": " + params.getText());
            // Each SMS's sent intent fires with resultCode, and the looper idles after each one,
            // so the app handles every result before the next.
            params.getSentIntent().send(app, resultCode, null);
            idle();
        }
        radioQueue.clear();
        return texts;
    }

    /** The device at number sends body, delivered as Android delivers an incoming SMS. */
    protected void deviceReplies(String number, String body) {
        runServices();
        List<Object> pdus = new ArrayList<>();
        // The text is split into parts of at most 70 characters, one PDU each; a 150-character
        // body gives three PDUs of 70, 70 and 10 characters, delivered together in one broadcast.
        for (int i = 0; i < body.length(); i += 70) {
            pdus.add(deliverPdu(number, body.substring(i, Math.min(body.length(), i + 70))));
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", pdus.toArray());
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        idle();
    }

    // A GSM SMS-DELIVER PDU in UCS-2, at most 70 characters
    private static byte[] deliverPdu(String number, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The length written is the count of digits, without the plus sign.
        String digits = number.replace("+", "");
        pdu.write(digits.length());
        // A number starting with "+" takes the type 0x91; any other number takes 0x81.
        pdu.write(number.startsWith("+") ? 0x91 : 0x81);
        // Digits are packed two per byte with each pair swapped: "39" becomes (9 << 4) | 3 = 0x93,
        // and an odd last digit is padded with 0x0F in the high half.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write((high << 4) | low);
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[]{0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00});
        byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
        // The length field counts bytes of UTF-16BE, two per character, so 70 characters give 140.
        pdu.write(data.length);
        pdu.writeBytes(data);
        return pdu.toByteArray();
    }

    /** Starts the app from its launcher, as Android does, and returns the device grid it opens. */
    protected DevicesActivity startApp() throws Exception {
        // The launcher screen starts the device grid; that grid is opened as Android would open
        // it, and then the services the start-up began are run.
        DevicesActivity grid = follow(Robolectric.buildActivity(WEcontrol120.class).setup().get());
        runServices();
        return grid;
    }

    /** Adds a device through the grid's "add" cell as a user does; returns the grid screen. */
    protected DevicesActivity addDevice(int language, String password, String name, String phone) throws Exception {
        DevicesActivity screen = startApp();
        GridView grid = (GridView) screen.findViewById(R.id.MyGrid);
        // The add cell is the grid's last cell.
        int add = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
        ListView languages = dialog().getListView();
        // language is a position in the language list of the dialog that the add cell opens.
        languages.performItemClick(languages.getAdapter().getView(language, null, languages), language, language);
        idle();
        // With a password, the positive button leads to the password field. With null, the
        // negative button skips it.
        if (password != null) {
            press(DialogAction.POSITIVE);
            ((EditText) dialog().getCustomView().findViewById(R.id.psw)).setText(password);
        } else {
            press(DialogAction.NEGATIVE);
        }
        // An empty password skips the name and phone step, so the final press confirms whatever
        // dialog is then latest.
        if (password == null || password.length() > 0) {
            press(DialogAction.POSITIVE);
            ((EditText) dialog().getCustomView().findViewById(R.id.name)).setText(name);
            ((EditText) dialog().getCustomView().findViewById(R.id.phoneNumber)).setText(phone);
        }
        press(DialogAction.POSITIVE);
        return screen;
    }

    /** Stores a device as the add-device job does, at PHONE with password 1234; returns its id. */
    protected int storeDevice(int language, int admin) {
        Device device = new Device();
        device.name = "Home";
        device.phoneNumber = PHONE;
        device.password = "1234";
        device.language = language;
        device.admin = admin;
        // The device is stored as already configured, which is what the long-press configuration
        // tests rely on.
        device.configured = 1;
        device.color = "#90caf9";
        DatabaseHelper db = new DatabaseHelper(app);
        int id = (int) db.insertDevice(device);
        db.closeDatabase();
        return id;
    }

    /** Opens the screen that from started last, as Android does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        // The screen's class is loaded from the started intent, which is then given to the new
        // activity unchanged, extras included.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    protected <T extends Activity> T open(Class<T> screen, int deviceId) {
        Intent intent = new Intent(app, screen).putExtra("device_id", deviceId);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static MaterialDialog dialog() {
        // Returns the most recently shown dialog, cast to the library's dialog type.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    protected static void press(DialogAction action) {
        // The looper idles after the click, so the button's callback and any dialog it opens are
        // in place when the call returns.
        dialog().getActionButton(action).performClick();
        idle();
    }
}
