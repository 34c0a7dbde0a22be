/*
 * Screen for editing a device. It sets up its layout and a titled action bar with a back arrow,
 * and sends both the system back key and the action-bar home item back to DevicesActivity,
 * finishing itself so the two screens replace each other rather than stack. Pause and resume are
 * reported to ForegroundState as on the grid.
 */
package com.selvitra.wecontrol120;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.drawer.arrow.ArrowDrawable;
import com.selvitra.wecontrol120.util.ForegroundState;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Screen for Edit Device
 */
public class EditDeviceActivity extends AppCompatActivity {

	/**
	 * A java.util.logging handler whose methods all do nothing, so any record published to it is
	 * discarded.
	 */
	public Handler logHandler = new Handler() {
		@Override
		public void close()
		{    	
		}
		@Override
		public void flush()
		{     
		}
		@Override
		public void publish(LogRecord logRecord)
		{     
		}
	};

	/**
	 * DevicesActivity is started again because it finishes itself when it opens this screen.
	 */
	@Override public void onBackPressed() {
		startActivity(new Intent(getApplicationContext(), DevicesActivity.class));
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_device);	

		getSupportActionBar().setTitle(getString(R.string.title_activity_edit_device));
		ActionBar actionBar = getSupportActionBar();  
		actionBar.setDisplayHomeAsUpEnabled(true);       

		ArrowDrawable back = 
				new ArrowDrawable(this) {

			@Override
			public boolean isLayoutRtl() {      	
				return false;
			}

		};

		// The drawable is set to progress 1 and reports a left-to-right layout whatever the system
		// direction.
		back.setProgress(1);
		actionBar.setHomeAsUpIndicator(back);   	
	}   

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}   

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {    
		boolean result = false;

		switch (item.getItemId()) {
		// The home item mirrors onBackPressed: reopen the grid and finish.
		case android.R.id.home:
			startActivity(new Intent(getApplicationContext(), DevicesActivity.class));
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
	protected void onPause() {
		super.onPause();  
		ForegroundState.activityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();  
		ForegroundState.activityResumed();   	
	}   	
}
