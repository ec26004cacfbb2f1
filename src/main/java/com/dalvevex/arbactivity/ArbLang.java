/*
 * Turns parallel raw dictionary files into two in-memory maps and answers lookups from the first.
 * One map goes from source phrase to translation and the other from translation back to English.
 * Each load builds both maps afresh, and until a load adds entries getLang just returns its
 * argument. setDefault swaps the reverse map in, so later lookups turn translated text back into
 * English.
 */
package com.dalvevex.arbactivity;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Translation table built from parallel raw dictionaries: UTF-8 text, one phrase per line, and
 * line i of every file of a set is the same phrase in each language (lang_en / lang_ar / ... for
 * the screens, acc_en / acc_ar / ... for names in the tables).
 * load() makes the table for a type: None keeps the English texts, EngToArb translates English
 * to the target (Arabic) file, EngToLat translates English and Arabic to the target (Latin
 * language) file. getLang returns the text itself when the table does not know it. setDefault()
 * turns the table round, so the texts already translated go back to English.
 */
public class ArbLang {

    public enum TConvertType {None, EngToArb, EngToLat}

    /**
     * Set by load and reset to None by setDefault.
     */
    public TConvertType defType = TConvertType.None;
    private final Context context;
    /**
     * Source phrase to target phrase; this is the only map getLang reads.
     */
    private HashMap<String, String> table = new HashMap<String, String>();
    /**
     * Target phrase to its English line, filled during load so that setDefault can turn the table
     * round.
     */
    private HashMap<String, String> tableDefault = new HashMap<String, String>();

    //------------------------------------------------------------------------------------------------
    public ArbLang(Context context) {
        //--------------------------------------------------------------------------------------------
        this.context = context;
    }
    //------------------------------------------------------------------------------------------------
    public void load(int rawEn, int rawAr, int rawTarget, TConvertType type) throws Exception {
        //--------------------------------------------------------------------------------------------
        defType = type;
        // New maps on every load, so no entry of an earlier load survives, even when the method
        // returns early below.
        table = new HashMap<String, String>();
        tableDefault = new HashMap<String, String>();
        // With no conversion, or with a missing English or target resource, both maps stay empty
        // and getLang returns every text unchanged.
        if (type == TConvertType.None || rawEn == 0 || rawTarget == 0) return;

        ArrayList<String> en = readLines(rawEn);
        ArrayList<String> target = readLines(rawTarget);
        ArrayList<String> ar = null;
        // The Arabic file is read only for EngToLat, so Arabic texts also lead to the Latin
        // target; EngToArb ignores rawAr.
        if (type == TConvertType.EngToLat && rawAr != 0) ar = readLines(rawAr);

        // Lines pair by index, and the loop stops at the shorter of the English and target files,
        // so the extra lines of the longer one are dropped.
        for (int i = 0; i < en.size() && i < target.size(); i++) {
            String textTarget = target.get(i);
            // An empty target line means the phrase has no translation, so neither map gets it and
            // getLang returns the source text as it is.
            if (textTarget.equals("")) continue;
            addPhrase(en.get(i), textTarget, en.get(i));
            // Arabic lines past the end of that file are skipped; e.g. with 10 English, 10 target
            // and 8 Arabic lines, phrases 8 and 9 map from English only.
            if (ar != null && i < ar.size()) addPhrase(ar.get(i), textTarget, en.get(i));
        }
    }
    //------------------------------------------------------------------------------------------------
    private void addPhrase(String source, String target, String english) {
        //--------------------------------------------------------------------------------------------
        if (source.equals("")) return;
        // the first line of a phrase wins when a dictionary has it twice
        if (!table.containsKey(source)) table.put(source, target);
        // The reverse entry also keeps the first English line given for a target, so two English
        // phrases translated alike both turn back into the earlier one.
        if (!english.equals("") && !tableDefault.containsKey(target)) tableDefault.put(target, english);
    }
    //------------------------------------------------------------------------------------------------
    private ArrayList<String> readLines(int rawID) throws Exception {
        //--------------------------------------------------------------------------------------------
        ArrayList<String> lines = new ArrayList<String>();
        InputStream in = context.getResources().openRawResource(rawID);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // a byte order mark at the start of the file is not part of the first phrase
                if (lines.size() == 0 && line.startsWith("\uFEFF")) line = line.substring(1);
                lines.add(line);
            }
        } finally {
            // Closing in finally releases the raw stream even when a read fails; the exception
            // still reaches load's caller.
            in.close();
        }
        return lines;
    }
    //------------------------------------------------------------------------------------------------
    public void setDefault() {
        //--------------------------------------------------------------------------------------------
        table = tableDefault;
        // A second setDefault without a new load makes the table empty, and getLang then returns
        // every text as given.
        tableDefault = new HashMap<String, String>();
        defType = TConvertType.None;
    }
    //------------------------------------------------------------------------------------------------
    public String getLang(String text) {
        //--------------------------------------------------------------------------------------------
        String result = table.get(text);
        // Unknown text comes back unchanged, and a null argument comes back as null.
        return result == null ? text : result;
    }
    //------------------------------------------------------------------------------------------------
    public String getLang(int resId) {
        //--------------------------------------------------------------------------------------------
        return getLang(context.getString(resId));
    }
}
