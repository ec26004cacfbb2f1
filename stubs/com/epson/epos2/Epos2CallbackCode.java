package com.epson.epos2;

/**
 * Stand-in for the Epson ePOS2 SDK (ePOS2.jar, a vendor download): the result code that a
 * printer's receive callback reports, of which the app reads only success.
 */
public class Epos2CallbackCode {
    public static final int CODE_SUCCESS = 0;
}
