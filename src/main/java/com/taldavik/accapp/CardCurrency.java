/*
 * Edits one record of the "Currency" table. Choosing a preset in the currency spinner fills the
 * name, code and part fields, but a background thread clears isDefCurrencyStart only after two
 * seconds, so selections fired during setup are ignored. getRecordFiled locks the value field for
 * one fixed GUID. That locked state then shows the message label and makes clickDeleteRow refuse
 * deletion. Saving binds the four extra columns in the order setStartFields declares them, after
 * isCheckBeforeAddModified has rejected an empty part name, a zero precision or a zero value.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbCurrencySetupSpinner;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardCurrency extends ArbDbCardGeneral {
    private ArbDBEditText editPartName;
    private ArbDBEditText editPartLatinName;
    private ArbDBEditText editPartPrecision;
    private ArbDBEditText editCurrencyVal;
    private ArbDbCurrencySetupSpinner spinnerCurrencySetup;
    private TextView textMesDef;

    @Override
    public void loadCreate() {
        setContentView(R.layout.card_currency);
        startSetting();
    }

    // Ignores spinner selections fired while the card is still being set up
    private boolean isDefCurrencyStart = true;

    @Override
    public void startSetting() {
        try {
            TextView tv = findViewById(R.id.textTitle);
            tv.setText(getLang(R.string.card_currencies));

            tableName = "Currency";
            // Four dependent tables are registered, each linked to this record through its
            // CurrencyGUID column.
            deleteTable = new ArbDbSearchActivity.DeleteTables[4];
            addDeleteTable(0, "EntryBonds", "CurrencyGUID");
            addDeleteTable(1, "Bills", "CurrencyGUID");
            addDeleteTable(2, "Bonds", "CurrencyGUID");
            addDeleteTable(3, "EntryBondsItems", "CurrencyGUID");

            openPower("card_currencies", false, false);
            isImageCard = false;
            isColorCard = false;
            isOrderCard = false;

            editPartName = (ArbDBEditText) findViewById(R.id.editPartName);
            editPartLatinName = (ArbDBEditText) findViewById(R.id.editPartLatinName);
            editPartPrecision = (ArbDBEditText) findViewById(R.id.editPartPrecision);
            editCurrencyVal = (ArbDBEditText) findViewById(R.id.editCurrencyVal);
            textMesDef = (TextView) findViewById(R.id.textMesDef);
            spinnerCurrencySetup = (ArbDbCurrencySetupSpinner) findViewById(com.dalvevex.arbdatabase.R.id.spinnerCurrencySetup);
            spinnerCurrencySetup.execute(this);

            if (!Setting.isShowLatinName) {
                View rawPartLatinName = findViewById(R.id.layoutPartLatinName);
                rawPartLatinName.setVisibility(View.GONE);
            }

            spinnerCurrencySetup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    changeCurrencySetup();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

        } catch (Exception e) {
            Global.addError("Acc1064", e);
        }

        super.startSetting();

        // This styling runs after the base setup and outside the try, so an exception here is not
        // caught by the handler above.
        textMesDef.setGravity(Gravity.CENTER);
        textMesDef.setTypeface(null, Typeface.BOLD);
        textMesDef.setTextColor(Color.BLUE);

        // Any spinner selection within the first 2000 ms returns early in changeCurrencySetup,
        // including the selection fired when the spinner is first populated.
        new Thread() {
            public void run() {
                Global.sleepThread(2000);
                isDefCurrencyStart = false;
            }// end run
        }.start();
    }

    public void changeCurrencySetup() {
        if (isDefCurrencyStart) return;

        try {
            ArbDbClass.CurrencyCard currencyCard = spinnerCurrencySetup.getCurrencyCard();

            // In a right-to-left layout the preset's latin and native names are swapped: editName
            // gets LatinName and editLatinName gets Name, and likewise for the part names.
            if (Global.isRightLayout()) {
                editName.setText(currencyCard.LatinName);
                editLatinName.setText(currencyCard.Name);
                editPartName.setText(currencyCard.PartLatinName);
                editPartLatinName.setText(currencyCard.PartName);
            } else {
                editName.setText(currencyCard.Name);
                editLatinName.setText(currencyCard.LatinName);
                editPartName.setText(currencyCard.PartName);
                editPartLatinName.setText(currencyCard.PartLatinName);
            }

            editCode.setText(currencyCard.Code);
            // The preset's precision is shown as text. It is read back later through getDouble,
            // and a value of 0 would fail the save check.
            editPartPrecision.setText(String.valueOf(currencyCard.PartPrecision));
        } catch (Exception e) {
            Global.addError("Acc1081", e);
        }
    }

    @Override
    public void setStartFields() {
        try {
            addField("PartName", TTypeField.String);
            addField("PartLatinName", TTypeField.String);
            addField("PartPrecision", TTypeField.Price);
            addField("CurrencyVal", TTypeField.Price);
        } catch (Exception e) {
            Global.addError("Acc540", e);
        }
    }

    @Override
    public void clearRow(boolean toEmpty) {
        super.clearRow(toEmpty);
        try {
            editPartName.setText("");
            editPartLatinName.setText("");
            // A cleared card starts with a part precision of 100, which passes the non-zero check
            // in isCheckBeforeAddModified.
            editPartPrecision.setText("100");
            editCurrencyVal.setText("");
            // Re-enabled here so that a new record entered after viewing the locked record is
            // editable and can be deleted.
            editCurrencyVal.setEnabled(true);
            textMesDef.setVisibility(View.GONE);

        } catch (Exception e) {
            Global.addError("Acc183", e);
        }
    }

    @Override
    public void getRecordFiled(ArbDbCursor recordSet) {
        try {
            editPartName.setText(recordSet.getStr("PartName"));
            editPartLatinName.setText(recordSet.getStr("PartLatinName"));
            editPartPrecision.setPrice(recordSet.getDouble("PartPrecision"));
            editCurrencyVal.setPrice(recordSet.getDouble("CurrencyVal"));

            // The default currency keeps its value fixed
            editCurrencyVal.setEnabled(!"9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9".equals(recordSet.getGuid("GUID")));

            // The label is visible exactly when the value field is locked, so it is tied to the
            // same GUID test.
            if (!editCurrencyVal.isEnabled())
                textMesDef.setVisibility(View.VISIBLE);
            else
                textMesDef.setVisibility(View.GONE);
        } catch (Exception e) {
            Global.addError("Acc1050", e);
        }
    }

    @Override
    public int addAndModifiedRowFiled(ArbDbStatement sql, int col) {
        try {
            String partLatinName = editPartLatinName.getStr().trim();
            // A blank part latin name falls back to the trimmed part name, so "" with part name
            // "cent" stores "cent" in both columns.
            if (partLatinName.equals("")) partLatinName = editPartName.getStr().trim();

            sql.bindStr(++col, editPartName.getStr().trim());
            sql.bindStr(++col, partLatinName);
            sql.bindDouble(++col, editPartPrecision.getDouble());
            sql.bindDouble(++col, editCurrencyVal.getDouble());
        } catch (Exception e) {
            Global.addError("Acc578", e);
        }
        return col;
    }

    @Override
    public boolean isCheckBeforeAddModified() {
        try {
            // The untrimmed text is tested here, so only a truly empty part name is rejected.
            String val = editPartName.getStr();
            if (val.equals("")) {
                Global.showMes(R.string.meg_check_portion);
                return false;
            }
            // Each failed check shows its own message and returns false without calling the base
            // check. If an exception is thrown, it is logged and the base check decides.
            if (editPartPrecision.getDouble() == 0) {
                Global.showMes(R.string.meg_check_precision);
                return false;
            }
            if (editCurrencyVal.getDouble() == 0) {
                Global.showMes(R.string.meg_check_tie);
                return false;
            }
        } catch (Exception e) {
            Global.addError("Acc945", e);
        }
        return super.isCheckBeforeAddModified();
    }

    @Override
    public void clickDeleteRow() {
        // A disabled value field marks the locked record from getRecordFiled, so that record only
        // gets a message and is never passed to the base delete.
        if (!editCurrencyVal.isEnabled())
            Global.showMes(R.string.meg_default_currency_deleted);
        else
            super.clickDeleteRow();
    }
}
