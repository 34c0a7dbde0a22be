package com.selvitra.wecontrol120.b;

/**
 * One stored part of a reply that the device spreads over several SMS, one row of the
 * multipart_messages table. The parts of one reply share its key.
 */
public class MultipartMessage {
    public int id;
    public int deviceId;
    public String key;
    public String date;
    public String text;
    public int part;
    public int total;
}
