/*
 * Collects filter choices for the daily movement report, turns them into one SQL query listing
 * every bill line in a date range, and opens DailyMovementPreview with it. startReport wires up
 * the pickers and the bill-pattern option list. reloadColumn fixes the 25 columns, whose order
 * both the query and the preview's Row indices must match. clickOK reads the pickers, builds the
 * query and passes it, with the title, date and effect-price flag, as intent extras. Quantities
 * are converted to each item's chosen unit in SQL, while totals are left at 0 for the preview to
 * compute.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.MaterialsEdit;
import com.taldavik.acclib.StoresEdit;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class DailyMovementReport extends GeneralReport
{
    //Fields
    private AccountsEdit editAccounts;
    private CustomersEdit editCustomers;
    private GroupsEdit editGroups;
    private MaterialsEdit editMaterials;
    /**
     * Read in clickOK and passed on as isEffectPrice, which makes the preview scale prices by each
     * bill's net total.
     */
    private CheckBox checkEffectPrice;
    private StoresEdit editStores;
    private CostEdit editCost;

    @Override
    public int getTitleID()
    {
        return R.string.daily_movement_report;
    }

    @Override
    public int getLayoutID()
    {
        // Set as a side effect whenever the base class asks for the layout.
        this.optionSaveGUID = "daily_movement_report";
        return R.layout.daily_movement_report;
    }

    @Override
    public void startReport(View layoutView)
    {
        super.startReport(layoutView);

        editAccounts = (AccountsEdit) layoutView.findViewById(R.id.editAccounts);
        editAccounts.execute(this);

        editCustomers = (CustomersEdit) layoutView.findViewById(R.id.editCustomers);
        editCustomers.execute(this);

        editGroups = (GroupsEdit) layoutView.findViewById(R.id.editGroups);
        editGroups.execute(this);

        editMaterials = (MaterialsEdit) layoutView.findViewById(R.id.editMaterials);
        editMaterials.execute(this);

        checkEffectPrice = (CheckBox) layoutView.findViewById(R.id.checkEffectPrice);

        editCost = (CostEdit) layoutView.findViewById(R.id.editCost);
        editCost.execute(this);

        editStores = (StoresEdit) layoutView.findViewById(R.id.editStores);
        editStores.execute(this);

        // The cost filter is shown only when cost centers are in use; otherwise its tag is
        // cleared.
        if(Setting.isPartCost())
            layoutView.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
        else
            editCost.setTag(null);

        // Lists only visible bill patterns that post to warehouses, named from the
        // current-language field.
        String sql = " select GUID, " + Global.getFieldName() + " as Name from BillsPatterns where IsView = 1 and IsNotPostWarehouses = 0 ";
        // Simplified mode narrows the list to type 1 patterns and to type 2 patterns numbered 3 or
        // 4.
        if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
            sql += " and ((Type = 1) or (Type = 2 and (Number = 3 or Number = 4))) ";

        sql += " order by Type, Ord, " + Global.getFieldName();
        // The chosen pattern GUIDs come back through getOption in clickOK.
        startOption(Global.conSync(), sql, R.string.bills_patterns);
    }

    @Override
    public void setEndHistory()
    {
        super.setEndHistory();
        // Preselects the material held in materialHoldGUID unless it is the all-zero GUID.
        if(!materialHoldGUID.equals("00000000-0000-0000-0000-000000000000"))
            editMaterials.setGUID(materialHoldGUID);
    }

    @Override
    public void reloadColumn()
    {
        super.reloadColumn();

        // Order here is positional and must match the select list in clickOK and the Row indices
        // in DailyMovementPreview, e.g. Qty at 9, Price at 12, Total at 17, and BillTotal and
        // BillTotalNet at 23 and 24.
        startColumn(25);
        addColumnGuid("Number");
        addColumnGuid("BillsPatternsGUID");
        addColumnGuid("IsInput");
        addColumnStr(2, "BillName", R.string.type_bill);
        addColumnDate(2, "Date", R.string.acc_date);
        addColumnStr(2, "CustomerName", R.string.customer);
        addColumnStr(1.5, "Code", R.string.material_code).isView = false;
        addColumnStr(2.5, "Name", R.string.materials);
        // Both branches add a Unity column, so later indices stay the same. It is offered as a
        // hidden-by-default column only when showUnityCount is 2 or more.
        if(Setting.showUnityCount() < 2)
            addColumnGuid("Unity");
        else
            addColumnStr(1.5, "Unity", R.string.unity).isView = false;
        addColumnQty(1, "Qty", R.string.qty);
        addColumnQty(1, "QtyIn", R.string.qty_in).isView = false;
        addColumnQty(1, "QtyOut", R.string.qty_out).isView = false;
        addColumnPrice(1, "Price", R.string.price);
        addColumnPrice(1, "Disc", R.string.discount).isView = false;
        addColumnPrice(1, "Extra", R.string.acc_extra).isView = false;
        addColumnPrice(1, "VAT", R.string.vat).isView = false;
        addColumnPrice(1, "VATRate", R.string.vat_rate).isView = false;
        addColumnPrice(1, "Total", R.string.total);
        addColumnStr(1, "StoreName", R.string.store).isView = false;
        // Both branches add CostName, keeping UserName at index 20 whether or not cost centers are
        // in use.
        if(Setting.isPartCost())
            addColumnStr(1, "CostName", R.string.cost_center).isView = false;
        else
            addColumnGuid("CostName");
        addColumnStr(1.5, "UserName", R.string.user).isView = false;
        // Carried for the preview: the GUIDs for the row's source record, and the bill totals for
        // price scaling.
        addColumnGuid("BillGUID");
        addColumnGuid("MaterialGUID");
        addColumnGuid("BillTotal");
        addColumnGuid("BillTotalNet");
    }

    @Override
    public void clickOK(boolean isOpenSearch)
    {
        super.clickOK(isOpenSearch);

        try
        {
            String fieldName = Global.getFieldName();
            // Search mode reads the Latin name fields instead of the current-language ones.
            if(isOpenSearch)
                fieldName = Global.getFieldLatinName();

            String startDate = editStartDate.getDate();
            String endDate = editEndDate.getDateEnd();
            String accountGUID = editAccounts.getGUID();
            String custGUID = editCustomers.getGUID();
            String groupGUID = editGroups.getReportGUID();
            String materialGUID = editMaterials.getGUID();
            String userGUID = editUsers.getGUID();
            String costGUID = editCost.getReportGUID();
            String storeGUID = editStores.getReportGUID();
            String bookName = "";
            String sql = "";

            // The title names the chosen group if there is one, otherwise the chosen material,
            // otherwise nothing.
            if(!groupGUID.equals("00000000-0000-0000-0000-000000000000"))
                bookName = editGroups.getName();
            else if(!materialGUID.equals("00000000-0000-0000-0000-000000000000"))
                bookName = editMaterials.getName();

            if(!bookName.equals(""))
                bookName = ": " + bookName;

            sql += " select ";
            // The order of this select list must match reloadColumn's column order.
            sql += " Bills.Number, BillsPatternsGUID, BillsPatterns.IsInput as IsInput, Coalesce(BillsPatterns." + fieldName + ", '') as BillName, Bills.Date, Coalesce(Customers." + fieldName + ", '') as CustomerName, ";
            sql += " Materials.Code, Materials." + fieldName + " as Name ";
            // Unity values 1 to 4 pick Unit2 to Unit5; any other value picks the base unit.
            sql += " , Case BillItems.Unity ";
            sql += "     When 4 then Materials.Unit5 ";
            sql += "     When 3 then Materials.Unit4 ";
            sql += "     When 2 then Materials.Unit3 ";
            sql += "     When 1 then Materials.Unit2 ";
            sql += "     else Materials.Unity ";
            sql += "   end as Unity ";
            // Quantities are divided by the chosen unit's factor: 24 base units with Unity 1 and
            // Unit2Fact 12 show as 2.
            sql += " , BillItems.Qty / ";
            sql += "   Case BillItems.Unity ";
            sql += "     When 4 then Materials.Unit5Fact ";
            sql += "     When 3 then Materials.Unit4Fact ";
            sql += "     When 2 then Materials.Unit3Fact ";
            sql += "     When 1 then Materials.Unit2Fact ";
            sql += "     else 1 ";
            sql += "   end as Qty ";
            // QtyIn keeps the quantity only for patterns with IsInput 1, and QtyOut only for the
            // rest, so at most one of them is nonzero on any row.
            sql += " ,Case BillsPatterns.IsInput    When 1 then BillItems.Qty    else 0  end / ";
            sql += "   Case BillItems.Unity ";
            sql += "     When 4 then Materials.Unit5Fact ";
            sql += "     When 3 then Materials.Unit4Fact ";
            sql += "     When 2 then Materials.Unit3Fact ";
            sql += "     When 1 then Materials.Unit2Fact ";
            sql += "     else 1 ";
            sql += "   end as QtyIn ";
            sql += " ,Case BillsPatterns.IsInput    When 1 then 0    else BillItems.Qty  end / ";
            sql += "   Case BillItems.Unity ";
            sql += "     When 4 then Materials.Unit5Fact ";
            sql += "     When 3 then Materials.Unit4Fact ";
            sql += "     When 2 then Materials.Unit3Fact ";
            sql += "     When 1 then Materials.Unit2Fact ";
            sql += "     else 1 ";
            sql += "   end as QtyOut ";
            sql += ", BillItems.Price as Price, BillItems.Disc as Disc, BillItems.Extra as Extra, BillItems.VAT as VAT, BillItems.VATCelsius as VATRate";
            // Selected as 0; DailyMovementPreview computes the real line total.
            sql += ", 0 as Total ";
            sql += ", Stores." + fieldName + " as StoreName ";
            sql += " , Coalesce(Cost." + fieldName + " ,'') as CostName, Coalesce(Users." + fieldName + ", '') as UserName, Bills.Guid as BillGUID, Materials.Guid as MaterialGUID, Bills.Total as BillTotal, Bills.TotalNet as BillTotalNet ";
            // Inner joins keep only lines whose bill, pattern, material, customer account and
            // store all exist. Customer, user and cost may be missing, and fall back to empty
            // names through Coalesce.
            sql += " from BillItems ";
            sql += " inner join Bills on Bills.Guid = BillItems.ParentGUID ";
            sql += " inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID ";
            sql += " inner join Materials on Materials.Guid = BillItems.MaterialGUID ";
            sql += " inner join Accounts on Accounts.Guid = Bills.CustAccGUID ";
            sql += " inner join Stores on Stores.Guid = BillItems.StoreGUID ";
            sql += " left join Customers on Customers.Guid = Bills.CustGUID ";
            sql += " left join Users on Users.Guid = BillItems.UserGUID ";
            sql += " left join Cost on Cost.GUID = BillItems.CostGUID ";
            sql += " where Bills.Date >= '" + startDate + "'";
            sql += " and Bills.Date <= '" + endDate + "'";
            sql += " and (Bills.IsRecycleBin = 0) ";
            // Lists only bills outside the recycle bin that are posted, or that have IsPosted -1
            // under a pattern with IsAutoWarehouses set.
            sql += " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";
            // Each picker left at the all-zero GUID adds no condition.
            if(!accountGUID.equals("00000000-0000-0000-0000-000000000000"))
                sql += " and Bills.CustAccGUID = '" + accountGUID + "'";
            if(!custGUID.equals("00000000-0000-0000-0000-000000000000"))
                sql += " and Bills.CustGUID = '" + custGUID + "'";
            // Group, cost and store filters match against the list that Global.getParentGroup,
            // getParentCost or getParentStore returns for the chosen entry.
            if(!groupGUID.equals("00000000-0000-0000-0000-000000000000"))
                sql += " and (Materials.GroupGUID in (" + Global.getParentGroup(groupGUID) + ")) ";
            if(!materialGUID.equals("00000000-0000-0000-0000-000000000000"))
                sql += " and BillItems.MaterialGUID = '" + materialGUID + "'";
            if(!userGUID.equals("00000000-0000-0000-0000-000000000000"))
                sql += " and Bills.UserGUID = '" + userGUID + "'";
            if(!costGUID.equals("00000000-0000-0000-0000-000000000000"))
                sql += " and (BillItems.CostGUID in (" + Global.getParentCost(costGUID) + ")) ";
            if(!storeGUID.equals("00000000-0000-0000-0000-000000000000"))
                sql += " and (BillItems.StoreGUID in (" + Global.getParentStore(storeGUID) + ")) ";

            String typeBill = getOption();
            // An empty option string means no filter on bill pattern.
            if(!typeBill.equals(""))
                sql += " and BillsPatternsGUID in (" + typeBill + ")";

            // Sorting keeps each bill's lines together, ordered by date and bill number, then by
            // item number.
            sql += " order by Bills.Date, Bills.Number, BillsPatterns.Ord, BillItems.Number ";

            Intent intent2 = new Intent(DailyMovementReport.this, DailyMovementPreview.class);
            if(bookName.equals(""))
                intent2.putExtra("title", getLang(R.string.daily_movement_preview));
            else
                intent2.putExtra("title", getLang(R.string.daily_movement) + bookName);
            intent2.putExtra("date", Global.getDateReport(startDate, endDate));
            // Currency is passed empty.
            intent2.putExtra("currency", "");
            intent2.putExtra("sql", sql);
            // Read back in DailyMovementPreview.endReloadAdapter.
            intent2.putExtra("isEffectPrice", checkEffectPrice.isChecked());

            startActivity(intent2);
        }
        catch (Exception e)
        {
            Global.addError("Acc296", e);
        }
    }

    public void clickCancel(View v)
    {
        // Closes the screen without running the report.
        finish();
    }
}
