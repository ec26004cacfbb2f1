/*
 * Dialog base that loads a given layout with no title bar, applies the language direction and
 * colours from ArbDbGlobal to the view with id layout_main, and fills the textTitle view with
 * translated text. Helpers walk a LinearLayout tree to realign text when the context is
 * auto-Arabic, and switch the soft keyboard mode of the window.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvevex.arbstandard.ArbInfo;

public class ArbDbDialog extends Dialog {
    /**
     * Stored by startSetting and read by gravityTextView for the isAutoArabic check.
     */
    private Context contextMain;

    public ArbDbDialog(Context context, int idview, int title) {
        super(context);
        startSetting(context, idview, title);
    }


    /**
     * This overload passes the full-screen light no-action-bar theme to the Dialog constructor;
     * after that it is set up like the other constructor.
     */
    public ArbDbDialog(Context context, int idview, int title, boolean full) {
        super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        startSetting(context, idview, title);
    }

    /**
     * requestWindowFeature has to come before setContentView, or Android throws. A title of 0
     * keeps whatever text the layout already holds.
     */
    public void startSetting(Context context1, int idview, int title) {
        contextMain = context1;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(idview);
        ArbDbGlobal.setLayoutLang(this, R.id.layout_main);
        ArbDbGlobal.setColorLayout(null, this, R.id.layout_main, true);

        if (title != 0) ((TextView) findViewById(R.id.textTitle)).setText(ArbDbGlobal.activity.getLang(title));
    }

    /**
     * The string is passed through getLang before it is shown.
     */
    public void setTitle(String ms) {
        ((TextView) findViewById(R.id.textTitle)).setText(ArbDbGlobal.activity.getLang(ms));
    }

    /**
     * Defaults to left alignment for plain TextViews.
     */
    public boolean gravityTextView(int id) {
        return gravityTextView(id, true);
    }

    /**
     * Returns true only when auto-Arabic is on and the realignment ran. If findViewById does not
     * give a LinearLayout, the cast throws and the error is logged as DB325 with false returned.
     */
    public boolean gravityTextView(int id, boolean left) {

        try {

            if (ArbInfo.isAutoArabic(contextMain)) {
                gravityTextView((LinearLayout) findViewById(id), left);
                return true;
            } else
                return false;
        } catch (Exception e) {
            ArbDbGlobal.addError("DB325", e);
            return false;
        }
    }

    /**
     * Recursive walk that descends only into nested LinearLayouts, so other ViewGroup children are
     * not visited. The instanceof order matters: RadioButton and CheckBox extend Button, and
     * Button and EditText extend TextView, so the subclasses must be tested first. Radio buttons
     * and checkboxes always go right, buttons and edit texts are left as they are, and plain
     * TextViews follow the left flag.
     */
    public void gravityTextView(LinearLayout layoutall, boolean left) {
        try {
            int support = layoutall.getChildCount();
            for (int i = 0; i < support; i++) {
                View childview = layoutall.getChildAt(i);
                if (childview instanceof LinearLayout) {
                    gravityTextView((LinearLayout) childview, left);
                } else {
                    if (childview instanceof RadioButton) {
                        ((RadioButton) childview).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    } else if (childview instanceof CheckBox) {
                        ((CheckBox) childview).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    } else if ((childview instanceof Button)) {
                    } else if ((childview instanceof EditText)) {
                    } else if (childview instanceof TextView) {
                        if (left)
                            ((TextView) childview).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        else
                            ((TextView) childview).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Any exception while reaching the window, for example a null window, is ignored.
     */
    public void showKeyboard() {
        try {
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception ignored) {

        }
    }

    public void hideKeyboard() {
        try {
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ignored) {

        }
    }

}
