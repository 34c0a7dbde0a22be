/*
 * Shows one device's I/O screen, loaded by the device_id extra. It offers a navigation drawer to
 * the device's other screens and a refresh action that requests fresh data over SMS. A refresh
 * builds one "DEVIO <id>" message and asks for confirmation. On confirmation it sends the message,
 * shows a non-cancelable spinner, and starts a repeating 50-second timeout. Five broadcast
 * receivers, registered in onCreate and removed in onDestroy, react to send results and replies
 * from the device's number. They share the flags waitingForSms and smsReceived and the current
 * smsId with the timer. An update reply ends the wait by restarting this activity, so the device
 * is reloaded from the database.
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
import android.view.MenuInflater;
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

public class IOActivity extends AppCompatActivity {
    private DrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private CharSequence baseTitle;
    private CharSequence title;
    private Device device;
    /**
     * Created anew on each confirmed send. It is dismissed only where waitingForSms is true, which
     * is then set back to false.
     */
    ProgressDialog progressDialog;
    Boolean waitingForSms = false;
    Timer timeoutTimer;
    /**
     * Set by devIoReceiver and cleared by each timer tick that finds it set, which buys one more
     * waiting period.
     */
    Boolean smsReceived = false;
    /**
     * Id of the latest request. Send results carrying another id are ignored.
     */
    String smsId = "";
    IntentFilter updateUiFilter = new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
    IntentFilter devIoFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.dev.io");
    IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
    IntentFilter errorParametersFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
    IntentFilter wrongPasswordFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");
    private BroadcastReceiver smsResultReceiver;
    private BroadcastReceiver devIoReceiver;
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver wrongPasswordReceiver;
    private BroadcastReceiver errorParametersReceiver;
    boolean smsPending = false;
    /**
     * Queues messages until sendAll or clear. The same instance is reused for every request.
     */
    private SmsSender smsSender = new SmsSender(this);

    /**
     * Positions 0 and 2 start no activity. Positions 1 and 3 to 6 open their screen, passing
     * device.id except to the device list, and finish this activity. Every position is then
     * checked and the drawer closed.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            openDrawerItem(position);
        }

        private void openDrawerItem(int itemIndex){
            switch (itemIndex){
                case 0:
                    break;
                case 1:
                    Intent devicesIntent = new Intent(getApplicationContext(), DevicesActivity.class);
                    startActivity(devicesIntent);
                    finish();
                    break;
                case 3:
                    Intent usersIntent = new Intent(getApplicationContext(), UsersActivity.class);
                    usersIntent.putExtra("device_id", device.id);
                    startActivity(usersIntent);
                    finish();
                    break;
                case 4:
                    Intent expansionsIntent = new Intent(getApplicationContext(), ExpansionsActivity.class);
                    expansionsIntent.putExtra("device_id", device.id);
                    startActivity(expansionsIntent);
                    finish();
                    break;
                case 5:
                    Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                    settingsIntent.putExtra("device_id", device.id);
                    startActivity(settingsIntent);
                    finish();
                    break;
                case 6:
                    Intent systemIntent = new Intent(getApplicationContext(), SystemActivity.class);
                    systemIntent.putExtra("device_id", device.id);
                    startActivity(systemIntent);
                    finish();
                    break;
            }
            drawerList.setItemChecked(itemIndex, true);
            drawerLayout.closeDrawer(drawerList);
        }
    }

    private void showWrongPasswordDialog(){
        new MaterialDialog.Builder(this)
                .content(getString(R.string.wrong_password))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    private void showErrorParametersDialog(){
        new MaterialDialog.Builder(this)
                .content(getString(R.string.error_parameters))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    private void showSmsNotSentDialog(){
        new MaterialDialog.Builder(this)
                .content(getString(R.string.SMSnotSent))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    private void showNoSmsReceivedDialog(){
        new MaterialDialog.Builder(this)
                .content(getString(R.string.noSMSreceived))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    private void showConfirmSendDialog(){
        new MaterialDialog.Builder(this)
                .content(getString(R.string.send_N_message).replace("%S", smsSender.getMessageCount() + ""))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .title(R.string.warning)
                .icon(getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        Log.d("TOTAL MESSAGES: ", smsSender.getMessageCount() + " " + smsSender.toString());
                        // The spinner and flag are set only after sendAll, so the receivers can
                        // only end a wait that exists.
                        smsSender.sendAll();
                        progressDialog = new ProgressDialog(IOActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(IOActivity.this.getString(R.string.waiting_sms));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        waitingForSms = true;
                        // Cancels any timer left from an earlier request so only one timeout runs.
                        if (timeoutTimer != null) timeoutTimer.cancel();
                        timeoutTimer = new Timer();
                        // The first check comes 50 s after sending and then every 50 s. A reply
                        // seen in a period clears smsReceived and waits one more period for the
                        // update broadcast. A period with no reply cancels the timer, ends the
                        // wait, and shows the dialog only while an activity is visible.
                        timeoutTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Timer tasks run on a background thread; the flags and dialogs
                                // are touched on the UI thread.
                                IOActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (smsReceived) {
                                            smsReceived = false;
                                        } else {
                                            timeoutTimer.cancel();
                                            //è passato il tempo di attesa e non è stato ricevuto nessun sms
                                            if (waitingForSms) {
                                                progressDialog.dismiss();
                                                waitingForSms = false;
                                                if (ForegroundState.isActivityVisible())
                                                    showNoSmsReceivedDialog();
                                            }
                                        }
                                    }
                                });
                            }
                        }, 50000, 50000);
                    }

                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        // Empties the queue so a canceled request is not sent with the next one.
                        smsSender.clear();
                    }
                })
                .show();
    }

    private void sendDevIoSms(){
        // Clearing first leaves exactly one message queued, which is the count the confirmation
        // dialog shows.
        smsSender.clear();
        smsId = IdGenerator.generate(4);
        String message = "DEVIO " + smsId;
        smsSender.addMessage(device.phoneNumber, message, smsId);
        showConfirmSendDialog();
    }

    /**
     * Always returns to the device list and finishes this screen, whatever the back stack holds.
     */
    @Override
    public void onBackPressed() {
        Intent startIntent = new Intent(getApplicationContext(), DevicesActivity.class);
        startActivity(startIntent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        if (getIntent() != null) {
            DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
            // The extras must contain device_id, and the device must exist. device is used without
            // a null check from here on.
            device = databaseHelper.getDeviceById(getIntent().getExtras().getInt("device_id"));
            databaseHelper.closeDatabase();
        }

        setContentView(R.layout.activity_io);

        getSupportActionBar().setTitle(device.name);
        String lastUpdate = device.lastUpdate;
        // A null or empty last update is shown as the localized "never" text.
        if(device.lastUpdate==null || device.lastUpdate.equals("")){
            lastUpdate = getString(R.string.never);
        }
        getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " + lastUpdate);
        ArrowDrawable drawerButton = new ArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                // Fixed to false, so the arrow is always drawn for left-to-right layout.
                return false;
            }
        };
        baseTitle = device.name;
        title = baseTitle;

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        // Set the adapter for the list view
        drawerList.setAdapter(new MenuAdapter(getApplicationContext(), device,
                0));
        // Set the list's click listener
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(drawerButton);
        getSupportActionBar().setHomeAsUpIndicator(drawerButton);

        // Opening and closing both set the same title and rebuild the options menu through
        // invalidateOptionsMenu.
        drawerToggle = new DrawerToggle(this, drawerLayout, drawerButton, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                IOActivity.this.getSupportActionBar().setTitle(title);
                super.onDrawerOpened(view);
                IOActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                IOActivity.this.getSupportActionBar().setTitle(title);
                super.onDrawerClosed(view);
                IOActivity.this.invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        smsResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras()!=null) {
                    // Together with the inner test, only a "not sent" result for the current smsId
                    // gets through. "Sent" results and other ids do nothing, and for a matching
                    // failure the wait ends at once instead of at the timeout.
                    if(!intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent") || !intent.getExtras().getString("sms_ID").equals(smsId)) {
                        if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent") && intent.getExtras().getString("sms_ID").equals(smsId)) {
                            showSmsNotSentDialog();
                            if (waitingForSms){
                                waitingForSms = false;
                                progressDialog.dismiss();
                            }
                        }
                    }
                }
            }
        };

        devIoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras()!=null) {
                    // Replies are matched by the sender number equal to device.phoneNumber. Only
                    // the timer reads the flag.
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        smsReceived = true;
                    }
                }
            }
        };

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras()!=null) {
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        // Acts only during a wait. Restarting with the same device_id makes
                        // onCreate read the updated device and its last update time.
                        if(waitingForSms){
                            waitingForSms = false;
                            progressDialog.dismiss();
                            Intent startIntent = new Intent(getApplicationContext(), IOActivity.class);
                            startIntent.putExtra("device_id", device.id);
                            startActivity(startIntent);
                            finish();
                        }
                    }
                }
            }
        };

        wrongPasswordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras()!=null) {
                    // Shown on any matching broadcast. waitingForSms and the spinner are left as
                    // they are.
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        showWrongPasswordDialog();
                    }
                }
            }
        };

        errorParametersReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras()!=null) {
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        showErrorParametersDialog();
                    }
                }
            }
        };

        // Receivers stay registered while the activity is in the background. The visibility check
        // from ForegroundState keeps the timeout dialog from showing then.
        registerReceiver(smsResultReceiver, smsResultFilter);
        registerReceiver(devIoReceiver, devIoFilter);
        registerReceiver(updateReceiver, updateUiFilter);
        registerReceiver(wrongPasswordReceiver, wrongPasswordFilter);
        registerReceiver(errorParametersReceiver, errorParametersFilter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mode_heating_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(smsResultReceiver);
        unregisterReceiver(devIoReceiver);
        unregisterReceiver(updateReceiver);
        unregisterReceiver(wrongPasswordReceiver);
        unregisterReceiver(errorParametersReceiver);
        // Cancels the timer so no timeout check runs after the activity is gone.
        if (timeoutTimer != null) timeoutTimer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Gives the drawer toggle the first chance, so the home arrow opens or closes the drawer
        // instead of reaching the switch.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_refresh:
                sendDevIoSms();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume. The timeout reads this state before showing its
        // dialog.
        ForegroundState.activityPaused();
    }

    @Override
    protected void onPostCreate(Bundle savedInstance) {
        super.onPostCreate(savedInstance);
        // Called after restore so the arrow matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ForegroundState.activityResumed();
    }
}
