/*
 * Shows the point-of-sale settings screen, fills it from the stored setting values, and copies the
 * widgets back into those values when the base screen asks for a write. onCreate binds every check
 * box, number field and picker widget, then startSettingComponent hides or disables parts by app
 * mode and demo state, and setSettingComponent loads the current values. The setting values
 * themselves are not declared here and come through the Setting superclass, which calls the
 * overridden writeSettingComponent. Every bound widget is loaded and read back whether it is shown
 * or not, so hidden or disabled options keep their stored value.
 */
package com.taldavik.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavik.acclib.AssemblePatternsEdit;
import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.MaterialsEdit;
import com.taldavik.acclib.PartsEdit;
import com.taldavik.acclib.PosPatternsEdit;
import com.taldavik.acclib.ShowroomsEdit;
import com.taldavik.acclib.TimeEdit;
import com.taldavik.acclib.TypeBillSpinner;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

/**
 * Extends Setting and fills the screen from the inherited setting values; writeSettingComponent
 * later copies the widgets back into them.
 */
public class SettingPOS extends Setting{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass runs first so its state exists before this screen's layout is set and the
        // inherited values are read.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_pos);
        // A missing view or a failing execute call throws out of this block. An unbound field
        // would raise a NullPointerException in a later step, which is also caught here.
        try {
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new menu_click());
            // The title view takes the screen heading and two handlers from ArbDbStyleActivity:
            // one for a tap and one for a long press.
            TextView textMessages = (TextView) findViewById(R.id.textTitle);
            textMessages.setText(R.string.pos_setting);
            textMessages.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
            textMessages.setOnLongClickListener(new ArbDbStyleActivity.processor_click());
            // Language and colour are applied to the root layout before the children are looked
            // up. Later visibility changes then act on views that are already styled.
            Global.setLayoutLang(this, R.id.layout_main);
            Global.setColorLayout(this, R.id.layout_main, true);
            // These check boxes are bound in the order of the layout, not of the field list. Each
            // field must be set here, because setSettingComponent and writeSettingComponent call
            // every one without a null check.
            checkShowHost = (CheckBox) findViewById(R.id.checkShowHost);
            checkShowBillNumber = (CheckBox) findViewById(R.id.checkShowBillNumber);
            checkShowBillDayNum = (CheckBox) findViewById(R.id.checkShowBillDayNum);
            checkShowPosPatternsTitle = (CheckBox) findViewById(R.id.checkShowPosPatternsTitle);
            checkShowPrice = (CheckBox) findViewById(R.id.checkShowPrice);
            checkShowQty = (CheckBox) findViewById(R.id.checkShowQty);
            checkPrintBillPos = (CheckBox) findViewById(R.id.checkPrintBillPos);
            checkSaveDatePrinting = (CheckBox) findViewById(R.id.checkSaveDatePrinting);
            checkAccumulationMaterial = (CheckBox) findViewById(R.id.checkAccumulationMaterial);
            checkAccumulationMaterialInPrinter = (CheckBox) findViewById(R.id.checkAccumulationMaterialInPrinter);
            checkSaveBillNegative = (CheckBox) findViewById(R.id.checkSaveBillNegative);
            checkPrintRemoteSystem = (CheckBox) findViewById(R.id.checkPrintRemoteSystem);
            checkPrintOrdersDepartments = (CheckBox) findViewById(R.id.checkPrintOrdersDepartments);
            checkAllowModifyAfterPrinting = (CheckBox) findViewById(R.id.checkAllowModifyAfterPrinting);
            checkSaveOrdersQuickly = (CheckBox) findViewById(R.id.checkSaveOrdersQuickly);
            checkSaveOrdersAdministrator = (CheckBox) findViewById(R.id.checkSaveOrdersAdministrator);
            checkSaveOrdersPassword = (CheckBox) findViewById(R.id.checkSaveOrdersPassword);
            checkChangeTables = (CheckBox) findViewById(R.id.checkChangeTables);
            checkUseBarcodeCard = (CheckBox) findViewById(R.id.checkUseBarcodeCard);
            checkFieldCustomerPos = (CheckBox) findViewById(R.id.checkFieldCustomerPos);
            checkShowMergeTable = (CheckBox) findViewById(R.id.checkShowMergeTable);
            checkShowGiftPos = (CheckBox) findViewById(R.id.checkShowGiftPos);
            checkShowCalculatorAfterMaterial = (CheckBox) findViewById(R.id.checkShowCalculatorAfterMaterial);
            checkAllowModifyAfterClosed = (CheckBox) findViewById(R.id.checkAllowModifyAfterClosed);
            checkOffersMaterials = (CheckBox) findViewById(R.id.checkOffersMaterials);
            checkCloseAfterDrawer = (CheckBox) findViewById(R.id.checkCloseAfterDrawer);
            checkShowOpenDrawer = (CheckBox) findViewById(R.id.checkShowOpenDrawer);
            checkAllowNegativeStocks = (CheckBox) findViewById(R.id.checkAllowNegativeStocks);
            checkBanningSaleZeroPrice = (CheckBox) findViewById(R.id.checkBanningSaleZeroPrice);
            checkOffersTotalMaterials = (CheckBox) findViewById(R.id.checkOffersTotalMaterials);
            checkOffersMoreMats = (CheckBox) findViewById(R.id.checkOffersMoreMats);
            checkOffersShowUnity = (CheckBox) findViewById(R.id.checkOffersShowUnity);
            checkShowAddressCust = (CheckBox) findViewById(R.id.checkShowAddressCust);
            checkConsolidateNumberPOS = (CheckBox) findViewById(R.id.checkConsolidateNumberPOS);
            checkConsolidateNumDayPOS = (CheckBox) findViewById(R.id.checkConsolidateNumDayPOS);
            checkConsolidateTypePOS = (CheckBox) findViewById(R.id.checkConsolidateTypePOS);
            checkShowImagePOS = (CheckBox) findViewById(R.id.checkShowImagePOS);
            checkShowImageCard = (CheckBox) findViewById(R.id.checkShowImageCard);
            checkRestartNumberDay = (CheckBox) findViewById(R.id.checkRestartNumberDay);
            checkQuickPriceTotal = (CheckBox) findViewById(R.id.checkQuickPriceTotal);
            checkPosAllowCancel = (CheckBox) findViewById(R.id.checkPosAllowCancel);
            checkNotShowGroups = (CheckBox) findViewById(R.id.checkNotShowGroups);
            checkUsePosRequestsOnly = (CheckBox) findViewById(R.id.checkUsePosRequestsOnly);
            checkShowCalculatorAfterPrinting = (CheckBox) findViewById(R.id.checkShowCalculatorAfterPrinting);
            checkShowCalculatorBank = (CheckBox) findViewById(R.id.checkShowCalculatorBank);
            checkShowPaymentPrint = (CheckBox) findViewById(R.id.checkShowPaymentPrint);
            checkShowTypeBillPrint = (CheckBox) findViewById(R.id.checkShowTypeBillPrint);
            checkShowGroupsOneScreenPos = (CheckBox) findViewById(R.id.checkShowGroupsOneScreenPos);
            checkShowGroupsOneScreenMenu = (CheckBox) findViewById(R.id.checkShowGroupsOneScreenMenu);

            // This group of check boxes is for printing and orders. Several are hidden by app mode
            // in startSettingComponent, but they are still loaded and read back.
            checkPriceOrder = (CheckBox) findViewById(R.id.checkPriceOrder);
            checkTotalOrder = (CheckBox) findViewById(R.id.checkTotalOrder);
            checkShowQtyPrint = (CheckBox) findViewById(R.id.checkShowQtyPrint);
            checkPrintLatinOrderDef = (CheckBox) findViewById(R.id.checkPrintLatinOrderDef);
            checkPrintTypePos = (CheckBox) findViewById(R.id.checkPrintTypePos);
            checkPrintStatePos = (CheckBox) findViewById(R.id.checkPrintStatePos);
            checkPrintPayTypePos = (CheckBox) findViewById(R.id.checkPrintPayTypePos);
            checkShowClosePos = (CheckBox) findViewById(R.id.checkShowClosePos);
            checkChangePriceTotalPos = (CheckBox) findViewById(R.id.checkChangePriceTotalPos);

            // Numeric inputs are ArbDBEditText views. setSettingComponent fills them with setInt,
            // and writeSettingComponent reads them with getInt; the add-quantity field uses double
            // setters and getters instead.
            editGroupCountMenu = (ArbDBEditText) findViewById(R.id.editGroupCountMenu);
            editMaterialCountMenu = (ArbDBEditText) findViewById(R.id.editMaterialCountMenu);
            editGroupCountPos = (ArbDBEditText) findViewById(R.id.editGroupCountPos);
            editMaterialCountPos = (ArbDBEditText) findViewById(R.id.editMaterialCountPos);
            editTableCount = (ArbDBEditText) findViewById(R.id.editTableCount);
            editPriceCount = (ArbDBEditText) findViewById(R.id.editPriceCount);
            editGroupHeight = (ArbDBEditText) findViewById(R.id.editGroupHeight);
            editDetailsWidth = (ArbDBEditText) findViewById(R.id.editDetailsWidth);
            editUpdateTime = (ArbDBEditText) findViewById(R.id.editUpdateTime);
            editAddQty = (ArbDBEditText) findViewById(R.id.editAddQty);
            editMaxDaily = (ArbDBEditText) findViewById(R.id.editMaxDaily);
            // This check box is bound among the numeric fields but works like the others: it is
            // loaded from isShowPosScreen and written back to it.
            checkShowPosScreen = (CheckBox) findViewById(R.id.checkShowPosScreen);
            editMaximumRoleSystem = (ArbDBEditText) findViewById(R.id.editMaximumRoleSystem);
            // Each picker widget gets execute(this) right after binding and before
            // setSettingComponent assigns its GUID or time value.
            editPartDef = (PartsEdit) findViewById(R.id.editPartDef);
            editPartDef.execute(this);
            editPosPatternsDef = (PosPatternsEdit) findViewById(R.id.editPosPatternsDef);
            editPosPatternsDef.execute(this);
            editAssemblePos = (AssemblePatternsEdit) findViewById(R.id.editAssemblePos);
            editAssemblePos.execute(this);
            editOpenTableMaterials1 = (MaterialsEdit) findViewById(R.id.editOpenTableMaterials1);
            editOpenTableMaterials1.execute(this);
            editOpenTableMaterials2 = (MaterialsEdit) findViewById(R.id.editOpenTableMaterials2);
            editOpenTableMaterials2.execute(this);
            editMergeTime = (TimeEdit) findViewById(R.id.editMergeTime);
            editMergeTime.execute(this);
            // The merge time can be edited only in the Account, POS and SmartPos modes. In any
            // other mode the picker still shows the stored time and still writes it back
            // unchanged.
            if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account
                    && TypeApp.modeApp != ArbDbTypeApp.ModeApp.POS
                    && TypeApp.modeApp != ArbDbTypeApp.ModeApp.SmartPos){
                editMergeTime.setEnabled(false);
            }
            editShowroomsDef = (ShowroomsEdit) findViewById(R.id.editShowroomsDef);
            editShowroomsDef.execute(this);
            editGroupsPosDef = (GroupsEdit) findViewById(R.id.editGroupsPosDef);
            editGroupsPosDef.execute(this);
            // The spinner is prepared with this activity and a flag. Its selection is later set
            // and read as an index, stored in typeRoleSystem.
            spinnerTypeRoleSystem = (TypeBillSpinner) findViewById(R.id.spinnerTypeRoleSystem);
            spinnerTypeRoleSystem.execute(this, true);
            // This check box is bound last but still before startSettingComponent, which may hide
            // it. Binding it after that call would make both helpers dereference null.
            checkUseUnityOneSales = (CheckBox) findViewById(R.id.checkUseUnityOneSales);
            // Visibility is set before values are loaded, but the order does not change the
            // values: setSettingComponent fills hidden widgets too.
            startSettingComponent();
            setSettingComponent();
            // For users who are not admins, three consolidation options stay visible but cannot be
            // changed. Because a disabled check box keeps its loaded state, writeSettingComponent
            // saves the same value back.
            if (!User.isAdmin){
                setNotUserAdmin();
            }
        }catch (Exception e){
            // The error is logged under the same code used by writeSettingComponent, then
            // errorSettingClose ends the screen instead of showing a partly built form.
            Global.addError("Acc330", e);
            errorSettingClose();
        }

    }
    
    /**
     * Runs the mode checks one after another. A later block can undo an earlier one for the same
     * view, so the result for a view shared by several blocks depends on their order.
     */
    private void startSettingComponent(){
        // Only the Account, Business1, POS, SmartPos and Simplified modes keep the daily maximum,
        // merge time, numbering and print-type options. Every other mode hides them.
        if (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Account
               && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1
               && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.POS
               && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.SmartPos
               && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified){
            findViewById(R.id.layoutMaxDaily).setVisibility(View.GONE);
            findViewById(R.id.layoutMergeTime).setVisibility(View.GONE);
            checkConsolidateNumberPOS.setVisibility(View.GONE);
            checkConsolidateNumDayPOS.setVisibility(View.GONE);
            checkRestartNumberDay.setVisibility(View.GONE);
            checkQuickPriceTotal.setVisibility(View.GONE);
            checkUseUnityOneSales.setVisibility(View.GONE);
            checkPrintOrdersDepartments.setVisibility(View.GONE);
            checkTotalOrder.setVisibility(View.GONE);
            checkPrintTypePos.setVisibility(View.GONE);
            checkPrintStatePos.setVisibility(View.GONE);
        }

        // Showing the requests-only option only in the Account and POS modes. The view is looked
        // up again by id here instead of through its field, but both refer to the same check box.
        if (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Account
                && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.POS){
            findViewById(R.id.checkUsePosRequestsOnly).setVisibility(View.GONE);
        }

        // The assemble-pattern picker is only shown in the Account and Business1 modes. In any
        // other mode its stored GUID is still loaded and written back.
        if (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Account
                && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1){
            findViewById(R.id.layoutAssemblePos).setVisibility(View.GONE);
        }

        // SmartPos hides the table, catalogue, default-part, pattern, showroom, group, quantity
        // and price-count sections. The other SmartPos-related options above stay visible, because
        // that mode passes the first check.
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos){
            findViewById(R.id.layoutOrderOption00).setVisibility(View.GONE);
            findViewById(R.id.layoutOpenTableMaterials).setVisibility(View.GONE);
            findViewById(R.id.layoutUpdateTime).setVisibility(View.GONE);
            findViewById(R.id.layoutPartDef).setVisibility(View.GONE);
            findViewById(R.id.layoutPosPatternsDef).setVisibility(View.GONE);
            findViewById(R.id.layoutShowroomsDef).setVisibility(View.GONE);
            findViewById(R.id.layoutGroupsPosDef).setVisibility(View.GONE);
            findViewById(R.id.layoutAddQty).setVisibility(View.GONE);
            findViewById(R.id.layoutPriceCount).setVisibility(View.GONE);
            findViewById(R.id.layoutTableCount).setVisibility(View.GONE);
            findViewById(R.id.layoutCatalogueOption01).setVisibility(View.GONE);
            findViewById(R.id.layoutCatalogueOption02).setVisibility(View.GONE);
        }

        // The waiter, catalogue, delivery and display modes hide the drawer, barcode-card and
        // remote-print options, as well as the client section.
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1
                || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue
                 || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery
                     || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Display){
            findViewById(R.id.layoutClientMain).setVisibility(View.GONE);
            checkUseBarcodeCard.setVisibility(View.GONE);
            checkShowOpenDrawer.setVisibility(View.GONE);
            checkPrintRemoteSystem.setVisibility(View.GONE);
            checkCloseAfterDrawer.setVisibility(View.GONE);
        }

        // In Part mode the menu group-count label is relabelled as order columns, and the close
        // option is shown. It is made visible explicitly rather than relying on the layout
        // default.
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Part){
            ((TextView) findViewById(R.id.textGroupCountMenu)).setText(getLang(R.string.columns_orders));
            checkShowClosePos.setVisibility(View.VISIBLE);
        }

        // The administrator-save and password-save options are only offered in Catalogue mode. In
        // every other mode they are hidden, along with the client section.
        if (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Catalogue){
            checkSaveOrdersAdministrator.setVisibility(View.GONE);
            checkSaveOrdersPassword.setVisibility(View.GONE);
            findViewById(R.id.layoutClientMain).setVisibility(View.GONE);
        }

        // Part mode always shows the default-part picker. The call comes last, so it wins over any
        // earlier block that hid this view.
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Part){
            findViewById(R.id.layoutPartDef).setVisibility(View.VISIBLE);
        }

        // In demo mode the two order-saving options stay visible but locked. Their stored values
        // are still written back unchanged.
        if (ArbDbSecurity.isDemo()){
            checkSaveOrdersAdministrator.setEnabled(false);
            checkSaveOrdersPassword.setEnabled(false);
        }
    }

    /**
     * Disables the three consolidation check boxes without hiding them. The user can see the
     * current choice, but not change it.
     */
    private void setNotUserAdmin(){
        checkConsolidateNumberPOS.setEnabled(false);
        checkConsolidateNumDayPOS.setEnabled(false);
        checkConsolidateTypePOS.setEnabled(false);
    }

    /**
     * One field per check box on the screen. Each is bound in onCreate, loaded in
     * setSettingComponent and read in writeSettingComponent, so adding an option means touching
     * all three places.
     */
    private CheckBox checkSaveBillNegative,
            checkShowBillNumber, checkShowBillDayNum, checkShowPosPatternsTitle,
            checkShowPrice, checkShowQty,
            checkPrintBillPos, checkSaveDatePrinting, checkAccumulationMaterial,
            checkAccumulationMaterialInPrinter, checkPrintRemoteSystem, checkPrintOrdersDepartments,
            checkAllowModifyAfterPrinting, checkSaveOrdersQuickly, checkSaveOrdersAdministrator,
            checkSaveOrdersPassword, checkChangeTables, checkShowHost, checkUseBarcodeCard,
            checkFieldCustomerPos, checkShowMergeTable, checkShowGiftPos,
            checkShowCalculatorAfterMaterial, checkAllowModifyAfterClosed, checkOffersMaterials,
            checkCloseAfterDrawer, checkShowOpenDrawer, checkAllowNegativeStocks, checkBanningSaleZeroPrice,
            checkOffersTotalMaterials, checkOffersMoreMats, checkOffersShowUnity, checkShowAddressCust,
            checkConsolidateNumberPOS, checkConsolidateNumDayPOS,
            checkShowImagePOS, checkShowImageCard, checkRestartNumberDay, checkQuickPriceTotal,
            checkPosAllowCancel, checkConsolidateTypePOS, checkNotShowGroups, checkUsePosRequestsOnly,
            checkShowCalculatorAfterPrinting, checkShowCalculatorBank, checkShowPaymentPrint,
            checkShowTypeBillPrint, checkShowGroupsOneScreenPos, checkShowGroupsOneScreenMenu,
            checkPriceOrder, checkTotalOrder, checkShowQtyPrint, checkPrintLatinOrderDef, checkPrintTypePos,
            checkPrintStatePos, checkPrintPayTypePos, checkUseUnityOneSales, checkShowClosePos,
            checkChangePriceTotalPos, checkShowPosScreen;
    /**
     * Numeric input fields. All of them hold whole numbers except editAddQty, which holds a
     * decimal quantity.
     */
    private ArbDBEditText editGroupCountMenu, editMaterialCountMenu, editGroupCountPos, editMaterialCountPos,
            editDetailsWidth, editTableCount, editPriceCount, editGroupHeight, editUpdateTime, editAddQty, 
            editMaxDaily, editMaximumRoleSystem;
    /**
     * These picker widgets store a reference by GUID, a time string or a list index, not a number
     * or a flag.
     */
    private PartsEdit editPartDef;
    private PosPatternsEdit editPosPatternsDef;
    private AssemblePatternsEdit editAssemblePos;
    private MaterialsEdit editOpenTableMaterials1, editOpenTableMaterials2;
    private TimeEdit editMergeTime;
    private ShowroomsEdit editShowroomsDef;
    private GroupsEdit editGroupsPosDef;
    private TypeBillSpinner spinnerTypeRoleSystem;
    /**
     * Copies each inherited setting value into its widget, in no required order. It must run after
     * every field is bound; a hidden widget still gets its value, so it is saved back as it was.
     */
    private void setSettingComponent(){
        checkSaveBillNegative.setChecked(isSaveBillNegative);
        checkShowBillNumber.setChecked(isShowBillNumber);
        checkShowBillDayNum.setChecked(isShowBillDayNum);
        checkShowPosPatternsTitle.setChecked(isShowPosPatternsTitle);
        checkShowPrice.setChecked(isShowPrice);
        checkShowQty.setChecked(isShowQty);
        checkPrintBillPos.setChecked(isPrintBillPos);
        checkSaveDatePrinting.setChecked(isSaveDatePrinting);
        checkAccumulationMaterial.setChecked(isAccumulationMaterial);
        checkAccumulationMaterialInPrinter.setChecked(isAccumulationMaterialInPrinter);
        checkPrintRemoteSystem.setChecked(isPrintRemoteSystem);
        checkPrintOrdersDepartments.setChecked(isPrintOrdersDepartments);
        checkAllowModifyAfterPrinting.setChecked(isAllowModifyAfterPrinting);
        checkSaveOrdersQuickly.setChecked(isSaveOrdersQuickly);
        checkSaveOrdersAdministrator.setChecked(isSaveOrdersAdministrator);
        checkSaveOrdersPassword.setChecked(isSaveOrdersPassword);
        checkChangeTables.setChecked(isChangeTables);
        checkShowHost.setChecked(isShowHost);
        checkUseBarcodeCard.setChecked(isUseBarcodeCard);
        checkFieldCustomerPos.setChecked(isFieldCustomerPos);
        checkShowMergeTable.setChecked(isShowMergeTable);
        checkShowGiftPos.setChecked(isShowGiftPos);
        checkShowCalculatorAfterMaterial.setChecked(isShowCalculatorAfterMaterial);
        checkShowPosScreen.setChecked(isShowPosScreen);
        checkAllowModifyAfterClosed.setChecked(isAllowModifyAfterClosed);
        checkOffersMaterials.setChecked(isOffersMaterials);
        checkCloseAfterDrawer.setChecked(isCloseAfterDrawer);
        checkShowOpenDrawer.setChecked(isShowOpenDrawer);
        checkAllowNegativeStocks.setChecked(isAllowNegativeStocks);
        checkBanningSaleZeroPrice.setChecked(isBanningSaleZeroPrice);
        // The maximum role count is loaded here among the check boxes, but it is written back last
        // in writeSettingComponent.
        editMaximumRoleSystem.setInt(maximumRoleSystem);
        checkOffersTotalMaterials.setChecked(isOffersTotalMaterials);
        checkOffersMoreMats.setChecked(isOffersMoreMats);
        checkOffersShowUnity.setChecked(isOffersShowUnity);
        checkShowAddressCust.setChecked(isShowAddressCust);
        checkConsolidateNumberPOS.setChecked(isConsolidateNumberPOS);
        checkConsolidateNumDayPOS.setChecked(isConsolidateNumDayPOS);
        checkConsolidateTypePOS.setChecked(isConsolidateTypePOS);
        checkShowImagePOS.setChecked(isShowImagePOS);
        checkShowImageCard.setChecked(isShowImageCard);
        checkRestartNumberDay.setChecked(isRestartNumberDay);
        checkQuickPriceTotal.setChecked(isQuickPriceTotal);
        checkPosAllowCancel.setChecked(isPosAllowCancel);
        checkNotShowGroups.setChecked(isNotShowGroups);
        checkUsePosRequestsOnly.setChecked(isUsePosRequestsOnly);
        checkShowCalculatorAfterPrinting.setChecked(isShowCalculatorAfterPrinting);
        checkShowCalculatorBank.setChecked(isShowCalculatorBank);
        checkShowPaymentPrint.setChecked(isShowPaymentPrint);
        checkShowTypeBillPrint.setChecked(isShowTypeBillPrint);
        checkShowClosePos.setChecked(isShowClosePos);
        checkChangePriceTotalPos.setChecked(isChangePriceTotalPos);
        checkShowGroupsOneScreenPos.setChecked(isShowGroupsOneScreenPos);
        checkShowGroupsOneScreenMenu.setChecked(isShowGroupsOneScreenMenu);

        checkPriceOrder.setChecked(isPriceOrder);
        checkTotalOrder.setChecked(isTotalOrder);
        checkShowQtyPrint.setChecked(isShowQtyPrint);
        checkPrintLatinOrderDef.setChecked(isPrintLatinOrderDef);
        checkPrintTypePos.setChecked(isPrintTypePos);
        checkPrintStatePos.setChecked(isPrintStatePos);
        checkPrintPayTypePos.setChecked(isPrintPayTypePos);
        editGroupCountMenu.setInt(groupCountMenu);
        editMaterialCountMenu.setInt(materialCountMenu);
        editGroupCountPos.setInt(groupCountPos);
        editMaterialCountPos.setInt(materialCountPos);
        editTableCount.setInt(tableCount);
        editPriceCount.setInt(priceCount);
        editGroupHeight.setInt(groupHeight);
        editDetailsWidth.setInt(detailsWidth);
        checkUseUnityOneSales.setChecked(isUseUnityOneSales);
        editUpdateTime.setInt(updateTime);
        // The add-quantity value is a double. It is loaded with setDouble2 and read back with
        // getDouble.
        editAddQty.setDouble2(numberAddQty);
        editMaxDaily.setInt(maxDaily);
        // The stored role-system type is a position in the spinner. Changing the order of the
        // spinner entries would change what each stored index means.
        spinnerTypeRoleSystem.setIndex(typeRoleSystem);
        // The selections for default part, pattern, assemble pattern, open-table materials,
        // showroom and group are kept as GUIDs. They are set here and read back with getGUID.
        editPartDef.setGUID(partDef);
        editPosPatternsDef.setGUID(posPatternsDef);
        editAssemblePos.setGUID(assemblePosDef);
        editOpenTableMaterials1.setGUID(openTableMaterials1);
        editOpenTableMaterials2.setGUID(openTableMaterials2);
        // The merge time is kept as a text time in mergeTime1. On write, an empty value is
        // replaced with midnight.
        editMergeTime.setTime(mergeTime1);
        editShowroomsDef.setGUID(showroomsDef);
        editGroupsPosDef.setGUID(groupsPosDef);
    }
    
    @Override
    public void writeSettingComponent(){
        // Runs the superclass write first, so this screen's values are copied after it.
        super.writeSettingComponent();
        try {
            // The counts are read as integers. How an empty or non-numeric field is handled
            // depends on ArbDBEditText.getInt; an exception from it lands in the catch below.
            groupCountMenu = editGroupCountMenu.getInt();
            groupCountPos = editGroupCountPos.getInt();
            materialCountMenu = editMaterialCountMenu.getInt();
            materialCountPos = editMaterialCountPos.getInt();
            isSaveBillNegative = checkSaveBillNegative.isChecked();
            isShowBillNumber = checkShowBillNumber.isChecked();
            isShowBillDayNum = checkShowBillDayNum.isChecked();
            isShowPosPatternsTitle = checkShowPosPatternsTitle.isChecked();
            isShowPrice = checkShowPrice.isChecked();
            isShowQty = checkShowQty.isChecked();
            isShowQty = checkShowQty.isChecked();
            isPrintBillPos = checkPrintBillPos.isChecked();
            isSaveDatePrinting = checkSaveDatePrinting.isChecked();
            isAccumulationMaterial = checkAccumulationMaterial.isChecked();
            isAccumulationMaterialInPrinter = checkAccumulationMaterialInPrinter.isChecked();
            isPrintRemoteSystem = checkPrintRemoteSystem.isChecked();
            isPrintOrdersDepartments = checkPrintOrdersDepartments.isChecked();
            isAllowModifyAfterPrinting = checkAllowModifyAfterPrinting.isChecked();
            isSaveOrdersQuickly = checkSaveOrdersQuickly.isChecked();
            isSaveOrdersAdministrator = checkSaveOrdersAdministrator.isChecked();
            isSaveOrdersPassword = checkSaveOrdersPassword.isChecked();
            isChangeTables = checkChangeTables.isChecked();
            isUseBarcodeCard = checkUseBarcodeCard.isChecked();
            isFieldCustomerPos = checkFieldCustomerPos.isChecked();
            isShowMergeTable = checkShowMergeTable.isChecked();
            isShowGiftPos = checkShowGiftPos.isChecked();
            isShowCalculatorAfterMaterial = checkShowCalculatorAfterMaterial.isChecked();
            isAllowModifyAfterClosed = checkAllowModifyAfterClosed.isChecked();
            isOffersMaterials = checkOffersMaterials.isChecked();
            isCloseAfterDrawer = checkCloseAfterDrawer.isChecked();
            isShowOpenDrawer = checkShowOpenDrawer.isChecked();
            isAllowNegativeStocks = checkAllowNegativeStocks.isChecked();
            isBanningSaleZeroPrice = checkBanningSaleZeroPrice.isChecked();
            isOffersTotalMaterials = checkOffersTotalMaterials.isChecked();
            isOffersMoreMats = checkOffersMoreMats.isChecked();
            isOffersShowUnity = checkOffersShowUnity.isChecked();
            isShowAddressCust = checkShowAddressCust.isChecked();
            isConsolidateNumberPOS = checkConsolidateNumberPOS.isChecked();
            isConsolidateNumDayPOS = checkConsolidateNumDayPOS.isChecked();
            isConsolidateTypePOS = checkConsolidateTypePOS.isChecked();
            isShowImagePOS = checkShowImagePOS.isChecked();
            isShowImageCard = checkShowImageCard.isChecked();
            isRestartNumberDay = checkRestartNumberDay.isChecked();
            isQuickPriceTotal = checkQuickPriceTotal.isChecked();
            isPosAllowCancel = checkPosAllowCancel.isChecked();
            isNotShowGroups = checkNotShowGroups.isChecked();
            isUsePosRequestsOnly = checkUsePosRequestsOnly.isChecked();
            isShowCalculatorAfterPrinting = checkShowCalculatorAfterPrinting.isChecked();
            isShowCalculatorBank = checkShowCalculatorBank.isChecked();
            isShowPaymentPrint = checkShowPaymentPrint.isChecked();
            isShowTypeBillPrint = checkShowTypeBillPrint.isChecked();
            isShowClosePos = checkShowClosePos.isChecked();
            isChangePriceTotalPos = checkChangePriceTotalPos.isChecked();
            isUseUnityOneSales = checkUseUnityOneSales.isChecked();
            isShowGroupsOneScreenPos = checkShowGroupsOneScreenPos.isChecked();
            isShowGroupsOneScreenMenu = checkShowGroupsOneScreenMenu.isChecked();
            isPriceOrder = checkPriceOrder.isChecked();
            isTotalOrder = checkTotalOrder.isChecked();
            isShowPosScreen = checkShowPosScreen.isChecked();
            isShowQtyPrint = checkShowQtyPrint.isChecked();
            isPrintLatinOrderDef = checkPrintLatinOrderDef.isChecked();
            isPrintTypePos = checkPrintTypePos.isChecked();
            isPrintStatePos = checkPrintStatePos.isChecked();
            isPrintPayTypePos = checkPrintPayTypePos.isChecked();
            // The layout sizes are copied exactly as entered. Unlike the update time below, they
            // get no range check.
            tableCount = editTableCount.getInt();
            priceCount = editPriceCount.getInt();
            groupHeight = editGroupHeight.getInt();
            detailsWidth = editDetailsWidth.getInt();
            updateTime = editUpdateTime.getInt();
            // A refresh interval below 1 is replaced with 30. For example, 0 or -5 becomes 30,
            // while 1 is kept as 1.
            if (updateTime < 1){
                updateTime = 30;
            }
            // The add-quantity value is copied as a double with no range check, so zero or a
            // negative value is stored as entered.
            numberAddQty = editAddQty.getDouble();
            maxDaily = editMaxDaily.getInt();
            // The spinner position is stored directly as the role-system type.
            typeRoleSystem = spinnerTypeRoleSystem.getIndex();
            isShowHost = checkShowHost.isChecked();
            partDef = editPartDef.getGUID();
            posPatternsDef = editPosPatternsDef.getGUID();
            assemblePosDef = editAssemblePos.getGUID();
            openTableMaterials1 = editOpenTableMaterials1.getGUID();
            openTableMaterials2 = editOpenTableMaterials2.getGUID();
            // If the time picker is empty, "00:00" is stored instead of an empty string. Code that
            // reads mergeTime1 then always gets a time in hours and minutes from this screen.
            mergeTime1 = editMergeTime.getTime();
            if (mergeTime1.equals("")) {
                mergeTime1 = "00:00";
            }
            showroomsDef = editShowroomsDef.getGUID();
            groupsPosDef = editGroupsPosDef.getGUID();
            // The maximum role count is the last value written. It is skipped, keeping its old
            // value, if any earlier read throws.
            maximumRoleSystem = editMaximumRoleSystem.getInt();
        }catch (Exception e){
            // The error is only logged, unlike in onCreate, so the screen stays open with a
            // partial write.
            Global.addError("Acc330", e);
        }
    }

}
