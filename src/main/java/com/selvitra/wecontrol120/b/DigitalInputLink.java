package com.selvitra.wecontrol120.b;

/**
 * Gives a user access to a digital input, one row of the user_di table.
 */
public class DigitalInputLink {
    public int userId;
    public int digitalInputId;
}
