/*
 * Translates the display names stored in database tables. The public changeLanguageTable loads a
 * language file chosen by FileLangAcc and then, table by table, rewrites either Name or LatinName
 * of every row with its translation, matched by GUID. changeLanguageTable1Demo prepares demo data
 * instead: for language 1 it swaps Name and LatinName in a fixed set of tables. For any other
 * language it copies Name into LatinName and, when the language is nonzero, runs the translation
 * on Name.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbactivity.ArbLang;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbstandard.ArbFile;
import com.dalvevex.arbstandard.ArbInfo;

public class ArbChangeLanguageTable {
    public void changeLanguageTable(ArbDbStyleActivity act, ArbDbSQL con, int FileLangAcc, boolean isTranstable, boolean IsTransPatern, boolean IsTRansIncode) {
        // 0 means no translation; 1 loads with EngToArb, 2 or more with EngToLat, and only a
        // negative value reaches the None branch.
        if (FileLangAcc == 0) {
            return;
        }
        try {
            ArbLang arbLang = new ArbLang(act);
            int R_raw_acc_en = ArbFile.getRawID(act, "acc_en");
            int R_raw_acc_ar = ArbFile.getRawID(act, "acc_ar");
            int raw_file = ArbInfo.getFileLangAcc(act, FileLangAcc);
            if (FileLangAcc >= 2) {
                arbLang.load(R_raw_acc_en, R_raw_acc_ar, raw_file, ArbLang.TConvertType.EngToLat);
            }
            else if (FileLangAcc == 1) {
                arbLang.load(R_raw_acc_en, R_raw_acc_ar, raw_file, ArbLang.TConvertType.EngToArb);
            }
            else {
                arbLang.load(R_raw_acc_en, R_raw_acc_ar, raw_file, ArbLang.TConvertType.None);
            }

            // The two flags pick independent table groups; with both false the file is loaded and
            // nothing changes.
            if (IsTransPatern) {
                changeLanguageTable(con, arbLang, "BillsPatterns", isTranstable);
                changeLanguageTable(con, arbLang, "BondsPatterns", isTranstable);
                changeLanguageTable(con, arbLang, "TransferPatterns", isTranstable);
                changeLanguageTable(con, arbLang, "AssemblePatterns", isTranstable);

                changeLanguageTable(con, arbLang, "PosPatterns", isTranstable);
                changeLanguageTable(con, arbLang, "PosBondsPatterns", isTranstable);
                changeLanguageTable(con, arbLang, "Users", isTranstable);
                changeLanguageTable(con, arbLang, "Printers", isTranstable);
            }

            if (IsTRansIncode) {
                changeLanguageTable(con, arbLang, "Accounts", isTranstable);
                changeLanguageTable(con, arbLang, "Customers", isTranstable);
                changeLanguageTable(con, arbLang, "Stores", isTranstable);
                changeLanguageTable(con, arbLang, "Currency", isTranstable);
                changeLanguageTable(con, arbLang, "Groups", isTranstable);
                changeLanguageTable(con, arbLang, "Materials", isTranstable);
                changeLanguageTable(con, arbLang, "Hosts", isTranstable);
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB201", ex);
        }
    }

    /**
     * Any failure is thrown to the public overload, whose single catch ends the whole run, so
     * tables after a failing one are left untranslated.
     */
    private void changeLanguageTable(ArbDbSQL con, ArbLang arbLang, String tableName, boolean isTranstable) throws Exception {
        ArbDbCursor cursor = con.rawQuery("select GUID, Name, LatinName from " + tableName);
        try {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String GUID = cursor.getGuid("GUID");
                String Name = cursor.getStr("Name");
                String LatinName = cursor.getStr("LatinName");
                String alter = " update " + tableName + " set ";
                // isTranstable chooses the column that is both read and written: LatinName is
                // translated into itself, otherwise Name is. Quotes in the translation become
                // spaces so the SQL literal stays closed.
                if(isTranstable) {
                    alter = alter + " LatinName = '" + arbLang.getLang(LatinName).replace("'", " ") + "'";
                }
                else {
                    alter = alter + " Name = '" + arbLang.getLang(Name).replace("'", " ") + "'";
                }
                alter = alter + " where GUID = '"+ GUID.replace("'", "''") + "'";
                boolean f = true;
                // keep the Latin "Admin" user name untouched
                if ((isTranstable) && (tableName.equals("Users")) &&  (!Name.equals("Admin")) && (LatinName.equals("Admin"))) {
                    f = false;
                }
                // Rows skipped here keep both columns unchanged.
                if (f) con.execute(alter);

                cursor.moveToNext();
            }

        }
        finally {
            // The cursor is closed even when an update throws.
            cursor.close();
        }
    }

    /**
     * Language 1 takes the swap path; every other value, including 0, takes the copy path, which
     * also translates when lang is not 0.
     */
    public void changeLanguageTable1Demo(int lang) {
        if (lang == 1) {
            new ArbChangeLanguageTable().changeLanguageTable1DemoAr();
        }
        else {
            new ArbChangeLanguageTable().changeLanguageTable1DemoEn(lang);
        }
    }

    private void changeLanguageTable1DemoAr() {
        changeLanguageTable1DemoAr("Accounts");
        changeLanguageTable1DemoAr("Customers");
        changeLanguageTable1DemoAr("Hosts");
        changeLanguageTable1DemoAr("Tables");
        changeLanguageTable1DemoAr("Showrooms");
        changeLanguageTable1DemoAr("Parts");
        changeLanguageTable1DemoAr("Groups");
        changeLanguageTable1DemoAr("Materials");
        changeLanguageTable1DemoAr("Stores");
        changeLanguageTable1DemoAr("Notes");
        changeLanguageTable1DemoAr("Printers");
        changeLanguageTable1DemoAr("Taxes");
        changeLanguageTable1DemoAr("Currency");
    }

    /**
     * Copying first keeps the untranslated Name in LatinName before the translation below rewrites
     * Name. The translated groups differ from this list of thirteen, so Tables, Showrooms, Parts,
     * Notes and Taxes are copied but not translated.
     */
    private void changeLanguageTable1DemoEn(int lang) {
        changeLanguageTable1DemoEn("Accounts");
        changeLanguageTable1DemoEn("Customers");
        changeLanguageTable1DemoEn("Hosts");
        changeLanguageTable1DemoEn("Tables");
        changeLanguageTable1DemoEn("Showrooms");
        changeLanguageTable1DemoEn("Parts");
        changeLanguageTable1DemoEn("Groups");
        changeLanguageTable1DemoEn("Materials");
        changeLanguageTable1DemoEn("Stores");
        changeLanguageTable1DemoEn("Notes");
        changeLanguageTable1DemoEn("Printers");
        changeLanguageTable1DemoEn("Taxes");
        changeLanguageTable1DemoEn("Currency");

        if (lang != 0) {
            changeLanguageTable(ArbDbGlobal.activity, ArbDbGlobal.con(), lang, false, true, true);
        }
    }

    /**
     * Each table has its own try, so one failing table does not stop the rest, unlike the
     * translation path.
     */
    private void changeLanguageTable1DemoEn(String tableName) {
        try {
            String str = " update " + tableName + " set LatinName = Name ";
            ArbDbGlobal.con().execute(str);
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB151", ex);
        }
    }

    private void changeLanguageTable1DemoAr(String tableName) {
        try {
            // swap Name and LatinName using Notes as temporary storage
            String str = " update " + tableName + " set Notes = Name ";
            ArbDbGlobal.con().execute(str);

            str = " update " + tableName + " set Name = LatinName ";
            ArbDbGlobal.con().execute(str);

            // After these three steps any earlier Notes text in every row is gone, since Notes
            // ends as an empty string.
            str = " update " + tableName + " set LatinName = Notes, Notes = '' ";
            ArbDbGlobal.con().execute(str);

            // Currency also holds a second name pair, swapped the same way through Notes.
            if ("Currency".equals(tableName)) {
                str = " update " + tableName + " set Notes = PartName ";
                ArbDbGlobal.con().execute(str);

                str = " update " + tableName + " set PartName = PartLatinName ";
                ArbDbGlobal.con().execute(str);

                str = " update " + tableName + " set PartLatinName = Notes, Notes = '' ";
                ArbDbGlobal.con().execute(str);
            }

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB151", ex);
        }
    }
}
