/*
 * Keeps the item lines of one point-of-sale ticket in memory, shows them in a ListView, and writes
 * them back to the PosItems table. Rows are loaded from the database (fillSQL) or carried over
 * from memory (fillHOLD), and excute then appends new items after them. The cashier's taps, the
 * plus/minus buttons and the calculator entry change the selected row, and each change ends in
 * refresh(), which redraws the list and reloads the totals on the UI thread. The shared state is
 * the rows array with rowCount, selectRow, the deleted-GUID list and numberOrder. numberOrder
 * marks the current order round: rows from earlier rounds that have been printed can no longer be
 * edited. saveDetails, sendDetails and the customer-screen string turn that state back into stored
 * records or text.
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

import com.dalvevex.arbdatabase.ArbDbClass.MaterialItems;
import com.dalvevex.arbdatabase.ArbDbClass.PosPatterns;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbTypeApp.ModeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbstandard.ArbConvert;

/**
 * ListView adapter over the inherited rows array. Each instance is bound to one PosBase screen,
 * and that screen supplies the currency rate, the main store, the layout inflater and the total
 * reload.
 */
public class PosAdapter extends DetailsMaterialAdapter {

    /**
     * Owning screen. It is null-checked in refresh, reloadTotal and the click handlers, and
     * getView falls back to Global.posCustomer's inflater when it is null.
     */
    private PosBase act;
    /**
     * Detail table that every query, insert and delete in this adapter targets.
     */
    private String tableName = "PosItems";
    /**
     * Layout resource that getView inflates for each row. It is set in startSetting, so getView
     * relies on startSetting having run first.
     */
    private int detailsID = 0;
    /**
     * When true, rows are edited by tapping the list item a second time (setListSetting). When
     * false, getView puts separate click handlers on the name, qty, price and other cells instead.
     */
    private boolean isEditRow = false;
    /**
     * Current order round. New rows from excute receive this value, and fillSQL sets it to one
     * above the highest round already saved. A row whose round differs and whose isModify flag is
     * false counts as an older order, which changes its colour and its editability.
     */
    public int numberOrder = 0;
    /**
     * Controls whether the remove/plus/minus controls can appear. startSetting switches this off
     * in Customer mode, and getView then sets them to GONE.
     */
    private boolean isLinearRemoveView = true;
    /**
     * When false, getView hides the per-row total cell. startSetting switches this off in Customer
     * mode.
     */
    private boolean isLinearTotalView = true;
    /**
     * Touch layout flag. The plus/decrease images are only looked up and wired when it is set, and
     * LayoutView leaves the qty, price and total cells' colours untouched in this mode.
     */
    private boolean isTouchPos = false;
    /**
     * Together with isTouchPos, hides all per-row buttons in getView so the list is display-only.
     */
    public boolean isScreenCust = false;
    /**
     * When true, setMinusQty may lower a quantity to exactly zero.
     */
    public boolean isShowGift = true;
    public boolean isAllowCancel = true;
    /**
     * Copied from the pattern in startSetting. The value 1 makes isReturnedSale1 true, and fillSQL
     * then loads negative quantities as positive.
     */
    public int typeMerge = 0;

    /**
     * The list must be stored before setListSetting runs, because that method installs its
     * listener on it. numberOrder starts at 1 until fillSQL derives a value from saved rows.
     */
    public PosAdapter(PosBase act, ListView list) {
        super();
        numberOrder = 1;
        this.list = list;
        this.act = act;
        actDetails = act;
        // Text colour that getView uses for new rows in the current round that fail
        // isCheckBalance.
        colorNegative = Global.act.getResources().getColor(R.color.arb_db_mat_negative);
        try {
            // Setting:
            setListSetting();
        } catch (Exception e) {
            Global.addError("Acc817", e);
        }
    }

    /**
     * True only when the pattern's typeMerge is 1. fillSQL uses this to flip negative saved
     * quantities positive.
     */
    public boolean isReturnedSale1() {

        return typeMerge == 1;

    }


    /**
     * Prepares the adapter for a ticket and then loads it. The sequence is: reset the order round,
     * the selection and the deleted list; copy every visibility and VAT flag from the pattern;
     * call excute with isSql true. That call reads the saved rows of parentGUID and appends mat
     * after them. The flags must be set before excute, because getView reads them as soon as the
     * list redraws.
     */
    public void startSetting(MaterialItems[] mat, String parentGUID, int detailsID, String priceField, boolean isEditRow, PosPatterns pattern, boolean isTouchPos) {
        numberOrder = 1;
        this.isTouchPos = isTouchPos;
        this.isEditRow = isEditRow;
        this.isChangePrice = pattern.isChangePrice;

        try {
            // Setting:
            if (TypeApp.modeApp == ModeApp.Customer) {
                isLinearRemoveView = false;
                isLinearTotalView = false;
            }
            // No row is selected after a reload. The -1 value makes every selected-row editor
            // (setAddQty, setQty, setPrice and the rest) return without doing anything.
            selectRow = -1;

            // Resets the deleted-GUID list, so removals marked on a previous ticket do not carry
            // over.
            clearDeleteDetails();
            this.detailsID = detailsID;

            isFieldUnity = pattern.isFieldUnity;
            isFieldBarcode = pattern.isFieldBarcode;
            isFieldNotes = pattern.isFieldNotes;

            // Controlled display variables in the background for entries.
            isFieldVAT = pattern.isFieldVAT;
            isFieldVATCelsius = pattern.isFieldVATCelsius;
            isFieldBonusQty = pattern.isFieldBonusQty;
            isFieldDisc = pattern.isFieldDisc;
            isFieldDiscCelsius = pattern.isFieldDiscCelsius;
            isFieldExtra = pattern.isFieldExtra;
            isFieldExtraCelsius = pattern.isFieldExtraCelsius;
            isCalVAT = pattern.isCalVAT;
            isReadOnlyVAT = pattern.isReadOnlyVAT;
            isShowGift = pattern.isShowGift;
            isAllowCancel = pattern.isAllowCancel;
            typeMerge = pattern.typeMerge;

            this.priceField = priceField;

            rowColor1 = Global.getRowDefaultColor();
            selectColor = Global.getRowSelectColor();

            // Loads the saved rows and appends mat. The count argument is 0, so only the database
            // rows are loaded and nothing from mat is copied.
            excute(mat, 0, parentGUID, priceField, true);

        } catch (Exception e) {
            Global.addError("Acc796", e);
        }

    }


    /**
     * The first tap on a row only selects it and redraws. A second tap on the same row opens
     * editRow, but only when row editing is on and isEditRow2 allows that row. A tap on another
     * row moves the selection.
     */
    public void setListSetting() {

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                if (selectRow != arg2) {
                    selectRow = arg2;
                    refresh();
                } else {
                    if (isEditRow) {
                        if (isEditRow2(selectRow)) {
                            editRow();
                        }
                    }

                }
            }
        });

    }


    /**
     * Rebuilds rows and appends count items from temp. With a zero parent GUID or high
     * confidentiality, the array is sized to count alone and i stays -1, so temp fills from index
     * 0. Otherwise fillSQL or fillHOLD sizes the array to sqlCount + count and returns the last
     * index they filled. Example: 3 saved rows plus count 2 gives i = 2, so the new items land at
     * indexes 3 and 4 with numbers 4 and 5. If temp is null, the extra slots stay null, which is
     * why several loops skip null rows.
     */
    public void excute(MaterialItems[] temp, int count, String parentGUID, String priceField, boolean isSql) {
        try {
            this.priceField = priceField;

            int i = -1;
            if (parentGUID.equals("00000000-0000-0000-0000-000000000000") || isConfidentialityHigh) {
                rowCount = count;
                rows = new MaterialItems[rowCount];
            } else {
                if (isSql) {
                    i = fillSQL(parentGUID, count);
                } else {
                    i = fillHOLD(count);
                }
            }

            if (temp != null) {
                // The items are not copied, so later edits to rows[i] also change the caller's
                // MaterialItems objects. Each appended row is tagged with the current order round
                // and isNew. The isNew flag drives the balance colour in getView and the
                // quick-save filter in saveDetails.
                for (int j = 0; j < count; j++) {
                    i++;
                    rows[i] = temp[j];
                    rows[i].number = i + 1;
                    rows[i].numberOrder = numberOrder;
                    rows[i].isNew = true;
                }
            }
        } catch (Exception e) {
            Global.addError("Acc040", e);
        }

    }


    /**
     * Loads the saved lines of parentGUID into a fresh rows array with count extra empty slots. It
     * returns the index of the last loaded row, or -1 if none were loaded or the query failed. As
     * a side effect it sets sqlCount, which fillHOLD relies on later, and numberOrder.
     */
    public int fillSQL(String parentGUID, int count) {
        int i = -1;

        // Reset so the loop can take the maximum saved round. After the loop it is raised by one,
        // so new rows start a new round. Example: saved rounds 1 and 2 give numberOrder 3.
        numberOrder = 0;
        try {
            // Reading the saved rows with their materials, stock and taxes:
            String sql = " select it.Number as Number, it.NumberOrder as NumberOrder, Materials.IncQty" +
                    "  , Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) as Warehouse" +
                    "  , it.Printer, it.VAT, it.VATCelsius, it.IndexOffer, it.GUID as GUID, it.MaterialGUID as MaterialGUID, Materials." + Global.getFieldName() + " as MaterialName" +
                    ", it.Price as Price, it.Qty as Qty, it.Notes as Notes" +
                    "  , it.Unity as UnityID" +
                    "  ,case it.Unity" +
                    "    When 1 then Materials.Unit2" +
                    "    When 2 then Materials.Unit3" +
                    "    When 3 then Materials.Unit4" +
                    "    When 4 then Materials.Unit5" +
                    "    else Materials.Unity  end as UnityName" +
                    "  ,case it.Unity" +
                    "    When 1 then Materials.Unit2Fact" +
                    "    When 2 then Materials.Unit3Fact" +
                    "    When 3 then Materials.Unit4Fact" +
                    "    When 4 then Materials.Unit5Fact" +
                    "    else 1  end as Fact" +
                    "  ,case it.Unity" +
                    "    When 1 then Materials.Barcode2" +
                    "    When 2 then Materials.Barcode3" +
                    "    When 3 then Materials.Barcode4" +
                    "    When 4 then Materials.Barcode5" +
                    "    else Materials.Barcode  end as Barcode" +
                    "  , Coalesce(Taxes.GUID, '00000000-0000-0000-0000-000000000000') as TaxGUID" +
                    "  , Coalesce(Taxes." + Global.getFieldName() + ", '') as TaxName" +
                    "  , Coalesce(Taxes.Price, 0) as TaxPrice" +
                    "  , Coalesce(Taxes.Type, 0) as TaxType" +
                    "  , it.Disc, it.DiscCelsius, it.Extra, it.ExtraCelsius, it.BonusQty" +
                    "  , it.VatGUID, Materials.Type as MatType" +
                    "  from " + tableName + " as it" +

                    "  inner join Materials on Materials.GUID = it.MaterialGUID" +
                    "  left join StoresInventory on StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '" + act.getStoreGuidMain() + "')" +
                    "  left join StoresPos on StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '" + act.getStoreGuidMain() + "')" +
                    "  left join Taxes on Taxes.GUID = TaxGUID" +

                    "  where it.ParentGUID = '" + parentGUID + "'" +

                    "  order by it.Number, it.NumberOrder ";


            ArbDbCursor cur = null;

            try {
                // The array is sized for the saved rows plus the count slots that excute fills
                // next.
                cur = Global.con().rawQuery(sql);
                sqlCount = cur.getCountRow();
                rowCount = sqlCount + count;
                rows = new MaterialItems[rowCount];

                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    i++;

                    rows[i] = new MaterialItems();
                    rows[i].number = i + 1;
                    rows[i].numberOrder = cur.getInt("NumberOrder");
                    rows[i].guid = cur.getGuid("GUID");
                    rows[i].matGUID = cur.getGuid("MaterialGUID");
                    rows[i].matName = cur.getStr("MaterialName");

                    double fact = cur.getDouble("Fact");
                    // A zero factor is treated as 1 so the divisions below never divide by zero.
                    if (fact == 0) {
                        fact = 1;
                    }
                    // Quantities are stored in base units and shown in the chosen unit. Example:
                    // stored Qty 24 with Fact 12 gives 2.
                    rows[i].qty = cur.getDouble("Qty") / fact;
                    rows[i].fact = fact;

                    // Amounts are stored in base currency and shown in the ticket currency.
                    // Example: stored 150 with a rate of 1.5 gives 100. The same conversion is
                    // applied to VAT, discount and extra below.
                    rows[i].price = cur.getDouble("Price") / act.getCurrencyVal();

                    rows[i].notes = cur.getStr("Notes");
                    rows[i].printer = cur.getInt("Printer");
                    rows[i].unityID = cur.getInt("UnityID");
                    rows[i].unityName = cur.getStr("UnityName");
                    rows[i].barcode = cur.getStr("Barcode");
                    rows[i].incQty = cur.getDouble("IncQty");

                    if (isReturnedSale1() && (rows[i].qty < 0)) {
                        rows[i].qty *= -1;
                    }

                    rows[i].matType = cur.getInt("MatType");

                    rows[i].vat = cur.getDouble("VAT") / act.getCurrencyVal();
                    rows[i].vatCelsius = cur.getDouble("VATCelsius");
                    rows[i].indexOffer = cur.getInt("IndexOffer");
                    rows[i].warehouse1 = cur.getDouble("Warehouse");

                    rows[i].disc = cur.getDouble("Disc") / act.getCurrencyVal();
                    rows[i].discCelsius = cur.getDouble("DiscCelsius");
                    rows[i].extra = cur.getDouble("Extra") / act.getCurrencyVal();
                    rows[i].extraCelsius = cur.getDouble("ExtraCelsius");
                    rows[i].bonusQty = cur.getDouble("BonusQty") / fact;

                    if (rows[i].numberOrder > numberOrder) {
                        numberOrder = rows[i].numberOrder;
                    }
                    // With modify-after-printing allowed, every loaded row is marked modifiable,
                    // so getView and isEditRow2 treat it like a row of the current round.
                    if (Setting.isAllowModifyAfterPrinting) {
                        rows[i].isModify = true;
                    }

                    if (isCalVAT) {
                        rows[i].taxPrice = cur.getDouble("TaxPrice");
                        rows[i].taxType = cur.getInt("TaxType");

                        double taxPrice = cur.getDouble("TaxPrice");
                        int taxType = cur.getInt("TaxType");

                        // The tax GUID saved on the line wins, and the material's tax is the
                        // fallback when the saved value is the zero GUID.
                        rows[i].taxGUID = cur.getGuid("VatGUID");
                        rows[i].taxName = cur.getStr("TaxName");
                        if (rows[i].taxGUID.equals("00000000-0000-0000-0000-000000000000")) {
                            rows[i].taxGUID = cur.getGuid("TaxGUID");
                        }

                        // Recovers a missing VAT rate. If the line has a VAT amount but no rate,
                        // the material's tax rate is tried: negative for inclusive tax, positive
                        // otherwise. VAT is recomputed on qty*price + extra - disc and compared,
                        // scaled by 100, with the stored amount. If the two do not balance, the
                        // rate is reset to 0. Example: price 10, qty 2, no discount or extra, so
                        // VAT is computed on a base of 20.
                        if ((rows[i].vatCelsius == 0) && (taxPrice != 0) && (rows[i].vat != 0)) {
                            rows[i].vatCelsius = taxPrice;
                            if (taxType == Const.taxIncludeID) {
                                rows[i].vatCelsius *= -1;
                            }
                            double calVat = Global.getCalcVAT((rows[i].price * rows[i].qty) + rows[i].extra - rows[i].disc, rows[i].vatCelsius) * 100;
                            if (!Global.isBalanceZero(calVat - (rows[i].vat * 100))) {
                                rows[i].vatCelsius = 0;
                            }
                        }

                    }

                }
                // Incremented even when nothing was loaded, so an empty ticket gets round 1.
                numberOrder++;
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        } catch (Exception e) {
            Global.addError("Acc971", e);
        }

        return i;
    }


    //Fill adapter from table of Loaded Data:
    public int fillHOLD(int count) {
        int i = -1;

        try {

            // A field-by-field snapshot is taken before rows is replaced, because the new array is
            // allocated over the same field. The isNew and isModify flags are not among the copied
            // fields, so the carried rows come back with the defaults of a new MaterialItems.
            MaterialItems rowHold[] = new MaterialItems[sqlCount];
            for (int j = 0; j < sqlCount; j++) {
                rowHold[j] = new MaterialItems();
                rowHold[j].number = rows[j].number;
                rowHold[j].numberOrder = rows[j].numberOrder;
                rowHold[j].guid = rows[j].guid;
                rowHold[j].matGUID = rows[j].matGUID;
                rowHold[j].matName = rows[j].matName;
                rowHold[j].qty = rows[j].qty;
                rowHold[j].fact = rows[j].fact;
                rowHold[j].price = rows[j].price;
                rowHold[j].notes = rows[j].notes;
                rowHold[j].printer = rows[j].printer;
                rowHold[j].unityID = rows[j].unityID;
                rowHold[j].unityName = rows[j].unityName;
                rowHold[j].barcode = rows[j].barcode;
                rowHold[j].incQty = rows[j].incQty;
                rowHold[j].taxGUID = rows[j].taxGUID;
                rowHold[j].matType = rows[j].matType;
                rowHold[j].taxName = rows[j].taxName;
                rowHold[j].taxPrice = rows[j].taxPrice;
                rowHold[j].taxType = rows[j].taxType;
                rowHold[j].vat = rows[j].vat;
                rowHold[j].vatCelsius = rows[j].vatCelsius;
                rowHold[j].warehouse1 = rows[j].warehouse1;
                rowHold[j].indexOffer = rows[j].indexOffer;

                rowHold[j].disc = rows[j].disc;
                rowHold[j].discCelsius = rows[j].discCelsius;
                rowHold[j].extra = rows[j].extra;
                rowHold[j].extraCelsius = rows[j].extraCelsius;
                rowHold[j].bonusQty = rows[j].bonusQty;

                rowHold[j].isOpenMaterials = rows[j].isOpenMaterials;
                rowHold[j].total = rows[j].total;
                rowHold[j].totalFinal = rows[j].totalFinal;
            }

            // Same sizing rule as fillSQL, so excute can append count items right after the kept
            // rows.
            rowCount = sqlCount + count;
            rows = new MaterialItems[rowCount];

            for (int j = 0; j < sqlCount; j++) {
                i++;

                rows[i] = new MaterialItems();
                rows[i].number = rowHold[j].number;
                rows[i].numberOrder = rowHold[j].numberOrder;
                rows[i].guid = rowHold[j].guid;
                rows[i].matGUID = rowHold[j].matGUID;
                rows[i].matName = rowHold[j].matName;
                rows[i].qty = rowHold[j].qty;
                rows[i].fact = rowHold[j].fact;
                rows[i].price = rowHold[j].price;
                rows[i].notes = rowHold[j].notes;
                rows[i].printer = rowHold[j].printer;
                rows[i].unityID = rowHold[j].unityID;
                rows[i].unityName = rowHold[j].unityName;
                rows[i].barcode = rowHold[j].barcode;
                rows[i].incQty = rowHold[j].incQty;
                rows[i].matType = rowHold[j].matType;
                rows[i].taxGUID = rowHold[j].taxGUID;
                rows[i].taxName = rowHold[j].taxName;
                rows[i].taxPrice = rowHold[j].taxPrice;
                rows[i].taxType = rowHold[j].taxType;
                rows[i].vat = rowHold[j].vat;
                rows[i].vatCelsius = rowHold[j].vatCelsius;
                rows[i].indexOffer = rowHold[j].indexOffer;
                rows[i].warehouse1 = rowHold[j].warehouse1;

                rows[i].disc = rowHold[j].disc;
                rows[i].discCelsius = rowHold[j].discCelsius;
                rows[i].extra = rowHold[j].extra;
                rows[i].extraCelsius = rowHold[j].extraCelsius;
                rows[i].bonusQty = rowHold[j].bonusQty;

                rows[i].isOpenMaterials = rowHold[j].isOpenMaterials;
                rows[i].total = rowHold[j].total;
                rows[i].totalFinal = rowHold[j].totalFinal;
            }

        } catch (Exception e) {
            Global.addError("Acc205", e);
        }

        return i;
    }

    /**
     * Increments the print counter of the first row whose GUID matches. Once the counter is
     * non-zero, getView shows a row from an older round in green with its remove control hidden,
     * and isEditRow2 blocks edits to it.
     */
    public void setPrinter(String rowGUID) {
        try {
            for (int i = 0; i < rowCount; i++) {
                if (rows[i].guid.equals(rowGUID)) {
                    rows[i].printer++;
                    break;
                }
            }
        } catch (Exception e) {
            Global.addError("Acc236", e);
        }

    }


    /**
     * Selects the row with that line GUID, scrolls to it and pushes the ticket to the customer
     * screen. If no row matches, nothing changes.
     */
    public void setSelect(String guid) {
        try {
            for (int i = 0; i < rowCount; i++) {
                if (rows[i].guid.equals(guid)) {
                    selectRow = i;
                    list.setSelection(i);
                    sendCustomer();
                    break;
                }
            }
        } catch (Exception e) {
            Global.addError("Acc258", e);
        }
    }


    /**
     * Selects and scrolls to a row by index without updating the customer screen or redrawing. The
     * index is not checked here.
     */
    public void setSelect(int index) {
        try {

            selectRow = index;
            list.setSelection(index);

        } catch (Exception e) {
            Global.addError("Acc258", e);
        }
    }


    // Save materials in details table:
    public void saveDetails(String parentGUID) throws Exception {
        boolean isSaveOrdersQuickly = false;
        if ((TypeApp.modeApp == ModeApp.Waiter1 || TypeApp.modeApp == ModeApp.Delivery || TypeApp.modeApp == ModeApp.Catalogue) && !Setting.isAllowModifyAfterPrinting && Setting.isSaveOrdersQuickly) {
            isSaveOrdersQuickly = true;
        }

        if (!isSaveOrdersQuickly) {
            deleteDetails(parentGUID);
        }

        String sql = " insert into " + tableName + " " +
                " (Number, NumberOrder, GUID, MaterialGUID, Price, Qty, VAT, VatCelsius, VatGUID" +
                ", IndexOffer, Notes, Printer, Unity" +
                ", Disc, DiscCelsius, Extra, ExtraCelsius, BonusQty" +
                ", TotalFinal" +
                ", ModifiedDate, UserGUID, ParentGUID)" +
                " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

        // One compiled statement is reused for all rows, with every parameter rebound before each
        // executeInsert.
        ArbDbStatement com = Global.con().compileStatement(sql);

        for (int i = 0; i < rowCount; i++) {
            if ((isDeleteDetails(rows[i].guid) == -1) && (rows[i].qty != 0)) {
                if (isSaveOrdersQuickly == false || rows[i].isNew) {
                    com.bindInt(1, rows[i].number);
                    com.bindInt(2, rows[i].numberOrder);
                    com.bindGuid(3, rows[i].guid);
                    com.bindGuid(4, rows[i].matGUID);
                    // The reverse of fillSQL's conversions: money is multiplied by the currency
                    // rate and quantities by the unit factor. Example: qty 2 with factor 12 is
                    // stored as 24.
                    com.bindDouble(5, rows[i].price * act.getCurrencyVal());
                    com.bindDouble(6, rows[i].qty * rows[i].fact);
                    com.bindDouble(7, rows[i].vat * act.getCurrencyVal());
                    com.bindDouble(8, rows[i].vatCelsius);
                    com.bindGuid(9, rows[i].taxGUID);

                    com.bindInt(10, rows[i].indexOffer);
                    com.bindStr(11, rows[i].notes);
                    com.bindInt(12, rows[i].printer);
                    com.bindInt(13, rows[i].unityID);

                    com.bindDouble(14, rows[i].disc * act.getCurrencyVal());
                    com.bindDouble(15, rows[i].discCelsius);
                    com.bindDouble(16, rows[i].extra * act.getCurrencyVal());
                    com.bindDouble(17, rows[i].extraCelsius);
                    com.bindDouble(18, rows[i].bonusQty * rows[i].fact);
                    com.bindDouble(19, rows[i].totalFinal * act.getCurrencyVal());

                    com.bindDateTime(20, Global.getDateTimeNow());
                    com.bindGuid(21, Global.userGUID);
                    com.bindGuid(22, parentGUID);
                    com.executeInsert();

                    // After each insert, the POS stock of the main store is reduced by the base
                    // quantity and the base bonus quantity of the row.
                    double qtyFact = rows[i].qty * rows[i].fact;
                    Global.setMaterialQtyPos(rows[i].matGUID, act.getStoreGuidMain(), qtyFact * -1, -1 * (rows[i].bonusQty * rows[i].fact));
                }
            }
        }
    }


    /**
     * Calls Global.deleteMaterialQty for the ticket's lines first, and only then deletes those
     * lines. Reversing the order would leave that call with no lines to read.
     */
    public void deleteDetails(String parentGUID) throws Exception {
        Global.deleteMaterialQty(tableName, parentGUID, act.getStoreGuidMain(), false, true);

        String sql = "delete from " + tableName + " where ParentGUID = '" + parentGUID + "'";
        Global.con().execSQL(sql);
    }


    /**
     * Appends the current rows to an already stored ticket as a new order round. Row numbers
     * continue after the stored maximum, and all sent rows share the round max + 1. Each row's old
     * record with the same GUID is deleted first, so resending replaces it instead of duplicating
     * it. Open-material rows, removed rows and zero-quantity rows are skipped. The added amount is
     * then added to the Pos header.
     */
    public void sendDetails(String parentGUID) throws Exception {
        String sql;

        // Reading the last row number and order:
        int number = 0, order = 1;
        sql = " select Max(Number) as Number, Max(NumberOrder) as NumberOrder from " + tableName + " where ParentGUID = '" + parentGUID + "' ";
        ArbDbCursor cur = null;
        try {
            cur = Global.con().rawQuery(sql);
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                number = cur.getInt("Number");
                order = cur.getInt("NumberOrder") + 1;
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        String sqlInsert = " insert into " + tableName + " " +
                " (Number, NumberOrder, GUID, MaterialGUID, Price, Qty, VAT, VATCelsius, VatGUID" +
                ", Notes, Printer, Unity" +
                ", Disc, DiscCelsius, Extra, ExtraCelsius, BonusQty" +
                ", ModifiedDate, UserGUID, ParentGUID)" +
                " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

        double totalRow = 0, total = 0;
        for (int i = 0; i < rowCount; i++) {
            if ((isDeleteDetails(rows[i].guid) == -1) && (rows[i].qty != 0)) {
                if (!rows[i].isOpenMaterials) {
                    sql = "delete from " + tableName + " where GUID = '" + rows[i].guid + "'";
                    Global.con().execSQL(sql);

                    ArbDbStatement com = Global.con().compileStatement(sqlInsert);
                    number++;
                    com.bindInt(1, number);
                    com.bindInt(2, order);
                    com.bindGuid(3, rows[i].guid);
                    com.bindGuid(4, rows[i].matGUID);
                    // As in saveDetails, prices and amounts are stored in the base currency.
                    com.bindDouble(5, rows[i].price * act.getCurrencyVal());
                    com.bindDouble(6, rows[i].qty * rows[i].fact);
                    com.bindDouble(7, rows[i].vat * act.getCurrencyVal());
                    com.bindDouble(8, rows[i].vatCelsius);
                    com.bindGuid(9, rows[i].taxGUID);

                    com.bindStr(10, rows[i].notes);
                    com.bindInt(11, rows[i].printer);
                    com.bindInt(12, rows[i].unityID);

                    com.bindDouble(13, rows[i].disc * act.getCurrencyVal());
                    com.bindDouble(14, rows[i].discCelsius);
                    com.bindDouble(15, rows[i].extra * act.getCurrencyVal());
                    com.bindDouble(16, rows[i].extraCelsius);
                    com.bindDouble(17, rows[i].bonusQty * rows[i].fact);

                    com.bindDateTime(18, Global.getDateTimeNow());
                    com.bindGuid(19, Global.userGUID);
                    com.bindGuid(20, parentGUID);
                    com.executeInsert();

                    // The row total is qty*price + extra - disc, and positive VAT is added on top.
                    // Example: qty 2, price 5, extra 1, discount 0.5 and VAT 1.2 give 11.7, which
                    // is multiplied by the currency rate before summing.
                    totalRow = (rows[i].qty * rows[i].price) + rows[i].extra - rows[i].disc;
                    if (rows[i].vat > 0) {
                        totalRow += rows[i].vat;
                    }

                    total += totalRow * act.getCurrencyVal();
                }
            }
        }

        // The header is only increased when it has no payment, discount, extra or tax yet. With
        // any of those set, the update matches no row and the stored totals stay as they were.
        sql = " update Pos set Total = Total + " + Double.toString(total) + " , TotalFinal = TotalFinal + " + Double.toString(total) +
                " , TotalNet = TotalNet + " + Double.toString(total) +
                ", DeviceSave = " + Integer.toString(Global.getDeviceSave()) +
                " where GUID = '" + parentGUID + "' and Payment = 0 and Disc = 0 and Extra = 0 and Tax = 0 ";
        Global.con().execSQL(sql);
    }


    /**
     * Pushes the ticket to the secondary screen, but only for the two secondary-screen settings.
     * An empty ticket string is not sent. The selected row index is sent along so the other screen
     * can highlight the same line.
     */
    @Override
    public void sendCustomer() {
        try {
            if ((Setting.indexCustScreen == Const.secondaryScreen1) || (Setting.indexCustScreen == Const.secondaryScreenFull)) {
                String temp = getCustomerScreen();
                if (temp.equals("")) {
                    return;
                }
                Global.act.sendCustomer1(selectRow, temp);
            }
        } catch (Exception e) {
            Global.addError("Acc214", e);
        }
    }


    /**
     * Serialises the visible rows as "number,matGUID,qty,price,unit,notes,;" per row, skipping
     * null and removed rows. Example: "1,<guid>,2.0,5.0,pcs,,;". setCustomerScreen parses this
     * exact layout. On an error the whole text is discarded and an empty string is returned.
     */
    public String getCustomerScreen() {
        String text = "";

        try {
            for (int i = 0; i < rowCount; i++) {
                if (rows[i] != null) {
                    if (isDeleteDetails(rows[i].guid) == -1) {
                        text += Integer.toString(rows[i].number) + ",";
                        text += rows[i].matGUID + ",";
                        text += Double.toString(rows[i].qty) + ",";
                        text += Double.toString(rows[i].price) + ",";
                        text += rows[i].unityName + ",";
                        text += rows[i].notes + ",";
                        text += ";";
                    }
                }
            }
        } catch (Exception e) {
            Global.addError("Acc267", e);
            text = "";
        }
        return text;
    }


    /**
     * Rebuilds rows on the receiving screen from the string made by getCustomerScreen, and returns
     * the material GUID of the selected row. A selection of -1 is treated as row 0. Each parsed
     * row gets a new line GUID and uses its number as its order round. The material name is looked
     * up again from Materials. On any parse error the zero GUID is returned.
     */
    public String setCustomerScreen(int select, String temp) {

        try {
            selectRow = select;

            // Calculate number of lines:
            rowCount = 0;
            String temp2 = temp;
            // Counts rows by counting separators. Because the check is indexOf > 0, counting stops
            // at a separator found at position 0. The parse loop below uses the same test, so it
            // fills exactly as many slots as this loop counted.
            while (temp2.indexOf(";") > 0) {
                temp2 = temp2.substring(temp2.indexOf(";") + 1, temp2.length());
                rowCount++;
            }
            rows = new MaterialItems[rowCount];

            int i = -1, index = 0, number = 0;
            String row;
            double qty = 0, price = 0;
            String matGUID = "00000000-0000-0000-0000-000000000000", unitName = "", notes = "";
            String varGuid = "00000000-0000-0000-0000-000000000000";

            String rest = temp;
            while (rest.indexOf(";") > 0) {
                index = rest.indexOf(";");
                row = rest.substring(0, index);
                row = row.trim();
                rest = rest.substring(index + 1, rest.length());

                // Each field is cut at the next comma. Notes end at the comma that the serialiser
                // writes before ";".
                index = row.indexOf(",");
                number = ArbConvert.StrToInt(row.substring(0, index).trim());
                temp = row.substring(index + 1, row.length());

                index = temp.indexOf(",");
                matGUID = temp.substring(0, index).trim();
                temp = temp.substring(index + 1, temp.length());

                index = temp.indexOf(",");
                qty = ArbConvert.StrToDouble(temp.substring(0, index).trim());
                temp = temp.substring(index + 1, temp.length());

                index = temp.indexOf(",");
                price = ArbConvert.StrToDouble(temp.substring(0, index).trim());
                temp = temp.substring(index + 1, temp.length());

                index = temp.indexOf(",");
                unitName = temp.substring(0, index).trim();
                temp = temp.substring(index + 1, temp.length());

                index = temp.indexOf(",");
                notes = temp.substring(0, index).trim();

                i++;
                rows[i] = new MaterialItems();
                rows[i].guid = Global.newGuid();
                rows[i].number = number;
                rows[i].numberOrder = number;
                rows[i].matGUID = matGUID;
                rows[i].matName = Global.conSync().getValueStr("Materials", Global.getFieldName(), "GUID = '" + matGUID.replace("'", "''") + "'", "");
                rows[i].qty = qty;
                rows[i].price = price;
                rows[i].unityName = unitName;
                rows[i].notes = notes;

                if (select == -1) {
                    select = 0;
                }
                if (select == i) {
                    varGuid = matGUID;
                }
            }

            return varGuid;

        } catch (Exception e) {

            Global.addError("Acc561", e);
            return "00000000-0000-0000-0000-000000000000";


        }
    }


    /**
     * Number of slots in rows, including removed rows and any empty slots.
     */
    public int getCountRow() {
        return rowCount;
    }


    /**
     * Sums quantities in base units (qty * factor), skipping removed and null rows. Example: 2
     * boxes of 12 plus 3 units of factor 1 gives 27.
     */
    public double getTotalQty() {
        double total = 0;

        try {
            for (int i = 0; i < rowCount; i++) {
                if (rows[i] != null) {
                    if (isDeleteDetails(rows[i].guid) == -1) {
                        total += (rows[i].qty * rows[i].fact);

                    }
                }
            }
        } catch (Exception e) {
            Global.addError("Acc721", e);
        }
        return total;
    }


    /**
     * Same as getTotalQty but in each row's own unit, so 2 boxes plus 3 units gives 5.
     */
    public double getTotalQtyUnity() {
        double total = 0;

        try {
            for (int i = 0; i < rowCount; i++) {
                if (rows[i] != null) {
                    if (isDeleteDetails(rows[i].guid) == -1) {
                        total += rows[i].qty;
                    }
                }
            }
        } catch (Exception e) {
            Global.addError("Acc721", e);
        }

        return total;
    }


    /**
     * Sums base quantities of removed-free rows that are not already offer rows (indexOffer 0).
     * With a non-zero group, a row only counts if its material is in that group or a direct child
     * group, and is not listed in the offer's exclusion table.
     */
    public double getTotalOffersQty(String groupGUID, String offersGUID) {
        double total = 0;

        try {
            boolean isQty;
            for (int i = 0; i < rowCount; i++) {
                if (isDeleteDetails(rows[i].guid) == -1) {
                    if (rows[i].indexOffer == 0) {
                        isQty = true;

                        if (!groupGUID.equals("00000000-0000-0000-0000-000000000000")) { // Group materials
                            String sql =
                                    "select OffersFormWithout.MaterialGUID" +
                                            " from OffersFormWithout" +
                                            " where OffersFormWithout.ParentGUID = '" + offersGUID + "'";

                            String cmd =
                                    "GUID not in (" + sql + ")" +
                                            " and GUID = '" + rows[i].matGUID + "'" +
                                            " and (GroupGUID = '" + groupGUID + "' or GroupGUID in (select GUID from Groups where ParentGUID = '" + groupGUID + "'))";

                            if (Global.conSync().getCount("Materials", cmd) == 0) {
                                isQty = false;
                            }
                        }
                        if (isQty) {

                            total += (rows[i].qty * rows[i].fact);

                        }
                    }
                }
            }
        } catch (Exception e) {
            Global.addError("Acc730", e);
        }

        return total;
    }

    // Gift order.
    public void setGiftQty() {
        if ((selectRow == -1)) {
            return;
        }

        try {
            if (isEditRow2(selectRow)) {
                rows[selectRow].price = 0;
                sendCustomer();
                refresh();
                setChangeCard(true);
            }
        } catch (Exception e) {
            Global.addError("Acc722", e);
        }

    }


    /**
     * Forwards the changed flag to the owning screen. It does nothing on the customer screen,
     * where act is null.
     */
    @Override
    public void setChangeCard(boolean isChange) {
        if (act != null) {
            act.setChangeCard(isChange);
        }
    }

    // Add quantity according to the Materials setting (if contains):
    private double getNumberAddQty() {
        if (selectRow == -1) {
            return 1;
        }

        try {
            if (rows[selectRow].incQty != 0) {
                return rows[selectRow].incQty;
            } else if (Setting.numberAddQty != 0) {
                return Setting.numberAddQty;
            }
        } catch (Exception e) {
            Global.addError("Acc732", e);
        }

        return 1;
    }


    /**
     * Raises the selected row's quantity by one step and recalculates its VAT. It then updates the
     * customer screen, redraws and marks the ticket changed. Offers are re-evaluated only when the
     * row is not itself an offer row.
     */
    public void setAddQty() {

        if ((selectRow == -1)) {
            return;
        }
        try {
            if (isEditRow2(selectRow)) {
                rows[selectRow].qty = rows[selectRow].qty + getNumberAddQty();

                rows[selectRow].checkCalOldVAT(isCalVAT, isReadOnlyVAT);
                sendCustomer();
                refresh();
                setChangeCard(true);

                if (rows[selectRow].indexOffer == 0) {
                    act.setOffersMaterials();
                }
            }
        } catch (Exception e) {
            Global.addError("Acc732", e);
        }

    }


    /**
     * Sets the quantity directly, with no edit check, VAT recalculation or redraw. The caller is
     * expected to refresh afterwards.
     */
    public void setQtyOffer(double qty) {
        if (selectRow == -1) {
            return;
        }
        try {
            rows[selectRow].qty = qty;
        } catch (Exception e) {
            Global.addError("Acc723", e);
        }
    }


    /**
     * Lowers the selected quantity by one step. A row at exactly 1 is left alone unless negative
     * stock is allowed. The new value is only stored if it is above 0, or exactly 0 when gifts are
     * shown. Example: qty 3 with step 1 gives 2. Qty 1 with negative stock allowed gives 0, which
     * is kept only when isShowGift is set.
     */
    public void setMinusQty() {
        if (selectRow == -1) {
            return;
        }
        try {
            if (isEditRow2(selectRow)) {
                if ((rows[selectRow].qty == 1) && !Setting.isAllowNegativeStocks) {
                    return;
                } else {
                    double temp = rows[selectRow].qty - getNumberAddQty();
                    if (isShowGift && temp == 0) {
                        rows[selectRow].qty = temp;
                    } else if (temp > 0) {
                        rows[selectRow].qty = temp;
                    }

                    rows[selectRow].checkCalOldVAT(isCalVAT, isReadOnlyVAT);

                    sendCustomer();
                    refresh();

                    if (rows[selectRow].indexOffer == 0) {
                        act.setOffersMaterials();
                    }

                    // A negative quantity with no notes prompts the screen for a cancellation note
                    // for that material.
                    if (rows[selectRow].qty < 0 && rows[selectRow].notes.equals("")) {
                        act.showNotesCancel(rows[selectRow].matGUID);
                    }
                }
            }
        } catch (Exception e) {
            Global.addError("Acc731", e);
        }
    }


    // Add the notes of the command:
    public void setNotes(String temp) {
        if (selectRow == -1) {
            return;
        }
        try {
            if (temp.equals("")) {
                return;
            }
            if (isEditRow2(selectRow)) {
                if (rows[selectRow].notes.equals("")) {
                    rows[selectRow].notes = temp;
                } else {
                    rows[selectRow].notes += " / " + temp;
                }
                sendCustomer();
                refresh();
            }
        } catch (Exception e) {
            Global.addError("Acc724", e);
        }
    }


    // Add the notes of the command with full Replace Field Notes:
    public void setNotesFull(String temp) {
        if (selectRow == -1) {
            return;
        }
        try {
            if (temp.equals("")) {
                return;
            }
            if (isEditRow2(selectRow)) {
                rows[selectRow].notes = temp;
                sendCustomer();
                refresh();
            }
        } catch (Exception e) {
            Global.addError("Acc724", e);
        }
    }

    // Returns the material guid of the selected row:
    public String getSelectGUID() {
        if (selectRow == -1) {
            return "00000000-0000-0000-0000-000000000000";
        }

        try {
            return rows[selectRow].matGUID;
        } catch (Exception e) {
            Global.addError("Acc725", e);
            return "00000000-0000-0000-0000-000000000000";
        }
    }


    /**
     * Adds the amount to the selected row's unit price. A negative amount lowers it. Zero is
     * ignored before any work is done.
     */
    public void addPrice(double price) {
        if ((selectRow == -1)) {
            return;
        }

        if (price == 0) {
            return;
        }

        try {
            if (isEditRow2(selectRow)) {
                rows[selectRow].price += price;
                rows[selectRow].checkCalOldVAT(isCalVAT, isReadOnlyVAT);
                sendCustomer();
                refresh();
            }
        } catch (Exception e) {
            Global.addError("Acc726", e);
        }
    }


    /**
     * Derives the quantity from a wanted line total. Example: a total of 50 at price 12.5 gives
     * qty 4. With price 0 the quantity is left unchanged, but the list is still redrawn.
     */
    public void setTotal(double total) {
        if ((selectRow == -1)) {
            return;
        }

        try {
            if (isEditRow2(selectRow)) {
                if (rows[selectRow].price != 0) {
                    double qty = total / rows[selectRow].price;
                    rows[selectRow].qty = qty;
                    rows[selectRow].checkCalOldVAT(isCalVAT, isReadOnlyVAT);
                }
                refresh();
            }
        } catch (Exception e) {
            Global.addError("Acc727", e);
        }
    }


    /**
     * Sets the selected row's quantity and recalculates its VAT. Unlike setAddQty, it does not
     * update the customer screen or re-run offers.
     */
    public void setQty(double qty) {

        if ((selectRow == -1)) {
            return;
        }

        try {
            if (isEditRow2(selectRow)) {
                rows[selectRow].qty = qty;
                rows[selectRow].checkCalOldVAT(isCalVAT, isReadOnlyVAT);
                refresh();
            }
        } catch (Exception e) {
            Global.addError("Acc728", e);
        }
    }


    public void setPrice(double price) {

        if ((selectRow == -1)) {
            return;
        }

        try {
            if (isEditRow2(selectRow)) {
                rows[selectRow].price = price;
                rows[selectRow].checkCalOldVAT(isCalVAT, isReadOnlyVAT);
                refresh();
            }
        } catch (Exception e) {
            Global.addError("Acc729", e);
        }
    }


    /**
     * The list shows every slot, including removed rows (drawn red) and empty ones.
     */
    @Override
    public int getCount() {
        return rowCount;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public Object getItem(int position) {
        return position;
    }


    /**
     * Uses the view-holder pattern: a new row view is inflated and its children looked up once,
     * then stored in the tag for reuse. The field-level GONE flags are only applied on inflation,
     * so they must not change while views are recycled. Each call then fills the texts and sets
     * listeners, colours and visibility from the row's current state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            LayoutInflater inflater;
            if (act != null) {
                inflater = act.getLayoutInflater();
            } else {
                inflater = Global.posCustomer.getLayoutInflater();
            }

            LayoutView layout;
            if (convertView == null) {

                layout = new LayoutView();
                convertView = inflater.inflate(detailsID, null);

                layout.textNumber = (TextView) convertView.findViewById(R.id.textNumberAdapter);
                Global.setSizeTextView(layout.textNumber);

                layout.textName = (TextView) convertView.findViewById(R.id.textNameAdapter);
                Global.setSizeTextView(layout.textName);

                layout.textQty = (TextView) convertView.findViewById(R.id.textQtyAdapter);
                Global.setSizeTextView(layout.textQty);

                layout.textPrice = (TextView) convertView.findViewById(R.id.textPriceAdapter);
                Global.setSizeTextView(layout.textPrice);

                layout.textUnity = (TextView) convertView.findViewById(R.id.textUnityAdapter);
                Global.setSizeTextView(layout.textUnity);

                layout.textBarcode = (TextView) convertView.findViewById(R.id.textBarcodeAdapter);
                Global.setSizeTextView(layout.textBarcode);

                layout.textTotal = (TextView) convertView.findViewById(R.id.textTotalAdapter);
                Global.setSizeTextView(layout.textTotal);

                layout.textNotes = (TextView) convertView.findViewById(R.id.textNotesAdapter);
                Global.setSizeTextView(layout.textNotes);


                layout.textVAT = (TextView) convertView.findViewById(R.id.textVATAdapter);
                Global.setSizeTextView(layout.textVAT);
                layout.textVATCelsius = (TextView) convertView.findViewById(R.id.textVATCelsiusAdapter);
                Global.setSizeTextView(layout.textVATCelsius);
                layout.textDisc = (TextView) convertView.findViewById(R.id.textDiscAdapter);
                Global.setSizeTextView(layout.textDisc);
                layout.textDiscCelsius = (TextView) convertView.findViewById(R.id.textDiscCelsiusAdapter);
                Global.setSizeTextView(layout.textDiscCelsius);
                layout.textExtra = (TextView) convertView.findViewById(R.id.textExtraAdapter);
                Global.setSizeTextView(layout.textExtra);
                layout.textExtraCelsius = (TextView) convertView.findViewById(R.id.textExtraCelsiusAdapter);
                Global.setSizeTextView(layout.textExtraCelsius);
                layout.textBonusQty = (TextView) convertView.findViewById(R.id.textBonusQtyAdapter);
                Global.setSizeTextView(layout.textBonusQty);


                layout.imageRemove = (ImageView) convertView.findViewById(R.id.imageRemoveAdapter);

                // The plus/decrease images are only looked up in touch mode, so everything that
                // uses them below is guarded by isTouchPos.
                if (isTouchPos) {
                    layout.imageDecreased = (ImageView) convertView.findViewById(R.id.imageDecreasedAdapter);
                    layout.imagePlus = (ImageView) convertView.findViewById(R.id.imagePlusAdapter);
                }


                layout.layoutName = (LinearLayout) convertView.findViewById(R.id.layoutNameAdapter);
                layout.layoutQty = (LinearLayout) convertView.findViewById(R.id.layoutQtyAdapter);
                layout.layoutPrice = (LinearLayout) convertView.findViewById(R.id.layoutPriceAdapter);
                layout.layoutTotal = (LinearLayout) convertView.findViewById(R.id.layoutTotalAdapter);
                layout.layoutUnity = (LinearLayout) convertView.findViewById(R.id.layoutUnityAdapter);
                layout.layoutBarcode = (LinearLayout) convertView.findViewById(R.id.layoutBarcodeAdapter);
                layout.layoutNotes = (LinearLayout) convertView.findViewById(R.id.layoutNotesAdapter);

                layout.layoutVAT = (LinearLayout) convertView.findViewById(R.id.layoutVATAdapter);
                layout.layoutVATCelsius = (LinearLayout) convertView.findViewById(R.id.layoutVATCelsiusAdapter);
                layout.layoutDisc = (LinearLayout) convertView.findViewById(R.id.layoutDiscAdapter);
                layout.layoutDiscCelsius = (LinearLayout) convertView.findViewById(R.id.layoutDiscCelsiusAdapter);
                layout.layoutExtra = (LinearLayout) convertView.findViewById(R.id.layoutExtraAdapter);
                layout.layoutExtraCelsius = (LinearLayout) convertView.findViewById(R.id.layoutExtraCelsiusAdapter);
                layout.layoutBonusQty = (LinearLayout) convertView.findViewById(R.id.layoutBonusQtyAdapter);


                if (!isFieldUnity) {
                    convertView.findViewById(R.id.layoutUnityAdapter).setVisibility(View.GONE);
                }
                if (!isFieldBarcode) {
                    convertView.findViewById(R.id.layoutBarcodeAdapter).setVisibility(View.GONE);
                }
                if (!isFieldNotes) {
                    convertView.findViewById(R.id.layoutNotesAdapter).setVisibility(View.GONE);
                }

                if (!isFieldVAT) {
                    convertView.findViewById(R.id.layoutVATAdapter).setVisibility(View.GONE);
                }
                if (!isFieldVATCelsius) {
                    convertView.findViewById(R.id.layoutVATCelsiusAdapter).setVisibility(View.GONE);
                }
                if (!isFieldDisc) {
                    convertView.findViewById(R.id.layoutDiscAdapter).setVisibility(View.GONE);
                }
                if (!isFieldDiscCelsius) {
                    convertView.findViewById(R.id.layoutDiscCelsiusAdapter).setVisibility(View.GONE);
                }
                if (!isFieldExtra) {
                    convertView.findViewById(R.id.layoutExtraAdapter).setVisibility(View.GONE);
                }
                if (!isFieldExtraCelsius) {
                    convertView.findViewById(R.id.layoutExtraCelsiusAdapter).setVisibility(View.GONE);
                }

                if (!isFieldBonusQty) {
                    convertView.findViewById(R.id.layoutBonusQtyAdapter).setVisibility(View.GONE);
                }


                layout.linearRemove = (LinearLayout) convertView.findViewById(R.id.linearRemoveAdapter);
                layout.imageRemove.setVisibility(View.VISIBLE);

                convertView.setTag(layout);
            } else {
                layout = (LayoutView) convertView.getTag();
            }

            if (rows[position] != null) {
                // Fill Adapter:
                layout.textNumber.setText(Integer.toString(rows[position].number));
                layout.textName.setText(rows[position].matName);
                layout.textQty.setText(ArbDbFormat.qty(rows[position].qty));
                layout.textPrice.setText(ArbDbFormat.price(rows[position].price));
                layout.textTotal.setText(ArbDbFormat.price(rows[position].price * rows[position].qty));
                layout.textUnity.setText(rows[position].unityName);
                layout.textBarcode.setText(rows[position].barcode);
                layout.textNotes.setText(rows[position].notes);

                layout.textVAT.setText(ArbDbFormat.price(rows[position].vat));
                layout.textVATCelsius.setText(ArbDbFormat.price(rows[position].vatCelsius));
                layout.textDisc.setText(ArbDbFormat.price(rows[position].disc));
                layout.textDiscCelsius.setText(ArbDbFormat.price(rows[position].discCelsius));
                layout.textExtra.setText(ArbDbFormat.price(rows[position].extra));
                layout.textExtraCelsius.setText(ArbDbFormat.price(rows[position].extraCelsius));
                layout.textBonusQty.setText(ArbDbFormat.price(rows[position].bonusQty));


                // Settings:
                layout.linearRemove.setTag(position);
                // Listeners find their row through the tag, which is rewritten on every bind
                // because the view may be reused for another position.
                layout.imageRemove.setTag(position);
                layout.imageRemove.setOnClickListener(new remove_click());
                layout.linearRemove.setOnClickListener(new remove_click());

                if (isTouchPos) {
                    layout.imagePlus.setTag(position);
                    layout.imageDecreased.setTag(position);
                    layout.imagePlus.setOnClickListener(new plus_click());
                    layout.imageDecreased.setOnClickListener(new decreased_click());
                }

                // Per-cell click handlers are only installed when row editing goes through the
                // list item click. Name, total, barcode and notes open the row editor. Qty and
                // price take the calculator value. Unit opens the unit change when that field is
                // shown.
                if (!isEditRow) {
                    layout.layoutName.setTag(position);
                    layout.layoutName.setOnClickListener(new edit_click());
                    layout.layoutQty.setTag(position);
                    layout.layoutQty.setOnClickListener(new qty_click());
                    layout.layoutPrice.setTag(position);
                    layout.layoutPrice.setOnClickListener(new price_click());
                    layout.layoutTotal.setTag(position);
                    layout.layoutTotal.setOnClickListener(new edit_click());
                    layout.layoutUnity.setTag(position);
                    if (isFieldUnity) {
                        layout.layoutUnity.setOnClickListener(new unity_click());
                    } else {
                        layout.layoutUnity.setOnClickListener(new edit_click());
                    }
                    layout.layoutBarcode.setTag(position);
                    layout.layoutBarcode.setOnClickListener(new edit_click());
                    layout.layoutNotes.setTag(position);
                    layout.layoutNotes.setOnClickListener(new edit_click());
                }
                if (!isLinearTotalView) {
                    layout.layoutTotal.setVisibility(View.GONE);
                }

                // Text color:
                if ((rows[position].numberOrder != numberOrder) && !rows[position].isModify) {
                    // Text color:
                    if (rows[position].printer == 0) {
                        layout.setTextColor(Color.BLUE);
                        if (isLinearRemoveView) {
                            layout.setEdit(View.VISIBLE);
                        } else {
                            layout.setEdit(View.GONE);
                        }
                    } else {
                        layout.setTextColor(Color.rgb(0, 150, 64));
                        if (isLinearRemoveView) {
                            layout.setEdit(View.INVISIBLE);
                        } else {
                            layout.setEdit(View.GONE);
                        }
                    }
                } else {
                    if ((rows[position].isNew) && !rows[position].isCheckBalance()) {
                        layout.setTextColor(colorNegative);
                    } else {
                        layout.setTextColor(Color.BLACK);
                    }
                    if (isLinearRemoveView) {
                        layout.setEdit(View.VISIBLE);
                    } else {
                        layout.setEdit(View.GONE);
                    }
                }

                // Color for open materials:
                if (rows[position].isOpenMaterials) {
                    layout.setTextColor(Color.RED);
                }


                // In touch mode each optional cell is also hidden per row when its value is zero
                // or empty, as well as when its field is switched off.
                if (isTouchPos) {
                    if (rows[position].notes.equals("")) {
                        layout.layoutNotes.setVisibility(View.GONE);
                    } else {
                        layout.layoutNotes.setVisibility(View.VISIBLE);
                    }
                    if (rows[position].unityName.equals("") || !isFieldUnity) {
                        layout.layoutUnity.setVisibility(View.GONE);
                    } else {
                        layout.layoutUnity.setVisibility(View.VISIBLE);
                    }

                    if ((rows[position].vat == 0) || !isFieldVAT) {
                        layout.layoutVAT.setVisibility(View.GONE);
                    } else {
                        layout.layoutVAT.setVisibility(View.VISIBLE);
                    }
                    if ((rows[position].vatCelsius == 0) || !isFieldVATCelsius) {
                        layout.layoutVATCelsius.setVisibility(View.GONE);
                    } else {
                        layout.layoutVATCelsius.setVisibility(View.VISIBLE);
                    }
                    if ((rows[position].disc == 0) || !isFieldDisc) {
                        layout.layoutDisc.setVisibility(View.GONE);
                    } else {
                        layout.layoutDisc.setVisibility(View.VISIBLE);
                    }
                    if ((rows[position].discCelsius == 0) || !isFieldDiscCelsius) {
                        layout.layoutDiscCelsius.setVisibility(View.GONE);
                    } else {
                        layout.layoutDiscCelsius.setVisibility(View.VISIBLE);
                    }
                    if ((rows[position].extra == 0) || !isFieldExtra) {
                        layout.layoutExtra.setVisibility(View.GONE);
                    } else {
                        layout.layoutExtra.setVisibility(View.VISIBLE);
                    }
                    if ((rows[position].extraCelsius == 0) || !isFieldExtraCelsius) {
                        layout.layoutExtraCelsius.setVisibility(View.GONE);
                    } else {
                        layout.layoutExtraCelsius.setVisibility(View.VISIBLE);
                    }
                    if ((rows[position].bonusQty == 0) || !isFieldBonusQty) {
                        layout.layoutBonusQty.setVisibility(View.GONE);
                    } else {
                        layout.layoutBonusQty.setVisibility(View.VISIBLE);
                    }
                }

                if (isTouchPos && isScreenCust) {
                    layout.imagePlus.setVisibility(View.GONE);
                    layout.imageDecreased.setVisibility(View.GONE);
                    layout.imageRemove.setVisibility(View.GONE);
                }
            }

            // Background color:
            if (isDeleteDetails(rows[position].guid) != -1) {
                layout.setBackgroundColor(Color.RED);
            } else {
                if (selectRow == position) {
                    layout.setBackgroundColor(selectColor);
                } else if (position % 2 == 0) {
                    layout.setBackgroundColor(rowColor2);
                } else {
                    layout.setBackgroundColor(rowColor1);
                }
            }

        } catch (Exception e) {
            Global.addError("Acc972", e);
        }

        return convertView;
    }


    /**
     * A row is editable unless it is printed and belongs to an older order round without the
     * isModify flag. Modify-after-printing makes every row editable. An error, such as a bad
     * index, counts as not editable.
     */
    private boolean isEditRow2(int position) {
        try {
            if (Setting.isAllowModifyAfterPrinting) {
                return true;
            } else {
                if ((rows[position].numberOrder != numberOrder) && !rows[position].isModify) {
                    if (rows[position].printer != 0) {
                        return false;
                    }
                }
                return true;
            }

        } catch (Exception e) {
            Global.addError("Acc973", e);
        }

        return false;
    }


    public void reloadTotal() {
        if (act != null) {
            act.reloadTotal();
        }
    }


    /**
     * Redrawing and total reload are posted to the UI thread, so this can be called from any
     * thread. On the customer screen, where act is null, nothing happens.
     */
    public void refresh() {
        try {
            if (act == null) {
                return;
            }
            act.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        notifyDataSetChanged2();
                        act.reloadTotal();
                    } catch (Exception e) {
                        Global.addError("Acc345", e);
                    }
                }
            });
        } catch (Exception e) {
            Global.addError("Acc218", e);
        }
    }


    public void notifyDataSetChanged2() {
        super.notifyDataSetChanged();
    }


    // Click for edit row:
    private class edit_click implements View.OnClickListener {
        public void onClick(View v) {
            clickEdit(v);
        }
    }


    /**
     * First tap selects the row, and a second tap on the already selected row opens the editor and
     * marks the ticket changed. Empty slots and rows with an empty or zero GUID are ignored.
     */
    public void clickEdit(View v) {
        try {
            int position = (Integer) v.getTag();

            if ((position < 0) || (rows[position] == null) || (rows[position].guid.equals("")) || (rows[position].guid.equals("00000000-0000-0000-0000-000000000000"))) {
                return;
            }

            if (selectRow != position) {
                selectRow = position;
                refresh();
            } else {
                editRow();
                setChangeCard(true);
            }
        } catch (Exception e) {
            Global.addError("Acc069", e);
        }
    }


    // click for edit qty
    private class qty_click implements View.OnClickListener {
        /**
         * A non-zero number typed on the screen's calculator becomes the row's quantity directly.
         * With nothing typed, the tap acts like a normal select/edit tap.
         */
        public void onClick(View v) {

            try {
                if (act == null) {
                    return;
                }

                double qty = act.getNumberCal();
                if (qty != 0) {
                    int position = (Integer) v.getTag();
                    if ((position >= 0) && (rows[position] != null) && !rows[position].guid.equals("") && !rows[position].guid.equals("00000000-0000-0000-0000-000000000000")) {
                        rows[position].qty = qty;
                        rows[position].checkCalOldVAT(isCalVAT, isReadOnlyVAT);
                        refresh();
                    }
                } else {

                    clickEdit(v);
                }
                setChangeCard(true);

            } catch (Exception e) {
                Global.addError("Acc069", e);
            }
        }

    }


    // Click for edit price:
    private class price_click implements View.OnClickListener {
        /**
         * Selects the row, then uses the typed number as the new price, or opens the price dialog
         * when nothing is typed.
         */
        public void onClick(View v) {
            try {
                if (act == null) {
                    return;
                }

                int position = (Integer) v.getTag();
                if ((position < 0) || (rows[position] == null) || (rows[position].guid.equals("")) || (rows[position].guid.equals("00000000-0000-0000-0000-000000000000"))) {
                    return;
                }
                selectRow = position;

                double num = act.getNumberCal();
                if (num != 0) {
                    rows[position].price = num;
                    rows[position].checkCalOldVAT(isCalVAT, isReadOnlyVAT);
                    refresh();
                } else {
                    showDialogPrice(act, rows[position]);
                }
                setChangeCard(true);
            } catch (Exception e) {
                Global.addError("Acc219", e);
            }

        }
    }


    // Click for edit unity:
    private class unity_click implements View.OnClickListener {
        /**
         * If the screen handles the unit change it returns true and nothing more happens.
         * Otherwise the tap falls back to select/edit.
         */
        public void onClick(View v) {

            try {
                if (act == null) {
                    return;
                }

                int position = (Integer) v.getTag();
                if ((position < 0) || (rows[position] == null) || (rows[position].guid.equals("")) || (rows[position].guid.equals("00000000-0000-0000-0000-000000000000"))) {
                    return;
                }
                selectRow = position;

                if (act.changeUnity(rows[position].matGUID, selectRow)) {
                    return;
                }
                clickEdit(v);

            } catch (Exception e) {
                Global.addError("Acc219", e);
            }
        }
    }


    // Delete row:
    private class remove_click implements View.OnClickListener {
        /**
         * Toggles the row in the deleted list: the first tap marks it removed and a second tap
         * restores it. Rows blocked by isEditRow2 cannot be toggled.
         */
        public void onClick(View v) {

            try {
                int position = (Integer) v.getTag();
                if (isEditRow2(position)) {
                    selectRow = position;

                    if ((position < 0) || (rows[position] == null) || (rows[position].guid.equals("")) || (rows[position].guid.equals("00000000-0000-0000-0000-000000000000"))) {
                        return;
                    }

                    addDeleteDetails(rows[position].guid);
                    sendCustomer();
                    refresh();
                    setChangeCard(true);
                }
            } catch (Exception e) {
                Global.addError("Acc217", e);
            }
        }
    }


    // Click for Plus button:
    private class plus_click implements View.OnClickListener {
        /**
         * Selects the tapped row, then runs the same path as the keyboard plus action.
         */
        public void onClick(View v) {
            try {
                int positions = (Integer) v.getTag();
                selectRow = positions;

                setAddQty();
            } catch (Exception e) {
                Global.addError("Acc975", e);
            }
        }

    }


    // Click for Decreased button:
    private class decreased_click implements View.OnClickListener {
        public void onClick(View v) {
            try {
                int positions = (Integer) v.getTag();
                selectRow = positions;

                setMinusQty();

            } catch (Exception e) {
                Global.addError("Acc974", e);
            }

        }
    }


    /**
     * Only the end index is reset. Old entries stay in the array but are ignored, because
     * indexDeleteDetails marks how many are in use.
     */
    public void clearDeleteDetails() {
        indexDeleteDetails = -1;
    }


    /**
     * If the GUID is already marked, its slot is overwritten with the zero GUID, which restores
     * the row. Otherwise the GUID is appended at the next index.
     */
    public void addDeleteDetails(String guid) {
        try {
            int i = isDeleteDetails(guid);
            if (i != -1) {
                deleteDetailsRow[i] = "00000000-0000-0000-0000-000000000000";
            } else {
                indexDeleteDetails++;
                deleteDetailsRow[indexDeleteDetails] = guid;
            }
        } catch (Exception e) {
            Global.addError("Acc221", e);
        }
    }


    // Set internal VAT
    public void setInternalVat(String taxGUID) {
        try {
            String sql = " select Taxes.GUID as TaxGUID, Taxes.Price as TaxPrice, Taxes.Type as TaxType from Taxes " +
                    " where GUID = '" + taxGUID + "'";

            String vatGUID = "00000000-0000-0000-0000-000000000000";
            double taxPrice = 0;
            int taxType = 0;

            ArbDbCursor cur = Global.conSync().rawQuery(sql);
            try {
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    vatGUID = cur.getGuid("TaxGUID");
                    taxPrice = cur.getDouble("TaxPrice");
                    taxType = cur.getInt("TaxType");
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            if (taxPrice == 0) {
                return;
            }

            for (int i = 0; i < rowCount; i++) {
                if (rows[i] == null) {
                    continue;
                }

                rows[i].taxGUID = vatGUID;
                rows[i].taxPrice = taxPrice;
                rows[i].taxType = taxType;

                if (taxType == Const.taxIncludeID) {
                    rows[i].vatCelsius = -1 * taxPrice;
                } else {
                    rows[i].vatCelsius = taxPrice;
                }
            }

            refresh();
        } catch (Exception e) {
            Global.addError("Acc236", e);
        }
    }


    // Restart value of the internal Vat of all rows:
    public void restartInternalVat() {
        try {
            String sql;
            for (int i = 0; i < rowCount; i++) {
                if (rows[i] == null) {
                    continue;
                }
                // Read and fill the VAT fields:
                sql = " select Taxes.GUID as TaxGUID, Taxes.Price as TaxPrice, Taxes.Type as TaxType from Materials " +
                        " inner join Taxes on Taxes.GUID = Materials.TaxGUID " +
                        " where Materials.GUID = '" + rows[i].matGUID + "'";

                ArbDbCursor cur = Global.conSync().rawQuery(sql);
                try {
                    for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                        rows[i].taxGUID = cur.getGuid("TaxGUID");
                        rows[i].taxPrice = cur.getDouble("TaxPrice");
                        rows[i].taxType = cur.getInt("TaxType");

                        if (rows[i].taxType == Const.taxIncludeID) {
                            rows[i].vatCelsius = (rows[i].taxPrice * -1);
                        } else {
                            rows[i].vatCelsius = rows[i].taxPrice;
                        }
                    }
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }

            refresh();
        } catch (Exception e) {
            Global.addError("Acc236", e);
        }
    }


    /**
     * The parent's value is computed but not used. The result always comes from the owning screen.
     */
    @Override
    public double getCurrencyVal() {
        super.getCurrencyVal();
        return act.getCurrencyVal();

    }


    /**
     * Holds a row view's child views so getView can rebind without looking them up again. Its
     * colour and visibility helpers read the adapter's isTouchPos flag.
     */
    private class LayoutView {
        TextView textNumber, textName, textQty, textPrice, textUnity, textBarcode, textTotal, textNotes
                , textVAT, textVATCelsius, textDisc, textDiscCelsius, textExtra, textExtraCelsius, textBonusQty;
        ImageView imageRemove, imagePlus, imageDecreased;
        LinearLayout linearRemove, layoutName, layoutQty, layoutPrice, layoutTotal, layoutUnity, layoutBarcode, layoutNotes
                , layoutVAT, layoutVATCelsius, layoutDisc, layoutDiscCelsius, layoutExtra, layoutExtraCelsius
                , layoutBonusQty;


        /**
         * In touch mode the qty, price and total cells keep their own backgrounds, and only the
         * other cells take the row colour.
         */
        public void setBackgroundColor(int color) {
            linearRemove.setBackgroundColor(color);
            textNumber.setBackgroundColor(color);
            textName.setBackgroundColor(color);

            // For TouchPOS
            if (!isTouchPos) {
                textQty.setBackgroundColor(color);
                textPrice.setBackgroundColor(color);
                textTotal.setBackgroundColor(color);
            }
            textUnity.setBackgroundColor(color);
            textBarcode.setBackgroundColor(color);
            textNotes.setBackgroundColor(color);

            textVAT.setBackgroundColor(color);
            textVATCelsius.setBackgroundColor(color);
            textDisc.setBackgroundColor(color);
            textDiscCelsius.setBackgroundColor(color);
            textExtra.setBackgroundColor(color);
            textExtraCelsius.setBackgroundColor(color);
            textBonusQty.setBackgroundColor(color);

        }


        public void setTextColor(int color) {
            textNumber.setTextColor(color);
            textName.setTextColor(color);

            if (!isTouchPos) {
                textQty.setTextColor(color);
                textPrice.setTextColor(color);
                textTotal.setTextColor(color);
            }

            textUnity.setTextColor(color);
            textBarcode.setTextColor(color);
            textNotes.setTextColor(color);

            textVAT.setTextColor(color);
            textVATCelsius.setTextColor(color);
            textDisc.setTextColor(color);
            textDiscCelsius.setTextColor(color);
            textExtra.setTextColor(color);
            textExtraCelsius.setTextColor(color);
            textBonusQty.setTextColor(color);

        }


        /**
         * Sets the visibility of the remove image, and in touch mode also the plus and decrease
         * images, to one value. getView passes VISIBLE, INVISIBLE or GONE.
         */
        public void setEdit(int permission) {

            if (isTouchPos) {
                imageDecreased.setVisibility(permission);
                imagePlus.setVisibility(permission);
            }
            imageRemove.setVisibility(permission);
        }
    }

}
