/*
 * Variant of ArbDbEditBut that shows a search drawable and passes taps on that button to a
 * listener registered with setOnClickButton.
 */
package com.dalvevex.arbdatabase;

import android.content.Context;
import android.util.AttributeSet;

public class ArbDbEditButton extends ArbDbEditBut {

    public OnClickButton mOnClickButton;

    public interface OnClickButton {
        void onClickButton();
    }

    public void setOnClickButton(OnClickButton listener) {
        mOnClickButton = listener;
    }



    public ArbDbEditButton(Context context) {
        super(context);
    }

    public ArbDbEditButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ArbDbEditButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void reloadImage() {

        // The base class loads its drawable only when bmpButton is null, so overriding this method
        // is enough to change the image.
        if (bmpButton == null)
            bmpButton = getResources().getDrawable(R.drawable.arb_db_search);
    }

    @Override
    public void clickButton() {
        super.clickButton();

        try {
            // If no listener was set, the resulting exception is caught and logged as DB195, so
            // the tap only writes a log entry.
            mOnClickButton.onClickButton();
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB195", ex);
        }
    }

}
