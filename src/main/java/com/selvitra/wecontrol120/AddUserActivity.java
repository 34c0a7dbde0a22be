/*
 * Shows a screen for one device and user loaded from the database, and lets the user ask the
 * device for its user list by SMS through the refresh menu item. sendUsersRequest queues one
 * message tagged with a fresh id, and showConfirmSendDialog sends it on confirmation, shows a
 * spinner, sets waitingForSms and starts a 50 second timeout. Five broadcast receivers are
 * registered in onCreate and unregistered in onDestroy, and they react to send results, replies
 * and error replies from the device's number. The receivers share waitingForSms, replyReceived and
 * smsId with the timeout task, and a UI-update broadcast restarts the activity with the same
 * extras so it reloads from the database.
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
import com.selvitra.wecontrol120.b.User;
import com.selvitra.wecontrol120.smsManager.SmsSender;

import java.util.Timer;
import java.util.TimerTask;

public class AddUserActivity extends AppCompatActivity {

    /**
     * Loaded in onCreate from the ids in the launch intent and read without null checks by the
     * receivers and navigation, so the intent is expected to carry ids of rows that exist.
     */
    private Device device;
    private User user;

    /**
     * Created anew each time a send is confirmed; the not-sent receiver, the UI-update receiver
     * and the timeout dismiss it only while waitingForSms is true, which keeps it from being
     * dismissed twice.
     */
    ProgressDialog progressDialog;
    /**
     * waitingForSms stays true from confirmation until send failure, success or timeout clears it;
     * replyReceived is set by the reply receiver and read by the timeout task. Both are touched
     * only on the main thread, because registered receivers run there and the timer hands its work
     * to runOnUiThread.
     */
    Boolean waitingForSms = false, replyReceived = false;
    Timer timer;
    /**
     * Id of the last queued request, replaced by sendUsersRequest; not-sent results carrying
     * another sms_ID are ignored.
     */
    String smsId = "";


    /**
     * These action strings must match the actions broadcast elsewhere in the app for SMS results
     * and parsed replies, or the receivers never fire.
     */
    IntentFilter updateUiFilter = new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
    IntentFilter usersFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.dev.users");
    IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
    IntentFilter errorParametersFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
    IntentFilter wrongPasswordFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");

    private BroadcastReceiver smsResultReceiver, replyReceiver, updateUiReceiver, wrongPasswordReceiver, errorParametersReceiver;

    boolean sendingFlag = false;
    /**
     * Holds the queued messages between sendUsersRequest and the confirm or cancel callback of the
     * dialog.
     */
    private SmsSender smsManager = new SmsSender(this);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /* Load the device and the user passed in the intent extras */
        if(getIntent() != null){
            // Extras are read before super.onCreate; the ids are read with getInt and widened to
            // long for the lookups, and the database is closed right after.
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            this.device = db.getDeviceById((long) getIntent().getExtras().getInt("device_id"));
            this.user = db.getUserById((long) getIntent().getExtras().getInt("user_id"));
            db.closeDatabase();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_user_activity);


        this.getSupportActionBar().setTitle(device.name);
        ActionBar ab = this.getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(true); //Enabling the back arrow on the action bar

        //Getting date and time from the device as saved in the DB and if none found...
        String datetime = device.lastUpdate;
        // A null or empty timestamp is shown as the localized never string after the last update
        // label.
        if(datetime == null || datetime.equals("")) datetime = getString(R.string.never);
        this.getSupportActionBar().setSubtitle(getString(R.string.last_update)+" "+datetime);

        //Arrow on the left of the action bar
        ArrowDrawable upArrow = new ArrowDrawable(this){
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };
        upArrow.setProgress(1f);
        ab.setHomeAsUpIndicator(upArrow);


        /* ---------------------- */
        /* RECEIVERS DECLARATIONS */
        /* ---------------------- */
        smsResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getExtras() != null){

                    // The result kind is read from an extra whose key is the action name itself.
                    if(intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")) {
                        if(!intent.getExtras().getString("sms_ID").equals(smsId)){
                            // Nothing to do for a sent SMS
                        }
                    }
                    else if(intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent")) {
                        if(intent.getExtras().getString("sms_ID").equals(smsId)){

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

        //Received each time a users SMS response has been received for a device
        replyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getExtras() != null){

                    //Check if SMS sender number is the same of the current open activity
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)){
                        replyReceived = true;
                    }
                }
            }
        };

        //Received when the UI has to be updated after a response
        updateUiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getExtras() != null){

                    //Check if SMS sender number is the same of the current open activity
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)){

                        if(waitingForSms){
                            waitingForSms = false;

                            progressDialog.dismiss();

                            // Reload current activity

                            Intent i = new Intent(getApplicationContext(), AddUserActivity.class);
                            i.putExtra("device_id", device.id);
                            i.putExtra("user_id", user.id);
                            startActivity(i);
                            finish();
                        }
                    }
                }
            }
        };

        // Shows the wrong-password dialog for replies from this device's number; it leaves
        // waitingForSms and the spinner as they are, so the timeout or a later update still ends
        // the wait.
        wrongPasswordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getExtras() != null){
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {   //Check if SMS sender number is the same of the current open activity
                        showWrongPasswordDialog();
                    }
                }
            }
        };
        // Same pattern as the wrong-password receiver, for replies that report bad parameters.
        errorParametersReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getExtras() != null){
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {   //Check if SMS sender number is the same of the current open activity
                        showErrorParametersDialog();
                    }
                }
            }
        };

        //Register Receivers
        registerReceiver(smsResultReceiver, smsResultFilter);
        registerReceiver(replyReceiver, usersFilter);
        registerReceiver(updateUiReceiver, updateUiFilter);
        registerReceiver(wrongPasswordReceiver, wrongPasswordFilter);
        registerReceiver(errorParametersReceiver, errorParametersFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the action_refresh item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.mode_heating_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Unregister Receivers
        unregisterReceiver(smsResultReceiver);
        unregisterReceiver(replyReceiver);
        unregisterReceiver(updateUiReceiver);
        unregisterReceiver(wrongPasswordReceiver);
        unregisterReceiver(errorParametersReceiver);
        if (timer != null) timer.cancel();
    }

    @Override
    public void onBackPressed() {

        // Back goes explicitly to UsersActivity for the same device instead of relying on the back
        // stack, and this activity is finished.
        Intent i = new Intent(getApplicationContext(), UsersActivity.class);
        i.putExtra("device_id", device.id);
        startActivity(i);
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The up arrow behaves like back: it opens UsersActivity for this device and finishes
            // this screen.
            case android.R.id.home: {
                Intent i = new Intent(getApplicationContext(), UsersActivity.class);
                i.putExtra("device_id", device.id);
                startActivity(i);
                finish();
                break;
            }
            case R.id.action_refresh:{
                // Refresh is the only way a request is sent from this screen; it queues the
                // message and asks for confirmation first.
                sendUsersRequest();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // ForegroundState is updated on every pause and resume so the timeout can decide whether
        // to show its dialog.
        ForegroundState.activityPaused();
    }


    @Override
    protected void onResume() {
        super.onResume();
        ForegroundState.activityResumed();
    }



    // *************
    // FUNCTIONS
    // *************

    /** Send "DEVUSERS <id>" SMS */
    private void sendUsersRequest() {

        // Clearing first leaves only this request in the queue, so the confirmation shows a count
        // of 1.
        smsManager.clear(); //Reset messages list to be sent

        //Generate an SMS ID for control send/receive
        smsId = IdGenerator.generate(4);

        // The id is both part of the command text, as DEVUSERS, a space and the id, and passed to
        // addMessage alongside it.
        String text = "DEVUSERS "+smsId;
        smsManager.addMessage(device.phoneNumber, text, smsId);
        // Nothing is sent yet; sending happens only in the dialog's confirm callback.
        showConfirmSendDialog();
    }

    /**
     * The four error dialog helpers differ only in their message string; each uses the same error
     * string and red error icon and is shown at once.
     */
    private void showWrongPasswordDialog(){

        MaterialDialog.Builder mDialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.wrong_password))
                .title(R.string.error)
                .icon(this.getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok);

        mDialog.show();
    }
    private void showErrorParametersDialog(){

        MaterialDialog.Builder mDialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.error_parameters))
                .title(R.string.error)
                .icon(this.getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok);

        mDialog.show();
    }
    private void showSmsNotSentDialog(){

        MaterialDialog.Builder mDialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.SMSnotSent))
                .title(R.string.error)
                .icon(this.getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok);

        mDialog.show();
    }
    /**
     * Called only by the timeout task, and only when the app is in the foreground.
     */
    private void showNoSmsReceivedDialog(){

        MaterialDialog.Builder mDialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.noSMSreceived))
                .title(R.string.error)
                .icon(this.getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok);

        mDialog.show();
    }
    private void showConfirmSendDialog(){

        MaterialDialog.Builder mDialog = new MaterialDialog.Builder(this);
        // The %S placeholder in the localized text is replaced with the queued message count,
        // which is 1 after sendUsersRequest.
        mDialog.content( getString(R.string.send_N_message).replace("%S", ""+smsManager.getMessageCount()) )
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .title(R.string.warning)
                .icon( this.getResources().getDrawable(R.drawable.ic_warning_amber_24dp) )
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        Log.d("TOTAL MESSAGES: ", smsManager.getMessageCount()+" "+smsManager.toString());

                        smsManager.sendAll(); //Send SMS list

                        progressDialog = new ProgressDialog(AddUserActivity.this);
                        // Not cancelable, so the wait ends only through a receiver or the timeout.
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.waiting_sms));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();

                        // Set only after progressDialog is assigned, because every path that sees
                        // it true dismisses that dialog.
                        waitingForSms = true;

                        // A check every 1000 * 50 = 50000 ms, that is 50 seconds; the work
                        // is posted to the UI thread because TimerTask runs on the Timer's own
                        // thread, while the dialogs and flags belong to the main thread.
                        if (timer != null) timer.cancel();
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {


                                        // With no reply and the wait still open, the spinner is
                                        // closed and, in the foreground only, the no-SMS dialog
                                        // appears; if a success update already cleared
                                        // waitingForSms, nothing happens.
                                        if(!replyReceived){
                                            timer.cancel();
                                            if(waitingForSms){
                                                progressDialog.dismiss();
                                                waitingForSms = false;
                                                if(ForegroundState.isActivityVisible()) {
                                                    showNoSmsReceivedDialog();
                                                }
                                            }
                                        }
                                        else{
                                            //A reply was received: reset the flag and check again
                                            replyReceived = false;
                                        }
                                    }
                                });
                            }
                        }, 1000 * 50, 1000 * 50);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog){

                        // Cancel path: the queue is emptied so a later refresh starts clean, while
                        // smsId keeps the id of the unsent request.
                        smsManager.clear(); //Reset messages list to be sent
                    }
                });

        mDialog.show();
    }


}
