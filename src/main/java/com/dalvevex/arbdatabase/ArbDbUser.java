/*
 * Holds the current user's permissions and settings in static state and answers permission
 * questions from it. reload is the entry point: it copies the user's customize settings and sets
 * isAdmin. For non-admins it then loads permission rows into memory through reloadMemoryUser and
 * builds the visible pattern lists through setDefaultPatterns, which depends on those rows because
 * it filters with isView. getField and its wrappers read the loaded rows, and admins get Allow.
 * Failures are logged through ArbDbGlobal.addError with a code rather than thrown.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbsqlserver.ArbDbCursor;

public class ArbDbUser {
    /**
     * Permission rows for the current non-admin user, one per KeyName; null before loading or
     * after a failed load, which getField treats as Block.
     */
    private static ArbDbClass.UserPower[] userPower;

    /**
     * Settings of the current user; reload copies values into this same instance field by field
     * rather than replacing it.
     */
    public static ArbDbClass.CustomizeUsers customize = new ArbDbClass.CustomizeUsers();
    /**
     * These four strings hold comma-separated, quoted GUID lists built by setDefaultPatterns and
     * wrapped in parentheses. They stay empty when nothing qualifies or the user is admin.
     */
    public static String posListGUID = "";
    public static String posBondsListGUID = "";
    public static String billListGUID = "";
    public static String accBondsListGUID = "";

    /**
     * Starts true, so before reload runs every getField call returns Allow.
     */
    public static boolean isAdmin = true;
    public static void reloadMemoryUser(String userPowerGUID){
        try {
            // Selects the five permission columns of every row under the given parent GUID.
            String select = " select KeyName, ViewID, AddID, ModifiedID, DeleteID, BrowseID from UserPower where ParentGUID = '" + userPowerGUID + "' ";
            ArbDbCursor dbCursor = null;
            try {
                dbCursor = ArbDbGlobal.con().rawQuery(select);
                // The array is sized from the row count up front and filled by index in cursor
                // order, so index runs from 0 to count-1.
                userPower = new ArbDbClass.UserPower[dbCursor.getCountRow()];
                int index = -1;
                for (dbCursor.moveToFirst(); !dbCursor.isAfterLast(); dbCursor.moveToNext()) {
                    index++;
                    userPower[index] = new ArbDbClass.UserPower();
                    userPower[index].keyName = dbCursor.getStr("KeyName");
                    userPower[index].viewID = convertToType(dbCursor.getInt("ViewID"));
                    userPower[index].addID = convertToType(dbCursor.getInt("AddID"));
                    userPower[index].modifiedID = convertToType(dbCursor.getInt("ModifiedID"));
                    userPower[index].deleteID = convertToType(dbCursor.getInt("DeleteID"));
                    userPower[index].browseID = convertToType(dbCursor.getInt("BrowseID"));
                }
            } finally {
                if (dbCursor != null)
                    dbCursor.close();
            }
        }catch(Exception ex) {
            // Clearing the array on failure makes getField return Block for every key of a
            // non-admin user, rather than reuse the previous user's rows.
            userPower = null;
            ArbDbGlobal.addError("DB428", ex);
        }
    }
    /**
     * يرجع هل هذا المستخدم له صلاحية في هذا الحقل أم لا
     *
     * @param fieldName اسم الحقل
     * @param keyName المفتاح أو الاسم المختصر للكود المستدعي
     */
    public static ArbDbClass.TypeFieldUser getField(String fieldName, String keyName){
        // Decision order: admin gets Allow, and no loaded rows gives Block. Otherwise the first
        // row whose KeyName matches, with fieldName one of the five columns, decides. A key with
        // no row, or a field name not among the five, falls through to Allow, as does any
        // exception after it is logged.
        if(isAdmin)
            return ArbDbClass.TypeFieldUser.Allow;
        try{
            if(userPower == null)
                return ArbDbClass.TypeFieldUser.Block;
            if(userPower != null){
                for(int i = 0;i < userPower.length;i++){
                    // A matching row with an unknown fieldName does not return; the loop goes on
                    // to later rows.
                    if(userPower[i].keyName.equals(keyName)) {
                        if(fieldName.equals("ViewID"))
                            return userPower[i].viewID;
                        else if(fieldName.equals("AddID"))
                            return userPower[i].addID;
                        else if(fieldName.equals("ModifiedID"))
                            return userPower[i].modifiedID;
                        else if(fieldName.equals("DeleteID"))
                            return userPower[i].deleteID;
                        else if(fieldName.equals("BrowseID"))
                            return userPower[i].browseID;
                    }
                }
            }
            // إذا كان الحقل غير موجود (مستثنى) يتم التصريح
            return ArbDbClass.TypeFieldUser.Allow;

        }catch (Exception ex){
            ArbDbGlobal.addError("DB429", ex);
        }
        return ArbDbClass.TypeFieldUser.Allow;
    }

    public static boolean isView(String keyName){
        // Only Allow counts as true; Low, Medium, High and Block all give false. For example, a
        // stored ViewID of 2 maps to Low and isView returns false.
        return getField("ViewID", keyName) == ArbDbClass.TypeFieldUser.Allow;
    }

    public static boolean isAdd(String keyName){
        return getField("AddID", keyName) == ArbDbClass.TypeFieldUser.Allow;
    }

    public static boolean isModified(String keyName){
        return getField("ModifiedID", keyName) == ArbDbClass.TypeFieldUser.Allow;
    }

    public static boolean isDelete(String keyName){
        return getField("DeleteID", keyName) == ArbDbClass.TypeFieldUser.Allow;
    }

    /**
     * Returns the level itself so callers can tell Low, Medium and High apart, which the boolean
     * helpers cannot.
     */
    public static ArbDbClass.TypeFieldUser getTypeView(String keyName){
        return getField("ViewID", keyName);
    }
    public static ArbDbClass.TypeFieldUser getTypeAdd(String keyName){
        return getField("AddID", keyName);
    }
    public static ArbDbClass.TypeFieldUser getTypeModified(String keyName){
        return getField("ModifiedID", keyName);
    }
    public static ArbDbClass.TypeFieldUser getTypeDelete(String keyName){
        return getField("DeleteID", keyName);
    }
    public static ArbDbClass.TypeFieldUser getTypeBrowse(String keyName){
        return getField("BrowseID", keyName);
    }
    public static void reload(boolean isAdminParam, String userPowerGUID, ArbDbClass.CustomizeUsers customizeParam) {
        customize.costGUID = customizeParam.costGUID;
        customize.storeGUID = customizeParam.storeGUID;
        customize.branchGUID = customizeParam.branchGUID;
        customize.custAccGUID = customizeParam.custAccGUID;
        customize.bankAccGUID = customizeParam.bankAccGUID;
        customize.cashAccGUID = customizeParam.cashAccGUID;
        customize.groupGUID = customizeParam.groupGUID;
        customize.storeAccGUID = customizeParam.storeAccGUID;
        customize.printerGUID = customizeParam.printerGUID;
        customize.maxDiscRate = customizeParam.maxDiscRate;

        customize.isShowAccountOnly = customizeParam.isShowAccountOnly;
        customize.isShowPatternsOnly = customizeParam.isShowPatternsOnly;

        isAdmin = isAdminParam;

        // Lists are cleared on every reload, so an admin, for whom setDefaultPatterns is not
        // called, ends with all four empty.
        posListGUID = "";
        posBondsListGUID = "";
        billListGUID = "";
        accBondsListGUID = "";

        if (isAdminParam) {
            ArbDbGlobal.addMes("isAdmin: true");
        } else {
            ArbDbGlobal.addMes("isAdmin: false");
            // Order matters: setDefaultPatterns filters patterns with isView, which reads the rows
            // reloadMemoryUser has just loaded.
            reloadMemoryUser(userPowerGUID);
            setDefaultPatterns();
        }
    }
    private static void setDefaultPatterns(){
        try {
            if(isAdmin)
                return;
            posListGUID = "";
            posBondsListGUID = "";
            billListGUID = "";
            accBondsListGUID = "";

            ArbDbCursor dbCursor = null;
            try {
                // One row per visible pattern, with its GUID in its own table's column and null in the others.
                String sql = " select GUID as PosPatternsGUID, null as PosBondsPatternsGUID, null as BillsPatternsGUID, null as BondsPatternsGUID from PosPatterns where IsView = 1" +
                        " union all select null, GUID, null, null from PosBondsPatterns where IsView = 1" +
                        " union all select null, null, GUID, null from BillsPatterns where IsView = 1" +
                        " union all select null, null, null, GUID from BondsPatterns where IsView = 1";

                // Runs on the conSync connection, while permission rows come from con.
                dbCursor = ArbDbGlobal.conSync().rawQuery(sql);
                for (dbCursor.moveToFirst(); !dbCursor.isAfterLast(); dbCursor.moveToNext()) {
                    String posGUID = dbCursor.getGuid("PosPatternsGUID");
                    // Each of the four columns is handled the same way. A GUID joins its list only
                    // if isView allows it as a key and the list does not already contain it as a
                    // substring, with commas between quoted entries.
                    if(!posGUID.equals("00000000-0000-0000-0000-000000000000") && isView(posGUID) && !posListGUID.contains(posGUID)){
                        if(!posListGUID.equals(""))
                            posListGUID += ",";
                        posListGUID += "'" + posGUID + "'";
                    }
                    String posBondsGUID = dbCursor.getGuid("PosBondsPatternsGUID");
                    if(!posBondsGUID.equals("00000000-0000-0000-0000-000000000000") && isView(posBondsGUID) && !posBondsListGUID.contains(posBondsGUID)){
                        if(!posBondsListGUID.equals(""))
                            posBondsListGUID += ",";
                        posBondsListGUID += "'" + posBondsGUID + "'";
                    }
                    String billListGUIDGUID = dbCursor.getGuid("BillsPatternsGUID");
                    if(!billListGUIDGUID.equals("00000000-0000-0000-0000-000000000000") && isView(billListGUIDGUID) && !billListGUID.contains(billListGUIDGUID)){
                        if(!billListGUID.equals(""))
                            billListGUID += ",";
                        billListGUID += "'" + billListGUIDGUID + "'";
                    }
                    String accBondsListGUIDGUID = dbCursor.getGuid("BondsPatternsGUID");
                    if(!accBondsListGUIDGUID.equals("00000000-0000-0000-0000-000000000000") && isView(accBondsListGUIDGUID) && !accBondsListGUID.contains(accBondsListGUIDGUID)){
                        if(!accBondsListGUID.equals(""))
                            accBondsListGUID += ",";
                        accBondsListGUID += "'" + accBondsListGUIDGUID + "'";
                    }
                }
                // Worked example: two viewable pos patterns g1 and g2 build 'g1' then 'g1','g2',
                // and this step turns that into ('g1','g2'); an empty list stays empty.
                if(!posListGUID.equals(""))
                    posListGUID = "(" + posListGUID + ")";
                if(!posBondsListGUID.equals(""))
                    posBondsListGUID = "(" + posBondsListGUID + ")";
                if(!billListGUID.equals(""))
                    billListGUID = "(" + billListGUID + ")";
                if(!accBondsListGUID.equals(""))
                    accBondsListGUID = "(" + accBondsListGUID + ")";
            } finally {
                if (dbCursor != null)
                    dbCursor.close();
            }
        }catch(Exception ex) {
            ArbDbGlobal.addError("DB430", ex);
        }
    }
    public static void updateSyncUsers(){
        try {
            // Nothing is written while the offline flag isConOffline1 is set.
            if (ArbDbGlobal.isConOffline1)
                return;
            // No where clause, so every row in Users gets the current time as ModifiedDate.
            String sql = " update Users set ModifiedDate = '" + ArbDbGlobal.getDateTimeNow() + "'";
            ArbDbGlobal.con().execSQL(sql);
        }catch (Exception ex ){
            ArbDbGlobal.addError("DB108", ex);
        }
    }

    /**
     * Maps stored codes 0 to 4 onto Block, Allow, Low, Medium and High; any other code, such as 7
     * or -1, falls back to Allow at the end.
     */
    private static ArbDbClass.TypeFieldUser convertToType(int type){
        if(type == 0)
            return ArbDbClass.TypeFieldUser.Block;
        else if(type == 1)
            return ArbDbClass.TypeFieldUser.Allow;
        else if(type == 2)
            return ArbDbClass.TypeFieldUser.Low;
        else if(type == 3)
            return ArbDbClass.TypeFieldUser.Medium;
        else if(type == 4)
            return ArbDbClass.TypeFieldUser.High;
        return ArbDbClass.TypeFieldUser.Allow;
    }
}
