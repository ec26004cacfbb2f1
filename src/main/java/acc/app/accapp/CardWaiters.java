/*
 * Edits one row of the Hosts table as a form. startSetting binds the layout's views to fields and
 * names the table, and declareColumns lists sixteen columns. loadFromCursor copies a row into the
 * views, and bindValues writes the views back into a statement in the same column order.
 * resetFields sets the defaults for a blank record. validate recomputes the delivery flag and
 * drops a duplicate second pattern, then requires a user and a first pattern. The password is
 * stored encrypted and shown decrypted in its edit box.
 */
package acc.app.accapp;

import common.AppConstants;
import common.ParamBinder;

import acc.app.acclib.BranchsEdit;
import acc.app.acclib.PosPatternsEdit;
import acc.app.acclib.UsersEdit;
import acc.app.acclib.WaiterTypeSpinner;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseCardActivity;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardWaiters extends BaseCardActivity
{
    /**
     * Every view field stays null until startSetting assigns it from the layout. loadFromCursor,
     * bindValues, resetFields and validate all dereference these fields, so none of them may run
     * before startSetting.
     */
    public ArbDBEditText passwordEdit;
    public UsersEdit userEdit;
    public PosPatternsEdit patternEdit;
    public PosPatternsEdit pattern2Edit;
    public BranchsEdit branchEdit;
    public ArbDBEditText phoneEdit;
    public CheckBox isCloseCheck;
    public CheckBox cancelOrderCheck;
    public CheckBox printCheck;
    public CheckBox editCheck;
    public CheckBox settingCheck;
    public CheckBox deliveryCheck;
    public CheckBox paymentCheck;
    public CheckBox changePriceCheck;
    public CheckBox viewPosCheck;
    public WaiterTypeSpinner typeSpinner;

    @Override
    public final void loadFromCursor(ArbDbCursor cursor) throws Exception
    {
        // The stored password is decrypted for display, and bindValues encrypts it again when the
        // card is saved.
        passwordEdit.setText(AppContext.decrypt(cursor.getStr("Password")));
        userEdit.setGUID(cursor.getGuid("UserBillGUID"));
        patternEdit.setGUID(cursor.getGuid("PosPatternsGUID"));
        pattern2Edit.setGUID(cursor.getGuid("PosPatterns2GUID"));
        branchEdit.setGUID(cursor.getGuid("BranchGUID"));
        phoneEdit.setText(cursor.getStr("Phone"));
        isCloseCheck.setChecked(cursor.getBool("IsClose"));
        cancelOrderCheck.setChecked(cursor.getBool("IsCancelOrder"));
        printCheck.setChecked(cursor.getBool("IsPrint"));
        editCheck.setChecked(cursor.getBool("IsEdit"));
        settingCheck.setChecked(cursor.getBool("IsSetting"));
        deliveryCheck.setChecked(cursor.getBool("IsDelivery"));
        paymentCheck.setChecked(cursor.getBool("IsPayment"));
        changePriceCheck.setChecked(cursor.getBool("IsChangePrice"));
        viewPosCheck.setChecked(cursor.getBool("IsViewPos"));
        // Type is read and written as the spinner's position index through setIndex and getIndex,
        // while validate tests getNumber instead.
        typeSpinner.setIndex(cursor.getInt("Type"));
    }

    @Override
    public final int bindValues(ArbDbStatement stmt, int i) throws SQLException
    {
        i += 1;
        // The typed text is trimmed before encryption and the cipher text is trimmed again, so
        // leading and trailing spaces in the password are not kept.
        stmt.bindStr(i, AppContext.encrypt(passwordEdit.getStr().trim()).trim());
        i += 1;
        stmt.bindGuid(i, userEdit.getGUID());
        i += 1;
        stmt.bindGuid(i, patternEdit.getGUID());
        i += 1;
        stmt.bindGuid(i, pattern2Edit.getGUID());
        i += 1;
        stmt.bindGuid(i, branchEdit.getGUID());
        i += 1;
        // From here on, the value ParamBinder returns carries the index forward instead of an
        // explicit increment.
        i = ParamBinder.bindEdit(phoneEdit, stmt, i, i, 1);
        i = ParamBinder.bindCheck(isCloseCheck, stmt, i, i, 1);
        i = ParamBinder.bindCheck(cancelOrderCheck, stmt, i, i, 1);
        i = ParamBinder.bindCheck(printCheck, stmt, i, i, 1);
        i = ParamBinder.bindCheck(editCheck, stmt, i, i, 1);
        i = ParamBinder.bindCheck(settingCheck, stmt, i, i, 1);
        i = ParamBinder.bindCheck(deliveryCheck, stmt, i, i, 1);
        i = ParamBinder.bindCheck(paymentCheck, stmt, i, i, 1);
        i = ParamBinder.bindCheck(changePriceCheck, stmt, i, i, 1);
        i = ParamBinder.bindCheck(viewPosCheck, stmt, i, i, 1);
        // There is no increment here. i is already the slot that the last bindCheck returned, and
        // that same index is the method's result.
        stmt.bindInt(i, typeSpinner.getIndex());
        return i;
    }

    @Override
    public final void initLayout()
    {
        // The layout must be set before startSetting, because startSetting looks up every view by
        // id in it.
        setContentView(R.layout.card_waiters);
        this.startSetting();
    }

    @Override
    public final void startSetting()
    {
        super.cardTitle = AppContext.getString(R.string.card_waiters);
        // The title, table name and section are set before initCard runs and before any view is
        // looked up.
        tableName = "Hosts";

        initCard("card_waiters", false, false);
        setSection("Pos");

        {
            passwordEdit = (ArbDBEditText) findViewById(R.id.editPassword);
            // Masks the typed characters as a password while keeping a plain text class.
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        {
            userEdit = (UsersEdit) findViewById(R.id.editUsers);
            userEdit.labelText = (TextView) findViewById(R.id.textUsers);
            userEdit.setActivity(this);
        }

        {
            patternEdit = (PosPatternsEdit) findViewById(R.id.editPatterns);
            patternEdit.setActivity(this);

            pattern2Edit = (PosPatternsEdit) findViewById(R.id.editPatterns2);
            pattern2Edit.setActivity(this);
        }

        {
            branchEdit = (BranchsEdit) findViewById(R.id.editBranch);
            branchEdit.labelText = (TextView) findViewById(R.id.textBranch);
            branchEdit.setActivity(this);
        }

        {
            phoneEdit = (ArbDBEditText) findViewById(R.id.editPhone);

            isCloseCheck = (CheckBox) findViewById(R.id.checkIsClose);
            cancelOrderCheck = (CheckBox) findViewById(R.id.checkCancelOrder);
            printCheck = (CheckBox) findViewById(R.id.checkIsPrint);
            editCheck = (CheckBox) findViewById(R.id.checkIsEdit);
            settingCheck = (CheckBox) findViewById(R.id.checkIsSetting);
            deliveryCheck = (CheckBox) findViewById(R.id.checkIsDelivery);
            paymentCheck = (CheckBox) findViewById(R.id.checkIsPayment);
            changePriceCheck = (CheckBox) findViewById(R.id.checkIsChangePrice);
            viewPosCheck = (CheckBox) findViewById(R.id.checkViewPos);
        }

        {
            typeSpinner = (WaiterTypeSpinner) findViewById(R.id.spinnerType);
            try {
                // A failure loading the type values is logged under its code and does not stop the
                // rest of the setup.
                typeSpinner.load(this, null, AppConstants.typeValues);
            } catch (Exception ex) {
                ArbGlobal.addError("Acc229", ex);
            }
        }

        // settingsReady is raised only after every view field is assigned, and just before the
        // base startSetting runs.
        settingsReady = true;
        super.startSetting();
    }

    @Override
    public final void declareColumns()
    {
        // This column order matches the reads in loadFromCursor and the bind order in bindValues,
        // so a column added or moved here must change in all three together.
        addField("Password");
        addField("UserBillGUID");
        addField("PosPatternsGUID");
        addField("PosPatterns2GUID");
        addField("BranchGUID");
        addField("Phone");
        addField("IsClose");
        addField("IsCancelOrder");
        addField("IsPrint");
        addField("IsEdit");
        addField("IsSetting");
        addField("IsDelivery");
        addField("IsPayment");
        addField("IsChangePrice");
        addField("IsViewPos");
        addField("Type");
    }

    @Override
    public final void resetFields(boolean b)
    {
        // The base reset always receives true, whatever b is, and it runs before the field
        // defaults below.
        super.resetFields(true);

        try {
            passwordEdit.setText("");
            phoneEdit.setText("");
            isCloseCheck.setChecked(false);
            cancelOrderCheck.setChecked(false);
            printCheck.setChecked(false);
            editCheck.setChecked(false);
            // IsSetting is the only check that starts ticked on a reset card; all other checks
            // start cleared.
            settingCheck.setChecked(true);
            deliveryCheck.setChecked(false);
            paymentCheck.setChecked(false);
            changePriceCheck.setChecked(false);
            viewPosCheck.setChecked(false);
            branchEdit.reset();
            // Type returns to the first spinner position.
            typeSpinner.setIndex(0);
        } catch (Exception ex) {
            // If any step throws, the fields after it keep their previous values and the error is
            // logged.
            ArbGlobal.addError("Acc183", ex);
        }
    }

    @Override
    public final boolean validate()
    {
        try {
            // The delivery check is derived rather than chosen. It is ticked exactly when the type
            // number is 2 and cleared otherwise, and this happens even when validation then fails.
            deliveryCheck.setChecked(typeSpinner.getNumber() == 2);

            // The two pattern GUIDs are compared case-insensitively, so "ab12…" and "AB12…" count
            // as equal and the second is replaced with the zero GUID. If both patterns are already
            // zero, the pattern check below still fails on the first one.
            if (patternEdit.getGUID().toUpperCase().equals(pattern2Edit.getGUID().toUpperCase()))
                pattern2Edit.setGUID("00000000-0000-0000-0000-000000000000");

            // With the all-zero GUID in the user field, a message is shown and validation stops
            // before the base checks run.
            if (userEdit.getGUID().equals("00000000-0000-0000-0000-000000000000"))
            {
                AppContext.showMessage(R.string.meg_check_user);
                return false;
            }

            if (patternEdit.getGUID().equals("00000000-0000-0000-0000-000000000000"))
            {
                AppContext.showMessage(R.string.meg_check_pattern);
                return false;
            }

            // The base validation is reached only when both of this card's own checks pass.
            return super.validate();
        } catch (Exception ex) {
            // Any exception is logged and counts as a failed validation.
            ArbGlobal.addError("Acc742", ex);
            return false;
        }
    }
}
