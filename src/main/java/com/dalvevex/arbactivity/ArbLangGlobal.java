/*
 * Forwards error logging, message logging and message display unchanged to ArbGlobal, so this
 * package writes to the shared log through its own class name.
 */
package com.dalvevex.arbactivity;

import android.app.Activity;

import com.dalvevex.arbstandard.ArbGlobal;

/**
 * Message helpers of this package; they write to the same log as ArbGlobal.
 */
public class ArbLangGlobal {

    public static void addError(String code, Exception ex) {
        ArbGlobal.addError(code, ex);
    }

    public static void addMes(String mes) {
        ArbGlobal.addMes(mes);
    }

    public static void showMes(Activity act, String mes) {
        ArbGlobal.showMes(act, mes);
    }
}
