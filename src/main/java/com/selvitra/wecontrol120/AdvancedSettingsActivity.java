/*
 * Shows a device's advanced settings screen and lets the user request the device's current
 * settings by SMS. The device is read from the database using the "device_id" extra, and the
 * action bar shows its name and last update time. The refresh action queues a "DEVSETTINGS"
 * message tagged with a fresh smsId, asks for confirmation, sends it, and then shows a blocking
 * progress dialog while a repeating timer waits for an answer. Five broadcast receivers react to
 * send results, answer SMSs, UI updates and error replies; they filter by smsId or by the device
 * phone number and share the waitingForSms, settingsReceived and progressDialog state. The
 * receivers are registered in onCreate and unregistered in onDestroy, and onPause/onResume report
 * visibility to ForegroundState so the timeout only shows its dialog on screen.
 */
package com.selvitra.wecontrol120;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drawer.arrow.ArrowDrawable;
import com.selvitra.wecontrol120.util.ForegroundState;
import com.selvitra.wecontrol120.util.IdGenerator;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.smsManager.SmsSender;

import java.util.Timer;
import java.util.TimerTask;

public class AdvancedSettingsActivity extends AppCompatActivity {

    private BroadcastReceiver wrongPasswordReceiver;
    private BroadcastReceiver errorParametersReceiver;
    private Device device;
    private BroadcastReceiver devSettingsReceiver;
    private BroadcastReceiver updateUiReceiver;
    private BroadcastReceiver smsResultReceiver;

    /**
     * True from the moment the SMS is sent until an answer, a send failure or the timeout
     * dismisses progressDialog; receivers check it so the dialog is dismissed only once.
     */
    Boolean waitingForSms=false;
    /**
     * Fires every 50 s after a send; it is cancelled when no answer arrived in the last period,
     * before a new send, and in onDestroy.
     */
    Timer timeoutTimer;
    /**
     * Set by devSettingsReceiver when an answer arrives and cleared by the timer, so each answer
     * buys one more 50 s period before the timeout fires.
     */
    Boolean settingsReceived=false;
    /**
     * Created anew on each confirmed send; only dismissed while waitingForSms is true, which keeps
     * it from being touched before it exists.
     */
    ProgressDialog progressDialog;
    /**
     * Holds the messages between refreshSettings and the confirmation dialog; it is cleared before
     * queuing and when the user cancels, so a send never carries leftovers.
     */
    private SmsSender smsQueue=new SmsSender(this);
    /**
     * Tag of the last queued request; smsResultReceiver ignores results whose "sms_ID" extra
     * differs from it.
     */
    String smsId="";

    IntentFilter updateUiFilter=new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
    IntentFilter devSettingsFilter=new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.dev.settings");
    IntentFilter smsResultFilter=new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
    IntentFilter errorParametersFilter=new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
    IntentFilter wrongPasswordFilter=new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");
    boolean active=false;
    /**
     * Called on refresh menu item clicked.
     * Queues the DEVSETTINGS sms and asks confirmation to send it.
     */
    private void refreshSettings() {
        // Clearing first means the confirmation dialog always counts exactly the one message
        // queued below.
        smsQueue.clear();
        // A new id per refresh, so results from an earlier request no longer match smsId.
        smsId= IdGenerator.generate(4);
        String message="DEVSETTINGS "+smsId;
        smsQueue.addMessage(device.phoneNumber, message, smsId);
        showConfirmSendDialog();
    }

    /**
     * Shows an error dialog when the password is wrong
     */
    private void showWrongPasswordDialog() {
        new MaterialDialog.Builder(this)
                .content(getString(R.string.wrong_password))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Shows an error dialog when the parameters are wrong
     */
    private void showErrorParametersDialog() {
        new MaterialDialog.Builder(this)
                .content(getString(R.string.error_parameters))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }
    /**
     * Shows an error dialog telling that an
     * sms cannot be send
     */
    private void showSmsNotSentDialog() {
        new MaterialDialog.Builder(this)
                .content(getString(R.string.SMSnotSent))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }


    /**
     * Shows an error dialog when no sms are received.
     */
    private void showNoSmsReceivedDialog() {
        new MaterialDialog.Builder(this)
                .content(getString(R.string.noSMSreceived))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Shows confirm sending sms dialog
     */
    private void showConfirmSendDialog() {
        // Show SMS sending confirmation dialog
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        // The "%S" placeholder in the string resource is replaced by the queue size, e.g. one
        // queued DEVSETTINGS message gives "1".
        dialog.content(getString(R.string.send_N_message).replace("%S", smsQueue.getMessageCount() + ""))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .title(R.string.warning)
                .icon(getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Send SMSs marking them with SMS ID
                        Log.d("TOTAL MESSAGES: ", smsQueue.getMessageCount() + " " + smsQueue.toString());
                        // The queued messages go out before waiting starts; their results come
                        // back through smsResultReceiver.
                        smsQueue.sendAll();

                        progressDialog = new ProgressDialog(AdvancedSettingsActivity.this);
                        // Not cancelable, so the only ways out are an answer, a send failure or
                        // the timeout.
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.waiting_sms));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        // Set only after progressDialog exists, since the receivers and the timer
                        // dismiss it whenever this flag is true.
                        waitingForSms = true;

                        // Stop waiting for the answer sms after 50 seconds
                        if (timeoutTimer != null) timeoutTimer.cancel();
                        // Delay and period are both 50000 ms. If an answer arrived during the
                        // first 50 s, the flag is reset and the check repeats 50 s later; the
                        // first period with no answer cancels the timer and, if still waiting,
                        // ends the wait.
                        timeoutTimer = new Timer();
                        // The TimerTask runs on the timer's own thread, so the UI work below is
                        // posted to the main thread.
                        timeoutTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Execute all in UI thread
                                // because we change UI elements
                                AdvancedSettingsActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Check if settings are updated
                                        if(!settingsReceived) {
                                            // Cancelling here stops the repeating schedule, so the
                                            // timeout dialog appears at most once per send.
                                            timeoutTimer.cancel();
                                            // If not the waitingForSms flag must be reset
                                            if(waitingForSms) {
                                                progressDialog.dismiss();
                                                waitingForSms = false;
                                                // Show the no sms received dialog only if the activity is in foreground
                                                if (ForegroundState.isActivityVisible())
                                                    showNoSmsReceivedDialog();
                                            }
                                        }
                                        // If settings are received reset the flag and check again
                                        else {
                                            settingsReceived = false;
                                        }
                                    }
                                });
                            }
                        }, 50000, 50000);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Cancelling drops the queued message, so the next refresh starts from an
                        // empty queue.
                        smsQueue.clear();
                    }
                });
        dialog.show();
    }

    /** Goes back to the settings of the device */
    @Override
    public void onBackPressed() {
        // Back goes to SettingsActivity for the same device instead of the previous task entry,
        // and this screen is finished.
        Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
        settingsIntent.putExtra("device_id", device.id);
        startActivity(settingsIntent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (getIntent() != null) {
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            // The device is loaded before super.onCreate and is read later by the action bar setup
            // and every receiver, so it must not be null after this step.
            device = db.getDeviceById(getIntent().getExtras().getInt("device_id"));
            db.closeDatabase();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_settings);

        // The title comes from the loaded device, which is why the database read comes first.
        getSupportActionBar().setTitle(device.name);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        String lastUpdate = device.lastUpdate;
        // A null or empty lastUpdate is shown as the "never" string, e.g. subtitle "<last_update>
        // <never>".
        if (device.lastUpdate == null || device.lastUpdate.equals("")) {
            lastUpdate = this.getString(R.string.never);
        }
        getSupportActionBar().setSubtitle(this.getString(R.string.last_update) +" "+lastUpdate);

        // The arrow is forced to left-to-right layout and set to progress 1, the end of its range,
        // so a fixed indicator is used as the up button.
        ArrowDrawable drawerArrow = new ArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };
        drawerArrow.setProgress(1.f);
        actionBar.setHomeAsUpIndicator(drawerArrow);

        smsResultReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Filter the receiver to listen only for messages
                // for the activity SMS ID
                if (intent.getExtras() != null) {
                    // A "sent" result for another smsId is dropped here; a matching "sent" result
                    // needs no action, since the wait continues until the answer SMS arrives.
                    if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")) {
                        if(!intent.getExtras().getString("sms_ID").equals(smsId))
                            return;
                    }
                    if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent")) {
                        // Only a failure for this screen's request ends the wait; the flag check
                        // keeps the dialog from being dismissed twice.
                        if (intent.getExtras().getString("sms_ID").equals(smsId)) {
                            showSmsNotSentDialog();
                            if (waitingForSms) {
                                waitingForSms = false;
                                progressDialog.dismiss();
                            }

                        }
                    }
                }
            }
        };

        devSettingsReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Filter the sms receiver to listen for DEVSETTINGS answer sms
                if (intent.getExtras() != null) {
                    // Any DEVSETTINGS answer from this device's number marks the current timer
                    // period as answered; closing the progress dialog is left to updateUiReceiver.
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        settingsReceived = true;
                        return;
                    }
                }
            }
        };

        updateUiReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the activity receives the intent then reload it with the updated device
                // Filter the sms receiver to listen for messages
                // for the correct activity phone number
                if (intent.getExtras() != null) {
                    // The UI is reloaded only for this device and only while a request is pending,
                    // so updates outside a refresh leave the screen as it is.
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)&&waitingForSms) {
                        waitingForSms = false;
                        progressDialog.dismiss();

                        // Restarting the activity makes onCreate read the updated device from the
                        // database again, which refreshes the title and last update subtitle.
                        Intent reloadIntent = new Intent(getApplicationContext(), AdvancedSettingsActivity.class);
                        reloadIntent.putExtra("device_id", device.id);
                        startActivity(reloadIntent);
                        finish();
                    }
                }
            }
        };

        wrongPasswordReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // The dialog is shown only for replies from this device's phone number.
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber))
                        showWrongPasswordDialog();
                }
            }
        };

        errorParametersReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras()!=null){
                    // Like the wrong password case, only replies from this device's number are
                    // shown.
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber))
                            showErrorParametersDialog();
                }
            }
        };

        // Register sms result receiver
        this.registerReceiver(smsResultReceiver, smsResultFilter);
        // Register devSettings receiver
        this.registerReceiver(devSettingsReceiver, devSettingsFilter);
        // Register update receiver
        this.registerReceiver(updateUiReceiver, updateUiFilter);
        // Register wrong password receiver
        registerReceiver(wrongPasswordReceiver,wrongPasswordFilter);
        // Register error_parameters receiver
        registerReceiver(errorParametersReceiver,errorParametersFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mode_heating_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Every receiver registered in onCreate is unregistered here, and the timer is cancelled
        // so its task cannot post UI work to a destroyed activity.
        super.onDestroy();

        // Unregister broadcast receivers
        this.unregisterReceiver(smsResultReceiver);
        unregisterReceiver(devSettingsReceiver);
        unregisterReceiver(updateUiReceiver);
        unregisterReceiver(wrongPasswordReceiver);
        unregisterReceiver(errorParametersReceiver);
        if (timeoutTimer != null) timeoutTimer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch ( item.getItemId() ) {
            case android.R.id.home:
                // Up navigation does the same as onBackPressed and opens SettingsActivity for this
                // device.
                Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                settingsIntent.putExtra("device_id", device.id);
                startActivity(settingsIntent);
                finish();
                break;
            case R.id.action_refresh:
                // The menu from mode_heating_menu provides the refresh item that starts the
                // DEVSETTINGS request.
                refreshSettings();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the activity as not visible, so a timeout while in the background ends the wait
        // without showing a dialog.
        ForegroundState.activityPaused();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the activity as visible again for the timeout check.
        ForegroundState.activityResumed();
    }
}
