package com.selvitra.wecontrol120.b;

/**
 * A digital input of a device, one row of the digital_input table. Mode 1 is a counter, which
 * uses start, stop, sendFrequency and digitalOutputId. Alarm A is the H alarm and alarm B the L
 * alarm. The fields from linkOption down are not stored.
 */
public class DigitalInput {
    public int id;
    public int number;
    public String name;
    public int mode;
    public String offLabel;
    public String onLabel;
    public int status;
    public int start;
    public int stop;
    public int sendFrequency;
    public int digitalOutputId;
    public int deviceId;

    public String hlA;
    public int delayA;
    public String messageA;
    public int enableA;

    public String hlB;
    public int delayB;
    public String messageB;
    public int enableB;

    public int linkOption;
    public int linkMode;
    public int linkValue;
}
