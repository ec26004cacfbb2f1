/*
 * Builds a menu with up to four rows, one for each non-empty label among cardName, cardReport,
 * cardReport2 and cardReport3. A chosen row is routed to the matching open method on the search
 * edit given to excute. excute stores that edit before passing control to the base menu's execute,
 * so clickMenu has a target.
 */
package com.dalvevex.arbdatabase;

import android.view.View;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbstandard.ArbMenu;

public class ArbDbMenuCards extends ArbMenu {

    private ArbDbSearchEdit edit;
    /**
     * Row ids 1 to 4 link each row added in startMenu to its branch in clickMenu, so they must
     * stay distinct.
     */
    private final int cardID = 1;
    private final int reportID = 2;
    private final int report2ID = 3;
    private final int report3ID = 4;

    public String cardName = "";
    public String cardReport = "";
    public String cardReport2 = "";
    public String cardReport3 = "";

    public ArbDbMenuCards() {
        super();
    }

    public void excute(ArbCompatActivity act, View view, ArbDbSearchEdit edit) {
        this.edit = edit;
        super.execute(act, view);
    }

    @Override
    public void startMenu() {
        menu = ArbDbGlobal.getLang("menu");
        // An empty label leaves its row out, so the menu may show anywhere from zero to four rows.
        if (!cardName.equals(""))
            addRow(cardID, cardName);

        if (!cardReport.equals(""))
            addRow(reportID, cardReport);

        if (!cardReport2.equals(""))
            addRow(report2ID, cardReport2);

        if (!cardReport3.equals(""))
            addRow(report3ID, cardReport3);
    }

    @Override
    public void clickMenu(int id) {
        try {
            if (id == cardID) edit.openCardMenu();
            else if (id == reportID) edit.openReportMenu();
            else if (id == report2ID) edit.openReport2Menu();
            else if (id == report3ID) edit.openReport3Menu();
        } catch (Exception ex) {
            // A failure inside any open method is logged under Error0140 rather than thrown back
            // into the menu.
            ArbDbGlobal.addError(ArbDbMeg.Error0140, ex);
        }
    }

}
