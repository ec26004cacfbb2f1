package com.dalvevex.arbdatabase;

import java.io.File;

/**
 * Constants of the database library: the app's folders and files, the demo limit and the value
 * arrays of its spinners. The app's Const extends this class, so each member is also read as
 * Const.X.
 */
public class ArbDbConst {

    /**
     * Folder of the demo bill count and block files, relative to the external directory.
     */
    public static String defSecurity = File.separator + "Security" + File.separator;

    /**
     * Price columns of Materials, one for each entry of the price lists (Const.itemsPrice and
     * Const.itemsPriceCost): "PriceNull" stands for no price (or cost), "Last" for the last
     * purchase cost and "LastCustom" for the last price given to the customer.
     */
    public static String[] itemsPriceField = new String[]{
            "PriceNull",
            "Wholesale",
            "WholesaleHalf",
            "Distributor",
            "Export",
            "Mafraq",
            "Consumer",
            "Offer",
            "Last",
            "LastCustom"
    };

    /**
     * POS part types, in the order of ArbDbSetting.partPosType: 0 sales, 1 restaurant, 2 hotels,
     * 3 saloon.
     */
    public static int[] itemsTypePartPos = new int[]{
            R.string.sales,
            R.string.manage_pos_restaurant,
            R.string.manage_pos_hotels,
            R.string.manage_pos_saloon
    };

    //------------------------------------------------------------------------------------------------
    public static String defPath() {
        //--------------------------------------------------------------------------------------------
        // Relative to the system or external directory, so "images" etc. can be appended directly.
        return File.separator + ArbDbSetting.getAppName() + File.separator;
    }
    //------------------------------------------------------------------------------------------------
    public static String defGoldenPath() {
        //--------------------------------------------------------------------------------------------
        // Shared by every app mode, so the serial number outlives a reinstall or another mode.
        return File.separator + "Golden" + File.separator;
    }
    //------------------------------------------------------------------------------------------------
    public static String serialNumberFile() {
        //--------------------------------------------------------------------------------------------
        return "serial.txt";
    }
    //------------------------------------------------------------------------------------------------
    public static String defSecurityFile() {
        //--------------------------------------------------------------------------------------------
        return ArbDbSetting.getAppName() + "_bills.txt";
    }
    //------------------------------------------------------------------------------------------------
    public static String defSecurityBlock() {
        //--------------------------------------------------------------------------------------------
        return ArbDbSetting.getAppName() + "_block.txt";
    }
    //------------------------------------------------------------------------------------------------
    public static int maxBillsDemo() {
        //--------------------------------------------------------------------------------------------
        // Bills allowed in the demo version.
        return 50;
    }
}
