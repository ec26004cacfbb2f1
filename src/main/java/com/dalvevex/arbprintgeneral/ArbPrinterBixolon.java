/*
 * Drives a BixolonPrinter for ArbPrinterBase. The constructor resolves a logical model name by
 * indexing a resource array with the model number. portOpen opens the link for the chosen
 * connection type, then polls the isConnected and isConnectedFull flags, which this class only
 * reads or clears while waiting. Printing methods assume portOpen returned true. waitCompletePrint
 * polls isCompletePrint, which printBmp sets after sending the image. Most device errors are
 * logged through addError and not rethrown.
 */
package com.dalvevex.arbprintgeneral;

import android.graphics.Bitmap;
import android.widget.Spinner;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbstandard.ArbGlobal;

import java.util.Arrays;

public class ArbPrinterBixolon extends ArbPrinterBase
{
	private BixolonPrinter mPrinter = null;
	public boolean isDiscovery=false;
	public boolean isConnectedFull=false;
	private String logicalName = "";
	private boolean isConnectPort = false;
	/**
	 * This constructor leaves mPrinter null, so calls on it from the methods below throw
	 * NullPointerException unless the full constructor is used.
	 */
	public ArbPrinterBixolon(ArbCompatActivity act)
	{
		super(act);
	}

	public ArbPrinterBixolon(ArbCompatActivity act, String serverPrinter, int model, ArbPrinterClass.TypeConnection typeConnection, ArbPrinterClass.PrinterCompany printerCompany)
	{
		super(act, serverPrinter, model, typeConnection, printerCompany);
		addMes("ArbPrinterBixolon: " + serverPrinter);
		this.act = act;
		this.typeConnection = typeConnection;
		this.serverPrinter = serverPrinter.trim();
		modelPrinter = model;
		this.printerCompany = printerCompany;
		startSetting();
		mPrinter = null;
		isConnected = false;
		try
		{
			mPrinter = new BixolonPrinter(this.act, this);
			String[] modelList = act.getResources().getStringArray(R.array.printer_list_bixolon);
			// A model index outside the array throws; the catch logs it, mPrinter stays created,
			// and logicalName stays empty for printerOpen.
			logicalName = Arrays.asList(modelList).get(modelPrinter);
			addMes("modelPrinter: " + logicalName);
		}
		catch (Exception ex)
		{
			addMes("_" + serverPrinter);
			addError("Printer037", ex);
		}
	}

	public void disconnect()
	{
		// Closing is skipped unless connected, and isConnected is left unchanged here, unlike
		// portClose.
		if (isConnected == false)
			return;
		try
		{
			if (mPrinter != null)
				mPrinter.printerClose();
		}
		catch (Exception ex)
		{
			addError("Printer014", ex);
		}
	}

	public void loadModel(Spinner spModel)
	{
		loadModel2(spModel, R.array.printer_list_bixolon, 13);		
	}


	@Override
	public void waitCompletePrint()
	{
		// Returns as soon as isCompletePrint is true, or gives up after 50000 polls of
		// sleepThread(1) without reporting a timeout.
		int count = 0;
		try
		{
			while (true)
			{
				if (isCompletePrint)
					return;
				ArbGlobal.sleepThread(1);
				count++;
				if (count > 50000)
					return;
			}
		}        
		catch (Exception ex)
		{}        
	}

	private int indexOpen = 0;
	
	public boolean portOpen()
	{
		try
		{
			addMes("portOpen: 00");
			// Example: on the 50th call while connected, indexOpen becomes 50, the port is closed,
			// and portClose clears isConnected, so the code falls through and reopens below.
			if (isConnected == true)
			{
				// Reopen the port automatically every 50th call
				indexOpen++;
				if((indexOpen % 50) != 0)
					return true;
				addMes("portClose: Auto");
				this.portClose();
				ArbGlobal.sleepThread(100);
			}
			addMes("portOpen: 01");
			if (isReconnectionPrinter == false && isConnectPort == true && isConnected == true)
			{
				return true;
			}
			else
			{
				addMes("portOpen: 02");
				// Each connection type passes its own numeric code as the first printerOpen
				// argument.
				if (typeConnection == ArbPrinterClass.TypeConnection.Bluetooth)
				{
					mPrinter.printerOpen(0, logicalName, serverPrinter, true);
				}
				else if (typeConnection == ArbPrinterClass.TypeConnection.Network)
				{			
					// Only the network path resets the reopen counter and sets isConnectPort.
					indexOpen = 0;
					addMes("OpenNetwork: " + serverPrinter);
					isReconnectionPrinter = false;
					mPrinter.printerOpen(3, logicalName, serverPrinter, true);
					isConnectPort = true;
				}
				else if (typeConnection == ArbPrinterClass.TypeConnection.USB)
				{
					addMes("connectPrinter: USB");
					mPrinter.printerOpen(2, logicalName, serverPrinter, true);

				}
				
				// Each loop waits at most timeWaiting polls. The wait on isConnectedFull does not
				// change the result, since only isConnected decides the return value.
				int inc = 0;
				
				while (isConnected == false)
				{
					inc++;
					ArbGlobal.sleepThread(1);
					if (inc > timeWaiting)
						break;
				}
				inc = 0;
				while (isConnectedFull == false)
				{
					inc++;
					ArbGlobal.sleepThread(1);
					if (inc > timeWaiting)
						break;
				}
				if (isConnected == false)
				{
					this.showMes(R.string.printer_is_offline);
					return false;
				}
				else
					return true;
			}
		}
		catch (Exception ex)
		{
			addError("Printer038", ex);			
			showMes(R.string.connect_the_printer_error);
			addMes("namePrinter: " + serverPrinter);
		}
		return false;
	}

	/**
	 * Flags are cleared before printerClose, so the object counts as disconnected even if closing
	 * throws, and the method always returns true.
	 */
	public boolean portClose()
	{
		isConnectPort = false;
		addMes("Close: " + serverPrinter);
		try
		{
			isConnected = false;
			if (mPrinter != null)
			{
				mPrinter.printerClose();
			}
		}
		catch (Exception ex)
		{
			addError("Printer014", ex);
		}
		return true;
	}

	public void printBmp(Bitmap bmp) throws Exception
	{
		addMes("printBmp");
		mPrinter.printImage(bmp, 512, BixolonPrinter.ALIGNMENT_LEFT, 50);
		// printImage returns once the image is sent, so the print is complete here
		isCompletePrint = true;
	}
	
	public boolean printBarcode(String data, int type, int hriPosition)
	{
		return true;
	}

	@Override
	public boolean printText(String mess) throws Exception
	{
		// The base class handles the text first. A printer error here returns false instead of
		// throwing.
		super.printText(mess);
		try
		{
			if (alignmentDef==ArbPrinterClass.TAlignment.Right)
				mPrinter.printText(mess, 0, 0, 1);
			else
				mPrinter.printText(mess, 0, 0, 1);
			return true;
		}
		catch (Exception ex)
		{
			addError("Printer009", ex);
		}
		return false;
	}

	@Override
	public void cutPaper() throws Exception
	{
		try
		{
			addMes("cutPaper");
			// Errors are logged and not propagated, despite the throws clause.
			mPrinter.cutPaper();
		}
		catch (Exception ex)
		{
			addError("Printer016", ex);
		}
	}

	@Override
	public void sendBuzzer() throws Exception
	{
		try
		{
			addMes("sendBuzzer");
		}
		catch (Exception ex)
		{
			addError("Printer016", ex);
		}
	}

	@Override
	public void openCashDrawer() throws Exception
	{
		try
		{
			addMes("openCashDrawer Bixolon");
			mPrinter.cashDrawerClose();
		}
		catch (Exception ex)
		{
			this.addError("Drawer", ex);
		}
	}

}
