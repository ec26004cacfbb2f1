/*
 * Report preview of material stock: reloadExtras reads cost and filter options from the intent,
 * and endReloadAdapter then reworks the adapter's loaded rows. It can drop zero-quantity rows,
 * recompute prices from Materials.getCost, colour each row by quantity sign, format the quantity,
 * price and amount columns, and write quantity and amount totals to the footers.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbstandard.ArbConvert;

public class MaterialsInventoryPreview extends ReportPreview {
	
	private boolean isCost = false;
	private int indexCost = 0;
	private String startDate = "", endDate = "";
	private boolean isIncludeTax = true;
	private boolean isEmptyMaterials = true;

	@Override
	public void reloadExtras() {
		super.reloadExtras();

		// *****************************

		try {
			isCost = getIntent().getExtras().getBoolean("isCost");

			indexCost = getIntent().getExtras().getInt("indexCost");
			
			startDate = getIntent().getExtras().getString("StartDate");
			
			endDate = getIntent().getExtras().getString("EndDate");
			
			isIncludeTax = getIntent().getExtras().getBoolean("isIncludeTax");

			isEmptyMaterials = getIntent().getExtras().getBoolean("isEmptyMaterials");
			
			if (isCost) {
				Global.addMes("indexCost: " + Integer.toString(indexCost));
			}
		} catch (Exception e) {
			Global.addError("Acc493", e);
		}
	}

	@Override
	public void endReloadAdapter(PreviewAdapter adapter) {
		super.endReloadAdapter(adapter);
		
		try {
			if (!isEmptyMaterials && !isUseReportWin) {
				int ii = -1;
				
				// Row is indexed [column][row], so Row[1].length is the row count; rows with a
				// nonzero column 4 quantity are copied in order to the front. With 5 rows, 2 of
				// them at quantity 0, ii ends at 2 and count is 3.
				rows = new String[adapter.Row.length][adapter.Row[1].length];
				
				for (int i=0; i<adapter.Row[1].length; i++) {
					if (ArbConvert.StrToDouble(adapter.Row[4][i]) != 0) {
						ii++;
						
						for (int j=0; j<adapter.Row.length; j++) {
							rows[j][ii] = adapter.Row[j][i];
						}
					}
				}
				
				// *****************
				
				int count = ii + 1;
				
				adapter.setRowCount(count);
				
				// Row is rebuilt at the new length, dropping the unused tail of the oversized
				// temporary array.
				adapter.Row = new String[rows.length][count];
				
				for (int i=0; i<adapter.Row[1].length; i++) {
					for (int j=0; j<adapter.Row.length; j++) {
						adapter.Row[j][i] = rows[j][i];
					}
				}
			}
			// ***********************

			double qtyTotal = 0, amountTotal = 0;

			for (int i = 0; i < adapter.Row[1].length; i++) {
				double qty = ArbConvert.StrToDouble(adapter.Row[4][i]);
				double priceNet = ArbConvert.StrToDouble(adapter.Row[6][i]);

				// *******************

				if (isCost && !isUseReportWin) {
					// In cost mode the price becomes column 10 times the cost of the column 9
					// material over the chosen dates; isUseReportWin turns off this and the
					// zero-row filter.
					double price = Materials.getCost(adapter.Row[9][i], indexCost
							, isIncludeTax, false, startDate, endDate);
					
					priceNet = ArbConvert.StrToDouble(adapter.Row[10][i]) * price;
				}
				
				// ****************

				if (qty == 0) {
					// Zero, positive and negative quantities each get their own colour.
					adapter.color[i] = -16738752;
				} else if (qty > 0) {
					adapter.color[i] = -16777216;
				} else {
					adapter.color[i] = -65536;
				}

				// *******************

				adapter.Row[4][i] = ArbDbFormat.qty(qty);
				adapter.Row[6][i] = ArbDbFormat.price(priceNet);
				// Amount is price times quantity: qty 3 at price 2.5 gives 7.5, which is also
				// added to amountTotal.
				adapter.Row[7][i] = ArbDbFormat.price(priceNet * qty);
				
				// *******************
				
				adapter.setMaterialGUID(i, adapter.Row[9][i]);

				// ****************

				qtyTotal += qty;
				amountTotal += priceNet * qty;
			}

			// *******************

			setFooter(0, getLang(R.string.qty) + ": " + ArbDbFormat.price(qtyTotal, true));

			// ************

			setFooter(1, getLang(R.string.total) + ": "
					+ ArbDbFormat.price(amountTotal, true));
		} catch (Exception e) {
			Global.addError("Acc1023", e);
		}
		// *****************************
	}
	
	private String[][] rows;
}
