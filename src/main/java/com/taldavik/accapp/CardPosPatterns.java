/*
 * An edit card for one row of the PosPatterns table: each column is shown by a picker, spinner,
 * text box or checkbox, and values are copied between those widgets and the database. loadCreate
 * inflates the layout, then startSetting looks up every widget, hides or disables some depending
 * on the edition and settings, and hands off to the base card. setStartFields lists the columns,
 * getRecordFiled copies a cursor row into the widgets, and addAndModifiedRowFiled binds the widget
 * values back into a statement in the same column order. isCheckBeforeAddModified blocks a save
 * that lacks a bill pattern or store, and getRecord locks the currency once any Pos row refers to
 * the pattern.
 */
package com.taldavik.accapp;

import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.acclib.BillsPatternsEdit;
import com.taldavik.acclib.CurrencySpinner;
import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.PaymentSpinner;
import com.taldavik.acclib.PosTypeMergeSpinner;
import com.taldavik.acclib.PosTypeSpinner;
import com.taldavik.acclib.PriceSpinner;
import com.taldavik.acclib.PrintersEdit;
import com.taldavik.acclib.StateBillSpinner;
import com.taldavik.acclib.StoresEdit;
import com.taldavik.acclib.TaxesEdit;
import com.taldavik.acclib.TypeBillSpinner;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

/**
 * The card's state is the widget references below. They are filled once in startSetting and then
 * read and written by the load, save and check methods.
 */
public class CardPosPatterns extends ArbDbCardGeneral{
	
	/**
	 * Pickers and spinners for the GUID, index and price columns, in roughly the order they are
	 * bound.
	 */
	private CustomersEdit editDefCustGUID;
	private BillsPatternsEdit editBillsPatterns;
	private StoresEdit editStores;
	private GroupsEdit editGroupsDef;
	private PosTypeSpinner spinnerPosType;
	private PosTypeMergeSpinner spinnerPosTypeMerge;
	private PaymentSpinner spinnerPayType;
	private PaymentSpinner spinnerPayCust;
	private PriceSpinner spinnerDefPrice0;
	private PriceSpinner spinnerDefPrice1;
	private PriceSpinner spinnerDefPrice2;
	private PriceSpinner spinnerDefPrice3;
	private TypeBillSpinner spinnerTypeBill;
	private TypeBillSpinner spinnerTypeBillHost;
	private StateBillSpinner spinnerState;
	private ArbDBEditText editDefExtra;
	private ArbDBEditText editDefDisc;
	private ArbDBEditText editDefTax;
	private ArbDBEditText editPrintInfo;
	private TaxesEdit editInternalVatGUID;
	private PrintersEdit editPrinters;
	private CurrencySpinner spinnerCurrency;

	/**
	 * Checkboxes for the boolean Is* columns. A few have a different name from their column, for
	 * example checkShowHangingBills is stored as IsShowHoldBills.
	 */
	private CheckBox checkTableUsed;
	private CheckBox checkShowNumberRegester;
	private CheckBox checkMandatoryNumberRegester;
	private CheckBox checkAllowRepeatNumberRegester;
	private CheckBox checkValidationNumberRegester;
	private CheckBox checkPrintOrdersAuto;
	private CheckBox checkUseQuickPrice;
	private CheckBox checkShowUserOnlyBills;
	private CheckBox checkShowHangingBills;
	private CheckBox checkShowClosedBills;
	private CheckBox checkShowDeletedBills;
	private CheckBox checkCloseAfterPrint;
	private CheckBox checkShowPrint;
	private CheckBox checkShowGroupMaster;
	private CheckBox checkTable;
	private CheckBox checkShowTable;
	private CheckBox checkShowHost;
	private CheckBox checkShowType;
	private CheckBox checkShowPayType;
	private CheckBox checkShowDelivery;
	private CheckBox checkShowSearch;
	private CheckBox checkShowBarcode;
	private CheckBox checkShowOrder;
	private CheckBox checkShowDate;
	private CheckBox checkShowLocation;
	private CheckBox checkShowState;
	private CheckBox checkShowGift;
	private CheckBox checkAllowCancel;
	private CheckBox checkDeleteFinal;
	private CheckBox checkButDelivery;
	private CheckBox checkNewAfterOrder;
	private CheckBox checkShowMerge;
	private CheckBox checkUnity;
	private CheckBox checkVAT;
	private CheckBox checkVATRate;
	private CheckBox checkCalVAT;
	private CheckBox checkReadOnlyVAT;

	/**
	 * Checkboxes for the bonus, discount, extra and tax columns and the totals display columns.
	 * checkShowPayFirstCash maps to IsShowPayFirst.
	 */
	private CheckBox checkFieldBonusQty;
	private CheckBox checkExtraValue;
	private CheckBox checkExtraRate;
	private CheckBox checkDiscValue;
	private CheckBox checkDiscRate;
	private CheckBox checkUseExtraRatio;
	private CheckBox checkUseTaxRatio;
	private CheckBox checkUseDiscRatio;
	private CheckBox checkShowDiscTable;
	private CheckBox checkShowExtraTable;
	private CheckBox checkShowDisc;
	private CheckBox checkShowTax;
	private CheckBox checkShowExtra;
	private CheckBox checkShowPayFirstCash;
	private CheckBox checkShowPayFirstBank;
	private CheckBox checkShowEditor;

	/**
	 * Checkboxes for the last four columns, IsChangePrice to IsNotes, which are bound last.
	 */
	private CheckBox checkChangePrice;
	private CheckBox checkBarcode;
	private CheckBox checkAddress;
	private CheckBox checkNotes;

	@Override
	public void loadCreate() {
		// The layout must be in place before startSetting runs, because every findViewById call
		// there looks inside it.
		this.setContentView(R.layout.card_pospatterns);
		startSetting();
	}
	
	@Override
	public void startSetting() {
		
		// Any exception in this block is logged under Acc615 and skips the rest of it.
		// super.startSetting still runs afterwards, so fields not yet looked up stay null.
		try{
			// Card Header
			String title = getLang(R.string.pos_patterns);
			((TextView) findViewById(R.id.textTitle)).setText(title);

			// Fields database
			tableName = "PosPatterns";
			// There is only one slot, which the next line fills at index 0. Adding another related
			// table needs a larger array and the next free index.
			deleteTable = new ArbDbSearchActivity.DeleteTables[1];
			// Registers the Pos table's PosPatternsGUID column as the related-table entry for this
			// card.
			addDeleteTable(0, "Pos", "PosPatternsGUID");
			openPower("bills_patterns",false, false);
			isOrderCard = true;

			editDefCustGUID = (CustomersEdit)findViewById(R.id.editDefCustGUID);
			// Each picker and spinner is attached to this card through execute right after lookup,
			// before the base card's startSetting runs below.
			editDefCustGUID.execute(this);
			
			editStores = (StoresEdit)findViewById(R.id.editStores);
			editStores.execute(this);
			
			editGroupsDef = (GroupsEdit)findViewById(R.id.editGroupsDef);
			editGroupsDef.execute(this);
			

			spinnerPosType = (PosTypeSpinner)findViewById(R.id.spinnerPosType);
			spinnerPosType.execute(this);
			
			spinnerPosTypeMerge = (PosTypeMergeSpinner)findViewById(R.id.spinnerPosTypeMerge);
			spinnerPosTypeMerge.execute(this);
			
			spinnerPayType = (PaymentSpinner)findViewById(R.id.spinnerPayType);
			// The pay type and customer pay spinners are set up the same way, with the same two
			// flags.
			spinnerPayType.execute(this, false, true);
			
			spinnerPayCust = (PaymentSpinner)findViewById(R.id.spinnerPayCust);
			spinnerPayCust.execute(this, false, true);
			
			// The four default-price spinners are stored separately as DefPrice0 to DefPrice3 and
			// are not linked to each other here.
			spinnerDefPrice0 = (PriceSpinner)findViewById(R.id.spinnerDefPrice0);
			spinnerDefPrice0.execute(this, false);

			spinnerDefPrice1 = (PriceSpinner)findViewById(R.id.spinnerDefPrice1);
			spinnerDefPrice1.execute(this, false);

			spinnerDefPrice2 = (PriceSpinner)findViewById(R.id.spinnerDefPrice2);
			spinnerDefPrice2.execute(this, false);

			spinnerDefPrice3 = (PriceSpinner)findViewById(R.id.spinnerDefPrice3);
			spinnerDefPrice3.execute(this, false);

			
			spinnerTypeBill = (TypeBillSpinner)findViewById(R.id.spinnerTypeBill);
			spinnerTypeBill.execute(this, false);
			
			spinnerTypeBillHost = (TypeBillSpinner)findViewById(R.id.spinnerTypeBillHost);
			spinnerTypeBillHost.execute(this, false);

			spinnerState = (StateBillSpinner)findViewById(R.id.spinnerState);
			spinnerState.execute(this, false);

			editBillsPatterns = (BillsPatternsEdit)findViewById(R.id.editBillsPatterns);
			editBillsPatterns.execute(this);

			// The plain edit boxes need no execute call. They are only read and written through
			// setPrice, setStr, getDouble and getStr.
			editDefExtra = (ArbDBEditText)findViewById(R.id.editDefExtra);
			
			editDefDisc = (ArbDBEditText)findViewById(R.id.editDefDisc);
			
			editDefTax = (ArbDBEditText)findViewById(R.id.editDefTax);
			
			editPrintInfo = (ArbDBEditText)findViewById(R.id.editPrintInfo);
			
			editInternalVatGUID = (TaxesEdit)findViewById(R.id.editInternalVatGUID);
			// The label view is assigned before execute, so execute finds it already set.
			// editPrinters follows the same order.
			editInternalVatGUID.textViewID=(TextView)findViewById(R.id.textInternalVatGUID);
			editInternalVatGUID.execute(this);
			
			editPrinters = (PrintersEdit)findViewById(R.id.editPrinters);
			editPrinters.textViewID=(TextView)findViewById(R.id.textPrinters);
			editPrinters.execute(this);
			
			spinnerCurrency = (CurrencySpinner)findViewById(R.id.spinnerCurrency);
			spinnerCurrency.execute(this);
			
			// The checkboxes only need lookup. Their checked state comes from getRecordFiled and
			// is read back in addAndModifiedRowFiled.
			checkTableUsed = (CheckBox)findViewById(R.id.checkTableUsed);
			checkShowNumberRegester = (CheckBox)findViewById(R.id.checkShowNumberRegester);
			checkMandatoryNumberRegester = (CheckBox)findViewById(R.id.checkMandatoryNumberRegester);
			checkAllowRepeatNumberRegester = (CheckBox)findViewById(R.id.checkAllowRepeatNumberRegester);
			checkValidationNumberRegester = (CheckBox)findViewById(R.id.checkValidationNumberRegester);
			checkPrintOrdersAuto = (CheckBox)findViewById(R.id.checkPrintOrdersAuto);
			checkUseQuickPrice = (CheckBox)findViewById(R.id.checkUseQuickPrice);
			
			checkShowUserOnlyBills = (CheckBox)findViewById(R.id.checkShowUserOnlyBills);
			checkShowHangingBills = (CheckBox)findViewById(R.id.checkShowHangingBills);
			checkShowClosedBills = (CheckBox)findViewById(R.id.checkShowClosedBills);
			checkShowDeletedBills = (CheckBox)findViewById(R.id.checkShowDeletedBills);

			checkCloseAfterPrint = (CheckBox)findViewById(R.id.checkCloseAfterPrint);
			checkShowPrint = (CheckBox)findViewById(R.id.checkShowPrint);
			checkShowGroupMaster = (CheckBox)findViewById(R.id.checkShowGroupMaster);
			checkTable = (CheckBox)findViewById(R.id.checkTable);
			checkShowTable = (CheckBox)findViewById(R.id.checkShowTable);
			checkShowHost = (CheckBox)findViewById(R.id.checkShowHost);
			checkShowType = (CheckBox)findViewById(R.id.checkShowType);
			checkShowPayType = (CheckBox)findViewById(R.id.checkShowPayType);
			checkShowDelivery = (CheckBox)findViewById(R.id.checkShowDelivery);
			checkShowSearch = (CheckBox)findViewById(R.id.checkShowSearch);
			checkShowBarcode = (CheckBox)findViewById(R.id.checkShowBarcode);
			checkUnity = (CheckBox)findViewById(R.id.checkUnity);

			checkVAT = (CheckBox)findViewById(R.id.checkVAT);
			checkVATRate = (CheckBox)findViewById(R.id.checkVATRate);
			checkCalVAT = (CheckBox)findViewById(R.id.checkCalVAT);
			checkReadOnlyVAT = (CheckBox)findViewById(R.id.checkReadOnlyVAT);
			
			checkChangePrice = (CheckBox)findViewById(R.id.checkChangePrice);
			checkBarcode = (CheckBox)findViewById(R.id.checkBarcode);
			checkAddress = (CheckBox)findViewById(R.id.checkAddress);
			checkNotes = (CheckBox)findViewById(R.id.checkNotes);
			
			
			checkShowOrder = (CheckBox)findViewById(R.id.checkShowOrder);
			checkShowDate = (CheckBox)findViewById(R.id.checkShowDate);
			checkShowLocation = (CheckBox)findViewById(R.id.checkShowLocation);
			checkShowState = (CheckBox)findViewById(R.id.checkShowState);
			checkShowGift = (CheckBox)findViewById(R.id.checkShowGift);
			
			checkAllowCancel = (CheckBox)findViewById(R.id.checkAllowCancel);
			checkDeleteFinal = (CheckBox)findViewById(R.id.checkDeleteFinal);
			checkButDelivery = (CheckBox)findViewById(R.id.checkButDelivery);
			checkNewAfterOrder = (CheckBox)findViewById(R.id.checkNewAfterOrder);
			checkShowMerge = (CheckBox)findViewById(R.id.checkShowMerge);
			
			checkFieldBonusQty = (CheckBox)findViewById(R.id.checkFieldBonusQty);
			checkExtraValue = (CheckBox)findViewById(R.id.checkExtraValue);
			checkExtraRate = (CheckBox)findViewById(R.id.checkExtraRate);
			checkDiscValue = (CheckBox)findViewById(R.id.checkDiscValue);
			checkDiscRate = (CheckBox)findViewById(R.id.checkDiscRate);
			
			checkUseExtraRatio = (CheckBox)findViewById(R.id.checkUseExtraRatio);
			checkUseTaxRatio = (CheckBox)findViewById(R.id.checkUseTaxRatio);
			checkUseDiscRatio = (CheckBox)findViewById(R.id.checkUseDiscRatio);
			checkShowDiscTable = (CheckBox)findViewById(R.id.checkShowDiscTable);
			checkShowExtraTable = (CheckBox)findViewById(R.id.checkShowExtraTable);

			checkShowDisc = (CheckBox)findViewById(R.id.checkShowDisc);
			checkShowTax = (CheckBox)findViewById(R.id.checkShowTax);
			checkShowExtra = (CheckBox)findViewById(R.id.checkShowExtra);
			checkShowPayFirstCash = (CheckBox)findViewById(R.id.checkShowPayFirstCash);
			checkShowPayFirstBank = (CheckBox)findViewById(R.id.checkShowPayFirstBank);
			checkShowEditor = (CheckBox)findViewById(R.id.checkShowEditor);


			
			// Outside the restaurant edition, the table, host, merge, new-after-order and order
			// rows are hidden. Their checkboxes and spinnerTypeBillHost are still loaded and
			// saved, so a hidden value is written back unchanged.
			if(!Setting.isPosRestaurant()) {
				findViewById(R.id.layoutTableUsed).setVisibility(View.GONE);
				findViewById(R.id.layoutTable).setVisibility(View.GONE);
				findViewById(R.id.layoutShowTable).setVisibility(View.GONE);
				
				findViewById(R.id.layoutTypeBillHost).setVisibility(View.GONE);
				findViewById(R.id.layoutShowHost).setVisibility(View.GONE);
				
				findViewById(R.id.layoutNewAfterOrder).setVisibility(View.GONE);
				findViewById(R.id.layoutShowMerge).setVisibility(View.GONE);

				findViewById(R.id.layoutShowOrder).setVisibility(View.GONE);
			}
			// In demo mode these six checkboxes are locked. They still show and save whatever the
			// record holds.
			if(ArbDbSecurity.isDemo()){
				checkVAT.setEnabled(false);
				checkFieldBonusQty.setEnabled(false);
				checkExtraValue.setEnabled(false);
				checkExtraRate.setEnabled(false);
				checkDiscValue.setEnabled(false);
				checkDiscRate.setEnabled(false);
			}
			
			// When final delete is not active in Setting, the box is disabled but still bound, so
			// a stored true value survives a save.
			if(!Setting.isActiveDeleteFinal())
				checkDeleteFinal.setEnabled(false);
			
			// This is set last in the try block, so an earlier exception leaves it at its previous
			// value.
			isEnableRefreshData = true;

		}catch(Exception e){
			Global.addError("Acc615", e);
		}
		// This runs after the local setup even if that setup failed. The heading alignment below
		// comes after it and is guarded separately under Acc591.
		super.startSetting();

		try{
			((TextView)findViewById(R.id.textTableFields)).setGravity(Gravity.CENTER);
			((TextView)findViewById(R.id.textBillingProperties)).setGravity(Gravity.CENTER);
			((TextView)findViewById(R.id.textOptionsShow)).setGravity(Gravity.CENTER);
			((TextView)findViewById(R.id.textValidityOptions)).setGravity(Gravity.CENTER);
			((TextView)findViewById(R.id.textTotalsFields)).setGravity(Gravity.CENTER);
		}catch(Exception e){
			Global.addError("Acc591", e);
		}
		
	}
	
	/**
	 * Declares the PosPatterns columns with their types. The order matches the reads in
	 * getRecordFiled and the binds in addAndModifiedRowFiled, so a new column has to go in at the
	 * same position in all three places.
	 */
	@Override
	public void setStartFields(){
		
		// Six GUID columns come first, then eleven Int columns holding spinner indexes, three
		// Price columns, PrintInfo and InternalVatGUID. That makes 22 fields before the boolean
		// flags.
		addField("DefCustGUID", TTypeField.Guid);
		addField("BillsPatternsGUID", TTypeField.Guid);
		addField("StoreGUID", TTypeField.Guid);
		addField("DefGroupGUID", TTypeField.Guid);
		addField("PrinterGUID", TTypeField.Guid);
		addField("DefCurrencyGUID", TTypeField.Guid);
		addField("Type", TTypeField.Int);
		addField("TypeMerge", TTypeField.Int);
		addField("DefPayType", TTypeField.Int);
		addField("DefPayCust", TTypeField.Int);
		addField("DefTypeBill", TTypeField.Int);
		addField("DefTypeBillHost", TTypeField.Int);
		addField("DefStateBill", TTypeField.Int);
		addField("DefPrice0", TTypeField.Int);
		addField("DefPrice1", TTypeField.Int);
		addField("DefPrice2", TTypeField.Int);
		addField("DefPrice3", TTypeField.Int);
		addField("DefExtra", TTypeField.Price);
		addField("DefDisc", TTypeField.Price);
		addField("DefTax", TTypeField.Price);
		addField("PrintInfo", TTypeField.String);
		addField("InternalVatGUID", TTypeField.Guid);
		// From here on every field is Boolean, 57 in all, ending with IsNotes.
		addField("IsTableUsed", TTypeField.Boolean);
		addField("IsShowNumberRegester", TTypeField.Boolean);
		addField("IsMandatoryNumberRegester", TTypeField.Boolean);
		addField("IsAllowRepeatNumberRegester", TTypeField.Boolean);
		addField("IsValidationNumberRegester", TTypeField.Boolean);
		addField("IsPrintOrdersAuto", TTypeField.Boolean);
		addField("IsUseQuickPrice", TTypeField.Boolean);

		addField("IsShowUserOnlyBills", TTypeField.Boolean);
		// IsShowHoldBills, IsShowCloseBills and IsShowDeleteBills are backed by
		// checkShowHangingBills, checkShowClosedBills and checkShowDeletedBills.
		addField("IsShowHoldBills", TTypeField.Boolean);
		addField("IsShowCloseBills", TTypeField.Boolean);
		addField("IsShowDeleteBills", TTypeField.Boolean);
		addField("IsCloseAfterPrint", TTypeField.Boolean);
		addField("IsShowPrint", TTypeField.Boolean);
		addField("IsShowGroupMaster", TTypeField.Boolean);
		addField("IsTable", TTypeField.Boolean);
		addField("IsShowTable", TTypeField.Boolean);		
		addField("IsShowHost", TTypeField.Boolean);
		addField("IsShowType", TTypeField.Boolean);
		addField("IsShowPayType", TTypeField.Boolean);
		addField("IsShowDelivery", TTypeField.Boolean);
		addField("IsShowSearch", TTypeField.Boolean);
		addField("IsShowBarcode", TTypeField.Boolean);
		addField("IsShowOrder", TTypeField.Boolean);
		addField("IsShowDate", TTypeField.Boolean);
		addField("IsShowLocation", TTypeField.Boolean);
		addField("IsShowState", TTypeField.Boolean);
		addField("IsShowGift", TTypeField.Boolean);
		
		addField("IsAllowCancel", TTypeField.Boolean);
		addField("IsDeleteFinal", TTypeField.Boolean);
		addField("IsButDelivery", TTypeField.Boolean);
		addField("IsNewAfterOrder", TTypeField.Boolean);
		addField("IsShowMerge", TTypeField.Boolean);
		addField("IsUnity", TTypeField.Boolean);

		addField("IsVAT", TTypeField.Boolean);
		addField("IsVATRate", TTypeField.Boolean);
		addField("IsCalVAT", TTypeField.Boolean);
		addField("IsReadOnlyVAT", TTypeField.Boolean);
		
		addField("IsFieldBonusQty", TTypeField.Boolean);
		addField("IsExtraValue", TTypeField.Boolean);
		addField("IsExtraRate", TTypeField.Boolean);
		addField("IsDiscValue", TTypeField.Boolean);
		addField("IsDiscRate", TTypeField.Boolean);
		addField("IsUseExtraRatio", TTypeField.Boolean);
		addField("IsUseTaxRatio", TTypeField.Boolean);
		addField("IsUseDiscRatio", TTypeField.Boolean);

		addField("IsShowDiscTable", TTypeField.Boolean);
		addField("IsShowExtraTable", TTypeField.Boolean);
		addField("IsShowDisc", TTypeField.Boolean);
		addField("IsShowTax", TTypeField.Boolean);
		addField("IsShowExtra", TTypeField.Boolean);
		// IsShowPayFirst is backed by checkShowPayFirstCash.
		addField("IsShowPayFirst", TTypeField.Boolean);
		addField("IsShowPayFirstBank", TTypeField.Boolean);
		addField("IsShowEditor", TTypeField.Boolean);
		
		addField("IsChangePrice", TTypeField.Boolean);
		addField("IsBarcode", TTypeField.Boolean);
		addField("IsAddress", TTypeField.Boolean);
		addField("IsNotes", TTypeField.Boolean);
		
	}
	@Override
	public void clearRow(boolean isNew) {
		super.clearRow(isNew);
		try{
			editPrintInfo.clear();
		}catch(Exception e){
			Global.addError("Acc172", e);
		}
	}

	@Override
	public void getRecordFiled(ArbDbCursor c) {
		try{
			editDefCustGUID.setGUID(c.getGuid("DefCustGUID"));
			editBillsPatterns.setGUID(c.getGuid("BillsPatternsGUID"));
			editStores.setGUID(c.getGuid("StoreGUID"));
			editGroupsDef.setGUID(c.getGuid("DefGroupGUID"));
			editPrinters.setGUID(c.getGuid("PrinterGUID"));
			// An all-zero stored currency GUID is replaced by Global.infoDB.CurrencyDefGUID before
			// it reaches the spinner. Any other GUID is passed through unchanged.
			String cGUID = c.getGuid("DefCurrencyGUID");
			if(cGUID.equals("00000000-0000-0000-0000-000000000000"))
				cGUID = Global.infoDB.CurrencyDefGUID;
			spinnerCurrency.setGUID(cGUID);

			// Int columns are used directly as spinner positions, so each stored value is the
			// index of an entry in that spinner.
			spinnerPosType.setIndex(c.getInt("Type"));
			spinnerPosTypeMerge.setIndex(c.getInt("TypeMerge"));
			spinnerPayType.setIndex(c.getInt("DefPayType"));
			spinnerPayCust.setIndex(c.getInt("DefPayCust"));
			spinnerTypeBill.setIndex(c.getInt("DefTypeBill"));
			spinnerTypeBillHost.setIndex(c.getInt("DefTypeBillHost"));
			spinnerState.setIndex(c.getInt("DefStateBill"));
			spinnerDefPrice0.setIndex(c.getInt("DefPrice0"));
			spinnerDefPrice1.setIndex(c.getInt("DefPrice1"));
			spinnerDefPrice2.setIndex(c.getInt("DefPrice2"));
			spinnerDefPrice3.setIndex(c.getInt("DefPrice3"));
			editDefExtra.setPrice(c.getDouble("DefExtra"));
			editDefDisc.setPrice(c.getDouble("DefDisc"));
			editDefTax.setPrice(c.getDouble("DefTax"));
			editPrintInfo.setStr(c.getStr("PrintInfo"));
			editInternalVatGUID.setGUID(c.getGuid("InternalVatGUID"));
			// The checkbox reads follow the same column order as setStartFields. Watch the renamed
			// pairs, for example IsShowHoldBills into checkShowHangingBills.
			checkTableUsed.setChecked(c.getBool("IsTableUsed"));
			checkShowNumberRegester.setChecked(c.getBool("IsShowNumberRegester"));
			checkMandatoryNumberRegester.setChecked(c.getBool("IsMandatoryNumberRegester"));
			checkAllowRepeatNumberRegester.setChecked(c.getBool("IsAllowRepeatNumberRegester"));
			checkValidationNumberRegester.setChecked(c.getBool("IsValidationNumberRegester"));
			checkPrintOrdersAuto.setChecked(c.getBool("IsPrintOrdersAuto"));
			checkUseQuickPrice.setChecked(c.getBool("IsUseQuickPrice"));
			
			checkShowUserOnlyBills.setChecked(c.getBool("IsShowUserOnlyBills"));
			checkShowHangingBills.setChecked(c.getBool("IsShowHoldBills"));
			checkShowClosedBills.setChecked(c.getBool("IsShowCloseBills"));
			checkShowDeletedBills.setChecked(c.getBool("IsShowDeleteBills"));

			checkCloseAfterPrint.setChecked(c.getBool("IsCloseAfterPrint"));
			checkShowPrint.setChecked(c.getBool("IsShowPrint"));
			checkShowGroupMaster.setChecked(c.getBool("IsShowGroupMaster"));
			checkTable.setChecked(c.getBool("IsTable"));
			checkShowTable.setChecked(c.getBool("IsShowTable"));
			checkShowHost.setChecked(c.getBool("IsShowHost"));
			checkShowType.setChecked(c.getBool("IsShowType"));
			checkShowPayType.setChecked(c.getBool("IsShowPayType"));
			checkShowDelivery.setChecked(c.getBool("IsShowDelivery"));
			checkShowSearch.setChecked(c.getBool("IsShowSearch"));
			checkShowBarcode.setChecked(c.getBool("IsShowBarcode"));
			checkShowOrder.setChecked(c.getBool("IsShowOrder"));
			checkShowDate.setChecked(c.getBool("IsShowDate"));
			checkShowLocation.setChecked(c.getBool("IsShowLocation"));
			checkShowState.setChecked(c.getBool("IsShowState"));
			checkShowGift.setChecked(c.getBool("IsShowGift"));
			
			checkAllowCancel.setChecked(c.getBool("IsAllowCancel"));
			checkDeleteFinal.setChecked(c.getBool("IsDeleteFinal"));
			checkButDelivery.setChecked(c.getBool("IsButDelivery"));
			checkNewAfterOrder.setChecked(c.getBool("IsNewAfterOrder"));
			checkShowMerge.setChecked(c.getBool("IsShowMerge"));
			
			checkUnity.setChecked(c.getBool("IsUnity"));

			checkVAT.setChecked(c.getBool("IsVAT"));
			checkVATRate.setChecked(c.getBool("IsVATRate"));
			checkCalVAT.setChecked(c.getBool("IsCalVAT"));
			checkReadOnlyVAT.setChecked(c.getBool("IsReadOnlyVAT"));
			
			checkFieldBonusQty.setChecked(c.getBool("IsFieldBonusQty"));
			checkExtraValue.setChecked(c.getBool("IsExtraValue"));
			checkExtraRate.setChecked(c.getBool("IsExtraRate"));
			checkDiscValue.setChecked(c.getBool("IsDiscValue"));
			checkDiscRate.setChecked(c.getBool("IsDiscRate"));
			
			checkUseExtraRatio.setChecked(c.getBool("IsUseExtraRatio"));
			checkUseTaxRatio.setChecked(c.getBool("IsUseTaxRatio"));
			checkUseDiscRatio.setChecked(c.getBool("IsUseDiscRatio"));
			checkShowDiscTable.setChecked(c.getBool("IsShowDiscTable"));
			checkShowExtraTable.setChecked(c.getBool("IsShowExtraTable"));
			checkShowDisc.setChecked(c.getBool("IsShowDisc"));
			checkShowTax.setChecked(c.getBool("IsShowTax"));
			checkShowExtra.setChecked(c.getBool("IsShowExtra"));
			// IsShowPayFirst feeds the cash checkbox, and IsShowPayFirstBank feeds the bank one.
			checkShowPayFirstCash.setChecked(c.getBool("IsShowPayFirst"));
			checkShowPayFirstBank.setChecked(c.getBool("IsShowPayFirstBank"));
			checkShowEditor.setChecked(c.getBool("IsShowEditor"));
			
			checkChangePrice.setChecked(c.getBool("IsChangePrice"));
			
			checkBarcode.setChecked(c.getBool("IsBarcode"));
			checkAddress.setChecked(c.getBool("IsAddress"));
			checkNotes.setChecked(c.getBool("IsNotes"));
		}catch(Exception e){
			Global.addError("Acc171", e);
		}
	}
	@Override
	public int addAndModifiedRowFiled(ArbDbStatement stmt, int i) {
		try {
			// The six GUID binds, the eleven spinner indexes, the three prices, PrintInfo and
			// InternalVatGUID take positions i+1 to i+22 in setStartFields order.
			stmt.bindGuid(++i, editDefCustGUID.getGUID());
			stmt.bindGuid(++i, editBillsPatterns.getGUID());
			stmt.bindGuid(++i, editStores.getGUID());
			stmt.bindGuid(++i, editGroupsDef.getGUID());
			stmt.bindGuid(++i, editPrinters.getGUID());
			stmt.bindGuid(++i, spinnerCurrency.getGUID());
			stmt.bindInt(++i, spinnerPosType.getIndex());
			stmt.bindInt(++i, spinnerPosTypeMerge.getIndex());
			stmt.bindInt(++i, spinnerPayType.getIndex());
			stmt.bindInt(++i, spinnerPayCust.getIndex());
			stmt.bindInt(++i, spinnerTypeBill.getIndex());
			stmt.bindInt(++i, spinnerTypeBillHost.getIndex());
			stmt.bindInt(++i, spinnerState.getIndex());
			stmt.bindInt(++i, spinnerDefPrice0.getIndex());
			stmt.bindInt(++i, spinnerDefPrice1.getIndex());
			stmt.bindInt(++i, spinnerDefPrice2.getIndex());
			stmt.bindInt(++i, spinnerDefPrice3.getIndex());
			// getDouble reads the price boxes that setPrice filled, so DefExtra, DefDisc and
			// DefTax round-trip through the same widgets.
			stmt.bindDouble(++i, editDefExtra.getDouble());
			stmt.bindDouble(++i, editDefDisc.getDouble());
			stmt.bindDouble(++i, editDefTax.getDouble());
			stmt.bindStr(++i, editPrintInfo.getStr());
			stmt.bindGuid(++i, editInternalVatGUID.getGUID());
			
			// The 57 boolean binds start here, at position i+23, and follow the flag order of
			// setStartFields exactly. Moving one line shifts every later column.
			stmt.bindBool(++i, checkTableUsed.isChecked());
			stmt.bindBool(++i, checkShowNumberRegester.isChecked());
			stmt.bindBool(++i, checkMandatoryNumberRegester.isChecked());
			stmt.bindBool(++i, checkAllowRepeatNumberRegester.isChecked());
			stmt.bindBool(++i, checkValidationNumberRegester.isChecked());
			stmt.bindBool(++i, checkPrintOrdersAuto.isChecked());
			stmt.bindBool(++i, checkUseQuickPrice.isChecked());
			stmt.bindBool(++i, checkShowUserOnlyBills.isChecked());
			// checkShowHangingBills writes IsShowHoldBills, and the next two write
			// IsShowCloseBills and IsShowDeleteBills.
			stmt.bindBool(++i, checkShowHangingBills.isChecked());
			stmt.bindBool(++i, checkShowClosedBills.isChecked());
			stmt.bindBool(++i, checkShowDeletedBills.isChecked());
			stmt.bindBool(++i, checkCloseAfterPrint.isChecked());
			stmt.bindBool(++i, checkShowPrint.isChecked());
			stmt.bindBool(++i, checkShowGroupMaster.isChecked());
			stmt.bindBool(++i, checkTable.isChecked());
			stmt.bindBool(++i, checkShowTable.isChecked());
			stmt.bindBool(++i, checkShowHost.isChecked());
			stmt.bindBool(++i, checkShowType.isChecked());
			stmt.bindBool(++i, checkShowPayType.isChecked());
			stmt.bindBool(++i, checkShowDelivery.isChecked());
			stmt.bindBool(++i, checkShowSearch.isChecked());
			stmt.bindBool(++i, checkShowBarcode.isChecked());
			stmt.bindBool(++i, checkShowOrder.isChecked());
			stmt.bindBool(++i, checkShowDate.isChecked());
			stmt.bindBool(++i, checkShowLocation.isChecked());
			stmt.bindBool(++i, checkShowState.isChecked());
			stmt.bindBool(++i, checkShowGift.isChecked());
			stmt.bindBool(++i, checkAllowCancel.isChecked());
			stmt.bindBool(++i, checkDeleteFinal.isChecked());
			stmt.bindBool(++i, checkButDelivery.isChecked());
			stmt.bindBool(++i, checkNewAfterOrder.isChecked());
			stmt.bindBool(++i, checkShowMerge.isChecked());
			stmt.bindBool(++i, checkUnity.isChecked());
			
			stmt.bindBool(++i, checkVAT.isChecked());
			stmt.bindBool(++i, checkVATRate.isChecked());
			stmt.bindBool(++i, checkCalVAT.isChecked());
			stmt.bindBool(++i, checkReadOnlyVAT.isChecked());
			
			stmt.bindBool(++i, checkFieldBonusQty.isChecked());
			stmt.bindBool(++i, checkExtraValue.isChecked());
			stmt.bindBool(++i, checkExtraRate.isChecked());
			stmt.bindBool(++i, checkDiscValue.isChecked());
			stmt.bindBool(++i, checkDiscRate.isChecked());
			
			stmt.bindBool(++i, checkUseExtraRatio.isChecked());
			stmt.bindBool(++i, checkUseTaxRatio.isChecked());
			stmt.bindBool(++i, checkUseDiscRatio.isChecked());
			stmt.bindBool(++i, checkShowDiscTable.isChecked());
			stmt.bindBool(++i, checkShowExtraTable.isChecked());
			stmt.bindBool(++i, checkShowDisc.isChecked());
			stmt.bindBool(++i, checkShowTax.isChecked());
			stmt.bindBool(++i, checkShowExtra.isChecked());
			// checkShowPayFirstCash writes IsShowPayFirst.
			stmt.bindBool(++i, checkShowPayFirstCash.isChecked());
			stmt.bindBool(++i, checkShowPayFirstBank.isChecked());
			stmt.bindBool(++i, checkShowEditor.isChecked());
			
			stmt.bindBool(++i, checkChangePrice.isChecked());
			stmt.bindBool(++i, checkBarcode.isChecked());
			stmt.bindBool(++i, checkAddress.isChecked());
			stmt.bindBool(++i, checkNotes.isChecked());

		} catch (Exception e) {
			Global.addError("Acc174", e);
		}
		// The caller gets the index of the last bound parameter and can continue binding after it.
		return i;
	}

	@Override
	public boolean isCheckBeforeAddModified() {
		if(!super.isCheckBeforeAddModified())
			return false;
		
		// An all-zero GUID from the bill pattern picker fails with meg_check_bill. The store is
		// not checked in that case.
		if(editBillsPatterns.getGUID().equals("00000000-0000-0000-0000-000000000000")){
			Global.showMes(R.string.meg_check_bill);
			return false;
		}
		// The store is checked the same way only after the bill pattern passes, and fails with
		// meg_check_store.
		if(editStores.getGUID().equals("00000000-0000-0000-0000-000000000000")){
			Global.showMes(R.string.meg_check_store);
			return false;
		}
		
		return true;
	}

	@Override
	public void getRecord(String guid) {
		super.getRecord(guid);
		
		// The currency can only be changed while no POS uses this pattern
		final boolean isEnable = guid.equals("00000000-0000-0000-0000-000000000000") || Global.con().getCount("Pos", "PosPatternsGUID = " + Conv.quotedGuid(guid)) == 0;
		// The count runs on the calling thread, and only the setEnabled call is handed to
		// runOnUiThread. That call runs at once when already on the UI thread and is posted
		// otherwise.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					spinnerCurrency.setEnabled(isEnable);
				} catch (Exception e) {
					// A failure while toggling the spinner is logged through ArbDbGlobal under
					// DB189 rather than Global.
					ArbDbGlobal.addError("DB189", e);
				}
			}
		});
	}
	
}
