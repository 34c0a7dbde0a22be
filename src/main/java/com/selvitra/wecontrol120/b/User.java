package com.selvitra.wecontrol120.b;

/**
 * A phone number allowed to use a device, one row of the users table. The users reply also fills
 * callOption, smsOption, alarmEnabled, startTime and endTime, which have no column.
 */
public class User {
    public int id;
    public int deviceId;
    public String phoneNumber;
    public String name;
    public int level;
    public int alarms;
    public int loop;
    public int loopPeriod;
    public int ring;

    public int callOption;
    public int smsOption;
    public int alarmEnabled;
    public int startTime;
    public int endTime;
    public int digitalOutputId;
    public int digitalOutputMode;
}
