/*
 * Drives a customer-facing POS display. It binds its views from the POS activity, or from a
 * Presentation when no activity is given. It then loads the sellable materials from the Materials
 * table and shows them one at a time, with image, name, price and notes. The constructor calls
 * startSetting, which loads the rows, shows the first one and starts the slideshow timer, and then
 * calls loadFontMat, which styles the bound text views. A self-rescheduling 15-second timer
 * advances indexMat through rows while isRefreshMat is true, and finish ends the chain by clearing
 * isEnableTimer and destroying the LCD view. The screen also shows either a scrolling customer
 * message on the LCD view or the company name in the logo text.
 */
package com.taldavik.accapp;

import android.app.Presentation;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbInfo;
import com.dalvevex.arbstandard.ArbViewLCD;

import java.util.Timer;
import java.util.TimerTask;

//****************************************************************************************************
//******************************************* AppPosScreen *******************************************
//****************************************************************************************************
public class AppPosScreen
{
    /**
     * Read on every timer tick. While it is false the timer keeps rescheduling, but the displayed
     * material no longer advances.
     */
    public boolean isRefreshMat = true;
    /**
     * A column name spliced directly into the reloadMats select and aliased as Price; the
     * constructor always replaces this default with its argument.
     */
    public String priceField = "PriceNull";
    /**
     * Suffix appended by restartTextLogo(String); it is empty unless a caller sets it, so nothing
     * is appended by default.
     */
    public String currencyCode = "";
    public TextView textTotal;
    private ImageView image, imageLogo;
    private TextView textPrice, textLatinName, textName, textNotes, textLogo;
    private ArbViewLCD viewLCD;
    /**
     * Materials from the last successful reloadMats, ordered by group and then Ord. It stays null
     * if the first query fails before the array is created.
     */
    public Row[] rows;
    private Presentation presentation;
    /**
     * Position of the material on screen. It starts at -1 because showMats increments before
     * reading, so the first display uses index 0.
     */
    private int indexMat = -1;
    /**
     * Cleared only by finish. The next timer tick then returns before rescheduling, which ends the
     * chain.
     */
    private boolean isEnableTimer = true;
    /**
     * Keeps repeated reloadMats calls from starting more than one timer chain.
     */
    private boolean isTimerStarted = false;
    /**
     * When null, every view is looked up in presentation instead.
     */
    private PosBase activity;

    //***************************************** AppPosScreen() ********************************************
    public AppPosScreen(PosBase actPOS, Presentation presentation, String priceField)
    {
        this.activity = actPOS;
        this.presentation = presentation;
        this.priceField = priceField;
        // Order matters: startSetting binds the text views that loadFontMat resizes and restyles.
        // If binding left a view null, loadFontMat throws and its handler logs the error.
        startSetting();
        loadFontMat();
    }

    //****************************************** startSetting() ****************************************
    public void startSetting()
    {
        try
        {
            Global.addMes("AppPosScreen: Create");
            //----------------------------------------------------------------
            if (activity != null)
            {
                // Both branches look up the same IDs, so the activity layout and the presentation
                // layout must each contain all of these views.
                textTotal = activity.findViewById(R.id.textTotal);
                textName = activity.findViewById(R.id.textName);
                textLatinName = activity.findViewById(R.id.textLatinName);
                textPrice = activity.findViewById(R.id.textPrice);
                textNotes = activity.findViewById(R.id.textNotes);
                image = activity.findViewById(R.id.imageMat);
                imageLogo = activity.findViewById(R.id.imageLogo);
                textLogo = activity.findViewById(R.id.textLogo);
                viewLCD = activity.findViewById(R.id.viewLCD);
            }
            else
            {
                textTotal = presentation.findViewById(R.id.textTotal);
                textName = presentation.findViewById(R.id.textName);
                textLatinName = presentation.findViewById(R.id.textLatinName);
                textPrice = presentation.findViewById(R.id.textPrice);
                textNotes = presentation.findViewById(R.id.textNotes);
                image = presentation.findViewById(R.id.imageMat);
                imageLogo = presentation.findViewById(R.id.imageLogo);
                textLogo = presentation.findViewById(R.id.textLogo);
                viewLCD = presentation.findViewById(R.id.viewLCD);
            }
            //----------------------------------------------------------------
            if (!Setting.isShowPrice)
                textPrice.setVisibility(View.GONE);
            //----------------------------------------------------------------
            reloadMats();
            //---------------------------------------------------------------
            restartTextLogo();
            //-------------------------------------------
            Bitmap bitmap = null;
            // When branchDef is not the all-zero GUID, the branch's ScreenGUID is read from the
            // Branchs table and that image is loaded. The company image is the fallback when this
            // gives no bitmap, and if neither loads, the logo keeps its layout image.
            if (!Setting.branchDef.equals("00000000-0000-0000-0000-000000000000"))
            {
                String screenGUID = Global.conSync().getValueGuid("Branchs", "ScreenGUID", "GUID = '" + Setting.branchDef + "'");
                bitmap = ArbDbSdcard.loadImageSystem(screenGUID);
            }
            //------------------------------------------
            if (bitmap == null)
                bitmap = ArbDbSdcard.loadImageSystem(Setting.companyGUID);
            //----------------------------------------------------------------
            if (bitmap != null)
                imageLogo.setImageBitmap(bitmap);
            //-----------------------------------------------------------------
            //رسالة للعميل
            viewLCD.text = Setting.customerMes;
            //-----------------------------------------------------------------
            if (!viewLCD.text.equals(""))
            {
                // Scrolling settings apply only to a non-empty message. isRight follows
                // ArbInfo.isWordArabic on the message text, and the two light colours are opaque
                // ARGB values.
                viewLCD.timeMove = 50;
                viewLCD.rowCount = 16;
                viewLCD.running = true;
                viewLCD.isRight = ArbInfo.isWordArabic(viewLCD.text);
                viewLCD.lightOff = 0xFF47212C;
                viewLCD.lightOn = 0xFF00FF00;
                viewLCD.restart();
            }
            else
            {
                // With no customer message, the whole LCD layout is hidden, using whichever
                // container the views were bound from.
                if (activity != null)
                    activity.findViewById(R.id.layoutLCD).setVisibility(View.GONE);
                else
                    presentation.findViewById(R.id.layoutLCD).setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a missing view giving a null reference, skips the rest of the
            // setup and is only logged.
            Global.addError("Acc052", e);
        }
    }

    //****************************************** restartTextLogo() *****************************************
    public void restartTextLogo()
    {
        // The logo text and the LCD message exclude each other. The logo is filled only when
        // customerMes is empty; otherwise it is cleared and hidden, the mirror image of
        // startSetting hiding the LCD when the message is empty.
        try
        {
            //----------------------------------------------------------------
            //إن لم توجد أي رسالة ستظهر الرسالة
            if (Setting.customerMes.equals(""))
            {
                //-------------------------------------
                //first line of the company name only
                String txt = Setting.companyName;
                // Keeps the company name up to its first newline, and an empty result shows the
                // golden_accounting string instead. writePos > 0 skips both the no-newline case
                // (-1) and a leading newline (0): "Shop\nBranch" becomes "Shop", but "\nShop" is
                // shown whole.
                int writePos = txt.indexOf("\n");
                if (writePos > 0)
                    txt = txt.substring(0, writePos);
                //-------------------------------------
                if (txt.equals(""))
                    textLogo.setText(Global.getLang(R.string.golden_accounting));
                else
                    textLogo.setText(txt);
                //-------------------------------------
            }
            else
            {
                textLogo.setText("");
                textLogo.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            Global.addError("Acc052", e);
        }
    }

    //************************************** restartTextLogo(String text) **********************************
    public void restartTextLogo(String text)
    {
        try
        {
            // Makes the logo visible again even if the no-argument overload hid it. For example,
            // text "12.50" with currencyCode " X" shows "12.50 X".
            textLogo.setVisibility(View.VISIBLE);
            textLogo.setText(text + currencyCode);
        }
        catch (Exception e)
        {
            Global.addError("Acc052", e);
        }
    }

    //***************************************** loadFontMat() **********************************************
    public void loadFontMat()
    {
        try
        {
            Typeface face;
            // indexLangUser 1 selects fonts/print_ar2.ttf and any other value selects
            // fonts/print_en2.ttf; either way the face is made bold and applied to all six text
            // views.
            if (Setting.indexLangUser == 1)
            {
                Typeface myfont1 = Typeface.createFromAsset(Global.act.getAssets(), "fonts/print_ar2.ttf");
                face = Typeface.create(myfont1, Typeface.BOLD);
            }
            else
            {
                Typeface myfont2 = Typeface.createFromAsset(Global.act.getAssets(), "fonts/print_en2.ttf");
                face = Typeface.create(myfont2, Typeface.BOLD);
            }
            //---------------------------------------------------------------
            ColorStateList c = textName.getTextColors();
            //---------------------------------------------------------------
            if (Setting.typeSize == ArbDbClass.TypeSize.Small)
            {
                // Sizes have no unit, so TextView reads them as scaled pixels. Any typeSize other
                // than Small or Medium, including null, falls to the largest set in the else
                // branch.
                textName.setTextSize(40);
                textLatinName.setTextSize(40);
                textPrice.setTextSize(30);
                textNotes.setTextSize(30);
                textLogo.setTextSize(40);
                textTotal.setTextSize(150);
            }
            else if (Setting.typeSize == ArbDbClass.TypeSize.Medium)
            {
                textName.setTextSize(50);
                textLatinName.setTextSize(50);
                textPrice.setTextSize(40);
                textNotes.setTextSize(40);
                textLogo.setTextSize(50);
                textTotal.setTextSize(200);
            }
            else
            {
                textName.setTextSize(60);
                textLatinName.setTextSize(60);
                textPrice.setTextSize(50);
                textNotes.setTextSize(50);
                textLogo.setTextSize(60);
                textTotal.setTextSize(300);
            }
            //------------------------------------------------------------------------
            textName.setTextColor(c);
            // Both name views take the colours read from textName before resizing, so they keep
            // the layout's colour; the other four get fixed opaque ARGB colours.
            textLatinName.setTextColor(c);
            textPrice.setTextColor(0xFF1901FF);
            textNotes.setTextColor(0xFF009640);
            textLogo.setTextColor(0xFF009640);
            textTotal.setTextColor(0xFF009640);
            //------------------------------------------------------------------------
            textName.setTypeface(face);
            textLatinName.setTypeface(face);
            textPrice.setTypeface(face);
            textNotes.setTypeface(face);
            textLogo.setTypeface(face);
            textTotal.setTypeface(face);
            //------------------------------------------------------------------------
        }
        catch (Exception e)
        {
            // A missing font asset or an unbound view ends styling here; some views may already be
            // styled by then.
            Global.addError("Acc949", e);
        }
    }

    //****************************************** reloadMats() **********************************************
    public void reloadMats()
    {
        // Builds the query from Setting: only materials with IsView and IsViewPos set, and only
        // Type = 0 unless isScreenServiceMat is true. When groupsPosDef is not the all-zero GUID,
        // GroupGUID must be outside the list from Global.getParentGroup if isNotShowGroups is
        // true, or inside it otherwise. Rows are ordered by GroupGUID and then Ord.
        try
        {
            //------------------------------------------------------------------------
            //-------------------------------
            String sql = "select GUID, Name, LatinName, " + priceField + " as Price, Notes, GroupGUID "
                    + "from Materials where (IsView = 1) and (IsViewPos = 1) ";
            //-------------------------------
            //استعلام عن شاشة الخدمة
            if (!Setting.isScreenServiceMat)
                sql += " and (Type = 0) ";
            //-------------------------------
            //مجموعة معينة لشاشة اللمس
            if (!Setting.groupsPosDef.equals("00000000-0000-0000-0000-000000000000"))
            {
                //استبعاد مجموعة
                if (Setting.isNotShowGroups)
                    sql += " and (Materials.GroupGUID not in (" + Global.getParentGroup(Setting.groupsPosDef) + ")) ";
                    //جلب مجموعة
                else
                    sql += " and (Materials.GroupGUID in (" + Global.getParentGroup(Setting.groupsPosDef) + ")) ";
            }
            //-------------------------------
            sql += " order by GroupGUID, Ord ";
            //-------------------------------
            ArbDbCursor c = null;
            try
            {
                //--------------------------------------------------------------------
                c = Global.conSync().rawQuery(sql);
                //--------------------------------------------------------------------
                Global.addMes("reloadMats Screen: " + c.getCountRow());
                //--------------------------------------------------------------------
                rows = new Row[c.getCountRow()];
                //--------------------------------------------------------------------
                c.moveToFirst();
                // The array is sized from getCountRow before the loop. Because i starts at -1 and
                // is incremented before each write, rows fill from index 0; three result rows give
                // indexes 0, 1 and 2. GroupGUID is selected but not stored in Row.
                int i = -1;
                while (!c.isAfterLast())
                {
                    i++;
                    rows[i] = new Row();
                    rows[i].guid = c.getStr("GUID");
                    rows[i].name = c.getStr("Name");
                    rows[i].latinName = c.getStr("LatinName");
                    rows[i].price = c.getDouble("Price");
                    rows[i].notes = c.getStr("Notes");
                    //--------------------------------------------------------------
                    c.moveToNext();
                }
            }
            finally
            {
                // The cursor is closed whether reading succeeds or throws; an exception then
                // reaches the outer catch.
                if (c != null)
                {
                    c.close();
                }
            }
            //------------------------------------------------------------------------
            if (rows.length == 0)
                return;
            //------------------------------------------------------------------------
        }
        catch (Exception e)
        {
            // After a logged failure, execution still continues below, so the index reset and
            // showMats run on the previous rows, or on null. Only an empty result returns early,
            // which skips both the display and the timer start.
            Global.addError("Acc262", e);
        }
        //-------------------------------
        indexMat = -1;
        //-------------------------------
        showMats();
        //------------------------------------------------------------------------
        if (!isTimerStarted)
        {
            // Set before timerMat so that later reloads, which also reset indexMat and show the
            // first row, do not start another timer chain.
            isTimerStarted = true;
            timerMat();
        }
    }

    //****************************************** showMats() **********************************************
    public void showMats()
    {
        try
        {
            // Advances and then wraps. With three rows, indexMat runs 0, 1, 2, 0. With an empty
            // array the index becomes 0, rows[0] throws, and the catch logs it.
            indexMat++;
            //----------------------------------------------------------------
            if (indexMat >= rows.length)
                indexMat = 0;
            //----------------------------------------------------------------
            Bitmap bitmap = ArbDbSdcard.loadLogoExternal(rows[indexMat].guid);
            //----------------------------------------------------------------
            if (bitmap == null)
                bitmap = ArbDbSdcard.loadImageSystem(rows[indexMat].guid);
            //----------------------------------------------------------------
            if (bitmap == null)
            {
                //-------------------------------------------
                //صورة ثابتة لكل المواد لشاشة اللمس
                String imageGUID = Setting.screenLogoGUID;
                //-------------------------------------------
                if (!imageGUID.equals("00000000-0000-0000-0000-000000000000"))
                    bitmap = ArbDbSdcard.loadImageSystem(imageGUID);
            }
            //----------------------------------------------------------------
            if (bitmap != null)
            {
                // Image lookup order is the material's external logo, then the system image for
                // its GUID, then the shared screenLogoGUID image when that is not the all-zero
                // GUID, and finally the bundled material drawable.
                image.setImageBitmap(bitmap);
            }
            else
                image.setImageResource(R.drawable.material);
            //-------------------------------
            textName.setText(rows[indexMat].name);
            //----------------------------------------------------------------
            textLatinName.setText(rows[indexMat].latinName);
            // The Latin name text is set, but the view is hidden on every call.
            textLatinName.setVisibility(View.GONE);
            //----------------------------------------------------------------
            textPrice.setText(ArbDbFormat.price(rows[indexMat].price));
            //----------------------------------------------------------------
            textNotes.setText(rows[indexMat].notes);
            //----------------------------------------------------------------
            if (rows[indexMat].notes.equals(""))
                textNotes.setVisibility(View.GONE);
            else
                textNotes.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            Global.addError("Acc262", e);
        }
    }

    //***************************************** showMats(String matGUID) **********************************
    public void showMats(String matGUID)
    {
        try
        {
            for (int i = 0; i < rows.length; i++)
            {
                if (rows[i].guid.equals(matGUID))
                {
                    // Stores one less than the match because showMats increments first; a match at
                    // i = 4 stores 3 and shows row 4. A GUID not found in rows leaves the current
                    // material on screen.
                    indexMat = i - 1;
                    showMats();
                    return;
                }
            }
        }
        catch (Exception e)
        {
            Global.addError("Acc262", e);
        }
    }

    //******************************************** timerMat() *******************************************
    private void timerMat()
    {
        // The Handler binds to the looper of the thread calling timerMat. Ticks, including the
        // next timerMat call, run on that thread, not on the Timer's background thread.
        final Handler handler = new Handler();
        // Each tick creates a fresh Timer for a single run; the chain goes on only because the
        // posted runnable calls timerMat again.
        Timer timer = new Timer();

        TimerTask doAsynchronousTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // A tick after finish returns before rescheduling, which stops the chain.
                        // While isRefreshMat is false, ticks still reschedule but leave the
                        // display unchanged.
                        try
                        {
                            //---------------------------------
                            if (!isEnableTimer)
                                return;
                            //---------------------------------
                            if (isRefreshMat)
                                showMats();
                            //---------------------------------
                            timerMat();
                            //---------------------------------
                        }
                        catch (Exception e)
                        {
                            Global.addError("Acc262", e);
                        }
                    }
                });
            }
        };

        // The next run is scheduled only after the current tick has posted and run, so the
        // interval between changes is 15 seconds plus the display time.
        timer.schedule(doAsynchronousTask, 1000 * 15); //runs once after 15000 ms, then reschedules itself
    }

    //*************************************** finish ******************************
    public void finish()
    {
        try
        {
            // The stop takes effect at the next tick, not immediately: the pending Timer task is
            // not cancelled; it runs once more and returns without rescheduling.
            Global.addMes("AppPosScreen: dismiss");
            //-----------------
            isEnableTimer = false;
            //-----------------
            if (viewLCD != null)
                viewLCD.destroy();
        }
        catch (Exception e)
        {
            Global.addError("Acc262", e);
        }
    }

    //*************************************** Row ******************************
    public static class Row
    {
        /**
         * One material as loaded by reloadMats. The fields are private, but the enclosing
         * AppPosScreen reads them directly.
         */
        private String guid;
        private String name;
        private String latinName;
        private double price;
        private String notes;
    }
}
