/*
 * Turns one bill and its not-yet-printed items into an array of PrintText lines for a printed
 * ticket. Excute allocates a 1000-slot buffer and calls drawBill, which writes the header block
 * from the Pos row. It then calls drawDetails, which appends item lines from PosItems and
 * continues from the index drawBill returned. Both draw methods take the index of the last filled
 * slot, increment it before each write and return the new last index. drawDetails also adds each
 * printed item GUID to currGuids[0] and, when a POS is given, marks those items and refreshes it.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbprintgeneral.ArbPrinterClass.PrintText;
import com.dalvevex.arbprintgeneral.ArbPrinterClass.TypePrintText;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class OrderPrintText extends PaperBillPrintText {

    /**
     * The result has index + 1 slots because index points at the last filled slot. For example, a
     * header with no customer, table, waiter or notes fills slots 0 to 3, so drawBill returns 3.
     * The two column lines and one item without notes bring it to 7, so the result has 8 lines. On
     * any exception the error is logged and null is returned.
     */
    public PrintText[] Excute(String PosGUID, String partGUID, String Header, POS pos, String[] currGuids) {
        try {
            PrintText[] pt = new PrintText[1000];
            // Starting from -1 makes the first increment inside drawBill write slot 0.
            int index = drawBill(pt, PosGUID, Header, -1);
            index = drawDetails(pt, PosGUID, partGUID, index, pos, currGuids);

            PrintText[] pt2 = new PrintText[index + 1];
            for (int i = 0; i < pt2.length; i++) {
                pt2[i] = pt[i];
            }
            return pt2;
        }
        catch (Exception e) {
            Global.addError("Acc604", e);
            return null;
        }
    }
    /**
     * Reads the single Pos row for PosGUID and writes the title line, the number, date and time
     * lines, and an optional line for each of customer, table, waiter and notes when that value is
     * not empty. The printed date and time are taken from the current clock, not from
     * Pos.DateTime. Returns the index of the last written line, or 0 after logging an exception.
     */
    public int drawBill(PrintText[] pt, String PosGUID, String Header, int index) {
        try {
            String strWhere =
                    " where Pos.GUID = '" + PosGUID + "' ";
            // Left joins with coalesce give '' when a bill has no customer, table or host, so the
            // matching optional lines below are skipped.
            String strSelect =
                    " select Pos.NumberDay, Pos.DateTime, " +
                            "coalesce(Customers." + Global.getFieldName() +", '') as CustomerName, " +
                            "coalesce(Tables." + Global.getFieldName() +", '') as TableName, " +
                            "coalesce(Hosts." + Global.getFieldName() +", '') as HostName, " +
                            "TypeBill, Pos.Notes from Pos " +
                            " left join Customers on Customers.GUID = Pos.CustomerGUID " +
                            " left join Tables on Tables.GUID = Pos.TableGUID " +
                            " left join Hosts on Hosts.GUID = Pos.HostGUID ";
            String SQL = strSelect + strWhere;
            ArbDbCursor crs = null;
            String NumberDay = "";
            String Date = "";
            String Time = "";
            String CustomerName = "";
            String TableName = "";
            String HostName = "";
            String TypeBill = "";
            String Notes = "";
            try {
                crs = Global.con().rawQuery(SQL);
                crs.moveToFirst();
                // If no row matches, every value stays empty, including date and time, and the
                // fixed lines still print with blank values.
                if (!crs.isAfterLast()) {
                    NumberDay = crs.getStr(crs.getColumnIndex("NumberDay"));
                    Date = ArbDbFormat.date(Global.getDateNow());
                    Time = ArbDbFormat.time(Global.getDateTimeNow());
                    CustomerName = crs.getStr("CustomerName");
                    TableName = crs.getStr(crs.getColumnIndex("TableName"));
                    HostName = crs.getStr("HostName");
                    // The stored TypeBill number is used as a position in Const.itemsTypeBill, and
                    // the resource id found there is translated to the printed bill type.
                    TypeBill = getLangName(Const.itemsTypeBill[crs.getInt("TypeBill")]);
                    Notes = crs.getStr("Notes");
                }
            } finally {
                if (crs != null) {
                    crs.close();
                }
            }
            index++;
            pt[index] = new PrintText();

            // In right-to-left mode the title and name sides are swapped, so the bill type and the
            // header trade places on the centered, large first line.
            if(Setting.isUseRightLang){
                pt[index].title = TypeBill;
                pt[index].name = Header;
            }
            else{
                pt[index].title = Header;
                pt[index].name = TypeBill;
            }
            pt[index].type = TypePrintText.Center;
            pt[index].isBig = true;
            pt[index].isEnter = true;

            index++;
            pt[index] = new PrintText();
            pt[index].title = Global.getLang(R.string.no_daily);
            pt[index].name = NumberDay;
            pt[index].type = alignment();

            index++;
            pt[index] = new PrintText();
            pt[index].title = Global.getLang(R.string.acc_date);
            pt[index].name = Date;
            pt[index].type = alignment();

            index++;
            pt[index] = new PrintText();
            pt[index].title = Global.getLang(R.string.time);
            pt[index].name = Time;
            pt[index].type = alignment();

            // Each optional line takes a slot only when its value is non-empty, so the final index
            // depends on which of these are set.
            if (!CustomerName.equals("")) {
                index++;
                pt[index] = new PrintText();
                pt[index].title = Global.getLang(R.string.customer);
                pt[index].name = CustomerName;
                pt[index].type = alignment();
            }
            if (!TableName.equals("")) {
                index++;
                pt[index] = new PrintText();
                pt[index].title = Global.getLang(R.string.table);
                pt[index].name = TableName;
                pt[index].type = alignment();
            }
            if (!HostName.equals("")) {
                index++;
                pt[index] = new PrintText();
                pt[index].title = Global.getLang(R.string.waiter);
                pt[index].name = HostName;
                pt[index].type = alignment();
            }
            if (!Notes.equals("")) {
                index++;
                pt[index] = new PrintText();
                pt[index].title = Global.getLang(R.string.notes);
                pt[index].name = Notes;
                pt[index].type = alignment();
            }
            return index;
        }
        catch (Exception e) {
            Global.addError("Acc063", e);
            return 0;
        }
    }

    /**
     * Writes a name/total column header and a separator line. Then, for each matching item row, it
     * writes a name-and-line-total line, a "qty X price" line and, when there are notes, a notes
     * line. Each item GUID is appended to currGuids[0], which is a one-element array used to
     * return the list to the caller. Returns the last index; after an exception it still returns
     * the index reached, so lines already written stay counted.
     */
    public int drawDetails(PrintText[] pt, String PosGUID, String partGUID, int index, POS pos, String[] currGuids) {
        try {
            index++;
            pt[index] = new PrintText();
            pt[index].title = Global.getLang(R.string.acc_name);
            pt[index].name = Global.getLang(R.string.total);
            pt[index].type = alignmentMat();
            pt[index].isLine = true;

            index++;
            pt[index] = new PrintText();
            pt[index].isLine = true;

            // Unity 1 to 4 selects the name and factor of Unit2 to Unit5. Any other value gives an
            // empty unit name and factor 1.
            String strSelect = " select PosItems.GUID as GUID, Materials." + Global.getFieldName() + " as MaterialName, " +
                    "PosItems.Qty, PosItems.Price, PosItems.Qty * PosItems.Price as Total, PosItems.Notes " +
                    " ,PosItems.Unity as UnityID " +
                    " ,case PosItems.Unity " +
                    "   When 1 then Materials.Unit2 " +
                    "   When 2 then Materials.Unit3 " +
                    "   When 3 then Materials.Unit4 " +
                    "   When 4 then Materials.Unit5 " +
                    "   else '' " +
                    " end as UnityName " +
                    " ,case PosItems.Unity " +
                    "   When 1 then Materials.Unit2Fact " +
                    "   When 2 then Materials.Unit3Fact " +
                    "   When 3 then Materials.Unit4Fact " +
                    "   When 4 then Materials.Unit5Fact " +
                    "   else 1 " +
                    " end as Fact " +
                    " from PosItems " +
                    " inner join Materials on Materials.GUID = PosItems.MaterialGUID ";
            String strWhere = " where PosItems.ParentGUID = '" + PosGUID + "'";
            // The department filter is added only when partGUID differs from the all-zero GUID and
            // Setting.isPrintOrdersDepartments is false. Otherwise every item of the bill is
            // considered.
            if(!partGUID.equals("00000000-0000-0000-0000-000000000000") && !Setting.isPrintOrdersDepartments)
                strWhere += " and Materials.PartGUID = '" + partGUID + "' ";

            // Only items whose Printer column is 0 are selected, and these are the ones passed to
            // pos.setOrderPrinter below.
            strWhere += " and PosItems.Printer = 0 ";
            String SQL = strSelect + strWhere;
            ArbDbCursor crs = null;
            try {
                crs = Global.con().rawQuery(SQL);
                crs.moveToFirst();
                while (!crs.isAfterLast()) {
                    String GUID = crs.getGuid(crs.getColumnIndex("GUID"));
                    String MaterialName = crs.getStr(crs.getColumnIndex("MaterialName"));

                    double fact = crs.getDouble(crs.getColumnIndex("Fact"));
                    if(fact == 0){
                        fact = 1;
                    }
                    // The stored quantity is divided by the unit factor, and a factor of 0 is
                    // treated as 1 to avoid dividing by zero. For example, Qty 12 with factor 6
                    // and Price 5 prints quantity 2, line total 10 and "2 X 5" in the number
                    // formats.
                    double qty = crs.getDouble(crs.getColumnIndex("Qty")) / fact;
                    double price = crs.getDouble(crs.getColumnIndex("Price"));
                    String notes = crs.getStr(crs.getColumnIndex("Notes"));

                    String unityName = crs.getStr(crs.getColumnIndex("UnityName"));
                    // The unit name goes in front of any existing notes, or becomes a labelled
                    // note when there are none, so a unit-based item always gets a notes line.
                    if(!unityName.equals("")){
                        if(notes.equals("")){
                            notes = Global.getLang(R.string.unity) + ": " + unityName;
                        }
                        else{
                            notes = unityName + " / " + notes;
                        }
                    }

                    index++;
                    pt[index] = new PrintText();
                    pt[index].title = MaterialName;
                    pt[index].name = ArbDbFormat.price(price * qty);
                    pt[index].type = alignmentMat();

                    index++;
                    pt[index] = new PrintText();
                    pt[index].title = ArbDbFormat.qty(qty) + " X " + ArbDbFormat.price(price);
                    pt[index].type = alignmentMat();

                    if (!notes.equals("")) {
                        index++;
                        pt[index] = new PrintText();
                        pt[index].title = notes;
                    }

                    // The cursor advances before the bookkeeping below. GUID was already read, so
                    // the bookkeeping still refers to the current item.
                    crs.moveToNext();

                    // collect the printed item GUIDs as a quoted, comma-separated list
                    if(currGuids[0].equals("")){
                        currGuids[0] += " '" + GUID + "' ";
                    }
                    else{
                        currGuids[0] += ", '" + GUID + "' ";
                    }
                    // With a null POS the items are listed but not marked, and no refresh follows.
                    if(pos != null) {
                        pos.setOrderPrinter(GUID);
                    }
                }
            } finally {
                if (crs != null) {
                    crs.close();
                }
            }

            // The POS details are refreshed once, after every item has been marked.
            if(pos != null) {
                pos.refreshDetails();
                pos.startChangeCard();
            }
        } catch (Exception e) {
            Global.addError("Acc064", e);
        }
        return index;
    }
}
