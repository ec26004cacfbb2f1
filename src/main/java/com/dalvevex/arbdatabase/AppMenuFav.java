/*
 * Lists the non-null entries of the button array as a favorites menu, using each array index as
 * the row id, and on click either starts a sync or opens the chosen part through
 * ArbDbGlobal.activity.
 */
package com.dalvevex.arbdatabase;

import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbstandard.ArbMenu;

public class AppMenuFav extends ArbMenu {
    public ArbDbClass.TButton[] button;
    public ArbDbStyleActivity act;

    public void execute(ArbDbStyleActivity act, View showAsDropDown) {
        this.act = act;
        super.execute(act, showAsDropDown);
    }

    @Override
    public void startMenu() {
        try {
            menu = ArbDbGlobal.getLang(R.string.favorite);
            // button must be set before the menu starts; null slots are skipped, so row ids can
            // have gaps but still index button directly.
            for (int i = 0; i < button.length; i++) {
                if (button[i] != null) addRow(i, button[i].name);
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB383", ex);
        }
    }

    @Override
    public void clickMenu(int position) {
        try {
            // A button whose guid is "sync" runs a sync in this activity instead of opening a
            // part.
            if (button[position].guid.equals("sync")) {
                ArbDbGlobal.activity.syncInActivity(act);
                return;
            }
            ArbDbGlobal.activity.clickPart(button[position]);
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB384", ex);
        }
    }

    @Override
    public void setSizeTextView(TextView textView) {
        ArbDbGlobal.setSizeTextView(textView);
    }
}
