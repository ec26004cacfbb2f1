package acc.app.accapp;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.BaseCardActivity;

import android.widget.TextView;

import com.taldavik.distribution.R;

/**
 * Card for the Shifts table, shown as a plain card with no tree and no extra bound fields.
 */
public class CardShifts extends BaseCardActivity {

	@Override
	public final void initLayout() {

		// These flags must be set before super.initLayout() reads them.
		isListed = false;
		isTree = false;
		hasBindings = false;
		super.initLayout();
	}

	@Override
	public final void startSetting() {
		/*
		 * Set the Title of the card and the Table of the data Add the Layout
		 * File to inflate.
		 *
		 */

		((TextView) findViewById(R.id.textTitle)).setText(AppContext.getString(
				R.string.work_shift_card));
		tableName = "Shifts";

		// The layout name and the table must both be set before super.startSetting() runs.
		setCard("card_work_shift", false, false);
		super.startSetting();
	}

}
