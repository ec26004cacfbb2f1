/*
 * Lists bills from the Pos table that have StateBill 2 and IsExport 0 and whose GUID is not yet in
 * RoleSystem, and lets the user move one into RoleSystem. onCreate, onResume and the refresh
 * button each call reloadTablesThread, which runs reloadTables off the UI thread under a progress
 * dialog. reloadTables builds a fresh StateTablesAdapter, binds it to listTable on the UI thread
 * and routes its row callback to setState. setState inserts the chosen GUID into RoleSystem on
 * another worker thread and then reloads, so the not-in subquery drops that bill from the list.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.acclib.StateTablesAdapter;
import com.dalvevex.arbdatabase.ArbDbAdapter;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class RoleSystem extends ArbDbStyleActivity {

	private ListView listTable;
	private TextView textTitle;

	/**
	 * Holds the most recently built adapter; every reloadTables call replaces it.
	 */
	private StateTablesAdapter adapter;
	
	/** Called when activity first created */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.role_system);

		try {

			Global.setLayoutLang(this, R.id.layout_main);
			Global.setColorLayout(this, R.id.layout_main,true);

			((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new close_click());
			((ImageView) findViewById(R.id.imageRefresh)).setOnClickListener(new refresh_click());

			ImageView ivFavorites = (ImageView) findViewById(R.id.imageFavorites);
			ivFavorites.setOnClickListener(new fav_clicker());
			ivFavorites.setOnLongClickListener(new fav_delete_clicker());

			// The favourites strip is made visible only in Account and Business1 modes; otherwise
			// it keeps the layout's own visibility.
			if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account) || (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1)) {
				findViewById(R.id.layoutFavorites).setVisibility(View.VISIBLE);
			}
			
			listTable = (ListView) findViewById(R.id.listTable);
			
			loadFontTotal();
			// The first load starts here, and onResume also reloads, so a fresh start loads the
			// list twice.
			reloadTablesThread();
			
			Setting.setIndexRunActivity(2);
			
		} catch (Exception e) {
			Global.addError("Acc967",e);
		}
	}
	
	public void loadFontTotal() {
		try {

			Typeface tfTotal = Typeface.createFromAsset(getAssets(), "fonts/total.ttf");
			
			textTitle = (TextView) findViewById(R.id.textTitle);
			
			// The colour is saved before setTextAppearance and restored after it, because applying
			// a text appearance can replace the text colour.
			ColorStateList textColor = textTitle.getTextColors();
			if (Setting.typeSize == ArbDbClass.TypeSize.Small) {
				textTitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			} else {
				textTitle.setTextAppearance(this, android.R.style.TextAppearance_Large);
			}
			textTitle.setTextColor(textColor);
			
			textTitle.setTypeface(tfTotal);
			textTitle.setText(Global.getLang(R.string.role_system));
			
		} catch (Exception e) {
			Global.addError("Acc968",e);
		}
	}
	
	// *** reloadTablesThread *******************************************************************
	private void reloadTablesThread() {
		try {
			// The dialog is shown on the calling thread and cancelled in finally, so it closes
			// even when the reload throws.
			final ProgressDialog dialog = ProgressDialog.show(this, "", ArbDbGlobal.getLang(R.string.loading_please_wait), true);
			Thread thread = new Thread() {
				public void run() {
					try {
						
						reloadTables();
						
					} catch (Exception e) {
						Global.addError("Acc526",e);
					} finally {
						dialog.cancel();
					}
				}
			};
			thread.start();
		} catch (Exception e) {
			Global.addError("Acc621",e);
		}
	}

	// *** reloadTables *******************************************************************
	private void reloadTables() {
		try {
			
			// Each bill row is mapped onto the column names the adapter reads. NumberDay fills
			// Number, Name and LatinName, Code is blank and Price is 0. Color is picked from
			// StateBill and TypeBill as fixed integer colour codes, with the last code used when
			// StateBill is null or any other value.
			String sql = " select "
				+ "   '' as Code, "
				+ "   Pos.NumberDay as Number, "
				+ "   Pos.GUID, "
				+ "   Pos.NumberDay as Name, "
				+ "   Pos.NumberDay as LatinName, "
				+ "   coalesce(Pos.DateTime, '') as Time, "
				+ "   0 as Price, "
				+ "   Case coalesce(Pos.StateBill, -1) " 
				+ "     When 0 then " 
				+ "       Case coalesce(Pos.TypeBill, -1) " 
				+ "         When 3 then 13346421 " 
				+ "         else 16358569 " 
				+ "       end " 
				+ "     When 1 then 12046695 " 
				+ "     else 16777215 " 
				+ "   end as Color "
				+ "  from Pos " 
				+ " left join Customers on Pos.CustomerGUID = Customers.GUID " 
				+ " where Pos.StateBill = 2 and (Pos.IsExport = 0) " 
						+ "and Pos.GUID not in (select GUID from RoleSystem) "
				+ " order by Pos.NumberDay ";
			
			// A local copy, so a load running at the same time cannot swap the adapter bound below.
			final StateTablesAdapter adapter = new StateTablesAdapter();
			this.adapter = adapter;
			// execute runs on this worker thread; only setAdapter is posted to the UI thread,
			// where list views must be changed.
			adapter.execute(this, null, Global.con(), sql, false, Const.defPath(),
					"Name", -1, Setting.isShowImageCard);
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						listTable.setAdapter(adapter);
						
					} catch (Exception e) {
						Global.addError("Acc464",e);
					}
				}
			});
			
			// Each row event passes that row's guid to setState.
			adapter.setOnSetRow(new ArbDbAdapter.OnSetRow() {

				@Override
				public void onSetRow(ArbDbClass.DBRow row) {
					try {
						 
						setState(row.guid);
						
					} catch (Exception e) {
						Global.addError("Acc481",e);
					}
				}
			});
			
		} catch (Exception e) {
			Global.addError("Acc464",e);
		}
	}
	
	// *** setState *******************************************************************
	private void setState(final String guid) {
		try {
			final ProgressDialog dialog = ProgressDialog.show(this, "", ArbDbGlobal.getLang(R.string.loading_please_wait), true);
			Thread thread = new Thread() {
				public void run() {
					try {

						if (Global.isCheckConnect(RoleSystem.this)) {
							// The count check keeps a GUID from being inserted twice, for example
							// when the same row is chosen again before the list has reloaded.
							if (Global.con().getCount("RoleSystem", 
									"GUID = '" + guid +"'") == 0) {
								
								ArbDbStatement stmt = Global.con().compileStatement("insert into RoleSystem " +
											" ( GUID, DateTime, State ) " +
											" values " +
											" ( ?, ?, ? )");

								// Values are bound in the order of the column list: GUID, current
								// date and time, then State 0, which is the state
								// RoleSystemState's query displays.
								int indexBind = 1;
								stmt.bindGuid(indexBind++, guid);
								stmt.bindDateTime(indexBind++, Global.getDateTimeNow());
								stmt.bindInt(indexBind++, 0);

								stmt.executeInsert();
								
								// This reload runs on the current worker thread and rebuilds the
								// list without the new GUID; when the row already exists, nothing
								// is reloaded.
								reloadTables();
							}
									
						} else {
							Global.showMes(R.string.meg_error_connecting_database);
						}
					} catch (Exception e) {
						Global.addError("Acc526",e);
					} finally {
						dialog.cancel();
					}
				}
			};
			thread.start();
		} catch (Exception e) {
			Global.addError("Acc621",e);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		reloadTablesThread();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public class refresh_click implements View.OnClickListener {
		public void onClick(View v1) {
			reloadTablesThread();
		}
	}
}
