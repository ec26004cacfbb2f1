/*
 * Post-processes the rows of the bills preview once its adapter has loaded. It reads which totals
 * to show from the intent extras that SalesBillReport.clickOK fills. It then walks every row to
 * fold negative VAT and build signed running totals, rewrites the time and money cells into
 * display text, and passes each row's bill GUID to the adapter. Finally it writes one labelled
 * footer per requested total. Rows whose IsInput column is 1 are subtracted, so the footers show
 * the remaining bills minus those rows.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbstandard.ArbConvert;

public class SalesBillPreview extends ReportPreview {

	/**
	 * Column indexes into adapter.Row, which is addressed as Row[column][row]. They follow the
	 * order in which SalesBillReport.reloadColumn adds its 22 columns, so 10 is VAT, 17 is IsInput
	 * and 21 is BillGUID. Adding or moving a column there shifts them.
	 */
	private final int dateID = 2;
	private final int timeID = 3;

	private final int totalID = 6;
	private final int discID = 7;
	private final int extraID = 8;
	private final int taxID = 9;
	private final int vatID = 10;
	private final int totalFinalID = 11;
	private final int payCashID = 12;
	private final int payBankID = 13;
	private final int netID = 14;
	private final int isInputID = 17;

	private final int userNameID = 20;

	private final int billGUIDID = 21;

	/**
	 * Runs after the base class has reloaded the adapter, so the cells still hold raw strings when
	 * they are summed here. An exception anywhere, including absent intent extras, is logged under
	 * Acc025 and skips the remaining rows and every footer.
	 */
	public void endReloadAdapter(PreviewAdapter adapter) {
		super.endReloadAdapter(adapter);
		try {
			boolean isShowTotal = getIntent().getExtras().getBoolean("isShowTotal");
			boolean isShowDisc = getIntent().getExtras().getBoolean("isShowDisc");
			boolean isShowExtra = getIntent().getExtras().getBoolean("isShowExtra");
			boolean isShowTax = getIntent().getExtras().getBoolean("isShowTax");
			boolean isShowVAT = getIntent().getExtras().getBoolean("isShowVAT");
			boolean isShowTotalFinal = getIntent().getExtras().getBoolean("isShowTotalFinal");
			boolean isShowPayCash = getIntent().getExtras().getBoolean("isShowPayCash");
			boolean isShowPayBank = getIntent().getExtras().getBoolean("isShowPayBank");
			boolean isShowTotalNet = getIntent().getExtras().getBoolean("isShowTotalNet");

			// Each accumulator starts at zero, so an empty result gives zero in every shown
			// footer.
			double totalVAT = 0, total = 0, disc = 0, extra = 0, tax = 0, totalFinal = 0, totalNet = 0, payCash = 0,
					payBank = 0;
			// Row[0].length is the row count, taken from the first column.
			for (int i = 0; i < adapter.Row[0].length; i++) {
				// VAT is touched only when its column is shown; otherwise the VAT and Total cells
				// stay as read. Example: Total 100 with VAT -15 becomes Total 85 and VAT 15, and
				// 15 is added to totalVAT before the total below is summed.
				if (isShowVAT) {
					double VAT = ArbConvert.StrToDouble(adapter.Row[vatID][i]);
					// a negative VAT is folded into the total and shown as a positive amount
					if (VAT < 0) {
						adapter.Row[totalID][i] = Double
								.toString(ArbConvert.StrToDouble(adapter.Row[totalID][i]) + VAT);
						VAT *= -1;
						adapter.Row[vatID][i] = Double.toString(VAT);
					}
					totalVAT += VAT;
				}
				// IsInput decides the sign: a row with 1 is subtracted from every running total
				// except VAT, and any other value adds. Example: a row with Total 100 and an
				// IsInput 1 row with Total 40 give a total footer of 60.
				int isPurchase = ArbConvert.StrToInt(adapter.Row[isInputID][i]);
				if (isPurchase == 1) {
					double mytotal = ArbConvert.StrToDouble(adapter.Row[totalID][i]);
					disc -= ArbConvert.StrToDouble(adapter.Row[discID][i]);
					extra -= ArbConvert.StrToDouble(adapter.Row[extraID][i]);
					tax -= ArbConvert.StrToDouble(adapter.Row[taxID][i]);
					totalFinal -= ArbConvert.StrToDouble(adapter.Row[totalFinalID][i]);
					totalNet -= ArbConvert.StrToDouble(adapter.Row[netID][i]);
					payCash -= ArbConvert.StrToDouble(adapter.Row[payCashID][i]);
					payBank -= ArbConvert.StrToDouble(adapter.Row[payBankID][i]);
					total -= mytotal;
				} else {
					total += ArbConvert.StrToDouble(adapter.Row[totalID][i]);
					disc += ArbConvert.StrToDouble(adapter.Row[discID][i]);
					extra += ArbConvert.StrToDouble(adapter.Row[extraID][i]);
					tax += ArbConvert.StrToDouble(adapter.Row[taxID][i]);
					totalFinal += ArbConvert.StrToDouble(adapter.Row[totalFinalID][i]);
					totalNet += ArbConvert.StrToDouble(adapter.Row[netID][i]);
					payCash += ArbConvert.StrToDouble(adapter.Row[payCashID][i]);
					payBank += ArbConvert.StrToDouble(adapter.Row[payBankID][i]);
				}
				// Formatting starts only after all sums for this row have parsed the raw values,
				// since each cell is overwritten by its display text.
				adapter.Row[timeID][i] = ArbDbFormat.time(adapter.Row[timeID][i]);
				adapter.Row[totalID][i] = ArbDbFormat.price(adapter.Row[totalID][i]);
				adapter.Row[discID][i] = ArbDbFormat.price(adapter.Row[discID][i]);
				adapter.Row[extraID][i] = ArbDbFormat.price(adapter.Row[extraID][i]);
				adapter.Row[taxID][i] = ArbDbFormat.price(adapter.Row[taxID][i]);
				adapter.Row[totalFinalID][i] = ArbDbFormat.price(adapter.Row[totalFinalID][i]);
				adapter.Row[payCashID][i] = ArbDbFormat.price(adapter.Row[payCashID][i]);
				adapter.Row[payBankID][i] = ArbDbFormat.price(adapter.Row[payBankID][i]);
				adapter.Row[netID][i] = ArbDbFormat.price(adapter.Row[netID][i]);
				adapter.Row[vatID][i] = ArbDbFormat.price(adapter.Row[vatID][i]);
				// Hands the row's bill GUID to the adapter under row index i.
				adapter.setBillGUID(i, adapter.Row[billGUIDID][i]);
			}

			// Footer slots 0 to 8 are fixed per total, so a hidden total's slot is never written
			// and the others do not move up.
			if (isShowTotal)
				setFooter(0, getLang(R.string.total) + ": " + ArbDbFormat.price(total, true));
			if (isShowDisc)
				setFooter(1, getLang(R.string.discount) + ": " + ArbDbFormat.price(disc, true));
			if (isShowExtra)
				setFooter(2, getLang(R.string.acc_extra) + ": " + ArbDbFormat.price(extra, true));
			if (isShowTax)
				setFooter(3, getLang(R.string.tax) + ": " + ArbDbFormat.price(tax, true));
			if (isShowVAT)
				setFooter(4, getLang(R.string.vat) + ": " + ArbDbFormat.price(totalVAT, true));
			if (isShowTotalFinal)
				setFooter(5, getLang(R.string.total_final) + ": " + ArbDbFormat.price(totalFinal, true));
			if (isShowPayCash)
				setFooter(6, getLang(R.string.cash_payment) + ": " + ArbDbFormat.price(payCash, true));
			if (isShowPayBank)
				setFooter(7, getLang(R.string.bank_payment) + ": " + ArbDbFormat.price(payBank, true));
			if (isShowTotalNet)
				setFooter(8, getLang(R.string.net) + ": " + ArbDbFormat.price(totalNet, true));

		} catch (Exception e) {
			Global.addError("Acc025", e);
		}
	}

}
