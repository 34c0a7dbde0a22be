package com.selvitra.wecontrol120.b;

/**
 * The H or L alarm of a digital input as the full configuration reports it, one row of the
 * alarm_di table.
 */
public class Alarm {
    public int id;
    public int digitalInputId;
    public String hl;
    public int delay;
    public String message;
    public String ab;
}
