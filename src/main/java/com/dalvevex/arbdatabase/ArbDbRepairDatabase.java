/*
 * Brings stored data back into a consistent state on every connection type except MSSQL, and
 * writes a progress marker through addMesTime between stages. execute first runs a batch of SQL
 * updates and deletes inside one transaction, which is rolled back as a whole on any failure. It
 * then calls a sequence of rebuild steps, most of which open their own transaction and log their
 * own errors. Those steps recompute material and store quantities from bills and POS items and
 * rewrite last-purchase costs, point empty currency references at one base currency row, move
 * stale settings into Translation, and fill per-row totals. Copying images between external and
 * system storage runs only when execute is not called from the queue thread.
 */
package com.dalvevex.arbdatabase;

import android.graphics.Bitmap;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;

/**
 * Holds no fields; all state it reads and writes lives in the database reached through
 * ArbDbGlobal.con() and in ArbDbSetting, so repeated calls depend only on what is stored.
 */
public class ArbDbRepairDatabase {
    /**
     * isQueueThread only decides whether executeAfter runs: when true the image pass is left out,
     * and everything else still runs. The two try blocks are separate, so a rollback of the first
     * SQL batch does not stop the rebuild steps that follow.
     */
    public void execute(boolean isQueueThread) {
        // Returns before any transaction is opened, so none of the statements below reach an MSSQL
        // server; several of them use LIMIT, which T-SQL does not accept.
        if ((ArbDbGlobal.con().typeSQL == ArbSQLClass.TypeSQL.MSSQL)) {
            return;
        }
        // Everything up to transactionSuccess is one unit: an exception in any statement jumps to
        // the catch, which logs DB250 and rolls back every earlier statement of this batch.
        ArbDbGlobal.con().transactionBegin();
        try {
            // addMesTime writes numbered markers, so a log shows which stage was reached last
            // before a slow step or an error.
            ArbDbGlobal.addMesTime("RepairDatabase00");
            // POS patterns whose StoreGUID is the all-zero GUID get the GUID of the store numbered
            // 1. If no such store exists, the subquery gives NULL and that NULL is written.
            ArbDbGlobal.con().execSQL("update PosPatterns set StoreGUID = (select GUID from Stores where Number = 1 LIMIT 1) where StoreGUID = '00000000-0000-0000-0000-000000000000'");
            // A NULL DateTime is filled from ModifiedDate. Rows whose DateTime is already set are
            // left as they are.
            ArbDbGlobal.con().execSQL("update Bills set DateTime = Coalesce(DateTime, ModifiedDate) where DateTime is null");
            // Two patterns, identified by their GUIDs, move from BillType 0 to 4 and from 1 to 5.
            // The extra BillType condition means a second run matches nothing, so repeating
            // execute leaves them unchanged.
            ArbDbGlobal.con().execute(" update BillsPatterns set BillType = 4 where GUID = '8DC7CE8C-5287-6CD9-B3DD-89FD4D713CF4' and BillType = 0 ");
            ArbDbGlobal.con().execute(" update BillsPatterns set BillType = 5 where GUID = '8DC7CE8C-5298-6CD9-B4DD-89FD4D713CF5' and BillType = 1 ");
            // For POS headers whose pattern has TypeMerge 1, a negative Total flips the sign of
            // all nine amount columns. Example: Total -50 and Tax -5 become 50 and 5; since Total
            // is then positive, a later run does not flip it back.
            ArbDbGlobal.con().execute(" update Pos set TotalMats = TotalMats * -1, TotalFinal = TotalFinal * -1, TotalNet = TotalNet * -1, Total = Total * -1, Disc = Disc * -1, Extra = Extra * -1, Tax = Tax * -1, PayCash = PayCash * -1, PayBank = PayBank * -1 where Total < 0 and PosPatternsGUID in (select GUID from PosPatterns where TypeMerge = 1) ");
            // Items are picked by their own negative Qty, not by their header's Total, so they
            // flip independently of the header statement above. Example: Qty -2, VAT -0.3 and
            // TotalFinal -20 become 2, 0.3 and 20.
            ArbDbGlobal.con().execute(" update PosItems set Qty = Qty * -1, VAT = VAT * -1, TotalFinal = TotalFinal * -1 where Qty < 0 and ParentGUID in (select GUID from Pos where PosPatternsGUID in (select GUID from PosPatterns where TypeMerge = 1)) ");
            // Items that carry nonzero VAT but an all-zero VatGUID take the TaxGUID of their
            // material; if the material row is absent, the subquery writes NULL.
            ArbDbGlobal.con().execute("update PosItems set VatGUID = (select TaxGUID from Materials where Materials.GUID = PosItems.MaterialGUID) where (VatGUID = '00000000-0000-0000-0000-000000000000') and (VAT <> 0)");
            // Same rule as for PosItems, applied to bill items.
            ArbDbGlobal.con().execute("update BillItems set VatGUID = (select TaxGUID from Materials where Materials.GUID = BillItems.MaterialGUID) where (VatGUID = '00000000-0000-0000-0000-000000000000') and (VAT <> 0)");
            // A row that names itself as its own parent is detached to the all-zero GUID, removing
            // one-node loops in the tree. Longer loops, such as A under B and B under A, do not
            // match and are left as they are.
            ArbDbGlobal.con().execSQL("update Groups set ParentGUID = '00000000-0000-0000-0000-000000000000' where ParentGUID = GUID");
            ArbDbGlobal.con().execSQL("update Parts set ParentGUID = '00000000-0000-0000-0000-000000000000' where ParentGUID = GUID");
            ArbDbGlobal.con().execSQL("update Showrooms set ParentGUID = '00000000-0000-0000-0000-000000000000' where ParentGUID = GUID");
            // Detail rows whose ParentGUID matches no header are deleted, so later sums and joins
            // over items only see rows that belong to an existing header.
            ArbDbGlobal.con().execSQL("delete from EntryBondsItems where ParentGUID not in (select GUID from EntryBonds)");
            ArbDbGlobal.con().execSQL("delete from BillItems where ParentGUID not in (select GUID from Bills)");
            ArbDbGlobal.con().execSQL("delete from PosItems where ParentGUID not in (select GUID from Pos)");
            ArbDbGlobal.con().execSQL("delete from CurrencyBulletin where CurrencyGUID not in (select GUID from Currency)");
            // Each default account reference on a bill pattern is reset to the all-zero GUID when
            // it names no row in Accounts. The first condition skips rows that already hold the
            // all-zero value, so they are not rewritten.
            ArbDbGlobal.con().execSQL("update BillsPatterns set DefBillAccGUID = '00000000-0000-0000-0000-000000000000'  where DefBillAccGUID <> '00000000-0000-0000-0000-000000000000' and DefBillAccGUID not in (select GUID from Accounts)");
            ArbDbGlobal.con().execSQL("update BillsPatterns set  DefCashAccGUID  = '00000000-0000-0000-0000-000000000000'  where  DefCashAccGUID  <> '00000000-0000-0000-0000-000000000000' and  DefCashAccGUID  not in (select GUID from Accounts)");
            ArbDbGlobal.con().execSQL("update BillsPatterns set  DefBankAccGUID  = '00000000-0000-0000-0000-000000000000'  where  DefBankAccGUID  <> '00000000-0000-0000-0000-000000000000' and  DefBankAccGUID  not in (select GUID from Accounts)");
            ArbDbGlobal.con().execSQL("update BillsPatterns set  DefDiscAccGUID  = '00000000-0000-0000-0000-000000000000'  where  DefDiscAccGUID  <> '00000000-0000-0000-0000-000000000000' and  DefDiscAccGUID  not in (select GUID from Accounts)");
            ArbDbGlobal.con().execSQL("update BillsPatterns set  DefExtraAccGUID  = '00000000-0000-0000-0000-000000000000'  where  DefExtraAccGUID  <> '00000000-0000-0000-0000-000000000000' and  DefExtraAccGUID  not in (select GUID from Accounts)");
            ArbDbGlobal.con().execSQL("update BillsPatterns set  DefTaxAccGUID  = '00000000-0000-0000-0000-000000000000'  where  DefTaxAccGUID  <> '00000000-0000-0000-0000-000000000000' and  DefTaxAccGUID  not in (select GUID from Accounts)");
            // The same orphan-account rule as for BillsPatterns, applied to the two account
            // references of PosBondsPatterns and then of BondsPatterns.
            ArbDbGlobal.con().execSQL("update  PosBondsPatterns  set  DefAccGUID  = '00000000-0000-0000-0000-000000000000'  where  DefAccGUID  <> '00000000-0000-0000-0000-000000000000' and  DefAccGUID  not in (select GUID from Accounts)");
            ArbDbGlobal.con().execSQL("update  PosBondsPatterns  set  DefAccFaceGUID  = '00000000-0000-0000-0000-000000000000' where  DefAccFaceGUID  <> '00000000-0000-0000-0000-000000000000' and  DefAccFaceGUID  not in (select GUID from Accounts)");
            ArbDbGlobal.con().execSQL("update  BondsPatterns  set  DefAccGUID  = '00000000-0000-0000-0000-000000000000'  where  DefAccGUID  <> '00000000-0000-0000-0000-000000000000' and  DefAccGUID  not in (select GUID from Accounts)");
            ArbDbGlobal.con().execSQL("update  BondsPatterns  set  DefAccFaceGUID  = '00000000-0000-0000-0000-000000000000'  where  DefAccFaceGUID  <> '00000000-0000-0000-0000-000000000000' and  DefAccFaceGUID  not in (select GUID from Accounts)");
            // Header TotalFinal is recomputed as TotalNet + Payment. Example: TotalNet 90, Payment
            // 10 and TotalFinal 95 become TotalFinal 100. A row with NULL in any of the three
            // columns is not matched, because the inequality is not true for NULL.
            ArbDbGlobal.con().execSQL("update Pos set TotalFinal = TotalNet + Payment where TotalFinal <> TotalNet + Payment");
            ArbDbGlobal.con().execSQL("update Bills set TotalFinal = TotalNet + Payment where TotalFinal <> TotalNet + Payment");

            ArbDbGlobal.addMesTime("RepairDatabase01");
            // A row with PayCash or PayBank non-zero and PaymentID 0 or 1 is cleared first.
            // The next two statements then assign the full Payment to exactly one of the two
            // fields, chosen by PaymentID. Rows with any other PaymentID keep their split.
            ArbDbGlobal.con().execSQL("update Bills set PayCash = 0, PayBank = 0 where (PayCash <> 0 or PayBank <> 0) and (PaymentID = 0 or PaymentID = 1)");
            // PaymentID 0 sets PayCash = Payment. PayBank was already reset by the step above.
            ArbDbGlobal.con().execSQL("update Bills set PayCash = Payment where PaymentID = 0 and PayCash <> Payment");
            // PaymentID 1 puts the whole Payment into PayBank. Example: Payment 100, PayCash 40,
            // PayBank 60 and PaymentID 1: the reset above gives 0 and 0, and this statement sets
            // PayBank to 100.
            ArbDbGlobal.con().execSQL("update Bills set PayBank = Payment where PaymentID = 1 and PayBank <> Payment");
            // The same three-step payment split as for Bills, applied to Pos: reset both fields
            // for PaymentID 0 or 1, then assign Payment by PaymentID.
            ArbDbGlobal.con().execSQL("update Pos set PayCash = 0, PayBank = 0 where (PayCash <> 0 or PayBank <> 0) and (PaymentID = 0 or PaymentID = 1)");
            ArbDbGlobal.con().execSQL("update Pos set PayCash = Payment where PaymentID = 0 and PayCash <> Payment");
            ArbDbGlobal.con().execSQL("update Pos set PayBank = Payment where PaymentID = 1 and PayBank <> Payment");
            // An employee with an all-zero HR part gets the GUID of one HrParts row; with LIMIT 1
            // and no ORDER BY, which row is not defined. When the table is empty, Coalesce writes
            // the all-zero GUID back, so the column never becomes NULL. The next three statements
            // apply the same rule to salary system, job and shift.
            ArbDbGlobal.con().execSQL("update Employees set HrPartGUID = Coalesce((select GUID from HrParts LIMIT 1), '00000000-0000-0000-0000-000000000000') where HrPartGUID = '00000000-0000-0000-0000-000000000000'");
            ArbDbGlobal.con().execSQL("update Employees set SalarySystemGUID = Coalesce((select GUID from SalarySystems LIMIT 1), '00000000-0000-0000-0000-000000000000') where SalarySystemGUID = '00000000-0000-0000-0000-000000000000'");
            ArbDbGlobal.con().execSQL("update Employees set JobGUID = Coalesce((select GUID from Jobs LIMIT 1), '00000000-0000-0000-0000-000000000000') where JobGUID = '00000000-0000-0000-0000-000000000000'");
            ArbDbGlobal.con().execSQL("update Employees set ShiftGUID = Coalesce((select GUID from Shifts LIMIT 1), '00000000-0000-0000-0000-000000000000') where ShiftGUID = '00000000-0000-0000-0000-000000000000'");
            // Items whose StoreGUID is NULL or all-zero inherit the StoreGUID of their bill.
            ArbDbGlobal.con().execSQL("update BillItems set StoreGUID = (select StoreGUID from Bills where Bills.GUID = BillItems.ParentGUID) where Coalesce(StoreGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000'");
            // Only when part costs are enabled do items inherit their bill's CostGUID. The IN
            // filter limits this to bills whose CostGUID is not the all-zero GUID.
            if (ArbDbSetting.isPartCost()) {
                ArbDbGlobal.con().execSQL("update BillItems set CostGUID = (select CostGUID from Bills where Bills.CostGUID <> 0x0 and Bills.GUID = BillItems.ParentGUID) where Coalesce(CostGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000' and ParentGUID in (select GUID from Bills where Bills.CostGUID <> '00000000-0000-0000-0000-000000000000')");
            }
            ArbDbGlobal.con().execSQL("update BillItems set StoreGUID = (select StoreGUID from Bills where Bills.GUID = BillItems.ParentGUID) where Coalesce(StoreGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000'");

            ArbDbGlobal.addMesTime("RepairDatabase02");
            // The base currency row is inserted with a constant GUID only when it is absent, so
            // repeated runs do not duplicate it. updateCurrency later points empty currency
            // references at this same GUID; if this batch rolls back, the row is not there when
            // that happens.
            if (ArbDbGlobal.con().getCount("Currency", "GUID = '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9'") == 0) {
                ArbDbGlobal.con().execSQL("insert into Currency (Number, GUID, Code, Name, LatinName, PartName, PartLatinName, Notes, CurrencyVal, PartPrecision, IsDef, IsView, UserGUID, ModifiedDate)  values (1, '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9', 'USD', 'US Dollar', 'دولار أمريكي', 'Cent', 'سنت', '', 1, 100, 1, 1, '8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2', '2015-10-06 16:21:02')  ");
            }
            ArbDbGlobal.addMesTime("RepairDatabase03");

            // Commits all statements of the first batch together; none of them is kept unless
            // every one succeeded.
            ArbDbGlobal.con().transactionSuccess();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB250", e);
            ArbDbGlobal.con().transactionRollback();
        }
        // This phase runs whether or not the first batch committed. Most steps catch and log their
        // own errors. An exception that does escape, for example from repairQtyItems, which
        // declares throws Exception, skips the steps after it and is logged as DB250.
        try {
            ArbDbGlobal.addMesTime("RepairDatabase04");
            repairMaterialsQty();
            ArbDbGlobal.addMesTime("RepairDatabase05");
            repairMaterialsCost();
            ArbDbGlobal.addMesTime("RepairDatabase06");
            updateCurrency();
            ArbDbGlobal.addMesTime("RepairDatabase07");
            restartSettingRename();
            ArbDbGlobal.addMesTime("RepairDatabase08");
            ArbDbGlobal.activity.uploadFileInfo();
            ArbDbGlobal.addMesTime("RepairDatabase09");
            updateBillItemsTotalFinalRow();
            ArbDbGlobal.addMesTime("RepairDatabase10");
            updatePosItemsTotalFinalRow();
            ArbDbGlobal.addMesTime("RepairDatabase11");
            ArbDbGlobal.addMesTime("RepairDatabase12");
            ArbDbGlobal.addMesTime("RepairDatabase13");
            ArbDbGlobal.addMesTime("RepairDatabase14");
            updateBills0x0("Pos");
            ArbDbGlobal.addMesTime("RepairDatabase15");
            // On the queue thread the image pass is left out; executeAfter is public, so it can be
            // run on its own elsewhere.
            if (!isQueueThread) {
                executeAfter();
            }
            // Runs on every call, with no transaction of its own, after POS item totals have been
            // filled.
            repairQtyItems();

        } catch (Exception e) {
            ArbDbGlobal.addError("DB250", e);
        }
    }

    /**
     * Moves each of eight named settings into a Translation row inside one transaction. Any
     * exception from setTranslation rolls back the Translation inserts made so far and is logged
     * as DB441.
     */
    private void restartSettingRename() {
        ArbDbGlobal.con().transactionBegin();
        try {
            boolean isUseCustClient = ArbDbSetting.getBool("isUseCustClient", false, "00000000-0000-0000-0000-000000000000");
            setTranslation("nameExtra", "الإضافي");
            setTranslation("nameGift", "هدية");

            setTranslation("nameInternal", "داخلي");
            setTranslation("nameExternal", "خارجي");
            setTranslation("nameHospitality", "ضيافة");
            setTranslation("nameDelivery", "توصيل");
            setTranslation("nameDebit", "مدين");
            setTranslation("nameCredit", "دائن");

            ArbDbGlobal.con().transactionSuccess();
        } catch (Exception e) {
            ArbDbGlobal.con().transactionRollback();
            ArbDbGlobal.addError("DB441", e);
        }
    }

    /**
     * Reads the global setting for key (the all-zero scope GUID). An empty value returns with no
     * effect, so each setting is moved at most once. Otherwise the setting is cleared first, and a
     * Translation row is then added with Name set to nameAr and Value set to the old setting text.
     */
    private void setTranslation(String key, String nameAr) throws Exception {
        String name = ArbDbSetting.getStr(key, "", "00000000-0000-0000-0000-000000000000");
        if (name.equals("")) {
            return;
        }
        ArbDbSetting.setStr(key, "", "00000000-0000-0000-0000-000000000000");
        // Number is the current maximum plus one, computed on every call. When the max query sees
        // the earlier inserts of the same transaction, successive calls number 13, 14 and so on
        // after a maximum of 12.
        int number = ArbDbGlobal.con().getValueMax("Translation", "Number", "") + 1;
        ArbDbStatement stat = ArbDbGlobal.con().compileStatement(""
                + " insert into Translation "
                + " (Number, GUID, Name, Value,ModifiedDate, UserGUID) "
                + " values "
                + " (?, ?, ?, ?, ?, ?) ");
        // pos rises after each bind, so the six values land in the column order of the insert:
        // Number, GUID, Name, Value, ModifiedDate, UserGUID.
        int pos = 1;
        stat.bindInt(pos++, number);
        stat.bindGuid(pos++, ArbDbGlobal.newGuid());
        stat.bindStr(pos++, nameAr);
        stat.bindStr(pos++, name);
        stat.bindDateTime(pos++, ArbDbGlobal.getDateTimeNow());
        stat.bindGuid(pos++, ArbDbGlobal.userGUID);
        stat.executeInsert();
    }

    /**
     * Any exception from the image pass is logged as DB359 and does not reach the caller.
     */
    public void executeAfter() {
        try {
            repairImages();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB359", e);
        }
    }

    /**
     * Syncs the two images keyed by the company and screen-logo GUIDs, then one image per row of
     * five tables. A failing table makes repairImagesTable return false, and the next table still
     * runs because that result is ignored here.
     */
    private void repairImages() {
        repairImages(ArbDbSetting.companyGUID);
        repairImages(ArbDbSetting.screenLogoGUID);
        repairImagesTable("Materials");
        repairImagesTable("Groups");
        repairImagesTable("Notes");
        repairImagesTable("Customers");
        repairImagesTable("NotesCancel");
    }

    /**
     * الغرض من الدالة هو إعادة بناء قيمة حقل الضريبة في الفواتير لكي تتناسب مع اسعار الضريبة على الأصناف
     */
    public void repairVAT(String tableNameParent, String filterSQL) throws Exception {
        // Reads item rows of tableNameParent that have VAT 0 and a material whose tax Type is 0.
        // The unit factor is chosen by Unity: 1 to 4 select Unit2Fact to Unit5Fact, and any other
        // value, 0 included, divides by 1. filterSQL is appended as raw SQL right after the WHERE
        // clause, so it has to begin with a connector such as " and ".
        String sql = " select  it.GUID as GUID, it.Price as Price, it.Qty as Qty  "
                + " ,case it.Unity    "
                + " When 1 then Materials.Unit2Fact    "
                + " When 2 then Materials.Unit3Fact    "
                + " When 3 then Materials.Unit4Fact    "
                + " When 4 then Materials.Unit5Fact    "
                + " else 1  end as Fact  "
                + " , Coalesce(Taxes.Price, 0) as TaxPrice  "
                + " , Coalesce(Taxes.Type, 0) as TaxType  "
                + " from " + tableNameParent + " as it  "
                + " inner join Materials on Materials.GUID = MaterialGUID  "
                + " inner join Taxes on Taxes.GUID = TaxGUID  "
                + " where it.VAT = 0 and Coalesce(Taxes.Type, 0) = 0 ";
        if (!filterSQL.equals("")) {
            sql += filterSQL;
        }
        // Newest rows come first; each row is updated on its own, so the order does not change
        // what is written.
        sql += " order by it.ModifiedDate DESC ";
        ArbDbCursor cursor = null;
        try {
            cursor = ArbDbGlobal.con().rawQuery(sql);
            cursor.moveToFirst();
            while (!(cursor.isAfterLast())) {
                String rowGUID = cursor.getGuid("GUID");
                // Line amount before tax is Price * Qty / Fact. Example: Price 12, Qty 24 and
                // Unity 1 with Unit2Fact 12 give 24, which getTax1 then turns into tax using the
                // tax's rate and type.
                double calPrice = cursor.getDouble("Price") * cursor.getDouble("Qty") / cursor.getDouble("Fact");
                double newVAT = ArbDbGlobal.getTax1(calPrice, cursor.getDouble("TaxPrice"), cursor.getInt("TaxType"));
                // A computed tax of 0 leaves the row as it is, so the row still matches VAT = 0 on
                // a later run.
                if (newVAT != 0) {
                    sql = "update " + tableNameParent + " set VAT = " + Double.toString(newVAT) + " where GUID = '" + rowGUID + "'";
                    ArbDbGlobal.con().execSQL(sql);
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * هدف الدالة تصحيح قيمة الكمية في فروع الأصناف بناء على الفواتير و حركات نقاط البيع
     */
    private void repairMaterialsQty() {
        // The zeroing, the table clears and all rebuild inserts share one transaction. If any
        // query throws, the catch rolls everything back and the stored quantities from before the
        // call stay as they were.
        ArbDbGlobal.con().transactionBegin();
        ArbDbCursor cursor = null;
        try {
            try {
                // Quantities are rebuilt from zero, so a material with no qualifying movement ends
                // with Qty 0 and QtyPos 0.
                ArbDbGlobal.con().execSQL(" update Materials set Qty = 0, QtyPos = 0 ");
                ArbDbGlobal.con().execSQL(" delete from StoresInventory ");
                ArbDbGlobal.con().execSQL(" delete from StoresPos ");
                // Bill patterns with IsInput 0 subtract quantity, and any other IsInput adds;
                // BonusQty counts together with Qty. Example: a purchase of 10 plus 2 bonus and a
                // sale of 5 give 12 - 5 = 7.
                String sql = " select  MaterialGUID, "
                        + " sum( "
                        + " Case BillsPatterns.IsInput "
                        + "  When 0 then (BillItems.Qty + BillItems.BonusQty) * -1 "
                        + "  else BillItems.Qty + BillItems.BonusQty "
                        + " end) as Qty"
                        + " from BillItems "
                        + " inner join Bills on Bills.Guid = BillItems.ParentGUID "
                        + " inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID ";
                // A bill counts only outside the recycle bin and only when IsPosted is 1, or when
                // IsPosted is -1 and its pattern has IsAutoWarehouses 1.
                sql += " where (Bills.IsRecycleBin = 0)  and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";
                sql += " group by MaterialGUID ";
                cursor = ArbDbGlobal.con().rawQuery(sql);
                cursor.moveToFirst();
                while (!(cursor.isAfterLast())) {
                    String materialGUID = cursor.getGuid("MaterialGUID");
                    // The summed quantity is written into the SQL text through Double.toString,
                    // one update per material.
                    String sqlUpd = " update Materials set  Qty = " + Double.toString(cursor.getDouble("Qty"))
                            + " where GUID = '" + materialGUID + "'";
                    ArbDbGlobal.con().execSQL(sqlUpd);
                    cursor.moveToNext();
                }
                cursor.close();
                //حركات المبيعات (نقاط البيع)
                sql = " select  PosItems.MaterialGUID, "
                        + " sum( "
                        + " Case PosPatterns.TypeMerge   "
                        + " When 0 then (PosItems.Qty + PosItems.BonusQty) * -1 "
                        + " else (PosItems.Qty + PosItems.BonusQty) "
                        + " end "
                        + " ) as Qty "
                        + " from PosItems  "
                        + " inner join Pos on Pos.Guid = PosItems.ParentGUID "
                        + " inner join PosPatterns on PosPatterns.Guid = PosPatternsGUID ";
                // POS items count only when their header has IsExport 0 and StateBill other than
                // 3. TypeMerge 0 subtracts and any other value adds. The result goes into QtyPos
                // and leaves the bill-based Qty alone.
                sql += " where (Pos.IsExport = 0) and Pos.StateBill <> " + Integer.toString(3);
                sql += " group by PosItems.MaterialGUID ";
                cursor = ArbDbGlobal.con().rawQuery(sql);
                cursor.moveToFirst();
                while (!(cursor.isAfterLast())) {
                    String materialGUID = cursor.getGuid("MaterialGUID");
                    String sqlUpd = " update Materials set  QtyPos = " + Double.toString(cursor.getDouble("Qty"))
                            + " where GUID = '" + materialGUID + "'";
                    ArbDbGlobal.con().execSQL(sqlUpd);
                    cursor.moveToNext();
                }
                cursor.close();
                //الفروع
                //حركات المشتريات و المبيعات
                sql = " select  MaterialGUID, "
                        + " BillItems.StoreGUID, "
                        + " sum( "
                        + " Case BillsPatterns.IsInput "
                        + "  When 0 then (BillItems.Qty + BillItems.BonusQty) * -1 "
                        + "  else BillItems.Qty + BillItems.BonusQty "
                        + " end) as Qty "
                        + " from BillItems "
                        + " inner join Bills on Bills.Guid = BillItems.ParentGUID "
                        + " inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID ";
                sql += " where (Bills.IsRecycleBin = 0)  and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";
                // The same bill sums as the first query, grouped by material and by the item's own
                // StoreGUID. Each pair becomes one new StoresInventory row with a fresh GUID and
                // the current time.
                sql += " group by MaterialGUID, BillItems.StoreGUID  ";
                cursor = ArbDbGlobal.con().rawQuery(sql);
                cursor.moveToFirst();
                while (!(cursor.isAfterLast())) {
                    String materialGUID = cursor.getGuid("MaterialGUID");
                    String storeGUID = cursor.getGuid("StoreGUID");
                    double qty = cursor.getDouble("Qty");
                    ArbDbStatement stat = null;
                    // A new statement is compiled for every row of the cursor rather than once
                    // before the loop.
                    stat = ArbDbGlobal.con().compileStatement(" insert into StoresInventory "
                            + " (GUID, MaterialGUID, StoreGUID, Qty, ModifiedDate) "
                            + " values "
                            + " (?, ?, ?, ?, ?) ");
                    int pos = 1;
                    stat.bindGuid(pos++, ArbDbGlobal.newGuid());
                    stat.bindGuid(pos++, materialGUID);
                    stat.bindGuid(pos++, storeGUID);
                    stat.bindDouble(pos++, qty);
                    stat.bindDateTime(pos++, ArbDbGlobal.getDateTimeNow());
                    stat.executeInsert();
                    cursor.moveToNext();
                }
                cursor.close();
                //حركات المبيعات مع الفروع
                sql = " select  PosItems.MaterialGUID, "
                        + " case Users.StoreGUID "
                        + "   when '00000000-0000-0000-0000-000000000000' then PosPatterns.StoreGUID "
                        + "   else Users.StoreGUID "
                        + " end as StoreGUID, "
                        + " sum( "
                        + " Case PosPatterns.TypeMerge   "
                        + " When 0 then (PosItems.Qty + PosItems.BonusQty) * -1 "
                        + " else (PosItems.Qty + PosItems.BonusQty) "
                        + " end "
                        + " ) as Qty "
                        + " from PosItems  "
                        + " inner join Pos on Pos.Guid = PosItems.ParentGUID "
                        + " inner join PosPatterns on PosPatterns.Guid = PosPatternsGUID "
                        + " inner join Users on Users.GUID = Pos.EditorGUID";
                // A POS movement belongs to the editing user's store, or to the pattern's store
                // when the user's is the all-zero GUID. GROUP BY repeats the same CASE, so each
                // sum is per resulting store. The inner join on Users drops POS rows whose
                // EditorGUID matches no user.
                sql += " where (IsExport = 0) and StateBill <> " + Integer.toString(3);
                sql += " group by PosItems.MaterialGUID, ";
                sql += " case Users.StoreGUID "
                        + " when '00000000-0000-0000-0000-000000000000' then PosPatterns.StoreGUID "
                        + " else Users.StoreGUID "
                        + " end ";
                cursor = ArbDbGlobal.con().rawQuery(sql);
                cursor.moveToFirst();
                while (!(cursor.isAfterLast())) {
                    String materialGUID = cursor.getGuid("MaterialGUID");
                    String storeGUID = cursor.getGuid("StoreGUID");
                    double qty = cursor.getDouble("Qty");
                    ArbDbStatement stat = null;
                    // A pair that resolves to the all-zero store is not stored. The count check
                    // keeps at most one StoresPos row per material and store, and the first row
                    // inserted wins.
                    if (!storeGUID.equals("00000000-0000-0000-0000-000000000000")) {
                        if (ArbDbGlobal.con().getCount("StoresPos", "MaterialGUID = '" + materialGUID + "' and StoreGUID = '" + storeGUID + "'") == 0) {
                            stat = ArbDbGlobal.con().compileStatement(" insert into StoresPos "
                                    + " (GUID, MaterialGUID, StoreGUID, Qty, ModifiedDate) "
                                    + " values "
                                    + " (?, ?, ?, ?, ?) ");
                            int pos = 1;
                            stat.bindGuid(pos++, ArbDbGlobal.newGuid());
                            stat.bindGuid(pos++, materialGUID);
                            stat.bindGuid(pos++, storeGUID);
                            stat.bindDouble(pos++, qty);
                            stat.bindDateTime(pos++, ArbDbGlobal.getDateTimeNow());
                            stat.executeInsert();
                        }
                    }
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            ArbDbGlobal.con().transactionSuccess();
        } catch (Exception e) {
            ArbDbGlobal.con().transactionRollback();
            ArbDbGlobal.addError("DB439", e);
        }
    }

    /**
     * هدف الدالة تصحيح سعر التكلفة في كل أصناف قاعدة البيانات
     */
    private void repairMaterialsCost() {
        ArbDbGlobal.con().transactionBegin();
        ArbDbCursor cursor = null;
        try {
            try {
                // For each material, getCostLastPurchase gives a cost that goes into Last and,
                // scaled by each unit factor, into Last2 to Last5. Example: cost 2 with Unit2Fact
                // 12 gives Last2 24. A cost of 0 leaves the row unchanged, so earlier Last values
                // stay.
                cursor = ArbDbGlobal.con().rawQuery(" select GUID, Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact from Materials ");
                cursor.moveToFirst();
                while (!(cursor.isAfterLast())) {
                    String materialGUID = cursor.getGuid("GUID");
                    double cost = ArbDbMaterials.getCostLastPurchase(materialGUID, false, false, "", "");
                    if (cost != 0) {
                        double fc2 = cursor.getDouble("Unit2Fact");
                        double fc3 = cursor.getDouble("Unit3Fact");
                        double fc4 = cursor.getDouble("Unit4Fact");
                        double fc5 = cursor.getDouble("Unit5Fact");
                        String sql = " update Materials set   "
                                + " Last = " + Double.toString(cost)
                                + " ,Last2 = " + Double.toString(cost * fc2)
                                + " ,Last3 = " + Double.toString(cost * fc3)
                                + " ,Last4 = " + Double.toString(cost * fc4)
                                + " ,Last5 = " + Double.toString(cost * fc5)
                                + " where GUID = '" + materialGUID + "'";
                        ArbDbGlobal.con().execSQL(sql);
                    }
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            ArbDbGlobal.con().transactionSuccess();
        } catch (Exception e) {
            ArbDbGlobal.con().transactionRollback();
            ArbDbGlobal.addError("DB442", e);
        }
    }

    /**
     * تصحيح العملة الأساسية
     */
    public static void updateCurrency() {
        // Runs without a transaction of its own. An exception outside the per-row loop stops the
        // remaining statements and is logged as DB443; statements that already ran are not undone
        // here.
        try {
            // Headers whose CurrencyGUID is NULL or all-zero get the base currency GUID and rate
            // 1, in EntryBonds, then Bills, then Bonds.
            ArbDbGlobal.con().execute("update EntryBonds set  CurrencyVal = 1, " +
                    " CurrencyGUID = '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9'  where Coalesce(CurrencyGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000'");
            ArbDbGlobal.con().execute("update Bills set  CurrencyVal = 1, " +
                    " CurrencyGUID = '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9'  where Coalesce(CurrencyGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000'");
            ArbDbGlobal.con().execute("update Bonds set  CurrencyVal = 1, " +
                    " CurrencyGUID = '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9'  where Coalesce(CurrencyGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000'");
            // Any remaining rate of 0 becomes 1 in these five tables, which also covers rows that
            // already had a currency GUID.
            ArbDbGlobal.con().execute("update Currency set  CurrencyVal = 1  where CurrencyVal = 0");
            ArbDbGlobal.con().execute("update Bills set  CurrencyVal = 1  where CurrencyVal = 0");
            ArbDbGlobal.con().execute("update Bonds set  CurrencyVal = 1  where CurrencyVal = 0");
            ArbDbGlobal.con().execute("update EntryBonds set  CurrencyVal = 1  where CurrencyVal = 0");
            ArbDbGlobal.con().execute("update EntryBondsItems set  CurrencyVal = 1  where CurrencyVal = 0");

            //العملة الأساسية في السند التحليلي
            ArbDbGlobal.con().execute(""
                    + " update EntryBondsItems set  "
                    + "   CurrencyVal = 1 "
                    + " , CurrencyGUID = '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9'"
                    + " where Coalesce(CurrencyGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000' "
                    + " and ParentGUID in (select GUID from EntryBonds where CurrencyGUID = '9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9' and CurrencyVal = 1) ");
            //العملات الأخرى في السند التحليلي
            String sql = "select EntryBondsItems.GUID, EntryBonds.CurrencyGUID, EntryBonds.CurrencyVal "
                    + " from EntryBondsItems  "
                    + " inner join EntryBonds on EntryBonds.GUID = EntryBondsItems.ParentGUID  "
                    + " where Coalesce(EntryBondsItems.CurrencyGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000'";
            // Detail lines that inherited nothing from the base-currency statement copy their
            // header's CurrencyGUID and rate, one update per row. A line whose header also has an
            // empty CurrencyGUID keeps it empty.
            ArbDbCursor cursor = ArbDbGlobal.con().rawQuery(sql);
            cursor.moveToFirst();
            while (!(cursor.isAfterLast())) {
                // Each row's update has its own try, so a failing row is logged as DB251 and the
                // loop goes on to the next one.
                try {
                    String sqlUpd = "update EntryBondsItems set " +
                            "   CurrencyVal = " + cursor.getStr("CurrencyVal")
                            + " , CurrencyGUID = '" + cursor.getGuid("CurrencyGUID") + "' where GUID = '" + cursor.getGuid("GUID") + "'";
                    ArbDbGlobal.con().execute(sqlUpd);
                } catch (Exception e) {
                    ArbDbGlobal.addError("DB251", e);
                }
                cursor.moveToNext();
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB443", e);
        }
    }

    /**
     * Syncs the images for every GUID in tableName. Returns false after logging DB445 when the
     * query or a cursor step throws. repairImages catches its own errors, so one failed image does
     * not end the walk.
     */
    private boolean repairImagesTable(String tableName) {
        try {
            ArbDbGlobal.addMes("repairImages: " + tableName);
            ArbDbCursor cursor = null;
            try {
                String sql = "select GUID from " + tableName;
                cursor = ArbDbGlobal.con().rawQuery(sql);
                cursor.moveToFirst();
                while (!(cursor.isAfterLast())) {
                    String GUID = cursor.getGuid("GUID");
                    repairImages(GUID);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                ArbDbGlobal.addError("DB445", e);
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB446", e);
            return false;
        }
        return true;
    }

    /**
     * نسخ الصورة بين الذاكرة الخارجية و ذاكرة النظام عند عدم وجودها في إحداهما
     */
    public void repairImages(String GUID) {
        Bitmap bitmap;
        Bitmap bitmapDest;
        // First direction: an image present in external storage but absent in system storage is
        // copied into system storage. Bitmaps loaded here are passed to freeBitmap once the copy
        // or the check is done.
        try {
            bitmap = ArbDbSdcard.loadImageExternal(GUID);
            if (bitmap != null) {
                bitmapDest = ArbDbSdcard.loadImageSystem(GUID, false);
                if (bitmapDest == null) {
                    ArbDbSdcard.saveImageSystem(bitmap, GUID);
                } else {
                    ArbDbGlobal.freeBitmap(bitmapDest);
                }
                ArbDbGlobal.freeBitmap(bitmap);
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB450", e);
        }
        //تحديث الصور في الذاكرة الخارجية
        if (!ArbDbSdcard.canWriteExternal()) {
            return;
        }
        if (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Account
                && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1
                && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified
                && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.POS
        ) {
            return;
        }
        try {
            bitmap = ArbDbSdcard.loadImageSystem(GUID, false);
            if (bitmap != null) {
                bitmapDest = ArbDbSdcard.loadImageExternal(GUID);
                if (bitmapDest == null) {
                    ArbDbSdcard.saveImageExternal(bitmap, GUID);
                } else {
                    ArbDbGlobal.freeBitmap(bitmapDest);
                }
                ArbDbGlobal.freeBitmap(bitmap);
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB447", e);
        }
    }

    /**
     * تحديث الضريبة القيمية للتفاصيل التي قيمتها صفر بناء على ضريبة الصنف
     */
    public void updateVATCelsiusBill() {
        // One transaction covers the whole scan. An exception rolls back every VATCelsius update
        // made so far and is logged as DB451.
        ArbDbGlobal.con().transactionBegin();
        ArbDbCursor cursor = null;
        try {
            try {
                // CalcPrice is Price * Qty divided by the unit factor (Unity 1 to 4, else 1), plus
                // Extra minus Disc. A line is read only when IsCalVAT is 1, VAT is nonzero,
                // VATCelsius is still 0 and the bill is not imported.
                String sql = " select BillItems.GUID, Taxes.Type, Taxes.Price, BillItems.VAT, "
                        + "      BillItems.Price * BillItems.Qty / "
                        + "         Case BillItems.Unity "
                        + "                 When 4 then Materials.Unit5Fact "
                        + "                 When 3 then Materials.Unit4Fact "
                        + "                 When 2 then Materials.Unit3Fact "
                        + "                 When 1 then Materials.Unit2Fact "
                        + "                 else 1 "
                        + "            end "
                        + "           + BillItems.Extra - BillItems.Disc as CalcPrice, Taxes.Price as CalcRatio, Taxes.Type as CalcType "
                        + "     from Bills "
                        + "     inner join BillItems on BillItems.ParentGUID = Bills.GUID "
                        + "      inner join Materials on BillItems.MaterialGUID = Materials.GUID "
                        + "      inner join BillsPatterns on BillsPatterns.GUID = BillsPatternsGUID "
                        + "     inner join Taxes on Taxes.GUID = BillItems.VatGUID "
                        + "     where (IsCalVAT = 1) and (VAT <> 0) and (VATCelsius = 0) and (Bills.IsImport = 0) ";

                cursor = ArbDbGlobal.con().rawQuery(sql);
                cursor.moveToFirst();
                while (!(cursor.isAfterLast())) {
                    String GUID = cursor.getGuid("GUID");
                    int Type = cursor.getInt("Type");
                    double Price = cursor.getDouble("Price");
                    double VAT = cursor.getDouble("VAT");
                    double tax1 = ArbDbGlobal.getTax1(cursor.getDouble("CalcPrice"), cursor.getDouble("CalcRatio"), cursor.getInt("CalcType"));
                    double tax2 = VAT;
                    // The stored VAT is taken as matching the item's tax when the tax computed
                    // from CalcPrice and the stored VAT differ by zero after both are scaled by
                    // 100, as judged by isBalanceZero. Example: a computed 1.5 against a stored
                    // 1.5 gives 0, so the row matches.
                    double tax3 = (tax1 * 100) - (tax2 * 100);
                    if (ArbDbGlobal.isBalanceZero(tax3)) {
                        // A matching row stores the tax Price in VATCelsius, negated in SQL when
                        // tax Type is 0. Example: Price 15 with Type 0 writes 15.0 *-1, which is
                        // -15.
                        if (Type == 0) {
                            ArbDbGlobal.con().execSQL("update BillItems set VATCelsius = " + Price + " *-1 where GUID = '" + GUID + "'");
                        } else {
                            ArbDbGlobal.con().execSQL("update BillItems set VATCelsius = " + Price + " where GUID = '" + GUID + "'");
                        }
                    }
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            ArbDbGlobal.con().transactionSuccess();
        } catch (Exception e) {
            ArbDbGlobal.con().transactionRollback();
            ArbDbGlobal.addError("DB451", e);
        }
    }

    /**
     * تحديث الضريبة القيمية للتفاصيل التي قيمتها صفر بناء على ضريبة الصنف
     */
    public void updateVATCelsiusPos() {
        // The same scan and rule as updateVATCelsiusBill, applied to POS items, with no filter on
        // imported headers; failures roll back and are logged as DB453.
        ArbDbGlobal.con().transactionBegin();
        ArbDbCursor cursor = null;
        try {
            try {
                String sql = " select PosItems.GUID, Taxes.Type, Taxes.Price, PosItems.VAT, "
                        + "      PosItems.Price * PosItems.Qty / "
                        + "         Case PosItems.Unity "
                        + "                 When 4 then Materials.Unit5Fact "
                        + "                 When 3 then Materials.Unit4Fact "
                        + "                 When 2 then Materials.Unit3Fact "
                        + "                 When 1 then Materials.Unit2Fact "
                        + "                 else 1 "
                        + "            end "
                        + "           + PosItems.Extra - PosItems.Disc as CalcPrice, Taxes.Price as CalcRatio, Taxes.Type as CalcType "
                        + "    from Pos "
                        + "     inner join PosItems on PosItems.ParentGUID = Pos.GUID "
                        + "      inner join Materials on PosItems.MaterialGUID = Materials.GUID "
                        + "      inner join PosPatterns on PosPatterns.GUID = PosPatternsGUID "
                        + "     inner join Taxes on Taxes.GUID = PosItems.VatGUID "
                        + "     where (IsCalVAT = 1) and (VAT <> 0) and (VATCelsius = 0) ";
                cursor = ArbDbGlobal.con().rawQuery(sql);
                cursor.moveToFirst();
                while (!(cursor.isAfterLast())) {
                    String GUID = cursor.getGuid("GUID");
                    int Type = cursor.getInt("Type");
                    double Price = cursor.getDouble("Price");
                    double VAT = cursor.getDouble("VAT");
                    double tax1 = ArbDbGlobal.getTax1(cursor.getDouble("CalcPrice"), cursor.getDouble("CalcRatio"), cursor.getInt("CalcType"));
                    double tax2 = VAT;
                    double tax3 = (tax1 * 100) - (tax2 * 100);
                    if (ArbDbGlobal.isBalanceZero(tax3)) {
                        if (Type == 0) {
                            ArbDbGlobal.con().execSQL("update PosItems set VATCelsius = " + Price + " *-1 where GUID = '" + GUID + "'");
                        } else {
                            ArbDbGlobal.con().execSQL("update PosItems set VATCelsius = " + Price + " where GUID = '" + GUID + "'");
                        }
                    }
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            ArbDbGlobal.con().transactionSuccess();
        } catch (Exception e) {
            ArbDbGlobal.con().transactionRollback();
            ArbDbGlobal.addError("DB453", e);
        }
    }

    /**
     * Fills TotalFinal for bill items where it is 0 but Price is not, running one extra query per
     * item inside one transaction. A computed total of 0 leaves the row as it is.
     */
    private void updateBillItemsTotalFinalRow() {
        ArbDbGlobal.con().transactionBegin();
        ArbDbCursor cursor = null;
        try {
            try {
                String sql = " select GUID from BillItems where TotalFinal = 0 and Price <> 0";
                cursor = ArbDbGlobal.con().rawQuery(sql);
                cursor.moveToFirst();
                while (!(cursor.isAfterLast())) {
                    String GUID = cursor.getGuid("GUID");
                    double total = funBillItemsTotalFinalRow(GUID);
                    if (total != 0) {
                        ArbDbGlobal.con().execSQL("update BillItems set TotalFinal = " + total + " where GUID = '" + GUID + "'");
                    }
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            ArbDbGlobal.con().transactionSuccess();
        } catch (Exception e) {
            ArbDbGlobal.con().transactionRollback();
            ArbDbGlobal.addError("DB449", e);
        }
    }

    /**
     * Returns the line net, Price * Qty / unit factor + Extra - Disc, plus VAT only when VAT is
     * positive. Example: Price 10, Qty 3, factor 1, Extra 2, Disc 1 and VAT 3 give 34. Returns 0
     * when the item or its material row is absent, or when the query fails (logged as DB359).
     */
    private double funBillItemsTotalFinalRow(String GUID) {
        try {
            ArbDbCursor cursor = null;
            String sql = ""
                    + " select (BillItems.Price * BillItems.Qty  /  "
                    + "      case BillItems.Unity "
                    + "          When 1 then Materials.Unit2Fact "
                    + "          When 2 then Materials.Unit3Fact "
                    + "          When 3 then Materials.Unit4Fact "
                    + "          When 4 then Materials.Unit5Fact "
                    + "          else 1 "
                    + "       end "
                    + "    + BillItems.Extra - BillItems.Disc) as Total,"
                    + "    (BillItems.VAT) as VAT "
                    + "   from BillItems "
                    + "    inner join Materials on Materials.GUID = BillItems.MaterialGUID "
                    + "   where BillItems.GUID = '" + GUID + "'";
            try {
                cursor = ArbDbGlobal.con().rawQuery(sql);
                cursor.moveToFirst();
                if (cursor.isAfterLast()) {
                    return 0.0;
                }
                double Total = cursor.getDouble("Total");
                double VAT = cursor.getDouble("VAT");
                if (VAT > 0) {
                    Total += VAT;
                }
                return Total;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB359", e);
            return 0.0;
        }
    }

    /**
     * The same fill as for bill items, but at most 10000 PosItems rows are read per run. Rows not
     * reached still match TotalFinal = 0 and are picked up on a later run.
     */
    private void updatePosItemsTotalFinalRow() {
        ArbDbGlobal.con().transactionBegin();
        ArbDbCursor cursor = null;
        try {
            try {
                String sql = " select GUID from PosItems where TotalFinal = 0 and Price <> 0 LIMIT 10000 ";
                cursor = ArbDbGlobal.con().rawQuery(sql);
                cursor.moveToFirst();
                while (!(cursor.isAfterLast())) {
                    String GUID = cursor.getGuid("GUID");
                    double total = funPosItemsTotalFinalRow(GUID);
                    if (total != 0) {
                        ArbDbGlobal.con().execSQL("update PosItems set TotalFinal = " + total + " where GUID = '" + GUID + "'");
                    }
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            ArbDbGlobal.con().transactionSuccess();
        } catch (Exception e) {
            ArbDbGlobal.con().transactionRollback();
            ArbDbGlobal.addError("DB448", e);
        }
    }

    /**
     * Same computation as funBillItemsTotalFinalRow for a POS item: the net line amount plus VAT
     * only when VAT is positive, and 0 when the row is absent or the query fails.
     */
    private double funPosItemsTotalFinalRow(String GUID) {
        try {
            ArbDbCursor cursor = null;
            String sql = "  select (PosItems.Price * PosItems.Qty  /  "
                    + "      case PosItems.Unity"
                    + "          When 1 then Materials.Unit2Fact"
                    + "          When 2 then Materials.Unit3Fact"
                    + "          When 3 then Materials.Unit4Fact"
                    + "          When 4 then Materials.Unit5Fact"
                    + "          else 1"
                    + "       end"
                    + "    + PosItems.Extra - PosItems.Disc) as Total,"
                    + "    (PosItems.VAT) as VAT"
                    + "   from PosItems"
                    + "    inner join Materials on Materials.GUID = PosItems.MaterialGUID"
                    + "   where PosItems.GUID = '" + GUID + "'";
            try {
                cursor = ArbDbGlobal.con().rawQuery(sql);
                cursor.moveToFirst();
                if (cursor.isAfterLast()) {
                    return 0.0;
                }
                double Total = cursor.getDouble("Total");
                double VAT = cursor.getDouble("VAT");
                if (VAT > 0) {
                    Total += VAT;
                }
                return Total;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB359", e);
            return 0.0;
        }
    }

    /**
     * مهمة الدالة ان تقوم باعادة ضبط الكمية في حركات نقاط البيع بناء على تفاصيل الحركة
     */
    public void repairQtyItems() throws Exception {
        ArbDbCursor cursor = null;
        try {
            String sql = " select GUID, QtyItems from Pos "
                    + "  where (IsExport = 0) and (QtyItems <> 0) ";
            cursor = ArbDbGlobal.con().rawQuery(sql);
            cursor.moveToFirst();
            while (!(cursor.isAfterLast())) {
                String GUID = cursor.getGuid("GUID");
                double QtyItems = cursor.getDouble("QtyItems");
                sql = " select  sum("
                        + "    (PosItems.Qty + PosItems.BonusQty) "
                        + "    / "
                        + "    case PosItems.Unity"
                        + "      When 1 then Materials.Unit2Fact"
                        + "      When 2 then Materials.Unit3Fact"
                        + "      When 3 then Materials.Unit4Fact"
                        + "      When 4 then Materials.Unit5Fact"
                        + "      else 1"
                        + "    end"
                        + "  ) as Qty"
                        + " from PosItems "
                        + " inner join Materials on Materials.GUID = PosItems.MaterialGUID"
                        + " where PosItems.ParentGUID = '" + GUID + "'";
                // 0.0 is passed to getDoubleSQL as the default value for the sum.
                double Qty = ArbDbGlobal.con().getDoubleSQL(sql, "Qty", 0.0);
                if (!ArbDbGlobal.isBalanceZero(QtyItems)) {
                    sql = "update Pos set QtyItems = " + Double.toString(Qty) + " where GUID = '" + GUID + "'";
                    ArbDbGlobal.con().execSQL(sql);
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean updateBills0x0(String tableName) {
        return true;
    }
}
