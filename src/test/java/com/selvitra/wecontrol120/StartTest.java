/*
 * Launches the app's entry activity and checks that it starts the SMS receiver and sender
 * services, finishes itself and hands over to the device grid.
 */
package com.selvitra.wecontrol120;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.selvitra.wecontrol120.smsManager.WE120smsReceiver;
import com.selvitra.wecontrol120.smsManager.WE120smsSender;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

public class StartTest extends AppTest {

    @Test
    public void launcherStartsBothServicesAndOpensTheDeviceGrid() throws Exception {
        WEcontrol120 launcher = Robolectric.buildActivity(WEcontrol120.class).setup().get();

        Set<String> services = new HashSet<>();
        Intent service;
        // peekNextStartedService leaves the intent queued, so getNextStartedService removes it
        // before the next peek, and the loop ends once the queue is empty.
        while ((service = shadowOf(app).peekNextStartedService()) != null) {
            services.add(service.getComponent().getClassName());
            shadowOf(app).getNextStartedService();
        }
        assertTrue(services.contains(WE120smsReceiver.class.getName()));
        assertTrue(services.contains(WE120smsSender.class.getName()));
        // The launcher finishes rather than staying on screen; follow returns the activity it
        // started.
        assertTrue(launcher.isFinishing());

        DevicesActivity devices = follow(launcher);
        GridView grid = (GridView) devices.findViewById(R.id.MyGrid);
        // No device yet: the grid holds the "add" cell alone
        assertEquals(1, grid.getAdapter().getCount());
    }
}
