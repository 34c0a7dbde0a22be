package com.selvitra.wecontrol120.b;

/**
 * A port of a device, one row of the port table. The fields from type down are not stored.
 */
public class Port {
    public int id;
    public int port;
    public int baudrate;
    public int dataBit;
    public int stopBit;
    public int parity;
    public int deviceId;

    public int type;
    public int enabled;
    public int sourcePort;
    public int destinationPort;
}
