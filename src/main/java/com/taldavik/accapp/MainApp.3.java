package com.taldavik.accapp;

import android.widget.LinearLayout;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class MainApp extends MainServer{

    private boolean isVerticalMain=false;

    private String salesPosReportID="";
    private String taxPosReportID="";
    private String materialsReportID="";
    private String mergerBillingID="";
    private String billMarginsID="";

    private String activationReportID ="";
    private String cardGroupsID="";
    private String cardMaterialsID="";
    private String cardTaxesID="";
    private String cardPrintersID = "";
    private String smartMaterialsID="";
    private String recordUsageStatusID="";
    private String reportLedgerID="";
    private String taxBondReportID="";
    private String trialBalanceID="";
    private String finalAccountsID="";
    private String reportGraphID="";


    private String accountStatementID="";
    private String balancesCustomersID = "";
    private String dailyMovementReportID = "";
    private String articleMovementReportID ="";
    private String materialsInventoryReportID ="";
    private String materialsProfitsReportID="";
    private String billsProfitsReportID="";
    private String salesBillReportID="";
    private String recycleBinBillID="";
    private String recycleBinBondID="";
    private String taxBillReportID="";

    private String permanenceReportID="";


    private BillsPatterns[] posPatternsID;//2=sales



    /**
     * One bill pattern shown as a POS button. Type defaults to -1 until it is set.
     */
    public class BillsPatterns{
        String GUID="";
        String Name="";
        int Type = -1;
    }


    /**
     * Builds the main screen for Simplified mode: one merged smart menu when setPartSmart accepts
     * it, otherwise a separate part for each non-null group.
     */
    private void startPartSimplified() {
        try {
            final LinearLayout partsLayout = (LinearLayout) this.findViewById(R.id.layout_parts);
            // The clear is posted before any addView. runOnUiThread keeps posting order, so old
            // parts are removed before new ones appear.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    partsLayout.removeAllViews();
                }
            });
            ArbDbClass.ButtonPart buttonPartCards = reloadButtonCard();
            ArbDbClass.ButtonPart buttonPartBills = reloadButtonBills();
            ArbDbClass.ButtonPart buttonPartBonds = reloadButtonBonds();

            ArbDbClass.ButtonPart buttonPartReport = setPartReport();
            // Fallback path: each part is added only if it exists and checkPartMain accepts its
            // IDs.
            if (!setPartSmart(partsLayout, buttonPartCards, buttonPartBills, buttonPartBonds, buttonPartReport)) {
                if (buttonPartCards != null && checkPartMain(buttonPartCards.guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            partsLayout.addView(getPartMain(getLang(R.string.cards), buttonPartCards.guid, buttonPartCards.name, buttonPartCards.icon, isVerticalMain));
                        }
                    });
                if (buttonPartBills != null && checkPartMain(buttonPartBills.guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            partsLayout.addView(getPartMain(getLang(R.string.bills), buttonPartBills.guid, buttonPartBills.name, buttonPartBills.icon, isVerticalMain));
                        }
                    });
                if (buttonPartBonds != null && checkPartMain(buttonPartBonds.guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            partsLayout.addView(getPartMain(getLang(R.string.bonds), buttonPartBonds.guid, buttonPartBonds.name, buttonPartBonds.icon, isVerticalMain));
                        }
                    });
                if (buttonPartReport != null && checkPartMain(buttonPartReport.guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            partsLayout.addView(getPartMain(getLang(R.string.reports), buttonPartReport.guid, buttonPartReport.name, buttonPartReport.icon, isVerticalMain));
                        }
                    });
            }
        } catch (Exception ex)
        {
            Global.addError("Acc240", ex);
        }

    }

    /**
     * Builds a fixed Smart POS layout with a POS part and a cards part. Unlike the other builders,
     * it ignores user permissions and does not use the reload* helpers.
     */
    private void startPartSmartPOS() {
        try {
            final LinearLayout partsLayout = (LinearLayout) this.findViewById(R.id.layout_parts);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    partsLayout.removeAllViews();
                }
            });

            // A single touch-sales pattern. Its Type matches the sales value noted on
            // posPatternsID.
            posPatternsID = new BillsPatterns[1];
            posPatternsID[0] = new BillsPatterns();
            posPatternsID[0].GUID = "8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2";
            posPatternsID[0].Name = getLang(R.string.touch_sales);
            posPatternsID[0].Type = 2;
            cardGroupsID = "card_groups";
            cardMaterialsID = "card_materials";
            cardPrintersID = "card_printers";
            cardTaxesID = "card_taxes";
            salesPosReportID = "sales_report";
            materialsReportID = "materials_report";
            // Left blank, so the VAT report slot below has a name and icon but an empty ID.
            taxPosReportID = "";
            mergerBillingID = "merger_and_send_billing";
            billMarginsID = "8DC7CE8C-5272-5CD9-B2DD-89FD4D713CF2";
            smartMaterialsID = "smart_materials";
            // guid, name and icon are parallel arrays and must keep the same length and order. A
            // "-" entry is a separator with icon 0.
            String[] guid = new String[]{
                    posPatternsID[0].GUID,
                    "-",
                    salesPosReportID,
                    materialsReportID,
                    taxPosReportID,

                    mergerBillingID,
                    billMarginsID};
            String[] name = new String[]{
                    posPatternsID[0].Name,
                    "-",
                    getLang(R.string.sales_report),//Sales Report
                    getLang(R.string.materials_report),
                    getLang(R.string.vat_report),
                    getLang(R.string.merger_and_send_billing),
                    getLang(R.string.merger_bills)};
            int[] icon = new int[]{
                    R.drawable.but_touch,
                    0,
                    R.drawable.but_report_00,
                    R.drawable.but_report_01,
                    R.drawable.but_report_03,
                    R.drawable.but_merger,
                    R.drawable.but_bill_00};

            runOnUiThread(new Runnable() {
                public void run() {
                    partsLayout.addView(getPartMain(getLang(R.string.pos), guid, name, icon, isVerticalMain));
                }
            });

            // Same parallel-array rule for the cards part. Card materials comes first, followed by
            // a separator.
            String[] cardGUID = new String[]{
                    cardMaterialsID,
                    "-",
                    cardGroupsID,
                    cardTaxesID,
                    cardPrintersID,
                    smartMaterialsID};
            String[] cardName = new String[]{
                    getLang(R.string.card_materials),
                    "-",
                    getLang(R.string.card_groups),
                    getLang(R.string.card_taxes),
                    getLang(R.string.card_printers),
                    getLang(R.string.smart_input)};

            int cardIcon[] = {
                    R.drawable.but_material,
                    0,
                    R.drawable.but_groups,
                    R.drawable.but_taxes,
                    R.drawable.but_printers,
                    R.drawable.but_material};
            runOnUiThread(new Runnable() {
                public void run() {
                    partsLayout.addView(getPartMain(getLang(R.string.cards), cardGUID, cardName, cardIcon, isVerticalMain));
                }
            });

        } catch (Exception ex)
        {
            Global.addError("Acc210", ex);
        }

    }
    /**
     * Builds the main screen for POS mode: POS buttons from reloadButtonPos, then cards when
     * checkPartMain accepts them, then favourites if enabled.
     */
    private void startPartPOS() {
        try {
            final LinearLayout partsLayout = (LinearLayout) this.findViewById(R.id.layout_parts);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    partsLayout.removeAllViews();
                }
            });

            reloadButtonPos(partsLayout);
            final ArbDbClass.ButtonPart buttonPart = reloadButtonCard();
            if (buttonPart != null)
                if (checkPartMain(buttonPart.guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // This runs later on the UI thread, outside the outer try, so it needs
                            // its own catch.
                            try {
                                partsLayout.addView(getPartMain(getLang(R.string.cards), buttonPart.guid, buttonPart.name, buttonPart.icon, isVerticalMain));
                            } catch (Exception ex)
                            {
                                Global.addError("Acc210", ex);
                            }
                        }
                    });
            // Favourites are appended after the other parts. The argument's meaning depends on
            // setFavMain.
            if (Setting.isFavMain) setFavMain(false);
        } catch (Exception ex)
        {
            Global.addError("Acc210", ex);
        }
    }

    /**
     * Merges cards, bills, bonds and reports into one "smart menu" part. Returns true only when
     * that merge was chosen, even if checkPartMain then rejects it and nothing is added.
     */
    private boolean setPartSmart(final LinearLayout partsLayout, final ArbDbClass.ButtonPart buttonPartCards, final ArbDbClass.ButtonPart buttonPartBills, final ArbDbClass.ButtonPart buttonPartBonds, final ArbDbClass.ButtonPart buttonPartReport) {
        // Vertical layout never uses the merged menu.
        if (isVerticalMain) return false;
        try {
            int c = 20;
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) c = 50;
            // The merged menu is used only while the total number of real entries stays under the
            // limit: 20, or 50 in Distribution mode. Otherwise false makes the caller build
            // separate menus per part.
            if (buttonPartCards.count + buttonPartBills.count + buttonPartBonds.count + buttonPartReport.count < c) {
                int a = -1;

                // Size is the real entries plus 4. Only three separators are written, so at least
                // one trailing slot is left over and cleared to "" by the loop below. Example:
                // counts 5+4+3+6=18 give length 22, and 18+3=21 slots are used.
                String[] guid = new String[buttonPartCards.count + buttonPartBills.count + buttonPartBonds.count + buttonPartReport.count + 4];
                String[] name = new String[buttonPartCards.count + buttonPartBills.count + buttonPartBonds.count + buttonPartReport.count + 4];
                int[] icon = new int[buttonPartCards.count + buttonPartBills.count + buttonPartBonds.count + buttonPartReport.count + 4];
                // Blank and "-" entries from each source are dropped, so only this method's own
                // separators split the groups. This relies on each part's count matching its
                // non-blank, non-"-" entries. A larger real set would run past the array and end
                // in the catch, which returns false.
                for(int i=0;i<buttonPartCards.guid.length;i++)
                {
                    String s=buttonPartCards.guid[i];
                    if(s.equals("")||s.equals("-")) continue;
                    a++;
                    guid[a]=s;
                    name[a]=buttonPartCards.name[i];
                    icon[a]=buttonPartCards.icon[i];
                }
                a++;
                guid[a]="-";
                name[a]="-";
                icon[a]=0;
                for(int i=0;i<buttonPartBills.guid.length;i++) {
                    String s=buttonPartBills.guid[i];
                    if (s.equals("") || s.equals("-")) continue;
                    a++;
                    guid[a] = s;
                    name[a] = buttonPartBills.name[i];
                    icon[a] = buttonPartBills.icon[i];
                }
                a++;
                guid[a]="-";
                name[a]="-";
                icon[a]=0;
                for(int i=0;i<buttonPartBonds.guid.length;i++)
                {
                    String s=buttonPartBonds.guid[i];
                    if(s.equals("")||s.equals("-")) continue;
                    a++;
                    guid[a]=s;
                    name[a]=buttonPartBonds.name[i];
                    icon[a]=buttonPartBonds.icon[i];
                }


                a++;
                guid[a]="-";
                name[a]="-";
                icon[a]=0;

                for(int i=0;i<buttonPartReport.guid.length;i++) {
                    String s=buttonPartReport.guid[i];
                    if (s.equals("")||s.equals("-")) continue;
                    a++;
                    guid[a] = s;
                    name[a] = buttonPartReport.name[i];
                    icon[a] = buttonPartReport.icon[i];
                }

                for(int i=a+1;i<guid.length;i++)
                {
                    guid[i]="";
                    name[i]="";
                    icon[i]=0;
                }
                if (checkPartMain(guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            partsLayout.addView(getPartMain(getLang(R.string.smart_menu), guid, name, icon, isVerticalMain));
                        }
                    });
                return true;
            }
        } catch (Exception ex)
        {
            Global.addError("Acc557",ex);
        }
        return false;

    }

    /**
     * Builds the reports part from the current user's view permissions, the app mode and the
     * settings. All report ID fields are reset on every call, so a revoked permission hides its
     * report the next time this runs.
     */
    private ArbDbClass.ButtonPart setPartReport()
    {
        try {
        // Reset first, so the activation report only appears when all four conditions below still
        // hold.
        activationReportID ="";
        final String activationPatternID = "activation_report";
        String patternID="";
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 && TypeApp.isActivationOptions && !ArbDbSecurity.isDemo() && Setting.isActivationOptions) {
            activationReportID = activationPatternID;
            // The activation report gets its own separator only when it is shown. Otherwise both
            // this slot and the activation slot stay "", so no empty group leads the menu.
            patternID="-";
        }
        if(User.isView("account_statement")) accountStatementID ="account_statement";
        else accountStatementID ="";
        if(User.isView("balances_customers"))balancesCustomersID ="balances_customers";
        else balancesCustomersID="";

        if(User.isView("daily_movement_report"))dailyMovementReportID ="daily_movement_report";
            else dailyMovementReportID="";

        if(User.isView("article_movement_report"))articleMovementReportID ="article_movement_report";
            else articleMovementReportID ="";

        if(User.isView("materials_profits_report"))materialsProfitsReportID="materials_profits_report";
        else materialsProfitsReportID="";

        if(User.isView("bills_profits_report"))billsProfitsReportID="bills_profits_report";
        else billsProfitsReportID="";

            if(User.isView("sales_bill_report"))salesBillReportID="sales_bill_report";
            else salesBillReportID="";

        if(User.isView("tax_bill_report"))taxBillReportID="tax_bill_report";
        else taxBillReportID="";

            if(User.isView("materials_inventory_report"))materialsInventoryReportID="materials_inventory_report";
            else materialsInventoryReportID="";

            if(User.isView("report_ledger"))reportLedgerID="report_ledger";
            else reportLedgerID="";

            if(User.isView("tax_bond_report"))taxBondReportID="tax_bond_report";
            else taxBondReportID="";

            if(User.isView("report_graph"))reportGraphID="report_graph";
            else reportGraphID="";

            // Trial balance, final accounts and usage status need both the view permission and one
            // of the accounting-style modes. Usage status is also hidden in demo mode.
            if(User.isView("trial_balance") && (   TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
                || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1
                || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified
                || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1 ))
                trialBalanceID="trial_balance";
            else trialBalanceID="";

            if(User.isView("final_accounts") && (   TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1 ))
                finalAccountsID="final_accounts";
            else finalAccountsID="";

            if(User.isView("record_usage_status")&& !ArbDbSecurity.isDemo() && (   TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1 ))
                recordUsageStatusID="record_usage_status";
            else recordUsageStatusID="";

            if(Setting.isPermanenceHR&& Setting.isPartHR()&& User.isView("permanence_report"))permanenceReportID="permanence_report";
            else permanenceReportID="";

            // Both recycle-bin entries use the same "recycle_bin_report" permission and differ
            // only in their IDs.
            if (User.isView("recycle_bin_report"))recycleBinBillID="recycle_bin_report_bill";
                else recycleBinBillID="";
            if (User.isView("recycle_bin_report"))recycleBinBondID="recycle_bin_report_bond";
            else recycleBinBondID="";

            // Entries stay in fixed positions even when their ID is blank, so position i in guid,
            // name and icon always describes the same report. Hidden reports are marked by ""
            // rather than removed.
            String[] guid = new String[]{
                activationReportID,
                patternID,
                accountStatementID,
                balancesCustomersID,

                "-",
                dailyMovementReportID,
                articleMovementReportID,
                materialsInventoryReportID,
                materialsProfitsReportID,

                "-",
                billsProfitsReportID,
                salesBillReportID,
                taxBillReportID,

                "-",
                reportLedgerID,
                taxBondReportID,
                trialBalanceID,
                finalAccountsID,
                reportGraphID,
                "-",
                permanenceReportID,
                recordUsageStatusID,
                recycleBinBillID,
                recycleBinBondID};

            String[] name = new String[]{
                getLang(R.string.activation_report),
                patternID,
                getLang(R.string.account_statement),
                getLang(R.string.balances_customers),

                "-",
                getLang(R.string.daily_movement_report),
                getLang(R.string.article_movement_report),
                getLang(R.string.materials_inventory_report),
                getLang(R.string.materials_profits_report),

                "-",
                getLang(R.string.bills_profits_report),
                getLang(R.string.bills_report),
                getLang(R.string.vat_report),

                "-",
                getLang(R.string.ledger),
                getLang(R.string.bond_tax_report),
                getLang(R.string.trial_balance),
                getLang(R.string.final_accounts),
                getLang(R.string.graph_report),
                "-",
                getLang(R.string.permanence_report),
                getLang(R.string.record_usage_status),
                getLang(R.string.deleted_bills_report),
                getLang(R.string.deleted_bonds_report)};

            int[] icon = new int[]{
                R.drawable.but_report_03,
                0,
                R.drawable.but_report_00,
                R.drawable.but_report_05,

                0,
                R.drawable.but_report_02,
                R.drawable.but_report_03,
                R.drawable.but_report_04,
                R.drawable.but_report_05,

                0,
                R.drawable.but_report_01,
                R.drawable.but_report_02,
                R.drawable.but_report_03,

                0,
                R.drawable.but_report_00,
                R.drawable.but_report_03,
                R.drawable.but_balance,
                R.drawable.but_balance,
                R.drawable.but_report_05,
                0,
                R.drawable.but_report_00,
                R.drawable.but_appointments,
                R.drawable.but_report_01,
                R.drawable.but_report_02};
            ArbDbClass.ButtonPart buttonPart=new ArbDbClass.ButtonPart();
            // The guid, name and icon literals above each hold exactly 24 entries in matching
            // order. Adding a report means growing all three literals and this size together, or
            // entries are cut off or the copy overruns.
            buttonPart.guid=new String[24];
            buttonPart.name=new String[24];
            buttonPart.icon=new int[24];
            for(int i=0;i<buttonPart.guid.length;i++)
            {
                buttonPart.guid[i]=guid[i];
                buttonPart.name[i]=name[i];
                buttonPart.icon[i]=icon[i];
            }
            // count covers only real entries: blank IDs (no permission or wrong mode) and "-"
            // separators are skipped. setPartSmart sizes its merged arrays from this count, so the
            // two rules must stay the same.
            for (int i = 0; i < buttonPart.guid.length; i++)
            {
                if(buttonPart.guid[i].equals("")||buttonPart.guid[i].equals("-"))continue;

                buttonPart.count++;
            }
            return buttonPart;

        } catch (Exception ex)
        {
            Global.addError("Acc557",ex);
        }
        return null;
    }

}
