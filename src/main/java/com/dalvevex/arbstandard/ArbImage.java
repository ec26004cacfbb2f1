/*
 * Scales bitmaps, decodes a picked image from its content URI, and recycles bitmaps that are no
 * longer needed; read failures are logged and give null.
 */
package com.dalvevex.arbstandard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;

/**
 * Bitmap helpers.
 */
public class ArbImage {

    //------------------------------------------------------------------------------------------------
    public static Bitmap getResizedBitmap(Bitmap bitmap, float newWidth, float newHeight) {
        //--------------------------------------------------------------------------------------------
        Matrix matrix = new Matrix();
        // Example: a 200x100 bitmap resized to 100x100 gets scale factors 0.5 and 1.0; filtering
        // smooths the result.
        matrix.postScale(newWidth / bitmap.getWidth(), newHeight / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    //------------------------------------------------------------------------------------------------
    public static Bitmap getBitmapSdcard(Activity act, Intent data) {
        //--------------------------------------------------------------------------------------------
        // the image picked with ACTION_GET_CONTENT / ACTION_PICK, null when it cannot be read
        try {
            // The caller owns the returned bitmap and can release it with freeBitmap.
            InputStream in = act.getContentResolver().openInputStream(data.getData());
            try {
                // decodeStream returns null when the data is not an image, and the stream is
                // closed either way.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            // A null Intent also ends here.
            ArbGlobal.addError("ArbStandard130", ex);
            return null;
        }
    }
    //------------------------------------------------------------------------------------------------
    public static void freeBitmap(Bitmap bitmap) {
        //--------------------------------------------------------------------------------------------
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
