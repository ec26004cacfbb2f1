/*
 * Lists showrooms and their tables, each table joined to its open Pos bill, and opens or prints
 * that bill when a table is tapped or long-pressed. onCreate builds the showroom list through
 * reloadShowrooms. Its row taps, or a default showroom with no children, feed reloadTablesThread,
 * which records lastGUID, shows a progress dialog and runs reloadTables on a worker thread.
 * reloadTables queries the database, builds a StateTablesAdapter and posts it to the UI thread
 * only if lastGUID still matches. open and print are reached from that adapter's callbacks, and
 * onResume, refresh and a finished print all reload the last showroom.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.acclib.ShowroomsAdapter;
import com.taldavik.acclib.StateTablesAdapter;
import com.dalvevex.arbdatabase.ArbDbAdapter.OnSetLongRow;
import com.dalvevex.arbdatabase.ArbDbAdapter.OnSetRow;
import com.dalvevex.arbdatabase.ArbDbClass.DBRow;
import com.dalvevex.arbdatabase.ArbDbClass.TypeSize;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp.ModeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class MapTable extends ArbDbStyleActivity {
	
	private TextView textTitle;
	private ListView listTable, listShowrooms;
	private StateTablesAdapter adapter;
	/**
	 * Passed to printPOS1 in print for both of its model arguments.
	 */
	public int modelPrint = 0;
	private boolean isPrintOrdersAuto = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.state_table);

		try {

			// ------------------------------------------------------

			Global.setLayoutLang(this, R.id.layout_main);
			Global.setColorLayout(this, R.id.layout_main, true);

			// ------------------------------------------------------

			// 1 - Mark: Declaring
			ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
			imageMenu.setOnClickListener(new close_click());

			ImageView imageRefresh = (ImageView) findViewById(R.id.imageRefresh);
			imageRefresh.setOnClickListener(new refresh_click());

			ImageView imageFavorites = (ImageView) findViewById(R.id.imageFavorites);
			imageFavorites.setOnClickListener(new fav_clicker());
			imageFavorites.setOnLongClickListener(new fav_delete_clicker());

			// ***********************

			if ((TypeApp.modeApp == ModeApp.Account) || (TypeApp.modeApp == ModeApp.Business1)) {
				// The favorites area is made visible only in Account and Business1 modes; other
				// modes keep the layout's own visibility.
				findViewById(R.id.layoutFavorites).setVisibility(View.VISIBLE);
			}

			// ***********************

			listTable = (ListView) findViewById(R.id.listTable);

			// ***********************

			listShowrooms = (ListView) findViewById(R.id.listShowrooms);

			// ***********************

			loadFontTotal();
			// reloadShowrooms may already start a table load for the default showroom; onResume
			// runs after onCreate and loads again with lastGUID, which by then holds that
			// showroom.
			reloadShowrooms();

			// ************

			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			textTitle.setOnClickListener(new clear_mes_click());
			textTitle.setOnLongClickListener(new processor_click());

		} catch (Exception e) {
			Global.addError("Acc960", e);
		}
	}

	// #Acc961
	public void loadFontTotal() {
		try {
			Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/total.ttf");

			textTitle = (TextView) findViewById(R.id.textTitle);

			// setTextAppearance can replace the text colour with the style's colour, so the
			// current colours are saved here and restored once the size is applied.
			ColorStateList csl = textTitle.getTextColors();
			
			if (Setting.typeSize == TypeSize.Small) {
				textTitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			}
			else {
				textTitle.setTextAppearance(this, android.R.style.TextAppearance_Large);
			}
			
			textTitle.setTextColor(csl);

			textTitle.setTypeface(typeFace);

			textTitle.setText(Global.getLang(R.string.state_tables));
		} catch (Exception e) {
			Global.addError("Acc961", e);
		}
	}

	// ***********************

	// #Acc464
	private void reloadShowrooms() {
		try {
			// With a default showroom set, this checks whether it has visible child showrooms; if
			// it has none, the showroom list is hidden and that showroom's tables load directly,
			// skipping the showroom query.
			if (!Setting.showroomsDef.equals("00000000-0000-0000-0000-000000000000")) {

				int countRow = Global.conSync().getCount("Showrooms",
						"(IsView = 1) and ParentGUID = '" + Setting.showroomsDef + "'");

				if (countRow == 0) {
					listShowrooms.setVisibility(View.GONE);

					reloadTablesThread(Setting.showroomsDef);

					return;
				}
			}

			String sql = " select Number, GUID, '' as Code, " + Global.getFieldName() + " as Name, Color as Color from Showrooms ";
			sql += " where IsView = 1 ";

			// With a default showroom only its visible children are listed; without one every
			// visible showroom is listed, in Ord order.
			if (!Setting.showroomsDef.equals("00000000-0000-0000-0000-000000000000")) {
				sql += " and ParentGUID = '" + Setting.showroomsDef + "'";
			}

			sql += " order by Ord ";

			final ShowroomsAdapter adapter = new ShowroomsAdapter();

			adapter.execute(this, null, Global.conSync(), sql, false, Const.defPath(), "Name", -1,
					Setting.isShowImageCard);
			// Tapping a showroom loads its tables through the background loader.
			adapter.setOnSetRow(new OnSetRow() {

				@Override
				public void onSetRow(DBRow row) {
					reloadTablesThread(row.guid);
				}

			});

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						listShowrooms.setAdapter(adapter);
						
						if (adapter.rowCount == 0) {
							listShowrooms.setVisibility(View.GONE);
						}
						else {
							adapter.setBox(0);
						}
					} catch (Exception e) {
						Global.addError("Acc464", e);
					}
				}
			});

		} catch (Exception e) {
			Global.addError("Acc464", e);
		}
	}

	// ***********************

	// #Acc621
	private void reloadTablesThread() {
		// Reloads with the showroom last passed to reloadTablesThread, or the all-zero GUID (all
		// showrooms) before any load.
		reloadTablesThread(lastGUID);
	}

	private void reloadTablesThread(final String showroomsGUID) {
		try {
			// lastGUID is set before the worker starts so the UI step in reloadTables can drop
			// stale results: if showroom A is tapped and then B, and A's query finishes last, A's
			// runnable sees lastGUID equal to B and returns without replacing the list.
			lastGUID = showroomsGUID;
			
			// The dialog is cancelled in finally, so it closes even when reloadTables throws.
			final ProgressDialog dialog = ProgressDialog.show(this, "",
					ArbDbGlobal.getLang(R.string.loading_please_wait), true);

			new Thread() {
				public void run() {
					try {
						reloadTables(showroomsGUID);
					} catch (Exception e) {
						Global.addError("Acc526", e);
					} finally {
						dialog.cancel();
					}
				}
			}.start();

		} catch (Exception e) {
			Global.addError("Acc621", e);
		}
	}
	
	/**
	 * Starts as the zero GUID, which makes reloadTables skip the showroom filter until a showroom
	 * is chosen.
	 */
	private String lastGUID = "00000000-0000-0000-0000-000000000000";

	// #Acc464
	private void reloadTables(final String showroomsGUID) {
		// Runs on the worker thread; both queries and the adapter's execute happen here, and only
		// the list and title updates are posted to the UI thread.
		try {
			String total = "";

			// App

			if ((TypeApp.modeApp != ModeApp.Waiter1) && (TypeApp.modeApp != ModeApp.Delivery)
					&& (TypeApp.modeApp != ModeApp.Catalogue)) {
				// Sums TotalNet of bills tied to a table with StateBill below 2, the same
				// condition the join below uses; Waiter1, Delivery and Catalogue skip this and
				// total stays empty.
				String sql = " select sum(Pos.TotalNet) as Total from Pos ";
				sql += " where TableGUID <> '00000000-0000-0000-0000-000000000000' ";
				sql += " and StateBill < " + Integer.toString(2);

				total = Global.con().getValueSQL(sql, "Total", "0");
			}

			// ***********************

			String sql = " select Tables.Number, Tables.GUID, coalesce(Pos.GUID, '00000000-0000-0000-0000-000000000000') as Hold, ";
			sql += "   Tables." + Global.getFieldName() + " as Name, ";
			sql += " coalesce(Hosts." + Global.getFieldName() + ", '') as Code, ";
			sql += " coalesce(Pos.DateTime, '') as Time, ";

			if (TypeApp.modeApp == ModeApp.Catalogue) {
				sql += " 0 as Price, ";
			}
			else {
				sql += " coalesce(Pos.TotalNet, 0) as Price, ";
			}

			sql += " coalesce(Pos.GUID, '00000000-0000-0000-0000-000000000000') as Extra0GUID, ";
			sql += " coalesce(Pos.PosPatternsGUID, '00000000-0000-0000-0000-000000000000') as Extra1GUID ";

			sql += " from Tables ";
			// Left joins keep tables with no bill; a table with several bills below state 2 yields
			// one row per bill.
			sql += " left join Pos on Pos.TableGUID = Tables.GUID and StateBill < " + Integer.toString(2);
			sql += " left join Hosts on Pos.HostGUID = Hosts.GUID ";
			sql += " where Tables.IsView = 1 ";
			
			// A showroom filter keeps its own tables, tables with the zero showroom GUID, and
			// tables of its direct child showrooms only, not deeper ones.
			if (!showroomsGUID.equals("00000000-0000-0000-0000-000000000000")) {
				sql += " and (";
				sql += " ShowroomGUID = '" + showroomsGUID + "'";
				sql += " or ShowroomGUID = '00000000-0000-0000-0000-000000000000'";
				sql += " or ShowroomGUID in (select sh.GUID from Showrooms as sh where sh.ParentGUID = '" + showroomsGUID + "')";
				sql += " )";
			}

			// App

			if ((TypeApp.modeApp == ModeApp.Waiter1) || (TypeApp.modeApp == ModeApp.Delivery)
					|| (TypeApp.modeApp == ModeApp.Catalogue)) {
				// Waiter1, Delivery and Catalogue see only tables with the zero host GUID or the
				// current Global.hostGUID.
				sql += " and ((Tables.HostGUID = '00000000-0000-0000-0000-000000000000')";
				sql += " or (Tables.HostGUID = '" + Global.hostGUID + "'))";
			}

			// ************

			sql += " order by Tables.Ord ";

			// ***********************

			final StateTablesAdapter adapter = new StateTablesAdapter();

			adapter.execute(this, null, Global.con(), sql, true, Const.defPath(), "Name", -1,
					Setting.isShowImageCard);

			final String total2 = total;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						// Drops a result whose showroom is no longer the latest request.
						if (!showroomsGUID.equals(lastGUID)) {
							return;
						}
						MapTable.this.adapter = adapter;
						listTable.setAdapter(adapter);
						
						// Waiter1 and Delivery keep the title text set by loadFontTotal instead of
						// the total.
						if ((TypeApp.modeApp != ModeApp.Waiter1) && (TypeApp.modeApp != ModeApp.Delivery)) {
							textTitle.setText(ArbDbFormat.price(total2));
						}
						
					} catch (Exception e) {
						Global.addError("Acc464", e);
					}
				}
			});

			adapter.setOnSetRow(new OnSetRow() {

				@Override
				public void onSetRow(DBRow row) {
					try {
						open(row.extra0GUID, row.extra1GUID, row.guid);
					} catch (Exception e) {
						Global.addError("Acc481", e);
					}
				}
			});

			// Admin1 gets no long-press handler. A long press on a table without a bill only
			// refreshes; with a bill it goes to print.
			if (TypeApp.modeApp != ModeApp.Admin1) {
				adapter.setOnSetLongRow(new OnSetLongRow() {

					@Override
					public void onSetLongRow(DBRow row) {
						try {
							if (row.extra0GUID.equals("00000000-0000-0000-0000-000000000000")) {
								reloadTablesThread();
							}
							else {
								print(row.extra0GUID, row.extra1GUID);
							}
						} catch (Exception e) {
							Global.addError("Acc464", e);
						}
					}
				});
			}
			
			// *******************
		} catch (Exception e) {
			Global.addError("Acc464", e);
		}
	}

	// #Acc465
	private void open(String posGUID, String posPatternsGUID, String tableGUID) {
		// Picks the activity by mode: PosMenu for Catalogue, PosWaiter for Waiter1 and Delivery,
		// PosTouchBase otherwise.
		try {
			// ************************

			Intent intent = null;

			// ************************

			if (TypeApp.modeApp == ModeApp.Catalogue) {
				intent = new Intent(this, PosMenu.class);
			}
			else if ((TypeApp.modeApp == ModeApp.Waiter1) || (TypeApp.modeApp == ModeApp.Delivery)) {
				intent = new Intent(this, PosWaiter.class);
			}
			else {
				intent = new Intent(this, PosTouchBase.class);
			}

			// ************************

			if (posGUID.equals("00000000-0000-0000-0000-000000000000")) {

				// App

				if ((TypeApp.modeApp == ModeApp.Waiter1) || (TypeApp.modeApp == ModeApp.Delivery)
						|| (TypeApp.modeApp == ModeApp.Catalogue)) {
					// A table without a bill sends a pattern plus the table GUID, using the user's
					// pattern in these modes and the default pattern setting otherwise; an
					// existing bill sends its own GUID and pattern.
					intent.putExtra("PatternsGUID", Global.posPatternsUserGUID);
				}
				else {
					intent.putExtra("PatternsGUID", Setting.posPatternsDef);
				}

				// ************

				intent.putExtra("TableGUID", tableGUID);
			} else {
				intent.putExtra("GUID", posGUID);

				intent.putExtra("PatternsGUID", posPatternsGUID);
			}

			// *******************

			startActivity(intent);
		} catch (Exception e) {
			Global.addError("Acc465", e);
		}
	}

	// #Acc466
	private void print(String posGUID, String posPatternsGUID) {
		// Waiter1, Delivery and Admin1 return without printing.
		try {

			// App

			if ((TypeApp.modeApp == ModeApp.Waiter1) || (TypeApp.modeApp == ModeApp.Delivery)
					|| (TypeApp.modeApp == ModeApp.Admin1)) {
				return;
			}
			// Stays false when no pattern row matches.
			boolean isCloseAfterPrint = false;

			String sql = " select IsCloseAfterPrint from PosPatterns ";
			sql += " where GUID = '" + posPatternsGUID + "' ";

			ArbDbCursor cursor = null;
			
			try {
				cursor = Global.conSync().rawQuery(sql);
				
				cursor.moveToFirst();

				if (!cursor.isAfterLast()) {
					isCloseAfterPrint = cursor.getBool("IsCloseAfterPrint");
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// ***********************

			if (!Global.setPrintPos1(posGUID, isCloseAfterPrint)) {
				// A false result from Global.setPrintPos1 ends here, with no print and no reload.
				return;
			}

			Global.printerGlobal.printPOS1(this, posGUID, "00000000-0000-0000-0000-000000000000", Setting.isPriceOrder, false, Global.userGUID,
					Setting.isPrintRemoteSystem, Setting.isPrintPreview, modelPrint, modelPrint, false,
					isPrintOrdersAuto);

			// Reads the tables again after printing so the list reflects the bill as it now
			// stands.
			reloadTablesThread();
		} catch (Exception e) {
			Global.addError("Acc466", e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		// Reloads each time the activity resumes, including on return from an activity started by
		// open.
		super.onResume();

		// ***********************

		reloadTablesThread();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public class refresh_click implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Reloads the last chosen showroom's tables; the showroom list is not requeried.
			reloadTablesThread();
		}
	}
	
}
