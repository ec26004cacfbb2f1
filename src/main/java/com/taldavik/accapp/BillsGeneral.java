/*
 * Runs a bill entry screen whose header holds date, reference number, cash account, customer,
 * store, cost center, payment type, currency and exchange rate. startSetting binds these widgets
 * to the bill pattern's defaults and attaches listeners that keep payment type, customer and
 * account in step. getRecord queries a stored bill and fills the header on the UI thread. addRow
 * and modifiedRow validate through saveBill before handing the values to addRowBill or
 * modifiedRowBill. The isChangeCustomers flag is shared by the listeners and the loader, so a
 * change made by code does not set off the other listeners. Printing and posting save inside a
 * database transaction on a worker thread, then reload or clear the record.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CurrencySpinner;
import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.PaymentSpinner;
import com.taldavik.acclib.PosBillsAdapter;
import com.taldavik.acclib.StoresEdit;
import com.dalvevex.arbdatabase.ArbDBEditTotal;
import com.dalvevex.arbdatabase.ArbDbAdapter;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbEditButton;
import com.dalvevex.arbdatabase.ArbDbEntryBondItems;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbSearchTable;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

/**
 * Extends BillsBase, which supplies the fields and helpers used here without declaration, such as
 * billsPatterns, currentGuid, editDate, editTotal, editTax, addRowBill and printBill.
 */
public class BillsGeneral extends BillsBase {

    /**
     * EntryGUID of the bill on screen. getRecord loads it from the record and clearRow resets it.
     * changeEntry reads it to decide whether the entry-bonds button is shown and which number it
     * displays, and clickEntryBonds passes it to the EntryBonds screen.
     */
    public String entryGUID = "00000000-0000-0000-0000-000000000000";
    /**
     * CustomersEdit widget whose where-filter startSetting builds from the pattern's typeBill, and
     * whose first hold field carries the customer's DefPrice.
     */
    public CustomersEdit editCustomers;
    private CostEdit editCost;
    private PaymentSpinner spinnerPayment;
    private CurrencySpinner spinnerCurrency;
    private ArbDBEditTotal editTie;
    /**
     * Guard shared by changePayment, changeCustomers, changeAccounts and the getRecord fill. While
     * it is true, those handlers skip the account/customer syncing, so a value set by code does
     * not loop back through the other listeners.
     */
    private boolean isChangeCustomers = false;
    public StoresEdit editStores;
    private AccountsEdit editAccounts;
    /**
     * Tags for the two expander layouts. details_click switches on them, so they must stay
     * distinct compile-time constants to be valid case labels.
     */
    private final int posUpID = 6;
    private final int posDownID = 7;

    /**
     * Builds the header in a fixed order: configure the widgets, run startButton and the base
     * setup, attach listeners while the guard is held, hide sections the pattern turns off, then
     * apply the stored collapse level and mode-specific hiding. Any exception is logged under
     * Acc408, and the remaining steps are skipped.
     */
    @Override
    public void startSetting() {
        try {
            // These card flags are assigned before the base startSetting call further down. The
            // image and color cards both follow Setting.isShowAdditionalBill.
            isActiveChangeCard = true;
            isSearchButton = true;
            isShowCodeCard = false;
            isLatinCard = false;
            isImageCard = Setting.isShowAdditionalBill;
            isColorCard = isImageCard;

            if (isImageCard)
                findViewById(R.id.layoutImage).setVisibility(View.VISIBLE);

            editDate = (CalendarEdit) findViewById(R.id.editDate);
            editDate.execute(this);

            editNumberRegester = (ArbDbEditButton) findViewById(R.id.editNumberRegester);
            editNumberRegester.setHint(getLang(R.string.reference_number));
            // The button beside the reference number opens the bill it refers to.
            // clickNumberRegester does nothing unless the pattern is a returned sale.
            editNumberRegester.setOnClickButton(new ArbDbEditButton.OnClickButton() {
                @Override
                public void onClickButton() {
                    clickNumberRegester(editNumberRegester.getStr(), editCustomers.getGUID());
                }
            });

            editAccounts = (AccountsEdit) findViewById(R.id.editAccounts);
            editAccounts.textViewID = (TextView) findViewById(R.id.textAccounts);
            editAccounts.executeDistributive(this);
            editAccounts.clear();
            // Starts on the pattern's cash account, matching what changePayment picks for payment
            // index 0.
            editAccounts.setGUID(billsPatterns.defCashAccGUID);

            editCustomers = (CustomersEdit) findViewById(R.id.editCustomers);
            editCustomers.textViewID = (TextView) findViewById(R.id.textCustomers);
            // changeCustomers later parses getHold1() as a price index, so this hold field ties a
            // customer pick to a price level.
            editCustomers.holdField1 = "DefPrice";
            editCustomers.execute(this);
            editCustomers.clear();

            // The typeBill clauses below are appended with a leading " and ", so the filter must
            // be non-empty first.
            if (editCustomers.whereField.equals(""))
                editCustomers.whereField = "(IsView = 1)";

            // typeBill 0 or 2 limits customers to accounts with TypeBalance 0 or 2, and typeBill 1
            // or 3 to TypeBalance 0 or 1. Any other typeBill adds no account clause.
            if (billsPatterns.typeBill == 0
                    || billsPatterns.typeBill == 2)
                editCustomers.whereField += " and  AccountGUID in (select GUID from Accounts where TypeBalance = 0 or TypeBalance = 2) ";
            else if (billsPatterns.typeBill == 1
                    || billsPatterns.typeBill == 3)
                editCustomers.whereField += " and  AccountGUID in (select GUID from Accounts where TypeBalance = 0 or TypeBalance = 1) ";


            editStores = (StoresEdit) findViewById(R.id.editStores);
            editStores.textViewID = (TextView) findViewById(R.id.textStores);
            editStores.execute(this);
            editStores.setGUID(billsPatterns.defStoreGUID);

            editCost = (CostEdit) findViewById(R.id.editCost);
            editCost.execute(this);
            editCost.setHint(getLang(R.string.cost_center));

            spinnerPayment = (PaymentSpinner) findViewById(R.id.spinnerPayment);
            // The third argument is true only when the pattern's defCardAccGUID differs from the
            // all-zero GUID string.
            spinnerPayment.execute(this, false, !billsPatterns.defCardAccGUID.equals("00000000-0000-0000-0000-000000000000"));

            spinnerCurrency = (CurrencySpinner) findViewById(R.id.spinnerCurrency);
            spinnerCurrency.execute(this);

            editTie = (ArbDBEditTotal) findViewById(R.id.editTie);

            startButton(true);
            super.startSetting();

            // The guard is raised after the base setup and stays up until the section toggles
            // below are done. During that span, any payment callback fired while the defaults are
            // applied returns early in changePayment.
            isChangeCustomers = true;

            // Customer picks always go through changeCustomers. The balance and price field
            // refresh there even while the guard is up. Only the account sync is skipped.
            editCustomers.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid() {
                @Override
                public void onSetGuid(ArbDbClass.DBRow row, String text) {
                    changeCustomers(row.guid);
                }
            });

            editAccounts.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid() {
                @Override
                public void onSetGuid(ArbDbClass.DBRow row, String text) {
                }
            });

            // Records the default currency index and sets the rate to 1 before the currency
            // listener is attached.
            setDefCurrency();

            spinnerPayment.setOnSetSpinner(new ArbDbSpinner.OnSetSpinner() {
                @Override
                public void onSetSpinner(int index) {
                    changePayment();
                }
            });

            // Every currency selection, including the one Android delivers after layout, goes
            // through changeCurrency. That method ignores repeats of the index whose rate is
            // already loaded.
            spinnerCurrency.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                public void onItemSelected(android.widget.AdapterView<?> adapter, android.view.View view, int position, long id) {
                    changeCurrency(position);
                }

                public void onNothingSelected(android.widget.AdapterView<?> adapter) {
                }
            });

            // The up and down expanders share the details_click class. Their tags tell them apart:
            // up moves the collapse level by -1, and down moves it by +1.
            LinearLayout llrh_detail = (LinearLayout) findViewById(R.id.layoutPosUpView);
            llrh_detail.setTag(posUpID);
            llrh_detail.setOnClickListener(new details_click());

            llrh_detail = (LinearLayout) findViewById(R.id.layoutPosDownView);
            llrh_detail.setTag(posDownID);
            llrh_detail.setOnClickListener(new details_click());

            if (!billsPatterns.isShowTax)
                findViewById(R.id.layoutTax).setVisibility(View.GONE);

            if (!billsPatterns.isShowDisc)
                findViewById(R.id.layoutDiscount).setVisibility(View.GONE);

            if (!billsPatterns.isShowDiscTable)
                findViewById(R.id.layoutDiscTable).setVisibility(View.GONE);

            if (!billsPatterns.isShowExtraTable)
                findViewById(R.id.layoutExtraTable).setVisibility(View.GONE);

            if (!billsPatterns.isFieldVAT)
                findViewById(R.id.layoutVAT).setVisibility(View.GONE);

            if (!billsPatterns.isShowExtra)
                findViewById(R.id.layoutExtra).setVisibility(View.GONE);

            // The net row is hidden only when tax, discount and extra are all switched off in the
            // pattern.
            if ((!billsPatterns.isShowTax) && (!billsPatterns.isShowDisc) && (!billsPatterns.isShowExtra))
                findViewById(R.id.layoutNet).setVisibility(View.GONE);

            isChangeCustomers = false;

            // Every typeBill other than 1 and 3 relabels the customer field with the supplier
            // string.
            if ((billsPatterns.typeBill != 1)
                    && (billsPatterns.typeBill != 3))
                ((TextView) findViewById(R.id.textCustomers)).setText(getLang(R.string.supplier));

            // An argument of 0 applies the stored collapse level without changing or saving it.
            setViewRestBill(0);

            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
                findViewById(R.id.textStores).setEnabled(false);
                editStores.setReadOnly();
            }

            editTotal.setReadOnly();
            editNet.setReadOnly();

            startChangeCard();


            // POS and SmartPos modes hide the customer, account, store, notes and item-detail
            // sections. This runs after setViewRestBill so those sections stay hidden whatever the
            // collapse level.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS || TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
                findViewById(R.id.textCustomers).setVisibility(View.GONE);
                findViewById(R.id.layoutCustomers).setVisibility(View.GONE);
                findViewById(R.id.textAccounts).setVisibility(View.GONE);
                findViewById(R.id.editAccounts).setVisibility(View.GONE);
                findViewById(R.id.textStores).setVisibility(View.GONE);
                findViewById(R.id.layoutStores).setVisibility(View.GONE);
                findViewById(R.id.textBillNotes).setVisibility(View.GONE);
                findViewById(R.id.layoutBillNotes).setVisibility(View.GONE);
                findViewById(R.id.layoutArrowMainBill).setVisibility(View.GONE);
                findViewById(R.id.layout_bill_details_items).setVisibility(View.GONE);
            }

        } catch (Exception err) {
            Global.addError("Acc408", err);
        }
    }

    /**
     * Maps the payment index to the bill account: 0 picks the pattern's cash account, 2 the bank
     * account and 3 the card account. Index 1 picks the customer's own AccountGUID, looked up in
     * Customers, but only when the customer GUID is not the all-zero string. Otherwise the account
     * is left as is. The method returns at once when defTypeRow is 2 or the guard is already set.
     */
    private void changePayment() {
        try {
            if (billsPatterns.defTypeRow == 2)
                return;
            if (isChangeCustomers == true)
                return;
            isChangeCustomers = true;

            Global.addMes("changePayment: 00");
            int indexPayment = spinnerPayment.getIndex();
            String custGUID = editCustomers.getGUID();
            // Example: the user switches from index 0 to 1 with a customer selected. The
            // customer's AccountGUID replaces the cash account. Switching back to 0 restores
            // defCashAccGUID.
            if (indexPayment == 0) {
                editAccounts.setGUID(billsPatterns.defCashAccGUID);
            } else if (indexPayment == 2) {
                editAccounts.setGUID(billsPatterns.defBankAccGUID);
            } else if (indexPayment == 3) {
                editAccounts.setGUID(billsPatterns.defCardAccGUID);
            } else if (indexPayment == 1 && !custGUID.equals("00000000-0000-0000-0000-000000000000")) {
                String account = Global.conSync().getValueGuid("Customers", "AccountGUID", "GUID = " + Conv.quotedGuid(custGUID));
                editAccounts.setGUID(account);
            }

            isChangeCustomers = false;
        } catch (Exception err) {
            Global.addError("Acc520", err);
        }
    }

    /**
     * Resets the spinner to its default currency and the rate to 1.0. It stores the default index
     * in indexChangeCurrency, so later code can compare against it.
     */
    private void setDefCurrency() {
        try {
            spinnerCurrency.setDefault();
            indexChangeCurrency = spinnerCurrency.getIndex();
            editTie.setPrice(1.0);
        } catch (Exception e) {
            Global.addError("Acc1031", e);
        }
    }

    /**
     * Index of the currency whose rate was last loaded into editTie, or -1 after the default
     * currency is chosen. It stops repeated selection events from overwriting a rate the user
     * typed.
     */
    private int indexChangeCurrency = -1;

    /**
     * Trace: picking index 2 enables editTie, fetches the rate for that currency on the bill date
     * and sets indexChangeCurrency to 2. Another event for index 2 changes nothing. Picking the
     * default index disables editTie, forces "1" and resets the index to -1. Picking index 2 again
     * then fetches the rate anew.
     */
    private void changeCurrency(int index) {
        try {
            if (spinnerCurrency.defaultIndex == index) {
                editTie.setEnabled(false);
                editTie.setText("1");
                indexChangeCurrency = -1;
                return;
            } else {
                editTie.setEnabled(true);
            }

            if (indexChangeCurrency == index)
                return;
            indexChangeCurrency = index;
            // The rate depends on the bill date as well as the currency, so the same currency can
            // give different values on different dates.
            double newVal = Global.getCurrencyVal(spinnerCurrency.getGUID(), editDate.getDate());
            editTie.setText(ArbDbFormat.price(newVal));
        } catch (Exception ex) {
            Global.addError("Acc520", ex);
        }
    }

    /**
     * Refreshes the balance and the price field before checking the guard, so they follow even
     * customer changes made by code. The customer-to-account sync runs only when the guard is free
     * and the payment index is 1.
     */
    private void changeCustomers(String custGUID) {
        try {
            changeBalance(custGUID);
            // Example: a hold value of "2" selects Global.getPriceField(2) as the customer price
            // field. A value of 0 or below clears it to "".
            int priceIndex = ArbConvert.StrToInt(editCustomers.getHold1());
            if (priceIndex > 0)
                setPriceFieldCust(Global.getPriceField(priceIndex));
            else
                setPriceFieldCust("");
            // lastCustGUID is updated on every call, guarded or not.
            lastCustGUID = custGUID;

            if (isChangeCustomers == true)
                return;
            isChangeCustomers = true;

            if ((spinnerPayment.getIndex() == 1) && (!custGUID.equals("00000000-0000-0000-0000-000000000000"))) {
                String account = Global.conSync().getValueGuid("Customers", "AccountGUID", "GUID = " + Conv.quotedGuid(custGUID));
                editAccounts.setGUID(account);
            }

            isChangeCustomers = false;
        } catch (Exception err) {
            Global.addError("Acc523", err);
        }
    }

    /**
     * Reverse of the customer sync. When the payment index is 1, it finds the customer whose
     * AccountGUID equals the given account, selects it and refreshes the balance, with the guard
     * held so the customer listener does not sync back.
     */
    private void changeAccounts(String accountsGUID) {
        try {

            if (isChangeCustomers == true)
                return;

            if (spinnerPayment.getIndex() != 1)
                return;

            isChangeCustomers = true;

            String custGUID = Global.conSync().getValueGuid("Customers", "GUID",
                    "AccountGUID = " + Conv.quotedGuid(accountsGUID));
            editCustomers.setGUID(custGUID);
            changeBalance(custGUID);

            isChangeCustomers = false;
        } catch (Exception err) {
            Global.addError("Acc524", err);
        }
    }

    /**
     * Does nothing unless Setting.isPrintBalanceCust is on. For the all-zero customer GUID,
     * compared in upper case, the balance label is hidden. Any other customer has its balance
     * fetched off the UI thread.
     */
    private void changeBalance(String custGUID) {
        if (Setting.isPrintBalanceCust == false)
            return;

        Global.addMes("changeBalance");
        try {

            // The AccountGUID lookup runs on the calling thread before the hide/show decision,
            // including for the all-zero customer.
            String accountGUID = Global.conSync().getValueGuid("Customers", "AccountGUID",
                    "GUID = " + Conv.quotedGuid(custGUID));
            final TextView textBalance = (TextView) findViewById(R.id.textBalanceTop);
            if (custGUID.toUpperCase().equals("00000000-0000-0000-0000-000000000000")) {
                textBalance.setVisibility(View.INVISIBLE);
            } else {
                changeBalanceThread(textBalance, accountGUID, custGUID);
            }
        } catch (Exception err) {
            Global.addError("Acc859", err);
        }
    }

    /**
     * Computes the balance on a new worker thread and posts the label update with runOnUiThread,
     * because Android views may only be touched on the UI thread. The label shows the
     * current-balance text, a colon and the formatted balance.
     */
    private void changeBalanceThread(final TextView textBalance, final String accountGUID, final String custGUID) {
        new Thread() {
            @Override
            public void run() {
                try {
                    final double balance = Global.getBalanceAccount(accountGUID, custGUID);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                textBalance.setText(getLang(R.string.current_balance) + ": " + ArbDbFormat.price(balance, true));
                                textBalance.setVisibility(View.VISIBLE);
                                textBalance.setGravity(Gravity.CENTER);
                            } catch (Exception err) {
                                Global.addError("Acc856", err);
                            }
                        }
                    });

                } catch (Exception err) {
                    Global.addError("Acc857", err);
                }
            }
        }.start();
    }

    /**
     * Returns at once when the new value equals the current one. Otherwise it stores the value and
     * has the items editor switch to priceField().
     */
    public void setPriceFieldCust(String newPriceCust) {
        if (priceFieldCust.equals(newPriceCust))
            return;
        try {

            priceFieldCust = newPriceCust;
            editMaterialsItems.changePriceField(priceField());

        } catch (Exception err) {
            Global.addError("Acc407", err);
        }
    }

    /**
     * The base clear runs first. The header then returns to the pattern's defaults: payment type,
     * cost center, empty customer and reference number, white color, the editable non-import state
     * and the default currency. The totals, the entry button and the card are refreshed last.
     */
    @Override
    public void clearRow() {
        super.clearRow();
        try {

            setPriceFieldCust("");
            // Passing the all-zero GUID hides the balance label when balance display is on.
            changeBalance("00000000-0000-0000-0000-000000000000");
            editCustomers.clear();
            entryGUID = "00000000-0000-0000-0000-000000000000";
            spinnerPayment.setIndex(billsPatterns.defPayType);
            editCost.setGUID(billsPatterns.defCostGUID);
            editNumberRegester.setText("");
            editTax.setHint("");
            // When the pattern has a nonzero default tax, the tax field shows it, and removing the
            // key listener stops it being typed in. With a zero default the tax text is not
            // touched here.
            if ((billsPatterns.taxDefSetting != 0)) {
                editTax.setText(ArbDbFormat.price(billsPatterns.taxDefSetting));
                editTax.setKeyListener(null);
            }
            setColor(0xFFFFFF);
            setTypeImport(false, false);
            spinnerCurrency.setDefault();
            reloadTotal();
            // Runs after entryGUID was reset above, so the entry-bonds button ends up hidden.
            changeEntry();
            startChangeCard();

        } catch (Exception err) {
            Global.addError("Acc407", err);
        }

    }

    /**
     * Hides the entry-bonds button when entryGUID is the all-zero string or the user lacks view
     * rights on entry_bonds. Otherwise the button shows the entry's Number from EntryBonds, for
     * example "label: 15". If no row matches, the number defaults to -1.
     */
    public void changeEntry() {
        try {
            if ((entryGUID.equals("00000000-0000-0000-0000-000000000000")) || (User.isView("entry_bonds") == false))
                findViewById(R.id.butEntryBonds).setVisibility(View.GONE);
            else {
                int numEntry = Global.con().getValueInt("EntryBonds", "Number", "GUID = " + Conv.quotedGuid(entryGUID), -1);
                ArbDbButton butEntryBonds = (ArbDbButton) findViewById(R.id.butEntryBonds);
                butEntryBonds.setText(getLang(R.string.entry_bonds) + ": " + Integer.toString(numEntry));
                butEntryBonds.setVisibility(View.VISIBLE);
            }
        } catch (Exception err) {
            Global.addError("Acc475", err);
        }
    }

    /**
     * Each of these save entry points calls addItems(false) before the base handler.
     */
    public void addRowMaster(View v, boolean isDone, boolean isEnd) {
        addItems(false);
        super.addRowMaster(v, isDone, isEnd);
    }

    public void modifiedRowMaster(View v, boolean isDone, boolean isEnd) {
        addItems(false);
        super.modifiedRowMaster(v, isDone, isEnd);
    }

    @Override
    public void clickSave(View v) {
        addItems(false);
        super.clickSave(v);
    }

    @Override
    public boolean addRow(boolean isDone, boolean isEnd) throws Exception {
        if (super.addRow(isDone, isEnd) == false)
            return false;

        return saveBill(isDone, isEnd, true);
    }

    /**
     * Same as addRow, but saveBill keeps currentGuid and updates the existing record.
     */
    @Override
    public boolean modifiedRow(boolean isDone, boolean isEnd) throws Exception {
        if (super.modifiedRow(isDone, isEnd) == false)
            return false;

        return saveBill(isDone, isEnd, false);
    }

    /**
     * The integrated-billing button is shown only for imported bills. Saving is enabled only when
     * the bill is neither imported nor locked: (false,false) enables save, while (true, any) or
     * (false,true) disables it.
     */
    public void setTypeImport(boolean isImport, boolean isNotEdit) {
        boolean isimportBill = (isImport == true);
        boolean isState = !isimportBill && !isNotEdit;
        if (isimportBill)
            findViewById(R.id.butIntegratedBilling).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.butIntegratedBilling).setVisibility(View.GONE);

        setStateSave(isState);
    }

    /**
     * The base getRecord runs first, then the header query runs on the calling thread. The UI work
     * is posted, so the cursor stays open until the posted runnable has read it and closes it.
     * This split lets worker threads such as the print and post threads call getRecord.
     */
    @Override
    public void getRecord(final String guid) {
        super.getRecord(guid);
        try {
            String where = " where GUID = " + Conv.quotedGuid(guid);
            String query = " select Number, Date, PayType, Notes, Color, IsPrinted, NumberRegester, EditorGUID" +
                    ", IsPosted, CustAccGUID, CustGUID, StoreGUID, CostGUID, EntryGUID, IsImport" +
                    ", Total, Disc, DiscCelsius, Extra, ExtraCelsius, Tax, TaxCelsius, PayCash, PayBank, CurrencyGUID, CurrencyVal" +
                    ", SecurityID, IsRecycleBin, ModifiedDate, UserGUID" +
                    " from " + tableName;
            query += where;
            final ArbDbCursor c = Global.con().rawQuery(query);
            c.moveToFirst();
            if (c.isAfterLast())
                return;

            getRecordSecurity(c);

            runOnUiThread(new Runnable() {
                public void run() {
                    Global.addMes("isChangeCustomers:00");
                    // While the guard is up, and with the NotEvent setters, loading does not set
                    // off the payment, account or customer sync. The finally block lowers the
                    // guard even if a step throws.
                    isChangeCustomers = true;
                    try {

                        Global.addMes("--------------spinnerPayment");
                        spinnerPayment.setIndexNotEvent(c.getInt("PayType"));
                        editDate.setDate(c.getDate("Date"));
                        editNotes.setText(c.getStr("Notes"));
                        editNumberRegester.setText(c.getStr("NumberRegester"));
                        String custGUID = c.getGuid("CustAccGUID");
                        editAccounts.setGUIDNotEvent(custGUID);
                        custGUID = c.getGuid("CustGUID");
                        editCustomers.setGUIDNotEvent(custGUID);

                        String storeGUID = c.getGuid("StoreGUID");
                        editStores.setGUID(storeGUID);
                        setColor(c.getColor("Color"));

                        entryGUID = c.getGuid("EntryGUID");


                        spinnerCurrency.setGUID(c.getGuid("CurrencyGUID"));
                        editCost.setGUID(c.getGuid("CostGUID"));
                        editorGUID = c.getGuid("EditorGUID");
                        // indexChangeCurrency is set to the loaded currency's index before the
                        // stored rate is applied. A currency-selection event for that index then
                        // returns early instead of fetching the rate for the date. Example: stored
                        // rate 3.75 stays 3.75 even if the date's rate would give 3.80.
                        indexChangeCurrency = spinnerCurrency.getIndex();
                        editTie.setPrice(c.getDouble("CurrencyVal"));
                        isPostedBill = c.getInt("IsPosted");
                        changeBalance(c.getGuid("CustGUID"));
                        setRowTotal(c);
                        boolean isimportBill = c.getBool("IsImport");
                        boolean isNotEdit = false;
                        // A bill is locked against editing only when modification is off in
                        // Setting, typeBill is 1, defTypeRow is 1, the pattern posts entries
                        // automatically and IsPrinted is above 0.
                        if (!Setting.isActiveModifiedBill()
                                && (billsPatterns.typeBill == 1)
                                && (billsPatterns.defTypeRow == 1)
                                && billsPatterns.isAutoEntry && (c.getInt("IsPrinted") > 0))
                            isNotEdit = true;

                        if (c != null)
                            c.close();

                        setTypeImport(isimportBill, isNotEdit);

                        // Imported or locked bills already had saving disabled by setTypeImport.
                        // Other bills stay savable only if no TransferOperation row, and then no
                        // AssembleOperation row, names this bill as BillOutGUID or BillInGUID. The
                        // second count is skipped once the first finds a match.
                        if (isimportBill || isNotEdit) {
                        } else {
                            boolean isState = true;
                            if (isState == true)
                                isState = (Global.con().getCount("TransferOperation", "BillOutGUID = " + Conv.quotedGuid(guid) + " or BillInGUID = " + Conv.quotedGuid(guid)) == 0);
                            if (isState == true)
                                isState = (Global.con().getCount("AssembleOperation", "BillOutGUID = " + Conv.quotedGuid(guid) + " or BillInGUID = " + Conv.quotedGuid(guid)) == 0);

                            setStateSave(isState);
                        }

                        // Order matters: changeEntry needs the entryGUID loaded above. The details
                        // load before the getAfterRecord hook, and totals are recomputed after
                        // both.
                        clearItems();
                        changeEntry();
                        reloadDetails(true);

                        getAfterRecord();
                        reloadTotal();
                        startChangeCard();
                    } catch (Exception ex) {
                        Global.addError("Acc777", ex);
                    } finally {
                        isChangeCustomers = false;
                        Global.addMes("isChangeCustomers:01");
                    }
                }
            });

        } catch (Exception ex) {
            Global.addError("Acc778", ex);
        }
    }

    /**
     * Opens the entry-bonds screen for this bill's entry, with type 0.
     */
    public void clickEntryBonds(View v) {
        Intent i = new Intent(this, EntryBonds.class);
        i.putExtra("GUID", entryGUID);
        i.putExtra("type", 0);
        startActivity(i);
    }

    /**
     * Lists the Pos rows whose ExportGUID is the current bill, showing Number as code and DateTime
     * as name. Picking one opens a POS screen chosen by Global.getTypePos: 0 and 2 open
     * PosTouchBase and 1 opens PosSales. The row's PosPatternsGUID is passed along, and the list
     * dialog closes after the screen starts.
     */
    public void clickIntegratedBilling(View v) {
        try {
            String query = " select GUID, Number, Number as Code, Number as Hold, DateTime as Name, TypeBill, Notes as Notes"
                    + " from Pos "
                    + " where ExportGUID = " + Conv.quotedGuid(currentGuid);

            final ArbDbSearchTable searchTable = new ArbDbSearchTable(this);
            PosBillsAdapter adapter = new PosBillsAdapter();
            adapter.execute(null, searchTable.dialog, Global.con(), query, true, "", "Name", -1, Setting.isShowImageCard);
            searchTable.execute(adapter);

            adapter.setOnSetRow(new ArbDbAdapter.OnSetRow() {
                @Override
                public void onSetRow(ArbDbClass.DBRow row) {
                    try {
                        String guid = row.guid;
                        Intent activity = null;
                        int idView = Global.getTypePos(guid);
                        if (idView == 0)
                            activity = new Intent(BillsGeneral.this, PosTouchBase.class);
                        else if (idView == 1)
                            activity = new Intent(BillsGeneral.this, PosSales.class);
                        else if (idView == 2)
                            activity = new Intent(BillsGeneral.this, PosTouchBase.class);
                        activity.putExtra("GUID", guid);
                        activity.putExtra("PatternsGUID", Global.con().getValueGuid("Pos", "PosPatternsGUID", "GUID = " + Conv.quotedGuid(guid)));

                        startActivity(activity);
                        searchTable.close();
                    } catch (Exception e) {
                        Global.addError("Acc149", e);
                    }
                }
            });


        } catch (Exception ex) {
            Global.addError("Acc136", ex);
        }
    }

    /**
     * When the pattern has isDeleteFinal, the bill's EntryGUID is read and its entry bond deleted
     * before the base delete runs.
     */
    @Override
    public void deleteRow() throws Exception {
        if (billsPatterns.isDeleteFinal)
            deleteEntryBond(Global.con().getValueGuid(tableName, "EntryGUID", "GUID = " + Conv.quotedGuid(currentGuid)));
        super.deleteRow();
    }

    /**
     * Returns true when the reference number may be used. A blank value always passes. Otherwise
     * it counts bills with that NumberRegester, doubling quotes for the SQL literal. The count is
     * limited to the customer when the customer GUID is not the all-zero string, and excludes the
     * bill itself when its GUID is not. Example: bill A holds "R-10" for customer C. Saving bill B
     * with "R-10" for C finds A and returns false, while re-saving A excludes A and returns true.
     */
    private boolean checkRepeatNumberRegester(String GUID, String custGUID, String numberRegester) {
        if (numberRegester.trim().equals(""))
            return true;

        String whereRegester = "NumberRegester = '" + numberRegester.replace("'", "''") + "'";

        if (custGUID.equals("00000000-0000-0000-0000-000000000000") == false)
            whereRegester += " and CustGUID = " + Conv.quotedGuid(custGUID);

        if (GUID.equals("00000000-0000-0000-0000-000000000000") == false)
            whereRegester += " and GUID <> " + Conv.quotedGuid(GUID);

        return Global.con().getCount("Bills", whereRegester) == 0;
    }

    /**
     * Runs every check in order and stops at the first failure, showing its message and returning
     * false. The checks cover item rows, quantities, material balance, date, payment permissions
     * and customer, account, store, cost center, connection, discount, extra, payments, reference
     * number and negative totals. After that come the repeat and returned-bill checks. Only then
     * is the bill added under a fresh GUID or updated under currentGuid.
     */
    public boolean saveBill(boolean isDone, boolean isEnd, boolean isAddRecord) throws Exception {

        int totalItems = getTotalRows();

        if (totalItems == 0) {
            Global.showMes(R.string.meg_no_details);
            return false;
        }

        if (checkNegativeQty())
            return false;

        if (checkBalanceRowsMat() == false)
            return false;

        if (checkDateSave(editDate.getDateNoTime()) == false)
            return false;

        String dateGL = editDate.getDate();
        String date = editDate.getDateTime();
        ArbDbClass.BillTotal ret = getTotal();
        String accountsGUID = editAccounts.getGUID();
        String custGUID = editCustomers.getGUID();
        String storeGUID = editStores.getGUID();
        String costGUID = editCost.getGUID();
        int payment = spinnerPayment.getIndex();
        String currencyGUID = spinnerCurrency.getGUID();

        // A rate of 0 is saved as 1, the same rule getCurrencyVal applies.
        double currencyVal = editTie.getDouble();
        if (currencyVal == 0)
            currencyVal = 1;

        // Payment index 1, the option changePayment ties to the customer's account, needs the
        // allow_futures permission and a customer GUID other than the all-zero string.
        if ((payment == 1) && (ArbDbUser.isView("allow_futures") == false)) {
            Global.showMes(R.string.meg_you_power_sell_futures);
            return false;
        }

        if (payment == 1 && custGUID.equals("00000000-0000-0000-0000-000000000000")) {
            Global.showMes(R.string.meg_check_customer);
            return false;
        }

        if (billsPatterns.isImposeCustomer && custGUID.equals("00000000-0000-0000-0000-000000000000")) {
            Global.showMes(R.string.meg_check_customer);
            return false;
        }

        if (billsPatterns.isAutoEntry && accountsGUID.equals("00000000-0000-0000-0000-000000000000")) {
            Global.showMes(R.string.meg_check_account);
            return false;
        }

        if (storeGUID.equals("00000000-0000-0000-0000-000000000000")) {
            Global.showMes(R.string.meg_check_store);
            return false;
        }

        if (costGUID.equals("00000000-0000-0000-0000-000000000000") && billsPatterns.isForceCostCenter) {
            Global.showMes(R.string.meg_check_cost);
            return false;
        }

        if (Global.isCheckConnect(this) == false) {
            Global.showMes(R.string.meg_error_saving);
            return false;
        }

        if (editDiscount.getDouble() < 0) {
            Global.showMes(R.string.meg_check_disc);
            return false;
        }

        if (editExtra.getDouble() < 0) {
            Global.showMes(R.string.meg_check_extra);
            return false;
        }

        if ((ret.payCash < 0) || (ret.payBank < 0)) {
            Global.showMes(R.string.meg_check_payment);
            return false;
        }

        String numberRegester = editNumberRegester.getStr();
        if (billsPatterns.isMandatoryNumberRegester && numberRegester.equals("")) {
            Global.showMes(R.string.meg_please_check_reference_number);
            return false;
        }

        if ((ret.totalFinal < 0) || (ret.total < 0) || (ret.totalMats < 0)) {
            showMes(R.string.mes_you_can_save_negative);
            return false;
        }

        // The duplicate check runs only when the pattern forbids repeated reference numbers. The
        // returned-bill check runs only for returned sales whose pattern both shows and validates
        // the reference number.
        if (!billsPatterns.isAllowRepeatNumberRegester)
            if (!checkRepeatNumberRegester(currentGuid, custGUID, numberRegester)) {
                showMes(R.string.mes_reference_number_already_exists);
                return false;
            }

        if (isReturnedSale() && billsPatterns.isShowNumberRegester && billsPatterns.isValidationNumberRegester)
            if (!checkReturnedBill(numberRegester, custGUID))
                return false;

        String notes = editNotes.getStr();
        if (isAddRecord == true) {
            // A new GUID is made only for additions. lastSaveGuid follows currentGuid in both
            // branches.
            currentGuid = Global.newGuid();
            lastSaveGuid = currentGuid;

            // The image save is posted to the UI thread, and when it runs it reads the currentGuid
            // field as it is then.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (isImageCard)
                        saveImage(currentGuid);
                }
            });

            return addRowBill(isDone, isEnd, currentGuid, dateGL, date, billsPatternsGUID, payment, notes,
                    accountsGUID, custGUID, storeGUID, costGUID, ret, currencyGUID, currencyVal, numberRegester, whereNumberField, false);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (isImageCard)
                        saveImage(currentGuid);
                }
            });

            lastSaveGuid = currentGuid;
            return modifiedRowBill(isDone, isEnd, currentGuid, dateGL, date, billsPatternsGUID, payment, notes,
                    accountsGUID, custGUID, storeGUID, costGUID, ret, currencyGUID, currencyVal, numberRegester, false);
        }
    }

    /**
     * The base handler runs first, then pending items are added and a wait dialog shows. A worker
     * thread checks the connection and opens a transaction. It saves only when isPrintNotSave() is
     * false and isSaveBill is true, and marks the bill printed only after such a save succeeds.
     * The finally block prints and reloads only when isReady is true.
     */
    public void clickPrintBill(View callerView, final boolean isLatinName, final boolean isPrint, final boolean isA4, final boolean isSaveBill) {
        super.clickPrintBill(callerView, isLatinName, isPrint, isA4, isSaveBill);
        try {
            addItems(false);

            final View v = callerView;
            showDialogWait(callerView, R.string.print_please_wait);
            new Thread() {
                public void run() {
                    boolean ret = true;
                    // set once the save step has finished; prints and reloads even if a later step fails
                    boolean isReady = false;
                    String tCurrentGuid = currentGuid;
                    boolean isSave = false;

                    try {
                        if (Global.isCheckConnect(BillsGeneral.this) == false) {
                            closeDialogWait(v);
                            Global.showMes(R.string.meg_error_saving);
                            return;
                        }

                        Global.con().transactionBegin();
                        // When no save happens, ret stays true, so printing goes ahead with the
                        // current GUID. A failed save leaves isReady false, so nothing prints,
                        // although the transaction is still committed.
                        if ((isPrintNotSave() == false) && (isSaveBill == true)) {
                            ret = addOrModified(false, false);
                            isSave = true;
                            if (ret == true)
                                tCurrentGuid = currentGuid;
                        } else
                            tCurrentGuid = currentGuid;
                        isReady = ret;

                        if (ret == true) {
                            if (isSave == true)
                                Global.setPrintBill(tCurrentGuid);

                        }
                        Global.con().transactionSuccess();
                    } catch (Exception err) {
                        Global.addError("Acc419", err);
                        Global.con().transactionRollback();
                        Global.isCheckConnect(BillsGeneral.this);
                    } finally {
                        if (isReady == true) {
                            // After printing, Setting.isNewAfterPrint decides between clearing the
                            // screen and reloading the saved bill. getRecord posts its own UI
                            // work, so it can run from this worker thread.
                            printBill(isLatinName, Global.userGUID, isPrint, modelPrintBill, isA4);

                            if (Setting.isNewAfterPrint == true)
                                clearRowOnThread();
                            else
                                getRecord(tCurrentGuid);

                            startChangeCard();
                            stateButton();
                        }
                        closeDialogWait(v);
                    }
                }
            }.start();

        } catch (Exception err) {
            Global.addError("Acc896", err);
        }
    }

    /**
     * After the base handler, a non-cancelable dialog offers three choices. OK releases every Pos
     * row exported to this bill, setting IsExport to 0 and ExportGUID to the all-zero string, then
     * deletes the bill and starts a new one. Cancel does nothing, and Print calls printMigrate.
     */
    @Override
    public void restartIntegrate() {
        super.restartIntegrate();
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getLang(R.string.meg_want_cancel_merger));
            builder.setCancelable(false);
            builder.setPositiveButton(getLang(R.string.acc_ok),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                String query = "update Pos set IsExport = 0, ExportGUID = '00000000-0000-0000-0000-000000000000' where ExportGUID = " + Conv.quotedGuid(currentGuid);
                                Global.con().execute(query);
                                deleteRow();
                                newRow();
                            } catch (Exception err) {
                                Global.addError("Acc897", err);
                            }
                        }
                    });

            builder.setNeutralButton(getLang(R.string.acc_cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            builder.setNegativeButton(getLang(R.string.print),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            printMigrate(false, Global.userGUID, 0, false);
                        }
                    });

            android.app.AlertDialog alert = builder.create();

            alert.show();
        } catch (Exception err) {
            Global.addError("Acc346", err);
        }
    }

    /**
     * Prints with the default Latin and preview settings from Setting, not in A4, saving the bill
     * first.
     */
    public void clickPrint(View v) {
        clickPrintBill(v, Setting.isPrintLatinDefault, Setting.isPrintPreview, false, true);
    }

    /**
     * Gives the entry-bond builder the bill account from the header and the customer field's text.
     */
    @Override
    public void setEntryBondItems(String currentGuid, ArbDbEntryBondItems entryBondItems) {
        try {
            entryBondItems.defCashAccGUID = editAccounts.getGUID();
            entryBondItems.notesCust = editCustomers.getStr();
        } catch (Exception err) {
            Global.addError("Acc346", err);
        }
    }

    /**
     * Reads the tag set in startSetting. The Object is cast to Integer and unboxed to match the
     * int case labels. Any other tag value is ignored.
     */
    private class details_click implements android.view.View.OnClickListener {

        public void onClick(View v) {
            switch ((int) (Integer) v.getTag()) {
                case posUpID:
                    setViewRestBill(-1);
                    break;

                case posDownID:
                    setViewRestBill(1);
                    break;
            }
        }
    }

    /**
     * In currency mode the collapse level runs from 0 to 4, because the currency and rate rows
     * form their own step. Otherwise it runs from 0 to 3, and the currency rows stay hidden.
     */
    private void setViewRestBill(int add) {
        if (Setting.isPartCurrency())
            setViewRestBillCurrency(add);
        else
            setViewRestBillNone(add);
    }

    /**
     * Level rules: above 0 hides notes and store, above 1 hides payment and account, and above 2
     * hides customer and date. Example: level 1 plus down gives 2, which hides notes, store,
     * payment and account, and the new level is saved through Setting.setIndexViewBill. A step
     * past 3 or below 0 returns before anything is redrawn.
     */
    private void setViewRestBillNone(int add) {
        try {
            if ((add == 1) && (Setting.indexViewBill >= 3))
                return;
            if ((add == -1) && (Setting.indexViewBill == 0))
                return;

            if (add == 1)
                Setting.indexViewBill++;
            if (add == -1)
                Setting.indexViewBill--;

            if (Setting.indexViewBill > 0) {
                findViewById(R.id.textBillNotes).setVisibility(View.GONE);
                findViewById(R.id.layoutBillNotes).setVisibility(View.GONE);
                findViewById(R.id.layoutStores).setVisibility(View.GONE);
                findViewById(R.id.textStores).setVisibility(View.GONE);
            } else {
                findViewById(R.id.textBillNotes).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutBillNotes).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutStores).setVisibility(View.VISIBLE);
                findViewById(R.id.textStores).setVisibility(View.VISIBLE);
            }
            if (Setting.indexViewBill > 1) {
                findViewById(R.id.textPayment).setVisibility(View.GONE);
                findViewById(R.id.spinnerPayment).setVisibility(View.GONE);
                findViewById(R.id.textAccounts).setVisibility(View.GONE);
                findViewById(R.id.editAccounts).setVisibility(View.GONE);
            } else {
                findViewById(R.id.textPayment).setVisibility(View.VISIBLE);
                findViewById(R.id.spinnerPayment).setVisibility(View.VISIBLE);
                findViewById(R.id.textAccounts).setVisibility(View.VISIBLE);
                findViewById(R.id.editAccounts).setVisibility(View.VISIBLE);

            }

            if (Setting.indexViewBill > 2) {
                findViewById(R.id.textCustomers).setVisibility(View.GONE);
                findViewById(R.id.layoutCustomers).setVisibility(View.GONE);
                findViewById(R.id.textDate).setVisibility(View.GONE);
                findViewById(R.id.layoutDate).setVisibility(View.GONE);
            } else {
                findViewById(R.id.textCustomers).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutCustomers).setVisibility(View.VISIBLE);
                findViewById(R.id.textDate).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutDate).setVisibility(View.VISIBLE);
            }
            // In this mode the currency and rate rows are hidden at every level.
            findViewById(R.id.spinnerCurrency).setVisibility(View.GONE);
            findViewById(R.id.textCurrency).setVisibility(View.GONE);
            findViewById(R.id.editTie).setVisibility(View.GONE);
            findViewById(R.id.textTie).setVisibility(View.GONE);

            // Up is disabled at level 0 and down at level 3, matching the bounds checked above.
            findViewById(R.id.imagePosUpView).setEnabled(Setting.indexViewBill != 0);
            findViewById(R.id.imagePosDownView).setEnabled(!(Setting.indexViewBill == 3));

            // Only real steps are saved. The initial call with 0 just applies the stored level.
            if (add != 0)
                Setting.setIndexViewBill();

        } catch (Exception err) {
            Global.addError("Acc463", err);
        }
    }

    /**
     * Same stepping as the non-currency version, with an extra level: above 0 hides notes and
     * store, above 1 hides currency and rate, above 2 hides payment and account, and above 3 hides
     * customer and date. Down is disabled at level 4.
     */
    private void setViewRestBillCurrency(int add) {
        try {
            if ((add == 1) && (Setting.indexViewBill >= 4))
                return;
            if ((add == -1) && (Setting.indexViewBill == 0))
                return;

            if (add == 1)
                Setting.indexViewBill++;
            if (add == -1)
                Setting.indexViewBill--;

            if (Setting.indexViewBill > 0) {
                findViewById(R.id.textBillNotes).setVisibility(View.GONE);
                findViewById(R.id.layoutBillNotes).setVisibility(View.GONE);
                findViewById(R.id.layoutStores).setVisibility(View.GONE);
                findViewById(R.id.textStores).setVisibility(View.GONE);
            } else {
                findViewById(R.id.textBillNotes).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutBillNotes).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutStores).setVisibility(View.VISIBLE);
                findViewById(R.id.textStores).setVisibility(View.VISIBLE);
            }
            if (Setting.indexViewBill > 1) {
                findViewById(R.id.spinnerCurrency).setVisibility(View.GONE);
                findViewById(R.id.textCurrency).setVisibility(View.GONE);
                findViewById(R.id.editTie).setVisibility(View.GONE);
                findViewById(R.id.textTie).setVisibility(View.GONE);
            } else {
                findViewById(R.id.spinnerCurrency).setVisibility(View.VISIBLE);
                findViewById(R.id.textCurrency).setVisibility(View.VISIBLE);
                findViewById(R.id.editTie).setVisibility(View.VISIBLE);
                findViewById(R.id.textTie).setVisibility(View.VISIBLE);
            }

            if (Setting.indexViewBill > 2) {
                findViewById(R.id.textPayment).setVisibility(View.GONE);
                findViewById(R.id.spinnerPayment).setVisibility(View.GONE);
                findViewById(R.id.textAccounts).setVisibility(View.GONE);
                findViewById(R.id.editAccounts).setVisibility(View.GONE);
            } else {
                findViewById(R.id.textPayment).setVisibility(View.VISIBLE);
                findViewById(R.id.spinnerPayment).setVisibility(View.VISIBLE);
                findViewById(R.id.textAccounts).setVisibility(View.VISIBLE);
                findViewById(R.id.editAccounts).setVisibility(View.VISIBLE);

            }

            if (Setting.indexViewBill > 3) {
                findViewById(R.id.textCustomers).setVisibility(View.GONE);
                findViewById(R.id.layoutCustomers).setVisibility(View.GONE);
                findViewById(R.id.textDate).setVisibility(View.GONE);
                findViewById(R.id.layoutDate).setVisibility(View.GONE);
            } else {
                findViewById(R.id.textCustomers).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutCustomers).setVisibility(View.VISIBLE);
                findViewById(R.id.textDate).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutDate).setVisibility(View.VISIBLE);
            }

            findViewById(R.id.imagePosUpView).setEnabled(Setting.indexViewBill != 0);
            findViewById(R.id.imagePosDownView).setEnabled(!(Setting.indexViewBill == 4));
            if (add != 0)
                Setting.setIndexViewBill();

        } catch (Exception err) {
            Global.addError("Acc463", err);
        }
    }

    /**
     * Supplies the rate to the base class, with 0 turned into 1 as in saveBill. A read error also
     * yields 1.
     */
    @Override
    public double getCurrencyVal() {
        try {
            double currencyVal = editTie.getDouble();
            if (currencyVal != 0)
                return currencyVal;
            else
                return 1;
        } catch (Exception err) {
            Global.addError("Acc463", err);
            return 1;
        }
    }

    /**
     * If reading the spinner fails, the database's default currency GUID is returned instead.
     */
    @Override
    public String getCurrencyGUID() {
        try {
            return spinnerCurrency.getGUID();
        } catch (Exception err) {
            Global.addError("Acc463", err);
            return Global.infoDB.CurrencyDefGUID;
        }
    }

    /**
     * Supplies the header cost center to the base class.
     */
    @Override
    public String getCostGUIDMain() {
        return editCost.getGUID();
    }

    @Override
    public String getStoreGUIDMain() {
        return editStores.getGUID();
    }

    /**
     * Posts the bill on a worker thread. isPostedBill is set to 1 and, unless isPrintNotSave() is
     * true, the bill is saved through addOrModified inside a transaction. The bill is reloaded
     * only when that save returned true. A failed connection check closes the dialog and returns
     * before any transaction starts.
     */
    public void postBill(View callerView) {
        try {


            final View v = callerView;
            showDialogWait(callerView, R.string.save_please_wait);
            new Thread() {
                @Override
                public void run() {
                    boolean ret = true;
                    // set once the save step has finished; reloads even if a later step fails
                    boolean isReady = false;
                    String tCurrentGuid = currentGuid;
                    try {
                        if (Global.isCheckConnect(BillsGeneral.this) == false) {
                            closeDialogWait(v);
                            Global.showMes(R.string.meg_error_saving);
                            return;
                        }
                        Global.con().transactionBegin();
                        isPostedBill = 1;
                        if (isPrintNotSave() == false) {
                            ret = addOrModified(false, false);
                            if (ret == true)
                                tCurrentGuid = currentGuid;
                        } else
                            tCurrentGuid = currentGuid;
                        isReady = ret;

                        Global.con().transactionSuccess();
                    } catch (Exception ex) {
                        Global.addError("Acc419", ex);
                        Global.con().transactionRollback();

                        Global.isCheckConnect(BillsGeneral.this);
                    } finally {
                        if (isReady == true) {
                            getRecord(tCurrentGuid);
                            startChangeCard();
                            stateButton();
                        }

                        closeDialogWait(v);
                    }
                }
            }.start();

        } catch (Exception err) {
            Global.addError("Acc799", err);
        }
    }

    /**
     * True only when defTypeRow is 1 and typeBill is 2 or 3. For example, typeBill 2 with
     * defTypeRow 0 gives false.
     */
    public boolean isReturnedSale() {
        if ((billsPatterns.defTypeRow != 1)
                || ((billsPatterns.typeBill != 2)
                && (billsPatterns.typeBill != 3)))
            return false;
        return true;
    }

    /**
     * Resolves a reference to a bill GUID in three forms. A 36-character value is taken as a bill
     * GUID. A value with a dash after the first character, such as "S-25", means the bill numbered
     * 25 in the pattern whose Code is "S". Any other value is a bare number, matched against
     * non-recycled bills from patterns with the opposite IsInput and BillType not 2 or 3. The bill
     * found must belong to custGUID, compared case-insensitively. Each failure shows a message and
     * returns the all-zero GUID.
     */
    private String getRegesterGUID(String numberRegester, String custGUID) throws Exception {
        String billGUID = "00000000-0000-0000-0000-000000000000";
        String custCurrentGUID = "00000000-0000-0000-0000-000000000000";
        if (numberRegester.length() != 36) {
            int indexOf = numberRegester.indexOf("-");
            if (indexOf > 0) {
                String query = "";
                String idNumber = numberRegester.substring(0, indexOf);
                int number = ArbConvert.StrToInt(numberRegester.substring(indexOf + 1));
                // A number part that converts to 0 is rejected before any query runs.
                if (number == 0) {
                    Global.showMes(R.string.meg_please_check_reference_number);
                    return "00000000-0000-0000-0000-000000000000";
                }

                String patettenGUID = Global.con().getValueGuid("BillsPatterns", "GUID", "Code = '" + idNumber.replace("'", "''") + "'");

                query = "select GUID, CustGUID from Bills "
                        + " where Number = " + Conv.quotedInt32(number)
                        + " and BillsPatternsGUID = " + Conv.quotedGuid(patettenGUID)
                        + " and (Bills.IsRecycleBin = 0) ";

                ArbDbCursor c = Global.con().rawQuery(query);

                try {
                    // The number must match exactly one bill. Both zero and several matches are
                    // rejected.
                    if (c.getCountRow() != 1) {
                        Global.showMes(R.string.meg_please_check_reference_number);
                        return "00000000-0000-0000-0000-000000000000";
                    }

                    c.moveToFirst();
                    if (c.isAfterLast() == false) {
                        billGUID = c.getGuid("GUID");
                        custCurrentGUID = c.getGuid("CustGUID");
                    }
                } finally {
                    if (c != null)
                        c.close();
                }
            } else {
                int number = ArbConvert.StrToInt(numberRegester);
                if (number == 0) {
                    Global.showMes(R.string.meg_please_check_reference_number);
                    return "00000000-0000-0000-0000-000000000000";
                }

                String query = " select Bills.GUID, Bills.CustGUID from Bills "
                        + " inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID "
                        + " where Bills.Number = " + Conv.quotedInt32(number)
                        + " and BillsPatterns.IsInput = " + Conv.quotedBool(!billsPatterns.isInput)
                        + " and (Bills.IsRecycleBin = 0) "
                        + " and BillType <> 2"
                        + " and BillType <> 3 ";

                ArbDbCursor c = Global.con().rawQuery(query);
                try {
                    if (c.getCountRow() != 1) {
                        Global.showMes(R.string.meg_there_error_reference_number);
                        return "00000000-0000-0000-0000-000000000000";
                    }

                    c.moveToFirst();
                    if (c.isAfterLast() == false) {
                        billGUID = c.getGuid("GUID");
                        custCurrentGUID = c.getGuid("CustGUID");
                    }
                } finally {
                    if (c != null)
                        c.close();
                }
            }
        } else {
            String query = " select Bills.GUID, Bills.CustGUID from Bills "
                    + " where Bills.GUID = " + Conv.quotedGuid(numberRegester)
                    + " and (Bills.IsRecycleBin = 0) ";

            ArbDbCursor c = Global.con().rawQuery(query);
            try {
                c.moveToFirst();
                if (c.isAfterLast() == false) {
                    custCurrentGUID = c.getGuid("CustGUID");
                    billGUID = c.getGuid("GUID");
                }
            } finally {
                if (c != null)
                    c.close();
            }
        }

        if (billGUID.equals("00000000-0000-0000-0000-000000000000")) {
            Global.showMes(R.string.meg_there_error_reference_number);
            return billGUID;
        }

        // Even when exactly one bill is found, a customer other than custGUID rejects it.
        if (custCurrentGUID.toUpperCase().equals(custGUID.toUpperCase()) == false) {
            Global.showMes(R.string.meg_customer_name_does_match_original_invoice);
            return "00000000-0000-0000-0000-000000000000";
        }

        return billGUID;
    }

    /**
     * Only for returned sales: resolves the reference and, if a bill is found, opens it in the
     * Bills screen with its own pattern GUID.
     */
    public void clickNumberRegester(String numberRegester, String custGUID) {
        if (!isReturnedSale())
            return;

        try {
            String billGUID = getRegesterGUID(numberRegester, custGUID);
            if (billGUID.equals("00000000-0000-0000-0000-000000000000"))
                return;

            String billsPatternsGUID = Global.con().getValueGuid("Bills",
                    "BillsPatternsGUID", "GUID = " + Conv.quotedGuid(billGUID));

            Intent i = new Intent(BillsGeneral.this, Bills.class);

            i.putExtra("GUID", billGUID);
            i.putExtra("PatternsGUID", billsPatternsGUID);
            startActivity(i);

        } catch (Exception err) {
            Global.addError("Acc322", err);
        }
    }

    /**
     * Resolves the referenced bill first. A failed lookup, which has already shown its message,
     * returns false. Otherwise the items are checked against that bill's BillItems.
     */
    private boolean checkReturnedBill(String numberRegester, String custGUID) {
        try {
            String billGUID = getRegesterGUID(numberRegester, custGUID);
            if (billGUID.equals("00000000-0000-0000-0000-000000000000"))
                return false;

            // An error during the check stops the save, since the catch returns false.
            return detailsAdapter.checkReturnedBill("BillItems", billGUID);
        } catch (Exception err) {
            Global.addError("Acc322", err);
            return false;
        }
    }

    /**
     * Empty hook run by getRecord after the details load and before totals are recomputed.
     * Subclasses can override it to add their own loading.
     */
    public void getAfterRecord() {
    }
}
