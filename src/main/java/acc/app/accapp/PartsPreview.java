/*
 * Formats each row of a parts report and computes a unit price per row, then shows the overall
 * amount and quantity as totals. Columns used: 3 code, 4 name, 5 quantity, 6 unit price, 7 amount,
 * 11 and 12 row GUID and parent GUID.
 */
package acc.app.accapp;

import a.AppConfig;
import a.ReportData;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class PartsPreview extends ReportPreview {
	
	@Override	
	public final void formatReportRows(ReportData report){
		
		double totalPrice = 0;
		double count = 0;
		double total = 0;
		double qty = 0;
		
		try{
			// The row count is taken from column 1; every column indexed below must have at least
			// that many entries.
			for(int r=0; r < report.cells[1].length; r++){
				// Show the code joined with the name.
				if(AppSettings.isShowCodeWithName)
				    report.cells[4][r] = report.cells[3][r] + "-" + report.cells[4][r];
				
				qty = ArbConvert.StrToDouble(report.cells[5][r]);
				total = ArbConvert.StrToDouble(report.cells[7][r]);
				
				// Unit price is amount over quantity, so quantity 4 and amount 10 give 2.5; a zero
				// quantity shows 0 instead of dividing.
				if(qty == 0)
					report.cells[6][r] = AppConfig.formatAmount(0, false);
				else
					report.cells[6][r] = AppConfig.formatAmount(total / qty, false);
				
				report.cells[5][r] = AppConfig.formatQty(qty, false);
				report.cells[7][r] = AppConfig.formatAmount(total, false);

				report.rows[r].guid = report.cells[11][r];
				report.rows[r].parentGUID = report.cells[12][r];
				
				// Both sums are parsed back from the already formatted cells, so they add the
				// values as they are displayed.
				totalPrice += ArbConvert.StrToDouble(report.cells[7][r]);
				count += ArbConvert.StrToDouble(report.cells[5][r]);
			}
			
			setTotalText(0, AppContext.getResString(R.string.total) + ": " + AppConfig.formatAmount(totalPrice, false));
			// The quantity total is shown with formatAmount, not formatQty as the rows are.
			setTotalText(1, AppContext.getResString(R.string.qty) + ": " + AppConfig.formatAmount(count, false));
		}
		catch(Exception ex){
			ArbGlobal.addError("Acc366", ex);
		}
	}
}
