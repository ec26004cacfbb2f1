/*
 * Search field over the Printers table, loaded through Global.conSync(). The caller supplies the
 * row filter, or the one-argument execute supplies an empty one. getBoxAdapter supplies a
 * PrintersAdapter for the picker dialog, and openCard gates the CardPrinters screen on a single
 * permission.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardPrinters;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class PrintersEdit extends ArbDbSearchEdit
{
    /**
     * The whereField parameter shadows the field, so this.whereField is needed to store it. Rows
     * are ordered by Ord.
     */
    public void execute(ArbDbStyleActivity activity, String whereField)
    {
        tableName = "Printers";
        nameField = Global.getFieldName();
        latinNameField = Global.getFieldLatinName();
        isShowCode = Setting.isShowCode;
        this.whereField = whereField;
        orderField = "Ord";
        execute(activity, Global.conSync(), 0);
    }

    public void execute(ArbDbStyleActivity activity)
    {
        // An empty filter, so no IsView condition is applied.
        execute(activity, "");
    }

    public PrintersEdit(Context context)
    {
        super(context);
    }

    public PrintersEdit(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PrintersEdit(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    @Override
    public Class<?> openCard()
    {
        // Unlike the other cards in this package, this check ignores sync mode and Distribution
        // mode: only the card_printers view permission decides.
        if (!ArbDbUser.isView("card_printers"))
        {
            return null;
        }
        else
        {
            return CardPrinters.class;
        }
    }

    @Override
    public String getCardText()
    {
        return Global.getLang(R.string.card_printers);
    }

    @Override
    public ArbDbBoxAdapter getBoxAdapter(Dialog dlg, ArbDbSQL con, String select)
    {
        PrintersAdapter adapter = new PrintersAdapter();
        // The adapter gets a null activity, an empty selection and row ID -1, plus the current
        // show-code and image-card settings.
        adapter.execute(null,dlg, con, select, isShowCode,"", nameField,-1,Setting.isShowImageCard);
        return adapter;
    }

}
