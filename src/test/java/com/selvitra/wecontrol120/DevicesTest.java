/*
 * Covers the device grid: adding a device through the add dialogs, the defaults and channels
 * stored with it, and each cell's name and colour after a view is reused. It also covers the
 * validation errors in the add dialogs, editing on the edit screen, and deleting through the
 * long-press dialog. State is read straight from the database through storedDevice, so each test
 * checks what was committed and not only what the screen shows.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class DevicesTest extends AppTest {

    /**
     * Returns the device at the highest index of getAllDevices, or null when the table is empty;
     * the refusal and deletion tests rely on that null.
     */
    static Device storedDevice(android.content.Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        List<Device> devices = db.getAllDevices();
        db.closeDatabase();
        return devices.isEmpty() ? null : devices.get(devices.size() - 1);
    }

    @Test
    public void addADeviceStoresItWithItsDefaultsAndShowsItInTheGrid() throws Exception {
        DevicesActivity screen = addDevice(1, "1234", "Pump House", "+391234567890");

        Device device = storedDevice(app);
        // The typed name "Pump House" is stored without its space.
        assertEquals("PumpHouse", device.name);
        assertEquals("+391234567890", device.phoneNumber);
        assertEquals("1234", device.password);
        assertEquals(1, device.language);
        // A device added with a password is stored as administrator 1; IOTest adds one with a null
        // password to get a user's device.
        assertEquals(1, device.admin);
        assertEquals("#90caf9", device.color);
        DatabaseHelper db = new DatabaseHelper(app);
        // A new device gets 2 analog inputs, 4 digital inputs and 2 digital outputs, and a port 1
        // row.
        assertEquals(2, db.getAnalogInputsByDevice(device.id).size());
        assertEquals(4, db.getDigitalInputsByDevice(device.id).size());
        assertEquals(2, db.getDigitalOutputsByDevice(device.id).size());
        assertEquals(1, db.getPort(device.id, 1).port);
        db.closeDatabase();
        GridView grid = (GridView) screen.findViewById(R.id.MyGrid);
        // The grid shows one more cell than there are devices; the deletion test ends with a count
        // of 1 once none remain.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("PumpHouse", ((Device) grid.getAdapter().getItem(0)).name);
    }

    @Test
    public void aScrolledGridShowsEachDevicesOwnNameAndColour() throws Exception {
        DatabaseHelper db = new DatabaseHelper(app);
        // Fourteen devices make the grid long enough for cells to be reused. Each colour is i
        // times 0x111111 as six hex digits, so i=3 gives #333333.
        for (int i = 1; i <= 14; i++) {
            Device device = new Device();
            device.name = "Dev" + i;
            device.phoneNumber = "+3912345" + i;
            device.color = String.format("#%06X", i * 0x111111);
            db.insertDevice(device);
        }
        db.closeDatabase();
        GridView grid = (GridView) startApp().findViewById(R.id.MyGrid);

        // Inflating cell 0 and passing it back as convertView for position 6 mimics scrolling; the
        // checks fail if position 0's name or colour stays on the reused view.
        View cell = grid.getAdapter().getView(0, null, grid);
        grid.getAdapter().getView(6, cell, grid);
        Device shown = (Device) grid.getAdapter().getItem(6);
        assertEquals(shown.name, ((TextView) cell.findViewById(R.id.grid_item_text)).getText().toString());
        StateListDrawable circle = (StateListDrawable) cell.findViewById(R.id.grid_item_circle).getBackground();
        // Child 2 of the circle's state list is the drawable whose fill is compared with the
        // stored colour of the device shown at position 6.
        GradientDrawable fill = (GradientDrawable) ((DrawableContainer.DrawableContainerState)
                circle.getConstantState()).getChildren()[2];
        assertEquals(Color.parseColor(shown.color), fill.getColor().getDefaultColor());
    }

    @Test
    public void theAddDialogsRefuseAnEmptyPasswordAnEmptyNameAndABadPhone() throws Exception {
        // An empty password is refused on the first dialog, which stays open with the error on its
        // psw field.
        addDevice(0, "", null, null);
        MaterialEditText password = (MaterialEditText) dialog().getCustomView().findViewById(R.id.psw);
        assertEquals(app.getString(R.string.emptyStringError), password.getError().toString());

        password.setText("1234");
        // Once a password is accepted, the next dialog holds the name and phone fields.
        press(DialogAction.POSITIVE);
        MaterialEditText name = (MaterialEditText) dialog().getCustomView().findViewById(R.id.name);
        MaterialEditText phone = (MaterialEditText) dialog().getCustomView().findViewById(R.id.phoneNumber);
        phone.setText("+391234567890");
        press(DialogAction.POSITIVE);
        assertEquals(app.getString(R.string.emptyStringError), name.getError().toString());

        name.setText("Home");
        // A number without a leading + gets the phone error and stores no device.
        phone.setText("391234567890");
        press(DialogAction.POSITIVE);
        assertEquals(app.getString(R.string.phoneNumberError), phone.getError().toString());
        assertNull(storedDevice(app));

        // A non-digit after the + is refused as well; this step checks only that no device was
        // stored.
        phone.setText("+39123x");
        press(DialogAction.POSITIVE);
        assertNull(storedDevice(app));
    }

    @Test
    public void editADeviceStoresNamePhoneAdministratorAndPassword() throws Exception {
        DevicesActivity grid = addDevice(0, null, "Home", "+391111");
        GridView gridView = (GridView) grid.findViewById(R.id.MyGrid);
        // The long-press listener is called directly for the first cell; the positive button of
        // the dialog it opens leads to the edit screen.
        gridView.getOnItemLongClickListener().onItemLongClick(gridView, gridView.getChildAt(0), 0, 0);
        idle();
        press(DialogAction.POSITIVE);
        EditDeviceActivity edit = follow(grid);

        ((EditText) edit.findViewById(R.id.name)).setText("Barn");
        ((EditText) edit.findViewById(R.id.phoneNumber)).setText("+392222");
        ((android.widget.CompoundButton) edit.findViewById(R.id.admin)).setChecked(true);
        // After the first send, the password field is visible and flagged as empty. The device was
        // added with a null password and now has the admin box checked.
        edit.findViewById(R.id.send).performClick();
        MaterialEditText password = (MaterialEditText) edit.findViewById(R.id.psw);
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals(app.getString(R.string.emptyStringError), password.getError().toString());

        password.setText("9876");
        edit.findViewById(R.id.send).performClick();
        Device device = storedDevice(app);
        assertEquals("Barn", device.name);
        assertEquals("+392222", device.phoneNumber);
        assertEquals(1, device.admin);
        assertEquals("9876", device.password);
        // A successful save stores all four fields and finishes the edit screen.
        assertTrue(edit.isFinishing());
    }

    @Test
    public void deleteADeviceRemovesItFromTheGridAndTheDatabase() throws Exception {
        DevicesActivity grid = addDevice(0, null, "Home", "+391111");
        GridView gridView = (GridView) grid.findViewById(R.id.MyGrid);
        gridView.getOnItemLongClickListener().onItemLongClick(gridView, gridView.getChildAt(0), 0, 0);
        idle();
        // Negative in the long-press dialog leads to a confirmation dialog, whose positive button
        // deletes the device.
        press(DialogAction.NEGATIVE);
        assertNotNull(ShadowDialog.getLatestDialog());
        press(DialogAction.POSITIVE);

        assertNull(storedDevice(app));
        assertEquals(1, gridView.getAdapter().getCount());
    }
}
