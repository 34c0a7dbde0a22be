/*
 * Users screen for one device, with an SMS round trip to refresh that device's user list. The
 * device is loaded from the device_id extra and shown in the action bar. A navigation drawer moves
 * to the device's other screens, finishing this one. Refresh queues a "DEVUSERS" SMS and asks for
 * confirmation, then shows a waiting spinner and starts a repeating 50-second timeout. Five
 * receivers, registered in onCreate and unregistered in onDestroy, handle replies from the
 * device's number: a users reply postpones the timeout, a UI update reloads the screen, and error,
 * wrong-password and send-failure broadcasts show dialogs.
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
import com.selvitra.wecontrol120.util.ForegroundState;
import com.selvitra.wecontrol120.util.IdGenerator;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.smsManager.SmsSender;

import java.util.Timer;
import java.util.TimerTask;

public class UsersActivity extends AppCompatActivity {
	private BroadcastReceiver replyReceiver;
	private BroadcastReceiver updateReceiver;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private Device device;
	private BroadcastReceiver smsResultReceiver;
	private DrawerToggle drawerToggle;
	private CharSequence title;
	private CharSequence subtitle;
	
	ProgressDialog progressDialog;
	/**
	 * waiting is true while the spinner is up. replyReceived is set by replyReceiver and read and
	 * cleared by the timeout task on each tick.
	 */
	Boolean waiting=false, replyReceived=false;
	/**
	 * Only one timer runs at a time: it is cancelled before a new one starts, on timeout and in
	 * onDestroy.
	 */
	Timer timer;
	/**
	 * Id of the last queued DEVUSERS message, matched against "sms_ID" in send-result broadcasts.
	 */
	String smsId="";
	
	IntentFilter updateFilter=new IntentFilter("com.selvitra.WEcontrol120.action.update.ui");
	IntentFilter usersFilter=new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.dev.users");
	IntentFilter resultFilter=new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
	private BroadcastReceiver wrongPasswordReceiver;
	private BroadcastReceiver errorParamsReceiver;
	IntentFilter errorParamsFilter=new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
	IntentFilter wrongPasswordFilter=new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.wrong.password");
	boolean active=false;

	/**
	 * Created at field initialization with this activity as its context; requestUsers and the
	 * confirmation dialog share its queue.
	 */
	private SmsSender smsManager=new SmsSender(this);
	
	private class DrawerItemListener implements ListView.OnItemClickListener{
		
		private void openScreen(int position){		
			// Positions 0 and 5 both open SettingsActivity. 1 opens DevicesActivity without a
			// device_id, 2 opens IOActivity, 4 ExpansionsActivity and 6 SystemActivity. Every
			// launch finishes this activity. Position 3 starts nothing, so this screen stays.
			switch(position){
			case 1: 
				Intent devices=new Intent(getApplicationContext(), DevicesActivity.class);
				startActivity(devices);
				finish();
				break;
			case 2:
				Intent io=new Intent(getApplicationContext(), IOActivity.class);
				io.putExtra("device_id", device.id);				
				startActivity(io);
				finish();
				break;
			case 0:			
				Intent internalSettings=new Intent(getApplicationContext(), SettingsActivity.class);
				internalSettings.putExtra("device_id", device.id);				
				startActivity(internalSettings);
				finish();
				break;
			case 5:
				Intent settings=new Intent(getApplicationContext(), SettingsActivity.class);
				settings.putExtra("device_id", device.id);				
				startActivity(settings);
				finish();
				break;
			case 4:
				Intent expansions=new Intent(getApplicationContext(), ExpansionsActivity.class);
				expansions.putExtra("device_id", device.id);				
				startActivity(expansions);
				finish();
				break;
			case 6:	
				Intent system=new Intent(getApplicationContext(), SystemActivity.class);
				system.putExtra("device_id", device.id);				
				startActivity(system);
				finish();
				break;
			case 3:	
				break;
			}	
			// Runs for every position, including 3: the row is marked checked and the drawer is
			// closed.
			drawerList.setItemChecked(position, true);
			drawerLayout.closeDrawer(drawerList);				
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			openScreen(position);
		}		
	}
	
	/**
	 * The generated id goes both in the SMS text and as the queue id, so result broadcasts can be
	 * matched to this request through smsId.
	 */
	private void requestUsers(){
		smsManager.clear();
		smsId=IdGenerator.generate(4);
		String message="DEVUSERS "+smsId;
		smsManager.addMessage(device.phoneNumber, message, smsId);
		showSendConfirmation();
	}
	
	private void showWrongPasswordDialog() {
		new MaterialDialog.Builder(this)
				.content(getString(R.string.wrong_password))
				.title(R.string.error)
				.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
				.positiveText(R.string.ok)
				.show();
	}
	
	private void showErrorParamsDialog() {
		new MaterialDialog.Builder(this)
				.content(getString(R.string.error_parameters))
				.title(R.string.error)
				.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
				.positiveText(R.string.ok)
				.show();
	}
	
	private void showSmsNotSentDialog() {
		MaterialDialog.Builder builder=new MaterialDialog.Builder(this);
		builder.content(getString(R.string.SMSnotSent)).title(R.string.error)
				.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp)).positiveText(R.string.ok);
		builder.show();
	}
	
	private void showNoSmsDialog() {
		MaterialDialog.Builder builder=new MaterialDialog.Builder(this);
		builder.content(getString(R.string.noSMSreceived)).title(R.string.error)
				.icon(getResources().getDrawable(R.drawable.ic_error_red_24dp)).positiveText(R.string.ok);
		builder.show();
	}
	
	/**
	 * The queued count replaces "%S" in the string resource. OK sends everything, shows a spinner
	 * that cannot be cancelled and starts the timeout. Cancel empties the queue. Unlike the
	 * fragment's version, this dialog can be cancelled.
	 */
	private void showSendConfirmation() {
		MaterialDialog.Builder builder=new MaterialDialog.Builder(this);
		builder.content(getString(R.string.send_N_message).replace("%S", smsManager.getMessageCount()+""))
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.title(R.string.warning)
				.icon(getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						Log.d("TOTAL MESSAGES: ", smsManager.getMessageCount()+" "+smsManager.toString());
						smsManager.sendAll();
						progressDialog=new ProgressDialog(UsersActivity.this);
						progressDialog.setCancelable(false);
						progressDialog.setMessage(getString(R.string.waiting_sms));
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.show();
						waiting=true;
					
						// A second refresh replaces any running timeout instead of stacking
						// another timer.
						if (timer != null) timer.cancel();
						timer = new Timer();
						// The first check runs 50000 ms after sending and then every 50000 ms. If
						// no reply was flagged since the last check, the wait ends. If one was
						// flagged, the flag is cleared and the check repeats at 100 s, and so on.
						// Each reply therefore extends the wait by up to one period.
						timer.schedule(new TimerTask() {
			
							@Override
							public void run() {
								// The check runs on the UI thread because it dismisses the spinner
								// and may show a dialog.
								runOnUiThread(new Runnable() {
			
									@Override
									public void run() {
										if(!replyReceived){								
											timer.cancel();
											if(waiting){
												progressDialog.dismiss();
												waiting=false;
												// The "no SMS received" dialog appears only if
												// ForegroundState reports an activity as visible.
												// The spinner is still dismissed either way.
												if(ForegroundState.isActivityVisible())
													showNoSmsDialog();
											}	//TIMEOUT
										}else{
											replyReceived=false;
										}
									}
								});
							}
						}, 50000, 50000);	
					}	//AFTER CLICKING OK

					@Override
					public void onNegative(MaterialDialog dialog) {
						smsManager.clear();
					}
				});
		builder.show();
	}

	@Override
	public void onBackPressed() {
		// Back always returns to DevicesActivity and finishes this screen.
		Intent devices=new Intent(getApplicationContext(), DevicesActivity.class);
		startActivity(devices);
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The drawer toggle must see configuration changes to keep its indicator in step.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the int device_id extra and loads the device row once; the rest of onCreate relies
		// on device being set.
		if(getIntent()!=null){
			Bundle extras=getIntent().getExtras();
			int deviceId=extras.getInt("device_id");

			DatabaseHelper databaseHelper=new DatabaseHelper(getApplicationContext());
			device=databaseHelper.getDeviceById(deviceId);
			databaseHelper.closeDatabase();
		}
		
		setContentView(R.layout.activity_users);
		
		getSupportActionBar().setTitle(device.name);
		String date=device.lastUpdate;
		
		// A missing or empty lastUpdate is shown as the localized "never" text.
		if(device.lastUpdate==null || device.lastUpdate.equals("")){
			date=getString(R.string.never);
		}

		getSupportActionBar().setSubtitle(getString(R.string.last_update)+" "
				+ date);
		
		ArrowDrawable ham = new ArrowDrawable(this) {
			@Override
			public boolean isLayoutRtl() {
				return false;
			}
		};

		// Both fields hold the device name, and the drawer callbacks below set the action bar
		// title to it on open and close.
		subtitle=title=device.name;

		drawerLayout=(DrawerLayout)findViewById(R.id.drawer_layout);
		drawerList=(ListView)findViewById(R.id.left_drawer);
		// The drawer list gets a MenuAdapter built for this device with a third argument of 0;
		// clicks go to DrawerItemListener.
		MenuAdapter adapter=new MenuAdapter(getApplicationContext(), device, 0);
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(new DrawerItemListener());
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(ham);
		getSupportActionBar().setHomeAsUpIndicator(ham);
		
		// On each open and close, the title is reset to the device name and the options menu is
		// rebuilt.
		drawerToggle=new DrawerToggle(this, drawerLayout, ham, R.string.drawer_open, R.string.drawer_close){
			@Override
			public void onDrawerOpened(View drawerView) {
				UsersActivity.this.getSupportActionBar().setTitle(subtitle);
				super.onDrawerOpened(drawerView);
				UsersActivity.this.invalidateOptionsMenu();
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				UsersActivity.this.getSupportActionBar().setTitle(subtitle);
				super.onDrawerClosed(drawerView);
				UsersActivity.this.invalidateOptionsMenu();
			}			
		};
		
		drawerLayout.setDrawerListener(drawerToggle);
		
		smsResultReceiver=new BroadcastReceiver() {
		
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getExtras()!=null){					
					// A "sent" result changes nothing; the spinner stays up until the reply, an
					// update or the timeout.
					if(intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")){
						if(intent.getExtras().getString("sms_ID").equals(smsId)){					
						}
					}else if(intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent")){
						// A "not sent" result for this request shows an error and dismisses the
						// spinner if it is still up.
						if(intent.getExtras().getString("sms_ID").equals(smsId)){
							showSmsNotSentDialog();
							if(waiting){
								waiting=false;
								progressDialog.dismiss();
							}
						}						
					}	//smsNotSent
				}
			}
			
		};
		
		// Any users broadcast from this device's number only sets the flag that postpones the next
		// timeout check.
		replyReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getExtras()!=null){					
					if(intent.getExtras().getString("phoneNumber").equals(
							device.phoneNumber)){
						replyReceived=true;
					}
				}
			}
		};
		
		// An update broadcast from this device's number, while waiting, ends the wait and
		// relaunches this activity for the same device, so the list is reread from the database.
		updateReceiver=new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getExtras()!=null){					
					if(intent.getExtras().getString("phoneNumber").equals(
							device.phoneNumber)){
						if(waiting){
							waiting=false;
							progressDialog.dismiss();	//DISMISS WAITING UI
							
							Intent i=new Intent(getApplicationContext(), UsersActivity.class);
							i.putExtra("device_id", device.id);				
							startActivity(i);
							finish();
						}
					}
				}
			}
		};

		// Shown for any wrong-password broadcast from this device's number, whether or not a
		// request is pending.
		wrongPasswordReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getExtras()!=null){					
					if(intent.getExtras().getString("phoneNumber").equals(
							device.phoneNumber)){
						showWrongPasswordDialog();
					}
				}
			}
		};
		
		// Shown for any error-parameters broadcast from this device's number, whether or not a
		// request is pending.
		errorParamsReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getExtras()!=null){					
					if(intent.getExtras().getString("phoneNumber").equals(
							device.phoneNumber)){
						showErrorParamsDialog();
					}
				}
			}
		};
		
	
			// Registered here rather than in onResume, so replies are still handled while the
			// activity is in the background. The matching unregistrations are in onDestroy.
			registerReceiver(smsResultReceiver, resultFilter);
			registerReceiver(replyReceiver, usersFilter);
			registerReceiver(updateReceiver, updateFilter);		
			registerReceiver(wrongPasswordReceiver, wrongPasswordFilter);
			registerReceiver(errorParamsReceiver, errorParamsFilter);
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
		unregisterReceiver(replyReceiver);
		unregisterReceiver(updateReceiver);
		unregisterReceiver(wrongPasswordReceiver);
		unregisterReceiver(errorParamsReceiver);
		// Stops the timeout so its task cannot touch the spinner after the activity is gone.
		if (timer != null) timer.cancel();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle gets first chance at the home button; only other items reach the
		// switch.
		if(drawerToggle.onOptionsItemSelected(item)){
			return true;
		}
		
		switch(item.getItemId()){
			// Refresh starts the DEVUSERS request and confirmation flow; the item is then reported
			// as handled.
			case R.id.action_refresh:
				requestUsers();
				break;
			default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with activityResumed in onResume; the timeout task reads this state before
		// showing its dialog.
		ForegroundState.activityPaused();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's restored open or closed state once creation
		// has finished.
		drawerToggle.syncState();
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
