/*
 * Configures an ArbDbSearchEdit over the TypeApp table and supplies its card screen and caption.
 * execute queries through Global.con() rather than the sync connection and sets no order or where
 * clause, so those fields keep their current values. getBoxAdapter is not overridden.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardTypeAppointments;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;

public class TypeAppointmentsEdit extends ArbDbSearchEdit {

    public TypeAppointmentsEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypeAppointmentsEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TypeAppointmentsEdit(Context context) {
        super(context);
    }

    public void execute(ArbDbStyleActivity act) {
        tableName = "TypeApp";
        nameField = Global.getFieldName();
        latinNameField = Global.getFieldLatinName();
        isShowCode = Setting.isShowCode;
        execute(act, Global.con(), 0);
    }

    @Override
    public Class<?> openCard() {
        // CardTypeAppointments.class is returned only outside sync mode and Distribution mode and
        // when the user may view "card_type_appointments"; otherwise null.
        if (Global.isAppSync())
            return null;

        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
            return null;

        if (!ArbDbUser.isView("card_type_appointments"))
            return null;
        return CardTypeAppointments.class;
    }

    @Override
    public String getCardText() {
        return Global.getLang(R.string.types_appointments);
    }
}
