/*
 * Configures an ArbDbSearchEdit over visible Stores rows, ordered by Ord and narrowed by a
 * per-user store filter, and supplies the card screen, caption and a StoresAdapter for the result
 * box. execute sets these fields before calling the base execute on the sync connection.
 * getReportGUID may swap the selected GUID for the user's configured store.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardStores;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.taldavik.accapp.User;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class StoresEdit extends ArbDbSearchEdit {


    public StoresEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoresEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StoresEdit(Context context) {
        super(context);
    }

    public void execute(ArbDbStyleActivity act) {
        tableName = "Stores";
        nameField = Global.getFieldName();
        latinNameField = Global.getFieldLatinName();
        isShowCode = Setting.isShowCode;

        orderField = "Ord";
        whereField = "(IsView=1)";

        String s = User.getStoreWhere();
        // The User.getStoreWhere text is concatenated straight after "(IsView=1)", so it must
        // carry its own joining operator; a non-empty filter also calls setColorUsers.
        if (!s.equals("")) {
            whereField = whereField + s;
            setColorUsers();
        }

        execute(act, Global.conSync(), 0);
    }

    @Override
    public Class<?> openCard() {
        // CardStores.class is returned only outside sync mode and Distribution mode and when the
        // user may view "card_stores"; null otherwise.
        if (Global.isAppSync())
            return null;

        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
            return null;

        if (!ArbDbUser.isView("card_stores"))
            return null;
        return CardStores.class;
    }

    @Override
    public String getCardText() {
        return Global.getLang(R.string.card_stores);
    }

    @Override
    public ArbDbBoxAdapter getBoxAdapter(Dialog dialog, ArbDbSQL conAdapter, String sql) {
        ArbDbBoxAdapter a = new StoresAdapter();
        a.execute(null, dialog, conAdapter, sql, isShowCode, "", nameField, -1, Setting.isShowImageCard);
        return a;
    }

    public String getReportGUID() {
        String ret = getGUID();
        // For a non-admin with customize.isShowAccountOnly, when the control holds the all-zero
        // GUID and customize.storeGUID does not, that store GUID is written into the control and
        // returned; otherwise the getGUID value is returned unchanged.
        if (ArbDbUser.customize.isShowAccountOnly &&
                !ArbDbUser.isAdmin &&
                ret.equals("00000000-0000-0000-0000-000000000000") &&
                !ArbDbUser.customize.storeGUID.equals("00000000-0000-0000-0000-000000000000")) {
            setGUID(ArbDbUser.customize.storeGUID);
            ret = ArbDbUser.customize.storeGUID;
        }

        return ret;
    }
}
