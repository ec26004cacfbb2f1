/*
 * Turns one point-of-sale bill into a printable receipt bitmap. Excute builds a SQL query for the
 * bill and runs it. When accumulation is on, the query merges item rows per material, unit, price
 * and tax; otherwise it returns one row per item. checkBill then checks the row totals against the
 * bill's stored totals, and fixed sections are drawn top to bottom, each draw method taking the
 * running y offset `top` and returning the next one. checkBill, drawBill, drawDetails and
 * drawTotal all read the same cursor, each rewinding it with moveToFirst. drawBill must run first
 * because it sets currencyVal, fullQR and numberBarcode, and drawDetails fills the item sums that
 * drawTotal prints.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;

/**
 * Builds on PaperBillPrint and uses its page geometry (pageWidth, pageHeight, pageRowHeight), its
 * text-drawing helpers, its tax accumulation (startTax/addTax) and its totals-drawing overload,
 * all set for point-of-sale output through isPos.
 */
public class PosPrint extends PaperBillPrint {

	/**
	 * The bill number left-padded with zeros, set by drawBill and read later by drawBarcodeInvoice
	 * in Excute; it stays empty until drawBill has run.
	 */
	private String numberBarcode = "";

	/**
	 * Running sums filled by drawDetails in the bill's currency: item quantities in the selected
	 * unit including bonus, and line extras and discounts. drawTotal passes them on, so
	 * drawDetails must run before drawTotal.
	 */
	private double qtyTotalItems = 0, extraTotalItems = 0, discTotalItems = 0;

	/**
	 * Returns the finished receipt, or null when the bill has no rows, when checkBill rejects it,
	 * or when any exception is raised (logged as Acc606).
	 */
	public Bitmap Excute(
			String billGuid
			, int previewSize
			, boolean isBoldFont
			, boolean isLatinName            
			, int spaceSize
			, int footerPrint
			, int bigSize
			, boolean isBigBold){
		try{
			
			// Copied from the setting first so that drawBill can later force it on for delivery
			// bills without changing the setting.
			isPrintCustInfo = Setting.isPrintCustInfo;
			
			this.isBoldFont = isBoldFont;			
			this.previewSize = previewSize;
			this.isLatinName = isLatinName;
			isPos = true;
			this.footerPrint = footerPrint;
			// This default currency code is replaced by the bill's own currency code once the
			// first row is read.
			if (Setting.isPrintShowCurrency)
				currencyCode = " " + Global.infoDB.CurrencyDefCode;
			setBigSize(spaceSize, bigSize, isBigBold);
			
			// Single quotes are doubled so the GUID can sit inside a SQL string literal.
			// String.valueOf turns a null GUID into the text "null", which matches no bill, so the
			// query returns no rows and Excute returns null.
			String where = " where Pos.GUID = '" + String.valueOf(billGuid).replace("'", "''") + "'";
			
			String query = "";
			
			
			// In the accumulating branch, item rows with the same material, unit, price, tax and
			// percentages are merged. For example, two lines of 2 and 3 of one material at price 4
			// become one row with Qty 5 and Total 20.
			if (Setting.isAccumulationMaterialInPrinter == true) {
				
				query = " select Pos.GUID as PosGUID" +
						", Pos.QtyItems as QtyItemsBill" +
						", PosPatterns.Code as PatternsCode" +
						", Pos.Number" +
						", Pos.NumberDay" +
						", Pos.PayType" +           
						", coalesce(Customers." + this.getFieldName() + ", '') as CustomerName" +
						", coalesce(Customers.TaxNumber, '') as CustTaxNumber" +
						
						", coalesce(PosPatterns." + this.getFieldName() + ", '') as PosName" + 
						", PosPatterns.PrintInfo" +
						", coalesce(Tables." + this.getFieldName() + ", '') as TableName" +
						", coalesce(Hosts." + this.getFieldName() + ", '') as HostName" +
						", Pos.Date" +
						", Pos.DateTime" +
						", Pos.Notes as NotesMain" +
						", coalesce(Customers.GUID, '00000000-0000-0000-0000-000000000000') as CustomerGUID" +
						", TypeBill" +
						", StateBill" + 
						", AddressID" +
						", Pos.NumberRegester, ";

				// Bill-level amounts get an "All" suffix. Every row joins the same Pos record, so
				// these values repeat on each row, and the readers take them from the first row.
				query +=
						" Pos.ExtraCelsius as ExtraCelsiusAll" +
						", Pos.Extra as ExtraAll" +
						", Pos.PayCash as PayCashAll" +
						", Pos.PayBank as PayBankAll" +
						", Pos.Total as TotalAll" +
						", Pos.TotalFinal as TotalFinalAll" +
						", Pos.TotalNet as TotalNetAll" +
						", Pos.Paid as PaidAll" +
						", Pos.Tax as TaxValueAll" +
						", Pos.Disc as DiscValueAll" +
						", Pos.DiscCelsius as DiscCelsiusAll" +
						", Pos.TaxCelsius as TaxCelsiusAll, ";

				// A Unity value of 1 to 4 selects the matching alternate unit name, factor and
				// barcode. Any other value uses the base barcode and factor 1.
				query +=
						" Groups." + this.getFieldName() + " as GroupName" +
						", Materials." + this.getFieldName() + " as MaterialName" +
						", Materials." + this.getFieldLatinName() + " as MaterialLatinName" +
						", sum(PosItems.Qty) as Qty" +
						", sum(PosItems.BonusQty) as BonusQty" +
						", sum(PosItems.VAT) as VAT" +
						", PosItems.VATCelsius" +
						", sum(PosItems.Disc) as Disc" +
						", PosItems.DiscCelsius" +
						", sum(PosItems.Extra) as Extra" +
						", PosItems.ExtraCelsius" +
						", sum(PosItems.Qty * PosItems.Price) as Total " +
						" ,PosItems.Unity as UnityID " +
						" ," +
						"case PosItems.Unity " +
						"   When 1 then Materials.Unit2 " +
						"   When 2 then Materials.Unit3 " +
						"   When 3 then Materials.Unit4 " +
						"   When 4 then Materials.Unit5 " +
						"   else ";
				// If no alternate unit applies, the unit name is the material's base unit only
				// when isPrintUnityBill is set; otherwise it is empty, so drawDetails hides the
				// unit column.
				query +=
						(isPrintUnityBill == true ? " Materials.Unity " : " '' ") +
						"  end as UnityName " +
						" ," +
						"case PosItems.Unity " +
						"   When 1 then Materials.Unit2Fact " +
						"   When 2 then Materials.Unit3Fact " +
						"   When 3 then Materials.Unit4Fact " +
						"   When 4 then Materials.Unit5Fact " +
						"   else 1 " +
						" end as Fact " +
						" ," +
						"case PosItems.Unity " +
						"   When 1 then Materials.Barcode2 " +
						"   When 2 then Materials.Barcode3 " +
						"   When 3 then Materials.Barcode4 " +
						"   When 4 then Materials.Barcode5 " +
						"   else Materials.Barcode " +
						" end as Barcode " +
						" ," +
						" Coalesce(Taxes." + this.getFieldName() + ", '') as TaxName " +
						" , Coalesce(Taxes.Price, 0) as TaxPrice " +
						" , Taxes.GUID as TaxGUID" +
						" ";
				
				// When isPrintNotesBill is off, a constant empty Notes column is selected and
				// PosItems.Notes is left out of the grouping, so lines that differ only in their
				// notes still merge.
				query +=
						(isPrintNotesBill == true ? ", PosItems.Notes as Notes" : ", '' as Notes") +
						", coalesce(Currency.Code, '') as CurrencyCode" +
						", coalesce(Currency." + this.getFieldName() + ", '') as CurrencyName" +
						", Pos.CurrencyVal " +
					" from Pos " +
					" inner join PosItems on PosItems.ParentGUID = Pos.GUID " +
					" inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID " +
					" inner join Materials on Materials.GUID = PosItems.MaterialGUID " +
					" inner join Groups on Groups.GUID = Materials.GroupGUID " +
					" left join Customers on Customers.GUID = Pos.CustomerGUID" +
					" left join Tables on Tables.GUID = Pos.TableGUID" +
					" left join Hosts on Hosts.GUID = Pos.HostGUID" +
					" left join Currency on Currency.GUID = Pos.CurrencyGUID" +
					
					" left join Taxes as Taxes on (Taxes.GUID = PosItems.VatGUID or (Taxes.GUID = Materials.TaxGUID and PosItems.VatGUID = '00000000-0000-0000-0000-000000000000'))" +
					" ";
				// The bill filter must come before the group by clause, which is appended next.
				query += where;
				// Every column selected without aggregation has to appear in the grouping, so a
				// new plain column in the select list needs a matching entry here. PosItems.Price
				// is part of the key, so one material sold at two prices stays on two rows.
				query += " group by Pos.GUID, Pos.QtyItems, Groups." + this.getFieldName() + ", Materials." + this.getFieldName() + ", Materials." + this.getFieldLatinName() + ", PosItems.Unity" +
				", Materials.Barcode, Materials.Barcode2, Materials.Barcode3, Materials.Barcode4, Materials.Barcode5, Materials.Unity, Materials.Unit2, Materials.Unit3, Materials.Unit4, Materials.Unit5" +
				", Materials.Unit2Fact, Materials.Unit3Fact, Materials.Unit4Fact, Materials.Unit5Fact, PosItems.Price" +
				
				", Taxes." + this.getFieldName() + ", Taxes.Price, Taxes.GUID" +
				", PosItems.DiscCelsius, PosItems.ExtraCelsius " +
				
				" "; 
				
				query += " ,PosPatterns.Code, Pos.Number, Pos.NumberDay, Pos.PayType, Customers." + this.getFieldName() + ", PosPatterns." + this.getFieldName() + ",Tables." + this.getFieldName() + ", Hosts." + this.getFieldName() +
						 ", Pos.Date, Pos.DateTime, Pos.Notes, Customers.GUID, TypeBill, StateBill, AddressID ";
				
				query +=
						" , PosItems.VATCelsius, Pos.ExtraCelsius, Pos.Extra, Pos.PayCash, Pos.PayBank" +
						", Pos.Total, Pos.TotalFinal, Pos.TotalNet, Pos.TotalFinal, Pos.Paid" +
						", Pos.Tax, Pos.Disc, Pos.DiscCelsius, Pos.TaxCelsius ";
				
				query +=
						" , Customers.TaxNumber, PosPatterns.PrintInfo, Pos.NumberRegester ";
				
				query +=
						(isPrintNotesBill == true ? ", PosItems.Notes" : "");
				
				query += 
						", Currency.Code, Currency." + this.getFieldName() +
						", Pos.CurrencyVal ";
				
				// Rows are sorted by group name and then material name, so the printed items come
				// out grouped.
				query += " order by Groups." + this.getFieldName() + ", Materials." + this.getFieldName();
				
				
			}else {
				
				// In the non-accumulating branch, each PosItems row is its own cursor row, with no
				// grouping and no ordering. PosItems.Notes is always selected here, whatever
				// isPrintNotesBill says.
				query = " select Pos.GUID as PosGUID" +
						", Pos.QtyItems as QtyItemsBill" +
						", PosPatterns.Code as PatternsCode" +
						", Pos.Number" +
						", Pos.NumberDay" +
						", Pos.PayType" +           
						", coalesce(Customers." + this.getFieldName() + ", '') as CustomerName" +
						", coalesce(Customers.TaxNumber, '') as CustTaxNumber" +
						
						", coalesce(PosPatterns." + this.getFieldName() + ", '') as PosName" + 
						", PosPatterns.PrintInfo" +
						", coalesce(Tables." + this.getFieldName() + ", '') as TableName" +
						", coalesce(Hosts." + this.getFieldName() + ", '') as HostName" +
						", Pos.Date" +
						", Pos.DateTime" +
						", Pos.Notes as NotesMain" +
						", coalesce(Customers.GUID, '00000000-0000-0000-0000-000000000000') as CustomerGUID" +
						", TypeBill" +
						", StateBill" + 
						", AddressID" +
						", Pos.NumberRegester, ";
				
				query +=
						" Pos.ExtraCelsius as ExtraCelsiusAll" +
						", Pos.Extra as ExtraAll" +
						", Pos.PayCash as PayCashAll" +
						", Pos.PayBank as PayBankAll" +
						", Pos.Total as TotalAll" +
						", Pos.TotalFinal as TotalFinalAll" +
						", Pos.TotalNet as TotalNetAll" +
						", Pos.Paid as PaidAll" +
						", Pos.Tax as TaxValueAll" +
						", Pos.Disc as DiscValueAll" +
						", Pos.DiscCelsius as DiscCelsiusAll" +
						", Pos.TaxCelsius as TaxCelsiusAll, ";

				query +=
						" Groups." + this.getFieldName() + " as GroupName" +
						", Materials." + this.getFieldName() + " as MaterialName" +
						", Materials." + this.getFieldLatinName() + " as MaterialLatinName" +
						", PosItems.Qty" +
						", PosItems.BonusQty" +
						", PosItems.VAT" +
						", PosItems.VATCelsius" +
						", PosItems.Disc as Disc" +
						", PosItems.DiscCelsius" +
						", PosItems.Extra as Extra" +
						", PosItems.ExtraCelsius" +
						", (PosItems.Qty * PosItems.Price) as Total " +
						", PosItems.Notes " +
						" ," +
						" PosItems.Unity as UnityID " +
						" ," +
						"case PosItems.Unity " +
						"   When 1 then Materials.Unit2 " +
						"   When 2 then Materials.Unit3 " +
						"   When 3 then Materials.Unit4 " +
						"   When 4 then Materials.Unit5 " +
						"   else ";
				query +=
						(isPrintUnityBill == true ? " Materials.Unity " : " '' ") +
						" end as UnityName " +
						" ," +
						"case PosItems.Unity " +
						"   When 1 then Materials.Unit2Fact " +
						"   When 2 then Materials.Unit3Fact " +
						"   When 3 then Materials.Unit4Fact " +
						"   When 4 then Materials.Unit5Fact " +
						"   else 1 " +
						" end as Fact " +
						" ," +
						"case PosItems.Unity " +
						"   When 1 then Materials.Barcode2 " +
						"   When 2 then Materials.Barcode3 " +
						"   When 3 then Materials.Barcode4 " +
						"   When 4 then Materials.Barcode5 " +
						"   else Materials.Barcode " +
						" end as Barcode " +
						" ," +
						" Coalesce(Taxes." + this.getFieldName() + ", '') as TaxName " +
						" , Coalesce(Taxes.Price, 0) as TaxPrice " +
						" , Taxes.GUID as TaxGUID " +
						" , coalesce(Currency.Code, '') as CurrencyCode" +
						", coalesce(Currency." + this.getFieldName() + ", '') as CurrencyName" +
						", Pos.CurrencyVal " +
					" from Pos " +
					" inner join PosItems on PosItems.ParentGUID = Pos.GUID " +
					" inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID " +
					" inner join Materials on Materials.GUID = PosItems.MaterialGUID " +
					" inner join Groups on Groups.GUID = Materials.GroupGUID " +
					" left join Customers on Customers.GUID = Pos.CustomerGUID" +
					" left join Tables on Tables.GUID = Pos.TableGUID" +
					" left join Hosts on Hosts.GUID = Pos.HostGUID" +
					" left join Currency on Currency.GUID = Pos.CurrencyGUID" +
					
					" left join Taxes as Taxes on (Taxes.GUID = PosItems.VatGUID or (Taxes.GUID = Materials.TaxGUID and PosItems.VatGUID = '00000000-0000-0000-0000-000000000000'))" +
					" ";
				query += where;
				
			}

			ArbDbCursor cur = null;
			try{
				// Because PosItems is inner-joined, a bill with no items gives an empty cursor,
				// just like an unknown GUID.
				cur = Global.con().rawQuery(query);
				cur.moveToFirst(); 				
				
				if(cur.isAfterLast())
					return null;

				// The customer GUID is read now, while the cursor is on the first row, because
				// checkBill leaves the cursor past the last row.
				String costumerGUID = cur.getGuid("CustomerGUID");
				// Overrides the default code with the bill's currency code. The query coalesces a
				// missing currency to an empty string, so in that case the code becomes a single
				// space.
				if (Setting.isPrintShowCurrency)
					currencyCode = " " + cur.getGuid("CurrencyCode");
				
				// checkBill returns false only when Setting.isCheckBeforeSavingBill is on.
				// Otherwise it only shows a message, and printing goes on.
				if (!(true == checkBill(cur))) {
					return null;
				}
				
				// The page height is set from the row count before the bitmap is allocated,
				// because the canvas size is fixed once it is created.
				setPageHeight(cur.getCountRow());

				Bitmap BmpResult = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
				
				Canvas c = new Canvas(BmpResult);

				// A new ARGB_8888 bitmap starts fully transparent, so it is filled with white
				// before any text is drawn.
				c.drawColor(Color.WHITE);

				int top = 0; 

				top = drawHeading(c, top);						

				top = drawBill(cur, c, top);				

				top = drawDetails(cur, c, top);
				// Records the y position just below the item rows; getPrintFinal receives it
				// together with the final positions.
				int topDetails = top;

				top = drawTotal(cur, c, top);

				top = drawBalanceCustomer(c, top);				

				// This test must come after drawBill, because drawBill sets isPrintCustInfo for
				// delivery bills.
				if (true == isPrintCustInfo || true == Setting.isPrintCustInfoQr) {
					top = drawCustInfo1(c, costumerGUID, top);
				}
				
				top = drawBarcodeInvoice(c, billGuid, numberBarcode, top);
				
				top = drawUser(c, top);

				top = drawInformationBottom(c, top);

				// The space below the content is measured separately, so top still marks the end
				// of the printed content when getPrintFinal is called.
				int topSpace = drawSpace(c, top, spaceSize);

				Bitmap bmpFinal = getPrintFinal(BmpResult, topSpace, top, topDetails);

				// The working bitmap is released once the final bitmap has been built from it;
				// only bmpFinal goes back to the caller.
				Global.freeBitmap(BmpResult);

				return bmpFinal;

			}finally{
				// The finally block closes the cursor on every path, including the early null
				// returns.
				if (cur != null)
					cur.close();
			}

		}catch(Exception ex){
			// Any failure here, including one from the query, is logged under this code, and
			// Excute returns null.
			Global.addError("Acc606", ex);	    		
		}
		return null;
	}
	
	/**
	 * Rebuilds the bill total and item count from the cursor rows and compares them with the
	 * stored Pos values. Worked example: a row with Qty 6, Total 60, Fact 3, Extra 2, Disc 1 and
	 * VAT 3 gives price 10 and calculated 10*6/3+2-1 = 21, then 24 after VAT; calculatedQty
	 * becomes 6/3 = 2.
	 */
	public boolean checkBill(ArbDbCursor cur) throws Exception{
		cur.moveToFirst();
		double 
			calculated = 0, 
			calculatedQty = 0,
			calculatedTax = 0,
			fact, qty, bonusQty, 
			price, vat, extra, disc, TotalNetAll = 0, qtyItemsBill = 0;
			
		while(cur.isAfterLast() == false){
			fact = cur.getDouble("Fact");
			vat = cur.getDouble("VAT");
			extra = cur.getDouble("Extra");
			disc = cur.getDouble("Disc");
			qtyItemsBill = cur.getDouble("QtyItemsBill");
			// A zero factor is treated as 1, so the divisions below never give Infinity or NaN.
			if (fact == 0)
				fact = 1;

			qty = cur.getDouble("Qty");
			// Paid and bonus quantities are both divided by the factor, giving the count in the
			// selected unit that is compared with QtyItemsBill.
			calculatedQty += (cur.getDouble("Qty") + cur.getDouble("BonusQty")) / fact;
			bonusQty = cur.getDouble("BonusQty");
			// With zero quantity the price is 0, so a bonus-only row adds only its extra minus its
			// discount.
			if (qty != 0)
				price = ((cur.getDouble("Total"))/ qty);
			else
				price = 0;
			// price * qty is the row's Total, so each row adds Total / fact + extra - disc.
			calculated += price * qty / fact + extra - disc;
			calculatedTax += vat;
			// TotalAll is the same on every row, so keeping the last row's value is the same as
			// reading the first row's.
			TotalNetAll = cur.getDouble("TotalAll");
			cur.moveToNext();
		}
		
		// VAT is added only when it has the same sign as the item sum. A positive VAT on a
		// negative sum, for example, is left out of the comparison.
		if (calculatedTax > 0 && calculated > 0 || (calculatedTax < 0 && calculated < 0)) calculated += calculatedTax;
		// The quantity check is skipped when the stored QtyItemsBill is 0. The difference is
		// judged through Global.isBalanceZero, not by exact equality.
		if (qtyItemsBill != 0 && Global.isBalanceZero(calculatedQty - qtyItemsBill) == false){
			Global.showMes(R.string.mes_there_error_process);
			if (Setting.isCheckBeforeSavingBill == true)
				return false;
		}
		// Both mismatches show the same message. Each one stops printing only when
		// isCheckBeforeSavingBill is set.
		if (Global.isBalanceZero(TotalNetAll - calculated) == false){
			Global.showMes(R.string.mes_there_error_process);
			if (Setting.isCheckBeforeSavingBill == true)
				return false;
		}
		return true;
		
	}

	/**
	 * Reads the header values from the first row, builds the labels and the title line, computes
	 * the QR payload, and then hands the layout to one of two styles. It also sets currencyVal,
	 * customerGUID, isPrintAddress2 and numberBarcode, which later sections rely on.
	 */
	public int drawBill(ArbDbCursor cur, Canvas c, int top){
		String guid = "";
		String patternsCode = "";
		String noBill = "";
		String noDay = "";
		String date = "";
		String time = "";
		String dateTime = "";
		String posName = "";
		String customerName = "";
		String tableName = "";
		String hostName = "";
		String notesMain = "";
		String custTaxNumber = "";
		String payName = "";
		int typeBill = 0;
		int stateBill = 0;
		String typeBillLang = "";
		String stateLang = "";
		double totalVAT = 0;
		double totalFinal = 0;
		String currencyName = "";
		String NumberRegester = "";
		String printInfo = "";

		try{
			cur.moveToFirst();
			// On an empty cursor every value keeps its default, so typeBill and stateBill stay 0
			// and still index the label arrays below.
			if(cur.isAfterLast() == false){
				guid = cur.getGuid("PosGUID");
				patternsCode = cur.getStr("PatternsCode");
				noBill = cur.getStr("Number");
				noDay = Global.converNumberDay(cur.getInt("NumberDay"));
				date = ArbDbFormat.date(cur.getDate("Date"));
				time = ArbDbFormat.time(cur.getDateTime("DateTime"));
				dateTime = cur.getDateTime("DateTime");
				customerName = cur.getStr("CustomerName");
				custTaxNumber = cur.getStr("CustTaxNumber");
				posName = cur.getStr("PosName");
				printInfo = cur.getStr("PrintInfo");
				// A non-empty PrintInfo replaces the pattern name as the title.
				if (!printInfo.equals("")) posName = printInfo;
				tableName = cur.getStr("TableName");
				hostName = cur.getStr("HostName");
				notesMain = cur.getStr("NotesMain");
				NumberRegester = cur.getStr("NumberRegester");
				totalFinal = cur.getDouble("TotalFinalAll");
				// PayType is used directly as an index into Const.itemsPayment. An index outside
				// the array raises an exception, which the catch below logs.
				payName = getLangName(Const.itemsPayment[cur.getInt("PayType")]);
				customerGUID = cur.getGuid("CustomerGUID");
				// An AddressID of 1 switches the inherited flag that selects the second address.
				isPrintAddress2 = (cur.getInt("AddressID") == 1);
				
				typeBill = cur.getInt("TypeBill");
				stateBill = cur.getInt("StateBill");
				currencyVal = cur.getDouble("CurrencyVal");
				// A rate of 0 is turned into 1 because drawDetails and drawTotal divide every
				// amount by currencyVal. The currency name is printed only when the rate is not 1.
				if (currencyVal == 0) currencyVal = 1;
				if (currencyVal != 1)
					currencyName = cur.getStr("CurrencyName");
				// Delivery bills always print customer information, whatever the setting says.
				if (typeBill == Const.typeBillDelivery){
					isPrintCustInfo = true;
				}
			}

			// bill number padded to nine digits for the barcode
			numberBarcode = noBill;
			while (numberBarcode.length() < 8) numberBarcode = "0" + numberBarcode;
			// For example, bill "123" is padded to "00000123" by the loop and becomes "000000123"
			// here. Numbers longer than eight characters are not shortened, so "123456789" becomes
			// "0123456789".
			numberBarcode = "0" + numberBarcode;

			// The type and state codes index the label arrays directly, with the same exception
			// path as PayType.
			typeBillLang = getLangName(Const.itemsTypeBill[typeBill]);
			stateLang = getLangName(Const.itemsStateT[stateBill]);
			// The offline prefix is added before the branch prefix, so bill 15 of pattern code 2
			// prints as "2-F15".
			if(Global.isConOffline1){
				noBill = "F" + noBill;
				noDay = "F" + noDay;
			}

			// In SmartPos mode the customer name and tax number are blanked, so their rows are
			// skipped in both styles.
			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos){
				custTaxNumber = "";
				customerName = "";
			}

			if (Setting.isUseBranchNumber == true){
				noBill = patternsCode + "-" + noBill;
				noDay = patternsCode + "-" + noDay;
			}

			// An empty title, or any of the six fixed default pattern names, is replaced with the
			// generic bill label.
			if (posName.equals("") || posName.equals("Touch sales") || posName.equals("Barcode sales") || posName.equals("Quick sales") 
					|| posName.equals("مبيعات لمس") || posName.equals("مبيعات الباركود") || posName.equals("مبيعات سريعة")) 
				posName = getLangName(R.string.bill);		
			
			// When the type is printed and has a label, notes are shown as "notes / type", or just
			// the type when there are no notes; otherwise only the notes remain. The result goes
			// to the style methods as their notes argument.
			if (Setting.isPrintTypePos == true && !typeBillLang.equals("")) {
				if (!notesMain.equals("")) 
					typeBillLang = notesMain + " / " + typeBillLang;
			}
			else typeBillLang = notesMain;
			
			if (Setting.isShowPosPatternsTitle == false)
				posName = "";

			// When bill numbers are hidden, the daily number is added to the title: title T and
			// day 7 give "T: 7". If the pattern title was cleared, the daily-number label is used
			// as the title instead.
			if (Setting.isShowBillNumber == false){
				if (posName.isEmpty() == true)
					posName = getLangName(R.string.no_daily);
				posName += ": " + noDay;
			}
			
			// Outside the A4 case below, the title is drawn at the current position, and top moves
			// down by the height that drawTypeBill2 returns.
			if (posName.equals("") == false) {
				// drawn over the heading area without moving top
				if (isPrintBillA4 == true && top > pageRowHeight * 2)
					drawTypeBill2(c, new Rect(0, pageRowHeight, c.getWidth(), pageRowHeight + getPageRowHeightBig()), posName);
				else top += drawTypeBill2(c, new Rect(0, top, c.getWidth(), top + getPageRowHeightBig()), posName);
			}
			
			Rect rect ;
			
			
			// The bill state is printed as one centred full-width row.
			if (Setting.isPrintStatePos == true){
				rect = new Rect(0, top, c.getWidth(), top + pageRowHeight);
				rectTextCenter(c, rect, stateLang, ArbDbClass.TitleStyle.None, false, 1.0f, false, false, false);
				top += pageRowHeight;
			}

			// fullQR is stored in an inherited field. drawBillStyle2 encodes it here, and later
			// sections can read it.
			totalVAT = getTotalVAT(cur);
			fullQR = getFullQR(guid, dateTime, totalFinal, totalVAT);

			// A4 bills in Style1 or Style3 get the labelled two-column block with a QR code; every
			// other case uses the compact half-width layout.
			if(isPrintBillA4 && (styleType == ArbDbClass.StyleType.Style1 || styleType == ArbDbClass.StyleType.Style3))
				top = drawBillStyle2(c, top, guid, noBill, noDay, date, time, tableName, customerName, hostName, custTaxNumber, typeBillLang, payName, currencyName, totalVAT, totalFinal, NumberRegester);
			else							 				
				top = drawBillStyle1(c, top, noBill, noDay, date, time, tableName, customerName, hostName, custTaxNumber, typeBillLang, payName, currencyName, NumberRegester);

		}catch(Exception ex){
			// If an exception is raised, top keeps whatever position drawing had reached, so the
			// next sections continue from there.
			Global.addError("Acc065", ex);
		}	

		return top;
	}
	
	/**
	 * Lays out header fields as half-width cells, two per row. Paired rows always move top down by
	 * one row even when both cells are empty, while full-width rows move it only when they are
	 * drawn.
	 */
	public int drawBillStyle1(Canvas c, int top, String noBill, String noDay
			, String date, String time, String tableName, String customerName
			, String hostName, String custTaxNumber, String notes, String payName
			, String currencyName, String NumberRegester){
		
		Rect rect ;
		// the time is printed only once, in the first free slot
		boolean isPrintTime = true;
		// For right-to-left languages the text is right-aligned and the first field of each pair
		// goes in the right half (from width/2). The left-to-right branch mirrors this.
		if(isUseRightLang()){
			// The daily number needs isShowBillDayNum as well, and in restaurant mode it is drawn
			// 1.3 times larger.
			if (Setting.isShowBillNumber == true){
				rect = new Rect(0, top, c.getWidth() / 2, top + pageRowHeight);
				if (Setting.isShowBillDayNum == true) {
					if(Setting.isPosRestaurant())
						rectTextRight(c, rect, getLangName(R.string.no_daily) + ": " + noDay, false, true, false, 1.3);
					else
						rectTextRight(c, rect, getLangName(R.string.no_daily) + ": " + noDay, false, false);
				}
				rect = new Rect(c.getWidth() / 2, top, c.getWidth(), top + pageRowHeight);
				rectTextRight(c, rect, getLangName(R.string.bill_number) + ": " + noBill, false);
	
				top += pageRowHeight;
			}
			
			// The time goes in the first free slot: the table cell, then the waiter cell, then a
			// row of its own. For example, with no table the time takes the table cell, and a
			// waiter then keeps its own cell.
			if (tableName.equals("") == false){
				rect = new Rect(0, top, c.getWidth() / 2, top + pageRowHeight);
				rectTextRight(c, rect, getLangName(R.string.table) + ": " + tableName, false);
			}
			else if(time.equals("") == false){
				rect = new Rect(0, top, c.getWidth() / 2, top + pageRowHeight);
				rectTextRight(c, rect, getLangName(R.string.time) + ": " + time, false);
				isPrintTime = false;
			}

			if (!date.equals("")) {
				rect = new Rect(c.getWidth() / 2, top, c.getWidth(), top + pageRowHeight);
				rectTextRight(c, rect, getLangName(R.string.acc_date) + ": " + ArbDbFormat.dateSa(date), false);
			}
			
			// This row is always counted, even when neither date nor table nor time was drawn.
			top += pageRowHeight;
			
			if (hostName.equals("") == false) {
				rect = new Rect(0, top, c.getWidth() / 2, top + pageRowHeight);
				rectTextRight(c, rect, getLangName(R.string.waiter) + ": " + hostName, false);
			}
			else if(time.equals("") == false && isPrintTime == true){
				rect = new Rect(0, top, c.getWidth() / 2, top + pageRowHeight);
				rectTextRight(c, rect, getLangName(R.string.time) + ": " + time, false);
				isPrintTime = false;
			}

			if (customerName.equals("") == false) {
				rect = new Rect(c.getWidth() / 2, top, c.getWidth(), top + pageRowHeight);
				rectTextRight(c, rect, getLangName(R.string.customer) + ": " + customerName, false);
			}
			
			top += pageRowHeight;
			
			// The customer tax number is printed only when the setting is on and the number is not
			// empty.
			if (Setting.isPrintTaxCust && !custTaxNumber.equals("")) {
				rect = new Rect(0, top, c.getWidth(), top + pageRowHeight);
				rectTextRight(c, rect, getLangName(R.string.customer_tax_number) + ": " + custTaxNumber, false);
				top += pageRowHeight;
			}
			
			// The time gets a full-width row only when both the table and waiter cells were taken.
			if(time.equals("") == false && isPrintTime == true){
				rect = new Rect(0, top, c.getWidth(), top + pageRowHeight);
				rectTextRight(c, rect, getLangName(R.string.time) + ": " + time, false);
				isPrintTime = false;
				top += pageRowHeight;
			}
			
			if (Setting.isPrintPayTypePos == true) {
				rect = new Rect(0, top, c.getWidth(), top + pageRowHeight);
				rectTextRight(c, rect, getLangName(R.string.payment) + ": " + payName, false);
				top += pageRowHeight;
			}
			
			if(currencyName.equals("") == false){
				rect = new Rect(0, top, c.getWidth(), top + pageRowHeight);
				rectTextRight(c, rect, getLangName(R.string.currency) + ": " + currencyName, false);
				top += pageRowHeight;
			}
			
			if(NumberRegester.equals("") == false){
				rect = new Rect(0, top, c.getWidth(), top + pageRowHeight);
				rectTextRight(c, rect, getLangName(R.string.reference_number) + ": " + NumberRegester, false, true);
				top += pageRowHeight;
			}
			
			if (notes.equals("") == false) {
				rect = new Rect(0, top, c.getWidth(), top + pageRowHeight);
				rectTextRight(c, rect, getLangName(R.string.notes) + ": " + notes, false, true);
				top += pageRowHeight;
			}
		}else{
			
			// The left-to-right layout pairs the date with the table or time, and the customer
			// with the waiter or time. Labels are left-aligned and the first field of each pair
			// goes in the left half.
			if (Setting.isShowBillNumber == true){
				rect = new Rect(0, top, c.getWidth() / 2, top + pageRowHeight);
				rectTextLeft(c, rect, getLangName(R.string.bill_number) + ": " + noBill, false);
	
				rect = new Rect(c.getWidth() / 2, top, c.getWidth(), top + pageRowHeight);
				if (Setting.isShowBillDayNum == true){
					if(Setting.isPosRestaurant())
						rectTextLeft(c, rect, getLangName(R.string.no_daily) + ": " + noDay, false, true, false, 1.3);
					else
						rectTextLeft(c, rect, getLangName(R.string.no_daily) + ": " + noDay, false);
				}
	
				top += pageRowHeight;
			}
			
			if (date.equals("") == false) {
				rect = new Rect(0, top, c.getWidth() / 2, top + pageRowHeight);
				rectTextLeft(c, rect, getLangName(R.string.acc_date) + ": " + ArbDbFormat.dateSa(date), false);
			}
			
			if (tableName.equals("") == false){
				rect = new Rect(c.getWidth() / 2, top, c.getWidth(), top + pageRowHeight);
				rectTextLeft(c, rect, getLangName(R.string.table) + ": " + tableName, false);
			}
			else if(time.equals("") == false){
				rect = new Rect(c.getWidth() / 2, top, c.getWidth(), top + pageRowHeight);
				rectTextLeft(c, rect, getLangName(R.string.time) + ": " + time, false);
				isPrintTime = false;
			}
			
			top += pageRowHeight;
			
			if (customerName.equals("") == false) {
				rect = new Rect(0, top, c.getWidth() / 2, top + pageRowHeight);
				rectTextLeft(c, rect, getLangName(R.string.customer) + ": " + customerName, false);
			}
			
			if (hostName.equals("") == false) {
				rect = new Rect(c.getWidth() / 2, top, c.getWidth(), top + pageRowHeight);
				rectTextLeft(c, rect, getLangName(R.string.waiter) + ": " + hostName, false);
			}
			else if(time.equals("") == false && isPrintTime == true){
				rect = new Rect(c.getWidth() / 2, top, c.getWidth(), top + pageRowHeight);
				rectTextLeft(c, rect, getLangName(R.string.time) + ": " + time, false);
				isPrintTime = false;
			}
			
			top += pageRowHeight;
			
			if (Setting.isPrintTaxCust == true)
				if (custTaxNumber.equals("") == false) {
					rect = new Rect(0, top, c.getWidth(), top + pageRowHeight);
					rectTextLeft(c, rect, getLangName(R.string.customer_tax_number) + ": " + custTaxNumber, false);
					top += pageRowHeight;
				}
			
			if(time.equals("") == false && isPrintTime == true){
				rect = new Rect(0, top, c.getWidth(), top + pageRowHeight);
				rectTextLeft(c, rect, getLangName(R.string.time) + ": " + time, false);
				isPrintTime = false;
				top += pageRowHeight;
			}
			
			if (Setting.isPrintPayTypePos == true) {
				rect = new Rect(0, top, c.getWidth(), top + pageRowHeight);
				rectTextLeft(c, rect, getLangName(R.string.payment) + ": " + payName, false);
				top += pageRowHeight;
			}
			
			if(currencyName.equals("") == false){
				rect = new Rect(0, top, c.getWidth(), top + pageRowHeight);
				rectTextLeft(c, rect, getLangName(R.string.currency) + ": " + currencyName, false);
				top += pageRowHeight;
			}
			
			if(NumberRegester.equals("") == false){
				rect = new Rect(0, top, c.getWidth(), top + pageRowHeight);
				rectTextLeft(c, rect, getLangName(R.string.reference_number) + ": " + NumberRegester, false, true);
				top += pageRowHeight;
			}
			
			if (notes.equals("") == false) {
				rect = new Rect(0, top, c.getWidth(), top + pageRowHeight);
				rectTextLeft(c, rect, getLangName(R.string.notes) + ": " + notes, false, true);
				top += pageRowHeight;
			}
		}
		return top;
	}
	
	/**
	 * Draws labelled rows, each in the left half and each only when its value is present;
	 * encodeFullQR then places the QR code beside them, starting from topStart. The date and time
	 * share one row, so the time is not shown when the date is empty.
	 */
	public int drawBillStyle2(Canvas c, int top, String guid, String noBill, String noDay
			, String date, String time, String tableName, String customerName
			, String hostName, String custTaxNumber, String notes, String payName
			, String currencyName, double totalVAT, double totalFinal, String numberRegester){
		
		// The block's starting y is kept so the QR code can be aligned with the first labelled
		// row.
		int topStart = top;
		int width = c.getWidth() / 2;
		Rect rect;
		
		if (Setting.isShowBillNumber == true){			
			rect = new Rect(0, top, width, top + pageRowHeight);
			rectTitleBill(c, rect, getLangName(R.string.bill_number), noBill);
			top += pageRowHeight;
		}
		
		if (tableName.equals("") == false){
			rect = new Rect(0, top, width, top + pageRowHeight);
			rectTitleBill(c, rect, getLangName(R.string.table), tableName);
			top += pageRowHeight;
		}
		
		if (date.equals("") == false) {
			rect = new Rect(0, top, width, top + pageRowHeight);
			rectTitleBill(c, rect, getLangName(R.string.acc_date), ArbDbFormat.dateSa(date) + " " + time);
			top += pageRowHeight;
		}
		
		if (hostName.equals("") == false) {
			rect = new Rect(0, top, width, top + pageRowHeight);
			rectTitleBill(c, rect, getLangName(R.string.waiter), hostName);
			top += pageRowHeight;
		}
		
		if (customerName.equals("") == false) {
			rect = new Rect(0, top, width, top + pageRowHeight);
			rectTitleBill(c, rect, getLangName(R.string.customer), customerName);
			top += pageRowHeight;
		}

		if (custTaxNumber.equals("") == false && Setting.isPrintTaxCust == true) {
			rect = new Rect(0, top, width, top + pageRowHeight);
			rectTitleBill(c, rect, getLangName(R.string.tax_number), custTaxNumber);
			top += pageRowHeight;
		}
		
		if (Setting.isPrintPayTypePos == true){
			rect = new Rect(0, top, width, top + pageRowHeight);
			rectTitleBill(c, rect, getLangName(R.string.payment), payName);
			top += pageRowHeight;
		}

		if(currencyName.equals("") == false){
			rect = new Rect(0, top, width, top + pageRowHeight);
			rectTitleBill(c, rect, getLangName(R.string.currency), currencyName);
			top += pageRowHeight;
		}
		
		if(numberRegester.equals("") == false){
			rect = new Rect(0, top, width, top + pageRowHeight);
			rectTitleBill(c, rect, getLangName(R.string.reference_number), numberRegester);
			top += pageRowHeight;
		}

		if (notes.equals("") == false) {
			rect = new Rect(0, top, width, top + pageRowHeight);
			rectTitleBill(c, rect, getLangName(R.string.notes), notes);
			top += pageRowHeight;
		}
		
		encodeFullQR(c, top, topStart, width, noBill, guid, fullQR);
		
		top += getHeightTextInfo() / 2;
		
		return top;
	}
	
	/**
	 * Reads the bill-level totals from the first row and converts them to the bill's currency by
	 * dividing by currencyVal, which drawBill sets. It works out the cash and bank amounts and
	 * passes them, with the item sums from drawDetails, to the inherited drawing overload.
	 */
	public int drawTotal(ArbDbCursor cur, Canvas cvs, int top){
		int payType = 0;
		double paid = 0, discCelsius = 0, disc = 0, taxCelsius = 0, tax = 0, extraCelsius = 0, extra = 0
		, payCash = 0, payBank = 0, total = 0, totalNet = 0, totalFinal = 0;

		try{
			cur.moveToFirst();
			if (cur.isAfterLast() == false){
				discCelsius = cur.getDouble("DiscCelsiusAll");
				disc = cur.getDouble("DiscValueAll") / currencyVal;
				taxCelsius = cur.getDouble("TaxCelsiusAll");
				tax = cur.getDouble("TaxValueAll") / currencyVal;
				
				extraCelsius = cur.getDouble("ExtraCelsiusAll");
				extra = cur.getDouble("ExtraAll") / currencyVal;

				payCash = cur.getDouble("PayCashAll") / currencyVal;
				payBank = cur.getDouble("PayBankAll") / currencyVal;		
				total = cur.getDouble("TotalAll") / currencyVal;
				paid = cur.getDouble("PaidAll") / currencyVal;

				totalFinal = cur.getDouble("TotalFinalAll") / currencyVal;
				totalNet = cur.getDouble("TotalNetAll") / currencyVal;

				payType = cur.getInt("PayType");
			}

			// For PayType 0 the net total is added to cash, and for 2 it is added to bank; other
			// types use the stored amounts as they are. For example, type 0 with payCash 0 and
			// totalNet 50 gives payCashOut 50.
			double payCashOut = payType == 0 ? payCash + totalNet : payCash;
			double payBankOut = payType == 2 ? payBank + totalNet : payBank;

			// A cash line is requested only for PayType 0 bills with a non-zero paid amount.
			boolean isPrintCash = paid != 0 && payType == 0;
			
			// For those cash bills the bank amount is added to paid: paid 30 and payBank 20 give
			// 50.
			if (payType == 0 && paid != 0){
				paid += payBankOut;
			}

			top = drawTotal(cvs, top, discCelsius, disc, taxCelsius, tax, extraCelsius, extra,
					payCash, payBank, payCashOut, payBankOut, total, paid, totalFinal, totalNet, qtyTotalItems, extraTotalItems, discTotalItems, isPrintCash);
		}catch(Exception ex){
			// On failure the error is logged and an empty message is added, and top is returned at
			// the position reached before the failure.
			Global.addError("Acc096", ex);			
			Global.addMes("");
		}

		return top;
	}

	/**
	 * Reads the cursor twice. The first pass decides which optional columns appear: a column shows
	 * if any row has a non-empty or non-zero value for it. The second pass prints each row with a
	 * non-zero quantity, feeds the tax summary and adds to the item sums.
	 */
	public int drawDetails(ArbDbCursor cur, Canvas c, int top){
		String nameMat = "";
		String latinName = "";
		String groupName = "";
		double price = 0;
		double qty = 0;
		double bonusQty = 0;
		double qtyFact = 0;
		double bonusFact = 0;
		double vat = 0;
		double vatCelsius = 0;
		double disc = 0;
		double extra = 0;
		double fact = 1;
		double total = 0;
		double totalFinalLoc = 0;
		String unityName = "";
		String barcode = "";
		String notes = "";
		String taxName = "";

		boolean isPrintNotes = false;
		boolean isPrintUnity = false;
		boolean isPrintBarcode = false;
		boolean isPrintTax = false;
		boolean isPrintDisc = false;
		boolean isPrintExtra = false;
		boolean isPrintQty = false;

		try{
			// The tax summary is started before any addTax call in the row loop below.
			startTax();
			isPrintQty = Setting.isShowQtyPrint;
			cur.moveToFirst();
			while(cur.isAfterLast() == false){
				if (cur.getStr("Notes").equals("") == false) isPrintNotes = true;
				if (cur.getStr("UnityName").equals("") == false) isPrintUnity = true;
				if (cur.getStr("Barcode").equals("") == false) isPrintBarcode = true;
				if (cur.getDouble("VAT") != 0) isPrintTax = true;
				if (cur.getDouble("Extra") != 0) isPrintExtra = true;
				if (cur.getDouble("Disc") != 0) isPrintDisc = true;
				cur.moveToNext();
			}

			// Style1 and Style3 hide the tax column unless isPrintTaxDetails is on or the bill is
			// A4; Style2 and Style4 need the setting in every case.
			if (styleType == ArbDbClass.StyleType.Style1 || styleType == ArbDbClass.StyleType.Style3)
				if (Setting.isPrintTaxDetails == false && isPrintBillA4 == false)
					isPrintTax = false;
			if(styleType == ArbDbClass.StyleType.Style2 || styleType == ArbDbClass.StyleType.Style4)
				if(Setting.isPrintTaxDetails == false)
					isPrintTax = false;

			if (Setting.isPrintBarocdeMat == false) isPrintBarcode = false;

			String title1 = getLangName(R.string.total);
			String title2 = getLangName(R.string.vat);
			String title3 = getLangName(R.string.tax_r);
			String title4 = getLangName(R.string.total_final);

			ArbDbClass.TitleStyle style = ArbDbClass.TitleStyle.None;
			if(styleType == ArbDbClass.StyleType.Style1 || styleType == ArbDbClass.StyleType.Style3)
				if(isPrintBillA4 == true) style = ArbDbClass.TitleStyle.Grey;

			// Style2 and Style4 on roll paper replace the column header with a horizontal line.
			// Every other case draws the header row and moves top down by its height.
			if((styleType == ArbDbClass.StyleType.Style2 || styleType == ArbDbClass.StyleType.Style4) && isPrintBillA4 == false)
				top = drawLineWidth(c, top, c.getWidth());
			else
				top += drawDetails(c, top, style, true, getLangName(R.string.material), ""
						, "", getLangName(R.string.qty), "", getLangName(R.string.price), getLangName(R.string.extra), getLangName(R.string.discount), title1, title2, title3, title4, getLangName(R.string.tax)
						, getLangName(R.string.unity), getLangName(R.string.barcode), getLangName(R.string.notes), isPrintUnity, isPrintBarcode, isPrintNotes
						, isPrintTax, false, true, isPrintQty, isPrintExtra, isPrintDisc, false);

			cur.moveToFirst();			
			while(cur.isAfterLast() == false){

				// Extras and discounts are added for every row, including rows that the quantity
				// test below skips.
				extra = cur.getDouble("Extra") / currencyVal;
				disc = cur.getDouble("Disc") / currencyVal;
				extraTotalItems += extra;
				discTotalItems += disc;
				
				nameMat = cur.getStr("MaterialName");
				latinName = cur.getStr("MaterialLatinName");
				groupName = cur.getStr("GroupName");
				fact = cur.getDouble("Fact");
				vat = cur.getDouble("VAT") / currencyVal;
				vatCelsius = cur.getDouble("VATCelsius");
				if (fact == 0)
					fact = 1;

				qty = cur.getDouble("Qty");
				bonusQty = cur.getDouble("BonusQty");
				// The price is per cursor quantity, in the bill's currency. For example, Total 60,
				// Qty 6 and currencyVal 2 give 5.
				if (qty != 0)
					price = ((cur.getDouble("Total")) / qty / currencyVal);
				else
					price = 0;

				// The quantities are converted to the selected unit. Qty 6 with Fact 3 gives 2, so
				// the line total is 2*5 + extra - disc.
				qtyFact = qty / fact;
				bonusFact = bonusQty / fact;
				notes = cur.getStr("Notes");
				unityName = cur.getStr("UnityName");
				barcode = cur.getStr("Barcode");
				cur.getDouble("TotalNetAll");

				// Rows whose converted quantity is 0, such as bonus-only rows, are not printed,
				// are not passed to addTax and are not counted in qtyTotalItems.
				if (qtyFact != 0){
					total = qtyFact * price + extra - disc;
					
					taxName = cur.getStr("TaxName");
					// Each line's pre-VAT total and VAT are added to the summary under the tax
					// GUID, name and rate.
					addTax(cur.getGuid("TaxGUID"), taxName, cur.getDouble("TaxPrice"), total, vat);

					// The Latin name is cleared unless isPrintShowLatin is set.
					if(!Setting.isPrintShowLatin) latinName = "";
					
					// The printed quantity total includes bonus quantities, each divided by its
					// own unit factor.
					qtyTotalItems += qtyFact + bonusFact;

					// the final line total includes the VAT when both have the same sign; the VAT is printed positive
					totalFinalLoc = total;
					// Examples: total 10 with VAT 1.5 gives 11.5; total 10 with VAT -1.5 prints
					// VAT 1.5 and final 10; total -10 with VAT -1.5 gives -11.5 and VAT 1.5; total
					// -10 with VAT 1.5 leaves the final at -10.
					if (total > 0 && vat < 0) vat *= -1; 
					else if (total > 0 && vat > 0) totalFinalLoc = total + vat;
					else if (total < 0 && vat < 0) {totalFinalLoc = total + vat; vat *= -1;}
					// The VAT rate is printed without its sign.
					if (vatCelsius < 0) vatCelsius *= -1;

					top += drawDetails(c, top, ArbDbClass.TitleStyle.None, true, nameMat, latinName, groupName
							, qtyFact, bonusFact, price, extra, disc, total, vat, vatCelsius, totalFinalLoc, taxName, unityName, barcode, notes, isPrintUnity, isPrintBarcode,
							isPrintNotes, isPrintTax, false, true, isPrintQty, isPrintExtra, isPrintDisc, false);
				}

				cur.moveToNext();
			}
			// Style2 and Style4 on roll paper close the item list with a line that matches the
			// opening line.
			if(styleType == ArbDbClass.StyleType.Style2 || styleType == ArbDbClass.StyleType.Style4)
				if(isPrintBillA4 == false)
					top = drawLineWidth(c, top, c.getWidth());

			return top;
		}catch(Exception ex){
			// On failure the error is logged and one row height is added to the position reached,
			// so the following sections still start below the items.
			Global.addError("Acc755", ex);
		}
		return top + pageRowHeight;
	}
	
}
