/*
 * Builds the filter form for a materials profit report and turns the chosen filters into queries
 * for a preview screen. startReport looks up and binds the filter widgets, hides or shows sections
 * according to settings, and registers the bill-pattern option list. reloadColumn declares the
 * result columns; the visibility of the user and store columns later feeds the query. clickOK
 * reads every filter and builds either a stored-procedure call (report-window mode) or two SELECT
 * statements: period totals and an optional earlier quantity balance. It then starts
 * MaterialsProfitsPreview with these and some flags. startReport must have run first, because
 * clickOK reads the fields it assigns.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CurrencySpinner;
import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.MaterialsEdit;
import com.taldavik.acclib.PartsEdit;
import com.taldavik.acclib.PricePolicySpinner;
import com.taldavik.acclib.PriceSpinner;
import com.taldavik.acclib.StoresEdit;
import com.taldavik.acclib.UnitySpinner;
import com.taldavik.acclib.UsersEdit;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

/**
 * Report screen built on GeneralReport; the fields below are assigned only in startReport and stay
 * null until it runs.
 */
public class MaterialsProfitsReport extends GeneralReport
{
    private UsersEdit editUsers;
    private GroupsEdit editGroups;
    private MaterialsEdit editMaterials;
    private TextView textPricePolicy;
    /**
     * Its selected index decides how the price type is computed in clickOK and whether the price
     * policy spinner is enabled.
     */
    private PriceSpinner spinnerPrice;
    private PricePolicySpinner spinnerPricePolicy;
    private CurrencySpinner spinnerCurrency;
    private CheckBox checkIncludeTax;
    private CheckBox checkEmptyMaterials;
    private CheckBox checkServiceMaterials;
    private CheckBox checkShowPreviousBalance;
    private PartsEdit editParts;
    /**
     * Its getUnity value is spliced into every unit CASE in the local query, and its index minus
     * one is passed to the stored procedure.
     */
    private UnitySpinner spinnerUntiy;
    private StoresEdit editStores;
    private CostEdit editCost;
    
    @Override
    public int getTitleID()
    {
        // Resource used as the screen title.
        return R.string.materials_profits_report;
    }

    @Override
    public int getLayoutID()
    {
        // Assigned on every call, as a side effect of supplying the layout, so the value is in
        // place whenever the layout ID is requested.
        optionSaveGUID = "materials_profits_report";
        return R.layout.materials_profits_report;
    }
    
    @Override
    public void startReport(View view)
    {
        // Base setup runs first; the widgets below are looked up in the same view.
        super.startReport(view);
        
        editUsers = (UsersEdit)view.findViewById(R.id.editUsers);
        // Each picker is bound to this activity through execute before its value is read in
        // clickOK.
        editUsers.execute(this) ;

        editGroups = (GroupsEdit)view.findViewById(R.id.editGroups);
        editGroups.execute(this) ;

        editMaterials = (MaterialsEdit)view.findViewById(R.id.editMaterials);
        editMaterials.execute(this) ;

        editStores = (StoresEdit)view.findViewById(R.id.editStores);
        editStores.execute(this);

        editParts = (PartsEdit)view.findViewById(R.id.editParts);
        editParts.execute(this) ;
        
        textPricePolicy = (TextView)view.findViewById(R.id.textPricePolicy);

        spinnerPrice = (PriceSpinner)view.findViewById(R.id.spinnerPrice);
        // The first entry is selected by default; with index 0 the price policy spinner stays
        // enabled.
        spinnerPrice.execute(this, true);
        spinnerPrice.setSelection(0);

        editCost = (CostEdit)view.findViewById(R.id.editCost);
        editCost.execute(this) ;
        
        checkIncludeTax = (CheckBox)view.findViewById(R.id.checkIncludeTax);
        checkEmptyMaterials = (CheckBox)view.findViewById(R.id.checkEmptyMaterials);
        checkServiceMaterials = (CheckBox)view.findViewById(R.id.checkServiceMaterials);
        checkShowPreviousBalance = (CheckBox)view.findViewById(R.id.checkShowPreviousBalance);

        // Each new selection calls changePrice, which enables the price policy controls only while
        // the first price entry is chosen.
        spinnerPrice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                changePrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        spinnerPricePolicy = (PricePolicySpinner)view.findViewById(R.id.spinnerPricePolicy);
        spinnerPricePolicy.execute(this);
        // Defaults the policy to the second entry; its index is sent to the preview as indexCost
        // and used in the stored-procedure price type.
        spinnerPricePolicy.setSelection(1);
        
        
        spinnerCurrency = (CurrencySpinner)view.findViewById(R.id.spinnerCurrency);
        spinnerCurrency.execute(this) ;

        spinnerUntiy = (UnitySpinner)view.findViewById(R.id.spinnerUntis);
        spinnerUntiy.execute(this) ;

        // With fewer than two units configured there is nothing to choose, so the unit section is
        // hidden.
        if(Setting.showUnityCount() < 2)
            view.findViewById(R.id.layoutUnity).setVisibility(View.GONE);
        
        if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
            view.findViewById(R.id.layoutStores).setVisibility(View.GONE);

        // Currency is shown only in report-window mode, the only path that sends spinnerCurrency
        // to the server.
        if(Setting.isPartCurrency() && isUseReportWin)
            view.findViewById(R.id.layoutCurrency).setVisibility(View.VISIBLE);
        
        if(Setting.isPartCost())
            view.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
        else
            editCost.setTag(null);
        
        // Supplies the bill-pattern list; clickOK restricts BillsPatternsGUID through getOption or
        // getOptionMSSQL.
        startOption(Global.conSync(), Global.getBillPatternsList("") ,R.string.bills_patterns) ;
    }

    @Override
    public void setEndHistory()
    {
        super.setEndHistory();
        
        // Preselects a held material only when materialHoldGUID differs from the all-zero value.
        if(!materialHoldGUID.equals("00000000-0000-0000-0000-000000000000"))
            editMaterials.setGUID(materialHoldGUID);
    }

    
    @Override
    public void reloadColumn()
    {
        super.reloadColumn();

        // Matches the 19 columns added below: 14 fixed ones, one StoreName, then 4 more.
        startColumn(19);
        
        // Columns with isView false start hidden; StoreName and UserName visibility is read back
        // in clickOK to choose grouping on the server.
        addColumnStr(1, "MaterialCode", R.string.code).isView = false;
        addColumnStr(1, "MaterialBarcode", R.string.barcode).isView = false;
        addColumnStr(2, "MaterialName", R.string.acc_name);
        addColumnStr(1, "Unity", R.string.unity);
        addColumnPrice(1, "Balance", R.string.balance);
        addColumnQty(1, "PurchasesQty", R.string.purchases_qty);
        addColumnQty(1, "SalesQty", R.string.sales_qty);
        addColumnPrice(1, "PurchasesCost", R.string.purchases_cost);
        addColumnPrice(1, "SalesCost", R.string.average_sales);
        addColumnPrice(1, "Profit", R.string.profit);
        addColumnPrice(1, "ProfitRatio", R.string.profit_ratio).isView = false;
        addColumnStr(1, "UserName", R.string.users).isView = false;
        // Guid columns carry values to the preview that the user does not see.
        addColumnGuid("MaterialGUID");
        addColumnGuid("UnitFact");
        
        // In simplified mode StoreName becomes a guid column, so it cannot be shown.
        if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
            addColumnGuid("StoreName");
        else
            addColumnStr(1,"StoreName", R.string.store).isView = false;

        addColumnGuid("MaterialPrice");
        addColumnGuid("TaxPrice");
        addColumnGuid("TaxType");
        addColumnGuid("VAT");
    }

    @Override
    public void clickOK(boolean isEnglish)
    {
        super.clickOK(isEnglish);
        
        try 
        {
            // Picks the name column used for materials, users and stores; the Latin one when
            // isEnglish is set.
            String fieldName = Global.getFieldName();
            
            if(isEnglish)
                fieldName = Global.getFieldLatinName();
            
            String sql;            
            String sql2;
            String currency;
            
            String startDate = editStartDate.getDate();
            String endDate = editEndDate.getDateEnd();
            String groupGUID = editGroups.getReportGUID();
            String materialGUID = editMaterials.getGUID();
            String storeGUID = editStores.getReportGUID();
            String userGUID = editUsers.getGUID();
            String costGUID = editCost.getReportGUID();
            String partGUID = editParts.getGUID();

            boolean isIncludeTax = checkIncludeTax.isChecked();
            boolean isEmptyMaterials = checkEmptyMaterials.isChecked();
            
            String nameWin = "";
            
            // The title suffix prefers the group name over the material name; e.g. a group named
            // Drinks gives a title ending in ": Drinks".
            if(!groupGUID.equals("00000000-0000-0000-0000-000000000000"))
                nameWin = editGroups.getName();
            else if (!materialGUID.equals("00000000-0000-0000-0000-000000000000"))
                nameWin = editMaterials.getName();

            if(!nameWin.equals(""))
                nameWin = ": " + nameWin;
                
            boolean showUserName;
            // The checkbox is found by its localized label; if none is found the user name is
            // included by default.
            CheckBox checkUserName = getCheckBoxPart(Global.getLang(R.string.users));
            
            if(checkUserName != null)
                showUserName = checkUserName.isChecked();
            else
                showUserName = true;

            boolean showStoreName;
            CheckBox checkStoreName = getCheckBoxPart(Global.getLang(R.string.store));
            
            if(checkStoreName != null)
                showStoreName = checkStoreName.isChecked();
            else
                showStoreName = true;
            
            String materialPrice;

            String priceGUID = spinnerPrice.getGUID();
            int indexPricePolicy = spinnerPricePolicy.getIndex();
            boolean isPriceNull = false;
            
            // PriceNull is passed through as a literal expression and flagged as isCost for the
            // preview; any other value becomes a Materials column reference.
            if(priceGUID.equals("PriceNull"))
            {
                materialPrice = priceGUID;
                isPriceNull = true;
            }
            else
                materialPrice = "Materials." + priceGUID;
            
            if(isUseReportWin)
            {
                int typePrice = spinnerPrice.getIndex();

                // Folds the price policy into one number; e.g. index 0 with 5 price entries and
                // policy 1 gives 0 + 5 + 1 = 6, so policies are numbered after the price entries.
                if(typePrice == 0)
                    typePrice += spinnerPrice.getCount() + spinnerPricePolicy.getIndex();
                
                Global.addMes("typePrice: " + typePrice);

                // The arguments are positional, so their order here is the order
                // proMaterialsProfits receives them in.
                sql =  "EXECUTE proMaterialsProfits '" + startDate + "', '" + endDate + "' ";
                sql += ", " + Conv.quotedGuid(storeGUID);
                sql += ", " + Conv.quotedGuid(groupGUID);
                sql += ", " + Conv.quotedGuid(materialGUID);
                sql += ", " + Conv.quotedGuid(userGUID);
                sql += ", " + Conv.quotedInt32(typePrice);
                // The first unit entry maps to -1, the next to 0, and so on.
                sql += ", " + Conv.quotedInt32(spinnerUntiy.getIndex() - 1) ;
                sql += ", " + Conv.quotedGuid(costGUID);
                sql += ", " + Conv.quotedGuid(spinnerCurrency.getGUID());
                // Column visibility tells the procedure whether to split rows by store and by
                // user.
                sql += ", " + Conv.quotedBool(getColumn("StoreName").isView);
                sql += ", " + Conv.quotedBool(getColumn("UserName").isView);
                sql += ", " + Conv.quotedGuidGroup(getOptionMSSQL());
                sql += ", " + Conv.quotedBool(isEnglish);
                sql += ", " + Conv.quotedBool(isEmptyMaterials);
                sql += ", " + Conv.quotedBool(checkServiceMaterials.isChecked());
                sql += ", " + Conv.quotedBool(true);
                sql += ", " + Conv.quotedGuid(partGUID);
                sql += ", " + Conv.quotedBool(checkIncludeTax.isChecked());

                
                // The header shows the currency, with the cost center appended only when one is
                // named.
                currency = getLang(R.string.currency) +  ": " + spinnerCurrency.getName();
                
                if(!editCost.getName().equals(""))
                    currency += " / " + getLang(R.string.cost_center) + ": " + editCost.getName();
                
                // No separate balance query is built on this path, so the preview always gets an
                // empty sql2 here.
                sql2 = "";
            }
            else
            {
                // One row per material, selected unit, tax and price, split further by user and
                // store when those names are included.
                sql  =   " select " ;
                sql += " Materials.Code as MaterialCode ";
                // Chooses the barcode matching the selected unit: 1 to 4 pick Barcode2 to
                // Barcode5; anything else picks the main barcode.
                sql += ",Case " + getUnity();
                sql += "   When 1 then Materials.Barcode2 ";
                sql += "   When 2 then Materials.Barcode3 ";
                sql += "   When 3 then Materials.Barcode4 ";
                sql += "   When 4 then Materials.Barcode5 ";
                sql += "   else Materials.Barcode ";
                sql += " end as MaterialBarcode";
                sql += ", " ;
                sql += " Materials." + fieldName + " as MaterialName" ;
                sql += ", 0 as Balance " ;
                // Purchases are lines of input patterns, converted to the selected unit; e.g. 24
                // pieces with Unit2Fact 12 and unit 1 give 2.
                sql += ",sum( ";
                sql += " Case BillsPatterns.IsInput ";
                sql += "   When 0 then 0 ";
                sql += "   else BillItems.Qty ";
                sql += " end ";
                sql += " /  Case " + getUnity();
                sql += "   When 1 then Materials.Unit2Fact ";
                sql += "   When 2 then Materials.Unit3Fact ";
                sql += "   When 3 then Materials.Unit4Fact ";
                sql += "   When 4 then Materials.Unit5Fact ";
                sql += "   else 1 ";
                sql += " end ";
                sql += ") as PurchasesQty";

                // Same conversion for lines of non-input patterns, which count as sales.
                sql += ",sum( ";
                sql += " Case BillsPatterns.IsInput ";
                sql += "   When 0 then BillItems.Qty ";
                sql += "   else 0 ";
                sql += " end ";
                sql += " /  Case " + getUnity();
                sql += "   When 1 then Materials.Unit2Fact ";
                sql += "   When 2 then Materials.Unit3Fact ";
                sql += "   When 3 then Materials.Unit4Fact ";
                sql += "   When 4 then Materials.Unit5Fact ";
                sql += "   else 1 ";
                sql += " end ";
                sql += ") as SalesQty " ;
                sql += " , 0 as PurchasesCost" ;
                sql += " ," ;
                // Sales value per line: quantity divided by the factor of the line's own unit,
                // times price plus the per-unit share of extra minus discount; e.g. Qty 10, unit
                // 0, price 5, extra 2, disc 0 gives 10 × (5 + 2/10) = 52.
                sql += "sum( ";
                sql += " Case BillsPatterns.IsInput ";
                sql += "   When 0 then ";
                sql += "BillItems.Qty ";
                sql += "    / ";
                sql += "    Case BillItems.Unity ";
                sql += "      When 1 then Materials.Unit2Fact ";
                sql += "      When 2 then Materials.Unit3Fact ";
                sql += "      When 3 then Materials.Unit4Fact ";
                sql += "      When 4 then Materials.Unit5Fact ";
                sql += "      else 1 ";
                sql += "    end ";
                sql += "     * ";
                sql += "( ";
                sql += "        BillItems.Price ";
                sql += "        + ";
                // A zero quantity yields 0 instead of dividing by it, and a zero unit factor is
                // replaced by 1 in the inner division.
                sql += "        case BillItems.Qty ";
                sql += "           When 0 then 0 ";
                sql += "           else (BillItems.Extra-BillItems.Disc)/ ";
                sql += "               (BillItems.Qty ";
                sql += "               / ";
                sql += "               case BillItems.Unity ";
                sql += "                 when 1 then case Materials.Unit2Fact when 0 then 1 else Materials.Unit2Fact end ";
                sql += "                 when 2 then case Materials.Unit3Fact when 0 then 1 else Materials.Unit3Fact end ";
                sql += "                 when 3 then case Materials.Unit4Fact when 0 then 1 else Materials.Unit4Fact end ";
                sql += "                 when 4 then case Materials.Unit5Fact when 0 then 1 else Materials.Unit5Fact end ";
                sql += "                 else 1 ";
                sql += "               end ";
                sql += "               ) ";
                sql += "          end ";
                sql += "      ) ";
                sql += "   else 0 ";
                sql += " end ";
                sql += " ) as SalesCost " ;
                sql += " , 0 as Profit ";
                sql += " , 0 as ProfitRatio ";
                // Shows the name of the selected unit, falling back to the base unit name.
                sql += ",Case " + getUnity();
                sql += "   When 1 then Materials.Unit2 ";
                sql += "   When 2 then Materials.Unit3 ";
                sql += "   When 3 then Materials.Unit4 ";
                sql += "   When 4 then Materials.Unit5 ";
                sql += "   else Materials.Unity ";
                sql += " end as Unity ";

                // The column is kept either way so the row shape stays the same; Coalesce covers
                // bill items with no matching user.
                if(showUserName)
                    sql += " , Coalesce(Users." + fieldName + ", '') as UserName ";
                else
                    sql += " , '' as UserName ";

                sql += " , Materials.Guid as MaterialGUID ";

                sql += ",Case " + getUnity();
                sql += "   When 1 then Materials.Unit2Fact ";
                sql += "   When 2 then Materials.Unit3Fact ";
                sql += "   When 3 then Materials.Unit4Fact ";
                sql += "   When 4 then Materials.Unit5Fact ";
                sql += "   else 1 ";
                sql += " end as UnitFact";

                
                // Same for stores: a blank name when store names are off or the left join finds
                // nothing.
                if(showStoreName)
                    sql += " , Coalesce(Stores." + fieldName + ", '') as StoreName ";
                else
                    sql += " , '' as StoreName ";

                // This expression is also repeated in the group by, since it is not aggregated.
                sql += " , " + materialPrice + " as MaterialPrice ";

                // Items without a tax get 0 for both tax price and type through the left join.
                sql += " , Coalesce(Taxes.Price, 0) as TaxPrice ";
                sql += " , Coalesce(Taxes.Type, 0) as TaxType ";

                // VAT is summed only over sales lines with a nonzero quantity.
                sql += " ,sum( ";
                sql += "    Case BillsPatterns.IsInput ";
                sql += "      When 0 then ";
                sql += "       case BillItems.Qty ";
                sql += "          When 0 then 0 ";
                sql += "         else BillItems.VAT ";
                sql += "       end ";
                sql += "    else 0 ";
                sql += "  end ";
                sql += "  )as VAT ";
                sql += " " ;
                sql += "from BillItems  inner join " ;
                sql += "Bills on Bills.Guid = BillItems.ParentGUID  inner join " ;
                sql += "BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID  inner join ";
                sql += "Materials on Materials.Guid = BillItems.MaterialGUID " ;
                sql += " left join Taxes on Taxes.GUID = TaxGUID " ;

                // Stores and Users are joined only when their names are selected; the select and
                // group by refer to them under the same conditions.
                if(showStoreName)
                    sql += " left join Stores on Stores.Guid = BillItems.StoreGUID " ;

                if(showUserName)
                    sql += " left join Users on Users.Guid = BillItems.UserGUID " ;

                // The date range is inclusive at both ends, using the end-of-day form of the end
                // date.
                sql += " where Bills.Date >= '" + startDate + "'" ;
                sql += " and Bills.Date <= '" + endDate + "'" ;
                sql += " and (Bills.IsRecycleBin = 0) ";
                // Keeps posted bills, plus bills with IsPosted -1 whose pattern has
                // IsAutoWarehouses set.
                sql += " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";

                // Each filter is added only when its GUID differs from the all-zero value; group,
                // store and cost use the GUID lists built by Global.
                if(!groupGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql += " and (Materials.GroupGUID in (" + Global.getParentGroup(groupGUID) + ")) ";

                if(!materialGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql += " and BillItems.MaterialGUID = '" + materialGUID + "'" ;

                if(!userGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql += " and Bills.UserGUID = '" + userGUID + "'" ;

                if(!storeGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql += " and (BillItems.StoreGUID in (" + Global.getParentStore(storeGUID) + ")) ";

                if(!costGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql += " and (BillItems.CostGUID in (" + Global.getParentCost(costGUID) + ")) ";
                
                // Type 0 materials always pass; other types pass only when the service checkbox is
                // ticked.
                sql += " and (Materials.Type = 0 or " + Conv.quotedBool(checkServiceMaterials.isChecked()) + " = 1) ";
                
                if(!partGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql += " and Materials.PartGUID = '" + partGUID + "' ";

                // Drops materials whose selected unit factor is 0, since the quantity columns
                // divide by that factor.
                sql += " and (Case " + getUnity();
                sql += "   When 1 then Materials.Unit2Fact ";
                sql += "   When 2 then Materials.Unit3Fact ";
                sql += "   When 3 then Materials.Unit4Fact ";
                sql += "   When 4 then Materials.Unit5Fact ";
                sql += "   else 1 ";
                sql += " end <> 0)";

                String optionList;
                
                optionList = getOption();
                
                // The pattern filter is added only when the option list is not empty.
                if(!optionList.equals(""))
                    sql += " and BillsPatternsGUID in (" + optionList + ")" ;

                // Lists every non-aggregated select column; store rows are also grouped by store
                // GUID, so each store gets its own row.
                sql += " group by Taxes.Price, Taxes.Type, ";
                sql += "Materials.Guid, Materials.Code, Materials.Barcode, Materials.Barcode2, Materials.Barcode3";
                sql += ", Materials.Barcode4, Materials.Barcode5, Materials." + fieldName + " ";
                sql += ", Materials.DefUnit, Materials.Unit2Fact, Materials.Unit3Fact";
                sql += ", Materials.Unit4Fact, Materials.Unit5Fact";
                sql += ", Materials.Unity, Materials.Unit2, Materials.Unit3";
                sql += ", Materials.Unit4, Materials.Unit5 ";
                sql += ", " + materialPrice ;

                if(showUserName)
                    sql += " , Users." + fieldName ;
                
                if(showStoreName)
                {
                    sql += ", BillItems.StoreGUID" ;
                    sql += " , Stores." + fieldName ;
                }

                sql += " order by Materials." + fieldName ;

                // Net quantity per material and store before the period: input lines add, others
                // subtract; e.g. 10 bought and 4 sold give 6.
                sql2 = "";
                
                sql2 += " select Materials.GUID as MaterialGUID, ";
                sql2 += " sum( ";
                sql2 += "   (BillItems.Qty) ";
                sql2 += "* ";
                sql2 += " Case BillsPatterns.IsInput ";
                sql2 += "   When 1 then 1 ";
                sql2 += "   else -1 ";
                sql2 += " end) as Qty, ";
                sql2 += " BillItems.StoreGUID as StoreGUID ";
                sql2 += " from BillItems  inner join " ;
                sql2 += "Bills on Bills.Guid = BillItems.ParentGUID  inner join " ;
                sql2 += "BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID  inner join ";
                sql2 += "Materials on Materials.Guid = BillItems.MaterialGUID " ;

                // Strictly before startDate and only for auto-warehouse patterns; the other
                // filters repeat the main query's filters.
                sql2 += " where Bills.Date < '" + startDate + "'" ;
                sql2 += " and BillsPatterns.IsAutoWarehouses = 1 ";
                sql2 += " and (Bills.IsRecycleBin = 0) ";

                if(!groupGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql2 += " and (Materials.GroupGUID in (" + Global.getParentGroup(groupGUID) + ")) ";

                if(!materialGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql2 += " and BillItems.MaterialGUID = '" + materialGUID + "'" ;

                if(!userGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql2 += " and Bills.UserGUID = '" + userGUID + "'" ;

                if(!storeGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql2 += " and (BillItems.StoreGUID in (" + Global.getParentStore(storeGUID) + ")) ";

                if(!costGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql2 += " and (BillItems.CostGUID in (" + Global.getParentCost(costGUID) + ")) ";
                
                sql2 += " and (Materials.Type = 0 or " + Conv.quotedBool(checkServiceMaterials.isChecked()) + " = 1) ";
                
                if(!partGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql2 += " and Materials.PartGUID = '" + partGUID + "' ";

                sql2 += " group by Materials.GUID, BillItems.StoreGUID " ;

                // No currency header on this path.
                currency = "";
            }
            
            Intent intent = new Intent(this, MaterialsProfitsPreview.class);    

            intent.putExtra("title", Global.getLang(R.string.materials_profits_preview) + nameWin);
            intent.putExtra("date", Global.getDateReport(startDate, endDate));

            intent.putExtra("currency", currency);
            intent.putExtra("sql", sql);

            // isCost is true only for PriceNull; indexCost is the raw policy index.
            intent.putExtra("isCost", isPriceNull);
            intent.putExtra("indexCost", indexPricePolicy);

            intent.putExtra("StartDate", startDate);
            intent.putExtra("EndDate", endDate);
            intent.putExtra("isIncludeTax", isIncludeTax);
            intent.putExtra("isEmptyMaterials", isEmptyMaterials);

            // The balance query is sent only when Show previous balance is ticked; otherwise the
            // preview gets an empty string.
            if(checkShowPreviousBalance.isChecked())
                intent.putExtra("sql2", sql2);
            else
                intent.putExtra("sql2", "");

            startActivity(intent);
        }
        catch (Exception e)
        {
            // On any failure the error is logged under this code and no preview starts.
            Global.addError("Acc460", e);
        }
    }

    /**
     * Returns the spinner's unit value, which is spliced directly into the SQL CASE expressions.
     */
    private String getUnity()
    {
        return spinnerUntiy.getUnity();
    }
    
    /**
     * Policy controls are enabled with black text only for the first price entry, the same case in
     * which clickOK adds the policy index to the price type; other entries grey them out.
     */
    private void changePrice()
    {
        try
        {
            if(spinnerPrice.getIndex() == 0)
            {
                spinnerPricePolicy.setEnabled(true);
                textPricePolicy.setEnabled(true);
                spinnerPricePolicy.adapter.setColorText(Color.BLACK);
            }    
            else
            {
                spinnerPricePolicy.setEnabled(false);
                textPricePolicy.setEnabled(false);
                spinnerPricePolicy.adapter.setColorText(0xFFA0A0A0);
            }
        }
        catch (Exception ex)
        {
            Global.addError("Acc460", ex);
        }
    }
 }
