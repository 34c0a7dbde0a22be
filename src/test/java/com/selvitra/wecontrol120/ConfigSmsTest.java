/*
 * Feeds the app configuration replies as the device would send them, some split over two SMS, and
 * checks what ends up stored and shown. Each test first adds a device through the user's dialogs,
 * so the app's SMS services are running and the device has its default inputs and outputs. The
 * tests then read the database through the db field, or read the device, users and expansions
 * screens row by row through rows and collect. The replies cover several message sections and
 * check that rows are replaced, linked or added rather than duplicated.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.b.Thermostat;
import com.selvitra.wecontrol120.b.User;

import org.junit.Test;

public class ConfigSmsTest extends AppTest {

    /**
     * Same number as the base class's PHONE, so the reply comes from the device that was added.
     */
    private static final String PHONE = "+391234567890";
    /**
     * The shared device row that opens every reply, right after its header line.
     */
    private static final String DEVICE_ROW = "WE120'x'Home'y'1'0'10'20'1'0'08:30'15'20\n";
    private static final String ANNA = "+393331112222";
    private static final String BOB = "+393334445555";

    private DatabaseHelper db;
    private int deviceId;

    @Test
    public void aConfigurationInTwoSmsIsStoredWholeAndShown() throws Exception {
        DevicesActivity devices = startWithDevice();

        // The first of two parts; the configuration is checked only after the second part, marked
        // with E, arrives.
        deviceReplies(PHONE, "1/CF01\n" + DEVICE_ROW + "0:" + ANNA + "'Anna'1'1'3'2'DI1DO1AI1\n1:1'Tank'0'1000'1'bar'12,5\n"
                + "2'Room'0'400'1'C'19,5\n2:1'A'125'H'30'1'3'High\n3:2'Room'0'400'5'2'1'21'A'19,5\n4:1'Door'0'Op");
        deviceReplies(PHONE, "2/CF01/E\nen'Closed'0\n5:1'H'1'Door open\n6:1'Pump'0'On'Off'0'1'5'" + ANNA + ":1\n"
                + "2'Heater'0'On'Off'0'0\n7:5'3\n8:1'H'" + ANNA + "'1\n9:1'0'1'80'8080\n10:1'" + ANNA + "'2");

        GridView grid = (GridView) devices.findViewById(R.id.MyGrid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        IOActivity io = follow(devices);
        // The device's default DI2 to DI4 are not in the message, so they are gone
        assertEquals("Analog inputs|12.5 bar|Tank|21.0°C|Room|Digital inputs|Closed|Door|Digital outputs||Pump|On||Heater|Off|",
                rows(io, R.id.io_list));
        ((ListView) io.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        UsersActivity users = follow(io);
        assertEquals("Anna|" + ANNA + "|", rows(users, R.id.users_list));
        ((ListView) users.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
        assertEquals("4 analog inputs|", rows(follow(users), R.id.expansions_list));
    }

    @Test
    public void analogRangesAreStoredAsReceivedAndAThermostatKeepsItsNewInputAndOutput() throws Exception {
        startWithDevice();

        deviceReplies(PHONE, "1/CF02/E\n" + DEVICE_ROW + "1:1'Tank'200'1000'2'bar'1\n"
                + "3:3'Room'100'400'5'3'5'21'A'19,5\n4:5'Door'0'Open'Closed'1\n4'Gate'1'On'Off'0'0'0'0'4\n"
                + "6:3'Pump'0'On'Off'0'1\n4'Fan'0'On'Off'0'0");

        AnalogInput tank = db.getAnalogInputByNumber(deviceId, 1);
        AnalogInput room = db.getAnalogInputByNumber(deviceId, 3);
        // Minimum and maximum are kept as the numbers in the reply, with no scaling for the
        // decimals field.
        assertEquals("200..1000 100..400", tank.min + ".." + tank.max + " " + room.min + ".." + room.max);
        Thermostat thermostat = db.getThermostatByAnalogInput(room.id);
        assertEquals(db.getDigitalInputByNumber(deviceId, 5).id, thermostat.digitalInputId);
        // Input 5's row in the reply gives its status as 1, and the stored row keeps it.
        assertEquals(1, db.getDigitalInputByNumber(deviceId, 5).status);
        assertEquals(db.getDigitalOutputByNumber(deviceId, 3).id, thermostat.digitalOutputId);
        // An output that an input names before its own row is stored once, for this device
        assertEquals(db.getDigitalOutputByNumber(deviceId, 4).id, db.getDigitalInputByNumber(deviceId, 4).digitalOutputId);
    }

    @Test
    public void ringsAndUserLinksFollowAPrefixOnItsOwnLineAndSectionTenUpdatesOrAddsTheUsersRing() throws Exception {
        startWithDevice();

        // The "6:" prefix stands alone on its line, and the output row follows on the next line;
        // Anna has a ring before section 10 and Bob gets a new one there.
        deviceReplies(PHONE, "1/CF03/E\n" + DEVICE_ROW + "0:" + ANNA + "'Anna'1'1'0'2'\n" + BOB + "'Bob'1'1'0'1'DO5\n"
                + "6:\n5'Pump'0'On'Off'0'1'5'" + BOB + ":1\n10:5'" + BOB + "'2\n5'" + ANNA + "'0");

        DigitalOutput pump = db.getDigitalOutputByNumber(deviceId, 5);
        assertEquals("Pump", pump.name);
        User bob = db.getUserByPhone((long) deviceId, BOB);
        assertEquals(pump.id, (int) db.getDigitalOutputIdsForUser(bob.id).get(0));
        // Section 10 links Bob's ring to output 5 with mode 2, and Anna's ring is set to mode 0 on
        // the same output.
        assertEquals(pump.id + "/2", db.getRing(bob.id).digitalOutputId + "/" + db.getRing(bob.id).mode);
        User anna = db.getUserByPhone((long) deviceId, ANNA);
        assertEquals(pump.id + "/0", db.getRing(anna.id).digitalOutputId + "/" + db.getRing(anna.id).mode);
    }

    @Test
    public void aRepeatedCommandRowUpdatesTheStoredCommand() throws Exception {
        startWithDevice();

        deviceReplies(PHONE, "1/CF04/E\n" + DEVICE_ROW + "0:" + ANNA + "'Anna'1'1'0'2'\n4:1'Door'0'Open'Closed'0\n"
                + "8:1'H'" + ANNA + "'0\n1'H'" + ANNA + "'1");

        int userId = db.getUserByPhone((long) deviceId, ANNA).id;
        int doorId = db.getDigitalInputByNumber(deviceId, 1).id;
        assertEquals(1, db.getCommand(deviceId, userId, doorId).command);
    }

    // The device as the user added it (2 AI, 4 DI and 2 DO); the app's SMS services run
    private DevicesActivity startWithDevice() throws Exception {
        DevicesActivity devices = addDevice(1, "1234", "Home", PHONE);
        // This helper stays open for the whole test, so the stored rows can be read after each
        // reply.
        db = new DatabaseHelper(app);
        deviceId = db.getDeviceByPhone(PHONE).id;
        return devices;
    }

    // The text of every row a list shows, as the user reads it
    private static String rows(Activity screen, int listId) {
        ListView list = (ListView) screen.findViewById(listId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Only visible text views count, and nested groups are walked depth first, so the order
        // matches what the user reads from top to bottom.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
