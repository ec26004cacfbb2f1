/*
 * Provides a card screen for one row of the Prices table, made of fifteen price columns, Price0 to
 * Price14, each edited by its own text field. createCard sets the layout, and startSetting looks
 * up all fifteen edits before the base setup runs. loadFields shows each column through setPrice,
 * and bindFields writes the edits back as consecutive statement parameters in the same column
 * order. clearFields blanks every edit.
 */
package acc.app.accapp;

import common.ParamBinder;

import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseCardActivity;

import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardPrices extends BaseCardActivity {

	/**
	 * One edit per column; the number in each field name matches its PriceN column.
	 */
	public ArbDBEditText price0Edit,price1Edit,price2Edit,price3Edit,price4Edit,price5Edit,  
                      price6Edit,price7Edit,price8Edit,price9Edit,price10Edit,price11Edit,
                      price12Edit,price13Edit,price14Edit;
 
	@Override
	public final int bindFields(ArbDbStatement stmt,int i)throws SQLException {
            // The first call steps past the caller's last slot, and each helper result is the
            // position for the next call. Price14 is then bound directly at the position the
            // Price13 call returned.
            i = ParamBinder.bindPrice(price0Edit, stmt ,++i, i, 1);
            i = ParamBinder.bindPrice(price1Edit, stmt ,i, i ,1);
            i = ParamBinder.bindPrice(price2Edit, stmt ,i, i, 1);
            i = ParamBinder.bindPrice(price3Edit, stmt ,i, i ,1);
            i = ParamBinder.bindPrice(price4Edit, stmt ,i, i, 1);
            i = ParamBinder.bindPrice(price5Edit, stmt ,i, i ,1);
            i = ParamBinder.bindPrice(price6Edit, stmt ,i, i, 1);
            i = ParamBinder.bindPrice(price7Edit, stmt ,i, i ,1);
            i = ParamBinder.bindPrice(price8Edit, stmt ,i, i, 1);
            i = ParamBinder.bindPrice(price9Edit, stmt ,i, i ,1);
            i = ParamBinder.bindPrice(price10Edit, stmt ,i, i ,1);
            i = ParamBinder.bindPrice(price11Edit, stmt ,i, i ,1);
            i = ParamBinder.bindPrice(price12Edit, stmt ,i, i ,1);
            i = ParamBinder.bindPrice(price13Edit, stmt ,i, i ,1);
            stmt.bindDouble(i, price14Edit.getDouble());
	    // Returns the position where Price14 was bound, which is the last parameter used.
	    return i;
	}

	@Override
	public final void createCard() {
		setContentView(R.layout.card_prices);
		startSetting();
	}

	@Override
	public final void addFields() {
		// Column order here matches both the binding order in bindFields and the reads in
		// loadFields.
		addField("Price0");
		addField("Price1");
		addField("Price2");
		addField("Price3");
		addField("Price4");
		addField("Price5");
		addField("Price6");
		addField("Price7");
		addField("Price8");
		addField("Price9");
		addField("Price10");
		addField("Price11");
		addField("Price12");
		addField("Price13");
		addField("Price14");
	}

	@Override
	public final void startSetting() {
		((TextView) findViewById(R.id.textTitle))
				.setText(getLang(R.string.card_prices));

		// Table name and card key are set before the edits are looked up and before the base
		// setup, which runs last.
		tableName = "Prices";
                setCardKey("card_prices", false, false);
                      
		price0Edit = (ArbDBEditText) findViewById(R.id.editPrice0);
		price1Edit = (ArbDBEditText) findViewById(R.id.editPrice1);
		price2Edit = (ArbDBEditText) findViewById(R.id.editPrice2);
		price3Edit = (ArbDBEditText) findViewById(R.id.editPrice3);
		price4Edit = (ArbDBEditText) findViewById(R.id.editPrice4);
		price5Edit = (ArbDBEditText) findViewById(R.id.editPrice5);
		price6Edit = (ArbDBEditText) findViewById(R.id.editPrice6);
		price7Edit = (ArbDBEditText) findViewById(R.id.editPrice7);
		price8Edit = (ArbDBEditText) findViewById(R.id.editPrice8);
		price9Edit = (ArbDBEditText) findViewById(R.id.editPrice9);
		price10Edit = (ArbDBEditText) findViewById(R.id.editPrice10);
		price11Edit = (ArbDBEditText) findViewById(R.id.editPrice11);
		price12Edit = (ArbDBEditText) findViewById(R.id.editPrice12);
		price13Edit = (ArbDBEditText) findViewById(R.id.editPrice13);
		price14Edit = (ArbDBEditText) findViewById(R.id.editPrice14);
                // Flagged ready only after all fifteen edits are looked up, and before the base
                // setup.
                isFieldsReady = true;

		super.startSetting();
	}

	@Override
	public final void clearFields(boolean logOut) {
		super.clearFields(true);

		try {
			// Each edit is blanked rather than set to zero. If one call throws, the later edits
			// keep their old text and only the error code is logged.
			price0Edit.setText("");
			price1Edit.setText("");
			price2Edit.setText("");
			price3Edit.setText("");
			price4Edit.setText("");
			price5Edit.setText("");
			price6Edit.setText("");
			price7Edit.setText("");
			price8Edit.setText("");
			price9Edit.setText("");
			price10Edit.setText("");
			price11Edit.setText("");
			price12Edit.setText("");
			price13Edit.setText("");
			price14Edit.setText("");
		} catch (Exception ex) {
			ArbGlobal.addError("Acc183", ex);
		}
	}
        
        @Override
	public final void loadFields(ArbDbCursor c)throws Exception {
                // Each column is read as a double and shown through setPrice; on save, values are
                // read back through ParamBinder.bindPrice, and through getDouble for Price14.
                price0Edit.setPrice(c.getDouble("Price0"));
                price1Edit.setPrice(c.getDouble("Price1"));
                price2Edit.setPrice(c.getDouble("Price2"));
                price3Edit.setPrice(c.getDouble("Price3"));
                price4Edit.setPrice(c.getDouble("Price4"));
                price5Edit.setPrice(c.getDouble("Price5"));
                price6Edit.setPrice(c.getDouble("Price6"));
                price7Edit.setPrice(c.getDouble("Price7"));
                price8Edit.setPrice(c.getDouble("Price8"));
                price9Edit.setPrice(c.getDouble("Price9"));
                price10Edit.setPrice(c.getDouble("Price10"));
                price11Edit.setPrice(c.getDouble("Price11"));
                price12Edit.setPrice(c.getDouble("Price12"));
                price13Edit.setPrice(c.getDouble("Price13"));
                price14Edit.setPrice(c.getDouble("Price14"));
	}

}
