/*
 * Gives the app one static entry point for files kept under three storage roots: the system
 * directory, the external directory and the SD card. Each public helper picks a root, pairs it
 * with the matching document setting from ArbDbSetting, and hands both to the ArbSdcard base
 * methods with ArbDbGlobal.activity as context. Image, logo and print names are turned into paths
 * below ArbDbConst.defPath(), and missing system images fall back to bundled assets through a
 * lazily filled name cache. Before sharing or opening a file, a write-access check can put up a
 * dialog that leads to the backup settings screen.
 */
package com.dalvevex.arbdatabase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvevex.arbstandard.ArbInternet;
import com.dalvevex.arbstandard.ArbShare;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ArbDbSdcard extends ArbSdcard
{
    /**
     * Subfolder names that are appended to ArbDbConst.defPath() when building paths; several path
     * builders below repeat the same text as literals rather than using these constants.
     */
    public static final String logoPath = "logo";
    public static final String reportsPath = "reports";
    public static final String backupsPath = "backups";
    public static final String imagesPath = "images";
    public static final String printsPath = "print";
    public static final String documentsPath = "documents";

    public static File getDirectorySystem()
    {
        return getDirectorySystem(ArbDbGlobal.activity);
    }
    public static File getDirectorySDCard()
    {
        return getDirectorySDCard(ArbDbGlobal.activity);
    }


    /**
     * The system root is always paired with an empty document setting, while the external and SD
     * card variants pass their configured settings to the base helper.
     */
    public static boolean createDirSystem(String path)
    {
        return createDir(ArbDbGlobal.activity, "", ArbDbSdcard.getDirectorySystem(), path);
    }
    public static boolean createDirExternal(String path)
    {
        return createDir(ArbDbGlobal.activity, ArbDbSetting.documentExternal, ArbDbSdcard.getDirectoryExternal(), path);
    }
    public static boolean createDirSDCard(String path)
    {
        return createDir(ArbDbGlobal.activity, ArbDbSetting.documentSDCard(), ArbDbSdcard.getDirectorySDCard(), path);
    }

    public static boolean canWriteSystem()
    {
        return canWrite(ArbDbGlobal.activity, "", ArbDbSdcard.getDirectorySystem());
    }
    public static boolean canWriteExternal()
    {
        return canWrite(ArbDbGlobal.activity, ArbDbSetting.documentExternal, ArbDbSdcard.getDirectoryExternal());
    }
    public static boolean canWriteSDCard()
    {
        return canWrite(ArbDbGlobal.activity, ArbDbSetting.documentSDCard(), ArbDbSdcard.getDirectorySDCard());
    }



    /**
     * Builds a dialog that cannot be dismissed by back or outside touch: the caller's message,
     * then two localized lines about missing memory access. OK opens the backup settings through
     * ArbDbGlobal.activity, and errors there are logged as DB396 instead of thrown. Cancel only
     * closes the dialog. Returns false whatever the user picks, because the dialog is only shown
     * here and the answer comes later.
     */
    private static boolean showMesWriteExternal(final ArbDbStyleActivity act, String mes)
    {
        AlertDialog.Builder build = new AlertDialog.Builder(act);
        build.setMessage(mes + "\n" + act.getLang(R.string.mes_you_not_access_memory) + "\n" + act.getLang(R.string.mes_do_you_want_set_validity));
        build.setCancelable(false);
        build.setPositiveButton(act.getLang(R.string.acc_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                try
                {
                    ArbDbGlobal.activity.showSettingBackup(act);
                }
                catch (Exception e)
                {
                    ArbDbGlobal.addError("DB396", e);
                }
            }
        });
        build.setNegativeButton(act.getLang(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        AlertDialog dialog = build.create();
        dialog.show();
        return false;
    }
    /**
     * Silent form: passes a null activity with showMessage false, so the activity is never used.
     */
    public static boolean isCheckWriteExternal()
    {
        return isCheckWriteExternal(null, "", false);
    }
    public static boolean isCheckWriteExternal(ArbDbStyleActivity activity, String mes)
    {
        return isCheckWriteExternal(activity, mes, true);
    }
    /**
     * Reports false only when the external directory is not writable and no external document
     * setting is configured; with either one present, access counts as available. The dialog is
     * posted through runOnUiThread, so this can be called from a worker thread. Any exception is
     * logged as DB398 and the method falls through to true.
     */
    private static boolean isCheckWriteExternal(final ArbDbStyleActivity act, final String mes, final boolean showMessage)
    {
        try
        {
            if (getDirectoryExternal().canWrite() == false && ArbDbSetting.documentExternal.equals(""))
            {
                if (showMessage)
                    act.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showMesWriteExternal(act, mes);
                        }
                    });
                return false;
            }
        }
        catch (Exception e)
        {
            ArbDbGlobal.addError("DB398", e);
        }
        return true;
    }

    /**
     * Creates the same relative path under every root that reports write access and skips the
     * others. It returns true whatever the individual results are, so callers cannot use the
     * result to detect a failure.
     */
    public static boolean createDir(String path)
    {
        if (canWriteSystem())
            createDirSystem(path);
        if (canWriteExternal())
            createDirExternal(path);
        if (canWriteSDCard())
            createDirSDCard(path);
        return true;
    }


    /**
     * The trailing true is passed unchanged to the base copyFile for both the external and SD card
     * copies.
     */
    public static boolean copyFileExternal(File src, File dest)
    {
        return copyFile(ArbDbGlobal.activity, ArbDbSetting.documentExternal, ArbDbSdcard.getDirectoryExternal(), src, dest, true);
    }
    public static boolean copyFileSDCard(File src, File dest)
    {
        return copyFile(ArbDbGlobal.activity, ArbDbSetting.documentSDCard(), ArbDbSdcard.getDirectorySDCard(), src, dest, true);
    }

    public static boolean deleteDirSystem(String dir)
    {
        return deleteDir(ArbDbGlobal.activity, "", ArbDbSdcard.getDirectorySystem(), dir);
    }
    public static boolean deleteDirExternal(String dir)
    {
        return deleteDir(ArbDbGlobal.activity, ArbDbSetting.documentExternal, ArbDbSdcard.getDirectoryExternal(), dir);
    }
    public static boolean deleteFileExternal(String file)
    {
        return deleteFile(ArbDbGlobal.activity, ArbDbSetting.documentExternal, ArbDbSdcard.getDirectoryExternal(), file);
    }

    public static Bitmap loadImageSystem(String img)
    {
        return loadImageSystem(img, true);
    }
    public static boolean isExistsDirExternal(String child)
    {
        return isExistsDir(ArbDbGlobal.activity, ArbDbSetting.documentExternal, getDirectoryExternal(), child);
    }
    public static boolean renameToExternal(File src, File dest)
    {
        return renameTo(ArbDbGlobal.activity, ArbDbSetting.documentExternal, getDirectoryExternal(), src, dest);
    }

    /**
     * Empty names and the fixed all-zero identifier return null before any disk access. Otherwise
     * the file is read from defPath()/images/<img> on the system root. If that gives no bitmap and
     * showAssets is true, an asset with the same bare name is tried; the asset lookup uses img,
     * not the built path.
     */
    public static Bitmap loadImageSystem(String img, boolean showAssets)
    {
        if (img.equals("") || img.equals("00000000-0000-0000-0000-000000000000"))
            return null;
        String path = ArbDbConst.defPath() + "images" + File.separator + img;
        Bitmap bit = loadBitmap(ArbDbGlobal.activity, "", ArbDbSdcard.getDirectorySystem(), path);
        // Fall back to the bundled asset with the same name
        if (bit == null && showAssets)
            return loadImageAssets(ArbDbGlobal.activity, img);
        return bit;
    }

    /**
     * Same guard and images subfolder as the system loader, but on the external root and without
     * the asset fallback.
     */
    public static Bitmap loadImageExternal(String img)
    {
        if (img.equals("") || img.equals("00000000-0000-0000-0000-000000000000"))
            return null;
        img = ArbDbConst.defPath() + "images" + File.separator + img;
        return loadBitmap(ArbDbGlobal.activity, ArbDbSetting.documentExternal, ArbDbSdcard.getDirectoryExternal(), img);
    }

    /**
     * Returns the base helper's string result, or an empty string when the name is rejected by the
     * guard.
     */
    public static String saveImageSystem(Bitmap bit, String img)
    {
        if (img.equals("") || img.equals("00000000-0000-0000-0000-000000000000"))
            return "";
        img = ArbDbConst.defPath() + "images" + File.separator + img;
        return saveBitmap(ArbDbGlobal.activity, "", ArbDbSdcard.getDirectorySystem(), bit, img);
    }
    public static String saveImageExternal(Bitmap bit, String img)
    {
        if (img.equals("") || img.equals("00000000-0000-0000-0000-000000000000"))
            return "";
        img = ArbDbConst.defPath() + "images" + File.separator + img;
        return saveBitmap(ArbDbGlobal.activity, ArbDbSetting.documentExternal, ArbDbSdcard.getDirectoryExternal(), bit, img);
    }

    /**
     * Logos live in the logo subfolder of the external root, separate from ordinary images.
     */
    public static Bitmap loadLogoExternal(String img)
    {
        if (img.equals("") || img.equals("00000000-0000-0000-0000-000000000000"))
            return null;
        img = ArbDbConst.defPath() + "logo" + File.separator + img;
        return loadBitmap(ArbDbGlobal.activity, ArbDbSetting.documentExternal, ArbDbSdcard.getDirectoryExternal(), img);
    }
    public static String saveLogoExternal(Bitmap bit, String img)
    {
        if (img.equals("") || img.equals("00000000-0000-0000-0000-000000000000"))
            return "";
        img = ArbDbConst.defPath() + "logo" + File.separator + img;
        return saveBitmap(ArbDbGlobal.activity, ArbDbSetting.documentExternal, ArbDbSdcard.getDirectoryExternal(), bit, img);
    }

    /**
     * Print bitmaps go to the print subfolder on the external root.
     */
    public static String savePrintExternal(Bitmap bit, String img)
    {
        if (img.equals("") || img.equals("00000000-0000-0000-0000-000000000000"))
            return "";
        img = ArbDbConst.defPath() + "print" + File.separator + img;
        return saveBitmap(ArbDbGlobal.activity, ArbDbSetting.documentExternal, ArbDbSdcard.getDirectoryExternal(), bit, img);
    }

    /**
     * The delete helpers return false for rejected names, so false can mean either a skipped name
     * or a failed delete.
     */
    public static boolean deleteImageSystem(String img)
    {
        if (img.equals("") || img.equals("00000000-0000-0000-0000-000000000000"))
            return false;
        img = ArbDbConst.defPath() + "images" + File.separator + img;
        return deleteFile(ArbDbGlobal.activity, "", ArbDbSdcard.getDirectorySystem(), img);
    }
    public static boolean deleteImageExternal(String img)
    {
        if (img.equals("") || img.equals("00000000-0000-0000-0000-000000000000"))
            return false;
        img = ArbDbConst.defPath() + "images" + File.separator + img;
        return deleteFile(ArbDbGlobal.activity, ArbDbSetting.documentExternal, ArbDbSdcard.getDirectoryExternal(), img);
    }
    public static boolean deleteLogoExternal(String img)
    {
        if (img.equals("") || img.equals("00000000-0000-0000-0000-000000000000"))
            return false;
        img = ArbDbConst.defPath() + "logo" + File.separator + img;
        return deleteFile(ArbDbGlobal.activity, ArbDbSetting.documentExternal, ArbDbSdcard.getDirectoryExternal(), img);
    }
    /**
     * Removes a name from three places in turn: system images, external images and external logos.
     * Each call's result is ignored, so a miss in one place does not stop the others.
     */
    public static void deleteImage(String img)
    {
        if (img.equals("") || img.equals("00000000-0000-0000-0000-000000000000"))
            return;
        deleteImageSystem(img);
        deleteImageExternal(img);
        deleteLogoExternal(img);
    }

    /**
     * Uses createDir for each standard subfolder, so each one appears under every writable root.
     * All six share one try, so an exception stops the remaining folders and is logged as DB339.
     */
    public static void createPathDef()
    {
        try
        {
            createDir(ArbDbConst.defPath() + reportsPath);
            createDir(ArbDbConst.defPath() + backupsPath);
            createDir(ArbDbConst.defPath() + imagesPath);
            createDir(ArbDbConst.defPath() + logoPath);
            createDir(ArbDbConst.defPath() + printsPath);
            createDir(ArbDbConst.defPath() + documentsPath);
        }
        catch (Exception e)
        {
            ArbDbGlobal.addError("DB339", e);
        }
    }
    /**
     * Deletes the standard folders only on the system root; the images folder is not in this list.
     */
    public static void restartPathDef()
    {
        try
        {
            deleteDirSystem(ArbDbConst.defPath() + reportsPath);
            deleteDirSystem(ArbDbConst.defPath() + backupsPath);
            deleteDirSystem(ArbDbConst.defPath() + logoPath);
            deleteDirSystem(ArbDbConst.defPath() + printsPath);
            deleteDirSystem(ArbDbConst.defPath() + documentsPath);
        }
        catch (Exception e)
        {
            ArbDbGlobal.addError("DB339", e);
        }
    }

    /**
     * Builds defPath()/backups/ and, when year is true, adds a month folder such as yyyy_MM with a
     * trailing separator, giving four year digits, an underscore and two month digits. Locale.US
     * keeps those digits in ASCII on devices set to other numbering systems. With createPath set,
     * the folder is created on every writable root before the path is returned.
     */
    public static String getPathBackup(java.util.Date date, boolean year, boolean createPath)
    {
        String path = ArbDbConst.defPath() + backupsPath + File.separator;
        if (year)
            path += getMonthBackup(date) + File.separator;
        if (createPath)
            createDir(path);
        return path;
    }
    public static String getMonthBackup(java.util.Date date)
    {
        return new SimpleDateFormat("yyyy_MM", Locale.US).format(date);
    }
    /**
     * Uses the current time, so backups are grouped by the month in which they are taken.
     */
    public static String getPathBackup(boolean year)
    {
        return getPathBackup(new java.util.Date(), year, true);
    }

    /**
     * Names found in the images asset folder; it stays null until the first asset lookup fills it,
     * and then it is reused for the life of the process.
     */
    public static String[] imageAssets;
    /**
     * Always returns null; its only effect is filling imageAssets. A failed listing is logged as
     * DB339 and the field keeps its previous value.
     */
    public static Bitmap loadImagesAssets(Context context)
    {
        try
        {
            imageAssets = context.getAssets().list(imagesPath);
        }
        catch (Exception e)
        {
            ArbDbGlobal.addError("DB339", e);
        }
        return null;
    }
    /**
     * Checks the cached listing for an exact, case-sensitive match before opening the asset, so an
     * unknown name returns null without trying to open a missing file. Only the first match is
     * decoded. Failures to list, open or decode are logged and give null.
     */
    public static Bitmap loadImageAssets(Context context, String name)
    {
        try
        {
            if (imageAssets == null)
                loadImagesAssets(context);
            for (int i = 0; i < imageAssets.length; i++)
            {
                if (imageAssets[i].equals(name))
                    return BitmapFactory.decodeStream(context.getAssets().open(imagesPath + "/" + name));
            }
        }
        catch (Exception e)
        {
            ArbDbGlobal.addError("DB339", e);
        }
        return null;
    }


    /**
     * The access check may show the settings dialog, but its result is not used: sharing runs
     * anyway. ArbDbSetting.isShareWhatsapp selects WhatsApp over the general share sheet, and
     * typeShare is passed through unchanged to either one.
     */
    public static void shareReport(ArbDbStyleActivity act, File path, String typeShare)
    {
        try
        {
            isCheckWriteExternal(act, act.getLang(R.string.share_failed));
            if (ArbDbSetting.isShareWhatsapp)
                ArbShare.shareWhatsapp(act, path, typeShare);
            else
                ArbShare.shareFile(act, path, typeShare);
        }
        catch (Exception e)
        {
            ArbDbGlobal.addError("DB397", e);
        }
    }

    /**
     * Checks access the same way as sharing, then hands the file to ArbInternet relative to the
     * system directory, with the trailing flag false.
     */
    public static void openFile(ArbDbStyleActivity act, String type, String pathFile)
    {
        try
        {
            isCheckWriteExternal(act, act.getLang(R.string.open_failed));
            ArbInternet.openFile(act, getDirectorySystem(), type, pathFile, false);
        }
        catch (Exception e)
        {
            ArbDbGlobal.addError("DB399", e);
        }
    }

    /**
     * The type is chosen with a substring test on the whole path, so any path containing .zip,
     * even in a folder name, is shared as .zip; anything else is shared as .gbak.
     */
    public static void shareBackup(ArbDbStyleActivity act, File temp)
    {
        try
        {
            if (temp.getPath().contains(".zip"))
                ArbShare.shareFile(act, temp, ".zip");
            else
                ArbShare.shareFile(act, temp, ".gbak");
        }
        catch (Exception e)
        {
            ArbDbGlobal.addError("DB398", e);
        }
    }


    // Returns the last line of the file
    public static String getTextFile(String pathFile)
    {
        // Stays empty when the file is missing, and after an exception it keeps the last line read
        // so far.
        String v = "";
        try
        {
            final File f = getDirectoryExternal();
            final File str = new File(f, pathFile);
            // Without direct write access to the external directory, the file is read through
            // readDocumentFile with the external document setting, and that result is returned
            // instead of the line loop below.
            if (!f.canWrite())
                return readDocumentFile(ArbDbGlobal.activity, ArbDbSetting.documentExternal, getDirectoryExternal(), pathFile);
            if (str.exists())
            {
                final InputStream is = new FileInputStream(str);
                final InputStreamReader isr = new InputStreamReader(is);
                final BufferedReader br = new BufferedReader(isr);
                try
                {
                    String read;
                    // Each line replaces the previous one, so for a file with the lines a, b, c
                    // the method returns c, and an empty file returns an empty string.
                    while ((read = br.readLine()) != null)
                        v = read;
                }
                finally
                {
                    // The finally block closes the streams even when reading fails partway.
                    is.close();
                    br.close();
                }
            }
        }
        catch (Exception e)
        {
            ArbDbGlobal.addError("DB398", e);
        }
        return v;
    }
    public static boolean setTextFile(String pathFile, String v)
    {
        try
        {
            final File f = getDirectoryExternal();
            final File str = new File(f, pathFile);
            // With direct access, the target is deleted and rewritten as UTF-8, and the method
            // returns true. The defGoldenPath folder is created first so that a pathFile under it
            // has a parent directory.
            if (f.canWrite())
            {
                createDirExternal(ArbDbConst.defGoldenPath());
                if (str.exists())
                    str.delete();
                final FileOutputStream fos = new FileOutputStream(str);
                final OutputStreamWriter chSet = new OutputStreamWriter(fos, "UTF-8");
                try
                {
                    // append writes the whole string as it is; no line break is added, so a later
                    // getTextFile of a one-line value returns exactly v.
                    chSet.append(v);
                }
                finally
                {
                    chSet.flush();
                    chSet.close();
                }
                return true;
            }
            else
            {
                // No direct write access: write to the cache, then copy it to the external directory
                File wr = new File(ArbDbGlobal.activity.getCacheDir(), "share_file");
                // Each call reuses the same cache file, which is deleted first so the copy never
                // holds text left over from an earlier, longer value.
                wr.mkdirs();
                File hold = new File(wr, "hold.f");
                if (hold.exists())
                    hold.delete();
                final FileOutputStream fos = new FileOutputStream(hold);
                final OutputStreamWriter chSet = new OutputStreamWriter(fos, "UTF-8");
                try
                {
                    chSet.append(v);
                }
                finally
                {
                    chSet.flush();
                    chSet.close();
                }
                // copyFileExternal's result is not used; this branch goes on to the final return
                // false.
                copyFileExternal(hold, str);
            }
        }
        catch (Exception e)
        {
            ArbDbGlobal.addError("DB398", e);
        }
        return false;
    }
}
