/*
 * Two plain field holders whose defaults describe an empty value, so a new instance means no
 * position or no code read.
 */
package com.dalvevex.arbstandard;

/**
 * Data holders shared by the packages.
 */
public class ArbClass {

    /**
     * A position in degrees; 0, 0 when unknown.
     */
    public static class ArbTLocation {
        public double lat = 0;
        public double lon = 0;
    }

    /**
     * The fields of a Saudi e-invoice QR code (tags 1 to 6). datetime is "yyyy-MM-dd HH:mm:ss";
     * isEnable is true only for a code that was read successfully.
     */
    public static class TFullQR {
        public String companyName = "";
        public String taxNumber = "";
        public String datetime = "";
        public double totalFinal = 0;
        public double totalVat = 0;
        public String billGUID = "";
        /**
         * The other fields keep their empty defaults until set, so this flag is what tells a read
         * code from a blank one.
         */
        public boolean isEnable = false;
    }
}
