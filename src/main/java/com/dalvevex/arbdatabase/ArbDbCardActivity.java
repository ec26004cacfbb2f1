/*
 * Runs a single-record editing screen on top of ArbDbSearchActivity. startSetting finds the card
 * views and attaches their handlers, clears the form, and then loadExtras may open a record named
 * in the intent. The navigation methods build SQL that picks one row ordered by numberField and
 * pass it to getSql, which sets currentNumber and currentGuid and loads that row. Add, modify,
 * save and delete each run on a worker thread inside a connection transaction behind a wait
 * dialog, and view changes are posted back with runOnUiThread. openPower combines user rights with
 * app mode, sync, offline and fiscal-lock state into the type*Master fields, and the type*Temp
 * fields override them per operation through the Power* getters.
 */
package com.dalvevex.arbdatabase;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbColorPickerDialog;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbDialogImage;
import com.dalvevex.arbstandard.ArbGlobal;
import com.dalvevex.arbstandard.ArbImage;

public class ArbDbCardActivity extends ArbDbSearchActivity {	

	//****************Master**********************
	
	public int modelPrintBill = 0;
	
	/**
	 * When false, startSetting hides the New button layout, and modifiedRowMaster stops clearing
	 * the form after a save; openPower sets it false for Printers in SmartPos mode, so openPower
	 * must run before startSetting for that to show.
	 */
	public boolean isNew = true;
	/**
	 * clickSave passes this as the isClear argument of addOrModifiedTransaction.
	 */
	public boolean isNewSave = true;
	/**
	 * Set by addRow and modifiedRow once their checks pass; finish and checkCloseAfter read it
	 * (together with isEnableRefreshData) to call refreshData instead of closing, and reset it
	 * afterwards.
	 */
	public boolean isRefreshData = false;
	/**
	 * Comma-separated list of quoted GUIDs built by addHistoryGUID and handed to
	 * ArbDbSyncOffline.showSyncOffline2 by refreshData.
	 */
	public String historyGUID = "";
	
	/**
	 * Copied from IsActiveCloseCard when loadExtras opens a record or fills a name;
	 * checkCloseAfter reads it after a successful add or modify, and getRecordMaster and getSql
	 * reset it to false.
	 */
	private boolean isCloseAfterExtras = false;
	
	/**
	 * Reset in clearRow and getRecordSecurity; set only when the loaded row has SecurityID 2,
	 * belongs to another user and the current user is not an admin.
	 */
	public boolean isConfidentialityHigh = false;
	/**
	 * Read from the cursor only when isDeleteFinal is false; while it is true, checkSecurity
	 * refuses every add or modify.
	 */
	public boolean f_IsRecycleBin =false;
	/**
	 * Chooses the delete confirmation text and whether getRecordSecurity reads the IsRecycleBin
	 * column.
	 */
	public boolean isDeleteFinal = true;

	/**
	 * Bitmap picked or captured but not yet written; saveImage stores it, and loadImage drops it
	 * when another record is shown.
	 */
	private Bitmap bmpCard;	
	/**
	 * Content URI created for the camera output in image_long_clicker and read back in
	 * activityResultCamera, so both steps must refer to the same capture.
	 */
	private Uri imageUri;
	private Button buttontColor;	
	
	/**
	 * The image-related and navigation views below are found only when isCardOptions is true, so
	 * they stay null otherwise; stateButton returns early on a null imageFirst for that reason.
	 */
	public ImageView imageGrid;
	private ImageView imageAdd;
	private ImageView imageDelete;
	private ImageView imageNew;
	private ImageView imageModified;

	private ImageView imageLast;
	private ImageView imageNext;
	private ImageView imagePrior;
	private ImageView imageFirst;	
	private ImageView imageFavorites;
	private ImageView imageCard;
	public  ImageView imageSecurity;
	
	/**
	 * Shows currentNumber through setEditNumber, blank for -1.
	 */
	public ArbDBEditTotal editNumber;
	public ArbDBEditText editCode;
	public ArbDBEditText editName;
	public ArbDBEditText editLatinName;
	public ArbDBEditText editNotes;
	public ArbDBEditText editField;
	public ArbDBEditText editOrder;
	
	public CheckBox checkIsView;
			
	/**
	 * f_SecurityID is the level shown and edited on screen, while f_SecurityBasicID,
	 * f_UserBasicGUID and f_ModifiedDateBasic keep the values as loaded, which checkSecurity
	 * compares against.
	 */
	public int f_SecurityID = 0;
	public int f_SecurityBasicID = 0;
	/**
	 * Owner of the shown record; clearRow sets it to the current user, and the High power checks
	 * compare it with ArbDbGlobal.userGUID ignoring case.
	 */
	public String f_UserGUID = "";
	public String f_UserBasicGUID = "";
	public String f_ModifiedDate = "";
	public String f_ModifiedDateBasic = "";
	
	/**
	 * -1 means no record is loaded; prior, stateButton and setEditNumber each branch on that
	 * value.
	 */
	public int  currentNumber = -1;
	/**
	 * Reset to the all-zero GUID by clearRow and newRow; addOrModified, isCheckBeforeAddModified
	 * and isAllowChangeCard choose between the add and modify paths by comparing against that same
	 * text.
	 */
	public String  currentGuid = "00000000-0000-0000-0000-000000000000";
	public String  lastSaveGuid = "00000000-0000-0000-0000-000000000000";		
	
	/**
	 * Must be true, together with isRefreshData, before finish or checkCloseAfter call
	 * refreshData.
	 */
	public boolean isEnableRefreshData = false;
	/**
	 * Only assigned here; when true, navigation and stateButton also order and filter by guidField
	 * so rows sharing one number can be stepped through one by one.
	 */
	private boolean isCheckGUID = false;
	/**
	 * When true, startSetting wires the image view and clearRow and getRecord load the stored
	 * image for the record.
	 */
	public boolean isImageCard = false; 
	/**
	 * When true, the colour layout is shown and getColorField adds the Color column to the select
	 * list.
	 */
	public boolean isColorCard = false; 
	/**
	 * When true the Latin name layout follows ArbDbSetting.isShowLatinName; when false it stays
	 * visible whatever that setting says. isShowCodeCard does the same for the code layout.
	 */
	public boolean isLatinCard = true;
	public boolean isShowCodeCard = true;
	/**
	 * When true, checkChangesSaveAll still offers to save even if the add or modify power is
	 * blocked.
	 */
	public boolean isCheckSyncClose = false;	
	/**
	 * Holds the value returned by ArbDbGlobal.getColorDB in setColor.
	 */
	public int colorCard = 0xFFFFFF;
	
	/**
	 * When false, startSetting skips finding and wiring every card control, and the clearRow call
	 * after it is skipped.
	 */
	public boolean isCardOptions = true; 

	/**
	 * Tags stored on the card buttons; card_click reads them back to pick the action, so each
	 * value must stay distinct.
	 */
	private final int addID = 1;
	private final int gridID = 2;
	private final int lastID = 3;
	private final int nextID = 4;
	private final int priorID = 5;
	private final int firstID = 6;
	private final int deleteID = 7;
	private final int modifiedID = 8;
	private final int newID = 9;
	private final int securityID = 10;
	
	//****************Title**********************

	public String titleText = "";
	
	//****************Buttons**********************
	
	public boolean IsActiveCloseCard =false;
	/**
	 * When true, clearRow fills editCode from ArbDbGlobal.getCode for the table; otherwise the
	 * code starts empty.
	 */
	public boolean isAutoCode = true;
	/**
	 * Enabled states worked out by stateButton and applied to the views on the UI thread.
	 */
	private boolean addButton = true;
	private boolean modifiedButton = true;
	private boolean deleteButton = true;
	private boolean firstButton = true;
	private boolean priorButton = true;
	private boolean nextButton = true;
	private boolean lastButton = true;

	//****************Images**********************
	
	private final int addImageID = 0;
	/**
	 * Tags for image_click only; they share values with the card tags (deleteImageID equals
	 * addID), which works because card_click never sees these views.
	 */
	private final int deleteImageID = 1;
	/**
	 * Set by a tap on the image delete button; saveImage then deletes the stored image instead of
	 * writing bmpCard. loadImage and a new pick reset it.
	 */
	private boolean isDeleteImage = false;
	
	/**
	 * When false, checkSecurity skips the owner check for confidential records.
	 */
	public boolean IsSecurity = true;

	//****************Powers**********************
	
	private ArbDbClass.TypeFieldUser typeAddMaster = ArbDbClass.TypeFieldUser.Allow;
	/**
	 * Base permission for each operation, filled by openPower.
	 */
	private ArbDbClass.TypeFieldUser typeModifiedMaster = ArbDbClass.TypeFieldUser.Allow;
	private ArbDbClass.TypeFieldUser typeDeleteMaster = ArbDbClass.TypeFieldUser.Allow;
	private ArbDbClass.TypeFieldUser typeBrowseMaster = ArbDbClass.TypeFieldUser.Allow;
	private ArbDbClass.TypeFieldUser typeSaveMaster = ArbDbClass.TypeFieldUser.Allow;

	/**
	 * Per-operation overrides: None falls back to the matching master value, while Allow or Block
	 * replace it in the Power* getters.
	 */
	private ArbDbClass.PowerTemp typeAddTemp = ArbDbClass.PowerTemp.None;
	private ArbDbClass.PowerTemp typeModifiedTemp = ArbDbClass.PowerTemp.None;
	private ArbDbClass.PowerTemp typeDeleteTemp = ArbDbClass.PowerTemp.None;
	private ArbDbClass.PowerTemp typeSaveTemp   = ArbDbClass.PowerTemp.None;


	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    }
		
	    //************************************************************************************************************************//
		// Start
		//************************************************************************************************************************//
		
		public void startSetting() {		
			// Language and colour are applied to the whole layout before any view is looked up
			// below.
			ArbDbGlobal.setLayoutLang(this, R.id.layout_main);
			ArbDbGlobal.setColorLayout(this, R.id.layout_main);
			setChangeLayout(this, R.id.layout_main);
			
			// A failure anywhere in this block is logged as DB001 and the rest of startSetting
			// still runs.
			try {
				//**************Layout**************
				
				ImageView imageMenu = (ImageView)findViewById(R.id.imageMenu);
				imageMenu.setOnClickListener(new close_click());
				// A long click on the menu image opens AppMenuBill rather than closing.
				imageMenu.setOnLongClickListener(new card_latin_clicker());
		
				
				// Everything inside this block depends on the card layout ids; without card
				// options none of these fields are assigned.
				if (isCardOptions)
				{ 
				imageGrid = (ImageView)findViewById(R.id.imageGrid);
				imageGrid.setTag(gridID);
				imageGrid.setOnClickListener(new card_click());
				
				imageAdd = (ImageView)findViewById(R.id.imageAdd);
				imageAdd.setTag(addID);
				imageAdd.setOnClickListener(new card_click());

				imageDelete = (ImageView)findViewById(R.id.imageDelete);
				imageDelete.setTag(deleteID);
				imageDelete.setOnClickListener(new card_click());

				imageNew = (ImageView)findViewById(R.id.imageNew);
				imageNew.setTag(newID);
				imageNew.setOnClickListener(new card_click());
				
				imageModified = (ImageView)findViewById(R.id.imageModified);
				imageModified.setTag(modifiedID);
				imageModified.setOnClickListener(new card_click());
				
				editCode = (ArbDBEditText)findViewById(R.id.editCode);
				editName = (ArbDBEditText)findViewById(R.id.editName);
				editLatinName = (ArbDBEditText)findViewById(R.id.editLatinName);
				editNotes = (ArbDBEditText)findViewById(R.id.editNotes);
				editOrder = (ArbDBEditText)findViewById(R.id.editOrder);
				editField = (ArbDBEditText)findViewById(R.id.editField);

				checkIsView = (CheckBox)findViewById(R.id.checkIsView);

				imageFavorites = (ImageView)findViewById(R.id.imageFavorites);
				imageFavorites.setOnClickListener(new fav_clicker());
				imageFavorites.setOnLongClickListener(new fav_delete_clicker());
				
				// The favorites layout is made visible only in the Account, Business1 and POS
				// modes.
				if(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || 
					ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || 
					ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)
				{
					findViewById(R.id.layoutFavorites).setVisibility(View.VISIBLE);
				}
			
				imageLast = (ImageView)findViewById(R.id.imageLast);
				imageLast.setTag(lastID);
				imageLast.setOnClickListener(new card_click());
				
				imageNext = (ImageView)findViewById(R.id.imageNext);
				imageNext.setTag(nextID);
				imageNext.setOnClickListener(new card_click());
	
				editNumber = (ArbDBEditTotal)findViewById(R.id.editNumber);
				// Marks offline connections by giving the number box an orange background.
				if (ArbDbGlobal.isConOffline1)
				{
					editNumber.setBackgroundColor(0xFFFFA500);
				}
				
				imagePrior = (ImageView)findViewById(R.id.imagePrior);
				imagePrior.setTag(priorID);
				imagePrior.setOnClickListener(new card_click());
				
				imageFirst = (ImageView)findViewById(R.id.imageFirst);
				imageFirst.setTag(firstID);
				imageFirst.setOnClickListener(new card_click());
		
				imageSecurity = (ImageView)findViewById(R.id.imageSecurity);
				imageSecurity.setTag(securityID);
				imageSecurity.setOnClickListener(new card_click());
				
				// Right-to-left layouts get mirrored arrow images so first and last still point
				// outward.
				if(isUseRightAutoLang)
				{
					imageLast.setImageResource(R.drawable.arb_db_arrow_last_r);
					imageNext.setImageResource(R.drawable.arb_db_arrow_next_r);
					imagePrior.setImageResource(R.drawable.arb_db_arrow_prior_r);
					imageFirst.setImageResource(R.drawable.arb_db_arrow_first_r);
				}
				
				if(ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Account && 
				   ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1 && 
				   ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.POS)
				{
					findViewById(R.id.layoutSecurity).setVisibility(View.GONE);
				}
				
				//**************Images**************
				
				if (isImageCard)
				{
					imageCard = (ImageView)findViewById(R.id.imageCard);
					imageCard.setTag(addImageID);

					// This local imageDelete hides the field of the same name; the field keeps the
					// record delete button while this one deletes only the image.
					final ImageView imageDelete = (ImageView)findViewById(R.id.imageDeleteImage);
					imageDelete.setTag(deleteImageID);								

					// Loads whatever ArbDbSdcard holds for the all-zero GUID, falling back to the
					// default drawable, and clears any pending bitmap.
					loadImage("00000000-0000-0000-0000-000000000000");	
					
					final TextView textCardImage = (TextView)findViewById(R.id.textCardImage);
					// The size label matches the 400 by 400 resize that saveImage applies to
					// non-Gallery tables.
					textCardImage.setText("400*400");
					
					// Image editing is wired only for SQLite2 or MySQL as the main database; with
					// any other type the image cannot be tapped and its delete button is hidden.
					if (ArbDbGlobal.getTypeMain() == ArbSQLClass.TypeSQL.SQLite2 ||
					    ArbDbGlobal.getTypeMain() == ArbSQLClass.TypeSQL.MySQL)
					{
						imageCard.setOnClickListener(new image_click());
						imageCard.setOnLongClickListener(new image_long_clicker());
						imageDelete.setOnClickListener(new image_click());
					}
					else
					{
						imageDelete.setVisibility(View.GONE);
					}
				}
				
				//**************Color**************
				
				if (isColorCard)
				{
					findViewById(R.id.layoutColor).setVisibility(View.VISIBLE);
					buttontColor = (Button)findViewById(R.id.buttontColor);
					buttontColor.setOnClickListener(new color_clicker());
					// Sets colorCard and paints the button white as the starting colour.
					setColor(Color.WHITE);
				}
	
				//**************Power Button**************
				
				
				if (ArbDbGlobal.isAppSync() && !tableName.equals("Printers") && !tableName.equals("Customers"))
				{
					// Sync apps hide add and modify except for Printers and Customers, in line
					// with the blocks openPower sets for sync mode.
					findViewById(R.id.layoutAdd).setVisibility(View.GONE);
					findViewById(R.id.layoutModified).setVisibility(View.GONE);
				}
				
				// Waiter1 and Delivery modes on Printers or Customers lose the grid, New and
				// navigation arrows.
				if ((tableName.equals("Printers") || tableName.equals("Customers")) && 
					(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1 || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery))
				{
					findViewById(R.id.layoutGrid).setVisibility(View.GONE);
					findViewById(R.id.layoutNew).setVisibility(View.GONE);
					findViewById(R.id.layoutArrowMain).setVisibility(View.GONE);
				}
				
				// isNew must already be final here, since this only runs once.
				if (!isNew)
				{
					findViewById(R.id.layoutNew).setVisibility(View.GONE);
				}
	
				if (typeAddMaster == ArbDbClass.TypeFieldUser.Block){
					findViewById(R.id.layoutAdd).setVisibility(View.GONE);
				} 
	
				if (typeModifiedMaster == ArbDbClass.TypeFieldUser.Block){
					findViewById(R.id.layoutModified).setVisibility(View.GONE);
				} 
	
				// When nothing can be added, modified or created, the three layouts become
				// INVISIBLE, overriding the GONE set above, so they keep their space.
				if (!isNew && typeAddMaster == ArbDbClass.TypeFieldUser.Block && typeModifiedMaster == ArbDbClass.TypeFieldUser.Block){
					findViewById(R.id.layoutNew).setVisibility(View.INVISIBLE);
					findViewById(R.id.layoutAdd).setVisibility(View.INVISIBLE);
					findViewById(R.id.layoutModified).setVisibility(View.INVISIBLE);
				}
				
				// Blocked delete power hides the delete button for the life of the screen.
				if (typeDeleteMaster == ArbDbClass.TypeFieldUser.Block){
					findViewById(R.id.layoutDelete).setVisibility(View.GONE);
				} 
				}
				//**************LayoutCenter**************
				
				setHidePortrait(R.id.layoutArrowMain);
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB001",ex);
			}

			// Kept in its own try so a missing Latin name or code layout does not skip the setup
			// before it.
			try {
				if (!ArbDbSetting.isShowLatinName && isLatinCard){
					findViewById(R.id.layoutLatinName).setVisibility(View.GONE);
				} 
				
				if (!ArbDbSetting.isShowCodeCard && isShowCodeCard){
					findViewById(R.id.layoutCode).setVisibility(View.GONE);
				} 
			
			} catch (Exception ex) {
				ArbDbGlobal.addMes("Not ShowLatinName" + ex.getMessage());
			}
			
			// Without card options there is no record on the screen to clear.
			if (isCardOptions)
				clearRow();

			// Runs after clearRow so the change tracking starts from the empty form.
			startChangeCard();
			
			reloadTitle();
	
			try {
				gravityTextView(R.id.layoutCards);
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB323", ex);
			}

			// Runs last so a record or name from the intent replaces the freshly cleared form.
			loadExtras();
			
			
		}
		
		/**
		 * Builds a quoted list; for example calls with a then b leave historyGUID as 'a', 'b'.
		 */
		public void addHistoryGUID(String guid)
		{
			if (historyGUID.equals(""))
				historyGUID = "'" + guid + "'";
			else
				historyGUID = historyGUID + ", '" + guid + "'";
		}
		
		//**********************************************************************************//

		public void setEditNumber(int inNumber,boolean isHighlight)
		{
			// -1 shows an empty box; isHighlight paints the number red, which clearRow uses for
			// the next new number, while loaded records use black.
			try
			{
				if (editNumber != null)
				{
				if (inNumber == -1) {
						editNumber.setText("");
				}		
				else {		
					editNumber.setText(Integer.toString(inNumber));
				}
						
				if (isHighlight)
					editNumber.setTextColor(Color.RED);
				else
					editNumber.setTextColor(Color.BLACK);
				}
					
			}
			catch (Exception ex) {
				ArbDbGlobal.addError("DB324", ex);
			}			
		}
		
		/**
		 * Opens the record or fills the name passed in the intent extras.
		 * */
		
		public void loadExtras() {
			// Any exception in here is swallowed without logging, leaving the screen on the
			// cleared form.
			try {				
				if (getIntent().getExtras() != null) {					
					// The GUID extra wins: a name extra is looked at only when no usable GUID is
					// present.
					String guid = this.getIntent().getExtras().getString("GUID");
					
					// Null and badly formed values skip straight to the name check, as do empty
					// text and the all-zero GUID.
					if (guid!=null && isGuidText(guid))
					if (!guid.equals("") && !guid.equals("00000000-0000-0000-0000-000000000000")) {					
						ArbDbGlobal.addMes("loadExtras guid:" + guid);					
						getRecordMaster(guid,true);
						// Set after getRecordMaster returns, because getRecordMaster clears
						// isCloseAfterExtras before starting its thread.
						isCloseAfterExtras =IsActiveCloseCard;
						return;
					}
					
					// The name extra is used only when the layout has a name box.
					if (editName != null)
					{
						String name = this.getIntent().getExtras().getString("Name");
						if (name!=null)
						if (!name.equals(""))
						{
							ArbDbGlobal.addMes("loadExtras name:" + name);	
							loadExtrasName(name.trim());		
							isCloseAfterExtras = IsActiveCloseCard;
						}
					}
				}
			} catch (Exception ex) {
			}
		}

		public void loadExtrasName(String name) {
			editName.setText(name);	
		}

		private static boolean isGuidText(String value) {
			// Accepts 8-4-4-4-12 hex groups in either case, each brace optional on its own, so
			// both 1234ABCD-0000-1111-2222-333344445555 and the same text with only a trailing
			// brace match.
			return value.matches("\\{?[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}\\}?");
		}
			
		/**
		  * @category Title
		  */
		public void reloadTitle() {	
			try {
			// Listeners are attached before the null check, so they are present even when
			// titleText is null.
			TextView textTitle = (TextView)findViewById(R.id.textTitle);
			textTitle.setOnClickListener(new clear_mes_click());

			textTitle.setOnLongClickListener(new processor_click());
		    // A null or empty titleText leaves the title the layout already has.
		    if(titleText== null)
		        return;
			if ( !titleText.equals(""))
			{
				textTitle.setText(titleText);
			}
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB036", ex);
			}
		}
		
		//**********************************************************************************//
		//**************Security**************
		public void clickSecurity(View v) {
			// The security menu opens only when the user may view the confidentiality field.
			if (ArbDbUser.isView("confidentiality"))
				new AppMenuSecurity().execute(this,v);	
		}
		
		//**********************************************************************************//
		//**************AppMenuBill**************
		
		public class card_latin_clicker implements View.OnLongClickListener{
	    	@Override
	    	public boolean onLongClick(View v) {
	    		try {	    		
	    			// Runs on the UI thread; failures are logged as DB376 and the long click is
	    			// still reported as handled.
	    			new AppMenuBill().execute(ArbDbCardActivity.this,v);

	    		} catch (Exception ex) {
	    			ArbDbGlobal.addError("DB376", ex);
	    		}
	    		return true;
	    	}
	    }
		
		//**************Card Buttons**************
		
		private class card_click implements View.OnClickListener{
	    	@Override
	    	public void onClick(View v) {
	    		try {
	    			// A view with no Integer tag throws here and is logged as DB377 without any
	    			// action.
	    			int intTag = ((Integer)v.getTag()).intValue();
	    			
	    			if (intTag == addID)
	    				addRowMaster(null,true,true);
	    			else if (intTag == gridID)
	    				clickDialogSearch();
	    			else if (intTag == firstID)
	    				first(true);
	    			else if (intTag == priorID)
	    				prior();
	    			else if (intTag == nextID)
	    				next(true);
	    			else if (intTag == lastID)
	    				last();
	    			else if (intTag == newID)
	    				clickNewRow();
	    			else if (intTag == modifiedID)
	    				modifiedRowMaster(null,true,true);
	    			else if (intTag == deleteID)
	    				clickDeleteBill();
	    			else if (intTag == securityID)
	    				clickSecurity(v);
	    		} catch (Exception ex) {
	    			ArbDbGlobal.addError("DB377", ex);
	    		}
	    	}
	    }
	    
		//**********************************************************************************//
		//**************Bill All**************
	    
		public void clickDeleteBill()
		{
			clickDeleteRow();
		}
	    
		public void clickNewRow()
		{
			newRow();
		}	    

		public void clickDialogSearch()
		{
			dialogSearch("");
		}	 
		
		/**
		 * Returns false silently for blocked delete power, with a message for a High power record
		 * owned by another user, and with a message when any table in deleteTable still refers to
		 * currentGuid. An exception is logged and the method then returns true.
		 */
		public boolean isCheckBeforeDelete() {	
			try {	
				if (PowerDelete() == ArbDbClass.TypeFieldUser.Block){									
					return false;			
				}		

				// High power lets users delete only records they own, compared without regard to
				// case.
				if (PowerDelete() == ArbDbClass.TypeFieldUser.High && !f_UserGUID.toUpperCase().equals(ArbDbGlobal.userGUID.toUpperCase()))
				{					
					showMesDialog(R.string.mes_you_have_permission_delete);	
					return false;
				}

				if (deleteTable != null) { 
					for (int i=0;i<deleteTable.length;i++) {
						
						String field = deleteTable[i].fieldName;
						// An empty fieldName is derived from the table name by dropping its last
						// letter, so a table named Customers is looked up by CustomerGUID.
						if (field.equals(""))
							field = tableName.substring(0,tableName.length()-1) + "GUID";
						
						
						// Counts rows in the dependent table that point at the current record; a
						// single one blocks the delete.
						int num = ArbDbGlobal.con().getCount(deleteTable[i].tableName, field + " = '"+ currentGuid + "'");						
						ArbDbGlobal.addMes(deleteTable[i].tableName + ":" + Integer.toString(num));						
						if(num>0) {
							ArbDbGlobal.showMes(R.string.meg_card_can_not_delete_used);
							return false;
						}
					}
				}
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB378", ex);
			}
			return true;	
		}
		
		public void clickDeleteRow() {		
			try {		
				// All checks run before the dialog, so a refused delete never shows the
				// confirmation.
				if (!isCheckBeforeDelete()) return;
				AlertDialog.Builder aa = new AlertDialog.Builder(this);
				
				// isDeleteFinal only changes the wording here; the delete itself is whatever
				// deleteRow runs.
				if (isDeleteFinal)
					aa.setMessage(getLang(R.string.meg_delete_record));
				else
					aa.setMessage(getLang(R.string.meg_want_transfer_record_recycle_bin));
				
				// Not cancellable, so the user must press OK or Cancel.
				aa.setCancelable(false);
				aa.setPositiveButton(getLang(R.string.acc_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK hands over to deleteRowMaster, which deletes on a worker thread.
						deleteRowMaster();
					}
				});
				
				aa.setNegativeButton(getLang(R.string.acc_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						dialog.cancel();	

					}					
				});
				
				AlertDialog alert = aa.create();
				alert.show();
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB029", ex);
			}
		}
	
		//**********************************************************************************//
		//**************Main All**************

		public void clearRow() {
			// Delegates with isGetNull set to true.
			clearRow(true);
		}
		
		/**
		 * For callers on worker threads that need the form cleared on the UI thread.
		 */
		public void clearRowOnThread()
		{
			runOnUiThread(new Runnable() {
			     public void run() {				    	 
			    	 clearRow();		    	 
			     }
			});	
		}
		
		/**
		 * Resets the form, ownership and security fields, currentNumber and currentGuid, then
		 * shows the next free number highlighted. A failure in the first block is logged as DB347
		 * and the button refresh below still runs.
		 */
		public void clearRow(boolean isGetNull) {
			
			try {
								
				isConfidentialityHigh = false;
				
				if (editCode != null) {	
					// The auto code is computed with the same table and whereNumberField that
					// numbering uses.
					if (isAutoCode)
					{
						editCode.setText(ArbDbGlobal.getCode(tableName , codeField, whereNumberField));	
					}
					else
					{
						editCode.setText("");
					}
				}
				
				if (editName != null) {				
					editName.clearTextSecurity();	
				}
				
				if (editLatinName != null) {
					editLatinName.clearTextSecurity();
				}
				
				if (editNotes != null) {				
					editNotes.clearTextSecurity();
				}
				
				if (editOrder != null) {	
					editOrder.setText("");
				}
				
				if (editField != null) {
					editField.setText("");	
				}
				
				if (checkIsView != null) {
					checkIsView.setChecked(true);	
				}

				
				// Stamping now and the current user makes a new record owned by this user for the
				// later ownership checks.
				f_ModifiedDate = ArbDbGlobal.getDateTimeNow();
				
				f_UserGUID = ArbDbGlobal.userGUID;
				
				f_SecurityID = 0;
				f_IsRecycleBin = false;
				f_SecurityBasicID = 0;
				// setSecurity reads imageSecurity, so this line needs the card options wired;
				// otherwise it throws and lands in the DB347 handler.
				setSecurity(0);

				currentNumber = -1;
				currentGuid = "00000000-0000-0000-0000-000000000000";
				// Shows max number plus one in red; getNewNumber queries the database on the
				// calling thread.
				setEditNumber(getNewNumber(),true);	

				if (isImageCard)
				{	
					loadImage("00000000-0000-0000-0000-000000000000");	
				}

			 } catch (Exception ex) { 
				ArbDbGlobal.addErrorCheck("DB347",ex,tableName); 
			} 
			
			try {
			
				// stateButton counts rows on the calling thread and posts the button states to the
				// UI thread.
				stateButton();				
				
				if (editName != null)
				    editName.requestFocus();
				
				startChangeCard();	
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB033", ex);
			}
		}
		
		//**********************************************************************************//
		//**************Main Add**************
		
		public void addRowMaster(final View view,final boolean isClear,final boolean isRefresh) { 	
			
			// deforeSave runs on the calling thread before the wait dialog, so overrides can still
			// read and change views.
			deforeSave();
			showDialogWait(view,R.string.meg_add_please_wait);
						
			// The save runs off the UI thread; everything in finally, including afterAdd, also
			// runs on this worker thread.
			new Thread() {
                public void run() {
                    boolean isAdd = false;
                    try {
                        ArbDbGlobal.con().transactionBegin();
                        isAdd = addRow(isClear,isRefresh);
                        // A false result from addRow throws nothing, so the transaction still
                        // commits while the saving error is shown below.
                        ArbDbGlobal.con().transactionSuccess();
                    }
                    catch (Exception ex) {
                        ArbDbGlobal.addError("DB205", ex);
                        isAdd = false;
                        ArbDbGlobal.con().transactionRollback();
                        ArbDbGlobal.isCheckConnect(ArbDbCardActivity.this);
                    } finally {
                        if (isAdd) {
                        	// afterAdd is called from the worker thread, so overrides must post
                        	// any view changes to the UI thread themselves.
                        	afterAdd(isClear,isRefresh);
                        	
                        } else {
                        	ArbDbGlobal.showMes(R.string.meg_error_saving);
                        }
                        
                        closeDialogWait(view);
                        
                        // The screen is closed only after a successful add.
                        if (isAdd)
                        	checkCloseAfter();		
                        
                    }
                }
            }.start();
		}
		
		
		private void checkCloseAfter()
		{
			ArbDbGlobal.addMes("checkCloseAfter:00");
			// Acts only when the record came from the intent extras and IsActiveCloseCard was set
			// at that time.
			if (isCloseAfterExtras)
			{		
				ArbDbGlobal.addMes("checkCloseAfter:01");
					this.runOnUiThread(new Runnable() {
					     public void run() {
					    	 try {		    			
				    			// With startup sync and a pending, enabled refresh, the sync
				    			// screen is shown instead of quitting; the flag is cleared first
				    			// so the refresh happens once.
				    			if (ArbDbSetting.isSyncStartup() && isRefreshData && isEnableRefreshData) {	
									isRefreshData = false;
									refreshData();	
								}
								else
									quit();						
								
								
					    	 } catch (Exception ex) {
				    			ArbDbGlobal.addError("DB031", ex);	
				    		 }
					    	 
					     }
					});					
			}
		}
		
		
		public void finish() { 
			// Overrides finish without calling super.finish; leaving goes through refreshData or
			// through the save prompt in checkChangesSave.
			if (isRefreshData && isEnableRefreshData)
			{
				refreshData();
				isRefreshData = false;
			}
			else
			{
				// Without a pending refresh, the user is asked about unsaved changes first.
				checkChangesSave();
			}
		}
		
		public void refreshData()
		{
			try
			{
				// Does nothing unless sync at startup is enabled; errors are logged as DB157.
				if (ArbDbSetting.isSyncStartup()) ArbDbSyncOffline.showSyncOffline2(this,tableName,historyGUID);				
			}
			catch (Exception ex) {
				ArbDbGlobal.addError("DB157", ex);
			} 
		}
		
		//**********************************************************************************//
		//**************Main Modified**************
	
		public void modifiedRowMaster(final View view,final boolean isClear,final boolean isRefresh) { 		
			// Same flow as addRowMaster, but afterModified receives isClear only when isNew is
			// also true.
			deforeSave();
			showDialogWait(view,R.string.meg_modified_please_wait);	
	
			new Thread() {
	            public void run() {
	                boolean isModified = false;
	                try {
	                	
	                    ArbDbGlobal.con().transactionBegin();
	                    // Clearing the form after a modify is allowed only on screens that allow
	                    // new records.
	                    isModified = modifiedRow(isClear && isNew,isRefresh);
	                    ArbDbGlobal.con().transactionSuccess();
	                }
	                catch (Exception ex) {
	                    ArbDbGlobal.addError("DB206", ex);
	                    isModified = false;
	                    ArbDbGlobal.con().transactionRollback();
	                    ArbDbGlobal.isCheckConnect(ArbDbCardActivity.this);
	                } finally {
	                    if (isModified) {
	                    	afterModified(isClear && isNew,isRefresh);
	                    } else {
	                    	ArbDbGlobal.showMes(R.string.meg_error_saving);
	                    }
	                    
	                    closeDialogWait(view);  
	                    
	                    if (isModified)
	                    	checkCloseAfter();
	                }
	            }
	        }.start();
		}	
		
		public void deleteRowMaster() { 	
			
			// Uses the dialog variant without a view, unlike add and modify.
			showDialogWait(R.string.meg_delete_please_wait);	
					
					new Thread() {
			            public void run() {
			                try {
			                    ArbDbGlobal.con().transactionBegin();
			                    deleteRow();
			                    ArbDbGlobal.con().transactionSuccess();
			                }
			                catch (Exception ex) {
			                    // On failure the transaction is rolled back and only logged; no
			                    // message is shown to the user.
			                    ArbDbGlobal.con().transactionRollback();
			                    ArbDbGlobal.addError("DB207", ex);
			                    ArbDbGlobal.isCheckConnect(ArbDbCardActivity.this);
			                } finally {
			                	// The wait dialog closes in finally, on this worker thread,
			                	// whatever the outcome.
			                	closeDialogWait();  
			                }
			            }
			        }.start();
		}		
	
		//**********************************************************************************//
		//**************Main Methodes**************
		
		public boolean addRow(boolean isClear,boolean isRefresh) throws Exception {

    	    // Returns false with nothing written when the security or power checks fail, so the
    	    // caller shows the saving error.
    	    if (!isCheckBeforeAdd()) {
				return false;
			}

    	    // Marks that the sync refresh should run when the screen closes.
    	    isRefreshData = true;
			return true;
		}
		
		public boolean modifiedRow(boolean isClear,boolean isRefresh) throws Exception {
			
    	    // Same checks as add; the power part depends on whether currentGuid is the all-zero
    	    // GUID.
    	    if (!isCheckBeforeModified()) {
				return false;
			}
    		
    		isRefreshData = true;
    		return true;
		}
		
		/**
		 * Empty hook run on the calling thread before add or modify starts.
		 */
		public void deforeSave() {
			
		}
		
		/**
		 * An empty form can always be edited; a loaded record needs unblocked modify power and,
		 * for High power, the current user as owner.
		 */
		public boolean isAllowChangeCard() {
			if (currentGuid.equals("00000000-0000-0000-0000-000000000000")) return true;
			
			if (PowerModified() == ArbDbClass.TypeFieldUser.Block){									
				return false;			
			}					
			
			
			if (PowerModified() == ArbDbClass.TypeFieldUser.High && !f_UserGUID.toUpperCase().equals(ArbDbGlobal.userGUID.toUpperCase()))
				return false;
			
			return true;
		}	
		
		public boolean addOrModified(boolean isClear,boolean isRefresh) throws Exception {
			
			// The all-zero GUID selects the add path, any other GUID the modify path.
			if (currentGuid.equals("00000000-0000-0000-0000-000000000000"))
			{
				if (PowerAdd() == ArbDbClass.TypeFieldUser.Block){									
					return false;			
				}	
				
				return addRow(isClear,isRefresh);
				
			}
			else
			{
				if (PowerModified() == ArbDbClass.TypeFieldUser.Block){									
					return false;			
				}	
				
				// High modify power limits changes to the owner, compared without regard to case.
				if (PowerModified() == ArbDbClass.TypeFieldUser.High && !f_UserGUID.toUpperCase().equals(ArbDbGlobal.userGUID.toUpperCase()))
				{					
					showMesDialog(R.string.mes_you_have_permission_modification);	
					return false;
				}
				return modifiedRow(isClear,isRefresh);
				
			}
		}		
		
		/**
		 * Empty hooks called after a successful save or delete; the add and modify ones run on a
		 * worker thread.
		 */
		public void afterAdd(boolean isClear,boolean isRefresh) {		
			
		}
		
		public void afterDeleteRow() throws Exception {			
			
		}
		
		public void afterModified(boolean isClear,boolean isRefresh) {			
			
		}
		
		//**********************************************************************************//
		//**************Main Load**************
		
		public void getRecord(int inNumber, String inGuid) {
			// Defaults to the master path, which loads on a new thread with its own wait dialog.
			getRecord(inNumber, inGuid,true);
		}
		
		public void getRecord(final int inNumber,final String inGuid,boolean isMaster) {
			// The superclass is told about the record before anything here changes.
			super.getRecord(inNumber, inGuid);		
			try {
				
				// For the all-zero GUID only an empty runnable is posted, so currentNumber and
				// currentGuid keep their values.
				if (inGuid.equals("00000000-0000-0000-0000-000000000000")) {	
					runOnUiThread(new Runnable() {
					     public void run() {
					     }
					});	
				}
				else {								
					// State is set before loading, because the master path loads asynchronously
					// and the caller may read these right away.
					currentNumber = inNumber;
					currentGuid = inGuid;
					
					runOnUiThread(new Runnable() {
					     public void run() {		
					    	 setEditNumber(inNumber,false);	
					     }
					});		
					
					// The master path loads on its own thread and refreshes the buttons itself;
					// the other path loads on this thread.
					if (isMaster)
					getRecordMaster(inGuid,true);
					else
					getRecord(inGuid);
				} 
				
				// Buttons are refreshed here only for the non-master path, since getRecordMaster
				// already calls stateButton.
				if (!isMaster) {
					stateButton();					 	
				}
				
				startChangeCard();								

			} catch (Exception ex) {
				ArbDbGlobal.addError("DB003", ex);	
			}				
		}
		
		public void getRecordMaster(final String guid,final boolean isState) {
			getRecordMaster(guid,isState,true);
		}
		
		/**
		 * Loads the record on a worker thread; with isState true the buttons and change tracking
		 * are refreshed afterwards, and isMes controls the wait dialog.
		 */
		public void getRecordMaster(final String guid,final boolean isState,final boolean isMes)
		{
			// Reset before the thread starts, so loadExtras can set it again once this call
			// returns.
			isCloseAfterExtras = false;
			if (isMes)
			showDialogWait(R.string.meg_get_please_wait);
			new Thread() {
			public void run() {
				
				// Grows as steps pass, so a failure inside stateButton is logged with
				// 00-01-02-03-04 next to DB310 and the table name.
				String step = "00";
				try {
					
					step = step + "-01";
					// Change tracking is paused while fields are filled, so loading does not count
					// as a user change.
					isActiveChangeCard = false;				
					step = step + "-02";
					getRecord(guid);		
					step = step + "-03";
					if (isState)
					{			
						step = step + "-04";
						stateButton();
						step = step + "-05";
						startChangeCard();
					}
		        } catch (Exception ex) {
		        	ArbDbGlobal.addError("DB310_" + tableName, ex, step);	 
		        } finally {	      	
		        	// Restored in finally so an error during loading cannot leave change tracking
		        	// switched off.
		        	isActiveChangeCard = true;
		        	if (isState)
		        	{		        		
		        	startChangeCard();	
		        	
		        	}
		        	if (isMes)
		            closeDialogWait();
		        }
		       }   
		    }.start();
		}  		
		
		/**
		 * Returns the highest existing number plus one, for example 42 when the largest is 41,
		 * filtered by whereNumberField when set and by whereField otherwise.
		 */
		public int getNewNumber() throws Exception
		{
			int number = 0;		
	        if (!whereNumberField.equals("")) {
	        	number = ArbDbGlobal.getMaxNumber(tableName, whereNumberField);	        		            
	        } else {
	        	number = ArbDbGlobal.getMaxNumber(tableName, whereField);
	        }	
	        
	        number = number +1;
			return ( number);
		}
				
		
		public void getRecord(String rGuid) {	
			try {					
				currentGuid = rGuid;				
				// Looks up the record number by guidField; -1 is the default when no row matches.
				currentNumber = ArbDbGlobal.con().getValueInt(tableName, numberField, guidField +" = '"+ rGuid +"'", -1);
				
				final String guid = rGuid;
				// Only the view updates are posted; the query above ran on the calling thread.
				runOnUiThread(new Runnable() {
				     public void run() {		
				    	 setEditNumber(currentNumber,false);
				    	 if (isImageCard)
							{			
								loadImage(guid);
							}
				     }
				});
			  
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB004", ex);	
			}

		}	
		
		/**
		 * Posts the whole load, including its database query, to the UI thread.
		 */
		public void getRecordOnThread(final String rGuid) {
			runOnUiThread(new Runnable() {
			     public void run() {				    	 
			    	 getRecord(rGuid);
			     }
			});	
		}
		
		//****************Main Methods****************
		
		
		public void getSqlMaster(final String sql)
		{
			// Loads through getSql with isMaster false, so the record is read on this worker
			// thread and no second thread is started.
			showDialogWait(R.string.meg_get_please_wait);
			new Thread() {
			public void run() {
				try
				{
					getSql(sql,false);
				}
				catch (Exception ex)
				{
					ArbDbGlobal.addError("DB209", ex);
				} 
				finally
				{
					closeDialogWait();  
				}
			}   
			}.start();
			
		}
		
		public void getSql(String sql,boolean isMaster) {
			
			ArbDbCursor cursor = null;
			
			try {
				
				// Any navigation cancels closing after an extras save.
				isCloseAfterExtras = false;
				
				int tNum = -1;
				String tGuid = "00000000-0000-0000-0000-000000000000";
				
				cursor = ArbDbGlobal.con().rawQuery(sql);		
				// Only the first row is read; the SQL from the navigation methods already limits
				// it to one.
				cursor.moveToFirst();

				// With no row, tNum stays -1 and tGuid stays all-zero, which getRecord treats as
				// nothing to load, so the current record stays on screen.
				if (cursor.isAfterLast() == false)
				{					
					if (!numberField.equals(""))					
						tNum = cursor.getInt(numberField);					

					if (!guidField.equals(""))	{
						
						String t = cursor.getGuid(guidField);
						
						// An empty GUID value keeps the all-zero default.
						if (!t.equals(""))					
						tGuid = t;						
					}	
				}		
				
					// Closed and set to null here so finally does not close it a second time.
					cursor.close();
					cursor = null;
				 
				 getRecord(tNum,tGuid,isMaster);						
							
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB010", ex);
			} finally {
				if (cursor != null)
					cursor.close();		
			}	
		}	
		
		//****************Main Methods****************
		
		private String addWhereSql(String sql)
		{
			// Appends whereField with and when the SQL already holds WHERE after its first
			// character, otherwise with where; for example select N from T with IsView = 1 becomes
			// select N from T where IsView = 1.
			if (!whereField.equals(""))
			{
				if (sql.toUpperCase().indexOf("WHERE") > 0)
					sql = sql + " and " +  whereField;
				else
					sql = sql + " where " +  whereField;
			}
			return sql;
		}
		
		private boolean checkPriorGUID()
		{
			try
			{							
				
			String sql = " select count(*) as Num from " + tableName + " ";
			// Counts rows with the same number and a lower GUID text; the comparison is on the
			// text as the database orders it.
			sql = sql + " Where (" + numberField + " = " + Integer.toString(currentNumber)  + " and " + guidField + " < '" + currentGuid + "') ";
			
			sql = addWhereSql(sql);
			
			// Any error is logged as DB235 and answered with false, so navigation falls back to
			// comparing numbers.
			if (ArbDbGlobal.con().getIntSQL(sql,"Num",0) > 0)
				return true;
			else
			   return false;
			}
			catch (Exception ex) {
				ArbDbGlobal.addError("DB235", ex);
				return false;
			}	
			
		}
		
		private boolean checkNextGUID()
		{			
			try
			{							
				
			String sql = " select count(*) as Num from " + tableName + " ";
			// Mirror of checkPriorGUID, counting rows with the same number and a higher GUID text.
			sql = sql + " Where (" + numberField + " = " + Integer.toString(currentNumber)  + " and " + guidField + " > '" + currentGuid + "') ";
			
			sql = addWhereSql(sql);
			
			if (ArbDbGlobal.con().getIntSQL(sql,"Num",0) > 0)
				return true;
			else
			   return false;
			}
			catch (Exception ex) {
				
				
				ArbDbGlobal.addError("DB007", ex);
			}	
			
			// Errors are logged as DB007 and treated as no later row with the same number.
			return false;
		}
		
		public void first(boolean isMaster)
		{			
			try
			{			
				String sql="";
				
				// MSSQL takes the row limit as top 1 after Select; other engines get limit 1 at
				// the end below.
				if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
					sql="Select  top 1 ";
				else
					sql="Select ";
				
				sql=sql + " " + numberField ;
				
				if (!guidField.equals(""))	{					
					sql = sql + ", " + guidField ;						
				}
				
				sql = sql + " from " + tableName;				
						
				sql = addWhereSql(sql);

				// With numberField N, guidField G and whereField W on MySQL this builds Select  N,
				// G from T where W order by N limit 1.
				sql = sql + " order by " + numberField;
				
				// The GUID ordering only breaks ties between rows with the same number.
				if (isCheckGUID)				
				sql = sql + " , " + guidField;	
				
				if (ArbDbGlobal.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL)				
				sql = sql + " limit 1 ";			
				
			// The master path shows a wait dialog and loads on a worker thread; the other loads on
			// the calling thread.
			if (isMaster)
				getSqlMaster(sql);
			else
				getSql(sql,false);
			}
			catch (Exception ex)
			{
				ArbDbGlobal.addError("DB348", ex);
			}
		}
		
		public boolean newRow() {			
			try {					
				currentNumber = -1;
				currentGuid = "00000000-0000-0000-0000-000000000000";		
				
				// clearRow resets the same two fields again and shows the next number.
				clearRow();	
				// With the all-zero GUID this only informs the superclass and refreshes the change
				// tracking.
				getRecord(currentNumber,currentGuid);	
				startChangeCard();	
				return true;
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB009", ex);	
			}	 
			return false;
		}
		
		public void deleteRow() throws Exception {	
			
			// Filters on a column literally named GUID, not on guidField.
			deleteRow("delete from " + tableName + " where GUID = '" + currentGuid + "'" );
			
		}

		public void deleteRow(String sql) throws Exception {	
			
			// Empty SQL skips the database call but still runs the cleanup below.
			if (sql.equals("") == false) 	
				ArbDbGlobal.con().execSQL(sql);	
			
			// The cleanup is posted to the UI thread, so it can run after the transaction in
			// deleteRowMaster has committed.
			runOnUiThread(new Runnable() {
			     public void run() {				    	 
			    	 try {
								
									// afterDeleteRow runs before clearRow, so the hook still sees
									// currentGuid of the deleted record.
									afterDeleteRow();									
									clearRow();
									startChangeCard();	
								} catch (Exception ex) {
									ArbDbGlobal.addError("DB009", ex);	
								}		
			    	 
			     }
			});		
			
			
		}
		
		public void last() {			
			try {
				String sql="";
				
				if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
					sql="Select  top 1 ";
				else
					sql="Select ";
				
				sql=sql + " " + numberField ;
				
				if (!guidField.equals(""))	{					
					sql = sql + ", " + guidField ;						
				}
				
				sql = sql + " from " + tableName;				
						
				sql = addWhereSql(sql);

				// Descending order makes limit 1 or top 1 return the highest number.
				sql = sql + " order by " + numberField + " DESC";
				
				if (isCheckGUID)				
				sql = sql + " , " + guidField + " DESC";	
				
				if (ArbDbGlobal.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL)				
				sql = sql + " limit 1 ";			
				
				getSqlMaster(sql);	
				
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB011", ex);	
			}	 
		}	
		
		public void prior()
		{			
			// Without a loaded record, prior behaves like first.
			if (currentNumber == -1){
				first(true);	
				return;
			}

			try {

				String sql="";
				
				if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
					sql="Select  top 1 ";
				else
					sql="Select ";
				
				sql=sql + " " + numberField ;	
				
				if (!guidField.equals(""))				
					sql = sql + ", " + guidField ;
				
				sql = sql + " from " + tableName;	
				
			
				// isWin means another row shares the current number with a lower GUID. For current
				// 7/B with rows 7/A and 6/X, isCheckGUID true picks 7/A; otherwise 6/X is picked.
				boolean isWin = false;
				
				if (isCheckGUID)
					isWin = checkPriorGUID();
				
				if (isWin)
				{
					sql += " Where (" + numberField + " = " + Integer.toString(currentNumber)  + " and " + guidField + " < '" + currentGuid + "') ";
				}
				else
				{
					// Without a same-number match, the nearest lower number is found by the
					// descending order below.
					sql += " Where " + numberField + " < " + Integer.toString(currentNumber);	
				}
				
				sql = addWhereSql(sql);
				
				sql = sql + " order by " + numberField + " DESC";
				
				// Descending GUID order picks the closest lower GUID within the same number.
				if (isWin)
					sql = sql + " , " + guidField + " DESC";		
				
				if (ArbDbGlobal.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL)				
				sql = sql + " limit 1 ";	
				
				getSqlMaster(sql);
				
			} catch (Exception ex) {
					ArbDbGlobal.addError("DB012", ex);	
			}	 			
		}	
		
		/**
		 * There is no -1 guard here; with no record loaded the clause is number greater than -1,
		 * so the lowest non-negative number is loaded.
		 */
		public void next(boolean isMaster)
		{			

			try {
				
				String sql="";
				
				if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
					sql="Select  top 1 ";
				else
					sql="Select ";
				
				sql=sql + " " + numberField ;	
				
				if (!guidField.equals(""))				
					sql = sql + ", " + guidField ;				
								
				sql = sql + " from " + tableName;	
				
			
				boolean isWin = false;
				
				if (isCheckGUID)
					isWin = checkNextGUID();
				
				// With a same-number row holding a higher GUID, next stays on that number;
				// otherwise it moves to the next higher number.
				if (isWin)				
					sql += " Where (" + numberField + " = " + Integer.toString(currentNumber)  + " and " + guidField + " > '" + currentGuid + "') ";				
				else
					sql += " Where " + numberField + " > " + Integer.toString(currentNumber);	
				
				sql = addWhereSql(sql);		
				
				
				
				// Ascending order makes the limit return the closest next row.
				sql = sql + " order by " + numberField;
				
				if (isWin)				
					sql = sql + " , " + guidField;
				
				if (ArbDbGlobal.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL)				
				sql = sql + " limit 1 ";	
				
				if (isMaster)
					getSqlMaster(sql);
				else
					getSql(sql,false);
								
			} catch (Exception ex) {
					ArbDbGlobal.addError("DB013", ex);	
			}	 
		}
		
		//**********************************************************************************//
		//**************Main Methods******************
		
		public void stateButton() {
			
			// Without card options the buttons do not exist, so nothing is computed.
			if (imageFirst == null)	return;
			
			// The counts below run on the calling thread; only applying the states is posted to
			// the UI thread.
			try {				

					addButton = true;
					modifiedButton = true;
					deleteButton = true;
					firstButton = true;
					priorButton = true;
					nextButton = true;
					lastButton = true;			
					
					// With no record loaded, navigation is turned off only when the filtered table
					// has no rows at all.
					if (currentNumber == -1) {
						int iCount = ArbDbGlobal.con().getCount(tableName,whereField);
						
						if (iCount == 0) {
							firstButton = false;
							priorButton = false;
							nextButton = false;
							lastButton = false;	
						} 
					} else {
						// Builds a bare condition for getCount, so whereField is joined with and
						// directly instead of through addWhereSql.
						String sql = "";
						
						boolean isWin = false;
						
						if (isCheckGUID)
						   isWin = checkPriorGUID();
						
						if (isWin)
						{
							sql += " (" + numberField + " = " + Integer.toString(currentNumber)  + " and " + guidField + " < '" + currentGuid + "') ";
						}
						else
							sql += " " + numberField + " < " + Integer.toString(currentNumber);
						
						if (!whereField.equals(""))
							sql = sql + " and " +  whereField;

						int iCountPrior;
						int iCountAfter;
						iCountPrior = ArbDbGlobal.con().getCount(tableName,sql);
												
						// First and prior stay on only when at least one row lies before the
						// current one.
						if (iCountPrior != 0){
							firstButton = true;
							priorButton = true;
						} 
						else{
							firstButton = false;
							priorButton = false;
						}				

						//*********************Next*********************					
						isWin = false;
						
						sql = "";
						
						if (isCheckGUID)
							isWin = checkNextGUID();
						
						if (isWin)
							sql += " (" + numberField + " = " + Integer.toString(currentNumber)  + " and " + guidField + " > '" + currentGuid + "') ";
						else
							sql += " " + numberField + " > " + Integer.toString(currentNumber);
						
						if (!whereField.equals(""))
						sql = sql + " and " +  whereField;					
					
						// Last and next depend on rows after the current one, built the same way
						// with greater-than.
						iCountAfter = ArbDbGlobal.con().getCount(tableName,sql);						
						
						if (iCountAfter != 0){
							lastButton = true;
							nextButton = true;
						} 
						else {
							lastButton = false;
							nextButton = false;
						}
					}		
					runOnUiThread(new Runnable() {
					     public void run() {
					    	 try {					 									
					        	addButton = true;
								modifiedButton = true;
								deleteButton = true;
								
								// Add is enabled only for an unsaved form and modify and delete
								// only for a loaded record; Power* is not consulted here, since
								// startSetting hides blocked actions instead.
								if (currentNumber < 0)
								{
									addButton = true;
									modifiedButton = false;
									deleteButton = false;
								}
								else
								{
									addButton = false;
									modifiedButton = true;
									deleteButton = true;
								}
								
								imageFirst.setEnabled(firstButton);
								imagePrior.setEnabled(priorButton);
								imageLast.setEnabled(lastButton);
								imageNext.setEnabled(nextButton);				 
								imageAdd.setEnabled(addButton);
								imageModified.setEnabled(modifiedButton);
								imageDelete.setEnabled(deleteButton);
								
								// The grid stays on while any navigation direction is possible.
								imageGrid.setEnabled(firstButton ||priorButton || lastButton|| nextButton);
							} catch (Exception ex) {
								ArbDbGlobal.addError("DB014", ex);	
							}	
						}
					}); 
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB014", ex);	
			}	
			
			// On phones in portrait, outside Account mode, the number box and every arrow layout
			// are hidden on each call.
			if(!ArbGlobal.isTab(this))
			if(getOrientation()==ArbDbStyleActivity.OrientationScreen.PORTRAIT)
			if(ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Account) {
				
				try {
					runOnUiThread(new Runnable() {
						public void run() {
							ArbDbCardActivity.this.findViewById(R.id.layoutLast).setVisibility(View.GONE);
							ArbDbCardActivity.this.findViewById(R.id.layoutNext).setVisibility(View.GONE);
							ArbDbCardActivity.this.findViewById(R.id.layoutNumber).setVisibility(View.GONE);
							ArbDbCardActivity.this.findViewById(R.id.layoutPrior).setVisibility(View.GONE);
							ArbDbCardActivity.this.findViewById(R.id.layoutFirst).setVisibility(View.GONE);
							
						}});
				} catch (Exception ex) {
					ArbDbGlobal.addError("DB149", ex);
				}
					
			}
		}
		
		private void deleteImage(String guid)
		{
			try
			{
				// Failures are logged as DB035 and not passed on.
				ArbDbSdcard.deleteImage(guid);				
			}
			catch (Exception ex) {
				ArbDbGlobal.addError("DB035", ex);						
			}				
		}
		
		//****************Image****************

		@Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
			// Request code 5 goes to activityResultSD and code 13 to activityResultCamera, the
			// code that image_long_clicker starts the camera with.
			super.onActivityResult(requestCode, resultCode, data); 
			try {									
			    Bitmap bmp = null;
			     
			    if (requestCode == 5 && resultCode == RESULT_OK) {	
			    	bmp = activityResultSD(data);
			       }
			    
			    if (requestCode == 13 && resultCode == RESULT_OK) {
			    	bmp = activityResultCamera();
			    }
			      
			    // A new bitmap is only previewed and marked as a change; it reaches storage when
			    // saveImage runs.
			    if (bmp != null) { 
			    	isDeleteImage = false;
			    	bmpCard = bmp;
					// imageCard exists only when isImageCard was true in startSetting; otherwise
					// this throws and is logged as DB018.
					imageCard.setImageBitmap(bmp);	
					findViewById(R.id.linearDeleteImage).setVisibility(View.VISIBLE);	
					setChangeCard(true);
				} else {
					ArbDbGlobal.addMes("bmpCard: Null");
				}
				
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB018", ex);
			}
	    }

		public void loadImage(String guid) {
			try {	
								
				// Without the image view there is nothing to show, but the pending bitmap is still
				// dropped.
				if (imageCard ==null)
				{
					bmpCard = null;
					return; 
				}		
				
				// A null result means no stored image, which shows the default drawable and hides
				// the image delete button.
				Bitmap image = ArbDbSdcard.loadImageSystem(guid);
				
				if (image == null)
				{
					imageCard.setImageResource(R.drawable.arb_db_image_card);		
					findViewById(R.id.linearDeleteImage).setVisibility(View.GONE);
				}	
				else
				{
					imageCard.setImageBitmap(image);				
					findViewById(R.id.linearDeleteImage).setVisibility(View.VISIBLE);	
				}
				
				// Clearing the pending state keeps a picture chosen for one record from being
				// saved for the next.
				bmpCard = null;	
				isDeleteImage = false;
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB018", ex);						
			}		
		}
		
		
		public void saveImage(final String guid){
			try {				

				
				// All image work is posted to the UI thread, so it runs after the caller returns.
				this.runOnUiThread(new Runnable() {
					     public void run() {		

								// A pending delete wins over any new bitmap.
								if (isDeleteImage)
								{
									deleteImage(guid);
								}
								else
								{
									
									if (bmpCard != null){
										try {								
											
											// The external logo copy is written before any resize,
											// so it keeps the full size.
											ArbDbSdcard.saveLogoExternal(bmpCard, guid);
												
											// With auto size on, Gallery images become 800 by 400
											// and all others 400 by 400 before the system copy is
											// saved.
											if (ArbDbSetting.isAutoSizeImage){				

												if (tableName.toLowerCase().equals("Gallery".toLowerCase()))
													bmpCard = ArbImage.getResizedBitmap(bmpCard, 800, 400);
												else
													bmpCard = ArbImage.getResizedBitmap(bmpCard, 400, 400);
													
											} 			
											
											ArbDbSdcard.saveImageSystem(bmpCard, guid);
											
										} catch (Exception ex) {
											ArbDbGlobal.addError("DB019", ex);	
										}
									} 
								}								
					     }
					});	
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB019", ex);	
			}		
		}

		public class image_long_clicker implements View.OnLongClickListener{
			@Override
			public boolean onLongClick(View v) {
				try {	
					// Camera permission is requested through ArbDbGlobal.activity before the
					// capture starts.
					ArbDbGlobal.activity.permissionCAMERA();
					
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "New Picture");
					values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
					// Creates an empty MediaStore entry for the camera to write into;
					// activityResultCamera later reads the picture from this URI.
					imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);	
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent, 13);

				} catch (Exception ex) {
					ArbDbGlobal.addError("DB380", ex);
				}
				return true;
			}
		}

		//*****************************************************************

		private class image_click implements View.OnClickListener{

			@Override
			public void onClick(View v) {
				try {	 
					
					// Image changes are ignored when both add and modify are blocked.
					if (PowerAdd() == ArbDbClass.TypeFieldUser.Block && PowerModified() == ArbDbClass.TypeFieldUser.Block){									
						return;			
					}	
					
					int intTag =((Integer)v.getTag()).intValue();
					Bitmap tempSDCard = null;
					
					if (intTag == addImageID) {						
						try {
							// A new record or a pending delete goes straight to the file manager;
							// otherwise the stored image is shown in a dialog, or the file manager
							// opens when none is stored.
							if 	("00000000-0000-0000-0000-000000000000".equals(currentGuid) || isDeleteImage) 
								tempSDCard= null;
							else
								tempSDCard = ArbDbSdcard.loadImageSystem(currentGuid);
								
							if (tempSDCard == null){								
								ArbDbGlobal.openFileManger(ArbDbCardActivity.this);
							}		
							else{
								new ArbDialogImage().Execute(ArbDbCardActivity.this,tempSDCard);
							}
						} catch (Exception ex) {
							ArbDbGlobal.addError("DB028", ex);
						}
					}			
					if (intTag == deleteImageID)
					{
						// loadImage resets isDeleteImage, so the flag must be set after this call
						// to survive.
						loadImage("00000000-0000-0000-0000-000000000000");	
						isDeleteImage = true;
					}
					
				} catch (Exception ex) {
					ArbDbGlobal.addError("DB120", ex);
				}
			}
		}
		
		public void setColor(int inColor)
		{
			try
		    {
		    	// colorCard keeps the database form of the colour, while the button is painted
		    	// with getColorHex.
		    	colorCard = ArbDbGlobal.getColorDB(inColor);
		    	if (isColorCard)
		    	{    		
		    		buttontColor.setBackgroundColor(ArbDbGlobal.getColorHex(inColor));
		    	}  
		    	
		    } catch (Exception ex) {
				ArbDbGlobal.addError("DB037", ex);
		    }  
		}
		
		private class color_clicker implements View.OnClickListener{

	    	@Override
	    	public void onClick(View v) {
	            try {	
	            	
					// Colour changes are ignored when both add and modify are blocked.
					if (PowerAdd() == ArbDbClass.TypeFieldUser.Block && PowerModified() == ArbDbClass.TypeFieldUser.Block){									
						return;			
					}	
					
					ArbColorPickerDialog colorDialog = new ArbColorPickerDialog(ArbDbCardActivity.this,colorCard, new ArbColorPickerDialog.OnColorSelectedListener() {								
						@Override
						public void colorSelected(Integer color) {
							// Marking the change first makes the close prompt offer to save the
							// new colour.
							setChangeCard(true);	
							setColor(color);
						}
					});	
					
					colorDialog.setTitle(getLang(R.string.pick_color));				 	
					colorDialog.show();	    
	            	
	    		} catch (Exception ex) {
	    			ArbDbGlobal.addError("DB037", ex);
	    		}
	    	}
	    }		
	    
	    //******************************************************************************************//
	    
	    public boolean isCheckBeforeAdd() {		
			// Add and modify share the same checks.
			if (!isCheckBeforeAddModified()) return false;			
			return true;	
	    }
	    
	    public boolean isCheckBeforeModified() {		
			if (!isCheckBeforeAddModified()) return false;			
			return true;	
	    }
	    
	    public boolean isCheckBeforeAddModified() {		
			try {					
				
				// The recycle-bin and confidentiality checks run first and show their own
				// messages.
				if (!checkSecurity()) return false;
				
				// A new record needs add power; an existing one needs modify power and, for High,
				// ownership.
				if (currentGuid.equals("00000000-0000-0000-0000-000000000000")) {						
					if (PowerAdd() == ArbDbClass.TypeFieldUser.Block) return false;
				} else {						
					
					if (PowerModified() == ArbDbClass.TypeFieldUser.Block) return false;
					
					if (PowerModified() == ArbDbClass.TypeFieldUser.High && !f_UserGUID.toUpperCase().equals(ArbDbGlobal.userGUID.toUpperCase()))
					{					
						showMesDialog(R.string.mes_you_have_permission_modification);	
						return false;
					}
				}	
											
				
			} catch (Exception ex) {
				// Any error counts as a failed check.
				ArbDbGlobal.addError("DB379", ex);
				return false;
			}				
			return true;	
	    }
	   
	    //**************Save ALL**************
	    
	    public void clickSave(View view){	
	    	// isRefresh is always true here, and isNewSave decides whether the form is cleared
	    	// after saving.
	    	addOrModifiedTransaction(isNewSave,true, view);	    	
	    }
	    
	    public void addOrModifiedTransaction(final boolean isClear,final boolean isRefresh,final View view) {
	    	// Saves without closing the screen afterwards.
	    	addOrModifiedTransaction(isClear,isRefresh, view, false);
	    }
	    
	    /**
	     * Saves on a worker thread inside a transaction; with isCloseApp the screen quits after a
	     * successful save instead of running the after-save hooks.
	     */
	    public void addOrModifiedTransaction(final boolean isClear,final boolean isRefresh,final View view,final boolean isCloseApp) {
			
			
			showDialogWait(view,R.string.save_please_wait);	
			new Thread() {
                public void run() {
                	
                	// Taken before saving, so the after-save hook matches whether the form was new
                	// when the save started.
                	boolean isAllowAdd = currentGuid.equals("00000000-0000-0000-0000-000000000000");
                	boolean isAdd = false;
                	// Marks the exception path, which already closed the dialog and showed the
                	// error, so finally does not repeat them.
                	boolean isNull = false;
                	try {
                		
                		// The connection is checked before the transaction begins.
                		ArbDbGlobal.isCheckConnect(ArbDbCardActivity.this);
                		
                		ArbDbGlobal.con().transactionBegin();
                		isAdd = addOrModified(isClear,isRefresh);
                		ArbDbGlobal.con().transactionSuccess();
                    } catch (Exception ex) {
                        ArbDbGlobal.addError("DB317",ex,tableName);
                        ArbDbGlobal.con().transactionRollback();  
                        ArbDbGlobal.isCheckConnect(ArbDbCardActivity.this);
                        closeDialogWait(view); 
                        ArbDbGlobal.showMes(R.string.meg_error_saving);
                        isNull = true;
                    } finally {
                    	// Normal path: close the dialog, then either quit, run the hooks, or
                    	// report a refused save.
                    	if (!isNull)
                    	{
                    		closeDialogWait(view);
                    	
                    		if (isAdd)
                    		{
                    			if (isCloseApp)                    		
                    				quit();                    		
                    			else
                    				afterAddOrModified(isClear,isRefresh, isAllowAdd);                        	
                    		}
                    		else
                    		{
                    			ArbDbGlobal.showMes(R.string.meg_error_saving);
                    		}
                    	}
                    }
                }
            }.start();
		}
	    
	    public void afterAddOrModified(final boolean isClear,final boolean isRefresh,final boolean isAllowAdd)
	    {
	    	// The hooks run on another new thread, so they never block the save thread's dialog
	    	// handling.
	    	new Thread() {
                public void run() {
                	try {
            			if (isAllowAdd)
            				afterAdd(isClear,isRefresh);			
            			else
            				afterModified(isClear,isRefresh);	
            			
            		} catch (Exception ex) {
            			ArbDbGlobal.addError("DB272", ex);
            		} 
                }
	    	}.start();
	    }
	  
	    
		//**********************************************************************************//
	    
	    public void checkChangesSave() {	
	    	try
	    	{
		    	// When a wait dialog is showing, the first back press only dismisses it.
		    	if (isShowProcesses)
					if (dialogWait != null)
		    			if (dialogWait.isShowing())
		    			{
		    				dialogWait.dismiss();
		    				return;
		    			}
		    	} 
		    catch (Exception ex) 
		    {
		    	ArbDbGlobal.addError("DB150", ex);
		    }
	    	
	    	// Sync apps cannot save from this prompt, so they use the reduced version.
	    	if (ArbDbGlobal.isAppSync())
	    		checkChangesSaveSync();
	    	else
	    		checkChangesSaveAll();
	    }

	    
	    
	    public void checkChangesSaveSync() {
	    	
	    	try {	    		
	    		// Without changes the screen quits right away.
	    		if (!getChangeCard()) {
	    			quit();	        			
					
				} else {				
					
					AlertDialog.Builder aa = new AlertDialog.Builder(this);
					aa.setMessage(getLang(R.string.meg_want_save_changes));
					aa.setCancelable(false);
					aa.setPositiveButton(getLang(R.string.acc_ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK only tells the user to press save; nothing is stored from here.
							showMes(R.string.mes_please_click_save_manually);
						}
					});
					
					// Cancel keeps the screen open.
					aa.setNeutralButton(getLang(R.string.acc_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
						}
					});
					
					// No leaves without saving.
					aa.setNegativeButton(getLang(R.string.acc_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {						
							quit();	
						}					
					});
					
					AlertDialog alert = aa.create();
					alert.show();
	    		}	    			        	    	    		    		    	
	        	 
	    	} catch (Exception ex) {
	    		ArbDbGlobal.addError("DB162", ex);	
	    	}	
	    }

	    public void checkChangesSaveAll() {	
	    	
	    	
	    	try {	    		
	    		// Both the field and getChangeCard must report a change before any prompt is
	    		// shown.
	    		if (!isChangeCard) {
	    			quit();
	    			return;
				}		
	    		
				if (!getChangeCard()) {
					quit();
					return;
				}
				
				// Unless isCheckSyncClose is set, a blocked add or modify power closes without
				// asking, since the save could not succeed.
				if (!isCheckSyncClose)
				{
					if (currentGuid.equals("00000000-0000-0000-0000-000000000000"))
					{
						if (PowerAdd() == ArbDbClass.TypeFieldUser.Block) {
							quit();
							return;
						}
					} else {						
						
						if (PowerModified() == ArbDbClass.TypeFieldUser.Block){									
							quit();
							return;			
						}		
					}	
				}
	    						
					
				AlertDialog.Builder aa = new AlertDialog.Builder(this);
				aa.setMessage(getLang(R.string.meg_want_save_changes));
				aa.setCancelable(false);
				aa.setPositiveButton(getLang(R.string.acc_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Saves without clearing or refreshing, with no view for the dialog, and
						// quits after success.
						addOrModifiedTransaction(false,false, null,true);
					}
				});
				
				aa.setNeutralButton(getLang(R.string.acc_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	
					}
				});
				
				aa.setNegativeButton(getLang(R.string.acc_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						quit();	
					}					
				});
				
				AlertDialog alert = aa.create();
				alert.show();
	    					        	    	    		    		    	
	        	 
	    	} catch (Exception ex) {
	    		ArbDbGlobal.addError("DB162", ex);	
	    	}	
	    }
	    
	    public void reloadCardAll() {	    	
			try {	
				
				// The walk uses the non-master paths, so every load runs on the calling thread one
				// after another.
				first(false);
				int oldNumber = 0;
				
				// Each pass rewrites the current record with modifiedRow and steps forward; at the
				// end getSql finds no row, currentNumber stays the same and the loop stops.
				do
			    {
					oldNumber = currentNumber;
					ArbDbGlobal.addMes("currentNumber00:"+Integer.toString(currentNumber));
						
					modifiedRow(false,false);
					next(false);
					
					ArbDbGlobal.addMes("currentNumber01:"+Integer.toString(currentNumber));
					
				} while (oldNumber != currentNumber);
				
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB162", ex);
			} finally
			{
				// Always goes back to the first record, even after an error.
				first(false);
			}
		}
	    
	    public void supportedSettingClose()
	    {
	    	try
	    	{
	    		ArbDbGlobal.showMes(R.string.mes_there_features_supported_android_version);	   
	    		
	    		// Calls the overridden finish, so the refresh or save prompt still applies.
	    		this.finish();
	    	} catch (Exception ex) {
	    		ArbDbGlobal.addError("DB162", ex);
	    	}	
	    }

	    //****************Activity Result****************

		private Bitmap activityResultSD(Intent data) {
			try {
				Bitmap bm = null;		
				// A freshly picked file cancels any pending image delete.
				isDeleteImage = false;	
				bm = ArbImage.getBitmapSdcard(this, data);
				
				if (bm != null) return bm;
				
			} catch (Exception ex) { 
				ArbDbGlobal.addError("DB381", ex); 
			}
			return null;
		}
		
		private Bitmap activityResultCamera()
		{
			try{				

				Bitmap bm = null; 
				// Reads the picture the camera wrote to imageUri; failures are logged as DB382 and
				// give null.
				bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
				
				if (bm != null) return bm;

			 } catch (Exception ex) { 
				ArbDbGlobal.addError("DB382", ex); 
			 }
			return null;
		}

		

		public void setSecurity(int Security)
		{
			f_SecurityID= Security;
			
			// Level 2 shows the high icon, 1 the medium one, and any other value the low one.
			if (f_SecurityID == 2)
				imageSecurity.setImageResource(R.drawable.confidentiality_high);
			else if (f_SecurityID == 1)
				imageSecurity.setImageResource(R.drawable.confidentiality_medium);
			else
				imageSecurity.setImageResource(R.drawable.confidentiality_low);			
		}
		
		private boolean checkSecurity() 
		{
			// Records in the recycle bin can never be added or modified here.
			if (f_IsRecycleBin) 
			{
				showMes(R.string.mes_invoice_cannot_modified_recycle_bin);
				return false;
			}
			
			// The owner check applies only to saved records when IsSecurity is on and the user is
			// not an admin.
			if (IsSecurity)
			{
				if (!currentGuid.equals("00000000-0000-0000-0000-000000000000") )
				{
					if (!ArbDbUser.isAdmin)
					{
						// Levels 1 and 2 are checked against the values loaded from the row, so
						// changing the level on screen does not bypass the check.
						if (f_SecurityBasicID == 1 || f_SecurityBasicID == 2)
						{
							// Only the owner who saved the record may change it, compared without
							// regard to case.
							if (!f_UserBasicGUID.toUpperCase().equals(ArbDbGlobal.userGUID .toUpperCase()))
				    		{		
				    			showMes(R.string.mes_you_have_power_modify);		
				    			return false;		
				    		}
						}						
					}
				}	
			}			
			return true;	
		}
		
		
		public void getRecordSecurity(ArbDbCursor cursor) throws Exception{
			
		        isConfidentialityHigh = false;
				
				// IsRecycleBin is read only when deletes go to the recycle bin.
				if (!isDeleteFinal)
				f_IsRecycleBin = cursor.getBool("IsRecycleBin");
				
				// Both copies come from the same column: the first may be edited on screen, the
				// second stays as loaded for checkSecurity.
				f_SecurityID = cursor.getInt("SecurityID");				
				f_SecurityBasicID = cursor.getInt("SecurityID");      

				f_UserGUID = cursor.getGuid("UserGUID");
				f_UserBasicGUID = cursor.getGuid("UserGUID");
				
		    	f_ModifiedDate = cursor.getDateTime("ModifiedDate");
		    	f_ModifiedDateBasic = cursor.getDateTime("ModifiedDate");
		    	
		    	// Marks the record as highly confidential for non-admin users who do not own a
		    	// level 2 record.
		    	if (!ArbDbUser.isAdmin)
		    	if (f_SecurityID == 2)
		    	if (!f_UserGUID.toUpperCase().equals(ArbDbGlobal.userGUID .toUpperCase()))
		    	{		
		    		isConfidentialityHigh = true;		    		
		    	}	
		    	
		    	// The cursor may be read on a worker thread, so the icon update is posted to the
		    	// UI thread.
		    	this.runOnUiThread(new Runnable() {
				     public void run() {	
					try {						
						setSecurity(f_SecurityID);						
					} catch (Exception ex) {
						ArbDbGlobal.addError("DB189", ex);
					} 
				     }
				});
		    	
		}
			
		//******************************************************************************************//
		
		public boolean checkDateSave(String date)
		{					
			try {				
				boolean result = false;				
				
				// Drops a trailing 00:00:00 time and the dashes, then compares the digits as one
				// integer with beginningDate and closingDate, bounds included.
				int date_int = ArbConvert.StrToInt(date.replace(" 00:00:00", "").replace("-", ""));
				int Min_int = ArbConvert.StrToInt(ArbDbSetting.beginningDate.replace("-", ""));
				int Max_int = ArbConvert.StrToInt(ArbDbSetting.closingDate.replace("-", ""));
				
				if (Min_int <= date_int && Max_int >= date_int)
					result = true;
				else
					result = false;
				
				// A date outside the range shows a message and returns false.
				if (!result) {
					showMes(R.string.mes_date_outside_fiscal_year_period);
				}

			return result;
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB189", ex);				
			} 
			// A failed conversion is logged and the date is accepted.
			return true; 
		}
		
		@Override
		public String getColorField() {
			// The superclass result is not used; this class returns its own column list.
			super.getColorField();
			
			// The leading comma lets the text be appended directly to an existing select list.
			if (isColorCard)
		    	return " , Color as Color ";
			
			return "";			
		}
		
		//******************************************************************************************//
		//******************TypeFieldUser****************
		
		public ArbDbClass.TypeFieldUser PowerAdd(){
			
			// An Allow or Block override decides on its own; None falls back to typeAddMaster.
			if (typeAddTemp == ArbDbClass.PowerTemp.Allow){									
				return ArbDbClass.TypeFieldUser.Allow;			
			}
			
			if (typeAddTemp == ArbDbClass.PowerTemp.Block){									
				return ArbDbClass.TypeFieldUser.Block;			
			}
			
			return typeAddMaster;				
		}
		
		public ArbDbClass.TypeFieldUser PowerModified(){		
			
			// Logs the modify override before applying it, with the same precedence as PowerAdd.
			if (typeModifiedTemp == ArbDbClass.PowerTemp.Allow){ 
				ArbDbGlobal.addMes("typeModifiedTemp: Allow");
			}
			else if (typeModifiedTemp == ArbDbClass.PowerTemp.Block)
			{
				ArbDbGlobal.addMes("typeModifiedTemp: Block");
			}
			
			if (typeModifiedTemp == ArbDbClass.PowerTemp.Allow){									
				return ArbDbClass.TypeFieldUser.Allow;			
			}
			
			if (typeModifiedTemp == ArbDbClass.PowerTemp.Block){									
				return ArbDbClass.TypeFieldUser.Block;			
			}
			
			return typeModifiedMaster;				
		} 
		
		/**
		 * Same precedence as PowerAdd, applied to delete.
		 */
		public ArbDbClass.TypeFieldUser PowerDelete(){
			
			if (typeDeleteTemp == ArbDbClass.PowerTemp.Allow){									
				return ArbDbClass.TypeFieldUser.Allow;			
			}
			
			if (typeDeleteTemp == ArbDbClass.PowerTemp.Block){									
				return ArbDbClass.TypeFieldUser.Block;			
			}
			
			return typeDeleteMaster;				
		}
		
		/**
		 * Same precedence as PowerAdd, applied to save.
		 */
		public ArbDbClass.TypeFieldUser PowerSave(){
			
			if (typeSaveTemp == ArbDbClass.PowerTemp.Allow){									
				return ArbDbClass.TypeFieldUser.Allow;			
			}
			
			if (typeSaveTemp == ArbDbClass.PowerTemp.Block){									
				return ArbDbClass.TypeFieldUser.Block;			
			}
			
			return typeSaveMaster;				
		}
		
		/**
		 * Browse has no override and always returns the master value.
		 */
		public ArbDbClass.TypeFieldUser PowerBrowse(){		
			return typeBrowseMaster;				
		}
		
		//********************
		
		public boolean openPower(String userGUID,boolean isOnline,boolean isLock) {
			
			// Later rules overwrite earlier ones, so the order of the blocks below decides the
			// final powers.
			typeAddMaster = ArbDbUser.getTypeAdd(userGUID);
			typeModifiedMaster = ArbDbUser.getTypeModified(userGUID);
			typeDeleteMaster = ArbDbUser.getTypeDelete(userGUID);
			typeBrowseMaster = ArbDbUser.getTypeBrowse(userGUID);
			
			// Sync apps may not add, modify or delete except on Pos, Printers and Customers.
			if (ArbDbGlobal.isAppSync() && !tableName.equals("Pos") && !tableName.equals("Printers") && !tableName.equals("Customers"))
			{
				typeAddMaster = ArbDbClass.TypeFieldUser.Block;
				typeModifiedMaster = ArbDbClass.TypeFieldUser.Block;
				typeDeleteMaster = ArbDbClass.TypeFieldUser.Block;
			}
			
			// Waiter1 may add and modify Printers and Customers; Delivery may only modify them.
			if ((tableName.equals("Printers") || tableName.equals("Customers")) && 
				(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1 || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery))
			{				
				if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1)
				{
					typeAddMaster = ArbDbClass.TypeFieldUser.Allow;
				}
				
				typeModifiedMaster = ArbDbClass.TypeFieldUser.Allow;
			}
			
			// SmartPos can only edit existing printers, and isNew false also hides the New button
			// in startSetting.
			if (tableName.equals("Printers") && 
					ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos)
				{				
				isNew = false;
				typeAddMaster = ArbDbClass.TypeFieldUser.Block;
				typeDeleteMaster = ArbDbClass.TypeFieldUser.Block;
				}
			
			// In sync apps delete stays blocked even for the tables allowed above.
			if (ArbDbGlobal.isAppSync())
			{				
				typeDeleteMaster = ArbDbClass.TypeFieldUser.Block;
			}
			
			// Admin1 mode can only view.
			if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1)
			{
				typeAddMaster = ArbDbClass.TypeFieldUser.Block;
				typeModifiedMaster = ArbDbClass.TypeFieldUser.Block;
				typeDeleteMaster = ArbDbClass.TypeFieldUser.Block;
				typeSaveMaster = ArbDbClass.TypeFieldUser.Block;
			}
			
			// Subclass hooks run before the offline and fiscal-lock rules, so they cannot lift
			// those blocks.
			typeAddMaster = getTypeAddMaster(typeAddMaster);
			typeModifiedMaster = getTypeModifiedMaster(typeModifiedMaster);
			typeDeleteMaster = getTypeDeleteMaster(typeDeleteMaster);
			
			// Save is opened when add or modify is allowed; otherwise typeSaveMaster keeps its
			// earlier value, for example Block after Admin1.
			if (typeAddMaster != ArbDbClass.TypeFieldUser.Block || typeModifiedMaster != ArbDbClass.TypeFieldUser.Block) 
			typeSaveMaster = ArbDbClass.TypeFieldUser.Allow;
			
			// An offline connection that is not online blocks every change but leaves save as set
			// above.
			if (ArbDbGlobal.isConOffline1) 
			if (!isOnline) {				
				typeAddMaster = ArbDbClass.TypeFieldUser.Block;
				typeModifiedMaster = ArbDbClass.TypeFieldUser.Block;
				typeDeleteMaster = ArbDbClass.TypeFieldUser.Block;
			}
			
			// A locked fiscal year, or a lock passed in, blocks every change including save.
			if (ArbDbSetting.isLockFiscalYear || isLock) 
			{
				typeAddMaster = ArbDbClass.TypeFieldUser.Block;
				typeModifiedMaster = ArbDbClass.TypeFieldUser.Block;
				typeDeleteMaster = ArbDbClass.TypeFieldUser.Block;
				typeSaveMaster = ArbDbClass.TypeFieldUser.Block;
			}		
			
			// These filters are appended to whereField, so each call to openPower appends them
			// again.
			if (typeBrowseMaster == ArbDbClass.TypeFieldUser.High) 
			{
				if (whereNumberField.equals(""))
				{
					// A non-empty whereNumberField makes getNewNumber and getCode use it rather
					// than the user-restricted whereField, so new numbers are counted across every
					// row.
					whereNumberField = " (1 = 1) ";	
				}
				
				if (!whereField.equals(""))					
					whereField = whereField + " and " ;
				
				// High browse shows only rows owned by the current user; for example IsView = 1
				// becomes IsView = 1 and  T.UserGUID = the current user's GUID.
				whereField = whereField + " " + tableName+".UserGUID = '" + ArbDbGlobal.userGUID + "'";
			}
			else if (typeBrowseMaster == ArbDbClass.TypeFieldUser.Block) 
			{
				
				if (whereNumberField.equals(""))
				{
					whereNumberField = " (1 = 1) ";	
				}
				
				if (!whereField.equals(""))					
					whereField = whereField + " and " ;
				
				// Block browse appends a condition that no row meets, so navigation finds nothing.
				whereField = whereField + " (1 = 2) ";
			}
			
			return true;
		}
		
		/**
		 * Blocks every change and save, leaving browse as it is.
		 */
		public void openPowerAllBlock() {
			
			typeAddMaster = ArbDbClass.TypeFieldUser.Block;
			typeModifiedMaster = ArbDbClass.TypeFieldUser.Block;
			typeDeleteMaster = ArbDbClass.TypeFieldUser.Block;
			typeSaveMaster = ArbDbClass.TypeFieldUser.Block;
		}
		
		//*****************************************************************************************//

		public void setAddTemp(ArbDbClass.PowerTemp temp) {			
			// stateButton runs only when the value really changes; it queries the database on the
			// calling thread.
			if (typeAddTemp != temp)
			{
				typeAddTemp = temp;
				stateButton();
			}
			
		}
		
		public void setModifiedTemp(ArbDbClass.PowerTemp temp) {			
			
			// Same rule as setAddTemp, applied to modify.
			if (typeModifiedTemp != temp)
			{
				typeModifiedTemp = temp;
				stateButton();
			}			
		}
		/**
		 * Same rule as setAddTemp, applied to delete and, below, to save.
		 */
		public void setDeleteTemp(ArbDbClass.PowerTemp temp) {			
			if (typeDeleteTemp != temp)
			{
				typeDeleteTemp = temp;			
				stateButton();
			}		
		
		}
		
		public void setSaveTemp(ArbDbClass.PowerTemp temp) {			
			if (typeSaveTemp != temp)
			{
				typeSaveTemp = temp;
				stateButton();
			}		
		
		}		
		
		/**
		 * Clears every override without refreshing the buttons.
		 */
		public void restartAllTemp() {
			typeAddTemp = ArbDbClass.PowerTemp.None;
			typeModifiedTemp = ArbDbClass.PowerTemp.None;
			typeDeleteTemp = ArbDbClass.PowerTemp.None;
			typeSaveTemp = ArbDbClass.PowerTemp.None;			
		}
		
		public void setAllTemp(ArbDbClass.PowerTemp temp) {
			
			boolean isCh = false;
			
			// The add override is not touched here; only modify, delete and save change, and
			// stateButton runs once when any of them did.
			if (typeModifiedTemp != temp)
			{
				typeModifiedTemp = temp;
				isCh = true;
			}
			
			if (typeDeleteTemp != temp)
			{
				typeDeleteTemp = temp;			
				isCh = true;
			}
			
			if (typeSaveTemp != temp)
			{
				typeSaveTemp = temp;
				isCh = true;
			}	
			
			if (isCh) stateButton();
		
		}
		
		//********************

		public boolean isPrintNotSave()
		{
			// True when the shown form cannot be saved: a new record with add blocked or a loaded
			// record with modify blocked.
			if (PowerModified() == ArbDbClass.TypeFieldUser.Block && PowerAdd() == ArbDbClass.TypeFieldUser.Block)
				return true;
			else if (currentGuid.equals("00000000-0000-0000-0000-000000000000") && PowerAdd() == ArbDbClass.TypeFieldUser.Block)
				return true;
			else if (!currentGuid.equals("00000000-0000-0000-0000-000000000000") && PowerModified() == ArbDbClass.TypeFieldUser.Block)
				return true;
			else
			   return false;
		}
		
		/**
		 * true clears the modify, delete and save overrides, false blocks those three; add is left
		 * alone.
		 */
		public void setStateButton(boolean is) {
			
			if (is) {
				setAllTemp( ArbDbClass.PowerTemp.None );
			} else {
				setAllTemp( ArbDbClass.PowerTemp.Block );
			}
		}

		//***************************************************************************************//

		public ArbDbClass.TypeFieldUser getTypeAddMaster(ArbDbClass.TypeFieldUser value)
	    {
			// Pass-through hooks that openPower calls before the offline and fiscal-lock rules;
			// overrides can raise or lower the value they receive.
			return value;	    	
	    }
		
		public ArbDbClass.TypeFieldUser getTypeDeleteMaster(ArbDbClass.TypeFieldUser value)
	    {
			return value;	    	
	    }
		
		public ArbDbClass.TypeFieldUser getTypeModifiedMaster(ArbDbClass.TypeFieldUser value)
	    {
			return value;	    	
	    }

}
