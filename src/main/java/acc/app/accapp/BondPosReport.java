/*
 * Builds a report of PosBonds rows that touch one chosen account over a date range. addColumns
 * declares the grid, and startReport wires the account picker and the previous-balance checkbox.
 * startBondReport then builds two SQL strings and passes them to BondPosPreview through an Intent.
 * The first query lists the rows inside the range. The second sums debit minus credit and VAT for
 * rows dated before the range, over the account's child GUIDs. Both queries are narrowed the same
 * way by user, app mode 7 and the recycle-bin flag, so a filter change in one usually belongs in
 * the other.
 */
package acc.app.accapp;

import a.BaseReportActivity;
import a.AppConfig;

import acc.app.acclib.AccountsEdit;
import acc.db.arbdatabase.AccountTreeHelper;
import acc.db.arbdatabase.AppContext;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class BondPosReport extends BaseReportActivity {
	public AccountsEdit accountEdit;
	public CheckBox previousBalanceCheck;

	@Override
	public final void addColumns() {
		// Each column key must match an alias in the select built by startBondReport. The three
		// hidden columns carry the row GUID, the contra GUID and the recycle flag without
		// displaying them.
		addDateColumn(1, R.string.acc_date, "Date");
		addTextColumn(2, R.string.notes, "Notes");
		addNumberColumn(1, R.string.debit, "Debit");
		addNumberColumn(1, R.string.credit, "Credit");
		addNumberColumn(1, R.string.vat, "VAT");
		addNumberColumn(1, R.string.balance, "Balance");
		addTextColumn(1, R.string.number_bonds, "NumBonds");
		addTextColumn(1.5, R.string.account, "AccName");
		addHiddenColumn("PosBondsGUID");
		addHiddenColumn("ContraAccGUID");
		addHiddenColumn("IsRecycleBin");
	}

	@Override
	public final int getLayoutResource() {
		// reportKey is assigned inside this getter, so it is set whenever the layout resource is
		// requested.
		reportKey = "bond_report";
		return R.layout.bond_report;
	}

	@Override
	public void startReport(View layout) {
		super.startReport(layout);

		accountEdit = (AccountsEdit) layout.findViewById(R.id.editAccounts);
		accountEdit.setOwner(this);
		// The picker starts on AccountDefaults.defaultAccountGuid, and setEndHistory may replace
		// it afterwards.
		accountEdit.setGUID(AccountDefaults.defaultAccountGuid);

		previousBalanceCheck = (CheckBox) layout
				.findViewById(R.id.checkShowPreviousBalance);
		// In app mode 7 the user filter row is hidden, and both queries restrict rows to
		// AppContext.userGuid instead.
		if (AppConfig.appMode == 7)
			layout.findViewById(R.id.layoutUser).setVisibility(View.GONE);
	}

	@Override
	public final int getTitleResource() {
		return R.string.bonds_report;
	}

	public void clickCancel(View view) {
		finish();
	}

	@Override
	public final void setEndHistory() {
		super.setEndHistory();
		// Only a history GUID that differs from the all-zero value overrides the account picked in
		// startReport.
		if (!endHistoryGuid.equals("00000000-0000-0000-0000-000000000000"))
			accountEdit.setGUID(endHistoryGuid);
	}

	@Override
	public final void startBondReport(boolean isCustomizing) {
		final String ACC_GUID = accountEdit.getReportGUID();
		// This check runs before super.startBondReport, so none of the base flow happens and no
		// preview opens when the account GUID is all zeros.
		if (ACC_GUID.equals("00000000-0000-0000-0000-000000000000")) {
			AppContext.showMessage(R.string.meg_check_account);
			return;
		}
		super.startBondReport(isCustomizing);
		try {
			String nameColumn = AppContext.getNameColumn();
			// Customizing switches AccName to the alternate name column of the contra account.
			if (isCustomizing)
				nameColumn = AppContext.getAltNameColumn();

			dateBegin = startPicker.getDateBegin();
			dateEnd = endPicker.getDateEnd();
			final String USER_GUID = userEdit.getGUID();
			applyFilter(null, accountEdit, null, null);

			// Balance is selected as 0 on every row, and prior totals travel separately in sql2.
			// The left join with Coalesce yields '' for AccName and the all-zero GUID for
			// ContraAccGUID when a bond has no matching contra account.
			String filterSql = " select PosBonds.Date as Date, "
					+ "PosBonds.Notes as Notes, "
					+ "PosBonds.Debit as Debit, " + "PosBonds.Credit as Credit, "
					+ "PosBonds.VAT as VAT, " + "0 as Balance, "
					+ "PosBonds.Number as NumBonds, "
					+ "Coalesce("
					+ AppContext.getDb().sumFieldString("ContraAcc.Code", "'-'",
							"ContraAcc." + nameColumn)
					+ ", '') as AccName, "
					+ "PosBonds.GUID as PosBondsGUID, "
					+ "Coalesce(ContraAcc.GUID, '"
					+ "00000000-0000-0000-0000-000000000000"
					+ "') as ContraAccGUID, "
					+ "PosBonds.IsRecycleBin from PosBonds "
					+ " inner join Accounts on Accounts.GUID = PosBonds.AccountGUID "
					+ " left join Accounts as ContraAcc on ContraAcc.GUID = PosBonds.ContraAccGUID ";
			filterSql += " where PosBonds.Date >= '" + dateBegin + "' ";
			filterSql += " and PosBonds.Date <= '" + dateEnd + "' ";
			filterSql += " and ((PosBonds.Debit <> 0) or (PosBonds.Credit <> 0)) ";
			filterSql += " and (PosBonds.IsRecycleBin = 0) ";
			// A bond qualifies whether the chosen account is its main account or its contra
			// account, matched on that exact GUID.
			filterSql += " and (PosBonds.AccountGUID = '" + ACC_GUID
					+ "' or PosBonds.ContraAccGUID = '" + ACC_GUID + "') ";
			if (!USER_GUID.equals("00000000-0000-0000-0000-000000000000"))
				filterSql += " and (PosBonds.UserGUID = '" + USER_GUID
						+ "' or PosBonds.EditorGUID = '" + USER_GUID + "') ";

			if (AppConfig.appMode == 7)
				filterSql += " and (PosBonds.UserGUID = '" + AppContext.userGuid
						+ "' or PosBonds.EditorGUID = '" + AppContext.userGuid
						+ "') ";

			// Ordering by date and then number keeps bonds of the same day in number order.
			String sql = filterSql + " order by PosBonds.Date, PosBonds.Number ";

			// The sums cover rows strictly before dateBegin. For example, one earlier row with
			// Debit 100 and Credit 40 contributes 60 to Balance.
			String sql2 = "select sum(PosBonds.Debit - PosBonds.Credit) as Balance, sum(PosBonds.VAT) as VAT from PosBonds ";
			sql2 += " where PosBonds.Date < '" + dateBegin + "'";
			sql2 += " and ((PosBonds.Debit <> 0) or (PosBonds.Credit <> 0))  ";
			// Only the main-account side is summed here, over every GUID returned by getChildGuids
			// for the chosen account.
			sql2 += " and PosBonds.AccountGUID in ("
					+ AccountTreeHelper.getChildGuids(ACC_GUID) + ") ";
			if (!USER_GUID.equals("00000000-0000-0000-0000-000000000000"))
				sql2 += " and (PosBonds.UserGUID = '" + USER_GUID
						+ "' or PosBonds.EditorGUID = '" + USER_GUID + "') ";

			if (AppConfig.appMode == 7)
				sql2 += " and (PosBonds.UserGUID = '" + AppContext.userGuid
						+ "' or PosBonds.EditorGUID = '" + AppContext.userGuid
						+ "') ";
			sql2 += " and (PosBonds.IsRecycleBin = 0) ";

			previewTitle = getLang(R.string.bonds_preview);
			Intent intent = new Intent(this, BondPosPreview.class);
			intent.putExtra("sql", sql);
			intent.putExtra("sql2", sql2);
			// The checkbox state is passed as a flag alongside both queries.
			intent.putExtra("isPreviousBalance", previousBalanceCheck.isChecked());
			launchPreview(intent, isCustomizing);
		} catch (Exception e) {
			// Any exception is logged under Acc239, and in that case no preview is launched.
			ArbGlobal.addError("Acc239", e);
		}
	}
}
