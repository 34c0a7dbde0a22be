package com.selvitra.wecontrol120.b;

/**
 * An analog input of a device, one row of the analog_input table, with its two threshold alarms A
 * and B. Thresholds, min and max are stored scaled by 10^decimals. The fields from minScaled down
 * are not stored.
 */
public class AnalogInput {
    public int id;
    public int number;
    public String name;
    public int min;
    public int max;
    public int decimals;
    public String unit;
    // The last reading reported by the device.
    public float status;
    public int deviceId;

    public float thresholdA;
    public String hlA;
    public int delayA;
    public int digitalOutputA;
    public int doModeA;
    public String messageA;
    public int alarmAEnabled;

    public float thresholdB;
    public String hlB;
    public int delayB;
    public int digitalOutputB;
    public int doModeB;
    public String messageB;
    public int alarmBEnabled;

    public int minScaled;
    public int maxScaled;
    public int offset;
    public int scale;
}
