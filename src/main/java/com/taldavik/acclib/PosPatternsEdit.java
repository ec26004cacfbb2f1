/*
 * Search field over the PosPatterns table. execute sets the table, name, order and visibility
 * filter, then loads through Global.con(). getBoxAdapter supplies the PosPatternsAdapter shown in
 * the picker dialog. setDefaultReport and getReportGUID narrow results for the signed-in user.
 * setDefaultReport has to run after execute, because execute assigns whereField outright and would
 * overwrite an appended fragment.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Global;
import com.taldavik.accapp.Setting;
import com.taldavik.accapp.User;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class PosPatternsEdit extends ArbDbSearchEdit
{

    /**
     * All table settings are assigned before the base execute call: only rows with IsView=1 are
     * listed, ordered by Ord, and names come from the language-dependent fields Global reports.
     */
    public void execute(ArbDbStyleActivity activity)
    {
        tableName = "PosPatterns";
        nameField = Global.getFieldName();
        latinNameField = Global.getFieldLatinName();
        orderField = "Ord";
        isShowCode = Setting.isShowCode;
        whereField = "(IsView=1)";

        execute(activity, Global.con(), 0);
    }

    public PosPatternsEdit(Context context)
    {
        super(context);
    }

    public PosPatternsEdit(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PosPatternsEdit(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public ArbDbBoxAdapter getBoxAdapter(Dialog dialog, ArbDbSQL con, String query)
    {
        PosPatternsAdapter adapter = new PosPatternsAdapter();
        // The adapter gets a null activity, an empty selection and row ID -1, plus the current
        // show-code and image-card settings.
        adapter.execute(null, dialog, con, query, isShowCode, "", nameField, -1, Setting.isShowImageCard);
        return adapter;
    }

    public void setDefaultReport()
    {
        String str = User.getPosPatternsWhere();
        // The user fragment is appended with no separator, so it must carry its own leading
        // connector. An empty fragment leaves both the filter and the row colors unchanged.
        if (!str.equals(""))
        {
            whereField += str;
            setColorUsers();
        }
    }

    public String getReportGUID(String pos)
    {
        // Admins, and users without the patterns-only option, get no restriction. Otherwise a GUID
        // other than the literal below also returns "". Only when the GUID equals that literal and
        // posListGUID is non-empty does the method add an IN clause on pos.PosPatternsGUID, where
        // pos is the qualifier the caller passes.
        if (!User.isAdmin && User.customize.isShowPatternsOnly)
        {
            if (!getGUID().equals("00000000-0000-0000-0000-000000000000"))
            {
                return "";
            }
            else if (!User.posListGUID.equals(""))
            {
                return " and " + pos + ".PosPatternsGUID in " + User.posListGUID;
            }
        }
        return "";
    }

}
