/*
 * EditText subclass adding getStr, which returns the current text as a String; its two
 * constructors support creation in code and inflation from layouts.
 */
package com.dalvevex.arbstandard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text edit whose text is read with getStr().
 */
public class ArbEditText extends EditText {

    public ArbEditText(Context context) {
        super(context);
    }

    public ArbEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getStr() {
        return getText().toString();
    }
}
