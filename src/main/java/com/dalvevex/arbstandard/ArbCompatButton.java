/*
 * Button subclass that keeps the three standard view constructors, so layouts can inflate it and
 * code can build it; all behaviour comes from Button unchanged.
 */
package com.dalvevex.arbstandard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Common base of the app's button views.
 */
public class ArbCompatButton extends Button {

    public ArbCompatButton(Context context) {
        super(context);
    }

    public ArbCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArbCompatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
