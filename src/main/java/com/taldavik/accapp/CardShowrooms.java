/*
 * Card for the Showrooms table whose only extra field, ParentGUID, is chosen with a showroom
 * picker, so a showroom can point at another showroom. That field is declared in setStartFields,
 * filled by getRecordFiled on load, bound by addAndModifiedRowFiled on save and emptied in
 * clearRow.
 */
package com.taldavik.accapp;

import com.taldavik.acclib.ShowroomsEdit;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardShowrooms extends ArbDbCardGeneral {

  public ShowroomsEdit editParent;

  @Override
  public void loadCreate() {
    setContentView(R.layout.card_showrooms);
    startSetting();
    }

  @Override
  public void startSetting() {
    try {
      titleText=getLang(R.string.card_showrooms);
      tableName="Showrooms";
      // The array holds exactly one entry, filled at index 0 with Tables; adding another needs a
      // larger array.
      deleteTable=new ArbDbSearchActivity.DeleteTables[1];
      addDeleteTable(0,"Tables");
      openPower("card_showrooms",false,false);
      isOrderCard=true;
      isColorCard=true;
      editParent=(ShowroomsEdit)findViewById(R.id.editParent);
      editParent.execute(this);
      isEnableRefreshData=true;
      }
    catch (Exception ex) {
      Global.addError("Acc189",ex);
      }
    // Runs even when the setup above fails, so editParent may stay null; the later overrides then
    // log that in their own try blocks.
    super.startSetting();
    }

  @Override
  public void setStartFields() {
    try {
      addField("ParentGUID",TTypeField.Guid);
      }
    catch (Exception ex) {
      Global.addError("Acc540",ex);
      }
    }

  @Override
  public void clearRow(boolean b) {
    super.clearRow(b);
    try {
      editParent.clear();
      }
    catch (Exception ex) {
      Global.addError("Acc183",ex);
      }
    }

  @Override
  public void getRecordFiled(ArbDbCursor arbDbCursor) {
    try {
      editParent.setGUID(arbDbCursor.getGuid("ParentGUID"));
      }
    catch (Exception ex) {
      Global.addError("Acc1058",ex);
      }
    }

  @Override
  public int addAndModifiedRowFiled(ArbDbStatement arbDbStatement,int i) {
    try {
      // Binds a single GUID after the base fields, so the returned index is the entry value plus
      // one.
      arbDbStatement.bindGuid(++i,editParent.getGUID());
      }
    catch (Exception ex) {
      Global.addError("Acc584",ex);
      }
    return i;
    }

}
