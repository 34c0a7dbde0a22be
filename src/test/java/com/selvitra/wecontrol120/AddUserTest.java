/*
 * Robolectric tests of the user form opened from the users screen. Each test fills fields by
 * typing and picking from lists, confirms, fakes the radio result, and checks the exact command
 * texts and the stored rows. A user and its input and output links are written only after the
 * sends succeed. Editing resends a DELETE followed by an ADD, invalid fields stop the send before
 * any confirm dialog, and a device with language 0 gets Italian keywords. The helpers share
 * deviceId and the ids set by storeDeviceWithIo, so it must run before storedUsers or any check on
 * those ids.
 */
package com.selvitra.wecontrol120;

import static com.selvitra.wecontrol120.UsersTest.list;
import static com.selvitra.wecontrol120.UsersTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.telephony.SmsManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.b.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class AddUserTest extends AppTest {

    static final String MARIO = "+393331234567";
    /**
     * Filled by storeDeviceWithIo and read by the tests' assertions.
     */
    int deviceId, ai1, di2, do1;

    /** Stores a device with AI1, DI1, DI2 and DO1. */
    void storeDeviceWithIo(int language) {
        deviceId = storeDevice(language, 1);
        DatabaseHelper db = new DatabaseHelper(app);
        AnalogInput ai = new AnalogInput();
        ai.deviceId = deviceId;
        ai.number = 1;
        ai.name = "AI1";
        ai1 = (int) db.insertAnalogInput(ai);
        // The loop overwrites di2 on each pass, so it ends up holding the id of DI2, the second
        // input.
        for (int n = 1; n <= 2; n++) {
            DigitalInput di = new DigitalInput();
            di.deviceId = deviceId;
            di.number = n;
            di.name = "DI" + n;
            di2 = (int) db.insertDigitalInput(di);
        }
        DigitalOutput output = new DigitalOutput();
        output.deviceId = deviceId;
        output.number = 1;
        output.name = "DO1";
        do1 = (int) db.insertDigitalOutput(output);
        db.closeDatabase();
    }

    /**
     * Pressing send on an empty users screen leads to the add form, which follow returns.
     */
    AddUserActivity newUserForm(int language) throws Exception {
        storeDeviceWithIo(language);
        UsersActivity users = open(UsersActivity.class, deviceId);
        users.findViewById(R.id.send).performClick();
        return follow(users);
    }

    static void type(Activity form, int field, String text) {
        ((TextView) form.findViewById(field)).setText(text);
    }

    /** Taps a label of the form and the items at positions in the list it opens. */
    static void choose(Activity form, int label, int... positions) {
        form.findViewById(label).performClick();
        idle();
        ListView items = dialog().getListView();
        for (int position : positions) {
            // The item view is built from the adapter rather than taken from the list's laid-out
            // children. Each position is clicked in turn, so several positions select several
            // items in a multi-choice list.
            items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        }
        idle();
    }

    static String shown(Activity form, int view) {
        return ((TextView) form.findViewById(view)).getText().toString();
    }

    List<User> storedUsers() {
        DatabaseHelper db = new DatabaseHelper(app);
        List<User> users = db.getUsersByDevice(deviceId);
        db.closeDatabase();
        return users;
    }

    /**
     * The picks map to the values checked later: privileges position 1 becomes level 2, alarms
     * position 3 becomes 3, and enabled-IO positions 0, 2 and 3 become AI1, DI2 and DO1. Mode
     * position 3 becomes mode 3 in ONRING. One ADD, LOOP, RING and ONRING each gives the 4 SMS the
     * dialog announces.
     */
    @Test
    public void addAStandardUserSendsItsCommandsAndStoresItOnceSent() throws Exception {
        AddUserActivity form = newUserForm(1);
        type(form, R.id.name, "Mario");
        type(form, R.id.phone_number, MARIO);
        choose(form, R.id.privileges_label, 1);
        choose(form, R.id.receive_alarms_label, 3);
        choose(form, R.id.enabled_io_label, 0, 2, 3);
        // Closes the multi-choice dialog opened by the enabled-IO pick, which keeps the three
        // selections.
        press(DialogAction.POSITIVE);
        form.findViewById(R.id.enable_status).performClick();
        type(form, R.id.sending_period, "30000");
        form.findViewById(R.id.status_ring).performClick();
        choose(form, R.id.digital_output_label, 1);
        choose(form, R.id.mode_label, 3);
        form.findViewById(R.id.send).performClick();
        assertEquals("4 SMS will be sent. Continue?", dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);

        assertEquals(List.of(PHONE + ": ADD 1234 " + MARIO + " Mario 2 3 AI1 DI2 DO1",
                PHONE + ": LOOP 1234 " + MARIO + " 30000", PHONE + ": RING 1234 " + MARIO + " ON",
                PHONE + ": ONRING 1234 1 " + MARIO + " 3"), radio(Activity.RESULT_OK));
        assertEquals(app.getString(R.string.SMSsent), dialog().getContentView().getText().toString());
        // The single stored row holds the picked values, and the link tables hold one id each:
        // ai1, di2 and do1. The list order matches the order of the fields read.
        User mario = storedUsers().get(0);
        assertEquals(1, storedUsers().size());
        assertEquals(List.of(2, 3, 1, 30000, 1, do1, 3), List.of(mario.level, mario.alarms, mario.loop,
                mario.loopPeriod, mario.ring, mario.digitalOutputId, mario.digitalOutputMode));
        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals(List.of(ai1), db.getAnalogInputIdsForUser(mario.id));
        assertEquals(List.of(di2), db.getDigitalInputIdsForUser(mario.id));
        assertEquals(List.of(do1), db.getDigitalOutputIdsForUser(mario.id));
        db.closeDatabase();

        // Going back returns to the users list, which now shows the saved user as name and number.
        form.onBackPressed();
        assertEquals("Mario " + MARIO, row(list(follow(form), R.id.users_list), 0));
    }

    /**
     * The stored values appear as labels: alarms 1 shows "SMS", level 3 "Administrator" and mode 2
     * "Open". Changing only the alarms resends just DELETE and ADD, because the loop and output
     * settings are unchanged. The row keeps its id, so the edit updates the user rather than
     * adding one.
     */
    @Test
    public void editAUserShowsItsValuesAndResendsItOnAChange() throws Exception {
        storeDeviceWithIo(1);
        User mario = new User();
        mario.deviceId = deviceId;
        mario.name = "Mario";
        mario.phoneNumber = MARIO;
        mario.level = 3;
        mario.alarms = 1;
        mario.loop = 1;
        mario.loopPeriod = 30;
        mario.digitalOutputId = do1;
        mario.digitalOutputMode = 2;
        DatabaseHelper db = new DatabaseHelper(app);
        mario.id = (int) db.insertUser(mario);
        db.closeDatabase();
        UsersActivity users = open(UsersActivity.class, deviceId);
        ListView list = list(users, R.id.users_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AddUserActivity form = follow(users);

        assertEquals(List.of("Mario", MARIO, "SMS", "Administrator", "DO1", "Open", "30"),
                List.of(shown(form, R.id.name), shown(form, R.id.phone_number),
                        shown(form, R.id.receive_alarms), shown(form, R.id.privileges),
                        shown(form, R.id.digital_output), shown(form, R.id.mode),
                        shown(form, R.id.sending_period)));
        assertTrue(((CompoundButton) form.findViewById(R.id.enable_status)).isChecked());
        choose(form, R.id.receive_alarms_label, 3);
        form.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);

        // With no inputs or outputs linked, the ADD ends in a trailing space.
        assertEquals(List.of(PHONE + ": DELETE 1234 " + MARIO, PHONE + ": ADD 1234 " + MARIO + " Mario 3 3 "),
                radio(Activity.RESULT_OK));
        User stored = storedUsers().get(0);
        assertEquals(List.of(1, mario.id, 3, 30, do1, 2), List.of(storedUsers().size(), stored.id,
                stored.alarms, stored.loopPeriod, stored.digitalOutputId, stored.digitalOutputMode));
    }

    /** Presses send; no confirm dialog may come. Returns the error the field shows. */
    static String refused(Activity form, int field) {
        int dialogs = ShadowDialog.getShownDialogs().size();
        form.findViewById(R.id.send).performClick();
        // An unchanged dialog count shows that no confirm dialog opened.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        return ((TextView) form.findViewById(field)).getError().toString();
    }

    /**
     * The checks run in order, so each fix moves the refusal to the next field. The space in
     * "Mario Rossi" fails the name check, a number without the + prefix fails the phone check, and
     * privileges position 1 requires the enabled-IO list while position 2 does not. A period of
     * 65536 is one above the 65535 limit.
     */
    @Test
    public void invalidFieldsAreRefusedWithTheirErrors() throws Exception {
        AddUserActivity form = newUserForm(1);
        type(form, R.id.name, "Mario Rossi");
        type(form, R.id.phone_number, "3331234567");
        assertEquals(app.getString(R.string.valid_string), refused(form, R.id.name));

        type(form, R.id.name, "Mario");
        assertEquals(app.getString(R.string.phoneNumberError), refused(form, R.id.phone_number));

        type(form, R.id.phone_number, MARIO);
        choose(form, R.id.privileges_label, 1);
        assertEquals(app.getString(R.string.is_required), refused(form, R.id.enabled_io_label));

        choose(form, R.id.privileges_label, 2);
        type(form, R.id.sending_period, "65536");
        assertEquals(app.getString(R.string.positive_integer_max_65535), refused(form, R.id.sending_period));
    }

    @Test
    public void anItalianDeviceGetsItalianCommandsAndANotSentSmsStoresNothing() throws Exception {
        AddUserActivity form = newUserForm(0);
        type(form, R.id.name, "Mario");
        type(form, R.id.phone_number, MARIO);
        choose(form, R.id.digital_output_label, 1);
        choose(form, R.id.mode_label, 1);
        form.findViewById(R.id.send).performClick();
        press(DialogAction.POSITIVE);
        int dialogs = ShadowDialog.getShownDialogs().size();

        // A new user shows "read only" until a privilege is chosen, and is sent as read only
        assertEquals(List.of(PHONE + ": NUOVO 1234 " + MARIO + " Mario 1 0 ",
                PHONE + ": SQUILLO 1234 1 " + MARIO + " 1"), radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        assertEquals(app.getString(R.string.SMSnotSent), dialog().getContentView().getText().toString());
        // One error dialog for each of the two results
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
        // With both sends failed, no user row is written.
        assertTrue(storedUsers().isEmpty());
    }
}
