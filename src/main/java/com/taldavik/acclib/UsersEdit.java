/*
 * Configures an ArbDbSearchEdit over visible rows of the Users table and supplies its card screen,
 * card caption and a UsersAdapter for the result box. execute fills the query fields and then
 * calls the base execute through the sync connection.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardUsers;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class UsersEdit extends ArbDbSearchEdit {

    public UsersEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsersEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UsersEdit(Context context) {
        super(context);
    }

    public void execute(ArbDbStyleActivity act) {
        tableName = "Users";
        nameField = Global.getFieldName();
        latinNameField = Global.getFieldLatinName();
        // An empty codeField and isShowCode false are set here regardless of Setting.isShowCode;
        // orderField is not assigned, so it keeps its current value.
        codeField = "";
        isShowCode = false;
        whereField = "(IsView=1)";
        execute(act, Global.conSync(), 0);
    }

    @Override
    public Class<?> openCard() {
        // CardUsers.class is returned only outside sync mode and Distribution mode and when the
        // user may view "card_users"; null otherwise.
        if (Global.isAppSync())
            return null;

        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
            return null;

        if (!ArbDbUser.isView("card_users"))
            return null;
        return CardUsers.class;
    }

    @Override
    public String getCardText() {
        return Global.getLang(R.string.card_users);
    }

    @Override
    public ArbDbBoxAdapter getBoxAdapter(Dialog dialog, ArbDbSQL conAdapter, String sql) {
        ArbDbBoxAdapter a = new UsersAdapter();
        a.execute(null, dialog, conAdapter, sql, isShowCode, "", nameField, -1, Setting.isShowImageCard);
        return a;
    }
}
