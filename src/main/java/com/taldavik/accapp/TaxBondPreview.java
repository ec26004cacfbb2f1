/*
 * Derives the amount, tax and after-tax values for each row of a tax voucher report from raw
 * columns 9, 10 and 11. It writes them back as prices and sums the non-deleted rows into three
 * footers. The isEffectTax extra decides whether rows with a positive discount value count
 * negatively.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.os.Bundle;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbstandard.ArbConvert;

public class TaxBondPreview extends ReportPreview {

	@Override
	public void endReloadAdapter(PreviewAdapter adapter) {
		super.endReloadAdapter(adapter);
		try {
			//***read extra in intent
			Bundle bundle = this.getIntent().getExtras();
			boolean isEffectTax = bundle.getBoolean("isEffectTax");

			//****
			double autoTotal = 0;
			double autoTax = 0;
			double autoAfterVAT = 0;
			for (int i = 0; i < adapter.Row[0].length; i++) {
				//*******read data*********
				double Disc = ArbConvert.StrToDouble(adapter.Row[9][i]);
				double Total = ArbConvert.StrToDouble(adapter.Row[10][i]);
				double Tax = ArbConvert.StrToDouble(adapter.Row[11][i]);
				boolean isDelete = ArbConvert.StrToBool(adapter.Row[19][i]);


				//***** add label recycle bin ******
				if (isDelete && !isUseReportWin)
					adapter.Row[1][i] = adapter.Row[1][i] + "/" + getLang(R.string.delete);

				// Example with Disc 0: Total 100 and Tax 15 give Tax -15 and afterVAT 85. With
				// Total 0, Disc 50 and Tax 7, Tax stays 7, Disc 50 is used as Total and afterVAT
				// is 57. isEffectTax then turns these into -50, -7 and -57.
				if (Total > 0)
					Tax = Tax * -1;

				Disc = Disc > 0 ? Disc : 0;
				Total = Total > 0 ? Total : Disc;
				double afterVAT = Total + Tax;

				double totalTax = Tax;
				if (isEffectTax) {
					if (Disc > 0) {
						afterVAT = afterVAT * -1;
						Total = Total * -1;
						totalTax = Tax * -1;
					}
				}

				//***********sum**************
				if (!isDelete) {
					autoTotal = autoTotal + Total;
					autoTax = autoTax + totalTax;
					autoAfterVAT = autoAfterVAT + afterVAT;
				}

				// set vat to column
				adapter.Row[11][i] = ArbDbFormat.price(Tax);
				adapter.Row[6][i] = ArbDbFormat.price(Total);
				adapter.Row[7][i] = ArbDbFormat.price(totalTax);
				adapter.Row[8][i] = ArbDbFormat.price(afterVAT);


				//***********enter guid*******
				adapter.sourcePreview[i].enterGUID = adapter.Row[18][i];

				//*******set color********
				if (isDelete)
					adapter.color[i] = Color.RED;
				else
					adapter.color[i] = Color.BLACK;
			}

			setFooter(0, getLang(R.string.total_before_tax) + ": " + ArbDbFormat.price(autoTotal, true));
			setFooter(1, getLang(R.string.total_tax) + ": " + ArbDbFormat.price(autoTax, true));
			setFooter(2, getLang(R.string.total_after_tax) + ": " + ArbDbFormat.price(autoAfterVAT, true));
		} catch (Exception ex) {
			Global.addError("Acc472", ex);
		}
	}
}
