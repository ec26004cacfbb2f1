/*
 * Drives a Presentation shown on a second Display that lists invoice details, a total and material
 * images for the customer. onCreate loads the default POS pattern flags, then builds an
 * AppPosScreen and a PosAdapter from them. It also registers itself in Global.posCustomer and
 * starts a one-second tick chain. Rows pushed through showMaterials1 either fill the detail list
 * and total via reloadDetails or switch to the total or idle layout. Each push resets the shared
 * counter indexOrder, and the ticks raise it until restartScreen returns to the idle layout.
 * dismiss stops the chain.
 */
package com.taldavik.accapp;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

import java.util.Timer;
import java.util.TimerTask;

public class PosCustomer extends Presentation {

	public String currencyCode = "";
	private AppPosScreen posScreen;
	private ListView listDetails;
	private PosAdapter detailsAdapter;
	private ArbDbClass.PosPatterns posPatterns = new ArbDbClass.PosPatterns();
	/**
	 * Row index from the previous showMaterials1 call; -1 means the last push was "no row", which
	 * decides whether a second -1 restarts the screen.
	 */
	private int selectRowHold = 0;
	/**
	 * Checked on every tick; dismiss clears it so the pending tick returns without scheduling
	 * another.
	 */
	private boolean isEnableOrder = true;
	/**
	 * Ticks since the last push or restart, compared against Setting.timerScreenSaver * 10.
	 */
	private int indexOrder = 0;
	
	public PosCustomer(Context context, Display display) {
        super(context, display);
    }
	
	/**
	 * Fills posPatterns from the PosPatterns row of Setting.posPatternsDef; price change and
	 * barcode fields are always forced off, only unit and notes come from the row. If no row
	 * matches, the previous flag values stay.
	 */
	public void reloadSettingPos(){
		try
		{
			String sql = " select IsUnity, IsNotes from PosPatterns "
						+" where PosPatterns.GUID = '" + Setting.posPatternsDef + "' ";
			ArbDbCursor curPatterns = null;
			try{
			curPatterns = Global.conSync().rawQuery(sql);
			curPatterns.moveToFirst();
			if (!(curPatterns.isAfterLast())){
				posPatterns.isChangePrice = false;
				posPatterns.isFieldUnity = curPatterns.getBool("IsUnity");
				posPatterns.isFieldBarcode = false;
				posPatterns.isFieldNotes = curPatterns.getBool("IsNotes");
				Global.addMes("isAfterLast");
			}
			Global.addMes("IsUnity: " + ArbConvert.BoolToSql(posPatterns.isFieldUnity));
			}
			finally{if (curPatterns != null) {curPatterns.close();};}
		}
		catch(Exception err)
		{
			Global.addError("Acc939",err);
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
		{
        	// A negative delay is replaced by 10, so the tick limit becomes 10 * 10 = 100.
        	if (Setting.timerScreenSaver < 0)
				Setting.timerScreenSaver = 10;
			
        	setContentView(R.layout.pos_display);
			
        	if (Setting.isPrintShowCurrency)
				currencyCode = " " + Global.infoDB.CurrencyDefCode; 
				
			posScreen = new AppPosScreen(null, this, "Consumer") ;
			posScreen.currencyCode = currencyCode;
			((TextView)findViewById(R.id.textInvoiceDetails)).setText(Global.getLang(R.string.invoice_details));
			
			// Stored globally so code outside this class can reach this screen and push rows to
			// it.
			Global.posCustomer = this;
			listDetails = (ListView)findViewById(R.id.listDetails);
			// Runs before startSetting so the adapter receives posPatterns with the database flags
			// already set.
			reloadSettingPos();
			detailsAdapter = new PosAdapter(null, listDetails);
			detailsAdapter.isScreenCust = true;
			detailsAdapter.startSetting(null, "00000000-0000-0000-0000-000000000000", R.layout.box_details_touch, "Consumer", false, posPatterns, true);
            isEnableOrder = true;
            Global.addMes("PosCustomer: Create");
            Global.addMes("isEnableOrder: true");
            timerOrder();
		}
		catch(Exception e) {
				Global.addError("Acc697",e);}
	}
	
	/**
	 * matRow is "index;rest", e.g. "3;A12" gives index 3 and rowMat "A12". Without a ';', indexOf
	 * gives -1, substring(0, -1) throws, and the error is only logged.
	 */
	public void showMaterials1(String matRow){
		try
		{
			int i = matRow.indexOf(";");
			int index = ArbConvert.StrToInt(matRow.substring(0, i).trim());
			String rowMat = matRow.substring(i + 1, matRow.length());
			indexOrder = 0;
			posScreen.isRefreshMat = false;
			// Two "no row" pushes in a row go straight back to the idle layout.
			if((index == -1) && (selectRowHold == -1)){				
				restartScreen();
			}
			else if((index == -1) && (selectRowHold != -1)){
				// First "no row" after a real row: if a total is already shown, keep the
				// total-only layout, otherwise reset.
				selectRowHold = index;
				String totalText = posScreen.textTotal.getText().toString();
				if (totalText.equals("")){
					restartScreen();
				}
				else{
					findViewById(R.id.layoutTotalAll).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutScreen).setVisibility(View.GONE);
				}
			}
			else{
				findViewById(R.id.layoutTotalAll).setVisibility(View.GONE);
				findViewById(R.id.layoutScreen).setVisibility(View.VISIBLE);
				// Any index other than -1 shows the details layout and loads that row.
				selectRowHold = index;
				reloadDetails(index, rowMat);
			}
		}
		catch(Exception err)
		{
			Global.addError("Acc694",err);
		}
	}
	
	public void reloadDetails(int row, String matNumber){
		try
		{
			findViewById(R.id.layoutDetails).setVisibility(View.VISIBLE);
			// The adapter returns the GUID of the photo to show for the selected row, which is
			// passed to showMats below.
			String photoGUID = detailsAdapter.setCustomerScreen(row, matNumber);
			listDetails.setAdapter(detailsAdapter);
			listDetails.setSelection(row);
			String payStr = ArbDbFormat.priceNone(detailsAdapter.getTotalItems().totalFinal);
			// The logo text gets the bare formatted total, while the total view gets it with the
			// currency suffix (empty unless isPrintShowCurrency).
			posScreen.restartTextLogo(payStr);
			payStr = payStr + currencyCode;
			posScreen.textTotal.setText(payStr);
			posScreen.showMats(photoGUID);
		}
		catch(Exception err)
		{
			Global.addError("Acc695",err);
		}
	}
	
	// Ticks once a second; resets the screen after the screen-saver delay
	private void timerOrder(){
		final Handler handler = new Handler();
		final Timer timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {       
			public void run() {  
				timer.cancel();
				handler.post(new Runnable() {  
					public void run() {  
						try
						{
							if(isEnableOrder == false){
								Global.addMes("Exit isEnableOrder: False");
								return;
							}
							indexOrder++;
							if (indexOrder > (Setting.timerScreenSaver * 10)){
								restartScreen();
								}
							// Re-arms the next tick; a restart does not stop the chain, only
							// isEnableOrder does.
							timerOrder();
						}
						catch(Exception err) {Global.addError("Acc696",err);}   
					}  
				});  
			}  
		};
		timer.schedule(doAsynchronousTask, 1000);
	}  

	public void restartScreen(){
		try
		{
			indexOrder = 0;
			Global.addMes("restartScreen");
			// Lets the AppPosScreen refresh materials again while idle; showMaterials1 turns this
			// off on each push.
			posScreen.isRefreshMat = true;
			findViewById(R.id.layoutTotalAll).setVisibility(View.GONE);
			findViewById(R.id.layoutScreen).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutDetails).setVisibility(View.GONE);
			posScreen.restartTextLogo();
		}
		catch(Exception err)
		{
			Global.addError("Acc698",err);
		}
	}

	@Override
    public void dismiss(){
		// super.dismiss sits outside the try, so the Presentation closes even if finishing the
		// screen fails.
		try
		{
			Global.addMes("PosCustomer: dismiss");
			Global.addMes("isEnableOrder: False");
			isEnableOrder = false;
			posScreen.finish();
		}
		catch(Exception err)
		{
			Global.addError("Acc698",err);
		}
		super.dismiss();
    }
}
