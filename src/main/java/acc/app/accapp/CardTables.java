/*
 * Edits one Tables row with four columns: a host picked through WaitersEdit, a showroom picked
 * through ShowroomsEdit, a person count and a material-open flag. startSetting finds and attaches
 * these views and registers Pos as a relation. loadFields, bindParams and registerSyncFields then
 * handle HostGUID, ShowroomGUID, Persons and IsMaterialOpen, in that order.
 */
package acc.app.accapp;

import acc.app.acclib.ShowroomsEdit;
import acc.app.acclib.WaitersEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseCardActivity;

import android.widget.CheckBox;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardTables extends BaseCardActivity {

	public WaitersEdit hostsEdit;
	public ShowroomsEdit showroomsEdit;
	public ArbDBEditText personsEdit;
	public CheckBox materialOpenCheck;

	@Override
	public final void clearFields(boolean refresh) {

		// Resets the host, the showroom and the person count after the base reset. If one of these
		// calls throws, the calls after it are skipped and the error is logged as Acc183.
		super.clearFields(true);
		try {
			hostsEdit.clear();
			showroomsEdit.clear();
			personsEdit.setText("");
		} catch (Exception ex) {
			ArbGlobal.addError("Acc183", ex);
		}

	}

	/**
	 * Binds four values at pos + 1 through pos + 4 and returns the last index: entering with 0, it
	 * fills slots 1 to 4 and returns 4. Persons is bound as an int read from the text field.
	 */
	@Override
	public final int bindParams(ArbDbStatement ms, int pos) throws SQLException {
		/*1*/ms.bindGuid(++pos, hostsEdit.getGUID());
		/*2*/ms.bindGuid(++pos, showroomsEdit.getGUID());
		/*3*/ms.bindInt(++pos,personsEdit.getInt());
		/*4*/ms.bindBool(++pos,materialOpenCheck.isChecked());
		return pos;
	}

	@Override
	public final void loadFields(ArbDbCursor cr) throws Exception {
		/*1*/hostsEdit.setGUID(cr.getGuid("HostGUID"));
		/*2*/showroomsEdit.setGUID(cr.getGuid("ShowroomGUID"));
		/*3*/personsEdit.setInt(cr.getInt("Persons"));
		/*4*/materialOpenCheck.setChecked(cr.getBool("IsMaterialOpen"));

	}

	@Override
	public final void initLayout() {
		setContentView(R.layout.card_tables);
		startSetting();

	}

	@Override
	public final void registerSyncFields() {
		addSyncField("HostGUID");
		addSyncField("ShowroomGUID");
		addSyncField("Persons");
		addSyncField("IsMaterialOpen");

	}

	@Override
	public final void startSetting() {

		((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.card_tables));
		tableName = "Tables";

		setCard("card_tables", false, false);
		hasBindings = true;

		addRelation("Pos");

		// Each picker gets its caption TextView as its label before attach(this) links it to the
		// card.
		hostsEdit = (WaitersEdit) findViewById(R.id.editHosts);
		hostsEdit.label = (TextView) findViewById(R.id.textHosts);
		hostsEdit.attach(this);

		showroomsEdit = (ShowroomsEdit) findViewById(R.id.editShowrooms);
		showroomsEdit.label = (TextView) findViewById(R.id.textShowrooms);
		showroomsEdit.attach(this);

		personsEdit = (ArbDBEditText) findViewById(R.id.editPersons);
		materialOpenCheck = (CheckBox) findViewById(R.id.checkIsMaterialOpen);
		isEditable = true;
		super.startSetting();
	}
}
