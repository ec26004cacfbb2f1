package com.epson.epos2.discovery;

/**
 * Stand-in for the Epson ePOS2 SDK: what a search looks for.
 */
public class FilterOption {
    private int deviceType = Discovery.TYPE_PRINTER;
    private int epsonFilter = Discovery.FILTER_NAME;

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setEpsonFilter(int epsonFilter) {
        this.epsonFilter = epsonFilter;
    }
}
