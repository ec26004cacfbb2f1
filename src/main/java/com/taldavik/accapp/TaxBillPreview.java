/*
 * Post-processes the rows of the tax bill report after the preview adapter has loaded them,
 * turning each row's totals into amounts before tax, tax and after tax. A second query (sql2) is
 * read by setSql2 into parallel arrays of item VAT, keyed by day or bill, by pattern and by
 * recycle-bin flag, and getVat looks up each row's share there. endReloadAdapter must read
 * isShowDaily from the intent before setSql2 runs, because both the key format and the recycle
 * column depend on it. Rows outside the recycle bin feed three running sums shown as footers:
 * input patterns subtract and the rest add.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.os.Bundle;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

public class TaxBillPreview extends ReportPreview {

	// column param
	private final int dateID = 1;
	/**
	 * These positions, dateID included, index adapter.Row and follow the order in which
	 * TaxBillReport.reloadColumn adds its 26 columns, so the two must change together.
	 */
	private final int typeBillID = 2;
	private final int beforeVATID = 5;
	private final int totalVATID = 6;
	private final int afterVATID = 7;
	private final int totalID = 8;
	private final int discID = 9;
	private final int extraID = 10;
	private final int taxID = 11;
	private final int vatID = 12;
	private final int totalFinalID = 13;
	private final int payCashID = 14;
	private final int payBankID = 15;
	private final int netID = 16;
	private final int isInputID = 19;
	private final int isRecycleBinID = 20;
	private final int userNameID = 23;
	private final int billGUIDID = 24;
	private final int patternsGUIDID = 25;

	/**
	 * Holds its default only until endReloadAdapter reads the intent flag; it chooses the lookup
	 * key (date or bill GUID) and whether a recycle-bin column is read.
	 */
	private boolean isShowDaily = true;

	//*********set SQL********
	private String[] guid2;
	/**
	 * Together with guid2, these are parallel arrays filled by setSql2 with one entry per row of
	 * the second query, so index i of each describes the same row.
	 */
	private double[] vat2;
	private String[] patterns2;
	private boolean[] recycle2;

	/**
	 * Runs sql2 and copies its rows into the parallel arrays, sized from getCountRow. Columns are
	 * read by position through their names: 0 is the key (a date in daily mode, otherwise a bill
	 * GUID), 1 the VAT sum, 2 the pattern GUID and, in daily mode only, 3 the recycle-bin flag.
	 * Errors are logged under Acc016 together with the SQL text, and the cursor is closed in
	 * finally.
	 */
	private void setSql2() {
		ArbDbCursor rs = null;
		try {
			rs = Global.con().rawQuery(sql2);

			int n = rs.getColumnCount();
			String[] Column = new String[n];
			for (int i = 0; i < n; i++)
				Column[i] = rs.getColumnName(i);

			guid2 = new String[rs.getCountRow()];
			vat2 = new double[rs.getCountRow()];
			patterns2 = new String[rs.getCountRow()];
			recycle2 = new boolean[rs.getCountRow()];

			// Starts at -1 because it is incremented before each write, so the first row lands at
			// index 0.
			int i = -1;
			rs.moveToFirst();
			while (!rs.isAfterLast()) {
				i++;

				guid2[i] = rs.getStr(Column[0]);
				// Daily keys are reformatted with ArbDbFormat.date before getVat compares them
				// with the row's date cell.
				if (isShowDaily)
					guid2[i] = ArbDbFormat.date(guid2[i]);
				vat2[i] = rs.getDouble(Column[1]);
				// The per-bill query has only three columns, so the read of Column[3] below must
				// stay behind the isShowDaily check; in that mode recycle2 keeps Java's default
				// false.
				patterns2[i] = rs.getGuid(Column[2]);
				// the daily rows are split by recycle bin as well
				if (isShowDaily)
					recycle2[i] = rs.getBool(Column[3]);

				rs.moveToNext();
			}
		} catch (Exception ex) {
			Global.addError("Acc016", ex);
			Global.addMes(sql2);

		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
				Global.addError("Acc016", ex);
				Global.addMes(sql2);
			}
		}
	}

	/**
	 * Linear search for the first entry whose key and pattern match case-insensitively and whose
	 * recycle flag equals r. Returns 0 when nothing matches, for example a bill with no BillItems
	 * rows, which the inner join in sql2 leaves out. In per-bill mode callers pass r as false,
	 * which matches the default false in recycle2.
	 */
	private double getVat(String g, String p, boolean r) {
		for (int i = 0; i < guid2.length; i++) {
			if (guid2[i].toLowerCase().equals(g.toLowerCase())
					&& patterns2[i].toLowerCase().equals(p.toLowerCase()) && recycle2[i] == r) {
				return vat2[i];
			}
		}
		return 0;
	}

	//*****end set SQL**************
	@Override
	public void endReloadAdapter(PreviewAdapter adapter) {
		super.endReloadAdapter(adapter);
		try {
			// read data from intent
			Bundle bundle = this.getIntent().getExtras();
			// Must be read before setSql2, which uses it to shape the keys.
			isShowDaily = bundle.getBoolean("isShowDaily");

			setSql2();
			double vat = 0, beforeVAT = 0, totalVAT = 0, afterVAT = 0;
			double autoBeforeVAT = 0, autoTotalVAT = 0, autoAfterVAT = 0;

			for (int i = 0; i < adapter.Row[0].length; i++) {

				// The key is the row's date in daily mode and its bill GUID otherwise; the recycle
				// flag only takes part in daily mode.
				vat = getVat(isShowDaily ? adapter.Row[dateID][i] : adapter.Row[billGUIDID][i], adapter.Row[patternsGUIDID][i],
						isShowDaily && ArbConvert.StrToBool(adapter.Row[isRecycleBinID][i]));
				// The item VAT is used as a magnitude, so negative sums still count as positive
				// tax.
				if (vat < 0)
					vat = vat * -1;

				// Worked example with Total 100 and item VAT 10. With Tax 5, before is 90, tax 15
				// and after 105. With Tax -5, before becomes 90 - 5 = 85, tax 5 + 10 = 15 and
				// after 100. With Tax 0, before is 90, tax 10 and after 100.
				totalVAT = ArbConvert.StrToDouble(adapter.Row[taxID][i]);
				beforeVAT = ArbConvert.StrToDouble(adapter.Row[totalID][i]) - vat;
				// a non positive tax is moved into the amount before tax
				if (!(totalVAT > 0)) {
					beforeVAT = beforeVAT + totalVAT;
					totalVAT = totalVAT * -1;
				}
				totalVAT = totalVAT + vat;
				afterVAT = beforeVAT + totalVAT;

				// set vat to column
				adapter.Row[vatID][i] = Double.toString(vat);

				boolean isInput = ArbConvert.StrToBool(adapter.Row[isInputID][i]);
				boolean isDelete = ArbConvert.StrToBool(adapter.Row[isRecycleBinID][i]);

				//***** add label recycle bin ******
				if (isDelete) {
					// Deleted rows get a localized suffix on their type label, and further down
					// they are colored red instead of black.
					adapter.Row[typeBillID][i] = adapter.Row[typeBillID][i]
							+ "/" + getLang(R.string.delete);
				}

				//***********effect sum********
				if (!isDelete) {
					// Only rows outside the recycle bin reach the footer sums. Input patterns are
					// subtracted and all others added, so each footer shows output minus input.
					if (isInput) {
						ArbConvert.StrToDouble(adapter.Row[totalID][i]);
						ArbConvert.StrToDouble(adapter.Row[discID][i]);
						ArbConvert.StrToDouble(adapter.Row[extraID][i]);
						ArbConvert.StrToDouble(adapter.Row[taxID][i]);
						ArbConvert.StrToDouble(adapter.Row[netID][i]);

						autoBeforeVAT = autoBeforeVAT - beforeVAT;
						autoTotalVAT = autoTotalVAT - totalVAT;
						autoAfterVAT = autoAfterVAT - afterVAT;

					} else {
						ArbConvert.StrToDouble(adapter.Row[totalID][i]);
						ArbConvert.StrToDouble(adapter.Row[discID][i]);
						ArbConvert.StrToDouble(adapter.Row[extraID][i]);
						ArbConvert.StrToDouble(adapter.Row[taxID][i]);
						ArbConvert.StrToDouble(adapter.Row[netID][i]);

						autoBeforeVAT = autoBeforeVAT + beforeVAT;
						autoTotalVAT = autoTotalVAT + totalVAT;
						autoAfterVAT = autoAfterVAT + afterVAT;
					}
				}

				// Written from the raw doubles after the sums are updated; the other money cells
				// are still raw strings at this point and are formatted just below.
				adapter.Row[beforeVATID][i] = ArbDbFormat.price(beforeVAT);
				adapter.Row[totalVATID][i] = ArbDbFormat.price(totalVAT);
				adapter.Row[afterVATID][i] = ArbDbFormat.price(afterVAT);

				//*******format price********
				adapter.Row[totalID][i] = ArbDbFormat.price(adapter.Row[totalID][i]);
				adapter.Row[discID][i] = ArbDbFormat.price(adapter.Row[discID][i]);
				adapter.Row[extraID][i] = ArbDbFormat.price(adapter.Row[extraID][i]);
				adapter.Row[taxID][i] = ArbDbFormat.price(adapter.Row[taxID][i]);
				adapter.Row[totalFinalID][i] = ArbDbFormat.price(adapter.Row[totalFinalID][i]);
				adapter.Row[payCashID][i] = ArbDbFormat.price(adapter.Row[payCashID][i]);
				adapter.Row[payBankID][i] = ArbDbFormat.price(adapter.Row[payBankID][i]);
				adapter.Row[netID][i] = ArbDbFormat.price(adapter.Row[netID][i]);
				adapter.Row[vatID][i] = ArbDbFormat.price(adapter.Row[vatID][i]);

				// Ties each display row to the value of its BillGUID column.
				adapter.setBillGUID(i, adapter.Row[billGUIDID][i]);

				//*******set color********
				if (isDelete) {
					adapter.color[i] = Color.RED;
				} else {
					adapter.color[i] = Color.BLACK;
				}

			}

			setFooter(0, Global.getLang(R.string.total_before_tax) + ": " + ArbDbFormat.price(autoBeforeVAT, true));
			setFooter(1, Global.getLang(R.string.total_tax) + ": " + ArbDbFormat.price(autoTotalVAT, true));
			setFooter(2, Global.getLang(R.string.total_after_tax) + ": " + ArbDbFormat.price(autoAfterVAT, true));

		} catch (Exception ex) {
			// A failure anywhere in the loop is logged as Acc025 and stops processing, leaving the
			// remaining rows as loaded.
			Global.addError("Acc025", ex);
		}
	}
}
