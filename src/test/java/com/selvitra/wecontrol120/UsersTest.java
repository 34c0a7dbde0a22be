/*
 * Covers the users screen of a device: reaching it from the drawer, the empty-list text, a refresh
 * whose reply fills both the list and the database, and deletion by long press. A user is removed
 * only when the DELETE SMS, CANCELLA in Italian, gets an OK result, and the long press is missing
 * for a device stored with 0 as the second argument.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.User;

import org.junit.Test;

import java.util.List;

public class UsersTest extends AppTest {


    /**
     * Inserts a level-3 user straight into the database and returns its row id cast to int.
     */
    static int addUser(Context context, int deviceId, String name, String phone) {
        User user = new User();
        user.deviceId = deviceId;
        user.name = name;
        user.phoneNumber = phone;
        user.level = 3;
        DatabaseHelper db = new DatabaseHelper(context);
        int id = (int) db.insertUser(user);
        db.closeDatabase();
        return id;
    }

    static ListView list(Activity screen, int id) {
        ListView list = (ListView) screen.findViewById(id);
        // populateItems makes the list lay out its rows, so getChildAt returns views.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Gives the name and phone joined by a space, such as "Mario +393331234567".
     */
    static String row(ListView list, int position) {
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.name)).getText() + " "
                + ((TextView) row.findViewById(R.id.phone_number)).getText();
    }

    @Test
    public void theUsersEntryOfTheDrawerListsTheDeviceUsers() throws Exception {
        int deviceId = storeDevice(1, 1);
        addUser(app, deviceId, "Mario", "+393331234567");
        IOActivity io = open(IOActivity.class, deviceId);
        ListView drawer = list(io, R.id.left_drawer);
        // Position 3 of the drawer opens the users screen.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);

        UsersActivity users = follow(io);
        ListView list = list(users, R.id.users_list);
        assertEquals(1, list.getCount());
        assertEquals("Mario +393331234567", row(list, 0));
        // With one user the no-users text is hidden.
        assertEquals(View.GONE, users.findViewById(R.id.no_users).getVisibility());
    }

    @Test
    public void aDeviceWithoutUsersShowsTheNoUsersText() {
        UsersActivity users = open(UsersActivity.class, storeDevice(1, 1));
        assertEquals(View.VISIBLE, users.findViewById(R.id.no_users).getVisibility());
        assertEquals(0, list(users, R.id.users_list).getCount());
    }

    @Test
    public void refreshAsksTheDeviceAndItsReplyFillsTheList() throws Exception {
        int deviceId = storeDevice(1, 1);
        startApp();
        UsersActivity users = open(UsersActivity.class, deviceId);
        shadowOf(users).clickMenuItem(R.id.action_refresh);
        // The confirmation counts the SMS before anything is sent.
        assertEquals("1 SMS will be sent. Continue?", dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);

        List<String> sent = radio(Activity.RESULT_OK);
        assertEquals(1, sent.size());
        // The key is whatever follows "DEVUSERS "; the next line checks that the text starts with
        // exactly that prefix.
        String key = sent.get(0).substring((PHONE + ": DEVUSERS ").length());
        assertEquals(PHONE + ": DEVUSERS " + key, sent.get(0));
        // The reply echoes that key in its first line.
        deviceReplies(PHONE, "2/1/" + key + "/E\n+393331234567'Mario'1'1'3'2'DI1,2DO1AI1'0800'1800");

        ListView list = list(follow(users), R.id.users_list);
        assertEquals("Mario +393331234567", row(list, 0));
        DatabaseHelper db = new DatabaseHelper(app);
        User mario = db.getUsersByDevice(deviceId).get(0);
        // Besides the list row, the reply sets the stored level and alarms and links the user to
        // two digital inputs, one digital output and one analog input.
        assertEquals(2, mario.level);
        assertEquals(3, mario.alarms);
        assertEquals(2, db.getDigitalInputIdsForUser(mario.id).size());
        assertEquals(1, db.getDigitalOutputIdsForUser(mario.id).size());
        assertEquals(1, db.getAnalogInputIdsForUser(mario.id).size());
        db.closeDatabase();
    }

    @Test
    public void longPressDeletesTheUserOnceTheSmsIsSent() throws Exception {
        int deviceId = storeDevice(1, 1);
        addUser(app, deviceId, "Mario", "+393331234567");
        UsersActivity users = open(UsersActivity.class, deviceId);
        ListView list = list(users, R.id.users_list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // The confirmation is titled with the user's name.
        assertEquals("Mario", dialog().getTitleView().getText().toString());
        press(DialogAction.POSITIVE);
        press(DialogAction.POSITIVE);

        assertEquals(List.of(PHONE + ": DELETE 1234 +393331234567"), radio(Activity.RESULT_OK));
        // After the OK result the screen finishes and its replacement shows the no-users text.
        assertTrue(users.isFinishing());
        assertEquals(View.VISIBLE, follow(users).findViewById(R.id.no_users).getVisibility());
    }

    @Test
    public void anItalianDeviceSendsCancellaAndANotSentSmsKeepsTheUser() throws Exception {
        int deviceId = storeDevice(0, 1);
        addUser(app, deviceId, "Mario", "+393331234567");
        UsersActivity users = open(UsersActivity.class, deviceId);
        ListView list = list(users, R.id.users_list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        press(DialogAction.POSITIVE);
        press(DialogAction.POSITIVE);

        assertEquals(List.of(PHONE + ": CANCELLA 1234 +393331234567"),
                radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        assertEquals("The SMS could not be sent.", dialog().getContentView().getText().toString());
        // On failure the screen stays open and the user stays in the database.
        assertFalse(users.isFinishing());
        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals(1, db.getUsersByDevice(deviceId).size());
        db.closeDatabase();
    }

    @Test
    public void onlyAnAdministratorsDeviceOffersToDeleteUsers() {
        int deviceId = storeDevice(1, 0);
        addUser(app, deviceId, "Mario", "+393331234567");

        UsersActivity users = open(UsersActivity.class, deviceId);
        // Stored with 0 as the second argument, the device's list has no long-click listener, so
        // no delete can start.
        assertNull(((ListView) users.findViewById(R.id.users_list)).getOnItemLongClickListener());
    }
}
