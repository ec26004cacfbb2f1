/*
 * Edit field built on ArbDbEditBut that keeps all its constructors but supplies no button
 * drawable, since getBitmap returns null.
 */
package com.dalvevex.arbdatabase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ArbDBEditNull extends ArbDbEditBut {
    public ArbDBEditNull(Context context) {
        super(context);
    }
    public ArbDBEditNull(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ArbDBEditNull(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Drawable getBitmap() {
        return null;
    }

}
