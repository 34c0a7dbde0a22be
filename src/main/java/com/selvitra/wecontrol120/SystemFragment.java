/*
 * Shows one device's firmware version, signal value and outgoing message log, and runs the
 * factory-reset flow. The device and its messages are loaded from the database using the host
 * activity's device_id extra. The reset button opens a confirm dialog, which queues a "DEFAULT"
 * SMS on the shared SmsSender and then a send confirmation. resultReceiver then waits for the SMS
 * result broadcast. A "sent" result for the queued id rewrites the device's local configuration to
 * defaults and reloads the screen. A "not sent" result for that id shows an error dialog instead.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvitra.wecontrol120.util.IdGenerator;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.b.MessageOut;
import com.selvitra.wecontrol120.smsManager.SmsSender;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class SystemFragment extends Fragment {
	
	/**
	 * Built in onCreateView, registered in onResume and unregistered in onPause, so SMS result
	 * broadcasts reach it only while the fragment is resumed.
	 */
	private BroadcastReceiver resultReceiver;

	/**
	 * Replaced in onCreateView by the row loaded for the intent's device_id; restoreDefaults later
	 * rewrites its fields and saves it back.
	 */
	Device device=new Device();
	Activity activity;
	Button factoryResetButton;
	LayoutInflater inflater;
	/**
	 * Outgoing messages stored for this device; only their ids go into the adapter, and each row
	 * reloads its message by id when drawn.
	 */
	List<MessageOut> messages;
	ListView listView;
	String highlightColor="#90caf9";
	MessageAdapter adapter=new MessageAdapter(getActivity());
	ProgressDialog progressDialog;
	/**
	 * Set once the user confirms sending and cleared by the first result broadcast, so the
	 * progress dialog is dismissed only once.
	 */
	Boolean sending=false;
	/**
	 * Id given to the queued reset message; result broadcasts carry it in "sms_ID", so only this
	 * message's outcome can trigger a reset or the error dialog.
	 */
	String smsId="";
	
	/**
	 * The result broadcast uses this same action string both as its action and as the extra key
	 * that holds the outcome.
	 */
	IntentFilter resultFilter=new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
	IntentFilter errorFilter=new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");

	private SmsSender smsManager;

	TextView versionText, signalText;

	/**
	 * Static nested dialog shown when the reset message's result broadcast reports it as not sent.
	 */
	public static class SmsNotSentDialog extends DialogFragment{
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {			
			return new MaterialDialog.Builder(getActivity())
					.content(getString(R.string.SMSnotSent))
					.title(R.string.error)
					.icon(getActivity().getResources().getDrawable(R.drawable.ic_error_red_24dp))
					.positiveText(R.string.ok)
					.show();
		}		
	}

	/**
	 * Nothing is sent here. Yes clears the queue, makes a fresh id, queues "DEFAULT " plus the
	 * device password to the device's number and moves on to showSendConfirmation. No only clears
	 * the queue.
	 */
	private void showFactoryResetDialog(){
		new MaterialDialog.Builder(getActivity())
				.title(device.name)
				.positiveText(R.string.yes)
				.negativeText(R.string.no)
				.content(R.string.do_factory_reset)
				.icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
				.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog dialog) {
						// Clearing first drops anything still queued from an earlier dialog before
						// the reset message is added.
						smsManager.clear();
						smsId=IdGenerator.generate(4);
						String message="DEFAULT "+device.password;
						smsManager.addMessage(device.phoneNumber, message, smsId);
						showSendConfirmation();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						smsManager.clear();
					}
				})
				.show();
	}

	/**
	 * Runs only from resultReceiver after the reset SMS is reported sent. It deletes the device's
	 * expansions, inputs, outputs and users locally, then inserts 2 analog inputs, 4 digital
	 * inputs and 2 digital outputs, resets the device fields and saves. Finally it restarts
	 * SystemActivity for the same id and finishes the current one, so the screen reloads from the
	 * database.
	 */
	private void restoreDefaults(){
		DatabaseHelper databaseHelper=new DatabaseHelper(getActivity());
		databaseHelper.deleteExpansionsByDevice(device.id);
		databaseHelper.deleteAnalogInputsByDevice(device.id);
		databaseHelper.deleteDigitalInputsByDevice(device.id);
		databaseHelper.deleteDigitalOutputsByDevice(device.id);

		// Both analog channels get the same defaults: range 0 to 1024, offset 0, empty unit and
		// scale 4. Only the number and name differ.
		AnalogInput analog1=new AnalogInput();
		analog1.deviceId=device.id;
		analog1.number=1;
		analog1.name="AI1";
		analog1.min=0;
		analog1.max=1024;
		analog1.offset=0;
		analog1.unit="";
		analog1.scale=4;

		AnalogInput analog2=new AnalogInput();
		analog2.deviceId=device.id;
		analog2.number=2;
		analog2.name="AI2";
		analog2.min=0;
		analog2.max=1024;
		analog2.offset=0;
		analog2.unit="";
		analog2.scale=4;

		databaseHelper.insertAnalogInput(analog1);
		databaseHelper.insertAnalogInput(analog2);

		// DI1 to DI4 differ only in number and name. Each gets mode 0, status 0 and the labels Off
		// and On.
		DigitalInput input1=new DigitalInput();
		input1.deviceId=device.id;
		input1.number=1;
		input1.name="DI1";
		input1.mode=0;
		input1.offLabel="Off";
		input1.onLabel="On";
		input1.status=0;

		DigitalInput input2=new DigitalInput();
		input2.deviceId=device.id;
		input2.number=2;
		input2.name="DI2";
		input2.mode=0;
		input2.offLabel="Off";
		input2.onLabel="On";
		input2.status=0;

		DigitalInput input3=new DigitalInput();
		input3.deviceId=device.id;
		input3.number=3;
		input3.name="DI3";
		input3.mode=0;
		input3.offLabel="Off";
		input3.onLabel="On";
		input3.status=0;

		DigitalInput input4=new DigitalInput();
		input4.deviceId=device.id;
		input4.number=4;
		input4.name="DI4";
		input4.mode=0;
		input4.offLabel="Off";
		input4.onLabel="On";
		input4.status=0;

		// Each insert returns the new row id as a long, which is narrowed to int and stored on the
		// object.
		input1.id=(int)databaseHelper.insertDigitalInput(input1);
		input2.id=(int)databaseHelper.insertDigitalInput(input2);
		input3.id=(int)databaseHelper.insertDigitalInput(input3);
		input4.id=(int)databaseHelper.insertDigitalInput(input4);

		// Output state is stored as the string "0", not a number.
		DigitalOutput out1=new DigitalOutput();
		out1.deviceId=device.id;
		out1.number=1;
		out1.name="DO1";
		out1.label0="Off";
		out1.label1="On";
		out1.state="0";

		DigitalOutput out2=new DigitalOutput();
		out2.deviceId=device.id;
		out2.number=2;
		out2.name="DO2";
		out2.label0="Off";
		out2.label1="On";
		out2.state="0";

		out1.id=(int)databaseHelper.insertDigitalOutput(out1);
		out2.id=(int)databaseHelper.insertDigitalOutput(out2);

		// Users are only deleted; no default user is inserted.
		databaseHelper.deleteUsersByDevice(device.id);

		// Only settings are reset. id, name, phoneNumber and version are not assigned, so
		// updateDevice rewrites the same row with the password back to "0000".
		device.password="0000";
		device.signal=0;
		device.description="";
		device.enabled=1;
		device.protocol=1;
		device.interval=1;
		device.mode=0;
		device.language=0;
		device.timezone=0;
		device.daylightSaving=0;
		device.status=0;

		databaseHelper.updateDevice(device);
		databaseHelper.closeDatabase();

		// Restarting with the same device_id makes the new screen read the reset values fresh from
		// the database.
		Intent i=new Intent(getActivity(), SystemActivity.class);
		i.putExtra("device_id", device.id);
		startActivity(i);
		getActivity().finish();
	}

	/**
	 * The queued count replaces "%S" in the string resource, so one queued message shows as "1".
	 * The dialog cannot be cancelled, so the user must pick OK or Cancel. OK calls sendAll, shows
	 * a spinner that cannot be cancelled and sets sending. Cancel empties the queue.
	 */
	public void showSendConfirmation(){
		MaterialDialog.Builder builder=new MaterialDialog.Builder(getActivity());
		builder.content(getString(R.string.send_N_message).replace("%S", smsManager.getMessageCount()+""))
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.cancelable(false)
				.title(R.string.warning)
				.icon(
						getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						Log.d("TOTAL MESSAGES: ", smsManager.getMessageCount()+" "+smsManager.toString());
						smsManager.sendAll();
						progressDialog=new ProgressDialog(getActivity());
						progressDialog.setCancelable(false);
						progressDialog.setMessage(getString(R.string.sendingSMS));
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.show();
						sending = true;
					}

					@Override
					public void onNegative(MaterialDialog dialog){
						smsManager.clear();
					}
				});

		builder.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for later use; the rest of the fragment reaches the host through getActivity().
		this.activity=activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Both the device and the message list are loaded with the int device_id extra from the
		// host activity's intent.
		if(getActivity().getIntent()!=null){
			Bundle extras=getActivity().getIntent().getExtras();
			int deviceId=extras.getInt("device_id");

			DatabaseHelper databaseHelper=new DatabaseHelper(getActivity());
			device=databaseHelper.getDeviceById(deviceId);
			messages=databaseHelper.getMessagesOutByDevice(device.id);
			databaseHelper.close();
		}
		
		// A new SmsSender per view creation; the reset dialog and the send confirmation both use
		// this instance.
		smsManager=new SmsSender(getActivity());
		
		View rootView = inflater.inflate(
				R.layout.system_fragment, container, false);
		
		// Stored for MessageAdapter.getView, which inflates its row layouts through this field.
		this.inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		versionText=(TextView)rootView.findViewById(R.id.version);
		signalText=(TextView)rootView.findViewById(R.id.signal);
		
		// Replacing a null version with "" leaves the field non-null for later use.
		if(device.version==null){
			device.version="";
		}

		versionText.setText(device.version);
		// Concatenating with "" passes a String; an int given to setText would be read as a string
		// resource id.
		signalText.setText(device.signal+"");

		factoryResetButton=(Button)rootView.findViewById(R.id.factory_reset);
		factoryResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFactoryResetDialog();
			}
		});//factory reset
		
		// The field is replaced here, so the list uses an adapter built with the application
		// context.
		adapter=new MessageAdapter(getActivity().getApplicationContext());
		listView=(ListView)rootView.findViewById(R.id.sms_list);
		listView.setAdapter(adapter);
		
		// Each id is stored as decimal text, for example 17 becomes "17", and getView parses it
		// back.
		for(int i=0; i<messages.size(); i++){
			adapter.addEntry(messages.get(i).id+"");
		}
		
		// Any result broadcast with extras first dismisses a pending spinner, whatever its id or
		// outcome. A "sent" result with a matching sms_ID runs restoreDefaults. A "not sent"
		// result with a matching id shows SmsNotSentDialog. Other results are ignored.
		resultReceiver=new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getExtras()!=null){					
					if(sending){						
						sending=false;
						progressDialog.dismiss();
					}
					if(intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")){
						if(intent.getExtras().getString("sms_ID").equals(smsId)){
							restoreDefaults();
						}
					}else if(intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent")){
						if(intent.getExtras().getString("sms_ID").equals(smsId)){
							SmsNotSentDialog dialog=new SmsNotSentDialog();
							dialog.show(getActivity().getFragmentManager(), "smsNotSent");
						}
					}	//smsNotSent
				}
			}
		};
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the register call in onResume, so registrations never pile up across pause
		// and resume cycles.
		getActivity().unregisterReceiver(resultReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(resultReceiver, resultFilter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}
	

	/**
	 * Entries are strings, either message ids for log rows or literal text for header rows. The
	 * two sets record which positions hold which kind.
	 */
	public class MessageAdapter extends BaseAdapter{

		Context context;
		public ArrayList<String> entries=new ArrayList<String>();
		public TreeSet<Integer> headerPositions=new TreeSet<Integer>();
		public TreeSet<Integer> itemPositions=new TreeSet<Integer>();
		
		public MessageAdapter(Context context){
			this.context=context;
		}
		
		public String getEntry(int position){
			return entries.get(position);
		}
		
		public void addEntry(String entry){
			entries.add(entry);
			// The new entry's index is size minus one, so the third entry added is recorded as
			// item position 2.
			itemPositions.add(entries.size()-1);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * Header positions map to type 1 and item positions to type 0. A position in neither set
		 * also falls back to type 1.
		 */
		@Override
		public int getItemViewType(int position) {
			if(headerPositions.contains(position)){
				return 1;
			}else if(itemPositions.contains(position)){
				return 0;
			}else
				return 1;
		}

		@Override
		public boolean isEnabled(int position) {
			switch(getItemViewType(position)){
			case 1:
				return false;
			default:
				return true;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A helper is opened on every call and closed before returning, so each drawn log row
			// costs one database lookup.
			DatabaseHelper helper=new DatabaseHelper(getActivity());

			switch(getItemViewType(position)){
			case 0:
				if(convertView==null){
					convertView=inflater.inflate(R.layout.layout_log, parent, false);
				}
				// The entry is parsed as an int id, so entry "17" loads outgoing message 17 and
				// shows its text and date.
				MessageOut out=helper.getMessageOutById(Integer.parseInt(getEntry(position)));
				((TextView)convertView.findViewById(R.id.message)).setText(out.text);
				((TextView)convertView.findViewById(R.id.date)).setText(out.date);
				break;
			case 1:			
				if(convertView==null){
					convertView=inflater.inflate(R.layout.layout_header_item, parent, false);
				}
				TextView subheaderTextView=(TextView)convertView.findViewById(R.id.subheader);
				// Header rows show the entry string itself, not a database value.
				subheaderTextView.setText(getEntry(position));
				break;
			}		
			helper.closeDatabase();
			return convertView;
		}		
	}

}
