/*
 * Lists the users stored for one device, opens a user for editing or adds one through
 * AddUserActivity, and when device.admin is 1 deletes a user after a long press. Deletion is a
 * three-step path: showDeleteUserDialog queues an SMS command, showSendConfirmDialog sends the
 * queue and shows a spinner, and resultReceiver waits for a result broadcast that carries the same
 * smsId. Only a "sent" result removes the user from the database and restarts UsersActivity, while
 * a "not sent" result shows an error dialog. The inner adapter holds user ids as strings and reads
 * each user from the database when its row is drawn.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol120.util.IdGenerator;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.User;
import com.selvitra.wecontrol120.smsManager.SmsSender;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class UsersFragment extends Fragment {

	/**
	 * Replaced in onCreateView by the device whose id arrives in the activity intent's "device_id"
	 * extra.
	 */
	Device device = new Device();
	List<User> users;
	
	ListView listView;
	/**
	 * Replaced in onCreateView with an adapter built on the application context before the list
	 * uses it.
	 */
	UsersAdapter adapter = new UsersAdapter(getActivity());
	TextView noUsersText;	
	LayoutInflater inflater;
	String highlightColor = "#90caf9";
	/**
	 * Set by the long-press listener. The delete dialog and the result receiver both read
	 * selectedUserId, so it must stay unchanged until the SMS result arrives.
	 */
	int selectedPosition, selectedUserId;
	
	FloatingActionButton addUserButton;
	
	/* Activity this fragment is attached to */
	Activity activity;
	
	private SmsSender smsQueue;
	ProgressDialog progressDialog;
	
	/* These variables are used to check if the BroadcastReceivers received a valid intent */
	Boolean sendingInProgress = false; // Is a message being sent right now ?
	/**
	 * Each delete sets a new value, and the receiver acts only on broadcasts whose "sms_ID" extra
	 * equals it, so results for other messages do not delete anyone.
	 */
	String smsId = ""; // ID of the SMS that is being sent
	
    private BroadcastReceiver resultReceiver;
	
    /* The message sent to the device will be: DELETE or CANCELLA <password> <userphone> */
    
	public void addUser() {
		// Passes user_id 0, unlike the edit path, which passes the tapped user's id. Finishing the
		// activity keeps it out of the back stack.
		Intent addUser = new Intent(getActivity(), AddUserActivity.class);
		addUser.putExtra("device_id", device.id);
		addUser.putExtra("user_id", 0);
		startActivity(addUser);
		getActivity().finish();
	}
	
	public void showDeleteUserDialog() {
		
		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		// Looks up the user by the id the long-press listener stored just before it called this
		// method.
		final User user = dbHelper.getUserById(selectedUserId);
		dbHelper.closeDatabase();
		
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
        	.content(getString(R.string.delete_user))
         	.title(user.name)
			.icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
			.positiveText(R.string.yes)
			.negativeText(R.string.no)
			.callback(new MaterialDialog.ButtonCallback() {
				
	        @Override
	        public void onPositive(MaterialDialog dialog) {
	        	
	        	String smsText;
	        	
	        	// A language of 1 selects DELETE and any other value selects CANCELLA; for
	        	// example, password 1234 and phone 5551234 give "DELETE 1234 5551234".
	        	if(device.language==1)
	        		smsText= "DELETE "+device.password+" "+user.phoneNumber;
	        	else
	        		smsText= "CANCELLA "+device.password+" "+user.phoneNumber;
	        	
	        	// Clearing the queue before adding drops any message left from an earlier
	        	// cancelled dialog, and the new id ties this message to its result broadcast.
	        	smsId = IdGenerator.generate(4);
	 			smsQueue.clear();
	 			smsQueue.addMessage(device.phoneNumber, smsText, smsId);
	 			showSendConfirmDialog();
	 			
	        }
	                
	        @Override
	        public void onNegative(MaterialDialog dialog) {
	 			smsQueue.clear();
	        }
	                 
		});                        		
		 
		builder.show();
	}
	
	public void showSendConfirmDialog() {
		// The "%S" placeholder is replaced by plain text substitution with the queue's message
		// count, not by String.format.
		MaterialDialog.Builder smsConfirmDialog =  new MaterialDialog.Builder(getActivity())
			.content(getString(R.string.send_N_message).replace("%S", smsQueue.getMessageCount()+""))
			.positiveText(R.string.ok)
			.negativeText(R.string.cancel)
			.cancelable(false)
			.title(R.string.warning)
			.icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
			.callback(new MaterialDialog.ButtonCallback() {
					
	        @Override
	        public void onPositive(MaterialDialog dialog) {
	        	Log.d("TOTAL MESSAGES: ",smsQueue.getMessageCount()+" "+ smsQueue.toString());
	        	// sendingInProgress is set so the receiver knows a spinner exists to dismiss when
	        	// a result arrives.
	        	smsQueue.sendAll();
	             
	        	// The spinner cannot be cancelled, so it stays until resultReceiver dismisses it.
	        	progressDialog = new ProgressDialog(getActivity());
	        	progressDialog.setCancelable(false);
	        	progressDialog.setMessage(getString(R.string.sendingSMS));
	        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        	progressDialog.show();
	        	
	        	sendingInProgress = true;	
	        }
	                
	        @Override
	        public void onNegative(MaterialDialog dialog) {
	 			// Cancelling empties the queue, so nothing is sent and the user is kept.
	 			smsQueue.clear();
	        }

		});
			
		smsConfirmDialog.show();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	this.activity = activity;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		/* Loads the device and its users from the database and creates the SMS queue */
		
		if(getActivity().getIntent()!=null)
		{
			// device and users are loaded only when the activity has an intent; the users.size()
			// check below needs users to be set.
			Bundle extras = getActivity().getIntent().getExtras();
        	DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        	
        	device = dbHelper.getDeviceById(extras.getInt("device_id"));
        	users = dbHelper.getUsersByDevice(device.id);

        	dbHelper.close();
		}	
		
		// Created here and used later by both dialogs, which can open only after this view exists.
		smsQueue = new SmsSender(getActivity());
		
		View rootView = inflater.inflate(R.layout.users_fragment, container, false);
		// UsersAdapter.getView inflates its rows with this field.
		this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = new UsersAdapter(getActivity().getApplicationContext());
		
		listView = (ListView) rootView.findViewById(R.id.users_list);
		listView.setAdapter(adapter);
		
		noUsersText = (TextView) rootView.findViewById(R.id.no_users);
		
		if(users.size() == 0)
			noUsersText.setVisibility(View.VISIBLE);
		else
			noUsersText.setVisibility(View.GONE);
					
		// Each user id is stored as a string, and getView and the listeners parse it back with
		// Integer.parseInt.
		for(int i=0;i<users.size();i++) {
			adapter.addItem(users.get(i).id+"");
		}
		

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {   
            @Override   
            public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
            	// Only view type 0 (user rows) opens the editor; the adapter reports type 1 for
            	// header positions and for any position not in userPositions.
            	int type = adapter.getItemViewType(location);
            	switch(type){  
            	
	      			case 0:
	      				Intent editUser = new Intent(getActivity(), AddUserActivity.class);
	      				Bundle dataBundle = new Bundle();
	      				dataBundle.putInt("device_id", device.id);
	      				dataBundle.putInt("user_id", Integer.parseInt(adapter.getItemAt(location)));
	      				editUser.putExtras(dataBundle);
	      				startActivity(editUser);
	      				getActivity().finish();
	      				break; 
            	}
          }  
        });
		
		// Deleting by long press is offered only when admin is 1; at other levels a long
		// press does nothing.
		if(device.admin==1) {
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {   
	            @Override   
	            public boolean onItemLongClick(AdapterView<?> parent, View view, int location, long id) {
	            	int type = adapter.getItemViewType(location);
            		switch(type){  
	      			case 0: 
	      				selectedPosition = location;
	      				// Both values are stored before the dialog opens because
	      				// showDeleteUserDialog and the receiver read selectedUserId.
	      				selectedUserId = Integer.parseInt(adapter.getItemAt(location));
	      				showDeleteUserDialog();
	      				break;
	      			}
	      			// Returning true consumes the long press, so the click listener does not also
	      			// open the editor.
	      			return true;
	      		}
			});
		}
		
		addUserButton = (FloatingActionButton) rootView.findViewById(R.id.send);
		addUserButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				addUser();
			}
		});
		
		/* Defines the BroadcastReceiver that handles the result of the SMS sending process.
		 *	When the SMS was sent, the user is deleted and the users list is reloaded, else an error dialog is shown. */
		
		resultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// Broadcasts without extras are ignored and leave the spinner showing.
				if(intent.getExtras()==null)
					return;
				
				// The spinner is dismissed on any result with extras, even one whose smsId does
				// not match.
				if(sendingInProgress) {
					sendingInProgress = false;
					progressDialog.dismiss();
				}

				// The broadcast must carry both the result extra and "sms_ID"; a success with a
				// matching id is the only case that deletes the user.
				if(intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent")  && intent.getExtras().getString("sms_ID").equals(smsId)) {
					
					// The user is deleted only after the device command has been sent. The list is
					// then rebuilt by starting UsersActivity again for the same device and
					// finishing this one.
					DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
					new SmsSentDialog().show(getActivity().getFragmentManager(), "smsSent");
		        	dbHelper.deleteUser(selectedUserId);
		        	dbHelper.closeDatabase();
		        	
					Intent reloadIntent = new Intent(getActivity(), UsersActivity.class);
					reloadIntent.putExtra("device_id", device.id);	
					startActivity(reloadIntent);
				
					getActivity().finish();
				}
				else if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent") && intent.getExtras().getString("sms_ID").equals(smsId))
					new SmsNotSentDialog().show(getActivity().getFragmentManager(), "smsNotSent");
				
			}
		};
		
		return rootView;
	}
	
	/* IntentFilters can filter intents by
	 *     1) action
	 *     2) category
	 *     3) data type
	 *     4) data scheme (protocol)
	 *     5) data source (host:port)
	 *     6) data path   */
	
	IntentFilter resultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");
	IntentFilter errorFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");
								
	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the receiver listens only while the
		// fragment is resumed and misses results broadcast while it is paused.
		getActivity().unregisterReceiver(resultReceiver);
	}
	
	@Override										
	public void onResume() {														
		super.onResume();
		getActivity().registerReceiver(resultReceiver, resultFilter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
		
    /**
     * Adapter that lists the users of the device.
     */
    
    public class UsersAdapter extends BaseAdapter {
  	      
        Context context;
        
    	/**
    	 * Holds user ids as strings; addItem also records each item's position in userPositions.
    	 */
    	public ArrayList<String> items = new ArrayList<String>();
        public TreeSet<Integer> headerPositions = new TreeSet<Integer>();
        public TreeSet<Integer> userPositions = new TreeSet<Integer>();
        
        public UsersAdapter(Context context) {
        	
            this.context = context;

        }
        
        public String getItemAt(int position) {
        	return items.get(position);
        }
        
        public void addItem(final String item) {
            items.add(item);
            // The new item's index is size-1 after the add; for example, the third item is
            // recorded as position 2.
            userPositions.add(items.size()-1);
            notifyDataSetChanged();
        }
    	
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // A position in headerPositions gives 1, otherwise a position in userPositions gives
            // 0, and any other position gives 1.
            return headerPositions.contains(position) ? 1 : (userPositions.contains(position)) ? 0 : 1;
        }
        
        @Override
        public boolean isEnabled(int position) {
    		// Rows of type 1 are disabled, so only user rows respond to taps.
    		switch(getItemViewType(position)) {
    			case 1: return false;
    		}
            return true;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            
            // A database helper is opened for each row drawn and closed before the view is
            // returned.
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            
            switch(getItemViewType(position)){
            
      			case 0: 
      				if (v == null) {
      					v = inflater.inflate(R.layout.layout_user_item, parent, false);
      				}
      				
      				// The user is read by the id stored at this position; the name and phone
      				// number fill the row.
      				User listUser = dbHelper.getUserById(Integer.parseInt(getItemAt(position)));
      				((TextView)v.findViewById(R.id.name)).setText(listUser.name);	
      				((TextView)v.findViewById(R.id.phone_number)).setText(listUser.phoneNumber);
  					
      				break;
      				
      			case 1:
      				if (v == null) {
        				v = inflater.inflate(R.layout.layout_header_item, parent, false);
            		}
      				
      				((TextView)v.findViewById(R.id.subheader)).setText(getItemAt(position));
      				
      				break;
      		}
      		dbHelper.closeDatabase();
            return v;
        }    
    }
    
    /**
     * A static nested DialogFragment, so the framework can recreate it without the enclosing
     * fragment; the receiver shows it through the activity's fragment manager.
     */
    public static class SmsSentDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	
            return new MaterialDialog.Builder(getActivity())
            .content(getString(R.string.SMSsent))
			.title(R.string.successful)
			.icon(getActivity().getResources().getDrawable(R.drawable.ic_done_green_24dp))
			.positiveText(R.string.ok)
			.show();
        }
    }
    
    /**
     * Shown by the receiver when the result broadcast reports "not sent" for the current smsId.
     */
    public static class SmsNotSentDialog extends DialogFragment {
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
}
