/*
 * Stand-in for FTDI's D2XX library for Android (package com.ftdi.j2xx), which no registry serves.
 * It holds only the members that US408Sensor calls, written from those calls, and stands for the
 * FT232R adapters plugged into the USB port; FT_Device stands for the adapter's UART and the
 * pressure sensor on its RS-485 line. Not FTDI's code.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.io.IOException;

public class D2xxManager {

    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PURGE_RX = 1;
    public static final byte FT_PURGE_TX = 2;

    /** How many adapters are plugged in: one, unless a test plugs 0 or 2. */
    public static int adapters = 1;

    private static D2xxManager instance;

    public static class D2xxException extends IOException {
    }

    private D2xxManager() {
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instance == null) instance = new D2xxManager();
        return instance;
    }

    public boolean setVIDPID(int vendorId, int productId) {
        return vendorId != 0 && productId != 0;
    }

    public int createDeviceInfoList(Context context) {
        return adapters;
    }

    public FT_Device openByIndex(Context context, int index) {
        return index < adapters ? new FT_Device() : null;
    }
}
