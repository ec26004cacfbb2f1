/*
 * Produces a database backup file, optionally copying it to SD-card or external storage, and hands
 * it to cloud-storage helpers. excuteBackup bumps and saves a backup counter, then continues only
 * for SQLite2 or MSSQL connections in five app modes; for MSSQL it files a server-side request and
 * stops, otherwise getFileBackup builds the file. getFileNameBackup composes the name from the
 * database name plus a time or date stamp, prefixed by a backup path.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbSQLClass;

import java.io.File;

public class AppBackupAuto {
    public static void excuteBackup(ArbDbStyleActivity act, boolean useGoogleDrive, boolean useOneDrive, boolean isTime) {
        try {
            ArbDbSdcard.createPathDef();

            // Incremented and saved before the connection and mode checks, so it advances even
            // when no backup is made.
            Setting.indexBackup = Setting.indexBackup + 1;
            Setting.setIndexBackup();

            if (Global.con().typeSQL != ArbSQLClass.TypeSQL.SQLite2 && Global.con().typeSQL !=
                    ArbSQLClass.TypeSQL.MSSQL)
                return;

            // The empty branch lets the listed modes fall through; any other mode returns here.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Pocket) {

            } else
                return;

            // On SQL Server the backup is requested from the server side
            if (Global.con().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                // isTime chooses between the "backup_time" and "backup_date" requests; no local
                // file is created in this case.
                if (isTime) {
                    Global.addPrintServer("backup_time", Global.newGuid(), "00000000-0000-0000-0000-000000000000", false);
                } else {
                    Global.addPrintServer("backup_date", Global.newGuid(), "00000000-0000-0000-0000-000000000000", false);
                }
                return;
            }

            File file = getFileBackup(act, isTime, false);
            if (file == null)
                return;

            if (useGoogleDrive) {
                AppGoogleDrive google = new AppGoogleDrive(act, file);
            }

            if (useOneDrive) {
                AppOneDrive onDrive = new AppOneDrive(act, file);
            }

            // A time-based backup is deleted locally when an SD-card document location is set and
            // neither cloud option is chosen; date-based backups are kept.
            if (!ArbDbSetting.documentSDCard().equals(""))
                if (!useGoogleDrive && !useOneDrive && isTime)
                    file.delete();
        } catch (Exception ex) {
            Global.addError("Acc361", ex);
        }
    }

    public static String getFileNameBackup(boolean isTime) {
        try {
            // E.g. database "shop" with isTime false gives "shop_" plus the date stamp, then the
            // backup path is prepended.
            String fileName = Global.con().connection.database + "_";
            if (isTime) {
                fileName = fileName + Global.getTimeBackup();
            } else {
                fileName = fileName + Global.getDateBackup();
            }
            fileName = ArbDbSdcard.getPathBackup(true) + fileName;
            return fileName;
        } catch (Exception ex) {
            Global.addError("Acc361", ex);
            // Returns an empty string on failure, which callers then use as the base name.
            return "";
        }
    }

    public static File getFileBackup(ArbDbStyleActivity act, boolean isTime, boolean isNotSDCard) {
        // The result of this check is not used; the method continues either way.
        ArbDbSdcard.isCheckWriteExternal(act, act.getLang(R.string.backup_failed));
        if (isTime) {
            ArbDbGlobal.addMes("-------getFileBackup1: time");
        } else {
            ArbDbGlobal.addMes("-------getFileBackup1: date");
        }

        try {
            boolean canWriteExternal = ArbDbSdcard.canWriteDirectoryExternal();

            String fileName = getFileNameBackup(isTime);

            ArbDbGlobal.addMes(fileName);

            File directory;

            if (canWriteExternal)
                directory = ArbDbSdcard.getDirectoryExternal();
            else
                directory = ArbDbSdcard.getDirectorySystem();

            // Existing .gbak and .zip files with the same name are deleted first; if either still
            // exists, null is returned instead of overwriting.
            File fileBackup1 = new File(directory, fileName + ".gbak");

            if (fileBackup1.exists())
                fileBackup1.delete();

            File fileBackup2 = new File(directory, fileName + ".zip");
            if (fileBackup2.exists())
                fileBackup2.delete();

            if (fileBackup1.exists() || fileBackup2.exists())
                return null;

            Global.con().backupDB(fileBackup1, Global.getLang(R.string.backup_successfully_process), Setting.isZipBackup);

            // After backupDB, the .zip file is preferred if present, else the .gbak file, else
            // null.
            if (fileBackup2.exists()) {
                fileBackup1 = fileBackup2;
            } else if (!fileBackup1.exists())
                fileBackup1 = null;

            // The SD-card copy keeps the extension of whichever file was produced.
            if (fileBackup1 != null && !ArbDbSetting.documentSDCard().equals(""))
                ArbDbSdcard.copyFileSDCard(fileBackup1, new File(ArbDbSdcard.getDirectorySDCard(),
                        fileName + "." + ArbDbSdcard.getType(fileBackup1.getPath())));

            // When external storage was not writable, the file sits in the system directory;
            // unless isNotSDCard, it is copied to the external directory, the original deleted,
            // and the copy returned.
            if (fileBackup1 != null && !canWriteExternal && !isNotSDCard) {
                ArbDbGlobal.addMes("-------getFileBackup1: 01");
                File fileBackup3 = new File(ArbDbSdcard.getDirectoryExternal(),
                        fileName + "." + ArbDbSdcard.getType(fileBackup1.getPath()));
                ArbDbSdcard.copyFileExternal(fileBackup1, fileBackup3);
                fileBackup1.delete();
                return fileBackup3;
            } else
                return fileBackup1;
        } catch (Exception e) {
            Global.addError("Acc361", e);
        }

        // Reached only after an exception, so failures return null.
        return null;
    }

}
