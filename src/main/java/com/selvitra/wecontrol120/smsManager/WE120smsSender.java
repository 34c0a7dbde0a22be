/*
 * Sends one message per start command through SmsManager, with a sent PendingIntent that carries
 * the message's phone, text and id back on a private action. When that broadcast arrives, a
 * successful result is logged in messages_out through DatabaseHelper. Every result, or an
 * exception from the send call, is rebroadcast on the result action as SENT or NOT_SENT so screens
 * can match it by id. The radio receiver exists from onCreate to onDestroy, so a verdict that
 * arrives after the service stops is not handled.
 */
package com.selvitra.wecontrol120.smsManager;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.MessageOut;

/**
 * Sends the messages that SmsSender hands over, one sent PendingIntent each. On the radio's result
 * it broadcasts com.selvitra.WEcontrol120.action.sms.result with the message's sms_ID, and logs
 * each sent message in messages_out for the System screen.
 */
public class WE120smsSender extends Service {

    /**
     * These keys are shared by SmsSender's start intents, the private radio intents and the result
     * broadcast.
     */
    public static final String EXTRA_PHONE = "phoneNumber";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_SMS_ID = "sms_ID";

    /**
     * Used both as the action of the result broadcast and as the key of its SENT or NOT_SENT
     * extra.
     */
    static final String RESULT_ACTION = "com.selvitra.WEcontrol120.action.sms.result";
    static final String SENT = "com.selvitra.WEcontrol120.action.sms.sent";
    static final String NOT_SENT = "com.selvitra.WEcontrol120.action.sms.not.sent";
    /**
     * The intents on this action are limited to this package by send, so only this service's own
     * sends reach the receiver.
     */
    private static final String RADIO_RESULT_ACTION = "com.selvitra.WEcontrol120.action.sms.radio.result";

    /**
     * Each send takes a new request code. Intents that differ only in extras count as equal to
     * PendingIntent, so reusing a code with flags 0 would return the earlier PendingIntent with
     * the earlier message's phone, text and id.
     */
    private int requestCode = 0;

    private final BroadcastReceiver radioResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The radio sets the result code on the sent broadcast. Only RESULT_OK counts as sent,
            // and every error code becomes NOT_SENT.
            boolean sent = getResultCode() == Activity.RESULT_OK;
            if (sent) {
                // Only messages the radio accepted are logged, so a failed send leaves
                // messages_out unchanged.
                logMessage(intent.getStringExtra(EXTRA_PHONE), intent.getStringExtra(EXTRA_TEXT),
                        intent.getStringExtra(EXTRA_SMS_ID));
            }
            broadcastResult(intent.getStringExtra(EXTRA_SMS_ID), sent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(radioResultReceiver, new IntentFilter(RADIO_RESULT_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent. Intents without an id are ignored, because
        // the result could not be matched to any message.
        if (intent != null && intent.hasExtra(EXTRA_SMS_ID)) {
            send(intent.getStringExtra(EXTRA_PHONE), intent.getStringExtra(EXTRA_TEXT),
                    intent.getStringExtra(EXTRA_SMS_ID));
        }
        return START_STICKY;
    }

    private void send(String phone, String text, String smsId) {
        Intent radioResult = new Intent(RADIO_RESULT_ACTION);
        radioResult.setPackage(getPackageName());
        radioResult.putExtra(EXTRA_PHONE, phone);
        radioResult.putExtra(EXTRA_TEXT, text);
        radioResult.putExtra(EXTRA_SMS_ID, smsId);
        // The post-increment gives the first message code 0, the next 1, and so on for the life of
        // the service.
        PendingIntent sentIntent = PendingIntent.getBroadcast(this, requestCode++, radioResult, 0);
        try {
            // Every command the screens send fits one SMS
            SmsManager.getDefault().sendTextMessage(phone, null, text, sentIntent, null);
        } catch (RuntimeException e) {
            Log.e("WE120smsSender", "SMS not sent", e);
            // When sendTextMessage throws, the failure is reported at once under the same id, so
            // the screen still receives a result for that message.
            broadcastResult(smsId, false);
        }
    }

    private void broadcastResult(String smsId, boolean sent) {
        Intent result = new Intent(RESULT_ACTION);
        // The verdict is carried under the RESULT_ACTION key, with the value SENT or NOT_SENT.
        result.putExtra(RESULT_ACTION, sent ? SENT : NOT_SENT);
        result.putExtra(EXTRA_SMS_ID, smsId);
        sendBroadcast(result);
    }

    private void logMessage(String phone, String text, String smsId) {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        MessageOut messageOut = new MessageOut();
        // The logged row is tied to the device found by the number the message was sent to.
        messageOut.deviceId = databaseHelper.getDeviceByPhone(phone).id;
        messageOut.key = smsId;
        messageOut.date = databaseHelper.getCurrentDateTime();
        messageOut.text = text;
        databaseHelper.insertMessageOut(messageOut);
        databaseHelper.closeDatabase();
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration in onCreate.
        unregisterReceiver(radioResultReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
