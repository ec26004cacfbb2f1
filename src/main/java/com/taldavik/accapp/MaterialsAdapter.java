/*
 * Grid adapter of materials for a PosBase screen: execute stores the PosBase before running the
 * base load, and cell taps hand the chosen material GUID to it. Taps, long taps and add-button
 * taps all go through addMaterial, which runs addMaterial2 either on a worker thread behind a
 * progress dialog or inline, depending on settings. loadRow can swap row prices for branch prices,
 * and getWarehouseQty looks up a loaded row's quantity.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbstandard.ArbConvert;

public class MaterialsAdapter extends ArbDbBoxAdapter {
	
	public PosBase posBase;
	/**
	 * Used by startSetting as the column count, so a value set before startSetting runs takes
	 * effect.
	 */
	public int materialCount = Setting.materialCountPos;
	
	// *****************

	@Override
	public ArbDbSQL getConnection() {
		return Global.conSyncMats();
	}
	
	public void execute(PosBase posBase, ArbDbStyleActivity act, Dialog dialog
			, ArbDbSQL con, String sql, boolean isShowCode, String path, String nameField, int rowID, boolean isShowImage) {
		this.posBase = posBase;
		
		super.execute(act, dialog, con, sql, isShowCode, path, nameField, rowID, isShowImage);
	}
	
	@Override
	public void startSetting() {
		super.startSetting();
		
		columnCount = materialCount;
		
		imageID = R.drawable.material;
	}
	
	@Override
	public void clickCell(final String guid) {
		super.clickCell(guid);
		
		addMaterial(guid, false, false);
	}
	
	@Override
	public void clickLongCell(String guid) {
		super.clickLongCell(guid);
		
		// A long tap passes isNewRow true.
		addMaterial(guid, true, false);
	}
	
	@Override
	public void clickCellAdd(final String guid) {
		super.clickCell(guid);
		
		// The add button passes isButAdd true, which adds without first trying showInfoMaterial1.
		addMaterial(guid, false, true);
	}
	
	private ProgressDialog dialogWait;
	
	private void addMaterial(final String guid, boolean isNewRow, boolean isButAdd) {
		// With processes shown and no startup sync, the add runs on a worker thread behind
		// dialogWait; otherwise it runs on the calling thread. Both paths log errors as Acc254.
		if (Setting.isShowProcesses && !Setting.isSyncStartup()) {
			if (Setting.isShowProcesses) {
				dialogWait = ProgressDialog.show(act, "",
						Global.getLang(R.string.meg_add_please_wait), true);
			}
			
			new Thread() {
				public void run() {
					try {
						addMaterial2(guid, isNewRow, isButAdd);
					} catch (Exception e) {
						Global.addError("Acc254", e);
					} finally {
						if (Setting.isShowProcesses) {
							dialogWait.cancel();
						}
					}
				}
			}.start();
			
			return;
		}
		
		try {
			addMaterial2(guid, isNewRow, isButAdd);
		} catch (Exception e) {
			Global.addError("Acc254", e);
		}
	}
	
	public void addMaterial2(final String guid, boolean isNewRow, boolean isButAdd) {
		if (posBase != null) {
			if (isButAdd) {
				posBase.addMaterial(guid, isNewRow);
				indexSelect = -1;
			}
			else {
				// The material is added only when showInfoMaterial1 returns false; each add resets
				// indexSelect to -1, and with no posBase nothing happens.
				if (!posBase.showInfoMaterial1(guid)) {	
					posBase.addMaterial(guid, isNewRow);
					indexSelect = -1;
				}
			}
		}
	}
	
	@Override
	public void loadRow(ArbDbCursor cursor, int index) {
		try {
			// Branch pricing applies only when price distribution is on and the user's branch GUID
			// is not the zero GUID; it needs posBase from execute for the price field ID, and the
			// row's current price goes in as a number and comes back reformatted.
			if (Setting.isUsePriceDistribution
					&& !User.customize.branchGUID.equals("00000000-0000-0000-0000-000000000000")) {
				
				int priceID = posBase.priceFieldID();
				
				rows[index].price = ArbDbFormat.price(Materials.getPriceBranch(rows[index].guid
						, priceID, 0, ArbConvert.StrToDouble(rows[index].price)));
			}
		} catch (Exception e) {
			Global.addError("Acc254", e);
		}
	}
	
	public double getWarehouseQty(String materialsGUID) {
		// The same sentinel comes back when quantities are hidden or no row matches; GUIDs compare
		// case-insensitively.
		if (!isShowQty) {
			return -9.999999E06;
		}
		
		for (int i=0; i<rows.length; i++) {
			if (rows[i].guid.toUpperCase().equals(materialsGUID.toUpperCase())) {
				return ArbConvert.StrToDouble(rows[i].qty);
			}
		}
		// ************
		
		return -9.999999E06;
	}

	@Override
	public boolean isLoadImage() {
		return true;
	}
}
