/*
 * Shows the parts tree and opens the parts card for a tapped row. fullData reads every Parts row
 * ordered by Code and sizes treeNode to the row count. getTreeGroup then recursively fills
 * treeNode in depth-first order from the all-zero parent GUID, with every row flagged as a parent.
 * Rows whose parent chain never reaches that GUID get no slot, so the last entries of treeNode
 * stay null.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbTreeActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class ChartParts extends ArbDbTreeActivity  {

	private Groups[] groups;
	/**
	 * Index of the last filled treeNode slot. It is shared by the recursion and reset to -1 at the
	 * start of fullData.
	 */
	private int indexTree = -1;

	@Override
	public void fullData() {
		indexTree = -1;
		((TextView) findViewById(R.id.textTitle)).setText( Global.getLang(R.string.chart_parts) );

		String condition = " select GUID, Code, " + Global.getFieldName() + " as Name, ParentGUID from Parts "
                + " order by Code ";
		try{
			ArbDbCursor itemCursor = Global.conSync().rawQuery( condition );
			groups = new Groups[itemCursor.getCountRow()];
			treeNode = new ArbDbClass.TTreeNode[itemCursor.getCountRow()];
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
            Global.addError("Acc776", ex);
        }

		// A starting level of -1 puts the top-level parts at level 0.
		getTreeGroup( "00000000-0000-0000-0000-000000000000", -1 );
	}
	/**
	 * Adds each child of parentGUID at level + 1 and recurses into it before the next sibling, so
	 * siblings stay in Code order. It returns whether any child was found.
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
                    getTreeGroup(treeNode[indexTree].guid, treeNode[indexTree].level);
                    isParentGroup = true;
                }
            }
        }catch (Exception ex){
            Global.addError("Acc553", ex);
            isParentGroup = false;
        }
		return isParentGroup;
	}

	/**
	 * Opens CardParts with the tapped row's GUID.
	 */
	@Override
	public void clickRow(ArbDbClass.TTreeNode list )
	{
		Intent card;
        card = new Intent(ChartParts.this, CardParts.class);
        card.putExtra("GUID", list.guid );
		startActivity(card);
	}

	//Arrays
	private class Groups{
		String guid;
		String code;
		String name;
		String parentGUID;
	}
}
