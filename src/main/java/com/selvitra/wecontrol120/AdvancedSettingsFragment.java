/*
 * Edits a device's switch settings, PIN and password by sending SMS commands and saves the
 * accepted values to the database. onCreateView loads the device from the host activity's
 * "device_id" extra, fills the switches from its stored values and wires the send button and the
 * change-password link. The send button queues one command for each switch that differs from the
 * stored value, plus a PIN command if one was typed. The password dialog queues a single PASSWORD
 * command instead; both paths share smsId and the confirmation dialog. The result receiver closes
 * the progress dialog, and on a "sent" result for the current smsId it writes the UI state or the
 * new password into the database.
 */
package com.selvitra.wecontrol120;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol120.util.DisplayUtils;
import com.selvitra.wecontrol120.util.IdGenerator;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.rengwuxian.materialedittext.MaterialEditText;

public class AdvancedSettingsFragment extends Fragment {

    MaterialEditText pinEditText;
    MaterialEditText newPasswordEditText;
    SwitchCompat enableAllSwitch;
    SwitchCompat bootSmsSwitch;
    SwitchCompat onlyModemSwitch;
    TextView changePasswordView;
    FloatingActionButton sendButton;
    View rootView;
    Activity activity;
    /**
     * Holds an empty Device until onCreateView replaces it with the stored one; the switch
     * comparisons and command texts read its fields.
     */
    Device device=new Device();
    ProgressDialog progressDialog;
    /**
     * True between a confirmed send and the first result broadcast; guards the single dismissal of
     * progressDialog.
     */
    Boolean waitingForSms=false;
    /**
     * Null marks a settings send and non-null marks a password send; updateDeviceFromUi uses it to
     * choose which fields to store.
     */
    String newPassword;
    /**
     * Shared by every message of one send; the receiver acts only on results carrying this id.
     */
    String smsId="";

    IntentFilter smsResultFilter=new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");

    private BroadcastReceiver smsResultReceiver;

    private SmsSender smsQueue;


    private void sendChangedSettings() {
        // The queue is cleared and a new id generated, so results from earlier sends no longer
        // match.
        smsQueue.clear();
        smsId = IdGenerator.generate(4);
        // Reset so that a later successful send stores the switches and not a password left from
        // an earlier dialog.
        newPassword = null;
        pinEditText.setError(null);
        // The PIN is optional; when typed it must be digits only, otherwise validate shows the
        // error and nothing is queued.
        if(pinEditText.getText().toString() != null && !pinEditText.getText().toString().equals("")) {
            if (!pinEditText.validate("[0-9]+", getString(R.string.positive_integer)))
                return;
        }

        // Stored values are 1 or 0, e.g. enableAll 1 with the switch off gives 0, so "ALL
        // <password> OFF" is queued. Unchanged switches add no message.
        if(device.enableAll != (enableAllSwitch.isChecked() ? 1:0))
            sendEnableAll();
        if(device.bootStatus != (bootSmsSwitch.isChecked() ? 1:0))
            sendBootSms();
        if(device.onlyModem != (onlyModemSwitch.isChecked() ? 1:0))
            sendOnlyModem();
        if(pinEditText.getText().toString() != null && !pinEditText.getText().toString().equals(""))
            sendPin();

        // Show send sms dialog
        if(smsQueue.getMessageCount()>0)
            showSendConfirmDialog();
    }

    private void updateDeviceFromUi(){
        // Called only from a matching "sent" result, so the database reflects what the device was
        // told.
        DatabaseHelper db=new DatabaseHelper(getActivity());

        // A password change sends the password alone, so the switches are stored only with a
        // settings send, and a new password only when its own SMS went out.
        if(newPassword == null) {
            device.enableAll=enableAllSwitch.isChecked()?1:0;
            device.bootStatus=bootSmsSwitch.isChecked()?1:0;
            device.onlyModem=onlyModemSwitch.isChecked()?1:0;
        }
        if(newPassword != null && !newPassword.equals(""))
            device.password=newPassword;

        db.updateDevice(device);
        db.closeDatabase();
    }

    private void sendEnableAll() {
        String prefix="ALL ";
        // A device whose language field is 0 gets the alternative keyword; the command is keyword,
        // current password, then ON or OFF.
        if(device.language == 0)
            prefix = "ABILITATUTTI ";
        String message=prefix+device.password+" "+(enableAllSwitch.isChecked()?"ON":"OFF");
        smsQueue.addMessage(device.phoneNumber, message, smsId);
    }

    private void sendBootSms() {
        String prefix="BOOT ";
        if(device.language == 0)
            prefix = "STATOBOOT ";
        String message=prefix+device.password+" "+(bootSmsSwitch.isChecked()?"ON":"OFF");
        smsQueue.addMessage(device.phoneNumber, message, smsId);
    }

    private void sendOnlyModem() {
        String prefix="MODEMONLY ";
        if(device.language == 0)
            prefix = "SOLOMODEM ";
        String message=prefix+device.password+" "+(onlyModemSwitch.isChecked()?"ON":"OFF");
        smsQueue.addMessage(device.phoneNumber, message, smsId);
    }

    private void sendPin() {
        String prefix="PIN ";
        if(device.language == 0)
            prefix = "PIN ";
        // The PIN command carries the current password followed by the typed digits.
        String message=prefix+device.password+" "+pinEditText.getText().toString();
        smsQueue.addMessage(device.phoneNumber, message, smsId);
    }

    private void sendPassword() {
        // A password change gets its own id, and the queue was cleared by the dialog, so the
        // PASSWORD message is sent alone.
        smsId = IdGenerator.generate(4);
        String prefix="PASSWORD ";
        if(device.language == 0)
            prefix = "PASSWORD ";
        // The old password authorises the command; device.password is replaced only after the send
        // is reported as done.
        String message=prefix+device.password+" "+newPassword;
        smsQueue.addMessage(device.phoneNumber, message, smsId);
    }

    /**
     * Shows change password dialog
     */
    private void showChangePasswordDialog() {
        MaterialDialog changeDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.insert_the_new_password)
                .customView(R.layout.change_password_layout, true)
                .positiveText(R.string.send)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        smsQueue.clear();
                        newPasswordEditText.setError(null);
                        // The new password must be digits only; on failure validate shows the
                        // error and nothing is queued.
                        if (newPasswordEditText.validate("[0-9]+", getString(R.string.positive_integer))) {
                            // Send new password
                            newPassword = newPasswordEditText.getText().toString();
                            sendPassword();
                            // Ask confirmation;
                            showSendConfirmDialog();
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Clear sms queue
                        smsQueue.clear();
                        dialog.dismiss();
                    }
                })
                .build();

        // The field is looked up after build and before show, so onPositive can read it.
        newPasswordEditText=(MaterialEditText) changeDialog.getCustomView().findViewById(R.id.new_password);

        changeDialog.show();
    }


    /**
     * Shows an error dialog telling that an
     * sms cannot be send
     */
    private void showSmsNotSentDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.SMSnotSent))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    private void showSmsSentDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.SMSsent))
                .title(R.string.successful)
                .icon(getResources().getDrawable(R.drawable.ic_done_green_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Shows confirm sending sms dialog
     */
    public void showSendConfirmDialog() {
        // Show SMS sending confirmation dialog
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
        // The "%S" placeholder is replaced by the queue size, e.g. three changed switches give
        // "3".
        dialog.content(getString(R.string.send_N_message).replace("%S", smsQueue.getMessageCount() + ""))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .title(R.string.warning)
                .icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Send SMSs marking them with SMS ID
                        Log.d("TOTAL MESSAGES: ", smsQueue.getMessageCount() + " " + smsQueue.toString());
                        smsQueue.sendAll();

                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.sendingSMS));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        // Stays true until the first result broadcast arrives; this fragment has
                        // no timeout.
                        waitingForSms = true;
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        smsQueue.clear();
                    }
                });
        dialog.show();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retrieve main activity Device object
        if (getActivity().getIntent() != null) {
            DatabaseHelper db = new DatabaseHelper(getActivity());
            // The device comes from the host activity's intent, so the fragment needs an activity
            // started with a "device_id" extra.
            device = db.getDeviceById(getActivity().getIntent().getExtras().getInt("device_id"));
            db.close();
        }

        // Created here instead of at field declaration because the activity context is only
        // available once attached.
        smsQueue=new SmsSender(getActivity());

        rootView = inflater.inflate(R.layout.advanced_settings_fragment, container, false);

        RelativeLayout advancedSettingsLayout=(RelativeLayout)rootView.findViewById(R.id.relativeLayout);
        // The layout is at least the screen height minus 81 dp, e.g. a 1920 px screen where 81 dp
        // converts to 243 px gives 1677 px.
        advancedSettingsLayout.setMinimumHeight(DisplayUtils.getScreenHeight(getActivity().getWindowManager())-(int) DisplayUtils.dpToPx(81f, getActivity().getApplicationContext()));

        changePasswordView=(TextView)rootView.findViewById(R.id.change_password);
        pinEditText=(MaterialEditText)rootView.findViewById(R.id.pin);
        enableAllSwitch=(SwitchCompat)rootView.findViewById(R.id.enable_all);
        bootSmsSwitch=(SwitchCompat)rootView.findViewById(R.id.boot_sms);
        onlyModemSwitch=(SwitchCompat)rootView.findViewById(R.id.only_modem);

        // The switches start from the stored values, which is what sendChangedSettings compares
        // them against later.
        enableAllSwitch.setChecked(device.enableAll==1);
        bootSmsSwitch.setChecked(device.bootStatus==1);
        onlyModemSwitch.setChecked(device.onlyModem==1);

        sendButton=(FloatingActionButton)rootView.findViewById(R.id.send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChangedSettings();
            }
        });

        changePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });

        smsResultReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Filter the sms receiver to listen for messages
                // with the fragment SMS ID
                if (intent.getExtras() != null) {
                    // Any result broadcast with extras closes the progress dialog, even one whose
                    // sms_ID does not match.
                    if(waitingForSms) {
                        waitingForSms = false;
                        progressDialog.dismiss();
                    }
                    if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")) {
                        // Each "sent" result with the current id saves the UI state or password
                        // and shows the success dialog; with several queued messages this can
                        // happen more than once.
                        if (intent.getExtras().getString("sms_ID").equals(smsId)) {
                            updateDeviceFromUi();
                            showSmsSentDialog();
                            return;
                        }
                    } else if(intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent")){
                        // A failure for the current id shows an error and leaves the database
                        // unchanged.
                        if (intent.getExtras().getString("sms_ID").equals(smsId)) {
                            showSmsNotSentDialog();
                            return;
                        }
                    }
                }
            }
        };


        // Registered on the host activity, so it must be unregistered there in onDestroy.
        getActivity().registerReceiver(smsResultReceiver, smsResultFilter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreateView.
        getActivity().unregisterReceiver(smsResultReceiver);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


}
