package com.epson.epos2.printer;

/**
 * Stand-in for the Epson ePOS2 SDK: printer status. With no printer connected it reads not
 * connected and offline, everything else unknown (-1).
 */
public class PrinterStatusInfo {
    /**
     * Fixed values here; the SDK fills these from the state the printer reports.
     */
    private int connection = Printer.FALSE;
    private int online = Printer.FALSE;
    private int coverOpen = -1;
    private int paper = -1;
    private int paperFeed = -1;
    private int panelSwitch = -1;
    private int errorStatus = -1;
    private int autoRecoverError = -1;
    private int batteryLevel = -1;

    public int getConnection() { return connection; }
    public int getOnline() { return online; }
    public int getCoverOpen() { return coverOpen; }
    public int getPaper() { return paper; }
    public int getPaperFeed() { return paperFeed; }
    public int getPanelSwitch() { return panelSwitch; }
    public int getErrorStatus() { return errorStatus; }
    public int getAutoRecoverError() { return autoRecoverError; }
    public int getBatteryLevel() { return batteryLevel; }
}
