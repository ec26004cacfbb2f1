/*
 * Maps a language index to its two-letter code, looks up that language's raw dictionary resources
 * by name, and tests whether the device locale or a text is Arabic.
 */
package com.dalvevex.arbstandard;

import android.content.Context;

import java.util.Locale;

/**
 * Language information. The language index is the one of the language buttons: 0 English,
 * 1 Arabic, 2 French, 3 Turkish, 4 Russian, 5 German, 6 Spanish, 7 Italian, 8 Chinese,
 * 9 Portuguese, 10 Indonesian, 11 Japanese, 12 Dutch, 13 Hindi, 14 Kurdish. The dictionary of a
 * language is the raw resource "lang_" (screen texts) or "acc_" (names in the tables) followed by
 * its code; 0 when the app has none.
 */
public class ArbInfo {
    /**
     * The order must match the language indexes; a code added here needs raw resources named after
     * it.
     */
    private static final String[] codeLang = new String[]{"en", "ar", "fr", "tr", "ru", "de", "es",
            "it", "zh", "pt", "id", "ja", "nl", "hi", "ku"};

    //------------------------------------------------------------------------------------------------
    public static int getFileLang(Context context, int index) {
        //--------------------------------------------------------------------------------------------
        if (index < 0 || index >= codeLang.length) return 0;
        // Example: index 1 looks up the raw resource "lang_ar"; an index outside 0..14 gives 0
        // without any lookup.
        return ArbFile.getRawID(context, "lang_" + codeLang[index]);
    }
    //------------------------------------------------------------------------------------------------
    public static int getFileLangAcc(Context context, int index) {
        //--------------------------------------------------------------------------------------------
        if (index < 0 || index >= codeLang.length) return 0;
        return ArbFile.getRawID(context, "acc_" + codeLang[index]);
    }
    //------------------------------------------------------------------------------------------------
    public static boolean isAutoArabic(Context context) {
        //--------------------------------------------------------------------------------------------
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // Only the first of the device's preferred locales is checked, and only by its language
        // code, so Arabic of any region counts.
        return locale.getLanguage().equals("ar");
    }
    //------------------------------------------------------------------------------------------------
    public static boolean isWordArabic(String text) {
        //--------------------------------------------------------------------------------------------
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // One character in the Arabic block U+0600..U+06FF is enough; an empty text gives
            // false.
            if (c >= '\u0600' && c <= '\u06FF') return true;
        }
        return false;
    }
}
