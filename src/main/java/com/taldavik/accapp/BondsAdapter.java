/*
 * Backs a ListView of bond or journal-entry detail lines, each a TAdapterBonds row holding an
 * account, debit, credit, VAT, currency, cost center and notes. The constructor copies the pattern
 * flags and then calls excute. On create, excute fills rows with stored lines through fillSQLEntry
 * or fillSQLBond; otherwise it uses fillHOLD. It then appends the caller's new rows after them.
 * Rows marked for removal are tracked by GUID in deleteDetailsRow: getView paints them red, and
 * the totals, checks and save methods skip them. saveDetailsEntry and saveDetailsBond delete an
 * entry's stored lines and write fresh ones through ArbPluginEntryBonds, converting amounts with
 * each row's currency rate.
 */
package com.taldavik.accapp;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import com.dalvevex.arbdatabase.ArbDbAccountNew;
import com.dalvevex.arbdatabase.ArbDbClass.BondsPatterns;
import com.dalvevex.arbdatabase.ArbDbClass.EntryItems;
import com.dalvevex.arbdatabase.ArbDbClass.TAdapterBonds;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbPluginEntryBonds;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class BondsAdapter extends DetailsBondsAdapter {
	/**
	 * The owning screen. Its resources give the row colors, its inflater builds rows, its
	 * bondsPatterns supply the posting flag when a new entry header is inserted, and its
	 * reloadTotal is called after totals change.
	 */
	private BondsBase act;
	/**
	 * Table of detail lines read by both fill methods and cleared and rewritten by the save and
	 * delete methods; every query filters it by ParentGUID.
	 */
	private String tableName = "EntryBondsItems";
	/**
	 * Chooses fillSQLEntry (true) or fillSQLBond (false) when excute loads stored lines on create.
	 */
	private boolean isEntryBond = false;

	public BondsAdapter(BondsBase act, ListView list, TAdapterBonds[] data, int adapateCount, String entryGUID, String bondGUID, String dateHold, String currencyGUIDMain, double currencyValMain, 
			BondsPatterns patterns, boolean isEntryBond, boolean isCreate, boolean isConfidentialityHigh) {
		try {
			// On create, the selection and the list of rows marked for removal start empty. On a
			// rebuild they are kept, so marks made earlier still apply to rows whose GUIDs
			// survive.
			if (isCreate) {
				selectRow = -1;
				clearDeleteDetails();
			}
			this.isConfidentialityHigh = isConfidentialityHigh;
			this.isEntryBond = isEntryBond;

			this.isFieldDebit = patterns.isFieldDebit;
			this.isFieldCredit = patterns.isFieldCredit;
			this.isFieldCurrency = patterns.isFieldCurrency;
			this.isFieldCost = patterns.isCostCenter;
			this.isFieldNotes = patterns.isFieldNotes;

			this.isCostAccBoth = patterns.isCostAccBoth;

			this.isFieldVATValue = patterns.isFieldVATValue;
			this.isFieldVATRate = patterns.isFieldVATRate;
			this.defVatAccGUID = patterns.defVatAccGUID;

			isCalVAT = patterns.isCalVAT;
			isEntryEachItem = patterns.isEntryEachItem;
			
			this.list = list;
			this.currencyValMain = currencyValMain;
			this.currencyGUIDMain = currencyGUIDMain;

			this.act = act;

			// act1 is not declared in this class and comes from the base class; act keeps the
			// BondsBase type needed for bondsPatterns and reloadTotal.
			this.act1 = act;
			
			Resources resources = act.getResources();
			rowColor1 = resources.getColor(R.color.arb_db_back_grid);
			selectColor = resources.getColor(R.color.arb_db_select_row);
			// If either pattern color is not -1, both colors are taken from the pattern, so a
			// pattern with only color1 set also copies color2's -1; otherwise rowColor2 keeps its
			// inherited value.
			if (patterns.color1 != -1 || patterns.color2 != -1) {
				rowColor1 = patterns.color1;
				rowColor2 = patterns.color2;
			}

			this.dateHold = dateHold;
			
			// Called only after every flag above is set, because the fill methods read
			// isEntryBond, isCalVAT and isConfidentialityHigh.
			excute(data, adapateCount, entryGUID, bondGUID, currencyGUIDMain, currencyValMain, isCreate);
		}
		catch (Exception ex) {
			Global.addError("Acc912", ex);
		}

		// A first tap on a row selects it and redraws the list; a tap on the row that is already
		// selected opens it through editRow.
		if (list != null) {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					if (selectRow != position) {
						selectRow = position;
						refresh();
					}
					else {
						editRow(position);
					}
				}
			});
		}
	}
	/**
	 * Builds rows as stored lines followed by the caller's new rows. j is the index of the last
	 * stored row, or -1 when there is none, and each data row goes into the next slot. For
	 * example, if fillSQLBond loads three lines it returns 2; with adapateCount 2 the data rows
	 * then land at indices 3 and 4 and are numbered 4 and 5.
	 */
	public void excute(TAdapterBonds[] data, int adapateCount, String entryGUID, String bondGUID, String currencyGUIDMain, 
			double currencyValMain, boolean isCreate) {
		try {
			int j = -1;
			// When both GUIDs are the zero GUID, or when confidentiality is high, nothing is read
			// and rows holds only the adapateCount new rows. && binds tighter than ||, so high
			// confidentiality alone is enough.
			if (entryGUID.equals("00000000-0000-0000-0000-000000000000") && bondGUID.equals("00000000-0000-0000-0000-000000000000") || isConfidentialityHigh) {
				rowCount = adapateCount;
				rows = new TAdapterBonds[rowCount];
			}
			else {
				if (isCreate) {
					if (isEntryBond) j = fillSQLEntry(entryGUID, bondGUID, adapateCount, currencyGUIDMain, currencyValMain);
					else j = fillSQLBond(entryGUID, bondGUID, adapateCount, currencyGUIDMain, currencyValMain);
				}
				else {
					// Not a create: the first sqlCount rows already in rows are kept, and the
					// array is resized around them.
					j = fillHOLD(adapateCount);
				}
			}
			for (int i = 0; i < adapateCount; i++) {
				j++;
				// The data elements themselves are placed in rows, not copies, so setting Number
				// and isNew here also changes the caller's objects. isNew makes getView format
				// these rows with priceNone.
				rows[j] = data[i];
				rows[j].Number = j + 1;
				rows[j].isNew = true;
			}
		}
		catch (Exception ex) {
			Global.addError("Acc041", ex);
		}
	}

	/**
	 * Loads the stored lines of an entry into rows and returns the index of the last one filled,
	 * or -1. It sets sqlCount to the number of loaded lines and sizes rows to sqlCount +
	 * adapateCount, which leaves the tail null for excute to fill.
	 */
	public int fillSQLEntry(String entryGUID, String bondGUID, int adapateCount, String currencyGUIDMain, double currencyValMain) throws Exception {
		int j = -1;
		String entryItemsGUID = "";

		String accountGUID = "00000000-0000-0000-0000-000000000000";
		// With no bond GUID, the entry GUID is used directly and accountGUID stays the zero GUID
		// in the filter below. With a bond, the bond's entry and its own account are read from
		// Bonds.
		if (bondGUID.equals("00000000-0000-0000-0000-000000000000")) {
			entryItemsGUID = entryGUID;
		}
		else {
			String sql = " select EntryGUID, AccountGUID from Bonds where GUID = '" + bondGUID + "'";
			ArbDbCursor dr = Global.con().rawQuery(sql);
			try {
				dr.moveToFirst();
				if (!dr.isAfterLast()) {
					entryItemsGUID = dr.getGuid("EntryGUID");
					accountGUID = dr.getGuid("AccountGUID");
				}
				else {
					entryItemsGUID = "00000000-0000-0000-0000-000000000000";
					accountGUID = "00000000-0000-0000-0000-000000000000";
				}
			}
			finally {
				dr.close();
			}
		}
		// No entry was found. The rows array then holds only the new rows, and excute starts
		// writing at index 0.
		if (entryItemsGUID.equals("00000000-0000-0000-0000-000000000000")) {
			sqlCount = 0;
			rowCount = adapateCount;
			rows = new TAdapterBonds[rowCount];
			return -1;
		}
		try {
			String sql;
			// Lines of the bond's own account are left out by AccountGUID <> accountGUID. Accounts
			// and Currency are inner joins, so a line whose account or currency row is missing is
			// not loaded. Cost is a left join, and Coalesce turns a missing cost into an empty
			// code and name.
			sql 
			= " select it.Number as Number, it.GUID as GUID, it.AccountGUID as AccountGUID, Accounts.Code as AccountCode, Accounts." + Global.getFieldName() + " as AccountName, Accounts.Type as AccType,"
			+ " Currency.Code as CurrencyCode, Currency." + Global.getFieldName() + " as CurrencyName, Coalesce(Cost.Code, '') as CostCode, Coalesce(Cost." + Global.getFieldName() + ", '') as CostName,"
			+ " it.Debit as Debit, it.Credit as Credit, it.CostGUID, it.CurrencyGUID, it.CurrencyVal, it.Notes as Notes"
			+ " from " + tableName + " as it "
			+ " inner join Accounts on Accounts.GUID = AccountGUID "
			+ " inner join Currency on Currency.GUID = it.CurrencyGUID "
			+ " left join Cost on Cost.GUID = it.CostGUID "
			+ " where it.ParentGUID = '" + entryItemsGUID + "' and it.AccountGUID <> '" + accountGUID + "' order by it.Number ";

			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(sql);

				sqlCount = cursor.getCountRow();
				rowCount = sqlCount + adapateCount;

				rows = new TAdapterBonds[rowCount];

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					j++;
					rows[j] = new TAdapterBonds();
					rows[j].Number = j + 1;
					rows[j].guid = cursor.getGuid("GUID");
					rows[j].accGUID = cursor.getGuid("AccountGUID");
					if (Setting.isShowCode) {
						rows[j].accName = cursor.getStr("AccountCode") + "- " + cursor.getStr("AccountName");
					}
					else {
						rows[j].accName = cursor.getStr("AccountName");
					}
					rows[j].accType = cursor.getInt("AccType");
					// Stored amounts are divided by the line's rate to give the amount in the
					// line's currency; for example, Debit 150 with CurrencyVal 1.5 gives 100.
					rows[j].debit = cursor.getDouble("Debit") / cursor.getDouble("CurrencyVal");
					rows[j].credit = cursor.getDouble("Credit") / cursor.getDouble("CurrencyVal");
					rows[j].notes = cursor.getStr("Notes");

					rows[j].costCode = cursor.getStr("CostCode");
					rows[j].costGUID = cursor.getGuid("CostGUID");
					rows[j].costName = cursor.getStr("CostName");
					
					// A line in the main currency at the main rate is shown with no currency (zero
					// GUID, tie 1), and so is a line stored with the zero currency GUID. Any other
					// line keeps its currency name, its GUID and its rate as currencyTie. This
					// GUID comparison is case-sensitive, unlike the one in fillSQLBond.
					if (currencyGUIDMain.equals(cursor.getGuid("CurrencyGUID")) && cursor.getDouble("CurrencyVal") == currencyValMain) {
						rows[j].currencyCode = "";
						rows[j].currencyGUID = "00000000-0000-0000-0000-000000000000";
						rows[j].currencyTie = 1d;
					}
					else {
						if (cursor.getGuid("CurrencyGUID").equals("00000000-0000-0000-0000-000000000000")) {
							rows[j].currencyCode = "";
							rows[j].currencyGUID = "00000000-0000-0000-0000-000000000000";
							rows[j].currencyTie = 1d;
						}
						else {
							rows[j].currencyCode = cursor.getStr("CurrencyName");
							rows[j].currencyGUID = cursor.getGuid("CurrencyGUID");
							rows[j].currencyTie = cursor.getDouble("CurrencyVal");
						}
					}

					cursor.moveToNext();
				}
			}
			finally {
				if (cursor != null) cursor.close();
			}
		}
		catch (Exception ex) {
			// Errors are logged and j is still returned, so excute appends the new rows after
			// however many lines were filled.
			Global.addError("Acc264", ex);
		}

		return j;
	}
	/**
	 * Loads lines as fillSQLEntry does, but also reads each account's tax and folds VAT lines into
	 * the item line they belong to. Lines whose ParentVatGUID is not the zero GUID are VAT lines
	 * and get no row of their own.
	 */
	public int fillSQLBond(String entryGUID, String bondGUID, int adapateCount, String currencyGUIDMain, double currencyValMain) throws Exception {
		int j = -1;
		String entryItemsGUID = "";

		String accountGUID = "00000000-0000-0000-0000-000000000000";
		if (bondGUID.equals("00000000-0000-0000-0000-000000000000")) {
			entryItemsGUID = entryGUID;
		}
		else {
			String sql = " select EntryGUID, AccountGUID from Bonds where GUID = '" + bondGUID + "'";
			ArbDbCursor dr = Global.con().rawQuery(sql);
			try {
				dr.moveToFirst();
				if (!dr.isAfterLast()) {
					entryItemsGUID = dr.getGuid("EntryGUID");
					accountGUID = dr.getGuid("AccountGUID");
				}
				else {
					entryItemsGUID = "00000000-0000-0000-0000-000000000000";
					accountGUID = "00000000-0000-0000-0000-000000000000";
				}
			}
			finally {
				dr.close();
			}
		}
		if (entryItemsGUID.equals("00000000-0000-0000-0000-000000000000")) {
			sqlCount = 0;
			rowCount = adapateCount;
			rows = new TAdapterBonds[rowCount];
			return -1;
		}
		try {
			String sql;
			sql 
			= " select it.Number as Number, it.GUID as GUID, it.ParentVatGUID, it.AccountGUID as AccountGUID, Accounts.Code as AccountCode, Accounts." + Global.getFieldName() + " as AccountName,"
			+ " Currency.Code as CurrencyCode, Currency." + Global.getFieldName() + " as CurrencyName, Coalesce(Cost.Code, '') as CostCode, Coalesce(Cost." + Global.getFieldName() + ", '') as CostName,"
			+ " it.Debit as Debit, it.Credit as Credit, it.CostGUID, it.CurrencyGUID, it.CurrencyVal, it.Notes as Notes "
			+ " , Accounts.Type as AccType"
			+ ", Accounts.TaxGUID "
			+ " , Coalesce(Taxes.Price, 0) as TaxPrice "
			+ " , Coalesce(Taxes.Type, 0) as TaxType "
			+ " from " + tableName + " as it "
			+ " inner join Accounts on Accounts.GUID = it.AccountGUID "
			+ " inner join Currency on Currency.GUID = it.CurrencyGUID "
			+ " left join Taxes on Taxes.GUID = Accounts.TaxGUID "
			+ " left join Cost on Cost.GUID = it.CostGUID "
			+ " where it.ParentGUID = '" + entryItemsGUID + "' and it.AccountGUID <> '" + accountGUID + "' order by it.Number ";

			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(sql);

				// VAT lines (with a parent item) are merged into their parent row, not shown as rows
				cursor.moveToFirst();
				// Number of rows to allocate: every cursor row minus the VAT lines. For example, 5
				// lines of which 2 have a ParentVatGUID give countItems 3, and with adapateCount 1
				// rows gets length 4.
				int countItems = cursor.getCountRow();
				while (!cursor.isAfterLast()) {
					if (!cursor.getGuid("ParentVatGUID").equals("00000000-0000-0000-0000-000000000000")) --countItems;
					cursor.moveToNext();
				}
				Global.addMes("countItems: " + countItems);

				sqlCount = countItems;
				rowCount = sqlCount + adapateCount;

				rows = new TAdapterBonds[rowCount];

				// Second pass: one row per item line, in Number order, numbered from 1.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					boolean isMainItem = cursor.getGuid("ParentVatGUID").equals("00000000-0000-0000-0000-000000000000");
					if (isMainItem) {
						j++;
						rows[j] = new TAdapterBonds();
						rows[j].Number = j + 1;
						rows[j].guid = cursor.getGuid("GUID");
						rows[j].accGUID = cursor.getGuid("AccountGUID");
						if (Setting.isShowCode) {
							rows[j].accName = cursor.getStr("AccountCode") + "- " + cursor.getStr("AccountName");
						}
						else {
							rows[j].accName = cursor.getStr("AccountName");
						}
						rows[j].accType = cursor.getInt("AccType");
						rows[j].debit = cursor.getDouble("Debit") / cursor.getDouble("CurrencyVal");
						rows[j].credit = cursor.getDouble("Credit") / cursor.getDouble("CurrencyVal");
						rows[j].notes = cursor.getStr("Notes");

						rows[j].costCode = cursor.getStr("CostCode");
						rows[j].costGUID = cursor.getGuid("CostGUID");
						rows[j].costName = cursor.getStr("CostName");

						rows[j].taxGUID = cursor.getGuid("TaxGUID");
						rows[j].taxPrice = cursor.getDouble("TaxPrice");
						rows[j].taxType = cursor.getInt("TaxType");
						
						// The currency match is case-insensitive here; otherwise the rule is the
						// same as in fillSQLEntry.
						if (currencyGUIDMain.toUpperCase().equals(cursor.getGuid("CurrencyGUID").toUpperCase()) && cursor.getDouble("CurrencyVal") == currencyValMain) {
							rows[j].currencyCode = "";
							rows[j].currencyGUID = "00000000-0000-0000-0000-000000000000";
							rows[j].currencyTie = 1d;
						}
						else {
							if (cursor.getGuid("CurrencyGUID").equals("00000000-0000-0000-0000-000000000000")) {
								rows[j].currencyCode = "";
								rows[j].currencyGUID = "00000000-0000-0000-0000-000000000000";
								rows[j].currencyTie = 1d;
							}
							else {
								rows[j].currencyCode = cursor.getStr("CurrencyName");
								rows[j].currencyGUID = cursor.getGuid("CurrencyGUID");
								rows[j].currencyTie = cursor.getDouble("CurrencyVal");
							}
						}
					}
					cursor.moveToNext();
				}

				// Third pass: each VAT line is matched to its item row by GUID,
				// case-insensitively. The slots after the loaded rows are still null at this
				// point, hence the null check.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String parentVatGUID = cursor.getGuid("ParentVatGUID");
					if (!parentVatGUID.equals("00000000-0000-0000-0000-000000000000")) {
						for (int i = 0; i < rows.length; ++i) {
							if (rows[i] != null) {
								if (rows[i].guid.toUpperCase().equals(parentVatGUID.toUpperCase())) {
									double debitItem = rows[i].debit;
									double creditItem = rows[i].credit;

									double debitVat = cursor.getDouble("Debit") / cursor.getDouble("CurrencyVal");
									double creditVat = cursor.getDouble("Credit") / cursor.getDouble("CurrencyVal");

									// When the item's account has a tax of type 0, the VAT is
									// added back into the item on the side where both the item and
									// the VAT are nonzero, and vatValue is stored negated. For
									// other tax types, or with no tax, vatValue keeps the VAT
									// line's sign. For example, item debit 90 with VAT debit 10
									// and type 0 gives debit 100 and vatValue -10. If a VAT line
									// has both a debit and a credit, the credit value is the one
									// kept.
									if (!rows[i].taxGUID.equals("00000000-0000-0000-0000-000000000000") && rows[i].taxType == 0) {
										if (debitItem != 0) if (debitVat != 0) rows[i].debit = debitItem + debitVat;
										if (creditItem != 0) if (creditVat != 0) rows[i].credit = creditItem + creditVat;
										if (debitVat != 0) rows[i].vatValue = debitVat * (-1);
										if (creditVat != 0) rows[i].vatValue = creditVat * (-1);
									}
									else {
										if (debitVat != 0) rows[i].vatValue = debitVat;
										if (creditVat != 0) rows[i].vatValue = creditVat;
									}

									// The rate is derived only when taxPrice, vatValue and the
									// item total are all nonzero. It is taxPrice, negated for type
									// 0, and reset to 0 unless Global.getCalcVAT of the item
									// amount at that rate matches vatValue, both scaled by 100 and
									// compared through isBalanceZero. Otherwise vatRate is left
									// unchanged.
									if (isCalVAT) {
										double vatValue = rows[i].vatValue;
										double amountItem = rows[i].debit + rows[i].credit;
										double vatRate = 0;
										if (rows[i].taxPrice != 0 && vatValue != 0 && amountItem != 0) {
											vatRate = rows[i].taxPrice;
											if (rows[i].taxType == 0) vatRate = vatRate * (-1);
											if (!Global.isBalanceZero((Global.getCalcVAT(amountItem, vatRate) * 100f) - (vatValue * 100f))) vatRate = 0;
											rows[i].vatRate = vatRate;
										}
									}
								}
							}
						}
					}
					cursor.moveToNext();
				}
			}
			finally {
				if (cursor != null) cursor.close();
			}
		}
		catch (Exception ex) {
			Global.addError("Acc264", ex);
		}

		return j;
	}
	/**
	 * Rebuilds rows when the list is not being created. The first sqlCount rows, the lines loaded
	 * earlier, are copied field by field into temp; rows is then reallocated at sqlCount +
	 * adapateCount, and the copies go back at the same indices. Rows after sqlCount are dropped,
	 * and excute refills those slots from data. Returns sqlCount - 1, which is -1 when sqlCount is
	 * 0.
	 */
	public int fillHOLD(int adapateCount) {
		int j = -1;
		try {
			TAdapterBonds[] temp = new TAdapterBonds[sqlCount];
			for (int i = 0; i < sqlCount; i++) {
				temp[i] = new TAdapterBonds();
				temp[i].guid = rows[i].guid;
				temp[i].itemGUID = rows[i].itemGUID;
				temp[i].entryGUID = rows[i].entryGUID;
				temp[i].Number = rows[i].Number;
				temp[i].accName = rows[i].accName;
				temp[i].accGUID = rows[i].accGUID;
				temp[i].debit = rows[i].debit;
				temp[i].credit = rows[i].credit;
				temp[i].vatValue = rows[i].vatValue;
				temp[i].vatRate = rows[i].vatRate;
				temp[i].currencyCode = rows[i].currencyCode;
				temp[i].currencyGUID = rows[i].currencyGUID;
				temp[i].currencyTie = rows[i].currencyTie;
				temp[i].costCode = rows[i].costCode;
				temp[i].costGUID = rows[i].costGUID;
				temp[i].costName = rows[i].costName;
				temp[i].taxGUID = rows[i].taxGUID;
				temp[i].taxName = rows[i].taxName;
				temp[i].taxPrice = rows[i].taxPrice;
				temp[i].taxType = rows[i].taxType;
				temp[i].accType = rows[i].accType;
				// Only the listed fields carry over; any other field, such as isNew, takes
				// whatever a fresh TAdapterBonds holds.
				temp[i].notes = rows[i].notes;
			}
			rowCount = sqlCount + adapateCount;
			rows = new TAdapterBonds[rowCount];
			for (int i = 0; i < sqlCount; i++) {
				j++;
				rows[j] = new TAdapterBonds();
				rows[j].guid = temp[i].guid;
				rows[j].itemGUID = temp[i].itemGUID;
				rows[j].entryGUID = temp[i].entryGUID;
				rows[j].Number = temp[i].Number;
				rows[j].accName = temp[i].accName;
				rows[j].accGUID = temp[i].accGUID;
				rows[j].debit = temp[i].debit;
				rows[j].credit = temp[i].credit;
				rows[j].vatValue = temp[i].vatValue;
				rows[j].vatRate = temp[i].vatRate;
				rows[j].currencyCode = temp[i].currencyCode;
				rows[j].currencyGUID = temp[i].currencyGUID;
				rows[j].currencyTie = temp[i].currencyTie;
				rows[j].costCode = temp[i].costCode;
				rows[j].costGUID = temp[i].costGUID;
				rows[j].costName = temp[i].costName;
				rows[j].taxGUID = temp[i].taxGUID;
				rows[j].taxName = temp[i].taxName;
				rows[j].taxPrice = temp[i].taxPrice;
				rows[j].taxType = temp[i].taxType;
				rows[j].accType = temp[i].accType;
				rows[j].notes = temp[i].notes;
			}
		}
		catch (Exception ex) {
			Global.addError("Acc265", ex);
		}

		return j;
	}
	/**
	 * Selects and scrolls to the first row whose GUID equals guid exactly; when none matches,
	 * selectRow is left as it was.
	 */
	public void setSelect(String guid) {
		for (int i = 0; i < rowCount; i++) {
			if (rows[i].guid.equals(guid)) {
				selectRow = i;
				list.setSelection(i);
				break;
			}
		}
	}
	/**
	 * Index of the first row with exactly that GUID, or -1 when there is none.
	 */
	public int getIndexGUID(String guid) {
		int index = -1;
		for (int i = 0; i < rowCount; i++) {
			if (rows[i].guid.equals(guid)) {
				index = i;
				break;
			}
		}
		return index;
	}
	/**
	 * Replaces an entry's lines with one line per row that is not marked for removal. The existing
	 * lines for entryGUID are deleted first. createItems then receives the array and j, the index
	 * of the last filled item; the array has rowCount * 3 slots, of which only j + 1 are used.
	 */
	public void saveDetailsEntry(String entryGUID, String currencyGUIDMain, double currencyValMain) throws Exception {
		String sql = "delete from " + tableName + " where ParentGUID = '" + entryGUID + "'";
		Global.con().execSQL(sql);

		EntryItems[] entryItems = new EntryItems[rowCount * 3];
		int j = -1;
		for (int i = 0; i < rowCount; i++) {
			if (isDeleteDetails(rows[i].guid) == -1) {
				j++;
				entryItems[j] = new EntryItems();
				entryItems[j].guid = Global.newGuid();
				entryItems[j].accGUID = rows[i].accGUID;
				// With exactly two rows, each line takes the other row's account as its contra
				// account; otherwise contra is the zero GUID. rowCount also counts rows marked for
				// removal.
				if (rowCount == 2) {
					if (i == 0) entryItems[j].contraGUID = rows[1].accGUID;
					else entryItems[j].contraGUID = rows[0].accGUID;
				}
				else entryItems[j].contraGUID = "00000000-0000-0000-0000-000000000000";
				// Rows with no currency are stored in the main currency at the main rate, and
				// other rows at their own rate; for example, debit 100 at rate 1.5 is stored as
				// 150.
				if (rows[i].currencyGUID.equals("00000000-0000-0000-0000-000000000000")) {
					entryItems[j].debit = rows[i].debit * currencyValMain;
					entryItems[j].credit = rows[i].credit * currencyValMain;

					entryItems[j].currencyGUID = currencyGUIDMain;
					entryItems[j].currencyVal = currencyValMain;
				}
				else {
					entryItems[j].debit = rows[i].debit * rows[i].currencyTie;
					entryItems[j].credit = rows[i].credit * rows[i].currencyTie;

					entryItems[j].currencyGUID = rows[i].currencyGUID;
					entryItems[j].currencyVal = rows[i].currencyTie;
				}
				entryItems[j].notes = rows[i].notes;
				entryItems[j].costGUID = rows[i].costGUID;
			}
		}

		ArbPluginEntryBonds arbPluginEntryBonds = new ArbPluginEntryBonds();
		arbPluginEntryBonds.createItems(entryItems, j, entryGUID, Global.userGUID, false, true);
	}
	/**
	 * Writes a bond's entry header and lines. The bond's EntryGUID and its own AccountGUID are
	 * read first. If EntryBonds has no row with that GUID, a new header is inserted and the bond
	 * is pointed at it; otherwise the header is updated. The lines under the entry are then
	 * deleted and rebuilt from rows. Each item gets an optional VAT line and, unless
	 * isEntryEachItem is set, a counter line on the bond's account.
	 */
	public void saveDetailsBond(String bondGUID, String date, String currencyGUIDMain, double currencyValMain, int securityID) throws Exception {
		Global.addMes("saveBondDetails: " + bondGUID);

		String entryGUID = "";
		String accountGUID = "00000000-0000-0000-0000-000000000000";
		String sql = " select EntryGUID, AccountGUID from Bonds where GUID = '" + bondGUID + "'";
		ArbDbCursor cursor = Global.con().rawQuery(sql);
		try {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				entryGUID = cursor.getGuid("EntryGUID");
				accountGUID = cursor.getGuid("AccountGUID");
			}
			else {
				entryGUID = "00000000-0000-0000-0000-000000000000";
				accountGUID = "00000000-0000-0000-0000-000000000000";
			}
		}
		finally {
			cursor.close();
		}

		Global.addMes("EntryBonds GUID = '" + entryGUID + "'");
		// New header: its number is one more than the highest among EntryBonds rows with
		// IsEntryStart = 0. A fresh GUID replaces the one read from Bonds, and both the insert and
		// the Bonds update use it.
		if (Global.con().getCount("EntryBonds", "GUID = '" + entryGUID + "'") == 0) {
			//EntryNumber
			int number = ArbDbGlobal.getMaxNumber("EntryBonds", "IsEntryStart = 0");
			number += 1;
			entryGUID = Global.newGuid();

			//save in entry
			sql 
			= " insert into EntryBonds " 
					+ " (Number, GUID, Date, Notes, CurrencyGUID, CurrencyVal, IsEntryStart, IsPosted, SecurityID, ModifiedDate, UserGUID) " 
					+ " values " 
					+ " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " 
					;

			ArbDbStatement st = Global.con().compileStatement(sql);
			st.bindInt(1, number);
			st.bindGuid(2, entryGUID);
			st.bindDate(3, date);
			st.bindStr(4, "");
			st.bindGuid(5, currencyGUIDMain);
			st.bindDouble(6, currencyValMain);
			st.bindBool(7, false);
			st.bindBool(8, act.bondsPatterns.isAutoPostingAccounts);
			st.bindInt(9, securityID);
			st.bindDateTime(10, Global.getDateTimeNow());				
			st.bindGuid(11, Global.userGUID);

			st.executeInsert();

			//Update Bond
			String updateSQL
			= " update Bonds set " 
					+ " EntryGUID = ? "
					+ " where GUID = ?"
					;

			ArbDbStatement updateST = Global.con().compileStatement(updateSQL);

			updateST.bindGuid(1, entryGUID);
			updateST.bindGuid(2, bondGUID);

			updateST.executeUpdate();
		}
		else {
			//Edit: save in entry
			sql 
			= " update EntryBonds set " 
					+ " Date = ?,"
					+ " Notes = ?,"
					+ " CurrencyGUID = ?,"
					+ " CurrencyVal = ?,"
					+ " SecurityID = ?,"
					+ " ModifiedDate = ?,"
					+ " UserGUID = ? "
					+ " where GUID = ? " 
					;
			ArbDbStatement st = Global.con().compileStatement(sql);

			st.bindDate(1, date);
			st.bindStr(2, "");
			st.bindGuid(3, currencyGUIDMain);
			st.bindDouble(4, currencyValMain);
			st.bindInt(5, securityID);
			st.bindDateTime(6, Global.getDateTimeNow());				
			st.bindGuid(7, Global.userGUID);

			st.bindGuid(8, entryGUID);

			st.executeUpdate();
		}

		//save in entryItems
		sql = "delete from " + tableName + " where ParentGUID = '" + entryGUID + "'";
		Global.con().execSQL(sql);

		String currencyGUID = currencyGUIDMain;
		double currencyVal = currencyValMain;
		// Each row can emit one line per compound member, plus a VAT line and a counter line for
		// each. The factor 10 is the initial size. A compound account whose members need more
		// grows the array.
		EntryItems[] entryItems = new EntryItems[rowCount * 10];
		// Default cost centers: the bond account's cost for counter lines and the default VAT
		// account's cost for VAT lines. With isCostAccBoth, both are replaced by each row's own
		// cost center as the loop reaches that row.
		String costGUIDCredit = ArbDbAccountNew.getCostAccount(accountGUID);
		String costGUIDDebit = ArbDbAccountNew.getCostAccount(defVatAccGUID);

		int j = -1;
		for (int i = 0; i < rowCount; i++) {
			if (isDeleteDetails(rows[i].guid) == -1) {
				if (!rows[i].currencyGUID.equals("00000000-0000-0000-0000-000000000000")) {
					currencyGUID = rows[i].currencyGUID;
					currencyVal = rows[i].currencyTie;
				}
				else {
					currencyGUID = currencyGUIDMain;
					currencyVal = currencyValMain;
				}

				String costGUID = rows[i].costGUID;
				if (isCostAccBoth) {
					costGUIDCredit = costGUID;
					costGUIDDebit = costGUIDCredit;
				}

				double debit = rows[i].debit;
				double credit = rows[i].credit;
				double vatValue = rows[i].vatValue;
				String notes = rows[i].notes;
				double debitVat = 0;
				double creditVat = 0;

				// creditAcc and debitAcc are the amounts for the bond account's counter line;
				// debit and credit are the amounts for the item line.
				double creditAcc = credit;
				double debitAcc = debit;
				// A positive vatValue is VAT on top: the item keeps its amount, and the counter
				// line grows by the VAT on the nonzero side. For example, debit 100 with vatValue
				// 15 gives item debit 100, VAT line debit 15 and counter credit 115.
				if (vatValue > 0) {
					if (credit != 0) creditAcc = credit + vatValue;
					if (debit != 0) debitAcc = debit + vatValue;
				}
				else if (vatValue < 0) {
					// VAT included in the amount: the item side is reduced, the bond account side keeps the full amount
					if (credit != 0) credit = credit + vatValue;
					// For example, debit 115 with vatValue -15 gives item debit 100, VAT line
					// debit 15 and counter credit 115.
					if (debit != 0) debit = debit + vatValue;
				}

				// compound account: split between its member accounts by their rates
				if (rows[i].accType == 4) {
					// Members come from AccountItems, with Rate as a percentage. The query runs on
					// conSync and reuses the cursor variable from the Bonds lookup above.
					sql = " select Accounts.GUID, Accounts.Name, AccountItems.Rate, Accounts.IsForceCostCenter, Accounts.CostGUID from AccountItems " 
							+ " inner join Accounts on Accounts.GUID = AccountItems.AccountGUID " 
							+ " where AccountItems.ParentGUID = " + Conv.quotedGuid(rows[i].accGUID)
							;
					
					cursor = Global.conSync().rawQuery(sql);
					try {
						cursor.moveToFirst();
						// The member count sizes the array for this row and the rows after it.
						int countMembers = cursor.getCountRow();
						// Makes room for up to three items per member of this row plus three per
						// remaining row. For example, j = 5 with 4 members and 2 rows left needs 6
						// + 12 + 6 = 24 slots.
						if (entryItems.length < j + 1 + countMembers * 3 + (rowCount - i - 1) * 3) entryItems = Arrays.copyOf(entryItems, j + 1 + countMembers * 3 + (rowCount - i - 1) * 3);
						while (!cursor.isAfterLast()) {
							String accGUIDDetails = cursor.getGuid("GUID");
							String accNameDetails = cursor.getStr("Name");
							double ratePerc = cursor.getDouble("Rate");
							// Each member gets Rate percent of the item amounts and of the counter
							// amounts; for example, Rate 40 of debit 100 gives 40.
							double compoundDebit = ratePerc * debit / 100;
							double compoundCredit = ratePerc * credit / 100;

							double compoundDebitAcc = ratePerc * debitAcc / 100;
							double compoundCreditAcc = ratePerc * creditAcc / 100;

							boolean isForceCostCenter = cursor.getBool("IsForceCostCenter");
							String costGUIDCompound = rows[i].costGUID;
							// A member that forces a cost center uses its own CostGUID only when
							// the row has none set.
							if (isForceCostCenter && rows[i].costGUID.equals("00000000-0000-0000-0000-000000000000")) costGUIDCompound = cursor.getGuid("CostGUID");

							j++;
							entryItems[j] = new EntryItems();
							entryItems[j].guid = Global.newGuid();
							entryItems[j].accGUID = accGUIDDetails;
							entryItems[j].accName = accNameDetails;
							entryItems[j].contraGUID = accountGUID;
							entryItems[j].debit = compoundDebit * currencyVal;
							entryItems[j].credit = compoundCredit * currencyVal;
							entryItems[j].costGUID = costGUIDCompound;
							entryItems[j].currencyGUID = currencyGUID;
							entryItems[j].currencyVal = currencyVal;
							entryItems[j].notes = notes;

							if (vatValue != 0) {
								// VAT is written as a positive amount on the item's side: on the
								// debit if the item debit is nonzero, otherwise on the credit.
								if (vatValue < 0) vatValue *= -1;
								
								if (debit != 0) {
									debitVat = vatValue;
									creditVat = 0;
								}
								else if (credit != 0) {
									debitVat = 0;
									creditVat = vatValue;
								}
								double comDebit = ratePerc * debitVat / 100;
								double comCredit = ratePerc * creditVat / 100;

								j++;
								entryItems[j] = new EntryItems();
								entryItems[j].accGUID = defVatAccGUID;
								entryItems[j].contraGUID = accountGUID;
								entryItems[j].debit = comDebit * currencyVal;
								entryItems[j].credit = comCredit * currencyVal;
								entryItems[j].costGUID = costGUIDDebit;
								entryItems[j].currencyGUID = currencyGUID;
								entryItems[j].currencyVal = currencyVal;
								
								// The VAT line points at the member line written just before it,
								// and its notes name that member.
								entryItems[j].parentVatGUID = entryItems[j - 1].guid;
								entryItems[j].notes = Global.getLang(R.string.account_vat) + ": " + entryItems[j - 1].accName;
							}

							// Unless isEntryEachItem is set, each member gets a counter line on
							// the bond's account with debit and credit swapped, tagged with the
							// main currency and main rate.
							if (!isEntryEachItem) {
								j++;
								entryItems[j] = new EntryItems();
								entryItems[j].accGUID = accountGUID;
								entryItems[j].contraGUID = accGUIDDetails;
								entryItems[j].debit = compoundCreditAcc * currencyVal;
								entryItems[j].credit = compoundDebitAcc * currencyVal;
								entryItems[j].costGUID = costGUIDCredit;
								entryItems[j].currencyGUID = currencyGUIDMain;
								entryItems[j].currencyVal = currencyValMain;
								entryItems[j].notes = notes;
							}

							cursor.moveToNext();
						}
					}
					finally {
						cursor.close();
					}
				}
				else {
					// Plain account: one item line, then an optional VAT line and an optional
					// counter line, in that order, so j - 1 is the item line when the VAT line is
					// built.
					j++;
					entryItems[j] = new EntryItems();
					entryItems[j].guid = Global.newGuid();
					entryItems[j].accGUID = rows[i].accGUID;
					entryItems[j].accName = rows[i].accName;
					entryItems[j].contraGUID = accountGUID;
					entryItems[j].debit = debit * currencyVal;
					entryItems[j].credit = credit * currencyVal;
					entryItems[j].costGUID = costGUID;
					entryItems[j].currencyGUID = currencyGUID;
					entryItems[j].currencyVal = currencyVal;
					entryItems[j].notes = notes;

					// Same VAT line as in the compound branch, but for the whole amount; it links
					// to the item line through parentVatGUID.
					if (vatValue != 0) {
						if (vatValue < 0) vatValue *= -1;
						if (debit != 0) {
							debitVat = vatValue;
							creditVat = 0;
						}
						else if (credit != 0) {
							debitVat = 0;
							creditVat = vatValue;
						}
						
						j++;
						entryItems[j] = new EntryItems();
						entryItems[j].guid = Global.newGuid();
						entryItems[j].accGUID = defVatAccGUID;
						entryItems[j].contraGUID = accountGUID;
						entryItems[j].debit = debitVat * currencyVal;
						entryItems[j].credit = creditVat * currencyVal;
						entryItems[j].costGUID = costGUIDDebit;
						entryItems[j].currencyGUID = currencyGUID;
						entryItems[j].currencyVal = currencyVal;
						
						entryItems[j].parentVatGUID = entryItems[j - 1].guid;
						entryItems[j].notes = Global.getLang(R.string.account_vat) + ": " + entryItems[j - 1].accName;
					}
					
					// Counter line for the whole row: creditAcc becomes the debit and debitAcc the
					// credit on the bond's account.
					if (!isEntryEachItem) {
						j++;
						entryItems[j] = new EntryItems();
						entryItems[j].guid = Global.newGuid();
						entryItems[j].accGUID = accountGUID;
						entryItems[j].contraGUID = rows[i].accGUID;
						entryItems[j].debit = creditAcc * currencyVal;
						entryItems[j].credit = debitAcc * currencyVal;
						entryItems[j].costGUID = costGUIDCredit;
						entryItems[j].currencyGUID = currencyGUIDMain;
						entryItems[j].currencyVal = currencyValMain;
						entryItems[j].notes = notes;
					}
				}
			}
		}
		ArbPluginEntryBonds arbPluginEntryBonds = new ArbPluginEntryBonds();
		arbPluginEntryBonds.createItems(entryItems, j, entryGUID, Global.userGUID, false, true);
	}
	/**
	 * Deletes the lines and the header of the entry linked to bondGUID; the Bonds row itself is
	 * not changed here.
	 */
	public void deleteDetails(String bondGUID) throws Exception {
		String entryGUID = Global.con().getValueGuid("Bonds", "EntryGUID", "GUID = '" + bondGUID + "'");

		String sql = "delete from " + tableName + " where ParentGUID = '" + entryGUID + "'";
		Global.con().execSQL(sql);

		sql = "delete from EntryBonds where GUID = '" + entryGUID + "'";
		Global.con().execSQL(sql);

	}
	/**
	 * Returns false when any row not marked for removal already uses accountGUID, and true
	 * otherwise, including when there are no rows.
	 */
	public boolean checkDetails(String accountGUID) {
		boolean isCheck = true;
		try {
			for (int i = 0; i < rowCount; i++) {
				if (isDeleteDetails(rows[i].guid) == -1) {
					if (rows[i].accGUID.equals(accountGUID)) {
						isCheck = false;
						break;
					}
				}
			}
		}
		catch (Exception ex) {
			Global.addError("Acc013", ex);
		}
		return isCheck;
	}
	public int getCountRow() {
		return rowCount;
	}
	/**
	 * Sum of debits in the main currency: each row's amount is scaled by currencyTie(i) and
	 * divided by currencyValMain. For example, debit 100 with a tie of 1.5 and a main rate of 1
	 * adds 150. Rows marked for removal are skipped.
	 */
	public double getTotalDebit() {
		double totalDebit = 0;
		try {
			for (int i = 0; i < rowCount; i++) {
				if (isDeleteDetails(rows[i].guid) == -1) {
					totalDebit += (rows[i].debit * currencyTie(i)) / currencyValMain;
				}
			}
		}
		catch (Exception ex) {
			Global.addError("Acc006", ex);
		}
		return totalDebit;
	}
	/**
	 * Same conversion as getTotalDebit, applied to vatValue, which fillSQLBond stores negated for
	 * tax type 0.
	 */
	public double getTotalVat() {
		double totalVat = 0;
		try {
			for (int i = 0; i < rowCount; i++) {
				if (isDeleteDetails(rows[i].guid) == -1) {
					totalVat += (rows[i].vatValue * currencyTie(i)) / currencyValMain;
				}
			}
		}
		catch (Exception ex) {
			Global.addError("Acc006", ex);
		}
		return totalVat;
	}

	/**
	 * Same conversion as getTotalDebit, applied to credits.
	 */
	public double getTotalCredit() {
		double totalCredit = 0;
		try {
			for (int i = 0; i < rowCount; i++) {
				if (isDeleteDetails(rows[i].guid) == -1) {
					totalCredit += (rows[i].credit * currencyTie(i)) / currencyValMain;
				}
			}
		}
		catch (Exception ex) {
			Global.addError("Acc012", ex);
		}
		return totalCredit;
	}
	
	/**
	 * Recomputes vatValue from vatRate for rows that have a rate; rows with rate 0 keep their
	 * vatValue. A negative rate passes its magnitude to getTax1 with multi 0, and a positive rate
	 * passes it with multi 1. The amount is the absolute difference of debit and credit, and a
	 * zero amount gives vatValue 0.
	 */
	public void updateVat() {
		try {
			for (int i = 0; i < rowCount; i++) {
				if (isDeleteDetails(rows[i].guid) == -1) {
					int multi = 1;
					double vat = rows[i].vatRate;
					if (vat != 0) {
						if (vat < 0) {
							multi = 0;
							vat *= -1;
						}
						else multi = 1;
						
						double amount = rows[i].debit - rows[i].credit;
						if (amount < 0) amount *= -1;
						if (amount != 0 && vat != 0) {
							vat = ArbDbGlobal.getTax1(amount, vat, multi);
						}
						else {
							vat = 0;
						}
						rows[i].vatValue = vat;
					}
				}
			}
		}
		catch (Exception ex) {
			Global.addError("Acc012", ex);
		}
	}

	/**
	 * Counts the rows not marked for removal, whereas getCount counts every slot.
	 */
	public int getTotalRows() {
		int totalRows = 0;
		try {
			for (int i = 0; i < rowCount; i++) {
				if (isDeleteDetails(rows[i].guid) == -1) {
					++totalRows;
				}
			}
		}
		catch (Exception ex) {
			Global.addError("Acc687", ex);
		}
		return totalRows;
	}
	
	//adapter
	public int getCount() {
		return rowCount;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the LayoutView holder stored in a recycled row. Field visibility follows the pattern
	 * flags and is set only when a row is first inflated.
	 */
	public View getView(int position, View row, ViewGroup parent) {
		LayoutView holder = null;
		try {
			LayoutInflater inflater = act.getLayoutInflater();
			if (row == null) {
				holder = new LayoutView();
				row = inflater.inflate(R.layout.box_details_entry_bonds, null);			

				holder.textNumber = (TextView)row.findViewById(R.id.textNumber);
				Global.setSizeTextView(holder.textNumber);
				holder.textAccount = (TextView)row.findViewById(R.id.textAccount);
				Global.setSizeTextView(holder.textAccount);
				holder.textDebit = (TextView)row.findViewById(R.id.textDebit);
				Global.setSizeTextView(holder.textDebit);
				holder.textCredit = (TextView)row.findViewById(R.id.textCredit);
				Global.setSizeTextView(holder.textCredit);

				holder.textVatValue = (TextView)row.findViewById(R.id.textVatValue);
				Global.setSizeTextView(holder.textVatValue);

				holder.textVatRate = (TextView)row.findViewById(R.id.textVatRate);
				Global.setSizeTextView(holder.textVatRate);

				holder.textNotes = (TextView)row.findViewById(R.id.textNotes);
				Global.setSizeTextView(holder.textNotes);

				holder.textCurrency = (TextView)row.findViewById(R.id.textCurrency);
				Global.setSizeTextView(holder.textCurrency);
				holder.textCost = (TextView)row.findViewById(R.id.textCost);
				Global.setSizeTextView(holder.textCost);

				holder.imageRemove = (ImageView)row.findViewById(R.id.imageRemove);
				holder.linearRemove = (LinearLayout)row.findViewById(R.id.linearRemove);

				holder.imageRemove.setVisibility(View.VISIBLE);
				
				if (!isFieldDebit) row.findViewById(R.id.layoutDebit).setVisibility(View.GONE);
				if (!isFieldCredit) row.findViewById(R.id.layoutCredit).setVisibility(View.GONE);
				if (!isFieldVATValue) row.findViewById(R.id.layoutVatValue).setVisibility(View.GONE);
				if (!isFieldVATRate) row.findViewById(R.id.layoutVatRate).setVisibility(View.GONE);
				if (!isFieldCurrency) row.findViewById(R.id.linearCurrency).setVisibility(View.GONE);
				if (!isFieldCost) row.findViewById(R.id.linearCost).setVisibility(View.GONE);
				if (!isFieldNotes) row.findViewById(R.id.layoutNotes).setVisibility(View.GONE);
				row.setTag(holder);
			}
			else {
				holder = (LayoutView)row.getTag();
			}

			if (rows[position] != null) {
				holder.textNumber.setText(Integer.toString(rows[position].Number));
				holder.textAccount.setText(rows[position].accName);
				// New rows are formatted with priceNone and loaded rows with price.
				if (rows[position].isNew) {
					holder.textDebit.setText(ArbDbFormat.priceNone(rows[position].debit));
					holder.textCredit.setText(ArbDbFormat.priceNone(rows[position].credit));
					holder.textVatValue.setText(ArbDbFormat.priceNone(rows[position].vatValue));
					holder.textVatRate.setText(ArbDbFormat.priceNone(rows[position].vatRate));
				}
				else {
					holder.textDebit.setText(ArbDbFormat.price(rows[position].debit));
					holder.textCredit.setText(ArbDbFormat.price(rows[position].credit));
					holder.textVatValue.setText(ArbDbFormat.price(rows[position].vatValue));
					holder.textVatRate.setText(ArbDbFormat.price(rows[position].vatRate));
				}

				holder.textNotes.setText(rows[position].notes);

				holder.textCurrency.setText(rows[position].currencyCode);
				holder.textCost.setText(rows[position].costName);

				// The position is stored as the tag so remove_click knows which row was tapped.
				holder.linearRemove.setTag(position);
				holder.linearRemove.setOnClickListener(new remove_click());
				holder.imageRemove.setTag(position);
				holder.imageRemove.setOnClickListener(new remove_click());
			}
			else {
				holder.textNumber.setText("");
				holder.textAccount.setText("");
				holder.textDebit.setText("");
				holder.textCredit.setText("");
				holder.textVatValue.setText("");
				holder.textVatRate.setText("");
				holder.textCurrency.setText("");
				holder.textCost.setText("");
				holder.textNotes.setText("");

				holder.linearRemove.setTag(position);
				holder.linearRemove.setOnClickListener(new remove_click());
				holder.imageRemove.setTag(position);
				holder.imageRemove.setOnClickListener(new remove_click());
			}

			// Background order of precedence: a row marked for removal is red; otherwise the
			// selected row gets selectColor; otherwise even positions get rowColor2 and odd
			// positions rowColor1.
			if (isDeleteDetails(rows[position].guid) != -1) {
				holder.setBackgroundColor(Color.RED);
			}
			else {
				if (selectRow == position) {
					holder.setBackgroundColor(selectColor);
				}
				else {
					if (position % 2 == 0) holder.setBackgroundColor(rowColor2);
					else holder.setBackgroundColor(rowColor1);
				}
			}
			holder.setTextColor(Color.BLACK);
		}
		catch (Exception ex) {
			Global.addError("Acc531", ex);
		}

		return row;
	}

	/**
	 * Toggles the removal mark on the tapped row, then redraws the list and updates the totals.
	 * Rows with an empty GUID are not marked.
	 */
	private class remove_click implements View.OnClickListener { 
		public void onClick(View v) {
			try {
				int position = (Integer)v.getTag();
				if (position >= 0 && rows[position] != null) {
					if (!rows[position].guid.equals("")) {
						try {
							addDeleteDetails(rows[position].guid);

							refresh();
							reloadTotal();
						}
						catch (Exception ex) {
							Global.addError("Acc008", ex);
						}
					}
				}
			}
			catch (Exception ex) {
				Global.addError("Acc532", ex);
			}
		}
	}

	//deleteDetails
	public void clearDeleteDetails() {
		indexDeleteDetails = -1;
	}
	/**
	 * Returns the slot of guid in deleteDetailsRow, scanning slots 0 to indexDeleteDetails, or -1
	 * when the GUID is not marked.
	 */
	public int isDeleteDetails(String guid) {
		int index = -1;
		try {
			for (int i = 0; i <= indexDeleteDetails; i++) {
				if (deleteDetailsRow[i].equals(guid)) {
					index = i;
					break;
				}
			}
		}
		catch (Exception ex) {
			Global.addError("Acc533", ex);
		}
		return index;
	}
	/**
	 * Toggles a mark. A marked GUID has its slot overwritten with the zero GUID, which unmarks it
	 * but leaves the slot in use; an unmarked GUID is appended. For example, marking, unmarking
	 * and then marking the same row again uses two slots.
	 */
	public void addDeleteDetails(String guid) {
		try {
			int isDelete = isDeleteDetails(guid);
			if (isDelete != -1) {
				deleteDetailsRow[isDelete] = "00000000-0000-0000-0000-000000000000";
			}
			else {
				indexDeleteDetails++;
				deleteDetailsRow[indexDeleteDetails] = guid;
			}
		}
		catch (Exception ex) {
			Global.addError("Acc534", ex);
		}
	}

	/**
	 * The position is not passed to editRow(); the click handler has already made this row
	 * selectRow.
	 */
	private void editRow(int position) {
		try {
			editRow();
		}
		catch (Exception ex) {
			Global.addError("Acc535", ex);
		}
	}

	//layout
	private class LayoutView {
		LinearLayout linearRemove;
		TextView textNumber;
		TextView textAccount;
		TextView textCurrency;
		TextView textCost;
		TextView textDebit;
		TextView textCredit;
		TextView textVatValue;
		TextView textVatRate;
		TextView textNotes;

		ImageView imageRemove;

		public void setBackgroundColor(int color) {
			linearRemove.setBackgroundColor(color);
			textNumber.setBackgroundColor(color);
			textAccount.setBackgroundColor(color);
			textDebit.setBackgroundColor(color);
			textCredit.setBackgroundColor(color);
			textVatValue.setBackgroundColor(color);
			textVatRate.setBackgroundColor(color);
			textNotes.setBackgroundColor(color);
			textCurrency.setBackgroundColor(color);
			textCost.setBackgroundColor(color);
		}
		public void setTextColor(int color) {
			textNumber.setTextColor(color);
			textAccount.setTextColor(color);
			textDebit.setTextColor(color);
			textCredit.setTextColor(color);
			textVatValue.setTextColor(color);
			textVatRate.setTextColor(color);
			textNotes.setTextColor(color);
			textCurrency.setTextColor(color);
			textCost.setTextColor(color);
		}
	}

	@Override
	public void reloadTotal() {
		getTotalItems();
		act.reloadTotal();
	}
	
	/**
	 * Works like updateVat, but the base amount is the debit, or the credit when the debit is 0,
	 * taken as an absolute value. Rows with rate 0 keep their vatValue.
	 */
	public void getTotalItems() {
		for (int i = 0; i < rowCount; i++) {
			if (isDeleteDetails(rows[i].guid) == -1) {
				int multi = 1;
				double vat = rows[i].vatRate;
				double amount = rows[i].debit;
				if (amount == 0) amount = rows[i].credit;
				if (vat != 0) {
					if (vat < 0) {
						vat *= -1;
						multi = 0;
					}
					else multi = 1;
					if (amount < 0) amount *= -1;
					if (amount != 0 && vat != 0) {
						vat = ArbDbGlobal.getTax1(amount, vat, multi);
					}
					else {
						vat = 0;
					}
					rows[i].vatValue = vat;
				}
			}
		}
	}
}
