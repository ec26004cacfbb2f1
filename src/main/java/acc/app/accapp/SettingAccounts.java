/*
 * Binds six account pickers and one checkbox on the accounts settings screen to stored settings.
 * onCreate finds the views, sets up each picker against this activity, then calls loadValues to
 * copy stored values into them. saveValues copies the pickers' GUIDs and the checkbox state back.
 * Four values live in fields inherited from BaseActivity and the two goods accounts live in static
 * AppSettings fields, so loadValues and saveValues must use the same target for each picker.
 */
package acc.app.accapp;

import acc.app.acclib.AccountsEdit;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.AppSettings;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import core.AppConfig;

public class SettingAccounts extends BaseActivity {

	public CheckBox checkShowBalances;
	public AccountsEdit accountBoxEdit, accountBankEdit, accountExpensesEdit, accountRevenueEdit
		, accGoodsLastEdit, accGoodsAnotherEdit;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_accounts);
		
		try {
			((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new MenuClickListener());
			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			textTitle.setText(R.string.accounts_setting);
			textTitle.setOnClickListener(new ArbBaseActivity.TitleClickListener());
			textTitle.setOnLongClickListener(new ArbBaseActivity.TitleLongClickListener());

			setLayoutColorAndLang();
	
			checkShowBalances = (CheckBox) findViewById(R.id.checkShowBalancesQuick);
	
			accountBoxEdit = (AccountsEdit) findViewById(R.id.editAccountBox);
			// The four main accounts are set up with setupDefault, while the two goods accounts
			// below use setup instead.
			accountBoxEdit.setupDefault(this);
			accountBankEdit = (AccountsEdit) findViewById(R.id.editAccountBank);
			accountBankEdit.setupDefault(this);
			accountExpensesEdit = (AccountsEdit) findViewById(R.id.editAccountExpenses);
			accountExpensesEdit.setupDefault(this);
			accountRevenueEdit = (AccountsEdit) findViewById(R.id.editAccountRevenue);
			accountRevenueEdit.setupDefault(this);
	
			accGoodsLastEdit = (AccountsEdit) findViewById(R.id.editAccGoodsLast);
			accGoodsLastEdit.setup(this);
			accGoodsAnotherEdit = (AccountsEdit) findViewById(R.id.editAccGoodsAnother);
			accGoodsAnotherEdit.setup(this);

			// Without full access the goods pickers still show the GUIDs loaded below but cannot
			// be edited.
			if(!AppConfig.fullAccess) {
				accGoodsLastEdit.setEnabled(false);
				accGoodsAnotherEdit.setEnabled(false);
			}
	
			// Runs last because it uses every field assigned above. If any lookup or setup throws
			// first, control jumps to the catch and loadValues never runs.
			loadValues();

		} catch (Exception e) {
			// Any failure while building the screen is logged, and the screen is closed through
			// errorSettingClose rather than left half set up.
			ArbGlobal.addError("Acc330", e);
			errorSettingClose();
		}
	}

	@Override
	public final void saveValues() {
		try {
			showBalancesQuick = checkShowBalances.isChecked();
			accountBoxGUID = accountBoxEdit.getGUID();
			ArbGlobal.addMes("Set AccBox: "+accountBoxGUID);
			accountBankGUID = accountBankEdit.getGUID();
			accountExpensesGUID = accountExpensesEdit.getGUID();
			accountRevenueGUID = accountRevenueEdit.getGUID();
	
			AppSettings.accGoodsLastGUID = accGoodsLastEdit.getGUID();
			AppSettings.accGoodsAnotherGUID = accGoodsAnotherEdit.getGUID();

		} catch (Exception e) {
			// An exception stops the copy at that point. Assignments made before it keep their new
			// values and later ones keep their old values; the error is only logged.
			ArbGlobal.addError("Acc330", e);
		}
	}

	public final void loadValues() {
		checkShowBalances.setChecked(showBalancesQuick);
		ArbGlobal.addMes("GET AccBox: "+accountBoxGUID);
		accountBoxEdit.setGUID(accountBoxGUID);
		accountBankEdit.setGUID(accountBankGUID);
		accountExpensesEdit.setGUID(accountExpensesGUID);
		accountRevenueEdit.setGUID(accountRevenueGUID);
		accGoodsLastEdit.setGUID(AppSettings.accGoodsLastGUID);
		accGoodsAnotherEdit.setGUID(AppSettings.accGoodsAnotherGUID);
	}
}
