/*
 * Edits one digital output's name, mode, open and close labels, delay and pulse length, and sends
 * them to the device as a "CONF DO" SMS. onCreateView loads the device and output, fills the form
 * and registers a send-result receiver. The send button validates the fields, queues a message
 * only if something differs from the stored values, and asks for confirmation. The output is
 * written to the database only after the send-result broadcast reports success for the same id,
 * using the form values as they are at that moment.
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
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.rengwuxian.materialedittext.MaterialEditText;

public class confDOFragment extends Fragment {
	
	View rootView;
	TextView modeText;
	TextView modeLabel;
	
	MaterialEditText nameEdit;
	MaterialEditText closeLabelEdit;
	MaterialEditText openLabelEdit;
	MaterialEditText delayEdit;
	MaterialEditText pulseDurationEdit;
	FloatingActionButton sendButton;
	
	/**
	 * Mode index used across the fragment: 0 open, 1 close, 2 pulse open, 3 pulse close. Modes 2
	 * and 3 add the pulse duration field.
	 */
	int mode;
	private BroadcastReceiver smsResultReceiver;
	private SmsSender smsManager;

	Device device = new Device();
	DigitalOutput digitalOutput = new DigitalOutput();
	Activity activity;
	ProgressDialog progressDialog;

	/**
	 * Guards the spinner so the send-result receiver dismisses it only once.
	 */
	Boolean waitingForSms=false;
	String smsId="";	
	IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");

	private void showModeDialog() {
		// The list order matches the mode indexes, so the chosen position can be stored straight
		// into mode, and the current mode is preselected.
		new MaterialDialog.Builder(getActivity())
		.title(R.string.select_the_digital_input_mode)
		.items(new String[]{getString(R.string.open),getString(R.string.close),getString(R.string.pulse_open),getString(R.string.pulse_close)})
		.itemsCallbackSingleChoice(mode, new MaterialDialog.ListCallbackSingleChoice() {			
			@Override
			public boolean onSelection(MaterialDialog dialog, View itemView, int position,
					CharSequence text) {
				modeText.setText(text);
				mode=position;
				updateModeView();
				dialog.dismiss();
				return true;
			}
		})
		.show();
	}
	
	/**
	 * Shows the pulse section only for modes 2 and 3. Other values leave the text and the section
	 * as they are.
	 */
	private void updateModeView() {
		switch (mode) {
		case 0:modeText.setText(R.string.open);
			rootView.findViewById(R.id.mode_pulse).setVisibility(View.GONE);
			break;		
		case 1:modeText.setText(R.string.close);
			rootView.findViewById(R.id.mode_pulse).setVisibility(View.GONE);
			break;
		case 2:modeText.setText(R.string.pulse_open);
			rootView.findViewById(R.id.mode_pulse).setVisibility(View.VISIBLE);
			break;		
		case 3:modeText.setText(R.string.pulse_close);
			rootView.findViewById(R.id.mode_pulse).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void validateAndSend() {		
		// Each field is checked only after the one before it passes, so the first invalid field
		// gets the error and the method returns without queueing.
		nameEdit.setError(null);
		if(nameEdit.validate("[0-9a-zA-Z_-]+",getString(R.string.valid_string))){
			closeLabelEdit.setError(null);
			if (closeLabelEdit.validate("[0-9a-zA-Z_-]+",getString(R.string.valid_string))) {
				openLabelEdit.setError(null);
				if (openLabelEdit.validate("[0-9a-zA-Z_-]+",getString(R.string.valid_string))) {
					delayEdit.setError(null);
					// Accepts whole numbers 0 to 65535, leading zeros allowed in up to four
					// digits. For example "65535" matches the last branch, "65536" fails because
					// 6553 must be followed by 0 to 5, and "-1" fails.
					if (delayEdit.validate("^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$",getString(R.string.positive_integer_max_65535))) {
						// The pulse duration is checked only in the pulse modes, since it is
						// hidden and not sent otherwise.
						if (mode==3||mode==2) {
							pulseDurationEdit.setError(null);
							if (!pulseDurationEdit.validate("^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$",getString(R.string.positive_integer_max_65535))) {
								return;
							}
						}
						// A new id is made for each attempt so the receiver ignores results from
						// earlier sends.
						smsManager.clear();
						
						smsId=IdGenerator.generate(4);
						// Only queue the configuration SMS when something changed
						if (!digitalOutput.name.equals(nameEdit.getText().toString()) 
								|| digitalOutput.mode != mode
								|| !digitalOutput.label0.equals(openLabelEdit.getText().toString())
								|| !digitalOutput.label1.equals(closeLabelEdit.getText().toString())
								|| digitalOutput.delay != Integer.parseInt(delayEdit.getText().toString())
								|| ((mode==3||mode==2) && digitalOutput.pulse != Integer.parseInt(pulseDurationEdit.getText().toString()))) {
							sendConfigSms();
						}
						// When nothing changed the queue stays empty and no dialog appears.
						if (smsManager.getMessageCount()!=0) {
							showSendConfirmation();
						}						
					}
				}
			}			
		}
	}
	
	/**
	 * Copies the current form values into the loaded output and writes it back. In modes 0 and 1
	 * the stored pulse is left unchanged.
	 */
	private void saveDigitalOutput() {
		DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
		digitalOutput.name = nameEdit.getText().toString();
		digitalOutput.mode = mode;
		digitalOutput.label0 = openLabelEdit.getText().toString();
		digitalOutput.label1 = closeLabelEdit.getText().toString();
		digitalOutput.delay = Integer.parseInt(delayEdit.getText().toString());
		if (mode==3||mode==2) {
			digitalOutput.pulse =Integer.parseInt(pulseDurationEdit.getText().toString());
		}
		
		databaseHelper.updateDigitalOutput(digitalOutput);
		databaseHelper.closeDatabase();
	}
	
	/**
	 * Builds the text from the form, not from the stored output. Example for output 2, name Pump,
	 * mode 2, labels ON and OFF, delay 10, pulse 5: "CONF DO <password>  2 Pump PULSEO ON OFF 10
	 * 5". In modes 0 and 1 the text ends with the delay and a trailing space.
	 */
	private void sendConfigSms(){
		String modeName="";
		switch(mode){
		case 0: modeName="OPEN";break;
		case 1: modeName="CLOSE";break;
		case 2: modeName="PULSEO";break;
		case 3: modeName="PULSEC";break;
		default:break;
		}
		
		// The open label goes before the close label, matching label0 and label1 in the model.
		String smsText="CONF DO "+device.password+"  ";
		smsText+=digitalOutput.number+" ";
		smsText+=nameEdit.getText().toString()+" ";
		smsText+=modeName+" ";
		smsText+=openLabelEdit.getText().toString()+" ";
		smsText+=closeLabelEdit.getText().toString()+" ";
		smsText+=delayEdit.getText().toString()+" ";
		if(mode==2 || mode==3){
			smsText+=pulseDurationEdit.getText().toString();
		}
		
		smsManager.addMessage(device.phoneNumber, smsText, smsId);
	}
	
	
	private void showSmsNotSentDialog() {
		MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(getActivity());
		alertDialogBuilder.content(getString(R.string.SMSnotSent))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok)
		.show();
	}
	
	private void showSmsSentDialog() {
		MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(getActivity());
		alertDialogBuilder.content(getString(R.string.SMSsent))
		.title(R.string.successful)
		.icon(getResources().getDrawable(R.drawable.ic_done_green_24dp))
		.positiveText(R.string.ok)
		.show();
	}
	
	/**
	 * The dialog can't be dismissed by tapping outside, so the queue is either sent or cleared.
	 */
	public void showSendConfirmation() {
		MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(getActivity());
		alertDialogBuilder.content(getString(R.string.send_N_message).replace("%S", ""+smsManager.getMessageCount()))
		.positiveText(R.string.ok)
		.negativeText(R.string.cancel)
		.cancelable(false)
		.title(R.string.warning)
		.icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				Log.d("TOTAL MESSAGES: ", smsManager.getMessageCount()+" "+smsManager.toString());
				
				// The spinner here lasts only until the send result arrives, not until a reply
				// from the device.
				smsManager.sendAll();
				progressDialog=new ProgressDialog(getActivity());
				progressDialog.setCancelable(false);	
				progressDialog.setMessage(getString(R.string.sendingSMS));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);				
				progressDialog.show();
				waitingForSms=true;
			}
			@Override
			public void onNegative(MaterialDialog dialog) {
				smsManager.clear();
			}
		});	
		alertDialogBuilder.show();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);						
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity=activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The device and output ids come from the host activity's intent; a missing extra reads as
		// 0.
		if (getActivity().getIntent()!=null) {
			DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
			
			device = databaseHelper.getDeviceById(getActivity().getIntent().getExtras().getInt("device_id"));
			digitalOutput = databaseHelper.getDigitalOutputById(getActivity().getIntent().getExtras().getInt("digital_output_id"));
			databaseHelper.close();
		}
		
		smsManager=new SmsSender(getActivity());
		// Inflate the layout for this fragment
		rootView=inflater.inflate(R.layout.conf_do_fragment, container,false);
		
		RelativeLayout relativeLayout = (RelativeLayout)rootView.findViewById(R.id.relativeLayout);					
		// Minimum height is the screen height minus 81 dp. For example, 1920 px at a density of
		// 3.0 gives 1920 − 243 = 1677 px.
		relativeLayout.setMinimumHeight(DisplayUtils.getScreenHeight(getActivity().getWindowManager())-(int)DisplayUtils.dpToPx(81.0f, getActivity().getApplicationContext()));
		 
		modeLabel=(TextView)rootView.findViewById(R.id.mode_label);
		modeText=(TextView)rootView.findViewById(R.id.mode);
		
		nameEdit =(MaterialEditText)rootView.findViewById(R.id.name);
		closeLabelEdit =(MaterialEditText)rootView.findViewById(R.id.label_close);
		openLabelEdit =(MaterialEditText)rootView.findViewById(R.id.label_open);
		delayEdit =(MaterialEditText)rootView.findViewById(R.id.delay);
		pulseDurationEdit=(MaterialEditText)rootView.findViewById(R.id.pulse_duration);
		sendButton=(FloatingActionButton)rootView.findViewById(R.id.send);
		
		//set up elements
		nameEdit.setText(digitalOutput.name);
		// The mode is set and the view updated before the dialogs are used, so the pulse section
		// and the preselected item match the stored output.
		mode=digitalOutput.mode;
		updateModeView();
		closeLabelEdit.setText(digitalOutput.label1);
		openLabelEdit.setText(digitalOutput.label0);
		delayEdit.setText(""+digitalOutput.delay);
		pulseDurationEdit.setText(""+digitalOutput.pulse);
		
		modeLabel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				showModeDialog();			
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				validateAndSend();
			}
		});
		
		smsResultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any result with extras ends the wait, even one for another id. Only results
				// matching smsId save the output or show a dialog.
				if(intent.getExtras() != null){
					if (waitingForSms) {
						waitingForSms=false;
						progressDialog.dismiss();						
					}
					if(intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")&& intent.getExtras().getString("sms_ID").equals(smsId)){
						// The database changes only when the SMS was sent. A failed send leaves
						// the stored output unchanged, so a retry still sees the differences.
						saveDigitalOutput();
						showSmsSentDialog();
					}else if(intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent") && intent.getExtras().getString("sms_ID").equals(smsId)){
						showSmsNotSentDialog();
					}
				}
			}
			
		};
		
		// Registered on the host activity each time the view is created and unregistered in
		// onDestroy.
		getActivity().registerReceiver(smsResultReceiver, smsResultFilter);

		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(smsResultReceiver);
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
