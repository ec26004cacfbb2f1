/*
 * Shows the component materials stored in AssembleMaterial under one parent material in a
 * ListView, and lets the user add, edit and delete them. reloadSQL fills rows and rowCount from a
 * query. getView draws those rows, and refresh posts notifyDataSetChanged to the UI thread so the
 * list redraws. A first tap selects a row; tapping the selected row again opens showDetails, whose
 * OK button writes through row_clicker and then reloads. Qty is stored multiplied by the chosen
 * unit's factor: the query divides it back for display, and saving multiplies again.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavik.acclib.MaterialsEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbDialog;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;

/**
 * getItem and getItemId both return only the position, so callers index rows themselves.
 */
public class AssembledAdapter extends BaseAdapter {
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Filled only by reloadSQL with rowCount slots; getView, remove_click, showDetails and
	 * row_clicker all read it by list position.
	 */
	private ArbDbClass.MaterialItems rows[];

	/**
	 * rowColor2 is never reassigned, so even positions get -1, which as an ARGB int is opaque
	 * white.
	 */
	private int rowColor1 = -1;
	private int rowColor2 = -1;
	/**
	 * Stays -1 until a row is tapped; showDetails(false) and the update branch of row_clicker
	 * index rows with it, so a row must be selected first.
	 */
	private int selectRow = -1;
	private int selectColor = -1;
	/**
	 * Returned by getCount; it is 0 when no parent material is set, so the list shows nothing.
	 */
	private int rowCount = 0;
	private String parentGUID = "00000000-0000-0000-0000-000000000000";
	private boolean isLoadStartRow = true;
	/**
	 * Index into unitsAdapter.rows of the chosen unit; -1 makes a save use unity 0 and factor 1.
	 */
	private int posUnity = -1;
	/**
	 * Last material handled by changeMaterial; a repeated onSetGuid for the same GUID is ignored,
	 * so the typed quantity and the chosen unit are not reset.
	 */
	private String guidHoldMaterial = "00000000-0000-0000-0000-000000000000";
	/**
	 * True when more than one unit is configured; it decides whether the unit spinner is shown and
	 * whether reloadUnits does anything.
	 */
	private boolean isFieldUnity;
	private ArbDbDialog dialogDetails;
	private boolean isReadOnly;
	private CardMaterials act;
	private MaterialsEdit editMaterials;
	private ArbDBEditText editQty;
	private Spinner spinnerUnity;
	private UnitsAdapter unitsAdapter;

	public AssembledAdapter(CardMaterials activity, ListView list,
			String materialGUID) {
		this.act = activity;
		rowColor1 = Global.getRowDefaultColor();
		selectColor = Global.getRowSelectColor();
		selectRow = -1;
		parentGUID = materialGUID;
		isFieldUnity = Setting.showUnityCount() > 1;
		// With an MSSQL main connection or the offline flag set, the list is view-only: the second
		// tap, remove_click and showDetails all return early.
		isReadOnly = Global.getTypeMain() == ArbSQLClass.TypeSQL.MSSQL || Global.isConOffline1;
		reloadSQL();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// A first tap on a row only moves the highlight; a tap on the row already
					// selected opens the edit dialog.
					if (selectRow != position) {
						selectRow = position;
						refresh();
					} else {
						if (!isReadOnly)
							showDetails(false);
					}
				} catch (Exception ex) {
					Global.addError("Acc041", ex);
				}
			}
		});

	}

	private void reloadSQL() {
		// While parentGUID still holds the constant it starts with, no query runs and the list is
		// empty.
		if (parentGUID.equals("00000000-0000-0000-0000-000000000000")) {
			rowCount = 0;
			return;
		}

		try {
			String SQL = "";

			SQL += " select it.GUID, it.Unity as UnityID, it.IsFlexible, it.IsRequired, ";
			SQL += "it.Qty, it.Number as Number, it.MaterialGUID as MaterialGUID, ";
			SQL += "Materials.Code as MaterialCode, Materials." + Global.getFieldName() + " as MaterialName, ";
			SQL += "Materials." + Global.getFieldLatinName() + " as MaterialLatinName ";
			// Fact
			SQL += " ,case it.Unity ";
			SQL += "   When 1 then Materials.Unit2Fact ";
			SQL += "   When 2 then Materials.Unit3Fact ";
			SQL += "   When 3 then Materials.Unit4Fact ";
			SQL += "   When 4 then Materials.Unit5Fact ";
			SQL += "   else 1 ";
			SQL += " end as Fact ";

			// unitName
			SQL += " ,case it.Unity ";
			SQL += "   When 1 then Materials.Unit2 ";
			SQL += "   When 2 then Materials.Unit3 ";
			SQL += "   When 3 then Materials.Unit4 ";
			SQL += "   When 4 then Materials.Unit5 ";
			SQL += "   else Materials.Unity ";
			SQL += " end as UnityName ";

			SQL += " from AssembleMaterial as it ";
			SQL += " inner join Materials on Materials.GUID = MaterialGUID ";
			SQL += " where it.ParentGUID = '" + parentGUID + "' ";
			SQL += " order by it.Number ";

			ArbDbCursor cr = null;
			try {
				cr = Global.con().rawQuery(SQL);

				// The array is sized from the cursor's count. i starts at -1 and is incremented
				// before use, so the first record lands in slot 0 with display number 1, whatever
				// its Number column holds.
				rowCount = cr.getCountRow();
				rows = new ArbDbClass.MaterialItems[rowCount];

				int i = -1;
				cr.moveToFirst();
				while (cr.isAfterLast() == false) {
					i++;

					rows[i] = new ArbDbClass.MaterialItems();
					rows[i].number = i + 1;
					rows[i].guid = cr.getGuid("GUID");
					rows[i].matGUID = cr.getGuid("MaterialGUID");
					rows[i].matName = cr.getStr("MaterialName");
					rows[i].unityName = cr.getStr("UnityName");

					double fact = cr.getDouble("Fact");
					// A zero factor is treated as 1, so the division below cannot yield Infinity
					// or NaN.
					if (fact == 0)
						fact = 1;
					rows[i].qty = cr.getDouble("Qty") / fact;
					rows[i].fact = fact;

					cr.moveToNext();
				}
			} finally {
				if (cr != null)
					cr.close();
			}
		} catch (Exception ex) {
			Global.addError("Acc264", ex);
		}
	}

	@Override
	public int getCount() {
		return rowCount;
	}

	@Override
	public Object getItem(int position) {
		return (Integer) position;
	}

	/**
	 * View holder stored in each row view's tag, so recycled views skip the findViewById lookups.
	 */
	static class LayoutView {
		TextView textNumber;
		TextView textName;
		TextView textQty;
		TextView textUnity;
		ImageView imageRemove;
		LinearLayout linearRemove;

		public void setBackgroundColor(int color) {
			linearRemove.setBackgroundColor(color);
			textNumber.setBackgroundColor(color);
			textName.setBackgroundColor(color);
			textQty.setBackgroundColor(color);
			textUnity.setBackgroundColor(color);
		}

		public void setTextColor(int color) {
			textNumber.setTextColor(color);
			textName.setTextColor(color);
			textQty.setTextColor(color);
			textUnity.setTextColor(color);
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutView rv;
		try {
			LayoutInflater inflator = act.getLayoutInflater();
			// Views are inflated and their holder is built only when the ListView has no recycled
			// view to offer.
			if (convertView == null) {
				rv = new LayoutView();
				convertView = inflator.inflate(R.layout.box_assembled, null);

				rv.textNumber = (TextView) convertView
						.findViewById(R.id.textNumberAdapter);
				Global.setSizeTextView(rv.textNumber);

				rv.textName = (TextView) convertView
						.findViewById(R.id.textMaterialAdapter);
				Global.setSizeTextView(rv.textName);

				rv.textQty = (TextView) convertView
						.findViewById(R.id.textQtyAdapter);
				Global.setSizeTextView(rv.textQty);

				rv.textUnity = (TextView) convertView
						.findViewById(R.id.textUnityAdapter);
				Global.setSizeTextView(rv.textUnity);

				rv.imageRemove = (ImageView) convertView
						.findViewById(R.id.imageRemoveAdapter);
				rv.linearRemove = (LinearLayout) convertView
						.findViewById(R.id.linearRemoveAdapter);

				rv.imageRemove.setVisibility(View.VISIBLE);

				convertView.setTag(rv);
			} else {
				rv = (LayoutView) convertView.getTag();
			}

			if (rows[position] != null) {
				rv.textNumber.setText(Integer.toString(rows[position].number));
				rv.textName.setText(rows[position].matName);
				rv.textQty.setText(ArbDbFormat.qtyNone(rows[position].qty));
				rv.textUnity.setText(rows[position].unityName);
				
				// The position tags are reset on every bind because a recycled view may now show
				// another position; remove_click reads them back.
				rv.linearRemove.setTag(position);
				rv.linearRemove.setOnClickListener(new remove_click());
				rv.imageRemove.setTag(position);
				rv.imageRemove.setOnClickListener(new remove_click());

				rv.setTextColor(Color.BLACK);
			} else {
				rv.textNumber.setText("");
				rv.textName.setText("");
				rv.textQty.setText("");
				rv.linearRemove.setTag(position);
				rv.linearRemove.setOnClickListener(new remove_click());
				rv.imageRemove.setTag(position);
				rv.imageRemove.setOnClickListener(new remove_click());
			}

			// The selection colour takes priority over the alternating row colours.
			if (selectRow == position) {
				rv.setBackgroundColor(selectColor);
			} else if (position % 2 == 0) {
				rv.setBackgroundColor(rowColor2);
			} else {
				rv.setBackgroundColor(rowColor1);
			}

		} catch (Exception ex) {
			Global.addError("Acc036", ex);
		}

		return convertView;
	}

	private class remove_click implements View.OnClickListener {
		public void onClick(View v) {
			try {
				if (isReadOnly)
					return;

				// Deletion is offered only for an existing slot with a non-empty GUID that differs
				// from the placeholder constant.
				int position = (Integer) v.getTag();
				if (position >= 0 && rows[position] != null
						&& !rows[position].guid.equals("")
						&& !rows[position].guid
						.equals("00000000-0000-0000-0000-000000000000")) {
					clickDeleteRow(rows[position].guid);
				}

			} catch (Exception ex) {
				Global.addError("Acc217", ex);
			}
		}
	}

	/**
	 * Asks for confirmation before deleting. OK deletes the AssembleMaterial row by GUID, then
	 * reloads and redraws, leaving selectRow as it was; Cancel only closes the dialog. This method
	 * does not check isReadOnly itself, since remove_click does that before calling it.
	 */
	public void clickDeleteRow(final String guid){try{AlertDialog.Builder builder=new AlertDialog.Builder(act);builder.setMessage(act.getLang(com.dalvevex.arbdatabase.R.string.mes_sure_delete_selected_record));builder.setCancelable(false);builder.setPositiveButton(act.getLang(com.dalvevex.arbdatabase.R.string.acc_ok), new DialogInterface.OnClickListener(){@Override
	public void onClick(DialogInterface dialogI,int id){Global.con().execute("delete from AssembleMaterial where GUID = '"+guid+"'");reloadSQL();refresh();}});builder.setNegativeButton(act.getLang(com.dalvevex.arbdatabase.R.string.acc_cancel),new DialogInterface.OnClickListener(){@Override
	public void onClick(DialogInterface dialogI,int id){dialogI.cancel();}});AlertDialog alert=builder.create();alert.show();}catch(Exception ex){ArbDbGlobal.addError("DB029", ex);}}

	/**
	 * Posting through runOnUiThread lets callers on any thread redraw the list; on the UI thread
	 * it runs at once.
	 */
	public void refresh() {
		try {
			act.runOnUiThread(new Runnable() {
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

	/**
	 * isAdd true builds an empty dialog for a new row; false loads rows[selectRow] into it for
	 * editing.
	 */
	public void showDetails(boolean isAdd) {
		if (isReadOnly)
			return;
		try {
			// This flag is held true while the dialog's fields are filled in code, so the spinner
			// and material listeners skip changeUnity and changeMaterial. Otherwise loading an
			// existing row would reset its quantity and unit. It is cleared only after show().
			// A new dialog is built only when none is showing, which prevents a double tap from
			// opening two dialogs.
			if (dialogDetails == null || !dialogDetails.isShowing()) {
				isLoadStartRow = true;
				guidHoldMaterial = "00000000-0000-0000-0000-000000000000";
				dialogDetails = new ArbDbDialog(act,
						R.layout.edit_details_assembled, R.string.details);

				dialogDetails.gravityTextView(R.id.layoutTexts);

				editMaterials = (MaterialsEdit) dialogDetails
						.findViewById(R.id.editMaterials);
				editMaterials.textViewID = (TextView) dialogDetails
						.findViewById(R.id.textMaterial);
				editMaterials.execute(act);

				editQty = (ArbDBEditText) dialogDetails.findViewById(R.id.editQty);
				// The tag carries the current unit factor, 1 here, and changeUnity replaces it
				// with the chosen unit's factor.
				editQty.setTag(1);

				spinnerUnity = (Spinner) dialogDetails
						.findViewById(R.id.spinnerUnity);

				if (isFieldUnity) {
					spinnerUnity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							if (!isLoadStartRow)
								changeUnity(position);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
				} else {
					dialogDetails.findViewById(R.id.layoutUnity).setVisibility(
							View.GONE);
				}

				editMaterials.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid() {
					@Override
					public void onSetGuid(ArbDbClass.DBRow row, String barCode) {
						if (!isLoadStartRow) {
							Global.addMes("changeMaterial: " + row.guid);
							changeMaterial(row.guid, barCode);
						}
					}
				});

				Button buttonOK = (Button) dialogDetails
						.findViewById(R.id.buttonOK);
				// row_clicker reads this tag: 1 inserts, 2 updates, and Cancel's 0 only closes the
				// dialog.
				if (isAdd)
					buttonOK.setTag(1);
				else
					buttonOK.setTag(2);
				buttonOK.setOnClickListener(new row_clicker());

				Button buttonCancel = (Button) dialogDetails
						.findViewById(R.id.buttonCancel);
				buttonCancel.setTag(0);
				buttonCancel.setOnClickListener(new row_clicker());

				if (!isAdd) {
					editMaterials.setGUID(rows[selectRow].matGUID);
					editQty.setText(ArbDbFormat.qtyNone(rows[selectRow].qty));

					if (isFieldUnity) {
						reloadUnits(rows[selectRow].matGUID);
						// Units are matched by name with no break, so the last match wins.
						// posUnity is set directly here because the blocked listener will not call
						// changeUnity.
						for (int i = 0; i < unitsAdapter.rowCount; i++) {
							if (unitsAdapter.rows[i].name
									.equals(rows[selectRow].unityName)) {
								posUnity = i;
								spinnerUnity.setSelection(i);
							}
						}
					}
				}

				dialogDetails.setCanceledOnTouchOutside(false);
				dialogDetails.show();
				isLoadStartRow = false;
			}
		} catch (Exception ex) {
			Global.addError("Acc701", ex);
		}
	}

	private class row_clicker implements View.OnClickListener {
		public void onClick(View v) {
			try {
				int btn = (Integer) v.getTag();
				if (btn == 1 || btn == 2) {// Add or Edit

					String matGUID = editMaterials.getGUID();
					double qty = editQty.getDouble();

					// Without a chosen unit, the row is saved with unity 0 and factor 1, which the
					// query reads back as the base unit.
					int unityID = 0;
					double fact = 1;
					if (posUnity != -1) {
						unityID = unitsAdapter.rows[posUnity].id;
						fact = unitsAdapter.rows[posUnity].fact;
					}
					Global.addMes("unityID: " + unityID);
					Global.addMes("fact: " + fact);

					// A missing material or a zero quantity shows a message and leaves the dialog
					// open.
					if (matGUID.equals("00000000-0000-0000-0000-000000000000")) {
						Global.showMes(R.string.meg_check_material);
						return;
					} else if (qty == 0) {
						Global.showMes(R.string.meg_check_qty);
						return;
					}

					if (btn == 1) {
						String SQL = "";
						SQL += " insert into AssembleMaterial";
						SQL += " (Number, GUID, MaterialGUID, Qty, Unity, ModifiedDate, UserGUID, ParentGUID)";
						SQL += " values";
						SQL += " (?, ?, ?, ?, ?, ?, ?, ?)";

						// The next Number is the highest within this parent plus one; for example,
						// a maximum of 3 gives 4.
						int number = Global.getMaxNumber("AssembleMaterial",
								"ParentGUID = '" + parentGUID + "'") + 1;

						ArbDbStatement st = Global.con().compileStatement(SQL);
						st.bindInt(1, number);
						st.bindGuid(2, Global.newGuid());
						st.bindGuid(3, matGUID);
						// The quantity is converted back to the stored form, so 2 of a unit with
						// factor 12 is stored as 24, matching the division in reloadSQL.
						st.bindDouble(4, qty * fact);
						st.bindInt(5, unityID);
						st.bindDateTime(6, Global.getDateTimeNow());
						st.bindGuid(7, Global.userGUID);
						st.bindGuid(8, parentGUID);
						st.executeInsert();
					} else {
						String SQL = "";
						SQL += " update AssembleMaterial set ";
						SQL += " MaterialGUID = ?, ";
						SQL += " Qty = ?, ";
						SQL += " Unity = ?, ";
						SQL += " ModifiedDate = ?, ";
						SQL += " UserGUID = ? ";
						SQL += " where GUID = ? ";

						ArbDbStatement st = Global.con().compileStatement(SQL);
						st.bindGuid(1, matGUID);
						st.bindDouble(2, qty * fact);
						st.bindInt(3, unityID);
						st.bindDateTime(4, Global.getDateTimeNow());
						st.bindGuid(5, Global.userGUID);
						// Updates the row selected when the dialog opened, which is
						// rows[selectRow] as long as the selection hasn't moved.
						st.bindGuid(6, rows[selectRow].guid);
						st.executeUpdate();
					}

					// The rows are reloaded before the redraw so the list shows the saved values
					// and the new row.
					reloadSQL();
					refresh();
					refresh();
					dialogDetails.dismiss();
				} else {
					dialogDetails.dismiss();
				}

				// The keyboard is hidden after both OK and Cancel.
				if (act != null)
					act.hideKeyboard();
			} catch (Exception ex) {
				Global.addError("Acc765", ex);
			}
		}
	}

	/**
	 * Builds a fresh UnitsAdapter for the material and attaches it to the spinner. The default row
	 * is selected only when it is nonzero, because position 0 is already the spinner's starting
	 * selection.
	 */
	private void reloadUnits(String matGUID) {
		if (!isFieldUnity)
			return;

		try {
			unitsAdapter = new UnitsAdapter(act, matGUID, "PriceNull",
					"00000000-0000-0000-0000-000000000000");
			spinnerUnity.setAdapter(unitsAdapter);
			if (unitsAdapter.rowDef != 0)
				spinnerUnity.setSelection(unitsAdapter.rowDef);

		} catch (Exception ex) {
			Global.addError("Acc510", ex);
		}
	}

	/**
	 * On a new material, the quantity is reset to 1 and the unit choice is cleared, then units are
	 * reloaded. If one of them has the scanned barcode, that unit is selected, and the spinner
	 * listener passes the change on to changeUnity.
	 */
	private void changeMaterial(String matGUID, String barCode) {
		if (guidHoldMaterial.equals(matGUID))
			return;

		guidHoldMaterial = matGUID;
		posUnity = -1;
		try {
			editQty.setText(ArbDbFormat.qtyNone(1));
			editQty.setTag(1);

			reloadUnits(matGUID);

			if (isFieldUnity && unitsAdapter != null) {

				for (int i = 0; i < unitsAdapter.rowCount; i++) {
					if (unitsAdapter.rows[i].barcode.equals(barCode)) {
						spinnerUnity.setSelection(i);
						break;
					}
				}

			}
		} catch (Exception ex) {
			Global.addError("Acc491", ex);
		}
	}

	/**
	 * The argument is the spinner position and is used as an index into unitsAdapter.rows. It
	 * records the choice in posUnity and puts the unit's factor in editQty's tag; the typed
	 * quantity is not converted.
	 */
	private void changeUnity(int unityID) {
		if (posUnity == unityID)
			return;

		if (unitsAdapter != null) {
			posUnity = unityID;
			double fact = unitsAdapter.rows[unityID].fact;
			editQty.setTag(fact);
		}
	}
	

	
}
