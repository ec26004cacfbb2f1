/*
 * Holds the material lines of an invoice-style document in the public rows array and lets the user
 * edit one line, chosen by selectRow, in a dialog. The dialog's quantity, price and total fields
 * recompute each other, and changing the material or unit reloads the price and unit list. On OK
 * the dialog values are written back to the row. A set of aggregate methods then works over the
 * first rowCount rows, skipping any row whose guid is listed in deleteDetailsRow, to compute
 * totals, VAT, discounts, extras and cost, and to run save-time checks. Refresh, total reload,
 * customer sending and change marking are empty hook methods here, and getCurrencyVal returns 1,
 * so their effect depends on overrides.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.MaterialsEdit;
import com.taldavik.acclib.StoresEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbDialog;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbMaterials;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStateActivity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbCursor;

/**
 * As declared here, getCount returns 0 and getView returns null. Any list display therefore
 * depends on a subclass overriding these methods, while this class supplies the editing dialog and
 * the row calculations.
 */
public class DetailsMaterialAdapter extends BaseAdapter{

    public ArbDbStyleActivity actDetails;
    public ListView list;
    /**
     * Only entries 0 to rowCount-1 are read. Some loops skip null entries and others, such as
     * checkNegativeQty, getCostBill and getTotalRows, dereference every entry directly.
     */
    public ArbDbClass.MaterialItems[] rows;

    public boolean isPOS = false;
    /**
     * Index into rows used by editRow, row_clicker and clicker_price. It must point at a valid row
     * before any of them runs, because -1 is used directly as an array index without a check.
     */
    public int selectRow = -1;
    /**
     * Each isField flag that is false hides the matching layout in the edit dialog. isFieldUnity
     * also decides whether the unit spinner and UnitsAdapter are built, and reloadUnits returns at
     * once when it is false.
     */
    public boolean isFieldUnity = true;
    public boolean isFieldBarcode = false;
    public boolean isFieldPrice = true;
    public boolean isFieldNotes = true;
    public boolean isFieldVAT = false;
    public boolean isFieldVATCelsius = false;
    public boolean isFieldDisc = false;
    public boolean isFieldDiscCelsius = false;
    public boolean isFieldExtra = false;
    public boolean isFieldExtraCelsius = false;
    public boolean isFieldBonusQty = false;
    /**
     * When true, the VAT and VAT-rate layouts are hidden whatever their isField flags say. It is
     * also passed, together with isReadOnlyVAT, to checkCalOldVAT when OK is pressed.
     */
    public boolean isCalVAT = false;
    public boolean isReadOnlyVAT = false;
    public boolean isFieldCost = false;
    public boolean isFieldStore = false;

    /**
     * When false, the price field is made read-only, and the total field too if isInput is set.
     */
    public boolean isChangePrice = true;
    /**
     * Besides the read-only rule above, a true value makes checkBalance skip its warehouse check
     * entirely.
     */
    public boolean isInput = false;
    /**
     * Chooses what an edit of the total field recomputes. When true it recomputes the price as
     * total / qty. When false it recomputes the quantity as total / price.
     */
    public boolean isChangePriceTotal = false;
    public boolean isConfidentialityHigh = false;
    /**
     * Name of the Materials column read as the price. changeMaterial skips the lookup when it
     * equals "0", and row_clicker selects a constant 0 as Price when it is empty.
     */
    public String priceField = "";
    /**
     * Number of leading rows entries the loops examine, so it must not exceed rows.length.
     */
    public int rowCount = 0;
    public int sqlCount = 0;
    public int rowColor1 = Color.WHITE;
    public int rowColor2 = Color.WHITE;
    public int selectColor = Color.WHITE;
    public int colorNegative = Color.BLACK;
    /**
     * Index of the last used slot in deleteDetailsRow, with -1 meaning none. isDeleteDetails scans
     * slots 0 through this value inclusive, so every slot up to it must be non-null.
     */
    public int indexDeleteDetails = -1;
    /**
     * Guids of rows treated as deleted. The array has a fixed capacity of 1000 slots.
     */
    public String[] deleteDetailsRow = new String[1000];

    /**
     * Passed to every UnitsAdapter built by reloadUnits.
     */
    public String custGUID = "00000000-0000-0000-0000-000000000000";

    public boolean isAutoWarehouses = true;

    /**
     * Kept between calls so that editRow returns without doing anything while a previous dialog is
     * still showing.
     */
    private ArbDbDialog dialogDetails;
    private MaterialsEdit editMaterials;
    private CostEdit editCost;
    private StoresEdit editStore;
    private UnitsAdapter unitsAdapter;
    private Spinner spinnerUnity;

    private ArbDBEditText editQty;
    private ArbDBEditText editPrice;
    private ArbDBEditText editTotal;
    private ArbDBEditText editVAT;
    private ArbDBEditText editVATCelsius;
    private ArbDBEditText editDisc;
    private ArbDBEditText editDiscCelsius;
    private ArbDBEditText editExtra;
    private ArbDBEditText editExtraCelsius;
    private ArbDBEditText editBonusQty;

    /**
     * Index of the unit spinner item last applied. At -1, row_clicker leaves the row's unit id,
     * fact, unit name and barcode unchanged.
     */
    private int posUnity = -1;
    /**
     * Re-entrancy guard for the three text watchers. Each watcher calls setText on another field,
     * which would otherwise fire that field's watcher and could loop back.
     */
    private boolean isChangeDetails = false;
    /**
     * True while editRow fills the dialog, so the material, unit and text listeners ignore changes
     * made by the code itself. It is cleared only after the dialog is shown.
     */
    private boolean isLoadStartRow = true;
    /**
     * GUID of the material currently in the dialog. changeMaterial acts only when the search
     * control reports a different GUID.
     */
    private String guidHoldMaterial = "00000000-0000-0000-0000-000000000000";

    /**
     * Builds a fresh dialog for rows[selectRow]. It fills each field from the row, applies the
     * visibility and read-only rules, loads units, then attaches listeners and shows the dialog.
     * Any exception is logged and the dialog may be left partly set up.
     */
    public void editRow() {
        try {
            if (dialogDetails != null)
                if (dialogDetails.isShowing())
                    return;

            // Recording the row's material first means a selection callback reporting the same
            // GUID does not reset the price, quantity and unit in changeMaterial.
            guidHoldMaterial = rows[selectRow].matGUID;
            isLoadStartRow = true;
            dialogDetails = new ArbDbDialog(actDetails, R.layout.edit_details_material, R.string.details);
            dialogDetails.gravityTextView(R.id.layoutTexts);

            editMaterials = (MaterialsEdit) dialogDetails.findViewById(R.id.editMaterials);
            editMaterials.textViewID = (TextView) dialogDetails.findViewById(R.id.textMaterial);
            editMaterials.priceField = priceField;
            editMaterials.isPOS = isPOS;
            editMaterials.execute(actDetails);
            editMaterials.setGUID(rows[selectRow].matGUID);

            editCost = (CostEdit) dialogDetails.findViewById(R.id.editCost);
            editCost.execute(actDetails);
            editCost.setGUID(rows[selectRow].costGUID);


            editStore = (StoresEdit) dialogDetails.findViewById(R.id.editStore);
            editStore.execute(actDetails);
            editStore.setGUID(rows[selectRow].storeGUID);

            editQty = (ArbDBEditText) dialogDetails.findViewById(R.id.editQty);
            editQty.setText(ArbDbFormat.qtyNone(rows[selectRow].qty));
            // The quantity field's tag carries the unit factor. It is 1 here and in
            // changeMaterial, and the selected unit's fact in changeUnity.
            editQty.setTag(1);

            editPrice = (ArbDBEditText) dialogDetails.findViewById(R.id.editPrice);
            editPrice.setText(ArbDbFormat.priceNone(rows[selectRow].price));

            editTotal = (ArbDBEditText) dialogDetails.findViewById(R.id.editTotal);
            // The total is derived rather than stored in the row. For example, qty 3 and price 2.5
            // show a total of 7.5.
            editTotal.setText(ArbDbFormat.priceNone(rows[selectRow].qty * rows[selectRow].price));

            editVAT = (ArbDBEditText) dialogDetails.findViewById(R.id.editVAT);
            editVAT.setText(ArbDbFormat.priceNone(rows[selectRow].vat));

            editVATCelsius = (ArbDBEditText) dialogDetails.findViewById(R.id.editVATCelsius);
            editVATCelsius.setText(ArbDbFormat.priceNone(rows[selectRow].vatCelsius));

            editDisc = (ArbDBEditText) dialogDetails.findViewById(R.id.editDisc);
            editDisc.setText(ArbDbFormat.priceNone(rows[selectRow].disc));

            editDiscCelsius = (ArbDBEditText) dialogDetails.findViewById(R.id.editDiscCelsius);
            editDiscCelsius.setText(ArbDbFormat.priceNone(rows[selectRow].discCelsius));

            editExtra = (ArbDBEditText) dialogDetails.findViewById(R.id.editExtra);
            editExtra.setText(ArbDbFormat.priceNone(rows[selectRow].extra));

            editExtraCelsius = (ArbDBEditText) dialogDetails.findViewById(R.id.editExtraCelsius);
            editExtraCelsius.setText(ArbDbFormat.priceNone(rows[selectRow].extraCelsius));

            editBonusQty = (ArbDBEditText) dialogDetails.findViewById(R.id.editBonusQty);
            editBonusQty.setText(ArbDbFormat.priceNone(rows[selectRow].bonusQty));

            // The read-only state applies only when price changes are disallowed. The total is
            // locked as well only for input documents, because otherwise editing the total
            // recomputes the quantity rather than the price.
            if (!isChangePrice) {
                editPrice.setReadOnly();
                if (isInput) editTotal.setReadOnly();
            }

            // In these two app modes typing into price and total is disabled regardless of
            // isChangePrice, by removing their key listeners.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) {
                editPrice.setKeyListener(null);
                editTotal.setKeyListener(null);
            }

            if (!isFieldPrice) {
                dialogDetails.findViewById(R.id.layoutPrice).setVisibility(View.GONE);
                dialogDetails.findViewById(R.id.layoutTotal).setVisibility(View.GONE);
            }

            if (!isFieldNotes) dialogDetails.findViewById(R.id.layoutNotes).setVisibility(View.GONE);
            if (!isFieldVAT || isCalVAT) dialogDetails.findViewById(R.id.layoutVAT).setVisibility(View.GONE);
            if (!isFieldVATCelsius || isCalVAT) dialogDetails.findViewById(R.id.layoutVATCelsius).setVisibility(View.GONE);
            if (!isFieldDisc) dialogDetails.findViewById(R.id.layoutDisc).setVisibility(View.GONE);
            if (!isFieldDiscCelsius) dialogDetails.findViewById(R.id.layoutDiscCelsius).setVisibility(View.GONE);
            if (!isFieldExtra) dialogDetails.findViewById(R.id.layoutExtra).setVisibility(View.GONE);
            if (!isFieldExtraCelsius) dialogDetails.findViewById(R.id.layoutExtraCelsius).setVisibility(View.GONE);
            if (!isFieldBonusQty) dialogDetails.findViewById(R.id.layoutBonusQty).setVisibility(View.GONE);
            if (!isFieldCost) dialogDetails.findViewById(R.id.layoutCost).setVisibility(View.GONE);
            if (!isFieldStore) dialogDetails.findViewById(R.id.layoutStore).setVisibility(View.GONE);

            // The spinner must be looked up before reloadUnits, because reloadUnits sets its
            // adapter and default selection.
            if (isFieldUnity) {
                spinnerUnity = (Spinner)dialogDetails.findViewById(R.id.spinnerUnity);
                reloadUnits(rows[selectRow].matGUID);
            }
            else
                dialogDetails.findViewById(R.id.layoutUnity).setVisibility(View.GONE);

            // Selecting a different material through the search control resets price, quantity and
            // units via changeMaterial. This is ignored while the dialog is still loading.
            editMaterials.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid() {
                @Override
                public void onSetGuid(ArbDbClass.DBRow row, String text) {
                    if (isLoadStartRow) return;
                    changeMaterial(row.guid, text);
                }
            });

            if (isFieldUnity) {
                // The listener is attached after reloadUnits. Selections made by the loading code
                // itself are then filtered by isLoadStartRow, and later ones by the posUnity check
                // in changeUnity.
                spinnerUnity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        if (isLoadStartRow) return;
                        changeUnity(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
                // Selects the unit whose name matches the row's stored unit name. Because there is
                // no break, the last match wins if names repeat. Setting posUnity to that index
                // makes a later selection callback for the same index return early in changeUnity,
                // so the row's saved price is not overwritten.
                for (int i = 0; i < unitsAdapter.rowCount; i++) {
                    if (unitsAdapter.rows[i].name.equals(rows[selectRow].unityName)) {
                        posUnity = i;
                        spinnerUnity.setSelection(i);
                    }
                }
            }

            ArbDBEditText editNotes = (ArbDBEditText) dialogDetails.findViewById(R.id.editNotes);
            editNotes.setText(rows[selectRow].notes);

            // Recomputes total = qty × price whenever the quantity changes. For example, qty 4 at
            // price 2.5 gives 10.
            editQty.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable arg0) {
                    if (isLoadStartRow) return;
                    if (isChangeDetails) return;
                    // The flag is raised before setText so the total watcher, fired by that
                    // setText, returns at once instead of recomputing qty or price.
                    isChangeDetails = true;
                    double qty = editQty.getDouble();
                    double price = editPrice.getDouble();
                    double total = qty * price;
                    editTotal.setText(ArbDbFormat.priceNone(total));
                    isChangeDetails = false;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // Same recomputation as the quantity watcher, triggered by a price change.
            editPrice.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable arg0) {
                    if (isLoadStartRow) return;
                    if (isChangeDetails) return;
                    isChangeDetails = true;
                    double qty = editQty.getDouble();
                    double price = editPrice.getDouble();
                    double total = qty * price;
                    editTotal.setText(ArbDbFormat.priceNone(total));
                    isChangeDetails = false;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // Works the other way from a typed total. With isChangePriceTotal, qty 4 and total 10
            // give price 2.5. Without it, price 2 and total 10 give qty 5. A zero divisor leaves
            // the other field unchanged.
            editTotal.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable arg0) {
                    if (isLoadStartRow) return;
                    if (isChangeDetails) return;
                    isChangeDetails = true;
                    if (isChangePriceTotal) {
                        double qty = editQty.getDouble();
                        double total = editTotal.getDouble();
                        if (qty != 0) {
                            editPrice.setText(ArbDbFormat.priceNone(total / qty));
                        }
                    }
                    else {
                        double price = editPrice.getDouble();
                        double total = editTotal.getDouble();
                        if (price != 0) {
                            editQty.setText(ArbDbFormat.priceNone(total / price));
                        }
                    }
                    isChangeDetails = false;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // Tag 1 marks OK and tag 0 marks Cancel. row_clicker reads the tag as an int to tell
            // the two apart.
            Button buttonOK = (Button) dialogDetails.findViewById(R.id.buttonOK);
            buttonOK.setTag(1);
            buttonOK.setOnClickListener(new row_clicker());

            Button buttonCancel = (Button) dialogDetails.findViewById(R.id.buttonCancel);
            buttonCancel.setTag(0);
            buttonCancel.setOnClickListener(new row_clicker());

            // Touches outside the dialog do not close it, so only OK or Cancel ends the edit.
            dialogDetails.setCanceledOnTouchOutside(false);
            dialogDetails.show();

            // From here on, the listeners react to user edits.
            isLoadStartRow = false;
        } catch (Exception ex) {
            Global.addError("Acc701", ex);
        }
    }

    /**
     * Runs when the search control reports a material. For a new GUID it reads that material's
     * price from the priceField column and divides by getCurrencyVal. It then resets the quantity
     * to 1, rebuilds the unit list and selects the unit whose barcode equals the text passed in.
     * For example, a stored price of 12 with a currency value of 1 shows 12.
     */
    private void changeMaterial(String guid, String barcode) {

        if (!guidHoldMaterial.equals(guid)) {
            guidHoldMaterial = guid;

            // Reset so that the next spinner selection, whatever its index, is applied by
            // changeUnity.
            posUnity = -1;
            double price = 0;
            try {
                // A priceField of "0" skips the database lookup and leaves the price at 0.
                if (!priceField.equals("0")) {
                    price = Global.conSync().getValueDouble("Materials", priceField, "GUID = '" + guid + "'", 0.0);
                }
            } catch (Exception ex) {
                Global.addError("Acc491", ex);
            }
            try {
                // Because loading has finished, these setText calls fire the price and quantity
                // watchers, which recompute the total.
                editPrice.setText(ArbDbFormat.priceNone(price / getCurrencyVal()));
                editQty.setText(ArbDbFormat.qtyNone(1.0));
                editQty.setTag(1);
                reloadUnits(guid);
                if (isFieldUnity) {
                    if (unitsAdapter != null) {
                        for (int i = 0; i < unitsAdapter.rowCount; i++) {
                            if (unitsAdapter.rows[i].barcode.equals(barcode)) {
                                spinnerUnity.setSelection(i);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Global.addError("Acc491", ex);
            }
        }
    }

    /**
     * Builds a new UnitsAdapter for the material and attaches it to the spinner. It selects the
     * adapter's default row only when rowDef is non-zero, since index 0 is already the spinner's
     * initial selection.
     */
    private void reloadUnits(String guid) {
        if (!isFieldUnity) return;

        try {
            unitsAdapter = new UnitsAdapter(actDetails, guid, priceField, custGUID);
            spinnerUnity.setAdapter(unitsAdapter);
            if (unitsAdapter.rowDef != 0) {
                spinnerUnity.setSelection(unitsAdapter.rowDef);
            }
        } catch (Exception ex) {
            Global.addError("Acc510", ex);
        }
    }

    /**
     * Applies the unit at the given spinner position. It returns early when that index is already
     * applied. Otherwise it stores the unit's fact in the quantity tag and, when both fact and
     * price are non-zero, shows the unit price divided by getCurrencyVal. For example, a unit
     * price of 24 with a currency value of 1 shows 24, and a zero unit price keeps the current
     * price.
     */
    private void changeUnity(int position) {
        if (posUnity == position) return;
        if (unitsAdapter != null) {
            posUnity = position;
            double price = unitsAdapter.rows[position].price;
            double fact = unitsAdapter.rows[position].fact;
            editQty.setTag(fact);
            if (fact != 0) {
                if (price != 0) {
                    // With part currency enabled, the unit price is first converted using the
                    // currency GUID and value held by the units adapter.
                    if (Setting.isPartCurrency()) {
                        price = ArbDbGlobal.getExchangeMaterialsPOS(price, unitsAdapter.currencyGUID, unitsAdapter.currencyVal);
                    }
                    editPrice.setText(ArbDbFormat.price(price / getCurrencyVal()));
                }
            }
        }
    }

    /**
     * Linear scan of deleteDetailsRow up to indexDeleteDetails. It returns the first matching slot
     * index or -1. Errors are logged and also yield -1, which makes callers treat the row as not
     * deleted.
     */
    public int isDeleteDetails(String guid) {
        try {
            for (int i = 0; i <= indexDeleteDetails; i++) {
                if (deleteDetailsRow[i].equals(guid)) {
                    return i;
                }
            }

        } catch (Exception ex) {
            Global.addError("Acc220", ex);
        }
        return -1;
    }

    /**
     * Sums the VAT of non-deleted, non-null rows. Rows with zero VAT or zero quantity add nothing.
     * The two passes add the same terms in a different order. For example, a row with vat -5 and
     * qty 2 plus a row with vat 15 and qty 3 adds -5 first, then 15, returning 10. Each pass has
     * its own try block, so an error in one pass keeps what the other added.
     */
    public double getVatItems() {
        double vatTotal = 0;
        // VAT whose sign is opposite to the quantity
        try
        {
            for (int i = 0; i < rowCount; i++) {
                if (rows[i] == null) continue;
                if (isDeleteDetails(rows[i].guid) != -1) continue;
                if (rows[i].vat < 0 && rows[i].qty > 0) {
                    vatTotal += rows[i].vat;
                }
                if (rows[i].vat > 0 && rows[i].qty < 0) {
                    vatTotal += rows[i].vat;
                }
            }
        }
        catch (Exception ex) { Global.addError("Acc740", ex); }

        // VAT whose sign matches the quantity
        try
        {
            for (int i = 0; i < rowCount; i++) {
                if (rows[i] == null) continue;
                if (isDeleteDetails(rows[i].guid) != -1) continue;
                if (rows[i].vat > 0 && rows[i].qty > 0) {
                    vatTotal += rows[i].vat;
                }
                if (rows[i].vat < 0 && rows[i].qty < 0) {
                    vatTotal += rows[i].vat;
                }
            }
        }
        catch (Exception ex) { Global.addError("Acc741", ex); }

        return vatTotal;
    }

    /**
     * With isFactCel, the same rate is written to discCelsius on every non-null row, deleted ones
     * included. Otherwise discCelsius is an amount spread over non-deleted rows in proportion to
     * qty × price. Amount 10 over line totals 60 and 40 gives 0.1, so the discounts are 6 and 4.
     * When the line totals sum to 0, it returns before refresh.
     */
    public void updateDiscTable(double discCelsius, boolean isFactCel) {
        if (isFactCel) {
            for (int i = 0; i < rowCount; i++) {
                if (rows[i] == null) continue;
                rows[i].discCelsius = discCelsius;
            }
        }
        else {
            double itemsTotal = 0;
            for (int i = 0; i < rowCount; i++) {
                if (rows[i] == null) continue;
                if (isDeleteDetails(rows[i].guid) != -1) continue;
                double price = rows[i].price;
                double qty = rows[i].qty;
                itemsTotal += (price * qty);
            }
            if (itemsTotal == 0) return;
            double percent = discCelsius / itemsTotal;

            for (int i = 0; i < rowCount; i++) {
                if (rows[i] == null) continue;
                if (isDeleteDetails(rows[i].guid) != -1) continue;
                double price = rows[i].price;
                double qty = rows[i].qty;
                // The rate is cleared so that getTotalItems keeps the distributed amount instead
                // of recomputing it from a rate.
                rows[i].discCelsius = 0;
                rows[i].disc = qty * price * percent;
            }
        }

        refresh();
    }

    /**
     * Mirror of updateDiscTable for extras. A rate is copied to every non-null row, or an amount
     * is spread by line total. For example, 20 over line totals 150 and 50 gives 15 and 5.
     */
    public void updateExtraTable(double extraCelsius, boolean isFactCel) {
        if (isFactCel) {
            for (int i = 0; i < rowCount; i++) {
                if (rows[i] == null) continue;
                rows[i].extraCelsius = extraCelsius;
            }
        }
        else {
            double itemsTotal = 0;
            for (int i = 0; i < rowCount; i++) {
                if (rows[i] == null) continue;
                if (isDeleteDetails(rows[i].guid) != -1) continue;
                double price = rows[i].price;
                double qty = rows[i].qty;
                itemsTotal += (price * qty);
            }
            if (itemsTotal == 0) return;
            double percent = extraCelsius / itemsTotal;

            for (int i = 0; i < rowCount; i++) {
                if (rows[i] == null) continue;
                if (isDeleteDetails(rows[i].guid) != -1) continue;
                double price = rows[i].price;
                double qty = rows[i].qty;
                rows[i].extraCelsius = 0;
                rows[i].extra = qty * price * percent;
            }
        }

        refresh();
    }

    /**
     * Describes the discount for the whole table. If any non-deleted row has a positive rate, it
     * returns that rate with isRate set, and the last such row's value wins. Otherwise it returns
     * the sum of the row discounts as an amount when that sum is positive. If neither applies, it
     * returns the record as constructed.
     */
    public ArbDbClass.TOptionTable setDiscTable() {
        ArbDbClass.TOptionTable rec = new ArbDbClass.TOptionTable();

        double discCelsius = 0;
        for (int i = 0; i < rowCount; i++) {
            if (rows[i] == null) continue;
            if (isDeleteDetails(rows[i].guid) != -1) continue;
            if (rows[i].discCelsius > 0) {
                discCelsius = rows[i].discCelsius;
            }
        }
        if (discCelsius > 0) {
            rec.amount = discCelsius;
            rec.isRate = true;
            rec.isEnable = true;
            return rec;
        }

        double disc = 0;
        for (int i = 0; i < rowCount; i++) {
            if (rows[i] == null) continue;
            if (isDeleteDetails(rows[i].guid) != -1) continue;
            disc += rows[i].disc;
        }
        if (disc > 0) {
            rec.amount = disc;
            rec.isRate = false;
            rec.isEnable = true;
        }

        return rec;
    }

    /**
     * Same decision as setDiscTable, applied to the extra rate and extra amounts.
     */
    public ArbDbClass.TOptionTable setExtraTable() {
        ArbDbClass.TOptionTable rec = new ArbDbClass.TOptionTable();

        double extraCelsius = 0;
        for (int i = 0; i < rowCount; i++) {
            if (rows[i] == null) continue;
            if (isDeleteDetails(rows[i].guid) != -1) continue;
            if (rows[i].extraCelsius > 0) {
                extraCelsius = rows[i].extraCelsius;
            }
        }
        if (extraCelsius > 0) {
            rec.amount = extraCelsius;
            rec.isRate = true;
            rec.isEnable = true;
            return rec;
        }

        double extra = 0;
        for (int i = 0; i < rowCount; i++) {
            if (rows[i] == null) continue;
            if (isDeleteDetails(rows[i].guid) != -1) continue;
            extra += rows[i].extra;
        }
        if (extra > 0) {
            rec.amount = extra;
            rec.isRate = false;
            rec.isEnable = true;
        }

        return rec;
    }

    /**
     * Checks every row, deleted ones included. It shows a message naming the first row with a
     * negative quantity and returns true. An exception is logged and yields false.
     */
    public boolean checkNegativeQty() {
        try {
            for (int i = 0; i < rowCount; i++) {
                if (rows[i].qty < 0) {
                    Global.showMes(Global.getLang(R.string.mes_invoice_cannot_saved_negative_qty) + " \"" + rows[i].matName + "\"");
                    return true;
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc681", ex);
        }
        return false;
    }

    /**
     * Runs only for output documents when both warehouse settings are on. Unlike the other checks,
     * it reports every new row that fails isCheckBalance rather than stopping at the first. It
     * returns false if any row failed.
     */
    public boolean checkBalance() {
        boolean isChecked = true;
        if (!isInput) {
            if (Setting.isMatWarehouseAuto) {
                if (Setting.isMatWarehouseAllow) {
                    try {
                        for (int i = 0; i < rowCount; i++) {
                            if (!rows[i].isCheckBalance()) {
                                if (rows[i].isNew) {
                                    Global.showMes(Global.getLang(R.string.mes_amount_material_warehouses_negative) + " \"" + rows[i].matName + "\"");
                                    isChecked = false;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Global.addError("Acc681", ex);
                    }
                }
            }
        }
        return isChecked;
    }

    /**
     * Sums qty × fact × unit cost over non-deleted rows with a non-zero quantity. For example, qty
     * 2, fact 12 and cost 0.5 add 12. The parameter shadows the custGUID field. On an exception it
     * returns the partial sum reached so far.
     */
    public double getCostBill(String custGUID) {
        double total = 0;
        try {
            for (int i = 0; i < rowCount; i++) {
                if (isDeleteDetails(rows[i].guid) != -1) continue;
                if (rows[i].qty == 0) continue;
                total += rows[i].qty * rows[i].fact * ArbDbMaterials.getCost(rows[i].matGUID, 5, false, false, "2000-01-01", custGUID);
            }
            return total;
        } catch (Exception ex) {
            Global.addError("Acc680", ex);
        }
        return total;
    }

    /**
     * Shared with clicker_price, which dismisses it after a price is picked or the dialog is
     * cancelled.
     */
    private Dialog dialogPrice;
    /**
     * Offers a set of stored prices and purchase costs for rec. The chosen value is applied to
     * rows[selectRow], not to rec itself, so selectRow must point at the same row. It works only
     * in the Account and Business1 modes, and returns while a previous price dialog is still
     * showing.
     */
    public void showDialogPrice(ArbDbStateActivity act, ArbDbClass.MaterialItems rec) {
        if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account)
            if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1)
                return;

        if (act == null) return;
        Exception exc = null;

        try {
            if (dialogPrice != null)
                if (dialogPrice.isShowing())
                    return;

            dialogPrice = new Dialog(act);
            dialogPrice.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialogPrice.setContentView(R.layout.dialog_edit_price);
            Global.setLayoutLang(dialogPrice, R.id.layout_main);
            Global.setColorLayout(null, dialogPrice, R.id.layout_main, true);
            TextView textTitle = (TextView) dialogPrice.findViewById(R.id.textTitle);
            textTitle.setText(rec.matName);

            double priceWholesale = 0;
            double priceWholesaleHalf = 0;
            double priceDistributor = 0;
            double priceExport = 0;
            double priceMafraq = 0;

            double priceConsumer = 0;
            double priceLast = 0;
            double priceAvg = 0;
            double priceMiddle = 0;
            double priceLastDE = 0; //Last deductions/additions
            double priceMax = 0;
            double priceOffer = 0;

            String u = "";
            // Unit 0 reads the base price columns. A higher unit id reads columns suffixed with id
            // + 1, so unityID 1 reads Wholesale2, Consumer2 and so on.
            if (rec.unityID > 0) u = Integer.toString(rec.unityID + 1);
            String sql = " select Wholesale" + u + " as Wholesale, WholesaleHalf" + u + " as WholesaleHalf, Distributor" + u + " as Distributor, Export" + u + " as Export, Mafraq" + u + " as Mafraq, Consumer" + u + " as Consumer, Last" + u + " as Last, Offer" + u + " as Offer from Materials where GUID = '" + rec.matGUID + "' ";
            ArbDbCursor cser = null;
            try {
                cser = Global.conSync().rawQuery(sql);
                cser.moveToFirst();
                if (!cser.isAfterLast()) {

                    // Each price is read only when the user may view it. A hidden price stays 0,
                    // and its button is then hidden below.
                    if (ArbDbUser.isView("priceWholesale"))
                        priceWholesale = cser.getDouble("Wholesale");

                    if (ArbDbUser.isView("priceWholesaleHalf"))
                        priceWholesaleHalf = cser.getDouble("WholesaleHalf");

                    if (ArbDbUser.isView("priceDistributor"))
                        priceDistributor = cser.getDouble("Distributor");

                    if (ArbDbUser.isView("priceExport"))
                        priceExport = cser.getDouble("Export");

                    if (ArbDbUser.isView("priceMafraq"))
                        priceMafraq = cser.getDouble("Mafraq");

                    if (ArbDbUser.isView("priceConsumer"))
                        priceConsumer = cser.getDouble("Consumer");

                    if (ArbDbUser.isView("priceOffer"))
                        priceOffer = cser.getDouble("Offer");

                    if (ArbDbUser.isView("priceCostLastPurchase")) {
                        // Cost figures are computed per base unit and multiplied by rec.fact to
                        // match the row's unit. For example, a cost of 0.5 with fact 12 gives 6.
                        priceLast = Materials.getCostLastPurchase(rec.matGUID, false, true, "", "") * rec.fact;
                    }

                    if (ArbDbUser.isView("priceCostAveragePurchase")) {
                        priceAvg = Materials.getCostAverage(rec.matGUID, false, true, "", "") * rec.fact;
                    }

                    if (ArbDbUser.isView("priceCostMiddle")) {
                        priceMiddle = Materials.getCostMiddle(rec.matGUID, false, true, "", "") * rec.fact;
                    }

                    if (ArbDbUser.isView("priceCostMaximum")) {
                        priceMax = Materials.getCostMaximum(rec.matGUID, false, true, "", "") * rec.fact;
                    }

                    if (ArbDbUser.isView("priceCostLastDeductionsAdditions")) {
                        priceLastDE = Materials.getCostLastPurchaseDeductions(rec.matGUID, false, true, "", "") * rec.fact;
                    }

                }
            } finally {
                if (cser != null)
                    cser.close();
            }

            Button buttonWholesale = (Button) dialogPrice.findViewById(R.id.buttonWholesale);
            // Each button's tag holds its price as a Double. clicker_price reads that tag back to
            // set the row's price.
            buttonWholesale.setTag(priceWholesale);
            buttonWholesale.setText(Global.getLang(R.string.wholesale) + ": " + ArbDbFormat.price(priceWholesale));
            buttonWholesale.setOnClickListener(new clicker_price());
            if (priceWholesale == 0) buttonWholesale.setVisibility(View.GONE);

            Button buttonWholesaleHalf = (Button) dialogPrice.findViewById(R.id.buttonWholesaleHalf);
            buttonWholesaleHalf.setTag(priceWholesaleHalf);
            buttonWholesaleHalf.setText(Global.getLang(R.string.wholesale_half) + ": " + ArbDbFormat.price(priceWholesaleHalf));
            buttonWholesaleHalf.setOnClickListener(new clicker_price());
            if (priceWholesaleHalf == 0) buttonWholesaleHalf.setVisibility(View.GONE);


            Button buttonDistributor = (Button) dialogPrice.findViewById(R.id.buttonDistributor);
            buttonDistributor.setTag(priceDistributor);
            buttonDistributor.setText(Global.getLang(R.string.distributor) + ": " + ArbDbFormat.price(priceDistributor));
            buttonDistributor.setOnClickListener(new clicker_price());
            if (priceDistributor == 0) buttonDistributor.setVisibility(View.GONE);

            Button buttonExport = (Button) dialogPrice.findViewById(R.id.buttonExport);
            buttonExport.setTag(priceExport);
            buttonExport.setText(Global.getLang(R.string.export) + ": " + ArbDbFormat.price(priceExport));
            buttonExport.setOnClickListener(new clicker_price());
            if (priceExport == 0) buttonExport.setVisibility(View.GONE);

            Button buttonMafraq = (Button) dialogPrice.findViewById(R.id.buttonMafraq);
            buttonMafraq.setTag(priceMafraq);
            buttonMafraq.setText(Global.getLang(R.string.mafraq) + ": " + ArbDbFormat.price(priceMafraq));
            buttonMafraq.setOnClickListener(new clicker_price());
            if (priceMafraq == 0) buttonMafraq.setVisibility(View.GONE);

            Button buttonOffer = (Button) dialogPrice.findViewById(R.id.buttonOffer);
            buttonOffer.setTag(priceOffer);
            buttonOffer.setText(Global.getLang(R.string.offer) + ": " + ArbDbFormat.price(priceOffer));
            buttonOffer.setOnClickListener(new clicker_price());
            if (priceOffer == 0) buttonOffer.setVisibility(View.GONE);

            // The consumer price button is the only price button that stays visible even when its
            // value is 0.
            Button buttonConsumer = (Button) dialogPrice.findViewById(R.id.buttonConsumer);
            buttonConsumer.setTag(priceConsumer);
            buttonConsumer.setText(Global.getLang(R.string.consumer) + ": " + ArbDbFormat.price(priceConsumer, true));
            buttonConsumer.setOnClickListener(new clicker_price());

            Button buttonLast = (Button) dialogPrice.findViewById(R.id.buttonLast);
            buttonLast.setTag(priceLast);
            buttonLast.setText(Global.getLang(R.string.the_last) + ": " + ArbDbFormat.price(priceLast));
            buttonLast.setOnClickListener(new clicker_price());
            if (priceLast == 0) buttonLast.setVisibility(View.GONE);

            Button buttonAvg = (Button) dialogPrice.findViewById(R.id.buttonAvg);
            buttonAvg.setTag(priceAvg);
            buttonAvg.setText(Global.getLang(R.string.average_purchase) + ": " + ArbDbFormat.price(priceAvg));
            buttonAvg.setOnClickListener(new clicker_price());
            if (priceAvg == 0) buttonAvg.setVisibility(View.GONE);

            Button buttonMiddle = (Button) dialogPrice.findViewById(R.id.buttonMiddle);
            buttonMiddle.setTag(priceMiddle);
            buttonMiddle.setText(Global.getLang(R.string.middle) + ": " + ArbDbFormat.price(priceMiddle));
            buttonMiddle.setOnClickListener(new clicker_price());
            if (priceMiddle == 0) buttonMiddle.setVisibility(View.GONE);

            Button buttonLastDE = (Button) dialogPrice.findViewById(R.id.buttonLastDE);
            buttonLastDE.setTag(priceLastDE);
            buttonLastDE.setText(Global.getLang(R.string.last_deductions_additions) + ": " + ArbDbFormat.price(priceLastDE));
            buttonLastDE.setOnClickListener(new clicker_price());
            // The deductions/additions cost is also hidden when it equals the last purchase cost,
            // so the same figure is not offered twice.
            if (priceLastDE == 0 || priceLastDE == priceLast) buttonLastDE.setVisibility(View.GONE);

            Button buttonMax = (Button) dialogPrice.findViewById(R.id.buttonMax);
            buttonMax.setTag(priceMax);
            buttonMax.setText(Global.getLang(R.string.maximum) + ": " + ArbDbFormat.price(priceMax));
            buttonMax.setOnClickListener(new clicker_price());
            if (priceMax == 0) buttonMax.setVisibility(View.GONE);

            Button buttonCancel = (Button) dialogPrice.findViewById(R.id.buttonCancel);
            // -1.0 marks Cancel. clicker_price then only dismisses, so an actual price of -1 could
            // not be applied from a button.
            buttonCancel.setTag(-1.0);
            buttonCancel.setOnClickListener(new clicker_price());

            dialogPrice.setCanceledOnTouchOutside(true);
            dialogPrice.show();
        } catch (Exception e) {
            exc = e;
        }

        // The exception is captured inside the try and logged afterwards.
        if (exc != null) Global.addError("Acc483", exc);
    }



    /**
     * Unboxes the clicked button's Double tag. For any value other than -1 it sets
     * rows[selectRow].price, then calls refresh and setChangeCard(true). It always dismisses the
     * price dialog unless the cast or assignment throws.
     */
    private class clicker_price implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                double price = (double)v.getTag();
                if (price != -1) {
                    rows[selectRow].price = price;
                    refresh();
                    setChangeCard(true);
                }
                dialogPrice.dismiss();
            } catch (Exception ex) {
                Global.addError("Acc488", ex);
            }
        }
    }

    /**
     * OK first requires a chosen material, then reloads its name, barcode and tax data and copies
     * every dialog field into rows[selectRow]. It then calls reloadTotal, sendCustomer and
     * refresh, in that order, before dismissing. Cancel only dismisses.
     */
    private class row_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {

                if ((int) v.getTag() == 1) {
                    String guid = editMaterials.getGUID();
                    if (guid.equals("00000000-0000-0000-0000-000000000000")) {
                        Global.showMes(R.string.meg_check_material);
                        // Returns with the dialog still open so the user can pick a material.
                        return;
                    }

                    String sql = " select Materials.GUID, Materials." + Global.getFieldName() + " as Name, Materials.Barcode, ";
                    if (priceField.equals("")) sql += " 0 as Price ";
                    else sql += priceField + " as Price ";
                    sql += " , Coalesce(Taxes." + Global.getFieldName() + ", '') as TaxName  , Coalesce(Taxes.Price, 0) as TaxPrice  , Coalesce(Taxes.Type, 0) as TaxType ";
                    sql += " from Materials ";
                    sql += " left join Taxes on Taxes.GUID = Materials.TaxGUID ";
                    sql += " where Materials.GUID = '" + guid + "' ";
                    ArbDbCursor cser = null;
                    try {
                        cser = Global.conSync().rawQuery(sql);
                        cser.moveToFirst();
                        if (!cser.isAfterLast()) {
                            rows[selectRow].matGUID = cser.getGuid("GUID");
                            rows[selectRow].matName = cser.getStr("Name");
                            rows[selectRow].barcode = cser.getStr("Barcode");

                            rows[selectRow].taxName = cser.getStr("TaxName");
                            rows[selectRow].taxPrice = cser.getDouble("TaxPrice");
                            rows[selectRow].taxType = cser.getInt("TaxType");

                            // Runs with the tax data just loaded, before the VAT values from the
                            // dialog are copied into the row.
                            rows[selectRow].checkCalOldVAT(isCalVAT, isReadOnlyVAT);
                        }
                    } finally {
                        if (cser != null)
                            cser.close();
                    }

                    rows[selectRow].qty = editQty.getDouble();
                    rows[selectRow].price = editPrice.getDouble();

                    // The selected unit's barcode replaces the material barcode read above, so the
                    // unit assignment must come after the query.
                    if (posUnity != -1) {
                        rows[selectRow].unityID = unitsAdapter.rows[posUnity].id;
                        rows[selectRow].fact = unitsAdapter.rows[posUnity].fact;
                        rows[selectRow].unityName = unitsAdapter.rows[posUnity].name;
                        rows[selectRow].barcode = unitsAdapter.rows[posUnity].barcode;
                    }


                    rows[selectRow].disc = editDisc.getDouble();
                    rows[selectRow].discCelsius = editDiscCelsius.getDouble();
                    rows[selectRow].extra = editExtra.getDouble();
                    rows[selectRow].extraCelsius = editExtraCelsius.getDouble();

                    rows[selectRow].vat = editVAT.getDouble();
                    rows[selectRow].vatCelsius = editVATCelsius.getDouble();
                    rows[selectRow].bonusQty = editBonusQty.getDouble();

                    ArbDBEditText editNotes = (ArbDBEditText) dialogDetails.findViewById(R.id.editNotes);

                    rows[selectRow].costText = editCost.getStr();
                    rows[selectRow].storeText = editStore.getStr();
                    rows[selectRow].costGUID = editCost.getGUID();
                    rows[selectRow].storeGUID = editStore.getGUID();
                    rows[selectRow].notes = editNotes.getStr();

                    reloadTotal();
                    sendCustomer();
                    refresh();
                    dialogDetails.dismiss();

                } else {
                    dialogDetails.dismiss();
                }

                // Runs after both OK and Cancel, but not after the early return for a missing
                // material.
                if (actDetails != null) actDetails.hideKeyboard();


            } catch (Exception ex) {
                Global.addError("Acc765", ex);
            }

        }
    }


    /**
     * Counts non-deleted rows whose quantity is not zero.
     */
    public int getTotalRows() {
        int count = 0;
        try {
            for (int i = 0; i < rowCount; i++) {
                if (isDeleteDetails(rows[i].guid) != -1) continue;
                if (rows[i].qty != 0) count ++;
            }
        } catch (Exception ex) {
            Global.addError("Acc681", ex);
        }
        return count;
    }


    /**
     * Sums the quantity, in base units, of non-deleted rows sharing the material (compared
     * case-insensitively), unit id and exact price. A fact of 0 counts the quantity as is. For
     * example, qty 2 and qty -3 at fact 12 give 24 - 36 = -12.
     */
    private double getItemsTotalMat(String matGUID, int unity, double price) {
        double total = 0;
        for (int i = 0; i < rowCount; i++) {
            if (isDeleteDetails(rows[i].guid) != -1) continue;
            if (matGUID.toUpperCase().equals(rows[i].matGUID.toUpperCase()) && rows[i].unityID == unity && rows[i].price == price) {
                double qty = rows[i].qty;
                if (rows[i].fact != 0)
                    qty = qty * rows[i].fact;
                total += qty;
            }
        }
        return total;
    }

    /**
     * A negative line passes as long as matching positive lines with the same material, unit and
     * price offset it. The first group whose net is negative shows a message and returns true.
     */
    public boolean checkNegativeItemsPos() {
        try {
            for (int i = 0; i < rowCount; i++) {
                if (isDeleteDetails(rows[i].guid) != -1) continue;
                double qty = getItemsTotalMat(rows[i].matGUID, rows[i].unityID, rows[i].price);
                if (qty<0) {
                    Global.showMes(Global.getLang(R.string.mes_invoice_cannot_saved_negative_qty) + " " + rows[i].matName + ": " + ArbDbFormat.qty(qty));
                    return true;
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc681", ex);
        }
        return false;
    }

    /**
     * Returns true at the first non-deleted row priced exactly 0, after naming it in a message.
     */
    public boolean checkZeroPriceItemsPos() {
        try {
            for (int i = 0; i < rowCount; i++) {
                if (isDeleteDetails(rows[i].guid) != -1) continue;
                if (rows[i].price == 0) {
                    Global.showMes(Global.getLang(R.string.mes_material_cannot_saved_zero_price) + " " + rows[i].matName);
                    return true;
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc681", ex);
        }
        return false;
    }

    /**
     * Computes totals for non-deleted rows and writes each row's derived total, discount, extra,
     * VAT and final total back to it. For example, qty 2 at price 50 gives a total of 100. A 10
     * rate gives disc 10, and an extra amount of 5 with no rate stays 5. A VAT rate is then
     * applied to 100 + 5 - 10 = 95.
     */
    public ArbDbClass.TTotalItems getTotalItems() {
        ArbDbClass.TTotalItems res = new ArbDbClass.TTotalItems();

        double qty = 0 , bonusQty = 0, price = 0, total = 0, vat = 0, vatCelsius = 0, disc = 0 , discCelsius = 0, extra = 0, extraCelsius = 0, totalFinal = 0;
        for (int i = 0; i < rowCount; i++) {
            if (rows[i] == null) continue;
            if (isDeleteDetails(rows[i].guid) != -1) continue;

            qty = rows[i].qty;
            bonusQty = rows[i].bonusQty;
            price = rows[i].price;

            total = qty * price;
            res.totalMats += total;
            rows[i].total = total;

            vat = rows[i].vat;
            vatCelsius = rows[i].vatCelsius;
            disc = rows[i].disc;
            discCelsius = rows[i].discCelsius;
            extra = rows[i].extra;
            extraCelsius = rows[i].extraCelsius;


            // A non-zero rate overrides any stored amount, at rate percent of the line total.
            if (discCelsius != 0) {
                disc = total * discCelsius / 100f;
                rows[i].disc = disc;
            }
            if (extraCelsius != 0) {
                extra = total * extraCelsius / 100f;
                rows[i].extra = extra;
            }

            res.total += total;
            res.total -= disc;
            res.total += extra;

            res.disc += disc;

            res.extra += extra;

            if (vatCelsius != 0) {
                vat = ArbDbGlobal.getCalcVAT(total + extra - disc, vatCelsius);
                rows[i].vat = vat;
            }

            // Row VAT enters res.vat only when the quantity and price are non-zero. The four sign
            // cases add every such non-zero VAT.
            if (vat < 0 && qty > 0 && price != 0) res.vat += vat;
            if (vat > 0 && qty < 0 && price != 0) res.vat += vat;

            if (vat > 0 && qty > 0 && price != 0) res.vat += vat;
            if (vat < 0 && qty < 0 && price != 0) res.vat += vat;

            // VAT opposite in sign to the line total goes into totalMats instead. For example,
            // total 100 with vat -5 lowers totalMats to 95 and leaves the final total at 100 +
            // extra - disc.
            if (vat < 0 && total > 0) res.totalMats += vat;
            else if (vat > 0 && total < 0) res.totalMats += vat;

            // VAT opposite in sign to the line total is left out of the final total
            if (vat < 0 && total > 0) vat = 0;
            else if (vat > 0 && total < 0) vat = 0;

            totalFinal = total + extra - disc + vat;
            rows[i].totalFinal = totalFinal;
            res.totalFinal += totalFinal;

            // Bonus quantity counts toward both quantity totals. Here a fact of 0 makes a row add
            // nothing to qtyFactTotal.
            res.qtyTotal += qty + bonusQty;
            res.qtyFactTotal += (qty + bonusQty) * rows[i].fact;

            res.isEnable = true;

            res.itemsCount += 1;
        }
        return res;
    }

    /**
     * For each non-deleted row with a quantity, it sums Qty on the original bill's lines with the
     * same material, price and unit. It fails at the first row whose quantity is larger. For
     * example, returning 6 against an original 5 shows a message and returns false. Each row is
     * compared on its own, and database errors propagate to the caller after the cursor is closed.
     */
    public boolean checkReturnedBill(String billTable, String billGUID) throws Exception
    {
        for (int i = 0; i < rowCount; i++) {
            if (isDeleteDetails(rows[i].guid) != -1) continue;
            if (rows[i].qty != 0) {
                double price = rows[i].price;
                double qty = rows[i].qty;
                double qtyBill = 0;
                String sql = "select sum(Qty) as Qty"
                        + " from " + billTable
                        + " where ParentGUID = " + Conv.quotedGuid(billGUID)
                        + " and MaterialGUID = " + Conv.quotedGuid(rows[i].matGUID)
                        + " and Price = " + Conv.quotedDouble(price)
                        + " and Unity = " + Conv.quotedInt32(rows[i].unityID);
                ArbDbCursor cser = Global.con().rawQuery(sql);

                try {
                    cser.moveToFirst();
                    if (!cser.isAfterLast()) qtyBill = cser.getDouble("Qty");
                } finally {
                    cser.close();
                }

                if (qty > qtyBill) {
                    Global.showMes(rows[i].matName + "\n" + ArbDbGlobal.activity.getLang(R.string.mes_qty_return_correspond_original_invoice));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Divisor for the prices shown by changeMaterial and changeUnity. Returning 1 here leaves them
     * unchanged, and an override must not return 0.
     */
    public double getCurrencyVal() {
        return 1;
    }


    /**
     * Called after row edits and price picks. These hooks do nothing here.
     */
    public void refresh(){}
    public void reloadTotal(){}
    public void sendCustomer(){}
    public void setChangeCard(boolean isChange){}



    /**
     * Stub BaseAdapter members. They report no items and supply no views.
     */
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
