/*
 * Card for the Stores table with one extra field, ParentGUID, chosen through a store picker;
 * unlike the Showrooms card it reads and binds that GUID as a plain string. The field passes
 * through setStartFields, getRecordFiled, addAndModifiedRowFiled and clearRow in turn.
 */
package com.taldavik.accapp;

import com.taldavik.acclib.StoresEdit;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardStores extends ArbDbCardGeneral {

  private StoresEdit editStores;

  @Override 
  public void loadCreate() {
    setContentView(R.layout.card_stores);
    startSetting();
    }

  @Override 
  public void startSetting() {
    try {
      titleText=Global.getLang(R.string.card_stores);
      tableName="Stores";
      // Two slots for the two entries below; Bills uses the two-argument form, while BillsPatterns
      // passes DefStoreGUID as its column.
      deleteTable=new ArbDbSearchActivity.DeleteTables[2];
      addDeleteTable(0,"Bills");
      addDeleteTable(1,"BillsPatterns","DefStoreGUID");
      openPower("card_stores",false,false);
      isOrderCard=true;
      editStores = (StoresEdit) findViewById(R.id.editStores);
      editStores.execute(this);
      isEnableRefreshData=true;
      }
    catch (Exception ex) {
      Global.addError("Acc189",ex);
      }
    super.startSetting();
    }

  @Override
  public void setStartFields() {
    addField("ParentGUID",TTypeField.Guid);
    }

  @Override
  public void clearRow(boolean b) {
    super.clearRow(b);
    try {
      editStores.clear();
      }
    catch (Exception ex) {
      Global.addError("Acc183",ex);
      }
    }

  @Override
  public void getRecordFiled(ArbDbCursor arbDbCursor) {
    try {
      editStores.setGUID(arbDbCursor.getStr(arbDbCursor.getColumnIndex("ParentGUID")));
      }
    catch (Exception ex) {
      Global.addError("Acc1059",ex);
      }
    }

  @Override
  public int addAndModifiedRowFiled(ArbDbStatement arbDbStatement,int i) {
    try {
      // Pre-increments i, so an entry value of 7 binds parameter 8 and returns 8.
      arbDbStatement.bindStr(++i, editStores.getGUID());
      }
    catch (Exception ex) {
      Global.addError("Acc584",ex);
      }
    return i;
    }

}
