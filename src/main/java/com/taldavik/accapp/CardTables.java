/*
 * Edits a row of the Tables table: a waiter picker for HostGUID, a showroom picker for
 * ShowroomGUID, a persons count and an IsMaterialOpen checkbox. Fields are declared in
 * setStartFields, read back by column name in getRecordFiled and bound in that same order by
 * addAndModifiedRowFiled. Pos is registered as the one delete-table entry, in an array sized for
 * exactly one.
 */
package com.taldavik.accapp;

import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.acclib.ShowroomsEdit;
import com.taldavik.acclib.WaitersEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardTables extends ArbDbCardGeneral {

  private WaitersEdit editHosts;
  private ShowroomsEdit editShowrooms;
  private ArbDBEditText editPersons;
  private CheckBox checkIsMaterialOpen;

  @Override
  public void loadCreate() {
    setContentView(R.layout.card_tables);
    startSetting();
    }

  @Override      
  public void startSetting() {
    try {
      ((TextView)findViewById(R.id.textTitle)).setText(getLang(R.string.card_tables));
      tableName="Tables";
      openPower("card_tables",false,false);
      isOrderCard=true;
      deleteTable=new ArbDbSearchActivity.DeleteTables[1];
      addDeleteTable(0,"Pos");
      editHosts=(WaitersEdit)findViewById(R.id.editHosts);
      // Each picker gets its caption view assigned before execute is called on it.
      editHosts.textViewID=(TextView)findViewById(R.id.textHosts);
      editHosts.execute(this);
      editShowrooms=(ShowroomsEdit)findViewById(R.id.editShowrooms);
      editShowrooms.textViewID=(TextView)findViewById(R.id.textShowrooms);
      editShowrooms.execute(this);
      editPersons=(ArbDBEditText)findViewById(R.id.editPersons);
      checkIsMaterialOpen=(CheckBox)findViewById(R.id.checkIsMaterialOpen);
      isEnableRefreshData=true;
      }
    catch (Exception ex) {
      Global.addError("Acc189",ex);
      }
    super.startSetting();
    }

  @Override
  public void setStartFields() {
    addField("HostGUID",TTypeField.Guid);
    addField("ShowroomGUID",TTypeField.Guid);
    // Persons travels as a number: getRecordFiled reads it with getInt and addAndModifiedRowFiled
    // binds it with bindInt.
    addField("Persons",TTypeField.String);
    addField("IsMaterialOpen",TTypeField.Boolean);
    }

  @Override
  public void clearRow(boolean b) {
    super.clearRow(b);
    try {
      editHosts.clear();
      editShowrooms.clear();
      editPersons.setText("");
      }
    catch (Exception ex) {
      Global.addError("Acc183",ex);
      }
    }

  @Override
  public void getRecordFiled(ArbDbCursor arbDbCursor) {
    try {
      // Values are fetched by column name, so cursor column order does not matter; a failure skips
      // the remaining ones and leaves them as they were.
      editHosts.setGUID(arbDbCursor.getGuid("HostGUID"));
      editShowrooms.setGUID(arbDbCursor.getGuid("ShowroomGUID"));
      editPersons.setInt(arbDbCursor.getInt("Persons"));
      checkIsMaterialOpen.setChecked(arbDbCursor.getBool("IsMaterialOpen"));
      }
    catch (Exception ex) {
      Global.addError("Acc1060",ex);
      }
    }

  @Override
  public int addAndModifiedRowFiled(ArbDbStatement arbDbStatement,int i) {
    try {
      // Four binds in setStartFields order; entering with i = 2 fills parameters 3 to 6 and
      // returns 6.
      arbDbStatement.bindGuid(++i,editHosts.getGUID());
      arbDbStatement.bindGuid(++i,editShowrooms.getGUID());
      arbDbStatement.bindInt(++i,editPersons.getInt());
      arbDbStatement.bindBool(++i,checkIsMaterialOpen.isChecked());
      }
    catch (Exception ex) {
      Global.addError("Acc585",ex);
      }
    return i;
    }

}
