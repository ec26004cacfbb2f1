/*
 * Card for the Shifts table with no fields of its own: image, color and order features are off
 * before base loading, and startSetting just sets the title, table and openPower key.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbCardGeneral;

public class CardShifts extends ArbDbCardGeneral {
  @Override
  public void loadCreate() {
    isImageCard=false;
    isColorCard=false;
    isOrderCard=false;
    super.loadCreate();
  }

  @Override
  public void startSetting() {
    try {
      ((TextView)findViewById(R.id.textTitle)).setText(Global.getLang(R.string.work_shift_card));
      tableName="Shifts";
      openPower("card_work_shift",false,false);
      }
    catch (Exception ex) {
      Global.addError("Acc011",ex);
      }
    super.startSetting();
    }

}
