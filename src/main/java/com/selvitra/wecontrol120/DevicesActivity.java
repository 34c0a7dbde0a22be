/*
 * Main device-grid screen. It loads all devices from DatabaseHelper into the devices list, appends
 * a placeholder entry as the last item, and shows them through DeviceAdapter in a GridView.
 * Tapping a stored device opens IOActivity with its id. Tapping the placeholder starts a chain of
 * dialogs (language, admin question, optional password, then name, phone and color) that fills
 * currentDevice and ends in createDevice, which stores it with default inputs, outputs and ports.
 * Long-pressing a device records selectedPosition, which the nested DeviceActionDialog and
 * DeleteDeviceDialog read back through the activity. The list is reloaded, with a fresh
 * placeholder, after every create and on every resume.
 */
package com.selvitra.wecontrol120;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.selvitra.wecontrol120.util.DisplayUtils;
import com.selvitra.wecontrol120.util.ForegroundState;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.b.Port;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

/**
 * Main screen. Grid of devices
 */
public class DevicesActivity extends AppCompatActivity {

	GridView gridView;
	/**
	 * Created once, and it reads the devices field on every call, so replacing that list and then
	 * notifying is enough to refresh the grid.
	 */
	DeviceAdapter adapter = new DeviceAdapter(this);
	/**
	 * After every load this ends with the placeholder entry, and the click handlers and adapter
	 * treat the last index as that placeholder.
	 */
	List<Device> devices;
	/**
	 * The device being built by the add-device dialogs; it is replaced with a new Device on each
	 * placeholder tap and filled field by field until createDevice stores it.
	 */
	Device currentDevice;

	/**
	 * Bound each time their dialog is built, and read later by that dialog's callbacks.
	 */
	MaterialEditText phoneField, nameField, passwordField;
	ImageView deviceImage;
	ColorPicker colorPicker;

	/**
	 * Set by a long press and read back by the two nested dialog fragments, which reach it through
	 * getActivity().
	 */
	int selectedPosition;
	/**
	 * Hex color string passed to Color.parseColor; it is used for new devices and for the
	 * placeholder circle.
	 */
	String defaultColor = "#90caf9";

	/**
	 * First step of the add-device chain: language is preset to 0 so it has a value before any
	 * choice, a selection maps index 0 or 1 straight onto language, and askAdminStatus follows.
	 */
	private void selectLanguage() {
		currentDevice.language = 0;
		new MaterialDialog.Builder(this)
		.title(R.string.select_device_language)
		.items(new String[] {
				getString(R.string.italian),
				getString(R.string.english)
		})
		.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence text) {
				switch (which) {
				case 0:
					currentDevice.language = 0;
					break;
				case 1:
					currentDevice.language = 1;
					break;
				}
				askAdminStatus();
				return true;
			}
		})
		.show();		
	}

	/**
	 * Returns true only when READ_PHONE_STATE, SEND_SMS and RECEIVE_SMS all report
	 * PERMISSION_GRANTED; a single missing grant makes it false.
	 */
	private boolean checkPermissions() {
		int readPhoneState = ContextCompat.checkSelfPermission(this, 
				android.Manifest.permission.READ_PHONE_STATE);
		int sendSMS = ContextCompat.checkSelfPermission(this, 
				android.Manifest.permission.SEND_SMS);
		int receiveSMS = ContextCompat.checkSelfPermission(this, 
				android.Manifest.permission.RECEIVE_SMS);
		if (readPhoneState != PackageManager.PERMISSION_GRANTED || 
				sendSMS != PackageManager.PERMISSION_GRANTED ||
				receiveSMS != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		else {			
			return true;
		}
	}

	/**
	 * Branches the chain: one callback sets admin to 1 and asks for a password first, the other
	 * sets admin to 0 and goes straight to the name and phone dialog.
	 */
	private void askAdminStatus() {
		new MaterialDialog.Builder(this)
		.content(R.string.are_you_admin)
		.positiveText(R.string.yes)
		.negativeText(R.string.no)
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog materialDialog) {
				currentDevice.admin = 1;
				showPasswordDialog();
			}
			@Override
			public void onNegative(MaterialDialog materialDialog) {
				currentDevice.admin = 0;
				showDeviceInfoDialog();
			}
		})
		.show();		
	}

	/**
	 * The dialog is built first, then phoneField, nameField and deviceImage are bound from its
	 * view before it is shown; the save callback calls dismiss only after both fields validate.
	 */
	private void showDeviceInfoDialog() {		
		MaterialDialog dialog = new MaterialDialog.Builder(this)
		.title(R.string.device_information)
		.customView(R.layout.set_name_phone_number, true)
		.positiveText(R.string.save)
		.autoDismiss(false)
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog materialDialog) {

				nameField.setError(null);
				// Errors are cleared first so a field that now passes loses its old message, and
				// the phone is checked only once the name is non-empty.
				if (nameField.getText().toString().length() == 0) {
					nameField.setError(getString(R.string.emptyStringError));
				}
				else {
					// For example "+39123" passes, "39123" fails the first-character test and "+"
					// alone fails because the remainder is empty; the length test comes first so
					// substring never runs on an empty string.
					phoneField.setError(null);
					// The phone number must be a '+' followed by digits only
					if (phoneField.getText().toString().length() == 0 ||
							!phoneField.getText().toString().substring(1).matches("[0-9]+") ||
							!phoneField.getText().toString().substring(0, 1).matches("\\+")) {
						phoneField.setError(getString(R.string.phoneNumberError));
					}
					else {						
						// All whitespace is stripped from the name, so "Pump House" is stored as
						// "PumpHouse"; the phone number is stored as typed.
						currentDevice.name = nameField.getText().toString().replaceAll("\\s+", "");
						currentDevice.phoneNumber = phoneField.getText().toString();	

						// createDevice reads currentDevice, so name and phone must be set before
						// it runs.
						createDevice();
						materialDialog.dismiss();						
					}
				}				
			}			

			@Override
			public void onNegative(MaterialDialog materialDialog) {
			}
		})
		.build();	

		int primaryColor = getResources().getColor(R.color.material_blue_grey_700);
		int accentColor = getResources().getColor( R.color.material_blue_200);

		View dialogView = dialog.getCustomView();
		phoneField = (MaterialEditText) dialogView.findViewById(R.id.phoneNumber);			
		DisplayUtils.styleEditText(phoneField, 
				getString(R.string.phone_number), primaryColor, accentColor);

		nameField = (MaterialEditText) dialogView.findViewById(R.id.name);
		DisplayUtils.styleEditText(nameField, 
				getString(R.string.choose_a_name), primaryColor, accentColor);

		deviceImage = (ImageView)dialogView.findViewById(R.id.deviceImage);
		// Third child of the state list is the circle tinted with the device color
		GradientDrawable gd = (GradientDrawable)((DrawableContainer.DrawableContainerState) 
				((StateListDrawable) deviceImage.getBackground()).getConstantState()).getChildren()[2];    
		// The preview starts in currentDevice.color, which is defaultColor for a new device.
		gd.setColor(Color.parseColor(currentDevice.color));

		// The color picker writes back to currentDevice.color and repaints this same drawable.
		deviceImage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showColorPicker();				
			}
		});

		dialog.show();		
	}

	/**
	 * Only reached on the admin branch; a non-empty password is stored on currentDevice and the
	 * chain moves to showDeviceInfoDialog before this dialog is dismissed.
	 */
	private void showPasswordDialog() {		
		MaterialDialog dialog = new MaterialDialog.Builder(this)
		.title(R.string.insert_the_password)
		.customView(R.layout.set_password, true)
		.positiveText(R.string.next)
		.autoDismiss(false)
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog materialDialog) {

				passwordField.setError(null);
				if (passwordField.getText().toString().length() == 0) {
					passwordField.setError(getString(R.string.emptyStringError));
				}
				else {	
					currentDevice.password = passwordField.getText().toString();
					showDeviceInfoDialog();
					materialDialog.dismiss();						
				}				
			}			

			@Override
			public void onNegative(MaterialDialog materialDialog) {
			}
		})
		.build();		

		int primaryColor = getResources().getColor(R.color.material_blue_grey_700);
		int accentColor = getResources().getColor( R.color.material_blue_200);

		View dialogView = dialog.getCustomView();
		passwordField = (MaterialEditText) dialogView.findViewById(R.id.psw);			
		DisplayUtils.styleEditText(passwordField, 
				getString(R.string.password), primaryColor, accentColor);

		dialog.show();		
	}

	/**
	 * Stores the new device together with its default inputs, outputs and ports,
	 * then reloads the grid.
	 */
	private void createDevice() {

		Log.d(getLocalClassName(), "Create device");		

		// Set before insertion so the stored row carries it.
		currentDevice.configured = 1;
		DatabaseHelper databaseHelper = new DatabaseHelper(DevicesActivity.this);		
		// The insert result becomes the id that every child row below stores as deviceId, so the
		// device must be inserted first.
		currentDevice.id = (int) databaseHelper.insertDevice(currentDevice);
		Log.d("Device id = ", " "+currentDevice.id);

		// Both analog inputs share the raw range 0 to 1024 and scaled minimum 0; they differ only
		// in index, name and scaled maximum (4 and 3).
		AnalogInput input = new AnalogInput();
		input.deviceId = currentDevice.id;
		input.number = 1;
		input.name = "AI1";
		input.min = 0;
		input.max = 1024;
		input.minScaled = 0;
		input.unit = ""; 
		input.maxScaled = 4;

		AnalogInput input2 = new AnalogInput();
		input2.deviceId = currentDevice.id;
		input2.number = 2;
		input2.name = "AI2";
		input2.min = 0;
		input2.max = 1024;
		input2.minScaled = 0;
		input2.unit = ""; 
		input2.maxScaled = 3;

		input.id = (int) databaseHelper.insertAnalogInput(input);
		input2.id = (int) databaseHelper.insertAnalogInput(input2);

		// Four digital inputs, indexes 1 to 4, all starting at state 0 with Off/On labels and mode
		// 0.
		DigitalInput dInput = new DigitalInput();
		dInput.deviceId = currentDevice.id;
		dInput.number = 1;
		dInput.name = "DI1";
		dInput.status = 0;
		dInput.offLabel = "Off";
		dInput.onLabel = "On";
		dInput.mode = 0;

		DigitalInput dInput2 = new DigitalInput();
		dInput2.deviceId = currentDevice.id;
		dInput2.number = 2;
		dInput2.name = "DI2";
		dInput2.status = 0;
		dInput2.offLabel = "Off";
		dInput2.onLabel = "On";
		dInput2.mode = 0;

		DigitalInput dInput3 = new DigitalInput();
		dInput3.deviceId = currentDevice.id;
		dInput3.number = 3;
		dInput3.name = "DI3";
		dInput3.status = 0;
		dInput3.offLabel = "Off";
		dInput3.onLabel = "On";
		dInput3.mode = 0;

		DigitalInput dInput4 = new DigitalInput();
		dInput4.deviceId = currentDevice.id;
		dInput4.number = 4;
		dInput4.name = "DI4";
		dInput4.status = 0;
		dInput4.offLabel = "Off";
		dInput4.onLabel = "On";
		dInput4.mode = 0;

		dInput.id = (int) databaseHelper.insertDigitalInput(dInput);
		dInput2.id = (int) databaseHelper.insertDigitalInput(dInput2);
		dInput3.id = (int) databaseHelper.insertDigitalInput(dInput3);
		dInput4.id = (int) databaseHelper.insertDigitalInput(dInput4);

		// Two digital outputs; here state is the string "0", not an int as on the inputs.
		DigitalOutput output = new DigitalOutput();
		output.deviceId = currentDevice.id;
		output.number = 1;
		output.name = "DO1";
		output.label0 = "Off";
		output.label1 = "On";
		output.state = "0";

		DigitalOutput output2 = new DigitalOutput();
		output2.deviceId = currentDevice.id;
		output2.number = 2;
		output2.name = "DO2";
		output2.label0 = "Off";
		output2.label1 = "On";
		output2.state = "0";

		output.id = (int) databaseHelper.insertDigitalOutput(output);
		output2.id = (int) databaseHelper.insertDigitalOutput(output2);

		// Two ports, indexes 0 and 1, with identical settings.
		Port port0 = new Port();
		port0.deviceId = currentDevice.id;
		port0.port = 0;
		port0.baudrate = 1;
		port0.parity = 0;
		port0.dataBit = 8;
		port0.stopBit = 1;

		Port port1 = new Port();
		port1.deviceId = currentDevice.id;
		port1.port = 1;
		port1.baudrate = 1;
		port1.parity = 0;
		port1.dataBit = 8;
		port1.stopBit = 1;

		port0.id = (int)databaseHelper.insertPort(port0);
		port1.id = (int)databaseHelper.insertPort(port1);

		// The writing helper is closed before a second one reloads the whole list, so the grid
		// shows the new device with its stored id.
		databaseHelper.closeDatabase();
		DatabaseHelper databaseHelper2 = new DatabaseHelper(this);
		devices = databaseHelper2.getAllDevices();	
		databaseHelper2.closeDatabase();

		// The reloaded list comes from the database, so the placeholder is appended again, with
		// its label.
		Device emptyDevice = new Device();
		emptyDevice.name = getString(R.string.add_new_device_we110);
		emptyDevice.description = "";
		devices.add(emptyDevice);
		adapter.notifyDataSetChanged();
		gridView.setAdapter(adapter);
	}

	/**
	 * Opens the picker at the current color as both its old and new value.
	 */
	private void showColorPicker() {		
		MaterialDialog dialog = new MaterialDialog.Builder(this)
		.title(R.string.select_a_color)
		.customView(R.layout.set_color, true)
		.positiveText(R.string.ok)
		.negativeText(R.string.cancel)
		.autoDismiss(false)
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog materialDialog) {

				// The alpha byte is masked off and the rest written as six uppercase hex digits: a
				// picker value of 0xFF90CAF9 becomes "#90CAF9", which Color.parseColor accepts
				// later.
				currentDevice.color = String.format("#%06X", (0xFFFFFF & colorPicker.getColor()));				

				GradientDrawable gd = (GradientDrawable)((DrawableContainer.DrawableContainerState) 
						((StateListDrawable) deviceImage.getBackground()).getConstantState()).getChildren()[2];    
				gd.setColor(Color.parseColor(currentDevice.color));

				materialDialog.dismiss();					
			}			

			@Override
			public void onNegative(MaterialDialog materialDialog) {
				// This callback leaves currentDevice.color unchanged.
				materialDialog.dismiss();	
			}
		})
		.build();		

		View dialogView = dialog.getCustomView();

		colorPicker = (ColorPicker) dialogView.findViewById(R.id.picker);		
		SVBar svBar = (SVBar) dialogView.findViewById(R.id.svbar);
		// Attaching the SV bar lets its saturation and value changes feed into the picker's color.
		colorPicker.addSVBar(svBar);

		colorPicker.setOldCenterColor(Color.parseColor(currentDevice.color));
		colorPicker.setColor(Color.parseColor(currentDevice.color));

		dialog.show();		
	}

	@Override 
	public void onBackPressed() {
		// After the default back handling the whole process is terminated with status 1.
		super.onBackPressed();
		System.exit(1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devices);		

		// Devices are loaded before the grid gets its adapter, since the adapter reads the list
		// directly.
		DatabaseHelper databaseHelper = new DatabaseHelper(this);
		devices = databaseHelper.getAllDevices();		
		databaseHelper.closeDatabase();

		// The last grid item is the "add new device" placeholder
		Device emptyDevice = new Device();
		// createDevice and onResume append it with the same label.
		emptyDevice.name = getString(R.string.add_new_device_we110);
		emptyDevice.description = "";
		devices.add(emptyDevice);

		gridView = (GridView) findViewById(R.id.MyGrid); 
		gridView.setAdapter(adapter);		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {				

				// Any index but the last is a stored device: IOActivity receives its id and this
				// screen finishes.
				if (position != devices.size()-1) {
					Device device = devices.get(position);
					Intent intent = new Intent(getApplicationContext(), IOActivity.class);
					intent.putExtra("device_id", device.id);
					startActivity(intent);
					finish();
				}
				else if (position == devices.size()-1 ||
						(devices.get(position).configured != 0)) {
					// The last index starts a new device in defaultColor and opens the dialog
					// chain.
					currentDevice = new Device();  
					currentDevice.color = defaultColor;

					selectLanguage();								
				}				
			}
		});				

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					int position, long id) {				

				// Long presses on the placeholder do nothing, but returning true still consumes
				// them.
				if (position != devices.size()-1) {

					selectedPosition = position;
					DeviceActionDialog deviceActionDialog = new DeviceActionDialog();
					deviceActionDialog.show(getFragmentManager(), "test");   			

				}				
				return true;
			}
		});		

		// Permissions are requested with code 1 in the order RECEIVE_SMS, SEND_SMS,
		// READ_PHONE_STATE, and onRequestPermissionsResult reads grantResults in that same order.
		if (!checkPermissions()) {
			Log.e("XXXXXXXXX", "Request permissions");
			ActivityCompat.requestPermissions(this, new String[]
					{
					android.Manifest.permission.RECEIVE_SMS,
					android.Manifest.permission.SEND_SMS,
					android.Manifest.permission.READ_PHONE_STATE

			}, 1);
		}
		else {
			Log.e("XXXXXXXXX", "OK permissions");
		}		
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only request code 1 is handled; the screen finishes unless all three results are
		// granted, including when fewer than three come back.
		switch (requestCode) {
		case 1: {
			if (grantResults.length >= 3) {
				// Indexes follow the request order: 0 is RECEIVE_SMS, 1 is SEND_SMS, 2 is
				// READ_PHONE_STATE.
				boolean readPhoneState = (grantResults[2]==PackageManager.PERMISSION_GRANTED);
				boolean receiveSMS = (grantResults[0]==PackageManager.PERMISSION_GRANTED);
				boolean sendSMS = (grantResults[1]==PackageManager.PERMISSION_GRANTED);
				
				if (readPhoneState && receiveSMS && sendSMS) {
					Log.e("XXXXXXXXX", "OK permissions");
				}
				else {
					Log.e("XXXXXXXXX", "Fail get permissions");
					finish();
				}
			}
			else {
				Log.e("XXXXXXXXX", "Fail get permissions");
				finish();			
			}
		}
		}  
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No options menu is shown on this screen.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}  

	@Override
	protected void onPause() {
		super.onPause();  
		// Paired with activityResumed in onResume, so ForegroundState sees every pause and resume
		// of this screen.
		ForegroundState.activityPaused();
	}  

	@Override
	protected void onResume() {  
		super.onResume();  
		ForegroundState.activityResumed();		

		// Reloaded on every resume so changes made on other screens show up, with the placeholder
		// appended again under its label.
		DatabaseHelper databaseHelper = new DatabaseHelper(this);
		devices = databaseHelper.getAllDevices();		
		databaseHelper.closeDatabase();

		Device emptyDevice = new Device();
		emptyDevice.name = getString(R.string.add_new_device_we110);
		emptyDevice.description = "";
		devices.add(emptyDevice);   	

		adapter.notifyDataSetChanged();
		gridView.setAdapter(adapter);
	}  

	/**
	 * Reads the host DevicesActivity's devices and selectedPosition, so it needs that activity as
	 * host and the list unchanged since the long press. One callback opens EditDeviceActivity with
	 * the device id and finishes the grid; the other opens DeleteDeviceDialog.
	 */
	public static class DeviceActionDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
			.title(((DevicesActivity)getActivity()).devices.get(((DevicesActivity)getActivity()).selectedPosition).name)
			.content(getString(R.string.select_an_action))
			.positiveText(R.string.edit)
			.negativeText(R.string.delete)
			.neutralText(R.string.cancel)
			.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog materialDialog) {
					Intent intent = new Intent(getActivity().getApplicationContext(), EditDeviceActivity.class);
					int position = ((DevicesActivity)getActivity()).selectedPosition;					
					intent.putExtra("device_id", ((DevicesActivity)getActivity()).devices.get(position).id);
					startActivity(intent);
					getActivity().finish();
				}

				@Override
				public void onNegative(MaterialDialog materialDialog) {
					DeleteDeviceDialog deleteDeviceDialog = new DeleteDeviceDialog();
					deleteDeviceDialog.show(getFragmentManager(), "delete");
				} 

			})
			.show();		

			return dialog;
		}
	}     

	/**
	 * One callback deletes the device and then its users from the database, removes the same index
	 * from the in-memory list and refreshes the grid; the placeholder stays last without a reload.
	 */
	public static class DeleteDeviceDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
			.title(((DevicesActivity)getActivity()).devices.get(((DevicesActivity)getActivity()).selectedPosition).name)
			.content(getString(R.string.delete_this_device))
			.positiveText(R.string.ok)
			.negativeText(R.string.cancel)
			.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog materialDialog) {
					int position = ((DevicesActivity)getActivity()).selectedPosition;					
					DatabaseHelper databaseHelper = new DatabaseHelper(getActivity().getApplicationContext());
					databaseHelper.deleteDevice(((DevicesActivity)getActivity()).devices.get(position).id);
					databaseHelper.deleteUsersByDevice(((DevicesActivity)getActivity()).devices.get(position).id);
					databaseHelper.closeDatabase();
					
					((DevicesActivity)getActivity()).devices.remove(position);
					((DevicesActivity)getActivity()).adapter.notifyDataSetChanged();
		    		((DevicesActivity)getActivity()).gridView.setAdapter(((DevicesActivity)getActivity()).adapter);
				}

				@Override
				public void onNegative(MaterialDialog materialDialog) {
				} 

			})
			.show();		

			return dialog;
		}
	}     

	/**
	 * Backed directly by the activity's devices field; item ids are just positions.
	 */
	public class DeviceAdapter extends BaseAdapter {
		Context context;  

		public DeviceAdapter(Context c) {  
			context = c;  
		}  		

		public Device getDevice(int position) {
			return devices.get(position);
		}   

		public int getCount() {  
			return devices.size();  
		}  
		public Object getItem(int position) {  			
			return getDevice(position);  
		}  
		public long getItemId(int position) {  
			return position;  
		}  

		/**
		 * A cell is built and sized only when convertView is null; every call binds its name, color
		 * and icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;					

			if (v == null) {				
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(R.layout.gridview_layout, null);

				// Square cells sized on the smaller screen dimension, two per row
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// On a 1080x1920 screen: width 1064 and height 1904, height capped to 1064, giving
				// 532x532 cells.
				int width = size.x-16;		
				int height = size.y-16;
				if (height >= width) {
					height = width;
				}
				v.setLayoutParams(new AbsListView.LayoutParams(height/2, height/2));
			}

				TextView nameView = (TextView)v.findViewById(R.id.grid_item_text);
				nameView.setText(devices.get(position).name);

				ImageView deviceImage = (ImageView)v.findViewById(R.id.grid_item_circle);							

				// Stored devices with a non-empty color get their circle tinted and an icon set;
				// without a color the layout defaults stay.
				if (position < devices.size()-1) {

					if (devices.get(position).color != null && !devices.get(position).color.equals("")) {
						int circleColor = Color.parseColor(devices.get(position).color);	    			
						@SuppressWarnings("deprecation")
						GradientDrawable gd = (GradientDrawable)((DrawableContainer.DrawableContainerState) 
								((StateListDrawable) deviceImage.getBackground().mutate()).getConstantState()).getChildren()[2];    
						gd.setColor(circleColor);
						deviceImage.setImageResource(R.drawable.ic_x_36dp);
					}

				}

				// The placeholder gets a 56dp circle in defaultColor with the add icon.
				if (position == devices.size()-1) {

					deviceImage.setLayoutParams(new LinearLayout.LayoutParams( 
							(int)DisplayUtils.dpToPx(56, getApplicationContext()),
							(int)DisplayUtils.dpToPx(56, getApplicationContext())));
					deviceImage.setImageResource(R.drawable.ic_add_white_24dp);
					int circleColor = Color.parseColor(defaultColor);
					@SuppressWarnings("deprecation")
					GradientDrawable gd = (GradientDrawable)((DrawableContainer.DrawableContainerState) 
							((StateListDrawable) deviceImage.getBackground().mutate()).getConstantState()).getChildren()[2];    
					gd.setColor(circleColor);
				}						
			return v;  
		}  				
	}  
}
