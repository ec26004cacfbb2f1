package acc.app.accapp;

import acc.db.arbdatabase.BaseCardActivity;

import android.widget.TextView;

import com.taldavik.distribution.R;

/**
 * Card for the TypeApp table, shown as a tree with bound fields.
 */
public class CardTypeAppointments extends BaseCardActivity {

	@Override
	public final void startSetting() {
		/*
		 * Set the Title of the card and the Table of the data Add the Layout
		 * File to inflate.
		 */

		((TextView) findViewById(R.id.textTitle))
				.setText(getLang(R.string.types_appointments));
		tableName = "TypeApp";

		setCard("card_type_appointments", false, false);
		// isTree and hasBindings are set after setCard and before super.startSetting(), so the
		// base setup sees them.
		isTree = true;
		hasBindings = true;
		super.startSetting();
	}
}
