/*
 * Edits one analog input of a device, either as a plain scaled input (name, min, max, decimals,
 * unit) or as a thermostat (name, threshold, linked digital input and output). onCreateView loads
 * the device, analog input and thermostat from DatabaseHelper using the ids in the activity's
 * intent, fills the views and wires the listeners. The send button runs saveConfiguration, which
 * validates the form and, only when something differs from the stored records, queues one SMS
 * through SmsSender under a fresh smsId. confirmSend then asks the user before sending. The
 * broadcast receiver matches the result by smsId, and only a "sent" result makes saveLocally write
 * the edited values to the database.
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
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.b.Thermostat;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

public class confAIFragment extends Fragment {

    /**
     * Kept as a field so updateModeVisibility can find the two mode sections again after
     * onCreateView returns.
     */
    View rootView;

    /**
     * Empty defaults, replaced in onCreateView by the records loaded from the database when the
     * activity has an intent.
     */
    Device device = new Device();
    AnalogInput analogInput = new AnalogInput();
    /**
     * A thermostat with id 0 is treated as "no thermostat stored" throughout: it sets
     * thermostatEnabled and chooses insert over update in saveLocally.
     */
    Thermostat thermostat = new Thermostat();

    TextView labelDigitalOutput, digitalOutputView, labelDigitalInput, digitalInputView, alarmsView, decimalsLabel, decimalsView;
    MaterialEditText nameEdit, thresholdEdit, minEdit, maxEdit, unitEdit;
    SwitchCompat thermostatSwitch;
    FloatingActionButton sendButton;

    /**
     * Working values edited by the pickers. They start from the stored records, are compared
     * against them in saveConfiguration and are written back in saveLocally.
     */
    int digitalOutputId, digitalInputId, decimals;
    /**
     * Whether a thermostat record existed at load time or after the last local save. This is
     * separate from the switch, which shows what the user wants now.
     */
    Boolean thermostatEnabled;

    Activity activity;

    private SmsSender smsManager;
    private BroadcastReceiver smsReceiver;
    /**
     * The same string is the broadcast action and the extra key that carries the sent or not-sent
     * state.
     */
    IntentFilter resultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
    /**
     * Set when sending starts and cleared by the first result broadcast, so the progress dialog is
     * dismissed only once.
     */
    Boolean sendingSms = false;
    /**
     * Regenerated on every saveConfiguration. The receiver ignores results whose "sms_ID" extra
     * differs, so results from older sends are dropped.
     */
    String smsId = "";
    ProgressDialog progressDialog;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores the host activity passed to onAttach.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reads "device_id" and "analog_input_id" from the intent extras. The thermostat is found
        // through the analog input's id, not through an extra.
        if (getActivity().getIntent() != null) {
            DatabaseHelper db = new DatabaseHelper(getActivity());
            device = db.getDeviceById((long) getActivity().getIntent().getExtras().getInt("device_id"));
            analogInput = db.getAnalogInputById(getActivity().getIntent().getExtras().getInt("analog_input_id"));
            thermostat = db.getThermostatByAnalogInput(analogInput.id);
            db.close();
        }
        smsManager = new SmsSender(getActivity());
        rootView = inflater.inflate(R.layout.conf_ai_fragment, container, false);
        ((RelativeLayout) rootView.findViewById(R.id.relativeLayout)).setMinimumHeight(DisplayUtils.getScreenHeight(getActivity().getWindowManager()) - (int) DisplayUtils.dpToPx(81.0F, getActivity().getApplicationContext()));
        // SETTING LAYOUT ELEMENTS
        labelDigitalOutput = (TextView) rootView.findViewById(R.id.label_digital_output);
        digitalOutputView = (TextView) rootView.findViewById(R.id.digital_output);
        labelDigitalInput = (TextView) rootView.findViewById(R.id.label_digital_input);
        digitalInputView = (TextView) rootView.findViewById(R.id.digital_input);
        alarmsView = (TextView) rootView.findViewById(R.id.alarms);
        decimalsLabel = (TextView) rootView.findViewById(R.id.decimals_label);
        decimalsView = (TextView) rootView.findViewById(R.id.decimals);

        nameEdit = (MaterialEditText) rootView.findViewById(R.id.name);
        thresholdEdit = (MaterialEditText) rootView.findViewById(R.id.threshold);

        minEdit = (MaterialEditText) rootView.findViewById(R.id.min);
        maxEdit = (MaterialEditText) rootView.findViewById(R.id.max);
        unitEdit = (MaterialEditText) rootView.findViewById(R.id.um);

        thermostatSwitch = (SwitchCompat) rootView.findViewById(R.id.set_as_thermostat);
        sendButton = (FloatingActionButton) rootView.findViewById(R.id.send);

        // INITIAL VALUES INITIALIZATION
        digitalInputId = thermostat.digitalInputId;
        digitalOutputId = thermostat.digitalOutputId;
        decimals = analogInput.decimals;
        // Min and max are stored as integers scaled by 10^decimals. For example, a stored min of
        // 250 with decimals 1 is shown as "25.0", while with decimals 0 it is shown as "250".
        String min = "" + analogInput.min;
        String max = "" + analogInput.max;
        if (decimals > 0) {
            min = "" + (float) analogInput.min / Math.pow(10, decimals);
            max = "" + (float) analogInput.max / Math.pow(10, decimals);
        }
        minEdit.setText(min);
        maxEdit.setText(max);
        unitEdit.setText(analogInput.unit);
        // The switch starts checked only when a thermostat record exists.
        thermostatEnabled = thermostat.id != 0;
        thermostatSwitch.setChecked(thermostat.id != 0);
        // The threshold is stored in tenths, so a stored 215 is shown as "21.5".
        thresholdEdit.setText("" + (float) thermostat.threshold / 10);

        // An existing thermostat's name takes precedence over the analog input's own name.
        if (thermostatEnabled) {
            nameEdit.setText(thermostat.name);
        } else {
            nameEdit.setText(analogInput.name);
        }

        DatabaseHelper db = new DatabaseHelper(getActivity());
        // Shows the names of the digital input and output currently linked to the thermostat
        // record.
        digitalInputView.setText(db.getDigitalInputById(thermostat.digitalInputId).name);
        digitalOutputView.setText(db.getDigitalOutputById(thermostat.digitalOutputId).name);
        db.closeDatabase();

        // Runs after the switch's checked state has been set, so the matching section is shown
        // from the start.
        updateModeVisibility();

        // ACTION LISTENERS
        thermostatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateModeVisibility();
            }
        });

        // Shows the decimals loaded from the analog input before the user opens the picker.
        updateDecimalsText();
        decimalsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDecimals();
            }
        });

        labelDigitalOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDigitalOutput();
            }
        });

        labelDigitalInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDigitalInput();
            }
        });

        alarmsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlarmsDialog();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConfiguration();
            }
        });

        // CREATING THE SMS RECEIVER
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    if (sendingSms) {
                        sendingSms = false;
                        progressDialog.dismiss();
                    }
                    String state = intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result");
                    if (state.equals("com.selvitra.WEcontrol120.action.sms.sent")) {
                        if (intent.getExtras().getString("sms_ID").equals(smsId)) {
                            // The database is updated only after the device message was reported
                            // sent, so the stored records follow what was sent to the device.
                            saveLocally();
                            showSmsSent();
                        }
                    } else if (state.equals("com.selvitra.WEcontrol120.action.sms.not.sent")) {
                        if (intent.getExtras().getString("sms_ID").equals(smsId)) {
                            showSmsError();
                        }
                    }
                }
            }
        };



        // LAYOUT CONFIG FOR SPECIAL ANALOG INPUTS
        if (analogInput.number > 2) {
            thermostatSwitch.setVisibility(View.GONE);
            rootView.findViewById(R.id.separator_mode).setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) rootView.findViewById(R.id.mode_layout).getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.separator_name);
        }


        getActivity().registerReceiver(smsReceiver, resultFilter);

        return rootView;
    }

    /**
     * Asks for confirmation, then opens AlarmAIActivity with the same device and analog input ids
     * and finishes the current activity. Any unsent edits in this form are discarded.
     */
    private void showAlarmsDialog() {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.content(getString(R.string.to_alarms)).positiveText(R.string.ok).negativeText(R.string.cancel).cancelable(false).title(R.string.warning).icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp)).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                Intent intent = new Intent(getActivity(), AlarmAIActivity.class);
                intent.putExtra("device_id", device.id);
                intent.putExtra("analog_input_id", analogInput.id);
                startActivity(intent);
                getActivity().finish();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
            }
        });
        dialogBuilder.show();
    }

    private void updateDecimalsText() {
        decimalsView.setText("" + decimals);
    }

    /**
     * The list index equals the number of decimals (0 to 3), so "which" is stored directly and the
     * current value preselects its own entry.
     */
    private void pickDecimals() {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.title(R.string.select_the_number_of_decimals).items(new String[]{"0","1","2","3"}).itemsCallbackSingleChoice(decimals, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                decimals = which;
                updateDecimalsText();
                dialog.dismiss();
                return true;
            }
        }).show();
    }

    /**
     * Exactly one of the thermostat and normal sections is visible, following the switch.
     */
    private void updateModeVisibility() {
        RelativeLayout thermostatSection = (RelativeLayout) rootView.findViewById(R.id.mode_thermostat);
        RelativeLayout normalSection = (RelativeLayout) rootView.findViewById(R.id.mode_normal);
        if (thermostatSwitch.isChecked()) {
            thermostatSection.setVisibility(View.VISIBLE);
            normalSection.setVisibility(View.GONE);
        } else {
            thermostatSection.setVisibility(View.GONE);
            normalSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists the device's digital outputs in database order and preselects the one whose id matches
     * digitalOutputId. The value -1 means no entry matches, so nothing is preselected. The
     * selected index is mapped back to an id through the same list.
     */
    private void pickDigitalOutput() {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        final List<DigitalOutput> outputs = db.getDigitalOutputsByDevice(device.id);
        db.closeDatabase();
        String[] array = new String[outputs.size()];
        int preselected = -1;
        for (int index = 0; index < outputs.size(); index++) {
            array[index] = outputs.get(index).name;
            if (outputs.get(index).id == digitalOutputId) {
                preselected = index;
            }
        }
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.title(R.string.select_the_digital_output).items(array).itemsCallbackSingleChoice(preselected, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                digitalOutputView.setText(text);
                digitalOutputId = outputs.get(which).id;
                dialog.dismiss();
                return true;
            }
        }).show();
    }

    /**
     * Same flow as pickDigitalOutput, applied to the device's digital inputs and digitalInputId.
     */
    private void pickDigitalInput() {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        final List<DigitalInput> inputs = db.getDigitalInputsByDevice(device.id);
        db.closeDatabase();
        String[] array = new String[inputs.size()];
        int preselected = -1;
        for (int index = 0; index < inputs.size(); index++) {
            array[index] = inputs.get(index).name;
            if (inputs.get(index).id == digitalInputId) {
                preselected = index;
            }
        }
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.title(R.string.select_the_digital_input).items(array).itemsCallbackSingleChoice(preselected, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                digitalInputView.setText(text);
                digitalInputId = inputs.get(which).id;
                dialog.dismiss();
                return true;
            }
        }).show();
    }

    /**
     * The queue is cleared and a new smsId is made on each press, so at most one message
     * (thermostat or analog) is ever queued. Any failed check returns before anything is queued.
     */
    private void saveConfiguration() {
        smsManager.clear();
        smsId = IdGenerator.generate(4);
        // name can't be empty
        nameEdit.setError(null);
        // Only letters, digits, underscore and hyphen are allowed. The name travels as one
        // space-separated field of the SMS, so a space would split it.
        if (!nameEdit.validate("[0-9a-zA-Z_-]+", getString(R.string.valid_string))) return;
        // format value section
        if (thermostatSwitch.isChecked()) {
            // threshold
            thresholdEdit.setError(null);
            // Accepts a non-negative number with at most one decimal: "21.5" passes, while "21.55"
            // and "-3" fail.
            if (!thresholdEdit.validate("^([0-9]+(\\.([0-9]{0,1}))?)$", getString(R.string.positive_float))) return;
            // dig. output
            labelDigitalOutput.setError(null);
            // An id below 1 means no output has been chosen.
            if (digitalOutputId < 1) {
                labelDigitalOutput.setError(getString(R.string.is_required));
                return;
            }
            // dig. input
            labelDigitalInput.setError(null);
            if (digitalInputId < 1) {
                labelDigitalInput.setError(getString(R.string.is_required));
                return;
            }

            // Converts to tenths with truncation, so "21.5" becomes 215 and is compared with the
            // stored threshold.
            int threshold = (int) (Float.parseFloat(thresholdEdit.getText().toString()) * 10);
            // Sends when the thermostat is being switched on or when any of its fields changed. An
            // unchanged thermostat queues nothing.
            if (!thermostatEnabled ||
                    thermostat.digitalInputId != digitalInputId ||
                    thermostat.digitalOutputId != digitalOutputId ||
                    !thermostat.name.equals(nameEdit.getText().toString()) ||
                    thermostat.threshold != threshold) {
                sendThermostatSms();
            }
        } else {
            // min
            minEdit.setError(null);
            // A signed number with as many decimals as chosen (one at least), for example "-12.5".
            if (!minEdit.validate("^(-?[0-9]+(\\.([0-9]{0," + Math.max(decimals, 1) + "}))?)$", getString(R.string.signed_float))) return;
            // max
            maxEdit.setError(null);
            if (!maxEdit.validate("^(-?[0-9]+(\\.([0-9]{0," + Math.max(decimals, 1) + "}))?)$", getString(R.string.signed_float))) return;
            // um
            unitEdit.setError(null);
            // The unit uses the same character set as the name because it is also an SMS field.
            if (!unitEdit.validate("[0-9a-zA-Z_-]+", getString(R.string.valid_string))) return;

            // checking differences
            int min = decimals > 0 ? (int) Math.round(Float.parseFloat(minEdit.getText().toString()) * Math.pow(10,decimals)) : (int) Float.parseFloat(minEdit.getText().toString());
            int max = decimals > 0 ? (int) Math.round(Float.parseFloat(maxEdit.getText().toString()) * Math.pow(10,decimals)) : (int) Float.parseFloat(maxEdit.getText().toString());
            // A stored thermostat being switched off always sends the analog configuration, even
            // when the analog fields themselves are unchanged.
            if (thermostatEnabled ||
                    !analogInput.name.equals(nameEdit.getText().toString()) ||
                    decimals != analogInput.decimals ||
                    !analogInput.unit.equals(unitEdit.getText().toString()) ||
                    analogInput.min != min ||
                    analogInput.max != max) {
                sendAnalogSms();
            }
        }

        // With nothing queued, the press ends silently without a dialog.
        if (smsManager.getMessageCount() > 0) {
            confirmSend();
        }
    }

    /**
     * Called from the receiver after a successful send. It rebuilds every value from the current
     * form, so the fields must not have been cleared in between.
     */
    private void saveLocally() {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        // Min and max are read from their fields even in thermostat mode; the hidden fields still
        // hold the loaded or edited values.
        int min = decimals > 0 ? (int) Math.round(Float.parseFloat(minEdit.getText().toString()) * Math.pow(10,decimals)) : (int) Float.parseFloat(minEdit.getText().toString());
        int max = decimals > 0 ? (int) Math.round(Float.parseFloat(maxEdit.getText().toString()) * Math.pow(10,decimals)) : (int) Float.parseFloat(maxEdit.getText().toString());

        analogInput.name = nameEdit.getText().toString();
        analogInput.min = min;
        analogInput.max = max;
        analogInput.decimals = decimals;
        analogInput.unit = unitEdit.getText().toString();

        if (thermostatSwitch.isChecked()) {
            int threshold = (int) (Float.parseFloat(thresholdEdit.getText().toString()) * 10);
            thermostat.name = nameEdit.getText().toString();
            thermostat.threshold = threshold;
            thermostat.digitalInputId = digitalInputId;
            thermostat.digitalOutputId = digitalOutputId;
            thermostat.analogInputId = analogInput.id;
            // In thermostat mode the unit is forced to degrees Celsius, overriding what was typed
            // in the unit field.
            analogInput.unit = "\u00b0C";
            thermostatEnabled = true;

            // Updates an existing thermostat row, or inserts one and keeps the returned row id so
            // a later save updates it.
            if (thermostat.id != 0) {
                db.updateThermostat(thermostat);
            } else {
                thermostat.id = (int) db.insertThermostat(thermostat);
            }
        } else {
            // Switching the mode off removes any stored thermostat row.
            thermostatEnabled = false;
            if (thermostat.id != 0) {
                db.deleteThermostat(thermostat.id);
                thermostat.id = 0;
            }
        }
        // The analog input row is updated in both modes.
        db.updateAnalogInput(analogInput);
        db.closeDatabase();
    }

    /**
     * Builds "<command> <password>  <input number> <name> 700 -80 <threshold in tenths> <output
     * number> <input number>". The command is "SETTERM " for language 0 and "SETTHERM "
     * otherwise, and two spaces follow the password.
     */
    private void sendThermostatSms() {
        String command = device.language == 0 ? "SETTERM " : "SETTHERM ";
        String sms = command + device.password + "  ";
        sms += analogInput.number + " ";
        sms += nameEdit.getText().toString() + " ";
        sms += "700 ";
        sms += "-80 ";
        sms += ((int) (Float.parseFloat(thresholdEdit.getText().toString()) * 10)) + " ";

        DatabaseHelper db = new DatabaseHelper(getActivity());
        // The message carries the outputs' and inputs' own number fields, looked up from the
        // chosen database ids.
        DigitalOutput digitalOutput = db.getDigitalOutputById(digitalOutputId);
        sms += digitalOutput.number + " ";
        DigitalInput digitalInput = db.getDigitalInputById(digitalInputId);
        sms += digitalInput.number;
        db.closeDatabase();

        smsManager.addMessage(device.phoneNumber, sms, smsId);
    }

    /**
     * Builds "CONF AI <password>  <input number> <name> <min> <max> <decimals> <unit>" with min
     * and max scaled. For example, input 1 named Tank with min "0", max "10.0" and decimals 1
     * gives "... 1 Tank 0 100 1 bar" for unit bar.
     */
    private void sendAnalogSms() {
        int min = decimals > 0 ? (int) Math.round(Float.parseFloat(minEdit.getText().toString()) * Math.pow(10,decimals)) : (int) Float.parseFloat(minEdit.getText().toString());
        int max = decimals > 0 ? (int) Math.round(Float.parseFloat(maxEdit.getText().toString()) * Math.pow(10,decimals)) : (int) Float.parseFloat(maxEdit.getText().toString());

        String sms = "CONF AI " + device.password + "  ";
        sms += analogInput.number + " ";
        sms += nameEdit.getText().toString() + " ";
        sms += min + " ";
        sms += max + " ";
        sms += decimals + " ";
        sms += unitEdit.getText().toString();

        smsManager.addMessage(device.phoneNumber, sms, smsId);
    }

    /**
     * Shown by the receiver when the current message is reported not sent. The database is left
     * unchanged.
     */
    private void showSmsError() {
        new MaterialDialog.Builder(getActivity()).
                content(getString(R.string.SMSnotSent)).
                title(R.string.error).
                icon(getResources().getDrawable(R.drawable.ic_error_red_24dp)).
                positiveText(R.string.ok).
                show();
    }

    /**
     * Shown by the receiver after saveLocally has stored the edits.
     */
    private void showSmsSent() {
        new MaterialDialog.Builder(getActivity()).
                content(getString(R.string.SMSsent)).
                title(R.string.successful).
                icon(getResources().getDrawable(R.drawable.ic_done_green_24dp)).
                positiveText(R.string.ok).
                show();
    }

    /**
     * Replaces "%S" in the prompt with the queued message count. OK sends everything and shows a
     * non-cancelable spinner that the receiver closes. Cancel empties the queue, so nothing is
     * sent or saved.
     */
    public void confirmSend() {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.content(getString(R.string.send_N_message).replace("%S", "" + smsManager.getMessageCount())).positiveText(R.string.ok).negativeText(R.string.cancel).cancelable(false).title(R.string.warning).icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp)).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                Log.d("TOTAL MESSAGES: ", smsManager.getMessageCount() + " " + smsManager.toString());
                smsManager.sendAll();

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.sendingSMS));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();

                // Set after the dialog is shown, so the receiver has a dialog to dismiss.
                sendingSms = true;
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                smsManager.clear();
            }
        });
        dialogBuilder.show();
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
}
