/*
 * Runs a menu or catalogue screen on top of PosTouchBase. onCreate sets the menu-specific group
 * and material counts, hides the bill navigation layouts, and starts a background query of the
 * current user's Hosts row that decides which print and drawer controls appear. It also wires a
 * language toggle and a details/cart toggle. Tapping a material opens a full-screen info dialog,
 * whose add buttons push the chosen quantity into this activity or, when the static posMain is
 * set, into that POS. The language toggle swaps Setting.indexLangUser between the user and printer
 * languages captured at creation, and finish() puts them back.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbDialogImage;

public class PosMenu extends PosTouchBase {

    /**
     * Static, so it is shared by every instance. When non-null, adds are forwarded to it instead
     * of this screen's own details, and its title text is copied into this screen's title.
     */
    public static POS posMain;

    /**
     * Snapshot of Setting taken in onCreate; lang_click toggles between the two language indexes
     * and finish() restores all three values from here.
     */
    private int indexLangUser;
    private int indexLangPrinter;
    private boolean isUseLatinName;

    private ImageView imageLang;

    /**
     * Starts true, but onCreate calls changeShowDetails once, which flips it, so the screen opens
     * with details hidden and the cart badge drawn.
     */
    private boolean isShowDetails=true;

    private ImageView imageCart;
    private Dialog dialogInfo;

    /**
     * Set by the check box in the info dialog and reset to false each time the dialog opens; when
     * true, adding a material may open the notes screen.
     */
    private boolean isAddNoteOrder=false;
    /**
     * Quantity shown in the info dialog: reset to 1 on each open, raised by plus with no upper
     * bound, and never lowered below 1 by minus.
     */
    private double qtyHold=1;

    public final float fontSize=(float)0.40;

    /**
     * Text size passed to Paint.setTextSize for the cart count badge, so it is in pixels.
     */
    public int getFontSize() {
        return 70;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so these values are already set when the base class's
        // onCreate runs.
        groupCount = Setting.groupCountMenu;
        materialCount = Setting.materialCountMenu;
        isShowGroupsOneScreen = Setting.isShowGroupsOneScreenMenu;
        isMenuPos=true;

        super.onCreate(savedInstanceState);

        try {

            // Bill browsing, gift, drawer, delivery, grid and number controls are hidden; the
            // drawer may be shown again by startSettingWaiter.
            findViewById(R.id.layoutViewBill05).setVisibility(View.GONE);
            findViewById(R.id.layoutViewBill03).setVisibility(View.GONE);
            findViewById(R.id.layoutViewBill02).setVisibility(View.GONE);
            findViewById(R.id.layoutViewBill01).setVisibility(View.GONE);
            findViewById(R.id.layoutPosGift).setVisibility(View.GONE);
            findViewById(R.id.layoutOpenDrawer).setVisibility(View.GONE);
            findViewById(R.id.layoutDelivery).setVisibility(View.GONE);
            findViewById(R.id.layoutGrid).setVisibility(View.GONE);
            findViewById(R.id.layoutNumber).setVisibility(View.GONE);
            findViewById(R.id.layoutNext).setVisibility(View.GONE);
            findViewById(R.id.layoutLast).setVisibility(View.GONE);
            findViewById(R.id.layoutPrior).setVisibility(View.GONE);
            findViewById(R.id.layoutFirst).setVisibility(View.GONE);
            findViewById(R.id.layoutDetailsNotes).setVisibility(View.GONE);

            // Returns at once; the query runs on its own thread and view changes are posted back
            // with runOnUiThread.
            startSettingWaiter();

            indexLangUser= Setting.indexLangUser;
            indexLangPrinter= Setting.indexLangPrinter;
            isUseLatinName = Setting.isUseLatinName;

            //lang
            if(Setting.indexLangUser!=Setting.indexLangPrinter){
                // The toggle is shown only when the user and printer languages differ; otherwise
                // imageLang stays null, and reloadLangIco is never reached because its only
                // callers are here and the toggle's own click handler.
                findViewById(R.id.layoutRefresh).setVisibility(View.VISIBLE);
                imageLang = (ImageView)findViewById(R.id.imageRefresh);
                imageLang.setOnClickListener(new lang_click());
                reloadLangIco();
            }

            //cart
            findViewById(R.id.layoutFavorites).setVisibility(View.VISIBLE);
            imageCart = (ImageView)findViewById(R.id.imageFavorites);
            imageCart.setOnClickListener(new details_click());
            // Flips isShowDetails from its initial true to false, showing the right panel and
            // drawing the cart badge.
            changeShowDetails();

            if(Setting.isPosRestaurant())
            {
                // In restaurant mode a table must be chosen and the save control is hidden.
                posPatterns.isTableUsed=true;
                posPatterns.isMandatoryTable=true;

                findViewById(R.id.layoutSave).setVisibility(View.GONE);
            }

            // Outside Catalogue mode the screen is read-only: editing controls and the cart toggle
            // are hidden. reloadCart still runs because imageCart is assigned.
            if(TypeApp.modeApp != ArbDbTypeApp.ModeApp.Catalogue)
            {
                isNew=false;
                findViewById(R.id.layoutNew).setVisibility(View.GONE);
                findViewById(R.id.layoutAdd).setVisibility(View.GONE);
                findViewById(R.id.layoutModified).setVisibility(View.GONE);
                findViewById(R.id.layoutDelete).setVisibility(View.GONE);
                imageCart.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any failure while setting up views is logged with this code and the activity stays
            // open.
            Global.addError("Acc962",e);
        }
    }

    @Override
    public void reloadSettingPos() {
        super.reloadSettingPos();
        // The base reload is run first and then its title is replaced by the catalogue string.
        titleText = getLang(R.string.catalogue);
        reloadTitle();

        if(TypeApp.modeApp != ArbDbTypeApp.ModeApp.Catalogue)
        {
            setDisableMenu();
        }
    }

    /**
     * Shows the icon of the language the next tap will switch to. Example: user 1, printer 3,
     * current 1 gives lang 3. After the tap the current value is 3, which differs from
     * indexLangUser, so the icon shows 1.
     */
    private void reloadLangIco() {
        try {
            int lang=Setting.indexLangUser;

            if(Setting.indexLangUser==indexLangUser)
            {
                if(Setting.indexLangUser!=indexLangPrinter) {
                    lang=indexLangPrinter;
                }
            }
            else{
                lang=indexLangUser;
            }

            // Indexes 1, 3 and 5 have their own drawables; every other index falls back to
            // arb_lang_en.
            if(lang==1){
                imageLang.setImageResource(R.drawable.arb_lang_ar);
            }else {
                if (lang == 3) {
                    imageLang.setImageResource(R.drawable.arb_lang_tr);
                } else {
                    if (lang == 5) {
                        imageLang.setImageResource(R.drawable.arb_lang_de);
                    } else {
                        imageLang.setImageResource(R.drawable.arb_lang_en);
                    }
                }
            }
        } catch (Exception e) {
            Global.addError("Acc963",e);
        }
    }

    private class lang_click implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                int lang=Setting.indexLangUser;

                // If the current language was already switched away from the captured user
                // language, go back to it; otherwise switch to the printer language. Example: user
                // 1, printer 3: 1 becomes 3, then 3 becomes 1.
                if(lang!=indexLangUser)
                {
                    lang=indexLangUser;
                }
                else if(lang!=indexLangPrinter) {
                    lang=indexLangPrinter;
                }

                Setting.indexLangUser=lang;

                Global.reloadLang(PosMenu.this, Setting.indexLangUser);
                Global.setLayoutLang(PosMenu.this, R.id.layout_main);

                // The name field flips on every tap together with the language, so groups and
                // materials reload with the other name column.
                Setting.isUseLatinName = !Setting.isUseLatinName;

                // On the one-screen layout the materials are hidden and only groups reloaded.
                // Otherwise the selected group's GUID is read before reloadGroups so the same
                // group's materials can be reloaded afterwards.
                if(isShowGroupsOneScreen)
                {
                    showMatsState(false);
                    reloadGroups();
                }
                else {
                    String guidGroup = adapterGroups.getGUID();
                    reloadGroups();
                    reloadMats(guidGroup);
                }
                reloadLangIco();

            } catch (Exception e) {
                Global.addError("Acc965",e);
            }
        }
    }

    private class details_click implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            changeShowDetails();
        }
    }

    /**
     * Each call flips the mode. With details shown, the details and totals panels are visible and
     * the right panel is hidden; the reverse holds otherwise. The cart icon is redrawn either way.
     */
    private void changeShowDetails()
    {
        try {
            isShowDetails=!isShowDetails;

            if(isShowDetails){
                findViewById(R.id.layoutDetailsPos).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutRightPos).setVisibility(View.GONE);
                findViewById(R.id.layoutTotalPos).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.layoutDetailsPos).setVisibility(View.GONE);
                findViewById(R.id.layoutRightPos).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutTotalPos).setVisibility(View.GONE);
            }
            reloadCart();

        } catch (Exception e) {
            Global.addError("Acc964", e);
        }
    }

    @Override
    public void finish() {
        try {
            // Restores only when the captured languages differ, which is the only case with a
            // toggle, and the current user language was switched away. All three captured values
            // and the loaded language are then reset.
            if(indexLangUser!= indexLangPrinter && indexLangUser!= Setting.indexLangUser) {
                Setting.indexLangUser = indexLangUser;
                Setting.indexLangPrinter = indexLangPrinter;
                Setting.isUseLatinName = isUseLatinName;

                Global.reloadLang(this, Setting.indexLangUser);
            }

        } catch (Exception ex) {
            Global.addError("Acc731", ex);
        }
        // Called after the restore attempt even if it threw, because the catch only logs.
        super.finish();
    }

    /**
     * Reads IsPrint, IsClose and IsEdit for Global.userGUID. If no row matches, print and close
     * stay false and Setting.isAllowModifyAfterPrinting keeps its previous value.
     */
    public void startSettingWaiter() {

        new Thread() {
            public void run() {

                boolean isPrint=false;
                boolean isClose=false;

                try {
                    ArbDbCursor cur = null;
                    try {
                        String sql = "select IsPrint, IsClose, IsEdit from Hosts where GUID = '" + Global.userGUID + "'";
                        cur = Global.conSync().rawQuery(sql);
                        cur.moveToFirst();
                        if (!cur.isAfterLast()) {
                            isPrint = cur.getBool("IsPrint");
                            isClose = cur.getBool("IsClose");
                            Setting.isAllowModifyAfterPrinting = cur.getBool("IsEdit");
                        }

                    } finally {
                        // The cursor is closed in finally so it is released even when a read
                        // throws.
                        if (cur != null)
                            cur.close();
                    }

                    // Copied into final locals so the anonymous Runnable can read them.
                    final boolean isWaiterPrint=isPrint;
                    final boolean isWaiterClose=isClose;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // The print-waiter and open-drawer controls need both flags; the
                                // drawer layout was hidden in onCreate.
                                if(isWaiterPrint && isWaiterClose) {
                                    findViewById(R.id.layoutPrintWaiter).setVisibility(View.VISIBLE);
                                    findViewById(R.id.layoutOpenDrawer).setVisibility(View.VISIBLE);
                                }

                                if(isWaiterPrint) {
                                    // The print-title button is added only when posPatterns does
                                    // not already show printing. It is wired to print_title_click.
                                    if(!posPatterns.isShowPrint) {
                                        LinearLayout layoutPrint = (LinearLayout) findViewById(R.id.layoutPrintTitle);
                                        layoutPrint.setVisibility(View.VISIBLE);
                                        layoutPrint.setOnClickListener(new print_title_click());
                                        Global.addMes("layoutPrintTitle");
                                    }
                                }
                                else {
                                    // Without print rights the print-title control stays hidden
                                    // whatever posPatterns says.
                                    findViewById(R.id.layoutPrintTitle).setVisibility(View.GONE);
                                }

                            } catch (Exception ex) {
                                Global.addError("Acc693", ex);
                            }
                        }
                    });

                } catch (Exception ex) {
                    Global.addError("Acc669", ex);
                }
                finally {
                    // Runs whether the query succeeded or failed. The posted UI update may still
                    // run after this.
                    closeDialogWait(null);
                }
            }

        }.start();
    }

    @Override
    public boolean showInfoMaterial1(final String guidMat)
    {
        // The base handling runs first and then the dialog is built on the UI thread; true is
        // returned without waiting for the dialog.
        super.showInfoMaterial1(guidMat);

        runOnUiThread(new Runnable() {
            public void run() {
                showInfoMaterial2(guidMat);
            }
        });
        return true;
    }

    public boolean showInfoMaterial2(String guidMat)
    {
        try {
            // An already open info dialog is cancelled so only one exists; dialogInfo always
            // refers to the newest one, which the click handlers below use.
            if (dialogInfo != null && dialogInfo.isShowing())
                dialogInfo.cancel();

            dialogInfo = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
            dialogInfo.setContentView(R.layout.mat_info);
            Global.setLayoutLang(dialogInfo, R.id.layout_main);
            Global.setColorLayout(null, dialogInfo, R.id.layout_main, true);

            dialogInfo.findViewById(R.id.layoutRefresh).setVisibility(View.INVISIBLE);

            ImageView imageView0 = (ImageView) dialogInfo.findViewById(R.id.imageMenu);
            imageView0.setOnClickListener(new info_menu_click());

            ImageView imageView = (ImageView) dialogInfo.findViewById(R.id.imageView);
            // The material GUID travels in the view tags; info_image_click and add_clicker read it
            // back from the clicked view.
            imageView.setTag(guidMat);
            imageView.setOnClickListener(new info_image_click());

            ArbDbButton but = (ArbDbButton) dialogInfo.findViewById(R.id.butAdd);
            but.setImage(this, R.drawable.but_add_cart);
            but.setTag(guidMat);
            but.setOnClickListener(new add_clicker());

            dialogInfo.findViewById(R.id.layoutRefresh).setVisibility(View.VISIBLE);

            // A second add button sits in the refresh slot with the cart image and shares
            // add_clicker with butAdd.
            ImageView imageView2 = (ImageView) dialogInfo.findViewById(R.id.imageRefresh);
            imageView2.setTag(guidMat);
            imageView2.setOnClickListener(new add_clicker());
            imageView2.setImageResource(R.drawable.but_add_cart);

            ImageView imageViewMinus = (ImageView) dialogInfo.findViewById(R.id.imageDecreased);
            ImageView imageViewPlus = (ImageView) dialogInfo.findViewById(R.id.imagePlus);

            imageViewPlus.setOnClickListener(new plus_click());
            imageViewMinus.setOnClickListener(new decreased_click());

            LinearLayout layoutAddNotes = (LinearLayout) dialogInfo.findViewById(R.id.layoutAddNotes);

            layoutAddNotes.setOnClickListener(new add_notes_click());

            // The add-notes check box is only offered in Catalogue mode, so outside it
            // isAddNoteOrder stays false.
            if(TypeApp.modeApp!= ArbDbTypeApp.ModeApp.Catalogue){
                layoutAddNotes.setVisibility(View.GONE);
            }

            // Reset on every open so a previous dialog's quantity or notes choice is not carried
            // over.
            qtyHold=1;
            isAddNoteOrder=false;

            TextView textView0 = (TextView) dialogInfo.findViewById(R.id.textQty);
            textView0.setText(ArbDbFormat.qty(qtyHold));

            ArbDbCursor cur = null;
            // Name comes from the column chosen by Global.getFieldName() and Price from
            // getPriceField(), aliased so the reads below use fixed names. At most the first
            // matching row is used.
            String sql = " select " + Global.getFieldName() + " as Name, " + getPriceField() + " as Price, Size, Notes, CurrencyGUID, CurrencyVal from Materials " +
                    " where GUID = '" + guidMat + "'";
            try {
                cur = Global.conSync().rawQuery(sql);
                cur.moveToFirst();
                if (!cur.isAfterLast()) {
                    String nameMat = cur.getStr("Name");
                    String size = cur.getStr("Size");
                    double price = cur.getDouble("Price");
                    String notes = cur.getStr("Notes");

                    // When enabled, the price is converted using the material's currency GUID and
                    // rate before display.
                    if (Setting.isExchangeMaterialsPOS) {
                        price = Global.getExchangeMaterialsPOS(price, cur.getGuid("CurrencyGUID"), cur.getDouble("CurrencyVal"));
                    }

                    dialogInfo.setTitle(nameMat);
                    ((TextView) dialogInfo.findViewById(R.id.textName)).setText(nameMat);
                    ((TextView) dialogInfo.findViewById(R.id.textPrice)).setText(ArbDbFormat.price(price));
                    ((TextView) dialogInfo.findViewById(R.id.textSize)).setText(size);

                    // An empty size hides both its label and its value. Empty notes below are
                    // handled the same way.
                    if (size.equals("")) {

                        dialogInfo.findViewById(R.id.textSize2).setVisibility(View.GONE);
                        dialogInfo.findViewById(R.id.textSize).setVisibility(View.GONE);
                    }

                    ((TextView) dialogInfo.findViewById(R.id.textNotes)).setText(notes);
                    if (notes.equals("")) {

                        dialogInfo.findViewById(R.id.textNotes).setVisibility(View.GONE);
                        dialogInfo.findViewById(R.id.textNotes2).setVisibility(View.GONE);
                    }

                    // External logo first, then the system image; if neither exists the layout's
                    // default image stays.
                    Bitmap bit = ArbDbSdcard.loadLogoExternal(guidMat);

                    if (bit == null)
                        bit = ArbDbSdcard.loadImageSystem(guidMat);

                    if (bit != null) {
                        imageView.setImageBitmap(bit);
                    }

                    TextView textView = (TextView) dialogInfo.findViewById(R.id.textTitle);
                    textView.setText(nameMat);
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
            // Touching outside the dialog cancels it, the same as the menu icon.
            dialogInfo.setCanceledOnTouchOutside(true);
            dialogInfo.show();

        } catch (Exception e) {
            // Errors are logged and true is still returned; the dialog may not have been shown.
            Global.addError("Acc503", e);
        }
        return true;
    }

    public class info_menu_click implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            try {
                // Closes the newest info dialog.
                dialogInfo.cancel();

            } catch (Exception ex) {
                Global.addError("Acc736", ex);
            }
        }
    }

    public class info_image_click implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            try {
                // Uses the same two-step image lookup as the dialog; the full-size viewer opens
                // only if a bitmap is found.
                String guidMat = (String) v.getTag();

                Bitmap bitMat = ArbDbSdcard.loadLogoExternal(guidMat);
                if (bitMat == null)
                    bitMat = ArbDbSdcard.loadImageSystem(guidMat);

                if (bitMat != null) {

                    ArbDialogImage dialod = new ArbDialogImage();
                    dialod.Execute(PosMenu.this, bitMat);
                }

            } catch (Exception e) {
                Global.addError("Acc699", e);
            }
        }
    }


    @Override
    public void addMaterial(String matGUID, boolean isAdd) {
        try {
            // Without a linked POS the base class adds to this screen. Otherwise the linked POS
            // adds, and its title, which may now show new totals, is mirrored here.
            if(posMain==null) {
                super.addMaterial(matGUID,isAdd);
            }
            else{
                posMain.addMaterial(matGUID,isAdd);
                textTitle.setText(posMain.textTitle.getText());
            }

        } catch (Exception ex) {
            Global.addError("Acc504", ex);
        }
    }

    private class add_clicker implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {

                String guidMat = (String)v.getTag();

                // Marks the cart as changed before the material is added.
                setChangeCard(true);

                if(posMain==null) {
                    // Adds qtyHold units at once. Example: after two plus taps, qtyHold is 3, so
                    // three units go in one call.
                    addMaterial(guidMat, qtyHold, true);
                }
                else{
                    posMain.addMaterial(guidMat, qtyHold, true);
                    textTitle.setText(posMain.textTitle.getText());
                }
                reloadCart();

                // The dialog is closed before the notes check so the notes screen is not covered
                // by it.
                dialogInfo.cancel();

                if(isAddNoteOrder) {

                    // Counts visible notes tied either to this material or to its group. The notes
                    // screen opens only if at least one exists.
                    int countNull=Global.conSync().getCount("Notes", "IsView = 1 and (MaterialGUID = '" + guidMat + "' or GroupGUID in (select GroupGUID from Materials where GUID = '" +  guidMat + "'))");

                    if(countNull>0) {
                        showNotes(false);
                    }
                }
            } catch (Exception e) {
                Global.addError("Acc504", e);
            }
        }
    }

    private class plus_click implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            try {

                qtyHold++;
                TextView textView = (TextView) dialogInfo.findViewById(R.id.textQty);
                textView.setText(ArbDbFormat.qty(qtyHold));

            } catch (Exception e) {
                Global.addError("Acc981", e);
            }
        }
    }

    private class decreased_click implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            try {

                // Keeps the quantity at least 1: at 1 the tap does nothing, at 2 it becomes 1.
                if(qtyHold<=1) return;

                qtyHold--;
                TextView textView = (TextView) dialogInfo.findViewById(R.id.textQty);
                textView.setText(ArbDbFormat.qty(qtyHold));

            } catch (Exception e) {
                Global.addError("Acc979", e);
            }
        }
    }

    private class add_notes_click implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            try {

                // Toggles the flag and swaps the check image to match; add_clicker reads the flag.
                isAddNoteOrder=!isAddNoteOrder;

                ImageView imageView = (ImageView) dialogInfo.findViewById(R.id.imageAddNotes);

                if(isAddNoteOrder)
                    imageView.setImageResource(R.drawable.check_true);
                else
                    imageView.setImageResource(R.drawable.check_false);

            } catch (Exception e) {
                Global.addError("Acc978", e);
            }
        }
    }

    @Override
    public void reloadDetails(boolean isReloadSQL) {
        super.reloadDetails(isReloadSQL);

        // After the base reload the cart badge is redrawn with the new total quantity.
        reloadCart();
    }

    private void  reloadCart()
    {
        // The badge count is the total quantity from the details adapter.
        reloadCart(detailsAdapter.getTotalQtyUnity());
    }

    public void reloadCart(final double countFavorites) {

        try {
            // Returns early while imageCart has not been assigned in onCreate.
            if(imageCart==null) return;

            // While details are shown the icon is a plain groups image with no count, and the
            // badge drawing is skipped.
            if(isShowDetails)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            imageCart.setImageResource(R.drawable.but_groups);

                        } catch (Exception ex) {
                            Global.addError("Acc868", ex);
                        }
                    }
                });
                return;
            }

            Bitmap bitCart = BitmapFactory.decodeResource(getResources(), R.drawable.cart_title_default);
            Bitmap bitCart2 = BitmapFactory.decodeResource(getResources(), R.drawable.cart_title_back);

            // The result has the size of the default cart image, which is drawn across its full
            // area first.
            final Bitmap resultImage = Bitmap.createBitmap(bitCart.getWidth(), bitCart.getHeight(), Bitmap.Config.ARGB_8888);
            Rect src = new Rect(0, 0, bitCart.getWidth(), bitCart.getHeight());
            Canvas canvas = new Canvas(resultImage);
            canvas.drawBitmap(bitCart, null, src, null);

            // count badge goes in the top-right quarter
            Rect dst = new Rect(src);
            // The badge goes in the top-right quarter. Example: a 200×160 image gives dst left
            // 100, top 0, right 200, bottom 80.
            dst.left=src.right/2;
            dst.bottom=src.bottom/2;

            // The source becomes the top-left quarter, 0,0 to 100,80 in the example. It is
            // measured from the default image's size and cut from the back image.
            src.right/=2;
            src.bottom/=2;

            canvas.drawBitmap(bitCart2, src, dst, null);
            // The count is truncated to an integer: 2.5 units are shown as "2".
            rectTextRight(canvas, dst, Integer.toString((int) countFavorites));


            // The bitmap is built on the calling thread and only setting it on the view is posted
            // to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        imageCart.setImageBitmap(resultImage);

                    } catch (Exception ex) {
                        Global.addError("Acc868", ex);
                    }
                }
            });
        }
        catch (Exception ex) {
            Global.addError("Acc1068", ex);
        }
    }

    /**
     * Draws centred white bold text in rect. With CENTER alignment, X is the rect's middle. The
     * baseline sits 0.4 of the text height below centerY so the glyphs appear vertically centred.
     */
    public void rectTextRight(Canvas c, Rect rect, String word) {
        try {
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(getFontSize());
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            Rect bounds = new Rect();
            p.getTextBounds(word, 0, word.length(), bounds);

            // Example: rect top 0 and bottom 80 give centerY 40; text 50 pixels high gives Y = 40
            // + 20 = 60.
            float Y = rect.centerY() + bounds.height() * 0.4f;

            Rect textRect = new Rect();
            p.getTextBounds(word, 0, word.length(), textRect);

            // Integer division: left 100 and width 100 give X = 150.
            float X = rect.left+rect.width() / 2;

            c.drawText(word, X, Y, p);

        } catch (Exception ex) {
            Global.addError("Acc559", ex);
        }
    }

    /**
     * Empty body, so the base class's button-state logic does not run on this screen.
     */
    @Override
    public void stateButton() {
    }

    @Override
    public ArbDbClass.TypeFieldUser getTypeAddMaster(ArbDbClass.TypeFieldUser type) {
        // Outside Catalogue mode adding master fields is blocked; in Catalogue mode the requested
        // type is passed through unchanged. The modify check below follows the same rule.
        return TypeApp.modeApp != ArbDbTypeApp.ModeApp.Catalogue ? ArbDbClass.TypeFieldUser.Block : type;
    }

    @Override
    public ArbDbClass.TypeFieldUser getTypeModifiedMaster(ArbDbClass.TypeFieldUser type) {
        return TypeApp.modeApp != ArbDbTypeApp.ModeApp.Catalogue ? ArbDbClass.TypeFieldUser.Block : type;
    }

    /**
     * Empty body; the number layout is hidden in onCreate.
     */
    @Override
    public void setInfoNumber() throws Exception
    {
    }
}
