package com.selvitra.wecontrol120;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** A started app with one device added through the grid: AI1-2, DI1-4 and DO1-2. */
public abstract class IoConfigurationTest extends AppTest {

    // Rows of the I/O list: header, AI1, AI2, header, DI1..DI4, header, DO1, DO2
    static final int AI1 = 1, DI1 = 4, DO1 = 9;
    Device device;

    @Before
    public void startAppWithDevice() throws Exception {
        addDevice(1, "1234", "Home", PHONE);
        device = DevicesTest.storedDevice(app);
    }

    void italian() {
        device.language = 0;
        DatabaseHelper db = new DatabaseHelper(app);
        db.updateDevice(device);
        db.closeDatabase();
    }

    /** Long-presses a row of the device's I/O screen and opens the screen it starts. */
    <T extends Activity> T longPress(int row) throws Exception {
        IOActivity io = open(IOActivity.class, device.id);
        ListView list = (ListView) io.findViewById(R.id.io_list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        return follow(io);
    }

    /** Picks an item of the open list dialog. */
    static void pick(int which) {
        ListView items = dialog().getListView();
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        idle();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String error(Activity screen, int id) {
        CharSequence error = ((TextView) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** The dialogs on screen: the result of each SMS shows one. */
    static long shownDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }

    static String dialogText() {
        return dialog().getContentView().getText().toString();
    }
}
