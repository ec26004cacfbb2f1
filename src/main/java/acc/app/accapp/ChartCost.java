/*
 * Shows the cost entries as an indented flat list and opens a cost's card for the picked item.
 * loadItems reads every row of Cost, ordered by Code, into costNodes. buildTree then fills items
 * directly in depth-first order from the root parent value. lastIndex is reset on each load and
 * marks the last filled slot of items.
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

public class ChartCost extends TreeChartActivity {
    public CostNode[] costNodes;
    public int lastIndex = -1;

    public final class CostNode {
        public String guid;
        public String code;
        public String name;
        public String parentGuid;
    }

    @Override
    public final void openItem(TreeItem child) {
        // The picked item's GUID is handed to CardCost under the "GUID" extra.
        Intent intent = new Intent(this, CardCost.class);
        intent.putExtra("GUID", child.guid);
        startActivity(intent);
    }

    @Override
    public final void loadItems() {
        lastIndex = -1;
        {
            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(AppContext.getString(R.string.chart_cost));
        }

        String sql = " select GUID, Code, " + AppContext.getNameField() + " as Name, ParentGUID"
                + " from Cost "
                + " order by Code ";

        try {
            ArbDbCursor cursor = AppContext.getDatabase().rawQuery(sql);
            costNodes = new CostNode[cursor.getCountRow()];
            // items is sized to the row count, and slots for rows never reached from the root stay
            // null.
            items = new TreeItem[cursor.getCountRow()];
            try {
                cursor.moveToFirst();
                int index = -1;
                while (!cursor.isAfterLast()) {
                    index++;
                    costNodes[index] = new CostNode();
                    costNodes[index].guid = cursor.getGuid("GUID");
                    costNodes[index].code = cursor.getStr("Code");
                    costNodes[index].name = cursor.getStr("Name");
                    costNodes[index].parentGuid = cursor.getGuid("ParentGUID");

                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc771", ex);
        }

        // Starting at -1 gives entries directly under the root level 0, their children level 1,
        // and so on.
        buildTree(-1, "00000000-0000-0000-0000-000000000000");
    }
    public final void buildTree(int level, String parentGuid) {
        try {
            for (int i = 0; i < costNodes.length; i++) {
                if (costNodes[i].parentGuid.equals(parentGuid)) {
                    // The slot is claimed before recursing, so each entry is followed at once by
                    // its descendants.
                    lastIndex++;
                    TreeItem item = new TreeItem();
                    items[lastIndex] = item;
                    item.guid = costNodes[i].guid;
                    item.code = costNodes[i].code;
                    item.name = costNodes[i].name;

                    item.level = level + 1;
                    item.hasChildren = true;
                    buildTree(item.level, item.guid);
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc553", ex);
        }
    }

}
