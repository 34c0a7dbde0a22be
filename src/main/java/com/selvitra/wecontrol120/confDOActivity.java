/*
 * Shows the settings screen for one digital output of a device and lets the user ask that device
 * for a fresh input/output report by SMS. The device and output are loaded from the database using
 * the ids in the launching intent, and the layout holds the form that edits them. A refresh queues
 * a "DEVIO" message, confirms it, sends it and shows a spinner. Five broadcast receivers then
 * watch for the send result, the device's reply, a UI-update signal and error replies. A repeating
 * timer gives up when no reply arrives. Receivers are registered in onCreate and unregistered in
 * onDestroy.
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
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.smsManager.SmsSender;

import java.util.Timer;
import java.util.TimerTask;

public class confDOActivity extends AppCompatActivity {

	private BroadcastReceiver smsResultReceiver;
	private BroadcastReceiver devIoReceiver;
	private BroadcastReceiver updateUiReceiver;
	private BroadcastReceiver wrongPasswordReceiver;
	private BroadcastReceiver errorParametersReceiver;
	/**
	 * True while the spinner is showing; every path that dismisses it checks and clears this
	 * first, so the dialog is dismissed only once.
	 */
	Boolean waitingForSms=false;
	Timer timer;
	/**
	 * Set by devIoReceiver when a reply from this device's number arrives, and cleared by the
	 * timer task each time it finds it set.
	 */
	Boolean smsReceived=false;
	ProgressDialog progressDialog;
	private Device device;
	private SmsSender smsManager = new SmsSender(this);
	private DigitalOutput digitalOutput;
	/**
	 * Four-character id of the last queued request; send-result broadcasts for other ids are
	 * ignored.
	 */
	String smsId="";
	IntentFilter updateUiFilter = new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
  
	IntentFilter devIoFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.dev.io");
	IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
	IntentFilter errorParametersFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
	IntentFilter wrongPasswordFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");
	
	boolean active=false;
	
	/**
	 * Starts each refresh with an empty queue, so the confirmation always counts exactly this one
	 * DEVIO message.
	 */
	private void sendDeviceIoRequest(){
		smsManager.clear();
		smsId=IdGenerator.generate(4);
		String smsText="DEVIO "+smsId;
		smsManager.addMessage(device.phoneNumber, smsText, smsId);
		showSendConfirmation();
	}
	
	private void showWrongPasswordDialog() {
		MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(this);
		alertDialogBuilder.content(getString(R.string.wrong_password))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok)
		.show();
	}
	
	private void showErrorParametersDialog() {
		MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(this);
		alertDialogBuilder.content(getString(R.string.error_parameters))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok)
		.show();
	}
	
	private void showSmsNotSentDialog() {
		MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(this);
		alertDialogBuilder.content(getString(R.string.SMSnotSent))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok)
		.show();
	}
	
	private void showNoSmsReceivedDialog() {
		MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(this);
		alertDialogBuilder.content(getString(R.string.noSMSreceived))
		.title(R.string.error)
		.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
		.positiveText(R.string.ok)
		.show();
	}
	
	private void showSendConfirmation() {
		MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(this);
		// The "%S" marker in the resource text is replaced by the queue size, for example "1"
		// after sendDeviceIoRequest.
		alertDialogBuilder.content(getString(R.string.send_N_message).replace("%S", ""+smsManager.getMessageCount()))
		.positiveText(R.string.ok)
		.negativeText(R.string.cancel)
		.title(R.string.warning)
		.icon(getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				Log.d("TOTAL MESSAGES: ", smsManager.getMessageCount()+" "+smsManager.toString());
				
				// Sending, the spinner and the flag are set up together here; the receivers and
				// the timer only act while waitingForSms is true.
				smsManager.sendAll();
				progressDialog=new ProgressDialog(confDOActivity.this);
				progressDialog.setCancelable(false);				
				progressDialog.setMessage(getString(R.string.waiting_sms));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				waitingForSms=true;
				// After 50 seconds give up waiting for the reply, unless a message from the device arrived meanwhile
				if (timer != null) timer.cancel();
				timer = new Timer();
				// Both delay and period are 50000 ms. At each tick, a reply seen since the last
				// tick only resets smsReceived and the wait goes on for another 50 s; with no
				// reply, the timer stops and the spinner closes. Example: a reply at 30 s means
				// the tick at 50 s clears the flag, and with nothing more the tick at 100 s gives
				// up.
				timer.schedule(
						new TimerTask() {						
							@Override
							public void run() {
								// Timer tasks run on a background thread, so the dialog work is
								// moved to the UI thread.
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(!smsReceived){
											timer.cancel();
											if(waitingForSms){
												progressDialog.dismiss();
												waitingForSms=false;
												showNoSmsReceivedDialog();
											}
										}else{
											smsReceived=false;
										}										
									}
								});								
							}
						},50000,50000);
			}
			@Override
			public void onNegative(MaterialDialog dialog) {
				// Cancelling empties the queue, so the unsent request cannot go out with a later
				// sendAll.
				smsManager.clear();
			}
		});	
		alertDialogBuilder.show();
	}

	@Override
	public void onBackPressed() {
		// Back and the home arrow both return to the device's IOActivity and finish this screen,
		// so it is not left on the back stack.
		Intent intent = new Intent(getApplicationContext(), IOActivity.class);
		    intent.putExtra("device_id", device.id);
		    startActivity(intent);
		    finish();
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The device and output are loaded before super.onCreate because the action bar setup
		// below reads device.name and device.lastUpdate. A missing extra reads as id 0.
		if (getIntent()!=null) {
			DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
			
			device = databaseHelper.getDeviceById(getIntent().getExtras().getInt("device_id"));
			digitalOutput = databaseHelper.getDigitalOutputById(getIntent().getExtras().getInt("digital_output_id"));
			databaseHelper.closeDatabase();
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conf_do);

		getSupportActionBar().setTitle(device.name);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		String lastUpdate=device.lastUpdate;
		// An empty or null lastUpdate shows the "never" text in the subtitle instead of a blank.
		if (device.lastUpdate==null || device.lastUpdate.equals("")) {
			lastUpdate=getString(R.string.never);
		}	
		getSupportActionBar().setSubtitle(getString(R.string.last_update)+" "+lastUpdate);

		ArrowDrawable drawerArrow = new ArrowDrawable(this) {
			@Override
			public boolean isLayoutRtl() {
				return false;
			}
		};
		// The progress is fixed at its end value and isLayoutRtl always returns false, so the up
		// indicator keeps one state whatever the layout direction.
		drawerArrow.setProgress(1.0f);

		actionBar.setHomeAsUpIndicator(drawerArrow);

		smsResultReceiver=new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras()!=null) {
					// A result counts only when its sms_ID matches smsId. A successful send does
					// nothing here because the spinner must stay up until the device answers.
					if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")&& intent.getExtras().getString("sms_ID").equals(smsId)) {
						// sent: keep waiting for the device's reply
					}else if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent") && intent.getExtras().getString("sms_ID").equals(smsId)) {
						// A failed send ends the wait at once. Any running timer keeps ticking but
						// finds waitingForSms false and shows nothing.
						showSmsNotSentDialog();
						if (waitingForSms) {
							waitingForSms=false;
							progressDialog.dismiss();
						}
					}
				}
			}
		};
		
		devIoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getExtras() != null){
					// This receiver only records that a reply came in; the timer reads the flag,
					// and the spinner is closed by updateUiReceiver.
					if(intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)){
						smsReceived = true;
						}
					}
				}		
		};
		

		updateUiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras()!=null) {
					if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
						// On the update signal for this device's number, the activity relaunches
						// itself with the same two ids, so onCreate reloads the device and output
						// from the database.
						if (waitingForSms) {
							waitingForSms = false;
							progressDialog.dismiss();
							intent = new Intent(getApplicationContext(), confDOActivity.class);
						    intent.putExtra("device_id", device.id);
						    intent.putExtra("digital_output_id", digitalOutput.id);
						    startActivity(intent);
						    finish();
						}						
					}
				}
			}		
		};

		wrongPasswordReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras()!=null) {
					// The error dialog appears over any running spinner; the wait goes on until
					// the timer gives up.
					if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
						showWrongPasswordDialog();					
					}
				}
			}		
		};
		errorParametersReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras()!=null) {
					if (intent.getExtras().getString("phoneNumber").equals(device.phoneNumber)) {
						showErrorParametersDialog();						
					}
				}
			}		
		};
		
		// Each receiver is created above before it is registered here, since the broadcasts can
		// arrive as soon as registration ends.
		registerReceiver(smsResultReceiver, smsResultFilter);
		registerReceiver(devIoReceiver, devIoFilter);
		registerReceiver(updateUiReceiver, updateUiFilter);
		registerReceiver(wrongPasswordReceiver, wrongPasswordFilter);
		registerReceiver(errorParametersReceiver, errorParametersFilter);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mode_heating_menu, menu);                
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();

		unregisterReceiver(smsResultReceiver);
		unregisterReceiver(devIoReceiver);
		unregisterReceiver(updateUiReceiver);
		unregisterReceiver(wrongPasswordReceiver);
		unregisterReceiver(errorParametersReceiver);
		// Cancelling stops a pending tick from running runOnUiThread against a finished activity.
		if (timer != null) timer.cancel();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=true;
		switch (item.getItemId()) {
		// Refresh is the only menu action that sends a message from this screen.
		case R.id.action_refresh:
			sendDeviceIoRequest();			
			break;
		case android.R.id.home:
			Intent intent = new Intent(getApplicationContext(), IOActivity.class);
		    intent.putExtra("device_id", device.id);
		    startActivity(intent);
		    finish();
			break;
		default:
			handled= super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The pause and resume calls report to the shared ForegroundState whether this screen is
		// in the foreground.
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
