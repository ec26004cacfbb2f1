/*
 * Shared printing types: enums for alignment, connection, printer vendor and text layout, plus
 * value holders for a bill image and for one formatted text line.
 */
package com.dalvevex.arbprintgeneral;

import android.graphics.Bitmap;

public class ArbPrinterClass
{

	public enum TAlignment
	{
		None, Left, Center, Right
	}

	public enum TypeConnection
	{
		Bluetooth, Network, USB
	}

	/**
	 * Maps a stored integer to a connection: 2 gives USB, 1 gives Network, and any other value,
	 * such as 0 or -1, gives Bluetooth.
	 */
	public static TypeConnection getTypeConnection(int type)
	{
		if (type == 2)
			return TypeConnection.USB;
		else if (type == 1)
			return TypeConnection.Network;
		else
			return TypeConnection.Bluetooth;
	}
	
	public static class TPrintBill
	{
		public Bitmap bill;
		public boolean isPrint;
		public boolean isOpenDrawer;
	
		/**
		 * A new bill is always marked for printing; only the drawer flag comes from the caller.
		 */
		public TPrintBill(Bitmap b, boolean isDrawer)
		{	
			bill = b;
			isPrint = true;
			isOpenDrawer = isDrawer;
		}	
	}

	public enum PrinterCompany
	{
		General, Golden, Epson, Bixolon
	}

	public enum TypePrintText
	{
		Left, Center, Right, MatLeft, MatRight
	}

	public static class PrintText
	{
		public String title = "";
		public String name = "";
		public TypePrintText type = TypePrintText.Left;
		public boolean isLine = false;
		public boolean isBig = false;
		public boolean isEnter = false;

		/**
		 * Defaults give a plain left-aligned line with no rule, large font or line break.
		 */
		public PrintText()
		{
			title = "";
			name = "";
		}
	}
}
