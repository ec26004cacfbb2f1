package com.taldavik.accapp;

import android.widget.LinearLayout;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbDeleteDemoDB;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class MainApp extends MainServer {

    private boolean isVerticalMain = false;
    private BillsPatterns[] posPatternsID;
    private BillsPatterns[] transferPatternsID;
    private BillsPatterns[] assemblePatternsID;
    private BillsPatterns[] billsPatternsID;
    private BillsPatterns[] bondsPatternsID;
    private BillsPatterns[] bondsHrPatternsID;
    private BillsPatterns[] posBondsPatternsID;
    private String waiterPosID = "";
    private String catalogueID = "";
    private String displayScreenID = "";
    private String roleSystemID = "";
    private String roleSystemStateID = "";
    private String customerScreenID = "";
    private String adminAppID = "";
    private String ordersPOSID = "";
    private String mapTableID = "";
    private String searchWindowID = "";
    private String salesPosReportID = "";
    private String taxPosReportID = "";
    private String materialsReportID = "";
    private String partsReportID = "";
    private String usersReportID = "";
    private String bondReportID = "";
    private String cardOffersMaterialsID = "";
    private String mergerBillingID = "";
    private String deleteDemoDbID = "";
    private String billMarginsID = "";
    private String deliveryPosID = "";
    private String activationOptionsID = "";
    private String activationReportID = "";
    private String chartAccountsID = "";
    private String chartMaterialsID = "";
    private String listMaterialsID = "";
    private String cardAccountsID = "";
    private String cardCustomersID = "";
    private String cardWaitersID = "";
    private String cardTablesID = "";
    private String cardShowroomsID = "";
    private String cardPartsID = "";
    private String cardGroupsID = "";
    private String cardBranchsID = "";
    private String cardCurrencyID = "";
    private String cardCostCenterID = "";
    private String exchangeCurrenciesID = "";
    private String cardMaterialsID = "";
    private String cardStoresID = "";
    private String cardTaxesID = "";
    private String cardPricesID = "";
    private String cardNotesID = "";
    private String cardNotesCancelID = "";
    private String cardPrintersID = "";
    private String barcodePrinterID = "";
    private String smartMaterialsID = "";
    private String cardUsersID = "";
    private String entryBondsID = "";
    private String entryOpenBondID = "";
    private String revenueID = "";
    private String expensesID = "";
    private String journalVoucherID = "";
    private String movementFundID = "";
    private String balanceID = "";
    private String recordUsageStatusID = "";
    private String reportLedgerID = "";
    private String taxBondReportID = "";
    private String trialBalanceID = "";
    private String finalAccountsID = "";
    private String reportGraphID = "";
    private String accountStatementID = "";
    private String balancesCustomersID = "";
    private String dailyMovementReportID = "";
    private String articleMovementReportID = "";
    private String materialsInventoryReportID = "";
    private String materialsProfitsReportID = "";
    private String billsProfitsReportID = "";
    private String salesBillReportID = "";
    private String recycleBinBillID = "";
    private String recycleBinBondID = "";
    private String taxBillReportID = "";
    private String appointmentsID = "";
    private String reviewsID = "";
    private String reviewsReportID = "";
    private String cardPatientsID = "";
    private String cardAppointmentsID = "";
    private String cardTypeAppointmentsID = "";
    private String employeePermanenceID = "";
    private String cardEmployeesID = "";
    private String cardSalarySystemID = "";
    private String cardPermanencesID = "";
    private String permanenceReportID = "";
    private String cardHrPartsID = "";
    private String cardJobsID = "";
    private String cardWorkShiftID = "";

    /**
     * Rebuilds the layout_parts area with a single customer-screen menu. Only the view changes are
     * posted to the UI thread, so this can also be called from a worker thread.
     */
    private void startPartCustomer() {
        try {
            // The same LinearLayout is cleared and then filled. Both steps are posted with
            // runOnUiThread in that order, so the queue runs the clear before the add and no old
            // part stays next to the new one.
            final LinearLayout linearLayout = findViewById(R.id.layout_parts);
            runOnUiThread(new Runnable() {
                public void run() {
                    linearLayout.removeAllViews();
                }
            });

            // A new GUID is made on every call. Buttons built by an earlier call keep their old
            // GUID, so clickPart no longer matches them once this field is replaced.
            customerScreenID = Global.newGuid();
            // menuGUID, menuName and waiterIcon are parallel arrays. Entry i of each describes the
            // same button, so all three must keep the same length.
            final String[] menuGUID = {customerScreenID};
            final String[] menuName = {getLang(R.string.customer_screen)};
            final int[] waiterIcon = {R.drawable.but_quick};
            // The part is added only when checkPartMain accepts the GUID list. Otherwise the
            // layout is left empty after the clear above.
            if (checkPartMain(menuGUID))
                runOnUiThread(new Runnable() {
                    public void run() {
                        linearLayout.addView(getPartMain(getLang(R.string.acc_menu),
                                menuGUID, menuName, waiterIcon, isVerticalMain));
                    }
                });
        } catch (Exception e) {
            // The error tag is distinct per method, so a logged failure can be traced to this
            // builder.
            Global.addError("Acc145", e);
        }
    }

    /**
     * Same flow as startPartCustomer, but it builds a plain button part with no icons through
     * getPartMainButton.
     */
    private void startPartPart() {
        try {
            final LinearLayout linearLayout = findViewById(R.id.layout_parts);
            runOnUiThread(new Runnable() {
                public void run() {
                    linearLayout.removeAllViews();
                }
            });

            // Regenerated on each call, like customerScreenID, so only the latest orders button
            // opens PosOrder.
            ordersPOSID = Global.newGuid();
            final String[] waiterGUID = {ordersPOSID};
            final String[] waiterName = {getLang(R.string.orders)};

            // If the check fails, the cleared layout stays empty.
            if (checkPartMain(waiterGUID))
                runOnUiThread(new Runnable() {
                    public void run() {
                        linearLayout.addView(getPartMainButton(getLang(R.string.acc_menu),
                                waiterGUID, waiterName, isVerticalMain));
                    }
                });
        } catch (Exception e) {
            Global.addError("Acc156", e);
        }
    }

    /**
     * Builds the smart-input part. Its first four entries use fixed GUIDs rather than generated
     * ones, because the same values are later passed as PatternsGUID to the bond screens. They
     * must stay equal to the stored patterns they refer to.
     */
    private void startPartPocket() {
        try {
            final LinearLayout linearLayout = findViewById(R.id.layout_parts);
            runOnUiThread(new Runnable() {
                public void run() {
                    linearLayout.removeAllViews();
                }
            });

            revenueID = "8DD7CE8C-6275-6CD1-B2DD-89FD4D713CF2";
            expensesID = "8DD7CE8C-6276-6CD1-B2DD-89FD4D713CF2";
            journalVoucherID = "8DD7CE8C-6273-6CD1-B2DD-89FD4D713CF2";
            movementFundID = "8DD7CE8C-6274-6CD1-B2DD-89FD4D713CF2";
            // balanceID and cardUsersID need no fixed value. They are only compared against button
            // GUIDs in clickPart, so fresh GUIDs work.
            balanceID = Global.newGuid();
            cardUsersID = Global.newGuid();
            // A "-" entry marks a separator between button groups. It lines up with a "-" name and
            // a 0 icon at the same index in smartName and smartICO. All three arrays hold 9
            // entries and must stay aligned.
            final String[] smartGUID = {revenueID, expensesID, journalVoucherID, "-", movementFundID, "-", balanceID, "-", cardUsersID};
            final String[] smartName = {getLang(R.string.revenue), getLang(R.string.expenses),
                    getLang(R.string.journal_voucher), "-", getLang(R.string.movement_fund), "-", getLang(R.string.balance), "-", getLang(R.string.card_users)};
            // Icon 0 goes only with the "-" separator positions.
            final int[] smartICO = {R.drawable.but_report_00, R.drawable.but_report_01, R.drawable.but_report_02, 0, R.drawable.but_movement_fund, 0, R.drawable.but_balance, 0, R.drawable.but_users};

            if (checkPartMain(smartGUID))
                runOnUiThread(new Runnable() {
                    public void run() {
                        linearLayout.addView(getPartMain(getLang(R.string.smart_input),
                                smartGUID, smartName, smartICO, isVerticalMain));
                    }
                });
        } catch (Exception e) {
            Global.addError("Acc120", e);
        }
    }

    /**
     * Returns true and shows the limited-service message when running as a demo. Callers in
     * clickPart return right after a true result, so no later branch runs for that click.
     */
    public boolean isDemoActivity() {
        if (ArbDbSecurity.isDemo()) {
            Global.showMes(R.string.meg_service_not_supported_limited);
            return true;
        }
        return false;
    }

    /**
     * Routes a clicked part button to its screen by comparing its GUID with the IDs set by the
     * part builders.
     */
    @Override
    public void clickPart(ArbDbClass.TButton button) {
        // The superclass handling runs first, before the customer screen and default path are
        // prepared.
        super.clickPart(button);
        try {
            showCutomerScreen();
            // The default storage path is created before any screen opens, so every launched
            // activity can rely on it.
            ArbDbSdcard.createPathDef();

            // Only POS patterns need both GUID and name to match. The first match ends the method,
            // even when its Type is not 0, 1 or 2 and nothing opens. Types 0 and 2 both open
            // PosTouchBase, and type 1 opens PosSales.
            if (posPatternsID != null) {
                for (int i = 0; i < posPatternsID.length; i++) {
                    if (button.guid.equals(posPatternsID[i].GUID) &&
                            button.name.equals(posPatternsID[i].Name)) {
                        if (posPatternsID[i].Type == 0)
                            showActivityReconnect(PosTouchBase.class, getParameterGUID("PatternsGUID", posPatternsID[i].GUID));
                        else if (posPatternsID[i].Type == 1)
                            showActivityReconnect(PosSales.class, getParameterGUID("PatternsGUID", posPatternsID[i].GUID));
                        else if (posPatternsID[i].Type == 2)
                            showActivityReconnect(PosTouchBase.class, getParameterGUID("PatternsGUID", posPatternsID[i].GUID));
                        return;
                    }
                }
            }

            // From here on, each check is a separate if rather than an else-if. Every matching
            // branch runs, so two IDs holding the same GUID would open two screens.
            if (button.guid.equals(waiterPosID))
                showActivityReconnect(PosWaiter.class, getParameterGUID("PatternsGUID", Global.posPatternsUserGUID));
            if (button.guid.equals(deliveryPosID))
                showActivityReconnect(MapDelivery.class, getParameterGUID("PatternsGUID", Global.posPatternsUserGUID));

            if (button.guid.equals(catalogueID))
                showActivityReconnect(PosMenu.class, getParameterGUID("PatternsGUID", Global.posPatternsUserGUID));

            if (button.guid.equals(searchWindowID))
                showActivityReconnect(PosMaterials.class);

            if (button.guid.equals(displayScreenID))
                showActivityReconnect(PosDisplay.class);

            if (button.guid.equals(roleSystemStateID))
                showActivityReconnect(RoleSystemState.class);

            if (button.guid.equals(roleSystemID))
                showActivityReconnect(RoleSystem.class);

            if (button.guid.equals(customerScreenID))
                showActivityReconnect(PosCustomer.class);

            if (button.guid.equals(adminAppID))
                showActivityReconnect(PosAdmin.class);

            if (button.guid.equals(ordersPOSID))
                showActivityReconnect(PosOrder.class);

            if (button.guid.equals(cardCustomersID))
                showActivityReconnect(CardCustomers.class);

            if (button.guid.equals(cardWaitersID))
                showActivityReconnect(CardWaiters.class);

            if (button.guid.equals(cardTablesID))
                showActivityReconnect(CardTables.class);

            if (button.guid.equals(cardShowroomsID))
                showActivityReconnect(CardShowrooms.class);

            if (button.guid.equals(cardPartsID))
                showActivityReconnect(CardParts.class);

            if (button.guid.equals(cardGroupsID))
                showActivityReconnect(CardGroups.class);

            if (button.guid.equals(cardBranchsID))
                showActivityReconnect(CardBranchs.class);

            if (button.guid.equals(cardCurrencyID))
                showActivityReconnect(CardCurrency.class);

            if (button.guid.equals(cardCostCenterID))
                showActivityReconnect(CardCost.class);

            if (button.guid.equals(exchangeCurrenciesID))
                showActivityReconnect(ExchangeCurrencies.class);

            if (button.guid.equals(cardMaterialsID))
                showActivityReconnect(CardMaterials.class);

            if (button.guid.equals(cardStoresID))
                showActivityReconnect(CardStores.class);

            if (button.guid.equals(cardTaxesID))
                showActivityReconnect(CardTaxes.class);

            if (button.guid.equals(cardPricesID))
                showActivityReconnect(CardPrices.class);

            if (button.guid.equals(cardNotesID))
                showActivityReconnect(CardNotes.class);

            if (button.guid.equals(cardNotesCancelID))
                showActivityReconnect(CardNotesCanecl.class);

            if (button.guid.equals(cardPrintersID))
                showActivityReconnect(CardPrinters.class);
            if (button.guid.equals(barcodePrinterID))
                showActivityReconnect(BarcodePrinter.class);

            if (button.guid.equals(smartMaterialsID))
                showActivityReconnect(SmartMaterials.class);

            if (button.guid.equals(cardUsersID))
                showActivityReconnect(CardUsers.class);

            if (button.guid.equals(cardPatientsID))
                showActivityReconnect(CardPatients.class);

            if (button.guid.equals(cardTypeAppointmentsID))
                showActivityReconnect(CardTypeAppointments.class);
            if (button.guid.equals(cardAppointmentsID))
                showActivityReconnect(CardAppointments.class);
            if (button.guid.equals(cardEmployeesID))
                showActivityReconnect(CardEmployees.class);
            if (button.guid.equals(appointmentsID))
                showActivityReconnect(Appointments.class);
            if (button.guid.equals(reviewsID))
                showActivityReconnect(CardReviews.class);
            if (button.guid.equals(reviewsReportID))
                showActivityReconnect(ReviewsReport.class);

            if (button.guid.equals(cardSalarySystemID))
                showActivityReconnect(CardSalarySystem.class);
            if (button.guid.equals(cardHrPartsID))
                showActivityReconnect(CardHrParts.class);
            if (button.guid.equals(cardJobsID))
                showActivityReconnect(CardJobs.class);
            if (button.guid.equals(cardWorkShiftID))
                showActivityReconnect(CardShifts.class);
            if (button.guid.equals(cardPermanencesID))
                showActivityReconnect(CardPermanences.class);
            if (button.guid.equals(employeePermanenceID))
                showActivityReconnect(EmployeePermanence.class);
            if (button.guid.equals(permanenceReportID))
                showActivityReconnect(PermanenceReport.class);

            if (button.guid.equals(mapTableID))
                showActivityReconnect(MapTable.class);

            if (button.guid.equals(salesPosReportID))
                showActivityReconnect(SalesPosReport.class);

            if (button.guid.equals(taxPosReportID))
                showActivityReconnect(TaxPosReport.class);

            if (button.guid.equals(partsReportID))
                showActivityReconnect(PartsReport.class);

            if (button.guid.equals(usersReportID))
                showActivityReconnect(UsersReport.class);

            if (button.guid.equals(bondReportID))
                showActivityReconnect(BondPosReport.class);

            if (button.guid.equals(cardOffersMaterialsID))
                showActivityReconnect(OffersMaterials.class);

            if (button.guid.equals(materialsReportID))
                showActivityReconnect(MaterialsPosReport.class);

            if (button.guid.equals(mergerBillingID))
                showActivityReconnect(MigrateBilling.class);

            // This does not open an activity. It constructs ArbDbDeleteDemoDB with this activity.
            if (button.guid.equals(deleteDemoDbID))
                new ArbDbDeleteDemoDB(this);

            // Revenue and expenses both open BondsSmart. The clicked fixed GUID itself is passed
            // as PatternsGUID, so the screen loads that pattern.
            if (button.guid.equals(revenueID))
                showActivityReconnect(BondsSmart.class, getParameterGUID("PatternsGUID", revenueID));
            if (button.guid.equals(expensesID))
                showActivityReconnect(BondsSmart.class, getParameterGUID("PatternsGUID", expensesID));
            if (button.guid.equals(journalVoucherID))
                showActivityReconnect(Bonds.class, getParameterGUID("PatternsGUID", journalVoucherID));
            if (button.guid.equals(movementFundID))
                showActivityReconnect(MovementFund.class, getParameterGUID("PatternsGUID", movementFundID));

            if (button.guid.equals(chartAccountsID))
                showActivityReconnect(ChartAccounts.class);

            // Three conditions must all hold. The ID must hold the literal "activation_options",
            // the app must be in Business1 mode with activation options enabled, and it must not
            // be a demo. A failed condition shows no message.
            if (button.guid.equals(activationOptionsID))
                if (activationOptionsID.equals("activation_options"))
                    if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 && TypeApp.isActivationOptions && !ArbDbSecurity.isDemo())
                        showActivityReconnect(ActivationActivity.class);

            // Same three-part gate as activation options, using the literal "activation_report".
            if (button.guid.equals(activationReportID))
                if (activationReportID.equals("activation_report"))
                    if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 && TypeApp.isActivationOptions && !ArbDbSecurity.isDemo())
                        showActivityReconnect(SalesActiveReport.class);

            if (button.guid.equals(chartMaterialsID))
                showActivityReconnect(ChartMaterials.class);

            if (button.guid.equals(listMaterialsID))
                showActivityReconnect(ListMaterials.class);

            if (button.guid.equals(cardAccountsID))
                showActivityReconnect(CardAccounts.class);

            // Both entry-bond buttons open EntryBonds. Only the "type" parameter differs: 0 for
            // entry bonds and 1 for the opening bond.
            if (button.guid.equals(entryBondsID))
                showActivityReconnect(EntryBonds.class, getParameterInt("type", 0));
            if (button.guid.equals(entryOpenBondID))
                showActivityReconnect(EntryBonds.class, getParameterInt("type", 1));

            // Ledger and balance share LedgerReport. The balance button passes type 1 and the
            // ledger button passes type 0.
            if (button.guid.equals(reportLedgerID) || button.guid.equals(balanceID))
                if (button.guid.equals(balanceID))
                    showActivityReconnect(LedgerReport.class, getParameterInt("type", 1));
                else
                    showActivityReconnect(LedgerReport.class, getParameterInt("type", 0));

            if (button.guid.equals(taxBondReportID))
                showActivityReconnect(TaxBondReport.class, getParameterInt("type", 0));

            // Demo mode blocks this report with a message and returns. Otherwise GraphReport
            // opens.
            if (button.guid.equals(reportGraphID))
                if (isDemoActivity()) return;
                else
                    showActivityReconnect(GraphReport.class);

            // These pattern loops do not stop at the first match. Every entry with the clicked
            // GUID is checked, and a demo result returns at once.
            if (transferPatternsID != null) {
                for (int i = 0; i < transferPatternsID.length; i++) {
                    if (button.guid.equals(transferPatternsID[i].GUID)) {
                        if (isDemoActivity()) return;
                        else
                            showActivityReconnect(TransferOperation.class,
                                    getParameterGUID("PatternsGUID", transferPatternsID[i].GUID));
                    }
                }
            }

            if (assemblePatternsID != null) {
                for (int i = 0; i < assemblePatternsID.length; i++) {
                    if (button.guid.equals(assemblePatternsID[i].GUID)) {
                        if (isDemoActivity()) return;
                        else
                            showActivityReconnect(AssembleOperation.class,
                                    getParameterGUID("PatternsGUID", assemblePatternsID[i].GUID));
                    }
                }
            }

            // Bill patterns are matched by GUID alone. Each matching entry opens Bills with its
            // own pattern GUID.
            if (billsPatternsID != null) {
                for (int i = 0; i < billsPatternsID.length; i++) {
                    if (button.guid.equals(billsPatternsID[i].GUID))
                        showActivityReconnect(Bills.class, getParameterGUID("PatternsGUID", billsPatternsID[i].GUID));
                }
            }

            // billMarginsID is passed as the pattern GUID for Bills, the same way the bill
            // patterns are.
            if (button.guid.equals(billMarginsID))
                showActivityReconnect(Bills.class, getParameterGUID("PatternsGUID", billMarginsID));

            // Bond pattern Type picks the screen. Type 0 opens BondsSmart, 1 or 3 open Bonds, and
            // 2 or 5 open MovementFund. Any other Type opens nothing.
            if (bondsPatternsID != null) {
                for (int i = 0; i < bondsPatternsID.length; i++) {
                    if (button.guid.equals(bondsPatternsID[i].GUID)) {
                        if (bondsPatternsID[i].Type == 0)
                            showActivityReconnect(BondsSmart.class,
                                    getParameterGUID("PatternsGUID", bondsPatternsID[i].GUID));
                        else if (bondsPatternsID[i].Type == 1 || bondsPatternsID[i].Type == 3)
                            showActivityReconnect(Bonds.class,
                                    getParameterGUID("PatternsGUID", bondsPatternsID[i].GUID));
                        else if (bondsPatternsID[i].Type == 2 || bondsPatternsID[i].Type == 5)
                            showActivityReconnect(MovementFund.class,
                                    getParameterGUID("PatternsGUID", bondsPatternsID[i].GUID));
                    }
                }
            }

            // HR bond patterns accept only Type 3, which opens Bonds, and Type 5, which opens
            // MovementFund. Other types are ignored.
            if (bondsHrPatternsID != null) {
                for (int i = 0; i < bondsHrPatternsID.length; i++) {
                    if (button.guid.equals(bondsHrPatternsID[i].GUID)) {
                        if (bondsHrPatternsID[i].Type == 3)
                            showActivityReconnect(Bonds.class,
                                    getParameterGUID("PatternsGUID", bondsHrPatternsID[i].GUID));
                        else if (bondsHrPatternsID[i].Type == 5)
                            showActivityReconnect(MovementFund.class,
                                    getParameterGUID("PatternsGUID", bondsHrPatternsID[i].GUID));
                    }
                }
            }

            // Every matching POS bond pattern opens BondsPos with its own GUID.
            if (posBondsPatternsID != null) {
                for (int i = 0; i < posBondsPatternsID.length; i++) {
                    if (button.guid.equals(posBondsPatternsID[i].GUID))
                        showActivityReconnect(BondsPos.class,
                                getParameterGUID("PatternsGUID", posBondsPatternsID[i].GUID));
                }
            }

            if (button.guid.equals(accountStatementID))
                showActivityReconnect(CustomerAccountStatementReport.class);
            // Customer balances, materials profits and bills profits are blocked in demo mode.
            // Daily, article and inventory reports are not.
            if (button.guid.equals(balancesCustomersID))
                if (isDemoActivity()) return;
                else
                    showActivityReconnect(BalancesCustomersReport.class);
            if (button.guid.equals(dailyMovementReportID))
                showActivityReconnect(DailyMovementReport.class);
            if (button.guid.equals(articleMovementReportID))
                showActivityReconnect(ArticleMovementReport.class);
            if (button.guid.equals(materialsInventoryReportID))
                showActivityReconnect(MaterialsInventoryReport.class);
            if (button.guid.equals(materialsProfitsReportID))
                if (isDemoActivity()) return;
                else
                    showActivityReconnect(MaterialsProfitsReport.class);
            if (button.guid.equals(billsProfitsReportID))
                if (isDemoActivity()) return;
                else
                    showActivityReconnect(BillsProfitsReport.class);
            // Sales bills and the bill recycle bin share SalesBillReport, with "type" set to 0 and
            // 1.
            if (button.guid.equals(salesBillReportID))
                showActivityReconnect(SalesBillReport.class, getParameterInt("type", 0));

            if (button.guid.equals(recycleBinBillID))
                showActivityReconnect(SalesBillReport.class, getParameterInt("type", 1));

            if (button.guid.equals(recycleBinBondID))
                showActivityReconnect(DeletedBondReport.class);

            if (button.guid.equals(taxBillReportID))
                showActivityReconnect(TaxBillReport.class);
            if (button.guid.equals(trialBalanceID))
                showActivityReconnect(TrialBalanceReport.class);
            if (button.guid.equals(finalAccountsID))
                showActivityReconnect(FinalAccountsReport.class);
            if (button.guid.equals(recordUsageStatusID))
                showActivityReconnect(RecordUsageStatusReport.class);
            // Settings and sync use fixed literal GUIDs instead of generated fields. The part
            // buttons must carry exactly "setting" and "sync".
            if (button.guid.equals("setting"))
                showSetting();
            // Sync receives this activity as its context.
            if (button.guid.equals("sync") )
                syncInActivity(this);
        } catch (Exception e) {
            // Any exception while opening a screen is logged under this tag, and the click is
            // dropped without rethrowing.
            Global.addError("Acc245", e);
        }
    }
}
