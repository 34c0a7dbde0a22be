package com.selvitra.wecontrol120.b;

/**
 * A command of the full configuration, tied to a digital input, its H or L side and a user; one
 * row of the command table.
 */
public class Command {
    public int id;
    public int digitalInputId;
    public int userId;
    public String hl;
    public int command;
}
