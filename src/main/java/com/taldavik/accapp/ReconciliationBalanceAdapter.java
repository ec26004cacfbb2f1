/*
 * Loads all BalanceReconciliation records of one account into an array when it is constructed,
 * joined to their account and user names and ordered by date. Each record is drawn as a list row
 * with number, account, date, debit, credit, balance, notes and user. The constructor also
 * installs the ListView's item-click handler. Tapping a new row stores it in selectRow and redraws
 * the list; tapping the selected row again opens a confirmation whose OK deletes that record by
 * GUID and asks the activity to reload, which builds a fresh adapter. selectRow is shared by the
 * click handler, getView and deleteRowMaster.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class ReconciliationBalanceAdapter extends BaseAdapter {
    /**
     * One loaded record. number is its 1-based position in date order and is shown as the row's
     * sequence label.
     */
    public static class TListRow {
    	public int number = 0;
    	public String guid = "00000000-0000-0000-0000-000000000000";
    	public String accName = "";
    	public String accCode = "";
    	public String accGUID = "";
    	public String date = "";
    	public double debit = 0;
    	public double credit = 0;
    	public String notes = "";
    	public String user = "";
    }
    
    /**
     * View holder kept in each row view's tag, so recycled rows skip the findViewById lookups. The
     * two setters apply one color to all eight text views at once.
     */
    private class LayoutView {
        TextView textNumber;
        TextView textName;
        TextView textDate;
        TextView textDebit;
        TextView textCredit;
        TextView textBalance;
        TextView textNotes;
        TextView textUser;
        LinearLayout layoutName;
        LinearLayout layoutDate;
        LinearLayout layoutDebit;
        LinearLayout layoutCredit;
        LinearLayout layoutBalance;
        LinearLayout layoutNotes;
        LinearLayout layoutUser;
        
        public void setTextColor(int color) {
        	textNumber.setTextColor(color);
        	textName.setTextColor(color);
        	textDate.setTextColor(color);
        	textDebit.setTextColor(color);
        	textCredit.setTextColor(color);
        	textBalance.setTextColor(color);
        	textNotes.setTextColor(color);
        	textUser.setTextColor(color);
        }
        
        public void setBackgroundColor(int color) {
        	textNumber.setBackgroundColor(color);
        	textName.setBackgroundColor(color);
        	textDate.setBackgroundColor(color);
        	textDebit.setBackgroundColor(color);
        	textCredit.setBackgroundColor(color);
        	textBalance.setBackgroundColor(color);
        	textNotes.setBackgroundColor(color);
        	textUser.setBackgroundColor(color);
        }        
    }
    
	/**
	 * Index of the highlighted row, or -1 for none. The click handler sets it, getView compares
	 * against it and deleteRowMaster uses it as the index into rows.
	 */
	public int selectRow = -1;
	/**
	 * Number of entries in rows, taken from the cursor's row count; getCount returns it, and it
	 * stays 0 if the query throws before counting.
	 */
	public int rowCount = 0;
	public int selectColor = -1; 
	public int rowColor = 0;
	
	/**
	 * Filled once in the constructor and left null if the query fails.
	 */
	public ReconciliationBalanceAdapter.TListRow rows[] = null;
	public ListView list;
    private ReconciliationBalance act;
    
    public ReconciliationBalanceAdapter(ReconciliationBalance act, ListView list, String accountGUID, String date) { 
    	int iRow = -1;
    	selectRow = -1;

    	try {    		
    		this.list = list;
    		this.act = act;
    		// The highlight and alternate-row colors are read once here, so a later change to them
    		// shows only in a newly built adapter.
    		selectColor = Global.getRowSelectColor();
    		rowColor = Global.getRowDefaultColor();

			// Account and user names come from the column named by Global.getFieldName() and are
			// aliased, so the cursor reads them under fixed names.
			String sql = " select BalanceReconciliation.GUID, BalanceReconciliation.Date, BalanceReconciliation.Debit, BalanceReconciliation.Credit, BalanceReconciliation.Notes," +
		    " BalanceReconciliation.AccountGUID, BalanceReconciliation.UserGUID," +
		    " Accounts.Code as AccountCode, Users.Code as UserCode, Accounts." + Global.getFieldName() + " as AccountName, Users." + Global.getFieldName() + " as UserName" +
   			" from BalanceReconciliation ";
			// The inner joins drop any reconciliation whose account or user has no matching row.
			sql += " inner join Accounts on Accounts.GUID = BalanceReconciliation.AccountGUID ";
			sql += " inner join Users on Users.GUID = BalanceReconciliation.UserGUID ";

			sql += " where BalanceReconciliation.AccountGUID = " + quoteStr(accountGUID);
			
			sql += " order by BalanceReconciliation.Date";
				   		
    		ArbDbCursor cursor = null;
	        try {
	        	cursor = Global.con().rawQuery(sql);
	           		
	        	// The array is sized from the cursor count before reading. Because iRow starts at
	        	// -1 and is pre-incremented, the loop fills rows[0] onward.
	        	rowCount = cursor.getCountRow();

	        	rows = new ReconciliationBalanceAdapter.TListRow[rowCount];

	        	cursor.moveToFirst();
	        	while (!cursor.isAfterLast()) {   	        		
	    			rows[++iRow] = new ReconciliationBalanceAdapter.TListRow();

	    			rows[iRow].number = iRow + 1;
	    			rows[iRow].guid = cursor.getGuid("GUID");
	    			
	    			rows[iRow].accGUID = cursor.getGuid("AccountGUID");
	    			rows[iRow].accCode = cursor.getStr("AccountCode");
	    			rows[iRow].accName = cursor.getStr("AccountName");
	    			
	    			rows[iRow].date = cursor.getDate("Date");
	    			rows[iRow].debit = cursor.getDouble("Debit");
	    			rows[iRow].credit = cursor.getDouble("Credit");
	    			rows[iRow].notes = cursor.getStr("Notes");
	    			rows[iRow].user = cursor.getStr("UserName");
					
					cursor.moveToNext();
				}

    			Global.addMes("rowCount: " + Integer.toString(rowCount));
	        } finally {
				if(cursor != null) cursor.close();
	        }
	        
	        // First click selects a row, a second click on the same row asks to delete it
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   	// A different row becomes selected and the list redraws; the already selected row
			   	// brings up the delete prompt. For example, tapping row 3 and then row 3 again
			   	// asks to delete the record in row 3.
			   	public void onItemClick(AdapterView<?> parent, View view, final int iRow, long id) {
			   		if(selectRow != iRow) {
			   			selectRow = iRow;
			   			refresh();
			   		} else {
			   			clickDeleteRow();
			   		}
			   	}
	        });
	        
    	} catch (Exception e) {
       		Global.addError("Acc808", e);
    	}
    }
    
    public void clickDeleteRow() {
    	try {
			// The prompt is not cancelable, so it closes through OK or Cancel. OK runs
			// deleteRowMaster for selectRow.
			AlertDialog.Builder builder = new AlertDialog.Builder(act);  
			builder.setMessage(act.getLang(R.string.meg_delete_record));
        	builder.setCancelable(false);
        	builder.setPositiveButton(act.getLang(R.string.acc_ok), new OkOnClickListener());
        	builder.setNegativeButton(act.getLang(R.string.acc_cancel), new CancelOnClickListener());
        	AlertDialog alert = builder.create();  
        	alert.show();    		
    	} catch (Exception e) {
       		Global.addError("Acc809", e);
    	}
    }
    
    public void deleteRowMaster() {
    	try {
   			// Deletes by the GUID of the selected record. The prompt is reached only by tapping
   			// the row already held in selectRow.
   			String sql = " delete from BalanceReconciliation where GUID = " + quoteStr(rows[selectRow].guid);
   			Global.con().execSQL(sql);
   			
   			// Reloads through the activity, which replaces this adapter with a newly queried one,
   			// so the selection goes back to none.
   			act.execute();
    	} catch (Exception e) {
       		Global.addError("Acc810", e);
    	}
    }
    
    /**
     * Same quoting as in the activity: the value is wrapped in single quotes and embedded quotes
     * are doubled.
     */
    private static String quoteStr(String value) {
    	return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
    
    private class OkOnClickListener implements DialogInterface.OnClickListener {
	   	public void onClick(DialogInterface dialog, int i) {
	   		deleteRowMaster();
	   	}
    }
 
    private class CancelOnClickListener implements DialogInterface.OnClickListener {
	   	public void onClick(DialogInterface dialog, int i) {
	   		dialog.cancel();
	   	}
    }	
    
	public int getCount() {
		return rowCount;
	}

	/**
	 * Returns the position itself, boxed, not the TListRow at that position.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutView holder;
		View row = convertView;
		
		try {   
			LayoutInflater inflater = act.getLayoutInflater();
		   	
			// Views are inflated and looked up only for a new row view; a recycled convertView
			// already carries its holder in the tag.
			if (convertView == null) {
				holder = new LayoutView();
				
		    	row = inflater.inflate(R.layout.box_reconciliation_balance, null);
		    	holder.textNumber = (TextView) row.findViewById(R.id.textNumber);
		    	Global.setSizeTextView(holder.textNumber);
		    	holder.textName = (TextView) row.findViewById(R.id.textName);
		    	Global.setSizeTextView(holder.textName);
		    	holder.textDate = (TextView) row.findViewById(R.id.textDate);
		    	Global.setSizeTextView(holder.textDate);
		    	holder.textDebit = (TextView) row.findViewById(R.id.textDebit);
		    	Global.setSizeTextView(holder.textDebit);
		    	holder.textCredit = (TextView) row.findViewById(R.id.textCredit);
		    	Global.setSizeTextView(holder.textCredit);
		    	holder.textBalance = (TextView) row.findViewById(R.id.textBalance);
		    	Global.setSizeTextView(holder.textBalance);
		    	holder.textNotes = (TextView) row.findViewById(R.id.textNotes);
		    	Global.setSizeTextView(holder.textNotes);
		    	holder.textUser = (TextView) row.findViewById(R.id.textUser);
		    	Global.setSizeTextView(holder.textUser);
		    	
				row.setTag(holder);
			} else {
				holder = (LayoutView) row.getTag();
			}

			// An empty slot is drawn blank with default colors, so a recycled view shows no stale
			// data.
			if(rows[position] != null) {   		
		    	holder.textNumber.setText(Integer.toString(rows[position].number));
		    	if(Setting.isShowCode) holder.textName.setText(rows[position].accCode + "- " + rows[position].accName);
		    	else holder.textName.setText(rows[position].accName);
		    	holder.textDate.setText(rows[position].date);   	        		
		    	holder.textDebit.setText(ArbDbFormat.price(rows[position].debit));
		    	holder.textCredit.setText(ArbDbFormat.price(rows[position].credit));
		    	// The balance shown for each record is debit minus credit; for example, 300 and
		    	// 120 show 180.
		    	holder.textBalance.setText(ArbDbFormat.price(rows[position].debit - rows[position].credit));
		    	holder.textNotes.setText(rows[position].notes);
		    	holder.textUser.setText(rows[position].user);
		    	
				// The text color depends on which amount is non-zero. Debit is checked first, so a
				// record with both amounts gets the debit color.
				if(rows[position].debit != 0) holder.setTextColor(-16738752);
				else if(rows[position].credit != 0) holder.setTextColor(-16777216);
				else holder.setTextColor(-65536);
		    	
		    	// Selection takes priority over striping. Unselected even positions get one fixed
		    	// background, and odd positions get rowColor.
		    	if(selectRow == position) {
		    		holder.setBackgroundColor(selectColor);
		    	} else if(position % 2 == 0) {
		    		holder.setBackgroundColor(-1);
		    	} else {
		    		holder.setBackgroundColor(rowColor);
		    	}
		   	} else {   	        	
		    	holder.textNumber.setText("");
		    	holder.textName.setText("");
		    	holder.textDate.setText("");
		    	holder.textDebit.setText("");
		    	holder.textCredit.setText("");
		    	holder.textBalance.setText("");
		    	holder.textNotes.setText("");
		    	holder.textUser.setText("");
		    	
		    	holder.setTextColor(-16777216);
		    	holder.setBackgroundColor(-1);
			}
		} catch (Exception e) {
			Global.addError("Acc980", e);
		}
		return row;
	}
	
	/**
	 * Posts notifyDataSetChanged to the UI thread, so refresh can be called from any thread.
	 * getView then redraws each row using the current selectRow.
	 */
	public void refresh() {
		try {
			act.runOnUiThread(new Runnable() {
				public void run() {
					try {
						notifyDataSetChanged();
					} catch (Exception e) {
						Global.addError("Acc345", e);
					}
				}
			});
		} catch (Exception e) {
			Global.addError("Acc218", e);
		}		
	}
}
