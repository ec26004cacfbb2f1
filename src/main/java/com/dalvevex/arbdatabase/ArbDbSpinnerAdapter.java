/*
 * Turns parallel arrays of names (or language string ids), GUIDs and extra values into TSpinnerRow
 * objects and serves them to a spinner through BaseAdapter. The constructor fills row once;
 * getView then draws row[pos].name in a recycled view, painting the entry at selectRow blue and
 * every other entry in colorText.
 */
package com.dalvevex.arbdatabase;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ArbDbSpinnerAdapter extends BaseAdapter {

	private ArbDbStyleActivity act;
	private int colorText = Color.BLACK;
	public TSpinnerRow[] row;
	public int rowCount = 0;
	public int selectRow = -1;
	
	/**
	 * lang wins over name when both are given, and its length sets rowCount; guid and hold, when
	 * not null, must be at least that long. If name and lang are both null, name.length throws
	 * before rowCount is set, so the error is logged and the adapter reports 0 rows.
	 */
	public ArbDbSpinnerAdapter(ArbDbStyleActivity act, String[] guid, int[] lang, String[] name, String[] hold) {
		try {
			this.act = act;			
			int indexRow = -1;
			this.rowCount = lang != null ? lang.length : name.length;
			this.row = new TSpinnerRow[rowCount]; 
			for (int i = 0; i < rowCount; i++) {
				indexRow++;
				this.row[indexRow] = new TSpinnerRow();
				this.row[indexRow].name = lang != null ? ArbDbGlobal.getLang(lang[indexRow]) : name[indexRow];
				// With no guid array, each row's guid is its display text.
				this.row[indexRow].guid = guid == null ? this.row[indexRow].name : guid[indexRow]; 
				if (hold != null) {
					this.row[indexRow].hold = hold[indexRow];
				}
				this.row[indexRow].number = indexRow;
			}			
		} catch (Exception e) {
			ArbDbGlobal.addError("DB061", e);
		}
	}
	public void setColorText(int color) {
		colorText = color;
		refresh();
	}	
	public int getCountRow() {
		return rowCount;
	}
	public double getTotalRows() {
		return rowCount;
	}
	@Override
	public int getCount() {
		return rowCount;
	}

	/**
	 * Returns the position itself, not the TSpinnerRow; callers read row[position] for the data.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		try {
			LayoutInflater inflater = act.getLayoutInflater();
			LayoutView holder;
			if (convertView == null) {
				holder = new LayoutView();
				convertView = inflater.inflate(R.layout.arb_db_box_adapter, null);
				holder.textName = (TextView) convertView.findViewById(R.id.textName);
	            ArbDbGlobal.setSizeTextView(act, holder.textName); 
				convertView.setTag(holder);
			} else {
				holder = (LayoutView) convertView.getTag();	
	        }
			// A row can be null when the constructor stopped part way, for example on a guid array
			// one entry short, because rowCount keeps the full length.
			if (row[pos] != null) {
				holder.textName.setText(row[pos].name);
			} else {
				holder.textName.setText("");
			}
			// selectRow starts at -1, which matches no position, so no row is blue until a caller
			// sets it.
			if (selectRow == pos) {
	            holder.setTextColor(Color.BLUE);	        	
			} else {
	            holder.setTextColor(colorText);	        	
			}			
		} catch (Exception e) {
			ArbDbGlobal.addError("DB367", e);
		}
		return convertView;
	}

	public void refresh() {
		try {
			notifyDataSetChanged();
		} catch (Exception e) {
			ArbDbGlobal.addError("DB060", e);
		}
	}	
	private class LayoutView {
		TextView textName;
        public void setTextColor(int color) {
        	textName.setTextColor(color);
        }
	}
	public class TSpinnerRow {
		public int number = 0;
		public String name = "";
		public String guid = "";
		public String hold = "";
		public String code = ""; 
	}
}
