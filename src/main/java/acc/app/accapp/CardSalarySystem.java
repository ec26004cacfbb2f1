package acc.app.accapp;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.BaseCardActivity;

import android.widget.TextView;

import com.taldavik.distribution.R;

/**
 * Card for the SalarySystems table, shown as a plain card: not listed, not a tree, with no extra
 * bound fields.
 */
public class CardSalarySystem extends BaseCardActivity {

	@Override
	public final void initLayout() {

		// These flags are set before super.initLayout() so that the base class sees them while it
		// builds the layout.
		isListed = false;
		isTree = false;
		hasBindings = false;
		super.initLayout();

	}

	/**
	 * Fixes the title, the backing table and the layout name before the base class finishes setup.
	 */
	@Override
	public final void startSetting() {
		/*
		 * Set the Title of the card and the Table of the data Add the Layout
		 * File to inflate.
		 *
		 */

		((TextView) findViewById(R.id.textTitle))
				.setText(AppContext.getString(R.string.calculating_salary_system));
		tableName = "SalarySystems";
		setCard("card_salary_system", false, false);
		super.startSetting();
	}

}
