/*
 * Shows the chart of accounts as an indented flat list and opens an account's card when an item is
 * picked. loadItems reads every account with IsView = 1, ordered by Code, into accountRows.
 * buildTree walks those rows depth first from the root parent value, writing each account it
 * reaches into treeNodes with a level starting at 1. A final pass copies the nodes into items with
 * levels shifted to start at 0. buildTree and loadItems share lastIndex, the last filled slot of
 * treeNodes.
 */
package acc.app.accapp;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.TreeChartActivity;
import acc.db.arbdatabase.TreeItem;

import android.content.Intent;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class ChartAccounts extends TreeChartActivity {
    /**
     * accountRows keeps query order and treeNodes keeps tree order; both are sized to the query's
     * row count.
     */
    public AccountRow[] accountRows;
    public TreeNode[] treeNodes;
    /**
     * A value of -1 means no node has been placed. It is reset at the start of every load because
     * buildTree only ever increments it.
     */
    public int lastIndex = -1;

    public final class AccountRow {
        public String guid;
        public String code;
        public String name;
        public String parentGuid;
    }
    /**
     * level is 1 for nodes directly under the root parent value and grows by one per generation.
     */
    public final class TreeNode {
        public String guid;
        public String code;
        public String name;
        public boolean hasChildren;
        public int level;

        TreeNode() {
            guid = "00000000-0000-0000-0000-000000000000";
            code = "";
            name = "";
            hasChildren = false;
            level = 0;
        }
    }

    @Override
    public final void openItem(TreeItem child) {
        // A null pick is ignored.
        if (child == null) {
            return;
        }

        try {
            Intent intent = new Intent(this, CardAccounts.class);
            // The chosen account's GUID is handed to CardAccounts under the "GUID" extra.
            intent.putExtra("GUID", child.guid);
            startActivity(intent);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc553", ex);
        }
    }
    @Override
    public final void loadItems() {
        lastIndex = -1;
        {
            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(AppContext.getString(R.string.chart_accounts));
        }

        String sql = " select GUID, Code, " + AppContext.getNameField() + " as Name, ParentGUID"
                + " from Accounts "
                + " where IsView = 1 "
                + " order by Code ";

        try {
            ArbDbCursor cursor = null;
            try {
                cursor = AppContext.getDatabase().rawQuery(sql);
                // Rows never reached from the root leave trailing null slots in treeNodes. The
                // copy below reads only up to lastIndex, so it never touches them.
                accountRows = new AccountRow[cursor.getCountRow()];
                treeNodes = new TreeNode[cursor.getCountRow()];

                cursor.moveToFirst();
                int index = -1;
                while (!cursor.isAfterLast()) {
                    index++;
                    accountRows[index] = new AccountRow();
                    accountRows[index].guid = cursor.getGuid("GUID");
                    accountRows[index].code = cursor.getStr("Code");
                    accountRows[index].name = cursor.getStr("Name");
                    accountRows[index].parentGuid = cursor.getGuid("ParentGUID");

                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc486", ex);
        }

        // Rows whose ParentGUID equals this constant become level-1 nodes. Each node is followed
        // at once by its descendants, and siblings keep Code order because accountRows is sorted
        // by Code.
        buildTree(0, "00000000-0000-0000-0000-000000000000");

        //Convert Tree to Childs
        try {
            // When no node was placed, items is left as it was.
            if (lastIndex == -1)
                return;

            // zeroIndex is the last written slot of items. For A at level 1 with child A1 at level
            // 2, then B at level 1, the items are A at 0, A1 at 1 and B at 0.
            int zeroIndex = -1;
            items = new TreeItem[lastIndex + 1];
            for (int i = 0; i < items.length; i++) {
                if (treeNodes[i].level == 1) {
                    zeroIndex++;
                    items[zeroIndex] = new TreeItem();
                    items[zeroIndex].guid = treeNodes[i].guid;
                    items[zeroIndex].level = treeNodes[i].level - 1;
                    items[zeroIndex].code = treeNodes[i].code;
                    items[zeroIndex].name = treeNodes[i].name;
                    items[zeroIndex].hasChildren = treeNodes[i].hasChildren;

                    boolean add = true;
                    // Copies the nodes after a level-1 node until the next level-1 node appears.
                    // Because treeNodes is in depth-first order, every placed node lands in items
                    // once, and the outer loop skips deeper nodes because they were already copied
                    // here.
                    for (int i2 = i + 1; i2 < items.length; i2++) {
                        if (add && treeNodes[i2].level == 1) {
                            add = false;
                        }
                        if (add) {
                            zeroIndex++;
                            items[zeroIndex] = new TreeItem();
                            items[zeroIndex].guid = treeNodes[i2].guid;
                            items[zeroIndex].level = treeNodes[i2].level - 1;
                            items[zeroIndex].code = treeNodes[i2].code;
                            items[zeroIndex].name = treeNodes[i2].name;
                            items[zeroIndex].hasChildren = treeNodes[i2].hasChildren;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc484", ex);
        }
    }
    /**
     * Returns true when at least one row has parentGuid as its parent. On an exception it logs and
     * returns false, and lastIndex keeps whatever progress was made.
     */
    public final boolean buildTree(int level, String parentGuid) {
        boolean hasChildren = false;
        try {
            for (int i = 0; i < accountRows.length; i++) {
                if (accountRows[i].parentGuid.equals(parentGuid)) {
                    String guid;
                    hasChildren = true;

                    // The slot is claimed before recursing, so a parent always comes before its
                    // descendants in treeNodes.
                    lastIndex++;
                    int index = lastIndex;
                    treeNodes[index] = new TreeNode();
                    treeNodes[index].guid = accountRows[i].guid;
                    treeNodes[index].code = accountRows[i].code;
                    treeNodes[index].name = accountRows[i].name;
                    guid = treeNodes[index].guid;

                    treeNodes[index].level = level + 1;

                    // A node is marked as having children only when the recursive call placed at
                    // least one row under it.
                    if (buildTree(treeNodes[index].level, guid)) {
                        treeNodes[index].hasChildren = true;
                    }
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc552", ex);
            return false;
        }
        return hasChildren;
    }

}
