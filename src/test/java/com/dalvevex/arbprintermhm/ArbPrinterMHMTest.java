package com.dalvevex.arbprintermhm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbprintgeneral.ArbPrinterBixolon;
import com.dalvevex.arbprintgeneral.ArbPrinterClass;
import com.dalvevex.standin.NetworkReceiptPrinter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ArbPrinterMHMTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bitmapReachesNetworkPrinterAsRasterImage() throws Exception {
        File received = tmp.newFile("receipt.bin");
        // The 10 px width gives ceil(10 / 8) = 2 bytes per raster row, so the bit for x 9 lands in
        // the second byte.
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        // A dark grey pixel must print as a dot, just as black does.
        bitmap.setPixel(9, 1, Color.DKGRAY);

        try (NetworkReceiptPrinter standIn = new NetworkReceiptPrinter(received, NetworkReceiptPrinter.PORT)) {
            // A null context is enough for a network connection.
            ArbPrinterMHM printer = new ArbPrinterMHM(null, ArbPrinterMHMClass.ConnectionPrinter.Network,
                    "127.0.0.1", ArbPrinterConst.escID);
            printer.open();
            printer.printBitmap(bitmap);
            printer.disconnect();
            // Waits up to 100 × 20 ms for all 12 expected bytes (8 header + 2 rows × 2 bytes)
            // before the receiver is closed.
            for (int i = 0; i < 100 && received.length() < 12; i++)
                Thread.sleep(20);
        }

        // GS v 0, 2 bytes wide, 2 rows; the dots leftmost in row 0 and rightmost (x 9) in row 1
        byte[] expected = {0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, (byte) 0x80, 0x00, 0x00, 0x40};
        // Row 1's dot at x 9 is bit 9 − 8 = 1 of byte 1, counted from the high bit: 0x80 >> 1 =
        // 0x40.
        assertArrayEquals(expected, Files.readAllBytes(received.toPath()));
    }

    @Test
    public void bixolonImageReceiptIsCutWithoutWaitingOutTheTimeLimit() throws Exception {
        ArbCompatActivity act = Robolectric.buildActivity(ArbCompatActivity.class).setup().get();
        File received = tmp.newFile("receipt.bin");
        // A 512 px width gives 64 bytes per row, so the 4 rows carry 256 image bytes; with the
        // 8-byte header and the drawer, alignment and cut bytes the total is 5 + 3 + 264 + 4 =
        // 276.
        Bitmap bitmap = Bitmap.createBitmap(512, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);

        long took;
        try (NetworkReceiptPrinter standIn = new NetworkReceiptPrinter(received, NetworkReceiptPrinter.PORT)) {
            ArbPrinterBixolon printer = new ArbPrinterBixolon(act, "127.0.0.1", 0,
                    ArbPrinterClass.TypeConnection.Network, ArbPrinterClass.PrinterCompany.Bixolon);
            // Turning on the automatic drawer kick is what puts ESC p at the start of the data.
            printer.isAutoOpenDrawer = true;
            long start = System.currentTimeMillis();
            assertTrue(printer.printBitmap(bitmap, true));
            took = System.currentTimeMillis() - start;
            // drawer 5 bytes, alignment 3, image 8 + 64 x 4, cut 4
            for (int i = 0; i < 100 && received.length() < 276; i++)
                Thread.sleep(20);
        }

        // the drawer kick ESC p first, the cut GS V B last, and no wait for the 50-second limit between
        byte[] bytes = Files.readAllBytes(received.toPath());
        // 20 s sits well under the 50 s limit, so a send that waited out the limit fails here.
        assertTrue("took " + took + " ms", took < 20000);
        assertArrayEquals(new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA}, Arrays.copyOf(bytes, 5));
        assertArrayEquals(new byte[]{0x1D, 0x56, 0x42, 0x00}, Arrays.copyOfRange(bytes, bytes.length - 4, bytes.length));
    }

    /** A USB connection that keeps the bytes sent and counts the connections claimed and not yet closed. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPrinterConnection {
        /**
         * Static, so the test reads what every shadowed connection sent.
         */
        static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        /**
         * Each claimInterface adds one and each close subtracts one, so 0 means every claimed
         * connection was closed again.
         */
        static int open = 0;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            open++;
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // All the bytes are recorded and the full length is returned, so the sender sees every
            // transfer succeed.
            sent.write(buffer, 0, length);
            return length;
        }

        @Implementation
        protected void close() {
            open--;
        }
    }

    /**
     * Builds a device with one configuration holding a single interface of the given USB class
     * with these endpoints; its serial reader always answers "1".
     */
    private static UsbDevice usbDevice(String name, int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface intf = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        intf.setEndpoints(endpoints);
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new UsbInterface[]{intf});
        return new UsbDevice.Builder(name, 1, 1, 0, 0, 0, null, null, "1.0", new UsbConfiguration[]{config}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /**
     * The endpoint addresses follow USB direction bits: 0x01 is a bulk OUT and 0x81 a bulk IN.
     */
    @Test
    @Config(shadows = ShadowPrinterConnection.class)
    public void usbDataGoesToThePrinterOverAConnectionClosedAfterEachSend() throws Exception {
        ArbCompatActivity act = Robolectric.buildActivity(ArbCompatActivity.class).setup().get();
        UsbManager usb = (UsbManager) act.getSystemService(Context.USB_SERVICE);
        // a printer, then a keyboard, which the device list gives last
        Shadows.shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER,
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)), true);
        Shadows.shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID,
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)), true);

        // An empty address with the USB connection leaves the printer to find the device itself
        // among the ones registered above.
        ArbPrinterMHM printer = new ArbPrinterMHM(act, ArbPrinterMHMClass.ConnectionPrinter.USB, "", ArbPrinterConst.escID);
        printer.open();
        printer.sendByte(new byte[]{0x1B, 0x40}, "init");
        printer.cutPaper();

        // The init bytes go first, then ESC i, the bytes cutPaper sends.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x69}, ShadowPrinterConnection.sent.toByteArray());
        // Two sends that each claim an interface must leave no connection open.
        assertEquals(0, ShadowPrinterConnection.open);
    }
}
