/*
 * Fills in and formats the rows of the bills profits preview after the base preview has loaded its
 * adapter, using options passed as Intent extras by BillsProfitsReport. Each row either keeps the
 * cost, profit and ratio cells it arrived with, or has them computed here: getCostBill prices the
 * bill's items, and profit is derived from the bill's net, payments, VAT and tax. Running sums
 * gathered in the same loop then feed the footer lines.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbMaterials;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

public class BillsProfitsPreview extends ReportPreview
{
	/**
	 * These fields are set from the Intent in endReloadAdapter and then read by getCostBill, so
	 * getCostBill relies on endReloadAdapter having set them first.
	 */
	private boolean isIncludeTax;
	private String fieldPrice, startDate, endDate;
	private int indexPricePolicy;
	
	// Columns
	private final int dateID = 2;
	/**
	 * Indices into adapter.Row follow the column order in BillsProfitsReport.reloadColumn (Total
	 * is index 4, VAT index 20), so both lists must change together.
	 */
	private final int totalID = 4;
	private final int discID = 5;
	private final int extraID = 6;
	private final int taxID = 7;
	private final int payCashID = 8;
	private final int payBankID = 9;
	private final int netID = 10;
	private final int cashID = 11;
	private final int costID = 12;
	private final int profitID = 13;
	private final int profitRatioID = 14;
	private final int isInputID = 17;
	private final int billGUIDID = 19;
	private final int vatID = 20;
	
	@Override
	public void endReloadAdapter(PreviewAdapter adapter)
	{
		super.endReloadAdapter(adapter);
		
		try
		{
		fieldPrice = getIntent().getExtras().getString("fieldPrice");
		indexPricePolicy = getIntent().getExtras().getInt("indexPricePolicy");
		startDate = getIntent().getExtras().getString("StartDate");
		endDate = getIntent().getExtras().getString("EndDate");
		isIncludeTax = getIntent().getExtras().getBoolean("isIncludeTax");
		boolean isShowTotal = getIntent().getExtras().getBoolean("isShowTotal");
		boolean isShowDisc = getIntent().getExtras().getBoolean("isShowDisc");
		boolean isShowExtra = getIntent().getExtras().getBoolean("isShowExtra");
		boolean isShowTax = getIntent().getExtras().getBoolean("isShowTax");
		boolean isShowTotalNet = getIntent().getExtras().getBoolean("isShowTotalNet");
		
		double sumTotal = 0;
		double sumDisc = 0;
		double sumExtra = 0;
		double sumTax = 0;
		double sumNet = 0;
		double sumCost = 0;
		double sumProfit = 0;
	
		// adapter.Row is indexed by column, then by row, so column 0's length is the row count; an
		// empty result skips the loop and leaves every sum and ratio at 0.
		for(int i = 0; i < adapter.Row[0].length; i++)
		{
			// In this mode the cost, profit and ratio cells keep their values and are only
			// formatted; no per-bill cost lookup runs.
			if(isUseReportWin)
			{
				adapter.Row[costID][i] = ArbDbFormat.price(adapter.Row[costID][i]);
				adapter.Row[profitRatioID][i] = ArbDbFormat.price(adapter.Row[profitRatioID][i]);
				adapter.Row[profitID][i] = ArbDbFormat.price(adapter.Row[profitID][i]);
			}
			else
			{
				// Runs one item query per bill row; the result is 0 when the bill has no items or
				// the lookup fails.
				double cost = getCostBill(adapter.Row[billGUIDID][i], adapter.Row[dateID][i]);
			
				double totalNet = ArbConvert.StrToDouble(adapter.Row[netID][i]);
				
				double vat = ArbConvert.StrToDouble(adapter.Row[vatID][i]);
				double payCash = ArbConvert.StrToDouble(adapter.Row[payCashID][i]);
				double payBank = ArbConvert.StrToDouble(adapter.Row[payBankID][i]);
				double tax = ArbConvert.StrToDouble(adapter.Row[taxID][i]);
				
		   		// Without tax, VAT of either sign is taken out of a positive net: 115 with VAT 15
		   		// and 115 with VAT -15 both become 100. A net of 0 or below is left unchanged.
		   		if(isIncludeTax == false && totalNet > 0 && vat > 0)
					totalNet = totalNet - vat;
		   		
		   		if(isIncludeTax == false && totalNet > 0 && vat < 0)
					totalNet = totalNet + vat;
		   		
		   		double profit = totalNet + payCash + payBank;
		   		// With tax included, the Tax column is subtracted instead, so at most one of VAT
		   		// and Tax is deducted. Example: net 100, no payments and cost 80 give profit 20
		   		// and a ratio of 20*100/80 = 25%.
		   		if(isIncludeTax)
		   			profit = profit - tax;
		   			
		   		profit = profit - cost;
		   		
		   		double profitRatio = 0.0;
		   		if(cost != 0)
					profitRatio = (profit * 100) / cost;
		   		
		   		adapter.Row[costID][i] = ArbDbFormat.price(cost);
				adapter.Row[profitRatioID][i] = ArbDbFormat.price(profitRatio) + "%";
				adapter.Row[profitID][i] = ArbDbFormat.price(profit);
			}
	   		 
			// Total, discount, extra, tax and net are summed before they are formatted below. Cost
			// and profit were already formatted above, so their sums parse back the text that
			// ArbDbFormat.price wrote.
			sumTotal = sumTotal + ArbConvert.StrToDouble(adapter.Row[totalID][i]);
			sumDisc = sumDisc + ArbConvert.StrToDouble(adapter.Row[discID][i]);
			sumExtra = sumExtra + ArbConvert.StrToDouble(adapter.Row[extraID][i]);
			sumTax = sumTax + ArbConvert.StrToDouble(adapter.Row[taxID][i]);
			sumNet = sumNet + ArbConvert.StrToDouble(adapter.Row[netID][i]);
			sumCost = sumCost + ArbConvert.StrToDouble(adapter.Row[costID][i]);
			sumProfit = sumProfit + ArbConvert.StrToDouble(adapter.Row[profitID][i]);
			
			adapter.Row[totalID][i] = ArbDbFormat.price(adapter.Row[totalID][i]);
			adapter.Row[discID][i] = ArbDbFormat.price(adapter.Row[discID][i]);
			adapter.Row[extraID][i] = ArbDbFormat.price(adapter.Row[extraID][i]);
			adapter.Row[taxID][i] = ArbDbFormat.price(adapter.Row[taxID][i]);
			adapter.Row[payCashID][i] = ArbDbFormat.price(adapter.Row[payCashID][i]);
			adapter.Row[payBankID][i] = ArbDbFormat.price(adapter.Row[payBankID][i]);
			adapter.Row[netID][i] = ArbDbFormat.price(adapter.Row[netID][i]);
			
			adapter.setBillGUID(i, adapter.Row[billGUIDID][i]);
		}
		
		// The footer ratio is taken from the summed profit and cost, not averaged per row: rows of
		// 20/80 and 10/20 give 30*100/100 = 30%, not the mean of 25% and 50%.
		double ratioSum = 0;
		if(sumCost != 0)
			ratioSum = (sumProfit * 100) / sumCost;
		
		// Footer slots 0 to 4 appear only for columns the report marked visible; slots 5 to 7
		// (cost, profit and ratio) are always set.
		if(isShowTotal)
		{
			setFooter(0, getLang(R.string.total) + ": " + ArbDbFormat.price(sumTotal));
		}
		if(isShowDisc)
		{
			setFooter(1, getLang(R.string.discount) + ": " + ArbDbFormat.price(sumDisc));
		}
		if(isShowExtra)
		{
			setFooter(2, getLang(R.string.acc_extra) + ": " + ArbDbFormat.price(sumExtra));
		}
		if(isShowTax)
		{
			setFooter(3, getLang(R.string.tax) + ": " + ArbDbFormat.price(sumTax));
		}
		if(isShowTotalNet)
		{
			setFooter(4, getLang(R.string.net) + ": " + ArbDbFormat.price(sumNet, true));
		}
			
		setFooter(5, getLang(R.string.cost) + ": " + ArbDbFormat.price(sumCost, true));
		setFooter(6, getLang(R.string.profit) + ": " + ArbDbFormat.price(sumProfit, true));
		setFooter(7, getLang(R.string.profit_ratio) + ": " + ArbDbFormat.price(ratioSum, true) + "%");
			
		}
		catch(Exception e)
		{
			// A failure inside the loop leaves later rows unformatted and sets no footer.
			Global.addError("Acc025", e);
		}
		
	}
	
	private double getCostBill(String parentGUID, String dateTime)
	{
		double cost = 0;

		try
		{
			// When fieldPrice is "PriceNull", each item is costed by ArbDbMaterials.getCost using
			// the price policy and tax setting. Otherwise fieldPrice names the Materials column
			// that holds the item's price.
			boolean isCurrentPrice = fieldPrice.equals("PriceNull");
			
			String endPrice = dateTime;
			
			// A ten-character value holds only a date, so the end of that day is appended and the
			// cost period covers the whole bill day. A value that already has a time is used
			// unchanged.
			if(dateTime.length() == 10)
				endPrice = dateTime + " 23:59:59";
				
			String sql = " select * from BillItems"
		    	+ " where ParentGUID = '" + parentGUID + "'";

			ArbDbCursor dataCursor = null;
			try 
			{
				dataCursor = Global.con().rawQuery(sql);

			    dataCursor.moveToFirst();
			    while(!dataCursor.isAfterLast())
			    {
			    	String materialGUID = dataCursor.getGuid("MaterialGUID");
			    	double price = 0;
					
					if(isCurrentPrice)
						price = ArbDbMaterials.getCost(materialGUID, indexPricePolicy, isIncludeTax, false, "2000-01-01", endPrice);
					else
						price = Global.conSync().getValueDouble("Materials", fieldPrice, "GUID = '" + materialGUID + "'", 0);

					double qty = dataCursor.getDouble("Qty");			    	
					double total = qty * price;
					cost = cost + total;
			    	
				    dataCursor.moveToNext();
			    }
			} 
			finally 
			{
				// The cursor is closed even when reading throws. The outer catch then logs the
				// error, and the cost summed up to that point is returned.
				if (dataCursor != null) 
					dataCursor.close();
			}
		}
		catch(Exception e)
		{
			Global.addError("Acc863", e);
		}
		
		return cost;
	}
}
