/*
 * Lists deleted entries from the recycle-bin report and lets the user restore one. After the base
 * reload, endReloadAdapter sums and reformats the debit and credit columns, copies each row's
 * entry GUID into its sourcePreview slot and writes both totals into the footer. The row action
 * asks for confirmation in showFieldCustomize. Only the positive button calls showFieldCustomize2,
 * which clears the recycle-bin flag on the linked bond, bill and entry and then opens the editor
 * that fits the restored document.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbstandard.ArbConvert;

public class DeletedBondPreview extends ReportPreview {

    @Override
    public void endReloadAdapter(PreviewAdapter a) {
        // The base reload runs first, so a.Row and a.sourcePreview are already filled when this
        // method rewrites them.
        super.endReloadAdapter(a);
        double sumDebit = 0, sumCredit = 0;
        double valDebit, valCredit;
        try {
            // Row is indexed column first, so Row[0].length is the row count. Columns 4 and 5 are
            // Debit and Credit and column 10 is the hidden EntryBondGUID, in the order
            // DeletedBondReport.reloadColumn declares.
            for (int i = 0; i < a.Row[0].length; i++) {
                // Each cell is parsed before it is overwritten with formatted text, so the totals
                // add raw values; cells "100" and "50.5" give sumDebit 150.5.
                valDebit = ArbConvert.StrToDouble(a.Row[4][i]);
                valCredit = ArbConvert.StrToDouble(a.Row[5][i]);
                sumDebit = sumDebit + valDebit;
                sumCredit = sumCredit + valCredit;
                a.Row[4][i] = ArbDbFormat.price(valDebit);
                a.Row[5][i] = ArbDbFormat.price(valCredit);

                // Both GUIDs get the entry GUID, so the row's actions work from the entry rather
                // than from the bond or bill.
                a.sourcePreview[i].enterGUID = a.Row[10][i];
                a.sourcePreview[i].fieldCustomizeGUID = a.Row[10][i];
            }
            // Footer slots 0 and 1 are set only after the whole loop succeeds; an exception in any
            // row skips to the catch and leaves the footers unchanged.
            setFooter(0, getLang(R.string.total_debit) + ": " + ArbDbFormat.price(sumDebit, true));
            setFooter(1, getLang(R.string.total_credit) + ": " + ArbDbFormat.price(sumCredit, true));
        } catch (Exception e) {
            Global.addError("Acc472", e);
        }
    }

    @Override
    public String getFieldCustomizeText() {
        return getLang(R.string.recover_bond);
    }

    @Override
    public void showFieldCustomize(final String entryGUID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getLang(R.string.mes_do_want_recover_bond));
        // The dialog is not cancelable, so the user must pick a button; the negative handler does
        // nothing and just closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showFieldCustomize2(entryGUID);
            }
        });
        builder.setNegativeButton(getLang(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    // Restores the bond, bill and entry from the recycle bin, then opens the restored document.
    public void showFieldCustomize2(String entryGUID) {
        // Each GUID starts at the all-zero value and is replaced only when its query finds a row,
        // so the checks at the end tell which documents were linked to the entry.
        try {
            String bondGUID = "00000000-0000-0000-0000-000000000000";
            String bondPatternGUID = "00000000-0000-0000-0000-000000000000";
            String billGUID = "00000000-0000-0000-0000-000000000000";
            String billPatternGUID = "00000000-0000-0000-0000-000000000000";
            int bondType = 0;
            ArbDbCursor c;
            ArbDbStatement s;
            Intent intent;
            String sql = " select Bonds.GUID, Bonds.BondsPatternsGUID, BondsPatterns.Type from Bonds  ";
            sql = sql + "inner join BondsPatterns on BondsPatterns.GUID = Bonds.BondsPatternsGUID where Bonds.EntryGUID = '" + entryGUID + "'";
            c = Global.con().rawQuery(sql);
            // Only the first matching row is read; the pattern Type is kept to choose the editor
            // screen at the end.
            c.moveToFirst();
            if (!c.isAfterLast()) {
                bondType = c.getInt("Type");
                bondPatternGUID = c.getGuid("BondsPatternsGUID");
                bondGUID = c.getGuid("GUID");

                // The bond is updated by its own GUID with the current device, time and user.
                sql = " update Bonds set ";
                sql = sql + " IsRecycleBin = ?, ";
                sql = sql + " DeviceSave = ?, ";
                sql = sql + " ModifiedDate = ?, ";
                sql = sql + " UserGUID = ? ";
                sql = sql + " where GUID = ? ";
                s = Global.con().compileStatement(sql);
                s.bindBool(1, false);
                s.bindInt(2, Global.getDeviceSave());
                s.bindDateTime(3, Global.getDateTimeNow());
                s.bindGuid(4, Global.userGUID);
                s.bindGuid(5, bondGUID);
                s.executeUpdate();
            }

            // Bills are looked up the same way, so an entry may have a bond, a bill, neither or
            // both.
            sql = " select GUID, BillsPatternsGUID from Bills where EntryGUID = '" + entryGUID + "'";
            c = Global.con().rawQuery(sql);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                billPatternGUID = c.getGuid("BillsPatternsGUID");
                billGUID = c.getGuid("GUID");

                sql = " update Bills set ";
                sql = sql + " IsRecycleBin = ?, ";
                sql = sql + " DeviceSave = ?, ";
                sql = sql + " ModifiedDate = ?, ";
                sql = sql + " UserGUID = ? ";
                sql = sql + " where GUID = ? ";
                s = Global.con().compileStatement(sql);
                s.bindBool(1, false);
                s.bindInt(2, Global.getDeviceSave());
                s.bindDateTime(3, Global.getDateTimeNow());
                s.bindGuid(4, Global.userGUID);
                s.bindGuid(5, billGUID);
                s.executeUpdate();
            }

            // The entry itself is always restored, even when no bond or bill matched.
            sql = " update EntryBonds set ";
            sql = sql + " IsRecycleBin = ?, ";
            sql = sql + " ModifiedDate = ?, ";
            sql = sql + " UserGUID = ? ";
            sql = sql + " where GUID = ? ";
            s = Global.con().compileStatement(sql);
            s.bindBool(1, false);
            s.bindDateTime(2, Global.getDateTimeNow());
            s.bindGuid(3, Global.userGUID);
            s.bindGuid(4, entryGUID);
            s.executeUpdate();
            
            // The bill test comes first, so an entry linked to both a bill and a bond opens the
            // bill editor.
            if (!billPatternGUID.equals("00000000-0000-0000-0000-000000000000")) {
                intent = new Intent(this, Bills.class);
                intent.putExtra("GUID", billGUID);
                intent.putExtra("PatternsGUID", billPatternGUID);
                startActivity(intent);
            }
            else if (!bondPatternGUID.equals("00000000-0000-0000-0000-000000000000")) {
                // Pattern Type 0 opens BondsSmart and any other Type opens Bonds, both with the
                // bond and pattern GUIDs.
                if (bondType == 0) {
                    intent = new Intent(DeletedBondPreview.this, BondsSmart.class);
                    intent.putExtra("GUID", bondGUID);
                    intent.putExtra("PatternsGUID", bondPatternGUID);
                    startActivity(intent);
                }
                else {
                    intent = new Intent(DeletedBondPreview.this, Bonds.class);
                    intent.putExtra("GUID", bondGUID);
                    intent.putExtra("PatternsGUID", bondPatternGUID);
                    startActivity(intent);
                }
            }
            else {
                // With neither a bill nor a bond found, the bare entry opens in EntryBonds with
                // type 0.
                intent = new Intent(DeletedBondPreview.this, EntryBonds.class);
                intent.putExtra("GUID", entryGUID);
                intent.putExtra("type", 0);
                startActivity(intent);
            }
        } catch (Exception e) {
            Global.addError("Acc472", e);
        }
    }

}
