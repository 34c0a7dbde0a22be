/*
 * Edits the configuration of one digital input and pushes the changes to the device by SMS, saving
 * them locally only after the device SMS is reported sent. onCreateView loads the Device and
 * DigitalInput named by the host activity's intent, fills the form, and wires the mode, output,
 * send and alarms controls. The mode dialog sets mode (0 normal, 1 counter, 2 reset) and shows the
 * counter fields only for mode 1. On send, validateAndSend checks the fields, compares them with
 * the stored record, and queues at most two messages (configuration and counter) under one smsId.
 * confirmAndSend then sends them behind a spinner, and smsResultReceiver dismisses the spinner
 * and, for a sent result with that id, saves the form through saveDigitalInput. The receiver is
 * registered on the activity in onCreateView and unregistered in onDestroy.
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
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

public class confDIFragment extends Fragment {
	View rootView;
	TextView modeLabel;
	TextView modeText;
	TextView digitalOutputLabel;
	TextView digitalOutputText;
	TextView alarmsText;
	MaterialEditText nameField;
	MaterialEditText closeLabelField;
	MaterialEditText openLabelField;
	MaterialEditText startField;
	MaterialEditText frequencyField;
	MaterialEditText thresholdField;
	FloatingActionButton sendButton;
	Activity activity;
	/**
	 * Placeholder records used until onCreateView replaces them with the database rows.
	 */
	Device device = new Device();
	DigitalInput digitalInput = new DigitalInput();
	/**
	 * Working copies of the record's mode and output id, edited by the dialogs and compared with
	 * digitalInput in validateAndSend.
	 */
	int mode;
	int outputId;
	private SmsSender smsManager;
	ProgressDialog progressDialog;
	Boolean smsSending = false;
	String smsId = "";
	IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
	private BroadcastReceiver smsResultReceiver;


	private void showAlarmsDialog(){
		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
		dialogBuilder.content(getString(R.string.to_alarms))
		.positiveText(R.string.ok)
		.negativeText(R.string.cancel)
		.cancelable(false)
		.title(R.string.warning)
		.icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				// Moving to the alarms screen passes the same device and input ids and finishes
				// the host activity; any unsent edits are not saved.
				Intent intent = new Intent(getActivity(), AlarmDIActivity.class);
				intent.putExtra("device_id", device.id);
				intent.putExtra("digital_input_id", digitalInput.id);
				startActivity(intent);
				getActivity().finish();
			}

			@Override
			public void onNegative(MaterialDialog dialog) {

			}
		});
		dialogBuilder.show();

	}
	
	private void showModeDialog() {
		new MaterialDialog.Builder(getActivity())
		.title(R.string.select_the_digital_input_mode)
		.items(new String[] {getString(R.string.normal), getString(R.string.counter), getString(R.string.reset)})
		.itemsCallbackSingleChoice(mode, new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				modeText.setText(text);
				mode = which;
				updateCounterVisibility();
				dialog.dismiss();
				return true;
			}
		})
		.show();
	}
	
	private void updateCounterVisibility() {
		// Only counter mode shows the mode_counter group, which holds the start, frequency,
		// threshold and output controls.
		if (mode == 1) {
			rootView.findViewById(R.id.mode_counter).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.mode_counter).setVisibility(View.GONE);
		}
	}

	private void showOutputDialog() {
		DatabaseHelper dbh = new DatabaseHelper(getActivity());
		final List<DigitalOutput> outputs = dbh.getDigitalOutputsByDevice (device.id);
		dbh.closeDatabase();
		DigitalOutput dummyDigitalOutput = new DigitalOutput();
		dummyDigitalOutput.name = getString(R.string.none);
		// The "none" entry is inserted at index 0, so dialog indices map directly onto outputs
		// including that entry. Example: outputs with ids 5 and 7 and outputId 7 give items [none,
		// A, B] and defaultValue 2; with no match, defaultValue stays -1 and nothing is
		// preselected.
		outputs.add(0, dummyDigitalOutput);
		String[] items = new String [outputs.size()];
		int defaultValue = -1;
		for (int i=0; i<outputs.size(); i++) {
			items[i] = outputs.get(i).name;
			if (outputs.get(i).id == outputId)
				defaultValue = i;
		}

		new MaterialDialog.Builder(getActivity())
		.title(R.string.select_the_digital_output)
		.items(items)
		.itemsCallbackSingleChoice(defaultValue, new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				digitalOutputText.setText(text);
				outputId = outputs.get(which).id;
				dialog.dismiss();
				return true;
			}
		})
		.show();
	}

	private void validateAndSend () {
		nameField.setError(null);
		// Only letters, digits, underscore and hyphen are accepted, with no spaces, so each value
		// stays a single space-separated token in the SMS built below.
		if (!nameField.validate("[0-9a-zA-Z_-]+", getString(R.string.valid_string)))
			return;
		
		closeLabelField.setError(null);
		if (!closeLabelField.validate("[0-9a-zA-Z_-]+", getString(R.string.valid_string)))
			return;
		
		openLabelField.setError(null);
		if (!openLabelField.validate("[0-9a-zA-Z_-]+", getString(R.string.valid_string)))
			return;
		
		
		// The counter fields are checked only in counter mode; requiring digits means the
		// Integer.parseInt calls below get a digit string.
		if (mode == 1) {
			startField.setError(null);
			if (!startField.validate("[0-9]+", getString(R.string.positive_integer)))
				return;
			
			thresholdField.setError(null);
			if (!thresholdField.validate("[0-9]+", getString(R.string.positive_integer)))
				return;
	
			frequencyField.setError(null);
			if (!frequencyField.validate("[0-9]+", getString(R.string.positive_integer)))
				return;
	
			digitalOutputLabel.setError(null);
			// A negative outputId blocks sending in counter mode, with the error shown on the
			// output label.
			if (outputId < 0) {
				digitalOutputLabel.setError(getString(R.string.is_required));
				return;
			}
		}

		// Both possible messages share one new smsId, which the result receiver matches.
		smsManager.clear();
		smsId = IdGenerator.generate(4);
		
		// The configuration SMS is queued only when the name, mode or either label differs from
		// the stored record.
		if (!digitalInput.name.equals(nameField.getText().toString()) ||
				digitalInput.mode != mode ||
				!digitalInput.offLabel.equals(openLabelField.getText().toString()) ||
				!digitalInput.onLabel.equals(closeLabelField.getText().toString())) {
			sendConfigSms();
		}
		
		// The counter SMS is queued only in counter mode, and only when the mode changed or a
		// counter value or the output differs. Example: switching a normal input to counter queues
		// both messages, so the confirmation shows 2.
		if (mode == 1)
			if (mode != digitalInput.mode ||
			digitalInput.start != Integer.parseInt(startField.getText().toString()) ||
			digitalInput.sendFrequency != Integer.parseInt(frequencyField.getText().toString()) ||
			digitalInput.stop != Integer.parseInt(thresholdField.getText().toString()) ||
			digitalInput.digitalOutputId != outputId) {
				sendCounterSms();
			}
		
		// If nothing changed, the queue is empty and no dialog appears.
		if (smsManager.getMessageCount() != 0)
			confirmAndSend();
	}

	
	/**
	 * Reads the form as it stands when the result arrives. Counter values are written only in
	 * counter mode; otherwise the stored counter settings are left as they were.
	 */
	private void saveDigitalInput() {
		DatabaseHelper dbh = new DatabaseHelper(getActivity());
		digitalInput.name = nameField.getText().toString();
		digitalInput.mode = mode;
		digitalInput.offLabel = openLabelField.getText().toString();
		digitalInput.onLabel = closeLabelField.getText().toString();
		
		if (mode == 1) {
			digitalInput.start = Integer.parseInt(startField.getText().toString());
			digitalInput.sendFrequency = Integer.parseInt(frequencyField.getText().toString());
			digitalInput.digitalOutputId = outputId;
			digitalInput.stop = Integer.parseInt(thresholdField.getText().toString());
		}
		
		dbh.updateDigitalInput(digitalInput);
		dbh.closeDatabase();
	}
	
	
	private void sendCounterSms() {
		// Language 0 selects the CONTATORE keyword and any other value selects COUNTER. The body
		// is input number, start, frequency, threshold, then the output number; for example input
		// 3 with start 0, frequency 60, threshold 100 and output number 2 ends in "3 0 60 100 2".
		String sms = (device.language == 0 ? "CONTATORE " : "COUNTER ") + device.password + "  ";
		sms += digitalInput.number + " ";
		sms += startField.getText().toString() + " ";
		sms += frequencyField.getText().toString() + " ";
		sms += thresholdField.getText().toString() + " ";
		
		DatabaseHelper dbh = new DatabaseHelper(getActivity());
		DigitalOutput digitalOutput = dbh.getDigitalOutputById (outputId);
		// The output number is appended only when the lookup returned a record with a nonzero id;
		// otherwise the message ends after the threshold and its trailing space.
		if (digitalOutput.id != 0)
			sms += digitalOutput.number;
		dbh.closeDatabase();

		smsManager.addMessage(device.phoneNumber, sms, smsId);
	}
	
	private void sendConfigSms() {
		String mode = "";
		
		// A mode outside 0 to 2 leaves the mode word empty.
		switch (this.mode) {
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
		
		// Order: password, input number, name, mode word, then the open label followed by the
		// close label, matching offLabel and onLabel in saveDigitalInput.
		String sms = "CONF DI " + device.password + "  ";
		sms += digitalInput.number + " ";
		sms += nameField.getText().toString() + " ";
		sms += mode + " ";
		sms += openLabelField.getText().toString() + " ";
		sms += closeLabelField.getText().toString();

		smsManager.addMessage(device.phoneNumber, sms, smsId);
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
	
	public void confirmAndSend() {
		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
		// "%S" is replaced with the number of queued messages, 1 or 2.
		dialogBuilder.content(getString(R.string.send_N_message).replace("%S", smsManager.getMessageCount()+""))
		.positiveText(R.string.ok)
		.negativeText(R.string.cancel)
		.cancelable(false)
		.title(R.string.warning)
		.icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				Log.d("TOTAL MESSAGES: ", smsManager.getMessageCount() + " " + smsManager.toString());
				smsManager.sendAll();
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.sendingSMS));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				smsSending = true;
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
		// Unregistered from the activity because it was registered there, not on the fragment.
		getActivity().unregisterReceiver(smsResultReceiver);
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


	/* 
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getActivity ().getIntent() != null) {
			DatabaseHelper dbh = new DatabaseHelper(getActivity());
			// The ids come from the host activity's intent; the device id is widened to long for
			// the lookup.
			device = dbh.getDeviceById((long)getActivity().getIntent().getExtras().getInt("device_id"));
			digitalInput = dbh.getDigitalInputById (getActivity().getIntent().getExtras().getInt("digital_input_id"));
			dbh.close();
		}
		
		// Created here, not as a field initialiser, because it needs the attached activity as its
		// context.
		smsManager = new SmsSender(getActivity());
		
		rootView = inflater.inflate (R.layout.conf_di_fragment, container, false);
		RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.relativeLayout);
		// The minimum height is the screen height less 81 dp.
		rl.setMinimumHeight(DisplayUtils.getScreenHeight(getActivity().getWindowManager())-(int)DisplayUtils.dpToPx(81, getActivity().getApplicationContext()));
		modeLabel = (TextView) rootView.findViewById(R.id.mode_label);
		modeText = (TextView) rootView.findViewById(R.id.mode);
		digitalOutputLabel = (TextView) rootView.findViewById(R.id.label_digital_output);
		digitalOutputText = (TextView) rootView.findViewById(R.id.digital_output);
		alarmsText = (TextView) rootView.findViewById(R.id.alarms);
		closeLabelField = (MaterialEditText) rootView.findViewById(R.id.label_close);
		openLabelField = (MaterialEditText) rootView.findViewById(R.id.label_open);
		nameField = (MaterialEditText) rootView.findViewById(R.id.name);
		startField = (MaterialEditText) rootView.findViewById(R.id.start);
		frequencyField = (MaterialEditText) rootView.findViewById(R.id.sending_frequency);
		thresholdField = (MaterialEditText) rootView.findViewById(R.id.threshold_activation);
		sendButton = (FloatingActionButton) rootView.findViewById(R.id.send);
		
		// Seeded from the record so the dialogs preselect current values and validateAndSend
		// detects changes against it.
		mode = digitalInput.mode;
		outputId = digitalInput.digitalOutputId;
		nameField.setText(digitalInput.name);

		switch (digitalInput.mode) {
		case 0:
			modeText.setText(R.string.normal);
			break;
		case 1:
			modeText.setText(R.string.counter);
			break;
		case 2:
			modeText.setText(R.string.reset);
			break;
			default:
		}
		closeLabelField.setText(digitalInput.onLabel);
		openLabelField.setText(digitalInput.offLabel);
		startField.setText(digitalInput.start+"");
		frequencyField.setText(digitalInput.sendFrequency+"");
		
		DatabaseHelper dbh = new DatabaseHelper (getActivity());
		DigitalOutput digitalOutput = dbh.getDigitalOutputById (digitalInput.digitalOutputId);
		// Id 0 means no output is linked, shown with the "none" string.
		if (digitalOutput.id == 0)
			digitalOutput.name = getString(R.string.none);
		digitalOutputText.setText(digitalOutput.name);
		dbh.closeDatabase();
		
		thresholdField.setText(digitalInput.stop+"");
		
		// Applies the counter-section visibility for the loaded mode before the user changes
		// anything.
		updateCounterVisibility();
		
		modeLabel.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showModeDialog();
			}
		});
		
		digitalOutputLabel.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOutputDialog();
			}
		});

		sendButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndSend();
			}
		});
		
		alarmsText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAlarmsDialog();
				
			}
		});
		
		smsResultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					// Any result broadcast dismisses the spinner, whatever its sms_ID.
					if (smsSending) {
						smsSending = false;
						progressDialog.dismiss();
					}
					// Each sent result carrying the current smsId saves the form and shows the
					// success dialog; failures leave the database unchanged.
					if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent") && intent.getExtras().getString("sms_ID").equals(smsId)) {
						saveDigitalInput();
						showSmsSentDialog();
					} else if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent") && intent.getExtras().getString("sms_ID").equals(smsId)) {
						showSmsNotSentDialog();
					}
				}
			}
		};



		getActivity().registerReceiver(smsResultReceiver, smsResultFilter);

		return rootView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
	}
	
}
