/*
 * Shared by both server tests: save writes a one-item bill through AppBills.createBill1 on a given
 * connection, and assertReadBack queries the bill joined to its item on any connection and checks
 * the stored fields. save points ArbDbGlobal.conApp at the connection before calling AppBills and
 * leaves it set, which is why the tests clear it in tearDown. The totals passed to createBill1
 * match the item: qty 2 at price 7.5 gives 15, which assertReadBack expects as TotalFinal.
 */
package com.dalvevex.arbsqlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.taldavik.accapp.AppBills;

/** A one-item bill saved through the app's AppBills on a connection, and its checks when read back. */
final class CompanyBill {
    /**
     * Passed for every GUID argument the bill leaves unset, and used by the server test as the
     * operand of pos_number.
     */
    static final String ZERO = "00000000-0000-0000-0000-000000000000";

    static void save(ArbDbSQL con, String billGUID, String matGUID) throws Exception {
        ArbDbGlobal.conApp = con;
        ArbDbClass.BillItems item = new ArbDbClass.BillItems();
        item.matGUID = matGUID;
        item.qty = 2;
        item.price = 7.5;
        new AppBills().createBill1(billGUID, false, false, 0, false, ZERO, "2024-03-05 00:00:00", "2024-03-05 10:15:00",
                "table 4", 0, ZERO, ZERO, ZERO, 15, 15, 0, 0, 0, 0, 0, 0, 0, 0, false, ZERO, ZERO, 1,
                new ArbDbClass.BillItems[]{item}, true);
    }

    static void assertReadBack(ArbDbSQL con, String billGUID, String matGUID) throws Exception {
        // The inner join gives no row for a bill without items, so a count of 1 means one bill
        // with exactly one item.
        ArbDbCursor c = con.rawQuery("select Bills.Number, Bills.DateTime, Bills.TotalFinal, Bills.IsPosted, Bills.Notes,"
                + " BillItems.MaterialGUID, BillItems.Qty from Bills inner join BillItems on BillItems.ParentGUID = Bills.GUID"
                + " where Bills.GUID = '" + billGUID + "'");
        try {
            assertEquals(1, c.getCountRow());
            assertEquals(1, c.getInt("Number"));
            assertEquals("2024-03-05 10:15:00", c.getDateTime("DateTime"));
            // 15 is qty 2 times price 7.5, the total passed to createBill1.
            assertEquals(15, c.getDouble("TotalFinal"), 0);
            assertTrue(c.getBool("IsPosted"));
            assertEquals("table 4", c.getStr("Notes"));
            // getGuid must return the same text save was given, so this also checks that the GUID
            // survives the trip.
            assertEquals(matGUID, c.getGuid("MaterialGUID"));
            assertEquals(2, c.getDouble("Qty"), 0);
        } finally {
            c.close();
        }
    }
}
