/*
 * Builds the print menu for the POS screen and sends each chosen entry to the matching print or
 * preview method on the POS activity. execute stores the activity before passing control to the
 * base menu, so the click and text-size callbacks can reach it. startMenu adds the two "without
 * modification" entries only when Setting.isActiveModifiedBill() is true; the Latin, preview, A4
 * and form entries are always listed. Any exception thrown by a chosen action is logged under code
 * Acc743 and goes no further.
 */
package com.taldavik.accapp;

import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbstandard.ArbMenu;

//*********************************************************************************************
public class AppMenuPrinterPos extends ArbMenu
{
    /**
     * Row IDs must stay distinct, because clickMenu tells entries apart only by comparing against
     * these same constants; a new entry needs its own value here and its own branch there.
     */
    private final int printingLatinID = 1;
    private final int previewID = 2;
    private final int previewLatinID = 3;
    private final int styleID = 4;
    private final int previewA4ID = 5;
    private final int printWithoutID = 6;
    private final int previewWithoutID = 7;
    public POS act;
    //*****************************************************************************************
    public void execute(POS act, View v)
    {
        // Assigned before super.execute, so act is already set if the base menu calls startMenu,
        // clickMenu or setSizeTextView while executing.
        this.act = act;
        super.execute(act, v);
    }
    //*****************************************************************************************
    //************************************** startMenu() **************************************
    //*****************************************************************************************
    @Override
    public void startMenu()
    {
        // The menu title is the localized "menu" entry from the language table, not a resource ID
        // like the rows below.
        menu = ArbDbGlobal.getLang("menu");
//////////////////////////////////////////////////
        if (Setting.isActiveModifiedBill())
        {
            //طباعة بدون تعديل
            addRow(printWithoutID, ArbDbGlobal.getLang(R.string.print_without_modification));
            //معاينة بدون تعديل
            addRow(previewWithoutID, ArbDbGlobal.getLang(R.string.preview_without_modification));
        }
        //طباعة بلاتيني
        addRow(printingLatinID, ArbDbGlobal.getLang(R.string.printing_in_latin));
        //معاينة
        addRow(previewID, ArbDbGlobal.getLang(R.string.preview));
        //معاينة بلاتيني
        addRow(previewLatinID, ArbDbGlobal.getLang(R.string.preview_in_latin));
        //A4 حجم
        addRow(previewA4ID, ArbDbGlobal.getLang(R.string.print_a4));
        //شكل
        addRow(styleID, ArbDbGlobal.getLang(R.string.form));
    }
    //*****************************************************************************************
    //************************************ clickMenu() ****************************************
    //*****************************************************************************************
    @Override
    public void clickMenu(int menuID)
    {
        // An ID with no matching branch does nothing. Errors from the activity's print and preview
        // methods are caught here, so a failed print is logged and does not reach the menu
        // framework.
        try {
            if (menuID == printWithoutID)
            {
                act.printingWithout(view);
            }
            else if (menuID == previewWithoutID)
            {
                act.previewWithout(view);
            }
            else if (menuID == printingLatinID)
            {
                act.printingLatin(view);
            }
            else if (menuID == previewID)
            {
                act.previewBill(view);
            }
            else if (menuID == previewLatinID)
            {
                act.previewLatin(view);
            }
            else if (menuID == previewA4ID)
            {
                act.previewA4(view);
            }
            else if (menuID == styleID)
            {
                // The form entry is the only action that takes no view argument; it opens
                // bill-style selection instead of printing.
                act.setModelPrintBill();
            }
        }
        catch (Exception e)
        {
            Global.addError("Acc743", e);
        }
    }
    //*****************************************************************************************
    //***************************************** setSizeTextView() *****************************
    //*****************************************************************************************
    @Override
    public void setSizeTextView(TextView v)
    {
        // Uses act, so this is valid only after execute has set it.
        ArbDbGlobal.setSizeTextView(act, v);
    }
}
