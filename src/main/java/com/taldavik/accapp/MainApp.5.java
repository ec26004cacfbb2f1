package com.taldavik.accapp;
import android.widget.LinearLayout;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class MainApp extends  MainServer {

    /**
     * One visible pattern row; an empty GUID means the current user may not view it.
     */
    public class BillsPatterns
    {
        String GUID = "";
        String Name = "";
        int Type = -1;//0-Quick 1-Sales 2-Touch
    }

    private BillsPatterns[] posPatternsID;
    private BillsPatterns[] posBondsPatternsID;

    private boolean isVerticalMain = false;
    private String mapTableID = "";
    private String roleSystemID = "";
    private String searchWindowID = "";
    private String salesPosReportID = "";
    private String taxPosReportID = "";
    private String materialsReportID = "";
    private String partsReportID = "";
    private String usersReportID = "";
    private String bondReportID = "";
    private String mergerBillingID = "";
    private String deleteDemoDbID = "";
    private String billMarginsID = "";
    private String listMaterialsID = "";
    private String reportGraphID = "";
    private String accountStatementID = "";
    private String balancesCustomersID = "";
    private String appointmentsID = "";

    /**
     * Builds the POS button panel: bill patterns, then bond patterns, then fixed report and tool
     * buttons filtered by mode and user permission, then attaches it to layPosMain. Does nothing
     * when the POS part is off.
     */
    private void reloadButtonPos(final LinearLayout layPosMain) {try{
        if(!Setting.isPartPos) return;

        int i = -1;
        ArbDbCursor dsTemp = null;
        try {
            String strQuery = " select GUID, " + Global.getFieldName() + " as Name, Type from PosPatterns  where IsView = 1 ";
            strQuery+=" order by TypeMerge, Ord ";
            try {
                dsTemp = Global.con().rawQuery(strQuery);
                posPatternsID = new BillsPatterns[dsTemp.getCountRow()];
                for(dsTemp.moveToFirst(); !dsTemp.isAfterLast(); dsTemp.moveToNext()) {
                    i++;
                    posPatternsID[i] = new BillsPatterns();
                    posPatternsID[i].GUID = dsTemp.getGuid("GUID");
                    posPatternsID[i].Name = dsTemp.getStr("Name");
                    posPatternsID[i].Type = dsTemp.getInt("Type");
                    // A pattern the user may not view keeps its array slot but gets an empty GUID
                    // and name, so indexes still line up with the query order.
                    if(!User.isView(posPatternsID[i].GUID)) {
                        posPatternsID[i].GUID = "";
                        posPatternsID[i].Name = "";
                    }
                }
            }
            finally {if(dsTemp != null) dsTemp.close();}

            // Reset before the query so the length sum below still works if the second query
            // throws before the array is sized.
            posBondsPatternsID = new BillsPatterns[0];
            dsTemp = null;
            strQuery = " select GUID, " + Global.getFieldName() + " as Name, Type from PosBondsPatterns  where IsView = 1 ";
            strQuery+=" order by Type, Ord ";
            try {
                dsTemp = Global.con().rawQuery(strQuery);
                posBondsPatternsID = new BillsPatterns[dsTemp.getCountRow()];
                // The index must restart here; the first loop left it at the last pattern row.
                i = -1;
                for(dsTemp.moveToFirst(); !dsTemp.isAfterLast(); dsTemp.moveToNext()) {
                    i++;
                    posBondsPatternsID[i] = new BillsPatterns();
                    posBondsPatternsID[i].GUID = dsTemp.getGuid("GUID");
                    posBondsPatternsID[i].Name = dsTemp.getStr("Name");
                    posBondsPatternsID[i].Type = dsTemp.getInt("Type");
                    if(!User.isView(posBondsPatternsID[i].GUID)) {
                        posBondsPatternsID[i].GUID = "";
                        posBondsPatternsID[i].Name = "";
                    }
                }
            }
            finally {if(dsTemp != null) dsTemp.close();}

            // 25 spare slots for the fixed buttons and separators below
            final String[] valGUID = new String[posPatternsID.length + posBondsPatternsID.length + 25];
            // The 25 extra slots must cover the worst case of fixed entries: 19 when every mode
            // branch, restaurant, appointments and demo block are on, so adding buttons here means
            // raising that constant or the writes overflow the array.
            final String[] valName = new String[posPatternsID.length + posBondsPatternsID.length + 25];
            final int[] resIcon = new int[valGUID.length];

            i = -1;

            for(int j = 0; j < posPatternsID.length; j++) {
                i++;
                valGUID[i] = posPatternsID[j].GUID;
                valName[i] = posPatternsID[j].Name;
                if(posPatternsID[j].Type == 0) resIcon[i] = R.drawable.but_quick;
                else if(posPatternsID[j].Type == 1) resIcon[i] = R.drawable.but_sales;
                else if(posPatternsID[j].Type == 2) resIcon[i] = R.drawable.but_touch;
            }
            // The "-" entry is the separator marker; its icon is 0 and it is written even when
            // both pattern lists are empty.
            i++;
            valGUID[i] = "-"; valName[i] = "-"; resIcon[i] = 0;
            for(int j = 0; j < posBondsPatternsID.length; j++) {
                i++;
                valGUID[i] = posBondsPatternsID[j].GUID;
                valName[i] = posBondsPatternsID[j].Name;
                resIcon[i] = R.drawable.but_bill_04;
            }
            // The restaurant block is checked here and again inside each button test, so the
            // buttons stay blank unless restaurant mode holds at both points.
            if(TypeApp.modeApp != ArbDbTypeApp.ModeApp.Distribution && Setting.isPosRestaurant()) {
                i++; valGUID[i] = "-"; valName[i] = "-"; resIcon[i] = 0;

                i++;
                if(User.isView("state_table") && Setting.isPosRestaurant()) mapTableID = "state_table";
                else mapTableID = "";
                valGUID[i] = mapTableID;
                valName[i] = getLang(R.string.state_tables);
                resIcon[i] = R.drawable.but_tables;

                i++;
                // The role system button is gated on the state_table permission, not on a
                // permission of its own.
                if(User.isView("state_table") && Setting.isPosRestaurant()) roleSystemID = "role_system";
                else roleSystemID = "";
                valGUID[i] = roleSystemID;
                valName[i] = getLang(R.string.role_system);
                resIcon[i] = R.drawable.role_system;

                i++;
                if(User.isView("search_window")) searchWindowID = "search_window";
                else searchWindowID = "";
                valGUID[i] = searchWindowID;
                valName[i] = getLang(R.string.search_window);
                resIcon[i] = R.drawable.but_material;
            }

            i++; valGUID[i] = "-"; valName[i] = "-"; resIcon[i] = 0;

            i++;
            if(User.isView("sales_report")) salesPosReportID = "sales_report";
            else salesPosReportID = "";
            valGUID[i] = salesPosReportID;
            valName[i] = getLang(R.string.sales_report);
            resIcon[i] = R.drawable.but_report_00;

            i++;
            if(User.isView("materials_report")) materialsReportID = "materials_report";
            else materialsReportID = "";
            valGUID[i] = materialsReportID;
            valName[i] = getLang(R.string.materials_report);
            resIcon[i] = R.drawable.but_report_01;

            i++;
            if(User.isView("bills_report")) partsReportID = "bills_report";
            else partsReportID = "";
            valGUID[i] = partsReportID;
            valName[i] = getLang(R.string.parts_report);
            resIcon[i] = R.drawable.but_report_02;

            i++;
            if(User.isView("users_report") && !ArbDbSecurity.isDemo() && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Distribution) usersReportID = "users_report";
            else usersReportID = "";
            valGUID[i] = usersReportID;
            valName[i] = getLang(R.string.users_report);
            resIcon[i] = R.drawable.but_report_03;

            i++;
            if(User.isView("bond_report") && !ArbDbSecurity.isDemo()) bondReportID = "bond_report";
            else bondReportID = "";
            valGUID[i] = bondReportID;
            valName[i] = getLang(R.string.bonds_report);
            resIcon[i] = R.drawable.but_report_01;

            i++;
            if(User.isView("tax_pos_report") && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Distribution) taxPosReportID = "tax_pos_report";
            else taxPosReportID = "";
            valGUID[i] = taxPosReportID;
            valName[i] = getLang(R.string.vat_report);
            resIcon[i] = R.drawable.but_report_03;

            if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {
                i++;
                if(User.isView("report_graph")) reportGraphID = "report_graph";
                else reportGraphID = "";
                valGUID[i] = reportGraphID;
                valName[i] = getLang(R.string.graph_report);
                resIcon[i] = R.drawable.but_report_04;
            }
            i++; valGUID[i] = "-"; valName[i] = "-"; resIcon[i] = 0;

            if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {
                i++;
                if(User.isView("merger_and_send_billing")) mergerBillingID = "merger_and_send_billing";
                else mergerBillingID = "";
                valGUID[i] = mergerBillingID;
                valName[i] = getLang(R.string.merger_and_send_billing);
                resIcon[i] = R.drawable.but_merger;
            }

            if(Setting.isPartAppointments()) {
                i++;
                if(User.isView("appointments")) appointmentsID = "appointments";
                else appointmentsID = "";
                valGUID[i] = appointmentsID;
                valName[i] = getLang(R.string.appointments);
                resIcon[i] = R.drawable.but_appointments;
            }

            if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {
                i++; valGUID[i] = "-"; valName[i] = "-"; resIcon[i] = 0;

                i++;
                // This button is gated on the merger_and_send_billing permission, the same one
                // used by the merge-and-send button.
                if(User.isView("merger_and_send_billing")) billMarginsID = "8DC7CE8C-5272-5CD9-B2DD-89FD4D713CF2";
                else billMarginsID = "";
                valGUID[i] = billMarginsID;
                valName[i] = getLang(R.string.merger_bills);
                resIcon[i] = R.drawable.but_bill_00;
            }

            if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
                if(!ArbDbSecurity.isDemo() && User.isView("list_materials")) listMaterialsID = "list_materials";
                else listMaterialsID = "";
                i++;
                valGUID[i] = listMaterialsID;
                valName[i] = getLang(R.string.inventory_settlement);
                resIcon[i] = R.drawable.but_material;

                if(User.isView("account_statement")) accountStatementID = "account_statement";
                else accountStatementID = "";
                i++;
                valGUID[i] = accountStatementID;
                valName[i] = getLang(R.string.account_statement);
                resIcon[i] = R.drawable.but_report_00;

                if(User.isView("balances_customers")) balancesCustomersID = "balances_customers";
                else balancesCustomersID = "";
                i++;
                valGUID[i] = balancesCustomersID;
                valName[i] = getLang(R.string.balances_customers);
                resIcon[i] = R.drawable.but_report_01;
            }

            if(Setting.isDemoDB()) {
                i++;
                valGUID[i] = "-"; valName[i] = "-"; resIcon[i] = 0;

                i++;
                deleteDemoDbID = "delete_demo_DbID";
                valGUID[i] = deleteDemoDbID;
                valName[i] = getLang(R.string.delete_demo_example);
                resIcon[i] = R.drawable.but_demo;
            }
            else deleteDemoDbID = "";

            // Unused trailing slots are blanked to empty strings so every element is non-null;
            // slots with an empty GUID are kept as hidden places rather than removed.
            for(i++; i < valGUID.length; i++) {
                valGUID[i] = ""; valName[i] = ""; resIcon[i] = 0;
            }

            // The part is only added when checkPartMain accepts the GUID list; the view is
            // attached on the UI thread because this method may run off it.
            if(checkPartMain(valGUID))
                MainApp.this.runOnUiThread(new Runnable(){public void run() {
                    layPosMain.addView(getPartMain(getLang(R.string.pos), valGUID, valName, resIcon, isVerticalMain));
                }});
        } catch (Exception e) {Global.addError("Acc485", e);}
    } catch (Throwable e) {throw rethrow$(e);} }

    /**
     * Loads the current user's favourite buttons in Number order. Returns null when the user has
     * none or on error, and shows a message first only when isShowMesNoDate is set.
     */
    private ArbDbClass.ButtonPart setPartFav(boolean isShowMesNoDate) {try{
        ArbDbClass.ButtonPart res = new ArbDbClass.ButtonPart();

        int i = -1;
        ArbDbCursor dsTemp = null;
        try {
            // The user GUID has its single quotes doubled so it can sit inside the quoted SQL
            // literal.
            String strQuery = " select Number, ButGUID, Name from Fav where UserGUID = '" + String.valueOf(ArbDbGlobal.userGUID).replace("'", "''") + "' order by Number";
            try {
                dsTemp = Global.con().rawQuery(strQuery);
                res.guid = new String[dsTemp.getCountRow()];
                res.name = new String[res.guid.length];
                res.icon = new int[res.guid.length];
                for(dsTemp.moveToFirst(); !dsTemp.isAfterLast(); dsTemp.moveToNext()) {
                    i++;
                    res.guid[i] = dsTemp.getGuid("ButGUID");
                    res.name[i] = dsTemp.getStr("Name");
                    res.icon[i] = 0;

                    // Favourites the user can no longer view stay in place as blank entries so
                    // positions match Number order.
                    if(!User.isView(res.guid[i])) {
                        res.guid[i] = "";
                        res.name[i] = "";
                        res.icon[i] = 0;
                    }
                }
            }
            finally {if(dsTemp != null) dsTemp.close();}

            // The index is still -1 only when the query returned no rows; rows hidden by
            // permission still count as present.
            if(i == -1) {
                if(isShowMesNoDate)
                    showMes(R.string.mes_add_favorites_buttons_main_screen);
                return null;
            }

            // count holds only usable entries: blank and "-" separator slots are skipped, so it
            // can be 0 while guid is non-empty, e.g. three rows all hidden gives length 3 and
            // count 0.
            res.count = 0;
            for(i = 0; i < res.guid.length; i++)
                if(!res.guid[i].equals("") && !res.guid[i].equals("-")) res.count++;

            return res;
        } catch (Exception e) {Global.addError("Acc970", e);}
        return null;
    } catch (Throwable e) {throw rethrow$(e);} }

}
