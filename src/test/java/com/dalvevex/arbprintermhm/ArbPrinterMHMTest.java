/*
 * Prints a small bitmap through ArbPrinterMHM over a network connection to a local
 * NetworkReceiptPrinter, which writes what it receives to a file. The test then compares those
 * bytes with the expected raster command. Because one pixel is black and one is dark grey, the
 * test also shows that dark grey prints as a dot.
 */
package com.dalvevex.arbprintermhm;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalvevex.standin.NetworkReceiptPrinter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ArbPrinterMHMTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bitmapReachesNetworkPrinterAsRasterImage() throws Exception {
        File received = tmp.newFile("receipt.bin");
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.DKGRAY);

        // try-with-resources closes the receiver before the file is read for the assertion.
        try (NetworkReceiptPrinter standIn = new NetworkReceiptPrinter(received, NetworkReceiptPrinter.PORT)) {
            ArbPrinterMHM printer = new ArbPrinterMHM(null, ArbPrinterMHMClass.ConnectionPrinter.Network,
                    "127.0.0.1", ArbPrinterConst.escID);
            printer.open();
            printer.printBitmap(bitmap);
            printer.disconnect();
            // The receiver may still be writing after disconnect returns. The loop therefore polls
            // up to 100 times, 20 ms apart, for at most about 2 s, until the expected 12 bytes are
            // there.
            for (int i = 0; i < 100 && received.length() < 12; i++)
                Thread.sleep(20);
        }

        // GS v 0, 2 bytes wide, 2 rows; the dots leftmost in row 0 and rightmost (x 9) in row 1
        byte[] expected = {0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, (byte) 0x80, 0x00, 0x00, 0x40};
        assertArrayEquals(expected, Files.readAllBytes(received.toPath()));
    }
}
