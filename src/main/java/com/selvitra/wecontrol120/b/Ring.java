package com.selvitra.wecontrol120.b;

/**
 * Links a user to the digital output that a ring from that user switches, one row of the rings
 * table.
 */
public class Ring {
    public int id;
    public int userId;
    public int digitalOutputId;
    public int mode;
}
