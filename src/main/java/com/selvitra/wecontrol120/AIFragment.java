/*
 * Shows either a gauge for an analog input or, when a thermostat is linked to that input, controls
 * to switch the thermostat and set its threshold, which are then sent to the device by SMS.
 * onCreateView loads the device, input, thermostat and its output from the database using the
 * hosting activity's intent extras. It then picks one of two layouts by whether a thermostat
 * record exists. Sending builds one THERM or TERMOSTATO command, asks for confirmation and sends
 * it behind a spinner. A result receiver then closes the spinner and reports success or failure
 * for the matching sms id.
 */
package com.selvitra.wecontrol120;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol120.util.DisplayUtils;
import com.selvitra.wecontrol120.util.IdGenerator;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.b.Thermostat;
import com.selvitra.wecontrol120.smsManager.SmsSender;

public class AIFragment extends Fragment {
    
	/**
	 * Found and configured only in the gauge layout; it stays null when the thermostat layout is
	 * shown.
	 */
	Gauge gauge;
	
	// ---------------------- Thermostat views -------------------------- /
	
	View rootView;
	/**
	 * The thermostat views are bound only in the thermostat layout and remain null in the gauge
	 * layout.
	 */
	ImageView deviceImage;
	ImageView heatingImage;
	SwitchCompat toggleSwitch;
	SeekBar thresholdSeekBar;
	TextView thresholdText;
	TextView temperatureText;
	SwitchCompat thermostatSwitch;
	FloatingActionButton sendButton;
	Activity activity;
	ProgressDialog progressDialog;
	
	// -------------------------------- Data ------------------------------- /

	Device device = new Device();
	AnalogInput analogInput = new AnalogInput();
	DigitalOutput heatingOutput  = new DigitalOutput();
	Thermostat thermostat = new Thermostat();
	String smsId = "";
	Boolean sendAllowed = true;
	/**
	 * True while the spinner from a confirmed send is showing; the result receiver dismisses the
	 * spinner only when this is set.
	 */
	Boolean sending = false;
	
	// ----------------- Receivers and filters ------------------------- /

	private BroadcastReceiver resultReceiver;
	/**
	 * Same action the SMS sender reports results on; one receiver for it is registered in
	 * onCreateView.
	 */
	IntentFilter resultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
	private SmsSender smsSender;
	
	
	// ---------------------------- Methods ---------------------------- /

	private void sendThermostatSms() {
		String smsTextData;
		// Language code 0 selects the keyword TERMOSTATO, any other value selects THERM.
		if (device.language == 0) {
			smsTextData = "TERMOSTATO ";
		} else {
			smsTextData = "THERM ";
		}
		
		// The command is the keyword, the input number, ON or OFF, then the raw seek bar position;
		// for input 2, switch on and progress 21 it reads THERM 2 ON 21.
		smsTextData += analogInput.number + " " + (thermostatSwitch.isChecked() ? "ON" : "OFF") +
				" " + thresholdSeekBar.getProgress();
		// A new 4-character id per send lets the result receiver ignore reports about earlier
		// messages; the queue is cleared so only this command goes out.
		smsId = IdGenerator.generate(4);
		smsSender.clear();
		smsSender.addMessage(device.phoneNumber, smsTextData, smsId);
		showConfirmSendDialog();
	}
	
	 
	/**
	 * Re-reads the thermostat for the current input and the digital output it drives; a thermostat
	 * id of 0 counts as no thermostat, which makes onCreateView show the gauge.
	 */
	private boolean loadHeatingData() {
		DatabaseHelper db = new DatabaseHelper(getActivity());
		thermostat = db.getThermostatByAnalogInput(analogInput.id);
		heatingOutput = db.getDigitalOutputById(thermostat.digitalOutputId);
		db.closeDatabase();

		return thermostat.id != 0;
	}
	
	
	// -------------------------- Dialogs --------------------------- /

	private void showSmsNotSentDialog() {
		MaterialDialog.Builder notSentDialog = new MaterialDialog.Builder(getActivity())
		.content(getString(R.string.SMSnotSent))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok);
		notSentDialog.show();
	}


	private void showSmsSentDialog() {
		MaterialDialog.Builder sentDialog = new MaterialDialog.Builder(getActivity())
		.content(getString(R.string.SMSsent))
		.title(R.string.successful)
		.icon(getResources().getDrawable(R.drawable.ic_done_green_24dp))
		.positiveText(R.string.ok);
		sentDialog.show();
	}


	public void showConfirmSendDialog() {
		
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		// The %S placeholder becomes the number of queued messages, which is 1 for a thermostat
		// command.
		builder.content(getString(R.string.send_N_message).replace("%S", "" + smsSender.getMessageCount()))
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.cancelable(false)
				.title(R.string.warning)
				.icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
				.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNegative(MaterialDialog dialog) {
				// Cancelling records that sending is not allowed, flips toggleSwitch back when it
				// is bound, and empties the queue so nothing is sent.
				sendAllowed = false;
				if (toggleSwitch != null) {
					toggleSwitch.setChecked(!toggleSwitch.isChecked());
				}
				smsSender.clear();
			}
			
			@Override
			public void onPositive(MaterialDialog dialog) {
				Log.d("TOTAL MESSAGES: ", smsSender.getMessageCount() + " " + smsSender.toString());

				// Sends the queue, then shows a spinner the user cannot cancel; only the result
				// receiver dismisses it.
				smsSender.sendAll();
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.sendingSMS));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				sending = true;
			}
		});
		builder.show();
	}
	
	
	// -------------------------- Lifecycle ------------------------- /
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The device and analog input ids come from the hosting activity's intent extras, not from
		// fragment arguments.
		if (getActivity().getIntent() != null) {
			DatabaseHelper db = new DatabaseHelper(getActivity());
			device = db.getDeviceById(getActivity().getIntent().getExtras().getInt("device_id"));
			analogInput = db.getAnalogInputById(getActivity().getIntent().getExtras().getInt("analog_input_id"));
			thermostat = db.getThermostatByAnalogInput(analogInput.id);
			heatingOutput = db.getDigitalOutputById(thermostat.digitalOutputId);
			db.close();
		}

		smsSender = new SmsSender(getActivity());
		// A missing thermostat selects the gauge layout; otherwise the thermostat controls are
		// built.
		if (!loadHeatingData()) {
		
			rootView = inflater.inflate(R.layout.ai_fragment, container, false);
			gauge = (Gauge) rootView.findViewById(R.id.ticks);
	
			gauge.setTickHeight(100);
			gauge.setTotalTicks(360);
	
			gauge.setTextSize(120);
			// The gauge scale runs from the input's min to its max and shows the current
			// value with its unit.
			gauge.setValue(analogInput.status);
			gauge.setUnitMeasure(analogInput.unit);
			gauge.setMinValue(analogInput.min);
			gauge.setMaxValue(analogInput.max);
	
			String[] colors = {"#00BCD4", "#26A69A", "#4CAF4F", "#8BC34A", "#CCDC39", "#FFEB3B", "#FFC107", "#FF9900", "#FF5622"};
			gauge.setColors(colors);
	
			gauge.invalidate();
		
		} else {
		
			// ------------------- Set content view ---------------------- /

			rootView = inflater.inflate(R.layout.mode_heating_fragment, container, false);
		
			
			// ---------------- Get all layout components ---------------- /
			
			deviceImage = (ImageView) rootView.findViewById(R.id.deviceImage);
			// device.color must be a string Color.parseColor accepts; the same colour then tints
			// the backgrounds of both the device and heating images.
			int color = Color.parseColor(device.color);
			((GradientDrawable) ((DrawableContainer.DrawableContainerState) ((StateListDrawable) deviceImage.getBackground()).getConstantState()).getChildren()[2]).setColor(color);
			
			heatingImage = (ImageView) rootView.findViewById(R.id.heating);
			
			// A missing output state counts as "0"; only "1" shows the lit flame.
			if (heatingOutput.state == null) {
				heatingOutput.state = "0";
			}
			if (heatingOutput.state.equals("1")) {
				heatingImage.setImageResource(R.drawable.ic_flame_on);
			} else {
				heatingImage.setImageResource(R.drawable.ic_flame_off);
			}
			((GradientDrawable) ((DrawableContainer.DrawableContainerState) ((StateListDrawable) heatingImage.getBackground()).getConstantState()).getChildren()[2]).setColor(color);
			
			temperatureText = (TextView) rootView.findViewById(R.id.temperature);
			temperatureText.setText(thermostat.temperature + "°C");
			
			thermostatSwitch = (SwitchCompat) rootView.findViewById(R.id.thermostat);
			thermostatSwitch.setChecked(thermostat.thermostat == 1);
			
			thresholdText = (TextView) rootView.findViewById(R.id.thresholdValue);
			// The stored threshold is divided by 10 with integer division, so 215 is shown as 21°C
			// and also sets the seek bar to 21.
			thresholdText.setText(thermostat.threshold / 10 + "°C");
			
			thresholdSeekBar = (SeekBar) rootView.findViewById(R.id.threshold);
			// The 0 to 60 range is in the same units as the divided threshold, and the position is
			// sent unchanged in the SMS.
			thresholdSeekBar.setMax(60);
			thresholdSeekBar.setProgress(thermostat.threshold / 10);
			
			
			// --------------------- Listeners --------------------- /
			
			thermostatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
				
				}
			});
			
			
			thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
					// The label follows the bar while dragging; nothing is sent until the send
					// button is pressed.
					thresholdText.setText(DisplayUtils.formatTemperature(progress)+ "°C");
				}
				
				@Override
				public void onStartTrackingTouch (SeekBar seekBar) {
				
				}
				
				@Override
				public void onStopTrackingTouch (SeekBar seekBar) {
				
				}
			});
			
			sendButton = (FloatingActionButton) rootView.findViewById(R.id.send);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sendButton.getLayoutParams();
			// Places the send button below the antifreeze view in the relative layout.
			layoutParams.addRule(RelativeLayout.BELOW, R.id.antifreeze);
			
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					sendThermostatSms();
				}
			});
			
			// Fill the screen below the toolbar
			((RelativeLayout) rootView.findViewById(R.id.relativeLayout)).setMinimumHeight(DisplayUtils.getScreenHeight(getActivity().getWindowManager())
					- (int) DisplayUtils.dpToPx(161, getActivity().getApplicationContext()));
		}
		
		
		// --------------------- Broadcast receivers --------------------- /

		resultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive (Context context, Intent intent) {

				if (intent.getExtras() != null) {

					// Any result broadcast ends the spinner wait, even one for another id; the
					// sent or not-sent dialog appears only when sms_ID equals smsId.
					if (sending) {
						sending = false;
						progressDialog.dismiss();
					}

					if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")
							&& intent.getExtras().getString("sms_ID").equals(smsId)) {
						showSmsSentDialog();
					} else if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent")
							&& intent.getExtras().getString("sms_ID").equals(smsId)) {
						showSmsNotSentDialog();
					}
				}
			}
		};

		// Registered on the hosting activity each time the view is created.
		getActivity().registerReceiver(resultReceiver, resultFilter);
		
		return rootView;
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
}
