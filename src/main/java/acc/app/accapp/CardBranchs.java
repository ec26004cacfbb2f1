/*
 * Implements the editing screen for branch records in the "Branchs" table, building on
 * BaseCardActivity, which drives loading, clearing, checking and saving through the overridden
 * hooks here. addFields names the columns, prepare binds values in that same order, and loadFields
 * reads them back into the edit fields, the tax-system spinner and the store picker. Four image
 * slots each share three pieces of state: a stored GUID, a pending picked Bitmap and a deleted
 * flag. Click listeners and onActivityResult set that state, and canSave calls saveImages only
 * after every validation passes, so prepare can bind the updated GUIDs. finish refreshes the
 * branch and default cards held in AppContext.
 */
package acc.app.accapp;

import common.AppConfig;
import common.CompanyState;
import common.ParamBinder;

import acc.app.acclib.StoresEdit;
import acc.app.acclib.TaxSystemSpinner;
import acc.db.arbdatabase.AccessMode;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.AppState;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseCardActivity;
import acc.db.arbdatabase.DbStringHelper;
import acc.db.arbdatabase.DeviceUtil;
import acc.db.arbdatabase.LocationPicker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbClass;
import arb.mhm.arbstandard.ArbDialogImage;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbImage;
import arb.mhm.arbstandard.ArbInternet;

import com.taldavik.distribution.R;

import java.sql.SQLException;

/**
 * Each image slot follows the same cycle: a click either views the stored image or starts a picker
 * with a slot-specific request code, onActivityResult stores the result as a pending bitmap, and
 * saveImages writes or deletes it against the slot's GUID.
 */
public class CardBranchs extends BaseCardActivity {

    /**
     * Each edit is filled from its column in loadFields, emptied in clearCard and bound in
     * prepare. Latitude and longitude are also written by the location picker and read to build
     * the map link.
     */
    public ArbDBEditText phoneEdit, mobileEdit, addressEdit, emailEdit, taxNumberEdit, commercialRegistryEdit
            , vatNumberEdit, countryEdit, cityEdit, districtEdit, streetNameEdit, buildingNoEdit
            , companyInfoEdit, printInfoEdit, printLatinInfoEdit, latitudeEdit, longitudeEdit
            , dialingCodeEdit, webUrlEdit, companyLatinInfoEdit;
    /**
     * Holds a tax-system number. canSave validates it against activations, and prepare binds it as
     * the first parameter.
     */
    public TaxSystemSpinner taxSystemSpinner;
    /**
     * Selects a store whose GUID is bound last in prepare and restored in loadFields.
     */
    public StoresEdit storesEdit;

    /**
     * First image slot. Its label is the customer-screen text, and saveImages can resize it to 400
     * by 400 instead of using downscaleBitmap.
     */
    public ImageView cardImage2;
    /**
     * Set only by the delete click. When true, saveImages deletes the stored image instead of
     * writing cardBitmap2.
     */
    public boolean screenImageDeleted = false;
    /**
     * GUID of the stored image, written to the ScreenGUID column. saveImages replaces the all-zero
     * value with a new GUID on the first save.
     */
    public String screenGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Image picked but not yet saved. It is non-null only between a successful pick and the next
     * showScreenImage call.
     */
    public Bitmap cardBitmap2;
    /**
     * Loads the image stored under guid and shows it, or shows the default card drawable and hides
     * the delete control when nothing loads. It also drops any pending pick and clears the deleted
     * flag, so calling it resets the slot to match the given GUID.
     */
    public final void showScreenImage(String guid) {
        try {
            // startSetting assigns cardImage2 before calling this method. Any earlier call only
            // clears the pending bitmap.
            if (cardImage2 == null) {
                cardBitmap2 = null;
                return;
            }

            Bitmap bmp = DbStringHelper.loadImage(guid, true);
            if (bmp == null) {
                cardImage2.setImageResource(R.drawable.arb_db_image_card);
                findViewById(R.id.linearDeleteImage2).setVisibility(View.GONE);
            } else {
                cardImage2.setImageBitmap(bmp);
                findViewById(R.id.linearDeleteImage2).setVisibility(View.VISIBLE);
            }

            // Discarding the pending bitmap here means a pick that was not saved is lost whenever
            // the slot is reloaded or cleared.
            cardBitmap2 = null;
            screenImageDeleted = false;
        } catch (Exception e) {
            ArbGlobal.addError("DB018", e);
        }
    }
    /**
     * Attached to both the image (tag 0) and its delete control (tag 1). It is registered only for
     * SQLite2 and MySQL connections.
     */
    public final class CardImage2ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // Clicks are ignored only when both adding and editing are blocked. If either mode
                // is allowed, the image can still be changed.
                if (getAddMode() == AccessMode.Block &&
                        getEditMode() == AccessMode.Block)
                    return;

                // tag 0 shows or picks the image, tag 1 deletes it
                int num = (int) v.getTag();
                if (num == 0) {
                    try {
                        // Skips the stored image when a delete is pending or no GUID has been
                        // assigned yet. In both cases the click goes straight to picking a new
                        // image.
                        Bitmap bmp = !screenImageDeleted && !screenGuid.equals("00000000-0000-0000-0000-000000000000") ? DbStringHelper.loadImage(screenGuid, true) : null;
                        if (bmp != null) {
                            new ArbDialogImage().Execute(CardBranchs.this, bmp);
                        } else {
                            // Request code 18 ties the picker's result to the first slot in
                            // onActivityResult.
                            AppContext.pickImage(CardBranchs.this, "image/*", 18, false);
                            DbStringHelper.afterImagePick();
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("DB028", e);
                    }
                } else if (num == 1) {
                    // Must come before setting the flag: showScreenImage clears
                    // screenImageDeleted, so reversing the two lines would lose the delete.
                    showScreenImage("00000000-0000-0000-0000-000000000000");
                    // The stored image is removed only when saveImages runs during a successful
                    // save. Until then, screenGuid keeps its old value.
                    screenImageDeleted = true;
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB120", e);
            }
        }
    }

    /**
     * Second image slot, labelled image 1. Its GUID is saved in the Photo00GUID column, and its
     * large images are downscaled to 1600 pixels wide when saved.
     */
    public ImageView cardImage3;
    public boolean cardImage3Deleted = false;
    public String photo00Guid = "00000000-0000-0000-0000-000000000000";
    public Bitmap cardBitmap3;
    /**
     * Shows the image stored under guid or the default drawable, toggles the delete control to
     * match, and resets cardBitmap3 and cardImage3Deleted.
     */
    public final void showCardImage3(String guid) {
        try {
            if (cardImage3 == null) {
                cardBitmap3 = null;
                return;
            }

            Bitmap bmp = DbStringHelper.loadImage(guid, true);
            if (bmp == null) {
                cardImage3.setImageResource(R.drawable.arb_db_image_card);
                findViewById(R.id.linearDeleteImage3).setVisibility(View.GONE);
            } else {
                cardImage3.setImageBitmap(bmp);
                findViewById(R.id.linearDeleteImage3).setVisibility(View.VISIBLE);
            }

            cardBitmap3 = null;
            cardImage3Deleted = false;
        } catch (Exception e) {
            ArbGlobal.addError("DB018", e);
        }
    }
    /**
     * Same tag scheme as the first slot: 0 views or picks, 1 marks for deletion. Only the request
     * code and the fields it touches differ.
     */
    public final class CardImage3ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (getAddMode() == AccessMode.Block &&
                        getEditMode() == AccessMode.Block)
                    return;

                int num = (int) v.getTag();
                if (num == 0) {
                    try {
                        // Only a saved GUID that is not marked deleted is loaded. A freshly
                        // picked, unsaved bitmap does not count, so clicking again opens the
                        // picker again.
                        Bitmap bmp = !cardImage3Deleted && !photo00Guid.equals("00000000-0000-0000-0000-000000000000") ? DbStringHelper.loadImage(photo00Guid, true) : null;
                        if (bmp != null) {
                            new ArbDialogImage().Execute(CardBranchs.this, bmp);
                        } else {
                            // Request code 19 routes the result to the second slot's branch in
                            // onActivityResult.
                            AppContext.pickImage(CardBranchs.this, "image/*", 19, false);
                            DbStringHelper.afterImagePick();
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("DB028", e);
                    }
                } else if (num == 1) {
                    // The reset must run first because it clears cardImage3Deleted, which is then
                    // set to true.
                    showCardImage3("00000000-0000-0000-0000-000000000000");
                    cardImage3Deleted = true;
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB120", e);
            }
        }
    }

    /**
     * Third image slot, labelled image 2 and stored in Photo01GUID. Like the second slot, it is
     * downscaled on save.
     */
    public ImageView cardImage4;
    public boolean cardImage4Deleted = false;
    public String photo01Guid = "00000000-0000-0000-0000-000000000000";
    public Bitmap cardBitmap4;
    /**
     * Resets the third slot to the image stored under guid. A failed load shows the default
     * drawable and hides linearDeleteImage4.
     */
    public final void showCardImage4(String guid) {
        try {
            if (cardImage4 == null) {
                cardBitmap4 = null;
                return;
            }

            Bitmap bmp = DbStringHelper.loadImage(guid, true);
            if (bmp == null) {
                cardImage4.setImageResource(R.drawable.arb_db_image_card);
                findViewById(R.id.linearDeleteImage4).setVisibility(View.GONE);
            } else {
                cardImage4.setImageBitmap(bmp);
                findViewById(R.id.linearDeleteImage4).setVisibility(View.VISIBLE);
            }

            cardBitmap4 = null;
            cardImage4Deleted = false;
        } catch (Exception e) {
            ArbGlobal.addError("DB018", e);
        }
    }
    /**
     * Handles view, pick and delete for the third slot, using request code 20 for the picker.
     */
    public final class CardImage4ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (getAddMode() == AccessMode.Block &&
                        getEditMode() == AccessMode.Block)
                    return;

                int num = (int) v.getTag();
                if (num == 0) {
                    try {
                        Bitmap bmp = !cardImage4Deleted && !photo01Guid.equals("00000000-0000-0000-0000-000000000000") ? DbStringHelper.loadImage(photo01Guid, true) : null;
                        if (bmp != null) {
                            new ArbDialogImage().Execute(CardBranchs.this, bmp);
                        } else {
                            // Request code 20 must match the third slot's branch in
                            // onActivityResult, or the picked image is never stored.
                            AppContext.pickImage(CardBranchs.this, "image/*", 20, false);
                            DbStringHelper.afterImagePick();
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("DB028", e);
                    }
                } else if (num == 1) {
                    // The delete runs in two steps: the reset clears the flag, then the flag is
                    // set so that saveImages removes photo01Guid's image.
                    showCardImage4("00000000-0000-0000-0000-000000000000");
                    cardImage4Deleted = true;
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB120", e);
            }
        }
    }

    /**
     * Fourth image slot, labelled image 3 and stored in Photo02GUID. It uses request code 21 and
     * is downscaled on save.
     */
    public ImageView cardImage5;
    public boolean cardImage5Deleted = false;
    public String photo02Guid = "00000000-0000-0000-0000-000000000000";
    public Bitmap cardBitmap5;
    /**
     * Resets the fourth slot. A null cardImage5 only clears cardBitmap5, and any exception is
     * logged instead of rethrown.
     */
    public final void showCardImage5(String guid) {
        try {
            if (cardImage5 == null) {
                cardBitmap5 = null;
                return;
            }

            Bitmap bmp = DbStringHelper.loadImage(guid, true);
            if (bmp == null) {
                cardImage5.setImageResource(R.drawable.arb_db_image_card);
                findViewById(R.id.linearDeleteImage5).setVisibility(View.GONE);
            } else {
                cardImage5.setImageBitmap(bmp);
                findViewById(R.id.linearDeleteImage5).setVisibility(View.VISIBLE);
            }

            cardBitmap5 = null;
            cardImage5Deleted = false;
        } catch (Exception e) {
            ArbGlobal.addError("DB018", e);
        }
    }
    /**
     * Tag 0 views the stored Photo02 image or starts picking one. Tag 1 marks the fourth slot for
     * deletion.
     */
    public final class CardImage5ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (getAddMode() == AccessMode.Block &&
                        getEditMode() == AccessMode.Block)
                    return;

                int num = (int) v.getTag();
                if (num == 0) {
                    try {
                        Bitmap bmp = !cardImage5Deleted && !photo02Guid.equals("00000000-0000-0000-0000-000000000000") ? DbStringHelper.loadImage(photo02Guid, true) : null;
                        if (bmp != null) {
                            new ArbDialogImage().Execute(CardBranchs.this, bmp);
                        } else {
                            // Request code 21 pairs this picker with the fourth branch of
                            // onActivityResult.
                            AppContext.pickImage(CardBranchs.this, "image/*", 21, false);
                            DbStringHelper.afterImagePick();
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("DB028", e);
                    }
                } else if (num == 1) {
                    // The flag is set after the reset because showCardImage5 clears
                    // cardImage5Deleted.
                    showCardImage5("00000000-0000-0000-0000-000000000000");
                    cardImage5Deleted = true;
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB120", e);
            }
        }
    }

    /**
     * Matches the request codes 18 to 21 used by the four click listeners. For each slot it reads
     * the chosen image, keeps it as that slot's pending bitmap, shows it and marks the card
     * modified. It saves nothing itself; the bitmap is written later by saveImages.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // The base class receives every result first, so any request codes it uses still reach it.
        super.onActivityResult(requestCode, resultCode, resultIntent);
        try {
            //----------------------------------------
            if (requestCode == 18) {
                // The bitmap stays null when the user cancels (resultCode is not RESULT_OK) or
                // when reading fails. Either case only logs "bmpCard2: Null".
                Bitmap bitmap = null;
                if (resultCode == RESULT_OK) {
                    try {
                        screenImageDeleted = false;
                        bitmap = ArbImage.getBitmapSdcard(CardBranchs.this, resultIntent);
                    } catch (Exception e) {
                        ArbGlobal.addError("DB381", e);
                    }
                }
                if (bitmap != null) {
                    screenImageDeleted = false;
                    // Keeping the picked bitmap in cardBitmap2 is what makes saveImages write it
                    // on the next successful save.
                    cardBitmap2 = bitmap;
                    cardImage2.setImageBitmap(bitmap);
                    findViewById(R.id.linearDeleteImage2).setVisibility(View.VISIBLE);
                    // Marking the card modified lets the base class treat a new image as an
                    // unsaved change, even when no text field changed.
                    setModified(true);
                } else
                    ArbGlobal.addMes("bmpCard2: Null");
            }
            //----------------------------------------
            if (requestCode == 19) {
                // Result for the second slot. A picked image becomes cardBitmap3 and clears any
                // pending delete.
                Bitmap bitmap = null;
                if (resultCode == RESULT_OK) {
                    try {
                        cardImage3Deleted = false;
                        bitmap = ArbImage.getBitmapSdcard(CardBranchs.this, resultIntent);
                    } catch (Exception e) {
                        ArbGlobal.addError("DB381", e);
                    }
                }
                if (bitmap != null) {
                    cardImage3Deleted = false;
                    cardBitmap3 = bitmap;
                    cardImage3.setImageBitmap(bitmap);
                    findViewById(R.id.linearDeleteImage3).setVisibility(View.VISIBLE);
                    setModified(true);
                } else
                    ArbGlobal.addMes("bmpCard3: Null");
            }
            //----------------------------------------
            if (requestCode == 20) {
                // Result for the third slot, stored in cardBitmap4.
                Bitmap bitmap = null;
                if (resultCode == RESULT_OK) {
                    try {
                        cardImage4Deleted = false;
                        bitmap = ArbImage.getBitmapSdcard(CardBranchs.this, resultIntent);
                    } catch (Exception e) {
                        ArbGlobal.addError("DB381", e);
                    }
                }
                if (bitmap != null) {
                    cardImage4Deleted = false;
                    cardBitmap4 = bitmap;
                    cardImage4.setImageBitmap(bitmap);
                    findViewById(R.id.linearDeleteImage4).setVisibility(View.VISIBLE);
                    setModified(true);
                } else
                    ArbGlobal.addMes("bmpCard4: Null");
            }
            //----------------------------------------
            if (requestCode == 21) {
                // Result for the fourth slot, stored in cardBitmap5.
                Bitmap bitmap = null;
                if (resultCode == RESULT_OK) {
                    try {
                        cardImage5Deleted = false;
                        bitmap = ArbImage.getBitmapSdcard(CardBranchs.this, resultIntent);
                    } catch (Exception e) {
                        ArbGlobal.addError("DB381", e);
                    }
                }
                if (bitmap != null) {
                    cardImage5Deleted = false;
                    cardBitmap5 = bitmap;
                    cardImage5.setImageBitmap(bitmap);
                    findViewById(R.id.linearDeleteImage5).setVisibility(View.VISIBLE);
                    setModified(true);
                } else
                    ArbGlobal.addMes("bmpCard5: Null");
            }
            //----------------------------------------
        } catch (Exception ex) {
            ArbGlobal.addError("DB018", ex);
        }
    }

    /**
     * Shrinks images wider than 1600 pixels to exactly 1600 wide and scales the height by the same
     * ratio. For example, 3200 by 2400 becomes 1600 by 2400*1600/3200 = 1200. Images 1600 or
     * narrower are returned unchanged, as the same object.
     */
    public static Bitmap downscaleBitmap(Bitmap bitmap) {
        int Width = bitmap.getWidth();
        int newWidth = 1600;
        // Height is multiplied before dividing, so integer division truncates only the final
        // result. For example, 1000*1600/2400 gives 666.
        if (Width > newWidth)
            return ArbImage.getResizedBitmap(bitmap, newWidth, bitmap.getHeight() * newWidth / Width);
        return bitmap;
    }

    /**
     * Wires the layout before handing control to the base setup. It sets the table name and flags,
     * finds every edit and picker, labels the four image slots and shows each slot empty, and
     * enables image clicks only on SQLite2 or MySQL. useCardImage is set before super.startSetting
     * so the base class sets up its own card image too.
     */
    @Override
    public final void startSetting() {
        ((TextView) findViewById(R.id.textTitle)).setText(AppContext.getLangText(R.string.card_company_branches));
        // tableName must be set before initCard and the base setup, which work against this table.
        tableName = "Branchs";

        initCard("card_branchs", false, false);

        showCode = true;
        showParent = false;
        showNotes = false;

        // Access to this card is governed by the "Users" permission.
        setPermission("Users");

        phoneEdit = (ArbDBEditText) findViewById(R.id.editPhone);
        mobileEdit = (ArbDBEditText) findViewById(R.id.editMobile);
        addressEdit = (ArbDBEditText) findViewById(R.id.editAddress);
        latitudeEdit = (ArbDBEditText) findViewById(R.id.editLatitude);
        longitudeEdit = (ArbDBEditText) findViewById(R.id.editLongitude);

        emailEdit = (ArbDBEditText) findViewById(R.id.editEmail);
        taxNumberEdit = (ArbDBEditText) findViewById(R.id.editTaxNumber);
        commercialRegistryEdit = (ArbDBEditText) findViewById(R.id.editCommercialRegistry);
        taxSystemSpinner = (TaxSystemSpinner) findViewById(R.id.spinnerTaxSystem);
        try {
            // A failed spinner setup is only logged, and the screen continues to load without it.
            taxSystemSpinner.setup(CardBranchs.this, null, AppConfig.taxSystemTypes);
        } catch (Exception e) {
            ArbGlobal.addError("Acc229", e);
        }
        printInfoEdit = (ArbDBEditText) findViewById(R.id.editPrintInfo);

        vatNumberEdit = (ArbDBEditText) findViewById(R.id.editVatNumber);
        countryEdit = (ArbDBEditText) findViewById(R.id.editCountry);
        cityEdit = (ArbDBEditText) findViewById(R.id.editCity);
        districtEdit = (ArbDBEditText) findViewById(R.id.editDistrict);
        streetNameEdit = (ArbDBEditText) findViewById(R.id.editStreetName);
        buildingNoEdit = (ArbDBEditText) findViewById(R.id.editBuildingNo);
        companyInfoEdit = (ArbDBEditText) findViewById(R.id.editCompanyInfo);
        printLatinInfoEdit = (ArbDBEditText) findViewById(R.id.editPrintLatinInfo);
        companyLatinInfoEdit = (ArbDBEditText) findViewById(R.id.editCompanyLatinInfo);
        
        dialingCodeEdit = (ArbDBEditText) findViewById(R.id.editDialingCode);
        webUrlEdit = (ArbDBEditText) findViewById(R.id.editWebURL);

        storesEdit = ((StoresEdit)findViewById(R.id.editStores));
        storesEdit.labelView = ((TextView)findViewById(R.id.textStores));
        // labelView is assigned before setup so the store picker has its caption available during
        // setup.
        storesEdit.setup(this);
        
        ((ImageView)findViewById(R.id.imageLocation2)).setOnClickListener(new LocationPickListener());
        ((ImageView)findViewById(R.id.imageWeb)).setOnClickListener(new MapOpenListener());
        
        //----------------------------------------
        cardImage2 = (ImageView) findViewById(R.id.imageCard2);
        // The click listeners read these tags: 0 means view or pick, and 1 means delete.
        cardImage2.setTag(0);
        ((TextView) findViewById(R.id.textCardImage2)).setText(getLang(R.string.customer_screen) + "\n400*400");
        ImageView deleteImage2 = (ImageView) findViewById(R.id.imageDeleteImage2);
        deleteImage2.setTag(1);
        // Called after cardImage2 is found, so it sets the default image and hides the delete
        // control instead of returning early.
        showScreenImage("00000000-0000-0000-0000-000000000000");
        
        //----------------------------------------
        cardImage3 = (ImageView) findViewById(R.id.imageCard3);
        cardImage3.setTag(0);
        ((TextView) findViewById(R.id.textCardImage3)).setText(getLang(R.string.image_1));
        ImageView deleteImage3 = (ImageView) findViewById(R.id.imageDeleteImage3);
        deleteImage3.setTag(1);
        showCardImage3("00000000-0000-0000-0000-000000000000");

        //----------------------------------------
        cardImage4 = (ImageView) findViewById(R.id.imageCard4);
        cardImage4.setTag(0);
        ((TextView) findViewById(R.id.textCardImage4)).setText(getLang(R.string.image_2));
        ImageView deleteImage4 = (ImageView) findViewById(R.id.imageDeleteImage4);
        deleteImage4.setTag(1);
        showCardImage4("00000000-0000-0000-0000-000000000000");

        //----------------------------------------
        cardImage5 = (ImageView) findViewById(R.id.imageCard5);
        cardImage5.setTag(0);
        ((TextView) findViewById(R.id.textCardImage5)).setText(getLang(R.string.image_3));
        ImageView deleteImage5 = (ImageView) findViewById(R.id.imageDeleteImage5);
        deleteImage5.setTag(1);
        showCardImage5("00000000-0000-0000-0000-000000000000");

        //----------------------------------------
        // images can only be changed on SQLite2 and MySQL databases
        if (AppContext.connection.type == ArbSQLClass.TypeSQL.SQLite2 ||
                AppContext.connection.type == ArbSQLClass.TypeSQL.MySQL) {
            // Each slot gets two listener instances, one for the image and one for the delete
            // control. They share the activity's fields through the inner-class reference.
            cardImage2.setOnClickListener(new CardImage2ClickListener());
            deleteImage2.setOnClickListener(new CardImage2ClickListener());
            cardImage3.setOnClickListener(new CardImage3ClickListener());
            deleteImage3.setOnClickListener(new CardImage3ClickListener());
            cardImage4.setOnClickListener(new CardImage4ClickListener());
            deleteImage4.setOnClickListener(new CardImage4ClickListener());
            cardImage5.setOnClickListener(new CardImage5ClickListener());
            deleteImage5.setOnClickListener(new CardImage5ClickListener());
        } else {
            // On other connection types, no listeners are attached, so the images cannot be
            // changed and the delete controls are hidden.
            deleteImage2.setVisibility(View.GONE);
            deleteImage3.setVisibility(View.GONE);
            deleteImage4.setVisibility(View.GONE);
            deleteImage5.setVisibility(View.GONE);
        }

        useCardImage = true;
        // The base setup runs after the image views are assigned and useCardImage is set.
        super.startSetting();
        ((TextView) findViewById(R.id.textCardImage)).setText(getLang(R.string.image_logo_printing) + "\n500*250");
        ((TextView) findViewById(R.id.textCardImage2)).setGravity(Gravity.CENTER);
        ((TextView) findViewById(R.id.textCardImage3)).setGravity(Gravity.CENTER);
        ((TextView) findViewById(R.id.textCardImage4)).setGravity(Gravity.CENTER);
        ((TextView) findViewById(R.id.textCardImage5)).setGravity(Gravity.CENTER);
    }

    //----------------------------------------
    private void saveImages() {
        // Writes the changes held for each of the four slots, one after another, and wraps each
        // slot in its own try block so a failure in one does not stop the rest. Deletes take
        // priority over pending bitmaps. The GUID fields updated here are the values prepare
        // binds.
        try {
            //----------------------------------------
            try {
                // A pending delete wins over a picked bitmap, although the delete click already
                // clears cardBitmap2 when it runs.
                if (screenImageDeleted) {
                    try {
                        DbStringHelper.deleteImage(screenGuid);
                        // The GUID is reset only after deleteImage returns. If it throws,
                        // screenGuid keeps the old value and the error is logged as DB035.
                        screenGuid = "00000000-0000-0000-0000-000000000000";
                    } catch (Exception e) {
                        ArbGlobal.addError("DB035", e);
                    }
                } else if (cardBitmap2 != null) {
                    try {
                        // A new GUID is created only the first time. Saving over an existing image
                        // keeps its GUID, so the row's ScreenGUID does not change.
                        if (screenGuid.equals("00000000-0000-0000-0000-000000000000"))
                            screenGuid = ArbSQLGlobal.newGuid();
                        // The full image is saved before any resizing, and the resized copy is
                        // then saved under the same GUID.
                        DbStringHelper.saveImage(cardBitmap2, screenGuid);
                        // The 400 by 400 resize depends on a setting. When it is off, the resized
                        // copy is the original bitmap.
                        if (AppSettings.resizeScreenImage)
                            cardBitmap2 = ArbImage.getResizedBitmap(cardBitmap2, 400.0F, 400.0F);
                        DbStringHelper.saveImageResized(cardBitmap2, screenGuid);
                    } catch (Exception e) {
                        ArbGlobal.addError("DB019", e);
                        // On failure the GUID falls back to the all-zero value, so prepare binds
                        // that value rather than a GUID whose image may not have been written.
                        screenGuid = "00000000-0000-0000-0000-000000000000";
                    }
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB019", e);
            }
            //----------------------------------------
            try {
                // The second slot follows the same rules, but always downscales with
                // downscaleBitmap instead of checking a setting.
                if (cardImage3Deleted) {
                    try {
                        DbStringHelper.deleteImage(photo00Guid);
                        photo00Guid = "00000000-0000-0000-0000-000000000000";
                    } catch (Exception e) {
                        ArbGlobal.addError("DB035", e);
                    }
                } else if (cardBitmap3 != null) {
                    try {
                        if (photo00Guid.equals("00000000-0000-0000-0000-000000000000"))
                            photo00Guid = ArbSQLGlobal.newGuid();
                        DbStringHelper.saveImage(cardBitmap3, photo00Guid);
                        // Reassigning cardBitmap3 means the field keeps the downscaled copy after
                        // the save.
                        cardBitmap3 = downscaleBitmap(cardBitmap3);
                        DbStringHelper.saveImageResized(cardBitmap3, photo00Guid);
                    } catch (Exception e) {
                        ArbGlobal.addError("DB019", e);
                        // As for the first slot, a failed write leaves photo00Guid at the all-zero
                        // value.
                        photo00Guid = "00000000-0000-0000-0000-000000000000";
                    }
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB019", e);
            }
            //----------------------------------------
            try {
                if (cardImage4Deleted) {
                    try {
                        DbStringHelper.deleteImage(photo01Guid);
                        photo01Guid = "00000000-0000-0000-0000-000000000000";
                    } catch (Exception e) {
                        ArbGlobal.addError("DB035", e);
                    }
                } else if (cardBitmap4 != null) {
                    try {
                        if (photo01Guid.equals("00000000-0000-0000-0000-000000000000"))
                            photo01Guid = ArbSQLGlobal.newGuid();
                        DbStringHelper.saveImage(cardBitmap4, photo01Guid);
                        // The third slot's full image is written first, and only the copy saved by
                        // saveImageResized is limited to 1600 pixels wide.
                        cardBitmap4 = downscaleBitmap(cardBitmap4);
                        DbStringHelper.saveImageResized(cardBitmap4, photo01Guid);
                    } catch (Exception e) {
                        ArbGlobal.addError("DB019", e);
                        photo01Guid = "00000000-0000-0000-0000-000000000000";
                    }
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB019", e);
            }
            //----------------------------------------
            try {
                if (cardImage5Deleted) {
                    try {
                        DbStringHelper.deleteImage(photo02Guid);
                        photo02Guid = "00000000-0000-0000-0000-000000000000";
                    } catch (Exception e) {
                        ArbGlobal.addError("DB035", e);
                    }
                } else if (cardBitmap5 != null) {
                    try {
                        if (photo02Guid.equals("00000000-0000-0000-0000-000000000000"))
                            photo02Guid = ArbSQLGlobal.newGuid();
                        DbStringHelper.saveImage(cardBitmap5, photo02Guid);
                        // Same two-step write for the fourth slot: full size, then downscaled.
                        cardBitmap5 = downscaleBitmap(cardBitmap5);
                        DbStringHelper.saveImageResized(cardBitmap5, photo02Guid);
                    } catch (Exception e) {
                        ArbGlobal.addError("DB019", e);
                        photo02Guid = "00000000-0000-0000-0000-000000000000";
                    }
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB019", e);
            }
            //----------------------------------------
        } catch (Exception e) {
            ArbGlobal.addError("DB019", e);
        }
    }

    /**
     * Validates the tax system before the base checks, and writes images only once both pass.
     * Returning false at any point leaves every image change pending.
     */
    @Override
    public final boolean canSave() {
        try {
            // The spinner number drives every check below. 0 means no tax system was chosen.
            int ts = this.taxSystemSpinner.getNumber();
            // Any tax system other than 0 is refused on a beta build.
            if (ts != 0 && DeviceUtil.isBetaVersion()){
                showMes(R.string.meg_tax_system_cannot_used_beta_version);
                return false;
            }

            // With no tax system chosen, saving is refused only when the config does not allow
            // this and getTaxSystemType(false) returns 3.
            if (ts == 0) {
                if(!DeviceUtil.config.allowNoTaxSystem) {
                    if (AppContext.getTaxSystemType(false) == 3) {
                        AppContext.showMessage(R.string.meg_please_select_tax_system);
                        return false;
                    }
                }
            } else {
                // each tax system needs its own activation
                if(ts == 1 && !AppContext.isActivated(3))
                    ts = 0;
                if(ts == 2 && !AppContext.isActivated(3))
                    ts = 0;
                if(ts == 5 && !AppContext.isActivated(2))
                    ts = 0;
                if(ts == 3 && !AppContext.isActivated(9))
                    ts = 0;
                if(ts == 4 && !AppContext.isActivated(7))
                    ts = 0;
                if(ts == 6 && !AppContext.isActivated(5))
                    ts = 0;
                if(ts == 8 && !AppContext.isActivated(8))
                    ts = 0;
                if(ts == 7 && !AppContext.isActivated(6))
                    ts = 0;
                // Reached only when the chosen number was not 0 at first, so 0 here always means
                // an activation check failed.
                if(ts == 0) {
                    AppContext.showMessage(R.string.meg_tax_system_compatible_activation);
                    return false;
                }
            }
            // Numbers 2 and 3 are refused even after their activation passes, with an
            // authorization message.
            if (ts == 2){
                showMes(R.string.meg_please_verify_authorization);
                return false;
            }
            if (ts == 3){
                showMes(R.string.meg_please_verify_authorization);
                return false;
            }

        } catch (Exception e) {
            // An exception in these checks is only logged, and control continues to the base
            // checks below.
            ArbGlobal.addError("Acc1010", e);
        }

        // Images are written only after the base validation succeeds.
        if (!super.canSave())
            return false;
        // Images are stored or deleted only once every check above has passed.
        saveImages();
        return true;
    }

    /**
     * Binds the branch columns in the same order addFields lists them: TaxSystem, the 20 text
     * fields, the four image GUIDs and StoreGUID. It returns the last position used. The index
     * passed in is treated as the position before the first one bound here.
     */
    @Override
    public final int prepare(ArbDbStatement statement, int index) throws SQLException {
        //******************************************************************
        index++;
        // TaxSystem takes the first position, just after the index the caller passed in.
        statement.bindInt(index, taxSystemSpinner.getNumber());

        //******************************************************************
        index++;
        // Each bindEdit result is passed in as the position for the next edit, so the calls must
        // stay in this exact order.
        index = ParamBinder.bindEdit(phoneEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(mobileEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(addressEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(latitudeEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(longitudeEdit, statement, index, index, 1);

        index = ParamBinder.bindEdit(emailEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(taxNumberEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(commercialRegistryEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(printInfoEdit, statement, index, index, 1);

        index = ParamBinder.bindEdit(vatNumberEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(countryEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(cityEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(districtEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(streetNameEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(buildingNoEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(companyInfoEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(printLatinInfoEdit, statement, index, index, 1);

        index = ParamBinder.bindEdit(dialingCodeEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(webUrlEdit, statement, index, index, 1);
        index = ParamBinder.bindEdit(companyLatinInfoEdit, statement, index, index, 1);
        // The index returned by the final bindEdit is used directly for ScreenGUID, without an
        // increment. Each later GUID then takes the next position.
        statement.bindGuid(index, screenGuid); // ScreenGUID
        
        index++; statement.bindGuid(index, photo00Guid); // Photo00GUID
        index++; statement.bindGuid(index, photo01Guid); // Photo01GUID
        index++; statement.bindGuid(index, photo02Guid); // Photo02GUID
        index++; statement.bindGuid(index, storesEdit.getGUID()); // StoreGUID
        // The index of StoreGUID is returned, the last position this method bound.
        return index;
        //******************************************************************
    }

    /**
     * Empties every edit, the store picker and the four image GUIDs, then resets each slot. The
     * resets also discard pending bitmaps and pending deletes, so nothing picked before clearing
     * is saved.
     */
    @Override
    public final void clearCard(boolean getNextCode) {
        super.clearCard(true); // always use call with parameter true
        try {
            // Each text field is reset to an empty string.
            phoneEdit.setText("");
            mobileEdit.setText("");
            addressEdit.setText("");
            latitudeEdit.setText("");
            longitudeEdit.setText("");
            emailEdit.setText("");
            taxNumberEdit.setText("");
            commercialRegistryEdit.setText("");
            printInfoEdit.setText("");
            vatNumberEdit.setText("");
            countryEdit.setText("");
            cityEdit.setText("");
            districtEdit.setText("");
            streetNameEdit.setText("");
            buildingNoEdit.setText("");
            companyInfoEdit.setText("");
            printLatinInfoEdit.setText("");
            webUrlEdit.setText("");
            dialingCodeEdit.setText("");
            companyLatinInfoEdit.setText("");
            storesEdit.clear();
            // The GUIDs go back to the all-zero value, so the next saveImages creates new GUIDs
            // for any images added to the new record.
            screenGuid = "00000000-0000-0000-0000-000000000000";
            photo00Guid = "00000000-0000-0000-0000-000000000000";
            photo01Guid = "00000000-0000-0000-0000-000000000000";
            photo02Guid = "00000000-0000-0000-0000-000000000000";
            // The GUIDs were reset just above, so the show calls use the same all-zero value and
            // the slots stay in step with the fields.
            showScreenImage("00000000-0000-0000-0000-000000000000");
            showCardImage3("00000000-0000-0000-0000-000000000000");
            showCardImage4("00000000-0000-0000-0000-000000000000");
            showCardImage5("00000000-0000-0000-0000-000000000000");
        } catch (Exception e) {
            ArbGlobal.addError("Acc183", e);
        }
    }

    /**
     * Lists the branch columns in the order prepare binds them. A new column needs a matching bind
     * at the same position in prepare.
     */
    @Override
    public final void addFields() {
        addField("TaxSystem");
        addField("Phone");
        addField("Mobile");
        addField("Address");
        addField("Latitude");
        addField("Longitude");
        addField("Email");
        addField("TaxNumber");
        addField("CommercialRegistry");
        addField("PrintInfo");
        addField("VatNumber");
        addField("Country");
        addField("City");
        addField("District");
        addField("StreetName");
        addField("BuildingNo");
        addField("CompanyInfo");
        addField("PrintLatinInfo");
        addField("DialingCode");
        addField("WebUrl");
        addField("CompanyLatinInfo");
        addField("ScreenGUID");
        addField("Photo00GUID");
        addField("Photo01GUID");
        addField("Photo02GUID");
        addField("StoreGUID");
    }

    /**
     * Copies one cursor row into the editors and image GUIDs, then refreshes the four image slots
     * from those GUIDs.
     */
    @Override
    public final void loadFields(ArbDbCursor cursor) throws Exception {
        // The spinner is set from the stored number, which canSave checks again on the next save.
        taxSystemSpinner.setNumber(cursor.getInt("TaxSystem"));
        phoneEdit.setText(cursor.getStr("Phone"));
        mobileEdit.setText(cursor.getStr("Mobile"));
        addressEdit.setText(cursor.getStr("Address"));
        latitudeEdit.setText(cursor.getStr("Latitude"));
        longitudeEdit.setText(cursor.getStr("Longitude"));
        emailEdit.setText(cursor.getStr("Email"));
        taxNumberEdit.setText(cursor.getStr("TaxNumber"));
        commercialRegistryEdit.setText(cursor.getStr("CommercialRegistry"));
        printInfoEdit.setText(cursor.getStr("PrintInfo"));
        vatNumberEdit.setText(cursor.getStr("VatNumber"));
        countryEdit.setText(cursor.getStr("Country"));
        cityEdit.setText(cursor.getStr("City"));
        districtEdit.setText(cursor.getStr("District"));
        streetNameEdit.setText(cursor.getStr("StreetName"));
        buildingNoEdit.setText(cursor.getStr("BuildingNo"));
        companyInfoEdit.setText(cursor.getStr("CompanyInfo"));
        printLatinInfoEdit.setText(cursor.getStr("PrintLatinInfo"));
        dialingCodeEdit.setText(cursor.getStr("DialingCode"));
        webUrlEdit.setText(cursor.getStr("WebURL"));
        companyLatinInfoEdit.setText(cursor.getStr("CompanyLatinInfo"));
        // Only the GUIDs are read here. The images themselves are loaded by the show methods
        // below.
        screenGuid = cursor.getGuid("ScreenGUID");
        photo00Guid = cursor.getGuid("Photo00GUID");
        photo01Guid = cursor.getGuid("Photo01GUID");
        photo02Guid = cursor.getGuid("Photo02GUID");
        storesEdit.setGUID(cursor.getGuid("StoreGUID"));
        try {
            // runOnUiThread makes the ImageView updates happen on the UI thread, whichever thread
            // calls loadFields. The runnable reads the GUID fields when it runs, and each show
            // call also clears that slot's pending bitmap and deleted flag.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showScreenImage(screenGuid);
                    showCardImage3(photo00Guid);
                    showCardImage4(photo01Guid);
                    showCardImage5(photo02Guid);
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("DB004", e);
        }
    }

    /**
     * Sets the branch layout, then runs startSetting, which needs its views to exist.
     */
    @Override
    public final void createLayout() {
        setContentView(R.layout.card_branchs);
        startSetting();
    }

    @Override
    public final void finish() {
        // After the screen closes, the cached cards are looked up again so the rest of the app
        // sees any changes made here.
        super.finish();
        AppState state = AppContext.state;
        try {
            // branchCard is found by the current branch GUID and defaultCard by the company's
            // default GUID. A failed lookup is only logged.
            AppContext.branchCard = AppContext.findCard(AppSettings.currentBranchGuid);
            AppContext.defaultCard = AppContext.findCard(CompanyState.current.defaultGuid);
        } catch (Exception e) {
            ArbGlobal.addError("DB059", e);
        }
    }

    /**
     * Adds one rule to the base delete checks: the branch currently in use cannot be deleted.
     */
    @Override
    public final boolean canDelete() {
        if (!super.canDelete()) return false;
        // Compared with the GUID stored in AppSettings.currentBranchGuid, so only the active
        // branch is protected.
        if (cardGuid.equals(AppSettings.currentBranchGuid)) {
            showMes(R.string.meg_card_can_not_delete_used);
            return false;
        }
        return true;
    }

    //--------------------------------------------------------------------------------
    public final class LocationPickListener implements View.OnClickListener {
        /**
         * Opens a location picker whose callback writes the chosen coordinates into the latitude
         * and longitude edits. These are then saved like any typed value.
         */
        @Override
        public void onClick(View v) {
            try{
                LocationPicker picker = new LocationPicker();
                picker.callback =  new LocationPicker.LocationCallback() {
                    @Override
                    public void onLocation(ArbClass.ArbTLocation location) {
                        // setDouble2 writes the picked coordinates into the edits, so typed values
                        // are overwritten only when a location is chosen.
                        latitudeEdit.setDouble2(location.lat);
                        longitudeEdit.setDouble2(location.lon);
                    }
                };
                picker.show(CardBranchs.this);
            } catch (Exception e) {
                ArbGlobal.addError("Acc983", e);
            }
        }
    }

    /**
     * Opens a Google Maps link for the coordinates currently in the two edits.
     */
    public final class MapOpenListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The text is used exactly as it appears in the edits, unvalidated. For example, 24.7
            // and 46.7 give the query loc:24.7,46.7.
            ArbInternet.openURL(CardBranchs.this, "http://maps.google.com/maps?q=loc:" + latitudeEdit.getStr() + "," + longitudeEdit.getStr());
        }
    }
    //--------------------------------------------------------------------------------
}
