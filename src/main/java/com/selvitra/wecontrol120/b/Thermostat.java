package com.selvitra.wecontrol120.b;

/**
 * A thermostat built on an analog input, one row of the thermostat table. The threshold is stored
 * in tenths of a degree; thermostat is 1 when it is switched on. The fields from hysteresis down
 * are not stored.
 */
public class Thermostat {
    public int id;
    public int analogInputId;
    public int digitalInputId;
    public String messterm;
    public float temperature;
    public int min;
    public int max;
    public int threshold;
    public int digitalOutputId;
    public String name;
    public int thermostat;

    public int hysteresis;
    public int option;
    public String mode;
}
