/*
 * Opens a bill form whose behaviour comes from one BillsPatterns row named by the "PatternsGUID"
 * intent extra. onCreate picks a landscape or portrait layout, then reloadPatternsBill reads the
 * row into billsPatterns, clears flags that depend on missing accounts or settings, adjusts views,
 * and calls startSetting. startSetting builds the SQL filters for numbering and listing, opens
 * permissions, then hands control to BillsGeneral.startSetting. The menu button and showCostBill
 * use the loaded pattern and the filled rows.
 */
package com.taldavik.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.taldavik.acclib.CustomersEdit;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class Bills extends BillsGeneral {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The layout must be set before reloadPatternsBill, because that method looks up views
            // by id.
            if (getOrientation() == ArbDbStyleActivity.OrientationScreen.LANDSCAPE){
                setContentView(R.layout.bills_landscape);
            } else{
                setContentView(R.layout.bills_portrait);
            }
            reloadPatternsBill();//Load Patterns Bill
        }catch (Exception mess){
            Global.addError("Acc1077", mess);
        }
    }
    //********Reload_Patterns_Bill
    public void reloadPatternsBill() {
        addMes("***********reloadPatternsBill");
        try {
            // Any exception in this method, including getExtras() returning null when no extras
            // were passed, reaches the outer catch, which logs Acc1078 and closes through
            // errorSettingClose.
            billsPatternsGUID = getIntent().getExtras().getString("PatternsGUID");
            //***************Load_Data_Patterns
            String sql = " select " + Global.getFieldName() + " as NameMain, BillsPatterns.* from BillsPatterns where GUID = '" + sqlText(billsPatternsGUID) + "' ";
            ArbDbCursor rs = null;
            try {
                rs = Global.conSync().rawQuery(sql);
                rs.moveToFirst();
                // No row for the GUID closes the form; the finally block still closes the cursor
                // on this return.
                if (rs.isAfterLast()) {
                    errorSettingClose();
                    return;
                }
                //Setting_Patterns
                billsPatterns.isInput = rs.getBool("IsInput");
                billsPatterns.isFieldUnity = rs.getBool("IsUnity");
                billsPatterns.isFieldPrice = rs.getBool("IsPrice");
                billsPatterns.isFieldNotes = rs.getBool("IsNotes");
                billsPatterns.billName = rs.getStr("NameMain");

                billsPatterns.isAutoEntry = rs.getBool("IsAutoEntry");
                billsPatterns.defCashAccGUID = rs.getGuid("DefCashAccGUID");
                billsPatterns.defBankAccGUID = rs.getGuid("DefBankAccGUID");
                billsPatterns.defCardAccGUID = rs.getGuid("DefCardAccGUID");
                billsPatterns.defBillAccGUID = rs.getGuid("DefBillAccGUID");
                billsPatterns.defDiscAccGUID = rs.getGuid("DefDiscAccGUID");
                billsPatterns.defExtraAccGUID = rs.getGuid("DefExtraAccGUID");
                billsPatterns.defTaxAccGUID = rs.getGuid("DefTaxAccGUID");
                billsPatterns.defVatAccGUID = rs.getStr("DefVatAccGUID");
                billsPatterns.defGroupGUID = rs.getGuid("DefGroupGUID");
                billsPatterns.defCostGUID = rs.getGuid("CostGUID");

                billsPatterns.isShowEditor = rs.getBool("IsShowEditor");
                billsPatterns.isCostCenter = rs.getBool("IsCostCenter");
                billsPatterns.isForceCostCenter = rs.getBool("IsForceCostCenter");
                billsPatterns.isAutoWarehouses = rs.getBool("IsAutoWarehouses");
                billsPatterns.isNotPostWarehouses = rs.getBool("IsNotPostWarehouses");
                billsPatterns.isTableAdditional = rs.getBool("IsTableAdditional");
                billsPatterns.isShowNumberRegester = rs.getBool("IsShowNumberRegester");
                billsPatterns.isMandatoryNumberRegester = rs.getBool("IsMandatoryNumberRegester");
                billsPatterns.isAllowRepeatNumberRegester = rs.getBool("IsAllowRepeatNumberRegester");
                billsPatterns.isValidationNumberRegester = rs.getBool("IsValidationNumberRegester");

                // The stored integer DefPrice is mapped by Global.getPriceField to the price field
                // the bill uses.
                billsPatterns.priceFieldBill = Global.getPriceField(rs.getInt("DefPrice"));
                billsPatterns.isDeleteFinal = rs.getBool("IsDeleteFinal");
                billsPatterns.isPerpetualInventory = rs.getBool("IsPerpetualInventory");
                billsPatterns.defStoreGUID = rs.getGuid("DefStoreGUID");

                billsPatterns.defTypeRow = rs.getInt("Type");
                billsPatterns.typeBill = rs.getInt("BillType");
                billsPatterns.defPayType = rs.getInt("DefPayType");

                billsPatterns.isImposeCustomer = rs.getBool("IsImposeCustomer");
                //_________
                billsPatterns.isFieldDisc = rs.getBool("IsDiscValue");
                billsPatterns.isFieldDiscCelsius = rs.getBool("IsDiscRate");
                billsPatterns.isFieldExtra = rs.getBool("IsExtraValue");
                billsPatterns.isFieldExtraCelsius = rs.getBool("IsExtraRate");
                billsPatterns.isFieldBonusQty = rs.getBool("IsFieldBonusQty");

                billsPatterns.isFieldVAT = rs.getBool("IsVAT");
                billsPatterns.isFieldVATCelsius = rs.getBool("IsVATRate");
                billsPatterns.isReadOnlyVAT = rs.getBool("IsReadOnlyVAT");
                billsPatterns.isCalVAT = rs.getBool("IsCalVAT");
                billsPatterns.isFieldCost = rs.getBool("IsCostCenterItems");

                billsPatterns.isFieldStore = rs.getBool("IsFieldStore");

                billsPatterns.isRateDiscSetting = rs.getBool("IsUseDiscRatio");
                billsPatterns.isRateTaxSetting = rs.getBool("IsUseTaxRatio");
                billsPatterns.isRateExtraSetting = rs.getBool("IsUseExtraRatio");
                billsPatterns.extraDefSetting = rs.getDouble("DefExtra");
                billsPatterns.taxDefSetting = rs.getDouble("DefTax");
                billsPatterns.discDefSetting = rs.getDouble("DefDisc");
                //_________
                billsPatterns.isShowDiscTable = rs.getBool("IsShowDiscTable");
                billsPatterns.isShowExtraTable = rs.getBool("IsShowExtraTable");
                billsPatterns.isShowDisc = rs.getBool("IsShowDisc");
                //_________
                billsPatterns.isShowExtra = rs.getBool("IsShowExtra");
                //_________
                billsPatterns.isShowTax = rs.getBool("IsShowTax");
                //_________
                billsPatterns.isShowPayFirstCash = rs.getBool("IsShowPayFirst");
                billsPatterns.isShowPayFirstBank = rs.getBool("IsShowPayFirstBank");

                billsPatterns.color1 = Global.getColorHex(rs.getColor("Color1"));
                billsPatterns.color2 = Global.getColorHex(rs.getColor("Color2"));

                //***************
                if (billsPatterns.isPerpetualInventory) {
                    Global.showMes(R.string.mes_there_features_supported_android_version);
                    finish();
                }

                // A pattern that does not post to warehouses can never auto-assign warehouses
                // either.
                if (billsPatterns.isNotPostWarehouses) {
                    billsPatterns.isAutoWarehouses = false;
                }
                // When the discount account equals the all-zero GUID, all four discount flags are
                // cleared; the extra-account check below clears its four flags the same way.
                if (billsPatterns.defDiscAccGUID.equals("00000000-0000-0000-0000-000000000000")) {
                    billsPatterns.isFieldDisc = false;
                    billsPatterns.isFieldDiscCelsius = false;
                    billsPatterns.isShowDisc = false;
                    billsPatterns.isShowDiscTable = false;
                }
                if (billsPatterns.defExtraAccGUID.equals("00000000-0000-0000-0000-000000000000")) {
                    billsPatterns.isShowExtra = false;
                    billsPatterns.isFieldExtra = false;
                    billsPatterns.isFieldExtraCelsius = false;
                    billsPatterns.isShowExtraTable = false;
                }
                // The tax account check clears only isCalVAT; the other VAT flags stay as read.
                if (billsPatterns.defTaxAccGUID.equals("00000000-0000-0000-0000-000000000000")) {
                    billsPatterns.isCalVAT = false;
                }
                isAllowDiscOffer = true;

            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
            //If not Active Don't Delete
            if (!Setting.isActiveDeleteFinal()) {
                billsPatterns.isDeleteFinal = false;
            }
            // With fewer than two units configured, for example a count of 1, the unit field is
            // hidden.
            if (Setting.showUnityCount() < 2) {
                billsPatterns.isFieldUnity = false;
            }
            titleText = billsPatterns.billName;

            //Customer is read only for row type 2
            if (billsPatterns.defTypeRow == 2) {
                findViewById(R.id.textCustomers).setEnabled(false);
                findViewById(R.id.layoutCustomers).setEnabled(false);
                ((CustomersEdit) findViewById(R.id.editCustomers)).setReadOnly();
            }
            if (!billsPatterns.isCostCenter) {
                findViewById(R.id.editCost).setVisibility(View.GONE);
            }
            //If is AutoEntry And not Setting Bill , Cash
            if (billsPatterns.isAutoEntry) {
                // Auto-entry needs both the bill account and the cash account; if either equals
                // the all-zero GUID, the form closes.
                if (billsPatterns.defBillAccGUID.equals("00000000-0000-0000-0000-000000000000") || billsPatterns.defCashAccGUID.equals("00000000-0000-0000-0000-000000000000")) {
                    errorSettingClose();
                    return;
                }
            }

            // Patterns that use the additional table close through supportedSettingClose before
            // any of the setting below is applied.
            if (billsPatterns.isTableAdditional) {
                supportedSettingClose();
                return;
            }

            // Must follow the pattern load, because startSetting reads billsPatterns.typeBill and
            // billsPatternsGUID.
            startSetting();
            // Setting Option Delete
            isDeleteFinal = billsPatterns.isDeleteFinal;
            gravityLayoutView(R.id.layoutTitleMain);
            gravityLayoutView(R.id.layoutTitleMain2);
            gravityLayoutView(R.id.layoutTitleItems);
            //************Show_First_Payment
            if (billsPatterns.isShowPayFirstCash) {
                findViewById(R.id.layoutFirstPaymentCash).setVisibility(View.VISIBLE);
            }
            if (billsPatterns.isShowPayFirstBank) {
                findViewById(R.id.layoutFirstPaymentBank).setVisibility(View.VISIBLE);
            }
            //Setting_Menu_Buttom
            ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
            imageMenu.setImageResource(R.drawable.arb_db_menu);
            imageMenu.setOnClickListener(new menu_click());
            //If Power is Block Hide save Image
            if (PowerBrowse() == ArbDbClass.TypeFieldUser.Block) {
                findViewById(R.id.layoutSave).setVisibility(View.GONE);
            }
            // The print model is looked up by pattern GUID, with 0 as the second argument.
            modelPrintBill = Setting.getModelPrint(billsPatternsGUID, 0);
            //*********************
        } catch (Exception mess) {
            Global.addError("Acc1078", mess);
            errorSettingClose();
        }
    }
    //********End Reload_Patterns_Bill
//**********************Setting start
    @Override
    public void startSetting() {
        tableName = "Bills";
        // With consolidated numbering, bill types 0 to 3 share one number sequence across every
        // pattern of the same BillType. For example, type 2 counts numbers over all type-2
        // patterns, while type 5, or no consolidation, counts only this pattern.
        if (Setting.isConsolidateNumberAcc){
            if (billsPatterns.typeBill == 0 || billsPatterns.typeBill == 1 || billsPatterns.typeBill == 2 || billsPatterns.typeBill == 3) {
                whereNumberField = " (BillsPatternsGUID in (select GUID from BillsPatterns where BillType in (select BillType from BillsPatterns where GUID = '" + sqlText(billsPatternsGUID) + "'))) ";
            } else{
                whereNumberField = " (BillsPatternsGUID = '" + sqlText(billsPatternsGUID) + "') ";
            }
        } else{
            whereNumberField = " (BillsPatternsGUID = '" + sqlText(billsPatternsGUID) + "') ";
        }
        // Listing always limits rows to this pattern and excludes rows with IsRecycleBin set.
        whereField = " (BillsPatternsGUID = '" + sqlText(billsPatternsGUID) + "') and (IsRecycleBin = 0) ";
        boolean isPosMode = false;
        // POS and SmartPos modes are passed to openPower as a flag.
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS || TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
            isPosMode = true;
        }
        openPower(billsPatternsGUID, true, isPosMode);
        super.startSetting();
    }
//***********End Setting start
    //Quote doubling for values placed inside SQL string literals
    private static String sqlText(String value) {
        // Doubles single quotes so the value stays inside one SQL string literal; for example a'b
        // becomes a''b, and null stays null.
        return value == null ? null : value.replace("'", "''");
    }
//*****************
    public class menu_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                //Show select Menu
                AppMenuBills appMenu = new AppMenuBills();
                // Bill types 1 and 3 turn on the cost option of the menu.
                if (billsPatterns.typeBill == 1 || billsPatterns.typeBill == 3){
                    appMenu.isCost = true;
                }
                // The menu treats the bill as posted when isPostedBill is 1 or the pattern does
                // not post to warehouses.
                appMenu.isPostedBill = isPostedBill == 1 || billsPatterns.isNotPostWarehouses;
                appMenu.execute(Bills.this, v);
            } catch (Exception s) {
                Global.addError("Acc955", s);
            }
        }
    }
    //******************

    //*************Show_Cost_Bill
    public void showCostBill(){
        // An empty bill only shows a message; in the demo activity the method returns silently,
        // before any wait dialog is shown.
        if (getTotalRows() == 0){
            Global.showMes(R.string.meg_no_details);
            return;
        }
        if (Global.act.isDemoActivity()){
            return;
        }
        showDialogWait(null, R.string.loading_please_wait);
        // The cost lookup needs a database connection, so it runs off the UI thread behind the
        // wait dialog.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    //Check connection
                    if (Global.isCheckConnect(Bills.this) == false) {
                        Global.showMes(R.string.meg_error_connecting_database);
                        return;
                    }
                    //*****************
                    double cost = detailsAdapter.getCostBill(editDate.getDateEnd());
                    double total = editNet.getDouble();
                    String mes = getLang(R.string.mes_cost_items_invoice) + ": " + ArbDbFormat.price(cost);
                    mes += "\n";
                    mes += "\n";
                    mes += getLang(R.string.total_bill) + ": " + ArbDbFormat.price(total);
                    mes += "\n";
                    mes += "\n";
                    // For example, cost 80 and total 100 give a profit of 20 and a ratio of (100 -
                    // 80) * 100 / 80 = 25%.
                    mes += getLang(R.string.profit) + ": " + ArbDbFormat.price(total - cost);
                    // The ratio line is left out when cost is 0, avoiding a division by zero.
                    if (cost != 0){
                        mes += "\n";
                        mes += "\n";
                        mes += getLang(R.string.profit_ratio) + ": " + ArbDbFormat.price((total - cost) * 100 / cost) + "%";
                    }
                    showMesDialog(mes);
                } catch (Exception mess) {
                    Global.addError("Acc259", mess);
                } finally {
                    // Closes the wait dialog on every path, including the early return after a
                    // failed connection check.
                    closeDialogWait(null);
                }
            }
        };
        thread.start();
    }
//******************

}
