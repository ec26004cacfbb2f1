/*
 * Post-processes a materials profit report once its adapter has loaded. It can first drop rows
 * whose current balance is zero, then either tidies rows that already hold profit figures or
 * recomputes balance, cost, average price, profit and profit percent for each row. It also colours
 * each row by the sign of its profit and writes totals to three footers. Previous balances come
 * from the sql2 result, which setSql2 caches in row2 at the start of endReloadAdapter so that
 * getPreviousBalance can look them up.
 */
package com.taldavik.accapp;

import android.graphics.Color;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

public class MaterialsProfitsPreview extends ReportPreview {
	/**
	 * Scratch buffer with the same column-major shape as adapter.Row, holding the kept rows before
	 * they are copied back.
	 */
	private String[][] rows;
	private boolean isCost = true;
	private int indexCost = 1;
	private String startDate = "";
	private String endDate = "";
	private boolean isIncludeTax = false;
	private boolean isEmptyMaterials = true;
	// Result of sql2, stored column-major: row2[column][row]
	private String[][] row2 = null;



	/**
	 * Reads the report options from the intent extras; a missing key yields false or 0, and any
	 * exception is logged.
	 */
	public void reloadExtras() {
		super.reloadExtras();
		try {
			isCost = getIntent().getExtras().getBoolean("isCost");
			indexCost = getIntent().getExtras().getInt("indexCost");
			startDate = getIntent().getExtras().getString("StartDate");
			endDate = getIntent().getExtras().getString("EndDate");
			isIncludeTax = getIntent().getExtras().getBoolean("isIncludeTax");
			isEmptyMaterials = getIntent().getExtras().getBoolean("isEmptyMaterials");
			if (isCost) Global.addMes("indexCost: " + Integer.toString(indexCost));
		} catch (Exception ex) {
			Global.addError("Acc493", ex);
		}
	} // End reloadExtras


	/**
	 * Leaves row2 untouched when sql2 is empty; otherwise copies every column, by name, into row2.
	 */
	private void setSql2(){
		if (sql2.equals("")) return;
		ArbDbCursor mCursor2 = null;
		try{
			// Starts at -1 so the first row read lands at index 0.
			int count = -1;
			mCursor2 = Global.con().rawQuery(sql2);
			int dimension = mCursor2.getColumnCount();
			String[] _column = new String[dimension];
			for (int i = 0; i < dimension; i++) _column[i] = mCursor2.getColumnName(i);
			row2 = new String[dimension][mCursor2.getCountRow()];
			mCursor2.moveToFirst();
			while (!mCursor2.isAfterLast()){
				count++;
				for (int i = 0; i < dimension; i++) row2[i][count] = mCursor2.getStr(_column[i]);
				mCursor2.moveToNext();
			}
		}
		catch (Exception ex){
			Global.addError("Acc023", ex);
		}
		finally{
			// Closes the cursor even when reading fails, logging any close error separately.
			try{
				if (mCursor2 != null) mCursor2.close();
			}
			catch (Exception ex){
				Global.addError("Acc023", ex);
			}
		}
	}

	/**
	 * Linear scan of column 0 for the material GUID, returning column 1 of the first match; 0 when
	 * row2 is absent, nothing matches or parsing fails.
	 */
	private double getPreviousBalance(String MaterialGUID, String StoreGUID){
		if (row2 == null) return 0;
		try{
			for (int i = 0; i < row2[0].length; i++){
				if (row2[0][i].equals(MaterialGUID)){
					return ArbConvert.StrToDouble(row2[1][i]);
				}
			}
		}
		catch (Exception ex){
			Global.addError("Acc519", ex);
		}
		return 0;
	}


	public void endReloadAdapter(PreviewAdapter adapter){
		super.endReloadAdapter(adapter);
		try{
			// Must run before any getPreviousBalance call below, so that lookups see this load's
			// data.
			setSql2();
			if (!isEmptyMaterials && !isUseReportWin) {
				// Keep only the rows whose current balance, worked out as in the loop below, is non-zero
				int count = -1;
				// Sized for every row; only the first count + 1 slots get filled.
				rows = new String[adapter.Row.length][adapter.Row[1].length];
				for (int i = 0; i < adapter.Row[1].length; i++){
					// Example: purchases 10, sold 4 and previous balance -6 give 0, so the row is
					// dropped.
					if (ArbConvert.StrToDouble(adapter.Row[5][i]) - ArbConvert.StrToDouble(adapter.Row[6][i]) + getPreviousBalance(adapter.Row[12][i], "00000000-0000-0000-0000-000000000000") != 0){
						count++;
						for (int j = 0; j < adapter.Row.length; j++){
							rows[j][count] = adapter.Row[j][i];
						}
					}
				}
				// Rebuilds adapter.Row at exactly the kept size so that no empty trailing rows
				// remain.
				adapter.setRowCount(count + 1);
				adapter.Row = new String[rows.length][count + 1];
				for (int i = 0; i < adapter.Row[1].length; i++){
					for (int j = 0; j< adapter.Row.length; j++){
						adapter.Row[j][i] = rows[j][i];
					}
				}
			}
			double TotalProfit = 0.0;
			double TotalPurchasesQty = 0.0;
			double TotalSalesQty = 0.0;
			double CostPrice, Total, CostTotal, SalesProfitPercent;
			double AvgPrice, CurrentBalance;
			double PurchasesQty, SoldQty;
			double qty;
			for (int i = 0; i < adapter.Row[1].length; i++){
				// Rows here already carry profit in column 9 and percent in column 10, so only
				// totals, percent formatting and colour are applied.
				if (isUseReportWin){
					TotalPurchasesQty += ArbConvert.StrToDouble(adapter.Row[5][i]);
					TotalSalesQty += ArbConvert.StrToDouble(adapter.Row[6][i]);
					TotalProfit += ArbConvert.StrToDouble(adapter.Row[9][i]);
					double SalesProfitNumber = ArbConvert.StrToDouble(adapter.Row[9][i]);
					double SalesProfitPercentNumber = ArbConvert.StrToDouble(adapter.Row[10][i]);
					if (SalesProfitPercentNumber != 0) adapter.Row[10][i] = ArbDbFormat.price(SalesProfitPercentNumber, true) + "%";
					else adapter.Row[10][i] = "";
					// A zero profit is green, a positive one black and a negative one red.
					if (SalesProfitNumber == 0) adapter.color[i] = Color.rgb(0, 150, 64);
					else if (SalesProfitNumber > 0) adapter.color[i] = Color.BLACK;
					else adapter.color[i] = Color.RED;
				}
				else{
					PurchasesQty = ArbConvert.StrToDouble(adapter.Row[5][i]);
					SoldQty = ArbConvert.StrToDouble(adapter.Row[6][i]);
					CostPrice = ArbConvert.StrToDouble(adapter.Row[15][i]);
					Global.addMes("PreviousBalance: " + Double.toString(getPreviousBalance(adapter.Row[12][i], "00000000-0000-0000-0000-000000000000")));
					CurrentBalance = (PurchasesQty - SoldQty) + getPreviousBalance(adapter.Row[12][i], "00000000-0000-0000-0000-000000000000");
					if (isCost){
						// When isCost is set, column 15's price is replaced by getCost's result
						// multiplied by column 13.
						double cost = Materials.getCost(adapter.Row[12][i], indexCost, isIncludeTax, false, startDate, endDate);
						CostPrice = ArbConvert.StrToDouble(adapter.Row[13][i]) * cost;
					}
					Total = ArbConvert.StrToDouble(adapter.Row[8][i]);
					double tax = ArbConvert.StrToDouble(adapter.Row[18][i]);
					// Adds tax to a positive total either when tax is included and positive or
					// when it is excluded and negative.
					if ((isIncludeTax) && (Total > 0) && (tax > 0)){
						Total += tax;
					}
					if ((!isIncludeTax) && (Total > 0) && (tax < 0)){
						Total += tax;
					}
					// Average sale price per unit, e.g. a total of 50 over 5 sold gives 10.
					if (SoldQty != 0) qty = Total / SoldQty;
					else qty = 0.0;
					// With 5 sold at 10 and a cost of 8, profit is 50 - 40 = 10 and the percent is
					// (10-8)*100/8 = 25.
					CostTotal = (SoldQty * qty) - (SoldQty * CostPrice);
					AvgPrice = qty;
					SalesProfitPercent = (CostPrice != 0) ? 
					((AvgPrice - CostPrice) * 100 / CostPrice) : 100;
					// A zero cost gives 100 percent, while no sales force 0, which leaves column
					// 10 blank.
					if (SoldQty == 0) SalesProfitPercent = 0;
					if (CostTotal == 0) adapter.color[i] = Color.rgb(0, 150, 64);
					else if (CostTotal > 0) adapter.color[i] = Color.BLACK;
					else adapter.color[i] = Color.RED;
					
					// Writes the computed values back over the raw columns in display format.
					adapter.Row[5][i] = ArbDbFormat.qty(PurchasesQty);
					adapter.Row[6][i] = ArbDbFormat.qty(SoldQty);
					adapter.Row[4][i] = ArbDbFormat.price(CurrentBalance);
					adapter.Row[7][i] = ArbDbFormat.price(CostPrice);
					adapter.Row[8][i] = ArbDbFormat.price(AvgPrice);
					adapter.Row[9][i] = ArbDbFormat.price(CostTotal);
					if (SalesProfitPercent != 0) adapter.Row[10][i] = ArbDbFormat.price(SalesProfitPercent, true) + "%";
					else adapter.Row[10][i] = "";
					adapter.setMaterialGUID(i, adapter.Row[12][i]);
					TotalPurchasesQty += PurchasesQty;
					TotalSalesQty += SoldQty;
					TotalProfit += CostTotal;
				}
			}
			// Totals cover only the rows that remain after any filtering.
			setFooter(0, Global.getLang(R.string.profit) + ": " + ArbDbFormat.price(TotalProfit, true));
			setFooter(1, Global.getLang(R.string.purchases_qty) + ": " + ArbDbFormat.price(TotalPurchasesQty, true));
			setFooter(2, Global.getLang(R.string.sales_qty) + ": " + ArbDbFormat.price(TotalSalesQty, true));
		}
		catch (Exception ex){
			Global.addError("Acc1024", ex);
		}
	}
}
