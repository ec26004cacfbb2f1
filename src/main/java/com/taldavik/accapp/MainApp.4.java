package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

/*
 * Identifiers of the menu cards and the builder of the card screen's button list,
 * based on the user's view rights and the application's settings.
 */
public class MainApp extends MainServer {

    private String cardOffersMaterialsID = "";
    private String activationOptionsID = "";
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
    private String appointmentsID = "";
    private String cardAppointmentsID = "";
    private String cardTypeAppointmentsID = "";
    private String employeePermanenceID = "";
    private String cardEmployeesID = "";
    private String cardSalarySystemID = "";
    private String cardPermanencesID = "";
    private String cardHrPartsID = "";
    private String cardJobsID = "";
    private String cardWorkShiftID = "";

    private ArbDbClass.ButtonPart reloadButtonCard() {
        ArbDbClass.ButtonPart buttonPart = new ArbDbClass.ButtonPart();
        try {
            String guidSpace = "";
            activationOptionsID = "";
            // Activation options appear only in Business1 mode, when the app type and the setting
            // both allow them and the copy is not a demo. The field is cleared first so that a
            // later call with the option off drops the button.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 && TypeApp.isActivationOptions && !ArbDbSecurity.isDemo()) {
                if (Setting.isActivationOptions) {
                    activationOptionsID = "activation_options";
                    // This opens the web connection as a side effect every time the card list is
                    // rebuilt with activation options enabled.
                    ActivationOptions.openConnectionWeb(this);
                    // The leading separator is set only together with the activation button, so no
                    // separator stands at the top of the list when that button is hidden.
                    guidSpace = "-";
                }
            }
            // In POS mode this field is not reassigned, so it keeps whatever value an earlier call
            // set.
            if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.POS) {
                if (User.isView("chart_accounts"))
                    chartAccountsID = "chart_accounts";
                else chartAccountsID = "";
            }
            if (User.isView("chart_materials"))
                chartMaterialsID = "chart_materials";
            else chartMaterialsID = "";
            if (User.isView("list_materials"))
                listMaterialsID = "list_materials";
            else listMaterialsID = "";
            // the field keeps its previous value when appointments are off; only the button is hidden
            String appointmentsGuid = "";
            // Appointments are offered when the part is enabled, except in Account mode with the
            // POS part turned on.
            if (Setting.isPartAppointments() && (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account || !Setting.isPartPos)) {
                if (User.isView("appointments")) appointmentsID = "appointments";
                else appointmentsID = "";
                // Only this local copy goes into the button list, so the button stays hidden
                // whenever the condition above is false.
                appointmentsGuid = appointmentsID;
            }
            if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.POS) {
                if (User.isView("card_accounts"))
                    cardAccountsID = "card_accounts";
                else cardAccountsID = "";
            }
            if (User.isView("card_customers"))
                cardCustomersID = "card_customers";
            else cardCustomersID = "";
            // This branch covers every mode other than Account, Business1, Simplified and POS. It
            // sets only the printers card, and every other card field keeps its earlier value.
            if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1 && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified && TypeApp.modeApp != ArbDbTypeApp.ModeApp.POS) {
                if (User.isView("card_printers"))
                    cardPrintersID = "card_printers";
                else cardPrintersID = "";
            } else {
                // Restaurant cards (waiters, tables, showrooms and notes) are considered only in
                // Account and POS modes. Each one also needs the restaurant POS setting.
                if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1 && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified) {
                    if (User.isView("card_waiters") && Setting.isPosRestaurant())
                        cardWaitersID = "card_waiters";
                    else cardWaitersID = "";
                    if (User.isView("card_tables") && Setting.isPosRestaurant())
                        cardTablesID = "card_tables";
                    else cardTablesID = "";
                    if (User.isView("card_showrooms") && Setting.isPosRestaurant())
                        cardShowroomsID = "card_showrooms";
                    else cardShowroomsID = "";
                    if (User.isView("card_notes") && Setting.isPosRestaurant())
                        cardNotesID = "card_notes";
                    else cardNotesID = "";
                    // Cancel notes are also hidden in the demo copy.
                    if (User.isView("card_notes_cancel") && Setting.isPosRestaurant() && !ArbDbSecurity.isDemo())
                        cardNotesCancelID = "card_notes_cancel";
                    else cardNotesCancelID = "";
                }
                if (User.isView("card_groups"))
                    cardGroupsID = "card_groups";
                else cardGroupsID = "";
                if (User.isView("card_currencies"))
                    cardCurrencyID = "card_currencies";
                else cardCurrencyID = "";
                if (User.isView("cost_center_card") && Setting.isPartCost())
                    cardCostCenterID = "cost_center_card";
                else cardCostCenterID = "";
                if (User.isView("exchange_currencies") && Setting.isPartCurrency())
                    exchangeCurrenciesID = "exchange_currencies";
                else exchangeCurrenciesID = "";
                if (User.isView("card_materials"))
                    cardMaterialsID = "card_materials";
                else cardMaterialsID = "";
                if (User.isView("card_printers"))
                    cardPrintersID = "card_printers";
                else cardPrintersID = "";
                if (User.isView("card_taxes"))
                    cardTaxesID = "card_taxes";
                else cardTaxesID = "";
                // Parts and prices exist only in Account and POS modes. Parts also need the
                // restaurant setting.
                if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {
                    if (User.isView("card_parts") && Setting.isPosRestaurant())
                        cardPartsID = "card_parts";
                    else cardPartsID = "";
                    if (User.isView("card_prices"))
                        cardPricesID = "card_prices";
                    else cardPricesID = "";
                }
                if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
                    // Simplified mode never shows stores, and the field is not reassigned in that
                    // mode.
                    if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified) {
                        if (User.isView("card_stores"))
                            cardStoresID = "card_stores";
                        else cardStoresID = "";
                    }
                    if (Setting.isPartAppointments() && User.isView("card_appointments"))
                        cardAppointmentsID = "card_appointments";
                    else cardAppointmentsID = "";
                    if (Setting.isPartAppointments() && User.isView("card_type_appointments"))
                        cardTypeAppointmentsID = "card_type_appointments";
                    else cardTypeAppointmentsID = "";
                    // Branches need the view right, a non-demo copy, and Account or POS mode.
                    // Inside this block only Account reaches the assignment, so Business1 always
                    // clears the field.
                    if (User.isView("card_branchs") && !ArbDbSecurity.isDemo())
                        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)
                            cardBranchsID = "card_branchs";
                        else cardBranchsID = "";
                    else cardBranchsID = "";
                }
                if (User.isView("smart_materials"))
                    smartMaterialsID = "smart_materials";
                else smartMaterialsID = "";
                // Offers are hidden in the demo copy and in Distribution mode.
                if (User.isView("offers_materials") && !ArbDbSecurity.isDemo() && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Distribution)
                    cardOffersMaterialsID = "offers_materials";
                else cardOffersMaterialsID = "";
                if (User.isView("card_users"))
                    cardUsersID = "card_users";
                else cardUsersID = "";
            }
            // The HR fields are reassigned only when the HR part is enabled; otherwise they keep
            // their previous values.
            if (Setting.isPartHR()) {
                if (User.isView("card_employees"))
                    cardEmployeesID = "card_employees";
                else cardEmployeesID = "";
                if (User.isView("card_salary_system"))
                    cardSalarySystemID = "card_salary_system";
                else cardSalarySystemID = "";
                if (User.isView("card_parts_hr"))
                    cardHrPartsID = "card_parts_hr";
                else cardHrPartsID = "";
                if (User.isView("card_jobs"))
                    cardJobsID = "card_jobs";
                else cardJobsID = "";
                if (User.isView("card_work_shift"))
                    cardWorkShiftID = "card_work_shift";
                else cardWorkShiftID = "";
                // Permanence cards need the HR permanence setting in addition to the view right.
                if (Setting.isPermanenceHR && User.isView("card_permanences")) {
                    cardPermanencesID = "card_permanences";
                } else cardPermanencesID = "";
                if (Setting.isPermanenceHR && User.isView("employee_permanence")) {
                    employeePermanenceID = "employee_permanence";
                } else employeePermanenceID = "";
            }
            // The guid, name and icon arrays are parallel: index i in all three describes one
            // button, so an entry added, removed or moved in one must change the same way in the
            // other two. The copy loop below is sized by guid.length, so a shorter name or icon
            // array throws and the method returns null. An empty guid marks a hidden slot, and "-"
            // marks a separator, whose icon is 0.
            String[] guid = {activationOptionsID, guidSpace, chartAccountsID, chartMaterialsID, listMaterialsID, appointmentsGuid, "-", cardAccountsID,
                    cardCustomersID, cardMaterialsID, cardGroupsID, "-", cardWaitersID, cardTablesID, cardShowroomsID, cardPartsID, cardStoresID,
                    cardNotesID, cardNotesCancelID, cardPrintersID, barcodePrinterID, cardTaxesID, cardPricesID, cardBranchsID, cardAppointmentsID,
                    cardTypeAppointmentsID, smartMaterialsID, cardCostCenterID, cardCurrencyID, exchangeCurrenciesID, cardOffersMaterialsID,
                    cardEmployeesID, cardPermanencesID, employeePermanenceID, cardUsersID};
            String[] name = {getLang(R.string.activation_manager), guidSpace, getLang(R.string.chart_accounts), getLang(R.string.chart_materials), getLang(R.string.inventory_settlement),
                    getLang(R.string.appointments), "-", getLang(R.string.card_accounts),
                    getLang(R.string.card_customers_supplier), getLang(R.string.card_materials), getLang(R.string.card_groups), "-", getLang(R.string.card_waiters),
                    getLang(R.string.card_tables), getLang(R.string.card_showrooms), getLang(R.string.card_parts), getLang(R.string.card_stores),
                    getLang(R.string.card_notes), getLang(R.string.card_notes_orders), getLang(R.string.card_printers), getLang(R.string.barcode_printer), getLang(R.string.card_taxes),
                    getLang(R.string.card_prices), getLang(R.string.card_branchs), getLang(R.string.card_appointments), getLang(R.string.types_appointments), getLang(R.string.smart_input),
                    getLang(R.string.card_cost), getLang(R.string.card_currencies), getLang(R.string.exchange_rates_bulletin), getLang(R.string.offers_materials),
                    getLang(R.string.card_employees), getLang(R.string.card_permanences), getLang(R.string.employee_permanence), getLang(R.string.card_users)};
            int[] icon = {R.drawable.arb_db_active, 0, R.drawable.but_chart, R.drawable.but_chart_mat, R.drawable.but_inventory, R.drawable.but_appointments, 0, R.drawable.but_accounts,
                    R.drawable.but_customers, R.drawable.but_material, R.drawable.but_groups, 0, R.drawable.but_waiter, R.drawable.but_tables, R.drawable.but_showrooms,
                    R.drawable.but_parts, R.drawable.but_stores, R.drawable.but_notes, R.drawable.but_notes, R.drawable.but_printers, R.drawable.but_barcode, R.drawable.but_taxes,
                    R.drawable.but_prices, R.drawable.but_branch, R.drawable.but_appointments,
                    R.drawable.but_types_appointments, R.drawable.but_material, R.drawable.but_cost, R.drawable.but_currency, R.drawable.but_exchange, R.drawable.but_offers, R.drawable.but_employees,
                    R.drawable.but_card_appointments, R.drawable.but_appointments, R.drawable.but_users};
            // The result arrays are sized from guid, so the name and icon arrays must be at least
            // as long as guid.
            buttonPart.guid = new String[guid.length];
            buttonPart.name = new String[guid.length];
            buttonPart.icon = new int[guid.length];
            for (int i = 0; i < buttonPart.guid.length; i++) {
                buttonPart.guid[i] = guid[i];
                buttonPart.name[i] = name[i];
                buttonPart.icon[i] = icon[i];
            }
            // The count holds only real buttons and skips hidden slots and separators. For
            // example, the guids "activation_options", "-", "chart_accounts", "" and "-" give a
            // count of 2.
            for (int i = 0; i < buttonPart.guid.length; i++) {
                if (!buttonPart.guid[i].equals("") && !buttonPart.guid[i].equals("-"))
                    buttonPart.count++;
            }
            return buttonPart;
        } catch (Exception ex) {
            // On any failure the error is logged under this code, and the caller receives null
            // rather than a partially built list.
            Global.addError("Acc557", ex);
        }
        return null;
    }

}
