package com.selvitra.wecontrol120.b;

/**
 * A controller driven by SMS, one row of the devices_we120 table. The fields from model down are
 * not stored; they hold what the device reports by SMS or what a screen sets for the moment.
 */
public class Device {
    public int id;
    public String name = "";
    public String phoneNumber;
    public String password;
    public String version;
    public int alarms;
    public int resetAlarms;
    public int resetAlarmTime;
    public int confirm;
    public int enableAll;
    public int bootStatus;
    public String serviceCenter;
    public int onlyModem;
    public int signal;
    public int userType;
    public String image;
    public int configured;
    public int admin;
    public String lastUpdate;
    public String color;
    // The command language chosen when the device is added: 0 Italian, 1 English.
    public int language;
    public String remoteName;
    // The expansion whose configuration was last requested.
    public int selectedExpansionId;

    public String model;
    public String description;
    public int autoTimeUpdate;
    public int autoTime;
    public int priceOne;
    public int priceMore;
    public int dataConnected;
    public int dataDisconnected;
    public String clockTime;
    public int signalThreshold;
    public int enabled;
    public int protocol;
    public int interval;
    public int mode;
    public int timezone;
    public int daylightSaving;
    public int status;
}
