package com.selvitra.wecontrol120.b;

/**
 * Alarm A or B of an analog input as the full configuration reports it, one row of the alarm_ai
 * table.
 */
public class AlarmAi {
    public int id;
    public int analogInputId;
    public String ab;
    public int threshold;
    public String hl;
    public int delay;
    public int digitalOutputId;
    public int mode;
    public String message;
}
