package com.selvitra.wecontrol120.b;

/**
 * An expansion module of a device, one row of the expansions table. The configuration is kept as
 * the two hex digits sent in XP100SETCFG and stored in the hex column; "00", the column's default,
 * until one is known.
 */
public class Expansion {
    public int id;
    public int type;
    public int address;
    public int deviceId;
    public String config = "00";
}
