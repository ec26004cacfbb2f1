/*
 * Edits six clinic contact text fields. onCreate finds the ArbDBEditText views and calls
 * loadValues to fill them from fields inherited from BaseActivity. saveValues copies each field's
 * getStr result back into the same inherited field.
 */
package acc.app.accapp;

import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.ArbDBEditText;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class SettingClinic extends BaseActivity {

	public ArbDBEditText editClinicEmail, editClinicMobile, editClinicPhone, editSpecialization, editClinicAddress
		, editDoctorName;

	@Override
	public final void saveValues() {
		// If a getStr call throws, the fields copied before it keep their new values and the rest
		// keep their old ones; the error is only logged.
		try {
			clinicEmail = editClinicEmail.getStr();
			clinicMobile = editClinicMobile.getStr();
			clinicPhone = editClinicPhone.getStr();
			specialization = editSpecialization.getStr();
			clinicAddress = editClinicAddress.getStr();
			doctorName = editDoctorName.getStr();

		} catch (Exception e) {
			ArbGlobal.addError("Acc330", e);
		}
	}

	public final void loadValues() {
		editClinicEmail.setText(clinicEmail);
		editClinicMobile.setText(clinicMobile);
		editClinicPhone.setText(clinicPhone);
		editSpecialization.setText(specialization);
		editClinicAddress.setText(clinicAddress);
		editDoctorName.setText(doctorName);
	}
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_clinic);
		
		try {
			((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new MenuClickListener());
			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			textTitle.setText(R.string.clinic_setting);
			textTitle.setOnClickListener(new ArbBaseActivity.TitleClickListener());
			textTitle.setOnLongClickListener(new ArbBaseActivity.TitleLongClickListener());

			setLayoutColorAndLang();

			editClinicEmail = (ArbDBEditText) findViewById(R.id.editClinicEmail);
			editClinicMobile = (ArbDBEditText) findViewById(R.id.editClinicMobile);
			editClinicPhone = (ArbDBEditText) findViewById(R.id.editClinicPhone);
			editSpecialization = (ArbDBEditText) findViewById(R.id.editSpecialization);
			editClinicAddress = (ArbDBEditText) findViewById(R.id.editClinicAddress);
			editDoctorName = (ArbDBEditText) findViewById(R.id.editDoctorName);

			// Must run after all six lookups above, since it calls setText on each field.
			loadValues();
		} catch (Exception e) {
			// On any failure the error is logged and errorSettingClose closes the screen.
			ArbGlobal.addError("Acc330", e);
			errorSettingClose();
		}
	}
}
