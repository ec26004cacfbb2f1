/*
 * Shows the items of one order in a list and marks items as printed. reloadDetails builds an
 * OrderDetailsAdapter on a background thread when the connection check passes, then attaches it on
 * the UI thread. printOrdert raises the Printer count of the selected item, or of the adapter's
 * whole GUID list, and then reloads. A wait dialog is shown before each thread starts and closed
 * in its finally block.
 */
package com.taldavik.accapp;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class OrderDetails extends PosBase {

	private ListView listDetails;
	private OrderDetailsAdapter adapterDetails;

	public void startOrderDetails()
	{
		try {

			listDetails = (ListView)findViewById(R.id.listDetails);
			// adapterDetails may still be null here; the list gets its real adapter from
			// reloadDetails.
			listDetails.setAdapter(adapterDetails);			
			Button butEndOrder = (Button)findViewById(R.id.butEndOrder);
			butEndOrder.setOnClickListener(new dialog_clicker());
			
			findViewById(R.id.layoutTotal).setVisibility(View.GONE);
		} catch (Exception e) {
			Global.addError("Acc298", e);
		}
	}

	public void restartDetails()
	{
		runOnUiThread( new Runnable() {	public void run()
		{				     
		       try {
		    	   listDetails.setAdapter(null);
		    	}
		       catch (Exception e)
		       {
		    	   Global.addError("Acc271", e);
		       }				     
	       }});
	}
	
	
	public class dialog_clicker implements View.OnClickListener 
	{
		   public void onClick(View v) {
		    	try
		    	{
		    		printOrdert();			    	
		    	}
		    	catch (Exception e)
				{
		    		Global.addError("Acc298", e);
				}
		   }
	}

	public void reloadDetails(String rowGUID)
	{
		showDialogWait(R.string.print_please_wait);
		final String guid = rowGUID;
		Thread th = new Thread(){
			public void run(){
			 try {
					if(Global.isCheckConnect(OrderDetails.this)) {
						// The adapter is built off the UI thread, and only setAdapter is posted to
						// the UI thread.
						adapterDetails = new OrderDetailsAdapter(OrderDetails.this, guid, listDetails);

						runOnUiThread(new Runnable() {
							public void run() {
								try {
									listDetails.setAdapter(adapterDetails);
								} catch (Exception e) {
									Global.addError("Acc270", e);
								}
							}
						});
					}
					else
						closeDialogWait();
		    	}
		    	catch(Exception e){ Global.addError("Acc271", e);}
		    	finally {closeDialogWait();}
			 }
		  };
		  th.start();	
	}

	public void printOrdert()
	{
		showDialogWait(R.string.print_please_wait);
		Thread th = new Thread(){
			public void run(){
			 try {
					if(Global.isCheckConnect(OrderDetails.this)) {
						// reloadDetails must have built adapterDetails first, or this throws and
						// the error is logged.
						String selectGUID = adapterDetails.getSelectGUID();
						// an empty GUID means no single row is selected, so every row is marked
						if(selectGUID.equals("00000000-0000-0000-0000-000000000000")) {
							// Printer is raised by one for every GUID in the in clause that
							// adapterDetails.getGUID() supplies.
							String sql = " update PosItems set  Printer = Printer + 1  where GUID in ("+adapterDetails.getGUID()+")";
							Global.con().execute(sql);
							reloadDetails2(true);
						}
						else
						{
							String sql = " update PosItems set  Printer = Printer + 1  where GUID = '"+selectGUID+"'";
							Global.con().execute(sql);
							// After a single-row print, the list is reloaded for the adapter's
							// parent GUID.
							reloadDetails(adapterDetails.parentGUID);
						}
					}
					else
						closeDialogWait();
		    	}
		    	catch(Exception e){ Global.addError("Acc271", e);}
		    	finally {closeDialogWait();}
			 }
		  };
		  th.start();
	}

	public void reloadDetails2(boolean isReload)
	{
	}
}
