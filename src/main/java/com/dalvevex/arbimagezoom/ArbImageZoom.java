/*
 * Shows an image, taken from a resource id or a bitmap, full screen in a dialog holding a
 * GestureImageView and a close icon. Both convenience overloads funnel into the three-argument
 * Execute, and the dialog is kept in a field so the close_click listener can cancel it later.
 */
package com.dalvevex.arbimagezoom;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbstandard.ArbGlobal;
import com.dalvevex.arbstandard.R;

public class ArbImageZoom {
	private Dialog dialog;
	
	public void Execute(ArbCompatActivity _act, int _OriginalImageResource) {
		Execute(_act, _OriginalImageResource, null);
	}
	
	public void Execute(ArbCompatActivity _act, Bitmap _OriginalImageBitmap) {
		Execute(_act, 0, _OriginalImageBitmap);
	}
	
	/**
	 * Returns silently when neither source is given; when both are given, the resource id wins and
	 * the bitmap is ignored. Each call replaces the dialog field, so after a second call the close
	 * icon cancels only the newest dialog.
	 */
	public void Execute(ArbCompatActivity _act, int _ImageResourceOriginal, Bitmap _OriginalImageData) {
		if (_OriginalImageData == null && _ImageResourceOriginal == 0)
			return;
		try {
			dialog = new Dialog(_act, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
			dialog.setContentView(R.layout.arb_image_zoom);
			dialog.setTitle("Image");
			ImageView close = (ImageView)dialog.findViewById(R.id.imageClose);
			close.setOnClickListener(new close_click());
			GestureImageView image = (GestureImageView)dialog.findViewById(R.id.imageView);
			if (_ImageResourceOriginal != 0)
				image.setImageResource(_ImageResourceOriginal);
			else
				image.setImageBitmap(_OriginalImageData);
			// Tapping outside the image dismisses the dialog as well as the close icon.
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} catch (Exception ex) {
			ArbGlobal.addError("ArbStandard006", ex);
		}
	}
	
	/**
	 * As an inner class it reads the outer dialog field at click time; its failures share the
	 * ArbStandard006 code with Execute, so the logs do not tell the two apart.
	 */
	public class close_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	try {
        		dialog.cancel();
        	} catch (Exception ex) {
        		ArbGlobal.addError("ArbStandard006", ex);
        	}
        }
	}
}
