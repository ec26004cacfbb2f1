package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

/**
 * Stand-in for the Epson ePOS2 SDK's printer search. No Epson device is reachable here, so a search
 * runs until it is stopped and never reports a device.
 */
public class Discovery {
    public static final int TYPE_PRINTER = 1;
    public static final int FILTER_NAME = 0;

    /**
     * Does nothing here; the SDK searches and calls the listener per device found.
     */
    public static void start(Context context, FilterOption filter, DiscoveryListener listener) throws Epos2Exception {
    }

    public static void stop() throws Epos2Exception {
    }
}
