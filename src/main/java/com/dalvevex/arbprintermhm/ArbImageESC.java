/*
 * Packs a bitmap into the GS v 0 raster command one pixel row at a time; bmpToByte sends the whole
 * image as one block, while rasterBlock and isBlack are also used directly by ArbImageXprinter.
 */
package com.dalvevex.arbprintermhm;

import android.graphics.Bitmap;

/**
 * Turns a bitmap into an ESC/POS raster image: GS v 0, one bit per dot, 8 dots a byte, the most
 * significant bit leftmost. A pixel prints black when it is opaque and darker than mid-grey.
 */
public class ArbImageESC {

	//------------------------------------------------------------------------------------------------
	public byte[] bmpToByte(Bitmap bitmap) {
		//--------------------------------------------------------------------------------------------
		return rasterBlock(bitmap, 0, bitmap.getHeight());
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * GS v 0 0 xL xH yL yH d1...dk for the rows top to top + rows - 1 of the bitmap.
	 */
	static byte[] rasterBlock(Bitmap bitmap, int top, int rows) {
		//--------------------------------------------------------------------------------------------
		int width = bitmap.getWidth();
		// Rows are padded to whole bytes: a width of 10 dots takes 2 bytes, the last 6 bits left
		// blank.
		int widthBytes = (width + 7) / 8;
		byte[] data = new byte[8 + widthBytes * rows];
		data[0] = 0x1D;
		data[1] = 0x76;
		data[2] = 0x30;
		data[3] = 0x00;
		data[4] = (byte) (widthBytes & 0xFF);
		data[5] = (byte) ((widthBytes >> 8) & 0xFF);
		data[6] = (byte) (rows & 0xFF);
		data[7] = (byte) ((rows >> 8) & 0xFF);

		int[] line = new int[width];
		for (int y = 0; y < rows; y++) {
			bitmap.getPixels(line, 0, width, 0, top + y, width, 1);
			for (int x = 0; x < width; x++) {
				// The array starts all zero, so only black dots are set: dot x lands in byte x / 8
				// under mask 0x80 >> x % 8, so x = 10 sets 0x20 in the row's second byte.
				if (isBlack(line[x]))
					data[8 + y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
			}
		}
		return data;
	}

	//------------------------------------------------------------------------------------------------
	static boolean isBlack(int color) {
		//--------------------------------------------------------------------------------------------
		if (((color >>> 24) & 0xFF) < 128)
			return false;
		// Pixels less than half opaque print as paper; the rest use integer luma in thousandths,
		// so pure red gives 76 and prints black while white gives 255.
		int red = (color >> 16) & 0xFF;
		int green = (color >> 8) & 0xFF;
		int blue = color & 0xFF;
		return (red * 299 + green * 587 + blue * 114) / 1000 < 128;
	}
}
