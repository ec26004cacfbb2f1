/*
 * Checks that ArbDbConv's quoting helpers build a where clause that SQLite accepts for every
 * column type in one table. Plain SQL inserts a row whose name contains a quote, plus a bit, a
 * datetime, a small float and an int. The clause built from the helpers must then match exactly
 * that one row.
 */
package com.dalvevex.arbdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvevex.arbsqlserver.ArbDbSQL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArbDbConvTest {

    @Test
    public void literalsSelectTheRowInSQLite() {
        ArbDbSQL con = new ArbDbSQL(RuntimeEnvironment.getApplication(), "conv", false);
        assertTrue(con.open());
        con.execute("create table T (GUID uniqueidentifier, Name varchar(50), IsView bit, Date datetime, Price float, Qty int)");
        // 'O''Neil' is SQL's doubled-quote form of O'Neil. quotedStr_R must escape the raw text
        // the same way for the names to match.
        con.execute("insert into T values ('0AFAB7A5-BDAC-42E4-AD38-DBED3A71D283', 'O''Neil', 1, '2024-03-05 14:30:00', 0.00001, 7)");

        String where = "GUID =" + ArbDbConv.quotedGuid("0AFAB7A5-BDAC-42E4-AD38-DBED3A71D283")
                + " and Name = " + ArbDbConv.quotedStr_R("O'Neil")
                + " and IsView = " + ArbDbConv.quotedBool(true)
                + " and Date < " + ArbDbConv.quotedDate("2024-03-06")
                + " and Price = " + ArbDbConv.quotedDouble(0.00001)
                + " and Qty = " + ArbDbConv.quotedInt32(7);

        // The count is 1 only if every quoted literal compares equal to the stored value. For the
        // date, the comparison is less-than against the next day.
        assertEquals(1, con.getCount("T", where));
        con.close();
    }
}
