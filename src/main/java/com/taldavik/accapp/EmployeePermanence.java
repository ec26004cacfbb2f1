/*
 * Records employee attendance entries in the Permanences table for the date chosen in editDate. A
 * barcode typed and confirmed with Enter, or returned by the scanner, is looked up in Employees; a
 * match inserts one Permanences row and rebuilds the list. Each successful scan result reopens the
 * scanner after one second, so scanning repeats until the scanner is cancelled. The file icon
 * picks a file that is imported on a background thread, and the list is then reloaded on the UI
 * thread. Changing the date also rebuilds the list.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbStatement;

import java.util.Timer;
import java.util.TimerTask;

public class EmployeePermanence extends ArbDbStyleActivity {
	private String title = "";

	private CalendarEdit editDate;
	private ArbDBEditText editBarcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.employee_permanence);
		try {
			title = getString(R.string.employee_permanence);
			((TextView) findViewById(R.id.textTitle)).setText(title);// Title

			// Style
			Global.setLayoutLang(this, R.id.layout_main);
			Global.setColorLayout(this, R.id.layout_main, true);

			// Menu
			ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
			imageMenu.setOnClickListener(new menu_click());

		
			ImageView imageBarcode = (ImageView) findViewById(R.id.imageBarcode);
			imageBarcode.setOnClickListener(new barcode_click());

			ImageView imageFile = (ImageView) findViewById(R.id.imageFile);
			imageFile.setOnClickListener(new file_click());

			editBarcode = (ArbDBEditText) findViewById(R.id.editBarcode);
			editBarcode.setOnKeyListener(new barcode_enter());

			editDate = (CalendarEdit) findViewById(R.id.editDate);
			editDate.execute(this);
			// The date is set up before the first reloadAdapter, because the adapter is built from
			// editDate.getDate().
			editDate.startMonth();

			reloadAdapter();

			// Event Change Date
			editDate.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable arg0) {
					reloadAdapter();
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}
			});

		} catch (Exception e) {
			Global.addError("Acc462", e);
		}
	}

	// Load Permanences
	private void reloadAdapter() {
		try {
			ListView listPermanence = (ListView) findViewById(R.id.listPermanence);
			PermanenceAdapter adapterPermanence = new PermanenceAdapter(this,
					listPermanence, editDate.getDate());
			listPermanence.setAdapter(adapterPermanence);

		} catch (Exception e) {
			Global.addError("Acc462", e);
		}
	}

	// Menu Click
		private class menu_click implements View.OnClickListener {
			@Override
			public void onClick(View argo) {
				finish();
			}
		}

		private class barcode_click implements View.OnClickListener {
			@Override
			public void onClick(View argo) {
				openScanner();
			}
		}
	
		private void openScanner() {
		try {
			Global.openBarcode(this);
		} catch (Exception e) {
			Global.addError("Acc986", e);
		}
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
		try {
			
			// After a scan, the scanner is rescheduled whether or not the barcode matched an
			// employee. A result that is not OK returns without rescheduling, which ends the scan
			// loop.
			if (requestCode == 6) {
				if (resultCode != RESULT_OK)
					return;
				// handle scan result
				String content = intent.getStringExtra("SCAN_RESULT");
				searchBarcode(content.trim());
				startTimeScanner();
				return;
			}

			// Request code 7 matches the one passed by file_click.
			if (requestCode == 7) {
				if (resultCode == RESULT_OK) {
					// A content URI is copied to a cache file first, as Sync does.
					Uri uri = intent.getData();
					importEmployee(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? Sync.copyToCache(this, uri) : uri.getPath());
				}
				return;
			}

		} catch (Exception e) {
			Global.addError("Acc046",e);
		}
	}

		private void importEmployee(final String file) {
			final ProgressDialog dialogWait = ProgressDialog.show(
					this,	"", Global.getLang(R.string.sync_please_wait), true);	
			// The import runs off the UI thread. The list is reloaded through runOnUiThread, and
			// the finally block cancels the wait dialog even when the import fails.
			Thread thread = new Thread() {
				@Override
		public void run() {
			try {
				Excel importScan = new Excel(Global.con(), "",true);
				importScan.importEmployee(file, EmployeePermanence.this);
				EmployeePermanence.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadAdapter();
					}
				});
			} catch (Exception e) {
				Global.addError("Acc351",e);				
			} finally {
				dialogWait.cancel();
			}

		}		
			};	       
			thread.start();
	}
		
		private boolean searchBarcode(String txBarcode){
	    	try 	{	
	    		String barcode = txBarcode.trim();
	    		// escape quotes so the barcode stays a literal in the condition
	    		String employeeGuid=Global.con().getValueGuid("Employees", "GUID", "Barcode = '"+barcode.replace("'", "''")+"'");
	    		if (!employeeGuid.equals("00000000-0000-0000-0000-000000000000")){
    			    // The next number is the current maximum plus one. For example, if the maximum
    			    // is 41, the new row gets Number 42 and the text "42" for Code, Name and
    			    // LatinName.
    			    int number=Global.getMaxNumber("Permanences")+1;
					ArbDbStatement statement = Global.con().compileStatement(
							" insert into Permanences "+
							" (Number, GUID, Date, DateTime, EmployeeGUID, Code, Name, LatinName, Notes, " +
							"IsView, ModifiedDate, UserGUID) " +
							" values " +
							" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
					statement.bindInt(1, number);
					statement.bindGuid(2, Global.newGuid());
					// Both the date and the date-time come from the chosen date field, not from
					// the current clock; only ModifiedDate uses the current time.
					statement.bindDate(3, editDate.getDate());
					statement.bindDateTime(4, editDate.getDateTime());
					statement.bindGuid(5, employeeGuid);
					statement.bindStr(6, Integer.toString(number));
					statement.bindStr(7, Integer.toString(number));
					statement.bindStr(8, Integer.toString(number));
					statement.bindStr(9, "");
					statement.bindBool(10, true);
					statement.bindDateTime(11, Global.getDateTimeNow());
					statement.bindGuid(12, Global.userGUID);
					statement.executeInsert();	
	    		    editBarcode.setText("");
	    		    reloadAdapter();
	    		    return true;
	    		}
	    		// On a miss, the text is selected so the next typed or scanned barcode replaces
	    		// it; the method returns true only when a row was inserted.
	    		editBarcode.selectAll();
	    		Global.addMes("searchBarcode: Select ALL");
	    		return false;
	    	} catch (Exception e){
	    		Global.addError("Acc294",e);
	    	}
	    	return false;
	    }

		private void startTimeScanner(){
			// The Handler is created on the calling UI thread. The TimerTask runs on the Timer's
			// own thread, so it posts openScanner back to the UI thread after 1000 ms.
			final Handler handler = new Handler();
			Timer timerCall = new Timer();
			TimerTask doAsynchronousTask = new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							openScanner();
						}
			
					});
				}
			};
			timerCall.schedule(doAsynchronousTask, 1000);
		}
	
	    private class barcode_enter implements View.OnKeyListener {
			@Override
			public boolean onKey(View arg0, int keyCode,KeyEvent arg2) {
	           try {
	    	       
	                // Only the key-down of Enter is handled and consumed. Every other key event
	                // returns false and keeps its normal behaviour.
	                if (arg2.getAction() == KeyEvent.ACTION_DOWN)  {
	                	//Enter
	                    if (keyCode == KeyEvent.KEYCODE_ENTER){	
	                    	String barcode=editBarcode.getStr().trim();
	                    	searchBarcode(barcode);
						    return true;
	                    }
	                }
			} catch (Exception e){
				Global.addError("Acc294",e);
			} 
	                return false;	       
			}
	    }

	    
	    private class file_click implements View.OnClickListener {
			@Override
			public void onClick(View argo) {		
								
				Global.openFileManger(EmployeePermanence.this, "file/bak",7);
			}
		}
		
}
