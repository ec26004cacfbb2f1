/*
 * Shows a title-less dialog listing the bonded Bluetooth devices as "name\naddress" rows, and
 * reports the address of the tapped row to the OnSetDevice listener set through setOnSetDevice.
 * The constructor also registers one broadcast receiver for discovery results; it fills a second
 * adapter and, when discovery ends, resets the activity title. That receiver is unregistered only
 * when the dialog is dismissed. Every step is wrapped in an empty catch, so a failure partway
 * through leaves a partly built dialog and gives no error.
 */
package com.dalvevex.arbprintgeneral;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbactivity.ArbCompatActivity;

import java.util.Set;

public class ArbDeviceBluetooth
{   
	/**
	 * The dialog is shown before the caller can call setOnSetDevice, which works because a
	 * selection only happens later, on a user tap. mDeviceClickListener and mReceiver are field
	 * initializers, so they already exist when this body uses them.
	 */
	public ArbDeviceBluetooth(ArbCompatActivity act)
	{
		try
		{
			this.act = act;
			dialog = new Dialog(act);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.arb_device_list);
			dialog.show();
			mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this.act, R.layout.arb_device_name);
			mNewDevicesArrayAdapter = new ArrayAdapter<String>(this.act, R.layout.arb_device_name);
			ListView pairedListView = (ListView) dialog.findViewById(R.id.paired_devices);
	        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
	        pairedListView.setOnItemClickListener(mDeviceClickListener);
	        
	        // Both actions go to the same receiver through two separate registrations, so
	        // onReceive must tell them apart by action string.
	        this.act.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
	        this.act.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	        // Unregistering on dismiss pairs with the two registrations above, and any exception
	        // it throws is ignored so that dismissal still completes.
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	        {
	            @Override
	            public void onDismiss(DialogInterface d)
	            {
	                try
	                {
	                    act.unregisterReceiver(mReceiver);
	                }
	                catch (Exception ex)
	                {}
	            }
	        });
	        // getDefaultAdapter returns null on hardware without Bluetooth; the call on the next
	        // line then throws, the outer catch swallows it, and the list stays empty.
	        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
	        // An empty bonded set adds a placeholder row, which the click listener recognises by
	        // its text and ignores.
	        if (pairedDevices.size() > 0)
	        {
	            for (BluetoothDevice device : pairedDevices)
					mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
	        }
	        else
			{
	        	String noDevices = this.act.getResources().getText(R.string.none_paired).toString();
	            mPairedDevicesArrayAdapter.add(noDevices);
	        }
		}
		catch (Exception ex)
		{}
	}
	
	private ArbCompatActivity act; 
	private Dialog dialog;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    private BluetoothAdapter mBtAdapter;
    
	// The on-click listener for all devices in the ListViews
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3)
		{
			// Any exception, for example a row text shorter than 17 characters, is swallowed and
			// the dialog stays open.
			try
			{
				// Cancel discovery before handing the device over
				mBtAdapter.cancelDiscovery();
				// Get the device MAC address, which is the last 17 chars in the View
				String info = ((TextView) v).getText().toString();
				String noDevices = act.getResources().getText(
						R.string.none_paired).toString();
				String noDevice2 = act.getResources().getText(
						R.string.none_found).toString();
				Log.i("tag", info);
				// Placeholder rows are filtered by comparing text with both resource strings. For
				// "Printer\n00:11:22:33:44:55", the last 17 characters are "00:11:22:33:44:55":
				// six hex pairs plus five colons.
				if (!info.equals(noDevices) && !info.equals(noDevice2))
				{
					String address = info.substring(info.length() - 17);
					setCurrentDevice(address);
					// The dialog is dismissed only after the listener has run, and dismissing it
					// also unregisters the receiver.
					dialog.dismiss();
				}
			}
			catch (Exception ex)
			{}
		}
	};
	
	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		// Runs once for each broadcast matching either registered filter, until the dialog is
		// dismissed.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String action = intent.getAction();
				// When discovery finds a device
				if (BluetoothDevice.ACTION_FOUND.equals(action))
				{
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// If it's already paired, skip it, because it's been listed
					// already
					if (device.getBondState() != BluetoothDevice.BOND_BONDED)
						mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
				// When discovery is finished, change the Activity title
				else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
				{
					act.setProgressBarIndeterminateVisibility(false);
					act.setTitle(R.string.select_device);
					// The "none found" placeholder is added only when discovery ended with no new
					// device.
					if (mNewDevicesArrayAdapter.getCount() == 0)
					{
						String noDevices = act.getResources().getText(
								R.string.none_found).toString();
						mNewDevicesArrayAdapter.add(noDevices);
					}
				}
			}
			catch (Exception ex)
			{}
		}
	};
	
	///////////////////////////////////////////////////////////////////////
	// Event
	///////////////////////////////////////////////////////////////////////
	public OnSetDevice mOnSetDevice;

	/**
	 * Replaces any earlier listener. Passing null makes later selections do nothing.
	 */
	public void setOnSetDevice(OnSetDevice onSetDevice)
	{
		mOnSetDevice = onSetDevice;
	}

	public interface OnSetDevice
	{
		abstract void onSetDevice(String address);
	}

	/**
	 * Without a listener the address is dropped silently.
	 */
	public void setCurrentDevice(String address)
	{
		if (mOnSetDevice != null)
			mOnSetDevice.onSetDevice(address);
	}
	
}
