/*
 * Post-processes preview rows after the base report reload. For each row it rewrites the name and
 * column 0, picks a text color from a state field, and stores source GUIDs so the row can link
 * back to where it came from. Row is indexed by field first, then by row.
 */
package com.taldavik.accapp;

import com.dalvevex.arbstandard.ArbConvert;

public class RecordUsageStatusPreview extends ReportPreview {
	public void endReloadAdapter(PreviewAdapter adapter) {
		super.endReloadAdapter(adapter);
		try {
			for(int c=0; c<adapter.Row[1].length; c++) {
				// Prefix the row name with the first non-empty label column and its number
				if(!adapter.Row[12][c].equals("")) {
					adapter.Row[1][c] = adapter.Row[12][c] + ": " + 
							adapter.Row[11][c];
					adapter.Row[0][c] = adapter.Row[11][c];
				} else
				if(!adapter.Row[16][c].equals("")) {
					adapter.Row[1][c] = adapter.Row[16][c] + ": " + 
							adapter.Row[15][c];
					adapter.Row[0][c] = adapter.Row[15][c];
				} else
				if(!adapter.Row[18][c].equals("")) {
					adapter.Row[1][c] = adapter.Row[18][c] + ": " + 
							adapter.Row[17][c];
					adapter.Row[0][c] = adapter.Row[17][c];
				} else
				if(!adapter.Row[14][c].equals("")) {
					adapter.Row[1][c] = adapter.Row[14][c] + ": " + 
							adapter.Row[13][c];
					adapter.Row[0][c] = adapter.Row[13][c];
				} else {
					// With no label column set, the existing name is passed through Global.getLang
					// instead.
					adapter.Row[1][c] = Global.getLang(adapter.Row[1][c]);	
				}

				//Row Color
				int state = ArbConvert.StrToInt(adapter.Row[10][c]);
				// State 2 and state 1 each get their own color; any other value gets a third.
				if(state == 2)      adapter.color[c] = -65536;
				else if(state == 1) adapter.color[c] = -13026817;
				else                        adapter.color[c] = -16777216;

				//Source links of the row
				adapter.setPosGUID(c, adapter.Row[19][c]);
				adapter.setBillGUID(c, adapter.Row[21][c]);
				adapter.sourcePreview[c].posBondGUID = adapter.Row[20][c];					
				adapter.sourcePreview[c].bondGUID = adapter.Row[22][c];
			}			
		} catch (Exception e) {
			Global.addError("Acc362", e);
		}
	}
}
