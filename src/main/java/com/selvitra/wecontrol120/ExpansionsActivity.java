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
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.selvitra.wecontrol120.util.ForegroundState;
import com.selvitra.wecontrol120.util.IdGenerator;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExpansionsActivity extends AppCompatActivity {

    // Device
    private Device device;

    // SMS manager
    private SmsSender smsManager = new SmsSender(this);

    // Navigation drawer
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private DrawerToggle drawerToggle;

    // Set titles
    private CharSequence titleText;
    private CharSequence actionBarTitle;

    // Flags
    private Boolean deleting = false;
    Boolean waitingForSms = false;
    Timer timer;
    Boolean smsReplyReceived = false;

    // Progress dialog
    ProgressDialog progressDialog;

    // Receivers
    private BroadcastReceiver smsResultReceiver;
    private BroadcastReceiver replyReceiver;
    private BroadcastReceiver deviceRestartReceiver;
    private BroadcastReceiver wrongPasswordReceiver;
    private BroadcastReceiver parametersErrorReceiver;

    // Last sent SMS ID
    String lastSmsId = "";

    // Intent filters
    IntentFilter updateFilter =
            new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
    IntentFilter expansionsFilter =
            new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.dev.expansions");
    IntentFilter smsResultFilter =
            new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
    IntentFilter errorParamsFilter =
            new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
    IntentFilter wrongPasswordFilter =
            new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");

    /**
     * DrawerItemClickListener.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Open the screen
            openScreen(position);
        }

        private void openScreen(int position) {
            // Define intent for new activity
            Intent intent;

            // Open selected screen
            switch (position) {
                case 0: // Device details
                    // Define intent for new activity
                    intent = new Intent(getApplicationContext(), SettingsActivity.class);

                    // Add extra
                    intent.putExtra("device_id", device.id);

                    // Start activity
                    startActivity(intent);

                    // Finish current activity
                    finish();
                    break;
                case 1: // Devices
                    intent = new Intent(getApplicationContext(), DevicesActivity.class);

                    // Start activity
                    startActivity(intent);

                    // Finish current activity
                    finish();
                    break;
                case 2: // Inputs / Outputs
                    intent = new Intent(getApplicationContext(), IOActivity.class);

                    // Add extra
                    intent.putExtra("device_id", device.id);

                    // Start activity
                    startActivity(intent);

                    // Finish current activity
                    finish();
                    break;
                case 3: // Users
                    intent = new Intent(getApplicationContext(), UsersActivity.class);

                    // Add extra
                    intent.putExtra("device_id", device.id);

                    // Start activity
                    startActivity(intent);

                    // Finish current activity
                    finish();
                    break;
                case 4: // Expansions
                    // Do nothing
                    break;
                case 5: // Settings
                    intent = new Intent(getApplicationContext(), SettingsActivity.class);

                    // Add extra
                    intent.putExtra("device_id", device.id);

                    // Start activity
                    startActivity(intent);

                    // Finish current activity
                    finish();
                    break;
                case 6: // System
                    intent = new Intent(getApplicationContext(), SystemActivity.class);

                    // Add extra
                    intent.putExtra("device_id", device.id);

                    // Start activity
                    startActivity(intent);

                    // Finish current activity
                    finish();
                    break;
            }

            // Highlight selected item
            drawerList.setItemChecked(position, true);

            // Close navigation drawer
            drawerLayout.closeDrawer(drawerList);
        }
    }

    /**
     * Delete all saved expansions.
     */
    private void clearExpansionsFromDb() {
        // Get DB
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());

        // Delete expansions
        dbHelper.deleteExpansionsByDevice(device.id);

        // Get total N of inputs and outputs
        List<AnalogInput> analogInputs = dbHelper.getAnalogInputsByDevice(device.id);
        List<DigitalInput> digitalInputs = dbHelper.getDigitalInputsByDevice(device.id);
        List<DigitalOutput> digitalOutputs = dbHelper.getDigitalOutputsByDevice(device.id);

        // Delete AnalogInputs from index 2 in the db
        for (int i = 2; i < analogInputs.size(); i++) {
            dbHelper.deleteAnalogInput(analogInputs.get(i).id);
        }

        // Delete DigitalInputs from index 4 in the db
        for (int i = 4; i < digitalInputs.size(); i++) {
            dbHelper.deleteDigitalInput(digitalInputs.get(i).id);
        }

        // Delete DigitalOutputs from index 2 in the db
        for (int i = 2; i < digitalOutputs.size(); i++) {
            dbHelper.deleteDigitalOutput(digitalOutputs.get(i).id);
        }

        // Close DB
        dbHelper.closeDatabase();
    }

    /**
     * Prepare to send DEVEXPANSIONS request.
     */
    private void requestExpansions() {
        // Set flag
        deleting = false;

        // Clear previous messages
        smsManager.clear();

        // Create new ID
        lastSmsId = IdGenerator.generate(4);

        // Add message
        String message = "DEVEXPANSIONS"
                + " " + lastSmsId;
        smsManager.addMessage(device.phoneNumber, message, lastSmsId);

        // Show confirm dialog
        showConfirmDialog();
    }

    /**
     * Prepare to send expansion delete request.
     */
    private void requestDelete() {
        // Clear previous messages
        smsManager.clear();

        // Create new ID
        lastSmsId = IdGenerator.generate(4);

        // Add message
        String message =
                (device.language == 0 ? "ESPDEL " : "EXPDEL ")
                        + device.password;
        smsManager.addMessage(device.phoneNumber, message, lastSmsId);

        // Set flag
        deleting = true;

        // Show send confirm dialog
        showConfirmDialog();
    }

    /**
     * Show wrong password dialog.
     */
    private void showWrongPasswordDialog() {
        // Build and show dialog
        new MaterialDialog.Builder(this)
                .content(getString(R.string.wrong_password))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Show error parameters dialog.
     */
    private void showErrorParamsDialog() {
        // Build and show dialog
        new MaterialDialog.Builder(this)
                .content(getString(R.string.error_parameters))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Show SMS not sent dialog.
     */
    private void showSmsNotSentDialog() {

        // Build and show dialog
        new MaterialDialog.Builder(this)
                .content(getString(R.string.SMSnotSent))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Show no SMS received dialog.
     */
    private void showNoSmsDialog() {
        // Build and show dialog
        new MaterialDialog.Builder(this)
                .content(getString(R.string.noSMSreceived))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Customize and show confirm SMS dialog.
     */
    private void showConfirmDialog() {
        // Build dialog
        MaterialDialog.Builder confirmDialog = new MaterialDialog.Builder(this);
        confirmDialog
                .content(getString(R.string.send_N_message).replace("%S",
                        "" + smsManager.getMessageCount()))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .title(R.string.warning)
                .icon(getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Messages
                        Log.d("TOTAL MESSAGES: ",
                                smsManager.getMessageCount() + " " + smsManager.toString());

                        // Send messages
                        smsManager.sendAll();

                        // Show progress dialog
                        progressDialog = new ProgressDialog(ExpansionsActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.waiting_sms));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();

                        // Set flag
                        waitingForSms = true;

                        // Reply timeout
                        long interval = 50000;

                        // Set timer to hide progress dialog when DEV-EXPANSIONS SMS should arrive
                        if (timer != null) timer.cancel();
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // If reply was received
                                        if (smsReplyReceived) {
                                            // Set flag
                                            smsReplyReceived = false;

                                            // Look for other SMS
                                        } else {
                                            timer.cancel();
                                            // If not already hid
                                            if (waitingForSms) {
                                                // Hide progress dialog
                                                progressDialog.dismiss();

                                                // Set flag
                                                waitingForSms = false;

                                                // If app is in foreground show dialog
                                                if (ForegroundState.isActivityVisible()) {
                                                    // Show no SMS received dialog
                                                    showNoSmsDialog();
                                                }
                                            }
                                        }
                                    }
                                });

                            }
                        }, interval, interval);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Clear previous messages and reset flag
                        smsManager.clear();
                        deleting = false;
                    }
                });

        // Show dialog
        confirmDialog.show();
    }

    /**
     * On back pressed, go back to devices list.
     */
    @Override
    public void onBackPressed() {
        // Move back to devices list
        startActivity(new Intent(getApplicationContext(), DevicesActivity.class));

        // Finish current activity
        finish();

        // Call super method for back press
        super.onBackPressed();
    }

    /**
     * On configuration changed update the drawer toggle.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Call superclass
        super.onConfigurationChanged(newConfig);

        // Sync drawer toggle state
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call superclass
        super.onCreate(savedInstanceState);

        // Check if there is an intent
        if (getIntent() != null) {
            // Get db instance
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());

            // Get device
            device = db.getDeviceById((long) getIntent().getExtras().getInt("device_id"));

            // Close db
            db.closeDatabase();
        }

        // Inflate layout
        setContentView(R.layout.activity_expansions);

        // Set name in toolbar
        getSupportActionBar().setTitle(device.name);

        // Get time
        String time = device.lastUpdate;

        // If time is empty
        if (device.lastUpdate == null || device.lastUpdate.equals("")) {
            // Set not available
            time = getString(R.string.never);
        }

        // Set time in toolbar
        getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " + time);

        // Drawer arrow
        ArrowDrawable drawerArrow = new ArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };

        // Set titles
        actionBarTitle = titleText = device.name;

        // Save drawer layout
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Save drawer list
        drawerList = (ListView) findViewById(R.id.left_drawer);

        // Set adapter
        drawerList.setAdapter(new MenuAdapter(getApplicationContext(), device, 0));

        // Add menu item click listener
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Enable action bar up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(drawerArrow);
        getSupportActionBar().setHomeAsUpIndicator(drawerArrow);

        // Save drawer toggle
        drawerToggle = new DrawerToggle(this, drawerLayout, drawerArrow,
                R.string.drawer_open, R.string.drawer_close) {
            // Called when a drawer has settled in a completely closed state
            @Override
            public void onDrawerClosed(View view) {
                // Update action bar
                ExpansionsActivity.this.getSupportActionBar().setTitle(actionBarTitle);

                super.onDrawerClosed(view);

                // Prepare action bar
                invalidateOptionsMenu();
            }

            // Called when a drawer has settled in a completely open state
            @Override
            public void onDrawerOpened(View view) {
                // Update action bar
                ExpansionsActivity.this.getSupportActionBar().setTitle(actionBarTitle);

                super.onDrawerOpened(view);

                // Prepare action bar
                invalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        // Sms broadcast receiver
        smsResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {

                    // If smsResult is sent and ID is equals to the one sent
                    if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result")
                            .equals("com.selvitra.WEcontrol120.action.sms.sent")
                            && intent.getExtras().getString("sms_ID")
                            .equals(lastSmsId)) {

                        // If expansions are being deleted
                        if (deleting) {
                            // If not already hid
                            if (waitingForSms) {
                                // Hide progress dialog
                                progressDialog.dismiss();

                                // Set flag
                                waitingForSms = false;
                            }

                            // Reset flag
                            deleting = false;

                            // Delete saved expansions
                            clearExpansionsFromDb();

                            // Reload activity
                            Intent reloadIntent = new Intent(getApplicationContext(), ExpansionsActivity.class);
                            reloadIntent.putExtra("device_id", device.id);
                            startActivity(reloadIntent);
                            finish();
                        }

                    } else if (intent.getExtras()
                            .getString("com.selvitra.WEcontrol120.action.sms.result")
                            .equals("com.selvitra.WEcontrol120.action.sms.not.sent")
                            && intent.getExtras()
                            .getString("sms_ID")
                            .equals(lastSmsId)) {

                        // Show SMS not sent message
                        showSmsNotSentDialog();

                        // If not already hid
                        if (waitingForSms) {
                            // Set flag false
                            waitingForSms = false;

                            // Hide progress dialog
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        };

        // Sms reply broadcast receiver
        replyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null
                        && intent.getExtras().getString("phoneNumber")
                        .equals(device.phoneNumber)) {
                    // Set flag
                    smsReplyReceived = true;
                }
            }
        };

        // Update UI broadcast receiver
        deviceRestartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null
                        && intent.getExtras().getString("phoneNumber")
                        .equals(device.phoneNumber)) {
                    if (waitingForSms) {
                        // Set flag
                        waitingForSms = false;

                        // Hide progress bar
                        progressDialog.dismiss();

                        // Reload activity
                        Intent reloadIntent = new Intent(getApplicationContext(), ExpansionsActivity.class);
                        reloadIntent.putExtra("device_id", device.id);
                        startActivity(reloadIntent);
                        finish();
                    }
                }
            }
        };

        // Wrong password broadcast receiver
        wrongPasswordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null
                        && intent.getExtras().getString("phoneNumber")
                        .equals(device.phoneNumber)) {
                    // Show wrong password dialog
                    showWrongPasswordDialog();
                }
            }
        };

        // Error parameters broadcast receiver
        parametersErrorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null
                        && intent.getExtras().getString("phoneNumber")
                        .equals(device.phoneNumber)) {
                    // Show error parameters dialog
                    showErrorParamsDialog();
                }
            }
        };

        // Register receivers
        registerReceiver(smsResultReceiver, smsResultFilter);
        registerReceiver(replyReceiver, expansionsFilter);
        registerReceiver(deviceRestartReceiver, updateFilter);
        registerReceiver(wrongPasswordReceiver, wrongPasswordFilter);
        registerReceiver(parametersErrorReceiver, errorParamsFilter);
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu
        getMenuInflater().inflate(R.menu.expansions_menu, menu);

        // Call superclass
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unregister receivers.
     */
    @Override
    public void onDestroy() {
        // Call superclass
        super.onDestroy();

        // Unregister receivers
        unregisterReceiver(smsResultReceiver);
        unregisterReceiver(replyReceiver);
        unregisterReceiver(deviceRestartReceiver);
        unregisterReceiver(wrongPasswordReceiver);
        unregisterReceiver(parametersErrorReceiver);
        if (timer != null) timer.cancel();
    }

    /**
     * Handle options menu item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Was the item handled here?
        boolean handled = true;

        // If drawer toggle has not handled the item
        if (!drawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.action_refresh:
                    // Show send confirm dialog
                    requestExpansions();

                    break;
                case R.id.action_delete:
                    // Show send confirm dialog
                    requestDelete();

                    break;
                default:
                    handled = false;
                    break;
            }
        }

        // Otherwise let the superclass handle it
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Update app foreground state.
     */
    @Override
    protected void onPause() {
        // Call superclass
        super.onPause();

        // Set app state
        ForegroundState.activityPaused();
    }

    /**
     * Sync the toggle state after the title has been set.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Call superclass
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state
        drawerToggle.syncState();
    }

    /**
     * Prepare the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check drawer state

        // Call superclass
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Update app foreground state.
     */
    @Override
    protected void onResume() {
        // Call superclass
        super.onResume();

        // Set app state
        ForegroundState.activityResumed();
    }
}
