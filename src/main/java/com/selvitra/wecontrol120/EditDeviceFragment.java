/*
 * Lets the user edit one stored device. onCreateView loads the device whose id comes from the host
 * activity's "device_id" extra, fills the name, phone, password, admin switch and image colour
 * from it, and attaches the listeners. Tapping the image opens a colour picker; OK writes the
 * picked colour into the in-memory device and recolours the image. The send button runs
 * submitForm, which validates the fields, copies them into the same device object and writes it to
 * the database only then. While the fragment is resumed, a receiver shows ErrorParametersDialog
 * for error-parameters broadcasts from this device's phone number.
 */
package com.selvitra.wecontrol120;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.smsManager.SmsSender;
import com.selvitra.wecontrol120.util.DisplayUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Editing device screen.
 */

public class EditDeviceFragment extends Fragment {

    // UI references
    MaterialEditText nameEdit;
    /**
     * The view fields are bound in onCreateView, so they stay null until the view is inflated.
     */
    MaterialEditText phoneEdit;
    MaterialEditText passwordEdit;
    SwitchCompat adminSwitch;
    ImageView deviceImage;
    FloatingActionButton sendButton;
    /**
     * Reassigned each time showColorPicker runs, so onPositive reads the picker of the dialog that
     * is currently open.
     */
    ColorPicker colorPicker;

    // Activities
    Activity activity;

    // SMS manager
    private SmsSender smsManager;

    // Edited device
    Device device = new Device();

    // Color
    String colorHex = "#90caf9";

    // Flags
    Boolean pendingFlag = false;
    Boolean busy = false;
    Boolean saved = false;

    // Error broadcast receiver
    private BroadcastReceiver errorReceiver;

    String lastError = "";

    // Intent filters
    IntentFilter errorFilter = new IntentFilter("com.selvitra.WEcontrol120.action.received.sms.type.error.parameters");

    /**
     * ErrorParameters dialog.
     */
    public static class ErrorParametersDialog extends DialogFragment {
        /**
         * Looks up the fragment by R.id.edit_device and reads its nameEdit, so the fragment must
         * be in the activity under that id with its view already created.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get fragment
            EditDeviceFragment fragment =
                    (EditDeviceFragment) getFragmentManager().findFragmentById(R.id.edit_device);

            // Build and show dialog
            Dialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(fragment.nameEdit.getText().toString())
                    .title(R.string.error)
                    .icon(getActivity().getResources().getDrawable(R.drawable.ic_error_red_24dp))
                    .content(getString(R.string.error_parameters))
                    .positiveText(R.string.ok)
                    .show();

            return dialog;
        }
    }

    /**
     * Check and submit form.
     */
    private void submitForm() {
        boolean cancel = false;

        // Remove errors
        nameEdit.setError(null);

        // An empty name ends validation here, so phone and password errors only appear once a name
        // is given.
        if (nameEdit.getText().toString().length() == 0) {
            // Show error
            nameEdit.setError(getString(R.string.emptyStringError));
            cancel = true;
        } else {
            // Remove error
            phoneEdit.setError(null);

            // Check if phone number has correct format
            if (phoneEdit.getText().toString().length() != 0 &&
                    phoneEdit.getText().toString().substring(1).matches("[0-9]+") &&
                    phoneEdit.getText().toString().substring(0, 1).matches("\\+")) {

                // Set device name
                device.name = nameEdit.getText().toString();

                // If device has admin
                if (adminSwitch.isChecked()) {
                    // Remove errors
                    passwordEdit.setError(null);
                    if (passwordEdit.getText().toString().length() == 0) {
                        // Show error
                        passwordEdit.setError(getString(R.string.emptyStringError));
                        cancel = true;
                    } else {
                        // Save device with admin
                        device.admin = adminSwitch.isChecked() ? 1 : 0;

                        // Save password
                        device.password = passwordEdit.getText().toString();
                    }
                }

                // Reached with cancel still false when the admin switch is off, because the
                // password branch is skipped.
                if (!cancel) {
                    // Save admin flag
                    device.admin = adminSwitch.isChecked() ? 1 : 0;

                    // Save name
                    device.name = nameEdit.getText().toString().replaceAll("\\s+", "");

                    // Save phone number
                    device.phoneNumber = phoneEdit.getText().toString();

                    // Save in DB
                    saveDevice();

                    // Start activity
                    Intent intent = new Intent(getActivity().getApplicationContext(),
                            DevicesActivity.class);

                    // The device list is opened and this activity is finished, so pressing Back
                    // does not return to the edit form.
                    startActivity(intent);

                    // Finish current activity
                    getActivity().finish();
                }
            } else {
                // Show error
                phoneEdit.setError(getString(R.string.phoneNumberError));
            }
        }
    }

    /**
     * Update password visibility.
     */
    private void updatePasswordVisibility() {
        // If there is admin
        if (adminSwitch.isChecked()) {
            // Show
            passwordEdit.setVisibility(View.VISIBLE);
        } else {
            // Hide
            passwordEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Customize and show color picker dialog.
     */
    private void showColorPicker() {
        // Build color picker dialog
        MaterialDialog colorPickerDialog =
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.select_a_color)
                        .customView(R.layout.set_color, true)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .autoDismiss(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            // Masks off the alpha byte and formats the rest as six hex digits,
                            // e.g. 0xFF90CAF9 becomes "#90CAF9". The value is kept only in the
                            // in-memory device until the form is submitted.
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Update device
                                device.color = String.format("#%06X",
                                        (0xFFFFFF & colorPicker.getColor()));

                                // Update device image
                                StateListDrawable background =
                                        (StateListDrawable) deviceImage.getBackground();
                                // The image background is read as a StateListDrawable, and its
                                // container state gives access to the child drawables.
                                DrawableContainer.DrawableContainerState dcs =
                                        (DrawableContainer.DrawableContainerState)
                                                background.getConstantState();
                                Drawable[] drawableItems = dcs.getChildren();
                                GradientDrawable gradientDrawable = (GradientDrawable) drawableItems[2];
                                gradientDrawable.setColor(Color.parseColor(device.color));

                                // Close dialog
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                // autoDismiss(false) is set on the builder, so each button
                                // callback has to close the dialog itself; cancelling leaves
                                // device.color unchanged.
                                dialog.dismiss();
                            }
                        })
                        .build();

        // Get custom view
        View colorPickerView = colorPickerDialog.getCustomView();

        // Get Color Picker
        colorPicker = (ColorPicker) colorPickerView.findViewById(R.id.picker);

        // Get SVBar
        SVBar svBar = (SVBar) colorPickerView.findViewById(R.id.svbar);

        // Set SVBar
        colorPicker.addSVBar(svBar);

        // Set old color
        colorPicker.setOldCenterColor(Color.parseColor(device.color));

        // Set current color
        colorPicker.setColor(Color.parseColor(device.color));

        // Show dialog
        colorPickerDialog.show();
    }

    /**
     * Save device in DB.
     */
    private void saveDevice() {
        // Get DatabaseHelper
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());

        // Update device
        dbHelper.updateDevice(device);

        // Close database
        dbHelper.closeDatabase();
    }

    /**
     * Called when the activity has been created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Call superclass
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fragment was added to activity.
     */
    @Override
    public void onAttach(Activity activity) {
        // Call superclass
        super.onAttach(activity);

        // Save fragment activity
        this.activity = activity;
    }

    /**
     * Called to do initial creation of the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call superclass
        super.onCreate(savedInstanceState);
    }

    /**
     * Load the device, inflate the view and set up the form.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Check if there is an intent and save selected device
        if (getActivity().getIntent() != null) {
            // Init DatabaseHelper
            DatabaseHelper db = new DatabaseHelper(getActivity());

            // Save device
            device = db.getDeviceById(
                    (long) getActivity().getIntent().getExtras().getInt("device_id"));

            // Close DatabaseHelper
            db.close();
        }


        // Init SmsManager
        smsManager = new SmsSender(getActivity());

        // Inflate the layout
        View view = inflater.inflate(R.layout.edit_device_fragment, container, false);

        // Set device image listener
        deviceImage = (ImageView) view.findViewById(R.id.deviceImage);
        // A tap on the device image is the only way into the colour picker.
        deviceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show color picker
                showColorPicker();
            }
        });

        // Set device image color
        int deviceColor = Color.parseColor(device.color);
        // Applies the stored colour to the same StateListDrawable child that onPositive updates,
        // so the image matches device.color when the screen opens.
        StateListDrawable background = (StateListDrawable) deviceImage.getBackground();
        DrawableContainer.DrawableContainerState dcs =
                (DrawableContainer.DrawableContainerState) background.getConstantState();
        Drawable[] drawableItems = dcs.getChildren();
        GradientDrawable gradientDrawable = (GradientDrawable) drawableItems[2];
        gradientDrawable.setColor(deviceColor);

        // Set minimum height
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
        // Screen height minus 81 dp in pixels; for example, a 1920 px screen at density 3 gives
        // 1920 - 243 = 1677 px.
        relativeLayout.setMinimumHeight(DisplayUtils.getScreenHeight(getActivity().getWindowManager()) -
                (int) DisplayUtils
                        .dpToPx(81, getActivity().getApplicationContext()));

        // Set name EditText
        nameEdit = (MaterialEditText) view.findViewById(R.id.name);
        // Fields are pre-filled from the loaded device, so submitting without edits writes back
        // the same values, except that spaces are removed from the name.
        nameEdit.setText(device.name);

        // Set phone EditText
        phoneEdit = (MaterialEditText) view.findViewById(R.id.phoneNumber);
        phoneEdit.setText(device.phoneNumber);

        // Set password EditText
        passwordEdit = (MaterialEditText) view.findViewById(R.id.psw);
        // The password is filled in even when the field is hidden; submitForm reads it only while
        // the switch is on.
        passwordEdit.setText(device.password);

        // Listen for switch changes
        adminSwitch = (SwitchCompat) view.findViewById(R.id.admin);
        // Only an admin value of exactly 1 turns the switch on; any other stored value shows it
        // off.
        adminSwitch.setChecked(device.admin == 1);
        adminSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Update password layout visibility
                updatePasswordVisibility();
            }
        });

        // Set send FAB listener
        sendButton = (FloatingActionButton) view.findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation and saving both happen in submitForm; an invalid form just shows
                // field errors and stays on screen.
                submitForm();
            }
        });


        // Needed once because the listener above only reacts to later changes of the switch.
        updatePasswordVisibility();

        // Error broadcast receiver
        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sender is compared with the phone number loaded from the database, not with
                // the text currently in the phone field.
                if (intent.getExtras() != null &&
                        intent.getExtras().getString("phoneNumber")
                                .equals(device.phoneNumber)) {
                    // Show ErrorParameters dialog
                    ErrorParametersDialog errorParametersDialog = new ErrorParametersDialog();
                    // Shown through the activity's fragment manager under the tag
                    // "errorParameters".
                    errorParametersDialog.show(getActivity().getFragmentManager(),
                            "errorParameters");
                }
            }
        };

        // Return view
        return view;
    }

    /**
     * Destroy the fragment.
     */
    @Override
    public void onDestroy() {
        // Call superclass
        super.onDestroy();
    }

    /**
     * Unregister receivers.
     */
    @Override
    public void onPause() {
        // Call superclass
        super.onPause();

        // Unregistering here pairs with the registration in onResume, so the receiver is active
        // only while the fragment is resumed.
        getActivity().unregisterReceiver(errorReceiver);
    }

    /**
     * Register receivers.
     */
    @Override
    public void onResume() {
        // Call superclass
        super.onResume();

        // errorReceiver is created in onCreateView, which runs before onResume, so it is non-null
        // by the time it is registered here.
        getActivity().registerReceiver(errorReceiver, errorFilter);
    }

    /**
     * Save the fragment state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call superclass
        super.onSaveInstanceState(outState);
    }
}
