/*
 * Card for HrParts rows with no extra columns. setupLayout turns off custom fields, load and save
 * before base setup runs, and startSetting sets title, table and card name, then defers to the
 * base.
 */
package acc.app.accapp;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.BaseCardActivity;

import android.widget.TextView;

import com.taldavik.distribution.R;

public class CardHrParts extends BaseCardActivity {

	@Override
	public final void setupLayout() 
	{
		hasCustomFields = false; hasCustomLoad = false; hasCustomSave = false;
		super.setupLayout();
	}
	
	@Override
	public final void startSetting()
	{
		((TextView) findViewById(R.id.textTitle)).setText(AppContext.getString(R.string.employees_departments));
		tableName = "HrParts"; initCard("card_parts_hr", false, false);
		super.startSetting();
	}

}
