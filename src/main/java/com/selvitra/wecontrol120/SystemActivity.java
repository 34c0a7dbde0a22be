/*
 * Shows one device's system screen, loads that device from the database by the launching intent's
 * "device_id" extra, and lets the user refresh its state over SMS. A refresh queues a settings
 * request and a signal query, asks for confirmation, sends both, then shows a spinner while a
 * repeating timer waits for replies. Six broadcast receivers are registered in onCreate and
 * unregistered in onDestroy; they match replies to this device's phone number or to the current
 * smsId. These receivers and the timer share the waitingForReply, replyReceived and replyCount
 * fields. Items in the navigation drawer open sibling screens for the same device and finish this
 * one.
 */
package com.selvitra.wecontrol120;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drawer.arrow.ArrowDrawable;
import com.drawer.arrow.DrawerToggle;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.selvitra.wecontrol120.util.ForegroundState;
import com.selvitra.wecontrol120.util.IdGenerator;

import java.util.Timer;
import java.util.TimerTask;

public class SystemActivity extends AppCompatActivity {


	/**
	 * True from the moment the messages are sent until a second reply, a send failure or a timeout
	 * ends the wait; the receivers and the timer check it so that only the first of these ends the
	 * wait and dismisses the progress dialog.
	 */
	Boolean waitingForReply = false;
	Timer timer;
	/**
	 * Set by the settings and signal receivers and cleared by the next timer tick, which then
	 * waits another interval instead of timing out.
	 */
	Boolean replyReceived = false;
	ProgressDialog progressDialog;
	/**
	 * Tags both queued messages of one refresh, so a send-result broadcast carrying any other id
	 * is ignored.
	 */
	String smsId = "";
	/**
	 * Counts update-UI broadcasts from this device's number since the last refresh; two of them
	 * complete a refresh.
	 */
	int replyCount = 0;

	Device device;

	IntentFilter updateUiFilter = new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
	IntentFilter settingsFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.dev.settings");
	IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
	IntentFilter errorParamsFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
	IntentFilter wrongPasswordFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");
	IntentFilter signalFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.signal");
	boolean pendingFlag = false;

	private BroadcastReceiver updateUiReceiver;
	private BroadcastReceiver smsResultReceiver;
	private BroadcastReceiver settingsReceiver;
	private BroadcastReceiver wrongPasswordReceiver;
	private BroadcastReceiver errorParamsReceiver;
	private BroadcastReceiver signalReceiver;

	/**
	 * Built during field initialisation with this activity as its context, so it exists before
	 * onCreate runs.
	 */
	private SmsSender smsQueue = new SmsSender(this);

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private DrawerToggle drawerToggle;
	private CharSequence originalTitle;
	private CharSequence currentTitle;

	/**
	 * Clears the queue first so that messages left over from an earlier, cancelled confirmation
	 * are not sent again; both new messages carry the same smsId.
	 */
	private void requestDeviceStatus() {


		smsQueue.clear();
		smsId = IdGenerator.generate(4);
		String message = "DEVSETTINGS " + smsId;
		smsQueue.addMessage(device.phoneNumber, message, smsId);
		String signalMessage = "";
		// A language of 0 selects "SEGNALE"; any other value selects "SIGNAL".
		if (device.language == 0)
			signalMessage = "SEGNALE";
		else signalMessage = "SIGNAL";
		smsQueue.addMessage(device.phoneNumber, signalMessage, smsId);
		// Reset here so that replies from a previous refresh don't count toward this one.
		replyCount = 0;
		// Nothing is sent until the user confirms in this dialog.
		showSendConfirmation();

	}



	/**
	 * Each of these four error dialogs is built and shown at once and differs only in its message
	 * text.
	 */
	private void showWrongPasswordDialog()  {

		new MaterialDialog.Builder(this)
				.content(getString(R.string.wrong_password))
				.title(R.string.error)
				.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
				.positiveText(R.string.ok).show();
	}

	private void showErrorParamsDialog()  {

		new MaterialDialog.Builder(this)
				.content(getString(R.string.error_parameters))
				.title(R.string.error)
				.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
				.positiveText(R.string.ok).show();
	}

	private void showSmsNotSentDialog()  {

		new MaterialDialog.Builder(this)
				.content(getString(R.string.SMSnotSent))
				.title(R.string.error)
				.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
				.positiveText(R.string.ok).show();
	}

	private void showNoSmsReceivedDialog()  {

		new MaterialDialog.Builder(this)
				.content(getString(R.string.noSMSreceived))
				.title(R.string.error)
				.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
				.positiveText(R.string.ok).show();
	}

	private void showSendConfirmation()  {

		MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
		// Swaps the literal "%S" in the string resource for the queue size; after
		// requestDeviceStatus the size is 2, so the text shows 2.
		dialog.content(getString(R.string.send_N_message).replace("%S", smsQueue.getMessageCount() + ""))
				.positiveText(R.string.ok).negativeText(R.string.cancel)
				.title(R.string.warning)
				.icon(getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
				.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog materialDialog) {
						Log.d("TOTAL MESSAGES: ", smsQueue.getMessageCount() + " " + smsQueue.toString());
						smsQueue.sendAll();
						progressDialog = new ProgressDialog(SystemActivity.this);
						// Not cancelable, so only a timeout, a send failure or the second reply
						// can close the spinner.
						progressDialog.setCancelable(false);
						progressDialog.setMessage(getString(R.string.waiting_sms));
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.show();
						waitingForReply = true;
						// Cancels any earlier timer so that two timeout timers never run at the
						// same time.
						if (timer != null) timer.cancel();
						timer = new Timer();
						// A check every 50000 ms after sending. The TimerTask runs on the
						// Timer's own thread, so all field access and dialog work is handed to the
						// UI thread via runOnUiThread.
						timer.schedule(new TimerTask() {
							public void run()
							{
								/* This is the method that implements the WaitingForReply timeout */
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										if (replyReceived) {
											// A reply that arrived clears the flag and earns
											// another 50 s before the next check.
											replyReceived = false;
										} else  if (waitingForReply) {
											progressDialog.dismiss();
											waitingForReply = false;
											// The error dialog appears only while ForegroundState
											// reports the activity as visible; onResume and
											// onPause keep that state current.
											if (ForegroundState.isActivityVisible())
												showNoSmsReceivedDialog();
										}
										// Stops further ticks once the wait has ended, whether it
										// ended here or in a receiver between ticks. Example: a
										// settings reply at 30 s sets replyReceived, and the 50 s
										// tick only clears it; with no more replies, the 100 s
										// tick dismisses the spinner and cancels the timer.
										if (!waitingForReply) timer.cancel();
									}
								});
							}

						}, 50000, 50000);
					}
					@Override
					public void onNegative(MaterialDialog materialDialog) {
						// Cancelling drops the queued messages, and no spinner or timer is
						// started.
						smsQueue.clear();
					}
				});
		dialog.show();
	}

	/**
	 * Back goes to the device list instead of the previous screen, and this activity finishes.
	 */
	public void onBackPressed() {
		Intent nextActivity = new Intent(getApplicationContext(), DevicesActivity.class);
		startActivity(nextActivity);
		finish();
		super.onBackPressed();
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			navigateTo(position);
		}

		/**
		 * Positions 0 and 5 both open SettingsActivity, and every target except the device list
		 * gets device.id as "device_id". Any other position only updates the checked item and
		 * closes the drawer, which also happens after the activity has finished.
		 */
		private void navigateTo(int position) {
			switch(position) {
				case 0:			//Settings
					Intent nextActivity = new Intent(getApplicationContext(), SettingsActivity.class);
					nextActivity.putExtra("device_id", device.id);
					startActivity(nextActivity);
					finish();
					break;
				case 1:			//Devices
					nextActivity = new Intent(getApplicationContext(), DevicesActivity.class);
					startActivity(nextActivity);
					finish();
					break;
				case 2:			//I/O
					nextActivity = new Intent(getApplicationContext(), IOActivity.class);
					nextActivity.putExtra("device_id", device.id);
					startActivity(nextActivity);
					finish();
					break;
				case 3:			//Users
					nextActivity = new Intent(getApplicationContext(), UsersActivity.class);
					nextActivity.putExtra("device_id", device.id);
					startActivity(nextActivity);
					finish();
					break;
				case 4:			//Expansions
					nextActivity = new Intent(getApplicationContext(), ExpansionsActivity.class);
					nextActivity.putExtra("device_id", device.id);
					startActivity(nextActivity);
					finish();
					break;
				case 5:
					nextActivity = new Intent(getApplicationContext(), SettingsActivity.class);
					nextActivity.putExtra("device_id", device.id);
					startActivity(nextActivity);
					finish();
					break;

				default:
					break;
			}

			// update selected item, then close the drawer
			drawerList.setItemChecked(position, true);
			drawerLayout.closeDrawer(drawerList);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		drawerToggle.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent must carry a "device_id" extra for a stored device, because the code below
		// uses device without a null check.
		if (getIntent() != null) {
			DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
			device = databaseHelper.getDeviceById(getIntent().getExtras().getInt("device_id"));
			databaseHelper.close();
		}

		setContentView(R.layout.activity_system);

		this.getSupportActionBar().setTitle(device.name);

		String lastUpdateString = device.lastUpdate;
		// A missing or empty last-update value is shown as the "never" string.
		if ((device.lastUpdate == null) || (device.lastUpdate.equals("")))
			lastUpdateString = getString(R.string.never);
		this.getSupportActionBar().setSubtitle(getString(R.string.last_update) + " " + lastUpdateString);

		// The arrow indicator always reports left-to-right layout, whatever the locale.
		ArrowDrawable drawerIndicator = new ArrowDrawable(this) {
			@Override
			public boolean isLayoutRtl() {
				return false;
			}};

		originalTitle = device.name;
		currentTitle = originalTitle;
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		drawerList = (ListView)findViewById(R.id.left_drawer);
		drawerList.setAdapter(new MenuAdapter(this.getApplicationContext(),
				device, 0));
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setIcon(drawerIndicator);
		this.getSupportActionBar().setHomeAsUpIndicator(drawerIndicator);

		drawerToggle = new DrawerToggle(
				this,                  /* host Activity */
				drawerLayout,         /* DrawerLayout object */
				drawerIndicator,
				R.string.drawer_open,  /* "open drawer" description */
				R.string.drawer_close  /* "close drawer" description */
		) {

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				// Both the closed and the opened callbacks restore the same title, and
				// invalidateOptionsMenu makes the menu be prepared again.
				SystemActivity.this.getSupportActionBar().setTitle(currentTitle);
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				SystemActivity.this.getSupportActionBar().setTitle(currentTitle);
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}
		};

		// Set the drawer toggle as the DrawerListener
		drawerLayout.setDrawerListener(drawerToggle);

		smsResultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A successful send needs no action. A failed send with the current smsId shows an
				// error and ends the wait; the timer then cancels itself on its next tick because
				// waitingForReply is false.
				if ((intent.getExtras() != null) ) {
					if ( (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")) &&
							(intent.getExtras().getString("sms_ID").equals(smsId)) ) {
						// sent: nothing to do here
					}
					else if ( (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent")) &&
							(intent.getExtras().getString("sms_ID").equals(smsId)) ) {
						showSmsNotSentDialog();
						if (waitingForReply) {
							waitingForReply = false;
							progressDialog.dismiss();

						}
					}
				}
			}
		};

		settingsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A reply counts only when its "phoneNumber" extra equals the device's stored
				// number exactly.
				if ((intent.getExtras() != null) && (intent.getExtras().getString(
						"phoneNumber").equals(device.phoneNumber))) {
					replyReceived = true;
				}
			}
		};

		signalReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ((intent.getExtras() != null) && (intent.getExtras().getString(
						"phoneNumber").equals(device.phoneNumber))) {
					replyReceived = true;
				}
			}
		};

		updateUiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ((intent.getExtras() != null) && (intent.getExtras().getString(
						"phoneNumber").equals(device.phoneNumber))) {

					// One broadcast is expected for each of the two queued messages: the first
					// raises the count to 1 and does nothing else, and the second reaches 2 and,
					// if the wait is still open, restarts this activity with the same id so it
					// reloads the updated device from the database.
					replyCount += 1;
					if (replyCount >= 2) {
						if (waitingForReply) {
							waitingForReply = false;
							progressDialog.dismiss();
							Intent nextActivity = new Intent(getApplicationContext(), SystemActivity.class);
							nextActivity.putExtra("device_id", device.id);
							startActivity(nextActivity);
							finish();
						}
					}
				}
			}
		};

		wrongPasswordReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ((intent.getExtras() != null) && (intent.getExtras().getString(
						"phoneNumber").equals(device.phoneNumber))) {
					showWrongPasswordDialog();
				}
			}
		};

		errorParamsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ((intent.getExtras() != null) && (intent.getExtras().getString(
						"phoneNumber").equals(device.phoneNumber))) {
					showErrorParamsDialog();
				}
			}
		};

		// Registered in onCreate and unregistered in onDestroy, so the receivers keep firing while
		// the activity is paused.
		registerReceiver(smsResultReceiver, smsResultFilter);
		registerReceiver(settingsReceiver, settingsFilter);
		registerReceiver(updateUiReceiver, updateUiFilter);
		registerReceiver(wrongPasswordReceiver, wrongPasswordFilter);
		registerReceiver(errorParamsReceiver, errorParamsFilter);
		registerReceiver(signalReceiver, signalFilter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mode_heating_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(smsResultReceiver);
		unregisterReceiver(settingsReceiver);
		unregisterReceiver(updateUiReceiver);
		unregisterReceiver(wrongPasswordReceiver);
		unregisterReceiver(errorParamsReceiver);
		unregisterReceiver(signalReceiver);
		// Cancels any pending timeout so that its ticks no longer run against a destroyed
		// activity.
		if (timer != null) timer.cancel();

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Activate the navigation drawer toggle
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

		switch (item.getItemId()) {
			case R.id.action_refresh:



				// Starts a refresh, which first asks the user to confirm sending the messages.
				requestDeviceStatus();

				return true;
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marks the activity as not visible so that a timeout does not pop up a dialog while it is
		// in the background.
		ForegroundState.activityPaused();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the activity as visible again, which lets the timeout show its error dialog.
		ForegroundState.activityResumed();
	}


}
