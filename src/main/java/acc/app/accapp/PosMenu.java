/*
 * Runs a point-of-sale menu screen, either as a catalogue (menuType 0) or as self-service
 * (menuType 1), on top of PosTouchBase. onCreate hides the bill controls this screen does not use,
 * wires the language and favorites images, and opens on the favorites layout. A background thread
 * works out the print-title flags and hands them to the UI thread. showItemDialog keeps the chosen
 * quantity and notes choice in shared fields until add-to-cart puts the item into this bill, or
 * into the static activeMenu when one is set. finish only closes once closeOnExit is set.
 */
package acc.app.accapp;

import support.AppConfig;
import support.BillItemList;
import support.CartImageTask;
import support.CloseDialogListener;
import support.DismissDialogTask;
import support.InitMenuTask;
import support.ResetCartTask;
import support.SystemUiListener;

import acc.db.arbdatabase.AccessMode;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.CustomDialog;
import acc.db.arbdatabase.DbStringHelper;
import acc.db.arbdatabase.FontSize;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbDialogImage;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class PosMenu extends PosTouchBase {

    /**
     * Switches the interface between the two languages captured in onCreate, then reloads the
     * group and material lists so they show in the new language; it is only wired when the two
     * languages differ.
     */
    public final class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                int newLang = primaryLang;
                // The primary language goes to the secondary, and any other current language goes
                // back to the primary. Example with primary 1 and secondary 4: a current language
                // of 1 becomes 4, and the next click turns 4 back into 1.
                if (AppSettings.language == primaryLang) {
                    if (AppSettings.language != secondaryLang)
                        newLang = secondaryLang;
                } else {
                    newLang = primaryLang;
                }
                AppSettings.language = newLang;
                AppContext.setLanguage(
                        PosMenu.this, newLang);
                AppContext.refreshLayoutDirection(
                        PosMenu.this, R.id.layout_main);
                // The flag flips on every switch; finish puts back the value captured in onCreate.
                AppSettings.languageFlag = !AppSettings.languageFlag;
                // In split layout the groups view is closed and only the groups are reloaded from
                // the fixed key shown. Otherwise the materials of the selected group are reloaded
                // as well.
                if (useSplitLayout) {
                    showGroupsView(false);
                    loadGroups("00000000-0000-0000-0000-000000000000");
                } else {
                    // The selected key is captured before loadGroups runs, so the same group's
                    // materials can be shown again after the reload.
                    String groupGuid = groupsAdapter.getSelectedGuid();
                    loadGroups("00000000-0000-0000-0000-000000000000");
                    loadMaterials(groupGuid);
                }
                // The button always shows the language that the next click will switch to.
                updateLangImage();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc965", ex);
            }
        }
    }

    /**
     * Every click flips between the details and favorites layouts.
     */
    public final class FavoritesClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            togglePosLayout();
        }
    }

    /**
     * Serves the menu image when appType is 5. A short click only leaves details mode for
     * favorites, and does nothing while favorites is already shown.
     */
    public final class ToggleLayoutListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (detailsPosMode) {
                togglePosLayout();
            }
        }
    }

    /**
     * When appType is 5 and full-screen is on, this long click is the only place closeOnExit
     * becomes true, so finish stops returning early once the close prompt is used.
     */
    public final class CloseLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            try {
                showGroupsView(false);
                closeOnExit = true;
                showMessageCloseWindow();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc731", ex);
            }
            // Returning true consumes the long click, so no short click is delivered after it.
            return true;
        }
    }

    /**
     * A static field shared by every PosMenu instance. When it is non-null, status text and added
     * items are routed to it, and its print copies are copied into this menu.
     */
    public static BasePosActivity activeMenu = null;
    public int menuType = 0; // 0 = catalogue, 1 = self service

    /**
     * Starts true so that the togglePosLayout call in onCreate flips it to false and the screen
     * opens on the favorites layout.
     */
    public boolean detailsPosMode = true;
    /**
     * Only one item dialog is kept; showItemDialog cancels a showing one before replacing it.
     */
    public CustomDialog itemDialog;
    /**
     * notesChecked and quantity belong to the open item dialog and are reset to false and 1 each
     * time showItemDialog builds it.
     */
    public boolean notesChecked = false;
    public double quantity = 1;

    // Cart Image
    public final void refreshCartImage() {
        // Rebuilds the favorites image from the current bill. The total counts units, and only
        // items whose parentGuid is not found in the list are summed, so child lines add nothing.
        BillItemList displayList = billItems;
        double billTotal = 0;
        // A failure while counting is logged, and the image is still drawn with the total summed
        // so far.
        try {
            // Example: item A with qty 2 and no parent in the list, plus item B with qty 3 whose
            // parent is A, gives a total of 2.
            int c = displayList.count;
            for (int i = 0; i < c; i++) {
                if ((displayList.items[i] != null) && (displayList.indexOfGuid(displayList.items[i].parentGuid) == -1)) {
                    billTotal += displayList.items[i].qty;
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc721", ex);
        }
        try {
            // Nothing is drawn until onCreate has assigned favoritesImage.
            if (favoritesImage != null) {
                Runnable command;
                // In details mode the image is reset by ResetCartTask. In favorites mode a badge
                // showing the total is composed onto the cart picture.
                if (detailsPosMode) {
                    command = new ResetCartTask(this);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cart_title_default);
                    Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.cart_title_back);
                    Bitmap comboBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Canvas comboImage = new Canvas(comboBitmap);
                    comboImage.drawBitmap(bitmap, null, bitmapRect, null);
                    // The target becomes the top-right quarter and the source the top-left
                    // quarter. For a 200x100 default image, region 0,0-100,50 of the back image is
                    // drawn into 100,0-200,50, and the total is centred there.
                    Rect bitmapRect2 = new Rect(bitmapRect);
                    bitmapRect2.left = bitmapRect.right / 2;
                    bitmapRect2.bottom = bitmapRect.bottom / 2;
                    bitmapRect.right = bitmapRect.right / 2;
                    bitmapRect.bottom = bitmapRect.bottom / 2;
                    comboImage.drawBitmap(bitmap2, bitmapRect, bitmapRect2, null);
                    // The cast truncates the total, so 2.5 units is shown as 2.
                    drawCartTotal(comboImage, bitmapRect2, Integer.toString((int) billTotal));

                    command = new CartImageTask(this, comboBitmap);
                }
                // The bitmap is composed on the calling thread; only applying the result is posted
                // to the UI thread.
                runOnUiThread(command);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc1068", ex);
        }
    }

    // region "Print Layout"

    @Override
    public final void updatePrintLayout() {
        // Each call starts a new thread to compute the flags; the view changes are posted back
        // through PrintLayoutRunnable.
        new PrintLayoutThread(this).start();
    }

    /**
     * Keeps the menu so PrintLayoutRunnable can reach its views and bill options.
     */
    final class PrintLayoutThread extends Thread {

        final PosMenu menu;

        PrintLayoutThread(PosMenu m) {
            menu = m;
        }

        @Override
        public final void run() {
            try {
                // Both flags start false, so if the checks below throw, the posted runnable still
                // runs and hides the print title.
                boolean showTitle = false;
                boolean showWaiter = false;
                try {
                    // The title needs a null msgClient, a printTitleIndex of zero or more and at
                    // least one copy. The waiter flag applies the same test to activeMenu.
                    showTitle = ((menu.msgClient == null)
                            && (menu.billOptions.printTitleIndex >= 0) && (menu.billOptions.printCopies > 0));
                    showWaiter = ((activeMenu != null) && (activeMenu.msgClient == null)
                            && (activeMenu.billOptions.printTitleIndex >= 0) && (activeMenu.billOptions.printCopies > 0));

                    // This copy happens after showTitle has been computed, so a count taken from
                    // activeMenu only affects later runs.
                    if ((activeMenu != null) && (activeMenu.billOptions.printCopies > 0))
                        menu.billOptions.printCopies = activeMenu.billOptions.printCopies;

                } catch (Exception ex) {
                    ArbGlobal.addError("Acc692", ex);
                }

                menu.runOnUiThread(
                        new PrintLayoutRunnable(this, showTitle, showWaiter));
            } catch (Exception ex) {
                ArbGlobal.addError("Acc691", ex);
            }
        }
    }

    // endregion

    // region "Functions"

    public boolean closeOnExit = false;
    /**
     * primaryLang, secondaryLang and langFlag snapshot the settings in onCreate. The refresh
     * button toggles between the two languages, and finish restores the snapshot.
     */
    public int primaryLang;
    public int secondaryLang;
    public boolean langFlag;
    /**
     * Set only when appType is 5 and full-screen is on. Otherwise it stays 0, and
     * onWindowFocusChanged never reapplies the system UI flags.
     */
    public int sdkVersion;

    /**
     * refreshImage is assigned only when the two languages differ; favoritesImage is assigned in
     * onCreate unless an earlier step there throws.
     */
    public ImageView refreshImage, favoritesImage;

    @Override
    public final void initWindow() {
        // The title depends on menuType. InitMenuTask is posted only when appType is not 5 and the
        // screen is not read-only.
        initBill();
        windowTitle = getLang(menuType == 1 ? R.string.self_service
                : R.string.catalogue);
        reloadTitle();
        if (AppConfig.appType != 5 && !readOnly) {
            runOnUiThread(new InitMenuTask(this));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // Stays false if the first block throws, but that block then returns before autoSave is
        // used.
        boolean autoSave = false;
        menuType = getExtrasInt("TypeMenu");

        // The mode fields are copied from BaseActivity's static pos settings before super.onCreate
        // runs.
        groupsMode = BaseActivity.posGroupsMode;
        materialsMode = BaseActivity.posMaterialsMode;
        useSplitLayout = BaseActivity.posSplitLayout;
        menuMode = true;

        super.onCreate(savedInstanceState);

        try {
            // Hides the bill controls this screen does not use; self-service (menuType 1) hides
            // two more.
            findViewById(R.id.layoutViewBill05).setVisibility(View.GONE);
            findViewById(R.id.layoutViewBill03).setVisibility(View.GONE);
            findViewById(R.id.layoutViewBill02).setVisibility(View.GONE);
            findViewById(R.id.layoutViewBill01).setVisibility(View.GONE);
            if (menuType == 1) {
                findViewById(R.id.layoutViewBill04).setVisibility(View.GONE);
                findViewById(R.id.layoutViewBill00).setVisibility(View.GONE);
            }
            findViewById(R.id.layoutPosGift).setVisibility(View.GONE);
            findViewById(R.id.layoutOpenDrawer).setVisibility(View.GONE);
            findViewById(R.id.layoutDelivery).setVisibility(View.GONE);

            findViewById(R.id.layoutGrid).setVisibility(View.GONE);
            findViewById(R.id.layoutNumber).setVisibility(View.GONE);
            findViewById(R.id.layoutNext).setVisibility(View.GONE);
            findViewById(R.id.layoutLast).setVisibility(View.GONE);
            findViewById(R.id.layoutPrior).setVisibility(View.GONE);
            findViewById(R.id.layoutFirst).setVisibility(View.GONE);

            findViewById(R.id.layoutSecurity).setVisibility(View.GONE);
            findViewById(R.id.layoutDetailsNotes).setVisibility(View.GONE);

            // Started once the views exist, so the print-title flags can be applied to them.
            updatePrintLayout();

            primaryLang = AppSettings.language;
            secondaryLang = AppSettings.secondLanguage;
            langFlag = AppSettings.languageFlag;
            // The language button is only shown and wired when the two languages differ.
            if (primaryLang != secondaryLang) {
                findViewById(R.id.layoutRefresh).setVisibility(View.VISIBLE);
                refreshImage = (ImageView) findViewById(R.id.imageRefresh);
                refreshImage.setOnClickListener(new RefreshClickListener());
                updateLangImage();
            }

            findViewById(R.id.layoutFavorites).setVisibility(View.VISIBLE);
            favoritesImage = (ImageView) findViewById(R.id.imageFavorites);
            favoritesImage.setOnClickListener(new FavoritesClickListener());

            // Switch to the favorites layout
            togglePosLayout();

            // Read last inside the block. A failure above it leaves auto save off and ends
            // onCreate through the return below.
            autoSave = AppSettings.isAutoSave();

        } catch (Exception ex) {
            ArbGlobal.addError("Acc962", ex);
            return;
        }

        try {
            // With auto save on, saving and printing happen automatically and the save button is
            // hidden.
            if (autoSave) {
                billOptions.autoSave = true;
                billOptions.autoPrint = true;
                findViewById(R.id.layoutSave).setVisibility(View.GONE);
            }

            // For any appType other than 5, editing is disabled and the record buttons and the
            // favorites toggle are hidden.
            if (AppConfig.appType != 5) {
                canEdit = false;
                findViewById(R.id.layoutNew).setVisibility(View.GONE);
                findViewById(R.id.layoutAdd).setVisibility(View.GONE);
                findViewById(R.id.layoutModified).setVisibility(View.GONE);
                findViewById(R.id.layoutDelete).setVisibility(View.GONE);
                favoritesImage.setVisibility(View.GONE);
            }

            // Self-service switches to direct printing, with no order printing, no confirmation
            // and pay type 1, and the spinner is set to match.
            if (menuType == 1) {
                findViewById(R.id.layoutPrintOrders).setVisibility(View.GONE);
                findViewById(R.id.layoutPrint).setVisibility(View.VISIBLE);
                billOptions.autoPrint = false;
                billOptions.printOrders = false;
                billOptions.confirmPrint = false;
                billOptions.payType = 1;
                payTypeSpinner.setSelection(1);
            }

            ImageView menuImageView = (ImageView) findViewById(R.id.imageMenu);
            menuImageView.setImageResource(
                    arb.mhm.arbstandard.R.drawable.arb_db_cancel);
            // When appType is 5, a short click toggles the layout and a long click closes.
            // Otherwise the menu image uses the standard menu listener and closing is allowed at
            // once.
            if (AppConfig.appType == 5) {
                menuImageView.setOnClickListener(new ToggleLayoutListener());
                menuImageView.setOnLongClickListener(new CloseLongClickListener());
            } else {
                closeOnExit = true;
                menuImageView.setOnClickListener(new ArbBaseActivity.MenuClickListener());
            }
            // Without full-screen mode the immersive setup below is skipped.
            if (!AppSettings.fullScreenMenu) {
                // Leaves closeOnExit false only when appType is 5, where the long click must set
                // it.
                closeOnExit = AppConfig.appType != 5;
                return;
            }

            if (AppConfig.appType == 5) {
                try {
                    sdkVersion = Build.VERSION.SDK_INT;
                    // The same flag value is applied again in onWindowFocusChanged, and the
                    // listener is given the decor view it watches.
                    getWindow().getDecorView().setSystemUiVisibility(5894);
                    final View decorView = getWindow().getDecorView();
                    decorView.setOnSystemUiVisibilityChangeListener(new SystemUiListener(decorView));
                } catch (Exception ex) {
                    ArbGlobal.addError("Acc334", ex);
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc962", ex);
        }
    }

    /**
     * Draws the text in bold white at 70 pixels, centred horizontally in the rectangle. The
     * baseline sits at centerY plus 0.4 times the text height, so a centre of 25 and a text height
     * of 50 give a baseline of 45.
     */
    public static void drawCartTotal(Canvas comboImage, Rect bitmapRect2, String text) {
        try {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(70);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            Rect textRect = new Rect();
            paint.getTextBounds(text, 0, text.length(), textRect);
            float textY = bitmapRect2.centerY() + (0.4f * textRect.height());
            textRect = new Rect();
            paint.getTextBounds(text, 0, text.length(), textRect);
            comboImage.drawText(text, (bitmapRect2.left + (bitmapRect2.width() / 2)), textY, paint);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc559", ex);
        }
    }

    @Override
    public final void setStatusText(String s, boolean addMessage) {
        try {
            // Without activeMenu the base class handles the status. Otherwise the message goes to
            // activeMenu, and its resulting text is copied into this screen's status view.
            if (activeMenu == null) {
                super.setStatusText(s, addMessage);
            } else {
                activeMenu.setStatusText(s, addMessage);
                textStatus.setText(
                        activeMenu.textStatus.getText());
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc504", ex);
        }
    }

    @Override
    public final void onDataChanged(boolean checkGifts) throws Exception {
        // Every data change also redraws the cart image, after the base handling.
        super.onDataChanged(checkGifts);
        refreshCartImage();
    }

    @Override
    public final void finish() {
        // While closeOnExit is false, finish returns without closing the screen.
        if (!closeOnExit) return;
        try {
            // The language is restored only when two languages exist and the current one is not
            // the starting one; the settings are set back to the onCreate values before the base
            // finish.
            if ((primaryLang != secondaryLang) && (primaryLang != AppSettings.language)) {
                AppSettings.language = primaryLang;
                AppSettings.secondLanguage = secondaryLang;
                AppSettings.languageFlag = langFlag;
                AppContext.setLanguage(this,
                        primaryLang);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc731", ex);
        }
        super.finish();
    }

    public final void togglePosLayout() {
        try {
            // Each call inverts the mode. Details shows the details and totals panes, and
            // favorites shows the right pane instead. The cart image is redrawn because its
            // content depends on the mode.
            detailsPosMode = !detailsPosMode;
            if (detailsPosMode) {
                // Details
                findViewById(R.id.layoutDetailsPos).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutRightPos).setVisibility(View.GONE);
                findViewById(R.id.layoutTotalPos).setVisibility(View.VISIBLE);
            } else {
                // Favorites
                findViewById(R.id.layoutDetailsPos).setVisibility(View.GONE);
                findViewById(R.id.layoutRightPos).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutTotalPos).setVisibility(View.GONE);
            }
            refreshCartImage();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc964", ex);
        }
    }

    public final void updateLangImage() {
        try {
            // Uses the same rule as RefreshClickListener to pick the target language. Codes 1, 4
            // and 3 select their own drawables, and any other code selects arb_lang_en.
            int newLang = AppSettings.language == primaryLang ? secondaryLang : primaryLang;
            if (newLang == 1) {
                refreshImage.setImageResource(R.drawable.arb_lang_ar);
            } else if (newLang == 4) {
                refreshImage.setImageResource(R.drawable.arb_lang_tr);
            } else if (newLang == 3) {
                refreshImage.setImageResource(R.drawable.arb_lang_de);
            } else {
                refreshImage.setImageResource(R.drawable.arb_lang_en);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc963", ex);
        }
    }

    @Override
    public final AccessMode limitStateOptions(
            AccessMode stateMode) {
        // Both option limits return Block unless appType is 5, in which case the requested mode
        // passes through.
        return AppConfig.appType != 5 ? AccessMode.Block : stateMode;
    }

    @Override
    public final AccessMode limitPayOptions(
            AccessMode stateMode) {
        return AppConfig.appType != 5
                ? AccessMode.Block : stateMode;
    }

    /**
     * Returns true at once, before the posted work runs. Any failure while building the dialog is
     * only logged.
     */
    @Override
    public final boolean showItemDialog(final String materialGuid) {
        // Build the dialog on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A dialog that is still showing is cancelled before a new one replaces it in
                    // itemDialog.
                    if (itemDialog != null)
                        if (itemDialog.isShowing())
                            itemDialog.cancel();

                    itemDialog = new CustomDialog(PosMenu.this,
                            R.layout.mat_info, R.string.information, 0);
                    itemDialog.findViewById(R.id.layoutRefresh).setVisibility(View.INVISIBLE);

                    ImageView imageMenu = (ImageView) itemDialog.findViewById(R.id.imageMenu);
                    imageMenu.setOnClickListener(new CancelDialogListener());

                    ImageView imageView = (ImageView) itemDialog.findViewById(R.id.imageView);
                    // The material GUID is stored as a view tag; ImageClickListener and
                    // AddToCartListener read it back.
                    imageView.setTag(materialGuid);
                    imageView.setOnClickListener(new ImageClickListener());

                    ArbDbButton button = (ArbDbButton) itemDialog.findViewById(R.id.butAdd);
                    button.setIcon(R.drawable.but_add_cart);
                    button.setTag(materialGuid);
                    button.setOnClickListener(new AddToCartListener());

                    // Both butAdd and this refresh image add the item to the cart.
                    itemDialog.findViewById(R.id.layoutRefresh).setVisibility(View.VISIBLE);
                    ImageView imageRefresh = (ImageView) itemDialog.findViewById(R.id.imageRefresh);
                    imageRefresh.setTag(materialGuid);
                    imageRefresh.setOnClickListener(new AddToCartListener());
                    imageRefresh.setImageResource(R.drawable.but_add_cart);

                    ImageView imageDecreased = (ImageView) itemDialog.findViewById(R.id.imageDecreased);
                    ImageView imagePlus = (ImageView) itemDialog.findViewById(R.id.imagePlus);
                    imagePlus.setOnClickListener(new QtyIncreaseListener());
                    imageDecreased.setOnClickListener(new QtyDecreaseListener());

                    final LinearLayout notesLayout = (LinearLayout) itemDialog.findViewById(R.id.layoutAddNotes);
                    notesLayout.setOnClickListener(new NotesToggleListener());
                    // The notes option is only offered when appType is 5; otherwise notesChecked
                    // stays false.
                    if (AppConfig.appType != 5)
                        notesLayout.setVisibility(View.GONE);

                    // Reset for each dialog so a quantity from a previous item is not carried
                    // over.
                    quantity = 1;
                    notesChecked = false;
                    ((TextView) itemDialog.findViewById(R.id.textQty)).setText(
                            AppConfig.formatQuantity(quantity, false));

                    String priceFieldName = getPriceFieldName();
                    String sqlText = String.format(
                            " select %s as Name, %s as Price, Size, Notes, CurrencyGUID, CurrencyVal from Materials  where GUID = '%s'",
                            AppContext.getNameField(), priceFieldName, materialGuid);
                    ArbDbCursor cursor = null;
                    try {
                        cursor = AppContext.getDatabase().rawQuery(sqlText);
                        cursor.moveToFirst();
                        // If no row matches, the labels keep their layout defaults, but the dialog
                        // is still shown.
                        if (!cursor.isAfterLast()) {
                            String materialName = cursor.getStr("Name");
                            double priceVal = cursor.getDouble("Price");
                            String itemSize = cursor.getStr("Size");
                            String itemNotes = cursor.getStr("Notes");
                            // The price is converted from the material's currency when currencies
                            // are enabled, divided by getCurrencyValue() and rounded by roundType.
                            // For example, 10 with a currency value of 2 becomes 5 before
                            // rounding.
                            if (AppSettings.useCurrencies) {
                                priceVal = AppContext.convertCurrency(
                                        cursor.getGuid("CurrencyGUID"),
                                        priceVal, cursor.getDouble("CurrencyVal"));
                            }
                            priceVal = priceVal / getCurrencyValue();
                            priceVal = AppContext.roundAmount(billOptions.roundType, priceVal);
                            itemDialog.setCaption(materialName);

                            ((TextView) itemDialog.findViewById(R.id.textName)).setText(materialName);
                            ((TextView) itemDialog.findViewById(R.id.textPrice)).setText(
                                    AppConfig.formatAmount(priceVal, false));
                            ((TextView) itemDialog.findViewById(R.id.textSize)).setText(itemSize);
                            // The size labels are hidden when Size is empty, and the notes labels
                            // likewise when Notes is empty.
                            if (itemSize.equals("")) {
                                itemDialog.findViewById(R.id.textSize2).setVisibility(View.GONE);
                                itemDialog.findViewById(R.id.textSize).setVisibility(View.GONE);
                            }
                            ((TextView) itemDialog.findViewById(R.id.textNotes)).setText(itemNotes);
                            if (itemNotes.equals("")) {
                                itemDialog.findViewById(R.id.textNotes).setVisibility(View.GONE);
                                itemDialog.findViewById(R.id.textNotes2).setVisibility(View.GONE);
                            }

                            // Tries the cache first and then loads the image; if no image is
                            // found, the view is left unchanged.
                            Bitmap materialImage = DbStringHelper.getCachedImage(materialGuid);
                            if (materialImage == null)
                                materialImage = DbStringHelper.loadImage(materialGuid, true);
                            if (materialImage != null)
                                imageView.setImageBitmap(materialImage);

                            TextView textTitle = ((TextView) itemDialog.findViewById(R.id.textTitle));
                            textTitle.setText(materialName);
                        }
                    } finally {
                        // The cursor is closed even when reading it throws.
                        if (cursor != null)
                            cursor.close();
                    }

                    itemDialog.setCanceledOnTouchOutside(true);
                    itemDialog.show();
                } catch (Exception ex) {
                    ArbGlobal.addError("Acc503", ex);
                }
            }
        });
        return true;
    }

    /**
     * Closes the item dialog without adding anything.
     */
    public final class CancelDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                itemDialog.cancel();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc736", ex);
            }
        }
    }

    /**
     * Opens the tagged material's image in a full viewer, trying the cache before loading it.
     */
    public final class ImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                String materialGuid = (String) v.getTag();
                Bitmap bitMap = DbStringHelper.getCachedImage(materialGuid);
                if (bitMap == null)
                    bitMap = DbStringHelper.loadImage(materialGuid, true);
                if (bitMap != null) {
                    ArbDialogImage dialog = new ArbDialogImage();
                    dialog.Execute(PosMenu.this, bitMap);
                }
            } catch (Exception ex) {
                ArbGlobal.addError("Acc699", ex);
            }
        }
    }

    public final class AddToCartListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                String materialGuid = (String) v.getTag();
                onSaveFlagChanged(true);
                // Without activeMenu the item goes into this screen's own bill. Otherwise it goes
                // into activeMenu's bill, with this screen passed along, and activeMenu's status
                // text is copied here.
                if (activeMenu == null) {
                    addMaterial(null, materialGuid, PosMenu.this.quantity, true);
                } else {
                    activeMenu.addMaterial(PosMenu.this, materialGuid, PosMenu.this.quantity, true);
                    textStatus.setText(activeMenu.textStatus.getText());
                }
                // The cart is redrawn and the dialog closed before notes are offered.
                refreshCartImage();
                itemDialog.cancel();
                // Bill notes open only when the box was checked and at least one note with IsView
                // = 1 exists for the material or for its group.
                if ((notesChecked)
                        && AppContext.getDatabase().getCount("Notes",
                        String.format("IsView = 1 and (MaterialGUID = '%s' or GroupGUID in (select GroupGUID from Materials where GUID = '%s'))",
                                materialGuid, materialGuid)) > 0) {
                    showBillNotes(false);
                }
            } catch (Exception ex) {
                ArbGlobal.addError("Acc504", ex);
            }
        }
    }

    public final class QtyIncreaseListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // There is no upper limit on the quantity.
                quantity++;
                ((TextView) itemDialog.findViewById(R.id.textQty)).setText(
                        AppConfig.formatQuantity(quantity, false));
            } catch (Exception ex) {
                ArbGlobal.addError("Acc981", ex);
            }
        }
    }

    public final class QtyDecreaseListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // The quantity never drops below 1: at 1 the click does nothing, and at 3 it
                // becomes 2.
                if (quantity <= 1) return;
                quantity--;
                ((TextView) itemDialog.findViewById(R.id.textQty)).setText(
                        AppConfig.formatQuantity(quantity, false));
            } catch (Exception ex) {
                ArbGlobal.addError("Acc979", ex);
            }
        }
    }

    public final class NotesToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // The check image mirrors the new value of the flag.
                notesChecked = !notesChecked;
                ImageView imageAddNotes = (ImageView)itemDialog.findViewById(R.id.imageAddNotes);
                if (notesChecked)
                    imageAddNotes.setImageResource(
                            R.drawable.check_true);
                else
                    imageAddNotes.setImageResource(
                            R.drawable.check_false);
            } catch (Exception ex) {
                ArbGlobal.addError("Acc978", ex);
            }
        }
    }

    @Override
    public final void showOrderNumber(final int orderId) {
        try {
            // Self-service shows the order number in a dialog. Both modes return to the favorites
            // layout if details mode is showing.
            if (menuType == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (detailsPosMode)
                                togglePosLayout();
                            final CustomDialog dialog = new CustomDialog(PosMenu.this,
                                    R.layout.order_number, R.string.order_number, 0);
                            dialog.findViewById(R.id.layoutRefresh).setVisibility(View.INVISIBLE);
                            ImageView imageView = (ImageView) dialog.findViewById(R.id.imageMenu);
                            imageView.setOnClickListener(new CloseDialogListener(dialog));
                            TextView textView = (TextView) dialog.findViewById(R.id.textOrder);
                            textView.setText(Integer.toString(orderId));
                            TextView textMes1 = (TextView) dialog.findViewById(R.id.textMes1);
                            TextView textMes2 = (TextView) dialog.findViewById(R.id.textMes2);
                            // The text sizes follow the font setting: 40 and 150 for Small, 50 and
                            // 200 for Medium, and 60 and 300 for any other size.
                            if (AppSettings.fontSize == FontSize.Small) {
                                textMes1.setTextSize(40.0f);
                                textMes2.setTextSize(40.0f);
                                textView.setTextSize(150.0f);
                            } else if (AppSettings.fontSize == FontSize.Medium) {
                                textMes1.setTextSize(50.0f);
                                textMes2.setTextSize(50.0f);
                                textView.setTextSize(200.0f);
                            } else {
                                textMes1.setTextSize(60.0f);
                                textMes2.setTextSize(60.0f);
                                textView.setTextSize(300.0f);
                            }
                            textView.setTextColor(0xFF1901FF);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            // The Handler is created on the UI thread and dismisses the dialog
                            // after 5000 ms.
                            new Handler().postDelayed(new DismissDialogTask(dialog), 5000);
                        } catch (Exception ex) {
                            ArbGlobal.addError("Acc503", ex);
                        }
                    }
                });
            } else
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (detailsPosMode)
                            togglePosLayout();
                    }
                });
        } catch (Exception ex) {
            ArbGlobal.addError("Acc962", ex);
        }
    }

    @Override
    public final void restorePosLayout() {
        try {
            // Only the catalogue returns to favorites here; self-service does this in
            // showOrderNumber.
            if (menuType == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (detailsPosMode)
                            togglePosLayout();
                    }
                });
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc962", ex);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            // sdkVersion stays 0 unless onCreate's full-screen branch set it, so only that case
            // reapplies the flags each time the window regains focus.
            if (sdkVersion >= 19) {
                if (hasFocus) {
                    getWindow().getDecorView().setSystemUiVisibility(5894);
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc334", ex);
        }
    }

    // endregion
}
