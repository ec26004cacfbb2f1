/*
 * Edit card for the Permanences table, which records an employee with a date and a time, entered
 * through an employee lookup, a calendar and a time edit. Instead of relying on the base card, it
 * builds its own INSERT and UPDATE SQL for notes, active flag, modified time and user, plus number
 * and GUID on insert. Order, color and extra-field columns are added when enabled, and bindFields
 * then appends the three card columns. Saving stores the date as a string and a DateTime that
 * joins the time edit to that date. linkedObject is cleared after the base setup.
 */
package acc.app.accapp;

import acc.app.acclib.CalendarEdit;
import acc.app.acclib.EmployeesEdit;
import acc.app.acclib.TimeEdit;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.BaseCardActivity;

import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import java.sql.SQLException;

public class CardPermanences extends BaseCardActivity
{
    public  EmployeesEdit employeesEdit;
    public  CalendarEdit dateEdit;
    public  TimeEdit timeEdit;
    @Override
    public final void addFields()
    {
        addField("EmployeeGUID");
        addField("Date");
        addField("DateTime");
    }
    @Override
    public final void loadFields(ArbDbCursor cs) throws Exception
    {
        employeesEdit.setGUID(cs.getGuid("EmployeeGUID"));
        dateEdit.setDate(cs.getDate("Date"));
        timeEdit.setDate(cs.getDateTime("DateTime"));
    }
    @Override
    public final int bindFields(ArbDbStatement stmt, int iNextParam) throws SQLException
    {
        iNextParam++;
        stmt.bindGuid(iNextParam,employeesEdit.getGUID());
        iNextParam++;
        // Both columns come from the same calendar date string, with DateTime adding the time of
        // day to it; slots iNextParam+1 to +3 are used and the last is returned.
        stmt.bindStr(iNextParam, dateEdit.getDate());
        iNextParam++;
        stmt.bindDateTime(iNextParam, timeEdit.toDateTime(dateEdit.getDate()));return iNextParam;
    }
    @Override
    public final boolean checkInput()
    {
        try{
            // The only check is that an employee is chosen. An exception while reading the lookup
            // is logged and also counts as invalid.
            if (employeesEdit.getGUID().equals("00000000-0000-0000-0000-000000000000"))
            {
                AppContext.showMessage(com.taldavik.distribution.R.string.meg_check_employee);
                return false;
            }}catch (Exception ex){ArbGlobal.addError("Acc852", ex);return false;}
        return true;
    }
    @Override
    public final void clearCard(boolean refresh)
    {
        // super.clearCard is not called; the base controls are reset here instead. The null checks
        // let layouts without notes, order, extra field or active box clear without a
        // NullPointerException.
        try{
            employeesEdit.clearValue();
            dateEdit.resetDate();
            timeEdit.resetTime();
            if (textNotes != null) textNotes.setText("");
            if (textOrder != null) textOrder.setText("");
            if (textExtraField != null) textExtraField.setText("");
            if (checkActive != null) checkActive.setChecked(true);
            currentIndex = -1;
            currentGUID = "00000000-0000-0000-0000-000000000000";
            if (withExtraData) {loadExtraData(currentGUID);}
        }catch (Exception ex){
            ArbGlobal.addError("Acc852", ex);
        }
        // Setting mode 5 and refreshing the view sit in a separate try, so they still run after a
        // failed reset above.
        try{
            setMode(5);
            refreshView();
        }catch (Exception ex){
            ArbGlobal.addError("Acc852", ex);
        }
    }
    @Override
    public final boolean updateRecord(boolean c, boolean closeAfterSave) throws Exception
    {
        int i;
        // The WHERE clause uses savedGUID, taken from currentGUID, so the record being shown is
        // the one updated.
        savedGUID = currentGUID;
        String _notes;
        boolean _active;
        // Indexes start at 1: notes, active, time and user fill 1 to 4, then i becomes 4 and each
        // optional column increments it first. With order and color on and no extra field, Ord is
        // 5, Color is 6, bindFields fills 7 to 9, and the WHERE GUID is bound at 10.
        i = 1;
        _notes = textNotes.getText().toString();
        _active = checkActive.isChecked();
        // The SET list is extended under the same conditions, and in the same order, as the binds
        // below, so any new column needs a matching bind at the same position.
        String stmtStr = " update " + tableName + " set  Notes = ?, IsActive = ?, ModifiedDate = ?, UserGUID = ? ";
        if (withOrder) {stmtStr += " , Ord = ? ";}
        if (withColor) {stmtStr += " , Color = ? ";}
        if (!extraFieldName.equals(""))
            stmtStr += " , " + extraFieldName + " = ? ";
        stmtStr+=getUpdateFields() + " where GUID = ?";
        beforeSave(savedGUID);

        ArbDbStatement stmt = AppContext.getDatabase().compileStatement(stmtStr);
        stmt.bindStr(i, _notes);stmt.bindBool(i + 1, _active);
        stmt.bindDateTime(i + 2, AppContext.getDateTimeNow());
        stmt.bindGuid(i + 3, AppContext.userGUID);i = i + 3;
        if (withOrder) {i++;int iOrd = ArbConvert.StrToInt(textOrder.getText().toString());stmt.bindInt(i,iOrd);}
        if (withColor) {i++;int _color = cardColor;stmt.bindColor(i, _color);}
        if (!extraFieldName.equals(""))
        {
            i++;
            stmt.bindStr(i, textExtraField.getText().toString());
        }
        i = bindFields(stmt, i);
        stmt.bindGuid(i + 1, savedGUID);
        stmt.executeUpdate();
        // Extra data is saved under the record's GUID only after the update has executed.
        if (withExtraData)
        {
            saveExtraData(savedGUID);
        }
        AppContext.showMessage(com.taldavik.distribution.R.string.meg_update_successfully);
        return true;
    }
    @Override
    public final boolean insertRecord(boolean c, boolean closeAfterSave) throws Exception
    {
        int i;
        // Number is one above the current maximum for rows matching numberFilter, and a fresh GUID
        // is made and passed to beforeSave before the insert runs.
        int _maxID = AppContext.getMaxNumber(tableName, numberFilter);
        _maxID++;
        savedGUID = ArbSQLGlobal.newGuid();
        beforeSave(savedGUID);
        String _notes;
        boolean _active;
        // Here i starts at 0 and the binds use i+n: the six base values fill 1 to 6, then i is 6.
        // Ord goes to 7, and color and the extra field each take the next index. With order and
        // color on, color is 8 and bindFields fills 9 to 11.
        i = 0;
        _notes = textNotes.getText().toString();
        _active = checkActive.isChecked();

        //--------General Table-----------------------------------------------
        String stmtStr = " insert into " + tableName + "  (Number, GUID, Notes, IsActive, ModifiedDate, UserGUID ";
        if (withOrder) {stmtStr += ", Ord ";}
        if (withColor) {stmtStr += ", Color ";}
        if (!extraFieldName.equals(""))
            stmtStr += ", " + extraFieldName;
        // The column list and the placeholder list grow under the same conditions in the same
        // order, so each bound value lands in its own column.
        stmtStr += getInsertFields() + " )values( " + " ?, ?, ?, ?, ?, ? ";
        if (withOrder) { stmtStr += ", ? ";}
        if (withColor) { stmtStr += ", ? ";}
        if (!extraFieldName.equals(""))
        {
            stmtStr += ", ? ";
        }
        stmtStr+= getInsertValues() + " ) ";

        ArbDbStatement stmt = AppContext.getDatabase().compileStatement(stmtStr);
        stmt.bindInt(i + 1, _maxID);stmt.bindGuid(i + 2, savedGUID);stmt.bindStr(i + 3, _notes);
        stmt.bindBool(i + 4, _active);stmt.bindDateTime(i + 5, AppContext.getDateTimeNow());
        stmt.bindGuid(i + 6, AppContext.userGUID);
        i += 6;
        if (withOrder)
        {
            int iOrd = textOrder.getInt();
            stmt.bindInt(7, iOrd);i++;
        }
        if (withColor)
        {
            int _color = cardColor;stmt.bindInt(i + 1, _color);i++;
        }
        if (!extraFieldName.equals(""))
        {
            stmt.bindStr(i + 1, textExtraField.getText().toString());i++;
        }
        bindFields(stmt, i);
        stmt.executeInsert();
        if (withExtraData)
        {
            saveExtraData(savedGUID);
        }
        AppContext.showMessage(com.taldavik.distribution.R.string.meg_added_successfully);
        return true;
    }
    @Override
    public final void setCardLayout()
    {
        setContentView(com.taldavik.distribution.R.layout.card_permanences);
        startSetting();
    }
    @Override
    public final void startSetting()
    {
        TextView txtTitle = findViewById(com.taldavik.distribution.R.id.textTitle);
        txtTitle.setText(getLang(com.taldavik.distribution.R.string.card_permanences));

        tableName = "Permanences";
        initCard("card_permanences", false,false);

        employeesEdit = findViewById(com.taldavik.distribution.R.id.editEmployees);
        employeesEdit.setupEdit(this);

        dateEdit = findViewById(com.taldavik.distribution.R.id.editDate);
        dateEdit.setupCalendar(this);

        timeEdit = findViewById(com.taldavik.distribution.R.id.editTime);
        timeEdit.setupTime(this);

        super.startSetting();
        // Set after super.startSetting() returns, so it replaces any value the base setup may have
        // assigned.
        linkedObject = null;
    }
//-----------------------------------------------------------------------------------------------------
}
