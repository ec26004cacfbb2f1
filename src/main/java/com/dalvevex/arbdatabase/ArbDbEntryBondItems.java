/*
 * Turns a stored bill into journal rows in EntryBondsItems. execute(String) reads the bill header
 * and applies its pattern through setBillsPatterns, which fills the default and cost accounts. It
 * then loads the bill items, and the private execute turns totals, items, bonuses, discounts,
 * extras, tax, VAT and payments into debit/credit pairs, which addRow appends to the holdItems
 * buffer. Finally it deletes the entry's old rows, inserts the buffered rows with debits first,
 * and reports an imbalance. The other public execute writes caller-built bond items straight to
 * the table. All instances share the static con, which each constructor overwrites.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class ArbDbEntryBondItems
{
    /**
     * Shared by every instance and replaced on each construction, so all instances use the
     * connection passed to the most recent constructor.
     */
    public static ArbDbSQL con;
    /**
     * Set from the bill's EntryGUID. Old rows are deleted and new rows inserted under this parent,
     * and the private execute writes nothing while it still holds the default GUID.
     */
    public String entryMainGUID = "00000000-0000-0000-0000-000000000000";
    public String accMainGUID = "00000000-0000-0000-0000-000000000000";
    public String currencyMainGUID = "00000000-0000-0000-0000-000000000000";
    public String notesCust = "";
    /**
     * The bill's CurrencyVal, copied together with currencyMainGUID into every buffered row that
     * addRow creates.
     */
    private double currencyValMain = 1;
    /**
     * Bill PayType: values 0 and 2 allow the customer cash entry, and value 1 blanks notesCust on
     * the main-account total rows.
     */
    public int payType = 0;
    public double total = 0;
    public double discount = 0, extra = 0, tax = 0;
    public double payCash = 0, payBank = 0;
    /**
     * Item count taken from the items cursor. It bounds every loop over curItems, including those
     * in the get*Items helpers.
     */
    public int rowCount = 0;

    public boolean isAutoBonds = true;
    /**
     * Pattern flag that picks sides: addRow books an amount as credit when it receives true, so
     * each pair below passes isInput on one row and !isInput on its partner.
     */
    public boolean isInput = true;
    /**
     * These four flags choose which groups of cost GUIDs execute(String) replaces with the bill's
     * own CostGUID.
     */
    public boolean isCostBelongsItems = false;
    public boolean isCostBelongsCustomer = false;
    public boolean isCostBelongsAccTotal = false;
    public boolean isCostBelongsAccTotalContra = false;

    /**
     * Stays true only when the pattern asks for it, payType is 0 or 2 and the bill has a customer;
     * it then triggers the transfer rows at the end of the private execute.
     */
    public boolean isIncludeCustCashEntry = false;
    /**
     * Holds the bill's CustAccGUID once accMainGUID has been switched to the customer's account,
     * so the transfer rows can post back to it.
     */
    public String accMainGUIDHold = "00000000-0000-0000-0000-000000000000";

    /**
     * Default accounts read from the bill pattern; a row is only built for a discount, extra, tax,
     * VAT, cash or bank amount when its account differs from the default GUID.
     */
    public String defCashAccGUID = "00000000-0000-0000-0000-000000000000",  defCashAccGUID2 = "00000000-0000-0000-0000-000000000000",  defBillAccGUID = "00000000-0000-0000-0000-000000000000",  defDiscAccGUID = "00000000-0000-0000-0000-000000000000";
    public String defExtraAccGUID = "00000000-0000-0000-0000-000000000000",  defStoreGUID = "00000000-0000-0000-0000-000000000000",  defTaxAccGUID = "00000000-0000-0000-0000-000000000000",  defVatAccGUID = "00000000-0000-0000-0000-000000000000";
    public String defBonusAccGUID = "00000000-0000-0000-0000-000000000000", defBonusContraAccGUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Cost GUIDs paired with the default accounts. setBillsPatterns derives them with
     * ArbDbAccountNew.getCostAccount, and execute(String) may then overwrite groups of them with
     * the bill's CostGUID.
     */
    public String costAccMainGUIDHold = "00000000-0000-0000-0000-000000000000", costCashAccGUID = "00000000-0000-0000-0000-000000000000", costCashAccGUID2 = "00000000-0000-0000-0000-000000000000", costBillAccGUID = "00000000-0000-0000-0000-000000000000", costDiscAccGUID = "00000000-0000-0000-0000-000000000000";
    public String costExtraAccGUID = "00000000-0000-0000-0000-000000000000", costTaxAccGUID = "00000000-0000-0000-0000-000000000000", costVatAccGUID = "00000000-0000-0000-0000-000000000000";
    public String costBonusAccGUID = "00000000-0000-0000-0000-000000000000", costBonusContraAccGUID = "00000000-0000-0000-0000-000000000000";

    public String defBankAccGUID = "00000000-0000-0000-0000-000000000000", defCardAccGUID = "00000000-0000-0000-0000-000000000000";
    public String costBillMainGUID = "00000000-0000-0000-0000-000000000000", costAccMainGUID = "00000000-0000-0000-0000-000000000000", costBankAccGUID = "00000000-0000-0000-0000-000000000000", costCardAccGUID = "00000000-0000-0000-0000-000000000000", costAccMainContraGUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Pattern price setting. When it is 0, bonus quantities get no price and so produce no bonus
     * rows.
     */
    public int defBonusPrice = 0;
    public int billType = 0;

    /**
     * Buffer of pending journal rows. indexMain is the last filled slot, -1 means empty, and only
     * slots 0..indexMain are valid for the current bill.
     */
    private HoldItems[] holdItems = new HoldItems[10000];
    private int indexMain = -1;
    /**
     * One-entry cache of the last account type looked up in addRow, consulted only when
     * isUseDistributive is true.
     */
    private String accGUID_hold = "00000000-0000-0000-0000-000000000000";
    private boolean isUseDistributive = false;
    private int accType_hold = 1;

    /**
     * Side of an amount; addRow picks Debit or Credit from its isInput argument.
     */
    public enum TypeItems
    {
        Debit,
        Credit,
        Both
    }

    /**
     * Stores the connection in the static con, which changes it for every existing instance too.
     */
    public ArbDbEntryBondItems(ArbDbSQL conSql)
    {
        con = conSql;
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal, e.g. a'b becomes
     * a''b; String.valueOf turns null into the text null.
     */
    private static String quoteLiteral(String value)
    {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Loads the pattern's flags and default accounts, then derives the cost accounts and the
     * distributive flag. If no pattern row matches, the fields keep their earlier values, and any
     * exception is logged, not rethrown, so execute goes on with whatever was set.
     */
    private void setBillsPatterns(String billsPatternsGUID)
    {
        try
        {
            String sqlPatterns = " select * from BillsPatterns where GUID = '" + quoteLiteral(billsPatternsGUID) + "' ";
            ArbDbCursor curPatterns = null;

            try
            {
                curPatterns = con.rawQuery(sqlPatterns);

                curPatterns.moveToFirst();
                if (!curPatterns.isAfterLast())
                {
                    curPatterns.getInt("DefPrice");
                    this.isInput = curPatterns.getBool("IsInput");
                    this.isAutoBonds = curPatterns.getBool("IsAutoEntry");
                    this.isCostBelongsItems = curPatterns.getBool("IsCostBelongsItems");
                    this.isCostBelongsCustomer = curPatterns.getBool("IsCostBelongsCustomer");
                    this.isCostBelongsAccTotal = curPatterns.getBool("IsCostBelongsAccTotal");
                    this.isCostBelongsAccTotalContra = curPatterns.getBool("IsCostBelongsAccTotalContra");

                    // The first cash account is taken from the pattern only while it still holds
                    // the default GUID, so a value set on the instance beforehand wins; the cash
                    // payment rows use defCashAccGUID2 instead.
                    if (this.defCashAccGUID.equals("00000000-0000-0000-0000-000000000000"))
                    {
                        this.defCashAccGUID = curPatterns.getGuid("DefCashAccGUID");
                    }
                    this.defCashAccGUID2 = curPatterns.getGuid("DefCashAccGUID");                       //Second Cash Account
                    this.defBillAccGUID = curPatterns.getGuid("DefBillAccGUID");
                    this.defDiscAccGUID = curPatterns.getGuid("DefDiscAccGUID");
                    this.defExtraAccGUID = curPatterns.getGuid("DefExtraAccGUID");
                    this.defTaxAccGUID = curPatterns.getGuid("DefTaxAccGUID");
                    this.defVatAccGUID = curPatterns.getGuid("DefVatAccGUID");

                    this.defStoreGUID = curPatterns.getGuid("DefStoreGUID");
                    this.defBonusAccGUID = curPatterns.getGuid("DefBonusAccGUID");
                    this.defBankAccGUID = curPatterns.getGuid("DefBankAccGUID");
                    this.defCardAccGUID = curPatterns.getGuid("DefCardAccGUID");
                    this.defBonusContraAccGUID = curPatterns.getGuid("DefBonusContraAccGUID");

                    this.billType = curPatterns.getInt("Type");

                    this.defBonusPrice = curPatterns.getInt("DefBonusPrice");
                    this.isIncludeCustCashEntry = curPatterns.getBool("IsIncludeCustCashEntry");
                }
            }
            finally
            {
                if (curPatterns != null)
                {
                    curPatterns.close();
                }
            }

            // Runs after the cursor is closed and uses whichever default accounts are now set,
            // including ones the pattern row did not replace.
            costCashAccGUID = ArbDbAccountNew.getCostAccount(defCashAccGUID);
            costCashAccGUID2 = ArbDbAccountNew.getCostAccount(defCashAccGUID2);
            costBillAccGUID = ArbDbAccountNew.getCostAccount(defBillAccGUID);
            costDiscAccGUID = ArbDbAccountNew.getCostAccount(defDiscAccGUID);
            costExtraAccGUID = ArbDbAccountNew.getCostAccount(defExtraAccGUID);
            costTaxAccGUID = ArbDbAccountNew.getCostAccount(defTaxAccGUID);
            costVatAccGUID = ArbDbAccountNew.getCostAccount(defVatAccGUID);
            costBonusAccGUID = ArbDbAccountNew.getCostAccount(defBonusAccGUID);

            costBankAccGUID = ArbDbAccountNew.getCostAccount(defBankAccGUID);
            costCardAccGUID = ArbDbAccountNew.getCostAccount(defCardAccGUID);
            costBonusContraAccGUID = ArbDbAccountNew.getCostAccount(defBonusContraAccGUID);

            // Distributive accounts have Type 4
            isUseDistributive = ArbDbGlobal.conSync().getCount("Accounts", "Type = 4") > 0;
        }
        catch (Exception fa)
        {
            // Errors are logged under this code and swallowed; the caller gets no signal that the
            // pattern failed to load.
            ArbDbGlobal.addError("DB145", fa);
        }
    }

    /**
     * Rebuilds the journal rows of one bill. Order matters: header, payment check, pattern,
     * customer switch, cost overrides, items, buffering, delete, insert, balance check. Throws on
     * a payment mismatch before anything is written.
     */
    public void execute(String billMainGUID) throws Exception
    {
        // If the bill row is missing these locals stay at their defaults, while instance fields
        // such as entryMainGUID keep whatever they held before.
        String custGUID = "00000000-0000-0000-0000-000000000000";
        double total_hold = 0;
        String billsPatternsGUID = "00000000-0000-0000-0000-000000000000";

        String selectSQL = " select Number, CustGUID, CostGUID, EntryGUID, BillsPatternsGUID, CustAccGUID, PayType, Total, Disc, Extra, Tax, Payment, PayCash, PayBank, CurrencyGUID, CurrencyVal, PaymentID from Bills where GUID = '" + quoteLiteral(billMainGUID) + "' ";

        ArbDbCursor curTmp = null;

        try
        {
            curTmp = con.rawQuery(selectSQL);

            curTmp.moveToFirst();
            if (!curTmp.isAfterLast())
            {
                custGUID = curTmp.getGuid("CustGUID");
                entryMainGUID = curTmp.getGuid("EntryGUID");
                accMainGUID = curTmp.getGuid("CustAccGUID");
                billsPatternsGUID = curTmp.getGuid("BillsPatternsGUID");

                payType = curTmp.getInt("PayType");
                total = curTmp.getDouble("Total");

                discount = curTmp.getDouble("Disc");
                extra = curTmp.getDouble("Extra");

                tax = curTmp.getDouble("Tax");

                // Payment is kept only to be checked against PayCash plus PayBank below.
                total_hold = curTmp.getDouble("Payment");
                payCash = curTmp.getDouble("PayCash");
                payBank = curTmp.getDouble("PayBank");

                currencyMainGUID = curTmp.getGuid("CurrencyGUID");
                currencyValMain = curTmp.getDouble("CurrencyVal");

                costBillMainGUID = curTmp.getGuid("CostGUID");
                curTmp.getInt("PaymentID");
            }
        }
        finally
        {
            if (curTmp != null)
            {
                curTmp.close();
            }
        }

        // The bill's Payment must equal PayCash plus PayBank; the difference is checked with the
        // balance-zero test, so values that differ only by rounding are accepted.
        if (!ArbDbGlobal.isBalanceZero(total_hold - (payCash + payBank)))
        {
            // Thrown before the pattern is loaded or any row is deleted, so a rejected bill leaves
            // its existing entry untouched.
            throw new Exception("Error in down payment");
        }

        // Must run before the block below, because it sets isIncludeCustCashEntry and the cost
        // GUIDs that the bill's CostGUID may then overwrite.
        setBillsPatterns(billsPatternsGUID);

        // The customer cash entry stays on only when the pattern flag, payType 0 or 2 and a
        // customer are all present. Otherwise the flag is cleared, e.g. payType 1 always clears
        // it.
        if (!isIncludeCustCashEntry)
        {
            isIncludeCustCashEntry = false;
        }
        else if (payType == 0 || payType == 2)
        {
            if (!custGUID.equals("00000000-0000-0000-0000-000000000000"))
            {
                // The bill's account is kept in the hold field, and the main account becomes the
                // customer's AccountGUID, so all main-account rows below post to the customer.
                accMainGUIDHold = accMainGUID;
                costAccMainGUIDHold = ArbDbAccountNew.getCostAccount(accMainGUIDHold);

                accMainGUID = ArbDbGlobal.conSync().getValueGuid("Customers", "AccountGUID", "GUID = '" + quoteLiteral(custGUID) + "'");
            }
            else
            {
                isIncludeCustCashEntry = false;
            }
        }
        else
        {
            isIncludeCustCashEntry = false;
        }
        // Computed after the possible switch, so it is the cost account of the customer's account
        // when the cash entry is active; the contra cost starts equal to it.
        costAccMainGUID = ArbDbAccountNew.getCostAccount(accMainGUID);
        costAccMainContraGUID = costAccMainGUID;

        // A bill-level CostGUID replaces the cost GUIDs of each group whose pattern flag is set;
        // with the default GUID nothing is overridden.
        if (!costBillMainGUID.equals("00000000-0000-0000-0000-000000000000"))
        {
            if (this.isCostBelongsItems)
            {
                costBillAccGUID = costBillMainGUID;
            }

            if (this.isCostBelongsCustomer)
            {
                costCashAccGUID = costBillMainGUID;
                costCashAccGUID2 = costBillMainGUID;
                costBankAccGUID = costBillMainGUID;
                costAccMainGUID = costBillMainGUID;
                costAccMainGUIDHold = costBillMainGUID;
            }

            if (this.isCostBelongsAccTotal)
            {
                costDiscAccGUID = costBillMainGUID;
                costExtraAccGUID = costBillMainGUID;
                costTaxAccGUID = costBillMainGUID;
                costVatAccGUID = costBillMainGUID;
                costBonusAccGUID = costBillMainGUID;
            }

            if (this.isCostBelongsAccTotalContra)
            {
                costBonusContraAccGUID = costBillMainGUID;
                costAccMainContraGUID = costBillMainGUID;
            }
        }

        ArbDbClass.MaterialItems[] curItems;

        // Index of the last filled item; it starts at -1 so the first row lands at 0.
        int k = -1;

        try
        {
            // Unity values 1 to 4 pick Unit2 to Unit5 and their factors, and any other value uses
            // the base unit with factor 1. The inner join drops items whose material is missing,
            // and the left join keeps untaxed items with an empty tax name and zero price and
            // type.
            String sqlSelectItems = " select it.Number as Number, it.CostGUID, it.Printer, it.BonusQty, it.Disc, it.Extra, it.GUID as GUID, it.MaterialGUID as MaterialGUID, Materials." + ArbDbGlobal.getFieldName() + " as MaterialName, it.Price as Price, it.Qty as Qty, it.VAT, it.Notes as Notes " +
                    " ,it.Unity as UnityID " +
                    " ,case it.Unity " +
                    "   When 1 then Materials.Unit2 " +
                    "   When 2 then Materials.Unit3 " +
                    "   When 3 then Materials.Unit4 " +
                    "   When 4 then Materials.Unit5 " +
                    "   else Materials.Unity " +
                    " end as UnityName " +
                    " ,case it.Unity " +
                    "   When 1 then Materials.Unit2Fact " +
                    "   When 2 then Materials.Unit3Fact " +
                    "   When 3 then Materials.Unit4Fact " +
                    "   When 4 then Materials.Unit5Fact " +
                    "   else 1 " +
                    " end as Fact " +
                    " , Coalesce(Taxes." + ArbDbGlobal.getFieldName() + ", '') as TaxName " +
                    " , Coalesce(Taxes.Price, 0) as TaxPrice " +
                    " , Coalesce(Taxes.Type, 0) as TaxType " +
                    " from BillItems as it " +
                    " inner join Materials on Materials.GUID = MaterialGUID " +
                    " left join Taxes on Taxes.GUID = TaxGUID " +
                    " where it.ParentGUID = '" + quoteLiteral(billMainGUID) + "' " +
                    " order by it.Number ";

            curTmp = con.rawQuery(sqlSelectItems);

            // The array is sized from this count before iterating, so the loop relies on the
            // cursor yielding exactly this many rows.
            rowCount = curTmp.getCountRow();

            curItems = new ArbDbClass.MaterialItems[rowCount];

            curTmp.moveToFirst();
            while (!curTmp.isAfterLast())
            {
                k += 1;
                curItems[k] = new ArbDbClass.MaterialItems();
                curItems[k].fact = curTmp.getDouble("Fact");
                curItems[k].qty = curTmp.getDouble("Qty");
                curItems[k].price = curTmp.getDouble("Price");

                // Quantity is divided by the unit factor, e.g. Qty 24 with Fact 12 becomes 2; a
                // factor of 0 leaves Qty unchanged instead of dividing by zero.
                if (!(curItems[k].fact == 0))
                {
                    curItems[k].qty = curItems[k].qty / curItems[k].fact;
                }

                curItems[k].matName = curTmp.getStr("MaterialName");

                curItems[k].taxName = curTmp.getStr("TaxName");
                curItems[k].taxPrice = curTmp.getDouble("TaxPrice");
                curItems[k].taxType = curTmp.getInt("TaxType");

                curItems[k].disc = curTmp.getDouble("Disc");
                curItems[k].extra = curTmp.getDouble("Extra");
                curItems[k].bonusQty = curTmp.getDouble("BonusQty");
                curItems[k].vat = curTmp.getDouble("VAT");
                curItems[k].matGUID = curTmp.getGuid("MaterialGUID");
                curItems[k].unityID = curTmp.getInt("UnityID");
                curItems[k].costGUID = curTmp.getGuid("CostGUID");

                // A bonus is priced only when defBonusPrice is nonzero and both bonus accounts are
                // set. Otherwise bonusPrice is not assigned here, and the bonus loops skip items
                // whose bonusPrice is 0.
                if (!(curItems[k].bonusQty == 0))
                {
                    if (defBonusPrice != 0 && !defBonusAccGUID.equals("00000000-0000-0000-0000-000000000000") && !defBonusContraAccGUID.equals("00000000-0000-0000-0000-000000000000"))
                    {
                        if (!(curItems[k].fact == 0))
                        {
                            // The bonus quantity gets the same unit-factor division as Qty, e.g. 6
                            // with factor 3 becomes 2.
                            curItems[k].bonusQty = curItems[k].bonusQty / curItems[k].fact;
                        }

                        curItems[k].bonusPrice = ArbDbMaterials.getPrice(curItems[k].matGUID, defStoreGUID, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", 1, defBonusPrice, "", true, curItems[k].unityID);
                    }
                }

                curTmp.moveToNext();
            }
        }
        finally
        {
            if (curTmp != null)
            {
                curTmp.close();
            }
        }

        // Resets the buffer so addRow appends from slot 0; without this, rows from a previous call
        // on the same instance would be inserted again.
        indexMain = -1;
        // Fills holdItems[0..indexMain]; it adds nothing when entryMainGUID is still the default
        // GUID.
        execute(curItems);

        // Old rows are removed first, so re-running for the same bill replaces its entry rows
        // instead of duplicating them.
        selectSQL = "delete from EntryBondsItems where ParentGUID = '" + quoteLiteral(entryMainGUID) + "'";
        con.execSQL(selectSQL);

        int numRow = 0;

        // Debit rows first, then credit rows
        for (int i = 0; i <= 1; i++)
        {
            // Pass 0 writes rows with debit > 0 and pass 1 writes rows with credit > 0. addRow
            // leaves one side zero, so each row is written once. numRow runs on across both
            // passes, so Numbers go 1..n with all debits first.
            for (int j = 0; j <= indexMain; j++)
            {
                if ((holdItems[j].debit > 0 && i == 0) || (holdItems[j].credit > 0 && i == 1))
                {
                    numRow += 1;

                    String sqlInsert = " insert into EntryBondsItems " +
                            " (Number, GUID, AccountGUID, ContraAccGUID, Debit, Credit, CurrencyGUID, CurrencyVal, Notes, ParentGUID, ModifiedDate, UserGUID, CostGUID) " +
                            " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                    // A statement is compiled and run for each inserted row.
                    ArbDbStatement sInsert = con.compileStatement(sqlInsert);
                    sInsert.bindInt(1, numRow);
                    sInsert.bindGuid(2, ArbDbGlobal.newGuid());
                    sInsert.bindGuid(3, holdItems[j].accGUID);
                    sInsert.bindGuid(4, holdItems[j].contraGUID);
                    sInsert.bindDouble(5, holdItems[j].debit);
                    sInsert.bindDouble(6, holdItems[j].credit);

                    sInsert.bindGuid(7, holdItems[j].currencyGUID);
                    sInsert.bindDouble(8, holdItems[j].currencyVal);

                    sInsert.bindStr(9, holdItems[j].notes);
                    sInsert.bindGuid(10, entryMainGUID);
                    sInsert.bindDateTime(11, ArbDbGlobal.getDateTimeNow());
                    sInsert.bindGuid(12, ArbDbGlobal.userGUID);
                    sInsert.bindGuid(13, holdItems[j].costGUID);
                    sInsert.executeInsert();
                }
            }
        }

        // Sums debit minus credit over everything stored for the entry. A nonzero balance only
        // shows a message; the rows stay in place and nothing is thrown.
        selectSQL = "select sum(Debit-Credit) as Balance from EntryBondsItems where ParentGUID = '" + quoteLiteral(entryMainGUID) + "'";
        double balance = con.getDoubleSQL(selectSQL, "Balance", 0);

        if (ArbDbGlobal.isBalanceZero(balance) == false)
        {
            String sBalance = ArbDbFormat.price(balance);
            ArbDbGlobal.showMes(ArbDbGlobal.getLang(R.string.meg_indus_unbalanced) + ": " + sBalance);
        }
    }

    /**
     * Sums VAT over items where both vat and qty are nonzero. The first loop adds the amounts
     * whose sign differs from qty and the second adds those whose sign matches, e.g. vat 5 with
     * qty 2 and vat -1 with qty 3 gives -1 + 5 = 4. Items with qty 0 add nothing.
     */
    private double getVatItems(ArbDbClass.MaterialItems[] curItems)
    {
        double results = 0;

        try
        {
            for (int row = 0; row < rowCount; row++)
            {
                if (curItems[row].vat < 0 && curItems[row].qty > 0)
                {
                    results = results + curItems[row].vat;
                }

                if (curItems[row].vat > 0 && curItems[row].qty < 0)
                {
                    results = results + curItems[row].vat;
                }
            }

            for (int row = 0; row < rowCount; row++)
            {
                if (curItems[row].vat > 0 && curItems[row].qty > 0)
                {
                    results = results + curItems[row].vat;
                }

                if (curItems[row].vat < 0 && curItems[row].qty < 0)
                {
                    results = results + curItems[row].vat;
                }
            }
        }
        catch (Exception fa)
        {
            // On an exception the sum built so far is returned after logging.
            ArbDbGlobal.addError("DB119", fa);
        }

        return results;
    }

    /**
     * With isFilterCost true it sums the discounts of items that carry their own cost GUID; with
     * false it sums those that do not. The two results together make the total item discount.
     */
    private double getDiscItems(ArbDbClass.MaterialItems[] curItems, boolean isFilterCost)
    {
        double results = 0;
        if (isFilterCost)
        {
            for (int row = 0; row < rowCount; row++)
            {
                if (!curItems[row].costGUID.equals("00000000-0000-0000-0000-000000000000"))
                {
                    results += curItems[row].disc;
                }
            }
        }
        else
        {
            for (int row = 0; row < rowCount; row++)
            {
                if (curItems[row].costGUID.equals("00000000-0000-0000-0000-000000000000"))
                {
                    results += curItems[row].disc;
                }
            }
        }

        return results;
    }

    /**
     * Same split as getDiscItems, applied to the item extra amounts.
     */
    private double getExtraItems(ArbDbClass.MaterialItems[] curItems, boolean isFilterCost)
    {
        double results = 0;
        if (isFilterCost)
        {
            for (int row = 0; row < rowCount; row++)
            {
                if (!curItems[row].costGUID.equals("00000000-0000-0000-0000-000000000000"))
                {
                    results += curItems[row].extra;
                }
            }
        }
        else
        {
            for (int row = 0; row < rowCount; row++)
            {
                if (curItems[row].costGUID.equals("00000000-0000-0000-0000-000000000000"))
                {
                    results += curItems[row].extra;
                }
            }
        }

        return results;
    }

    /**
     * Same split applied to line values qty * price, using qty already divided by the unit factor.
     */
    private double getTotalItems(ArbDbClass.MaterialItems[] curItems, boolean isFilterCost)
    {
        double results = 0;
        if (isFilterCost)
        {
            for (int row = 0; row < rowCount; row++)
            {
                if (!curItems[row].costGUID.equals("00000000-0000-0000-0000-000000000000"))
                {
                    results += curItems[row].qty * curItems[row].price;
                }
            }
        }
        else
        {
            for (int row = 0; row < rowCount; row++)
            {
                if (curItems[row].costGUID.equals("00000000-0000-0000-0000-000000000000"))
                {
                    results += curItems[row].qty * curItems[row].price;
                }
            }
        }

        return results;
    }

    /**
     * Appends every journal pair for the bill to holdItems in a fixed order. Within each debit or
     * credit pass, that order is the inserted row order. Reads the instance fields set by
     * execute(String), and returns with nothing buffered while entryMainGUID is the default GUID.
     */
    private void execute(ArbDbClass.MaterialItems[] curItems) throws Exception
    {
        if (entryMainGUID.equals("00000000-0000-0000-0000-000000000000"))
        {
            return;
        }
        // The local total shadows the field, so the header Total is not used here; amounts come
        // from the item lines.
        double bonusTotal, total = 0, disc_hold, extra_hold;
        // Only items without a cost GUID go into this one main-account row; each costed item gets
        // its own main-account row below, carrying its cost GUID.
        total = getTotalItems(curItems, false);
        getTotalItems(curItems, true);

        bonusTotal = 0;

        // Main account on the isInput side against the bill account, e.g. isInput true credits
        // accMainGUID with the uncosted item total.
        addRow(accMainGUID, defBillAccGUID, total, costAccMainGUID, (payType == 1 ? "" : notesCust), isInput);

        for (int row = 0; row < rowCount; row++)
        {
            if (!curItems[row].costGUID.equals("00000000-0000-0000-0000-000000000000"))
            {
                addRow(accMainGUID, defBillAccGUID, curItems[row].qty * curItems[row].price, curItems[row].costGUID, (payType == 1 ? "" : notesCust), isInput);
            }
        }

        // Each nonzero line value posts to the bill account on the opposite side, so the
        // main-account rows above are matched amount for amount. The item's cost GUID is used when
        // present, otherwise costBillAccGUID.
        for (int row = 0; row < rowCount; row++)
        {
            if (curItems[row].qty * curItems[row].price != 0)
            {
                addRow(defBillAccGUID, accMainGUID, curItems[row].qty * curItems[row].price, (!curItems[row].costGUID.equals("00000000-0000-0000-0000-000000000000") ? curItems[row].costGUID : costBillAccGUID), curItems[row].matName, !isInput);
            }
        }

        for (int row = 0; row < rowCount; row++)
        {
            if (curItems[row].bonusQty != 0 && curItems[row].bonusPrice != 0)
            {
                bonusTotal += curItems[row].bonusQty * curItems[row].bonusPrice;
            }
        }

        // The bonus contra account gets the bonus total on the isInput side, and the bonus account
        // gets one row per priced bonus item on the other side.
        if (!(bonusTotal == 0))
        {
            addRow(defBonusContraAccGUID, defBonusAccGUID, bonusTotal, costBonusContraAccGUID, ArbDbGlobal.getLang("Gifts"), isInput);

            for (int row = 0; row < rowCount; row++)
            {
                if (curItems[row].bonusQty != 0 && curItems[row].bonusPrice != 0)
                {
                    addRow(defBonusAccGUID, defBonusContraAccGUID, curItems[row].bonusQty * curItems[row].bonusPrice, costBonusAccGUID, curItems[row].matName + " (" + ArbDbGlobal.getLang(R.string.gifts), !isInput);
                }
            }
        }

        // Header discount and header extra post in opposite directions. The discount account is
        // booked on the isInput side with the main account opposite, and extra is the reverse.
        if (!defDiscAccGUID.equals("00000000-0000-0000-0000-000000000000"))
        {
            if (!(discount == 0))
            {
                addRow(defDiscAccGUID, accMainGUID, discount, costDiscAccGUID, "", isInput);
                addRow(accMainGUID, defDiscAccGUID, discount, costAccMainContraGUID, "", !isInput);
            }
        }
        if (!defExtraAccGUID.equals("00000000-0000-0000-0000-000000000000"))
        {
            if (!(extra == 0))
            {
                addRow(defExtraAccGUID, accMainGUID, extra, costExtraAccGUID, "", !isInput);
                addRow(accMainGUID, defExtraAccGUID, extra, costAccMainContraGUID, "", isInput);
            }
        }
        // A negative tax is flipped to positive and booked between the tax and bill accounts. A
        // positive tax is booked between the main and tax accounts, e.g. tax -10 books 10 to the
        // tax account on the !isInput side.
        if (!(tax == 0) && !defTaxAccGUID.equals("00000000-0000-0000-0000-000000000000"))
        {
            ArbDbGlobal.addMes("-----------1------------tax:" + Double.toString(tax));
            if (tax < 0)
            {
                addRow(defTaxAccGUID, defBillAccGUID, tax * -1, costTaxAccGUID, "", !isInput);
                addRow(defBillAccGUID, defTaxAccGUID, tax * -1, costBillAccGUID, "", isInput);
            }
            else
            {
                addRow(accMainGUID, defTaxAccGUID, tax, costAccMainContraGUID, "", isInput);
                addRow(defTaxAccGUID, accMainGUID, tax, costTaxAccGUID, "", !isInput);
            }
        }

        // Cash uses the second cash account from the pattern. Each payment books the payment
        // account on the isInput side and the main account opposite, with the main account's cost.
        if (!(payCash == 0) && !defCashAccGUID2.equals("00000000-0000-0000-0000-000000000000"))
        {
            addRow(defCashAccGUID2, accMainGUID, payCash, costCashAccGUID2, ArbDbGlobal.getLang(R.string.cash_payment), isInput);
            addRow(accMainGUID, defCashAccGUID2, payCash, costAccMainGUID, ArbDbGlobal.getLang(R.string.cash_payment), !isInput);
        }
        if (!(payBank == 0) && !defBankAccGUID.equals("00000000-0000-0000-0000-000000000000"))
        {
            addRow(defBankAccGUID, accMainGUID, payBank, costBankAccGUID, ArbDbGlobal.getLang(R.string.bank_payment), isInput);
            addRow(accMainGUID, defBankAccGUID, payBank, costAccMainGUID, ArbDbGlobal.getLang(R.string.bank_payment), !isInput);
        }

        // One discount-account row is added per discounted item. The main account then gets one
        // row for the uncosted sum and one row per costed item, so a costed item's discount
        // carries its cost GUID on both sides.
        if (!defDiscAccGUID.equals("00000000-0000-0000-0000-000000000000"))
        {
            for (int row = 0; row < rowCount; row++)
            {
                if (curItems[row].disc != 0)
                {
                    addRow(defDiscAccGUID, accMainGUID, curItems[row].disc, (!curItems[row].costGUID.equals("00000000-0000-0000-0000-000000000000") ? curItems[row].costGUID : costDiscAccGUID), curItems[row].matName, isInput);
                }
            }

            disc_hold = getDiscItems(curItems, false);
            getDiscItems(curItems, true);

            if (!(disc_hold == 0))
            {
                addRow(accMainGUID, defDiscAccGUID, disc_hold, costAccMainContraGUID, "", !isInput);
            }
            for (int row = 0; row < rowCount; row++)
            {
                if (curItems[row].disc != 0 && !curItems[row].costGUID.equals("00000000-0000-0000-0000-000000000000"))
                {
                    addRow(accMainGUID, defDiscAccGUID, curItems[row].disc, curItems[row].costGUID, "", !isInput);
                }
            }
        }

        // Mirrors the discount block with sides swapped. Main-account rows come first, as an
        // uncosted sum plus costed items, followed by per-item extra-account rows.
        if (!defExtraAccGUID.equals("00000000-0000-0000-0000-000000000000"))
        {
            extra_hold = getExtraItems(curItems, false);
            getExtraItems(curItems, true);

            if (!(extra_hold == 0))
            {
                addRow(accMainGUID, defExtraAccGUID, extra_hold, costAccMainContraGUID, "", isInput);
            }
            for (int row = 0; row < rowCount; row++)
            {
                if (curItems[row].extra != 0 && !curItems[row].costGUID.equals("00000000-0000-0000-0000-000000000000"))
                {
                    addRow(accMainGUID, defExtraAccGUID, curItems[row].extra, curItems[row].costGUID, "", isInput);
                }
            }

            for (int row = 0; row < rowCount; row++)
            {
                if (curItems[row].extra != 0)
                {
                    addRow(defExtraAccGUID, accMainGUID, curItems[row].extra, (!curItems[row].costGUID.equals("00000000-0000-0000-0000-000000000000") ? curItems[row].costGUID : costExtraAccGUID), curItems[row].matName, !isInput);
                }
            }
        }

        double vat_hold = 0;
        vat_hold = getVatItems(curItems);

        // Same sign handling as tax: negative VAT is flipped and booked between the VAT and bill
        // accounts, positive VAT between the main and VAT accounts.
        if (!(vat_hold == 0) && !defVatAccGUID.equals("00000000-0000-0000-0000-000000000000"))
        {
            if (vat_hold < 0)
            {
                addRow(defVatAccGUID, defBillAccGUID, vat_hold * -1, costVatAccGUID, "", !isInput);
                addRow(defBillAccGUID, defVatAccGUID, vat_hold * -1, costBillAccGUID, "", isInput);
            }
            else
            {
                addRow(accMainGUID, defVatAccGUID, vat_hold, costAccMainContraGUID, "", isInput);
                addRow(defVatAccGUID, accMainGUID, vat_hold, costVatAccGUID, "", !isInput);
            }
        }

        // Nets all buffered rows on the customer account and moves that balance to the bill's
        // original account. For example, with isInput true and a net debit of 100, the customer
        // account is credited 100 and accMainGUIDHold is debited 100. A net credit reverses both
        // sides.
        if (this.isIncludeCustCashEntry && !this.accMainGUIDHold.equals("00000000-0000-0000-0000-000000000000") && !this.accMainGUIDHold.equals(this.accMainGUID))
        {
            double total2 = 0;
            for (int k = 0; k <= indexMain; k++)
            {
                if (holdItems[k].accGUID.equals(this.accMainGUID))
                {
                    total2 = total2 + (holdItems[k].debit - holdItems[k].credit);
                }
            }

            boolean isInputT;
            double totalT;

            // The sign of the net decides the side, and the amount is made positive because addRow
            // drops amounts of zero or less.
            if (total2 > 0)
            {
                isInputT = this.isInput;
                totalT = total2;
            }
            else
            {
                isInputT = !this.isInput;
                totalT = total2 * -1;
            }

            this.addRow((isInput ? accMainGUID : accMainGUIDHold), (isInput ? accMainGUIDHold : accMainGUID), totalT, (isInput ? costAccMainGUID : costAccMainGUIDHold), "", isInputT);

            if (total2 > 0)
            {
                isInputT = !this.isInput;
            }
            else
            {
                total2 = total2 * -1;
                isInputT = this.isInput;
            }

            this.addRow((isInput ? accMainGUIDHold : accMainGUID), (isInput ? accMainGUID : accMainGUIDHold), total2, (isInput ? costAccMainGUIDHold : costAccMainGUID), "", isInputT);
        }
    }

    /**
     * Appends one row, or several for a distributive account, to holdItems. The debit argument is
     * the amount; isInput true moves it to the credit side. Amounts of zero or less append
     * nothing, so callers flip negative values themselves.
     */
    private void addRow(String guid, String contraGUID, double debit, String costGUID, String notes, boolean isInput) throws Exception
    {
        int accType = 1;

        TypeItems typeItems = TypeItems.Debit;
        if (isInput)
        {
            typeItems = TypeItems.Credit;
        }

        // The account type is looked up only when distributive accounts exist, and only when guid
        // differs from the previous call; otherwise type 1 means a plain row.
        if (isUseDistributive)
        {
            if (this.accGUID_hold.equals(guid))
            {
                accType = accType_hold;
            }
            else
            {
                accType = ArbDbGlobal.conSync().getValueInt("Accounts", "Type", "GUID = '" + quoteLiteral(guid) + "'", 1);

                this.accGUID_hold = guid;
                this.accType_hold = accType;
            }
        }

        double credit = 0;
        // This return comes after the type lookup, so even a skipped amount can refresh the cached
        // account type.
        if (debit <= 0)
        {
            return;
        }

        if (typeItems == TypeItems.Credit)
        {
            credit = debit;
            debit = 0;
        }

        // Distributive account: split the amount over its items by rate
        if (accType == 4)
        {
            // Lists the child accounts and rates of the distributive account given as guid.
            String selectSQL = " select Accounts.GUID, Accounts.Name, AccountItems.Rate, Accounts.IsForceCostCenter, Accounts.CostGUID from AccountItems " +
                    " inner join Accounts on Accounts.GUID = AccountItems.AccountGUID " +
                    " where AccountItems.ParentGUID = '" + quoteLiteral(guid) + "'";

            ArbDbCursor cur2 = ArbDbGlobal.conSync().rawQuery(selectSQL);

            try
            {
                cur2.moveToFirst();
                cur2.getCountRow();

                while (!cur2.isAfterLast())
                {
                    String guidT = cur2.getGuid("GUID");
                    cur2.getStr("Name");

                    // Each child gets its rate share of the amount, e.g. rate 60 of a 250 debit
                    // gives 150; the shares sum to the whole amount only when the rates add up to
                    // 100.
                    double debitT = debit * cur2.getDouble("Rate") / 100;
                    double creditT = credit * cur2.getDouble("Rate") / 100;
                    String costGUIDT = costGUID;

                    // A child that forces its cost center replaces the passed cost GUID with its
                    // own, unless its CostGUID is the default GUID.
                    if (cur2.getBool("IsForceCostCenter"))
                    {
                        if (!cur2.getGuid("CostGUID").equals("00000000-0000-0000-0000-000000000000"))
                        {
                            costGUIDT = cur2.getGuid("CostGUID");
                        }
                    }

                    // Each child row shares the contra account, notes and currency of the original
                    // amount, but records the child as its account.
                    indexMain = indexMain + 1;
                    holdItems[indexMain] = new HoldItems();
                    holdItems[indexMain].accGUID = guidT;
                    holdItems[indexMain].contraGUID = contraGUID;
                    holdItems[indexMain].debit = debitT;
                    holdItems[indexMain].credit = creditT;
                    holdItems[indexMain].costGUID = costGUIDT;
                    holdItems[indexMain].currencyGUID = currencyMainGUID;
                    holdItems[indexMain].currencyVal = currencyValMain;
                    holdItems[indexMain].notes = notes;
                    holdItems[indexMain].accType = accType;

                    cur2.moveToNext();
                }
            }
            finally
            {
                cur2.close();
            }
        }
        else
        {
            indexMain = indexMain + 1;
            holdItems[indexMain] = new HoldItems();
            holdItems[indexMain].accGUID = guid;
            holdItems[indexMain].contraGUID = contraGUID;
            holdItems[indexMain].debit = debit;
            holdItems[indexMain].credit = credit;
            holdItems[indexMain].costGUID = costGUID;
            holdItems[indexMain].currencyGUID = currencyMainGUID;
            holdItems[indexMain].currencyVal = currencyValMain;
            holdItems[indexMain].accType = accType;
            holdItems[indexMain].notes = notes;
        }
    }

    /**
     * Replaces every row under parentGUID with the first rowCount caller-built items. Items with a
     * nonzero debit are written first and items with a nonzero credit after, so an item with both
     * sides nonzero is inserted twice. Negative values are written as given, and each row's cost
     * GUID comes from its account via getCostAccount, not from the item.
     */
    public void execute(String parentGUID, ArbDbClass.BondItems[] curItems, int rowCount, String currencyGUID, double currencyVal) throws Exception
    {
        String selectSQL = "delete from EntryBondsItems where ParentGUID = '" + quoteLiteral(parentGUID) + "'";
        con.execSQL(selectSQL);
        int numRow = 0;

        for (int j = 0; j < rowCount; j++)
        {
            if (!(curItems[j].debit == 0))
            {
                numRow += 1;

                String sqlInsert = " insert into EntryBondsItems " +
                        " (Number, GUID, AccountGUID, ContraAccGUID, Debit, Credit, CurrencyGUID, CurrencyVal, ParentVatGUID, Notes, ParentGUID, ModifiedDate, UserGUID, CostGUID) " +
                        " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                ArbDbStatement sInsert = con.compileStatement(sqlInsert);
                sInsert.bindInt(1, numRow);
                // An item that already has a GUID keeps it, so re-saving keeps row GUIDs stable;
                // items with the default GUID get a fresh one.
                if (curItems[j].guid.equals("00000000-0000-0000-0000-000000000000"))
                {
                    sInsert.bindGuid(2, ArbDbGlobal.newGuid());
                }
                else
                {
                    sInsert.bindGuid(2, curItems[j].guid);
                }
                sInsert.bindGuid(3, curItems[j].accGUID);
                sInsert.bindGuid(4, curItems[j].contraGUID);
                sInsert.bindDouble(5, curItems[j].debit);
                sInsert.bindDouble(6, curItems[j].credit);

                sInsert.bindGuid(7, currencyGUID);
                sInsert.bindDouble(8, currencyVal);

                sInsert.bindGuid(9, curItems[j].parentVatGUID);
                sInsert.bindStr(10, curItems[j].notes);
                sInsert.bindGuid(11, parentGUID);
                sInsert.bindDateTime(12, ArbDbGlobal.getDateTimeNow());
                sInsert.bindGuid(13, ArbDbGlobal.userGUID);
                sInsert.bindGuid(14, ArbDbAccountNew.getCostAccount(curItems[j].accGUID));
                sInsert.executeInsert();
            }
        }

        // The second pass continues numRow, so credit rows are numbered after all debit rows.
        for (int j = 0; j < rowCount; j++)
        {
            if (!(curItems[j].credit == 0))
            {
                numRow += 1;

                String sqlInsert = " insert into EntryBondsItems " +
                        " (Number, GUID, AccountGUID, ContraAccGUID, Debit, Credit, CurrencyGUID, CurrencyVal, ParentVatGUID, Notes, ParentGUID, ModifiedDate, UserGUID, CostGUID) " +
                        " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                ArbDbStatement sInsert = con.compileStatement(sqlInsert);
                sInsert.bindInt(1, numRow);
                if (curItems[j].guid.equals("00000000-0000-0000-0000-000000000000"))
                {
                    sInsert.bindGuid(2, ArbDbGlobal.newGuid());
                }
                else
                {
                    sInsert.bindGuid(2, curItems[j].guid);
                }
                sInsert.bindGuid(3, curItems[j].accGUID);
                sInsert.bindGuid(4, curItems[j].contraGUID);
                sInsert.bindDouble(5, curItems[j].debit);
                sInsert.bindDouble(6, curItems[j].credit);

                sInsert.bindGuid(7, currencyGUID);
                sInsert.bindDouble(8, currencyVal);

                sInsert.bindGuid(9, curItems[j].parentVatGUID);
                sInsert.bindStr(10, curItems[j].notes);
                sInsert.bindGuid(11, parentGUID);
                sInsert.bindDateTime(12, ArbDbGlobal.getDateTimeNow());
                sInsert.bindGuid(13, ArbDbGlobal.userGUID);
                sInsert.bindGuid(14, ArbDbAccountNew.getCostAccount(curItems[j].accGUID));
                sInsert.executeInsert();
            }
        }
    }

    /**
     * One pending journal row. After addRow, one of debit and credit is always zero, and accType
     * records the account type found at the time of buffering.
     */
    private class HoldItems
    {
        public String accGUID;
        public String contraGUID;
        public String costGUID;
        public double debit;
        public double credit;
        public String notes;
        public int accType = 1;

        public String currencyGUID;
        public double currencyVal;
    }

}
