/*
 * Shows a recovery QR code in a dialog. The string form encodes the text into a 400-size bitmap
 * with ArbDbGlobal.encodeQR and passes it to the bitmap form. That form builds an untitled dialog,
 * applies the language and colour settings, shows the image, and dismisses it on OK.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ArbDbRecovery {

	public void execute(ArbDbStyleActivity context, String strEncrypt){
			// An empty string shows no dialog.
			if (strEncrypt.equals("")) return;
		try {
			execute(context, ArbDbGlobal.encodeQR(400, strEncrypt));
		} catch (Exception e) {
			ArbDbGlobal.addError("DB331", e);
		}
	}
		
	public void execute(ArbDbStyleActivity context, Bitmap bmp){
		// A null bitmap shows no dialog.
		if (bmp == null) return;
		try {
			
			final Dialog dialogRecovery = new Dialog(context);
			dialogRecovery.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogRecovery.setContentView(R.layout.arb_db_recovery);
			ArbDbGlobal.setLayoutLang(dialogRecovery, R.id.layout_main);
			// Language and colours are applied to the layout before the title and image are
			// filled.
			ArbDbGlobal.setColorLayout(null, dialogRecovery, R.id.layout_main, true);
			
			TextView textCapt = (TextView) dialogRecovery.findViewById(R.id.textTitle);
			textCapt.setText(ArbDbGlobal.getLang(R.string.password_recovery));

			ImageView image = (ImageView) dialogRecovery.findViewById(R.id.imageQR);
			image.setImageBitmap(bmp);
			
			Button buttonOk = (Button) dialogRecovery.findViewById(R.id.buttonOK);
			buttonOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialogRecovery.dismiss();
				}
			});
			
			dialogRecovery.show();

		} catch (Exception e) {
			ArbDbGlobal.addError("DB331", e);
		}
	}
}
