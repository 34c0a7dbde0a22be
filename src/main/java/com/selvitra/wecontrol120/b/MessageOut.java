package com.selvitra.wecontrol120.b;

/**
 * One sent SMS in the log of a device, one row of the messages_out table. The key is the id the
 * message was sent with.
 */
public class MessageOut {
    public int id;
    public int deviceId;
    public String key;
    public String date;
    public String text;
}
