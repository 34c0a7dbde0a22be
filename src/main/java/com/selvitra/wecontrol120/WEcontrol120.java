package com.selvitra.wecontrol120;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.selvitra.wecontrol120.util.ForegroundState;
import com.selvitra.wecontrol120.smsManager.WE120smsReceiver;
import com.selvitra.wecontrol120.smsManager.WE120smsSender;

/**
 * Launcher activity: it starts the SMS services if they are not running, then hands control to
 * DevicesActivity and finishes.
 */
public class WEcontrol120 extends Activity {
	
    private boolean isServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service, so a running service is never missed
	    // because of a result limit.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/* This filter can filter the received intents by action name, data type, category, data scheme... */
	IntentFilter resultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
			
    /* When an intent received from a BroadcastReceiver is matched by a filter, the result of the
     *  SMS sending process is notified to the user with a Toast message */
					
    private BroadcastReceiver resultReceiver;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Creates the receiver that shows the result of the SMS sending process
		
		resultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				if(intent.getExtras()==null)
					return;
				
				if(intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")) {
					Toast.makeText(getBaseContext(), R.string.SMSsent, Toast.LENGTH_SHORT).show();
				}
				else
					Toast.makeText(getBaseContext(), R.string.SMSnotSent, Toast.LENGTH_SHORT).show();
			}
		};				
		// Registered before finish() is called below; it is unregistered in onDestroy, which runs
		// once the finished activity is destroyed.
		registerReceiver(resultReceiver, resultFilter);
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_we_control_110);
		
		/* SMS receiver */
		if(!isServiceRunning(WE120smsReceiver.class))
			startService(new Intent(this, WE120smsReceiver.class));
		
		/* SMS sender */
		if(!isServiceRunning(WE120smsSender.class))
			startService(new Intent(this, WE120smsSender.class));
			
		Intent intent = new Intent(getApplicationContext(), DevicesActivity.class);
    	startActivity(intent);
		finish();      
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(resultReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    public void onPause() {
    	// ForegroundState is told about pause and resume so other code can tell whether this
    	// activity is in the foreground.
    	ForegroundState.activityPaused();
        super.onPause();
    }
    
    @Override
    public void onResume() {
    	ForegroundState.activityResumed();
        super.onResume();
    }
}
