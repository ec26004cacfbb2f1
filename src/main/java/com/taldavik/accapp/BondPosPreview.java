/*
 * Turns the rows of a POS bond report into a running ledger once the adapter has loaded. When the
 * "isPreviousBalance" extra is set, it reads the summed balance and VAT from the sql2 query. It
 * then adds them as an opening row by shifting every existing row one place. Next it walks the
 * rows in order, folding negative VAT into debit or credit, keeping a running balance, colouring
 * rows and copying each row's bond and account GUIDs into its source entry. Last, it writes the
 * debit, credit, VAT and balance totals to the footers.
 */
package com.taldavik.accapp;

import android.graphics.Color;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

public class BondPosPreview extends ReportPreview
{
	/**
	 * Column indexes into adapter.Row, which is indexed [column][row]. They must match the column
	 * order set up by BondPosReport.reloadColumn.
	 */
	private final int notesID = 1;
	private final int debitID = 2;
	private final int creditID = 3;
	private final int vatID = 4;
	private final int balanceID = 5;
	private final int posGUIDID = 8;
	private final int accGUIDID = 9;
	private final int isRecycleBinID = 10;
	
	@Override
	public void endReloadAdapter(PreviewAdapter adapter)
	{
		super.endReloadAdapter(adapter);
		
		try
		{
			if(getIntent().getExtras().getBoolean("isPreviousBalance"))
			{
				String[][] stmpRow;
				int i;
				int j;
				double previousBalance = Global.con().getDoubleSQL(sql2, "Balance", 0);
				double previousVAT = 0;
				ArbDbCursor cursor = null;
				try
				{
					try
					{
						cursor = Global.con().rawQuery(sql2);
						cursor.moveToFirst();
						if(!cursor.isAfterLast())
						{
							previousBalance = cursor.getDouble("Balance");
							previousVAT = cursor.getDouble("VAT");
						}
					}
					finally
					{
						if(cursor != null)
						{
							cursor.close();
						}
					}
				}
				catch(Exception ex)
				{
					Global.addError("Acc554", ex);
				}
				
				if(previousBalance != 0)
				{
					// A negative previous VAT pushes the balance further from zero by its size and
					// is then shown as positive. Balance 100 with VAT -5 becomes 105 and 5, and
					// balance -100 becomes -105.
					if(previousVAT < 0)
					{
						if(previousBalance < 0)
						{
							previousBalance += previousVAT;
						}
						else
						{
							previousBalance -= previousVAT;
						}
						previousVAT *= -1;
					}
					
					// Insert the previous balance as the first row
					stmpRow = new String[adapter.Row.length][adapter.Row[0].length + 1];
					
					// Every cell of the new first row starts empty. Only notes, one of debit or
					// credit, and VAT are filled in.
					for(j = 0; j < adapter.Row.length; j++)
					{
						stmpRow[j][0] = "";
					}
					
					stmpRow[notesID][0] = Global.getLang(R.string.previous_balance);
					if(previousBalance > 0)
					{
						stmpRow[debitID][0] = ArbDbFormat.price(previousBalance);
					}
					else
					{
						stmpRow[creditID][0] = ArbDbFormat.price(previousBalance * -1);
					}
					stmpRow[vatID][0] = ArbDbFormat.price(previousVAT);
					
					// Moves each existing row one index to the right so the opening row sits at
					// index 0.
					for(j = 0; j < adapter.Row[0].length; j++)
					{
						for(i = 0; i < adapter.Row.length; i++)
						{
							stmpRow[i][j + 1] = adapter.Row[i][j];
						}
					}
					adapter.Row = new String[stmpRow.length][stmpRow[0].length];
					for(j = 0; j < adapter.Row[0].length; j++)
					{
						for(i = 0; i < adapter.Row.length; i++)
						{
							adapter.Row[i][j] = stmpRow[i][j];
						}
					}
					// The row count grows by one to cover the added row.
					adapter.setRowCount(stmpRow[0].length);
				}
			}
			
			double totalBalance = 0;
			double totalDebt = 0;
			double totalCredit = 0;
			double totalVat = 0;
			
			double debt;
			double credit;
			double vatValue;
			double bal;
			
			for(int i = 0; i < adapter.Row[0].length; i++)
			{
				vatValue = ArbConvert.StrToDouble(adapter.Row[vatID][i]);
				debt = ArbConvert.StrToDouble(adapter.Row[debitID][i]);
				credit = ArbConvert.StrToDouble(adapter.Row[creditID][i]);
				// A negative VAT is taken off the debit or credit and kept as positive VAT, so
				// debit 100 with VAT -10 becomes debit 90 and VAT 10.
				if(debt > 0 && vatValue < 0)
				{
					debt += vatValue;
					vatValue *= -1;
				}
				if(credit > 0 && vatValue < 0)
				{
					credit += vatValue;
					vatValue *= -1;
				}
				
				// The running balance adds debit minus credit, then adds VAT on the debit side or
				// subtracts it when there is a credit. For the row above, 0 + 90 + 10 gives 100.
				bal = totalBalance + debt - credit;
				
				totalDebt += debt;
				totalVat += vatValue;
				totalCredit += credit;
				if(credit > 0)
				{
					bal -= vatValue;					
				}
				else
				{
					bal += vatValue;					
				}
				
				totalBalance = bal;
				adapter.Row[debitID][i] = ArbDbFormat.price(debt);
				adapter.Row[creditID][i] = ArbDbFormat.price(credit);
				adapter.Row[vatID][i] = ArbDbFormat.price(vatValue);
				adapter.Row[balanceID][i] = ArbDbFormat.price(totalBalance);
				
				// Each later check overrides the earlier one, so an empty balance decides the
				// background when several formatted cells come out empty.
				if(adapter.Row[debitID][i].equals(""))
				{
					adapter.background[i] = 0xffe6e6e6;
				}
				if(adapter.Row[creditID][i].equals(""))
				{
					adapter.background[i] = 0xfffffffe;
				}
				if(adapter.Row[balanceID][i].equals(""))
				{
					adapter.background[i] = 0xffcfe09b;
				}
				// Rows flagged as being in the recycle bin are drawn in red.
				if(adapter.Row[isRecycleBinID][i].equals("1"))
				{
					adapter.color[i] = Color.RED;
				}
				
				adapter.sourcePreview[i].posBondGUID = adapter.Row[posGUIDID][i];
				adapter.sourcePreview[i].accountGUID = adapter.Row[accGUIDID][i];
			}
			
			setFooter(0, getLang(R.string.total_debtor) + ": " + ArbDbFormat.price(totalDebt, true));
			setFooter(1, getLang(R.string.total_creditor) + ": " + ArbDbFormat.price(totalCredit, true));
			// The VAT footer is set only when some VAT exists, while the debit, credit and balance
			// footers are always written.
			if(totalVat != 0)
			{
				setFooter(2, getLang(R.string.vat) + ": " + ArbDbFormat.price(totalVat));
			}
			setFooter(3, getLang(R.string.balance) + ": " + ArbDbFormat.price(totalBalance, true));
		}
		catch(Exception ex)
		{
			Global.addError("Acc472", ex);
		}
	}
}
