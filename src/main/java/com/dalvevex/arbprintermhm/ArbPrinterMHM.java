/*
 * Drives a receipt printer over Bluetooth RFCOMM, USB bulk transfer or a TCP socket, chosen by the
 * connection type given at construction. It builds the command bytes for text, bitmaps, barcodes,
 * paper cut, buzzer and cash drawer, with the model number choosing brand-specific bytes and image
 * converters. Every print method ends in sendByte(byte[], String), which calls open() again when
 * isConnected is false and then writes over the chosen transport. isConnected is written by
 * open(), disconnect(), the network reader thread and the USB permission receiver; for USB it
 * becomes true only once the permission broadcast arrives. Status messages and close events go out
 * through the OnSetMes and OnSetClose listeners.
 */
package com.dalvevex.arbprintermhm;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbstandard.ArbArabic;
import com.dalvevex.arbstandard.ArbGlobal;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class ArbPrinterMHM {

	/**
	 * Fixed for the object's lifetime; open(), disconnect() and sendByte branch on it, and any
	 * value other than Bluetooth or USB is treated as a network printer.
	 */
	ArbPrinterMHMClass.ConnectionPrinter typeConnection;
	ArbCompatActivity act;

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothDevice deviceBluetooth;
	private BluetoothSocket socketBluetooth;
	private InputStream inStreamBluetooth;
	private OutputStream outStreamBluetooth;

	private Socket socketNetwork;

	private UsbDevice deviceUSB;
	private UsbManager usbManager;
	private PendingIntent mPermissionIntent;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * Two-byte command prefix with no mode byte attached.
	 */
	private final byte[] PRINT_MODE = { 0x1B, 0x21 };

	private final byte[] UNDERLINE_OFF = { };
	private final byte[] UNDERLINE_1DOT_THICK = { };
	private final byte[] UNDERLINE_2DOT_THICK = { };
	public final byte[] ALIGNMENT_LEFT = { };
	public final byte[] ALIGNMENT_CENTER = { };
	public final byte[] ALIGNMENT_RIGHT = { };
	public final byte[] PARTIAL_CUT_NO_FEED = { 0x1B, 0x69 };

	/**
	 * Image height in rows above which printBitmap sends the bitmap in slices, except for the
	 * models it exempts.
	 */
	private final int maxPaper = 500;
	// Bluetooth Serial Port Profile
	private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Public and written from several threads: the network reader thread and the USB receiver set
	 * it as well as open() and disconnect().
	 */
	public boolean isConnected = false;

	/**
	 * Holds a Bluetooth MAC address for Bluetooth, a host name or IP for network, and is only
	 * logged for USB.
	 */
	private String serverPrinter = "";
	private int modelPrinter = 0;
	/**
	 * Model numbers from startBixolon up to but not including startEpson count as Bixolon, and
	 * those from startEpson up count as Epson; e.g. 59 and 85 are Bixolon, 86 is Epson.
	 */
	public final int startBixolon = 59;
	public final int startEpson = 86;

	public boolean isBixolon() {
		if (modelPrinter == ArbPrinterConst.bixolonID)
			return true;

		if (modelPrinter >= startBixolon && modelPrinter < startEpson)
			return true;

		return false;
	}

	public boolean isEpson() {
		if (modelPrinter == ArbPrinterConst.epsonID)
			return true;

		if (modelPrinter >= startEpson)
			return true;

		return false;
	}

	public boolean isSunmi() {
		if (modelPrinter == ArbPrinterConst.sunmiV1ID)
			return true;

		if (modelPrinter == ArbPrinterConst.sunmiT1miniID)
			return true;

		if(modelPrinter == ArbPrinterConst.sunmiT1miniCutID)
			return true;

		if(modelPrinter == ArbPrinterConst.thermalCutID)
       return true;

		if (modelPrinter == ArbPrinterConst.roHS120ShID)
			return true;

		return false;
	}

	public ArbPrinterMHM(ArbCompatActivity act, ArbPrinterMHMClass.ConnectionPrinter typeConnection, String serverPrinter,
			int modelPrinter) throws Exception {
		this.act = act;

		this.serverPrinter = serverPrinter;
		this.modelPrinter = modelPrinter;
		this.typeConnection = typeConnection;
		this.isConnected = false;

		// Brand checks run in this order, so a model that passes isBixolon is logged as Bixolon
		// even if a later check would also match. No connection is made here; open() or the first
		// sendByte makes it.
		if(this.isBixolon())
			ArbGlobal.addMes("Bixolon: " + serverPrinter);
		else if(this.isEpson())
			ArbGlobal.addMes("Epson: " + serverPrinter);
		else if(this.isSunmi())
			ArbGlobal.addMes("Sunmi: " + serverPrinter);
		else
			ArbGlobal.addMes("" + serverPrinter);

	}

	public void open() throws Exception {
		// Closes any live link first so a repeated open() does not leave the old socket open.
		if (isConnected)
			this.disconnect();

		if (typeConnection == ArbPrinterMHMClass.ConnectionPrinter.Bluetooth) {
			this.setMes("Open: Bluetooth_" + serverPrinter);
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// An invalid address skips the connect without throwing, leaving isConnected false.
			if (BluetoothAdapter.checkBluetoothAddress(serverPrinter)) {
				this.deviceBluetooth = bluetoothAdapter.getRemoteDevice(serverPrinter);
				socketBluetooth = deviceBluetooth.createRfcommSocketToServiceRecord(MY_UUID);
				socketBluetooth.connect();

				inStreamBluetooth = socketBluetooth.getInputStream();
				outStreamBluetooth = socketBluetooth.getOutputStream();

				isConnected = true;
			}
		} else if (typeConnection == ArbPrinterMHMClass.ConnectionPrinter.USB) {
			this.setMes("Open: USB_" + serverPrinter);

			// The USB service fills the device and the answer into this intent, so it stays mutable
			mPermissionIntent = PendingIntent.getBroadcast(act, 0,
					new Intent(ACTION_USB_PERMISSION).setPackage(act.getPackageName()),
					Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			// Android 13 and later require an export flag; the receiver is not exported because
			// only this package's broadcast is expected.
			if (Build.VERSION.SDK_INT >= 33)
				act.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				act.registerReceiver(mUsbReceiver, filter);

			this.usbManager = (UsbManager) act.getSystemService(act.USB_SERVICE);

			Map<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

			// Every attached device that has a printer-class interface gets a permission request,
			// and deviceUSB ends up as the last such device found; isConnected is set later by
			// mUsbReceiver.
			while (deviceIterator.hasNext()) {
				UsbDevice device = deviceIterator.next();

				int interfaceCounts = device.getInterfaceCount();
				for (int i = 0; i < interfaceCounts; i++) {
					if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
						this.deviceUSB = device;
						this.usbManager.requestPermission(device, this.mPermissionIntent);
					}
				}
			}
		} else {
			this.setMes("Open: Network_" + serverPrinter);
			// Connects to the fixed port 9100; the constructor throws if the host cannot be
			// reached, so isConnected is set only after a successful connect.
			this.socketNetwork = new Socket(serverPrinter, 9100);
			isConnected = true;

			receiveClient();
		}
	}

	/**
	 * Starts a background thread that reads lines from the network socket until the stream ends or
	 * fails, then reports the close.
	 */
	private void receiveClient() {
		new Thread() {
			@Override
			public void run() {
				try {
					BufferedReader input = new BufferedReader(new InputStreamReader(socketNetwork.getInputStream()));

					while (true) {
						String inputLine = input.readLine();

						if (inputLine == null)
							break;

						receiveData(inputLine);
					}

					// Passes the isConnected value of this moment as the error flag: disconnect()
					// clears it before closing the socket, so a local close reports false, while a
					// close from the printer side while still marked connected reports true.
					disconnectServer(null, isConnected);
				} catch (Exception e) {
					disconnectServer(e, isConnected);
				}
			}
		}.start();
	}

	private void receiveData(String data) {

	}

	/**
	 * Runs on the reader thread; setCurrentClose moves the listener call to the UI thread.
	 */
	private void disconnectServer(Exception ex, boolean isError) {
		isConnected = false;
		setCurrentClose(ex, isError);
	}

	/**
	 * Clears the flag first so the network reader thread, which ends when the socket closes, sees
	 * a deliberate close. USB has no socket, so only the flag changes for it.
	 */
	public void disconnect() throws Exception {
		isConnected = false;

		if (typeConnection == ArbPrinterMHMClass.ConnectionPrinter.Bluetooth) {
			if (socketBluetooth != null) {
				socketBluetooth.close();
			}
		} else {
			if (socketNetwork != null) {
				socketNetwork.close();
			}
		}
	}

	public void sendByte(byte[] data, String msgDescription) throws Exception {
		// A failure to reconnect is only reported through setMes and not rethrown, so the write
		// below is still tried.
		if (isConnected == false) {
			try {
				this.disconnect();
				this.open();
			}
			catch(Exception ex) {
				this.setMes("EroroMhm01", ex);
			}
		}

		if(typeConnection == ArbPrinterMHMClass.ConnectionPrinter.Bluetooth) {
			this.outStreamBluetooth.write(data);
			this.outStreamBluetooth.flush();
		}
		else if(typeConnection == ArbPrinterMHMClass.ConnectionPrinter.USB) {
			if(deviceUSB != null) {
				UsbDeviceConnection connection = null;
				UsbEndpoint usbEndpoint = null;
				UsbInterface usbInterface = null;

				// Searches interfaces with at least two endpoints for a bulk OUT endpoint; if
				// several match, the last one found is used, together with the interface it was
				// found on.
				for (int i = 0; i < this.deviceUSB.getInterfaceCount(); i++) {
					usbInterface = this.deviceUSB.getInterface(i);
					int endPointCount = usbInterface.getEndpointCount();

					if (endPointCount >= 2) {
						for (int j = 0; j < endPointCount; j++) {
							if (usbInterface.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
								if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
									usbEndpoint = usbInterface.getEndpoint(j);
								} else if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
									usbInterface.getEndpoint(j);
								}
							}
						}
					}
				}

				if (usbEndpoint != null) {
					// The device is opened and closed again on every call, so no USB connection is
					// held between sends.
					connection = usbManager.openDevice(this.deviceUSB);
					connection.claimInterface(usbInterface, true);

					// Payloads over 5000 bytes go in chunks of at most 5000. For 12000 bytes,
					// count starts at -1; the first pass copies indexes 0 to 4999, the second 5000
					// to 9999, then 12000-1-9999 = 2000 is less than 5000, so a 2000-byte chunk
					// copies 10000 to 11999 and the loop ends with count = 11999. Exactly 5000
					// bytes go in one transfer.
					if(data.length > 5000) {
						int count = -1;
						while(data.length > count + 1) {
							byte[] packageData = new byte[5000];
							if(data.length - 1 - count < packageData.length) {
								packageData = new byte[data.length - 1 - count];
							}

							for(int i = 0; i < packageData.length; i++) {
								count++;
								packageData[i] = data[count];
							}

							// A timeout of 0 makes each bulk transfer wait without a time limit.
							connection.bulkTransfer(usbEndpoint, packageData, packageData.length, 0);
						}
					}
					else {
						connection.bulkTransfer(usbEndpoint, data, data.length, 0);
					}
					connection.close();
				}
			}
		}
		else {
			// Creates a new stream wrapper over the same socket output stream on each send.
			DataOutputStream os = new DataOutputStream(this.socketNetwork.getOutputStream());
			os.write(data, 0, data.length);
		}
	}

	/**
	 * Concatenates up to six command arrays in argument order, skipping null ones, and sends them
	 * as one write; e.g. lengths 2, null and 3 give a 5-byte buffer. index starts at -1 because it
	 * is incremented before each store.
	 */
	public void sendByte(byte[] command1, byte[] command2, byte[] command3, byte[] command4, byte[] command5,
			byte[] command6, String msgDescription) throws Exception {
		int count = 0;

		if (command1 != null)
			count += command1.length;
		if (command2 != null)
			count += command2.length;
		if (command3 != null)
			count += command3.length;
		if (command4 != null)
			count += command4.length;
		if (command5 != null)
			count += command5.length;
		if (command6 != null)
			count += command6.length;

		byte[] data = new byte[count];
		int index = -1;

		if (command1 != null) {
			for (int i = 0; i < command1.length; i++) {
				index++;

				data[index] = command1[i];
			}
		}
		if (command2 != null) {
			for (int i = 0; i < command2.length; i++) {
				index++;

				data[index] = command2[i];
			}
		}
		if (command3 != null) {
			for (int i = 0; i < command3.length; i++) {
				index++;

				data[index] = command3[i];
			}
		}
		if (command4 != null) {
			for (int i = 0; i < command4.length; i++) {
				index++;

				data[index] = command4[i];
			}
		}
		if (command5 != null) {
			for (int i = 0; i < command5.length; i++) {
				index++;

				data[index] = command5[i];
			}
		}
		if (command6 != null) {
			for (int i = 0; i < command6.length; i++) {
				index++;

				data[index] = command6[i];
			}
		}

		this.sendByte(data, msgDescription);
	}

	/**
	 * Sends the size prefix chosen by isTitle as its own write, then the message converted by
	 * ArbArabic.text40ToByte.
	 */
	public void printText(String msg, boolean isTitle) throws Exception {
		byte[] data  = new byte[] { };
		if(isTitle) {
			data = new byte[] { };
		}
		this.sendByte(data, "printText Size");

		this.sendByte(ArbArabic.text40ToByte(msg), "printText");
	}

    public void cutPaper() throws Exception {
        this.sendByte(PARTIAL_CUT_NO_FEED, "");
	}

	public void printLogo() throws Exception {
		this.sendByte(new byte[]{}, "Logo");
	}

	/**
	 * Bixolon and Epson models each get their own byte sequence, and every other model gets a
	 * shorter common one.
	 */
	public void buzzer() throws Exception {
		if(isBixolon()) {
			this.sendByte(new byte[]{0x1B, 0x28, 0x41, 0x05, 0x00, 0x61, 0x64, 0x01, 0x02, 0x01}, "buzzer");
		}
		else if(isEpson()) {
			this.sendByte(new byte[]{0x1B, 0x28, 0x41, 0x04, 0x00, 0x30, 0x33, 0x01, 0x0A}, "buzzer");
		}
		else {
			this.sendByte(new byte[]{0x1B, 0x42, 0x02, 0x02}, "buzzer");
		}
	}

	public void openCashDrawer() throws Exception {
		if(isBixolon()) {
			this.sendByte(new byte[]{0x1B, 0x70, 0x00, 0x32, (byte) 0xFA}, "openCashDrawer");
		}
		else if(isEpson()) {
			this.sendByte(new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA}, "openCashDrawer");
		}
		else {
			// Only the three Sunmi models listed here use the different sequence; other models,
			// including those isSunmi also accepts, get the same bytes as Epson.
			if(modelPrinter == ArbPrinterConst.sunmiV1ID
					|| modelPrinter == ArbPrinterConst.sunmiT1miniID
					|| modelPrinter == ArbPrinterConst.sunmiT1miniCutID) {
				this.sendByte(new byte[]{0x10, 0x14, 0x00, 0x00, 0x00}, "openCashDrawer");
			}
			else {
				this.sendByte(new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA}, "openCashDrawer");
			}
		}
	}

	/**
	 * Picks the image converter by exact model number: the xprinter and Sunmi T1 mini models use
	 * ArbImageXprinter with the method and second argument shown per branch, and every other model
	 * uses ArbImageESC.
	 */
	public byte[] bmpToByte(Bitmap bitmap) {
		if(this.modelPrinter == ArbPrinterConst.xprinterID) {
			ArbGlobal.addMes("xprinterID");

			ArbImageXprinter imageXprinter = new ArbImageXprinter();
			return imageXprinter.bmpToByte1(bitmap, 1);
		}
		else if(this.modelPrinter == ArbPrinterConst.sunmiT1miniID) {
			ArbImageXprinter imageXprinter = new ArbImageXprinter();
			return imageXprinter.bmpToByte1(bitmap, 1);
		}
		else if(this.modelPrinter == ArbPrinterConst.xprinterPPT2ID) {
			ArbGlobal.addMes("");

			ArbImageXprinter imageXprinter = new ArbImageXprinter();
			return imageXprinter.bmpToByte2(bitmap, 1);
		}
		else if(this.modelPrinter == ArbPrinterConst.xprinterPPTD3ID) {
			ArbGlobal.addMes("");

			ArbImageXprinter imageXprinter = new ArbImageXprinter();
			return imageXprinter.bmpToByte2(bitmap, 2);
		}
		else if(this.modelPrinter == ArbPrinterConst.xprinterMPTIIID) {
			ArbGlobal.addMes("xprinterMPTIIID");

			ArbImageXprinter imageXprinter = new ArbImageXprinter();
			return imageXprinter.bmpToByte1(bitmap, 2);
		}
		else {
			ArbImageESC imageESC = new ArbImageESC();
			return imageESC.bmpToByte(bitmap);
		}
	}

	public void printBitmap(Bitmap in) throws Exception {
		// Images shorter than maxPaper, and any image for the four listed models, are sent in one
		// piece.
		if (in.getHeight() < this.maxPaper
				|| this.modelPrinter == ArbPrinterConst.sunmiT1miniID
				|| this.modelPrinter == ArbPrinterConst.sunmiT1miniCutID
				|| this.modelPrinter == ArbPrinterConst.thermalCutID
				|| this.modelPrinter == ArbPrinterConst.roHS120ShID) {
			this.sendByte(this.bmpToByte(in), "printBitmap");
		} else {
			int tt = 0;

			// Send tall images in slices of maxPaper rows
			boolean repeat = true;
			// For a 1200-row image the slices are rows 0 to 499, 500 to 999, then 1000 to 1199
			// with h = 200. A height of exactly 500 is not below maxPaper, so it lands here and
			// goes out as one 500-row slice.
			while (repeat) {
				int h = this.maxPaper;

				if (tt + h >= in.getHeight()) {
					h = in.getHeight() - tt;
					repeat = false;
				}

				Bitmap bmpResult = Bitmap.createBitmap(in, 0, tt, in.getWidth(), h);
				tt += this.maxPaper;

				this.sendByte(this.bmpToByte(bmpResult), "printBitmap");
				// Waits 200 ms between slices, and each slice is recycled after sending to free
				// its pixel memory.
				ArbGlobal.sleepThread(200);

				try {
					bmpResult.recycle();
					bmpResult = null;
				} catch (Exception e) {
					ArbGlobal.addError("Error:Printer", e);
				}
			}
		}
	}

	// # Event Logistics
	public OnSetClose mOnSetClose;

	public void setOnSetClose(OnSetClose e) {
		this.mOnSetClose = e;
	}

	public interface OnSetClose {
		public abstract void onSetClose(Exception ex, boolean isError);
	}

	/**
	 * Does nothing without a listener; otherwise the callback is posted to the activity's UI
	 * thread, so it runs after this method returns.
	 */
	public void setCurrentClose(final Exception ex, final boolean isExcep) {
		if (mOnSetClose != null) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mOnSetClose.onSetClose(ex, isExcep);
				}
			});
		}
	}

	public OnSetMes mOnSetMes;

	public void setOnSetMes(OnSetMes e) {
		this.mOnSetMes = e;
	}

	public interface OnSetMes {
		public abstract void onSetMes(String mes, Exception ex);
	}

	public void setMes(String mes) {
		this.setMes(mes, null);
	}

	/**
	 * Unlike setCurrentClose, the listener runs on the calling thread, which may be the main
	 * thread or the caller of open() and sendByte().
	 */
	public void setMes(String mes, Exception ex) {
		if (this.mOnSetMes != null)
			this.mOnSetMes.onSetMes(mes, ex);
	}

	public void setAlignment(ArbPrinterMHMClass.AlignmentPrinter alignment) throws Exception {
		switch (alignment) {
		case Left:
			this.sendByte(this.ALIGNMENT_LEFT, "Alignment");
			break;
		case Center:
			this.sendByte(this.ALIGNMENT_CENTER, "Alignment");
			break;
		case Right:
			this.sendByte(this.ALIGNMENT_RIGHT, "Alignment");
			break;
		default:
			this.sendByte(this.ALIGNMENT_LEFT, "Alignment");
			break;
		}
	}

	/**
	 * Shortcut that prints a left-aligned barcode with the default type code, no trailing line
	 * feeds and no caption.
	 */
	private void printBarcode(String barCode, int width, int height) throws Exception {
		this.printBarcode(barCode, width, height, ArbPrinterMHMClass.AlignmentPrinter.Left, 0, 0, "");
	}

	public void printBarcode(String barCode, int width, int height, ArbPrinterMHMClass.AlignmentPrinter alignment,
							 int type, int newLine, String msg) throws Exception {
		// A non-empty caption is printed left-aligned before the barcode; msg must not be null.
		if (msg.equals("") == false) {
			this.setAlignment(ArbPrinterMHMClass.AlignmentPrinter.Left);
			this.printText(msg, false);
		}

		int alignmentInt = 0;
		switch (alignment) {
		case Left:
			alignmentInt = 0;
			break;
		case Center:
			alignmentInt = 1;
			break;
		case Right:
			alignmentInt = 2;
			break;
		default:
			alignmentInt = 0;
			break;
		}

		// Barcode system codes as passed to the ESC/POS barcode command
		int codeType = 68;
		// Type values outside 0 to 4 keep the default code 68.
		switch (type) {
		case 0:
			codeType = 68;
			break;
		case 1:
			codeType = 69;
			break;
		case 2:
			codeType = 70;
			break;
		case 3:
			codeType = 72;
			break;
		case 4:
			codeType = 73;
			break;
		}

		ArbBarcodeManager printerHelper = new ArbBarcodeManager();
		// barCode.getBytes() encodes with the platform default charset.
		byte[] printData = printerHelper.get1DBarCode(barCode.getBytes(), codeType, alignmentInt, width, height, 2);

		try {
			this.sendByte(printData, "Barcode");

			// Each trailing line feed is sent as a separate printText call, so each also sends
			// printText's size prefix.
			for (int i = 0; i < newLine; i++) {
				this.printText("\n", false);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Registered in open() for USB; it is the only place that marks a USB link as connected.
	 */
	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();

				if (ACTION_USB_PERMISSION.equals(action)) {
					// Locks on the receiver object itself, not on the printer object.
					synchronized (this) {
						UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						// The device counts as connected only when the broadcast carries it,
						// reports the grant, and the manager confirms the permission.
						if (device != null
								&& intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
								&& usbManager != null
								&& usbManager.hasPermission(device)) {
							deviceUSB = device;
							isConnected = true;
						}
					}
				} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					// On detach, deviceUSB is set to the device carried by the broadcast and
					// isConnected is not changed.
					deviceUSB = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				}
			} catch (Exception ex) {
				setMes("EroroMhm02", ex);
			}
		}
	};

}
