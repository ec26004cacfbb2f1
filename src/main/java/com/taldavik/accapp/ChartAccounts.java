/*
 * Shows visible accounts as a tree and opens an account's card when a row is tapped. fullData
 * reads all visible accounts ordered by Code. It then has getTreeAcccount walk them recursively
 * from the all-zero parent GUID into accTree in depth-first order, each parent followed by its
 * descendants. Last, it copies that order into the inherited treeNode array, with levels shifted
 * to start at 0. Accounts whose parent chain never reaches the starting GUID are left out of the
 * tree.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbTreeActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class ChartAccounts extends ArbDbTreeActivity {

    /**
     * Raw rows in Code order, which getTreeAcccount scans in full for each parent, so siblings
     * keep Code order.
     */
    private Accounts[] accounts;
    /**
     * Depth-first copy of the reachable accounts. It is sized to the full row count, so slots
     * beyond indexAccTree stay null.
     */
    private AccTree[] accTree;
    /**
     * Index of the last filled accTree slot, or -1 when none is filled. Each fullData resets it
     * before the walk.
     */
    private int indexAccTree = -1;

    @Override
    public void fullData() {
        indexAccTree = -1;
        int indexTree = -1;
        ((TextView) findViewById(R.id.textTitle)).setText(Global.getLang(R.string.chart_accounts));

        String condition = " select GUID, Code, " + Global.getFieldName() + " as Name, ParentGUID from Accounts "
                + " where IsView = 1 "
                + " order by Code ";
        ArbDbCursor itemCursor = null;
        try {
            try {
                itemCursor = Global.conSync().rawQuery(condition);
                // Both arrays are sized from one row count, which guarantees accTree can hold
                // every account the walk reaches.
                accounts = new Accounts[itemCursor.getCountRow()];
                accTree = new AccTree[itemCursor.getCountRow()];
                int index = -1;
                itemCursor.moveToFirst();
                while (!itemCursor.isAfterLast()) {
                    index++;
                    accounts[index] = new Accounts();
                    accounts[index].guid = itemCursor.getGuid("GUID");
                    accounts[index].code = itemCursor.getStr("Code");
                    accounts[index].name = itemCursor.getStr("Name");
                    accounts[index].parentGUID = itemCursor.getGuid("ParentGUID");
                    itemCursor.moveToNext();
                }
            } finally {
                if (itemCursor != null)
                    itemCursor.close();
            }
        } catch (Exception e) {
            Global.addError("Acc486", e);
        }

        // The top-level accounts are those whose ParentGUID equals this GUID, and they get
        // levelParent 1.
        getTreeAcccount("00000000-0000-0000-0000-000000000000", 0);

        try {
            // With no reachable accounts, treeNode is not rebuilt and keeps whatever it held
            // before.
            if (indexAccTree == -1) return;
            treeNode = new ArbDbClass.TTreeNode[indexAccTree + 1];
            boolean isChild;
            // accTree is already in depth-first order, so this loop copies it unchanged. Each
            // level-1 entry is copied, then the entries after it are copied until the next level-1
            // entry. For example, [A(1), A1(2), B(1)] becomes A at level 0, A1 at level 1, then B
            // at level 0. The id field keeps the accTree index.
            for (int i = 0; i < treeNode.length; i++) {
                isChild = true;
                if (accTree[i].levelParent == 1) {
                    indexTree++;
                    treeNode[indexTree] = new ArbDbClass.TTreeNode();
                    treeNode[indexTree].id = i;
                    treeNode[indexTree].guid = accTree[i].guid;
                    treeNode[indexTree].level = accTree[i].levelParent - 1;
                    treeNode[indexTree].code = accTree[i].code;
                    treeNode[indexTree].name = accTree[i].name;
                    treeNode[indexTree].isParent = accTree[i].isParent;
                    for (int ii = i + 1; ii < treeNode.length; ii++) {
                        if (!isChild) {
                            break;
                        }
                        ;

                        if (accTree[ii].levelParent == 1) {
                            isChild = false;
                            break;
                        }
                        indexTree++;
                        treeNode[indexTree] = new ArbDbClass.TTreeNode();
                        treeNode[indexTree].id = ii;
                        treeNode[indexTree].guid = accTree[ii].guid;
                        treeNode[indexTree].level = accTree[ii].levelParent - 1;
                        treeNode[indexTree].code = accTree[ii].code;
                        treeNode[indexTree].name = accTree[ii].name;
                        treeNode[indexTree].isParent = accTree[ii].isParent;
                    }
                }
            }
        } catch (Exception e) {
            Global.addError("Acc484", e);
        }
    }

    /**
     * Returns true when at least one account has parentGUID as its parent. The caller uses that to
     * flag a node as a parent. An exception is logged and reported as false.
     */
    private boolean getTreeAcccount(String parentGUID, int level) {
        boolean isParentGroup = false;
        try {
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].parentGUID.equals(parentGUID)) {
                    indexAccTree++;
                    accTree[indexAccTree] = new AccTree();
                    accTree[indexAccTree].guid = accounts[i].guid;
                    accTree[indexAccTree].code = accounts[i].code;
                    accTree[indexAccTree].name = accounts[i].name;
                    accTree[indexAccTree].levelParent = level + 1;
                    // The recursive call moves indexAccTree, so keep this node's index
                    int current = indexAccTree;
                    // Marks the node as a parent only when the recursive walk added at least one
                    // child under it.
                    if (getTreeAcccount(accTree[current].guid, accTree[current].levelParent)) {
                        accTree[current].isParent = true;
                    }
                    isParentGroup = true;
                }
            }
        } catch (Exception e) {
            Global.addError("Acc552", e);
            isParentGroup = false;
        }
        return isParentGroup;
    }

    @Override
    public void clickRow(ArbDbClass.TTreeNode list) {
        // A null row is ignored; otherwise the account's GUID is passed to CardAccounts.
        if (list == null) return;
        try {
            Intent card;
            card = new Intent(this, CardAccounts.class);
            card.putExtra("GUID", list.guid);
            startActivity(card);
        } catch (Exception e) {
            Global.addError("Acc553", e);
        }
    }

    //Arrays
    private class Accounts {
        String guid;
        String code;
        String name;
        String parentGUID;
    }

    /**
     * One node of the depth-first list. levelParent is 1 for top-level accounts, and isParent is
     * false unless the walk found children.
     */
    private class AccTree {
        String guid = "00000000-0000-0000-0000-000000000000";
        String code = "";
        String name = "";
        boolean isParent = false;
        int levelParent = 0;

        public AccTree() {
        }
    }
}
