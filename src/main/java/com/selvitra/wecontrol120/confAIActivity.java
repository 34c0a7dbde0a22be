/*
 * Shows the screen for one analog input of a device and lets the user ask the device for a fresh
 * I/O report by SMS. onCreate loads the device and the input from the database using the device_id
 * and analog_input_id extras and registers five broadcast receivers, which onDestroy unregisters.
 * The refresh action queues a DEVIO message, and the confirmation dialog sends it and starts a
 * spinner and a repeating 50 s timer. The receivers and the timer then end the wait: a not-sent
 * result or a timeout shows an error, while an update-ui broadcast for the device reopens this
 * activity with the same extras. The waitingForSms and smsReceived flags are shared between the
 * timer check and the receivers.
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
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.selvitra.wecontrol120.util.ForegroundState;
import com.selvitra.wecontrol120.util.IdGenerator;

import java.util.Timer;
import java.util.TimerTask;

public class confAIActivity extends AppCompatActivity {

	ProgressDialog progressDialog;

	private Device device;
	private AnalogInput analogInput;

	private BroadcastReceiver smsResultReceiver;
	private BroadcastReceiver smsReceivedReceiver, restartReceiver, wrongPasswordReceiver, errorParametersReceiver;

	/**
	 * True from the moment the message is sent until the spinner is dismissed. Every path that
	 * dismisses progressDialog checks it first, so the dismissal and its follow-up run only while
	 * a wait is open.
	 */
	Boolean waitingForSms = false;
	Timer timer;
	/**
	 * Set by smsReceivedReceiver when a device-io broadcast comes from this device's number, and
	 * cleared by the timer check, so it means a reply arrived within the current 50 s window.
	 */
	Boolean smsReceived = false;

	/**
	 * Id of the request in flight; sent or not-sent broadcasts whose sms_ID differs from it are
	 * ignored by smsResultReceiver.
	 */
	String smsId = "";

	/**
	 * Each filter is registered with its matching receiver at the end of onCreate.
	 */
	IntentFilter updateUiFilter = new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
	IntentFilter devIoFilter = new IntentFilter(
			"com.selvitra.WEcontrol120.action.received.sms.type.dev.io");

	IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
	
	IntentFilter errorParametersFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
	IntentFilter wrongPasswordFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");

	private SmsSender smsManager = new SmsSender(this);
	
	boolean pending = false;

	private void sendDevIoRequest() {
		// Empties the queue first, so the confirmation dialog counts only this request and sendAll
		// sends only it.
		smsManager.clear();
		// The same id goes into the body and into addMessage, so the result broadcast for this
		// message can be matched against smsId.
		smsId = IdGenerator.generate(4);
		String smsBody = "DEVIO " + smsId;
		smsManager.addMessage(device.phoneNumber, smsBody, smsId);
		showConfirmSendDialog();
	}

	// mostro il messaggio di password errata
	private void showWrongPasswordDialog() {
		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(confAIActivity.this)
		.content(getString(R.string.wrong_password))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok);

		dialogBuilder.show();
	}
	
// mostro il messaggio di parametri errati
	private void showErrorParametersDialog() {
		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(confAIActivity.this)
		.content(getString(R.string.error_parameters))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok);

		dialogBuilder.show();
	}

//mostro il messaggio nel caso non fossi riuscito ad inviare il messaggio
	private void showSmsNotSentDialog() {
		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(confAIActivity.this)
		.content(getString(R.string.SMSnotSent))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok);

		dialogBuilder.show();
	}

	// mostro il messaggio di non aver ricevuto risposta
	private void showNoSmsReceivedDialog() {
		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(confAIActivity.this)
		.content(getString(R.string.noSMSreceived))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok);

		dialogBuilder.show();
	}

	private void showConfirmSendDialog() {
		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(confAIActivity.this)
		.content(getString(R.string.send_N_message).replace("%S",""+ smsManager.getMessageCount()))
		.positiveText(R.string.ok)
		.negativeText(R.string.cancel)
		.title(R.string.warning)
		.icon(getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				Log.d("TOTAL MESSAGES: ", smsManager.getMessageCount()+" "+ smsManager.toString());
				smsManager.sendAll();

				progressDialog = new ProgressDialog(confAIActivity.this);
				progressDialog.setCancelable(false);
				progressDialog
				.setMessage(getString(R.string.waiting_sms));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();

				waitingForSms = true;

				// stop waiting for the reply after 50 seconds
				if (timer != null) timer.cancel();
				timer = new Timer();

				// The first check runs 50000 ms after sending and then every 50000 ms. For
				// example, if a reply arrives at 30 s, the check at 50 s only clears smsReceived;
				// if nothing else arrives, the check at 100 s ends the wait with the no-reply
				// dialog.
				timer.schedule(new TimerTask() {

					@Override
					public void run() {

						// Timer tasks run on a background thread, so the dialog work is posted to
						// the UI thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (!smsReceived) {
									timer.cancel();
									if (waitingForSms) {
										progressDialog.dismiss();
										waitingForSms = false;
										showNoSmsReceivedDialog();
									}
								} else {
									// A reply did arrive, so the flag is reset and this same check
									// runs again 50 s later.
									smsReceived = false;
								}
							}
						});

					}
				}, 50000L, 50000L);

			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				// Clearing on cancel keeps the unsent request out of the next sendAll.
				smsManager.clear();
			}
		});
		
		 dialogBuilder.show();
	}

	@Override
	public void onBackPressed() {
		// Same navigation as the home button: reopens the I/O screen for this device and closes
		// this one.
		Intent i = new Intent(getApplicationContext(), IOActivity.class);
		i.putExtra("device_id", device.id);
		startActivity(i);
		finish();

		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The extras are read before super.onCreate, and device is needed by the title, the
		// subtitle and every receiver below.
		if (getIntent() != null) {
			DatabaseHelper dbHelper = new DatabaseHelper(
					getApplicationContext());
			device = dbHelper.getDeviceById((long) getIntent().getExtras().getInt(
					"device_id"));
			analogInput = dbHelper.getAnalogInputById(getIntent().getExtras()
					.getInt("analog_input_id"));

			dbHelper.closeDatabase();
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conf_ai);
		getSupportActionBar().setTitle(device.name);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		String lastUpdate = device.lastUpdate;

		// A null or empty last update is shown as the "never" string.
		if (device.lastUpdate == null || device.lastUpdate.equals("") )
			lastUpdate = getString(R.string.never);

		getSupportActionBar().setSubtitle(
				getString(R.string.last_update) + " " + lastUpdate);

		ArrowDrawable drawerArrow = new ArrowDrawable(
				this) {
			@Override
			public boolean isLayoutRtl() {
				return false;
			}
		};

		drawerArrow.setProgress(1f);
		actionBar.setHomeAsUpIndicator(drawerArrow);

		// handling smsResult

		smsResultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					
					// Taken together, the two conditions act only on a not-sent result that
					// carries the current smsId; sent results and results for other ids do
					// nothing.
					if (!intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result")
							.equals("com.selvitra.WEcontrol120.action.sms.sent")
							|| !intent.getExtras().getString("sms_ID").equals(smsId)) {
						if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result")
								.equals("com.selvitra.WEcontrol120.action.sms.not.sent")) {
							if (intent.getExtras().getString("sms_ID")
									.equals(smsId)) {
								showSmsNotSentDialog();
								if (waitingForSms) {
									waitingForSms = false;
									progressDialog.dismiss();
								}
							}
						}
					}
				}
			}
		};

		smsReceivedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					// Matches on the phone number only, not on smsId, so any device-io reply from
					// this device counts as received.
					if (intent.getExtras().getString("phoneNumber")
							.equals(device.phoneNumber)) {
						smsReceived = true;
					}
				}
			}
		};
		
		restartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
                        
                    	// The relaunch happens only while a request is pending. The new instance
                    	// reloads the device from the database, so its subtitle shows the updated
                    	// last-update value.
                    	if (waitingForSms) {
    						
                    		waitingForSms = false;
                    		progressDialog.dismiss();

                    		Intent i = new Intent(getApplicationContext(), confAIActivity.class);
                    		i.putExtra("device_id", device.id);
                    		// Both ids are passed on because onCreate of the new instance reads
                    		// both extras.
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
                if(intent.getExtras() != null) {
                    // Shown whether or not a request is pending; the spinner, if open, stays until
                    // a timeout, a not-sent result or an update-ui broadcast.
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber))
                        showWrongPasswordDialog();
                }
            }
        };
        
      errorParametersReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber))
                        showErrorParametersDialog();
                }
            }
        };

		registerReceiver(smsResultReceiver, smsResultFilter);
		registerReceiver(smsReceivedReceiver, devIoFilter);
		this.registerReceiver(restartReceiver, updateUiFilter);
		registerReceiver(wrongPasswordReceiver, wrongPasswordFilter);
		registerReceiver(errorParametersReceiver, errorParametersFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.mode_heating_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Every receiver registered in onCreate is unregistered here, matching one for one.
		unregisterReceiver(smsResultReceiver);
		unregisterReceiver(smsReceivedReceiver);
		unregisterReceiver(restartReceiver);
		unregisterReceiver(wrongPasswordReceiver);
		unregisterReceiver(errorParametersReceiver);
		// Cancelling the timer stops a scheduled check from touching dialogs after the activity is
		// gone.
		if (timer != null) timer.cancel();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// Up navigation goes to the I/O screen for the same device rather than using the default
		// back behavior.
		case android.R.id.home:
			Intent i = new Intent(getApplicationContext(), IOActivity.class);
			i.putExtra("device_id", device.id);
			startActivity(i);
			finish();
			break;
		case R.id.action_refresh:
			// Builds and confirms the DEVIO request; nothing is sent until the user presses OK.
			sendDevIoRequest();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with activityResumed in onResume, so ForegroundState is told each time this
		// screen leaves or enters the foreground.
		ForegroundState.activityPaused();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ForegroundState.activityResumed();
	}

}
