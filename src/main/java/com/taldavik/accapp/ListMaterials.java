/*
 * Shows a list of materials with their quantities, filtered by date, group, store, unit and search
 * text, and records each settled quantity as a line in inbound or outbound store bills. onCreate
 * wires the views, loads the list through reloadAdapter and prepares one pair of bills per store
 * with startBalance. The adapter's balance callback runs setBalance. setBalance appends a line to
 * that store's in or out item array, passes the whole array to createBill1 under the store's fixed
 * bill GUID, and reloads the list. Loading, bulk clearing and printing run on worker threads
 * behind a progress dialog and return view work to the UI thread; billLast is the state shared by
 * startBalance, setBalance and clearAllMaterials.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.StoresEdit;
import com.taldavik.acclib.UnitySpinner;
import com.dalvevex.arbdatabase.ArbDbBarcodeEdit;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbMaterials;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;

/**
 * Activity that holds the filter widgets, the current adapter and the per-store settlement bills.
 */
public class ListMaterials extends ArbDbStyleActivity {
	
	/**
	 * Set from the date edit when printing starts and read by getBitmapFromView for the printed
	 * header; reloadAdapter and setBalance read the date edit into their own local variables
	 * instead.
	 */
	private String date;
	public CalendarEdit editDate ;
	public GroupsEdit editGroups;
	public StoresEdit editStores;
	private ArbDbBarcodeEdit editSearch;
	private UnitySpinner spinnerUntiy;
    private ListView listView;		
    /**
     * Replaced by every reloadAdapter run and null until the first run's worker assigns it;
     * search, printing and clearAllMaterials all use whichever instance is current.
     */
    private ListMaterialsAdapter adapter;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.list_materials);
		
		try {
			 Global.setLayoutLang(this , R.id.layout_main);
			 Global.setColorLayout(this, R.id.layout_main, true);

			ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu); 
			imageMenu.setOnClickListener(new close_click());
			ImageView imageRefresh = (ImageView) findViewById(R.id.imageRefresh); 
			imageRefresh.setOnClickListener(new refresh_click());
			imageRefresh.setOnLongClickListener(new refresh_long_click());
			LinearLayout layoutPrint = (LinearLayout) findViewById(R.id.layoutPrintTitle); 
			layoutPrint.setOnClickListener(new print_click());
			layoutPrint.setVisibility(View.VISIBLE);
			
			ImageView imageSave = (ImageView) findViewById(R.id.imageFavorites); 
			imageSave.setOnClickListener(new fav_clicker());
			imageSave.setOnLongClickListener(new fav_delete_clicker());
			
			// The favorites layout is made visible only in Account and Business1 modes.
			if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1){
				LinearLayout layoutSave = (LinearLayout) findViewById(R.id.layoutFavorites); 
				layoutSave.setVisibility(View.VISIBLE);				
			}
						
			// ربط المكونات بمصدر العرض ///////////////////////////////////////////////////////////////
			editDate = (CalendarEdit) findViewById(R.id.editDate);
			editDate.execute(this);
			editSearch = (ArbDbBarcodeEdit) findViewById(R.id.editArbSearch);
			// The same 10 is the request code that onActivityResult matches before treating a
			// result as a barcode scan.
			editSearch.execute(this , 10);
			editGroups = (GroupsEdit) findViewById(R.id.editGroups);
			editGroups.execute(this);
			editStores = (StoresEdit) findViewById(R.id.editStores);
			editStores.execute(this);
			editGroups.setHint(this.getLang(R.string.group));
			editStores.setHint(this.getLang(R.string.store));
			editSearch.setHint(this.getLang(R.string.search));

			listView = (ListView) findViewById(R.id.listTree);
			//
			TextView textTitle = (TextView)findViewById(R.id.textTitle);
			textTitle.setText(this.getLang(R.string.inventory_settlement));
			textTitle.setOnClickListener(new clear_mes_click());
			textTitle.setOnLongClickListener(new processor_click());
			//
			spinnerUntiy = (UnitySpinner) findViewById(R.id.spinnerUntis);
			spinnerUntiy.execute(this);
			// The unit spinner is hidden in Simplified mode and the store filter in Distribution
			// mode; getUnity and getReportGUID still read them.
			if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
				spinnerUntiy.setVisibility(View.GONE);
				
			if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
				editStores.setVisibility(View.GONE);
			
			///////////////////////////////////////////////////////////////////////////////////

			editSearch.setOnEditorActionListener(new edit_search());
            spinnerUntiy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {					
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
				}					
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {					
				}
			});
            
         // تعديل قيمة النص   
            editDate.addTextChangedListener(new TextWatcher() {	        
				@Override
				public void afterTextChanged(Editable arg0) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
			});
            
            //////////////////////////////
            editGroups.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid() {				
				@Override
				public void onSetGuid(ArbDbClass.DBRow dbRow, String guid) {

				}
			});
            //////////////////////////////
            editStores.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid() {				
				@Override
				public void onSetGuid(ArbDbClass.DBRow dbRow, String guid) {

				}
			});
            
            // -1 tells execute2 not to move to any row after the first load.
            reloadAdapter(-1);
            
            // تهيئة فواتير التسوية لكل مخزن
            startBalance();
            
		} catch (Exception e) {
	    	// A failure anywhere in setup is only logged, so the screen can stay open with some
	    	// listeners or the list missing.
	    	Global.addError("Acc800",e) ;
		}
	}

	
	/**
	 * Posts every listed row's quantity through setBalance on a worker thread. A positive quantity
	 * goes to the out bill and a negative one to the in bill. For example, qty 5 with fact 1 adds
	 * an out line of 5, and qty -3 adds an in line of 3. isRefresh is false so rows do not reload
	 * one by one. A single reloadAdapter(0) runs at the end on the UI thread.
	 */
	public void clearAllMaterials(){
		final ProgressDialog progress = ProgressDialog.show(this , "" , this.getLang(R.string.loading_please_wait) ,true);
		new Thread() {
			public void run() {
				try {
					try {						
						 // Iterates the adapter that is current when the worker starts; rows with
						 // qty 0 are skipped inside setBalance.
						 for(int i = 0 ; i < adapter.rowCount;i++){
							 Global.addMes("clearAllMaterials:" + Integer.toString(i));
							 setBalance(adapter.rows[i].qty, adapter.rows[i], i , adapter.rows[i].unityID, adapter.rows[i].fact,false);
						 }
						 
						 runOnUiThread(new Runnable() { public void run() {
							 reloadAdapter(0);
					     }});
					} catch (Exception e) {
						Global.addError("Acc346",e) ;
					}
				} finally {
					progress.cancel();
					
				}
			}
		}.start();;
	}
	
	private boolean isReloadRun = false;
	/**
	 * Builds a new adapter from the current filters on a worker thread, then attaches it on the UI
	 * thread through execute2. pos is the row to return to, or -1 for none.
	 */
	public void reloadAdapter(final int pos){
		// Returns at once while isReloadRun is set by a running worker.
		if(isReloadRun)
			return;
		// Filter values are read on the calling thread before the worker starts, so the worker
		// only touches the adapter constructor.
		final String groupGUID = editGroups.getReportGUID();
		final String date = editDate.getDate();
		final String storeGUID = editStores.getReportGUID(); 
		final ProgressDialog progress = ProgressDialog.show(this , "" , this.getLang(R.string.loading_please_wait) ,true);
		new Thread() {
			public void run() {
				try {
					try {						
						 isReloadRun = true;
						// Construction runs off the UI thread; the ListView receives the adapter
						// only later in execute2.
						adapter = new ListMaterialsAdapter(ListMaterials.this,listView,groupGUID,storeGUID,getUnity(),date);
						adapter.setOnSetBalance(new ListMaterialsAdapter.OnSetBalance() {						
							@Override
							public void onSetBalance(double qty, ListMaterialsAdapter.TListRow row , int pos ,  int unityPos , double fact) {
								// true makes each single settlement reload the list and return to
								// row pos.
								setBalance(qty, row, pos,unityPos,fact,true);
							}
						});
						 runOnUiThread(new Runnable() { public void run() {
							 execute2(pos);
					     }});
					} catch (Exception e) {
						Global.addError("Acc346",e) ;
					}
				} finally {
					// Cleared in finally so a failed load does not block later reloads.
					isReloadRun = false;
					progress.cancel();
				}
			}
		}.start();

	}
	
	
	/**
	 * Attaches the adapter to the ListView and adds a watcher that reruns the search after every
	 * change to the search text. It restores row pos unless pos is -1.
	 */
	public void execute2(int pos){
		try {
			listView.setAdapter(adapter);
			editSearch.addTextChangedListener(new TextWatcher() {			
				@Override
				public void afterTextChanged(Editable arg0) {
					searchEdit();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {					
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {						
				}
				
			});
			if(pos != -1)
				adapter.setPosRow(pos);

			
		} catch (Exception e) {
	    	Global.addError("Acc802",e) ;
		}
	}
	/**
	 * Searches the current adapter with the trimmed text; the watcher ignores the returned flag.
	 */
	private boolean searchEdit(){
		String str = editSearch.getText().toString().trim();
		return adapter.setSearch(str);
	}
   
	/**
	 * Spinner index 0 maps to the column expression "Materials.DefUnit"; every other index is
	 * shifted down by one, so index 3 gives "2".
	 */
	private String getUnity(){
		int index = spinnerUntiy.getIndex();
		if(index == 0)
			return "Materials.DefUnit";

		index--;
		return Integer.toString(index);
	}
	/**
	 * Captures the date on the UI thread and renders the report bitmaps on a worker. It opens the
	 * preview on the UI thread only when rendering returned bitmaps.
	 */
	public class print_click implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				date = editDate.getDate();
				final ProgressDialog progress = ProgressDialog.show(ListMaterials.this , "" , getLang(R.string.report_please_wait) ,true);
				 new Thread() {
						public void run() {
							try {
								try {
									final Bitmap[] bmp = getBitmapFromView();
									if(bmp != null) {
										 runOnUiThread(new Runnable() { public void run() {
											 try {
												 GeneralPreview.execute(ListMaterials.this,
														 Setting.printerReportsDef,
														 null,
														 bmp,
														 false,
														 1,
														 getLang(R.string.inventory_settlement),
														 false);
												} catch (Exception e) {
											    	Global.addError("Acc454",e) ;
												}
										 }});
									}
								} catch (Exception e) {
									Global.addError("Acc454",e) ;
								}
							} finally {
								progress.cancel();
							}
						}
					}.start();				
			} catch (Exception e) {
		    	Global.addError("Acc454",e) ;
			}
		}
	}
	/**
	 * Needs the date field set first, as print_click does, and uses the current adapter as the
	 * report's detail rows. It returns null after logging when rendering throws.
	 */
	public Bitmap[] getBitmapFromView(){
		ListMaterialsPrint print = new ListMaterialsPrint();
		try {
			print.title = getLang(R.string.inventory_settlement);
			print.date = ArbDbFormat.date(date);
			print.details = adapter;
			return print.Excute(ListMaterials.this, Setting.sizeFontPrintReport , Setting.isPrintBoldFontReport ,0 , false);
			
		} catch (Exception e) {
	    	Global.addError("Acc453",e) ;
		}
		return null;
	}

	/**
	 * Reacts only to the keyboard's search action. A non-empty result from funGetBarcodeMat
	 * replaces the typed text as the search term.
	 */
	private class edit_search implements TextView.OnEditorActionListener{
		@Override
		public boolean onEditorAction(TextView v, int keycode, KeyEvent event) {
			if(keycode == EditorInfo.IME_ACTION_SEARCH){
               try {
	                String strSerach = editSearch.getText().toString().trim();
	                // اذا كان الباركود جاهز نبحث بالباركود الجاهز
	                String strBarcodeRepla = ArbDbMaterials.funGetBarcodeMat(strSerach);
					if(!strBarcodeRepla.equals(""))
						strSerach = strBarcodeRepla;
					adapter.setSearch(strSerach);
					// true consumes the action; any other key or a failure returns false, leaving
					// it to default handling.
					return true; 
				} catch (Exception e) {
			    	Global.addError("Acc800",e) ;
			    	return false;
				}
			}
  
			return false;
		}
	} 
	
	
	
	/**
	 * Settlement state for one store: an inbound and an outbound bill, each with its own GUID,
	 * bill object, item array and index of the last filled slot, where -1 means no lines yet.
	 */
	public class BillLast {
		public String storeGUID = "00000000-0000-0000-0000-000000000000";
		private String guidBillsIn;
		private AppBills billsIn;
		ArbDbClass.BillItems[] billItemsIn;
		private int indexItemsIn;
		private String guidBillsOut;
		private AppBills billsOut;
		ArbDbClass.BillItems[] billItemsOut;
		private int indexItemsOut;
	}
	public BillLast[] billLast;
	/**
	 * Builds one BillLast per row of Stores, each holding an inbound and an outbound bill with its
	 * own new GUID and an initial capacity of 1000 items, enlarged by setBalance when needed. If
	 * the query fails, billLast stays null and every later setBalance call fails inside
	 * getBillLast.
	 */
	private void startBalance(){
		
		try {
			ArbDbCursor  cursor = Global.conSync().rawQuery(" select GUID from Stores ");
			 billLast = new BillLast[cursor.getCountRow()];
			 cursor.moveToFirst();
			 int i = -1 ;
			 while(!cursor.isAfterLast()){
				 i++;
				 billLast[i] = new BillLast();
				 // ادخال
				 billLast[i].storeGUID =cursor.getGuid("GUID"); 
				 billLast[i].indexItemsIn = -1;
				 billLast[i].guidBillsIn = Global.newGuid();
				 billLast[i].billsIn = new AppBills();
				 // The array starts with room for 1000 lines per bill per store; setBalance
				 // enlarges it when one direction for one store needs more lines.
				 billLast[i].billItemsIn = new ArbDbClass.BillItems[1000];
				 for(int j = 0 ; j < billLast[i].billItemsIn.length ; j++)
					 billLast[i].billItemsIn[j] = null;
				 billLast[i].indexItemsOut = -1;
				 billLast[i].guidBillsOut = Global.newGuid();
				 billLast[i].billsOut = new AppBills();
				 billLast[i].billItemsOut = new ArbDbClass.BillItems[1000];
				 for(int j = 0 ; j < billLast[i].billItemsOut.length ; j++)
					 billLast[i].billItemsOut[j] = null;
				 //
				 cursor.moveToNext();
			 }
	
	
		} catch (Exception e) {
			 Global.addError("Acc767", e);
		}
	}
	/**
	 * Linear search by store GUID; returns null when no store matches, and also when billLast is
	 * null, because the resulting exception is caught and logged.
	 */
	private BillLast getBillLast(String storeGUID){
		try {
			 for(int i = 0 ; i < billLast.length ; i++){
				 if(billLast[i].storeGUID.equals(storeGUID))
					 return billLast[i];
			 }
	
		} catch (Exception e) {
			 Global.addError("Acc768", e);
		}
		return null;
	}
	
	/**
	 * Turns one settled quantity into a bill line. qtySet is the difference to post: negative goes
	 * to the store's in bill, positive to its out bill, and 0 posts nothing. Quantities are
	 * multiplied by factUnitySet, so qtySet -4 with fact 12 adds an in line of qty 48, fact 12,
	 * price 0.
	 */
	public void setBalance(final double qtySet, final ListMaterialsAdapter.TListRow row  ,final int pos, final int unityPos,final double factUnitySet , final boolean isRefresh){
		try {
			double prc = 0;
			double qty = 0;
			String cashAccGUID = "00000000-0000-0000-0000-000000000000";
			int isIn = 0;
	
			
			Global.addMes("setBalance:00") ;
			
			// When either store pattern setting equals the all-zero GUID, a settings message is
			// shown and nothing is recorded.
			if(Setting.patternsStoreIn.equals("00000000-0000-0000-0000-000000000000")||
			   Setting.patternsStoreOut.equals("00000000-0000-0000-0000-000000000000")){
				  Global.showMes(R.string.mes_please_check_the_settings);
				  return;
			}
			
			String storeGUID = row.storeGUID;
			// Rows whose store has no entry in billLast are dropped without a message.
			BillLast billLast = getBillLast(storeGUID);
			if(billLast == null)
				return;
	
	
			if(qtySet == 0)
				return;
	
			String currGUID = Global.infoDB.CurrencyDefGUID;
					
	
			Global.addMes("setBalance:01") ;
			String date = editDate.getDate();
			String dateTime = editDate.getDateTime();
			String numberBill = getLang(R.string.inventory_settlement);
			Global.addMes("setBalance:02") ;
			
			String patternsBill = "";						
			// The out pattern is the default and is replaced only on the negative branch.
			patternsBill = Setting.patternsStoreOut;
			
			if(qtySet < 0){
				isIn = 1;
				qty = -1 * qtySet;								
				// قيمة البند
				patternsBill = Setting.patternsStoreIn;
				prc = 0;
				// The index is incremented before the write, so it always points at the last
				// filled slot. When it reaches the length the array doubles, e.g. index 1000 on a
				// 1000-slot array grows it to 2000 with null tail slots.
				billLast.indexItemsIn ++;
				if(billLast.indexItemsIn >= billLast.billItemsIn.length)
					billLast.billItemsIn = Arrays.copyOf(billLast.billItemsIn, billLast.billItemsIn.length * 2);
				billLast.billItemsIn[billLast.indexItemsIn] = new ArbDbClass.BillItems();
				billLast.billItemsIn[billLast.indexItemsIn].matGUID = row.matGUID;
				billLast.billItemsIn[billLast.indexItemsIn].price = prc;
				billLast.billItemsIn[billLast.indexItemsIn].qty = qty * factUnitySet;
				billLast.billItemsIn[billLast.indexItemsIn].unity = unityPos;
				billLast.billItemsIn[billLast.indexItemsIn].fact = factUnitySet;

			}else{
				isIn = 0;
				qty = qtySet;		
				prc = 0;
				billLast.indexItemsOut ++;
				if(billLast.indexItemsOut >= billLast.billItemsOut.length)
					billLast.billItemsOut = Arrays.copyOf(billLast.billItemsOut, billLast.billItemsOut.length * 2);
				billLast.billItemsOut[billLast.indexItemsOut] = new ArbDbClass.BillItems();
				billLast.billItemsOut[billLast.indexItemsOut].matGUID = row.matGUID;
				billLast.billItemsOut[billLast.indexItemsOut].price = prc;
				billLast.billItemsOut[billLast.indexItemsOut].qty = qty * factUnitySet;
				billLast.billItemsOut[billLast.indexItemsOut].unity = unityPos;
				billLast.billItemsOut[billLast.indexItemsOut].fact = factUnitySet;
			}
			//////////////////////////////// 
			Global.addMes("setBalance:03") ;
			boolean isAutoPostWarehouse = true;
		    boolean IsAutoEntry = false;
			
			ArbDbCursor cursorPat = null;
			try{
				// Reads the chosen pattern's defaults. If no row matches, the cash account stays
				// the all-zero GUID, IsAutoEntry stays false and warehouse posting stays on.
				String sql = " select DefStoreGUID, DefCashAccGUID, DefBankAccGUID, IsAutoEntry, IsAutoWarehouses, IsNotPostWarehouses from BillsPatterns  where GUID = '" + patternsBill + "'";
				cursorPat =  Global.con().rawQuery(sql);
				cursorPat.moveToFirst();
				if(!cursorPat.isAfterLast()){
					// ترحيل القيد المحاسبي
					cashAccGUID = cursorPat.getGuid("DefCashAccGUID");
					IsAutoEntry = cursorPat.getBool("IsAutoEntry");
					// خصم الكمية من المخزن
					isAutoPostWarehouse = cursorPat.getBool("IsAutoWarehouses");
					// Warehouse posting needs IsAutoWarehouses set and IsNotPostWarehouses clear.
					isAutoPostWarehouse = isAutoPostWarehouse && (!cursorPat.getBool("IsNotPostWarehouses"));
					
				}
			}finally{
				
				if(cursorPat != null)
					cursorPat.close();
			}	
			Global.addMes("setBalance:04") ;
			if(isIn != 0){											
		        // The same guidBillsIn and the whole item array, trailing null slots included, are
		        // passed on every call. Each call therefore carries every in line added so far for
		        // this store, not just the new one.
		        billLast.billsIn.createBill1(
		        		billLast.guidBillsIn ,
		        		IsAutoEntry ,
		        		false , 
		        		-1 , 
		        		false , 
		        		patternsBill ,
		        		date , 
		    			dateTime ,
		    			numberBill , 
		    			0, "00000000-0000-0000-0000-000000000000" , 
		    			cashAccGUID ,
		    			storeGUID , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 ,
		    			false ,
		    			Global.userGUID ,
		    			currGUID ,
		    			1 ,
		    			billLast.billItemsIn,
		    			isAutoPostWarehouse);						
			}else{
		        // Same as the in branch, with the out bill's GUID and item array.
		        billLast.billsOut.createBill1(
		        		billLast.guidBillsOut ,
		        		IsAutoEntry ,
		        		false , 
		        		-1 , 
		        		false , 
		        		patternsBill ,
		        		date , 
		    			dateTime ,
		    			numberBill , 
		    			0, "00000000-0000-0000-0000-000000000000" , 
		    			cashAccGUID ,
		    			storeGUID , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 , 
		    			0 ,
		    			false ,
		    			Global.userGUID ,
		    			currGUID ,
		    			1 ,
		    			billLast.billItemsOut,
		    			isAutoPostWarehouse);						
			
			}
				
			Global.addMes("setBalance:05") ;			
			
			// clearAllMaterials passes false and reloads once at the end instead.
			if(isRefresh)
				reloadAdapter(pos);
		} catch (Exception e) {
	    	Global.addError("Acc134",e) ;
		}
	}

	public class refresh_click implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Reloads with the current filters and no row selected.
			reloadAdapter(-1);
		}
	}
	public class refresh_long_click implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			// The clear-warehouse prompt is offered only in Account, Business1 or POS mode and
			// only to admins. Every path returns true, so the long press never falls through to a
			// normal click.
			if(!(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS))
				return true;
			if(!User.isAdmin)
				return true;
			AlertDialog.Builder builder = new AlertDialog.Builder(ListMaterials.this);
			builder.setMessage(getLang(R.string.meg_want_empty_warehouse));
			builder.setCancelable(false);
			builder.setPositiveButton(getLang(R.string.acc_ok),
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	// Runs only after the user confirms; cancel closes the dialog without
		                	// posting.
		                	clearAllMaterials();
		                }
		            });
			builder.setNeutralButton(getLang(R.string.acc_cancel),
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                }
		            });
			  AlertDialog alert = builder.create();
			  alert.show();		
			return true;
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
          super.onActivityResult(requestCode, resultCode, intent);
          // Only results with request code 10 are handled as barcode scans.
          if (requestCode == 10) {
                  try {
		       	  if (resultCode == RESULT_OK) {
		                  String contents = intent.getStringExtra("SCAN_RESULT");
		                  contents = contents.trim();
	                	contents = contents.trim();
	                	// Setting the text fires the watcher from execute2, which searches with
	                	// the raw scan. A non-empty funGetBarcodeMat result then replaces that
	                	// search.
	                	editSearch.setText(contents);
	    	        	String str = ArbDbMaterials.funGetBarcodeMat(contents);
	    	        	if(!str.equals(""))
	    					adapter.setSearch(str);
		                  
		           } else if (resultCode == RESULT_CANCELED) {
		               // A cancelled scan only shows a message and leaves the search text
		               // unchanged.
		               Global.showMes(R.string.cancel_barcode);
		           } 
                  } catch (Exception e) {
      		     	Global.addError("Acc347", e);
		   		}
          }
          
    }
  	

}
