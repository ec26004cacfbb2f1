/*
 * Runs a point-of-sale bill screen for one POS pattern. reloadSettingPos loads that pattern's
 * PosPatterns row into posPatterns, narrows its flags by app mode, global settings and user
 * rights, and builds the where clauses for bill numbering and the bill list. Materials reach the
 * bill through the addMaterial overloads, from barcode entry, scans, offers or dialogs; these
 * resolve unit, price, tax and offer discount and append to the shared detailsRow array that
 * PosAdapter shows. reloadTotal recomputes the on-screen totals, getTotal packs them into a
 * BillTotal, and addRowBill or modifiedRowBill check the bill, write its header and have the
 * adapter save the rows.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.acclib.PosMaterialsAdapter;
import com.taldavik.acclib.PosNotesAdapter;
import com.taldavik.acclib.PosPricesAdapter;
import com.taldavik.acclib.PosSearchAdapter;
import com.taldavik.acclib.UsersEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDBEditTotal;
import com.dalvevex.arbdatabase.ArbDbAdapter;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbEditButton;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbMaterials;
import com.dalvevex.arbdatabase.ArbDbSearchTable;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbClass;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbEditText;
import com.dalvevex.arbstandard.ArbGlobal;

/**
 * Builds on PosBase and uses inherited state such as currentGuid, currentNumber, lastSaveGuid,
 * tableName, whereField and whereNumberField. Work that touches views from worker threads is
 * posted with runOnUiThread.
 */
public class POS extends PosBase {
	//---------------------------------------------------------------------------------------------------------
	public int modelPrintOrder = 0;

	/**
	 * Tendered amount set by setAmountPaid. It is written to the Paid column on insert and update,
	 * and clearRow resets it to 0.
	 */
	public double amountPaid = 0;
	/**
	 * Bill exchange rate. getCurrencyVal returns it only when posPatterns.isUseCurrency is set,
	 * and clearRow resets it to the pattern's defCurrencyVal.
	 */
	public double currencyValBill = 1;
	/**
	 * Per-pattern configuration. reloadSettingPos fills it and then overrides it, and almost every
	 * visibility or behaviour check in the class reads it afterwards.
	 */
	public ArbDbClass.PosPatterns posPatterns = new ArbDbClass.PosPatterns();
	/**
	 * Passed unchanged to detailsAdapter.startSetting when the details list is (re)started.
	 */
	public int detailsBoxID = 0;
	/**
	 * Passed to detailsAdapter.startSetting together with posPatterns and isTouchPos.
	 */
	public boolean isEditRow = true;
	
	/**
	 * Each isRate flag decides whether the matching edit box holds a percentage (true) or a plain
	 * amount (false). The click handlers toggle them, and reloadTotal shows "%" or "$" on the
	 * buttons to match.
	 */
	public boolean isRateDisc = false;
	public boolean isRateExtra = false;
	public boolean isRateDiscTable = false;
	public boolean isRateExtraTable = false;
	public boolean isRateTax = false;
	/**
	 * Cancel-order mode: addMaterial negates quantities and adds a cancel note, and showPrices
	 * negates the picked price.
	 */
	public boolean isDeleteOrder = false;
	/**
	 * When true, reloadTotal still updates the totals but leaves the title text as it is.
	 */
	public boolean isHoldTotal = false;
	/**
	 * Replaced by the PatternsGUID intent extra when reloadSettingPos runs with isLoadIntent. It
	 * is concatenated into many SQL where clauses as a quoted literal.
	 */
	public String posPatternsGUID = "00000000-0000-0000-0000-000000000000";
	/**
	 * When true, startSettingBarcode keeps the barcode layout hidden even if the pattern shows
	 * barcodes.
	 */
	public boolean isMenuPos = false;
	/**
	 * Customer-specific price column. When it is non-empty, getPriceField returns it instead of
	 * the pattern's first price column.
	 */
	public String priceFieldCust = "";
	public int priceFieldCustIndex = -1;
	/**
	 * Written to the AddressID column on insert and update, and reset to 0 by clearRow.
	 */
	public int addressID = 0;
	/**
	 * When a composite barcode matches no material code, this flag lets searchCompositeBarcode
	 * apply the barcode's quantity or price to the selected row instead.
	 */
	public boolean isBacodeGrid = false;

	public TextView textTitle;
	private TextView textTotal;

	public Button butDiscTable;
	public Button butExtraTable;
	public Button butDiscount;
	public Button butExtra;
	public Button butTax;
	/**
	 * The ArbDBEditTotal fields are bound in reloadStartInputTotal; reloadTotal and getTotal read
	 * and write them.
	 */
	public ArbDBEditTotal editTotal;
	public ArbDBEditTotal editTotalFinal;
	public ArbDBEditTotal editDiscount;
	public ArbDBEditTotal editExtra;
	public ArbDBEditTotal editTax;
	public ArbDBEditTotal editDiscTable;
	public ArbDBEditTotal editExtraTable;
	public ArbDBEditTotal editNet;
	public ArbDBEditTotal editFirstPaymentCash;
	public ArbDBEditTotal editFirstPaymentBank;
	public ArbDBEditTotal editVAT;
	/**
	 * Its GUID becomes EditorGUID on save, but only when the pattern shows the editor and a
	 * non-zero GUID is chosen; otherwise the current user is used.
	 */
	public UsersEdit editEditor;

	public ArbDbEditButton editNumberRegester;

	public ArbDBEditText editBarcode;

	public ListView listDetails;

	/**
	 * Holds the rows on display. reloadDetails creates it once, and most bill methods dereference
	 * it without a null check, so the details must be loaded before materials are added or a bill
	 * is saved.
	 */
	public PosAdapter detailsAdapter;

	//rows of the bill details
	public int indexDetails = -1;
	/**
	 * Fixed capacity of 1000. indexDetails is the last filled index (-1 when empty), so
	 * indexDetails + 1 is the row count passed to the adapter.
	 */
	public ArbDbClass.MaterialItems[] detailsRow = new ArbDbClass.MaterialItems[1000];

	/**
	 * When true, the saved date comes from getInfoBill on insert, and on update the date may be
	 * moved to the current one.
	 */
	public boolean isSaveDatePrinting = false;

	/**
	 * Re-entry guards. They stay true while the table edit boxes are changed from code, so the
	 * matching TextWatcher returns at once instead of pushing the value back into the adapter.
	 */
	private boolean isChangeDiscTable = false;
	private boolean isChangeExtraTable = false;

	@Override
	public void startSetting() {
		try {
			//value
			isReloadBalance = true;

			//setting
			isLatinCard = false;
			isShowCodeCard = false;
			super.startSetting();

			//--------------------
			loadFontTotal();

			//--------------------
			startCustomerScreen();

			// In requests-only mode every add, modify, delete, save, print, number and navigation
			// layout is hidden, leaving no way to browse or change saved bills from this screen.
			if (Setting.isUsePosRequestsOnly) {
				findViewById(R.id.layoutAdd).setVisibility(View.GONE);
				findViewById(R.id.layoutModified).setVisibility(View.GONE);
				findViewById(R.id.layoutDelete).setVisibility(View.GONE);
				findViewById(R.id.layoutSave).setVisibility(View.GONE);
				findViewById(R.id.layoutPrint).setVisibility(View.GONE);
				findViewById(R.id.layoutNumber).setVisibility(View.GONE);
				findViewById(R.id.layoutNext).setVisibility(View.GONE);
				findViewById(R.id.layoutLast).setVisibility(View.GONE);
				findViewById(R.id.layoutPrior).setVisibility(View.GONE);
				findViewById(R.id.layoutFirst).setVisibility(View.GONE);
			}

		} catch (Exception ex) {
			Global.addError("Acc232", ex);
		}
	}

	/**
	 * Binds the total views to their fields. reloadTotal and getTotal use these fields, so this
	 * must run before either of them. Discount, table discount and extra are enabled according to
	 * the user's allow_discount and allow_extra rights. Total, net and total-final are made
	 * read-only because reloadTotal computes them.
	 */
	public void reloadStartInputTotal() {
		//reload total
		textTotal = (TextView) findViewById(R.id.textTotal);
		editTotal = (ArbDBEditTotal) findViewById(R.id.editTotal);
		editTotalFinal = (ArbDBEditTotal) findViewById(R.id.editTotalFinal);
		editNet = (ArbDBEditTotal) findViewById(R.id.editNet);
		editDiscount = (ArbDBEditTotal) findViewById(R.id.editDiscount);
  		editExtra = (ArbDBEditTotal) findViewById(R.id.editExtra);
  		editTax = (ArbDBEditTotal) findViewById(R.id.editTax);
  		editFirstPaymentCash = (ArbDBEditTotal) findViewById(R.id.editFirstPaymentCash);
  		editFirstPaymentBank = (ArbDBEditTotal) findViewById(R.id.editFirstPaymentBank);
  		editVAT = (ArbDBEditTotal) findViewById(R.id.editVAT);
  		editDiscTable = (ArbDBEditTotal) findViewById(R.id.editDiscTable);
  		editExtraTable = (ArbDBEditTotal) findViewById(R.id.editExtraTable);
  		
  		butTax = (Button) findViewById(R.id.butTax);  		
  		butDiscount = (Button) findViewById(R.id.butDiscount);  		
  		butExtra = (Button) findViewById(R.id.butExtra);
  		butDiscTable = (Button) findViewById(R.id.butDiscTable);
  		butExtraTable = (Button) findViewById(R.id.butExtraTable);
  		
		editDiscount.setEnabled(ArbDbUser.isView("allow_discount"));
		butDiscTable.setEnabled(ArbDbUser.isView("allow_discount"));
		editExtra.setEnabled(ArbDbUser.isView("allow_extra"));
  		
  		editTotal.setReadOnly();
  		editNet.setReadOnly();
  		editTotalFinal.setReadOnly();
	}
	
	/**
	 * Adjusts the totals area to the pattern's flags; Catalogue mode hides every adjustment row.
	 * Each layout is only ever switched in one direction here, so calling it again after a flag
	 * change does not restore a layout hidden earlier.
	 */
	public void reloadSettingInputTotal() {
		//disc, tax
		if (!posPatterns.isShowTax || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue)
    	   findViewById(R.id.layoutTax).setVisibility(View.GONE);
		if (!posPatterns.isShowDisc || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue)
    	   findViewById(R.id.layoutDiscount).setVisibility(View.GONE);
		if (!posPatterns.isShowDiscTable || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue)
 	   	  findViewById(R.id.layoutDiscTable).setVisibility(View.GONE);  		
		if (!posPatterns.isShowExtraTable || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue)
 	   	  findViewById(R.id.layoutExtraTable).setVisibility(View.GONE);  		
		if (!posPatterns.isFieldVAT)
	       findViewById(R.id.layoutVAT).setVisibility(View.GONE);
		if (!posPatterns.isShowExtra || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue)
    	   findViewById(R.id.layoutExtra).setVisibility(View.GONE);
			
		// The pay-first layouts are only switched on here and never hidden by this method.
		if (posPatterns.isShowPayFirstCash)
	        findViewById(R.id.layoutFirstPaymentCash).setVisibility(View.VISIBLE);			
		if (posPatterns.isShowPayFirstBank)
	        findViewById(R.id.layoutFirstPaymentBank).setVisibility(View.VISIBLE);    	  	

  		// && binds tighter than ||, so this reads as (no tax, no discount and no extra) or
  		// Catalogue mode. Example: isShowTax false, isShowDisc true in a normal mode gives false,
  		// so the net row stays.
  		if (!posPatterns.isShowTax && !posPatterns.isShowDisc && !posPatterns.isShowExtra || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue) {
     	   findViewById(R.id.layoutNet).setVisibility(View.GONE);
     	   // With the net row gone, the total/tax layout gets weight 2 through setLayoutTotalTax.
     	   setLayoutTotalTax(2);
        }	
  		else {
  			// When adjustments are shown, isShowTotalFinal swaps the net row for the total-final
  			// row.
  			if (Setting.isShowTotalFinal) {
         	 	findViewById(R.id.layoutNet).setVisibility(View.GONE);
         	 	findViewById(R.id.layoutTotalFinal).setVisibility(View.VISIBLE);
  			}
  		}
	}

	/**
	 * Sets up the customer display, then tries to open it on a presentation display. Failures are
	 * logged so screen start-up goes on.
	 */
	public void startCustomerScreen() {
		try {
			CustomerScreen.startSetting();
			showCutomerScreen();
		} catch (Exception ex) {
			Global.addError("Acc232", ex);
		}
	}

	/**
	 * Default entry point: reads the pattern GUID from the intent and rebuilds the where clauses.
	 */
	public void reloadSettingPos() {
		reloadSettingPos(true);
	}

	/**
	 * Loads the pattern, derives posPatterns, rebuilds the filters when isLoadIntent is true, then
	 * runs startSetting and tints the return-mode fields. Any exception is logged and ends in
	 * errorSettingClose().
	 */
	public void reloadSettingPos(boolean isLoadIntent) {
		ArbDbCursor cursor = null;
      	try { 
      		//default setting
 	        isBarcodeSearch = true;
 	        // Barcode search is switched on by default each time, and the details list view is
 	        // bound before the adapter needs it.
 	        listDetails = (ListView) findViewById(R.id.listDetails);

      		// Extras must exist here. If they are null, the resulting exception reaches the outer
      		// catch and the screen is closed through errorSettingClose.
      		if (isLoadIntent) {
      			Bundle extras = getIntent().getExtras();
                posPatternsGUID = extras.getString("PatternsGUID");
      		}

	        // Joins the bill pattern to get its DefCardAccGUID. NameMain takes the name from the
	        // language-dependent column returned by Global.getFieldName().
	        String sql = " select " +
	        			 " PosPatterns." + Global.getFieldName() + " as NameMain," +
	        			 " PosPatterns.*, " +
	        			 " BillsPatterns.DefCardAccGUID " +
					     " from PosPatterns " +
					     " inner join BillsPatterns on BillsPatterns.GUID = PosPatterns.BillsPatternsGUID " +
					     " where PosPatterns.GUID = '" + posPatternsGUID + "' ";					 
   	        
	    	try {
	    		// Read through the sync connection, like the other pattern and material reads in
	    		// this class.
	    		cursor = Global.conSync().rawQuery(sql);   //use sync db
	           	cursor.moveToFirst();
		    	if (!cursor.isAfterLast()) {
		    		//value
		    		posPatterns.posName = cursor.getStr("NameMain").replace("\n", "/");
		    	    
		    	    // Card payment is enabled exactly when the linked bill pattern has a default
		    	    // card account, that is, a non-zero GUID.
		    	    posPatterns.isCardPayment = !cursor.getGuid("DefCardAccGUID").equals("00000000-0000-0000-0000-000000000000");

					posPatterns.isTableUsed = cursor.getBool("IsTableUsed");
					posPatterns.isUseQuickPrice = cursor.getBool("IsUseQuickPrice");
					posPatterns.isShowUserOnlyBills = cursor.getBool("IsShowUserOnlyBills");
					posPatterns.isShowHoldBills = cursor.getBool("IsShowHoldBills");
					posPatterns.isShowCloseBills = cursor.getBool("IsShowCloseBills");
					posPatterns.isShowDeleteBills = cursor.getBool("IsShowDeleteBills");
					posPatterns.isCloseAfterPrint = cursor.getBool("IsCloseAfterPrint");

					posPatterns.isShowPrint = cursor.getBool("IsShowPrint");
					posPatterns.isShowTable = cursor.getBool("IsShowTable");
					posPatterns.isShowHost = cursor.getBool("IsShowHost");
            		posPatterns.isShowType = cursor.getBool("IsShowType");
            		
            		posPatterns.isFieldUnity = cursor.getBool("IsUnity");
            		posPatterns.isFieldBarcode = cursor.getBool("IsBarcode");
            		posPatterns.isShowDateDelivery = cursor.getBool("IsShowDelivery");
            		posPatterns.isFieldNotes = cursor.getBool("IsNotes");
            		posPatterns.isMandatoryTable = cursor.getBool("IsTable");
            		posPatterns.isShowAddress = cursor.getBool("IsAddress");
            		posPatterns.isShowOrder = cursor.getBool("IsShowOrder");   
            		posPatterns.isShowDate = cursor.getBool("IsShowDate");
            		posPatterns.isShowLocation = cursor.getBool("IsShowLocation");
            		posPatterns.isShowBarcode = cursor.getBool("IsShowBarcode");
            		posPatterns.isShowSearch = cursor.getBool("IsShowSearch");
            		posPatterns.isShowMerge = cursor.getBool("IsShowMerge");
            		posPatterns.isShowState = cursor.getBool("IsShowState");
            		posPatterns.isShowGift = cursor.getBool("IsShowGift");
            		posPatterns.isButDelivery = cursor.getBool("IsButDelivery");
            		posPatterns.isAllowCancel = cursor.getBool("IsAllowCancel");
            		posPatterns.isNewAfterOrder = cursor.getBool("IsNewAfterOrder");
            		posPatterns.isDeleteFinal = cursor.getBool("IsDeleteFinal");
            		posPatterns.isChangePrice = cursor.getBool("IsChangePrice");
            		posPatterns.isShowEditor = cursor.getBool("IsShowEditor");
					posPatterns.isPrintOrdersAuto = cursor.getBool("IsPrintOrdersAuto");
				    posPatterns.defCustGUID = cursor.getGuid("DefCustGUID");
		    		posPatterns.defPrinterGUID = cursor.getGuid("PrinterGUID");
		    		posPatterns.defStoreGUID = cursor.getGuid("StoreGUID");
		    		posPatterns.defGroupGUID = cursor.getGuid("DefGroupGUID");
					// Keeps both the resolved column names (through Global.getPriceField) and the
					// raw stored indexes for each of the four default prices.
					posPatterns.priceField0 = Global.getPriceField(cursor.getInt("DefPrice0"));
		    		posPatterns.priceField1 = Global.getPriceField(cursor.getInt("DefPrice1"));
		    		posPatterns.priceField2 = Global.getPriceField(cursor.getInt("DefPrice2"));
		    		posPatterns.priceField3 = Global.getPriceField(cursor.getInt("DefPrice3"));
					posPatterns.indexPriceField0 = cursor.getInt("DefPrice0");
					posPatterns.indexPriceField1 = cursor.getInt("DefPrice1");
					posPatterns.indexPriceField2 = cursor.getInt("DefPrice2");
					posPatterns.indexPriceField3 = cursor.getInt("DefPrice3");
		    		posPatterns.defCurrencyGUID = cursor.getGuid("DefCurrencyGUID");
		    		posPatterns.isRateDiscSetting = cursor.getBool("IsUseDiscRatio");	     
            		posPatterns.isRateTaxSetting = cursor.getBool("IsUseTaxRatio");
            		posPatterns.isRateExtraSetting = cursor.getBool("IsUseExtraRatio");
            		posPatterns.isShowNumberRegester = cursor.getBool("IsShowNumberRegester");
            		posPatterns.isValidationNumberRegester = cursor.getBool("IsValidationNumberRegester");
            		posPatterns.isMandatoryNumberRegester = cursor.getBool("IsMandatoryNumberRegester");
            		posPatterns.isAllowRepeatNumberRegester = cursor.getBool("IsAllowRepeatNumberRegester");
					posPatterns.extraDefSetting = cursor.getDouble("DefExtra");
					posPatterns.taxDefSetting = cursor.getDouble("DefTax");
					posPatterns.discDefSetting = cursor.getDouble("DefDisc");
            		
            		posPatterns.isShowPayType = cursor.getBool("IsShowPayType");	 
            		posPatterns.isShowDiscTable = cursor.getBool("IsShowDiscTable");
            		posPatterns.isShowExtraTable = cursor.getBool("IsShowExtraTable");
            		posPatterns.isShowDisc = cursor.getBool("IsShowDisc");
            		posPatterns.isShowExtra = cursor.getBool("IsShowExtra");
            		posPatterns.isShowTax = cursor.getBool("IsShowTax"); 
            		posPatterns.isShowPayFirstCash = cursor.getBool("IsShowPayFirst");  	
            		posPatterns.isShowPayFirstBank = cursor.getBool("IsShowPayFirstBank");
            		// Keeps the configured bank pay-first flag before the mode overrides below can
            		// clear isShowPayFirstBank; showCalculator reads this copy.
            		posPatterns.isShowPayFirstBank_hold = posPatterns.isShowPayFirstBank;
            		
            		posPatterns.typeMerge = cursor.getInt("TypeMerge");
            		posPatterns.defInternalVatGUID = cursor.getGuid("InternalVatGUID");
            		posPatterns.defPayType = cursor.getInt("DefPayType");
            		posPatterns.defPayCust = cursor.getInt("DefPayCust");     
            		posPatterns.defTypeBill = cursor.getInt("DefTypeBill");
            		posPatterns.defStateBill = cursor.getInt("DefStateBill");   
            		
            		posPatterns.isCalVAT = cursor.getBool("IsCalVAT");   
            		posPatterns.isFieldVAT = cursor.getBool("IsVAT");
            		posPatterns.isFieldVATCelsius = cursor.getBool("IsVATRate");
            		posPatterns.isFieldDisc = cursor.getBool("IsDiscValue");
            		posPatterns.isFieldDiscCelsius = cursor.getBool("IsDiscRate");
            		posPatterns.isFieldExtra = cursor.getBool("IsExtraValue");
            		posPatterns.isFieldExtraCelsius = cursor.getBool("IsExtraRate");
            		posPatterns.isFieldBonusQty = cursor.getBool("IsFieldBonusQty");
            		posPatterns.isReadOnlyVAT = cursor.getBool("IsReadOnlyVAT");
            		
            		// Waiter1 and Catalogue take their default bill type from DefTypeBillHost
            		// instead of DefTypeBill.
            		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1)
            			posPatterns.defTypeBill = cursor.getInt("DefTypeBillHost");
            		
            		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue) {
            		 	posPatterns.defTypeBill = cursor.getInt("DefTypeBillHost");
            		}  	
            		
            		// A pattern with no currency falls back to the database's default currency.
            		if (posPatterns.defCurrencyGUID.equals("00000000-0000-0000-0000-000000000000"))
            			 posPatterns.defCurrencyGUID = Global.infoDB.CurrencyDefGUID;
            		
            		// Only a non-default currency turns on currency handling. Its rate is read for
            		// the current date and later seeds currencyValBill through clearRow.
            		if (!Global.isCurrencyDef(posPatterns.defCurrencyGUID)) {
            			posPatterns.isUseCurrency = true;
            			posPatterns.defCurrencyVal = Global.getCurrencyVal(posPatterns.defCurrencyGUID, Global.getDateNow());
            		}
            		
            		// When modifying bills is not active, a bill is closed after printing and the
            		// print button is hidden.
            		if (!Setting.isActiveModifiedBill()) {
            			Global.addMes("isActiveModifiedBill: " + false);
            			posPatterns.isCloseAfterPrint = true;
            			posPatterns.isShowPrint = false;
            		}
            		
            		//TypeApp 
            		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1 ||
            			TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue ||
            			TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery)
            			posPatterns.isPrintOrdersAuto = true;
		    	}
		    	else {
		    		Global.showMes(R.string.mes_please_select_pos_default);
		    		finish();
		    	}
	    	} finally {
	    		if (cursor != null)
			    	 cursor.close();
		    }
	    	
    		// These settings can only narrow the pattern: a true flag stays true only when the
    		// global setting is also true.
    		if (posPatterns.isAllowCancel)
 				posPatterns.isAllowCancel = Setting.isPosAllowCancel;
 			if (posPatterns.isShowHost)
 				posPatterns.isShowHost = Setting.isShowHost;
 			
 			//restaurant
 			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1) {
            	posPatterns.isChangePrice = false;
	    		posPatterns.isShowDisc = false;
	    		posPatterns.isShowExtra = false;
	    		posPatterns.isShowTax = false;
	    		posPatterns.isShowPayFirstCash = false;
	    		posPatterns.isShowPayFirstBank = false;
	    		posPatterns.isShowDiscTable = false;
	    		posPatterns.isShowExtraTable = false;
	    		posPatterns.isFieldVAT = false;
	    		posPatterns.isFieldVATCelsius = false;
	    		posPatterns.isFieldDisc = false;
	    		posPatterns.isFieldDiscCelsius = false;
	    		posPatterns.isFieldExtra = false;
	    		posPatterns.isFieldExtraCelsius = false;
            }
 			
 			//active
 			if (!Setting.isActiveDeleteFinal())
 				posPatterns.isDeleteFinal = false;
 			
 			//distribution
 			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
 				posPatterns.isShowMerge = false;
 			    posPatterns.isTableUsed = false;
 			    posPatterns.isShowTable = false;
 			    posPatterns.isMandatoryTable = false;
 				posPatterns.defTypeBill = 1;
 				
 				if (!Setting.isPosRestaurant()) {
 					posPatterns.isShowOrder = false;
 				    posPatterns.isButDelivery = false;
 				    posPatterns.isButPosNotes = false;
 				}
 				
 	        }
 			
 			//Delivery
 			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) {
 				posPatterns.isShowMerge = false;
 				posPatterns.defTypeBill = 3;
 				posPatterns.isShowDisc = false;
				posPatterns.isShowExtra = false;
	    		posPatterns.isShowTax = false;
	    		posPatterns.isShowPayFirstCash = false;
	    		posPatterns.isShowPayFirstBank = false;
 			}
 			
 			// Catalogue mode keeps only item entry: dates, host, print, price change and every
 			// adjustment or VAT field are off. In restaurant mode a table is made mandatory.
 			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue) {
 				posPatterns.isShowDate = false; 		
 				posPatterns.isShowDateDelivery = false;
	    		posPatterns.isShowHost = false;
	    		posPatterns.isShowPrint = false;
	    		posPatterns.isChangePrice = false;
	    		posPatterns.isShowDisc = false;
	    		posPatterns.isShowExtra = false;
	    		posPatterns.isShowTax = false;
	    		posPatterns.isShowPayFirstCash = false;
	    		posPatterns.isShowPayFirstBank = false;
	    		posPatterns.isShowDiscTable = false;
	    		posPatterns.isShowExtraTable = false;
	    		posPatterns.isFieldVAT = false;
	    		posPatterns.isFieldVATCelsius = false;
	    		posPatterns.isFieldDisc = false;
	    		posPatterns.isFieldDiscCelsius = false;
	    		posPatterns.isFieldExtra = false;
	    		posPatterns.isFieldExtraCelsius = false;
	    		
	    		// isMandatoryTable and isTableUsed are switched on here even if the pattern left
	    		// them off.
	    		if (Setting.isPosRestaurant()) {
	    			posPatterns.isMandatoryTable = true;
	    			posPatterns.isTableUsed = true;
	    		}
 			}  			      		
 			
 			//SmartPos 
 			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
 				posPatterns.isShowOrder = false;
 				posPatterns.isShowTax = false;
 				posPatterns.isShowDiscTable = false;
 				posPatterns.isShowExtraTable = false;
 				posPatterns.isShowState = false;
 				posPatterns.isFieldUnity = false;
 				posPatterns.isShowTable = false;
 				posPatterns.isShowHost = false;
 				posPatterns.isShowType = false;
 				posPatterns.isShowDateDelivery = false;
 				posPatterns.isShowPayFirstBank = false;
 				
 				if (Global.conSync().getCount("Materials", "(IsView = 1) and (IsViewPos = 1) and (Barcode <> '') ") > 0)
 					 posPatterns.isShowBarcode = true;
 			}
 			
 			//sales return
 			if (isReturnedSale1()) {
 				posPatterns.isAllowCancel = false;
 				posPatterns.isShowMerge = false;
 				posPatterns.isShowGift = false;
 				posPatterns.isButDelivery = false;
 			}
 			
 			if (!Setting.isShowMergeTable) {
 				posPatterns.isShowMerge = false;
 			}
 			
 			if (!Setting.isShowGiftPos) {
 				posPatterns.isShowGift = false;
 			}
 			
 			// Used as the title text once the pattern is loaded; reloadTotal later replaces it
 			// with the remaining amount.
 			titleText = posPatterns.posName;
 			
 			//security
 			if (!User.isAllowPriceChangeID())
 				 posPatterns.isChangePrice = false;
 			
 			// The filters are only rebuilt when loading from the intent, so
 			// reloadSettingPos(false) keeps the whereField and whereNumberField from the earlier
 			// call.
 			if (isLoadIntent) {
 				//whereNumbersField
	 			if (Setting.isConsolidateNumberPOS) {
	 				if (Setting.isConsolidateTypePOS)
	 			      	 whereNumberField = " (1 = 1) ";
	 				else 
	 					 whereNumberField = " PosPatternsGUID in (select GUID from PosPatterns where TypeMerge = " + Integer.toString(posPatterns.typeMerge) + ") ";	
	 			}
	 			else 
	 				 whereNumberField = " (PosPatternsGUID = '" + posPatternsGUID + "') ";
				 
	 			//set whereField
				whereField = " (IsExport = 0) ";
	
				if (!posPatterns.isShowDeleteBills)
					 whereField = whereField + " and (StateBill <> " + Integer.toString(3) + ") ";
				if (!posPatterns.isShowCloseBills)
			    	 whereField = whereField + " and (StateBill <> " + Integer.toString(2) + ") ";				  
				if (!posPatterns.isShowHoldBills)
			    	 whereField = whereField + " and (StateBill <> " + Integer.toString(1) + ") ";				  
				// User-only patterns and Distribution mode list only bills the current user
				// created or edited.
				if (posPatterns.isShowUserOnlyBills || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
					whereField = whereField + " and (Pos.UserGUID = '" + Global.userGUID + "' or Pos.EditorGUID = '" + Global.userGUID + "') ";
				
				whereField = whereField + " and (PosPatternsGUID = '" + posPatternsGUID + "') ";						
 			}
 			
 			//-----------
 			startSetting();
	  	    
 			gravityTextView(R.id.layoutCards2);
 			
 			// Return bills tint every total field with the same background colour so they are told
 			// apart from sales.
 			if (isReturnedSale1()) {
				//sales return: light red
 				editVAT.setBackgroundColor(-812677);
 				editTotal.setBackgroundColor(-812677);
		  		editDiscount.setBackgroundColor(-812677);
 				editDiscTable.setBackgroundColor(-812677);
 				editExtraTable.setBackgroundColor(-812677);
		  		editExtra.setBackgroundColor(-812677);
		  		editTax.setBackgroundColor(-812677);
 				editFirstPaymentCash.setBackgroundColor(-812677);
 				editFirstPaymentBank.setBackgroundColor(-812677);
 				editNet.setBackgroundColor(-812677);
 				editTotalFinal.setBackgroundColor(-812677);
			}
		}
		catch(Exception ex) {
			Global.addError("Acc937", ex);
		    errorSettingClose(); 
		}
	}
	
	/**
	 * The barcode layout is only made visible when the pattern shows barcodes and this is not the
	 * menu screen. The click and key listeners are attached in every case.
	 */
	public void startSettingBarcode() {
		if (posPatterns.isShowBarcode && !isMenuPos)
	   	   findViewById(R.id.layoutBarcodeMain).setVisibility(View.VISIBLE);
		
		ImageView imageBarcode = (ImageView) findViewById(R.id.imageBarcode);
		imageBarcode.setOnClickListener(new barcode_click());    	      	 
		
		editBarcode = (ArbDBEditText) findViewById(R.id.editBarcode);
      	editBarcode.setOnKeyListener(new barcode_enter());
	}
	
	/**
	 * Tapping the barcode image opens the scanner through Global.openBarcode.
	 */
	private class barcode_click implements View.OnClickListener {
		@Override 
		public void onClick(View v) {
	        Global.openBarcode(POS.this); 
	    }
   }
	
   /**
    * Only an Enter key-down is consumed, by searching the trimmed text. Every other key event
    * returns false so normal typing keeps working.
    */
   private class barcode_enter implements View.OnKeyListener {
  	   @Override
	   public boolean onKey(View v, int keyCode, KeyEvent event) {
	        //If the event is a key-down event on the "enter" button
	    	try {
	    		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
	    			String value = editBarcode.getStr().trim();
	      			searchBarcode(value);
	      			return true;
	  	        }
	    	} catch (Exception ex) {
				Global.addError("Acc294", ex);
			}
	        return false;
	    }
	}
   
   /**
    * Does nothing unless the barcode field is shown. Otherwise it waits 300 ms on a worker thread,
    * without blocking the UI, then requests focus on the UI thread, because view calls must run
    * there.
    */
   public void setFocusBarcodeStart() {
	   	if (!posPatterns.isShowBarcode)
	   		return;
	   	
	   	Thread threadStart = new Thread() {
			@Override  
			public void run() {
				 ArbGlobal.sleepThread(300);
				 
				 runOnUiThread(new Runnable() {
		        	  @Override
		        	   public void run() {
						  try {
			   				   editBarcode.requestFocus();
			   			  }
			   			  catch (Exception ex) {
			   				   Global.addError("Acc1015", ex);
			   			  }
		        	   }
			    });
			}
	   	};
	   	
	   	threadStart.start();
   }

	@Override
	public String getStoreGuidMain() {
		super.getStoreGuidMain();

		try {
			//store of the user
			if (!ArbDbUser.customize.storeGUID.equals("00000000-0000-0000-0000-000000000000"))
				return ArbDbUser.customize.storeGUID;
		} catch (Exception ex) {
			Global.addError("Acc259", ex);
		}

		return posPatterns.defStoreGUID;
	}

	/**
	 * True only when none of the six material stock warning or warehouse settings is on.
	 */
	public boolean isShowAllStores() {
		return !Setting.isMatNegativeWarning && !Setting.isMatMinimumWarning && !Setting.isMatMaximumWarning
				&& !Setting.isMatOrderWarning && !Setting.isMatWarehouseHide && !Setting.isMatWarehouseAllow;
	}
   
   /**
    * Only fills the barcode field. Searching is done separately by the caller, as onActivityResult
    * does.
    */
   public void setBarcode(String barcode) {
		try {
			editBarcode.setText(barcode);
		} catch (Exception ex) {
			Global.addError("Acc294", ex);
		}
   }

	/**
	 * The customer price column overrides the pattern's first default price; an empty string means
	 * none is set.
	 */
	public String getPriceField() {
		if (!priceFieldCust.equals(""))
   	 	     return priceFieldCust;
   
		return posPatterns.priceField0;
	}

	/**
	 * Reads the text colours before setTextAppearance and sets them back afterwards, because
	 * applying a text appearance also replaces the text colour. Small size uses the medium
	 * appearance; every other size uses large.
	 */
	public void loadFontTotal() {
		try {
			Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/total.ttf");

			// textTitle is assigned here, and reloadTotal returns early while it is still null.
			textTitle = (TextView) findViewById(R.id.textTitle);
			ColorStateList textColors = textTitle.getTextColors();

			if (Setting.typeSize == ArbDbClass.TypeSize.Small)
				textTitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			else
				textTitle.setTextAppearance(this, android.R.style.TextAppearance_Large);

			textTitle.setTextColor(textColors);
			textTitle.setTypeface(typeface);
		} catch (Exception ex) {
			Global.addError("Acc946", ex);
		}
	}

	/**
	 * Opens the bill named by the GUID extra, but only when it is set, non-zero and not already
	 * the current bill. An exported bill is blocked after loading, and the buttons and card state
	 * are refreshed.
	 */
	public void getRowGuid() {
		try {
			if (getIntent().getExtras() != null) {
				String guid = getIntent().getExtras().getString("GUID");

				if (guid != null && !guid.equals("00000000-0000-0000-0000-000000000000") && !guid.equals("") && !guid.equals(currentGuid)) {
					getRecord(guid);

					//exported bill is read only
					if (Global.con().getValueBool("Pos", "IsExport", "GUID = '" + guid + "'", false))
						setAllTemp(ArbDbClass.PowerTemp.Block);

					stateButton();
					startChangeCard();
				}
			}
		} catch (Exception ex) {
			Global.addError("Acc019", ex);
		}
	}

	/**
	 * Resets the temporary edit, modify and delete powers before the base load. A block set for an
	 * earlier bill, as getRowGuid does for exported ones, does not carry over to the next bill.
	 */
	@Override
	public void getRecord(String guid) {
		restartAllTemp();
		super.getRecord(guid);
	}

	@Override
	public boolean newRow() {
		restartAllTemp();
		CustomerScreen.startDisplay();
		return super.newRow();
	}

	/**
	 * With isStart false and an existing adapter, the current detailsRow contents are handed over
	 * as indexDetails + 1 rows. Otherwise indexDetails returns to -1, the adapter is created once
	 * if needed, and it is started for the current bill. Table discount/extra, totals and
	 * optionally startChangeCard then run on the UI thread.
	 */
	public void reloadDetails(final boolean isStart) {
		try {
			if (!isStart && detailsAdapter != null) {
				detailsAdapter.isConfidentialityHigh = isConfidentialityHigh;
				// The false argument and the row count keep the rows already in detailsRow instead
				// of restarting from the bill in the database.
				detailsAdapter.excute(detailsRow, indexDetails + 1, currentGuid, getPriceField(), false);
			}
			else {
				indexDetails = -1;

				if (detailsAdapter == null) {
					detailsAdapter = new PosAdapter(this, listDetails);
					// isChangePriceTotal is only set when the adapter is first created; later
					// restarts keep it.
					detailsAdapter.isChangePriceTotal = Setting.isChangePriceTotalPos;
				}

				detailsAdapter.isConfidentialityHigh = isConfidentialityHigh;
				detailsAdapter.startSetting(detailsRow, currentGuid, detailsBoxID, getPriceField(), isEditRow, posPatterns, isTouchPos);
				setOpenTableMaterials(currentGuid);
			}

			detailsAdapter.isPOS = true;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Setting the adapter must happen on the UI thread because it touches the
						// ListView.
						listDetails.setAdapter(detailsAdapter);

						//disc table
						if (posPatterns.isShowDiscTable) {
							// The table discount stored with the rows is copied into the edit box.
							// The guard flag is set so the TextWatcher does not send the value
							// back to the adapter.
							ArbDbClass.TOptionTable table = detailsAdapter.setDiscTable();

							if (table.isEnable) {
								isChangeDiscTable = true;
								isRateDiscTable = table.isRate;
								editDiscTable.setPrice(table.amount);
								isChangeDiscTable = false;
							}
						}

						//extra table
						if (posPatterns.isShowExtraTable) {
							ArbDbClass.TOptionTable table = detailsAdapter.setExtraTable();

							if (table.isEnable) {
								isChangeExtraTable = true;
								isRateExtraTable = table.isRate;
								editExtraTable.setPrice(table.amount);
								isChangeExtraTable = false;
							}
						}

						// Totals are recomputed after the table values are restored, because
						// reloadTotal reads the edit boxes.
						reloadTotal();

						if (isStart)
							startChangeCard();
					} catch (Exception ex) {
						Global.addError("Acc812", ex);
					}
				}
			});
		} catch (Exception ex) {
			Global.addError("Acc035", ex);
		}
	}

	@Override
	public void addMaterial(String guidMat) { //call by BarcodeRecivier
		super.addMaterial(guidMat);
		addMaterial(guidMat, false);
	}

	@Override
	public void addMaterial(String guidMat, boolean isNewRow) {
		addMaterial(guidMat, 1.0, isNewRow);
	}

	@Override
	public boolean changeUnity(String matGUID, int index) {
		super.changeUnity(matGUID, index);

		ArbDbCursor cursor = null;

		try {

			String sql = " select " + Global.getFieldName() + " as Name, Unity, Unit2, Unit3, Unit4, Unit5, Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact, DefUnit from Materials " +
					" where GUID = '" + matGUID + "' ";

			String unityMain, unity2, unity3, unity4, unity5;
			int defUnit;
			String nameDialog = "";
			String unityDialog1 = "";
			String unityDialog2 = "";
			String unityDialog3 = "";
			String unityDialog4 = "";
			String unityDialog5 = "";
			int countUnity = 0;

			try {

				cursor = Global.conSync().rawQuery(sql);
				cursor.moveToFirst();

				if (!cursor.isAfterLast()) {
					nameDialog = cursor.getStr("Name");
					unityMain = cursor.getStr("Unity");
					unity2 = cursor.getStr("Unit2");
					unity3 = cursor.getStr("Unit3");
					unity4 = cursor.getStr("Unit4");
					unity5 = cursor.getStr("Unit5");
					defUnit = cursor.getInt("DefUnit");

					// Each non-empty unit name is counted and copied into its dialog slot. Empty
					// ones stay as "" and are passed to the dialog that way.
					if (!unityMain.equals("")) {
						unityDialog1 = unityMain;
						countUnity++;
					}

					if (!unity2.equals("")) {
						unityDialog2 = unity2;
						countUnity++;
					}

					if (!unity3.equals("")) {
						unityDialog3 = unity3;
						countUnity++;
					}

					if (!unity4.equals("")) {
						unityDialog4 = unity4;
						countUnity++;
					}

					if (!unity5.equals("")) {
						unityDialog5 = unity5;
						countUnity++;
					}
				} else
					return false;
			} finally {
				if (cursor != null)
					cursor.close();
			}

			//----------
			try {
				//----------
				if (countUnity > 1) {

					// Final copies are needed so the anonymous Runnable can capture the values.
					final String
							name_h = nameDialog,
							u1_h = unityDialog1,
							u2_h = unityDialog2,
							u3_h = unityDialog3,
							u4_h = unityDialog4,
							u5_h = unityDialog5;

					final int defUnit_h = defUnit;

					// The dialog is posted to the UI thread because this method can be reached
					// from worker threads. The material is added by the dialog, not here.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								new DialogUnity().showOptionUnity(POS.this, matGUID, name_h, u1_h, u2_h, u3_h, u4_h, u5_h, defUnit_h, index);
							} catch (Exception ex) {
								Global.addError("Acc414", ex);
							}
						}
					});

					return true;
				}
				//---------
			} catch (Exception ex) {
				Global.addError("Acc414", ex);
				return false;
			}

		} catch (Exception ex) {
			Global.addError("Acc414", ex);
		}

		return false;
	}

	/**
	 * Stops with a message when the current bill may not be changed. With units enabled it first
	 * offers the unit dialog and only adds directly when changeUnity returns false.
	 */
	public void addMaterial(String guid, double qty, boolean isNewRow) {
		super.addMaterial(guid, isNewRow); //materials
		
		if (!isAllowChangeCard()) { //allow modified
			showMes(R.string.mes_you_have_power_modify);
			return;
		}

		if (!posPatterns.isFieldUnity)
		    addMaterial(guid, qty, 0, "", isNewRow);
		else {
			try {
				if (!changeUnity(guid, -1))
					 addMaterial(guid, qty, 0, "", isNewRow);
			} catch (Exception ex) {
				Global.addError("Acc414", ex);
			}
		}
	}

	/**
	 * Resolves unit, factor, barcode and price from the material row, then passes them to the full
	 * overload. A barcode argument picks the unit whose barcode matches; an empty one picks the
	 * default unit. priceMain is read as a total amount when qty is 1.
	 */
	public void addMaterial(String guid, double qty, double priceMain, String barcode, boolean isNewRow) {
	   	double price = 0;
   	    double fact = 0;
   	    String unityName = "";
   	    int unityID = 0;
   	    String barcode1 = ""; 
	   	ArbDbCursor cursor = null;
   	    
   	 	try {
   	 		String priceField = getPriceField();

   	 	    // Unit price columns are the chosen base column plus a suffix: for a base column X the
   	 	    // query reads X, X2, X3, X4 and X5 as Price to Price5.
   	 	    String priceField0 = priceField + "";
   	 	    String priceField2 = priceField + "2";
   	 	    String priceField3 = priceField + "3";
   	 	    String priceField4 = priceField + "4";
   	 	    String priceField5 = priceField + "5";
   	 	    
	   	  	String sql = " select DefUnit, Barcode, Barcode2, Barcode3, Barcode4, Barcode5, Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact, Unity, Unit2, Unit3, Unit4, Unit5, " +
	   		             priceField0 + " as Price, " + priceField2 + " as Price2, " + priceField3 + " as Price3, " + priceField4 + " as Price4, " + priceField5 + " as Price5, " +
	   		             " PriceGUID, CurrencyGUID, CurrencyVal from Materials " +
	                     " where GUID = '" + guid + "' ";

		    try {
		    	cursor = Global.conSync().rawQuery(sql);   //use sync db
				cursor.moveToFirst();
				
				if (!cursor.isAfterLast()) {
			   		price = cursor.getDouble("Price");
			     	barcode1 = cursor.getStr("Barcode");
			     	unityName = cursor.getStr("Unity");

			     	//price distribution
			     	if (Setting.isUsePriceDistribution && !User.customize.branchGUID.equals("00000000-0000-0000-0000-000000000000")) {
			     		 price = Materials.getPriceBranch(guid, getPriceFieldID(), 0, price);
			     	}
			   	         	  
	     	        // Without a barcode the material's DefUnit chooses the unit, unless
	     	        // isUseUnityOneSales forces the base unit (factor 1, unit 0). DefUnit 0 keeps
	     	        // the base unit and its price.
	     	        if (barcode.equals("")) { //un barcode
	     	        	if (!Setting.isUseUnityOneSales) {
	     	        		int defUnit = cursor.getInt("DefUnit");			   	         	  
		     	        	String barcode2 = cursor.getStr("Barcode2");
		     	        	String barcode3 = cursor.getStr("Barcode3");
			   	         	String barcode4 = cursor.getStr("Barcode4");
			   	         	String barcode5 = cursor.getStr("Barcode5");
			   	         	
				        	// DefUnit 1 selects Unit2. Any other value first sets factor 1 and
				        	// unityID = defUnit, and the checks for 2, 3 and 4 below then switch
				        	// to Unit3, Unit4 or Unit5 with their own factor, price and barcode.
				        	if (defUnit == 1) { //def unit
			     			    fact = cursor.getDouble("Unit2Fact");
			     			    unityName = cursor.getStr("Unit2");
			     				unityID = defUnit;
			     				barcode1 = barcode2;
			     				
						     	price = cursor.getDouble("Price2");
		    			     	if (Setting.isUsePriceDistribution && !User.customize.branchGUID.equals("00000000-0000-0000-0000-000000000000")) {
	     	      		   	    	 price = Materials.getPriceBranch(guid, getPriceFieldID(), 1, price);
		     	      	  		}
			     			}
			     			else {
			     				fact = 1;
			     			    unityID = defUnit;
			     			}
			     			
			     			if (unityID == 2) {
			     				fact = cursor.getDouble("Unit3Fact");
			     			    unityName = cursor.getStr("Unit3");
			     			    price = cursor.getDouble("Price3");
			     			    barcode1 = barcode3;
			     			    
			     			    if (Setting.isUsePriceDistribution && !User.customize.branchGUID.equals("00000000-0000-0000-0000-000000000000")) {
			      		   	    	 price = Materials.getPriceBranch(guid, getPriceFieldID(), 2, price);
			     			    }
			     			}
			     			
			     			if (unityID == 3) {
			     				fact = cursor.getDouble("Unit4Fact");
			     			    unityName = cursor.getStr("Unit4");
			     			    price = cursor.getDouble("Price4");
			     			    barcode1 = barcode4;
			     			    
			     			    if (Setting.isUsePriceDistribution && !User.customize.branchGUID.equals("00000000-0000-0000-0000-000000000000")) {
			      		   	    	 price = Materials.getPriceBranch(guid, getPriceFieldID(), 3, price);
			     			    }
		     				}
		     			
			     			if (unityID == 4) {
			     				fact = cursor.getDouble("Unit5Fact");
			     			    unityName = cursor.getStr("Unit5");
			     			    price = cursor.getDouble("Price5");
			     			    barcode1 = barcode5;
			     			    
			     			    if (Setting.isUsePriceDistribution && !User.customize.branchGUID.equals("00000000-0000-0000-0000-000000000000")) {
				      		   	    price = Materials.getPriceBranch(guid, getPriceFieldID(), 4, price);
			     			    }
		     				}
	     	        	}
	     	        	else {
	     	        		fact = 1;
	     	        		unityID = 0;
	     	        	}
	     	        }
	     	        else { //barcode
	     	     		 String barcode2 = cursor.getStr("Barcode2");
	     	     		 String barcode3 = cursor.getStr("Barcode3");
		   	         	 String barcode4 = cursor.getStr("Barcode4");
		   	         	 String barcode5 = cursor.getStr("Barcode5");
		   	         	 
	     				 if (barcode2.equals(barcode)) {
	     					 fact = cursor.getDouble("Unit2Fact");
	     					 unityName = cursor.getStr("Unit2");
	     					 unityID = 1;
	     					 barcode1 = barcode2;
	     					 
	     					 price = cursor.getDouble("Price2");
	    			     	 if (Setting.isUsePriceDistribution && !User.customize.branchGUID.equals("00000000-0000-0000-0000-000000000000")) {
	    			     		 price = Materials.getPriceBranch(guid, getPriceFieldID(), 1, price);
	     	      	  		 }
	     				 } else {
	     					 fact = 1;
	     					 unityID = 0;
	     				 }
	     				 
	     				 if (barcode3.equals(barcode)) {
	     					 fact = cursor.getDouble("Unit3Fact");
	     					 unityName = cursor.getStr("Unit3");
	     					 unityID = 2;
	     					 barcode1 = barcode3;
	     					 
	     					 price = cursor.getDouble("Price3");
	    			     	 if (Setting.isUsePriceDistribution && !User.customize.branchGUID.equals("00000000-0000-0000-0000-000000000000")) {
	    			     		 price = Materials.getPriceBranch(guid, getPriceFieldID(), 2, price);
			     			 }
	     				 }
	     				 
	     				 if (barcode4.equals(barcode)) {
	     					 fact = cursor.getDouble("Unit4Fact");
	     					 unityName = cursor.getStr("Unit4");
	     					 unityID = 3;
	     					 barcode1 = barcode4;
	     					 
	     					 price = cursor.getDouble("Price4");
	    			     	 if (Setting.isUsePriceDistribution && !User.customize.branchGUID.equals("00000000-0000-0000-0000-000000000000")) {
	    			     		 price = Materials.getPriceBranch(guid, getPriceFieldID(), 3, price);
	     	      	  		 }
	     				 }
	     				 
	     				 if (barcode5.equals(barcode)) {
	     					 fact = cursor.getDouble("Unit5Fact");
	     					 unityName = cursor.getStr("Unit5");
	     					 unityID = 4;
	     					 barcode1 = barcode5;
	     					 
	     					 price = cursor.getDouble("Price5");
	    			     	 if (Setting.isUsePriceDistribution && !User.customize.branchGUID.equals("00000000-0000-0000-0000-000000000000")) {
	    			     		 price = Materials.getPriceBranch(guid, getPriceFieldID(), 4, price);
	     	      	  		 }
	     				 }
	     	         }
				} else {
					fact = 1;
					unityID = 0;
				}
			}
        	finally {
        		if (cursor != null)
    		  	   cursor.close();
        	}
      
        	// A non-zero priceMain with qty 1 is read as an amount to reach. Example: priceMain 15
        	// and unit price 5 give qty 3 at price 5. Otherwise a zero priceMain takes the
        	// catalogue price and a non-zero one is kept as given.
        	if (priceMain != 0 && qty == 1 && price != 0) { //auto calculate qty
        		qty = priceMain / price;
        		priceMain = price;
        	} else {
        		if (priceMain == 0)
        			priceMain = price;
        	}
        	
        	addMaterial(guid, qty, priceMain, unityID, unityName, barcode1, fact, "", isNewRow);   
		} catch (Exception ex) {
			Global.addError("Acc353", ex);
		}
	}

	@Override
	public double getCurrencyVal() {
		super.getCurrencyVal();

		if (!posPatterns.isUseCurrency)
			return 1.0;

		return currencyValBill;
	}

	/**
	 * Adds with offers enabled and no offer link (indexOffer 0).
	 */
	public void addMaterial(String guid, double qty, double price, int unityID, String unityName, String barcode, double fact, String notes, boolean isNewRow) {
		addMaterial(guid, qty, price, unityID, unityName, barcode, fact, notes, isNewRow, true, 0);
	}

	/**
	 * Either increases a matching row or appends a new one, then refreshes the list on the UI
	 * thread. isOffers lets setOffersMaterials run after the add; offer code passes false so bonus
	 * rows never trigger further offers. indexOffer links a bonus row to the row or offer that
	 * produced it.
	 */
	public void addMaterial(String guid, double qty, double priceTotal, int unityID, String unityName, String barcode, double fact, String notes, boolean isNewRow, final boolean isOffers, int indexOffer) {
		try {
   	 	    int signCal = 1;
   	 	    
   	 	    // In cancel-order mode quantities are negated and a default cancel note is used when
   	 	    // none is given.
   	 	    if (isDeleteOrder) {
   	 		    signCal = -1;
   	 	    	if (notes.equals(""))
      	        	notes = getLang(R.string.cancelling_order);
      	    }
   	 	    
   	 	    // The date check runs only when the first item goes onto an empty bill.
   	 	    if (detailsAdapter.getTotalRows() == 0)
   	 	    	checkDateAdd();
   	 	    
   	 	    //setChangeCard
			setChangeCard(true);
		    
			//qty increment
			boolean isNewItem = true;			
			// Merging needs the setting on, isNewRow false, and an existing row with the same
			// material, the same unit and no notes; rows with notes, such as cancel or bonus rows,
			// are never merged. isNewItem stops merging after the first match. Example: row qty 2
			// plus 1 gives 3; in cancel mode it gives 1.
			if (Setting.isAccumulationMaterial && !isNewRow) {
				for (int index = 0; index <= indexDetails; index++) {
					if (isNewItem && detailsRow[index].matGUID.equals(guid) && detailsRow[index].unityID == unityID && detailsRow[index].notes.equals("")) { 
						detailsRow[index].qty = detailsRow[index].qty + (qty * signCal);
						// The row's VAT and balance are recomputed after the quantity change,
						// before the customer display shows the new qty*price.
						detailsRow[index].checkCalOldVAT(posPatterns.isCalVAT, posPatterns.isReadOnlyVAT);
						detailsRow[index].checkBalance();
						
						sendCustomerLCD(detailsRow[index].matName, ArbDbFormat.qty(detailsRow[index].qty) + "*" + ArbDbFormat.qty(detailsRow[index].price), detailsRow[index].matGUID);
						 
    				    //set row select.
    					final int rowIndexFinal = index;
    					  
    					//show
    					runOnUiThread(new Runnable() {
    	    				@Override
    	    				public void run(){
    	    					try {
									reloadDetails(false);
	    				   	 	    
									//select row
	    				   	 	    detailsAdapter.setSelect(detailsRow[rowIndexFinal].guid); 
	    				   	 	    
	    				   	 	    if (isOffers) 
	    				   	 	    	setOffersMaterials();
	    				   	 	    
	    				   	 	    reloadTotal();
    	    					} catch (Exception ex) {
    	    						Global.addError("Acc1013", ex);
    	    					}
    	    				}
    					});
    					
						isNewItem = false;
					}
				}
			}
			
			//new row of the material
			if (isNewItem) {
			   	// Builds a new row from one query. Tax comes from the material's tax, and stock
			   	// from StoresInventory plus StoresPos for the main store. Offers join either by
			   	// material with Type 1 or by the material's group, since "and" binds tighter than
			   	// "or". Only the first result row is read.
			   	ArbDbCursor cursor = null;
			    String sql = "";

		    	String priceField = "Materials." + getPriceField();
	   	 	    
	   	 	    sql =  " select Materials.GUID, Materials." + Global.getFieldName() + " as Name, Materials.IncQty  " +
	   	 	    	   " , " +
	   	 	    	   " Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) as Warehouse  , " +
	   	 	    	   priceField + " as Price, Materials.PriceGUID  " +
	   	 	    	   " , " +
	   	 	    	   " Coalesce(Taxes.GUID, '00000000-0000-0000-0000-000000000000') as TaxGUID  " +
				       " , Coalesce(Taxes." + Global.getFieldName() + ", '') as TaxName  " +
				       " , Coalesce(Taxes.Price, 0) as TaxPrice  " +
				       " , Coalesce(Taxes.Type, 0) as TaxType  " +
				       
	   	 	    	   " , " +
	   	 	    	   " Coalesce(OffersForm.FromDate, '2000-01-01 00:00:00') as FromDate  " +
	   	 	    	   " , " +
	   	 	    	   " Coalesce(OffersForm.ToDate, '2000-01-01 00:00:00') as ToDate  " +
	   	 	    	   " , " +
	   	 	    	   " Coalesce(OffersForm.BillPatternsGUID, '00000000-0000-0000-0000-000000000000') as BillPatternsGUID  " +
	   	 	    	   " , " +
	   	 	    	   " Coalesce(OffersForm.PosPatternsGUID, '00000000-0000-0000-0000-000000000000') as PosPatternsGUID  " +
	   	 	    	   " , " +
	   	 	    	   " Coalesce(OffersForm.DiscOffer, 0) as DiscOffer  " +
	   	 	    	   " , " +
	   	 	    	   " Coalesce(OffersForm.IsDiscRate, 1) as IsDiscRate  " +
	   	 	    	   " , " +
	   	 	    	   " Coalesce(OffersForm.IsFullDate, 1) as IsFullDate  " +
	   	 	    	   " , " +
	   	 	    	   "Materials.CurrencyGUID, Materials.CurrencyVal  " +
	   	 	    	   " , " +
	   	 	    	   "Materials.Type as MatType  " +
	   	 	    	   
	   	 	    	   " from Materials  " +
	   	 	    	   " left join Taxes on Taxes.GUID = TaxGUID  " +
	   	 	    	   " left join StoresInventory on StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '" + getStoreGuidMain() + "') " +
	   	 	           " left join StoresPos on StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '" + getStoreGuidMain() + "') " +
	   	 	           
	   	 	    	   " left join OffersForm on (OffersForm.Type = 1 and OffersForm.MaterialGUID = Materials.GUID or OffersForm.GroupGUID = Materials.GroupGUID) " +
	   	 	    	   " where Materials.GUID = '" + guid + "' ";     
	   	 	    
	   	 		try {
	   	 			//-9999999 means no quantity from outside
	   	 			double warehouseValue = getWarehouseQty(guid);
	   	 			if (warehouseValue == -9999999.0)
	   	 				cursor = Global.conSyncMats().rawQuery(sql);
	   	 			else
	   	 				cursor = Global.conSync().rawQuery(sql);
	   	 			
		        	cursor.moveToFirst();
		        	    
		   		    if (!cursor.isAfterLast()) {
		   		    	double priceIntial; //use when currency
		   		    	// With material exchange enabled, the given price is converted from the
		   		    	// material's currency and rate before the bill rate is applied.
		   		    	if (ArbDbSetting.isExchangeMaterialsPOS)
		   		    	    priceIntial = Global.getExchangeMaterialsPOS(priceTotal, cursor.getGuid("CurrencyGUID"), cursor.getDouble("CurrencyVal"));
		   		    	else
		   		    		priceIntial = priceTotal;
		   		    	
		   		    	//new item
		        	    indexDetails = indexDetails + 1;
		        	    detailsRow[indexDetails] = new ArbDbClass.MaterialItems();
		        	    detailsRow[indexDetails].number = indexDetails + 1; 
		        	    
		        	    //value
		        	    detailsRow[indexDetails].guid = Global.newGuid();
		        	    detailsRow[indexDetails].matGUID = cursor.getGuid("GUID");
		        	    detailsRow[indexDetails].matName = cursor.getStr("Name");
		        	    detailsRow[indexDetails].qty = qty * signCal;
		        	 	// Prices are stored in bill currency. Example: 37.5 at a bill rate of 3.75
		        	 	// gives 10.
		        	 	detailsRow[indexDetails].price = priceIntial / getCurrencyVal();
		        	    detailsRow[indexDetails].fact = fact;
		        	    detailsRow[indexDetails].unityID = unityID;
		        	    detailsRow[indexDetails].unityName = unityName;
		        	    detailsRow[indexDetails].barcode = barcode;
		        	    detailsRow[indexDetails].notes = notes;
		        	    detailsRow[indexDetails].incQty = cursor.getDouble("IncQty");
		        	    detailsRow[indexDetails].matType = cursor.getInt("MatType");
		        	    
		        	    //value tax
		        	    detailsRow[indexDetails].vat = 0;
		        	    // Tax fields are copied only when VAT is calculated. A tax of the include
		        	    // type is stored as a negative vatCelsius, for example 15 becomes -15, the
		        	    // same negative-means-included rule reloadTotal applies to a negative tax
		        	    // rate.
		        	    if (posPatterns.isCalVAT) {
		        	    	detailsRow[indexDetails].taxPrice = cursor.getDouble("TaxPrice");
		        	    	detailsRow[indexDetails].taxType = cursor.getInt("TaxType");
		        	    	detailsRow[indexDetails].taxGUID = cursor.getGuid("TaxGUID");
		        	    	detailsRow[indexDetails].taxName = cursor.getStr("TaxName");
					     	
		        	    	double taxValue = cursor.getDouble("TaxPrice");
					   		int taxType = cursor.getInt("TaxType");
					     	
					     	if (taxType == Const.taxIncludeID)
					     		detailsRow[indexDetails].vatCelsius = taxValue * -1;
					     	else
					    		detailsRow[indexDetails].vatCelsius = taxValue;
		        	    }
		        	    
		        	    if (warehouseValue == -9999999.0)
			        	    detailsRow[indexDetails].warehouse1 = cursor.getDouble("Warehouse");
		        	    else
		        	    	detailsRow[indexDetails].warehouse1 = warehouseValue;
		        	    
		        	    detailsRow[indexDetails].indexOffer = indexOffer;
		        	    
		        	    //offers
		        	    double discOffers = cursor.getDouble("DiscOffer");
		        	    boolean isDiscRate = cursor.getBool("IsDiscRate");
		        	    boolean isPattern = false;
		        	    
		        	    //offer for all patterns
		        	    if (cursor.getGuid("BillPatternsGUID").equals("00000000-0000-0000-0000-000000000000") &&
		        	    	cursor.getGuid("PosPatternsGUID").equals("00000000-0000-0000-0000-000000000000"))
		        	    	isPattern = true;
		        	    
		        	    if (cursor.getGuid("BillPatternsGUID").equals(posPatternsGUID) || cursor.getGuid("PosPatternsGUID").equals(posPatternsGUID))
		        	    	isPattern = true;
		        	    
		        	    // IsFullDate means no date limit. Otherwise today's formatted date must
		        	    // lie within FromDate and ToDate, both ends included. A rate offer sets
		        	    // discCelsius; an amount offer sets disc.
		        	    if (discOffers != 0 && isPattern) {
		        	    	boolean isNoDate = cursor.getBool("IsFullDate");
		        	    	boolean isDate = false;
		        	    	
		        	    	if (!isNoDate) {
		        	    	   String dateFrom = ArbDbFormat.date(cursor.getDate("FromDate"));
		        	    	   String dateTo = ArbDbFormat.date(cursor.getDate("ToDate"));
		        	    	   String dateNow = ArbDbFormat.date(Global.getDateNow());
		        	    	   
		        	    	   if (dateNow.compareTo(dateFrom) >= 0 && dateNow.compareTo(dateTo) <= 0)
		   							isDate = true;
		        	    	}
		        	    	else
		        	    		isDate = true;
		        	    	
		   					if (isDate) {
		   						if (isDiscRate)
		   							detailsRow[indexDetails].discCelsius = discOffers;
		   						else
		   							detailsRow[indexDetails].disc = discOffers;
		   					}
		        	    }
		        	    
		        	    //disc table
		        	    if (posPatterns.isShowDiscTable && isRateDiscTable) {
		        	    	double discTableValue = editDiscTable.getDouble();
		        	    	
		        	    	if (discTableValue != 0)
		        	    	     detailsRow[indexDetails].discCelsius = discTableValue;
		        	    }
		        	    
		        	    //extra table
		        	    if (posPatterns.isShowExtraTable && isRateExtraTable) {
		        	    	double extraTableValue = editExtraTable.getDouble();
		        	    	
		        	    	if (extraTableValue != 0)
		        	    	     detailsRow[indexDetails].extraCelsius = extraTableValue;
		        	    }
		        	    
		        	    // Recomputes the row's derived values once all inputs are set, before it
		        	    // is shown.
		        	    detailsRow[indexDetails].checkBalance();
		        	    
		        	    //delete order show notesCancel
		        	    if (isDeleteOrder) 
		        	    	showNotesCancel(detailsRow[indexDetails].matGUID);
        	    		
        	    		sendCustomerLCD(detailsRow[indexDetails].matName, ArbDbFormat.qty(detailsRow[indexDetails].qty) + "*" + ArbDbFormat.qty(detailsRow[indexDetails].price), detailsRow[indexDetails].matGUID);
		        	    
						// Read into finals before the cursor is closed, because the Runnable runs
						// later.
						final String priceGUID = cursor.getGuid("PriceGUID");
						final String matGUID = cursor.getGuid("GUID");

						//show
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									reloadDetails(false);

									//select row
									detailsAdapter.setSelect(detailsRow[indexDetails].guid);

									showPrices(priceGUID, matGUID);

									if (Setting.isShowCalculatorAfterMaterial)
										showNumbersDialog(null);

									if (isOffers)
										setOffersMaterials();

									reloadTotal();
								} catch (Exception ex) {
									Global.addError("Acc478", ex);
								}
							}
						});
		   		    }
				}
		    	finally {
		    		if (cursor != null)
				  	     cursor.close();
				}
			}
		}
		catch(Exception ex)	{
			Global.addError("Acc718", ex); 
		}
   	}
	
	@Override
	public void setOffersMaterials() {
		try {
			super.setOffersMaterials();
			
			if (Setting.isOffersMaterials || Setting.isOffersTotalMaterials) {
				if (Setting.isOffersTotalMaterials) { //total
				   	setOffersTotalMaterials();
				}
				else { //normal
					int selectMain = detailsAdapter.selectRow;
				    if (selectMain == -1) 
				    	return;
				    
				    // The threshold is compared in base units: 2 rows of a unit with factor 12
				    // give qtyTotal 24.
				    double fact = detailsAdapter.rows[selectMain].fact;
					double qty = detailsAdapter.rows[selectMain].qty;
					double qtyTotal = qty * fact;
					
					// Offers match the selected material directly or through its group, and must
					// be for all patterns or for this pattern.
					String sql = " Select Materials.Number, Materials.Code, Materials.Name, Materials.LatinName, Materials.Color, Materials.GUID, OffersForm.MaterialGUID, OffersForm.GroupGUID, OffersForm.Qty as QtMain, OffersFormItems.Qty as Hold, OffersFormItems.Price as Price, " +
								 " OffersFormItems.Unity as UnityID, " + 
								 " case OffersFormItems.Unity " +
								 	"When 1 then Materials.Unit2 " +
								 	"When 2 then Materials.Unit3 " +
								 	"When 3 then Materials.Unit4 " +
								 	"When 4 then Materials.Unit5 " +
								 	"else Materials.Unity " +
								 "end as UnityName, " +
								 
								 " case OffersFormItems.Unity " +
								 	"When 1 then Materials.Unit2Fact " +
								 	"When 2 then Materials.Unit3Fact " +
								 	"When 3 then Materials.Unit4Fact " +
								 	"When 4 then Materials.Unit5Fact " +
								 	"else 1 " +
								 "end as Fact " +

								 " From OffersForm " +
								 " inner join OffersFormItems on OffersFormItems.ParentGUID = OffersForm.GUID " +
							 	 " inner join Materials on OffersFormItems.MaterialGUID = Materials.GUID " +
								 " where " +
							 
								 " (OffersForm.MaterialGUID = '" + detailsAdapter.rows[selectMain].matGUID + "'" + " or OffersForm.GroupGUID in (select GroupGUID from Materials where GUID = '" + detailsAdapter.rows[selectMain].matGUID + "'))";
					
					sql = sql + " and (OffersForm.PosPatternsGUID = '00000000-0000-0000-0000-000000000000' or OffersForm.PosPatternsGUID = '" + posPatternsGUID + "')"; 

					ArbDbCursor cursor = Global.conSync().rawQuery(sql);

					try {
						int count = cursor.getCountRow();
						int multiOffers = 1;
						double qtyOffer;
						double qtyHold;
						double priceOffer;
						double factOffer;
						String matOffers;
						String matGuidOffers;
						
						if (count == 0)
							return;
						
						cursor.moveToFirst();

						// The first offer row's QtMain is the threshold. Below it nothing is
						// added. Otherwise multiOffers is the whole number of times it is reached:
						// 24 / 10 gives 2.
						if (!cursor.isAfterLast()) {
							qtyOffer = cursor.getDouble("QtMain");
			        	    
			        	    if (qtyTotal >= qtyOffer) {
			        	    	multiOffers = (int) (qtyTotal / qtyOffer);
			        	    	
			        	    	if (multiOffers == 0)
			        	    		multiOffers = 1;
			        	    }
			        	    else
			        	    	return;
						}

						// A single bonus item is added at once: Hold / Fact * multiOffers, for
						// example 2 / 1 * 2 = 4. indexOffer = selectMain ties it to the main row.
						if (count == 1) { //count 1 //normal
							cursor.moveToFirst();
							
							if (!cursor.isAfterLast()) { 
								factOffer = cursor.getDouble("Fact");
								qtyHold = cursor.getDouble("Hold");
								priceOffer = cursor.getDouble("Price");
								matOffers = cursor.getStr(Global.getFieldName());
								matGuidOffers = cursor.getGuid("GUID");
								
								qty = qtyHold  / factOffer * multiOffers;
								int unityID = cursor.getInt("UnityID");
								String unityName = cursor.getStr("UnityName");							
								
								//active bonus qty
								detailsAdapter.setNotes(matOffers);
								
								addMaterial(matGuidOffers, qty, priceOffer, unityID, unityName, "", factOffer, "", true, false, selectMain);
								
								if (Setting.isOffersShowUnity)
									changeUnity(matGuidOffers, detailsAdapter.selectRow);
								
								//color
								detailsAdapter.setSelect(selectMain);
							} 
						}
						else if (count > 1) {
							// With several bonus items, isOffersMoreMats adds all of them.
							// Otherwise the user picks one item per multiple.
							if (Setting.isOffersMoreMats) { //more item
								cursor.moveToFirst();
								
								while (!cursor.isAfterLast()) {
									factOffer = cursor.getDouble("Fact");
									matOffers = cursor.getStr(Global.getFieldName());
									matGuidOffers = cursor.getGuid("GUID");
									priceOffer = cursor.getDouble("Price");
									qtyHold = cursor.getDouble("Hold");
									qty = qtyHold / factOffer * multiOffers;
									
									int unityID = cursor.getInt("UnityID");
									String unityName = cursor.getStr("UnityName");	
									
									//active bonus qty
									detailsAdapter.setNotes(matOffers);
									
									addMaterial(matGuidOffers, qty, priceOffer, unityID, unityName, "", factOffer, "", true, false, selectMain);
									
									if (Setting.isOffersShowUnity)
										changeUnity(matGuidOffers, detailsAdapter.selectRow);
									
									//color
									detailsAdapter.setSelect(selectMain);	
									
									cursor.moveToNext();
								} //end while
							} 
							else { //multi mat
			        	    	final int selectMainFinal = selectMain;

								//----------------
								for (int i = 1; i <= multiOffers; i++) {
									final ArbDbSearchTable searchTable = new ArbDbSearchTable(this);
									final PosMaterialsAdapter boxAdapter = new PosMaterialsAdapter();
									boxAdapter.execute(null, searchTable.dialog, Global.conSync(), sql, false, Const.defPath(), "Name", -1, Setting.isShowImageCard);

									searchTable.execute(boxAdapter, false, false);

									//---------------
									boxAdapter.setOnSetRow(new ArbDbAdapter.OnSetRow() {
										@Override
										public void onSetRow(ArbDbClass.DBRow row) {
											detailsAdapter.setNotes(row.name); //active bonus qty

											addMaterial(row.guid,
													ArbConvert.StrToDouble(row.hold1) / ArbConvert.StrToDouble(row.fact),
													ArbConvert.StrToDouble(row.price), ArbConvert.StrToInt(row.unityID), row.unityName, "",
													ArbConvert.StrToDouble(row.fact), "", true, false, selectMainFinal);

											if (Setting.isOffersShowUnity)
												changeUnity(row.guid, detailsAdapter.selectRow);

											detailsAdapter.setSelect(selectMainFinal);

											searchTable.close();
										}
									});
								}
			        	    }
			        	}
					} finally {
						if (cursor != null)
				       	    cursor.close();
					}
				}
			}
		}
		catch(Exception ex)	{
			Global.addError("Acc719", ex); 
		}
	}
	
	/**
	 * Re-evaluates every group offer for this pattern against the whole bill. The selected row is
	 * captured first because the adds change the selection.
	 */
	public void setOffersTotalMaterials() {
	   if (!Setting.isOffersTotalMaterials)
    	   return;
	   
	   try {		
		   int selectRow = detailsAdapter.selectRow;
		   String sql = " select GroupGUID from OffersForm " +
				        " where GroupGUID <> '00000000-0000-0000-0000-000000000000' and " +
                        " (OffersForm.PosPatternsGUID = '00000000-0000-0000-0000-000000000000' or OffersForm.PosPatternsGUID = '" + posPatternsGUID + "')";

		   ArbDbCursor cursor = Global.conSync().rawQuery(sql);

		   try {
			   cursor.moveToFirst();
			   
			   while (!cursor.isAfterLast()) {
				  setOffersTotalMaterials(cursor.getGuid("GroupGUID"), selectRow);
				  cursor.moveToNext();
			   }
		   }
		   finally {
			   cursor.close();
		   }
	   }
	   catch(Exception ex)	{
			Global.addError("Acc716", ex); 
	   }
    }
	
	/**
	 * Totals are per group. A bonus row is found by indexOffer equal to minus the offer's Number,
	 * for example Number 7 gives -7. Below the threshold the bonus quantity is set to 0. At or
	 * above it an existing bonus row gets setQtyOffer(multiOffers); with no bonus row yet, a
	 * single item is added or a picker is shown.
	 */
	private void setOffersTotalMaterials(String groupGUID, final int selectMain) {
	   try {
		   double qtyTotal;
		   int multiOffers = 1;
		   double qtyOffer;
		   double qtyHold;
		   double factOffer;
		   double priceOffer;
		   String matGuidOffers;
		   int indexOffersBounus = -1;
		 
		   String sql = " Select OffersForm.Number, Materials.Code, Materials.Name, Materials.LatinName, Materials.Color, Materials.GUID, OffersForm.MaterialGUID, OffersForm.GroupGUID, OffersForm.Qty as QtMain, OffersFormItems.Qty as Hold, OffersFormItems.Price as Price, " +
				 		" OffersFormItems.Unity as UnityID, " + 
				 		" case OffersFormItems.Unity " +
				 				"When 1 then Materials.Unit2 " +
				 				"When 2 then Materials.Unit3 " +
				 				"When 3 then Materials.Unit4 " +
				 				"When 4 then Materials.Unit5 " +
				 				"else Materials.Unity " +
				 		" end as UnityName, " +
								 
				 		" case OffersFormItems.Unity " +
				 				"When 1 then Materials.Unit2Fact " +
				 				"When 2 then Materials.Unit3Fact " +
				 				"When 3 then Materials.Unit4Fact " +
				 				"When 4 then Materials.Unit5Fact " +
				 				"else 1 " +
				 		" end as Fact " +
				 		" ,OffersForm.GUID as OffersFormGUID" +
				 		
				 		" From OffersForm " +
				 		" inner join OffersFormItems on OffersFormItems.ParentGUID = OffersForm.GUID " +
				 		" inner join Materials on OffersFormItems.MaterialGUID = Materials.GUID " +
				 		" where " +
						
				 		" (OffersForm.MaterialGUID = '00000000-0000-0000-0000-000000000000' and OffersForm.GroupGUID = '" + groupGUID + "')";
		   				
		   sql = sql + " and (OffersForm.PosPatternsGUID = '00000000-0000-0000-0000-000000000000' or OffersForm.PosPatternsGUID = '" + posPatternsGUID + "')"; 
		   
		   ArbDbCursor cursor = Global.conSync().rawQuery(sql);

		   try {
				int count = cursor.getCountRow();

				if (count == 0)
					return;
				
				cursor.moveToFirst();
				
				String currentOffersGUID = cursor.getGuid("OffersFormGUID");
				// The bill quantity is summed by the adapter for this group and offer before the
				// threshold test.
				qtyTotal = detailsAdapter.getTotalOffersQty(groupGUID, currentOffersGUID);
					
				if (!cursor.isAfterLast()) {
					indexOffersBounus = cursor.getInt("Number") * -1;
					qtyOffer = cursor.getDouble("QtMain");
					
					if (qtyTotal < qtyOffer) {
						//offer not reached, clear the bonus row
						for (int index = 0; index < detailsAdapter.getCountRow(); index++) {
				    		if (detailsAdapter.rows[index].indexOffer == indexOffersBounus) {
				    		    detailsAdapter.setSelect(index); //select row, active bonus qty
				    		    detailsAdapter.setQtyOffer(0);
				    		    detailsAdapter.setSelect(selectMain);
					    		break;
					    	}
				    	}
						
					    return;
					}

					multiOffers = (int) (qtyTotal / qtyOffer);
				    if (multiOffers == 0)
				    	multiOffers = 1;
				    
				    //rows, get bonus
				    int indexBonusRow = -1;
			    	// The last matching row wins if several carry the same negative offer index.
			    	for (int index = 0; index < detailsAdapter.getCountRow(); index++) {
			    		if (detailsAdapter.rows[index].indexOffer == indexOffersBounus)
			    			indexBonusRow = index;
			    	}

			    	if (indexBonusRow != -1) {
			    		detailsAdapter.setSelect(indexBonusRow); //select row, active bonus qty
			    		detailsAdapter.setQtyOffer(multiOffers);
			    		detailsAdapter.setSelect(selectMain);
			    		return;
			    	}

			    	//count 1 //normal
			    	if (count == 1) {
						factOffer = cursor.getDouble("Fact");
						matGuidOffers = cursor.getGuid("GUID");
						priceOffer = cursor.getDouble("Price");
						qtyHold = cursor.getDouble("Hold");

						double qty = qtyHold / factOffer * multiOffers;
						addMaterial(matGuidOffers, qty, priceOffer, cursor.getInt("UnityID"), cursor.getStr("UnityName"), "", factOffer, "", true, false, indexOffersBounus);

						//color
						detailsAdapter.setSelect(selectMain);
						return;
			    	}
				}

				//choose the material of the offer
				final double qtyAdd = multiOffers;
				final int indexOffersBounusFinal = indexOffersBounus;

				final ArbDbSearchTable searchTable = new ArbDbSearchTable(this);
				final PosMaterialsAdapter boxAdapter = new PosMaterialsAdapter();
				boxAdapter.execute(null, searchTable.dialog, Global.conSync(), sql, false, Const.defPath(), "Name", -1, Setting.isShowImageCard);

				searchTable.execute(boxAdapter, false, false);

				//---------------
				boxAdapter.setOnSetRow(new ArbDbAdapter.OnSetRow() {
					@Override
					public void onSetRow(ArbDbClass.DBRow row) {
						try {
							addMaterial(row.guid, ArbConvert.StrToDouble(row.hold1) / ArbConvert.StrToDouble(row.fact) * qtyAdd, ArbConvert.StrToDouble(row.price), ArbConvert.StrToInt(row.unityID), row.unityName, "", ArbConvert.StrToDouble(row.fact), "", true, false, indexOffersBounusFinal);
							searchTable.close();
							detailsAdapter.setSelect(selectMain);
						} catch (Exception ex) {
							Global.addError("Acc717", ex);
						}
					}
				});
			} finally {
				cursor.close();
		   }
	   }
	   catch (Exception ex)	{
		   Global.addError("Acc717", ex); 
	   }
    }

	@Override
	public boolean isReturnedSale1() {
		return (posPatterns.typeMerge == 1); //sales return
	}

	/**
	 * An empty reference always passes. Otherwise it fails when another bill of this pattern has
	 * the same reference, limited to the same customer when one is set and excluding the current
	 * bill. Quotes are doubled before the value is placed in the SQL literal.
	 */
	private boolean checkRepeatNumberRegester(String guid, String customerGUID, String numberRegester) {
		if (numberRegester.trim().equals(""))
			return true;

		String whereNumberRegester = "NumberRegester = '" + numberRegester.replace("'", "''") + "' and (Pos.PosPatternsGUID = '" + posPatternsGUID + "') ";

		if (!customerGUID.equals("00000000-0000-0000-0000-000000000000"))
			whereNumberRegester += " and CustomerGuid = " + Conv.quotedGuid(customerGUID);

		if (!guid.equals("00000000-0000-0000-0000-000000000000"))
			whereNumberRegester += " and GUID <> " + Conv.quotedGuid(guid);

		if (Global.con().getCount("Pos", whereNumberRegester) != 0)
			return false;

		return true;
	}
	
	/**
	 * Checks run in a fixed order and the first failure returns false. Those that show their own
	 * message here do so before returning.
	 */
	private boolean isCheckBeforeSave(ArbDbClass.TTotalItems totalItems, String dateBill, double taxValue, String numberRegester, String customerGUID, int stateBill, ArbDbClass.BillTotal billTotal) {
		//1- material
		if (totalItems.itemsCount == 0) {
			Global.showMes(R.string.no_material);
			return false;
		}
		
		//2. negative item
		if (detailsAdapter.checkNegativeItemsPos())
			 return false;
		
		//3. zero price item
		if (Setting.isBanningSaleZeroPrice)
			if (detailsAdapter.checkZeroPriceItemsPos())
				 return false;
		
		//mandatory reference
		if (posPatterns.isMandatoryNumberRegester) {
			if (numberRegester.equals("")) {
				Global.showMes(R.string.meg_please_check_reference_number);
				return false;
			}
		}

		//5. check materials balance
		if (!detailsAdapter.checkBalance())
			 return false;

		//6. check custGUID
		if (customerGUID.equals("00000000-0000-0000-0000-000000000000")) {
			Global.showMes(R.string.meg_check_customer);
			return false;
		}     
		
		// Saving with state 1 (held) needs the hold_bill right.
		if (!ArbDbUser.isView("hold_bill") && stateBill == 1) {
			Global.showMes(R.string.meg_you_permission_suspend_invoice);
			return false;
		}
		
	    //7. check permission (discount)
		if (!checkUserDisc(taxValue, billTotal.disc, billTotal.discCelsius, billTotal.discTable, billTotal.discCelsiusTable))
			 return false;		
		
		//8. check total
		if (billTotal.totalFinal < 0 || billTotal.total < 0 || billTotal.disc < 0 || billTotal.extra < 0 || billTotal.payCash < 0 || billTotal.payBank < 0 || (billTotal.totalMats < 0 && !Global.isBalanceZero(billTotal.totalMats))) {
   		    showMes(R.string.mes_you_can_save_negative);
   		    return false;
   		}

		//9. reference number
		if (!posPatterns.isAllowRepeatNumberRegester && !checkRepeatNumberRegester(currentGuid, customerGUID, numberRegester)) {
			showMes(R.string.mes_reference_number_already_exists);
			return false;
		}

		//10. allow save
		if (!checkDateSave(dateBill))
			return false;
		
		// A return bill with a validated reference must match its original bill through
		// checkReturnedBill.
		if (isReturnedSale1() && posPatterns.isShowNumberRegester && posPatterns.isValidationNumberRegester) {
			if (!checkReturnedBill(numberRegester, customerGUID)) //validation of the original bill
				return false;
		}
		
		return true;
	}
	
	/**
	 * Bill number, day number and dates come from Global.getInfoBill for this pattern and its
	 * TypeMerge. isNewNumber asks for a fresh number.
	 */
	public ArbDbClass.InfoBillPos getInfoBill(String date, boolean isNewNumber, boolean isDateTime) throws Exception {
		return Global.getInfoBill(posPatternsGUID, date, isNewNumber, isDateTime, posPatterns.typeMerge);
	}

	/**
	 * Validates, then inserts the header with a new GUID and a fresh number, saves the detail rows
	 * under that GUID and records the state row. It returns false before writing anything if a
	 * check fails. Exceptions from the insert go to the caller.
	 */
	public boolean addRowBill(boolean isClear, boolean AddContinue, 
			                        String date, 
			                        String dateTime, 
			                        String dateDelivery,
			                        String customerGUID,
			                        String tableGUID, 					                        
			                        String hostGUID, 
			                        int typeBill, 
			                        int payType,
			                        String notes, 
			                        int stateBill, 
			                        String numberRegester,
			                        ArbDbClass.BillTotal billTotal) throws Exception {  			         
		 //calculate
		 ArbDbClass.TTotalItems totalItems = detailsAdapter.getTotalItems();
		 // The Total column gets the items' totalFinal converted by the bill rate.
		 double taxValue = totalItems.totalFinal * getCurrencyVal();
		 
		 if (!isCheckBeforeSave(totalItems, date, taxValue, numberRegester, customerGUID, stateBill, billTotal))
			 return false;
		 
		 //check dateSave
	     if (!checkDateSave(date))
			 return false;
	     
		 //cash, bank
	     double payTotal = billTotal.payCash + billTotal.payBank;
	     // PaymentID is -1 when both cash and bank are paid, 1 for bank only, and 0 for cash only
	     // or nothing. Example: cash 50 and bank 0 give 0 and Payment 50.
	     int payment = 0;
	     
	     if (billTotal.payCash != 0 && billTotal.payBank != 0)
	    	   payment = -1;
	     else {
	    	 if (billTotal.payBank != 0)
		   	   payment = 1;
	     }
	     
	     //editor
	     String editorGuid = editEditor.getGUID();
	     if (editorGuid.equals("00000000-0000-0000-0000-000000000000"))
	    	 editorGuid = Global.userGUID;
	     
	     if (!posPatterns.isShowEditor)
	    	 editorGuid = Global.userGUID;
	     
	     sendCustomerLCD(getLang(R.string.total), ArbDbFormat.price(billTotal.totalNet));

		 //lastSaveGuid
		 lastSaveGuid = Global.newGuid();
		 
		 //save
		 ArbDbClass.InfoBillPos infoBill = getInfoBill(date, true, true);
		 
		 //attach contact name
		 if (Global.isConOffline1 && !customerGUID.equals(posPatterns.defCustGUID)) {
			if (notes.equals(""))
				notes = Global.conSync().getValue("Customers", Global.getFieldName(), "GUID = '" + customerGUID + "'", "");
		 }

	     // 45 columns and 45 placeholders. Each bind index below must stay in the same order as
	     // this column list.
	     String sql = " insert into " + tableName +
		 "  (" +
    	 "Number, " + 
     	 "NumberDay, " + 	       
	     "GUID, " +
	     "CustomerGUID, " +
	     "AddressID, " +
	     "StateBill, " +
	     "HostGUID, " +
	     "TableGUID, " +
	     "Date, DateTime, " +
	     "DeliveryDate, " +
	     "QtyItems, " +
	     "TotalMats, " +
	     "Total, " +
	     "TotalFinal, " +
	     "TotalNet, " +
    	 "Payment, " +
    	 "PaymentID, " +
	     "PayCash, " +
	     "PayBank, " +
	     "Disc, " + //TotalDisc
     	 "DiscCelsius, " +			               
	     "Extra, " + //TotalExtra
     	 "ExtraCelsius, " +			               
	     "Tax, " + //TotalTax
         "TaxCelsius, " + 
	     "Paid, " + //AmountPaid
	     "Printer, " +	
         "TypeBill, " +	
         "PayType, " +	
	     "Notes, " +
	     "PosPatternsGUID, " +
	     "IsExport, " +
	     "ExportGUID, " +
    	 "WebGUID, " +	
    	 "CloseType, " +	
    	 "DeviceSave, " +	
    	 "UserCreateGUID, " +
    	 "EditorGUID, " +
    	 "SecurityID, " +
    	 "CurrencyGUID, CurrencyVal, " +
    	 "NumberRegester, " +
    	 "ModifiedDate, UserGUID" +
	     ") " +
    	 "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

		ArbDbStatement statement = Global.con().compileStatement(sql); 
		
		statement.bindInt(1, infoBill.number); //Number
		statement.bindInt(2, infoBill.numberDay); //NumberDay		
		statement.bindGuid(3, lastSaveGuid); //GUID
		statement.bindGuid(4, customerGUID); //CustomerGUID
		statement.bindInt(5, addressID); //AddressID
		
		statement.bindInt(6, stateBill); //StateBill
		statement.bindGuid(7, hostGUID); //HostGUID
		statement.bindGuid(8, tableGUID); //TableGUID

		// The info-bill date replaces the entered date when printing dates are saved or the
		// Windows report date is in use.
		if (isSaveDatePrinting || Setting.isUseDateReportWin()) {
			statement.bindDate(9, infoBill.date); //Date
			statement.bindDateTime(10, infoBill.dateTime); //DateTime
		}
		else {
			statement.bindDate(9, date); //Date
			statement.bindDateTime(10, dateTime); //DateTime
		}

  		statement.bindDateTime(11, dateDelivery); //DeliveryDate
		statement.bindDouble(12, billTotal.qtyItems); //QtyItems
  		statement.bindDouble(13, billTotal.totalMats); //TotalMats
  		statement.bindDouble(14, taxValue); //Total
  		statement.bindDouble(15, billTotal.totalFinal); //TotalFinal
  		statement.bindDouble(16, billTotal.totalNet); //TotalNet
  		statement.bindDouble(17, payTotal); //Payment
  		statement.bindInt(18, payment); //PaymentID
  		statement.bindDouble(19, billTotal.payCash); //PayCash
  		statement.bindDouble(20, billTotal.payBank); //PayBank 		
  		statement.bindDouble(21, billTotal.disc); //TotalDisc	
  		
  		statement.bindDouble(22, billTotal.discCelsius); //DiscCelsius	
  		statement.bindDouble(23, billTotal.extra); //TotalExtra
  		
  		statement.bindDouble(24, billTotal.extraCelsius); //ExtraCelsius
  		statement.bindDouble(25, billTotal.tax); //TotalTax
  		statement.bindDouble(26, billTotal.taxCelsius); //TaxCelsius
  		
  		statement.bindDouble(27, amountPaid); //AmountPaid
  		statement.bindInt(28, 0); //Printer
  		statement.bindInt(29, typeBill); //TypeBill
  		statement.bindInt(30, payType); //PayType
  		statement.bindStr(31, notes); //Notes
  		statement.bindGuid(32, posPatternsGUID); //PosPatternsGUID
  		statement.bindInt(33, 0); //IsExport
  		statement.bindGuid(34, "00000000-0000-0000-0000-000000000000"); //ExportGUID
  		statement.bindGuid(35, "00000000-0000-0000-0000-000000000000"); //WebGUID
  		statement.bindInt(36, 0); //CloseType
  		statement.bindInt(37, Global.getDeviceSave()); //DeviceSave
  		statement.bindGuid(38, Global.userGUID); //UserCreateGUID
  		statement.bindGuid(39, editorGuid); //EditorGUID
  		statement.bindInt(40, f_SecurityID); //SecurityID 
  		statement.bindGuid(41, posPatterns.defCurrencyGUID); //currency
  		statement.bindDouble(42, getCurrencyVal()); //currency
  		statement.bindStr(43, numberRegester); //NumberRegester
  		statement.bindDateTime(44, Global.getDateTimeNow()); //ModifiedDate
  		statement.bindGuid(45, Global.userGUID); //UserGUID

  		// The header is written before the details, so the rows are saved under a GUID that
  		// already exists.
  		statement.executeInsert();
	     
  		//details
  		detailsAdapter.saveDetails(lastSaveGuid);
  		// State code 0 marks an add; modifiedRowBill passes 1.
  		addStateRow(infoBill.number, lastSaveGuid, 0, billTotal.totalNet, totalItems.itemsCount);

  		//location
  		Global.act.saveLocation(2, lastSaveGuid);
		
		//keep the saved bill as current
		if (!isClear || AddContinue) {
			currentGuid = lastSaveGuid;
			currentNumber = infoBill.number;
		}
		
		Global.showMes(R.string.meg_added_successfully);
		
		//reloadTotal
		startChangeCard();
		
		return true; //done
	}

	/**
	 * Validates, then updates the current bill's header and saves its detail rows. Only rows with
	 * IsExport = 0 are matched by the update. Date handling differs from insert: with saved
	 * printing dates the bill either takes the info-bill date without a new number or is moved to
	 * today if it was dated another day.
	 */
	public boolean modifiedRowBill(boolean isClear, boolean AddContinue,
			                          String date, 
			                          String dateTime,
			                          String dateDelivery,
			                          String customerGUID,
			                          String tableGUID,
			                          String hostGUID,
			                          int typeBill, 
			                          int payType,
			                          String notes,
			                          int stateBill,
			                          String numberRegester,
			                          ArbDbClass.BillTotal billTotal) throws Exception {   
		 //calculate
		 ArbDbClass.TTotalItems totalItems = detailsAdapter.getTotalItems();
		 double taxValue = totalItems.totalFinal * getCurrencyVal();

		 if (!isCheckBeforeSave(totalItems, date, taxValue, numberRegester, customerGUID, stateBill, billTotal))
			 return false;
		 
		 String dateFinal = date;
		 String dateTimeFinal = dateTime;
		 
		 //5. dateModified
		 if (isSaveDatePrinting) {
			//check InfoDateTime
			if (Setting.isUseDateReportWin()) {
				ArbDbClass.InfoBillPos infoBill = getInfoBill(date, false, false);
			    dateFinal = infoBill.date;
			    dateTimeFinal = infoBill.dateTime;
			}
			else {
	    		if (!date.equals(Global.getDateNow())) {
	    			dateFinal = Global.getDateNow();
	    	        dateTimeFinal =  Global.getDateTimeNow(); 
	    		}
			}
  	     }
		 
		 //attach contact name
		 if (Global.isConOffline1 && !customerGUID.equals(posPatterns.defCustGUID)) {
			if (notes.equals(""))
				notes = Global.conSync().getValue("Customers", Global.getFieldName(), "GUID = '" + customerGUID + "'", "");
		 }

		 //cash, bank
	     double payTotal = billTotal.payCash + billTotal.payBank;
	     int payment = 0;
	     
	     if (billTotal.payCash != 0 && billTotal.payBank != 0)
	    	   payment = -1;
	     else {
	    	 if (billTotal.payBank != 0)
		   	   payment = 1;
	     }
	     
	     //editor
	     String editorGuid = editEditor.getGUID();
	     if (editorGuid.equals("00000000-0000-0000-0000-000000000000"))
	    	 editorGuid = Global.userGUID;
	     
	     if (!posPatterns.isShowEditor)
	    	 editorGuid = Global.userGUID;
	     
	     sendCustomerLCD(getLang(R.string.total), ArbDbFormat.price(billTotal.totalNet));

		 //save
		 String sql = " update " + tableName + " set ";
   
	     sql = sql + " CustomerGUID = ?, " + 
	    		 	 "AddressID = ?, " +
	    		 	 "HostGUID = ?, " +
	    		 	 "TableGUID = ?, " +
	    		 	 "StateBill = ?, " +	
	    		 	 "Notes = ?, " +	  
	    		 	 "Date = ?, " +
	    		 	 "DateTime = ?, " +
	    		 	 "DeliveryDate = ?, " +
	    		 	 "QtyItems = ?, " +	
	    		 	 "TotalMats = ?, " +	   	 
		     		 "Total = ?, " +
		     		 "TotalFinal = ?, " +
		     		 "TotalNet = ?, " +
		     		 "Payment = ?, " +
		     		 "PaymentID = ?, " +
		     		 "PayCash = ?, " +
		     		 "PayBank = ?, " +
		     		 "Disc = ?, " + //TotalDisc
		     		 "DiscCelsius = ?, " +
		     		 "Extra = ?, " + //TotalExtra
		     		 "ExtraCelsius = ?, " +
		     		 "Tax = ?, " + //TotalTax	
		     		 "TaxCelsius = ?, " +
		     		 "Paid = ?, " + //AmountPaid
		     		 
	                 "TypeBill = ?, " +	
	                 "PayType = ?, " +	
	                 
	                 "DeviceSave = ?, " +	  
	                 "PosPatternsGUID = ?, " +  		
		     		 "EditorGUID = ?, " + 
		     		 "SecurityID = ?, " +
		     		 "NumberRegester = ?, " +
					 "ModifiedDate = ?, UserGUID = ? " +			     		             
				 	 "where IsExport = 0 and GUID = ? ";

	     // lastSaveGuid points at the bill being updated, so afterModified and later steps see the
	     // same GUID as after an add.
	     lastSaveGuid = currentGuid;

	     ArbDbStatement statement = Global.con().compileStatement(sql); 
	     statement.bindGuid(1, customerGUID); //CustomerGUID
	     statement.bindInt(2, addressID); //AddressID
	     statement.bindGuid(3, hostGUID); //HostGUID
	     statement.bindGuid(4, tableGUID); //TableGUID
	     statement.bindInt(5, stateBill); //StateBill
	     statement.bindStr(6, notes); //Notes 
		 statement.bindDate(7, dateFinal); //Date
		 statement.bindDateTime(8, dateTimeFinal); //DateTime
	     statement.bindDateTime(9, dateDelivery); //DeliveryDate
	     statement.bindDouble(10, billTotal.qtyItems); //QtyItems
	  	 statement.bindDouble(11, billTotal.totalMats); //TotalMats
	     statement.bindDouble(12, taxValue); //Total
	  	 statement.bindDouble(13, billTotal.totalFinal); //TotalFinal
	  	 statement.bindDouble(14, billTotal.totalNet); //TotalNet
	  	 statement.bindDouble(15, payTotal); //Payment                             
	  	 statement.bindInt(16, payment); //PaymentID
	  	 statement.bindDouble(17, billTotal.payCash); //PayCash
	  	 statement.bindDouble(18, billTotal.payBank); //PayBank
	  	 statement.bindDouble(19, billTotal.disc); //Disc
	  	 statement.bindDouble(20, billTotal.discCelsius); //DiscCel
	  	 statement.bindDouble(21, billTotal.extra); //Extra
	  	 statement.bindDouble(22, billTotal.extraCelsius); //ExtraCel
	  	 statement.bindDouble(23, billTotal.tax); //Tax
	  	 statement.bindDouble(24, billTotal.taxCelsius); //TaxCel
	  	 statement.bindDouble(25, amountPaid); //Paid
	  	 statement.bindInt(26, typeBill); //TypeBill
	  	 statement.bindInt(27, payType); //PayType
	  	 
	  	 statement.bindInt(28, Global.getDeviceSave()); //DeviceSave
	  	 statement.bindStr(29, posPatternsGUID); //PosPatternsGUID
	  	 statement.bindGuid(30, editorGuid); //editor
	  	 statement.bindInt(31, f_SecurityID); //security
		 statement.bindStr(32, numberRegester); //NumberRegester
  		 statement.bindDateTime(33, Global.getDateTimeNow()); //ModifiedDate
  		 statement.bindGuid(34, Global.userGUID); //UserGUID

  		 // Bind 35 is the GUID in the where clause, after the 34 set values.
  		 statement.bindGuid(35, currentGuid); //currentGuid

  		 statement.executeUpdate();
	  	 
  		 //details
	  	 detailsAdapter.saveDetails(currentGuid);
	  	 addStateRow(currentNumber, currentGuid, 1, billTotal.totalNet, totalItems.itemsCount); 
		
		Global.showMes(R.string.meg_update_successfully);
		
		//reloadTotal
		startChangeCard();

		return true; //done
	}
	
	/**
	 * Packs the bill totals into a BillTotal. Example: total 200 with a 10% discount gives disc
	 * 20; 5% extra gives 9 on 180; a 15% tax turns total into 189 and tax into 28.35. The total
	 * field is only replaced by the adjusted amount in rate-tax mode. totalFinal, payments and net
	 * are read back from the edit boxes that reloadTotal filled.
	 */
	public ArbDbClass.BillTotal getTotal() {
		 //calculate
		 ArbDbClass.TTotalItems totalItems = detailsAdapter.getTotalItems();
		 
		 ArbDbClass.BillTotal total = new ArbDbClass.BillTotal();

		 total.total = totalItems.total;
		 total.vatItems = detailsAdapter.getVatItems(); //vat
		 
		 total.disc = 0;
		 total.discTable = 0;
		 total.extra = 0;
		 total.tax = 0;
		 total.discCelsius = 0;
		 total.discCelsiusTable = 0;
		 total.extraCelsius = 0;
		 total.taxCelsius = 0;
		 total.totalMats = totalItems.totalMats;
		 total.qtyItems = totalItems.qtyTotal;

		 if (isRateDisc) {
			 total.discCelsius = editDiscount.getDouble();
			 total.disc = (total.total * total.discCelsius) / 100;
		 }
		 else
			 total.disc = editDiscount.getDouble();

		 if (isRateExtra) {
			 total.extraCelsius = editExtra.getDouble();
			 total.extra = ((total.total - total.disc) * total.extraCelsius) / 100;
		 }
		 else
			 total.extra = editExtra.getDouble();

		 //table
		 if (isRateDiscTable)
			 total.discCelsiusTable = editDiscTable.getDouble();
		 else
			 total.discTable = editDiscTable.getDouble();

		 if (isRateExtraTable)
			 total.extraCelsiusTable = editExtraTable.getDouble();
		 else
			 total.extraTable = editExtraTable.getDouble();

		 if (isRateTax) {
			 total.taxCelsius = editTax.getDouble();

			 total.total = total.total - total.disc;
			 total.total = total.total + total.extra; //extra
			 total.tax = (total.total * total.taxCelsius) / 100;
		 }
		 else
			 total.tax = editTax.getDouble();

		 total.totalFinal = editTotalFinal.getDouble();
		 total.payCash = editFirstPaymentCash.getDouble();
		 total.payBank = editFirstPaymentBank.getDouble();
		 total.totalNet = editNet.getDouble();

		 //Amount / Currency
		 if (getCurrencyVal() != 1) {
			 total.disc = total.disc * getCurrencyVal();
			 total.extra = total.extra * getCurrencyVal();
			 total.tax = total.tax * getCurrencyVal();

			 total.total = total.total * getCurrencyVal();
			 total.payCash = total.payCash * getCurrencyVal();
			 total.payBank = total.payBank * getCurrencyVal();
			 total.totalMats = total.totalMats * getCurrencyVal();
			 total.totalFinal = total.totalFinal * getCurrencyVal();
			 total.totalNet = total.totalNet * getCurrencyVal();
		 }

		 return total;
    }

	/**
	 * After an add, gives the bill a fresh number if another bill in the same numbering scope
	 * already has its number. The scope matches whereNumberField. A zero GUID or a negative number
	 * is skipped.
	 */
	public void ckeckNumberAdd(int number, String guid) {
		try {
			if (guid.equals("00000000-0000-0000-0000-000000000000") || number < 0)
				return;

			String where = " GUID <> '" + guid + "' and Number = " + Integer.toString(number);

			if (!Setting.isConsolidateNumberPOS)
				 where = where + " and (PosPatternsGUID = '" + posPatternsGUID + "') ";
			else if (!Setting.isConsolidateTypePOS)
				where = where + " and (PosPatternsGUID in (select GUID from PosPatterns where TypeMerge = " + Integer.toString(posPatterns.typeMerge) + ")) ";

			//number already used, take a new one
			if (Global.con().getCount(tableName, where) > 0) {
				ArbDbClass.InfoBillPos infoBill = getInfoBill(Global.getDateNow(), true, false);

				String sql = " update " + tableName + " set " + " Number = " + Integer.toString(infoBill.number) + " where GUID = '" + guid + "'";
				Global.con().execSQL(sql);
			}
		} catch (Exception ex) {
			Global.addError("Acc024", ex);
		}
	}

	@Override
	public void afterAdd(final boolean isClear, final boolean isRefresh) {
		super.afterAdd(isClear, isRefresh);
		ckeckNumberAdd(currentNumber, lastSaveGuid); //check Number

		runOnUiThread(new Runnable() {
			@Override
			public void run(){
			   if (isClear && Setting.isNewAfterAdd)
			    	clearRow();
			   else if (isRefresh)
				    getRecord(currentNumber, lastSaveGuid); 
		    }
		});
	}

	@Override
	public void afterModified(final boolean isClear, final boolean isRefresh) {
		super.afterModified(isClear, isRefresh);

    	runOnUiThread(new Runnable() {
			@Override
			public void run(){
				if (isClear && Setting.isNewAfterModified)
				   	clearRow();
				else if (isRefresh)
				    getRecord(currentNumber, currentGuid);
			}
		});
	}

	@Override
	public void deleteRow() throws Exception {

		if (posPatterns.isDeleteFinal) {
			//DeleteFinal
			detailsAdapter.deleteDetails(currentGuid);
			super.deleteRow();
		}
		else {
			//qty
			Global.deleteMaterialQty("PosItems", currentGuid, getStoreGuidMain(), false, true);

			//mark as deleted
			String sql = " update " + tableName + " set  StateBill = " + Integer.toString(3) + " where GUID = '" + currentGuid + "' ";
			deleteRow(sql);
		}
	}

	@Override
	public String getSqlAdapter(String search) {
      String sql = "";

      super.getSqlAdapter(search);

      try {
    	  //value
    	  String wherePos = getwhereAdapter();
    	  String where = "";
    	  
    	  // Search text has its quotes doubled before being placed in LIKE patterns and equality
    	  // tests on customer name, phone, mobile, table and bill numbers.
    	  if (!search.equals("")) {
    		  String searchSql = search.replace("'", "''");

	  		  where = " ((Customers." + Global.getFieldName() + " LIKE '%" + searchSql + "%') ";
	  		  where = where + " or (Customers.Phone = '" + searchSql + "') ";
	  		  where = where + " or (Customers.Mobile = '" + searchSql + "') ";
	  		  where = where + " or (Tables." + Global.getFieldName() + " LIKE '%" + searchSql + "%') ";
	  		  
	  		  if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) {
	  			  where = where + " or (CONVERT(varchar, Pos.Number) = '" + searchSql + "') ";
	  			  where = where + " or (CONVERT(varchar, Pos.NumberDay) = '" + searchSql + "') ";
	  		  }
	  		  else {
	  			  where = where + " or (Pos.Number = '" + searchSql + "') ";
	  			  where = where + " or (Pos.NumberDay = '" + searchSql + "') ";
	  		  }

	  		  // When bills print a QR code or barcode, a 9-character search is also tried as a
	  		  // number: "000001234" gives 1234. A 36-character search is matched as a bill GUID.
	  		  if (Setting.indexPrintQrType > 0 || Setting.isPrintBarcodeInvoice) {
	  		     if (search.length() == 9) {
	  		        int number = ArbConvert.StrToInt(search);
	  		    
	  		        if (number != 0)
	  			    	where = where + " or (Pos.Number = '" + Integer.toString(number) + "') ";
	  		     }
	  		     
	  		     if (search.length() == 36) //guid
	  		    	 where = where + " or (Pos.GUID = '" + searchSql + "') ";
    			else if (Setting.indexPrintQrType == 4) {
    				ArbClass.TFullQR fullQR = ArbConvert.getQrBill(search);
    				if (fullQR.isEnable) {
	  		    	 	if (fullQR.billGUID.length() == 36)
	  		    	 		where = where + " or (Pos.GUID = '" + fullQR.billGUID.replace("'", "''") + "') ";
    				}
	  		    }
	  		  }
    		  
  		     where = where + " ) ";
    	  }

    	  // MSSQL limits rows with TOP here, while other databases get LIMIT at the end.
    	  sql = " select ";
		
		  if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
			  sql = sql + " top " + Integer.toString(Setting.showMaxSearch);  
		  
		  sql = sql + " Pos.StateBill, Pos.TypeBill, Pos.Printer, ";

		  //values
		  sql = sql + " Pos.Number as Number, " +
				   	  "Pos.GUID as GUID, " +
				   	  "'' as Code, ";

		  //name
		  if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) {
			  sql = sql + " " +
						  " CONVERT(varchar, Pos.Number) " + //Number
						  " + ' (' " +
                          " + CONVERT(varchar, Pos.NumberDay) " + //NumberDay
						  " + ')' " +
						  " + '/n' " +
						  " + SUBSTRING(CONVERT(varchar, Pos.Date), 1, 11) "; //Date
			  
			  sql = sql + " + '/n' " + //customer	
			 	          " + coalesce(Customers." + Global.getFieldName() + ", '') ";

			  sql = sql + " + '/n' " + //table
	                      " + coalesce(Tables." + Global.getFieldName() + ", '') ";
		  }
		  else if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MySQL || Global.getTypeCon() == ArbSQLClass.TypeSQL.Web) {
			  sql = sql +   " CONCAT ( " +
	                      "  Pos.Number " + //Number
			  			  "," + " ' (' " +
                          "," + " Pos.NumberDay " + //NumberDay
	                      "," + " ')' " +
	                      "," + " '/n' " +
			  			  " , substr(Pos.Date, 1, 10)"; //Date
			  
			  sql = sql + "," + " '/n' "; //customer
			  sql = sql + " , coalesce(Customers." + Global.getFieldName() + ", '') ";
			  sql = sql + " , '/n' "; //table
			  sql = sql + " , coalesce(Tables." + Global.getFieldName() + ", '')) ";
		  }
		  else { //SQLite
			  sql = sql + " (" +
	                      "  Pos.Number " + //Number
			  			  " || ' (' " +
                          " || Pos.NumberDay " + //NumberDay
	                      " || ')' " +
	                      " || '/n' " +
			  			  " || substr(Pos.Date, 1, 10) "; //Date
				   
			  sql = sql + " || '/n' " + //customer	
                          " || coalesce(Customers." + Global.getFieldName() + ", '') ";
			  
			  sql = sql + " || '/n' " + //table
	                      " || coalesce(Tables." + Global.getFieldName() + ", ''))  ";
		  }
		  
		  sql = sql + " as Name, ";
		  
		  //notes
		  sql = sql + " Pos.Notes as Notes ";
		  
		  sql = sql + " from Pos ";
		  sql = sql + " left join Tables on Tables.GUID = Pos.TableGUID";
		  sql = sql + " left join Customers on Customers.GUID = Pos.CustomerGUID";
		  
		  // Search and pattern filters are joined with and. Either one alone becomes the where
		  // clause.
		  if (!where.equals("")) {
  		      sql = sql + " where " + where;
  		      
  		      if (!wherePos.equals(""))
  		    	  sql = sql + " and " + wherePos;
    	  }
    	  else {
    		  if (!wherePos.equals(""))
    			  sql = sql + " where " + wherePos;
    	  }
		  
		  sql = sql + " order by Pos.StateBill, Pos.Date DESC, Pos.Number DESC";
		  
		  if (Global.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL)
			  sql = sql + " LIMIT " + Integer.toString(Setting.showMaxSearch);
     } catch (Exception ex) {
    	 Global.addError("Acc259", ex);
    	 Global.addMes(sql);
     }

 	 return sql;
   }
	
   @Override
   public ArbDbBoxAdapter getDBBoxAdapter(ArbDbStyleActivity activity, Dialog dialog, String sql) {
      final PosSearchAdapter boxAdapter = new PosSearchAdapter();
	  boxAdapter.execute(activity, dialog, Global.con(), sql, Setting.isShowCode, "", nameField, -1, Setting.isShowImageCard);
	  
      //---------------
	  boxAdapter.setOnSetRow(new ArbDbAdapter.OnSetRow() {
		 @Override
	      public void onSetRow(ArbDbClass.DBRow row) {
	    	 try {
				 clickGetRecord(-1, row.guid);
			     closeDialogSearch();
	    	 }
	    	 catch (Exception ex) {
			     Global.addError("Acc118", ex);
		     }
	      }
	  });
	  
	  return boxAdapter;
   }

   private void showNumbersDialog(View view) {
	  new NumbersDialog(this, view);
   }

	/**
	 * Sets the selected row's line total to the amount entered, then prints.
	 */
	public void setAmountNumbers(View view, double price) {
		detailsAdapter.setTotal(price);
		printingBill(view);
	}

	/**
	 * Does nothing unless quick prices are on and the material has a price list. The chosen row's
	 * name is read as the price, negated in cancel-order mode. It is then applied as the line
	 * total or as the unit price, depending on isQuickPriceTotal.
	 */
	private void showPrices(String priceGUID, String imageGUID) {
		if (!posPatterns.isUseQuickPrice)
			return;

		if (priceGUID.equals("00000000-0000-0000-0000-000000000000"))
			return;

		try {
			String sql = " select * from Prices " +
					" where GUID = '" + priceGUID + "'";

			final ArbDbSearchTable searchTable = new ArbDbSearchTable(this);
			final PosPricesAdapter boxAdapter = new PosPricesAdapter();

			boxAdapter.imageGUID = imageGUID;
			boxAdapter.execute(null, searchTable.dialog, Global.conSync(), sql, true, "", "Name", -1, Setting.isShowImageCard);

			searchTable.execute(boxAdapter);

			//---------------
			boxAdapter.setOnSetRow(new ArbDbAdapter.OnSetRow() {
				@Override
				public void onSetRow(ArbDbClass.DBRow row) {
					try {
						double priceRow = ArbConvert.StrToDouble(row.name);

						if (isDeleteOrder)
							priceRow = priceRow * -1;

						//select price
						if (Setting.isQuickPriceTotal)
							detailsAdapter.setTotal(priceRow);
						else
							detailsAdapter.setPrice(priceRow);

						searchTable.close();
					} catch (Exception ex) {
						Global.addError("Acc118", ex);
					}
				}
			});
		} catch (Exception ex) {
			Global.addError("Acc118", ex);
		}
	}

	/**
	 * Each dialog gets the flags that decide what happens after payment: close, print bill or
	 * order, continue adding, start a new bill.
	 */
	public void showPayment(double total, View view, boolean isCloseAfter, boolean isPrintBill, boolean isPrintOrder, boolean isAddContinue, boolean isNewAfterOrder, boolean isNewBill) {
		new PaymentDialog(this, total, view, isCloseAfter, isPrintBill, isPrintOrder, isAddContinue, isNewAfterOrder, isNewBill);
	}

	public void showTypeBill(double total, View view, boolean isCloseAfter, boolean isPrintBill, boolean isPrintOrder, boolean isAddContinue, int modelCash) {
		new TypeBillDialog(this, total, view, isCloseAfter, isPrintBill, isPrintOrder, isAddContinue, modelCash);
	}

	/**
	 * The bank amount is prefilled only when the pattern showed bank pay-first before any mode
	 * override (the _hold copy) and the setting allows bank in the calculator.
	 */
	public void showCalculator(double paymentCash, View view, boolean isCloseAfter, boolean isPrintBill, boolean isPrintOrder, boolean isAddContinue) {
		boolean isPayFirstBank = false;
		double paymentBank = 0.0;

		if (posPatterns.isShowPayFirstBank_hold && Setting.isShowCalculatorBank)
			isPayFirstBank = true;

		if (isPayFirstBank)
			paymentBank = editFirstPaymentBank.getDouble();

		new CalculatorDialog(this, paymentCash, view, isCloseAfter, isPrintBill, isPrintOrder, isAddContinue, isPayFirstBank, paymentBank);
	}

	@Override
	public boolean quit() {
		try {
			CustomerScreen.startDisplay();
			closeCutomerScreen();
		} catch (Exception ex) {
			Global.addError("Acc556", ex);
		}
		
		return super.quit();
	}
	
	public void openCashDrawerNew() {
		Global.printerGlobal.openCashDrawer(this, Global.userGUID);
	}
	
	@Override
	public String getwhereAdapter() { //where statement
	 	super.getwhereAdapter();
		return whereField;
	}
	
	public void clickPrintPos2(View view, boolean isCloseAfter, boolean isPrintBill, boolean isPrintOrder, boolean isAddContinue, boolean isNewAfterOrder) {
	}
	
	@Override
	public void clickNewRow() {	  
		super.clickNewRow();
		
		try {		    
			Global.act.restartScreen();     
		} catch (Exception ex) {
			Global.addError("Acc1018", ex);
		}
	}
	
	@Override 
    public void clearRow() { 
		super.clearRow();

		try {			
			currencyValBill = posPatterns.defCurrencyVal;
			addressID = 0;
			amountPaid = 0;
			
			if (editEditor != null) {
			    editEditor.setGUID(Global.userGUID);
			}

			if (editNumberRegester != null)
				editNumberRegester.setText("");

			editTax.setHint("");
			
			//restore button
			setStateSave(true);
			
			//customer screen
			Global.act.sendCustomer1(-1, ""); 

		} catch (Exception ex) {
			Global.addError("Acc1022", ex);
		}
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	
		try {
			//---------------------------------------------------------------------------------------------------------
			//barcode of material
			if (requestCode == 6) {
				if (resultCode == RESULT_OK) {
				  	String contents = intent.getStringExtra("SCAN_RESULT");
	
				  	contents = contents.trim();
				  	setBarcode(contents);
				  	searchBarcode(contents);
				} else if (resultCode == RESULT_CANCELED)
				  	 showMes(getLang(R.string.cancel_barcode));
			}
        
			//---------------------------------------------------------------------------------------------------------
			//barcode of customer
			if (requestCode == 10) {
				if (resultCode == RESULT_OK) {
					String contents = intent.getStringExtra("SCAN_RESULT");
  	
					contents = contents.trim();
				
					if (contents.length() == 36)
						closeDialogCust(contents);
				} 
				else if (resultCode == RESULT_CANCELED)
					showMes(getLang(R.string.cancel_barcode));
			}
		} catch (Exception ex) {
			Global.addError("Acc347", ex);
		}
	}
	
	/**
	 * Lookup order: convert the value with funGetBarcodeMat (keep the raw value if that gives ""),
	 * try an exact match on any of the five barcode columns, then code, name or Latin name
	 * ignoring case, then a composite barcode. With isMatWarehouseHide only materials with Qty > 0
	 * match. It returns true when something was added; on failure the text is selected so the next
	 * scan replaces it.
	 */
	private boolean searchBarcode(String barcode) {		
		try {
			String barcodeValue = ArbDbMaterials.funGetBarcodeMat(barcode);
			
			if (barcodeValue.equals(""))
			   barcodeValue = barcode;
			
			String isWarehouseHide = "";
			
			if (Setting.isMatWarehouseHide)
				isWarehouseHide = " and (Qty > 0) ";
			 
			 barcodeValue = barcodeValue.trim();
			 
			 if (!barcodeValue.equals("")) {
				 String barcodeSql = barcodeValue.replace("'", "''");
				 String guidMaterial = Global.conSync().getValueGuid("Materials", "GUID", "(IsView = 1) and (IsViewPos = 1) and (Barcode = '" + barcodeSql + "' or Barcode2 = '" + barcodeSql + "' or Barcode3 = '" + barcodeSql + "' or Barcode4 = '" + barcodeSql + "' or Barcode5 = '" + barcodeSql + "') " + isWarehouseHide);
				 
				 if (!guidMaterial.equals("00000000-0000-0000-0000-000000000000")) {
					// A quantity of 0 from the number pad is treated as 1.
					double qty = getNumberCul(); //set qty
					// The matched barcode is passed on so addMaterial picks the unit whose barcode
					// it is.
					addMaterial(guidMaterial, qty != 0 ? qty : 1.0, 0, barcodeValue, false); 
					editBarcode.setText(""); 
					clearNumberCul(); //set qty
					
					return true;
				 }
				 else { 
					 String guidMaterial2 = Global.conSync().getValueGuid("Materials", "GUID", "(IsView = 1) and (IsViewPos = 1) and (UPPER(Code) = '" + barcodeSql.toUpperCase() + "' or UPPER(Name) = '" + barcodeSql.toUpperCase() + "' or UPPER(LatinName) = '" + barcodeSql.toUpperCase() + "')" + isWarehouseHide);

					 if (guidMaterial2.equals("00000000-0000-0000-0000-000000000000")) {
						 //composite barcode
						 if (searchCompositeBarcode(barcodeValue))
							 return true;
					 }
					 else {
						double qty = getNumberCul(); //set qty
						// A match by code or name passes no barcode, so the default unit is used.
						addMaterial(guidMaterial2, qty != 0 ? qty : 1.0, 0, "", false); 
						editBarcode.setText(""); 
						clearNumberCul(); //set qty
							
						return true;
					 }
				 }
				 
				 editBarcode.selectAll(); 
		     }
		} catch (Exception ex) {
			Global.addError("Acc401", ex);
		}

		return false;
	}
	
	/**
	 * Splits a composite barcode with Global.getBarcodeBalance and adds its material with the
	 * quantity and price it carries. In demo mode, or when no barcode format is set, it returns
	 * false. A code parsed from the number pad is tried before the barcode's own code.
	 */
	private boolean searchCompositeBarcode(String barcode) {		
		try {
			if (ArbDbSecurity.isDemo())
				return false;
			
			if (Setting.barcodeCode == 0)
				return false;

			ArbDbClass.BarcodeBalance barcodeBalance = Global.getBarcodeBalance(barcode);			
			     
			if (barcodeBalance.code.equals(""))
			    return false;
			 
			String code = barcodeBalance.code;
			
			//search code
			String guidMaterial = ""; 
            String codeParsed = getCodeCal();
			
			if (!codeParsed.equals("")) //code parser
				guidMaterial = Global.conSync().getValueGuid("Materials", "GUID", "Code = '" + codeParsed.replace("'", "''") + "'");
			else 
			    guidMaterial = "00000000-0000-0000-0000-000000000000";
				
			if (guidMaterial.equals("00000000-0000-0000-0000-000000000000")) //code
			    guidMaterial = Global.conSync().getValueGuid("Materials", "GUID", "Code = '" + code.replace("'", "''") + "'");
			 
			if (!guidMaterial.equals("00000000-0000-0000-0000-000000000000")) { 
		     	double qty = 1;
		     	double price = 0;
		     	
		     	if (!barcodeBalance.qty.equals(""))
		     		qty = ArbConvert.StrToDouble(barcodeBalance.qty);
		     	
		     	// The price is scaled by decimalNumberPrice: "01250" with 2 gives 12.5.
		     	if (!barcodeBalance.price.equals("")) {
		     		price = ArbConvert.StrToDouble(barcodeBalance.price);
		     		
					if (Setting.decimalNumberPrice == 1)
					  	 price = price / 10;
					else if (Setting.decimalNumberPrice == 2)
				 	   	 price = price / 100;
					else if (Setting.decimalNumberPrice == 3)
					  	 price = price / 1000;
		     	}
			
		     	// With qty 1 and a non-zero price, addMaterial then treats the price as an amount
		     	// and works out the quantity from the unit price.
		     	addMaterial(guidMaterial, qty, price, "", false); 
			    editBarcode.setText(""); 
			    clearNumberCul(); //set qty
			    
			    return true;
			}
			else { //set price for row
				// With no matching material, grid mode applies the barcode to the selected row
				// instead. It returns false when no row is selected.
				if (isBacodeGrid) {
					int selectMain = detailsAdapter.selectRow;
    			    
					if (selectMain == -1) //not select row
					    return false;
					
					double qty = 1;
					double price = 0;

					if (!barcodeBalance.qty.equals(""))
						qty = ArbConvert.StrToDouble(barcodeBalance.qty);

					if (!barcodeBalance.price.equals("")) {
						price = ArbConvert.StrToDouble(barcodeBalance.price);

						if (Setting.decimalNumberPrice == 1)
							price = price / 10;
						else if (Setting.decimalNumberPrice == 2)
							price = price / 100;
						else if (Setting.decimalNumberPrice == 3)
							price = price / 1000;
					}

					// Despite its name, qtyOld holds the row's unit price. Price 12.5 over a row
					// price of 5 sets qty 2.5; otherwise a non-zero price replaces the row price.
					double qtyOld = detailsAdapter.rows[selectMain].price;

					if (price != 0 && qty == 1 && qtyOld != 0)
						detailsAdapter.setQty(price / qtyOld);
					else {
						if (price != 0)
							detailsAdapter.setPrice(price);
					}

					editBarcode.setText("");
					clearNumberCul(); //set qty

					return true;
				}
			}
		} catch (Exception ex) {
			Global.addError("Acc107", ex);
		}

		return false;
	}

	/**
	 * The tendered amount goes to amountPaid and the card part goes to the bank pay-first box.
	 */
	public void setAmountPaid(double price, double priceCredit) {
		amountPaid = price;
		editFirstPaymentBank.setPrice(priceCredit);
	}
	
	@Override
	public void showNotesCancel(String guid) {
		super.showNotesCancel(guid);
		
		try {
			if (Global.conSync().getCount("NotesCancel", "IsView = 1") == 0)  
				 return;
			
			boolean isNotesGroup = false;
			String where;
    	   
	    	 //by group
	    	 if (Global.conSync().getCount("NotesCancel", "IsView = 1 and (MaterialGUID = '" + guid + "' or GroupGUID in (select GroupGUID from Materials where GUID = '" + guid + "'))") > 0)  
			    isNotesGroup = true;		   
			
			 where = "IsView = 1";
		     
		     if (isNotesGroup) //by group
		    	 where = where + " and (MaterialGUID = '" + guid + "' or GroupGUID in (select GroupGUID from Materials where GUID = '" + guid + "'))";
		     else
		    	 where = where + " and MaterialGUID = '00000000-0000-0000-0000-000000000000' and GroupGUID = '00000000-0000-0000-0000-000000000000' ";
		        
		     if (Global.conSync().getCount("NotesCancel", where) == 0)  
		    	 return;

		     String sql = " select GUID, Number, '' as Code, " + Global.getFieldName() + " as Name, Color as Color from NotesCancel ";	 

			 sql = sql +	" where " + where;
			 sql = sql + " order by Ord ";
			   
			 final ArbDbSearchTable searchTable = new ArbDbSearchTable(this);
			 final PosNotesAdapter boxAdapter = new PosNotesAdapter();
			 boxAdapter.execute(null, searchTable.dialog, Global.conSync(), sql, true, Const.defPath(), "Name", -1, Setting.isShowImageCard);

			 searchTable.execute(boxAdapter);
			   
	    	 boxAdapter.setOnSetRow(new ArbDbAdapter.OnSetRow() {
				  @Override
			      public void onSetRow(ArbDbClass.DBRow row) {
			    	  detailsAdapter.setNotesFull(row.name);
			    	  searchTable.close();
			      }
			 });	
		}
		catch (Exception ex)	{
			Global.addError("Acc828", ex); 
	    }
	}
		
	public void previewBill(View view) {
	}
	
	public void previewLatin(View view) {
	}
	
	public void previewA4(View view) {
	}
	
	public void previewOrder(View view) {
	}
	
	public void previewOrderA4(View view) {
	}
	
	public void previewOrderLatin(View view) {
	}
	
	public void previewWithout(View view) {
	}
	
	public void printingWithout(View view) {
		
	}
	
	public void printingBill(View view) {
		
	}
	
	public void printingLatin(View view) {
		
	}
	
	public void printingOrderLatin(View view) {
		
	}
		
    /**
     * A long press opens the printer menu, and returning true stops the normal click from also
     * running.
     */
    public class print_latin_clicker implements View.OnLongClickListener {
    	@Override
     	public boolean onLongClick(View view) {
    	   new AppMenuPrinterPos().execute(POS.this, view);
    	   return true;
        }
   }
    
    @Override
    public double getNumberCal() {
    	return 0;
	}

	public void setOpenTableMaterials(String guid) {

	}

	public String getDateBill() {
		return "2050-01-01";
	}
	
	public void checkDateAdd() {
	}
	
	/**
	 * Returns the value that addMaterial reads as no outside quantity, so the stock comes from the
	 * joined store tables.
	 */
	public double getWarehouseQty(String matGUID) {
		return -9999999.0;
	}

	/**
	 * Weight 5 leaves the layout as it is. Any other weight gives it zero width and that weight,
	 * so its width comes from the parent LinearLayout's share of space.
	 */
	public void setLayoutTotalTax(int weight) {
		if (weight == 5)
			return;

		try {
			LinearLayout layout = (LinearLayout) findViewById(R.id.layout_total_tax);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			params.weight = weight;
			layout.setLayoutParams(params);
		} catch (Exception ex) {
			Global.addError("Acc947", ex);
		}
	}

	@Override
	public boolean reloadTotal() {
		if (textTitle == null)
			return false;

		try {
			if (isRateTax)
				butTax.setText("%");
			else
				butTax.setText("$");

			if (isRateDisc)
				butDiscount.setText("%");
			else
				butDiscount.setText("$");

			if (isRateExtra)
				butExtra.setText("%");
			else
				butExtra.setText("$");

			if (isRateDiscTable)
				butDiscTable.setText("%");
			else
				butDiscTable.setText("$");

			if (isRateExtraTable)
				butExtraTable.setText("%");
			else
				butExtraTable.setText("$");

			double payFirst = editFirstPaymentCash.getDouble() + editFirstPaymentBank.getDouble();

			ArbDbClass.TTotalItems totalItems = detailsAdapter.getTotalItems();
			double totalFinal = totalItems.totalFinal;

			editVAT.setPrice(totalItems.vat);
			editTotal.setPrice(totalFinal);

			double totalAfterDisc = totalFinal - (isRateDisc ? editDiscount.getDouble() * totalFinal / 100 : editDiscount.getDouble());
			double totalAfterExtra = totalAfterDisc + (isRateExtra ? editExtra.getDouble() * totalAfterDisc / 100 : editExtra.getDouble());

			double taxValue;
			if (isRateTax) {
				double taxRate = editTax.getDouble();

				//negative rate: tax included in the price
				if (taxRate < 0)
					taxValue = (totalAfterExtra - totalAfterExtra / (taxRate * -1 / 100 + 1)) * -1;
				else
					taxValue = taxRate * totalAfterExtra / 100;
			}
			else
				taxValue = editTax.getDouble();

			if (taxValue > 0)
				editTotalFinal.setPrice(totalAfterExtra + taxValue);
			else
				editTotalFinal.setPrice(totalAfterExtra);

			double totalRemain = totalAfterExtra - payFirst;
			double totalNet = taxValue > 0 ? taxValue + totalRemain : totalRemain;
			editNet.setPrice(totalNet);

			// The title shows the remaining amount once the total is non-zero, otherwise the
			// pattern name. A rate suffix is added when a currency is used, and in Distribution
			// mode the item quantity is added in colour through HTML.
			if (!isHoldTotal) {
				String title = posPatterns.posName;

				if (totalAfterExtra != 0)
					title = ArbDbFormat.price(totalRemain);

				if (posPatterns.isUseCurrency)
					title = title + " / " + getLang(R.string.tie) + ":" + ArbDbFormat.price(getCurrencyVal(), true);

				if (totalItems.qtyTotal != 0 && TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
					String html = title + "<font color='#00FFFF'>  ( " + ArbDbFormat.qty(totalItems.qtyTotal) + " ) </font>";
					textTitle.setText(Html.fromHtml(html, null, null));
				}
				else
					textTitle.setText(title);
			}

			// Returns the adapter's isEnable flag for the computed items.
			return totalItems.isEnable;
		} catch (Exception ex) {
			Global.addError("Acc1074", ex);
			return false;
		}
	}

	/**
	 * Shows a password prompt that cannot be dismissed by back or outside taps. The password is
	 * checked on a worker thread against the current user's stored encrypted password. A failed
	 * connection or wrong password shows the prompt again through lockScreenInThreed, and Cancel
	 * closes the whole app through Global.act.closeAll.
	 */
	public void lockScreen() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getLang(R.string.lock_screen));
		alert.setCancelable(false);

		final ArbEditText editValue = new ArbEditText(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 10, 10, 10);
		editValue.setLayoutParams(params);

		alert.setView(editValue);

		alert.setPositiveButton(getLang(R.string.arb_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonClicked) {
				new Thread() {
					@Override
					public void run() {
						try {
							if (!Global.isCheckConnect(POS.this)) {
								Global.showMes(R.string.meg_error_connecting_database);
								lockScreenInThreed();
								return;
							}

							String password = editValue.getStr().trim();
							// The typed password is encrypted with Global.encrypt and compared
							// with the stored value, so a match is found only when both encrypt to
							// the same text.
							String where = " GUID = '" + Global.userGUID + "' and  Password = '" + Global.encrypt(password).trim() + "' ";

							//wrong password, lock again
							if (Global.con().getCount("Users", where) == 0) {
								POS.this.showMes(R.string.meg_sure_password);
								lockScreenInThreed();
							}
						} catch (Exception ex) {
							Global.addError("Acc914", ex);
							lockScreenInThreed();
						}
					}
				}.start();
			}
		});

		alert.setNegativeButton(getLang(R.string.arb_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonClicked) {
				Global.act.closeAll();
			}
		});

		alert.create().show();
	}

	/**
	 * Posts lockScreen back to the UI thread, because the check runs on a worker thread and
	 * dialogs must be built on the UI thread.
	 */
	private void lockScreenInThreed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					lockScreen();
				} catch (Exception ex) {
					Global.addError("Acc743", ex);
				}
			}
		});
	}

	/**
	 * Re-saves the current bill so its totals are recomputed: it reloads the bill into a fresh
	 * form, lifts the modify block, saves and clears. Nothing happens with no current bill or when
	 * the bill is exported; the default of true also skips a bill whose row is not found.
	 */
	public void recalculateBill() {
		try {
			if (currentGuid.equals("00000000-0000-0000-0000-000000000000"))
				return;

			String guid = currentGuid;

			//exported bill can not be changed
			if (Global.con().getValueBool("Pos", "IsExport", "GUID = '" + guid + "'", true))
				return;

			isChangeCard = false;
			newRow();
			getRecord(guid);
			setModifiedTemp(ArbDbClass.PowerTemp.None);
			modifiedRow(true, true);
			clearRow();
			showMesDialog(R.string.meg_update_successfully);
		} catch (Exception ex) {
			Global.addError("Acc743", ex);
		}
	}

	/**
	 * The static PosMenu.posMain reference lets the menu screen reach this activity.
	 */
	public void showCatalogue() {
		try {
			PosMenu.posMain = this;
			Intent intent = new Intent(this, PosMenu.class);
			intent.putExtra("PatternsGUID", posPatternsGUID);
			startActivity(intent);
		} catch (Exception ex) {
			Global.addError("Acc743", ex);
		}
	}

	/**
	 * Works out cost and profit on a worker thread while a wait dialog shows, and closes the
	 * dialog in finally. Example: cost 80 and net 100 give profit 20 and ratio 25%. The ratio line
	 * is left out when cost is 0, to avoid dividing by zero.
	 */
	public void showCostBill() {
		if (detailsAdapter.getTotalRows() == 0) {
			Global.showMes(R.string.no_material);
			return;
		}

		if (Global.act.isDemoActivity())
			return;

		showDialogWait(null, R.string.loading_please_wait);

		new Thread() {
			@Override
			public void run() {
				try {
					if (Global.isCheckConnect(POS.this)) {
						double costBill = detailsAdapter.getCostBill(getDateBill());
						double totalBill = editNet.getDouble();
						double profit = totalBill - costBill;

						String mes = getLang(R.string.mes_cost_items_invoice) + ": " + ArbDbFormat.price(costBill);
						mes = mes + "\n";
						mes = mes + "\n";
						mes = mes + getLang(R.string.total_bill) + ": " + ArbDbFormat.price(totalBill);
						mes = mes + "\n";
						mes = mes + "\n";
						mes = mes + getLang(R.string.profit) + ": " + ArbDbFormat.price(profit);

						if (costBill != 0) {
							mes = mes + "\n";
							mes = mes + "\n";
							mes = mes + getLang(R.string.profit_ratio) + ": " + ArbDbFormat.price(profit * 100 / costBill) + "%";
						}

						showMesDialog(mes);
						return;
					}

					Global.showMes(R.string.meg_error_connecting_database);
				} catch (Exception ex) {
					Global.addError("Acc259", ex);
				} finally {
					closeDialogWait(null);
				}
			}
		}.start();
	}

	public void setModelPrintBill() {
		new StylePrint(this, posPatternsGUID);
	}

	/**
	 * The toggled value is saved per pattern, so each pattern keeps its own order print model.
	 */
	public void setModelPrintOrder() {
		if (modelPrintOrder == 1)
			modelPrintOrder = 0;
		else
			modelPrintOrder = 1;

		Setting.setModelPrint("order_" + posPatternsGUID, modelPrintOrder);
	}

	/**
	 * Finds the original bill for a return from a reference in one of three forms: a 36-character
	 * bill GUID; "CODE-NUMBER" (pattern code, then bill number); or a plain number looked up among
	 * sales patterns (TypeMerge 0). Deleted bills are excluded, the number forms must match
	 * exactly one bill, and the customer must match ignoring case. A zero GUID is returned after a
	 * message on any failure.
	 */
	private String getRegesterGUID(String numberRegester, String customerGUID) throws Exception {
		String custGUID;
		String posGUID;

		if (numberRegester.length() != 36) {
			// indexOf > 0 requires text before the dash, so "AB-15" is split and a value starting
			// with a dash is read as a plain number.
			if (numberRegester.indexOf("-") > 0) {
				//code of the pattern - number
				int indexOf = numberRegester.indexOf("-");
				String patternCode = numberRegester.substring(0, indexOf);
				int number = ArbConvert.StrToInt(numberRegester.substring(indexOf + 1));

				if (number == 0) {
					Global.showMes(R.string.meg_please_check_reference_number);
					return "00000000-0000-0000-0000-000000000000";
				}

				String patternGUID = Global.con().getValueGuid("PosPatterns", "GUID", "Code = '" + patternCode.replace("'", "''") + "'");
				String sql = "select GUID, CustomerGUID from Pos " +
						" where Number = " + Conv.quotedInt32(number) + " and PosPatternsGUID = " + Conv.quotedGuid(patternGUID) + " and (StateBill <> 3) ";

				ArbDbCursor cursor = Global.con().rawQuery(sql);

				try {
					if (cursor.getCountRow() != 1) {
						Global.showMes(R.string.meg_please_check_reference_number);
						return "00000000-0000-0000-0000-000000000000";
					}

					cursor.moveToFirst();

					if (!cursor.isAfterLast()) {
						posGUID = cursor.getGuid("GUID");
						custGUID = cursor.getGuid("CustomerGUID");
					}
					else {
						custGUID = "00000000-0000-0000-0000-000000000000";
						posGUID = "00000000-0000-0000-0000-000000000000";
					}
				} finally {
					cursor.close();
				}
			}
			else {
				//number of sales bill
				int number = ArbConvert.StrToInt(numberRegester);

				if (number == 0) {
					Global.showMes(R.string.meg_please_check_reference_number);
					return "00000000-0000-0000-0000-000000000000";
				}

				String sql = " select Pos.GUID, Pos.CustomerGUID from Pos " +
						" inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID " +
						" where Pos.Number = " + Conv.quotedInt32(number) + " and (Pos.StateBill <> 3) " +
						" and PosPatterns.TypeMerge = 0 ";

				ArbDbCursor cursor = Global.con().rawQuery(sql);

				try {
					if (cursor.getCountRow() != 1) {
						Global.showMes(R.string.meg_there_error_reference_number);
						return "00000000-0000-0000-0000-000000000000";
					}

					cursor.moveToFirst();

					if (!cursor.isAfterLast()) {
						posGUID = cursor.getGuid("GUID");
						custGUID = cursor.getGuid("CustomerGUID");
					}
					else {
						custGUID = "00000000-0000-0000-0000-000000000000";
						posGUID = "00000000-0000-0000-0000-000000000000";
					}
				} finally {
					cursor.close();
				}
			}
		}
		else {
			//guid of the bill
			String sql = " select Pos.GUID, Pos.CustomerGUID from Pos " +
					" where Pos.GUID = " + Conv.quotedGuid(numberRegester) + " and (StateBill <> 3) ";

			ArbDbCursor cursor = Global.con().rawQuery(sql);

			try {
				cursor.moveToFirst();

				if (!cursor.isAfterLast()) {
					custGUID = cursor.getGuid("CustomerGUID");
					posGUID = cursor.getGuid("GUID");
				}
				else {
					custGUID = "00000000-0000-0000-0000-000000000000";
					posGUID = "00000000-0000-0000-0000-000000000000";
				}
			} finally {
				cursor.close();
			}
		}

		if (posGUID.equals("00000000-0000-0000-0000-000000000000")) {
			Global.showMes(R.string.meg_there_error_reference_number);
			return posGUID;
		}

		if (!custGUID.toUpperCase().equals(customerGUID.toUpperCase())) {
			Global.showMes(R.string.meg_customer_name_does_match_original_invoice);
			return "00000000-0000-0000-0000-000000000000";
		}

		return posGUID;
	}
    
	/**
	 * Only for return patterns: opens the referenced original bill in the activity that matches
	 * its pattern type, passing the bill and pattern GUIDs.
	 */
	public void clickNumberRegester(String numberRegester, String customerGUID) {
		if (!isReturnedSale1())
			return;

		try {
			String posGUID = getRegesterGUID(numberRegester, customerGUID);
			
			if (posGUID.equals("00000000-0000-0000-0000-000000000000"))
				return;

			String sql = " select Pos.PosPatternsGUID, PosPatterns.Type, Pos.CustomerGUID from Pos " +
						 " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID " +
						 " where Pos.GUID = '" + posGUID + "' ";

			ArbDbCursor cursor = Global.con().rawQuery(sql);
			
			try {
				cursor.moveToFirst();

				if (!cursor.isAfterLast()) {
					int posType = cursor.getInt("Type");
					String patternsGUID = cursor.getGuid("PosPatternsGUID");
					Intent intent = null;

					if (posType == Const.typePosQuick)
						intent = new Intent(POS.this, PosTouchBase.class);
					else if (posType == Const.typePosSales)
						intent = new Intent(POS.this, PosSales.class);
					else if (posType == Const.typePosTouch2)
						intent = new Intent(POS.this, PosTouchBase.class);

					intent.putExtra("GUID", posGUID);
					intent.putExtra("PatternsGUID", patternsGUID);
					startActivity(intent);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception ex) {
			Global.addError("Acc322", ex);
		}
	}

	/**
	 * False when the reference does not resolve. Otherwise the adapter compares the return rows
	 * with the original bill's PosItems.
	 */
	private boolean checkReturnedBill(String numberRegester, String customerGUID) {
		try {
			String posGUID = getRegesterGUID(numberRegester, customerGUID);
			
			if (posGUID.equals("00000000-0000-0000-0000-000000000000"))
				return false;

			return detailsAdapter.checkReturnedBill("PosItems", posGUID);
		}
		catch (Exception ex)	{
			Global.addError("Acc322", ex);
		}	     

		return false;
	}

	/**
	 * Enabling restores the save button and lifts the modify and delete blocks; disabling blocks
	 * all three together.
	 */
	public void setStateSave(boolean isSave) {
		Global.addMes("isSave: " + isSave);

		if (isSave) {
			findViewById(R.id.butSave).setEnabled(true);
			setModifiedTemp(ArbDbClass.PowerTemp.None);
			setDeleteTemp(ArbDbClass.PowerTemp.None);
		}
		else {
			findViewById(R.id.butSave).setEnabled(false);
			setModifiedTemp(ArbDbClass.PowerTemp.Block);
			setDeleteTemp(ArbDbClass.PowerTemp.Block);
		}
	}

	public void closeDialogCust(String guid) {

	}

	/**
	 * Index 0 applies the pattern's default internal VAT to the rows; any other index restarts the
	 * rows' internal VAT.
	 */
	public void updateInternalVat(int indexInternalVat) {
		try {
			if (indexInternalVat == 0) //default
				 detailsAdapter.setInternalVat(posPatterns.defInternalVatGUID);
			else
				 detailsAdapter.restartInternalVat();
		}
		catch (Exception ex)	{
			Global.addError("Acc907", ex);
		} 
	}

	public void setPaymentRow(int indexRow) {
	}
		
	public void setTypeBillRow(int indexRow) {
	}
	
	/**
	 * Toggles rate/amount mode for the table discount and re-sends the current value to the rows,
	 * because the same number now means something else. Example: 10 as an amount becomes 10%.
	 */
	public void clickDiscTable(View view) {
		try {
			if (posPatterns.isShowDiscTable) {
				isRateDiscTable = !isRateDiscTable;
				
				//update DetailsAdapter.
				if (detailsAdapter != null)
				    detailsAdapter.updateDiscTable(editDiscTable.getDouble(), isRateDiscTable);
				
				reloadTotal();
			}
		}
		catch (Exception ex)	{
			Global.addError("Acc1012", ex);
		}
	}
	
	public void clickExtraTable(View view) {
		try {
			if (posPatterns.isShowExtraTable) {
				isRateExtraTable = !isRateExtraTable;
				
				//update DetailsAdapter.
				if (detailsAdapter != null)
				    detailsAdapter.updateExtraTable(editExtraTable.getDouble(), isRateExtraTable);
				
				reloadTotal();
			}
		}
		catch (Exception ex)	{
			Global.addError("Acc1012", ex);
		}
	}
	
	/**
	 * Any edit pushes the table discount to the adapter and reloads totals. The flag is set for
	 * the whole update and cleared in finally, so text changes caused during the update, or values
	 * set by reloadDetails, do not re-enter.
	 */
	public final TextWatcher editorChangeDiscTable = new TextWatcher() {
	    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
	   
	    @Override
	    public void afterTextChanged(Editable s) {
	    	if (isChangeDiscTable)
	    		return;

	    	isChangeDiscTable = true;
	    	
	    	try {
	    	    if (posPatterns.isShowDiscTable) {
	    	    	if (detailsAdapter != null)
	    	    	     detailsAdapter.updateDiscTable(editDiscTable.getDouble(), isRateDiscTable);
	    	    	
	    	    	reloadTotal();
	    	    }
			}
			catch (Exception ex)	{
				Global.addError("Acc1011", ex);
			}
		    finally {
		    	isChangeDiscTable = false;
		    }
	    }
	};
    
    public final TextWatcher editorChangeExtraTable = new TextWatcher() {
	    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    
	    @Override
	    public void afterTextChanged(Editable s) {
	    	if (isChangeExtraTable)
	    		return;

	    	isChangeExtraTable = true;
	    	
	    	try {
	    	    if (posPatterns.isShowExtraTable) {
	    	    	if (detailsAdapter != null)
	    	    	     detailsAdapter.updateExtraTable(editExtraTable.getDouble(), isRateExtraTable);
	    	    	
	    	    	reloadTotal();
	    	    }
			}
			catch (Exception ex)	{
				Global.addError("Acc1011", ex);
			}
		    finally {
		    	isChangeExtraTable = false;
		    }
	    }
	};
		
	/**
	 * Toggles rate/amount mode for the bill discount and reloads totals with the new meaning.
	 */
	public void clickDiscount(View view) {
		isRateDisc = !isRateDisc;
		reloadTotal();
	}
		
	public void clickExtra(View view) {
		isRateExtra = !isRateExtra;
		reloadTotal();
	}
	
	public void clickTax(View view) {
		isRateTax = !isRateTax;
		reloadTotal();
	}

	public void getRecordHistory() {

	}

	/**
	 * Position of the current price column in Const.itemsPriceField, or -1 when it is not in the
	 * list. It is passed to Materials.getPriceBranch.
	 */
	public int getPriceFieldID() {
		String priceField =  getPriceField();
		
		for (int i = 0; i < Const.itemsPriceField.length; i++) {
		   	 if (Const.itemsPriceField[i].equals(priceField))
		   		 return i;
		}
		
		return -1;
	}

	public double getNumberCul() {
 	  // A constant 1 here, so barcode additions use quantity 1.
 	  return 1;
    }

	public String getCodeCal() {
 	  // An empty parsed code makes searchCompositeBarcode use the barcode's own code.
 	  return "";
    }

	public void clearNumberCul() {
    }

	@Override
	public void reloadMats(String parentGUID) {
    }

	@Override
	public void loadExtras() {
	}

	public void changeStylePos() {
	}

	/**
	 * Skipped until the details adapter exists.
	 */
	public void setOrderPrinter(String printerGUID) {
		if (detailsAdapter != null)
			detailsAdapter.setPrinter(printerGUID);
	}

	public void refreshDetails() {
		if (detailsAdapter != null)
			detailsAdapter.refresh();
	}

	public void sendCustomerLCD(String title1) {
		try {
		    CustomerScreen.sendText(title1);		
		} catch (Exception ex) {
			Global.addError("Acc056", ex);
		}
	}

	/**
	 * Display failures are logged so that adding items is never interrupted by the customer
	 * screen.
	 */
	public void sendCustomerLCD(String title1, String title2) {
		try {
			CustomerScreen.sendText(title1, title2);

		} catch (Exception ex) {
			Global.addError("Acc108", ex);
		}
	}

	public void sendCustomerLCD(String title1, String title2, String imageGUID) {
		try {
			CustomerScreen.sendText(title1, title2, "00000000-0000-0000-0000-000000000000");

		} catch (Exception ex) {
			Global.addError("Acc108", ex);
		}
	}


 	//Customer Screen
 	private boolean isStartCutomerScreen = true;

	/**
	 * Only for the secondaryScreen1 setting and only once per activity instance. The flag is
	 * cleared before trying, so a failed attempt is not repeated. On API 17+ a PosCustomer is
	 * shown on every presentation display, and the method returns whether any was shown.
	 */
	private boolean showCutomerScreen()
	{
		if (Setting.indexCustScreen != Const.secondaryScreen1)
			return false;

		if (!isStartCutomerScreen)
			return false;

		isStartCutomerScreen = false;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				boolean isExecute = false;

				DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

				Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

				for (Display display : displays) {
					addMes("---------------------CutomerScreen");
					addMes(display.getName());
					addMes("-------------------------------");

					new PosCustomer(this, display).show();

					isExecute = true;
				}

				return isExecute;
			}
		} catch (Exception ex) {
			Global.addError("Acc283", ex);
		}

		return false;
	}

	/**
	 * Dismisses the presentation kept in Global.posCustomer, if any, and clears that reference so
	 * it is not dismissed twice.
	 */
	private void closeCutomerScreen()
	{
		try {
			if (Setting.indexCustScreen != Const.secondaryScreen1)
				return;

			if (isStartCutomerScreen) //not started
				return;

			if (Global.posCustomer != null) {
				Global.posCustomer.dismiss();
				Global.posCustomer = null;
			}
		} catch (Exception ex) {
			Global.addError("Acc285", ex);
		}
	}
}
