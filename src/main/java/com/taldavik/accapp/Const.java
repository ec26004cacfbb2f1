/*
 * Holds the app's shared constants: SQL filter fragments for the Accounts table, small integer
 * codes for entry, bond, bill, printer, screen, tax, POS and location types, arrays of string
 * resource ids, and string keys. In many groups an integer code equals the position of its label
 * in a matching array, so the code can be used directly as an index into that array. Arrays whose
 * names end in None put R.string.none first, which shifts every other label up by one. Two getters
 * turn the bill-type id arrays into text through Global.getLang, while itemsAppointments is turned
 * into text once, during class initialization.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbConst;

/**
 * Extends ArbDbConst, so its inherited static members can also be reached through Const.
 */
public class Const extends ArbDbConst {

    /**
     * Selects rows with IsView = 1 and Type = 1 whose GUID never appears as a ParentGuid, that is,
     * accounts with no child accounts. The leading and trailing spaces let it be concatenated into
     * a larger WHERE clause. The bare IsView and Type columns and the qualified Accounts.GUID
     * assume the outer query reads the Accounts table.
     */
    public static final String whereAccountDef = " (IsView = 1) and (Type = 1) and " +
            "(Accounts.GUID not in (select ParentGuid from Accounts)) ";

    /**
     * Same childless-account filter as whereAccountDef, but it also admits Type = 4. A childless
     * account of type 4 therefore passes here and is rejected there.
     */
    public static final String whereAccountDistributiveDef = " (IsView = 1) and " +
            "(Type = 1 or Type = 4) and " +
            "(Accounts.GUID not in (select ParentGuid from Accounts)) ";

    public static final int typeEntryGeneral = 0;
    public static final int typeEntryStart = 1;


    /**
     * Bond codes run from 0 to 4, and typeMovementEmployee below continues the sequence at 5, so
     * it never collides with a bond code.
     */
    public static final int typeBondSmart = 0;
    public static final int typeBondGeneral = 1;
    public static final int typeBondMovement = 2;
    public static final int typeBondEmployee = 3;
    public static final int typeBondPos = 4;


    public static final int typeMovementEmployee = 5;


    /**
     * Holds resource ids, not text. Its four entries line up by index with itemsState, so index 2
     * is closed invoices here and close there.
     */
    public static final int[] itemsStateT = new int[]{
            R.string.temporary_invoices,
            R.string.pending_invoices,
            R.string.closed_invoices,
            R.string.deleted_invoices
    };
    public static final int[] itemsState = new int[]{
            R.string.open,
            R.string.hold,
            R.string.close,
            R.string.delete
    };

    /**
     * Prepends none to itemsState, so each state sits one index higher here: open is 0 in
     * itemsState but 1 in itemsStateNone.
     */
    public static final int[] itemsStateNone = new int[]{
            R.string.none,
            R.string.open,
            R.string.hold,
            R.string.close,
            R.string.delete
    };
    public static final int[] itemsPayment = new int[]{
            R.string.cash,
            R.string.futures,
            R.string.bank,
            R.string.credit_card
    };
    /**
     * Has the same one-step shift against itemsPayment: cash is index 0 there and 1 here, and
     * futures is 1 there and 2 here.
     */
    public static final int[] itemsPaymentNone = new int[]{
            R.string.none, R.string.cash,
            R.string.futures,
            R.string.bank,
            R.string.credit_card
    };
    /**
     * typeBillGeneral and typeBillStander form one code group, and typeBillInternal to
     * typeBillDelivery form another. The groups overlap in value, since typeBillGeneral and
     * typeBillExternal are both 1, so a bare number only has meaning within its own group.
     */
    public static final int typeBillGeneral = 1;
    public static final int typeBillStander = 2;
    /**
     * Codes 0 to 3 equal the label positions in itemsTypeBill; for example, typeBillHospitality =
     * 2 selects R.string.hospitality.
     */
    public static final int typeBillInternal = 0;
    public static final int typeBillExternal = 1;
    public static final int typeBillHospitality = 2;
    public static final int typeBillDelivery = 3;
    public static final int[] itemsTypeBill = new int[]{
            R.string.internal,
            R.string.external,
            R.string.hospitality,
            R.string.delivery
    };
    /**
     * The none entry moves every bill code up by one here, so typeBillDelivery = 3 finds delivery
     * at index 4.
     */
    public static final int[] itemsTypeBillNone = new int[]{
            R.string.none,
            R.string.internal,
            R.string.external,
            R.string.hospitality,
            R.string.delivery
    };


    /**
     * Builds a new array of the same length on each call, passes every id in order to
     * Global.getLang and stores the result at the same index. The five results keep none at 0 and
     * bill code c at c + 1.
     */
    public static String[] getItemsTypeBillNone() {
        int length = itemsTypeBillNone.length;
        String[] items = new String[length];
        for (int i = 0; i < length; i++) {
            items[i] = Global.getLang(itemsTypeBillNone[i]);
        }
        return items;
    }

    /**
     * Does the same conversion for itemsTypeBill, giving four strings whose indexes equal the bill
     * codes 0 to 3.
     */
    public static String[] getItemsTypeBill() {
        int length = itemsTypeBill.length;
        String[] items = new String[length];
        for (int i = 0; i < length; i++) {
            items[i] = Global.getLang(itemsTypeBill[i]);
        }
        return items;
    }
    /**
     * Printer ids are declared out of numeric order. Sorted, they are 0 general, 1 golden, 2 epson
     * and 3 bixolon, and each equals a label position in itemsCompanyPrinter, so printerEpsonID =
     * 2 selects R.string.epson.
     */
    public static final int printerGeneralID = 0;
    public static final int printerEpsonID = 2;
    public static final int printerGoldenID = 1;
    public static final int printerBixolonID = 3;
    public static final int[] itemsCompanyPrinter = new int[]{
            R.string.a4_printer,
            R.string.thermal_printer,
            R.string.epson,
            R.string.bixolon,
    };
    /**
     * Three connection labels at indexes 0 to 2, with no matching id constants in this class.
     */
    public static final int[] itemsContactPrinter = new int[]{
            R.string.bluetooth,
            R.string.network_suitable,
            R.string.usb,
    };
    /**
     * Paper size codes 0 to 9 equal the positions in itemsSizePaper; for example, printerSize80C =
     * 4 selects size_paper_80c.
     */
    public static final int printerSize58A = 0;
    public static final int printerSize58B = 1;
    public static final int printerSize80A = 2;
    public static final int printerSize80B = 3;
    public static final int printerSize80C = 4;
    public static final int printerSize80D = 5;
    public static final int printerSize80E = 6;
    public static final int printerSize80F = 7;
    public static final int printerSize100A = 8;
    public static final int printerSize100B = 9;
    public static final int[] itemsSizePaper = new int[]{
            R.string.size_paper_58a,
            R.string.size_paper_58b,
            R.string.size_paper_80a,
            R.string.size_paper_80b,
            R.string.size_paper_80c,
            R.string.size_paper_80d,
            R.string.size_paper_80e,
            R.string.size_paper_80f,
            R.string.size_paper_100a,
            R.string.size_paper_100b
    };
    /**
     * Sixteen language labels at indexes 0 to 15, with no named index constants in this class.
     */
    public static final int[] itemsLanguage = new int[]{
            R.string.acc_english,
            R.string.acc_arabic,
            R.string.acc_french,
            R.string.acc_turkish,
            R.string.acc_russian,
            R.string.acc_german,
            R.string.acc_spanish,
            R.string.acc_italian,
            R.string.acc_chinese,
            R.string.acc_portuguese,
            R.string.acc_indonesian,
            R.string.acc_japanese,
            R.string.acc_dutch,
            R.string.acc_hindi,
            R.string.acc_kurdish,
            R.string.acc_urdu
    };

    /**
     * Screen codes start at 1 because index 0 of itemsScreen is none. Each code equals its label's
     * position, so screenVFD1 = 3 selects screen_vfd.
     */
    public static final int secondaryScreen1 = 1;
    public static final int sunmiT1mini = 2;
    public static final int screenVFD1 = 3;
    public static final int secondaryScreenFull = 4;

    public static final int[] itemsScreen = new int[]{
            R.string.none,
            R.string.secondary_screen,
            R.string.sunmi_t1mini,
            R.string.screen_vfd,
            R.string.secondary_screen_full
    };

    /**
     * A two-valued code with no label array in this class.
     */
    public static final int taxIncludeID = 0;
    public static final int taxNotIncludeID = 1;

    /**
     * Unlike the id arrays, this one holds text resolved by Global.getLang during static
     * initialization of Const. The five strings are fixed from then on, and an exception there
     * makes Const itself fail to initialize.
     */
    public static final String[] itemsAppointments = new String[]{
            Global.getLang(R.string.new1),
            Global.getLang(R.string.active),
            Global.getLang(R.string.present),
            Global.getLang(R.string.canceled),
            Global.getLang(R.string.delayed),
    };

    /**
     * Has ten entries with none at 0. Positions 1 to 7 hold the same labels as itemsPriceCost,
     * whose position 0 is cost instead. Positions 8 and 9 add the_last and latest_custom_price,
     * which itemsPriceCost lacks.
     */
    public static final int[] itemsPrice = new int[]{
            R.string.none,
            R.string.wholesale,
            R.string.wholesale_half,
            R.string.distributor,
            R.string.export,
            R.string.mafraq,
            R.string.consumer,
            R.string.offer,
            R.string.the_last,
            R.string.latest_custom_price
    };
    public static final int[] itemsPriceCost = new int[]{
            R.string.cost,
            R.string.wholesale,
            R.string.wholesale_half,
            R.string.distributor,
            R.string.export,
            R.string.mafraq,
            R.string.consumer,
            R.string.offer,
    };
    /**
     * Lists six policies at indexes 0 to 5; itemsPricePolicyNone moves them to 1 to 6 behind none.
     */
    public static final int[] itemsPricePolicy = new int[]{
            R.string.maximum,
            R.string.middle,
            R.string.last_purchase,
            R.string.last_deductions_additions,
            R.string.default1,
            R.string.average_purchase
    };
    public static final int[] itemsPricePolicyNone = new int[]{
            R.string.none,
            R.string.maximum,
            R.string.middle,
            R.string.last_purchase,
            R.string.last_deductions_additions,
            R.string.default1,
            R.string.average_purchase
    };
    /**
     * Joins itemsPricePolicy at positions 0 to 5 and itemsPriceCost at positions 6 to 13, fourteen
     * entries in all. An itemsPriceCost index i therefore becomes i + 6 here: cost moves from 0 to
     * 6 and offer from 7 to 13.
     */
    public static final int[] itemsPriceAll = new int[]{
            R.string.maximum,
            R.string.middle,
            R.string.last_purchase,
            R.string.last_deductions_additions,
            R.string.default1,
            R.string.average_purchase,
            R.string.cost,
            R.string.wholesale,
            R.string.wholesale_half,
            R.string.distributor,
            R.string.export,
            R.string.mafraq,
            R.string.consumer,
            R.string.offer
    };
    /**
     * billsPatternsBuyID = 0 is the position of R.string.buy in itemsBillsPatterns; the other five
     * patterns have no named codes here.
     */
    public static final int billsPatternsBuyID = 0;
    public static final int[] itemsBillsPatterns = new int[]{
            R.string.buy,
            R.string.sale,
            R.string.returned_buy,
            R.string.returned_sale,
            R.string.input,
            R.string.output
    };

    /**
     * These labels line up with typePosQuick, typePosSales and typePosTouch2, codes 0 to 2.
     */
    public static final int[] itemsPosPatterns = new int[]{
            R.string.quick_sales,
            R.string.barcode_sales,
            R.string.touch_sales,
    };
    public static final int typePosQuick = 0;
    public static final int typePosSales = 1;
    public static final int typePosTouch2 = 2;
    /**
     * A string key, unlike the integer codes around it.
     */
    public static final String patternsnMainID = "bills_patterns";

    public static final int[] itemsTypeMerge = new int[]{
            R.string.sale,
            R.string.returned_sale,
    };
    /**
     * The default unit sits at 0, so the first to fifth units occupy indexes 1 to 5.
     */
    public static final int[] itemsUnits = new int[]{
            R.string.default_unit,
            R.string.first_unit,
            R.string.second_unit,
            R.string.third_unit,
            R.string.fourth_unit,
            R.string.five_unit
    };
    /**
     * None sits at 0, so the four operations occupy indexes 1 to 4.
     */
    public static final int[] itemsOperation = new int[]{
            R.string.none,
            R.string.add,
            R.string.modified,
            R.string.delete,
            R.string.print,
    };


    /**
     * None sits at 0, ahead of four QR content options at indexes 1 to 4.
     */
    public static final int[] itemsQrPrint = new int[]{
            R.string.none,
            R.string.bill_number,
            R.string.bill_code,
            R.string.bill_info,
            R.string.encrypted_info,
    };
    public static final int[] itemsOrderReport = new int[]{
            R.string.acc_date,
            R.string.type,
    };
    /**
     * Extends itemsOrderReport with customer at index 2, so indexes 0 and 1 mean the same in both
     * arrays.
     */
    public static final int[] itemsOrderCustReport = new int[]{
            R.string.acc_date,
            R.string.type,
            R.string.customer,
    };

    /**
     * Four account type labels at indexes 0 to 3; this class does not map them to the Type values
     * used in whereAccountDef.
     */
    public static final int[] itemsTypeAccount = new int[]{
            R.string.normal_account,
            R.string.final_account,
            R.string.assembly_account,
            R.string.distributive_account,
    };

    public static final int[] itemsTypeOffer = new int[]{
            R.string.grants_offers,
            R.string.discounts_offers,
    };
    public static final int [] itemsTypeMaterial =new int[]{
            R.string.warehouse,
            R.string.service,
    };
    /**
     * Location codes 0 to 2, declared without a label array.
     */
    public static final int locationLogin = 0;
    public static final int locationTime = 1;
    public static final int locationPos = 2;
    /**
     * Any comparison sees these string values, not the field names, and several values differ from
     * their names: reviewsReportID holds "revisions_report", partsReportID holds "bills_report"
     * and mapTableID holds "state_table".
     */
    public static final String trialBalanceID = "trial_balance";
    public static final String finalAccountsID = "final_accounts";
    public static final String reviewsReportID = "revisions_report";
    public static final String salesPosReportID = "sales_report";
    public static final String taxPosReportID = "tax_pos_report";
    public static final String salesBillReportID = "sales_bill_report";
    public static final String partsReportID = "bills_report";
    public static final String roleSystemID = "role_system";
    public static final String usersReportID = "users_report";
    public static final String exchangeCurrenciesID = "exchange_currencies";
    public static final String materialsProfitsReportID = "materials_profits_report";
    public static final String billsProfitsReportID = "bills_profits_report";
    public static final String materialsReportID = "materials_report";
    public static final String materialsInventoryReportID = "materials_inventory_report";
    public static final String dailyMovementReportID = "daily_movement_report";
    public static final String listMaterialsID = "list_materials";

    public static final String costPricesMaterialsID = "show_cost_prices_materials";

    public static final String articleMovementReportID = "article_movement_report";
    public static final String reportLedgerID = "report_ledger";
    public static final String mergerBillingUserID = "merger_and_send_user_billing";
    public static final String taxBillReportID = "tax_bill_report";
    public static final String taxBondReportID = "tax_bond_report";
    public static final String entryBondsID = "entry_bonds";
    public static final String entryOpenBondID = "entry_open_bond";
    public static final String customerScreenID = "customer_screen";
    public static final String cardCustomersID = "card_customers";
    public static final String mapTableID = "state_table";
    public static final String cardTablesID = "card_tables";
    public static final String cardCostCenterID = "cost_center_card";
    public static final String reviewsID = "reviews";
    public static final String bondReportID = "bond_report";

    public static final String appointmentsID = "appointments";
    public static final String cardAppointmentsID = "card_appointments";
    public static final String cardTypeAppointmentsID = "card_type_appointments";

    public static final String cardAddressID = "card_address";

    public static final String accountStatementID = "account_statement";
    public static final String cardBranchsID = "card_branchs";
    public static final String cardAccountsID = "card_accounts";
    public static final String cardMaterialsID = "card_materials";
    public static final String cardPartsID = "card_parts";
    public static final String cardHrPartsID = "card_parts_hr";
    public static final String cardShowroomsID = "card_showrooms";
    public static final String cardUsersID = "card_users";
    public static final String cardCurrenciesID = "card_currencies";
    public static final String cardGroupsID = "card_groups";
    public static final String cardJobsID = "card_jobs";
    public static final String cardEmployeesID = "card_employees";
    public static final String cardTaxesID = "card_taxes";
    public static final String cardStoresID = "card_stores";
    public static final String cardNotesID = "card_notes";
    public static final String cardNotesCancelID = "card_notes_cancel";
    public static final String cardPricesID = "card_prices";
    public static final String cardOffersMaterials = "offers_materials";
    public static final String smartMaterialsID = "smart_materials";
    public static final String cardPermanencesID = "card_permanences";
    public static final String employeePermanenceID = "employee_permanence";
    public static final String recordUsageStatusID = "record_usage_status";
    public static final String permanenceReportID = "permanence_report";

    public static final String cardWaitersID = "card_waiters";
    public static final String cardPrintersID = "card_printers";
    public static final String cardSalarySystemID = "card_salary_system";
    public static final String cardWorkShiftID = "card_work_shift";
    public static final String chartAccountsID = "chart_accounts";
    public static final String chartMaterialsID = "chart_materials";
    public static final String reportGraphID = "report_graph";

    public static final String cardPatientsID = "card_patients";

    public static final String barcodePrinterID = "barcode_printer";
    public static final String searchWindowID = "search_window";
    public static final String recycleBinID = "recycle_bin_report";
    public static final String recycleBinBillID = "recycle_bin_report_bill";
    public static final String recycleBinBondID = "recycle_bin_report_bond";
    public static final String balancesCustomersID = "balances_customers";
    public static final String balancesScreenID = "balances_screen";
    public static final String holdBillID = "hold_bill";
    public static final String changeFingerprintID = "change_fingerprint";
    /**
     * This value mixes upper and lower case, unlike the lowercase keys around it, so a
     * case-sensitive match needs that exact spelling.
     */
    public static final String deleteDemoDbID = "delete_demo_DbID";
    public static final String activationReportID = "activation_report";
    public static final String activationOptionsID = "activation_options";
    public static final String showAllAccountInDistributionID = "show_all_acc";
    public static final String allowDiscountID = "allow_discount";
    public static final String allowExtraID = "allow_extra";
    public static final String allowPriceChangeID = "allow_price_change";
    public static final String allowFuturesID = "allow_futures";
    /**
     * A fixed value in 8-4-4-4-12 hexadecimal GUID layout, unlike the readable keys above it.
     */
    public static final String bondPatternsOpening="8DD7CE8C-6299-6CD1-B2DD-99FD4D713CF2";

}
