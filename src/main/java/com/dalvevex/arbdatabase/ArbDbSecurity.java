/*
 * Holds the app's licence state in the shared static buyApp and derives the device identity
 * strings used to validate an activation key. getIMEI returns the platform identifier, or, when it
 * contains "NotAll", a stored serial that is mirrored into an encrypted file. getEncryptIMEI
 * prefixes that identifier with the flavor tag from getStartApp and encrypts it. chackKeyIMEI
 * compares a registered "V2_" key against AES encryptions of that identifier and sets buyApp flags
 * on a match, which isDemo, getTitleActive and getOrderID then read. Separate helpers keep a bill
 * counter and a block flag as small text files on external storage, and recoveryQR restores the
 * serial from a scanned code.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbstandard.ArbAES;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbDateTime;
import com.dalvevex.arbstandard.ArbSecurity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// واسط برقراری امنیت اطلاعات
public class ArbDbSecurity {
    /**
     * Shared, mutable licence state: chackKey, checkActiveDay and chackKeyIMEI write it, and
     * isDemo, getTitleActive and getOrderID read it. chackKey replaces it with a fresh instance
     * when checking throws.
     */
    public static ArbDbClass.BuyApp buyApp = new ArbDbClass.BuyApp();// بارگزاری اطلاعات کلید ورود به برنامه

    /**
     * Full, then subscription, then a positive day count each end demo mode. Any other state, or
     * an exception while reading buyApp, returns true.
     */
    public static boolean isDemo() { // برنامه در حالت دمو می باشد
        try {
            if (buyApp.isFull) return false;// برنامه دائمی و کامل می باشد
            if (buyApp.isSubscription) return false;// برنامه از نوع اشتراکی می باشد
            if (buyApp.day > 0) return false;// برنامه در حالت روزانه فعال می باشد

            // غیر از این بقیه حالت ها برنامه در حال دمو می باشد
        } catch (Exception e) {
            ArbDbGlobal.addError("DB408", e);
        }
        return true;
    }

    /**
     * Uses the same precedence as isDemo, so the title always matches the mode that ended the
     * demo. For example, day = 12 gives the licence text, "12" and the remaining-days text. Demo
     * mode returns an empty string.
     */
    public static String getTitleActive() { // عنوان نوع کلید ورود به برنامه
        try {
            if (buyApp.isFull) return ArbDbGlobal.getLang(R.string.full_version_lifetime);// کلید ورود بصورت دائمی و کامل می باشد
            if (buyApp.isSubscription) return ArbDbGlobal.getLang(R.string.monthly_subscription);// کلید ورود بصورت اشتراکی و ماهیانه می باشد
            if (buyApp.day > 0)
                return ArbDbGlobal.getLang(R.string.license) + " " + Integer.toString(buyApp.day) + " " + ArbDbGlobal.getLang(R.string.days_remaining);// کلید ورود بصورت روزانه فعال می باشد
        } catch (Exception e) {
            ArbDbGlobal.addError("DB409", e);
        }
        return "";
    }

    /**
     * Only a subscription has an order id; full and daily licences return an empty string.
     */
    public static String getOrderID() { // ID سفارش گوگل پلی
        if (buyApp.isSubscription)
            return ArbDbGlobal.activity.orderSubscriptionID;// سفارش در حالت اشتراک ماهیانه می باشد
        return "";
    }

    /**
     * The result is the trimmed AES ciphertext of the input under a fixed key. chackKeyIMEI
     * compares keys against this output, so changing the key or the trimming changes every valid
     * licence. A failure returns "".
     */
    public static String getKey(String imei) { // رمزگزاری IMEI دستگاه
        try {
            ArbAES aes = new ArbAES();
            return aes.encrypt(imei, "AES_KEY_PLACEHOLDER").trim();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB410", e);
            return "";
        }
    }

    /**
     * Because the date is appended to the input, each day produces a different key. Newlines are
     * removed so the result can be compared with a single-line stored key.
     */
    public static String getKeyBill(String imei, String date) { // رمزگزاری IMEI دستگاه بصورت روزانه
        String result = "";
        try {
            result = getKey(imei + date);
            result = result.replace("\n", "");
        } catch (Exception e) {
            ArbDbGlobal.addError("DB411", e);
        }
        return result;
    }

    /**
     * getEncryptIMEI prepends this tag, so the same device gets a different encrypted id per
     * flavor. Business1 splits on isActivationOptions, and any mode not listed falls through to
     * "mhm".
     */
    public static String getStartApp() { // نوع Flavor
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Account) return "acc";
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) return "distribution";
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1) return "waiter";
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) return "delivery";
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Pocket) return "pocket";
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue) return "catalogue";
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Part) return "part";
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) return "pos";
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) return "smartpos";
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1) {
            if (ArbDbTypeApp.isActivationOptions) {
                return "activation";
            }
            return "business";
        }
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) return "simplified";
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1) return "admin";
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Customer) return "customer";
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Display) return "display";

        return "mhm";
    }

    /**
     * Only a SecurityException is caught; in that case the method returns "".
     */
    public static String getDiviceSerial(ArbDbStyleActivity mActivity) {//دریافت شماره سریال دستگاه
        try {
            return ArbSecurity.getDiviceSerial(mActivity, false);
        } catch (SecurityException e) {
            ArbDbGlobal.addError("DB412", e);
        }
        return "";
    }

    /**
     * True when the platform identifier contains "NotAll", which selects the manual-serial path in
     * getIMEI. A SecurityException also returns true.
     */
    public static boolean isManuallyActive1(ArbDbStyleActivity mActivity) { //دریافت ایمی دستگاه
        try {
            String imei = ArbSecurity.getIMEI(mActivity);
            return imei.contains("NotAll");
        } catch (SecurityException e) {
            ArbDbGlobal.addError("DB413", e);
        }
        return true;
    }

    /**
     * Returns the platform identifier unchanged unless it contains "NotAll". In that case it
     * returns serial + "_" + device info + "_Manually". An empty result means no identifier is
     * available yet, and getEncryptIMEI passes that on.
     */
    public static String getIMEI(ArbDbStyleActivity mActivity) { //دریافت ایمی دستگاه
        try {
            // The device GUID is generated and persisted only once, the first time it still holds
            // the zero GUID.
            if (ArbDbSetting.deviceGUID1.equals("00000000-0000-0000-0000-000000000000")) {
                ArbDbSetting.deviceGUID1 = ArbDbGlobal.newGuid();
                ArbDbSetting.writeRegister();
            }
            ArbDbGlobal.addMes("deviceGUID:" + ArbDbSetting.deviceGUID1);

            String imei = ArbSecurity.getIMEI(mActivity);
            if (imei.contains("NotAll")) {//در این مرحله دستی فعال شده
                ArbDbGlobal.addMes("-----isManuallyActive:OK");
                ArbDbGlobal.addMes("--sn" + ArbDbSetting.serialNumber1);

                if (ArbDbSetting.serialNumber1.equals("")) {
                    // With no stored serial, the serial file is read only after ten runs or when
                    // external storage is writable. Otherwise the method returns "" and activation
                    // waits for a later run.
                    if (ArbDbGlobal.indexRunApp >= 10 || ArbDbSdcard.isCheckWriteExternal()) {
                        String getSerialNumberFile = getSerialNumberFile();
                        ArbDbGlobal.addMes("*****getFile: " + getSerialNumberFile);
                        if (!getSerialNumberFile.equals("")) {
                            ArbDbSetting.serialNumber1 = getSerialNumberFile;
                            ArbDbSetting.writeRegister();
                        }
                    } else {
                        return "";
                    }
                }

                // if length of serialNumber smaller than 10 char. create new serial
                if (ArbDbSetting.serialNumber1.length() < 10) {
                    ArbDbSetting.serialNumber1 = ArbDbGlobal.newGuid();
                    ArbDbSetting.writeRegister();
                }

                // serial number is empty. do nothing
                if (ArbDbSetting.serialNumber1.equals("")) return "";

                String getSerialNumberFile = getSerialNumberFile();
                ArbDbGlobal.addMes("getFile: " + getSerialNumberFile);

                // The file is rewritten whenever it is missing or differs from the registry, so
                // the registry value wins over the file copy.
                if (getSerialNumberFile.equals("") ||
                        !getSerialNumberFile.equals(ArbDbSetting.serialNumber1)) {
                    ArbDbGlobal.addMes("setFile: " + ArbDbSetting.serialNumber1);
                    setSerialNumberFile(ArbDbSetting.serialNumber1);
                }

                ArbDbGlobal.addMes("SerialNumber: " + ArbDbSetting.serialNumber1);
                // For example, serial "S" and device info "X" give "S_X_Manually".
                return ArbDbSetting.serialNumber1 + "_" + ArbSecurity.getDiviceInfo() + "_Manually";
            }
            return imei;
        } catch (SecurityException e) {
            ArbDbGlobal.addError("DB414", e);
        }
        return "";
    }

    public static String getEncryptIMEI(ArbDbStyleActivity mActivity) { //دریافت ایمی دستگاه رمزگزاری شده همراه با نوع Flavor
        try {
            String imei = getIMEI(mActivity);
            if (imei.equals("")) return "";

            // For example, the Account flavor with identifier "123" encrypts "acc123". The result
            // is trimmed and its newlines removed.
            imei = getStartApp() + imei;
            return ArbDbGlobal.encrypt(imei).trim().replace("\n", "");
        } catch (SecurityException e) {
            ArbDbGlobal.addError("DB415", e);
        }
        return "";
    }

    public static String getFingerprintID(ArbDbStyleActivity mActivity) { // رمزگزاری شناسه اثر انگشت
        try {
            // The fingerprint GUID is generated once and persisted. The raw platform identifier is
            // used here, not the manual form built by getIMEI.
            if (ArbDbSetting.fingerprintGUID.equals("00000000-0000-0000-0000-000000000000")) {
                ArbDbSetting.fingerprintGUID = ArbDbGlobal.newGuid();
                ArbDbSetting.writeRegister();
            }
            // IMEI دستگاه
            String imei = ArbSecurity.getIMEI(mActivity);
            String fingerprint = "Fing" + imei + ArbDbSetting.fingerprintGUID;
            ArbDbGlobal.addMes("FingerprintID: " + fingerprint);
            return ArbDbGlobal.encrypt(fingerprint).trim().replace("\n", "");
        } catch (SecurityException e) {
            ArbDbGlobal.addError("DB416", e);
        }
        return "";
    }

    /**
     * The subscription flag is copied from the activity first, then the stored key is checked.
     * buyApp is not reset before checking, so flags set earlier remain.
     */
    public static void chackKey(ArbDbStyleActivity mActivity) { // بررسی کلید ورود با مقدار فعلی در برنامه
        try {
            if (ArbDbGlobal.activity.isBuyingSubscription) {
                buyApp.isSubscription = true;
            }

            String key = ArbDbSetting.keyRegister;

            chackKeyIMEI(key, getEncryptIMEI(mActivity));

        } catch (Exception e) {
            ArbDbGlobal.addError("DB431", e);
            try {
                buyApp = new ArbDbClass.BuyApp();
            } catch (Exception ex) {
                ArbDbGlobal.addError("DB418", ex);
            }
        }
    }

    public static boolean chackCurrentKey(ArbDbStyleActivity mActivity, String key) { // بررسی کلید ورود با کلید فعلی در برنامه
        return chackCurrentKey(mActivity, key, false);
    }

    /**
     * isQuickCheck narrows the date search in chackKeyIMEI to 31 days and skips matching full
     * licences.
     */
    public static boolean chackCurrentKey(ArbDbStyleActivity mActivity, String key, boolean isQuickCheck) { // بررسی کلید ورود با کلید فعلی در برنامه
        try {
            if (chackKeyIMEI(key, getEncryptIMEI(mActivity), isQuickCheck)) return true;
        } catch (Exception e) {
            ArbDbGlobal.addError("DB419", e);
        }
        return false;
    }

    /**
     * Remaining days are dayKey - dayDate + 1, with 365 added to dayKey for each year the key date
     * lies ahead. For example, dayKey 5 next year and dayDate 360 give 5 + 365 - 360 + 1 = 11.
     * Results above 375 or below 0 become 0, and only a positive count returns true.
     */
    public static boolean checkActiveDay(String date) { // بررسی روزانه بودن فعال سازی برنامه
        try {
            Date Date = new Date();//امروز
            Date DateKey = ArbDateTime.strToDate(date);//تاریخ کلید

            int yearDate = ArbDateTime.getYear(Date);
            int yearKey = ArbDateTime.getYear(DateKey);
            int dayDate = ArbDateTime.getDay(Date);
            int dayKey = ArbDateTime.getDay(DateKey);

            if (yearKey > yearDate) {
                for (int y = 0; y < yearKey - yearDate; y++) {
                    dayKey += 365;
                }
            }

            buyApp.day = dayKey - dayDate + 1;
            // at maximum 375 days
            // بیشتر از 375 روز غیرمجاز
            if (buyApp.day > 375 || buyApp.day < 0) buyApp.day = 0;

            // فعال سازی فقط در حالت مثبت بودن امکان پذیر است
            if (buyApp.day > 0) return true;

            return false;

        } catch (Exception e) {
            ArbDbGlobal.addError("DB420", e);
        }

        // An exception leaves no active days.
        buyApp.day = 0;
        return false;
    }

    public static boolean chackKeyIMEI(String keyRegister, String imei) { // بررسی کلید ورود با IMEI داده شده
        return chackKeyIMEI(keyRegister, imei, false);
    }

    /**
     * Expected key layout is "V2_", then 6 hex option characters, then the ciphertext. An empty
     * identifier or a key of five characters or fewer is rejected before any substring is taken.
     */
    public static boolean chackKeyIMEI(String keyRegister, String imei, boolean isQuickCheck) { // بررسی کلید ورود با IMEI داده شده
        if (imei.equals("")) return false;

        if (keyRegister.length() <= 5) return false;

        keyRegister = keyRegister.replace("\n", "");

        String result = "";// رمزگزاری شده IMEI با کلید باید همین عبارت باشد

        String key;// کلید اصلی دستگاه
        String keyCode = keyRegister.substring(0, 3);// شماره نسخه

        //***************************Version 2***********************
        if (keyCode.equals("V2_")) {
            ArbDbGlobal.addMes("Key V2");
            String endApp2 = keyRegister.substring(3, 9);// 6 کاراکتر نوع کلید
            key = keyRegister.substring(9, keyRegister.length());// کلید بعد 6 کاراکتر
            // The option hex is turned into a bit string, and each flag is read by its character
            // position in that string.
            String binaryCode = hex2binary(endApp2);// تبدیل کاراکترهای 6 دلخواه به باینری
            boolean inputActive = ArbConvert.StrToBool(binaryCode.substring(1, 2));//input active time
            boolean isDeleteFinal = ArbConvert.StrToBool(binaryCode.substring(11, 12));//isDeleteAllBill
            boolean isModifyBill = ArbConvert.StrToBool(binaryCode.substring(12, 13));//isModifyBill
            boolean isFull = ArbConvert.StrToBool(binaryCode.substring(13, 14));//is full

            // The identifier compared is recomputed from ArbDbGlobal.activity; the imei argument
            // only decides the early empty-string return.
            String imeiKey = getEncryptIMEI(ArbDbGlobal.activity);// رمزگزاری شده IMEI

            // A timed key was encrypted with its end date, so each date from today forward is
            // tried. The first match is that end date, and checkActiveDay turns it into remaining
            // days. For example, a key made for 20 days ahead matches at i = 20 and gives day =
            // 21.
            if (inputActive) {
                Date Date = new Date();

                // number of days to check
                int countV2 = 375;

                if (isQuickCheck) countV2 = 31;

                for (int i = 0; i < countV2; i++) {
                    // جدید
                    String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date);// یک روز انتهای ذلیخ

                    // The option code is part of the encrypted input, so editing the option hex
                    // makes the key stop matching.
                    String imeiDate = imeiKey + keyCode + endApp2;
                    result = getKeyBill(imeiDate, date);// داده به رمز تبدیل میشود
                    String result2 = result.replace("\n", "");

                    if (key.equals(result) || key.replace("\n", "").equals(result2)) {
                        if (checkActiveDay(date)) {
                            buyApp.isDeleteFinal = isDeleteFinal;
                            buyApp.isModifiedBill = isModifyBill;
                            return true;
                        }
                    }
                    Date = ArbDateTime.addDay(Date, 1);//end of date
                }
            } else {
                // An untimed key counts only when the full bit is set, and never during a quick
                // check.
                if (isFull && !isQuickCheck) {
                    String imeiDate = imeiKey + keyCode + endApp2;
                    result = getKey(imeiDate);// داده به رمز تبدیل میشود
                    String result2 = result.replace("\n", "");
                    if (key.equals(result) || key.replace("\n", "").equals(result2)) {
                        buyApp.isDeleteFinal = isDeleteFinal;
                        buyApp.isModifiedBill = isModifyBill;
                        buyApp.isFull = true;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Uses BigInteger radix conversion, so "1F" gives "11111". Invalid hex returns "".
     */
    private static String hex2binary(String hexRecord) { // تبدیل کد هگزان به باینری
        try {
            BigInteger bi = new BigInteger(hexRecord, 16);
            return bi.toString(2);
        } catch (Exception e) {
            ArbDbGlobal.addError("DB402", e);
        }
        return "";
    }


    /**
     * The last line of the file sets the count. The result is 0 when storage is not writable, the
     * file is missing or reading fails.
     */
    public static int loadHistoryBill() { //  بارگزاری تعداد فاکتور برای بررسی در حالت تست از فایل متنی
        int result = 0;
        try {
            if (ArbDbSdcard.canWriteDirectoryExternal()) {
                File dir = ArbDbSdcard.getDirectoryExternal();
                String filePath = ArbDbConst.defSecurity + ArbDbConst.defSecurityFile();
                File dirWithFile = new File(dir, filePath);
                if (dirWithFile.exists()) {
                    InputStream inputStream = new FileInputStream(dirWithFile);
                    InputStreamReader inputreader = new InputStreamReader(inputStream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line;

                    try {
                        while ((line = buffreader.readLine()) != null) {
                            result = ArbConvert.StrToInt(line);
                        }
                    } finally {
                        inputStream.close();
                        buffreader.close();
                    }
                    return result;
                }
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB422", e);
        }

        return result;
    }

    public static int saveHistoryBill(int nBill) { //  ذخیره تعداد فاکتور برای بررسی در حالت تست در فایل متنی
        // The stored count is loaded first, written back and returned; the folder is created
        // before writing.
        int result = loadHistoryBill();

        try {
            String mainFolder = ArbDbConst.defSecurity;
            String filePath = mainFolder + ArbDbConst.defSecurityFile();

            File saveDir = ArbDbSdcard.getDirectoryExternal();
            // Check whether we can write in external Directory
            if (!ArbDbSdcard.canWriteDirectoryExternal()) return result;

            ArbDbSdcard.createDirExternal(mainFolder);

            File fileSave = new File(saveDir, filePath);

            FileOutputStream writer = new FileOutputStream(fileSave);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(writer, "UTF-8");
            myOutWriter.append(Integer.toString(result));
            myOutWriter.flush();

            myOutWriter.close();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB423", e);
        }

        return result;
    }

    /**
     * The app counts as blocked only when the last line of the block file parses to 1.
     */
    public static boolean isBlockApp() {
        int result = 0;
        try {
            if (ArbDbSdcard.canWriteDirectoryExternal()) {
                File dir = ArbDbSdcard.getDirectoryExternal();
                String filePath = ArbDbConst.defSecurity + ArbDbConst.defSecurityBlock();
                File dirWithFile = new File(dir, filePath);
                if (dirWithFile.exists()) {
                    InputStream inputStream = new FileInputStream(dirWithFile);
                    InputStreamReader inputreader = new InputStreamReader(inputStream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line;
                    try {
                        while ((line = buffreader.readLine()) != null) {
                            result = ArbConvert.StrToInt(line);
                        }
                    } finally {
                        inputStream.close();
                        buffreader.close();
                    }
                }
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB424", e);
        }

        return result == 1;
    }

    /**
     * Unblocking deletes the file. Blocking writes "1" and a newline, which isBlockApp reads back.
     */
    public static void setBlockApp(boolean isBlock) {
        try {
            String mainFolder = ArbDbConst.defSecurity;
            String filePath = mainFolder + ArbDbConst.defSecurityBlock();

            File saveDir = ArbDbSdcard.getDirectoryExternal();
            // Check whether we can write in external Directory
            if (!ArbDbSdcard.canWriteDirectoryExternal()) return;

            ArbDbSdcard.createDirExternal(mainFolder);

            File fileSave = new File(saveDir, filePath);
            if (!isBlock) {
                if (fileSave.exists()) fileSave.delete();
                return;
            }

            FileOutputStream writer = new FileOutputStream(fileSave);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(writer, "UTF-8");
            myOutWriter.append(Integer.toString(1));
            myOutWriter.append("\n");

            myOutWriter.flush();

            myOutWriter.close();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB425", e);
        }
    }

    /**
     * The serial is stored encrypted; an empty file returns "" without attempting to decrypt.
     */
    public static String getSerialNumberFile() {
        try {
            String fileName = ArbDbConst.defGoldenPath() + ArbDbConst.serialNumberFile();
            String result = ArbDbSdcard.getTextFile(fileName);
            if (result.equals("")) return result;
            result = ArbDbGlobal.decrypt(result.trim());
            return result;
        } catch (Exception e) {
            ArbDbGlobal.addError("DB426", e);
        }

        return "";
    }

    public static void setSerialNumberFile(String serialNumber) {
        try {
            String fileName = ArbDbConst.defGoldenPath() + ArbDbConst.serialNumberFile();
            ArbDbSdcard.setTextFile(fileName, ArbDbGlobal.encrypt(serialNumber));
        } catch (Exception e) {
            ArbDbGlobal.addError("DB427", e);
        }
    }

    /**
     * Only text carrying the "recovery:" marker is handled. A decrypt result that is empty or
     * equal to its input counts as failure. On success the serial is saved and the activation
     * screen opened.
     */
    public static void recoveryQR(String qrCode) {//بازیابی شماره سریال از ساختار qr code
        try {
            if (!qrCode.contains("recovery:")) return;

            qrCode = qrCode.replace("recovery:", "");
            String result = ArbDbGlobal.decrypt(qrCode);

            // has not been replaced with decrypt method
            if (result.equals("") || result.equals(qrCode)) return;

            ArbDbSetting.serialNumber1 = result;
            ArbDbSetting.writeRegister();

            ArbDbGlobal.activity.openActive1();

        } catch (SecurityException e) {
            ArbDbGlobal.addError("DB421", e);
        }
    }
}
