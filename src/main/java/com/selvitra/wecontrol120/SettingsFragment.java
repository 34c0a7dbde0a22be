/*
 * Edits a device's service-center number and alarm options and sends the changes to the device as
 * SMS commands. onCreateView loads the device from the host activity's device_id extra, fills the
 * fields and wires the listeners. sendChangedSettings checks the input, compares it with the
 * stored device and queues one message per changed setting, all tagged with one smsId; confirmSend
 * asks before sending and shows a spinner. resultReceiver closes the spinner on a send result.
 * Only a matching sent result writes the edited values to the database, through saveSettings.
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
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.selvitra.wecontrol120.util.DisplayUtils;
import com.selvitra.wecontrol120.util.IdGenerator;
import com.rengwuxian.materialedittext.MaterialEditText;

public class SettingsFragment extends Fragment{

    /**********************************************************************************************\
     *                                      Variables.
    \**********************************************************************************************/

    View rootView;
    MaterialEditText serviceCenterField, frequencyField;
    SwitchCompat alarmsSwitch, recurrentSwitch;
    TextView advancedLink;
    FloatingActionButton sendButton;
    Activity activity;
    ProgressDialog progressDialog;
    /**
     * Created in onCreateView with the host activity. Cleared at the start of every send attempt
     * and when the user declines.
     */
    private SmsSender smsManager;
    private BroadcastReceiver resultReceiver;

    /**
     * A placeholder until onCreateView replaces it with the stored device. saveSettings writes its
     * edited fields back.
     */
    Device device = new Device();
    /**
     * True while the sending spinner is shown; resultReceiver clears it and closes the spinner.
     */
    Boolean sending = false;
    /**
     * Every message queued in one batch is tagged with this same id.
     */
    String smsId = "";

    IntentFilter resultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");

    /**********************************************************************************************\
     *                                  Activity Life Cycle
    \**********************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getActivity().getIntent() != null) {
            DatabaseHelper helper = new DatabaseHelper(getActivity());
            device = helper.getDeviceById((long) getActivity().getIntent().getExtras().getInt("device_id"));
            helper.close();
        }

        smsManager = new SmsSender(getActivity());

        rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        // Set the min height of the relative layout
        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.relativeLayout);
        // The minimum height is the screen height from DisplayUtils less DisplayUtils.dpToPx(81).
        rl.setMinimumHeight(DisplayUtils.getScreenHeight(getActivity().getWindowManager()) - (int) DisplayUtils.dpToPx(81.0F,getActivity().getApplicationContext()));

        advancedLink = (TextView)rootView.findViewById(R.id.advanced);
        serviceCenterField = (MaterialEditText)rootView.findViewById(R.id.service_center);
        frequencyField = (MaterialEditText)rootView.findViewById(R.id.sending_frequency);
        alarmsSwitch = (SwitchCompat)rootView.findViewById(R.id.enable_alarms);
        recurrentSwitch = (SwitchCompat)rootView.findViewById(R.id.send_alarms_recurrently);
        sendButton = (FloatingActionButton)rootView.findViewById(R.id.send);

        // The stored flags are ints, so only the value 1 checks a switch. The frequency is shown
        // as text; for example, 0 becomes "0".
        serviceCenterField.setText(device.serviceCenter);
        alarmsSwitch.setChecked(device.alarms == 1);
        recurrentSwitch.setChecked(device.resetAlarms == 1);
        frequencyField.setText("" + device.resetAlarmTime);
        // Run once so that the initial visibility matches the stored recurrent flag. The listener
        // below keeps it in sync afterwards.
        updateFrequencyVisibility();

        recurrentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateFrequencyVisibility();
            }
        });
        advancedLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdvancedDialog();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendChangedSettings();
            }
        });

        // Any result broadcast with extras closes the spinner, even one for another id. Only a
        // sent result with this smsId saves and shows success; a matching not-sent result shows
        // failure and leaves the stored settings untouched. Because the batch shares one id, the
        // first matching sent result saves all the edited values.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    if (sending) {
                        sending = false;
                        progressDialog.dismiss();
                    }
                    if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent") &&
                            intent.getExtras().getString("sms_ID").equals(smsId)) {
                        saveSettings();
                        showSmsSentDialog();
                    } else if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent") &&
                            intent.getExtras().getString("sms_ID").equals(smsId)) {
                        showSmsNotSentDialog();
                    }
                }
            }
        };

        getActivity().registerReceiver(resultReceiver, resultFilter);

        return rootView;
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
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(resultReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**********************************************************************************************\
     *                                  Private Methods
    \**********************************************************************************************/

    private void updateFrequencyVisibility(){
        if(recurrentSwitch.isChecked()){
            frequencyField.setVisibility(View.VISIBLE);
        } else{
            // GONE also removes the field's space from the layout while recurrent alarms are off.
            frequencyField.setVisibility(View.GONE);
        }
    }

    private void showAdvancedDialog() {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
        dialog.content(getString(R.string.to_advanced))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .title(R.string.warning)
                .icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        // Opens AdvancedSettingsActivity for the same device and finishes the host
                        // activity.
                        Intent i = new Intent(getActivity(), AdvancedSettingsActivity.class);
                        i.putExtra("device_id", device.id);
                        startActivity(i);
                        getActivity().finish();
                    }

                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                    }
                });
        dialog.show();
    }

    private void sendChangedSettings(){
        // Clearing the queue and drawing a new id on each press means a batch holds only this
        // press's messages.
        smsManager.clear();
        smsId = IdGenerator.generate(4);

        serviceCenterField.setError(null);
        // Nothing is queued unless validate(...) returns true for a plus sign followed by digits.
        // "+391234567" passes; "391234567" and "+39 123" do not.
        if(serviceCenterField.validate("^\\+[0-9]+$", getString(R.string.phoneNumberError))){
            if(recurrentSwitch.isChecked()) {
                frequencyField.setError(null);
                // The frequency is tested only when recurrent alarms are on, against one to nine
                // digits such as "30". On failure nothing is queued, since the queue was cleared
                // above.
                if(!frequencyField.validate("[0-9]{1,9}",getString(R.string.positive_integer))){
                    return;
                }
            }

            // The service center is queued only if its text differs from the stored value.
            if(!serviceCenterField.getText().toString().equals(device.serviceCenter)){
                sendServiceCenter();
            }

            // The test reads as "flag differs" OR ("switch on" AND "frequency differs").
            // Integer.parseInt therefore runs only when the switch is on, and the hidden field is
            // never parsed. Example: stored 1 and 30, switch on with "45", queues a reset; with
            // "30" it does not.
            if(device.resetAlarms != (recurrentSwitch.isChecked() ? 1 : 0) ||
                    recurrentSwitch.isChecked() &&
                            device.resetAlarmTime != Integer.parseInt(frequencyField.getText().toString())){
                sendAlarmReset();
            }

            if(device.alarms != (alarmsSwitch.isChecked() ? 1 : 0)){
                sendAlarmEnable();
            }

            // When nothing changed, no dialog opens and no SMS is sent.
            if(smsManager.getMessageCount() > 0) {
                confirmSend();
            }
        }
    }

    /**
     * Called only from resultReceiver after a matching sent result. The frequency is overwritten
     * only when recurrent alarms are on; otherwise the old value stays.
     */
    private void saveSettings() {
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        device.serviceCenter = serviceCenterField.getText().toString();
        device.alarms = alarmsSwitch.isChecked() ? 1 : 0;
        device.resetAlarms = recurrentSwitch.isChecked() ? 1 : 0;
        if(recurrentSwitch.isChecked()){
            device.resetAlarmTime = Integer.parseInt(frequencyField.getText().toString());
        }
        helper.updateDevice(device);
        helper.closeDatabase();
    }

    private void sendServiceCenter(){
        // A language of 0 selects the first prefix, and any other value the second. For example:
        // "CENTER <password> +391234567".
        String prefix = (device.language == 0 ? "CENTRO " : "CENTER ");
        String message = prefix + device.password + " " + serviceCenterField.getText().toString();
        smsManager.addMessage(device.phoneNumber, message, smsId);
    }

    private void sendAlarmReset(){
        String prefix = (device.language == 0 ? "RESETALLARMI " : "RESETALARM ");
        // The result is either "RESETALARM <password> ON 30" for a frequency of 30, or "RESETALARM
        // <password> OFF 0" when the switch is off.
        String message = prefix + device.password + " " +
                (recurrentSwitch.isChecked() ? "ON " + Integer.parseInt(frequencyField.getText().toString()) :
                        "OFF 0");
        smsManager.addMessage(device.phoneNumber, message, smsId);
    }

    private void sendAlarmEnable(){
        String prefix = (device.language == 0 ? "ALLARMI " : "ALARM ");
        // The result is, for example, "ALARM <password> ON" or "ALARM <password> OFF".
        String message = prefix + device.password + " " +
                (alarmsSwitch.isChecked() ? "ON" : "OFF");
        smsManager.addMessage(device.phoneNumber, message, smsId);
    }

    /**
     * Displays a dialog when the SMS is not correctly sent
     */

    private void showSmsNotSentDialog(){
        new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.SMSnotSent))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok).show();
    }

    /**
     * Displays a dialog when the SMS is sent correctly
     */

    private void showSmsSentDialog(){
        new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.SMSsent))
                .title(R.string.successful)
                .icon(getResources().getDrawable(R.drawable.ic_done_green_24dp))
                .positiveText(R.string.ok).show();
    }

    /**
     * Asks for confirmation before sending messages
     */

    public void confirmSend(){
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
        // "%S" is replaced by the queue size; three changed settings give "3".
        dialog.content(getString(R.string.send_N_message).replace("%S",smsManager.getMessageCount() + ""))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .title(R.string.warning)
                .icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        Log.d("TOTAL MESSAGES: ",smsManager.getMessageCount() + " " + smsManager.toString());
                        smsManager.sendAll();
                        // The spinner is not cancelable, so only resultReceiver closes it.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.sendingSMS));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        sending = true;
                    }

                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        // The stored device stays unchanged here, because saveSettings runs only
                        // after a sent result.
                        smsManager.clear();
                    }
                });
        dialog.show();
    }
}
