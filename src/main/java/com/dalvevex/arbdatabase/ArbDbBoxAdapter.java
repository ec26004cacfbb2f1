/*
 * Runs a SQL query, loads its result into an array of row objects, and shows them as a grid of
 * boxes, with several boxes on each list row. execute picks the optional columns by searching the
 * SQL text for "as <alias>". It fills rows and pads the last grid line with nulls. getView then
 * inflates one box layout per column and fills each box through setBoxInfo. Each box stores its
 * index in its tag, so taps route through setBox, setBoxAdd or setBoxLong to overridable hooks and
 * to the shared selection index indexSelect. columnCount must be set before execute, because
 * execute uses it to size rows.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class ArbDbBoxAdapter extends ArbDbAdapter {

	/**
	 * The connection passed to execute; execute reads it back through getConnection to run the
	 * query.
	 */
	private ArbDbSQL con;

	public ArbDbSQL getConnection()
	{
		return con;
	}

	// ************************************************************

	public int colorDefault = 0xFFeeeeee;
	/**
	 * Index into rows of the highlighted box, or -1 when none; execute resets it, and getView
	 * paints the box at this index with selectColor.
	 */
	public int indexSelect = 0;
	public ArbDbStyleActivity act;
	public boolean isSelectRow = true;

	/**
	 * Boxes per list row; execute clamps it to 1..10 because getView and RowAds have exactly ten
	 * box slots.
	 */
	public int columnCount = 4;
	/**
	 * Number of data rows read by execute, without the null padding cells.
	 */
	public int rowCountFull = 0;
	/**
	 * Read from ArbDbGlobal in execute; it paints the pressed state in makeSelector and the
	 * selected box in setBoxInfo.
	 */
	public int selectColor = 0;
	/**
	 * Drawable resource used when a row has no bitmap and bmpGUID is null; 0 means no fallback,
	 * and the image view is hidden.
	 */
	public int imageID = 0;
	/**
	 * When this differs from its default, execute loads it once into bmpGUID as the shared
	 * fallback image for every box.
	 */
	public String imageGUID = "00000000-0000-0000-0000-000000000000";
	/**
	 * Layout inflated for each box; any layout other than arb_db_row turns on isTouch in execute.
	 */
	public int rowID = R.layout.arb_db_row;
	/**
	 * Layout inflated for each list row; it holds the containers linearLayout1..10 and
	 * linearLayoutIn1..10 that getView fills.
	 */
	public int boxID = R.layout.arb_box_db;
	/**
	 * When true, the box bitmap becomes the box background, and the branch that draws the
	 * selection and the border is skipped.
	 */
	public boolean isBackground = false;
	private boolean isShowCode = true;
	private boolean isShowNotes1 = false;
	private boolean isShowNotes2 = false;
	private boolean isShowPrice = false;
	/**
	 * Besides filling qty, it also appends the formatted quantity as a second line of the name.
	 */
	public boolean isShowQty = false;
	private boolean isShowDate = false;
	private boolean isShowTime = false;
	/**
	 * Set when rowID is not the default row layout; images then go into the view background
	 * instead of its content, and the add button can appear.
	 */
	private boolean isTouch = false;
	private boolean isShowImage = true;
	private boolean isShowFact = false;
	private boolean isShowUnityID = false;
	private boolean isShowUnityName = false;

	/**
	 * Shows and wires the add icon, but only together with isTouch.
	 */
	public boolean isButtonAdd = false;
	
	/**
	 * Suffix appended to the price text in setBoxInfo.
	 */
	public String currencyCode = "";
	
	/**
	 * Rounds prices in execute only when ArbDbSetting.roundPriceMaterialPos is nonzero.
	 */
	public boolean isRoundPrice = false;

	/**
	 * Fallback bitmap loaded from imageGUID; it is used when a row has no bitmap of its own.
	 */
	private Bitmap bmpGUID = null;

	/**
	 * Builds rows from sql and sets rowCount to the number of grid lines. A rowID of -1 keeps the
	 * current layout. The query must return GUID, Number and Name, plus Code when isShowCode is
	 * set; the other columns are read only when their alias appears in the SQL text.
	 */
	public void execute(ArbDbStyleActivity act, Dialog dlg,
			ArbDbSQL con, String sql, boolean isShowCode, String field,
			String format, int rowID, boolean isShowImage) {
		try {
			startSetting();

			if (rowID != -1)
				this.rowID = rowID;
			
			this.isShowImage = isShowImage;
			isTouch = this.rowID != R.layout.arb_db_row;
			
			// Detection is a plain substring test, and the alias must not start at position 0 of
			// the text.
			boolean isHold1 = (sql.indexOf("as Hold1") > 0);
			boolean isHold2 = (sql.indexOf("as Hold2") > 0);
			boolean isHold3 = (sql.indexOf("as Hold3") > 0);
			boolean isHold4 = (sql.indexOf("as Hold4") > 0);
			boolean isHold5 = (sql.indexOf("as Hold5") > 0);
			// "as Hold" is also a prefix of "as Hold1".."as Hold5", so a plain Hold column counts
			// only when no numbered one is present; it is stored in hold1.
			boolean isHold = !isHold1 && !isHold2 && !isHold3 && !isHold4
					&& !isHold5 && sql.indexOf("as Hold") > 0;
			boolean isExtra0 = sql.indexOf("as Extra0GUID") > 0;
			boolean isExtra1 = sql.indexOf("as Extra1GUID") > 0;
			boolean isExtra2 = sql.indexOf("as Extra2GUID") > 0;
			boolean isCurrencyCode = sql.indexOf("as CurrencyGUID") > 0
					&& sql.indexOf("as CurrencyVal") > 0;
			// "as Notes" also matches the text "as Notes2", so a Notes2 alias alone also turns on
			// the read of the Notes column.
			isShowNotes1 = sql.indexOf("as Notes") > 0;
			isShowNotes2 = sql.indexOf("as Notes2") > 0;
			isShowPrice = sql.indexOf("as Price") > 0;
			isShowQty = sql.indexOf("as Qty") > 0;
			isShowFact = sql.indexOf("as Fact") > 0;
			isShowUnityID = sql.indexOf("as UnityID") > 0;
			isShowUnityName = sql.indexOf("as UnityName") > 0;
			isShowDate = sql.indexOf("as Date") > 0;
			isShowTime = sql.indexOf("as Time") > 0;
			boolean isColor = sql.indexOf("as Color") > 0;

			// getView has at most ten box slots, so the count is forced into 1..10 before it sizes
			// the array.
			if (columnCount <= 0)
				columnCount = 1;
			if (columnCount > 10)
				columnCount = 10;

			this.act = act;
			this.dlg = dlg;
			this.con = con;
			this.isShowCode = isShowCode;

			// Loaded once per execute rather than once per row.
			if (!imageGUID.equals("00000000-0000-0000-0000-000000000000"))
				bmpGUID = ArbDbSdcard.loadImageSystem(imageGUID);

			ArbDbCursor c = null;
			try {

				selectColor = ArbDbGlobal.getRowSelectColor();
				// Clears any earlier selection, so a reload starts with no highlighted box.
				indexSelect = -1;

				c = getConnection().rawQuery(sql);

				// The extra columnCount slots leave room for padding. For example, 7 rows with 4
				// columns gives 11 slots, and the grid needs 8.
				rowCount = c.getCountRow() + columnCount;
				rows = new ArbDbClass.DBRow[rowCount];

				int index = 0;

				c.moveToFirst();

				while (!c.isAfterLast()) {
					String guid = c.getGuid("GUID");
					int number = c.getInt("Number");
					String code = "";
					if (isShowCode)
						code = c.getStr("Code");
					String str = c.getStr("Name");
					// The literal two characters "/n" inside a name become a real line break.
					str = str.trim().replace("/n", "\n").trim();
					if (isShowQty)
						str += "\n" + ArbDbFormat.qty(c.getDouble("Qty"));
					int color = 0xFFffffff;
					if (isColor)
						color = ArbDbGlobal.getColorHexTrans(c.getInt("Color"));

					// When format is "Date", the Name column is reformatted as a date.
					if (format.equals("Date"))
						str = ArbDbFormat.date(str);
					rows[index] = new ArbDbClass.DBRow();
					rows[index].setRow(number, code, str, guid);

					if (isHold)
						rows[index].hold1 = c.getStr("Hold");
					if (isHold1)
						rows[index].hold1 = c.getStr("Hold1");
					if (isHold2)
						rows[index].hold2 = c.getStr("Hold2");
					if (isHold3)
						rows[index].hold3 = c.getStr("Hold3");
					if (isHold4)
						rows[index].hold4 = c.getStr("Hold4");
					if (isHold5)
						rows[index].hold5 = c.getStr("Hold5");
					if (isExtra0)
						rows[index].extra0GUID = c.getGuid("Extra0GUID");
					if (isExtra1)
						rows[index].extra1GUID = c.getGuid("Extra1GUID");
					if (isExtra2)
						rows[index].extra2GUID = c.getGuid("Extra2GUID");
					if (isShowNotes1)
						rows[index].notes1 = c.getStr("Notes");
					if (isShowNotes2)
						rows[index].notes2 = c.getStr("Notes2");
					if (isShowPrice) {
						double price = c.getDouble("Price");
						// Rounding only happens when a rounding position is configured; zero
						// leaves the price unchanged.
						if (isRoundPrice && ArbDbSetting.roundPriceMaterialPos != 0)
							price = ArbDbGlobal.round(price, ArbDbSetting.roundPriceMaterialPos);
						rows[index].price = ArbDbFormat.price(price);
					}
					if (isShowQty)
						rows[index].qty = ArbDbFormat.qty(c.getDouble("Qty"));
					if (isShowFact)
						rows[index].fact = c.getStr("Fact");
					if (isShowUnityID)
						rows[index].unityID = c.getStr("UnityID");
					if (isShowUnityName)
						rows[index].unityName = c.getStr("UnityName");
					if (isShowDate)
						rows[index].date = ArbDbFormat.date(c.getDateTime("Date"));
					if (isShowTime)
						rows[index].time = ArbDbFormat.time(c.getDateTime("Time"));
					// Replaces the price set above with one converted from the raw Price column
					// and the row's currency, so the rounding above is not applied in this case.
					if (isCurrencyCode && isShowPrice && ArbDbSetting.isExchangeMaterialsPOS) {
						String currencyGUID = c.getGuid("CurrencyGUID");
						double currencyVal = c.getDouble("CurrencyVal");
						double price = c.getDouble("Price");
						price = ArbDbGlobal.getExchangeMaterialsPOS(price,
								currencyGUID, currencyVal);
						rows[index].price = ArbDbFormat.price(price);
					}

					// A per-row bitmap keyed by the row GUID is loaded only when a subclass makes
					// isLoadImage return true.
					if (isLoadImage() && isShowImage)
						rows[index].bmp = ArbDbSdcard.loadImageSystem(rows[index].guid);

					if (color == 0xFFffffff)
						color = 0xFFffffff;

					rows[index].color = color;

					// Hook for subclasses to read more columns from the cursor into rows[index]
					// while the cursor is still on that row.
					loadRow(c, index);

					index++;
					rowCountFull = index;

					c.moveToNext();
				}

				// pad the last line of boxes with empty cells
				try {
					// rowCount becomes the number of grid lines, ceil(index / columnCount). For 7
					// rows and 4 columns: 7/4 = 1, and 4 < 7 gives 2; the loop then sets rows[7]
					// to null, and index ends at 8.
					rowCount = index / columnCount;
					if (rowCount * columnCount < index)
						rowCount += 1;
					while (rowCount * columnCount > index) {
						rows[index] = null;
						index += 1;
					}
				} catch (Exception e) {
					ArbDbGlobal.addError("DB027", e);
				}

			} catch (Exception e) {
				// On a query or read failure the grid is emptied and execute returns before
				// setStartSetting; the finally block still closes the cursor.
				ArbDbGlobal.addErrorCheck("DB334", e, sql);
				rowCount = 0;
				return;
			} finally {
				if (c != null)
					c.close();
			}

			setStartSetting();

			// An empty result leaves index 0, which already gives rowCount 0 above.
			if (rowCount < 1)
				rowCount = 0;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Hook run first in execute, before the flags are read or columnCount is clamped, so a
	 * subclass can set fields here.
	 */
	public void startSetting() {

	}

	/**
	 * Default does nothing; see the call in execute.
	 */
	public void loadRow(ArbDbCursor c, int index) {

	}

	/**
	 * Default false, so per-row bitmaps are skipped unless a subclass turns them on.
	 */
	public boolean isLoadImage() {
		return false;
	}

	@Override
	public int getCount() {
		return rowCount;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates one box from rowID, finds its views and shows the optional text views that the
	 * flags turned on. It uses the dialog's inflater when dlg is set, otherwise the activity's. It
	 * returns null if anything throws.
	 */
	public BoxAds getBoxAds() {
		try {
			BoxAds boxAds = new BoxAds();

			LayoutInflater lInflater = dlg != null ? dlg.getLayoutInflater() : act.getLayoutInflater();
			View row = lInflater.inflate(rowID, null);
			boxAds.linearLayout = (LinearLayout) row
					.findViewById(R.id.linearLayout);

			boxAds.textName = (TextView) row.findViewById(R.id.textName);
			boxAds.textHold = (TextView) row.findViewById(R.id.textHold);
			boxAds.textNotes1 = (TextView) row.findViewById(R.id.textNotes);
			// textNotes2 is looked up only when it is shown, so it stays null otherwise; every
			// later use checks isShowNotes2 first.
			if (isShowNotes2)
				boxAds.textNotes2 = (TextView) row.findViewById(R.id.textNotes2);

			if (isTouch && isButtonAdd) {
				boxAds.imageAdd = (ImageView) row.findViewById(R.id.imageAdd);
				boxAds.imageAdd.setVisibility(View.VISIBLE);
			}

			ArbDbGlobal.setSizeTextView(act, boxAds.textName);
			ArbDbGlobal.setSizeTextView(act, boxAds.textHold);
			ArbDbGlobal.setSizeTextView(act, boxAds.textNotes1);
			if (isShowNotes2)
				ArbDbGlobal.setSizeTextView(act, boxAds.textNotes2);

			// textHold carries either notes or price, and textNotes1 carries either date or time,
			// so each one is made visible when either of its sources is on.
			if (isShowNotes1 || isShowPrice)
				boxAds.textHold.setVisibility(View.VISIBLE);
			if (isShowDate || isShowTime)
				boxAds.textNotes1.setVisibility(View.VISIBLE);
			if (isShowNotes2)
				boxAds.textNotes2.setVisibility(View.VISIBLE);

			boxAds.imageView = (ImageView) row.findViewById(R.id.imageView);

			return boxAds;
		} catch (Exception e) {
			ArbDbGlobal.addError("DB107", e);
		}
		return null;
	}

	/**
	 * StateListDrawable uses the first state set that matches; the empty set matches every state,
	 * so it must come after the pressed entry.
	 */
	public StateListDrawable makeSelector(int color) {
		StateListDrawable res = new StateListDrawable();
		res.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(selectColor));
		res.addState(new int[] {}, new ColorDrawable(color));
		return res;
	}

	/**
	 * Fills one box from row2, or clears it when row2 is a padding null. Because list rows are
	 * recycled, every view the data branch touches is reset in the null branch, so old content
	 * never shows through.
	 */
	public void setBoxInfo(BoxAds rowAds, ArbDbClass.DBRow row2, int index) {
		try {
			if (row2 != null) {
				// With a code the text reads like "12- Tea"; an empty code shows the name alone.
				if (!row2.code.equals("") && isShowCode)
					rowAds.textName.setText(row2.code + "- " + row2.name);
				else
					rowAds.textName.setText(row2.name);
				if (isShowNotes1)
					rowAds.textHold.setText(row2.notes1);
				// Price and notes share textHold, so price wins when both are on; likewise time
				// wins over date in textNotes1.
				if (isShowPrice)
					rowAds.textHold.setText(row2.price + currencyCode);

				if (isShowDate)
					rowAds.textNotes1.setText(row2.date);
				if (isShowTime)
					rowAds.textNotes1.setText(row2.time);

				if (isShowNotes2)
					rowAds.textNotes2.setText(row2.notes2);

				// The click listeners read this tag to find the row; padding cells get -1 below.
				rowAds.linearBorder.setTag(index);
				rowAds.linearBorder.setOnClickListener(new box_click());
				rowAds.linearBorder.setOnLongClickListener(new box_long_click());

				if (isTouch && isButtonAdd) {
					rowAds.imageAdd.setVisibility(View.VISIBLE);
					rowAds.imageAdd.setTag(index);
					rowAds.imageAdd.setOnClickListener(new add_click());
				}

				rowAds.linearLayout.setBackgroundResource(R.drawable.arb_db_but_more);
				// Background mode stops after placing the bitmap; the selector, selection colour
				// and border are set only in the other branch.
				if (isBackground) {
					if (isShowImage) {
						if (row2.bmp != null) {
							Drawable drawable = new BitmapDrawable(row2.bmp);
							rowAds.linearLayout.setBackgroundDrawable(drawable);
						}
					}
				} else {

					
					if (isShowImage)
					{
					rowAds.imageView.setVisibility(View.VISIBLE);
					// Touch layouts take the image as the view background, others as its content.
					// In both cases the order is the row bitmap, then bmpGUID, then imageID, and
					// otherwise the view is hidden.
					if (isTouch)
					{
						if (row2.bmp != null) {
							Drawable drawable = new BitmapDrawable(ArbDbGlobal.activity.getResources(), row2.bmp);
							rowAds.imageView.setBackgroundDrawable(drawable);
						} else if (bmpGUID != null) {
							Drawable drawable = new BitmapDrawable(ArbDbGlobal.activity.getResources(), bmpGUID);
							rowAds.imageView.setBackgroundDrawable(drawable);
						} else if (imageID != 0)
							rowAds.imageView.setBackgroundResource(imageID);
						else 
							rowAds.imageView.setVisibility(View.GONE);
					}
					else
					{
						if (row2.bmp != null) {
							rowAds.imageView.setImageBitmap(row2.bmp);
						} else if (bmpGUID != null) {
							rowAds.imageView.setImageBitmap(bmpGUID);
						} else if (imageID != 0)
							rowAds.imageView.setImageResource(imageID);
						else 
							rowAds.imageView.setVisibility(View.GONE);
					}
					}
					else
						rowAds.imageView.setVisibility(View.GONE);

					// The selected box is painted flat in selectColor; every other box gets a
					// selector that flashes selectColor while pressed.
					if (indexSelect == index && isSelectRow) {
						rowAds.linearLayout.setBackgroundColor(selectColor);
						rowAds.linearIn.setBackgroundColor(selectColor);
						rowAds.textName.setBackgroundColor(selectColor);
					} else {
						rowAds.linearLayout.setBackgroundDrawable(makeSelector(row2.color));
						rowAds.linearIn.setBackgroundDrawable(makeSelector(row2.color));
						rowAds.textName.setBackgroundDrawable(makeSelector(row2.color));
					}

					rowAds.linearBorder.setBackgroundResource(R.drawable.arb_db_border_box);
				}
			} else {
				// Padding cell: the text is cleared and painted colorDefault, and the tag -1 makes
				// a tap end at the range check in setBox.
				rowAds.textName.setText("");
				rowAds.textHold.setText("");
				rowAds.textNotes1.setText("");
				if (isShowNotes2)
					rowAds.textNotes2.setText("");
				
				rowAds.textName.setBackgroundColor(colorDefault);
				rowAds.textHold.setBackgroundColor(colorDefault);
				rowAds.textNotes1.setBackgroundColor(colorDefault);
				if (isShowNotes2)
					rowAds.textNotes2.setBackgroundColor(colorDefault);

				if (isShowImage)
				{
					if (imageID != 0) {
						if (isTouch)
							rowAds.imageView.setBackgroundResource(R.drawable.arb_db_row_clear);
						else
							rowAds.imageView.setImageResource(R.drawable.arb_db_row_clear);
					}
					else {
						rowAds.imageView.setVisibility(View.GONE);
					}
				}
				else
					rowAds.imageView.setVisibility(View.GONE);
				
				if (isTouch && isButtonAdd)
					rowAds.imageAdd.setVisibility(View.INVISIBLE);

				rowAds.linearBorder.setTag(-1);
				rowAds.linearBorder.setOnClickListener(new box_click());
				rowAds.linearBorder.setOnLongClickListener(new box_long_click());

				rowAds.linearLayout.setBackgroundColor(colorDefault);
				rowAds.linearBorder.setBackgroundColor(colorDefault);
				rowAds.linearIn.setBackgroundColor(colorDefault);
			}
		} catch (Exception e) {
			ArbDbGlobal.addError("DB108", e);
		}
	}

	/**
	 * Views of one box. linearLayout is the inflated box root; linearIn and linearBorder are the
	 * containers in the list-row layout, and getView fills them in.
	 */
	public class BoxAds {
		public LinearLayout linearIn;
		public LinearLayout linearLayout;
		public LinearLayout linearBorder;
		public TextView textName;
		public TextView textHold;
		public TextView textNotes1;
		public TextView textNotes2;
		public ImageView imageView;
		public ImageView imageAdd;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		try {
			LayoutInflater lInflater = dlg != null ? dlg.getLayoutInflater() : act.getLayoutInflater();

			RowAds rowAds;
			if (convertView == null) {
				rowAds = new RowAds();

				row = lInflater.inflate(boxID, null);

				rowAds.ads1 = getBoxAds();
				rowAds.ads1.linearBorder = (LinearLayout) row
						.findViewById(R.id.linearLayout1);
				rowAds.ads1.linearIn = (LinearLayout) row
						.findViewById(R.id.linearLayoutIn1);
				rowAds.ads1.linearIn.addView(rowAds.ads1.linearLayout);

				if (columnCount >= 2) {
					rowAds.ads2 = getBoxAds();
					rowAds.ads2.linearBorder = (LinearLayout) row
							.findViewById(R.id.linearLayout2);
					rowAds.ads2.linearIn = (LinearLayout) row
							.findViewById(R.id.linearLayoutIn2);
					rowAds.ads2.linearIn.addView(rowAds.ads2.linearLayout);
					row.findViewById(R.id.linearLayout2).setVisibility(
							View.VISIBLE);
				}

				if (columnCount >= 3) {
					rowAds.ads3 = getBoxAds();
					rowAds.ads3.linearBorder = (LinearLayout) row
							.findViewById(R.id.linearLayout3);
					rowAds.ads3.linearIn = (LinearLayout) row
							.findViewById(R.id.linearLayoutIn3);
					rowAds.ads3.linearIn.addView(rowAds.ads3.linearLayout);
					row.findViewById(R.id.linearLayout3).setVisibility(
							View.VISIBLE);
				}

				if (columnCount >= 4) {
					rowAds.ads4 = getBoxAds();
					rowAds.ads4.linearBorder = (LinearLayout) row
							.findViewById(R.id.linearLayout4);
					rowAds.ads4.linearIn = (LinearLayout) row
							.findViewById(R.id.linearLayoutIn4);
					rowAds.ads4.linearIn.addView(rowAds.ads4.linearLayout);
					row.findViewById(R.id.linearLayout4).setVisibility(
							View.VISIBLE);
				}

				if (columnCount >= 5) {
					rowAds.ads5 = getBoxAds();
					rowAds.ads5.linearBorder = (LinearLayout) row
							.findViewById(R.id.linearLayout5);
					rowAds.ads5.linearIn = (LinearLayout) row
							.findViewById(R.id.linearLayoutIn5);
					rowAds.ads5.linearIn.addView(rowAds.ads5.linearLayout);
					row.findViewById(R.id.linearLayout5).setVisibility(
							View.VISIBLE);
				}

				if (columnCount >= 6) {
					rowAds.ads6 = getBoxAds();
					rowAds.ads6.linearBorder = (LinearLayout) row
							.findViewById(R.id.linearLayout6);
					rowAds.ads6.linearIn = (LinearLayout) row
							.findViewById(R.id.linearLayoutIn6);
					rowAds.ads6.linearIn.addView(rowAds.ads6.linearLayout);
					row.findViewById(R.id.linearLayout6).setVisibility(
							View.VISIBLE);
				}

				if (columnCount >= 7) {
					rowAds.ads7 = getBoxAds();
					rowAds.ads7.linearBorder = (LinearLayout) row
							.findViewById(R.id.linearLayout7);
					rowAds.ads7.linearIn = (LinearLayout) row
							.findViewById(R.id.linearLayoutIn7);
					rowAds.ads7.linearIn.addView(rowAds.ads7.linearLayout);
					row.findViewById(R.id.linearLayout7).setVisibility(
							View.VISIBLE);
				}

				if (columnCount >= 8) {
					rowAds.ads8 = getBoxAds();
					rowAds.ads8.linearBorder = (LinearLayout) row
							.findViewById(R.id.linearLayout8);
					rowAds.ads8.linearIn = (LinearLayout) row
							.findViewById(R.id.linearLayoutIn8);
					rowAds.ads8.linearIn.addView(rowAds.ads8.linearLayout);
					row.findViewById(R.id.linearLayout8).setVisibility(
							View.VISIBLE);
				}

				if (columnCount >= 9) {
					rowAds.ads9 = getBoxAds();
					rowAds.ads9.linearBorder = (LinearLayout) row
							.findViewById(R.id.linearLayout9);
					rowAds.ads9.linearIn = (LinearLayout) row
							.findViewById(R.id.linearLayoutIn9);
					rowAds.ads9.linearIn.addView(rowAds.ads9.linearLayout);
					row.findViewById(R.id.linearLayout9).setVisibility(
							View.VISIBLE);
				}

				if (columnCount >= 10) {
					rowAds.ads10 = getBoxAds();
					rowAds.ads10.linearBorder = (LinearLayout) row
							.findViewById(R.id.linearLayout10);
					rowAds.ads10.linearIn = (LinearLayout) row
							.findViewById(R.id.linearLayoutIn10);
					rowAds.ads10.linearIn.addView(rowAds.ads10.linearLayout);
					row.findViewById(R.id.linearLayout10).setVisibility(
							View.VISIBLE);
				}

				row.setTag(rowAds);
			} else {
				row = convertView;
				rowAds = (RowAds) row.getTag();
			}

			int index = position * columnCount;

			if (index > rows.length)
				return row;

			// execute sizes rows to at least rowCount*columnCount, so each index up to the end of
			// the last grid line exists.
			setBoxInfo(rowAds.ads1, rows[index], index);

			if (columnCount >= 2) {
				index++;
				setBoxInfo(rowAds.ads2, rows[index], index);
			}

			if (columnCount >= 3) {
				index++;
				setBoxInfo(rowAds.ads3, rows[index], index);
			}

			if (columnCount >= 4) {
				index++;
				setBoxInfo(rowAds.ads4, rows[index], index);
			}

			if (columnCount >= 5) {
				index++;
				setBoxInfo(rowAds.ads5, rows[index], index);
			}

			if (columnCount >= 6) {
				index++;
				setBoxInfo(rowAds.ads6, rows[index], index);
			}

			if (columnCount >= 7) {
				index++;
				setBoxInfo(rowAds.ads7, rows[index], index);
			}

			if (columnCount >= 8) {
				index++;
				setBoxInfo(rowAds.ads8, rows[index], index);
			}

			if (columnCount >= 9) {
				index++;
				setBoxInfo(rowAds.ads9, rows[index], index);
			}

			if (columnCount >= 10) {
				index++;
				setBoxInfo(rowAds.ads10, rows[index], index);
			}
		} catch (Exception e) {
			ArbDbGlobal.addError("DB360", e);
		}

        // Runs after every getView, even when filling the boxes threw.
        refreshSystem();

		return row;
	}

	// refresh with the owning activity, or the global one when none is set
	private void refreshSystem() {
		ArbDbStyleActivity act = this.act;
		if (act == null)
			refreshSystem(ArbDbGlobal.activity);
		else
			refreshSystem(act);
	}

	/**
	 * One box holder per column; slots above columnCount stay null.
	 */
	private class RowAds {
		BoxAds ads1;
		BoxAds ads2;
		BoxAds ads3;
		BoxAds ads4;
		BoxAds ads5;
		BoxAds ads6;
		BoxAds ads7;
		BoxAds ads8;
		BoxAds ads9;
		BoxAds ads10;
	}

	/**
	 * Ignores indexes out of range and padding cells. Otherwise it selects the box, calls the
	 * clickCell hook with its GUID, redraws so the highlight moves, and passes the row to
	 * setCurrentRow.
	 */
	public void setBox(int index) {
		try {
			if (index < 0 || index >= rows.length)
				return;
			if (rows[index] == null)
				return;
			indexSelect = index;
			clickCell(rows[index].guid);
			notifyDataSetChanged();
			setCurrentRow(rows[index]);
		} catch (Exception e) {
			ArbDbGlobal.addError("DB109", e);
		}
	}

	/**
	 * Same steps as setBox, but it calls clickCellAdd; the add icon of a box triggers it.
	 */
	public void setBoxAdd(int index) {
		try {
			if (index < 0 || index >= rows.length)
				return;
			if (rows[index] == null)
				return;
			indexSelect = index;
			clickCellAdd(rows[index].guid);
			notifyDataSetChanged();
			setCurrentRow(rows[index]);
		} catch (Exception e) {
			ArbDbGlobal.addError("DB109", e);
		}
	}

	/**
	 * Default does nothing; subclasses override it to react to a tap on a box.
	 */
	public void clickCell(String guid) {

	}
	
	public void clickCellAdd(String guid) {

	}

	public void clickLongCell(String guid) {

	}

	/**
	 * Returns the GUID of the selected row, or the default GUID when indexSelect is -1 or out of
	 * range.
	 */
	public String getGUID() {
		try {
			if (indexSelect >= 0 && indexSelect < rows.length)
				return rows[indexSelect].guid;
		} catch (Exception e) {
			ArbDbGlobal.addError("DB248", e);
		}
		return "00000000-0000-0000-0000-000000000000";
	}

	/**
	 * Same as setBox but for a long press; it checks only the index range before using the row.
	 */
	public void setBoxLong(int index) {
		try {
			if (index < 0 || index >= rows.length)
				return;
			indexSelect = index;
			clickLongCell(rows[index].guid);
			notifyDataSetChanged();
			setCurrentLongRow(rows[index]);
		} catch (Exception e) {
			ArbDbGlobal.addError("DB249", e);
		}
	}

	/**
	 * Reads the Integer index that setBoxInfo stored in the tag.
	 */
	public class box_click implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				int index = (Integer) v.getTag();
				setBox(index);
			}
			catch (Exception e) {
				ArbDbGlobal.addError("DB079", e);				
			}
		}
	}

	/**
	 * Uses the same tag scheme on the add icon; setBoxInfo sets it only when isTouch and
	 * isButtonAdd are both on.
	 */
	public class add_click implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				int index = (Integer) v.getTag();
				setBoxAdd(index);
			}
			catch (Exception e) {
				ArbDbGlobal.addError("DB079", e);				
			}
		}
	}

	/**
	 * Returning true consumes the long press, so the ordinary click does not fire after it.
	 */
	private class box_long_click implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			try {
				int index = (Integer) v.getTag();
				setBoxLong(index);
			}
			catch (Exception e) {
				ArbDbGlobal.addError("DB069", e);				
			}

			return true;
		}
	}

}
