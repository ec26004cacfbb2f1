/*
 * Holds the text alignment and connection kinds that the ESC/POS printer driver takes.
 */
package com.dalvevex.arbprintermhm;

/**
 * Enums of the ESC/POS printer driver ArbPrinterMHM.
 */
public class ArbPrinterMHMClass {

	public enum AlignmentPrinter {
		Left, Center, Right
	}

	public enum ConnectionPrinter {
		Bluetooth, USB, Network
	}
}
