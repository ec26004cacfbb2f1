/*
 * An edit field with a barcode button. execute stores the activity and a request code, and
 * pressing the button passes that code to ArbDbGlobal.openBarcode before resetting the text color
 * to black.
 */
package com.dalvevex.arbdatabase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class ArbDbBarcodeEdit extends ArbDbEditBut {
    public ArbDbBarcodeEdit(Context context) {
        super(context);
    }

    public ArbDbBarcodeEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArbDbBarcodeEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ArbDbStyleActivity act;
    /**
     * Until execute runs, act is null, so the button only resets the color.
     */
    public int requestBarcode = 0;

    public void execute(ArbDbStyleActivity act){
        // The one-argument form uses request code 6.
        execute(act, 6);
    }

    public void execute(ArbDbStyleActivity act, int requestBarcode){
        this.act = act;
        this.requestBarcode = requestBarcode;
    }

    @Override
    public void reloadImage() {
        // The drawable is loaded once and reused on later calls.
        if (bmpButton == null) bmpButton = getResources().getDrawable(R.drawable.barcode_edit);
    }

    @Override
    public void clickFocus(boolean hasFocus) {

    }

    @Override
    public void clickButton() {
        try {
            if (act != null) {
                ArbDbGlobal.openBarcode(act, requestBarcode);
            }
            setTextColor(Color.BLACK);
        } catch (Exception e) {
            ArbDbGlobal.addError("DB134", e);
        }
    }
}
