package com.epson.epos2.printer;

/**
 * Stand-in for the Epson ePOS2 SDK: callback with the result of a sendData job.
 */
public interface ReceiveListener {
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
