/*
 * Edits journal entries in table EntryBonds, in two modes picked by the "type" intent extra: 1 for
 * opening entries, anything else for regular ones, which shape the SQL filters and default notes.
 * onCreate picks the layout, reads the mode, then runs startSetting and startChangeCard. Each
 * record load goes through getRecord, which looks for a bill, then a voucher, then POS vouchers
 * linked to the entry, and keeps the first match in the origin fields. Those fields drive
 * clickOrigin, and setTypeOrigin locks the form whenever an origin exists. postBond marks the
 * current entry posted on a worker thread and reloads it.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.taldavik.acclib.PosBillsAdapter;
import com.dalvevex.arbdatabase.ArbDbAdapter;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSearchTable;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;

public class EntryBonds extends BondsGeneral {

	/**
	 * Origin links filled by getRecord. Each branch that finds an origin sets one of billGUID,
	 * bondGUID and posGUID to the linked GUID and the other two to the zero GUID. clickOrigin
	 * tests them in bill, voucher, POS order, so it opens just that one.
	 */
	private String billGUID = "00000000-0000-0000-0000-000000000000";
	private String bondGUID = "00000000-0000-0000-0000-000000000000";
	private String posGUID = "00000000-0000-0000-0000-000000000000";
	/**
	 * Pattern of the linked bill or voucher; clickOrigin checks it with User.isView and passes it
	 * to the opened screen.
	 */
	private String patternsGUID = "00000000-0000-0000-0000-000000000000";
	/**
	 * BondsPatterns.Type of the linked voucher, set only in the voucher branch of getRecord;
	 * clickOrigin uses it to pick the screen.
	 */
	private int voucherType;
	//---------------------------------------- reloadDetails -------
	@Override
	public void reloadDetails(boolean isUserClick) {
		super.reloadDetails(isUserClick);
	}
	//---------------------------------------- onCreate ------------
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			// Same screen, two layouts chosen by current orientation.
			if (getOrientation() == ArbDbStyleActivity.OrientationScreen.LANDSCAPE)
				setContentView(R.layout.bonds_landscape);
			else
				setContentView(R.layout.bonds_portrait);

			// When final deletion is off in Setting, the pattern flag is forced off before being
			// copied to isDeleteFinal, so deleteRow skips its direct delete of EntryBondsItems
			// rows.
			if (Setting.isActiveDeleteFinal()==false)
				bondsPatterns.isDeleteFinal = false;

			isDeleteFinal = bondsPatterns.isDeleteFinal;

			Intent myIntent = getIntent();
			Bundle extras = myIntent.getExtras();
			// Extras are read without a null check; an intent with no extras throws here, the
			// catch below logs Acc224, and the rest of setup is skipped. Value 1 selects
			// opening-entry mode for startSetting, clearRow and addRowItems.
			typeEntryBonds1 = extras.getInt("type");

			if (typeEntryBonds1 == 1)
				titleText = getLang(R.string.open_entry_bond);
			else
				titleText = getLang(R.string.entry_bonds);

			// Cost-center columns follow the global setting.
			bondsPatterns.isCostCenter = Setting.isPartCost();

			// startSetting must run after the mode and pattern flags are set, since it builds the
			// where clauses from the mode and hands the flags on to the parent setup.
			startSetting();
			startChangeCard();

			gravityLayoutView(R.id.layoutTitleMain);
			gravityLayoutView(R.id.layoutTitleItems);

			//----- Menu
			ImageView imageMenu = (ImageView)findViewById(R.id.imageMenu);

			// Tapping the menu icon opens AppMenuEntryBonds through menu_click.
			imageMenu.setImageResource(R.drawable.arb_db_menu);
			imageMenu.setOnClickListener(new menu_click());

		} catch (Exception e) {
			Global.addError("Acc224", e);
		}
	}
	//---------------------------------------- setting -------------
	@Override
	public void startSetting() {
		tableName = "EntryBonds";
		isEntryBonds = true;
		isReloadBalance = true;

		// Splits opening entries (IsEntryStart = 1) from regular ones. whereNumberField leaves out
		// the IsRecycleBin test that whereField adds.
		if (typeEntryBonds1 == 1) {
			whereNumberField = " (IsEntryStart = 1) ";
			whereField = " (IsEntryStart = 1) and (IsRecycleBin = 0) ";
		} else {
			whereNumberField = " (IsEntryStart = 0) ";
			whereField = " (IsEntryStart = 0) and (IsRecycleBin = 0) ";
		}

		openPower("entry_bonds", true, false);

		// With currency enabled, the currency, rate and equivalent columns are switched on
		// together.
		if (Setting.isPartCurrency()) {
			bondsPatterns.isFieldCurrency = true;
			bondsPatterns.isFieldTie = true;
			bondsPatterns.isFieldEquivalent = true;
		}

		// The parent setup runs last so it sees the table name, filters and flags set above.
		super.startSetting();
	}
	//---------------------------------------- clearRow ------------
	@Override public void clearRow () {

		super.clearRow();
		// A blank row has no origin, so the form is unlocked; in opening-entry mode the notes
		// default to the opening-entry caption.
		setTypeOrigin(false);

		if (typeEntryBonds1 == 1)
			editNotes.setText(getLang(R.string.open_entry_bond));
	}
	//---------------------------------------- setTypeOrigin -------
	public void setTypeOrigin(final boolean isOrigin) {

		// Posted to the UI thread because getRecord, which calls this, also runs on postBond's
		// worker thread.
		runOnUiThread(new Runnable() {
			public void run() {
				try {

					// With an origin: save disabled, origin panel shown, every control set to
					// PowerTemp.Block. Without one, the reverse. stateButton then refreshes the
					// buttons from that state.
					if (isOrigin == true) {
						findViewById(R.id.butSave).setEnabled(false);
						findViewById(R.id.layoutOrigin).setVisibility(
							View.VISIBLE);

						setAllTemp (ArbDbClass.PowerTemp.Block);

					} else {
						findViewById(R.id.butSave).setEnabled(true);
						findViewById(R.id.layoutOrigin).setVisibility(
							View.GONE);

						setAllTemp (ArbDbClass.PowerTemp.None);
					}
					stateButton();

				} catch (Exception e) {
					Global.addError("Acc569", e);
				}
			}
		});
	}
	//---------------------------------------- getRecord -----------
	@Override public void getRecord(final String guid) {

		// The parent loads the record first. For the zero GUID, meaning no record, the form is
		// just unlocked.
		super.getRecord(guid);

		if(guid.equals("00000000-0000-0000-0000-000000000000")) {

			setTypeOrigin(false);
			return;
		}

		try {
			runOnUiThread(new Runnable() {
				public void run() {
					try {

						// Removes any long-click left from an earlier POS-origin record; only the
						// POS branch below sets it again.
						butOrigin.setOnLongClickListener(null);

					} catch (Exception e) {
						Global.addError("Acc569", e);
					}
				}
			});

			ArbDbCursor cursor = null;
			ArbDbCursor cursor2 = null;

			String sql = "";

			cursor = null;

			try {

				// First lookup: a bill whose EntryGUID is this entry. A match fills billGUID and
				// patternsGUID, captions the button "pattern name: number" and returns, so the
				// voucher and POS lookups never run.
				sql = "select Bills.GUID, Bills.Number, BillsPatternsGUID, "
					+ "BillsPatterns." + Global.getFieldName() + " as Name "

					+ "from Bills "

					+ " inner join BillsPatterns on "
					+ "BillsPatterns.Guid = BillsPatternsGUID "

					+ "where EntryGUID = '" + guid + "' ";

				cursor = Global.con().rawQuery(sql);
				cursor.moveToFirst();

				if (!cursor.isAfterLast()) {

					setTypeOrigin(true);
					billGUID = cursor.getGuid("GUID");
					bondGUID = "00000000-0000-0000-0000-000000000000";
					posGUID = "00000000-0000-0000-0000-000000000000";
					patternsGUID = cursor.getGuid ("BillsPatternsGUID");
					final String origin = cursor.getStr("Name")
						+ ": " + cursor.getStr("Number");

					runOnUiThread(new Runnable() {
						public void run() {
							try {

								Button button = (Button) findViewById(
									R.id.butOrigin);

								button.setText(origin);

							} catch (Exception e) {
								Global.addError("Acc569", e);
							}
						}
					});


					return;
				}

			} finally {
				// The finally runs even on the return above, so the cursor is closed on every
				// path.
				if (cursor != null)
					cursor.close();
			}

			try {

				// Second lookup: a voucher that produced this entry. Its pattern Type is kept so
				// clickOrigin can choose the form.
				sql = "select Bonds.GUID, BondsPatterns.Type, Bonds.Number, "
					+ "BondsPatterns." + Global.getFieldName()

					+ " as Name, BondsPatternsGUID "
					+ "from Bonds "

					+ " inner join BondsPatterns on "
					+ "BondsPatterns.Guid = BondsPatternsGUID "

					+ "where EntryGUID = '" + guid + "' ";

				cursor2 = Global.con().rawQuery(sql);
				cursor2.moveToFirst();

				if (!cursor2.isAfterLast()) {

					setTypeOrigin(true);
					billGUID = "00000000-0000-0000-0000-000000000000";
					this.bondGUID = cursor2.getGuid("GUID");
					this.posGUID = "00000000-0000-0000-0000-000000000000";
					this.voucherType = cursor2.getInt("Type");
					this.patternsGUID = cursor2.getGuid ("BondsPatternsGUID");
					final String origin = cursor2.getStr("Name")
						+ ": " + cursor2.getStr("Number");

					runOnUiThread(new Runnable() {
						public void run() {
							try {

								Button button = (Button)findViewById(R.id.butOrigin);
								button.setText(origin);

							} catch (Exception e) {
								Global.addError("Acc569", e);
							}
						}
					});

					return;
				}

			} finally {
				if (cursor2 != null)
					cursor2.close();
				cursor2 = null;
			}

			try {

				// Last lookup: POS vouchers exported into this entry, counted by ExportGUID. A
				// count of 3 sets posGUID to this entry's GUID, captions the button with the POS
				// label then ":3", and enables the long click that offers to undo the merge.
				sql = "select count(*) as Num from PosBonds where "
					+ "ExportGUID = '" + guid + "' ";

				cursor = Global.con().rawQuery(sql);

				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {

					final int num = cursor.getInt ("Num");
					if (num != 0) {

						setTypeOrigin(true);
						billGUID = "00000000-0000-0000-0000-000000000000";
						bondGUID = "00000000-0000-0000-0000-000000000000";
						this.posGUID = guid;

						runOnUiThread(new Runnable() {
							public void run() {
								try {

									Button button = (Button)findViewById(R.id.butOrigin);
									button.setOnLongClickListener(new integrate_long_clicker());

									button.setText(getLang(R.string.pos)
										+ ":" + Integer.toString(num) );

								} catch (Exception e) {
									Global.addError("Acc569", e);
								}
							}
						});

						return;
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}

			// No bill, voucher or POS link was found, so the form stays editable.
			setTypeOrigin(false);
			return;

		} catch (Exception e) {
			Global.addError("Acc569", e);
			return;
		}
	}
	//---------------------------------------- integrate_long_clicker
	public class integrate_long_clicker implements View.OnLongClickListener {
		public boolean onLongClick(View view) {

			restartIntegrate();
			// Returning true consumes the long click, so no ordinary click follows it.
			return true;
		}
	}
	//---------------------------------------- restartIntegrate ----
	public void restartIntegrate () {
		try {

			// Not cancelable, so the back key cannot close it; one of the three buttons must be
			// chosen.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getLang(R.string.meg_want_cancel_merger));
			dialog.setCancelable(false);

			dialog.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						// OK detaches every PosBonds row exported into the current entry (IsExport
						// 0, ExportGUID zero GUID). deleteRow then removes this entry and newRow
						// opens a blank one.
						final String sql = "update PosBonds "
							+ "set IsExport = 0, "

							+ "ExportGUID = '00000000-0000-0000-0000-000000000000' "
							+ " where ExportGUID = '" + currentGuid + "'";

						Global.con().execute(sql);

						deleteRow();
						newRow();

					} catch (Exception e) {
						Global.addError("Acc901", e);
					}
				}
			});

			dialog.setNeutralButton(getLang(R.string.acc_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});

			// The negative slot is used for printing, through printMigrate with the current user.
			dialog.setNegativeButton(getLang(R.string.print), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {

					printMigrate (false, Global.userGUID, 0, false);
				}
			});

			AlertDialog alert = dialog.create();
			alert.show();

		} catch (Exception e) {
			Global.addError("Acc346", e);
		}
	}
	//---------------------------------------- clickOrigin ---------
	@Override public void clickOrigin (View v) {

		// Viewing a bill or voucher origin needs User.isView on the stored pattern; otherwise a
		// permission message is shown and nothing opens.
		if(billGUID.equals("00000000-0000-0000-0000-000000000000") == false) {

			if(User.isView(patternsGUID) == false) {

				Global.showMes(R.string.mes_you_permission_access);
				return;
			}

			Intent myIntent = new Intent(this, Bills.class);
			myIntent.putExtra("PatternsGUID", patternsGUID);
			myIntent.putExtra("GUID", billGUID);
			startActivity(myIntent);

		} else if(bondGUID.equals("00000000-0000-0000-0000-000000000000") == false) {

			if(User.isView(patternsGUID) == false) {

				Global.showMes(R.string.mes_you_permission_access);
				return;
			}

			// voucher types 0 and 3 open in the smart form, 1 in the full form
			if (voucherType == 0
				|| voucherType == 3) {

				Intent myIntent = new Intent(this, BondsSmart.class);
				myIntent.putExtra("PatternsGUID", patternsGUID);
				myIntent.putExtra("GUID", bondGUID);
				startActivity(myIntent);
			} else if (voucherType == 1) {

				Intent myIntent = new Intent(this, Bonds.class);
				myIntent.putExtra("PatternsGUID", patternsGUID);
				myIntent.putExtra("GUID", bondGUID);
				// Any other voucher type opens nothing.
				startActivity(myIntent);
			}
		} else if(posGUID.equals("00000000-0000-0000-0000-000000000000") == false) {

			// A POS origin covers several vouchers, so a picker list is shown instead of one
			// screen.
			clickIntegratedBilling ();
		}
	}
	//--------------------------------------- clickIntegratedBilling -
	public void clickIntegratedBilling () {

		try {

			// Number is repeated as Code and Hold, and the date is aliased as Name, the column
			// name passed to the adapter below.
			final String sql = " select GUID, Number, Number as Code, "
				+ "Number as Hold, Date as Name "
				+ "from PosBonds "
				+ " where ExportGUID = '" + currentGuid + "'";

			final ArbDbSearchTable searchTable = new ArbDbSearchTable (this);

			final PosBillsAdapter adapter = new PosBillsAdapter();

			adapter.execute(null, searchTable.dialog, Global.con(), sql,
				true, "", "Name", -1,
				Setting.isShowImageCard);
			searchTable.execute(adapter);

			// Picking a row reads that POS voucher's pattern and checks view permission. It then
			// opens the voucher in BondsPos and closes the list; without permission the list stays
			// open.
			adapter.setOnSetRow(new ArbDbAdapter.OnSetRow() {
				@Override
				public void onSetRow(ArbDbClass.DBRow row) {
					try {

						final String guid = row.guid;
						String patternsGUID = Global.con().getValueGuid("PosBonds", "BondsPatternsGUID",
							"GUID = '" + guid + "'");

						if(User.isView(patternsGUID) == false) {

							Global.showMes(R.string.mes_you_permission_access);
							return;
						}

						final Intent intent = new Intent(EntryBonds.this, BondsPos.class);
						intent.putExtra("GUID", guid);
						intent.putExtra("PatternsGUID", patternsGUID);

						startActivity(intent);
						searchTable.close();

					} catch (Exception e) {
						Global.addError("Acc317", e);
					}
				}
			});
		} catch (Exception e) {
			Global.addError("Acc318", e);
		}
	}
	//---------------------------------------- addRowItems ---------
	@Override
	public void addRowItems (boolean getLast){

		// In opening-entry mode the item notes get the opening-entry caption before the parent
		// adds the row.
		if (typeEntryBonds1 == 1)
			editNotesItems.setText(getLang(R.string.open_entry_bond));

		super.addRowItems(getLast);
	}
	//---------------------------------------- deleteRow -----------
	@Override public void deleteRow() throws Exception {

		// With final deletion, the entry's item rows are removed before the parent deletes the
		// header.
		if(bondsPatterns.isDeleteFinal == true) {
			String strSql = "delete from EntryBondsItems "
				+ "where ParentGUID = '" + currentGuid + "'";

			Global.con().execSQL(strSql);
		}

		super.deleteRow();
	}
	//---------------------------------------- getSqlAdapter -------
	@Override
	public String getSqlAdapter(String like) {

		// The parent's result is discarded; this builds its own query.
		super.getSqlAdapter(like);
		String sql = "";

		try {
			String whereItems = getwhereAdapter ();

			String where = "";

			if(like.equals("") == false) {
				// Single quotes are doubled so the term fits inside SQL literals; it's becomes
				// it''s.
				like = like.replace("'", "''");
				where = "((Notes LIKE '%" + like + "%') ";

				// On MSSQL, Number is converted to varchar so it can be compared with the quoted
				// term; other servers compare directly.
				if(Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
					where += " or (CONVERT(varchar, Number) = '" + like + "') ";
				else
					where += " or (Number = '" + like + "') ";

				where += ") ";
			}

			sql = " select ";

			// The row cap is Setting.showMaxSearch, applied as TOP on MSSQL and as LIMIT
			// elsewhere.
			if(Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
				sql = " select  top "
					+ Integer.toString(Setting.showMaxSearch);

			sql += " Number, GUID, '' as Code, Number as Name, "
				+ "Date as Date, "
				+ "Notes as Notes "
				+ "from " + tableName;

			// Example: term 12 with items clause X gives "where ((Notes LIKE '%12%')  or (Number =
			// '12') ) and X". With no term, only X is used.
			if(where.equals("") == false) {
				sql += " where " + where;

				if(whereItems.equals("") == false) {

					sql += " and "+whereItems;
				}
			} else if(whereItems.equals("") == false)
				sql += " where "+whereItems;

			sql += " order by Date DESC, Number DESC";

			if(Global.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL)
				sql += " LIMIT " + Integer.toString(Setting.showMaxSearch);

		} catch (Exception e) {
			Global.addError("Acc259", e);
			Global.addMes(sql);
		}
		return sql;
	}
	//---------------------------------------- postBond ------------
	public void postBond(final View view) {

		try {

			// The update runs on a worker thread; the wait dialog is closed in finally, even after
			// the early connection-failure return.
			showDialogWait(view, R.string.save_please_wait);

			Thread thread = new Thread() {
				public void run() {

					// currentGuid is read once so the update and the reload target the same
					// record.
					String newRow = currentGuid;

					try {

						if(Global.isCheckConnect (EntryBonds.this) == false) {

							closeDialogWait(view);
							Global.showMes(R.string.meg_error_saving);
							return;
						}

						// An unsaved entry (zero GUID) is left untouched.
						if(newRow.equals("00000000-0000-0000-0000-000000000000")
							== false) {

							String strSql =
								" update " + tableName + " set "
									//--------- Values
									+ " IsPosted = ?, "
									//--------- Record Information
									+ " ModifiedDate = ?, "
									+ " UserGUID = ? "
									//--------- WHERE
									+ " where GUID = ? ";

							ArbDbStatement updateStatement =
								Global.con().compileStatement(strSql);

							// Parameters are bound by 1-based position in placeholder order:
							// IsPosted, ModifiedDate, UserGUID, then the WHERE GUID.
							int i = 1;
							//--------- Values
							updateStatement.bindBool(i, true); i++;
							//--------- Record Information
							updateStatement.bindDateTime(i, Global.getDateTimeNow()); i++;
							updateStatement.bindGuid(i, Global.userGUID); i++;
							//--------- WHERE
							updateStatement.bindGuid(i, newRow); i++;

							updateStatement.executeUpdate();

							// Reloads so the form shows the posted state; getRecord sends its UI
							// work through runOnUiThread, so it may be called from this thread.
							getRecord (newRow);

							showMes(R.string.mes_post_successfully);
						}
					} catch (Exception e) {
						Global.addError("Acc419", e);
					} finally {
						closeDialogWait(view);
					}
				}
			};

			thread.start();

		} catch (Exception e) {
			Global.addError("Acc799", e);
		}
	}
	//---------------------------------- class menu_click --------
	public class menu_click implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				AppMenuEntryBonds appMenu = new AppMenuEntryBonds();
				// The menu receives the posted flag as it stands at click time.
				appMenu.isPostedBond = isPostedBond;
				appMenu.execute(EntryBonds.this, v);

			} catch (Exception e) {
				Global.addError("Acc955", e);
			}
		}
	}

}
