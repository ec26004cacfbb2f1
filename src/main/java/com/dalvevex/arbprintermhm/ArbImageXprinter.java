/*
 * Converts a bitmap to printer bytes in two ways that share ArbImageESC's black test: bmpToByte1
 * stacks raster blocks from ArbImageESC.rasterBlock, and bmpToByte2 builds ESC * bands column by
 * column from one full read of the pixels.
 */
package com.dalvevex.arbprintermhm;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap to ESC/POS image bytes for the Xprinter models of ArbPrinterMHM.
 * bmpToByte1: GS v 0 raster; mode 1 sends the image as one block, mode 2 as blocks of 24 rows for
 * the portable models with a small receive buffer.
 * bmpToByte2: ESC * bit image in bands ended by LF; mode 1 uses 8-dot double density (m = 1, each
 * dot three rows tall, so every third row is taken), mode 2 24-dot double density (m = 33).
 */
public class ArbImageXprinter {

	//------------------------------------------------------------------------------------------------
	public byte[] bmpToByte1(Bitmap bitmap, int mode) {
		//--------------------------------------------------------------------------------------------
		int height = bitmap.getHeight();
		// Mode 2 with a 50-row image gives blocks of 24, 24 and 2 rows, each with its own header;
		// an image of height 0 gives an empty array.
		int block = (mode == 2) ? 24 : height;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int top = 0; top < height; top += block) {
			byte[] data = ArbImageESC.rasterBlock(bitmap, top, Math.min(block, height - top));
			out.write(data, 0, data.length);
		}
		return out.toByteArray();
	}

	//------------------------------------------------------------------------------------------------
	public byte[] bmpToByte2(Bitmap bitmap, int mode) {
		//--------------------------------------------------------------------------------------------
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int dots = (mode == 2) ? 24 : 8;
		// step is the row sampling, so each band covers dots * step = 24 image rows in both modes.
		int step = (mode == 2) ? 1 : 3;
		int m = (mode == 2) ? 33 : 1;

		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// line spacing of 24 units, the height of one band in either density
		out.write(0x1B);
		out.write(0x33);
		out.write(24);
		for (int top = 0; top < height; top += dots * step) {
			out.write(0x1B);
			out.write(0x2A);
			out.write(m);
			out.write(width & 0xFF);
			out.write((width >> 8) & 0xFF);
			// Each column gives dots / 8 bytes, top dot in the high bit; in mode 1 the bits sample
			// rows top, top + 3, ..., top + 21, and rows past the bottom print blank.
			for (int x = 0; x < width; x++) {
				for (int k = 0; k < dots / 8; k++) {
					int b = 0;
					for (int bit = 0; bit < 8; bit++) {
						int y = top + (k * 8 + bit) * step;
						if (y < height && ArbImageESC.isBlack(pixels[y * width + x]))
							b |= 0x80 >> bit;
					}
					out.write(b);
				}
			}
			// LF prints the band and advances the paper by the 24-unit spacing set above.
			out.write(0x0A);
		}
		// default line spacing
		out.write(0x1B);
		out.write(0x32);
		return out.toByteArray();
	}
}
