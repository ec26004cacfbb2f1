/*
 * Builds the printable lines of one point-of-sale bill, identified by GUID, as an array of
 * ArbPrinterClass.PrintText. Excute fills a 10000-slot array through draw steps in fixed order:
 * top information, bill header, item details, totals and bottom information. Each step takes the
 * index of the last filled slot and returns the new last index. The bill, details and totals steps
 * each run one SQL query on Global.con(), quoting the GUID by doubling apostrophes, and close
 * their cursor in a finally block. Errors are logged through Global.addError rather than thrown.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbprintgeneral.ArbPrinterClass;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class PosPrintText extends PaperBillPrintText {

    /**
     * Method start here to draw text.
     */
    public ArbPrinterClass.PrintText[] Excute(String GUID) {
        try {
            // ------------ set list -----------------------
            ArbPrinterClass.PrintText[] list = new ArbPrinterClass.PrintText[10000];
            // -1 marks an empty list; every step increments the index before writing, so the first
            // entry lands in slot 0.
            int i = -1;
            // ------------ info top -----------------------
            i = drawInformationTop(list, i);
            // ------------ bill -----------------------
            i = drawBill(GUID, list, i);
            // ------------ details -----------------------
            i = drawDetails(GUID, list, i);
            // ------------ total -----------------------
            i = drawTotal(GUID, list, i);
            // ------------ bottom -----------------------
            i = drawInformationBottom(list, i);

            // ------------ prepare to print -----------------------
            ArbPrinterClass.PrintText[] list2 = new ArbPrinterClass.PrintText[i + 1];
            // Copies only the filled slots into a right-sized array; e.g. a final index of 24
            // yields 25 entries.
            for (int j = 0; j < list2.length; j++) {
                list2[j] = list[j];
            }
            return list2;
        } catch (Exception err) {
            Global.addError("Acc611", err);
            // Any failure, including an index past slot 9999, yields null instead of a partial
            // list.
            return null;
        }
    }

    /**
     * Print number bill and types.
     */
    public int drawBill(String GUID, ArbPrinterClass.PrintText[] list, int index) {
        try {
            String where = " where " +
                    "   Pos.GUID = '" + String.valueOf(GUID).replace("'", "''") + "'";
            // Left joins keep the bill row when the customer, table or host is missing, and
            // coalesce turns those names into empty strings, which the checks below skip. The name
            // column comes from Global.getFieldName().
            String sql = " select " +
                    "   Pos.Number " +
                    "   , Pos.NumberDay " +
                    "   , coalesce(Customers." + Global.getFieldName() + ", '') as CustomerName " +
                    "   , coalesce(Tables." + Global.getFieldName() + ", '') as TableName " +
                    "   , coalesce(Hosts." + Global.getFieldName() + ", '') as HostName " +
                    "   , Pos.Date " +
                    "   , Pos.Notes " +
                    " from Pos " +
                    " " +
                    " left join Customers " +
                    " on Customers.GUID = Pos.CustomerGUID " +
                    " " +
                    " left join Tables " +
                    " on Tables.GUID = Pos.TableGUID " +
                    " " +
                    " left join Hosts " +
                    " on Hosts.GUID = Pos.HostGUID ";
            sql += where;
            ArbDbCursor cr = null;

            try {
                cr = Global.con().rawQuery(sql);
                cr.moveToFirst();
                // With no matching bill row nothing is added and the incoming index is returned
                // unchanged.
                if (!cr.isAfterLast()) {
                    String number = cr.getStr(cr.getColumnIndex("Number"));
                    String numberDay = cr.getStr(cr.getColumnIndex("NumberDay"));
                    // Keeps only the first ten characters of the formatted date; a shorter string
                    // throws, which is logged, and the index stays where it was.
                    String date = cr.getDate(cr.getColumnIndex("Date")).substring(0, 10);
                    String customer = cr.getStr(cr.getColumnIndex("CustomerName"));
                    String table = cr.getStr(cr.getColumnIndex("TableName"));
                    String host = cr.getStr(cr.getColumnIndex("HostName"));
                    String notes = cr.getStr(cr.getColumnIndex("Notes"));

                    // ------------ set number of bill and title -----------------------
                    index++;
                    list[index] = new ArbPrinterClass.PrintText();
                    // with right language the number goes in the title, otherwise in the name
                    if (Setting.isUseRightLang) {
                        list[index].title = number;
                        list[index].name = Global.getLang(R.string.bill);
                    } else {
                        list[index].title = Global.getLang(R.string.bill);
                        list[index].name = number;
                    }
                    // The bill number line is centred, large and marked isEnter; the following
                    // lines use the alignment from alignment().
                    list[index].type = ArbPrinterClass.TypePrintText.Center;
                    list[index].isBig = true;
                    list[index].isEnter = true;

                    // ------------ set number daily and title -----------------------
                    index++;
                    list[index] = new ArbPrinterClass.PrintText();
                    list[index].title = Global.getLang(R.string.no_daily);
                    list[index].name = numberDay;
                    list[index].type = alignment();

                    // ------------ set table and title -----------------------
                    if (!table.equals("")) {
                        index++;
                        list[index] = new ArbPrinterClass.PrintText();
                        list[index].title = Global.getLang(R.string.table);
                        list[index].name = table;
                        list[index].type = alignment();
                    }

                    // ------------ set date and title -----------------------
                    if (!date.equals("")) {
                        index++;
                        list[index] = new ArbPrinterClass.PrintText();
                        list[index].title = Global.getLang(R.string.acc_date);
                        list[index].name = date;
                        list[index].type = alignment();
                    }

                    // ------------ set host and title -----------------------
                    if (!host.equals("")) {
                        index++;
                        list[index] = new ArbPrinterClass.PrintText();
                        list[index].title = Global.getLang(R.string.waiter);
                        list[index].name = host;
                        list[index].type = alignment();
                    }

                    // ------------ set customer and title -----------------------
                    if (!customer.equals("")) {
                        index++;
                        list[index] = new ArbPrinterClass.PrintText();
                        list[index].title = Global.getLang(R.string.customer);
                        list[index].name = customer;
                        list[index].type = alignment();
                    }

                    // ------------ set notes and title -----------------------
                    if (!notes.equals("")) {
                        index++;
                        list[index] = new ArbPrinterClass.PrintText();
                        list[index].title = Global.getLang(R.string.notes);
                        list[index].name = notes;
                        list[index].type = alignment();
                    }

                }
            } finally {
                if (cr != null) cr.close();
            }
        } catch (Exception err) {
            // On failure the entries already written are kept and the index reached so far is
            // returned.
            Global.addError("Acc610", err);
        }
        return index;
    }

    /**
     * Print total of bill.
     */
    public int drawTotal(String GUID, ArbPrinterClass.PrintText[] list, int index) {
        try {
            String where = " where " +
                    "   Pos.GUID = '" + String.valueOf(GUID).replace("'", "''") + "'";
            // Disc and Tax are returned as text: a non-zero percentage column (DiscCelsius,
            // TaxCelsius) gives that value with "%" appended, otherwise the fixed amount. Example:
            // DiscCelsius 10 gives "10%"; DiscCelsius 0 with Disc 5 gives "5".
            String sql = " select " +
                    "   Coalesce(Extra, 0) as Extra " +
                    " , Coalesce(Total, 0) as Total " +
                    " , Case Coalesce(Pos.DiscCelsius, 0) " +
                    "   When 0 then Coalesce(Pos.Disc, 0) " +
                    "   else Coalesce(Pos.DiscCelsius, 0) || '%' " +
                    "   end as Disc " +
                    " , Case Coalesce(Pos.TaxCelsius, 0) " +
                    "   When 0 then Coalesce(Pos.Tax, 0) " +
                    "   else Coalesce(Pos.TaxCelsius, 0) || '%' " +
                    "   end as Tax " +
                    " , sum(Coalesce(TotalNet, 0)) as TotalNet " +
                    " from Pos";
            sql += where;
            ArbDbCursor cr = null;

            try {
                cr = Global.con().rawQuery(sql);
                cr.moveToFirst();
                // These defaults apply when the query returns no row, which prints only the net
                // lines with a net of 0.
                double extra = 0, total = 0, totalNet = 0;
                String disc = "0", tax = "0";
                if (!cr.isAfterLast()) {
                    disc = cr.getStr(cr.getColumnIndex("Disc"));
                    extra = cr.getDouble(cr.getColumnIndex("Extra"));
                    tax = cr.getStr(cr.getColumnIndex("Tax"));
                    total = cr.getDouble(cr.getColumnIndex("Total"));
                    totalNet = cr.getDouble(cr.getColumnIndex("TotalNet"));
                }

                // ------------ set total and title -----------------------
                if (!disc.equals("0") || extra != 0 || !tax.equals("0")) {
                    index++;
                    list[index] = new ArbPrinterClass.PrintText();
                    list[index].title = Global.getLang(R.string.total);
                    list[index].name = ArbDbFormat.price(total);
                    list[index].type = alignment();
                }

                // ------------ set disc and title -----------------------
                if (!disc.equals("0")) {
                    index++;
                    list[index] = new ArbPrinterClass.PrintText();
                    list[index].title = Global.getLang(R.string.discount1);
                    // disc is the text from the query, possibly ending in "%", so the String
                    // overload of price is used.
                    list[index].name = ArbDbFormat.price(disc);
                    list[index].type = alignment();
                }

                // ------------ set extra and title -----------------------
                if (extra != 0) {
                    index++;
                    list[index] = new ArbPrinterClass.PrintText();
                    list[index].title = Global.getLang(R.string.acc_extra);
                    list[index].name = ArbDbFormat.price(extra);
                    list[index].type = alignment();
                }

                // ------------ set tax and title -----------------------
                if (!tax.equals("0")) {
                    index++;
                    list[index] = new ArbPrinterClass.PrintText();
                    list[index].title = Global.getLang(R.string.tax);
                    list[index].name = ArbDbFormat.price(tax);
                    list[index].type = alignment();
                }

                // ------------ set net and title -----------------------
                index++;
                // The net is printed as a centred label line followed by a centred, large value
                // line marked isEnter.
                list[index] = new ArbPrinterClass.PrintText();
                list[index].title = Global.getLang(R.string.net);
                list[index].type = ArbPrinterClass.TypePrintText.Center;

                index++;
                list[index] = new ArbPrinterClass.PrintText();
                list[index].title = ArbDbFormat.price(totalNet);
                list[index].type = ArbPrinterClass.TypePrintText.Center;
                list[index].isBig = true;
                list[index].isEnter = true;
            } finally {
                if (cr != null) cr.close();
            }
        } catch (Exception err) {
            Global.addError("Acc068", err);
            return 0;
        }
        return index;
    }

    /**
     * Print details of bill.
     */
    public int drawDetails(String GUID, ArbPrinterClass.PrintText[] list, int index) {
        // The header slot is claimed before the try, so a failure inside still returns an index
        // that counts it.
        index++;
        try {
            // ------------ set line at start of details -----------------------
            list[index] = new ArbPrinterClass.PrintText();
            // Column header row, item name and total, flagged isLine; the entry after it is a bare
            // separator.
            list[index].title = Global.getLang(R.string.acc_name);
            list[index].name = Global.getLang(R.string.total);
            list[index].type = alignmentMat();
            list[index].isLine = true;

            index++;
            list[index] = new ArbPrinterClass.PrintText();
            list[index].isLine = true;

            // ------------ select details and set details -----------------------
            String where = " where " +
                    "   PosItems.ParentGUID = '" + String.valueOf(GUID).replace("'", "''") + "'";
            // Unity 1 to 4 pick Unit2 to Unit5 and their factors; any other value gives an empty
            // unit name and factor 1.
            String sql = " select " +
                    "   Materials." + Global.getFieldName() + " as MaterialName " +
                    " , PosItems.Qty " +
                    " , PosItems.Price " +
                    " , PosItems.Qty * PosItems.Price as Total " +
                    " , PosItems.Notes " +
                    " " +
                    " ,PosItems.Unity as UnityID " +
                    " " +
                    " ,case PosItems.Unity " +
                    "   When 1 then Materials.Unit2 " +
                    "   When 2 then Materials.Unit3 " +
                    "   When 3 then Materials.Unit4 " +
                    "   When 4 then Materials.Unit5 " +
                    "   else ''" +
                    "   end as UnityName " +
                    " " +
                    " ,case PosItems.Unity " +
                    "   When 1 then Materials.Unit2Fact " +
                    "   When 2 then Materials.Unit3Fact " +
                    "   When 3 then Materials.Unit4Fact " +
                    "   When 4 then Materials.Unit5Fact " +
                    "   else 1" +
                    "   end as Fact " +
                    " " +
                    " from PosItems " +
                    " left join Materials " +
                    " on Materials.GUID = PosItems.MaterialGUID ";
            sql += where;
            ArbDbCursor cr = null;

            try {
                cr = Global.con().rawQuery(sql);
                cr.moveToFirst();
                while (!cr.isAfterLast()) {
                    String materialName = cr.getStr(cr.getColumnIndex("MaterialName"));
                    double fact = cr.getDouble(cr.getColumnIndex("Fact"));
                    // A zero factor is treated as 1 so the quantity below is not divided by zero.
                    if (fact == 0)
                        fact = 1;
                    // Stored quantity is converted into the chosen unit; e.g. Qty 24 with a factor
                    // of 12 prints as 2.
                    double qty = cr.getDouble(cr.getColumnIndex("Qty")) / fact;
                    double price = cr.getDouble(cr.getColumnIndex("Price"));
                    String notes = cr.getStr(cr.getColumnIndex("Notes"));
                    String unityName = cr.getStr(cr.getColumnIndex("UnityName"));
                    // The unit name is merged into the notes: with empty notes it becomes
                    // "<unity>: Box"; with notes "spicy" it becomes "Box / spicy".
                    if (!unityName.equals("")){
                        if (notes.equals(""))
                            notes = Global.getLang(R.string.unity) + ": " + unityName;
                        else
                            notes = unityName + " / " + notes;
                    }



                    // Each item prints two lines: name with price times converted quantity, then
                    // "qty X price" with a blank right side.
                    index++;
                    list[index] = new ArbPrinterClass.PrintText();
                    list[index].title = materialName;
                    list[index].name = ArbDbFormat.price(price * qty);
                    list[index].type = alignmentMat();

                    index++;
                    list[index] = new ArbPrinterClass.PrintText();
                    list[index].title = ArbDbFormat.qty(qty) + " X " + ArbDbFormat.price(price);
                    list[index].name = " ";
                    list[index].type = alignmentMat();

                    // The notes line is added only when non-empty, and no alignment type is set on
                    // it.
                    if (!notes.equals("")){
                        index++;
                        list[index] = new ArbPrinterClass.PrintText();
                        list[index].title = notes;
                    }

                    cr.moveToNext();
                }

                // ------------ set line at end of details -----------------------
                index++;
                // The closing separator is written even when the bill has no items.
                list[index] = new ArbPrinterClass.PrintText();
                list[index].isLine = true;
            } finally {
                if (cr != null) cr.close();
            }
        } catch (Exception err) {
            // On failure the index reached so far is returned, so Excute keeps the lines already
            // written.
            Global.addError("Acc070", err);
        }
        return index;
    }
}
