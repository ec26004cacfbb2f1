/*
 * Builds the bytes that set alignment, bar width, height and digit position, print one barcode and
 * set alignment back to left; each parameter goes out as a single byte.
 */
package com.dalvevex.arbprintermhm;

import java.io.ByteArrayOutputStream;

/**
 * ESC/POS command bytes for a one-dimensional barcode.
 */
public class ArbBarcodeManager {

	//------------------------------------------------------------------------------------------------
	/**
	 * ESC a alignment (0 left, 1 centre, 2 right), GS w module width, GS h height in dots, GS H
	 * position of the printed digits (0 none, 1 above, 2 below, 3 both), then GS k in format B
	 * (codeType 65 to 73, one length byte, the data), and ESC a 0 so the text after it starts on
	 * the left again. CODE128 (73) data that does not name its code set gets "{B" in front, as the
	 * command requires.
	 */
	public byte[] get1DBarCode(byte[] data, int codeType, int alignment, int width, int height, int hriPosition) {
		//--------------------------------------------------------------------------------------------
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1B); out.write(0x61); out.write(alignment);
		out.write(0x1D); out.write(0x77); out.write(width);
		out.write(0x1D); out.write(0x68); out.write(height);
		out.write(0x1D); out.write(0x48); out.write(hriPosition);

		byte[] code = data;
		// An empty CODE128 payload also gets the prefix; data "12345" becomes "{B12345", length 7.
		if (codeType == 73 && (data.length == 0 || data[0] != '{')) {
			code = new byte[data.length + 2];
			code[0] = '{';
			code[1] = 'B';
			System.arraycopy(data, 0, code, 2, data.length);
		}
		// The count byte is the length after the prefix, since the printer counts the code-set
		// selector as data.
		out.write(0x1D); out.write(0x6B); out.write(codeType); out.write(code.length);
		out.write(code, 0, code.length);

		out.write(0x1B); out.write(0x61); out.write(0);
		return out.toByteArray();
	}
}
