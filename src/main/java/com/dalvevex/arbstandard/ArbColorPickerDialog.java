/*
 * The constructor builds the whole layout at once: a wide bar in the current colour, then the
 * palette in rows of columns squares. newSquare makes every square, the bar included, and gives
 * each a click handler that closes the dialog and passes its colour to the listener, so touching
 * the bar picks the current colour again.
 */
package com.dalvevex.arbstandard;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Colour chooser: a grid of colour squares under a bar showing the current colour. Touching a
 * square hands its colour (ARGB) to the listener and closes the dialog.
 */
public class ArbColorPickerDialog extends Dialog {

    public interface OnColorSelectedListener {
        void colorSelected(Integer color);
    }

    /**
     * 36 entries fill six rows of six; a length that is not a multiple of columns would leave a
     * short last row.
     */
    private static final int[] colors = new int[]{
            0xFFFFFFFF, 0xFFE0E0E0, 0xFFBDBDBD, 0xFF9E9E9E, 0xFF616161, 0xFF000000,
            0xFFFFCDD2, 0xFFEF9A9A, 0xFFF44336, 0xFFD32F2F, 0xFFB71C1C, 0xFF880E4F,
            0xFFFFF9C4, 0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548,
            0xFFC8E6C9, 0xFF81C784, 0xFF4CAF50, 0xFF388E3C, 0xFF1B5E20, 0xFF009688,
            0xFFBBDEFB, 0xFF64B5F6, 0xFF2196F3, 0xFF1976D2, 0xFF0D47A1, 0xFF00BCD4,
            0xFFE1BEE7, 0xFFBA68C8, 0xFF9C27B0, 0xFF7B1FA2, 0xFF673AB7, 0xFF3F51B5};
    private static final int columns = 6;
    private final OnColorSelectedListener listener;

    //------------------------------------------------------------------------------------------------
    public ArbColorPickerDialog(Activity act, int color, OnColorSelectedListener listener) {
        //--------------------------------------------------------------------------------------------
        super(act);
        this.listener = listener;
        // 44 density-independent pixels in screen pixels: at density 2 a square is 88 px, with an
        // 8 px margin on each side.
        int size = (int) (44 * act.getResources().getDisplayMetrics().density);
        int margin = size / 11;

        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        // the colour may come without alpha, as the database keeps it
        LinearLayout rowCurrent = new LinearLayout(act);
        // The bar is as wide as a full palette row: with 88 px squares and 8 px margins, 6*88 +
        // 2*8*5 = 608 px plus its own two margins gives 624 px, the same as six squares with
        // margins on both sides.
        rowCurrent.addView(newSquare(act, color | 0xFF000000, size * columns + margin * 2 * (columns - 1), size, margin));
        layout.addView(rowCurrent);

        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            // A new row starts at every multiple of columns; i = 0 creates the first one, so row
            // is never null when used.
            if (i % columns == 0) {
                row = new LinearLayout(act);
                layout.addView(row);
            }
            row.addView(newSquare(act, colors[i], size, size, margin));
        }
        setContentView(layout);
    }
    //------------------------------------------------------------------------------------------------
    private View newSquare(Activity act, final int color, int width, int height, int margin) {
        //--------------------------------------------------------------------------------------------
        View square = new View(act);
        square.setBackgroundColor(color);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(margin, margin, margin, margin);
        square.setLayoutParams(params);
        square.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissing first means the dialog is closed even if the listener throws.
                dismiss();
                // The colour is boxed to Integer; the bar passes its colour with alpha forced to
                // full.
                listener.colorSelected(color);
            }
        });
        return square;
    }
}
