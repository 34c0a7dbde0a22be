/*
 * Edits one user of a device from a form and pushes the changes to the device as SMS commands.
 * onCreateView reads the device and user ids from the host activity's intent, loads the device,
 * the user and the user's permitted inputs and outputs from the database, fills the form, wires
 * each label to a choice dialog and registers a broadcast receiver for SMS results. On send,
 * sendChanges validates the form and compares it with the stored user. It queues only the commands
 * whose settings changed, all tagged with one batch id, and asks for confirmation before sending
 * them. The user is written to the database only when a "sent" result carrying that batch id comes
 * back, and onDestroy unregisters the receiver.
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
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.b.AnalogInputLink;
import com.selvitra.wecontrol120.b.DigitalInputLink;
import com.selvitra.wecontrol120.b.DigitalOutputLink;
import com.selvitra.wecontrol120.b.User;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Form state lives in fields shared by the dialogs, the SMS builders and the save step, so each
 * dialog callback only updates a field and refreshes its label.
 */
public class AddUserFragment extends Fragment{

    /**
     * Mode index 0..3 in the order disabled, close, open, toggle; it is both the dialog position
     * and the mode number sent in the on-ring command.
     */
    int modeIndex;
    /**
     * Alarm choice 0..3 in the order none, sms, ring, all; sent as-is in the add command and
     * stored as user.alarms.
     */
    int alarmsOption;
    MaterialEditText nameInput;
    MaterialEditText phoneInput;
    TextView receiveAlarmsLabel;
    TextView receiveAlarmsValue;
    TextView privilegesLabel;
    TextView privilegesValue;
    TextView digitalOutputLabel;
    TextView digitalOutputValue;
    TextView modeLabel;
    TextView modeValue;
    TextView enabledIoValue;
    TextView enabledIoLabel;
    FloatingActionButton sendButton;
    SwitchCompat enableSwitch;
    MaterialEditText sendingPeriodInput;
    SwitchCompat ringSwitch;
    View rootView;

    // Ids of the analog inputs, digital inputs and digital outputs enabled for a standard user:
    // the "original" lists hold the stored state, the "selected" lists the current choice
    List<Integer> originalInputs = new ArrayList<>();
    List<Integer> originalDigitalInputs = new ArrayList<>();
    List<Integer> originalDigitalOutputs = new ArrayList<>();
    List<Integer> selectedInputs = new ArrayList<>();
    List<Integer> selectedDigitalInputs = new ArrayList<>();
    List<Integer> selectedDigitalOutputs = new ArrayList<>();
    List<AnalogInput> inputItems = new ArrayList<>();
    List<DigitalInput> digitalInputItems = new ArrayList<>();
    List<DigitalOutput> digitalOutputItems = new ArrayList<>();
    /**
     * Privilege level 1 read only, 2 standard, 3 administrator; the privileges dialog uses level -
     * 1 as its position.
     */
    int privilegeLevel;
    /**
     * Placeholders until onCreateView replaces both with the rows named by the intent extras.
     */
    Device device = new Device();
    User user = new User();
    /**
     * Only its id is trusted as input: updateDigitalOutputView reloads the full row from that id,
     * and an id of 0 means no output.
     */
    DigitalOutput selectedDigitalOutput = new DigitalOutput();
    Activity hostActivity;
    /**
     * Message batch for one send; it is emptied at the start of every send and when the
     * confirmation is cancelled, so messages from different attempts never mix.
     */
    private SmsSender smsQueue;
    /**
     * True only while the sending spinner is up, so the receiver dismisses it at most once.
     */
    Boolean smsSending = false;
    ProgressDialog sendingDialog;
    /**
     * Batch id regenerated on every send; results whose "sms_ID" differs are ignored by the
     * receiver.
     */
    String smsId = "";
    private BroadcastReceiver resultReceiver;
    IntentFilter resultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
    /**
     * Decides whether a delete command precedes the add command and whether saveUser inserts or
     * updates the row.
     */
    Boolean isNewUser = true;


    /**
     * Shows analog inputs, digital inputs and digital outputs as one flat multi-choice list in
     * that order. With 2 analog inputs, 3 digital inputs and 1 output, positions 0-1 are analog,
     * 2-4 digital inputs and 5 the output. Rows whose id is in the matching selected list start
     * checked.
     */
    private void showEnabledIoDialog() {

        final String[] ioNames =
                new String[inputItems.size() + digitalInputItems.size() + digitalOutputItems.size()];

        int i;
        List<Integer> selectedIOItems = new ArrayList<>();
        int selectedIOCount = 0;
        int currentId = 0;

        // These record which flat positions belong to each kind, so the callback can tell the
        // kinds apart after the user picks positions.
        final List<Integer> inputsList = new ArrayList<>();
        final List<Integer> digitalInputsList = new ArrayList<>();
        final List<Integer> digitalOutputsList = new ArrayList<>();

        for (i = 0; i < inputItems.size(); i++) {
            ioNames[currentId] = inputItems.get(i).name;
            inputsList.add(currentId);

            if (selectedInputs.contains(inputItems.get(i).id)) {
                selectedIOItems.add(currentId);
                selectedIOCount++;
            }

            currentId++;
        }

        for (i = 0; i < digitalInputItems.size(); i++) {
            ioNames[currentId] = digitalInputItems.get(i).name;
            digitalInputsList.add(currentId);

            if (selectedDigitalInputs.contains(digitalInputItems.get(i).id)) {
                selectedIOItems.add(currentId);
                selectedIOCount++;
            }

            currentId++;
        }

        for (i = 0; i < digitalOutputItems.size(); i++) {
            ioNames[currentId] = digitalOutputItems.get(i).name;
            digitalOutputsList.add(currentId);

            if (selectedDigitalOutputs.contains(digitalOutputItems.get(i).id)) {
                selectedIOItems.add(currentId);
                selectedIOCount++;
            }

            currentId++;
        }

        // The dialog takes pre-checked positions as an Integer array, so the collected list is
        // copied into one.
        final Integer[] preSelectedIndices = new Integer[selectedIOItems.size()];

        for (int j = 0; j < selectedIOItems.size(); j++) {
            preSelectedIndices[j] = selectedIOItems.get(j);
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.select_user_privileges)
                .items(ioNames)
                .itemsCallbackMultiChoice(preSelectedIndices,
                        new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which,
                                                       CharSequence[] text) {
                                // The three selections are rebuilt from scratch on every confirm,
                                // so unchecked rows drop out.
                                selectedInputs.clear();
                                selectedDigitalInputs.clear();
                                selectedDigitalOutputs.clear();

                                DatabaseHelper db = new DatabaseHelper(getActivity());
                                for (int i = 0; i < which.length; i++) {
                                    if (inputsList.contains(which[i])) {
                                        // A position is mapped back to an id by looking up its
                                        // displayed name among this device's analog inputs, not by
                                        // indexing inputItems.
                                        selectedInputs.add(db.getAnalogInputByName(device.id, ioNames[which[i]]).id);
                                    }
                                }

                                for (int i = 0; i < which.length; i++) {
                                    if (digitalInputsList.contains(which[i])) {
                                        selectedDigitalInputs.add(db.getDigitalInputByName(device.id, ioNames[which[i]]).id);
                                    }
                                }

                                for (int i = 0; i < which.length; i++) {
                                    if (digitalOutputsList.contains(which[i])) {
                                        selectedDigitalOutputs.add(db.getDigitalOutputByName(device.id,
                                                ioNames[which[i]]).id);
                                    }
                                }

                                // One database handle serves all three lookups and is closed only
                                // after the last one.
                                db.closeDatabase();

                                dialog.dismiss();

                                return true;
                            }
                        })
                .positiveText(getString(R.string.ok))
                .show();
    }

    /**
     * Item 0 is "none" and every output is shifted up by one position. If the current output is
     * the second in digitalOutputItems, selectedIndex becomes 2. It stays -1 when no output id
     * matches, for example when the id is 0.
     */
    private void showDigitalOutputDialog() {

        final String [] items = new String[digitalOutputItems.size() + 1];

        items [0] = getString(R.string.none);

        int i;
        int selectedIndex = -1;
        for (i = 1; i < (digitalOutputItems.size() + 1); i++) {
            items [i] = digitalOutputItems.get(i - 1).name;
            if(selectedDigitalOutput.id == digitalOutputItems.get(i - 1).id) {
                selectedIndex = i;
            }
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.select_the_digital_output)
                .items(items)
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which,
                                               CharSequence text) {

                        // Position 0 becomes a fresh output with id 0, which the rest of the class
                        // reads as no output.
                        if(which == 0) {
                            selectedDigitalOutput = new DigitalOutput();
                            selectedDigitalOutput.id = 0;
                        } else {
                            selectedDigitalOutput = digitalOutputItems.get(which - 1);
                        }

                        // Reloads the chosen output by id and shows or hides the mode row
                        // accordingly.
                        updateDigitalOutputView();

                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    /**
     * The list order matches the modeIndex values, so the chosen position is stored unchanged.
     */
    private void showModeDialog() {

        new MaterialDialog.Builder(getActivity())
                .title(R.string.select_the_mode)
                .items(new String[]{getString(R.string.disabled),
                        getString(R.string.close), getString(R.string.open),
                        getString(R.string.toggle)})
                .itemsCallbackSingleChoice(modeIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which,
                                               CharSequence text) {

                        modeIndex = which;
                        updateModeView();

                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    /**
     * The enabled-IO row is visible only for standard users (level 2), the only level whose input
     * and output list is sent and saved. Any value other than 1, 2 or 3, such as 0, is shown as
     * read only and normalised to 1. This also keeps the privileges dialog's start position, level
     * - 1, at 0.
     */
    private void updatePrivilegesView() {

        RelativeLayout enabledIoLayout = (RelativeLayout) rootView.findViewById(R.id
                .enabled_io_layout);

        switch (privilegeLevel) {
            case 3:
                privilegesValue.setText(getString(R.string.administrator));
                enabledIoLayout.setVisibility(View.GONE);
                break;

            case 2:
                privilegesValue.setText(getString(R.string.standard));
                enabledIoLayout.setVisibility(View.VISIBLE);
                break;

            case 1:
                privilegesValue.setText(getString(R.string.read_only));
                enabledIoLayout.setVisibility(View.GONE);
                break;

            default:
                privilegesValue.setText(getString(R.string.read_only));
                enabledIoLayout.setVisibility(View.GONE);
                privilegeLevel = 1;
                break;
        }
    }

    /**
     * Positions 0, 1, 2 map to levels 1, 2, 3, hence which + 1.
     */
    private void showPrivilegesDialog() {

        new MaterialDialog.Builder(getActivity())
                .title(R.string.select_user_privileges)
                .items(new String[]{getString(R.string.read_only),
                        getString(R.string.standard), getString(R.string.administrator)})
                .itemsCallbackSingleChoice(privilegeLevel - 1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which,
                                               CharSequence text) {

                        privilegeLevel = (which + 1);
                        updatePrivilegesView();

                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    /**
     * A value outside 0..3 leaves the label text as it was.
     */
    private void updateAlarmsView() {

        switch (alarmsOption) {
            case 0:
                receiveAlarmsValue.setText(R.string.none);
                break;
            case 1:
                receiveAlarmsValue.setText(R.string.sms);
                break;
            case 2:
                receiveAlarmsValue.setText(R.string.ring);
                break;
            case 3:
                receiveAlarmsValue.setText(R.string.all);
                break;
            default:
                break;
        }
    }

    /**
     * The position equals the alarm code, so the dialog starts on the current value and stores the
     * choice directly.
     */
    private void showAlarmsDialog() {

        new MaterialDialog.Builder(getActivity())
                .title(R.string.select_which_alarms_receive)
                .items(new String[]{getString(R.string.none),
                        getString(R.string.sms), getString(R.string.ring),
                        getString(R.string.all)})
                .itemsCallbackSingleChoice(alarmsOption, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which,
                                               CharSequence text) {

                        alarmsOption = which;
                        updateAlarmsView();

                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    /**
     * Replaces selectedDigitalOutput with the database row for its id, so the shown name comes
     * from the database. The mode row is shown only when the reloaded output has a non-zero id;
     * otherwise the label reads "none".
     */
    private void updateDigitalOutputView() {

        DatabaseHelper db = new DatabaseHelper(getActivity());


        selectedDigitalOutput = db.getDigitalOutputById(selectedDigitalOutput.id);
        digitalOutputValue.setText(selectedDigitalOutput.name);

        RelativeLayout modeLayout = (RelativeLayout) rootView.findViewById(R.id.mode_layout);

        if(selectedDigitalOutput.id == 0) {
            modeLayout.setVisibility(View.GONE);
            digitalOutputValue.setText(getString(R.string.none));
        } else {
            modeLayout.setVisibility(View.VISIBLE);
            // The mode row may have just become visible, so its text is refreshed too.
            updateModeView();
        }

        db.closeDatabase();
    }

    private void updateModeView() {

        switch (modeIndex) {
            case 0:
                modeValue.setText(getString(R.string.disabled));
                break;
            case 1:
                modeValue.setText(getString(R.string.close));
                break;
            case 2:
                modeValue.setText(getString(R.string.open));
                break;
            case 3:
                modeValue.setText(getString(R.string.toggle));
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in a fixed chain, and the first failure stops everything, so nothing is queued
     * from a partly invalid form. After validation, each command is queued only if its settings
     * differ from the stored user. The confirmation appears only if at least one message was
     * queued.
     */
    private void sendChanges() {

        smsQueue.clear();

        // A new batch id per attempt means result broadcasts from an earlier send cannot trigger a
        // save for this one.
        smsId = IdGenerator.generate(4);

        nameInput.setError(null);
        // The name must be one or more letters, digits, underscores or hyphens. A space would
        // split the field in the space-separated add command.
        if (nameInput.validate("[0-9a-zA-Z_-]+", getString(R.string.valid_string))) {
            phoneInput.setError(null);
            // The phone must be "+" followed by digits only, for example "+123456".
            if (phoneInput.validate("^\\+[0-9]+$", getString(R.string.phoneNumberError))) {
                // A standard user with no input or output selected is rejected, and the error is
                // shown on the enabled-IO label.
                if (privilegeLevel == 2 && selectedInputs.size() == 0 &&
                        selectedDigitalInputs.size() == 0 && selectedDigitalOutputs.size() == 0) {

                    enabledIoLabel.setError(getString(R.string.is_required));
                } else {
                    // Accepts a whole number from 0 to 65535 of up to five digits: 1-4 digits
                    // always pass, 65535 passes through the last branch and 65536 fails. The
                    // period is checked even when looping is off, and the later parseInt always
                    // gets a value that fits.
                    if (sendingPeriodInput.validate("^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$", getString(R.string.positive_integer_max_65535))) {

                        // The user command is resent for a new user, for a change of name, phone,
                        // alarms or level, or, for a stored standard user, for any difference in
                        // the three permission lists. List equality is order-sensitive, so the
                        // same ids in a new order also count as a change.
                        if (isNewUser || !user.name.equals(nameInput.getText().toString()) ||
                                !user.phoneNumber.equals(phoneInput.getText().toString()) ||
                                user.alarms != alarmsOption || user.level != privilegeLevel ||
                                user.level == 2 && (!originalInputs.equals(selectedInputs) ||
                                !originalDigitalOutputs.equals(selectedDigitalOutputs) ||
                                !originalDigitalInputs.equals(selectedDigitalInputs))) {

                            queueUserSms();
                        }

                        // With stored loop 1 and period 60, a checked switch and "60" queue
                        // nothing; unchecking the switch or typing "30" queues the loop command.
                        if (user.loop != (enableSwitch.isChecked() ? 1 : 0) ||
                                user.loopPeriod != Integer.parseInt(sendingPeriodInput.getText().toString())) {

                            queueLoopSms();
                        }

                        if (user.ring != (ringSwitch.isChecked() ? 1 : 0)) {
                            queueRingSms();
                        }

                        // The on-ring command is sent when the output changes, or when a non-zero
                        // stored output keeps the same id but changes mode. With stored output 0,
                        // changing only the mode sends nothing.
                        if (selectedDigitalOutput.id != user.digitalOutputId ||
                                user.digitalOutputId != 0 && modeIndex != user.digitalOutputMode) {

                            queueOnRingSms();
                        }

                        // With nothing queued, no dialog appears and nothing is sent or saved.
                        if (smsQueue.getMessageCount() > 0) {
                            this.showConfirmDialog();
                        }

                    }
                }
            }
        }
    }

    /**
     * The message count replaces the "%S" placeholder in the text. The dialog cannot be dismissed
     * without a choice. OK sends the batch and shows a spinner; cancel empties the queue. The user
     * is saved later by the result receiver, not here.
     */
    public void showConfirmDialog() {

        MaterialDialog.Builder d = new MaterialDialog.Builder(getActivity());
        d.content(getString(R.string.send_N_message).replace("%S", "" + smsQueue.getMessageCount()))
                .positiveText(R.string.ok).
                negativeText(R.string.cancel)
                .cancelable(false)
                .title(R.string.warning)
                .icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        Log.d("TOTAL MESSAGES: ", smsQueue.getMessageCount() + " " + smsQueue.toString());
                        // All queued messages go out at once; the spinner shown next is closed by
                        // the first result broadcast.
                        smsQueue.sendAll();

                        sendingDialog = new ProgressDialog(getActivity());
                        sendingDialog.setCancelable(false);
                        sendingDialog.setMessage(getString(R.string.sendingSMS));
                        sendingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        sendingDialog.show();
                        smsSending = true;

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        smsQueue.clear();
                    }
                });

        d.show();
    }

    // Commands are in Italian when the device language is 0
    private void queueUserSms() {

        // For an existing user, a delete command is queued first and the add command rebuilds the
        // user. With password "pw", phone "+123", name "bob", level 2, alarms 1, analog inputs
        // numbered 1 and 3 and output 2, the add message is "ADD pw +123 bob 2 1 AI1,3 DO2".
        String sms;
        DatabaseHelper db = new DatabaseHelper(getActivity());

        if(!isNewUser) {
            if(device.language == 0) {
                sms = "CANCELLA ";
            } else {
                sms = "DELETE ";
            }

            // The stored phone number is used, so when the phone changes the old number is the one
            // deleted.
            sms += device.password + " " + user.phoneNumber;

            // Every message in the batch carries the same smsId, the value the receiver matches
            // on.
            smsQueue.addMessage(device.phoneNumber, sms, smsId);
        }

        if(device.language == 0) {
            sms = "NUOVO ";
        } else {
            sms = "ADD ";
        }

        sms += device.password + " " + phoneInput.getText().toString() + " " +
                nameInput.getText().toString() + " " + privilegeLevel + " " +
                alarmsOption + " ";

        // Only standard users get permission groups; other levels end after the alarm code and a
        // trailing space.
        if(privilegeLevel == 2) {

            int i;
            if(selectedInputs.size() > 0) {

                sms += "AI";

                // The loop stops one short, leaving i at size - 1, so the last number is appended
                // below without a comma. It relies on the size check above being non-zero.
                for (i = 0; i < (selectedInputs.size() - 1); i++) {
                    sms += db.getAnalogInputById(selectedInputs.get(i)).number + ",";
                }

                sms += db.getAnalogInputById(selectedInputs.get(i)).number + " ";
            }

            if(selectedDigitalInputs.size() > 0) {

                sms += "DI";

                for (i = 0; i < (selectedDigitalInputs.size() - 1); i++) {
                    sms += db.getDigitalInputById(selectedDigitalInputs.get(i)).number + ",";
                }

                sms += db.getDigitalInputById(selectedDigitalInputs.get(i)).number + " ";
            }

            if(selectedDigitalOutputs.size() > 0) {

                sms += "DO";

                for (i = 0; i < (selectedDigitalOutputs.size() - 1); i++) {
                    sms += db.getDigitalOutputById(selectedDigitalOutputs.get(i)).number + ",";
                }

                // The output group comes last, so it has no trailing space.
                sms += db.getDigitalOutputById(selectedDigitalOutputs.get(i)).number;
            }

        }

        smsQueue.addMessage(device.phoneNumber, sms, smsId);

        db.closeDatabase();
    }

    /**
     * Builds "ONRING pw <output number> <phone> <mode>", using the output's number from the
     * database rather than its id. With no output the message is "ONRING pw 1 <phone> 0", which
     * names output 1 with mode 0, the disabled mode.
     */
    private void queueOnRingSms() {

        String sms;
        DatabaseHelper db = new DatabaseHelper(getActivity());

        if(device.language == 0) {
            sms = "SQUILLO ";
        } else {
            sms = "ONRING ";
        }

        sms += device.password + " ";

        if(selectedDigitalOutput.id == 0) {
            sms = sms + "1 " + phoneInput.getText().toString() + " 0";
        } else {
            sms = sms + db.getDigitalOutputById(selectedDigitalOutput.id).number + " " +
                    phoneInput.getText().toString() + " " + modeIndex;
        }

        smsQueue.addMessage(device.phoneNumber, sms, smsId);

        db.closeDatabase();
    }

    /**
     * Builds "LOOP <password> <phone> <period>"; the keyword is LOOP for either language.
     */
    private void queueLoopSms() {

        String sms;
        if(device.language == 0) {
            sms = "LOOP ";
        } else {
            sms = "LOOP ";
        }

        sms += device.password + " " + phoneInput.getText().toString() +  " ";

        if(enableSwitch.isChecked()) {
            sms += sendingPeriodInput.getText().toString();
        } else {
            // With looping off the period is sent as 0, for example "LOOP pw +123 0".
            sms += 0;
        }

        smsQueue.addMessage(device.phoneNumber, sms, smsId);
    }

    /**
     * Builds "RING <password> <phone> ON" or "... OFF" from the ring switch.
     */
    private void queueRingSms() {

        String sms;
        if(device.language == 0) {
            sms = "RING ";
        } else {
            sms = "RING ";
        }

        sms += device.password + " " + phoneInput.getText().toString() +  " ";

        if(ringSwitch.isChecked()) {
            sms = sms + "ON";
        } else {
            sms = sms + "OFF";
        }

        smsQueue.addMessage(device.phoneNumber, sms, smsId);
    }

    /**
     * Runs only after a matching "sent" result. It copies the form into user, storing a loop
     * period of 0 when looping is off. The user's link rows are replaced wholesale: all are
     * deleted, then the current selection is inserted. The original lists are set to the
     * selection, so the next send on this screen compares against what was just saved.
     */
    private void saveUser() {

        DatabaseHelper db = new DatabaseHelper(getActivity());
        user.phoneNumber = phoneInput.getText().toString();
        user.name = nameInput.getText().toString();
        user.level = privilegeLevel;
        user.ring = ringSwitch.isChecked() ? 1 : 0;
        user.alarms = alarmsOption;
        user.loop = enableSwitch.isChecked() ? 1 : 0;
        user.loopPeriod = enableSwitch.isChecked() ? Integer.parseInt(sendingPeriodInput.getText()
                .toString()) : 0;
        user.digitalOutputMode = modeIndex;
        user.digitalOutputId = selectedDigitalOutput.id;
        user.deviceId = device.id;

        db.deleteUserAnalogInputs(user.id);
        db.deleteUserDigitalInputs(user.id);
        db.deleteUserDigitalOutputs(user.id);

        originalInputs = new ArrayList<>(selectedInputs);
        originalDigitalInputs = new ArrayList<>(selectedDigitalInputs);
        originalDigitalOutputs = new ArrayList<>(selectedDigitalOutputs);

        if(isNewUser) {
            // From now on the same screen behaves as an edit: the next send queues a delete first
            // and saveUser updates instead of inserting.
            isNewUser = false;

            // The inserted row id is kept in user.id so the link rows below reference the new
            // user.
            user.id = (int) db.insertUser(user);
        } else {
            db.updateUser(user);
        }

        // Links are written only for a saved standard user; for other levels the deletes above
        // leave none.
        if(user.level == 2) {
            // One link object per kind is reused, and its fields are overwritten before each
            // insert.
            AnalogInputLink analogInputLink = new AnalogInputLink();
            DigitalInputLink digitalInputLink = new DigitalInputLink();
            DigitalOutputLink digitalOutputLink = new DigitalOutputLink();

            int i;
            for(i = 0; i < originalInputs.size(); i++) {
                analogInputLink.analogInputId = originalInputs.get(i);
                analogInputLink.userId = user.id;
                db.insertUserAnalogInput(analogInputLink);
            }

            for(i = 0; i < originalDigitalInputs.size(); i++) {
                digitalInputLink.digitalInputId = originalDigitalInputs.get(i);
                digitalInputLink.userId = user.id;
                db.insertUserDigitalInput(digitalInputLink);
            }

            for(i = 0; i < originalDigitalOutputs.size(); i++) {
                digitalOutputLink.digitalOutputId = originalDigitalOutputs.get(i);
                digitalOutputLink.userId = user.id;
                db.insertUserDigitalOutput(digitalOutputLink);
            }
        }

        db.closeDatabase();
    }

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.hostActivity = activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreateView, which is the only place the
        // receiver is created.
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

    /**
     * Loads data from the intent, inflates and fills the form, wires each label to its dialog and
     * registers the result receiver, in that order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(getActivity().getIntent() != null) {

            DatabaseHelper db = new DatabaseHelper(getActivity());

            // The device and user ids come from the host activity's intent extras "device_id" and
            // "user_id".
            device = db.getDeviceById(getActivity().getIntent().getExtras()
                    .getInt("device_id"));

            user = db.getUserById(getActivity().getIntent().getExtras()
                    .getInt("user_id"));

            int clickedUserId = getActivity().getIntent().getExtras().getInt("user_id");

            // Originals and selections come from separate queries, so editing a selection list
            // does not change its original, which sendChanges compares against.
            originalInputs = db.getAnalogInputIdsForUser(clickedUserId);
            originalDigitalInputs = db.getDigitalInputIdsForUser(clickedUserId);
            originalDigitalOutputs = db.getDigitalOutputIdsForUser(clickedUserId);

            selectedInputs = db.getAnalogInputIdsForUser(clickedUserId);
            selectedDigitalInputs = db.getDigitalInputIdsForUser(clickedUserId);
            selectedDigitalOutputs = db.getDigitalOutputIdsForUser(clickedUserId);

            inputItems = db.getAnalogInputsByDevice(device.id);
            digitalOutputItems = db.getDigitalOutputsByDevice(device.id);

            digitalInputItems = db.getDigitalInputsByDevice(device.id);

            // A stored user id of 0 is treated as a user not yet in the database.
            if(user.id == 0) {
                isNewUser = true;
            } else {
                isNewUser = false;
            }

            db.close();
        }

        smsQueue = new SmsSender(getActivity());

        rootView = inflater.inflate(R.layout.add_user_fragment, container, false);

        RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout);
        // The content is kept at least the screen height minus 81 dp in pixels. On a 1920-pixel
        // screen where 81 dp converts to 243 pixels, that is 1677.
        relativeLayout.setMinimumHeight(DisplayUtils.getScreenHeight(getActivity().getWindowManager()) -
                (int) DisplayUtils.dpToPx(81f, getActivity().getApplicationContext()));

        nameInput = (MaterialEditText) rootView.findViewById(R.id.name);
        phoneInput = (MaterialEditText) rootView.findViewById(R.id.phone_number);
        receiveAlarmsLabel = (TextView) rootView.findViewById(R.id.receive_alarms_label);
        receiveAlarmsValue = (TextView) rootView.findViewById(R.id.receive_alarms);
        privilegesLabel = (TextView) rootView.findViewById(R.id.privileges_label);
        privilegesValue = (TextView) rootView.findViewById(R.id.privileges);
        digitalOutputLabel = (TextView) rootView.findViewById(R.id.digital_output_label);
        digitalOutputValue = (TextView) rootView.findViewById(R.id.digital_output);
        modeLabel = (TextView) rootView.findViewById(R.id.mode_label);
        modeValue = (TextView) rootView.findViewById(R.id.mode);
        enabledIoLabel = (TextView) rootView.findViewById(R.id.enabled_io_label);
        enabledIoValue = (TextView) rootView.findViewById(R.id.enabled_io_value);
        enableSwitch = (SwitchCompat) rootView.findViewById(R.id.enable_status);
        sendingPeriodInput = (MaterialEditText) rootView.findViewById(R.id.sending_period);
        ringSwitch = (SwitchCompat) rootView.findViewById(R.id.status_ring);
        sendButton = (FloatingActionButton) rootView.findViewById(R.id.send);

        // The form starts from the stored user's values; for a new user these are the User
        // defaults.
        nameInput.setText(user.name);
        phoneInput.setText(user.phoneNumber);
        enableSwitch.setChecked(user.loop == 1);
        sendingPeriodInput.setText(String.valueOf(user.loopPeriod));
        ringSwitch.setChecked(user.ring == 1);

        // Each option follows the same pattern: copy the stored value into its field, refresh its
        // label, then open its dialog when the label is tapped.
        alarmsOption = user.alarms;
        updateAlarmsView();
        receiveAlarmsLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAlarmsDialog();
            }
        });

        // updatePrivilegesView turns an unset level such as 0 into 1 before the dialog can use it.
        privilegeLevel = user.level;
        updatePrivilegesView();
        privilegesLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPrivilegesDialog();
            }
        });

        enabledIoLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEnabledIoDialog();
            }
        });

        // Only the id is set here, because updateDigitalOutputView reloads the whole row from it.
        selectedDigitalOutput.id = user.digitalOutputId;
        updateDigitalOutputView();
        digitalOutputLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDigitalOutputDialog();
            }
        });

        // updateDigitalOutputView may already have shown the mode using the default index 0, so
        // the text is refreshed once the stored mode is set.
        modeIndex = user.digitalOutputMode;
        updateModeView();
        modeLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showModeDialog();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendChanges();
            }
        });


        // Any broadcast with extras closes the sending spinner. The outcome is acted on only when
        // "sms_ID" equals the current batch id: "sent" saves the user and reports success, "not
        // sent" reports failure and saves nothing.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getExtras() != null) {

                    if (smsSending) {
                        smsSending = false;
                        sendingDialog.dismiss();
                    }

                    if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result")
                            .equals("com.selvitra.WEcontrol120.action.sms.sent") && intent.getExtras().getString("sms_ID").equals(smsId)) {

                        saveUser();
                        showSmsSentDialog();
                    } else if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result")
                            .equals("com.selvitra.WEcontrol120.action.sms.not.sent") && intent.getExtras().getString("sms_ID").equals(smsId)) {
                        showSmsNotSentDialog();
                    }
                }
            }
        };

        // Registered on the host activity with the result action filter, and unregistered in
        // onDestroy.
        getActivity().registerReceiver(resultReceiver, resultFilter);

        return rootView;
    }
}
