/*
 * Records assemble operations. The item rows on this screen are saved as two bills with the same
 * items, one under the assemble pattern's input bill pattern and one under its output pattern,
 * plus an AssembleOperation row that links both bills. onCreate loads the pattern settings through
 * reloadPatternsBill, which then runs startSetting. Saving runs saveBill, then addRow or
 * modifiedRow, then saveAssemble, which builds both bills before the operation row is written.
 * getRecord reads a saved row back and links its bills to the source buttons. All these paths
 * share the bill GUID fields, and clearRow replaces them with fresh values.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taldavik.acclib.CalendarEdit;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;

public class AssembleOperation extends BillsBase
{
	//------------------------------------------------------------------------------------------------------------------
	private ArbDbButton butSourceIn;
	private ArbDbButton butSourceOut;
	//------------------------------------------------------------------------------------------------------------------
	private String patternsGUID00 = "00000000-0000-0000-0000-000000000000";
	private String patternsGUID01 = "00000000-0000-0000-0000-000000000000";
	/**
	 * GUIDs of the input and output bills this operation writes or has written; clearRow gives
	 * both fresh values, and getDetailsGUID exposes billInGUID.
	 */
	private String billInGUID = "00000000-0000-0000-0000-000000000000";
	private String billOutGUID = "00000000-0000-0000-0000-000000000000";
	//------------------------------------------------------------------------------------------------------------------
	public String billName = "";
	//------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// The layout depends only on orientation; both layouts must provide the same view ids,
			// because startSetting and setStateSource look them up by id.
			if(getOrientation()== ArbDbStyleActivity.OrientationScreen.LANDSCAPE)
				setContentView(R.layout.assemble_operation_landscape);
			else
				setContentView(R.layout.assemble_operation_portrait);
			// Must run before the base screen is set up, because it ends by calling startSetting,
			// which needs billName and the pattern flags it reads.
			reloadPatternsBill();
			gravityLayoutView(R.id.layoutTitleMain);
			gravityLayoutView(R.id.layoutTitleMain2);
			gravityLayoutView(R.id.layoutTitleItems);
		}
		catch (Exception e)
		{
			// Errors are logged under a fixed code rather than rethrown, so the activity stays
			// open even if setup failed.
			Global.addError("Acc286", e);
		}
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public String getDetailsGUID()
	{
		// The input bill's GUID serves as the details key, so it changes whenever clearRow or
		// getRecord replaces billInGUID.
		return billInGUID;
	}
	//------------------------------------------------------------------------------------------------------------------
	boolean isAutoEntry = false;
	/**
	 * Starts true, but reloadPatternsBill turns it off whenever the output pattern has
	 * IsNotPostWarehouses set; it is then passed to both createBill1 calls.
	 */
	boolean isAutoWarehouses = true;
	String patternsInGUID = "00000000-0000-0000-0000-000000000000";
	String defBillAccInGUID = "00000000-0000-0000-0000-000000000000";
	String defDiscAccInGUID = "00000000-0000-0000-0000-000000000000";
	String defCashAccInGUID = "00000000-0000-0000-0000-000000000000";
	String defBankAccInGUID = "00000000-0000-0000-0000-000000000000";
	String defExtraAccInGUID = "00000000-0000-0000-0000-000000000000";
	String defTaxAccInGUID = "00000000-0000-0000-0000-000000000000";
	String defStoreInGUID = "00000000-0000-0000-0000-000000000000";
	String defCostInGUID = "00000000-0000-0000-0000-000000000000";
	//------------------------------------------------------------------------------------------------------------------
	String patternsOutGUID = "00000000-0000-0000-0000-000000000000";
	String defBillAccOutGUID = "00000000-0000-0000-0000-000000000000";
	String defDiscAccOutGUID = "00000000-0000-0000-0000-000000000000";
	String defCashAccOutGUID = "00000000-0000-0000-0000-000000000000";
	String defBankAccOutGUID = "00000000-0000-0000-0000-000000000000";
	String defExtraAccOutGUID = "00000000-0000-0000-0000-000000000000";
	String defTaxAccOutGUID = "00000000-0000-0000-0000-000000000000";
	String defStoreOutGUID = "00000000-0000-0000-0000-000000000000";
	String defCostOutGUID = "00000000-0000-0000-0000-000000000000";
	//------------------------------------------------------------------------------------------------------------------
	private void reloadPatternsBill()
	{
		try
		{
			// The assemble pattern key arrives as the "PatternsGUID" intent extra; if the intent
			// has no extras this throws, and the catch below closes the screen through
			// errorSettingClose.
			billsPatternsGUID = this.getIntent().getExtras().getString("PatternsGUID");
			String sql;
			ArbDbCursor cursor;
			// The first query joins through PatternsOutGUID and reads only the display name and
			// the unity and auto-entry flags used for the screen title and base fields.
			sql = " select AssemblePatterns."+Global.getFieldName()+" as AssembleName,  BillsPatterns.* from AssemblePatterns "+
					" inner join BillsPatterns on BillsPatterns.GUID = AssemblePatterns.PatternsOutGUID "+
					" where AssemblePatterns.GUID = '"+(billsPatternsGUID)+"' ";
			cursor = null;
			try
			{
				cursor = Global.conSync().rawQuery(sql);
				cursor.moveToFirst();
				// If no assemble pattern matches, nothing is assigned and every field keeps its
				// initial value.
				if(!cursor.isAfterLast())
				{
					billName = cursor.getStr("AssembleName");
					billsPatterns.isInput = cursor.getBool("IsInput");
					//------------------------------------------------------------------------------------------------------
					billsPatterns.isFieldUnity = cursor.getBool("IsUnity");
					billsPatterns.isAutoEntry = cursor.getBool("IsAutoEntry");
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			try
			{
				cursor = null;
				// The second query joins the same output pattern again, this time for its GUID,
				// default accounts, store, cost centre and field flags.
				sql = " select BillsPatterns.* from AssemblePatterns "+
						" inner join BillsPatterns on BillsPatterns.GUID = AssemblePatterns.PatternsOutGUID "+
						" where AssemblePatterns.GUID = '"+(billsPatternsGUID)+"' ";
				cursor = Global.conSync().rawQuery(sql);
				cursor.moveToFirst();
				if(!cursor.isAfterLast())
				{
					patternsOutGUID = cursor.getGuid("GUID");
					defBillAccOutGUID = cursor.getGuid("DefBillAccGUID");
					defDiscAccOutGUID = cursor.getGuid("DefDiscAccGUID");
					defCashAccOutGUID = cursor.getGuid("DefCashAccGUID");
					defBankAccOutGUID = cursor.getGuid("DefBankAccGUID");
					defStoreOutGUID = cursor.getGuid("DefStoreGUID");
					defExtraAccOutGUID = cursor.getGuid("DefExtraAccGUID");
					defTaxAccOutGUID = cursor.getGuid("DefTaxAccGUID");
					defCostOutGUID = cursor.getGuid("CostGUID");
					//----------------------------------------------------------------------------------------------
					billsPatterns.defCostPrice = cursor.getInt("DefCostPrice");
					isAutoEntry = cursor.getBool("IsAutoEntry");
					isAutoWarehouses = cursor.getBool("IsAutoWarehouses");
					// IsNotPostWarehouses overrides IsAutoWarehouses: with IsAutoWarehouses=1 and
					// IsNotPostWarehouses=1, the check below leaves isAutoWarehouses false.
					boolean isNotPostWarehouses = cursor.getBool("IsNotPostWarehouses");
					billsPatterns.isFieldUnity = cursor.getBool("IsUnity");
					billsPatterns.isFieldPrice = cursor.getBool("IsPrice");
					billsPatterns.isFieldNotes = cursor.getBool("IsNotes");
					if(isNotPostWarehouses) isAutoWarehouses = false;
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			Global.addMes("setAssemble: 03");
			// The third query joins PatternsInGUID instead, so the In fields describe the bill
			// pattern of the input bill.
			sql = " select BillsPatterns.* from AssemblePatterns "+
					" inner join BillsPatterns on BillsPatterns.GUID = AssemblePatterns.PatternsInGUID "+
					" where AssemblePatterns.GUID = '"+(billsPatternsGUID)+"' ";
			cursor = Global.conSync().rawQuery(sql);
			try
			{
				cursor.moveToFirst();
				if(!cursor.isAfterLast())
				{
					patternsInGUID = cursor.getGuid("GUID");
					defBillAccInGUID = cursor.getGuid("DefBillAccGUID");
					defDiscAccInGUID = cursor.getGuid("DefDiscAccGUID");
					defCashAccInGUID = cursor.getGuid("DefCashAccGUID");
					defBankAccInGUID = cursor.getGuid("DefBankAccGUID");
					defStoreInGUID = cursor.getGuid("DefStoreGUID");
					defExtraAccInGUID = cursor.getGuid("DefExtraAccGUID");
					defTaxAccInGUID = cursor.getGuid("DefTaxAccGUID");
					defCostInGUID = cursor.getGuid("CostGUID");
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			// startSetting runs only after all three queries, so it sees billName and the pattern
			// flags already set.
			startSetting();
			gravityTextView(R.id.layoutCards2);
		}
		catch(Exception ex)
		{
			Global.addError("Acc1079", ex);
			// Any failure while loading the pattern closes the screen rather than leaving it half
			// set up.
			errorSettingClose();
		}
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void startSetting()
	{
		tableName = "AssembleOperation";
		codeField = "Number";
		nameField = "Date";
		latinNameField = "Date";
		// Both filters restrict to the current assemble pattern, so operation numbers count
		// separately per pattern: if this pattern's highest Number is 7, addRow gives the next one
		// 8.
		whereNumberField = "AssemblePatternsGUID = '"+(billsPatternsGUID)+"'";
		whereField = "AssemblePatternsGUID = '"+(billsPatternsGUID)+"'";
		isShowCodeCard = false;
		isLatinCard = false;
		// Reads the current user's rights for this assemble pattern; PowerSave below depends on
		// it.
		openPower(billsPatternsGUID, true, false);
        startButton(false);
        editDate = (CalendarEdit)findViewById(R.id.editDate);
        editDate.execute(this);
		butSourceIn = (ArbDbButton)findViewById(R.id.butSource00);
		butSourceOut = (ArbDbButton)findViewById(R.id.butSource01);
		// billName must be assigned before super.startSetting runs; it comes from the first query
		// in reloadPatternsBill.
		titleText = billName;	//from reloadPatternsBill
		super.startSetting();
		// Set after super.startSetting so that this material filter is the one left in place: only
		// materials flagged both visible and usable in assembly can be picked.
		editMaterialsItems.whereField = "(IsView=1) and (IsAssemble = 1)";
		isShowProcesses = true;
		// Users whose save right is Block never see the save layout.
		if(PowerSave()==ArbDbClass.TypeFieldUser.Block)
		{
			findViewById(R.id.layoutSave).setVisibility(View.GONE);
		}
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void clearRow()
	{
		// A fresh pair of bill GUIDs for every new operation; once a record is saved, the pair it
		// wrote stays only in its AssembleOperation row.
		billInGUID = Global.newGuid();
		billOutGUID = Global.newGuid();
		super.clearRow();
		try
		{
			// A cleared record has no saved bills yet, so both source layouts are hidden until
			// getRecord calls setStateSource.
			findViewById(R.id.layoutSource00).setVisibility(View.GONE);
			findViewById(R.id.layoutSource01).setVisibility(View.GONE);
			reloadTotal();
			startChangeCard();
		}
		catch (Exception e)
		{
			Global.addError("Acc499", e);
		}
	}
	//------------------------------------------------------------------------------------------------------------------
	public void setStateSource()
	{
		// Each layout is shown only when the pattern GUID checked here differs from the value the
		// field starts with, which happens when getPatternsBill found the bill.
		if(!patternsGUID00.equals("00000000-0000-0000-0000-000000000000"))
			findViewById(R.id.layoutSource01).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.layoutSource01).setVisibility(View.GONE);
		if(!patternsGUID01.equals("00000000-0000-0000-0000-000000000000"))
			findViewById(R.id.layoutSource00).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.layoutSource00).setVisibility(View.GONE);
	}
	//------------------------------------------------------------------------------------------------------------------
	private String getPatternsBill(String billGUID, final Button button)
	{
		// Returned unchanged when the bill is not found or the query fails.
		String patternsGUID = "00000000-0000-0000-0000-000000000000";
		try
		{
			String sql = "select Bills.Number, Bills.StoreGUID, BillsPatternsGUID, BillsPatterns."+Global.getFieldName()+" as Name from Bills "+
					" inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID "+
					" where Bills.GUID = '"+(billGUID)+"' ";
			ArbDbCursor cursor = null;
			try
			{
				cursor = Global.con().rawQuery(sql);
				cursor.moveToFirst();
				if(!cursor.isAfterLast())
				{
					cursor.getGuid("StoreGUID");
					patternsGUID = cursor.getGuid("BillsPatternsGUID");
					// Button caption is the pattern name, a colon and the bill number, for example
					// "Sales: 12".
					final String origin = cursor.getStr("Name")+": "+cursor.getStr("Number");
					// The caption is set through runOnUiThread because the button is a view; the
					// returned GUID does not depend on it.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							try
							{
								button.setText(origin);
							}
							catch (Exception e)
							{
								Global.addError("Acc790", e);
							}
						}
					});
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception e)
		{
			Global.addError("Acc791", e);
		}
		return patternsGUID;
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void clickSource00(View view)
	{
		try
		{
			// Does nothing until a bill GUID other than the initial value is held.
			if(!billInGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				// Opens the bills screen on the linked bill, passing its pattern and GUID under
				// the same extra names this screen reads.
				Intent intent = new Intent(AssembleOperation.this, Bills.class);
				intent.putExtra("PatternsGUID", patternsGUID00);
				intent.putExtra("GUID", billInGUID);
				startActivity(intent);
			}
		}
		catch (Exception e)
		{
			Global.addError("Acc792", e);
		}
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void clickSource01(View view)
	{
		try
		{
			if(!billOutGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				Intent intent = new Intent(AssembleOperation.this, Bills.class);
				intent.putExtra("PatternsGUID", patternsGUID01);
				intent.putExtra("GUID", billOutGUID);
				startActivity(intent);
			}
		}
		catch (Exception e)
		{
			Global.addError("Acc793", e);
		}
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void getRecord(String guid)
	{
		// The base class loads its own fields first; this override then reads the operation's
		// columns for the same GUID.
		super.getRecord(guid);
		try
		{
			String where = " where GUID = '"+(guid)+"'";
			String select = " select Number, Date, Notes, BillInGUID, BillOutGUID from "+tableName;
			String sql = select+where;
			final ArbDbCursor c = Global.con().rawQuery(sql);		
			c.moveToFirst();			
			if(!c.isAfterLast())
			{
				// All view updates and the follow-up queries run inside this runnable; the cursor
				// is read here and closed only after both bill GUIDs have been taken from it.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							String date = c.getDate("Date");
							editDate.setDate(date);
							editNotes.setText(c.getStr("Notes"));
							billInGUID = c.getGuid("BillInGUID");
							billOutGUID = c.getGuid("BillOutGUID");
							// Looks up each bill's pattern and sets its button caption;
							// setStateSource needs both results.
							patternsGUID00 = getPatternsBill(billInGUID, butSourceIn);
							patternsGUID01 = getPatternsBill(billOutGUID, butSourceOut);
							setStateSource();
							clearItems();
							if(c!=null) c.close();
							// Details reload after billInGUID is assigned, since that is the value
							// getDetailsGUID returns.
							reloadDetails(true);
							reloadTotal();
							startChangeCard();
						}
						catch (Exception e)
						{
							Global.addError("Acc794", e);
						}
					}
				});
			}
		}
		catch(Exception e)
		{
			Global.addError("Acc795", e);
		}
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override
    public void addRowMaster(View view, boolean isPrint, boolean isNew)	
    {	
		addItems(false);	//call before super.addRowMaster
    	super.addRowMaster(view, isPrint, isNew);	    	
    }
	//------------------------------------------------------------------------------------------------------------------
	@Override
    public void modifiedRowMaster(View view, boolean isPrint, boolean isNew)	
    { 
		addItems(false);	//call before super.modifiedRowMaster
    	super.modifiedRowMaster(view, isPrint, isNew);
    }
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void clickSave(View view)
	{     	
		addItems(false);	//call before super.clickSave
		super.clickSave(view);
	}
	//------------------------------------------------------------------------------------------------------------------
	public boolean addRow(boolean isPrint, boolean isNew, String date, String time, String notes)
	{
		try
		{
			// Both bills are written first; the insert below then stores their GUIDs in the
			// operation row.
			saveAssemble(date, time);

			// Numbers come from the highest Number among operations of this assemble pattern plus
			// one, and start at 1 when there are none.
			int number = ArbDbGlobal.getMaxNumber(tableName, whereNumberField)+1;
			String guid = Global.newGuid();
			String sql;
			sql = " insert into "+tableName+" " ;
			sql += " (Number, GUID, Date, DateTime, Notes, BillInGUID, BillOutGUID, AssemblePatternsGUID, ModifiedDate, UserGUID) ";
			sql += " values ";
			sql += " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			// The bind positions follow the column list above; AssemblePatternsGUID receives
			// billsPatternsGUID, the key whereNumberField filters on.
			ArbDbStatement stat = Global.con().compileStatement(sql);
			stat.bindInt(1, number);
			stat.bindGuid(2, guid);
			stat.bindDate(3, date);
			stat.bindDateTime(4, time);
			stat.bindStr(5, notes);
			stat.bindGuid(6, billInGUID);
			stat.bindGuid(7, billOutGUID);
			stat.bindGuid(8, billsPatternsGUID);
			stat.bindDateTime(9, Global.getDateTimeNow());
			stat.bindGuid(10, Global.userGUID);
			stat.executeInsert();
			
			this.currentGuid = guid;
			// clearRow replaces both bill GUIDs, so it must follow the insert that stored the
			// current pair; it is posted to the UI thread because it touches views.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					clearRow();
				}
			});
			Global.showMes(R.string.meg_added_successfully);
		}
		catch (Exception e)
		{
			Global.addError("Acc649", e);
			// A false return tells saveBill, and through it the caller, that the save failed; the
			// error is only logged.
			return false;
		}
		return true;
	}
	//------------------------------------------------------------------------------------------------------------------
	public boolean modifiedRow(boolean isPrint, boolean isNew, String date, String time, String notes)
	{
		try
		{
			// The bill GUIDs kept from getRecord are reused, so the rewritten bills keep the GUIDs
			// the operation row already points to.
			saveAssemble(date, time);

			String sql;
			sql = " update "+tableName+" set " ;
			sql += " Date = ?, DateTime = ?, Notes = ?, BillInGUID = ?, BillOutGUID = ?, ModifiedDate = ?, UserGUID = ? ";
			sql += " where GUID = ? ";
			ArbDbStatement stat = Global.con().compileStatement(sql);
			stat.bindDate(1, date);
			stat.bindDate(2, time);
			stat.bindStr(3, notes);
			stat.bindGuid(4, billInGUID);
			stat.bindGuid(5, billOutGUID);
			stat.bindDateTime(6, Global.getDateTimeNow());
			stat.bindGuid(7, Global.userGUID);
			// currentGuid is the operation row being edited; the row's Number and pattern are left
			// as they were.
			stat.bindGuid(8, currentGuid);
			stat.executeUpdate();
			
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					clearRow();
				}
			});
			Global.showMes(R.string.meg_update_successfully);
		}
		catch (Exception e)
		{
			Global.addError("Acc650", e);
			return false;
		}
		return true;
	}
	//------------------------------------------------------------------------------------------------------------------
	private void saveAssemble(String date, String time) throws Exception
	{
		// The array is sized for every row, but only indexes 0..n are filled; entries after n stay
		// null.
		ArbDbClass.BillItems[] items = new ArbDbClass.BillItems[detailsAdapter.rowCount];
		int n = -1;
		for(int i=0;i<detailsAdapter.rowCount;i++)
		{
			// Skips rows marked for deletion and rows whose quantity is zero.
			if(detailsAdapter.isDeleteDetails(detailsAdapter.rows[i].guid)==-1)
			if(detailsAdapter.rows[i].qty!=0&&detailsAdapter.rows[i].qty!=0)
			{
				double unityFact = detailsAdapter.rows[i].fact;
				// A zero factor counts as 1: qty 3 with factor 12 is stored as 36, and qty 3 with
				// factor 0 as 3.
				if(unityFact==0) unityFact = 1;
				n++;
				items[n] = new ArbDbClass.BillItems();
				items[n].matGUID = detailsAdapter.rows[i].matGUID;
				items[n].price = detailsAdapter.rows[i].price;
				items[n].qty = detailsAdapter.rows[i].qty*unityFact;
				items[n].unity = detailsAdapter.rows[i].unityID;
				items[n].fact = unityFact;
			}
		}
		// With no qualifying rows n stays -1 and no bill is created.
		if(n!=-1)
		{
			String currencyGUID = Global.infoDB.CurrencyDefGUID;
			AppBills bills = new AppBills();
			// Both bills get the same items array and date, and a currency rate of 1; they differ
			// in GUID, bill pattern, the second and fourth boolean arguments, and the cash account
			// and store taken from their pattern.
			bills.createBill1(billInGUID, billsPatterns.isAutoEntry, false, billsPatterns.defCostPrice, true, patternsInGUID, date, time, "", 0, "00000000-0000-0000-0000-000000000000", defCashAccInGUID, defStoreInGUID, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, Global.userGUID, currencyGUID, 1, items, isAutoWarehouses);
			bills.createBill1(billOutGUID, billsPatterns.isAutoEntry, true, billsPatterns.defCostPrice, false, patternsOutGUID, date, time, "", 0, "00000000-0000-0000-0000-000000000000", defCashAccOutGUID, defStoreOutGUID, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, Global.userGUID, currencyGUID, 1, items, isAutoWarehouses);
		}
	}
	//------------------------------------------------------------------------------------------------------------------
	public boolean saveBill(boolean isPrint, boolean isCloseMenuRows, boolean isNew)
	{
		try
		{
			// An operation without item rows is refused with a message before any bill or row is
			// written.
			if(getTotalRows()==0)
			{
				Global.showMes(R.string.meg_no_details);
				return false;
			}
				
			String date = editDate.getDate();
			String time = editDate.getDateTime();
			String notes = editNotes.getStr();
			
			// isCloseMenuRows is passed on in the isNew position of the five-argument overloads.
			if(isNew)
				return addRow(isPrint, isCloseMenuRows, date, time, notes);
			else
				return modifiedRow(isPrint, isCloseMenuRows, date, time, notes);
		}
		catch(Exception e)
		{
			Global.addError("Acc402", e);
			return false;
		}
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean addRow(boolean isPrint, boolean isCloseMenuRows) throws Exception
	{
		// The base class runs first; the value returned is saveBill's result.
		super.addRow(isPrint, isCloseMenuRows);
		return saveBill(isPrint, isCloseMenuRows, true);
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean modifiedRow(boolean isPrint, boolean isCloseMenuRows) throws Exception
	{
		super.modifiedRow(isPrint, isCloseMenuRows);
		return saveBill(isPrint, isCloseMenuRows, false);
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void deleteRow() throws Exception
	{
		super.deleteRow();
		// Each bill's accounting entry is found through its EntryGUID column and removed while the
		// Bills rows still exist.
		deleteEntryBond(Global.con().getValueGuid("Bills", "EntryGUID", "GUID = '"+(billInGUID)+"'"));
		deleteEntryBond(Global.con().getValueGuid("Bills", "EntryGUID", "GUID = '"+(billOutGUID)+"'"));

		// Material quantities are reversed while the BillItems rows still exist, since the
		// statements after this delete them; the first boolean is true for the input bill and
		// false for the output bill.
		Global.deleteMaterialQty("BillItems", billInGUID, "00000000-0000-0000-0000-000000000000", true, false);
		Global.deleteMaterialQty("BillItems", billOutGUID, "00000000-0000-0000-0000-000000000000", false, false);
		Global.con().execSQL(("delete from BillItems where parentGUID = '"+(billInGUID)+"' or parentGUID = '"+(billOutGUID)+"'"));
		// Bills are deleted last, after their entries and item rows are gone.
		Global.con().execSQL(("delete from Bills where GUID = '"+(billInGUID)+"' or GUID = '"+(billOutGUID)+"'"));
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void clickPrint(View view)
	{
		// Print goes through clickPrintBill with false.
		clickPrintBill(false);
	}
	//------------------------------------------------------------------------------------------------------------------
	public void clickPrintBill(boolean isPrint)	
    {
		try
		{
			addItems(false);	//call before print
			// The dialog is created on the calling thread and is cancelled from the background
			// thread started right after.
			final ProgressDialog m_Dialog = ProgressDialog.show(this, "",getLang(com.dalvevex.arbdatabase.R.string.print_please_wait), true);   
			new Thread()
			{
				public void run()
				{
					try
					{
						m_Dialog.cancel();
					}
					catch (Exception e)
					{
						Global.addError("Acc479", e);
					}
				}
			}.start();   
		}
		catch (Exception e)
		{
			Global.addError("Acc904", e);
		}
		
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public String getSqlAdapter(String pattern)
	{
		String sql = "";
		super.getSqlAdapter(pattern);
		try
		{
			String where = getwhereAdapter();
			String find = "";
			// An empty pattern adds no number filter, so the list shows the latest operations that
			// match the base where clause.
			if(!pattern.equals(""))
			{
				// Single quotes are doubled for the SQL literal: O'1 becomes O''1.
				String safePattern = pattern.replace("'", "''");
				// On MSSQL the number is converted to varchar before comparing; other engines
				// compare Number to the quoted text directly.
				if(Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
					find = " (CONVERT(varchar, AssembleOperation.Number) = '"+safePattern+"') ";
				else
					find = " (AssembleOperation.Number = '"+safePattern+"') ";
			}
			sql = " select ";
			if(Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
				sql = " select  top "+Integer.toString(Setting.showMaxSearch);
			sql += " AssembleOperation.Number as Number, AssembleOperation.GUID as GUID, AssembleOperation.Number as Code,  ";
			// Notes fill the Name column of the list and Number fills both Number and Code.
			sql += " AssembleOperation.Notes as Name, ";
			sql += " AssembleOperation.Date as Date ";
			sql += " from AssembleOperation ";
			// The number filter and the base where clause are joined with and; when only one of
			// them is present it becomes the whole where clause.
			if(!find.equals(""))
			{
				sql += " where "+find;
				if(!where.equals(""))
					sql += " and "+where;
			}
			else
			{
				if(!where.equals(""))
					sql += " where "+where;
			}
			// Newest first: by date, then by number within the same date.
			sql += " order by AssembleOperation.Date DESC, AssembleOperation.Number DESC ";
			if(Global.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL)
				sql += " LIMIT "+Integer.toString(Setting.showMaxSearch);
		}
		catch (Exception e)
		{
			Global.addError("Acc259", e);
		}
		// Returns an empty string if an error occurs before the select is built.
		return sql;
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override public double getCurrencyVal(){return 1;}
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void saveDetails(String parentGUID, boolean isAutoEntry, boolean isDelete) throws Exception
	{
	}
}
