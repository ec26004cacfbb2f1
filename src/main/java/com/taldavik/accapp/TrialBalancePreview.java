/*
 * Builds the rows of a trial balance preview from the period totals that the base report loads
 * into the adapter. reloadExtras reads the display flags and account GUID. endReloadAdapter then
 * loads the opening totals through sql2 and lays out the account tree. It adds period and opening
 * amounts to each account row and to its parent rows, nets each debit/credit pair, filters rows by
 * the flags and writes the result back into adapter.Row with formatting and colors. accountRows,
 * balanceRows and the flag fields are shared between these steps, so setSql2 must run before the
 * opening amounts are applied.
 */
package com.taldavik.accapp;

import android.graphics.Color;

import com.dalvevex.arbdatabase.ArbDbAccounts;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

public class TrialBalancePreview extends ReportPreview {

	
	/**
	 * Reads the options passed by the launching screen; if reading fails the error is logged and
	 * the flags keep their false defaults.
	 */
	@Override
	public void reloadExtras(){
		super.reloadExtras();
		
		
		try{
			isChilAaccounts = getIntent().getExtras().getBoolean("isChilAaccounts");
			isMainAccounts  = getIntent().getExtras().getBoolean("isMainAccounts");
			isEmptyAccounts = getIntent().getExtras().getBoolean("isEmptyAccounts");
			accountGUID = getIntent().getExtras().getString("AccountGUID");
		}catch(Exception ex){
			Global.addError("Acc493", ex);
		}
	}
	
	
	
	/**
	 * Working grid indexed [column][tree row]: 0 name, 1–2 opening pair, 3–4 period pair, 5–6
	 * closing pair, 7 account GUID.
	 */
	private String[][] accountRows;
	/**
	 * Runs sql2 and copies the result column-major into balanceRows, so balanceRows[c][r] is
	 * column c of row r. With the query built by the report, column 0 is the account GUID and
	 * columns 1 and 2 are the two opening sums. Values are read by column name, and the cursor is
	 * closed even when reading throws.
	 */
	private void setSql2() {
		ArbDbCursor cursor = null;
		try {
			try {
				cursor  = Global.con().rawQuery(sql2);
				int columnCount = cursor.getColumnCount();
				String columns[] = new String[columnCount];
				for (int iCount = 0; iCount <columnCount;iCount++) {
					columns[iCount] = cursor.getColumnName(iCount);
				}		
				int rowCount = cursor.getCountRow();
				balanceRows = new String[columnCount][rowCount];
				cursor.moveToFirst();		
				int i = -1;
				while (cursor.isAfterLast() == false) {
					i++;
					for (int j = 0;j<columnCount;j++){
						balanceRows[j][i] = cursor.getStr(columns[j]);
					}
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch(Exception ex) {
			Global.addError("Acc027", ex);
		}			
	}
	
	/**
	 * Per tree row: whether the account is a parent, and its level, which the upward walk uses to
	 * find ancestors.
	 */
	private boolean isParentAccount[];
	private String parentGuid[];
	private int levelParent[];
	private String balanceRows[][];
	@Override
	public void endReloadAdapter(PreviewAdapter adapter) {
		super.endReloadAdapter(adapter); 
		
		try{
			setSql2();
			
			int rowDefaultColor = Global.getRowDefaultColor();
			
			
			// Fixed capacity of 10000 tree rows, with the column count taken from the adapter.
			// Every cell starts as an empty string so later equals calls and conversions never
			// meet null on rows the tree does not fill.
			accountRows = new String[adapter.Row.length][10000];		
			isParentAccount = new boolean[10000];
			parentGuid = new String[10000];
			levelParent = new int[10000];
			for (int i = 0;i<accountRows[1].length;i++) {
				for (int j = 0;j<accountRows.length;j++) {
					accountRows[j][i]    = "";
					isParentAccount[i] = false;
					parentGuid[i]      = "";
					levelParent[i]     = 0;
				}	
			}
			
					
			ArbDbAccounts accounts = new ArbDbAccounts();
			// Picks the tree loader by comparing the requested GUID with the all-zero GUID; either
			// call fills accounts.accTree.
			if (accountGUID.equals("00000000-0000-0000-0000-000000000000")){
				accounts.getTreeAcccount(accountGUID, 0);
			}else {
				accounts.getTreeAcccountMaster(accountGUID, 0);
			}
			

			ArbDbClass.AccTree tree[] = accounts.accTree;
			int length = -1;			
			ArbDbClass.AccTree accTree = null;
			// Compacts the non-null tree entries into indices 0..length, so length ends as the
			// last used row index (-1 when the tree is empty). Names use the Latin form when that
			// setting is on and a Latin name exists.
			for (int i = 0;i<tree.length;i++) {
				accTree = tree[i];
				if (accTree != null) {
					length++;	
					if (Setting.isUseLatinName && !accTree.latin.equals("")) {
						accountRows[0][length] = accTree.code + "-" + accTree.latin;
					}else {
						accountRows[0][length] = accTree.code + "-" + accTree.name;
					}
					accountRows[7][length] = accTree.guid;
					isParentAccount[length]= accTree.isParent;
					levelParent[length]    = accTree.levelParent;
				}
			}
			int AccNum;
			double debit;
			double credit;
			boolean find;
			int parentLevel;
			int previous;
			for (int i = 0;i<adapter.Row[0].length;i++) {
				// every tree row with the same GUID receives the period amounts
				for (int j = 0;j<=length;j++) {
					if (accountRows[7][j].equals(adapter.Row[7][i])){
						AccNum = j;
						debit = ArbConvert.StrToDouble(adapter.Row[3][i]);
						credit = ArbConvert.StrToDouble(adapter.Row[4][i]);
						// Only the net of the pair is stored on the account row: with Row[3]=100
						// and Row[4]=40, column 4 gains 60 and column 3 is untouched.
						if (debit > credit) {
							accountRows[4][AccNum] = Double.toString((debit - credit) + ArbConvert.StrToDouble(accountRows[4][AccNum]));
						}else {
							accountRows[3][AccNum] = Double.toString((credit - debit) + ArbConvert.StrToDouble(accountRows[3][AccNum]));
						}
						
						// add the amounts to the parent accounts above, level by level
						find = false;
						// Walks upward through earlier rows, relying on parents preceding their
						// children in tree order. The sought level starts at the account's level
						// minus one; each parent row at that level gets the raw pair and the level
						// drops by one. For an account at level 3, parents at levels 2 and 1 are
						// updated, and the walk stops when the level reaches 0. At level 0 the
						// sought level is -1, so the first parent met above sets it.
						parentLevel = levelParent[AccNum] - 1;
						previous = AccNum - 1;
						while (previous >= 0 && find == false) {
							if (isParentAccount[previous]) {
								if (parentLevel == -1 || levelParent[previous] == parentLevel ) {
									if (parentLevel == -1) {
										parentLevel = levelParent[previous];
									}
									// Parents receive both raw sums: in the example above, column
									// 3 gains 40 and column 4 gains 100. The netting pass later
									// reduces them to one side.
									accountRows[3][previous] = Double.toString(credit + ArbConvert.StrToDouble(accountRows[3][previous]));
									accountRows[4][previous] = Double.toString(debit + ArbConvert.StrToDouble(accountRows[4][previous]));
									parentLevel = parentLevel - 1;
									if (parentLevel == 0) {
										find = true;
									}
								}
							}
							previous--;
						}									
					}
				}
			}					
			
			
			
			// Same accumulation for the opening amounts from balanceRows, writing into columns 1
			// and 2 instead of 3 and 4, with the same upward walk to the parents.
			for (int k = 0;k<balanceRows[0].length;k++) {
				for (int j = 0;j<=length;j++) {
					if (accountRows[7][j].equals(balanceRows[0][k])){
						AccNum = j;
						debit = ArbConvert.StrToDouble(balanceRows[1][k]);
						credit = ArbConvert.StrToDouble(balanceRows[2][k]);
						if (debit > credit) {
							accountRows[2][AccNum] = Double.toString((debit - credit) + ArbConvert.StrToDouble(accountRows[2][AccNum]));
						}else {
							accountRows[1][AccNum] = Double.toString((credit - debit) + ArbConvert.StrToDouble(accountRows[1][AccNum]));
						}								

						find = false;
						parentLevel = levelParent[AccNum] - 1;
						previous = AccNum - 1;
						while (previous >= 0 && find == false) {
							if (isParentAccount[previous]) {
								if (parentLevel == -1 || levelParent[previous] == parentLevel ) {
									if (parentLevel == -1) {
										parentLevel = levelParent[previous];
									}
									accountRows[1][previous] = Double.toString(credit + ArbConvert.StrToDouble(accountRows[1][previous]));
									accountRows[2][previous] = Double.toString(debit + ArbConvert.StrToDouble(accountRows[2][previous]));								
									parentLevel = parentLevel - 1;
									if (parentLevel == 0) {
										find = true;
									}
								}
							}
							previous--;
						}	
					}					
				}
			}
			
			// Nets each pair so one side holds the difference and the other is emptied; a tie puts
			// the zero difference in the second column. The closing pair is the sum of the netted
			// opening and period sides, netted again. Opening column 1 = 50 and period column 4 =
			// 30 give closing 50 and 30, which becomes column 5 = 20.
			for (int i = 0;i<=length;i++) {
				debit = ArbConvert.StrToDouble(accountRows[1][i]); 
				credit = ArbConvert.StrToDouble(accountRows[2][i]);
				
				if (debit > credit) {
					accountRows[1][i] = Double.toString(debit - credit);
					accountRows[2][i] = "";
				}else {
					accountRows[1][i] = "";
					accountRows[2][i] = Double.toString(credit - debit);
				}
				debit = ArbConvert.StrToDouble(accountRows[3][i]); 
				credit = ArbConvert.StrToDouble(accountRows[4][i]);
				if (debit > credit) {
					accountRows[3][i] = Double.toString(debit - credit);
					accountRows[4][i] = "";
				}else {
					accountRows[3][i] = "";
					accountRows[4][i] = Double.toString(credit - debit);
				}
				accountRows[5][i] = Double.toString(
						ArbConvert.StrToDouble(accountRows[1][i]) + ArbConvert.StrToDouble(accountRows[3][i])
					);
				accountRows[6][i] = Double.toString(
						ArbConvert.StrToDouble(accountRows[2][i]) + ArbConvert.StrToDouble(accountRows[4][i])
					);
				debit = ArbConvert.StrToDouble(accountRows[5][i]);
				credit = ArbConvert.StrToDouble(accountRows[6][i]);
				if (debit > credit) {
					accountRows[5][i] = Double.toString(debit - credit);
					accountRows[6][i] = "";
				}else {
					accountRows[5][i] = "";
					accountRows[6][i] = Double.toString(credit - debit);
				}
			}						
			
			
			
					        
			// Sized for every tree row and filled from index 0 with only the rows that pass the
			// filters, so visibleIndex ends as the last kept index.
			visibleRows = new String[accountRows.length][length + 1];
			isParentVisible = new boolean[length + 1];
			
			int visibleIndex = -1;
			for (int i = 0;i<visibleRows[1].length;i++) {
				debit  = ArbConvert.StrToDouble(accountRows[5][i]);
				credit = ArbConvert.StrToDouble(accountRows[6][i]);
				
				// A row is kept when empty accounts are allowed or its closing pair is nonzero,
				// and then only if its kind is selected: parents need isMainAccounts, other
				// accounts need isChilAaccounts.
				if (isEmptyAccounts	|| (debit    != 0.0D || 
										credit   != 0.0D)) {
					if ((isParentAccount[i]     && isMainAccounts)
							||
							(isParentAccount[i] == false && isChilAaccounts )) {						
						visibleIndex++;
						for (int j = 0;j<visibleRows.length;j++) {
							visibleRows[j][visibleIndex] = accountRows[j][i];
						}
						isParentVisible[visibleIndex] = isParentAccount[i];			
					}					 
				}
			}				
			
			// Replaces the adapter's query rows with the filtered tree rows, keeping the same
			// column count; setRowCount follows so the adapter's count matches the new rows.
			adapter.Row = new String[accountRows.length][visibleIndex + 1];
			for (int i = 0; i< adapter.Row[1].length;i++) {			
				for (int j = 0;j<adapter.Row.length;j++) {
					adapter.Row[j][i] = visibleRows[j][i];
				}
			}			
			adapter.setRowCount(adapter.Row[1].length);			
			// Formats the six amount columns and sets each row's source account; only non-parent
			// rows also get a reconciliation GUID.
			for (int i = 0; i < adapter.Row[1].length;i++) {
				 adapter.Row[1][i] = ArbDbFormat.price(adapter.Row[1][i]);
				 adapter.Row[2][i] = ArbDbFormat.price(adapter.Row[2][i]);
				 adapter.Row[3][i] = ArbDbFormat.price(adapter.Row[3][i]);
				 adapter.Row[4][i] = ArbDbFormat.price(adapter.Row[4][i]);
				 adapter.Row[5][i] = ArbDbFormat.price(adapter.Row[5][i]);
				 adapter.Row[6][i] = ArbDbFormat.price(adapter.Row[6][i]);
				 adapter.sourcePreview[i].accountGUID = adapter.Row[7][i];
				 
				 if (isParentVisible[i] == false)
					 adapter.sourcePreview[i].reconciliationGUID = adapter.Row[7][i];				 
			}  
			


			// Parent rows get the default row background and a fixed text color; other rows get
			// background -2 and black text.
			for (int i = 0; i < adapter.Row[1].length;i++) {				
				adapter.color[i] = -1;
				if (isParentVisible[i]) {
					adapter.background[i] = rowDefaultColor;	
					adapter.color[i] = -16744447;
				}
				else {
					adapter.background[i] = -2;
					adapter.color[i] = Color.BLACK;
				}
			}
					  

			 
		}catch(Exception ex){
			Global.addError("Acc1067", ex);
		}
		
	}	
	private boolean[] isParentVisible;
	private String visibleRows[][];
	/**
	 * Display options set in reloadExtras. When isMainAccounts and isChilAaccounts are both false,
	 * no row passes the filter.
	 */
	private boolean isChilAaccounts = false;
	private boolean isMainAccounts  = false;
	private boolean isEmptyAccounts = false;
	private String accountGUID;
	/**
	 * Names for the column positions shared by accountRows, visibleRows and adapter.Row.
	 */
	private final int accID             = 0;
	private final int previousDebitID   = 1;
	private final int previousCreditID  = 2;
	private final int debitID           = 3;
	private final int creditID          = 4;
	private final int lastDebitID       = 5;
	private final int lastCreditID      = 6;
	private final int guidID            = 7;
}
