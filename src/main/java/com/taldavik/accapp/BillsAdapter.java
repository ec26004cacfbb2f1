/*
 * Backs a ListView of bill line items. It loads a bill's lines from the database into the rows
 * array, appends lines passed in by the caller, draws each row, tracks the selected row and the
 * lines marked for deletion, and writes the lines back. The constructor copies the bill pattern's
 * column flags and colours, then calls excute, which fills rows through fillSQL (database) or
 * fillHOLD (keep the loaded lines) before appending the new ones. Quantities are held in the
 * line's chosen unit and money in the display currency: fillSQL divides by the unit factor and the
 * currency value, and saveDetails multiplies them back. Rows marked through addDeleteDetails stay
 * in the list, drawn red, and the totals and saveDetails skip them.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class BillsAdapter extends DetailsMaterialAdapter { 
	
	/**
	 * Table the lines are read from, written to and deleted from. The constructor replaces it only
	 * when a non-empty name is passed.
	 */
	private String tableName = "BillItems";
	
	/**
	 * View holder kept in each inflated row's tag, so getView looks up the child views only once
	 * per recycled row.
	 */
	private class LayoutView { 
		TextView textNumber, textName, textQty, textPrice, textTotal, textUnity, textNotes, textCost, textStore, textVAT, textVATCelsius,
		         textDisc, textDiscCelsius, textExtra, textExtraCelsius, textBonusQty;
		ImageView imageRemove;
		LinearLayout layoutPrice, linearRemove;
		
		/**
		 * Colours every cell of the row, including the remove area. getView uses it for the red,
		 * selected and alternating backgrounds.
		 */
		public void setBackgroundColor(int backgroundColor) {
			linearRemove.setBackgroundColor(backgroundColor);
			textNumber.setBackgroundColor(backgroundColor);
			textName.setBackgroundColor(backgroundColor);
			textQty.setBackgroundColor(backgroundColor);
			textPrice.setBackgroundColor(backgroundColor);
			textUnity.setBackgroundColor(backgroundColor);
			textTotal.setBackgroundColor(backgroundColor);
			textNotes.setBackgroundColor(backgroundColor);
			textVAT.setBackgroundColor(backgroundColor);
			textVATCelsius.setBackgroundColor(backgroundColor);
			textDisc.setBackgroundColor(backgroundColor);
			textDiscCelsius.setBackgroundColor(backgroundColor);
			textExtra.setBackgroundColor(backgroundColor);
			textExtraCelsius.setBackgroundColor(backgroundColor);
			textBonusQty.setBackgroundColor(backgroundColor);
			textCost.setBackgroundColor(backgroundColor);
			textStore.setBackgroundColor(backgroundColor);
		}
		
		/**
		 * Sets the same text colour on every text cell. getView picks black or the negative colour
		 * per row.
		 */
		public void setTextColor(int textColor) {
			textNumber.setTextColor(textColor);
			textName.setTextColor(textColor);
			textQty.setTextColor(textColor);
			textPrice.setTextColor(textColor);
			textUnity.setTextColor(textColor);
			textTotal.setTextColor(textColor);
			textNotes.setTextColor(textColor);
			textVAT.setTextColor(textColor);
			textVATCelsius.setTextColor(textColor);
			textDisc.setTextColor(textColor);
			textDiscCelsius.setTextColor(textColor);
			textExtra.setTextColor(textColor);
			textExtraCelsius.setTextColor(textColor);
			textBonusQty.setTextColor(textColor);
			textCost.setTextColor(textColor);
			textStore.setTextColor(textColor);
		}
	}
	
	/**
	 * Click on the remove area or icon. It reads the row position from the view's tag, which
	 * getView sets on every bind.
	 */
	private class remove_click implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				int position;
				
				position = (Integer)v.getTag();
				if (position >= 0) {
					if (rows[position] != null) {
						// Only lines with a real GUID can be marked. Rows with a blank or all-zero
						// GUID ignore the click.
						if (!rows[position].guid.equals("") && !rows[position].guid.equals("00000000-0000-0000-0000-000000000000")) {
						    // Records the GUID in the delete list, redraws so the row turns red,
						    // then has the activity recompute its totals.
						    addDeleteDetails(rows[position].guid);
						    refresh();
						    reloadTotal();
						}
					}
				}
			} catch (Exception ex) {
				Global.addError("Acc217", ex);
			}
		}
	}
	
	/**
	 * Click on a row's price cell: selects that row and opens the activity's price dialog for it.
	 */
	private class price_click implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				int position;
				
				// The dialog needs the activity, so the click does nothing while act is unset.
				if (act == null) {
					return;
				}
				
				position = (Integer)v.getTag();
				if (position >= 0) {
					if (rows[position] != null) {
						if (!rows[position].guid.equals("") && !rows[position].guid.equals("00000000-0000-0000-0000-000000000000")) {
							selectRow = position;
							refresh();
							showDialogPrice(act, rows[position]);
						}
					}
				}
			} catch (Exception ex) {
				Global.addError("Acc219", ex);
			}
		}
	}
	
	/**
	 * Hosting bill screen. It supplies the store, currency value, inflater and totals, and the
	 * constructor also passes it to the base class as actDetails.
	 */
	private BillsBase act;
	
	/**
	 * Copies the pattern's visibility and VAT flags, then loads the bill's stored lines.
	 * rowsLength is 0, so no caller rows are appended here. An all-zero bill GUID, or
	 * isConfidentialityHigh, gives an empty list.
	 */
	public BillsAdapter(BillsBase act, ListView list, ArbDbClass.MaterialItems rows[], String billGUID, String priceField, 
			            ArbDbClass.BillsPatterns pattern, String tableName, String custGUID, boolean isChangePrice, String defaultCostGUID, 
			            String defaultStoreGUID, boolean isConfidentialityHigh) { 
		if (!tableName.equals("")) {
			this.tableName = tableName;
		}
		this.isConfidentialityHigh = isConfidentialityHigh;
		this.custGUID = custGUID;
		isFieldUnity = pattern.isFieldUnity;
		isFieldPrice = pattern.isFieldPrice;
		isFieldNotes = pattern.isFieldNotes;
		isFieldVAT = pattern.isFieldVAT;
		isFieldVATCelsius = pattern.isFieldVATCelsius;
		isReadOnlyVAT = pattern.isReadOnlyVAT;
		isFieldBonusQty = pattern.isFieldBonusQty;
		isFieldDisc = pattern.isFieldDisc;
		isFieldDiscCelsius = pattern.isFieldDiscCelsius;
		isFieldExtra = pattern.isFieldExtra;
		isFieldCost =pattern.isFieldCost;
		isFieldStore = pattern.isFieldStore;
		isFieldExtraCelsius = pattern.isFieldExtraCelsius;
		isCalVAT = pattern.isCalVAT;
		this.priceField = priceField;
		isInput = pattern.isInput;
		this.isChangePrice = isChangePrice;
		this.list = list;
		this.act = act;
		this.actDetails = act;
		rowColor1 = Global.getRowDefaultColor();
		// The pattern colours replace the defaults when either one is not -1. Otherwise rowColor2
		// keeps whatever value the base class gives it.
		if (pattern.color1 != -1 || pattern.color2 != -1) {
			rowColor1 = pattern.color1;
			rowColor2 = pattern.color2;
		}
		selectColor = Global.getRowSelectColor();
		colorNegative = act.getResources().getColor(R.color.arb_db_mat_negative);
        selectRow = -1;
		// Starts with an empty delete list, so a new adapter never carries marks from an earlier
		// bill.
		clearDeleteDetails();
		excute(rows, 0, billGUID, true, custGUID, defaultCostGUID, defaultStoreGUID);
		// The first tap on a row only selects it. A tap on the row that is already selected opens
		// it through editRow.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	  		@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    try {
			    	if (selectRow != position) {
			    		selectRow = position;
			    		refresh();
			    	} else {
			    		editRow();
			    	}
			    } catch (Exception e) {
				    Global.addError("Acc041", e);
			    }
		    }
		});
	}
	
	/**
	 * Builds rows as the stored lines followed by the caller's rowsLength new lines. i is the
	 * index of the last stored line: -1 when nothing was loaded. For example, 3 stored lines and 2
	 * new ones: fillSQL returns 2, and the new lines land at indices 3 and 4 with numbers 4 and 5.
	 */
	public void excute(ArbDbClass.MaterialItems rows[], int rowsLength, String billGUID, boolean isFillSQL, 
			           String custGUID, String defaultCostGUID, String defaultStoreGUID) { 
		int i;
		
		try {
			this.custGUID = custGUID;
			i = -1;
			// An all-zero bill GUID or high confidentiality skips the database. rows then holds
			// only the passed lines.
			if (!billGUID.equals("00000000-0000-0000-0000-000000000000") && !isConfidentialityHigh) {
			    if (isFillSQL) {
			        i = fillSQL(billGUID, rowsLength, defaultCostGUID, defaultStoreGUID);			
			    } else { 
			    	// With isFillSQL false, the lines already in rows are kept instead of being
			    	// reloaded, and the array is regrown to fit the new ones.
			    	i = fillHOLD(rowsLength);
			    }
			} else {
			    rowCount = rowsLength;
			    this.rows = new ArbDbClass.MaterialItems[rowCount];
			}
		    // The passed objects are stored as they are, not copied. Their number and isNew are
		    // therefore changed on the caller's objects as well.
		    for (int j = 0; j < rowsLength; j++) {
			    i++;
			    this.rows[i] = rows[j];
		        this.rows[i].number = i + 1;
		        this.rows[i].isNew = true;
		    }
		} catch (Exception ex) {
			Global.addError("Acc041", ex);
		}
	}
	
	/**
	 * Loads the bill's lines ordered by Number into a fresh rows array sized for them plus
	 * rowsLength appended lines. It sets sqlCount and rowCount and returns the index of the last
	 * line filled. If an error cuts the loop short, the result is the last line filled before the
	 * error.
	 */
	public int fillSQL(String billGUID, int rowsLength, String defaultCostGUID, String defaultStoreGUID) {
		int i, index;
		ArbDbCursor cur;
		
		i = -1;
		try {
			cur = null;
			try {
				// Warehouse is the material's stock in the main store, summed over the inventory
				// and POS tables. Each missing side counts as 0. The two CASE columns give the
				// name and factor of the unit stored in it.Unity, with factor 1 for the base unit.
				String str = " select it.Number as Number"
						   + " , Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) as Warehouse"
		      		       + " , it.Printer, it.GUID as GUID, it.MaterialGUID as MaterialGUID, Materials." + Global.getFieldName() + " as MaterialName, it.Price as Price, it.Qty as Qty, it.VAT, it.VATCelsius, it.Notes as Notes"
			      		   + " ,it.Unity as UnityID"
			               + " ,case it.Unity"
			               + "   When 1 then Materials.Unit2"
			               + "   When 2 then Materials.Unit3"
			               + "   When 3 then Materials.Unit4"
			               + "   When 4 then Materials.Unit5"
			               + "   else Materials.Unity"
			               + " end as UnityName"
			               + " ,case it.Unity"
			               + "   When 1 then Materials.Unit2Fact"
			               + "   When 2 then Materials.Unit3Fact"
			               + "   When 3 then Materials.Unit4Fact"
			               + "   When 4 then Materials.Unit5Fact"
			               + "   else 1"
			               + " end as Fact"
			               + " , Coalesce(Cost.GUID, '00000000-0000-0000-0000-000000000000') as CostGUID"
			               + " , Coalesce(Cost." + Global.getFieldName() + ", '') as CostName"
			               + " , Coalesce(Stores.GUID, '00000000-0000-0000-0000-000000000000') as StoreGUID"
			               + " , Coalesce(Stores." + Global.getFieldName() + ", '') as StoreName"
			                
			               + " , Coalesce(Taxes.GUID, '00000000-0000-0000-0000-000000000000') as TaxGUID"
			               + " , Coalesce(Taxes." + Global.getFieldName() + ", '') as TaxName"
			                
			               + " , Coalesce(Taxes.Price, 0) as TaxPrice"
			               + " , Coalesce(Taxes.Type, 0) as TaxType"
			   
			               + " , it.Disc, it.DiscCelsius, it.Extra, it.ExtraCelsius, it.BonusQty"
			               + " , it.VatGUID"
			               + " , Materials.Type as MatType"
			               + " from " + tableName + " as it"
			               + " inner join Materials on Materials.GUID = it.MaterialGUID"
			               + " left join Taxes on Taxes.GUID = TaxGUID"
			               + " left join StoresInventory on StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '" + act.getStoreGUIDMain() + "')"
			               + " left join StoresPos on StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '" + act.getStoreGUIDMain() + "')";
		            str += 
		               " left join Cost on Cost.GUID = it.CostGUID" 
		               + " left join Stores on Stores.GUID = it.StoreGUID" 
			           + "  where it.ParentGUID = '" + billGUID + "' "
			           + " order by it.Number ";
		
			    // The cursor is closed in the finally block, even if a read fails part way.
			    cur = Global.con().rawQuery(str);
			    sqlCount = cur.getCountRow();
			    rowCount = sqlCount + rowsLength;
			
			    rows = new ArbDbClass.MaterialItems[rowCount];
			
			    cur.moveToFirst();
			    while (!cur.isAfterLast()) {
				    i++;
				    this.rows[i] = new ArbDbClass.MaterialItems();
				    this.rows[i].number = i + 1;
				
				    this.rows[i].guid = cur.getGuid("GUID");
				    this.rows[i].matGUID = cur.getGuid("MaterialGUID");
				    this.rows[i].matName = cur.getStr("MaterialName");
				    double fact = cur.getDouble("Fact");
				    // A zero factor is treated as 1, so the divisions below stay finite.
				    if (fact == 0) {
						fact = 1;
				    }
				    // Stored quantities are in base units; the list shows them in the chosen unit.
				    // For example, a stored Qty of 24 with a factor of 12 shows as 2.
				    this.rows[i].qty = cur.getDouble("Qty") / fact;
				    this.rows[i].fact = fact;
				    // Money columns are divided by the activity's currency value. For example, a
				    // stored price of 100 with a value of 4 shows as 25. saveDetails multiplies by
				    // multiCurrency on the way back.
				    this.rows[i].price = cur.getDouble("Price") / this.getCurrencyVal();
				    this.rows[i].notes = cur.getStr("Notes");
				    this.rows[i].printer = cur.getInt("Printer");
				    this.rows[i].unityID = cur.getInt("UnityID");
				    this.rows[i].unityName = cur.getStr("UnityName");
				    this.rows[i].matType = cur.getInt("MatType");
				    this.rows[i].vat = cur.getDouble("VAT") / this.getCurrencyVal();
				    this.rows[i].vatCelsius = cur.getDouble("VATCelsius");
				    this.rows[i].warehouse1 = cur.getDouble("Warehouse");
				    this.rows[i].disc = cur.getDouble("Disc") / this.getCurrencyVal();
				    this.rows[i].discCelsius = cur.getDouble("DiscCelsius");
				    this.rows[i].extra = cur.getDouble("Extra") / this.getCurrencyVal();
				    this.rows[i].extraCelsius = cur.getDouble("ExtraCelsius");
				    this.rows[i].bonusQty = cur.getDouble("BonusQty") / fact;
				    this.rows[i].costGUID = cur.getGuid("CostGUID");
				    this.rows[i].costText = cur.getStr("CostName");
				    
				    this.rows[i].storeGUID = cur.getGuid("StoreGUID");
				    this.rows[i].storeText = cur.getStr("StoreName");
				    
				    // The bill's default cost and store are shown as empty
				    index = -1;  
				    // The comparison ignores case. saveDetails writes the default back for any
				    // all-zero cost or store, so a blanked line keeps its default when saved.
				    String costGUID = this.rows[i].costGUID.toUpperCase();
				    if (costGUID.equals(defaultCostGUID.toUpperCase())) {
					    index = i;
				    }
				    if (index != -1) {
				    	this.rows[i].costGUID = "00000000-0000-0000-0000-000000000000";
					    this.rows[i].costText = "";
				    }
				    index = -1;
				    String storeGUID = this.rows[i].storeGUID.toUpperCase();
				    if (storeGUID.equals(defaultStoreGUID.toUpperCase())) {
					    index = i;
				    }
				    if (index != -1) {
				    	this.rows[i].storeGUID = "00000000-0000-0000-0000-000000000000";
					    this.rows[i].storeText = "";
				    }
				    // Tax details are read only when the pattern calculates VAT. Otherwise taxGUID
				    // and the tax fields keep their MaterialItems defaults.
				    if (isCalVAT) {
					    this.rows[i].taxPrice = cur.getDouble("TaxPrice");
					    this.rows[i].taxType = cur.getInt("TaxType");
				    	
					    double taxPrice = cur.getDouble("TaxPrice");
						int taxType = cur.getInt("TaxType");
					    this.rows[i].taxGUID = cur.getGuid("VatGUID");
					    this.rows[i].taxName = cur.getStr("TaxName");
					    // The line's own VatGUID wins. The GUID from the joined Taxes row is used
					    // only when VatGUID is all-zero.
					    if (this.rows[i].taxGUID.equals("00000000-0000-0000-0000-000000000000")) {
					    	this.rows[i].taxGUID = cur.getGuid("TaxGUID");
					    }
					    // Fills in a missing VAT rate from the tax's price, negated when TaxType
					    // is 0. It then recomputes the VAT on price × qty + extra − disc at that
					    // rate. If the result differs from the stored VAT at cent precision (both
					    // ×100), the rate goes back to 0.
					    if (this.rows[i].vatCelsius == 0 && taxPrice != 0 && this.rows[i].vat != 0) {
					    	this.rows[i].vatCelsius = taxPrice;
						    if (taxType == 0) {
							    this.rows[i].vatCelsius = this.rows[i].vatCelsius * -1;
						    }
						    double calVat = Global.getCalcVAT(this.rows[i].price * this.rows[i].qty + this.rows[i].extra - this.rows[i].disc, this.rows[i].vatCelsius);
					    	if (!Global.isBalanceZero(calVat * 100 - this.rows[i].vat * 100)) {
					    		this.rows[i].vatCelsius = 0;
					    	}
					    }
				    }
				    cur.moveToNext();
			    }
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		} catch (Exception ex) {
			Global.addError("Acc264", ex);
		}
		
		return i;
	}

	/**
	 * Keeps the first sqlCount lines, copied field by field into new objects, and regrows rows to
	 * sqlCount + rowsLength so excute can append after them. Fields not listed here get whatever a
	 * new MaterialItems holds. The method returns sqlCount − 1, or -1 when nothing was loaded.
	 */
	public int fillHOLD(int rowsLength) { 
		int i;
		ArbDbClass.MaterialItems tempRows[];
		
		i = -1; 
		try {
			// The old lines must be copied out before rows is replaced, because the new array
			// starts empty.
			tempRows = new ArbDbClass.MaterialItems[sqlCount];
			
		    for (int j = 0; j < sqlCount; j++) {
	            tempRows[j] = new ArbDbClass.MaterialItems();
	            tempRows[j].number = rows[j].number;
	            tempRows[j].guid = rows[j].guid;
	            tempRows[j].matGUID = rows[j].matGUID;
	            tempRows[j].matName = rows[j].matName;
	            tempRows[j].qty = rows[j].qty;
	            tempRows[j].fact = rows[j].fact;
	            tempRows[j].price = rows[j].price;
	            tempRows[j].notes = rows[j].notes;
	            tempRows[j].printer = rows[j].printer;
	            tempRows[j].unityID = rows[j].unityID;
	            tempRows[j].unityName = rows[j].unityName;
	            tempRows[j].barcode = rows[j].barcode;
	            tempRows[j].matType = rows[j].matType;
	            tempRows[j].taxGUID = rows[j].taxGUID;
	            tempRows[j].taxName = rows[j].taxName;
	            tempRows[j].taxPrice = rows[j].taxPrice;
	            tempRows[j].taxType = rows[j].taxType;
	            tempRows[j].vat = rows[j].vat;
	            tempRows[j].vatCelsius = rows[j].vatCelsius;
	            tempRows[j].warehouse1 = rows[j].warehouse1;
	            tempRows[j].disc = rows[j].disc;
	            tempRows[j].discCelsius = rows[j].discCelsius;
	            tempRows[j].extra = rows[j].extra;
	            tempRows[j].extraCelsius = rows[j].extraCelsius;
	            tempRows[j].bonusQty = rows[j].bonusQty;
	            tempRows[j].costText = rows[j].costText;
	            tempRows[j].costGUID = rows[j].costGUID;
	            tempRows[j].storeText = rows[j].storeText;
	            tempRows[j].storeGUID = rows[j].storeGUID;
		    }
		
		    rowCount = sqlCount + rowsLength;
		    rows = new ArbDbClass.MaterialItems[rowCount];

		    for (int j = 0; j < sqlCount; j++) {
		    	i++;
		    	rows[i] = new ArbDbClass.MaterialItems();	
	            rows[i].number = tempRows[j].number;
	            rows[i].guid = tempRows[j].guid;
	            rows[i].matGUID = tempRows[j].matGUID;
	            rows[i].matName = tempRows[j].matName; 
	            rows[i].qty = tempRows[j].qty;
	            rows[i].fact = tempRows[j].fact;
	            rows[i].price = tempRows[j].price;
	            rows[i].notes = tempRows[j].notes;
	            rows[i].printer = tempRows[j].printer;
	            rows[i].unityID = tempRows[j].unityID;
	            rows[i].unityName = tempRows[j].unityName;
	            rows[i].barcode = tempRows[j].barcode;
	            rows[i].matType = tempRows[j].matType;
	            rows[i].taxGUID = tempRows[j].taxGUID;
	            rows[i].taxName = tempRows[j].taxName;
	            rows[i].taxPrice = tempRows[j].taxPrice;
	            rows[i].taxType = tempRows[j].taxType;
	            rows[i].vat = tempRows[j].vat;
	            rows[i].vatCelsius = tempRows[j].vatCelsius;
	            rows[i].warehouse1 = tempRows[j].warehouse1;
	            rows[i].disc = tempRows[j].disc;
	            rows[i].discCelsius = tempRows[j].discCelsius;
	            rows[i].extra = tempRows[j].extra;
	            rows[i].extraCelsius = tempRows[j].extraCelsius;
	            rows[i].bonusQty = tempRows[j].bonusQty;
	            rows[i].costText = tempRows[j].costText;
	            rows[i].costGUID = tempRows[j].costGUID;
	            rows[i].storeText = tempRows[j].storeText;
	            rows[i].storeGUID = tempRows[j].storeGUID;
			}
		} catch (Exception ex) {
			Global.addError("Acc265", ex);
		}
		
		return i;
	}
	
	/**
	 * Increments the printer counter of the first line whose GUID matches. No match leaves every
	 * line unchanged.
	 */
	public void setPrinter(String GUID) {
		int i;
		
		try {
			for (i = 0; i < rowCount; i++) {
				if (rows[i].guid.equals(GUID)) {
					rows[i].printer++;
					break;
				}
			}
		} catch (Exception ex) {
			Global.addError("Acc309", ex);
		}
	}
	
	/**
	 * Selects the first line with the given GUID and scrolls the list to it. It does not redraw;
	 * the new highlight shows on the next refresh.
	 */
	public void setSelect(String GUID) {
		int i;
		
		try {
			for (i = 0; i < rowCount; i++) {
				if (rows[i].guid.equals(GUID)) {
					selectRow = i;
					list.setSelection(i);
					break;
				}
			}
		} catch (Exception ex) {
			Global.addError("Acc304", ex);
		}
	}
	
	/**
	 * Replaces the bill's stored lines with the current ones. deleteDetails runs first, then each
	 * line that is neither marked for deletion nor zero in quantity is inserted. Lines keep their
	 * in-memory number, so skipped lines leave gaps in Number. Money is multiplied by
	 * multiCurrency and quantities by the unit factor.
	 */
	public void saveDetails(String billGUID, boolean isCreateNewGUID, boolean IsIncrease, double multiCurrency, 
			                String defaultCostGUID, String defaultStoreGUID) throws Exception {
	    String sqlAdd;
	    int i, j;
	    ArbDbStatement stt;
	    
	    deleteDetails(billGUID, IsIncrease);
	    sqlAdd = " insert into " + tableName + " ("   
            + " Number"
            + ", GUID"
            + ", MaterialGUID"
            + ", Price"
            + ", Qty"
            + ", VAT"
            + ", VatCelsius"
            + ", VatGUID" 
            + ", Notes"
            + ", Printer"
            + ", Unity"

            + ", Disc"
            + ", DiscCelsius"
            + ", Extra"
            + ", ExtraCelsius"
            + ", BonusQty"
            
            + ", CostGUID"
            + ", StoreGUID"
            
            + ", TotalFinal"
            + ", ModifiedDate"
            + ", UserGUID"

            + ", ParentGUID"
            + ") " + " values " + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";	
		for (i = 0; i < rowCount; i++) { 
			j = isDeleteDetails(rows[i].guid);
			if (j != -1 || rows[i].qty == 0) {
				continue;
			}
			// When requested, each saved line gets a new GUID, written back into the row as well.
			if (isCreateNewGUID) {
				rows[i].guid = Global.newGuid();
			}
			
            // A statement is compiled for each inserted line.
            stt = Global.con().compileStatement(sqlAdd);
            stt.bindInt(1, rows[i].number);
            stt.bindGuid(2, rows[i].guid);
            stt.bindGuid(3, rows[i].matGUID);
            stt.bindDouble(4, rows[i].price * multiCurrency);
            // Converts back to base units. For example, qty 2 with factor 12 is stored as 24, and
            // bonusQty is scaled the same way.
            stt.bindDouble(5, rows[i].qty * rows[i].fact);
            stt.bindDouble(6, rows[i].vat * multiCurrency);
            stt.bindDouble(7, rows[i].vatCelsius);            
            stt.bindGuid(8, rows[i].taxGUID);
            stt.bindStr(9, rows[i].notes);
            stt.bindInt(10, rows[i].printer);
            stt.bindInt(11, rows[i].unityID); 

            stt.bindDouble(12, rows[i].disc * multiCurrency);
            stt.bindDouble(13, rows[i].discCelsius);
            stt.bindDouble(14, rows[i].extra * multiCurrency);
            stt.bindDouble(15, rows[i].extraCelsius);
            stt.bindDouble(16, rows[i].bonusQty * rows[i].fact);
            
            // An all-zero cost or store on the line is saved as the bill's default. This undoes
            // the blanking done in fillSQL.
            if (rows[i].costGUID.equals("00000000-0000-0000-0000-000000000000")) {
            	stt.bindStr(17, defaultCostGUID);
            } else {
				stt.bindStr(17, rows[i].costGUID);
            }
            if (rows[i].storeGUID.equals("00000000-0000-0000-0000-000000000000")) {
            	stt.bindStr(18, defaultStoreGUID);
            } else {
				stt.bindStr(18, rows[i].storeGUID);
            }
            
            stt.bindDouble(19, rows[i].totalFinal * multiCurrency);
            stt.bindDateTime(20, Global.getDateTimeNow());
            stt.bindGuid(21, Global.userGUID);
            
			stt.bindGuid(22, billGUID);
			stt.executeInsert();
		
			// With automatic warehouses, stock moves by the base-unit quantity in the line's
			// store, or in the default store. The sign is +1 when IsIncrease and −1 otherwise. For
			// example, qty 2, factor 12 on a decreasing bill gives −24.
			if (isAutoWarehouses) {
		        int num = -1; 
		        if (IsIncrease) {
			        num = 1;
		        }
		        
		        String storeGUID;
		        if (!rows[i].storeGUID.equals("00000000-0000-0000-0000-000000000000")) {
		        	storeGUID = rows[i].storeGUID;
		        } else {
		        	storeGUID = defaultStoreGUID;
		        }
		        	
		        Global.setMaterialQtyBill(rows[i].matGUID, storeGUID, rows[i].qty * rows[i].fact * num);
			}
		}
	}
	
	/**
	 * Removes every stored line of the bill. With automatic warehouses, the stock call runs first,
	 * while the lines are still in the table.
	 */
	public void deleteDetails(String billGUID, boolean isIncrease) throws Exception { 
	    if (isAutoWarehouses) {
	    	Global.deleteMaterialQty(tableName, billGUID, act.getStoreGUIDMain(), isIncrease, false);
	    }
	    String str = "delete from " + tableName + " where ParentGUID = '" + billGUID + "'";
		Global.con().execSQL(str);
	}
	
	public int getCountRow() { 
		return rowCount;
	}
	
	/**
	 * Sum over unmarked lines of price × qty + extra − disc. VAT is added only when VAT and qty
	 * have the same sign. For example, price 10, qty 2, extra 1, disc 3, VAT 3 gives 21; with qty
	 * −2 and VAT 3 the VAT is left out. Zero VAT adds nothing.
	 */
	public double getTotal() {
		double amount;
		int	i;
		
		amount = 0;
		try {
			for (i = 0; i < rowCount; i++) {
				if (isDeleteDetails(rows[i].guid) == -1) {
				    amount += rows[i].price * rows[i].qty + rows[i].extra - rows[i].disc;
				    if (rows[i].vat > 0 && rows[i].qty > 0) {
				    	amount += rows[i].vat;
				    }
				    if (rows[i].vat < 0 && rows[i].qty < 0) {
				    	amount += rows[i].vat;
				    }
				}
			}
		} catch (Exception ex) {
			Global.addError("Acc688", ex);
		}
		
		return amount;
	}
	
	/**
	 * Adds the quantities of unmarked lines as shown, each in its own chosen unit, without
	 * converting to base units.
	 */
	public double getTotalQtyMats() {
		double qty;
		int	i;
		
		qty = 0;
		try {
			for (i = 0; i < rowCount; i++) {
				if (isDeleteDetails(rows[i].guid) == -1) {
				    qty += rows[i].qty;
				}
			}
		} catch (Exception ex) {
			Global.addError("Acc507", ex);
		}
		
		return qty;
	}
	
	@Override
	public int getTotalRows() {
		int rows;
		int	i;
		
		rows = 0;
		try {
			for (i = 0; i < rowCount; i++) {
				if (isDeleteDetails(this.rows[i].guid) == -1) {
					if (this.rows[i].qty != 0) {
				        rows++;
					}
				}
			}
		} catch (Exception ex) {
			Global.addError("Acc680", ex);
		}
		
		return rows;
	}
	
	/**
	 * Sets the store GUID on every line. storeText is left as it was.
	 */
	public void setStoreAll(String GUID) {
		int	i;
		
		try {
			for (i = 0; i < rowCount; i++) {
				this.rows[i].storeGUID = GUID;
			}
		} catch (Exception ex) {
			Global.addError("Acc680", ex);
		}
	}
	
	@Override
	public int getCount() {
		return rowCount;
	}
	
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		LayoutView holder;

		try {
			LayoutInflater inflater = act.getLayoutInflater();
			String str = "";
			if (row == null) {
				holder = new LayoutView();
				row = inflater.inflate(R.layout.box_details_bill, null);
				holder.textNumber = (TextView) row.findViewById(R.id.textNumberAdapter);
				Global.setSizeTextView(holder.textNumber);
				holder.textName = (TextView) row.findViewById(R.id.textMaterialAdapter);
				Global.setSizeTextView(holder.textName);
				holder.textQty = (TextView) row.findViewById(R.id.textQtyAdapter);
				Global.setSizeTextView(holder.textQty);
				holder.textPrice = (TextView) row.findViewById(R.id.textPriceAdapter);
				Global.setSizeTextView(holder.textPrice);
				holder.textTotal = (TextView) row.findViewById(R.id.textTotalAdapter);
				Global.setSizeTextView(holder.textTotal);
				holder.textUnity = (TextView) row.findViewById(R.id.textUnityAdapter);
				Global.setSizeTextView(holder.textUnity);
				holder.textNotes = (TextView) row.findViewById(R.id.textNotesAdapter);
				Global.setSizeTextView(holder.textNotes);
				holder.textVAT = (TextView) row.findViewById(R.id.textVATAdapter);
				Global.setSizeTextView(holder.textVAT);
				holder.textVATCelsius = (TextView) row.findViewById(R.id.textVATCelsiusAdapter);
				Global.setSizeTextView(holder.textVATCelsius);
				holder.textDisc = (TextView) row.findViewById(R.id.textDiscAdapter);
				Global.setSizeTextView(holder.textDisc);
				holder.textCost = (TextView) row.findViewById(R.id.textCostAdapter);
				Global.setSizeTextView(holder.textCost);
				holder.textStore = (TextView) row.findViewById(R.id.textStoreAdapter);
				Global.setSizeTextView(holder.textStore);
				holder.layoutPrice = (LinearLayout) row.findViewById(R.id.layoutPriceAdapter);
				holder.textDiscCelsius = (TextView) row.findViewById(R.id.textDiscCelsiusAdapter);
				Global.setSizeTextView(holder.textDiscCelsius);
				holder.textExtra = (TextView) row.findViewById(R.id.textExtraAdapter);
				Global.setSizeTextView(holder.textExtra);
				holder.textExtraCelsius = (TextView) row.findViewById(R.id.textExtraCelsiusAdapter);
				Global.setSizeTextView(holder.textExtraCelsius);
				holder.textBonusQty = (TextView) row.findViewById(R.id.textBonusQtyAdapter);
			    Global.setSizeTextView(holder.textBonusQty);
				holder.imageRemove = (ImageView) row.findViewById(R.id.imageRemoveAdapter);
				
				if (!isFieldUnity) {
				    row.findViewById(R.id.layoutUnityAdapter).setVisibility(View.GONE);
				}
				if (!isFieldPrice) {
				    row.findViewById(R.id.layoutPriceAdapter).setVisibility(View.GONE);
				    row.findViewById(R.id.layoutTotalAdapter).setVisibility(View.GONE);
				}
				if (!isFieldNotes) {
				    row.findViewById(R.id.layoutNotesAdapter).setVisibility(View.GONE);
				}
				if (!isFieldVAT) {
				    row.findViewById(R.id.layoutVATAdapter).setVisibility(View.GONE);
				}
				if (!isFieldVATCelsius) {
				    row.findViewById(R.id.layoutVATCelsiusAdapter).setVisibility(View.GONE);
				}
				if (!isFieldDisc) {
				    row.findViewById(R.id.layoutDiscAdapter).setVisibility(View.GONE);
				}
				if (!isFieldCost) {
				    row.findViewById(R.id.layoutCostAdapter).setVisibility(View.GONE);
				}
				if (!isFieldStore) {
				    row.findViewById(R.id.layoutStoreAdapter).setVisibility(View.GONE);
				}
				if (!isFieldDiscCelsius) {
				    row.findViewById(R.id.layoutDiscCelsiusAdapter).setVisibility(View.GONE);
				}
				if (!isFieldExtra) {
				    row.findViewById(R.id.layoutExtraAdapter).setVisibility(View.GONE);
				}
				if (!isFieldExtraCelsius) {
				    row.findViewById(R.id.layoutExtraCelsiusAdapter).setVisibility(View.GONE);
				}
				if (!isFieldBonusQty) {
				    row.findViewById(R.id.layoutBonusQtyAdapter).setVisibility(View.GONE);
				}
				
				holder.linearRemove = (LinearLayout) row.findViewById(R.id.linearRemoveAdapter);
				holder.imageRemove.setVisibility(View.VISIBLE);
				
				row.setTag(holder);
			} else {
				holder = (LayoutView) row.getTag();
			}
				
			if (rows[position] != null) {	
				holder.textNumber.setText(Integer.toString(rows[position].number));
				holder.textName.setText(rows[position].matName);
				// New or modified lines use the priceNone/qtyNone formats; lines loaded unchanged
				// use the regular price/qty formats. The total shown is price × qty, without VAT,
				// discount or extra.
				if (rows[position].isNew || rows[position].isModify) { 
					holder.textQty.setText(ArbDbFormat.qtyNone(rows[position].qty));
					holder.textPrice.setText(ArbDbFormat.priceNone(rows[position].price));
					holder.textTotal.setText(ArbDbFormat.priceNone(rows[position].price * rows[position].qty));
				    holder.textVAT.setText(ArbDbFormat.priceNone(rows[position].vat));
				    holder.textVATCelsius.setText(ArbDbFormat.priceNone(rows[position].vatCelsius));
					holder.textDisc.setText(ArbDbFormat.priceNone(rows[position].disc));
				    holder.textDiscCelsius.setText(ArbDbFormat.priceNone(rows[position].discCelsius));
				    holder.textExtra.setText(ArbDbFormat.priceNone(rows[position].extra));
				    holder.textExtraCelsius.setText(ArbDbFormat.priceNone(rows[position].extraCelsius));
				    holder.textBonusQty.setText(ArbDbFormat.priceNone(rows[position].bonusQty));
				} else {
					holder.textQty.setText(ArbDbFormat.qty(rows[position].qty));
					holder.textPrice.setText(ArbDbFormat.price(rows[position].price));
					holder.textTotal.setText(ArbDbFormat.price(rows[position].price * rows[position].qty));
				    holder.textVAT.setText(ArbDbFormat.price(rows[position].vat));
				    holder.textVATCelsius.setText(ArbDbFormat.price(rows[position].vatCelsius));
					holder.textDisc.setText(ArbDbFormat.price(rows[position].disc));
				    holder.textDiscCelsius.setText(ArbDbFormat.price(rows[position].discCelsius));
				    holder.textExtra.setText(ArbDbFormat.price(rows[position].extra));
				    holder.textExtraCelsius.setText(ArbDbFormat.price(rows[position].extraCelsius));
				    holder.textBonusQty.setText(ArbDbFormat.price(rows[position].bonusQty));
				}
				holder.textCost.setText(rows[position].costText);
				holder.textStore.setText(rows[position].storeText);
				holder.textUnity.setText(rows[position].unityName);
				holder.textNotes.setText(rows[position].notes);
				
				// Listeners are re-attached on every bind with the current position as the tag,
				// because recycled views move between positions.
				holder.linearRemove.setTag(position);
			    holder.linearRemove.setOnClickListener(new remove_click());
				holder.imageRemove.setTag(position);
			    holder.imageRemove.setOnClickListener(new remove_click());
			    
			    holder.layoutPrice.setTag(position);
			    holder.layoutPrice.setOnClickListener(new price_click());
			    
				// Black text unless the line is new, fails isCheckBalance and the pattern is not
				// an input bill. That case gets the negative colour.
				if (isInput || !rows[position].isNew || rows[position].isCheckBalance()) { 
					holder.setTextColor(Color.BLACK); 
				} else {
					holder.setTextColor(colorNegative);
				}
			} else {
				holder.textNumber.setText(str);
				holder.textName.setText(str);
				holder.textQty.setText(str);
				holder.textPrice.setText(str);
				holder.textTotal.setText(str);
				holder.textUnity.setText(str);
				holder.textNotes.setText(str);
				holder.textVAT.setText(str);
				holder.textVATCelsius.setText(str);
				holder.textDisc.setText(str);
				holder.textDiscCelsius.setText(str);
				holder.textExtra.setText(str);
				holder.textExtraCelsius.setText(str);
				holder.textBonusQty.setText(str);
				holder.textCost.setText(str);
				holder.textStore.setText(str);
				
				holder.linearRemove.setTag(position);
			    holder.linearRemove.setOnClickListener(new remove_click());
			    holder.imageRemove.setTag(position);
			    holder.imageRemove.setOnClickListener(new remove_click());
			}
			
			// Background priority: marked for deletion (red), then selected, then alternating by
			// position. Even positions use rowColor2 and odd ones use rowColor1.
			if (isDeleteDetails(rows[position].guid) != -1) { 
			    holder.setBackgroundColor(Color.RED);
			} else if (selectRow == position) { 
			    holder.setBackgroundColor(selectColor);
			} else if ((position % 2) == 0) {
				holder.setBackgroundColor(rowColor2);
			} else {
				holder.setBackgroundColor(rowColor1);
			}
		} catch (Exception ex) {
			Global.addError("Acc036", ex);
		}
		
		return row;
	}
	
	@Override
	public void refresh() {
		try {
			act.runOnUiThread(new Runnable() {
				@Override
		        public void run() {
			        try {
			    		notifyDataSetChanged();
			        } catch (Exception ex) {
				        Global.addError("Acc345", ex);
			        }
		        }
		    });
		} catch (Exception ex) {
			Global.addError("Acc218", ex);
		}
	}
	
	public void clearDeleteDetails() {
		// Resets the delete-list cursor. The next mark is written at slot 0.
		indexDeleteDetails = -1;
	}
	
	/**
	 * If isDeleteDetails finds the GUID, its slot is overwritten with the all-zero GUID. Otherwise
	 * the GUID is stored in the next slot. Calling it twice on one line therefore flips the mark.
	 */
	public void addDeleteDetails(String GUID) {
		int index;
		
		try {
			index = isDeleteDetails(GUID); 
			if (index != -1) {
				deleteDetailsRow[index] = "00000000-0000-0000-0000-000000000000";
			} else {
				indexDeleteDetails++; 
				deleteDetailsRow[indexDeleteDetails] = GUID;
			}
		} catch (Exception ex) {
			Global.addError("Acc221", ex);
		}
	}

	@Override
	public void reloadTotal() {
		act.reloadTotal();
	}
	
	@Override
	public void setChangeCard(boolean isChange) {
		reloadTotal();
	}
	
	@Override
	public double getCurrencyVal() {
		super.getCurrencyVal();
		return act.getCurrencyVal();
	}
}
