package com.taldavik.accapp;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbDatabaseManagement;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbPartActivity;
import com.dalvevex.arbdatabase.ArbDbRepairDatabase;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbSyncOffline;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbSQLClass;

public class MainApp extends MainServer {

	@Override
	public void syncInActivity(final ArbDbStyleActivity activity) {
		super.syncInActivity(activity);
		
		// While offline the user is sent to the main menu to sync; otherwise the sync runs through
		// the shared activity with isStartApp true.
		if (Global.isConOffline1) {
			Global.showMes(R.string.mes_please_sync_from_main_menu);
			return;
		}
		
		Global.act.showSyncOffline(activity, true);
	}

	@Override
	public void setStyle(int id) {
		try {
			Setting.setStyle(id);
			reloadStyle();
		} catch (Exception e) {
			Global.addError("Acc246", e);
		}
	}

	@Override
	public void showMenu(View view) {
		try {
			permissionREAD_PHONE_STATE();
			final AppMenu menu = new AppMenu();
			menu.execute(this, view);
		} catch (Exception e) {
			Global.addError("Acc246", e);
		}
	}
	
	@Override
	public void showSetting() {
		super.showSetting();
		// In Waiter1, Delivery and Catalogue modes, settings open only if this host's IsSetting
		// flag allows it; a missing value counts as allowed. Other modes always open settings.
		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1 ||
				TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue) {
			boolean permision = Global.conSync().getValueBool("Hosts", "IsSetting", "GUID = '" + Global.hostGUID + "'", true);
			if (permision) {
				showActivityReconnect(SettingMain.class);
			} else
				Global.showMes(R.string.mes_you_permission_access);
		} else 
			showActivityReconnect(SettingMain.class);
	}

	public void showSettingPOS() {
		showActivityReconnect(SettingPOS.class);
	}

	public void showRecycleBalancesID(boolean recycleBalancesID) {
		showActivityReconnect(RecyclingDatabase.class, getParameterBool("isRebuild", recycleBalancesID));
	}

	public void showRepairDatabase(final ArbDbStyleActivity activity) {
	    // Falls back to this activity when none is given. The dialog is closed in finally, so it
	    // goes away even if the repair throws.
	    final ProgressDialog dialogWait = ProgressDialog.show((activity == null ? this : activity), "", getLang(R.string.loading_please_wait), true);
		new Thread() { public void run() { 
            try { 
        		// Short delay before the repair starts, likely so the wait dialog can appear
        		// first.
        		sleep(1000);
				new ArbDbRepairDatabase().execute(false);
                
            } catch (Exception e) {
    			Global.addError("Acc624", e);
			} finally { 
                dialogWait.cancel(); 
            } 
        } }.start();
	}

	public void showBackup() {
		try {
			if (Global.isApplication1())
				showActivityReconnect(Sync.class);
		} catch (Exception e) {
			Global.addError("Acc247", e);
		}
	}
	
	public void showSync(boolean isStartApp) {
		try {
			showSyncOffline(this, isStartApp);
		} catch (Exception e) {
			Global.addError("Acc247", e);
		}	
	}

	public boolean showSyncOffline(final ArbDbStyleActivity activity, final boolean isStartApp) {
		try {
			// Without a master connection nothing can sync; at startup this fails silently,
			// otherwise the user is told to restart.
			if (Global.conAppMaster() == null) {
				if (!isStartApp)
					Global.showMes(R.string.mes_must_restart_program);
				return false;
			}
			Global.addMes("showSyncOffline:00");
			if (isStartApp)
				Global.addMes("showSyncOffline:isStartApp");
			if (Global.isConOffline1)
				Global.addMes("showSyncOffline:isConOffline1");
			// A manual sync (isStartApp false) clears the offline flag, so only the startup path
			// is skipped while offline.
			if (!isStartApp && Global.isConOffline1) {
				Global.isConOffline1 = false;
			}
			// Order of checks: offline first, then a startup with sync-at-startup off, then a
			// SQLite2 main connection; each returns false without syncing.
			if (Global.isConOffline1) {
				Global.addMes("showSyncOffline:01");
				return false;
			} else if (isStartApp && !Setting.isSyncStartup2) {
				Global.addMes("showSyncOffline:02");
				return false;
			} else if (Global.getTypeMain() == ArbSQLClass.TypeSQL.SQLite2) {
				Global.addMes("showSyncOffline:02");
				return false;
			} else {
				Global.addMes("showSyncOffline:03");
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Global.addMes("showSyncOffline:04");
							ArbDbSyncOffline offline = new ArbDbSyncOffline();
							offline.executeSync(activity, ArbDbSetting.isSyncFast, isStartApp);
						} catch (Exception e) {
							Global.addError("Acc247", e);
						}
					}
				});
				return true;
			}
		} catch (Exception e) {
			Global.addError("Acc247", e);
			return false;
		}
	}

	@Override
	public void setDemo() {
		super.setDemo();
		try {
			findViewById(R.id.layoutRegisterNow).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.imageRegisterNow)).setOnClickListener(new active_click());
			((ImageView)findViewById(R.id.imageRegisterDatabase)).setOnClickListener(new database_click());
			permissionREAD_PHONE_STATE();
		} catch (Exception e) {
			Global.addError("Acc248", e);
		}
	}

	public class active_click implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				openActive1();
			} catch (Exception e) {
				Global.addError("Acc528", e);
			}
		}
		
	}

	public class database_click implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				// The current database is closed before database management starts, so no open
				// connection holds the old file.
				Global.act.closeDB();
				Global.act.databaseManagement = new ArbDbDatabaseManagement();
				Global.act.databaseManagement.execute(true, "");
				findViewById(R.id.layoutRegisterNow).setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				Global.addError("Acc528", e);
			}
		}
		
	}
	
	@Override
	public void startDemoDB(final ArbDbPartActivity activity) {
	    final ProgressDialog dialog = ProgressDialog.show(activity, "", getLang(R.string.meg_create_please_wait), true);
		new Thread() { public void run() { 
            try { 
            	startDemoDB2();
            } catch (Exception e) {
    			Global.addError("Acc528", e);
			} finally { 
                dialog.cancel(); 
            } 
        } }.start();
	}
	
	/**
	 * Rebuilds the demo data from spreadsheets under Const.defPath(), clearing each table before
	 * import. The demo flag is set only if every step succeeds; any exception skips it and is only
	 * logged.
	 */
	public void startDemoDB2() {
		try {
			Excel excel = new Excel(Global.con(), Const.defPath(), true);
			excel.isClearSatabaseBeforeSyncing = true;
			excel.importTable(true, "Accounts");
			excel.importTable(true, "Customers");
			excel.importTable(true, "Hosts");
			excel.importTable(true, "Tables");
			excel.importTable(true, "Showrooms");
			excel.importTable(true, "Printers");
			excel.importTable(true, "Parts");
			excel.importTable(true, "Groups");
			excel.importTable(true, "Taxes");
			excel.importTable(true, "Materials");
			excel.importTable(true, "Stores");
			excel.importTable(true, "Notes");
			excel.importTable(true, "Gallery");

			changeLanguageTable1Demo();
			
			// Outside restaurant POS, two fixed groups are hidden from view.
			if (!Setting.isPosRestaurant()) {
				String qry = "update Groups set IsView = 0 where GUID = '2456B9CA-B5CF-4787-BB41-4673B6652E78' or GUID = 'F26CA28A-7B3D-4D95-86B4-858FB903B692'";
				Global.con().execSQL(qry);
			}
			
			Setting.setDemoDB(true);
		} catch (Exception e) {
			Global.addError("Acc077", e);
		}
	}

	@Override
	public void startAccountDef(boolean isDemo) {
		super.startAccountDef(isDemo);
		changeLanguageTable1All(false, true);
	}
		
	/**
	 * Box balance is debit minus credit over posted entries that are not in the recycle bin.
	 * Parent accounts are expanded through getParentAcccount. Returns 0 when no box account is set
	 * (all-zero GUID), when there are no rows (a null sum reads as 0) or on error.
	 */
	public double getBalanceBox() {
		if (Setting.accBox.equals("00000000-0000-0000-0000-000000000000"))
			return 0.00d;
		try {
			String qry = " select sum(EntryBondsItems.Debit-EntryBondsItems.Credit) as Total from EntryBonds " +
		    		" inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " + 
		    		" where EntryBondsItems.AccountGUID in (" + Global.getParentAcccount(Setting.accBox) + ") ";
			qry = qry + " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
			// A user tied to a cost centre sees only items on that centre or its direct children.
			if (!User.customize.costGUID.equals("00000000-0000-0000-0000-000000000000")) {
				qry = qry + " and (EntryBondsItems.CostGUID = '" + User.customize.costGUID + "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + User.customize.costGUID + "'))";
			}
			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(qry);
				cursor.moveToFirst();
				// Returns the first row only; the query is an aggregate, so it yields one row at
				// most.
				while (!cursor.isAfterLast()) {
					return cursor.getDouble("Total");
				}
			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			Global.addError("Acc862", e);
		}
		return 0d;
	}

	/**
	 * Same rules as getBalanceBox, for the bank account; errors go through addErrorCheck instead.
	 */
	public double getBalanceBank() {
		if (Setting.accBank.equals("00000000-0000-0000-0000-000000000000"))
			return 0.00d;
		try {
			String qry = " select sum(EntryBondsItems.Debit-EntryBondsItems.Credit) as Total from EntryBonds " +
		    		" inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " + 
		    		" where EntryBondsItems.AccountGUID in (" + Global.getParentAcccount(Setting.accBank) + ") ";
			qry = qry + " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
			if (!User.customize.costGUID.equals("00000000-0000-0000-0000-000000000000")) {
				qry = qry + " and (EntryBondsItems.CostGUID = '" + User.customize.costGUID + "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + User.customize.costGUID + "'))";
			}
			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(qry);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					return cursor.getDouble("Total");
				}
			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			Global.addErrorCheck("Acc871", e, "");
		}
		return 0d;
	}

	/**
	 * Same rules as getBalanceBox, for the expenses account.
	 */
	public double getBalanceExpenses() {
		if (Setting.accExpenses.equals("00000000-0000-0000-0000-000000000000"))
			return 0.00d;
		try {
			String qry = " select sum(EntryBondsItems.Debit-EntryBondsItems.Credit) as Total from EntryBonds " +
		    		" inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " + 
		    		" where EntryBondsItems.AccountGUID in (" + Global.getParentAcccount(Setting.accExpenses) + ") ";
			qry = qry + " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
			if (!User.customize.costGUID.equals("00000000-0000-0000-0000-000000000000")) {
				qry = qry + " and (EntryBondsItems.CostGUID = '" + User.customize.costGUID + "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + User.customize.costGUID + "'))";
			}
			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(qry);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					return cursor.getDouble("Total");
				}
			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			Global.addError("Acc668", e);
		}
		return 0d;
	}
	
	/**
	 * Revenue is credit minus debit, so income shows as a positive balance; e.g. credit 500 and
	 * debit 120 give 380.
	 */
	public double getBalanceRevenue() {
		if (Setting.accRevenue.equals("00000000-0000-0000-0000-000000000000"))
			return 0.00d;
		try {
			String qry = " select sum(EntryBondsItems.Credit-EntryBondsItems.Debit) as Total from EntryBonds " +
		    		" inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " + 
		    		" where EntryBondsItems.AccountGUID in (" + Global.getParentAcccount(Setting.accRevenue) + ") ";
			qry = qry + " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
			if (!User.customize.costGUID.equals("00000000-0000-0000-0000-000000000000")) {
				qry = qry + " and (EntryBondsItems.CostGUID = '" + User.customize.costGUID + "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + User.customize.costGUID + "'))";
			}
			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(qry);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					return cursor.getDouble("Total");
				}
			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			Global.addError("Acc668", e);
		}
		return 0d;
	}

	/**
	 * Sales total for this user's bills with StateBill 2 that are not yet exported. The column
	 * name gets the merge-type suffix from Global.getTypeMerge().
	 */
	private double getBalancePOS() {
		try {
			String qry = " select sum(TotalNet" + Global.getTypeMerge() + ") as Total from Pos " +
		    		" inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID " + 
		    		" where (StateBill = " + Integer.toString(2) + ") and (IsExport = 0) and (Pos.UserGUID = '" + Global.userGUID + "') ";
			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(qry);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					return cursor.getDouble("Total");
				}
			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			Global.addError("Acc665", e);
		}
		return 0d;
	}

	/**
	 * Net debit minus credit of this user's POS bonds that are not exported and not in the recycle
	 * bin.
	 */
	public double getBalanceBondsPOS() {
		try {
			String qry = " select sum(Debit-Credit) as Total from PosBonds " + 
		    		" where (IsExport = 0) and (PosBonds.IsRecycleBin = 0) and (UserGUID = '" + Global.userGUID + "') ";
			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(qry);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					return cursor.getDouble("Total");
				}
			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			Global.addError("Acc654", e);
		}
		return 0d;
	}

	@Override
	public void setUser(String userName, ArbDbClass.CustomizeUsers customize, String status, boolean localAdmin) {
		try {
			// Captured before User.reload and super.setUser, which may change Setting.styleIndex;
			// reloadStyleInforce needs the value from before login.
			int indexHold = Setting.styleIndex;
			User.reload(localAdmin, userName, customize);
			
			super.setUser(userName, customize, status, localAdmin);
			Setting.reloadSettingUser();
			reloadLang();
			setStatusMain(status);
			startPart();
			// Posted to the UI thread because setUser may run on a worker thread and reloadStyle
			// touches views.
			runOnUiThread(new Runnable() {


				@Override
				public void run() {
					reloadStyleInforce(indexHold);
				}
			} );
			
			permissionBLUETOOTH();
			permissionFullWifi();
			
			showProgramAfterLogin();
		} catch (Exception e) {
			Global.addError("Acc250", e);
		}
	}

	/**
	 * Reapplies the current style by passing through style 0, then restores both fields;
	 * styleIndexOld always ends at 0 and styleIndex at the value it had on entry.
	 */
	private void reloadStyleInforce(int indexHold) {
		try {
			int index = Setting.styleIndex;
			Setting.styleIndexOld = indexHold;
			Setting.styleIndex = 0;
			reloadStyle();
			
			Setting.styleIndexOld = 0;
			Setting.styleIndex = index;
			reloadStyle();
		} catch (Exception e) {
			Global.addError("Acc250", e);
		}
	}

	@Override
	public void reloadBalance(final String info) {
		super.reloadBalance(info);
		try {
			// The balance views may only be touched on the main thread, so calls from other
			// threads are reposted to it.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadBalance2(info);
					}
				});
			} else
			reloadBalance2(info);
		} catch (Exception e) {
			Global.addError("Acc250", e);
		}
	}
	
	private void restartBalance() {
		findViewById(R.id.textBalanceAcc).setVisibility(View.GONE);
		findViewById(R.id.textBalanceBank).setVisibility(View.GONE);
		findViewById(R.id.textBalanceExpenses).setVisibility(View.GONE);
		findViewById(R.id.textBalanceRevenue).setVisibility(View.GONE);
		findViewById(R.id.textBalancePOS).setVisibility(View.GONE);
		findViewById(R.id.textBalancePosBonds).setVisibility(View.GONE);
	}

	/**
	 * Runs the queries on a background thread and posts each result to the UI. A zero balance
	 * hides its label. When quick balances are off, every label is hidden and nothing is queried.
	 */
	private void reloadBalance2(String info) {		
		Global.addMes("reloadBalance:" + info );
		try {
			if (!Setting.isShowBalancesQuick()) {
				restartBalance();
				return;
			}
			
			new Thread() { public void run() { try { 
				if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
						TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
					
				    double balance = getBalanceBox();
					final String nameAcc = Global.conSync().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accBox + "'", "");
				    runOnUiThread(new Runnable() {
						public void run() {
							 try { 
	                 			TextView textAcc = ((TextView)findViewById(R.id.textBalanceAcc));
	                 			textAcc.setText(nameAcc + ": " + ArbDbFormat.price(balance));
	                 			// Compared exactly with 0; a sum that is not exactly zero, even a
	                 			// tiny one, keeps the label visible.
	                 			if (balance == 0)
	                 				textAcc.setVisibility(View.GONE);
	                 			else
	                 				textAcc.setVisibility(View.VISIBLE);
	                 		} catch (Exception e) {
	                 			Global.addError("Acc683", e);
	                 		} 		
						}
					} );
				}

				if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
						TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
					
				    double balance = getBalanceBank();
					final String nameAcc = Global.conSync().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accBank + "'", "");
				    runOnUiThread(new Runnable() {
						public void run() {	
							 try { 
	                 			TextView textAcc = ((TextView)findViewById(R.id.textBalanceBank));
	                 			textAcc.setText(nameAcc + ": " + ArbDbFormat.price(balance));
	                 			if (balance == 0)
	                 				textAcc.setVisibility(View.GONE);
	                 			else
	                 				textAcc.setVisibility(View.VISIBLE);
	                 		} catch (Exception e) {
	                 			Global.addError("Acc683", e);
	                 		} 		
						}
					} );				}
				
				if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
						TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
					
				    double balance = getBalanceExpenses();
					final String nameAcc = Global.conSync().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accExpenses + "'", "");				    
				    runOnUiThread(new Runnable() {
						public void run() {
							 try { 
	                 			TextView textAcc = ((TextView)findViewById(R.id.textBalanceExpenses));
	                 			textAcc.setText(nameAcc + ": " + ArbDbFormat.price(balance));
	                 			if (balance == 0)
	                 				textAcc.setVisibility(View.GONE);
	                 			else
	                 				textAcc.setVisibility(View.VISIBLE);
	                 		} catch (Exception e) {
	                 			Global.addError("Acc683", e);
	                 		} 		
						}
					} );				
				}		
				
				if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
						TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
					
				    double balance = getBalanceRevenue();
					final String nameAcc = Global.conSync().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accRevenue + "'", "");				    
				    runOnUiThread(new Runnable() {
						public void run() {
							 try { 
	                 			TextView textAcc = ((TextView)findViewById(R.id.textBalanceRevenue));
	                 			textAcc.setText(nameAcc + ": " + ArbDbFormat.price(balance));
	                 			if (balance == 0)
	                 				textAcc.setVisibility(View.GONE);
	                 			else
	                 				textAcc.setVisibility(View.VISIBLE);
	                 		} catch (Exception e) {
	                 			Global.addError("Acc683", e);
	                 		} 		
						}
					} );				
				}
				
				// Only Account, Distribution and POS modes show the sales and bond totals.
				if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution ||
						TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {				
				    double balance = getBalancePOS();

				    runOnUiThread(new Runnable() {
						public void run() {
							 try { 
	                 			TextView textAcc = ((TextView)findViewById(R.id.textBalancePOS));
	                 			textAcc.setText(getLang(R.string.sales) + ": " + ArbDbFormat.price(balance));
	                 			if (balance == 0)
	                 				textAcc.setVisibility(View.GONE);
	                 			else
	                 				textAcc.setVisibility(View.VISIBLE);
	                 		} catch (Exception e) {
	                 			Global.addError("Acc683", e);
	                 		} 		
						}
					} );								    				    
				    
				    final double balance2 = getBalanceBondsPOS();
				    runOnUiThread(new Runnable() {
						public void run() {
							 try { 
	                 			TextView textAcc = ((TextView)findViewById(R.id.textBalancePosBonds));
	                 			textAcc.setText(getLang(R.string.bonds) + ": " + ArbDbFormat.price(balance2));
	                 			if (balance2 == 0)
	                 				textAcc.setVisibility(View.GONE);
	                 			else
	                 				textAcc.setVisibility(View.VISIBLE);
	                 		} catch (Exception e) {
	                 			Global.addError("Acc683", e);
	                 		} 		
						}
					} );									    				    				    
				}
				
            } catch (Exception e) {
    			Global.addError("Acc522", e);
           }
        } }.start();
        
		} catch (Exception e) {
			Global.addError("Acc683", e);
		}		
	}

}
