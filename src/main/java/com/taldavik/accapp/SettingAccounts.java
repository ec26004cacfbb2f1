/*
 * Screen for the accounts part of the settings: seven picker widgets and one checkbox, bound to
 * setting fields inherited from Setting. onCreate builds the screen, hides the stock transfer
 * section in demo mode or in app modes outside a fixed list, and copies the current values into
 * the widgets. writeSettingComponent copies the widget values back after the base class has
 * written its own. A failure while building the screen is logged, then errorSettingClose is
 * called.
 */
package com.taldavik.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.BillsPatternsEdit;
import com.taldavik.acclib.GroupsEdit;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class SettingAccounts extends Setting {

    /**
     * Each picker holds one GUID that maps one-to-one onto an inherited field in
     * setSettingComponent and writeSettingComponent.
     */
    private AccountsEdit editAccountBox;
    private AccountsEdit editAccountBank;
    private AccountsEdit editAccountExpenses;
    private AccountsEdit editAccountRevenue;
    private BillsPatternsEdit editPatternsStoreIn;
    private BillsPatternsEdit editPatternsStoreOut;
    private GroupsEdit editPrimaryMaterials;

    private CheckBox checkShowBalancesQuick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the try so the findViewById calls below can find their views.
        setContentView(R.layout.setting_accounts);

        try {
            ImageView imgMenu = (ImageView) findViewById(R.id.imageMenu);
            imgMenu.setOnClickListener(new menu_click());
            TextView tvTitle = (TextView) findViewById(R.id.textTitle);
            tvTitle.setText(R.string.accounts_setting);
            tvTitle.setOnClickListener(new clear_mes_click());
            tvTitle.setOnLongClickListener(new ArbDbStyleActivity.processor_click());

            Global.setLayoutLang(SettingAccounts.this, R.id.layout_main);
            Global.setColorLayout(SettingAccounts.this, R.id.layout_main, true);

            checkShowBalancesQuick = (CheckBox) findViewById(R.id.checkShowBalancesQuick);
            editAccountBox = (AccountsEdit) findViewById(R.id.editAccountBox);
            // Each picker is prepared with this activity before setSettingComponent gives it a
            // GUID.
            editAccountBox.executeParent(this);
            editAccountBank = (AccountsEdit) findViewById(R.id.editAccountBank);
            editAccountBank.executeParent(this);
            editAccountExpenses = (AccountsEdit) findViewById(R.id.editAccountExpenses);
            editAccountExpenses.executeParent(this);
            editAccountRevenue = (AccountsEdit) findViewById(R.id.editAccountRevenue);
            editAccountRevenue.executeParent(this);
            editPatternsStoreIn = (BillsPatternsEdit) findViewById(R.id.editPatternsStoreIn);
            editPatternsStoreIn.execute(this);
            editPatternsStoreOut = (BillsPatternsEdit) findViewById(R.id.editPatternsStoreOut);
            editPatternsStoreOut.execute(this);
            editPrimaryMaterials = (GroupsEdit) findViewById(R.id.editPrimaryMaterials);
            editPrimaryMaterials.execute(this);

            // Both run after every view field is assigned, since they use those fields. Visibility
            // is decided before the values are loaded.
            startSettingComponent();
            setSettingComponent();

        } catch (Exception e) {
            Global.addError("Acc330", e);
            // Runs after the error is logged, whichever step above failed.
            errorSettingClose();
        }
    }

    /**
     * The stock transfer section is hidden in demo mode, and also in every app mode other than
     * Account, Business1, POS, SmartPos and Simplified. Either rule alone hides it.
     */
    private void startSettingComponent() {
        if (ArbDbSecurity.isDemo()) findViewById(R.id.layoutStockTransferAll).setVisibility(View.GONE);

        if (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Account && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1 &&
                ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.POS && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.SmartPos &&
                ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified) {
            findViewById(R.id.layoutStockTransferAll).setVisibility(View.GONE);
        }
    }

    /**
     * Copies inherited setting values into the widgets, the mirror of the assignments in
     * writeSettingComponent. A field added to one of these methods needs the matching line in the
     * other.
     */
    private void setSettingComponent() {
        checkShowBalancesQuick.setChecked(isShowBalancesQuick);
        editAccountBox.setGUID(accBox);
        editAccountBank.setGUID(accBank);
        editAccountExpenses.setGUID(accExpenses);
        editAccountRevenue.setGUID(accRevenue);
        editPatternsStoreIn.setGUID(patternsStoreIn);
        editPatternsStoreOut.setGUID(patternsStoreOut);
        editPrimaryMaterials.setGUID(primaryMaterials);
    }

    @Override
    public void writeSettingComponent() {
        // The base class writes its fields first. A failure below is logged under the same code as
        // in onCreate, and fields after the failing line keep their old values.
        super.writeSettingComponent();
        try {
            isShowBalancesQuick = checkShowBalancesQuick.isChecked();
            accBox = editAccountBox.getGUID();
            accBank = editAccountBank.getGUID();
            accExpenses = editAccountExpenses.getGUID();
            accRevenue = editAccountRevenue.getGUID();
            patternsStoreIn = editPatternsStoreIn.getGUID();
            patternsStoreOut = editPatternsStoreOut.getGUID();
            primaryMaterials = editPrimaryMaterials.getGUID();

        } catch (Exception e) {
            Global.addError("Acc330", e);
        }
    }

}
