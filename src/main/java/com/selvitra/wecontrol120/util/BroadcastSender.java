package com.selvitra.wecontrol120.util;

import android.content.Context;
import android.content.Intent;

/**
 * Sends one app broadcast: the action given at construction, with the string extras put before
 * send().
 */
public class BroadcastSender {

    private final Context context;
    private final Intent intent;

    public BroadcastSender(Context context, String action) {
        this.context = context;
        this.intent = new Intent(action);
    }

    public void putExtra(String key, String value) {
        intent.putExtra(key, value);
    }

    public void send() {
        context.sendBroadcast(intent);
    }
}
