/*
 * Static helpers of the accounting app built on ArbDbGlobal. They expand a ParentGUID tree into an
 * SQL in-list, compute account balances and reconciliation start dates, and set POS and bill print
 * flags. They also queue print-server jobs, build bill pattern SQL, escape CSV text, split scale
 * barcodes and fill appointment state lists. Most methods query through con() or conSync() and
 * close their cursors in finally blocks. Errors are logged under the codes Global000 to Global010
 * through addError, and the method then returns a fallback (the start value, 0, "" or false)
 * instead of throwing.
 */
package com.taldavik.accapp;

import android.widget.Spinner;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSpinnerAdapter;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application's global helpers. Everything shared with the framework (connections, userGUID,
 * typeConnectionMain, ...) is inherited from ArbDbGlobal and never redeclared here, so both sides
 * read the same fields; only the members the framework lacks are declared below.
 */
public class Global extends ArbDbGlobal {

    /**
     * The running main activity, set in MainApp.onCreate.
     */
    public static MainApp act;
    public static ArbDbPrinterGlobal printerGlobal;
    /**
     * The customer display shown on a second screen; null while none is shown.
     */
    public static PosCustomer posCustomer;
    /**
     * emptyGUID is the value getBalanceAccount compares against to decide that no account or no
     * customer was given.
     */
    public static final String emptyGUID = "00000000-0000-0000-0000-000000000000";
    public static final String nullGUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Each helper logs under its own code, Error000 for getParentList up to Error010 for
     * getStateAppointments, so a logged error shows which helper failed.
     */
    private static final String Error000 = "Global000";
    private static final String Error001 = "Global001";
    private static final String Error002 = "Global002";
    private static final String Error003 = "Global003";
    private static final String Error004 = "Global004";
    private static final String Error005 = "Global005";
    private static final String Error006 = "Global006";
    private static final String Error007 = "Global007";
    private static final String Error008 = "Global008";
    private static final String Error009 = "Global009";
    private static final String Error010 = "Global010";

    //------------------------------------------------------------------------------------------------
    public static void addError(String code, Exception ex, boolean isShow) {
        //--------------------------------------------------------------------------------------------
        addError(code, ex, isShow, "");
    }
    //------------------------------------------------------------------------------------------------
    /**
     * The "from ... to ..." line a report preview shows under its title.
     */
    public static String getDateReport(String dateFrom, String dateTo) {
        //--------------------------------------------------------------------------------------------
        return getLang(R.string.from_date) + ": " + ArbDbFormat.date(dateFrom) + "   "
                + getLang(R.string.to_date) + ": " + ArbDbFormat.date(dateTo);
    }
    //------------------------------------------------------------------------------------------------
    public static String getParentGroup(String groupGUID) {
        //--------------------------------------------------------------------------------------------
        return getParentList("Groups", groupGUID);
    }
    //------------------------------------------------------------------------------------------------
    public static String getParentAcccount(String accountGUID) {
        //--------------------------------------------------------------------------------------------
        return getParentList("Accounts", accountGUID);
    }
    //------------------------------------------------------------------------------------------------
    public static String getParentCost(String costGUID) {
        //--------------------------------------------------------------------------------------------
        return getParentList("Cost", costGUID);
    }
    //------------------------------------------------------------------------------------------------
    public static String getParentStore(String storeGUID) {
        //--------------------------------------------------------------------------------------------
        return getParentList("Stores", storeGUID);
    }
    //------------------------------------------------------------------------------------------------
    public static String getParentPart(String partGUID) {
        //--------------------------------------------------------------------------------------------
        return getParentList("Parts", partGUID);
    }
    //------------------------------------------------------------------------------------------------
    /**
     * The GUID and all its descendants in a ParentGUID tree, as a quoted list for an SQL
     * "in (...)": 'A', 'B', 'C'. The tree is read once and walked here, so no value goes into SQL.
     */
    private static String getParentList(String tableName, String guid) {
        //--------------------------------------------------------------------------------------------
        String list = "'" + guid + "'";
        // The whole table is read in one query and grouped by parent in memory, so the walk below
        // does no further database work however deep the tree is.
        try {
            Map<String, List<String>> children = new HashMap<>();
            ArbDbCursor cursor = null;
            try {
                cursor = conSync().rawQuery(" select GUID, ParentGUID from " + tableName);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Parent keys are upper-cased so they match the upper-cased GUIDs held in
                    // found, whatever case the cursor returns. The children themselves keep their
                    // stored case for the returned list.
                    String parent = cursor.getGuid("ParentGUID").toUpperCase();
                    if (!children.containsKey(parent)) children.put(parent, new ArrayList<String>());
                    children.get(parent).add(cursor.getGuid("GUID"));
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) cursor.close();
            }

            // found holds the upper-cased GUIDs already in the list. Example: with A parent of B
            // and B parent of C, visiting A adds B, visiting B then adds C, and the result is 'A',
            // 'B', 'C'.
            List<String> found = new ArrayList<>();
            found.add(guid.toUpperCase());
            // found grows while it is walked, so every level below the first is visited too.
            for (int i = 0; i < found.size(); i++) {
                List<String> sub = children.get(found.get(i));
                if (sub == null) continue;
                for (String child : sub) {
                    // Skipping GUIDs already found keeps duplicates out of the list and ends the
                    // walk even if ParentGUID values form a cycle. found.contains is a linear
                    // search, so the walk's cost grows with the square of the subtree size.
                    if (found.contains(child.toUpperCase())) continue;
                    found.add(child.toUpperCase());
                    list += ", '" + child + "'";
                }
            }
        } catch (Exception ex) {
            // A failed query leaves list holding only the starting GUID, so callers still get a
            // valid "in (...)" list.
            addError(Error000, ex);
        }
        return list;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Queues a job for the print and backup service of the SQL Server database ("order", "pos",
     * "bill", "backup_time", ...); the zero printer GUID means the default printer.
     */
    public static void addPrintServer(String type, String guid, String printerGUID, boolean isLatinName) {
        //--------------------------------------------------------------------------------------------
        try {
            // The values are bound in column order; i is incremented before each bind, so the
            // indexes run 1 to 7. Every call gets a fresh GUID, the current time and the current
            // userGUID.
            ArbDbStatement stat = con().compileStatement(" insert into PrintServer "
                    + " (GUID, Type, ParentGUID, PrinterGUID, IsLatinName, DateTime, UserGUID) "
                    + " values (?, ?, ?, ?, ?, ?, ?) ");
            int i = 0;
            stat.bindGuid(++i, newGuid());
            stat.bindStr(++i, type);
            stat.bindGuid(++i, guid);
            stat.bindGuid(++i, printerGUID);
            stat.bindBool(++i, isLatinName);
            stat.bindDateTime(++i, getDateTimeNow());
            stat.bindGuid(++i, userGUID);
            stat.executeInsert();
        } catch (Exception ex) {
            addError(Error001, ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    /**
     * The user may see every account, not only those given to him in UserAcc.
     */
    public static boolean isShowAllAccount() {
        //--------------------------------------------------------------------------------------------
        return User.isView(Const.showAllAccountInDistributionID);
    }
    //------------------------------------------------------------------------------------------------
    public static String converNumberDay(int numberDay) {
        //--------------------------------------------------------------------------------------------
        return Integer.toString(numberDay);
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Translates the text of one view, as setLayoutLang does for a whole layout.
     */
    public static void setLangTextView(TextView textView) {
        //--------------------------------------------------------------------------------------------
        try {
            // The view's current text is the key passed to getLang, so the view must still hold
            // that key when this runs.
            textView.setText(getLang(textView.getText().toString()));
        } catch (Exception ex) {
            addError(Error002, ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    /**
     * The start date of a report with reconciliation: the account's last reconciliation date when
     * it is later than the date asked for, else that date.
     */
    public static String getBalanceReconciliation(String date, String accountGUID) {
        //--------------------------------------------------------------------------------------------
        try {
            // last stays "" when the account has no reconciliation row, and the requested date is
            // then returned.
            String last = "";
            ArbDbCursor cursor = null;
            try {
                cursor = con().rawQuery(" select max(Date) as Date from BalanceReconciliation "
                        + " where AccountGUID = " + Conv.quotedGuid(accountGUID));
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) last = cursor.getDate("Date");
            } finally {
                if (cursor != null) cursor.close();
            }
            // Both dates are formatted by ArbDbFormat.date and then compared as strings, so only a
            // strictly later reconciliation moves the start. When the requested date is kept, it
            // is returned exactly as passed, not formatted.
            if (!last.equals("") && ArbDbFormat.date(last).compareTo(ArbDbFormat.date(date)) > 0)
                return ArbDbFormat.date(last);
        } catch (Exception ex) {
            addError(Error003, ex);
        }
        return date;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Debit minus credit of the posted entries of an account; with no account, the customer's own
     * account is used.
     */
    public static double getBalanceAccount(String accountGUID, String customerGUID) {
        //--------------------------------------------------------------------------------------------
        try {
            // With no account and a customer given, the account comes from the customer's
            // Customers row through conSync(). The sum itself runs on con().
            if (accountGUID.equals(emptyGUID) && !customerGUID.equals(emptyGUID))
                accountGUID = conSync().getValueGuid("Customers", "AccountGUID", "GUID = " + Conv.quotedGuid(customerGUID));
            // No account, either the zero GUID or "", gives a balance of 0 without querying.
            if (accountGUID.equals(emptyGUID) || accountGUID.equals(""))
                return 0;

            ArbDbCursor cursor = null;
            try {
                // Only posted entries outside the recycle bin count. Example: debits of 500 and
                // credits of 200 on the account give 300; a credit balance comes out negative.
                cursor = con().rawQuery(" select sum(EntryBondsItems.Debit - EntryBondsItems.Credit) as Total from EntryBonds "
                        + " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID "
                        + " where EntryBondsItems.AccountGUID = " + Conv.quotedGuid(accountGUID)
                        + " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ");
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) return cursor.getDouble("Total");
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception ex) {
            addError(Error004, ex);
        }
        return 0;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Counts one more print of a POS bill and, with isClose, closes it (StateBill 2). False when
     * the update failed, so the caller can roll back the save.
     */
    public static boolean setPrintPos1(String posGUID, boolean isClose) {
        //--------------------------------------------------------------------------------------------
        try {
            // The printer counter is increased inside the SQL, so the current value is never read
            // first.
            String sql = " update Pos set Printer = Printer + 1 ";
            // The StateBill placeholder comes first only with isClose. That shifts the GUID's bind
            // index from 1 to 2, so the binds below follow the same condition.
            if (isClose) sql += " , StateBill = ? ";
            ArbDbStatement stat = con().compileStatement(sql + " where GUID = ? ");
            int i = 0;
            if (isClose) stat.bindInt(++i, 2);
            stat.bindGuid(++i, posGUID);
            stat.executeUpdate();
            // true is returned even when no Pos row has this GUID, because the update count is not
            // checked.
            return true;
        } catch (Exception ex) {
            addError(Error005, ex);
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public static void setPrintBill(String billGUID) {
        //--------------------------------------------------------------------------------------------
        try {
            ArbDbStatement stat = con().compileStatement(" update Bills set IsPrinted = ? where GUID = ? ");
            stat.bindBool(1, true);
            stat.bindGuid(2, billGUID);
            stat.executeUpdate();
        } catch (Exception ex) {
            addError(Error006, ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    /**
     * The Type of the POS pattern a bill belongs to: 0 and 2 touch screens, 1 the sales screen.
     */
    public static int getTypePos(String posGUID) {
        //--------------------------------------------------------------------------------------------
        return con().getIntSQL(" select PosPatterns.Type from Pos "
                + " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID "
                + " where Pos.GUID = " + Conv.quotedGuid(posGUID), "Type", 0);
    }
    //------------------------------------------------------------------------------------------------
    /**
     * SQL listing the visible bill patterns (GUID, Name), optionally filtered by where.
     */
    public static String getBillPatternsList(String where) {
        //--------------------------------------------------------------------------------------------
        String sql = " select GUID, " + getFieldName() + " as Name from BillsPatterns where IsView = 1 ";
        // The caller's where is inserted as given, inside parentheses, so an "or" inside it cannot
        // widen the IsView = 1 filter.
        if (!where.equals(""))
            sql += " and (" + where + ") ";
        // Simplified mode keeps only Type 1 patterns and the Type 2 patterns numbered 3 and 4.
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
            sql += " and ((Type = 1) or (Type = 2 and (Number = 3 or Number = 4))) ";
        sql += " order by Type, Ord, " + getFieldName();
        return sql;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Orders go to the server device's printers; that needs a client connection to it.
     */
    public static boolean isPrintOrdersServer() {
        //--------------------------------------------------------------------------------------------
        return Setting.isPrintOrdersServer && getTypeCon() == ArbSQLClass.TypeSQL.ClientSQL;
    }
    //------------------------------------------------------------------------------------------------
    public static boolean isPrintBlllServer() {
        //--------------------------------------------------------------------------------------------
        return Setting.isPrintBillServer && getTypeCon() == ArbSQLClass.TypeSQL.ClientSQL;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Gives POS bills not yet migrated whose customer no longer exists the pattern's default
     * customer, so migration finds a customer for every bill.
     */
    public static void updateCustomerPos() {
        //--------------------------------------------------------------------------------------------
        try {
            // Only bills not yet exported (IsExport = 0) whose pattern still exists are touched,
            // so the subquery always finds the pattern whose DefCustGUID is written.
            con().execSQL(" update Pos set CustomerGUID = "
                    + " (select PosPatterns.DefCustGUID from PosPatterns where PosPatterns.GUID = Pos.PosPatternsGUID) "
                    + " where (Pos.IsExport = 0) and (Pos.CustomerGUID not in (select GUID from Customers)) "
                    + " and (Pos.PosPatternsGUID in (select GUID from PosPatterns)) ");
        } catch (Exception ex) {
            addError(Error007, ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Escapes a value for the CSV files of Excel: the field separators (comma, tab), the row
     * separators (new line, ";") and the escape character itself; restoreCurrect reverses it.
     */
    public static String currectString(String value) {
        //--------------------------------------------------------------------------------------------
        StringBuilder s = new StringBuilder();
        // Every special character becomes a backslash plus a letter, and a backslash itself
        // becomes "\b", so restoreCurrect can tell an escape from a literal backslash. Example:
        // a,b\c becomes a\cb\bc.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') s.append("\\b");
            else if (c == ',') s.append("\\c");
            else if (c == '\t') s.append("\\t");
            else if (c == '\n') s.append("\\n");
            else if (c == '\r') s.append("\\r");
            else if (c == ';') s.append("\\s");
            else s.append(c);
        }
        return s.toString();
    }
    //------------------------------------------------------------------------------------------------
    public static String restoreCurrect(String value) {
        //--------------------------------------------------------------------------------------------
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash that ends the text has no escape letter after it and is copied as it is.
            if (c != '\\' || i + 1 == value.length()) {
                s.append(c);
                continue;
            }
            // The escape letter is consumed with the backslash. An unknown letter is kept together
            // with its backslash, so "\x" comes back unchanged.
            char e = value.charAt(++i);
            if (e == 'b') s.append('\\');
            else if (e == 'c') s.append(',');
            else if (e == 't') s.append('\t');
            else if (e == 'n') s.append('\n');
            else if (e == 'r') s.append('\r');
            else if (e == 's') s.append(';');
            else s.append(c).append(e);
        }
        return s.toString();
    }
    //------------------------------------------------------------------------------------------------
    public static String getTimeShow(String dateTime) {
        //--------------------------------------------------------------------------------------------
        return ArbDbFormat.time(dateTime);
    }
    //------------------------------------------------------------------------------------------------
    public static ArbDbClass.BarcodeBalance getBarcodeBalance(String barcode) {
        //--------------------------------------------------------------------------------------------
        return getBarcodeBalance(barcode, Setting.barcodeBegin, Setting.barcodeCode, Setting.barcodeQty, Setting.barcodePrice);
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Splits a scale barcode: the prefix begin, then nCode digits of material code, nQty of
     * quantity and nPrice of price. A barcode without the prefix or too short for the code gives
     * an empty code; a part the barcode does not reach stays empty.
     */
    public static ArbDbClass.BarcodeBalance getBarcodeBalance(String barcode, String begin, int nCode, int nQty, int nPrice) {
        //--------------------------------------------------------------------------------------------
        ArbDbClass.BarcodeBalance res = new ArbDbClass.BarcodeBalance();
        try {
            // An empty begin matches every barcode. A barcode without the prefix returns res with
            // nothing set.
            if (!barcode.startsWith(begin)) return res;
            int index = begin.length();
            // A zero or negative nCode, or a barcode too short for the code, also returns before
            // begin is set, so callers can tell a scale barcode by its code.
            if (nCode <= 0 || barcode.length() < index + nCode) return res;
            res.begin = begin;
            // Example: begin "2", nCode 5, nQty 5, nPrice 0 and barcode 21234500125 give code
            // 12345 and qty 00125. The price is not set.
            res.code = barcode.substring(index, index + nCode);
            index += nCode;
            if (nQty > 0 && barcode.length() >= index + nQty) res.qty = barcode.substring(index, index + nQty);
            // index moves past the quantity even when the quantity was not set, so the price is
            // always read from the same position.
            index += nQty;
            if (nPrice > 0 && barcode.length() >= index + nPrice) res.price = barcode.substring(index, index + nPrice);
        } catch (Exception ex) {
            addError(Error008, ex);
        }
        return res;
    }
    //------------------------------------------------------------------------------------------------
    public static String getNameGift() {
        //--------------------------------------------------------------------------------------------
        return getLang(R.string.gifts);
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Fills the appointment state spinner; the position is the stored State.
     */
    public static void reloadAppointments(ArbDbStyleActivity act, Spinner spinner) {
        //--------------------------------------------------------------------------------------------
        try {
            // Const.itemsAppointments is both the list shown and the state labels, so the spinner
            // position equals the stored State.
            spinner.setAdapter(new ArbDbSpinnerAdapter(act, null, null, Const.itemsAppointments, null));
        } catch (Exception ex) {
            addError(Error009, ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    public static int indexAppointments(Spinner spinner) {
        //--------------------------------------------------------------------------------------------
        return Math.max(spinner.getSelectedItemPosition(), 0);
    }
    //------------------------------------------------------------------------------------------------
    public static String getStateAppointments(int state) {
        //--------------------------------------------------------------------------------------------
        try {
            // A state outside the array throws; the error is logged and "" is returned.
            return Const.itemsAppointments[state];
        } catch (Exception ex) {
            addError(Error010, ex);
            return "";
        }
    }
}
