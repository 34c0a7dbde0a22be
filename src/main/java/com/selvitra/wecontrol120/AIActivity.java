/*
 * Shows one analog input of a device and lets the user ask the device for fresh I/O readings by
 * SMS. The device and the input are read from the database using the ids in the launching intent.
 * The refresh action queues one DEVIO message, asks for confirmation, sends it and shows a
 * spinner. Five broadcast receivers react to send results, device replies, update notices, and
 * password or parameter errors, each filtered by sms id or by the device's phone number. They
 * share the waitingForSms and replyReceived flags with a 50 second timer that gives up when no
 * reply arrives.
 */
package com.selvitra.wecontrol120;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drawer.arrow.ArrowDrawable;
import com.selvitra.wecontrol120.util.ForegroundState;
import com.selvitra.wecontrol120.util.IdGenerator;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.smsManager.SmsSender;

import java.util.Timer;
import java.util.TimerTask;

public class AIActivity extends AppCompatActivity {
	
	/**
	 * Loaded in onCreate from the intent extras; every receiver compares incoming phone numbers
	 * against device.phoneNumber, and navigation passes device.id on.
	 */
	private Device device;
	private AnalogInput analogInput;
	
	/**
	 * A new one is created for each confirmed send and it cannot be cancelled by the user, so only
	 * a receiver or the timeout dismisses it.
	 */
	ProgressDialog progressDialog;
	/**
	 * True from the moment messages are sent until a failure, an update notice or the timeout ends
	 * the wait; each handler checks it first so the spinner is dismissed and the outcome shown at
	 * most once.
	 */
	Boolean waitingForSms = false;
	Timer timer;
	/**
	 * Set by replyReceiver when a DEVIO-type broadcast arrives from this device's number; read and
	 * reset on the UI thread when the timer fires.
	 */
	Boolean replyReceived = false;
	/**
	 * Id of the last queued message; send-result broadcasts are ignored unless their sms_ID extra
	 * equals it.
	 */
	String smsId = "";
	
	IntentFilter updateFilter = new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
	IntentFilter devIoFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.dev.io");
	IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
	IntentFilter errorParamsFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
	IntentFilter wrongPasswordFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");
	
	boolean isPending = false;
	
	/**
	 * Built with this activity as context when the object is constructed; holds the queue that
	 * refreshDevice fills and the confirmation dialog either sends or clears.
	 */
	private SmsSender smsSender = new SmsSender(this);
    private BroadcastReceiver smsResultReceiver;
	private BroadcastReceiver replyReceiver;
	private BroadcastReceiver restartReceiver;
	private BroadcastReceiver wrongPasswordReceiver;
	private BroadcastReceiver errorParamsReceiver;
	
	
	// -------------------------- Options menu --------------------------- /
	
	private void refreshDevice() {
		// Clearing first keeps the queue to exactly this one request, so the confirmation shows a
		// count of 1.
		smsSender.clear();
		// A fresh 4-character id lets the send-result receiver tell this message from earlier
		// ones; it is appended to the command after a space.
		smsId = IdGenerator.generate(4);
		String smsString = "DEVIO " + smsId;
		smsSender.addMessage(device.phoneNumber, smsString, smsId);
	
		confirmSendSms();
	}
	
	
	// ----------------------------- Dialogs ------------------------------ /
	
	private void showWrongPasswordDialog() {
		MaterialDialog.Builder wrongPasswordDialog = new MaterialDialog.Builder(this)
		.content(getString(R.string.wrong_password))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok);
		wrongPasswordDialog.show();
	}
	
	
	private void showErrorParametersDialog() {
		MaterialDialog.Builder errorParametersDialog = new MaterialDialog.Builder(this)
		.content(getString(R.string.error_parameters))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok);
		errorParametersDialog.show();
	}
	

	private void showSmsNotSentDialog() {
		MaterialDialog.Builder notSentDialog = new MaterialDialog.Builder(this)
				.content(getString(R.string.SMSnotSent))
				.title(R.string.error)
				.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
				.positiveText(R.string.ok);
		notSentDialog.show();
	}
	

	private void showNoSmsReceivedDialog() {
		MaterialDialog.Builder noSmsReceivedDialog = new MaterialDialog.Builder(this)
				.content(getString(R.string.noSMSreceived))
				.title(R.string.error)
				.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
				.positiveText(R.string.ok);
		noSmsReceivedDialog.show();
	}
	

	private void confirmSendSms() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
		// The %S placeholder in the template is replaced with the queued message count, so a
		// single DEVIO request reads as 1.
		builder.content(getString(R.string.send_N_message).replace("%S", "" + smsSender.getMessageCount()))
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.title(R.string.warning)
				.icon(getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
				.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNegative(MaterialDialog dialog) {
				// Emptying the queue here keeps a declined request from going out with a later
				// confirmation.
				smsSender.clear();
			}
			
			@Override
			public void onPositive(MaterialDialog dialog) {
				
				Log.d("TOTAL MESSAGES: ", smsSender.getMessageCount() + " " + smsSender.toString());
				
				// Messages go out before the spinner appears; the spinner and waitingForSms then
				// stay up until a receiver or the timer clears them.
				smsSender.sendAll();
				progressDialog = new ProgressDialog(AIActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.waiting_sms));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				waitingForSms = true;
				
				// Give up waiting for the device's reply after 50 seconds
				if (timer != null) timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						
						// The TimerTask runs on a background thread, so the flags and dialogs are
						// handled on the UI thread, where the receivers also run.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								if (replyReceived) {
									replyReceived = false;
								} else {
									timer.cancel();
									// Checking waitingForSms keeps the timeout from showing its
									// dialog after a failure or an update notice already ended the
									// wait.
									if (waitingForSms) {
										progressDialog.dismiss();
										waitingForSms = false;
										showNoSmsReceivedDialog();
									}
								}
							}
						});
					}
				}, 50000, 50000);
			}
		});
		builder.show();
	}
	
	
	// --------------------------------- Lifecycle ------------------------------------ /
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		
		// Device and input are looked up before super.onCreate so the toolbar setup below can read
		// device.name and device.lastUpdate.
		if (getIntent() != null) {
			DatabaseHelper db = new DatabaseHelper(getApplicationContext());
			device = db.getDeviceById(getIntent().getExtras().getInt("device_id"));
			analogInput = db.getAnalogInputById(getIntent().getExtras().getInt("analog_input_id"));
			
			db.closeDatabase();
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ai);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(device.name);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		String time = device.lastUpdate;
		// A null or empty lastUpdate is shown as the localized never text instead of a blank time.
		if (device.lastUpdate == null || device.lastUpdate.equals("")) {
			time = getString(R.string.never);
		}
		getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " + time);
		
		ArrowDrawable drawerArrow = new ArrowDrawable(this) {
			@Override
			public boolean isLayoutRtl() {
				return false;
			}
		};
		drawerArrow.setProgress(1.0f);
		actionBar.setHomeAsUpIndicator(drawerArrow);
		
		
		// ------------------------- Broadcast receivers ------------------------- /
		
		smsResultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A result counts only when its sms_ID matches smsId; a successful send does
				// nothing here because the wait goes on until the device answers or the timer
				// expires.
				if (intent.getExtras() != null) {
					if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")
							&& intent.getExtras().getString("sms_ID").equals(smsId)) {
						// Sent successfully: nothing to show
					} else if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent")
							&& intent.getExtras().getString("sms_ID").equals(smsId)) {
						// On failure the wait ends at once, so the timer later finds waitingForSms
						// false and stays silent.
						showSmsNotSentDialog();
						if (waitingForSms) {
							waitingForSms = false;
							progressDialog.dismiss();
						}
					}
				}
			}
		};
		
		replyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					// Only broadcasts whose phoneNumber extra equals this device's number are
					// taken into account; the restart, wrong-password and error-parameter
					// receivers apply the same check.
					if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
						replyReceived = true;
					}
				}
			}
		};
		
		restartReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
						// An update notice during a wait relaunches this activity with the same
						// device and input ids, so onCreate rereads both from the database, and
						// then finishes this instance.
						if (waitingForSms) {
							waitingForSms = false;
							progressDialog.dismiss();
							
							Intent i = new Intent(getApplicationContext(), AIActivity.class);
							i.putExtra("device_id", device.id);
							i.putExtra("analog_input_id", analogInput.id);
							startActivity(i);
							finish();
						}
					}
				}
			}
		};
		
		wrongPasswordReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
						showWrongPasswordDialog();
					}
				}
			}
		};
		
		errorParamsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
						showErrorParametersDialog();
					}
				}
			}
		};
		
		// Registered for the activity's whole life rather than only while resumed, so results
		// arriving while paused still update the flags; onDestroy unregisters all five.
		registerReceiver(smsResultReceiver, smsResultFilter);
		registerReceiver(replyReceiver, devIoFilter);
		registerReceiver(restartReceiver, updateFilter);
		registerReceiver(wrongPasswordReceiver, wrongPasswordFilter);
		registerReceiver(errorParamsReceiver, errorParamsFilter);
	}
	
	
	@Override
	protected void onPostCreate (Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		ForegroundState.activityPaused();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		ForegroundState.activityResumed();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(smsResultReceiver);
		unregisterReceiver(replyReceiver);
		unregisterReceiver(restartReceiver);
		unregisterReceiver(wrongPasswordReceiver);
		unregisterReceiver(errorParamsReceiver);
		if (timer != null) timer.cancel();
	}
	
	
	@Override
	public void onBackPressed() {
		// Back opens IOActivity for the same device, passing device.id so that screen can load it.
		Intent i = new Intent(getApplicationContext(), IOActivity.class);
		i.putExtra("device_id", device.id);
		startActivity(i);
		finish();

		super.onBackPressed();
	}
	
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	// ----------------------------------- Menu ---------------------------------------------- /

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(R.menu.mode_heating_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		
		boolean handled = true;
		switch (item.getItemId()) {
			// The toolbar's home button acts like back: it opens IOActivity for this device and
			// finishes.
			case android.R.id.home: {
				Intent intent = new Intent(getApplicationContext(), IOActivity.class);
				intent.putExtra("device_id", device.id);
				startActivity(intent);
				finish();
				break;
			}
			case R.id.action_refresh:
				// Queues a DEVIO request and asks for confirmation; nothing is sent until the user
				// accepts.
				refreshDevice();
				
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
}
