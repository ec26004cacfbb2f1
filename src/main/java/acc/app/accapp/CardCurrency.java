/*
 * Edits a currency record, adding a part name, a part Latin name, a part precision and a currency
 * value to what the base card activity handles. startSetting wires the views and a currency-setup
 * spinner whose choice fills the name, part and code fields. loadFields and bindFields move these
 * values between the database cursor or statement and the edits, and validateFields checks them
 * before a save. The currency value edit's enabled state marks the default currency: loadFields
 * sets it, and deleteRecord and the notice text read it.
 */
package acc.app.accapp;

import util.ParamBinder;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDbCurrencySetupSpinner;
import acc.db.arbdatabase.BaseCardActivity;
import acc.db.arbdatabase.CurrencyCard;
import acc.db.arbdatabase.CurrencySetupAdapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardCurrency extends BaseCardActivity {

	public ArbDBEditText partNameEdit;
	public ArbDBEditText partLatinNameEdit;
	public ArbDBEditText partPrecisionEdit;
	public ArbDBEditText currencyValEdit;

	public ArbDbCurrencySetupSpinner currencySetupSpinner;
	public TextView     defaultMesText;
	
	/**
	 * Starts true and is set false by the thread started in startSetting after about 2000 ms; the
	 * spinner listener copies the chosen setup only while it is false.
	 */
	public boolean      selectionEnabled=true;

	@Override
	public final int bindFields(ArbDbStatement stm, int c) throws SQLException {
		 
		String name;
		// A blank Latin name falls back to the part name, so a part name "Cent" with an empty
		// Latin field binds "Cent" twice.
		String latinName = partLatinNameEdit.getStr().trim();
		if (latinName.equals(""))
			latinName = partNameEdit.getStr().trim();

		name = partNameEdit.getStr().trim();

		// Parameters are positional: with c at 3 on entry, the name goes to 4 and the Latin name
		// to 5. The index returned by the precision binding then receives the currency value and
		// is handed back to the next binder.
		c++;
		stm.bindStr(c, name);
		c++;
		stm.bindStr(c, latinName);
		c = ParamBinder.bindEditValue(partPrecisionEdit, stm, c, c, 1);
		stm.bindDouble(c, currencyValEdit.getDouble());
		return c;
	}

	@Override
	public final void startSetting() {

		((TextView) findViewById(R.id.textTitle))
				.setText(getLang(R.string.card_currencies));

		tableName = "Currency";

		addRelation("EntryBondsItems","CurrencyGUID");
		addRelation("EntryBonds","CurrencyGUID");
		addRelation("Bills","CurrencyGUID");
		addRelation("Bonds","CurrencyGUID");
		
		setupCard("card_currencies",false, false);
		allowCopy = false;
		allowPrint = false;
		allowSearch = false;
		allowImport = false;

		partNameEdit = (ArbDBEditText) findViewById(R.id.editPartName);
		partLatinNameEdit = (ArbDBEditText) findViewById(R.id.editPartLatinName);
		partPrecisionEdit = (ArbDBEditText) findViewById(R.id.editPartPrecision);
		currencyValEdit = (ArbDBEditText) findViewById(R.id.editCurrencyVal);

		defaultMesText = (TextView) findViewById(R.id.textMesDef);
		
		currencySetupSpinner = (ArbDbCurrencySetupSpinner) findViewById(R.id.spinnerCurrencySetup);
		try {
			// The adapter is stored on the spinner's currencyAdapter field and set on the spinner
			// in one expression; a failure is logged under DB363 and setup continues.
			currencySetupSpinner.setAdapter(currencySetupSpinner.currencyAdapter = new CurrencySetupAdapter(this));
		}
		catch (Exception e) {
			ArbGlobal.addError("DB363", e);
		}
		
		if(!AppSettings.isLatinNameEnabled){
			findViewById(R.id.layoutPartLatinName).setVisibility(View.GONE);
		}

		currencySetupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				
				if(!selectionEnabled){
				try {
					CurrencyCard currencyCard = currencySetupSpinner.getCurrencyCard();
					// In a Latin UI language the Latin and local values trade places, so the main
					// name edit shows the setup's Latin name.
					if (AppContext.isLatinLanguage()) {
						nameEdit.setText(currencyCard.latinName);
						latinNameEdit.setText(currencyCard.name);
						partNameEdit.setText(currencyCard.partLatinName);
						partLatinNameEdit.setText(currencyCard.partName);
					}
					else {
						nameEdit.setText(currencyCard.name);
						latinNameEdit.setText(currencyCard.latinName);
						partNameEdit.setText(currencyCard.partName);
						partLatinNameEdit.setText(currencyCard.partLatinName);
					}					

					codeEdit.setText(currencyCard.code);
					partPrecisionEdit.setInt(currencyCard.precision);
				}
				catch (Exception e) {
					ArbGlobal.addError("Acc1080",e);
				}
				}

			}
		});
		
		super.startSetting();
		
		defaultMesText.setGravity(Gravity.CENTER);
		defaultMesText.setTypeface(null, Typeface.BOLD);
		defaultMesText.setTextColor(Color.BLUE);

		// Resets the shared last-currency values to an empty name and a rate of 1.0 each time the
		// card is set up.
		AppContext.lastCurrencyName = "";
		AppContext.lastCurrencyValue = 1.0;
		
		// Ignore spinner selections fired while the card is still being set up
		Thread thr=new Thread(){
			public void run() {
				ArbGlobal.sleepThread(2000);
				selectionEnabled=false;
			};
		};
		thr.start();

	}

	@Override
	public final void clearFields(boolean visible) {
		// Passes true to the base class whatever visible is. The precision then defaults to 100,
		// and the value edit is re-enabled so a cleared record is not taken for the default
		// currency.
		super.clearFields(true);
		try {
			partNameEdit.setText("");
			partLatinNameEdit.setText("");
			partPrecisionEdit.setText("100");
			currencyValEdit.setText("");
			
			currencyValEdit.setEnabled(true);
			defaultMesText.setVisibility(View.GONE);
		}
		catch (Exception e) {
			ArbGlobal.addError("Acc183", e);
		}

	}

	@Override
	public final void deleteRecord() {
		// A disabled value edit means loadFields found the default currency's GUID, so deletion is
		// refused with a message.
		if (!currencyValEdit.isEnabled())
			AppContext.showMessage(R.string.meg_default_currency_deleted);
		else
			super.deleteRecord();

	}

	@Override
	public final void loadFields(ArbDbCursor cursor) throws Exception {
		partNameEdit.setText(cursor.getStr("PartName"));
		partLatinNameEdit.setText(cursor.getStr("PartLatinName"));		
		partPrecisionEdit.setPrice(cursor.getDouble("PartPrecision"));
		currencyValEdit.setPrice(cursor.getDouble("CurrencyVal"));

		// The default currency's value cannot be edited
		currencyValEdit.setEnabled(!"9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9".equals(cursor.getGuid("GUID")));
		// The bold blue notice appears only while the value edit is locked for the default
		// currency.
		defaultMesText.setVisibility(!currencyValEdit.isEnabled() ? View.VISIBLE: View.GONE);
		
	}

	@Override
	public final void initLayout() {
		setContentView(R.layout.card_currency);
		// The layout must be set before startSetting, because every findViewById there looks up a
		// view from card_currency.
		startSetting();
	}

	@Override
	public final void addFields() {
		addField("PartName");
		addField("PartLatinName");
		addField("PartPrecision");
		addField("CurrencyVal");
	}

	@Override
	public final boolean validateFields() {
		try{
			
			
			// Checks run in order and stop at the first failure: an empty part name, then zero
			// precision, then a zero value. Only when all pass does the base validation decide,
			// and any exception is logged and yields false.
			if (partNameEdit.getStr().equals(""))
				AppContext.showMessage(R.string.meg_check_portion);
			else if (partPrecisionEdit.getDouble() == 0)
				AppContext.showMessage(R.string.meg_check_precision);
			else if (currencyValEdit.getDouble() == 0)
				AppContext.showMessage(R.string.meg_check_tie);
			else
				return super.validateFields();
			
		}catch(Exception e){
			ArbGlobal.addError("Acc945",e);
		}
		return false;
	}

}
