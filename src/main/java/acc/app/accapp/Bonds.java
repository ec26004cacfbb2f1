/*
 * Edits a bond record whose behavior comes from a BondsPatterns row. onCreate reads the pattern
 * GUID from the extras, copies the pattern flags into config and switches off VAT, currency and
 * cost options that the settings or pattern do not support. It then calls startSetting, which
 * fixes the table and list filters and loads the pattern items. loadBond reads the Bonds row and
 * the items of its linked entry, then fills the widgets on the UI thread. originGuid ties the
 * screen to that entry: setOriginEntry shows or hides the link, and clickOrigin opens EntryBonds
 * with it. Inner listeners handle merging with PosBonds that share exportGuid and open the bond
 * menu.
 */
package acc.app.accapp;

import a.MergeSelectListener;
import a.CancelMergerConfirmListener;
import a.DismissListener;
import a.NegativeActionListener;
import a.ArbEditActivity;
import a.AppConfig;
import a.BondMenu;

import b.RecordListLoader;

import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.AccessMode;
import acc.db.arbdatabase.DbStringHelper;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.SqlListPage;
import acc.db.arbdatabase.AppSettings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class Bonds extends ArbEditActivity {
	public static final int NO_ID = 0;

	@Override
	public final String getListName(boolean addGuid) {
		// In viewModel mode 1 the list table name is built from "BondSmart", otherwise from
		// "Bond". Both names take the list scope and user-only mode into account.
		int scope = AppSettings.getListScope(addGuid);
		boolean isUserOnly = AppContext.isUserOnlyMode();
		if (viewModel.mode == 1)
			return DbStringHelper.getTableName(scope, "BondSmart", isUserOnly);
		else
			return DbStringHelper.getTableName(scope, "Bond", isUserOnly);
	}

	@Override
	public final void loadBond(final String guid, int index) throws Exception {
		super.loadBond(guid, index);

		// currentIndex is reset to -1 before any record data is read.
		currentIndex = -1;

		// EntryNum comes from a subquery that reads the Number of the EntryBonds row the bond
		// points to.
		String selectSql = " select GUID, EntryGUID, Number, Date, CurrencyGUID, CurrencyVal, "
				+ "Notes, SecurityID, IsRecycleBin, ModifiedDate, UserGUID, AccountGUID, NumberRegester, IsImport, "
				+ " (select Number from EntryBonds where EntryBonds.GUID = Bonds.EntryGUID) as EntryNum "
				+ " from Bonds "
				+ " where GUID = '" + guid + "'";

		final ArbDbCursor recordCursor = AppContext.getDb().rawQuery(selectSql);
		recordCursor.moveToFirst();
		// When no Bonds row matches the guid, the method returns before any widget changes.
		if (recordCursor.isAfterLast())
			return;
		loadRecord(recordCursor);
		final String originEntryGuid = recordCursor.getGuid("EntryGUID");
		final String accountGuid = recordCursor.getGuid("AccountGUID");

		StringBuilder helper = new StringBuilder();
		helper.append(" select it.Number as Number, it.GUID as GUID, ");
		helper.append("it.ParentVatGUID, ");
		helper.append("it.AccountGUID as AccountGUID, ");
		helper.append("Accounts.Code as AccountCode, ");
		helper.append("Accounts." + AppContext.getNameColumn()
				+ " as AccountName, ");
		helper.append("Currency.Code as CurrencyCode, ");
		helper.append("Currency." + AppContext.getNameColumn()
				+ " as CurrencyName, ");
		helper.append("Coalesce(Cost.Code, '') as CostCode, ");
		helper.append("Coalesce(Cost." + AppContext.getNameColumn()
				+ ", '') as CostName, ");
		helper.append("it.Debit as Debit, ");
		helper.append("it.Credit as Credit, ");
		helper.append("it.CostGUID, ");
		helper.append("it.CurrencyGUID, ");
		helper.append("it.CurrencyVal, ");
		helper.append("it.Notes as Notes ");

		helper.append(" , Accounts.Type as AccType");

		helper.append(", Accounts.TaxGUID ");
		helper.append(" , Coalesce(Taxes.Price, 0) as TaxPrice ");
		helper.append(" , Coalesce(Taxes.Type, 0) as TaxType ");

		helper.append(" from EntryBondsItems as it ");
		helper.append(" inner join Accounts on Accounts.GUID = it.AccountGUID ");
		helper.append(" inner join Currency on Currency.GUID = it.CurrencyGUID ");
		helper.append(" left join Taxes on Taxes.GUID = Accounts.TaxGUID ");
		helper.append(" left join Cost on Cost.GUID = it.CostGUID ");
		// Items are taken from the bond's originating entry. The line for the bond's own account
		// is excluded, so an entry with lines for accounts A, B and C, where the bond is on A,
		// shows only B and C.
		helper.append(" where it.ParentGUID = '");
		helper.append(originEntryGuid);
		helper.append("' and it.AccountGUID <> '");
		helper.append(accountGuid);
		helper.append("' order by it.Number ");
		String sql = helper.toString();

		// The items cursor is kept on viewModel rather than closed here. The finally block in the
		// Runnable below calls viewModel.release() once the UI has been filled.
		viewModel.itemsCursor = AppContext.getDb().rawQuery(sql);

		// recordCursor stays open until the finally block of this Runnable closes it, so every
		// field read from the record must happen inside run.
		runOnUiThread(new Runnable() {
			public void run() {
				boolean isReadOnly = false;
				boolean isError = false;
				try {
					String date = recordCursor.getDate("Date");
					dateEdit.setDate(date);

					String guid = recordCursor.getGuid("AccountGUID");

					numberRegesterEdit.setText(recordCursor
							.getStr("NumberRegester"));
					
					accountsEdit.setGUID(guid);
					notesEdit.setText(recordCursor.getStr("Notes"));

					guid = recordCursor.getGuid("CurrencyGUID");
					currencyEdit.selectGUID(guid);
					// currencyIndex is read after selectGUID so that it reflects the currency just
					// selected.
					currencyIndex = currencyEdit.getIndex();
					currencyValEdit
							.setPrice(recordCursor.getDouble("CurrencyVal"));

					// A new record is never read-only. An existing record becomes read-only when
					// its IsImport flag is set.
					if (!isNewRecord)
						isReadOnly = recordCursor.getBool("IsImport");
					
					String entryGuid = recordCursor.getGuid("EntryGUID");
										
					setOriginEntry(recordCursor.getInt("EntryNum"), entryGuid);

					setReadOnly(isReadOnly, false);

					setItemsEnabled(true);

					refreshItems();
					refreshView();
				} catch (Exception e) {
					isError = true;
					ArbGlobal.addError("Acc566", e);
					showMesDialog(R.string.mes_there_error_with_transition,
							e.getMessage());
				} finally {
					try {
						if (recordCursor != null)
							recordCursor.close();
						viewModel.release();
					} catch (Exception e) {
						ArbGlobal.addError("Acc566", e);
					}
					// the progress is hidden here only when loading failed
					if (isError)
						runOnUiThread(new Runnable() {
							public void run() {
								hideProgress();
							}
						});
				}
			}
		});
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// isAutoLoad is set before super.onCreate so the base class already sees false while it
		// creates the screen.
		isAutoLoad = false;
		super.onCreate(savedInstanceState);
		try {
			if (AppSettings.isLandscape)
				this.setContentView(R.layout.bonds_landscape);
			else
				this.setContentView(R.layout.bonds_portrait);

			patternGuid = getExtrasGUID("PatternsGUID");
			// quoteText doubles single quotes, so a pattern GUID containing ' stays inside the SQL
			// literal.
			String sql = " select * from BondsPatterns where GUID = '"
					+ quoteText(patternGuid) + "' ";
			ArbDbCursor cursor = AppContext.getLocalDb().rawQuery(sql);
			try {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					config.title = cursor
							.getStr(AppContext.getNameColumn());
					config.isFieldDebit = cursor.getBool("IsFieldDebit");
					config.isFieldCredit = cursor.getBool("IsFieldCredit");
					config.isFieldNotes = cursor.getBool("IsFieldNotes");
					config.isCostCenter = cursor.getBool("IsCostCenter");
					config.isCostAccBoth = cursor.getBool("IsCostAccBoth");
					config.isFieldVatValue = cursor.getBool("IsFieldVATValue");
					config.isFieldVatRate = cursor.getBool("IsFieldVATRate");
					config.isCalVat = cursor.getBool("IsCalVAT");
					config.isReadOnlyVat = cursor.getBool("IsReadOnlyVAT");
					config.defVatAccGuid = cursor.getGuid("DefVatAccGUID");
					config.isShowNumberRegester = cursor
							.getBool("IsShowNumberRegester");
					config.isFieldCurrency = cursor.getBool("IsFieldCurrency");
					config.isFieldTie = cursor.getBool("IsFieldTie");
					cursor.getBool("IsFieldEquivalent");
					config.isEntryEachItem = cursor.getBool("IsEntryEachItem");
					config.isMandatoryNumberRegester = cursor
							.getBool("IsMandatoryNumberRegester");
					config.isForceCostCenter = cursor.getBool("IsForceCostCenter");
					config.isAllowModifiedDate = cursor.getBool("IsAllowModifiedDate");
					cursor.getBool("IsAllowModifiedTime");
					config.isAutoPostingAccounts = cursor.getBool("IsAutoPostingAccounts");
					config.isDeleteFinal = cursor.getBool("IsDeleteFinal");
					config.isNotChangeAccount = cursor.getBool("IsNotChangeAccount");
					config.defCostGuid = cursor.getGuid("DefCostGUID");
					config.defAccGuid = cursor.getGuid("DefAccGUID");
					config.defAccFaceGuid = cursor.getGuid("DefAccFaceGUID");
					config.type = cursor.getInt("Type");
					config.isShowUserOnlyBonds = cursor.getBool("IsShowUserOnlyBonds");
					config.color1 = AppContext.toColorHex(cursor.getColor("Color1"));
					config.color2 = AppContext.toColorHex(cursor.getColor("Color2"));
				} else {
					errorSettingClose();
					return;
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			// Final delete survives only when the settings allow it, whatever the pattern says.
			if (!AppSettings.isDeleteFinalAllowed())
				config.isDeleteFinal = false;

			long countChild = 0;
			// hasChildAccounts becomes true when the default face account has at least one child
			// row in the local Accounts table.
			if (!config.defAccFaceGuid.equals("00000000-0000-0000-0000-000000000000")) {
				countChild = AppContext.getLocalDb().getCount("Accounts",
						"ParentGuid = '" + config.defAccFaceGuid + "'");
				if (countChild > 0)
					hasChildAccounts = true;
			}
			// Without a default VAT account, all three VAT options are disabled together.
			if (config.defVatAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
				config.isFieldVatValue = false;
				config.isFieldVatRate = false;
				config.isCalVat = false;
			}
			// Currency and tie fields are forced off whenever currency support is disabled in the
			// settings.
			if (!AppSettings.isCurrencyEnabled) {
				config.isFieldCurrency = false;
				config.isFieldTie = false;
			}
			if (!AppSettings.isCostCenterEnabled())
				config.isCostCenter = false;

			titleText = config.title;
			startSetting();

			// The merge button gets a short click that lists the linked PosBonds and a long click
			// that asks whether to cancel the merge, but only when isNewRecord is false at this
			// point.
			if (!isNewRecord) {
				ArbDbButton mergeButton = (ArbDbButton) findViewById(R.id.butIntegratedBonds);
				mergeButton.setOnClickListener(new MergeClickListener());
				mergeButton.setOnLongClickListener(new CancelMergerListener());
				mergeButton.setIcon(R.drawable.but_merger);
			}

			// isDeleteFinal is copied after the settings check above, so it holds the final config
			// value.
			isDeleteFinal = config.isDeleteFinal;

			refreshView();

			gravityLayoutView(R.id.layoutTitleMain);
			gravityLayoutView(R.id.layoutTitleItems);

			// With Block access the save layout is hidden.
			if (getAccessMode() == AccessMode.Block)
				findViewById(R.id.layoutSave).setVisibility(View.GONE);

			ImageView menuImage = (ImageView) findViewById(R.id.imageMenu);
			menuImage.setImageResource(R.drawable.arb_db_menu);
			menuImage.setOnClickListener(new MenuClickListener());

			// Entry details are hidden when the setting asks for it, when the user has neither
			// access nor edit rights on the pattern, or in app mode 10. setupEntryDetails runs in
			// every case.
			if (AppSettings.isHideEntryDetails
					|| ((!AppConfig.hasPatternAccess(patternGuid)) && (!AppConfig
							.hasPatternEdit(patternGuid)))
					|| AppConfig.appMode == 10)
				findViewById(R.id.layout_entry_details_items).setVisibility(
						View.GONE);
			setupEntryDetails();
		} catch (Exception e) {
			// Any failure during setup is logged under Acc211 and closes the screen through
			// errorSettingClose.
			ArbGlobal.addError("Acc211", e);
			errorSettingClose();
		}
	}

	@Override
	public final void startSetting() {
		tableName = "Bonds";
		// filterSql covers every bond of the pattern. listSql also drops recycle-bin rows and, for
		// non-admins on patterns that show only the user's own bonds, keeps rows whose EditorGUID
		// is the current user.
		filterSql = " (BondsPatternsGUID = '" + quoteText(patternGuid) + "') ";
		listSql = " (BondsPatternsGUID = '" + quoteText(patternGuid)
				+ "') and (IsRecycleBin = 0) ";

		if (config.isShowUserOnlyBonds && !AppConfig.isAdmin)
			listSql += " and (EditorGUID = '" + AppContext.userGuid + "') ";

		// isNewRecord is cleared before the pattern items load and before the base setup runs.
		isNewRecord = false;

		loadPatternItems(patternGuid, true, false);

		super.startSetting();
	}

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, and returns null
	 * unchanged.
	 */
	private static String quoteText(String value) {
		if (value == null)
			return null;
		return value.replace("'", "''");
	}

	@Override
	public final void resetSelection() {
		super.resetSelection();
		
		// Number -1 clears originGuid and hides the origin layout.
		setOriginEntry(-1, "00000000-0000-0000-0000-000000000000");
		setRecordGuid("00000000-0000-0000-0000-000000000000");
	}

	@Override
	public void clickOrigin(View view) {
		try {
			// Nothing opens when the origin GUID is all zeros or the entry_bonds feature is off.
			if (originGuid.equals("00000000-0000-0000-0000-000000000000"))
				return;
			if (!AppConfig.isFeatureEnabled("entry_bonds"))
				return;
			Intent intent = new Intent(this, EntryBonds.class);
			intent.putExtra("GUID", this.originGuid);
			startActivity(intent);
		} catch (Exception e) {
			ArbGlobal.addError("Acc529", e);
		}
	}

	@Override
	public final void clearOrigin() throws Exception {
		super.clearOrigin();
		// Number 0 hides the origin layout, because only positive numbers show it.
		setOriginEntry(0, "00000000-0000-0000-0000-000000000000");
	}

	public final void setOriginEntry(int number, String guid) {
		try {
			originGuid = guid;
			// For example, number 12 with the feature on shows the entry_bonds label followed by
			// ": 12".
			if (number > 0)
				if (AppConfig.isFeatureEnabled("entry_bonds")) {
					findViewById(R.id.layoutOrigin).setVisibility(
							View.VISIBLE);
					String text = getLang(R.string.entry_bonds) + ": "
							+ Integer.toString(number);
					originText.setText(text);
					originText.setVisibility(View.VISIBLE);
				} else
					findViewById(R.id.layoutOrigin).setVisibility(
							View.GONE);
			else
				findViewById(R.id.layoutOrigin).setVisibility(View.GONE);
		} catch (Exception e) {
			ArbGlobal.addError("Acc475", e);
		}
	}

	public final class CancelMergerListener implements View.OnLongClickListener {
		@Override
		public final boolean onLongClick(View v) {
			try {
				// The dialog cannot be cancelled by tapping outside it. OK confirms the
				// cancellation, the neutral button dismisses, and the negative button labelled
				// print runs NegativeActionListener.
				AlertDialog.Builder builder = new AlertDialog.Builder(Bonds.this);
				builder.setMessage(getLang(R.string.meg_want_cancel_merger_bond));
				builder.setCancelable(false);
				builder.setPositiveButton(getLang(R.string.acc_ok),
						new CancelMergerConfirmListener(Bonds.this));
				builder.setNeutralButton(getLang(R.string.acc_cancel),
						new DismissListener());
				builder.setNegativeButton(getLang(R.string.print),
						new NegativeActionListener(Bonds.this));
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e) {
				ArbGlobal.addError("Acc1160", e);
			}
			// Returning true marks the long click as consumed.
			return true;
		}
	}

	public final class MergeClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			try {
				// Number is repeated as Code and Hold, and DateTime is aliased as Name, so the
				// rows fit the columns the list loader reads. Only PosBonds sharing this bond's
				// exportGuid are listed.
				String sql = " select GUID, Number, Number as Code, Number as Hold, DateTime as Name, Notes as Notes from PosBonds ";
				sql += " where ExportGUID = '" + exportGuid + "'";
				SqlListPage listPage = new SqlListPage(Bonds.this);
				RecordListLoader loader = new RecordListLoader(8);
				loader.load(null, listPage.listView, AppContext.getDb(), sql, true, "", "Name", -1,
						AppSettings.pageSize);
				listPage.show(loader, true);
				// A row chosen in the list is handled by MergeSelectListener, which receives this
				// activity and the list page.
				loader.onSelect = new MergeSelectListener(Bonds.this, listPage);
			} catch (Exception e) {
				ArbGlobal.addError("Acc136", e);
			}
		}
	}

	public final class MenuClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View ownerView) {
			try {
				// Every click builds a new BondMenu anchored on the tapped view.
				new BondMenu().show(Bonds.this, ownerView);
			} catch (Exception e) {
				ArbGlobal.addError("Acc955", e);
			}
		}
	}
}
