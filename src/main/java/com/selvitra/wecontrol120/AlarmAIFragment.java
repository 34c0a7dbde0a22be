/*
 * Lets the user edit the two threshold alarms, A and B, of one analog input of a device, and
 * pushes the changes to the device as SMS commands. onCreateView loads the device and the input
 * from the database by ids in the host activity's intent, copies the stored alarm values into
 * working fields and widgets, and wires the pickers and the send button. submit validates the
 * enabled alarms, compares them with the stored configuration and queues only the commands needed.
 * After the user confirms, the queue is sent and a broadcast receiver waits for a result tagged
 * with this batch's id. Only a successful send result writes the edited values back to the
 * database.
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
import com.selvitra.wecontrol120.util.IdGenerator;
import com.selvitra.wecontrol120.util.DisplayUtils;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

/**
 * Each alarm has a label, a value text view and a working field for condition, digital output and
 * mode, plus edit texts for threshold, delay and message. The A and B methods below are parallel
 * copies that differ only in which of these they touch.
 */
public class AlarmAIFragment extends Fragment {

    Activity activity;

    View rootView;

    TextView conditionALabel;
    TextView conditionAText;
    TextView conditionBLabel;
    TextView conditionBText;
    TextView digitalOutputALabel;
    TextView digitalOutputAText;
    TextView digitalOutputBLabel;
    TextView digitalOutputBText;
    TextView modeALabel;
    TextView modeAText;
    TextView modeBLabel;
    TextView modeBText;
    MaterialEditText delayA;
    MaterialEditText delayB;
    MaterialEditText messageA;
    MaterialEditText messageB;
    MaterialEditText thresholdA;
    MaterialEditText thresholdB;
    SwitchCompat enableA;
    SwitchCompat enableB;
    FloatingActionButton sendButton;

    /**
     * Default instances used until onCreateView replaces both with database records, which happens
     * when the host activity has an intent.
     */
    Device device = new Device();
    /**
     * Holds the stored state of the input. submit compares the widgets against it to decide which
     * commands to send, and saveConfig overwrites it on success.
     */
    AnalogInput analogInputConfig = new AnalogInput();

    /**
     * Working output choices, seeded from analogInputConfig in onCreateView and changed by the
     * picker dialogs. They are copied back into analogInputConfig only by saveConfig. Id 0 means
     * no output, and submit rejects only negative ids.
     */
    int digitalOutputAId;
    int digitalOutputBId;

    /**
     * Mode codes: 1 close, 2 open, 3 toggle. Any other value shows an empty label, and a value
     * below 1 fails submit when the alarm is enabled.
     */
    int modeA;
    int modeB;

    /**
     * Always "H" or "L" once onCreateView has run, because a stored null is replaced with "L"
     * before these are copied. The dialogs only ever assign "H" or "L".
     */
    String conditionA;
    String conditionB;

    private BroadcastReceiver smsReceiver;
    private SmsSender smsManager;
    /**
     * Set to true when the progress dialog is shown and cleared by the first result broadcast, so
     * that dialog is dismissed once.
     */
    Boolean sending = false;
    ProgressDialog progressDialog;
    /**
     * Tag shared by every message of the current batch. The receiver ignores results whose
     * "sms_ID" extra differs from it.
     */
    String smsId = "";

    /**
     * Matches the result broadcasts whose extras the receiver in onCreateView inspects.
     */
    IntentFilter resultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");

    /**
     * Shows alarm A's detail block only while its switch is on. It runs once during setup and
     * again from the switch listener.
     */
    private void updateLayoutA() {
        RelativeLayout alarmLayoutA = (RelativeLayout) rootView.findViewById(R.id.layout_alarm_a);
        alarmLayoutA.setVisibility(enableA.isChecked() ? View.VISIBLE : View.GONE);
    }

    private void updateLayoutB() {
        RelativeLayout alarmLayoutB = (RelativeLayout) rootView.findViewById(R.id.layout_alarm_b);
        alarmLayoutB.setVisibility(enableB.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Any value other than "H" is shown with the low-condition text.
     */
    private void updateConditionAText() {
        if (conditionA.equals("H"))
            conditionAText.setText(R.string.condition_h);
        else
            conditionAText.setText(R.string.condition_l);
    }

    private void updateConditionBText() {
        if (conditionB.equals("H"))
            conditionBText.setText(R.string.condition_h);
        else
            conditionBText.setText(R.string.condition_l);
    }

    /**
     * Preselects index 0 for "H" and index 1 otherwise. The chosen index maps back the same way, 0
     * to "H" and 1 to "L", and the label is refreshed before the dialog closes.
     */
    private void showConditionADialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.select_the_condition)
                .items(new String[]{getString(R.string.condition_h), getString(R.string.condition_l)})
                .itemsCallbackSingleChoice(conditionA.equals("H") ? 0 : 1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        conditionA = which == 0 ? "H" : "L";
                        updateConditionAText();
                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    /**
     * Same as the A dialog, but reads and writes conditionB.
     */
    private void showConditionBDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.select_the_condition)
                .items(new String[]{getString(R.string.condition_h), getString(R.string.condition_l)})
                .itemsCallbackSingleChoice(conditionB.equals("H") ? 0 : 1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        conditionB = which == 0 ? "H" : "L";
                        updateConditionBText();
                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    /**
     * The name is looked up by id first and then overwritten with the none text when the id is 0,
     * so id 0 always displays as no output whatever the lookup returned.
     */
    private void updateDigitalOutputAText() {
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        DigitalOutput digitalOutput = dbHelper.getDigitalOutputById(digitalOutputAId);
        dbHelper.closeDatabase();
        digitalOutputAText.setText(digitalOutput.name);
        if (digitalOutputAId == 0)
            digitalOutputAText.setText(R.string.none);
    }

    private void updateDigitalOutputBText() {
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        DigitalOutput digitalOutput = dbHelper.getDigitalOutputById(digitalOutputBId);
        dbHelper.closeDatabase();
        digitalOutputBText.setText(digitalOutput.name);
        if (digitalOutputBId == 0)
            digitalOutputBText.setText(R.string.none);
    }

    /**
     * Builds the picker from this device's outputs with a none entry prepended at index 0, so
     * dialog indexes line up with list positions. selectedItem stays -1, and nothing is
     * preselected, when the current id matches no entry.
     */
    private void showDigitalOutputADialog() {
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        final List<DigitalOutput> digitalOutputs = dbHelper.getDigitalOutputsByDevice(device.id);
        dbHelper.closeDatabase();

        DigitalOutput none = new DigitalOutput();
        none.name = getString(R.string.none);
        // Inserting at position 0 shifts every real output by one. The callback relies on this
        // order to map the chosen index back to an id.
        digitalOutputs.add(0,none);

        String[] listDigitalOutputsItems = new String[digitalOutputs.size()];
        int selectedItem = -1;
        for (int i = 0; i < digitalOutputs.size(); i++) {
            listDigitalOutputsItems[i] = digitalOutputs.get(i).name;
            if (digitalOutputs.get(i).id == digitalOutputAId)
                selectedItem = i;
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.select_the_digital_output)
                .items(listDigitalOutputsItems)
                .itemsCallbackSingleChoice(selectedItem, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The label takes the clicked text directly. The id comes from the same
                        // list the item array was built from, so index which refers to the same
                        // entry.
                        digitalOutputAText.setText(text);
                        digitalOutputAId = digitalOutputs.get(which).id;
                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    /**
     * Same as the A picker, but reads and writes digitalOutputBId and its label.
     */
    private void showDigitalOutputBDialog() {
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        final List<DigitalOutput> digitalOutputs = dbHelper.getDigitalOutputsByDevice(device.id);
        dbHelper.closeDatabase();

        DigitalOutput none = new DigitalOutput();
        none.name = getString(R.string.none);
        digitalOutputs.add(0,none);

        String[] listDigitalOutputsItems = new String[digitalOutputs.size()];
        int selectedItem = -1;
        for (int i = 0; i < digitalOutputs.size(); i++) {
            listDigitalOutputsItems[i] = digitalOutputs.get(i).name;
            if (digitalOutputs.get(i).id == digitalOutputBId)
                selectedItem = i;
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.select_the_digital_output)
                .items(listDigitalOutputsItems)
                .itemsCallbackSingleChoice(selectedItem, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        digitalOutputBText.setText(text);
                        digitalOutputBId = digitalOutputs.get(which).id;
                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    /**
     * Maps the numeric mode to its label. An unset or unknown mode, such as 0, shows an empty
     * string.
     */
    private void updateModeAText() {
        switch (modeA) {
            case 1:
                modeAText.setText(R.string.close);
                break;
            case 2:
                modeAText.setText(R.string.open);
                break;
            case 3:
                modeAText.setText(R.string.toggle);
                break;
            default:
                modeAText.setText("");
                break;
        }
    }

    private void updateModeBText() {
        switch (modeB) {
            case 1:
                modeBText.setText(R.string.close);
                break;
            case 2:
                modeBText.setText(R.string.open);
                break;
            case 3:
                modeBText.setText(R.string.toggle);
                break;
            default:
                modeBText.setText("");
                break;
        }
    }

    /**
     * The dialog index is the mode minus one. Mode 2 preselects index 1 (open), and mode 0 gives
     * -1 so nothing is preselected. Picking index 2 stores mode 3 (toggle).
     */
    private void showModeADialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.select_the_mode)
                .items(new String[]{getString(R.string.close), getString(R.string.open), getString(R.string.toggle)})
                .itemsCallbackSingleChoice(modeA - 1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        modeA = which + 1;
                        updateModeAText();
                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    /**
     * Same as the A dialog, but reads and writes modeB.
     */
    private void showModeBDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.select_the_mode)
                .items(new String[]{getString(R.string.close), getString(R.string.open), getString(R.string.toggle)})
                .itemsCallbackSingleChoice(modeB - 1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        modeB = which + 1;
                        updateModeBText();
                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    /**
     * Validates each enabled alarm, stopping at the first invalid field, then queues up to three
     * commands in a fixed order: the input configuration, alarm A, then alarm B. Nothing is saved
     * here; saving waits for the sent broadcast.
     */
    private void submit() {
        // Drops anything left in the queue, then tags the new batch with a fresh 4-character id so
        // results from earlier batches no longer match.
        smsManager.clear();
        smsId = IdGenerator.generate(4);

        if (enableA.isChecked()) {
            // Accepts an unsigned decimal with at most one fractional digit. For example, "12",
            // "12." and "12.5" pass, while "12.55" and "-3" fail.
            if (!thresholdA.validate("^([0-9]+(\\.([0-9]{0,1}))?)$", getString(R.string.positive_float)))
                return;
            if (!(conditionA.equals("H") || conditionA.equals("L"))) {
                conditionALabel.setError(getString(R.string.select_valid_condition));
                return;
            }
            // Accepts an integer from 0 to 65535. Up to four digits match the first branch, and
            // five-digit values are capped by the later branches, so "65535" passes and "65536"
            // fails.
            if (!delayA.validate("^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", getString(R.string.positive_integer_max_65535)))
                return;
            // Allows only letters, digits, whitespace, underscore and hyphen in the alarm message.
            if (!messageA.validate("[\\s0-9a-zA-Z_-]+", getString(R.string.valid_text)))
                return;
            digitalOutputALabel.setError(null);
            // Id 0, the none entry, passes this check. Only a negative id is treated as missing.
            if (digitalOutputAId < 0) {
                digitalOutputALabel.setError(getString(R.string.is_required));
                return;
            }
            // The error is cleared first, so a previous failure does not stay shown once the mode
            // is valid.
            modeALabel.setError(null);
            if (modeA < 1) {
                modeALabel.setError(getString(R.string.is_required));
                return;
            }
        }
        // Same checks as alarm A, applied to the B widgets.
        if (enableB.isChecked()) {
            if (!thresholdB.validate("^([0-9]+(\\.([0-9]{0,1}))?)$", getString(R.string.positive_float)))
                return;
            if (!(conditionB.equals("H") || conditionB.equals("L"))) {
                conditionBLabel.setError(getString(R.string.select_valid_condition));
                return;
            }
            if (!delayB.validate("^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", getString(R.string.positive_integer_max_65535)))
                return;
            if (!messageB.validate("[\\s0-9a-zA-Z_-]+", getString(R.string.valid_text)))
                return;
            digitalOutputBLabel.setError(null);
            if (digitalOutputBId < 0) {
                digitalOutputBLabel.setError(getString(R.string.is_required));
                return;
            }
            modeBLabel.setError(null);
            if (modeB < 1) {
                modeBLabel.setError(getString(R.string.is_required));
                return;
            }
        }

        // The threshold text is scaled by 10^decimals and rounded to the nearest integer.
        // With decimals 1, "12.5" becomes 125. Both thresholds are parsed here whether or not
        // their alarm is enabled.
        int tA = (int) Math.round(Float.parseFloat(thresholdA.getText().toString()) * Math.pow(10, analogInputConfig.decimals));
        int tB = (int) Math.round(Float.parseFloat(thresholdB.getText().toString()) * Math.pow(10, analogInputConfig.decimals));

        // Records whether a configuration command was queued, because that changes which unchanged
        // alarms must be queued again.
        Boolean configSent = false;

        // Disabling an alarm is done by resending the input configuration
        if ((analogInputConfig.alarmAEnabled == 1) && !enableA.isChecked() || (analogInputConfig.alarmBEnabled == 1) && !enableB.isChecked()) {
            sendConfigSms();
            configSent = true;
        }
        // An alarm that was and still is enabled is queued only if one of its six values differs
        // from the stored ones, or if a configuration command was queued ahead of it. For example,
        // editing only alarm B's delay queues just the B command.
        if (analogInputConfig.alarmAEnabled == 1 && enableA.isChecked()) {
            if ((tA == analogInputConfig.thresholdA) && (analogInputConfig.hlA.equals(conditionA)) && (analogInputConfig.delayA == Integer.parseInt(delayA.getText().toString())) && (analogInputConfig.messageA.equals(messageA.getText().toString())) && (digitalOutputAId == analogInputConfig.digitalOutputA) && (modeA == analogInputConfig.doModeA)) {
                if (configSent)
                    sendAlarmA();
            } else {
                sendAlarmA();
            }
        } else if (analogInputConfig.alarmAEnabled == 0 && enableA.isChecked()) {
            // An alarm that was off and is now switched on is always queued.
            sendAlarmA();
        }
        // Same decision as for alarm A, using the B values.
        if (analogInputConfig.alarmBEnabled == 1 && enableB.isChecked()) {
            if ((tB == analogInputConfig.thresholdB) && (analogInputConfig.hlB.equals(conditionB)) && (analogInputConfig.delayB == Integer.parseInt(delayB.getText().toString())) && (analogInputConfig.messageB.equals(messageB.getText().toString())) && (digitalOutputBId == analogInputConfig.digitalOutputB) && (modeB == analogInputConfig.doModeB)) {
                if (configSent)
                    sendAlarmB();
            } else {
                sendAlarmB();
            }
        } else if (analogInputConfig.alarmBEnabled == 0 && enableB.isChecked()) {
            sendAlarmB();
        }

        // The user is asked to confirm only when at least one command was queued. When nothing
        // changed, pressing send does nothing visible.
        if (smsManager.getMessageCount() > 0) {
            showSendConfirmDialog();
        }
    }

    /**
     * Copies the working values into analogInputConfig and persists it. The receiver calls this
     * only after a sent result matching smsId. The fields of a disabled alarm keep their stored
     * values, so switching the alarm back on later shows the previous settings.
     */
    private void saveConfig() {
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());

        // Uses the same scaling as submit, so the stored threshold equals the value that was
        // compared and sent, for example 125 for "12.5" with decimals 1.
        int tA = (int) Math.round(Float.parseFloat(thresholdA.getText().toString()) * Math.pow(10,analogInputConfig.decimals));
        int tB = (int) Math.round(Float.parseFloat(thresholdB.getText().toString()) * Math.pow(10,analogInputConfig.decimals));

        analogInputConfig.alarmAEnabled = enableA.isChecked() ? 1 : 0;
        analogInputConfig.alarmBEnabled = enableB.isChecked() ? 1 : 0;

        if (analogInputConfig.alarmAEnabled==1) {
            analogInputConfig.thresholdA = tA;
            analogInputConfig.hlA = conditionA;
            analogInputConfig.delayA = Integer.parseInt(delayA.getText().toString());
            analogInputConfig.messageA = messageA.getText().toString();
            analogInputConfig.digitalOutputA = digitalOutputAId;
            analogInputConfig.doModeA = modeA;
        }
        if (analogInputConfig.alarmBEnabled==1) {
            analogInputConfig.thresholdB = tB;
            analogInputConfig.hlB = conditionB;
            analogInputConfig.delayB = Integer.parseInt(delayB.getText().toString());
            analogInputConfig.messageB = messageB.getText().toString();
            analogInputConfig.digitalOutputB = digitalOutputBId;
            analogInputConfig.doModeB = modeB;
        }
        dbHelper.updateAnalogInput(analogInputConfig);
        dbHelper.closeDatabase();
    }

    /**
     * Queues alarm A's command under the current batch id. With language 1, input number 2,
     * threshold 125, condition H, delay 30, output number 1 and mode 3, the command reads
     * "ALARMAI", then the password, two spaces and "2 A 125 H 30 1 3", followed by the message.
     */
    private void sendAlarmA() {

        // Language 0 selects the "ALLARMEAI" keyword, and any other value selects "ALARMAI".
        String command = (device.language == 0) ? "ALLARMEAI " : "ALARMAI ";

        // The threshold is scaled the same way as in submit, so the device receives the integer
        // form, not the typed decimal.
        int tA = (int) Math.round(Float.parseFloat(thresholdA.getText().toString()) * Math.pow(10,analogInputConfig.decimals));
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        DigitalOutput digitalOutput = dbHelper.getDigitalOutputById(digitalOutputAId);
        dbHelper.closeDatabase();

        command += device.password + "  ";
        command += analogInputConfig.number + " ";
        command += "A ";
        command += tA + " ";
        command += conditionA + " ";
        command += delayA.getText().toString() + " ";
        // The command carries the output's number from the database record, not digitalOutputAId.
        command += digitalOutput.number + " ";
        command += modeA + " ";
        command += messageA.getText().toString();
        smsManager.addMessage(device.phoneNumber, command, smsId);
    }

    /**
     * Same layout as alarm A's command, with "B" as the alarm letter and the B widgets as the
     * values.
     */
    private void sendAlarmB() {

        String command = (device.language == 0) ? "ALLARMEAI " : "ALARMAI ";

        int tB = (int) Math.round(Float.parseFloat(thresholdB.getText().toString()) * Math.pow(10, analogInputConfig.decimals));
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        DigitalOutput digitalOutput = dbHelper.getDigitalOutputById(digitalOutputBId);
        dbHelper.closeDatabase();

        command += device.password + "  ";
        command += analogInputConfig.number + " ";
        command += "B ";
        command += tB + " ";
        command += conditionB + " ";
        command += delayB.getText().toString() + " ";
        command += digitalOutput.number + " ";
        command += modeB + " ";
        command += messageB.getText().toString();
        smsManager.addMessage(device.phoneNumber, command, smsId);
    }

    /**
     * Queues "CONF AI" followed by the password, two spaces, then the input's number, name, range
     * minimum, range maximum, decimals and unit, all separated by single spaces. Every value comes
     * from the stored configuration, not from the widgets on this screen.
     */
    private void sendConfigSms() {
        String command = "CONF AI ";
        command += device.password + "  ";
        command += analogInputConfig.number + " ";
        command += analogInputConfig.name + " ";
        command += analogInputConfig.min + " ";
        command += analogInputConfig.max + " ";
        command += analogInputConfig.decimals + " ";
        command += analogInputConfig.unit;

        smsManager.addMessage(device.phoneNumber, command, smsId);
    }

    /**
     * Error dialog shown when a result for the current batch reports the SMS as not sent.
     */
    private void showSmsNotSentDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.SMSnotSent))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Success dialog shown after saveConfig has stored the sent values.
     */
    private void showSmsSentDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.SMSsent))
                .title(R.string.successful)
                .icon(getResources().getDrawable(R.drawable.ic_done_green_24dp))
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Asks before sending, showing how many commands are queued by replacing "%S" in the text. For
     * example, a configuration change plus an edited alarm A gives 2.
     */
    public void showSendConfirmDialog(){
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.content(getString(R.string.send_N_message).replace("%S", "" + smsManager.getMessageCount()));
        dialogBuilder.positiveText(R.string.ok);
        dialogBuilder.negativeText(R.string.cancel);
        // The dialog cannot be dismissed by tapping outside, so the user must either send or
        // cancel.
        dialogBuilder.cancelable(false);
        dialogBuilder.title(R.string.warning);
        dialogBuilder.icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp));
        dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                Log.d("TOTAL MESSAGES: ", smsManager.getMessageCount()+" "+ smsManager.toString());
                // Sending starts before the progress dialog is shown. The spinner stays until the
                // receiver sees the first result broadcast.
                smsManager.sendAll();
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.sendingSMS));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                // Lets the receiver know a progress dialog is open and needs dismissing.
                sending = true;
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                // Cancel discards the queue, so nothing from this attempt is sent or saved.
                smsManager.clear();
            }
        });
        dialogBuilder.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host activity, although every method here calls getActivity() instead.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Loads the device and the analog input by the "device_id" and "analog_input_id" extras of
        // the host activity's intent. Without an intent, the default instances from the field
        // declarations stay in use.
        if (this.getActivity().getIntent() != null) {
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            device = dbHelper.getDeviceById(getActivity().getIntent().getExtras().getInt("device_id"));
            analogInputConfig = dbHelper.getAnalogInputById(getActivity().getIntent().getExtras().getInt("analog_input_id"));
            dbHelper.close();
        }

        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        // A stored null condition is replaced with "L" and persisted at once, so the equals calls
        // in the condition methods and in submit have a value to work on.
        if (analogInputConfig.hlA == null) {
            analogInputConfig.hlA = "L";
            dbHelper.updateAnalogInput(analogInputConfig);
        }
        if (analogInputConfig.hlB == null) {
            analogInputConfig.hlB = "L";
            dbHelper.updateAnalogInput(analogInputConfig);
        }
        dbHelper.closeDatabase();

        smsManager = new SmsSender(getActivity());

        rootView = inflater.inflate(R.layout.alarm_ai_fragment, container, false);

        RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout);
        // Makes the main layout at least the screen height minus 81dp tall.
        mainLayout.setMinimumHeight(DisplayUtils.getScreenHeight(getActivity().getWindowManager()) - (int) DisplayUtils.dpToPx(81, getActivity().getApplicationContext()));

        conditionALabel = (TextView) rootView.findViewById(R.id.condition_a_label);
        conditionAText = (TextView) rootView.findViewById(R.id.condition_a);
        conditionBLabel = (TextView) rootView.findViewById(R.id.condition_b_label);
        conditionBText = (TextView) rootView.findViewById(R.id.condition_b);
        digitalOutputALabel = (TextView) rootView.findViewById(R.id.digital_output_a_label);
        digitalOutputAText = (TextView) rootView.findViewById(R.id.digital_output_a);
        digitalOutputBLabel = (TextView) rootView.findViewById(R.id.digital_output_b_label);
        digitalOutputBText = (TextView) rootView.findViewById(R.id.digital_output_b);
        modeALabel = (TextView) rootView.findViewById(R.id.mode_a_label);
        modeAText = (TextView) rootView.findViewById(R.id.mode_a);
        modeBLabel = (TextView) rootView.findViewById(R.id.mode_b_label);
        modeBText = (TextView) rootView.findViewById(R.id.mode_b);

        delayA = (MaterialEditText) rootView.findViewById(R.id.delay_a);
        delayB = (MaterialEditText) rootView.findViewById(R.id.delay_b);
        messageA = (MaterialEditText) rootView.findViewById(R.id.message_a);
        messageB = (MaterialEditText) rootView.findViewById(R.id.message_b);
        thresholdA = (MaterialEditText) rootView.findViewById(R.id.threshold_a);
        thresholdB = (MaterialEditText) rootView.findViewById(R.id.threshold_b);
        enableA = (SwitchCompat) rootView.findViewById(R.id.enable_a);
        enableB = (SwitchCompat) rootView.findViewById(R.id.enable_b);
        sendButton = (FloatingActionButton) rootView.findViewById(R.id.send);

        // Seeds the working fields from the stored configuration. From here on, the dialogs change
        // only these fields, and analogInputConfig stays as stored until saveConfig.
        digitalOutputAId = analogInputConfig.digitalOutputA;
        digitalOutputBId = analogInputConfig.digitalOutputB;
        modeA = analogInputConfig.doModeA;
        modeB = analogInputConfig.doModeB;
        conditionA = analogInputConfig.hlA;
        conditionB = analogInputConfig.hlB;

        // With 0 decimals the stored integer is shown as is, for example "125". A stored 125 with
        // 1 decimal is shown as "12.5" below.
        String tA = analogInputConfig.thresholdA + "";
        String tB = analogInputConfig.thresholdB + "";

        // Thresholds are stored as integers scaled by 10^decimals
        if (analogInputConfig.decimals > 0) {
            // Dividing by Math.pow yields a double, which is why this branch is skipped when
            // decimals is 0; otherwise "125" would show as "125.0".
            tA = (analogInputConfig.thresholdA / Math.pow(10, analogInputConfig.decimals)) + "";
            tB = (analogInputConfig.thresholdB / Math.pow(10, analogInputConfig.decimals)) + "";
        }

        thresholdA.setText(tA);
        thresholdB.setText(tB);
        delayA.setText(analogInputConfig.delayA + "");
        delayB.setText(analogInputConfig.delayB + "");
        messageA.setText(analogInputConfig.messageA);
        messageB.setText(analogInputConfig.messageB);
        // The switch is set before its listener is attached, so the listener does not fire for
        // this initial value. updateLayoutA is called directly instead.
        enableA.setChecked(analogInputConfig.alarmAEnabled == 1);
        updateLayoutA();
        enableA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLayoutA();
            }
        });
        enableB.setChecked(analogInputConfig.alarmBEnabled == 1);
        updateLayoutB();
        enableB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLayoutB();
            }
        });

        // Fills the value texts from the seeded working fields before the labels become clickable.
        updateConditionAText();
        updateConditionBText();
        conditionALabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConditionADialog();
            }
        });
        conditionBLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConditionBDialog();
            }
        });

        // Each of these calls opens and closes the database to look up the output's name.
        updateDigitalOutputAText();
        updateDigitalOutputBText();
        digitalOutputALabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDigitalOutputADialog();
            }
        });
        digitalOutputBLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDigitalOutputBDialog();
            }
        });

        updateModeAText();
        updateModeBText();
        modeALabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showModeADialog();
            }
        });
        modeBLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showModeBDialog();
            }
        });

        // Every press rebuilds the queue from scratch in submit.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        // Handles the result broadcasts of the sender. Any broadcast with extras ends the sending
        // spinner. Only a result whose "sms_ID" matches the current batch leads to saving or to an
        // error dialog.
        smsReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    if (sending) {
                        sending = false;
                        progressDialog.dismiss();
                    }
                    // The result extra is read under a key equal to the filter's action name. A
                    // "sent" value saves the edits and reports success.
                    if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent") && intent.getExtras().getString("sms_ID").equals(smsId)) {
                        saveConfig();
                        showSmsSentDialog();
                    } else if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent") && intent.getExtras().getString("sms_ID").equals(smsId)) {
                        showSmsNotSentDialog();
                    }
                }
            }
        };


        getActivity().registerReceiver(smsReceiver, resultFilter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(smsReceiver);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
