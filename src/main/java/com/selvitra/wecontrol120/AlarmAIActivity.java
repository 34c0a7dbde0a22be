/*
 * Shows one analog input of a device and lets the user ask the device for its alarms by SMS. The
 * device and input are read from the database using the ids in the launching intent. A refresh
 * action queues one DEVALARMS message tagged with a fresh id, asks for confirmation, sends it and
 * shows a spinner. Five broadcast receivers, registered in onCreate and unregistered in onDestroy,
 * handle send results, replies, UI updates and device error replies, and each one filters by the
 * request id or the device's phone number. A repeating timer ends the wait when no reply comes,
 * and it shares the waitingForSms and replyReceived flags with the receivers.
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
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.selvitra.wecontrol120.util.ForegroundState;
import com.selvitra.wecontrol120.util.IdGenerator;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmAIActivity extends AppCompatActivity {

    /**
     * Loaded in onCreate from the intent extras; its phone number is where requests go and what
     * incoming broadcasts are matched against.
     */
    private Device device;
    /**
     * Its id is passed on both to confAIActivity and to the restarted copy of this screen.
     */
    private AnalogInput analogInput;

    private SmsSender smsSender;

    private BroadcastReceiver smsResultReceiver, refreshReceiver, replyReceiver, wrongPasswordReceiver, errorParametersReceiver;

    /**
     * True from the moment the request is sent until a refresh, a send failure or the timeout ends
     * the wait; each of those checks it first so the spinner is dismissed only once.
     */
    Boolean waitingForSms = false;
    Timer myTimer;
    /**
     * Set by replyReceiver and cleared by each timer check, so every 50 s window needs its own
     * reply to keep the timer alive.
     */
    Boolean replyReceived = false;

    ProgressDialog progressDialog;

    /**
     * Id of the latest request; send results that carry any other id are ignored.
     */
    String smsId = "";

    IntentFilter updateUiFilter = new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
    IntentFilter alarmsFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.dev.alarms");
    IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
    IntentFilter errorParametersFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
    IntentFilter wrongPasswordFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");
    boolean pending = false;

    /**
     * The sender is built before onCreate runs, with this activity as its context.
     */
    public AlarmAIActivity() {
        smsSender = new SmsSender(this);
    }

    /**
     * clear drops anything left from an earlier request, so only this message is counted and sent.
     * The new smsId replaces the old one, so late results for older requests fail the id check in
     * smsResultReceiver.
     */
    private void requestAlarms() {
        smsSender.clear();
        smsId = IdGenerator.generate(4);
        String message = "DEVALARMS " + smsId;
        smsSender.addMessage(device.phoneNumber,message,smsId);
        confirmAndSendRequest();
    }

    private void showWrongPasswordDialog() {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        String s = getString(R.string.wrong_password);
        dialogBuilder.content(s)
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    private void showErrorParametersDialog() {
        String s = getString(R.string.error_parameters);
        new MaterialDialog.Builder(this).content(s)
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    private void showSmsNotSentDialog() {
        String s = getString(R.string.SMSnotSent);
        new MaterialDialog.Builder(this).content(s)
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    private void showNoSmsReceivedDialog() {
        String s = getString(R.string.noSMSreceived);
        new MaterialDialog.Builder(this).content(s)
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * The %S placeholder is replaced with the count reported by smsSender, so one queued message
     * reads as 1. Sending happens only on OK, and Cancel clears the queue so a later request
     * starts empty.
     */
    private void confirmAndSendRequest() {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        String s = getString(R.string.send_N_message);
        s = s.replace("%S",smsSender.getMessageCount()+ "");
        dialogBuilder.content(s)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .title(R.string.warning)
                .icon(getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Log.d("TOTAL MESSAGES: ",smsSender.getMessageCount() + " " + smsSender.toString());
                        smsSender.sendAll();
                        // The spinner cannot be cancelled, so only the receivers or the timer can
                        // remove it.
                        progressDialog = new ProgressDialog(AlarmAIActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.waiting_sms));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        waitingForSms = true;

                        // After the timeout, report a missing reply if still waiting
                        if (myTimer != null) myTimer.cancel();
                        // Delay and period are both 50000 ms. If the request goes out at 0 s and a
                        // reply comes at 30 s, the check at 50 s clears replyReceived and the
                        // timer keeps running. If nothing else arrives by 100 s, that check stops
                        // the timer and shows the no-reply dialog if the wait is still on.
                        myTimer = new Timer();
                        myTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This runs on the UI thread, so it sees the same flags
                                        // the receivers set. A reply clears replyReceived and
                                        // waits for the next check 50 s later. A check with no
                                        // new reply stops the timer, and the waitingForSms check
                                        // decides the outcome.
                                        if(!replyReceived) {
                                            myTimer.cancel();
                                            if(waitingForSms) {
                                                progressDialog.dismiss();
                                                waitingForSms = false;
                                                showNoSmsReceivedDialog();
                                            }
                                        }
                                        else {
                                            replyReceived = false;
                                        }
                                    }
                                });
                            }
                        }, 50000L, 50000L);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        smsSender.clear();
                    }
                });
        dialogBuilder.show();
    }

    @Override
    public void onBackPressed() {
        // Back opens confAIActivity with the same device and input ids and finishes this screen,
        // just as the Up button does.
        Intent intent = new Intent(getApplicationContext(), confAIActivity.class);
        intent.putExtra("device_id", device.id);
        intent.putExtra("analog_input_id", analogInput.id);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The device and input must be loaded before the action bar setup below, which reads
        // device.name and device.lastUpdate.
        if(getIntent()!=null) {
            DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
            device = databaseHelper.getDeviceById(getIntent().getExtras().getInt("device_id"));
            analogInput=databaseHelper.getAnalogInputById(getIntent().getExtras().getInt("analog_input_id"));
            databaseHelper.closeDatabase();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_ai);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(device.name);
        actionBar.setDisplayHomeAsUpEnabled(true);
        String s = device.lastUpdate;
        // A null or empty timestamp is shown as the never string instead.
        if(device.lastUpdate==null || device.lastUpdate.equals(""))
            s = getString(R.string.never);
        getSupportActionBar().setSubtitle(getString(R.string.last_update)+" " + s);

        // The Up indicator is an arrow drawable set to progress 1, and it always reports a
        // left-to-right layout.
        ArrowDrawable drawerArrow = new ArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };
        drawerArrow.setProgress(1f);
        actionBar.setHomeAsUpIndicator(drawerArrow);

        // Only a not-sent result for the current smsId does anything: it reports the failure and
        // ends the wait if one is running. A sent result for that id leaves the spinner up.
        smsResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    if(((intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result")).equals("com.selvitra.WEcontrol120.action.sms.sent"))&&(intent.getExtras().getString("sms_ID").equals(smsId))) {}
                    else {
                        if((intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result")).equals("com.selvitra.WEcontrol120.action.sms.not.sent")&&(intent.getExtras().getString("sms_ID").equals(smsId))) {
                            showSmsNotSentDialog();
                            if(waitingForSms) {
                                waitingForSms = false;
                                progressDialog.dismiss();
                            }
                        }
                    }
                }
            }
        };

        // Only records that the device answered, for the timer check to read; it does not end the
        // wait by itself.
        replyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        replyReceived = true;
                    }
                }
            }
        };

        // A UI update for this device during a wait ends the wait and starts a fresh copy of this
        // screen with the same ids, so the new onCreate reads the device and input from the
        // database again. Updates that come while not waiting are ignored.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber) && waitingForSms) {
                        waitingForSms = false;
                        progressDialog.dismiss();
                        Intent intentAlarm = new Intent(getApplicationContext(), AlarmAIActivity.class);
                        intentAlarm.putExtra("device_id", device.id);
                        intentAlarm.putExtra("analog_input_id", analogInput.id);
                        startActivity(intentAlarm);
                        finish();
                    }
                }
            }
        };

        // Shown whenever the phone number matches, whether or not a request is pending, and it
        // leaves the spinner and timer as they are.
        wrongPasswordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        showWrongPasswordDialog();
                    }
                }
            }
        };

        // Handles error-parameter replies the same way: matched by phone number only, with the
        // wait state left alone.
        errorParametersReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        showErrorParametersDialog();
                    }
                }
            }
        };

        // These registrations last for the activity's whole life and pair with the unregister
        // calls in onDestroy.
        registerReceiver(smsResultReceiver, smsResultFilter);
        registerReceiver(replyReceiver, alarmsFilter);
        registerReceiver(refreshReceiver, updateUiFilter);
        registerReceiver(wrongPasswordReceiver, wrongPasswordFilter);
        registerReceiver(errorParametersReceiver, errorParametersFilter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items from this menu are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.mode_heating_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(smsResultReceiver);
        unregisterReceiver(replyReceiver);
        unregisterReceiver(refreshReceiver);
        unregisterReceiver(wrongPasswordReceiver);
        unregisterReceiver(errorParametersReceiver);
        // Cancelling the timer stops any later check from running against this destroyed
        // activity's dialog.
        if (myTimer != null) myTimer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(getApplicationContext(), confAIActivity.class);
                intent.putExtra("device_id", device.id);
                intent.putExtra("analog_input_id", analogInput.id);
                startActivity(intent);
                finish();
                return true;
            // Refresh starts the confirm-and-send flow for a new alarms request.
            case R.id.action_refresh:
                requestAlarms();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with activityResumed in onResume, so ForegroundState is told each time this screen
        // leaves or returns to the foreground.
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
