/*
 * Shows one device's digital input screen and lets the refresh menu item ask the device for its
 * inputs and outputs by SMS. onCreate loads the device and input by the ids in the launching
 * intent and registers five receivers. requestDevIo queues a "DEVIO" message, and sendSmsAndWait
 * confirms it, sends it, shows a spinner and starts a repeating 50-second Timer. The receivers and
 * the Timer share waitingForSms and smsReceived. A UI-update broadcast from the device's number
 * ends the wait by restarting the activity. A window with no DEV IO reply ends it with an error
 * dialog instead. onDestroy unregisters the receivers and cancels the Timer.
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
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.smsManager.SmsSender;

import java.util.Timer;
import java.util.TimerTask;

public class DIActivity extends AppCompatActivity {

    /**
     * Created with the activity as context; holds the queue built by requestDevIo until the
     * confirm dialog sends or clears it.
     */
    private SmsSender smsSender = new SmsSender(this);
    private Device device;
    private DigitalInput digitalInput;

    ProgressDialog progressDialog;
    /**
     * True from sendAll until a reply, a send failure or a timeout ends the wait; every path that
     * dismisses the spinner checks and clears it first, so the dismiss runs once per wait.
     */
    Boolean waitingForSms = false;
    Timer timer;
    /**
     * Set by devIoReceiver when a DEV IO reply arrives; each Timer tick reads and clears it, so it
     * means a reply came within the last 50-second window.
     */
    Boolean smsReceived = false;
    /**
     * Id of the latest request; the send-result broadcasts carry an sms_ID that is compared with
     * it.
     */
    String smsId = "";

    private BroadcastReceiver smsResultReceiver;
    private BroadcastReceiver devIoReceiver;
    private BroadcastReceiver updateUiReceiver;
    private BroadcastReceiver wrongPasswordReceiver;
    private BroadcastReceiver errorParamsReceiver;

    /**
     * Each filter listens for one action and is paired with one receiver in onCreate.
     */
    IntentFilter updateUiFilter = new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
    IntentFilter devIoFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.dev.io");
    IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
    IntentFilter errorParamsFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
    IntentFilter wrongPasswordFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");

    boolean initialized = false;

    /**
     * Clearing first leaves exactly one message queued, so the confirm dialog reports a count of
     * 1. The id is both appended to the text and passed to the sender: with id X the text is
     * "DEVIO X", and the sent/not-sent broadcast carries X for smsResultReceiver to match.
     */
    private void requestDevIo() {
        smsSender.clear();
        smsId = IdGenerator.generate(4);
        //send DEVIO
        String message = "DEVIO " + smsId;
        smsSender.addMessage(device.phoneNumber, message, smsId);
        sendSmsAndWait();
    }

    /**
     * Shown by wrongPasswordReceiver; the dialog has only OK and no callback, so closing it
     * changes no state.
     */
    private void showWrongPasswordDialog() {

        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.wrong_password))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok);
        dialog.show();
    }

    /**
     * Shown by errorParamsReceiver; like the other error dialogs, it leaves the spinner and flags
     * untouched.
     */
    private void showErrorParametersDialog() {

        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.error_parameters))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok);
        dialog.show();
    }

    /**
     * Shown when the pending request's send fails; smsResultReceiver ends the wait itself.
     */
    private void showSmsNotSentDialog() {

        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.SMSnotSent))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok);
        dialog.show();
    }

    /**
     * Shown by the Timer when a 50-second window passes with no DEV IO reply while still waiting.
     */
    private void showNoSmsReceivedDialog() {

        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.noSMSreceived))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok);
        dialog.show();
    }

    private void sendSmsAndWait() {
        // The text replaces "%S" with the queued count, so one DEVIO message shows 1. OK sends and
        // starts the wait. Cancel empties the queue, so a later refresh starts from nothing.
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.send_N_message).replace("%S",""+smsSender.getMessageCount()))

                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)

                .title(R.string.warning)
                .icon(getResources().getDrawable(R.drawable.ic_warning_amber_24dp))

                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Log.d("TOTAL MESSAGES: ", smsSender.getMessageCount() + " " + smsSender.toString());
                        // Messages go out before waitingForSms is set. A result broadcast always
                        // arrives through the main thread, which is busy running this callback, so
                        // the flag is set by the time any receiver checks it.
                        smsSender.sendAll();

                        progressDialog = new ProgressDialog(DIActivity.this);
                        // Not cancelable, so the user cannot close it; only a receiver or the
                        // Timer can end the wait.
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.waiting_sms));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        waitingForSms = true;


                        // One Timer at a time: a new confirm or the end of the activity cancels
                        // the earlier one.
                        if (timer != null) timer.cancel();
                        timer = new Timer();
                        // Delay and period are both 50 s. Example: a DEV IO reply at 30 s with no
                        // UI update leads to the flag being cleared at 50 s. With no further
                        // reply, the error dialog follows at 100 s.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // TimerTask runs on the Timer's own thread; the work is posted to
                                // the UI thread because it touches dialogs and the flags the
                                // receivers also use.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If a DEV IO SMS arrived but no UI update followed yet,
                                        // the flag is reset and the check runs again after
                                        // another 50 s. When the update receiver has already
                                        // cleared waitingForSms, nothing is shown.
                                        if (!smsReceived) {
                                            // Stops further ticks whether or not a wait is still
                                            // open, so the Timer ends after the first window
                                            // without a reply.
                                            timer.cancel();
                                            //dismiss
                                            if (waitingForSms) {
                                                progressDialog.dismiss();
                                                waitingForSms = false;
                                                showNoSmsReceivedDialog();

                                            }
                                        }
                                        else {
                                            smsReceived = false;
                                        }
                                    }
                                });
                            }
                        }, 50000L, 50000L); //50 sec
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        smsSender.clear();
                    }
                });

        dialog.show();

    }

    @Override
    public void onBackPressed() {

        // Navigates to IOActivity for the same device and closes this screen rather than returning
        // to whatever is below it.
        Intent ioIntent = new Intent(getApplicationContext(), IOActivity.class);
        ioIntent.putExtra("device_id", device.id);
        startActivity(ioIntent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

            super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any use of device: the toolbar setup and every receiver read it.
        if (getIntent() != null) {
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            device = db.getDeviceById(getIntent().getExtras().getInt("device_id"));
            digitalInput = db.getDigitalInputById(getIntent().getExtras().getInt("digital_input_id"));
            // Both rows are read before the database is closed.
            db.closeDatabase();
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_di);


        //custom toolbar
        getSupportActionBar().setTitle(device.name);
        ActionBar actionBar =  getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        //last update
        String lastUpdate = device.lastUpdate;
        // A null or empty lastUpdate is shown as the "never" string.
        if (device.lastUpdate == null || device.lastUpdate.equals("")) lastUpdate = getString(R.string.never);
        getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " + lastUpdate);

        ArrowDrawable drawerArrow = new ArrowDrawable(this){
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };
        // Progress 1.0 draws the drawer icon fully as a back arrow. isLayoutRtl is forced to false
        // so it keeps that direction.
        drawerArrow.setProgress(1.0F);
        // The toolbar's home button therefore shows a back arrow; its click arrives as
        // android.R.id.home in onOptionsItemSelected.
        actionBar.setHomeAsUpIndicator(drawerArrow);

        // The outer test skips a "sent" result for the pending id. Only a "not sent" result whose
        // sms_ID equals smsId shows the error and ends the wait. Example: "not sent" with an old
        // id passes the outer test but fails the inner id check, so nothing happens.
        smsResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // a "sent" confirmation for the pending request needs no dialog
                    if (!intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")
                            || !intent.getExtras().getString("sms_ID").equals(smsId))  {
                        if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent"))  {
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

            }
        };

        // Only notes that the device answered; it does not close the spinner, it just keeps the
        // next Timer tick from timing out.
        devIoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {

                        smsReceived = true;
                    }

                }
            }
        };

        // Acts only while waiting, so updates not requested from this screen cause no restart.
        // Restarting with the same two ids makes onCreate reload the device and input from the
        // database and redraw with the new values.
        updateUiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getExtras() != null) {
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        if (waitingForSms) {
                            waitingForSms = false;
                            progressDialog.dismiss();

                            //restart activity
                            Intent diIntent = new Intent(getApplicationContext(), DIActivity.class);
                            diIntent.putExtra("device_id", device.id);
                            diIntent.putExtra("digital_input_id", digitalInput.id);
                            startActivity(diIntent);
                            finish();
                        }
                    }

                }
            }
        };

        // Shown for any wrong-password reply from the device's number, waiting or not; the spinner
        // and Timer keep running.
        wrongPasswordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getExtras() != null) {
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {

                        showWrongPasswordDialog();
                    }

                }
            }
        };

        // Same pattern as wrongPasswordReceiver, for a reply reporting parameter errors.
        errorParamsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getExtras() != null) {
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {

                        showErrorParametersDialog();
                    }

                }
            }
        };

        // Registered here and unregistered in onDestroy, so replies are handled for the whole life
        // of the activity, including while it is in the background.
        registerReceiver(smsResultReceiver, smsResultFilter);
        registerReceiver(devIoReceiver, devIoFilter);
        registerReceiver(updateUiReceiver, updateUiFilter);
        registerReceiver(wrongPasswordReceiver, wrongPasswordFilter);
        registerReceiver(errorParamsReceiver, errorParamsFilter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mode_heating_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(smsResultReceiver);
        unregisterReceiver(devIoReceiver);
        unregisterReceiver(updateUiReceiver);
        unregisterReceiver(wrongPasswordReceiver);
        unregisterReceiver(errorParamsReceiver);
        // Cancelling keeps the Timer from posting work after the activity is gone.
        if (timer != null) timer.cancel();
    }

    //clicks on option button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home behaves like Back. Refresh starts a new DEVIO request, which replaces smsId and the
        // queue.
        switch (id) {
            case android.R.id.home:
                Intent ioIntent = new Intent(getApplicationContext(), IOActivity.class);
                ioIntent.putExtra("device_id", device.id);
                startActivity(ioIntent);
                finish();
                break;
            case R.id.action_refresh:
                requestDevIo();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume, so ForegroundState receives a pause for each
        // resume of this screen.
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
        ForegroundState.activityResumed();
    }


}
