/*
 * Shows one digital input of one device and lets the user ask the device for a fresh I/O report by
 * SMS. onCreate loads the Device and DigitalInput records named by the intent extras and registers
 * five broadcast receivers, which onDestroy unregisters. The refresh item queues one "DEVIO"
 * message tagged with a new smsId, asks for confirmation, then sends it, shows a non-cancelable
 * spinner and starts a repeating 50-second timer. The receivers and the timer share waitingForSms,
 * smsReplyReceived and smsId to decide when the wait ends: on a send failure, on a timeout, or
 * when an update-ui broadcast from the device's number restarts this activity so it reloads from
 * the database.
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
import android.view.MenuInflater;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drawer.arrow.ArrowDrawable;
import com.selvitra.wecontrol120.util.ForegroundState;
import com.selvitra.wecontrol120.util.IdGenerator;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.smsManager.SmsSender;

import java.util.Timer;
import java.util.TimerTask;

public class confDIActivity extends AppCompatActivity {
	private Device device;
	private DigitalInput digitalInput;
	/**
	 * Built at field initialisation with this activity as its context; requestDeviceIo clears it
	 * before each new request.
	 */
	private SmsSender smsManager = new SmsSender(this);
	ProgressDialog progressDialog;
	/**
	 * True only while the spinner is up; every path that dismisses progressDialog clears it first,
	 * so a later broadcast or timer tick cannot dismiss it twice.
	 */
	Boolean waitingForSms = false;
	Timer timer;
	/**
	 * Set by any device-I/O SMS from the device's number and consumed by each timer tick, so every
	 * reply buys one more 50-second period of waiting.
	 */
	Boolean smsReplyReceived = false;
	String smsId = "";
	
	IntentFilter updateUiFilter = new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
	IntentFilter smsDeviceIoFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.dev.io");
	IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
	IntentFilter parametersErrorFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
	IntentFilter wrongPasswordFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");
	
	private BroadcastReceiver smsReceivedReceiver;
	private BroadcastReceiver smsResultReceiver;
	private BroadcastReceiver restartReceiver;
	private BroadcastReceiver wrongPasswordReceiver;
	private BroadcastReceiver parametersErrorReceiver;
	boolean active = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both ids are read as ints; the device id is widened to long for the lookup. device must
		// be non-null by the setTitle call below.
		if (getIntent() != null) {
			DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
			device = dbh.getDeviceById((long) getIntent().getExtras().getInt("device_id"));
			digitalInput = dbh.getDigitalInputById(getIntent().getExtras().getInt("digital_input_id"));
			dbh.closeDatabase();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conf_di);
		getSupportActionBar().setTitle(device.name);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		String lastUpdateDetail = device.lastUpdate;
		// A null or empty lastUpdate shows the "never" string instead of a blank subtitle.
		if (device.lastUpdate == null || device.lastUpdate.equals(""))
			lastUpdateDetail = getString(R.string.never);
		getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " + lastUpdateDetail);

		// Overriding isLayoutRtl to return false and fixing progress at 1 keeps the up indicator
		// in one fixed form.
		ArrowDrawable drawerArrow = new ArrowDrawable(confDIActivity.this) {
			@Override
			public boolean isLayoutRtl() {
				return false;
			}
		};
		drawerArrow.setProgress(1f);
		actionBar.setHomeAsUpIndicator(drawerArrow);
		
		broadcastReceiversInit();

	}

	
	private void broadcastReceiversInit() {
		smsResultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					// Only results whose sms_ID equals the current smsId are acted on, so reports
					// for messages sent elsewhere are ignored. A sent report needs no action here,
					// because the wait continues until a reply or a timeout.
					if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent") && intent.getExtras().getString("sms_ID").equals(smsId)) {
						// sent: the device reply arrives through the other receivers
					} else if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent") && intent.getExtras().getString("sms_ID").equals(smsId)) {
						showSmsNotSentDialog();
						// The not-sent dialog always shows, but the spinner is dismissed only if a
						// wait is still active.
						if (waitingForSms) {
							waitingForSms = false;
							progressDialog.dismiss();
						}
					}
				}
			}
		};
		
		
		smsReceivedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					// Only marks that a reply arrived; the timer tick decides what the flag means.
					if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
						smsReplyReceived = true;
					}
				}
			}
		};

		restartReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					// Requiring waitingForSms means update broadcasts that arrive outside a
					// refresh do not reload the screen.
					if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber) && waitingForSms) {
						waitingForSms = false;
						progressDialog.dismiss();
						// Relaunches this activity with the same two extras and finishes the
						// current one, so the new instance reads the updated records from the
						// database.
						Intent refreshActivity = new Intent(getApplicationContext(), confDIActivity.class);
						refreshActivity.putExtra("device_id", device.id);
						refreshActivity.putExtra("digital_input_id", digitalInput.id);
						startActivity(refreshActivity);
						finish();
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
		
		parametersErrorReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
						showErrorParametersDialog();
					}
				}
			}
		};

		registerReceiver(smsResultReceiver, smsResultFilter);
		registerReceiver(smsReceivedReceiver, smsDeviceIoFilter);
		registerReceiver(restartReceiver, updateUiFilter);
		registerReceiver(wrongPasswordReceiver, wrongPasswordFilter);
		registerReceiver(parametersErrorReceiver, parametersErrorFilter);
	}
	
	private void requestDeviceIo() {
		// Clearing first leaves exactly one message queued, so the confirmation below reports a
		// count of 1.
		smsManager.clear();
		
		// The new id goes into the message text and is matched against sms_ID in
		// smsResultReceiver.
		smsId = IdGenerator.generate(4);
		String sms = "DEVIO " + smsId;

		smsManager.addMessage(device.phoneNumber, sms, smsId);
		confirmSendMessages();
	}
	
	private void showWrongPasswordDialog() {
		new MaterialDialog.Builder(this)
		.content(getString(R.string.wrong_password))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok)
		.show();
	}
	
	private void showErrorParametersDialog() {
		new MaterialDialog.Builder(this)
		.content(getString(R.string.error_parameters))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok)
		.show();
	}
	
	private void showSmsNotSentDialog() {
		new MaterialDialog.Builder(this)
		.content(getString(R.string.SMSnotSent))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok)
		.show();
	}
	
	private void showNoSmsReceivedDialog() {
		new MaterialDialog.Builder(this)
		.content(getString(R.string.noSMSreceived))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok)
		.show();
	}
	
	private void confirmSendMessages() {
		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
		// "%S" in the localized string is replaced with the queued message count, for example "1"
		// for a refresh.
		dialogBuilder.content(getString(R.string.send_N_message).replace("%S", smsManager.getMessageCount()+""))
		.positiveText(R.string.ok)
		.negativeText(R.string.cancel)
		.title(R.string.warning)
		.icon(getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				Log.d("TOTAL MESSAGES: ", smsManager.getMessageCount() + " " + smsManager.toString());
				smsManager.sendAll();
				progressDialog = new ProgressDialog(confDIActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.waiting_sms));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				waitingForSms = true;

				// Cancels any earlier timer so that only one countdown ever runs.
				if (timer != null) timer.cancel();
				timer = new Timer();
				TimerTask timerTask = new TimerTask() {  
					@Override
					public void run() {
						// TimerTask runs on a background thread; the dialogs and shared flags are
						// handled on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Example: a reply at 30 s sets the flag, the tick at 50 s resets
								// it, and if nothing more arrives the tick at 100 s cancels the
								// timer and reports that no SMS was received.
								if (!smsReplyReceived) {
									timer.cancel();
									if (waitingForSms) {
										progressDialog.dismiss();
										waitingForSms = false;
										showNoSmsReceivedDialog();
									}
								} else {
									smsReplyReceived = false;
								}
							}
						});
					}
					};  
					// The first tick comes 50000 ms after sending and then repeats every 50000 ms
					// until cancelled.
					timer.schedule(timerTask, 50000, 50000); //set timer
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				// Cancelling drops the queued message so it is not sent later.
				smsManager.clear();
			}
		});
		dialogBuilder.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mode_heating_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.action_refresh:
			requestDeviceIo ();
			result = true;
			break;
		case android.R.id.home:
			// Home returns to IOActivity for the same device rather than to the back stack.
			Intent intent = new Intent(getApplicationContext(), IOActivity.class);
			intent.putExtra("device_id", device.id);
			startActivity(intent);
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu (menu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(), IOActivity.class);
		intent.putExtra("device_id", device.id);
		startActivity(intent);
		finish();
		super.onBackPressed();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// ForegroundState is told when this screen pauses and resumes.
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
		// Each receiver was registered in onCreate and is unregistered here; cancelling the timer
		// stops any tick from touching dialogs after destroy.
		unregisterReceiver(smsResultReceiver);
		unregisterReceiver(smsReceivedReceiver);
		unregisterReceiver(restartReceiver);
		unregisterReceiver(wrongPasswordReceiver);
		unregisterReceiver(parametersErrorReceiver);
		if (timer != null) timer.cancel();
	}
}
