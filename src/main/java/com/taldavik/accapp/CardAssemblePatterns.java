/*
 * Shows and edits one fixed assemble-pattern record and the two bill patterns it links to, one for
 * goods going in and one for goods going out. onCreate builds the screen and may first run a
 * conversion script when the AssemblePatterns table is empty. It then loads the record joined with
 * its out bill pattern into the fields and keeps both linked GUIDs. The save button writes the
 * name and visibility flag to the assemble row, then writes the same prices and flags to both bill
 * patterns, with names built by getNamer. The In and Out buttons open CardBillsPatterns for the
 * GUIDs kept during loading.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavik.acclib.PriceCostSpinner;
import com.taldavik.acclib.PriceSpinner;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;

public class CardAssemblePatterns extends ArbDbStyleActivity
{

    //============================================
    //-------------- Variables -------------------
    //============================================
    public ArbDBEditText editName;
    public ArbDBEditText editLatinName;
    private PriceSpinner spinnerDefPrice;
    private PriceCostSpinner spinnerDefCostPrice;
    private CheckBox checkUnity;
    private CheckBox checkPrice;
    private CheckBox checkIsView;
    
    /**
     * Both GUIDs keep this initial value unless the load query returns a row, and the In/Out
     * buttons pass whatever value they hold.
     */
    private String patternsInGUID = "00000000-0000-0000-0000-000000000000";
    private String patternsOutGUID = "00000000-0000-0000-0000-000000000000";

    //============================================
    //------------- On Create --------------------
    //============================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assemble_patterns);

        try
        {
            TextView textTitle = findViewById(R.id.textTitle);
            textTitle.setText(R.string.assembly_and_Disassembly);

            //-------------------------------------------------
            Global.setLayoutLang(this, R.id.layout_main);
            Global.setColorLayout(this, R.id.layout_main, true);

            //-------- Apply Title -----------
            textTitle.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
            textTitle.setOnLongClickListener(new ArbDbStyleActivity.processor_click());

            //-------- Apply Close -----------
            ImageView imageMenu = this.findViewById(R.id.imageMenu);
            imageMenu.setOnClickListener(new ArbDbStyleActivity.close_click());

            ImageView imageNew = this.findViewById(R.id.imageNew);
            // The "new" icon is reused as the save action: its listener and image are replaced,
            // and its layout is forced visible.
            imageNew.setOnClickListener(new save_click());
            imageNew.setImageResource(R.drawable.but_save);
            this.findViewById(R.id.layoutNew).setVisibility(View.VISIBLE);

            //-------------------------------------------------
            editName = findViewById(com.dalvevex.arbdatabase.R.id.editName);
            editLatinName = findViewById(com.dalvevex.arbdatabase.R.id.editLatinName);
            spinnerDefPrice = findViewById(R.id.spinnerDefPrice);
            spinnerDefPrice.execute(this, false);
            spinnerDefCostPrice = findViewById(R.id.spinnerDefCostPrice);
            spinnerDefCostPrice.execute(this);
            checkUnity = findViewById(R.id.checkUnity);
            checkPrice = findViewById(R.id.checkPrice);
            checkIsView = findViewById(R.id.checkIsView);
            
            Button buttontIn = findViewById(R.id.buttontIn);
            buttontIn.setOnClickListener(new click_in());
            Button buttontOut = findViewById(R.id.buttontOut);
            buttontOut.setOnClickListener(new click_out());

            //------- Convert manufacture patterns when no assemble patterns exist -------
            if (ArbDbGlobal.con().getCount("AssemblePatterns") == 0)
            {
                // The conversion script is one raw resource, translated by dialect: SQLite2 uses
                // the SQLite conversion, while MySQL and Web both use the MySQL conversion. Any
                // other connection type runs nothing, so the table stays empty.
                if (ArbDbGlobal.typeConnectionMain.type == ArbSQLClass.TypeSQL.SQLite2)
                    ArbDbGlobal.con().executeFile(com.dalvevex.arbdatabase.R.raw.convert_manufacture_to_assemble, ArbSQLClass.ConvertFile.MssqlToSqlite);
                else if (ArbDbGlobal.typeConnectionMain.type == ArbSQLClass.TypeSQL.MySQL)
                    ArbDbGlobal.con().executeFile(com.dalvevex.arbdatabase.R.raw.convert_manufacture_to_assemble, ArbSQLClass.ConvertFile.MssqlToMySQL);
                else if (ArbDbGlobal.typeConnectionMain.type == ArbSQLClass.TypeSQL.Web)
                    ArbDbGlobal.con().executeFile(com.dalvevex.arbdatabase.R.raw.convert_manufacture_to_assemble, ArbSQLClass.ConvertFile.MssqlToMySQL);
            }

            //----------------- Get Data ----------------------
            ArbDbCursor c = null;
            try
            {
                // The inner join is on PatternsOutGUID, so the prices and the unity/price flags
                // shown come from the out bill pattern only. If that bill pattern row is missing,
                // the query returns nothing.
                c = Global.con().rawQuery(" select PatternsInGUID, PatternsOutGUID, AssemblePatterns.Name, AssemblePatterns.LatinName, AssemblePatterns.IsView, BillsPatterns.IsUnity, BillsPatterns.IsPrice, BillsPatterns.DefPrice, BillsPatterns.DefCostPrice from AssemblePatterns   inner join BillsPatterns on BillsPatterns.GUID = AssemblePatterns.PatternsOutGUID  where AssemblePatterns.GUID = '9DC8CE8C-9277-9CD9-B2DD-88FD4D813CF2'");
                c.moveToFirst();

                // On an empty result every field keeps its layout default and the GUID fields keep
                // their initial value.
                if (!c.isAfterLast())
                {
                    editName.setStr(c.getStr("Name"));
                    editLatinName.setStr(c.getStr("LatinName"));

                    spinnerDefPrice.setSelection(c.getInt("DefPrice"));
                    spinnerDefCostPrice.setSelection(c.getInt("DefCostPrice"));
                    checkUnity.setChecked(c.getBool("IsUnity"));
                    checkPrice.setChecked(c.getBool("IsPrice"));
                    checkIsView.setChecked(c.getBool("IsView"));

                    patternsInGUID = c.getGuid("PatternsInGUID");
                    patternsOutGUID = c.getGuid("PatternsOutGUID");
                    
                    //-------- In & Out ------------
                    buttontIn.setText(c.getStr("Name") + ":" + getLang("In"));
                    // The button labels are built from the Name loaded here and are not refreshed
                    // after a save.
                    buttontOut.setText(c.getStr("Name") + ":" + getLang("Out"));
                }
            } finally
            {
                // The cursor is closed even when a read throws; the exception then reaches the
                // outer catch.
                if (c != null) c.close();
            }

            //-------------------------------------------------
            gravityTextView(com.dalvevex.arbdatabase.R.id.layoutCards);
            TextView textTableFields = findViewById(R.id.textTableFields);
            textTableFields.setGravity(Gravity.CENTER);
        } catch (Exception e)
        {
            // Any failure during setup is only logged, so the screen stays open with whatever was
            // filled in before the failure.
            Global.addError("Acc960", e);
        }
    }


    /**
     * Builds the bill-pattern name for the in or out side from the edited names. A Latin name
     * equal to the local name is treated as empty. For example, name "Steel" with Latin "Steel"
     * gives getLang("In") + ":Steel" for both results, while Latin "Iron" gives "In:Iron" as the
     * Latin result. The Latin prefix is the fixed text "In" or "Out", while the local prefix comes
     * from getLang.
     */
    private String getNamer(boolean isIn, boolean isLatinNamer)
    {
        String name = editName.getStr();
        String latinName = editLatinName.getStr();

        if (name.equals(latinName))
            latinName = "";

        String namer;
        String namerLatin;

        if (isIn)
        {
            namer = getLang("In") + ":" + name;

            if (latinName.equals(""))
                namerLatin = namer;
            else
                namerLatin = "In:" + latinName;
        } else
        {
            namer = getLang("Out") + ":" + name;

            if (latinName.equals(""))
                namerLatin = namer;
            else
                namerLatin = "Out:" + latinName;
        }

        if (isLatinNamer)
            return namerLatin;
        else
            return namer;
    }


    //============================================
    //------------ save on Click -----------------
    //============================================
    public class save_click implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                // Both indexes are read once and reused for the in and out bill-pattern updates,
                // so both patterns get the same defaults.
                int defPrice = spinnerDefPrice.getIndex();
                int defCostPrice = spinnerDefCostPrice.getIndex();

                // The three updates run one after another. If a later one throws, the earlier ones
                // stay applied and control passes to the catch below.
                ArbDbStatement s = Global.con().compileStatement(" update AssemblePatterns set  Name = ?, LatinName = ?, IsView = ?, ModifiedDate = ?, UserGUID = ?  where GUID = ? ");
                s.bindStr(1, editName.getStr());
                s.bindStr(2, editLatinName.getStr());
                s.bindBool(3, checkIsView.isChecked());
                s.bindDateTime(4, Global.getDateTimeNow());
                s.bindGuid(5, Global.userGUID);
                // This is the same fixed GUID used by the load query in onCreate.
                s.bindGuid(6, "9DC8CE8C-9277-9CD9-B2DD-88FD4D813CF2");
                s.executeUpdate();

                //----------- PatternsIn --------------------
                s = Global.con().compileStatement(" update BillsPatterns set  " +
                        "Name = ?, " +
                        "LatinName = ?, " +
                        "DefPrice = ?, " +
                        "DefCostPrice = ?, " +
                        "IsUnity = ?, " +
                        "IsPrice = ?, " +
                        "IsView = ?, " +
                        "ModifiedDate = ?, " +
                        "UserGUID = ? " +
                        " where GUID in (select PatternsInGUID from AssemblePatterns where GUID = ?) ");

                // The in pattern gets the In-prefixed names; the out pattern below gets the
                // Out-prefixed ones.
                s.bindStr(1, getNamer(true, false));
                s.bindStr(2, getNamer(true, true));

                s.bindInt(3, defPrice);
                s.bindInt(4, defCostPrice);

                s.bindBool(5, checkUnity.isChecked());
                s.bindBool(6, checkPrice.isChecked());
                // The single IsView checkbox is written to the assemble row and to both bill
                // patterns.
                s.bindBool(7, checkIsView.isChecked());
                // getDateTimeNow is called separately for each statement, so the three
                // ModifiedDate values can differ slightly.
                s.bindDateTime(8, Global.getDateTimeNow());
                s.bindGuid(9, Global.userGUID);
                s.bindGuid(10, "9DC8CE8C-9277-9CD9-B2DD-88FD4D813CF2");
                s.executeUpdate();

                //----------- PatternsOut --------------------
                s = Global.con().compileStatement(" update BillsPatterns set  " +
                        "Name = ?, " +
                        "LatinName = ?, " +
                        "DefPrice = ?, " +
                        "DefCostPrice = ?, " +
                        "IsUnity = ?, " +
                        "IsPrice = ?, " +
                        "IsView = ?, " +
                        "ModifiedDate = ?, " +
                        "UserGUID = ? " +
                        " where GUID in (select PatternsOutGUID from AssemblePatterns where GUID = ?) ");

                // The names here come from the current edit fields, not from the values loaded in
                // onCreate.
                s.bindStr(1, getNamer(false, false));
                s.bindStr(2, getNamer(false, true));

                s.bindInt(3, defPrice);
                s.bindInt(4, defCostPrice);

                s.bindBool(5, checkUnity.isChecked());
                s.bindBool(6, checkPrice.isChecked());
                s.bindBool(7, checkIsView.isChecked());
                s.bindDateTime(8, Global.getDateTimeNow());
                s.bindGuid(9, Global.userGUID);
                s.bindGuid(10, "9DC8CE8C-9277-9CD9-B2DD-88FD4D813CF2");
                s.executeUpdate();

                // The success message is shown only after all three updates return without
                // throwing.
                showMes(R.string.meg_save_successfully);
            }
            catch (Exception e)
            {
                ArbDbGlobal.addError("DB239", e);
            }
        }
    }

    /**
     * Opens the bill-pattern card for the in side, passing the GUID kept during loading as the
     * "GUID" extra.
     */
    private class click_in  implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            try {
                Intent intent = new Intent(CardAssemblePatterns.this, CardBillsPatterns.class);
                intent.putExtra("GUID", patternsInGUID);
                startActivity(intent);
            } catch (Exception e)
            {
                Global.addError("Acc643", e);
            }
        }
    }

    /**
     * Opens the bill-pattern card for the out side in the same way, using the out GUID.
     */
    private class click_out implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            try {
                Intent intent = new Intent(CardAssemblePatterns.this, CardBillsPatterns.class);
                intent.putExtra("GUID", patternsOutGUID);
                startActivity(intent);
            } catch (Exception e)
            {
                // This reuses the same error code as click_in, so the log entry alone does not
                // show which button failed.
                Global.addError("Acc643", e);
            }
        }
    }
}
