package com.selvitra.wecontrol120.b;

/**
 * Gives a user access to an analog input, one row of the user_ai table.
 */
public class AnalogInputLink {
    public int userId;
    public int analogInputId;
}
