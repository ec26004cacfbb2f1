/*
 * Card for the SalarySystems table with no fields of its own; image, color and order support are
 * switched off before the base loadCreate runs, and startSetting only sets title, table and
 * openPower key.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbCardGeneral;

public class CardSalarySystem extends ArbDbCardGeneral {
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
      ((TextView)findViewById(R.id.textTitle)).setText(Global.getLang(R.string.calculating_salary_system));
      tableName="SalarySystems";
      openPower("card_salary_system",false,false);
      }
    catch (Exception ex) {
      Global.addError("Acc011",ex);
      }
    super.startSetting();
    }

}
