/*
 * Configures an ArbDbSearchEdit over visible rows of the Taxes table, ordered by Ord, and supplies
 * the card screen, card caption and a TaxesAdapter for the result box. execute sets the query
 * fields before calling the base execute with the sync connection.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardTaxes;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class TaxesEdit extends ArbDbSearchEdit {

    public TaxesEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaxesEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TaxesEdit(Context context) {
        super(context);
    }

    public void execute(ArbDbStyleActivity act) {
        tableName = "Taxes";
        // latinNameField is not assigned in this method, so it keeps whatever value it already
        // held.
        nameField = Global.getFieldName();
        isShowCode = Setting.isShowCode;
        orderField = "Ord";
        whereField = "(IsView=1)";
        execute(act, Global.conSync(), 0);
    }

    @Override
    public Class<?> openCard() {
        // CardTaxes.class is offered only outside sync mode and Distribution mode and when the
        // user may view "card_taxes"; null otherwise.
        if (Global.isAppSync())
            return null;

        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
            return null;

        if (!ArbDbUser.isView("card_taxes"))
            return null;
        return CardTaxes.class;
    }

    @Override
    public String getCardText() {
        return Global.getLang(R.string.card_taxes);
    }

    @Override
    public ArbDbBoxAdapter getBoxAdapter(Dialog dialog, ArbDbSQL conAdapter, String sql) {
        ArbDbBoxAdapter a = new TaxesAdapter();
        // The adapter gets rowID -1, an empty field name and Setting.isShowImageCard for images.
        a.execute(null, dialog, conAdapter, sql, isShowCode, "", nameField, -1, Setting.isShowImageCard);
        return a;
    }
}
