package com.dalvevex.arbprintgeneral;

/**
 * The printer-model ids of com.dalvevex.arbprintermhm.ArbPrinterConst under the name the report
 * printers import, plus the A4 page size in pixels, the same 1190 x 1684 grid that
 * ArbPrinterGlobal pads and slices A4 pages to.
 */
public class ArbPrinterConst extends com.dalvevex.arbprintermhm.ArbPrinterConst {
    //------------------------------------------------------------------------------------------------
    public static int pageWidthA4() {
        //--------------------------------------------------------------------------------------------
        return 1190;
    }
    //------------------------------------------------------------------------------------------------
    public static int pageHeightA4() {
        //--------------------------------------------------------------------------------------------
        return 1684;
    }
}
