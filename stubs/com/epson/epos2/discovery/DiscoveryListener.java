package com.epson.epos2.discovery;

/**
 * Stand-in for the Epson ePOS2 SDK: callback for each device a search finds.
 */
public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
