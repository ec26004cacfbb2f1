/*
 * Checks how ArbConvert turns text into numbers and booleans on padded, malformed, null and empty
 * input. It also encodes a bill with getQrSaudi and reads it back with getQrBill to check that its
 * fields survive the round trip.
 */
package com.dalvevex.arbstandard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvevex.arbdatabase.ArbDbClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArbConvertTest {

    @Test
    public void badOrEmptyTextGivesDefault() {
        // Spaces around the number are trimmed, but trailing letters make the whole text fail and
        // give 0, not the leading 12.
        assertEquals(12, ArbConvert.StrToInt(" 12 "));
        assertEquals(0, ArbConvert.StrToInt("12a"));
        // The second argument is the default returned for null.
        assertEquals(7, ArbConvert.StrToInt(null, 7));
        // The comma is read as a thousands separator: "1,234.50" gives 1234.5.
        assertEquals(1234.5, ArbConvert.StrToDouble("1,234.50"), 0);
        assertEquals(0, ArbConvert.StrToDouble(""), 0);
        assertTrue(ArbConvert.StrToBool("1"));
        assertFalse(ArbConvert.StrToBool("false", true));
        // Text that is neither true nor false returns the given default, while "false" wins over a
        // true default.
        assertTrue(ArbConvert.StrToBool("x", true));
    }

    @Test
    public void billQrCodeReadsBackItsFields() {
        ArbDbClass.TFullQRPrint bill = new ArbDbClass.TFullQRPrint();
        bill.companyName = "شركة Test";
        bill.taxNumber = "300000000000003";
        bill.datetime = "2024-03-05 14:30:00";
        bill.totalFinal = 115;
        bill.totalVat = 15;
        bill.billGUID = "0b1c2d3e-4f50-6172-8394-a5b6c7d8e9f0";

        // Encodes with getQrSaudi and decodes with getQrBill; the company name mixes Arabic and
        // Latin letters to check that both survive.
        ArbClass.TFullQR read = ArbConvert.getQrBill(bill.getQrSaudi());

        assertTrue(read.isEnable);
        assertEquals(bill.companyName, read.companyName);
        assertEquals(bill.datetime, read.datetime);
        assertEquals(115, read.totalFinal, 0);
        assertEquals(bill.billGUID, read.billGUID);
        // Text that is not a bill QR yields a result with isEnable false instead of an exception.
        assertFalse(ArbConvert.getQrBill("12345678").isEnable);
    }
}
