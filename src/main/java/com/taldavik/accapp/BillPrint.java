/*
 * Renders one stored bill as a printable Bitmap. Excute can first map a transfer operation to the
 * bill it points at. It then runs one joined query that returns a row per bill item, with the bill
 * header columns repeated on every row, and sizes the page from the row count. It draws the
 * heading, bill header, item lines, totals, balances, customer info, barcode, user and bottom info
 * down a canvas, each step taking and returning the running y position. drawBill, drawDetails and
 * drawTotal each rewind the shared cursor with moveToFirst. drawDetails fills item sums that
 * drawTotal prints, so it must run before drawTotal.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class BillPrint extends PaperBillPrint {
	
	/**
	 * Filled only when Excute is asked to print a transfer and the TransferOperation row exists.
	 * drawBill uses them in place of the bill number and name only when both are non-empty.
	 */
	private String transferNumber = "";
	private String transferName = "";
	/**
	 * Set by drawBill to the bill's own Number before the transfer override and the offline or
	 * branch prefixes are applied. Excute then passes it to drawBarcodeInvoice.
	 */
	private String numberBarcode = "";
	/**
	 * When true, drawDetails draws a row for every item. When false, it draws only the part
	 * subtotal rows of details mode. Excute replaces the default from a setting only when the
	 * caller passes _isDetailsMaterials.
	 */
	private boolean isDetailsMaterials = true;
	/**
	 * Taken from the bill pattern's IsPrice column. It decides whether the totals block, the
	 * payment method line and the price columns are drawn.
	 */
	private boolean isPrintPrice = true;
	/**
	 * Running sums built by drawDetails and handed to drawTotal: quantity including bonus in the
	 * chosen unit, and extra and discount in bill currency. Nothing in this class resets them, so
	 * they keep adding on every drawDetails call made on the same instance.
	 */
	private double qtyTotalItems = 0;
	private double extraTotalItems = 0;
	private double discTotalItems = 0;
	
	/**
	 * Doubles each single quote so the value can sit inside a single-quoted SQL literal; for
	 * example, O'Neil becomes O''Neil. A null input returns null, which the string concatenation
	 * in the callers turns into the text null.
	 */
	private static String sqlText(String value) {
		return (value == null) ? null : value.replace("'", "''");
	}
	
	/**
	 * Builds the bill bitmap for billGUID, or for the bill referenced by a transfer when
	 * isPrintTransfer is set. It returns null when the query yields no item rows or when anything
	 * throws; the exception is logged under Acc144. The layout settings are stored in fields
	 * before any drawing, because the inherited draw methods read them from there.
	 */
	public Bitmap Excute(String billGUID, int previewSize, boolean isBoldFont, boolean isLatinName
			, int spaceHeight, int footerPrint, boolean _isDetailsMaterials, boolean isPrintTransfer, int printerSize, boolean isCutPrinter) {
		try {
					
			setBigSize(spaceHeight, printerSize, isCutPrinter);
			this.isPrintCustInfo = Setting.isPrintCustInfo;
			this.isBoldFont = isBoldFont;
			this.previewSize = previewSize;
			this.isLatinName = isLatinName;
			this.footerPrint = footerPrint;
			
			// The setting is consulted only in details mode. The field's current value is passed
			// as the fallback.
			if (_isDetailsMaterials)
				isDetailsMaterials = Setting.getBool("merger_and_send_billing_155", isDetailsMaterials);
			
			// In transfer mode the incoming GUID names a TransferOperation. The query swaps
			// billGUID for its BillInGUID so the rest of the method prints that bill. If no row
			// matches, billGUID and the transfer fields stay unchanged.
			if (isPrintTransfer) {
				String query, query1, query2;
				query1 = " select TransferOperation.BillInGUID, TransferOperation.Number as Number"
						+ ", TransferPatterns." + getFieldName() + " as Name"
						;
				query1 += " from TransferOperation ";
				query2 = " inner join TransferPatterns on TransferPatterns.GUID = TransferOperation.TransferPatternsGUID ";
				
				String where = " where TransferOperation.GUID = '" + sqlText(billGUID) + "'";
				query = query1 + query2 + where;
				
				ArbDbCursor cursor = Global.con().rawQuery(query);
		
				try {
					cursor.moveToFirst();
					if (!cursor.isAfterLast()) {
						transferNumber = cursor.getStr("Number");
						transferName = cursor.getStr("Name");
						billGUID = cursor.getGuid("BillInGUID");
					}
				}
				finally {
					// Closing in finally releases the cursor even when reading a column throws.
					if (cursor != null)
						cursor.close();
				}
				
			}
			
			Bitmap bitmapTemp1 = null;
			String where = " where Bills.GUID = '" + sqlText(billGUID) + "'";
			String query, query1, query2, query3;
			// query1 holds the header columns, query2 the bill totals and query3 the item columns.
			// Because of the item join, every header value is repeated on each row, which is why
			// the draw methods read header data from the first row only.
			query1 = " select Bills.GUID as BillGUID, BillItems.Number as ItemsNumber, BillsPatterns.Code as PatternsCode, Bills.Number, Bills.PayType, BillsPatterns.IsInput, BillsPatterns.BillType"
					+ ", BillsPatterns." + getFieldName() + " as BillName" + ", BillsPatterns." + getFieldLatinName() + " as BillLatinName, BillsPatterns.PrintInfo"
					+ ", coalesce(Customers." + getFieldName() + ", '') as CustomerName, coalesce(Customers.TaxNumber, '') as CustTaxNumber"
					+ ", coalesce(Currency.Code, '') as CurrencyCode, coalesce(Currency." + getFieldName() + ", '') as CurrencyName, Bills.CurrencyVal, coalesce(Accounts." + getFieldName() + ", '') as AccountName " 

					+ ", BillsPatterns.IsPrice, Bills.Date, Bills.DateTime, Bills.Notes as NotesMain, coalesce(Customers.GUID, '00000000-0000-0000-0000-000000000000') as CustomerGUID"
					+ ", DefTaxAccGUID, Bills.NumberRegester ";
		
			
			query2 = " , Bills.Extra as ExtraAll, Bills.Total as TotalAll, Bills.TotalFinal as TotalFinalAll, Bills.TotalNet as TotalNetAll, Bills.PayCash as PayCashAll"
					+ ", Bills.PayBank as PayBankAll, Bills.Tax as TaxValueAll, Bills.Disc as DiscValueAll, Bills.DiscCelsius as DiscCelsiusAll, Bills.TaxCelsius as TaxCelsiusAll "
					;
			
			query3 = " , Groups." + getFieldName() + " as GroupName"
					+ ", Materials." + getFieldName() + " as MaterialName" + ", Materials." + getFieldLatinName() + " as MaterialLatinName"
					+ ", BillItems.Qty, BillItems.BonusQty, BillItems.VAT, BillItems.VATCelsius, BillItems.Price, BillItems.Disc as Disc, BillItems.DiscCelsius"
					+ ", BillItems.Extra as Extra, BillItems.ExtraCelsius, BillItems.TotalFinal, BillItems.Notes "
					+ " ,BillItems.Unity as UnityID "
					+ " ,case BillItems.Unity "
					+ "   When 1 then Materials.Unit2 "
					+ "   When 2 then Materials.Unit3 "
					+ "   When 3 then Materials.Unit4 "
					+ "   When 4 then Materials.Unit5 "
					+ "   else ";
					
			// For items whose Unity is not 1 to 4, this choice decides whether the base unit name
			// or an empty string is selected. If every row is empty here, drawDetails leaves the
			// unit column off.
			if (isPrintUnityBill)
				query3 +=  " Materials.Unity ";
			else 
				query3 +=  " '' ";
						
			// Unity values 1 to 4 select Unit2 to Unit5 with their factor and barcode; any other
			// value falls back to the base unit, factor 1 and the base barcode. For example, Unity
			// 2 with a stored Qty of 24 and a Unit3Fact of 12 is later shown as a quantity of 2.
			query3 += " end as UnityName " 
					+ " ,case BillItems.Unity "
					+ "   When 1 then Materials.Unit2Fact "
					+ "   When 2 then Materials.Unit3Fact "
					+ "   When 3 then Materials.Unit4Fact "
					+ "   When 4 then Materials.Unit5Fact "
					+ "   else 1  end as Fact " 
					+ " ,case BillItems.Unity "
					+ "   When 1 then Materials.Barcode2 "
					+ "   When 2 then Materials.Barcode3 "
					+ "   When 3 then Materials.Barcode4 "
					+ "   When 4 then Materials.Barcode5 "
					+ "   else Materials.Barcode  end as Barcode " 
					+ " , Coalesce(Taxes." + getFieldName() + ", '') as TaxName "
					+ " , Coalesce(Taxes.Price, 0) as TaxPrice "
					+ " , Taxes.GUID as TaxGUID "
					
					+ " , Coalesce(Parts." + getFieldName() + ", '') as PartName "
					;
			
			query = query1 + query2 + query3;
			
			// The inner joins drop any item whose pattern, currency, material or group row is
			// missing. Customers, accounts, taxes and parts are left joins, so a missing row there
			// yields the coalesced empty values instead.
			query += " from Bills" 
					+ " inner join BillItems on BillItems.ParentGUID = Bills.GUID" 
					+ " inner join BillsPatterns on BillsPatterns.GUID = BillsPatternsGUID" 
					+ " inner join Currency on Currency.GUID = Bills.CurrencyGUID"
					+ " inner join Materials on Materials.GUID = BillItems.MaterialGUID"
					+ " inner join Groups on Groups.GUID = Materials.GroupGUID"
					+ " left join Customers on Customers.GUID = Bills.CustGUID"
					+ " left join Accounts on Accounts.GUID = Bills.CustAccGUID"
					
					+ " left join Taxes on (Taxes.GUID = BillItems.VatGUID " 
						+ "		or (Taxes.GUID = Materials.TaxGUID and BillItems.VatGUID = '00000000-0000-0000-0000-000000000000')) "
					+ " left join Parts on Parts.GUID = Materials.PartGUID ";
			
			query += where;
			
			// Details mode orders by part name so that each part's items arrive as one contiguous
			// run, which the part subtotals in drawDetails depend on. Style2 and Style4 on a roll
			// printer sort by group, then material name; every other case keeps item order.
			if (_isDetailsMaterials)
				query += " order by Parts." + getFieldName() + ", BillItems.Number";
			
			else if (this.styleType == ArbDbClass.StyleType.Style2 || this.styleType == ArbDbClass.StyleType.Style4) {
				if (this.isPrintBillA4)
					query += " order by BillItems.Number";	
				else
					query += " order by Groups." + getFieldName() + ", Materials." + getFieldName();
			}
			else
				query += " order by BillItems.Number";
			
			ArbDbCursor cursor = Global.con().rawQuery(query);
		
			try {
	
				cursor.moveToFirst();

				// With no item rows nothing is drawn and no bitmap is allocated.
				if (cursor.isAfterLast())
					return null;
				
				String custGUID = cursor.getGuid("CustomerGUID");
				
				if (Setting.isPrintShowCurrency)
					this.currencyCode = " " + cursor.getGuid("CurrencyCode");
				
				// This must be read before the draw steps, since drawBillStyle1, drawBillStyle2,
				// drawDetails and the totals step all branch on it.
				this.isPrintPrice = cursor.getBool("IsPrice");
				
				// In details mode twice the row count is passed, leaving room for the part rows
				// that drawDetails adds alongside item rows.
				if (_isDetailsMaterials)
					setPageHeight(cursor.getCountRow() * 2);
				else
					setPageHeight(cursor.getCountRow());
					
				
				// Scratch page of full estimated height. getPrintFinal builds the returned bitmap
				// from it using the final y and the two recorded marks, after which the scratch
				// page is freed.
				bitmapTemp1 = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(bitmapTemp1);
				canvas.drawColor(Color.WHITE);
				
				int top = 0;
				
				top = drawHeading(canvas, top);
				top = drawBill(cursor, canvas, top, _isDetailsMaterials);
				top = drawDetails(cursor, canvas, top, _isDetailsMaterials);
				// Marks the y where the item lines end, before any totals, for getPrintFinal.
				int topDetails = top;
				
				if (this.isPrintPrice)
					top = drawTotal(cursor, canvas, top, _isDetailsMaterials);
				
				top = drawBalanceCustomer(canvas, top);
				// Customer info is drawn only outside details mode, and only when one of the two
				// customer-info settings is on.
				if (!_isDetailsMaterials) {
					if (Setting.isPrintCustInfo || Setting.isPrintCustInfoQr)
						top = drawCustInfo1(canvas, custGUID, top);
				}
				
				// billGUID here is the resolved bill GUID when a transfer was printed, not the
				// transfer's own GUID.
				top = drawBarcodeInvoice(canvas, billGUID, numberBarcode, top);
				top = drawUser(canvas, top);
				top = drawInformationBottom(canvas, top);
				// Marks the y of the last printed content, before the trailing blank space.
				int topBottom = top;
				top = drawSpace(canvas, top, spaceHeight);
			
				Bitmap bitmapFinal = getPrintFinal(bitmapTemp1, top, topBottom, topDetails);
				
				Global.freeBitmap(bitmapTemp1);
				
				return bitmapFinal;
				
			}
			finally {
				if (cursor != null)
					cursor.close();
			}
			
			
			
		} catch (Exception e) {
			Global.addError("Acc144", e);
			return null;
		}
		
		
	}
	
	/**
	 * Reads the bill header from the first cursor row, works out the title and number text, draws
	 * the title, computes fullQR, then hands the remaining header lines to one of two layouts. On
	 * any exception it logs Acc048 and returns the y reached so far.
	 */
	public int drawBill(ArbDbCursor cursor, Canvas canvas, int top, boolean _isDetailsMaterials) {
		try {
			String billGUID = "00000000-0000-0000-0000-000000000000", numberText = "", billName = "", billLatinName = "", patternsCode = ""
					, payTypeName = "", dateText = "", number = "", custName = "", custTaxNumber = "", notesMain = "", currencencyName = "", customerNameTitle = "", accName = ""
					, numberRegeser = "";
			double totalVAT = 0, totalFinal = 0;
			String dateTimeText = "", dateTime = "";
			
			customerNameTitle = getLangName(R.string.customer);
			
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				billGUID = cursor.getGuid("BillGUID");
				patternsCode = cursor.getStr("PatternsCode");
				this.isInput = cursor.getBool("IsInput");
				billName = cursor.getStr("BillName");
				billLatinName = cursor.getStr("BillLatinName");
				String billPrintInfo = cursor.getStr("PrintInfo");
				// A non-empty PrintInfo on the pattern replaces both the local and the Latin
				// title.
				if (!billPrintInfo.equals("")) {
					billName = billPrintInfo;
					billLatinName = billPrintInfo;
				}
				
				if (_isDetailsMaterials)
					billName += " / " + getLangName(R.string.bill_margins);
				
				number = cursor.getStr("Number");
				int payType = cursor.getInt("PayType");
				// PayType is used directly as an index into Const.itemsPayment; a value outside
				// the array throws and ends in the catch below.
				payTypeName = Global.getLang(Const.itemsPayment[payType]);
				dateText = ArbDbFormat.date(cursor.getDate("Date"));
				dateTimeText = ArbDbFormat.datetime(cursor.getDate("DateTime"));
				dateTime = cursor.getDateTime("DateTime");
				
				
				custName = cursor.getStr("CustomerName");
				custTaxNumber = cursor.getStr("CustTaxNumber");
				accName = cursor.getStr("AccountName");
				numberRegeser = cursor.getStr("NumberRegester"); 
				notesMain = cursor.getStr("NotesMain");
				totalFinal = cursor.getDouble("TotalFinalAll");
				this.customerGUID = cursor.getGuid("CustomerGUID");
				
				int billType = cursor.getInt("BillType");
				
				// Any notes containing Address2 turn on the second address. Notes that are exactly
				// Address2 are then blanked so they are not printed as a note, while longer notes
				// are printed as they stand.
				this.isPrintAddress2 = (notesMain.indexOf("Address2") >= 0); 
				
				if (notesMain.equals("Address2"))
					notesMain = "";
				
				currencyVal = cursor.getDouble("CurrencyVal");
				// A zero rate is treated as 1, so the later divisions by currencyVal in drawTotal
				// and drawDetails never divide by zero. For example, a rate of 4 turns a stored
				// price of 40 into a shown price of 10. A rate of exactly 1 also suppresses the
				// currency line.
				if (currencyVal == 0)
					currencyVal = 1;
				
				currencencyName = (currencyVal != 1 ? cursor.getStr("CurrencyName") : "");
				
				this.numberBarcode = number;
				
				// Bill types 1 and 3 keep the customer label; every other type is labelled
				// supplier.
				if (!(billType == 1 || billType == 3))
					customerNameTitle = getLangName(R.string.supplier);
			}
			
			if (!this.transferNumber.equals("") && !this.transferName.equals("")) {
				number = this.transferNumber;
				billName = this.transferName;
			}
			
			// The offline F goes onto the number before the branch prefix is added. For example,
			// pattern code B1 and number 15 give B1-F15.
			if (Global.isConOffline1)
				number = "F" + number;
			
			if(Setting.isUseBranchNumber)
				numberText =  patternsCode + "-" + number;
			else
				numberText =  number;
			
			// On A4, once the heading is taller than two rows, the title is drawn inside the
			// heading area starting one row down and top is not advanced. The Latin title is added
			// below it only when it differs from the local title and the heading is taller than
			// three rows.
			if (this.isPrintBillA4 && (top > pageRowHeight * 2)) {
				// on A4 the bill title goes into the heading area, one row from the top
				int titleTop = pageRowHeight;
				
				Rect rect = new Rect(0, titleTop, canvas.getWidth(), titleTop + getPageRowHeightBig());
				titleTop += drawTypeBill2(canvas, rect, billName);
				
				if (!billLatinName.equals(billName) && (top > pageRowHeight * 3)) {
					rect = new Rect(0, titleTop, canvas.getWidth(), titleTop + getPageRowHeightBig());
					drawTypeBill2(canvas, rect, billLatinName);
				}
				
			}
			else {
				Rect rect = new Rect(0, top, canvas.getWidth(), top + getPageRowHeightBig());
				top += drawTypeBill2(canvas, rect, billName);
			}
			
			totalVAT = getTotalVAT(cursor);
			
			// fullQR is stored in a field because drawBillStyle2 draws it through encodeFullQR.
			fullQR = getFullQR(billGUID, dateTime, totalFinal, totalVAT);
			
			// Only A4 with Style1 or Style3 uses the two-column layout with the QR code; every
			// other combination uses the line-by-line layout.
			if (this.isPrintBillA4 && (this.styleType == ArbDbClass.StyleType.Style1 || this.styleType == ArbDbClass.StyleType.Style3))
				return drawBillStyle2(canvas, top, billGUID, numberText, customerNameTitle, payTypeName
						, dateText, dateTimeText, custName, accName, custTaxNumber, notesMain, currencencyName, totalFinal, totalVAT, numberRegeser);
			else 
				return drawBillStyle1(canvas, top, numberText, customerNameTitle, payTypeName
						, dateText, dateTimeText, custName, accName, custTaxNumber, notesMain, currencencyName, numberRegeser);
		}
		catch (Exception e) {
			Global.addError("Acc048", e);
			return top;
		}
	}

	
	/**
	 * Draws the header lines in pairs of half-width cells, then one full-width row for each
	 * non-empty optional value. The right-to-left branch mirrors the left-to-right one by placing
	 * the number on the right half and the payment method on the left. It returns the y below the
	 * last drawn row.
	 */
	public int drawBillStyle1(Canvas canvas, int top, String numberText, String customerNameTitle, String payTypeName, String dateText, String dateTimeText, 
			String custName,String accName, String custTaxNumber, String notesMain, String currencencyName, String numberRegeser) {
				
		String custAccName = "";
		
		// An account name is used only when there is no customer name. When both are empty the row
		// is still drawn blank and still takes a row of height.
		if (custName.equals("") && !accName.equals("")) {
			custAccName = getLangName(R.string.account) + ": " + accName;
		}
		else if (!custName.equals(""))
			custAccName = customerNameTitle + ": " + custName;
		
		if (this.isUseRightLang()) {
			Rect rect = new Rect();
			
			if (isPrintPrice) {
				rect.left = 0; rect.top = top; rect.right = canvas.getWidth() / 2; rect.bottom = top + pageRowHeight;
				rectTextRight(canvas, rect, getLangName(R.string.payment_method) + ": " + payTypeName, false);
			}
			
			rect.left = canvas.getWidth() / 2; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
			rectTextRight(canvas, rect, getLangName(R.string.bill_number) + ": " + numberText, false);
			top += pageRowHeight;
			
			rect.left = 0; rect.top = top; rect.right = canvas.getWidth() / 2; rect.bottom = top + pageRowHeight;
			rectTextRight(canvas, rect, getLangName(R.string.time) + ": " + ArbDbFormat.time(dateTimeText), false);
			
			rect.left = canvas.getWidth() / 2; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
			rectTextRight(canvas, rect, getLangName(R.string.acc_date) + ": " + ArbDbFormat.dateSa(dateText), false);
			
			top += pageRowHeight;
			
			
			rect.left = 0; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
			rectTextRight(canvas, rect, custAccName, false);
			
			top += pageRowHeight;
			
			if (Setting.isPrintTaxCust && !custTaxNumber.equals("")) {
				rect.left = 0; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
				rectTextRight(canvas, rect, getLangName(R.string.customer_tax_number) + ": " + custTaxNumber, false);
				
				top += pageRowHeight;
			}
			
			if (!currencencyName.equals("")) {
				rect.left = 0; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
				rectTextRight(canvas, rect, getLangName(R.string.currency) + ": " + currencencyName, false);
				
				top += pageRowHeight;
			}
			
			if (!numberRegeser.equals("")) {
				rect.left = 0; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
				// Only the right-to-left reference number passes the extra true argument to
				// rectTextRight.
				rectTextRight(canvas, rect, getLangName(R.string.reference_number) + ": " + numberRegeser, false, true);
				
				top += pageRowHeight;
			}
						
			if (!notesMain.equals("")) {
				rect.left = 0; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
				rectTextRight(canvas, rect, getLangName(R.string.notes) + ": " + notesMain, false);
				
				top += pageRowHeight;
			}
						
		}
		else {
			
			Rect rect = new Rect();
						
			rect.left = 0; rect.top = top; rect.right = canvas.getWidth() / 2; rect.bottom = top + pageRowHeight;
			rectTextLeft(canvas, rect, getLangName(R.string.bill_number) + ": " + numberText, false);
			
			if (isPrintPrice) {
				rect.left = canvas.getWidth() / 2; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
				rectTextLeft(canvas, rect, getLangName(R.string.payment_method) + ": " + payTypeName, false);
			}
			top += pageRowHeight;
			
			rect.left = 0; rect.top = top; rect.right = canvas.getWidth() / 2; rect.bottom = top + pageRowHeight;
			rectTextLeft(canvas, rect, getLangName(R.string.acc_date) + ": " + ArbDbFormat.dateSa(dateText), false);
		
			
			rect.left = canvas.getWidth() / 2; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
			rectTextLeft(canvas, rect, getLangName(R.string.time) + ": " + ArbDbFormat.time(dateTimeText), false);
			
			top += pageRowHeight;
						
			rect.left = 0; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
			rectTextLeft(canvas, rect, custAccName, false);
			
			top += pageRowHeight;
						
			if (Setting.isPrintTaxCust && !custTaxNumber.equals("")) {
				rect.left = 0; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
				rectTextLeft(canvas, rect, getLangName(R.string.customer_tax_number) + ": " + custTaxNumber, false);
				
				top += pageRowHeight;
				
			}
			
			if (!currencencyName.equals("")) {
				rect.left = 0; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
				rectTextLeft(canvas, rect, getLangName(R.string.currency) + ": " + currencencyName, false);
				top += pageRowHeight;
			}
			
			if (!numberRegeser.equals("")) {
				rect.left = 0; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
				rectTextLeft(canvas, rect, getLangName(R.string.reference_number) + ": " + numberRegeser, false);
				top += pageRowHeight;
			}
			
			if (!notesMain.equals("")) {
				rect.left = 0; rect.top = top; rect.right = canvas.getWidth(); rect.bottom = top + pageRowHeight;
				rectTextLeft(canvas, rect, getLangName(R.string.notes) + ": " + notesMain, false);
				
				top += pageRowHeight;
			}
			
		}
		
		return top;
			
		
	}
	
	/**
	 * Draws label and value pairs down the left half of the canvas. bitmapHeight counts the height
	 * of this block so that encodeFullQR receives both its start y (top minus bitmapHeight) and
	 * its end y, along with the centre x. The customer row always consumes a row, even when it is
	 * blank.
	 */
	public int drawBillStyle2(Canvas canvas, int top, String billGUID, String numberText, String customerNameTitle, String payTypeName, String dateText, String dateTimeText, 
			String custName,String accName, String custTaxNumber, String notesMain, String currencencyName, double totalFinal, double totalVAT, String refNumber) {
				
		int bitmapHeight = 0;
		
		int canvasCenter = canvas.getWidth() /2;
		
		rectTitleBill(canvas, new Rect(0, top, canvasCenter, top + pageRowHeight), getLangName(R.string.bill_number), numberText);
		bitmapHeight += pageRowHeight;
		top += pageRowHeight;
		
		if (isPrintPrice) {
			rectTitleBill(canvas, new Rect(0, top, canvasCenter, top + pageRowHeight), getLangName(R.string.payment_method), payTypeName);
			bitmapHeight += pageRowHeight;
			top += pageRowHeight;
		}
		
		rectTitleBill(canvas, new Rect(0, top, canvasCenter, top + pageRowHeight), getLangName(R.string.acc_date), ArbDbFormat.dateSa(dateText));
		bitmapHeight += pageRowHeight;
		top += pageRowHeight;
		
		Rect rect = new Rect(0, top, canvasCenter, top + pageRowHeight);
		if (custName.equals("") && !accName.equals(""))
			rectTitleBill(canvas, rect, getLangName(R.string.account), accName);
		else if (!custName.equals(""))
			rectTitleBill(canvas, rect, customerNameTitle, custName);
		
		
		bitmapHeight += pageRowHeight;
		top += pageRowHeight;
		
		if (!custTaxNumber.equals("") && Setting.isPrintTaxCust) {
			rectTitleBill(canvas, new Rect(0, top, canvasCenter, top + pageRowHeight), getLangName(R.string.tax_number), custTaxNumber);
			
			bitmapHeight += pageRowHeight;
			top += pageRowHeight;
		}
		
		if (!currencencyName.equals("")) {
			rectTitleBill(canvas, new Rect(0, top, canvasCenter, top + pageRowHeight), getLangName(R.string.currency), currencencyName);
			
			bitmapHeight += pageRowHeight;
			top += pageRowHeight;
		}
		
		if (!refNumber.equals("")) {
			rectTitleBill(canvas, new Rect(0, top, canvasCenter, top + pageRowHeight), getLangName(R.string.reference_number), refNumber);
			
			bitmapHeight += pageRowHeight;
			top += pageRowHeight;
		}
		
		if (!notesMain.equals("")) {
			rectTitleBill(canvas, new Rect(0, top, canvasCenter, top + pageRowHeight), getLangName(R.string.notes), notesMain);
			
			bitmapHeight += pageRowHeight;
			top += pageRowHeight;
		}
		
		encodeFullQR(canvas, top, top-bitmapHeight, canvasCenter, numberText, billGUID, fullQR);		
		
		// After the QR, half of getHeightTextInfo is added as the gap before the item table.
		top += getHeightTextInfo() / 2;
		
		
		
		return top;
			
		
	}
	
		
	/**
	 * Reads the bill totals from the first cursor row and converts money amounts to the bill
	 * currency by dividing by currencyVal, leaving the two rate columns as they are. It then draws
	 * them through the inherited overload together with the item sums from drawDetails. Excute
	 * passes its details flag as isPrint. On an exception it logs Acc413 and returns the y it was
	 * given.
	 */
	public int drawTotal(ArbDbCursor cursor, Canvas canvas, int top, boolean isPrint) {
		double discPercent = 0, discValue = 0, taxPercent = 0, taxValue = 0, total = 0, totalNet = 0, totalFianl = 0, cash = 0, bank = 0, creditCard = 0, exchange = 0;
		double cashExchange = 0;
		
		try {
			cursor.moveToFirst();
			
			int payType = 0;
			
			if (!cursor.isAfterLast()) {
				discPercent = cursor.getDouble("DiscCelsiusAll");
				discValue = cursor.getDouble("DiscValueAll") / currencyVal;
				taxPercent = cursor.getDouble("TaxCelsiusAll");
				taxValue = cursor.getDouble("TaxValueAll") / currencyVal;
				exchange = cursor.getDouble("ExtraAll") / currencyVal;
				cash = cursor.getDouble("PayCashAll") / currencyVal;
				bank = cursor.getDouble("PayBankAll") / currencyVal;
				total = cursor.getDouble("TotalAll") / currencyVal;
				totalNet = cursor.getDouble("TotalNetAll") / currencyVal;
				totalFianl = cursor.getDouble("TotalFinalAll") / currencyVal;
				payType = cursor.getInt("PayType");
			}
							
			double paidCash = cash;
			double paidBank = bank; 
			// The net total counts as paid in cash for PayType 0 and as paid by bank for PayType
			// 2. For example, PayType 0 with PayCash 0 and TotalNet 100 gives paidCash 100.
			// creditCard and cashExchange are always passed as 0.
			if (payType == 0)
				paidCash += totalNet;
			if (payType == 2)
				paidBank += totalNet;
			
			top = drawTotal(canvas, top, discPercent, discValue, taxPercent, taxValue, creditCard, exchange, cash, bank, paidCash, paidBank, total, cashExchange, totalFianl, totalNet
						, this.qtyTotalItems, this.extraTotalItems, this.discTotalItems, false);
						
			// The cash box, bank and bonds balances are printed only in details mode with both
			// balance settings on. Each balance gets one centred big row, and only when it is
			// non-zero.
			if (isPrint && Setting.isShowBalancesQuick() && Setting.isPrintBalanceAcc) {
				double balanceBox = Global.act.getBalanceBox();
				double balanceBank = Global.act.getBalanceBank();
				double balanceBondPOS = Global.act.getBalanceBondsPOS();
				
				if (balanceBox != 0) {
					Rect rect = new Rect(0, top, canvas.getWidth(), top + getPageRowHeightBig());
					String accName = Global.con().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accBox + "'", "");
					rectTextCenter(canvas, rect, accName + ": " + ArbDbFormat.price(balanceBox), ArbDbClass.TitleStyle.None, false, 2.0F, false, false, false);
					top += getPageRowHeightBig();
				}
				if (balanceBank != 0) {
					Rect rect = new Rect(0, top, canvas.getWidth(), top + getPageRowHeightBig());
					
					String accName = Global.con().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accBank + "'", "");
					
					rectTextCenter(canvas, rect, accName + ": " + ArbDbFormat.price(balanceBank), ArbDbClass.TitleStyle.None, false, 2.0F, false, false, false);
					
					top += getPageRowHeightBig();
				}
				
				if (balanceBondPOS != 0) {
					Rect rect = new Rect(0, top, canvas.getWidth(), top + getPageRowHeightBig());
					String accName = getLangName(R.string.bonds);
					rectTextCenter(canvas, rect, accName + ": " + ArbDbFormat.price(balanceBondPOS), ArbDbClass.TitleStyle.None, false, 2.0F, false, false, false);
					top += getPageRowHeightBig();
				}
			}
			
			
			
			return top;
		}
		catch (Exception e) {
			Global.addError("Acc413", e);
			return top;
		}
		
	}
	
	/**
	 * Walks the cursor twice. The first pass decides which optional columns any row needs and, in
	 * details mode, sums each part. The second pass draws the header, the part rows and the item
	 * rows while accumulating the item totals used by drawTotal. On an exception it logs Acc412
	 * and returns the y reached.
	 */
	public int drawDetails(ArbDbCursor cursor, Canvas canvas, int top, boolean _isDetailsMaterials) {
		try {

			String MaterialName = "";
			String MaterialLatinName = "";
			String Notes = "";
			String GroupName = "";
			double Qty = 0;
			double BonusQty = 0;
			double Disc = 0;
			double Extra = 0;
			double Vat = 0;
			double VatCelsius = 0;
			double Price = 0;
			String unityName = "";
			String barcode = "";
			double fact = 1;
			
			boolean isPrintBarocde = false;
			boolean isPrintUnity = false;
			boolean isPrintNotes = false;
			boolean isPrintVat = false;
			boolean isPrintExtra = false;
			boolean isPrintDisc = false;
			
			startTax();
			
			startTax();
			
			// The part sums are indexed by part order; there is room for at most 100 distinct
			// parts.
			double partQty[] = new double[100];
			double partBonus[] = new double[100];
			double partTotal[] = new double[100];
			double partVat[] = new double[100];
			double partTotalFinal[] = new double[100];
			
			// The dash sentinel makes the first row's part name count as a change, so the first
			// part opens at index 0.
			String partName = "-";
			String partNameTemp = "-";
			int partCount = -1;
			
			// first pass: find the columns in use and sum the totals per part
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				
				// info Notes
				if (!cursor.getStr("Notes").equals(""))
					isPrintNotes = true;
				
				// info UnityName
				if (!cursor.getStr("UnityName").equals(""))
					isPrintUnity = true;
				
				// info BarCode
				if (!cursor.getStr("Barcode").equals(""))
					isPrintBarocde = true;
				
				// info Vat
				if (cursor.getDouble("VAT") != 0)
					isPrintVat = true;
					
				//info Extra
				if (cursor.getDouble("Extra") != 0)
					isPrintExtra = true;
				
				//info Disc
				if (cursor.getDouble("Disc") != 0)
					isPrintDisc = true;
				
				// The per-part sums rely on Excute's details ordering by part name: a part that
				// reappears after a different one would open a new index.
				if (_isDetailsMaterials) {
					fact = cursor.getDouble("Fact");
					if (fact == 0)
						fact = 1;
					
					Extra = cursor.getDouble("Extra") / currencyVal;
					Disc = cursor.getDouble("Disc") / currencyVal;
					
					Qty = cursor.getDouble("Qty") / fact;
					BonusQty = cursor.getDouble("BonusQty") / fact;
					Price = cursor.getDouble("Price") / currencyVal;
					Vat = cursor.getDouble("VAT") / currencyVal;
					
					partNameTemp  = cursor.getStr("PartName");
					if (!partName.equals(partNameTemp)) {
						partName = cursor.getStr("PartName");
						partCount++;
						partQty[partCount] = 0;
						partBonus[partCount] = 0;
						partTotal[partCount] = 0;
						partVat[partCount] = 0;
						partTotalFinal[partCount] = 0;
					}
					
					// Line total is quantity times price plus extra minus discount. For example, 2
					// times 10 plus 1 minus 3 gives 18.
					double partTotalTemp = ((Qty * Price) + Extra) - Disc; 
					
					partQty[partCount] = partQty[partCount] + Qty;
					partBonus[partCount] = partBonus[partCount] + BonusQty;
					partTotal[partCount] = partTotal[partCount] + partTotalTemp;
					
					// With a positive line total, a negative VAT is flipped to positive but not
					// added to the final total, while a positive VAT is added. VAT of 2.7 on 18
					// gives a final of 20.7, and VAT of minus 2.7 gives a shown VAT of 2.7 with a
					// final of 18.
					if (partTotalTemp > 0 && Vat < 0) {
						Vat = Vat * -1;
					}
					else if (partTotalTemp > 0 && Vat > 0) {
						partTotalTemp = partTotalTemp + Vat;
					}
					
					partVat[partCount] = partVat[partCount] + Vat;
					partTotalFinal[partCount] = partTotalFinal[partCount] + partTotalTemp;
				}
					
					
				cursor.moveToNext();
			}
			
			// The barcode column also needs the material barcode setting, even when rows have
			// barcodes.
			if (!Setting.isPrintBarocdeMat)
				isPrintBarocde = false;
			
			// Style1 and Style3 keep the VAT column when the tax-details setting is on or the bill
			// is A4. Style2 and Style4 keep it only with the setting.
			if (this.styleType == ArbDbClass.StyleType.Style1 || this.styleType == ArbDbClass.StyleType.Style3) {
				if (!Setting.isPrintTaxDetails && !this.isPrintBillA4)
					isPrintVat = false;
			}
			
			if (this.styleType == ArbDbClass.StyleType.Style2 || this.styleType == ArbDbClass.StyleType.Style4) {
				if (!Setting.isPrintTaxDetails)
					isPrintVat = false;
			}
			
			ArbDbClass.TitleStyle style = ArbDbClass.TitleStyle.None;
			if ((this.styleType == ArbDbClass.StyleType.Style1 || this.styleType == ArbDbClass.StyleType.Style3) && this.isPrintBillA4)
				style = ArbDbClass.TitleStyle.Grey;
			
			// Style2 and Style4 on a roll printer replace the column header row with a full-width
			// line.
			if ((this.styleType == ArbDbClass.StyleType.Style2 || this.styleType == ArbDbClass.StyleType.Style4) && !this.isPrintBillA4)
				top = drawLineWidth(canvas, top, canvas.getWidth());
			else
				top += drawDetails(canvas, top, style, true, getLangName(R.string.material), "", ""
						, getLangName(R.string.qty), "", getLangName(R.string.price), getLangName(R.string.extra)
						, getLangName(R.string.discount), getLangName(R.string.total), getLangName(R.string.vat), getLangName(R.string.tax_r), getLangName(R.string.total_final)
						, getLangName(R.string.tax), getLangName(R.string.unity), getLangName(R.string.barcode)
						, getLangName(R.string.notes), isPrintUnity, isPrintBarocde, isPrintNotes, isPrintVat, false, isPrintPrice, true, isPrintExtra, isPrintDisc, false);
						
			// The part tracking is reset so that partIndex follows exactly the same sequence as
			// partCount did in the first pass. Each part row then shows the sums gathered for it.
			int partIndex = -1;
			partNameTemp = "-";
			partName = "-";
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String taxName = "", taxGUID = "";
				double taxPrice = 0;
				
				if (_isDetailsMaterials) {
					partNameTemp  = cursor.getStr("PartName");
					if (!partName.equals(partNameTemp)) {
						partName = cursor.getStr("PartName");
						partIndex++;
						// The half-row gap before each part row is added only when item rows are
						// also drawn beneath it.
						if (isDetailsMaterials)
							top += (pageRowHeight / 2);
						top += drawDetails(canvas, top, ArbDbClass.TitleStyle.None, !isDetailsMaterials, partName, "", "", ArbDbFormat.qty(partQty[partIndex]), ArbDbFormat.qty(partBonus[partIndex])
								, "", "", "", ArbDbFormat.price(partTotal[partIndex]), ArbDbFormat.price(partVat[partIndex]), "", ArbDbFormat.price(partTotalFinal[partIndex])
								, "", "", ""
								, "", isPrintUnity, isPrintBarocde, isPrintNotes, isPrintVat, false, isPrintPrice, true, isPrintExtra, isPrintDisc, false);
					}
				}
				
				MaterialName = cursor.getStr("MaterialName");
				MaterialLatinName = cursor.getStr("MaterialLatinName");
				GroupName = cursor.getStr("GroupName");
				fact = cursor.getDouble("Fact");
				if (fact == 0)
					fact = 1;
				Vat = cursor.getDouble("VAT") / currencyVal;
				VatCelsius = cursor.getDouble("VATCelsius");
				Qty = cursor.getDouble("Qty") / fact;
				BonusQty = cursor.getDouble("BonusQty") / fact;
				Price = cursor.getDouble("Price") / currencyVal;
				Notes = cursor.getStr("Notes");
				unityName = cursor.getStr("UnityName");
				barcode = cursor.getStr("Barcode");
				Extra = cursor.getDouble("Extra") / currencyVal;
				Disc = cursor.getDouble("Disc") / currencyVal;
				
				// Extra, discount and quantity are summed for every row, whether or not item rows
				// are drawn.
				this.extraTotalItems += Extra;
				this.discTotalItems += Disc;
				
				double partTotalTemp = ((Qty * Price) + Extra) - Disc;
				double vatTemp = Vat;
				double vatCelius = VatCelsius;
				double totalFinalTemp = partTotalTemp;
								
				if (partTotalTemp > 0 && Vat < 0) {
					vatTemp = Vat * -1;
					vatCelius = VatCelsius * -1;
				}
				else if (partTotalTemp > 0 && Vat > 0) {
					totalFinalTemp = partTotalTemp + Vat;
				}
				
				taxName = cursor.getStr("TaxName");
				taxPrice = cursor.getDouble("TaxPrice");
				taxGUID = cursor.getGuid("TaxGUID");
				cursor.getDouble("TotalNetAll");
				// addTax receives the item's stored Vat with its original sign and the net line
				// total. The drawn row uses the sign-adjusted vatTemp and vatCelius instead.
				addTax(taxGUID, taxName, taxPrice, partTotalTemp, Vat);
				
				
				if (!Setting.isPrintShowLatin)
					MaterialLatinName = "";
				
				// Quantities are counted in the chosen unit, bonus included. For example, a stored
				// Qty of 24 and BonusQty of 12 with factor 12 add 3.
				this.qtyTotalItems += (Qty + BonusQty);
				
				if (isDetailsMaterials)				
					top += drawDetails(canvas, top, ArbDbClass.TitleStyle.None, true, MaterialName, MaterialLatinName, GroupName, Qty, BonusQty, Price
						, Extra, Disc, partTotalTemp, vatTemp, vatCelius, totalFinalTemp, taxName, unityName, barcode
						, Notes, isPrintUnity, isPrintBarocde, isPrintNotes, isPrintVat, false, isPrintPrice, true, isPrintExtra, isPrintDisc, false);

				
				cursor.moveToNext();
			}

			// The closing line mirrors the opening line drawn in place of the header for Style2
			// and Style4 on a roll printer.
			if ((this.styleType == ArbDbClass.StyleType.Style2 || this.styleType == ArbDbClass.StyleType.Style4) && !this.isPrintBillA4)
				top = drawLineWidth(canvas, top, canvas.getWidth());
							
			return top;
		}
		catch (Exception e) {
			Global.addError("Acc412", e);
			return top;
		}
		
	}
}
