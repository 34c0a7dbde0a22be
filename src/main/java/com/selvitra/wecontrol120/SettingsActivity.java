/*
 * Shows the settings screen for one device, loaded from the database by the device_id extra, with
 * a navigation drawer and a refresh item that sends a DEVSETTINGS SMS to the device.
 * sendSettingsRequest queues that message. confirmSendMessages asks before sending, then shows a
 * non-cancelable spinner and starts a 50-second timer. Five broadcast receivers, registered in
 * onCreate and removed in onDestroy, react to send results (matched on smsId) and to device
 * replies (matched on the device's phone number). They share the waiting and responseReceived
 * flags with the timer, which decide who closes the spinner and which dialog appears.
 */
package com.selvitra.wecontrol120;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drawer.arrow.ArrowDrawable;
import com.drawer.arrow.DrawerToggle;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.selvitra.wecontrol120.util.ForegroundState;
import com.selvitra.wecontrol120.util.IdGenerator;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Receivers registered without a handler run on the main thread, and the timer task hops there
 * with runOnUiThread, so all flag and dialog fields below are touched only on the UI thread.
 */
public class SettingsActivity extends AppCompatActivity{

    /**********************************************************************************************\
     *                                   Variables
    \**********************************************************************************************/

    private Device device;
    /**
     * Built at field initialization with this activity. It holds the outgoing queue that
     * sendSettingsRequest clears and fills, and that confirmSendMessages either sends or clears.
     */
    private SmsSender smsManager = new SmsSender(this);

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private DrawerToggle drawerToggle;

    /**
     * onCreate sets both to the device name. The drawer callbacks pass subtitle, not title, to
     * getSupportActionBar().setTitle.
     */
    private CharSequence title, subtitle;

    /**
     * Assigned only inside the confirmation callback, just before waiting becomes true. Every
     * dismiss is guarded by waiting, so none runs before a dialog exists or after it was already
     * closed.
     */
    ProgressDialog progressDialog;
    /**
     * True from the moment the spinner appears until the first of three events: a matching
     * not-sent result, a UI update for this device, or the timer running out.
     */
    Boolean waiting = false;
    Timer timer;
    /**
     * Set by settingsReceiver when this device's settings reply arrives, and read and reset by the
     * timer check.
     */
    Boolean responseReceived = false;
    /**
     * Id of the latest request. smsResultReceiver compares the sms_ID extra against it, so results
     * for older or other messages are ignored.
     */
    String smsId = "";

    private BroadcastReceiver updateUiReceiver;
    private BroadcastReceiver settingsReceiver;
    private BroadcastReceiver smsResultReceiver;
    private BroadcastReceiver errorParametersReceiver;
    private BroadcastReceiver wrongPasswordReceiver;

    /**
     * Each filter is paired with the receiver of the same name when onCreate registers them.
     */
    IntentFilter updateUiFilter = new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
    IntentFilter settingsFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.dev.settings");
    IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
    IntentFilter errorParametersFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
    IntentFilter wrongPasswordFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");
    boolean pending = false;

    /**********************************************************************************************\
     *                                  Activity Life Cycle
    \**********************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The rest of onCreate dereferences device, so the activity must be started with a
        // device_id extra that the helper can find.
        if(getIntent() != null) {
            DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
            device = helper.getDeviceById((long) getIntent().getExtras().getInt("device_id"));
            helper.closeDatabase();
        }

        setContentView(R.layout.activity_settings);

        getSupportActionBar().setTitle(device.name);
        String lastUpdate = device.lastUpdate;
        // A null or empty lastUpdate is replaced by the never string, so the subtitle reads the
        // last_update text, a space, then the never text.
        if(device.lastUpdate == null || device.lastUpdate.equals("")){
            lastUpdate = getString(R.string.never);
        }
        getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " + lastUpdate);

        ArrowDrawable drawerArrow = new ArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };

        // Only subtitle is read later, by the drawer callbacks below.
        title = subtitle = device.name;

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawerList = (ListView)findViewById(R.id.left_drawer);
        MenuAdapter adapter = new MenuAdapter(getApplicationContext(), device, 0);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(drawerArrow);
        getSupportActionBar().setHomeAsUpIndicator(drawerArrow);

        // Both overrides pass subtitle to getSupportActionBar().setTitle, call super, then call invalidateOptionsMenu so
        // that onPrepareOptionsMenu runs again.
        drawerToggle = new DrawerToggle(this,drawerLayout,drawerArrow,R.string.drawer_open,R.string.drawer_close){
            @Override
            public void onDrawerOpened(View drawerView) {
                SettingsActivity.this.getSupportActionBar().setTitle(subtitle);
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                SettingsActivity.this.getSupportActionBar().setTitle(subtitle);
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };
        // onPostCreate, onConfigurationChanged and onOptionsItemSelected also forward to this same
        // drawerToggle.
        drawerLayout.setDrawerListener(drawerToggle);

        // Only a matching not-sent result acts. The outer test lets through anything that is not a
        // sent result for smsId, and the inner test narrows that to a not-sent result for smsId. A
        // matching sent result does nothing, so the spinner stays until a reply or the timer.
        smsResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    if (!intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent") ||
                            !intent.getExtras().getString("sms_ID").equals(smsId)) {
                        if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent") &&
                                intent.getExtras().getString("sms_ID").equals(smsId)) {
                            showSmsNotSentDialog();
                            if (waiting) {
                                waiting = false;
                                progressDialog.dismiss();
                            }
                        }
                    }
                }
            }
        };
        // This receiver only records that this device answered; it does not close the spinner.
        // Broadcasts whose phoneNumber differs from device.phoneNumber are ignored.
        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        responseReceived = true;
                    }
                }
            }
        };
        // Acts only while a request is pending. It closes the spinner, then starts a fresh
        // SettingsActivity with the same device id and finishes this one, so onCreate reloads the
        // device and its lastUpdate from the database.
        updateUiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        if (waiting) {
                            waiting = false;
                            progressDialog.dismiss();
                            Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                            i.putExtra("device_id", device.id);
                            startActivity(i);
                            finish();
                        }
                    }
                }
            }
        };
        // Shown whether or not a request is pending; the spinner, if any, stays open until another
        // event closes it.
        wrongPasswordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        showWrongPasswordDialog();
                    }
                }
            }
        };
        errorParametersReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        showErrorParametersDialog();
                    }
                }
            }
        };

        // Registered in onCreate and unregistered in onDestroy, so the receivers also fire while
        // the activity is paused.
        registerReceiver(smsResultReceiver, smsResultFilter);
        registerReceiver(settingsReceiver, settingsFilter);
        registerReceiver(updateUiReceiver, updateUiFilter);
        registerReceiver(wrongPasswordReceiver, wrongPasswordFilter);
        registerReceiver(errorParametersReceiver, errorParametersFilter);
    }

    @Override
    public void onBackPressed(){
        // Back always leads to DevicesActivity, and this activity finishes.
        Intent i = new Intent(getApplicationContext(), DevicesActivity.class);
        startActivity(i);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activityResumed below. The timer check calls ForegroundState.isActivityVisible
        // before showing its dialog.
        ForegroundState.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ForegroundState.activityResumed();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unregisters exactly the five receivers registered in onCreate.
        unregisterReceiver(smsResultReceiver);
        unregisterReceiver(settingsReceiver);
        unregisterReceiver(updateUiReceiver);
        unregisterReceiver(wrongPasswordReceiver);
        unregisterReceiver(errorParametersReceiver);
        if (timer != null) timer.cancel();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mode_heating_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Let the drawer toggle handle the event first
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle the other action bar items
        switch(item.getItemId()) {
            // The refresh item starts a settings request; any other id falls through to super.
            case R.id.action_refresh:
                sendSettingsRequest();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**********************************************************************************************\
     *                                  Private Methods
     \**********************************************************************************************/

    private void sendSettingsRequest(){
        // The queue is cleared so that only this request is sent. A new id is drawn on each
        // request, so results tagged with a previous id no longer match. With id <id>, the message
        // reads "DEVSETTINGS <id>".
        smsManager.clear();
        smsId = IdGenerator.generate(4);

        String message = "DEVSETTINGS " + smsId;

        smsManager.addMessage(device.phoneNumber,message,smsId);
        confirmSendMessages();
    }

    /**
     * Displays a dialog when the given password is wrong
     */

    private void showWrongPasswordDialog(){
        new MaterialDialog.Builder(this)
                .content(getString(R.string.wrong_password))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok).show();
    }

    /**
     * Displays a dialog when the device reports wrong parameters
     */

    private void showErrorParametersDialog(){
        new MaterialDialog.Builder(this)
                .content(getString(R.string.error_parameters))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok).show();
    }

    /**
     * Displays a dialog when the SMS is not correctly sent
     */

    private void showSmsNotSentDialog(){
        new MaterialDialog.Builder(this)
                .content(getString(R.string.SMSnotSent))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok).show();
    }

    /**
     * Displays a dialog when no SMS answer is received
     */

    private void showNoSmsReceivedDialog(){
        // Called only from the timer check, and only when the activity is in the foreground and no
        // reply was recorded.
        new MaterialDialog.Builder(this)
                .content(getString(R.string.noSMSreceived))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok).show();
    }

    /**
     * Asks for confirmation before sending messages
     */

    private void confirmSendMessages(){
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        // "%S" in the send_N_message text is replaced by the queue size; for one refresh request
        // it becomes "1".
        dialog.content(getString(R.string.send_N_message).replace("%S",smsManager.getMessageCount() + ""))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .title(R.string.warning)
                .icon(getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        // One callback sends the queue, shows a non-cancelable spinner so only a
                        // receiver or the timer can close it, marks waiting, and arms the timeout.
                        Log.d("TOTAL MESSAGES: ",smsManager.getMessageCount() + " " + smsManager.toString());
                        smsManager.sendAll();
                        progressDialog = new ProgressDialog(SettingsActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.waiting_sms));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        waiting = true;

                        // The timer fires every 50000 ms, that is 50 seconds, on its own
                        // thread. runOnUiThread moves the check to the main thread, where the
                        // flags and dialogs are handled.
                        if (timer != null) timer.cancel();
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // No reply recorded: if a request is still waiting, the
                                        // spinner closes and the no-SMS dialog appears when in the
                                        // foreground. If waiting was already cleared by a not-sent
                                        // result or a UI update, nothing happens.
                                        if(!responseReceived) {
                                            timer.cancel();
                                            if (waiting) {
                                                progressDialog.dismiss();
                                                waiting = false;
                                                if (ForegroundState.isActivityVisible()) {
                                                    showNoSmsReceivedDialog();
                                                }
                                            }
                                        } else {
                                            // A reply was recorded. The flag is cleared and the
                                            // check runs again 50 seconds later.
                                            responseReceived = false;
                                        }
                                    }
                                });
                            }
                        },50000,50000);
                    }

                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        // The other callback empties the queue, so a declined message is not left
                        // queued.
                        smsManager.clear();
                    }
                });
        dialog.show();
    }

    /**********************************************************************************************\
     *                              Internal Listener Class
    \**********************************************************************************************/

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            navigateTo(position);
        }

        private void navigateTo(int position){
            // Positions 0 and 2 open IOActivity, 1 opens DevicesActivity, 3 UsersActivity, 4
            // ExpansionsActivity and 6 SystemActivity. Each passes the device id where shown and
            // finishes this activity. Position 5, or any other value, starts nothing.
            switch (position){
                case 1:
                    Intent deviceIntent = new Intent(getApplicationContext(), DevicesActivity.class);
                    startActivity(deviceIntent);
                    finish();
                    break;
                case 0:
                    Intent i = new Intent(getApplicationContext(), IOActivity.class);
                    i.putExtra("device_id",device.id);
                    startActivity(i);
                    finish();
                    break;
                case 2:
                    Intent ioIntent = new Intent(getApplicationContext(), IOActivity.class);
                    ioIntent.putExtra("device_id",device.id);
                    startActivity(ioIntent);
                    finish();
                    break;
                case 3:
                    Intent usersIntent = new Intent(getApplicationContext(), UsersActivity.class);
                    usersIntent.putExtra("device_id",device.id);
                    startActivity(usersIntent);
                    finish();
                    break;
                case 4:
                    Intent expansionsIntent = new Intent(getApplicationContext(), ExpansionsActivity.class);
                    expansionsIntent.putExtra("device_id",device.id);
                    startActivity(expansionsIntent);
                    finish();
                    break;
                case 5:
                    break;
                case 6:
                    Intent systemIntent = new Intent(getApplicationContext(), SystemActivity.class);
                    systemIntent.putExtra("device_id",device.id);
                    startActivity(systemIntent);
                    finish();
                    break;
            }
            // Runs for every position, including those that just called finish.
            drawerList.setItemChecked(position, true);
            drawerLayout.closeDrawer(drawerList);
        }
    }
}
