/*
 * text40ToByte splits the text on line breaks, turns each line into left-to-right display order
 * through toVisual, joins the lines again and encodes the result.
 */
package com.dalvevex.arbstandard;

import java.text.Bidi;

/**
 * Text for receipt printers: the printer prints bytes from left to right, so right-to-left runs
 * (Arabic) are put in visual order first; the bytes are in the Arabic code page windows-1256.
 */
public class ArbArabic {

    //------------------------------------------------------------------------------------------------
    public static byte[] text40ToByte(String text) throws Exception {
        //--------------------------------------------------------------------------------------------
        StringBuilder visual = new StringBuilder();
        // The -1 limit keeps trailing empty lines, so blank lines at the end still print.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) visual.append('\n');
            visual.append(toVisual(lines[i]));
        }
        // Characters missing from windows-1256 are replaced by the encoder's replacement byte
        // instead of causing an error.
        return visual.toString().getBytes("windows-1256");
    }
    //------------------------------------------------------------------------------------------------
    private static String toVisual(String line) {
        //--------------------------------------------------------------------------------------------
        Bidi bidi = new Bidi(line, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        // Lines with no right-to-left text are returned unchanged.
        if (bidi.isLeftToRight()) return line;
        int count = bidi.getRunCount();
        byte[] levels = new byte[count];
        Object[] runs = new Object[count];
        for (int i = 0; i < count; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            StringBuilder run = new StringBuilder(line.substring(bidi.getRunStart(i), bidi.getRunLimit(i)));
            // An odd embedding level marks a right-to-left run, whose characters are reversed
            // here; reorderVisually then puts the runs themselves in display order.
            if ((levels[i] & 1) != 0) run.reverse();
            runs[i] = run;
        }
        Bidi.reorderVisually(levels, 0, runs, 0, count);
        StringBuilder result = new StringBuilder();
        for (Object run : runs) result.append(run);
        return result.toString();
    }
}
