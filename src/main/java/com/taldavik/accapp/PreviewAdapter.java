/*
 * Shows the rows of an SQL report in a list and lets the user open the records behind a row. The
 * constructor runs the query once into a column-major text grid, formats dates, times, prices and
 * quantities, and then calls back into the activity so it can fill each row's colors and source
 * keys. getView paints each row from that grid with selection, per-row and alternating colors.
 * Clicking the same row twice opens a dialog whose buttons depend on which source keys that row
 * carries, the user's rights and the app mode. Each button starts the matching screen for the
 * stored key. Search and refresh post their list updates to the UI thread.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbFile;

public class PreviewAdapter extends BaseAdapter{

	// Empty GUID marking "no source record"
	private static final String DefaultStringGuid = "00000000-0000-0000-0000-000000000000";
	
	/**
	 * One report column: its relative width (size1), header text, cursor field name, value type
	 * and whether it is shown. A size1 of 0 keeps the column's layout untouched; 1 keeps the width
	 * set in XML; any other value becomes a layout weight.
	 */
	public static class ColReport{
		public double size1 = 0;
		public String name = "";
		public String field = "";
		ArbDbCardGeneral.TTypeField type = ArbDbCardGeneral.TTypeField.String;
		public boolean isView = true;
	}

	/**
	 * Keys of the records one row came from, one per kind of source screen, plus an activation
	 * number. A key left at its initial value or set to "" counts as absent, and no button is
	 * offered for it.
	 */
	public static class SourcePreview{
		public String materialGUID = DefaultStringGuid;
		public String accountGUID = DefaultStringGuid;
		public String customerGUID = DefaultStringGuid;
		public String enterGUID = DefaultStringGuid;
		public String posGUID = DefaultStringGuid;
		public String billGUID = DefaultStringGuid;
		public String bondGUID = DefaultStringGuid;
		public String posBondGUID = DefaultStringGuid;
		public String employeeGUID = DefaultStringGuid;
		public String permanenceGUID = DefaultStringGuid;
		public String reconciliationGUID = DefaultStringGuid;
		public String fieldCustomizeGUID = DefaultStringGuid;

		public int activeNumber = 0;
	}

	/**
	 * Button tags: source_clicker reads a button's tag to pick the screen to open, so each value
	 * must stay distinct.
	 */
	private final int entryBondsID = 1;
	private final int trialBalanceID = 2;
	private final int ledgerReportID = 3;
	private final int cardAccountsID = 4;
	private final int cardMaterialsID = 5;
	private final int billID = 6;
	private final int materialsInventoryID = 7;
	private final int posID = 8;
	private final int cardCustomersID = 9;
	private final int articleMovementReportID = 10;
	private final int cardEmployeesID = 11;
	private final int cardPermanenceID = 12;
	private final int posBondID = 13;
	private final int recordStateID = 14;
	private final int reconciliationID = 15;
    private final int activeID = 16;
	private final int custStatementID = 17;
	private final int fieldCustomizeID = 18;

	/**
	 * Color codes used by getColorID. The value for index 0 is not -1, so a row given that color
	 * is not taken as having no color of its own.
	 */
	private final int colorWhiteWin = 0xFFFFFFFE;
	private final int colorBlackWin = 0xFF000000;
	private final int colorRedWin = 0xFFFF0000;
	private final int colorGreenWin = 0xFF00FF00;
	private final int colorBlueWin = 0xFF0000FF;
	private final int colorGreen2Win = 0xFF288D41;
	private final int colorGreen3Win = 0xFF008000;
	private final int colorRed2Win = 0xFFA80000;
	private final int colorBrown2Win = 0xFFE7E5E5;
	private final int colorWhite2Win = 0xFFF0FFFF;
	private final int colorBrown3Win = 0xFFE6E6E6;

	/**
	 * Per-row text color and background, indexed by row. -1 means the row uses the default colors
	 * in getView.
	 */
	public int[] color;
	public int[] background;

	/**
	 * Index of the highlighted row, or -1 when no row is highlighted. It also decides whether a
	 * click opens the source dialog.
	 */
	private int selectRow = -1;
	private ListView list;
	public ReportPreview act;
	public ColReport[] colReport;
	public int rowCount = 0;
	private Dialog dialog;
	/**
	 * Report text stored column first: Row[column][row]. Each cell starts as "" and is then filled
	 * from the cursor.
	 */
	public String[][] Row;
	/**
	 * Column indexes whose text gets a fixed color in LayoutView.setTextColor; -1 means no column.
	 */
	private int colorRed = -1;
	private int colorGreen = -1;
	private int colorBlue = -1;
	public SourcePreview[] sourcePreview;
	private int rowColor = -1;
	private int selectColor = -1;
	public String sql2;
	
	/**
	 * Loads the whole result set at once. The view setup, the click handler and the per-row arrays
	 * are created only after the grid is filled. Any exception is logged with the query and leaves
	 * the adapter partly built.
	 */
	public PreviewAdapter(ReportPreview act, ListView list, ArbDbSQL con, ColReport[] colReport, String sql, String sql2) {
		ArbDbCursor cur = null;
		try{
			this.list = list;
			this.act = act;
			this.colReport = colReport;
			// Applies column widths and header texts to the activity's header views. This is
			// posted to the UI thread, so it can run after the constructor returns.
			setColumn(null);
			this.sql2 = sql2;
			// Index of the last row read; it ends one below the row count, so an empty result
			// gives rowCount 0.
			int i = -1;
			
			rowColor = Global.getRowDefaultColor();
			selectColor = Global.getRowSelectColor();
			
			try {
				cur = con.rawQuery(sql);
				// The grid is sized from the cursor's row count before reading. The cursor must
				// report as many rows as the loop then visits.
				Row = new String[colReport.length][cur.getCountRow()];
				for (int j = 0; j < Row.length; j++){
					for (int k = 0; k < Row[0].length; k++) {
						Row[j][k] = "";
					}
				}
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					i++;
					for (int j = 0; j < colReport.length; j++) {
						// Every cell is first read as text. Price and Qty columns are then read
						// again as doubles so the format gets a number, not a string.
						Row[j][i] = cur.getStr(colReport[j].field);
						if (colReport[j].type == ArbDbCardGeneral.TTypeField.Date){
							Row[j][i] = ArbDbFormat.date(Row[j][i]);
						}else if (colReport[j].type == ArbDbCardGeneral.TTypeField.Time){
							Row[j][i] = ArbDbFormat.time(Row[j][i]);
						}else if (colReport[j].type == ArbDbCardGeneral.TTypeField.Price){
							Row[j][i] = ArbDbFormat.price(cur.getDouble(colReport[j].field));
						}else if (colReport[j].type == ArbDbCardGeneral.TTypeField.Qty){
							Row[j][i] = ArbDbFormat.qty(cur.getDouble(colReport[j].field));
						}
						// The column named "amount" (any letter case) is drawn in blue. If several
						// columns have that name, the last one wins.
						if (colReport[j].field.toUpperCase().equals("AMOUNT")){
							colorBlue = j;
						}
					}
					cur.moveToNext();
				}
			} finally{
				if (cur != null) cur.close();
			}
			rowCount = i + 1;
			
			// The first tap on a row only highlights it. A second tap on the row that is already
			// highlighted opens its source dialog.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int which, long arg) {
					if (selectRow == which){
						showSource(which);
					}
					selectRow = which;
					notifyDataSetChanged();
				}
			});
			
			// Creates the per-row color and source arrays. It must run before endReloadAdapter,
			// which lets the activity fill them through the setters.
			setRowCount(rowCount);
			act.endReloadAdapter(this);
		} catch (Exception e) {
			Global.addError("Acc987", e, sql);
		}
	}
	
	
    /**
     * Replaces the color, background and source arrays with new ones of the given length, all set
     * to defaults. Any values set earlier are lost, so call it before the setters.
     */
    public void setRowCount(int rowCount){
		this.rowCount = rowCount;
		color = new int[rowCount];
		for (int i = 0; i < this.rowCount; i++) {
			color[i] = -1;
		}
		background = new int[rowCount];
		for (int i = 0; i < this.rowCount; i++) {
			background[i] = -1;
		}
		sourcePreview = new SourcePreview[rowCount];
		for (int i = 0; i < this.rowCount; i++) {
			sourcePreview[i] = new SourcePreview();
		}
    }

	
	/**
	 * Posts the column setup to the UI thread. With a null row it styles the activity's header;
	 * with a list row it styles that row.
	 */
	public void setColumn(final View row){
		try {
			act.runOnUiThread(new Runnable() {
				public void run() {
					setColumn1(row);
				}
			});
		} catch (Exception e) {
			Global.addError("Acc770", e);
		}
	}

	/**
	 * For each shown column with a nonzero size, this finds the views by index-built resource
	 * names. Indexes up to 9 get a leading zero, so column 3 uses "layout03" and "text03", and
	 * column 12 uses "layout12" and "text12". A name with no resource (id 0) is skipped.
	 */
	private void setColumn1(View row){
		try{
			LinearLayout lay;
			TextView text;

			String layoutName, textName;
			int layoutID, textID;
			lay = null;
			text = null;

			for (int i = 0; i < colReport.length; i++) {
				if (colReport[i].isView && colReport[i].size1 != 0) {
					layoutName = "layout";  if (i <= 9) {layoutName = "layout0";} layoutName += Integer.toString(i);
					layoutID = ArbFile.getLayoutID(act, layoutName);
					if (layoutID != 0){
						if (row == null){
							lay = (LinearLayout) act.findViewById(layoutID);
						}else{
							lay = (LinearLayout) row.findViewById(layoutID);
						}
						lay.setVisibility(View.VISIBLE);
						// A size of 1 keeps the XML width. Any other size sets width 0 and uses
						// the size as the weight, so the columns share the row width in proportion
						// to their sizes.
						if (colReport[i].size1 != 1){
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
							lp.weight = (float) colReport[i].size1;
							lay.setLayoutParams(lp);
						}
					}

					textName = "text";  if (i <= 9) {textName = "text0"; }  textName += Integer.toString(i);
					textID = ArbFile.getLayoutID(act, textName);
					if (textID != 0){
						if (row == null){
							text = (TextView) act.findViewById(textID);
						}else{
							text = (TextView) row.findViewById(textID);
						}
						// Header captions are written only for the header. List rows get their
						// text in getView.
						if (row == null){
							text.setText(colReport[i].name);
						}
						Global.setSizeTextView(text);
					}
				}
			}

		} catch (Exception e) {
			Global.addError("Acc770", e);
		}
	}
	
	@Override
	public int getCount() {
		return rowCount;
	}
	
	/**
	 * Items are addressed only by position, so the item and its id are both the row index.
	 */
	@Override
	public Object getItem(int which) {
		return which;
	}
	
	
	@Override
	public long getItemId(int which) {
		return which;
	}
	
	/**
	 * Setters for one source key of row i. An index past the end is ignored. A negative index
	 * throws, and the exception is caught and logged. These only work after setRowCount has
	 * created the arrays.
	 */
	public void setPosGUID(int i, String GUID){
		try{
			if (sourcePreview.length > i){
				sourcePreview[i].posGUID = GUID;
			}
		} catch (Exception e) {
			Global.addError("Acc043", e);
		}
	}

	public void setBillGUID(int i, String GUID){
		try{
			if (sourcePreview.length > i) {
				sourcePreview[i].billGUID = GUID;
			}
		} catch (Exception e) {
			Global.addError("Acc043", e);
		}
	}

	public void setActiveNum(int i, int activeNum){
		try{
			if (sourcePreview.length > i) {
				sourcePreview[i].activeNumber = activeNum;
			}
		} catch (Exception e) {
			Global.addError("Acc043", e);
		}
	}


	public void setMaterialGUID(int i, String GUID){
		try{
			if (sourcePreview.length > i) {
				sourcePreview[i].materialGUID = GUID;
			}
		} catch (Exception e) {
			Global.addError("Acc043", e);
		}
	}
	
	public void setAccountGUID(int i, String GUID){
		try{
			if (sourcePreview.length > i) {
				sourcePreview[i].accountGUID = GUID;
			}
		} catch (Exception e) {
			Global.addError("Acc043", e);
		}
	}
	
	public void setCustomerGUID(int i, String GUID){
		try{
			if (sourcePreview.length > i) {
				sourcePreview[i].customerGUID = GUID;
			}
		} catch (Exception e) {
			Global.addError("Acc043", e);
		}
	}
	
	/**
	 * Uses a view holder: a new row view is inflated, and its text views are looked up once and
	 * stored in the tag. Reused views take the holder from the tag. Then every column's text and
	 * the row colors are applied.
	 */
	@Override
	public View getView(int i, View row, ViewGroup parent) {
		try {
			LayoutView layoutView;

			LayoutInflater inflater = act.getLayoutInflater();
			if (row == null) {
				layoutView = new LayoutView();
				layoutView.text = new TextView[Row.length];
				row = inflater.inflate(R.layout.box_preview, null);

				String textName;
				int textID;
				// One text view per report column. If a column has no "textNN" resource, its slot
				// falls back to "text00", so several columns can write into the same view.
				for (int j = 0; j < Row.length; j++) {
					textName = "text";  if (j <= 9) {textName = "text0"; }  textName += Integer.toString(j);
					textID = ArbFile.getLayoutID(act, textName);
					if (textID != 0) {
						layoutView.text[j] = (TextView) row.findViewById(textID);
					}else{
						textID = ArbFile.getLayoutID(act, "text00");
						layoutView.text[j] =  (TextView) row.findViewById(textID);
					}
				}

				// Column widths for a new row are posted to the UI thread, so they apply after
				// this call returns.
				setColumn(row);

				row.setTag(layoutView);
			} else {
				layoutView = (LayoutView) row.getTag();
			}

			for (int j = 0; j < Row.length; j++) {
				// A null cell is shown as "" so a reused view does not keep text from another row.
				if (Row[j][i] != null){
					layoutView.text[j].setText(Row[j][i]);
				}else{
					layoutView.text[j].setText("");
				}
			}


			//Backcolor
			if (selectRow == i) {
				layoutView.setBackgroundColor(selectColor, Row.length);
			}else{
				if (background[i] != -1){
					layoutView.setBackgroundColor(background[i], Row.length);
				}else {
					//Default background
					if (i % 2 == 0) {
						layoutView.setBackgroundColor(Color.WHITE, Row.length);
					}else{
						layoutView.setBackgroundColor(rowColor, Row.length);
					}
				}
			}


			//Forecolor
			if (selectRow == i) {
				layoutView.setTextColor(Color.BLACK, Row.length);
			}else {
				if (color[i] != -1) {
					layoutView.setTextColor(color[i], Row.length);
				}else{
					layoutView.setTextColor(Color.BLACK, Row.length);
				}
			}
			
			return row;						
				
		} catch (Exception e) {
			Global.addError("Acc302", e);
		}		
		return row;
	}
	
	/**
	 * Holds the text views of one list row so getView can reuse them without looking them up
	 * again.
	 */
	private class LayoutView {
		TextView[] text;
		
		public void setBackgroundColor(int color, int len){
			for (int i = 0; i < len; i++) {
				text[i].setBackgroundColor(color);
			}
		}
		
		/**
		 * Column indexes matching colorRed, colorGreen or colorBlue keep their fixed color, even
		 * on the highlighted row. All other columns take the given color.
		 */
		public void setTextColor(int color, int len){
			for (int i = 0; i < len; i++) {
				if (colorRed == i){
					text[i].setTextColor(Color.RED);
				}else if (colorGreen == i){
					text[i].setTextColor(Color.GREEN);
				}else if (colorBlue == i){
					text[i].setTextColor(Color.BLUE);
				}else {
					text[i].setTextColor(color);
				}
			}
		}
	}
	
	/**
	 * Builds and shows the source dialog for one row. A button is shown only for keys the row has,
	 * and many buttons also need a user permission or an allowed app mode. Sections that fail
	 * these checks are hidden.
	 */
	public void showSource(int which) {
		try {

			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
				return;
			}

			// Saved so the button handler, which runs later, knows which row's keys to use.
			sourceID = which;
			
			String materialGUID = sourcePreview[which].materialGUID;
			String accountGUID = sourcePreview[which].accountGUID;
			String reconciliationGUID = sourcePreview[which].reconciliationGUID;
			String fieldCustomizeGUID = sourcePreview[which].fieldCustomizeGUID;
			String customerGUID = sourcePreview[which].customerGUID;
			String enterGUID = sourcePreview[which].enterGUID;
			String posGUID = sourcePreview[which].posGUID;
			String billGUID = sourcePreview[which].billGUID;
			String bondGUID = sourcePreview[which].bondGUID;
			String posBondGUID = sourcePreview[which].posBondGUID;
			String employeeGUID = sourcePreview[which].employeeGUID;
			String permanenceGUID = sourcePreview[which].permanenceGUID;
            int activeNumber = sourcePreview[which].activeNumber;

			// With no activation number and every key at its default value, there is nothing to
			// open, so no dialog is shown. The next check does the same when every key is "".
			if (activeNumber == 0 &&
				customerGUID.equals(DefaultStringGuid) && materialGUID.equals(DefaultStringGuid) && 
				accountGUID.equals(DefaultStringGuid) && 
				reconciliationGUID.equals(DefaultStringGuid) && fieldCustomizeGUID.equals(DefaultStringGuid) &&
				permanenceGUID.equals(DefaultStringGuid) && employeeGUID.equals(DefaultStringGuid) && enterGUID.equals(DefaultStringGuid) && 
					posGUID.equals(DefaultStringGuid) && billGUID.equals(DefaultStringGuid) && bondGUID.equals(DefaultStringGuid) &&
					posBondGUID.equals(DefaultStringGuid))
			{
				return;
			}

			if (activeNumber == 0 &&
                    customerGUID.equals("") && materialGUID.equals("") &&
                    accountGUID.equals("") &&
                    reconciliationGUID.equals("") && fieldCustomizeGUID.equals("") &&
                    permanenceGUID.equals("") && employeeGUID.equals("") && enterGUID.equals("") &&
                    posGUID.equals("") && billGUID.equals("") && bondGUID.equals("") &&
                    posBondGUID.equals(""))
            {
                return;
            }
			
			// Stops a second dialog from stacking on top of one already open.
			if (dialog != null && dialog.isShowing()) return;
			
			dialog = new Dialog(act);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.source_preview);
        	Global.setLayoutLang(dialog, R.id.layout_main);
			Global.setColorLayout(null, dialog, R.id.layout_main, true);

	    	((TextView) dialog.findViewById(R.id.textTitle)).setText(Global.act.getLang(R.string.resources));

			Button but;

            // The activation section is hidden in the layout and only shown when this check
            // passes, unlike the other sections, which are shown by default and hidden when their
            // check fails.
            if (activeNumber != 0 && TypeApp.modeApp  == ArbDbTypeApp.ModeApp.Business1 && TypeApp.isActivationOptions){
                but = (Button) dialog.findViewById(R.id.butActive);
                but.setTag(activeID);
                but.setOnClickListener(new source_clicker());
                dialog.findViewById(R.id.layoutActive).setVisibility(View.VISIBLE);
            }

            if (!enterGUID.equals(DefaultStringGuid) && !enterGUID.equals("") && User.isView("entry_bonds") && TypeApp.modeApp  != ArbDbTypeApp.ModeApp.Admin1){
				but = (Button) dialog.findViewById(R.id.butEntryBonds);
				but.setTag(entryBondsID);
				but.setOnClickListener(new source_clicker());
			}else{
				dialog.findViewById(R.id.layoutEntryBonds).setVisibility(View.GONE);
			}
			
			if (!accountGUID.equals(DefaultStringGuid) && !accountGUID.equals("")){
				if (User.isView("trial_balance")) {
					but = (Button) dialog.findViewById(R.id.butTrialBalance);
					but.setTag(trialBalanceID);
					but.setOnClickListener(new source_clicker());
				}else{
					dialog.findViewById(R.id.layoutTrialBalance).setVisibility(View.GONE);
				}
			}else{
				dialog.findViewById(R.id.layoutTrialBalance).setVisibility(View.GONE);
			}
			if (!accountGUID.equals(DefaultStringGuid) && !accountGUID.equals("")){
				if (User.isView("report_ledger")) {
					but = (Button) dialog.findViewById(R.id.butLedgerReport);
					but.setTag(ledgerReportID);
					but.setOnClickListener(new source_clicker());
				}else{
					dialog.findViewById(R.id.layoutLedgerReport).setVisibility(View.GONE);
				}
			}else{
				dialog.findViewById(R.id.layoutLedgerReport).setVisibility(View.GONE);
			}			
			
			if (!accountGUID.equals(DefaultStringGuid) && !accountGUID.equals("")){
				if (User.isView("card_accounts") && TypeApp.modeApp  != ArbDbTypeApp.ModeApp.Admin1){
					but = (Button) dialog.findViewById(R.id.butCardAccounts);
					but.setTag(cardAccountsID);
					but.setOnClickListener(new source_clicker());
				}else {
					dialog.findViewById(R.id.layoutCardAccounts).setVisibility(View.GONE);
				}
			}else {
				dialog.findViewById(R.id.layoutCardAccounts).setVisibility(View.GONE);
			}

            if (!reconciliationGUID.equals(DefaultStringGuid) && !reconciliationGUID.equals("")){
                but = (Button) dialog.findViewById(R.id.butReconciliation);
                but.setTag(reconciliationID);
                but.setOnClickListener(new source_clicker());
            }else {
                dialog.findViewById(R.id.layoutReconciliation).setVisibility(View.GONE);
            }

			// The button caption comes from the activity, because the field being customized
			// depends on the report.
			if (fieldCustomizeGUID.equals(DefaultStringGuid) || fieldCustomizeGUID.equals("")){
				dialog.findViewById(R.id.layoutFieldCustomize).setVisibility(View.GONE);
			}else {
				but = (Button) dialog.findViewById(R.id.butFieldCustomize);
				but.setText(act.getFieldCustomizeText());
				but.setTag(fieldCustomizeID);
				but.setOnClickListener(new source_clicker());
			}

			if (!employeeGUID.equals(DefaultStringGuid) && !employeeGUID.equals("")){
				if (User.isView("card_employees") && TypeApp.modeApp  != ArbDbTypeApp.ModeApp.Admin1){
					but = (Button) dialog.findViewById(R.id.butCardEmployees);
					but.setTag(cardEmployeesID);
					but.setOnClickListener(new source_clicker());
				}else {
					dialog.findViewById(R.id.layoutCardEmployees).setVisibility(View.GONE);
				}
			}else {
				dialog.findViewById(R.id.layoutCardEmployees).setVisibility(View.GONE);
			}

			if (!permanenceGUID.equals(DefaultStringGuid) && !permanenceGUID.equals("")){
				if (User.isView("appointments") && TypeApp.modeApp  != ArbDbTypeApp.ModeApp.Admin1){
					but = (Button) dialog.findViewById(R.id.butCardPermanence);
					but.setTag(cardPermanenceID);
					but.setOnClickListener(new source_clicker());
				}else {
					dialog.findViewById(R.id.layoutCardPermanence).setVisibility(View.GONE);
				}
			}else {
				dialog.findViewById(R.id.layoutCardPermanence).setVisibility(View.GONE);
			}

			// One customer key drives two buttons, the customer card and the account statement, so
			// both are shown or hidden together.
			if (!customerGUID.equals(DefaultStringGuid) && !customerGUID.equals("")) {
				if (User.isView("card_customers") && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Admin1 && 
						TypeApp.modeApp != ArbDbTypeApp.ModeApp.POS && TypeApp.modeApp != ArbDbTypeApp.ModeApp.SmartPos) {
					but = (Button) dialog.findViewById(R.id.butCardCustomers);
					but.setTag(cardCustomersID);
					but.setOnClickListener(new source_clicker());

					but = (Button) dialog.findViewById(R.id.butCustomerAccountStatement);
					but.setTag(custStatementID);
					but.setOnClickListener(new source_clicker());
				} else {
					dialog.findViewById(R.id.layoutCardCustomers).setVisibility(View.GONE);
					dialog.findViewById(R.id.layoutCustomerAccountStatement).setVisibility(View.GONE);
				}
			} else {
				dialog.findViewById(R.id.layoutCardCustomers).setVisibility(View.GONE);
				dialog.findViewById(R.id.layoutCustomerAccountStatement).setVisibility(View.GONE);
			}
			if (!materialGUID.equals(DefaultStringGuid) && !materialGUID.equals("")){
				if (User.isView("card_materials") && TypeApp.modeApp  != ArbDbTypeApp.ModeApp.Admin1){
					but = (Button) dialog.findViewById(R.id.butCardMaterials);
					but.setTag(cardMaterialsID);
					but.setOnClickListener(new source_clicker());
				}else {
                    dialog.findViewById(R.id.layoutCardMaterials).setVisibility(View.GONE);
                }
			}else {
				dialog.findViewById(R.id.layoutCardMaterials).setVisibility(View.GONE);
			}
			// Bill rights are not checked here. The click handler checks them against the bill's
			// pattern.
			if (!billGUID.equals(DefaultStringGuid) && !billGUID.equals("")){
				if (TypeApp.modeApp  != ArbDbTypeApp.ModeApp.Admin1){
					but = (Button) dialog.findViewById(R.id.butBill);
					but.setTag(billID);
					but.setOnClickListener(new source_clicker());
				}else {
					dialog.findViewById(R.id.layoutBill).setVisibility(View.GONE);
				}
			}else {
				dialog.findViewById(R.id.layoutBill).setVisibility(View.GONE);
			}
			if (!materialGUID.equals(DefaultStringGuid) && !materialGUID.equals("")){
				if (User.isView("materials_inventory_report") && TypeApp.modeApp  != ArbDbTypeApp.ModeApp.POS && TypeApp.modeApp  != ArbDbTypeApp.ModeApp.SmartPos){
					but = (Button) dialog.findViewById(R.id.butMaterialsInventory);
					but.setTag(materialsInventoryID);
					but.setOnClickListener(new source_clicker());		
				}else{
					dialog.findViewById(R.id.layoutMaterialsInventory).setVisibility(View.GONE);
				}
			}else{
				dialog.findViewById(R.id.layoutMaterialsInventory).setVisibility(View.GONE);
			}			
			
			if (!materialGUID.equals(DefaultStringGuid) && !materialGUID.equals("")){
				if (User.isView("article_movement_report") && TypeApp.modeApp  != ArbDbTypeApp.ModeApp.POS && TypeApp.modeApp  != ArbDbTypeApp.ModeApp.SmartPos) {
					but = (Button) dialog.findViewById(R.id.butArticleMovementReport);
					but.setTag(articleMovementReportID);
					but.setOnClickListener(new source_clicker());	
				}else {
					dialog.findViewById(R.id.layoutArticleMovementReport).setVisibility(View.GONE);
				}
			} else {
				dialog.findViewById(R.id.layoutArticleMovementReport).setVisibility(View.GONE);
			}			
			
			if (!posGUID.equals(DefaultStringGuid) && !posGUID.equals("")){
				but = (Button) dialog.findViewById(R.id.butPOS);	
				but.setTag(posID);
				but.setOnClickListener(new source_clicker());		 
			}else{
				dialog.findViewById(R.id.layoutPOS).setVisibility(View.GONE);
			}			

			if (!posBondGUID.equals(DefaultStringGuid) && !posBondGUID.equals("")){
				but = (Button) dialog.findViewById(R.id.butPosBond);	
				but.setTag(posBondID);
				but.setOnClickListener(new source_clicker());		 
			}else{
				dialog.findViewById(R.id.layoutPosBond).setVisibility(View.GONE);
			}			
			
			// The record-state button needs the user-status setting and at least one of the pos,
			// bill, bond or pos-bond keys.
			if (Setting.isUserStatus && ((!posGUID.equals(DefaultStringGuid) && !posGUID.equals("")) || (!billGUID.equals(DefaultStringGuid) && !billGUID.equals("") || (!bondGUID.equals(DefaultStringGuid) && !bondGUID.equals("")) ||
				(!posBondGUID.equals(DefaultStringGuid) && !posBondGUID.equals(""))))){
				but = (Button) dialog.findViewById(R.id.butRecordState);
				but.setTag(recordStateID);
				but.setOnClickListener(new source_clicker());		
			}else{
				dialog.findViewById(R.id.layoutRecordState).setVisibility(View.GONE);
			}			

			dialog.setCanceledOnTouchOutside(true);
			dialog.show();			
		}catch (Exception e) {
			Global.addError("Acc744", e);
		}
	}
	
    /**
     * Handles every dialog button. It reads the tag set in showSource and opens the screen for the
     * row saved in sourceID. The finally block closes the dialog on every path, including the
     * early return and any failure.
     */
    private class source_clicker implements View.OnClickListener {
        public void onClick(View arg0) {
        	try{
                int id = (Integer) arg0.getTag();
                ArbDbCursor cur;

				// An entry that has a linked bond opens that bond's screen. Otherwise the entry
				// itself opens, with type 1 for a start entry and 0 for any other. The query turns
				// missing joins into the default key and type 0.
				if (id == entryBondsID){
					boolean isStart = false;
					int type2;
					String bondGUID, patternsGUID;
					String cmd = " select EntryBonds.IsEntryStart, Coalesce(BondsPatterns.Type, 0) as Type, Coalesce(Bonds.GUID, '" + DefaultStringGuid + "') as BondGUID," +
								 " Coalesce(Bonds.BondsPatternsGUID, '" + DefaultStringGuid + "') as PatternsGUID from EntryBonds " +
								 " left join Bonds on Bonds.EntryGUID = EntryBonds.GUID " +
								 " left join BondsPatterns on BondsPatterns.GUID = Bonds.BondsPatternsGUID " +
								 " where EntryBonds.GUID = '" + sourcePreview[sourceID].enterGUID + "' ";
					cur = Global.con().rawQuery(cmd);
					try{
						cur.moveToFirst();
						if (!cur.isAfterLast()){
							bondGUID = cur.getGuid("BondGUID");
							patternsGUID = cur.getGuid("PatternsGUID");
							isStart = cur.getBool("IsEntryStart");

							type2 = isStart ? 1 : 0;
							if (bondGUID.equals(DefaultStringGuid)){                       		
								Intent intnt = new Intent(act, EntryBonds.class);
								intnt.putExtra("GUID", sourcePreview[sourceID].enterGUID);
								intnt.putExtra("type", type2);
								act.startActivity(intnt);
							}else{

								// When a bond exists, the pattern type replaces the start flag.
								// Type 0 opens BondsSmart, and any other type opens Bonds.
								type2 = cur.getInt("Type");

								if (type2 == 0){
									Intent intnt = new Intent(act, BondsSmart.class);
									intnt.putExtra("GUID", bondGUID);
									intnt.putExtra("PatternsGUID", patternsGUID);
									act.startActivity(intnt);
								}else{
									Intent intnt = new Intent(act, Bonds.class);
									intnt.putExtra("GUID", bondGUID);
									intnt.putExtra("PatternsGUID", patternsGUID);
									act.startActivity(intnt);
								}
							}
						}
                	} finally{
                		cur.close();
                	}
                }
				if (id == cardAccountsID){
					Intent intnt = new Intent(act, CardAccounts.class);
					intnt.putExtra("GUID", sourcePreview[sourceID].accountGUID);
					act.startActivity(intnt);
				}
				if (id == cardEmployeesID){
					Intent intnt = new Intent(act, CardEmployees.class);
					intnt.putExtra("GUID", sourcePreview[sourceID].employeeGUID);
					act.startActivity(intnt);
				}
				if (id == cardPermanenceID){
					Intent intnt = new Intent(act, CardPermanences.class);
					intnt.putExtra("GUID", sourcePreview[sourceID].permanenceGUID);
					act.startActivity(intnt);
				}
				if (id == cardCustomersID){
					Intent intnt = new Intent(act, CardCustomers.class);
					intnt.putExtra("GUID", sourcePreview[sourceID].customerGUID);
					act.startActivity(intnt);
				}
				if (id == custStatementID){
					Intent intnt = new Intent(act, CustomerAccountStatementReport.class);
					intnt.putExtra("AccountGUID", sourcePreview[sourceID].customerGUID);
					act.startActivity(intnt);
				}
				if (id == trialBalanceID){
					Intent intnt = new Intent(act, TrialBalanceReport.class);
					intnt.putExtra("AccountGUID", sourcePreview[sourceID].accountGUID);
					act.startActivity(intnt);
				}
				if (id == ledgerReportID) {
					Intent intnt = new Intent(act, LedgerReport.class);
					intnt.putExtra("AccountGUID", sourcePreview[sourceID].accountGUID);
					act.startActivity(intnt);
				}
                if (id == reconciliationID) {
                    // In the demo activity nothing opens, but the finally block still closes the
                    // dialog.
                    if (Global.act.isDemoActivity()) {
                        return;
                    }
                    Intent intnt = new Intent(act, ReconciliationBalance.class);
                    intnt.putExtra("AccountGUID", sourcePreview[sourceID].reconciliationGUID);
                    act.startActivity(intnt);
                }
                if (id == cardMaterialsID){
					Intent intnt = new Intent(act, CardMaterials.class);
					intnt.putExtra("GUID", sourcePreview[sourceID].materialGUID);
					act.startActivity(intnt);
				}
				if (id == billID){
					// Access depends on the bill's own pattern, so the pattern key is read from
					// the Bills table before opening. A user without the right gets a message
					// instead.
					String patternsGUID = Global.con().getValueGuid("Bills", "BillsPatternsGUID", "GUID = '" + sourcePreview[sourceID].billGUID + "'");
					if (User.isView(patternsGUID)){
						Intent intnt = new Intent(act, Bills.class);
						intnt.putExtra("GUID", sourcePreview[sourceID].billGUID);
						intnt.putExtra("PatternsGUID", patternsGUID);
						act.startActivity(intnt);
					}else{
						Global.showMes(R.string.mes_you_permission_access);
					}
				}
				if (id == materialsInventoryID){
					Intent intnt = new Intent(act, MaterialsInventoryReport.class);
					intnt.putExtra("MaterialGUID", sourcePreview[sourceID].materialGUID);
					act.startActivity(intnt);
				}
				if (id == articleMovementReportID){
					Intent intnt = new Intent(act, ArticleMovementReport.class);
					intnt.putExtra("MaterialGUID", sourcePreview[sourceID].materialGUID);
					act.startActivity(intnt);
				}
				
				// Both of these look up the record's pattern and check the user's rights before
				// opening.
				if (id == posID){
					showPOS(sourcePreview[sourceID].posGUID);
				}else if (id == posBondID){
					showPosBond(sourcePreview[sourceID].posBondGUID);
				}
				if (id == recordStateID){
					Intent intnt = new Intent(act, RecordUsageStatusReport.class);
					// Only one key goes into BillGUID, in this order: pos, then pos bond, then
					// bill, then bond. If none is set, the report opens with no key.
					if (!sourcePreview[sourceID].posGUID.equals(DefaultStringGuid) && !sourcePreview[sourceID].posGUID.equals("")){
						intnt.putExtra("BillGUID", sourcePreview[sourceID].posGUID);	
					}else if (!sourcePreview[sourceID].posBondGUID.equals(DefaultStringGuid) && !sourcePreview[sourceID].posBondGUID.equals("")){
						intnt.putExtra("BillGUID", sourcePreview[sourceID].posBondGUID);
					}else if (!sourcePreview[sourceID].billGUID.equals(DefaultStringGuid) && !sourcePreview[sourceID].billGUID.equals("")){
						intnt.putExtra("BillGUID", sourcePreview[sourceID].billGUID);	
					}else if (!sourcePreview[sourceID].bondGUID.equals(DefaultStringGuid) && !sourcePreview[sourceID].bondGUID.equals("")){
						intnt.putExtra("BillGUID", sourcePreview[sourceID].bondGUID);	
					}
					act.startActivity(intnt);
				}
                if (id == activeID) {
                    // The mode and activation check is repeated here on click, beside the one used
                    // to show the button.
                    if (TypeApp.modeApp  == ArbDbTypeApp.ModeApp.Business1 && TypeApp.isActivationOptions) {
                        Intent intnt = new Intent(act, ActivationActivity.class);
                        intnt.putExtra("ID", sourcePreview[sourceID].activeNumber);
                        act.startActivity(intnt);
                    }
                }

                if (id == fieldCustomizeID) {
					act.showFieldCustomize(sourcePreview[sourceID].fieldCustomizeGUID);
                }

        	} catch (Exception e) {
         	   Global.addError("Acc727", e);
        	} finally{
            	dialog.dismiss();
          	}
        }
   }

	/**
	 * Reads the sale's pattern and type, checks the user's right to that pattern, then picks the
	 * screen: types 0 and 2 open PosTouchBase, and type 1 opens PosSales. If no row matches,
	 * nothing happens.
	 */
	private void showPOS(final String GUID){
		try{
			String cmd = " select PosPatterns.Type, Pos.PosPatternsGUID as PatternsGUID from Pos " +
						 " inner join PosPatterns on PosPatterns.Guid = Pos.PosPatternsGUID " +
						 " where Pos.GUID = '" + GUID + "' ";

			ArbDbCursor cur = null;
			try{
				cur = Global.con().rawQuery(cmd);
				cur.moveToFirst();
				if (!cur.isAfterLast()){
					int type = cur.getInt("Type");
					String patternsGUID = cur.getGuid("PatternsGUID");

					if (User.isView(patternsGUID)){
						Intent intnt = null;
						if (type == 0) {
							intnt = new Intent(act, PosTouchBase.class);
						} else if (type == 1){
							intnt = new Intent(act, PosSales.class);
						}else if (type == 2){
							intnt = new Intent(act, PosTouchBase.class);
						}
						intnt.putExtra("GUID", GUID);
						intnt.putExtra("PatternsGUID", patternsGUID);
						act.startActivity(intnt);
					}else{
						Global.showMes(R.string.mes_you_permission_access);
					}
				}
			} finally{
				if (cur != null) cur.close();
			}
		} catch (Exception e) {
			Global.addError("Acc721", e);
		}
	}

	/**
	 * Same flow as showPOS for point-of-sale bonds, but there is only one target screen, so no
	 * type is read.
	 */
	private void showPosBond(final String GUID){
		try{
			String cmd = " select PosBonds.BondsPatternsGUID as PatternsGUID from PosBonds " +
					" where PosBonds.GUID = '" + GUID + "' ";
			ArbDbCursor cur = null;
			try{
				cur = Global.con().rawQuery(cmd);
				cur.moveToFirst();
				if (!cur.isAfterLast()){
					String patternsGUID = cur.getGuid("PatternsGUID");
					if (User.isView(patternsGUID)){
						Intent intnt = new Intent(act, BondsPos.class);
						intnt.putExtra("GUID", GUID);
						intnt.putExtra("PatternsGUID",patternsGUID);
						act.startActivity(intnt);
					}else{
						Global.showMes(R.string.mes_you_permission_access);
					}
				}
			} finally{
				if (cur != null) cur.close();
			}
		} catch (Exception e) {
			Global.addError("Acc726", e);
		}
	}

	/**
	 * Row whose source dialog was last opened; -1 before any dialog.
	 */
	private int sourceID = -1;

	/**
	 * Searches visible columns row by row, trying an exact match first and then a substring match,
	 * and highlights and scrolls to the first row found. For example, with rows "112" and "12" and
	 * text "12", the exact pass picks row 1 even though row 0 contains "12". If nothing matches,
	 * the highlight is cleared and the method returns false.
	 */
	public boolean setSearch(String text) {
		try {
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < colReport.length; j++) {
					if (colReport[j].isView){
						if (Row[j][i].equals(text)) {
							setPosRow(i);
							return true;
						}
					}
				}
			}
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < colReport.length; j++) {
					if (colReport[j].isView){
						if (Row[j][i].indexOf(text) >= 0) {
							setPosRow(i);
							return true;
						}
					}
				}
			}
			selectRow = -1;
			refresh();
			return false;
		} catch (Exception e) {
			Global.addError("Acc703", e);
			return false;
		}
	}

	/**
	 * Highlights the row and scrolls the list to it. The redraw is posted, while setSelection runs
	 * on the calling thread.
	 */
	public void setPosRow(int pos) {
		try {
			selectRow = pos;
			refresh();
			list.setSelection(pos);
		} catch (Exception e) {
			Global.addError("Acc704", e);
		}
	}

	/**
	 * Posts notifyDataSetChanged to the UI thread so other threads can call it.
	 */
	public void refresh() {
		try {
			act.runOnUiThread(new Runnable() {
				public void run() {
					try {
						notifyDataSetChanged();
					} catch (Exception e) {
						Global.addError("Acc345", e);
					}
				}
			});
		} catch (Exception e) {
			Global.addError("Acc218", e);
		}
	}

	/**
	 * Reads a background code and a text code for each row from two report columns and turns them
	 * into colors. For example, codes "2" and "7" give colorRedWin and colorRed2Win. Every row
	 * gets colors that are not -1, so after this the alternating defaults no longer apply.
	 */
	public void setColorWin(int colBack, int colColor) {
		try {
			int color, back;
			for (int i = 0; i < Row[0].length; i++) {
				back = ArbConvert.StrToInt(Row[colBack][i]);
				color = ArbConvert.StrToInt(Row[colColor][i]);

				background[i] = getColorID(back);
				PreviewAdapter.this.color[i] = getColorID(color);
			}
		} catch (Exception e) {
			Global.addError("Acc037", e);
		}
	}

	/**
	 * Maps codes 0 to 10 to the constants above. Any other code, including the 0 returned for text
	 * that is not a number, gives the code-0 color.
	 */
	public int getColorID(int col){
		if (col == 0){
			return colorWhiteWin;
		}else if (col == 1){
			return colorBlackWin;
		}else if (col == 2){
			return colorRedWin;
		}else if (col == 3){
			return colorGreenWin;
		}else if (col == 4){
			return colorBlueWin;
		}else if (col == 5){
			return colorGreen2Win;
		}else if (col == 6){
			return colorGreen3Win;
		}else if (col == 7){
			return colorRed2Win;
		}else if (col == 8){
			return colorBrown2Win;
		}else if (col == 9){
			return colorWhite2Win;
		}else if (col == 10){
			return colorBrown3Win;
		}
		return colorWhiteWin;
	}
}
