/*
 * Checks ArbLang's English-to-Arabic lookup against the app's own lang_en and lang_ar raw files.
 * Both files are read line by line, so line i of one file counts as the translation of line i of
 * the other. The test takes the first pair that differs and loads both files into ArbLang. It then
 * expects the Arabic line back for the English one, an unknown phrase returned unchanged, and the
 * reverse lookup after setDefault.
 */
package com.dalvevex.arbactivity;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalvevex.arbstandard.ArbFile;
import com.dalvevex.arbstandard.ArbInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArbLangTest {

    private static List<String> lines(Context context, int rawID) throws Exception {
        List<String> lines = new ArrayList<String>();
        // Removing U+FEFF drops a byte-order mark, so the first line of a file saved with one
        // still compares equal.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(rawID), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) lines.add(line.replace("\uFEFF", ""));
        }
        return lines;
    }

    @Test
    public void englishTextIsTranslatedToArabicOrKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int rawEn = ArbFile.getRawID(context, "lang_en");
        int rawAr = ArbFile.getRawID(context, "lang_ar");
        List<String> en = lines(context, rawEn);
        List<String> ar = lines(context, rawAr);
        // Skips blank lines and lines that are the same in both files, because those cannot show
        // that a translation happened. The files need at least one differing pair, or get throws.
        int i = 0;
        while (en.get(i).equals("") || ar.get(i).equals("") || en.get(i).equals(ar.get(i))) i++;

        ArbLang lang = new ArbLang(context);
        lang.load(rawEn, rawAr, ArbInfo.getFileLang(context, 1), ArbLang.TConvertType.EngToArb);

        assertEquals(ar.get(i), lang.getLang(en.get(i)));
        assertEquals("No such phrase 42", lang.getLang("No such phrase 42"));
        lang.setDefault();
        assertEquals(en.get(i), lang.getLang(ar.get(i)));
    }
}
