/*
 * Edit field whose button is a delete icon that clears the text, plus helpers that hide a value
 * behind a permission hint.
 */
package com.dalvevex.arbdatabase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ArbDBEditText extends ArbDbEditBut {
    public boolean isIconDelete = true;
    public ArbDBEditText(Context context) {
        super(context);
    }
    public ArbDBEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public ArbDBEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Drawable getBitmap() {
        // The icon appears only when this field and the global setting both allow it and the field
        // holds text.
        if (!isIconDelete) return null;
        if (!ArbDbSetting.isIconDelete) return null;
        if (getText().toString().equals("")) return null;
        return bmpButton;
    }

    @Override
    public void clickButton() {
        // A read-only field is never cleared.
        if ((!isReadOnly) && (ArbDbSetting.isIconDelete)) setStr("");
    }

    public void setTextSecurity(CharSequence s, boolean isSecurity) {
        // When isSecurity is true the value s is not shown at all; only the hint is.
        if (isSecurity) {
            setHint(ArbDbGlobal.getLang(R.string.mes_you_have_authority));
            setText("");
        } else {
            setHint("");
            setText(s);
        }
    }

    public void clearTextSecurity() {
        setHint("");
        setText("");
    }
}
