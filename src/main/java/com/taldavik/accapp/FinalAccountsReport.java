/*
 * Sets up the options screen for the final accounts report and hands a prepared SQL query and its
 * settings to FinalAccountsPreview. startReport binds the account, price, cost and option widgets,
 * links the price spinner to the price-policy controls, and then calls startPart, which loads bill
 * and bond patterns into a sources panel. clickOK limits the account level to 1..5 and shows only
 * the detail columns up to that level. It then builds a per-account sum of posted, non-deleted
 * entry bond items in the date range, optionally limited to a cost centre, and starts the preview
 * with that query and the chosen options as Intent extras.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.PricePolicySpinner;
import com.taldavik.acclib.PriceSpinner;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class FinalAccountsReport extends GeneralReport {

    // الحسابات
    private AccountsEdit editAccounts;

    /**
     * Its GUID is sent to the preview as the "accLastTimeGoods" extra.
     */
    private AccountsEdit editAccGoodsLast;

    // حساب جرد المواد في نهاية الفترة
    private AccountsEdit editAccGoodsAnother;

    // السعر
    private PriceSpinner spinnerPrice;

    // نص سياسة السعر
    private TextView textPricePolicy;

    // سياسة السعر
    private PricePolicySpinner spinnerPricePolicy;

    // إظهار الحسابات الفارغة
    private CheckBox checkEmptyAccounts;

    // إظهار الحسابات ذات الرصيد السالب
    private CheckBox checkNegativeBalance;

    // مستوى الحساب
    private ArbDBEditText editLevel;

    // مركز الكلفة
    private CostEdit editCost;

    // المصادر
    private BillsPatterns[] billsPatternsID;
    /**
     * Bond patterns reuse the BillsPatterns holder and are listed before bill patterns in the
     * sources panel.
     */
    private BillsPatterns[] bondsPatternsID;

    @Override
    public int getTitleID() {
        return R.string.final_accounts;
    }

    @Override
    public int getLayoutID() {
        // Sets the inherited optionSaveGUID as a side effect, so the field holds this report's key
        // whenever the layout is requested.
        optionSaveGUID = "final_accounts";
        return R.layout.final_accounts_report;
    }

    @Override
    public void startReport(View view) {
        super.startReport(view);

        textPricePolicy = view.findViewById(R.id.textPricePolicy);

        editAccounts = view.findViewById(R.id.editAccounts);
        // Passes the condition (Type = 2) with this activity, so this picker differs from the two
        // goods pickers below, which get no condition.
        editAccounts.execute(this, " (Type = 2) ");
        // Each picker gets its own fixed GUID, distinct from the other two.
        editAccounts.setGUID("57CD48F6-B213-4717-A425-90068E56EFCD");
        editAccGoodsLast = view.findViewById(R.id.editAccGoodsLast);
        editAccGoodsLast.execute(this);
        editAccGoodsLast.setGUID("95124C29-8EF8-462B-8A56-5540646CA31F");
        editAccGoodsAnother = view.findViewById(R.id.editAccGoodsAnother);
        editAccGoodsAnother.execute(this);
        editAccGoodsAnother.setGUID("280C65EE-D462-45F1-A169-5F4AD3ED9210");
        spinnerPrice = view.findViewById(R.id.spinnerPrice);
        spinnerPrice.execute(this, true);
        spinnerPrice.setSelection(0);
        editCost = view.findViewById(R.id.editCost);
        editCost.execute(this);
        // Without the cost part, layoutCost keeps its layout-defined visibility and the cost
        // picker's tag is cleared.
        if (Setting.isPartCost())
            view.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
        else
            editCost.setTag(null);

        // Each price selection reruns changePrice, so the policy controls follow the current price
        // choice.
        spinnerPrice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                changePrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerPricePolicy = view.findViewById(R.id.spinnerPricePolicy);
        spinnerPricePolicy.execute(this);
        // Defaults the policy to index 2, which clickOK sends to the preview as "indexCost".
        spinnerPricePolicy.setSelection(2);

        checkEmptyAccounts = view.findViewById(R.id.checkEmptyAccounts);
        checkNegativeBalance = view.findViewById(R.id.checkNegativeBalance);
        editLevel = view.findViewById(R.id.editLevel);

        // Runs last because it replaces the option layouts set up by the base report.
        startPart();
    }

    private void changePrice() {
        // Only price index 0 enables the policy spinner and its label. Any other index disables
        // both and sets a fixed colour value on the adapter's text.
        if (spinnerPrice.getIndex() == 0) {
            spinnerPricePolicy.setEnabled(true);
            textPricePolicy.setEnabled(true);
            spinnerPricePolicy.adapter.setColorText(Color.BLACK);
        } else {
            spinnerPricePolicy.setEnabled(false);
            textPricePolicy.setEnabled(false);
            spinnerPricePolicy.adapter.setColorText(-6250336);
        }
    }

    @Override
    public void reloadColumn() {
        super.reloadColumn();

        // Declares 14 columns, matching the 14 added below in the same order as the aliases in
        // clickOK's select list.
        startColumn(14);

        addColumnPrice(1, "TotalDebit", R.string.total_debit); // 0
        addColumnPrice(1, "Debit1", R.string.detailing_1); // 1
        addColumnPrice(1, "Debit2", R.string.detailing_2); // 2
        addColumnPrice(1, "Debit3", R.string.detailing_3); // 3
        addColumnPrice(1, "Debit4", R.string.detailing_4); // 4
        addColumnPrice(1, "Debit5", R.string.detailing_5); // 5
        // Although labelled as accounts, this column receives Accounts.GUID from the query.
        addColumnStr(2, "AccName2", R.string.accounts); // 6
        addColumnPrice(1, "TotalCredit", R.string.total_credit); // 7
        addColumnPrice(1, "Credit1", R.string.detailing_1); // 8
        addColumnPrice(1, "Credit2", R.string.detailing_2); // 9
        addColumnPrice(1, "Credit3", R.string.detailing_3); // 10
        addColumnPrice(1, "Credit4", R.string.detailing_4); // 11
        addColumnPrice(1, "Credit5", R.string.detailing_5); // 12
        addColumnStr(2, "AccName1", R.string.accounts); // 13
    }

    @Override
    public void clickOK(boolean confirm) {
        super.clickOK(confirm);

        try {
            int index;

            // Clamps the entered level, e.g. 0 becomes 1, 7 becomes 5 and 3 stays 3. The clamped
            // value is written back to the field and later sent as "level".
            int level = editLevel.getInt();
            Global.addMes(Integer.toString(level));
            if (level <= 1)
                level = 1;
            else if (level > 5)
                level = 5;
            editLevel.setInt(level);

            // For level 3, Debit2/Credit2 and Debit3/Credit3 are shown and levels 4 and 5 are
            // hidden. For level 1 the first loop does not run and all of 2..5 are hidden.
            for (int i = 2; i <= level; i++) {
                index = i;
                getColumn("Credit" + Integer.toString(index)).isView = true;
                getColumn("Debit" + Integer.toString(index)).isView = true;
            }
            for (int i = level + 1; i <= 5; i++) {
                index = i;
                getColumn("Credit" + Integer.toString(index)).isView = false;
                getColumn("Debit" + Integer.toString(index)).isView = false;
            }
            // Pushes the updated column set to ReportPreview before the preview activity starts.
            ReportPreview.setColumn(colReport);

            boolean isCost = true;
            String costGUID = editCost.getReportGUID();
            String startDate = editStartDate.getDate();
            String endDate = editEndDate.getDateEnd();
            String field = spinnerPrice.getGUID();
            int index2 = spinnerPricePolicy.getIndex();
            // "PriceNull" keeps isCost true and leaves the field as is. Any other price field gets
            // the table prefix, e.g. "X" becomes "Materials.X" and isCost becomes false.
            if (!field.equals("PriceNull")) {
                isCost = false;
                field = "Materials." + field;
            }

            // Debit1 sums the items' Credit and Credit1 sums their Debit. Totals, detail levels
            // 2..5 and AccName1 are literal zeros or an empty string in this query.
            String sql = " select "
                    + " 0 as TotalDebit, " //0
                    + " sum(EntryBondsItems.Credit) as Debit1, "
                    + " 0 as Debit2, " //2
                    + " 0 as Debit3, "
                    + " 0 as Debit4, " //4
                    + " 0 as Debit5, " //5
                    + " Accounts.GUID as AccName2, " //6
                    + " 0 as TotalCredit, " //7
                    + " sum(EntryBondsItems.Debit) as Credit1, "
                    + " 0 as Credit2, "
                    + " 0 as Credit3, "
                    + " 0 as Credit4, "
                    + " 0 as Credit5, "
                    + " '' as AccName1 " // 13
                    + " from EntryBonds "
                    + " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID "
                    + " inner join Accounts on Accounts.GUID = EntryBondsItems.AccountGUID ";

            // Both date bounds are inclusive; the end bound comes from getDateEnd rather than
            // getDate.
            String where = " where EntryBonds.Date >= '" + startDate + "' ";
            where += " and EntryBonds.Date <= '" + endDate + "' ";
            where += " and (EntryBonds.IsRecycleBin = 0) "; // سلة المحذوفات
            where += " and (EntryBonds.IsPosted = 1) "; // معتمد
            // Matches items booked to the chosen cost or to costs whose ParentGUID is that cost.
            // Only one level of children is included, not deeper descendants.
            if (!costGUID.equals("00000000-0000-0000-0000-000000000000")) {
                where += " and (EntryBondsItems.CostGUID = '" + costGUID
                        + "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + costGUID + "'))";
            }

            sql += where;
            // Grouping yields one row per account that has matching items; accounts without items
            // produce no row here.
            sql += " group by Accounts.GUID ";

            Intent intent = new Intent(this, FinalAccountsPreview.class);
            intent.putExtra("title", getLang(R.string.final_accounts_preview));
            intent.putExtra("date", Global.getDateReport(startDate, endDate));
            intent.putExtra("currency", "");
            intent.putExtra("sql", sql);
            // The total labels are passed as the label text followed by ": 0".
            intent.putExtra("Total00", getLang(R.string.total_debit) + ": " + 0);
            intent.putExtra("Total01", getLang(R.string.total_credit) + ": " + 0);
            intent.putExtra("StartDate", startDate);
            intent.putExtra("EndDate", endDate);
            intent.putExtra("accLastTimeGoods",
                    editAccGoodsLast.getGUID());
            intent.putExtra("accEndPeriodInventory",
                    editAccGoodsAnother.getGUID());
            intent.putExtra("level", level);
            intent.putExtra("isEmptyAccounts", checkEmptyAccounts.isChecked());
            intent.putExtra("isNegativeBalance", checkNegativeBalance.isChecked());

            intent.putExtra("isCost", isCost);
            intent.putExtra("indexCost", index2);
            intent.putExtra("fieldPrice", field);
            intent.putExtra("costGUID", costGUID);
            startActivity(intent);
        } catch (Exception err) {
            Global.addError("Acc239", err);
        }
    }

    /**
     * Holds one pattern row; an entry that is never filled keeps an empty GUID and Name and Type
     * -1.
     */
    public class BillsPatterns {
        String GUID = "";
        String Name = "";
        int Type = -1;
    }

    @Override
    public void startPart() {
        try {
            ArbDbCursor csr = null;
            LinearLayout layoutPart;
            String str;
            try {
                // Hides the standard options and shows the additional layout that receives the
                // sources panel.
                restartButtonMain();
                findViewById(R.id.layout_options).setVisibility(View.GONE);
                layoutPart = findViewById(R.id.layout_options_add);
                layoutPart.setVisibility(View.VISIBLE);

                // Bill patterns are limited to visible ones with IsNotPostWarehouses = 0, sorted
                // by Type, Ord, then the name field from Global.getFieldName.
                str = " select GUID, " + Global.getFieldName() + " as Name, Type from BillsPatterns ";
                str += " where IsView = 1 and IsNotPostWarehouses = 0 ";
                str += " order by Type, Ord, " + Global.getFieldName();

                csr = Global.conSync().rawQuery(str);
                // The array is sized from the row count, and the loop fills one slot per row until
                // the cursor passes the last row.
                billsPatternsID = new BillsPatterns[csr.getCountRow()];
                csr.moveToFirst();
                for (int i = 0; !csr.isAfterLast(); i++) {
                    billsPatternsID[i] = new BillsPatterns();
                    billsPatternsID[i].GUID = csr.getGuid("GUID");
                    billsPatternsID[i].Name = csr.getStr("Name");
                    billsPatternsID[i].Type = csr.getInt("Type");
                    // When the user may not view a pattern, its GUID and Name are blanked but the
                    // slot is kept, so array length and positions stay the same.
                    if (User.customize.isShowPatternsOnly) {
                        if (!User.isView(billsPatternsID[i].GUID)) {
                            billsPatternsID[i].GUID = "";
                            billsPatternsID[i].Name = "";
                        }
                    }
                    csr.moveToNext();
                }
            } finally {
                // Closes the cursor even if reading fails, before the outer catch logs the error.
                if (csr != null)
                    csr.close();
            }

            try {
                // Reset so that if the second query throws, this finally block does not close the
                // first cursor a second time.
                csr = null;
                str = " select GUID, " + Global.getFieldName() + " as Name, Type from BondsPatterns ";
                str += " where IsView = 1 ";
                // Without the HR part, bond pattern types 3 and 5 are left out.
                if (!Setting.isPartHR()) {
                    str += " and Type <> " + Integer.toString(3);
                    str += " and Type <> " + Integer.toString(5);
                }
                str += " order by Type, Ord, " + Global.getFieldName();

                csr = Global.conSync().rawQuery(str);
                bondsPatternsID = new BillsPatterns[csr.getCountRow()];
                csr.moveToFirst();
                for (int i = 0; !csr.isAfterLast(); i++) {
                    bondsPatternsID[i] = new BillsPatterns();
                    bondsPatternsID[i].GUID = csr.getGuid("GUID");
                    bondsPatternsID[i].Name = csr.getStr("Name");
                    bondsPatternsID[i].Type = csr.getInt("Type");
                    if (User.customize.isShowPatternsOnly) {
                        if (!User.isView(bondsPatternsID[i].GUID)) {
                            bondsPatternsID[i].GUID = "";
                            bondsPatternsID[i].Name = "";
                        }
                    }
                    csr.moveToNext();
                }
            } finally {
                if (csr != null)
                    csr.close();
            }

            // Slot 0 is an "entry bonds" entry, followed by bond patterns and then bill patterns.
            // For example, 2 bonds and 3 bills give length 6: bonds at 1..2 and bills at 3..5.
            String[] sGUID = new String[billsPatternsID.length + bondsPatternsID.length + 1];
            String[] sName = new String[billsPatternsID.length + bondsPatternsID.length + 1];
            // A new GUID is generated on each call, so the entry-bonds item never keeps the same
            // GUID from one run to the next.
            sGUID[0] = Global.newGuid();
            sName[0] = Global.getLang(R.string.entry_bonds);
            int index = 0;
            for (int i = 0; i < bondsPatternsID.length; i++) {
                index++;
                sGUID[index] = bondsPatternsID[i].GUID;
                sName[index] = bondsPatternsID[i].Name;
            }
            for (int i = 0; i < billsPatternsID.length; i++) {
                index++;
                sGUID[index] = billsPatternsID[i].GUID;
                sName[index] = billsPatternsID[i].Name;
            }
            for (index++; index < sGUID.length; index++) {
                sGUID[index] = "";
                sName[index] = "";
            }

            // The sources panel is added only when checkPartMain accepts the GUID list.
            if (checkPartMain(sGUID)) {
                View part = getPartMain(Global.getLang(R.string.billing_sources), sGUID, sName, false, false);
                layoutPart.addView(part);
            }
        } catch (Exception err) {
            // Errors from either query or from building the panel are logged under "Acc480".
            Global.addError("Acc480", err);
        }
    }

}
