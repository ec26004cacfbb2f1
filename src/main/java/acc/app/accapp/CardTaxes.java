/*
 * Edits one Taxes row holding a Price and a Type: Type 0 matches the include-tax radio and Type 1
 * the not-include radio. loadFields shows the change-tax panel, and it enables the type radios
 * only while no PosItems or BillItems row refers to this tax through VatGUID. clearFields hides
 * the panel again. The panel's button runs ChangeTaxClickListener against Materials.
 */
package acc.app.accapp;

import binding.ParamBinder;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseCardActivity;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardTaxes extends BaseCardActivity {

	public ArbDBEditText priceEdit;
	public RadioButton includeTaxRadio;
	public RadioButton notIncludeTaxRadio;

	@Override
	public final void clearFields(boolean refresh) {

		super.clearFields(true);
		try {
			// A cleared card defaults to the price-includes-tax choice, which bindParams stores as
			// Type 0.
			priceEdit.setText("");
			includeTaxRadio.setChecked(true);
			notIncludeTaxRadio.setChecked(false);
			findViewById(R.id.layoutChangeTax).setVisibility(View.GONE);
		} catch (Exception ex) {
			ArbGlobal.addError("Acc183", ex);
		}

	}

	/**
	 * The price goes through ParamBinder with pos + 1. The Type is then bound at the index that
	 * call returns, with no further increment: a checked include radio gives 0, anything else
	 * gives 1.
	 */
	@Override
	public final int bindParams(ArbDbStatement ms, int pos) throws SQLException {
		/*1*/pos = ParamBinder.bindText(priceEdit, ms,++pos,pos, 1);
		/*2*/ms.bindInt(pos,(includeTaxRadio.isChecked())?0:1);
		return pos;
	}

	@Override
	public final void loadFields(ArbDbCursor cr) throws Exception {
		priceEdit.setPrice(cr.getDouble("Price"));
		int type = cr.getInt("Type");
		includeTaxRadio.setChecked(type == 0);
		notIncludeTaxRadio.setChecked(type == 1);
		findViewById(R.id.layoutChangeTax).setVisibility(View.VISIBLE);
		// The tax type is locked once the tax is used by any item
		boolean isEnabled = true;
		// The count lookup is skipped for the all-zero currentGuid, which leaves the radios
		// enabled. Otherwise one matching row in either table disables them: PosItems 0 and
		// BillItems 2 gives false.
		if (!currentGuid.equals("00000000-0000-0000-0000-000000000000")) {
			isEnabled = AppContext.getDbManager().getCount("PosItems","VatGUID = '" + currentGuid + "'") <= 0
					&& AppContext.getDbManager().getCount("BillItems","VatGUID = '" + currentGuid + "'") <= 0;
		}

		includeTaxRadio.setEnabled(isEnabled);
		notIncludeTaxRadio.setEnabled(isEnabled);
	}

	@Override
	public final void initLayout() {
		setContentView(R.layout.card_taxes);
		startSetting();

	}

	@Override
	public final void registerSyncFields() {
		addSyncField("Price");
		addSyncField("Type");

	}

	@Override
	public final void startSetting() {
		title = AppContext.getString(R.string.card_taxes);
		tableName = "Taxes";

		setCard("card_taxes", false, false);
		hasBindings = true;

		// Registers the TaxGUID column of Materials as a link to this table.
		addLink("Materials","TaxGUID");

		priceEdit = (ArbDBEditText) findViewById(R.id.editPrice);
		includeTaxRadio = (RadioButton) findViewById(R.id.radioPriceIncludeTax);
		notIncludeTaxRadio = (RadioButton) findViewById(R.id.radioPriceNotIncludeTax);
		((Button) findViewById(R.id.buttontChangeTax)).setOnClickListener(new ChangeTaxClickListener());
		isEditable = true;
		super.startSetting();
	}

	// Assigns the current tax to every material
	public final class ChangeTaxClickListener implements View.OnClickListener {
		/**
		 * Uses currentGuid as it stands at the moment of the click, after reporting recordId
		 * through addMes. Any database error is logged as Acc643.
		 */
		@Override
		public final void onClick(View v) {
			try {
				ArbGlobal.addMes(Integer.toString(recordId));
				String sql = " update Materials set  TaxGUID = '"+currentGuid+"' ";
				AppContext.getDbManager().execSQL(sql);
			} catch (Exception ex) {
				ArbGlobal.addError("Acc643", ex);
			}
		}
	}
}
