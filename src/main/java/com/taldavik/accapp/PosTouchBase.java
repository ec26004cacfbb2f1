/*
 * Runs a touch-screen point-of-sale bill editor as an Android activity built on POS. onCreate
 * picks a layout from the POS pattern, and startSetting finds and wires every widget. A group list
 * fills from reloadGroups; choosing a group, changing the bill type or changing the customer price
 * field reloads the materials grid through reloadMats. Saving goes addRow/modifiedRow → saveBill,
 * while printing, order sending, cash-drawer closing and table merging run on worker threads
 * inside a database transaction and post widget updates back with runOnUiThread. Flags shared
 * between listeners and threads (isChangeCustomers, isChangeTable, isRunPrintOrder,
 * isSavePrintOrder, isRunReloadMats) keep these paths from re-entering or overlapping.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.PaymentSpinner;
import com.taldavik.acclib.PosNotesAdapter;
import com.taldavik.acclib.StateBillSpinner;
import com.taldavik.acclib.TablesEdit;
import com.taldavik.acclib.TypeBillSpinner;
import com.taldavik.acclib.UsersEdit;
import com.taldavik.acclib.WaitersEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbAdapter;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbEditButton;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbLocation;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbSearchTable;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbClass;
import com.dalvevex.arbstandard.ArbConvert;

public class PosTouchBase extends POS 
{
	private PaymentSpinner spinnerPayment;
    public TypeBillSpinner spinnerTypeBill;
    private CalendarEdit editDate;
    private CalendarEdit editDeliveryDate;
    private StateBillSpinner spinnerState;
    public TablesEdit editTables;
    public CustomersEdit editCustomers;
    private WaitersEdit editHosts;
    private TextView textDate;
    private TextView textNumber;
    private TextView textNumberDay;
    private TextView textAddressCust;
    public GroupsAdapter adapterGroups;
    private MaterialsAdapter adapterMaterials;
    /**
     * Set only by setDisableMenu; while true, a tap on the menu image finishes the activity
     * instead of opening the menu.
     */
    public boolean isDisableMenu = false;
    /**
     * These three values are copied from Setting when the activity object is created, so later
     * changes to Setting do not affect an open screen; groupCount goes to GroupsAdapter,
     * materialCount to MaterialsAdapter, and isShowGroupsOneScreen decides whether groups and
     * materials share one pane that showStateBox switches.
     */
    public int groupCount = Setting.groupCountPos; 
    public int materialCount = Setting.materialCountPos;
    public boolean isShowGroupsOneScreen = Setting.isShowGroupsOneScreenPos;
    /**
     * Re-entrancy guard for customer changes: while it is true, changeCustomers still applies the
     * address text and price field but skips the default-payment and address-dialog step. Callers
     * set it around their own programmatic customer selection.
     */
    private boolean isChangeCustomers = false;
	private Dialog dialogsCustomerAdd;
	private ImageView imagePosDelete;
	/**
	 * Tag values that reloadNoteRest attaches to the detail-area buttons; details_click compares a
	 * view's tag against them to choose the action, so each value must stay distinct.
	 */
	private final int posAddID	     = 0;
	private final int posMinusID     = 1;
	private final int posNotesID     = 2;
	private final int posDeleteID    = 3;
	private final int posOpenDrawerID = 4;
	private final int posGiftID       = 5;
	private final int posUpID         = 6;
	private final int posDownID       = 7;
	private final int posMergeID       = 8;
	private final int posLocationID       = 9;
	private final int posDeliveryID       = 10;
	private final int posSearchID       = 11;
	private final int posAddressID       = 12;
	private final int posSyncID       = 13;
	/**
	 * Display style of this POS pattern; 0 selects the quick layouts in onCreate unless isMenuPos
	 * is set, and changeStylePos switches the stored style between 2 and 0.
	 */
	public int posType;
	/**
	 * Set by checkTable just before it opens the table search; the table editor's onSetGuid
	 * callback consumes it and prints orders for the picked table instead of running changeTable.
	 */
	public boolean isSendOrder = false;
	/**
	 * When true, checkTable never demands a table.
	 */
	public boolean isDeliveryMain = false;
	/**
	 * Selects the narrower scroll range of setViewRestBill in Waiter1 and Delivery modes: 0 to 2
	 * when true, 0 to 1 when false.
	 */
	public boolean isWaiterPaymentMain = false;
	private Dialog dialogPassword;
	/**
	 * Only filled in Catalogue mode; reloadMats2 hands it to the materials adapter when isMenuPos
	 * is set.
	 */
	private String currencyCode = "";
	/**
	 * True while a clickOrders worker runs; clickPrintPos2's worker polls it and waits before
	 * saving, so an order print and a bill print never save at the same time.
	 */
	private boolean isRunPrintOrder = false;
	/**
	 * Set after clickOrders has saved the bill; the next print or cash-drawer close then skips its
	 * own save and clears the flag. setChangeCard(true) and getRecordHistory also clear it, so any
	 * further edit forces a fresh save.
	 */
	private boolean isSavePrintOrder = false;

	// Guards against recursive total recalculation while the total fields are updated
	private boolean isChangeTotal = false;
	/**
	 * Attached in startSetting to the discount, extra, tax and first-payment fields. reloadTotal
	 * can itself write into fields that carry this watcher, and the isChangeTotal flag turns those
	 * nested notifications into no-ops instead of a recursive loop.
	 */
	private final TextWatcher editorChange = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s) 
		{
			if (isChangeTotal)
				return;
			
			isChangeTotal = true;
			// The finally block clears the flag even when reloadTotal throws, otherwise every
			// later edit would be ignored.
			try
			{
				reloadTotal();
			}
			finally
			{
				isChangeTotal = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

		try
		{
			// Reads the pattern GUID from the intent extras; a missing extras bundle throws
			// NullPointerException, which the catch below logs, skipping the rest of the layout
			// choice.
			posPatternsGUID = getIntent().getExtras().getString("PatternsGUID");
			this.posType = Setting.getStylePos(this.posPatternsGUID);
			// The bill and order print models are stored under separate keys, the order one
			// prefixed with "order_", so both can be set per pattern.
			modelPrintBill = Setting.getModelPrint(this.posPatternsGUID, 0);
			modelPrintOrder = Setting.getModelPrint("order_" + this.posPatternsGUID, 0);
		    // -1 means Setting holds no style for this pattern, so the Type column of the
		    // PosPatterns row is used, defaulting to 0 when the row is absent.
		    if (posType == -1)
		    {
		    	String sql = " select Type from PosPatterns ";
		    	sql += " where GUID = '" + sqlText(posPatternsGUID) + "' ";
		    	this.posType = Global.conSync().getIntSQL(sql, "Type", 0);
		    }
			// Quick layouts are used only for style 0 outside menu POS; landscape pairs them with
			// the restaurant detail row, portrait with the sales detail row.
			if ((this.posType == 0) && !this.isMenuPos) 
			{
				if (this.getOrientation() == ArbDbStyleActivity.OrientationScreen.LANDSCAPE)
				{
					setContentView(R.layout.pos_quick_landscape);
					detailsBoxID = R.layout.box_details_rest;
				}
				else
				{
					setContentView(R.layout.pos_quick_portrait);
					detailsBoxID = R.layout.box_details_sales;
				}
				
				this.reloadSettingPos();
			}
			else
			{
				isTouchPos = true;
		    	if (Setting.isShowImagePOS)
		    	{
		    		// The big tile row is used only when the groups grid has 2 columns, groups and
		    		// materials share one screen and this is a menu POS; without images a
		    		// text-only row is used.
		    		if ((groupCount == 2) && isShowGroupsOneScreen && isMenuPos)
		    			rowBoxID = R.layout.arb_db_row_touch_big;
		    		else	
		    			rowBoxID = R.layout.arb_db_row_touch;
		    	}
		    	else	
		    		rowBoxID = R.layout.arb_db_row_touch_notimage;
		    	
		    	detailsBoxID = R.layout.box_details_touch;
				
				// The landscape touch layout is also used in portrait whenever auto-rotate is off;
				// otherwise portrait picks the restaurant or the sales variant.
				if ((this.getOrientation() == ArbDbStyleActivity.OrientationScreen.LANDSCAPE) || !Setting.isAutoRotate) 
				{
					setContentView(R.layout.pos_touch_landscape);
				}
				else
				{
					if (Setting.isPosRestaurant())
						setContentView(R.layout.pos_touch_rest_portrait);
					else
						setContentView(R.layout.pos_touch_sale_portrait);
				}
				
				this.reloadSettingPos();
				
		    	// The plus and minus quantity buttons are hidden in touch mode even though
		    	// reloadNoteRest still gives them listeners.
		    	findViewById(R.id.layoutPosAdd).setVisibility(View.GONE);
		    	findViewById(R.id.layoutPosMinus).setVisibility(View.GONE);
		    	if (Setting.isUsePosRequestsOnly)
		    		this.editDate.setReadOnly();
			}
			
			// Set for both layout branches, after the try so a caught NullPointerException skips
			// it.
			isBacodeGrid = true;
		}
		catch (NullPointerException ex)
		{
			Global.addError("Acc950", ex);
		}
		
		// Sits outside the try, so barcode focus starts even when reading the intent failed.
		this.setFocusBarcodeStart();
    }
    
    /**
     * May be called from any thread: the icon swap and the flag update are posted to the UI
     * thread. startSetting calls it when the activity was opened for a given table.
     */
    public void setDisableMenu()
    {
    	if (this.isDisableMenu)
    		return;

		this.runOnUiThread(new Runnable() 
		{
			@Override
       		public void run() 
			{
       			try 
       			{
        			((ImageView) findViewById(R.id.imageMenu)).setImageResource(R.drawable.arb_db_cancel);
        			isDisableMenu = true;
       			}
       			catch (Exception ex) 
       			{
       				Global.addError("Acc951", ex);
       			}
			}
		});    	
    }
    
	@Override
	public void startSetting() 
	{
		try
		{
			// Configures the base editor for the Pos table, with Number as the code field and Date
			// as both display-name fields; openPower then loads posPatterns, which every later
			// step reads.
			isEditRow = true;
			isSearchButton = true;
			codeField = "Number";
			nameField = "Date";
			latinNameField = "Date";
			tableName = "Pos";
			
			this.openPower(posPatternsGUID, true, false);
			
			// Delivery mode forces the table option off, which hides the tables layout a few steps
			// below.
			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery)
				this.posPatterns.isShowTable = false;
			
		    editDate = (CalendarEdit) findViewById(R.id.editDate);
		    editDate.execute(this);
		    textDate = (TextView) findViewById(R.id.textDate);
		    textDate.setText(this.getLang(R.string.acc_date) + ": " + Global.getTimeNowShort());
		    editDeliveryDate = (CalendarEdit) findViewById(R.id.editDeliveryDate);
		    editDeliveryDate.execute(this);
		    spinnerPayment = (PaymentSpinner) findViewById(R.id.spinnerPayment);
		    spinnerPayment.execute(this, false, posPatterns.isCardPayment);
		    spinnerTypeBill = (TypeBillSpinner) findViewById(R.id.spinnerTypeBill);
		    spinnerTypeBill.execute(this, false);
		    editTables = (TablesEdit) findViewById(R.id.editTables);
		    editTables.holdField1 = "IsMaterialOpen";
		    editTables.execute(this);
		    textAddressCust = (TextView) findViewById(R.id.textAddressCust);
		    textAddressCust.setText("");
		    // Each pattern flag hides its section when off; tables, hosts and order printing are
		    // additionally hidden outside restaurant mode.
		    if (!this.posPatterns.isShowTable || !Setting.isPosRestaurant())
		    	findViewById(R.id.layoutTables).setVisibility(View.GONE);
		    if (!this.posPatterns.isShowHost || !Setting.isPosRestaurant())
		    	findViewById(R.id.layoutHosts).setVisibility(View.GONE);
		    if (!this.posPatterns.isShowType)
		    	findViewById(R.id.layoutTypeBill).setVisibility(View.GONE);
		    if (!this.posPatterns.isShowDate)
		    	findViewById(R.id.layoutDate).setVisibility(View.GONE);
		    if (!this.posPatterns.isShowDateDelivery)
		    	findViewById(R.id.layoutDeliveryDate).setVisibility(View.GONE);
		    if (!this.posPatterns.isShowOrder || !Setting.isPosRestaurant())
		    	findViewById(R.id.layoutPrintOrders).setVisibility(View.GONE);
		    if (!this.posPatterns.isShowState)
		    	findViewById(R.id.layoutDetailsNotes).setVisibility(View.GONE);
		    if (!this.posPatterns.isShowPayType)
		    	findViewById(R.id.layoutPayType).setVisibility(View.GONE);
		    
		    // Admin1 mode hides the totals, the right-hand pane and the notes area regardless of
		    // the pattern.
		    if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1)
		    {
		    	findViewById(R.id.layoutTotalPos).setVisibility(View.GONE);
		    	findViewById(R.id.layoutRightPos).setVisibility(View.GONE);
		    	findViewById(R.id.layoutDetailsNotes).setVisibility(View.GONE);
		    }
		    
		    // The guard stays up while the customer editor is configured and its listener
		    // attached, and is dropped only when wiring is complete.
		    this.isChangeCustomers = true;
			editCustomers = (CustomersEdit) findViewById(R.id.editCustomers);
			if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Catalogue)
				editCustomers.textViewID = (TextView) findViewById(R.id.textCustomers);	
			// The customer search carries three extra columns: hold1 (DefPrice) is read by
			// changeCustomers as a price index, and hold2/hold3 are the two addresses that
			// setAddressCustomerText picks between by addressID.
			editCustomers.holdField1 = "DefPrice";
			editCustomers.holdField2 = "Address";
			editCustomers.holdField3 = "Address2";
			editCustomers.isBarcodeSearch = Setting.isUseBarcodeCard;
			editCustomers.isPOS = true;
			editCustomers.isAutoBox = true;
			editCustomers.execute(this);
	    	editCustomers.addWherePos();
	    	
			editEditor = (UsersEdit) findViewById(R.id.editEditor);
			editEditor.execute(this);

			editNumberRegester = (ArbDbEditButton) findViewById(R.id.editNumberRegester);
			editNumberRegester.setOnClickButton(new ArbDbEditButton.OnClickButton() 
			{
				@Override
				public void onClickButton() 
				{
					// Passes the registry number typed so far together with the currently selected
					// customer.
					clickNumberRegester(editNumberRegester.getStr(), editCustomers.getGUID());
				}
			});
	    	
			editCustomers.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid ()
			{
				@Override
				public void onSetGuid(ArbDbClass.DBRow row, String where) 
				{
					// Every customer selection goes through changeCustomers, which updates prices,
					// payment and address.
					changeCustomers(row.guid);
				}
			});  	
			
			isChangeCustomers = false;			
			
			// Hosts
			editHosts = (WaitersEdit) findViewById(R.id.editHosts);
			editHosts.isAutoBox = true;
			editHosts.execute(this);
		    textNumber = (TextView) findViewById(R.id.textNumber);
		    textNumberDay = (TextView) findViewById(R.id.textNumberDay);
		    if (!Setting.isShowBillNumber)
		    	textNumber.setVisibility(View.GONE);
		    
		    this.reloadStartInputTotal();
		    
		    spinnerState = (StateBillSpinner) findViewById(R.id.spinnerState);
		    spinnerState.execute(this, false);
		    TextView textGroups = (TextView) findViewById(R.id.textGroups);
			// The tags tell card_click which card screen to open: 0 for groups, 1 for materials.
			textGroups.setTag(0);
		    textGroups.setOnClickListener(new card_click());
			TextView textMats = (TextView) findViewById(R.id.textMats);
			textMats.setTag(1);
		    textMats.setOnClickListener(new card_click());
		    
		    this.reloadNoteRest();
		    
		    this.imagePosDelete = (ImageView)findViewById(R.id.imagePosDelete);
		    // A new screen starts with the delete-order toggle off.
		    this.setStateDeleteOrder(false);
		    	    
		    ArbDbButton butGroups = (ArbDbButton) findViewById(R.id.butGroups);
		    butGroups.setImage(this, R.drawable.but_groups);
		    butGroups.setOnClickListener(new groups_clicker());
		    
	    	ArbDbButton butPrint = (ArbDbButton) findViewById(R.id.butPrint);
	    	butPrint.setImage(this, R.drawable.but_print);
	    	butPrint.setOnClickListener(new print_clicker());
	    	// A long press on either print button prints with the latin variant through the base
	    	// class listener.
	    	butPrint.setOnLongClickListener(new POS.print_latin_clicker());
	    	
	    	ArbDbButton butPrintWaiter = (ArbDbButton) findViewById(R.id.butPrintWaiter);
	    	butPrintWaiter.setImage(this, R.drawable.but_print);
	    	butPrintWaiter.setOnClickListener(new print_clicker());
	    	butPrintWaiter.setOnLongClickListener(new POS.print_latin_clicker());
	    	
	    	// Kept in a field because the table callback and the password dialog start order
	    	// printing with this button as the view.
	    	butPrintOrders = (ArbDbButton) findViewById(R.id.butPrintOrders);
	    	butPrintOrders.setOnClickListener(new print_orders_clicker());
    		butPrintOrders.setOnLongClickListener(new order_latin_clicker());
    		
	    	ArbDbButton butSave = (ArbDbButton) findViewById(R.id.butSave);
	    	butSave.setImage(this, R.drawable.but_save);
    		butSave.setOnClickListener(new save_clicker());
    		// A long press on save saves and marks unsent items as printed without printing (see
    		// save_order_clicker).
    		butSave.setOnLongClickListener(new save_order_clicker());
	    	
	    	this.reloadSettingInputTotal();
	    	
		    if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue)
		    {
		    	findViewById(R.id.layoutPrint).setVisibility(View.GONE);
		    	findViewById(R.id.layoutViewBill03).setVisibility(View.GONE);
		    	findViewById(R.id.layoutViewBill02).setVisibility(View.GONE);
		    	findViewById(R.id.layoutViewBill01).setVisibility(View.GONE);
		    	findViewById(R.id.layoutViewBillArrow).setVisibility(View.GONE);
		    }
		    
	    	if (this.posPatterns.isShowPrint)
	    	{
	    		final LinearLayout layoutPrintTitle = (LinearLayout)findViewById(R.id.layoutPrintTitle); 
	    		layoutPrintTitle.setVisibility(View.VISIBLE);
	    		layoutPrintTitle.setOnClickListener(new print_title_click());
	    	}
	    	
	    	if (this.posPatterns.isShowNumberRegester && Global.isApplication1())
				findViewById(R.id.layoutNumberRegester).setVisibility(View.VISIBLE);
	    	
		    // Bill
		    setViewRestBill(0);
		    
		    // The base class setup runs only after every widget above has been found, then groups
		    // are loaded.
		    super.startSetting();
	    	
   			reloadGroups();
   			
   			// Each optional column of the detail rows is hidden when its pattern flag is off.
   			if (!this.posPatterns.isFieldUnity)
   				findViewById(R.id.layoutUnityAdapter).setVisibility(View.GONE);
   			if (!this.posPatterns.isFieldBarcode)
   				findViewById(R.id.layoutBarcodeAdapter).setVisibility(View.GONE);
   			if (!this.posPatterns.isFieldNotes)
   				findViewById(R.id.layoutNotesAdapter).setVisibility(View.GONE);
   			if (!this.posPatterns.isFieldVAT)
   				findViewById(R.id.layoutVATAdapter).setVisibility(View.GONE);
   			if (!this.posPatterns.isFieldVATCelsius)
   				findViewById(R.id.layoutVATCelsiusAdapter).setVisibility(View.GONE);
   			if (!this.posPatterns.isFieldDisc)
   				findViewById(R.id.layoutDiscAdapter).setVisibility(View.GONE);
   			if (!this.posPatterns.isFieldDiscCelsius)
   				findViewById(R.id.layoutDiscCelsiusAdapter).setVisibility(View.GONE);
   			if (!this.posPatterns.isFieldExtra)
   				findViewById(R.id.layoutExtraAdapter).setVisibility(View.GONE);
   			if (!this.posPatterns.isFieldExtraCelsius)
   				findViewById(R.id.layoutExtraCelsiusAdapter).setVisibility(View.GONE);
   			if (!this.posPatterns.isFieldBonusQty)
   				findViewById(R.id.layoutBonusQtyAdapter).setVisibility(View.GONE);	
   			if (this.posPatterns.isShowEditor && (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account))
   				findViewById(R.id.layoutEditor).setVisibility(View.VISIBLE);	
   			
   			// The disc-table and extra-table fields get their own watchers from the base class;
   			// the others share editorChange.
   			editDiscount.addTextChangedListener(editorChange);
    		editExtra.addTextChangedListener(editorChange);
    		editTax.addTextChangedListener(editorChange);
    		editFirstPaymentCash.addTextChangedListener(editorChange);
    		editFirstPaymentBank.addTextChangedListener(editorChange);
    		editDiscTable.addTextChangedListener(editorChangeDiscTable);
    		editExtraTable.addTextChangedListener(editorChangeExtraTable);

    		editTables.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid ()
			{
				@Override
				public void onSetGuid(ArbDbClass.DBRow row, String where) 
				{
					// A pending order send wins over the normal table change; the flag is cleared
					// first so the next table pick behaves normally, and orders print only for a
					// real table GUID, not the all-zero one.
					if (isSendOrder)
					{
						isSendOrder = false;
						if (!row.guid.equals("00000000-0000-0000-0000-000000000000"))
							clickOrders(butPrintOrders, false, Setting.isPrintPreview, false);
					}
					else
						changeTable(row.guid, ArbConvert.StrToBool(row.hold1));
				}
			});
			
    		// Loads the detail rows, the current row GUID and enables card-change tracking before
    		// the first view state is set.
    		this.reloadDetails(true);
    		this.getRowGuid();
    		this.startChangeCard();
	    		
    		this.setGroupsView();
    		this.setDetailsPosView();
   			// The screen opens on the groups pane.
   			this.showMatsState(false);
   			
   			spinnerPayment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
   			{
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
				{
					changePayment();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) { }
   			});
   			
   			// Changing the bill type reloads materials because getPriceField and
   			// getPriceIndexField choose the price column from the type index.
   			spinnerTypeBill.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
   			{
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
				{
					changeTypeBill();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) { }
   			});
   			
   			this.startSettingBarcode();
   			
		    if (!Setting.isFieldCustomerPos)
		    	findViewById(R.id.layoutCustomers).setVisibility(View.GONE);
		    
		    // In Catalogue mode the default currency code is stored with a leading space for
		    // display; it is cleared when the trimmed code is "1".
		    if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue)
		    {
		    	currencyCode = " " + Global.infoDB.CurrencyDefCode; 
		    	if (currencyCode.trim().equals("1"))
		    		currencyCode = "";
		    }
		    
		    final ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);	
		    imageMenu.setImageResource(R.drawable.arb_db_menu);
    		imageMenu.setOnClickListener(new menu_click());
    		imageMenu.setOnLongClickListener(new menu_long_click());

		    // SmartPos mode hides order printing and several bill rows, and keeps the scroll
		    // arrow's space with INVISIBLE.
		    if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos)
		    {
		    	findViewById(R.id.layoutPrintOrders).setVisibility(View.GONE);
		    	findViewById(R.id.layoutViewBill04).setVisibility(View.GONE);
		    	findViewById(R.id.layoutViewBill03).setVisibility(View.GONE);
		    	findViewById(R.id.layoutViewBill01).setVisibility(View.GONE);
		    	findViewById(R.id.layoutViewBill00).setVisibility(View.GONE);
		    	findViewById(R.id.layoutViewBillArrow).setVisibility(View.INVISIBLE);
		    }
		    
			// Disable Save
			if (this.PowerSave() == ArbDbClass.TypeFieldUser.Block)
			{
				findViewById(R.id.layoutSave).setVisibility(View.GONE);				
				findViewById(R.id.layoutPrintOrders).setVisibility(View.GONE);				
			}
			
		} catch (Exception e)
		{
			Global.addError("Acc953", e);
		}

		// A separate try so a missing extras bundle or TableGUID is silently ignored; a non-empty,
		// non-all-zero table GUID is selected in the table editor and the menu is switched to
		// close-only.
		try
		{
			String guid = getIntent().getExtras().getString("TableGUID");
			if ((guid != null) && !guid.equals("") && !guid.equals("00000000-0000-0000-0000-000000000000"))
			{
				editTables.setGUID(guid);
				this.setDisableMenu();
			}
				
		} catch (Exception e)
		{
		}
	}

	public void reloadGroups()
	{
		try
		{
			// Show Groups
			final ListView listGroups = (ListView) findViewById(R.id.listGroups);
			
			// Lists visible POS groups with Name taken from the language-dependent field and Color
			// as the tile colour.
			String sql = " select GUID, Number, Code, " + Global.getFieldName();
			sql += " as Name, Color as Color";
			sql += " from Groups ";
			
			// Waiter1, Delivery and Catalogue modes further require the group to be visible to
			// waiters.
			String where = " where (IsView = 1) and (IsViewPos = 1) ";
			if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1) ||
				 (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) || 
				 (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue))
				where += " and (IsViewWaiters = 1) ";
			
			// With warehouse hiding on, a group qualifies only when one of its visible materials
			// has a positive combined quantity in the main store's StoresInventory and StoresPos
			// rows; otherwise it qualifies when it has any visible POS material.
			if (Setting.isMatWarehouseHide)
			{
				where += " and GUID in";
				where += " ( select Materials.GroupGUID from Materials ";
				// StoresInventory - цеховой расход
				where += " left join StoresInventory on StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '" + this.getStoreGuidMain() + "') ";
				// Pos - Складской расход
				where += " left join StoresPos on StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '" + this.getStoreGuidMain() + "') ";
				where += " where (IsView = 1) and (IsViewPos = 1) ";
				where += " and (Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) > 0)) ";
			}
			else
			{
				where += " and GUID in (select GroupGUID from Materials where (IsView = 1) and (IsViewPos = 1)) ";
			}
			
			// The pattern's default group takes precedence and restricts the list to that group's
			// parent list; otherwise the global default group either excludes its parent list
			// (isNotShowGroups) or restricts to it.
			if (!Setting.groupsPosDef.equals("00000000-0000-0000-0000-000000000000") || !this.posPatterns.defGroupGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				if (!this.posPatterns.defGroupGUID.equals("00000000-0000-0000-0000-000000000000"))
					where += " and (GUID in (" + Global.getParentGroup(this.posPatterns.defGroupGUID) + "))"; 
				else if (Setting.isNotShowGroups)
					where += " and (GUID not in (" + Global.getParentGroup(Setting.groupsPosDef) + "))"; 
				else
					where += " and (GUID in (" + Global.getParentGroup(Setting.groupsPosDef) + "))";
			}
			
			sql += where;
			
			// Non-admin users limited to their own account area are further restricted to their
			// customised group's parent list.
			if (User.customize.isShowAccountOnly && 
				!User.isAdmin && 
				!User.customize.groupGUID.equals("00000000-0000-0000-0000-000000000000"))
				sql += " and (GUID in (" + Global.getParentGroup(User.customize.groupGUID) + "))";
			
			sql += " order by Ord, " + Global.getFieldName();
			
			// A new adapter is built on each call, so any selection held by the previous one is
			// lost.
			adapterGroups = new GroupsAdapter();
			adapterGroups.groupCount = groupCount;
			adapterGroups.execute(this, this, null, Global.con(), sql, false,
					  			 Const.defPath(), "Name", rowBoxID, Setting.isShowImagePOS);
			listGroups.setAdapter(adapterGroups);
			
			if (!this.isShowGroupsOneScreen)
				adapterGroups.setBox(0);
				
			// With no groups, both lists are replaced by their text placeholders, which card_click
			// turns into links to the card screens.
			if (adapterGroups.rowCount == 0)
			{
				listGroups.setVisibility(View.GONE);
				findViewById(R.id.textGroups).setVisibility(View.VISIBLE);
				findViewById(R.id.listMats).setVisibility(View.GONE);
				findViewById(R.id.textMats).setVisibility(View.VISIBLE);
			}
			else
			{
				listGroups.setVisibility(View.VISIBLE);
				findViewById(R.id.textGroups).setVisibility(View.GONE);
			}
			
			// When exactly one group exists in total, the groups pane is hidden.
			if (adapterGroups.rowCountFull == 1)
				findViewById(R.id.layoutGroupsView).setVisibility(View.GONE);
			else
				findViewById(R.id.layoutGroupsView).setVisibility(View.VISIBLE);
			
	    } catch (Exception e)
		{
			Global.addError("Acc054", e);
		}		
	}
	
	/**
	 * Reloads materials for the selected group so prices follow the current bill type or customer
	 * price field; nothing happens before the groups adapter exists.
	 */
	private void changeTypeBill()
	{
    	try
    	{
    		if (adapterGroups != null)
			    reloadMats(adapterGroups.getGUID());
 			
    	} catch (Exception ex)
    	{
			Global.addError("Acc520", ex);
    	}
	}
	
	/**
	 * Looks up the customer stored at the device position: first an exact latitude/longitude
	 * match, then the first customer inside a box of 0.00001 on each side. For lat 10.5 and lon
	 * 20.25 the box is 10.49999–10.50001 by 20.24999–20.25001. Either hit selects the customer;
	 * otherwise, or when no position is available, a not-found message is shown.
	 */
	private void clickLocation()
	{
    	try
    	{
            ArbDbLocation locationCust = new ArbDbLocation();
            ArbClass.ArbTLocation location = locationCust.getLocation(this);
        	if (location != null)
        	{
        		String sql;
        		if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
        			sql = " Select   top 1 ";
        		else
        			sql = " Select  ";
        		
        		sql += " GUID from Customers ";
                sql += " where Latitude = '" + Double.toString(location.lat) + "' ";
                sql += " and Longitude = '" + Double.toString(location.lon) + "' ";
                
                String guid = Global.con().getValueSQL(sql, "GUID", "00000000-0000-0000-0000-000000000000");
                if (!guid.equals("00000000-0000-0000-0000-000000000000"))
                	editCustomers.setGUID(guid);
                else
                {
                	double d = 0.00001;
                	double lat1 = location.lat - d;
                	double lon1 = location.lon - d;
                	double lat2 = location.lat + d;
                	double lon2 = location.lon + d;
                	sql = " Select GUID from Customers ";
                	sql += " where (Latitude > '" + Double.toString(lat1) + "' and Longitude > '" + Double.toString(lon1) + "') ";
                	sql += " and (Latitude < '" + Double.toString(lat2) + "' and Longitude < '" + Double.toString(lon2) + "') ";
                	sql += " order by Latitude, Longitude ";
                	if (Global.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL)
	        			sql += " limit 1 ";                	
                
                	guid = Global.con().getValueSQL(sql, "GUID", "00000000-0000-0000-0000-000000000000");
                	if (!guid.equals("00000000-0000-0000-0000-000000000000"))
                    	editCustomers.setGUID(guid);
                	else
                		Global.showMes(R.string.not_found);
                }
        	}
        	else
        		Global.showMes(R.string.not_found);
    	} catch (Exception ex)
    	{
			Global.addError("Acc982", ex);
    	}			
	}
	
	/**
	 * GUID of the last customer whose address choice was handled automatically, so the address
	 * dialog does not reopen for the same customer; clearRow resets it.
	 */
	private String holdAddressCustomerGUID = "00000000-0000-0000-0000-000000000000";
	
	/**
	 * addressID 1 shows the second address (hold3), any other value the first (hold2). The text
	 * view is made visible when text is present but never hidden here.
	 */
	private void setAddressCustomerText() 
	{
    	try
    	{
    		if (addressID == 1)
    			textAddressCust.setText(this.editCustomers.getHold3());
    		else
    			textAddressCust.setText(this.editCustomers.getHold2());
    		if (!textAddressCust.getText().toString().equals(""))
    			textAddressCust.setVisibility(View.VISIBLE);
    	} catch (Exception ex)
    	{
			Global.addError("Acc523", ex);
    	}		
	}
	
	/**
	 * The address text and price field are applied on every call. hold1 is the customer's
	 * DefPrice: a positive index switches prices to that customer price field, anything else
	 * clears it so the bill type decides.
	 */
	private void changeCustomers(String customerGUID)
	{
    	try
    	{
    		setAddressCustomerText();
    		
			// Price
			int priceIndex = ArbConvert.StrToInt(this.editCustomers.getHold1());
			if (priceIndex > 0)
				setPriceFieldCust(Global.getPriceField(priceIndex), priceIndex);
			else
				setPriceFieldCust("", -1);
			
            // Payment
            if (!isChangeCustomers)
            {
            	isChangeCustomers = true;
            	if (this.posPatterns.defPayType != this.posPatterns.defPayCust)
            	{
            		if (customerGUID.equals(this.posPatterns.defCustGUID))
            			spinnerPayment.setIndex(this.posPatterns.defPayType);
            		else
            			spinnerPayment.setIndex(this.posPatterns.defPayCust);
            	}
            	
            	// Address
            	changeAddressCustomer(customerGUID, true);
            	
            	return;
            }
    	} catch (Exception ex)
    	{
			Global.addError("Acc523", ex);
    	}
    	finally
    	{
    		// The finally block always leaves the guard false, even when the caller had set it
    		// before calling.
    		isChangeCustomers = false;
    	}
	}
	
	/**
	 * Keeps the payment spinner in step with the value the base class applied.
	 */
	@Override
	public void setPaymentRow(int pay) 
	{
		super.setPaymentRow(pay);
		
	    // Payment
	    spinnerPayment.setIndex(pay);
	}
	
	/**
	 * Keeps the type-bill spinner in step with the value the base class applied.
	 */
	@Override
	public void setTypeBillRow(int pay) 
	{
		super.setTypeBillRow(pay);
		
	    spinnerTypeBill.setIndex(pay);
	}
	
	/**
	 * Automatic calls stop when address display is off, for the all-zero GUID, for the pattern's
	 * default customer, or for the customer already handled; manual calls from the address button
	 * always query.
	 */
	private void changeAddressCustomer(String customerGUID, boolean isAutoChange)
	{
    	try
    	{
    		if (isAutoChange)
    		{
            	if (!Setting.isShowAddressCust)
            		return;
            	
            	if (customerGUID.equals("00000000-0000-0000-0000-000000000000"))
            		return;
            	if (customerGUID.equals(this.posPatterns.defCustGUID))
            		return;
            	if (customerGUID.equals(this.holdAddressCustomerGUID))
            		return;
    		}

           	// Recorded before querying, so a customer with a single address is not queried again
           	// automatically.
           	holdAddressCustomerGUID = customerGUID;
	    	
			String sql = " select Address, Address2 from Customers ";
	    	sql += " where GUID = '" + sqlText(customerGUID) + "'";
	    	ArbDbCursor cur = Global.conSync().rawQuery(sql);
	    	cur.moveToFirst();
	    	if (!cur.isAfterLast())
	    	{
	            String address = cur.getStr("Address");
	            String address2 = cur.getStr("Address2");
	            // The dialog is offered only when both addresses are filled and differ; otherwise
	            // only a manual call shows not-found.
	            if (address.equals(address2) || address.equals("") || address2.equals(""))
	            {
	        		if (!isAutoChange)
	        			Global.showMes(R.string.not_found);
	            	return;
	            }
	        		
	            // Проверяем может диалог уже открыт
	            if ((dialogsCustomerAdd != null) && dialogsCustomerAdd.isShowing())
	            	return;
	            
	            dialogsCustomerAdd = new Dialog(this);
	            dialogsCustomerAdd.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            dialogsCustomerAdd.setContentView(R.layout.cust_address);
	            Global.setLayoutLang(dialogsCustomerAdd, R.id.layout_main);
	            Global.setColorLayout(null, dialogsCustomerAdd, R.id.layout_main, true);
	            
	            TextView textTitle = (TextView) dialogsCustomerAdd.findViewById(R.id.textTitle);
	            textTitle.setText(this.getLang(R.string.address));
	            Button butAddress1 = (Button) dialogsCustomerAdd.findViewById(R.id.butAddress1);
	            butAddress1.setText(address);
	            // The tags 0 and 1 become addressID in customeradd_clicker; the button matching
	            // the current addressID gets a fixed highlight colour.
	            butAddress1.setTag(0);
	            butAddress1.setOnClickListener(new customeradd_clicker());
	            Button butAddress2 = (Button) dialogsCustomerAdd.findViewById(R.id.butAddress2);
	            butAddress2.setText(address2);
	            butAddress2.setTag(1);
	            butAddress2.setOnClickListener(new customeradd_clicker());
	            if (addressID == 0)
	            	butAddress1.setBackgroundColor(0xFF009FE3);
	            else
	            	butAddress2.setBackgroundColor(0xFF009FE3);
	            
	            dialogsCustomerAdd.setCanceledOnTouchOutside(true);
	            dialogsCustomerAdd.show();
	    	}
	    	cur.close();
    	} catch (Exception ex)
    	{
			Global.addError("Acc328", ex);
    	}	
	}
	
	/**
	 * A customer price field, when set, always wins. Otherwise the type-bill index picks the
	 * column: 1, 2 or 3 select priceField1–3, and 0 or any other value selects priceField0. For
	 * example a type index of 2 without a customer field yields priceField2; on an exception
	 * priceField0 is returned.
	 */
	@Override
	public String getPriceField()
	{
		try
		{
			if (this.priceFieldCust.equals(""))
			{
				int index = spinnerTypeBill.getIndex();
				if (index == 3)
					return this.posPatterns.priceField3;
				else if (index == 2)
					return this.posPatterns.priceField2;
				else if (index == 1)
					return this.posPatterns.priceField1;
				else
					return this.posPatterns.priceField0;
			}
			
			return this.priceFieldCust;
			
		} catch (Exception ex)
		{
			Global.addError("Acc956", ex);
			return this.posPatterns.priceField0;
		}
	}
	
	/**
	 * Mirrors getPriceField for the numeric index: -1 means no customer price index, so the
	 * type-bill index picks indexPriceField0–3, falling back to indexPriceField0 on an exception.
	 */
	public int getPriceIndexField()
	{
		try
		{
			if (this.priceFieldCustIndex == -1)
			{
				int index = spinnerTypeBill.getIndex();
				if (index == 3)
					return this.posPatterns.indexPriceField3;
				else if (index == 2)
					return this.posPatterns.indexPriceField2;
				else if (index == 1)
					return this.posPatterns.indexPriceField1;
				else
					return this.posPatterns.indexPriceField0;
			}
			else
				return this.priceFieldCustIndex;
			
		} catch (Exception ex)
		{
			Global.addError("Acc956", ex);
			return this.posPatterns.indexPriceField0;
		}
	}
	
	/**
	 * Gives each detail-area button its action tag and the shared details_click listener, then
	 * hides or shows it from the pattern and mode.
	 */
	private void reloadNoteRest()
	{
   		try
   		{
   			LinearLayout layoutUp = (LinearLayout)findViewById(R.id.layoutPosUpView);
   			layoutUp.setTag(this.posUpID);
   			layoutUp.setOnClickListener(new details_click());
   			
   			LinearLayout layoutDown = (LinearLayout)findViewById(R.id.layoutPosDownView);
   			layoutDown.setTag(this.posDownID);
   			layoutDown.setOnClickListener(new details_click());
   			
   			LinearLayout layoutGift = (LinearLayout)findViewById(R.id.layoutPosGift);
   			layoutGift.setTag(this.posGiftID);
   			layoutGift.setOnClickListener(new details_click());
   			if (!this.posPatterns.isShowGift)
   				layoutGift.setVisibility(View.GONE);
   			
   			LinearLayout layoutAdd = (LinearLayout)findViewById(R.id.layoutPosAdd);
   			layoutAdd.setTag(this.posAddID);
   			layoutAdd.setOnClickListener(new details_click());
   			
   	    	LinearLayout layoutMinus = (LinearLayout)findViewById(R.id.layoutPosMinus);
   	    	layoutMinus.setTag(this.posMinusID);
   	    	layoutMinus.setOnClickListener(new details_click());
   	    	
   	    	LinearLayout layoutNotes = (LinearLayout)findViewById(R.id.layoutPosNotes);
   	    	layoutNotes.setTag(this.posNotesID);
   	    	layoutNotes.setOnClickListener(new details_click());
   	    	layoutNotes.setOnLongClickListener(new notes_show_clicker());
   			if (!this.posPatterns.isButPosNotes)
   				layoutNotes.setVisibility(View.GONE);
   	    	
   	    	LinearLayout layoutDelete = (LinearLayout)findViewById(R.id.layoutPosDelete);
   	    	layoutDelete.setTag(this.posDeleteID);
   	    	layoutDelete.setOnClickListener(new details_click());
   	    	if (!this.posPatterns.isAllowCancel)
   	    		layoutDelete.setVisibility(View.GONE);
   	    	
   	    	LinearLayout layoutMerge = (LinearLayout)findViewById(R.id.layoutMerge);
   	    	layoutMerge.setTag(this.posMergeID);
   	    	layoutMerge.setOnClickListener(new details_click());
   	    	if (!Setting.isPosRestaurant() || !this.posPatterns.isShowMerge)
   	    		layoutMerge.setVisibility(View.GONE);

   	    	// The cash drawer button appears only in Account or POS mode and only when drawer
   	    	// display is enabled.
   	    	ImageView imageOpenDrawer = (ImageView)findViewById(R.id.imageOpenDrawer);
   			imageOpenDrawer.setTag(this.posOpenDrawerID);
   			imageOpenDrawer.setOnClickListener(new details_click());
   	    	if (((TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account) && (TypeApp.modeApp != ArbDbTypeApp.ModeApp.POS)) ||
   	    		!Setting.isShowOpenDrawer)
   	    		imageOpenDrawer.setVisibility(View.GONE);
   	    	
   	    	LinearLayout layoutDelivery = (LinearLayout)findViewById(R.id.layoutDelivery);
   	    	layoutDelivery.setTag(this.posDeliveryID);
   	    	layoutDelivery.setOnClickListener(new details_click());
   	    	if (!this.posPatterns.isButDelivery)
   	    		layoutDelivery.setVisibility(View.GONE);
   	    	
   	    	LinearLayout layoutSearch = (LinearLayout)findViewById(R.id.layoutPosSearch);
   	    	layoutSearch.setTag(this.posSearchID);
   	    	layoutSearch.setOnClickListener(new details_click());
   	    	if (!this.posPatterns.isShowSearch)
   	    		layoutSearch.setVisibility(View.GONE);
   	    	
   	    	LinearLayout layoutAddress = (LinearLayout)findViewById(R.id.layoutPosAddress);
   	    	layoutAddress.setTag(this.posAddressID);
   	    	layoutAddress.setOnClickListener(new details_click());
   	    	// Address and sync buttons start hidden in the layout and are only shown here, never
   	    	// hidden.
   	    	if (this.posPatterns.isShowAddress)
   	    		layoutAddress.setVisibility(View.VISIBLE);

   	    	LinearLayout layoutSync = (LinearLayout)findViewById(R.id.layoutPosSync);
   	    	layoutSync.setTag(this.posSyncID);
   	    	layoutSync.setOnClickListener(new details_click());
   	    	layoutSync.setOnLongClickListener(new details_long_clicker());
   	    	// Sync is offered only when sync at startup is on and the main database type is not
   	    	// SQLite2.
   	    	if (Global.isSyncStartup && (Global.getTypeMain() != ArbSQLClass.TypeSQL.SQLite2))
   	    		layoutSync.setVisibility(View.VISIBLE);
   	    	
   	    	// The location button is shown in Distribution mode or when the pattern enables it.
   	    	if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) || this.posPatterns.isShowLocation)
   	    	{
   	    		LinearLayout layoutLocation = (LinearLayout)findViewById(R.id.layoutLocation);
   	   			layoutLocation.setTag(this.posLocationID);
   	   			layoutLocation.setOnClickListener(new details_click());
   	   			layoutLocation.setVisibility(View.VISIBLE);
   	    	}  		

		} catch (Exception ex)
   		{
			Global.addError("Acc957", ex);
   		}
	}
	    		
	/**
	 * groupHeight is a tenths value turned into a layout weight: 6 gives weight 0.6. Values 10 and
	 * 0 keep the XML layout.
	 */
	public void setGroupsView() 
	{
		if ((Setting.groupHeight != 10) && (Setting.groupHeight != 0))
		{
			try
			{
				LinearLayout layoutGroups = (LinearLayout) findViewById(R.id.layoutGroupsView);
				LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
				parms.weight = Setting.groupHeight / (float)10;
				layoutGroups.setLayoutParams(parms);		
				
			} catch (Exception ex)
			{
				Global.addError("Acc958", ex);
			}
		}
	}	

	/**
	 * Same tenths rule as setGroupsView, applied to width in landscape and to height in portrait,
	 * since the details pane is laid out side by side in the first and stacked in the second.
	 */
	private void setDetailsPosView() 
	{
		if ((Setting.detailsWidth != 10) && (Setting.detailsWidth != 0))
		{
			try
			{
				if (this.getOrientation() == ArbDbStyleActivity.OrientationScreen.LANDSCAPE)
				{
					LinearLayout layoutDetails = (LinearLayout) findViewById(R.id.layoutDetailsPos);
					LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
					parms.weight = Setting.detailsWidth / (float)10;
					layoutDetails.setLayoutParams(parms);		
				}
				else
				{
					LinearLayout layoutDetails = (LinearLayout) findViewById(R.id.layoutDetailsPos);
					LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
					parms.weight = Setting.detailsWidth / (float)10;
					layoutDetails.setLayoutParams(parms);		
				}
				
			} catch (Exception ex)
			{
				Global.addError("Acc959", ex);
			}
		}
	}
	
    public ArbDbButton butPrintOrders;

	/**
	 * Takes characters 11 to 15 of a date-time string, the HH:mm part after a 10-character date
	 * and a separator; a shorter string throws StringIndexOutOfBoundsException.
	 */
	private void setTimeShow(String dateTime) 
	{
		textDate.setText(this.getLang(R.string.acc_date) + ": " + dateTime.substring(11, 16));
	}
	
    /**
     * Opens the material search on price field 0, the main store and the pattern's default group;
     * a picked material is added to the bill.
     */
    public void clickSearch ()
    {
    	try
    	{
    		new SearchMaterials(this, posPatterns.priceField0, this.getStoreGuidMain(), posPatterns.defGroupGUID).setOnSetGuid(new SearchMaterials.OnSetGuid()
    		{
				@Override
				public void onSetGuid(String matGUID) 
				{
					addMaterial(matGUID);
				}
    		});
   		
    	} catch (Exception ex)
    	{
			Global.addError("Acc331", ex);
    	}			
    }

    private void mergeTable()
    {
    	try
    	{
    		// Opens the merge dialog for the selected table.
    		new MergeTable(this, editTables.getGUID());
    		
    	} catch (Exception ex)
    	{
			Global.addError("Acc331", ex);
    	}			
    }
    
    /**
     * Scrolls the bill header rows: -1 moves up, 1 moves down, 0 only re-applies.
     * Setting.indexViewRest counts hidden rows from the top. Outside waiter modes the range is
     * 0–6: at 3, a down press makes it 4, hiding rows 00–03 and leaving 04 and 05 visible, with
     * both arrows enabled. Waiter1/Delivery use 0–2 with isWaiterPaymentMain and 0–1 without it,
     * clamping a larger stored value first.
     */
    private void setViewRestBill(int index) 
    {
    	try
    	{
    		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) 
    			return;
    		
    		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue) 
    			return;
    		
    		if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1) || (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery))
    		{
    			if (isWaiterPaymentMain)
    			{
    				if (Setting.indexViewRest > 2) 
    					Setting.indexViewRest = 2;
		    		if ((index == 1) && (Setting.indexViewRest >= 2)) 
		    			return;
		    		if ((index == -1) && (Setting.indexViewRest == 0)) 
		    			return;
		    		
		    		if (index == 1) 
		    			Setting.indexViewRest++;
		    		if (index == -1) 
		    			Setting.indexViewRest--;
		    		
		    		if (Setting.indexViewRest > 0) 
		    			findViewById(R.id.layoutViewBill00).setVisibility(View.GONE);
		    		else 					
		    			findViewById(R.id.layoutViewBill00).setVisibility(View.VISIBLE);
		    		
		    		if (Setting.indexViewRest > 1) 
		    			findViewById(R.id.layoutViewBill02).setVisibility(View.GONE);
		    		else 					
		    			findViewById(R.id.layoutViewBill02).setVisibility(View.VISIBLE);
		    		
		    		if (Setting.indexViewRest > 2) 
		    			findViewById(R.id.layoutViewBill04).setVisibility(View.GONE);
		    		else 					
		    			findViewById(R.id.layoutViewBill04).setVisibility(View.VISIBLE);
		    		
					findViewById(R.id.imagePosUpView).setEnabled(Setting.indexViewRest != 0);
					findViewById(R.id.imagePosDownView).setEnabled(Setting.indexViewRest != 2);
    			}
    			else
    			{
		    		if (Setting.indexViewRest > 1) 
		    			Setting.indexViewRest = 1;
		    		if ((index == 1) && (Setting.indexViewRest >= 1)) 
		    			return;
		    		if ((index == -1) && (Setting.indexViewRest == 0)) 
		    			return;
		    		
		    		if (index == 1) 
		    			Setting.indexViewRest++;
		    		if (index == -1) 
		    			Setting.indexViewRest--;
		    		
		    		if (Setting.indexViewRest > 0) 
		    			findViewById(R.id.layoutViewBill00).setVisibility(View.GONE);
		    		else 					
		    			findViewById(R.id.layoutViewBill00).setVisibility(View.VISIBLE);
		    		
		    		if (Setting.indexViewRest > 1) {
		    			findViewById(R.id.layoutViewBill04).setVisibility(View.GONE);
		    		}
		    		else {
		    			findViewById(R.id.layoutViewBill04).setVisibility(View.VISIBLE);
		    		}
		    		
					findViewById(R.id.imagePosUpView).setEnabled(Setting.indexViewRest != 0);
					findViewById(R.id.imagePosDownView).setEnabled(Setting.indexViewRest != 1);
    			}
    		}
    		else
    		{
				if (index == 1 && Setting.indexViewRest >= 6) 
					return;
				if (index == -1 && Setting.indexViewRest == 0) 
					return;
				
				if (index == 1) 
					Setting.indexViewRest++;
				if (index == -1) 
					Setting.indexViewRest--;
				
				if (Setting.indexViewRest > 0) 
					findViewById(R.id.layoutViewBill00).setVisibility(View.GONE);
				else 					
					findViewById(R.id.layoutViewBill00).setVisibility(View.VISIBLE);
				
				if (Setting.indexViewRest > 1) 
					findViewById(R.id.layoutViewBill01).setVisibility(View.GONE);
				else 					
					findViewById(R.id.layoutViewBill01).setVisibility(View.VISIBLE);
				
				if (Setting.indexViewRest > 2) 
					findViewById(R.id.layoutViewBill02).setVisibility(View.GONE);
				else 					
					findViewById(R.id.layoutViewBill02).setVisibility(View.VISIBLE);
				
				if (Setting.indexViewRest > 3) 
					findViewById(R.id.layoutViewBill03).setVisibility(View.GONE);
				else 					
					findViewById(R.id.layoutViewBill03).setVisibility(View.VISIBLE);
				
				if (Setting.indexViewRest > 4) 
					findViewById(R.id.layoutViewBill04).setVisibility(View.GONE);
				else 					
					findViewById(R.id.layoutViewBill04).setVisibility(View.VISIBLE);
				
				if (Setting.indexViewRest > 5) 
					findViewById(R.id.layoutViewBill05).setVisibility(View.GONE);
				else 					
					findViewById(R.id.layoutViewBill05).setVisibility(View.VISIBLE);
				
				findViewById(R.id.imagePosUpView).setEnabled(Setting.indexViewRest != 0);
				findViewById(R.id.imagePosDownView).setEnabled(Setting.indexViewRest != 6);
    		}
    
			// Only real moves are persisted; the refresh call from startSetting does not write the
			// setting.
			if (index != 0) 
				Setting.setIndexViewRest();
			
		} catch (Exception ex)
		{
			Global.addError("Acc463", ex);
		} 
		finally
		{
    		// Runs even after the early returns, so SmartPos always ends with row 04 hidden.
    		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) 
    			findViewById(R.id.layoutViewBill04).setVisibility(View.GONE); 
		}
    }
    
    /**
     * The flag is stored at once, while the image update is posted to the UI thread so worker
     * threads such as getRecord callers can use this; the runnable reads the field when it runs,
     * so the latest value wins.
     */
    private void setStateDeleteOrder(boolean isDelete)
    {
    	this.isDeleteOrder = isDelete;
    	this.runOnUiThread(new Runnable() 
		{
			@Override
       		public void run() 
			{
       			try 
       			{
       				imagePosDelete.setEnabled(isDeleteOrder); 
       			}
       			catch (Exception ex) 
       			{
       				Global.addError("Acc864", ex);
       			}
			}
		}); 
    }
    
    public void showNotes(boolean isLatin)
    {
    	try
    	{
    		// Works on the selected detail row; nothing happens when none is selected.
    		final String guid = this.detailsAdapter.getSelectGUID();
    		if (guid.equals("00000000-0000-0000-0000-000000000000"))
    			return;
    		
    		// Notes tied to the material or to its group are preferred; if none exist, notes tied
    		// to neither are offered, and with none at all the method returns silently.
    		String where = "IsView = 1 and (MaterialGUID = '" + sqlText(guid) + "' or GroupGUID in (select GroupGUID from Materials where GUID = '" + sqlText(guid) + "'))";
    		if (Global.conSync().getCount("Notes", where) == 0)
    		{
    			where = "IsView = 1 and MaterialGUID = '00000000-0000-0000-0000-000000000000' and GroupGUID = '00000000-0000-0000-0000-000000000000' ";
    			if (Global.conSync().getCount("Notes", where) == 0)
    				return;
    		}
    		
    		String field = Global.getFieldName();
    		if (isLatin)
    			field = Global.getFieldLatinName();
    		
    		// Price comes back as Hold, so the chosen note adds its price to the row as well as
    		// setting its text, then closes the search table.
    		String sql = " select GUID, Number, '' as Code, " + field + " as Name, Color as Color, Price as Hold from Notes ";
    		sql += " where " + where;
    		sql += " order by Ord ";
    		
    		final ArbDbSearchTable searchTable = new ArbDbSearchTable(this);
    		final PosNotesAdapter adapter = new PosNotesAdapter();
    		adapter.execute(null, searchTable.dialog, Global.conSync(), sql, true,
		  			 Const.defPath(), "Name", -1, Setting.isShowImageCard);    		                     
    		searchTable.execute(adapter);
 			
    		adapter.setOnSetRow(new ArbDbAdapter.OnSetRow()
    		{
				@Override
				public void onSetRow(ArbDbClass.DBRow row) 
				{
		    		try
		    		{
		    			detailsAdapter.setNotes(row.name);
		    			detailsAdapter.addPrice(ArbConvert.StrToDouble(row.hold1));
		    			
		    			searchTable.close();

		    		} catch (Exception ex)
		    		{
		    			Global.addError("Acc830", ex);
		    		}
				}
      		});

    	} catch (Exception ex)
  		{
  			Global.addError("Acc831", ex);
  		}		
    }
    
    /**
     * Guard for reloadMats: calls made while a load is running are dropped, not queued.
     * sqlReloadMatsHold holds the last executed query so the same query is skipped for about a
     * second.
     */
    private boolean isRunReloadMats = false;
    private String sqlReloadMatsHold = "";

    @Override
	public void reloadMats(final String groupGUID) 
    {
    	if (isRunReloadMats)
    		return;
    	
    	isRunReloadMats = true;
    	
    	// Non-MSSQL loads run synchronously on the caller's thread. MSSQL loads show a wait dialog
    	// on the UI thread and query on a worker, clearing the guard in finally so a failed load
    	// does not block later ones.
    	if (Global.conSyncMats().typeSQL != ArbSQLClass.TypeSQL.MSSQL)
		{
			reloadMats2(groupGUID);
			isRunReloadMats = false;
		}
		else
		{
			this.runOnUiThread(new Runnable() 
			{
		        @Override
		        public void run() 
		        { 
		        	showDialogWait(null, R.string.loading_please_wait, true);
					   
					Thread thread = new Thread() {
		                        	 
		                @Override
		                public void run() 
		                {                        	     
		                     try 
		                     {
		                    	 reloadMats2(groupGUID);
							}
							catch (Exception ex) 
							{
								Global.addError("Acc713", ex);
							}
							finally
							{
								closeDialogWait(null, true);
								isRunReloadMats = false;
							}
		                    }
		                  };
		                  
		                  thread.start();
		        }
			});
		}
    }
    
    private void reloadMats2(final String groupGUID) 
    {
		try
		{
			// Show Materials
			if (groupGUID.equals("00000000-0000-0000-0000-000000000000"))
				return;
			
			String sql;
			
			// Waiter1, Delivery and Catalogue modes limit materials to those visible to waiters,
			// both in the SQL filter and in the stored procedure argument.
			boolean isWaiterView = false;
    		if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1) ||
				(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) || 
				(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue))
    			isWaiterView = true;
			
			if (Global.conSyncMats().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
			{
	    		// On MSSQL the list comes from the proPosMaterialsAndroid procedure, whose
	    		// positional arguments carry the group, store, naming, branch, stock, price index,
	    		// waiter filter, column text, exchange and currency options in this fixed order.
	    		String branchGUID = ArbDbUser.customize.branchGUID;
    			sql = " execute proPosMaterialsAndroid '" + groupGUID + "', '" + this.getStoreGuidMain() + "'"
    			+ ", " + ArbConvert.BoolToSql(Setting.isUseLatinName) 
    			+ ", 1, " + ArbConvert.BoolToSql(this.isShowAllStores()) + ", '" + branchGUID + "'"
    			+ ", 0, " + ArbConvert.BoolToSql(Setting.isMatWarehouseHide)
    			+ ", " + Integer.toString(this.getPriceIndexField())
    			+ " , " + ArbConvert.BoolToSql(isWaiterView);
    			
    			// Price and Qty
    			String qtyField = " as Color ";
    			if (Setting.isShowPrice)
    				qtyField = " as Color  as Price ";
    			
    			if (Setting.isShowQty())
    				qtyField += " as Qty ";
    			
    			sql += ", '" + qtyField + "'";
    			
    			// Exchange
    			sql += ", " + ArbConvert.BoolToSql(Setting.isExchangeMaterialsPOS);
    			
    			sql += ", '" + Global.infoDB.CurrencyDefGUID + "'";
                sql += ", " + ArbConvert.BoolToSql(Setting.isIncludeQtyBalancePOS);
                sql += ", " + posPatterns.defCurrencyVal;
			}
			else
			{
				// Other databases build the query directly: the price column divided by the
				// current currency value, the combined stock of the main store's two stock tables,
				// colour and currency, ordered by Ord and name and capped at Setting.showMaxSearch
				// rows.
				sql = " select Materials.GUID, Materials.Number, Materials.Code, " + Global.getFieldName() + " as Name, ";
				if (Setting.isShowPrice)
					sql += this.getPriceField() + "/" + this.getCurrencyVal() + " as Price, ";
				// Показ остатков
				if (Setting.isShowQty())
					sql += " Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) as Qty, ";
				sql += " Materials.Color as Color, ";
				
				sql += " Materials.CurrencyGUID as CurrencyGUID, ";
				sql += "Materials.CurrencyVal as CurrencyVal from Materials ";
				// StoresInventory - цеховой расход
				sql += " left join StoresInventory on StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '" + this.getStoreGuidMain() + "')";
				// Pos - Складской расход
				sql += " left join StoresPos on StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '" + this.getStoreGuidMain() + "') ";
				sql += " where (Materials.GroupGUID = '" + groupGUID + "') and (Materials.IsView = 1)  and (Materials.IsViewPos = 1) ";
				
				if (isWaiterView)
					sql += " and (Materials.IsViewWaiters = 1) ";
				
				if (Setting.isMatWarehouseHide)
					sql += " and (Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) > 0) ";
				sql += " order by Materials.Ord, " + Global.getFieldName();
				
				sql += " LIMIT " + Integer.toString(Setting.showMaxSearch);
			}
		
			// An identical query within the hold window returns without rebuilding the adapter,
			// which stops repeated taps from reloading twice.
			if (sqlReloadMatsHold.equals(sql))
				return;
			
			sqlReloadMatsHold = sql;
			
    		// The adapter may be built on the worker thread, but it is attached to the list only
    		// inside the UI-thread runnable below.
    		this.adapterMaterials = new MaterialsAdapter();
    		this.adapterMaterials.isRoundPrice = (ArbDbSetting.roundPriceMaterialPos == 0) ? false : true;
    		this.adapterMaterials.materialCount = this.materialCount;
    		if (isMenuPos)
    		{
    			this.adapterMaterials.isButtonAdd = true;
    			this.adapterMaterials.currencyCode = this.currencyCode;
    		}
    		     		
   			this.adapterMaterials.execute(this, this, null, Global.con(), sql, false,
					  			 Const.defPath(), "Name", rowBoxID, Setting.isShowImagePOS);
   			
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
		    		try
		    		{
			   			final ListView listMats = (ListView) findViewById(R.id.listMats);
						listMats.setAdapter(adapterMaterials);
			    		// An empty result shows the placeholder text; either way the materials
			    		// pane is then brought to the front.
			    		if (adapterMaterials.rowCount == 0)
			    		{
					    	listMats.setVisibility(View.GONE);
					    	findViewById(R.id.textMats).setVisibility(View.VISIBLE);	
			    		}
			    		else
			    		{
					    	listMats.setVisibility(View.VISIBLE);
					    	findViewById(R.id.textMats).setVisibility(View.GONE);	
			    		}
			    		
			    		showMatsState(true);
			    		
		    		} catch (Exception ex)
		    		{
		    			Global.addError("Acc271", ex);
		    		}
				}
			});
    		
    		// Posted to the UI thread because clearSqlReloadMatsHold creates a Handler on the
    		// current thread, which needs a Looper.
    		runOnUiThread(new Runnable() 
			{
		        @Override
		        public void run() 
		        { 
		        	clearSqlReloadMatsHold();
		        }
			});
			
		} catch (Exception ex)
		{
			Global.addError("Acc271", ex);
		}		
    }
    
    /**
     * Empties the held query one second later, so the same group can be reloaded after that.
     */
    private void clearSqlReloadMatsHold()
    {
    	try
    	{
    		 Handler handler = new Handler(); 
    		 handler.postDelayed(new Runnable() 
    		 { 
    		      public void run() 
    		      { 
    		    	  sqlReloadMatsHold = "";
    		      } 
    		 }, 1000); 
    		
    	} catch (Exception ex)
		{
			Global.addError("Acc271", ex);
		}		
    }
    
    /**
     * Returns early only when the field name is unchanged; otherwise stores the name and index and
     * reloads materials at the new prices.
     */
    public void setPriceFieldCust(String priceFieldCust, int indexPriceField)
    {
    	if (this.priceFieldCust.equals(priceFieldCust))
    		return;
    	
    	try
    	{
    		this.priceFieldCust = priceFieldCust; 
    		this.priceFieldCustIndex = indexPriceField;
    		
    		// POS
    		this.changeTypeBill();
    		
    	} catch (Exception ex)
    	{
			Global.addError("Acc407", ex);
    	}   	
    }
    
    @Override
   	public void clearRow()
   	{
       	// isHoldTotal and a disabled card-change tracker cover the whole reset so intermediate
       	// field changes are not treated as edits; the finally block restores both and restarts
       	// tracking.
       	amountPaid = 0;
    	this.isActiveChangeCard = false;
    	isHoldTotal = true;
       	try
       	{
       		super.clearRow();
       		this.indexDetails = -1;
   	    	// The customer price field is cleared before details are reloaded, so prices fall back
   	    	// to the bill type.
   	    	this.setPriceFieldCust("", -1);
   	    	this.setStateDeleteOrder(false);
       		this.reloadDetails(true);

       		// Percentage modes come back from the pattern; the disc-table mode reuses the disc
       		// setting.
       		this.isRateDisc = this.posPatterns.isRateDiscSetting;
       		this.isRateTax = this.posPatterns.isRateTaxSetting;
       		this.isRateDiscTable = this.posPatterns.isRateDiscSetting;
       		this.isRateExtraTable = this.posPatterns.isRateExtraSetting;
			// The default customer is applied with the guard set, so its price field is applied
			// but payment and address dialog are not.
			this.isChangeCustomers = true;
			editCustomers.setHint("");
			editCustomers.setGUID(this.posPatterns.defCustGUID);
			changeCustomers(posPatterns.defCustGUID);
        	this.isChangeCustomers = false;
        	
       		// Waiter-type modes keep the logged-in host; other modes clear the host.
       		if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1) ||
   				(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) || 
   				(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue))
       			editHosts.setGUID(Global.hostGUID);
       		else
       			editHosts.clear();
           	editTables.clear();
        	if (!Setting.isChangeTables)
               	editTables.setEnabled(true);
           	editDate.dateNow();
           	this.setTimeShow(Global.getDateTimeNow());
           	editDeliveryDate.dateNow();
           	editNotes.setText("");
           	editDiscount.setText(""); 
           	editDiscTable.setText(""); 
           	editExtraTable.setText(""); 
           	editExtra.setText(""); 
           	editTax.setText("");
           	editTotal.setText("");
           	editNet.setText("");
           	editFirstPaymentCash.setText("");
           	editFirstPaymentBank.setText("");
           	spinnerState.setSelection(posPatterns.defStateBill);
           	spinnerTypeBill.setSelection(posPatterns.defTypeBill);
           	spinnerPayment.setSelection(posPatterns.defPayType);
            
           	holdAddressCustomerGUID = "00000000-0000-0000-0000-000000000000";
           	
           	// A non-zero pattern default for tax, discount or extra is filled in and locked by
           	// removing the key listener; discount and extra go to the table fields when the
           	// pattern shows those instead.
           	if (posPatterns.taxDefSetting != 0)
           	{
           		editTax.setText(ArbDbFormat.price(posPatterns.taxDefSetting));
            	editTax.setKeyListener(null);
                butTax.setEnabled(false);
           	}
           	if (posPatterns.discDefSetting != 0)
           	{
           		if (posPatterns.isShowDiscTable)
           		{
	           		editDiscTable.setText(ArbDbFormat.price(posPatterns.discDefSetting));
	            	editDiscTable.setKeyListener(null);
	                butDiscTable.setEnabled(false);
           		} 
           		else
           		{
	           		editDiscount.setText(ArbDbFormat.price(posPatterns.discDefSetting));
	            	editDiscount.setKeyListener(null);
	                butDiscount.setEnabled(false);
           		} 
           	}
           	if (posPatterns.extraDefSetting != 0)
           	{
           		if (posPatterns.isShowExtraTable)
           		{
	           		editExtraTable.setText(ArbDbFormat.price(posPatterns.extraDefSetting));
	            	editExtraTable.setKeyListener(null);
	                butExtraTable.setEnabled(false);
           		}
           		else
           		{
           			editExtra.setText(ArbDbFormat.price(posPatterns.extraDefSetting));
           			editExtra.setKeyListener(null);
           		}
           	}
           	
   	    	if (adapterGroups != null)
			    this.reloadMats(adapterGroups.getGUID());
   	    	
   	    	this.changePayment();
   	    
			// The very first clear computes the bill number on the calling thread; later clears
			// use clearRowThread so the number query runs off the UI thread.
			if (isStartClearRow)
		    	this.setInfoNumber();
			else
				clearRowThread();
			
			isStartClearRow = false;
		    this.reloadTotal();
   	    	
   		} catch (Exception ex)
   		{
   			Global.addError("Acc095", ex);
   		}
   		finally
   		{
   			isHoldTotal = false;
   	    	this.isActiveChangeCard = true;
   			this.startChangeCard();
   		}	
   	}

    private boolean isStartClearRow = true;
    
    /**
     * Runs setInfoNumber on a worker; its text updates are posted to the UI thread.
     */
    public void clearRowThread()
    {
    	try
    	{
			new Thread() 
			{
				@Override
				public void run()
				{
					try
					{
						setInfoNumber();
						
					} catch (Exception ex)
					{
						Global.addError("Acc715", ex);
					}
				}
			}.start();
    	} catch (Exception ex)
		{
			Global.addError("Acc878", ex);
		}   		
    }
    
   	/**
   	 * Queries the next bill number and daily number for the bill date, then writes both labels on
   	 * the UI thread; the daily label wording depends on whether numbering restarts each day.
   	 */
   	public void setInfoNumber() throws Exception
    {
    	final ArbDbClass.InfoBillPos infoBill = this.getInfoBill(this.editDate.getDate(), true, true);
    	this.runOnUiThread(new Runnable() {

			@Override
			public void run() 
			{
				try
				{
		    		textNumber.setText(getLang(R.string.bill_number) + ": " + Integer.toString(infoBill.number));
		    		if (Setting.isRestartNumberDay)
		    			textNumberDay.setText(Global.converNumberDay(infoBill.numberDay) + ": " + Integer.toString(infoBill.numberDay));
		    		else
		    			textNumberDay.setText(getLang(R.string.no_daily) + ": " + Integer.toString(infoBill.numberDay));
	    		
				} catch (Exception ex)
				{
					Global.addError("Acc813", ex);
				}
			}
    	});
    }    
   	
    /**
     * Reads every header value from the widgets and hands them with the computed total to
     * addRowBill or modifiedRowBill by isAdd. Waiter1 and Delivery always save the logged-in host;
     * Catalogue does so only when ordering is not password-protected, because the password dialog
     * selects the host itself.
     */
    public boolean saveBill(boolean isPrint, boolean isCloseBill, boolean isAdd) throws Exception
    {
        String dat = editDate.getDate();
        String dateTime = editDate.getDateTime();
        String delivDateTime = editDeliveryDate.getDateTime();
        String cust = editCustomers.getGUID();
        String host = editHosts.getGUID();
        
        if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1) || (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery))
        	host = Global.hostGUID;

        if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue) && !Setting.isSaveOrdersPassword)
        	host = Global.hostGUID;
        
        String table = editTables.getGUID();
        String notes = editNotes.getStr();
        int stateBill = spinnerState.getIndex();
        int typeBill = spinnerTypeBill.getIndex();
        int payType = spinnerPayment.getIndex();
    	String numberRegester = editNumberRegester.getStr();
        ArbDbClass.BillTotal total = this.getTotal();

	    if (isAdd)
	    	return addRowBill(isPrint, isCloseBill,
	    					  dat, dateTime, delivDateTime, cust, table, host, typeBill, payType, notes, stateBill,
	    					  numberRegester, total);
	    else	
	    	return modifiedRowBill(isPrint, isCloseBill,
					  			  dat, dateTime, delivDateTime, cust, table, host, typeBill, payType, notes, stateBill, 
					  			  numberRegester, total);  	
    }    

	/**
	 * Resets the bill date and shown time to now on the UI thread.
	 */
	@Override
	public void checkDateAdd() 
	{
		this.runOnUiThread(new Runnable() 
		{
			@Override
       		public void run() 
			{
       			try 
       			{
       				editDate.dateNow();
       				setTimeShow(Global.getDateTimeNow());
       			}
       			catch (Exception ex) 
       			{
       				Global.addError("Acc825", ex);
       			}
			}
		});    	
	}
					
	@Override
	public boolean addRow(boolean isPrint, boolean isCloseBill) throws Exception 
	{ 
		// Validation runs before the base class hook and the save; a failed check saves nothing.
		if (!this.isCheckBeforeAddModified())
			return false;
		
		super.addRow(isPrint, isCloseBill); 
		
		return saveBill(isPrint, isCloseBill, true);
	}
		
	@Override
	public boolean modifiedRow(boolean isPrint, boolean isCloseBill) throws Exception
	{ 
		// Same order as addRow: validate, run the base hook, then save as a modification.
		if (!this.isCheckBeforeAddModified())
			return false;
		
		super.modifiedRow(isPrint, isCloseBill); 
		
		return saveBill(isPrint, isCloseBill, false);
	}

    @Override
    public void setStateButton(boolean active)
    {
    	try
    	{
    		super.setStateButton(active);
        	// Also enables or disables the order-print button together with the base buttons.
        	findViewById(R.id.butPrintOrders).setEnabled(active);
    	} catch (Exception ex)
    	{
    		Global.addError("Acc814", ex);
    	}		
    }
       	
	public void setAfterMergeTable(final String guid) 
	{
    	try
    	{
    		// Reloads the merged bill, saves it and reloads it again inside one transaction on a
    		// worker; any exception rolls the transaction back and the wait dialog closes in
    		// finally.
    		this.showDialogWait(null, R.string.save_please_wait);		
			new Thread() {
				@Override
				public void run() 
				{
					try
					{
	   					if (Global.isCheckConnect(PosTouchBase.this))
						{
							Global.con().transactionBegin();

							getRecord(guid);
							addOrModified(false, false);
							getRecord(guid);
	
							Global.con().transactionSuccess();
						}
						else
							Global.showMes(R.string.meg_error_connecting_database);
				
					} catch (Exception ex)
					{
						Global.addError("Acc713", ex);
						Global.con().transactionRollback();
					}
					finally
					{
						closeDialogWait(null);
					}
				}
			}.start();
    		
    	} catch (Exception ex)
		{
			Global.addError("Acc815", ex);
		}   		
	}

    private boolean isChangeTable = false; 
	
 	@Override
	public void getRecord(final String guid) 
	{
		// Raised while loading so table selections made during the load do not run changeTable;
		// cleared in finally.
		isChangeTable = true;
		
		try
		{
       		// Обновим наименования экрана клиента
           	CustomerScreen.startDisplay();
           	
       		super.getRecord(guid);       		

    		this.setStateDeleteOrder(false);

       		this.indexDetails = -1;
			try
			{
				String where = " where GUID = '" + sqlText(guid) + "'";
		    	String sql = " select Number, NumberDay, GUID, EditorGUID, Printer, NumberRegester, CustomerGUID, AddressID, HostGUID ";
		    	sql += ", TableGUID, Date, DateTime, StateBill, TypeBill, PayType ";
		    	sql += ", WebGUID, Notes, Total, Disc, Paid, DiscCelsius, Extra, ExtraCelsius, Tax, TaxCelsius, PayCash, PayBank ";
		    	sql += ", SecurityID, CurrencyVal, ModifiedDate, UserGUID from " + tableName; 
		    	sql += where;
		    	// The query runs on the calling thread, while the fields are set in a UI-thread
		    	// runnable that also closes the cursor, so the cursor must stay open until that
		    	// runnable has run.
		    	final ArbDbCursor rowCursor = Global.con().rawQuery(sql);
				rowCursor.moveToFirst();
				if (!rowCursor.isAfterLast())
				{
	    	    	getRecordSecurity(rowCursor);
	    					    	
					// Geting and setting data
	    			runOnUiThread(new Runnable() 
	    			{
	    				@Override
	    				public void run() 
	    				{
	    					try 
	    					{
	    	        			// Without currency use the bill value is 1, so amounts read below
	    	        			// are shown unchanged.
	    	        			if (posPatterns.isUseCurrency)
	    		    	        	currencyValBill = rowCursor.getDouble("CurrencyVal");
	    	        			else
	    	        				currencyValBill = 1;
	    	        				
	    	       				isChangeCustomers = true;
	    	       				editCustomers.setGUIDSecurity(rowCursor.getGuid("CustomerGUID"), isConfidentialityHigh);
	    	       				addressID = rowCursor.getInt("AddressID");
	    	       				isChangeCustomers = false;
	    	       				editTables.setGUID(rowCursor.getGuid("TableGUID"));
	    	       				editHosts.setGUID(rowCursor.getGuid("HostGUID"));
	   							editDate.setDateTime(rowCursor.getDate("DateTime"));
	   							setTimeShow(rowCursor.getDateTime("DateTime"));
	   							editNotes.setText(rowCursor.getStr("Notes"));
	   							editEditor.setGUID(rowCursor.getGuid("EditorGUID"));		   						    	       			
	    	    	        	editNumberRegester.setText(rowCursor.getStr("NumberRegester"));
	   						    	            					    		   						    	   
	    						textNumber.setText(getLang(R.string.bill_number) + ": " + rowCursor.getStr("Number"));
	                    		if (Setting.isRestartNumberDay)
	                    			textNumberDay.setText(Global.converNumberDay(rowCursor.getInt("NumberDay")) + ": " + rowCursor.getStr("NumberDay"));
	                    		else
	                    			textNumberDay.setText(getLang(R.string.no_daily) + ": " + rowCursor.getStr("NumberDay"));
	                    		
	                    		// Discount
   		    	    	        double discDouble = rowCursor.getDouble("Disc") / getCurrencyVal();
   		    	    	        double discRate = rowCursor.getDouble("DiscCelsius");
   		    	    	        isRateDisc = discRate != 0;
   		    	    	        if (isRateDisc)
   		    	    	        	editDiscount.setText(ArbDbFormat.price(discRate));
	   		    	    	        else
	   		    	    	        	editDiscount.setText(ArbDbFormat.price(discDouble));
	   		  	    	           	
	                    		// Extra
   		    	    	        double extraDouble = rowCursor.getDouble("Extra") / getCurrencyVal();
   		    	    	        double extraRate = rowCursor.getDouble("ExtraCelsius");
   		    	    	        isRateExtra = extraRate != 0;
   		    	    	        if (isRateExtra)
   		    	    	        	editExtra.setText(ArbDbFormat.price(extraRate));
	   		    	    	        else
	   		    	    	        	editExtra.setText(ArbDbFormat.price(extraDouble));
	   		  	    	           	
	                    		// Value Added Tax
   		    	    	        double taxDouble = rowCursor.getDouble("Tax") / getCurrencyVal();
   		    	    	        double taxRate = rowCursor.getDouble("TaxCelsius");
   		    	    	        isRateTax = taxRate != 0;
   	  	    	    	        
   	  	    	    	        // Налога в чеке нет - берём настройку шаблона
   	  	    	    	        if ((taxDouble == 0) && (taxRate == 0))
   	  	    	    	        	isRateTax = posPatterns.isRateTaxSetting;
   	  	    	    	        
   		    	    	        // When a bill has neither tax amount nor rate, the percentage mode
   		    	    	        // is taken from the pattern instead.
   		    	    	        if (isRateTax)
   		    	    	        	editTax.setText(ArbDbFormat.price(taxRate));
	   		    	    	        else
	   		    	    	        	editTax.setText(ArbDbFormat.price(taxDouble));
	   		  	    	           	
   	  	    	    	        spinnerState.setSelection(rowCursor.getInt("StateBill"));
   	  	    	    	        spinnerPayment.setSelection(rowCursor.getInt("PayType"));
   	  	    	    	        spinnerTypeBill.setSelection(rowCursor.getInt("TypeBill"));
   	  	    	    	        
   	  	    	    	        // First Payments
	   		    	    	    editFirstPaymentCash.setPrice(rowCursor.getDouble("PayCash") / getCurrencyVal());
	   		    	    	    editFirstPaymentBank.setPrice(rowCursor.getDouble("PayBank") / getCurrencyVal());
	   		    	    	    amountPaid = rowCursor.getDouble("Paid") / getCurrencyVal();
	   		    	    	    
	   		    	    	    // Отправляем номер на дисплей
	   		    	    	    sendCustomerLCD(getLang(R.string.bill_number), rowCursor.getStr("Number"));
	   	   		    	    	    
	   	  	    	        	// A closed bill (state 2) disables the buttons when only requests
	   	  	    	        	// are used or when modifying closed bills is not allowed; other
	   	  	    	        	// states enable them.
	   	  	    	        	if (Setting.isUsePosRequestsOnly)
	   	  	    	        	{
	   	  	    	        		if (rowCursor.getInt("StateBill") == 2) 
			   		    	    	    {
			   		    	    			setStateButton(false);
			   		    	    	    }
			   		    	    	    else
			   		    	    	    {
			   		    	    			setStateButton(true);
			   		    	    	    }
	   	  	    	        	}
	                    		
	   	  	    	        	if (!Setting.isAllowModifyAfterClosed)
	   	  	    	        	{
	   	  	    	        		if (rowCursor.getInt("StateBill") == 2) 
			   		    	    	{
			   		    	    		setStateButton(false);
			   		    	    	}
			   		    	    	else
			   		    	    	{
			   		    	    		setStateButton(true);
			   		    	    	}
	   	  	    	        	}
	             	
   	  	    	    	        // Unless tables may be changed, the table editor is enabled only
   	  	    	    	        // for bills that have no table yet.
   	  	    	    	        if (!Setting.isChangeTables)
   		               			editTables.setEnabled(rowCursor.getGuid("TableGUID").equals("00000000-0000-0000-0000-000000000000"));
	                    		
	                        	// A bill already printed cannot be saved again when modified bills
	                        	// are not active.
	                        	if (!Setting.isActiveModifiedBill() && (rowCursor.getInt("Printer") > 0))
	                        	   	setStateSave(false);
	                        	
	                        	if (rowCursor != null)
	                        		rowCursor.close();

	                        	setAddressCustomerText();
	    					}
	    					catch (Exception ex) 
	    					{
	    						Global.addError("Acc816", ex);
	    					}
	    				}
	    			});
	    			
	    			// Details, button state and card tracking are refreshed after the field
	    			// runnable has been posted.
	    			this.reloadDetails(true);
	    			this.stateButton();
    				this.startChangeCard();
    			}
    		}
	    	catch (final Exception ex) 
	    	{
	   			Global.addError("Acc815", ex);
	    	}
		}
		finally
		{
			isChangeTable = false;
		}
	}
 	   
 	/**
 	 * Applies total-based material offers and recalculates before a save or print when the setting
 	 * is on.
 	 */
 	public void clickBeforeSaveOffersTotal() 
 	{
 		if (Setting.isOffersTotalMaterials)
 		{
 			this.setOffersMaterials();
 			this.reloadTotal();
 		}
 	}
 	
	@Override
	public void deforeSave() 
	{
 		// The base pre-save step runs first, then offers are applied.
 		super.deforeSave();
 		
 		clickBeforeSaveOffersTotal();
	}
	
    //************* Menu ************
    public void clickPrint(View view)
    {
    	// The default-language print closes the bill when the pattern says so and previews when
    	// previewing is set.
    	clickPrintPos(view, Setting.isPrintLatinDefault, this.posPatterns.isCloseAfterPrint, Setting.isPrintPreview, false, true);
    }

   	@Override
   	public void printingWithout(View view)
   	{
       	super.printingWithout(view);
   		// The "without" variants pass isSave false, so the bill is printed as it stands without
   		// saving.
   		clickPrintPos(view, Setting.isPrintLatinDefault, this.posPatterns.isCloseAfterPrint, Setting.isPrintPreview, false, false);
   	}

   	@Override
   	public void previewWithout(View view)
   	{
       	super.previewWithout(view);
   		clickPrintPos(view, Setting.isPrintLatinDefault, this.posPatterns.isCloseAfterPrint, true, false, false);
   	}

   	@Override
   	public void printingBill(View view)
   	{
       	super.printingBill(view);
   		clickPrintPos(view, Setting.isPrintLatinDefault, this.posPatterns.isCloseAfterPrint, Setting.isPrintPreview, false, true);
   	}

   	@Override
   	public void printingLatin(View view)
   	{
		super.printingLatin(view);
   		// Latin variants invert the default language setting rather than forcing latin.
   		clickPrintPos(view, !Setting.isPrintLatinDefault, this.posPatterns.isCloseAfterPrint, Setting.isPrintPreview, false, true);
   	}

   	@Override
   	public void previewBill(View view)
   	{
		super.previewBill(view);
   		// Preview variants force preview on; previewA4 also selects A4 pages.
   		clickPrintPos(view, Setting.isPrintLatinDefault, this.posPatterns.isCloseAfterPrint, true, false, true);
   	}

   	@Override
   	public void previewLatin(View view)
   	{
		super.previewLatin(view);
   		clickPrintPos(view, !Setting.isPrintLatinDefault, this.posPatterns.isCloseAfterPrint, true, false, true);
   	}

   	@Override
   	public void previewA4(View view)
   	{
		super.previewA4(view);
   		clickPrintPos(view, Setting.isPrintLatinDefault, this.posPatterns.isCloseAfterPrint, true, true, true);
   	}

   	@Override
	public void printingOrderLatin(View view) 
	{
		super.printingOrderLatin(view);
		// Order variants differ only in language, preview and A4 flags passed to clickOrders.
		clickOrders(view, true, Setting.isPrintPreview, false);
	}
   	
   	@Override
   	public void previewOrder(View view)
   	{
		super.previewOrder(view);
		clickOrders(view, false, true, false);
	}

	@Override
	public void previewOrderLatin(View view)
	{
		super.previewOrderLatin(view);
		clickOrders(view, true, true, false);
   	}
	
   	@Override
   	public void previewOrderA4(View view)
   	{
		super.previewOrderA4(view);
		clickOrders(view, false, true, true);
  	}
	
    /**
     * Offers tables are applied first. When saving and not in print-without-save mode, the first
     * enabled step wins: the payment dialog (told whether the customer differs from the default),
     * the bill-type dialog, or the calculator for payment type 0; other payment types and all
     * remaining cases go straight to clickPrintPos2.
     */
    public void clickPrintPos(View view, boolean isLatinPrint, boolean isCloseBill, boolean isPreview, boolean isA4, boolean isSave) 
    {
    	clickBeforeSaveOffersTotal();
    	   	
        if (Setting.isShowPaymentPrint && !this.isPrintNotSave() && isSave)
        {
            this.showPayment(this.editNet.getDouble(), view, isLatinPrint, isPreview, isA4, isCloseBill,
                             !this.posPatterns.defCustGUID.equals(this.editCustomers.getGUID()),
                             this.posPatterns.isCardPayment);
        }
        else if (Setting.isShowTypeBillPrint && !this.isPrintNotSave() && isSave)
        {
            int payType = this.spinnerPayment.getIndex();
            this.showTypeBill(this.editNet.getDouble(), view, isLatinPrint, isPreview, isA4, isCloseBill,
                             payType);
        }
        else if (Setting.isShowCalculatorAfterPrinting && !this.isPrintNotSave() && isSave)
        {
            int payType = this.spinnerPayment.getIndex();
            if (payType == 0)
            	this.showCalculator(this.editNet.getDouble(), view, isLatinPrint, isPreview, isA4, isCloseBill);
            else
            	this.clickPrintPos2(view, isLatinPrint, isCloseBill, isPreview, isA4, isSave);
        }
        else
        	this.clickPrintPos2(view, isLatinPrint, isCloseBill, isPreview, isA4, isSave);
    }
    
	@Override
    public void clickPrintPos2(final View view, final boolean isLatinPrint, final boolean isCloseBill, final boolean isPreview, final boolean isA4, final boolean isSave) 
    {
    	try
    	{
    		// Closing a bill records the current user as its editor.
    		if (isCloseBill)
	            editEditor.setGUID(Global.userGUID);
    		
     	   	showDialogWait(view, R.string.print_please_wait);		

    		Thread thread = new Thread() 
    		{
			
            	@Override
                public void run() 
                {                        	     
                	// Wait for a running order print
            		try
            		{
             			// Waits in 1 ms steps until a running order print has finished saving.
             			while (isRunPrintOrder)
             				sleep(1);
            			
            		} catch (Exception ex)
            		{
            			Global.addError("Acc712", ex);
            		}
            		
					// Captured before saving because a save gives an insert its GUID.
					boolean isInsert = currentGuid.equals("00000000-0000-0000-0000-000000000000");
					String guidSave = currentGuid;    					
					boolean isSaveOk = false;
                    boolean isPrintOk = false;
                    
                    try 
                    {       
                    	if (Global.isCheckConnect(PosTouchBase.this))
                    	{
                			// Update POSPatterns
							if (!posPatterns.defInternalVatGUID.equals("00000000-0000-0000-0000-000000000000"))
								updateInternalVat(spinnerTypeBill.getIndex());
							 
                    		Global.con().transactionBegin();
                    		  
							// When nothing needs saving, including right after clickOrders saved
							// the bill, the current record is printed and the order-save flag is
							// consumed.
							if (isPrintNotSave() || isSavePrintOrder || !isSave)
							{
	       						guidSave = currentGuid;
	       						isSavePrintOrder = false;
	       						isPrintOk = true;
							}
							else
				            {
	       						// isSaveDatePrinting stays set only for this save and is cleared
	       						// in finally.
	       						if (Setting.isSaveDatePrinting)
	       							isSaveDatePrinting = true;
	       						try
	       						{	       						
				          			if (addOrModified(false, false))
				          			{
				          				isSaveOk = true;
				          				guidSave = currentGuid;
				           			}	
	       						}
	       						finally
	       						{
	       							isSaveDatePrinting = false;
	       						}
	       						
	       						if (isSaveOk)
	        			 		{
	       							isPrintOk = true;
	       							// Marking the bill printed must succeed; otherwise the thrown
	       							// exception rolls back the save.
	       							if (!Global.setPrintPos1(guidSave, isCloseBill))
	       							{
	       								isPrintOk = false;
	       								throw new Exception("Save error");
	       							}
	        			 		}
				            }
	        			 	
	           				Global.con().transactionSuccess();
                    	}
                    	else
                    	{
                    		Global.showMes(R.string.meg_error_connecting_database);
                    	}
                    }
                    catch (Exception ex)
                    {
              			Global.addError("Acc713", ex);
            			Global.con().transactionRollback();
                    }
                    finally
                    {
                		// Printing follows only a successful path; otherwise the saving error is
                		// shown, also after a failed connection check.
                		if (isPrintOk)
            				afterPrintPos(isInsert, isLatinPrint, isSaveOk, isCloseBill, guidSave, isPreview, isA4);
                		else
                			Global.showMes(R.string.meg_error_saving);		

						closeDialogWait(view);
                    }
                 }
	    	};
	           	
    		thread.start();
                  
    	} catch (Exception ex)
    	{
    		Global.addError("Acc1072", ex);
    	}    
   }
   
   /**
    * Opens the drawer on a worker; with close-after-drawer on and at least one detail row, the
    * bill is also saved and closed on the same worker.
    */
   public void openCashDrawerNew(final View view)
   {
   	   	showDialogWait(view, R.string.print_please_wait);		

		Thread thread = new Thread() 
		{
        	@Override
            public void run() 
            {                        	     
                try 
                {       
                	if (Global.isCheckConnect(PosTouchBase.this))
                	{
                    	Global.printerGlobal.openCashDrawer(PosTouchBase.this, Global.userGUID);
                    	
                    	if (Setting.isCloseAfterDrawer)
                    	{
			  				if (detailsAdapter.getTotalRows() > 0)
				  				openCashDrawerClose();
                    	}
                	}
                	else
                	{
                		Global.showMes(R.string.meg_error_connecting_database);
                	}
				}
                catch (Exception ex)
                {
          			Global.addError("Acc713", ex);
			    }
				finally
				{
					closeDialogWait(view);
				}
			}
    	};
           	
		thread.start();
   }
   
   public void openCashDrawerClose()
   {
   	   	// Starts from the current GUID, so in the no-save branch the current bill is the one
   	   	// closed.
   	   	String guidSave = currentGuid;
		boolean isSaveOk = false;
        
   		try
   		{
    		Global.con().transactionBegin();
    		  
			// Saves unless in print-without-save mode or an order print already saved the bill, in
			// which case that flag is consumed.
			if (!isPrintNotSave() && !isSavePrintOrder)
			{
				if (Setting.isSaveDatePrinting)
					isSaveDatePrinting = true;
				try
				{
					editEditor.setGUID(Global.userGUID);
          			if (addOrModified(false, false))
          			{
           				guidSave = currentGuid;
           				isSaveOk = true;
          			}
				}
				finally
				{
					isSaveDatePrinting = false;
				}
            }
			else 
			{
				guidSave = currentGuid;
				isSavePrintOrder = false;
				isSaveOk = true;
			}

			if (isSaveOk)
	 		{
				// The saved bill is set to state 2 with close type 0 and the current user as user
				// and editor, inside the same transaction as the save.
				String sql = " update Pos ";
				sql += " set  CloseType = 0 ";
				sql += ", UserGUID = '" + Global.userGUID + "'";
				sql += ", EditorGUID = '" + Global.userGUID + "'";
    			sql += ", StateBill = " + Integer.toString(2);
				sql += " where GUID = '" + guidSave + "'";
				Global.con().execSQL(sql);
	 		}
 				
			Global.con().transactionSuccess();
        }
        catch (Exception ex)
        {
  			Global.addError("Acc713", ex);
			Global.con().transactionRollback();
	    }
   		finally
   		{
			// A saved bill clears the screen; otherwise a saving error is shown.
			if (isSaveOk)
				clearRowOnThread();
    		else
    			Global.showMes(R.string.meg_error_saving);		
   		}
    }

    private void afterPrintPos(boolean isInsert, boolean isLatinPrint, boolean isSaveOk, boolean isCloseBill, final String guidSave,
    							boolean isPrintPreview, boolean isPageA4) 
    {
    	try
    	{
			// A new bill has its number checked after saving.
			if (isInsert)
				this.ckeckNumberAdd(currentNumber, lastSaveGuid);
			
			// Prints the bill, and orders automatically when the pattern says so.
			this.printPOS(guidSave, posPatterns.defPrinterGUID, isSaveOk, isLatinPrint, Global.userGUID, isPrintPreview,
						  this.modelPrintBill, this.modelPrintOrder, isPageA4, posPatterns.isPrintOrdersAuto);
			
 			// Closing or the new-after-print setting starts a new bill; otherwise the saved bill
 			// is reloaded.
 			if (isCloseBill || Setting.isNewAfterPrint)
 				clearRowOnThread();
			else
				getRecord(guidSave);
			
    	} catch (Exception ex)
		{
			Global.addError("Acc272", ex);
		}   		
	}
   	
   // ****** No Menu ******
    
    public void clickOrders(final View view, final boolean isLatinPrint, final boolean isPreview, final boolean isPageA4)
    {
    	// Raised on the calling thread before the worker starts, so a print started right after
    	// already waits for it.
    	isRunPrintOrder = true;
    	try
    	{
			new Thread() 
			{
				@Override
				public void run()
				{
					try
					{
						showDialogWait(view, R.string.print_please_wait);		

						if (!Global.isCheckConnect(PosTouchBase.this))
						{
							closeDialogWait(view);
							Global.showMes(R.string.meg_error_connecting_database);
							return;
						}
						
						// Если накладная закрыта то не печатаем
			   			if (((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1) ||
				   			(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) || 
				   			(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue)) &&
				   			!currentGuid.equals("00000000-0000-0000-0000-000000000000"))
			   			{
					   		String where = " GUID = '" + currentGuid + "' and StateBill = " + Integer.toString(2);
					   		if (Global.con().getCount(tableName, where) == 1)
					   		{
								closeDialogWait(view);
					   			Global.showMes(R.string.meg_invoice_closed_not_saved);
						        return;
					   		}
			   			}

			   			// Проверка на выбор столика
			   			if (checkTable())
			   			{
							closeDialogWait(view);
				           	return;
			   			}

		      			// A true result means the items were sent to the table's open order and
		      			// the screen cleared, so no save follows.
		      			if (sendOrders())
		      			{
							closeDialogWait(view);
				           	return;
		      			}
		      			
						boolean isInsert = currentGuid.equals("00000000-0000-0000-0000-000000000000");
				        boolean isSaveOk = false;
						
						try
						{
							Global.con().transactionBegin();

		          			// A successful save sets isSavePrintOrder so the next bill print does
		          			// not save again.
		          			if (addOrModified(false, false))
		          			{
		          				isSavePrintOrder = true;
		          				isSaveOk = true;
		          			}
							
				           	Global.con().transactionSuccess();
						} catch (Exception ex)
						{
							Global.addError("Acc468", ex);
							Global.con().transactionRollback();
							
							Global.showMes(R.string.meg_error_saving);		
							
			           		// After a failed save both GUIDs are reset so the next save starts as
			           		// an insert.
			           		lastSaveGuid = "00000000-0000-0000-0000-000000000000";
			           		currentGuid = "00000000-0000-0000-0000-000000000000";
							closeDialogWait(view);
						}
						finally
						{
							if (isSaveOk)
							{
								try
								{
									afterPrintOrder(isInsert, isLatinPrint, isPreview, isPageA4);
								} catch (Exception ex)
								{
									Global.addError("Acc272", ex);
								}
							}
							
						 	closeDialogWait(view);
						}
					}
					finally
					{
						// The order-print flag is dropped on every exit path, including early
						// returns.
						isRunPrintOrder = false;
					}
				}
			}.start();
						
    	} catch (Exception ex)
		{
			Global.addError("Acc257", ex);
		}   		
	}

    @Override
    public void setChangeCard(boolean isActive)
	{
		// Once card changes are tracked again, an earlier order save no longer counts for
		// printing.
		super.setChangeCard(isActive);
		
		if (isActive)
			isSavePrintOrder = false;
	}
    
	@Override
	public void getRecordHistory()
	{
		// Clears the pending order save, and outside waiter-type modes reloads the last saved bill
		// on the UI thread.
		isSavePrintOrder = false;
		
		// Waiter не используем
		if ((TypeApp.modeApp != ArbDbTypeApp.ModeApp.Waiter1) && 
		    (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Delivery) && 
			(TypeApp.modeApp != ArbDbTypeApp.ModeApp.Catalogue))
    	{
	    	this.runOnUiThread(new Runnable() 
	        {
	            public void run() 
	            {
	            	try
	            	{
	                	getRecordMaster(lastSaveGuid, true, false);
	                	
	            	} catch (Exception ex)
	            	{
	            		Global.addError("Acc272", ex);
	            	}
	            }
	    	}); 
    	}		
	}  	
	
	private void afterPrintOrder(boolean isInsert, boolean isLatinPrint, boolean isPrintPreview, boolean isPageA4) 
	{
    	try
    	{
			// A new bill has its number checked before printing orders.
			if (isInsert)
				this.ckeckNumberAdd(currentNumber, lastSaveGuid);
			
			// With new-after-order on, orders print without this activity and the bill clears;
			// otherwise a true result from printOrder keeps the bill open.
			if (this.posPatterns.isNewAfterOrder)
				this.printOrder(null, isLatinPrint, isPrintPreview, modelPrintOrder, isPageA4);
			else
			{
				if (this.printOrder(this, isLatinPrint, isPrintPreview, modelPrintOrder, isPageA4))
					return;
			}
			
	    	runOnUiThread(new Runnable() 
	        {
	            public void run() 
	            {
	            	try
	            	{
						clearRow();
	            		startChangeCard();
	            	} catch (Exception ex)
	            	{
	            		Global.addError("Acc270", ex);
	            	}
	            }
	   	}); 
    			
    	} catch (Exception ex)
		{
			Global.addError("Acc272", ex);
		}   	
		
	}

    /**
     * Applies only in Waiter1 and Catalogue modes and not when delivery is the main mode. Without
     * a table it arms isSendOrder, opens the table search on the UI thread and returns true; an
     * exception also returns true, stopping the order print.
     */
    public boolean checkTable() 
    {
    	if ((TypeApp.modeApp != ArbDbTypeApp.ModeApp.Waiter1) && (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Catalogue))
    		return false;
    	
    	if (isDeliveryMain)
    		return false;
    	
    	try
    	{
        	if (editTables.getGUID().equals("00000000-0000-0000-0000-000000000000"))
    		{
    	    	this.runOnUiThread(new Runnable() 
    	        {
    	            public void run() 
    	            {
    	            	try
    	            	{
    	            		isSendOrder = true;
    	            		editTables.requestFocus();
    	            		editTables.showSearch("", false);
    	            	} catch (Exception ex)
    	            	{
    	            		Global.addError("Acc667", ex);
    	            	}
    	            }
    	   	}); 
        	
        	return true;
    		}
        	
        	return false;
        	
    	} catch (Exception ex)
		{
			Global.addError("Acc656", ex);
			return true;
		}
    }
    
    /**
     * In waiter-type modes with a table already occupied by another open bill, finds the open bill
     * (state below 2) at that table. When the screen is new or already that bill, the details are
     * appended to it, orders print and the screen clears, returning true.
     */
    public boolean sendOrders() 
    {
     	if ((TypeApp.modeApp != ArbDbTypeApp.ModeApp.Waiter1) && 
     		(TypeApp.modeApp != ArbDbTypeApp.ModeApp.Catalogue) &&
     		(TypeApp.modeApp != ArbDbTypeApp.ModeApp.Delivery))
    		return false;
    	
		if (!isUseTable())
			return false;
		
       	String table = editTables.getGUID();
    	if (table.equals("00000000-0000-0000-0000-000000000000"))
    		return false;
    	
    	try
    	{
    		// Ищем текущий заказ
    		String where = " TableGUID = '" + sqlText(table) + "' and StateBill < " + Integer.toString(2);
    		
    		String orderGUID = Global.con().getValueGuid("Pos", "GUID", where);
    		if (!orderGUID.equals("00000000-0000-0000-0000-000000000000") && (currentGuid.equals(orderGUID) || currentGuid.equals("00000000-0000-0000-0000-000000000000")))
        	{
    			this.detailsAdapter.sendDetails(orderGUID);
    			this.printOrderGUID(orderGUID, false, modelPrintOrder, false);
    			
            	runOnUiThread(new Runnable() 
                {
                    public void run() 
                    {
                    	try
                    	{
							clearRow();
                    		startChangeCard();
                    	} catch (Exception ex)
                    	{
                    		Global.addError("Acc270", ex);
                    	}
                    }
           		}); 
            	
            	return true;
        	}
        	
        	return false;
        	
    	} catch (Exception ex)
		{
			Global.addError("Acc656", ex);
			return false;
		}    
     }
    
    /**
     * With table use on and a bill not in state 2, the selected table counts as used when another
     * bill in state below 2 holds it; the current bill is excluded. Errors count as used.
     */
    public boolean isUseTable()
    {
    	try
    	{
    		if (this.posPatterns.isTableUsed)
    		{
    			if (spinnerState.getIndex() == 2)
    				return false;
    			
    			String tableGUID = this.editTables.getGUID();
    			if (!tableGUID.equals("00000000-0000-0000-0000-000000000000"))
    			{
		    		String where = " TableGUID = '" + sqlText(tableGUID) + "' and StateBill < " + Integer.toString(2);
		    		if (!currentGuid.equals("00000000-0000-0000-0000-000000000000"))
		    			where += " and GUID <> '" + currentGuid + "' ";
		    		
		    		if (Global.con().getValueInt("Pos", "StateBill", where, -1) != -1)
		    			return true;
    			}
    		}
    		
    		return false;
    		
    	} catch (Exception ex)
		{
			Global.addError("Acc843", ex);
			return true;
		}
    }
    
    /**
     * Bills in state 3 need a delete power other than Block; errors allow.
     */
    public boolean isPermissionDelete()
    {
    	try
    	{
        	if ((this.spinnerState.getIndex() == 3) && (this.PowerDelete() == ArbDbClass.TypeFieldUser.Block))
        		return false;
        	
    		return true;
    		
    	} catch (Exception ex)
		{
			Global.addError("Acc845", ex);
			return true;
		}
    }
    
	@Override
	public boolean isCheckBeforeAddModified() 
	{
		// Runs the base checks first, then: at least one detail row, no negative net unless
		// allowed, and for payment type 1 the allow_futures right outside SmartPos plus a real
		// customer other than the default.
		if (!super.isCheckBeforeAddModified())
			return false;

		try
		{
			if (this.detailsAdapter.getTotalRows() == 0)
			{
		        Global.showMes(R.string.no_material);
		        return false;
			}
			
			if (!Setting.isSaveBillNegative && (this.editNet.getDouble() < 0))
			{
		        Global.showMes(R.string.mes_you_can_save_negative);
		        return false;
			}
			
			if (spinnerPayment.getIndex() == 1)
			{
				if (!ArbDbUser.isView("allow_futures") || (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos))
				{
			        Global.showMes(R.string.meg_you_power_sell_futures);
			        return false;
				}
				String customerGUID = editCustomers.getGUID();
				if (customerGUID.equals("00000000-0000-0000-0000-000000000000") || customerGUID.equals(posPatterns.defCustGUID))
				{
			        Global.showMes(R.string.meg_check_customer);
			        return false;
				}
			}
			
			// A mandatory table applies only to bill type 0.
			if (this.posPatterns.isMandatoryTable && (this.spinnerTypeBill.getIndex() == 0))
				if (editTables.getGUID().equals("00000000-0000-0000-0000-000000000000"))
				{
				    Global.showMes(R.string.meg_check_table);
				    
			        Global.showMes(R.string.meg_check_table);
					return false;
				}
				
			if (isUseTable())
			{
			    Global.showMes(R.string.meg_table_used_save);
				return false;
			}
			
			if (!isPermissionDelete())
			{
				Global.showMes(R.string.meg_you_not_permission_delete);
				return false;
			}
			
		} catch (Exception ex)
		{
			Global.addError("Acc844", ex);
		}
			
		return true;
	}
	
	public void showMatsState(boolean isShow)
	{
		// Records the pane and applies it; showStateBox does nothing unless groups and materials
		// share one screen.
		this.isShowMats = isShow;
		this.showStateBox();
	}
	
	private boolean isShowMats = false;		// false - show groups / true - show materials
    
    private void showStateBox()
    {
    	if (!isShowGroupsOneScreen)
    		return;
    	
		// The groups button appears with the materials pane; it is not hidden again when groups
		// return.
		if (isShowMats)
		{
			// View state
			findViewById(R.id.layoutGroupsView).setVisibility(View.GONE);	
			findViewById(R.id.layoutMatsView).setVisibility(View.VISIBLE);
			findViewById(R.id.butGroups).setVisibility(View.VISIBLE);
		}
		else
		{
			// View state
			findViewById(R.id.layoutGroupsView).setVisibility(View.VISIBLE);	
			findViewById(R.id.layoutMatsView).setVisibility(View.GONE);
		}		
    }
    
    // ************ Buttons **********
    public void clickGroups(View view)
   	{
       	this.showMatsState(false);
   	}

    public void clickDelivery(final View view)
    {
       	try
       	{
			// Without a host, the only delivery host is picked when exactly one exists.
			if (this.editHosts.getGUID().equals("00000000-0000-0000-0000-000000000000"))
			{
				int countDeliv = Global.conSync().getCount("Hosts", "IsDelivery = 1");
				if (countDeliv == 1)
					editHosts.setGUID(Global.conSync().getValueGuid("Hosts", "GUID", "IsDelivery = 1"));
			}
			// Forces bill type 3, then prints, closing when close-after-deliver is on or modified
			// bills are not active.
			this.spinnerTypeBill.setSelection(3);
			this.clickPrintPos(view, false, Setting.isCloseAfterDeliver || !Setting.isActiveModifiedBill(), Setting.isPrintPreview, false, true);
       	} catch (Exception ex)
       	{
       		Global.addError("Acc846", ex);
       	}
   	}
    
    @Override
    public void finish() 
	{
    	try
    	{
    		// Back from the materials pane in one-screen mode returns to groups instead of
    		// closing.
    		if (this.isShowGroupsOneScreen && this.isShowMats)
    		{
    			showMatsState(false);
    			return;
    		}
    		
    	} catch (Exception ex)
    	{
    		Global.addError("Acc732", ex);
    	}   	
		
		super.finish();
	}
	
	//********* Listeners **********
	
    public class menu_click implements View.OnClickListener 
    {
       	@Override
        public void onClick(View view) 
        {
       		try
       		{
       			// After setDisableMenu the button closes the screen; menu POS hides catalogue,
       			// style, cost, setting and lock items.
       			if (isDisableMenu)
       			{
    				finish();
       			}
       			else
       			{
               		AppMenuPos menu = new AppMenuPos();
               		// Редактор  меню 
               		if (isMenuPos)
               		{
               			menu.isCataloguePOS = false;
               			menu.isStylePOS = false;
               			menu.isCostPos = false;
               			menu.isSettingPos = false;
               			menu.isLockPos = false;
               		}
               		menu.execute(PosTouchBase.this, view);
       			}
       			
            } catch (Exception ex)
   	   		{
   	   			Global.addError("Acc955", ex);
   	   		}
        }
	}
	
    private class details_click implements View.OnClickListener 
    {
       	@Override
        public void onClick(View view) 
        {
       		// Every view using this listener must carry an Integer tag set in reloadNoteRest.
       		int index = (Integer)view.getTag();
          	if (index == posAddID)
        		detailsAdapter.setAddQty();
        	else if (index == posMinusID)
        		detailsAdapter.setMinusQty();
          	else if (index == posNotesID)
          		showNotes(false);
           	else if (index == posDeleteID)
        		setStateDeleteOrder(!isDeleteOrder);
           	else if (index == posOpenDrawerID)
        		openCashDrawerNew(view);
           	else if (index == posGiftID)
        		detailsAdapter.setGiftQty();
           	else if (index == posUpID)
        		setViewRestBill(-1);
           	else if (index == posDownID)
        		setViewRestBill(1);
           	else if (index == posMergeID)
        		mergeTable();
           	else if (index == posDeliveryID)
        		clickDelivery(view);
           	else if (index == posLocationID)
        		clickLocation();
           	else if (index == posSearchID)
        		clickSearch();
          	else if (index == posAddressID)
          		changeAddressCustomer(editCustomers.getGUID(), false);
          	else if (index == posSyncID)
          		Global.act.syncInActivity(PosTouchBase.this);
        }
	}  	
	
    private class details_long_clicker implements View.OnLongClickListener 
    {
       	@Override
		public boolean onLongClick(View view) 
        {
       		// Only the sync button reacts to a long press, opening the offline sync view.
       		int index = (Integer)view.getTag();
          	if (index == posSyncID)
          		Global.act.showSyncOffline(PosTouchBase.this, false);
          	
          	return true;
        }
	}    	  
    
    private class customeradd_clicker implements View.OnClickListener 
    {
       	@Override
        public void onClick(View view) 
        {
       		try
       		{
       			// The button tag becomes addressID, so 1 selects the second address in
       			// setAddressCustomerText.
       			addressID = (Integer)view.getTag();
       			setAddressCustomerText();
       			dialogsCustomerAdd.dismiss();
       			
            } catch (Exception ex)
   	   		{
   	   			Global.addError("Acc723", ex);
   	   		}
        }
    }    	
    
    private class card_click implements View.OnClickListener
	{
        @Override
        public void onClick(View view) 
        {
        	// Tag 0 opens the group cards and any other tag the material cards.
        	if (((Integer)view.getTag()) == 0)
    			startActivity(new Intent(PosTouchBase.this, CardGroups.class));
        	else
        		startActivity(new Intent(PosTouchBase.this, CardMaterials.class));
        }
	}
        
    private class menu_long_click implements View.OnLongClickListener 
	{   
		@Override
		public boolean onLongClick(View view) 
		{
			try
			{
           		// Unlike the short press, this ignores the disabled state and in menu POS hides
           		// only catalogue and style items.
           		AppMenuPos menu = new AppMenuPos();
           		if (isMenuPos)
           		{
           			menu.isCataloguePOS = false;
           			menu.isStylePOS = false;
           		}
        		menu.execute(PosTouchBase.this, view);
				
			} catch (Exception ex)
			{
				Global.addError("Acc952", ex);
			}
			
			return true;     
		}
	}  	  

	private void changePayment() 
	{
	}
	
    private class save_clicker implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
        	clickBeforeSaveOffersTotal();
        	clickSave(view);
       }
    }    
    
    private class save_order_clicker implements View.OnLongClickListener
    {
        @Override
		public boolean onLongClick(View view)
        {
        	try
        	{
        		showDialogWait(R.string.print_please_wait);
        		new Thread()
        		{
        			@Override
        			public void run()
        			{
        				boolean isSaveOk = false;
        				try
        				{
        					if (Global.isCheckConnect(PosTouchBase.this))
        					{
        						Global.con().transactionBegin();
        						// Saves with the second argument true and, in the same
        						// transaction, marks items not yet printed as printed by
        						// incrementing Printer; the bill is reloaded only on success.
        						if (addOrModified(false, true))
        						{
        							// Mark the unprinted items as sent
        							String sql = " update PosItems set  Printer = Printer + 1 ";
        							sql += " where (Printer=0) and ParentGUID = '" + currentGuid + "'";
        							Global.con().execute(sql);
        							isSaveOk = true;
        						}
        						Global.con().transactionSuccess();
        					}
        					else
        						Global.showMes(R.string.meg_error_connecting_database);
        					
        				} catch (Exception ex)
        				{
        					Global.addError("Acc605", ex);
        					Global.con().transactionRollback();
        				}
        				finally
        				{
        					if (isSaveOk)
        						getRecord(currentGuid);
        					closeDialogWait();
        				}
        			}
        		}.start();
        		
        	} catch (Exception ex)
        	{
        		Global.addError("Acc842", ex);
        	}
        	
        	return true;
       }
    }
    
    public class print_title_click implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
        	// Prints in the default language without closing the bill.
        	clickPrintPos(view, false, false, Setting.isPrintPreview, false, true);
       }
    }

    private class groups_clicker implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
        	clickGroups(view);
       }
    }
    
    private class print_clicker implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
        	clickPrint(view);
       }
    }

    private class notes_show_clicker implements View.OnLongClickListener
    {
        @Override
		public boolean onLongClick(View view)
        {
            showNotes(true);
            return true;
       }
    }
    
    private class print_orders_clicker implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
        	// In Catalogue mode orders are refused when reserved for the administrator, need the
        	// password dialog when protected, and print otherwise.
        	if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue) && Setting.isSaveOrdersAdministrator)
        		showMes(R.string.mes_only_system_administrator);
        	else if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue) && Setting.isSaveOrdersPassword)
        		showDialogPassword();
        	else
        		clickOrders(view, false, Setting.isPrintPreview, false);
        }
    }
    
    private class order_latin_clicker implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View view)
        {
        	// In Catalogue mode with administrator-only orders, a long press uses the password
        	// dialog or prints directly; otherwise it opens the order-printer menu.
        	if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue) && Setting.isSaveOrdersAdministrator)
        	{
	        	if (Setting.isSaveOrdersPassword)
	        		showDialogPassword();
	        	else
	        		clickOrders(view, false, Setting.isPrintPreview, false);
        	}
        	else
        		new AppMenuPrinterOrder().execute(PosTouchBase.this, view);
            
        	return true;
       }
    }
    
    private void showDialogPassword()
    {
    	try
    	{
            dialogPassword = new Dialog(this);
            dialogPassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogPassword.setContentView(R.layout.arb_db_login);
            Global.setLayoutLang(dialogPassword, R.id.layout_main);
            Global.setColorLayout(null, dialogPassword, R.id.layout_main, true);
            TextView textTitle = (TextView) dialogPassword.findViewById(R.id.textTitle);
            textTitle.setText(this.getLang(R.string.login));
            ArbDBEditText editUserName = (ArbDBEditText) dialogPassword.findViewById(R.id.editUsername);
            // The user name is prefilled from the stored user; the OK button is tagged 1 and
            // cancel 0.
            editUserName.setText(Setting.getUser(""));
           	Button buttonOk = (Button) dialogPassword.findViewById(R.id.buttonOK);
           	buttonOk.setTag(1);
           	buttonOk.setOnClickListener(new password_clicker());
           	
           	Button buttonCancel = (Button) dialogPassword.findViewById(R.id.buttonCancel);
           	buttonCancel.setTag(0);
           	buttonCancel.setOnClickListener(new password_clicker());

          	dialogPassword.setOnDismissListener(new DialogInterface.OnDismissListener() 
          	{
                public void onDismiss(DialogInterface dialog) 
                {
                }
            });
            
          	// Touching outside does not close the login dialog.
          	dialogPassword.setCanceledOnTouchOutside(false);
          	dialogPassword.show();
          	
    	} catch (Exception ex)
    	{
    		Global.addError("Acc737", ex);
    	}
    }
    
	private static String sqlText(String value)
	{
		// Doubles single quotes so a value fits inside a SQL string literal: a'b becomes a''b.
		// null is passed through.
		return (value == null) ? null : value.replace("'", "''");
	}
	
	private String setUserSqlSync(String userName, String password)
    {
    	try
    	{
	    	// Selects hosts whose stored password equals the encrypted input, then returns the
	    	// GUID of the first whose Name or LatinName equals the user name exactly or ignoring
	    	// case. No match or an error returns the all-zero GUID; the cursor is closed in
	    	// finally.
	    	String where = " Password = '" + sqlText(Global.encrypt(password).trim()) + "' ";     		
	    	String sql = "select GUID, Name, LatinName from Hosts where " + where;
    		ArbDbCursor cur = Global.conSync().rawQuery(sql);
    		try
    		{
	    		cur.moveToFirst();
	    		while (!cur.isAfterLast())
	    		{
    	    		String sys = cur.getStr("Name");
    	    		String sysLagin = cur.getStr("LatinName");
    	    		if (userName.equals(sys) || userName.equals(sysLagin) || 
    	    			userName.toUpperCase().equals(sys.toUpperCase()) ||
	    				userName.toUpperCase().equals(sysLagin.toUpperCase()))
    	    		{
    	    			String guid = cur.getGuid("GUID");
    	    			return guid;
    	    		}
    	    		
    	    		cur.moveToNext();
	    		}
	    		
	    		return "00000000-0000-0000-0000-000000000000";
    		}
    		finally
    		{
    			if (cur != null)
    				cur.close();
    		}
    		
    	} catch (Exception ex)
    	{
    		Global.addError("Acc743", ex);
    		
    		return "00000000-0000-0000-0000-000000000000";
    	}
    }
     
    private class password_clicker implements View.OnClickListener 
    {
       	@Override
        public void onClick(View view) 
        {
       		try
       		{
       			int tag = (Integer)view.getTag();
       			
       			// A matched host becomes the bill's host before orders print; a failed match
       			// clears the password field and keeps the dialog open.
       			if (tag == 1)
       			{
       			   	ArbDBEditText editUserName = (ArbDBEditText) dialogPassword.findViewById(R.id.editUsername);
       			   	ArbDBEditText editPassword = (ArbDBEditText) dialogPassword.findViewById(R.id.editPassword);
       			   	String guid = setUserSqlSync(editUserName.getStr().trim(), editPassword.getStr().trim());
           			if (guid.equals("00000000-0000-0000-0000-000000000000"))
           			{
           				editPassword.setText("");
           				Global.showMes(R.string.meg_sure_password);
           			}
           			else
           			{
           				editHosts.setGUID(guid);
           				clickOrders(butPrintOrders, false, Setting.isPrintPreview, false);
           				dialogPassword.dismiss();
           			}
       			}
       			else
       				dialogPassword.dismiss();
       			
            } catch (Exception ex)
   	   		{
   	   			Global.addError("Acc738", ex);
   	   		}
        }
	}   
    
    @Override
	public void closeDialogCust(String guid) 
	{
    	super.closeDialogCust(guid);
    	
		try
		{
			// After the base class, the customer search closes and the new customer is selected.
			editCustomers.closeDialog();
			editCustomers.setGUID(guid);
			
		} catch (Exception ex)
		{
			Global.addError("Acc743", ex);
		}
	}

    @Override
    public void changeStylePos()
    {
    	super.changeStylePos();

    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getLang(R.string.mes_change_shape_must_window));
        alert.setCancelable(false);
        alert.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	try 
            	{
                	// Style 2 switches to 0 and any other style to 2; the screen closes so the new
                	// layout applies on reopening.
                	if (posType == 2)
                        Setting.setStylePos(posPatternsGUID, 0);
                    else
                        Setting.setStylePos(posPatternsGUID, 2);
                	
                	finish();
                	
				} catch (Exception ex) 
				{
					Global.addError("Acc743", ex);
				}            
            }
        });
        
        alert.setNegativeButton(getLang(R.string.cancel), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            }
        });

        AlertDialog alertDialog = alert.create();
    	alertDialog.show();
	}
  
	@Override
	public double getWarehouseQty(String materialGUID)
	{
		try
		{
			// Any exception, such as no materials loaded yet, yields -9999999.
			return this.adapterMaterials.getWarehouseQty(materialGUID);
			
		} catch (Exception ex)
		{
			Global.addError("Acc743", ex);
			return -9999999;
		}
	}

	@Override
	public String getDateBill() 
	{
		// The bill date comes from the calendar editor's end-of-date value.
		return this.editDate.getDateEnd();
	}

	@Override
	public void setOpenTableMaterials(String tableGUID) 
	{
		super.setOpenTableMaterials(tableGUID);
		
       	// After the base class, marks the first detail row, and the second when a second material
       	// is configured, as opening materials when their GUIDs match the configured ones ignoring
       	// case.
       	if (tableGUID.equals("00000000-0000-0000-0000-000000000000"))
       		return;
       	
       	// Опция таблицы "Открыть со счетом" не используется 
       	if (Setting.openTableMaterials1.equals("00000000-0000-0000-0000-000000000000"))
       		return;
       	
       	if (this.detailsAdapter.getCountRow() == 0)
       		return;
       	
       	try
       	{
       		if (this.detailsAdapter.rows[0].matGUID.toUpperCase().equals(Setting.openTableMaterials1.toUpperCase()))
       			this.detailsAdapter.rows[0].isOpenMaterials = true;
       		if (!Setting.openTableMaterials2.equals("00000000-0000-0000-0000-000000000000") && (this.detailsAdapter.getCountRow() > 1) &&  
           		this.detailsAdapter.rows[1].matGUID.toUpperCase().equals(Setting.openTableMaterials2.toUpperCase()))
       			this.detailsAdapter.rows[1].isOpenMaterials = true;
       		
       	} catch (Exception ex) 
		{
   			Global.addError("Acc825",ex);
		}       	  	
	}

    private void changeTable(String tableGUID, boolean isMaterialOpen) 
	{
    	// Ignores the all-zero GUID and calls made while a record or table change is in progress.
    	if (tableGUID.equals("00000000-0000-0000-0000-000000000000"))
    		return;
    	
    	if (isChangeTable)
    		return;
    	
    	isChangeTable = true;
    	
    	try
    	{
    		// A new empty bill first looks for an open bill (state below 2) at the table and loads
    		// it instead.
    		boolean isEmpty = (indexDetails == -1);
    		// ищем ранее открытые Pos по данному столу 
       		if (currentGuid.equals("00000000-0000-0000-0000-000000000000") && isEmpty)
    		{
	    		String where = " TableGUID = '" + sqlText(tableGUID) + "' and StateBill < " + Integer.toString(2);
	    		String guid = Global.con().getValueGuid("Pos", "GUID", where);
	    		if (!guid.equals("00000000-0000-0000-0000-000000000000"))
	    		{
	    			this.clickGetRecord(-1, guid);
	    			return;
	    		}
    		}
       		
       		// Otherwise the bill type is set to 0.
       		spinnerTypeBill.setIndex(0);
       		
			// Открывающие материалы - только для нового чека и стола с этой опцией
       		if (!isMaterialOpen || Setting.openTableMaterials1.equals("00000000-0000-0000-0000-000000000000") || !currentGuid.equals("00000000-0000-0000-0000-000000000000"))
       			return;

			// Adding requires a zero total quantity; each added row is flagged as opening
			// material, otherwise a message explains why none were added.
			if (this.detailsAdapter.getTotalItems().qtyTotal == 0)
			{
				this.addMaterial(Setting.openTableMaterials1, 1, 0, "", true);
				if (indexDetails >= 0)
					this.detailsRow[indexDetails].isOpenMaterials = true;
				if (!Setting.openTableMaterials2.equals("00000000-0000-0000-0000-000000000000"))
				{
					this.addMaterial(Setting.openTableMaterials2, 1, 0, "", true);
					if (indexDetails >= 0)
						this.detailsRow[indexDetails].isOpenMaterials = true;
				}
			}
			else
				showMes(R.string.mes_opening_materials_connot_added);
		
    	} catch (Exception ex)
		{
			Global.addError("Acc322",ex);
		}
    	finally
    	{
    		isChangeTable = false;
    	}
	}
    
	@Override
	public ArbDbClass.TypeFieldUser getTypeAddMaster(ArbDbClass.TypeFieldUser isAdd)
	{
		// Waiter1, Delivery and Catalogue modes always allow adding; other modes keep the given
		// power.
		if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1) ||
			 (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) || 
			 (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue))
			return ArbDbClass.TypeFieldUser.Allow;

		return isAdd;
	}
	
	@Override
	public ArbDbClass.TypeFieldUser getTypeModifiedMaster(ArbDbClass.TypeFieldUser isModified)
	{
		// The same three modes always allow modifying; other modes keep the given power.
		if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1) ||
				 (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) || 
				 (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue))
				return ArbDbClass.TypeFieldUser.Allow;

		return isModified;
	}
}
