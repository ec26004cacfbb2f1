package com.dalvevex.arbstandard;

import android.graphics.Bitmap;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbimagezoom.ArbImageZoom;

/**
 * Shows a picture full screen, with zoom and a close button.
 */
public class ArbDialogImage {

    //------------------------------------------------------------------------------------------------
    public void Execute(ArbCompatActivity act, Bitmap bitmap) {
        //--------------------------------------------------------------------------------------------
        new ArbImageZoom().Execute(act, bitmap);
    }
}
