/*
 * A button that shows an icon beside its text: on top, or on the left or right depending on
 * language direction. setImage loads and sizes the drawable and places it through setButton. The
 * first setImage call also registers a text listener that places the icon again whenever the text
 * changes. No icon is placed when no image is set or icons are turned off in settings.
 */
package com.dalvevex.arbdatabase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.dalvevex.arbstandard.ArbCompatButton;

public class ArbDbButton extends ArbCompatButton {
    private ArbDbStyleActivity act;
    public boolean isTop = false;
    /**
     * Read from settings when the button is built; later changes to the setting do not update it.
     */
    public boolean isRight1 = ArbDbSetting.isUseRightLang;

    public ArbDbButton(Context context) {
        super(context);
    }

    public ArbDbButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArbDbButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only one of the four compound slots is replaced (top, left or right); the others keep their
     * current drawables.
     */
    public void setButton(){
        if (imageID == 0 || !ArbDbSetting.isShowIcon) return;
        Drawable mdrag = getBitmap(); if (mdrag == null) return;
        if (isTop) {
            setCompoundDrawables(getCompoundDrawables()[0], mdrag, getCompoundDrawables()[2], getCompoundDrawables()[3]);
        } else {
            if (!isRight1) setCompoundDrawables(mdrag, getCompoundDrawables()[1], getCompoundDrawables()[2], getCompoundDrawables()[3]);
            else setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], mdrag, getCompoundDrawables()[3]);
        }
    }

    public Drawable bmpButton = null;
    public Drawable getBitmap(){
        return bmpButton;
    }

    private int imageID = 0;
    private boolean isStartEvent = true;

    public void setImage(ArbDbStyleActivity act, int imageID2) {
        try {
            // The size comes from ArbDbGlobal.activity resources while the drawable comes from
            // this view's own resources. Bounds are set here because setCompoundDrawables uses
            // them as given.
            this.act = act; imageID = imageID2; int lIcon = (int)ArbDbGlobal.activity.getResources().getDimension(R.dimen.button_main_icon);
            if (isTop) lIcon = (int)ArbDbGlobal.activity.getResources().getDimension(R.dimen.button_main_icon_vertical);
            bmpButton = getResources().getDrawable(imageID); bmpButton.setBounds(0, 0, lIcon, lIcon);
            refresh(); startSettingEvent();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB143", e);
        }
    }

    public void refresh(){
        setButton();
    }

    private void startSettingEvent(){
        // isStartEvent keeps listeners from being added again when setImage is called repeatedly.
        if (!isStartEvent) return; isStartEvent = false;
        this.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refresh();
            }
        });
        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            }
        });
    }
}
