/*
 * Bulk-creates material cards from multi-line text boxes. clickOK reads ten edit boxes on a
 * background thread and splits each box's text by line into parallel arrays of 10000 slots, so
 * that line n of every box describes the same material. addSmartMaterial then inserts any missing
 * group and part rows. For each non-empty name, addMaterialIndex hands one row to the UI thread,
 * which fills the inherited card fields and saves them, while the worker waits on isRunCard until
 * that row is done. Names whose save failed are gathered into one message at the end.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.TabHost;

import com.dalvevex.arbdatabase.ArbDBEditNull;
import com.dalvevex.arbdatabase.ArbDbMessage;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class SmartMaterials extends CardMaterials
{
    /**
     * Parallel per-row buffers filled by loadArray. Index i in every array belongs to the same
     * material, and the defaults set in clickOK remain wherever a box has fewer lines.
     */
    private String[] nameHold;
    private String[] latinNameHold;
    private String[] price2Hold;
    private String[] price3Hold;
    private String[] groupHold;
    private String[] partHold;
    private String[] barcodeHold;
    private String[] unity00Hold;
    private String[] unity02Hold;
    private String[] unit02FactHold;

    /**
     * Capacity of each buffer. addSmartMaterial visits every slot, skipping the empty names beyond
     * the typed lines.
     */
    private final int maxRow = 10000;

    /**
     * Set by the worker before it posts a row to the UI thread, and cleared by the UI runnable in
     * its finally block. The worker polls it, so rows are added strictly one at a time.
     */
    private boolean isRunCard = false;
    /**
     * Newline-separated names of materials whose addRow returned false. It is reset at the start
     * of each addSmartMaterial run.
     */
    private String  noteAddCard = "";
    /**
     * Names last passed to checkGroup and checkPart, so consecutive rows with the same name skip
     * the database query.
     */
    private String  lastCheckGroup = "";
    private String  lastCheckPart = "";

    public SmartMaterials()
    {
    }

    @Override
    public void startSetting()
    {
        // The parent setup runs first. Its title, code, name and latin-name sections are then
        // hidden.
        super.startSetting();
        findViewById(R.id.layoutTitle2).setVisibility(View.GONE);
        findViewById(R.id.layoutCode).setVisibility(View.GONE);
        findViewById(R.id.layoutName).setVisibility(View.GONE);
        findViewById(R.id.layoutLatinName).setVisibility(View.GONE);
        // With fewer than two units configured, both unit boxes and the factor box are hidden, so
        // their buffers stay as empty strings.
        if (Setting.showUnityCount() < 2)
        {
            findViewById(R.id.textUnity00).setVisibility(View.GONE);
            findViewById(R.id.editUnity00).setVisibility(View.GONE);
            findViewById(R.id.textUnity02).setVisibility(View.GONE);
            findViewById(R.id.editUnity02).setVisibility(View.GONE);
            findViewById(R.id.textUnit02Fact).setVisibility(View.GONE);
            findViewById(R.id.editUnit02Fact).setVisibility(View.GONE);
        }
        //////////////////////////////////////////////////////////////////////
        if (!Setting.isShowLatinName)
        {
            findViewById(R.id.textLatinName2).setVisibility(View.GONE);
            findViewById(R.id.editLatinName2).setVisibility(View.GONE);
        }
        if (!Setting.isShowLatinName)
        {
            findViewById(R.id.textLatinName2).setVisibility(View.GONE);
            findViewById(R.id.editLatinName2).setVisibility(View.GONE);
        }
        // Part input is shown only for restaurant POS setups outside the Business1 and Simplified
        // modes. Otherwise every row keeps the localized general part name.
        if (!Setting.isPosRestaurant() || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
        {
            findViewById(R.id.textPart2).setVisibility(View.GONE);
            findViewById(R.id.editPart2).setVisibility(View.GONE);
        }
        // In SmartPos mode the rows keep an empty barcode and a third price of "0".
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos)
        {
            findViewById(R.id.textBarcode00).setVisibility(View.GONE);
            findViewById(R.id.editBarcodeA2).setVisibility(View.GONE);
            findViewById(R.id.textPrice300).setVisibility(View.GONE);
            findViewById(R.id.editPrice3).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while the fiscal year is locked. The edit views are looked up here on the UI
     * thread and captured as finals for the worker thread to read.
     */
    public void clickOK(View view)
    {
        if (Setting.isLockFiscalYear)
            return;
        try
        {
            final ArbDBEditNull ed1 = findViewById(R.id.editName2);
            final ArbDBEditNull ed2 = findViewById(R.id.editLatinName2);
            final ArbDBEditNull ed3 = findViewById(R.id.editPrice2);
            final ArbDBEditNull ed04 = findViewById(R.id.editPrice3);
            final ArbDBEditNull ed5 = findViewById(R.id.editGroup2);
            final ArbDBEditNull ed6 = findViewById(R.id.editPart2);
            final ArbDBEditNull ed7 = findViewById(R.id.editBarcodeA2);
            final ArbDBEditNull ed8 = findViewById(R.id.editUnity00);
            final ArbDBEditNull ed9 = findViewById(R.id.editUnity02);
            final ArbDBEditNull ed10 = findViewById(R.id.editUnit02Fact);

            // The wait dialog is cancelled in the worker's finally block, whether or not the
            // import succeeds.
            final ProgressDialog dialogWait = ProgressDialog.show(this, "", Global.getLang(R.string.sync_please_wait), true);
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Buffers are reallocated on each click, so no row from an earlier import
                        // carries over.
                        nameHold = new String[maxRow];
                        latinNameHold = new String[maxRow];
                        price2Hold    = new String[maxRow];
                        price3Hold    = new String[maxRow];
                        groupHold     = new String[maxRow];
                        partHold      = new String[maxRow];
                        barcodeHold   = new String[maxRow];
                        unity00Hold = new String[maxRow];
                        unity02Hold = new String[maxRow];
                        unit02FactHold = new String[maxRow];
                                  
                        // Defaults for rows a box does not reach: prices "0", group and part the
                        // localized general name, everything else empty. For example, with three
                        // names and one price line, rows 1 and 2 get price "0".
                        for(int i=0; i<nameHold.length; i++)
                        {
                            nameHold[i] = "";
                            latinNameHold[i] = "";
                            price2Hold[i]    = "0";
                            price3Hold[i]    = "0";
                            groupHold[i]     = Global.getLang(R.string.general);
                            partHold[i]      = Global.getLang(R.string.general);
                            barcodeHold[i] = "";
        
                            unity00Hold[i] = "";
                            unity02Hold[i] = "";
                            unit02FactHold[i] = "";
                        }

                        // Each box is split on its own, so line counts need not match. A blank
                        // line inside a box still uses up a row index.
                        loadArray(ed1.getStr(), nameHold);
                        loadArray(ed2.getStr(), latinNameHold);
                        loadArray(ed3.getStr(), price2Hold);
                        loadArray(ed04.getStr(), price3Hold);
                        loadArray(ed5.getStr(), groupHold);
                        loadArray(ed6.getStr(), partHold);
                        loadArray(ed7.getStr(), barcodeHold);
                        loadArray(ed8.getStr(), unity00Hold);
                        loadArray(ed9.getStr(), unity02Hold);
                        loadArray(ed10.getStr(), unit02FactHold);

                        // Runs on this worker thread, so the wait loops inside addMaterialIndex do
                        // not block the UI.
                        addSmartMaterial();
                    }
                    catch (Exception err1)
                    {
                        Global.addError("Acc351", err1);
                    }
                    finally
                    {
                        dialogWait.cancel();
                    }
                }
            }.start();
        }
        catch (Exception err1)
        {
            Global.addError("Acc733", err1);
        }
    }

    /**
     * Splits lis on newlines into dim from slot 0, trimming each piece, and returns the last
     * filled index, or -1 for empty input. Example: "a\n\n b \n" becomes "a\n\n b", filling
     * dim[0]="a", dim[1]="", dim[2]="b" and returning 2. A line beyond dim's length throws; the
     * exception is logged and the slots already filled stay.
     */
    private int loadArray(String lis, String[] dim)
    {
        int j = -1;
        try
        {
            // lis must be non-null; a null value throws, the exception is logged, and -1 is
            // returned.
            if (lis.equals(""))
                return -1;
            // Only trailing whitespace is dropped first, so leading blank lines keep their slots.
            lis = lis.replaceAll("\\s+$", "");
            while (lis.indexOf("\n") >= 0)
            {
                int r = lis.indexOf("\n");
                String str = lis.substring(0, r);
                lis = lis.substring(r + 1, lis.length());
                //-----------------------------------
                j += 1;
                dim[j] = str.trim();
            }
            // The final segment has no newline after it, so it is stored here.
            if (!lis.equals(""))
            {
                j += 1;
                dim[j] = lis.trim();
            }
        }
        catch (Exception err1)
        {
            Global.addError("Acc351", err1);
        }
        return j;
    }

    /**
     * Inserts a Groups row named groupName unless a row with that name already exists. Number is
     * the current maximum plus one, Code comes from Global.getCode, and LatinName copies the name.
     */
    private void checkGroup(String groupName)
    {
        try
        {
            // The cache is set before the query, so the next identical name is skipped even if
            // this insert fails.
            if (lastCheckGroup.equals(groupName))
                return;
            lastCheckGroup = groupName;
            //--------------------------------
            String safeName = groupName.replace("'", "''");
            if (Global.con().getCount("Groups", "Name='" + safeName + "'") > 0)
                return;
            int maxNumber = Global.getMaxNumber("Groups") + 1;
            String Code = Global.getCode("Groups", "Code", "");
            String rowGUID = Global.newGuid();
            String sql = " Insert into Groups " +
                    " (Number, Code, Name, LatinName, Notes, Ord, Color, IsViewPos, IsViewWaiters, IsView, IsWeb, ParentGUID, ModifiedDate, UserGUID, GUID) " +
                    " values (" + Integer.toString(maxNumber) + ", '" + Code + "', '" + safeName + "', '" + safeName + "', '', 0, -1, 1, 1, 1, 0, '00000000-0000-0000-0000-000000000000', " +
                    "'" + Global.getDateTimeNow() + "', '" + Global.userGUID + "', '" + rowGUID + "') ";
            Global.con().execute(sql);
        }
        catch (Exception err1)
        {
            Global.addError("Acc351", err1);
        }
    }

    /**
     * Works like checkGroup but for the Parts table, with its own column list and IsView set to 1.
     */
    private void checkPart(String partName)
    {
        try
        {
            if (lastCheckPart.equals(partName))
                return;
            lastCheckPart = partName;
            //--------------------------------
            String safeName = partName.replace("'", "''");
            if (Global.con().getCount("Parts", "Name='" + safeName + "'") > 0)
                return;
            int maxNumber = Global.getMaxNumber("Parts") + 1;
            String Code = Global.getCode("Parts", "Code", "");
            String rowGUID = Global.newGuid();
            String sql = " Insert into Parts " +
                    " (Number, Code, Name, LatinName, Notes, IsView, PrinterGUID, ParentGUID, ClientIP, ModifiedDate, UserGUID, GUID) " +
                    " values (" + Integer.toString(maxNumber) + ", '" + Code + "', '" + safeName + "', '" + safeName + "', '', 1, '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '', " +
                    "'" + Global.getDateTimeNow() + "', '" + Global.userGUID + "', '" + rowGUID + "') ";
            Global.con().execute(sql);
        }
        catch (Exception err1)
        {
            Global.addError("Acc351", err1);
        }
    }

    /**
     * Posts row i to the UI thread, which starts a card with newRow, fills the inherited fields
     * from the buffers, resolves group and part names to GUIDs, and saves with addRow. The caller
     * busy-waits until the runnable clears isRunCard, so this must not be called on the UI thread.
     */
    private void addMaterialIndex(final int i)
    {
        // Set before posting, so the wait loop below cannot see false and return before the row is
        // added.
        isRunCard = true;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    newRow();
                    editName.setText(nameHold[i]);
                    editLatinName.setText(latinNameHold[i]);
                    editConsumer.setText(price2Hold[i]);
                    editWholesale.setText(price3Hold[i]);
                    editUnity.setText(unity00Hold[i]);
                    editBarcode.setText(barcodeHold[i]);
                    editUnit2.setText(unity02Hold[i]);

                    editUnit2Fact.setText(unit02FactHold[i]);

                    //////////////////////////////
                    String groupsGUID = Global.con().getValueGuid("Groups", "GUID", "Name='" + groupHold[i].replace("'", "''") + "'");
                    editGroups.setGUID(groupsGUID);
                    String partGUID = Global.con().getValueGuid("Parts", "GUID", "Name='" + partHold[i].replace("'", "''") + "'");
                    editParts.setGUID(partGUID);
                    /////////////////////////
                    if (!addRow(true, true))
                    {
                        noteAddCard += "\n" + nameHold[i];
                        Global.addMes(nameHold[i]);
                    }
                }
                catch (Exception err1)
                {
                    Global.addError("Acc351", err1);
                }
                finally
                {
                    // Cleared in finally, so the worker's wait ends even when filling or saving
                    // throws.
                    isRunCard = false;
                }
            }
        });
        // wait until the UI thread has finished adding the row
        while (isRunCard)
        {
            Global.sleepThread(10);
        }
    }

    /**
     * Makes three passes over every slot: groups, then parts, then materials, so each group and
     * part exists before a card refers to it. Example: with names "Tea" and "Cake" and one group
     * line "Drinks", Drinks is created if missing, Tea is saved in Drinks and Cake in the general
     * group.
     */
    private void addSmartMaterial()
    {
        noteAddCard = "";
        try
        {
            for(int i=0; i<groupHold.length; i++)
            {
                if (!groupHold[i].equals(""))
                    checkGroup(groupHold[i]);
            }

            for(int i=0; i<partHold.length; i++)
            {
                if (!partHold[i].equals(""))
                    checkPart(partHold[i]);
            }

            for(int i=0; i<nameHold.length; i++)
            {
                if (!nameHold[i].equals(""))
                    addMaterialIndex(i);
            }
        }
        catch (Exception err1)
        {
            Global.addError("Acc351", err1);
        }
        // Failed names are reported together in a single dialog after all rows have been
        // processed.
        if (!noteAddCard.equals(""))
            new ArbDbMessage(this, true, Global.getLang(R.string.meg_check_name), noteAddCard);
    }

    //////////////////////////////////////////
    @Override
    public void setTab()
    {
        try
        {
            // Four specs are built, but only the smart-input spec is passed to addTab. Tab index 0
            // therefore refers to that tab.
            TabHost tabHost = findViewById(R.id.tab_host);
            tabHost.setup();
            //-----------------------------------
            TabHost.TabSpec spec = tabHost.newTabSpec("tabGeneral");
            spec.setIndicator(getLang(R.string.general));
            spec.setContent(R.id.tabGeneral);
            //-----------------------------------
            spec = tabHost.newTabSpec("tabUnity");
            spec.setIndicator(getLang(R.string.units));
            spec.setContent(R.id.tabUnity);
            ////////////////////////////////////////////
            spec = tabHost.newTabSpec("tabPrice");
            spec.setIndicator(getLang(R.string.price));
            spec.setContent(R.id.tabPrice);
            //-----------------------------------
            spec = tabHost.newTabSpec("tabQuick");
            spec.setIndicator(getLang(R.string.smart_input));
            spec.setContent(R.id.tabQuick);
            tabHost.addTab(spec);
            //-----------------------------------
            tabHost.setCurrentTab(0);
        }
        catch (Exception err1)
        {
            Global.addError("Acc196", err1);
        }
    }
}
