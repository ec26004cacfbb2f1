/*
 * Custom view that shows text as a scrolling dot matrix. makeDots rasterises the text once into a
 * grid of booleans, rows by textWidth. The move runnable advances offset and redraws every
 * timeMove ms on the view's handler, and onDraw paints square dot cells from the current offset.
 * The view's size decides how many columns fit. restart must follow any change to text, rowCount
 * or running, since the grid and the timer are rebuilt only there.
 */
package com.dalvevex.arbstandard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dot-matrix sign for the customer display: text scrolls through rowCount rows of dots, one
 * column every timeMove milliseconds; from right to left, or from left to right when isRight is
 * set (Arabic). lightOn and lightOff are the colours of lit and dark dots. Set the fields, then
 * call restart(); destroy() stops it.
 */
public class ArbViewLCD extends View {
    public String text = "";
    /**
     * Milliseconds per one-column step; values below 1 are treated as 1.
     */
    public int timeMove = 50;
    public int rowCount = 16;
    /**
     * Must be true before restart for scrolling to begin; setting it false stops the next step.
     */
    public boolean running = false;
    public boolean isRight = false;
    public int lightOn = 0xFF00FF00;
    public int lightOff = 0xFF202020;
    /**
     * dots[row][column] is true where the rasterised text is lit.
     */
    private boolean[][] dots = new boolean[0][0];
    private int textWidth = 0;
    /**
     * Columns scrolled since restart; wraps back to 0 once the text has fully crossed the view.
     */
    private int offset = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable move = new Runnable() {
        public void run() {
            if (!running) return;
            offset++;
            // The text needs columns + textWidth steps to enter and fully leave. For example, with
            // 80 columns and 60 text columns, offset resets when it reaches 141.
            if (offset > getColumnCount() + textWidth) offset = 0;
            invalidate();
            postDelayed(this, Math.max(timeMove, 1));
        }
    };

    //------------------------------------------------------------------------------------------------
    public ArbViewLCD(Context context, AttributeSet attrs) {
        //--------------------------------------------------------------------------------------------
        super(context, attrs);
    }
    //------------------------------------------------------------------------------------------------
    public void restart() {
        //--------------------------------------------------------------------------------------------
        removeCallbacks(move);
        makeDots();
        offset = 0;
        invalidate();
        if (running) postDelayed(move, Math.max(timeMove, 1));
    }
    //------------------------------------------------------------------------------------------------
    public void destroy() {
        //--------------------------------------------------------------------------------------------
        running = false;
        removeCallbacks(move);
    }
    //------------------------------------------------------------------------------------------------
    private void makeDots() {
        //--------------------------------------------------------------------------------------------
        // the text drawn one pixel per dot, then read back as lit / dark dots
        int rows = Math.max(rowCount, 1);
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(rows);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Scales the font so ascent to descent spans exactly rows pixels. For example, a height of
        // 18.75 at size 16 gives scale 0.853 and a final size of about 13.65.
        float scale = rows / (metrics.descent - metrics.ascent);
        textPaint.setTextSize(rows * scale);
        metrics = textPaint.getFontMetrics();
        textWidth = (int) Math.ceil(textPaint.measureText(text));
        // Empty text has zero width, so no bitmap is made, since a zero-width bitmap cannot be
        // created; the grid keeps its rows with no columns and draws all dark.
        if (textWidth <= 0) {
            dots = new boolean[rows][0];
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(textWidth, rows, Bitmap.Config.ARGB_8888);
        // A baseline at -ascent puts the top of the glyphs on row 0.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, textPaint);
        dots = new boolean[rows][textWidth];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < textWidth; c++)
                dots[r][c] = Color.alpha(bitmap.getPixel(c, r)) > 100;
        bitmap.recycle();
    }
    //------------------------------------------------------------------------------------------------
    private int getColumnCount() {
        //--------------------------------------------------------------------------------------------
        int rows = Math.max(rowCount, 1);
        if (getHeight() == 0) return 0;
        // Dots are square, so columns = width × rows / height; for example, 320×64 px with 16 rows
        // gives 80 columns.
        return getWidth() * rows / getHeight();
    }
    //------------------------------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        //--------------------------------------------------------------------------------------------
        super.onDraw(canvas);
        int rows = Math.max(rowCount, 1);
        if (getHeight() == 0) return;
        float dot = (float) getHeight() / rows;
        int columns = getColumnCount();
        // column of the view where the first column of the text is now
        int start = isRight ? offset - textWidth : columns - offset;
        canvas.drawColor(Color.BLACK);
        for (int c = 0; c < columns; c++) {
            int index = c - start;
            for (int r = 0; r < rows; r++) {
                // Columns outside the text, and rows beyond the grid, are drawn as dark dots.
                boolean lit = r < dots.length && index >= 0 && index < textWidth && dots[r][index];
                paint.setColor(lit ? lightOn : lightOff);
                // A radius of 0.4 of the cell leaves a gap between neighbouring dots.
                canvas.drawCircle(c * dot + dot / 2, r * dot + dot / 2, dot * 0.4f, paint);
            }
        }
    }
}
