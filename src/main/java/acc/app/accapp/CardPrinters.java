/*
 * Lets the user edit one stored printer record: its brand, model, address, connection type, paper
 * size, footer and drawer, buzzer and image options, and print a test receipt or search for
 * printers. startSetting wires the widgets and listeners. The base card class then drives the
 * record cycle through addFields, loadRecord, bindFields and clearCard. The company spinner index
 * picks the branch everywhere: 1 standard, 2 Epson, 3 Bixolon, 4 Sunmi, anything else PC.
 * refreshModelList rebuilds the model spinner for that brand. Test printing and discovery read the
 * current widget values and hand them to printer objects from the printer package.
 */
package acc.app.accapp;

import core.AppConfig;
import core.AppConstants;
import core.AppGlobals;
import core.BillReceiptImage;
import core.LanDiscoveryThread;
import core.ParamBinder;
import core.PosReceiptImage;
import core.ReceiptImage;

import acc.app.acclib.CompanyPrinterSpinner;
import acc.app.acclib.ContactPrinterSpinner;
import acc.app.acclib.SizePaperSpinner;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BackgroundTask;
import acc.db.arbdatabase.BaseCardActivity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.FilterOption;
import com.taldavik.distribution.R;

import printer.BasePrinter;
import printer.BixolonPrinter;
import printer.BluetoothDevicesDialog;
import printer.EpsonAsyncPrinter;
import printer.EpsonAsyncTestThread;
import printer.EpsonPrinter;
import printer.PcPrinter;
import printer.StandardPrinter;
import printer.SunmiPrinter;

import java.sql.SQLException;

public class CardPrinters extends BaseCardActivity {

	public ArbDBEditText serverEdit;
	public ArbDBEditText footerEdit;
	public Spinner modelSpinner;
	public CompanyPrinterSpinner companySpinner;
	public ContactPrinterSpinner contactSpinner;
	public SizePaperSpinner sizeSpinner;
	public CheckBox openDrawerCheck;
	public CheckBox printImageCheck;
	public CheckBox buzzerCheck;
	public ProgressBar progressBar;
	/**
	 * Signalled through its stopped flag by finish so that a running discovery task can end when
	 * the card closes.
	 */
	public BackgroundTask activeDiscovery;

	/**
	 * Company index for which the model list was last built; -1 means no list yet, so the first
	 * refreshModelList call always builds one.
	 */
	public int lastModelIndex = -1;
	/**
	 * Model position selected after a rebuild for every brand except Epson and Bixolon.
	 */
	public static final int DEFAULT_INDEX = 0;

	@Override
	public final void initLayout() {
		setContentView(R.layout.card_printers);
		startSetting();
	}

	@Override
	public final void startSetting() {
		TextView titleText = (TextView) findViewById(R.id.textTitle);
		titleText.setText(getLang(R.string.card_printers));

		tableName = "Printers";
		// Table name, card setup and the flags below are all assigned before super.startSetting so
		// the base class sees them when it starts up.
		initCard("card_printers", false, false);
		isSetupCard = true;

		addLinkedTable("Parts");
		
		modelSpinner = (Spinner) findViewById(R.id.spinnerModel);
        serverEdit = (ArbDBEditText) findViewById(R.id.editServer);
        footerEdit = (ArbDBEditText) findViewById(R.id.editFooter);
		
		companySpinner = (CompanyPrinterSpinner) findViewById(R.id.spinnerCompany);
		// Each spinner init is wrapped separately, so a failure is logged and the remaining
		// widgets are still set up.
		try {
			companySpinner.init(this, null, AppConstants.companyPrinterItems);
		} catch (Exception e) {
			ArbGlobal.addError("Acc229", e);
		}
		contactSpinner = (ContactPrinterSpinner) findViewById(R.id.spinnerContact);
		try {
			contactSpinner.init(this, null, AppConstants.contactPrinterItems);
		} catch (Exception e) {
			ArbGlobal.addError("Acc229", e);
		}
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		openDrawerCheck = (CheckBox) findViewById(R.id.checkOpenDrawer);
		printImageCheck = (CheckBox) findViewById(R.id.checkPrintImage);
		buzzerCheck = (CheckBox) findViewById(R.id.checkBuzzer);
		
		sizeSpinner = (SizePaperSpinner) findViewById(R.id.spinnerSizePaper);
		try {
			sizeSpinner.init(this, null, AppConstants.paperSizeItems);
		} catch (Exception e) {
			ArbGlobal.addError("Acc229", e);
		}
		
		Button buttonTest = (Button) findViewById(R.id.buttonTest);
		buttonTest.setOnClickListener(new TestButtonListener());
		
		Button buttonDiscovery = (Button) findViewById(R.id.buttonDiscovery);
		buttonDiscovery.setOnClickListener(new DiscoveryButtonListener());
		
		// Changing the brand rebuilds the model list; refreshModelList skips the rebuild when the
		// same brand is chosen again.
		companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				refreshModelList();
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}
		});

		AppGlobals.printSettings.refresh();
		openOnRecord = true;
		super.startSetting();

		// For this app type the card opens locked.
		if (AppConfig.appType == 14) {
			setLocked(true);
		}
	}

	@Override
	public final int bindFields(ArbDbStatement ps, int colIndex) throws SQLException {
		colIndex++;
		ps.bindInt(colIndex, companySpinner.getIndex());
		colIndex++;
		ps.bindInt(colIndex, getModelIndex());
		colIndex++;
		ps.bindStr(colIndex, serverEdit.getStr().trim());
		colIndex++;
		ps.bindInt(colIndex, footerEdit.getInt ());
		colIndex++;
		ps.bindInt(colIndex, contactSpinner.getIndex());
		
		colIndex++;
		// bindCheck returns the index that IsBuzzer then uses directly, with no increment before
		// it.
		colIndex = ParamBinder.bindCheck(printImageCheck, ps, colIndex, colIndex, 1);

		// The buzzer is stored as off whenever the drawer option is also on. Example: both boxes
		// checked saves IsBuzzer false and IsOpenDrawer true. The test button applies the same
		// rule to the checkbox itself.
		boolean buzzerChecked = buzzerCheck.isChecked();
		if (openDrawerCheck.isChecked() && buzzerCheck.isChecked())
			buzzerChecked = false;

		ps.bindBool(colIndex, buzzerChecked);
		colIndex++;
		ps.bindInt(colIndex, sizeSpinner.getIndex());

		colIndex++;
		ps.bindBool(colIndex, openDrawerCheck.isChecked());
		
		return colIndex;
	}

	@Override
	public final void clearCard(boolean q) {
		// Resets every field to its new-record default; failures are logged under one code, so any
		// defaults after a failing line are left unset.
		super.clearCard(true);
		try{
			companySpinner.setSelection(0);
            serverEdit.setText("");
            footerEdit.setText("3");
			contactSpinner.setSelection(1);
			printImageCheck.setChecked(true);
			buzzerCheck.setChecked(false);
			openDrawerCheck.setChecked(false);
			sizeSpinner.setIndex(2);
		}catch (Exception e){
			ArbGlobal.addError("Acc172", e);
		}
	}
	
	@Override
	public final void loadRecord(ArbDbCursor cursor) throws Exception {

		// Sets the brand and rebuilds the model list right away, not through the selection
		// listener, so the model list matches the brand before Model is applied at the end.
		companySpinner.setSelection(cursor.getInt("Company"));
		refreshModelList();
		serverEdit.setText(cursor.getStr("Server"));
        footerEdit.setInt(cursor.getInt("Footer"));
        contactSpinner.setSelection(cursor.getInt("Contact"));
		printImageCheck.setChecked(cursor.getBool("IsPrintImage"));
		buzzerCheck.setChecked(cursor.getBool("IsBuzzer"));
		sizeSpinner.setIndex(cursor.getInt("Size"));
		openDrawerCheck.setChecked(cursor.getBool("IsOpenDrawer"));		

		// A stored model position past the end of the current list falls back to 0. For example, a
		// stored 23 against a 10-entry list selects the first model.
		int model = cursor.getInt("Model");
		if (modelSpinner.getCount() > model)
			modelSpinner.setSelection(model);
		else
			modelSpinner.setSelection(0);
	}

	@Override
	public final void addFields()  {
		addField("Company");
		addField("Model");
		addField("Server");
		addField("Footer");
		addField("Contact");
		addField("IsPrintImage");
		addField("IsBuzzer");
		addField("Size");
		addField("IsOpenDrawer");
	}

	/**
	 * Returns the spinner position, so saved records depend on the order of the entries in each
	 * brand's list.
	 */
	public final int getModelIndex() {
		return modelSpinner.getSelectedItemPosition();
	}
	
	public final class TestButtonListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			
			// Turns the buzzer box off when the drawer box is also on, before either value is read
			// below.
			if (openDrawerCheck.isChecked() && buzzerCheck.isChecked())
				buzzerCheck.setChecked(false);

			int printerType = companySpinner.getIndex();
			
			// Brand 1 prints through StandardPrinter via testPrint.
			if (printerType == 1){
				testPrint(getModelIndex());
			}else if (printerType == 2){
				// Epson
				String server = serverEdit.getStr().trim();
				int contact = getPrinterTypeByContact();
				
				// AppSettings.useEpsonAsync chooses between the asynchronous Epson printer, which
				// prints on an EpsonAsyncTestThread behind a wait dialog, and the direct
				// EpsonPrinter call.
				if(AppSettings.useEpsonAsync){
					EpsonAsyncPrinter task = new EpsonAsyncPrinter (CardPrinters.this, server, getModelIndex(), contact, 3);
					task.openDrawer = openDrawerCheck.isChecked();
					task.buzzer = buzzerCheck.isChecked();
					
					validatePaperSize();
					
					Bitmap b = loadPreviewBitmap();
					try {
					    // Any failure while showing the dialog or starting the thread is logged
					    // rather than thrown.
					    ProgressDialog dialog = ProgressDialog.show(task.context, "",task.context.getString(R.string.tested_please_wait), true);
					    new EpsonAsyncTestThread(task, b, dialog).start();
					} catch (Exception e) {
						ArbGlobal.addError("Printer008", e);
					}
				}else{
					BasePrinter task = new EpsonPrinter(CardPrinters.this, server, getModelIndex(), contact, 3);
					task.openDrawer = openDrawerCheck.isChecked();
					task.buzzer = buzzerCheck.isChecked();
					
					validatePaperSize();
					
					Bitmap b = loadPreviewBitmap();
					task.print(b);
				}
					
			}else if (printerType == 3){
				// Bixolon
				String server = serverEdit.getStr().trim();
				int contact =  getPrinterTypeByContact();
				
				BasePrinter task = new BixolonPrinter (CardPrinters.this, server, getModelIndex(), contact, 4);
				task.openDrawer = openDrawerCheck.isChecked();
				task.buzzer = buzzerCheck.isChecked();
				
				validatePaperSize();
				
				task.print(loadPreviewBitmap());
			}else if (printerType == 4){
				// Sunmi
				try {
					int sunmi = getModelIndex();

					// With sunmiViaStandardPrinter set, the Sunmi model position is mapped to a
					// standard model and printed through testPrint. Otherwise a SunmiPrinter is
					// used directly.
					if (AppSettings.sunmiViaStandardPrinter) {
						sunmi = SunmiPrinter.toStandardModel(sunmi);
						testPrint(sunmi);
					}else {
						String server = serverEdit.getStr().trim();
						int contact = getPrinterTypeByContact();

						BasePrinter task = new SunmiPrinter(CardPrinters.this, server, sunmi, contact, 1);
						task.openDrawer = openDrawerCheck.isChecked();
						task.buzzer = buzzerCheck.isChecked();
						validatePaperSize();
						task.print(loadPreviewBitmap());
					}

				} catch (Exception e) {
					ArbGlobal.addError("Acc315", e);
				}
			}else{
				// PC
				PcPrinter pcPrinter = new PcPrinter(CardPrinters.this);
				// The PC branch ignores server, contact, drawer and buzzer and prints only the
				// preview image.
				pcPrinter.print("Bill", loadPreviewBitmap());
			}
		}
	}
	
	public final class DiscoveryButtonListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			try {
				int printerType = companySpinner.getIndex();
				int contact = getPrinterTypeByContact();
				ArbGlobal.addMes("discovery_click: index");
				// Epson printers are searched through the Epson discovery API. Every other brand
				// uses the connection type from getPrinterTypeByContact.
				if (printerType == 2){					
					if(AppSettings.useEpsonAsync)
						discoverEpsonPrintersAlt();
					else
						discoverEpsonPrinters ();
				}else{
					if (contact == 1) {
						// Returns without doing anything if the Bluetooth connect permission check
						// fails.
						if (!AppGlobals.mainActivity.permissionREAD_BLUETOOTH_CONNECT())
							return;
						BluetoothDevicesDialog d = new BluetoothDevicesDialog(CardPrinters.this);
						d.listener = new BluetoothDevicesDialog.DeviceListener() {};
					}else 
					if (contact == 3) {
						// Connection type 3 fills in a fixed USB device path instead of searching.
						serverEdit.setText("/dev/bus/usb/001/002");
					}else 
					if (contact == 2){
						// Connection type 2 shows the progress bar and starts a LAN search thread
						// bound to this activity.
						progressBar.setVisibility(View.VISIBLE);
						new LanDiscoveryThread(CardPrinters.this).start();
					}
				}
			} catch (Exception e) {
				// Any exception during discovery setup, including from the permission check, is
				// logged and the click ends.
				ArbGlobal.addError("Acc174", e);
			}
		}
	}
	
	public final void refreshModelList () {
		int company = companySpinner.getIndex ();
		// Skips the rebuild when the brand has not changed, so the user's model choice is kept
		// when the same brand is selected again.
		if (lastModelIndex == company)
			return;

		lastModelIndex = company;
		Spinner spinner = modelSpinner;	
		// The Epson list is built in code from string resources. Its entries are stored by
		// position, so inserting or reordering them changes the meaning of saved Model values. The
		// default position 6 is the T20 entry.
		if (company == 2)
		{
			BasePrinter task = new EpsonPrinter (CardPrinters.this);
			ArrayAdapter<BasePrinter.ModelItem> list = new ArrayAdapter <> (task.context, android.R.layout.simple_spinner_item);
			list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			list.clear();
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_m10)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_m30)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_p20)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_p60)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_p60ii)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_p80)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_t20)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_t60)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_t70)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_t81)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_t82)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_t83)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_t83iii)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_t88)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_t90)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_t90kp)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_t100)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_u220)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_u330)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_l90)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_h6000)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_m30ii)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_ts100)));
			list.add(new BasePrinter.ModelItem(task.context.getString(R.string.printerseries_m50)));
			spinner.setAdapter(list);
			spinner.setSelection(6);			
		}else
		{
		// Brand 1, Bixolon, Sunmi and the fallback PC case load their lists from string-array
		// resources. Bixolon defaults to position 13; the others default to DEFAULT_INDEX.
		if (company == 1)
		{
			ArrayAdapter<BasePrinter.ModelItem> adapter = new ArrayAdapter<>(
					this,
					android.R.layout.simple_spinner_item
			);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			adapter.clear();

			// تحميل المصفوفة من الموارد
			String[] printerList = getResources().getStringArray(R.array.printer_list_mhm);
			
			// إضافة العناصر إلى الـ adapter
			for (int i = 0; i < printerList.length; i++) {
				adapter.add(new BasePrinter.ModelItem(printerList[i]));
			}

			spinner.setAdapter(adapter);
			spinner.setSelection(DEFAULT_INDEX);
		}else
		if (company == 3)
		{
			ArrayAdapter<BasePrinter.ModelItem> adapter = new ArrayAdapter<>(
					this,
					android.R.layout.simple_spinner_item
			);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			adapter.clear();

			// تحميل المصفوفة من الموارد
			String[] printerList = getResources().getStringArray(R.array.printer_list_bixolon);

			// إضافة العناصر إلى الـ adapter
			for (int i = 0; i < printerList.length; i++) {
				adapter.add(new BasePrinter.ModelItem(printerList[i]));
			}

			spinner.setAdapter(adapter);
			spinner.setSelection(13);			
		}else
		if (company == 4)
		{
			ArrayAdapter<BasePrinter.ModelItem> adapter = new ArrayAdapter<>(
					this,
					android.R.layout.simple_spinner_item
			);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			adapter.clear();

			// تحميل المصفوفة من الموارد
			String[] printerList = getResources().getStringArray(R.array.printer_list_sunmi);

			// إضافة العناصر إلى الـ adapter
			for (int i = 0; i < printerList.length; i++) {
				adapter.add(new BasePrinter.ModelItem(printerList[i]));
			}

			spinner.setAdapter(adapter);
			spinner.setSelection(DEFAULT_INDEX);
		} else
		{
			ArrayAdapter<BasePrinter.ModelItem> adapter = new ArrayAdapter<>(
					this,
					android.R.layout.simple_spinner_item
			);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			adapter.clear();

			// تحميل المصفوفة من الموارد
			String[] printerList = getResources().getStringArray(R.array.printer_list_pc);
			
			// إضافة العناصر إلى الـ adapter
			for (int i = 0; i < printerList.length; i++) {
				adapter.add(new BasePrinter.ModelItem(printerList[i]));
			}

			spinner.setAdapter(adapter);
			spinner.setSelection(DEFAULT_INDEX);
		}
		}
	}
	
	/**
	 * Maps the contact spinner index to the connection code used by the printer classes and
	 * discovery. Index 2 gives 3, index 1 gives 2, and anything else, including 0, gives 1. In
	 * discovery, 1 opens the Bluetooth dialog, 2 searches the LAN and 3 sets the USB path.
	 */
	public final int getPrinterTypeByContact (){
		int printerType = contactSpinner.getIndex();
		int contact = 1;
		if (printerType == 2)
			contact = 3;
		else if (printerType == 1)
			contact = 2;
		
		return contact;
	}
	
	// test
	public final void testPrint (int model) {
		try{
			String server = serverEdit.getStr().trim();
			int contact = getPrinterTypeByContact();

			BasePrinter printer = new StandardPrinter(this, server, model, contact, 1);
		
			printer.openDrawer = openDrawerCheck.isChecked ();
			printer.buzzer = buzzerCheck.isChecked ();
			validatePaperSize();
		
			Bitmap b = loadPreviewBitmap();		
			printer.print(b);
		}catch (Exception e){
			ArbGlobal.addError("Acc315", e);
		}
	}

	/**
	 * Only reads the paper size index, so an exception from the spinner is logged here instead of
	 * reaching the print call.
	 */
	public final void validatePaperSize () {
		try {
			sizeSpinner.getIndex();
		} catch (Exception e) {
			ArbGlobal.addError("Acc315", e);
		}
	}

	/**
	 * Renders a sample receipt from saved data: first a Pos record with Number below 10, then a
	 * Bill with Number below 10. Only the first page is returned.
	 */
	public final Bitmap loadPreviewBitmap ()
	{
		try {
			String guid = AppContext.getDatabase().getValueGuid("Pos", "GUID", "Number < 10");
			// The all-zero GUID from the lookup is treated as no Pos record, and the code moves on
			// to Bills.
			if (!guid.equals("00000000-0000-0000-0000-000000000000")) {
				int paperSize = sizeSpinner.getIndex();
				int footer = footerEdit.getInt();
				ReceiptImage prev = null;

				// A PosReceiptImage is built only when the app type is not 5.
				if (AppConfig.appType != 5) {
					prev = new PosReceiptImage(paperSize, false, false, footer, guid);
				}
				Bitmap[] pages = prev.createBitmaps();
				// An empty render returns null without the message shown below.
				if (pages == null || pages.length == 0)
					return null;
				return pages[0];
			}

			guid = AppContext.getDatabase().getValueGuid("Bills", "GUID", "Number < 10");
			if (!guid.equals("00000000-0000-0000-0000-000000000000")) {
				int paperSize = sizeSpinner.getIndex();
				int footer = footerEdit.getInt();

				ReceiptImage prev = new BillReceiptImage(guid, false, paperSize, footer, false, false, false);
				Bitmap[] pages = prev.createBitmaps();
				if (pages == null || pages.length == 0)
					return null;
				return pages[0];
			}
		} catch (Exception e) {
			ArbGlobal.addError("Acc249", e);
		}
		// Reached when neither lookup passes or an exception was logged. The user is asked to save
		// an invoice, and null is returned to the printer.
		showMesDialog(getLang(R.string.mes_please_sure_save_invoice_least));		
		return null;
	}

	// discovery
	public final void discoverEpsonPrinters () {
		ArbGlobal.addMes("printDiscoveryEpson");

		int contact = getPrinterTypeByContact();
		// The printer is created with an empty address because discovery is supposed to fill
		// target, deviceName and deviceAddress, which are cleared first so no earlier result
		// remains.
		EpsonPrinter task = new EpsonPrinter (CardPrinters.this, "", getModelIndex(), contact, 3);
		task.discovering = true;
		
		task.target = "";
		task.deviceName = "";
		task.deviceAddress = "";
		
		FilterOption filterOption = new FilterOption();
		filterOption.setDeviceType(1);
		filterOption.setEpsonFilter(0);
		try {
			// Discovery.start registers the printer's discoveryListener. If it fails, the error is
			// logged and the wait dialog and stop thread still run.
			Discovery.start(task.context, filterOption, task.discoveryListener);
		}
		catch (Exception e) {
			ArbGlobal.addError("Printer010", e);
		}
			
		try {
		    ProgressDialog dialog = ProgressDialog.show(this, "", "Discovery. Please wait...", true);
		    // The thread stops discovery and closes the dialog.
		    new EpsonDiscoveryThread (this, task, dialog).start();
		} catch (Exception e) {
			ArbGlobal.addError("Acc450", e);
		}
	}
	
	/**
	 * Same flow as discoverEpsonPrinters, but with the asynchronous Epson printer and its matching
	 * stop thread.
	 */
	public final void discoverEpsonPrintersAlt () {
		ArbGlobal.addMes("printDiscoveryEpson");
		
		int contact =  getPrinterTypeByContact();
		EpsonAsyncPrinter task = new EpsonAsyncPrinter (CardPrinters.this, "", getModelIndex(), contact, 3);
		task.discovering = true;
		
		task.target = "";
		task.deviceName = "";
		task.deviceAddress = "";
		
		FilterOption filterOption = new FilterOption();
		filterOption.setDeviceType(1);
		filterOption.setEpsonFilter(0);
		try {
			Discovery.start(task.context, filterOption, task.discoveryListener);
		}
		catch (Exception e) {
			ArbGlobal.addError("Printer010", e);
		}
			
		try {
		    ProgressDialog dialog = ProgressDialog.show(this, "", "Discovery. Please wait...", true);
		    new EpsonAsyncDiscoveryThread (this, task, dialog).start();
		} catch (Exception e) {
			ArbGlobal.addError("Acc450", e);
		}
	}

	// finish
	@Override
	public final void finish ()
	{
		try {
			// Sets the stop flag on any recorded discovery task before the activity closes. A
			// failure is logged and does not prevent super.finish.
			if (activeDiscovery != null)
				activeDiscovery.stopped = true; 
		} catch (Exception e) {
			ArbGlobal.addError("Acc315", e);
		}
		super.finish();
	}

	// Ends the Epson discovery and closes its progress dialog.
	public static final class EpsonDiscoveryThread extends Thread
	{
        /**
         * The wait dialog shown by discoverEpsonPrinters. It is dismissed at the end of run
         * whether or not the stop call succeeded.
         */
        private final ProgressDialog dialog;

        public EpsonDiscoveryThread(CardPrinters activity, EpsonPrinter task, ProgressDialog progressDialog)
        {
            dialog = progressDialog;
        }

        @Override
        public void run()
        {
            try
            {
                Discovery.stop();
            }
            catch (Exception e)
            {
                ArbGlobal.addError("Printer010", e);
            }
            dialog.dismiss();
        }
	}

	// Ends the Epson discovery and closes its progress dialog.
	public static final class EpsonAsyncDiscoveryThread extends Thread
	{
        /**
         * The wait dialog shown by discoverEpsonPrintersAlt. It is dismissed at the end of run
         * even if Discovery.stop throws.
         */
        private final ProgressDialog dialog;

        public EpsonAsyncDiscoveryThread(CardPrinters activity, EpsonAsyncPrinter task, ProgressDialog progressDialog)
        {
            dialog = progressDialog;
        }
		
		@Override
		public void run()
		{
			try
			{
				Discovery.stop();
			}
			catch (Exception e)
			{
				ArbGlobal.addError("Printer010", e);
			}
			dialog.dismiss();
		}	
	}
}
