/*
 * Builds and opens a VAT report over point-of-sale bills. startReport binds the filter widgets,
 * reloadColumn declares the report columns, and clickOK reads the widgets, builds two SQL strings
 * and passes them, with a title and date range, to TaxPosPreview through an Intent. The main query
 * returns one row per bill, or one row per date in daily mode. The second query sums item VAT per
 * bill GUID or per date under the same Pos conditions. clickOK reads fields that startReport
 * assigns, so startReport must run first.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.PosPatternsEdit;
import com.taldavik.acclib.StateBillSpinner;
import com.taldavik.acclib.TimeEdit;
import com.taldavik.acclib.TypeBillSpinner;
import com.taldavik.acclib.UsersEdit;
import com.dalvevex.arbdatabase.ArbDbBarcodeEdit;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class TaxPosReport extends GeneralReport {

    private TimeEdit editStartTime;
    private TimeEdit editEndTime;
    private ArbDbBarcodeEdit editBillNum;
    /**
     * Switches clickOK between per-bill queries and queries grouped by date.
     */
    private CheckBox checkShowDaily;
    private UsersEdit editUsersFirst;
    private CustomersEdit editCustomers;
    private CheckBox checkShowIntegratedBills;
    /**
     * Read only when checkShowIntegratedBills is also checked; on its own it changes nothing.
     */
    private CheckBox checkShowIntegratedBillsOnly;
    private StateBillSpinner spinnerState;
    private CheckBox checkNotShowDeleted;
    private TypeBillSpinner spinnerTypeBill;
    private PosPatternsEdit editPatterns;

    //============================================================
    @Override
    public int getLayoutID() {
        // Sets the inherited optionSaveGUID each time the layout is requested, then returns the
        // layout resource.
        optionSaveGUID = "tax_pos_report";
        return R.layout.tax_pos_report;
    }
    //============================================================
    @Override
    public int getTitleID() {
        return R.string.vat_report;
    }
    //============================================================
    @Override
    public void startReport(View v) {
        // Superclass setup runs first. Every view below is looked up in v, so v must come from the
        // tax_pos_report layout; otherwise findViewById returns null and the next call throws.
        super.startReport(v);

        // The default window is a whole day, from 00:00 to 23:59. clickOK later joins these times
        // with the start and end dates.
        editStartTime = (TimeEdit) v.findViewById(R.id.editStartTime);
        editStartTime.execute(this);
        editStartTime.setTime(0, 0);

        editEndTime = (TimeEdit) v.findViewById(R.id.editEndTime);
        editEndTime.execute(this);
        editEndTime.setTime(23, 59);

        editBillNum = (ArbDbBarcodeEdit) v.findViewById(R.id.editBillNum);
        editBillNum.execute(this);

        editUsersFirst = (UsersEdit) v.findViewById(R.id.editUsersFirst);
        editUsersFirst.execute(this);

        editCustomers = (CustomersEdit) v.findViewById(R.id.editCustomers);
        editCustomers.execute(this);
        editCustomers.addWherePos();

        spinnerState = (StateBillSpinner) v.findViewById(R.id.spinnerState);
        spinnerState.execute(this, true);

        spinnerTypeBill = (TypeBillSpinner) v.findViewById(R.id.spinnerTypeBill);
        spinnerTypeBill.execute(this, true);

        editPatterns = (PosPatternsEdit) v.findViewById(R.id.editPatterns);
        editPatterns.execute(this);
        editPatterns.setDefaultReport();

        // The four checkboxes need no setup; clickOK only reads whether they are checked.
        checkShowDaily = (CheckBox) v.findViewById(R.id.checkShowDaily);
        checkShowIntegratedBills = (CheckBox) v.findViewById(R.id.checkShowIntegratedBills);
        checkShowIntegratedBillsOnly = (CheckBox) v.findViewById(R.id.checkShowIntegratedBillsOnly);
        checkNotShowDeleted = (CheckBox) v.findViewById(R.id.checkNotShowDeleted);
    }
    //============================================================
    @Override
    public void reloadColumn() {
        super.reloadColumn();

        // The count of 28 matches the columns added below: 27 labelled columns plus PosGUID. Each
        // name is also an alias selected by both branches of the main query in clickOK, though in
        // a different order, since VAT comes last in the select lists.
        startColumn(28);

        // Only seven labelled columns start visible: Number, NumberDay, Date, CustomerName and the
        // three VAT totals. Every other column has isView set to false.
        addColumnStr(1.0, "Number", R.string.number);
        addColumnStr(1.0, "NumberDay", R.string.no_daily);
        addColumnDate(1.5, "Date", R.string.acc_date);
        addColumnTime(1.0, "DateTime", R.string.time).isView = false;
        addColumnStr(1.5, "CustomerName", R.string.customer);
        addColumnStr(1.5, "CustomerTax", R.string.tax_number).isView = false;

        // The main query selects these three as the constant 0. The per-bill or per-date VAT sums
        // come from sql2.
        addColumnPrice(1.0, "BeforeVAT", R.string.total_before_tax);
        addColumnPrice(1.0, "TotalVAT", R.string.total_tax);
        addColumnPrice(1.0, "AfterVAT", R.string.total_after_tax);

        addColumnPrice(1.0, "Total", R.string.total).isView = false;
        addColumnPrice(1.0, "Disc", R.string.discount).isView = false;
        addColumnPrice(1.0, "Extra", R.string.acc_extra).isView = false;
        addColumnPrice(1.0, "Tax", R.string.tax).isView = false;
        addColumnPrice(1.0, "VAT", R.string.vat).isView = false;
        addColumnPrice(1.0, "TotalFinal", R.string.total_final).isView = false;
        addColumnPrice(1.0, "PayCash", R.string.cash_payment).isView = false;
        addColumnPrice(1.0, "PayBank", R.string.bank_payment).isView = false;
        addColumnPrice(1.0, "TotalNet", R.string.net).isView = false;
        addColumnStr(1.0, "Notes", R.string.notes).isView = false;
        addColumnStr(1.0, "StateBill", R.string.state).isView = false;
        addColumnStr(1.0, "PayType", R.string.payment).isView = false;
        addColumnStr(1.5, "TypeBill", R.string.type_bill).isView = false;
        addColumnStr(1.5, "TypePos", R.string.type_pos).isView = false;
        addColumnStr(1.0, "CloseType", R.string.closing_bill).isView = false;
        addColumnStr(1.0, "UserName", R.string.user).isView = false;
        addColumnStr(1.0, "EditorName", R.string.distributor).isView = false;
        addColumnStr(1.0, "UserCreateName", R.string.user_first).isView = false;
        addColumnGuid("PosGUID");
    }
    //============================================================
    @Override
    public void searchBarcode(String barcode) {
    }
    //============================================================
    @Override
    public void clickOK(boolean isLatin, final String guid_pos_start) {
        super.clickOK(isLatin, guid_pos_start);

        try {
            // The checkbox states are read once, so the column changes and the query building
            // below use the same flags.
            boolean isShowDaily = checkShowDaily.isChecked();
            boolean isShowIntegratedBills = checkShowIntegratedBills.isChecked();
            boolean isShowIntegratedBillsOnly = checkShowIntegratedBillsOnly.isChecked();
            boolean isNotShowDeleted = checkNotShowDeleted.isChecked();

            // Daily mode hides the 14 per-bill columns, whose values are empty strings in the
            // daily select, then passes the changed column set to ReportPreview.
            if (isShowDaily) {
                getColumn("Number").isView = false;
                getColumn("NumberDay").isView = false;
                getColumn("DateTime").isView = false;
                getColumn("CustomerTax").isView = false;
                getColumn("CustomerName").isView = false;
                getColumn("Notes").isView = false;
                getColumn("StateBill").isView = false;
                getColumn("PayType").isView = false;
                getColumn("TypeBill").isView = false;
                getColumn("TypePos").isView = false;
                getColumn("CloseType").isView = false;
                getColumn("UserName").isView = false;
                getColumn("EditorName").isView = false;
                getColumn("UserCreateName").isView = false;

                ReportPreview.setColumn(colReport);
            }

            // nameField chooses which name column is read from Customers, Users and PosPatterns;
            // isLatin selects the Latin field instead.
            String nameField = Global.getFieldName();
            if (isLatin) nameField = Global.getFieldLatinName();

            // A result of 0 adds no bill-number condition (see further down).
            int number = editBillNum.getInt();
            // editStartDate, editEndDate and editUsers are inherited from GeneralReport. Each date
            // is joined with the time from its TimeEdit to form an inclusive bound.
            String dateTimeFrom = editStartTime.getDateTimeStart(editStartDate.getDate());
            String dateTimeTo = editEndTime.getDateTimeEnd(editEndDate.getDateEnd());
            String customerGUID = editCustomers.getGUID();
            String editorGUID = editUsers.getGUID();
            String userCreateGUID = editUsersFirst.getGUID();
            String patternsGUID = editPatterns.getGUID();
            // The customer name is read only when the customer GUID is not the all-zero value. A
            // non-empty name is prefixed with ": " for the title, so a customer X gives the title
            // suffix ": X".
            String customerName = "";
            if (!customerGUID.equals("00000000-0000-0000-0000-000000000000")) {
                customerName = editCustomers.getName();
            }
            if (!customerName.equals("")) {
                customerName = ": " + customerName;
            }
            // Spinner index 0 adds no condition. Index n > 0 filters on the stored value n - 1, so
            // index 2 selects StateBill = 1.
            int stateBill = spinnerState.getIndex();
            int typeBill = spinnerTypeBill.getIndex();

            String filter;
            String sql = "";
            String sql2 = "";
            if (isShowDaily) {
                // The daily select sums each amount per Pos.Date, with Coalesce turning null
                // amounts into 0 first. Per-bill text columns are empty strings and PosGUID is the
                // all-zero GUID, so every column alias still appears.
                filter = " select '' as Number, '' as NumberDay, Pos.Date, '' as DateTime, '' as CustomerName, '' as CustomerTax ,"
                        + " 0 as BeforeVAT" +
                        ", 0 as TotalVAT" +
                        ", 0 as AfterVAT" +
                        ", sum(Coalesce(Pos.Total" + Global.getTypeMerge() + ", 0)) as Total" +
                        ", sum(Coalesce(Pos.Disc" + Global.getTypeMerge() + ", 0)) as Disc " +
                        ", sum(Coalesce(Pos.Extra" + Global.getTypeMerge() + ", 0)) as Extra " +
                        ", sum(Coalesce(Pos.Tax" + Global.getTypeMerge() + ", 0)) as Tax " +
                        ", sum(Coalesce(Pos.TotalFinal" + Global.getTypeMerge() + ", 0)) as TotalFinal " +
                        ", sum(Coalesce(Pos.PayCash" + Global.getTypeMerge() + ", 0)) as PayCash " +
                        ", sum(Coalesce(Pos.PayBank" + Global.getTypeMerge() + ", 0)) as PayBank " +
                        ", sum(Coalesce(Pos.TotalNet" + Global.getTypeMerge() + ", 0)) as TotalNet " +
                        ", '' as Notes " +
                        ", '' as StateBill " +
                        ", '' as PayType " +
                        ", '' as TypeBill " +
                        ", '' as TypePos " +
                        ", '' as CloseType " +
                        ", '' as UserName " +
                        ", '' as EditorName " +
                        ", '' as UserCreateName " +
                        ", '00000000-0000-0000-0000-000000000000' as PosGUID " +
                        ", 0 as VAT ";
                // Only PosPatterns is joined, as an inner join, so bills without a matching
                // PosPatterns row drop out in both modes.
                filter += " from Pos " +
                        " inner join PosPatterns on PosPatterns.Guid = Pos.PosPatternsGUID ";

                sql += filter;
            } else {
                // Customers and the Users aliases are left-joined, so Coalesce turns a missing
                // customer name or tax number, or a missing user name, into an empty string.
                filter = " select Pos.Number, Pos.NumberDay, Pos.Date, Pos.DateTime, Coalesce(Customers." + nameField + ", '') as CustomerName "
                        + ", Coalesce(Customers.TaxNumber, '') as CustomerTax "
                        + ", 0 as BeforeVAT" +
                        ", 0 as TotalVAT" +
                        ", 0 as AfterVAT" +
                        ", Pos.Total" + Global.getTypeMerge() + " as Total" +
                        ", Pos.Disc" + Global.getTypeMerge() + " as Disc " +
                        ", Pos.Extra" + Global.getTypeMerge() + " as Extra " +
                        ", Pos.Tax" + Global.getTypeMerge() + " as Tax " +
                        ", Pos.TotalFinal" + Global.getTypeMerge() + " as TotalFinal " +
                        ", Pos.PayCash" + Global.getTypeMerge() + " as PayCash " +
                        ", Pos.PayBank" + Global.getTypeMerge() + " as PayBank " +
                        ", Pos.TotalNet" + Global.getTypeMerge() + " as TotalNet " +
                        ", Pos.Notes " +
                        ", Case Pos.StateBill " +
                        "    When 1 then '" + Global.getLang(Const.itemsState[1]) + "'" +
                        "    When 2 then '" + Global.getLang(Const.itemsState[2]) + "'" +
                        "    When 3 then '" + Global.getLang(Const.itemsState[3]) + "'" +
                        "    else '" + Global.getLang(Const.itemsState[0]) + "' " +
                        " end as StateBill " +
                        ", Case Pos.PayType " +
                        "    When 1 then '" + Global.getLang(Const.itemsPayment[1]) + "'" +
                        "    When 2 then '" + Global.getLang(Const.itemsPayment[2]) + "'" +
                        "    When 3 then '" + Global.getLang(Const.itemsPayment[3]) + "'" +
                        "    else '" + Global.getLang(Const.itemsPayment[0]) + "' " +
                        " end as PayType " +
                        ", Case Pos.TypeBill " +
                        "    When 1 then '" + Global.getLang(Const.itemsTypeBill[1]) + "'" +
                        "    When 2 then '" + Global.getLang(Const.itemsTypeBill[2]) + "'" +
                        "    When 3 then '" + Global.getLang(Const.itemsTypeBill[3]) + "'" +
                        "    else '" + Global.getLang(Const.itemsTypeBill[0]) + "' " +
                        " end as TypeBill " +
                        ", PosPatterns." + nameField + " as TypePos " +
                        ", Pos.CloseType " +
                        ", Coalesce(Users." + nameField + ", '') as UserName " +
                        ", Coalesce(Editor." + nameField + ", '') as EditorName " +
                        ", Coalesce(Users2." + nameField + ", '') as UserCreateName " +
                        ", Pos.GUID as PosGUID ";
                filter += ", 0 as VAT ";
                // Users is joined three times under separate aliases, one each for the bill's
                // user, editor and creating user.
                filter += " from Pos " +
                        " inner join PosPatterns on PosPatterns.Guid = Pos.PosPatternsGUID " +
                        " left join Customers on Customers.Guid = Pos.CustomerGUID " +
                        " left join Users on Users.Guid = Pos.UserGUID " +
                        " left join Users as Editor on Editor.Guid = Pos.EditorGUID " +
                        " left join Users as Users2 on Users2.Guid = Pos.UserCreateGUID ";

                sql += filter;
            }

            // Every condition built in this method refers only to Pos columns, so one where clause
            // fits both the main query and sql2 despite their different joins.
            String filterPos = "";

            // Both bounds are inclusive and are compared with Pos.DateTime as escaped string
            // literals.
            filterPos += " where Pos.DateTime >= " + DatabaseUtils.sqlEscapeString(dateTimeFrom) + " ";
            filterPos += " and Pos.DateTime <= " + DatabaseUtils.sqlEscapeString(dateTimeTo);
            // Each GUID condition is added only when the picked GUID differs from the all-zero
            // string.
            if (!customerGUID.equals("00000000-0000-0000-0000-000000000000")) {
                filterPos += " and Pos.CustomerGUID = " + DatabaseUtils.sqlEscapeString(customerGUID) + " ";
            }
            if (!editorGUID.equals("00000000-0000-0000-0000-000000000000")) {
                // The user picker matches bills where the chosen user is either the bill's
                // UserGUID or its EditorGUID.
                filterPos += " and (Pos.UserGUID = " + DatabaseUtils.sqlEscapeString(editorGUID) + " or Pos.EditorGUID = " + DatabaseUtils.sqlEscapeString(editorGUID) + ")";
            }
            if (!userCreateGUID.equals("00000000-0000-0000-0000-000000000000")) {
                filterPos += " and Pos.UserCreateGUID = " + DatabaseUtils.sqlEscapeString(userCreateGUID) + " ";
            }
            if (!patternsGUID.equals("00000000-0000-0000-0000-000000000000")) {
                filterPos += " and Pos.PosPatternsGUID = " + DatabaseUtils.sqlEscapeString(patternsGUID) + " ";
            }
            // Passes the table name "Pos"; the returned text is appended to the where clause
            // unchanged.
            filterPos += editPatterns.getReportGUID("Pos");
            if (stateBill > 0) {
                filterPos += " and Pos.StateBill = " + Integer.toString(stateBill - 1);
            }
            if (typeBill > 0) {
                filterPos += " and Pos.TypeBill = " + Integer.toString(typeBill - 1);
            }
            // A bill-number condition is added only for non-zero values.
            if (number != 0) {
                filterPos += " and Pos.Number = " + Integer.toString(number);
            }
            // With the first box unchecked, only IsExport = 0 rows are kept. With both boxes
            // checked, only IsExport = 1 rows are kept. With only the first box checked, no
            // IsExport condition is added, so both kinds appear.
            if (!isShowIntegratedBills) {
                filterPos += " and Pos.IsExport = 0 ";
            } else {
                if (isShowIntegratedBillsOnly) {
                    filterPos += " and Pos.IsExport = 1 ";
                }
            }
            // Because && short-circuits, stateBill is decremented only when the box is checked; it
            // then holds the stored state the spinner maps to. The StateBill <> 3 condition is
            // skipped only for spinner index 4, which already filters on 3. For example, index 2
            // gives 1, so the condition is added; index 0 gives -1, so it is also added.
            if (isNotShowDeleted && --stateBill != 3) {
                filterPos += " and (Pos.StateBill <> " + Integer.toString(3) + ") ";
            }
            String ownPos = "";
            // In Distribution mode, bills are limited to those where the current user is the user
            // or the editor. The limit is kept in ownPos so the single-bill query can append it as
            // well.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
                ownPos = " and (Pos.UserGUID = " + DatabaseUtils.sqlEscapeString(Global.userGUID) + " or Pos.EditorGUID = " + DatabaseUtils.sqlEscapeString(Global.userGUID) + ") ";
            }
            filterPos += ownPos;

            // A non-empty guid_pos_start of exactly 36 characters (a GUID in text form) limits the
            // main query to that one bill and drops every filter in filterPos except the
            // Distribution owner limit. Any other non-empty value falls through to filterPos here.
            if (!guid_pos_start.equals("") && guid_pos_start.length() == 36) {
                sql += " where Pos.GUID = " + DatabaseUtils.sqlEscapeString(guid_pos_start) + ownPos;
            } else {
                sql += filterPos;
            }

            // Daily mode groups and orders the main query by date. Per-bill rows are ordered by
            // number, daily number, date and time.
            if (isShowDaily) {
                sql += " group by Pos.Date ";
                sql += " order by Pos.Date ";
            } else {
                sql += " order by Pos.Number, Pos.NumberDay, Pos.Date, Pos.DateTime ";
            }

            // sql2 applies the same getTypeMerge suffix to PosItems.VAT as the main query uses for
            // its amounts. Because of the inner join on PosItems, a bill with no items yields no
            // sql2 row.
            if (isShowDaily) {
                sql2 += " select Pos.Date, sum(PosItems.VAT" + Global.getTypeMerge() + ") as VAT from Pos" +
                        " inner join PosItems on PosItems.ParentGUID = Pos.GUID " +
                        " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID  ";
            } else {
                sql2 += " select Pos.GUID, sum(PosItems.VAT" + Global.getTypeMerge() + ") as VAT from Pos " +
                        " inner join PosItems on PosItems.ParentGUID = Pos.GUID " +
                        " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID  ";
            }

            // Unlike the main query, any non-empty guid_pos_start limits sql2 to that GUID, with
            // no length check and without ownPos.
            if (!guid_pos_start.equals("")) {
                sql2 += " where Pos.GUID = " + DatabaseUtils.sqlEscapeString(guid_pos_start);
            } else {
                sql2 += filterPos;
            }
            // sql2 groups by its first selected column: Pos.Date in daily mode, Pos.GUID
            // otherwise. These match the Date and PosGUID columns of the main query.
            if (isShowDaily) {
                sql2 += " group by Pos.Date ";
            } else {
                sql2 += " group by Pos.GUID ";
            }

            // Both SQL strings and the daily flag are passed as extras to TaxPosPreview, and the
            // currency extra is left empty.
            Intent intent = new Intent(this, TaxPosPreview.class);

            intent.putExtra("title", Global.getLang(R.string.vat_preview) + customerName);
            // The date caption is built from the same bounds used in the where clause.
            intent.putExtra("date", Global.getDateReport(dateTimeFrom, dateTimeTo));
            intent.putExtra("currency", "");
            intent.putExtra("sql", sql);
            intent.putExtra("sql2", sql2);
            intent.putExtra("isShowDaily", isShowDaily);
            startActivity(intent);
        } catch (Exception e) {
            // Any exception while reading the widgets or building the queries is logged under the
            // code Acc307, and no preview opens.
            Global.addError("Acc307", e);
        }
    }
    //============================================================
}
