/*
 * Configures an ArbDbSearchEdit over the Tables table with a box view, and supplies the card
 * screen, card caption and a TablesAdapter that colors rows by open bills. execute lists all
 * visible tables through the sync connection. executeMarg lists only visible tables that have a
 * Pos bill with StateBill 0 and queries through Global.con(). Both methods append the same
 * showroom or host filter.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardTables;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class TablesEdit extends ArbDbSearchEdit {

    public TablesEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TablesEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TablesEdit(Context context) {
        super(context);
    }

    public void execute(ArbDbStyleActivity act) {
        isShowBox = true;
        tableName = "Tables";
        nameField = Global.getFieldName();
        latinNameField = Global.getFieldLatinName();

        isShowCode = false;
        orderField = "Ord";
        whereField = "(IsView=1)";

        // A showroomsDef other than the all-zero GUID keeps tables in that showroom, in the
        // all-zero showroom, or in any showroom whose ParentGUID is showroomsDef; the host filter
        // is reached only when this branch is skipped.
        if (!Setting.showroomsDef.equals("00000000-0000-0000-0000-000000000000")) {
            whereField = whereField +
                    " and (" +
                    " ShowroomGUID = '" + Setting.showroomsDef + "'" +
                    " or ShowroomGUID = '00000000-0000-0000-0000-000000000000'" +
                    " or ShowroomGUID in (select sh.GUID from Showrooms as sh where sh.ParentGUID = '" + Setting.showroomsDef + "')" +
                    " )";
        } else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1 || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) {
            // In Waiter1 or Delivery mode, only tables with the all-zero HostGUID or with
            // Global.hostGUID are kept; in other modes no host filter is added.
            String  s = " and  ((HostGUID = '00000000-0000-0000-0000-000000000000') or (HostGUID = '" + Global.hostGUID + "')) ";
            whereField = whereField + s;
        }

        execute(act, Global.conSync(), 0);
    }

    public void executeMarg(ArbDbStyleActivity act) {
        isShowBox = true;

        // The base condition is built in s first and is assigned to whereField only after the
        // other fields are set, so it carries the same showroom or host clauses as execute.
        String s = "(IsView=1) and (GUID in (select TableGUID from Pos where StateBill = " + Integer.toString(0) + ")) ";

        if (!Setting.showroomsDef.equals("00000000-0000-0000-0000-000000000000")) {
            s += " and (" +
                    " ShowroomGUID = '" + Setting.showroomsDef + "'" +
                    " or ShowroomGUID = '00000000-0000-0000-0000-000000000000'" +
                    " or ShowroomGUID in (select sh.GUID from Showrooms as sh where sh.ParentGUID = '" + Setting.showroomsDef + "')" +
                    " )";
        } else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1 || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) {
            s += " and  ((HostGUID = '00000000-0000-0000-0000-000000000000') or (HostGUID = '" + Global.hostGUID + "')) ";
        }


        tableName = "Tables";
        nameField = Global.getFieldName();
        latinNameField = Global.getFieldLatinName();
        isShowCode = false;
        orderField = "Ord";
        whereField = s;

        execute(act, Global.con(), 0);
    }

    @Override
    public Class<?> openCard() {
        // CardTables.class is returned only outside sync mode and Distribution mode and when the
        // user may view "card_tables"; null otherwise.
        if (Global.isAppSync())
            return null;

        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
            return null;

        if (!ArbDbUser.isView("card_tables"))
            return null;
        return CardTables.class;
    }

    @Override
    public String getCardText() {
        return Global.getLang(R.string.card_tables);
    }

    @Override
    public ArbDbBoxAdapter getBoxAdapter(Dialog dialog, ArbDbSQL conAdapter, String sql) {
        TablesAdapter a = new TablesAdapter();
        a.execute(null, dialog, conAdapter, sql, isShowCode, "", nameField, -1, Setting.isShowImageCard);
        return a;
    }
}
