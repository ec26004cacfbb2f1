/*
 * Collects the filters for the item-movement report and turns them into two SQL queries that
 * ArticleMovementPreview runs. startReport binds the filter widgets and loads the bill-pattern
 * options, and reloadColumn declares the 23 result columns. clickOK reads every filter and builds
 * two queries: the movement query for the date range and the opening-balance query for everything
 * before the start date. It then starts the preview with both queries and the effect-price flag as
 * intent extras. The SELECT order in clickOK, the column list and the preview's numeric column
 * indices must stay in step.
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
import com.taldavik.acclib.UnitySpinner;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

// حركة الاصناف
public class ArticleMovementReport extends GeneralReport {

    /**
     * Filter widgets bound in startReport and read in clickOK, where the all-zero GUID means no
     * filter.
     */
    private GroupsEdit editGroups;
    private AccountsEdit editAccounts;
    private CustomersEdit editCustomers;
    private MaterialsEdit editMaterials;
    private StoresEdit editStores;
    private UnitySpinner spinnerUntiy;
    private CostEdit editCost;
    private CheckBox checkEffectPrice;

    @Override
    public int getTitleID() {
        return R.string.article_movement_report;
    }

    @Override
    public int getLayoutID() {
        // Also sets optionSaveGUID before returning the layout.
        optionSaveGUID = "article_movement_report";
        return R.layout.article_movement_report;
    }

    @Override
    public void startReport(View v) {
        super.startReport(v);

        // Each filter widget is looked up and handed this activity through execute before clickOK
        // reads it.
        editGroups = (GroupsEdit) v.findViewById(R.id.editGroups);
        editGroups.execute(this);

        editMaterials = (MaterialsEdit) v.findViewById(R.id.editMaterials);
        editMaterials.execute(this);

        editAccounts = (AccountsEdit) v.findViewById(R.id.editAccounts);
        editAccounts.execute(this);

        editCustomers = (CustomersEdit) v.findViewById(R.id.editCustomers);
        editCustomers.execute(this);

        editStores = (StoresEdit) v.findViewById(R.id.editStores);
        editStores.execute(this);

        spinnerUntiy = (UnitySpinner) v.findViewById(R.id.spinnerUntis);
        spinnerUntiy.execute(this);

        editCost = (CostEdit) v.findViewById(R.id.editCost);
        editCost.execute(this);

        checkEffectPrice = (CheckBox) v.findViewById(R.id.checkEffectPrice);

        // The unit picker appears only when at least two units are configured. The cost picker
        // appears only when cost centres are enabled; otherwise its tag is cleared.
        if (Setting.showUnityCount() >= 2) {
            v.findViewById(R.id.layoutUnity).setVisibility(View.VISIBLE);
        }

        if (Setting.isPartCost()) {
            v.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
        } else {
            editCost.setTag(null);
        }

        // Bill-pattern options are the visible patterns that post to warehouses, ordered by type,
        // Ord and name. Simplified mode limits them to Type 1, or Type 2 with Number 3 or 4. The
        // chosen GUIDs come back through getOption in clickOK.
        String sql = " select GUID, " + Global.getFieldName() + " as Name from BillsPatterns where IsView = 1 and IsNotPostWarehouses = 0 ";
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
            sql += " and ((Type = 1) or (Type = 2 and (Number = 3 or Number = 4))) ";
        }
        sql += " order by Type, Ord, " + Global.getFieldName();
        startOption(Global.conSync(), sql, R.string.bills_patterns);

    }

    @Override
    public void setEndHistory() {
        super.setEndHistory();

        // Preselects a material from history, preferring cardHoldGUID over materialHoldGUID; the
        // all-zero GUID counts as unset.
        if (!cardHoldGUID.equals("00000000-0000-0000-0000-000000000000")) {
            editMaterials.setGUID(cardHoldGUID);
        } else if (!materialHoldGUID.equals("00000000-0000-0000-0000-000000000000")) {
            editMaterials.setGUID(materialHoldGUID);
        }

    }

    @Override
    public void reloadColumn() {
        super.reloadColumn();

        // The 23 columns follow the SELECT list in clickOK one for one. ArticleMovementPreview
        // reads them by index (5 IsInput, 8 to 13 quantities and prices, 17 MaterialGUID, 19
        // StoreGUID, 20 to 22 totals and VAT), so inserting or moving one shifts them all.
        startColumn(23);

        addColumnStr(1.5, "Code", R.string.material_code).isView = false;
        addColumnStr(2.0, "Name", R.string.materials);
        addColumnDate(2.0, "Date", R.string.acc_date);
        addColumnGuid("Number");
        addColumnGuid("BillsPatternsGUID");
        addColumnGuid("IsInput");
        addColumnStr(2.0, "BillName", R.string.type_bill);

        // With fewer than two units, the unit column goes through addColumnGuid; otherwise it is a
        // string column with isView false.
        if (Setting.showUnityCount() < 2) {
            addColumnGuid("Unity");
        } else {
            addColumnStr(1.0, "Unity", R.string.unity).isView = false;
        }

        addColumnQty(1.0, "QtyIn", R.string.qty_in);
        addColumnPrice(1.0, "PriceIn", R.string.price_in);
        addColumnQty(1.0, "QtyOut", R.string.qty_out);
        addColumnPrice(1.0, "PriceOut", R.string.price_out);
        // Balance and Price are selected as 0 and computed by the preview.
        addColumnQty(1.0, "Balance", R.string.amount_balance);
        addColumnPrice(1.0, "Price", R.string.price);
        addColumnStr(1.0, "StoreName", R.string.store).isView = false;

        if (Setting.isPartCost()) {
            addColumnStr(1.0, "CostName", R.string.cost_center).isView = false;
        } else {
            addColumnGuid("CostName");
        }
        addColumnStr(1.0, "UserName", R.string.user).isView = false;

        addColumnGuid("MaterialGUID");
        addColumnGuid("BillGUID");
        addColumnGuid("StoreGUID");
        addColumnGuid("BillTotal");
        addColumnGuid("BillTotalNet");
        addColumnGuid("VAT");
    }

    @Override
    public void clickOK(boolean IsLatin) {
        super.clickOK(IsLatin);
        try {

            // ادارة الحقول والجداول
            String nameField = Global.getFieldName();
            // Latin field names replace the default name field when IsLatin is true.
            if (IsLatin) {
                nameField = Global.getFieldLatinName();
            }

            // الشروط
            String dateFrom = editStartDate.getDate();
            String dateTo = editEndDate.getDateEnd();
            String groupGUID = editGroups.getReportGUID();
            String materialGUID = editMaterials.getGUID();
            String storeGUID = editStores.getReportGUID();
            String userGUID = editUsers.getGUID();
            String costGUID = editCost.getReportGUID();
            String accountGUID = editAccounts.getGUID();
            String customerGUID = editCustomers.getGUID();

            // اسم التقرير
            String reportName = "";
            // The title suffix is the group name, or else the material name, prefixed with ": ".
            if (!groupGUID.equals("00000000-0000-0000-0000-000000000000")) {
                reportName = editGroups.getName();
            } else if (!materialGUID.equals("00000000-0000-0000-0000-000000000000")) {
                reportName = editMaterials.getName();
            }

            if (!reportName.equals("")) {
                reportName = ": " + reportName;
            }

            // الجملة الرئيسية
            String sql = " select Materials.Code, Materials." + nameField + " as Name, Bills.Date, Bills.Number, BillsPatternsGUID, BillsPatterns.IsInput as IsInput, BillsPatterns." + nameField + " as BillName, ";
            // The spinner's unit index picks Unit2 to Unit5 for 1 to 4 and the base Unity
            // otherwise. The same index picks the Unit2Fact to Unit5Fact divisor, or 1, for the
            // quantity columns.
            sql += " Case " + spinnerUntiy.getUnity() + "   When 1 then Materials.Unit2    When 2 then Materials.Unit3    When 3 then Materials.Unit4    When 4 then Materials.Unit5    else Materials.Unity  end as Unity, ";
            sql += " Case BillsPatterns.IsInput    When 1 then BillItems.Qty    else 0  end  / Case " + spinnerUntiy.getUnity() + "   When 1 then Materials.Unit2Fact    When 2 then Materials.Unit3Fact    When 3 then Materials.Unit4Fact    When 4 then Materials.Unit5Fact    else 1  end  as QtyIn, ";
            // PriceIn adds (Extra - Disc) spread over the line quantity counted in the line's own
            // unit, then divides by that unit's factor and by the chosen unit's factor. Example:
            // Price 12, Extra 6, Disc 0, Qty 6, line unit 1 with Unit2Fact 3 and chosen unit 0
            // give 12 + 6/(6/3) = 15, then 15/3 = 5, then 5/1 = 5. PriceOut below mirrors this for
            // IsInput 0.
            sql += " Case BillsPatterns.IsInput    When 1 then BillItems.Price  +case BillItems.Qty       When 0 then 0       else (BillItems.Extra-BillItems.Disc)/       (BillItems.Qty/case BillItems.Unity         when 1 then case Materials.Unit2Fact when 0 then 1 else Materials.Unit2Fact end        when 2 then case Materials.Unit3Fact when 0 then 1 else Materials.Unit3Fact end        when 3 then case Materials.Unit4Fact when 0 then 1 else Materials.Unit4Fact end        when 4 then case Materials.Unit5Fact when 0 then 1 else Materials.Unit5Fact end        else 1       end)     end    else 0  end /  case BillItems.Unity    When 1 then Materials.Unit2Fact    When 2 then Materials.Unit3Fact    When 3 then Materials.Unit4Fact    When 4 then Materials.Unit5Fact    else 1  end  / Case " + spinnerUntiy.getUnity() + "   When 1 then Materials.Unit2Fact    When 2 then Materials.Unit3Fact    When 3 then Materials.Unit4Fact    When 4 then Materials.Unit5Fact    else 1  end  as PriceIn, ";
            sql += " Case BillsPatterns.IsInput    When 0 then BillItems.Qty    else 0  end  / Case " + spinnerUntiy.getUnity() + "   When 1 then Materials.Unit2Fact    When 2 then Materials.Unit3Fact    When 3 then Materials.Unit4Fact    When 4 then Materials.Unit5Fact    else 1  end  as QtyOut, ";
            sql += " Case BillsPatterns.IsInput    When 0 then BillItems.Price  +case BillItems.Qty       When 0 then 0       else (BillItems.Extra-BillItems.Disc)/       (BillItems.Qty/case BillItems.Unity         when 1 then case Materials.Unit2Fact when 0 then 1 else Materials.Unit2Fact end        when 2 then case Materials.Unit3Fact when 0 then 1 else Materials.Unit3Fact end        when 3 then case Materials.Unit4Fact when 0 then 1 else Materials.Unit4Fact end        when 4 then case Materials.Unit5Fact when 0 then 1 else Materials.Unit5Fact end        else 1       end)     end    else 0  end /  case BillItems.Unity    When 1 then Materials.Unit2Fact    When 2 then Materials.Unit3Fact    When 3 then Materials.Unit4Fact    When 4 then Materials.Unit5Fact    else 1  end  / Case " + spinnerUntiy.getUnity() + "   When 1 then Materials.Unit2Fact    When 2 then Materials.Unit3Fact    When 3 then Materials.Unit4Fact    When 4 then Materials.Unit5Fact    else 1  end  as PriceOut, ";
            sql += " 0 as Balance, 0 as Price , Stores." + nameField + " as StoreName , Coalesce(Cost." + nameField + " ,'') as CostName , Coalesce(Users." + nameField + ", '') as UserName , Materials.GUID as MaterialGUID, Bills.Guid as BillGUID, BillItems.StoreGUID as StoreGUID, Bills.Total as BillTotal, Bills.TotalNet as BillTotalNet , BillItems.VAT ";
            sql += " from BillItems ";
            sql += " inner join Bills on Bills.Guid = BillItems.ParentGUID ";
            sql += " inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID ";
            sql += " inner join Materials on Materials.Guid = BillItems.MaterialGUID ";
            sql += " inner join Stores on Stores.Guid = BillItems.StoreGUID ";
            sql += " left join Users on Users.Guid = BillItems.UserGUID ";
            sql += " left join Cost on Cost.GUID = BillItems.CostGUID ";

            // Lists only bills in the date range that are outside the recycle bin and either
            // posted or IsPosted -1 on an auto-warehouse pattern.
            String where0 = " where Bills.Date >= '" + dateFrom + "'";
            String where = where0;
            where += " and Bills.Date <= '" + dateTo + "'";
            where += " and (Bills.IsRecycleBin = 0) ";
            where += " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";

            // Each filter applies only for a non-zero GUID. Group, store and cost filters match
            // the GUID lists from Global.getParentGroup, getParentStore and getParentCost.
            if (!groupGUID.equals("00000000-0000-0000-0000-000000000000")) {
                where += " and (Materials.GroupGUID in (" + Global.getParentGroup(groupGUID) + ")) ";
            }

            if (!materialGUID.equals("00000000-0000-0000-0000-000000000000")) {
                where += " and BillItems.MaterialGUID = '" + materialGUID + "'";
            }
            if (!storeGUID.equals("00000000-0000-0000-0000-000000000000")) {
                where += " and (BillItems.StoreGUID in (" + Global.getParentStore(storeGUID) + ")) ";
            }

            if (!userGUID.equals("00000000-0000-0000-0000-000000000000")) {
                where += " and Bills.UserGUID = '" + userGUID + "'";
            }

            if (!costGUID.equals("00000000-0000-0000-0000-000000000000")) {
                where += " and (BillItems.CostGUID in (" + Global.getParentCost(costGUID) + ")) ";
            }

            if (!customerGUID.equals("00000000-0000-0000-0000-000000000000")) {
                where += " and (Bills.CustGUID = '" + customerGUID + "')";
            }
            if (!accountGUID.equals("00000000-0000-0000-0000-000000000000")) {
                where += " and (Bills.CustAccGUID = '" + accountGUID + "')";
            }

            // An empty option string leaves bill patterns unrestricted.
            String option = getOption();
            if (!option.equals("")) {
                where += " and BillsPatternsGUID in (" + option + ")";
            }

            sql += where;

            // Drops rows whose chosen unit has a zero factor, so the selected rows never divide by
            // it.
            sql += "and (Case " + spinnerUntiy.getUnity() + "   When 1 then Materials.Unit2Fact    When 2 then Materials.Unit3Fact    When 3 then Materials.Unit4Fact    When 4 then Materials.Unit5Fact    else 1  end <> 0)";

            // The preview starts a group whenever MaterialGUID or StoreGUID changes between
            // consecutive rows, so this sort keeps each material and store together. Date, number
            // and pattern order then fix the running-balance order.
            sql += " order by Materials." + nameField + ", Stores." + nameField + ", Bills.Date, Bills.Number, BillsPatterns.Ord";

            // Per material and store, sums incoming quantity, incoming quantity times price, and
            // outgoing quantity, using raw BillItems.Qty with no unit factor. For example, inputs
            // of 4 at 5 and 6 at 5 give QtyIn 10 and TotalIn 50. The preview reads positions 0 to
            // 4, so the column order must not change.
            String sql2 = " select Materials.GUID as MaterialGUID, ";
            sql2 += " sum(  Case BillsPatterns.IsInput    When 1 then BillItems.Qty    else 0  end) as QtyIn, ";
            sql2 += " sum(  Case BillsPatterns.IsInput    When 1 then BillItems.Qty    else 0  end * ";
            sql2 += " Case BillsPatterns.IsInput    When 1 then BillItems.Price    else 0  end) as TotalIn, ";
            sql2 += " sum(  Case BillsPatterns.IsInput    When 0 then BillItems.Qty    else 0  end) as QtyOut,  BillItems.StoreGUID as StoreGUID ";
            sql2 += " from BillItems ";
            sql2 += " inner join Bills on Bills.Guid = BillItems.ParentGUID ";
            sql2 += " inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID ";
            sql2 += " inner join Materials on Materials.Guid = BillItems.MaterialGUID ";

            // User, customer, account and pattern filters are not applied here, so
            // opening balances may count bills that the movement list leaves out.
            String where2 = " where Bills.Date < '" + dateFrom + "'";
            // Same recycle-bin and posting rules as the movement query, applied strictly before
            // the start date.
            where2 += " and (Bills.IsRecycleBin = 0) ";
            where2 += " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";
            if (!storeGUID.equals("00000000-0000-0000-0000-000000000000")) {
                where2 += " and (BillItems.StoreGUID in (" + Global.getParentStore(storeGUID) + ")) ";
            }
            if (!costGUID.equals("00000000-0000-0000-0000-000000000000")) {
                where2 += " and (BillItems.CostGUID in (" + Global.getParentCost(costGUID) + ")) ";
            }
            if (!groupGUID.equals("00000000-0000-0000-0000-000000000000")) {
                where2 += " and (Materials.GroupGUID in (" + Global.getParentGroup(groupGUID) + ")) ";
            }
            if (!materialGUID.equals("00000000-0000-0000-0000-000000000000")) {
                where2 += " and BillItems.MaterialGUID = '" + materialGUID + "'";
            }
            sql2 += where2;
            // Grouping yields one row per material and store pair, the pair getPreviousBalance
            // looks up.
            sql2 += " group by Materials.GUID, BillItems.StoreGUID ";

            // preview
            Intent i = new Intent(this, ArticleMovementPreview.class);

            // Uses the generic preview title when no group or material is chosen, or else the
            // movement title followed by the name.
            if (reportName.equals("")) {
                i.putExtra("title", Global.getLang(R.string.article_movement_preview));
            } else {
                i.putExtra("title", Global.getLang(R.string.article_movement) + reportName);
            }

            i.putExtra("date", Global.getDateReport(dateFrom, dateTo));
            i.putExtra("currency", "");
            // sql fills the preview's rows, sql2 its opening balances, and isEffectPrice switches
            // on the bill-total price scaling there.
            i.putExtra("sql", sql);
            i.putExtra("sql2", sql2);
            i.putExtra("isEffectPrice", checkEffectPrice.isChecked());
            startActivity(i);

        } catch (Exception e) {
            // A failure while building the queries is logged under Acc212, and no preview starts.
            Global.addError("Acc212", e);
        }
    }

}
