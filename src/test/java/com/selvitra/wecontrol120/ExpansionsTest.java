/*
 * Tests the expansions screen of one device. It covers listing the stored expansions and an
 * XP100's input types, replacing the list from a DEVEXPANSIONS reply, and adding an expansion
 * through a chain of list dialogs. It also covers editing or fetching an XP100's input
 * configuration and deleting all expansions. Every send passes through a confirmation dialog and a
 * radio result, and the tests check that a cancelled result stores nothing. A device with language
 * 0 gets the Italian command words ESPADD and ESPDEL.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.b.Expansion;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ExpansionsTest extends AppTest {


    /**
     * A new helper on each call, so each read sees what the screen has committed by then.
     */
    private DatabaseHelper db() {
        return new DatabaseHelper(app);
    }

    // A device added as the user does, with its own 2 AI, 4 DI and 2 DO; returns its id
    private int addDevice(int language) throws Exception {
        addDevice(language, "1234", "Home", PHONE);
        // The inherited addDevice returns the grid screen, so the id is looked up by PHONE.
        return db().getDeviceByPhone(PHONE).id;
    }

    // count more AI, DI and DO, numbered after the device's own
    private void addChannels(int deviceId, int count) {
        for (int n = 1; n <= count; n++) {
            AnalogInput analogInput = new AnalogInput();
            // Numbers continue after the built-in channels: with count 6 they are AI 3–8, DI 5–10
            // and DO 3–8.
            analogInput.number = 2 + n;
            analogInput.deviceId = deviceId;
            db().insertAnalogInput(analogInput);
            DigitalInput digitalInput = new DigitalInput();
            digitalInput.number = 4 + n;
            digitalInput.deviceId = deviceId;
            db().insertDigitalInput(digitalInput);
            DigitalOutput digitalOutput = new DigitalOutput();
            digitalOutput.number = 2 + n;
            digitalOutput.deviceId = deviceId;
            db().insertDigitalOutput(digitalOutput);
        }
    }

    /**
     * Stores an expansion row with a raw type code, address and config string. Type 10 is the code
     * the screen shows as four configurable analog inputs.
     */
    private int addExpansion(int deviceId, int type, int address, String config) {
        Expansion expansion = new Expansion();
        expansion.deviceId = deviceId;
        expansion.type = type;
        expansion.address = address;
        expansion.config = config;
        return (int) db().insertExpansion(expansion);
    }

    // Picks item which of the latest list dialog, as the user taps it
    private static void choose(int which) {
        ListView list = dialog().getListView();
        // Clicking with the adapter's own view for that position acts like a real tap, and idle
        // lets the dialog that follows appear before the next call.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        idle();
    }

    /**
     * Taps a row of the screen's expansions list the same way; a row tap opens the detail dialog
     * for that expansion.
     */
    private static void tapRow(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.expansions_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * Reads a text view from the latest dialog's custom view, which after tapRow is the detail
     * dialog.
     */
    private static String text(int id) {
        return ((TextView) dialog().getCustomView().findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheExpansionsAndTheDetailOfAnXp100() throws Exception {
        int device = addDevice(1);
        addExpansion(device, 1, 2, null);
        // Type 10 at address 5 with config "18" is read back below as voltage, NTC, PT100 and
        // voltage for inputs 1 to 4.
        addExpansion(device, 10, 5, "18");

        ExpansionsActivity screen = open(ExpansionsActivity.class, device);
        ListView list = (ListView) screen.findViewById(R.id.expansions_list);
        assertEquals(2, list.getAdapter().getCount());
        // The note for an empty list is hidden once any expansion exists.
        assertEquals(View.GONE, screen.findViewById(R.id.no_expansion).getVisibility());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("4 configurable analog inputs", ((TextView) row.findViewById(R.id.type)).getText().toString());

        tapRow(screen, 1);
        assertEquals("4 configurable analog inputs", text(R.id.type));
        assertEquals("5", text(R.id.address));
        assertEquals("Analog input 1", text(R.id.ai1_label));
        assertEquals("0-5V / 0-10V / 0-20mA", text(R.id.ai1));
        assertEquals("NTC", text(R.id.ai2));
        assertEquals("PT100", text(R.id.ai3));
        assertEquals("0-5V / 0-10V / 0-20mA", text(R.id.ai4));
    }

    @Test
    public void refreshReplacesTheStoredList() throws Exception {
        int device = addDevice(1);
        addExpansion(device, 1, 2, null);
        ExpansionsActivity screen = open(ExpansionsActivity.class, device);

        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        press(DialogAction.POSITIVE);
        List<String> sent = radio(Activity.RESULT_OK);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).matches("\\+391234567890: DEVEXPANSIONS \\w{4}"));

        // Each reply line gives a type and an address. The two lines replace the one expansion
        // stored before, rather than being added to it.
        deviceReplies(PHONE, "4/1/X9/E\n7'3\n10'4");
        List<Expansion> stored = db().getExpansionsByDevice(device);
        assertEquals(2, stored.size());
        assertEquals(7, stored.get(0).type);
        assertEquals(3, stored.get(0).address);
        ExpansionsActivity reloaded = follow(screen);
        tapRow(reloaded, 1);
        assertEquals("4", text(R.id.address));
        // A type 10 expansion that arrived without a config shows input 1 as the voltage type.
        assertEquals("0-5V / 0-10V / 0-20mA", text(R.id.ai1));
    }

    @Test
    public void addAnXp100WithItsInputTypes() throws Exception {
        int device = addDevice(1);
        addExpansion(device, 1, 1, null);
        ExpansionsActivity screen = open(ExpansionsActivity.class, device);

        // The send button starts the add flow. Each choose answers the dialog on top, in this
        // order: type, then address, then one input type per XP100 input.
        screen.findViewById(R.id.send).performClick();
        idle();
        choose(4);      // 4 configurable analog inputs
        choose(0);      // address 2, the first free one
        choose(0);      // input 1 voltage
        choose(1);      // input 2 NTC
        choose(2);      // input 3 PT100
        choose(0);      // input 4 voltage
        // Adding an XP100 takes two SMS, and the confirmation states their count.
        assertEquals("2 SMS will be sent. Continue?", dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        // EXPADD carries type 10 and address 2, and XP100SETCFG carries the chosen types 0, 1, 2,
        // 0 encoded as "18", which is also stored.
        assertEquals(Arrays.asList(PHONE + ": EXPADD 1234 10 2", PHONE + ": XP100SETCFG 1234 2 18"),
                radio(Activity.RESULT_OK));

        List<Expansion> stored = db().getExpansionsByDevice(device);
        assertEquals(2, stored.size());
        assertEquals(10, stored.get(1).type);
        assertEquals(2, stored.get(1).address);
        assertEquals("18", stored.get(1).config);
        List<AnalogInput> inputs = db().getAnalogInputsByDevice(device);
        // The XP100 adds four analog inputs after the device's two, so the sixth is named AI6.
        assertEquals(6, inputs.size());
        assertEquals("AI6", inputs.get(5).name);
        ExpansionsActivity reloaded = follow(screen);
        assertEquals(2, ((ListView) reloaded.findViewById(R.id.expansions_list)).getAdapter().getCount());
    }

    @Test
    public void addInItalianNotSentStoresNothing() throws Exception {
        int device = addDevice(0);
        ExpansionsActivity screen = open(ExpansionsActivity.class, device);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_expansion).getVisibility());

        screen.findViewById(R.id.send).performClick();
        idle();
        choose(0);      // 16 digital inputs
        // With no expansion stored, address choices start at 1, so choice 2 is address 3.
        choose(2);      // address 3
        press(DialogAction.POSITIVE);
        // Language 0 switches the command word to ESPADD; the 16-digital-input type goes out as
        // code 1.
        assertEquals(Arrays.asList(PHONE + ": ESPADD 1234 1 3"), radio(Activity.RESULT_CANCELED));

        assertEquals("The SMS could not be sent.", dialog().getContentView().getText().toString());
        assertEquals(0, db().getExpansionsByDevice(device).size());
        // A cancelled result stores nothing and keeps the screen open instead of finishing it.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void editTheInputTypesOfAnXp100() throws Exception {
        int device = addDevice(1);
        int xp100 = addExpansion(device, 10, 3, "00");
        ExpansionsActivity screen = open(ExpansionsActivity.class, device);

        tapRow(screen, 0);
        // In the detail dialog, positive starts the edit and negative asks for the configuration.
        press(DialogAction.POSITIVE);       // Edit
        for (int i = 0; i < 4; i++) {
            choose(1);                      // NTC
        }
        press(DialogAction.POSITIVE);
        // All four inputs set to NTC give config 55, which is sent with the expansion's address 3
        // and stored on that row.
        assertEquals(Arrays.asList(PHONE + ": XP100SETCFG 1234 3 55"), radio(Activity.RESULT_OK));

        assertEquals("55", db().getExpansionById(xp100).config);
        ExpansionsActivity reloaded = follow(screen);
        tapRow(reloaded, 0);
        assertEquals("NTC", text(R.id.ai4));
    }

    @Test
    public void aCancelledEditLeavesTheNextAddAPlainAdd() throws Exception {
        int device = addDevice(1);
        addExpansion(device, 10, 3, "00");
        ExpansionsActivity screen = open(ExpansionsActivity.class, device);

        tapRow(screen, 0);
        press(DialogAction.POSITIVE);       // Edit
        for (int i = 0; i < 4; i++) {
            choose(1);
        }
        press(DialogAction.NEGATIVE);
        screen.findViewById(R.id.send).performClick();
        idle();
        choose(0);      // 16 digital inputs
        choose(0);
        press(DialogAction.POSITIVE);
        radio(Activity.RESULT_OK);
        // A count of 2 shows that the add stored a new row rather than completing the cancelled
        // edit.
        assertEquals(2, db().getExpansionsByDevice(device).size());
    }

    @Test
    public void getConfigurationStoresTheReplyOnTheAskedXp100() throws Exception {
        int device = addDevice(1);
        int first = addExpansion(device, 10, 3, "00");
        int second = addExpansion(device, 10, 4, "00");
        ExpansionsActivity screen = open(ExpansionsActivity.class, device);

        tapRow(screen, 1);
        press(DialogAction.NEGATIVE);       // Get configuration
        press(DialogAction.POSITIVE);
        // Getting a configuration takes two SMS: a request naming address 4, then a fetch with no
        // address.
        assertEquals(Arrays.asList(PHONE + ": XP100REQCFG 1234 4", PHONE + ": XP100GETCFG 1234"),
                radio(Activity.RESULT_OK));

        // The reply names no address, yet it is stored on the XP100 that was asked for, the second
        // one; the first keeps "00", and the open detail dialog shows the new types.
        deviceReplies(PHONE, "XP100 CFG: 6C");
        assertEquals("6C", db().getExpansionById(second).config);
        assertEquals("00", db().getExpansionById(first).config);
        assertEquals("4", text(R.id.address));
        assertEquals("NTC", text(R.id.ai1));
        assertEquals("PT100", text(R.id.ai2));
    }

    @Test
    public void deleteAllRemovesTheExpansionsAndTheirChannels() throws Exception {
        int device = addDevice(1);
        // Channels beyond the built-in ones, which the delete-all must remove along with the
        // expansions.
        addChannels(device, 6);
        addExpansion(device, 5, 1, null);
        addExpansion(device, 7, 2, null);
        ExpansionsActivity screen = open(ExpansionsActivity.class, device);

        shadowOf(screen).clickMenuItem(R.id.action_delete);
        press(DialogAction.POSITIVE);
        assertEquals(Arrays.asList(PHONE + ": EXPDEL 1234"), radio(Activity.RESULT_OK));

        assertEquals(0, db().getExpansionsByDevice(device).size());
        // After EXPDEL the device is back to exactly its built-in 2 AI, 4 DI and 2 DO.
        assertEquals(2, db().getAnalogInputsByDevice(device).size());
        assertEquals(4, db().getDigitalInputsByDevice(device).size());
        assertEquals(2, db().getDigitalOutputsByDevice(device).size());
        ExpansionsActivity reloaded = follow(screen);
        assertEquals(View.VISIBLE, reloaded.findViewById(R.id.no_expansion).getVisibility());
    }

    @Test
    public void deleteInItalianNotSentKeepsEverything() throws Exception {
        int device = addDevice(0);
        addExpansion(device, 1, 1, null);
        ExpansionsActivity screen = open(ExpansionsActivity.class, device);

        shadowOf(screen).clickMenuItem(R.id.action_delete);
        press(DialogAction.POSITIVE);
        // In Italian the delete word is ESPDEL; a cancelled result keeps the expansion and leaves
        // the screen open.
        assertEquals(Arrays.asList(PHONE + ": ESPDEL 1234"), radio(Activity.RESULT_CANCELED));

        assertEquals("The SMS could not be sent.", dialog().getContentView().getText().toString());
        assertEquals(1, db().getExpansionsByDevice(device).size());
        assertFalse(screen.isFinishing());
    }
}
