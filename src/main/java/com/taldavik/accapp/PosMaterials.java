/*
 * Price-check activity: a barcode typed or scanned, or a pick from the search dialog, is resolved
 * to a material, whose name, price, unit, notes and image are then shown. searchBarcode first
 * matches the five barcode columns, using which column matched to choose a unit from 0 to 4.
 * Failing that, it matches code, name or Latin name without regard to case. showMaterial then
 * reads that unit's price and unit columns, converts currency when enabled and loads an image with
 * fallbacks. startSetting and loadFontMat style the logo, a scrolling LCD message and the text
 * views found in onCreate.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbMaterials;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbGlobal;
import com.dalvevex.arbstandard.ArbInfo;
import com.dalvevex.arbstandard.ArbViewLCD;

public class PosMaterials extends ArbDbStyleActivity{

	public ArbDBEditText editBarcode;
	/**
	 * Base name of the price column; showMaterial appends "2" to "5" for the alternate units.
	 */
	public String priceField = "PriceNull";
	public String currencyCode = "";
	
	private TextView  textName, textLatinName, textPrice, textUnity, textNotes;
	private ImageView imageMat, imageLogo;	
	private ArbViewLCD viewLCD1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pos_materials);
     
        try
	{
        Global.setLayoutLang(this,R.id.layout_main);
              
        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(Global.getLang(R.string.search_window));
        textTitle.setOnClickListener(new clear_mes_click());
        textTitle.setOnLongClickListener(new processor_click());
                
        ImageView imageMenu = (ImageView)findViewById(R.id.imageMenu);
        imageMenu.setOnClickListener(new menu_click());
        
        editBarcode = (ArbDBEditText) findViewById(R.id.editBarcode);
        editBarcode.setOnKeyListener(new barcode_enter());
        
        ImageView imageBarcode = (ImageView)findViewById(R.id.imageBarcode);
        imageBarcode.setOnClickListener(new barcode_click());

        ImageView imageSearch = (ImageView)findViewById(R.id.imageSearch);
        imageSearch.setOnClickListener(new search_click());
        // The views below must be looked up before startSetting and loadFontMat, which use them.
        Global.setColorLayout(this,R.id.layout_main,true);
        textName = (TextView)findViewById(R.id.textName);
        textLatinName = (TextView)findViewById(R.id.textLatinName);
        textPrice = (TextView)findViewById(R.id.textPrice);
        textUnity = (TextView)findViewById(R.id.textUnity);
        textNotes = (TextView)findViewById(R.id.textNotes);
        imageMat = (ImageView)findViewById(R.id.imageMat);
        imageLogo = (ImageView)findViewById(R.id.imageLogo);
        viewLCD1  = (ArbViewLCD)findViewById(R.id.viewLCD);
        
        priceField = Global.getPriceField(Setting.indexPriceScreen);
        this.startSetting();
        loadFontMat();
        currencyCode = Global.infoDB.CurrencyDefCode;
        
        // Opens on the first visible-in-list material whose Number is below 10, at unit 0.
        String matDefGUID = Global.conSync().getValueGuid("Materials","GUID","Number < 10");
		showMaterial(matDefGUID,0);
		setFocusBarcodeStart();
	} catch(Exception err){ Global.addError("Acc334",err);}
    }
	//-------- Buttons ---------
	private class menu_click implements View.OnClickListener{public void onClick(View v){finish();}}
	private class barcode_click implements View.OnClickListener{
		public void onClick(View v)
		{ 
			Global.openBarcode(PosMaterials.this);
		}
	}
	private class search_click implements View.OnClickListener{
		public void onClick(View v)
		{ 
			// Both arguments after the price field are the zero GUID; a chosen material is shown
			// at unit 0.
			SearchMaterials searchDialog = new SearchMaterials(PosMaterials.this,PosMaterials.this.priceField,"00000000-0000-0000-0000-000000000000","00000000-0000-0000-0000-000000000000");
			searchDialog.setOnSetGuid(new SearchMaterials.OnSetGuid()
			{public void onSetGuid(String matGUID){ showMaterial(matGUID,0); 	}});
		}
	}
	private class barcode_enter implements View.OnKeyListener{
		public boolean onKey(View v, int keyCode, KeyEvent event)         
		{   
			try
			{
			// Only the key-down of Enter starts a search; other keys return false so the field
			// still handles them.
			if (event.getAction() == KeyEvent.ACTION_DOWN){
				if (keyCode == KeyEvent.KEYCODE_ENTER){
					String barcodeStr = editBarcode.getStr().trim();
					searchBarcode(barcodeStr);
					return true;
				}}
				return false;
			}
			catch(Exception err)
			{
				Global.addError("Acc294",err);
				return false;
			}
		}
	}
	
	//------------------------------------------
	@Override
	public void startSetting()
	{
		Bitmap imageNative = null;
		// The branch's screen image is used when a branch is set; otherwise, or when it does not
		// load, the company image is tried.
		if (!(Setting.branchDef.equals("00000000-0000-0000-0000-000000000000"))){
			imageNative = ArbDbSdcard.loadImageSystem(Global.conSync().getValueGuid("Branchs","ScreenGUID","GUID = '" + Setting.branchDef + "'"));
		}
		
		if (imageNative == null)
			imageNative = ArbDbSdcard.loadImageSystem(Setting.companyGUID);
		if (imageNative != null)
			imageLogo.setImageBitmap(imageNative);
		
		viewLCD1.text = Setting.customerMes;
		// An empty customer message hides the whole LCD layout; otherwise the marquee runs
		// right-to-left for Arabic text.
		if (!(viewLCD1.text.equals(""))){
			viewLCD1.timeMove = 50;
			viewLCD1.rowCount = 16;
			viewLCD1.running = true;
			viewLCD1.isRight = ArbInfo.isWordArabic(viewLCD1.text); 
			viewLCD1.lightOff = 0xff47212c;
			viewLCD1.lightOn = 0xff00ff00;
			viewLCD1.restart();}
		else
			findViewById(R.id.layoutLCD).setVisibility(View.GONE);
	}
	//------------------------------------------
	private boolean searchBarcode(String barcode){
		try
		{
		String matGUID;
		int unit = 0;
		// A non-empty result from funGetBarcodeMat replaces the scanned text for every lookup
		// below.
		String barcodeMat = ArbDbMaterials.funGetBarcodeMat(barcode);
		if (!barcodeMat.equals(""))
			barcode = barcodeMat;
		
		String sqlWarehouse = "";
		// With isMatWarehouseHide, both lookups accept only materials with Qty > 0.
		if (Setting.isMatWarehouseHide)
			sqlWarehouse = " and (Qty > 0) ";
		
		String barcodeStr = barcode.trim();
		if (!(barcodeStr.equals("")))
		{
			// Quotes doubled so typed text stays a literal inside the SQL
			String barcodeSql = barcodeStr.replace("'", "''");
			matGUID = Global.conSync().getValueGuid("Materials","GUID","(IsView = 1) and (IsViewPos = 1) and (Barcode = '" + barcodeSql + "' or Barcode2 = '" + barcodeSql + "' or Barcode3 = '" + barcodeSql + "' or Barcode4 = '" + barcodeSql + "' or Barcode5 = '" + barcodeSql + "') " + sqlWarehouse);
			// A barcode hit shows the material, clears the field and ends the search; the
			// code/name lookup below runs only otherwise.
			if (!(matGUID.equals("00000000-0000-0000-0000-000000000000"))){
				String sql = " select DefUnit, Barcode, Barcode2, Barcode3, Barcode4, Barcode5 from Materials where GUID = '" + matGUID + "' ";
				ArbDbCursor curMat = null;
				try{
				curMat = Global.conSync().rawQuery(sql);
				curMat.moveToFirst();
				if (!(curMat.isAfterLast())){
					String barcode2 = curMat.getStr("Barcode2");
					String barcode3 = curMat.getStr("Barcode3");
					String barcode4 = curMat.getStr("Barcode4");
					String barcode5 = curMat.getStr("Barcode5");
					// Unit comes from which column holds the exact text: Barcode2 gives 1, up to
					// Barcode5 giving 4. A match on Barcode alone leaves 0. For example, a value
					// equal to Barcode3 gives unit 2.
					if (barcode2.equals(barcodeStr))
						unit = 1;
					else if (barcode3.equals(barcodeStr))
						unit = 2;
					else if (barcode4.equals(barcodeStr))
						unit = 3;
					else if (barcode5.equals(barcodeStr))
						unit = 4;
				}}
				finally{if (curMat != null) {curMat.close();};}
				showMaterial(matGUID, unit);
				editBarcode.setText("");
				return true;}
			//------------ Search Code ---------------
			matGUID = Global.conSync().getValueGuid("Materials","GUID","(IsView = 1) and (IsViewPos = 1) and (UPPER(Code) = '" + barcodeSql.toUpperCase() + "' or UPPER(Name) = '" + barcodeSql.toUpperCase() + "' or UPPER(LatinName) = '" + barcodeSql.toUpperCase() + "')" + sqlWarehouse);
			if (!(matGUID.equals("00000000-0000-0000-0000-000000000000"))){
				unit = 0;
				showMaterial(matGUID, unit);
				editBarcode.setText("");
				return true;}
			// On no match the text is selected, so the next scan or typing replaces it.
			editBarcode.selectAll();
		}
		}
		catch(Exception err)
		{
			Global.addError("Acc401",err);
		}
		return false;
	}
	//============ Show Material =================
	public void showMaterial(final String matGUID, final int unit){
		try
		{
		// The CASE picks columns by unit: for unit 2 it reads priceField + "3" and Unit3. Any unit
		// outside 1..4 falls to the base price column and Unity.
		String sql = "select GUID, Name, LatinName, Notes, GroupGUID, " +
					 " Case " + unit +
					 "   When 1 then " + priceField + "2" +
					 "   When 2 then " + priceField + "3" +
					 "   When 3 then " + priceField + "4" +
					 "   When 4 then " + priceField + "5" +
					 "   else " + priceField + " end as Price, " +
					 " Case " + unit +
					 "   When 1 then Materials.Unit2 " +
					 "   When 2 then Materials.Unit3 " +
					 "   When 3 then Materials.Unit4 " +
					 "   When 4 then Materials.Unit5 " +
					 "   else Materials.Unity" +
					 "  end as Unity, " +
					 " CurrencyGUID, CurrencyVal from Materials " +
					 " where (IsView = 1) and (IsViewPos = 1) ";
		sql += " and (GUID = '" + matGUID + "') ";
		
		ArbDbCursor barMaterials = null;
			try{
			barMaterials = Global.conSync().rawQuery(sql);
			barMaterials.moveToFirst();
			// If the material is hidden or absent, no row comes back and the screen keeps its
			// previous content.
			if (!(barMaterials.isAfterLast() )){				
									
				String matName = barMaterials.getStr("Name");
				String matLatinName = barMaterials.getStr("LatinName");
				String matUnity = barMaterials.getStr("Unity");
				String matNotes = barMaterials.getStr("Notes");
				double matPrice = barMaterials.getDouble("Price");
				
				textName.setText(matName);
				textLatinName.setText(matLatinName);
				textUnity.setText(matUnity);
				textNotes.setText(matNotes);
				
				// The Latin name is hidden when it equals the name; notes and unit are hidden when
				// empty.
				if (matName.equals(matLatinName))
					textLatinName.setVisibility(View.GONE);
				else
					textLatinName.setVisibility(View.VISIBLE);
				
				if (matNotes.equals(""))
					textNotes.setVisibility(View.GONE);
				else
					textNotes.setVisibility(View.VISIBLE);
				
				if (matUnity.equals(""))
					textUnity.setVisibility(View.GONE);
				else
					textUnity.setVisibility(View.VISIBLE);
				
				if (ArbDbSetting.isExchangeMaterialsPOS)
				{
					String currencyGUID = barMaterials.getGuid("CurrencyGUID");
					double currencyVal = barMaterials.getDouble("CurrencyVal");
					// The price is converted from the material's currency and rate before display
					// when POS exchange is on.
					matPrice = Global.getExchangeMaterialsPOS(matPrice, currencyGUID, currencyVal);
				}
				
				textPrice.setText(ArbDbFormat.price(matPrice) + " " + currencyCode);
				
				// Image order: external logo, then the material's system image, then the screen
				// logo when one is set. If none loads, the image view is hidden.
				Bitmap imageMaterial = ArbDbSdcard.loadLogoExternal(matGUID);
				if (imageMaterial == null)
					imageMaterial = ArbDbSdcard.loadImageSystem(matGUID);
				if ((imageMaterial == null) && !(Setting.screenLogoGUID.equals("00000000-0000-0000-0000-000000000000")))
					imageMaterial = ArbDbSdcard.loadImageSystem(Setting.screenLogoGUID);
				
				if (imageMaterial != null){
					imageMat.setImageBitmap(imageMaterial);
					imageMat.setVisibility(View.VISIBLE);
				}
				else
					imageMat.setVisibility(View.GONE);
			}}
			finally{if (barMaterials != null) {barMaterials.close();};}
			}
			catch(Exception err){ Global.addError("Acc262",err);}
	}
	//----------------------------------------
	public void setFocusBarcodeStart(){          
		// A background thread waits 300 ms and then requests focus on the UI thread.
		new Thread()
		{public void run(){ ArbGlobal.sleepThread(300);
		runOnUiThread(
			new Runnable(){ public void run(){
				try
					{	editBarcode.requestFocus();}
				catch(Exception err) { 	Global.addError("Acc1015",err); }
			}});
	}	}.start();
	}
		//------------------------------------------
		public void loadFontMat(){
			try{
				Typeface font;
				// Language index 1 loads one bold font asset; every other language loads the
				// other.
				if (Setting.indexLangUser == 1)
					font = Typeface.create(Typeface.createFromAsset(Global.act.getAssets(), "fonts/print_ar2.ttf"), Typeface.BOLD);
				else
					font = Typeface.create(Typeface.createFromAsset(Global.act.getAssets(), "fonts/print_en2.ttf"), Typeface.BOLD);
				
				// The current colours are read before resizing and put back on the name views
				// afterwards. Price and notes get fixed colours.
				ColorStateList textColorState = textName.getTextColors();
				if (Setting.typeSize == ArbDbClass.TypeSize.Small){
					textName.setTextSize(30);
					textLatinName.setTextSize(30);
					textPrice.setTextSize(60);
					textUnity.setTextSize(30);
					textNotes.setTextSize(20);
				}
				else if (Setting.typeSize == ArbDbClass.TypeSize.Medium){
					textName.setTextSize(40);
					textLatinName.setTextSize(40);
					textPrice.setTextSize(80);
					textUnity.setTextSize(40);
					textNotes.setTextSize(30);
				}
				else{
					textName.setTextSize(50);
					textLatinName.setTextSize(50);
					textPrice.setTextSize(100);
					textUnity.setTextSize(50);
					textNotes.setTextSize(40);
				}
				textName.setTextColor(textColorState);
				textLatinName.setTextColor(textColorState);
				textPrice.setTextColor(0xff1901ff);
				textNotes.setTextColor(0xff009640);
				// The unit text keeps its own typeface; only name, Latin name, price and notes
				// change.
				textName.setTypeface(font);
				textLatinName.setTypeface(font);
				textPrice.setTypeface(font);
				textNotes.setTypeface(font);
			} catch(Exception err){ Global.addError("Acc949",err); }
		}
	//-------------------------
	public void setBarcode(String barcodeStr){
		try
		{
			editBarcode.setText(barcodeStr);
		}
		catch(Exception err)
		{
			Global.addError("Acc294",err);
		}
	}
	
	@Override    
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {    
		super.onActivityResult(requestCode, resultCode, intent);  
		// Request code 6 carries a scanner result in the "SCAN_RESULT" extra; the trimmed text is
		// shown in the field and searched at once.
		if (requestCode == 6)
		{
			try
			{
		        if (resultCode == RESULT_OK) 
		        {
		            String barcodeStr = intent.getStringExtra("SCAN_RESULT").trim(); 
		            setBarcode(barcodeStr);
		            searchBarcode(barcodeStr);
		        } 
		        else if (resultCode == RESULT_CANCELED)
		        	showMes(getLang(R.string.cancel_barcode));
			}
			catch(Exception err)
			{
				Global.addError("Acc347",err);
			}
        }
	}	
}
