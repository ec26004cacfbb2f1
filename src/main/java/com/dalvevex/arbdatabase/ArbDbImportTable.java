/*
 * Copies rows of one table from the global connection ArbDbGlobal.con() into the table of the same
 * name on the target connection con, inside transactions on con. The column list of the target
 * drives both a parameterized insert and a matching select. Each source row is bound column by
 * column according to the column type, and a commit happens every 5000 rows. Optional modes limit
 * the copy to rows above the target's highest Number or to a list of GUIDs, or empty the target
 * first. getGuidTable builds the quoted, comma-separated GUID list that importTable takes as
 * guidS.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbDateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ArbDbImportTable
{
    /**
     * Returns true only when every row was inserted. A failed row is logged and copying goes on.
     * Any other failure rolls back the transaction still open (batches already committed stay) and
     * returns false. guidS must be empty or a quoted, comma-separated list, because it is pasted
     * into the SQL text.
     */
    public boolean importTable(ArbDbSQL con, String tableName, boolean noIndex, boolean isReplace, boolean deleteTable, String guidS)
    {
        try
        {
            boolean isKeepNumber = false;

            // isKeepNumber is set for these document and bond tables and is read only in the
            // Number check of the bind loop.
            if (tableName.equals("Bills") ||
                tableName.equals("BillItems") ||
                tableName.equals("Pos") ||
                tableName.equals("PosItems") ||
                tableName.equals("EntryBonds") ||
                tableName.equals("Bonds") ||
                tableName.equals("PosBonds") ||
                tableName.equals("EntryBondsItems"))
            {
                isKeepNumber = true;
            }

            int maxNum = 0;

            con.transactionBegin();

            // In replace mode only source rows with Number above the target's current maximum are
            // read, plus any listed GUIDs. An empty target gives a maximum of 0, which applies no
            // Number filter.
            if (isReplace)
            {
                maxNum = con.getValueMax(tableName, "Number", "");
            }

            // Listed GUIDs are deleted from the target first, so those rows are inserted again
            // from the source.
            if (guidS.equals("") == false)
            {
                con.execute("delete from " + tableName + " where GUID in (" + guidS +")");
            }

            if (deleteTable)
            {
                con.execSQL("delete from " + tableName);
            }

            boolean s = true;
            // The target's column list builds both statements. For example, columns GUID, Number,
            // Name give insert into T (GUID, Number, Name) values (?, ?, ?) and select GUID,
            // Number, Name from T, so the source must have every target column.
            ArbSQLClass.FieldTable[] ft = con.getFieldTable(tableName);
            String fields = "";
            String values = "";

            int i = 0;

            while (i < ft.length)
            {
                if (i == 0)
                {
                    fields = ft[i].Name;
                    values = "?";
                }
                else
                {
                    fields += ", " + ft[i].Name;
                    values += ", ?";
                }

                i++;
            }

            String sqlInsert = " insert into " + tableName + " (" + fields + ") values " + " (" + values + ") ";

            ArbDbStatement st = con.compileStatement(sqlInsert);

            String sql = " select " + fields + " from " + tableName;

            if (maxNum > 0 && guidS.equals("") == false)
            {
                sql += " where (Number > " + Integer.toString(maxNum) + " or GUID in (" + guidS + "))";
            }
            else if (guidS.equals("") == false)
            {
                sql += " where GUID in (" + guidS + ")";
            }
            else if (maxNum > 0)
            {
                sql += " where Number > " + Integer.toString(maxNum);
            }

            // Ordering by Number is skipped when noIndex is set and for the pricebranch table.
            if (!noIndex && !tableName.toLowerCase().equals("pricebranch"))
            {
                sql += " order by Number ";
            }

            // Rows are read from the global connection, not from con, and checkConnect is called
            // on it first.
            ArbDbGlobal.con().checkConnect();

            ArbDbCursor cursor = ArbDbGlobal.con().rawQuery(sql);
            cursor.moveToFirst();

            int x = 0;
            int row = 0;

            while (!cursor.isAfterLast())
            {
                row++;

                int h = 0;
                // Statement parameters count from 1, so index stays one ahead of h.
                int index = 0;

                while (h < ft.length)
                {
                    index++;

                    if (ft[h].Type == ArbSQLClass.TypeField.Integer)
                    {
                        if (ft[h].equals("Number") && !isKeepNumber)
                        {
                            st.bindInt(index, row);
                        }
                        else
                        {
                            st.bindInt(index, cursor.getInt(ft[h].Name));
                        }
                    }
                    else if (ft[h].Type == ArbSQLClass.TypeField.DateTime)
                    {
                        st.bindDateTime(index, cursor.getDateTime(ft[h].Name));
                    }
                    else if (ft[h].Type == ArbSQLClass.TypeField.Double)
                    {
                        st.bindDouble(index, cursor.getDouble(ft[h].Name));
                    }
                    else if (ft[h].Type == ArbSQLClass.TypeField.Boolean)
                    {
                        st.bindBool(index, cursor.getBool(ft[h].Name));
                    }
                    else if (ft[h].Type == ArbSQLClass.TypeField.GUID)
                    {
                        st.bindGuid(index, cursor.getGuid(ft[h].Name));
                    }
                    else
                    {
                        st.bindStr(index, cursor.getStr(ft[h].Name));
                    }

                    h++;
                }

                try
                {
                    // In replace mode any target row with the same GUID is deleted just before the
                    // insert, so the copy overwrites instead of duplicating.
                    if (isReplace)
                    {
                        con.execute("delete from " + tableName + " where GUID = '" + cursor.getGuid("GUID") + "'");
                    }

                    st.executeInsert();
                    st = con.compileStatement(sqlInsert);
                }
                catch (Exception ex)
                {
                    // On failure the table, the GUID and, unless noIndex is set, the Number are
                    // logged. s becomes false and the loop moves on to the next row.
                    ArbDbGlobal.addMes("Error: " + tableName);
                    ArbDbGlobal.addMes(cursor.getGuid("GUID"));

                    if (!noIndex)
                    {
                        ArbDbGlobal.addMes(cursor.getStr("Number"));
                    }

                    ArbDbGlobal.addError("DB208", ex);

                    s = false;
                }

                x++;

                // commit in batches of 5000 rows
                if (x == 5000)
                {
                    x = 0;
                    con.transactionSuccess();
                    con.transactionBegin();
                }

                cursor.moveToNext();
            }

            if (cursor != null)
            {
                cursor.close();
            }

            // Listed GUID rows get ModifiedDate set to one day before now, written as yyyy-MM-dd
            // HH:mm:ss in the US locale.
            if (!guidS.equals(""))
            {
                Date tDate = new Date();
                tDate = ArbDateTime.addDay(tDate, -1);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String dateStr = sdf.format(tDate);

                sql = " update " + tableName + " set ModifiedDate = ? ";
                st = con.compileStatement(sql + " where GUID in (" + guidS +")");
                st.bindDateTime(1, dateStr);
                st.executeUpdate();
            }

            con.transactionSuccess();

            return s;
        }
        catch (Exception ex)
        {
            ArbDbGlobal.addError("DB224", ex);
            ArbDbGlobal.addMes(tableName);

            con.transactionRollback();
            con.checkConnect();
            return false;
        }
    }

    /**
     * Reads every GUID of tableName on con and joins them as 'a', 'b', 'c' for an SQL in-list such
     * as importTable's guidS. An empty table gives "". Any error is logged under DB148 and also
     * gives "". The cursor is closed in finally even when an error occurs.
     */
    public String getGuidTable(ArbDbSQL con, String tableName)
    {
        ArbDbCursor cursor = null;
        String res = "";

        try
        {
            String sql = "select GUID from " + tableName;

            cursor = con.rawQuery(sql);
            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {
                String guid = cursor.getGuid("GUID");

                if (res.equals(""))
                {
                    res = "'" + guid + "'";
                }
                else
                {
                    res += ", '" + guid + "'";
                }

                cursor.moveToNext();
            }
        }
        catch (Exception ex)
        {
            ArbDbGlobal.addError("DB148", ex);
            return "";
        }
        finally
        {
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                }
                catch (Exception ex)
                {

                }
            }
        }
        return res;
    }
}
