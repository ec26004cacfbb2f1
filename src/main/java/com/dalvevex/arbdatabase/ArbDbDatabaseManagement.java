/*
 * Manages the saved connection list kept in the local db table and turns a chosen row into a
 * TConnection for the main activity. execute builds the list dialog once and rebuilds its adapter
 * on every call. The adapter's selectRow is the shared state read by openDB, isSelectRow and the
 * automatic-login path. A second dialog, from showField, edits or adds one row and can be filled
 * from a scanned code through setInfoDatabase. saveField writes that row back, then reloads the
 * list and selects the saved GUID; passwords are stored through ArbDbGlobal.encrypt and shown
 * through decrypt.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbConvert;

/**
 * Dialog of the saved database connections (table db of the local "Database"): lists them through
 * ArbDbDatabaseAdapter, adds, edits and opens them. Type codes in db: 0 SQLite2, 1 MySQL, 2 MSSQL,
 * 3 Web, 4 ClientSQL. A SQLite2 database file is named from the row's Number, as in
 * TConnection(Number - 1).
 */
public class ArbDbDatabaseManagement {
    /**
     * Taken from ArbDbGlobal at construction; both dialogs are built on it, and openDB hands it
     * the finished connection.
     */
    private ArbDbMainActivity act;
    /**
     * Built by startDialog and reused, so later calls to execute only refresh its contents.
     */
    private Dialog dialogManagement = null;
    /**
     * Recreated by each showField; setInfoDatabase checks whether it is on screen before writing
     * into its fields.
     */
    private Dialog dialogField = null;
    private ListView listDatabase;
    private Button buttonOffline;
    private TextView textMessage;
    private CheckBox checkLogAutomatically;
    /**
     * Recreated by reloadDatabase; its rows and selectRow are read by index, so an index is valid
     * only until the next reload.
     */
    public ArbDbDatabaseAdapter adapter;

    // Row of the adapter shown in the field form; -1 for a new connection.
    private int indexField = -1;
    /**
     * Views of the current field form, reassigned by each showField, so they always point at the
     * newest form.
     */
    private EditText editName;
    private EditText editServer;
    private EditText editPort;
    private EditText editDatabase;
    private EditText editUsername;
    private EditText editPassword;
    private RadioButton radioSQLite;
    private RadioButton radioMySQL;
    private RadioButton radioMSSQL;
    private RadioButton radioWeb;
    private RadioButton radioClientSQL;
    private View layoutServer;

    //------------------------------------------------------------------------------------------------
    public ArbDbDatabaseManagement() {
        //--------------------------------------------------------------------------------------------
        act = ArbDbGlobal.activity;
    }
    //------------------------------------------------------------------------------------------------
    public void execute(boolean isFirst, String message) {
        //--------------------------------------------------------------------------------------------
        try {
            // isFirst forces a new dialog and drops the views of any earlier one; later calls
            // reuse the existing dialog.
            if (isFirst || dialogManagement == null) startDialog();

            // The adapter is rebuilt on each call so that added or edited rows appear; its
            // selection is what the automatic-login test below checks.
            reloadDatabase();

            textMessage.setText(message);
            // An empty message hides the line instead of leaving a blank gap.
            textMessage.setVisibility(message.equals("") ? View.GONE : View.VISIBLE);
            checkLogAutomatically.setChecked(ArbDbSetting.isLogAutomaticallyDB);

            // With automatic login the stored choice opens at once, on the first call only: when
            // that open fails the activity calls again (isFirst false) and the dialog shows.
            if (isFirst && ArbDbSetting.isLogAutomaticallyDB && isSelectRow()) {
                openDB();
                return;
            }

            dialogManagement.show();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB602", e);
        }
    }
    //------------------------------------------------------------------------------------------------
    private void startDialog() {
        //--------------------------------------------------------------------------------------------
        dialogManagement = new Dialog(act);
        // The window feature must be requested before setContentView, or Android throws.
        dialogManagement.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogManagement.setContentView(R.layout.arb_db_database_management);
        ArbDbGlobal.setLayoutLang(dialogManagement, R.id.layout_main);
        ArbDbGlobal.setColorLayout(null, dialogManagement, R.id.layout_main, true);

        TextView textTitle = (TextView) dialogManagement.findViewById(R.id.textTitle);
        textTitle.setText(ArbDbGlobal.getLang(R.string.databases_management));

        textMessage = (TextView) dialogManagement.findViewById(R.id.textMessage);
        listDatabase = (ListView) dialogManagement.findViewById(R.id.listDatabase);
        checkLogAutomatically = (CheckBox) dialogManagement.findViewById(R.id.checkLogAutomatically);

        Button buttonAdd = (Button) dialogManagement.findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showField(-1);
            }
        });

        Button buttonOpen = (Button) dialogManagement.findViewById(R.id.buttonOpen);
        buttonOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDB();
            }
        });

        // Enabled by the adapter only for a selected server connection.
        buttonOffline = (Button) dialogManagement.findViewById(R.id.buttonOffline);
        buttonOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDB(true);
            }
        });

        Button buttonClose = (Button) dialogManagement.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogManagement.dismiss();
            }
        });

        // A touch outside does not close the list; it closes through Close or by opening a
        // database.
        dialogManagement.setCanceledOnTouchOutside(false);
    }
    //------------------------------------------------------------------------------------------------
    public void reloadDatabase() {
        //--------------------------------------------------------------------------------------------
        try {
            // The adapter receives the offline button so it can enable the button for the row it
            // selects.
            adapter = new ArbDbDatabaseAdapter(act, listDatabase, this, buttonOffline);
            listDatabase.setAdapter(adapter);
        } catch (Exception e) {
            ArbDbGlobal.addError("DB603", e);
        }
    }
    //------------------------------------------------------------------------------------------------
    private boolean isSelectRow() {
        //--------------------------------------------------------------------------------------------
        return adapter != null && adapter.selectRow >= 0 && adapter.selectRow < adapter.getCountRow();
    }
    //------------------------------------------------------------------------------------------------
    public void openDB() {
        //--------------------------------------------------------------------------------------------
        openDB(false);
    }
    //------------------------------------------------------------------------------------------------
    private void openDB(boolean isOffline) {
        //--------------------------------------------------------------------------------------------
        try {
            // Without a valid selection nothing is saved or opened; only the message is shown.
            if (!isSelectRow()) {
                ArbDbGlobal.showMes(R.string.manage_select_database);
                return;
            }

            // The list position, not the GUID, is the value stored as indexSelectDB below.
            int index = adapter.selectRow;
            ArbDbDatabaseAdapter.TDatabase row = adapter.rows[index];

            // Built as MainApp.openDefaultDatebase does: SQLite2 keeps the file name of its Number,
            // ClientSQL takes the app's port when none is stored.
            ArbSQLClass.TConnection conn = new ArbSQLClass.TConnection(row.id);
            conn.text = row.text;
            conn.server = row.server;
            conn.username = row.username;
            conn.password = row.password;
            conn.port = row.port;
            conn.type = row.type;
            // Only the server types copy the stored database name; SQLite2 and ClientSQL keep the
            // name TConnection(row.id) set.
            if (row.type == ArbSQLClass.TypeSQL.MySQL || row.type == ArbSQLClass.TypeSQL.MSSQL || row.type == ArbSQLClass.TypeSQL.Web)
                conn.database = row.database;
            // Example: a ClientSQL row saved with an empty port, stored as 0, connects on
            // ArbDbSetting.getPortAppDef().
            if (row.type == ArbSQLClass.TypeSQL.ClientSQL && conn.port == 0)
                conn.port = ArbDbSetting.getPortAppDef();

            // The choice and the automatic-login box are written before opening, so they are kept
            // even when the open fails.
            ArbDbSetting.indexSelectDB = index;
            ArbDbSetting.isLogAutomaticallyDB = checkLogAutomatically.isChecked();
            ArbDbSetting.writeRegister();

            // Offline works on the local copy of a server database; a SQLite2 database is local.
            ArbDbGlobal.isConOffline1 = isOffline && row.type != ArbSQLClass.TypeSQL.SQLite2;

            dialogManagement.dismiss();
            act.openDB(conn);
        } catch (Exception e) {
            ArbDbGlobal.addError("DB604", e);
        }
    }
    //------------------------------------------------------------------------------------------------
    public void showField(int index) {
        //--------------------------------------------------------------------------------------------
        try {
            // Kept for saveField, which updates rows[indexField] when it is zero or more and
            // inserts a new row otherwise.
            indexField = index;

            // A new dialog with new views each time, so no value from a previous form carries
            // over.
            dialogField = new Dialog(act);
            dialogField.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogField.setContentView(R.layout.arb_db_database_field);
            ArbDbGlobal.setLayoutLang(dialogField, R.id.layout_main);
            ArbDbGlobal.setColorLayout(null, dialogField, R.id.layout_main, true);

            TextView textTitle = (TextView) dialogField.findViewById(R.id.textTitle);
            textTitle.setText(ArbDbGlobal.getLang(R.string.database));

            editName = (EditText) dialogField.findViewById(R.id.editName);
            editServer = (EditText) dialogField.findViewById(R.id.editServer);
            editPort = (EditText) dialogField.findViewById(R.id.editPort);
            editDatabase = (EditText) dialogField.findViewById(R.id.editDatabase);
            editUsername = (EditText) dialogField.findViewById(R.id.editUsername);
            editPassword = (EditText) dialogField.findViewById(R.id.editPassword);
            radioSQLite = (RadioButton) dialogField.findViewById(R.id.radioSQLite);
            radioMySQL = (RadioButton) dialogField.findViewById(R.id.radioMySQL);
            radioMSSQL = (RadioButton) dialogField.findViewById(R.id.radioMSSQL);
            radioWeb = (RadioButton) dialogField.findViewById(R.id.radioWeb);
            radioClientSQL = (RadioButton) dialogField.findViewById(R.id.radioClientSQL);
            layoutServer = dialogField.findViewById(R.id.layoutServer);

            // A SQLite2 database needs only its name; the server fields belong to the other types.
            RadioGroup radioGroupType = (RadioGroup) dialogField.findViewById(R.id.radioGroupType);
            radioGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    layoutServer.setVisibility(radioSQLite.isChecked() ? View.GONE : View.VISIBLE);
                }
            });

            // Index -1, from Add, starts an empty form with SQLite2 checked.
            if (index >= 0) {
                ArbDbDatabaseAdapter.TDatabase row = adapter.rows[index];
                editName.setText(row.text);
                editServer.setText(row.server);
                // A stored port of 0 shows as an empty box, which is how the form expresses no
                // port.
                editPort.setText(row.port == 0 ? "" : Integer.toString(row.port));
                editDatabase.setText(row.database);
                editUsername.setText(row.username);
                // Stored encrypted, edited as typed.
                editPassword.setText(ArbDbGlobal.decrypt(row.password));
                // The row's TypeSQL becomes the radio code; any type other than the four server
                // types selects SQLite2.
                setTypeField(getTypeCode(row.type));
            } else {
                setTypeField(0);
            }
            // Applied directly as well, because the listener runs only when the checked button
            // changes.
            layoutServer.setVisibility(radioSQLite.isChecked() ? View.GONE : View.VISIBLE);

            Button buttonSave = (Button) dialogField.findViewById(R.id.buttonSave);
            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveField();
                }
            });

            // The scanned code comes back to ArbDbMainActivity.onActivityResult (request 8), which
            // passes it to setInfoDatabase.
            Button buttonScan = (Button) dialogField.findViewById(R.id.buttonScan);
            buttonScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArbDbGlobal.openBarcode(act, 8);
                }
            });

            Button buttonCancel = (Button) dialogField.findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogField.dismiss();
                }
            });

            // The form closes only through Save, Cancel or a successful save, not through a touch
            // outside.
            dialogField.setCanceledOnTouchOutside(false);
            dialogField.show();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB605", e);
        }
    }
    //------------------------------------------------------------------------------------------------
    private int getTypeCode(ArbSQLClass.TypeSQL type) {
        //--------------------------------------------------------------------------------------------
        if (type == ArbSQLClass.TypeSQL.MySQL) return 1;
        if (type == ArbSQLClass.TypeSQL.MSSQL) return 2;
        if (type == ArbSQLClass.TypeSQL.Web) return 3;
        if (type == ArbSQLClass.TypeSQL.ClientSQL) return 4;
        // Any other type, SQLite2 included, is code 0.
        return 0;
    }
    //------------------------------------------------------------------------------------------------
    private void setTypeField(int type) {
        //--------------------------------------------------------------------------------------------
        if (type == 1) radioMySQL.setChecked(true);
        else if (type == 2) radioMSSQL.setChecked(true);
        else if (type == 3) radioWeb.setChecked(true);
        else if (type == 4) radioClientSQL.setChecked(true);
        else radioSQLite.setChecked(true);
    }
    //------------------------------------------------------------------------------------------------
    private int getTypeField() {
        //--------------------------------------------------------------------------------------------
        if (radioMySQL.isChecked()) return 1;
        if (radioMSSQL.isChecked()) return 2;
        if (radioWeb.isChecked()) return 3;
        if (radioClientSQL.isChecked()) return 4;
        // With no other radio checked the code is 0, SQLite2; this mapping and setTypeField use
        // the same codes, so a form round-trips its type.
        return 0;
    }
    //------------------------------------------------------------------------------------------------
    private void saveField() {
        //--------------------------------------------------------------------------------------------
        try {
            // Fields are trimmed, so a name made only of spaces counts as empty and is refused.
            String name = editName.getText().toString().trim();
            if (name.equals("")) {
                ArbDbGlobal.showMes(R.string.meg_check_name);
                return;
            }

            int type = getTypeField();
            String server = editServer.getText().toString().trim();
            String database = editDatabase.getText().toString().trim();
            String username = editUsername.getText().toString().trim();
            String password = editPassword.getText().toString().trim();
            int port = ArbConvert.StrToInt(editPort.getText().toString().trim());

            int number;
            String guid;
            if (indexField >= 0) {
                // An edited row keeps its Number and GUID; Number is id + 1, the inverse of
                // TConnection(Number - 1).
                number = adapter.rows[indexField].id + 1;
                guid = adapter.rows[indexField].guid;
            } else {
                // A new row takes one more than the value getValueMax gives for Number; if that is
                // 5, Number is 6 and a SQLite2 file is named from TConnection(5).
                number = ArbDbGlobal.conDB.getValueMax("db", "Number", "") + 1;
                guid = ArbDbGlobal.newGuid();
            }

            // SQLite2 keeps no server settings, and its Database is the file named from Number.
            if (type == 0) {
                server = "";
                username = "";
                password = "";
                port = 0;
                database = new ArbSQLClass.TConnection(number - 1).database;
            }

            ArbDbStatement stmt;
            if (indexField >= 0) {
                // Edits are found by GUID, and the Number column is left as it was.
                stmt = ArbDbGlobal.conDB.compileStatement(
                        " update db set Text = ?, Server = ?, [Database] = ?, Username = ?, Password = ?, Type = ?, Port = ? where GUID = ? ");
                stmt.bindStr(1, name);
                stmt.bindStr(2, server);
                stmt.bindStr(3, database);
                stmt.bindStr(4, username);
                // The password is encrypted on every save, including the empty one forced for a
                // SQLite2 row.
                stmt.bindStr(5, ArbDbGlobal.encrypt(password));
                stmt.bindInt(6, type);
                stmt.bindInt(7, port);
                stmt.bindStr(8, guid);
                stmt.executeUpdate();
            } else {
                // New rows are stamped with the current date and marked IsView true.
                stmt = ArbDbGlobal.conDB.compileStatement(
                        " insert into db (Number, Text, Server, [Database], Username, Password, Date, Type, Port, IsView, GUID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                stmt.bindInt(1, number);
                stmt.bindStr(2, name);
                stmt.bindStr(3, server);
                stmt.bindStr(4, database);
                stmt.bindStr(5, username);
                stmt.bindStr(6, ArbDbGlobal.encrypt(password));
                stmt.bindStr(7, ArbDbGlobal.getDateNow());
                stmt.bindInt(8, type);
                stmt.bindInt(9, port);
                stmt.bindBool(10, true);
                stmt.bindStr(11, guid);
                stmt.executeInsert();
            }

            // The list is rebuilt before setSelect, so the selection is made among the new rows,
            // including one just inserted.
            dialogField.dismiss();
            reloadDatabase();
            adapter.setSelect(guid);
            adapter.refresh();
        } catch (Exception e) {
            // A failed save is logged and leaves the form open, so the typed values are not lost.
            ArbDbGlobal.addError("DB606", e);
        }
    }
    //------------------------------------------------------------------------------------------------
    public void setInfoDatabase(String info) {
        //--------------------------------------------------------------------------------------------
        try {
            // The code holds one field a line: name, server, database, username, password, port
            // and type code (see InfoServer); blank lines stand for empty fields.
            String[] lines = info.split("\n");
            // A single line, e.g. a plain name, is not taken as connection info and changes
            // nothing.
            if (lines.length < 2) return;

            // With no form on screen, a new empty one is opened first. A form already open keeps
            // its indexField, so the scan overwrites the values of the row being edited.
            if (dialogField == null || !dialogField.isShowing())
                showField(-1);

            editName.setText(getLine(lines, 0));
            editServer.setText(getLine(lines, 1));
            editDatabase.setText(getLine(lines, 2));
            editUsername.setText(getLine(lines, 3));
            // The password goes in as typed text; saveField encrypts it like one typed by hand.
            editPassword.setText(getLine(lines, 4));
            editPort.setText(getLine(lines, 5));
            // Without a seventh line the type radio stays as the form had it.
            if (lines.length > 6)
                setTypeField(ArbConvert.StrToInt(getLine(lines, 6)));
        } catch (Exception e) {
            ArbDbGlobal.addError("DB607", e);
        }
    }
    //------------------------------------------------------------------------------------------------
    private String getLine(String[] lines, int index) {
        //--------------------------------------------------------------------------------------------
        if (index >= lines.length) return "";
        // Present fields are trimmed, and the check above turns missing ones into empty text; e.g.
        // a three-line code leaves username, password and port blank.
        return lines[index].trim();
    }
}
