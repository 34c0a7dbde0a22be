package com.selvitra.wecontrol120.b;

/**
 * A digital output of a device, one row of the digital_output table. Its number is the argument of
 * the ON and OFF commands; modes 2 and 3 are pulse modes. The state is kept as the text "0" or
 * "1". The option field is not stored.
 */
public class DigitalOutput {
    public int id;
    public int number;
    public String name;
    public int mode;
    public String label0;
    public String label1;
    public int delay;
    public int pulse;
    public String state;
    public int deviceId;

    public int option;
}
