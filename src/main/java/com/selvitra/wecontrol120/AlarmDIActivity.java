/*
 * Shows the alarms of one digital input and lets the user ask the device for them again. onCreate
 * loads the device and input named in the intent extras, then registers five receivers that react
 * only to broadcasts for this device's phone number or this request's id. The refresh item queues
 * one DEVALARMS message, and the confirm dialog sends it, shows a spinner and starts the reply
 * timer. The wait ends when the stored reply reopens the screen, when the request is not sent, or
 * when the timer runs out. onDestroy unregisters the receivers and cancels the timer.
 */
package com.selvitra.wecontrol120;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drawer.arrow.ArrowDrawable;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.selvitra.wecontrol120.util.ForegroundState;
import com.selvitra.wecontrol120.util.IdGenerator;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts AlarmDIFragment, the H and L alarms of one digital input, like AlarmAIActivity does for an
 * analog input. The refresh menu item asks the device for its alarms with DEVALARMS; the type-5
 * reply is stored by SmsMessageHandler and the screen reopens itself to show it.
 */
public class AlarmDIActivity extends AppCompatActivity {

    /**
     * Set in onCreate from the intent extras. The receivers compare each broadcast's phone number
     * with device.phoneNumber, and openConfiguration passes both ids on.
     */
    private Device device;
    private DigitalInput digitalInput;

    /**
     * Built in the constructor on this activity. Its queue is cleared before each request and when
     * the user cancels, so it holds at most the one pending DEVALARMS message.
     */
    private SmsSender smsSender;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so broadcasts are handled
     * only while this screen exists.
     */
    private BroadcastReceiver smsResultReceiver, refreshReceiver, replyReceiver, wrongPasswordReceiver, errorParametersReceiver;

    /**
     * waitingForSms is true from sending until the reply reopens the screen, a not-sent result
     * arrives or the timer gives up. replyReceived is set by replyReceiver and cleared by the next
     * timer tick.
     */
    Boolean waitingForSms = false;
    Boolean replyReceived = false;
    Timer timer;

    ProgressDialog progressDialog;

    /**
     * The id of the latest request. smsResultReceiver ignores results carrying any other id.
     */
    String smsId = "";

    IntentFilter updateUiFilter = new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
    IntentFilter alarmsFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.dev.alarms");
    IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
    IntentFilter errorParametersFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
    IntentFilter wrongPasswordFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");

    public AlarmDIActivity() {
        smsSender = new SmsSender(this);
    }

    private void requestAlarms() {
        // Clearing first keeps exactly one message in the queue, so the confirm dialog reports a
        // count of 1.
        smsSender.clear();
        // The same id goes into the SMS text and is passed as the message id, so the send result
        // broadcast can be matched against smsId.
        smsId = IdGenerator.generate(4);
        smsSender.addMessage(device.phoneNumber, "DEVALARMS " + smsId, smsId);
        confirmAndSendRequest();
    }

    private void showErrorDialog(int content) {
        new MaterialDialog.Builder(this).content(getString(content))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Waits 50 seconds for the reply. A part of a multipart reply that came in the meantime starts
     * another wait; otherwise, if the screen is still waiting, the reply counts as missing. Each
     * wait replaces the one before, and the last ends with the screen.
     */
    private void waitForReply() {
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread. Moving to the UI thread keeps the flags
                // and dialogs on the same thread as the receivers.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a reply part arrives 30 s after sending. At 50 s the flag is
                        // cleared and a new 50 s wait starts. If the wait is still open at 100 s
                        // with no further part, the no-SMS error is shown.
                        if (replyReceived) {
                            replyReceived = false;
                            waitForReply();
                        } else if (waitingForSms) {
                            // progressDialog is created in onPositive before waitingForSms becomes
                            // true, so it is not null here.
                            progressDialog.dismiss();
                            waitingForSms = false;
                            showErrorDialog(R.string.noSMSreceived);
                        }
                    }
                });
            }
        }, 50000L);
    }

    private void confirmAndSendRequest() {
        new MaterialDialog.Builder(this)
                .content(getString(R.string.send_N_message).replace("%S", smsSender.getMessageCount() + ""))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .title(R.string.warning)
                .icon(getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The spinner and the timer start only after the message is handed to the
                        // sender. Cancelling instead sends nothing and starts no wait.
                        smsSender.sendAll();
                        progressDialog = new ProgressDialog(AlarmDIActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.waiting_sms));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        waitingForSms = true;
                        waitForReply();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Empties the queue so a later request starts clean.
                        smsSender.clear();
                    }
                })
                .show();
    }

    /**
     * Back and up go to the configuration of the same digital input.
     */
    private void openConfiguration() {
        Intent intent = new Intent(getApplicationContext(), confDIActivity.class);
        intent.putExtra("device_id", device.id);
        intent.putExtra("digital_input_id", digitalInput.id);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so returning from the configuration
        // does not land here again.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leads to the configuration of this input rather than to whatever screen came
        // before.
        openConfiguration();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The records are loaded before setContentView so the action bar can use device.name and
        // lastUpdate.
        if (getIntent() != null) {
            DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
            device = databaseHelper.getDeviceById(getIntent().getExtras().getInt("device_id"));
            digitalInput = databaseHelper.getDigitalInputById(getIntent().getExtras().getInt("digital_input_id"));
            databaseHelper.closeDatabase();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_di);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(device.name);
        actionBar.setDisplayHomeAsUpEnabled(true);
        String s = device.lastUpdate;
        // A null or empty lastUpdate is shown as the "never" string instead of a blank.
        if (device.lastUpdate == null || device.lastUpdate.equals(""))
            s = getString(R.string.never);
        actionBar.setSubtitle(getString(R.string.last_update) + " " + s);

        // isLayoutRtl is forced to false so the arrow keeps the same direction in right-to-left
        // layouts. It is fixed at progress 1 and never animated.
        ArrowDrawable arrow = new ArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };
        arrow.setProgress(1f);
        actionBar.setHomeAsUpIndicator(arrow);

        // A sent request keeps the spinner until the reply; a not-sent one ends the wait.
        smsResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // A sent result for this id is deliberately ignored, so the spinner stays
                    // until the reply arrives or the timer ends.
                    if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent") && intent.getExtras().getString("sms_ID").equals(smsId)) {
                        showErrorDialog(R.string.SMSnotSent);
                        if (waitingForSms) {
                            waitingForSms = false;
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        };

        replyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // A part of the alarms reply from this device marks the reply as in progress.
                    // It does not end the wait; it only makes the next timer tick start another
                    // wait.
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        replyReceived = true;
                    }
                }
            }
        };

        // The whole reply is stored: the screen reopens itself to read it from the database.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // Requiring waitingForSms means an update for this device arriving while no
                    // request is pending does not reopen the screen.
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber) && waitingForSms) {
                        waitingForSms = false;
                        progressDialog.dismiss();
                        // Reopening with the same two extras makes the new instance reload the
                        // device and input from the database.
                        Intent intentAlarm = new Intent(getApplicationContext(), AlarmDIActivity.class);
                        intentAlarm.putExtra("device_id", device.id);
                        intentAlarm.putExtra("digital_input_id", digitalInput.id);
                        startActivity(intentAlarm);
                        finish();
                    }
                }
            }
        };

        wrongPasswordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // A wrong-password reply only shows the dialog. The spinner stays until the
                    // timer ends the wait.
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        showErrorDialog(R.string.wrong_password);
                    }
                }
            }
        };

        errorParametersReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // Like the wrong-password case, this does not end the wait.
                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        showErrorDialog(R.string.error_parameters);
                    }
                }
            }
        };

        // Registration follows the creation of all five receivers, since each field must be set
        // before it is registered.
        registerReceiver(smsResultReceiver, smsResultFilter);
        registerReceiver(replyReceiver, alarmsFilter);
        registerReceiver(refreshReceiver, updateUiFilter);
        registerReceiver(wrongPasswordReceiver, wrongPasswordFilter);
        registerReceiver(errorParametersReceiver, errorParametersFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected handles the action_refresh item from this menu.
        getMenuInflater().inflate(R.menu.mode_heating_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is unregistered here once.
        unregisterReceiver(smsResultReceiver);
        unregisterReceiver(replyReceiver);
        unregisterReceiver(refreshReceiver);
        unregisterReceiver(wrongPasswordReceiver);
        unregisterReceiver(errorParametersReceiver);
        // Cancelling the timer stops a pending tick from touching the dialogs after the screen is
        // gone.
        if (timer != null) timer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                openConfiguration();
                return true;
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
        // Paired with activityResumed in onResume, so ForegroundState is told each time this
        // screen leaves or returns to the foreground.
        ForegroundState.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ForegroundState.activityResumed();
    }
}
