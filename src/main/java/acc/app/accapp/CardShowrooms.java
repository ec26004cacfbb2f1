/*
 * Edits one Showrooms row as a tree card whose only extra column is ParentGUID, held in a
 * ShowroomsEdit picker. initLayout inflates card_showrooms and calls startSetting, which finds and
 * attaches that picker; clearFields, loadFields and bindParams all read or write it.
 */
package acc.app.accapp;

import acc.app.acclib.ShowroomsEdit;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.BaseCardActivity;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardShowrooms extends BaseCardActivity {

	public ShowroomsEdit parentEdit;

	@Override
	public final void clearFields(boolean refresh) {

		super.clearFields(true);
		try {
			parentEdit.clear();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc183", ex);
		}
	}

	/**
	 * Binds the parent GUID as the single parameter at pos + 1 and returns that index: entering
	 * with pos 3, it binds slot 4 and returns 4.
	 */
	@Override
	public final int bindParams(ArbDbStatement ms, int pos) throws SQLException {
		/* 1*/ ms.bindGuid(++pos, parentEdit.getGUID());
		return pos;
	}

	@Override
	public final void loadFields(ArbDbCursor cr) throws Exception {
		parentEdit.setGUID(cr.getGuid("ParentGUID"));
	}

	@Override
	public final void initLayout() {
		setContentView(R.layout.card_showrooms);
		startSetting();

	}

	@Override
	public final void registerSyncFields() {
		addSyncField("ParentGUID");

	}

	@Override
	public final boolean isValid() {
		try {
			// The picked parent is compared with currentGuid only when currentGuid is not the
			// all-zero value. A match shows a message and fails validation before the base checks
			// run; any exception is logged as Acc853 and returns false.
			if (!currentGuid.equals("00000000-0000-0000-0000-000000000000")) {
				// A record cannot be its own parent
				if (parentEdit.getGUID().equals(currentGuid)) {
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

		title = getLang(R.string.card_showrooms);
		tableName = "Showrooms";

		addRelation("Tables");

		setCard("card_showrooms", false, false);
		hasBindings = true;
		isTree = true;
		parentEdit = (ShowroomsEdit) findViewById(R.id.editParent);
		parentEdit.attach(this);
		isEditable = true;
		super.startSetting();
	}
}
