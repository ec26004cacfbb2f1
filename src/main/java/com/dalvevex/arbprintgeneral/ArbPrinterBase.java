/*
 * Base printer driver that queues bitmap bills in a fixed-size array and prints them on background
 * threads through overridable device hooks; here those hooks do nothing, and the boolean ones
 * return false. printBill places a bill in the bills array while holding the instance lock, waits
 * while another print run is active, and then calls printBills. printBills walks the queue and
 * calls printBitmap for each pending bill, and freePrintBill releases a bill once it prints
 * successfully. A failed run starts checkAbiderBills, which retries on a separate thread. Text and
 * barcode jobs are serialized through the isPrintBillText flag, and offline network servers are
 * recorded in the static printerBase table. startSetting must run before any bill is queued,
 * because it allocates the bills array.
 */
package com.dalvevex.arbprintgeneral;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbprintermhm.ArbPrinterMHMClass;
import com.dalvevex.arbstandard.ArbGlobal;

public class ArbPrinterBase {
	/**
	 * Shared by every instance and created with 25 slots on first use by addPrinterBase. Each
	 * entry holds the connection state and a message resource id for one server string.
	 */
	public static PrinterBase[] printerBase = null;
	public final int timeWaiting = 5000;
	/**
	 * Counts every bill placed in the queue by printBill, while indexBmpRecycle counts every
	 * queued bitmap that is recycled.
	 */
	public static int indexBmpPrint = 0;
	public static int indexBmpRecycle = 0;
	public static boolean isShowMes = true;
	
	/**
	 * Spinner entry whose toString returns the model name, so an ArrayAdapter displays that name.
	 * The constant is the entry's position in the string array.
	 */
	public class SpnModelsItem {

		private String mModelName = "";
		private int mModelConstant = 0;

		SpnModelsItem(String modelName, int modelConstant) {
			mModelName = modelName;
			mModelConstant = modelConstant;
		}

		public int getModelConstant() {
			return mModelConstant;
		}

		public String toString() {
			return mModelName;
		}

	} 
	
	public class PrinterBase {
		public String server = "";
		public boolean isConnect = true;
		public int mes = 0;
	}
	
	/**
	 * Updates the entry whose server equals apServer if one exists, otherwise fills the first
	 * empty slot. When all 25 slots hold other servers, nothing is stored and no error is raised.
	 */
	public void addPrinterBase(String apServer, boolean apIsConnect, int apMes) { try {
		if (printerBase == null)
			printerBase = new PrinterBase[25];
		
		for (int i = 0; i <	printerBase.length; i++) {
			if (printerBase[i] != null && printerBase[i].server.equals(apServer)) {
				printerBase[i].isConnect = apIsConnect;
				printerBase[i].mes = apMes;
				return;
			}
		}
		
		for (int i = 0; i <	printerBase.length; i++) {
			if (printerBase[i] == null) {
				printerBase[i] = new PrinterBase();
				printerBase[i].server = apServer;
				printerBase[i].isConnect = apIsConnect;
				printerBase[i].mes = apMes;
				return;
			}
		}
	} catch (Exception ex) { addError("Printer018", ex); } } 
	
	/**
	 * Needs act to be set, because it reads the string array from act's resources. Each model's
	 * constant equals its position, so apIndex selects both the row and the constant returned by
	 * getModelConstant.
	 */
	public void loadModel2(Spinner spnModels, int apResourceArray, int apIndex) {
		ArrayAdapter<SpnModelsItem> adapter = new ArrayAdapter<>(act, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.clear();

		String[] listModels = act.getResources().getStringArray(apResourceArray);
		for (int i = 0; i < listModels.length; i++) 
			adapter.add(new SpnModelsItem(listModels[i], i));

		spnModels.setAdapter(adapter);
		spnModels.setSelection(apIndex);
	}

	/**
	 * Line width in characters, used for padding, dash lines and footer rows in the text printing
	 * methods.
	 */
	public int countCharacters = 40;
	public boolean isReconnectionPrinter = true;
	public boolean isAutoOpenDrawer = false;
	public ArbPrinterClass.TypeConnection typeConnection = ArbPrinterClass.TypeConnection.Network;
	public String serverPrinter = "";
	public ArbCompatActivity act;

	public ArbPrinterClass.PrinterCompany printerCompany = ArbPrinterClass.PrinterCompany.General;

	public int modelPrinter = 0;
	public String serverPrinterConnect = "";
	public String targetPrinter = "";

	public ArbPrinterClass.TAlignment alignmentDef = ArbPrinterClass.TAlignment.Left;

	/**
	 * Set only inside the synchronized part of printBills and cleared in its finally block.
	 * printBill and checkAbiderBills poll it to wait for a running print pass.
	 */
	public boolean isPrintBillsRun = false;
	public boolean isCompletePrint = true;
	public boolean isConnected = false;
	public boolean isPrintBillText = false;
	public boolean isBuzzer = false;
	/**
	 * printBillText2 prints footerPrint + 1 footer rows, so the default 3 gives 4 rows.
	 */
	public int footerPrint = 3; 

	/**
	 * isAbiderBills is true while a retry thread is pending. indexAbiderBills counts the retries
	 * scheduled since the last failure reported by printBill.
	 */
	public boolean isAbiderBills = false;
	private int indexAbiderBills = 0;

	public ArbPrinterClass.TPrintBill[]	bills;

	/**
	 * Enables reconnection only for network printers, which makes the print methods close the port
	 * after each job. Queue indexes are reset, and the queue gets 250 slots.
	 */
	public void startSetting() {
		isReconnectionPrinter = (typeConnection == ArbPrinterClass.TypeConnection.Network);
		isCompleteIndex = -1;
		indexBills = -1;
		bills = new ArbPrinterClass.TPrintBill[250];
	}

	public static void addMes(String apMes) {
		if(isShowMes)
			ArbGlobal.addMes(apMes);
	}

	public static void addError(String apPosition, Exception ex) {
		ArbGlobal.addError(apPosition, ex);
	}

	public void showMes(int resId) {
		ArbGlobal.showMes(act, resId);
		addMes("mes: " + act.getString(resId));
	}

	public ArbPrinterBase(ArbCompatActivity apAct) {
		act = apAct;
	}

	public ArbPrinterBase(ArbCompatActivity apAct, String apServer, int apModelPrinter, 
			ArbPrinterClass.TypeConnection apTypeConnection, ArbPrinterClass.PrinterCompany apPrinterCompany) {
	}

	/**
	 * Device hooks meant to be overridden. With these defaults portOpen returns false, so
	 * printBitmap and printBillText0 always take their offline branch.
	 */
	public boolean portOpen() throws Exception { return false; }
	public boolean portClose()  throws Exception { return false; }
	public void beginTransaction() throws Exception { }
	public void endTransaction()  throws Exception { }
	public boolean printText(String apTxt) throws Exception { return printText(apTxt, false); }

	public boolean printText(String apTxt, boolean isBig) throws Exception { return false; } 

	public void cutPaper()  throws Exception { } 
	public void sendBuzzer()  throws Exception { } 
	public void openCashDrawer() throws Exception { }
	public void printBmp(Bitmap bitmap)  throws Exception { } 
	public void disconnect() { } 

	public boolean printBarcode(String barcode, int barcodeWidth, 
		int barcodeHeight, ArbPrinterMHMClass.AlignmentPrinter alignment, int barCodeSystem, int footerPrint, String title) 
		{ return false; }

	public String getBillText(ArbPrinterClass.PrintText[] apBill) { return ""; }
	    
	/**
	 * getDefaultAdapter returns null on a device without Bluetooth. Both failure cases log a
	 * message and show it before returning false.
	 */
	public boolean isEnableBluetooth() {
	    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    
		if (bluetoothAdapter == null) {
			addMes("Device does not support Bluetooth");
			showMes(R.string.device_support_bluetooth);
			
			return false;
		}

		if (!bluetoothAdapter.isEnabled()) {
			addMes("Bluetooth is not enabled");
			showMes(R.string.bluetooth_is_not_enabled);
			
			return false;
		}
		
		return true;
    }

	public boolean open() {
		addMes("Base: open");
		return true;
	}

	/**
	 * For network printers, opens the port and wraps the drawer command in a transaction.
	 * endTransaction runs even if openCashDrawer throws. Other connection types send the command
	 * without opening the port.
	 */
	public void openCashDrawerConnected() {
		new Thread() {
			public void run() {
				try {
					if(typeConnection == ArbPrinterClass.TypeConnection.Network) {
						if (portOpen()) {
							beginTransaction();
							
							try {
								openCashDrawer();
							} finally {
								endTransaction();
							}
							
							if(isReconnectionPrinter) {
								portClose();
							}
						}
					}
					else {
						openCashDrawer();
					}
				} catch (Exception ex) { addError("Printer034", ex); } finally { }
			}
		}.start();
	}

	public int indexBills = -1;
	/**
	 * Reports whether any slot from 0 to indexBills still has isPrint set. It reads every slot in
	 * that range, so those slots must be non-null. It uses the same lock as the block in printBill
	 * that places bills.
	 */
	public synchronized boolean isBufferBill() {
		for (int i = 0; i <=  indexBills; i++) {
			if(bills[i].isPrint)
				return true;
		}

		return false;
	}

	/**
	 * With apCount above 1, each copy is drawn into a new ARGB_8888 bitmap so that every queued
	 * bill owns its own bitmap, and the original is recycled afterwards. With apCount of 1, the
	 * caller's bitmap itself is queued. With 0 or less, nothing is queued but the original is
	 * still recycled. Exceptions are swallowed, and the method always returns true.
	 */
	public boolean printBill(Bitmap bitmap, boolean isOpenCashDrawer, int apCount) {
		try {
			addMes("printBill:****" + apCount);

			if(apCount == 1)
				printBill(bitmap, isOpenCashDrawer);
			else {
				for(int i = 0; i < apCount; i++) {
					Bitmap mutableBitmap = 
						Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888); 

					Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
					Rect targetRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

					(new Canvas(mutableBitmap)).drawBitmap(bitmap, srcRect, targetRect, null);

					printBill(mutableBitmap, isOpenCashDrawer);
				}
				
				bitmap.recycle();
			}
		} catch (Exception ex) { 
		} finally { }

		return true;
		
	}

	private boolean printBill(Bitmap bitmap, boolean isOpenCashDrawer) { 
		addMes("printBill:00");
		
		new Thread() {
			public void run() {
				try {
					addMes("printBill:01");
					
					int myIndex;
					synchronized (ArbPrinterBase.this) {
					
					// When no bill is pending, every slot is cleared and its bitmap recycled, so
					// the new bill starts again at slot 0.
					if(!isBufferBill()) {
						addMes("printBill:02");
						
						indexBills = -1;
						for (int i = 0; i <	bills.length; i++) {
							if(bills[i] != null) {
								if(bills[i].bill != null && !bills[i].bill.isRecycled()) {
									ArbPrinterBase.indexBmpRecycle++;
									bills[i].bill.recycle();
									bills[i].bill = null;
								}
								bills[i] = null;
							}
						}	
					}
										
					addMes("printBill:03");

					indexBills++;
					indexBmpPrint++;
											
					// When the queue is full, indexBills is restored to the last slot and the new
					// bill overwrites the first non-null slot whose isPrint is false. If there is
					// no such slot, the bill is dropped. Either way this thread returns without
					// waiting.
					if(indexBills >= bills.length) {
						indexBills--;
						addMes("----------Full Memory----------");
						
						for (int i = 0; i <	bills.length;  i++) {
							if(bills[i] != null) {
								if(!bills[i].isPrint) {
									bills[i] = new ArbPrinterClass.TPrintBill(bitmap, isOpenCashDrawer);
									
									if(!isPrintBillsRun) {
										printBills();
									}
									
									break;
								}
							}
						}
						
						return;
					}
					
					addMes("printBill:04");

					bills[indexBills] = new ArbPrinterClass.TPrintBill(bitmap, isOpenCashDrawer);
					
					myIndex = indexBills;
					}
					addMes("printBill:05");

					// If a later bill has moved indexBills, this thread exits and leaves printing
					// to the later thread. Example: bill A waits at slot 0, bill B is placed at
					// slot 1, so A returns and B's thread prints both slots.
					while(isPrintBillsRun) {
						ArbGlobal.sleepThread(1);
						
						if(myIndex != indexBills)
							return;
					}

					addMes("printBill:06");

					boolean result = printBills();
					
					addMes("printBill:07");

					// A failed pass resets the retry counter and schedules retries. A successful
					// pass cancels any pending retry, because the retry thread's wait loop exits
					// once isAbiderBills is false.
					if(!result) {
						addMes("printBill:08");

						indexAbiderBills = 0;
						checkAbiderBills();
					}
					else {
						isAbiderBills = false;
					}
					
					addMes("printBill:09");

					
				} catch (Exception ex) {} finally {  }
			}
		}.start();
	
		return true;
	}

	/**
	 * Slot being printed by printBills2, or -1 when no print pass is running. freePrintBill uses
	 * it after a successful print.
	 */
	public int isCompleteIndex = -1;

	/**
	 * Clears the slot's isPrint flag and recycles its bitmap. An index of -1, an index past the
	 * end, or a null slot is ignored.
	 */
	public void freePrintBill(int index) {
		if(index == -1)
			return;
		
		try {
			if(bills == null || index >= bills.length || bills[index] == null)
				return;

			bills[index].isPrint = false;
			
			if(bills[index].bill != null && !bills[index].bill.isRecycled()) {
				indexBmpRecycle++;
				bills[index].bill.recycle();
				bills[index].bill = null;
			}
		} catch (Exception ex) { addError("Printer018", ex); } } 

	/**
	 * Returns true for a null or recycled bitmap, and also when an exception reaches the outer
	 * catch, so printBills2 moves on to the next bill. Returns false when the port does not open
	 * or printBmp fails, which stops the pass at that bill so a retry can print it.
	 */
	public boolean printBitmap(Bitmap bitmap, boolean isOpenCashDrawer) { 
		if(bitmap == null)
			return true;

		try {
			if(bitmap.isRecycled())
				return true;
			
			boolean result = false;

			boolean isNotError = false;
			try {
				if(portOpen()) {
					beginTransaction();

					try {
						if(isAutoOpenDrawer) {
							isCompletePrint = false;
							
							// The drawer opens only when both isAutoOpenDrawer and the bill's own
							// flag are set, followed by a 10 ms pause before the image is sent.
							if(isOpenCashDrawer) {
								openCashDrawer();
								ArbGlobal.sleepThread(10);
							}
						}

						isCompletePrint = false;

						if(printBitmap22(bitmap)) {
							waitCompletePrint();
							setCompletePrint(); 
							result = true;
							isNotError = true;
						}

						ArbGlobal.sleepThread(10);
					} finally {
						endTransaction();
						// The bill is freed only after a successful print, so a failed bill keeps
						// isPrint set and is printed again by the next pass.
						if(isNotError) {
							freePrintBill(isCompleteIndex); 
						}
					}
				}
				else {
					if(typeConnection == ArbPrinterClass.TypeConnection.Network && isReconnectionPrinter) {
						addPrinterBase(serverPrinter, false, R.string.printer_is_offline);
					}
				}
			} finally {
				// With reconnection on, the port is closed after every job. Otherwise it stays
				// open between jobs.
				if(isReconnectionPrinter) {
					portClose();
				}
			}

			return result;
		} catch (Exception ex) { addError("Printer030", ex); return true; }

	} 

	/**
	 * Converts an exception from printBmp into a false result. On Bluetooth it also marks the
	 * printer as disconnected.
	 */
	public boolean printBitmap22(Bitmap bitmap)  { try {
		printBmp(bitmap);
		
		return true;
	} catch (Exception ex) {
		addError("Printer020", ex);

		if(typeConnection == ArbPrinterClass.TypeConnection.Bluetooth) {
			addMes("isConnected Bluetooth: False");
			isConnected = false;
		}
		
		return false;
	} }

	public void waitCompletePrint() { try {
		ArbGlobal.sleepThread(10);
	} catch (Exception ex) { addError("Printer029", ex); }}

	/**
	 * Cuts the paper after each job and then sounds the buzzer if isBuzzer is set.
	 */
	public void setCompletePrint() throws Exception {
		cutPaper();

		if(isBuzzer)
			sendBuzzer();
	} 
	
	/**
	 * Returns false when nothing is pending, and true at once when another pass is running. The
	 * flag is checked again under the lock, so only one thread can set it and enter printBills2.
	 * The finally block clears both isCompleteIndex and the running flag, even after an exception.
	 */
	public boolean printBills() {
		if(!isBufferBill())
			return false;

		if(isPrintBillsRun)
			return true;

		boolean result = false;
		synchronized (this) {
			if(isPrintBillsRun)
				return true;
			isPrintBillsRun = true;
		}
		
		try {
			result = printBills2();
		} catch (Exception ex) { 
		} finally {
			isCompleteIndex = -1;
			isPrintBillsRun = false;
		}
		
		return result;
	}

	public boolean printBills2() { try {
		// The upper bound is read once at the start. Bills placed during the pass are left to
		// their own threads, which wait for the running flag to clear and then start a new pass.
		int asMaxIndex = indexBills;

		for(int i = 0; i <= asMaxIndex; i++) {
			if(bills[i] != null && bills[i].isPrint) {
				isCompleteIndex = i;
				if(!printBitmap(bills[i].bill, bills[i].isOpenDrawer)) {
					return false;
				}
			}
		}
		
		return true;
	} catch (Exception ex) { addError("Printer025", ex); return false; } } 

	/**
	 * Only one retry thread exists at a time, because the method returns while isAbiderBills is
	 * set. Each call increments indexAbiderBills. printBill resets it to 0 and makes the first
	 * call, which raises it to 1, and a failure reschedules only while the counter is below 10.
	 * That gives at most 10 attempts.
	 */
	public void checkAbiderBills() {
		if(isAbiderBills)
			return;

		addMes("---------------checkAbiderBills: " + Integer.toString(indexAbiderBills));
		
		indexAbiderBills++;
		isAbiderBills = true;
		
		new Thread() {
			public void run() {
				try {
					while(isPrintBillsRun) {
						ArbGlobal.sleepThread(1);
					}
					
					// wait about a second before retrying; stop if the pending retry was cancelled
					for(int i = 0; i < 1000; i++) {
						ArbGlobal.sleepThread(1);

						if(!isAbiderBills) {
							return;
						}
					}

					addMes("---------------printAbiderBills: " + Integer.toString(indexAbiderBills));

					if(!printBills()) {
						// The flag is cleared before the recursive call; otherwise
						// checkAbiderBills would return at once without scheduling another
						// attempt.
						isAbiderBills = false;
						if(indexAbiderBills < 10) {
							checkAbiderBills();
							return;
						}
					}
					
					isAbiderBills = false;
				} catch (Exception ex) { addError("Printer015", ex); } } 
		}.start();
		
	}

	/**
	 * Waits until no text or barcode job holds isPrintBillText, then sets it for the duration of
	 * this job. The finally block clears it even after an error.
	 */
	public void printBillText(final ArbPrinterClass.PrintText[] billText) {
		new Thread() {
			public void run() {
				try {
					while(isPrintBillText) {
						ArbGlobal.sleepThread(1);
					} 
					
					isPrintBillText = true;
					
					printBillText0(billText);
				} catch (Exception ex) { addError("Printer036", ex); } finally {
					isPrintBillText = false;
			} }
		}.start();
	}

	/**
	 * Prints leading spaces for a title and name line. Example: with width 40, title "Total" and
	 * name "12", the text "Total: 12" is 9 characters long, giving 31 spaces, or 15 when centered.
	 * Text longer than the width gives a negative count and no spaces.
	 */
	private void setSpaceText(String aTitle, String aName, boolean aIsCenter) throws Exception {
		String apTitle = aName.equals("") ? aTitle : aTitle + ": " + aName;
		int propertyLength = countCharacters - apTitle.length();
		if(aIsCenter) 
			propertyLength = propertyLength / 2;
		
		String addSpace = "";
		for(int j = 0; j < propertyLength; j++) {
			addSpace = addSpace + " ";
		}

		printText(addSpace);
	}

	private boolean printBillText2(ArbPrinterClass.PrintText[] aBillText) throws Exception {
		for(int i = 0; i < aBillText.length; i++) {
			if(aBillText[i] != null) {
				String mTitle = aBillText[i].title;
				String mName =  aBillText[i].name;
				ArbPrinterClass.TypePrintText mType =  aBillText[i].type;
				boolean mIsBig =  aBillText[i].isBig;
				
				// A line entry first prints a full row of dashes and a newline, before its title
				// and name.
				if(aBillText[i].isLine) {
					String mStr = "";
					for(int j = 0; j < countCharacters; j++) {
						mStr = mStr + "-";
					}

					printText(mStr, mIsBig);
					
					printText("\n", mIsBig);
				} 
				
				if(mType == ArbPrinterClass.TypePrintText.MatLeft || mType == ArbPrinterClass.TypePrintText.MatRight) {
					// The gap starts with one space and adds maxSpaces more. Example: width 40,
					// title "Qty" and name "5" give 36 added spaces, so the gap is 37 spaces wide.
					int maxSpaces = countCharacters - (mTitle.length() + mName.length());
					String mStrSpace = " ";
					for(int ii = 0; ii < maxSpaces; ii++) {
						mStrSpace = mStrSpace.concat(" ");
					}	
					
					if(mType == ArbPrinterClass.TypePrintText.MatLeft) { 
						printText(mTitle, mIsBig);
						printText(mStrSpace, mIsBig);
						printText(mName, mIsBig);
					}
					else {
						printText(mName, mIsBig);
						printText(mStrSpace, mIsBig);
						printText(mTitle, mIsBig);
					}
				}
				else if(mType == ArbPrinterClass.TypePrintText.Center) {
					setSpaceText(mTitle, mName, true);

					printText(mTitle, mIsBig);

					if(!mName.equals("")) {
						printText(":", mIsBig);
						
						printText(mName, mIsBig);
					}
				}
				else if(mType == ArbPrinterClass.TypePrintText.Right) {
					// Right-aligned entries print the name, then " :", then the title, after
					// padding based on the combined length.
					setSpaceText(mTitle, mName, false);
					
					if(!mName.equals("")) {
						printText(mName, mIsBig);
						
						printText(" :", mIsBig);
					}
					
					printText(mTitle, mIsBig);
				}
				else {
					printText(mTitle, mIsBig);

					if(!mName.equals("")) {
						printText(": ", mIsBig);
						
						printText(mName, mIsBig);
					}
				}

				printText("\n", mIsBig);
				
				if(aBillText[i].isEnter) {
					printText("\n", mIsBig);
				}
			}
		} 
		
		// Footer row i starts with i + 1 carets and gains one space on each side until it is at
		// least countCharacters - 2 long. With width 40, the first row grows 1, 3, and so on up to
		// 39, and the second grows 2, 4, and so on up to 38.
		for (int i = 0; i <= footerPrint; i++) {
			String mCharac = "";
			for (int j = 0; j <= i; j++) {
				mCharac = mCharac + "^";
			}

			while(true) {
				if((mCharac.length()) < (countCharacters - 2)) {
					mCharac = " " + mCharac + " ";
				}
				else {
					break;
				}
			}

			printText(mCharac);
			printText("\n");
		}

		return true;
	}

	/**
	 * zEx collects a marker for each step reached, and the error log receives it, so the log shows
	 * how far the job got before failing. The bill is freed using isCompleteIndex, which is -1
	 * outside a print pass, and in that case freePrintBill does nothing.
	 */
	private void printBillText0(ArbPrinterClass.PrintText[] aBillText) {
		String zEx = "";
		try {
			zEx = zEx + "\n00";

			try {
				if(portOpen()) {
					beginTransaction();

					boolean isNotError = false;
					try {
						zEx = zEx + "\n01";

						if(isAutoOpenDrawer) 
							openCashDrawer();

						zEx = zEx + "\n02";

						ArbGlobal.sleepThread(10);

						zEx = zEx + "\n03";
						
						if(printBillText2(aBillText)) {
							ArbGlobal.sleepThread(10);

							zEx = zEx + "\n04";

							setCompletePrint();
							isNotError = true;
						}
						
						zEx = zEx + "\n05";

						ArbGlobal.sleepThread(10);
					} finally {
						endTransaction();
						if(isNotError) {
							freePrintBill(isCompleteIndex);
						}
					}
				}
				else {
					zEx = zEx + "\n06";

					if(typeConnection == ArbPrinterClass.TypeConnection.Network && isReconnectionPrinter) {
						addPrinterBase(serverPrinter, false, R.string.printer_is_offline);
					}

					zEx = zEx + "\n07";
				}
			} finally {
				zEx = zEx + "\n08";

				if(isReconnectionPrinter) {
					portClose();
				}

				zEx = zEx + "\n09";
			}
		} catch (Exception ex) {
			ArbGlobal.addError("Printer027", ex, zEx);
		}
	}

	/**
	 * Shares the isPrintBillText flag with printBillText, so barcode and text jobs never
	 * interleave. For network printers the port is opened once for all copies. Each copy that the
	 * hook reports as printed is cut via setCompletePrint.
	 */
	public void printBarcode(final String barcode, final int barcodeWidth, 
			final int barcodeHeight, final ArbPrinterMHMClass.AlignmentPrinter alignment, final int barCodeSystem, 
			final int footerPrint, final String title, final int count) {
		new Thread() {
			public void run() {
				try {
					while(isPrintBillText) {
						ArbGlobal.sleepThread(1);
					} 
					
					isPrintBillText = true;
					
					if(typeConnection == ArbPrinterClass.TypeConnection.Network) {
						try {
							if(portOpen()) {
								ArbGlobal.sleepThread(10);
								
								for(int i = 0; i < count; i++) {
									if(printBarcode(barcode, barcodeWidth, barcodeHeight, 
											alignment, barCodeSystem, footerPrint, title)) {
										ArbGlobal.sleepThread(10);
										setCompletePrint();
									}
								}

								ArbGlobal.sleepThread(10);
							}
							else {
								if(typeConnection == ArbPrinterClass.TypeConnection.Network && isReconnectionPrinter) {
									addPrinterBase(serverPrinter, false, R.string.printer_is_offline);
								}
							}
						} finally {
							if(isReconnectionPrinter) {
								portClose();
							}
						}
					}
					else {
						for(int i = 0; i < count; i++) {
							if(printBarcode(barcode, barcodeWidth, barcodeHeight, 
									alignment, barCodeSystem, footerPrint, title)) {
								ArbGlobal.sleepThread(10);
								setCompletePrint();
							}
						}
					}
				} catch (Exception ex) { addError("Printer026", ex); } finally {
					isPrintBillText = false;
				}
			}
		}.start();
	}

	/**
	 * Shows an indeterminate progress dialog through act, then prints on a separate thread using
	 * printBitmap directly, bypassing the queue, or printBillText0 when no bitmap is given. It
	 * waits 2.5 seconds before disconnecting. The dialog is dismissed in the finally block,
	 * whatever the outcome.
	 */
	public void printTested(final Bitmap bmpBill, final ArbPrinterClass.PrintText[] aBillText) {
		try {
			final ProgressDialog progressBar = ProgressDialog.show(act,"", act.getString(R.string.tested_please_wait), true);
			
			new Thread() {
				public void run() {
					try {
						ArbGlobal.sleepThread(100);
						
						if(open()) {
							if(bmpBill != null)
								printBitmap(bmpBill, true);
							else
								printBillText0(aBillText);
							
							ArbGlobal.sleepThread(2500);
						}

						disconnect();
					} catch (Exception ex) { addError("Printer022", ex); } finally {
						progressBar.dismiss();
					}
				}
			}.start();

		} catch (Exception ex) { addError("Printer023", ex); } finally {  }
	} 
	
}
