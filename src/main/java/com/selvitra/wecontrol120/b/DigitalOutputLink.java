package com.selvitra.wecontrol120.b;

/**
 * Gives a user access to a digital output, one row of the user_do table.
 */
public class DigitalOutputLink {
    public int userId;
    public int digitalOutputId;
}
