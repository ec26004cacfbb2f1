/*
 * Supplies a ListView with attendance records dated from a start date onward, loading all rows
 * once in the constructor into the row array. The click listener, getView and editRow share
 * rowCount and selectRow. A first tap on a row selects and highlights it; a second tap on the same
 * row opens CardPermanences for that record's GUID. refresh redraws the list on the UI thread so
 * the highlight follows selectRow.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;

//برای نمایش لیست حضور و غیاب
public class PermanenceAdapter extends BaseAdapter{
	private EmployeePermanence act;
	/**
	 * Filled once by the constructor. The list size reported to the ListView is rowCount, not
	 * row.length.
	 */
	public TListRow[] row;
	private int rowCount = 0;
	private int rowColor = 0;
	/**
	 * Index of the highlighted row, or -1 when none. It starts at the last loaded row.
	 */
	private int selectRow = -1;
	private int selectColor = -1;
	
	public static class TListRow{
		public String num = "";
		public String guid = "";
		public String name = "";
		public String date = "";
	    public String time = "";		
	}
	
	//ساخت 
	public PermanenceAdapter(EmployeePermanence actSender, ListView listView, String startDate){
		act = actSender;
		try{			
			//گرفتن اطلاعات
			String sql = " select";
			sql += " Permanences.Number, Permanences.GUID, Permanences.Date, Permanences.DateTime, Employees." + Global.getFieldName() + " as Name ";
			sql += " from Permanences ";			
			sql += " inner join Employees on Employees.GUID = EmployeeGUID ";
			sql += " where Permanences.Date >= '" + startDate + "'";
			sql += " order by Permanences.DateTime ";
							
			rowColor = Global.act.getResources().getColor(R.color.arb_db_back_grid);
			selectColor = Global.act.getResources().getColor(R.color.arb_db_select_row);

			ArbDbCursor cur = null;
			try{
				cur = Global.con().rawQuery(sql);
				rowCount = cur.getCountRow();
				
				// The array is sized from the cursor's row count before the loop. k starts at -1
				// and is incremented before each write, so it always holds the current index.
				row = new TListRow[rowCount];
				int k = -1;
				cur.moveToFirst();
				while (!cur.isAfterLast()) 
				{ 
					k++;
					row[k] = new TListRow();
					row[k].num = cur.getStr("Number");
					row[k].guid = cur.getGuid("GUID");
					row[k].name = cur.getStr("Name");
					row[k].date = ArbDbFormat.date(cur.getDate("Date"));
					row[k].time = ArbDbFormat.time(cur.getDateTime("DateTime"));
					cur.moveToNext();
				}
			}
			finally{
				// The cursor is closed whether or not reading fails.
				if (cur != null){
					cur.close();
				}				
			}
		}
		catch (Exception e) {
			Global.addError("Acc090", e);
			// After a failure the list reports no rows, even if row was partly filled.
			rowCount = 0;
		}
		
		//آخرین ردیف انتخاب شود.
		selectRow = rowCount - 1;
		
		//رویداد کلیک لیست
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {				
				// Tapping a different row only moves the highlight; tapping the highlighted row
				// again opens the editor.
				if (selectRow != position){
					selectRow = position;
					refresh();
				}
				else{
					editRow();
				}
			}
       	}); 
	}
	
	//نمایش پنجره ی ویرایش ردیف
	private void editRow(){
		if (selectRow == -1){
			return;
		}
		
		try{
			Intent intent = new Intent(act, CardPermanences.class);
			intent.putExtra("GUID", row[selectRow].guid);
			act.startActivity(intent);				
		}
		catch (Exception e) {
			Global.addError("Acc090", e);
			rowCount = 0;
		}
	}
	
	@Override
	public int getCount() {
		return rowCount;
	}
	
	@Override
	public Object getItem(int pos) {
		// Returns the position itself, not a TListRow; record data is in row[pos].
		return pos;
	}
	
	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
//=========== یک خانه ===========
	private class WordView{
		TextView textNum;
		TextView textName;
		TextView textDate;
		TextView textTime;
		
		public void setBackgroundColor(int color){
			textNum.setBackgroundColor(color);
			textName.setBackgroundColor(color);
			textDate.setBackgroundColor(color);
			textTime.setBackgroundColor(color);
	    }
			
		public void setTextColor(int color){
			textNum.setTextColor(color);
			textName.setTextColor(color);
			textDate.setTextColor(color);
			textTime.setTextColor(color);	
	    }													
	}
//===============================
	
	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		try{
			WordView HoldWord;
			//----- بازیابی حافظه جهت بهینه سازی منابع
			LayoutInflater inflator = act.getLayoutInflater();
			
			// A new view has its text views looked up and sized once, then cached in its tag.
			// Recycled views reuse that cached holder.
			if(view == null){
				HoldWord = new WordView();
				view = inflator.inflate(R.layout.box_permanence, null);
				HoldWord.textNum = (TextView) view.findViewById(R.id.textNum);
				HoldWord.textName = (TextView) view.findViewById(R.id.textName);
				HoldWord.textDate = (TextView) view.findViewById(R.id.textDate);
				HoldWord.textTime = (TextView) view.findViewById(R.id.textTime);
				
				//تغییر سایز 
				Global.setSizeTextView(HoldWord.textNum);				
				Global.setSizeTextView(HoldWord.textName);				
				Global.setSizeTextView(HoldWord.textDate);
				Global.setSizeTextView(HoldWord.textTime);
				view.setTag(HoldWord);
			}
			else HoldWord = (WordView) view.getTag();

			// Null entries render as empty text.
			if (row[pos] != null){
				HoldWord.textNum.setText(row[pos].num);
				HoldWord.textName.setText(row[pos].name);
				HoldWord.textDate.setText(row[pos].date);
				HoldWord.textTime.setText(row[pos].time);
			}
			else{
				HoldWord.textNum.setText("");
				HoldWord.textName.setText("");
				HoldWord.textDate.setText("");
				HoldWord.textTime.setText("");
			}

			//هایلایت کردن ردیف انتخاب شده 
			if (selectRow == pos){
				HoldWord.setBackgroundColor(selectColor);
			}
	  		//سایر ردیفها
			else{
				if (pos % 2 == 0){
					HoldWord.setBackgroundColor(Color.WHITE);							  					
				}
				else{
					HoldWord.setBackgroundColor(rowColor);							  												
				}								
			}
			HoldWord.setTextColor(Color.BLACK);			
		}
		catch (Exception e) {
			Global.addError("Acc308", e);
		}
		
		return view;
	} 
		

	//تازه سازی لیست
	public void refresh(){			
		try{
			// notifyDataSetChanged is posted to the UI thread, so refresh can be called from any
			// thread.
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{			
						notifyDataSetChanged();
					}
					catch (Exception e) {
						Global.addError("Acc345", e);				
					}		    				 
				}				
			});
		}
		catch (Exception e) {
			Global.addError("Acc218", e);
		}
	}											
}
