/*
 * Shows one device's analog inputs, digital inputs and digital outputs in a single list, loaded
 * from the database for the device id in the host activity's intent extras. The adapter keeps only
 * header titles and item ids, and each row reloads its item from the database when it is drawn.
 * Tapping an input row opens its detail screen. When the device is configured, a long press opens
 * the setup screen for any item. Toggling an output switch or pressing its pulse button queues an
 * "ON n" or "OFF n" SMS to the device and asks for confirmation. A receiver registered from
 * onResume to onPause reads the send result and, through the shared fields pendingSmsId,
 * pendingSwitch, skipStateUpdate and handleCheckChange, saves or reverts the output's state.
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
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvitra.wecontrol120.util.IdGenerator;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.b.Thermostat;
import com.selvitra.wecontrol120.smsManager.SmsSender;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class IOFragment extends Fragment {

    Activity activity;

    /**
     * Starts as an empty Device so its fields can be read before onCreateView replaces it with the
     * row loaded from the database.
     */
    Device device = new Device();
    /**
     * Overwritten by every isTemperatureInput call, so it holds the thermostat of the analog input
     * checked most recently.
     */
    Thermostat thermostat;

    /**
     * Filled in onCreateView and used only to append the adapter rows there.
     */
    List<AnalogInput> analogInputs;
    List<DigitalInput> digitalInputs;
    List<DigitalOutput> digitalOutputs;

    String highlightColor = "#90caf9";

    /**
     * Set in onCreateView from the system inflater service, and used by getView to inflate row
     * layouts.
     */
    LayoutInflater inflater;

    /**
     * Flat list in which each entry is either a header title or an item id stored as a string.
     * Four position sets record which kind each index holds. Rows can only be appended, so the
     * index recorded at add time stays valid.
     */
    public class IOListAdapter extends BaseAdapter {

        public ArrayList<String> items = new ArrayList<String>();
        /**
         * Each add method appends and then records items.size() - 1, the new last index. An index
         * is therefore recorded once, in exactly one set.
         */
        public TreeSet<Integer> headerPositions = new TreeSet<Integer>();
        public TreeSet<Integer> analogPositions = new TreeSet<Integer>();
        public TreeSet<Integer> digitalInputPositions = new TreeSet<Integer>();
        public TreeSet<Integer> digitalOutputPositions = new TreeSet<Integer>();

        Context context;

        public IOListAdapter(Context c) {
            context = c;
        }

        public String getItemValue(int position) {
            return items.get(position);
        }

        /**
         * Each add notifies the ListView at once, so the list redraws after every appended row.
         */
        public void addHeader(final String title) {
            items.add(title);
            headerPositions.add(items.size() - 1);      // save these positions
            notifyDataSetChanged();
        }

        public void addAnalogInput(final String input) {
            items.add(input);
            analogPositions.add(items.size() - 1);      // save these positions
            notifyDataSetChanged();
        }

        public void addDigitalInput(final String input) {
            items.add(input);
            digitalInputPositions.add(items.size() - 1);      // save these positions
            notifyDataSetChanged();
        }

        public void addDigitalOutput(final String input) {
            items.add(input);
            digitalOutputPositions.add(items.size() - 1);      // save these positions
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemValue(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Maps a row to 0 analog input, 1 digital input, 2 digital output or 3 header. Unrecorded
         * positions fall back to 3. Each value must stay below getViewTypeCount, because ListView
         * recycles views per type.
         */
        @Override
        public int getItemViewType(int position) {
            int type;
            if (headerPositions.contains(position)) {
                type = 3;
            }
            else
            if (analogPositions.contains(position)) {
                type = 0;
            }
            else
            if (digitalInputPositions.contains(position)) {
                type = 1;
            }
            else
            if (digitalOutputPositions.contains(position)) {
                type = 2;
            }
            else
                type = 3;

            return type;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        /**
         * Header rows are disabled, so they are neither clickable nor long-clickable.
         */
        @Override
        public boolean isEnabled(int position) {
            switch(getItemViewType(position)) {
                // Make all views but header clickable
                default:
                    return true;
                case 3:
                    return false;
            }
        }

        /**
         * Opens a DatabaseHelper for each call and closes it after the switch. Each item is
         * reloaded by parsing the row's stored id. Because view types are kept apart, a recycled
         * view always has the layout this row type inflates.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            DatabaseHelper db = new DatabaseHelper(getActivity());

            int rowType = getItemViewType(position);
            switch (rowType) {
                case 0:
                if (view == null) {
                    view = inflater.inflate(R.layout.layout_ai_di_item, viewGroup, false);
                }

                AnalogInput analogInput = db.getAnalogInputById(Integer.parseInt(getItemValue(position)));
                TextView analogName = (TextView) view.findViewById(R.id.name);
                analogName.setText(analogInput.name);
                TextView analogValue = (TextView) view.findViewById(R.id.value);
                // Without this a missing unit would print as the word null. A status of 12 with no
                // unit shows "12 ".
                if (analogInput.unit == null) analogInput.unit = "";

                // isTemperatureInput also stores the matching thermostat in the thermostat field, so it
                // must run before thermostat.temperature is read just below.
                if(isTemperatureInput(analogInput.id)) {
                    // A temperature of 21 shows "21°C". The analog input's own status is not shown
                    // in this case.
                    analogValue.setText(thermostat.temperature + "°C");
                }
                else {
                    analogValue.setText(analogInput.status + " " + analogInput.unit);
                }

                break;

                case 1:
                    if (view == null) {
                        view = inflater.inflate(R.layout.layout_ai_di_item, viewGroup, false);
                    }

                    DigitalInput digitalInput = db.getDigitalInputById(Integer.parseInt(getItemValue(position)));

                    TextView diName = (TextView) view.findViewById(R.id.name);
                    diName.setText(digitalInput.name);
                    TextView diValue = (TextView) view.findViewById(R.id.value);

                    // A status of 1 shows onLabel and any other value shows offLabel. In mode 1
                    // both labels are replaced by the raw status number, so a status of 5 shows
                    // "5".
                    diValue.setText((digitalInput.status == 1) ? digitalInput.onLabel : digitalInput.offLabel);
                    if (digitalInput.mode == 1){
                        diValue.setText(digitalInput.status + "");
                    }
                    break;

                case 2:
                    if (view == null) {
                        view = inflater.inflate(R.layout.layout_do_item, viewGroup, false);
                    }

                    DigitalOutput digitalOutput = db.getDigitalOutputById(Integer.parseInt(getItemValue(position)));

                    TextView doName = (TextView) view.findViewById(R.id.name);
                    doName.setText(digitalOutput.name);
                    TextView doValue = (TextView) view.findViewById(R.id.value);
                    // A missing state counts as "0", so the row shows label0 and an unchecked
                    // switch. Only the in-memory copy is changed.
                    if (digitalOutput.state == null) {
                        digitalOutput.state = "0";
                    }
                    // A state of "1" shows label1. Any other string shows label0.
                    doValue.setText(
                            (digitalOutput.state.equals("1")) ?
                                    digitalOutput.label1 :
                                    digitalOutput.label0
                    );

                    SwitchCompat doEnable = (SwitchCompat)view.findViewById(R.id.enable);
                    // A recycled view still has the previous row's listener. Without clearing it,
                    // setChecked below would fire that listener and queue an SMS for the other
                    // output.
                    doEnable.setOnCheckedChangeListener(null);
                    doEnable.setChecked(digitalOutput.state.equals("1"));
                    // The listeners read the output id back from the tag and reload the output, so
                    // they act on the row the view shows now.
                    doEnable.setTag(digitalOutput.id);

                    Button pulse = (Button)view.findViewById(R.id.pulse);
                    // Visibilities are reset for every row, because a recycled view may still show
                    // the previous row's pulse button.
                    pulse.setVisibility(View.GONE);
                    doEnable.setVisibility(View.VISIBLE);
                    pulse.setTag(digitalOutput.id);
                    // Outputs in mode 2 or 3 use a pulse button instead of a switch.
                    if (digitalOutput.mode == 3 || digitalOutput.mode == 2) {
                        pulse.setVisibility(View.VISIBLE);
                        doEnable.setVisibility(View.GONE);
                    }

                    pulse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A pulse has no switch to save or revert. This flag tells the cancel
                            // and result handlers to leave pendingSwitch alone, and those handlers
                            // clear it again.
                            skipStateUpdate = true;
                            String outputId = view.getTag().toString();
                            DatabaseHelper db = new DatabaseHelper(context);
                            DigitalOutput outputClick = db.getDigitalOutputById(Long.parseLong(outputId));
                            db.closeDatabase();
                            // A pulse always sends the ON command. For example, output number 2
                            // gives "ON 2".
                            String outputMessage = "ON " + outputClick.number;

                            // The id travels with the message, and only a result broadcast that
                            // carries this same id is acted on.
                            pendingSmsId = IdGenerator.generate(4);
                            // Clearing first means only the message added next is pending
                            // confirmation.
                            smsQueue.clear();
                            smsQueue.addMessage(device.phoneNumber, outputMessage, pendingSmsId);
                            if (smsQueue.getMessageCount() > 0) {
                                showSendConfirmation();
                            }

                        }
                    });

                    doEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                            // handleCheckChange is true for a user toggle and false only while
                            // the fragment itself flips a switch back after a cancel or a failed
                            // send. The revert therefore fires this listener without queuing
                            // another SMS, and the flag is re-armed at the end.
                            if (handleCheckChange){
                                String outputId = compoundButton.getTag().toString();
                                DatabaseHelper db = new DatabaseHelper(context);
                                DigitalOutput outputClick = db.getDigitalOutputById(Long.parseLong(outputId));
                                db.closeDatabase();
                                // The command text is "ON " or "OFF " followed by the output's
                                // number. For example, number 1 checked gives "ON 1".
                                String outputMessage = (compoundButton.isChecked())? "ON " : "OFF ";
                                outputMessage += outputClick.number;

                                pendingSmsId = IdGenerator.generate(4);
                                smsQueue.clear();
                                smsQueue.addMessage(device.phoneNumber, outputMessage, pendingSmsId);

                                if (smsQueue.getMessageCount() > 0) {
                                    // Remembered so that the result receiver can save this
                                    // switch's state, or so that cancel or failure can flip it
                                    // back.
                                    pendingSwitch = (SwitchCompat) compoundButton;
                                    showSendConfirmation();
                                }
                            }
                            handleCheckChange = true;

                        }
                    });

                    break;

                case 3:
                    if (view == null) {
                        view = inflater.inflate(R.layout.layout_header_item, viewGroup, false);
                    }

                    TextView subheader = (TextView) view.findViewById(R.id.subheader);
                    subheader.setText(getItemValue(position));
                    break;
            }

            db.closeDatabase();

            return view;
        }

    }

    /**
     * Replaced in onCreateView with an adapter built on the application context before the list is
     * attached.
     */
    IOListAdapter adapter = new IOListAdapter(getActivity());
    ListView listView;

    /**
     * Looks up the thermostat linked to an analog input and stores it in the thermostat field. An
     * id of 0 in the result means no thermostat is linked.
     */
    private boolean isTemperatureInput(int id) {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        thermostat = db.getThermostatByAnalogInput(id);
        db.closeDatabase();

        return (thermostat.id != 0);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is created in onCreateView, which the fragment lifecycle runs before
        // onResume.
        getActivity().registerReceiver(resultReceiver, smsResultFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with onResume, so results arriving while the fragment is paused
        // are not delivered to it.
        getActivity().unregisterReceiver(resultReceiver);
    }

    /**
     * handleCheckChange is false only while the fragment flips a switch back. skipStateUpdate is
     * true while a pulse command is pending.
     */
    Boolean handleCheckChange = true;
    Boolean skipStateUpdate = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private SmsSender smsQueue;
    /**
     * True from the moment the messages are sent until the first result broadcast dismisses the
     * progress dialog.
     */
    Boolean sendingSms = false;
    ProgressDialog progressDialog;
    /**
     * Id of the single message awaiting a result. Broadcasts carrying another id are ignored.
     */
    String pendingSmsId = "";
    SwitchCompat pendingSwitch;

    /**
     * Shows a non-cancelable dialog, so the user must choose OK or Cancel. The count replaces "%S"
     * in the message, so one queued SMS puts "1" there. On OK the messages are sent and a spinner
     * stays up until the receiver reports a result.
     */
    public void showSendConfirmation() {
        new MaterialDialog.Builder(getActivity())
                .content(
                        getString(R.string.send_N_message).replace(
                                "%S",
                                smsQueue.getMessageCount() + ""
                        )
                )
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .title(R.string.warning)
                .icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        Log.d("TOTAL MESSAGES: ", "" + smsQueue.getMessageCount() + " " + smsQueue.toString());

                        // The outcome arrives later through resultReceiver, which dismisses this
                        // progress dialog.
                        smsQueue.sendAll();

                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.sendingSMS));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();

                        sendingSms = true;
                    }
                    @Override
                    public void onNegative(MaterialDialog dialog) {

                        // Return control to the user
                        if (!skipStateUpdate) {
                            handleCheckChange = false;
                            pendingSwitch.setChecked(!pendingSwitch.isChecked());
                        }

                        skipStateUpdate = false;

                        // Drops the unsent message so that a later confirmation cannot send it.
                        smsQueue.clear();
                    }
                })
                .show();
    }

    /**
     * Loads the device and its items before anything else, because the adapter rows and the click
     * handlers below read them.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getActivity().getIntent() != null) {

            DatabaseHelper db = new DatabaseHelper(getActivity());
            Bundle extra = getActivity().getIntent().getExtras();
            // The device_id extra selects the device. All three item lists are then loaded by that
            // device's id.
            device = db.getDeviceById(extra.getInt("device_id"));
            analogInputs = db.getAnalogInputsByDevice(device.id);
            digitalInputs = db.getDigitalInputsByDevice(device.id);
            digitalOutputs = db.getDigitalOutputsByDevice(device.id);
            db.close();

        }

        // A new SmsSender is made each time the view is created, and it is shared by every row's
        // listeners.
        smsQueue = new SmsSender(getActivity());

        View view = inflater.inflate(R.layout.io_fragment, container, false);

        this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        adapter = new IOListAdapter(getActivity().getApplicationContext());
        listView = (ListView)view.findViewById(R.id.io_list);
        listView.setAdapter(adapter);

        // Rows are appended in a fixed order: a header, the analog inputs, a header, the digital
        // inputs, a header, the digital outputs. With two analog inputs, the digital input header
        // lands at position 3.
        adapter.addHeader(getString(R.string.analog_inputs));
        for(int i=0; i<analogInputs.size(); i++){
            adapter.addAnalogInput(analogInputs.get(i).id+"");
        }
        adapter.addHeader(getString(R.string.digital_inputs));
        for(int i=0; i<digitalInputs.size(); i++){
            adapter.addDigitalInput(digitalInputs.get(i).id+"");
        }
        adapter.addHeader(getString(R.string.digital_outputs));
        for(int i=0; i<digitalOutputs.size(); i++){
            adapter.addDigitalOutput(digitalOutputs.get(i).id+"");
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Output rows do nothing on tap, because their switch or pulse button handles
                // them.
                if (adapter.getItemViewType(position) != 2) {
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            Intent analogIntent = new Intent(getActivity(), AIActivity.class);
                            Bundle analogBundle = new Bundle();
                            analogBundle.putInt("device_id",device.id);
                            analogBundle.putInt("analog_input_id",Integer.parseInt(adapter.getItemValue(position)));
                            analogIntent.putExtras(analogBundle);
                            startActivity(analogIntent);

                            // Finishing the host activity means this list is not left on the back
                            // stack behind the detail screen.
                            getActivity().finish();
                            break;
                        case 1:
                            Intent digitalIntent = new Intent(getActivity(), DIActivity.class);
                            Bundle digitalBundle = new Bundle();
                            digitalBundle.putInt("device_id", device.id);
                            digitalBundle.putInt("digital_input_id", Integer.parseInt(adapter.getItemValue(position)));
                            digitalIntent.putExtras(digitalBundle);
                            startActivity(digitalIntent);
                            getActivity().finish();
                            break;
                        default: break;
                    }
                }
            }
        });

        // Long-press editing is offered only when the device's configured flag equals 1.
        if (device.configured == 1) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            Intent analogIntent = new Intent(getActivity(), confAIActivity.class);
                            Bundle analogBundle = new Bundle();
                            analogBundle.putInt("device_id", device.id);
                            analogBundle.putInt("analog_input_id", Integer.parseInt(adapter.getItemValue(position)));
                            analogIntent.putExtras(analogBundle);
                            startActivity(analogIntent);
                            getActivity().finish();
                            break;
                        case 1:
                            Intent digitalIntent = new Intent(getActivity(), confDIActivity.class);
                            Bundle digitalBundle = new Bundle();
                            digitalBundle.putInt("device_id", device.id);
                            digitalBundle.putInt("digital_input_id", Integer.parseInt(adapter.getItemValue(position)));
                            digitalIntent.putExtras(digitalBundle);
                            startActivity(digitalIntent);
                            getActivity().finish();
                            break;
                        case 2:
                            Intent outIntent = new Intent(getActivity(), confDOActivity.class);
                            Bundle outBundle = new Bundle();
                            outBundle.putInt("device_id", device.id);
                            outBundle.putInt("digital_output_id", Integer.parseInt(adapter.getItemValue(position)));
                            outIntent.putExtras(outBundle);
                            startActivity(outIntent);
                            getActivity().finish();
                            break;
                        default: break;
                    }

                    // Returning true consumes the long press, so no item click follows it.
                    return true;
                }
            });
        }

        // Every broadcast that has extras first dismisses a showing progress dialog. Only a sent
        // or not-sent result whose sms_ID equals pendingSmsId goes on to change state or show a
        // dialog.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getExtras() != null) {
                    if (sendingSms) {
                        sendingSms = false;
                        progressDialog.dismiss();
                    }

                    if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals(
                            "com.selvitra.WEcontrol120.action.sms.sent") &&
                            intent.getExtras().getString("sms_ID").equals(
                                    pendingSmsId
                            )
                    ) {

                        // For a switch, the saved state is the switch's current position. A
                        // checked switch stores "1" and an unchecked one stores "0". A pulse skips
                        // this step.
                        if (!skipStateUpdate) {
                            DatabaseHelper db = new DatabaseHelper(getActivity());
                            DigitalOutput output = db.getDigitalOutputById(
                                    Long.parseLong(
                                            pendingSwitch.getTag().toString()
                                    )
                            );
                            output.state = (pendingSwitch.isChecked()) ? "1" : "0";
                            db.updateDigitalOutput(output);
                            db.closeDatabase();
                        }

                        // Resets the flag after each matching result, so the next command starts
                        // without a pending pulse.
                        skipStateUpdate = false;

                        DialogFragment smsSentDialog = new SmsSentDialog();
                        smsSentDialog.show(getActivity().getFragmentManager(),"smsSent");

                    } else
                    if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals(
                            "com.selvitra.WEcontrol120.action.sms.not.sent") &&
                            intent.getExtras().getString("sms_ID").equals(
                                    pendingSmsId
                            )
                    ) {
                        // On failure, flip the switch back. handleCheckChange is cleared so the
                        // listener does not queue a new SMS.
                        if (!skipStateUpdate) {
                            handleCheckChange = false;
                            pendingSwitch.setChecked(!pendingSwitch.isChecked());
                        }

                        skipStateUpdate = false;

                        DialogFragment smsNotSentDialog = new SmsNotSentDialog();
                        smsNotSentDialog.show(getActivity().getFragmentManager(),"smsNotSent");

                    }
                }
            }
        };

        return view;
    }

    /**
     * The action that onResume registers resultReceiver for.
     */
    IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
    IntentFilter errorFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");

    private BroadcastReceiver resultReceiver;

    /**
     * Static, so the framework can recreate the dialog without a reference to the enclosing
     * fragment.
     */
    public static class SmsSentDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle state) {
            return new MaterialDialog.Builder(getActivity())
                    .content(
                            getString(R.string.SMSsent)
                    )
                    .title(R.string.successful)
                    .icon(getActivity().getResources().getDrawable(R.drawable.ic_done_green_24dp))
                    .positiveText(R.string.ok)
                    .show();
        }

    }

    /**
     * Reports a failed send. The failure branch in resultReceiver shows it after flipping the
     * switch back.
     */
    public static class SmsNotSentDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle state) {
            return new MaterialDialog.Builder(getActivity())
                    .content(
                            getString(R.string.SMSnotSent)
                    )
                    .title(R.string.error)
                    .icon(getActivity().getResources().getDrawable(R.drawable.ic_error_red_24dp))
                    .positiveText(R.string.ok)
                    .show();
        }

    }

}
