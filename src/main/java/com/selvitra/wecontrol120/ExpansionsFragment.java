/*
 * Lists the expansion modules stored for one device and lets the user add an expansion, edit an
 * analog expansion's input types, or ask the device for its current configuration, all by SMS. The
 * device and its expansions are loaded from the database using the "device_id" intent extra.
 * Adding runs a chain of dialogs (type, then Modbus address, then four input types for type 10),
 * and each step queues commands in the SmsSender before confirmSendMessage sends them. The
 * fragment's fields carry the flow's state across these callbacks: the working expansion, the id
 * of the last queued message, and the sending, editing, requestingConfig and replyReceived flags.
 * Two broadcast receivers, registered in onResume and removed in onPause, react to the send result
 * and to a configuration reply. A sent result saves or updates the expansion, and a configuration
 * reply reopens the selected expansion's dialog.
 */
package com.selvitra.wecontrol120;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol120.util.DisplayUtils;
import com.selvitra.wecontrol120.util.ForegroundState;
import com.selvitra.wecontrol120.util.IdGenerator;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.b.Expansion;
import com.selvitra.wecontrol120.smsManager.SmsSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * The dialog callbacks here share the fields below instead of passing values, so they must run in
 * the order the dialogs open them.
 */
public class ExpansionsFragment extends Fragment {


    ListView expansionsList;
    ProgressDialog progressDialog;
    LayoutInflater inflater;
    FloatingActionButton sendButton;
    TextView noExpansionView;
    TextView typeView;
    TextView addressView;
    TextView ai1View;
    TextView ai1LabelView;
    TextView ai2View;
    TextView ai2LabelView;
    TextView ai3View;
    TextView ai3LabelView;
    TextView ai4View;
    TextView ai4LabelView;
    /**
     * Loaded in onCreateView and reloaded by configReceiver. Adapter rows are added in this list's
     * order, so a clicked row position is also an index into this list.
     */
    List<Expansion> expansions;
    /**
     * Replaced by the stored device in onCreateView. Its password and phoneNumber go into every
     * command built here.
     */
    Device device = new Device();
    /**
     * Replaced in onCreateView by an adapter built on the application context, and that
     * replacement is the one the list view uses.
     */
    ExpansionsAdapter adapter = new ExpansionsAdapter(getActivity());
    Activity activity;
    /**
     * The expansion being added or edited. askExpansionType and the edit button each start from a
     * new instance, and saveExpansion or updateExpansion persist it once the send succeeds.
     */
    Expansion expansion = new Expansion();
    private SmsSender smsManager;
    String color = "#90caf9";
    private BroadcastReceiver configReceiver;
    private BroadcastReceiver smsResultReceiver;
    /**
     * True from the moment the user confirms sending until a result, a reply or the timeout. Every
     * dismiss of progressDialog is guarded by it.
     */
    Boolean sending = false;
    /**
     * Id of the most recently queued message. smsResultReceiver acts only on a result that carries
     * this id.
     */
    String smsId = "";
    /**
     * Makes a successful send call updateExpansion instead of saveExpansion.
     */
    Boolean editing = false;
    /**
     * Marks the get-configuration flow. In this flow a sent result saves nothing, and the progress
     * dialog stays up until a reply arrives or the timer fires.
     */
    Boolean requestingConfig = false;
    /**
     * Set by configReceiver and checked by the timeout task, so a reply that arrived in time is
     * not reported as missing.
     */
    Boolean replyReceived = false;
    /**
     * Holds at most one pending timeout. It is cancelled before a new one is scheduled and again
     * in onDestroy.
     */
    Timer timer;
    /**
     * Registered for smsResultReceiver. Its broadcasts carry a sent or not-sent result and an
     * sms_ID extra.
     */
    IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
    IntentFilter errorFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
    /**
     * Registered for configReceiver, which handles a received configuration reply.
     */
    IntentFilter configFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.xp100getcfg");

    /**
     * Shows expansion ids as rows, and marks each position as a header or an item through two
     * sets. This fragment only calls addItem, so every row it creates is an item row.
     */
    public class ExpansionsAdapter extends BaseAdapter {

        Context context;
        /**
         * Expansion ids stored as decimal strings. getView parses them back to load each row.
         */
        public ArrayList<String> items = new ArrayList<>();
        public TreeSet<Integer> headerPositions = new TreeSet<>();
        public TreeSet<Integer> itemPositions = new TreeSet<>();

        public String getText(int position) {
            return items.get(position);
        }

        public ExpansionsAdapter(Context ctx) {
            context = ctx;
        }

        /**
         * Records the new index as an item position and refreshes the list. For example, the third
         * call stores index 2.
         */
        public void addItem(final String item) {
            items.add(item);
            itemPositions.add(items.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getViewTypeCount() {

            return 1;
        }

        /**
         * The header set is checked first, so a position in both sets is a header. A position in
         * neither set falls back to 1, a header.
         */
        @Override
        public int getItemViewType(int position) {

            // Returns the type of view that will be created. 0 = item, 1 = header.

            if (headerPositions.contains(position)) {
                return 1;
            } else if (itemPositions.contains(position)) {
                return 0;
            }

            return 1;
        }

        /**
         * Header rows are not clickable, so onItemClick only fires for expansion rows.
         */
        @Override
        public boolean isEnabled(int position) {

            switch (getItemViewType(position)) {
                case 0:
                    return true;
                case 1:
                    return false;
            }
            return true;
        }

        @Override
        public Object getItem(int position) {

            return getText(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled view when one is given. It opens a DatabaseHelper on each call and
         * closes it before returning, and both switch cases fall through to that close.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            View v;
            final DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

            switch (getItemViewType(position)) {
                case 0:

                    if (view == null) {
                        v = inflater.inflate(R.layout.layout_expansion_item, parent, false);
                        view = v;

                    } else {
                        v = view;
                    }
                    String id = getText(position);

                    // The id was added as id + "", so parsing returns the original row id.
                    Expansion expansion = databaseHelper.getExpansionById(Integer.parseInt(id));

                    TextView type = (TextView) v.findViewById(R.id.type);

                    // The row shows only the expansion's type name, looked up by its code.
                    type.setText(getExpansionName(expansion.type));

                    break;

                case 1:

                    if (view == null) {
                        v = inflater.inflate(R.layout.layout_header_item, parent, false);
                        view = v;


                    } else {
                        v = view;
                    }
                    TextView line = (TextView) v.findViewById(R.id.subheader);

                    String item = getText(position);
                    line.setText(item);
                    break;

            }

            databaseHelper.closeDatabase();
            return view;
        }
    }

    /**
     * Opens one dialog per analog input, from 1 to 4. Each choice appends two characters to
     * expansion.config and then opens the dialog for the next input. For example, choosing NTC,
     * 0-5V, PT100 and NTC builds "01001001" before encoding.
     */
    private void askAnalogInputType(final int number) {

        if (number == 1) {

            // The edit path copies the stored config into expansion, and this reset keeps the new
            // choices from being appended to that old value.
            expansion.config = "";
        }


        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.analog_input) + " " + number)
                .items(new String[]{"0-5V / 0-10V / 0-20mA", "NTC", "PT100"})
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        // Each analog input contributes a two-bit code to the configuration
                        switch (which) {
                            case 0:

                                expansion.config += "00";

                                break;

                            case 1:

                                expansion.config += "01";

                                break;

                            case 2:

                                expansion.config += "10";

                                break;
                        }

                        // For inputs 1 to 3 the next dialog opens before this one closes. The
                        // set-configuration command is queued only after the fourth choice.
                        if (number < 4) {

                            askAnalogInputType(number + 1);

                        } else {

                            // The eight-character string is replaced by its encoded form. That
                            // form is sent now and later stored, and showExpansion reverses it
                            // with decodeConfig.
                            expansion.config = DisplayUtils.encodeConfig(expansion.config);

                            String sms = "XP100SETCFG " + device.password + " " + expansion.address + " " + expansion.config;

                            Log.d("XP100SETCFG", expansion.config);
                            Log.d("XP100SETCFG msg", sms);

                            // This overwrites the id set in askModbusAddress. The
                            // set-configuration message, queued last, is the one whose sent result
                            // triggers the save or update.
                            smsId = IdGenerator.generate(4);

                            // The queue is not cleared here. In the add flow it already holds the
                            // add command, so the confirmation counts 2 messages. The edit path
                            // clears the queue first, so it counts 1.
                            smsManager.addMessage(device.phoneNumber, sms, smsId);

                            confirmSendMessage();
                        }

                        dialog.dismiss();

                        return true;
                    }
                })
                .show();
    }

    /**
     * Offers only Modbus addresses from 1 to 31 that this device's expansions do not already use.
     * For example, if 1 and 3 are taken, the array has 29 entries: 2, 4, 5, up to 31. If all 31
     * are taken, the list is empty.
     */
    private void askModbusAddress() {

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

        List<Integer> addresses = databaseHelper.getExpansionAddressesByDevice(device.id);

        databaseHelper.closeDatabase();

        final String[] modbusAddresses = new String[31 - addresses.size()];

        int i = 1;
        int j = 0;

        // The loop stops once every slot is filled, or after checking 31.
        while (i < 32 && j < modbusAddresses.length) {

            if (!addresses.contains(i)) {

                modbusAddresses[j] = i + "";

                j++;
            }

            i++;
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.insert_the_modbus_address)
                .items(modbusAddresses)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        // The chosen label is parsed back into the numeric address.
                        expansion.address = Integer.parseInt(modbusAddresses[which]);

                        String addCommand = "";

                        // Language 0 uses a different add command keyword; the rest of the
                        // message format is the same.
                        if (device.language == 0) {

                            addCommand = "ESPADD ";

                        } else {

                            addCommand = "EXPADD ";
                        }

                        // Fields are separated by single spaces. For example, type 5 at address 4
                        // gives the add keyword, then the password, then "5 4".
                        String sms = addCommand + device.password + " " + expansion.type + " " + expansion.address;

                        smsId = IdGenerator.generate(4);

                        // Clearing makes the add command the first message in the queue, so
                        // nothing left over from an earlier flow is sent with it.
                        smsManager.clear();

                        smsManager.addMessage(device.phoneNumber, sms, smsId);

                        // Type 10 also needs its four input types, so that command is queued
                        // before the confirmation is shown.
                        if (expansion.type == 10) {

                            askAnalogInputType(1);

                        } else {

                            confirmSendMessage();
                        }

                        dialog.dismiss();

                        return true;
                    }
                })
                .show();
    }

    /**
     * Takes the row returned for id 0 as a template. For each new input it rewrites the name,
     * number and deviceId, then inserts it. The highest number is read again on every pass, so
     * numbering continues from the last insert: with a highest number of 2 and number 4, it
     * creates AI3 to AI6.
     */
    private void createAnalogInputs(int number) {

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

        AnalogInput analogInput = databaseHelper.getAnalogInputById(0);

        for (int i = 0; i < number; i++) {

            int maxAI = databaseHelper.getMaxAnalogInputNumber(device.id);

            analogInput.name = "AI" + (maxAI + 1);

            analogInput.number = maxAI + 1;

            analogInput.deviceId = device.id;

            databaseHelper.insertAnalogInput(analogInput);
        }

        databaseHelper.closeDatabase();

    }

    /**
     * Runs after the add command is reported sent. It inserts the expansion, creates its channels,
     * then reopens ExpansionsActivity for the same device and finishes the current one, so the
     * list is rebuilt from the database.
     */
    private void saveExpansion() {

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

        databaseHelper.insertExpansion(expansion);

        databaseHelper.closeDatabase();

        createChannels();

        Intent i = new Intent(getActivity(), ExpansionsActivity.class);

        i.putExtra("device_id", device.id);

        startActivity(i);

        getActivity().finish();

    }

    /**
     * Works like createAnalogInputs. For example, with a highest DI number of 10 and number 16, it
     * creates DI11 to DI26.
     */
    private void createDigitalInputs(int number) {

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

        DigitalInput digitalInput = databaseHelper.getDigitalInputById(0);

        for (int i = 0; i < number; i++) {

            int maxDI = databaseHelper.getMaxDigitalInputNumber(device.id);

            digitalInput.name = "DI" + (maxDI + 1);

            digitalInput.number = maxDI + 1;

            digitalInput.deviceId = device.id;

            databaseHelper.insertDigitalInput(digitalInput);
        }

        databaseHelper.closeDatabase();

    }

    /**
     * Runs after an edit is reported sent. Unlike saveExpansion, it creates no channels. It then
     * reopens ExpansionsActivity for the device.
     */
    private void updateExpansion() {

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

        databaseHelper.updateExpansionHex(expansion);

        databaseHelper.closeDatabase();

        Intent i = new Intent(getActivity(), ExpansionsActivity.class);

        i.putExtra("device_id", device.id);

        startActivity(i);

        getActivity().finish();

    }

    /**
     * Works like createDigitalInputs, numbering outputs after the device's highest DO number.
     */
    private void createDigitalOutputs(int number) {

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

        DigitalOutput digitalOutput = databaseHelper.getDigitalOutputById(0);

        for (int i = 0; i < number; i++) {

            int maxDO = databaseHelper.getMaxDigitalOutputNumber(device.id);

            digitalOutput.name = "DO" + (maxDO + 1);

            digitalOutput.number = maxDO + 1;

            digitalOutput.deviceId = device.id;

            databaseHelper.insertDigitalOutput(digitalOutput);
        }

        databaseHelper.closeDatabase();

    }

    /**
     * Maps a type code to its display string. Any code not listed, such as 0, 8 or 9, shows the
     * "none" string. Codes 2 and 4 have names, but askExpansionType does not offer them.
     */
    private String getExpansionName(final int type) {

        String name = "";

        switch (type) {

            case 1:

                name = getString(R.string.expansion_16DI);

                break;

            case 2:

                name = getString(R.string.expansion_8DO);

                break;

            case 3:

                name = getString(R.string.expansion_8DI_4DO);

                break;

            case 4:

                name = getString(R.string.expansion_16DO);

                break;

            case 5:

                name = getString(R.string.expansion_4AI);

                break;

            case 6:

                name = getString(R.string.expansion_4T);

                break;

            case 7:

                name = getString(R.string.expansion_6DI_6DO);

                break;

            case 10:

                name = getString(R.string.expansion_4AI_black);

                break;

            default:

                name = getString(R.string.none);

                break;
        }

        return name;
    }

    /**
     * Creates the channels that belong to expansion.type. For example, type 3 adds 8 digital
     * inputs and then 4 digital outputs. A type not listed creates nothing.
     */
    private void createChannels() {

        switch (expansion.type) {

            case 1:

                createDigitalInputs(16);

                break;

            case 2:

                createDigitalOutputs(8);

                break;

            case 3:

                createDigitalInputs(8);

                createDigitalOutputs(4);

                break;

            case 4:

                createDigitalOutputs(16);

                break;

            case 5:

                createAnalogInputs(4);

                break;

            case 6:

                createAnalogInputs(4);

                break;

            case 7:

                createDigitalInputs(6);

                createDigitalOutputs(6);

                break;

            case 10:

                createAnalogInputs(4);

                break;
        }
    }

    /**
     * Starts the add flow with a new Expansion, so no field from an earlier flow is carried over.
     * The list offers five types, in the order of the codes mapped below.
     */
    public void askExpansionType() {

        expansion = new Expansion();

        new MaterialDialog.Builder(getActivity())
                .title(R.string.select_the_expansion_type)
                .items(new String[]{getExpansionName(1), getExpansionName(5), getExpansionName(6), getExpansionName(7), getExpansionName(10)})
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        expansion.deviceId = device.id;

                        // Maps the list position to a type code. For example, the third item
                        // (which = 2) reaches case 3 and sets type 6.
                        switch (which + 1) {
                            case 1:

                                expansion.type = 1;

                                break;

                            case 2:

                                expansion.type = 5;

                                break;

                            case 3:

                                expansion.type = 6;

                                break;

                            case 4:

                                expansion.type = 7;

                                break;

                            case 5:

                                expansion.type = 10;

                                break;
                        }

                        dialog.dismiss();

                        // This dialog is dismissed before the address dialog opens, so only one
                        // choice dialog is on screen at a time.
                        askModbusAddress();

                        return true;
                    }
                })
                .show();
    }

    /**
     * Shows the details of the expansion at position. Type 10 also gets Edit (positive) and Get
     * configuration (negative) buttons. autoDismiss is off, so each callback closes the dialog
     * itself. All values are read from expansions, so the list must be current, which is why
     * configReceiver reloads it before calling this.
     */
    public void showExpansion(final int position) {

        final MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.expansion_layout, true)
                .neutralText(R.string.ok)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Edit copies the stored row into a new working Expansion and sets
                        // editing, so a successful send calls updateExpansion. The analog input
                        // dialogs then rebuild the config.
                        smsManager.clear();

                        expansion = new Expansion();

                        expansion.type = expansions.get(position).type;

                        expansion.address = expansions.get(position).address;

                        expansion.deviceId = expansions.get(position).deviceId;

                        expansion.id = expansions.get(position).id;

                        expansion.config = expansions.get(position).config;

                        editing = true;

                        askAnalogInputType(1);

                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                        // The flag is set before confirmSendMessage, which reads it to pick the
                        // waiting message and start the reply timeout.
                        requestingConfig = true;

                        smsManager.clear();

                        // Names the expansion at position by its Modbus address, as XP100SETCFG does.
                        String sms = "XP100REQCFG " + device.password + " " + expansions.get(position).address;

                        smsId = IdGenerator.generate(4);

                        smsManager.addMessage(device.phoneNumber, sms, smsId);

                        // smsId is overwritten, so only the get command's sent result reaches
                        // smsResultReceiver's checks.
                        sms = "XP100GETCFG " + device.password;

                        smsId = IdGenerator.generate(4);

                        smsManager.addMessage(device.phoneNumber, sms, smsId);

                        confirmSendMessage();

                        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

                        // Stored so that configReceiver, after reloading from the database, can
                        // find and reopen this same expansion.
                        device.selectedExpansionId = expansions.get(position).id;

                        databaseHelper.updateDevice(device);

                        databaseHelper.closeDatabase();

                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                });


        // Only type 10 gets the edit and configuration buttons. Other types show only OK.
        if (expansions.get(position).type == 10) {

            dialog.negativeText(R.string.get_configuration).positiveText(R.string.edit);
        }

        MaterialDialog myDialog = dialog.build();

        // The detail view fields are reassigned every time a dialog is built.
        final View view = myDialog.getCustomView();

        typeView = (TextView) view.findViewById(R.id.type);
        addressView = (TextView) view.findViewById(R.id.address);

        ai1View = (TextView) view.findViewById(R.id.ai1);
        ai2View = (TextView) view.findViewById(R.id.ai2);
        ai3View = (TextView) view.findViewById(R.id.ai3);
        ai4View = (TextView) view.findViewById(R.id.ai4);

        ai1LabelView = (TextView) view.findViewById(R.id.ai1_label);
        ai2LabelView = (TextView) view.findViewById(R.id.ai2_label);
        ai3LabelView = (TextView) view.findViewById(R.id.ai3_label);
        ai4LabelView = (TextView) view.findViewById(R.id.ai4_label);

        typeView.setText(getExpansionName(expansions.get(position).type));

        addressView.setText(expansions.get(position).address + "");

        if (expansions.get(position).type == 10) {

            // The stored value is decoded, then read two characters at a time. Offsets 0, 2, 4 and
            // 6 map to inputs 1 to 4. For example, "01001001" shows NTC, 0-5V / 0-10V / 0-20mA,
            // PT100 and NTC.
            String config = DisplayUtils.decodeConfig(expansions.get(position).config);

            Log.d("***", config);

            String configLabel = "";

            for (int i = 0; i < config.length(); i = i + 2) {

                String sub = config.substring(i, i + 2);

                Log.d("***", sub);

                switch (sub) {

                    case "00":

                        configLabel = "0-5V / 0-10V / 0-20mA";

                        break;

                    case "01":

                        configLabel = "NTC";

                        break;

                    case "10":

                        configLabel = "PT100";

                        break;
                }

                switch (i) {
                    case 0:

                        // The input number is appended to the label text taken from the layout.
                        ai1LabelView.setText(ai1LabelView.getText() + " 1");

                        ai1View.setText(configLabel);

                        break;

                    case 2:

                        ai2LabelView.setText(ai2LabelView.getText() + " 2");

                        ai2View.setText(configLabel);

                        break;

                    case 4:

                        ai3LabelView.setText(ai3LabelView.getText() + " 3");

                        ai3View.setText(configLabel);

                        break;

                    case 6:

                        ai4LabelView.setText(ai4LabelView.getText() + " 4");

                        ai4View.setText(configLabel);

                        break;
                }
            }

        } else {

            // Non-analog expansions have no input types, so every analog row and label is hidden.
            ai1View.setVisibility(View.GONE);
            ai2View.setVisibility(View.GONE);
            ai3View.setVisibility(View.GONE);
            ai4View.setVisibility(View.GONE);
            ai1LabelView.setVisibility(View.GONE);
            ai2LabelView.setVisibility(View.GONE);
            ai3LabelView.setVisibility(View.GONE);
            ai4LabelView.setVisibility(View.GONE);
        }

        myDialog.show();
    }

    /**
     * Asks before sending, showing the queue size in place of the "%S" token. It cannot be
     * dismissed without a choice. OK sends the whole queue and shows a progress dialog. For a
     * plain send, the dialog stays until smsResultReceiver dismisses it. For a configuration
     * request, it stays until a reply arrives or a 50 second timeout fires.
     */
    public void confirmSendMessage() {

        MaterialDialog.Builder confirm = new MaterialDialog.Builder(getActivity());

        confirm
                .content(getString(R.string.send_N_message).replace("%S", smsManager.getMessageCount() + ""))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .title(R.string.warning)
                .icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                Log.d("TOTAL MESSAGES: ", smsManager.getMessageCount() + " " + smsManager.toString());

                                smsManager.sendAll();
                                progressDialog = new ProgressDialog(getActivity());

                                progressDialog.setCancelable(false);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                                sending = true;

                                if (!requestingConfig) {

                                    progressDialog.setMessage(getString(R.string.sendingSMS));
                                    progressDialog.show();

                                } else {

                                    progressDialog.setMessage(getString(R.string.waiting_sms));
                                    progressDialog.show();

                                    // Cancels any earlier timeout, so only one can fire.
                                    if (timer != null) timer.cancel();
                                    timer = new Timer();
                                    // Fires after 50 * 1000 ms, which is 50 seconds. The task runs
                                    // on the timer's thread, so it switches to the UI thread
                                    // before touching dialogs or flags, and skips everything if
                                    // the fragment has no activity any more.
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {

                                            if (getActivity() != null) {

                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // No reply and still sending means the timeout
                                                        // really passed. The error dialog is shown only
                                                        // while the activity is visible.
                                                        if (!replyReceived) {

                                                            if (sending) {

                                                                progressDialog.dismiss();

                                                                sending = false;

                                                                if (ForegroundState.isActivityVisible()) {

                                                                    new NoSmsReceivedDialog().show(getActivity().getFragmentManager(), "smsNotSent");
                                                                }
                                                            }
                                                        } else {

                                                            // After the reset, running again takes the no-reply
                                                            // branch. configReceiver has already cleared
                                                            // sending, so that pass does nothing more. The net
                                                            // effect is that replyReceived is ready for the next
                                                            // request.
                                                            replyReceived = false;

                                                            this.run();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }, 50 * 1000);
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                                // Cancelling discards every queued message and the flags, so the
                                // next flow starts with an empty queue as a plain add.
                                smsManager.clear();
                                editing = false;
                                requestingConfig = false;
                            }
                        }
                )
                .show();

    }

    /**
     * A static DialogFragment, so the FragmentManager can recreate it. smsResultReceiver shows it
     * when the tracked message fails to send.
     */
    public static class SmsNotSentDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.SMSnotSent))
                    .title(R.string.error)
                    .icon(getActivity().getResources().getDrawable(R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);

            return dialog.show();
        }
    }

    /**
     * Shown by the timeout task when no configuration reply arrives within 50 seconds.
     */
    public static class NoSmsReceivedDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.noSMSreceived))
                    .title(R.string.error)
                    .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok);

            return dialog.show();
        }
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

    /**
     * Loads the device and its expansions before the list is built, because the adapter rows and
     * click positions both index into expansions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getActivity().getIntent() != null) {
            DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

            device = databaseHelper.getDeviceById(getActivity().getIntent().getExtras().getInt("device_id"));

            expansions = databaseHelper.getExpansionsByDevice(device.id);

            databaseHelper.close();

        }


        // One SmsSender queue for this view. Each flow clears it or appends to it before
        // confirmSendMessage.
        smsManager = new SmsSender(getActivity());

        View view = inflater.inflate(R.layout.expansions_fragment, container, false);

        // The adapter's getView inflates its rows with this inflater.
        this.inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        adapter = new ExpansionsAdapter(getActivity().getApplicationContext());

        expansionsList = (ListView) view.findViewById(R.id.expansions_list);

        expansionsList.setAdapter(adapter);

        expansionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The row position matches the index in expansions, because rows were added in
                // list order.
                showExpansion(position);
            }
        });

        noExpansionView = (TextView) view.findViewById(R.id.no_expansion);

        if (expansions.size() == 0) {

            noExpansionView.setVisibility(View.VISIBLE);

        } else {

            noExpansionView.setVisibility(View.GONE);

        }

        // Rows are added as id strings, in list order, which keeps positions and list indexes
        // aligned.
        for (int i = 0; i < expansions.size(); i++) {

            adapter.addItem(expansions.get(i).id + "");
        }


        sendButton = (FloatingActionButton) view.findViewById(R.id.send);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The button starts the add flow.
                askExpansionType();

            }
        });


        // Acts only on results whose sms_ID matches the last queued message. On sent, it closes
        // the progress dialog unless a configuration reply is still awaited, then saves or updates
        // as the flags say. On not sent, it closes the progress dialog, clears the flags and shows
        // the error dialog. Both branches reset editing and requestingConfig.
        smsResultReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getExtras() != null) {

                    if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent") &&
                            intent.getExtras().getString("sms_ID").equals(smsId)) {

                        if (sending && !requestingConfig) {

                            sending = false;

                            progressDialog.dismiss();
                        }

                        // Neither flag set: a new expansion is saved. Editing only: the expansion
                        // is updated. Requesting config: nothing is written here, because
                        // configReceiver handles the reply.
                        if (!editing && !requestingConfig) {

                            saveExpansion();

                        } else if (!requestingConfig) {

                            updateExpansion();
                        }

                        editing = false;
                        requestingConfig = false;

                    } else if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent") &&
                            intent.getExtras().getString("sms_ID").equals(smsId)) {

                        if (sending) {

                            sending = false;

                            progressDialog.dismiss();
                        }

                        editing = false;
                        requestingConfig = false;

                        new SmsNotSentDialog().show(getActivity().getFragmentManager(), "smsNotSent");
                    }
                }
            }

        };

        // Accepts only replies from this device's phone number. It sets replyReceived so the
        // timeout stays silent, reloads the device and its expansions from the database, and
        // reopens the dialog of the expansion stored as selected.
        configReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getExtras() != null) {

                    if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {

                        replyReceived = true;

                        if (sending) {

                            sending = false;

                            progressDialog.dismiss();
                        }

                        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

                        device = databaseHelper.getDeviceById(getActivity().getIntent().getExtras().getInt("device_id"));

                        expansions = databaseHelper.getExpansionsByDevice(device.id);

                        databaseHelper.close();

                        // If the selected id is not found, the first expansion is shown.
                        int position = 0;

                        for (int i = 0; i < expansions.size(); i++) {

                            if (expansions.get(i).id == device.selectedExpansionId) {

                                position = i;

                                break;
                            }
                        }

                        showExpansion(position);
                    }
                }
            }

        };

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending timeout, so its task cannot fire after the fragment is destroyed.
        if (timer != null) timer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the registration in onResume. While the fragment is paused, neither receiver
        // gets results or replies.
        getActivity().unregisterReceiver(smsResultReceiver);

        getActivity().unregisterReceiver(configReceiver);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume, because onPause unregisters both receivers.
        getActivity().registerReceiver(smsResultReceiver, smsResultFilter);

        getActivity().registerReceiver(configReceiver, configFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
