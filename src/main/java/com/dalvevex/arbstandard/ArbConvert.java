/*
 * Parses text into numbers and booleans, returning a fallback instead of throwing, and builds and
 * reads the tag-length-value bill code. strToHexBill writes one field as hex, base64Encode_Hex
 * turns the joined hex into Base64, and getQrBill decodes such Base64 back into a TFullQR.
 * getQrBill uses StrToDouble for its amount fields, so a bad amount becomes 0 rather than failing
 * the whole code.
 */
package com.dalvevex.arbstandard;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Conversions that never throw: bad or empty text gives 0, false or the default passed in.
 */
public class ArbConvert {

    //------------------------------------------------------------------------------------------------
    public static int StrToInt(String text) {
        //--------------------------------------------------------------------------------------------
        return StrToInt(text, 0);
    }
    //------------------------------------------------------------------------------------------------
    public static int StrToInt(String text, int defValue) {
        //--------------------------------------------------------------------------------------------
        try {
            // Trimming lets padded input such as " 42 " give 42; null text, "4.5" or a number
            // outside the int range throws here and falls through to defValue.
            return Integer.parseInt(text.trim());
        } catch (Exception ex) {
            return defValue;
        }
    }
    //------------------------------------------------------------------------------------------------
    public static double StrToDouble(String text) {
        //--------------------------------------------------------------------------------------------
        try {
            // formatted prices carry thousands commas, e.g. "1,234.50"
            return Double.parseDouble(text.replace(",", "").trim());
        } catch (Exception ex) {
            // Null text also lands here, because replace on null throws.
            return 0;
        }
    }
    //------------------------------------------------------------------------------------------------
    public static boolean StrToBool(String text) {
        //--------------------------------------------------------------------------------------------
        return StrToBool(text, false);
    }
    //------------------------------------------------------------------------------------------------
    public static boolean StrToBool(String text, boolean defValue) {
        //--------------------------------------------------------------------------------------------
        if (text == null) return defValue;
        String value = text.trim();
        // After trimming, only "1"/"0" and true/false in any case are recognised; "yes" or ""
        // return defValue.
        if (value.equals("1") || value.equalsIgnoreCase("true")) return true;
        if (value.equals("0") || value.equalsIgnoreCase("false")) return false;
        return defValue;
    }
    //------------------------------------------------------------------------------------------------
    public static String BoolToSql(boolean value) {
        //--------------------------------------------------------------------------------------------
        return value ? "1" : "0";
    }
    //------------------------------------------------------------------------------------------------
    public static String GetStr(String text) {
        //--------------------------------------------------------------------------------------------
        return text == null ? "" : text;
    }
    //------------------------------------------------------------------------------------------------
    public static String trimAll(String text) {
        //--------------------------------------------------------------------------------------------
        // String.trim also drops the line breaks and tabs around a SQL batch
        return text.trim();
    }
    //------------------------------------------------------------------------------------------------
    public static int getColorHexTrans(int color) {
        //--------------------------------------------------------------------------------------------
        // A negative value already carries its own alpha; otherwise the colour gets half alpha.
        if (color < 0) return color;
        // Example: 0x00FF0000 becomes 0x80FF0000; a positive value with alpha 0x7F, such as
        // 0x7F00FF00, also has its alpha replaced by 0x80.
        return (color & 0x00FFFFFF) | 0x80000000;
    }
    //------------------------------------------------------------------------------------------------
    public static String strToHexBill(int tag, String value) {
        //--------------------------------------------------------------------------------------------
        // One TLV field: tag byte, length byte (of the UTF-8 bytes), UTF-8 bytes; as hex text.
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        // Example: tag 1 with value "AB" gives "01", then "02" for two bytes, then "4142", so
        // "01024142"; a non-ASCII character counts as several bytes in the length.
        StringBuilder hex = new StringBuilder();
        hex.append(String.format("%02X", tag & 0xFF));
        hex.append(String.format("%02X", data.length & 0xFF));
        for (byte b : data) hex.append(String.format("%02X", b & 0xFF));
        return hex.toString();
    }
    //------------------------------------------------------------------------------------------------
    public static String base64Encode_Hex(String hex) {
        //--------------------------------------------------------------------------------------------
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two hex digits make one byte, and the loop bound ignores an odd trailing digit;
        // "01024142" gives bytes 01 02 41 42 and the Base64 text "AQJBQg==" with no line breaks.
        for (int i = 0; i + 1 < hex.length(); i += 2)
            out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
    //------------------------------------------------------------------------------------------------
    public static ArbClass.TFullQR getQrBill(String text) {
        //--------------------------------------------------------------------------------------------
        ArbClass.TFullQR qr = new ArbClass.TFullQR();
        try {
            // Base64.DEFAULT accepts line breaks in the text; invalid Base64 throws and ends in
            // the catch with isEnable false.
            byte[] data = Base64.decode(text.trim(), Base64.DEFAULT);
            int pos = 0;
            int count = 0;
            // Each pass needs at least the tag and length bytes; a single leftover byte stops the
            // loop and later fails the pos check.
            while (pos + 2 <= data.length) {
                int tag = data[pos] & 0xFF;
                int length = data[pos + 1] & 0xFF;
                // A field that claims more bytes than remain stops decoding and returns the fields
                // read so far, without setting isEnable.
                if (pos + 2 + length > data.length) return qr;
                String value = new String(data, pos + 2, length, StandardCharsets.UTF_8);
                pos += 2 + length;
                // Tags 1 to 6 fill the fields; any other tag is skipped with continue, so it is
                // neither stored nor counted.
                if (tag == 1) qr.companyName = value;
                else if (tag == 2) qr.taxNumber = value;
                // the code holds "yyyy-MM-ddTHH:mm:ssZ"
                else if (tag == 3) qr.datetime = value.replace("T", " ").replace("Z", "");
                else if (tag == 4) qr.totalFinal = StrToDouble(value);
                else if (tag == 5) qr.totalVat = StrToDouble(value);
                else if (tag == 6) qr.billGUID = value;
                else continue;
                count++;
            }
            // The code is enabled only when six known fields were counted and the last field ends
            // exactly at the end of the data.
            qr.isEnable = count == 6 && pos == data.length;
        } catch (Exception ex) {
            qr.isEnable = false;
        }
        return qr;
    }
}
