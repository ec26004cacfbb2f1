/*
 * Offers three security levels as a menu on a card screen and passes the chosen level to
 * act.setSecurity; every row shows the same icon.
 */
package com.dalvevex.arbdatabase;

import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbstandard.ArbMenu;

public class AppMenuSecurity extends ArbMenu {
    public ArbDbCardActivity act;
    public boolean isCost = false;
    /**
     * Row ids 1 to 3 map to the levels passed to setSecurity: low 0, medium 1, high 2, so a
     * clicked id of 2 sets level 1.
     */
    private final int lowID = 1;
    private final int mediumID = 2;
    private final int highID = 3;

    /**
     * act must be stored before super.execute, since clickMenu and setSizeTextView both use it.
     */
    public void execute(ArbDbCardActivity act, View showAsDropDown) {
        this.act = act;
        super.execute(act, showAsDropDown);
    }

    @Override
    public void startMenu() {
        menu = ArbDbGlobal.getLang("menu");
        addRow(lowID, ArbDbGlobal.getLang(R.string.low));
        addRow(mediumID, ArbDbGlobal.getLang(R.string.medium));
        addRow(highID, ArbDbGlobal.getLang(R.string.high));
    }

    @Override
    public void clickMenu(int position) {
        try {
            if (position == lowID) {
                act.setSecurity(0);
            }
            else if (position == mediumID) {
                act.setSecurity(1);
            }
            else if (position == highID) {
                act.setSecurity(2);
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB323", ex);
        }
    }

    @Override
    public void setSizeTextView(TextView textView) {
        ArbDbGlobal.setSizeTextView(act, textView);
    }

    @Override
    public int getIcon(int position) {
        return R.drawable.confidentiality_high;
    }
}
