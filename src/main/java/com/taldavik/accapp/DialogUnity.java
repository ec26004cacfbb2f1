/*
 * Shows a single-choice dialog of a material's units and, once one is picked, reads that unit's
 * price, barcode and factor from Materials. It then either adds the material to the POS bill or
 * rewrites an existing detail row of the bill. showOptionUnity builds the list and hands the
 * picked unit's own number (0 to 4) to setUnity from the click listener, so every database read
 * happens only after the user has chosen. Each step catches its own exceptions and logs them
 * through Global.addError under its own code instead of throwing to the activity.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbMaterials;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbsqlserver.ArbDbCursor;

/**
 * Lets the POS user choose the unit of a material that has more than one. With index -1 the
 * material is added in the chosen unit; otherwise detail row index changes to that unit.
 */
public class DialogUnity {

    //------------------------------------------------------------------------------------------------
    /**
     * unit1..unit5 are the material's units; empty ones are left out of the list, and defUnit (0
     * for unit1) is checked at first.
     */
    public void showOptionUnity(final POS act, final String matGUID, String name, String unit1, String unit2, String unit3,
                                String unit4, String unit5, int defUnit, final int index) {
        //--------------------------------------------------------------------------------------------
        try {
            // Each unit is tested with unit.equals(""), so none of the five may be null; a null
            // unit throws here and is logged as Acc1302. Counting first sizes names and ids
            // exactly to the shown units.
            String[] units = new String[]{unit1, unit2, unit3, unit4, unit5};
            int count = 0;
            for (String unit : units) if (!unit.equals("")) count++;

            // ids keeps each shown unit's own number, so a gap (e.g. no unit 3) does not shift it.
            final String[] names = new String[count];
            final int[] ids = new int[count];
            // checked stays 0 when defUnit points at an empty unit or lies outside 0 to 4, so the
            // first shown unit is preselected then.
            int checked = 0;
            int n = 0;
            for (int i = 0; i < units.length; i++) {
                if (units[i].equals("")) continue;
                // Example: units "pc", "", "box", "", "" with defUnit 2 give names {"pc", "box"},
                // ids {0, 2} and checked 1, so "box" is preselected and picking it passes unit
                // number 2.
                if (i == defUnit) checked = n;
                names[n] = units[i];
                ids[n] = i;
                n++;
            }

            AlertDialog.Builder build = new AlertDialog.Builder(act);
            build.setTitle(name);
            build.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is dismissed before setUnity runs, so it closes even when
                    // setUnity returns early or fails.
                    dialog.dismiss();
                    setUnity(act, matGUID, ids[which], names[which], index);
                }
            });
            // Cancel has no listener, so the bill is left unchanged.
            build.setNegativeButton(act.getLang(R.string.cancel), null);
            build.create().show();
        } catch (Exception ex) {
            Global.addError("Acc1302", ex);
        }
    }

    //------------------------------------------------------------------------------------------------
    /**
     * Reads the unit's factor, barcode and price (price field of the bill, branch price when used),
     * then adds the material or changes the row.
     */
    private void setUnity(POS act, String matGUID, int unityID, String unityName, int index) {
        //--------------------------------------------------------------------------------------------
        try {
            // Unit 1 uses the base columns and unit n+1 the columns ending in n+1. Example:
            // unityID 2 gives suffix "3" and reads the bill's price field with "3" appended,
            // Barcode3 and Unit3Fact. unityID 0 reads the base price and Barcode with the factor
            // fixed at 1.
            String suffix = unityID == 0 ? "" : Integer.toString(unityID + 1);
            String sql = " select " + act.getPriceField() + suffix + " as Price, Barcode" + suffix + " as Barcode, "
                    + (unityID == 0 ? "1" : "Unit" + suffix + "Fact") + " as Fact, CurrencyGUID, CurrencyVal from Materials "
                    + " where GUID = " + Conv.quotedGuid(matGUID);

            double price = 0, fact = 1;
            String barcode = "";
            String currencyGUID = "00000000-0000-0000-0000-000000000000";
            double currencyVal = 1;
            ArbDbCursor cursor = null;
            try {
                cursor = Global.conSync().rawQuery(sql);
                cursor.moveToFirst();
                // When no material has this GUID the method returns without adding or changing
                // anything; the finally block still closes the cursor.
                if (cursor.isAfterLast()) return;
                price = cursor.getDouble("Price");
                barcode = cursor.getStr("Barcode");
                fact = cursor.getDouble("Fact");
                currencyGUID = cursor.getGuid("CurrencyGUID");
                currencyVal = cursor.getDouble("CurrencyVal");
            } finally {
                if (cursor != null) cursor.close();
            }

            // The branch price replaces the Materials price only when price distribution is on and
            // the user's branch GUID is not the zero GUID. The lookup gets the bill's price field
            // id, the unit number and the price just read.
            if (Setting.isUsePriceDistribution && !User.customize.branchGUID.equals("00000000-0000-0000-0000-000000000000"))
                price = ArbDbMaterials.getPriceBranch(matGUID, act.getPriceFieldID(), unityID, price);

            // A new line is added with quantity 1 and the price as read, so the currency exchange
            // below never applies to it.
            if (index == -1) {
                act.addMaterial(matGUID, 1, price, unityID, unityName, barcode, fact, "", false);
                return;
            }

            // The material's own currency and rate are used only here, on a change of an existing
            // row.
            if (ArbDbSetting.isExchangeMaterialsPOS)
                price = Global.getExchangeMaterialsPOS(price, currencyGUID, currencyVal);

            // index must be a valid position in detailsAdapter.rows; otherwise the exception is
            // logged as Acc1303 and the row is left as it was.
            ArbDbClass.MaterialItems row = act.detailsAdapter.rows[index];
            row.unityID = unityID;
            row.unityName = unityName;
            row.fact = fact;
            row.barcode = barcode;
            // The price is divided by the bill's currency value before it is stored. Example: 15
            // with a currency value of 3 stores 5.
            row.price = price / act.getCurrencyVal();
            // VAT is checked again with the POS pattern's flags because the price changed. The
            // bill is then marked changed and the list is redrawn so the new unit shows.
            row.checkCalOldVAT(act.posPatterns.isCalVAT, act.posPatterns.isReadOnlyVAT);
            act.setChangeCard(true);
            act.detailsAdapter.refresh();
        } catch (Exception ex) {
            Global.addError("Acc1303", ex);
        }
    }
}
