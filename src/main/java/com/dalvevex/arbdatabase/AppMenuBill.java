/*
 * Drop-down menu for a card screen with two rows, refresh and exit; the row ids double as the
 * positions checked in clickMenu, which reloads every card or closes the activity.
 */
package com.dalvevex.arbdatabase;

import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbstandard.ArbMenu;

public class AppMenuBill extends ArbMenu {
    public ArbDbCardActivity act;
    private final int refreshID = 0;
    private final int exitID = 1;

    /**
     * act is stored before super.execute so clickMenu and setSizeTextView have the activity to
     * work on.
     */
    public void execute(ArbDbCardActivity act, View showAsDropDown) {
        this.act = act;
        super.execute(act, showAsDropDown);
    }

    @Override
    public void startMenu() {
        menu = ArbDbGlobal.getLang("menu");
        addRow(refreshID, ArbDbGlobal.getLang(R.string.acc_refresh));
        addRow(exitID, ArbDbGlobal.getLang(R.string.acc_exit));
    }

    @Override
    public void clickMenu(int position) {
        if (position == refreshID) {
            act.reloadCardAll();
        }
        else if (position == exitID) {
            act.finish();
        }
    }

    @Override public void setSizeTextView(TextView textView) {
        ArbDbGlobal.setSizeTextView(act, textView);
    }
}
