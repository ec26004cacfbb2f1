/*
 * Saves a bill with its item lines, updates stock and can also create or refresh its journal
 * entry. createBill1 first rejects any negative quantity. It then reads the pattern's IsInput flag
 * and cost centre and derives the header totals. Next it inserts a new Bills row, or deletes an
 * existing bill's old lines and entry lines and rewrites the row. Each item line goes to BillItems
 * and adjusts stock through Global.setMaterialQtyBill. Assembled materials are expanded into leaf
 * components by the recursive getAssembleFormItems pair, and their cost replaces the header totals
 * before the entry is added or updated from the saved bill.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbEntryBondItems;
import com.dalvevex.arbdatabase.ArbDbEntryBonds;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class AppBills {
	/**
	 * userGUID and each non-null item's costGUID and storeGUID must be non-null, because they are
	 * compared with equals. Null slots in billItems are skipped everywhere.
	 */
	public void createBill1(
			String billGUID,
			boolean addEntryBill,
			boolean isAssemble,
			int assembleCostType,
			boolean isApplyAutoAssemble,
			String billPatternGUID,
			String date,
			String dateTime,
			String notes,
			int payType,
			String custGUID,
			String custAccGUID,
			String storeGUID,
			double total,
			double totalNet,
			double disc,
			double discCel,
			double extra,
			double extraCel,
			double vat,
			double vatCel,
			double cashVal,
			double bankVal,
			boolean isPrint,
			String userGUID,
			String currencyGUID,
			double currencyVal,
			ArbDbClass.BillItems[] billItems,
			boolean isPosted) throws Exception
	{
		// TotalFinal is the net total plus both payments; for example totalNet 100, cashVal 60 and
		// bankVal 40 give 200.
		double totalFinal = totalNet;
		totalFinal += cashVal;
		totalFinal += bankVal;

		// Validation runs before the bill is read or written, so a negative quantity leaves the
		// database untouched. The material's code and name are looked up only to build the
		// message, which is both shown and thrown.
		for (int i = 0; i < billItems.length; i++)
		{
			if (billItems[i] != null)
			{
				if (billItems[i].qty < 0)
				{
					String matcode = Global.conSync().getValue("Materials", "Code", "GUID = '" + sqlStr(billItems[i].matGUID) + "'", "");
					String matname = Global.conSync().getValue("Materials", "Name", "GUID = '" + sqlStr(billItems[i].matGUID) + "'", "");
					String mes = Global.getLang(R.string.mes_invoice_cannot_saved_negative_qty) + ": " + matcode + "-" + matname + " = " + ArbDbFormat.qty(billItems[i].qty);
					Global.showMes(mes);
					throw new Exception(mes);
				}
			}
		}
		// When the pattern row is missing, costGUID falls back to the empty GUID and isInput stays
		// false, so plain lines then reduce stock.
		String costGUID = "";
		boolean isInput = false;
		ArbDbCursor c = null;
		String qry = "";
		
		try
		{
			qry = " select IsInput, CostGUID from BillsPatterns ";
			qry += " where GUID = '" + sqlStr(billPatternGUID) + "' ";

			c = Global.conSync().rawQuery(qry);
			c.moveToFirst();
			if (! c.isAfterLast())
			{
				isInput = c.getBool("IsInput");
				costGUID = c.getGuid("CostGUID");
			}
			else
				costGUID = Global.emptyGUID;
		}
		finally
		{
			if (c != null)
				c.close();
		}

		// Both header figures are unit-converted: totalMats adds qty*price/fact per line plus any
		// negative VAT, and qtyItems adds (qty+bonusQty)/fact. For example qty 24, bonus 12, price
		// 5 and fact 12 add 10 to totalMats and 3 to qtyItems.
		double qtyItems = 0;
		double totalMats = 0;
		
		for (int i = 0; i < billItems.length; i++)
		{
			if (billItems[i] != null)
			{
				totalMats += (billItems[i].qty * billItems[i].price) / billItems[i].fact;
				
				// الضريبة السالبة تضاف إلى إجمالي المواد
				if (billItems[i].vat < 0)
				{
					totalMats += billItems[i].vat;
				}

				// الكمية في الصنف
				qtyItems += (billItems[i].qty + billItems[i].bonusQty) / billItems[i].fact;
			}
		}
		
		// الواصل
		double payment = cashVal + bankVal;
		// PaymentID is -1 when both cash and bank are nonzero and 1 for bank only. It is 0
		// otherwise, which covers cash only and no payment at all.
		int paymentID = 0;
		if (cashVal != 0 && bankVal != 0)
			paymentID = -1;
		else if (bankVal != 0)
			paymentID = 1;
		else
			paymentID = 0;
		
		// existEntry keeps a re-saved bill's current EntryGUID, so that entry is reused below
		// instead of a second one being created.
		String existEntry = Global.emptyGUID;
		// A new bill takes its Number from the pattern's sequence. An existing bill keeps its
		// Number, DateTime and QtyItems, because the update branch does not set them.
		if (Global.con().getCount("Bills", "GUID = '" + sqlStr(billGUID) + "'") == 0)
		{
			int number = ArbDbGlobal.getBillNumber(billPatternGUID);
			
			qry = " insert into Bills ";
			qry += " (Number, Date, DateTime, Notes, BillsPatternsGUID, PayType, CustGUID, CustAccGUID, StoreGUID,  ";
			qry += "CostGUID,  ";
			qry += "QtyItems, ";
			qry += "TotalMats, ";
			qry += "Total, ";
			qry += "TotalFinal, ";
			qry += "TotalNet, ";
			qry += "Disc, ";
			qry += "DiscCelsius, ";
			qry += "Extra, ";
			qry += "ExtraCelsius, ";
			qry += "Tax, ";
			qry += "TaxCelsius, ";
			qry += "Payment, ";
			qry += "PaymentID, ";
			qry += "PayCash, ";
			qry += "PayBank, ";
			qry += "IsPrinted, ";
			qry += "IsImport, ";
			qry += "EntryGUID, ";
			qry += "Color, ";
			qry += "GUID, ";
			qry += "CurrencyGUID, ";
			qry += "CurrencyVal, ";
			qry += "IsPosted, ";
			qry += "DeviceSave, ";
			qry += "ModifiedDate, ";
			qry += "EditorGUID, ";
			qry += "UserGUID)  ";
			qry += " values  ";
			qry += " (?, ?, ?, ?, ?, ?, ?, ?, ?, ";  // 9
			qry += "        ?,?,?,?,?,?,?,?,?,?,";  // 19
			qry += "        ?,?,?,?,?,?,?,?,?,?,";  // 29
			qry += "        ?,?,?,?,?,?,?,?)";  // 37
			
			ArbDbStatement s = Global.con().compileStatement(qry);
			s.bindInt(1, number);
			s.bindDate(2, date);
			s.bindDateTime(3, dateTime);
			s.bindStr(4, notes);
			s.bindGuid(5, billPatternGUID);
			s.bindInt(6, payType);
			s.bindGuid(7, custGUID);
			s.bindGuid(8, custAccGUID);
			s.bindGuid(9, storeGUID);
			s.bindGuid(10, costGUID); // CostGUID
			s.bindDouble(11, qtyItems);  // QtyItems
			s.bindDouble(12, totalMats);  // TotalMats
			s.bindDouble(13, total);
			s.bindDouble(14, totalFinal);
			s.bindDouble(15, totalNet);
			s.bindDouble(16, disc);
			s.bindDouble(17, discCel);
			s.bindDouble(18, extra);
			s.bindDouble(19, extraCel);
			s.bindDouble(20, vat);
			s.bindDouble(21, vatCel);
			s.bindDouble(22, payment);
			s.bindInt(23, paymentID);
			s.bindDouble(24, cashVal);
			s.bindDouble(25, bankVal);
			// IsPrinted is always 0 here; isPrint goes to IsImport, which marks the bills that
			// MigrateBilling integrates from the POS, so they open read-only and reintegration
			// can remove them.
			s.bindInt(26, 0);
			if (isPrint)
				s.bindInt(27, 1);
			else
				s.bindInt(27, 0);

			// New bills start with no entry; EntryGUID is filled in later only if an entry is
			// actually created.
			s.bindGuid(28, Global.emptyGUID);
			s.bindInt(29, 16777215);

			s.bindGuid(30, billGUID);
			s.bindGuid(31, currencyGUID);
			s.bindDouble(32, currencyVal);

			if (isPosted)
				s.bindInt(33, 1);
			else
				s.bindInt(33, 0);
				
			s.bindInt(34, Global.getDeviceSave());
			s.bindDateTime(35, Global.getDateTimeNow());
			// Both EditorGUID and UserGUID fall back to the logged-in user when the caller passes
			// the empty GUID.
			if (userGUID.equals(Global.emptyGUID))
				s.bindGuid(36, Global.userGUID);
			else
				s.bindGuid(36, userGUID);
				
			if (userGUID.equals(Global.emptyGUID))
				s.bindGuid(37, Global.userGUID);
			else
				s.bindGuid(37, userGUID);

			s.executeInsert();
		}
		else
		{
			existEntry = Global.con().getValueGuid("Bills", "EntryGUID", "GUID = '" + sqlStr(billGUID) + "'");
			// Old entry lines and bill lines are deleted first, because the loop below re-inserts
			// every line from billItems.
			Global.con().execSQL("delete from EntryBondsItems where ParentGUID = '" + sqlStr(existEntry) + "'");
			Global.con().execSQL("delete from BillItems where ParentGUID = '" + sqlStr(billGUID) + "'");

			qry = " update Bills set ";
			qry += " Date = ?, ";
			qry += " Notes = ?, ";
			qry += " BillsPatternsGUID = ?,";
			qry += " PayType = ?, ";
			qry += " CustGUID = ?, ";
			qry += " CustAccGUID = ?, ";
			qry += " StoreGUID = ?, ";
			qry += " CostGUID = ?, ";
			qry += " TotalMats = ?, ";
			qry += " Total = ?, ";
			qry += " TotalFinal = ?, ";
			qry += " TotalNet = ?, ";
			qry += " Disc = ?, ";
			qry += " DiscCelsius = ?, ";
			qry += " Extra = ?, ";
			qry += " ExtraCelsius = ?, ";
			qry += " Tax = ?, ";
			qry += " TaxCelsius = ?, ";
			qry += " Payment = ?, ";
			qry += " PaymentID = ?, ";
			qry += " PayCash = ?, ";
			qry += " PayBank = ?, ";
			qry += " IsPrinted = ?, ";
			qry += " IsImport = ?, ";
			qry += " EntryGUID = ?, ";
			qry += " CurrencyGUID = ?, ";
			qry += " CurrencyVal = ?, ";
			qry += " IsPosted = ?, ";
			qry += " DeviceSave = ?, ";
			qry += " ModifiedDate = ?, ";
			qry += " EditorGUID = ?, ";
			qry += " UserGUID = ? ";
			qry += " where GUID = ? ";

			ArbDbStatement s = Global.con().compileStatement(qry);
			s.bindDate(1, date);
			s.bindStr(2, notes);

			s.bindGuid(3, billPatternGUID);
			s.bindInt(4, payType);

			s.bindGuid(5, custGUID);
			s.bindGuid(6, custAccGUID);
			s.bindGuid(7, storeGUID);
			s.bindGuid(8, costGUID);

			s.bindDouble(9, totalMats); // TotalMats
			s.bindDouble(10, total);
			s.bindDouble(11, totalFinal);
			s.bindDouble(12, totalNet);
			s.bindDouble(13, disc);
			s.bindDouble(14, discCel);
			s.bindDouble(15, extra);
			s.bindDouble(16, extraCel);
			s.bindDouble(17, vat);
			s.bindDouble(18, vatCel);
			s.bindDouble(19, payment);
			s.bindInt(20, paymentID);
			s.bindDouble(21, cashVal);
			s.bindDouble(22, bankVal);
			s.bindInt(23, 0);
			if (isPrint)
				s.bindInt(24, 1);
			else
				s.bindInt(24, 0);
			// The existing EntryGUID is written back unchanged, so the entry header survives while
			// its lines are rebuilt.
			s.bindGuid(25, existEntry);
			s.bindGuid(26, currencyGUID);
			s.bindDouble(27, currencyVal);
			if (isPosted)
				s.bindInt(28, 1);
			else
				s.bindInt(28, 0);
			s.bindInt(29, Global.getDeviceSave());
			s.bindDateTime(30, Global.getDateTimeNow());
			if (userGUID.equals(Global.emptyGUID))
				s.bindGuid(31, Global.userGUID);
			else
				s.bindGuid(31, userGUID);
			if (userGUID.equals(Global.emptyGUID))
				s.bindGuid(32, Global.userGUID);
			else
				s.bindGuid(32, userGUID);

			s.bindGuid(33, billGUID);

			s.executeUpdate();
		}
		
		Global.addMes("createBill****");
		double total1 = 0;
		int number = 0;
		// number restarts at 1 on each save. An assembled item uses one Number per component line,
		// so numbers run on consecutively across components.
		for (int i = 0; i < billItems.length; i++)
		{
			if (billItems[i] != null)
			{
				Global.addMes("createBill: "+i);
				if (isAssemble)
				{
					Global.addMes("isAssemble: " + assembleCostType);
					// Each assembled item is replaced by its leaf components; the bill item itself
					// is not stored as a line.
					ArbDbClass.BillItems[] items1 = getAssembleFormItems(billItems[i].matGUID, storeGUID, costGUID, date, assembleCostType);
					for (int j = 0; j < items1.length;j++)
					{
						if (items1[j] != null)
						{
							// A component line's value is its unit price times its quantity per
							// assembled unit times the bill quantity, plus extra, minus discount,
							// plus VAT only when positive.
							double total2 = items1[j].price * items1[j].qty * billItems[i].qty
							+ items1[j].extra - items1[j].disc;
							if (items1[j].vat > 0)
							{
								total2 += items1[j].vat;
							}
							
							number++;

							qry = " insert into BillItems ";
							qry += " (Number, GUID, MaterialGUID, Price, Qty, VAT, VatGUID, Disc, Extra, ";
							qry += "TotalFinal, ";
							qry += "Unity, ";
							qry += "CostGUID, ";
							qry += "StoreGUID, ";
							qry += "Notes, ";
							qry += "Printer, ";
							qry += "ModifiedDate, ";
							qry += "UserGUID, ";
							qry += "ParentGUID)  ";
							qry += " values  ";
							qry += " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ";

							ArbDbStatement s = Global.con().compileStatement(qry);
							s.bindInt(1, number);
							s.bindGuid(2, Global.newGuid());
							s.bindGuid(3, items1[j].matGUID);
							s.bindDouble(4, items1[j].price * currencyVal); // Price
							// The stored quantity is converted back to the component's unit; for
							// example a leaf with qty 0.5 and fact 12 on a bill quantity of 3
							// stores 18.
							s.bindDouble(5, items1[j].qty * items1[j].fact * billItems[i].qty); // Qty
							s.bindDouble(6, items1[j].vat * currencyVal);
							s.bindGuid(7, Global.emptyGUID); // بيانات الضريبة
							s.bindDouble(8, billItems[i].disc * currencyVal);
							s.bindDouble(9, billItems[i].extra * currencyVal);
							s.bindDouble(10, total2 * currencyVal); // TotalFinal
							s.bindInt(11, items1[j].unity);
							if (billItems[i].costGUID.equals(Global.emptyGUID))
								s.bindStr(12, costGUID);
							else
								s.bindStr(12, billItems[i].costGUID);
							if (billItems[i].storeGUID.equals(Global.emptyGUID))
								s.bindStr(13, storeGUID);
							else
								s.bindStr(13, billItems[i].storeGUID);

							s.bindStr(14, items1[j].notes);
							s.bindInt(15, items1[j].printer);
							s.bindDateTime(16, Global.getDateTimeNow());
							if (userGUID.equals(Global.emptyGUID))
								s.bindGuid(17, Global.userGUID);
							else
								s.bindGuid(17, userGUID);
							s.bindGuid(18, billGUID);

							s.executeInsert();

							// total1 accumulates component cost without extra, discount or VAT,
							// and later overwrites the bill's header totals.
							total1 = total1 + items1[j].qty * billItems[i].qty * items1[j].price;
							
							String storeGUID1 = items1[j].storeGUID; 
							if (storeGUID1.equals(Global.emptyGUID))
								storeGUID1 = storeGUID;
							
							// In this branch, components reduce stock whatever the pattern's
							// IsInput flag is. The change goes to the component's own store, or to
							// the bill's store when that is empty.
							Global.setMaterialQtyBill(
									items1[j].matGUID,
									storeGUID1, 
									items1[j].qty * billItems[i].qty * -1);
						}
					}				
				}
				else
				{
					double price = billItems[i].price;
					// With auto-assembly and a cost type, the line price is rebuilt from the
					// component costs, scaled by the item's factor; for example components summing
					// to 2 with fact 12 give a price of 24.
					if (isApplyAutoAssemble && assembleCostType != -1)
					{
						ArbDbClass.BillItems[] items1 = getAssembleFormItems(billItems[i].matGUID, storeGUID, costGUID, date, assembleCostType);
						
						price = 0;
						for (int j = 0; j < items1.length; j++)
							if (items1[j] != null)
								price += (items1[j].price * items1[j].qty) * billItems[i].fact;
					}									
					
					// For example qty 24, price 24, fact 12 and zero extra and discount give 48.
					// Negative VAT is not added here, since it was already folded into totalMats.
					double total2 = (billItems[i].qty * price) / billItems[i].fact + billItems[i].extra - billItems[i].disc;
					if (billItems[i].vat > 0)
					{
						total2 += billItems[i].vat;
					}					

					number++;

					qry = " insert into BillItems ";
					qry += " (Number, GUID, MaterialGUID, Price, Qty, BonusQty, VAT, VatGUID, Disc, Extra, ";
					qry += "TotalFinal, ";
					qry += "Unity, ";
					qry += "CostGUID, ";
					qry += "StoreGUID, ";
					qry += "Notes, ";
					qry += "Printer, ";
					qry += "ModifiedDate, ";
					qry += "UserGUID, ";
					qry += "ParentGUID)  ";
					qry += " values  ";
					qry += " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

					ArbDbStatement s = Global.con().compileStatement(qry);
					s.bindInt(1, number);
					s.bindGuid(2, Global.newGuid());
					s.bindGuid(3, billItems[i].matGUID);
					// Money columns are multiplied by currencyVal, while Qty and BonusQty are
					// stored as given.
					s.bindDouble(4, price * currencyVal); // Price
					s.bindDouble(5, billItems[i].qty); // Qty
					s.bindDouble(6, billItems[i].bonusQty);
					s.bindDouble(7, billItems[i].vat * currencyVal);
					s.bindGuid(8, billItems[i].taxGUID); // بيانات الضريبة
					s.bindDouble(9, billItems[i].disc * currencyVal);
					s.bindDouble(10, billItems[i].extra * currencyVal);
					s.bindDouble(11, total2 * currencyVal); // TotalFinal
					s.bindInt(12, billItems[i].unity);
					if (billItems[i].costGUID.equals(Global.emptyGUID))
						s.bindStr(13, costGUID);
					else
						s.bindStr(13, billItems[i].costGUID);

					if (billItems[i].storeGUID.equals(Global.emptyGUID))
						s.bindStr(14, storeGUID);
					else
						s.bindStr(14, billItems[i].storeGUID);

					s.bindStr(15, billItems[i].notes);
					s.bindInt(16, billItems[i].printer);
					s.bindDateTime(17, Global.getDateTimeNow());
					if (userGUID.equals(Global.emptyGUID))
						s.bindGuid(18, Global.userGUID);
					else
						s.bindGuid(18, userGUID);
					s.bindGuid(19, billGUID);

					s.executeInsert();

					String storeGUID1 = billItems[i].storeGUID; 
					if (storeGUID1.equals(Global.emptyGUID))
						storeGUID1 = storeGUID;
					
					// The pattern's IsInput flag decides the sign: input bills add the quantity to
					// stock and others subtract it. Bonus quantity takes no part in this change.
					if (isInput)
					{
						Global.setMaterialQtyBill(
							billItems[i].matGUID,
							storeGUID1, 
							billItems[i].qty);
					}
					else
					{
						Global.setMaterialQtyBill(
								billItems[i].matGUID,
								storeGUID1, 
								billItems[i].qty * -1);
					}
					
					// This is the same value as total2 before extra, discount and VAT, for example
					// (24/12)*24 = 48.
					total1 = total1 + (billItems[i].qty / billItems[i].fact) * price;
				}
			}
		}
		
		double totalEntry = 0.0;
		double totalNetEntry = 0.0;
		
		// For assembled or auto-assembled bills, the four header totals are overwritten with
		// total1, replacing the caller's total and totalNet, and the entry uses total1. Otherwise
		// the caller's figures stand.
		if (isAssemble)
		{
			qry = " update Bills set ";
			qry += " Total = ? , ";
			qry += " TotalMats = ? , ";
			qry += " TotalFinal = ? , ";
			qry += " TotalNet = ?  ";
			qry += " where GUID = ? ";

			ArbDbStatement s = Global.con().compileStatement(qry);
			s.bindDouble(1, total1);
			s.bindDouble(2, total1);
			s.bindDouble(3, total1);
			s.bindDouble(4, total1);
			s.bindGuid(5, billGUID);

			s.executeUpdate();
			
			totalEntry = total1;
			totalNetEntry = total1;
		}
		else if (isApplyAutoAssemble && assembleCostType != -1)
		{
			qry = " update Bills set ";
			qry += " Total = ? , ";
			qry += "TotalMats = ? , ";
			qry += "TotalFinal = ? , ";
			qry += "TotalNet = ? ";
			qry += "where GUID = ?  ";
			
			ArbDbStatement s = Global.con().compileStatement(qry);
			s.bindDouble(1, total1);
			s.bindDouble(2, total1);
			s.bindDouble(3, total1);
			s.bindDouble(4, total1);
			s.bindGuid(5, billGUID);

			s.executeUpdate();
			
			totalEntry = total1;
			totalNetEntry = total1;
		}
		else
		{
			totalEntry = total;
			totalNetEntry = totalNet;
		}
		
		// No entry is produced when both totals are zero. An existing entry is updated in place;
		// otherwise a new header is created.
		if (addEntryBill && (totalEntry != 0 || totalNetEntry != 0))
		{
			String userGuid1 = userGUID;
			if (userGUID.equals(Global.emptyGUID))
				userGuid1 = Global.userGUID;
			
			String entryGUID1 = existEntry;
			if (existEntry.equals(Global.emptyGUID))
				entryGUID1 = ArbDbEntryBonds.addEntryBonds(date, "", userGuid1, currencyGUID, currencyVal, 0);
			else
				ArbDbEntryBonds.updateEntryBonds(entryGUID1, date, "", userGuid1, currencyGUID, currencyVal, 0);
												
			// An empty GUID from the entry step is treated as no entry, so the bill is not linked
			// and no entry lines are built.
			if (! entryGUID1.equals(Global.emptyGUID))
			{
				qry = " update Bills set ";
				qry += " EntryGUID = ? ";
				qry += " where GUID = ? ";

				ArbDbStatement s = Global.con().compileStatement(qry);
				s.bindGuid(1, entryGUID1);
				s.bindGuid(2, billGUID);

				s.executeUpdate();
				
				ArbDbEntryBondItems ebItems = new ArbDbEntryBondItems(Global.con());
				// notesCust takes the customer's name column chosen by Global.getFieldName(), and
				// is empty when the customer is not found. execute then builds the entry lines
				// from the saved bill.
				ebItems.notesCust = Global.con().getValueStr("Customers", Global.getFieldName(), "GUID = '" + sqlStr(custGUID) + "'", "");
				
				ebItems.execute(billGUID);
			}		
		}
	}
	
	/**
	 * Doubles single quotes so a value can sit inside a quoted SQL literal; for example a'b
	 * becomes a''b. Null is returned as null.
	 */
	private static String sqlStr(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Flattens an assembled material into its leaf components using a 1000-slot scratch array. The
	 * recursive overload starts at -1 and returns the index of the last filled slot, so count + 1
	 * is the number of components and a material with none yields an empty array. More than 1000
	 * leaves would throw ArrayIndexOutOfBoundsException.
	 */
	private ArbDbClass.BillItems[] getAssembleFormItems(
			String matGUID,
			String storeGUID,
			String costGUID,
			String date,
			int costType)
			throws Exception
	{
		ArbDbClass.BillItems[] items2 = new ArbDbClass.BillItems[1000];

		int count = getAssembleFormItems(items2, -1, matGUID, storeGUID, costGUID, date, 1, costType);

		ArbDbClass.BillItems[] items = new ArbDbClass.BillItems[count + 1];

		for (int i = 0; i < count + 1; i++)
		{
			items[i] = items2[i];
		}

		return items;
	}

	// يضيف مكونات المادة المجمعة بشكل تعاودي ويعيد فهرس آخر عنصر مضاف
	private int getAssembleFormItems(
			ArbDbClass.BillItems[] items,
			int count,
			String matGUID,
			String storeGUID,
			String costGUID,
			String date,
			double qty,
			int costType) throws Exception
	{
		// count1 tracks the last filled index as rows are read in it.Number order. The query
		// matches only when the parent is flagged IsAssemble, so a plain material returns count
		// unchanged.
		int count1 = count;

		String qry = "";
				
		qry += " select it.MaterialGUID as MaterialGUID, 0 as Price, it.Qty as Qty  ";
		qry += " ,it.Unity as Unity, MatMain.IsPriceFromDetail  ";
		qry += " ,case it.Unity  ";
		qry += "   When 1 then Materials.Unit2Fact  ";
		qry += "   When 2 then Materials.Unit3Fact  ";
		qry += "   When 3 then Materials.Unit4Fact  ";
		qry += "   When 4 then Materials.Unit5Fact  ";
		qry += "   else 1  ";
		qry += " end as Fact  ";
		qry += " from AssembleMaterial as it  ";
		qry += " inner join Materials on Materials.GUID = it.MaterialGUID  ";
		qry += " inner join Materials as MatMain on MatMain.GUID = it.ParentGUID  ";
		qry += " where it.ParentGUID = '" + sqlStr(matGUID) + "' and MatMain.IsAssemble = 1  ";
		qry += " Order by it.Number ";

		ArbDbCursor c = null;
		try
		{
			c = Global.con().rawQuery(qry);

			c.moveToFirst();
			while (! c.isAfterLast())
			{
				boolean isPriceFromDetail = c.getBool("IsPriceFromDetail");
				// Fact is the component's unit factor chosen by its Unity: 1 to 4 pick Unit2Fact
				// to Unit5Fact, and anything else gives 1. A zero factor is treated as 1 so the
				// division below stays finite.
				double fact = c.getDouble("Fact");
				if (fact == 0)
					fact = 1;

				// The component is expanded first, with quantities multiplied down the tree; for
				// example 2 per parent inside a parent needed 3 times passes 6.
				int count2 = getAssembleFormItems(
						items,
						count1,
						c.getGuid("MaterialGUID"),
						storeGUID,
						costGUID,
						date,
						c.getDouble("Qty") * qty, costType);

				// An unchanged index means the component has no sub-components, so it is a leaf
				// and gets its own slot. Sub-assemblies themselves are never added.
				if (count1 == count2)
				{
					count2++;

					items[count2] = new ArbDbClass.BillItems();
					items[count2].matGUID = c.getGuid("MaterialGUID");
					// Leaf quantity is per one top-level unit, converted by its factor; for
					// example Qty 6, fact 12 and inherited qty 1 give 0.5.
					items[count2].qty = (c.getDouble("Qty") / fact) * qty;
					items[count2].price = c.getDouble("Price");
					items[count2].notes = "";
					items[count2].printer = 0;
					items[count2].unity = c.getInt("Unity");
					items[count2].fact = fact;

					// Price stays 0 unless a cost type is given and the immediate parent has
					// IsPriceFromDetail. In that case Materials.getCost supplies the price, scaled
					// by the factor.
					if (costType != -1 && isPriceFromDetail)
					{
						items[count2].price = Materials.getCost(items[count2].matGUID, costType, false, false, "", date) * fact;
						ArbDbGlobal.addMes("getAssembleFormItems: " + items[count2].price);
					}
				}

				count1 = count2;
				c.moveToNext();
			}
		}
		finally
		{
			if (c != null)
				c.close();
		}

		return count1;
	}
}
