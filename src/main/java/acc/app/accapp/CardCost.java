/*
 * Edits one row of the Cost table: a parent cost center, debit and credit amounts, and a Type
 * value. Type is loaded into costType and written back unchanged, with no control showing it.
 * startSetting lists five tables whose CostGUID column refers to cost rows and turns link checking
 * on. addFields, loadFields and bindFields share the column order ParentGUID, Debit, Credit, Type,
 * and a button opens ChartCost.
 */
package acc.app.accapp;

import helper.ParamBinder;

import acc.app.acclib.CostEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.BaseCardActivity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardCost extends BaseCardActivity{
	public ArbDBEditText debitEdit;
	public ArbDBEditText creditEdit;
	public CostEdit costCenterEdit;
	public int costType = 0;

	@Override
	public final void startSetting(){
		TextView t=(TextView)findViewById(R.id.textTitle);
		t.setText(getLang(R.string.card_cost));
		
		super.tableName="Cost";
		
		initCard("cost_center_card", false, false);
		linkCheckEnabled = true;
	
		setLinkTable("Accounts", "CostGUID");
		setLinkTable("Materials", "CostGUID");
		setLinkTable("BillItems", "CostGUID");
		setLinkTable("Bills", "CostGUID");
		setLinkTable("EntryBondsItems", "CostGUID");
	
		debitEdit = (ArbDBEditText)findViewById(R.id.editDebit);
		creditEdit = (ArbDBEditText)findViewById(R.id.editCredit);
	    costCenterEdit = (CostEdit) findViewById(R.id.editCostCenter);
	    costCenterEdit.setCard(this);

	    ArbDbButton buttonChartCost = ((ArbDbButton) findViewById(R.id.buttonChartCost));
	    buttonChartCost.setOnClickListener(new ChartOpenListener());
				
		controlsReady = true;
		super.startSetting();
	}

	@Override
	public final void createLayout(){
		setContentView(R.layout.card_cost);
		startSetting();
	}

	/**
	 * costType goes back to 0, so a newly entered record saves Type 0.
	 */
	@Override
	public final void clearFields(boolean showWait) {
		super.clearFields(true);
		try {
			costCenterEdit.clear();
			debitEdit.clear();
			creditEdit.clear();
			costType = 0;
		} catch (Exception e) {
			ArbGlobal.addError("Acc183", e);
		}
	}

	/**
	 * ParentGUID goes at startIndex + 1. The ++index inside the first bindPrice call moves past it
	 * before Debit is bound. costType is bound where Credit's call leaves the index, and that
	 * position is returned.
	 */
	@Override
	public final int bindFields(ArbDbStatement statement, int startIndex) throws SQLException{
		int index=startIndex+1;
		statement.bindGuid(index,costCenterEdit.getGUID());

        index=ParamBinder.bindPrice(debitEdit, statement, ++index, index, 1);
        index=ParamBinder.bindPrice(creditEdit, statement, index, index, 1);
      
		statement.bindInt(index, costType);
		
		return index;
	}

	@Override
	public final void loadFields(ArbDbCursor cr) throws Exception { 
		
		 costCenterEdit.setGUID(cr.getGuid("ParentGUID"));

		 debitEdit.setPrice(cr.getDouble("Debit"));
		 creditEdit.setPrice(cr.getDouble("Credit"));

		 costType = cr.getInt("Type");	
	}

	@Override
	public final void addFields() {
		addField("ParentGUID");
		addField("Debit");
		addField("Credit");
	    addField("Type");
	}

	
	public final class ChartOpenListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(CardCost.this, ChartCost.class));
		}
	}
	
}
