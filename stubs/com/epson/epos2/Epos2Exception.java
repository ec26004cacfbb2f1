package com.epson.epos2;

/**
 * Stand-in for the Epson ePOS2 SDK (ePOS2.jar, a vendor download): the SDK's checked exception,
 * carrying one of its error codes.
 */
public class Epos2Exception extends Exception {
    public static final int ERR_CONNECT = 2;
    public static final int ERR_PROCESSING = 6;
    public static final int ERR_DISCONNECT = 10;

    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2Exception: " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
