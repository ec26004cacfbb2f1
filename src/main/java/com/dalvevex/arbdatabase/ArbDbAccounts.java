/*
 * Flattens the account hierarchy into the accTree array in depth-first order, with siblings sorted
 * by Code, and records each node's level and whether it has children. The array is sized once, on
 * first use, to the Accounts row count read from the sync connection, and indexAccTree is a shared
 * write position that recursive calls move forward. getTreeAcccountMaster starts from one account
 * row and getTreeAcccount starts from a parent's children. Neither resets the index, so a second
 * pass on the same instance continues writing after the first.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbsqlserver.ArbDbCursor;

public class ArbDbAccounts {
    /**
     * Starts at -1 so that the first increment writes slot 0.
     */
    private int indexAccTree = -1;
    public  ArbDbClass.AccTree[] accTree;

    /**
     * Allocates the array once, with its length fixed to the row count at that moment.
     */
    private void checkStart() {
        if (accTree == null)
            accTree = new ArbDbClass.AccTree[ArbDbGlobal.conSync().getCount("Accounts")];
    }

    /**
     * Appends each child of parentGuid at levelParent + 1 and recurses into that child before
     * moving to the next sibling. It returns true if any child was found, and the caller uses this
     * to set isParent. Example: children A (which has child A1) and B under level 0 give A at 1,
     * A1 at 2, then B at 1.
     */
    public boolean getTreeAcccount(String parentGuid, int levelParent) {
        checkStart();

        String sql = " select GUID, Name, Code, LatinName" +
                " from Accounts" +
                " where ParentGUID = '" + parentGuid + "'" +
                " order by Code ";

        boolean isFind = false;
        try {
            // Each level of recursion keeps its own cursor open while it descends.
            ArbDbCursor c = ArbDbGlobal.conSync().rawQuery(sql);
            boolean isFindRows;
            try {
                isFindRows = false;
                c.moveToFirst();
                while (!(c.isAfterLast())) {
                    indexAccTree++;
                    accTree[indexAccTree] = new ArbDbClass.AccTree();
                    accTree[indexAccTree].guid       = c.getGuid("GUID");
                    accTree[indexAccTree].code       = c.getStr("Code");
                    accTree[indexAccTree].name       = c.getStr("Name");
                    accTree[indexAccTree].latin      = c.getStr("LatinName");
                    accTree[indexAccTree].levelParent = levelParent + 1;
                    // The recursion moves indexAccTree on, so keep this node's index
                    int index = indexAccTree;
                    if (getTreeAcccount(accTree[index].guid, accTree[index].levelParent))
                        accTree[index].isParent = true;

                    c.moveToNext();
                    isFindRows = true;
                }
            } finally {
                if (c != null)
                    c.close();
            }
            // An exception leaves the result false and is logged as DB341.
            isFind = isFindRows;
        } catch (Exception e) {
            ArbDbGlobal.addError("DB341", e);
        }

        return isFind;
    }


    /**
     * Writes the row whose GUID equals parentGuid, so the starting account comes first, and then
     * writes its subtree through getTreeAcccount.
     */
    public boolean getTreeAcccountMaster(String parentGuid, int levelParent) {
        checkStart();

        String sql = " select GUID, Name, Code, LatinName" +
                " from Accounts" +
                " where GUID = '" + parentGuid + "'" +
                " order by Code ";

        boolean isFind = false;
        try {
            ArbDbCursor c = ArbDbGlobal.conSync().rawQuery(sql);
            boolean isFindRows;
            try {
                isFindRows = false;
                c.moveToFirst();
                while (!(c.isAfterLast())) {
                    indexAccTree++;
                    accTree[indexAccTree] = new ArbDbClass.AccTree();
                    accTree[indexAccTree].guid    = c.getGuid("GUID");
                    accTree[indexAccTree].code    = c.getStr("Code");
                    accTree[indexAccTree].name    = c.getStr("Name");
                    accTree[indexAccTree].latin   = c.getStr("LatinName");
                    accTree[indexAccTree].levelParent = levelParent + 1;
                    // The recursion moves indexAccTree on, so keep this node's index
                    int index = indexAccTree;
                    if (getTreeAcccount(accTree[index].guid, accTree[index].levelParent))
                        accTree[index].isParent = true;

                    c.moveToNext();
                    isFindRows = true;
                }
            } finally {
                if (c != null)
                    c.close();
            }
            isFind = isFindRows;
        } catch (Exception e) {
            ArbDbGlobal.addError("DB342", e);
        }

        return isFind;
    }

}
