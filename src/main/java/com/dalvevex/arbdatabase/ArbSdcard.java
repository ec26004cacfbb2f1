/*
 * Routes file, directory and bitmap operations either through plain java.io calls or through a
 * Storage Access Framework document tree given as a URI string (documentSDCard). Most public
 * methods take the same context, documentSDCard and base directory path. When path.canWrite() is
 * true they act on the file system directly; otherwise a non-empty documentSDCard sends them to
 * the DocumentFile branch; otherwise they report failure. The document branch resolves every
 * relative path through openPathDocumentFile, which starts at the tree root from setPermissionUrl
 * and walks one name at a time with findFile, treating that root as the directory path. Exceptions
 * are logged to ArbGlobal.addError with an SD code and become null, false or "" results.
 */
package com.dalvevex.arbdatabase;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.dalvevex.arbsqlserver.ArbSQLGlobal;
import com.dalvevex.arbstandard.ArbGlobal;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class ArbSdcard {
    /**
     * Codes passed to ArbGlobal.addError to show which method failed; some are shared, e.g. SD013
     * by the delete, list and exists document helpers, SD014 by listFiles and deleteFile, SD018 by
     * isExistsDir and renameTo.
     */
    private static final String Error001 = "SD001";
    private static final String Error002 = "SD002";
    private static final String Error004 = "SD004";
    private static final String Error005 = "SD005";
    private static final String Error006 = "SD006";
    private static final String Error007 = "SD007";
    private static final String Error008 = "SD008";
    private static final String Error009 = "SD009";
    private static final String Error010 = "SD010";
    private static final String Error011 = "SD011";
    private static final String Error012 = "SD012";
    private static final String Error013 = "SD013";
    private static final String Error014 = "SD014";
    private static final String Error015 = "SD015";
    private static final String Error016 = "SD016";
    private static final String Error017 = "SD017";
    private static final String Error018 = "SD018";
    private static final String Error019 = "SD019";

    // File system Directory
    public static File getDirectorySystem(Context context) {
        try {
            // App-private internal files directory; any exception is logged and turns into a null
            // return.
            return context.getFilesDir();
        } catch (Exception ex) {
            ArbGlobal.addError(Error005, ex);
            return null;
        }
    }

    // File External Directory
    public static File getDirectoryExternal() {
        try {
            File dir = Environment.getExternalStorageDirectory();
            // Returned only when it really is a directory, otherwise the method falls through to
            // null.
            if (dir.isDirectory()) {
                return dir;
            }
        } catch (Exception ex) {
            ArbGlobal.addError(Error004, ex);
        }
        return null;
    }

    // get .../SDCARD Directory under /storage
    public static File getDirectorySDCard(Context context) {
        try {
            // Both reference paths are read once so the scan below can skip them; if either lookup
            // returns null, getPath throws and the catch returns null.
            String dirSystemPath = getDirectorySystem(context).getPath();
            String dirExternalPath = getDirectoryExternal().getPath();
            File fileRoot = new File("/storage/");
            // Picks the first child of /storage that is readable, has at least one listable entry
            // and is not one of the known internal locations; for example, with children
            // "emulated" and "XXXX-XXXX", "emulated" is skipped by name and "XXXX-XXXX" is
            // returned if it lists any entries.
            File[] files = fileRoot.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.getAbsolutePath().equalsIgnoreCase(getDirectoryExternal().getAbsolutePath())) {
                        if (file.isDirectory() && file.canRead()) {
                            File[] dirs = file.listFiles();
                            String cPath = file.getPath().toLowerCase();
                            // A null or empty listing means the volume can't be read here, so it
                            // is skipped rather than returned.
                            if (dirs != null && dirs.length > 0) {
                                // Comparisons are lower-cased, so a path differing only in case
                                // from the files dir or external storage still counts as the same.
                                if (!cPath.equals(dirSystemPath.toLowerCase()) && !cPath.equals(dirExternalPath.toLowerCase())) {
                                    if (!cPath.equals("/storage/sdcard0") && !cPath.equals("/storage/emulated")) {
                                        return file;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError(Error011, ex);
        }
        return null;
    }

    // canWrite?
    public static boolean canWrite(Context context, String documentSDCard, File path) {
        try {
            // A null base directory counts as not writable.
            if (path == null) {
                return false;
            }
            if (path.canWrite()) {
                return true;
            } else if (!documentSDCard.equals("")) {
                return true;
            }
        } catch (Exception ex) {
            ArbGlobal.addError(Error006, ex);
        }
        return false;
    }

    // create directory
    public static boolean createDir(Context context, String documentSDCard, File path, String pathDir) {
        try {
            if (path == null) {
                return false;
            }
            // Walks pathDir one separator at a time so each prefix is created before its child;
            // the document branch needs this because it creates only one level per call. Trace for
            // "/a/b/c": the leading "/" is stripped, then "/a" is created, then "/a/b", and the
            // tail "c" gives "/a/b/c" after the loop.
            int p = pathDir.indexOf(File.separator);
            String dirTemp = "";
            while (p >= 0) {
                // A separator at index 0 is only the delimiter left over from the previous step
                // and is dropped.
                if (p == 0) {
                    pathDir = pathDir.substring(1);
                } else {
                    dirTemp += File.separator + pathDir.substring(0, p);
                    // The tail keeps its separator so the next pass sees p == 0 and strips it.
                    pathDir = pathDir.substring(p);
                    if (path.canWrite()) {
                        createDirDirSystem(path, dirTemp);
                    } else if (!documentSDCard.equals("")) {
                        createDirDirDocument(context, documentSDCard, path, dirTemp);
                    }
                }
                p = pathDir.indexOf(File.separator);
            }
            if (!pathDir.equals("")) {
                dirTemp += File.separator + pathDir;
                if (path.canWrite()) {
                    createDirDirSystem(path, dirTemp);
                } else if (!documentSDCard.equals("")) {
                    createDirDirDocument(context, documentSDCard, path, dirTemp);
                }
            }
            // The result comes from a final existence check, not from the create calls, so a
            // directory that was already there reports success; an empty pathDir checks the base
            // directory itself.
            return isExistsDir(context, documentSDCard, path, dirTemp);
        } catch (Exception ex) {
            ArbGlobal.addError(Error001, ex);
        }
        return false;
    }

    // copyFile
    public static boolean copyFile(Context context, String documentSDCard, File path, File fileOutput, File fileInput, boolean overwrite) {
        // Data is read from fileOutput and written to fileInput.
        if (path.canWrite()) {
            // Without overwrite an existing destination makes the direct branch give up before
            // anything is touched.
            if (overwrite == false) {
                if (fileInput.exists()) {
                    return false;
                }
            }
            if (fileInput.exists()) {
                fileInput.delete();
            }
            return copyFileSystem(fileOutput, fileInput);
        } else if (!documentSDCard.equals("")) {
            // The document branch does its own overwrite handling.
            return copyDocumentFile(context, documentSDCard, path, fileOutput, fileInput, overwrite);
        }
        return false;
    }

    // delete directory
    public static boolean deleteDir(Context context, String documentSDCard, File path, String pathDir) {
        if (path.canWrite()) {
            return deleteDirSystem(path, pathDir);
        } else if (!documentSDCard.equals("")) {
            return deleteDirDocumentFile(context, documentSDCard, path, pathDir);
        }
        return false;
    }

    // listFiles
    public static File[] listFiles(Context context, String documentSDCard, File path, String pathDir) {
        try {
            // A plain listing is tried first whatever the write access, since a readable but
            // unwritable directory can still be listed this way.
            File fileCurrentDir = new File(path, pathDir);
            File[] files = fileCurrentDir.listFiles();
            if (files != null) {
                return files;
            }
        } catch (Exception ex) {
            ArbGlobal.addError(Error014, ex);
        }
        // When the base is writable the failed plain listing is final and no document lookup is
        // tried.
        if (path.canWrite()) {
            return null;
        } else if (!documentSDCard.equals("")) {
            return listFilesDocument(context, documentSDCard, path, pathDir);
        }
        return null;
    }

    // delete file
    public static boolean deleteFile(Context context, String documentSDCard, File path, String pathDir) {
        try {
            if (path.canWrite()) {
                File fileCurrentDir = new File(path, pathDir);
                // File.delete removes only files and empty directories; the document branch
                // deletes whatever entry the path resolves to.
                return fileCurrentDir.delete();
            } else if (!documentSDCard.equals("")) {
                return deleteDirDocumentFile(context, documentSDCard, path, pathDir);
            }
        } catch (Exception ex) {
            ArbGlobal.addError(Error014, ex);
        }
        return false;
    }

    // isExistsDir
    public static boolean isExistsDir(Context context, String documentSDCard, File path, String pathDir) {
        try {
            if (path.canWrite()) {
                File test = new File(path, pathDir);
                // The direct branch requires a directory, while the document branch is true for
                // any resolvable entry, file or directory.
                return test.isDirectory();
            } else if (!documentSDCard.equals("")) {
                return isExistsDocument(context, documentSDCard, path, pathDir);
            }
        } catch (Exception ex) {
            ArbGlobal.addError(Error018, ex);
        }
        return false;
    }

    // Rename
    public static boolean renameTo(Context context, String documentSDCard, File path, File fileCurrent, File file) {
        boolean ret = false;
        try {
            if (path.canWrite()) {
                // File.renameTo can move to another directory, while renameDocumentFile renames in
                // place using only the new name.
                ret = fileCurrent.renameTo(file);
            } else if (!documentSDCard.equals("")) {
                ret = renameDocumentFile(context, documentSDCard, path, fileCurrent, file);

            }
        } catch (Exception ex) {
            ArbGlobal.addError(Error018, ex);
        }
        return ret;
    }

    // LoadBitmap
    public static Bitmap loadBitmap(Context context, String documentSDCard, File path, String pathFile) {
        try {
            Bitmap myBitmap;
            if (path.canWrite()) {
                File file = new File(path, pathFile);
                if (file.exists()) {
                    myBitmap = BitmapFactory.decodeFile(file.getPath());
                } else {
                    return null;
                }
            } else if (!documentSDCard.equals("")) {
                // Existence is confirmed through the tree, but decoding still goes through the
                // plain file path; BitmapFactory.decodeFile returns null when that path can't be
                // read.
                if (isExistsDocument(context, documentSDCard, path, pathFile)) {
                    myBitmap = BitmapFactory.decodeFile((new File(path, pathFile).getPath()));
                } else {
                    return null;
                }
            } else
                return null;
            return myBitmap;
        } catch (Exception ex) {
            ArbGlobal.addError(Error015, ex);
        }
        return null;
    }

    // SaveBitmap
    public static String saveBitmap(Context context, String documentSDCard, File path, Bitmap bitmap, String pathFileSave) {

        // A null or recycled bitmap can't be compressed, so both give "" at once.
        if (bitmap == null)
            return "";

        try {
            if (bitmap.isRecycled()) {
                return "";
            }
            File image;
            if (path.canWrite()) {
                image = new File(path, pathFileSave);
                if (image.exists()) {
                    // An existing file is removed first so the new JPEG fully replaces it.
                    image.delete();
                }
                FileOutputStream outStream = new FileOutputStream(image);
                BufferedOutputStream buffer = new BufferedOutputStream(outStream);
                // JPEG at quality 85; closing the buffered stream also closes the FileOutputStream
                // under it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, buffer);
                buffer.flush();
                buffer.close();
                return image.getPath();
            } else if (!documentSDCard.equals("")) {
                // The target is removed through the tree first so the copy below, which passes
                // overwrite false, finds no entry of that name.
                deleteFile(context, documentSDCard, path, pathFileSave);
                File dirSystem = ArbSdcard.getDirectorySystem(context);
                // The bitmap is first written to a temporary file named by a new GUID in the app's
                // files directory, because the document tree is reached only through streams.
                String tmpFile = ArbSQLGlobal.newGuid();
                deleteFile(context, documentSDCard, dirSystem, tmpFile);
                image = new File(dirSystem, tmpFile);
                FileOutputStream outStream = new FileOutputStream(image);
                BufferedOutputStream buffer = new BufferedOutputStream(outStream);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, buffer);
                buffer.flush();
                buffer.close();
                File fileInput = new File(dirSystem, tmpFile);
                if (fileInput.exists()) {
                    File fileOutput = new File(path, pathFileSave);
                    // After the copy the temporary file is deleted whether or not the copy worked;
                    // the return is the target path on success and "" otherwise.
                    boolean copied = copyFile(context, documentSDCard, path, fileOutput, fileInput, false);
                    fileInput.delete();
                    return copied ? fileOutput.getPath() : "";
                }
                return "";
            }
        } catch (Exception ex) {
            ArbGlobal.addError(Error015, ex);
            return "";
        }
        return "";
    }

    private static boolean createDirDirSystem(File path, String pathDir) {
        File file = new File(path, pathDir);
        // mkdirs also creates missing parents; a directory that already exists counts as success.
        if (!file.isDirectory()) {
            ArbGlobal.addMes("create: " + pathDir);
            return (file.mkdirs());
        }
        return true;
    }

    private static boolean createDirDirDocument(Context context, String documentSDCard, File path, String pathDir) {
        try {
            // With isFile false the path is resolved to the parent of its last name, so "/a/b"
            // gives the document for "a" and getName supplies "b".
            DocumentFile final_document = openPathDocumentFile(context, documentSDCard, path, pathDir, false);
            if (final_document == null)
                return false;
            String name = ArbSdcard.getName(pathDir);
            // createDir ignores this method's result and checks existence afterwards.
            if (final_document.findFile(name) == null) {
                addMes("create: " + pathDir + "___" + name);
                final_document.createDirectory(name);
            } else {
                return true;
            }
        } catch (Exception ex) {
            ArbGlobal.addError(Error002, ex);
        }
        return false;
    }

    private static boolean copyFileSystem(File fileOutput, File fileInput) {
        try {
            // Nested finally blocks close the output before the input, even when reading or
            // writing throws.
            InputStream in = new FileInputStream(fileOutput);
            try {
                FileOutputStream out = new FileOutputStream(fileInput);
                try {
                    byte[] buf = new byte[4096];
                    int len;
                    // FileInputStream.read returns -1 at end of file, which ends the loop.
                    while ((len = in.read(buf)) >= 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Success is judged by the destination existing afterwards.
            return fileInput.exists();
        } catch (Exception ex) {
            ArbGlobal.addError(Error007, ex);
        }
        return false;
    }

    private static boolean copyDocumentFile(Context context, String documentSDCard, File path, File fileOutput, File fileInput, boolean overwrite) {

        try {
            addMes("---------------copyDocumentFile");
            InputStream fis = new FileInputStream(fileOutput);
            try {
                String nameOutput = "";
                if (fileInput.exists() == false) {
                    addMes("copyDocumentFile: not Found");
                }
                nameOutput = getName(fileInput.getPath());
                addMes("copyDocumentFile: " + nameOutput);
                // Resolves the destination's parent directory; openPathDocumentFile strips the
                // base path from the full destination path first.
                DocumentFile final_document = openPathDocumentFile(context, documentSDCard, path, fileInput.getPath(), false);
                if (final_document == null)
                    return false;
                if (overwrite == true) {
                    // With overwrite the existing destination is deleted through the tree, using
                    // the destination path with the base path cut out.
                    deleteFile(context, documentSDCard, path, fileInput.getPath().replace(path.getPath(), ""));
                }
                // If an entry of that name is still there, true is returned without copying; with
                // overwrite false this means an existing document is left as it was.
                if (final_document.findFile(getName(fileInput.getPath())) == null) {
                    // A null from createFile makes getUri throw, which is caught and gives false.
                    DocumentFile makeFile = final_document.createFile("*/*", nameOutput);
                    OutputStream out = context.getContentResolver().openOutputStream(makeFile.getUri());
                    try {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = fis.read(buf)) >= 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                    // The result checks the destination with java.io File.exists, not through the
                    // document tree.
                    return fileInput.exists();
                } else {
                    return true;
                }
            } finally {
                fis.close();
            }
        } catch (Exception ex) {
            ArbGlobal.addError(Error008, ex);
        }
        return false;
    }

    private static boolean deleteDirSystem(File path, String pathDir) {
        try {
            File file = new File(path, pathDir);
            File[] children = file.listFiles();
            // A null listing means the path is not a readable directory, so it is deleted on its
            // own.
            if (children == null) {
                file.delete();
            } else {
                for (int i = 0; i < children.length; i++) {
                    if (children[i].isDirectory()) {
                        // Child paths are rebuilt relative to path so the recursive call uses the
                        // same base.
                        deleteDirSystem(path, pathDir + File.separator + children[i].getName());
                    } else {
                        children[i].delete();
                    }
                }
                file.delete();
            }
            // Returns true even when a delete call returned false; only an exception gives false.
            return true;
        } catch (Exception ex) {
            ArbGlobal.addError(Error012, ex);
        }
        return false;
    }

    private static boolean deleteDirDocumentFile(Context context, String documentSDCard, File path, String pathDir) {
        try {
            addMes("deleteDirDocumentFile:" + pathDir);
            // isFile true resolves the last name as well, so pathDir names the entry itself.
            DocumentFile final_document = openPathDocumentFile(context, documentSDCard, path, pathDir, true);
            if (final_document == null)
                return false;
            final_document.delete();
            return true;
        } catch (Exception ex) {
            ArbGlobal.addError(Error013, ex);
        }
        return false;
    }

    private static File[] listFilesDocument(Context context, String documentSDCard, File path, String pathDir) {
        try {
            ArbGlobal.addMes("listFilesDocument:" + pathDir);
            DocumentFile final_document = openPathDocumentFile(context, documentSDCard, path, pathDir, true);
            if (final_document == null)
                return null;
            DocumentFile[] children = final_document.listFiles();
            // Each child becomes a File under path/pathDir built from its document name only;
            // these Files are names, not proof the java.io layer can open them.
            File[] children_file = new File[children.length];
            for (int i = 0; i < children.length; i++) {
                children_file[i] = new File(path, pathDir + File.separator + children[i].getName());
                ArbGlobal.addMes("getName:" + children_file[i].getPath());
            }
            return children_file;
        } catch (Exception ex) {
            ArbGlobal.addError(Error013, ex);
        }
        return null;
    }

    private static boolean isExistsDocument(Context context, String documentSDCard, File path, String pathDir) {
        try {
            // True as soon as every name in the path resolves.
            DocumentFile final_document = openPathDocumentFile(context, documentSDCard, path, pathDir, true);
            if (final_document == null) {
                return false;
            } else
                return true;
        } catch (Exception ex) {
            ArbGlobal.addError(Error013, ex);
        }
        return false;
    }

    /**
     * Returns the result of renameTo on the resolved document.
     */
    public static boolean renameDocumentFile(Context context, String documentSDCard, File path, File fileCurrent, File file) {
        try {
            // Resolves the current entry itself; only file.getName() is used below, so the parent
            // of file is never considered.
            DocumentFile final_document = openPathDocumentFile(context, documentSDCard, path, fileCurrent.getPath(), true);
            if (final_document == null) {
                return false;
            }
            return final_document.renameTo(file.getName());
        } catch (Exception ex) {
            ArbGlobal.addError(Error017, ex);
        }
        return false;
    }

    public static String getName(String filename) {
        try {
            int pos;
            int pos_last = -1;
            // Scans backwards from the second-to-last character down to index 1, so a trailing
            // separator and index 0 are skipped; "/a/b/" gives "b" and "/a" gives "a".
            for (pos = filename.length() - 2; pos > 0; pos--) {
                String currentChar = filename.substring(pos, pos + 1);
                if (currentChar.equals(File.separator)) {
                    pos_last = pos;
                    break;
                }
            }
            if (pos_last == -1) {
                // No inner separator: the whole string is returned with all separators removed.
                return filename.replace(File.separator, "");
            }
            pos_last++;
            String fileName = filename.substring(pos_last);
            return fileName.replace(File.separator, "");
        } catch (Exception ex) {
            ArbGlobal.addError(Error009, ex);
        }
        return "";
    }

    public static String getType(String filename) {
        try {
            int pos;
            int pos_last = -1;
            // Same backward scan for a dot, skipping the last character and index 0; "photo.jpg"
            // gives "jpg" while ".bashrc" gives "".
            for (pos = filename.length() - 2; pos > 0; pos--) {
                String currentChar = filename.substring(pos, pos + 1);
                if (currentChar.equals(".")) {
                    pos_last = pos;
                    break;
                }
            }
            if (pos_last == -1) {
                return "";
            }
            pos_last++;
            // The extension is returned without its dot.
            return filename.substring(pos_last);
        } catch (Exception ex) {
            ArbGlobal.addError(Error010, ex);
        }
        return "";
    }

    private static DocumentFile openPathDocumentFile(Context context, String documentSDCard, File path, String pathDir, boolean isFile) {
        try {
            String mainPath = path.getPath();
            // The untouched path is kept only to pass to setPermissionUrl.
            String fullPath = pathDir;
            addMes("openPathDocumentFile00: " + pathDir);
            // Every occurrence of the base path is cut out, so callers may pass either an absolute
            // path under path or a relative one.
            if (pathDir.indexOf(mainPath) >= 0)
                pathDir = pathDir.replace(mainPath, "");
            addMes("openPathDocumentFile01: " + pathDir);
            // One leading separator is dropped so the walk starts with the first name.
            if (pathDir.indexOf(File.separator) == 0)
                pathDir = pathDir.substring(1, pathDir.length());
            // Each resolve starts again from the tree root and asks for the permission again.
            DocumentFile final_document = setPermissionUrl(context, documentSDCard, fullPath);
            if (final_document == null)
                return null;
            // Each name before a separator is looked up one level at a time; a missing level
            // returns null. Trace with base "/storage/X" and "/storage/X/a/b.jpg": it becomes
            // "a/b.jpg", "a" is found, and "b.jpg" is left.
            while (pathDir.indexOf(File.separator) > 0) {
                int pos = pathDir.indexOf(File.separator);
                final_document = final_document.findFile(pathDir.substring(0, pos));
                if (final_document == null) {
                    return null;
                }
                pos++;
                pathDir = pathDir.substring(pos);
            }
            // With isFile false the last name stays unresolved and its parent is returned; an
            // empty remainder returns the tree root itself.
            if (isFile == true && !pathDir.equals("")) {
                final_document = final_document.findFile(pathDir);
            }
            if (final_document == null) {
                return null;
            }
            return final_document;
        } catch (Exception ex) {
            ArbGlobal.addError(Error019, ex);
        }
        return null;
    }

    /**
     * Turns documentSDCard into a tree DocumentFile and asks for persistable read and write access
     * to it. Returns null below API 19 or on any exception. The fullPath argument is only passed to
     * addMes, which does nothing.
     */
    public static DocumentFile setPermissionUrl(Context context, String documentSDCard, String fullPath) {
        try {
            String ret = "";
            addMes("setPermissionUrl: " + fullPath);
            if (Build.VERSION.SDK_INT >= 19) {
                addMes("documentSDCard: " + documentSDCard);
                Uri extStore = Uri.parse(documentSDCard);
                DocumentFile pickedDir = null;
                ret = ret + "_00";
                ret = ret + "_01";
                pickedDir = DocumentFile.fromTreeUri(context, extStore);
                ret = ret + "_01";
                // Requests read and write access on the tree URI for this package.
                context.grantUriPermission(context.getPackageName(), extStore, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Uri take = extStore;
                // Asks the system to keep the grant across restarts; if the URI has no grant to
                // persist it throws, and the catch below returns null.
                context.getContentResolver().takePersistableUriPermission(take, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                return pickedDir;

            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    // read
    public static String readDocumentFile(Context context, String documentSDCard, File path, String pathDir) {
        String ret = "";
        try {
            DocumentFile final_document = openPathDocumentFile(context, documentSDCard, path, pathDir, true);
            if (final_document == null) {
                return "";
            }
            // Reads through ArbDbGlobal.activity's content resolver, not the passed context.
            InputStream inputStream = ArbDbGlobal.activity.getContentResolver().openInputStream(final_document.getUri());

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            try {
                // Each line overwrites ret, so the result is the last line without its line
                // ending, and "" for an empty file.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    ret = receiveString;
                }
            } finally {
                inputStream.close();
                bufferedReader.close();
            }
        } catch (Exception ex) {
            ArbGlobal.addError(Error008, ex);
        }
        return ret;
    }

    public static boolean canWriteDirectoryExternal() {
        try {
            // A null external directory throws here and is reported as not writable.
            return getDirectoryExternal().canWrite();
        } catch (Exception ex) {

        }
        return false;
    }

    // debug messages are discarded
    private static void addMes(String str) {
    }
}
