/*
 * Opens a screen for one bond pattern, chosen by the "PatternsGUID" intent extra. It reads that
 * pattern's row from BondsPatterns into bondsPatterns and then switches off flags that the current
 * settings, demo mode or a missing default VAT account do not allow. It then restricts the
 * inherited table, search and numbering to that pattern. Each time a record is loaded, it looks up
 * the linked EntryBonds row so the origin button can show that entry's number and open it.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class Bonds extends BondsGeneral {
    /**
     * GUID of the EntryBonds row linked to the shown bond, written by getStateSource and read by
     * clickOrigin; clickOrigin does nothing while it still equals this initial value.
     */
    private String entryGUID = "00000000-0000-0000-0000-000000000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Picks the landscape or portrait layout, which must define every view id used below.
            if (getOrientation() == ArbDbStyleActivity.OrientationScreen.LANDSCAPE) {
                setContentView(R.layout.bonds_landscape);
            } else {
                setContentView(R.layout.bonds_portrait);
            }

            // getExtras() returns null when the intent has no extras; the NullPointerException
            // then lands in the outer catch and closes the screen.
            bondPatternsGUID = getIntent().getExtras().getString("PatternsGUID");
            // escapeQuotes doubles single quotes so the GUID cannot end the SQL literal early.
            String sql = " select * from BondsPatterns where GUID = '" + escapeQuotes(bondPatternsGUID) + "' ";
            ArbDbCursor cursor = null;
            try {
                cursor = Global.conSync().rawQuery(sql);
                cursor.moveToFirst();

                // An unknown pattern GUID gives no row, so the screen is closed; the return still
                // passes through the finally block, which closes the cursor.
                if (cursor.isAfterLast()) {
                    errorSettingClose();
                    return;
                } else {
                    // The name comes from the column whose name Global.getFieldName() returns, not
                    // from a fixed column.
                    bondsPatterns.bondName = cursor.getStr(Global.getFieldName());
                    bondsPatterns.isFieldDebit = cursor.getBool("IsFieldDebit");
                    bondsPatterns.isFieldCredit = cursor.getBool("IsFieldCredit");
                    bondsPatterns.isFieldNotes = cursor.getBool("IsFieldNotes");

                    bondsPatterns.isCostCenter = cursor.getBool("IsCostCenter");
                    bondsPatterns.isCostAccBoth = cursor.getBool("IsCostAccBoth");
                    bondsPatterns.isFieldVATValue = cursor.getBool("IsFieldVATValue");
                    bondsPatterns.isFieldVATRate = cursor.getBool("IsFieldVATRate");
                    bondsPatterns.isCalVAT = cursor.getBool("IsCalVAT");

                    bondsPatterns.isReadOnlyVAT = cursor.getBool("IsReadOnlyVAT");
                    bondsPatterns.defVatAccGUID = cursor.getGuid("DefVatAccGUID");
                    bondsPatterns.isShowNumberRegester = cursor.getBool("IsShowNumberRegester");
                    bondsPatterns.isFieldCurrency = cursor.getBool("IsFieldCurrency");
                    bondsPatterns.isFieldTie = cursor.getBool("IsFieldTie");

                    bondsPatterns.isFieldEquivalent = cursor.getBool("IsFieldEquivalent");
                    bondsPatterns.isEntryEachItem = cursor.getBool("IsEntryEachItem");
                    bondsPatterns.isMandatoryNumberRegester = cursor.getBool("IsMandatoryNumberRegester");
                    bondsPatterns.isAutoPostingAccounts = cursor.getBool("IsAutoPostingAccounts");
                    bondsPatterns.isDeleteFinal = cursor.getBool("IsDeleteFinal");

                    bondsPatterns.isNotChangeAccount = cursor.getBool("IsNotChangeAccount");
                    bondsPatterns.accountDef = cursor.getGuid("DefAccGUID");
                    bondsPatterns.accFaceGUID = cursor.getGuid("DefAccFaceGUID");
                    bondsPatterns.typeBond = cursor.getInt("Type");

                    // Colours are stored as hex strings produced by Global.getColorHex.
                    bondsPatterns.color1 = Global.getColorHex(cursor.getColor("Color1"));
                    bondsPatterns.color2 = Global.getColorHex(cursor.getColor("Color2"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The print model is read per pattern; setModelPrintBill in BondsBase toggles it and
            // writes it back under the same GUID.
            modelPrintBond = Setting.getModelPrint(bondPatternsGUID, 0);

            // Each of these overrides only sets flags to false, so settings can narrow what the
            // pattern allows but never widen it.
            if (!Setting.isActiveDeleteFinal()) {
                bondsPatterns.isDeleteFinal = false;
            }
            if (ArbDbSecurity.isDemo()) {
                bondsPatterns.isShowNumberRegester = false;
            }
            // By De Morgan this is true only when accFaceGUID is not the all-zero GUID and at
            // least one Accounts row has it as ParentGuid; for example, three child accounts give
            // a count of 3, so isParentAcc becomes true.
            if (!(bondsPatterns.accFaceGUID.equals("00000000-0000-0000-0000-000000000000") || (Global.conSync().getCount("Accounts", "ParentGuid = '" + bondsPatterns.accFaceGUID + "'") <= 0))) {
                isParentAcc = true;
            }

            // Without a default VAT account, the VAT value, rate and calculation are all turned
            // off together.
            if (bondsPatterns.defVatAccGUID.equals("00000000-0000-0000-0000-000000000000")) {
                bondsPatterns.isFieldVATValue = false;
                bondsPatterns.isFieldVATRate = false;
                bondsPatterns.isCalVAT = false;
            }

            if (!Setting.isPartCurrency()) {
                bondsPatterns.isFieldCurrency = false;
                bondsPatterns.isFieldTie = false;
                bondsPatterns.isFieldEquivalent = false;
            }

            if (!Setting.isPartCost()) {
                bondsPatterns.isCostCenter = false;
            }

            // Runs after the overrides, so startSetting and startChangeCard see the adjusted
            // flags.
            titleText = bondsPatterns.bondName;
            startSetting();

            // Copies the already adjusted flag, which is false whenever isActiveDeleteFinal() is
            // off.
            isDeleteFinal = bondsPatterns.isDeleteFinal;

            startChangeCard();

            gravityLayoutView(R.id.layoutTitleMain);
            gravityLayoutView(R.id.layoutTitleItems);

            // When the user's power for saving is Block, the save bar is hidden.
            if (PowerSave() == ArbDbClass.TypeFieldUser.Block) {
                findViewById(R.id.layoutSave).setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any failure during setup is logged under Acc211, and the screen is closed.
            Global.addError("Acc211", e);
            errorSettingClose();
        }
    }

    @Override
    public void startSetting() {
        // whereNumberField limits numbering to this pattern, including recycled rows; whereField
        // also excludes rows with IsRecycleBin set, and BondsBase.getwhereAdapter returns it for
        // searches.
        tableName = "Bonds";

        whereNumberField = " (BondsPatternsGUID = '" + escapeQuotes(bondPatternsGUID) + "') ";
        whereField = " (BondsPatternsGUID = '" + escapeQuotes(bondPatternsGUID) + "') and (IsRecycleBin = 0) ";

        // False makes BondsBase soft-delete through deleteNotFinalBond and include NumberRegester
        // in searches.
        isEntryBonds = false;

        openPower(bondPatternsGUID, true, false);

        super.startSetting();
    }

    /**
     * Doubles every single quote, so a'b becomes a''b; null passes through unchanged.
     */
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void clearRow() {
        super.clearRow();

        // Hides the origin button and passes the all-zero GUID to changeBalance, which hides the
        // balance text when balance printing is on.
        findViewById(R.id.layoutOrigin).setVisibility(View.GONE);
        changeBalance("00000000-0000-0000-0000-000000000000");
    }

    @Override
    public void getRecord(String guid) {
        super.getRecord(guid);

        // Runs after the base load so the origin button matches the record that was just read.
        getStateSource(guid);
    }

    /**
     * Every view change is posted through runOnUiThread, so this method can be called from any
     * thread.
     */
    private void getStateSource(String guid) {
        // The all-zero GUID skips the query and only hides the origin button.
        if (guid.equals("00000000-0000-0000-0000-000000000000")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        findViewById(R.id.layoutOrigin).setVisibility(View.GONE);
                    } catch (Exception e) {
                        Global.addError("Acc568", e);
                    }
                }
            });
            return;
        }

        ArbDbCursor cursor = null;
        try {
            // The inner join drops bonds whose EntryGUID has no EntryBonds row, so such bonds take
            // the empty-result branch.
            String sql = " select Bonds.EntryGUID, EntryBonds.Number from Bonds "
                    + " inner join EntryBonds on EntryBonds.Guid = Bonds.EntryGUID "
                    + " where Bonds.GUID = '" + guid + "' ";
            cursor = Global.con().rawQuery(sql);
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            findViewById(R.id.layoutOrigin).setVisibility(View.GONE);
                        } catch (Exception e) {
                            Global.addError("Acc568", e);
                        }
                    }
                });

                return;
            }

            entryGUID = cursor.getGuid("EntryGUID");
            // Held in a final local so the Runnable below can capture it.
            final String num = cursor.getStr("Number");
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        findViewById(R.id.layoutOrigin).setVisibility(View.VISIBLE);
                        butOrigin.setText(getLang(R.string.entry_bonds) + ": " + num);
                    } catch (Exception e) {
                        Global.addError("Acc568", e);
                    }
                }
            });
        } catch (Exception e) {
            // Query errors and cursor-close errors are both logged under Acc568; a close failure
            // is caught separately so it does not escape.
            Global.addError("Acc568", e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Global.addError("Acc568", e);
            }
        }
    }

    @Override
    public void clickOrigin(View v) {
        try {
            // Opens EntryBonds with the linked GUID and type 0 only after getStateSource has
            // replaced the initial value.
            if (!entryGUID.equals("00000000-0000-0000-0000-000000000000")) {
                Intent intent = new Intent(this, EntryBonds.class);
                intent.putExtra("GUID", entryGUID);
                intent.putExtra("type", 0);
                startActivity(intent);
            }
        } catch (Exception e) {
            Global.addError("Acc529", e);
        }
    }
}
