/*
 * Holds app-wide static settings: the active mode among the ModeApp values, defaulting to Account,
 * a few string and flag fields, and the display size that startTypeAppMain picks.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbstandard.ArbGlobal;

public class ArbDbTypeApp {
    public enum ModeApp {Account, Waiter1, Delivery, Pocket, Catalogue, Part, Distribution, Display,
        Customer, Admin1, POS, Business1, Simplified, SmartPos}

    public static ArbDbTypeApp.ModeApp modeApp = ArbDbTypeApp.ModeApp.Account;//نموذج الحل الحالي
    public static String base64PublicKey = "";
    public static String oneDriveID = "YOUR_ONEDRIVE_CLIENT_ID";// to connect skydrive
    public static boolean isActivationOptions = false; //تفعيل بعض الاختيارات الخاصة

    public static void startTypeAppMain(ArbCompatActivity act) {//حجم العرض حسب نوع الجهاز
        // Overwrites ArbDbSetting.typeSize on every call: Medium for a tablet, Small otherwise.
        if (ArbGlobal.isTab(act))
            ArbDbSetting.typeSize = ArbDbClass.TypeSize.Medium;
        else
            ArbDbSetting.typeSize = ArbDbClass.TypeSize.Small;
    }
}
