/*
 * Builds and launches the point-of-sale sales report. startReport binds the filter widgets from
 * the layout and hides groups that do not apply in restaurant or SmartPos mode. reloadColumn
 * declares the 28 report columns. clickOK reads the filters, assembles one SQL query over Pos and
 * its lookup tables, and passes it with column-visibility flags to SalesPosPreview through an
 * Intent. Barcode scans and a held card from history pre-fill the bill-number and customer
 * filters, and clickOK depends on startReport having bound every widget and on reloadColumn having
 * created each column name it reads.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.PaymentSpinner;
import com.taldavik.acclib.PosPatternsEdit;
import com.taldavik.acclib.StateBillSpinner;
import com.taldavik.acclib.TablesEdit;
import com.taldavik.acclib.TimeEdit;
import com.taldavik.acclib.TypeBillSpinner;
import com.taldavik.acclib.UsersEdit;
import com.taldavik.acclib.WaitersEdit;
import com.dalvevex.arbdatabase.ArbDbBarcodeEdit;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class SalesPosReport extends GeneralReport
{
    private CustomersEdit editCustomers;
    /**
     * Takes either a bill number or a 36-character bill GUID, and clickOK decides which by the
     * length of the text.
     */
    private ArbDbBarcodeEdit editBillNum;
    private TablesEdit editTables;
    private UsersEdit editUsersFirst;
    private WaitersEdit editWaiters;
    /**
     * Supply the time-of-day part of the report range, and startReport defaults them to 00:00 and
     * 23:59.
     */
    private TimeEdit editStartTime, editEndTime;

    /**
     * Spinner index 0 means no filter, and index n filters on the stored value n - 1 (see
     * clickOK).
     */
    private StateBillSpinner spinnerState;
    private TypeBillSpinner spinnerTypeBill;
    private PaymentSpinner spinnerPayment;
    private PosPatternsEdit editPatterns;

    /**
     * radioUser limits the report to CloseType 0 and radioWaiter to CloseType 1; when neither is
     * checked, clickOK adds no CloseType condition.
     */
    private RadioButton radioNone, radioUser, radioWaiter;

    /**
     * When checked, the query returns one summed row per date instead of one row per bill.
     */
    private CheckBox checkShowDaily;
    /**
     * When unchecked, only bills with IsExport = 0 are listed; checkShowIntegratedBillsOnly takes
     * effect only while this box is checked, and then narrows the list to IsExport = 1.
     */
    private CheckBox checkShowIntegratedBills;
    private CheckBox checkShowIntegratedBillsOnly;
    /**
     * Excludes StateBill 3 unless the state spinner itself selects that state.
     */
    private CheckBox checkNotShowDeleted;

    public int getTitleID()
    {
        return R.string.sales_report;
    }

    public int getLayoutID()
    {
        // Assigned here as a side effect, so the inherited optionSaveGUID carries this report's
        // key whenever its layout is requested.
        optionSaveGUID = "sales_report";
        return R.layout.sales_pos_report;
    }

    public void startReport(View view)
    {
        // Base setup runs first, then each widget is looked up in the same view and bound to this
        // activity with execute.
        super.startReport(view);

        editStartTime = (TimeEdit) view.findViewById(R.id.editStartTime);
        editStartTime.execute(this);
        // Together with the end time of 23:59, this default makes an untouched range cover the
        // whole of the start and end dates.
        editStartTime.setTime( 0, 0);

        editEndTime = (TimeEdit) view.findViewById(R.id.editEndTime);
        editEndTime.execute(this);
        editEndTime.setTime(23, 59);

        editBillNum = (ArbDbBarcodeEdit) view.findViewById(R.id.editBillNum);
        editBillNum.execute(this);

        editTables = (TablesEdit) view.findViewById(R.id.editTables);
        editTables.execute(this);

        editUsersFirst = (UsersEdit) view.findViewById(R.id.editUsersFirst);
        editUsersFirst.execute(this);

        editCustomers = (CustomersEdit) view.findViewById(R.id.editCustomers);
        editCustomers.execute(this);
        editCustomers.addWherePos();

        editWaiters = (WaitersEdit) view.findViewById(R.id.editWaiters);
        editWaiters.execute(this);

        spinnerState = (StateBillSpinner) view.findViewById(R.id.spinnerState);
        spinnerState.execute(this, true);

        spinnerTypeBill = (TypeBillSpinner) view.findViewById(R.id.spinnerTypeBill);
        spinnerTypeBill.execute(this, true);

        editPatterns = (PosPatternsEdit) view.findViewById(R.id.editPatterns);
        editPatterns.execute(this);
        editPatterns.setDefaultReport();

        spinnerPayment = (PaymentSpinner) view.findViewById(R.id.spinnerPayment);
        spinnerPayment.execute(this, true, true);

        radioNone = (RadioButton) view.findViewById(R.id.radioNone);
        radioUser = (RadioButton) view.findViewById(R.id.radioUser);
        radioWaiter = (RadioButton) view.findViewById(R.id.radioWaiter);

        checkShowDaily = (CheckBox) view.findViewById(R.id.checkShowDaily);
        checkShowIntegratedBills = (CheckBox) view.findViewById(R.id.checkShowIntegratedBills);
        checkShowIntegratedBillsOnly = (CheckBox) view.findViewById(R.id.checkShowIntegratedBillsOnly);
        checkNotShowDeleted = (CheckBox) view.findViewById(R.id.checkNotShowDeleted);

        // The restaurant filter group stays visible only when the POS runs in restaurant mode.
        if(!Setting.isPosRestaurant())
            view.findViewById(R.id.layoutRestaurant).setVisibility(View.GONE);

        // SmartPos hides these groups regardless of the setting above, but the widgets stay bound,
        // so clickOK still reads their current values.
        if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos)
        {
            view.findViewById(R.id.layoutCustomer).setVisibility(View.GONE);
            view.findViewById(R.id.layoutState).setVisibility(View.GONE);
            view.findViewById(R.id.layoutRestaurant).setVisibility(View.GONE);
            view.findViewById(R.id.layoutPayment).setVisibility(View.GONE);
            view.findViewById(R.id.layoutTypeBill).setVisibility(View.GONE);
            view.findViewById(R.id.layoutUser).setVisibility(View.GONE);
            view.findViewById(R.id.layoutPatterns).setVisibility(View.GONE);
            view.findViewById(R.id.layoutUserFirst).setVisibility(View.GONE);
            view.findViewById(R.id.layoutCloseBill).setVisibility(View.GONE);
            view.findViewById(R.id.layoutShowIntegratedBills).setVisibility(View.GONE);
            view.findViewById(R.id.layoutShowIntegratedBillsOnly).setVisibility(View.GONE);
        }
    }

    public void reloadColumn()
    {
        super.reloadColumn();

        // The 28 names declared here match, name for name and in the same order, the 28 columns
        // selected by both SQL forms in clickOK, so adding or removing a column needs a change in
        // both places.
        startColumn(28);
        addColumnStr(1.0F, "Number", R.string.number);
        addColumnStr(1.0F, "NumberDay", R.string.no_daily);
        addColumnDate(2.0F, "Date", R.string.acc_date);

        // Columns flagged isView = false are declared but start hidden, and clickOK later sends
        // several of these flags to the preview.
        addColumnTime(2.0F, "DateTime", R.string.time).isView = false;

        addColumnStr(2.0F, "CustomerName", R.string.customer);

        // Restaurant columns get captions only in restaurant mode outside SmartPos; otherwise
        // addColumnGuid still registers the names, so the selected TableName and HostName and
        // clickOK's getColumn calls each find a column.
        if(Setting.isPosRestaurant() && TypeApp.modeApp != ArbDbTypeApp.ModeApp.SmartPos)
        {
            addColumnStr(1.0F, "TableName", R.string.table);
            addColumnStr(1.0F, "HostName", R.string.waiter);
        }
        else
        {
            addColumnGuid("TableName");
            addColumnGuid("HostName");
        }

        // In SmartPos, the discount, extra, payment and user columns are registered through
        // addColumnGuid instead of with captions, which keeps every name that clickOK passes to
        // getColumn defined in both modes.
        if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos)
        {
            addColumnPrice(1.0F, "VAT", R.string.vat).isView = false;

            addColumnPrice(1.0F, "Total", R.string.total).isView = false;

            addColumnGuid("Disc");
            addColumnGuid("Extra");

            addColumnPrice(1.0F, "Tax", R.string.tax).isView = false;

            addColumnPrice(1.0F, "TotalFinal", R.string.total_final).isView = false;

            addColumnGuid("PayCash");
            addColumnGuid("PayBank");
            addColumnPrice(1.0F, "TotalNet", R.string.net);

            addColumnStr(1.0F, "Notes", R.string.notes).isView = false;

            addColumnStr(1.0F, "StateBill", R.string.state);
            addColumnGuid("PayType");
            addColumnGuid("TypeBill");
            addColumnGuid("TypePos");
            addColumnGuid("CloseType");
            addColumnGuid("UserName");
            addColumnGuid("EditorName");
            addColumnGuid("UserCreateName");
            addColumnGuid("TaxID");
        }
        else
        {
            addColumnPrice(1.0F, "VAT", R.string.vat).isView = false;

            addColumnPrice(1.0F, "Total", R.string.total).isView = false;

            addColumnPrice(1.0F, "Disc", R.string.discount).isView = false;

            addColumnPrice(1.0F, "Extra", R.string.acc_extra).isView = false;

            addColumnPrice(1.0F, "Tax", R.string.tax).isView = false;

            addColumnPrice(1.0F, "TotalFinal", R.string.total_final).isView = false;

            addColumnPrice(1.0F, "PayCash", R.string.cash_payment).isView = false;

            addColumnPrice(1.0F, "PayBank", R.string.bank_payment).isView = false;

            addColumnPrice(1.0F, "TotalNet", R.string.net);

            addColumnStr(1.0F, "Notes", R.string.notes).isView = false;

            addColumnStr(1.0F, "StateBill", R.string.state);
            addColumnStr(1.0F, "PayType", R.string.payment);
            addColumnStr(1.5F, "TypeBill", R.string.type_bill);
            addColumnStr(1.5F, "TypePos", R.string.type_pos).isView = false;
            addColumnStr(1.0F, "CloseType", R.string.closing_bill).isView = false;
            addColumnStr(1.0F, "UserName", R.string.user).isView = false;
            addColumnStr(1.0F, "EditorName", R.string.distributor).isView = false;
            addColumnStr(1.0F, "UserCreateName", R.string.user_first).isView = false;
            addColumnStr(1.0F, "TaxID", R.string.tax_id).isView = false;
        }

        // Key columns end the list; they are filled with Pos.GUID and Customers.GUID per bill, or
        // with the all-zero GUID in daily mode.
        addColumnGuid("PosGUID");

        addColumnGuid("CustomerGUID");
    }

    public void searchBarcode(String code)
    {
        super.searchBarcode(code);

        // A scanned code goes into the bill-number field, where clickOK treats a 36-character code
        // as a bill GUID and anything else as a number.
        editBillNum.setStr(code);
    }

    public void setEndHistory()
    {
        super.setEndHistory();

        // A customer carried back from history through the inherited cardHoldGUID preselects the
        // customer filter unless it is the all-zero GUID.
        if(!cardHoldGUID.equals("00000000-0000-0000-0000-000000000000"))
            editCustomers.setGUID(cardHoldGUID);
    }

    public void clickOK(boolean latin, String billMessage)
    {
        super.clickOK(latin, billMessage);

        try
        {
            // The check boxes are read once at the start, so the whole query is built from one
            // consistent set of options.
            boolean isShowDaily = checkShowDaily.isChecked();
            // Read before the daily branch changes any column; VAT is not among the columns daily
            // mode hides, and this value both decides whether the per-bill VAT subquery is built
            // and is sent to the preview as isShowVAT.
            boolean isVatView = getColumn("VAT").isView;
            boolean isShowIntegratedBills = checkShowIntegratedBills.isChecked();
            boolean isShowIntegratedBillsOnly= checkShowIntegratedBillsOnly.isChecked();
            boolean isNotShowDeleted = checkNotShowDeleted.isChecked();

            // Daily mode hides the per-bill text columns, which the daily select fills with empty
            // strings, and passes the changed column set to ReportPreview.
            if(isShowDaily)
            {
                getColumn("Number").isView = false;
                getColumn("NumberDay").isView = false;
                getColumn("DateTime").isView = false;
                getColumn("CustomerName").isView = false;
                getColumn("TableName").isView = false;
                getColumn("HostName").isView = false;
                getColumn("Notes").isView = false;
                getColumn("StateBill").isView = false;
                getColumn("PayType").isView = false;
                getColumn("TypeBill").isView = false;
                getColumn("TypePos").isView = false;
                getColumn("CloseType").isView = false;
                getColumn("UserName").isView = false;
                getColumn("EditorName").isView = false;
                getColumn("UserCreateName").isView = false;
                getColumn("TaxID").isView = false;

                ReportPreview.setColumn(colReport);
            }

            // Lookup names come from the regular name field unless latin is requested, and
            // fieldName is spliced into every lookup column of the per-bill select.
            String fieldName = Global.getFieldName();
            if(latin)
                fieldName = Global.getFieldLatinName();

            String sql;
            String where;

            // Only one of billGUID and billNumber moves away from its default, depending on the
            // length check below.
            String billGUID = "00000000-0000-0000-0000-000000000000";
            int billNumber = 0;

            // A 36-character entry is taken as a bill GUID, anything else as a bill number
            if(editBillNum.getStr().length() == 36)
                billGUID = editBillNum.getStr().replace("'", "''");
            else
                billNumber = editBillNum.getInt();

            // Each bound joins the date from an inherited date picker with the time field; both
            // bounds are later compared inclusively against Pos.DateTime.
            String dateStart = editStartTime.getDateTimeStart(editStartDate.getDate());
            String dateEnd = editEndTime.getDateTimeEnd(editEndDate.getDateEnd());
            String tableGUID = editTables.getGUID();
            String customerGUID = editCustomers.getGUID();
            // editUsers is inherited rather than declared here, and its filter also matches bills
            // the user edited.
            String userGUID = editUsers.getGUID();
            String userFirstGUID = editUsersFirst.getGUID();
            String waiterGUID = editWaiters.getGUID();
            String patternsGUID = editPatterns.getGUID();

            boolean isUserMode = radioUser.isChecked();
            boolean isWaiterMode = radioWaiter.isChecked();

            // The customer name only decorates the preview title; with a customer named A chosen,
            // the title becomes the sales-preview caption followed by ": A".
            String customerName = "";

            if(!customerGUID.equals("00000000-0000-0000-0000-000000000000"))
                customerName = editCustomers.getName();

            if(!customerName.equals(""))
                customerName = ": " + customerName;

            // These raw indexes are decremented further down before they are used as stored codes.
            int stateIndex = spinnerState.getIndex();
            int typeBillIndex = spinnerTypeBill.getIndex();
            int paymentIndex = spinnerPayment.getIndex();

            // Daily mode sums the bills per date
            if(isShowDaily)
            {
                // The per-bill text and key columns are constants so that the grouped rows keep
                // the same 28 columns. VAT is fixed at 0 and each amount is summed over the date,
                // and the text from Global.getTypeMerge() is appended to every amount column name,
                // both here and in the per-bill select.
                sql = " select '' as Number, '' as NumberDay, Pos.Date, '' as DateTime, '' as CustomerName" +
                        ", '' as TableName, '' as HostName " +
                        ", 0 as VAT " +
                        ", sum(Pos.Total" + Global.getTypeMerge() + ") as Total" +
                        ", sum(Pos.Disc" + Global.getTypeMerge() + ") as Disc " +
                        ", sum(Pos.Extra" + Global.getTypeMerge() + ") as Extra " +
                        ", sum(Pos.Tax" + Global.getTypeMerge() + ") as Tax " +
                        ", sum(Pos.TotalFinal" + Global.getTypeMerge() + ") as TotalFinal " +
                        ", sum(Pos.PayCash" + Global.getTypeMerge() + ") as PayCash " +
                        ", sum(Pos.PayBank" + Global.getTypeMerge() + ") as PayBank " +
                        ", sum(Pos.TotalNet" + Global.getTypeMerge() + ") as TotalNet " +
                        ", '' as Notes " +
                        ", '' as StateBill " +
                        ", '' as PayType " +
                        ", '' as TypeBill " +
                        ", '' as TypePos " +
                        ", '' as CloseType " +
                        ", '' as UserName " +
                        ", '' as EditorName " +
                        ", '' as UserCreateName " +
                        ", '' as TaxID " +
                        ", '00000000-0000-0000-0000-000000000000' as PosGUID " +
                        ", '00000000-0000-0000-0000-000000000000' as CustomerGUID ";
            }
            else
            {
                sql = " select Pos.Number, Pos.NumberDay, Pos.Date, Pos.DateTime" +
                        ", Coalesce(Customers." + fieldName + ", '') as CustomerName" +
                        ", Coalesce(Tables." + fieldName + ", '') as TableName" +
                        ", Coalesce(Hosts." + fieldName + ", '') as HostName ";

                // A bill's VAT is the sum of its PosItems rows, computed by a correlated subquery
                // only when the VAT column is visible; otherwise 0 is selected so the column count
                // stays the same.
                if(isVatView)
                    sql += ", (select sum(PosItems.VAT" + Global.getTypeMerge() + ") " +
                            "from Pos as Pos2 inner join PosItems on PosItems.ParentGUID = Pos2.GUID " +
                            "inner join PosPatterns on PosPatterns.GUID = Pos2.PosPatternsGUID " +
                            "where PosItems.ParentGUID = Pos.GUID) as VAT ";
                else
                    sql += ", 0 as VAT ";

                // In each Case, stored codes 1 to 3 map to the localized entries 1 to 3 of the
                // matching Const list, and any other code, including 0, maps to entry 0; for
                // example, PayType 2 shows itemsPayment[2].
                sql += ", Pos.Total" + Global.getTypeMerge() + " as Total" +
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
                        ", PosPatterns." + fieldName + " as TypePos " +
                        ", Pos.CloseType " +
                        ", Coalesce(Users." + fieldName + ", '') as UserName " +
                        ", Coalesce(Editor." + fieldName + ", '') as EditorName " +
                        ", Coalesce(Users2." + fieldName + ", '') as UserCreateName " +
                        ", Pos.TaxID as TaxID " +
                        ", Pos.GUID as PosGUID " +
                        ", Customers.GUID as CustomerGUID ";
            }

            // PosPatterns is an inner join, so a bill whose PosPatternsGUID has no match is left
            // out. The other lookups are left joins, and a missing match yields the empty string
            // through Coalesce in the per-bill select.
            sql += " from Pos " +
                    " inner join PosPatterns on PosPatterns.Guid = Pos.PosPatternsGUID " +
                    " left join Customers on Customers.Guid = Pos.CustomerGUID " +
                    " left join Tables on Tables.Guid = Pos.TableGUID " +
                    " left join Hosts on Hosts.Guid = Pos.HostGUID " +
                    " left join Users on Users.Guid = Pos.UserGUID ";

            // The editor and creator joins are needed only by the per-bill select, which reads
            // Editor and Users2.
            if(!isShowDaily)
                sql += " left join Users as Editor on Editor.Guid = Pos.EditorGUID " +
                        " left join Users as Users2 on Users2.Guid = Pos.UserCreateGUID ";

            where = " where Pos.DateTime >= '" + dateStart + "' ";
            where += " and Pos.DateTime <= '" + dateEnd + "'";

            if(!tableGUID.equals("00000000-0000-0000-0000-000000000000"))
                where += " and Pos.TableGUID = '" + tableGUID + "' ";

            if(!customerGUID.equals("00000000-0000-0000-0000-000000000000"))
                where += " and Pos.CustomerGUID = '" + customerGUID + "' ";

            // The user filter matches either the bill's user or its editor.
            if(!userGUID.equals("00000000-0000-0000-0000-000000000000"))
                where += " and (Pos.UserGUID = '" + userGUID + "' or Pos.EditorGUID = '" + userGUID + "')";

            if(!userFirstGUID.equals("00000000-0000-0000-0000-000000000000"))
                where += " and Pos.UserCreateGUID = '" + userFirstGUID + "' ";

            // After this optional pattern condition, the text returned by
            // editPatterns.getReportGUID for the Pos alias is appended in every case.
            if(!patternsGUID.equals("00000000-0000-0000-0000-000000000000"))
                where += " and Pos.PosPatternsGUID = '" + patternsGUID + "' ";

            where += editPatterns.getReportGUID("Pos");

            if(!waiterGUID.equals("00000000-0000-0000-0000-000000000000"))
                where += " and Pos.HostGUID = '" + waiterGUID + "' ";

            // Index 0 means any state, and index n selects stored value n - 1; for example, index
            // 2 gives StateBill = 1. The decremented value is reused by the deleted-bill check, so
            // picking stored state 3 (spinner index 4) skips that exclusion instead of combining
            // StateBill = 3 with StateBill <> 3, which would match nothing.
            if(stateIndex > 0)
            {
                stateIndex--;
                where += " and Pos.StateBill = " + Integer.toString(stateIndex);
            }

            if(typeBillIndex > 0)
            {
                typeBillIndex--;
                where += " and Pos.TypeBill = " + Integer.toString(typeBillIndex);
            }

            if(paymentIndex > 0)
            {
                paymentIndex--;
                where += " and Pos.PayType = " + Integer.toString(paymentIndex);
            }

            // billNumber stays 0 when a GUID was entered, so in that case no number condition is
            // added; an entered number of 0 adds none either.
            if(billNumber != 0)
                where += " and Pos.Number = " + Integer.toString(billNumber);

            if(isUserMode)
                where += " and Pos.CloseType = 0";
            else if(isWaiterMode)
                where += " and Pos.CloseType = 1";

            // An unchecked box shows only non-exported bills. A checked box shows all bills,
            // unless the only-box is also checked, which narrows the list to IsExport = 1.
            if(!isShowIntegratedBills)
                where += " and Pos.IsExport = 0 ";
            else if(isShowIntegratedBillsOnly)
                where += " and Pos.IsExport = 1 ";

            // State 3 is the deleted state
            if(isNotShowDeleted && stateIndex != 3)
                where += " and (Pos.StateBill <> " + Integer.toString(3) + ") ";

            String ownWhere = "";
            // In Distribution mode, the current user sees only bills they own or edited; ownWhere
            // is kept separate because the bill-GUID branch appends it on its own.
            if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
                ownWhere = " and (Pos.UserGUID = '" + Global.userGUID + "' or Pos.EditorGUID = '" + Global.userGUID + "') ";
            where += ownWhere;

            // A bill GUID replaces all the other filters except the Distribution owner limit
            if(!billGUID.equals("00000000-0000-0000-0000-000000000000"))
                sql += " where Pos.GUID = '" + billGUID + "'" + ownWhere;
            else
                sql += where;

            // Daily rows group on Pos.Date, the one column the daily select returns unaggregated;
            // per-bill rows sort by number, then daily number, date and time.
            if(isShowDaily)
            {
                sql += " group by Pos.Date ";
                sql += " order by Pos.Date ";
            }
            else
                sql += " order by Pos.Number, Pos.NumberDay, Pos.Date, Pos.DateTime ";

            // The preview receives the finished SQL, the title, the date range text and one flag
            // per amount column taken from each column's isView.
            Intent showReport = new Intent(this, SalesPosPreview.class);
            showReport.putExtra("title", Global.getLang(R.string.sales_preview) + customerName);
            showReport.putExtra("date", Global.getDateReport(dateStart, dateEnd));
            showReport.putExtra("currency", "");
            showReport.putExtra("sql", sql);
            showReport.putExtra("isShowTotal", getColumn("Total").isView);
            showReport.putExtra("isShowDisc", getColumn("Disc").isView);
            showReport.putExtra("isShowExtra", getColumn("Extra").isView);
            showReport.putExtra("isShowTax", getColumn("Tax").isView);
            showReport.putExtra("isShowVAT", isVatView);
            showReport.putExtra("isShowTotalFinal", getColumn("TotalFinal").isView);
            showReport.putExtra("isShowPayCash", getColumn("PayCash").isView);
            showReport.putExtra("isShowPayBank", getColumn("PayBank").isView);
            showReport.putExtra("isShowTotalNet", getColumn("TotalNet").isView);

            startActivity(showReport);
        }
        catch(Exception e)
        {
            // Any exception while reading the filters or building the query is recorded under the
            // code Acc307, and startActivity is not reached, so no preview opens.
            Global.addError("Acc307", e);
        }
    }
}
