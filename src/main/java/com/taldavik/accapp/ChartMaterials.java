/*
 * Shows visible material groups and their visible materials as one tree, and opens the group or
 * material card for a tapped row. fullData sizes treeNode for all groups plus the qualifying
 * materials. getTreeGroup then walks the groups depth-first from the all-zero parent GUID, adding
 * each group, then its subgroups, then its own materials. After the walk, fullMaterials appends
 * the materials whose GroupGUID is that GUID. In a developer build, fullMaterialsError reports
 * visible groups and materials that did not get a tree slot.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbTreeActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbDeveloper;

public class ChartMaterials extends ArbDbTreeActivity {

	private Groups[] groups;
	/**
	 * Index of the last used treeNode slot. getTreeGroup and fullMaterials both advance it, so the
	 * order in which they are called decides each row's position.
	 */
	private int indexTree = -1;

	@Override
	public void fullData() {
		indexTree = -1;
        ((TextView) findViewById(R.id.textTitle)).setText(Global.getLang(R.string.chart_materials));

        String condition = " select GUID, Code, " + Global.getFieldName() + " as Name, ParentGUID from Groups "
                + " Where IsView = 1 "
                + " order by Code ";
		try{
			ArbDbCursor itemCursor = Global.conSync().rawQuery( condition );
			groups = new Groups[itemCursor.getCountRow()];
            // Slots for every group row plus every visible material of a visible group or of the
            // root, so groups and materials fit in one array.
            int lengthTN = itemCursor.getCountRow() + Global.conSync()
                    .getCount("Materials", "IsView = 1 and (GroupGUID in (select GUID from Groups Where IsView = 1) or GroupGUID = '00000000-0000-0000-0000-000000000000')");
            Global.addMes("fullData: " + Integer.toString( lengthTN ));
            treeNode = new ArbDbClass.TTreeNode[lengthTN];
			try{
				int index = -1;
				itemCursor.moveToFirst();
				while( !itemCursor.isAfterLast() ){
					index++;
					groups[index] = new Groups();
					groups[index].guid = itemCursor.getGuid("GUID");
					groups[index].code = itemCursor.getStr("Code");
	                groups[index].name = itemCursor.getStr("Name");
	                groups[index].parentGUID = itemCursor.getGuid("ParentGUID");
					itemCursor.moveToNext();
				}
			} finally {
				if( itemCursor != null )
					itemCursor.close();
			}
        } catch (Exception ex) {
            Global.addError("Acc772", ex);
        }

		// Both walks start from the same GUID. Groups come first, and the materials directly under
		// that GUID follow every group, at level 1.
		getTreeGroup( "00000000-0000-0000-0000-000000000000", -1 );
        fullMaterials( "00000000-0000-0000-0000-000000000000", 0);
        if( ArbDeveloper.isApp )
            fullMaterialsError();
    }
    /**
     * For every visible group and material, scans treeNode up to indexTree for its GUID and
     * reports each one not found, with its code and name. That catches items whose group is hidden
     * or unreachable.
     */
    public void fullMaterialsError(){
        boolean res;
        try{
            String condition = " select GUID, Code, Name from Groups where IsView = 1 ";
            ArbDbCursor cursor = Global.conSync().rawQuery( condition );
            try{
                cursor.moveToFirst();
                while( !cursor.isAfterLast() ){
                    String guid = cursor.getGuid("GUID");
                    res = false;
                    for( int i = 0; i <= indexTree; i++ ) {
                        if( treeNode[i].guid.equals(guid) ) {
                            res = true;
                        }
                    }
                    if( !res ){
                        Global.addMes("Groups: " + cursor.getStr("Code") + "-" + cursor.getStr("Name") );
                    }
                    cursor.moveToNext();
                }
            } finally {
                if( cursor != null )
                    cursor.close();
            }
        }catch (Exception ex){
            Global.addError("Acc773", ex);
        }
        try{
            String condition = " select GUID, Code, Name from Materials where IsView = 1 ";
            ArbDbCursor cursor = Global.conSync().rawQuery( condition );
            try{
                cursor.moveToFirst();
                while( !cursor.isAfterLast() ){
                    String guid = cursor.getGuid("GUID");
                    res = false;
                    for( int i = 0; i <= indexTree; i++ ) {
                        if( treeNode[i].guid.equals(guid) ) {
                            res = true;
                        }
                    }
                    if( !res ){
                        Global.addMes("Materials: " + cursor.getStr("Code") + "-" + cursor.getStr("Name") );
                    }
                    cursor.moveToNext();
                }
            } finally {
                if( cursor != null )
                    cursor.close();
            }
        }catch (Exception ex){
            Global.addError("Acc774", ex);
        }
    }

    /**
     * Appends the visible materials of one group, in Code order, as leaf rows one level below that
     * group. For example, a group at level 0 puts its materials at level 1.
     */
    public void fullMaterials( String groupGUID, int level ) {
            String condition = " select GUID, Code, " + Global.getFieldName() + " as Name from Materials "
                    + " where GroupGUID = '" + groupGUID  + "' and IsView = 1 "
                    + " order by Code ";
            try {
                ArbDbCursor itemCursor = Global.conSync().rawQuery(condition);
                try {
                    itemCursor.moveToFirst();
                    while (!itemCursor.isAfterLast()) {
                        indexTree++;
                        // indexTree still advances past the array end so its count stays true, but
                        // those materials are not stored.
                        if (indexTree < treeNode.length) {
                            treeNode[indexTree] = new ArbDbClass.TTreeNode();
                            // Only material rows get id set, to their own treeNode index.
                            treeNode[indexTree].id = indexTree;
                            treeNode[indexTree].guid = itemCursor.getGuid("GUID");
                            treeNode[indexTree].code = itemCursor.getStr("Code");
                            treeNode[indexTree].name = itemCursor.getStr("Name");
                            treeNode[indexTree].level = level + 1;
                            treeNode[indexTree].isParent = false;
                        }
                        itemCursor.moveToNext();
                    }
                } finally {
                    if (itemCursor != null)
                        itemCursor.close();
                }
            } catch (Exception ex) {
                Global.addError("Acc873", ex);
            }
    }

	/**
	 * Returns whether any group has parentGUID as its parent. For example, group G at level 0 with
	 * subgroup S, material m1 in G and m2 in S gives the order G(0), S(1), m2(2), m1(1).
	 */
	private boolean getTreeGroup( String parentGUID, int level ){
		boolean isParentGroup = false;
		try{
            for (int i = 0; i < groups.length; i++) {
                if (groups[i].parentGUID.equals(parentGUID)) {
                    indexTree++;
                    treeNode[indexTree] = new ArbDbClass.TTreeNode();
                    treeNode[indexTree].guid = groups[i].guid;
                    treeNode[indexTree].code = groups[i].code;
                    treeNode[indexTree].name = groups[i].name;
                    treeNode[indexTree].level = level + 1;
                    treeNode[indexTree].isParent = true;
                    // The recursive call moves indexTree, so keep this group's index
                    int current = indexTree;
                    getTreeGroup(treeNode[current].guid, treeNode[current].level);
                    // Runs after the subgroup recursion, so a group's own materials come after all
                    // of its subgroups.
                    fullMaterials(treeNode[current].guid, treeNode[current].level);
                    isParentGroup = true;
                }
            }
        }catch (Exception ex){
			Global.addError("Acc553", ex);
			isParentGroup = false;
		}
		return isParentGroup;
	}


	@Override
	public void clickRow(ArbDbClass.TTreeNode list )
	{
        if( list == null ) return;
        try {
            Intent card;
            // Group rows are flagged as parents and open CardGroups; material rows open
            // CardMaterials. Both get the row's GUID.
            if (list.isParent)
                card = new Intent(ChartMaterials.this, CardGroups.class);
            else
                card = new Intent(ChartMaterials.this, CardMaterials.class);
            card.putExtra("GUID", list.guid);
            startActivity(card);
        }catch (Exception ex){
            Global.addError("Acc553", ex);
        }
	}

	//Arrays
	private class Groups{
		String guid;
		String code;
		String name;
		String parentGUID;
	}
}
