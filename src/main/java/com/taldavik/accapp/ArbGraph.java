/*
 * Collects up to five series of amounts keyed by date and draws them as a line chart on an Android
 * Bitmap. Callers feed values through addAmount0 to addAmount4, which merge into one shared row
 * per date so that all series for a date sit at the same x position. execute() then folds rows
 * into months when there are more than 35 of them, sorts the rows by date key and draws the grid,
 * axes, labels and series. The row pool, count and per-series flags are shared state that clear()
 * resets for reuse. destroy() frees the bitmap that execute() creates on its first call and reuses
 * after that.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbImage;

public class ArbGraph {

    private String title;
    /**
     * One chart position: the amounts of every series for one date, the label text drawn under the
     * x axis and the numeric key used to match and sort rows.
     */
    public class GraphRow{
        public double amount0 = 0;
        public double amount1 = 0;
        public double amount2 = 0;
        public double amount3 = 0;
        public double amount4 = 0;
        public String text = "";
        /**
         * Numeric key built from the date text, for example "2021-03-15" becomes the string
         * "2021003015" before conversion. The digits keep their places, so fixed-width dates sort
         * by this key in date order.
         */
        public int guid = 0;
    };
    /**
     * Every slot from 0 to rows.length - 1 holds a GraphRow, not null, because the constructor and
     * ensureRow fill it. clear() and showMonth depend on this. Only the first count slots are in
     * use.
     */
    private GraphRow[] rows;
    private int count = 0;
    public int colorAmount0 = Color.BLUE;
    public int colorAmount1 = 0xff006F9E;
    public int colorAmount2 = 0xff297825;
    public int colorAmount3 = 0xffff0000;
    public int colorAmount4 = 0xff95C11F;
    /**
     * Set by the matching addAmount method, and read by execute() so that only series that
     * received data are drawn.
     */
    private boolean isAmount0 = false;
    private boolean isAmount1 = false;
    private boolean isAmount2 = false;
    private boolean isAmount3 = false;
    private boolean isAmount4 = false;
    /**
     * Created on the first execute() call with that call's size. Later calls draw over the same
     * bitmap until destroy() sets it to null.
     */
    private Bitmap bmp;
    
    public ArbGraph(String title){
        this.title = title;
        count = 0;
        // A pool of 400 rows is reused for the object's whole life. clear() only resets
        // fields and count, so the add methods only allocate when the pool is full.
        rows = new GraphRow[400];
        for(int i=0; i< rows.length; i++){
            rows[i] = new GraphRow();
        }
    }
    public void clear(){
        this.isAmount1 = false;
        this.isAmount2 = false;
        this.isAmount3 = false;
        this.isAmount4 = false;
        this.count = 0;
        for(int i=0; i< rows.length; i++){
            rows[i].amount0 = 0;
            rows[i].amount1 = 0;
            rows[i].amount2 = 0;
            rows[i].amount3 = 0;
            rows[i].amount4 = 0;
            rows[i].text = "";
            rows[i].guid = 0;
        }
    }
    public void addAmount0(String date, double amount0){
        this.isAmount0 = true;
        // Looks up an existing row by key and overwrites this series' value, so adding the same
        // date twice keeps the last amount. The other series in that row are left unchanged.
        int guid = ArbConvert.StrToInt(date.replace("-", "0"));
        boolean findThisDate = false;
        for(int i=0; i<this.count; i++){
            if(this.rows[i].guid == guid){
                this.rows[i].amount0 = amount0;
                findThisDate = true;
            }
        }
        // A new row is taken from the preallocated pool at index count. The pool is doubled
        // first when it is full.
        if(!findThisDate){
            ensureRow();
            this.rows[this.count].amount0 = amount0;
            this.rows[this.count].text = date;
            this.rows[this.count].guid = guid;
            this.count++;
        }
    }
    public void addAmount1(String date, double amount1){
        this.isAmount1 = true;
        int guid = ArbConvert.StrToInt(date.replace("-", "0"));
        boolean findThisDate = false;
        for(int i=0; i<this.count; i++){
            if(this.rows[i].guid == guid){
                this.rows[i].amount1 = amount1;
                findThisDate = true;
            }
        }
        if(!findThisDate){
            ensureRow();
            this.rows[this.count].amount1 = amount1;
            this.rows[this.count].text = date;
            this.rows[this.count].guid = guid;
            this.count++;
        }
    }
    public void addAmount2(String date, double amount2){
        this.isAmount2 = true;
        int guid = ArbConvert.StrToInt(date.replace("-", "0"));
        boolean findThisDate = false;
        for(int i=0; i<this.count; i++){
            if(this.rows[i].guid == guid){
                this.rows[i].amount2 = amount2;
                findThisDate = true;
            }
        }
        if(!findThisDate){
            ensureRow();
            this.rows[this.count].amount2 = amount2;
            this.rows[this.count].text = date;
            this.rows[this.count].guid = guid;
            this.count++;
        }
    }
    public void addAmount3(String date, double amount3){
        this.isAmount3 = true;
        int guid = ArbConvert.StrToInt(date.replace("-", "0"));
        boolean findThisDate = false;
        for(int i=0; i<this.count; i++){
            if(this.rows[i].guid == guid){
                this.rows[i].amount3 = amount3;
                findThisDate = true;
            }
        }
        if(!findThisDate){
            ensureRow();
            this.rows[this.count].amount3 = amount3;
            this.rows[this.count].text = date;
            this.rows[this.count].guid = guid;
            this.count++;
        }
    }
    public void addAmount4(String date, double amount4){
        this.isAmount4 = true;
        int guid = ArbConvert.StrToInt(date.replace("-", "0"));
        boolean findThisDate = false;
        for(int i=0; i<this.count; i++){
            if(this.rows[i].guid == guid){
                this.rows[i].amount4 = amount4;
                findThisDate = true;
            }
        }
        if(!findThisDate){
            ensureRow();
            this.rows[this.count].amount4 = amount4;
            this.rows[this.count].text = date;
            this.rows[this.count].guid = guid;
            this.count++;
        }
    }
    /**
     * Keeps the slot at index count available before an add method writes to it. From 400 slots
     * the pool grows to 800, then 1600.
     */
    private void ensureRow(){
        if(this.count < this.rows.length){
            return;
        }
        GraphRow[] grown = new GraphRow[this.rows.length * 2];
        // Copies the existing row objects by reference, then fills the new tail with fresh rows,
        // so that every slot stays non-null.
        System.arraycopy(this.rows, 0, grown, 0, this.rows.length);
        for(int i=this.rows.length; i< grown.length; i++){
            grown[i] = new GraphRow();
        }
        this.rows = grown;
    }
    /**
     * Starts at 0, so when every amount is negative the result is 0. execute() then uses a scale
     * of one amount per pixel.
     */
    public double getMaxAmount(){
        double max = 0;
        for(int i=0; i<count; i++){
            if(max < rows[i].amount0){
                max = rows[i].amount0;
            }
            if(max < rows[i].amount1){
                max = rows[i].amount1;
            }
            if(max < rows[i].amount2){
                max = rows[i].amount2;
            }
            if(max < rows[i].amount3){
                max = rows[i].amount3;
            }
            if(max < rows[i].amount4){
                max = rows[i].amount4;
            }

            if(rows[i].amount0 == 15422) {
                Global.addMes("amount0:" + Double.toString(max));
            }  
            if(rows[i].amount1 == 15422) {
                Global.addMes("amount1:" + Double.toString(max));
            }
            if(rows[i].amount2 == 15422) {
                Global.addMes("amount2:" + Double.toString(max));
            }
            if(rows[i].amount3 == 15422) {
                Global.addMes("amount3:" + Double.toString(max));
                Global.addMes("date:" + rows[i].text);
            }
            if(rows[i].amount4 == 15422) {
                Global.addMes("amount4:" + Double.toString(max));
                Global.addMes("date:" + rows[i].text);
            }
        }
        return max;
    }
    
    /**
     * Bubble sort on guid, repeated until a pass makes no swap. Field values are swapped instead
     * of array references, so each pooled object stays at its index. Rows with equal keys are
     * never swapped.
     */
    public void orderRow(){
        boolean ordered = true;
        while(ordered){
            ordered = false;
            for(int i=0; i<count - 1; i++){
                if(rows[i].guid > rows[i+1].guid){
                    double tmpamount0 = rows[i].amount0;
                    double tmpamount1 = rows[i].amount1;
                    double tmpamount2 = rows[i].amount2;
                    double tmpamount3 = rows[i].amount3;
                    double tmpamount4 = rows[i].amount4;
                    String tmptext = rows[i].text;
                    int tmpguid = rows[i].guid;
                    rows[i].amount0 = rows[i+1].amount0;
                    rows[i].amount1 = rows[i+1].amount1;
                    rows[i].amount2 = rows[i+1].amount2;
                    rows[i].amount3 = rows[i+1].amount3;
                    rows[i].amount4 = rows[i+1].amount4;
                    rows[i].text = rows[i+1].text;
                    rows[i].guid = rows[i+1].guid;
                    rows[i+1].amount0 = tmpamount0;
                    rows[i+1].amount1 = tmpamount1;
                    rows[i+1].amount2 = tmpamount2;
                    rows[i+1].amount3 = tmpamount3;
                    rows[i+1].amount4 = tmpamount4;
                    rows[i+1].text = tmptext;
                    rows[i+1].guid = tmpguid;
                    ordered = true;
                }
            }
        }
    }

    /**
     * Folds daily rows into one row per month by summing each series. The text of each row is cut
     * in place to its first seven characters, so "2021-03-15" becomes "2021-03" with key 2021003.
     * The day detail is lost for the rest of the object's use.
     */
    public void showMonth(){
        // Scratch rows sized to count are enough, because the number of months can never exceed
        // the number of rows.
        GraphRow[] newRows = new GraphRow[count];
        for(int i=0; i<count; i++){
            newRows[i] = new GraphRow();
        }
        for(int i=0; i<count; i++){
            rows[i].text = rows[i].text.substring(0,7);
            rows[i].guid = ArbConvert.StrToInt(rows[i].text.replace("-", "0"));
        }
        int newCount = 0;
        // Months keep the order in which they first appear here. execute() calls orderRow()
        // afterwards to put them in date order.
        for(int i=0;i<count;i++){
            boolean findMonth = false;
            for(int m=0;m<newCount;m++){
                if(newRows[m].guid == rows[i].guid){
                    newRows[m].amount0 += rows[i].amount0;
                    newRows[m].amount1 += rows[i].amount1;
                    newRows[m].amount2 += rows[i].amount2;
                    newRows[m].amount3 += rows[i].amount3;
                    newRows[m].amount4 += rows[i].amount4;
                    findMonth = true;
                }
            }
            if(!findMonth){
                newRows[newCount].text = rows[i].text;
                newRows[newCount].guid = rows[i].guid;
                newRows[newCount].amount0 = rows[i].amount0;
                newRows[newCount].amount1 = rows[i].amount1;
                newRows[newCount].amount2 = rows[i].amount2;
                newRows[newCount].amount3 = rows[i].amount3;
                newRows[newCount++].amount4 = rows[i].amount4;
            }
        }
        count = newCount;
        // Copies the merged months back into the front of the pool. Slots from newCount up to the
        // old count keep stale values, but nothing reads past count.
        for(int i=0; i<count; i++){
            rows[i].text = newRows[i].text;
            rows[i].guid = newRows[i].guid;
            rows[i].amount0 = newRows[i].amount0;
            rows[i].amount1 = newRows[i].amount1;
            rows[i].amount2 = newRows[i].amount2;
            rows[i].amount3 = newRows[i].amount3;
            rows[i].amount4 = newRows[i].amount4;
        }
    }
    
    public Bitmap execute(int widthLayout, int heightLayout){
        // More than 35 dates are shown as months, which keeps the number of x-axis labels small.
        if(count > 35){
            showMonth();
        }
        orderRow();
        if(bmp == null){   
            bmp = Bitmap.createBitmap(widthLayout,heightLayout,Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(0xffEEEEEE);
        paint.setStrokeWidth(1);
        // The height is split into nine bands. With a height of 900, heightGrid is 100: the x axis
        // sits at y 800 and the plot area covers 700 pixels above it. Each date gets a column of
        // width/(count + 2), with one column left empty at each side.
        int heightGrid = canvas.getHeight() / 9;
        int widthGrid = canvas.getWidth() / (count + 2);
        for(int i=0;i<=7;i++){
            // Draws eight light horizontal lines at heights of one to eight bands above the bottom
            // edge.
            canvas.drawLine(0, canvas.getHeight() - (i+1)*heightGrid, canvas.getWidth(), canvas.getHeight() - (i+1)*heightGrid, paint );
        }
        for(int i=0;i<=count;i++){
            // Draws count + 1 vertical lines, measured one column at a time from the right edge.
            canvas.drawLine(canvas.getWidth() - (i+1)*widthGrid, 0, canvas.getWidth() - (i+1)*widthGrid, canvas.getHeight(), paint );
        }
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        canvas.drawLine(widthGrid, canvas.getHeight() - heightGrid, canvas.getWidth() - widthGrid, canvas.getHeight() - heightGrid, paint );
        canvas.drawLine(widthGrid, heightGrid, widthGrid, canvas.getHeight() - heightGrid, paint );
        int maxHeight = canvas.getHeight() - heightGrid*2;
        double maxAmount = getMaxAmount();
        // Amount per pixel. For example, a maximum of 1400 over a plot area of 700 pixels gives 2,
        // so an amount of 1400 is drawn at the top grid line.
        double max = maxAmount > 0 ? maxAmount / maxHeight : 1;
        Global.addMes("----------count: " + Integer.toString(count));
        Global.addMes("maxAmount: " + Double.toString(maxAmount));
        Global.addMes("max: " + Double.toString(max));
        paint.setColor(Color.RED);
        paint.setStrokeWidth(5);
        int cnt = 0;
        int valueX = widthGrid;
        int valueY =  canvas.getHeight() - heightGrid;
        // The label for row i goes at x = widthGrid * (i + 2), the same x as the series points for
        // that row. save() and restore() keep the -45 degree rotation to this one label.
        for(int i=0;i<count; i++){
            valueX = valueX + widthGrid;
            paint.setStrokeWidth(5);
            canvas.drawPoint(valueX, valueY, paint);
            paint.setTextSize(25);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.save();
            canvas.rotate(-45,valueX, valueY + heightGrid/2);
            canvas.drawText(rows[i].text, valueX, valueY + heightGrid/2, paint);
            canvas.restore();
        }
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(5);
        valueX = widthGrid;
        // Labels seven y-axis ticks from the top down. With the numbers above, the top tick at y
        // 100 shows (700 - 0) * 2 = 1400 and the lowest tick at y 700 shows (700 - 600) * 2 = 200.
        // The axis line itself has no label.
        for(int i=0;i<7; i++){
                valueY = i*heightGrid + heightGrid;
                paint.setStrokeWidth(5);
                canvas.drawPoint(valueX, valueY, paint);
                paint.setTextSize(25);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.save();
                canvas.rotate(-45,valueX - widthGrid/10, valueY + heightGrid/10);
                canvas.drawText(Integer.toString((int)((maxHeight - (valueY - heightGrid))*max)), valueX - widthGrid/10, valueY + heightGrid/10, paint);
                canvas.restore();
        }
        
        for(int t=0; t<5; t++){
            // Skips any series index whose add method was never called since the flag was last
            // set.
            if(!((t == 0 && isAmount0) || (t == 1 && isAmount1) || (t == 2 && isAmount2) || (t == 3 && isAmount3) || (t == 4 && isAmount4))){
                continue;
            }
            if(t==0){
                paint.setColor(colorAmount0);
            } else if(t==1){
                paint.setColor(colorAmount1);
            } else if(t==2){
                paint.setColor(colorAmount2);
            }else if(t==3){
                paint.setColor(colorAmount3);
            }else if(t==4){
                paint.setColor(colorAmount4);
            }
            paint.setStrokeWidth(5);
            valueX = widthGrid;
            cnt = 0;
            float amountY = 0;
            float amountX = 0;
            float lastY = 0;
            valueY =  canvas.getHeight() - heightGrid;
            for(int i=0;i<count; i++){
                double amount = rows[i].amount0;
                if(t==0){
                    amount = rows[i].amount0;
                } else if(t==1){
                    amount = rows[i].amount1;
                } else if(t==2){
                    amount = rows[i].amount2;
                } else if(t==3){
                    amount = rows[i].amount3;
                } else if(t==4){
                    amount = rows[i].amount4;
                }
                paint.setStrokeWidth(10);
                // A value is measured upward from the x axis at amount/max pixels, so a negative
                // amount falls below the axis.
                amountY = (float)(valueY - amount/max);
                amountX = valueX + widthGrid;
                canvas.drawPoint(amountX, amountY, paint);
                paint.setStrokeWidth(3);
                // connect to the previous point of this series
                if(cnt > 0){
                    // valueX still holds the previous point's x at this step, because it only
                    // moves forward after the point is drawn.
                    canvas.drawLine(valueX, lastY, amountX, amountY, paint );
                }
                paint.setTextSize(25);
                paint.setTextAlign(Paint.Align.RIGHT);
                // The value is written to the left of its point, a tenth of a column away, in the
                // series' color.
                canvas.drawText(ArbDbFormat.price(amount) , amountX - widthGrid/10, amountY, paint);
                valueX = valueX + widthGrid;
                lastY = amountY;
                cnt++;
            }
        }
        return bmp;
    }
    /**
     * Frees the cached bitmap and sets it to null so that the next execute() creates a new one at
     * the size it is given. Any exception is passed to Global.addError with the code "Acc526"
     * instead of being thrown to the caller.
     */
    public void destroy()
    {
        try {
            if(this.bmp == null) {
                return;
            }
            ArbImage.freeBitmap(bmp);
            bmp = null;
        }
        catch (Exception ex){
            Global.addError("Acc526",ex);
        }
    }
    
}
