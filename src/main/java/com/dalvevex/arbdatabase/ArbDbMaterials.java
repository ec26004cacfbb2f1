/*
 * Computes a unit cost or sales price for one material by building SQL over the Materials, Bills,
 * BillItems and BillsPatterns tables and reading the result through ArbDbCursor or single-value
 * helpers. getCost is the dispatcher: it maps a numeric method code to a maximum, middle,
 * running-average, last-purchase or last-purchase-with-deductions cost, or to a stored price read
 * by getPrice. Several methods fall back on getCostLastPurchase when their own calculation yields
 * zero or no quantity, and getPrice calls it for a price field named LAST. Methods keep no shared
 * state; each logs exceptions through ArbDbGlobal.addError and returns a fallback value instead of
 * throwing.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbSQLClass;

/**
 * Holds only static methods and no fields; any cursor a method opens is closed again in that
 * method's finally block.
 */
public class ArbDbMaterials {


    /**
     * Returns the cost of one material by the method chosen in costPriceMethod, or 0 if the chosen
     * calculation throws. The VAT flags and date range are passed through to the cost methods,
     * while codes 7 to 13 use only dateTo and ignore the other three arguments.
     */
    public static double getCost(String materialGUID, int costPriceMethod, boolean vatAdd, boolean vatInPrice,
                                 String dateFrom, String dateTo) {
        double ret = 0;

        try {

            // Codes 0 and 4 both use the maximum cost, 5 and 6 both use the running average, and
            // any code outside 0 to 13, including negatives, uses the last purchase cost.
            if (costPriceMethod == 0) {
                ret = getCostMaximum(materialGUID, vatAdd, vatInPrice, dateFrom, dateTo);
            } else if (costPriceMethod == 1) {
                ret = getCostMiddle(materialGUID, vatAdd, vatInPrice, dateFrom, dateTo);
            } else if (costPriceMethod == 2) {
                ret = getCostLastPurchase(materialGUID, vatAdd, vatInPrice, dateFrom, dateTo);
            } else if (costPriceMethod == 3) {
                ret = getCostLastPurchaseDeductions(materialGUID, vatAdd, vatInPrice, dateFrom, dateTo);
            } else if (costPriceMethod == 4) {
                ret = getCostMaximum(materialGUID, vatAdd, vatInPrice, dateFrom, dateTo);
            } else if (costPriceMethod == 5) {
                ret = getCostAverage(materialGUID, vatAdd, vatInPrice, dateFrom, dateTo);
            } else if (costPriceMethod == 6) {
                ret = getCostAverage(materialGUID, vatAdd, vatInPrice, dateFrom, dateTo);
            } else if (costPriceMethod == 7) {
                // Codes 7 to 13 map to price numbers 1 to 7 in order, each with qty 1 and unitity
                // 0, so getPrice returns the default-unit price; for example, code 9 reads price
                // number 3.
                ret = getPrice(materialGUID, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", 1, 1, dateTo, true, 0);
            } else if (costPriceMethod == 8) {
                ret = getPrice(materialGUID, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", 1, 2, dateTo, true, 0);
            } else if (costPriceMethod == 9) {
                ret = getPrice(materialGUID, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", 1, 3, dateTo, true, 0);
            } else if (costPriceMethod == 10) {
                ret = getPrice(materialGUID, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", 1, 4, dateTo, true, 0);
            } else if (costPriceMethod == 11) {
                ret = getPrice(materialGUID, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", 1, 5, dateTo, true, 0);
            } else if (costPriceMethod == 12) {
                ret = getPrice(materialGUID, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", 1, 6, dateTo, true, 0);
            } else if (costPriceMethod == 13) {
                ret = getPrice(materialGUID, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", 1, 7, dateTo, true, 0);
            } else {
                ret = getCostLastPurchase(materialGUID, vatAdd, vatInPrice, dateFrom, dateTo);
            }


        } catch (Exception ex) {
            // The called methods catch their own exceptions, so this mostly guards the dispatch
            // itself; ret keeps whatever was assigned before the failure, normally 0.
            ArbDbGlobal.addError("DB288", ex);
        }

        return ret;
    }


    /**
     * Reads a stored price for one unit of a material from the Materials row, or 0 when the row is
     * missing or the query fails. Of the arguments, only materialGUID, priceNumber and unitity
     * affect the result; the others are accepted but not read in this method.
     */
    public static double getPrice(String materialGUID, String priceCustGUID, String custGUID, String locationGUID, double qty,
                                  int priceNumber, String date, boolean priceVAT, int unitity) {
        double ret = 0;

        // The column name prefix comes from ArbDbGlobal.getPriceField; the unit columns are formed
        // by appending 2 to 5 to it, so a prefix P selects P, P2, P3, P4 and P5.
        String priceField = ArbDbGlobal.getPriceField(priceNumber);
        String qryPrices = "";
        String qry = "";

        // When the prefix is the string "0", no price column is read and all five prices come back
        // as zero, though the unit factors are still loaded.
        if (priceField.equals("0")) {
            qryPrices = qryPrices + " select Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact,  0 as Price1, 0 as Price2, 0 as Price3, 0 as Price4, 0 as Price5 ";
        } else {
            qryPrices = qryPrices + " select Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact, " + priceField + " as Price1, " + priceField + "2 as Price2, " + priceField + "3 as Price3, " +
                    priceField + "4 as Price4, " + priceField + "5 as Price5 ";
        }

        qry = qryPrices + " from Materials ";
        qry = qry + " where GUID = '" + sqlText(materialGUID) + "' ";

        ArbDbCursor dtTemp = null;

        try {

            dtTemp = ArbDbGlobal.conSync().rawQuery(qry);
            // An empty result leaves the cursor after the last row, so the block is skipped and
            // ret stays 0.
            dtTemp.moveToFirst();

            if (!dtTemp.isAfterLast()) {

                // Index 0 holds the default-unit price and indexes 1 to 4 the prices of units 2 to
                // 5; unitFact index 0 holds Unit2Fact, so unitFact[i-1] pairs with sysPrice[i].
                double[] sysPrice = new double[5]; //0)Default, 1)Unit2, 2)Unit3, 3)Unit4, 4)Unit5
                double[] unitFact = new double[4];

                sysPrice[0] = dtTemp.getDouble("Price1");
                sysPrice[1] = dtTemp.getDouble("Price2");
                sysPrice[2] = dtTemp.getDouble("Price3");
                sysPrice[3] = dtTemp.getDouble("Price4");
                sysPrice[4] = dtTemp.getDouble("Price5");
                unitFact[0] = dtTemp.getDouble("Unit2Fact");
                unitFact[1] = dtTemp.getDouble("Unit3Fact");
                unitFact[2] = dtTemp.getDouble("Unit4Fact");
                unitFact[3] = dtTemp.getDouble("Unit5Fact");

                ArbDbGlobal.addMes("priceField: " + priceField);

                // For a LAST field the stored columns are replaced by the last purchase cost
                // scaled by each unit factor; for example, a cost of 3 with Unit2Fact 12 gives a
                // unit 2 price of 36.
                if (priceField.toUpperCase().equals("LAST")) {
                    // Empty dates and both VAT flags set to false mean the last purchase is taken
                    // without a date bound and without VAT added.
                    sysPrice[0] = getCostLastPurchase(materialGUID, false, false, "", "");
                    sysPrice[1] = sysPrice[0] * unitFact[0];
                    sysPrice[2] = sysPrice[0] * unitFact[1];
                    sysPrice[3] = sysPrice[0] * unitFact[2];
                    sysPrice[4] = sysPrice[0] * unitFact[3];
                }

                // unitity 1 to 4 selects units 2 to 5; 0 and any other value fall through to the
                // default-unit price.
                if (unitity == 1) {
                    ret = sysPrice[1];
                } else if (unitity == 2) {
                    ret = sysPrice[2];
                } else if (unitity == 3) {
                    ret = sysPrice[3];
                } else if (unitity == 4) {
                    ret = sysPrice[4];
                } else {
                    ret = sysPrice[0];
                }

            }

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB287", ex);
        } finally {
            // Closing errors are swallowed so they cannot replace the computed price.
            try {
                if (dtTemp != null)
                    dtTemp.close();
            } catch (Exception ex) {
            }
        }

        return ret;
    }

    /**
     * Computes a running weighted-average cost of one material by replaying its posted,
     * non-deleted bills in date and number order between the two dates. Each line's net unit cost
     * includes its own extra and discount, optional VAT and a share of the bill-level extra and
     * discount. Rows whose bill pattern affects cost price update the average: types 0 and 4 blend
     * it in, type 2 takes it back out. If the result is 0, the last purchase cost is returned
     * instead; any exception returns 0.
     */
    public static double getCostAverage(String strMaterialGUID, boolean VATAdd, boolean VATInPrice, String strFromDate,
                                        String strToDate) {
        double ret = 0;
        double dblCost = 0;
        double totalQty = 0;

        double dblPrice = 0;
        double dblQty = 0;
        double dblVAT = 0;
        double dblExtra = 0;
        double dblDisc = 0;

        double dblTotalBill = 0;
        double dblTotalExtra = 0;
        double dblTotalDisc = 0;

        ArbDbCursor dtTemp = null;
        boolean blnIsAffectCostPrice = false;

        try {

            // Price is converted to the base unit by dividing by the line's unit factor, with a
            // factor of 0 treated as 1. Qty is divided by that guarded factor and multiplied by
            // the raw factor, so a factor of 12 with Qty 3 yields 3 again, while a raw factor of 0
            // yields 0 and the row then fails the non-zero quantity check below. Both date bounds
            // are always applied, so callers must supply both dates.
            String qry =
                    " select " +
                            " " +
                            " (BillItems.Price) " +
                            "          /   " +
                            " case BillItems.Unity " +
                            "     when 1 then case Materials.Unit2Fact when 0 then 1 else Materials.Unit2Fact end " +
                            "     when 2 then case Materials.Unit3Fact when 0 then 1 else Materials.Unit3Fact end " +
                            "     when 3 then case Materials.Unit4Fact when 0 then 1 else Materials.Unit4Fact end " +
                            "     when 4 then case Materials.Unit5Fact when 0 then 1 else Materials.Unit5Fact end " +
                            " else 1 " +
                            " end as Price " +
                            " " +
                            " , " +
                            " case BillItems.Unity " +
                            "     when 1 then (BillItems.Qty) / case Materials.Unit2Fact when 0 then 1 else Materials.Unit2Fact end " +
                            "     when 2 then (BillItems.Qty) / case Materials.Unit3Fact when 0 then 1 else Materials.Unit3Fact end " +
                            "     when 3 then (BillItems.Qty) / case Materials.Unit4Fact when 0 then 1 else Materials.Unit4Fact end " +
                            "     when 4 then (BillItems.Qty) / case Materials.Unit5Fact when 0 then 1 else Materials.Unit5Fact end " +
                            " else (BillItems.Qty) " +
                            " end " +
                            " * " +
                            " case BillItems.Unity " +
                            "     when 1 then Materials.Unit2Fact " +
                            "     when 2 then Materials.Unit3Fact " +
                            "     when 3 then Materials.Unit4Fact " +
                            "     when 4 then Materials.Unit5Fact " +
                            " else 1 " +
                            " end as Qty " +
                            " " +
                            " , " +
                            " BillItems.Extra " +
                            " , BillItems.Disc " +
                            " , BillItems.VAT " +
                            " , (Bills.Total) as TotalBill " +
                            " , (Bills.Disc) as TotalDisc " +
                            " , (Bills.Extra) as TotalExtra " +
                            " , IsInput " +
                            " , BillType " +
                            " , IsAffectCostPrice " +
                            " from Bills " +
                            " inner join BillItems on BillItems.ParentGUID = Bills.GUID " +
                            " inner join Materials on BillItems.MaterialGUID = Materials.GUID " +
                            " INNER JOIN BillsPatterns ON Bills.BillsPatternsGUID = BillsPatterns.GUID " +
                            " where (Bills.Date >= '" + sqlText(strFromDate) + "' and Bills.Date <= '" + sqlText(strToDate) + "') " +
                            " and (MaterialGUID = '" + sqlText(strMaterialGUID) + "') " +
                            " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) " +
                            " and (Bills.IsRecycleBin = 0) " +
                            " order by Bills.Date, Bills.Number ";

            // The chronological ordering matters because each row's update depends on the average
            // and quantity accumulated from all earlier rows.
            dtTemp = ArbDbGlobal.con().rawQuery(qry);

            dtTemp.moveToFirst();

            // ret holds the running average and totalQty the running stock quantity; both start at
            // 0 and are updated row by row.
            while (!dtTemp.isAfterLast()) {


                int billType = dtTemp.getInt("BillType");
                dblPrice = dtTemp.getDouble("Price");
                dblQty = dtTemp.getDouble("Qty");
                dblExtra = dtTemp.getDouble("Extra");
                dblDisc = dtTemp.getDouble("Disc");
                dblVAT = dtTemp.getDouble("VAT");
                boolean isInput = dtTemp.getBool("IsInput");

                dblTotalBill = dtTemp.getDouble("TotalBill");
                dblTotalExtra = dtTemp.getDouble("TotalExtra");
                dblTotalDisc = dtTemp.getDouble("TotalDisc");
                blnIsAffectCostPrice = dtTemp.getBool("IsAffectCostPrice");

                // Only bill types 0, 4 and 2 with a non-zero quantity produce a line cost; for
                // example, price 10, qty 4, extra 8 and discount 4 give 10 + 2 - 1 = 11 per unit.
                if ((billType == 0 || billType == 4 || billType == 2) && (dblQty != 0)) {

                    // (Price + Extra - Disc + VAT) / Qty

                    if (dblExtra != 0)      dblCost = dblPrice + dblExtra / dblQty;
                    else    dblCost = dblPrice;


                    if (dblDisc != 0)   dblCost = dblCost - dblDisc / dblQty;


                    // Line VAT is spread per unit only when prices exclude VAT, VAT is to be
                    // added, and both VAT and the cost so far are positive.
                    if (!VATInPrice && dblVAT > 0 && dblCost > 0 && VATAdd)
                        dblCost += dblVAT / dblQty;


                    // Total Extra for All Items
                    if (dblTotalExtra != 0 && dblTotalBill != 0)
                        dblCost += (((dblPrice * dblQty) * dblTotalExtra) / dblTotalBill) / dblQty;

                    // Total Disc for All Items
                    if (dblTotalDisc != 0 && dblTotalBill != 0)
                        dblCost -= (((dblPrice * dblQty) * dblTotalDisc) / dblTotalBill) / dblQty;

                    // The bill-level shares are proportional to the line value; with line value
                    // 40, bill total 100 and bill extra 10 the line bears 4, which adds 1 per unit
                    // for qty 4.
                    double dblAmount;
                    double dblNewQty;

                    // Lines whose bill pattern does not affect cost price leave the average
                    // unchanged, but their quantity still moves totalQty below.
                    if (blnIsAffectCostPrice) {

                        if (billType == 0 || billType == 4) {

                            if (dblQty == 0)
                                ;


                            else if (totalQty > 0) {

                                // Weighted average of the running cost and this line
                                dblAmount = (ret * totalQty) + (dblCost * dblQty);
                                // With a running average of 10 over 5 units and a new line of 5
                                // units at 13, the amount is 50 + 65 = 115 and the new average is
                                // 115 / 10 = 11.5.
                                dblNewQty = dblQty + totalQty;
                                ret = dblAmount / dblNewQty;
                            } else
                                ret = dblCost;

                        }
                        else if (billType == 2) {

                            // A type 2 line reverses its own contribution: from 11.5 over 10
                            // units, removing 2 units at 12 gives (115 - 24) / 8 = 11.375; the
                            // average is kept as is when no stock is recorded or the result would
                            // divide by zero.
                            if (totalQty > 0) {

                                dblNewQty = totalQty - dblQty;
                                if (dblNewQty != 0) {
                                    dblAmount = (totalQty * ret) - (dblQty * dblCost);
                                    ret = dblAmount / dblNewQty;
                                }
                            }

                        }

                    }


                }


                // Every row, counted in cost or not, moves the stock quantity: input bills add
                // their quantity and all other bills subtract it.
                if (!isInput) dblQty = dblQty * -1;
                totalQty += dblQty;

                dtTemp.moveToNext();

            }

            // A zero average, whether from no qualifying rows or from costs that cancel out, is
            // replaced by the last purchase cost for the same range and flags.
            if (ret == 0)
                ret = getCostLastPurchase(strMaterialGUID, VATAdd, VATInPrice, strFromDate, strToDate);

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB287", ex);
            // A failed query or a row-read error discards any partial average.
            ret = 0;
        } finally {
            try {
                if (dtTemp != null)
                    dtTemp.close();
            } catch (Exception ex) {
            }
        }

        return ret;
    }


    /**
     * Computes the mean purchase cost of a material as the summed net line value divided by the
     * summed quantity, over posted, non-deleted input bills whose pattern affects cost price.
     * Bonus quantity is included in the divisor, so free units lower the mean. When the summed
     * quantity is 0 the last purchase cost is returned instead; any exception returns 0.
     */
    public static double getCostMiddle(String strMaterialGUID, boolean VATAdd, boolean VATInPrice, String strFromDate,
                                       String strToDate) {
        double ret = 0;
        double dblAmount = 0;
        double dblQty = 0;
        double dblVAT = 0;
        ArbDbCursor dtTemp = null;

        try {

            String qry =

                    " select " +
                            " " +
                            " sum(BillItems.VAT) as VAT, " +
                            " sum(BillItems.Qty + BillItems.BonusQty) as Qty, ";


            // Each line value is price times quantity plus extra minus discount, divided by the
            // line's unit factor without a zero guard; for example, lines worth 600 and 400 over
            // 40 units plus 10 bonus give 1000 / 50 = 20.
            qry = qry + " sum( ";

            qry = qry + " (BillItems.Price * BillItems.Qty + BillItems.Extra - BillItems.Disc) ";

            qry = qry + " /Case BillItems.Unity " +
                    " When 1 then Materials.Unit2Fact " +
                    " When 2 then Materials.Unit3Fact " +
                    " When 3 then Materials.Unit4Fact " +
                    " When 4 then Materials.Unit5Fact " +
                    " else 1 end " +
                    " ) as Amount " +
                    " " +
                    " from BillItems " +
                    " inner join Bills on Bills.GUID = BillItems.ParentGUID " +
                    " inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID " +
                    " inner join Materials on Materials.GUID = BillItems.MaterialGUID " +
                    " where BillItems.MaterialGUID = '" + sqlText(strMaterialGUID) + "' " +
                    " and (BillItems.Qty <> 0) " +

                    " and (IsInput = 1) and (BillsPatterns.IsAffectCostPrice = 1) " +

                    " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) " +

                    " and (Bills.IsRecycleBin = 0) ";


            // Each date bound is added only when its string is not empty, so either end of the
            // range can be left open.
            if (!strFromDate.equals(""))
                qry = qry + " and (Bills.Date >= '" + sqlText(strFromDate) + "') ";

            if (!strToDate.equals(""))
                qry = qry + " and (Bills.Date <= '" + sqlText(strToDate) + "') ";

            dtTemp = ArbDbGlobal.con().rawQuery(qry);
            dtTemp.moveToFirst();

            // An aggregate query returns one row; when no lines match, the sums read through the
            // cursor and the branches below decide the result.
            if (!dtTemp.isAfterLast()) {

                dblAmount = dtTemp.getDouble("Amount");
                // When prices already include VAT the summed amount is used unchanged; otherwise
                // positive VAT is added only with VATAdd, and negative VAT only without it, both
                // only while the amount is positive.
                if (!VATInPrice) {

                    dblVAT = dtTemp.getDouble("VAT");
                    if (dblAmount > 0 && dblVAT > 0 && VATAdd)
                        dblAmount += dblVAT;


                    if (dblAmount > 0 && dblVAT < 0 && !VATAdd)
                        dblAmount += dblVAT;

                }

                dblQty = dtTemp.getDouble("Qty");
                // The last-purchase fallback receives the same flags and dates, so its result
                // follows the same VAT rules.
                if (dblQty != 0) ret = (dblAmount / dblQty);
                else ret = getCostLastPurchase(strMaterialGUID, VATAdd, VATInPrice, strFromDate, strToDate);

            }

            // The cursor is closed on the success path and set to null so that the finally block
            // does not close it a second time.
            dtTemp.close();
            dtTemp = null;

        } catch (Exception ex) {
            // ret is reset so the caller never receives a partially computed value.
            ArbDbGlobal.addError("DB286", ex);
            ret = 0;
        } finally {
            try {
                if (dtTemp != null) {
                    dtTemp.close();
                }
            } catch (Exception ex) {
            }
        }

        return ret;
    }


    /**
     * Returns the highest per-unit purchase cost found for a material on posted, non-deleted input
     * bills whose pattern affects cost price, adjusted by the same VAT rules as the other cost
     * methods. The per-unit cost of a line is price divided by its unit factor plus extra minus
     * discount spread over its quantity. With no matching line the result is 0, with no
     * last-purchase fallback; any exception also returns 0.
     */
    public static double getCostMaximum(String MatGUID, boolean VATAdd, boolean VATInPrice, String strFromDate,
                                        String strToDate) {
        double ret = 0;
        double dblAmount = 0;
        double dblVAT = 0;

        ArbDbCursor dtTemp = null;

        try {

            // The VAT column is VAT per unit; because rows are grouped by VAT and quantity, it is
            // the same for every line in a group.
            String qry =
                    " select " +
                            " (BillItems.VAT / BillItems.Qty) as VAT, " +
                            " Max(  BillItems.Price " +
                            " /  Case BillItems.Unity " +
                            " When 1 then Materials.Unit2Fact " +
                            " When 2 then Materials.Unit3Fact " +
                            " When 3 then Materials.Unit4Fact " +
                            " When 4 then Materials.Unit5Fact " +
                            " else 1 end + ((BillItems.Extra-BillItems.Disc)/BillItems.Qty) " +
                            " ) as Amount " +
                            " " +
                            " from BillItems " +
                            " inner join Bills on Bills.GUID = BillItems.ParentGUID " +
                            " inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID " +
                            " inner join Materials on Materials.GUID = BillItems.MaterialGUID " +
                            " where BillItems.MaterialGUID = '" + sqlText(MatGUID) + "' " +
                            " and (BillItems.Qty <> 0) " +
                            " and (IsInput = 1) and (BillsPatterns.IsAffectCostPrice = 1) " +
                            " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) " +
                            " and (Bills.IsRecycleBin = 0) ";

            // Empty date strings leave that side of the range unbounded.
            if (!strFromDate.equals(""))
                qry += " and (Bills.Date >= '" + sqlText(strFromDate) + "') ";

            if (!strToDate.equals(""))
                qry += " and (Bills.Date <= '" + sqlText(strToDate) + "') ";

            // Grouping by line VAT and quantity yields one maximum per group, and the descending
            // order puts the largest of them in the first row, which is the only row read.
            qry += " group by BillItems.VAT, BillItems.Qty order by Amount DESC ";


            dtTemp = ArbDbGlobal.con().rawQuery(qry);
            dtTemp.moveToFirst();

            if (!dtTemp.isAfterLast()) {

                dblAmount = dtTemp.getDouble("Amount");

                // VAT is added from the winning group only; prices marked as already including VAT
                // are returned without change.
                if (!VATInPrice) {

                    dblVAT = dtTemp.getDouble("VAT");
                    if (dblAmount > 0 && dblVAT > 0 && VATAdd)
                        dblAmount += dblVAT;


                    if (dblAmount > 0 && dblVAT < 0 && !VATAdd)
                        dblAmount += dblVAT;

                }

                ret = dblAmount;

            }

            dtTemp.close();
            dtTemp = null;

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB285", ex);
            ret = 0;
        } finally {
            try {
                if (dtTemp != null) {
                    dtTemp.close();
                }
            } catch (Exception ex) {
            }
        }

        return ret;
    }

    /**
     * Returns the per-unit cost from the most recent posted, non-deleted input bill line of a
     * material whose pattern affects cost price, with the standard VAT adjustment. Only the upper
     * date bound is applied; strFromDate is accepted but not read. When no line matches, the
     * Materials.Last column of the material is returned instead, and any exception returns 0.
     */
    public static double getCostLastPurchase(String MatGUID, boolean VATAdd, boolean VATInPrice, String strFromDate,
                                             String strToDate) {
        double ret = 0;
        double dblAmount = 0;
        double dblVAT = 0;
        String qry;
        String strActionBill = "";
        ArbDbCursor dtTemp = null;

        try {
            // SQL Server takes the row limit as top 1 after select, while other connection types
            // get LIMIT 1 appended at the end of the query.
            if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
                strActionBill = " select top 1 ";
            else
                strActionBill = "select";


            // Amount is the line price converted to the base unit plus the line's net extra per
            // unit; for price 24 in a unit with factor 12, extra 6, discount 2 and qty 4 it is 2 +
            // 1 = 3.
            qry = strActionBill + " (BillItems.VAT / BillItems.Qty) as VAT," +

                    " BillItems.Price " +
                    " /  Case BillItems.Unity " +
                    " When 1 then Materials.Unit2Fact " +
                    " When 2 then Materials.Unit3Fact " +
                    " When 3 then Materials.Unit4Fact " +
                    " When 4 then Materials.Unit5Fact " +
                    " else 1 end + ((BillItems.Extra-BillItems.Disc)/BillItems.Qty) " +
                    " as Amount " +
                    " " +
                    " from BillItems " +
                    " inner join Bills on Bills.GUID = BillItems.ParentGUID " +
                    " inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID " +
                    " inner join Materials on Materials.GUID = BillItems.MaterialGUID " +
                    " where (BillItems.MaterialGUID = '" + sqlText(MatGUID) + "') " +
                    " and (BillItems.Qty <> 0) " +
                    " and (IsInput = 1) and (BillsPatterns.IsAffectCostPrice = 1) " +
                    " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) " +
                    " and (Bills.IsRecycleBin = 0) ";

            if (!strToDate.equals(""))
                qry = qry + " and (Bills.Date <= '" + sqlText(strToDate) + "') ";

            // Latest date first, and the highest bill number within that date, so the first row is
            // the last purchase.
            qry = qry + " order by Bills.Date DESC, Bills.Number DESC ";

            if (ArbDbGlobal.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL)
                qry = qry + " LIMIT 1 ";

            dtTemp = ArbDbGlobal.con().rawQuery(qry);
            dtTemp.moveToFirst();

            // When no bill line qualifies, the stored Last column of the material is read through
            // the sync connection, with 0 as the default; no VAT adjustment is applied to it.
            if (!dtTemp.isAfterLast()) {

                dblAmount = dtTemp.getDouble("Amount");

                if (!VATInPrice) {

                    dblVAT = dtTemp.getDouble("VAT");
                    if (dblAmount > 0 && dblVAT > 0 && VATAdd)
                        dblAmount += dblVAT;

                    if (dblAmount > 0 && dblVAT < 0 && !VATAdd)
                        dblAmount += dblVAT;

                }


                ret = dblAmount;

            } else
                ret = ArbDbGlobal.conSync().getValueDouble("Materials", "Last", "GUID = '" + sqlText(MatGUID) + "'", 0);


            dtTemp.close();
            dtTemp = null;

            // Returning inside the try still runs the finally block, which finds the cursor
            // already closed and set to null.
            return ret;

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB284", ex);
            return 0;
        } finally {
            try {
                if (dtTemp != null)
                    dtTemp.close();
            } catch (Exception ex) {
            }
        }

    }


    /**
     * Returns the last purchase cost, computed as in getCostLastPurchase, scaled by the ratio of
     * that bill's net total to its gross total so bill-level deductions are reflected. Only the
     * upper date bound is applied. Unlike getCostLastPurchase, no matching line gives 0 rather
     * than the Materials.Last value; any exception returns 0.
     */
    public static double getCostLastPurchaseDeductions(String MatGUID, boolean VATAdd, boolean VATInPrice,
                                                       String strFromDate, String strToDate) {
        double ret = 0;

        double dblAmount = 0, dblVAT = 0, dblBillTotal = 0, dblBillTotalNet = 0;
        String strActionBill = "";
        ArbDbCursor dtTemp = null;

        try {

            if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
                strActionBill = " select top 1 ";
            else
                strActionBill = "select";

            // Bills.Total and Bills.TotalNet are read from the same row as the line amount, so the
            // ratio belongs to the bill of that last purchase.
            String qry = strActionBill + " (BillItems.VAT / BillItems.Qty) as VAT, " +

                    " BillItems.Price " +
                    " /  Case BillItems.Unity " +
                    " When 1 then Materials.Unit2Fact " +
                    " When 2 then Materials.Unit3Fact " +
                    " When 3 then Materials.Unit4Fact " +
                    " When 4 then Materials.Unit5Fact " +
                    " else 1 end + ((BillItems.Extra-BillItems.Disc)/BillItems.Qty) " +
                    " as Amount, Bills.Total as BillTotal, Bills.TotalNet as BillTotalNet " +
                    " " +
                    " from BillItems " +
                    " inner join Bills on Bills.GUID = BillItems.ParentGUID " +
                    " inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID " +
                    " inner join Materials on Materials.GUID = BillItems.MaterialGUID " +
                    " where BillItems.MaterialGUID = '" + sqlText(MatGUID) + "' " +
                    " and (BillItems.Qty <> 0) " +
                    " and (IsInput = 1) and (BillsPatterns.IsAffectCostPrice = 1) " +
                    " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) " +
                    " and (Bills.IsRecycleBin = 0) ";

            if (!strToDate.equals(""))
                qry = qry + " and (Bills.Date <= '" + sqlText(strToDate) + "') ";

            qry = qry + " order by Bills.Date DESC, Bills.Number DESC ";

            if (ArbDbGlobal.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL)
                qry = qry + " LIMIT 1 ";


            dtTemp = ArbDbGlobal.con().rawQuery(qry);
            dtTemp.moveToFirst();

            if (!dtTemp.isAfterLast()) {

                dblAmount = dtTemp.getDouble("Amount");
                dblBillTotal = dtTemp.getDouble("BillTotal");
                dblBillTotalNet = dtTemp.getDouble("BillTotalNet");

                if (!VATInPrice) {

                    dblVAT = dtTemp.getDouble("VAT");
                    if (dblAmount > 0 && dblVAT > 0 && VATAdd)
                        dblAmount += dblVAT;


                    if (dblAmount > 0 && dblVAT < 0 && !VATAdd)
                        dblAmount += dblVAT;

                }


                // The scaling reduces to amount times TotalNet / Total; for an amount of 20 on a
                // bill with total 200 and net total 180 it gives 18, and a zero bill total leaves
                // the amount unscaled.
                if (dblBillTotal != 0)
                    dblAmount = dblAmount * ((dblBillTotalNet * 100) / dblBillTotal) / 100;

                ret = dblAmount;

            }
            dtTemp.close();
            dtTemp = null;

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB280", ex);
            ret = 0;
        } finally {
            try {
                if (dtTemp != null)
                    dtTemp.close();
            } catch (Exception ex) {
            }
        }

        return ret;

    }


    /**
     * Returns the price of the most recent sale line of a material in the given unit, taken from
     * posted, non-deleted output bills whose pattern affects customer prices, or 0 when none is
     * found or the query fails.
     */
    public static double getLastCustSales(String MatGUID, int Unit, String CustGUID) {

        double ret = 0;
        String strActionBill = "";

        try {

            if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
                strActionBill = " select top 1 ";
            else
                strActionBill = "select";


            // Unit is compared with BillItems.Unity directly, so it uses the same numbering as the
            // line's unit index.
            String qry = strActionBill + " " +
                    " BillItems.Price as Price from BillItems " +
                    " inner join Bills on Bills.GUID = BillItems.ParentGUID " +
                    " inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID " +
                    " inner join Materials on Materials.GUID = BillItems.MaterialGUID " +
                    " where BillItems.MaterialGUID = '" + sqlText(MatGUID) + "' " +
                    " and (IsInput = 0) and (BillsPatterns.IsAffectCustPrice = 1) " +
                    " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) " +
                    " and (Bills.IsRecycleBin = 0) " +
                    " and (BillItems.Unity = " + Integer.toString(Unit) + ") ";


            // Any GUID other than this literal restricts the search to bills of that customer; the
            // literal itself leaves bills of every customer eligible.
            if (!CustGUID.equals("00000000-0000-0000-0000-000000000000"))
                qry = qry + " and (Bills.CustGUID = '" + sqlText(CustGUID) + "') ";

            // Only the bill number decides which sale is the latest, without the bill date.
            qry = qry + " order by Bills.Number DESC ";

            if (ArbDbGlobal.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL)
                qry = qry + " LIMIT 1 ";


            // The price is stored as entered for the line's unit, so no unit-factor conversion is
            // applied here.
            ret = ArbDbGlobal.con().getDoubleSQL(qry, "Price", 0.0);

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB279", ex);
        }

        return ret;

    }


    /**
     * Looks up a branch-specific price of a material for the current user's branch, choosing the
     * unit column from Unit, and returns DefaultValue when the query throws; DefaultValue is also
     * passed to getDoubleSQL as its fallback.
     */
    public static double getPriceBranch(String MatGUID, int PriceID, int Unit, double DefaultValue) {

        double ret = DefaultValue;

        try {

            String strActionBill = "";

            // The row-limit syntax is chosen from the sync connection's own type, since the query
            // also runs on that connection.
            if (ArbDbGlobal.conSync().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
                strActionBill = " select top 1 ";
            else
                strActionBill = "select";


            // Unit is written into the SQL as a number literal; 1 to 4 select PriceUnit2 to
            // PriceUnit5 and every other value selects PriceUnit1.
            String qry = strActionBill +
                    " case " + Integer.toString(Unit) + "  " +
                    " When 1 then PriceUnit2 " +
                    " When 2 then PriceUnit3 " +
                    " When 3 then PriceUnit4 " +
                    " When 4 then PriceUnit5 " +
                    " else PriceUnit1 end as Price " +

                    " " +

                    " from PriceBranch " +
                    " where PriceBranch.PriceID = " + Integer.toString(PriceID) +
                    " and PriceBranch.BranchGUID = '" + sqlText(ArbDbUser.customize.branchGUID) + "'" +
                    " and PriceBranch.MaterialGUID = '" + sqlText(MatGUID) + "'";


            if (ArbDbGlobal.conSync().typeSQL != ArbSQLClass.TypeSQL.MSSQL)
                qry += " LIMIT 1 ";


            // ret starts as DefaultValue, so an exception in any step before this assignment
            // leaves the caller's default in place.
            ret = ArbDbGlobal.conSync().getDoubleSQL(qry, "Price", DefaultValue);

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB278", ex);
        }

        return ret;

    }


    /**
     * Looks up an entry in BarcodeMat by barcode and returns the material barcode of the unit
     * recorded in its DefUnit column, or an empty string when the query fails.
     */
    public static String funGetBarcodeMat(String strBarcode) {
        try {

            // Quotes are doubled so the barcode stays a literal in the query
            String barcodeValue = strBarcode == null ? null : strBarcode.replace("'", "''");

            // DefUnit 0 to 4 selects Barcode to Barcode5; a null DefUnit becomes -1 through
            // Coalesce and, like any other value, yields an empty string.
            String strQry = "" +
                    "select " +
                    "  case Coalesce(BarcodeMat.DefUnit, -1)  " +
                    "  when 0 then Materials.Barcode  " +
                    "  when 1 then Materials.Barcode2  " +
                    "  when 2 then Materials.Barcode3  " +
                    "  when 3 then Materials.Barcode4  " +
                    "  when 4 then Materials.Barcode5  " +
                    "  else ''" +
                    " end as Barcode" +
                    " from BarcodeMat " +
                    " inner join Materials on Materials.GUID = BarcodeMat.MaterialGUID" +
                    " where BarcodeMat.Barcode = '" + barcodeValue + "'";

            // The query text variable is reused to hold the result, with an empty string passed as
            // the default.
            strQry = ArbDbGlobal.conSync().getValueSQL(strQry, "Barcode", "");
            return strQry;
        } catch (Exception e) {
            ArbDbGlobal.addError("DB278", e);
        }
        return "";


    }

    // Doubles quotes so the value stays a literal in the query
    private static String sqlText(String value) {
        // A null argument is returned as null instead of raising an exception.
        return value == null ? null : value.replace("'", "''");
    }

}
