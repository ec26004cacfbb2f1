/*
 * Spinner subclass with only the context and attribute constructors, so it can be created in code
 * or inflated from layouts.
 */
package com.dalvevex.arbstandard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Common base of the app's spinner views.
 */
public class ArbCompatSpinner extends Spinner {

    public ArbCompatSpinner(Context context) {
        super(context);
    }

    public ArbCompatSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
