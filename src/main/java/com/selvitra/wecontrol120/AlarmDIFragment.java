/*
 * Lets the user edit the two alarms of one digital input of a device, H (the input goes high) and
 * L (the input goes low), and pushes the changes to the device as SMS commands, like
 * AlarmAIFragment does for an analog input. digital_input stores alarm H as A and alarm L as B:
 * enable, delay (the option the device reports) and message. submit validates the enabled alarms
 * and queues one command per changed alarm; only a sent result for this batch writes the edited
 * values to the database.
 */
package com.selvitra.wecontrol120;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.selvitra.wecontrol120.util.DisplayUtils;
import com.selvitra.wecontrol120.util.IdGenerator;

public class AlarmDIFragment extends Fragment {

    View rootView;

    MaterialEditText delayA;
    MaterialEditText delayB;
    MaterialEditText messageA;
    MaterialEditText messageB;
    SwitchCompat enableA;
    SwitchCompat enableB;
    FloatingActionButton sendButton;

    Device device = new Device();
    /**
     * Holds the stored state of the input. submit compares the widgets against it to decide which
     * commands to send, and saveConfig overwrites it on success.
     */
    DigitalInput digitalInputConfig = new DigitalInput();

    private BroadcastReceiver smsReceiver;
    private SmsSender smsManager;
    Boolean sending = false;
    ProgressDialog progressDialog;
    String smsId = "";
    IntentFilter resultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");

    /**
     * Shows an alarm's fields only while its switch is on.
     */
    private void updateLayout(SwitchCompat enable, int layout) {
        rootView.findViewById(layout).setVisibility(enable.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Validates the fields of an alarm that is switched on: delay 0 to 65535, message of letters,
     * digits, whitespace, underscore and hyphen.
     */
    private boolean validate(SwitchCompat enable, MaterialEditText delay, MaterialEditText message) {
        if (!enable.isChecked())
            return true;
        delay.setError(null);
        message.setError(null);
        return delay.validate("^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", getString(R.string.positive_integer_max_65535))
                && message.validate("[\\s0-9a-zA-Z_-]+", getString(R.string.valid_text));
    }

    private void submit() {
        smsManager.clear();
        smsId = IdGenerator.generate(4);

        if (!validate(enableA, delayA, messageA) || !validate(enableB, delayB, messageB))
            return;

        // Disabling an alarm is done by resending the input configuration, after which every
        // alarm still on is sent again.
        boolean configSent = digitalInputConfig.enableA == 1 && !enableA.isChecked() || digitalInputConfig.enableB == 1 && !enableB.isChecked();
        if (configSent)
            sendConfigSms();
        if (enableA.isChecked() && (configSent || digitalInputConfig.enableA == 0
                || digitalInputConfig.delayA != Integer.parseInt(delayA.getText().toString())
                || !messageA.getText().toString().equals(digitalInputConfig.messageA)))
            sendAlarm("H", delayA, messageA);
        if (enableB.isChecked() && (configSent || digitalInputConfig.enableB == 0
                || digitalInputConfig.delayB != Integer.parseInt(delayB.getText().toString())
                || !messageB.getText().toString().equals(digitalInputConfig.messageB)))
            sendAlarm("L", delayB, messageB);

        if (smsManager.getMessageCount() > 0) {
            showSendConfirmDialog();
        }
    }

    /**
     * Called by the receiver after a sent result matching smsId. A disabled alarm keeps its stored
     * values, so switching it back on shows the previous settings.
     */
    private void saveConfig() {
        digitalInputConfig.enableA = enableA.isChecked() ? 1 : 0;
        digitalInputConfig.enableB = enableB.isChecked() ? 1 : 0;
        if (digitalInputConfig.enableA == 1) {
            digitalInputConfig.delayA = Integer.parseInt(delayA.getText().toString());
            digitalInputConfig.messageA = messageA.getText().toString();
        }
        if (digitalInputConfig.enableB == 1) {
            digitalInputConfig.delayB = Integer.parseInt(delayB.getText().toString());
            digitalInputConfig.messageB = messageB.getText().toString();
        }
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        dbHelper.updateDigitalInput(digitalInputConfig);
        dbHelper.closeDatabase();
    }

    /**
     * Queues an alarm's command under the current batch id. With language 1, input 3, alarm H,
     * delay 30 and message Door open it reads "ALARMDI", the password, two spaces and
     * "3 H 30 Door open".
     */
    private void sendAlarm(String hl, MaterialEditText delay, MaterialEditText message) {
        String command = (device.language == 0) ? "ALLARMEDI " : "ALARMDI ";
        command += device.password + "  ";
        command += digitalInputConfig.number + " ";
        command += hl + " ";
        command += delay.getText().toString() + " ";
        command += message.getText().toString();
        smsManager.addMessage(device.phoneNumber, command, smsId);
    }

    /**
     * Queues "CONF DI" with the stored configuration of the input, as confDIFragment builds it.
     */
    private void sendConfigSms() {
        String mode = "";
        switch (digitalInputConfig.mode) {
            case 0:
                mode = (device.language == 0 ? "NORMALE" : "NORMAL");
                break;
            case 1:
                mode = (device.language == 0 ? "CONTATORE" : "COUNTER");
                break;
            case 2:
                mode = "RESET";
                break;
            default:
        }
        String command = "CONF DI " + device.password + "  ";
        command += digitalInputConfig.number + " ";
        command += digitalInputConfig.name + " ";
        command += mode + " ";
        command += digitalInputConfig.offLabel + " ";
        command += digitalInputConfig.onLabel;
        smsManager.addMessage(device.phoneNumber, command, smsId);
    }

    private void showResultDialog(int content, int title, int icon) {
        new MaterialDialog.Builder(getActivity())
                .content(getString(content))
                .title(title)
                .icon(getResources().getDrawable(icon))
                .positiveText(R.string.ok)
                .show();
    }

    public void showSendConfirmDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.send_N_message).replace("%S", "" + smsManager.getMessageCount()))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .title(R.string.warning)
                .icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        smsManager.sendAll();
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.sendingSMS));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        sending = true;
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        smsManager.clear();
                    }
                })
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (getActivity().getIntent() != null) {
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            device = dbHelper.getDeviceById(getActivity().getIntent().getExtras().getInt("device_id"));
            digitalInputConfig = dbHelper.getDigitalInputById(getActivity().getIntent().getExtras().getInt("digital_input_id"));
            dbHelper.closeDatabase();
        }

        smsManager = new SmsSender(getActivity());

        rootView = inflater.inflate(R.layout.alarm_di_fragment, container, false);

        RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout);
        mainLayout.setMinimumHeight(DisplayUtils.getScreenHeight(getActivity().getWindowManager()) - (int) DisplayUtils.dpToPx(81, getActivity().getApplicationContext()));

        delayA = (MaterialEditText) rootView.findViewById(R.id.delay_a);
        delayB = (MaterialEditText) rootView.findViewById(R.id.delay_b);
        messageA = (MaterialEditText) rootView.findViewById(R.id.message_a);
        messageB = (MaterialEditText) rootView.findViewById(R.id.message_b);
        enableA = (SwitchCompat) rootView.findViewById(R.id.enable_a);
        enableB = (SwitchCompat) rootView.findViewById(R.id.enable_b);
        sendButton = (FloatingActionButton) rootView.findViewById(R.id.send);

        delayA.setText(digitalInputConfig.delayA + "");
        delayB.setText(digitalInputConfig.delayB + "");
        messageA.setText(digitalInputConfig.messageA);
        messageB.setText(digitalInputConfig.messageB);
        enableA.setChecked(digitalInputConfig.enableA == 1);
        updateLayout(enableA, R.id.layout_alarm_a);
        enableA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLayout(enableA, R.id.layout_alarm_a);
            }
        });
        enableB.setChecked(digitalInputConfig.enableB == 1);
        updateLayout(enableB, R.id.layout_alarm_b);
        enableB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLayout(enableB, R.id.layout_alarm_b);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        // Any result ends the sending spinner; only a result of the current batch saves the edits
        // or reports the failure.
        smsReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    if (sending) {
                        sending = false;
                        progressDialog.dismiss();
                    }
                    if (!intent.getExtras().getString("sms_ID").equals(smsId)) {
                        return;
                    }
                    if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")) {
                        saveConfig();
                        showResultDialog(R.string.SMSsent, R.string.successful, R.drawable.ic_done_green_24dp);
                    } else if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent")) {
                        showResultDialog(R.string.SMSnotSent, R.string.error, R.drawable.ic_error_red_24dp);
                    }
                }
            }
        };
        // Registered once, until the screen is destroyed, so each result is handled once, also
        // while the screen is hidden.
        getActivity().registerReceiver(smsReceiver, resultFilter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(smsReceiver);
        super.onDestroy();
    }
}
