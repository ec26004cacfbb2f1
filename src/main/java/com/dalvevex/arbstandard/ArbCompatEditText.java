/*
 * EditText subclass exposing the three standard view constructors so it can be inflated from
 * layout XML or created in code; it adds no behaviour of its own.
 */
package com.dalvevex.arbstandard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Common base of the app's text edit views.
 */
public class ArbCompatEditText extends EditText {

    public ArbCompatEditText(Context context) {
        super(context);
    }

    public ArbCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArbCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
