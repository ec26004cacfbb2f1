/*
 * Edits one Stores row, keeping its ParentGUID in a StoresEdit picker. initLayout inflates
 * card_stores and calls startSetting, which registers Bills and BillItems as relations and the
 * DefStoreGUID column of BillsPatterns as a link, then attaches the picker. clearFields,
 * loadFields and bindParams all work through that picker.
 */
package acc.app.accapp;

import acc.app.acclib.StoresEdit;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.BaseCardActivity;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardStores extends BaseCardActivity {

	public StoresEdit storesEdit;

	@Override
	public final void clearFields(boolean refresh) {

		super.clearFields(true);
		try {
			storesEdit.clear();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc183", ex);
		}
	}

	/**
	 * Adds one parameter, the parent GUID, at pos + 1 and returns that same index, so entering
	 * with 0 binds slot 1 and returns 1.
	 */
	@Override
	public final int bindParams(ArbDbStatement ms, int pos) throws SQLException {
		/* 1*/ ms.bindGuid(++pos, storesEdit.getGUID());
		return pos;
	}

	@Override
	public final void loadFields(ArbDbCursor cr) throws Exception {
		storesEdit.setGUID(cr.getGuid("ParentGUID"));
	}

	@Override
	public final void initLayout() {
		setContentView(R.layout.card_stores);
		startSetting();

	}

	@Override
	public final void registerSyncFields() {
		addSyncField("ParentGUID");

	}

	@Override
	public final boolean isValid() {
		try {
			// The self-parent test is skipped while currentGuid is the all-zero value. Any
			// exception is logged as Acc853 and the card is treated as invalid.
			if (!currentGuid.equals("00000000-0000-0000-0000-000000000000")) {
				// A record cannot be its own parent
				if (storesEdit.getGUID().equals(currentGuid)) {
					AppContext.showMessage(R.string.meg_please_check_main_record);
					return false;
				}
			}
			return super.isValid();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc853", ex);
			return false;
		}
	}

	@Override
	public final void startSetting() {

		title = AppContext.getString(R.string.card_stores);
		tableName = "Stores";

		addRelation("Bills");
		addRelation("BillItems");
		addLink("BillsPatterns", "DefStoreGUID");

		setCard("card_stores", false, false);
		hasBindings = true;

		// The picker is found and attached before super.startSetting runs.
		storesEdit = (StoresEdit) findViewById(R.id.editStores);
		storesEdit.attach(this);
		isEditable = true;
		super.startSetting();
	}
}
