/*
 * Runs the clinic details screen: six text fields mirror inherited clinic values. onCreate assigns
 * the fields and calls setSettingComponent to fill them, and writeSettingComponent reads them back
 * with getStr after the superclass has written its own values. Setup failures are logged and the
 * screen is closed.
 */
package com.taldavik.accapp;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class SettingClinic extends Setting {
    private ArbDBEditText editClinicEmail;
    private ArbDBEditText editClinicMobile;
    private ArbDBEditText editClinicPhone;
    private ArbDBEditText editSpecialization;
    private ArbDBEditText editClinicAddress;
    private ArbDBEditText editDoctorName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_clinic);
        try {
            (findViewById(R.id.imageMenu)).setOnClickListener(new menu_click());
            TextView txtTitle = findViewById(R.id.textTitle);
            txtTitle.setText(R.string.clinic_setting);
            txtTitle.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
            txtTitle.setOnLongClickListener(new ArbDbStyleActivity.processor_click());
            Global.setLayoutLang(this, R.id.layout_main);
            Global.setColorLayout(this, R.id.layout_main, true);
            editClinicEmail = findViewById(R.id.editClinicEmail);
            editClinicMobile = findViewById(R.id.editClinicMobile);
            editClinicPhone = findViewById(R.id.editClinicPhone);
            editSpecialization = findViewById(R.id.editSpecialization);
            editClinicAddress = findViewById(R.id.editClinicAddress);
            editDoctorName = findViewById(R.id.editDoctorName);
            // The edit fields must be assigned above before setSettingComponent fills them.
            startSettingComponent();
            setSettingComponent();
        } catch (Exception ex) {
            Global.addError("Acc330", ex);
            // A failure during setup closes the screen instead of leaving empty fields.
            errorSettingClose();
        }
    }

    /**
     * Makes no layout changes, so every field stays visible.
     */
    private void startSettingComponent() {

    }

    /**
     * Copies the inherited clinic values into the fields; writeSettingComponent reverses this.
     */
    private void setSettingComponent() {
        editClinicEmail.setText(clinicEmail);
        editClinicMobile.setText(clinicMobile);
        editClinicPhone.setText(clinicPhone);
        editSpecialization.setText(specialization);
        editClinicAddress.setText(clinicAddress);
        editDoctorName.setText(doctorName);
    }

    @Override
    public void writeSettingComponent() {
        // Superclass values are written first. If a getStr call throws, the fields read before it
        // keep their new text.
        super.writeSettingComponent();
        try {
            clinicEmail = editClinicEmail.getStr();
            clinicMobile = editClinicMobile.getStr();
            clinicPhone = editClinicPhone.getStr();
            specialization = editSpecialization.getStr();
            clinicAddress = editClinicAddress.getStr();
            doctorName = editDoctorName.getStr();
        } catch (Exception ex) {
            Global.addError("Acc330", ex);
        }
    }

}
