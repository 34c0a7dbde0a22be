/*
 * Builds one digital input's screen from the device and input rows named by the host activity's
 * intent. It sets the status text, shows START/STOP buttons only for mode 1, and tints the image
 * background with the device colour. A button press queues one command and opens a confirm dialog.
 * Confirming sends it and shows a spinner. smsResultReceiver closes the spinner and reports
 * success or failure for the matching smsId. It is registered in onCreateView and unregistered in
 * onDestroy, and the sending flag links the confirm callback to it.
 */
package com.selvitra.wecontrol120;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.selvitra.wecontrol120.util.IdGenerator;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.smsManager.SmsSender;

/**
 * Shows a digital input's state and, for mode 1, START/STOP buttons that send one SMS command with
 * the input name.
 */
public class DIFragment extends Fragment {
    View rootView;
    Activity activity;
    /**
     * Empty objects until onCreateView replaces them with database rows.
     */
    Device device = new Device();
    DigitalInput digitalInput = new DigitalInput();

    FloatingActionButton startButton;
    FloatingActionButton stopButton;
    TextView statusView;
    ImageView deviceImage;

    ProgressDialog progressDialog;

    private SmsSender smsSender;
    private BroadcastReceiver smsResultReceiver;

    /**
     * True between sendAll and the next result broadcast, which clears it and closes the spinner.
     */
    Boolean sending = false;
    String smsId = "";

    IntentFilter smsResultFilter = new IntentFilter("com.selvitra.WEcontrol120.action.sms.result");

    /**
     * The queue is cleared so it holds only this command; an input named PUMP gives "START PUMP".
     * The new id goes to the sender but not into the text, and is matched against the result's
     * sms_ID.
     */
    private void sendStart() {
        String message = "START " +digitalInput.name;
        smsId = IdGenerator.generate(4);
        smsSender.clear();
        smsSender.addMessage(device.phoneNumber, message, smsId);
        showConfirmSendDialog();
    }

    /**
     * Same steps as sendStart, with a STOP command.
     */
    private void sendStop() {
        String message = "STOP " +digitalInput.name;
        smsId = IdGenerator.generate(4);
        smsSender.clear();
        smsSender.addMessage(device.phoneNumber, message, smsId);
        showConfirmSendDialog();
    }

    private void showSmsNotSentDialog() {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.SMSnotSent))
                .title(R.string.error)
                .icon(getResources().getDrawable(R.drawable.ic_error_red_24dp))
                .positiveText(R.string.ok);
        dialog.show();
    }

    private void showSmsSentDialog() {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.SMSsent))
                .title(R.string.successful)
                .icon(getResources().getDrawable(R.drawable.ic_done_green_24dp))
                .positiveText(R.string.ok);
        dialog.show();
    }


    public void showConfirmSendDialog() {

        // Not cancelable, so the user must pick OK or Cancel; Cancel empties the queue and no
        // message is sent.
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.send_N_message).replace("%S",""+smsSender.getMessageCount()))

                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .title(R.string.warning)
                .icon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_24dp))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Log.d("TOTAL MESSAGES: ", smsSender.getMessageCount() + " " + smsSender.toString());
                        smsSender.sendAll();

                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.sendingSMS));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        // Set after the spinner exists, because the receiver dismisses
                        // progressDialog whenever this is true.
                        sending = true;


                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        smsSender.clear();
                    }
                });
        dialog.show();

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reads the ids from the host activity's intent, so the fragment shows whatever input that
        // activity was started for.
        if (getActivity().getIntent() != null) {
            DatabaseHelper db = new DatabaseHelper(getActivity());
            device = db.getDeviceById(getActivity().getIntent().getExtras().getInt("device_id"));
            digitalInput = db.getDigitalInputById(getActivity().getIntent().getExtras().getInt("digital_input_id"));
            db.close();
        }

        // Built here rather than at field init because it needs the attached activity as context.
        smsSender = new SmsSender(getActivity());
        rootView = inflater.inflate(R.layout.di_fragment, container, false);

        startButton = (FloatingActionButton)rootView.findViewById(R.id.start);
        stopButton = (FloatingActionButton)rootView.findViewById(R.id.stop);
        statusView = (TextView)rootView.findViewById(R.id.status);
        // Non-mode-1 inputs show offLabel for status 0 and onLabel otherwise. Mode 1 shows the raw
        // number instead.
        statusView.setText(digitalInput.status == 0 ? digitalInput.offLabel : digitalInput.onLabel);

        if (digitalInput.mode == 1) statusView.setText(""+digitalInput.status);

        // Only mode 1 shows the START and STOP buttons; other modes hide them with GONE, so they
        // take no layout space.
        if (digitalInput.mode == 1) {
            stopButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
        }
        else {
            stopButton.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
        }
        deviceImage = (ImageView)rootView.findViewById(R.id.deviceImage);
        // The casts require the background to be a StateListDrawable whose child at index 2 is a
        // GradientDrawable. Color.parseColor throws IllegalArgumentException if device.color
        // cannot be parsed.
        StateListDrawable drawable = (StateListDrawable) deviceImage.getBackground();
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        Drawable[] drawableItems = dcs.getChildren();
        GradientDrawable defaultShape = (GradientDrawable) drawableItems[2];
        int color = Color.parseColor(device.color);
        defaultShape.setColor(color);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStart();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStop();
            }
        });

        smsResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any result with extras closes the spinner, even for another id; only a matching
                // sms_ID shows a dialog. Example: "sent" with the current id closes the spinner
                // and shows success. "Not sent" with an older id only closes the spinner.
                if (intent.getExtras() != null) {
                    if (sending) {
                        sending = false;
                        progressDialog.dismiss();
                    }

                    if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.sent"))  {
                        if (intent.getExtras().getString("sms_ID").equals(smsId)) {

                            showSmsSentDialog();
                        }
                    }
                    else {
                        if (intent.getExtras().getString("com.selvitra.WEcontrol120.action.sms.result").equals("com.selvitra.WEcontrol120.action.sms.not.sent"))  {
                            if (intent.getExtras().getString("sms_ID").equals(smsId)) {
                                showSmsNotSentDialog();
                            }
                        }
                    }
                }

            }
        };


        // Registered until the screen is destroyed, so a result that comes while it is hidden
        // still closes the spinner.
        getActivity().registerReceiver(smsResultReceiver, smsResultFilter);

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters through the activity used in onCreateView, pairing with that registration.
        getActivity().unregisterReceiver(smsResultReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
