/*
 * Shows a modal payment-method chooser for a POS bill. When a method is chosen, it records the
 * method with the POS activity and continues to either the calculator or printing, passing back
 * the flags captured in the constructor.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

//نحوه ی پرداخت
public class PaymentDialog{
	public View view;
	public boolean isLatinName;
	public boolean isCloseBill;
	public boolean isPrintPreview;
	public boolean isPageA4;
	public double total;
	private POS act;
	private Dialog dialog;
	
	//ساخت و نمایش 
	public PaymentDialog(POS actSender, double totalSender, View viewSender, boolean isLatinNameSender, boolean isPrintPreviewSender, boolean isPageA4Sender, boolean isCloseBillSender, boolean isFutures, boolean isCard){
		try{
			if (dialog != null && dialog.isShowing()){
				return;
			}
			
			act = actSender;
			view = viewSender;
			isLatinName = isLatinNameSender;
			isCloseBill = isCloseBillSender;
			isPrintPreview = isPrintPreviewSender;
			isPageA4 = isPageA4Sender;
			total = totalSender;
			
			dialog = new Dialog(act);	
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.show_payment);
			
			//فارسی یا چپین کردن 
			Global.setLayoutLang(dialog, R.id.layout_main);
			
			//رنگ آمیزی 
			Global.setColorLayout(null, dialog, R.id.layout_main, true);
							
	    	TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
			textTitle.setText(Global.getLang(R.string.payment));
			
			Button butCash = (Button) dialog.findViewById(R.id.butCash);
			// Button tags carry the payment code passed to setPaymentRow: cash 0, futures 1, bank
			// 2, card 3.
			butCash.setTag(0);
			butCash.setOnClickListener(new num_clicker());
			
			Button butBank = (Button) dialog.findViewById(R.id.butBank);
			butBank.setTag(2);
			butBank.setOnClickListener(new num_clicker());
			
			Button butFutures = (Button) dialog.findViewById(R.id.butFutures);
			butFutures.setTag(1);
			butFutures.setOnClickListener(new num_clicker());
			// The futures and card buttons keep their listeners, but their layouts are hidden when
			// the caller disallows them.
			if (!isFutures){
				dialog.findViewById(R.id.layoutFutures).setVisibility(View.GONE);
			}
			
			Button butCard = (Button) dialog.findViewById(R.id.butCard);
			butCard.setTag(3);
			butCard.setOnClickListener(new num_clicker());
			if (!isCard){
				dialog.findViewById(R.id.layoutCard).setVisibility(View.GONE);
			}
			
			//رویداد بسته شدن دیالوگ 
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {				

				@Override
				public void onDismiss(DialogInterface dialog) {				
				}
			}); 
			
			//بند آمدن کنسل برای لمس خارج از دیالوگ
			dialog.setCanceledOnTouchOutside(false);
			
	    	//نمایش
	    	dialog.show();	    						
		}
		catch (Exception e) {
			Global.addError("Acc545", e);
		}
	}
	
	private class num_clicker implements View.OnClickListener {
		//فرستاده شدن رویداد کلیک برای همه ی کلیدها 
		@Override
		public void onClick(View v) {
			try{					    
				int tag = (int) v.getTag();
				
				act.setPaymentRow(tag);
				
				// Only cash with the calculator setting on goes to showCalculator; every other
				// choice prints directly. The two calls take the stored flags in different orders,
				// so keep argument positions as written.
				if (Setting.isShowCalculatorAfterPrinting && tag == 0){
					act.showCalculator(total, view, isLatinName, isPrintPreview, isPageA4, isCloseBill);						
				}
				else{
					act.clickPrintPos2(view, isLatinName, isCloseBill, isPrintPreview, isPageA4, true);						
				}

				// Runs only after the follow-up call returns. If that call throws, the dialog
				// stays open.
				dialog.dismiss();				
			}
			catch (Exception e) {
				Global.addError("Acc639", e);
			}
		}
	}  	
}
