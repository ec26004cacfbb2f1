/*
 * EditText with a drawable button drawn at the left edge when isRight1 is set and at the right
 * edge otherwise. A touch released inside a square the height of the view at that edge calls
 * clickButton. The listeners are registered once. The button bounds follow the view height, and
 * resizing is retried on each layout change until a nonzero height is seen. Subclasses override
 * the empty hooks and reloadImage, and the value helpers parse text or format it through
 * ArbDbFormat before setting it.
 */
package com.dalvevex.arbdatabase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvevex.arbstandard.ArbCompatEditText;
import com.dalvevex.arbstandard.ArbConvert;

public class ArbDbEditBut extends ArbCompatEditText {

    /**
     * Copied from the settings when the view is created; a later change to the setting does not
     * affect views that already exist.
     */
    public boolean isRight1 = ArbDbSetting.isUseRightLang;
    public Drawable bmpButton;

    public boolean isReadOnly = false;

    /**
     * Stays true until a nonzero height has been measured, so reloadButton keeps resizing on later
     * calls and stops once the real size is known.
     */
    private boolean isStartButton = true;
    /**
     * Guards listener registration, because reloadSetting runs from every constructor, from
     * refresh and on each layout change.
     */
    private boolean isStartEvent = true;

    public ArbDbEditBut(Context context) {
        super(context);
        reloadSetting(0);
    }

    public ArbDbEditBut(Context context, AttributeSet attrs) {
        super(context, attrs);
        reloadSetting(2);

    }

    public ArbDbEditBut(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        reloadSetting(1);

    }

    public void refresh() {
        reloadSetting(10);
        setButton();
    }

    private void reloadSetting(int number) {
        startSettingEvent();
        reloadButton();
    }

    private void reloadButton() {
        if (!isStartButton)
            return;

        reloadImage();

        // Before layout the height is 0, so a 32-pixel square is used and isStartButton stays true
        // so the next call tries again.
        int wh = this.getHeight();

        if (wh == 0) {
            wh = 32;
        } else {
            isStartButton = false;
        }

        // setCompoundDrawables uses the drawable's existing bounds, so the bounds must be set
        // before setButton places it.
        bmpButton.setBounds(0, 0, wh, wh);

        setButton();
    }

    private void startSettingEvent() {

        if (!isStartEvent)
            return;

        isStartEvent = false;

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {


                // Left mode example: paddingLeft 8 and height 40 make any release at x below 48 a
                // click. Right mode example: width 300, paddingRight 8 and height 40 make any
                // release at x above 252 a click. Returning false lets the EditText still handle
                // focus and cursor placement.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isRight1) {

                        if (event.getX() < ArbDbEditBut.this.getHeight()
                                + ArbDbEditBut.this.getPaddingLeft()) {
                            clickButton();
                        }

                    } else {


                        if (event.getX() > ArbDbEditBut.this.getWidth()
                                - ArbDbEditBut.this.getPaddingRight()
                                - ArbDbEditBut.this.getHeight()) {
                            clickButton();
                        }

                    }
                }
                return false;
            }
        });

        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each text change reapplies the button drawable through refresh.
                ArbDbEditBut.this.refresh();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ArbDbEditBut.this.clickAfterText();
            }
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clickFocus(hasFocus);
            }
        });

        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Layout changes retry the sizing until a real height is known.
                reloadSetting(11);
            }
        });
    }

    /**
     * Never returns null; any failure yields an empty string.
     */
    public String getStr() {
        String res = "";
        try {
            res = getText().toString();
            if (res == null)
                return "";
            else
                return res;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns 0 if the conversion throws.
     */
    public int getInt() {
        try {
            return ArbConvert.StrToInt(getStr());
        } catch (Exception ex) {
            return 0;
        }
    }

    public void clear() {
        setText("");
    }

    public double getDouble() {
        try {
            return ArbConvert.StrToDouble(getStr());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * setText also fires the watcher, which refreshes; the explicit refresh follows the new text
     * either way.
     */
    public void setStr(String ms) {
        this.setText(ms);
        refresh();
    }

    public void setInt(int top) {
        setStr(Integer.toString(top));
    }

    public void setDouble2(double top) {
        setStr(Double.toString(top));
    }

    public void setPrice(double value) {
        setStr(ArbDbFormat.price(value));
    }

    public void setQty(double value) {
        setStr(ArbDbFormat.qty(value));
    }

    public void setPrice(String value) {
        setStr(ArbDbFormat.price(value));
    }

    public void setPriceNone(double value) {
        setStr(ArbDbFormat.priceNone(value));
    }


    public void setQty(String value) {
        setStr(ArbDbFormat.qty(value));
    }

    /**
     * Loads only when no drawable is set yet, which lets a subclass override this method to pick a
     * different image.
     */
    public void reloadImage() {
        if (bmpButton == null)
            bmpButton = getResources().getDrawable(R.drawable.arb_remove);
    }

    /**
     * Indices 0 to 3 of getCompoundDrawables are left, top, right and bottom. Each branch reuses
     * the current drawables so that only the button slot changes.
     */
    public void setButton() {

        if (isReadOnly) {
            setCompoundDrawables(null,
                    getCompoundDrawables()[1], getCompoundDrawables()[2],
                    getCompoundDrawables()[3]);

        } else {
            if (isRight1) {
                setCompoundDrawables(getBitmap(),
                        getCompoundDrawables()[1], getCompoundDrawables()[2],
                        getCompoundDrawables()[3]);
            } else {
                setCompoundDrawables(getCompoundDrawables()[0],
                        getCompoundDrawables()[1], getBitmap(),
                        getCompoundDrawables()[3]);
            }
        }
    }

    public Drawable getBitmap() {
        return bmpButton;
    }

    /**
     * A null key listener stops keyboard input. isReadOnly is set before setButton so the button
     * placement sees the new state.
     */
    public void setReadOnly() {
        ArbDbEditBut.this.setKeyListener(null);
        this.isReadOnly = true;

        setButton();

    }

    /**
     * Empty hooks that subclasses override to react to button taps, focus changes and finished
     * text edits.
     */
    public void clickButton() {
    }

    public void clickFocus(boolean hasFocus) {
    }

    public void clickAfterText() {

    }
}
