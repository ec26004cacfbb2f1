/*
 * Post-processes the point of sale preview rows after the adapter loads. It reads the same show
 * flags as the bills preview from the intent extras and sums every row's money columns. It
 * rewrites time and money cells into display text, swaps the close type cell for the user or host
 * name, and passes each row's POS and customer GUIDs to the adapter before writing labelled
 * footers. Unlike the bills preview, no row is subtracted and negative VAT is summed as it is.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbstandard.ArbConvert;

public class SalesPosPreview extends ReportPreview {

	/**
	 * Column indexes into adapter.Row, addressed as Row[column][row]. They must match the column
	 * order of the query behind this preview, and here the VAT column sits before Total.
	 */
	private final int dateID = 2;
	private final int timeID = 3;

	private final int hostNameID = 6;

	private final int vatID = 7;
	private final int totalID = 8;
	private final int discID = 9;
	private final int extraID = 10;
	private final int taxID = 11;
	private final int totalFinalID = 12;
	private final int payCashID = 13;
	private final int payBankID = 14;
	private final int netID = 15;

	private final int closeTypeID = 21;
	private final int userNameID = 22;

	private final int posGUIDID = 26;
	private final int CustomerGUIDID = 27;

	/**
	 * Runs after the base reload, so the cells still hold raw strings while they are summed. An
	 * exception, including absent intent extras, is logged under Acc020 and skips the remaining
	 * rows and every footer.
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

			double totalVAT = 0, total = 0, disc = 0, extra = 0, tax = 0, totalFinal = 0, totalNet = 0, payCash = 0,
					payBank = 0;
			// Every row adds to each running total with its own sign, so a negative VAT lowers
			// totalVAT. An empty result leaves every shown footer at zero.
			for (int i = 0; i < adapter.Row[0].length; i++) {
				if (isShowVAT) {
					totalVAT += ArbConvert.StrToDouble(adapter.Row[vatID][i]);
				}

				total += ArbConvert.StrToDouble(adapter.Row[totalID][i]);
				disc += ArbConvert.StrToDouble(adapter.Row[discID][i]);
				extra += ArbConvert.StrToDouble(adapter.Row[extraID][i]);
				tax += ArbConvert.StrToDouble(adapter.Row[taxID][i]);
				totalFinal += ArbConvert.StrToDouble(adapter.Row[totalFinalID][i]);
				totalNet += ArbConvert.StrToDouble(adapter.Row[netID][i]);
				payCash += ArbConvert.StrToDouble(adapter.Row[payCashID][i]);
				payBank += ArbConvert.StrToDouble(adapter.Row[payBankID][i]);

				// The raw values above are parsed before these cells are overwritten with display
				// text.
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

				// the close type column shows the user name or the host name
				int closeType = ArbConvert.StrToInt(adapter.Row[closeTypeID][i]);
				// closeType is parsed before its cell is overwritten: 0 shows the user name, and
				// any other value, e.g. 1, shows the host name.
				if (closeType == 0)
					adapter.Row[closeTypeID][i] = adapter.Row[userNameID][i];
				else
					adapter.Row[closeTypeID][i] = adapter.Row[hostNameID][i];

				// Row i's POS and customer GUIDs are handed to the adapter by row index.
				adapter.setPosGUID(i, adapter.Row[posGUIDID][i]);
				adapter.setCustomerGUID(i, adapter.Row[CustomerGUIDID][i]);
			}

			// Footer slots are fixed per total, and here VAT takes slot 0 where the bills preview
			// puts Total. A hidden total's slot is never written.
			if (isShowVAT)
				setFooter(0, getLang(R.string.vat) + ": " + ArbDbFormat.price(totalVAT, true));
			if (isShowTotal)
				setFooter(1, getLang(R.string.total) + ": " + ArbDbFormat.price(total, true));
			if (isShowDisc)
				setFooter(2, getLang(R.string.discount) + ": " + ArbDbFormat.price(disc, true));
			if (isShowExtra)
				setFooter(3, getLang(R.string.acc_extra) + ": " + ArbDbFormat.price(extra, true));
			if (isShowTax)
				setFooter(4, getLang(R.string.tax) + ": " + ArbDbFormat.price(tax, true));
			if (isShowTotalFinal)
				setFooter(5, getLang(R.string.total_final) + ": " + ArbDbFormat.price(totalFinal, true));
			if (isShowPayCash)
				setFooter(6, getLang(R.string.cash_payment) + ": " + ArbDbFormat.price(payCash, true));
			if (isShowPayBank)
				setFooter(7, getLang(R.string.bank_payment) + ": " + ArbDbFormat.price(payBank, true));
			if (isShowTotalNet)
				setFooter(8, getLang(R.string.net) + ": " + ArbDbFormat.price(totalNet, true));

		} catch (Exception e) {
			Global.addError("Acc020", e);
		}
	}

}
