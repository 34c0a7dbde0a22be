/*
 * Runs a dynamically registered receiver for incoming SMS that exists only while the service is
 * alive. It registers in onCreate and unregisters in onDestroy. Each delivery's parts are grouped
 * by sender in arrival order. The sender's number is swapped for the stored form of a matching
 * device, and each joined text goes to a new SmsMessageHandler.
 */
package com.selvitra.wecontrol120.smsManager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for incoming SMS while it runs. The PDUs of one delivery are joined per sender and
 * handed to SmsMessageHandler, with the sender's number written as the matching device stores it.
 */
public class WE120smsReceiver extends Service {

    /**
     * Created once per service instance, so the same object is passed to registerReceiver and
     * unregisterReceiver.
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null array means the intent held no readable PDUs, so there is nothing to hand on.
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages == null) {
                return;
            }
            // Insertion order keeps senders in the order their first part arrived. Appending keeps
            // the parts of a long message in delivery order, so one multipart SMS becomes one
            // text.
            Map<String, StringBuilder> bodies = new LinkedHashMap<>();
            for (SmsMessage message : messages) {
                if (message == null) {
                    continue;
                }
                String sender = message.getOriginatingAddress();
                if (!bodies.containsKey(sender)) {
                    bodies.put(sender, new StringBuilder());
                }
                bodies.get(sender).append(message.getMessageBody());
            }
            for (Map.Entry<String, StringBuilder> entry : bodies.entrySet()) {
                // The looked-up number is used both to build the handler and as the sender
                // argument, so both see the same form.
                String senderNum = storedNumber(context, entry.getKey());
                new SmsMessageHandler(context, senderNum).onSmsReceived(entry.getValue().toString(), senderNum);
            }
        }
    };

    // The handler and the screens compare numbers with equals, so a device's own form is used
    private static String storedNumber(Context context, String sender) {
        // The device list is read and the database closed before the loop, so a return from inside
        // the loop leaves nothing open.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        List<Device> devices = databaseHelper.getAllDevices();
        databaseHelper.closeDatabase();
        for (Device device : devices) {
            // PhoneNumberUtils.compare matches loosely, so a sender seen as 3331234567 can match a
            // device stored as +393331234567, and the stored form is returned.
            if (PhoneNumberUtils.compare(device.phoneNumber, sender)) {
                return device.phoneNumber;
            }
        }
        // With no matching device, the number is passed on exactly as the network gave it.
        return sender;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the receiver again through onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
