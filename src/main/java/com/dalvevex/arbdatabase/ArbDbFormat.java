/*
 * Turns prices, quantities and date-time strings into display text using the shared ArbDbSetting
 * values. String and divided overloads lead into price(double, boolean) or qty(double, boolean),
 * which pass the decimal count and grouping flag to priceFormat. priceFormat first adjusts the
 * value through currentNumber. It then formats by pattern, by String.format, or by plain
 * Double.toString with truncation. Finally it strips trailing zeros and a bare dot, and maps zero
 * to an empty string unless showZero is set. The date helpers cut fixed positions out of strings
 * shaped like yyyy-MM-dd HH:mm:ss.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbstandard.ArbConvert;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class ArbDbFormat
{
    public static String price(String price)
    {
        return price(ArbConvert.StrToDouble(price));
    }

    public static String price(String price,double devide)
    {
        return price(ArbConvert.StrToDouble(price), devide);
    }

    public static String qty(String qty)
    {
        return qty(ArbConvert.StrToDouble(qty));
    }

    /**
     * Passes showZero false, so a zero quantity comes back as an empty string rather than "0".
     */
    public static String qty(double l)
    {
        return qty(l, false);
    }

    public static String price(double l,double devide)
    {
        // A divisor of zero is treated as one, so the value passes through undivided instead of
        // becoming infinity or NaN.
        if (devide == 0)
        {
            devide = 1;
        }

        return price(l / devide);
    }

    public static String price(double l)
    {
        // Like qty(double), this hides zero: a value that formats to "0" returns "".
        return price(l, false);
    }

    /**
     * Picks rounding by roundPrint: 0 keeps the value, 1 rounds to the nearest whole number, and
     * any other value rounds to the nearest multiple of it through roundSetting. Printed prices
     * always show zero.
     */
    public static String pricePrint(double l)
    {
        if (ArbDbSetting.roundPrint == 0)
        {
            return price(l, true);
        }
        else if (ArbDbSetting.roundPrint == 1)
        {
            double val = l;
            return price(Math.round(val), true);
        }
        else
        {
            double val = roundSetting(l);
            return price(val, true);
        }
    }

    /**
     * Rounds to the nearest multiple of roundPrint using the remainder. With roundPrint 5, 12
     * leaves 2, which is below 2.5, so it gives 10; 13 leaves 3, so it gives 15. A remainder of
     * exactly half rounds up.
     */
    public static double roundSetting(double l)
    {
        try {
            double r = ArbDbSetting.roundPrint;
            double x = l % r;

            if (x == 0)
            {
                return l;
            }

            if (x < (r / 2))
            {
                return l - x;
            }
            else
            {
                return l - x + r;
            }
        }

        catch (Exception ex)
        {

        }

        return l;
    }

    /**
     * Makes up for binary floating-point results such as 2.9999999. When the fractional digits
     * contain 999 and end in 9, or have 9 in the second-last place, it adds one unit in the last
     * written decimal place. Other values, and any value whose text cannot be sliced this way, are
     * returned unchanged.
     */
    public static double currentNumber(double l)
    {
        try {
            String x = Double.toString(l);

            int a = x.indexOf(".");

            if (a > 0)
            {
                if (x.indexOf("999") > 0)
                {
                    String xx = x.substring(a + 1, x.length());

                    // Last fractional digit is 9. y gains one zero per digit after the first, so
                    // "2.9999999" (7 digits) gets y+"1" = 0.0000001 and becomes about 3.0.
                    if (xx.substring(xx.length() - 1, xx.length()).equals("9") && xx.indexOf("999") >= 0)
                    {
                        int i = 1;

                        String y = "0.";

                        while (i < xx.length())
                        {
                            i++;

                            y += "0";
                        }

                        return l + Double.parseDouble(y + "1");
                    }
                    else if (xx.substring(xx.length() - 2, xx.length() - 1).equals("9") && xx.indexOf("999") >= 0)
                    {
                        int i = 2;

                        String y = "0.";

                        while (i < xx.length())
                        {
                            i++;

                            y += "0";
                        }

                        return l + Double.parseDouble(y + "1");
                    }
                }
            }
        }

        catch (Exception a)
        {

        }

        return l;
    }

    public static String price(double l, boolean showZero)
    {
        // A negative decimal count is written back as zero into the shared setting, so later
        // callers also see the corrected value.
        if (ArbDbSetting.decimalNumberPrice < 0)
        {
            ArbDbSetting.decimalNumberPrice = 0;
        }

        return priceFormat(l, showZero, ArbDbSetting.decimalNumberPrice, ArbDbSetting.isThousandsCommas);
    }

    public static String qty(double l, boolean showZero)
    {
        // Quantities use their own decimal count and never get thousands separators.
        if (ArbDbSetting.decimalNumberQty < 0)
        {
            ArbDbSetting.decimalNumberQty = 0;
        }

        return priceFormat(l, showZero, ArbDbSetting.decimalNumberQty, false);
    }

    /**
     * int0 is the number of decimals to keep. Any exception returns "0".
     */
    public static String priceFormat(double l, boolean showZero, int int0, boolean isThousandsCommas)
    {
        String price = "";
        double currentNumber = currentNumber(l);
        try
        {
            if (ArbDbSetting.isFormatNumSystem)
            {
                // Builds a pattern such as #,##0.00 for two decimals, or #,##0 for none. The US
                // locale fixes dot and comma as the separators whatever the device locale is.
                if (isThousandsCommas)
                {
                    String zer = "";

                    int i = 0;
                    while (i < int0)
                    {
                        i++;
                        zer += "0";
                    }

                    String x = zer;

                    if (!x.equals(""))
                    {
                        x = "." + x;
                    }

                    String h = "#,##0" + x;

                    if (!isThousandsCommas)
                    {
                        h = h.replace(",", "");
                    }

                    DecimalFormat j = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "US"));

                    j.applyPattern(h);
                    price = j.format(currentNumber);
                    if (price.equals(x))
                    {
                        price = "0";
                    }
                }
                else
                {
                    // Rounds to int0 decimals with a dot separator, for example 3.14159 with 2
                    // decimals gives 3.14.
                    price = String.format(Locale.US, "%." + Integer.toString(int0) + "f", currentNumber);
                }
            }
            else
            {
                // Without number formatting, Double.toString is used. It switches to scientific
                // notation for large or tiny values such as 1.0E7, so those are rewritten as plain
                // digits without grouping.
                price = Double.toString(currentNumber);
                if (price.indexOf("E") > 0)
                {
                    NumberFormat formatter = NumberFormat.getInstance();
                    formatter.setGroupingUsed(false);
                    price = formatter.format(currentNumber);
                }

                // Truncates rather than rounds. With int0 2, "3.14159" has its dot at 1 and length
                // 7, so it is cut to "3.14".
                if (price.indexOf(".") > 0)
                {
                    int a = price.indexOf(".");
                    if (a > 0)
                    {
                        int b = price.length();
                        if (a < b - (int0 + 1))
                        {
                            price = price.substring(0, a + int0 + 1);
                        }
                    }
                }
            }

            // Each suffix is removed only when it ends the string, so "12.0" becomes "12" while
            // "12.05" is kept.
            if (price.indexOf(".") > 0 && price.indexOf(".0") == price.length() - 2)
            {
                price = price.replace(".0", "");
            }

            if (price.indexOf(".") > 0 && price.indexOf(".00") == price.length() - 3)
            {
                price = price.replace(".00", "");
            }

            if (price.indexOf(".") > 0 && price.indexOf(".000") == price.length() - 4)
            {
                price = price.replace(".000", "");
            }

            // Walks from the right, dropping zeros until the first non-zero digit; "1.2500"
            // becomes "1.25". Shortening the string while i decreases keeps every index valid.
            if (price.indexOf(".") > 0 )
            {
                int b = price.indexOf(".");
                boolean isStart = true;
                for (int i = price.length() - 1; i > b ; i--)
                {
                    if (isStart == true)
                    {
                        if(price.substring(i, i + 1).equals("0"))
                        {
                            price = price.substring(0, i);
                        }
                        else
                        {
                            isStart = false;
                        }
                    }
                }
            }

            // A dot left at the end, as in "12." from "12.000000", is removed.
            if (price.indexOf(".") == price.length() - 1)
            {
                price = price.replace(".", "");
            }

            // Rounding a small negative such as -0.001 to two decimals can give "-0", which is
            // shown as "0".
            if (price.equals("-0"))
            {
                price = "0";
            }

            return ((price.equals("0") && showZero == false) ? "" : price);
        }
        catch (Exception e)
        {
            return "0";
        }
    }

    /**
     * Uses the full Double.toString precision after currentNumber, ignoring the decimal and
     * grouping settings. Only a trailing .0 on a whole number is dropped, so 12.0 gives "12" while
     * 12.5 stays "12.5".
     */
    public static String priceNone(double l, boolean showZero)
    {
        try
        {
            String x = Double.toString(currentNumber(l));

            int a = x.indexOf(".");

            if (a > 0)
            {
                if (x.indexOf(".0") == x.length() - 2)
                {
                    x = x.replace(".0", "");
                }

                if (x.indexOf(".") > 0 && x.indexOf(".00") == x.length() - 3)
                {
                    x = x.replace(".00", "");
                }

                if (x.indexOf(".") > 0 && x.indexOf(".000") == x.length() - 4)
                {
                    x = x.replace(".000", "");
                }
            }
            if (x.equals("-0"))
            {
                x = "0";
            }

            return ((x.equals("0") && showZero == false) ? "" : x);
        }
        catch(Exception e)
        {
            return "0";
        }
    }

    public static String priceNone(double l)
    {
        return priceNone(l, true);
    }

    /**
     * Follows the same steps as priceNone, applied to quantities.
     */
    public static String qtyNone(double l, boolean showZero)
    {
        try
        {
            String x = Double.toString(currentNumber(l));

            int a = x.indexOf(".");

            if (a > 0)
            {
                if (x.indexOf(".0") == x.length() - 2)
                {
                    x = x.replace(".0", "");
                }

                if (x.indexOf(".") > 0 && x.indexOf(".00") == x.length() - 3)
                {
                    x = x.replace(".00", "");
                }

                if (x.indexOf(".") > 0 && x.indexOf(".000") == x.length() - 4)
                {
                    x = x.replace(".000", "");
                }
            }
            if (x.equals("-0"))
            {
                x = "0";
            }

            return ((x.equals("0") && showZero == false) ? "" : x);
        }
        catch(Exception e)
        {
            return "0";
        }
    }

    public static String qtyNone(double l)
    {
        return qtyNone(l, true);
    }

    /**
     * Keeps the first ten characters, the yyyy-MM-dd part. Blank input gives "", and null is
     * returned as it is because the exception is caught.
     */
    public static String date(String d)
    {
        try {
            if (d.trim().equals(""))
            {
                return "";
            }

            if (d.length() > 10)
            {
                return d.substring(0, 10);
            }
        }
        catch (Exception ex)
        {

        }

        return d;
    }

    /**
     * Turns yyyy-MM-dd HH:mm:ss into yyyy-MM-ddTHH:mm:ssZ by adding a Z zone marker without
     * converting the time. A failure, such as null input, is logged under DB394 and the input is
     * returned.
     */
    public static String dateQR(String d)
    {
        try
        {
            return d.replace(" ", "T") + "Z";
        }
        catch (Exception ex)
        {
            ArbDbGlobal.addError("DB394", ex);
        }

        return d;
    }

    /**
     * When isUseDateSA is on, the year moves to the end. A full value yyyy-MM-dd HH:mm:ss becomes
     * HH:mm:ss MM-dd-yyyy, and a ten-character date becomes MM-dd-yyyy. Shorter strings pass
     * through unchanged.
     */
    public static String dateSa(String d)
    {
        if (ArbDbSetting.isUseDateSA == false)
        {
            return d;
        }

        try {
            if (d.trim().equals(""))
            {
                return "";
            }

            if (d.length() > 10)
            {
                d = d.substring(11) + " " + d.substring(5, 10) + "-" + d.substring(0, 4);
            }
            else if (d.length() == 10)
            {
                d = d.substring(5) + "-" + d.substring(0, 4);
            }
        }
        catch (Exception ex)
        {
            ArbDbGlobal.addError("DB394", ex);
        }

        return d;
    }

    /**
     * Turns a midnight time into 23:59:59, so a day-start value can act as the last second of that
     * day; other times stay the same.
     */
    public static String dateEndTime(String d)
    {
        try
        {
            d = d.replace(" 00:00:00", " 23:59:59");
        }
        catch (Exception ex)
        {

        }

        return d;
    }

    /**
     * Resets the time of any value longer than a date to midnight while keeping the date part.
     */
    public static String correctDate(String d)
    {
        try {
            if (d.trim().equals(""))
            {
                return "";
            }

            if (d.length() > 10)
            {
                return d.substring(0, 10) + " 00:00:00";
            }
        }
        catch (Exception ex)
        {

        }

        return d;
    }

    /**
     * Returns HH:mm from positions 11 to 16 of yyyy-MM-dd HH:mm:ss; shorter strings come back
     * unchanged.
     */
    public static String time(String d)
    {
        try {
            if (d.trim().equals(""))
            {
                return "";
            }

            if (d.length() >= 16)
            {
                return d.substring(11, 16);
            }
        }
        catch (Exception ex)
        {

        }

        return d;
    }

    /**
     * Drops the seconds, keeping yyyy-MM-dd HH:mm.
     */
    public static String datetime(String d)
    {
        try {
            if (d.trim().equals(""))
            {
                return "";
            }

            if (d.length() > 16)
            {
                return d.substring(0, 16);
            }
        }
        catch (Exception ex)
        {

        }

        return d;
    }
}
