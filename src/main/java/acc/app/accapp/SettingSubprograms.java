/*
 * Edits a group of stored options for display screens, pricing, menus, orders and related features
 * through one form. onCreate inflates setting_subprograms, binds every widget, initialises the
 * spinners and the part editor, trims the layout with updateVisibility, and then fills the widgets
 * with loadSettings. Values live in two places, static AppSettings fields and unqualified
 * ...Setting fields inherited by this class, and loadSettings and saveSettings read and write the
 * same pairs.
 */
package acc.app.accapp;

import common.AppConfig;
import common.AppConstants;

import acc.app.acclib.CurrencySpinner;
import acc.app.acclib.PartsEdit;
import acc.app.acclib.PriceSpinner;
import acc.app.acclib.ScreenSpinner;
import acc.app.acclib.TypeBillSpinner;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.ArbDBEditText;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class SettingSubprograms extends BaseActivity {

    public ScreenSpinner screenSpinner;
    public CheckBox showLatinScreen;
    public CheckBox screenServiceMat;
    public ArbDBEditText customerMessage;
    public ArbDBEditText timerScreenSaver;
    public PriceSpinner priceSpinner;
    public CurrencySpinner currencySpinner;
    public CheckBox showGroupsOneScreenMenu;
    public ArbDBEditText groupCountMenu;
    public ArbDBEditText materialCountMenu;
    public ArbDBEditText screenCountOrder;
    public ArbDBEditText maximumRoleSystem;
    public TypeBillSpinner typeBillSpinner;
    public CheckBox showPosScreen;
    public CheckBox showClosePos;
    public CheckBox saveOrdersAdministrator;
    public CheckBox saveOrdersPassword;
    public CheckBox showPrivateBillOnlyDelivery;
    public CheckBox questionCloseSearchWindow;
    public CheckBox showPostedBillRole;
    public PartsEdit partOrder;

    // hides the sections that do not apply to the current app type
    public final void updateVisibility()
    {
        // Type 3 also makes the delivery-bill checkbox visible, on top of the section trimming
        // below; other types do not touch that checkbox here.
        if(AppConfig.appType==3)
            showPrivateBillOnlyDelivery.setVisibility(View.VISIBLE);
        // The checks are separate ifs, but appType holds one value, so at most one of these blocks
        // runs and a type not listed, such as 1, hides nothing. Types 5 and 7 hide the same four
        // sections, type 2 also hides the search window, type 3 keeps delivery but drops search
        // and catalogue, type 6 keeps the full order and role sections, and type 8 keeps the
        // display screen and role sections.
        if(AppConfig.appType==7)
        {
            findViewById(R.id.layoutFullOrder).setVisibility(View.GONE);
            findViewById(R.id.layoutDisplayScreen).setVisibility(View.GONE);
            findViewById(R.id.layoutRoleSystemMain).setVisibility(View.GONE);
            findViewById(R.id.layoutDeliveryMain).setVisibility(View.GONE);
        }
        if(AppConfig.appType==2)
        {
            findViewById(R.id.layoutFullOrder).setVisibility(View.GONE);
            findViewById(R.id.layoutDisplayScreen).setVisibility(View.GONE);
            findViewById(R.id.layoutRoleSystemMain).setVisibility(View.GONE);
            findViewById(R.id.layoutDeliveryMain).setVisibility(View.GONE);
            findViewById(R.id.layoutSearchWindow).setVisibility(View.GONE);
        }
        if(AppConfig.appType==3)
        {
            findViewById(R.id.layoutFullOrder).setVisibility(View.GONE);
            findViewById(R.id.layoutDisplayScreen).setVisibility(View.GONE);
            findViewById(R.id.layoutRoleSystemMain).setVisibility(View.GONE);
            findViewById(R.id.layoutSearchWindow).setVisibility(View.GONE);
            findViewById(R.id.layoutFullCatalogue).setVisibility(View.GONE);
        }
        if(AppConfig.appType==5)
        {
            findViewById(R.id.layoutFullOrder).setVisibility(View.GONE);
            findViewById(R.id.layoutDisplayScreen).setVisibility(View.GONE);
            findViewById(R.id.layoutRoleSystemMain).setVisibility(View.GONE);
            findViewById(R.id.layoutDeliveryMain).setVisibility(View.GONE);
        }
        if(AppConfig.appType==6)
        {
            findViewById(R.id.layoutSearchWindow).setVisibility(View.GONE);
            findViewById(R.id.layoutFullCatalogue).setVisibility(View.GONE);
            findViewById(R.id.layoutDisplayScreen).setVisibility(View.GONE);
            findViewById(R.id.layoutDeliveryMain).setVisibility(View.GONE);
        }
        if(AppConfig.appType==8)
        {
            findViewById(R.id.layoutFullCatalogue).setVisibility(View.GONE);
            findViewById(R.id.layoutFullOrder).setVisibility(View.GONE);
            findViewById(R.id.layoutSearchWindow).setVisibility(View.GONE);
            findViewById(R.id.layoutDeliveryMain).setVisibility(View.GONE);
        }
    }

    /**
     * Copies stored values into the widgets, taking some from AppSettings and others from the
     * inherited ...Setting fields; saveSettings writes the same pairs back, so a value added here
     * needs a matching line there.
     */
    public final void loadSettings()
    {
        screenSpinner.setSelection(AppSettings.screenIndex);
        showLatinScreen.setChecked(AppSettings.showLatinScreen);
        screenServiceMat.setChecked(screenServiceMatSetting);
        customerMessage.setText(AppSettings.customerMessage);
        timerScreenSaver.setInt(timerScreenSaverSetting);
        priceSpinner.setIndex(AppSettings.priceIndex);
        // Currency and the part editor are matched by GUID, while screen, price and bill type are
        // restored by index.
        currencySpinner.selectGUID(AppSettings.currencyGuid);
        // showClosePos is forced visible on each load, whatever state it had after the layout was
        // inflated.
        showClosePos.setVisibility(View.VISIBLE);
        showGroupsOneScreenMenu.setChecked(showGroupsOneScreenMenuSetting);
        groupCountMenu.setInt(groupCountMenuSetting);
        materialCountMenu.setInt(materialCountMenuSetting);
        screenCountOrder.setInt(screenCountOrderSetting);
        typeBillSpinner.setIndex(typeBillIndexSetting);
        showPosScreen.setChecked(showPosScreenSetting);
        maximumRoleSystem.setInt(maximumRoleSystemSetting);
        showClosePos.setChecked(showClosePosSetting);
        showPrivateBillOnlyDelivery.setChecked(AppSettings.showPrivateBillOnlyDelivery);
        partOrder.setGUID(partOrderGuidSetting);
        saveOrdersAdministrator.setChecked(saveOrdersAdministratorSetting);
        saveOrdersPassword.setChecked(saveOrdersPasswordSetting);
        questionCloseSearchWindow.setChecked(AppSettings.questionCloseSearchWindow);
        showPostedBillRole.setChecked(showPostedBillRoleSetting);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_subprograms);
        try {
            ImageView menuImage = (ImageView) findViewById(R.id.imageMenu);
            menuImage.setOnClickListener(new MenuClickListener());
            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(R.string.subprograms);
            textTitle.setOnClickListener(new ArbBaseActivity.TitleClickListener());
            textTitle.setOnLongClickListener(new ArbBaseActivity.TitleLongClickListener());
            setLayoutColorAndLang();
            screenSpinner = (ScreenSpinner) findViewById(R.id.spinnerScreen);
            // A failure to load the screen list is logged under its own tag and setup continues,
            // so the rest of the form still works; loadSettings later still calls setSelection on
            // this spinner.
            try {
                screenSpinner.loadScreens(this,null, AppConstants.allScreens);
            }
            catch (Exception e)
            {
                ArbGlobal.addError("Acc229",e);
            }
            screenServiceMat = (CheckBox) findViewById(R.id.checkScreenServiceMat);
            showLatinScreen = (CheckBox) findViewById(R.id.checkShowLatinScreen);
            customerMessage = (ArbDBEditText) findViewById(R.id.editCustomerMes);
            timerScreenSaver = (ArbDBEditText) findViewById(R.id.editTimerScreenSaver);
            priceSpinner = (PriceSpinner) findViewById(R.id.spinnerPriceScreen);
            priceSpinner.init(this,false);
            currencySpinner = (CurrencySpinner) findViewById(R.id.spinnerCurrencyScreen);
            currencySpinner.init(this, false, false);
            showPrivateBillOnlyDelivery = (CheckBox) findViewById(R.id.checkShowPrivateBillOnlyDelivery);
            showGroupsOneScreenMenu= (CheckBox) findViewById(R.id.checkShowGroupsOneScreenMenu);
            groupCountMenu = (ArbDBEditText) findViewById(R.id.editGroupCountMenu);
            materialCountMenu = (ArbDBEditText) findViewById(R.id.editMaterialCountMenu);
            screenCountOrder = (ArbDBEditText) findViewById(R.id.editScreenCountOrder);
            questionCloseSearchWindow= (CheckBox) findViewById(R.id.checkQuestionCloseSearchWindow);
            showPostedBillRole = (CheckBox) findViewById(R.id.checkShowPostedBillRole);
            partOrder = (PartsEdit) findViewById(R.id.editPartOrder);
            partOrder.init(this);
            showPosScreen= (CheckBox) findViewById(R.id.checkShowPosScreen);
            maximumRoleSystem = (ArbDBEditText) findViewById(R.id.editMaximumRoleSystem);
            typeBillSpinner = (TypeBillSpinner) findViewById(R.id.spinnerTypeRoleSystem);
            typeBillSpinner.init(this,true);
            showClosePos = (CheckBox) findViewById(R.id.checkShowClosePos);
            saveOrdersAdministrator= (CheckBox) findViewById(R.id.checkSaveOrdersAdministrator);
            saveOrdersPassword= (CheckBox) findViewById(R.id.checkSaveOrdersPassword);
            // Both run only after every widget is bound: updateVisibility uses
            // showPrivateBillOnlyDelivery and loadSettings uses every field, so an unbound one
            // would throw and close the screen through the catch below.
            updateVisibility();
            loadSettings();
        }
        catch (Exception e)
        {
            // Any setup failure outside the screen-list load is logged and the activity is closed
            // by errorSettingClose.
            ArbGlobal.addError("Acc330",e);
            errorSettingClose();
        }
    }

    /**
     * Reads the form back in the same pairs loadSettings used; the numeric boxes go through
     * getInt, and the currency and part editor through their GUIDs. One try wraps all assignments,
     * so an exception part way keeps the earlier values and skips the rest.
     */
    @Override
    public final void saveSettings()
    {
        try {

            AppSettings.showLatinScreen = showLatinScreen.isChecked();
            // Unqualified ...Setting names are inherited fields, not AppSettings statics; they are
            // written here in the same way as the AppSettings ones.
            screenServiceMatSetting = screenServiceMat.isChecked();
            AppSettings.customerMessage = customerMessage.getStr();
            timerScreenSaverSetting = timerScreenSaver.getInt();
            AppSettings.screenIndex = screenSpinner.getIndex();
            AppSettings.priceIndex = priceSpinner.getIndex();
            AppSettings.currencyGuid = currencySpinner.getGUID();
            showGroupsOneScreenMenuSetting = showGroupsOneScreenMenu.isChecked();
            groupCountMenuSetting = groupCountMenu.getInt();
            materialCountMenuSetting = materialCountMenu.getInt();
            screenCountOrderSetting = screenCountOrder.getInt();
            AppSettings.showPrivateBillOnlyDelivery = showPrivateBillOnlyDelivery.isChecked();
            maximumRoleSystemSetting = maximumRoleSystem.getInt();
            typeBillIndexSetting = typeBillSpinner.getIndex();
            showPosScreenSetting = showPosScreen.isChecked();
            showClosePosSetting = showClosePos.isChecked();
            partOrderGuidSetting = partOrder.getGUID();
            saveOrdersAdministratorSetting = saveOrdersAdministrator.isChecked();
            saveOrdersPasswordSetting = saveOrdersPassword.isChecked();
            AppSettings.questionCloseSearchWindow = questionCloseSearchWindow.isChecked();
            showPostedBillRoleSetting = showPostedBillRole.isChecked();
        }
        catch (Exception e)
        {
            // Failure is only logged; unlike a failure in onCreate, the activity is not closed
            // here.
            ArbGlobal.addError("Acc330",e);
        }
    }
}
