/*
 * Edits one review record: malady, treatment, drug, price, date and a linked patient. It fills the
 * hooks of the base card class: startSetting wires the fields, addFields names the columns,
 * bindFields writes them in the same order, loadRecord reads them back and clearCard resets them.
 * canSave copies the auto number into the code and name fields and requires a patient before the
 * base checks run.
 */
package acc.app.accapp;

import core.ParamBinder;

import acc.app.acclib.CalendarEdit;
import acc.app.acclib.PatientsEdit;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseCardActivity;

import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardReviews extends BaseCardActivity {

	public ArbDBEditText maladyEdit;
	public ArbDBEditText treatmentEdit;
	public ArbDBEditText drugEdit;
	public ArbDBEditText priceEdit;
	public CalendarEdit dateEdit;
	public PatientsEdit patientEdit;

	@Override
	public final void initLayout() {
		setContentView(R.layout.card_reviews);
		startSetting();
	}

	@Override
	public final void startSetting() {
		TextView titleText = (TextView) findViewById(R.id.textTitle);
		titleText.setText(getLang(R.string.reviews));

        tableName = "Reviews";
		initCard("reviews", false, false);

        // Automatic numbering is turned on and name checking off before super.startSetting, so the
        // base class starts with these settings.
        useAutoNumber = true;
		checkName = false;

		maladyEdit = (ArbDBEditText) findViewById(R.id.editMalady);
		treatmentEdit = (ArbDBEditText) findViewById(R.id.editTreatment);
		drugEdit = (ArbDBEditText) findViewById(R.id.editDrug);
		priceEdit = (ArbDBEditText) findViewById(R.id.editPrice);
		dateEdit = (CalendarEdit) findViewById(R.id.editDate);
		// The date and patient editors are given this activity through init before the base setup
		// runs.
		dateEdit.init(this);
		patientEdit = (PatientsEdit) findViewById(R.id.editPatients);
		patientEdit.init(this);		
		
		super.startSetting();
	}

	@Override
	public final int bindFields(ArbDbStatement ps, int colIndex) throws SQLException {
		colIndex++;
		colIndex = ParamBinder.bindText(maladyEdit, ps, colIndex, colIndex, 1);
		colIndex = ParamBinder.bindText(treatmentEdit, ps, colIndex, colIndex, 1);
		colIndex = ParamBinder.bindText(drugEdit, ps, colIndex, colIndex, 1);
		colIndex = ParamBinder.bindText(priceEdit, ps, colIndex, colIndex, 1);
		
		ps.bindDate(colIndex, dateEdit.getDate());
		colIndex++;
		ps.bindGuid(colIndex, patientEdit.getGUID());
		
		return colIndex;
	}

	@Override
	public final void clearCard(boolean q) {
		super.clearCard(true);
		try{
			maladyEdit.setText("");
			treatmentEdit.setText("");
			drugEdit.setText("");
			priceEdit.setText("");
			patientEdit.setText("");
			dateEdit.reset();
		}catch (Exception e){
			ArbGlobal.addError("Acc183", e);
		}
	}
	
	@Override
	public final void loadRecord(ArbDbCursor cursor) throws Exception {

		maladyEdit.setText(cursor.getStr("Malady"));
        treatmentEdit.setText(cursor.getStr("Treatment"));
        drugEdit.setText(cursor.getStr("Drug"));
        priceEdit.setText(cursor.getStr("Price"));
		dateEdit.setDate (cursor.getDate("Date"));
		patientEdit.setGUID (cursor.getGuid("PatientGUID"));
	}

	@Override
	public final void addFields() {
		addField("Malady");
		addField("Treatment");
		addField("Drug");
		addField("Price");
		addField("Date");
		addField("PatientGUID");
	}
	
	@Override
	public final boolean canSave()
	{
		try{
			codeEdit.setText(numberEdit.getStr());
			nameEdit.setText(numberEdit.getStr());

			if (patientEdit.getGUID().equals("00000000-0000-0000-0000-000000000000") ) {
				AppContext.showMessage(R.string.meg_check_patient);
				return false;
			}
			
			return super.canSave();
		}catch (Exception e){
			ArbGlobal.addError("Acc583", e);
		}
		return false;
	}
}
