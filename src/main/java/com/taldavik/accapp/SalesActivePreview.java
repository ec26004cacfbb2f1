/*
 * Reworks the rows a report preview has loaded from activation records. It puts a customer header
 * row before each customer's rows, fills the display columns (type, system, state, user) from
 * codes and GUIDs, colors each row by its block flag and key date, and writes quantity totals into
 * up to four footers. endReloadAdapter drives this after the base class fills the adapter. It
 * first loads a bill number-to-GUID list through getListBill, then calls getBillNum, getCustName,
 * getUserName and checkDateKey for each row. The name lookups share one-entry caches in the hold
 * fields, so a run of rows with the same customer or user queries the database once.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbDateTime;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SalesActivePreview extends ReportPreview
{
	/**
	 * Column indexes into adapter.Row, matching the order of the report's declared columns and its
	 * SELECT list. Column 0 is empty on data rows and holds the customer name on the inserted
	 * header rows.
	 */
	private final int customerID = 0;
	private final int numberID = 1;
	private final int referenceID = 5;
	private final int qtyID = 7;
	private final int systemID = 8;
	private final int typeID = 9;
	private final int stateID = 10;
	private final int userID = 11;
	private final int appID = 16;
	private final int billsID = 17;
	private final int custGuidID = 18;
	private final int userGuidID = 19;
	private final int isBlockID = 20;
	private final int dateKeyID = 21;
	
	/**
	 * One-entry caches for getCustName and getUserName. The GUID fields start at the same literal
	 * that those methods return early on, so the cache cannot answer before a real lookup has run.
	 */
	private String holdCustGUID = "00000000-0000-0000-0000-000000000000";
	private String holdCustName = "";
	private String holdUserGUID = "00000000-0000-0000-0000-000000000000";
	private String holdUserName = "";
	//---------------------------------------------------------------------------------------------
	private String getBillNum(ArbDbClass.BillList[] listBill, int num)
	{
		// A zero number is never searched for and gives the same placeholder GUID as a miss.
		// Otherwise this is a linear scan in which the first matching number wins.
		if (num == 0)
			return "00000000-0000-0000-0000-000000000000";	
		
		for (int j=0; j<listBill.length; j++)
			if (listBill[j].number == num)
				return listBill[j].billGUID;
		
		return "00000000-0000-0000-0000-000000000000";			
	}
	//---------------------------------------------------------------------------------------------
	public ArbDbClass.BillList[] getListBill() throws Exception
	{
		// Holds every bill not in the recycle bin, sized from the cursor's row count. The cursor
		// is closed in finally even if a read throws, and the exception still reaches the caller.
		ArbDbClass.BillList[] listBill;
		ArbDbCursor cur = null;
		try
		{
			String sql = " select Bills.Number, Bills.GUID from Bills " +
					" where (Bills.IsRecycleBin = 0) ";
			
			cur = Global.con().rawQuery(sql);
			listBill = new ArbDbClass.BillList[cur.getCountRow()];
			
			cur.moveToFirst();
			// Starts at -1 and is incremented before each use, so the array index matches the
			// cursor row.
			int i = -1;
			while(!cur.isAfterLast()) 
			{
				i++;
				listBill[i] = new ArbDbClass.BillList();
			    listBill[i].number = cur.getInt("Number");
			    listBill[i].billGUID = cur.getGuid("GUID");
				cur.moveToNext();
			}
		}
		finally
		{
			if(cur != null)
				cur.close();
		}
		return listBill;
	}
	//---------------------------------------------------------------------------------------------
	private String getCustName(String guid)
	{
		if (guid.equals("00000000-0000-0000-0000-000000000000"))
			return "00000000-0000-0000-0000-000000000000";
		
		// Cache hit: consecutive rows for the same customer skip the query.
		if (holdCustGUID.equals(guid))
			return holdCustName;
		
		holdCustGUID = guid;
		// The GUID is concatenated into the condition, and the fetched name becomes the new cached
		// value.
		holdCustName = Global.conSync().getValueGuid("Customers", "Name", "GUID = '" + guid + "'");
		return holdCustName;
	}
	//---------------------------------------------------------------------------------------------
	private String getUserName(String guid)
	{		
		if (guid.equals("00000000-0000-0000-0000-000000000000"))
			return "00000000-0000-0000-0000-000000000000";
		
		// Same one-entry caching scheme as getCustName, kept separately for users.
		if (holdUserGUID.equals(guid))
			return holdUserName;
		
		holdUserGUID = guid;
		holdUserName = Global.conSync().getValueGuid("Users", "Name", "GUID = '" + guid + "'");
		return holdUserName;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public void endReloadAdapter(PreviewAdapter adapter)
	{
		super.endReloadAdapter(adapter);
	
		try
		{			
            boolean isDetailsBill = getIntent().getExtras().getBoolean("isDetailsBill");
			
			ArbDbClass.BillList[] listBill = getListBill();
						
			// Scratch buffers in [column][row] layout, like adapter.Row, large enough for the data
			// rows plus the inserted headers. Unused slots keep color -1, background -2 and empty
			// strings.
			String[][] oldRow = new String[adapter.Row.length][100000]; 
			int[] oldColor = new int[100000];
			int[] oldBackground = new int[100000];

			for (int i=0; i<oldColor.length; i++)
			{
				oldColor[i] = -1;
				oldBackground[i] = -2;
			}
												
			// Every cell starts as "". Column 0 of data rows is never copied, so it stays empty,
			// and that is later how data rows are told apart from header rows.
			for (int i=0; i<oldRow[1].length; i++)
				for (int c=0; c<oldRow.length; c++)
					oldRow[c][i] = "";
		
			// insert a header row with the customer name before each customer's rows
			String custGUID = "";			
			int i = -1;
			// Inserts a header whenever the customer GUID changes. For example, input GUIDs A, A,
			// B become header A, row, row, header B, row, and i ends at 4. This relies on the
			// query ordering rows by CustomerGUID; otherwise a customer would get several headers.
			for (int j=0; j<adapter.Row[1].length; j++)
			{
				if (custGUID.equals(adapter.Row[custGuidID][j]) == false)
				{
					custGUID = adapter.Row[custGuidID][j];
					i++;
					oldRow[0][i] = getCustName(adapter.Row[custGuidID][j]);
					// The header also carries the customer GUID, so setCustomerGUID at the end
					// applies to header rows too.
					oldRow[custGuidID][i] = adapter.Row[custGuidID][j];
					oldColor[i] = -16776961;
					oldBackground[i] = -983041;
				}
				i++;
				
				for (int c=0; c<oldRow.length; c++)
					if (c != 0)		
						oldRow[c][i] = adapter.Row[c][j];												
			}
	
			// Trims the rows to i+1. With no input rows, i stays -1 and every array ends up empty.
			adapter.Row = new String[oldRow.length][i+1]; 
			for (int j=0; j<adapter.Row[1].length; j++)
				for (int c=0; c<adapter.Row.length; c++)
					adapter.Row[c][j] = oldRow[c][j];				
	
			adapter.rowCount = adapter.Row[1].length;			
			// Per-row arrays are rebuilt at the new row count. Header colors are copied in, and
			// the other rows take the default values.
			adapter.color = new int[adapter.rowCount];
			adapter.background = new int[adapter.rowCount];
			adapter.sourcePreview = new PreviewAdapter.SourcePreview[adapter.rowCount];
				
			for (i=0; i<adapter.rowCount; i++)
			{
				adapter.color[i] = oldColor[i];
				adapter.background[i] = oldBackground[i];
				adapter.sourcePreview[i] = new PreviewAdapter.SourcePreview();
			}

			String sqlBills = "";
			
			int allQty = 0;
			int expiredQty = 0;
			int upcomingQty = 0;
			
			// Only data rows, with an empty column 0, are filled in and counted. Header rows
			// receive only their customer GUID.
			for (int j=0; j<adapter.Row[0].length; j++)
			{																
				if (adapter.Row[0][j].equals(""))
				{		
					String appIDstr = adapter.Row[appID][j];
					String billsValue = adapter.Row[billsID][j];
										
					adapter.Row[typeID][j] = getLang(ActivationOptions.getTypeApp(appIDstr, billsValue, true));
					
					if (appIDstr.equals("com.taldavik.windows"))
						adapter.Row[systemID][j] = getLang(R.string.windows);
					else
						adapter.Row[systemID][j] = getLang(R.string.android);

					// These four bills values count as full, demo and google count as limited, and
					// any other value is shown as stored.
					if (billsValue.equals("full") || billsValue.equals("pos") || billsValue.equals("acc") || 
							billsValue.equals("accpos"))
						adapter.Row[stateID][j] = getLang(R.string.full_version_2);
					else if (billsValue.equals("demo") || billsValue.equals("google"))
						adapter.Row[stateID][j] = getLang(R.string.limited_version);
					else
						adapter.Row[stateID][j] = billsValue;
					
					adapter.Row[userID][j] = getUserName(adapter.Row[userGuidID][j]);
							
					// The reference is read as a bill number. Each matched bill GUID is appended
					// to a quoted, comma-separated list such as 'g1', 'g2' for the IN query
					// further down.
					String bill = getBillNum(listBill, ArbConvert.StrToInt(adapter.Row[referenceID][j]));
					if (bill.equals("00000000-0000-0000-0000-000000000000") == false)
					{
						if (sqlBills.equals("") == false)
							sqlBills += ", ";
						sqlBills += "'" + bill + "'";
					}									
					
					// A blocked row takes priority. Date coloring applies only to rows that have
					// no reference but do have a key date.
					if (ArbConvert.StrToBool(adapter.Row[isBlockID][j]))
					{
						adapter.color[j] = -2;
						adapter.background[j] = -65536;
					}
					else if (adapter.Row[referenceID][j].equals("") && !adapter.Row[dateKeyID][j].equals(""))
					{
						// Thresholds are 31 and 62 days after the key date, and checkDateKey is
						// true while a threshold is still in the future. A key that is 40 days old
						// has passed 31 days but not 62, so it counts as upcoming.
						java.util.Date makeActive = ArbDateTime.addDay(ArbDateTime.strToDate(adapter.Row[dateKeyID][j]), 31);					
						java.util.Date cancelActive = ArbDateTime.addDay(ArbDateTime.strToDate(adapter.Row[dateKeyID][j]), 62);
						
						adapter.background[j] = -2;
						if (!this.checkDateKey(cancelActive))
						{
							adapter.color[j] = -65536;		
							adapter.background[j] = -210035;
							expiredQty++;
						}
						else if (!this.checkDateKey(makeActive))
						{
							adapter.color[j] = -65536;
							upcomingQty++;
						}
						else
						{
							adapter.color[j] = -16738752;
						}
					}

					adapter.setBillGUID(j, bill);
					adapter.setActiveNum(j, ArbConvert.StrToInt(adapter.Row[numberID][j]));
					// In grouped mode Qty holds the group count; in detail mode it is 1 per row.
					allQty += ArbConvert.StrToDouble(adapter.Row[qtyID][j]);
				}											
				adapter.setCustomerGUID(j, adapter.Row[custGuidID][j]);
			}							
						
			double billQty = 0;
			// Sums the item quantities of every matched bill. The query is skipped when no
			// reference matched a bill.
			if (sqlBills.equals("") == false)
			{
				String sqlQty = "select sum(Qty) as Qty from BillItems where ParentGUID in (" + sqlBills + ")";
				billQty = Global.con().getDoubleSQL(sqlQty, "Qty", 0.0);
			}
			
			// Each footer slot from 0 to 3 is written only when its total is nonzero.
			if (allQty != 0)
				setFooter(0, Global.getLang(R.string.activation_qty) + ": " + ArbDbFormat.qty(allQty));
			if (billQty != 0)
				setFooter(1, Global.getLang(R.string.sales_qty) + ": " + ArbDbFormat.qty(billQty));
			if (expiredQty != 0)
				setFooter(2, Global.getLang(R.string.delete_qty) + ": " + ArbDbFormat.qty(expiredQty));
			if (upcomingQty != 0)
				setFooter(3, Global.getLang(R.string.alert_qty) + ": " + ArbDbFormat.qty(upcomingQty));
		}
		catch(Exception e) 
		{
			// Any failure is logged, and the adapter keeps whatever state it had reached.
			Global.addError("Acc025", e);
		}							
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public ArbDbSQL conReport()
	{
		// The report query runs on the activation export connection.
		return ActivationOptions.conExport;
	}
	//---------------------------------------------------------------------------------------------
	public boolean checkDateKey(java.util.Date key)
	{			
		try 
		{
			// The time part is fixed to midnight, and the result is compared as text with the
			// current-date string. A key equal to now is therefore not later and returns false.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.US);
			String dateKey = dateFormat.format(key);
			String dateNow = Global.getDateNow();
			
			if (dateKey.compareTo(dateNow) > 0)
			{							
				return true;				
			}
			else
			{					
				return false;				
			}					
		} 
		catch (Exception e) 
		{
			Global.addError("Acc025", e);
			// On error the threshold is treated as not yet reached, so the row is not counted.
			return true;
		}		
	}
}
