/*
 * Builds a filtered report of UserStatus rows and opens RecordUsageStatusPreview with the finished
 * SQL text. The GeneralReport framework calls getLayoutID, startReport and reloadColumn.
 * startReport binds the operation spinner and the bill field. clickOK reads those two along with
 * the inherited date and user editors. The 23 columns declared in reloadColumn must match, by
 * name, the aliases that clickOK's query selects. setEndHistory may prefill the bill field with
 * the inherited billHoldGUID, which clickOK then uses as a GUID filter rather than a number.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;

import com.taldavik.acclib.OperationSpinner;
import com.dalvevex.arbdatabase.ArbDBEditText;

public class RecordUsageStatusReport extends GeneralReport{

    /**
     * Holds either a bill number or a 36-character GUID; clickOK decides which by the length of
     * the text.
     */
    private ArbDBEditText editBillNum;
    private OperationSpinner spinnerOperation;



    @Override
    public int getTitleID() {
        return R.string.record_usage_status;
    }

    @Override
    public int getLayoutID() {
        // Sets the inherited optionSaveGUID key as a side effect of returning the layout resource.
        optionSaveGUID = "record_usage_status";
        return R.layout.record_usage_status_report;
    }

    @Override
    public void startReport(View v) {
        // Runs the base setup before the inherited editStartDate is used.
        super.startReport(v);
        editStartDate.startMonth();
        spinnerOperation = (OperationSpinner) v.findViewById(R.id.spinnerOperation);
        // execute(this) fills the spinner; clickOK subtracts one from its index, so position 0
        // applies no operation filter.
        spinnerOperation.execute(this);
        editBillNum = (ArbDBEditText) v.findViewById(R.id.editBillNum);
    }

    @Override
    public void setEndHistory() {
        super.setEndHistory();
        // Only a billHoldGUID that differs from the zero GUID literal is copied in, where
        // clickOK's 36-character test sends it down the GUID filter path.
        if (!billHoldGUID.equals("00000000-0000-0000-0000-000000000000")){
            editBillNum.setText(billHoldGUID);
        }
    }

    @Override
    public void reloadColumn() {
        super.reloadColumn();
        // The count 23 matches indices 0 to 22 below. The first seven get label resources; the
        // other sixteen are added by name only. Every name must equal an alias in clickOK's query.
        startColumn(23);//column count
        addColumnStr(1, "Number", R.string.number);//0
        addColumnStr(1, "TableID", R.string.operation);//1
        addColumnDate(1, "Date", R.string.acc_date);//2
        addColumnTime(1, "Time", R.string.time);//3
        addColumnStr(1, "StateName", R.string.state_bill);//4
        addColumnStr(2, "Notes", R.string.notes);//5
        addColumnStr(1, "UserName", R.string.user);//6

        addColumnGuid("CardGUID");//7
        addColumnGuid("UserGUID");//8
        addColumnGuid("GUID");//9
        addColumnGuid("State");//10
        addColumnGuid("PosNumber");//11
        addColumnGuid("PosName");//12
        addColumnGuid("PosBondsNumber");//13
        addColumnGuid("PosBondsName");//14
        addColumnGuid("BillNumber");//15
        addColumnGuid("BillName");//16
        addColumnGuid("BondsNumber");//17
        addColumnGuid("BondsName");//18
        addColumnGuid("PosGUID");//19
        addColumnGuid("PosBondsGUID");//20
        addColumnGuid("BillGUID");//21
        addColumnGuid("BondsGUID");//22

    }

    @Override
    public void clickOK(boolean print) {
        super.clickOK(print);
        try{
            String fieldName = Global.getFieldName();
            // For printing, the user name comes from the Latin name field instead.
            if (print)fieldName = Global.getFieldLatinName();
            // Spinner position 0 becomes -1 and skips the State filter; position 1 becomes 0, the
            // State value that the CASE below labels as add.
            int OperationIndex = spinnerOperation.getIndex() - 1;
            int BillNum = editBillNum.getInt();
            String startDate = editStartDate.getDate();
            String endDate = editEndDate.getDateEnd();
            String UsersGUID = editUsers.getGUID();
            String billGUID = editBillNum.getStr();
            // Exactly 36 characters counts as a GUID, and the number filter is cleared. Any other
            // length clears billGUID, so text such as 125 filters by number only.
            if(billGUID.length()!=36)billGUID = "";else BillNum = 0;

            String sql = "";
            // ModifiedDate is selected three times so that the Date and Time columns each get
            // their own alias for the same value.
            sql = sql + " select  '' as Number, UserStatus.Notes as Notes, UserStatus.State, UserStatus.TableID, UserStatus.CardGUID, UserStatus.UserGUID, UserStatus.ModifiedDate as Date, UserStatus.ModifiedDate, UserStatus.ModifiedDate as Time, UserStatus.GUID ";
            // State values 0, 1 and 2 become the localized add, modified and delete labels; any
            // other value gives an empty name.
            sql = sql + " , Case State ";
            sql = sql + "     When "+Integer.toString(0)+" then '"+Global.getLang(R.string.add)+"'";
            sql = sql + "     When "+Integer.toString(1)+" then '"+Global.getLang(R.string.modified)+"'";
            sql = sql + "     When "+Integer.toString(2)+" then '"+Global.getLang(R.string.delete)+"'";
            sql = sql + "     else '' ";
            sql = sql + "   end as StateName ";
            sql = sql + " , Users."+fieldName+" as UserName ";
            // Each of the four card tables is left-joined on CardGUID, so a row takes its number
            // and name from whichever table holds that GUID. Coalesce turns a missing match into
            // 0, an empty name or the zero GUID.
            sql = sql + " , Coalesce(Pos.Number, 0) as PosNumber  ";
            sql = sql + " , Coalesce(PosPatterns.Name, '') as PosName  ";
            sql = sql + " , Coalesce(PosBonds.Number, 0) as PosBondsNumber  ";
            sql = sql + " , Coalesce(PosBondsPatterns.Name, '') as PosBondsName  ";
            sql = sql + " , Coalesce(Bills.Number , 0) as BillNumber  ";
            sql = sql + " , Coalesce(BillsPatterns.Name, '') as BillName  ";
            sql = sql + " , Coalesce(Bonds.Number, 0) as BondsNumber  ";
            sql = sql + " , Coalesce(BondsPatterns.Name, '') as BondsName  ";
            sql = sql + " , Coalesce(Pos.Guid, '00000000-0000-0000-0000-000000000000') as PosGUID  ";
            sql = sql + " , Coalesce(PosBonds.Guid, '00000000-0000-0000-0000-000000000000') as PosBondsGUID  ";
            sql = sql + " , Coalesce(Bills.Guid, '00000000-0000-0000-0000-000000000000') as BillGUID  ";
            sql = sql + " , Coalesce(Bonds.Guid, '00000000-0000-0000-0000-000000000000') as BondsGUID ";
            sql = sql + " from UserStatus ";
            // The inner join drops any UserStatus row whose UserGUID has no match in Users.
            sql = sql + " inner join Users on Users.Guid = UserStatus.UserGUID ";
            sql = sql + " left join Pos on Pos.Guid = UserStatus.CardGUID ";
            sql = sql + " left join PosBonds on PosBonds.Guid = UserStatus.CardGUID ";
            sql = sql + " left join Bills on Bills.Guid = UserStatus.CardGUID ";
            sql = sql + " left join Bonds on Bonds.Guid = UserStatus.CardGUID ";
            sql = sql + " left join PosPatterns on PosPatterns.Guid = Pos.PosPatternsGUID ";
            sql = sql + " left join PosBondsPatterns on PosBondsPatterns.Guid = PosBonds.BondsPatternsGUID ";
            sql = sql + " left join BillsPatterns on BillsPatterns.Guid = Bills.BillsPatternsGUID ";
            sql = sql + " left join BondsPatterns on BondsPatterns.Guid = Bonds.BondsPatternsGUID ";
            // Both bounds are inclusive and compared against the date strings from the editors;
            // getDateEnd supplies the upper one.
            sql = sql + " where UserStatus.ModifiedDate >= '" + startDate + "' ";
            sql = sql + " and UserStatus.ModifiedDate <= '" + endDate + "' ";
            if (UsersGUID.equals("00000000-0000-0000-0000-000000000000") == false) {sql = sql + " and UserStatus.UserGUID = '" + UsersGUID + "' ";}
            if (OperationIndex != -1) {sql = sql + " and UserStatus.State = " + Integer.toString(OperationIndex) + " ";}
            // A number matches if any of the four card tables carries it, so one number can return
            // rows for several document types.
            if (BillNum != 0) {
                sql = sql + " and (";
                sql = sql+" (Coalesce(Pos.Number, 0) = " + Integer.toString(BillNum) + ")";
                sql = sql + " or (Coalesce(PosBonds.Number, 0) = " + Integer.toString(BillNum) + ")";
                sql = sql + " or (Coalesce(Bonds.Number, 0) = " + Integer.toString(BillNum) + ")";
                sql = sql + " or (Coalesce(Bills.Number, 0) = " + Integer.toString(BillNum) + ")";
                sql = sql + ") ";
            }
            if (!billGUID.equals("")) {
                // typed text, quotes escaped for the SQL literal
                String safeGUID = billGUID.replace("'", "''");
                sql = sql + " and (";
                sql = sql+" (Pos.GUID = '" + safeGUID + "')";
                sql = sql + " or (PosBonds.GUID = '" + safeGUID + "')";
                sql = sql + " or (Bonds.GUID = '" + safeGUID + "')";
                sql = sql + " or (Bills.GUID = '" + safeGUID + "')";
                sql = sql + ") ";
            }
            // Sorts by TableID first, then by Number and ModifiedDate within it.
            sql = sql + " order by UserStatus.TableID, UserStatus.Number, UserStatus.ModifiedDate ";

            Intent intent;
            // The preview receives the SQL, the title and the formatted date range as extras;
            // currency is sent empty.
            intent = new Intent(this,RecordUsageStatusPreview.class);
            intent.putExtra("title",Global.getLang(R.string.record_usage_status));
            intent.putExtra("date",Global.getDateReport(startDate,endDate));
            intent.putExtra("currency","");
            intent.putExtra("sql",sql);
            startActivity(intent);
        }catch (Exception ex){
            // Any failure in reading the inputs or building the query is logged under Acc296, and
            // no preview opens.
            Global.addError("Acc296",ex);}
    }
    public void clickCancel(View v){
        finish();
    }



}
