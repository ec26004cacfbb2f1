/*
 * Holds the database table names as string constants, so that SQL built elsewhere and lists of
 * tables share one spelling, and collects every one of them in tablesAll. Each value is the field
 * name with its first letter upper-cased; for example, materials maps to "Materials". tablesAll is
 * public static but not final, so any code can replace the array or change its entries. The static
 * final String fields are compile-time constants, so their values are copied into the classes that
 * use them.
 */
package com.dalvevex.arbdatabase;

/**
 * Contains only static members; nothing in it needs an instance.
 */
public class ArbDbTables {
	
	/**
	 * These values are exact table names placed into SQL text, so changing one changes the table
	 * that code expects. It also changes the matching entry of tablesAll, which refers to these
	 * fields.
	 */
	public static final String users				= "Users";
	public static final String currency				= "Currency";
	public static final String accounts				= "Accounts";
	public static final String customers			= "Customers";
	public static final String hosts				= "Hosts";
	/**
	 * A table named "Tables", distinct from tablesAll, which is the array of all names.
	 */
	public static final String tables				= "Tables";
	public static final String showrooms			= "Showrooms";
	public static final String printers				= "Printers";
	public static final String prices				= "Prices";
	public static final String parts				= "Parts";
	public static final String groups				= "Groups";	
	public static final String materials			= "Materials";	
	public static final String cost					= "Cost";
	public static final String stores				= "Stores";
	public static final String notes				= "Notes";
	public static final String notesCancel			= "NotesCancel";
	public static final String gallery				= "Gallery";		
	public static final String taxes				= "Taxes";
	public static final String serial				= "Serial";
	public static final String billsPatterns		= "BillsPatterns";
	public static final String bondsPatterns		= "BondsPatterns";
	public static final String posPatterns			= "PosPatterns";
	public static final String posBondsPatterns		= "PosBondsPatterns";
	public static final String entryBonds			= "EntryBonds";
	public static final String entryBondsItems		= "EntryBondsItems";
	public static final String bills				= "Bills";
	public static final String billItems			= "BillItems";
	/**
	 * "Pos" and the Pos-prefixed names below are separate constants, and each has its own entry in
	 * tablesAll.
	 */
	public static final String pos					= "Pos";
	public static final String posItems				= "PosItems";
	public static final String posBonds				= "PosBonds";
	public static final String bonds				= "Bonds";
	public static final String transferPatterns		= "TransferPatterns";
	public static final String transferOperation	= "TransferOperation";
	public static final String userPower			= "UserPower";
	public static final String orders				= "Orders";
	public static final String orderItems			= "OrderItems";
	public static final String patients				= "Patients";
	public static final String appointments			= "Appointments";
	public static final String typeApp				= "TypeApp";
	public static final String reviews				= "Reviews";
	public static final String salarySystems		= "SalarySystems";
	public static final String shifts				= "Shifts";
	public static final String jobs					= "Jobs";
	public static final String hrParts				= "HrParts";
	public static final String employees			= "Employees";
	public static final String permanences			= "Permanences";
	public static final String ordersWeb			= "OrdersWeb";
	public static final String ordersItemsWeb		= "OrdersItemsWeb";
	public static final String paymentsWeb			= "PaymentsWeb";
	public static final String currencyBulletin		= "CurrencyBulletin";
	/**
	 * Matches the table written by addStateRow in ArbDbStateActivity, whose insert text spells
	 * "UserStatus" directly rather than using this constant.
	 */
	public static final String userStatus			= "UserStatus";
	public static final String options				= "Options";
	public static final String userAcc				= "UserAcc";
	public static final String network				= "Network";
	public static final String storesInventory		= "StoresInventory";
	public static final String storesPos			= "StoresPos";
	public static final String locationUser			= "LocationUser";
	public static final String offersForm			= "OffersForm";
	public static final String offersFormItems		= "OffersFormItems";
	public static final String offersFormWithout	= "OffersFormWithout";
	public static final String branchs				= "Branchs";
	public static final String assemblePatterns		= "AssemblePatterns";
	/**
	 * Matches the Fav table that the favorites listeners in ArbDbStyleActivity read and delete by
	 * UserGUID; those queries also spell the name directly.
	 */
	public static final String fav					= "Fav";
	public static final String priceBranch			= "PriceBranch";
	public static final String addy					= "Addy";
	public static final String assembleMaterial		= "AssembleMaterial";
	public static final String reservations			= "Reservations";
	public static final String billExtra			= "BillExtra";
	public static final String subscriptions		= "Subscriptions";
	public static final String subscriptionBonds	= "SubscriptionBonds";
	public static final String subscriptionBondItems	= "SubscriptionBondItems";
	public static final String subscriptionSystem		= "SubscriptionSystem";
	public static final String posSeparate				= "PosSeparate";
	public static final String assembleOperation		= "AssembleOperation";
	public static final String barcodeMat			= "BarcodeMat";
	public static final String banknotes			= "Banknotes";
	public static final String costItems			= "CostItems";
	public static final String balanceReconciliation= "BalanceReconciliation";
	public static final String roleSystem			= "RoleSystem";		
	public static final String paymentTerms			= "PaymentTerms";		
	public static final String listOptions			= "ListOptions";		
	public static final String translation			= "Translation";	
	public static final String accountItems			= "AccountItems";	
	public static final String groupItems			= "GroupItems";	
	public static final String partItems			= "PartItems";	
	public static final String property				= "Property";	
	/**
	 * This is the last constant. A constant added after it reaches tablesAll only if it is also
	 * added to the array that follows.
	 */
	public static final String propertyItems		= "PropertyItems";	
	
    /**
     * The order here follows the declaration order above.
     */
    public static String[] tablesAll = {
		users,  
		currency,
		accounts,	
		customers,
		hosts, 
		tables,
		showrooms,
		printers, 
		prices, 
		parts, 
		groups,	
		materials, 
		cost, 
		stores, 
		notes, 
		notesCancel,
		gallery,		
		taxes,
		serial,
		billsPatterns,
		bondsPatterns,
		posPatterns,
		posBondsPatterns,
		entryBonds,
		entryBondsItems,
		bills,
		billItems,
		pos,
		posItems,
		posBonds,
		bonds,
		transferPatterns,
		transferOperation,
		userPower,
		orders,
		orderItems,
		patients,
		appointments,
		typeApp,
		reviews,
		salarySystems,
		shifts,
		jobs,
		hrParts,
		employees,
		permanences,
		ordersWeb,
		ordersItemsWeb,
		paymentsWeb,
		currencyBulletin,
		userStatus,
		options,
		userAcc,
		network,
		storesInventory,
		storesPos,
		locationUser,
		offersForm,
		offersFormItems,
		offersFormWithout,
		branchs,
		assemblePatterns,
		fav,
		priceBranch,
		addy,
		assembleMaterial,
		reservations,
		billExtra,
		subscriptions,
		subscriptionBonds,
		subscriptionBondItems,	
		subscriptionSystem,	
		posSeparate,	
		assembleOperation,	
		barcodeMat,	
		banknotes,	
		costItems,	
		balanceReconciliation,	
		roleSystem,	
		paymentTerms,	
		listOptions,	
		translation,	
		accountItems,	
		groupItems,	
		partItems,	
		property,	
		propertyItems	
	};   
}
