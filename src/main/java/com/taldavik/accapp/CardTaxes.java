/*
 * Edits a row of the Taxes table: a Price value and a Type picked with two radio buttons, which
 * getType encodes. A button writes the card's current record GUID into TaxGUID on Materials rows.
 * clearRow hides layoutChangeTax for a new row and getRecordFiled shows it again once a stored
 * record is loaded.
 */
package com.taldavik.accapp;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardTaxes extends ArbDbCardGeneral {

  private ArbDBEditText editPrice;
  private RadioButton radioPriceIncludeTax,radioPriceNotIncludeTax;

  @Override
  public void loadCreate() {
    setContentView(R.layout.card_taxes);
    startSetting();
    }

  @Override
  public void startSetting() {
    try {
      titleText=Global.getLang(R.string.card_taxes);
      tableName="Taxes";
      openPower("card_taxes",false,false);
      isOrderCard=true;
      deleteTable=new ArbDbSearchActivity.DeleteTables[1];
      // Materials is the single delete-table entry, registered with TaxGUID as its column.
      addDeleteTable(0,"Materials","TaxGUID");
      editPrice=(ArbDBEditText)findViewById(R.id.editPrice);
      radioPriceIncludeTax=(RadioButton)findViewById(R.id.radioPriceIncludeTax);
      radioPriceNotIncludeTax=(RadioButton)findViewById(R.id.radioPriceNotIncludeTax);
      ((Button)findViewById(R.id.buttontChangeTax)).setOnClickListener(new change_clicker());
      isEnableRefreshData=true;
      }
    catch (Exception ex) {
      Global.addError("Acc189",ex);
      }
    super.startSetting();
    }

  // assigns the current tax to every material
  private class change_clicker implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      try {
        Global.addMes(Integer.toString(colorCard));
        // currentGuid is read when the click happens, so the update follows whichever record the
        // card holds at that moment.
        String sql=" update Materials set  TaxGUID = '"+currentGuid+"' ";
        Global.con().execute(sql);
        }
      catch (Exception ex) {
        Global.addError("Acc643",ex);
        }
      }
    }

  @Override
  public void deforeSave() {
    super.deforeSave();
    }

  @Override
  public void setStartFields() {
    addField("Price",TTypeField.String);
    addField("Type",TTypeField.Int);
    }

  @Override
  public void clearRow(boolean b) {
    super.clearRow(b);
    try {
      editPrice.setText("");
      // A new row defaults to the price-includes-tax choice, which getType saves as 0.
      radioPriceIncludeTax.setChecked(true);
      radioPriceNotIncludeTax.setChecked(false);
      findViewById(R.id.layoutChangeTax).setVisibility(View.GONE);
      }
    catch (Exception ex) {
      Global.addError("Acc183",ex);
      }
    }

  @Override
  public void getRecordFiled(ArbDbCursor arbDbCursor) {
    try {
      // Price is read with getDouble, shown through setPrice and saved again with bindDouble.
      editPrice.setPrice(arbDbCursor.getDouble("Price"));
      int Type=arbDbCursor.getInt("Type");
      // A stored Type other than 0 or 1 leaves both radios unchecked, and getType then reports 1:
      // Type 2 loads with neither checked and is saved back as 1.
      radioPriceIncludeTax.setChecked(Type==0);
      radioPriceNotIncludeTax.setChecked(Type==1);
      findViewById(R.id.layoutChangeTax).setVisibility(View.VISIBLE);
      }
    catch (Exception ex) {
      Global.addError("Acc1049",ex);
      }
    }

  @Override
  public int addAndModifiedRowFiled(ArbDbStatement arbDbStatement,int i) {
    try {
      arbDbStatement.bindDouble(++i,editPrice.getDouble());
      // Type is taken from the radio state, so a save writes only 0 or 1.
      arbDbStatement.bindInt(++i,getType());
      }
    catch (Exception ex) {
      Global.addError("Acc586",ex);
      }
    return i;
    }

  // 0: price includes tax, 1: price excludes tax
  public int getType() {
    return radioPriceIncludeTax.isChecked() ? 0 : 1;
    }

}
