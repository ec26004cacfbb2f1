/*
 * Runs a price lookup window: a code that is typed, scanned or picked in a search dialog is
 * matched to a Materials row, and that row's name, unit, converted price and image are displayed.
 * The barcode edit's Enter key, its barcode callback and the scanner result in onActivityResult
 * all call searchMaterial. searchMaterial works out a unit index from the barcode column that
 * matched and passes it, with the GUID, to showMaterial. onCreate runs startSetting,
 * applyTextSizes and loadCurrency before the first showMaterial, because the price line depends on
 * the currency values set there. Every close goes through finish(), which checks closeAllowed.
 */
package acc.app.accapp;

import core.PosSearchThread;

import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.ArbDBEditPos;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.BarcodeData;
import acc.db.arbdatabase.DatabaseConfig;
import acc.db.arbdatabase.DbStringHelper;
import acc.db.arbdatabase.FeatureLicense;
import acc.db.arbdatabase.FontSize;

import core.AppConfig;
import core.ImageHelper;
import core.SystemUiVisibilityListener;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInfo;
import arb.mhm.arbstandard.ArbViewLCD;

import com.taldavik.distribution.R;

public class PosSearch extends ArbBaseActivity
{
    //-------------------------------------------------------------------------------------------------------------------
    public ArbDBEditPos barcodeEdit;
    /**
     * These display views are bound in onCreate, and showMaterial fills or hides them for each
     * material. applyTextSizes reuses nameView's original typeface and colors.
     */
    public TextView nameView;
    public TextView latinNameView;
    public TextView priceView;
    public TextView unityView;
    public TextView notesView;
    public ImageView materialImage;
    public ImageView logoImage;
    public ArbViewLCD lcdView;
    //-------------------------------------------------------------------------------------------------------------------
    public String priceField = "PriceNull";
    /**
     * These are the display currency, its code and its rate. loadCurrency resets all three, and
     * showMaterial divides prices by exchange whenever exchange is not 1.
     */
    public String currencyGuid = "00000000-0000-0000-0000-000000000000";
    public String currCode = "";
    public double exchange = 1;
    /**
     * Stays 0 unless the full-screen branch of onCreate sets it, which keeps onWindowFocusChanged
     * from reapplying the UI flags in any other mode.
     */
    public int sdkVersion;
    /**
     * finish() closes the window only when this is true. It is set in onCreate outside the appType
     * 5 full-screen case, after a setup failure, and by a long press on the image or the name.
     */
    public boolean closeAllowed = false;
    /**
     * Unit index 0 falls to the else branch of both CASE expressions in showMaterial, so the base
     * price column and Unity are shown.
     */
    public static final int defaultPos = 0;
    //-------------------------------------------------------------------------------------------------------------------
    public final class CloseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // This goes through the overridden finish(), so in the full-screen case the button
            // does nothing until closeAllowed has been set.
            finish();
        }
    }
    //-------------------------------------------------------------------------------------------------------------------
    public final class BarcodeKeyListener implements View.OnKeyListener
    {
        @Override
        public boolean onKey(View v, int KeyCode, KeyEvent event)
        {
            try
            {
                // Only the key-down of Enter starts a search, so releasing the same key doesn't
                // search a second time. Other keys return false and are left to the edit.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyCode == KeyEvent.KEYCODE_ENTER))
                {
                    String s1 = barcodeEdit.getStr().trim();
                    searchMaterial(s1);
                    return true;
                }
            }
            catch (Exception e)
            {
                ArbGlobal.addError("Acc294",e);
            }
            return false;
        }
    }
    //-------------------------------------------------------------------------------------------------------------------
    public final class BarcodeSetListener implements ArbDBEditPos.OnSetBarcodeListener
    {
        @Override
        public void onSetBarcode(String s)
        {
            try
            {
                // Barcodes delivered through the edit's own callback follow the same path as typed
                // codes.
                searchMaterial(s);
            }
            catch (Exception e)
            {
                ArbGlobal.addError("Acc294",e);
            }
        }
    }
    //-------------------------------------------------------------------------------------------------------------------
    public final class BarcodeClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Request code 6 is the value onActivityResult checks before sending the scan result
            // to searchMaterial.
            AppContext.startBarcodeScan(PosSearch.this, 6);
        }
    }
    //-------------------------------------------------------------------------------------------------------------------
    public final class SearchClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The dialog receives the current priceField. A chosen item is shown in the default
            // unit, not in the unit of any barcode.
            new ItemSearchDialog(PosSearch.this, priceField, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", false).onSelectListener = new ItemSearchDialog.OnSelectListener()
            {
                @Override
                public void onSelect(String guid)
                {
                    showMaterial(defaultPos, guid);
                }
            };
        }
    }
    //-------------------------------------------------------------------------------------------------------------------
    public final class LongClickCloseListener implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View v)
        {
            // Set before the close window is shown, so any later finish() call goes through;
            // returning true consumes the long press.
            closeAllowed = true;
            showMessageCloseWindow();
            return true;
        }
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // Both layouts must contain every id looked up below. A missing one throws, and the
            // outer catch then allows closing.
            if (AppSettings.isLandscape)
            {
                this.setContentView(R.layout.pos_materials_landscape);
            }
            else
            {
                this.setContentView(R.layout.pos_materials_portrait);
            }
            setLayoutColorAndLang();
            //-----------------------------------------------------------------------
            TextView titleView = findViewById(R.id.textTitle);
            titleView.setText(AppContext.getString(R.string.search_window));
            titleView.setOnClickListener(new TitleClickListener());
            titleView.setOnLongClickListener(new TitleLongClickListener());
            //-----------------------------------------------------------------------
            findViewById(R.id.imageMenu).setOnClickListener(new CloseClickListener());
            barcodeEdit = findViewById(R.id.editBarcode);
            barcodeEdit.setOnKeyListener(new BarcodeKeyListener());
            barcodeEdit.setOnSetBarcode(new BarcodeSetListener());
            findViewById(R.id.imageBarcode).setOnClickListener(new BarcodeClickListener());
            findViewById(R.id.imageSearch).setOnClickListener(new SearchClickListener());
            //-----------------------------------------------------------------------
            nameView =  findViewById(R.id.textName);
            latinNameView =  findViewById(R.id.textLatinName);
            priceView = findViewById(R.id.textPrice);
            unityView = findViewById(R.id.textUnity);
            notesView =  findViewById(R.id.textNotes);
            materialImage =  findViewById(R.id.imageMat);
            logoImage =  findViewById(R.id.imageLogo);
            lcdView =  findViewById(R.id.viewLCD);
            // A long press on the image or the name is the route that enables closing, because the
            // menu button alone goes through the gated finish().
            materialImage.setOnLongClickListener(new LongClickCloseListener());
            nameView.setOnLongClickListener(new LongClickCloseListener());
            //-----------------------------------------------------------------------
            priceField = DatabaseConfig.priceFields[AppSettings.priceType];

            //-----------------------------------------------------------------------
            startSetting();
            applyTextSizes();
            loadCurrency();
            // show first item
            String s1 = AppContext.getDb().getValueGuid("Materials", "GUID", "Number < 10");
            showMaterial(defaultPos, s1);
            new PosSearchThread(this).start();

            // Only the appType 5 full-screen case leaves closeAllowed false; in every other case
            // the menu button can close the window.
            if ((AppConfig.appType == 5) && (AppSettings.isFullScreen))
            {
                try
                {
                    // Recorded only here, so onWindowFocusChanged reapplies the same flags when
                    // focus returns on SDK 19 and above.
                    sdkVersion = Build.VERSION.SDK_INT;
                    // immersive full screen flags
                    getWindow().getDecorView().setSystemUiVisibility(5894);
                    final View decorView = getWindow().getDecorView();
                    decorView.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(decorView));
                }
                catch (Exception e)
                {
                    // A failure here leaves closeAllowed false.
                    ArbGlobal.addError("Acc334",e);
                }

            }
            else
            {
                closeAllowed= true;
            }
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc334",e);
            // Closing is enabled before errorSettingClose, so a finish() call made from there is
            // not blocked by the override.
            closeAllowed= true;
            errorSettingClose();
        }
    }
    //-------------------------------------------------------------------------------------------------------------------
    public final void applyTextSizes()
    {
        try
        {
            // The typeface and colors are read from nameView before anything changes, so the
            // layout's face and color are kept and only size and style change.
            Typeface typeface = nameView.getTypeface();
            ColorStateList colorStateList = nameView.getTextColors();
            // set different text size
            if (AppSettings.fontSize == FontSize.Small)
            {
                nameView.setTextSize(30);
                latinNameView.setTextSize(30);
                priceView.setTextSize(60);
                unityView.setTextSize(30);
                notesView.setTextSize(20);
            }
            else if (AppSettings.fontSize == FontSize.Medium)
            {
                nameView.setTextSize(40);
                latinNameView.setTextSize(40);
                priceView.setTextSize(80);
                unityView.setTextSize(40);
                notesView.setTextSize(30);
            }
            else // large
            {
                nameView.setTextSize(50);
                latinNameView.setTextSize(50);
                priceView.setTextSize(100);
                unityView.setTextSize(50);
                notesView.setTextSize(40);
            }
            nameView.setTextColor(colorStateList);
            latinNameView.setTextColor(colorStateList);
            // Price and notes get fixed colors instead of the layout's, while unityView keeps its
            // own color and style.
            priceView.setTextColor(0xFF1901FF);
            notesView.setTextColor(0xFF009640);

            nameView.setTypeface(typeface, Typeface.BOLD);
            latinNameView.setTypeface(typeface, Typeface.BOLD);
            priceView.setTypeface(typeface, Typeface.BOLD);
            notesView.setTypeface(typeface, Typeface.BOLD);
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc949",e);
        }
    }
    //--------------------------------------------------------------------------------------------
    public final void loadCurrency()
    {
        // Starts from the settings' currency, the default currency code and rate 1. These values
        // stay as they are when the setting holds an empty GUID.
        currencyGuid = AppSettings.currencyGuid;
        currCode = AppContext.defaultCurrency.code;
        exchange = 1;
        if (AppContext.isEmptyGuid(currencyGuid))
        {
            return;
        }
        try
        {
            // The code and the rate are read from the database. If the rate call throws, the code
            // already read is kept and exchange stays at 1.
            currCode = AppContext.getDb().getValueStr("Currency","Code"," GUID = '"+currencyGuid+"'","");
            exchange = AppContext.getCurrencyRate(currencyGuid,"");
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc1199",e);
        }
    }
    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // 6 is the request code that BarcodeClickListener passes to AppContext.startBarcodeScan.
        if (requestCode == 6)
        {
            try
            {
                if (resultCode == RESULT_OK)
                {
                    // A missing SCAN_RESULT extra throws on trim and is caught below, so no search
                    // runs.
                    String scCode = intent.getStringExtra("SCAN_RESULT").trim();
                    // set barcode in Barcode TextEdit
                    try
                    {
                        barcodeEdit.setText(scCode);
                    }
                    catch (Exception e)
                    {
                        ArbGlobal.addError("Acc294",e);
                    }
                    searchMaterial(scCode);

                }
                else if (resultCode == RESULT_CANCELED)
                {
                    // Any result code other than OK or canceled is ignored.
                    showMes(R.string.cancel_barcode);
                }
            }
            catch (Exception e)
            {
                ArbGlobal.addError("Acc347",e);
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public final void startSetting()
    {
        // The logo is replaced only when a default image exists; otherwise the layout's own image
        // stays.
        Bitmap logo = ImageHelper.getDefaultImage(true);
        if (logo != null)
        {
            logoImage.setImageBitmap(logo);
        }

        lcdView.text = AppSettings.lcdText;
        // Empty LCD text hides the whole LCD layout instead of starting the view. restart is
        // called only after every field is set.
        if (!lcdView.text.equals(""))
        {
            lcdView.timeMove = 50;
            lcdView.rowCount = 16;
            lcdView.running = true;
            lcdView.isRight = ArbInfo.isWordArabic(lcdView.text);
            lcdView.lightOff = 0xFF47212C;
            lcdView.lightOn = 0xFF00FF00;
            lcdView.restart();
        }
        else
        {
            findViewById(R.id.layoutLCD).setVisibility(View.GONE);
        }
    }
    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public final void finish()
    {
        // Every close route, including the menu button, is filtered here, and a call made while
        // closeAllowed is false is silently dropped.
        if (closeAllowed)
        {
            super.finish();
        }
    }
    //---------------------------------------------------------------------------------------------
    @SuppressLint("NewApi")
    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        try
        {
            // sdkVersion is 0 unless the full-screen setup ran, so the flags are reapplied only in
            // that mode and only when focus is regained.
            if ((sdkVersion >= 19) && hasFocus)
            {
                getWindow().getDecorView().setSystemUiVisibility(5894);
            }
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc334",e);
        }
    }
    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public final boolean quit()
    {
        // Reports true whatever quitFinish does.
        this.quitFinish();
        return true;
    }
    //-------------------------------------------------------------------------------------------------------------------
    public final boolean searchMaterial(String code)
    {
        try
        {
            // If FeatureLicense.parseBarcode yields a non-empty barcode, that barcode is searched;
            // otherwise the raw code is used.
            BarcodeData features = FeatureLicense.parseBarcode(code);
            if (!features.barcode.equals(""))
            {
                code = features.barcode;
            }

            String andList = "";
            // When only positive quantities are allowed, both lookups add Qty > 0, so items
            // without stock are not found.
            if (BaseActivity.isPositiveQtyOnly()) andList = " and (Qty > 0) ";
            code = code.trim();
            // Empty input after trimming runs no query and returns false.
            if (!code.equals(""))
            {
                // Single quotes are doubled so the code can sit inside the SQL literals. The later
                // column comparisons use the unescaped code, because they compare against values
                // read back from the database.
                String sqlCode = code.replace("'", "''");
                ArbDbCursor dc = null;
                // The first lookup finds a visible POS material where any of the five barcode
                // columns equals the code.
                String mGuid = AppContext.getDb().getValueGuid("Materials", "GUID", "(IsView = 1) and (IsViewPos = 1) " +
                                                                                "and (Barcode = '" + sqlCode + "' or Barcode2 = '" + sqlCode + "' or Barcode3 = '" + sqlCode + "' or Barcode4 = '" + sqlCode + "' or Barcode5 = '" + sqlCode + "') " +andList);
                // Any result other than the all-zero GUID string is treated as a barcode hit.
                if (!mGuid.equals("00000000-0000-0000-0000-000000000000"))
                {
                    String s1 = " select DefUnit, Barcode, Barcode2, Barcode3, Barcode4, Barcode5 from Materials where GUID = '" + mGuid + "' ";
                    // set unit by barcode unit
                    int unitIndex = 0;
                    try
                    {
                        dc = AppContext.getDb().rawQuery(s1);
                        dc.moveToFirst();
                        if (!dc.isAfterLast())
                        {
                            String u2b = dc.getStr("Barcode2");
                            String u3b = dc.getStr("Barcode3");
                            String u4b = dc.getStr("Barcode4");
                            String u5b = dc.getStr("Barcode5");
                            // The columns are checked from Barcode2 to Barcode5, so if the code
                            // appears in several of them the lowest one wins. For example, a code
                            // equal to Barcode3 gives index 2, while a match on Barcode alone
                            // leaves 0, the base unit.
                            if (u2b.equals(code))
                            {
                                unitIndex = 1;
                            }
                            else if (u3b.equals(code))
                            {
                                unitIndex = 2;
                            }
                            else if (u4b.equals(code))
                            {
                                unitIndex = 3;
                            }
                            else if (u5b.equals(code))
                            {
                                unitIndex = 4;
                            }
                        }
                    }
                    finally
                    {
                        if (dc != null)
                        {
                            dc.close();
                        }
                    }
                    // The edit is cleared after a hit so the next scan starts empty.
                    showMaterial(unitIndex, mGuid);
                    barcodeEdit.setText("");
                    return true;
                }
                // When no barcode matched, the second lookup compares Code, Name or LatinName to
                // the code without regard to case, and a hit is shown in the base unit.
                mGuid = AppContext.getDb().getValueGuid("Materials", "GUID", "(IsView = 1) and (IsViewPos = 1) " +
                                                                         "and (UPPER(Code) = '" + sqlCode.toUpperCase() + "' or UPPER(Name) = '" + sqlCode.toUpperCase() + "' or UPPER(LatinName) = '" + sqlCode.toUpperCase() + "')" + andList);
                if (!mGuid.equals("00000000-0000-0000-0000-000000000000"))
                {
                    showMaterial(defaultPos, mGuid);
                    barcodeEdit.setText("");
                    return true;
                }
                else
                {
                    // With no match the text is left selected, so the next typed or scanned code
                    // replaces it.
                    barcodeEdit.selectAll();
                }
            }
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc401",e);
        }
        // False means no material was shown, because of empty input, no match or an exception.
        return false;
    }
    //---------------------------------------------------------------------------------
    public final void showMaterial(int unitNumber, String matGuid)
    {
        try
        {
            // Both CASE expressions pick their column by unitNumber. Values 1 to 4 select the
            // price field with suffix 2 to 5 and Unit2 to Unit5; any other value selects the base
            // price and Unity. For example, priceField PriceNull with unitNumber 2 reads
            // PriceNull3 and Unit3.
            String s1 = "select GUID, Name, LatinName, Notes, GroupGUID, " +
                        " Case "+unitNumber+"  " +
                        " When 1 then "+priceField+"2  " +
                        " When 2 then "+priceField+"3  " +
                        " When 3 then "+priceField+"4  " +
                        " When 4 then "+priceField+"5  " +
                        " else "+priceField+" end as Price, " +

                        " Case "+unitNumber+"  "+
                        " When 1 then Materials.Unit2   "+
                        " When 2 then Materials.Unit3   "+
                        " When 3 then Materials.Unit4   "+
                        " When 4 then Materials.Unit5   "+
                        " else Materials.Unity  end as Unity, "+

                        " CurrencyGUID, CurrencyVal from Materials "+
                        " where (IsView = 1) and (IsViewPos = 1) " ;

            // This uses the same IsView and IsViewPos filter as the search, so the GUID of a
            // hidden material returns no row and the previous material stays on screen.
            s1 = s1+" and (GUID = '"+matGuid+"') ";
            ArbDbCursor dc = null;
            try
            {
                dc = AppContext.getDb().rawQuery(s1);
                dc.moveToFirst();
                if (!dc.isAfterLast())
                {
                    String name = dc.getStr("Name");
                    String latinName = dc.getStr("LatinName");
                    String units = dc.getStr("Unity");
                    String notes = dc.getStr("Notes");
                    double price = dc.getDouble("Price");

                    nameView.setText(name);
                    latinNameView.setText(latinName);
                    unityView.setText(units);
                    notesView.setText(notes);
                    // The Latin name is hidden when it equals the name, and empty notes or an
                    // empty unit hide their own views.
                    if (name.equals(latinName))
                    {
                        latinNameView.setVisibility(View.GONE);
                    }
                    else
                    {
                        latinNameView.setVisibility(View.VISIBLE);
                    }

                    if (notes.equals(""))
                    {
                        notesView.setVisibility(View.GONE);
                    }
                    else
                    {
                        notesView.setVisibility(View.VISIBLE);
                    }

                    if (units.equals(""))
                    {
                        unityView.setVisibility(View.GONE);
                    }
                    else
                    {
                        unityView.setVisibility(View.VISIBLE);
                    }

                    // to convert price
                    if (AppSettings.isMultiCurrency)
                    {
                        // The stored price is first converted using the row's own currency GUID
                        // and its stored rate.
                        price = AppContext.convertCurrency(dc.getGuid("CurrencyGUID"), price, dc.getDouble("CurrencyVal"));
                    }
                    // The result is then divided by the display rate from loadCurrency, so 100
                    // with exchange 4 becomes 25. It is then rounded for currencyGuid and shown
                    // with currCode appended.
                    if (exchange != 1)
                    {
                        price = price/exchange;
                    }

                    price = AppContext.roundPrice(currencyGuid, price);
                    priceView.setText(AppConfig.formatNumber(price,false)+" "+currCode);

                    // The image is taken from the cache, then loaded from the database, then
                    // replaced by the default image, and the view is hidden if all three are null.
                    Bitmap bmp = DbStringHelper.getCachedImage(matGuid);
                    if (bmp == null)
                    {
                        bmp = DbStringHelper.loadImage(matGuid,true);
                    }
                    if (bmp == null)
                    {
                        bmp = ImageHelper.getDefaultImage(false);
                    }

                    if (bmp != null)
                    {
                        materialImage.setImageBitmap(bmp);
                        materialImage.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        materialImage.setVisibility(View.GONE);
                    }

                }
            }
            finally
            {
                if (dc != null)
                {
                    dc.close();
                }
            }
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc1200",e);
        }
    }
    //-------------------------------------------------------------------------------------------
}
