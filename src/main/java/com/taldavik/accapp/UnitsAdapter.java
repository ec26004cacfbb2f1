/*
 * Builds the list of selling units for one material and feeds them to a spinner or list as an
 * Android BaseAdapter. The constructor does all the loading: it runs one query against Materials
 * and reads up to five unit names, factors, prices and barcodes. It then packs the non-empty units
 * into rows and records the default unit in rowDef. getView draws only the unit names and colours
 * the rowDef position. The getters read prices, factors, names and ids by list position. Nothing
 * reloads rows after construction.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class UnitsAdapter extends BaseAdapter {
	private ArbDbStyleActivity act;
	public ArbDbClass.TUnitsRow[] rows;
	/**
	 * Overwritten with the material's CurrencyGUID when the query returns a row.
	 */
	public String currencyGUID = "00000000-0000-0000-0000-000000000000";
	/**
	 * Overwritten with the material's CurrencyVal when the query returns a row; otherwise it stays
	 * 1.
	 */
	public double currencyVal = 1;
	
	private class LayoutView {
		TextView textName;

		public void setTextColor(int color) {
			textName.setTextColor(color);
		}
		
	}

	/**
	 * Number of filled entries in rows, set at the end of the constructor; getCount and both extra
	 * count getters return it.
	 */
	public int rowCount = 0;
	/**
	 * List position drawn in blue by getView; loaded from DefUnit, and reset to 0 when it is not
	 * below the unit count.
	 */
	public int rowDef = 0;

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public Object getItem(int pos) {
		// Returns the position itself rather than the row object, so callers use the getters below
		// to read a row.
		return pos;
	}

	@Override
	public int getCount() {
		return rowCount;
	}

	public double getTotalRows() {
		return rowCount;
	}

	public int getCountRow() {
		return rowCount;
	}

	public UnitsAdapter(final ArbDbStyleActivity act, String materialGUID, String priceArbCol, String customerGUID) {
		try {
			this.act = act;

			// Returns early with rowCount 0 and rows still null, which the null checks in getFact,
			// getName and getID handle.
			if (materialGUID.equals("00000000-0000-0000-0000-000000000000")) {
				rowCount = 0;
				return;
			}
			String ArbSql;

			// priceArbCol is concatenated into the select list, so only a bare identifier or "0"
			// is accepted; anything else throws and is logged by the outer catch.
			if (!priceArbCol.matches("[A-Za-z_][A-Za-z0-9_]*") && !priceArbCol.equals("0"))
				throw new IllegalArgumentException("priceArbCol: " + priceArbCol);

			// With "0" every price is a literal zero. Otherwise the name is used as a prefix:
			// "Price" selects Price, Price2 … Price5 as Price1 … Price5.
			if (priceArbCol.equals("0"))
				ArbSql = " select Consumer as ConsumerHold, Consumer2 as Consumer2Hold, Consumer3 as Consumer3Hold, Consumer4 as Consumer4Hold, Consumer5 as Consumer5Hold, Unity, Unit2, Unit3, Unit4, Unit5, Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact, DefUnit,  0 as Price1, 0 as Price2, 0 as Price3, 0 as Price4, 0 as Price5 ";
			else
				ArbSql = " select Consumer as ConsumerHold, Consumer2 as Consumer2Hold, Consumer3 as Consumer3Hold, Consumer4 as Consumer4Hold, Consumer5 as Consumer5Hold, Unity, Unit2, Unit3, Unit4, Unit5, Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact, DefUnit, "
						+ priceArbCol
						+ " as Price1, "
						+ priceArbCol
						+ "2 as Price2, "
						+ priceArbCol
						+ "3 as Price3, "
						+ priceArbCol
						+ "4 as Price4, "
						+ priceArbCol
						+ "5 as Price5 ";

			ArbSql += " , Barcode, Barcode2, Barcode3, Barcode4, Barcode5, CurrencyGUID, CurrencyVal from Materials ";
			// Doubling single quotes keeps the GUID inside its SQL string literal.
			ArbSql += " where GUID = '" + materialGUID.replace("'", "''") + "' ";

			String Unit1 = "",Unit2 = "",Unit3 = "",Unit4 = "",Unit5 = "";
			double Price1 = 0.0,Price2 = 0.0,Price3 = 0.0,Price4 = 0.0,Price5 = 0.0;
			double Unit2Fact = 0,Unit3Fact = 0,Unit4Fact = 0,Unit5Fact = 0;
			String Barcode1 = "",Barcode2 = "",Barcode3 = "",Barcode4 = "",Barcode5 = "";
			
			int i = 0;
			ArbDbCursor cr = null;
			try {
				cr = Global.conSync().rawQuery(ArbSql);
				cr.moveToFirst();
					
				// With no matching row, all locals keep their empty or zero values and i stays 0.
				if (cr.isAfterLast()){
				}
				else {
					rowDef = cr.getInt("DefUnit");
					Unit1 = cr.getStr("Unity");
					Unit2 = cr.getStr("Unit2");
					Unit3 = cr.getStr("Unit3");
					Unit4 = cr.getStr("Unit4");
					Unit5 = cr.getStr("Unit5");
	
					Unit2Fact = cr.getDouble("Unit2Fact");
					Unit3Fact = cr.getDouble("Unit3Fact");
					Unit4Fact = cr.getDouble("Unit4Fact");
					Unit5Fact = cr.getDouble("Unit5Fact");
	
					Price1 = cr.getDouble("Price1");
					Price2 = cr.getDouble("Price2");
					Price3 = cr.getDouble("Price3");
					Price4 = cr.getDouble("Price4");
					Price5 = cr.getDouble("Price5");
					
					Barcode1 = cr.getStr("Barcode");
					Barcode2 = cr.getStr("Barcode2");
					Barcode3 = cr.getStr("Barcode3");
					Barcode4 = cr.getStr("Barcode4");
					Barcode5 = cr.getStr("Barcode5");
									
					currencyGUID = cr.getGuid("CurrencyGUID");
					currencyVal = cr.getDouble("CurrencyVal");
					
		 
					// LAST replaces the column prices with the last purchase cost scaled by each
					// factor. A cost of 2.5 with Unit3Fact 12 gives Price3 = 30.
					if (priceArbCol.toUpperCase().equals("LAST")){
						Price1 = Materials.getCostLastPurchase(materialGUID, false, true,"", "");
						Global.addMes("LAST"+Double.toString(Price1));
						Price2 = Price1 * Unit2Fact;
						Price3 = Price1 * Unit3Fact;
						Price4 = Price1 * Unit4Fact;
						Price5 = Price1 * Unit5Fact;
					}
					// LASTCUSTOM takes each unit's last sale price to this customer by unit index
					// 0–4. Any zero result falls back to that unit's consumer price from the same
					// cursor row.
					if (priceArbCol.toUpperCase().equals("LASTCUSTOM") &&  !customerGUID.equals("00000000-0000-0000-0000-000000000000")){
						Price1 = Materials.getLastCustSales(materialGUID, 0, customerGUID);
						Price2 = Materials.getLastCustSales(materialGUID, 1, customerGUID);
						Price3 = Materials.getLastCustSales(materialGUID, 2, customerGUID);
						Price4 = Materials.getLastCustSales(materialGUID, 3, customerGUID);
						Price5 = Materials.getLastCustSales(materialGUID, 4, customerGUID);

						Global.addMes("LastCustom"+Double.toString(Price1));
						
						if (Price1 == 0) Price1 = cr.getDouble("ConsumerHold");
						if (Price2 == 0) Price2 = cr.getDouble("Consumer2Hold");
						if (Price3 == 0) Price3 = cr.getDouble("Consumer3Hold");
						if (Price4 == 0) Price4 = cr.getDouble("Consumer4Hold");
						if (Price5 == 0) Price5 = cr.getDouble("Consumer5Hold");
						
					
					}
	
					// Counts the first unit plus each non-empty unit 2–5. With only Unit2 and
					// Unit4 set, i = 3.
					i = 1;
					if (!Unit2.equals(""))
						i++;
					if (!Unit3.equals(""))
						i++;
					if (!Unit4.equals(""))
						i++;
					if (!Unit5.equals(""))
						i++;
	
				}
			} finally {
				if (cr != null) cr.close();
			}

			int index = 0;
			// DefUnit is a slot number but rows are packed. With three units, a DefUnit of 3 is
			// reset to 0.
			if (rowDef >= i)
				rowDef = 0;

			rows = new ArbDbClass.TUnitsRow[i];

			// The first row is always created with id 0 and factor 1. A blank Unity name shows the
			// localized first-unit label when other units exist, and an empty name otherwise.
			if (!Unit1.equals("")) {
				rows[index] = new ArbDbClass.TUnitsRow();
				rows[index].name = Unit1;
				rows[index].id = 0;
				rows[index].fact = 1;
				rows[index].price = Price1;
				rows[index].barcode = Barcode1;

			} else {
				rows[index] = new ArbDbClass.TUnitsRow();
				if (i>1) rows[index].name = Global.getLang(R.string.first_unit);
				else 	rows[index].name = "";
				rows[index].id = 0;
				rows[index].fact = 1;
				rows[index].price = Price1;
				rows[index].barcode = Barcode1;
			}

			// Later units are packed without gaps, so the array position can differ from id. If
			// Unit3 is blank, Unit4 lands in rows[2] with id 3.
			if (!Unit2.equals("")) {
				index++;
				rows[index] = new ArbDbClass.TUnitsRow();
				rows[index].name = Unit2;
				rows[index].id = 1;
				rows[index].fact = Unit2Fact;
				rows[index].price = Price2;
				rows[index].barcode = Barcode2;
			}

			if (!Unit3.equals("")) {
				index++;
				rows[index] = new ArbDbClass.TUnitsRow();
				rows[index].name = Unit3;
				rows[index].id = 2;
				rows[index].fact = Unit3Fact;
				rows[index].price = Price3;
				rows[index].barcode = Barcode3;
			}
			if (!Unit4.equals("")) {
				index++;
				rows[index] = new ArbDbClass.TUnitsRow();
				rows[index].name = Unit4;
				rows[index].id = 3;
				rows[index].fact = Unit4Fact;
				rows[index].price = Price4;
				rows[index].barcode = Barcode4;
			}

			if (!Unit5.equals("")) {
				index++;
				rows[index] = new ArbDbClass.TUnitsRow();
				rows[index].name = Unit5;
				rows[index].id = 4;
				rows[index].fact = Unit5Fact;
				rows[index].price = Price5;
				rows[index].barcode = Barcode5;
			}

			// index points at the last filled slot, so index + 1 equals i here.
			rowCount = index + 1;

		} catch (Exception e) {
			// Any failure is logged under this code and leaves the adapter with whatever rowCount
			// was set.
			Global.addError("Acc494", e);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		try {
			LayoutInflater inflater = act.getLayoutInflater();
			LayoutView myLayout;
			// A new row view is inflated only when none is recycled; its LayoutView holder is
			// stored as the tag and read back on reuse.
			if (rowView == null) {
				myLayout = new LayoutView();
				rowView = inflater.inflate(R.layout.box_units, null);
				myLayout.textName = (TextView) rowView.findViewById(R.id.textName);
				Global.setSizeTextView(myLayout.textName);
				
				rowView.setTag(myLayout);
			} else
				myLayout = (LayoutView) rowView.getTag();

			// A position beyond rows, or an unfilled slot, is drawn with an empty name.
			if (rows.length <= position || rows[position] == null) {
				myLayout.textName.setText("");
			} else {
				myLayout.textName.setText(rows[position].name);
			}
			
			// Compares against the list position, not the row id.
			if (rowDef == position){
				myLayout.setTextColor(Color.BLUE);
			}else {
				myLayout.setTextColor(Color.BLACK);
			}
			
			return rowView;

		} catch (Exception e) {
			Global.addError("Acc936", e, "position: "+Integer.toString(position));
			return rowView;
		}
	}

	public double getPrice(int index) {
		try {
			// Returns 0 when index is past the end or the lookup throws.
			if (index < rows.length) return rows[index].price;
		} catch (Exception e) {
			Global.addError("Acc030", e);
		}
		return 0;
	}

	public double getFact(int index) {
		try {
			if (rows == null)
				return 0;
			if (index < rows.length)
				return rows[index].fact;
		} catch (Exception e) {
			Global.addError("Acc031", e);
		}
		// Falls back to factor 1 for an out-of-range index, but to 0 when rows was never built.
		return 1;
	}

	public String getName(int index) {
		try {
			if (rows == null)
				return "";
			if (index < rows.length)
				return rows[index].name;
		} catch (Exception e) {
			Global.addError("Acc032", e);
		}
		return "";
	}

	public int getID(int index) {
		try {
			if (rows == null)
				return 0;
			if (index < rows.length)
				return rows[index].id;
		} catch (Exception e) {
			Global.addError("Acc033", e);
		}
		return 0;
	}

	// refresh ---------------------------------
	public void refresh() {
		try {
			// Only redraws the views from the current rows; it does not run the query again.
			this.notifyDataSetChanged();

		} catch (Exception e) {
			Global.addError("Acc029", e);
		}
	}

}
