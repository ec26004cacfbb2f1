/*
 * Reworks the rows of a POS tax report after the base preview loads them. It first loads a VAT
 * lookup from sql2. Then, for each row, it finds the VAT by date or POS GUID, derives before-VAT,
 * tax and after-VAT amounts, formats the money columns and writes three footer totals. setSql2
 * must run before getVat, because getVat scans the guid2 and vat2 arrays that setSql2 fills.
 * isShowDaily comes from an intent extra and decides both the lookup key and whether keys from
 * sql2 are formatted as dates.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

public class TaxPosPreview extends ReportPreview {

	/**
	 * Fixed column positions in adapterPreview.Row, which is indexed as [column][row].
	 */
	private final int dateID  = 2;
	private final int timeID = 3;
	
	private final int beforeVATID = 6;
	private final int totalVATID = 7;
	private final int afterVATID = 8;
	private final int totalID = 9;
	
	private final int discID = 10;
	private final int extraID = 11;
	private final int taxID = 12;
	private final int vatID = 13;
	private final int totalFinalID = 14;
	private final int payCashID = 15;
	private final int payBankID = 16;
	private final int netID = 17;
	private final int closeTypeID = 23;
	private final int userNameID = 24;
	
	private final int posGUIDID = 27;


	@Override
	public void endReloadAdapter(PreviewAdapter adapterPreview) {
		
		super.endReloadAdapter(adapterPreview);
		
		try {
			
			// Read before setSql2, which uses it to decide whether lookup keys are formatted as
			// dates.
			isShowDaily = getIntent().getExtras().getBoolean("isShowDaily");
		
			setSql2();
			
			double vat = 0;
			double beforeVATSum = 0;
			double totalVATSum = 0;
			double afterVATSum = 0;
			
			for (int i = 0; i < adapterPreview.Row[0].length; i++) {

				// get vat by date when daily, otherwise by POS guid:
				if (isShowDaily)
					vat = getVat(adapterPreview.Row[2][i]);
				else
					vat = getVat(adapterPreview.Row[posGUIDID][i]);
				
				// The signed VAT is stored first; only the local copy is made positive below.
				adapterPreview.Row[vatID][i] = Double.toString(vat);
				
				if (vat < 0)
					vat = -1 * vat;
				
				double beforeVAT = 0, afterVAT = 0;
				double total = 0;
				// For example, a total of 100, VAT of 15 and tax of 5 gives a before-VAT of 85,
				// tax of 20 and a sum of 105. A total of -100 with tax of -5 gives -85, -20 and
				// -105.
				if (ArbConvert.StrToDouble(adapterPreview.Row[totalID][i]) < 0) {
					beforeVAT = ArbConvert.StrToDouble(adapterPreview.Row[totalID][i]) + vat;
					afterVAT = ArbConvert.StrToDouble(adapterPreview.Row[taxID][i]) - vat;
				}
				else { 
					beforeVAT = ArbConvert.StrToDouble(adapterPreview.Row[totalID][i]) - vat;
					afterVAT = ArbConvert.StrToDouble(adapterPreview.Row[taxID][i]) + vat;
				}
				
				total = beforeVAT + afterVAT;
				
				beforeVATSum += beforeVAT;
				// totalVATSum accumulates afterVAT and afterVATSum accumulates total, matching the
				// columns written below.
				totalVATSum += afterVAT;
				afterVATSum += total;
				
				// set new:
				adapterPreview.Row[timeID][i] = ArbDbFormat.time(adapterPreview.Row[timeID][i]);
				
				adapterPreview.Row[beforeVATID][i] = ArbDbFormat.price(beforeVAT);
				adapterPreview.Row[totalVATID][i] = ArbDbFormat.price(afterVAT);
				adapterPreview.Row[afterVATID][i] = ArbDbFormat.price(total);
				
				// formating:
				adapterPreview.Row[totalID][i] = ArbDbFormat.price(adapterPreview.Row[totalID][i]);
				adapterPreview.Row[discID][i] = ArbDbFormat.price(adapterPreview.Row[discID][i]);
				adapterPreview.Row[extraID][i] = ArbDbFormat.price(adapterPreview.Row[extraID][i]);
				adapterPreview.Row[taxID][i] = ArbDbFormat.price(adapterPreview.Row[taxID][i]);
				adapterPreview.Row[totalFinalID][i] = ArbDbFormat.price(adapterPreview.Row[totalFinalID][i]);
				adapterPreview.Row[payCashID][i] = ArbDbFormat.price(adapterPreview.Row[payCashID][i]);
				adapterPreview.Row[payBankID][i] = ArbDbFormat.price(adapterPreview.Row[payBankID][i]);
				adapterPreview.Row[netID][i] = ArbDbFormat.price(adapterPreview.Row[netID][i]);
				
				adapterPreview.Row[vatID][i] = ArbDbFormat.price(adapterPreview.Row[vatID][i]);
				
				
				// set close type:
				if (ArbConvert.StrToInt(adapterPreview.Row[closeTypeID][i]) == 0)
					adapterPreview.Row[closeTypeID][i] = adapterPreview.Row[userNameID][i];
				
				adapterPreview.setPosGUID(i, adapterPreview.Row[posGUIDID][i]);
			}
			
			// footer:
			setFooter(0, Global.getLang(R.string.total_before_tax) + ": " + ArbDbFormat.price(beforeVATSum, true));
			setFooter(1, Global.getLang(R.string.total_tax) + ": " + ArbDbFormat.price(totalVATSum, true));
			setFooter(2, Global.getLang(R.string.total_after_tax) + ": " + ArbDbFormat.price(afterVATSum, true));

		}
		catch (Exception err) {
			Global.addError("Acc020", err);
		}
		
	}


	// vat:
	private String[] guid2;
	private double[] vat2;
	private boolean isShowDaily = true;
	
	
	private void setSql2() {

		
		ArbDbCursor resultDB = null;
		try {
			try {
				resultDB = Global.con().rawQuery(sql2);
				
				String[] columnHeader = new String[resultDB.getColumnCount()];
				
				for(int i = 0; i < resultDB.getColumnCount(); i++)
					columnHeader[i] = resultDB.getColumnName(i);
				
				// Both arrays are sized by the row count; i starts at -1 and is incremented before
				// each use.
				guid2 = new String[resultDB.getCountRow()];
				vat2 = new double[resultDB.getCountRow()];
				int i = -1;
				
				resultDB.moveToFirst();
				
				while(!resultDB.isAfterLast()) {
					
					i++;
					
					// The first result column is the key and the second is the VAT amount.
					guid2[i] = resultDB.getStr(columnHeader[0]);
					
					if (isShowDaily)
						guid2[i] = ArbDbFormat.date(guid2[i]);
					
					vat2[i] = resultDB.getDouble(columnHeader[1]);
					
					resultDB.moveToNext();
				}
			}
			finally {
				if (resultDB != null)
					resultDB.close();
			}
		}
		catch (Exception err) {
			// The error and the sql2 text are logged. If the failure happens before guid2 is
			// allocated, getVat then throws, and endReloadAdapter's catch handles it.
			Global.addError("Acc016", err);		
			Global.addMes(sql2);
		}
		
	}
	
	
	/**
	 * Case-insensitive linear search. It returns 0 when no key matches, so that row's before-VAT
	 * equals its total.
	 */
	private double getVat(String value) {
		
		for (int i = 0; i < guid2.length; i++) {
			if (guid2[i].toLowerCase().equals(value.toLowerCase()))
				return vat2[i];
		}
		
		return 0;
	}
	
	
	
	
}
