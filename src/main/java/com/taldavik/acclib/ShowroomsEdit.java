/*
 * Search field over the Showrooms table, loaded through Global.conSync(). execute configures it,
 * and getBoxAdapter supplies a ShowroomsAdapter for the picker dialog. openCard and getCardText
 * decide whether the CardShowrooms screen can be opened and how its entry is labelled.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardShowrooms;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class ShowroomsEdit extends ArbDbSearchEdit
{

    public void execute(ArbDbStyleActivity activity)
    {
        tableName = "Showrooms";
        nameField = Global.getFieldName();
        latinNameField = Global.getFieldLatinName();
        isShowCode = Setting.isShowCode;
        // Only rows with IsView=1 are listed. No order field is set.
        whereField = "(IsView=1)";
        execute(activity, Global.conSync(), 0);
    }

    public ShowroomsEdit(Context context)
    {
        super(context);
    }

    public ShowroomsEdit(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ShowroomsEdit(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    @Override
    public Class<?> openCard()
    {
        // Returns null in three cases: the app is in sync mode, the mode is Distribution, or the
        // user lacks the card_showrooms view permission. CardShowrooms is returned only when none
        // of these holds.
        if (!Global.isAppSync())
        {
            if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
            {
                return null;
            }
            else if (!ArbDbUser.isView("card_showrooms"))
            {
                return null;
            }
        }
        else
        {
            return null;
        }
        return CardShowrooms.class;
    }

    @Override
    public String getCardText()
    {
        return Global.getLang(R.string.card_showrooms);
    }

    @Override
    public ArbDbBoxAdapter getBoxAdapter(Dialog dlg, ArbDbSQL con, String select)
    {
        ShowroomsAdapter adapter = new ShowroomsAdapter();
        // The adapter gets a null activity, an empty selection and row ID -1, plus the current
        // show-code and image-card settings.
        adapter.execute(null, dlg, con, select, isShowCode,"", nameField, -1, Setting.isShowImageCard);
        return adapter;
    }


}
