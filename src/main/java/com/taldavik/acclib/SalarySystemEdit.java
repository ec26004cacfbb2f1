/*
 * Search field over the SalarySystems table, loaded through Global.con(). The caller supplies the
 * row filter, or the one-argument execute supplies an empty one. openCard and getCardText decide
 * whether the CardSalarySystem screen can be opened and how its entry is labelled. No box adapter
 * is supplied here, so the base class's own adapter is used.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardSalarySystem;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;

public class SalarySystemEdit extends ArbDbSearchEdit
{
    public void execute(ArbDbStyleActivity activity, String whereField)
    {
        tableName = "SalarySystems";
        nameField = Global.getFieldName();
        latinNameField = Global.getFieldLatinName();
        isShowCode = Setting.isShowCode;
        // The parameter shadows the field, so this.whereField stores the caller's filter. No order
        // field is set.
        this.whereField = whereField;
        execute(activity, Global.con(), 0);
    }

    public void execute(ArbDbStyleActivity activity)
    {
        // An empty filter, so every row is eligible.
        execute(activity, "");
    }

    public SalarySystemEdit(Context context)
    {
        super(context);
    }

    public SalarySystemEdit(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SalarySystemEdit(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    @Override
    public Class<?> openCard()
    {
        // Returns null in three cases: the app is in sync mode, the mode is Distribution, or the
        // user lacks the card_salary_system view permission.
        if (!Global.isAppSync())
        {
            if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
            {
                return null;
            }
            else if (!ArbDbUser.isView("card_salary_system"))
            {
                return null;
            }
        }
        else
        {
            return null;
        }
        return CardSalarySystem.class;
    }

    @Override
    public String getCardText()
    {
        return Global.getLang(R.string.calculating_salary_system);
    }


}
