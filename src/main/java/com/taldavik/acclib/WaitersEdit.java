/*
 * Search field for picking waiters from the Hosts table, built on ArbDbSearchEdit. execute fills
 * the base class's table, field and filter settings and then hands over to the base execute with
 * the sync connection. openCard, getCardText and getBoxAdapter supply the card screen, its title
 * and the list adapter used by the search dialog.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardWaiters;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class WaitersEdit extends ArbDbSearchEdit {

    public WaitersEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaitersEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WaitersEdit(Context context) {
        super(context);
    }

    //*************************************************************************
    public void execute(ArbDbStyleActivity styleActivity) {
        tableName = "Hosts";
        nameField = Global.getFieldName();
        latinNameField = Global.getFieldLatinName();
        isShowCode = Setting.isShowCode;

        // Phone becomes a search field and the notes field only when at least one Hosts row has a
        // non-empty Phone; otherwise the base settings for those fields are left as they are.
        if (Global.conSync().getCount("Hosts", "Phone <> ''") > 0) {
            searchField1 = "Phone";
            notesField = "Phone";
        }

        // Only rows with IsView equal to 1 are offered.
        whereField = "(IsView=1)";

        // The settings above must already be assigned when this base execute runs.
        execute(styleActivity, Global.conSync(), 0);
    }

    //*************************************************************************
    public Class<?> openCard() {
        // Returns no card class in sync mode or Distribution mode, or when the user lacks view
        // rights for card_waiters. Otherwise it returns CardWaiters.
        if (!Global.isAppSync() && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Distribution) {
            if (!ArbDbUser.isView("card_waiters")) return null;
            return CardWaiters.class;
        } else return null;
    }

    //*************************************************************************
    public String getCardText() {
        return Global.getLang(R.string.card_waiters);
    }

    //*************************************************************************
    public ArbDbBoxAdapter getBoxAdapter(Dialog dlgSearch, ArbDbSQL conBox, String where) {
        // The adapter gets the caller's dialog, connection and filter, plus this field's code and
        // name settings and the image-card setting.
        WaitersAdapter adapterWaiter = new WaitersAdapter();
        adapterWaiter.execute(null, dlgSearch, conBox,
                where,
                isShowCode,
                "",
                nameField,
                -1,
                Setting.isShowImageCard);
        return adapterWaiter;
    }
}
