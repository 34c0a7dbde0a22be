package com.selvitra.wecontrol120.smsManager;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue a screen fills before asking for confirmation. sendAll() hands each queued message
 * to the WE120smsSender service, which sends it and broadcasts its result under the message's id.
 * The constructor only keeps the Context, since screens build it before they have a base context.
 */
public class SmsSender {

    private final Context context;
    private final List<String[]> messages = new ArrayList<>();

    public SmsSender(Context context) {
        this.context = context;
    }

    public void addMessage(String phone, String text, String smsId) {
        messages.add(new String[]{phone, text, smsId});
    }

    public void clear() {
        messages.clear();
    }

    public int getMessageCount() {
        return messages.size();
    }

    public void sendAll() {
        for (String[] message : messages) {
            Intent intent = new Intent(context, WE120smsSender.class);
            intent.putExtra(WE120smsSender.EXTRA_PHONE, message[0]);
            intent.putExtra(WE120smsSender.EXTRA_TEXT, message[1]);
            intent.putExtra(WE120smsSender.EXTRA_SMS_ID, message[2]);
            context.startService(intent);
        }
        messages.clear();
    }
}
