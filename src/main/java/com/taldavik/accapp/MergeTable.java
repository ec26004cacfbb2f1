/*
 * Shows a dialog where the user picks two tables, then merges the open bill of the second table
 * into the open bill of the first. The constructor builds the dialog and wires the OK and Cancel
 * buttons to one shared click listener, which calls mergeOK for OK. mergeOK reads the two chosen
 * table GUIDs and runs the database work on a background thread behind a wait spinner. It then
 * passes the surviving bill's GUID back to the activity on the UI thread.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;

import com.taldavik.acclib.TablesEdit;
import com.dalvevex.arbdatabase.ArbDbDialog;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class MergeTable {
	private TablesEdit editTables1;
	private TablesEdit editTables2;
	private PosTouchBase act;
	private ArbDbDialog dialog;
	
	public MergeTable(PosTouchBase act, String tableGUID){
		try{
			
			this.act = act;
			
			if(this.dialog != null && this.dialog.isShowing()){
				return;
			}
			dialog = new ArbDbDialog(this.act, R.layout.merge_table, R.string.merging_tables);
			dialog.gravityTextView(R.id.layoutTexts);
			
			editTables1 = (TablesEdit)dialog.findViewById(R.id.editTables1);
			editTables1.executeMarg(act);
			editTables1.setGUID(tableGUID);
			
			editTables2 = (TablesEdit)dialog.findViewById(R.id.editTables2);
			editTables2.executeMarg(act);
			
			Button buttonOK = (Button)dialog.findViewById(R.id.buttonOK);
			// Tag 1 marks OK and tag 0 marks Cancel; row_clicker reads the tag back to choose the
			// action.
			buttonOK.setTag(1);
			buttonOK.setOnClickListener(new row_clicker());
			
			Button buttonCancel = (Button)dialog.findViewById(R.id.buttonCancel);
			buttonCancel.setTag(0);
			buttonCancel.setOnClickListener(new row_clicker());
			
			dialog.setCanceledOnTouchOutside(false);
			
			dialog.show();
		}catch(Exception e){
			Global.addError("Acc707", e);
		}
	}

	private class row_clicker implements View.OnClickListener {
	    public void onClick(final View v) {
	    	try{
			    // Any tag other than 1 just dismisses the dialog.
			    if((Integer)v.getTag() == 1){
			    	mergeOK();
			    }else{
			    	dialog.dismiss();
			    }
	    	}catch(Exception e){
		    	Global.addError("Acc769", e);
		    }
	   }
	  }
	
	public void mergeOK(){
		
		final String table1GUID = editTables1.getGUID();
		final String table2GUID = editTables2.getGUID();
		final String notes = Global.getLang(R.string.merging_tables) + ": " + editTables1.getText();
		final ProgressDialog dialogWait = ProgressDialog.show(act, "", 
				Global.getLang(R.string.print_please_wait), true);
		new Thread() {
			@Override
			public void run() {
				try{
					// The two tables must differ; if either GUID equals the zero GUID or both are
					// the same, a message is shown and nothing is merged.
					if(table1GUID.equals("00000000-0000-0000-0000-000000000000") || table2GUID.equals("00000000-0000-0000-0000-000000000000") || table1GUID.equals(table2GUID)){
						Global.showMes(R.string.meg_please_sure_table);
						return;
					}
					
					String whereTmp = "StateBill = " + Integer.toString(0) + " and TableGUID = '" + table1GUID + "'";
					// Looks up each table's Pos row with StateBill 0; posGUID1 becomes the target
					// bill and posGUID2 the source bill.
					final String posGUID1 = Global.con().getValueGuid("Pos", "GUID", whereTmp);
					whereTmp = "StateBill = " + Integer.toString(0) + " and TableGUID = '" + table2GUID + "'";
					final String posGUID2 = Global.con().getValueGuid("Pos", "GUID", whereTmp);
					if(posGUID1.equals("00000000-0000-0000-0000-000000000000") || posGUID2.equals("00000000-0000-0000-0000-000000000000")){
						Global.showMes(R.string.meg_error_saving);
						return;
					}
					
					//PosItems
					String query = "update PosItems set ParentGUID = '" + posGUID1
							+ "' where ParentGUID = '" + posGUID2 + "'";
					// Moves every item of the second bill onto the first, so the items survive
					// when the second bill is emptied below.
					Global.con().execSQL(query);
					
					//Pos
					query = " update Pos set " 
								+ " TotalMats=0, "
	  							+ " Total=0, "
								+ " TotalFinal=0, "
								+ " TotalNet=0, "
								+ " Disc=0, "
								+ " DiscCelsius=0, "
								+ " Extra=0, "
								+ " ExtraCelsius=0, "
								+ " Tax=0, "
								+ " TaxCelsius=0, "
								+ " Payment=0, "
								+ " PayCash=0, "
								+ " PayBank=0, "
	    						+ " StateBill= ?, "
								+ " Notes = ?,"
								+ " DeviceSave = ?,"
								+ " ModifiedDate = ?,"
								+ " UserGUID = ? "
								+ " where GUID = ? ";
					// Zeroes all totals of the second bill and sets its state to 3, with a note
					// naming the first table; the pre-incremented index binds placeholders 1
					// through 6 in query order.
					ArbDbStatement stmt = Global.con().compileStatement(query);
					int index = 0;
	    			stmt.bindInt(++index, 3);
	    			stmt.bindStr(++index, notes);
	    			stmt.bindInt(++index, Global.getDeviceSave());
	    			stmt.bindDateTime(++index, Global.getDateTimeNow());
	    			stmt.bindGuid(++index, Global.userGUID);
	    			
	    			stmt.bindGuid(++index, posGUID2);
	    			stmt.executeUpdate();
	    			// Activity updates must run on the main thread, so the merged bill is reported
	    			// through runOnUiThread.
	    			act.runOnUiThread(new Runnable() {
	    	    		@Override
	    				public void run() {
	    					act.setAfterMergeTable(posGUID1);
	    	    		}
	    	    	});
					
					dialog.dismiss();
				}catch(Exception e){
					Global.addError("Acc714", e);
				}finally{
					// The spinner is closed on every path, including the early returns and errors.
					dialogWait.dismiss();
				}
			}
		}.start();
	}

}
