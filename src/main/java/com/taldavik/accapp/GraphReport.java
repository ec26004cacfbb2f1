/*
 * Builds a report that graphs daily totals over a date range for up to five series: box, POS
 * sales, bank, expenses and revenue. onCreate finds the views and hides the cards ruled out by the
 * app mode or the account settings. It then calls execute(), which the checkboxes and the refresh
 * button also re-run. execute() reads the filters on the UI thread, runs the queries on a worker
 * thread behind a progress dialog, and feeds each series into the shared ArbGraph. It then returns
 * to the UI thread to set each total in its series colour and render the bitmap, which a tap opens
 * in a zoom viewer.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.CostEdit;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp.ModeApp;
import com.dalvevex.arbimagezoom.ArbImageZoom;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class GraphReport extends ArbDbStyleActivity {

	private CostEdit editCost;
	private CalendarEdit editFromDate;
	private CalendarEdit editToDate;
	private CheckBox checkBalancePOS;
	private CheckBox checkBalanceBox;
	private CheckBox checkBalanceBank;
	private CheckBox checkBalanceExpenses;
	private CheckBox checkBalanceRevenue;
	private ImageView imageGraph;
	private TextView textBalancePOS;
	private TextView textBalanceBox;
	private TextView textBalanceBank;
	private TextView textBalanceExpenses;
	private TextView textBalanceRevenue;
	
	/**
	 * Key passed to both Setting layout calls so the card layout options of this report are stored
	 * under one name.
	 */
	private String optionSaveGUID;

	/**
	 * Shared by the worker thread, which clears and fills it, and the UI thread, which colours the
	 * totals and renders it; onDestroy releases it.
	 */
	private ArbGraph graph;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			optionSaveGUID = "report_graph";
			setContentView(R.layout.graph_report);
			ArbDbGlobal.setLayoutLang(this, R.id.layout_main);
			ArbDbGlobal.setColorLayout(this, R.id.layout_main, true);
			
			((ImageView)findViewById(R.id.imageMenu)).setOnClickListener(new close_click());
			((ImageView)findViewById(R.id.imageRefresh)).setOnClickListener(new refresh_click());
			
			textBalancePOS=(TextView) findViewById(R.id.textBalancePOS);
			textBalanceBox=(TextView) findViewById(R.id.textBalanceBox);
			textBalanceBank=(TextView) findViewById(R.id.textBalanceBank);
			textBalanceExpenses=(TextView) findViewById(R.id.textBalanceExpenses);
			textBalanceRevenue=(TextView) findViewById(R.id.textBalanceRevenue);

			checkBalancePOS=(CheckBox) findViewById(R.id.checkBalancePOS);
			checkBalanceBox=(CheckBox) findViewById(R.id.checkBalanceBox);
			checkBalanceBank=(CheckBox) findViewById(R.id.checkBalanceBank);
			checkBalanceExpenses=(CheckBox) findViewById(R.id.checkBalanceExpenses);
			checkBalanceRevenue=(CheckBox) findViewById(R.id.checkBalanceRevenue);
			
			editCost=(CostEdit) findViewById(R.id.editCost);
			editCost.execute(this);
			// The cost picker and its label only become visible here, so the layout is expected to
			// keep them hidden when Setting.isPartCost() is false.
			if(Setting.isPartCost()){
				editCost.setVisibility(View.VISIBLE);
				findViewById(R.id.textCost).setVisibility(View.VISIBLE);
			}

			((TextView) findViewById(R.id.textTitle)).setText(Global.getLang(R.string.graph_report));			

			imageGraph=(ImageView) findViewById(R.id.imageGraph);
			imageGraph.setOnClickListener(new graph_click());			
			editFromDate=(CalendarEdit) findViewById(R.id.editFromDate);
			editFromDate.execute(this);			
			editToDate=(CalendarEdit) findViewById(R.id.editToDate);
			editToDate.execute(this);
			editFromDate.startYear();
			
			gravityTextView(R.id.layoutCards);
			TextView textFromDate=((TextView) findViewById(R.id.textFromDate));
			TextView textToDate=((TextView) findViewById(R.id.textToDate));
			TextView textCost=((TextView) findViewById(R.id.textCost));
			textFromDate.setGravity(Gravity.CENTER);
			textToDate.setGravity(Gravity.CENTER);
			textCost.setGravity(Gravity.CENTER);
			graph = new ArbGraph(Global.getLang(R.string.graph_report));
			Setting.settingLayout2(this, R.id.layoutCards, optionSaveGUID, false, false);
			
			// The POS card is hidden when the POS part is off or the mode is Business1 or
			// Simplified. Unchecking it here keeps execute() from querying sales for a card the
			// user cannot see.
			if(Setting.isPartPos==false || TypeApp.modeApp==ModeApp.Business1 || TypeApp.modeApp==ModeApp.Simplified){			
				checkBalancePOS.setVisibility(View.GONE);
				textBalancePOS.setVisibility(View.GONE);
				checkBalancePOS.setChecked(false);
			}			
			// In POS mode only the sales card stays, so the four account-based cards are hidden
			// and unchecked.
			if(TypeApp.modeApp==ModeApp.POS){			
				checkBalanceBox.setVisibility(View.GONE);
				textBalanceBox.setVisibility(View.GONE);
				checkBalanceBox.setChecked(false);
				
				checkBalanceBank.setVisibility(View.GONE);
				textBalanceBank.setVisibility(View.GONE);
				checkBalanceBank.setChecked(false);
				
				checkBalanceExpenses.setVisibility(View.GONE);
				textBalanceExpenses.setVisibility(View.GONE);
				checkBalanceExpenses.setChecked(false);
				
				checkBalanceRevenue.setVisibility(View.GONE);
				textBalanceRevenue.setVisibility(View.GONE);
				checkBalanceRevenue.setChecked(false);
			}			
			// A card whose account setting equals the all-zero GUID is hidden and unchecked;
			// execute() repeats the same comparison before querying.
			if(Setting.accBox.equals("00000000-0000-0000-0000-000000000000")){
				checkBalanceBox.setVisibility(View.GONE);
				textBalanceBox.setVisibility(View.GONE);
				checkBalanceBox.setChecked(false);				
			}			
			if(Setting.accBank.equals("00000000-0000-0000-0000-000000000000")){
				checkBalanceBank.setVisibility(View.GONE);
				textBalanceBank.setVisibility(View.GONE);
				checkBalanceBank.setChecked(false);				
			}			
			if(Setting.accExpenses.equals("00000000-0000-0000-0000-000000000000")){
				checkBalanceExpenses.setVisibility(View.GONE);
				textBalanceExpenses.setVisibility(View.GONE);
				checkBalanceExpenses.setChecked(false);				
			}			
			if(Setting.accRevenue.equals("00000000-0000-0000-0000-000000000000")){
				checkBalanceRevenue.setVisibility(View.GONE);
				textBalanceRevenue.setVisibility(View.GONE);
				checkBalanceRevenue.setChecked(false);				
			}			
			// Runs once before any listener is attached, so the setChecked(false) calls above do
			// not trigger extra runs. Each later checkbox change re-runs the whole report.
			execute();
			checkBalancePOS.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					execute();
				}
			});
			
			checkBalanceBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					execute();
				}
			});
			
			checkBalanceBank.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					execute();
				}
			});
			
			checkBalanceExpenses.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					execute();
				}
			});
			
			checkBalanceRevenue.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				execute();
			}
		});

		} catch (Exception ex) {
			ArbDbGlobal.addError("DB369", ex);
		}
	}

	/**
	 * Rebuilds every selected series from scratch; overlapping runs each start their own thread
	 * and share the same graph object.
	 */
	public void execute() {
		// All filter values are read here on the UI thread and captured as finals, because the
		// worker thread must not touch the views.
		final String costGUID = editCost.getReportGUID();
		final String dateFrom=editFromDate.getDate();
		// The range is inclusive at both ends: from getDate() of the start editor to getDateEnd()
		// of the end editor, compared as quoted text in each query.
		final String dateTo=editToDate.getDateEnd();
		
		final boolean isBalancePOS = checkBalancePOS.isChecked();
		final boolean isBalanceBox = checkBalanceBox.isChecked();
		final boolean isBalanceBank = checkBalanceBank.isChecked();
		final boolean isBalanceExpenses = checkBalanceExpenses.isChecked();
		final boolean isBalanceRevenue = checkBalanceRevenue.isChecked();
		
		Setting.settingLayout(this, R.id.layoutCards, optionSaveGUID, true, false);
		
		// The dialog is cancelled in the worker's finally block, so it also closes when a query
		// throws.
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				ArbDbGlobal.getLang(R.string.loading_please_wait), true);
		new Thread() {
			@SuppressWarnings("deprecation")
			public void run() {
				try {
					String sql;
					ArbDbCursor c = null;
					// Running totals for the whole range, one per series, shown in the cards once
					// all queries finish.
					double balanceBox=0,balancePOS=0,balanceBank=0,balanceExpenses=0,balanceRevenue=0;
					// Clearing first drops the previous run's points, so unchecked series
					// disappear from the next render.
					graph.clear();
					if(isBalanceBox && Setting.accBox.equals("00000000-0000-0000-0000-000000000000")==false){
						// Sums Debit minus Credit per date for the account list that
						// getParentAcccount returns, which must be valid text inside IN ( ). For
						// example, a day with items of debit 300 and credit 100 gives 200, added
						// to series 0 and to balanceBox.
						sql = " select EntryBonds.Date, sum(EntryBondsItems.Debit-EntryBondsItems.Credit) as Total from EntryBonds "
								+ " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID "
								+ " where EntryBondsItems.AccountGUID in ("+ Global.getParentAcccount(Setting.accBox) + ") ";
						sql += " and EntryBonds.Date >= '" + dateFrom + "' and  EntryBonds.Date <= '" + dateTo + "'";
						// With a non-zero cost, only items booked to that cost or to a cost whose
						// ParentGUID is that cost are counted; grandchildren are not included.
						if (costGUID.equals("00000000-0000-0000-0000-000000000000") == false) {
							sql += " and (EntryBondsItems.CostGUID = '" + costGUID
									+ "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + costGUID + "'))";
						}
						// Grouping by date gives one point per day, and the ordering hands the
						// dates to the graph in ascending order.
						sql += " group by EntryBonds.Date ";
						sql += " order by EntryBonds.Date ";
						try {
							c = Global.con().rawQuery(sql);
							c.moveToFirst();
							while (c.isAfterLast() == false) {
								String date = ArbDbFormat.date(c.getDate("Date"));
								double amount = c.getDouble("Total");
								balanceBox+=amount;
								// Series index 0 is the box account; its colour is colorAmount0,
								// applied to textBalanceBox below.
								graph.addAmount0(date, amount);
								c.moveToNext();
							}

						} finally {
							if (c != null)
								c.close();				
						}
					}
					// Sales come from the Pos table, not from entries. They have no account or
					// cost filter and count only bills whose StateBill is 2, summing TotalNet per
					// date into series 1.
					if(isBalancePOS){
						sql = " select Pos.Date, sum(TotalNet) as Total from Pos ";
						sql += " where (StateBill = " + Integer.toString(2) + ") ";
						sql += " and Pos.Date >= '" + dateFrom + "' and  Pos.Date <= '" + dateTo + "'";
						sql += " group by Pos.Date ";
						sql += " order by Pos.Date ";
						c = null;
						try {
							c = Global.con().rawQuery(sql);
							c.moveToFirst();
							while (c.isAfterLast() == false) {
								String date = ArbDbFormat.date(c.getDate("Date"));
								double amount = c.getDouble("Total");
								graph.addAmount1(date, amount);
								c.moveToNext();
								balancePOS+=amount;
							}

						} finally {
							if (c != null)
								c.close();				
						}
					}
					// Same query shape as the box series, for the bank account, drawn as series 2.
					if(isBalanceBank && Setting.accBank.equals("00000000-0000-0000-0000-000000000000")==false){
						sql = " select EntryBonds.Date, sum(EntryBondsItems.Debit-EntryBondsItems.Credit) as Total from EntryBonds "
								+ " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID "
								+ " where EntryBondsItems.AccountGUID in ("+ Global.getParentAcccount(Setting.accBank) + ") ";
						sql += " and EntryBonds.Date >= '" + dateFrom + "' and  EntryBonds.Date <= '" + dateTo + "'";
						if (costGUID.equals("00000000-0000-0000-0000-000000000000") == false) {
							sql += " and (EntryBondsItems.CostGUID = '" + costGUID
									+ "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + costGUID + "'))";
						}
						sql += " group by EntryBonds.Date ";
						sql += " order by EntryBonds.Date ";
						c = null;
						try {
							c = Global.con().rawQuery(sql);
							c.moveToFirst();
							while (c.isAfterLast() == false) {
								String date = ArbDbFormat.date(c.getDate("Date"));
								double amount = c.getDouble("Total");
								balanceBank+=amount;
								graph.addAmount2(date, amount);
								c.moveToNext();
							}

						} finally {
							if (c != null)
								c.close();				
						}
					}
					// Expenses use Debit minus Credit like box and bank and are drawn as series 3.
					if(isBalanceExpenses && Setting.accExpenses.equals("00000000-0000-0000-0000-000000000000")==false){
						sql = " select EntryBonds.Date, sum(EntryBondsItems.Debit-EntryBondsItems.Credit) as Total from EntryBonds "
								+ " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID "
								+ " where EntryBondsItems.AccountGUID in ("+ Global.getParentAcccount(Setting.accExpenses) + ") ";
						sql += " and EntryBonds.Date >= '" + dateFrom + "' and  EntryBonds.Date <= '" + dateTo + "'";
						if (costGUID.equals("00000000-0000-0000-0000-000000000000") == false) {
							sql += " and (EntryBondsItems.CostGUID = '" + costGUID
									+ "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + costGUID + "'))";
						}
						sql += " group by EntryBonds.Date ";
						sql += " order by EntryBonds.Date ";
						c = null;
						try {
							c = Global.con().rawQuery(sql);
							c.moveToFirst();
							while (c.isAfterLast() == false) {
								String date = ArbDbFormat.date(c.getDate("Date"));
								double amount = c.getDouble("Total");
								balanceExpenses+=amount;
								graph.addAmount3(date, amount);
								c.moveToNext();
							}

						} finally {
							if (c != null)
								c.close();				
						}
					}
					if(isBalanceRevenue && Setting.accRevenue.equals("00000000-0000-0000-0000-000000000000")==false){
						// Revenue reverses the sign to Credit minus Debit, so a day with credit
						// 500 and debit 0 adds +500 to series 4 rather than -500.
						sql = " select EntryBonds.Date, sum(EntryBondsItems.Credit-EntryBondsItems.Debit) as Total from EntryBonds "
								+ " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID "
								+ " where EntryBondsItems.AccountGUID in ("+ Global.getParentAcccount(Setting.accRevenue) + ") ";
						sql += " and EntryBonds.Date >= '" + dateFrom + "' and  EntryBonds.Date <= '" + dateTo + "'";
						if (costGUID.equals("00000000-0000-0000-0000-000000000000") == false) {
							sql += " and (EntryBondsItems.CostGUID = '" + costGUID
									+ "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + costGUID + "'))";
						}
						sql += " group by EntryBonds.Date ";
						sql += " order by EntryBonds.Date ";
						c = null;
						try {
							c = Global.con().rawQuery(sql);
							c.moveToFirst();
							while (c.isAfterLast() == false) {
								String date = ArbDbFormat.date(c.getDate("Date"));
								double amount = c.getDouble("Total");
								balanceRevenue+=amount;
								graph.addAmount4(date, amount);
								c.moveToNext();
							}

						} finally {
							if (c != null)
								c.close();				
						}
					}
					// Account names are looked up on every run, even for unchecked or hidden
					// cards, and label the totals in the UI step.
					final String nameBox=Global.conSync().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accBox + "'", "");
					final String nameBank=Global.conSync().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accBank + "'", "");
					final String nameExpenses=Global.conSync().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accExpenses + "'", "");
					final String nameRevenue=Global.conSync().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accRevenue + "'", "");
					// Final copies are needed because the UI Runnable cannot capture the mutable
					// running totals.
					final double balanceBoxFinal = balanceBox;
					final double balancePOSFinal = balancePOS;
					final double balanceBankFinal = balanceBank;
					final double balanceExpensesFinal = balanceExpenses;
					final double balanceRevenueFinal = balanceRevenue;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								// Each card's text colour matches the colour of its series in the
								// graph, so the cards act as the legend.
								textBalanceBox.setTextColor(graph.colorAmount0);
								textBalancePOS.setTextColor(graph.colorAmount1);
								textBalanceBank.setTextColor(graph.colorAmount2);
								textBalanceExpenses.setTextColor(graph.colorAmount3);
								textBalanceRevenue.setTextColor(graph.colorAmount4);
								textBalancePOS.setText(Global.getLang(R.string.sales) + ": " + ArbDbFormat.price(balancePOSFinal, true));
								textBalanceBox.setText(nameBox + ": " + ArbDbFormat.price(balanceBoxFinal, true));
								textBalanceBank.setText(nameBank + ": " +ArbDbFormat.price(balanceBankFinal, true));
								textBalanceExpenses.setText(nameExpenses + ": " + ArbDbFormat.price(balanceExpensesFinal, true));
								textBalanceRevenue.setText(nameRevenue + ": " + ArbDbFormat.price(balanceRevenueFinal, true));
								
								// The size is read at render time on the UI thread, so the bitmap
								// matches the image view's current laid-out size.
								int width = imageGraph.getWidth();
								int height = imageGraph.getHeight();		
								imageGraph.setImageBitmap(graph.execute(width, height));								
							} catch(Exception ex){							
								Global.addError("Acc526", ex);
							}
						}							
					});
				} catch (Exception ex) {
					Global.addError("Acc526", ex);
				} finally {
					dialog.cancel();
				}
			}
		}.start();
	
	}
	
	@Override
	public void onDestroy() {
		try {			
			// The null check covers an onCreate that threw before the graph was created; errors
			// are logged so super.onDestroy() still runs.
			if(graph!=null) graph.destroy();
		} catch (Exception e) {
			Global.addError("Acc526", e);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Re-runs the report with the filters as they are now, for changes such as dates or cost that
	 * do not trigger execute() themselves.
	 */
	public class refresh_click implements OnClickListener {
		@Override
		public void onClick(View v) {
			execute();
		}
	}
	public class graph_click implements OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// The cast assumes the view holds a bitmap set by execute(). With no image yet,
				// getDrawable() gives null and the resulting exception is caught and logged.
				BitmapDrawable drawable = (BitmapDrawable) imageGraph.getDrawable();
				Bitmap bitmap = drawable.getBitmap();
				ArbImageZoom image=new ArbImageZoom();
				image.Execute(GraphReport.this,bitmap);
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB370", ex);
			}
		}
	}	
	
}
