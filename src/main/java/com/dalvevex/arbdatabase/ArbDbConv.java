/*
 * Formats Java values as SQL literal text to be joined into statements. Every string-like form
 * goes through quoted, which doubles single quotes and turns null into an empty literal. Among
 * those, quotedGuid differs only by its leading space. The group form alone takes its input as
 * already escaped and only wraps it.
 */
package com.dalvevex.arbdatabase;

import java.math.BigDecimal;

/**
 * SQL literals for the hand-written SQL and the stored-procedure calls. Each form is accepted by
 * SQLite as well as by the MySQL and MSSQL back ends: GUIDs, dates and text as quoted text with
 * inner quotes doubled, booleans as 1/0, numbers as plain decimal text.
 */
public class ArbDbConv {

    //------------------------------------------------------------------------------------------------
    private static String quoted(String value) {
        //--------------------------------------------------------------------------------------------
        // Null is written as the empty text.
        if (value == null) value = "";
        // Example: O'Neil becomes 'O''Neil', and null becomes ''.
        return "'" + value.replace("'", "''") + "'";
    }
    //------------------------------------------------------------------------------------------------
    public static String quotedGuid(String value) {
        //--------------------------------------------------------------------------------------------
        // The leading space lets the value follow a procedure name directly ("proX" + quotedGuid(g)).
        return " " + quoted(value);
    }
    //------------------------------------------------------------------------------------------------
    public static String quotedStr_R(String value) {
        //--------------------------------------------------------------------------------------------
        return quoted(value);
    }
    //------------------------------------------------------------------------------------------------
    public static String quotedDate(String value) {
        //--------------------------------------------------------------------------------------------
        return quoted(value);
    }
    //------------------------------------------------------------------------------------------------
    public static String quotedBool(boolean value) {
        //--------------------------------------------------------------------------------------------
        return value ? "1" : "0";
    }
    //------------------------------------------------------------------------------------------------
    public static String quotedInt32(int value) {
        //--------------------------------------------------------------------------------------------
        return Integer.toString(value);
    }
    //------------------------------------------------------------------------------------------------
    public static String quotedDouble(double value) {
        //--------------------------------------------------------------------------------------------
        // Plain digits with a '.' separator whatever the locale, never the exponent form.
        return BigDecimal.valueOf(value).toPlainString();
    }
    //------------------------------------------------------------------------------------------------
    public static String quotedGuidGroup(String value) {
        //--------------------------------------------------------------------------------------------
        // The group comes already escaped for use inside a literal ("(''a'', ''b'')"), so it is
        // only wrapped; an empty group gives the empty text ''.
        if (value == null) value = "";
        // Quotes are not doubled here, so the caller's escaping is kept exactly; e.g. (''a'',
        // ''b'') becomes '(''a'', ''b'')'.
        return "'" + value + "'";
    }
}
