/*
 * Spinner that lists the predefined currency cards and writes the chosen one over the default row
 * of the Currency table. execute must run before getCurrencyCard or save, since both read the
 * adapter it creates. After writing, save reloads the cached database information so the rest of
 * the app shows the new currency.
 */
package com.dalvevex.arbdatabase;

import android.content.Context;
import android.util.AttributeSet;

import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbstandard.ArbCompatSpinner;

/**
 * Spinner over the predefined currencies of ArbDbCurrencySetupSpinnerAdapter; save() makes the
 * chosen one the default currency of the open database.
 */
public class ArbDbCurrencySetupSpinner extends ArbCompatSpinner {
    /**
     * Created by execute; its rows array is indexed directly by the spinner position.
     */
    public ArbDbCurrencySetupSpinnerAdapter adapter;

    public ArbDbCurrencySetupSpinner(Context context) {
        super(context);
    }

    public ArbDbCurrencySetupSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //------------------------------------------------------------------------------------------------
    public void execute(ArbDbStyleActivity act) {
        //--------------------------------------------------------------------------------------------
        try {
            adapter = new ArbDbCurrencySetupSpinnerAdapter(act);
            setAdapter(adapter);
        } catch (Exception e) {
            ArbDbGlobal.addError("DB600", e);
        }
    }
    //------------------------------------------------------------------------------------------------
    public ArbDbClass.CurrencyCard getCurrencyCard() {
        //--------------------------------------------------------------------------------------------
        return adapter.rows[getSelectedItemPosition()];
    }
    //------------------------------------------------------------------------------------------------
    public void save() {
        //--------------------------------------------------------------------------------------------
        try {
            // The selected position indexes adapter.rows directly, so a selection must exist when
            // save is called.
            ArbDbClass.CurrencyCard card = getCurrencyCard();

            // As in the currency card, a right-to-left language takes the Arabic names (held in
            // LatinName) as the main names.
            String name = card.Name;
            String latinName = card.LatinName;
            String partName = card.PartName;
            String partLatinName = card.PartLatinName;
            // Example: in a right-to-left layout the Name column is written from card.LatinName
            // and LatinName from card.Name, and the two part names swap the same way.
            if (ArbDbGlobal.isRightLayout()) {
                name = card.LatinName;
                latinName = card.Name;
                partName = card.PartLatinName;
                partLatinName = card.PartName;
            }

            // Only rows flagged IsDef are changed; if more than one row carried the flag, each
            // would take the same values.
            ArbDbStatement stmt = ArbDbGlobal.con().compileStatement(
                    " update Currency set Code = ?, Name = ?, LatinName = ?, PartName = ?, PartLatinName = ?, PartPrecision = ? where IsDef = ? ");
            stmt.bindStr(1, card.Code);
            stmt.bindStr(2, name);
            stmt.bindStr(3, latinName);
            stmt.bindStr(4, partName);
            stmt.bindStr(5, partLatinName);
            stmt.bindDouble(6, card.PartPrecision);
            stmt.bindBool(7, true);
            stmt.executeUpdate();

            // The cached default currency shown across the app follows the new row.
            ArbDbGlobal.reloadInfoDatabase1(ArbDbGlobal.con());
        } catch (Exception e) {
            // The update runs before the reload, so if the update throws, the cached information
            // stays as it was.
            ArbDbGlobal.addError("DB601", e);
        }
    }
}
